/*
 * Tracks one client connection: its clientId, its channel, the topics it subscribed to and the QoS
 * asked for each. Subscribing links both ways: it adds the channel to the topic's set and the
 * topic to this entity's set, and stores the QoS by topic name.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 客户端连接及其订阅的主题
 */
public class ChannelEntity {

    private final String clientId;

    private final Channel channel;

    private final ConcurrentSet<TopicEntity> topics = new ConcurrentSet<TopicEntity>();

    // topic,qos
    private final ConcurrentMap<String, MqttQoS> qosMap = new ConcurrentHashMap<String, MqttQoS>();

    public ChannelEntity(String clientId, Channel channel) {
        this.clientId = clientId;
        this.channel = channel;
    }

    /**
     * 订阅主题, 主题实体需已在MqttEntityManager中注册
     */
    public void addTopic(String topic, MqttQoS qos) {
        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
        topicEntity.addChannel(channel);
        topics.add(topicEntity);
        // Subscribing to a topic again replaces its QoS, while the sets keep a single entry.
        qosMap.put(topic, qos);
    }

    public void removeTopic(String topic) {
        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
        // An unregistered topic is tolerated, and its QoS entry is still removed.
        if (topicEntity != null) {
            topicEntity.removeChannel(channel);
            topics.remove(topicEntity);
        }
        qosMap.remove(topic);
    }

    public MqttQoS getQos(String topic) {
        MqttQoS qos = qosMap.get(topic);
        // A topic with no recorded QoS, such as one never subscribed to, reads as QoS 0.
        return qos == null ? MqttQoS.AT_MOST_ONCE : qos;
    }

    public String getClientId() {
        return clientId;
    }

    public Channel getChannel() {
        return channel;
    }

    public ConcurrentSet<TopicEntity> getTopics() {
        return topics;
    }
}
