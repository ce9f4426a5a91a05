/*
 * Static registry for pluggable parts: server classes keyed by string, the main and HTTP ports,
 * and pass-through registration of authenticators and disconnect handlers to AuthManager and
 * DisconnectManager. All of its state lives in unsynchronized static fields shared by every
 * caller.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口插拔的统一管理类
 * 
 */
public class DefineServerManager {
	/**
	 * Registering an existing key again replaces the earlier class; takeDefineServer returns null
	 * for a key that was never registered.
	 */
	private static Map<String, Class<? extends INettyServer>> servers = new HashMap<>();

	/**
	 * Both ports read as 0 until the matching save method is called.
	 */
	private static int serverPort;

	private static int httpPort;

	public static void registerDefineServer(String key, Class<? extends INettyServer> serverClass) {
		servers.put(key, serverClass);
	}

	public static Class<? extends INettyServer> takeDefineServer(String key) {
		return servers.get(key);
	}

	public static void saveServerPort(int serverPort) {
		DefineServerManager.serverPort = serverPort;
	}

	public static void saveHttpPort(int httpPort) {
		DefineServerManager.httpPort = httpPort;
	}

	public static int takeServerPort() {
		return serverPort;
	}

	public static int takeHttpPort() {
		return httpPort;
	}

	public static void registerAuthenticator(IAuthenticator auth) {
		AuthManager.registerAuthenticator(auth);
	}

	public static void registerDisconnect(IDisconnect dis) {
		DisconnectManager.registerDisconnect(dis);
	}
}
