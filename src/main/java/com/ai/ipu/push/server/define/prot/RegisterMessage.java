/*
 * Register request parsed from JSON; it adds the account the client names.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 注册消息
 */
public class RegisterMessage extends AbstractMessage {

	private String account;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
}
