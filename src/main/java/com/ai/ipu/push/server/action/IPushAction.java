/*
 * Handler for one HTTP management path; it takes the request parameters and returns the response
 * body.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * HTTP端口上的管理动作
 */
public interface IPushAction {
    public IData doAction(IData params);
}
