/*
 * Starts the market-data servers and runs Main.main twice. The first run uses a temporary
 * credentials file with a wrong password; the second runs with the PRO credentials.
 * TestTerminal.args makes a new log folder on each run, so the first run's log is read and kept
 * before the second run starts. The tests then send HTTP GET requests to the /v3 API in CSV, JSON,
 * NDJSON and HTML formats, check how requests are refused, and read the terminal's status
 * endpoints.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /v3 REST API of a terminal started through Main.main, answering through the market-data
 * stand-in.
 */
class TerminalRestTest {
    /**
     * The first run's log, kept because TestTerminal.log() follows the newest log folder.
     */
    private static String badPasswordLog;

    @BeforeAll
    static void start() throws Exception {
        TestTerminal.startStandIns();
        Path wrong = Files.createTempFile("creds", ".txt");
        // The credentials file holds the email on the first line and the password on the second.
        Files.writeString(wrong, "pro@example.com\nwrong\n");
        // Main.main returns after the refused sign-in, so the second start below can run.
        TestTerminal.main(wrong.toString());
        badPasswordLog = TestTerminal.log();
        TestTerminal.main("stubs/creds-pro.txt");
    }

    @Test
    void signInSetsTheSubscriptionsAndTheRequestLimit() throws Exception {
        assertTrue(badPasswordLog.contains("Invalid email or password"), badPasswordLog);
        // After a refused sign-in, no HTTP server is started.
        assertTrue(!badPasswordLog.contains("Starting server"), badPasswordLog);
        String log = TestTerminal.log();
        assertTrue(log.contains("Subscriptions: Stock: PRO Options: PRO Index: STANDARD Rate: VALUE"), log);
        assertTrue(log.contains("Max concurrent requests: 8"), log);
    }

    @Test
    void answersInEveryFormat() throws Exception {
        HttpResponse<String> csv = TestTerminal.get("v3/stock/history/eod?symbol=AAPL&start_date=20240103&end_date=20240104&format=csv");
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").orElseThrow());
        // strip() plus one "\n" turns any trailing line breaks in the body into the single newline
        // that ends the text block.
        assertEquals("""
                symbol,date,open,high,low,close,volume,count
                AAPL,2024-01-03,184.22,185.88,183.43,184.25,58414460,656853
                AAPL,2024-01-04,182.15,183.09,180.88,181.91,71983570,712815
                """, csv.body().strip() + "\n");

        // In the default JSON format the rows sit in an array under "response".
        JsonArray index = JsonParser.parseString(TestTerminal.get("v3/index/history/eod?symbol=SPX&start_date=20240102&end_date=20240105")
                .body()).getAsJsonObject().getAsJsonArray("response");
        // One row for each trading day in the range asked for, four in all.
        assertEquals(4, index.size());
        assertEquals(4742.83, index.get(0).getAsJsonObject().get("close").getAsDouble());

        String rates = TestTerminal.get("v3/interest_rate/history/eod?symbol=SOFR&start_date=20240104&end_date=20240105&format=ndjson").body();
        // NDJSON puts one JSON object on each line, here one line for each of two days.
        assertEquals(2, rates.strip().lines().count());
        assertEquals(5.33, JsonParser.parseString(rates.lines().findFirst().orElseThrow()).getAsJsonObject().get("rate").getAsDouble());

        HttpResponse<String> html = TestTerminal.get("v3/calendar/on_date?date=20240703&format=html");
        assertTrue(html.body().contains("<td>early_close</td><td>09:30:00</td><td>13:00:00</td>"), html.body());

        // A list parameter takes comma-separated and repeated values alike.
        String both = TestTerminal.get("v3/stock/snapshot/quote?symbol=AAPL,MSFT&format=csv").body();
        // A header line plus one line for each of the two symbols.
        assertEquals(3, both.strip().lines().count());
        // Both ways of passing the list must give exactly the same body.
        assertEquals(both, TestTerminal.get("v3/stock/snapshot/quote?symbol=AAPL&symbol=MSFT&format=csv").body());
    }

    @Test
    void groupsOptionRowsByContract() throws Exception {
        // right=both returns one group for each contract, each with its own contract object and
        // data rows.
        JsonArray contracts = JsonParser.parseString(TestTerminal.get(
                "v3/option/history/eod?symbol=AAPL&expiration=20240119&strike=190&right=both&start_date=20240102&end_date=20240105")
                .body()).getAsJsonObject().getAsJsonArray("response");
        assertEquals(2, contracts.size());
        for (int i = 0; i < 2; i++) {
            JsonObject group = contracts.get(i).getAsJsonObject();
            // The call comes first and the put second, and each holds four daily rows.
            assertEquals(i == 0 ? "CALL" : "PUT", group.getAsJsonObject("contract").get("right").getAsString());
            assertEquals(4, group.getAsJsonArray("data").size());
        }
    }

    @Test
    void refusesBadRequests() throws Exception {
        HttpResponse<String> missing = TestTerminal.get("v3/stock/list/dates/trade");
        assertEquals(400, missing.statusCode());
        // The list endpoint needs symbol; without it the answer is 400 and the message names the
        // parameter.
        assertEquals("BAD REQUEST: the list symbol is required, but was empty", missing.body());
        HttpResponse<String> unknown = TestTerminal.get("v3/stock/history/eod?symbol=ZZZZ&start_date=20240102&end_date=20240105");
        assertEquals(404, unknown.statusCode());
        // A v2 path is refused with 410.
        assertEquals(410, TestTerminal.get("v2/hist/stock/eod").statusCode());
        // A v3 path called with a v2 parameter name is also refused with 410, and the body names
        // the new parameter.
        HttpResponse<String> v2Param = TestTerminal.get("v3/stock/history/eod?root=AAPL");
        assertEquals(410, v2Param.statusCode());
        assertTrue(v2Param.body().contains("root -> symbol"), v2Param.body());
    }

    @Test
    void reportsTheUpstreamAndStreamStates() throws Exception {
        // Both states are reached in the background after start-up, so each is polled instead of
        // read once.
        assertEquals("READY", poll("v3/terminal/mdds/status", "READY"));
        assertEquals("CONNECTED", poll("v3/terminal/fpss/status", "CONNECTED"));
    }

    /** The body of a management endpoint once it shows the expected state, or after 5 s. */
    private static String poll(String path, String expected) throws Exception {
        // One first read and then up to 50 more, 100 ms apart, which is about 5 s.
        String body = TestTerminal.get(path).body();
        for (int i = 0; i < 50 && !body.equals(expected); i++) {
            Thread.sleep(100);
            body = TestTerminal.get(path).body();
        }
        // Returns the last body even when it never matched, so the failed assertion shows what
        // came back.
        return body;
    }
}
