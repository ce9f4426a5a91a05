/*
 * Disconnect hook that does only one thing: it logs, at info level, the clientId stored on the
 * channel through NettyAttrUtil.
 */
package com.ai.ipu.push.server.disconnect.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;

/**
 * 记录断开连接的clientId
 */
public class DefaultDisconnect implements IDisconnect {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultDisconnect.class);

	@Override
	public void sendLog(Channel channel) {
		// If no clientId was stored and null comes back, the log line shows null.
		LogUtil.info(log, "断开连接[ClientId]:" + NettyAttrUtil.takeClientId(channel));
	}
}
