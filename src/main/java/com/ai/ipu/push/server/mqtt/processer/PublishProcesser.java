/*
 * Handles an incoming MQTT PUBLISH. It logs the receipt, dispatches the message by its QoS level
 * and returns the acknowledgement to send back, or null when there is none. A handler is found by
 * passing the topic, or the part of it before the first "-", to TopicActionConfig to get a class
 * name. TopicResponseManager then supplies an instance, and the default handler is used when no
 * name is configured. QoS 0 and QoS 1 both reach a handler; only QoS 1 can also produce a PUBACK,
 * and QoS 2 returns null without calling any handler.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PublishProcesser implements IMqttProcesser {
    private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
        Channel channel = ctx.channel();
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;

        // 日志接收
        LogUtil.debug(log, channel, PushConstant.LogCode.receiveCode, msg.toString());

        // Stays null for QoS 0, QoS 2 and any other level, so only the QoS 1 branch can hand back
        // a reply.
        MqttPubAckMessage pubAckMessage = null;
        MqttQoS qos = msg.fixedHeader().qosLevel();
        switch (qos) {
        case AT_MOST_ONCE:
            this.receivedPublishQos0(channel, publishMessage);
            break;
        case AT_LEAST_ONCE:
            pubAckMessage = this.receivedPublishQos1(channel, publishMessage);
            break;
        case EXACTLY_ONCE:
            pubAckMessage = this.receivedPublishQos2(channel, publishMessage);
            break;
        default:
            break;
        }
        return pubAckMessage;
    }

    private void receivedPublishQos0(Channel channel, MqttPublishMessage publishMessage) {
        String topic = publishMessage.variableHeader().topicName();
        this.dealDefineReceive(topic, channel, publishMessage);
    }

    private void dealDefineReceive(String topic, Channel channel, MqttPublishMessage publishMessage) {
        try {
            String className;
            // Only the prefix before the first "-" selects the handler, e.g. "chat-42" looks up
            // "chat". A topic with no "-", or one starting with "-" (index 0 fails the > 0 test),
            // is looked up whole.
            if (topic != null && topic.indexOf("-") > 0) {
                className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
            } else {
                className = TopicActionConfig.getClass(topic);
            }
            // A null or empty class name falls back to the default handler. If that is null too,
            // the message is dropped without any log line.
            if (className == null || "".equals(className)) {
                ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
                if (defaultTopicResponse != null)
                    defaultTopicResponse.doResponse(topic, channel, publishMessage);
            } else {
                ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
                if (topicResponse != null)
                    topicResponse.doResponse(topic, channel, publishMessage);
            }
        } catch (Exception e) {
            // Exceptions from the lookup or the handler are logged with the MQTT port and
            // swallowed, so a failing handler does not stop the QoS 1 PUBACK step that follows.
            log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
        }
    }

    private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttPublishMessage publishMessage) {
        String topic = publishMessage.variableHeader().topicName();
        // The handler runs before the flush check, so a topic that gets no PUBACK still has its
        // message delivered to the handler.
        this.dealDefineReceive(topic, channel, publishMessage);
        try {
            // A topic set to flush="false" gets no PUBACK.
            if (TopicActionConfig.isFlush(topic) == false)
                return null;

            MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);
            // The PUBACK is built first, but a closed channel throws here; the catch below logs it
            // and the method returns null, so nothing is acknowledged.
            if (channel.isOpen() == false) {
                String clientId = NettyAttrUtil.takeClientId(channel);
                throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
            }

            if (PushConfig.getEnableLog())
                log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString() + pubAckMessage.variableHeader().toString());
            return pubAckMessage;
        } catch (Exception e) {
            log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
        }
        return null;
    }

    private MqttPubAckMessage receivedPublishQos2(Channel channel, MqttPublishMessage publishMessage) {
        return null;
    }
}
