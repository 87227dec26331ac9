/*
 * Tests ConfigurationManager's command-line handling: the usage text, errors for bad options and
 * files, and reading a config, a credentials file, a log folder and the debug flag. When the
 * credentials file is absent, it checks that the credentials are typed on standard input instead.
 * The last test points the manager at the built-in ConfigFile and reads every key the code uses.
 * Because parsing changes System.out, System.in, system properties and the Log4j setup, each test
 * puts back what it changed in a finally block.
 */
package net.jalrotro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.jalrotro.provider.ConfigFile;

import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {
    /**
     * A field initializer, so JUnit's new instance per test gives each test a fresh manager.
     */
    private final ConfigurationManager manager = new ConfigurationManager(new CredentialFileParser(null));

    @Test
    void usageListsEveryOption() {
        // System.out is swapped for a buffer to capture what printUsage prints, and is restored in
        // finally even if printing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            manager.printUsage();
        } finally {
            System.setOut(out);
        }
        String usage = buffer.toString(StandardCharsets.UTF_8);
        for (String option : new String[] {"--help", "--config", "--log-directory", "--debug", "--creds-file"}) {
            assertTrue(usage.contains(option), option);
        }
    }

    @Test
    void badCommandLineFails() {
        // An unknown option fails with commons-cli's exception.
        assertThrows(UnrecognizedOptionException.class, () -> manager.parseArgs(new String[] {"--nope"}, false));
        // A config file that does not exist fails with FileNotFoundException, and the message
        // names the file.
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> manager.parseArgs(new String[] {"--config", "missing.toml"}, false));
        assertTrue(e.getMessage().contains("missing.toml"));
    }

    @Test
    void readsConfigCredentialsLogDirectoryAndDebug(@TempDir Path dir) throws Exception {
        try {
            manager.parseArgs(new String[] {"--config", "stubs/terminal.toml", "--creds-file", "stubs/creds-pro.txt",
                    "--log-directory", dir.toString(), "--debug"}, false);
            assertEquals("pro@example.com", manager.getAuthRequest().email);
            assertEquals("pro-pass", manager.getAuthRequest().password);
            assertEquals(URI.create("http://127.0.0.1:25580/"), manager.getLocalHostURI());
            // The config path is given back as an absolute path, not as it was typed.
            assertEquals(Path.of("stubs/terminal.toml").toAbsolutePath().toString(), manager.getConfigurationFilePath());
            assertEquals(dir, manager.getLogDirectory());
            assertTrue(LogManager.getLogger(ConfigurationManager.class).isDebugEnabled());
            LogManager.getLogger(ConfigurationManagerTest.class).debug("written to the log directory");
            assertTrue(Files.readString(dir.resolve("terminal.log")).contains("written to the log directory"));
        } finally {
            // These two properties are cleared and Log4j is reconfigured, so that debug logging
            // and the temporary log folder do not carry into other tests in the same JVM.
            System.clearProperty("debug_logging");
            System.clearProperty("td.logDir");
            ((LoggerContext) LogManager.getContext(false)).reconfigure();
        }
    }

    @Test
    void asksForCredentialsWithoutFile(@TempDir Path dir) throws Exception {
        InputStream in = System.in;
        // The credentials file does not exist, so the email and password are read from standard
        // input, one per line.
        System.setIn(new ByteArrayInputStream("typed@example.com\ntyped-pass\n".getBytes(StandardCharsets.UTF_8)));
        try {
            manager.parseArgs(new String[] {"--config", "stubs/terminal.toml", "--creds-file",
                    dir.resolve("none.txt").toString()}, false);
        } finally {
            System.setIn(in);
        }
        assertEquals("typed@example.com", manager.getAuthRequest().email);
        assertEquals("typed-pass", manager.getAuthRequest().password);
    }

    @Test
    void builtInDefaultHoldsEveryKeyTheCodeReads() throws Exception {
        // Each read below throws if the built-in default lacks the key or holds the wrong type.
        manager.alternateConfigFile(new ConfigFile());
        manager.getBoolean("fpss.enable");
        manager.getInt("fpss.reconnect_wait");
        manager.getInt("fpss.fpss_queue_depth");
        // The value of fpss_region is itself the name of another key, which must also be present.
        assertNotNull(manager.getString("fpss." + manager.getString("fpss.fpss_region")));
        manager.getString("fpss.fpss_nj_hosts");
        manager.getLocalHostURI();
        manager.getRequestQueueLength();
        manager.getString("mdds.host");
        manager.getInt("mdds.port");
        manager.getInt("ws.port");
    }
}
