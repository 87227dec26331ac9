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
 * Application-scoped bean that builds one MCP tool specification per gRPC history endpoint. Each
 * tool reads the MCP call arguments, builds a request for one stub method, and returns the reply
 * as a CallToolResult.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;
    /**
     * The stub is shared by every tool handler built here. All calls go through this one channel
     * and carry the auth session read at call time.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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

        // The handler runs on every tool call. It either returns early with an error result when
        // no auth token can be had, or returns whatever the bridge and the IOException path wrote
        // into callToolResultBuilder.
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

                    // Collectors.toMap throws NullPointerException on a null value. An argument
                    // present with a JSON null therefore fails here, even though the typed reads
                    // below tolerate null.
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This entry is added after the caller's arguments are copied, so it replaces
                    // any "client" argument the caller sent.
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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

                    // The direct int cast succeeds only when the value is an Integer. The schema
                    // types strike_range as "number", so the cast depends on how the client
                    // encodes it.
                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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

                    // max_dte uses the same direct int cast as strike_range, so it is set only
                    // when the value arrives as an Integer.
                    if (arguments.get("max_dte") != null) requestQueryBuilder.setMaxDte((int) arguments.get("max_dte"));
                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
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

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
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

                    if (arguments.get("strike_range") != null) requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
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

}
