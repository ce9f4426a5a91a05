/*
 * Holds static, process-wide registries for the MQTT server: client entities keyed by clientId,
 * topic entities keyed by topic name, a shared message counter and a per-channel release flag. A
 * CONNECT registers a client, and SUBSCRIBE and UNSUBSCRIBE attach or detach topics on that
 * client's entity. Unregistering a client walks its topics and drops any topic entity whose
 * channel set became empty. Topic entities are created on first subscription, and all state lives
 * in concurrent maps so Netty event-loop threads can share it.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MqttEntityManager {

	static final transient ILogger log = IpuLoggerFactory.createLogger(MqttEntityManager.class.getName());


    /**
     * Sized for about 100000 clients (initial capacity 100000, load factor 0.9, concurrency hint
     * of 256 updating threads) to limit resizing as connections grow.
     */
    private static final ConcurrentMap<String, ChannelEntity> channelEntitysMap = new ConcurrentHashMap<String, ChannelEntity>(1000 * 100, 0.9f, 256);

    // topic,channel
    private static final ConcurrentMap<String, TopicEntity> topicEntitysMap = new ConcurrentHashMap<String, TopicEntity>(1000 * 100, 0.9f, 256);

    //统计
    private static volatile MessageCounter messageCounter = new MessageCounter();
    //flag Channel是否释放了相关用户信息
    private static final ConcurrentMap<ChannelId, Boolean> releaseFlagMap = new ConcurrentHashMap<ChannelId, Boolean>();


    // base clientId - Channel;

    /**
     * 注册clientId
     *
     * @param clientId
     * @param channel
     */
    public static void registerClientId(String clientId, Channel channel) {
        if (channel == null || clientId == null) {
            return;
        }

        // 已注册过则先注销旧的记录
        ChannelEntity channelEntity = getChannelEntity(clientId);
        // Tearing down the previous entity first removes its channel from each topic it held
        // before the new entity replaces it under the same clientId.
        if (channelEntity != null) {
            unregisterClientId(channelEntity.getClientId());
        }

        channelEntity = new ChannelEntity(clientId, channel);
        channelEntitysMap.put(clientId, channelEntity);
    }

    /**
     * 注销Channel
     *
     * @param clientId
     */
    public static void unregisterClientId(String clientId) {
        if (clientId == null) {
            return;
        }

        // Removing from the map first means later lookups of this clientId already miss while its
        // topics are being detached.
        ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
        if (channelEntity == null) {
            return;
        }

        ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
        for (TopicEntity te : topicEntitys) {
            te.removeChannel(channelEntity.getChannel());

            // A topic whose last channel just left is dropped from the registry; registerTopic
            // recreates it on the next subscription.
            if (te.getChannels().isEmpty()) {
                topicEntitysMap.remove(te.getTopic());
            }
        }
    }

    /**
     * 注册订阅关系,如果Topic之前没注册过，则注册进去
     *
     * @param channel
     * @param topic
     * @param qos
     */
    public static void registerTopic(Channel channel,String topic,MqttQoS qos) {
        if (channel == null || topic == null) {
            return;
        }
        // The clientId comes from the channel attribute stored during CONNECT, so an entity is
        // found only for a channel that completed CONNECT.
        String clientId = NettyAttrUtil.takeClientId(channel);

        ChannelEntity channelEntity = getChannelEntity(clientId);
        if (channelEntity == null) {
            IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
        }

        // A missing topic gets a new empty TopicEntity registered under its name before the client
        // records the subscription with its QoS.
        TopicEntity topicEntity = topicEntitysMap.get(topic);
        if (topicEntity == null) {
            topicEntity = new TopicEntity(topic);
            topicEntitysMap.put(topic, topicEntity);
        }

        channelEntity.addTopic(topic, qos);
    }

    /**
     * 注销Client的订阅关系
     *
     * @param channel
     * @param topic
     */
    public static void unregisterTopic(Channel channel,String topic) {
        if (channel == null || topic == null) {
            return;
        }
        String clientId = NettyAttrUtil.takeClientId(channel);


        ChannelEntity channelEntity = getChannelEntity(clientId);
        if (channelEntity == null) {
            IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端取消主题" + topic + "失败");
        }

        TopicEntity topicEntity = topicEntitysMap.get(topic);
        // Unsubscribing from a topic with no registry entry is a no-op.
        if (topicEntity == null) {
            return;
        }

        channelEntity.removeTopic(topic);

        // Same rule as client unregistration: a topic left without channels is removed.
        if (topicEntity.getChannels().isEmpty()) {
            topicEntitysMap.remove(topic);
        }
    }

    public static ChannelEntity getChannelEntity(String clientId) {

                return channelEntitysMap.get(clientId);

    }

    public static TopicEntity getTopicEntity(String topic) {

                return topicEntitysMap.get(topic);

    }

    public static MqttQoS getQos(String clientId,String topic){
        ChannelEntity channelEntity =getChannelEntity(clientId);
        if(channelEntity == null){
            // Unknown clients get QoS 0 (AT_MOST_ONCE) rather than null.
            return MqttQoS.AT_MOST_ONCE;
        }
        return channelEntity.getQos(topic);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////// Getters and Setters //////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
        return channelEntitysMap;
    }

    public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
        return topicEntitysMap;
    }

    public static MessageCounter getMessageCounter() {
        return messageCounter;
    }

    public static boolean isReleaseFlag(ChannelId channelId) {
        // Null means no flag was ever set for this channel and is read as true; false is stored
        // only through setReleaseFlag.
        return releaseFlagMap.get(channelId)==null?true:releaseFlagMap.get(channelId);
    }

    public static void setReleaseFlag(ChannelId channelId, boolean flag) {
        releaseFlagMap.put(channelId, flag);
    }
}
