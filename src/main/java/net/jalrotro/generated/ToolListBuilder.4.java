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
 * Builds the MCP tool specifications for the option snapshot endpoints. Each tool's handler turns
 * the caller's arguments into the matching gRPC request and sends it through the shared stub. It
 * then returns whatever the bridge collected as the tool result. The handlers share one layout:
 * auth token, query parameters, contract spec, optional extras, then the call.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    /**
     * Asked for a fresh token on every tool call, not once per builder. A token that expires
     * between calls is therefore picked up again on the next call.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * The one asynchronous stub shared by all handlers. Each call gets its own bridge as the
     * response observer, so calls do not share result state.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Tool for the last trade of one option contract, or of many when strike or right is left out.
     * Only symbol and expiration are required by the schema. Strike and right are set on the
     * contract spec only when the caller supplied them.
     */
    private SyncToolSpecification buildOptionSnapshotTradeTool() {

        // Every property is typed as a string, strike included, so callers pass values such as
        // "150" rather than numbers. The same strings go unchanged into both the query map and the
        // contract spec.
        String schema = """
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
        // This text is sent to the MCP client as the tool description. It is guidance for the
        // caller and is not checked by the handler.
        String description = """
                        - Retrieve the real-time last trade of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns last trade for an option contract

                            Returns last trade for all option contracts with an expiration of 2026-01-16
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_trade", description, schema),
                (exchange, arguments) -> {

                    // Argument values are logged at debug level. The auth token is never part of
                    // the arguments, so it does not appear in these lines.
                    logger.debug("{}:", "option_snapshot_trade");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotTradeRequest.newBuilder();
                    // Every request carries the build's full commit id, alongside the token and
                    // parameters.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // The token is fetched before anything else is built. If it fails, the handler
                    // returns an error result holding only the exception message, and no request
                    // is sent.
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Every argument value is turned into a string with toString, so a number from
                    // the client arrives as text, for example 0.5 becomes "0.5". A null argument
                    // value would throw here before any request is made. Keys cannot repeat
                    // because they come from a map, so toMap never has to merge.
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This is added after the caller's arguments, so it always overrides any
                    // "client" argument the caller passed. It relies on the collected map
                    // accepting put.
                    queryParameters.put("client", "MCP");

                    // The whole map is copied into the request, including strike and right, even
                    // though they are also placed on the contract spec below.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // If symbol or expiration is missing, get returns null. The protobuf setter
                    // then throws NullPointerException. The schema marks both as required for this
                    // reason.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // The check uses containsKey rather than a null test. A key that is present
                    // always has a non-null string value after the toMap step above.
                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    // The bridge writes the response into callToolResultBuilder, so the builder
                    // must exist before the stub call. The bridge formats results as JSON.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // getResult is called after the stub call so the handler returns the
                        // collected output, not an empty builder.
                        stub.getOptionSnapshotTrade(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

    /**
     * Same flow as the trade tool, but it asks for the last NBBO quote. The schema and the
     * optional strike and right handling are identical.
     */
    private SyncToolSpecification buildOptionSnapshotQuoteTool() {

        String schema = """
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
        String description = """
                        - Retrieve a real-time last NBBO quote of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns last NBBO quote for an option contract

                            Returns last NBBO quote for all option contracts
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_quote", description, schema),
                (exchange, arguments) -> {

                    logger.debug("{}:", "option_snapshot_quote");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotQuoteRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    requestBuilder.putAllQueryParameters(queryParameters);
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionSnapshotQuote(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

    /**
     * Same flow as the trade tool, but it returns the last open interest message. Arguments are
     * handled identically.
     */
    private SyncToolSpecification buildOptionSnapshotOpenInterestTool() {

        String schema = """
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
        String description = """
                        - Retrieve the last open interest message of an option contract.
                - Open interest is reported around 06:30 ET every morning by OPRA and reflects the open interest at the of the previous trading day.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns open interest for an option contract

                            Returns open interest for all option contracts
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_open_interest", description, schema),
                (exchange, arguments) -> {

                    logger.debug("{}:", "option_snapshot_open_interest");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    requestBuilder.putAllQueryParameters(queryParameters);
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionSnapshotOpenInterest(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

    /**
     * Snapshot implied volatility tool. On top of the contract spec, it takes optional numeric
     * pricing inputs that are set as typed request fields.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksImpliedVolatilityTool() {

        // The four extra properties are typed as numbers, unlike the contract fields. The handler
        // casts them to Number and would throw ClassCastException if a client sent them as
        // strings.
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
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        Returns implied volatilies calculated using the national best bid, mid, and ask price
                of the option respectively. The underlying price represents whatever the last underlying price was at the
                ``underlying_timestamp`` field. You can read more about how Theta Data calculates greeks
                [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns implied volatility for an option contract

                            Returns implied volatility for all option contracts
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {

                    logger.debug("{}:", "option_snapshot_greeks_implied_volatility");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // The extra numeric arguments also go into this string map through toString,
                    // so they reach the server both as query text and as typed fields.
                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    requestBuilder.putAllQueryParameters(queryParameters);
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    // Fields are only set when a value is present, so an omitted value leaves the
                    // protobuf field at its default. floatValue narrows doubles to float, so
                    // 0.0425 is sent as the nearest float value.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // rate_type is always set and falls back to "sofr" when absent. A non-string
                    // value fails the String cast.
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionSnapshotGreeksImpliedVolatility(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

    /**
     * Snapshot all-greeks tool. Its arguments and request building match the implied volatility
     * tool exactly; only the request type and stub method differ.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksAllTool() {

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
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // The description tells callers they may pass * as expiration. The handler forwards that
        // string unchanged, like any other expiration.
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns all greeks for an option contract

                            Returns all greeks for all option contracts
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_all", description, schema),
                (exchange, arguments) -> {

                    logger.debug("{}:", "option_snapshot_greeks_all");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksAllRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    requestBuilder.putAllQueryParameters(queryParameters);
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    // The same optional numeric handling as the implied volatility tool. Absent
                    // values stay unset, and rate_type defaults to "sofr".
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getOptionSnapshotGreeksAll(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

    /**
     * Snapshot first-order greeks tool. It is built the same way as the all-greeks tool but calls
     * the first-order stub method. The description text is shared with the all-greeks tool apart
     * from its last two lines.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksFirstOrderTool() {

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
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns first order greeks for an option contract

                            Returns first order greeks for all option contracts
                """;
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_first_order", description, schema),
                (exchange, arguments) -> {

                    logger.debug("{}:", "option_snapshot_greeks_first_order");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksFirstOrderRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        String newAuthToken = authTokenProvider.getAuthToken();
                        requestBuilder.setAuthToken(newAuthToken);
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    Map<String, String> queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    requestBuilder.putAllQueryParameters(queryParameters);
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        String s = queryParameters.get("strike");
                        contractSpecBuilder = contractSpecBuilder.setStrike(s);
                    }
                    if (queryParameters.containsKey("right")) {
                        String s = queryParameters.get("right");
                        contractSpecBuilder = contractSpecBuilder.setRight(s);
                    }
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    var callToolResultBuilder = CallToolResult.builder();
                    // The optional pricing inputs follow the same rules as the other greeks tools.
                    // Any Number type is accepted and narrowed to float.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The request built above is passed with a new bridge per call, so results
                        // from concurrent tool calls do not mix.
                        stub.getOptionSnapshotGreeksFirstOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
        return tool;
    }

}
