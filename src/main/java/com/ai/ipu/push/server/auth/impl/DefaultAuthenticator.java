/*
 * Accepts a login only when the user name and password equal the userName and password values read
 * from PushConfig.
 */
package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * 只接受push-config.xml中配置的userName和password
 */
public class DefaultAuthenticator implements IAuthenticator {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultAuthenticator.class);

	@Override
	public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes) {
		try {
			String configUserName = PushConfig.getValue("userName");
			// Both values must match exactly, and a missing configured user name or a null
			// password rejects the login; channel, clientId and passwordInBytes are not consulted.
			return configUserName != null && configUserName.equals(userName)
					&& password != null && password.equals(PushConfig.getValue("password"));
		} catch (Exception e) {
			// Any failure while reading the config rejects the login instead of propagating.
			log.error("账户密码配置读取异常", e);
			return false;
		}
	}
}
