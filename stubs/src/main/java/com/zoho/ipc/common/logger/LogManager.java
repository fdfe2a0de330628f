// Stand-in for the IPC framework that hosts the service; the real framework is not served by any registry.
package com.zoho.ipc.common.logger;

import com.zoho.ipc.common.logger.contract.ILogger;

/**
 * The app logger writes to stderr, because stdout carries JSON-RPC.
 */
public final class LogManager {
    private static final LogManager INSTANCE = new LogManager();

    private final ILogger appLogger = new ILogger() {
        @Override
        public void info(String message) {
            write("INFO", message);
        }

        @Override
        public void warn(String message) {
            write("WARN", message);
        }

        @Override
        public void error(String message) {
            write("ERROR", message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            write("ERROR", message);
            throwable.printStackTrace(System.err);
        }
    };

    private LogManager() {
    }

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public ILogger getAppLogger() {
        return appLogger;
    }

    private static void write(String level, String message) {
        System.err.println(level + " " + message);
    }
}
