/*
 * Decides whether a connecting client's credentials are accepted; true accepts the client.
 */
package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * 白名单外客户端的账户密码校验
 */
public interface IAuthenticator {
	public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes);
}
