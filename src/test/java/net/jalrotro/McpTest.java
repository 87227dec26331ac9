/*
 * Starts the test terminal once for the class from a FREE-account credential file and opens one
 * MCP sync client over SSE, shared by both tests. The tests check the tool list and a schema, call
 * tools and read the "response" array from each result's JSON text, and check that a missing
 * argument or an unknown symbol comes back as an error result rather than an exception.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MCP server of a terminal started through Main.main with a FREE account (one request at a
 * time), driven by the SDK's own SSE client through the market-data stand-in.
 */
class McpTest {
    private static McpSyncClient client;

    @BeforeAll
    static void start() throws Exception {
        TestTerminal.start("creds-free.txt");
        // initialize performs the MCP handshake and has to finish before listTools or callTool is
        // used.
        client = McpClient.sync(HttpClientSseClientTransport.builder(TestTerminal.HTTP).sseEndpoint("/mcp/sse").build()).build();
        client.initialize();
    }

    @Test
    void listsAndCallsToolsWhileTheSessionStaysOpen() throws Exception {
        List<McpSchema.Tool> tools = client.listTools().tools();
        // The number of tools the server registers, so adding or removing a tool changes this
        // count.
        assertEquals(60, tools.size());
        assertTrue(tools.stream().allMatch(t -> t.inputSchema().type().equals("object")));
        McpSchema.Tool eod = tools.stream().filter(t -> t.name().equals("stock_history_eod")).findFirst().orElseThrow();
        // Compared as a list, so the order of the required arguments matters as well as which ones
        // they are.
        assertEquals(List.of("symbol", "start_date", "end_date"), eod.inputSchema().required());

        JsonArray rows = response(call("stock_history_eod", Map.of("symbol", "AAPL", "start_date", "20240103", "end_date", "20240104")));
        assertEquals(2, rows.size());
        assertEquals(184.25, rows.get(0).getAsJsonObject().get("close").getAsDouble());

        // Option answers are grouped by contract: each element holds a "contract" object and a
        // "data" array. The right goes in as "call" and comes back as "CALL".
        JsonObject contract = response(call("option_history_quote", Map.of("symbol", "AAPL", "expiration", "20240119",
                "strike", "190", "right", "call", "date", "20240102", "interval", "1s"))).get(0).getAsJsonObject();
        assertEquals("CALL", contract.getAsJsonObject("contract").get("right").getAsString());
        assertEquals(0.94, contract.getAsJsonArray("data").get(0).getAsJsonObject().get("bid").getAsDouble());

        // The symbol is sent as a one-element JSON array and still yields three expirations.
        assertEquals(3, response(call("option_list_expirations", Map.of("symbol", List.of("AAPL")))).size());

        // An optional argument sent as null counts as absent; a number of any JSON form is taken.
        Map<String, Object> greeks = new HashMap<>(Map.of("symbol", "AAPL", "expiration", "20240119", "strike", "190",
                "right", "call", "date", "20240102", "interval", "1m", "annual_dividend", 0.5, "rate_value", 5));
        // The map is a HashMap because Map.of rejects null values, and this entry must carry null.
        greeks.put("version", null);
        JsonObject firstOrder = response(call("option_history_greeks_first_order", greeks)).get(0).getAsJsonObject();
        assertEquals(0.2702, firstOrder.getAsJsonArray("data").get(0).getAsJsonObject().get("delta").getAsDouble());

        // The open SSE stream takes no slot, so REST calls still pass.
        assertEquals(200, TestTerminal.get("v3/stock/list/symbols").statusCode());
    }

    @Test
    void answersErrorsAsErrorResults() {
        McpSchema.CallToolResult missing = call("stock_history_eod", Map.of("symbol", "AAPL", "start_date", "20240103"));
        assertTrue(missing.isError());
        // A missing required argument produces an error result with no content at all.
        assertEquals(List.of(), missing.content());

        McpSchema.CallToolResult unknown = call("stock_history_eod", Map.of("symbol", "ZZZZ", "start_date", "20240103", "end_date", "20240104"));
        assertTrue(unknown.isError());
        assertEquals("No data for the request", text(unknown));
    }

    private static McpSchema.CallToolResult call(String tool, Map<String, Object> arguments) {
        return client.callTool(new McpSchema.CallToolRequest(tool, arguments));
    }

    private static String text(McpSchema.CallToolResult result) {
        // Assumes the first content item is text; any other kind would fail the cast.
        return ((McpSchema.TextContent) result.content().getFirst()).text();
    }

    private static JsonArray response(McpSchema.CallToolResult result) {
        // isError may be null when the server leaves it out, so null counts as success; on failure
        // the whole result is shown as the message.
        assertTrue(result.isError() == null || !result.isError(), result.toString());
        return JsonParser.parseString(text(result)).getAsJsonObject().getAsJsonArray("response");
    }
}
