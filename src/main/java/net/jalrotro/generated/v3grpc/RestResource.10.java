package net.jalrotro.generated.v3grpc;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

@Path("/v3")
public class RestResource {
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;
    private final AuthTokenProvider authTokenProvider;


    @Path("/index/history/eod")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryEod(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        // Only the first value of each query parameter is kept, so a repeated key like
        // symbol=A&symbol=B forwards just "A". The map built here is the one later mutated with
        // put, so later puts replace any client-sent value of the same key.
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // This entry overwrites any "client" value the caller sent, so the upstream service always
        // sees "terminal" as the client for these requests.
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        IndexHistoryEodRequestQuery.Builder rq = IndexHistoryEodRequestQuery.newBuilder();
        IndexHistoryEodRequest.Builder fwf = IndexHistoryEodRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            // A failed token lookup aborts the request with 401 before any parameter is validated,
            // so a caller without a session gets UNAUTHORIZED even when required parameters are
            // missing.
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // Required parameters are checked one at a time in declaration order and the first missing
        // one is reported. The response then names only that parameter, not every missing one.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        rq.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        rq.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        rq.setEndDate(endDate);
        // The raw format string is parsed here and later written back into the forwarded query
        // map. Upstream therefore sees the resolved format rather than what the caller typed,
        // including when format was absent.
        ResultsFormat rf = ResultsFormat.fromString(format);

        // Plain JSON is replaced by a version chosen from the user's creation value, so two users
        // sending format=json can get different JSON variants.
        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // This must run before putAllQueryParameters below, otherwise the forwarded parameters
        // would carry the caller's original format instead of the resolved one.
        queryParams.put("format", rf.toString());
        // The bridge is built from the resolved format and is both the gRPC response observer and
        // the HTTP entity, so its media type, not the @Produces value, decides the response
        // Content-Type.
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getIndexHistoryEod(fwf.build(), ob);

        // Status 200 is returned before any upstream data arrives, so upstream failures appear in
        // the streamed body rather than as an HTTP error code.
        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * Same flow as the EOD endpoint, with an interval and a time-of-day window that fall back to
     * defaults when absent.
     */
    @Path("/index/history/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryOhlc(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        IndexHistoryOhlcRequestQuery.Builder rq = IndexHistoryOhlcRequestQuery.newBuilder();
        IndexHistoryOhlcRequest.Builder fwf = IndexHistoryOhlcRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        rq.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        rq.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        rq.setEndDate(endDate);
        // A missing interval falls back to "1s". A supplied value is passed through unchecked and
        // untrimmed, unlike the time fields below.
        if (interval == null) {
            rq.setInterval("1s");
        } else {
            rq.setInterval(interval);
        }


        // A missing start time becomes 09:30:00 and a missing end time 16:00:00. Both defaults and
        // supplied values are trimmed, so " 10:00:00" becomes "10:00:00".
        rq.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        rq.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getIndexHistoryOhlc(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * Only symbol is required here. The single date, the start_date/end_date range and the time
     * window are all optional, and the optional dates are simply left unset on the request when
     * absent.
     */
    @Path("/index/history/price")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryPrice(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        IndexHistoryPriceRequestQuery.Builder rq = IndexHistoryPriceRequestQuery.newBuilder();
        IndexHistoryPriceRequest.Builder fwf = IndexHistoryPriceRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // The date is set before the symbol check, but a missing symbol still returns 400 because
        // nothing is sent until the end.
        if (date != null) {
            rq.setDate(date);
        }

        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        rq.setSymbol(symbol);

        rq.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        rq.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (interval == null) {
            rq.setInterval("1s");
        } else {
            rq.setInterval(interval);
        }

        // Unset start and end dates leave the proto fields at their defaults rather than failing,
        // so how a request with neither date nor range behaves is decided upstream.
        if (startDate != null) {
            rq.setStartDate(startDate);
        }

        if (endDate != null) {
            rq.setEndDate(endDate);
        }
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getIndexHistoryPrice(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * All four parameters are required; time_of_day is forwarded as given, without a default or
     * trimming.
     */
    @Path("/index/at_time/price")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexAtTimePrice(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        IndexAtTimePriceRequestQuery.Builder rq = IndexAtTimePriceRequestQuery.newBuilder();
        IndexAtTimePriceRequest.Builder fwf = IndexAtTimePriceRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        rq.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        rq.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        rq.setEndDate(endDate);

        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        }

        rq.setTimeOfDay(timeOfDay);
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getIndexAtTimePrice(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * No parameters besides format, so the request body is empty and only the query info carries
     * data.
     */
    @Path("/calendar/today")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarOpenToday(@Context UriInfo uriInfo, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        CalendarOpenTodayRequestQuery.Builder rq = CalendarOpenTodayRequestQuery.newBuilder();
        CalendarOpenTodayRequest.Builder fwf = CalendarOpenTodayRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        // An empty params message is still set so the request has a params field even when the
        // query defines no fields.
        fwf.setParams(rq.build());

        //Send the request
        stub.getCalendarOpenToday(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * A missing date returns 400, unlike the price endpoint where date is optional.
     */
    @Path("/calendar/on_date")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarOnDate(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        CalendarOnDateRequestQuery.Builder rq = CalendarOnDateRequestQuery.newBuilder();
        CalendarOnDateRequest.Builder fwf = CalendarOnDateRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }

        rq.setDate(date);
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getCalendarOnDate(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * The year is forwarded as the raw string; no numeric parsing happens here, so a non-numeric
     * value reaches the upstream service.
     */
    @Path("/calendar/year_holidays")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarYear(@Context UriInfo uriInfo, @QueryParam("year") String year, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        CalendarYearRequestQuery.Builder rq = CalendarYearRequestQuery.newBuilder();
        CalendarYearRequest.Builder fwf = CalendarYearRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        if (year == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: year is required, but was not set").build();
        }

        rq.setYear(year);
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getCalendarYear(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }


    /**
     * Same required symbol and date range as the index EOD endpoint, sent through a separate stub
     * method.
     */
    @Path("/interest_rate/history/eod")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response InterestRateHistoryEod(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("format") String format) {
        MultivaluedMap<String, String> qp = uriInfo.getQueryParameters();
        Map<String, String> queryParams = qp.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder qie = QueryInfo.newBuilder();
        InterestRateHistoryEodRequestQuery.Builder rq = InterestRateHistoryEodRequestQuery.newBuilder();
        InterestRateHistoryEodRequest.Builder fwf = InterestRateHistoryEodRequest.newBuilder();

        qie.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            qie.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        rq.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        rq.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        rq.setEndDate(endDate);
        ResultsFormat rf = ResultsFormat.fromString(format);

        if (rf == ResultsFormat.JSON) {
            rf = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", rf.toString());
        final GrpcHttpStreamBridge ob = new GrpcHttpStreamBridge(rf);
        qie.putAllQueryParameters(queryParams);
        //Set the request on fwf
        fwf.setQueryInfo(qie.build());
        fwf.setParams(rq.build());

        //Send the request
        stub.getInterestRateHistoryEod(fwf.build(), ob);

        return Response
                .ok(ob)
                .type(ob.getMediaType())
                .build();
    }

}
