/*
 * Test helper that starts the server once per JVM through MqttServer.main on two free ports, then
 * opens raw MQTT connections to it using Netty's codec. Each client queues every decoded message
 * it receives. send writes a message, waits for the write to finish and returns the next queued
 * message, or null after five seconds. connect and publish build CONNECT and PUBLISH packets on
 * top of send.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.server.mqtt.MqttServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An MQTT client over Netty's codec for the tests, and the server they share, started once
 * through MqttServer.main on free ports.
 */
public class MqttTestClient {

    /**
     * Zero until startServer runs; later calls see a non-zero value and skip starting.
     */
    public static int mqttPort;
    public static int httpPort;

    /**
     * One event loop thread is shared by all clients, so their inbound messages are handled one at
     * a time.
     */
    private static final EventLoopGroup group = new NioEventLoopGroup(1);

    /**
     * Filled on the event loop thread and drained on the test thread; the blocking queue hands
     * messages between them.
     */
    public final BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
    public final Channel channel;

    public static synchronized void startServer() throws Exception {
        // Together with synchronized, this check ensures that parallel callers start the server
        // only once.
        if (mqttPort == 0) {
            mqttPort = freePort();
            httpPort = freePort();
            MqttServer.main(new String[] {"mqtt", String.valueOf(mqttPort), String.valueOf(httpPort)});
        }
    }

    public static int freePort() throws Exception {
        // Port 0 asks the system for any free port. The socket is closed before returning, so the
        // port is known free only at that moment.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    public MqttTestClient(String localHost) throws Exception {
        startServer();
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                // The cast holds because MqttDecoder emits MqttMessage objects,
                                // including ones that record a decoding failure.
                                received.add((MqttMessage) msg);
                            }
                        });
                    }
                })
                .connect(new InetSocketAddress("127.0.0.1", mqttPort), new InetSocketAddress(localHost, 0)).sync().channel();
    }

    /** A whitelisted client, connected as clientId. */
    public static MqttTestClient connected(String clientId) throws Exception {
        MqttTestClient client = new MqttTestClient("127.0.0.1");
        // No user name or password is sent.
        client.connect(clientId, null, null);
        return client;
    }

    public MqttConnAckMessage connect(String clientId, String userName, String password) throws Exception {
        // Protocol level 4, user name and password flags set only when those values are given, no
        // will, clean session, 60-second keep-alive.
        MqttConnectVariableHeader header = new MqttConnectVariableHeader("MQTT", 4, userName != null, password != null,
                false, 0, false, true, 60);
        MqttConnectPayload payload = new MqttConnectPayload(clientId, null, (byte[]) null, userName,
                password == null ? null : password.getBytes(StandardCharsets.UTF_8));
        // A reply that is not a CONNACK throws ClassCastException; no reply within five seconds
        // returns null.
        return (MqttConnAckMessage) send(new MqttConnectMessage(fixedHeader(MqttMessageType.CONNECT, MqttQoS.AT_MOST_ONCE), header, payload));
    }

    public MqttMessage publish(String topic, String content, MqttQoS qos, int messageId) throws Exception {
        // messageId becomes the packet id. A QoS 0 publish may get no reply, which leaves null
        // after the wait.
        return send(new MqttPublishMessage(fixedHeader(MqttMessageType.PUBLISH, qos), new MqttPublishVariableHeader(topic, messageId),
                Unpooled.copiedBuffer(content, StandardCharsets.UTF_8)));
    }

    /** Writes the message (or raw bytes) and returns the next message received, or null after 5 seconds. */
    public MqttMessage send(Object message) throws Exception {
        channel.writeAndFlush(message).sync();
        // Returns the next queued message, which may be an earlier one that was never read.
        return next();
    }

    public MqttMessage next() throws Exception {
        return received.poll(5, TimeUnit.SECONDS);
    }

    public boolean awaitClosed() throws Exception {
        // True only if the connection closed within five seconds.
        return channel.closeFuture().await(5, TimeUnit.SECONDS);
    }

    public static MqttFixedHeader fixedHeader(MqttMessageType type, MqttQoS qos) {
        // Not a duplicate, not retained, remaining length 0; MqttEncoder computes and writes the
        // real length.
        return new MqttFixedHeader(type, false, qos, false, 0);
    }
}
