package net.jalrotro;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.AuthStandIn;
import standin.MarketDataStandIn;
import standin.StreamingStandIn;

/**
 * Starts the stand-ins on 127.0.0.3 and then the terminal through Main.main, as README's start
 * command does. Surefire gives each test class a JVM of its own, so each class may start it once.
 */
final class TestTerminal {
    static final String HTTP = "http://127.0.0.1:25680/";
    static final String WS = "ws://127.0.0.1:25681/v1/events";
    static final Path DATA = Path.of("stubs", "data");
    /**
     * One client serves every request of the test class.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    static Path logDirectory;
    /**
     * Not final, because StreamingTest replaces it when it swaps the server during a reconnect.
     */
    static StreamingStandIn streaming;

    /** Starts the stand-ins, then the terminal signed in with the given credentials file of stubs/. */
    static void start(String credsFile) throws Exception {
        // Must come before main, which signs in at start-up.
        startStandIns();
        main("stubs/" + credsFile);
    }

    static void startStandIns() throws Exception {
        // All three servers bind to this address.
        InetAddress address = InetAddress.getByName("127.0.0.3");
        new AuthStandIn(address, DATA.resolve("accounts.csv")).start();
        new MarketDataStandIn(address, 50151, DATA.resolve("mdds")).start();
        streaming = StreamingStandIn.start("127.0.0.3", 20100, DATA.resolve("accounts.csv"), DATA.resolve("stream.csv"));
    }

    /** The terminal's command line: the test config, a credentials file and a new log folder. */
    static String[] args(String credsPath) throws Exception {
        // A new folder on every call, so log() always reads the terminal started last.
        logDirectory = Files.createTempDirectory("terminal-log");
        return new String[] {"--config", "src/test/resources/terminal-test.toml", "--creds-file", credsPath,
                "--log-directory", logDirectory.toString()};
    }

    static void main(String credsPath) throws Exception {
        Main.main(args(credsPath));
    }

    static String log() throws Exception {
        // Throws if the terminal has not yet created its log.
        return Files.readString(logDirectory.resolve("terminal.log"));
    }

    static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(HTTP + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
