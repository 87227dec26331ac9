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
 * Builds MCP tool specifications, each of which turns tool arguments into a gRPC request on the
 * ThetaTerminal stub. Results and errors are returned as CallToolResult objects. A failure
 * reported as a result goes back to the client instead of being thrown.
 */
@ApplicationScoped
public class ToolListBuilder {

    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Tool for second order greeks on trades. It takes no interval argument; date, symbol and
     * expiration are required, and the rest fall back to defaults or stay unset.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksSecondOrderTool() {
        final String schema = """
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
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns second order trade greeks for an option contract

                            Returns second order trade greeks for an full chain of option contracts
                """;
        // The handler rebuilds the request from scratch on every call. The only state shared
        // between calls is the token provider and the stub.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_second_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_second_order:");
                    // Logs every argument value at debug level, including any sensitive ones the
                    // caller passes.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryTradeGreeksSecondOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.newBuilder();
                    // Each request carries this build's commit id.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        // An auth failure ends the call before any request is sent, and the
                        // exception message becomes the error text.
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // Added after the caller's arguments, so it overwrites any "client" value the
                    // caller supplied. Every request from this tool carries client=MCP.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Symbol and expiration are read from the string map, not from the raw
                    // arguments. A missing key yields null, and that null goes straight into the
                    // ContractSpec builder; nothing in this method checks either field first.
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    // Strike and right are optional. When they are omitted, the ContractSpec names
                    // only symbol and expiration, which matches the description's "full chain"
                    // case.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // This is a hard cast. A "date" sent as a JSON number passes the null check
                    // but throws ClassCastException here, and the IOException handler below does
                    // not catch it.
                    requestBuilder.setDate((String) arguments.get("date"));
                    // Defaults span 09:30:00 to 16:00:00 when the caller omits start_time or
                    // end_time. The same cast rule applies: a non-string value throws.
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Any JSON number is accepted and narrowed to float. For example, 0.123456789
                    // becomes roughly 0.12345679. When the value is absent, the field is left
                    // unset rather than zeroed.
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // Defaults to "sofr" when rate_type is omitted. Unlike the numeric fields,
                    // this one is always set.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    // The bridge is handed the same result builder that is returned below. Output
                    // the bridge writes into it becomes the tool result, together with anything
                    // added in the catch block.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The bridge is the response observer for this call. getResult's return
                        // value is ignored, because the content is read from callToolResultBuilder
                        // instead.
                        this.stub.getOptionHistoryTradeGreeksSecondOrder(requestBuilder.build(), bridge);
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
     * Interval-based third order greeks. It has the same argument handling as the trade tools,
     * plus "interval".
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksThirdOrderTool() {
        final String schema = """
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
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns third order greeks for an option contract
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_third_order:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryGreeksThirdOrderRequest.Builder requestBuilder = OptionHistoryGreeksThirdOrderRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // This overwrites any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // Same cast and null rules as in the other tools: "date" must be a string, and
                    // a missing "date" returns an error with no text.
                    requestBuilder.setDate((String) arguments.get("date"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // The schema lists "interval" as required, but the handler never rejects its
                    // absence; it substitutes "1s" instead.
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The bridge fills the shared builder. Only IOException becomes an error
                        // result.
                        this.stub.getOptionHistoryGreeksThirdOrder(requestBuilder.build(), bridge);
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
     * Trade-based third order greeks. Its argument handling is identical to the second order trade
     * tool, and it has no interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksThirdOrderTool() {
        final String schema = """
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
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns third order trade greeks for an option contract

                            Returns third order trade greeks for an full chain of option contracts
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_third_order:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryTradeGreeksThirdOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // This overwrites any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The hard cast means a non-string "date" throws ClassCastException instead of
                    // producing an error result.
                    requestBuilder.setDate((String) arguments.get("date"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The bridge fills the shared builder. Only IOException becomes an error
                        // result.
                        this.stub.getOptionHistoryTradeGreeksThirdOrder(requestBuilder.build(), bridge);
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
     * Implied volatility at an interval. The handler matches the third order tool, including the
     * "1s" interval fallback despite "interval" being required in the schema.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksImpliedVolatilityTool() {
        final String schema = """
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
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
        final String description = """
                        - Returns implied volatilies calculated using the national best bid, mid, and ask price of the option respectively.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns 5m interval implied volatility for an option contract
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_implied_volatility:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryGreeksImpliedVolatilityRequest.Builder requestBuilder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // This overwrites any caller-supplied "client" value.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setDate((String) arguments.get("date"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // When "interval" is absent, it falls back to "1s".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The bridge fills the shared builder. Only IOException becomes an error
                        // result.
                        this.stub.getOptionHistoryGreeksImpliedVolatility(requestBuilder.build(), bridge);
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
