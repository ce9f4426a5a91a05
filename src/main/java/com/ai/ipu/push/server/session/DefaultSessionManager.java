package com.ai.ipu.push.server.session;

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
		sessions.put(account, session);
	}

	public boolean containsSession(String account) {
		return sessions.containsKey(account);
	}
}
