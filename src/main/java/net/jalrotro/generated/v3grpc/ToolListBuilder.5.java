package net.jalrotro.generated.v3grpc;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the four option snapshot MCP tools. Each tool turns the MCP call arguments into a gRPC
 * request and answers with one CallToolResult.
 */
@ApplicationScoped
public class ToolListBuilder {

    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
                    // Collectors.toMap throws NullPointerException if any argument value is null,
                    // and also if the same key appears twice.
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This is put after the caller's arguments, so a caller-supplied "client" key
                    // is always replaced with "MCP".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    // The values come from the string map, not from the raw arguments. Protobuf
                    // setters reject null, so a call without "symbol" or "expiration" fails here
                    // rather than with an error result.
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
                    // is numeric. The value is cast directly to Integer.
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This overrides any "client" argument sent by the caller.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    // A missing required key fails in the protobuf setter, as in the trade tool.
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
                    // only when they are non-null. The numeric fields are cast to Integer.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // The caller cannot set "client", because this put comes last.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // The optional numeric fields are cast to Integer from the raw arguments.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    e -> e.getValue().toString()
                            ));
                    // This overrides any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // The optional numeric fields are cast to Integer from the raw arguments.
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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

}
