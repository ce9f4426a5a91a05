/*
 * In this stub, each logger wraps the log4j Logger of the same name and passes every call straight
 * through.
 */
package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's logging library: hands every call on to log4j.
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        return createLogger(clazz.getName());
    }

    public static ILogger createLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new ILogger() {
            public void debug(String message) {
                logger.debug(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warn(message);
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
