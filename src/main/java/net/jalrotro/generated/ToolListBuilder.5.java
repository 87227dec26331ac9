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
 * Builds the MCP tool specifications that forward tool calls to the terminal's gRPC stub. Every
 * handler follows the same order: get the auth token, copy the arguments into query parameters,
 * build the contract spec, set the typed request fields, then call the stub through a
 * GrpcMcpBridge.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;


    /**
     * Snapshot of second order greeks. Only symbol and expiration are required. The greek inputs
     * are optional, and rate_type defaults to "sofr".
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksSecondOrderTool() {
        String inputSchema = """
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
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve a real-time last second order greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                
                            Returns second order greeks for an option contract
                
                            Returns second order greeks for all option contracts
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_second_order", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_second_order:");
                    // This logs every argument value at debug level, including values that are
                    // later rejected.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionSnapshotGreeksSecondOrderRequest.Builder requestBuilder = OptionSnapshotGreeksSecondOrderRequest.newBuilder();
                    // Each request carries the terminal's full commit id next to the auth token.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The token is fetched before any argument is read. If it cannot be
                        // obtained, the handler returns an error result that carries the exception
                        // message and never reaches the stub.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // Every argument value is turned into text with toString, so numbers reach the
                    // server in Java's own formatting. For example, a stock_price of 150 arrives
                    // as "150" if it was parsed as an Integer, or as "150.0" if it was parsed as a
                    // Double. A null argument value makes toString throw here, before any request
                    // is sent. Duplicate keys cannot occur because the source is already a map.
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This put runs after the copy, so it always replaces any "client" argument
                    // the caller supplied.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // symbol and expiration are read from the stringified map, not from the raw
                    // arguments. A missing value comes back as null here, because the map lookup
                    // does no checking of its own.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike and right are copied onto the contract spec only when present. When
                    // they are absent, the contract spec carries only symbol and expiration.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // The cast to Number accepts any JSON numeric type. A string value such as
                    // "1.2" throws ClassCastException, which is not caught in this handler. The
                    // value is narrowed to float, so a double like 0.123456789 loses precision in
                    // the typed field. The untouched text copy is still in the query parameters.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // When rate_type is absent the request uses "sofr". A non-string value fails
                    // at the cast to String.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // rate_value is left unset when absent, so the request carries the field's
                    // default rather than a value chosen here.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // The bridge writes into callToolResultBuilder, so the builder returned below
                    // holds whatever the bridge added. When getResult throws, the error flag and
                    // message are appended to that same builder on top of any content already
                    // there.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionSnapshotGreeksSecondOrder(requestBuilder.build(), bridge);
                        // The outcome of the call is taken from the bridge and not from the stub's
                        // return. Only an IOException from getResult is turned into an error
                        // result here.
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
     * This handler is the same as the second order one, except that it uses the third order
     * request and stub method.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksThirdOrderTool() {
        String inputSchema = """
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
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve a real-time last third order greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                
                            Returns third order greeks for an option contract
                
                            Returns third order greeks for all option contracts
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_third_order", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_third_order:");
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionSnapshotGreeksThirdOrderRequest.Builder requestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure returns early with the exception message as an error
                        // result.
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // As in the second order tool, the result comes from the bridge, and an
                        // IOException becomes an error result carrying its message.
                        stub.getOptionSnapshotGreeksThirdOrder(requestBuilder.build(), bridge);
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
     * EOD history over a date range. start_date and end_date are checked again in the handler, in
     * addition to the schema's required list.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryEodTool() {
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "start_date",
                        "end_date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Since [OPRA](/Articles/Data-And-Requests/The-SIPs.html) does not provide a national EOD report for options, Theta Data generates a national EOD report at 17:15 ET each day.
                - ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade.
                - The quote in the response represents the last NBBO reported by OPRA at the time of report generation.
                - You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html).
                > The quote fields (bid / ask info) may not be available prior to 2023-12-01. We will expose further history for the EOD quote in the near future.
                
                            Returns EOD report for an option contract
                
                            Returns EOD report for all option contracts
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_eod", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_eod:");
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryEodRequest.Builder requestBuilder = OptionHistoryEodRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing start_date or end_date ends the call with an error result that has
                    // no text content, and the stub is never called. These checks run after the
                    // auth token is fetched and after the query parameters are built, so that
                    // earlier work is simply dropped.
                    if (arguments.get("start_date") != null) {
                        requestBuilder.setStartDate((String) arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // end_date is checked only after start_date. When both are missing, the result
                    // is the same as when just start_date is missing.
                    if (arguments.get("end_date") != null) {
                        requestBuilder.setEndDate((String) arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionHistoryEod(requestBuilder.build(), bridge);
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
     * OHLC bars for one date. The interval and time window default when absent.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOhlcTool() {
        String inputSchema = """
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
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
        String description = """
                        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
                - Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
                
                            Returns OHLC for an option contract
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_ohlc", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_ohlc:");
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryOhlcRequest.Builder requestBuilder = OptionHistoryOhlcRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns an error result with no message and no gRPC call is
                    // made.
                    if (arguments.get("date") != null) {
                        requestBuilder.setDate((String) arguments.get("date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // interval is required by the schema, but when it is absent the request still
                    // falls back to "1s". The time window defaults to 09:30:00 through 16:00:00
                    // when start_time or end_time are omitted. These defaults are set only on the
                    // typed fields and not in the query parameters.
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionHistoryOhlc(requestBuilder.build(), bridge);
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
     * Trades for one date within a time window that defaults to regular hours.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeTool() {
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Returns every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
                - Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
                
                            Returns every trade for an option contract
                
                            Returns every trade for all option contracts
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade:");
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryTradeRequest.Builder requestBuilder = OptionHistoryTradeRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    if (arguments.get("date") != null) {
                        requestBuilder.setDate((String) arguments.get("date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // When start_time or end_time are omitted, the typed fields default to
                    // 09:30:00 and 16:00:00. The query parameters keep only the keys the caller
                    // actually sent.
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionHistoryTrade(requestBuilder.build(), bridge);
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
