/*
 * Holds the authenticator used by the whole process; registering one replaces the default, and the
 * volatile field lets every thread see the swap.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.push.server.auth.impl.DefaultAuthenticator;

/**
 * 校验类的管理类, 未注册时使用默认校验
 */
public class AuthManager {

	private static volatile IAuthenticator authenticator = new DefaultAuthenticator();

	public static void registerAuthenticator(IAuthenticator auth) {
		authenticator = auth;
	}

	public static IAuthenticator getAuthenticator() {
		return authenticator;
	}
}
