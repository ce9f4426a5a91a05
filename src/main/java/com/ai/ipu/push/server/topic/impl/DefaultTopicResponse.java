/*
 * No-op handler: both doResponse and doLog ignore their arguments, so any message routed to it is
 * consumed without effect.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefaultTopicResponse implements ITopicResponse {
	public DefaultTopicResponse() {
	}

	@Override
	public void doLog(String topic, String method, String log) throws Exception {
	}

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage mqttPubMsg) {
	}
}
