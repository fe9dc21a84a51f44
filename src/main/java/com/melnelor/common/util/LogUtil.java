/*
 * Static shortcuts that send an error message or an exception to one SLF4J logger named after this
 * class.
 */
package com.melnelor.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtil.class);

    public static void error(String message) {
        LOGGER.error(message);
    }

    public static void error(Throwable e) {
        // The throwable's message becomes the log text, and passing the throwable as well logs its
        // stack trace.
        LOGGER.error(e.getMessage(), e);
    }
}
