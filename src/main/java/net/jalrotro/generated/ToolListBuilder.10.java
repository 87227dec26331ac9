package net.jalrotro.generated;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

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
 * Builds the MCP tool specifications that forward index price and market calendar queries to the
 * terminal over gRPC. Each tool validates its required arguments, attaches an auth token, and
 * returns results as JSON text.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    private final AuthTokenProvider authTokenProvider;
    /**
     * Asynchronous gRPC stub shared by every tool handler; responses arrive through a
     * GrpcMcpBridge observer.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * index_history_eod tool, which requires symbol, start_date and end_date and sends them
     * unchanged as strings.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryEodTool() {
        // Advertised input schema; the handler below checks the required keys itself and does not
        // validate against this text.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date"
                        ]
                }
                """;
        var description = """
                - Since [the indices feeds](/Articles/Data-And-Requests/The-SIPs.html) do not provide a national EOD report, Theta Data generates a national EOD report at 17:15 each day.
                
                    Returns EOD report for a given symbol between specified dates (inclusive)
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_eod", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_eod:");
                    // Arguments, including their values, are logged at debug level before any
                    // validation.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryEodRequest.newBuilder();
                    // Each request carries the terminal's full commit id alongside the auth token.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The token is fetched on every call; on failure the exception message
                        // becomes the error text and no request is sent.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Every argument, required or not and whatever its JSON type, is forwarded as
                    // a string query parameter, so a number such as 20240102 arrives as "20240102"
                    // alongside the typed request fields.
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the caller's arguments are copied, so "client" always reaches
                    // the server as "MCP" even if the caller passed its own "client" argument.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // A missing required field returns an error result that has no text
                        // content, so the caller cannot tell which field was absent; each later
                        // field is checked only after this one passes.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    // The bridge writes streamed responses into the same builder that this method
                    // returns, so results and errors end up in one CallToolResult.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // The stub call is asynchronous; getResult() waits for the stream to
                        // finish and throws IOException on failure, which becomes an error result
                        // that carries the exception message.
                        stub.getIndexHistoryEod(requestBuilder.build(), bridge);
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
     * index_history_ohlc tool, which requires symbol and both dates, while interval and the time
     * window take defaults when absent.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryOhlcTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "interval": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "interval"
                        ]
                }
                """;
        var description = """
                        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
                - Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_ohlc", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_ohlc:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryOhlcRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    // The cast to String throws ClassCastException if the caller sends a
                    // non-string value, for example a number; unlike the required fields, these
                    // optional ones are not passed through toString().
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getIndexHistoryOhlc(requestBuilder.build(), bridge);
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
     * index_history_price tool for a single date; the time window and interval take defaults when
     * absent.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryPriceTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "interval": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "interval"
                        ]
                }
                """;
        var description = """
                        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                - When the ``interval`` parameter is specified, the returned data represents the price at the exact time of each timestamp. If the timestamp in the response is 10:30:00, the price field represents the price at that exact time of the day.
                - A price update from the exchange is omitted if the price remained the same from the previous update.
                
                            Returns historical index price reports
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_price", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_price:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryPriceRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // Fields are checked in order, date and then symbol, and the first one
                        // missing ends the call with an empty error result.
                        if (arguments.get("date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setDate(arguments.get("date").toString());
                        }
                    }
                    {
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    // Same defaults as the OHLC tool: 09:30:00 to 16:00:00 with a "1s" interval
                    // when a value is absent; a value of another type fails the String cast.
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getIndexHistoryPrice(requestBuilder.build(), bridge);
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
     * index_at_time_price tool, which returns the price at time_of_day for each date between
     * start_date and end_date.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexAtTimePriceTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day"
                        ]
                }
                """;
        var description = """
                        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                - The ``time_of_day`` parameter represents the 00:00:00.000 ET that the price should be provided for.
                
                            Returns specific at time historical index price reports
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_at_time_price", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_at_time_price:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexAtTimePriceRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // All four fields are required; the first one missing returns an error
                        // result with no content and stops the request before it is sent.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    {
                        if (arguments.get("time_of_day") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setTimeOfDay(arguments.get("time_of_day").toString());
                        }
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getIndexAtTimePrice(requestBuilder.build(), bridge);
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
     * calendar_open_today tool, which takes no arguments, so no fields are checked and only the
     * "client" parameter is added.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOpenTodayTool() {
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
                        - Retrieves current day equity market schedule
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Current day equity market schedule
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_open_today", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_open_today:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarOpenTodayRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getCalendarOpenToday(requestBuilder.build(), bridge);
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
     * calendar_on_date tool, which requires a date.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOnDateTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" }
                        },
                    "required": [
                        "date"
                        ]
                }
                """;
        var description = """
                        - Retrieves equity market schedule for a given date
                - Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Returns equity market schedule for the requested date
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_on_date", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_on_date:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarOnDateRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // A missing date returns an empty error result without contacting the
                        // server.
                        if (arguments.get("date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setDate(arguments.get("date").toString());
                        }
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getCalendarOnDate(requestBuilder.build(), bridge);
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
     * calendar_year tool, which requires a year.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarYearTool() {
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "year": { "type":"string" }
                        },
                    "required": [
                        "year"
                        ]
                }
                """;
        var description = """
                        - Retrieves equity market holidays for a given year
                - Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Returns equity market holidays for the requested year
                """;
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_year", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_year:");
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarYearRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    var queryParameters = arguments.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // Year is taken as a string; a numeric year still passes through
                        // toString() here, and any value is forwarded without a range check.
                        if (arguments.get("year") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            requestBuilder.setYear(arguments.get("year").toString());
                        }
                    }
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        stub.getCalendarYear(requestBuilder.build(), bridge);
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
