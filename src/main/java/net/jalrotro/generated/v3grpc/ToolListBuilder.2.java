package net.jalrotro.generated.v3grpc;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.List;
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
 * One application-scoped instance builds the MCP tool specifications; each tool translates the MCP
 * argument map into a protobuf request and sends it through the shared gRPC stub.
 */
@ApplicationScoped
public class ToolListBuilder
{
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * A single Gson instance is shared by all tool handlers; Gson is documented as thread-safe, so
     * concurrent tool calls may use it.
     */
    private static final Gson gson = new Gson();

    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Builds the stock_snapshot_quote tool; symbol takes a list of tickers, venue and min_time are
     * optional.
     */
    private SyncToolSpecification buildStockSnapshotQuoteTool()
    {
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"array", "items": { "type": "string" } },
                    "venue": { "type":"string" },
                    "min_time": { "type":"string" }
                    },
                "required": [
                    "symbol"
                    ]
            }
            """;
        String description = """
                    * Returns a real-time last BBO quote from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.acmefeeds.example/subscribe.html#stocks).
            * Returns a 15-minute delayed NBBO quote from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) account has the [stocks value subscription](https://www.acmefeeds.example/subscribe.html#stocks) subscription.
            - Acme Feeds resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
            
                        Returns last quote for stocks for all symbols
            
                        Returns OHLC for a given stock trade from the Nasdaq Basic feed
            
                        Click to open in browser (HTML)
                """;

        return new SyncToolSpecification(
            new Tool("stock_snapshot_quote",
                            description,
                            schema),
                (exchange, arguments) -> {
                    logger.debug("stock_snapshot_quote:");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    StockSnapshotQuoteRequestQuery.Builder requestQueryBuilder = StockSnapshotQuoteRequestQuery.newBuilder();
                    StockSnapshotQuoteRequest.Builder fullRequestBuilder = StockSnapshotQuoteRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure returns immediately, before any request is built, so no
                        // call is made without a session token.
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Every argument value is flattened to its toString() form for the
                    // query-parameter map, so list arguments arrive as their textual rendering
                    // rather than as separate entries; a null value here would throw from the
                    // value mapper, and duplicate keys cannot occur because the source is already
                    // a map.
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // The "client" entry is added after copying the caller's arguments, so it
                    // always overrides any argument of the same name.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();

                    // A missing symbol yields an error result with no text content, returned
                    // before the bridge or the gRPC call is created.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The schema declares symbol as an array, so the argument is re-serialized
                    // with toString() and parsed back as a JSON list; Gson's raw List yields
                    // elements of whatever JSON type was sent, so non-string items would reach
                    // addAllSymbol unchecked.
                    List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    // When venue is absent the request defaults to "nqb"; a non-string venue
                    // argument would fail this cast with a ClassCastException rather than an error
                    // result.
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                    // min_time is optional and is only set when supplied, leaving the protobuf
                    // field at its default otherwise.
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                    }

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // The same parameter map was already added above; putting it again replaces
                    // each key with an identical value, so the repeat leaves the query info
                    // unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getStockSnapshotQuote(fullRequestBuilder.build(), bridge);
                        // The call result is collected through the bridge, which writes into
                        // callToolResultBuilder; the builder must be passed to the bridge before
                        // the stub call so the response lands in the result returned below.
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }

                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds the stock_snapshot_market_value tool; its argument handling matches the snapshot
     * quote tool and differs only in the request types and stub method.
     */
    private SyncToolSpecification buildStockSnapshotMarketValueTool()
    {
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"array", "items": { "type": "string" } },
                    "venue": { "type":"string" },
                    "min_time": { "type":"string" }
                    },
                "required": [
                    "symbol"
                    ]
            }
            """;
        String description = """
                    * Returns a real-time market value derived from the last BBO quote from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.acmefeeds.example/subscribe.html#stocks).
            * Returns a 15-minute delayed market value derived from an NBBO quote from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) if the account has the [stocks value subscription](https://www.acmefeeds.example/subscribe.html#stocks) subscription.
            - Acme Feeds resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
            
                        Returns last market value for stocks for all symbols
            
                        Returns market value for a given stock trade from the Nasdaq Basic feed
            
                        Click to open in browser (HTML)
                """;

        return new SyncToolSpecification(
            new Tool("stock_snapshot_market_value",
                            description,
                            schema),
            (exchange, arguments) -> {
                logger.debug("stock_snapshot_market_value:");
                arguments.forEach((key, value) -> {
                    logger.debug("\t{}: {}", key, value);
                });
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                StockSnapshotMarketValueRequestQuery.Builder requestQueryBuilder = StockSnapshotMarketValueRequestQuery.newBuilder();
                StockSnapshotMarketValueRequest.Builder fullRequestBuilder = StockSnapshotMarketValueRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new CallToolResult(e.getMessage(), true);
                }

                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);

                CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();

                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Same array round-trip as the quote tool: the symbol argument is rendered with
                // toString() and parsed as a JSON list before being added.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestQueryBuilder.addAllSymbol(symbol);
                // Defaults venue to "nqb" when the caller omits it.
                requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                if (arguments.get("min_time") != null) {
                    requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());
                try {
                    stub.getStockSnapshotMarketValue(fullRequestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }

                return callToolResultBuilder.build();
            });
    }

    /**
     * Builds the stock_history_eod tool; symbol, start_date and end_date are all required, and
     * each is checked before the call.
     */
    private SyncToolSpecification buildStockHistoryEodTool()
    {
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "start_date": { "type":"string" },
                    "end_date": { "type":"string" }
                    },
                "required": [
                    "symbol",
                    "start_date",
                    "end_date"
                    ]
            }
            """;
        String description = """
            Since [the equity SIPs](/Articles/Data-And-Requests/The-SIPs.html) only generate a partial EOD report, Acme Feeds generates a national EOD report at 17:15 ET each day. ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade. The quote in the response represents the last NBBO reported by [CTA or UTP](/Articles/Data-And-Requests/The-SIPs.html) at the time of report generation. You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html). Acme Feeds plans to avail SIP EOD reports in the near future.
        
                Returns EOD report for a given symbol between specified dates (inclusive)
        
                Click to open in browser (HTML)
            """;

        return new SyncToolSpecification(
            new Tool("stock_history_eod",
                            description,
                            schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_eod:");
                arguments.forEach((key, value) -> {
                    logger.debug("\t{}: {}", key, value);
                });
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                StockHistoryEodRequestQuery.Builder requestQueryBuilder = StockHistoryEodRequestQuery.newBuilder();
                StockHistoryEodRequest.Builder fullRequestBuilder = StockHistoryEodRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new CallToolResult(e.getMessage(), true);
                }

                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);

                CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();

                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Here symbol is a single string, unlike the snapshot tools, so it is cast
                // directly; an array value would fail this cast.
                requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                // start_date and end_date are each checked separately, and a missing one returns
                // an error result with no message after the earlier fields were already set.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());
                try {
                    stub.getStockHistoryEod(fullRequestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }

                return callToolResultBuilder.build();
            });
    }

    /**
     * Builds the stock_history_ohlc tool; only symbol is enforced at runtime, and the other fields
     * are optional or have defaults.
     */
    private SyncToolSpecification buildStockHistoryOhlcTool()
    {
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
                    - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar. Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar time`` <= ``trade time`` < ``bar timestamp + ivl``, where ivl is the specified interval size in milliseconds.
            - Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.acmefeeds.example/subscribe.html#stocks).
            - Multi-day requests are limited to 1 month of data.
            
                        Returns OHLC for a given symbol on the specified date with a one minute interval
            
                        Click to open in browser (HTML)
            
                        Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval
            
                        Click to open in browser (HTML)
                """;

        return new SyncToolSpecification(
            new Tool("stock_history_ohlc",
                            description,
                            schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_ohlc:");
                arguments.forEach((key, value) -> {
                    logger.debug("\t{}: {}", key, value);
                });
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                StockHistoryOhlcRequestQuery.Builder requestQueryBuilder = StockHistoryOhlcRequestQuery.newBuilder();
                StockHistoryOhlcRequest.Builder fullRequestBuilder = StockHistoryOhlcRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new CallToolResult(e.getMessage(), true);
                }

                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);

                CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();

                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                // date is optional; multi-day requests use start_date and end_date instead, and
                // both forms can be sent together since neither excludes the other here.
                if (arguments.get("date") != null) {
                    requestQueryBuilder.setDate((String) arguments.get("date"));
                }
                // interval is listed as required in the schema, yet a missing value falls back to
                // "1s" instead of returning an error.
                requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                // Missing start and end times default to "09:30:00" and "16:00:00", so a request
                // without them covers that window.
                requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                if (arguments.get("start_date") != null) {
                    requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                }
                if (arguments.get("end_date") != null) {
                    requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());
                try {
                    stub.getStockHistoryOhlc(fullRequestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }

                return callToolResultBuilder.build();
            });
    }

    /**
     * Builds the stock_history_trade tool; same argument handling as the OHLC tool without an
     * interval field.
     */
    private SyncToolSpecification buildStockHistoryTradeTool()
    {
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "date": { "type":"string" },
                    "start_time": { "type":"string" },
                    "end_time": { "type":"string" },
                    "venue": { "type":"string" },
                    "start_date": { "type":"string" },
                    "end_date": { "type":"string" }
                    },
                "required": [
                    "symbol"
                    ]
            }
            """;
        String description = """
                    Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs). Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.acmefeeds.example/subscribe.html#stocks).
            - Multi-day requests are limited to 1 month of data.
            
                        Returns every trade for a given symbol on specified date
            
                        Click to open in browser (HTML)
            
                        Returns every trade for a given symbol between specified dates (inclusive)
            
                        Click to open in browser (HTML)
                """;

        return new SyncToolSpecification(
            new Tool("stock_history_trade",
                            description,
                            schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_trade:");
                arguments.forEach((key, value) -> {
                    logger.debug("\t{}: {}", key, value);
                });
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                StockHistoryTradeRequestQuery.Builder requestQueryBuilder = StockHistoryTradeRequestQuery.newBuilder();
                StockHistoryTradeRequest.Builder fullRequestBuilder = StockHistoryTradeRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new CallToolResult(e.getMessage(), true);
                }

                Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);

                CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();

                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                if (arguments.get("date") != null) {
                    requestQueryBuilder.setDate((String) arguments.get("date"));
                }
                // Missing start and end times default to "09:30:00" and "16:00:00", and venue
                // defaults to "nqb", as in the OHLC tool.
                requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                if (arguments.get("start_date") != null) {
                    requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                }
                if (arguments.get("end_date") != null) {
                    requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());
                try {
                    stub.getStockHistoryTrade(fullRequestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }

                return callToolResultBuilder.build();
            });
    }

}
