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
 * Builds the MCP tool specifications that forward tool calls to the gRPC terminal service through
 * the async stub, one builder method per endpoint.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;

    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Builds the option_history_trade_greeks_first_order tool. Only symbol and expiration are
     * required. Time, rate type and version fall back to defaults, and every other field is left
     * unset when absent.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksFirstOrderTool() {
        // The schema types max_dte and strike_range as JSON numbers, but the handler casts them to
        // Integer.
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"max_dte\": { \"type\":\"number\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculates gr"
            + "eeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- The underlyin"
            + "g price represents whatever the last underlying price was at the ``timestamp`` field. You can read"
            + " more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html"
            + ").\n- Multi-day requests are limited to 1 month of data, and must specify an expiration.\n\n        "
            + "    Returns first order trade greeks for an option contract\n\n            Returns first order trad"
            + "e greeks for an option contract between the specified dates (inclusive)\n\n            Returns first"
            + " order trade greeks for an full chain of option contracts\n\n            Click to open in browser "
            + "(HTML)\n";
        // The handler runs the whole call synchronously and always returns a result. Auth and IO
        // failures are reported with the error flag instead of being thrown.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_greeks_first_order", description, schema)
        , (exchange, arguments) -> {
            logger.debug("option_history_trade_greeks_first_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksFirstOrderRequestQuery.
              newBuilder();
            OptionHistoryTradeGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksFirstOrderRequest.
              newBuilder();
            // Every request carries the terminal's full commit id together with the session token
            // set below.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            // If the auth token cannot be obtained, the call ends with an error result before any
            // request is built or sent.
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every argument is turned into a string with toString(), so a null argument value
            // throws a NullPointerException here, before any request is sent. Keys cannot repeat
            // because they come from a map. A number keeps its Java form, so 5 and 5.0 give
            // different strings.
            Map<String,String> queryParameters = arguments.entrySet().stream().collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // This is put after the arguments are collected, so any "client" argument from the
            // caller is always replaced with "MCP".
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            // symbol and expiration are read from the string map rather than the raw arguments.
            // They are required by the schema, and if one is absent, get returns null and the
            // protobuf setter rejects it.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(queryParameters.get("symbol"))
                .setExpiration(queryParameters.get("expiration"));
            // strike and right are optional. Leaving them out keeps the contract spec at symbol
            // and expiration, which the description says covers all contracts that share them.
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
            McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // A default is used when the key is absent or mapped to null. A caller cannot send an
            // empty time to clear it, because an empty string is not null and is passed through.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                // Any Number type is accepted here and narrowed to float, so a double like
                // 0.123456789 loses precision.
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                // The cast succeeds only when the argument is an Integer instance. Any other
                // Number type, such as a Double, throws ClassCastException, and only IOException
                // is caught below.
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                // Same rule as max_dte: the value must be an Integer instance for this cast to
                // succeed.
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This is the same map added at line 90. Nothing changes it in between, so the second
            // put rewrites the same entries and leaves the query parameters as they were.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                // The bridge was given callToolResultBuilder, so the response content is written
                // into that builder, not returned. getResult() is called for its side effects and
                // exceptions, and its return value is ignored.
                stub.getOptionHistoryTradeGreeksFirstOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the option_history_greeks_second_order tool. It differs from the trade variants by
     * having an interval argument and no max_dte argument.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksSecondOrderTool() {
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"interval\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\",\n" +
            "        \"interval\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculated us"
            + "ing the option and underlying midpoint price. If an interval size is specified (*highly recommende"
            + "d*), the option quote used in the calculation follows the same rules as the [quote](/operations/op"
            + "tion_history_quote.html) endpoint.\n- The underlying price represents whatever the last underlying"
            + " price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [h"
            + "ere](/Articles/Data-And-Requests/Option-Greeks.html).\n- Multi-day requests are limited to 1 month"
            + " of data.\n\n            Returns second order greeks for an option contract\n\n            Click to "
            + "open in browser (HTML)\n\n            Returns second order greeks for an option contract between t"
            + "he specified dates (inclusive)\n\n            Click to open in browser (HTML)\n";
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_second_order", description, schema), (exchange, arguments) ->
        {
            logger.debug("option_history_greeks_second_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksSecondOrderRequestQuery.
              newBuilder();
            OptionHistoryGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksSecondOrderRequest.
              newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // As in the first-order tool, a null argument value throws during this conversion, and
            // the "client" entry put next always replaces any caller value.
            Map<String,String> queryParameters = arguments.entrySet().stream().collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            // The schema marks interval as required, but a missing or null interval still falls
            // back to "1s" here.
            requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            // The value must be an Integer instance, so a non-integer Number throws
            // ClassCastException, which is not caught.
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This repeats the put from line 201 with an unchanged map, so the stored parameters
            // stay the same.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // Results reach callToolResultBuilder through the bridge. An IOException marks the
            // result as an error and appends its message.
            try {
                stub.getOptionHistoryGreeksSecondOrder(fullRequestBuilder.build(), bridge);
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
     * Builds the option_history_trade_greeks_second_order tool. Its arguments, defaults and error
     * handling match the first-order trade tool; only the request types and stub method differ.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksSecondOrderTool() {
        String schema = "{\n" +
            "    \"type\": \"object\",\n" +
            "    \"properties\"" +
            ": {\n" +
            "        \"date\": { \"type\":\"string\" },\n" +
            "        \"symbol\": { \"type\":\"string\" },\n" +
            "        \"expiration\": { \"type\":\"string\" },\n" +
            "        \"strike\": { \"type\":\"string\" },\n" +
            "        \"right\": { \"type\":\"string\" },\n" +
            "        \"start_time\": { \"type\":\"string\" },\n" +
            "        \"end_time\": { \"type\":\"string\" },\n" +
            "        \"annual_dividend\": { \"type\":\"number\" },\n" +
            "        \"rate_type\": { \"type\":\"string\" },\n" +
            "        \"rate_value\": { \"type\":\"number\" },\n" +
            "        \"version\": { \"type\":\"string\" },\n" +
            "        \"max_dte\": { \"type\":\"number\" },\n" +
            "        \"strike_range\": { \"type\":\"number\" },\n" +
            "        \"start_date\": { \"type\":\"string\" },\n" +
            "        \"end_date\": { \"type\":\"string\" }\n" +
            "        },\n" +
            "    \"required\": [\n" +
            "        \"symbol\",\n" +
            "        \"expiration\"\n" +
            "        ]\n" +
            "}\n";
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculates gr"
            + "eeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- The underlyin"
            + "g price represents whatever the last underlying price was at the ``timestamp`` field. You can read"
            + " more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html"
            + ").\n- Multi-day requests are limited to 1 month of data, and must specify an expiration.\n\n        "
            + "    Returns second order trade greeks for an option contract\n\n            Returns second order tra"
            + "de greeks for an option contract between the specified dates (inclusive)\n\n            Returns secon"
            + "d order trade greeks for an full chain of option contracts\n\n            Click to open in browser"
            + " (HTML)\n";
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_greeks_second_order", description, schema), (exchange
          , arguments) -> {
            logger.debug("option_history_trade_greeks_second_order:");
            arguments.forEach((key, value) ->
                logger.debug("\t{}: {}", key, value));
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksSecondOrderRequestQuery.
              newBuilder();
            OptionHistoryTradeGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.
              newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // A null argument value makes toString() throw here. The "client" value is then forced
            // to "MCP".
            Map<String,String> queryParameters = arguments.entrySet().stream().collect(Collectors.
              toMap(Map.Entry::getKey, e -> e.getValue().toString()));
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
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
            }
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
            }
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            // The value must be an Integer instance, since other Number types fail this cast and
            // are not caught.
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
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // This repeats the earlier put with the same map, so the query parameters are not
            // changed.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // Only IOException is turned into an error result, and the bridge fills the builder on
            // success.
            try {
                stub.getOptionHistoryTradeGreeksSecondOrder(fullRequestBuilder.build(), bridge);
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
