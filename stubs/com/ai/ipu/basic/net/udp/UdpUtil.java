package com.ai.ipu.basic.net.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's network library: sends a text as one UDP datagram.
 */
public class UdpUtil {

    public static void send(String host, int port, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } finally {
            socket.close();
        }
    }
}
