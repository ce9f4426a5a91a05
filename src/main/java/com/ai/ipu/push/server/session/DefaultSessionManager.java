/*
 * Holds, for the whole process, a map from each account to the session that registered it; the
 * single instance is created eagerly.
 */
package com.ai.ipu.push.server.session;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 账号 - 会话
 */
public class DefaultSessionManager {

	private static final DefaultSessionManager instance = new DefaultSessionManager();

	private final ConcurrentMap<String, PushSession> sessions = new ConcurrentHashMap<String, PushSession>();

	public static DefaultSessionManager getInstance() {
		return instance;
	}

	public void putSession(String account, PushSession session) {
		// Registering the same account a second time replaces the first session.
		sessions.put(account, session);
	}

	public boolean containsSession(String account) {
		return sessions.containsKey(account);
	}

	// 连接关闭时移除该连接注册的session, 同一账号已在别的连接上注册的不动
	public void removeSession(ChannelHandlerContext ctx) {
		// Scans every session, so the cost grows with their count. ConcurrentHashMap allows
		// removal while iterating, and contexts are compared by identity.
		for (Map.Entry<String, PushSession> entry : sessions.entrySet()) {
			if (entry.getValue().getCtx() == ctx) {
				sessions.remove(entry.getKey(), entry.getValue());
			}
		}
	}
}
