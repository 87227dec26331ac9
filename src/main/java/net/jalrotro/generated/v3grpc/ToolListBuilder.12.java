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
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MCP tool specifications, each wiring its arguments into a gRPC
 * request and returning the result.
 */
@ApplicationScoped
public class ToolListBuilder {
    /**
     * Shared by every tool handler; only debug-level output is written, so argument values and
     * failures are invisible at higher log levels.
     */
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * A single Gson instance, used here only to turn an array argument's text back into a list.
     */
    private static final Gson gson = new Gson();

    /**
     * Asked for a session token on every tool call rather than once, so each request carries
     * whatever session is current at call time.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * All tools send their request through this one stub and hand it a bridge that collects the
     * response.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
                    // Collectors.toMap rejects null values, so an argument explicitly set to null
                    // throws here rather than being skipped.
                    Map<String,String> queryParameters = arguments.entrySet().stream().
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the arguments are copied, so a caller-supplied "client" argument
                    // is always replaced by "MCP".
                    queryParameters.put("client", "MCP");
                    // Query parameters are copied into the query info here and again just before
                    // the build. Both calls add the same map, so the second leaves the entries
                    // unchanged.
                    queryInfoBuilder.putAllQueryParameters(queryParameters);
                    // The contract spec takes the string forms of symbol and expiration. Both are
                    // schema-required, but nothing here checks that they are present before use.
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
                        requestQueryBuilder.setDate(arguments.get("date"));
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
                        // Unlike the dividend and rate fields, this value is read as an Integer
                        // instead of through Number, so the argument's runtime type must be
                        // Integer.
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        // Read as an Integer in the same way as max_dte.
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
                    }

        // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        // The optional date-range fields are passed through as strings, with no
                        // format check in this method.
                        requestQueryBuilder.setStartDate(arguments.get("start_date"));
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate(arguments.get("end_date"));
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
                    // null-valued argument throws here as well.
                    Map<String,String> queryParameters = arguments.entrySet().stream().
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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
                    // Created before the required-field checks because those checks return results
                    // built from it.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate(arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate(arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "time_of_day" (string)
                    if (arguments.get("time_of_day") != null) {
                        // time_of_day is passed as given. The description ties it to an ET time of
                        // day, but no conversion happens here.
                        requestQueryBuilder.setTimeOfDay(arguments.get("time_of_day"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "max_dte" (number)
                    if (arguments.get("max_dte") != null) {
                        // As in the greeks tool, max_dte and strike_range must arrive as Integer
                        // values.
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                    // The same flattening applies; the query parameters mirror the raw arguments
                    // plus "client".
                    Map<String,String> queryParameters = arguments.entrySet().stream().
                        collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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
                    // Shared by the early error returns and by the bridge.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Handle "start_date" (string)
                    if (arguments.get("start_date") != null) {
                        requestQueryBuilder.setStartDate(arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "end_date" (string)
                    if (arguments.get("end_date") != null) {
                        requestQueryBuilder.setEndDate(arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "time_of_day" (string)
                    if (arguments.get("time_of_day") != null) {
                        // A missing time_of_day returns an error result with no message, the same
                        // as the trade tool.
                        requestQueryBuilder.setTimeOfDay(arguments.get("time_of_day"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }

        // Handle "max_dte" (number)
                    if (arguments.get("max_dte") != null) {
                        requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                    }

        // Handle "strike_range" (number)
                    if (arguments.get("strike_range") != null) {
                        requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                    Map<String,String> queryParameters = arguments.entrySet().stream().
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
                    Map<String,String> queryParameters = arguments.entrySet().stream().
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

}
