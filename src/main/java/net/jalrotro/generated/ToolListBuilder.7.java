package net.jalrotro.generated;

import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;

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
 * Builds the MCP tool specifications that turn tool-call arguments into gRPC requests on the
 * terminal stub. Each tool returns its results, or an error, as a CallToolResult.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private final AuthTokenProvider authTokenProvider;
    /**
     * This stub is shared by every tool handler, so calls from concurrent tool invocations go
     * through the same stub.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Builds the tool that returns trade greeks for one contract or a full chain. The argument
     * handling matches the other tools here, except that there is no interval.
     */
    private SyncToolSpecification buildOptionHistoryTradeGreeksAllTool()
    {
        // The schema lists date, symbol and expiration as required. Numeric inputs are declared as
        // JSON numbers because the handler casts them to Number.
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
                
                            Returns all trade greeks for an option contract
                
                            Returns all trade greeks for an full chain of option contracts
                """;
        // The handler runs once per tool call. It builds a fresh request and result builder each
        // time, so no state is shared between calls.
        return new SyncToolSpecification(
            new Tool("option_history_trade_greeks_all", description, schema),
            (sce, arguments) -> {
                logger.debug("option_history_trade_greeks_all:");
                // Arguments are logged at debug level, one key per line.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryTradeGreeksAllRequest.Builder requestBuilder =
                    OptionHistoryTradeGreeksAllRequest.newBuilder();
                // Every request carries the running build's commit id alongside the auth token.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is resolved before any argument is read. A token failure returns an
                    // error carrying the exception message, and no request is built or sent.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                // Every argument value is turned into a string with toString, so numbers such as
                // annual_dividend reach the query map in Java's own form (0.5 stays "0.5", an
                // integer 2 stays "2"). Collectors.toMap throws a NullPointerException for a null
                // value, so an argument present with a null value fails the call before any
                // request is sent.
                final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                // Any caller argument named "client" is overwritten here, so the backend always
                // sees "MCP" as the client for requests made through these tools.
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                // symbol and expiration are read from the stringified map. They are marked
                // required in the schema, but if either is absent, get returns null and the setter
                // receives null.
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                // strike and right are optional. Leaving them unset lets the request cover every
                // contract with the given symbol and expiration, which is the full-chain case in
                // the description.
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                // This check runs after the query map and contract spec are built, so a missing
                // date costs that work first. The error result returned here carries no text
                // content, so the caller gets an error flag with no message.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));
                // The cast to String throws ClassCastException when the caller sends a non-string
                // start_time, even though the schema declares it a string; when it is absent, the
                // default is used.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                // When rate_type is absent, "sofr" is sent as the default, so the request always
                // has a rate type.
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                // The bridge writes into the same callToolResultBuilder returned below. Its
                // results and the IOException text therefore end up in one result.
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    this.stub.getOptionHistoryTradeGreeksAll(requestBuilder.build(), bridge);
                    // getResult is called for its effect on the builder; its return value is not
                    // used.
                    bridge.getResult();
                } catch (IOException ioe) {
                    // Only IOException is turned into an error result. Other runtime exceptions
                    // from the stub or bridge propagate out of the handler.
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds the first-order greeks tool. Unlike the trade tools, it takes an interval, which is
     * required in the schema.
     */
    private SyncToolSpecification buildOptionHistoryGreeksFirstOrderTool()
    {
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
                
                            Returns first order greeks for an option contract
                """;
        return new SyncToolSpecification(
            new Tool("option_history_greeks_first_order", description, schema),
            (sce, arguments) -> {
                logger.debug("option_history_greeks_first_order:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryGreeksFirstOrderRequest.Builder requestBuilder =
                    OptionHistoryGreeksFirstOrderRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // interval is required by the schema, yet "1s" is still used as a fallback if it
                // is absent.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    this.stub.getOptionHistoryGreeksFirstOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds the first-order trade greeks tool. Its argument handling is the same as the
     * all-greeks trade tool, with no interval.
     */
    private SyncToolSpecification buildOptionHistoryTradeGreeksFirstOrderTool()
    {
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
                
                            Returns first order trade greeks for an option contract
                
                            Returns first order trade greeks for an full chain of option contracts
                """;
        return new SyncToolSpecification(
            new Tool("option_history_trade_greeks_first_order", description, schema),
            (sce, arguments) -> {
                logger.debug("option_history_trade_greeks_first_order:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryTradeGreeksFirstOrderRequest.Builder requestBuilder =
                    OptionHistoryTradeGreeksFirstOrderRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    this.stub.getOptionHistoryTradeGreeksFirstOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds the second-order greeks tool. Its inputs, defaults and error paths are the same as
     * the first-order greeks tool; only the request type and stub method differ.
     */
    private SyncToolSpecification buildOptionHistoryGreeksSecondOrderTool()
    {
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
                
                            Returns second order greeks for an option contract
                """;
        return new SyncToolSpecification(
            new Tool("option_history_greeks_second_order", description, schema),
            (sce, arguments) -> {
                logger.debug("option_history_greeks_second_order:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryGreeksSecondOrderRequest.Builder requestBuilder =
                    OptionHistoryGreeksSecondOrderRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate(arguments.get("date"));
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // As with first order, "1s" is used when interval is absent.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    this.stub.getOptionHistoryGreeksSecondOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                return callToolResultBuilder.build();
            }
        );
    }

}
