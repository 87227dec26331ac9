package net.jalrotro.generated.v3grpc;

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
import net.jalrotro.generated.AuthToken;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.providers.ChannelProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers the generated market data endpoints as MCP tools, each translating tool arguments into
 * a gRPC request and streaming the reply back as JSON.
 */
@ApplicationScoped
public class ToolListBuilder {

    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private static final Gson gson = new Gson();

    private final AuthTokenProvider authTokenProvider;
    /**
     * A single asynchronous stub built from the injected channel is shared by every tool handler.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    @Inject
    public ToolListBuilder(AuthTokenProvider authTokenProvider, ChannelProvider channelProvider) {
        this.authTokenProvider = authTokenProvider;
        this.stub = BetaThetaTerminalGrpc.newStub(channelProvider.getChannel());
    }

    /**
     * Each tool name registered here must be unique on the server; adding a builder means adding
     * its line here too or the tool is never exposed.
     */
    public void addTools(McpSyncServer server) {
        server.addTool(buildStockListSymbolsTool());
        server.addTool(buildStockListDatesTool());
        server.addTool(buildStockSnapshotOhlcTool());
        server.addTool(buildStockSnapshotTradeTool());
        server.addTool(buildStockSnapshotQuoteTool());
        server.addTool(buildStockSnapshotMarketValueTool());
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
        server.addTool(buildOptionSnapshotMarketValueTool());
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
        server.addTool(buildIndexSnapshotMarketValueTool());
        server.addTool(buildIndexHistoryEodTool());
        server.addTool(buildIndexHistoryOhlcTool());
        server.addTool(buildIndexHistoryPriceTool());
        server.addTool(buildIndexAtTimePriceTool());
        server.addTool(buildCalendarOpenTodayTool());
        server.addTool(buildCalendarOnDateTool());
        server.addTool(buildCalendarYearTool());
        server.addTool(buildInterestRateHistoryEodTool());
    }

    /**
     * Takes no arguments, so only the client marker and build commit go to the server besides the
     * auth token.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListSymbolsTool() {

        var schema = """
                {
                    "type": "object",
                    "properties": {
                        },
                    "required": [
                        ]
                }
                """;

        var description = """
                A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for stocks. This endpoint is updated overnight.
                
                    List all stock symbols
                
                    Click to open in browser (HTML)
                """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_list_symbols", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_list_symbols:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = StockListSymbolsRequestQuery.newBuilder();
                    var fullRequestBuilder = StockListSymbolsRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    // The session token is fetched on every call rather than once, so a refreshed
                    // session is picked up; an AuthException ends the call with the exception
                    // message as an error result and no request is sent.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Every argument value is stringified, so arrays arrive in the query
                    // parameters as their toString form rather than as separate entries.
                    // Collectors.toMap throws on a null value, so an argument explicitly set to
                    // null fails here before the required-field checks below run.
                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This overwrites any "client" argument the caller supplied, so the server
                    // always sees "MCP" as the client.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    // The same map was already added above; protobuf map puts replace existing
                    // keys, so repeating it leaves the query parameters unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getStockListSymbols(fullRequestBuilder.build(), bridge);
                        // The stub call is asynchronous; getResult blocks until the bridge has
                        // filled callToolResultBuilder, so the builder must not be built before
                        // this returns.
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
     * Both request_type and symbol are required by the schema and checked again at call time,
     * since the schema alone is not enforced here.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListDatesTool() {

        var schema = """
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

        var description = """
                Lists all dates of data that are available for a stock with a given request type and symbol. This endpoint is updated overnight.
                
                    List all dates for a stock quote for a given symbol
                
                    List all dates for a stock trade for multiple symbols
                
                    List all dates for a stock trade for all symbols
                
                    Click to open in browser (HTML)
                """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_list_dates", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_list_dates:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = StockListDatesRequestQuery.newBuilder();
                    var fullRequestBuilder = StockListDatesRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing required argument returns an error result with no text content,
                    // before any auth-independent work reaches the server; the caller only sees
                    // isError set.
                    if (arguments.get("request_type") == null) {
                        callToolResultBuilder.isError(true);

                        return callToolResultBuilder.build();
                    }
                    // The argument is passed as an Object to a setter expecting the request type;
                    // a non-string value fails at this point.
                    requestQueryBuilder.setRequestType(arguments.get("request_type"));
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);

                        return callToolResultBuilder.build();
                    }
                    // The argument is round-tripped through its toString form and parsed by Gson
                    // as a raw List, so elements keep whatever type Gson picks; a single bare
                    // string that is not JSON array text will not parse as a list.
                    var symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getStockListDates(fullRequestBuilder.build(), bridge);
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
     * Venue falls back to "nqb" and min_time is set only when present, so unset fields stay at
     * their protobuf defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotOhlcTool() {

        var schema = """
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

        var description = """
                        Provides a real-time Open, High, Low, Close for the current day.
                * Returns a real-time session OHLC from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
                * Returns a 15-minute delayed session OHLC from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) if the account has the stocks value subscription.
                * Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
                
                            Returns OHLC for stocks for all symbols
                
                            Returns OHLC for a given stock trade from the Nasdaq Basic feed
                
                            Click to open in browser (HTML)
                """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_snapshot_ohlc", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_snapshot_ohlc:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = StockSnapshotOhlcRequestQuery.newBuilder();
                    var fullRequestBuilder = StockSnapshotOhlcRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();

                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);

                        return callToolResultBuilder.build();
                    }
                    var symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    // When the caller omits "venue" the request goes out with "nqb"; the cast
                    // fails with ClassCastException if the argument arrives as a non-string JSON
                    // value.
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                    // min_time is forwarded as given; when absent the field is left unset rather
                    // than sent empty.
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime(arguments.get("min_time"));
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getStockSnapshotOhlc(fullRequestBuilder.build(), bridge);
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
     * Identical argument handling to the OHLC snapshot, differing only in request types and the
     * stub method called.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotTradeTool() {

        var schema = """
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

        var description = """
                        Returns a real-time last trade from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
                
                - Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
                
                            Returns last trade for stocks for a given symbol
                
                            Click to open in browser (HTML)
                """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_snapshot_trade", description, schema),
                (exchange, arguments) -> {
                    logger.debug("stock_snapshot_trade:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = StockSnapshotTradeRequestQuery.newBuilder();
                    var fullRequestBuilder = StockSnapshotTradeRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();

                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);

                        return callToolResultBuilder.build();
                    }
                    var symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    // Same default venue as the OHLC snapshot; keep the two in step if the default
                    // changes.
                    requestQueryBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime(arguments.get("min_time"));
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getStockSnapshotTrade(fullRequestBuilder.build(), bridge);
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
