package net.jalrotro.generated.v3grpc;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;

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
 * Application-scoped bean that builds the MCP tool specifications. Each builder pairs a JSON input
 * schema and a description with a handler that turns the tool arguments into one gRPC request on
 * the shared stub.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);

    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksThirdOrderTool() {
        // The schema is advertised to clients only. The handler does not validate against it, so
        // "required" and the types are hints for the caller, not checks done here.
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
                        "stock_price": { "type":"number" },
                        "version": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" },
                        "min_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = """
        - Retrieve a real-time last third order greeks calculation for all option contracts that lie on a provided expiration.
- You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
- Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
> This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

            Returns third order greeks for an option contract

            Returns third order greeks for all option contracts

            Click to open in browser (HTML)
""";
        // The tool name given here is what MCP clients call. Renaming it breaks existing clients
        // that use the old name.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_snapshot_greeks_third_order",
                        description,
                        schema
                ),(exchange, arguments) -> {
            // The tool name in this log line matches the name registered in the Tool, which keeps
            // log lines traceable to the tool.
            logger.debug("option_snapshot_greeks_third_order:");
            // Every argument is logged at debug level, including values later cast. This is useful
            // when a cast or a null argument fails further down.
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionSnapshotGreeksThirdOrderRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksThirdOrderRequestQuery.newBuilder();
            OptionSnapshotGreeksThirdOrderRequest.Builder fullRequestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();
            // The terminal build commit goes with every request so the server can tell which build
            // sent it.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            // The token is fetched on every call, so an expired or missing session is reported per
            // call. An AuthException becomes an error result with its message, and no request is
            // sent.
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            // Every argument is copied as its string form into the query parameters sent with the
            // request. A null argument value makes this throw: toString is called on it, and
            // Collectors.toMap rejects null values. So optional fields must be left out, not sent
            // as null.
            Map<String, String> queryParameters = arguments.entrySet().stream().collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
            // This runs after the copy, so it always overrides any "client" value the caller sent.
            // The server always sees "MCP" here.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            // Protobuf string setters reject null. A call without "symbol" or "expiration" throws
            // here, not earlier. The schema lists both as required but nothing in this handler
            // checks them.
            ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
            // Strike and right are checked with containsKey, not for null, and take the
            // stringified form. A numeric strike reaches the contract spec as its toString text.
            if (queryParameters.containsKey("strike")) {
                contractSpecBuilder.setStrike(queryParameters.get("strike"));
            }
            if (queryParameters.containsKey("right")) {
                contractSpecBuilder.setRight(queryParameters.get("right"));
            }
            requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // Numeric arguments are cast to the exact boxed type named here: Float for the
            // dividend, rate and price fields, Integer for max_dte and strike_range. An argument
            // decoded as a different Number subclass throws ClassCastException. It is not
            // converted.
            if (arguments.get("annual_dividend") != null) {
                requestQueryBuilder.setAnnualDividend((float) (Float) arguments.get("annual_dividend"));
            }
            // When rate_type is absent, the request uses "sofr". That default goes only into the
            // typed params. The string query parameters carry only what the caller actually sent.
            requestQueryBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
            if (arguments.get("rate_value") != null) {
                requestQueryBuilder.setRateValue((float) (Float) arguments.get("rate_value"));
            }
            if (arguments.get("stock_price") != null) {
                requestQueryBuilder.setStockPrice((float) (Float) arguments.get("stock_price"));
            }
            // When version is absent, "latest" is used. As with rate_type, the default is not
            // echoed into the query parameters.
            requestQueryBuilder.setVersion((String) Objects.requireNonNullElse(arguments.get("version"), "latest"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            if (arguments.get("min_time") != null) {
                requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
            }

            // The bridge writes the streamed response into callToolResultBuilder, so one builder
            // carries both success content and error flags. It is created before the call so it
            // can be passed in as the response observer.
            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            // The stub call starts the request. bridge.getResult is what waits for it and raises
            // IOException on failure. The caught IOException becomes an error result with its
            // message, added to whatever content the bridge already wrote.
            try {
                stub.getOptionSnapshotGreeksThirdOrder(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryEodTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "max_dte": { "type":"number" },
                        "strike_range": { "type":"number" }
                        },
                    "required": [
                        "start_date",
                        "end_date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        var description = """
        - Since [OPRA](/Articles/Data-And-Requests/The-SIPs.html) does not provide a national EOD report for options, Theta Data generates a national EOD report at 17:15 ET each day.
- ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade.
- The quote in the response represents the last NBBO reported by OPRA at the time of report generation.
- You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html).

            Returns EOD report for an option contract

            Returns EOD report for all option contracts

            Click to open in browser (HTML)
