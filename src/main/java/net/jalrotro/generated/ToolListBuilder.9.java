package net.jalrotro.generated;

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
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one MCP tool specification per terminal endpoint. Every handler follows the same order:
 * log the arguments, stamp the build commit and auth token, copy all arguments into query
 * parameters, fill the typed request fields, then stream the gRPC response into a shared result
 * builder.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * A single shared Gson instance is used only to reparse the symbol array arguments.
     */
    private static final Gson gson = new Gson();
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksImpliedVolatilityTool() {
        var schema = """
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
        var description = """
                        - Returns implied volatilies calculated using the trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns implied volatility for an option contract
                """;
        // The tool name, description and schema advertised here must match the arguments the
        // handler reads. A schema field the handler ignores still reaches the query parameters.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_history_trade_greeks_implied_volatility", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_trade_greeks_implied_volatility:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();
                // Every request carries the full commit id of the running build.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // An AuthException ends the call before any request field is filled and
                    // returns its message as an error result.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Collectors.toMap throws on a null value, so an argument sent with an explicit
                // null fails here before any required-field check below runs. Every value is
                // stringified, so numbers and lists reach the query parameters as their toString
                // text.
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Put after the copy, so a caller-supplied "client" argument is always replaced by
                // "MCP".
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Symbol and expiration are read from the stringified map rather than from
                        // the raw arguments. This block runs before the date check, so it relies
                        // on the schema's required fields being present.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                // Strike and right are optional in the schema and are set only when the caller
                // supplied them. Otherwise the contract spec leaves them unset.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // A missing required field returns an error result with no text content. Contract
                // and query fields set above are discarded with the request.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The cast assumes the schema's string type. A non-string date throws
                // ClassCastException instead of returning an error result.
                requestBuilder.setDate((String) arguments.get("date"));
                // Without a start_time and end_time, the window defaults to 09:30:00 to 16:00:00.
                // For example, passing only a date queries that full session for the day.
                requestBuilder.setStartTime(Objects.requireNonNullElse((String) arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime(Objects.requireNonNullElse((String) arguments.get("end_time"), "16:00:00"));
                // Annual dividend and rate value are narrowed from the JSON number to float, so a
                // double such as 0.0525 is stored with float precision. When absent they stay
                // unset on the request.
                if (arguments.get("annual_dividend") != null) {
                            requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                }
                // Rate type defaults to "sofr" when not supplied. rate_value stays independent and
                // is set only when given.
                requestBuilder.setRateType(Objects.requireNonNullElse((String) arguments.get("rate_type"), "sofr"));
                if (arguments.get("rate_value") != null) {
                            requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                }  
                // The bridge writes the response into callToolResultBuilder as JSON, so the
                // builder returned below carries whatever the stream produced.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                // An IOException from the call or from getResult marks the result as an error and
                // appends the exception message. Content the bridge added earlier stays in the
                // builder.
                try {
                    stub.getOptionHistoryTradeGreeksImpliedVolatility(requestBuilder.build(), bridge);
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
     * Tool for the last option trade at a time of day across a date range. Symbol and expiration
     * feed the contract spec, and strike and right are optional.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeTradeTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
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
        var description = """
                        - Returns the last trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
                - Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
                - Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
                - The ``time_of_day``parameter represents the 00:00:00.000 ET that the trade should be provided for.
                
                            Returns the last trade for an option contract
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_at_time_trade", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_at_time_trade:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionAtTimeTradeRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // start_date, end_date and time_of_day are checked in that order. The first
                // missing one returns an empty error result, and the later ones are not examined.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setStartDate((String) arguments.get("start_date"));
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setEndDate((String) arguments.get("end_date"));
                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // time_of_day is passed as the caller's string without parsing. Its format is left
                // to the terminal.
                requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                  
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getOptionAtTimeTrade(requestBuilder.build(), bridge);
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
     * Same argument handling as option_at_time_trade, but it calls the quote endpoint.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeQuoteTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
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
        var description = """
                        - Returns the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
                - The ``time_of_day``parameter represents the 00:00:00.000 ET that the quote should be provided for.
                
                            Returns the last quote for an option contract
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_at_time_quote", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_at_time_quote:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionAtTimeQuoteRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // The required-field checks run in the same order as in the trade tool. The first
                // missing field ends the call with an empty error result.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setStartDate((String) arguments.get("start_date"));
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setEndDate((String) arguments.get("end_date"));
                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                  
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getOptionAtTimeQuote(requestBuilder.build(), bridge);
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
     * Takes no arguments. Any extra keys the caller sends still pass into the query parameters
     * together with client=MCP.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListSymbolsTool() {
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
                A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.
                
                    List all symbols for indices
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_list_symbols", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_list_symbols:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexListSymbolsRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getIndexListSymbols(requestBuilder.build(), bridge);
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
     * symbol is a JSON array in the schema, so it is set as a repeated field rather than a single
     * value.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListDatesTool() {
        var schema = """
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
        var description = """
                Lists all dates of data that are available for a index with a given request type and symbol. This endpoint is updated overnight.
                
                    List all dates for a index for a given symbol
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_list_dates", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_list_dates:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexListDatesRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // Checked only after the query parameters are built, so a present symbol is also
                // copied there in its toString form.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The list is rebuilt by Gson from the argument's toString text, and the unchecked
                // List.class parse is assigned to List<String>. Elements that Gson reads as
                // non-strings would fail when addAllSymbol stores them.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getIndexListDates(requestBuilder.build(), bridge);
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
     * Real-time OHLC snapshot for one or more index symbols. The symbol handling is the same as in
     * index_list_dates.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotOhlcTool() {
        var schema = """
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
        var description = """
                        - Retrieves the real-time current day OHLC.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns OHLC for a given index price change
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_snapshot_ohlc", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_snapshot_ohlc:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexSnapshotOhlcRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Same toString-and-reparse path as index_list_dates. An empty array produces a
                // request with no symbols.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getIndexSnapshotOhlc(requestBuilder.build(), bridge);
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
     * Last-price snapshot for one or more index symbols, following the same flow as
     * index_snapshot_ohlc.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotPriceTool() {
        var schema = """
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
        var description = """
                        - Retrieves a real-time last index price.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns last index price
                """;
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_snapshot_price", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_snapshot_price:");
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexSnapshotPriceRequest.newBuilder();
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Same Gson reparse of the symbol list as the other index tools.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    stub.getIndexSnapshotPrice(requestBuilder.build(), bridge);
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
