/*
 * Holds one topic and the set of channels subscribed to it; the set is read and changed
 * concurrently through a ConcurrentSet.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 主题及订阅该主题的连接
 */
public class TopicEntity {

    private final String topic;

    /**
     * getChannels hands out this set itself, so callers iterate it while it may be changing.
     */
    private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

    public TopicEntity(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public ConcurrentSet<Channel> getChannels() {
        return channels;
    }

    public void addChannel(Channel channel) {
        // Adding a channel that is already present leaves a single entry.
        channels.add(channel);
    }

    public void removeChannel(Channel channel) {
        channels.remove(channel);
    }
}
