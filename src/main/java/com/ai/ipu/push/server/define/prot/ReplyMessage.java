/*
 * Reply sent back to a client and serialized by fastjson through its getters.
 */
package com.ai.ipu.push.server.define.prot;

import com.ai.ipu.push.server.util.PushConstant;
import com.alibaba.fastjson.JSON;

/**
 * 回传消息, toString为回传的JSON
 */
public class ReplyMessage extends AbstractMessage {

	private String code;

	private String account;

	private String content;

	public ReplyMessage() {
		// Every reply carries the reply type without callers having to set it.
		setType(PushConstant.TYPE_REPLY);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Outputs type, code, account and content; under fastjson defaults, fields left null are
		// dropped.
		return JSON.toJSONString(this);
	}
}
