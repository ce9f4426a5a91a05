/*
 * Exercises the MQTT side through MqttTestClient, which can connect from a chosen local address.
 * After each exchange it checks the server's shared registry in MqttEntityManager. The tests cover
 * host-based login rules, refusal of malformed CONNECT frames, duplicate client ids, the
 * bookkeeping for subscribe and unsubscribe, ping, cleanup on disconnect, QoS 1 acks and pushes
 * from the server. Every test uses its own client ids and topics, because the registry is static
 * and shared by all tests in the JVM.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttTestClient;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MqttServerTest {

    /**
     * Opens a client bound to localHost, sends CONNECT with the given credentials (null means
     * none), and returns the code carried by the CONNACK.
     */
    private static MqttConnectReturnCode connect(String localHost, String clientId, String userName, String password) throws Exception {
        return new MqttTestClient(localHost).connect(clientId, userName, password).variableHeader().connectReturnCode();
    }

    @Test
    public void whitelistedHostConnectsWithoutCredentials() throws Exception {
        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connect("127.0.0.1", "white-1", null, null));
        assertNotNull(MqttEntityManager.getChannelEntity("white-1"));
    }

    @Test
    public void otherHostNeedsTheConfiguredPair() throws Exception {
        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, connect("127.0.0.2", "auth-1", "push", "push123"));
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, connect("127.0.0.2", "auth-2", "push", "wrong"));
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, connect("127.0.0.2", "auth-3", null, null));
        // A refused client leaves no entry in the registry.
        assertNull(MqttEntityManager.getChannelEntity("auth-2"));
    }

    @Test
    public void badProtocolLevelAndEmptyClientIdAreRefused() throws Exception {
        MqttTestClient client = new MqttTestClient("127.0.0.1");
        // CONNECT "MQTT" at protocol level 5, client id "x"
        client.channel.writeAndFlush(Unpooled.wrappedBuffer(new byte[] {0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 5, 2, 0, 60, 0, 1, 'x'}));
        assertTrue(client.awaitClosed());
        // For the bad level the server closes the connection without sending any CONNACK.
        assertTrue(client.received.isEmpty());

        client = new MqttTestClient("127.0.0.1");
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED,
                client.connect("", null, null).variableHeader().connectReturnCode());
        assertTrue(client.awaitClosed());
    }

    @Test
    public void secondConnectWithSameIdClosesTheFirst() throws Exception {
        MqttTestClient first = MqttTestClient.connected("same-1");
        MqttTestClient second = MqttTestClient.connected("same-1");
        assertTrue(first.awaitClosed());
        assertTrue(second.channel.isActive());
        // The registered channel's remote address equals the second client's local address, which
        // proves the entry now points at the newer connection.
        assertEquals(second.channel.localAddress(),
                MqttEntityManager.getChannelEntity("same-1").getChannel().remoteAddress());
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        MqttTestClient client = MqttTestClient.connected("sub-1");
        MqttSubAckMessage subAck = (MqttSubAckMessage) client.send(new MqttSubscribeMessage(
                MqttTestClient.fixedHeader(MqttMessageType.SUBSCRIBE, MqttQoS.AT_LEAST_ONCE), MqttMessageIdVariableHeader.from(3),
                new MqttSubscribePayload(Arrays.asList(new MqttTopicSubscription("news-sub", MqttQoS.AT_LEAST_ONCE)))));
        assertEquals(3, subAck.variableHeader().messageId());
        // The SUBACK grants QoS 1, the level that was asked for, and echoes message id 3.
        assertEquals(Collections.singletonList(1), subAck.payload().grantedQoSLevels());
        assertEquals(1, MqttEntityManager.getTopicEntity("news-sub").getChannels().size());
        assertEquals(MqttQoS.AT_LEAST_ONCE, MqttEntityManager.getQos("sub-1", "news-sub"));

        MqttMessage unsubAck = client.send(new MqttUnsubscribeMessage(
                MqttTestClient.fixedHeader(MqttMessageType.UNSUBSCRIBE, MqttQoS.AT_LEAST_ONCE), MqttMessageIdVariableHeader.from(4),
                new MqttUnsubscribePayload(Collections.singletonList("news-sub"))));
        assertEquals(MqttMessageType.UNSUBACK, unsubAck.fixedHeader().messageType());
        assertEquals(4, ((MqttMessageIdVariableHeader) unsubAck.variableHeader()).messageId());
        // The topic entity is removed once its only subscriber leaves, and getQos then reports
        // AT_MOST_ONCE for the pair.
        assertNull(MqttEntityManager.getTopicEntity("news-sub"));
        assertEquals(MqttQoS.AT_MOST_ONCE, MqttEntityManager.getQos("sub-1", "news-sub"));
    }

    @Test
    public void pingGetsPingResp() throws Exception {
        MqttTestClient client = MqttTestClient.connected("ping-1");
        MqttMessage resp = client.send(new MqttMessage(MqttTestClient.fixedHeader(MqttMessageType.PINGREQ, MqttQoS.AT_MOST_ONCE)));
        assertEquals(MqttMessageType.PINGRESP, resp.fixedHeader().messageType());
    }

    @Test
    public void disconnectClosesAndReleasesTheClient() throws Exception {
        MqttTestClient client = MqttTestClient.connected("bye-1");
        client.send(new MqttSubscribeMessage(MqttTestClient.fixedHeader(MqttMessageType.SUBSCRIBE, MqttQoS.AT_LEAST_ONCE),
                MqttMessageIdVariableHeader.from(1), new MqttSubscribePayload(Arrays.asList(new MqttTopicSubscription("bye-topic", MqttQoS.AT_MOST_ONCE)))));
        client.channel.writeAndFlush(new MqttMessage(MqttTestClient.fixedHeader(MqttMessageType.DISCONNECT, MqttQoS.AT_MOST_ONCE)));
        assertTrue(client.awaitClosed());
        // Polls for up to 50 × 100 ms = 5 s, because the server releases the client after the
        // close, not before the client sees it.
        for (int i = 0; i < 50 && MqttEntityManager.getChannelEntity("bye-1") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MqttEntityManager.getChannelEntity("bye-1"));
        // Disconnecting also drops the client's subscriptions, so the topic it alone subscribed to
        // disappears.
        assertNull(MqttEntityManager.getTopicEntity("bye-topic"));
    }

    @Test
    public void qos1PublishGetsPubAck() throws Exception {
        MqttTestClient client = MqttTestClient.connected("pub-1");
        MqttMessage ack = client.publish("plain", "hello", MqttQoS.AT_LEAST_ONCE, 11);
        assertEquals(MqttMessageType.PUBACK, ack.fixedHeader().messageType());
        // The PUBACK carries the same message id, 11, as the QoS 1 publish it answers.
        assertEquals(11, ((MqttMessageIdVariableHeader) ack.variableHeader()).messageId());
    }

    @Test
    public void pushedChinesePayloadArrivesIntact() throws Exception {
        MqttTestClient client = MqttTestClient.connected("push-1");
        // Pushes from the server side: it looks up the registered channel and publishes on it with
        // message id 5, and the client reads that message next.
        NettyMqttUtil.publishMessage(MqttEntityManager.getChannelEntity("push-1").getChannel(),
                NettyMqttUtil.createMqttPublishMessage("notice", 5, "你好，推送", MqttQoS.AT_LEAST_ONCE));
        MqttPublishMessage message = (MqttPublishMessage) client.next();
        assertEquals("notice", message.variableHeader().topicName());
        // The payload is decoded as UTF-8 here, so the Chinese text arrives intact only if the
        // server encoded it as UTF-8.
        assertEquals("你好，推送", message.payload().toString(StandardCharsets.UTF_8));
    }
}
