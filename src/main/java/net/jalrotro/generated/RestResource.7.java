package net.jalrotro.generated;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

/**
 * REST endpoints under /v3. Each endpoint builds a gRPC request from its query
 * parameters and streams the result back to the HTTP client.
 */
@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    @Path("/index/list/dates")
    @GET
    @Produces("application/json")
    public Response IndexListDates(@Context UriInfo uriInfo,
            @QueryParam("symbol") List<String> symbol,
            @QueryParam("format") String format) {
        // Collapse the multivalued query string to its first value per key, so a repeated
        // parameter like symbol=A&symbol=B becomes just "A" in this map. The full list still
        // reaches the request through the symbol parameter below.
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        // This is put after the copy of the client's parameters, so a client that sends its own
        // client=... has it overwritten with "terminal".
        queryParams.put("client", "terminal");
        IndexListDatesRequest.Builder builder = IndexListDatesRequest.newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // Auth failure ends the request with 401 and the exception message as the body, before
            // any gRPC call is made.
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The forwarded map holds every parameter the client sent, including unknown ones and the
        // raw format, which is replaced further down.
        builder.putAllQueryParameters(queryParams);
        // The check only runs after the token is fetched, so a missing token gives 401 even when
        // symbol is also missing. With no symbol parameter the list is empty, not null, hence
        // isEmpty rather than a null check.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        builder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // Plain JSON is swapped for a versioned JSON format picked from the user's creation value.
        // Other formats pass through unchanged.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        // This overwrites the format copied from the client's query, so the server sees the
        // resolved name: for example format=json may go out as a versioned JSON name.
        builder.putQueryParameters("format", resultsFormat.toString());
        // The bridge is the gRPC response observer and also the HTTP entity. It must be built with
        // the final format so its media type matches what is streamed.
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // The stub call is asynchronous, so the response is returned while results may still be
        // arriving through the bridge.
        this.stub.getIndexListDates(builder.build(), streamBridge);
        // The content type comes from the bridge and replaces the application/json in @Produces,
        // so a non-JSON format is labelled correctly.
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Same flow as IndexListDates, which requires at least one symbol and sends the whole list.
     */
    @Path("/index/snapshot/ohlc")
    @GET
    @Produces("application/json")
    public Response IndexSnapshotOhlc(@Context UriInfo uriInfo,
            @QueryParam("symbol") List<String> symbol,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexSnapshotOhlcRequest.Builder builder = IndexSnapshotOhlcRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        // An empty symbol list is rejected with 400 before any request is sent.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        builder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexSnapshotOhlc(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Same flow as IndexSnapshotOhlc, with its own request type and stub method.
     */
    @Path("/index/snapshot/price")
    @GET
    @Produces("application/json")
    public Response IndexSnapshotPrice(@Context UriInfo uriInfo,
            @QueryParam("symbol") List<String> symbol,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexSnapshotPriceRequest.Builder builder = IndexSnapshotPriceRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        builder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexSnapshotPrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Takes a single symbol plus a date range. All three are required, and each is checked in
     * turn, so the first missing one names itself in the 400 body.
     */
    @Path("/index/history/eod")
    @GET
    @Produces("application/json")
    public Response IndexHistoryEod(@Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexHistoryEodRequest.Builder builder = IndexHistoryEodRequest.newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        // A null check only: symbol= with an empty value passes here and is sent as an empty
        // string.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        builder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        builder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexHistoryEod(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Like IndexHistoryEod, plus an interval and time window that fall back to defaults instead of
     * failing.
     */
    @Path("/index/history/ohlc")
    @GET
    @Produces("application/json")
    public Response IndexHistoryOhlc(@Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("interval") String interval,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexHistoryOhlcRequest.Builder builder = IndexHistoryOhlcRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        builder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        builder.setEndDate(endDate);
        // A missing interval defaults to "1s". A given value is sent as is, without trimming,
        // unlike the times below.
        if (interval == null) builder.setInterval("1s");  else builder.setInterval(interval);
        // The time window defaults to 09:30:00 to 16:00:00. Values are trimmed, so " 10:00:00"
        // becomes "10:00:00".
        builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexHistoryOhlc(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Uses a single date instead of a range. Date and symbol are required, and the times and
     * interval take the same defaults as IndexHistoryOhlc.
     */
    @Path("/index/history/price")
    @GET
    @Produces("application/json")
    public Response IndexHistoryPrice(@Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("interval") String interval,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexHistoryPriceRequest.Builder builder = IndexHistoryPriceRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        // Date is checked before symbol, so when both are missing the 400 body names date.
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        builder.setDate(date);
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (interval == null) builder.setInterval("1s");  else builder.setInterval(interval);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexHistoryPrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * All four parameters are required, with no defaults. time_of_day is passed through untrimmed.
     */
    @Path("/index/at_time/price")
    @GET
    @Produces("application/json")
    public Response IndexAtTimePrice(@Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("time_of_day") String timeOfDay,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexAtTimePriceRequest.Builder builder = IndexAtTimePriceRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        builder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        builder.setEndDate(endDate);
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        builder.setTimeOfDay(timeOfDay);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getIndexAtTimePrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Takes no required parameters, so the only early exit is the 401 on auth failure.
     */
    @Path("/calendar/today")
    @GET
    @Produces("application/json")
    public Response CalendarOpenToday(@Context UriInfo uriInfo,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        CalendarOpenTodayRequest.Builder builder = CalendarOpenTodayRequest
                .newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getCalendarOpenToday(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Only date is required. It is passed as given, with no format check here.
     */
    @Path("/calendar/on_date")
    @GET
    @Produces("application/json")
    public Response CalendarOnDate(@Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        CalendarOnDateRequest.Builder builder = CalendarOnDateRequest.newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        builder.setDate(date);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getCalendarOnDate(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Year stays a String and is sent without being parsed, so any non-null value, even a
     * non-number, reaches the server.
     */
    @Path("/calendar/year_holidays")
    @GET
    @Produces("application/json")
    public Response CalendarYear(@Context UriInfo uriInfo,
            @QueryParam("year") String year,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        CalendarYearRequest.Builder builder = CalendarYearRequest.newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        if (year == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: year is required, but was not set").build();
        builder.setYear(year);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getCalendarYear(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

}
