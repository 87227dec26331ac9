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
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the tool specifications for index price, index-at-time price, calendar and
 * interest rate history queries. Each builder creates a tool whose handler
 * validates the arguments, fills in the request and sends it through the stub.
 */
@ApplicationScoped
public class ToolListBuilder {
    /**
     * Shared by every tool handler built here; argument values are logged only at debug level.
     */
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * Asked for a fresh token on each tool call, so a session that becomes invalid between calls
     * shows up as a tool error, not a stale token.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * One asynchronous stub serves all tools; each call gets its own bridge as the response
     * observer.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Builds the index_history_price tool. Only symbol is checked by the handler; every other
     * field is optional or has a default.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryPriceTool() {
        // JSON Schema sent to the client; it lists symbol and interval as required, but the
        // handler itself enforces only symbol.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" },\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_time\": { \"type\":\"string\" },\n" +
                "        \"end_time\": { \"type\":\"string\" },\n" +
                "        \"interval\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"interval\"\n" +
                "        ]\n" +
                "}\n";
        // Text shown to the client as the tool description; its markdown is passed through
        // unchanged.
        String description = "        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.\n" +
                "- When the ``interval`` parameter is specified, the returned data represents the price at the exact time of each timestamp. If the timestamp in the response is 10:30:00, the price field represents the price at that exact time of the day.\n" +
                "- A price update from the exchange is omitted if the price remained the same from the previous update.\n" +
                "- Multi-day requests are limited to 1 month of data.\n" +
                "\n" +
                "            Returns historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "\n" +
                "            Returns historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("index_history_price", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("index_history_price:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                IndexHistoryPriceRequestQuery.Builder requestQueryBuilder = IndexHistoryPriceRequestQuery.newBuilder();
                IndexHistoryPriceRequest.Builder fullRequestBuilder = IndexHistoryPriceRequest.newBuilder();

                // The terminal's commit id travels with every request.
                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                // The token lookup comes before any argument is checked, so an auth failure is
                // reported even when arguments are also missing.
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    // The exception message becomes the only content of the error result.
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Every argument is turned into a string with toString, so numbers or booleans
                // sent by the client reach the query map in their textual form. A null argument
                // value would make toString throw here.
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Added after the copy, so a client argument named client is replaced by the value
                // MCP.
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                // The bridge and every error branch write into this one builder, so the returned
                // result holds whatever the stream produced or the error flag.
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // The date field is left unset when absent, so the request carries the protobuf
                // default.
                if (callToolRequestArguments.get("date") != null) {
                    requestQueryBuilder.setDate(callToolRequestArguments.get("date"));
                }
                // A missing symbol ends the call with the error flag set and no text content, and
                // nothing is sent.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol(callToolRequestArguments.get("symbol"));
                }
                // An absent start or end time falls back to the regular session, 09:30:00 to
                // 16:00:00.
                requestQueryBuilder.setStartTime(Objects.requireNonNullElse(callToolRequestArguments.get("start_time"), "09:30:00"));
                requestQueryBuilder.setEndTime(Objects.requireNonNullElse(callToolRequestArguments.get("end_time"), "16:00:00"));
                // An absent interval falls back to 1s, so a call without it still gets a value.
                requestQueryBuilder.setInterval(Objects.requireNonNullElse(callToolRequestArguments.get("interval"), "1s"));
                // Start and end dates are each set only when given; either can be sent without the
                // other.
                if (callToolRequestArguments.get("start_date") != null) {
                    requestQueryBuilder.setStartDate(callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") != null) {
                    requestQueryBuilder.setEndDate(callToolRequestArguments.get("end_date"));
                }

                // JSON is the only result format these tools ask for.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                // The query info is built here, after all parameters are in place, so later
                // changes to its builder are not seen by this request.
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                // getResult is called after the stub call returns; it is what surfaces a stream
                // failure as an IOException.
                try {
                    stub.getIndexHistoryPrice(fullRequestBuilder.build(), bridge);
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
     * Builds the index_at_time_price tool. All four fields are required and each is checked in
     * turn.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexAtTimePriceTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" },\n" +
                "        \"time_of_day\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"start_date\",\n" +
                "        \"end_date\",\n" +
                "        \"time_of_day\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.\n" +
                "- The ``time_of_day`` parameter represents the 00:00:00.000 ET that the price should be provided for.\n" +
                "\n" +
                "            Returns specific at time historical index price reports\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("index_at_time_price", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("index_at_time_price:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                IndexAtTimePriceRequestQuery.Builder requestQueryBuilder = IndexAtTimePriceRequestQuery.newBuilder();
                IndexAtTimePriceRequest.Builder fullRequestBuilder = IndexAtTimePriceRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // Checks run in order symbol, start_date, end_date, time_of_day. The first one
                // missing ends the call with an error result that has no text, so the client is
                // not told which field was missing.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol(callToolRequestArguments.get("symbol"));
                }
                if (callToolRequestArguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setStartDate(callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setEndDate(callToolRequestArguments.get("end_date"));
                }
                // time_of_day is passed on as given; its format is not checked here.
                if (callToolRequestArguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setTimeOfDay(callToolRequestArguments.get("time_of_day"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getIndexAtTimePrice(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_open_today tool. It takes no arguments, so the only checks are the auth
     * token and the stream result.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOpenTodayTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves current day equity market schedule\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Current day equity market schedule\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_open_today", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_open_today:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarOpenTodayRequestQuery.Builder requestQueryBuilder = CalendarOpenTodayRequestQuery.newBuilder();
                CalendarOpenTodayRequest.Builder fullRequestBuilder = CalendarOpenTodayRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Any arguments the client sends anyway are still copied into the query
                // parameters, even though the request query stays empty.
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                // The request query is built empty, since this tool has no fields.
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarOpenToday(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_on_date tool; date is the only field and it is required.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOnDateTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"date\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves equity market schedule for a given date\n" +
                "- Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Returns equity market schedule for the requested date\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_on_date", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_on_date:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarOnDateRequestQuery.Builder requestQueryBuilder = CalendarOnDateRequestQuery.newBuilder();
                CalendarOnDateRequest.Builder fullRequestBuilder = CalendarOnDateRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // The date string is passed on without any check of its format or range.
                if (callToolRequestArguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setDate(callToolRequestArguments.get("date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarOnDate(fullRequestBuilder.build(), bridge);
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
     * Builds the calendar_year tool; year is required.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarYearTool() {
        // year is declared as a string, so a client sending a number still passes the toString
        // conversion into the query parameters.
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"year\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"year\"\n" +
                "        ]\n" +
                "}\n";
        String description = "        - Retrieves equity market holidays for a given year\n" +
                "- Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year\n" +
                "- *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.\n" +
                "- **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.\n" +
                "\n" +
                "            Returns equity market holidays for the requested year\n" +
                "\n" +
                "            Click to open in browser (HTML)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("calendar_year", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("calendar_year:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                CalendarYearRequestQuery.Builder requestQueryBuilder = CalendarYearRequestQuery.newBuilder();
                CalendarYearRequest.Builder fullRequestBuilder = CalendarYearRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // A missing year gives an error result with no text content.
                if (callToolRequestArguments.get("year") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setYear(callToolRequestArguments.get("year"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                try {
                    stub.getCalendarYear(fullRequestBuilder.build(), bridge);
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
     * Builds the interest_rate_history_eod tool. symbol, start_date and end_date are all required.
     */
    private McpServerFeatures.SyncToolSpecification buildInterestRateHistoryEodTool() {
        String schema = "{\n" +
                "    \"type\": \"object\",\n" +
                "    \"properties\": {\n" +
                "        \"symbol\": { \"type\":\"string\" },\n" +
                "        \"start_date\": { \"type\":\"string\" },\n" +
                "        \"end_date\": { \"type\":\"string\" }\n" +
                "        },\n" +
                "    \"required\": [\n" +
                "        \"symbol\",\n" +
                "        \"start_date\",\n" +
                "        \"end_date\"\n" +
                "        ]\n" +
                "}\n";
        String description = "- Returns the interest rate reported. Depending on the rate, reports can occur in the morning or the afternoon.\n" +
                "\n" +
                "    Returns the rate for a given symbol between specified dates (inclusive)\n" +
                "";
        return new McpServerFeatures.SyncToolSpecification(
        new McpSchema.Tool("interest_rate_history_eod", description, schema),
            (exchange, callToolRequestArguments) -> {
                logger.debug("interest_rate_history_eod:");
                callToolRequestArguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
                InterestRateHistoryEodRequestQuery.Builder requestQueryBuilder = InterestRateHistoryEodRequestQuery.newBuilder();
                InterestRateHistoryEodRequest.Builder fullRequestBuilder = InterestRateHistoryEodRequest.newBuilder();

                queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                        .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                Map<String, String> queryParameters = callToolRequestArguments.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                // Checks run in order symbol, start_date, end_date, and the first one missing ends
                // the call. No date-order check happens here, so a start date after the end date
                // goes to the server as is.
                if (callToolRequestArguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setSymbol(callToolRequestArguments.get("symbol"));
                }
                if (callToolRequestArguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setStartDate(callToolRequestArguments.get("start_date"));
                }
                if (callToolRequestArguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                } else {
                    requestQueryBuilder.setEndDate(callToolRequestArguments.get("end_date"));
                }

                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                queryInfoBuilder.putAllQueryParameters(queryParameters);
                fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
                fullRequestBuilder.setParams(requestQueryBuilder.build());

                // The call blocks in getResult until the stream completes, so the tool stays
                // synchronous even though the stub is asynchronous.
                try {
                    stub.getInterestRateHistoryEod(fullRequestBuilder.build(), bridge);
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
