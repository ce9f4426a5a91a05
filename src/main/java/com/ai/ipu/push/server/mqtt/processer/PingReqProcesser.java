/*
 * Answers every PINGREQ with a ping response that NettyMqttUtil builds from the request; it keeps
 * no state.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class PingReqProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
		return NettyMqttUtil.getMqttPingRespMessage(message);
	}
}
