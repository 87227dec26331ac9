package net.jalrotro.generated.v3grpc;

import io.grpc.Channel;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

// REST endpoints that each build a gRPC request from the query parameters and
// stream the result back as an HTTP response.
@Path("/v3")
public class RestResource {

    /**
     * Supplies the session token. It is read again on every request, so token changes take effect
     * without rebuilding this resource.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Async stub built once from the injected channel and shared by every endpoint of this
     * instance.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    @Inject
    public RestResource(AuthTokenProvider authTokenProvider, Channel channel) {
        this.authTokenProvider = authTokenProvider;
        this.stub = BetaThetaTerminalGrpc.newStub(channel);
    }

    /**
     * Takes no parameters beyond format; the request query is sent empty, and only QueryInfo
     * carries the caller's parameters.
     */
    @Path("/stock/list/symbols")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockListSymbols(@Context UriInfo uriInfo, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Keeps only the first value of each repeated query parameter. For
        // ?symbol=AAPL&symbol=MSFT the map holds symbol=AAPL, while endpoints that take a symbol
        // list still receive both through their @QueryParam list.
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        // Written after the copy, so a caller-supplied client parameter is always replaced with
        // "terminal".
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockListSymbolsRequestQuery.Builder requestQueryBuilder = StockListSymbolsRequestQuery.newBuilder();
        StockListSymbolsRequest.Builder fullRequestBuilder = StockListSymbolsRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // Auth is resolved before any parameter check. A caller with no valid session gets 401
            // even when the request would also fail validation.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            // Thrown rather than returned so the 401 and its message leave through the JAX-RS
            // exception path, not through the streamed response.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // A plain JSON request is swapped for the JSON version tied to the account creation time;
        // other formats pass through unchanged.
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        // Must run after the JSON swap, so the server sees the resolved format rather than the raw
        // query value. It also replaces what the caller sent, including any casing or spelling
        // variant.
        queryParams.put("format", resultsFormat.toString());
        // The bridge is both the gRPC response observer and the HTTP entity, so it needs the
        // resolved format before either side uses it.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Must follow both puts above; the map is copied here, and later changes to queryParams
        // would not reach the request.
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // This async stub call returns at once. Results arrive on the bridge while the HTTP
        // response below is already being written.
        stub.getStockListSymbols(fullRequestBuilder.build(), streamBridge);
        // The content type comes from the bridge, which depends on the resolved format, so it can
        // differ from the @Produces value.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Lists dates for one or more symbols; request_type is taken from the path and passed through
     * unchecked.
     */
    @Path("/stock/list/dates/{request_type}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockListDates(@Context UriInfo uriInfo, @PathParam("request_type") String requestType, @QueryParam("symbol") List<String> symbol, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockListDatesRequestQuery.Builder requestQueryBuilder = StockListDatesRequestQuery.newBuilder();
        StockListDatesRequest.Builder fullRequestBuilder = StockListDatesRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Runs only after auth has succeeded, so a missing path value yields 400 only for an
        // authenticated caller.
        if (requestType == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        requestQueryBuilder.setRequestType(requestType);
        // JAX-RS supplies an empty list, not null, when no symbol parameter is present, so an
        // empty list means the parameter was absent.
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        // Every repeated symbol value is sent here, unlike the single first value recorded in
        // queryParams.
        requestQueryBuilder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockListDates(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Snapshot endpoints take one or more symbols, an optional venue and an optional min_time.
     */
    @Path("/stock/snapshot/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockSnapshotOhlc(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("venue") String venue, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockSnapshotOhlcRequestQuery.Builder requestQueryBuilder = StockSnapshotOhlcRequestQuery.newBuilder();
        StockSnapshotOhlcRequest.Builder fullRequestBuilder = StockSnapshotOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // An absent symbol parameter arrives as an empty list, and this returns 400 before any
        // gRPC call is made.
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // An absent venue becomes "nqb". Any value given, default or not, is trimmed before it is
        // sent.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        // min_time is left unset when absent, so the request carries the field's default value
        // rather than a string.
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockSnapshotOhlc(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Same parameter handling as the OHLC snapshot; only the stub method differs.
     */
    @Path("/stock/snapshot/trade")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockSnapshotTrade(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("venue") String venue, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockSnapshotTradeRequestQuery.Builder requestQueryBuilder = StockSnapshotTradeRequestQuery.newBuilder();
        StockSnapshotTradeRequest.Builder fullRequestBuilder = StockSnapshotTradeRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // Same venue default and trimming as the other snapshot endpoints.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockSnapshotTrade(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Same parameter handling as the OHLC snapshot; only the stub method differs.
     */
    @Path("/stock/snapshot/quote")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockSnapshotQuote(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("venue") String venue, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockSnapshotQuoteRequestQuery.Builder requestQueryBuilder = StockSnapshotQuoteRequestQuery.newBuilder();
        StockSnapshotQuoteRequest.Builder fullRequestBuilder = StockSnapshotQuoteRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // Same venue default and trimming as the other snapshot endpoints.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockSnapshotQuote(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Same parameter handling as the OHLC snapshot; only the stub method differs.
     */
    @Path("/stock/snapshot/market_value")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockSnapshotMarketValue(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("venue") String venue, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockSnapshotMarketValueRequestQuery.Builder requestQueryBuilder = StockSnapshotMarketValueRequestQuery.newBuilder();
        StockSnapshotMarketValueRequest.Builder fullRequestBuilder = StockSnapshotMarketValueRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // Same venue default and trimming as the other snapshot endpoints.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockSnapshotMarketValue(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Takes a single symbol and a required date range; none of the three values is trimmed.
     */
    @Path("/stock/history/eod")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryEod(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryEodRequestQuery.Builder requestQueryBuilder = StockHistoryEodRequestQuery.newBuilder();
        StockHistoryEodRequest.Builder fullRequestBuilder = StockHistoryEodRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The checks run in order symbol, start_date, end_date. Only the first missing one is
        // reported, so a request lacking all three is told only about symbol.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestQueryBuilder.setSymbol(symbol);
        if (startDate == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestQueryBuilder.setStartDate(startDate);
        if (endDate == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockHistoryEod(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Takes a single symbol. Every other parameter is optional, either left unset or given a
     * default below.
     */
    @Path("/stock/history/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryOhlc(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryOhlcRequestQuery.Builder requestQueryBuilder = StockHistoryOhlcRequestQuery.newBuilder();
        StockHistoryOhlcRequest.Builder fullRequestBuilder = StockHistoryOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // symbol is the only required parameter here; all others are optional or defaulted.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestQueryBuilder.setSymbol(symbol);
        // date, start_date and end_date are each sent only when present. Nothing here checks how
        // they combine.
        if (date != null)
            requestQueryBuilder.setDate(date);
        // An absent interval becomes "1s". A supplied interval is sent as given, without trimming,
        // unlike the time and venue values below.
        if (interval == null) { requestQueryBuilder.setInterval("1s"); } else { requestQueryBuilder.setInterval(interval); }
        // An absent start_time becomes "09:30:00" and an absent end_time becomes "16:00:00". Both
        // are trimmed, so " 10:00:00" is sent as "10:00:00".
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // Same venue default and trimming as the snapshot endpoints.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (startDate != null) requestQueryBuilder.setStartDate(startDate);
        if (endDate != null) requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        stub.getStockHistoryOhlc(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
}
