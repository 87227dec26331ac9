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
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCP tool specifications for the option snapshot greeks endpoints. Every tool follows
 * the same steps: take the session from the auth token provider, copy the caller's arguments into
 * the query info, build the typed request, then call the gRPC stub with a GrpcMcpBridge that
 * writes into the tool result.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;
    /**
     * Stub type used to send each tool's request; responses go to the GrpcMcpBridge passed with
     * the call rather than being returned from it.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the caller's arguments, so "client" is always "MCP" even if the
                    // caller passed its own "client".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // The schema declares max_dte and strike_range as "number", but this cast
                    // accepts only an Integer. A fractional value such as 2.5, or a whole value
                    // decoded as Long or Double, causes a ClassCastException.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte((Integer)arguments.get("max_dte"));
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((Integer)arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This replaces any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // max_dte and strike_range must arrive as Integer despite the "number" schema
                    // type, or the cast fails.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte((Integer)arguments.get("max_dte"));
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((Integer)arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // "client" is always forced to "MCP".
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // The cast requires an Integer; a fractional number causes a
                    // ClassCastException.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte((Integer)arguments.get("max_dte"));
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((Integer)arguments.get("strike_range"));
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
                    Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // "client" is set after the caller's arguments, so it always wins.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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
                    // Only Integer values pass these casts, even though the schema allows any
                    // number.
                    if(arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte((Integer)arguments.get("max_dte"));
                    if(arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((Integer)arguments.get("strike_range"));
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

}
