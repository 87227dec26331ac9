package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The terminal as a process of its own: a second start finds the port taken, and the shutdown
 * endpoint ends the process.
 */
class TerminalProcessTest {

    @Test
    void secondStartFindsThePortTakenAndShutdownEndsTheProcess() throws Exception {
        // Starts only the servers; the terminal runs in child processes below.
        TestTerminal.startStandIns();
        Process terminal = start("stubs/creds-free.txt");
        try {
            String log = "";
            // The log file exists only once the child starts logging. This polls it for up to 30
            // s.
            for (int i = 0; i < 300 && !log.contains("Starting server at"); i++) {
                Thread.sleep(100);
                File file = TestTerminal.logDirectory.resolve("terminal.log").toFile();
                log = file.exists() ? TestTerminal.log() : "";
            }
            // A FREE account is limited to one request at a time.
            assertTrue(log.contains("Max concurrent requests: 1"), log);
            // a FREE account is told to upgrade and does not stream
            assertTrue(log.contains("FREE accounts do not have access to FPSS streaming") && !log.contains("[FPSS] Attempting login"), log);

            // a second start, streaming as a PRO account, ends when it finds the port taken
            Process second = start("stubs/creds-pro.txt");
            // args() makes a new log folder on each start, so from here TestTerminal.log() reads
            // the second process's log.
            try {
                assertTrue(second.waitFor(30, TimeUnit.SECONDS));
                assertTrue(TestTerminal.log().contains("Address 127.0.0.1:25680 already in use"), TestTerminal.log());
            } finally {
                // Kept in finally so that a process still running after a failed wait does not
                // outlive the test.
                second.destroyForcibly();
            }

            // The port still belongs to the first terminal, so the shutdown goes to it.
            assertEquals("Shutting down", TestTerminal.get("v3/terminal/shutdown").body());
            assertTrue(terminal.waitFor(10, TimeUnit.SECONDS));
        } finally {
            terminal.destroyForcibly();
        }
    }

    /** Main in a JVM of its own, with the test's settings and a new log folder */
    private static Process start(String credsPath) throws Exception {
        // The child gets the same hosts file and trust store as this JVM, so it reaches the same
        // servers by name and over TLS.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(TestTerminal.args(credsPath)));
        // Output is discarded, so an unread pipe cannot stall the child. Its log file is what the
        // test reads.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
