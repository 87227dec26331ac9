/*
 * Drives a WebSocket client against the terminal, which is signed in with a PRO account and fed by
 * StreamingStandIn. The listener rebuilds each text message from its fragments, parses it as JSON
 * and puts it on one static queue. All three tests read from that queue through next(), which
 * discards every message of another type. The tests run in a fixed order because each one builds
 * on the last: the first waits for the stream to connect, the second keeps its subscriptions and
 * then sends STOP, and the third restarts the streaming server and expects those subscriptions
 * back.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StreamingStandIn;

/**
 * A WebSocket client of the terminal signed in with a PRO account, fed by the streaming stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StreamingTest {
    /**
     * Filled by the listener's thread and drained by the test thread. Any message that next()
     * skips is gone for good, so a later read cannot find it.
     */
    private static final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
    private static final String OPTION = "\"contract\":{\"root\":\"AAPL\",\"expiration\":20250620,\"strike\":200000,\"right\":\"C\"}";
    /**
     * One socket for the whole class, opened once in start() and used by every test.
     */
    private static WebSocket ws;

    @BeforeAll
    static void start() throws Exception {
        // Starts the auth, market-data and streaming servers, then runs Main with
        // stubs/creds-pro.txt.
        TestTerminal.start("creds-pro.txt");
        // join() blocks until the handshake is done, so every test starts with an open socket; a
        // failed handshake fails the @BeforeAll.
        ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(TestTerminal.WS), new WebSocket.Listener() {
            // onText can hand over one message in several parts, so the parts are collected here
            // until the part marked last arrives.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    // The text is parsed only once it is complete; a message that is not a JSON
                    // object would throw here, on the listener's thread.
                    messages.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                    // Emptied so that the next message does not start with the tail of this one.
                    text.setLength(0);
                }
                // The java.net.http WebSocket delivers a message only after request(); without
                // asking for one more, no message after this one would arrive.
                socket.request(1);
                // Returning null lets the API reuse data at once, which is fine because its text
                // has already been copied into the builder.
                return null;
            }
        }).join();
    }

    /** The next message of the given header type, skipping the others. */
    private static JsonObject next(String type) throws InterruptedException {
        // The deadline is set once, so the 20 s cover the whole search however many messages are
        // skipped, not each poll.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Once the deadline has passed the wait is zero or negative, and poll then returns at
            // once with null if the queue is empty.
            JsonObject m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(m, "no " + type + " message");
            // A message without a header object throws a NullPointerException here instead of
            // being skipped.
            if (m.getAsJsonObject("header").get("type").getAsString().equals(type)) {
                return m;
            }
        }
    }

    private static void send(String text) {
        // join() waits until the send completes; the WebSocket refuses a new sendText while an
        // earlier one is still pending.
        ws.sendText(text, true).join();
    }

    private static String field(JsonObject m, String section, String name) {
        // getAsString gives the text of a JSON number, so prices and sizes are compared as strings
        // such as "300" or "203.12".
        return m.getAsJsonObject(section).get(name).getAsString();
    }

    @Test
    @Order(1)
    void statusEverySecondAndStockQuotesUntilRemoved() throws Exception {
        // Skips STATUS messages until one reports CONNECTED; each call to next() has its own 20 s
        // deadline.
        while (!field(next("STATUS"), "header", "status").equals("CONNECTED")) {
            // the stream client connects on its own thread
        }
        // The time from the CONNECTED status to the next STATUS is taken as the interval, and any
        // value between 500 and 2000 ms passes.
        long connected = System.currentTimeMillis();
        next("STATUS");
        long gap = System.currentTimeMillis() - connected;
        assertTrue(gap > 500 && gap < 2000, "STATUS gap " + gap);
        assertTrue(TestTerminal.log().contains("[FPSS] CONNECTED: [127.0.0.3:20100], Bundle: STOCK.PRO, OPTION.PRO"));

        // A message that is not JSON goes first, so the subscription right after it shows that the
        // socket still works after a bad message.
        send("not json");
        // The id is sent back as the response's req_id, here "1".
        send("{\"msg_type\":\"STREAM\",\"sec_type\":\"STOCK\",\"req_type\":\"QUOTE\",\"add\":true,\"id\":1,\"contract\":{\"root\":\"AAPL\"}}");
        JsonObject response = next("REQ_RESPONSE");
        assertEquals("SUBSCRIBED", field(response, "header", "response"));
        assertEquals("1", field(response, "header", "req_id"));
        // Checked only after the response has arrived, by which time the bad message has been
        // handled.
        assertTrue(TestTerminal.log().contains("Invalid WebSocket Message Received"));

        // The first quote after subscribing carries every field.
        JsonObject quote = next("QUOTE");
        assertEquals("STOCK", field(quote, "contract", "security_type"));
        assertEquals("AAPL", field(quote, "contract", "root"));
        assertEquals("203.12", field(quote, "quote", "bid"));
        assertEquals("203.15", field(quote, "quote", "ask"));
        assertEquals("300", field(quote, "quote", "bid_size"));
        assertEquals("20250606", field(quote, "quote", "date"));
        // a later quote carries only the changes
        quote = next("QUOTE");
        assertEquals("203.11", field(quote, "quote", "bid"));
        assertEquals("3", field(quote, "quote", "ask_exchange"));
        assertEquals("34200150", field(quote, "quote", "ms_of_day"));

        // The same request with add set to false and the same id ends the subscription.
        send("{\"msg_type\":\"STREAM\",\"sec_type\":\"STOCK\",\"req_type\":\"QUOTE\",\"add\":false,\"id\":1,\"contract\":{\"root\":\"AAPL\"}}");
        Thread.sleep(1500);
        // at most one row already on its way; the stream has two more
        assertTrue(messages.stream().filter(m -> field(m, "header", "type").equals("QUOTE")).count() < 2);
    }

    @Test
    @Order(2)
    void optionTradesWithOhlcBulkTradesAndStop() throws Exception {
        // Option trades are subscribed under id 2 with the contract from OPTION.
        send("{\"msg_type\":\"STREAM\",\"sec_type\":\"OPTION\",\"req_type\":\"TRADE\",\"add\":true,\"id\":2," + OPTION + "}");
        assertEquals("2", field(next("REQ_RESPONSE"), "header", "req_id"));
        // These reads expect each OHLC bar to arrive before its TRADE, because next("OHLC") would
        // throw away a TRADE that came first.
        JsonObject ohlc = next("OHLC");
        assertEquals("C", field(ohlc, "contract", "right"));
        assertEquals("4.45", field(ohlc, "ohlc", "open"));
        assertEquals("4.52", field(ohlc, "ohlc", "close"));
        assertEquals("120", field(ohlc, "ohlc", "volume"));
        JsonObject trade = next("TRADE");
        assertEquals("4.55", field(trade, "trade", "price"));
        assertEquals("2001", field(trade, "trade", "sequence"));
        // the next trade moves the bar
        ohlc = next("OHLC");
        // The second trade raised the bar's high and its volume went from 120 to 130.
        assertEquals("4.62", field(ohlc, "ohlc", "high"));
        assertEquals("130", field(ohlc, "ohlc", "volume"));
        assertEquals("4.62", field(next("TRADE"), "trade", "price"));

        // STREAM_BULK with no contract subscribes to the trades of every stock.
        send("{\"msg_type\":\"STREAM_BULK\",\"sec_type\":\"STOCK\",\"req_type\":\"TRADE\",\"add\":true,\"id\":3}");
        assertEquals("3", field(next("REQ_RESPONSE"), "header", "req_id"));
        // Prices go into a set, so repeats count once; the loop needs four different stock prices
        // and passes over option trades.
        Set<String> stockTrades = new HashSet<>();
        while (stockTrades.size() < 4) {
            trade = next("TRADE");
            if (field(trade, "contract", "security_type").equals("STOCK")) {
                stockTrades.add(field(trade, "trade", "price"));
            }
        }
        assertEquals(Set.of("203.13", "203.14", "203.36", "202.9"), stockTrades);

        // STOP is answered with a STATE message whose state is STOP.
        send("{\"msg_type\":\"STOP\"}");
        assertEquals("STOP", field(next("STATE"), "header", "state"));
    }

    @Test
    @Order(3)
    void reconnectsAfterARefusedLoginAndSubscribesAgain(@TempDir Path dir) throws Exception {
        // An accounts file with only its header line, so the server has no account to accept.
        Path noAccounts = Files.writeString(dir.resolve("accounts.csv"), "email,password,stock,options,indices,rate,created\n");
        // Closing the shared streaming server drops the terminal's connection and makes it
        // reconnect.
        TestTerminal.streaming.close();
        // Listens on the same host and port, so the terminal's reconnect reaches this server,
        // which refuses the login.
        StreamingStandIn refusing = StreamingStandIn.start("127.0.0.3", 20100, noAccounts, TestTerminal.DATA.resolve("stream.csv"));
        // Polls the log every 100 ms for at most 200 rounds, which is about 20 s.
        for (int i = 0; i < 200 && !TestTerminal.log().contains("Disconnected from server: INVALID_CREDENTIALS"); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestTerminal.log().contains("[FPSS] Disconnected from server: INVALID_CREDENTIALS"));
        refusing.close();
        // Messages from before the restart are thrown away, so the reads below can only see what
        // follows the reconnect.
        messages.clear();
        // Put back into TestTerminal.streaming so that the field refers to the server that is
        // running now.
        TestTerminal.streaming = StreamingStandIn.start("127.0.0.3", 20100, TestTerminal.DATA.resolve("accounts.csv"),
                TestTerminal.DATA.resolve("stream.csv"));

        // The terminal subscribes again on its own, and those responses carry req_id -1 instead of
        // an id the test sent.
        assertEquals("-1", field(next("REQ_RESPONSE"), "header", "req_id"));
        Set<String> types = new HashSet<>();
        // Reads trades until both a stock and an option trade have arrived after the reconnect.
        while (types.size() < 2) {
            types.add(field(next("TRADE"), "contract", "security_type"));
        }
        assertEquals(Set.of("STOCK", "OPTION"), types);
    }
}
