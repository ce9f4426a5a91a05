package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's utility library: only the members this project calls.
 */
public class IpuUtility {

    /**
     * Never returns: throws the message as a RuntimeException.
     */
    public static void error(String message) {
        throw new RuntimeException(message);
    }
}
