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

// Builds the MCP tool specifications for the option history greeks tools, which map tool arguments
// onto gRPC request messages and run them through the streaming stub.
@ApplicationScoped
public class ToolListBuilder {

    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Builds the Option History Greeks all Tools.
     * <p>
     * Returns all greeks for an option contract
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksAllTool() {
        // Only symbol, expiration and interval are required; every other field is optional and
        // either gets a default below or is left unset in the request.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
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

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data.

                            Returns all greeks for an option contract

                            Click to open in browser (HTML)

                            Returns all greeks for an option contract between the specified dates (inclusive)

                            Click to open in browser (HTML)
                """;

        // The tool name is the key MCP clients call this handler by.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_greeks_all", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_greeks_all:");
            // Every argument is logged at debug level, one line per key.
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksAllRequestQuery.newBuilder();
            OptionHistoryGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryGreeksAllRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                // Every request carries the current session UUID; if no token is available the
                // tool returns an error result straight away and never reaches gRPC.
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Fails before any request message is built, so a missing session never costs a
                // call.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Values are flattened with toString, so a number arrives here as its Java text form.
            // Collectors.toMap throws NullPointerException if any argument value is null.
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            // The "client" marker is added after the caller's arguments, so it overrides a
            // caller-supplied "client" key.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            // symbol and expiration are required by the schema; strike and right are set only when
            // present, otherwise the spec leaves them unset so the request covers every contract
            // sharing symbol and expiration.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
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
            // Defaults make the window 09:30:00 to 16:00:00 when no times are given.
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            // interval is required by the schema, yet the handler still falls back to "1s" if it
            // is missing.
            requestQueryBuilder.setInterval(Objects.requireNonNullElse((String)arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                // The schema types annual_dividend as a JSON number, but this cast succeeds only
                // if the parsed value really is a Float; any other boxed numeric type throws
                // ClassCastException out of the handler.
                requestQueryBuilder.setAnnualDividend((Float)arguments.get("annual_dividend"));
            }
            // The rate type is always sent, defaulting to "sofr"; rate_value is sent only when
            // given.
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                // Same Float cast as annual_dividend: a rate_value parsed as another numeric type
                // throws ClassCastException rather than returning an error result.
                requestQueryBuilder.setRateValue((Float)arguments.get("rate_value"));
            }
            // version is always set, "latest" when absent.
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("strike_range") != null) {
                // The cast to int unboxes only an Integer; a strike_range parsed as a fractional
                // or other boxed number throws ClassCastException.
                requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            // Results are rendered as JSON into the same builder that is returned below, so the
            // bridge and the error path write to one result.
            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            // The same map was already added before the contract spec was built; putting it again
            // replaces each key with an equal value, so the query parameters end up unchanged.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryGreeksAll(fullRequestBuilder.build(), bridge);
                // getResult waits on the bridge, which gathers the streamed responses into
                // callToolResultBuilder; an IOException from it becomes an error result rather
                // than escaping the handler.
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                // On IOException the result is flagged as an error and the exception message is
                // appended as text, on top of anything the bridge already wrote.
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }

            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds the Option History Trade Greeks all Tools.
     * <p>
     * Returns all trade greeks for an option contract Returns all trade greeks for an option contract between the specified dates (inclusive) Returns all trade greeks for an full chain of option contracts
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksAllTool() {
        // No interval property in this schema, and only symbol and expiration are required.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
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

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data, and must specify an expiration.

                            Returns all trade greeks for an option contract

                            Returns all trade greeks for an option contract between the specified dates (inclusive)

                            Returns all trade greeks for an full chain of option contracts

                            Click to open in browser (HTML)
                """;

        // Registered under the name clients use for trade greeks.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_trade_greeks_all", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_trade_greeks_all:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksAllRequestQuery.newBuilder();
            OptionHistoryTradeGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Auth failure short-circuits the tool with its message as the error text.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Same flattening as the other tools: every argument becomes a string, and
            // Collectors.toMap throws NullPointerException if an argument maps to null.
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            // Only symbol and expiration are required here, so omitting strike and right selects
            // the whole chain for that expiration.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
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
            // The trade greeks tool has no interval field; only the time window gets defaults
            // here.
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend((Float)arguments.get("annual_dividend"));
            }
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue((Float)arguments.get("rate_value"));
            }
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                // max_dte is cast to int, which works only when the parsed value is an Integer;
                // other numeric types throw ClassCastException.
                requestQueryBuilder.setMaxDte((int) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                // strike_range must arrive as an Integer for this cast to succeed.
                requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryTradeGreeksAll(fullRequestBuilder.build(), bridge);
                // The stub call only starts the stream; getResult blocks until the bridge has
                // written the outcome into callToolResultBuilder.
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
     * Builds the Option History Greeks first order Tools.
     * <p>
     * Returns first order greeks for an option contract Returns first order greeks for an option contract between the specified dates (inclusive)
     *
     * @return Tool specification
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksFirstOrderTool() {
        // Same fields and required list as the all-greeks tool.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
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

        String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                - Multi-day requests are limited to 1 month of data.

                            Returns first order greeks for an option contract

                            Click to open in browser (HTML)

                            Returns first order greeks for an option contract between the specified dates (inclusive)

                            Click to open in browser (HTML)
                """;

        // Registered under the name clients use for first order greeks.
        McpSchema.Tool tool = new McpSchema.Tool("option_history_greeks_first_order", description, schema);

        return new McpServerFeatures.SyncToolSpecification(
                tool, (exchange, arguments) -> {
            logger.debug("option_history_greeks_first_order:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            // Construct terminal structs
            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksFirstOrderRequestQuery.newBuilder();
            OptionHistoryGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksFirstOrderRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(this.authTokenProvider.getAuthToken().getSessionUuid()).build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // Without a session token the handler returns an error result and sends nothing.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }

            // Every argument is stringified with toString for the query parameters; a null
            // argument value makes Collectors.toMap throw NullPointerException.
            final Map<String, String> queryParameters = arguments.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, o -> o.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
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
            requestQueryBuilder.setStartTime(Objects.requireNonNullElse((String)arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime(Objects.requireNonNullElse((String)arguments.get("end_time"), "16:00:00"));
            // Falls back to a "1s" interval even though the schema lists interval as required.
            requestQueryBuilder.setInterval(Objects.requireNonNullElse((String)arguments.get("interval"), "1s"));
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend((Float)arguments.get("annual_dividend"));
            }
            requestQueryBuilder.setRateType(Objects.requireNonNullElse((String)arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue((Float)arguments.get("rate_value"));
            }
            requestQueryBuilder.setVersion(Objects.requireNonNullElse((String)arguments.get("version"), "latest"));
            if (arguments.get("strike_range") != null) {
                // strike_range is unboxed via an int cast, so only an Integer value passes.
                requestQueryBuilder.setStrikeRange((int) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryGreeksFirstOrder(fullRequestBuilder.build(), bridge);
                // The call is asynchronous on the stub, so getResult is what makes this handler
                // wait for the streamed response.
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
