/*
 * Holds the disconnect hook used by the whole process; registering one replaces the default, and
 * the volatile field lets all threads see it.
 */
package com.ai.ipu.push.server.disconnect;

import com.ai.ipu.push.server.disconnect.impl.DefaultDisconnect;

/**
 * 断开处理类的管理类, 未注册时使用默认处理
 */
public class DisconnectManager {

	private static volatile IDisconnect disconnect = new DefaultDisconnect();

	public static void registerDisconnect(IDisconnect dis) {
		disconnect = dis;
	}

	public static IDisconnect getDisconnect() {
		return disconnect;
	}
}
