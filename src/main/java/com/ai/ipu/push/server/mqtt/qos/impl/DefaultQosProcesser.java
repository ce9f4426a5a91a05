/*
 * QoS hook that only logs, at debug level, the clientId and packet id of a message awaiting
 * PUBACK. It keeps no record of the message and does not resend it.
 */
package com.ai.ipu.push.server.mqtt.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 记录等待PUBACK的clientId和messageId
 */
public class DefaultQosProcesser implements IQosProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultQosProcesser.class);

	@Override
	public void monitorAck(Channel channel, MqttPublishMessage publishMessage) {
		// The logged packet id is the one a matching PUBACK carries in its variable header.
		LogUtil.debug(log, "等待PUBACK[ClientId]:" + NettyAttrUtil.takeClientId(channel)
				+ ",messageId:" + publishMessage.variableHeader().packetId());
	}
}
