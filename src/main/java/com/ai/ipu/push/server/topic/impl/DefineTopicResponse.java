/*
 * Sample handler that decodes the published payload to a string through NettyMqttUtil and prints
 * it; doLog does nothing.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefineTopicResponse implements ITopicResponse {

	@Override
	public void doLog(String topic, String method, String log) throws Exception {

	}

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage mqttPubMsg) throws Exception {
		String msg = NettyMqttUtil.transByteBufToString(mqttPubMsg.payload());
		// Output goes to standard output rather than a logger, so it appears whatever the log
		// settings are.
		System.out.println("DefineTopicResponse参数:" + msg);

	}

}
