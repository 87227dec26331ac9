package net.jalrotro.generated.v3grpc;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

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
 * Spring-free CDI bean that defines one MCP tool per index endpoint. Every tool handler follows
 * the same order: auth token, query parameters, argument checks, then one gRPC call whose output
 * lands in a shared result builder.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * One shared Gson instance is used by all handlers to turn the "symbol" array argument back
     * into a list.
     */
    private static final Gson gson = new Gson();

    private final AuthTokenProvider authTokenProvider;

    /**
     * Stub used by every handler; each tool call issues exactly one RPC on it.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
                    // to the server. Collectors.toMap throws on a null value, so an argument
                    // explicitly set to null fails here and not at the checks below. Keys come
                    // from a map, so duplicates cannot occur.
                    Map<String, String> queryParameters = arguments.entrySet().stream()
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
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime(arguments.get("min_time"));}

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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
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
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime(arguments.get("min_time"));}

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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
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
                    if(arguments.get("min_time") != null){requestQueryBuilder.setMinTime(arguments.get("min_time"));}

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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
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
                    requestQueryBuilder.setSymbol(arguments.get("symbol"));
                    if(arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setStartDate(arguments.get("start_date"));
                    if(arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setEndDate(arguments.get("end_date"));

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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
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
                    requestQueryBuilder.setSymbol(arguments.get("symbol"));
                    if(arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setStartDate(arguments.get("start_date"));
                    if(arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestQueryBuilder.setEndDate(arguments.get("end_date"));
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
}
