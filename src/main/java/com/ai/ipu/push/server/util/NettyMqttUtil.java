/*
 * Builds Netty MQTT reply and publish messages for the push server and writes publishes to client
 * channels. Every reply factory gets its fixed header from createMqttFixedHeader, which decides
 * per message type whether fields of the incoming request header are carried over. The ack
 * factories echo the request's message id. PINGRESP and DISCONNECT are built once and kept in
 * static fields, so later callers share one instance. Publish payloads are encoded and decoded
 * with PushConstant.ENCODE, and publishMessage registers QoS 1 messages with the QoS processor
 * before sending them.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.mqtt.qos.QosManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

public class NettyMqttUtil {
    /**
     * Stays null until the first call to getMqttDisconnectMessage fills it.
     */
    private static MqttMessage DISCONNECT = null;

    /**
     * Stays null until the first call to getMqttPingRespMessage fills it.
     */
    private static MqttMessage PING_RESP = null;

    /**
     * 创建公共MqttFixedHeader
     *
     * @param messageType 消息类型
     * @param reqFixedHeader 请求消息的固定头，可为null
     */
    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType, MqttFixedHeader reqFixedHeader) {
        // Every branch forces QoS AT_MOST_ONCE; the types differ only in whether dup, retain and
        // remaining length come from the request header.
        switch (messageType) {
            case CONNECT:
            case CONNACK:
            case PUBACK:
                // The request header is ignored here, so these types always carry remaining length
                // 0 even when a request header is given.
                return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
            case PUBREC:
            case PUBCOMP:
            case SUBACK:
            case UNSUBACK:
            case PINGREQ:
            case PINGRESP:
            case DISCONNECT:
                if (reqFixedHeader == null){
                    return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
                }
                // Only the remaining length is copied; dup and retain stay false.
                return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, reqFixedHeader.remainingLength());
            case PUBREL:
            case SUBSCRIBE:
            case UNSUBSCRIBE:
                // All three fields are copied only when the request header has retain set; a
                // request with retain false, even with dup true, gets the all-zero header.
                if (reqFixedHeader != null && reqFixedHeader.isRetain()){
                    return new MqttFixedHeader(messageType, reqFixedHeader.isDup(), MqttQoS.AT_MOST_ONCE, reqFixedHeader.isRetain(), reqFixedHeader.remainingLength());
                }
                return new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
            default:
                // For PUBLISH and any type not listed above, a non-null request header is replaced
                // by a fresh zero header, while a null one is returned as null.
                if (reqFixedHeader != null){
                    reqFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false, 0);
                }
                return reqFixedHeader;
        }
    }

    public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType) {
        return createMqttFixedHeader(messageType, null);
    }

    /**
     * 生成 connack 消息
     *
     * @param returnCode     返回编码
     * @param sessionPresent 是否保存session会话
     * @return 消息
     */
    public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.CONNACK);
        MqttConnAckVariableHeader variableHeader =
                new MqttConnAckVariableHeader(returnCode, sessionPresent);
        return (MqttConnAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * The message must be non-null, since its fixed header is read to size the reply.
     */
    public static MqttMessage createMqttPingRespMessage(MqttMessage message) {
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PINGRESP, message.fixedHeader());
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
        // The first message's header fixes the remaining length of the shared reply; arguments of
        // later calls are not used at all.
        if (PING_RESP == null) {
            PING_RESP = createMqttPingRespMessage(message);
        }
        return PING_RESP;
    }

    public static MqttMessage createMqttDisconnectMessage(MqttMessage message) {
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.DISCONNECT, message.fixedHeader());
        return MqttMessageFactory.newMessage(fixedHeader, null, null);
    }

    public static MqttMessage getMqttDisconnectMessage(MqttMessage message) {
        // Same caching as the ping reply: only the first message passed here shapes every
        // disconnect returned afterwards.
        if (DISCONNECT == null) {
            DISCONNECT = createMqttDisconnectMessage(message);
        }
        return DISCONNECT;
    }

    /**
     * puback 发布确认
     */
    public static MqttPubAckMessage createMqttPubAckMessage(MqttPublishMessage message) {
        // PUBACK ignores the request header in createMqttFixedHeader, so only the message id from
        // the publish reaches the reply.
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.PUBACK, message.fixedHeader());
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        return (MqttPubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, null);
    }

    /**
     * suback 订阅回执
     */
    public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage message, MqttSubAckPayload payload) {
        // No request header is passed, so the SUBACK fixed header is all zero; the caller supplies
        // the payload of granted results.
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.SUBACK);
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        return (MqttSubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * unsuback 取消订阅回执
     */
    public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage message) {
        // UNSUBACK falls in the branch that copies the request's remaining length.
        MqttFixedHeader fixedHeader = createMqttFixedHeader(MqttMessageType.UNSUBACK, message.fixedHeader());
        MqttMessageIdVariableHeader variableHeader = MqttMessageIdVariableHeader.from(message.variableHeader().messageId());
        List<String> topics = message.payload().topics();
        // The request's topic list is wrapped as the reply payload.
        MqttUnsubscribePayload payload = new MqttUnsubscribePayload(topics);
        return (MqttUnsubAckMessage) MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * publish 发布
     */
    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content) {
        // Defaults to QoS AT_MOST_ONCE, so publishMessage sends such a message without ack
        // monitoring.
        return createMqttPublishMessage(topic, messageId, content, MqttQoS.AT_MOST_ONCE);
    }

    /**
     * published 发布
     */
    public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content, MqttQoS qosLevel) {
        // Encoded with PushConstant.ENCODE, the charset transByteBufToString decodes with.
        ByteBuf payload = Unpooled.buffer().writeBytes(content.getBytes(Charset.forName(PushConstant.ENCODE)));
        return (MqttPublishMessage) createMqttMessage(topic, messageId, payload, qosLevel, MqttMessageType.PUBLISH);
    }

    public static MqttMessage createMqttMessage(String topic, int messageId, ByteBuf payload, MqttQoS qosLevel, MqttMessageType messageType) {
        // Unlike the replies, a publish header carries the requested QoS; dup and retain are
        // always false and remaining length 0.
        MqttFixedHeader fixedHeader = new MqttFixedHeader(messageType, false, qosLevel, false, 0);
        MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, messageId);
        return MqttMessageFactory.newMessage(fixedHeader, variableHeader, payload);
    }

    /**
     * payload --> string
     */
    public static String transByteBufToString(ByteBuf payload) throws UnsupportedEncodingException {
        // Consumes every readable byte and advances the reader index, so a second call on the same
        // buffer returns an empty string.
        byte[] byteArray = new byte[payload.readableBytes()];
        payload.readBytes(byteArray);
        // Decodes with the same charset createMqttPublishMessage encodes with, so text round-trips
        // unchanged.
        return new String(byteArray, PushConstant.ENCODE);
    }

    public static void publishMessage(Channel channel, MqttPublishMessage publishMessage) throws Exception {
        // Only AT_LEAST_ONCE gets ack monitoring; AT_MOST_ONCE and EXACTLY_ONCE both take the
        // default branch.
        MqttQoS qosLevel = publishMessage.fixedHeader().qosLevel();
        switch (qosLevel) {
            case AT_LEAST_ONCE:
                IQosProcesser qosProcesser = QosManager.getQosProcesser();
                // Registered before the open check, so a QoS 1 message is handed to the processor
                // even when the channel is already closed and nothing is written.
                qosProcesser.monitorAck(channel, publishMessage);
                if (channel.isOpen()){
                    // If the write fails, the listener closes the channel.
                    channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
                break;
            default:
                if (channel.isOpen()){
                    channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                }
                break;
        }
    }
}
