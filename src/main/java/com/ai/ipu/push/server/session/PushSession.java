/*
 * Links the pipeline context of a define-protocol connection with the account it registered. The
 * context is fixed at creation, and the account is set later.
 */
package com.ai.ipu.push.server.session;

import io.netty.channel.ChannelHandlerContext;

/**
 * 自定义协议的会话: 注册账号及其连接
 */
public class PushSession {

	private final ChannelHandlerContext ctx;

	private String account;

	public PushSession(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	public ChannelHandlerContext getCtx() {
		return ctx;
	}

	public void setAccount(String account) {
		this.account = account;
	}
}
