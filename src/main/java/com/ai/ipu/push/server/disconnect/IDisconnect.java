/*
 * Hook given the channel of a connection that has closed.
 */
package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * 连接断开时的处理
 */
public interface IDisconnect {
	public void sendLog(Channel channel);
}
