package net.jalrotro.generated.v3grpc;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCP tool specifications, each wiring its arguments into
 * a request and forwarding it to the gRPC stub.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;

    /**
     * All four tools send their requests through this single stub.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    // Call Tool: stock_history_quote
    private McpServerFeatures.SyncToolSpecification buildStockHistoryQuoteTool() {
        // The properties listed here are the keys read from arguments below. If a key is renamed
        // in one place it must be renamed in the other, or the value is silently dropped.
        String schema = """
    {
        "type": "object",
        "properties": {
            "symbol": { "type":"string" },
            "date": { "type":"string" },
            "interval": { "type":"string" },
            "start_time": { "type":"string" },
            "end_time": { "type":"string" },
            "venue": { "type":"string" },
            "start_date": { "type":"string" },
            "end_date": { "type":"string" }
            },
        "required": [
            "symbol",
            "interval"
            ]
    }
    """;
        String description = """
            - Returns every NBBO quote reported by [UTP and CTA](/Articles/Data-And-Requests/The-SIPs).
    - If the ``interval`` parameter is specified, the quote for each interval represents the last quote prior to the interval's timestamp.
    - Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
    - Multi-day requests are limited to 1 month of data.

                Returns every quote for a given symbol on the specified date with a one minute interval

                Click to open in browser (HTML)

                Returns every quote for a given symbol between specified dates (inclusive) with a one minute interval

                Click to open in browser (HTML)
    """;
        // The handler runs once per tool call. Every builder is created inside it, so calls never
        // share request state.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_history_quote", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_history_quote:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    StockHistoryQuoteRequestQuery.Builder requestQueryBuilder = StockHistoryQuoteRequestQuery.newBuilder();
                    StockHistoryQuoteRequest.Builder fullRequestBuilder = StockHistoryQuoteRequest.newBuilder();
                    // The toMap collector rejects null values, so an argument present with a null
                    // value throws a NullPointerException here rather than producing an error
                    // result. Each value is rendered with toString, so a boolean or number arrives
                    // as its text form.
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // The session token is fetched for each call. When it cannot be obtained, the
                    // call returns the exception message as an error result before any argument is
                    // examined.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Convert the tool arguments to string query parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // Placed after the conversion, so this overrides any "client" argument the
                    // caller supplied. Every request sent from this tool is therefore tagged
                    // "MCP".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // A missing symbol ends the call before any request is sent. The result is
                    // flagged as an error but carries no text content.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        // This cast requires a string. Any other JSON type for symbol throws a
                        // ClassCastException instead of returning an error result.
                        requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    }
                    if (arguments.get("date") != null) {
                        requestQueryBuilder.setDate((String) arguments.get("date"));
                    }
                    // The fallback only applies when interval is absent or null. Any value given,
                    // including an empty string, is passed through as it stands.
                    requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    // Without start_time the window opens at 09:30:00. Without end_time it closes
                    // at 16:00:00.
                    requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Without venue the request goes to "nqb". Any other string is forwarded
                    // without being checked here.
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                    // The date, start_date and end_date fields are set only when given. They are
                    // not checked against each other, so any combination reaches the server as
                    // supplied.
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    }
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    }

                    // The bridge writes into the same result builder that is returned below.
                    // Streamed output and the error flag therefore end up in one result.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This adds the same map a second time. Map entries with the same key replace
                    // one another, so the query parameters do not change.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // The stub call is asynchronous. getResult is what waits for the bridge to
                        // finish collecting the response before the builder is read.
                        stub.getStockHistoryQuote(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
    }

    // Call Tool: stock_history_trade_quote
    private McpServerFeatures.SyncToolSpecification buildStockHistoryTradeQuoteTool() {
        String schema = """
    {
        "type": "object",
        "properties": {
            "symbol": { "type":"string" },
            "date": { "type":"string" },
            "start_time": { "type":"string" },
            "end_time": { "type":"string" },
            "exclusive": { "type":"boolean" },
            "venue": { "type":"string" },
            "start_date": { "type":"string" },
            "end_date": { "type":"string" }
            },
        "required": [
            "symbol"
            ]
    }
    """;
        // The text about exclusive describes the server side. The default applied below is what is
        // actually sent when the argument is absent.
        String description = """
            Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs) paired with the last BBO quote reported by [UTP or CTA](/Articles/Data-And-Requests/The-SIPs) at the time of trade. A quote is matched with a trade if its timestamp ``<=`` the trade timestamp. If you prefer to match quotes with timestamps that are ``<`` the trade timestamp, specify the ``exclusive`` parameter to ``true``. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
    - Multi-day requests are limited to 1 month of data.

                Returns every trade quote for a given symbol on specified date

                Click to open in browser (HTML)

                Returns every trade quote for a given symbol between specified dates (inclusive)

                Click to open in browser (HTML)
    """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_history_trade_quote", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_history_trade_quote:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    StockHistoryTradeQuoteRequestQuery.Builder requestQueryBuilder = StockHistoryTradeQuoteRequestQuery.newBuilder();
                    StockHistoryTradeQuoteRequest.Builder fullRequestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Convert the tool arguments to string query parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // Placed after the conversion, so this overrides any "client" argument the
                    // caller supplied.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // A missing symbol ends the call before any request is sent. The result is
                    // flagged as an error but carries no text content.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    }
                    if (arguments.get("date") != null) {
                        requestQueryBuilder.setDate((String) arguments.get("date"));
                    }
                    // Without start_time the window opens at 09:30:00. Without end_time it closes
                    // at 16:00:00.
                    requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // When exclusive is absent, true is sent. The cast requires a JSON boolean, so
                    // a string such as "false" throws a ClassCastException.
                    requestQueryBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"), true));
                    // Without venue the request goes to "nqb".
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    }
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    }

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This adds the same map a second time. Map entries with the same key replace
                    // one another, so nothing changes.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // getResult blocks until the bridge has collected the streamed response
                        // into the result builder.
                        stub.getStockHistoryTradeQuote(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
    }

    // Call Tool: stock_at_time_trade
    private McpServerFeatures.SyncToolSpecification buildStockAtTimeTradeTool() {
        String schema = """
    {
        "type": "object",
        "properties": {
            "symbol": { "type":"string" },
            "start_date": { "type":"string" },
            "end_date": { "type":"string" },
            "time_of_day": { "type":"string" },
            "venue": { "type":"string" }
            },
        "required": [
            "symbol",
            "start_date",
            "end_date",
            "time_of_day"
            ]
    }
    """;
        String description = """
            #### Real-time request:
    - Returns a real-time session from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
    - Returns a 15-minute delayed session from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.marketdata.example/subscribe.html#stocks) subscription.

    #### Historical request:
    Returns the last trade reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.
    Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).

                Returns the last trade for a given symbol and specified time of day

                Click to open in browser (HTML)
    """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_at_time_trade", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_at_time_trade:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    StockAtTimeTradeRequestQuery.Builder requestQueryBuilder = StockAtTimeTradeRequestQuery.newBuilder();
                    StockAtTimeTradeRequest.Builder fullRequestBuilder = StockAtTimeTradeRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Convert the tool arguments to string query parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // Placed after the conversion, so this overrides any "client" argument the
                    // caller supplied.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    }
                    // Each required field is checked in schema order. The first one missing
                    // returns an error with no text, and the later fields are not examined.
                    if (arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    }
                    if (arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    }
                    if (arguments.get("time_of_day") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        // time_of_day is forwarded as the caller's string. Its format is not
                        // parsed or checked here.
                        requestQueryBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                    }
                    // Without venue the request goes to "nqb".
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This adds the same map a second time. Map entries with the same key replace
                    // one another, so nothing changes.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // getResult blocks until the bridge has collected the streamed response
                        // into the result builder.
                        stub.getStockAtTimeTrade(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
    }

    // Call Tool: stock_at_time_quote
    private McpServerFeatures.SyncToolSpecification buildStockAtTimeQuoteTool() {
        String schema = """
    {
        "type": "object",
        "properties": {
            "symbol": { "type":"string" },
            "start_date": { "type":"string" },
            "end_date": { "type":"string" },
            "time_of_day": { "type":"string" },
            "venue": { "type":"string" }
            },
        "required": [
            "symbol",
            "start_date",
            "end_date",
            "time_of_day"
            ]
    }
    """;
        String description = """
            #### Real-time request:
      - Subscription tier standard or higher will default to NQB.
      - Real-time last BBO quote at-time_of_day-time from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
      - 15-minute delayed NBBO quote at-time_of_day-time from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.marketdata.example/subscribe.html#stocks) subscription.

    #### Historical request:
      Returns the last NBBO quote reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.

                Returns the last quote for a given symbol between specified dates (inclusive) with a one minute interval

                Click to open in browser (HTML)
    """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_at_time_quote", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_at_time_quote:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    StockAtTimeQuoteRequestQuery.Builder requestQueryBuilder = StockAtTimeQuoteRequestQuery.newBuilder();
                    StockAtTimeQuoteRequest.Builder fullRequestBuilder = StockAtTimeQuoteRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Convert the tool arguments to string query parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // Placed after the conversion, so this overrides any "client" argument the
                    // caller supplied.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    }
                    // Each required field is checked in schema order. The first one missing
                    // returns an error with no text, and the later fields are not examined.
                    if (arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    }
                    if (arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    }
                    if (arguments.get("time_of_day") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    } else {
                        // time_of_day is forwarded as the caller's string. Its format is not
                        // parsed or checked here.
                        requestQueryBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                    }
                    // Without venue the request goes to "nqb".
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This adds the same map a second time. Map entries with the same key replace
                    // one another, so nothing changes.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // getResult blocks until the bridge has collected the streamed response
                        // into the result builder.
                        stub.getStockAtTimeQuote(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
    }

}
