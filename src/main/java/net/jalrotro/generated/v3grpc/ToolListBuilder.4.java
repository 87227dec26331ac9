package net.jalrotro.generated.v3grpc;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.List;
import java.util.Map;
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
 * Builds MCP tool specifications, each of which forwards its request over the
 * gRPC stub and returns the collected result.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private static final Gson gson = new Gson();

    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * This tool takes no arguments. Its request parameters are always empty, and only the shared
     * query info, which holds the token, commit and "client", is sent.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListSymbolsTool(){
        String schema = """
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

                List all symbols for options

                Click to open in browser (HTML)
            """;
        // The tool name must stay in step with the schema and handler, since MCP clients invoke
        // the tool by this string.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_symbols", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_symbols:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListSymbolsRequestQuery.Builder requestQueryBuilder = OptionListSymbolsRequestQuery.newBuilder();
            final OptionListSymbolsRequest.Builder fullRequestBuilder = OptionListSymbolsRequest.newBuilder();

            // Every request carries the terminal's commit id and the current session token. When
            // no token can be obtained, the handler returns before any gRPC call is made.
            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                // The auth failure is reported to the MCP client as an error result whose text is
                // the exception message.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every argument value is flattened with toString, so arrays and numbers reach the
            // server in their Java string form. A null value would throw here, and
            // Collectors.toMap also rejects null values.
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // The "client" entry is written after the argument copy, so it replaces any
            // caller-supplied "client" argument.
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            // The bridge gathers the streamed gRPC response as JSON into callToolResultBuilder.
            // The same builder is returned below, so anything the bridge writes ends up in the
            // tool result.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            // This repeats the putAll from above with the same map. Map semantics make the second
            // call overwrite identical keys, so the resulting query parameters are unchanged.
            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                // The stub call is asynchronous. getResult blocks until the bridge has finished
                // collecting, which keeps the builder from being returned before the stream
                // completes.
                stub.getOptionListSymbols(fullRequestBuilder.build(), bridge);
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
     * request_type and symbol/expiration are required. Strike and right narrow the result to a
     * single contract when given.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListDatesTool(){
        String schema = """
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
        String description = """
                    Lists all dates of data that are available for an option with a given symbol, request type, and expiration.
            This endpoint is updated overnight.

                        List all dates for an option quote for a given symbol and expiration date

                        List all dates for an option trade for a given symbol with any expiration date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_dates", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_dates:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListDatesRequestQuery.Builder requestQueryBuilder = OptionListDatesRequestQuery.newBuilder();
            final OptionListDatesRequest.Builder fullRequestBuilder = OptionListDatesRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

                // The symbol and expiration are read from the stringified parameter map, not from
                // the raw arguments. Both are required by the schema. If either key is missing,
                // get returns null before any null check runs; this block sits ahead of the
                // error-result checks below.
                ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
                // Strike and right are optional. They are set only when the caller supplied them,
                // so an absent key leaves the protobuf default in place rather than writing a
                // value.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            // A missing request_type returns an error result that carries no text content. The
            // client only sees isError with no message.
            if( arguments.get("request_type") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setRequestType((String) arguments.get("request_type"));

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListDates(fullRequestBuilder.build(), bridge);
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
     * symbol is declared as an array of strings, and the handler expects a JSON array.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListExpirationsTool(){
        String schema = """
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
                    Lists all dates of expirations that are available for an option with a given symbol.
            This endpoint is updated overnight.

                        List all expirations for an option with a given symbol

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_expirations", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_expirations:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListExpirationsRequestQuery.Builder requestQueryBuilder = OptionListExpirationsRequestQuery.newBuilder();
            final OptionListExpirationsRequest.Builder fullRequestBuilder = OptionListExpirationsRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("symbol") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }

            // Gson parses the argument's string form as a JSON array, so a value like
            // ["AAPL","SPY"] becomes a two-element list. A bare string such as AAPL is not a JSON
            // array, so the parse fails and the exception propagates out of the handler. The
            // unchecked cast only holds when every element parses as a string.
            List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
            requestQueryBuilder.addAllSymbol((List<String>) symbol);

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListExpirations(fullRequestBuilder.build(), bridge);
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
     * Both symbol and expiration are required, and the handler checks them in that order.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListStrikesTool(){
        String schema = """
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
        String description = """
                    Lists all strikes that are available for an option with a given symbol and expiration date.
            This endpoint is updated overnight.

                        List all strikes for an option with a given symbol and expiration date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_strikes", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_strikes:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListStrikesRequestQuery.Builder requestQueryBuilder = OptionListStrikesRequestQuery.newBuilder();
            final OptionListStrikesRequest.Builder fullRequestBuilder = OptionListStrikesRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("symbol") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }

            // This parses the same way as option_list_expirations: the symbol argument must render
            // as a JSON array of strings. A plain string either fails to parse or does not yield a
            // list, and a numeric element would break the cast to List<String> when the elements
            // are read.
            List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
            requestQueryBuilder.addAllSymbol((List<String>) symbol);
            // Expiration is checked after the symbol list has already been added. An early return
            // here simply discards the partly built request.
            if( arguments.get("expiration") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setExpiration((String) arguments.get("expiration"));

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListStrikes(fullRequestBuilder.build(), bridge);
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
     * Only request_type and date are required. symbol and max_dte are optional filters.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListContractsTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "request_type": { "type": "string" },
                    "symbol": { "type":"array", "items": { "type": "string" } },
                    "date": { "type":"string" },
                    "max_dte": { "type":"number" }
                    },
                "required": [
                    "request_type",
                    "date"
                    ]
            }
            """;
        String description = """
                    Lists all contracts that were traded or quoted on a particular date.

            If the ``symbol`` parameter is specified, the returned contracts will be filtered to match the symbol.
            Multiple symbols can be specified by separating them with commas such as ``symbol=AAPL,SPY,AMD``
            This endpoint is updated real-time.

                        List all contracts for an option trade with a given date

                        List all contracts for an option quote with a given symbol and date

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_list_contracts", description, schema), (exchange, arguments) -> {
            logger.debug("option_list_contracts:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionListContractsRequestQuery.Builder requestQueryBuilder = OptionListContractsRequestQuery.newBuilder();
            final OptionListContractsRequest.Builder fullRequestBuilder = OptionListContractsRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);


            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if( arguments.get("request_type") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setRequestType((String) arguments.get("request_type"));
            if (arguments.get("symbol") != null) {
                // Symbol is optional for this tool, so it is parsed only when present. When
                // present it must still be a JSON array, not the comma-separated text shown in the
                // description. When it is absent, no symbol filter is added to the request.
                List<?> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestQueryBuilder.addAllSymbol((List<String>) symbol);
            }
            // date is required. Like request_type, a missing value yields an error result with no
            // explanatory text.
            if( arguments.get("date") == null ){
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            requestQueryBuilder.setDate((String) arguments.get("date"));
            if (arguments.get("max_dte") != null) {
                // This is a direct cast to Integer, so it only works when the MCP layer hands the
                // number over as an Integer. A JSON number that arrives as a Double, such as 30.0,
                // throws ClassCastException instead of being converted.
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionListContracts(fullRequestBuilder.build(), bridge);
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
     * Symbol and expiration are required. max_dte, strike_range and min_time are added to the
     * request only when the caller supplies them.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotOhlcTool(){
        String schema = """
            {
                "type": "object",
                "properties": {
                    "symbol": { "type":"string" },
                    "expiration": { "type":"string" },
                    "strike": { "type":"string" },
                    "right": { "type":"string" },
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
        String description = """
                    - Retrieve a real-time last ohlc of an option contract for the trading day.
            - You might need to change the default expiration date to a different date if it is past the current date.

                        Returns OHLC for a given option contract

                        Returns OHLC for all option contracts

                        Click to open in browser (HTML)
            """;
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_snapshot_ohlc", description, schema), (exchange, arguments) -> {
            logger.debug("option_snapshot_ohlc:");
            arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));

            final QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
            final OptionSnapshotOhlcRequestQuery.Builder requestQueryBuilder = OptionSnapshotOhlcRequestQuery.newBuilder();
            final OptionSnapshotOhlcRequest.Builder fullRequestBuilder = OptionSnapshotOhlcRequest.newBuilder();

            queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                queryInfoBuilder.setAuthToken(
                        AuthToken.newBuilder()
                                .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                                .build()
                );
            } catch (AuthException e) {
                logger.debug("Error getting auth token: {}", e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            final Map<String, String> queryParameters = arguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            queryParameters.put("client", "MCP");
            queryInfoBuilder.putAllQueryParameters(queryParameters);

                // This builds the contract spec the same way as option_list_dates. Symbol and
                // expiration come from the string map, and strike and right are copied only when
                // present.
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

            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

            if (arguments.get("max_dte") != null) {
                // This has the same Integer-cast rule as max_dte in option_list_contracts: the
                // schema declares "number", but only a value delivered as an Integer passes the
                // cast.
                requestQueryBuilder.setMaxDte((Integer) arguments.get("max_dte"));
            }
            if (arguments.get("strike_range") != null) {
                // strike_range is also cast straight to Integer, so a fractional or Double-typed
                // value fails here rather than being rounded.
                requestQueryBuilder.setStrikeRange((Integer) arguments.get("strike_range"));
            }
            if (arguments.get("min_time") != null) {
                // min_time is cast to String, so a non-string value fails with ClassCastException.
                requestQueryBuilder.setMinTime((String) arguments.get("min_time"));
            }

            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

            queryInfoBuilder.putAllQueryParameters(queryParameters);
            fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
            fullRequestBuilder.setParams(requestQueryBuilder.build());
            try {
                stub.getOptionSnapshotOhlc(fullRequestBuilder.build(), bridge);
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
