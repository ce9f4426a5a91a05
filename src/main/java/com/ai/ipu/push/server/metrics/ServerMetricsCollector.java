/*
 * Counts currently open connections in one static counter shared by every instance; it rises on
 * channelActive and falls on channelInactive.
 */
package com.ai.ipu.push.server.metrics;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 统计打开的连接数
 */
@ChannelHandler.Sharable
public class ServerMetricsCollector extends ChannelInboundHandlerAdapter {

    private static final AtomicInteger channelCounter = new AtomicInteger(0);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channelCounter.incrementAndGet();
        // Events are passed on so that later handlers still receive them.
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        channelCounter.decrementAndGet();
        super.channelInactive(ctx);
    }

    /**
     * Counts only channels whose pipeline contains a collector; MqttServer.start adds one to MQTT
     * connections but none to HTTP ones.
     */
    public static int countChannel() {
        return channelCounter.get();
    }
}
