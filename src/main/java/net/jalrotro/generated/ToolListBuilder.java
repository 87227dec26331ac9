package net.jalrotro.generated;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.providers.ChannelProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one MCP tool specification per endpoint. Each handler runs the same steps: fetch an auth
 * token, forward all arguments as query parameters with client "MCP", copy the required and
 * defaulted fields into the typed request, then stream the response through a GrpcMcpBridge as
 * JSON.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * One Gson instance is shared by all handlers and is used only to parse the array arguments.
     */
    private static final Gson gson = new Gson();

    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    @Inject
    public ToolListBuilder(final AuthTokenProvider authTokenProvider, final ChannelProvider channelProvider) {
        this.authTokenProvider = authTokenProvider;
        // One async stub is built on the injected channel and shared by every tool handler for the
        // lifetime of this application-scoped bean.
        this.stub = ThetaTerminalGrpc.newStub(channelProvider.getChannel());
    }

    /**
     * Registers every tool on the given server, each under its own name. Each builder is called
     * once here, so the handlers exist only after this method runs.
     */
    public void addTools(final McpSyncServer server) {
        server.addTool(buildStockListSymbolsTool());
        server.addTool(buildStockListDatesTool());
        server.addTool(buildStockSnapshotOhlcTool());
        server.addTool(buildStockSnapshotTradeTool());
        server.addTool(buildStockSnapshotQuoteTool());
        server.addTool(buildStockHistoryEodTool());
        server.addTool(buildStockHistoryOhlcTool());
        server.addTool(buildStockHistoryTradeTool());
        server.addTool(buildStockHistoryQuoteTool());
        server.addTool(buildStockHistoryTradeQuoteTool());
        server.addTool(buildStockAtTimeTradeTool());
        server.addTool(buildStockAtTimeQuoteTool());
        server.addTool(buildOptionListSymbolsTool());
        server.addTool(buildOptionListDatesTool());
        server.addTool(buildOptionListExpirationsTool());
        server.addTool(buildOptionListStrikesTool());
        server.addTool(buildOptionListContractsTool());
        server.addTool(buildOptionSnapshotOhlcTool());
        server.addTool(buildOptionSnapshotTradeTool());
        server.addTool(buildOptionSnapshotQuoteTool());
        server.addTool(buildOptionSnapshotOpenInterestTool());
        server.addTool(buildOptionSnapshotGreeksImpliedVolatilityTool());
        server.addTool(buildOptionSnapshotGreeksAllTool());
        server.addTool(buildOptionSnapshotGreeksFirstOrderTool());
        server.addTool(buildOptionSnapshotGreeksSecondOrderTool());
        server.addTool(buildOptionSnapshotGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryEodTool());
        server.addTool(buildOptionHistoryOhlcTool());
        server.addTool(buildOptionHistoryTradeTool());
        server.addTool(buildOptionHistoryQuoteTool());
        server.addTool(buildOptionHistoryTradeQuoteTool());
        server.addTool(buildOptionHistoryOpenInterestTool());
        server.addTool(buildOptionHistoryGreeksEodTool());
        server.addTool(buildOptionHistoryGreeksAllTool());
        server.addTool(buildOptionHistoryTradeGreeksAllTool());
        server.addTool(buildOptionHistoryGreeksFirstOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksFirstOrderTool());
        server.addTool(buildOptionHistoryGreeksSecondOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksSecondOrderTool());
        server.addTool(buildOptionHistoryGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryGreeksImpliedVolatilityTool());
        server.addTool(buildOptionHistoryTradeGreeksImpliedVolatilityTool());
        server.addTool(buildOptionAtTimeTradeTool());
        server.addTool(buildOptionAtTimeQuoteTool());
        server.addTool(buildIndexListSymbolsTool());
        server.addTool(buildIndexListDatesTool());
        server.addTool(buildIndexSnapshotOhlcTool());
        server.addTool(buildIndexSnapshotPriceTool());
        server.addTool(buildIndexHistoryEodTool());
        server.addTool(buildIndexHistoryOhlcTool());
        server.addTool(buildIndexHistoryPriceTool());
        server.addTool(buildIndexAtTimePriceTool());
        server.addTool(buildCalendarOpenTodayTool());
        server.addTool(buildCalendarOnDateTool());
        server.addTool(buildCalendarYearTool());
    }

    /**
     * This tool takes no arguments. The schema has empty properties and required lists, so the
     * only query parameter forwarded is client.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListSymbolsTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                },
            "required": [
                ]
        }
        """;

        final String description = """
        A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for stocks. This endpoint is updated overnight.
        
            List all stock symbols
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_list_symbols", description, schema), (exchange, arguments) -> {
            logger.debug("stock_list_symbols:");
            // Logs each argument at debug level, which includes every value the caller sent.
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockListSymbolsRequest.Builder requestBuilder = StockListSymbolsRequest.newBuilder();
            // Every request is tagged with the full commit id of this build, taken from
            // Main.buildInfo.
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                // Token lookup happens before any argument is read. On an AuthException the call
                // returns an error whose text is the exception message, and nothing is sent.
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every argument, including the ones also copied into typed fields below, is forwarded
            // as a string query parameter. A null argument value fails here, since toString is
            // called on it. Because the source is a map, keys cannot collide in toMap.
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            // The "client" entry is put after copying the arguments, so it always replaces any
            // caller-supplied "client" value. For example, {symbol: "AAPL", client: "x"} is sent
            // as {symbol: "AAPL", client: "MCP"}.
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // The bridge writes streamed results into the same result builder that the error paths
            // use. That builder is only built and returned after the call completes or fails.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // The async stub takes the bridge as its response observer. The result is read
                // from the bridge only after this call, and an IOException from either step
                // becomes an error result that carries its message.
                stub.getStockListSymbols(requestBuilder.build(), bridge);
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
     * "request_type" is required and copied as-is into the request. "symbol" is a JSON array of
     * strings, so one call can list dates for several symbols.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListDatesTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "request_type": { "type": "string" },
                "symbol": { "type":"array", "items": { "type": "string" } }
                },
            "required": [
                "request_type",
                "symbol"
                ]
        }
        """;

        final String description = """
        Lists all dates of data that are available for a stock with a given request type and symbol. This endpoint is updated overnight.
        
            List all dates for a stock quote for a given symbol
        
            List all dates for a stock trade for multiple symbols
        
            List all dates for a stock trade for all symbols
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_list_dates", description, schema), (exchange, arguments) -> {
            logger.debug("stock_list_dates:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockListDatesRequest.Builder requestBuilder = StockListDatesRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // A missing required argument returns an error result with no text content, and the
            // stub is never called. This check runs after the query parameters are copied, so a
            // missing value is never forwarded there.
            if (arguments.get("request_type") != null) {
                requestBuilder.setRequestType(arguments.get("request_type"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            if (arguments.get("symbol") != null) {
                // The argument is turned back into text with toString and parsed by Gson into a
                // raw List. Element types are not checked at this point, so non-string items reach
                // addAllSymbol unchanged.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                stub.getStockListDates(requestBuilder.build(), bridge);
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
     * "symbol" is required and is an array. "venue" is optional and defaults to "nqb".
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotOhlcTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        final String description = """
                Provides a real-time Open, High, Low, Close for the current day.
        * Returns a real-time session OHLC from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        * Returns a 15-minute delayed session OHLC from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) if the account has the stocks value subscription.
        * Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns OHLC for stocks for all symbols
        
                    Returns OHLC for a given stock trade from the Nasdaq Basic feed
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_ohlc", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_ohlc:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotOhlcRequest.Builder requestBuilder = StockSnapshotOhlcRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("symbol") != null) {
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // When "venue" is absent, the feed defaults to "nqb". The cast requires a present
            // value to be a String; any other type throws ClassCastException instead of returning
            // an error result.
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                stub.getStockSnapshotOhlc(requestBuilder.build(), bridge);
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
     * Has the same arguments and venue default as the snapshot OHLC tool, but calls the trade
     * snapshot endpoint.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotTradeTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        final String description = """
                Returns a real-time last trade from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        
        - Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns last trade for stocks for a given symbol
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_trade", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_trade:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotTradeRequest.Builder requestBuilder = StockSnapshotTradeRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("symbol") != null) {
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                stub.getStockSnapshotTrade(requestBuilder.build(), bridge);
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
     * Has the same arguments and venue default as the snapshot OHLC tool, but calls the quote
     * snapshot endpoint.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotQuoteTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        final String description = """
                * Returns a real-time last BBO quote from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        * Returns a 15-minute delayed NBBO quote from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) account has the [stocks value subscription](https://www.jalrotro.net/subscribe.html#stocks) subscription.
        - Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns last quote for stocks for all symbols
        
                    Returns OHLC for a given stock trade from the Nasdaq Basic feed
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_quote", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_quote:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotQuoteRequest.Builder requestBuilder = StockSnapshotQuoteRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("symbol") != null) {
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                stub.getStockSnapshotQuote(requestBuilder.build(), bridge);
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
     * Here "symbol" is a single string rather than an array. All three arguments are required, and
     * they are checked in schema order, so the first missing one ends the call. The dates are
     * passed through as text without parsing.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryEodTool() {
        final String schema = """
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

        final String description = """
        Since [the equity SIPs](/Articles/Data-And-Requests/The-SIPs.html) only generate a partial EOD report, Theta Data generates a national EOD report at 17:15 ET each day. ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade. The quote in the response represents the last NBBO reported by [CTA or UTP](/Articles/Data-And-Requests/The-SIPs.html) at the time of report generation. You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html). Theta Data plans to avail SIP EOD reports in the near future.
        
            Returns EOD report for a given symbol between specified dates (inclusive)
        """;

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_history_eod", description, schema), (exchange, arguments) -> {
            logger.debug("stock_history_eod:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockHistoryEodRequest.Builder requestBuilder = StockHistoryEodRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // Each field below is copied directly into the request. It also appears in the query
            // parameters built above, so the server receives it twice.
            if (arguments.get("symbol") != null) {
                requestBuilder.setSymbol(arguments.get("symbol"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            if (arguments.get("start_date") != null) {
                requestBuilder.setStartDate(arguments.get("start_date"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            if (arguments.get("end_date") != null) {
                requestBuilder.setEndDate(arguments.get("end_date"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                stub.getStockHistoryEod(requestBuilder.build(), bridge);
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
