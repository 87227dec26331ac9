package net.jalrotro.generated;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MCP tool specifications. Each tool validates its arguments, fills a gRPC
 * request and forwards it to the terminal stub.
 */
@ApplicationScoped
public class ToolListBuilder {
    
    /**
     * One logger is shared by every tool handler in this class, so each handler logs its own tool
     * name first to tell the calls apart.
     */
    private final static Logger logger = LogManager.getLogger(ToolListBuilder.class);
    
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Builds the stock_history_ohlc tool. The handler runs the same steps as every other tool
     * here: log the arguments, attach the build commit and auth token, copy all arguments as query
     * parameters, check the required fields, fill defaults, then call the stub and return whatever
     * the bridge wrote into the result builder.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryOhlcTool() {
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "interval": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date",
        "interval"
        ]
}
""";

        String toolDescription = """
Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar. Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar time`` <= ``trade time`` < ``bar timestamp + ivl``, where ivl is the specified interval size in milliseconds. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval
""";


        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_ohlc", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_ohlc:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryOhlcRequest.Builder requestBuilder = StockHistoryOhlcRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                // The auth token is fetched before any argument is checked, so an auth failure is
                // reported even when required fields are missing. That error result carries the
                // exception message as its text.
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Every argument value is turned into a string here, before validation. A null
                // value fails at this point, in toString or in Collectors.toMap, and never reaches
                // the null checks below. A non-string value such as a boolean or number is sent as
                // its toString form.
                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // This is put after the copy, so a caller-supplied "client" argument is always
                // replaced with "MCP".
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // A missing symbol returns an error result with no text content, so the caller
                // gets no message naming the field.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol(arguments.get("symbol"));

                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));

                // The schema lists interval as required, but an absent one is not rejected here.
                // It falls back to "1s". The cast throws ClassCastException if the caller sends a
                // non-string value.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));

                // Absent start and end times default to the 09:30:00 to 16:00:00 window.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // The bridge writes the response into callToolResultBuilder. That is why the value
                // of getResult is not used and the same builder is returned below.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    stub.getStockHistoryOhlc(requestBuilder.build(), bridge);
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
    
    /**
     * Builds the stock_history_trade tool. It follows the same flow as the OHLC tool, but there is
     * no interval field.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryTradeTool() {
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date"
        ]
}
""";

        String toolDescription = """
Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs). Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every trade for a given symbol between specified dates (inclusive) with a one minute interval
""";


        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_trade", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_trade:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryTradeRequest.Builder requestBuilder = StockHistoryTradeRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation. A null value fails here rather than at
                // the null checks below.
                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // This overrides any caller-supplied "client" key.
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // A missing symbol or date returns an error result with no text content.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol(arguments.get("symbol"));

                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));

                // Defaults are the 09:30:00 to 16:00:00 window and the "nqb" venue. A non-string
                // value fails the cast with ClassCastException.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    stub.getStockHistoryTrade(requestBuilder.build(), bridge);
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

    /**
     * Builds the stock_history_quote tool. Its schema and defaults match the OHLC tool, but it
     * sends a quote request instead.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryQuoteTool() {
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "interval": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date",
        "interval"
        ]
}
""";

        String toolDescription = """
Returns every NBBO quote reported by [UTP and CTA](/Articles/Data-And-Requests/The-SIPs). If the ``interval`` parameter is specified, the quote for each interval represents the last quote prior to the interval's timestamp. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every quote for a given symbol between specified dates (inclusive) with a one minute interval
""";


        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_quote", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_quote:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryQuoteRequest.Builder requestBuilder = StockHistoryQuoteRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation, so a null value fails here.
                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol(arguments.get("symbol"));

                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));

                // An absent interval becomes "1s" even though the schema marks it as required.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));

                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // The response lands in callToolResultBuilder through the bridge.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    stub.getStockHistoryQuote(requestBuilder.build(), bridge);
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

    /**
     * Builds the stock_history_trade_quote tool. It is the only tool here with a boolean argument,
     * "exclusive".
     */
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
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date"
        ]
}
""";

        String toolDescription = """
Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs) paired with the last BBO quote reported by [UTP or CTA](/Articles/Data-And-Requests/The-SIPs) at the time of trade. A quote is matched with a trade if its timestamp ``<=`` the trade timestamp. If you prefer to match quotes with timestamps that are ``<`` the trade timestamp, specify the ``exclusive`` parameter to ``true``. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every trade quote for a given symbol between specified dates (inclusive)
""";


        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_trade_quote", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_trade_quote:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryTradeQuoteRequest.Builder requestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // The boolean "exclusive" reaches the query parameters as "true" or "false"
                // through toString.
                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // Any caller-supplied "client" value is replaced.
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol(arguments.get("symbol"));

                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));

                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                // An absent "exclusive" is sent as true. A value that is not a Boolean, such as
                // the string "false", fails the cast with ClassCastException.
                requestBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"), true));

                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    stub.getStockHistoryTradeQuote(requestBuilder.build(), bridge);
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
    
    /**
     * Builds the stock_at_time_trade tool. It takes a date range and a time of day instead of a
     * single date. All four schema-required fields are enforced below, and only venue has a
     * default.
     */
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

        String toolDescription = """
        #### Real-time request:
- Returns a real-time session from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
- Returns a 15-minute delayed session from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.marketdata.example/subscribe.html#stocks) subscription.

#### Historical request:
Returns the last trade reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.
Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).

            Returns the last trade for a given symbol and specified time of day
""";


        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_at_time_trade", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_at_time_trade:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockAtTimeTradeRequest.Builder requestBuilder = StockAtTimeTradeRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation, so a null value fails here rather than
                // at the checks below.
                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol(arguments.get("symbol"));

                // A missing start_date, end_date or time_of_day each returns an error result with
                // no text content. The checks run in schema order, so only the first missing field
                // stops the call.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setStartDate(arguments.get("start_date"));

                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setEndDate(arguments.get("end_date"));

                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setTimeOfDay(arguments.get("time_of_day"));

                // An absent venue becomes "nqb", the same default the other tools use.
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // The response lands in callToolResultBuilder through the bridge. An IOException
                // adds its message as error text.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    stub.getStockAtTimeTrade(requestBuilder.build(), bridge);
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