""";
        // Same request flow as the other tools. The differences are the required date range checks
        // and the absence of any defaults.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_eod",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_eod:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryEodRequestQuery.Builder requestQueryBuilder = OptionHistoryEodRequestQuery.newBuilder();
            OptionHistoryEodRequest.Builder fullRequestBuilder = OptionHistoryEodRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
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

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // start_date and end_date are checked before any request is sent. A missing one
            // returns an error result with no text content, so the caller gets no message saying
            // which field is missing. The contract spec built above is discarded.
            if (arguments.get("start_date") == null) {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // The cast assumes a string argument. A non-string date throws ClassCastException
            // instead of returning an error result.
            requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            if (arguments.get("end_date") == null) {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryEod(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOhlcTool() {
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "interval": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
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
        var description = """
        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
- Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
- Multi-day requests are limited to 1 month of data.

            Returns OHLC for an option contract

            Click to open in browser (HTML)

            Returns OHLC for an option contract

            Click to open in browser (HTML)
""";
        // Same request flow as the other tools, with defaults for interval and the time window.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_ohlc",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_ohlc:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryOhlcRequestQuery.Builder requestQueryBuilder = OptionHistoryOhlcRequestQuery.newBuilder();
            OptionHistoryOhlcRequest.Builder fullRequestBuilder = OptionHistoryOhlcRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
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

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            // date, start_date and end_date are all optional and are set independently. The
            // handler does not check which combination was given. That is left to the server, and
            // the description says multi-day requests are limited to one month.
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // interval is required by the schema, but when it is absent the request still falls
            // back to "1s". The result is one-second bars.
            requestQueryBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
            // The window defaults to 09:30:00–16:00:00 when start_time or end_time is omitted. For
            // example, a call with only date set covers that full window. Neither default is added
            // to the query parameters.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryOhlc(fullRequestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeTool() {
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
        var description = """
        - Returns every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
- Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
- Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
- Multi-day requests are limited to 1 month of data, and must specify an expiration.

            Returns every trade for an option contract

            Returns every trade for an option contract between the specified dates (inclusive)

            Returns every trade for all option contracts

            Click to open in browser (HTML)
""";
        // Same request flow as the OHLC tool, without interval and with max_dte.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool(
                        "option_history_trade",
                        description,
                        schema
                ),(exchange, arguments) -> {
            logger.debug("option_history_trade:");
            arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));

            QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            OptionHistoryTradeRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeRequestQuery.newBuilder();
            OptionHistoryTradeRequest.Builder fullRequestBuilder = OptionHistoryTradeRequest.newBuilder();
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(AuthToken
                        .newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                        .build());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new CallToolResult(e.getMessage(), true);
            }

            Map<String, String> queryParameters = arguments.entrySet().stream().collect(
                    Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().toString()));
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

            CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
            if (arguments.get("date") != null) {
                requestQueryBuilder.setDate((String) arguments.get("date"));
            }
            // The same 09:30:00–16:00:00 defaults as the OHLC tool. Change them in both places if
            // they must stay in step.
            requestQueryBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
            requestQueryBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
            if (arguments.get("max_dte") != null) {
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            // start_date and end_date are optional here, unlike the EOD tool, where both are
            // required and checked before sending.
            if (arguments.get("start_date") != null) {
                requestQueryBuilder.setStartDate((String) arguments.get("start_date"));
            }
            if (arguments.get("end_date") != null) {
                requestQueryBuilder.setEndDate((String) arguments.get("end_date"));
            }

            var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionHistoryTrade(fullRequestBuilder.build(), bridge);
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
