/*
 * Starts the push server once in "define" mode on free ports, then speaks its newline-delimited
 * JSON protocol over a plain TCP socket and checks the reply codes. Each request is one JSON line
 * and each answer is read back as one JSON line, so reply() pairs one write with the next line
 * read. The steps run in order on one socket, because the register line must come first for later
 * "tom" messages to be accepted.
 */
package com.ai.ipu.push.server.define;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.push.server.MqttTestClient;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefineProtServerTest {

    /**
     * Set once in start() before any test runs, and read by every test to open its socket.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = MqttTestClient.freePort();
        // Two free ports are asked for; only the second argument is the port this test connects
        // to.
        MqttServer.main(new String[] {"define", String.valueOf(port), String.valueOf(MqttTestClient.freePort())});
    }

    private static JSONObject reply(BufferedReader in, OutputStream out, String line) throws Exception {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // readLine blocks until the server ends its reply with a newline, so a reply without one
        // stalls the test.
        return JSON.parseObject(in.readLine());
    }

    @Test
    public void registerThenTextAndTheOtherReplies() throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();

        JSONObject reply = reply(in, out, "{\"type\":\"register\",\"account\":\"tom\"}");
        assertEquals("reply", reply.getString("type"));
        assertEquals("200", reply.getString("code"));
        assertEquals("注册成功", reply.getString("content"));
        // A text from the registered sender "tom" gets 200, while the same type from "jerry", who
        // never registered, gets 403.
        assertEquals("200", reply(in, out, "{\"type\":\"text\",\"sender\":\"tom\",\"content\":\"hi\"}").getString("code"));
        assertEquals("403", reply(in, out, "{\"type\":\"text\",\"sender\":\"jerry\"}").getString("code"));
        // The type "file" from a registered sender is answered with 405.
        assertEquals("405", reply(in, out, "{\"type\":\"file\",\"sender\":\"tom\"}").getString("code"));
        socket.close();
    }
}
