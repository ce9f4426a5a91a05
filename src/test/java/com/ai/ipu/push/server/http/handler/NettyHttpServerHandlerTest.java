/*
 * Drives the server's HTTP port through HttpURLConnection and checks the status counters, dropping
 * a client by id, and the 404 and 500 statuses. Each request first calls
 * MqttTestClient.startServer, so no test relies on another having started the server. Each reply
 * body is read whole as one string and compared or scanned with a regex.
 */
package com.ai.ipu.push.server.http.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttTestClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class NettyHttpServerHandlerTest {

    private static String get(String path, int expectedCode) throws Exception {
        return request(path, null, expectedCode);
    }

    /** A GET, or a POST of the form when it is not null. */
    private static String request(String path, String form, int expectedCode) throws Exception {
        // Runs before every request, so whichever test runs first is the one that starts the
        // server.
        MqttTestClient.startServer();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + MqttTestClient.httpPort + path).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            // setDoOutput makes HttpURLConnection send a POST, with the form written as the
            // request body.
            conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(expectedCode, conn.getResponseCode());
        // On a status other than 2xx, getInputStream throws, so the body is read from
        // getErrorStream instead.
        InputStream in = expectedCode == 200 ? conn.getInputStream() : conn.getErrorStream();
        // "\A" matches only at the start of input, so next() returns the whole stream as one
        // token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static int count(String status, String key) {
        // For example, "channel_count=3" in the status text gives 3; a missing key fails the test
        // and shows the full status text.
        Matcher matcher = Pattern.compile(key + "=(\\d+)").matcher(status);
        assertTrue(status, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void channelStatusCountsAConnectedClient() throws Exception {
        String before = get("/channelStatus", 200);
        MqttTestClient.connected("status-1");
        String after = get("/channelStatus", 200);
        // Deltas are compared instead of totals, because clients from other tests in the same
        // server may still be connected.
        assertEquals(count(before, "channel_count") + 1, count(after, "channel_count"));
        assertEquals(count(before, "channel_entity_count") + 1, count(after, "channel_entity_count"));
    }

    @Test
    public void disconnectByIdClosesTheClient() throws Exception {
        MqttTestClient client = MqttTestClient.connected("kick-1");
        assertEquals("{msg=断开任务成功[kick-1]}", get("/disconnectById?client_id=kick-1", 200));
        assertTrue(client.awaitClosed());
        assertEquals("{msg=[ghost]无断开连接}", get("/disconnectById?client_id=ghost", 200));
        // The id sent percent-encoded in a POST body must come back decoded as UTF-8 in the
        // message.
        assertEquals("{msg=[幽灵]无断开连接}", request("/disconnectById", "client_id=%E5%B9%BD%E7%81%B5", 200));
    }

    @Test
    public void actionThatThrowsIsServerError() throws Exception {
        // no client_id: the entity lookup throws
        get("/disconnectById", 500);
    }

    @Test
    public void unknownPathIsNotFound() throws Exception {
        get("/nothing", 404);
    }
}
