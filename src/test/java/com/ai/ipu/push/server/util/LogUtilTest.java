/*
 * Points LogUtil's UDP output at a local DatagramSocket and checks the record format: "logCode:"
 * first, then each key:value, joined by "##". The fields of LogUtil are static and set directly
 * here, and isLog is switched back off in finally so that other tests send no logs.
 */
package com.ai.ipu.push.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.MqttTestClient;
import com.ai.ipu.push.server.util.PushConstant.LogCode;

import io.netty.channel.Channel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.junit.Test;

public class LogUtilTest {

    @Test
    public void udpRecordsAreKeyColonValue() throws Exception {
        // Port 0 takes any free port, and the 5 s timeout makes receive fail instead of hanging
        // when no record arrives.
        DatagramSocket socket = new DatagramSocket(0);
        socket.setSoTimeout(5000);
        LogUtil.udpHost = "127.0.0.1";
        LogUtil.udpPort = socket.getLocalPort();
        LogUtil.isLog = true;
        try {
            // A LinkedHashMap keeps the insertion order, which the expected record's order depends
            // on.
            LinkedHashMap<String, Object> contents = new LinkedHashMap<String, Object>();
            contents.put("clientId", "abc");
            contents.put("topic", "t");
            LogUtil.sendByUdp(LogCode.receiveCode, contents);
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            assertEquals("logCode:102##clientId:abc##topic:t",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            Channel channel = new MqttTestClient("127.0.0.1").channel;
            // Stores the client id on the channel, where logDisconnect reads it for the clientId
            // field.
            NettyAttrUtil.saveClientId(channel, "log-1");
            LogUtil.logDisconnect(IpuLoggerFactory.createLogger(LogUtilTest.class), channel);
            socket.receive(packet);
            String record = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The time field accepts any run of digits, dashes, colons and spaces, so the test
            // passes whatever the clock shows.
            assertTrue(record, record.matches("logCode:101##event:断开连接##clientId:log-1##time:[-0-9: ]+"
                    + "##localHost:127\\.0\\.0\\.1##localPort:\\d+##remoteHost:127\\.0\\.0\\.1##remotePort:\\d+"));
        } finally {
            LogUtil.isLog = false;
            socket.close();
        }
    }
}
