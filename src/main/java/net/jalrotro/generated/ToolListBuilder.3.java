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
 * Builds the MCP tool specifications for the stock and option query tools, each wiring
 * its arguments into a gRPC request and its response into a tool result.
 */
@ApplicationScoped
public class ToolListBuilder {
    /**
     * Asked on every tool call, so a token failure stops only that call and never the building of
     * the tool list.
     */
    private final AuthTokenProvider authTokenProvider;

    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    /**
     * Shared by every handler to parse array arguments. Each call only reads through it.
     */
    private static final Gson gson = new Gson();

    /**
     * Builds the stock_at_time_quote tool. It needs symbol, start_date, end_date and time_of_day,
     * and venue is optional.
     */
    private McpServerFeatures.SyncToolSpecification buildStockAtTimeQuoteTool() {
        // The "required" list here tells the client what to send. The handler still checks each
        // required key itself and fails the call when one is missing.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "venue": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day"
                        ]
                }
                """;
        var description = "        #### Real-time request:\n" +
                "  - Subscription tier standard or higher will default to NQB.\n" +
                "  - Real-time last BBO quote at-time_of_day-time from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).\n" +
                "  - 15-minute delayed NBBO quote at-time_of_day-time from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.jalrotro.net/subscribe.html#stocks) subscription.\n" +
                "\n" +
                "#### Historical request:\n" +
                "  Returns the last NBBO quote reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.\n" +
                "\n" +
                "            Returns the last quote for a given symbol between specified dates (inclusive) with a one minute interval\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_at_time_quote",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("stock_at_time_quote:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final StockAtTimeQuoteRequest.Builder requestBuilder = StockAtTimeQuoteRequest.newBuilder();
                    // Sent with every request so the server can tell which terminal build made it.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // A token failure returns an error result straight away, so a request
                        // without a token is never sent.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Every argument is sent as a string as well as through its typed setter
                        // below. Collectors.toMap throws a NullPointerException on a null value,
                        // so an argument given as JSON null fails here, before the null checks
                        // below are reached.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        // Added after the copy, so a caller's own "client" argument is always
                        // overwritten with "MCP".
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // A missing required argument gives an error result with no text content, and
                    // no request is sent.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a string. A number or boolean sent for this key throws a
                    // ClassCastException instead of giving an error result.
                    requestBuilder.setSymbol((String) arguments.get("symbol"));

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

                    // With no venue given, the request uses "nqb". Only the typed field gets this
                    // default. The query-parameter map keeps no venue key.
                    requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                    // The bridge writes the streamed response into callToolResultBuilder, so the
                    // same builder is returned whether the call succeeds or fails.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getStockAtTimeQuote(requestBuilder.build(), bridge);
                        // Blocks until the stream ends. An IOException from this wait becomes an
                        // error result that carries the exception message.
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_list_symbols tool. It takes no arguments, so apart from an auth failure it
     * always makes the call.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListSymbolsTool() {
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        },
                    "required": [
                        ]
                }
                """;
        var description = "A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.\n" +
                "\n" +
                "    List all symbols for options\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_symbols",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_symbols:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListSymbolsRequest.Builder requestBuilder = OptionListSymbolsRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionListSymbols(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_list_dates tool. The contract is sent as a ContractSpec built from the
     * string form of the arguments.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListDatesTool() {
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "request_type": { "type": "string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "request_type",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = "        Lists all dates of data that are available for an option with a given symbol, request type, and expiration.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all dates for an option quote for a given symbol and expiration date\n" +
                "\n" +
                "            List all dates for an option trade for a given symbol with any expiration date\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_dates",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_dates:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListDatesRequest.Builder requestBuilder = OptionListDatesRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    // Declared outside a nested block, unlike in the other handlers, because the
                    // ContractSpec below reads from it.
                    Map<String, String> queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    {
                        // Uses the string values, so a non-string symbol or expiration is sent as
                        // its toString() form. If symbol or expiration is missing, get() returns
                        // null and the protobuf setter throws before the request_type check runs.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                        .setSymbol(queryParameters.get("symbol"))
                                                .setExpiration(queryParameters.get("expiration"));
                        // Strike and right are optional. When absent, they are left unset rather
                        // than set to an empty value.
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        requestBuilder.setContractSpec(contractSpecBuilder.build());
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Checked only after the ContractSpec is built, so a missing request_type is
                    // reported only once symbol and expiration are present.
                    if (arguments.get("request_type") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setRequestType((String) arguments.get("request_type"));

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionListDates(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_list_expirations tool. Here symbol is a JSON array of strings, not a
     * single string.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListExpirationsTool() {
        String schemaJson = """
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
        var description = "        Lists all dates of expirations that are available for an option with a given symbol.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all expirations for an option with a given symbol\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_expirations",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_expirations:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListExpirationsRequest.Builder requestBuilder = OptionListExpirationsRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    {
                        // Reparses the argument's toString() as JSON. For example, a list holding
                        // AAPL and SPY prints as [AAPL, SPY], which Gson's lenient parsing reads
                        // back as ["AAPL", "SPY"]. The raw List is not checked, so non-string
                        // elements pass through it.
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionListExpirations(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_list_strikes tool. It takes an array of symbols and a single expiration
     * string.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListStrikesTool() {
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } },
                        "expiration": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = "        Lists all strikes that are available for an option with a given symbol and expiration date.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all strikes for an option with a given symbol and expiration date\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_strikes",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_strikes:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListStrikesRequest.Builder requestBuilder = OptionListStrikesRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    {
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    // Checked after the symbols are already added. A missing expiration still
                    // returns before any request is sent.
                    if (arguments.get("expiration") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setExpiration((String) arguments.get("expiration"));

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionListStrikes(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_list_contracts tool. Here symbol is optional and only request_type and
     * date are required.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListContractsTool() {
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "request_type": { "type": "string" },
                        "symbol": { "type":"array", "items": { "type": "string" } },
                        "date": { "type":"string" }
                        },
                    "required": [
                        "request_type",
                        "date"
                        ]
                }
                """;
        var description = "        Lists all contracts that were traded or quoted on a particular date.\n" +
                "\n" +
                "If the ``symbol`` parameter is specified, the returned contracts will be filtered to match the symbol.\n" +
                "Multiple symbols can be specified by separating them with commas such as ``symbol=AAPL,SPY,AMD``\n" +
                "This endpoint is updated real-time.\n" +
                "\n" +
                "            List all contracts for an option trade with a given date\n" +
                "\n" +
                "            List all contracts for an option quote with a given symbol and date\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_contracts",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_contracts:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListContractsRequest.Builder requestBuilder = OptionListContractsRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    if (arguments.get("request_type") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setRequestType((String) arguments.get("request_type"));

                    // Symbol is optional. When it is absent, no symbols are added and the symbol
                    // list stays empty.
                    if (arguments.get("symbol") != null) {
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setDate((String) arguments.get("date"));

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionListContracts(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

    /**
     * Builds the option_snapshot_ohlc tool. Symbol and expiration are required, while strike and
     * right narrow the result to one contract when given.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotOhlcTool() {
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = "        - Retrieve a real-time last ohlc of an option contract for the trading day.\n" +
                "- You might need to change the default expiration date to a different date if it is past the current date.\n" +
                "\n" +
                "            Returns OHLC for a given option contract\n" +
                "\n" +
                "            Returns OHLC for all option contracts\n";
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_ohlc",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_ohlc:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionSnapshotOhlcRequest.Builder requestBuilder = OptionSnapshotOhlcRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    Map<String, String> queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    {
                        // As in option_list_dates, a missing symbol or expiration makes the
                        // protobuf setter throw here, because this tool has no explicit null
                        // check.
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
                    }
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        stub.getOptionSnapshotOhlc(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                }
        );
        return toolSpec;
    }

}
