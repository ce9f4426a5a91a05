package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logging library: only the members this project calls.
 */
public interface ILogger {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
