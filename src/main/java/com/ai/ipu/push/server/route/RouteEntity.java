/*
 * Immutable record of the host and HTTP port that serve a given clientId.
 */
package com.ai.ipu.push.server.route;

/**
 * 客户端所在的服务器: host及其HTTP端口
 */
public class RouteEntity {

	private final String clientId;
	private final String host;
	private final int httpPort;

	public RouteEntity(String clientId, String host, int httpPort) {
		this.clientId = clientId;
		this.host = host;
		this.httpPort = httpPort;
	}
}
