/*
 * Checks how the server routes a client's PUBLISH by topic. "define-7" reaches a handler that
 * prints its payload, an unmapped topic goes to a default handler without dropping the connection,
 * and the choice of whether to answer with a PUBACK depends on the topic. The topic names here
 * must match the server's routing setup.
 */
package com.ai.ipu.push.server.mqtt.processer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttTestClient;

import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PublishProcesserTest {

    @Test
    public void defineTopicReachesDefineTopicResponse() throws Exception {
        MqttTestClient client = MqttTestClient.connected("route-1");
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Replaces stdout with a UTF-8 buffer with autoflush on, to capture what the topic handler
        // prints.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            // the PUBACK is built after the topic response has run
            assertEquals(MqttMessageType.PUBACK, client.publish("define-7", "你好", MqttQoS.AT_LEAST_ONCE, 1).fixedHeader().messageType());
        } finally {
            // Restored in finally, so a failed assert does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(captured.toString("UTF-8").contains("DefineTopicResponse参数:你好"));
    }

    @Test
    public void unmappedTopicGoesToTheDefaultAndKeepsTheConnection() throws Exception {
        MqttTestClient client = MqttTestClient.connected("route-2");
        // A QoS 0 publish gets no ack, so null is expected, and the ping that follows shows the
        // connection is still open.
        assertNull(client.publish("nowhere-1", "x", MqttQoS.AT_MOST_ONCE, 0));
        MqttMessage resp = client.send(new MqttMessage(MqttTestClient.fixedHeader(MqttMessageType.PINGREQ, MqttQoS.AT_MOST_ONCE)));
        assertEquals(MqttMessageType.PINGRESP, resp.fixedHeader().messageType());
    }

    @Test
    public void topicSetToNoFlushGetsNoPubAck() throws Exception {
        MqttTestClient client = MqttTestClient.connected("route-3");
        // The QoS 1 publish to "quiet" gets no PUBACK, while the same publish to "loud-1" does.
        assertNull(client.publish("quiet", "x", MqttQoS.AT_LEAST_ONCE, 2));
        assertEquals(MqttMessageType.PUBACK, client.publish("loud-1", "x", MqttQoS.AT_LEAST_ONCE, 3).fixedHeader().messageType());
    }
}
