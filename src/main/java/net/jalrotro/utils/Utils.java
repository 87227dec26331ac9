/*
 * Static helpers sharing one logger; the only one shown looks up this machine's host name.
 */
package net.jalrotro.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
    private static final Logger logger = LogManager.getLogger(Utils.class);

    /**
     * This machine's host name, or "unknown" when it does not resolve.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Logged at debug only, because callers still get a usable name instead of an
            // exception.
            logger.debug("Unable to resolve the local host name", e);
            return "unknown";
        }
    }
}
