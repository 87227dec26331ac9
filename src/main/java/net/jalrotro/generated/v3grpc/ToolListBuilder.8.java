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
 * Spring-free CDI bean that builds the MCP tool specifications for the option history gRPC calls.
 * Each builder pairs a JSON input schema and a description with a handler that turns MCP arguments
 * into one gRPC request.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
                        // "true". Collectors.toMap throws on a null value, so an argument
                        // explicitly passed as JSON null fails here rather than being skipped.
                        var queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // The "client" entry is added after the user arguments. A user-supplied
                        // "client" argument is therefore overwritten with "MCP".
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

                        // Symbol and expiration are read from the stringified map, not from the
                        // raw arguments, so a non-string value is accepted here in its toString()
                        // form. A missing key yields null for these setters.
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
                        // max_dte and strike_range are declared as JSON "number" but are cast to
                        // Integer. They only pass when the value was parsed as a whole number.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                        // null value makes toMap throw.
                        var queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after the copy, so "client" is always "MCP" in the sent
                        // parameters.
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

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
                        // These values must be whole JSON numbers because of the Integer casts.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                        // null value causes toMap to throw.
                        var queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after copying the user arguments, so it overrides any "client"
                        // key they carried.
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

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
                            requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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
                        // value makes toMap throw.
                        var queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e.getValue().toString()
                        ));
                        // This runs after the copy, so "client" is forced to "MCP".
                        queryParameters.put("client", "MCP");
                        queryInfoBuilder.putAllQueryParameters(queryParameters);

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
                        // These values must be whole JSON numbers because of the Integer casts.
                        if (arguments.get("max_dte") != null) {
                            requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
                        }
                        if (arguments.get("strike_range") != null) {
                            requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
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

}
