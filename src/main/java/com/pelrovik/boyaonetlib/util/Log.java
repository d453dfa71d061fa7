/*
 * Writes info messages to a java.util.logging logger only while the public DEBUG flag is set,
 * formatting each as "tag -- message".
 */
package com.pelrovik.boyaonetlib.util;

import java.util.logging.Logger;

public class Log {
    private static Logger logger = Logger.getLogger("PelroVikNetLib");

    private static StringBuilder sb = new StringBuilder();

    public static boolean DEBUG = true;

    /**
     * Synchronized because every call reuses the one static StringBuilder, which is cleared first.
     */
    public static synchronized void i(String tag, String log) {
        if (!DEBUG) return;
        sb.setLength(0);
        if (tag != null) {
            sb.append(tag).append(" -- ");
        }
        sb.append(log);
        logger.info(sb.toString());
    }

    public static void i(String log) {
        i(null, log);
    }

}
