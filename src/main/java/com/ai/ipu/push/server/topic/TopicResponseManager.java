/*
 * Provides a shared default topic response and builds other topic responses from a class name.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;

/**
 * topic处理类的管理类
 */
public class TopicResponseManager {

	private static final ITopicResponse defaultTopicResponse = new DefaultTopicResponse();

	public static ITopicResponse getDefaultTopicResponse() {
		return defaultTopicResponse;
	}

	public static ITopicResponse createTopicResponse(String className) throws Exception {
		// Each call creates a new instance through the public no-argument constructor. An unknown
		// class, or one that does not implement ITopicResponse, throws.
		return (ITopicResponse) Class.forName(className).newInstance();
	}
}
