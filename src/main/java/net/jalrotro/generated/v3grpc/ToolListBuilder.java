package net.jalrotro.generated.v3grpc;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;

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
import net.jalrotro.generated.ContractSpec;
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
                    // Arguments explicitly set to null are skipped, so they count as absent.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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

                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                    // The argument is cast to the String the setter expects; a non-string value
                    // fails at this point.
                    requestQueryBuilder.setRequestType((String) arguments.get("request_type"));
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

                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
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

                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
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
                    // rather than as separate entries; null values are filtered out first, and
                    // duplicate keys cannot occur because the source is already a map.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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

                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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

                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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

                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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

                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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
                    // Arguments with a null value are left out of the query parameters, so they
                    // count as absent. Each value is rendered with toString, so a boolean or number
                    // arrives as its text form.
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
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

    /**
     * This tool takes no arguments. Its request parameters are always empty, and only the shared
     * query info, which holds the token, commit and "client", is sent.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListSymbolsTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    },
                "required": [
                    ]
            }
            """;
        String description = """
            A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.

                List all symbols for options

                Click to open in browser (HTML)
            """;
        // The tool name must stay in step with the schema and handler, since MCP clients invoke
        // the tool by this string.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_symbols", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_symbols:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListSymbolsRequestQuery.Builder requestQueryBuilder = OptionListSymbolsRequestQuery.newBuilder();
            final OptionListSymbolsRequest.Builder fullRequestBuilder = OptionListSymbolsRequest.newBuilder();

            // Every request carries the terminal's commit id and the current session token. When
            // no token can be obtained, the handler returns before any gRPC call is made.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // The auth failure is reported to the MCP client as an error result whose text is
                // the exception message.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every argument value is flattened with toString, so arrays and numbers reach the
            // server in their Java string form. Arguments with a null value are skipped.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // The "client" entry is written after the argument copy, so it replaces any
            // caller-supplied "client" argument.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            // The bridge gathers the streamed gRPC response as JSON into callToolResultBuilder.
            // The same builder is returned below, so anything the bridge writes ends up in the
            // tool result.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            // This repeats the putAll from above with the same map. Map semantics make the second
            // call overwrite identical keys, so the resulting query parameters are unchanged.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                // The stub call is asynchronous. getResult blocks until the bridge has finished
                // collecting, which keeps the builder from being returned before the stream
                // completes.
                stub.getOptionListSymbols(fullRequestBuilder.build(), bridge);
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
     * request_type and symbol/expiration are required. Strike and right narrow the result to a
     * single contract when given.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListDatesTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "request_type": { "type": "string" },
                    "symbol": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" }
                    },
                "required": [
                    "request_type",
                    "symbol",
                    "expiration"
                    ]
            }
            """;
        String description = """
                    Lists all dates of data that are available for an option with a given symbol, request type, and expiration.
            This endpoint is updated overnight.

                        List all dates for an option quote for a given symbol and expiration date

                        List all dates for an option trade for a given symbol with any expiration date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_dates", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_dates:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListDatesRequestQuery.Builder requestQueryBuilder = OptionListDatesRequestQuery.newBuilder();
            final OptionListDatesRequest.Builder fullRequestBuilder = OptionListDatesRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // The symbol and expiration are read from the stringified parameter map, not from
                // the raw arguments. Both are required by the schema; if either key is missing,
                // the check above returns an error result before the contract spec is built.
                ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                // Strike and right are optional. They are set only when the caller supplied them,
                // so an absent key leaves the protobuf default in place rather than writing a
                // value.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            // A missing request_type returns an error result that carries no text content. The
            // client only sees isError with no message.
            if( arguments.get("request_type") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setRequestType((String) arguments.get("request_type"));

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListDates(fullRequestBuilder.build(), bridge);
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
     * symbol is declared as an array of strings, and the handler expects a JSON array.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListExpirationsTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"array", "items": { "type": "string" } }
                    },
                "required": [
                    "symbol"
                    ]
            }
            """;
        String description = """
                    Lists all dates of expirations that are available for an option with a given symbol.
            This endpoint is updated overnight.

                        List all expirations for an option with a given symbol

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_expirations", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_expirations:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListExpirationsRequestQuery.Builder requestQueryBuilder = OptionListExpirationsRequestQuery.newBuilder();
            final OptionListExpirationsRequest.Builder fullRequestBuilder = OptionListExpirationsRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("symbol") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }

            // Gson parses the argument's string form as a JSON array, so a value like
            // ["AAPL","SPY"] becomes a two-element list. A bare string such as AAPL is not a JSON
            // array, so the parse fails and the exception propagates out of the handler. The
            // unchecked cast only holds when every element parses as a string.
            List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
            requestQueryBuilder.addAllSymbol((List<String>) symbol);

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListExpirations(fullRequestBuilder.build(), bridge);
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
     * Both symbol and expiration are required, and the handler checks them in that order.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListStrikesTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"array", "items": { "type": "string" } },
                    "expiration": { "type":"string" }
                    },
                "required": [
                    "symbol",
                    "expiration"
                    ]
            }
            """;
        String description = """
                    Lists all strikes that are available for an option with a given symbol and expiration date.
            This endpoint is updated overnight.

                        List all strikes for an option with a given symbol and expiration date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_strikes", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_strikes:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListStrikesRequestQuery.Builder requestQueryBuilder = OptionListStrikesRequestQuery.newBuilder();
            final OptionListStrikesRequest.Builder fullRequestBuilder = OptionListStrikesRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("symbol") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }

            // This parses the same way as option_list_expirations: the symbol argument must render
            // as a JSON array of strings. A plain string either fails to parse or does not yield a
            // list, and a numeric element would break the cast to List<String> when the elements
            // are read.
            List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
            requestQueryBuilder.addAllSymbol((List<String>) symbol);
            // Expiration is checked after the symbol list has already been added. An early return
            // here simply discards the partly built request.
            if( arguments.get("expiration") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setExpiration((String) arguments.get("expiration"));

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListStrikes(fullRequestBuilder.build(), bridge);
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
     * Only request_type and date are required. symbol and max_dte are optional filters.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListContractsTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "request_type": { "type": "string" },
                    "symbol": { "type":"array", "items": { "type": "string" } },
                    "date": { "type":"string" },
                    "max_dte": { "type":"number" }
                    },
                "required": [
                    "request_type",
                    "date"
                    ]
            }
            """;
        String description = """
                    Lists all contracts that were traded or quoted on a particular date.

            If the ``symbol`` parameter is specified, the returned contracts will be filtered to match the symbol.
            Multiple symbols can be specified by separating them with commas such as ``symbol=AAPL,SPY,AMD``
            This endpoint is updated real-time.

                        List all contracts for an option trade with a given date

                        List all contracts for an option quote with a given symbol and date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_contracts", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_contracts:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListContractsRequestQuery.Builder requestQueryBuilder = OptionListContractsRequestQuery.newBuilder();
            final OptionListContractsRequest.Builder fullRequestBuilder = OptionListContractsRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("request_type") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setRequestType((String) arguments.get("request_type"));
            if (arguments.get("symbol") != null) {
                // Symbol is optional for this tool, so it is parsed only when present. When
                // present it must still be a JSON array, not the comma-separated text shown in the
                // description. When it is absent, no symbol filter is added to the request.
                List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestQueryBuilder.addAllSymbol((List<String>) symbol);
            }
            // date is required. Like request_type, a missing value yields an error result with no
            // explanatory text.
            if( arguments.get("date") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setDate((String) arguments.get("date"));
            if (arguments.get("max_dte") != null) {
                // Any JSON number is accepted and narrowed with intValue, so 30.0 becomes 30 and a
                // fractional value is truncated toward zero.
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListContracts(fullRequestBuilder.build(), bridge);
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
     * Symbol and expiration are required. max_dte, strike_range and min_time are added to the
     * request only when the caller supplies them.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotOhlcTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" },
                    "max_dte": { "type":"number" },
                    "strike_range": { "type":"number" },
                    "min_time": { "type":"string" }
                    },
                "required": [
                    "symbol",
                    "expiration"
                    ]
            }
            """;
        String description = """
                    - Retrieve a real-time last ohlc of an option contract for the trading day.
            - You might need to change the default expiration date to a different date if it is past the current date.

                        Returns OHLC for a given option contract

                        Returns OHLC for all option contracts

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_snapshot_ohlc", description, schema), (exchange, arguments) -> {
            logger.debug("option_snapshot_ohlc:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionSnapshotOhlcRequestQuery.Builder requestQueryBuilder = OptionSnapshotOhlcRequestQuery.newBuilder();
            final OptionSnapshotOhlcRequest.Builder fullRequestBuilder = OptionSnapshotOhlcRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // This builds the contract spec the same way as option_list_dates. Symbol and
                // expiration come from the string map, and strike and right are copied only when
                // present.
                ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if (arguments.get("max_dte") != null) {
                // Same Number-to-int narrowing as max_dte in option_list_contracts: the schema
                // declares "number", and a fractional value is truncated toward zero.
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                // strike_range is also narrowed with intValue, so a fractional value is truncated
                // toward zero rather than rounded.
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("min_time") != null) {
                // min_time is cast to String, so a non-string value fails with ClassCastException.
                requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
            }

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionSnapshotOhlc(fullRequestBuilder.build(), bridge);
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
     * Tool for the last trade. "symbol" and "expiration" are required by the schema. "strike" and
     * "right" narrow the contract. "strike_range" and "min_time" are optional query fields.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotTradeTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve the real-time last trade of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                                
                            Returns last trade for an option contract
                                
                            Returns last trade for all option contracts with an expiration of 2027-01-15
                                
                            Click to open in browser (HTML)
                        """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_trade",
                        description,
                        schema
                ),
                (exchange, arguments) -> {
                    // Every argument is logged at debug level before anything can fail, so a
                    // rejected call still shows what it was given.
                    logger.debug("option_snapshot_trade:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionSnapshotTradeRequestQuery.Builder requestQueryBuilder = OptionSnapshotTradeRequestQuery.newBuilder();
                    OptionSnapshotTradeRequest.Builder fullRequestBuilder = OptionSnapshotTradeRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // The session token is fetched on every call, not once at construction. An
                    // AuthException ends the call here with an error result, before any request is
                    // built or sent.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Each argument value is turned into a string for the query parameter map.
                    // Arguments with a null value are skipped; Collectors.toMap would still throw
                    // if the same key appeared twice.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This is put after the caller's arguments, so a caller-supplied "client" key
                    // is always replaced with "MCP".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // The values come from the string map, not from the raw arguments. A call
                    // without "symbol" or "expiration" has already returned an error result above.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    // "strike" and "right" are set only when present, so an absent key leaves the
                    // protobuf default in the contract spec.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    // The result builder is created before the bridge. The bridge receives this
                    // same builder, and it is the one returned at the end.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // The raw argument is used here, not the string map, because the request field
                    // is numeric. Any JSON number is accepted and narrowed with intValue.
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                    }
                    // Results are requested as JSON and written into callToolResultBuilder.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This adds the same map a second time. Protobuf map fields keep one value per
                    // key, so the entries are replaced, not duplicated.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // The stub sends the request and streams into the bridge, and getResult waits
                    // for the outcome. An IOException is turned into an error result carrying its
                    // message instead of being thrown to the MCP server.
                    try {
                        stub.getOptionSnapshotTrade(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // When an IOException is caught, the builder may already hold content added by
                    // the bridge, and the error text is appended after it.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Tool for the last NBBO quote. It matches the trade tool except for the optional "max_dte"
     * field.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotQuoteTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve a real-time last NBBO quote of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                                
                            Returns last NBBO quote for an option contract
                                
                            Returns last NBBO quote for all option contracts
                                
                            Click to open in browser (HTML)
                        """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_quote",
                        description,
                        schema
                ),
                (exchange, arguments) -> {
                    // The argument log, the auth step and the parameter conversion follow the same
                    // rules as in the trade tool.
                    logger.debug("option_snapshot_quote:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionSnapshotQuoteRequestQuery.Builder requestQueryBuilder = OptionSnapshotQuoteRequestQuery.newBuilder();
                    OptionSnapshotQuoteRequest.Builder fullRequestBuilder = OptionSnapshotQuoteRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This overrides any "client" argument sent by the caller.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // A missing required key has already returned an error result, as in the trade
                    // tool.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // "max_dte", "strike_range" and "min_time" are copied from the raw arguments
                    // only when they are non-null. The numeric fields are narrowed with intValue.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // The parameter map is put a second time. The keys are unchanged, so the query
                    // info ends up the same.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // On an IOException the call is marked as an error and its message is added as
                    // text. The same builder is returned either way.
                    try {
                        stub.getOptionSnapshotQuote(fullRequestBuilder.build(), bridge);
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
     * Tool for the last open interest message. Its schema and request building match the quote
     * tool.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotOpenInterestTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve the last open interest message of an option contract.
                - Open interest is reported around 06:30 ET every morning by OPRA and reflects the open interest at the of the previous trading day.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                                
                            Returns open interest for an option contract
                                
                            Returns open interest for all option contracts
                                
                            Click to open in browser (HTML)
                        """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_open_interest",
                        description,
                        schema
                ),
                (exchange, arguments) -> {
                    // The argument handling here is the same as in the quote tool.
                    logger.debug("option_snapshot_open_interest:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionSnapshotOpenInterestRequestQuery.Builder requestQueryBuilder = OptionSnapshotOpenInterestRequestQuery.newBuilder();
                    OptionSnapshotOpenInterestRequest.Builder fullRequestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // The caller cannot set "client", because this put comes last.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // The optional numeric fields are narrowed to int from the raw arguments.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // The response is written into callToolResultBuilder through the bridge.
                        stub.getOptionSnapshotOpenInterest(fullRequestBuilder.build(), bridge);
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
     * Tool for market value derived from the last NBBO quote. Its schema and request building
     * match the quote tool.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotMarketValueTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                * Returns a real-time market value derived from the last NBBO quote of an option contract.
                                
                    Returns last market value for all option contracts for a given symbol
                                
                    Click to open in browser (HTML)
                """;

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_market_value",
                        description,
                        schema
                ),
                (exchange, arguments) -> {
                    // The argument handling here is the same as in the quote tool.
                    logger.debug("option_snapshot_market_value:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionSnapshotMarketValueRequestQuery.Builder requestQueryBuilder = OptionSnapshotMarketValueRequestQuery.newBuilder();
                    OptionSnapshotMarketValueRequest.Builder fullRequestBuilder = OptionSnapshotMarketValueRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // An auth failure returns an error result before any request exists.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This overrides any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // The optional numeric fields are narrowed to int from the raw arguments.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    if (arguments.get("min_time") != null) {
                        requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // An IOException becomes an error result instead of propagating to the MCP
                    // server.
                    try {
                        stub.getOptionSnapshotMarketValue(fullRequestBuilder.build(), bridge);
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
     * Tool for implied volatility snapshots. Only symbol and expiration are required by the
     * schema; every other argument is optional and is either left unset or given a default below.
     * The other builders in this class repeat these steps, so the notes here apply to them as
     * well.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksImpliedVolatilityTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Text handed to MCP clients as the tool description; it is not parsed by this code.
        String description = """
                        Returns implied volatilies calculated using the national best bid, mid, and ask price
                of the option respectively. The underlying price represents whatever the last underlying price was at the
                ``underlying_timestamp`` field. You can read more about how Theta Data calculates greeks
                [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns implied volatility for an option contract

                            Returns implied volatility for all option contracts

                            Click to open in browser (HTML)
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_implied_volatility:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    OptionSnapshotGreeksImpliedVolatilityRequest.Builder fullRequestBuilder = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();
                    OptionSnapshotGreeksImpliedVolatilityRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksImpliedVolatilityRequestQuery.newBuilder();

                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    // Every request carries the terminal's commit id, whether or not the remaining
                    // steps succeed.
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The session comes from the provider on each call rather than being
                        // cached, so a changed session is used by the next tool call.
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure ends the call here as an error result, before any
                        // argument is read or any request is sent.
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Build Map of all request parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the caller's arguments, so "client" is always "MCP" even if the
                    // caller passed its own "client".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // =============== Create Request Object =======================================
                    // set contract spec fields
                    ContractSpec.Builder contractSpecBuilder =
                            ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    // Set contract spec optional fields
                    if(queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // strike and right come from the string map, so a strike sent as a JSON number
                    // reaches the contract spec in its toString form, such as "150.0", and not as
                    // the caller typed it.
                    if(queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Numeric arguments are taken as any Number and narrowed to float, so a double
                    // such as 0.1 is sent at float precision. A non-numeric value causes a
                    // ClassCastException.
                    if(arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number)arguments.get("annual_dividend")).floatValue());
                    // When rate_type is absent or null, the request uses "sofr". A value that is
                    // not a String causes a ClassCastException.
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
                    if(arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number)arguments.get("rate_value")).floatValue());
                    if(arguments.get("stock_price") != null) requestQueryBuilder.setStockPrice(((Number)arguments.get("stock_price")).floatValue());
                    // When version is absent or null, the request uses "latest".
                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
                    // The schema declares max_dte and strike_range as "number"; any numeric value
                    // is accepted and truncated toward zero, so 2.5 is sent as 2.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    // min_time is sent only when present. It must arrive as a String.
                    if(arguments.get("min_time") != null) requestQueryBuilder.setMinTime((String)arguments.get("min_time"));
                    // The bridge writes its output into the same builder that this method returns,
                    // so results and errors end up in one CallToolResult.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // =============== Set query info and create request =============================================
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    // The query info is built only after every parameter has been added. Any later
                    // change to queryInfoBuilder would not reach the request.
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // =============== Make request ===============================================
                    try {
                        // The bridge is passed as the response observer, so the reply reaches
                        // callToolResultBuilder through the bridge and not through a return value.
                        this.stub.getOptionSnapshotGreeksImpliedVolatility(fullRequestBuilder.build(), bridge);
                        // This is called after the stub call, and its IOException is what sends
                        // control to the catch block below.
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        // On an IOException the result is marked as an error and the exception
                        // message is added as text. Any content the bridge had already added stays
                        // in the result.
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
       );
    }

    /**
     * Tool for the all-greeks snapshot. It has the same schema, defaults and request steps as the
     * implied volatility tool; only the request types and the stub method differ.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksAllTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Description text for MCP clients, including the note that expiration may be "*" for
        // every chain. This code passes expiration through without checking it.
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns all greeks for an option contract

                            Returns all greeks for all option contracts

                            Click to open in browser (HTML)
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_all", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_all:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    OptionSnapshotGreeksAllRequest.Builder fullRequestBuilder = OptionSnapshotGreeksAllRequest.newBuilder();
                    OptionSnapshotGreeksAllRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksAllRequestQuery.newBuilder();

                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The session is fetched on each call; an AuthException returns an error
                        // result before any request is built.
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Build Map of all request parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This replaces any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // =============== Create Request Object =======================================
                    // set contract spec fields
                    ContractSpec.Builder contractSpecBuilder =
                            ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    // Set contract spec optional fields
                    if(queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // strike and right are optional and taken from the string map.
                    if(queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Numbers are narrowed to float; rate_type defaults to "sofr" and version to
                    // "latest".
                    if(arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number)arguments.get("annual_dividend")).floatValue());
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
                    if(arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number)arguments.get("rate_value")).floatValue());
                    if(arguments.get("stock_price") != null) requestQueryBuilder.setStockPrice(((Number)arguments.get("stock_price")).floatValue());
                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
                    // max_dte and strike_range accept any JSON number, matching the "number"
                    // schema type; a fractional value is truncated toward zero.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if(arguments.get("min_time") != null) requestQueryBuilder.setMinTime((String)arguments.get("min_time"));
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // =============== Set query info and create request =============================================
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // =============== Make request ===============================================
                    try {
                        // The response is delivered through the bridge into callToolResultBuilder.
                        this.stub.getOptionSnapshotGreeksAll(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        // An IOException becomes an error result carrying the exception message.
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
       );
    }

    /**
     * Tool for the first-order greeks snapshot. Apart from its request types and stub method, it
     * builds its request exactly like the all-greeks tool.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksFirstOrderTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Description text for MCP clients; it is not parsed here.
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns first order greeks for an option contract

                            Returns first order greeks for all option contracts

                            Click to open in browser (HTML)
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_first_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_first_order:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    OptionSnapshotGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionSnapshotGreeksFirstOrderRequest.newBuilder();
                    OptionSnapshotGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksFirstOrderRequestQuery.newBuilder();

                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is resolved per call; a failure returns an error result without
                        // contacting the server.
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Build Map of all request parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // "client" is always forced to "MCP".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // =============== Create Request Object =======================================
                    // set contract spec fields
                    ContractSpec.Builder contractSpecBuilder =
                            ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    // Set contract spec optional fields
                    if(queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // right is optional; when absent, the contract spec is sent without it.
                    if(queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if(arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number)arguments.get("annual_dividend")).floatValue());
                    // If rate_type is missing, "sofr" is sent.
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
                    if(arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number)arguments.get("rate_value")).floatValue());
                    if(arguments.get("stock_price") != null) requestQueryBuilder.setStockPrice(((Number)arguments.get("stock_price")).floatValue());
                    // If version is missing, "latest" is sent.
                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
                    // Any JSON number is accepted; a fractional value is truncated toward
                    // zero.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if(arguments.get("min_time") != null) requestQueryBuilder.setMinTime((String)arguments.get("min_time"));
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // =============== Set query info and create request =============================================
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // =============== Make request ===============================================
                    try {
                        // The bridge receives the reply and fills the shared result builder.
                        this.stub.getOptionSnapshotGreeksFirstOrder(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        // The IOException message becomes the error text of the returned result.
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
       );
    }

    /**
     * Tool for the second-order greeks snapshot, with the same arguments, defaults and error
     * handling as the other snapshot tools in this class.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksSecondOrderTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Description text shown to MCP clients.
        String description = """
                        - Retrieve a real-time last second order greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns second order greeks for an option contract

                            Returns second order greeks for all option contracts

                            Click to open in browser (HTML)
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_second_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_second_order:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    OptionSnapshotGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionSnapshotGreeksSecondOrderRequest.newBuilder();
                    OptionSnapshotGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksSecondOrderRequestQuery.newBuilder();

                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The session is fetched on each call; an AuthException returns an error
                        // result here.
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Build Map of all request parameters
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // "client" is set after the caller's arguments, so it always wins.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // =============== Create Request Object =======================================
                    // set contract spec fields
                    ContractSpec.Builder contractSpecBuilder =
                            ContractSpec.newBuilder()
                                    .setSymbol(queryParameters.get("symbol"))
                                    .setExpiration(queryParameters.get("expiration"));
                    // Set contract spec optional fields
                    if(queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // strike and right are optional string fields of the contract spec.
                    if(queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Numbers are narrowed to float; rate_type and version fall back to "sofr" and
                    // "latest".
                    if(arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number)arguments.get("annual_dividend")).floatValue());
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
                    if(arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number)arguments.get("rate_value")).floatValue());
                    if(arguments.get("stock_price") != null) requestQueryBuilder.setStockPrice(((Number)arguments.get("stock_price")).floatValue());
                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
                    // Any numeric value is accepted, as the schema allows, and truncated to
                    // int.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if(arguments.get("min_time") != null) requestQueryBuilder.setMinTime((String)arguments.get("min_time"));
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // =============== Set query info and create request =============================================
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    // =============== Make request ===============================================
                    try {
                        // The bridge receives the reply and writes into callToolResultBuilder.
                        this.stub.getOptionSnapshotGreeksSecondOrder(fullRequestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        // An IOException turns the result into an error carrying the exception
                        // message.
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
       );
    }

    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksThirdOrderTool() {
        // The schema is advertised to clients only. Apart from the symbol and expiration check,
        // "required" and the types are hints for the caller, not checks done here.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = """
        - Retrieve a real-time last third order greeks calculation for all option contracts that lie on a provided expiration.
- You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
- Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
> This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

            Returns third order greeks for an option contract

            Returns third order greeks for all option contracts

            Click to open in browser (HTML)
""";
        // The tool name given here is what MCP clients call. Renaming it breaks existing clients
        // that use the old name.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_snapshot_greeks_third_order",
                        description,
                        schema
                ),(exchange, arguments) -> {
            // The tool name in this log line matches the name registered in the Tool, which keeps
            // log lines traceable to the tool.
            logger.debug("option_snapshot_greeks_third_order:");
            // Every argument is logged at debug level, including values later cast. This is useful
            // when a cast fails further down.
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionSnapshotGreeksThirdOrderRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksThirdOrderRequestQuery.newBuilder();
            OptionSnapshotGreeksThirdOrderRequest.Builder fullRequestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();
            // The terminal build commit goes with every request so the server can tell which build
            // sent it.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            // The token is fetched on every call, so an expired or missing session is reported per
            // call. An AuthException becomes an error result with its message, and no request is
            // sent.
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            // Every argument is copied as its string form into the query parameters sent with the
            // request. Arguments with a null value are skipped, so an optional field sent as null
            // is treated as left out.
            Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
            // This runs after the copy, so it always overrides any "client" value the caller sent.
            // The server always sees "MCP" here.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            // Protobuf string setters reject null, so the check above returns an error result when
            // "symbol" or "expiration" is missing, before either setter runs.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
            // Strike and right are checked with containsKey, not for null, and take the
            // stringified form. A numeric strike reaches the contract spec as its toString text.
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // Numeric arguments accept any Number subclass: the dividend, rate and price fields
            // are narrowed to float, and max_dte and strike_range to int, truncating any
            // fractional part.
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            // When rate_type is absent, the request uses "sofr". That default goes only into the
            // typed params. The string query parameters carry only what the caller actually sent.
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            if (arguments.get("stock_price") != null) {
                requestQueryBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
            }
            // When version is absent, "latest" is used. As with rate_type, the default is not
            // echoed into the query parameters.
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("min_time") != null) {
                requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
            }

            // The bridge writes the streamed response into callToolResultBuilder, so one builder
            // carries both success content and error flags. It is created before the call so it
            // can be passed in as the response observer.
            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // The stub call starts the request. bridge.getResult is what waits for it and raises
            // IOException on failure. The caught IOException becomes an error result with its
            // message, added to whatever content the bridge already wrote.
            try {
                stub.getOptionSnapshotGreeksThirdOrder(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryEodTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" }
                        },
                    "required": [
                        "start_date",
                        "end_date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = """
        - Since [OPRA](/Articles/Data-And-Requests/The-SIPs.html) does not provide a national EOD report for options, Theta Data generates a national EOD report at 17:15 ET each day.
- ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade.
- The quote in the response represents the last NBBO reported by OPRA at the time of report generation.
- You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html).

            Returns EOD report for an option contract

            Returns EOD report for all option contracts

            Click to open in browser (HTML)
""";
        // Same request flow as the other tools. The differences are the required date range checks
        // and the absence of any defaults.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_eod",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_eod:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryEodRequestQuery.Builder requestQueryBuilder = OptionHistoryEodRequestQuery.newBuilder();
            OptionHistoryEodRequest.Builder fullRequestBuilder = OptionHistoryEodRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // start_date and end_date are checked before any request is sent. A missing one
            // returns an error result with no text content, so the caller gets no message saying
            // which field is missing. The contract spec built above is discarded.
            if (arguments.get("start_date") == null) {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // The cast assumes a string argument. A non-string date throws ClassCastException
            // instead of returning an error result.
            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            if (arguments.get("end_date") == null) {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryEod(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOhlcTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "interval": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "strike_range": { "type":"number" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
        var description = """
        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
- Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
- Multi-day requests are limited to 1 month of data.

            Returns OHLC for an option contract

            Click to open in browser (HTML)

            Returns OHLC for an option contract

            Click to open in browser (HTML)
""";
        // Same request flow as the other tools, with defaults for interval and the time window.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_ohlc",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_ohlc:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryOhlcRequestQuery.Builder requestQueryBuilder = OptionHistoryOhlcRequestQuery.newBuilder();
            OptionHistoryOhlcRequest.Builder fullRequestBuilder = OptionHistoryOhlcRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // date, start_date and end_date are all optional and are set independently. The
            // handler does not check which combination was given. That is left to the server, and
            // the description says multi-day requests are limited to one month.
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // interval is required by the schema, but when it is absent the request still falls
            // back to "1s". The result is one-second bars.
            requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
            // The window defaults to 09:30:00–16:00:00 when start_time or end_time is omitted. For
            // example, a call with only date set covers that full window. Neither default is added
            // to the query parameters.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryOhlc(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = """
        - Returns every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
- Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
- Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
- Multi-day requests are limited to 1 month of data, and must specify an expiration.

            Returns every trade for an option contract

            Returns every trade for an option contract between the specified dates (inclusive)

            Returns every trade for all option contracts

            Click to open in browser (HTML)
""";
        // Same request flow as the OHLC tool, without interval and with max_dte.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_trade",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_trade:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeRequestQuery.newBuilder();
            OptionHistoryTradeRequest.Builder fullRequestBuilder = OptionHistoryTradeRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // The same 09:30:00–16:00:00 defaults as the OHLC tool. Change them in both places if
            // they must stay in step.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            // start_date and end_date are optional here, unlike the EOD tool, where both are
            // required and checked before sending.
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryTrade(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_quote" tool. The schema requires symbol, expiration and interval.
     * The handler still falls back to "1s" when interval is absent, so a client that skips schema
     * validation gets one-second intervals.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryQuoteTool() {String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "interval": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
            // This text is handed to the MCP client as the tool description, so its wording
            // reaches the model that picks the tool. The relative links in it are left as they
            // stand.
            String description = """
                            - Returns every NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                    - If the ``interval`` parameter is specified, the quote for each interval represents the last quote at the interval's timestamp.
                    - Multi-day requests are limited to 1 month of data, and must specify an expiration.
                    
                                Returns every quote for an option contract
                    
                                Returns every quote for an option contract in the specified date range
                    
                                Returns every quote for all option contracts
                    
                                Click to open in browser (HTML)
                    """;
            return new McpServerFeatures.SyncToolSpecification(
                    new McpSchema.Tool("option_history_quote", description, schema),
                    (exchange, arguments) -> {
                        // Every argument is logged at debug level before any processing, so
                        // malformed input is still visible when a later cast fails.
                        logger.debug("option_history_quote:");
                        arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                        final var queryInfoBuilder = QueryInfo.newBuilder();
                        final var requestQueryBuilder = OptionHistoryQuoteRequestQuery.newBuilder();
                        final var fullRequestBuilder = OptionHistoryQuoteRequest.newBuilder();

                        // The commit id travels with every request, letting the server tell which
                        // terminal build sent it.
                        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                        // Authentication comes first. If no session token is available, the
                        // handler returns an error result at once and sends nothing to the server.
                        try {
                            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(
                                    authTokenProvider.getAuthToken().getSessionUuid()
                            ).build());
                        } catch (AuthException e) {
                            logger.debug("Error getting auth token: {}", e.getMessage());
                            return new McpSchema.CallToolResult(
                                    e.getMessage(),
                                    true
                            );
                        }

                        // Every argument is flattened to its toString() form for the
                        // query-parameter map. A number 5 becomes "5" and a boolean true becomes
                        // "true". An argument explicitly passed as JSON null is skipped, as if it
                        // were absent.
                        var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // The "client" entry is added after the user arguments. A user-supplied
                        // "client" argument is therefore overwritten with "MCP".
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Symbol and expiration are read from the stringified map, not from the
                        // raw arguments, so a non-string value is accepted here in its toString()
                        // form. A missing key has already returned an error result above.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                .setSymbol(queryParameters.get("symbol"))
                                .setExpiration(queryParameters.get("expiration"));
                        // Strike and right are optional. Leaving them unset asks for more than one
                        // contract rather than a single one.
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                        // This builder is shared with the bridge below and with the IOException
                        // handler. Whatever the call adds, and any error text, all end up in the
                        // one result returned.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();

                        if (arguments.get("date") != null) {
                            requestQueryBuilder.setDate((String) arguments.get("date"));
                        }
                        // Time defaults cover 09:30:00 to 16:00:00 when the caller omits them.
                        // These arguments are cast straight to String, so they must arrive as JSON
                        // strings.
                        requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                        requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                        requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                        // max_dte and strike_range are declared as JSON "number" and accept any
                        // numeric value; a fractional one is truncated toward zero.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                        }
                        if (arguments.get("start_date") != null) {
                            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                        }
                        if (arguments.get("end_date") != null) {
                            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                        }
                        // The bridge is created right before the call so it collects only this
                        // request's response, formatted as JSON.
                        var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                        // This repeats the earlier put of the same map. The entries and values are
                        // identical, so the query parameters do not change.
                        queryInfoBuilder.putAllQueryParameters(queryParameters);
                        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                        fullRequestBuilder.setParams(requestQueryBuilder.build());
                        // The stub call hands the bridge in as the response observer. getResult()
                        // then waits for that stream and may throw IOException, which becomes an
                        // error result carrying the exception message.
                        try {
                            stub.getOptionHistoryQuote(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_trade_quote" tool. It follows the same flow as the quote tool but
     * has no interval and adds an "exclusive" flag. Only symbol and expiration are required.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeQuoteTool() {String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "exclusive": { "type":"boolean" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
            // Tool description shown to MCP clients. It explains the "<=" versus "<" timestamp
            // matching that the exclusive flag selects.
            String description = """
                            - Returns every [trade](/operations/option_history_trade.html) reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) paired with the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at the time of trade.
                    - A quote is matched with a trade if its timestamp ``<=`` the trade timestamp.
                    - To match trades with quotes timestamps that are ``<`` the trade timestamp, specify the ``exclusive``parameter to ``true``. After thorough testing, we have determined that using ``exclusive=true`` might yield better results for various applications.
                    - Multi-day requests are limited to 1 month of data, and must specify an expiration.
                    
                                Returns every trade quote for an option contract
                    
                                Returns every trade quote for an option contract between the specified dates (inclusive)
                    
                                Returns every trade quote for all option contracts
                    
                                Click to open in browser (HTML)
                    """;
            return new McpServerFeatures.SyncToolSpecification(
                    new McpSchema.Tool("option_history_trade_quote", description, schema),
                    (exchange, arguments) -> {
                        // Arguments are logged before any casts so rejected input can still be
                        // traced.
                        logger.debug("option_history_trade_quote:");
                        arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                        final var queryInfoBuilder = QueryInfo.newBuilder();
                        final var requestQueryBuilder = OptionHistoryTradeQuoteRequestQuery.newBuilder();
                        final var fullRequestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();

                        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                        // If the auth token cannot be obtained, the handler returns early with the
                        // exception message and makes no gRPC call.
                        try {
                            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(
                                    authTokenProvider.getAuthToken().getSessionUuid()
                            ).build());
                        } catch (AuthException e) {
                            logger.debug("Error getting auth token: {}", e.getMessage());
                            return new McpSchema.CallToolResult(
                                    e.getMessage(),
                                    true
                            );
                        }

                        // All argument values are stringified into the query-parameter map. A JSON
                        // null value is skipped.
                        var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after the copy, so "client" is always "MCP" in the sent
                        // parameters.
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Contract fields are taken from the stringified map. Strike and right are
                        // set only when present.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                .setSymbol(queryParameters.get("symbol"))
                                .setExpiration(queryParameters.get("expiration"));
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                        // One result builder is shared by the bridge and the error path below.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();

                        if (arguments.get("date") != null) {
                            requestQueryBuilder.setDate((String) arguments.get("date"));
                        }
                        requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                        requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                        // exclusive defaults to true when absent, so quotes strictly earlier than
                        // the trade are matched unless the caller passes false. The description
                        // notes that the default for this matching is "<=", while this code sends
                        // true.
                        requestQueryBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"), true));
                        // These accept any JSON number; a fractional value is truncated toward
                        // zero.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                        }
                        if (arguments.get("start_date") != null) {
                            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                        }
                        if (arguments.get("end_date") != null) {
                            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                        }
                        // The bridge fills the shared result builder with JSON-formatted data.
                        var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                        queryInfoBuilder.putAllQueryParameters(queryParameters);
                        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                        fullRequestBuilder.setParams(requestQueryBuilder.build());
                        // An IOException from waiting on the response is turned into an error
                        // result rather than propagated to the MCP server.
                        try {
                            stub.getOptionHistoryTradeQuote(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_open_interest" tool. It has no time-of-day or interval fields
     * because open interest is reported once per day.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOpenInterestTool() {String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
            // This description is sent to MCP clients as the tool's documentation.
            String description = """
                            - Open Interest is normally reported once per day by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at approximately 06:30 ET.
                    - A new open interest message might not be sent by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) if there is no open interest for the option contract.
                    - The reported open interest represents the open interest at the end of the previous trading day.
                    
                                Returns open interest for an option contract
                    
                                Returns open interest for an option contract between the specified dates (inclusive)
                    
                                Returns open interest for all option contracts
                    
                                Click to open in browser (HTML)
                    """;
            return new McpServerFeatures.SyncToolSpecification(
                    new McpSchema.Tool("option_history_open_interest", description, schema),
                    (exchange, arguments) -> {
                        // Each argument is logged first so failures in later casts can be matched
                        // to input.
                        logger.debug("option_history_open_interest:");
                        arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                        final var queryInfoBuilder = QueryInfo.newBuilder();
                        final var requestQueryBuilder = OptionHistoryOpenInterestRequestQuery.newBuilder();
                        final var fullRequestBuilder = OptionHistoryOpenInterestRequest.newBuilder();

                        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                        // Without a session token the handler returns an error result and sends no
                        // request.
                        try {
                            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(
                                    authTokenProvider.getAuthToken().getSessionUuid()
                            ).build());
                        } catch (AuthException e) {
                            logger.debug("Error getting auth token: {}", e.getMessage());
                            return new McpSchema.CallToolResult(
                                    e.getMessage(),
                                    true
                            );
                        }

                        // Every value is converted with toString() for the query parameters. A
                        // null value is skipped.
                        var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after copying the user arguments, so it overrides any "client"
                        // key they carried.
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Symbol and expiration are always set from the string map. Strike and
                        // right are added only when supplied.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                .setSymbol(queryParameters.get("symbol"))
                                .setExpiration(queryParameters.get("expiration"));
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                        // The bridge and the IOException handler both write into this one builder.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();

                        // Every field is optional here. Absent ones are simply left unset on the
                        // request.
                        if (arguments.get("date") != null) {
                            requestQueryBuilder.setDate((String) arguments.get("date"));
                        }
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                        }
                        if (arguments.get("start_date") != null) {
                            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                        }
                        if (arguments.get("end_date") != null) {
                            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                        }
                        // A fresh bridge per call keeps responses from separate tool invocations
                        // apart.
                        var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                        queryInfoBuilder.putAllQueryParameters(queryParameters);
                        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                        fullRequestBuilder.setParams(requestQueryBuilder.build());
                        // I/O failures while collecting the stream become an error result with the
                        // exception message.
                        try {
                            stub.getOptionHistoryOpenInterest(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_greeks_eod" tool. It is the only builder here that enforces its
     * required dates in code and that reads float-valued inputs.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksEodTool() {String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "version": { "type":"string" },
                        "underlyer_use_nbbo": { "type":"boolean" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration",
                        "start_date",
                        "end_date"
                        ]
                }
                """;
            // This description is sent to MCP clients. It tells them expiration "*" spans all
            // expirations of the symbol.
            String description = """
                            - Returns the data for all contracts that share the same provided symbol and expiration.
                    - Uses Theta Data's EOD reports that get generated at 17:15 ET each day. The closing option price and closing underlying price are used for the greeks calculation.
                    - **Set `expiration` to ``*`` if you want to retrieve data for every option that shares the same ``symbol``. (note: Any ``expiration=*`` must be requested day by day)**
                    
                                Returns EOD report for an option contract
                    
                                Returns EOD report for all option contracts
                    
                                Click to open in browser (HTML)
                    """;
            return new McpServerFeatures.SyncToolSpecification(
                    new McpSchema.Tool("option_history_greeks_eod", description, schema),
                    (exchange, arguments) -> {
                        // Arguments are logged before casting so that bad types remain traceable.
                        logger.debug("option_history_greeks_eod:");
                        arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                        final var queryInfoBuilder = QueryInfo.newBuilder();
                        final var requestQueryBuilder = OptionHistoryGreeksEodRequestQuery.newBuilder();
                        final var fullRequestBuilder = OptionHistoryGreeksEodRequest.newBuilder();

                        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                        // If the session token is missing, the handler returns the auth error and
                        // makes no request.
                        try {
                            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(
                                    authTokenProvider.getAuthToken().getSessionUuid()
                            ).build());
                        } catch (AuthException e) {
                            logger.debug("Error getting auth token: {}", e.getMessage());
                            return new McpSchema.CallToolResult(
                                    e.getMessage(),
                                    true
                            );
                        }

                        // All values are stringified for the query parameters, and a JSON null
                        // value is skipped.
                        var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after the copy, so "client" is forced to "MCP".
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Contract fields come from the string map, with optional strike and
                        // right.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                .setSymbol(queryParameters.get("symbol"))
                                .setExpiration(queryParameters.get("expiration"));
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                        var callToolResultBuilder = McpSchema.CallToolResult.builder();

                        // start_date and end_date are checked in code as well as in the schema.
                        // When either is missing, the handler returns an error result with no text
                        // content and no request is sent.
                        if (arguments.get("start_date") != null) {
                            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                        } else {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        }
                        if (arguments.get("end_date") != null) {
                            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                        } else {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        }
                        // JSON numbers arrive as Integer or Double, never as Float
                        if (arguments.get("annual_dividend") != null) {
                            // Going through Number lets both whole and fractional JSON values
                            // convert to float. For example, 1 and 0.52 both work.
                            requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                        }
                        // The defaults are rate_type "sofr", version "latest" and
                        // underlyer_use_nbbo true. rate_value is left unset when absent, and these
                        // defaults are used in its place.
                        requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                        if (arguments.get("rate_value") != null) {
                            requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                        }
                        requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
                        // underlyer_use_nbbo is cast to Boolean, so it must arrive as a JSON
                        // boolean rather than the string "true".
                        requestQueryBuilder.setUnderlyerUseNbbo((Boolean) Objects.requireNonNullElse(arguments.get("underlyer_use_nbbo"), true));
                        // These accept any JSON number; a fractional value is truncated toward
                        // zero.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                        }
                        // The bridge collects this call's response into the shared builder as
                        // JSON.
                        var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                        queryInfoBuilder.putAllQueryParameters(queryParameters);
                        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                        fullRequestBuilder.setParams(requestQueryBuilder.build());
                        // An IOException while awaiting the result is reported as an error result
                        // carrying its message.
                        try {
                            stub.getOptionHistoryGreeksEod(fullRequestBuilder.build(), bridge);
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
     * Builds the Option History Greeks all Tools.
     * <p>
     * Returns all greeks for an option contract
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksAllTool() {
        // Only symbol, expiration and interval are required; every other field is optional and
        // either gets a default below or is left unset in the request.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" },\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"expiration\": { \"type\":\"string\" },\n" +
                "        \"strike\": { \"type\":\"string\" },\n" +
                "        \"right\": { \"type\":\"string\" },\n" +
                "        \"start_time\": { \"type\":\"string\" },\n" +
                "        \"end_time\": { \"type\":\"string\" },\n" +
                "        \"interval\": { \"type\":\"string\" },\n" +
                "        \"annual_dividend\": { \"type\":\"number\" },\n" +
                "        \"rate_type\": { \"type\":\"string\" },\n" +
                "        \"rate_value\": { \"type\":\"number\" },\n" +
                "        \"version\": { \"type\":\"string\" },\n" +
                "        \"strike_range\": { \"type\":\"number\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"expiration\",\n" +
                "        \"interval\"\n" +
                "        ]\n" +
                "}\n";

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data.

                            Returns all greeks for an option contract

                            Click to open in browser (HTML)

                            Returns all greeks for an option contract between the specified dates (inclusive)

                            Click to open in browser (HTML)
                """;

        // The tool name is the key MCP clients call this handler by.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_greeks_all", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_greeks_all:");
            // Every argument is logged at debug level, one line per key.
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksAllRequestQuery.newBuilder();
            OptionHistoryGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryGreeksAllRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                // Every request carries the current session UUID; if no token is available the
                // tool returns an error result straight away and never reaches gRPC.
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Fails before any request message is built, so a missing session never costs a
                // call.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Values are flattened with toString, so a number arrives here as its Java text form.
            // Arguments with a null value are skipped.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            // The "client" marker is added after the caller's arguments, so it overrides a
            // caller-supplied "client" key.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            // symbol and expiration are required by the schema; strike and right are set only when
            // present, otherwise the spec leaves them unset so the request covers every contract
            // sharing symbol and expiration.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // Defaults make the window 09:30:00 to 16:00:00 when no times are given.
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            // interval is required by the schema, yet the handler still falls back to "1s" if it
            // is missing.
            requestQueryBuilder.setInterval(Objects.requireNonNullElse((String)arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                // The schema types annual_dividend as a JSON number; any boxed numeric type is
                // accepted and narrowed to float.
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            // The rate type is always sent, defaulting to "sofr"; rate_value is sent only when
            // given.
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                // Same Number-to-float narrowing as annual_dividend, so a rate_value of any numeric
                // type is accepted.
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            // version is always set, "latest" when absent.
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("strike_range") != null) {
                // Any numeric strike_range is accepted; intValue truncates a fractional value
                // toward zero.
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            // Results are rendered as JSON into the same builder that is returned below, so the
            // bridge and the error path write to one result.
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // The same map was already added before the contract spec was built; putting it again
            // replaces each key with an equal value, so the query parameters end up unchanged.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryGreeksAll(fullRequestBuilder.build(), bridge);
                // getResult waits on the bridge, which gathers the streamed responses into
                // callToolResultBuilder; an IOException from it becomes an error result rather
                // than escaping the handler.
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                // On IOException the result is flagged as an error and the exception message is
                // appended as text, on top of anything the bridge already wrote.
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }

            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds the Option History Trade Greeks all Tools.
     * <p>
     * Returns all trade greeks for an option contract Returns all trade greeks for an option contract between the specified dates (inclusive) Returns all trade greeks for an full chain of option contracts
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksAllTool() {
        // No interval property in this schema, and only symbol and expiration are required.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" },\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"expiration\": { \"type\":\"string\" },\n" +
                "        \"strike\": { \"type\":\"string\" },\n" +
                "        \"right\": { \"type\":\"string\" },\n" +
                "        \"start_time\": { \"type\":\"string\" },\n" +
                "        \"end_time\": { \"type\":\"string\" },\n" +
                "        \"annual_dividend\": { \"type\":\"number\" },\n" +
                "        \"rate_type\": { \"type\":\"string\" },\n" +
                "        \"rate_value\": { \"type\":\"number\" },\n" +
                "        \"version\": { \"type\":\"string\" },\n" +
                "        \"max_dte\": { \"type\":\"number\" },\n" +
                "        \"strike_range\": { \"type\":\"number\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"expiration\"\n" +
                "        ]\n" +
                "}\n";

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data, and must specify an expiration.

                            Returns all trade greeks for an option contract

                            Returns all trade greeks for an option contract between the specified dates (inclusive)

                            Returns all trade greeks for an full chain of option contracts

                            Click to open in browser (HTML)
                """;

        // Registered under the name clients use for trade greeks.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_trade_greeks_all", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_trade_greeks_all:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksAllRequestQuery.newBuilder();
            OptionHistoryTradeGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Auth failure short-circuits the tool with its message as the error text.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Same flattening as the other tools: every argument becomes a string, and
            // arguments that map to null are skipped.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            // Only symbol and expiration are required here, so omitting strike and right selects
            // the whole chain for that expiration.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // The trade greeks tool has no interval field; only the time window gets defaults
            // here.
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                // max_dte accepts any numeric type and is narrowed to int, truncating toward
                // zero.
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                // strike_range accepts any numeric type; intValue truncates a fractional value.
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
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
                stub.getOptionHistoryTradeGreeksAll(fullRequestBuilder.build(), bridge);
                // The stub call only starts the stream; getResult blocks until the bridge has
                // written the outcome into callToolResultBuilder.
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
     * Builds the Option History Greeks first order Tools.
     * <p>
     * Returns first order greeks for an option contract Returns first order greeks for an option contract between the specified dates (inclusive)
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksFirstOrderTool() {
        // Same fields and required list as the all-greeks tool.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" },\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"expiration\": { \"type\":\"string\" },\n" +
                "        \"strike\": { \"type\":\"string\" },\n" +
                "        \"right\": { \"type\":\"string\" },\n" +
                "        \"start_time\": { \"type\":\"string\" },\n" +
                "        \"end_time\": { \"type\":\"string\" },\n" +
                "        \"interval\": { \"type\":\"string\" },\n" +
                "        \"annual_dividend\": { \"type\":\"number\" },\n" +
                "        \"rate_type\": { \"type\":\"string\" },\n" +
                "        \"rate_value\": { \"type\":\"number\" },\n" +
                "        \"version\": { \"type\":\"string\" },\n" +
                "        \"strike_range\": { \"type\":\"number\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"expiration\",\n" +
                "        \"interval\"\n" +
                "        ]\n" +
                "}\n";

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data.

                            Returns first order greeks for an option contract

                            Click to open in browser (HTML)

                            Returns first order greeks for an option contract between the specified dates (inclusive)

                            Click to open in browser (HTML)
                """;

        // Registered under the name clients use for first order greeks.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_greeks_first_order", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_greeks_first_order:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksFirstOrderRequestQuery.newBuilder();
            OptionHistoryGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksFirstOrderRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Without a session token the handler returns an error result and sends nothing.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Every argument is stringified with toString for the query parameters; an argument
            // with a null value is skipped.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            // Falls back to a "1s" interval even though the schema lists interval as required.
            requestQueryBuilder.setInterval(Objects.requireNonNullElse((String)arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("strike_range") != null) {
                // strike_range accepts any numeric type and is narrowed to int with intValue.
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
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
                stub.getOptionHistoryGreeksFirstOrder(fullRequestBuilder.build(), bridge);
                // The call is asynchronous on the stub, so getResult is what makes this handler
                // wait for the streamed response.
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
     * Builds the option_history_trade_greeks_first_order tool. Only symbol and expiration are
     * required. Time, rate type and version fall back to defaults, and every other field is left
     * unset when absent.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksFirstOrderTool() {
        // The schema types max_dte and strike_range as JSON numbers, and the handler narrows them
        // to int.
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"max_dte\": { \"type\":\"number\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculates gr"
            + "eeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- The underlyin"
            + "g price represents whatever the last underlying price was at the ``timestamp`` field. You can read"
            + " more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html"
            + ").\n- Multi-day requests are limited to 1 month of data, and must specify an expiration.\n\n        "
            + "    Returns first order trade greeks for an option contract\n\n            Returns first order trad"
            + "e greeks for an option contract between the specified dates (inclusive)\n\n            Returns first"
            + " order trade greeks for an full chain of option contracts\n\n            Click to open in browser "
            + "(HTML)\n";
        // The handler runs the whole call synchronously and always returns a result. Auth and IO
        // failures are reported with the error flag instead of being thrown.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_greeks_first_order", description, schema)
        , (exchange, arguments) -> {
            logger.debug("option_history_trade_greeks_first_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksFirstOrderRequestQuery.
              newBuilder();
            OptionHistoryTradeGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksFirstOrderRequest.
              newBuilder();
            // Every request carries the terminal's full commit id together with the session token
            // set below.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            // If the auth token cannot be obtained, the call ends with an error result before any
            // request is built or sent.
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every argument is turned into a string with toString(); an argument with a null value
            // is skipped. Keys cannot repeat because they come from a map. A number keeps its Java
            // form, so 5 and 5.0 give different strings.
            Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // This is put after the arguments are collected, so any "client" argument from the
            // caller is always replaced with "MCP".
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            // symbol and expiration are read from the string map rather than the raw arguments.
            // They are required by the schema, and if one is absent the check above returns an
            // error result.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(queryParameters.get("symbol"))
                .setExpiration(queryParameters.get("expiration"));
            // strike and right are optional. Leaving them out keeps the contract spec at symbol
            // and expiration, which the description says covers all contracts that share them.
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // A default is used when the key is absent or mapped to null. A caller cannot send an
            // empty time to clear it, because an empty string is not null and is passed through.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                // Any Number type is accepted here and narrowed to float, so a double like
                // 0.123456789 loses precision.
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                // Any Number type is accepted and narrowed to int, so a Double such as 2.7 is
                // truncated to 2.
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                // Same rule as max_dte: any Number is accepted and truncated to int.
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This is the same map added above. Nothing changes it in between, so the second
            // put rewrites the same entries and leaves the query parameters as they were.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                // The bridge was given callToolResultBuilder, so the response content is written
                // into that builder, not returned. getResult() is called for its side effects and
                // exceptions, and its return value is ignored.
                stub.getOptionHistoryTradeGreeksFirstOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the option_history_greeks_second_order tool. It differs from the trade variants by
     * having an interval argument and no max_dte argument.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksSecondOrderTool() {
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"interval\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\",\n" +
            "        \"interval\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculated us"
            + "ing the option and underlying midpoint price. If an interval size is specified (*highly recommende"
            + "d*), the option quote used in the calculation follows the same rules as the [quote](/operations/op"
            + "tion_history_quote.html) endpoint.\n- The underlying price represents whatever the last underlying"
            + " price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [h"
            + "ere](/Articles/Data-And-Requests/Option-Greeks.html).\n- Multi-day requests are limited to 1 month"
            + " of data.\n\n            Returns second order greeks for an option contract\n\n            Click to "
            + "open in browser (HTML)\n\n            Returns second order greeks for an option contract between t"
            + "he specified dates (inclusive)\n\n            Click to open in browser (HTML)\n";
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_second_order", description, schema), (exchange, arguments) ->
        {
            logger.debug("option_history_greeks_second_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksSecondOrderRequestQuery.
              newBuilder();
            OptionHistoryGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksSecondOrderRequest.
              newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // As in the first-order tool, a null argument value is skipped during this conversion,
            // and the "client" entry put next always replaces any caller value.
            Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(queryParameters.get("symbol"))
                .setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            // The schema marks interval as required, but a missing or null interval still falls
            // back to "1s" here.
            requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            // Any Number is accepted and narrowed to int, truncating a fractional value toward
            // zero.
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This repeats the put above with an unchanged map, so the stored parameters
            // stay the same.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // Results reach callToolResultBuilder through the bridge. An IOException marks the
            // result as an error and appends its message.
            try {
                stub.getOptionHistoryGreeksSecondOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the option_history_trade_greeks_second_order tool. Its arguments, defaults and error
     * handling match the first-order trade tool; only the request types and stub method differ.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksSecondOrderTool() {
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"max_dte\": { \"type\":\"number\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculates gr"
            + "eeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- The underlyin"
            + "g price represents whatever the last underlying price was at the ``timestamp`` field. You can read"
            + " more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html"
            + ").\n- Multi-day requests are limited to 1 month of data, and must specify an expiration.\n\n        "
            + "    Returns second order trade greeks for an option contract\n\n            Returns second order tra"
            + "de greeks for an option contract between the specified dates (inclusive)\n\n            Returns secon"
            + "d order trade greeks for an full chain of option contracts\n\n            Click to open in browser"
            + " (HTML)\n";
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_greeks_second_order", description, schema), (exchange
          , arguments) -> {
            logger.debug("option_history_trade_greeks_second_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksSecondOrderRequestQuery.
              newBuilder();
            OptionHistoryTradeGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.
              newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // A null argument value is skipped here. The "client" value is then forced to
            // "MCP".
            Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                return new McpSchema.CallToolResult("symbol and expiration are required", true);
            }
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(queryParameters.get("symbol"))
                .setExpiration(queryParameters.get("expiration"));
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            // Any Number type is accepted and narrowed to int, so a fractional value is truncated
            // toward zero.
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This repeats the earlier put with the same map, so the query parameters are not
            // changed.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // Only IOException is turned into an error result, and the bridge fills the builder on
            // success.
            try {
                stub.getOptionHistoryTradeGreeksSecondOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_greeks_third_order" tool. Its schema requires symbol, expiration
     * and interval; every other argument is optional and is either defaulted or left unset on the
     * request.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksThirdOrderTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "interval": { "type":"string" },
                "annual_dividend": { "type":"number" },
                "rate_type": { "type":"string" },
                "rate_value": { "type":"number" },
                "version": { "type":"string" },
                "strike_range": { "type":"number" },
                "start_date": { "type":"string" },
                "end_date": { "type":"string" }
                },
            "required": [
                "symbol",
                "expiration",
                "interval"
                ]
        }
        """;
        // Closing delimiter at column 0 keeps the exact leading whitespace of each line
        String description = """
        - Returns the data for all contracts that share the same provided symbol and expiration.
- Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
- The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Example Vendor calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
- Multi-day requests are limited to 1 month of data.

            Returns third order greeks for an option contract

            Click to open in browser (HTML)

            Returns third order greeks for an option contract between the specified dates (inclusive)

            Click to open in browser (HTML)
""";

        // The handler runs on every tool call. It returns early with an error result when no auth
        // token can be had or symbol or expiration is missing; otherwise it returns whatever the
        // bridge and the IOException path wrote into callToolResultBuilder.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_third_order:");
                    // Every raw argument is logged at debug level before any conversion, so a call
                    // that fails in a later cast can still be traced.
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = OptionHistoryGreeksThirdOrderRequestQuery.newBuilder();
                    var fullRequestBuilder = OptionHistoryGreeksThirdOrderRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        // The session UUID is looked up on each call rather than once at build
                        // time, so a renewed session is picked up without rebuilding the tool
                        // list.
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure ends the call before any request is built or sent. The
                        // exception message becomes the error text of the result.
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // An argument present with a JSON null is skipped here, so it counts as
                    // absent, just as the typed reads below treat null.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This entry is added after the caller's arguments are copied, so it replaces
                    // any "client" argument the caller sent.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Symbol and expiration are read from the stringified map. A numeric
                    // expiration passed by a client still arrives as its toString form, for
                    // example 20240119 becomes "20240119".
                    var contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));
                    // Strike and right are only set when present, so an absent key leaves the
                    // proto field at its default. This is how a request covers every contract for
                    // the symbol and expiration.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // The typed fields below are read from the original arguments, not from
                    // queryParameters. A non-string value for a string field throws
                    // ClassCastException instead of being converted.
                    if (arguments.get("date") != null) requestQueryBuilder.setDate((String) arguments.get("date"));

                    // Omitted time bounds default to the window "09:30:00" to "16:00:00". An
                    // explicit value from the caller replaces the default.
                    requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String) arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String) arguments.get("end_time"), "16:00:00"));
                    // The schema already lists interval as required, but a client that skips
                    // schema checks still gets "1s" here.
                    requestQueryBuilder.setInterval(Objects.requireNonNullElse((String) arguments.get("interval"), "1s"));

                    // JSON numbers may arrive as Integer, Long or Double, so they are read through
                    // Number and narrowed to float. For example, 0.0525 as a Double becomes about
                    // 0.0525f.
                    if (arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // An omitted rate_type defaults to "sofr". rate_value is only set when given,
                    // so it stays at the proto default otherwise.
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String) arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());

                    // An omitted version defaults to "latest".
                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String) arguments.get("version"), "latest"));

                    // The schema types strike_range as "number"; any numeric encoding is accepted
                    // and narrowed to int, truncating a fractional part.
                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if (arguments.get("start_date") != null) requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    if (arguments.get("end_date") != null) requestQueryBuilder.setEndDate((String) arguments.get("end_date"));

                    // The bridge gets the result builder and the JSON format. Stream output from
                    // the stub is written into the same builder that is returned below.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // This writes the same map into the query info that was already put in, so the
                    // keys and values are unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // After the stub call, the result is read from the bridge. An IOException
                        // at either step turns the result into an error whose text is the
                        // exception message. Content the bridge added before the failure stays in
                        // the builder.
                        stub.getOptionHistoryGreeksThirdOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_trade_greeks_third_order" tool. Unlike the interval tools, this
     * one has no interval argument and adds max_dte. Only symbol and expiration are required.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksThirdOrderTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "annual_dividend": { "type":"number" },
                "rate_type": { "type":"string" },
                "rate_value": { "type":"number" },
                "version": { "type":"string" },
                "max_dte": { "type":"number" },
                "strike_range": { "type":"number" },
                "start_date": { "type":"string" },
                "end_date": { "type":"string" }
                },
            "required": [
                "symbol",
                "expiration"
                ]
        }
        """;
        // Closing delimiter at column 0 keeps the exact leading whitespace of each line
        String description = """
        - Returns the data for all contracts that share the same provided symbol and expiration.
- Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
- The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Example Vendor calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
- Multi-day requests are limited to 1 month of data, and must specify an expiration.

            Returns third order trade greeks for an option contract

            Returns third order trade greeks for an option contract between the specified dates (inclusive)

            Returns third order trade greeks for an full chain of option contracts

            Click to open in browser (HTML)
""";

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_third_order:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = OptionHistoryTradeGreeksThirdOrderRequestQuery.newBuilder();
                    var fullRequestBuilder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    var contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("date") != null) requestQueryBuilder.setDate((String) arguments.get("date"));

                    // No interval is set for trade greeks. Only the time window, rate, version and
                    // range fields are copied.
                    requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String) arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String) arguments.get("end_time"), "16:00:00"));

                    if (arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String) arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());

                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String) arguments.get("version"), "latest"));

                    // max_dte is narrowed to int the same way as strike_range, so any numeric
                    // value is accepted.
                    if (arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if (arguments.get("start_date") != null) requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    if (arguments.get("end_date") != null) requestQueryBuilder.setEndDate((String) arguments.get("end_date"));

                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getOptionHistoryTradeGreeksThirdOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_greeks_implied_volatility" tool. Its schema and argument handling
     * match the third-order greeks tool; only the request types and the stub method differ.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksImpliedVolatilityTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "interval": { "type":"string" },
                "annual_dividend": { "type":"number" },
                "rate_type": { "type":"string" },
                "rate_value": { "type":"number" },
                "version": { "type":"string" },
                "strike_range": { "type":"number" },
                "start_date": { "type":"string" },
                "end_date": { "type":"string" }
                },
            "required": [
                "symbol",
                "expiration",
                "interval"
                ]
        }
        """;
        // Closing delimiter at column 0 keeps the exact leading whitespace of each line
        String description = """
        - Returns implied volatilies calculated using the national best bid, mid, and ask price of the option respectively.
- The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Example Vendor calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
- Multi-day requests are limited to 1 month of data.

            Returns 5m interval implied volatility for an option contract

            Click to open in browser (HTML)

            Returns 5m interval implied volatility for an option contract between the specified dates (inclusive)

            Click to open in browser (HTML)
""";

        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_implied_volatility:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = OptionHistoryGreeksImpliedVolatilityRequestQuery.newBuilder();
                    var fullRequestBuilder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();

                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    var contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("date") != null) requestQueryBuilder.setDate((String) arguments.get("date"));

                    requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String) arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String) arguments.get("end_time"), "16:00:00"));
                    // As in the other interval tool, a missing interval falls back to "1s" even
                    // though the schema lists it as required.
                    requestQueryBuilder.setInterval(Objects.requireNonNullElse((String) arguments.get("interval"), "1s"));

                    if (arguments.get("annual_dividend") != null) requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    requestQueryBuilder.setRateType(Objects.requireNonNullElse((String) arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());

                    requestQueryBuilder.setVersion(Objects.requireNonNullElse((String) arguments.get("version"), "latest"));

                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    if (arguments.get("start_date") != null) requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    if (arguments.get("end_date") != null) requestQueryBuilder.setEndDate((String) arguments.get("end_date"));

                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // This is the same request and response path as the other tools: the
                        // bridge collects the output, and an IOException marks the result as an
                        // error.
                        stub.getOptionHistoryGreeksImpliedVolatility(fullRequestBuilder.build(), bridge);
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
     * Builds the "option_history_trade_greeks_implied_volatility" tool. Only symbol and expiration
     * are declared required in the schema. Several string fields fall back to defaults when
     * absent, and numeric fields are sent only when given.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksImpliedVolatilityTool() {
        // The schema is plain text handed to the MCP client. Property names here must match the
        // argument keys read below, or the value is never copied into the request.
        String jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "date": { "type":"string" },
                    "symbol": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" },
                    "start_time": { "type":"string" },
                    "end_time": { "type":"string" },
                    "annual_dividend": { "type":"number" },
                    "rate_type": { "type":"string" },
                    "rate_value": { "type":"number" },
                    "version": { "type":"string" },
                    "max_dte": { "type":"number" },
                    "strike_range": { "type":"number" },
                    "start_date": { "type":"string" },
                    "end_date": { "type":"string" }
                    },
                "required": [
                    "symbol",
                    "expiration"
                    ]
            }
            """;
        // The description is shown to MCP clients as the tool's help text. Its relative links and
        // wording are passed through unchanged.
        String description = """
                    - Returns implied volatilies calculated using the trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
            - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
            - Multi-day requests are limited to 1 month of data, and must specify an expiration.

                        Returns implied volatility for an option contract

                        Returns implied volatility for an option contract between the specified dates (inclusive)

                        Click to open in browser (HTML)
            """;
        // The handler lambda runs once per call. It builds a fresh set of protobuf builders each
        // time, so no state is shared between calls.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_implied_volatility", description, jsonSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_implied_volatility:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionHistoryTradeGreeksImpliedVolatilityRequestQuery.Builder requestQueryBuilder =
                        OptionHistoryTradeGreeksImpliedVolatilityRequestQuery.newBuilder();
                    OptionHistoryTradeGreeksImpliedVolatilityRequest.Builder fullRequestBuilder =
                        OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();


                    // Every request carries the terminal's commit id, for both this tool and the
                    // others.
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // Returns early with an error result carrying the auth message if no token can
                    // be obtained. Nothing is sent to the server in that case.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Every argument is flattened to its toString form for the query parameters.
                    // An argument explicitly set to null is skipped, as if it were absent.
                    Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the arguments are copied, so a caller-supplied "client" argument
                    // is always replaced by "MCP".
                    queryParameters.put("client", "MCP");
                    // Query parameters are copied into the query info here and again just before
                    // the build. Both calls add the same map, so the second leaves the entries
                    // unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // The contract spec takes the string forms of symbol and expiration. Both are
                    // schema-required, and the check above returns an error result if either is
                    // missing.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                    // Strike and right are optional and are set only when the caller passed them,
                    // leaving the protobuf defaults otherwise.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

                    // The bridge is later given this same builder, so the gRPC response and any
                    // IOException text both end up in the single result returned below.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "date" (string)
                    if (arguments.get("date") != null) {
                        // Unlike the time and rate fields, date has no default and is left unset
                        // when absent.
                        requestQueryBuilder.setDate((String) arguments.get("date"));
                    }

                    // Handle "start_time" (string)
                    requestQueryBuilder.setStartTime(
                        (String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

        // Handle "end_time" (string)
                    requestQueryBuilder.setEndTime(
                        (String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

        // Handle "annual_dividend" (number)
                    if (arguments.get("annual_dividend") != null) {
                        // The incoming JSON number is narrowed to float, so a rate such as 0.0525
                        // is sent as the nearest float value rather than the exact decimal.
                        requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }

        // Handle "rate_type" (string)
                    requestQueryBuilder.setRateType(
                        (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));

        // Handle "rate_value" (number)
                    if (arguments.get("rate_value") != null) {
                        // Sent only when given; with no value, the request carries the protobuf
                        // default alongside the "sofr" rate type set above.
                        requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }

        // Handle "version" (string)
                    requestQueryBuilder.setVersion(
                        (String) Objects.requireNonNullElse(arguments.get("version"), "latest"));

        // Handle "max_dte" (number)
                    if (arguments.get("max_dte") != null) {
                        // Like the dividend and rate fields, this value is read through Number,
                        // so any numeric runtime type is accepted; it is then truncated to int.
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        // Read through Number and truncated to int in the same way as max_dte.
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }

        // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        // The optional date-range fields are passed through as strings, with no
                        // format check in this method.
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    }
                    // The bridge is created only after all validation and early returns, and it
                    // writes into callToolResultBuilder.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());

                    try {
                        // The bridge is the response observer for this call. The result is read
                        // from the builder after bridge.getResult() returns.
                        stub.getOptionHistoryTradeGreeksImpliedVolatility(fullRequestBuilder.build(),
                                bridge);
                        // The return value is not used; its effect is through the builder the
                        // bridge holds. An IOException from it turns the result into an error with
                        // the exception message as text.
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
     * Builds the "option_at_time_trade" tool. Here start_date, end_date and time_of_day are
     * checked in code as well as in the schema.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeTradeTool() {
        String jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "start_date": { "type":"string" },
                    "end_date": { "type":"string" },
                    "time_of_day": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" },
                    "max_dte": { "type":"number" },
                    "strike_range": { "type":"number" }
                    },
                "required": [
                    "symbol",
                    "start_date",
                    "end_date",
                    "time_of_day",
                    "expiration"
                    ]
            }
            """;
        String description = """
                    - Returns the last trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
            - Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
            - Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
            - The ``time_of_day``parameter represents the 00:00:00.000 ET that the trade should be provided for.

                        Returns the last trade for an option contract

                        Click to open in browser (HTML)
            """;
        // Each missing date or time argument ends the call with an error result that has no text
        // content and sends nothing to the server.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_at_time_trade", description, jsonSchema),
                (exchange, arguments) -> {
                    logger.debug("option_at_time_trade:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionAtTimeTradeRequestQuery.Builder requestQueryBuilder =
                        OptionAtTimeTradeRequestQuery.newBuilder();
                    OptionAtTimeTradeRequest.Builder fullRequestBuilder =
                        OptionAtTimeTradeRequest.newBuilder();


                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Flattened and stamped with "client" in the same way as the greeks tool, so a
                    // null-valued argument is skipped here as well.
                    Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    // Created before the required-field checks because those checks return results
                    // built from it.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "time_of_day" (string)
                    if (arguments.get("time_of_day") != null) {
                        // time_of_day is passed as given. The description ties it to an ET time of
                        // day, but no conversion happens here.
                        requestQueryBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "max_dte" (number)
                    if (arguments.get("max_dte") != null) {
                        // As in the greeks tool, max_dte and strike_range accept any numeric
                        // value and are truncated to int.
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());

                    try {
                        // Same bridge pattern as the greeks tool: the response and any IOException
                        // text both land in callToolResultBuilder.
                        stub.getOptionAtTimeTrade(fullRequestBuilder.build(),
                                bridge);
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
     * Builds the "option_at_time_quote" tool. Its schema, validation and request assembly mirror
     * option_at_time_trade, differing only in the request types and the stub method called.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeQuoteTool() {
        String jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "start_date": { "type":"string" },
                    "end_date": { "type":"string" },
                    "time_of_day": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" },
                    "max_dte": { "type":"number" },
                    "strike_range": { "type":"number" }
                    },
                "required": [
                    "symbol",
                    "start_date",
                    "end_date",
                    "time_of_day",
                    "expiration"
                    ]
            }
            """;
        String description = """
                    - Returns the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
            - The ``time_of_day``parameter represents the 00:00:00.000 ET that the quote should be provided for.

                        Returns the last quote for an option contract

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_at_time_quote", description, jsonSchema),
                (exchange, arguments) -> {
                    logger.debug("option_at_time_quote:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    OptionAtTimeQuoteRequestQuery.Builder requestQueryBuilder =
                        OptionAtTimeQuoteRequestQuery.newBuilder();
                    OptionAtTimeQuoteRequest.Builder fullRequestBuilder =
                        OptionAtTimeQuoteRequest.newBuilder();


                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // The same flattening applies; the query parameters mirror the non-null raw
                    // arguments plus "client".
                    Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
                    // Shared by the early error returns and by the bridge.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "time_of_day" (string)
                    if (arguments.get("time_of_day") != null) {
                        // A missing time_of_day returns an error result with no message, the same
                        // as the trade tool.
                        requestQueryBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "max_dte" (number)
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte(((Number) arguments.get("max_dte")).intValue());
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange(((Number) arguments.get("strike_range")).intValue());
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());

                    try {
                        // Sends the quote request; failures are reported through the shared
                        // builder.
                        stub.getOptionAtTimeQuote(fullRequestBuilder.build(),
                                bridge);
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
     * Builds the "index_list_symbols" tool. It takes no arguments, so the request query is empty
     * and the only parameter sent is "client".
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListSymbolsTool() {
        String jsonSchema = """
            {
                "type": "object",
                "properties": {
                    },
                "required": [
                    ]
            }
            """;
        String description = """
            A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.

                List all symbols for indices

                Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_list_symbols", description, jsonSchema),
                (exchange, arguments) -> {
                    logger.debug("index_list_symbols:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    IndexListSymbolsRequestQuery.Builder requestQueryBuilder =
                        IndexListSymbolsRequestQuery.newBuilder();
                    IndexListSymbolsRequest.Builder fullRequestBuilder =
                        IndexListSymbolsRequest.newBuilder();


                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // With no declared properties, any arguments the client still sends are
                    // forwarded as query parameters but never reach the request query.
                    Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // No validation can fail here, so the bridge and builder are created together.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());

                    try {
                        stub.getIndexListSymbols(fullRequestBuilder.build(),
                                bridge);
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
     * Builds the "index_list_dates" tool, whose only argument, symbol, is an array of strings.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListDatesTool() {
        String jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"array", "items": { "type": "string" } }
                    },
                "required": [
                    "symbol"
                    ]
            }
            """;
        String description = """
            Lists all dates of data that are available for a index with a given request type and symbol. This endpoint is updated overnight.

                List all dates for a index for a given symbol

                Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_list_dates", description, jsonSchema),
                (exchange, arguments) -> {
                    logger.debug("index_list_dates:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                    IndexListDatesRequestQuery.Builder requestQueryBuilder =
                        IndexListDatesRequestQuery.newBuilder();
                    IndexListDatesRequest.Builder fullRequestBuilder =
                        IndexListDatesRequest.newBuilder();


                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // The array argument is also flattened to its toString text in the query
                    // parameters, alongside the parsed list set below.
                    Map<String,String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "symbol" (array)
                    if (arguments.get("symbol") != null) {
                        // The argument's toString text is parsed back as JSON into a raw List. The
                        // element types come from Gson's default mapping, not from the String
                        // declared on the left.
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        // Every parsed element is added, so duplicate symbols are sent as
                        // duplicates. An empty array adds nothing but still passes the null check.
                        requestQueryBuilder.addAllSymbol(symbol);
                    } else {
                        // A missing symbol ends the call with a text-less error result before any
                        // request is built.
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());

                    try {
                        // Sends the dates request through the same bridge pattern as the other
                        // tools.
                        stub.getIndexListDates(fullRequestBuilder.build(),
                                bridge);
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
     * Builds the index_snapshot_ohlc tool specification for MCP.
     *
     * @return the tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotOhlcTool() {
        // The first string is the tool description and the second is the JSON Schema for the
        // arguments. Only "symbol" is required here, and it is an array, so several indices can be
        // requested in one call.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_snapshot_ohlc", """
        - Retrieves the real-time current day OHLC.
- [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.

            Returns OHLC for a given index price change

            Click to open in browser (HTML)
""", """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"array", "items": { "type": "string" } },
        "min_time": { "type":"string" }
        },
    "required": [
        "symbol"
        ]
}
"""), (exchange, arguments) -> {
                    logger.debug("index_snapshot_ohlc:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = IndexSnapshotOhlcRequestQuery.newBuilder();
                    var fullRequestBuilder = IndexSnapshotOhlcRequest.newBuilder();
                    // The build's commit id travels with every request in QueryInfo, next to the
                    // auth token.
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // The session token is fetched on every call rather than once, so a refreshed
                    // session is picked up. When no token is available, the call fails before any
                    // argument is checked.
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure returns an error result whose text is the exception
                        // message; no RPC is made.
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    // Every argument is copied as its string form into the query parameters sent
                    // to the server. An argument explicitly set to null is skipped, so the checks
                    // below treat it as absent. Keys come from a map, so duplicates cannot occur.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This entry is added after the copy, so it overrides any "client" argument
                    // the caller passed.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    // One builder serves as both the early-error result and the sink the bridge
                    // writes RPC output into.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // A missing required argument yields an error result with no text content.
                    if(arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The array argument is rendered with toString and reparsed by Gson. For
                    // example, a list of SPX and NDX prints as "[SPX, NDX]", and Gson's lenient
                    // parsing reads that back as the two strings "SPX" and "NDX".
                    List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    // min_time is optional and is left unset when absent.
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime((String) arguments.get("min_time"));}

                    // Results are requested as JSON and appended to callToolResultBuilder by the
                    // bridge, which also acts as the response observer for the stub.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    // Adding the same map again writes identical keys and values, so QueryInfo
                    // ends up unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // The async stub is handed the bridge, and getResult is what ties
                        // completion of the stream to this synchronous handler.
                        stub.getIndexSnapshotOhlc(fullRequestBuilder.build(), bridge);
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
     * Builds the index_snapshot_price tool specification for MCP.
     *
     * @return the tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotPriceTool() {
        // Same argument schema and handler flow as index_snapshot_ohlc; only the request types and
        // RPC differ.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_snapshot_price", """
        - Retrieves a real-time last index price.
- [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.

            Returns last index price

            Click to open in browser (HTML)
""", """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"array", "items": { "type": "string" } },
        "min_time": { "type":"string" }
        },
    "required": [
        "symbol"
        ]
}
"""), (exchange, arguments) -> {
                    logger.debug("index_snapshot_price:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = IndexSnapshotPriceRequestQuery.newBuilder();
                    var fullRequestBuilder = IndexSnapshotPriceRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if(arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The list is reparsed from its toString form in the same way as in the OHLC
                    // snapshot tool.
                    List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime((String) arguments.get("min_time"));}

                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getIndexSnapshotPrice(fullRequestBuilder.build(), bridge);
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
     * Builds the index_snapshot_market_value tool specification for MCP.
     *
     * @return the tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotMarketValueTool() {
        // Same argument schema and handler flow as index_snapshot_ohlc; only the request types and
        // RPC differ.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_snapshot_market_value", """
        - Retrieves a real-time last index market value.
- [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.

            Returns last market value

            Click to open in browser (HTML)
""", """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"array", "items": { "type": "string" } },
        "min_time": { "type":"string" }
        },
    "required": [
        "symbol"
        ]
}
"""), (exchange, arguments) -> {
                    logger.debug("index_snapshot_market_value:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = IndexSnapshotMarketValueRequestQuery.newBuilder();
                    var fullRequestBuilder = IndexSnapshotMarketValueRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if(arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The list is reparsed from its toString form in the same way as in the OHLC
                    // snapshot tool.
                    List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                    requestQueryBuilder.addAllSymbol(symbol);
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime((String) arguments.get("min_time"));}

                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getIndexSnapshotMarketValue(fullRequestBuilder.build(), bridge);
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
     * Builds the index_history_eod tool specification for MCP.
     *
     * @return the tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryEodTool() {
        // In this tool "symbol" is a single string, not an array, and both dates are required. The
        // dates are passed through unparsed, so the server interprets their format.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_eod", """
- Since [the indices feeds](/Articles/Data-And-Requests/The-SIPs.html) do not provide a national EOD report, Northwind Quotes generates a national EOD report at 17:15 each day.

    Returns EOD report for a given symbol between specified dates (inclusive)

    Click to open in browser (HTML)
""", """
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
"""), (exchange, arguments) -> {
                    logger.debug("index_history_eod:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = IndexHistoryEodRequestQuery.newBuilder();
                    var fullRequestBuilder = IndexHistoryEodRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Each required argument is checked just before it is set. The first missing
                    // one returns an error result with no text, and the later ones are never
                    // looked at.
                    if(arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The value is passed through without any Gson reparsing, because this schema
                    // declares a single string.
                    requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    if(arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    if(arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setEndDate((String) arguments.get("end_date"));

                    // Results are requested as JSON and written into callToolResultBuilder,
                    // exactly as in the snapshot tools.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        stub.getIndexHistoryEod(fullRequestBuilder.build(), bridge);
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
     * Builds the index_history_ohlc tool specification for MCP.
     *
     * @return the tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryOhlcTool() {
        // This schema requires "interval", yet the handler below substitutes a default when it is
        // absent, so the code works without it.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_ohlc", """
        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
- Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
- [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.

            Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval

            Click to open in browser (HTML)
""", """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "start_date": { "type":"string" },
        "end_date": { "type":"string" },
        "interval": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" }
        },
    "required": [
        "symbol",
        "start_date",
        "end_date",
        "interval"
        ]
}
"""), (exchange, arguments) -> {
                    logger.debug("index_history_ohlc:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    var queryInfoBuilder = QueryInfo.newBuilder();
                    var requestQueryBuilder = IndexHistoryOhlcRequestQuery.newBuilder();
                    var fullRequestBuilder = IndexHistoryOhlcRequest.newBuilder();
                    queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Each required argument is checked in order, and the first missing one ends
                    // the call with an error result that has no text.
                    if(arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setSymbol((String) arguments.get("symbol"));
                    if(arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
                    if(arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
                    // The optional values fall back to fixed defaults: interval "1s", and a
                    // session window from 09:30:00 to 16:00:00. The cast requires each supplied
                    // value to already be a String; any other JSON type throws ClassCastException
                    // here. Defaults are set only on the request params, never added to the query
                    // parameters map.
                    requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                    // Results are requested as JSON and written into callToolResultBuilder,
                    // exactly as in the other tools.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                    fullRequestBuilder.setParams(requestQueryBuilder.build());
                    try {
                        // The handler flow is the same as in the other tools: one RPC, then the
                        // result is collected through the bridge.
                        stub.getIndexHistoryOhlc(fullRequestBuilder.build(), bridge);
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
     * Builds the index_history_price tool. Only symbol is checked by the handler; every other
     * field is optional or has a default.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryPriceTool() {
        // JSON Schema sent to the client; it lists symbol and interval as required, but the
        // handler itself enforces only symbol.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" },\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_time\": { \"type\":\"string\" },\n" +
                "        \"end_time\": { \"type\":\"string\" },\n" +
                "        \"interval\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"interval\"\n" +
                "        ]\n" +
                "}\n";
        // Text shown to the client as the tool description; its markdown is passed through
        // unchanged.
        String description = "        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.\n" +
                "- When the ``interval`` parameter is specified, the returned data represents the price at the exact time of each timestamp. If the timestamp in the response is 10:30:00, the price field represents the price at that exact time of the day.\n" +
                "- A price update from the exchange is omitted if the price remained the same from the previous update.\n" +
                "- Multi-day requests are limited to 1 month of data.\n" +
                "\n" +
                "            Returns historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "\n" +
                "            Returns historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("index_history_price", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("index_history_price:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                IndexHistoryPriceRequestQuery.Builder requestQueryBuilder = IndexHistoryPriceRequestQuery.newBuilder();
                IndexHistoryPriceRequest.Builder fullRequestBuilder = IndexHistoryPriceRequest.newBuilder();

                // The terminal's commit id travels with every request.
                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                // The token lookup comes before any argument is checked, so an auth failure is
                // reported even when arguments are also missing.
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    // The exception message becomes the only content of the error result.
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Every argument is turned into a string with toString, so numbers or booleans
                // sent by the client reach the query map in their textual form. A null argument
                // value is skipped.
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Added after the copy, so a client argument named client is replaced by the value
                // MCP.
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                // The bridge and every error branch write into this one builder, so the returned
                // result holds whatever the stream produced or the error flag.
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // The date field is left unset when absent, so the request carries the protobuf
                // default.
                if (callToolRequestArguments.get("date") != null) {
                    requestQueryBuilder.setDate((String) callToolRequestArguments.get("date"));
                }
                // A missing symbol ends the call with the error flag set and no text content, and
                // nothing is sent.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol((String) callToolRequestArguments.get("symbol"));
                }
                // An absent start or end time falls back to the regular session, 09:30:00 to
                // 16:00:00.
                requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(callToolRequestArguments.get("start_time"), "09:30:00"));
                requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(callToolRequestArguments.get("end_time"), "16:00:00"));
                // An absent interval falls back to 1s, so a call without it still gets a value.
                requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(callToolRequestArguments.get("interval"), "1s"));
                // Start and end dates are each set only when given; either can be sent without the
                // other.
                if (callToolRequestArguments.get("start_date") != null) {
                    requestQueryBuilder.setStartDate((String) callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") != null) {
                    requestQueryBuilder.setEndDate((String) callToolRequestArguments.get("end_date"));
                }

                // JSON is the only result format these tools ask for.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                // The query info is built here, after all parameters are in place, so later
                // changes to its builder are not seen by this request.
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                // getResult is called after the stub call returns; it is what surfaces a stream
                // failure as an IOException.
                try {
                    stub.getIndexHistoryPrice(fullRequestBuilder.build(), bridge);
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
     * Builds the index_at_time_price tool. All four fields are required and each is checked in
     * turn.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexAtTimePriceTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" },\n" +
                "        \"time_of_day\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"start_date\",\n" +
                "        \"end_date\",\n" +
                "        \"time_of_day\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.\n" +
                "- The ``time_of_day`` parameter represents the 00:00:00.000 ET that the price should be provided for.\n" +
                "\n" +
                "            Returns specific at time historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("index_at_time_price", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("index_at_time_price:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                IndexAtTimePriceRequestQuery.Builder requestQueryBuilder = IndexAtTimePriceRequestQuery.newBuilder();
                IndexAtTimePriceRequest.Builder fullRequestBuilder = IndexAtTimePriceRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // Checks run in order symbol, start_date, end_date, time_of_day. The first one
                // missing ends the call with an error result that has no text, so the client is
                // not told which field was missing.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol((String) callToolRequestArguments.get("symbol"));
                }
                if (callToolRequestArguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setStartDate((String) callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setEndDate((String) callToolRequestArguments.get("end_date"));
                }
                // time_of_day is passed on as given; its format is not checked here.
                if (callToolRequestArguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setTimeOfDay((String) callToolRequestArguments.get("time_of_day"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getIndexAtTimePrice(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_open_today tool. It takes no arguments, so the only checks are the auth
     * token and the stream result.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOpenTodayTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves current day equity market schedule\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Current day equity market schedule\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_open_today", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_open_today:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarOpenTodayRequestQuery.Builder requestQueryBuilder = CalendarOpenTodayRequestQuery.newBuilder();
                CalendarOpenTodayRequest.Builder fullRequestBuilder = CalendarOpenTodayRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Any arguments the client sends anyway are still copied into the query
                // parameters, even though the request query stays empty.
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                // The request query is built empty, since this tool has no fields.
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarOpenToday(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_on_date tool; date is the only field and it is required.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOnDateTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"date\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves equity market schedule for a given date\n" +
                "- Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Returns equity market schedule for the requested date\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_on_date", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_on_date:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarOnDateRequestQuery.Builder requestQueryBuilder = CalendarOnDateRequestQuery.newBuilder();
                CalendarOnDateRequest.Builder fullRequestBuilder = CalendarOnDateRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // The date string is passed on without any check of its format or range.
                if (callToolRequestArguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setDate((String) callToolRequestArguments.get("date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarOnDate(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_year tool; year is required.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarYearTool() {
        // year is declared as a string, so a client sending a number still passes the toString
        // conversion into the query parameters.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"year\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"year\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves equity market holidays for a given year\n" +
                "- Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Returns equity market holidays for the requested year\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_year", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_year:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarYearRequestQuery.Builder requestQueryBuilder = CalendarYearRequestQuery.newBuilder();
                CalendarYearRequest.Builder fullRequestBuilder = CalendarYearRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // A missing year gives an error result with no text content.
                if (callToolRequestArguments.get("year") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setYear((String) callToolRequestArguments.get("year"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarYear(fullRequestBuilder.build(), bridge);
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
     * Builds the interest_rate_history_eod tool. symbol, start_date and end_date are all required.
     */
    private McpServerFeatures.SyncToolSpecification buildInterestRateHistoryEodTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"start_date\",\n" +
                "        \"end_date\"\n" +
                "        ]\n" +
                "}\n";
        String description = "- Returns the interest rate reported. Depending on the rate, reports can occur in the morning or the afternoon.\n" +
                "\n" +
                "    Returns the rate for a given symbol between specified dates (inclusive)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("interest_rate_history_eod", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("interest_rate_history_eod:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                InterestRateHistoryEodRequestQuery.Builder requestQueryBuilder = InterestRateHistoryEodRequestQuery.newBuilder();
                InterestRateHistoryEodRequest.Builder fullRequestBuilder = InterestRateHistoryEodRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // Checks run in order symbol, start_date, end_date, and the first one missing ends
                // the call. No date-order check happens here, so a start date after the end date
                // goes to the server as is.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol((String) callToolRequestArguments.get("symbol"));
                }
                if (callToolRequestArguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setStartDate((String) callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setEndDate((String) callToolRequestArguments.get("end_date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                // The call blocks in getResult until the stream completes, so the tool stays
                // synchronous even though the stub is asynchronous.
                try {
                    stub.getInterestRateHistoryEod(fullRequestBuilder.build(), bridge);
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
