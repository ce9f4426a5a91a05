/*
 * Handles DISCONNECT by logging the channel's clientId and returning the message built by
 * NettyMqttUtil.createMqttDisconnectMessage; the handler writes it and, when its type is
 * DISCONNECT, closes the channel afterwards.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DisconnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		log.debug("disconnect by "+NettyAttrUtil.takeClientId(ctx.channel()));
		return NettyMqttUtil.createMqttDisconnectMessage(message);
	}
}
