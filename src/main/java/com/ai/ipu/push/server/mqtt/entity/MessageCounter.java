package com.ai.ipu.push.server.mqtt.entity;

/**
 * 消息统计
 */
public class MessageCounter {
}
