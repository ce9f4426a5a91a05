/*
 * Contract for a server kind that MqttServer.main creates by reflection and starts.
 */
package com.ai.ipu.push.server;

/**
 * 可插拔的服务端: start在DefineServerManager.takeServerPort()端口上绑定成功后返回
 */
public interface INettyServer {
	public void start() throws Exception;
}
