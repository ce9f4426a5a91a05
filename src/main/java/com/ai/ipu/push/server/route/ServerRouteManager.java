/*
 * Static table from clientId to route, shared across the process.
 */
package com.ai.ipu.push.server.route;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 集群模式下的客户端路由表
 */
public class ServerRouteManager {

	// clientId,路由
	private static final ConcurrentMap<String, RouteEntity> routesMap = new ConcurrentHashMap<String, RouteEntity>();

	public static boolean registerRouteServer(String clientId, RouteEntity route) {
		// A repeat registration replaces the previous route, and the method returns true in every
		// case.
		routesMap.put(clientId, route);
		return true;
	}

	public static void unregisterRouteServer(String clientId) {
		// Removing an unknown clientId does nothing.
		routesMap.remove(clientId);
	}
}
