/*
 * Passes the library's log lines to the host's app logger, fetched once per instance. The
 * one-argument form logs at info, and the levelled form maps SEVERE to error, WARNING to warn and
 * any other level to info.
 */
package com.zoho.trident.windows.lucene;

import com.zoho.ipc.common.logger.LogManager;
import com.zoho.ipc.common.logger.contract.ILogger;
import com.zoho.trident.lucene.LuceneLogger;

import java.util.logging.Level;

/**
 * Forwards the index library's log lines to the host's app logger.
 */
public class LuceneServiceLogger implements LuceneLogger {
    private final ILogger logger = LogManager.getInstance().getAppLogger();

    @Override
    public void log(String message) {
        logger.info(message);
    }

    @Override
    public void log(String message, Level level) {
        // Levels are compared by identity, so only these constants themselves select error or
        // warn.
        if (level == Level.SEVERE) {
            logger.error(message);
        } else if (level == Level.WARNING) {
            logger.warn(message);
        } else {
            logger.info(message);
        }
    }
}
