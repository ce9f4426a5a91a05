/*
 * Supplies one fixed DefaultQosProcesser; it offers no way to register another.
 */
package com.ai.ipu.push.server.mqtt.qos;

import com.ai.ipu.push.server.mqtt.qos.impl.DefaultQosProcesser;

/**
 * QoS处理类的管理类
 */
public class QosManager {

	private static final IQosProcesser qosProcesser = new DefaultQosProcesser();

	public static IQosProcesser getQosProcesser() {
		return qosProcesser;
	}
}
