package net.jalrotro.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The git commit this build was made from, as written to git.properties at build time.
 */
public class BuildInfo {
    private static final Logger logger = LogManager.getLogger(BuildInfo.class);
    private static final String UNKNOWN = "unknown";
    private final Properties properties = new Properties();

    public BuildInfo() {
        try (InputStream in = BuildInfo.class.getResourceAsStream("/git.properties")) {
            // The resource is null when the build wrote no git.properties; every getter then gives
            // "unknown".
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure is only logged; keys that were not loaded fall back to "unknown".
            logger.warn("Unable to read build information", e);
        }
    }

    /**
     * The commit date and short commit id, e.g. "2025-01-31-1a2b3c4".
     */
    public String dateCommitVersion() {
        // Each part falls back on its own, so with no build information this is "unknown-unknown".
        return properties.getProperty("git.commit.time", UNKNOWN) + "-" + properties.getProperty("git.commit.id.abbrev", UNKNOWN);
    }

    public String fullCommitId() {
        return properties.getProperty("git.commit.id.full", UNKNOWN);
    }
}
