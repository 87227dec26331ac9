/*
 * Maps each HTTP GET under /v3 onto one call of an asynchronous stub that is built once from the
 * injected channel, and returns that call's response observer as the HTTP body. Each handler
 * copies the first value of every query parameter into a map, forces client=terminal, adds the
 * build's commit id, and adds a session token from AuthTokenProvider, answering 401 on
 * AuthException. It then checks any required inputs and returns 400 at the first one missing. Next
 * it fills the typed params with sent or defaulted values and resolves the results format, where
 * plain JSON is narrowed using the static Main.user.created. It writes that resolved format into
 * the map and copies the map into QueryInfo before building the outer request. One
 * GrpcHttpStreamBridge, built from the resolved format, is passed to the stub and also wrapped in
 * a 200 Response carrying the bridge's media type, so the handler returns without waiting for the
 * backend.
 */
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
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

// REST endpoints that each build a gRPC request from the query parameters and
// stream the result back as an HTTP response.
@Path("/v3")
public class RestResource {

    /**
     * Source of the session token. Each handler calls getAuthToken once per request and copies
     * only its session UUID, so an AuthException here turns that one request into a 401 and leaves
     * the resource usable for later requests.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Non-blocking stub created once per instance and reused by every handler. Each use pairs one
     * finished request message with a fresh GrpcHttpStreamBridge acting as the response observer,
     * so no call state is shared between requests through this field.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Injection point: the container supplies both the token provider and the gRPC channel. The
     * constructor only wraps the channel and performs no call, so a channel that cannot reach its
     * target first shows up when a handler invokes the stub.
     */
    @Inject
    public RestResource(AuthTokenProvider authTokenProvider, Channel channel) {
        this.authTokenProvider = authTokenProvider;
        // newStub yields the asynchronous variant. Its methods return at once and report results
        // to the observer argument, which is what lets every handler return a Response immediately
        // instead of waiting for the backend.
        this.stub = BetaThetaTerminalGrpc.newStub(channel);
    }

    /**
     * GET /v3/stock/list/symbols needs no query input besides format. Its typed params are built
     * empty, so the only caller data reaching the backend is the forwarded query-string map, and
     * the only early exit is the 401 raised when no token is available.
     */
    @Path("/stock/list/symbols")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockListSymbols(@Context UriInfo uriInfo, @QueryParam("format") String format) {
        // Raw multi-valued view of the query string. It includes parameters that no handler
        // argument names, and all of them are forwarded later inside QueryInfo.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Keeps only the first value of each key: ?a=1&a=2 gives a=1. Keys are already unique in
        // the source map, so toMap meets no duplicate key, and an empty value such as ?x= is kept
        // as an empty string rather than dropped.
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        // Written after the copy so that it overrides any client value the caller sent;
        // ?client=other still forwards client=terminal.
        queryParams.put("client", "terminal");
        // Three builders are used: QueryInfo for the shared metadata, the endpoint's own params
        // message, and the outer request that joins the two just before the call.
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockListSymbolsRequestQuery.Builder requestQueryBuilder = StockListSymbolsRequestQuery.newBuilder();
        StockListSymbolsRequest.Builder fullRequestBuilder = StockListSymbolsRequest.newBuilder();

        // The commit id comes from the static Main.buildInfo, so every request is tagged with the
        // build that sent it, whatever the caller's query says.
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // A fresh AuthToken holding only the session UUID is attached; any other content of
            // the provider's token stays local to this process.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            // Thrown rather than returned, so the JAX-RS runtime answers 401 with the exception
            // message as the body. Because this comes before any parameter check, a request that
            // is both unauthenticated and malformed gets 401, not 400.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The raw format is null when the caller omits it. How null or unknown text maps to a
        // ResultsFormat is decided inside ResultsFormat.fromString, not here.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // Only the generic JSON value is replaced, by the version getJsonVersion picks from
        // Main.user.created, so Main.user must be set before a JSON request arrives. Every other
        // format passes through unchanged.
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        // The forwarded map now holds the resolved format instead of what the caller typed;
        // ?format=json forwards the name of the chosen JSON version. This has to run before
        // putAllQueryParameters copies the map.
        queryParams.put("format", resultsFormat.toString());
        // The bridge is built from the resolved format, so the encoding it produces and the media
        // type it reports agree with the format value forwarded to the backend.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Copies every entry, so query parameters that no argument of this method names still
        // reach the backend inside QueryInfo.
        queryInfoBuilder.putAllQueryParameters(queryParams);
        // build() produces an immutable message, so anything put into queryInfoBuilder after this
        // point would not reach the request.
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Starts the asynchronous call and returns at once. The reply stream and any error are
        // delivered to streamBridge.
        stub.getStockListSymbols(fullRequestBuilder.build(), streamBridge);
        // The 200 status is fixed here, before the backend answers. The Content-Type is taken from
        // the bridge rather than from the JSON named in @Produces.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/list/dates/{request_type}: the path segment and at least one symbol are both
     * required. The path value is checked first, so a request lacking both gets the request_type
     * message.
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
        // A null request_type yields 400 with a message naming it. The auth step above has already
        // run, so a missing token still wins over this check.
        if (requestType == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        // The path segment is forwarded verbatim; it is neither trimmed nor compared against any
        // allowed set here.
        requestQueryBuilder.setRequestType(requestType);
        // A List query parameter is injected as an empty list when absent, so emptiness, not null,
        // is what marks a missing symbol.
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        // Every symbol value is added: ?symbol=AAPL&symbol=MSFT puts both into the typed list,
        // while the forwarded map still shows only AAPL.
        requestQueryBuilder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // The stub method is paired with this endpoint's own request type, so a request built for
        // another endpoint cannot be passed here.
        stub.getStockListDates(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/snapshot/ohlc: one or more symbols are required, venue gets a default and
     * min_time is optional. The first failed check returns 400 without touching the stub.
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
        // With no symbol parameter the list is empty and the result is 400. A lone ?symbol= gives
        // a list holding one empty string, which passes this test.
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // An absent venue becomes nqb and a supplied one is trimmed, so ' nqb ' and nqb end up
        // equal. The forwarded map keeps the raw value, or has no venue key at all.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        // Set only when sent, so the proto field keeps its default otherwise. Trimming turns '
        // 09:35:00' into 09:35:00.
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // The call uses the snapshot OHLC stub method, and its results go to the same bridge that
        // is returned below.
        stub.getStockSnapshotOhlc(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/snapshot/trade takes the same inputs and defaults as the OHLC snapshot; only
     * the request types and the stub method differ.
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
        // The empty-list test is the only required check here, and nothing limits how many symbols
        // one request may carry.
        if (symbol.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestQueryBuilder.addAllSymbol(symbol);
        // Defaulting happens after validation, so a 400 for missing symbols is returned before any
        // venue handling runs.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Like the other handlers, this call does not block; the Response below is built while the
        // backend may still be answering.
        stub.getStockSnapshotTrade(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/snapshot/quote: the symbol list is required, venue defaults to nqb, and
     * min_time is optional and trimmed. The steps and their order match the trade snapshot.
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
        // Symbols are forwarded exactly as given, without trimming or case change, so ' aapl'
        // reaches the backend with its space and lowercase letters.
        requestQueryBuilder.addAllSymbol(symbol);
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        // A min_time made only of spaces passes the null test, trims to an empty string, and is
        // still set.
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // The quote snapshot is requested with the bridge as observer; errors from the call go to
        // the bridge, not to this method.
        stub.getStockSnapshotQuote(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/snapshot/market_value has the same shape as the other stock snapshots: symbols
     * required, venue defaulted, min_time optional.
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
        // requireNonNullElse substitutes nqb only for null. ?venue= yields an empty string, which
        // is trimmed and sent as an empty venue rather than the default.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        if (minTime != null) requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Only the market-value stub method differs from the neighbouring snapshot handlers; the
        // request assembly is identical.
        stub.getStockSnapshotMarketValue(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/history/eod: symbol, start_date and end_date are all required and checked in
     * that order. A request missing both symbol and end_date reports only symbol.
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
        // symbol is a single String here, so absence is null rather than an empty list, and
        // ?symbol=A&symbol=B keeps only A.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        // Each value is set right after its own check. A later 400 just drops the partly filled
        // builder, which is never sent.
        requestQueryBuilder.setSymbol(symbol);
        if (startDate == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        // Dates pass through as text; they are not parsed, trimmed or compared with each other
        // here.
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
        // Only reached once all three required values are present.
        stub.getStockHistoryEod(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/history/ohlc: only symbol is required. date and the start/end dates are
     * optional pass-throughs, while interval, the time window and venue get defaults.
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
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestQueryBuilder.setSymbol(symbol);
        // Optional and untrimmed; when absent, the field keeps its proto default.
        if (date != null)
            requestQueryBuilder.setDate(date);
        // A missing interval becomes 1s, while a supplied one is forwarded untrimmed, unlike the
        // times and venue below. ?interval= therefore sends an empty interval, not 1s.
        if (interval == null) { requestQueryBuilder.setInterval("1s"); } else { requestQueryBuilder.setInterval(interval); }
        // The window defaults to 09:30:00 through 16:00:00. A supplied value is trimmed but not
        // parsed, and the two ends are not compared here.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // The venue default is nqb, the same as in the snapshot handlers.
        requestQueryBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());
        // start_date and end_date are independent: either may be sent alone, and neither is
        // required alongside date.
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

    /**
     * GET /v3/stock/history/trade: symbol is required; date, start_date and end_date are optional;
     * the times and venue are defaulted. This endpoint takes no interval, so that field stays
     * unset.
     */
    @GET
    @Path("/stock/history/trade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryTrade(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        // Same first-value copy as elsewhere. client is overwritten right after this, and format
        // just before the call.
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryTradeRequestQuery.Builder requestQueryBuilder = StockHistoryTradeRequestQuery.newBuilder();
        StockHistoryTradeRequest.Builder requestBuilder = StockHistoryTradeRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            // ?symbol= produces an empty string, which is not null, so it passes this test and an
            // empty symbol is sent.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        requestQueryBuilder.setSymbol(symbol);

            // date is copied only when present; nothing later depends on whether it was sent.
            if(date != null){
                requestQueryBuilder.setDate(date);
            }

        // The parameter itself is reassigned: absent becomes 09:30:00, and ' 10:00:00 ' becomes
        // 10:00:00.
        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        requestQueryBuilder.setStartTime(startTime);

        // The same rule applies to the end of the window, with 16:00:00 as the default.
        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        requestQueryBuilder.setEndTime(endTime);

            // A missing venue becomes "nqb". The trimmed or defaulted value goes into the typed
            // params only; queryParams still holds the raw value, or no venue key at all.
            venue = Objects.requireNonNullElse(venue, "nqb").trim();
            requestQueryBuilder.setVenue(venue);

            // Forwarded only when sent, and never defaulted.
            if(startDate != null){
                requestQueryBuilder.setStartDate(startDate);
            }

            if(endDate != null){
                requestQueryBuilder.setEndDate(endDate);
            }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Overwrites any raw format entry with the resolved format's name.
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // Fires the trade history call; the Response below is returned while results may still be
        // arriving at the bridge.
        stub.getStockHistoryTrade(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/history/quote matches the trade history inputs plus an interval that defaults
     * to 1s; symbol is the only required value.
     */
    @GET
    @Path("/stock/history/quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryQuoteRequestQuery.Builder requestQueryBuilder = StockHistoryQuoteRequestQuery.newBuilder();
        StockHistoryQuoteRequest.Builder requestBuilder = StockHistoryQuoteRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            // Returned before any typed field is filled, so nothing of this request is sent.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        requestQueryBuilder.setSymbol(symbol);

        if(date != null){
            requestQueryBuilder.setDate(date);
        }

        // With no interval the request carries 1s; ?interval=5m sends 5m unchanged.
        if(interval == null){
            requestQueryBuilder.setInterval("1s");
        } else {
            requestQueryBuilder.setInterval(interval);
        }

        // An absent start time becomes 09:30:00, and any sent value is trimmed before it is stored
        // back into the parameter.
        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        requestQueryBuilder.setStartTime(startTime);

        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        requestQueryBuilder.setEndTime(endTime);

        // Venue is defaulted to nqb and trimmed; the forwarded map still holds the caller's raw
        // venue, if any.
        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        requestQueryBuilder.setVenue(venue);

        if(startDate != null){
            requestQueryBuilder.setStartDate(startDate);
        }

        if(endDate != null){
            requestQueryBuilder.setEndDate(endDate);
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must precede the putAllQueryParameters call below, or the raw format would be copied.
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // Quote history call on the shared stub, with results routed to this request's own bridge.
        stub.getStockHistoryQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/history/trade_quote adds an exclusive flag, defaulting to true, to the trade
     * history inputs; symbol is the only required value.
     */
    @GET
    @Path("/stock/history/trade_quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryTradeQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("exclusive") Boolean exclusive, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryTradeQuoteRequestQuery.Builder requestQueryBuilder = StockHistoryTradeQuoteRequestQuery.newBuilder();
        StockHistoryTradeQuoteRequest.Builder requestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        // symbol is stored as received, untrimmed.
        requestQueryBuilder.setSymbol(symbol);

        if(date != null){
            requestQueryBuilder.setDate(date);
        }

        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        requestQueryBuilder.setStartTime(startTime);

        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        requestQueryBuilder.setEndTime(endTime);

        // Null becomes true. The JAX-RS runtime converts the text with Boolean rules, so
        // ?exclusive=FALSE and ?exclusive=no both arrive as false, and only a case-insensitive
        // true gives true.
        exclusive = Objects.requireNonNullElse(exclusive, true);
        // Unboxing cannot meet null here because the line above already replaced it.
        requestQueryBuilder.setExclusive(exclusive);

        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        requestQueryBuilder.setVenue(venue);

        if(startDate != null){
            requestQueryBuilder.setStartDate(startDate);
        }

        if(endDate != null){
            requestQueryBuilder.setEndDate(endDate);
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // Trade-quote history call; it returns at once, leaving the bridge to receive results.
        stub.getStockHistoryTradeQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/at_time/trade: symbol, start_date, end_date and time_of_day are required and
     * checked in that order. Venue is the only defaulted value.
     */
    @GET
    @Path("/stock/at_time/trade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeTrade(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("venue") String venue, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockAtTimeTradeRequestQuery.Builder requestQueryBuilder = StockAtTimeTradeRequestQuery.newBuilder();
        StockAtTimeTradeRequest.Builder requestBuilder = StockAtTimeTradeRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            // Returned before any of the date checks, so a request missing everything reports only
            // symbol.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        requestQueryBuilder.setSymbol(symbol);

        // start_date is mandatory here, unlike on the history endpoints; the else branch returns
        // 400 naming it.
        if(startDate != null){
            requestQueryBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "start_date is required, but was not set").build();
        }

        // end_date is checked only after start_date has passed.
        if(endDate != null){
            requestQueryBuilder.setEndDate(endDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "end_date is required, but was not set").build();
        }

        // time_of_day has no default and is forwarded untrimmed, unlike start_time elsewhere.
        if(timeOfDay != null){
            requestQueryBuilder.setTimeOfDay(timeOfDay);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "time_of_day is required, but was not set").build();
        }

        // Venue is defaulted only after all four required values passed.
        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        requestQueryBuilder.setVenue(venue);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // At-time trade call with the bridge as observer.
        stub.getStockAtTimeTrade(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/stock/at_time/quote requires the same four values, in the same order, and uses the
     * same venue default as the at-time trade endpoint.
     */
    @GET
    @Path("/stock/at_time/quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("venue") String venue, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockAtTimeQuoteRequestQuery.Builder requestQueryBuilder = StockAtTimeQuoteRequestQuery.newBuilder();
        StockAtTimeQuoteRequest.Builder requestBuilder = StockAtTimeQuoteRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            // An empty ?symbol= still passes this null test and is sent as an empty symbol.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        requestQueryBuilder.setSymbol(symbol);

        // With start_date absent the method stops here, before end_date is looked at.
        if(startDate != null){
            requestQueryBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "start_date is required, but was not set").build();
        }

        if(endDate != null){
            requestQueryBuilder.setEndDate(endDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "end_date is required, but was not set").build();
        }

        // time_of_day is the last required check; its text is not validated here.
        if(timeOfDay != null){
            requestQueryBuilder.setTimeOfDay(timeOfDay);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "time_of_day is required, but was not set").build();
        }

        // Venue defaults to nqb; a supplied venue is trimmed.
        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        requestQueryBuilder.setVenue(venue);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // At-time quote call; the handler does not wait for it.
        stub.getStockAtTimeQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/option/list/symbols reads nothing but format; only a missing token can end it early.
     */
    @GET
    @Path("/option/list/symbols")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListSymbols(@Context UriInfo info, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        // The forced client value is the same on every endpoint in this class.
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListSymbolsRequestQuery.Builder requestQueryBuilder = OptionListSymbolsRequestQuery.newBuilder();
        OptionListSymbolsRequest.Builder requestBuilder = OptionListSymbolsRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        // The params message is built with no fields set, yet it is still attached, so the request
        // always carries one.
        requestBuilder.setParams(requestQueryBuilder.build());
        // Option symbol list call; results flow to the bridge.
        stub.getOptionListSymbols(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * GET /v3/option/list/dates/{request_type}: symbol and expiration are required and checked
     * before request_type, so a request missing both expiration and request_type reports
     * expiration.
     */
    @GET
    @Path("/option/list/dates/{request_type}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListDates(@Context UriInfo info, @PathParam("request_type") String requestType, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParameters = info.getQueryParameters();
        Map<String,String> queryParams = queryParameters.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListDatesRequestQuery.Builder requestQueryBuilder = OptionListDatesRequestQuery.newBuilder();
        OptionListDatesRequest.Builder requestBuilder = OptionListDatesRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle contract specification
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        // The contract checks use shorter messages without the BAD REQUEST prefix that the other
        // checks carry.
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // The contract spec groups symbol and expiration, both required. strike and right join
        // only when sent, and none of the four is trimmed.
        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        // strike is text passed unparsed, so 150 and 150.0 reach the backend as different strings.
        if(strike != null) contractBuilder.setStrike(strike);
        if(right != null) contractBuilder.setRight(right);
        // The spec is built and attached before request_type is validated; if that check then
        // fails, the builder is simply dropped.
        requestQueryBuilder.setContractSpec(contractBuilder.build());
        // Handle request type
        if(requestType != null) requestQueryBuilder.setRequestType(requestType);
        else return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "request_type is required, but was not set").build();
        // Reached only when the contract and request_type are both present.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(requestQueryBuilder.build());
        // Option list-dates call with the resolved-format bridge.
        stub.getOptionListDates(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/list/expirations: one or more symbols are required, and nothing else is read
 * besides format.
 */
@Path("/option/list/expirations")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListExpirations(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListExpirationsRequestQuery.Builder requestQueryBuilder = OptionListExpirationsRequestQuery.newBuilder();
        OptionListExpirationsRequest.Builder fullRequestBuilder = OptionListExpirationsRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // An absent symbol gives an empty list and a 400. Several symbols may be sent in one call,
        // and all are forwarded.
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        }
        // All values go into the typed list, while the forwarded map holds only the first.
        requestQueryBuilder.addAllSymbol(symbol);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Expiration list call; the Response below returns at once.
        stub.getOptionListExpirations(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/list/strikes: a non-empty symbol list and an expiration are both required,
 * checked in that order.
 */
@Path("/option/list/strikes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListStrikes(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("expiration") String expiration, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListStrikesRequestQuery.Builder requestQueryBuilder = OptionListStrikesRequestQuery.newBuilder();
        OptionListStrikesRequest.Builder fullRequestBuilder = OptionListStrikesRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Checked first, so a request lacking both symbol and expiration reports the symbol list.
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);

        // expiration is single-valued and forwarded untrimmed once present.
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: expiration is required, but was not set").build();
        }
        requestQueryBuilder.setExpiration(expiration);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Strike list call with this request's bridge.
        stub.getOptionListStrikes(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/list/contracts/{request_type}: request_type and date are required, while symbols
 * and max_dte are optional. This makes it the one list endpoint that accepts an empty symbol list.
 */
@Path("/option/list/contracts/{request_type}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListContracts(@Context UriInfo uriInfo, @PathParam("request_type") String requestType, @QueryParam("symbol") List<String> symbol, @QueryParam("date") String date, @QueryParam("max_dte") Integer maxDte, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListContractsRequestQuery.Builder requestQueryBuilder = OptionListContractsRequestQuery.newBuilder();
        OptionListContractsRequest.Builder fullRequestBuilder = OptionListContractsRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // request_type is checked first, before symbols or date.
        if (requestType == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        }
        requestQueryBuilder.setRequestType(requestType);

        // The injected list is empty rather than null when no symbol is sent, so this branch
        // always runs and simply adds no entries in that case.
        if (symbol != null) {
            requestQueryBuilder.addAllSymbol(symbol);
        }

        // date is checked after the symbols were added, so a 400 here drops a builder that already
        // holds them.
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestQueryBuilder.setDate(date);

        // max_dte is an Integer, so absence is null. Text such as ?max_dte=abc cannot be converted
        // and is rejected by the JAX-RS runtime before this method runs.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Contract list call; the stub returns before any result exists.
        stub.getOptionListContracts(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/snapshot/ohlc: symbol and expiration are required, and strike and right narrow
 * the contract when sent. max_dte, strike_range and min_time are optional filters.
 */
@Path("/option/snapshot/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotOhlc(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("max_dte") Integer maxDte, @QueryParam("strike_range") Integer strikeRange, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionSnapshotOhlcRequestQuery.Builder requestQueryBuilder = OptionSnapshotOhlcRequestQuery.newBuilder();
        OptionSnapshotOhlcRequest.Builder fullRequestBuilder = OptionSnapshotOhlcRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // symbol is single-valued here, so absence is null; these messages differ from the stock
        // endpoints' BAD REQUEST wording.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }

        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }

        // Both required fields are set when the builder is created; the optional ones are added to
        // the same builder below, and it is built once.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);

        // Without strike the spec carries no strike, so that field keeps its proto default.
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }

        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        // The spec is built only after strike and right have been considered, so it includes
        // whichever of them were sent.
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        // ?max_dte=0 arrives as 0 and is set like any other value; only null skips the setter.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // min_time is the only optional value trimmed here; strike and right are not.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option OHLC snapshot call; the bridge receives results and errors.
        stub.getOptionSnapshotOhlc(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/snapshot/trade is like the OHLC snapshot but without max_dte; strike_range and
 * min_time remain optional.
 */
@Path("/option/snapshot/trade")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotTrade(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("strike_range") Integer strikeRange, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionSnapshotTradeRequestQuery.Builder requestQueryBuilder = OptionSnapshotTradeRequestQuery.newBuilder();
        OptionSnapshotTradeRequest.Builder fullRequestBuilder = OptionSnapshotTradeRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // The contract's two required fields are checked before anything else is set.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }

        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }

        // strike and right are added below only when present.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);

        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }

        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        // strike_range is set only when sent, and its value is not range-checked here.
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // Trimmed only when sent.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option trade snapshot call, non-blocking.
        stub.getOptionSnapshotTrade(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/snapshot/quote: symbol and expiration are required; strike, right, max_dte,
 * strike_range and min_time are all optional.
 */
@Path("/option/snapshot/quote")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotQuote(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("max_dte") Integer maxDte, @QueryParam("strike_range") Integer strikeRange, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionSnapshotQuoteRequestQuery.Builder requestQueryBuilder = OptionSnapshotQuoteRequestQuery.newBuilder();
        OptionSnapshotQuoteRequest.Builder fullRequestBuilder = OptionSnapshotQuoteRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Absence of symbol ends the request before expiration is looked at.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }

        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }

        // Required fields first; optional strike and right follow.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);

        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }

        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        // max_dte and strike_range are independent filters, each set only when sent.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // A min_time sent only as spaces becomes an empty string after trimming and is still set.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option quote snapshot call with the resolved-format bridge.
        stub.getOptionSnapshotQuote(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

/**
 * GET /v3/option/snapshot/open_interest takes the same inputs as the quote snapshot, with the same
 * required pair and optional filters.
 */
@Path("/option/snapshot/open_interest")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotOpenInterest(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("max_dte") Integer maxDte, @QueryParam("strike_range") Integer strikeRange, @QueryParam("min_time") String minTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionSnapshotOpenInterestRequestQuery.Builder requestQueryBuilder = OptionSnapshotOpenInterestRequestQuery.newBuilder();
        OptionSnapshotOpenInterestRequest.Builder fullRequestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Single-valued symbol, so ?symbol=A&symbol=B keeps only A.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }

        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }

        // The contract spec holds symbol and expiration before optional fields are added.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);

        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }

        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        // Set only when sent; no upper or lower bound is applied here.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // Trimmed before it is stored.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Open-interest snapshot call; the handler returns without waiting.
        stub.getOptionSnapshotOpenInterest(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/snapshot/market_value takes the same inputs as the quote snapshot; final
     * parameters and var locals do not change the flow shared with the other snapshot handlers.
     */
    @Path("/option/snapshot/market_value")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotMarketValue(@Context final UriInfo uriInfo,
                                              @QueryParam("symbol") final String symbol,
                                              @QueryParam("expiration") final String expiration,
                                              @QueryParam("strike") final String strike,
                                              @QueryParam("right") final String right,
                                              @QueryParam("max_dte") final Integer maxDte,
                                              @QueryParam("strike_range") final Integer strikeRange,
                                              @QueryParam("min_time") final String minTime,
                                              @QueryParam("format") final String format) {

        // Keep the first value of each query parameter for the gRPC request
        final var params = uriInfo.getQueryParameters();
        // Index 0 exists for every key present in the query string, so the value function never
        // meets an empty list.
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        // The builders meet only at the end: QueryInfo and the params are each built once and then
        // set on the outer request.
        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotMarketValueRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotMarketValueRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            // The session UUID is read inside the try, so an AuthException from the provider
            // leaves the builder without a token and ends the request.
            queryInfoBldr.setAuthToken(
                    AuthToken.newBuilder()
                            .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                            .build());
        } catch (AuthException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getMessage())
                            .build());
        }

        // Handle required options
        if (symbol == null) {
            // A null symbol ends the request here, before expiration is inspected.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        // strike and right are optional parts of the contract; each is added only when sent.
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The contract is frozen here, after strike and right were decided.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        // strike_range and min_time follow max_dte, each skipped when null.
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        // var infers ResultsFormat; the variable is reassigned below, which is why it is not final
        // like its neighbours.
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", actualFormat.toString());

        // Built from the resolved format, as in every handler.
        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // Market-value snapshot call; its results go to the bridge returned below.
        stub.getOptionSnapshotMarketValue(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * GET /v3/option/snapshot/greeks/implied_volatility: contract inputs as in the other option
     * snapshots, plus pricing inputs annual_dividend, rate_type, rate_value, stock_price and
     * version.
     */
    @Path("/option/snapshot/greeks/implied_volatility")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotGreeksImpliedVolatility(@Context final UriInfo uriInfo,
                                              @QueryParam("symbol") final String symbol,
                                              @QueryParam("expiration") final String expiration,
                                              @QueryParam("strike") final String strike,
                                              @QueryParam("right") final String right,
                                              @QueryParam("annual_dividend") final Float annualDividend,
                                              @QueryParam("rate_type") final String rateType,
                                              @QueryParam("rate_value") final Float rateValue,
                                              @QueryParam("stock_price") final Float stockPrice,
                                              @QueryParam("version") final String version,
                                              @QueryParam("max_dte") final Integer maxDte,
                                              @QueryParam("strike_range") final Integer strikeRange,
                                              @QueryParam("min_time") final String minTime,
                                              @QueryParam("format") final String format) {

        // Keep the first value of each query parameter for the gRPC request
        final var params = uriInfo.getQueryParameters();
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotGreeksImpliedVolatilityRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            queryInfoBldr.setAuthToken(
                    AuthToken.newBuilder()
                            .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                            .build());
        } catch (AuthException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getMessage())
                            .build());
        }

        // Handle required options
        if (symbol == null) {
            // The required-contract check comes after auth, so a missing token still takes
            // precedence.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The contract is fixed before the pricing inputs are read.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // A missing rate_type becomes sofr; supplied text is trimmed but keeps its case, so ' SOFR
        // ' becomes SOFR.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        // The Float parameters are set only when sent; ?rate_value=0.05 arrives as 0.05f after
        // conversion by the JAX-RS runtime.
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        // stock_price is optional; when absent, the field keeps its proto default.
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // version falls back to latest and is trimmed.
        paramsBldr.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // The remaining filters are optional and unchanged from the other snapshot handlers.
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Records the resolved format before the map is copied into QueryInfo.
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // Implied-volatility snapshot call with this request's bridge.
        stub.getOptionSnapshotGreeksImpliedVolatility(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * GET /v3/option/snapshot/greeks/all takes the same contract and pricing inputs, with the same
     * defaults, as the implied-volatility snapshot.
     */
    @Path("/option/snapshot/greeks/all")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotGreeksAll(@Context final UriInfo uriInfo,
                                              @QueryParam("symbol") final String symbol,
                                              @QueryParam("expiration") final String expiration,
                                              @QueryParam("strike") final String strike,
                                              @QueryParam("right") final String right,
                                              @QueryParam("annual_dividend") final Float annualDividend,
                                              @QueryParam("rate_type") final String rateType,
                                              @QueryParam("rate_value") final Float rateValue,
                                              @QueryParam("stock_price") final Float stockPrice,
                                              @QueryParam("version") final String version,
                                              @QueryParam("max_dte") final Integer maxDte,
                                              @QueryParam("strike_range") final Integer strikeRange,
                                              @QueryParam("min_time") final String minTime,
                                              @QueryParam("format") final String format) {

        // Keep the first value of each query parameter for the gRPC request
        final var params = uriInfo.getQueryParameters();
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotGreeksAllRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotGreeksAllRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            queryInfoBldr.setAuthToken(
                    AuthToken.newBuilder()
                            .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                            .build());
        } catch (AuthException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getMessage())
                            .build());
        }

        // Handle required options
        if (symbol == null) {
            // symbol must be sent; expiration is checked next.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The contract spec is attached before any pricing value is set.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // rate_type defaults to sofr, and version, below, defaults to latest; both are trimmed.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        // rate_value and stock_price are left unset when absent.
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        paramsBldr.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // max_dte, strike_range and min_time follow the same only-when-sent rule.
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // The resolved format overwrites whatever the caller sent.
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // All-greeks snapshot call; the handler returns immediately.
        stub.getOptionSnapshotGreeksAll(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * GET /v3/option/snapshot/greeks/first_order has the same inputs and defaults as the other
     * greeks snapshots.
     */
    @Path("/option/snapshot/greeks/first_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotGreeksFirstOrder(@Context final UriInfo uriInfo,
                                              @QueryParam("symbol") final String symbol,
                                              @QueryParam("expiration") final String expiration,
                                              @QueryParam("strike") final String strike,
                                              @QueryParam("right") final String right,
                                              @QueryParam("annual_dividend") final Float annualDividend,
                                              @QueryParam("rate_type") final String rateType,
                                              @QueryParam("rate_value") final Float rateValue,
                                              @QueryParam("stock_price") final Float stockPrice,
                                              @QueryParam("version") final String version,
                                              @QueryParam("max_dte") final Integer maxDte,
                                              @QueryParam("strike_range") final Integer strikeRange,
                                              @QueryParam("min_time") final String minTime,
                                              @QueryParam("format") final String format) {

        // Keep the first value of each query parameter for the gRPC request
        final var params = uriInfo.getQueryParameters();
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotGreeksFirstOrderRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotGreeksFirstOrderRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            queryInfoBldr.setAuthToken(
                    AuthToken.newBuilder()
                            .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                            .build());
        } catch (AuthException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getMessage())
                            .build());
        }

        // Handle required options
        if (symbol == null) {
            // Returns 400 before the contract spec is built.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The spec holds symbol, expiration and whichever of strike and right were sent.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // An absent rate_type is sent as sofr.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // An absent version is sent as latest.
        paramsBldr.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Done before putAllQueryParameters, so QueryInfo sees the resolved format.
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // First-order snapshot call on the shared stub.
        stub.getOptionSnapshotGreeksFirstOrder(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * GET /v3/option/snapshot/greeks/second_order has the same inputs and defaults as the other
     * greeks snapshots.
     */
    @Path("/option/snapshot/greeks/second_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotGreeksSecondOrder(@Context final UriInfo uriInfo,
                                              @QueryParam("symbol") final String symbol,
                                              @QueryParam("expiration") final String expiration,
                                              @QueryParam("strike") final String strike,
                                              @QueryParam("right") final String right,
                                              @QueryParam("annual_dividend") final Float annualDividend,
                                              @QueryParam("rate_type") final String rateType,
                                              @QueryParam("rate_value") final Float rateValue,
                                              @QueryParam("stock_price") final Float stockPrice,
                                              @QueryParam("version") final String version,
                                              @QueryParam("max_dte") final Integer maxDte,
                                              @QueryParam("strike_range") final Integer strikeRange,
                                              @QueryParam("min_time") final String minTime,
                                              @QueryParam("format") final String format) {

        // Keep the first value of each query parameter for the gRPC request
        final var params = uriInfo.getQueryParameters();
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotGreeksSecondOrderRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotGreeksSecondOrderRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            queryInfoBldr.setAuthToken(
                    AuthToken.newBuilder()
                            .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                            .build());
        } catch (AuthException e) {
            throw new WebApplicationException(
                    Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getMessage())
                            .build());
        }

        // Handle required options
        if (symbol == null) {
            // symbol is required; an empty ?symbol= is not null and passes.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The contract is set once, after the optional fields.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // rate_type is defaulted and trimmed; annual_dividend and rate_value around it are set
        // only when sent.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // version is defaulted to latest and trimmed.
        paramsBldr.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // The forwarded map receives the resolved format name.
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // Second-order snapshot call; results are streamed through the bridge.
        stub.getOptionSnapshotGreeksSecondOrder(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * GET /v3/option/snapshot/greeks/third_order: the fully qualified Path annotation and literal
     * media type name the same route and type as elsewhere, and the inputs match the other greeks
     * snapshots.
     */
    @jakarta.ws.rs.Path("/option/snapshot/greeks/third_order")
    @GET
    @Produces("application/json")
    public Response OptionSnapshotGreeksThirdOrder(
            @Context UriInfo requestUriInfo,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("annual_dividend") Float annualDividend,
            @QueryParam("rate_type") String rateType,
            @QueryParam("rate_value") Float rateValue,
            @QueryParam("stock_price") Float stockPrice,
            @QueryParam("version") String version,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("min_time") String minTime,
            @QueryParam("format") String format
    ) {
        // The query map here is named queryParameters, and the multi-valued source urlParams.
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        // The first value of each key is kept, as in every handler.
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParameters.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionSnapshotGreeksThirdOrderRequestQuery.Builder requestQueryBuilder = OptionSnapshotGreeksThirdOrderRequestQuery.newBuilder();
        OptionSnapshotGreeksThirdOrderRequest.Builder fullRequestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Required contract checks; each missing one returns 400 immediately.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // The spec starts with the two required fields.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
        // floatValue unboxes explicitly, with the same effect as the implicit unboxing other
        // handlers rely on.
        if (annualDividend != null)
            requestQueryBuilder.setAnnualDividend(annualDividend.floatValue());
        // An absent rate_type becomes sofr, trimmed.
        requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null)
            requestQueryBuilder.setRateValue(rateValue.floatValue());
        if (stockPrice != null)
            requestQueryBuilder.setStockPrice(stockPrice.floatValue());
        // An absent version becomes latest, trimmed.
        requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null)
            requestQueryBuilder.setMaxDte(maxDte);
        if (strikeRange != null)
            requestQueryBuilder.setStrikeRange(strikeRange);
        if (minTime != null)
            requestQueryBuilder.setMinTime(minTime.trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // The ternary performs the same JSON narrowing as the if blocks elsewhere.
        resultsFormat = resultsFormat == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : resultsFormat;
        // This runs after the format is resolved, so the forwarded map carries the effective
        // format rather than the raw one. It must come before putAllQueryParameters, or the
        // original value would be sent.
        queryParameters.put("format", resultsFormat.toString());
        // The bridge is created only after the format is final.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParameters);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Third-order snapshot call; the Response is returned without waiting.
        stub.getOptionSnapshotGreeksThirdOrder(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/eod: the contract's symbol and expiration, then start_date and
     * end_date, are required in that order; max_dte and strike_range are optional. No time window
     * or interval applies.
     */
    @jakarta.ws.rs.Path("/option/history/eod")
    @GET
    @Produces("application/json")
    public Response OptionHistoryEod(
            @Context UriInfo requestUriInfo,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format
    ) {
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParameters.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryEodRequestQuery.Builder requestQueryBuilder = OptionHistoryEodRequestQuery.newBuilder();
        OptionHistoryEodRequest.Builder fullRequestBuilder = OptionHistoryEodRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Contract checks come before the date checks, so a request missing expiration and
        // start_date reports expiration.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // The spec is built and attached before the dates are validated.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
        // start_date is mandatory here; the else branch ends the request with 400.
        if (startDate != null)
            requestQueryBuilder.setStartDate(startDate);
        else
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        // end_date is mandatory too, and is checked only after start_date.
        if (endDate != null)
            requestQueryBuilder.setEndDate(endDate);
        else
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        // Optional filters are set only when sent.
        if (maxDte != null)
            requestQueryBuilder.setMaxDte(maxDte);
        if (strikeRange != null)
            requestQueryBuilder.setStrikeRange(strikeRange);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        resultsFormat = resultsFormat == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : resultsFormat;
        queryParameters.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParameters);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // End-of-day option history call, with results going to the bridge.
        stub.getOptionHistoryEod(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/ohlc: symbol and expiration are required; date, start/end dates and
     * strike_range are optional. The interval and time window get defaults, and there is no
     * max_dte or venue.
     */
    @jakarta.ws.rs.Path("/option/history/ohlc")
    @GET
    @Produces("application/json")
    public Response OptionHistoryOhlc(
            @Context UriInfo requestUriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("interval") String interval,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParameters.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryOhlcRequestQuery.Builder requestQueryBuilder = OptionHistoryOhlcRequestQuery.newBuilder();
        OptionHistoryOhlcRequest.Builder fullRequestBuilder = OptionHistoryOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
        // date is optional and forwarded as given.
        if (date != null)
            requestQueryBuilder.setDate(date);
        // A missing interval becomes 1s; a supplied one is sent untrimmed.
        if (interval == null)
            requestQueryBuilder.setInterval("1s");
        else
            requestQueryBuilder.setInterval(interval);
        // The window defaults to 09:30:00 through 16:00:00, with supplied values trimmed.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (strikeRange != null)
            requestQueryBuilder.setStrikeRange(strikeRange);
        // Both dates are optional and independent of date.
        if (startDate != null)
            requestQueryBuilder.setStartDate(startDate);
        if (endDate != null)
            requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        resultsFormat = resultsFormat == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : resultsFormat;
        queryParameters.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParameters);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option OHLC history call.
        stub.getOptionHistoryOhlc(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/trade: like the OHLC history but with max_dte and without an
     * interval.
     */
    @jakarta.ws.rs.Path("/option/history/trade")
    @GET
    @Produces("application/json")
    public Response OptionHistoryTrade(
            @Context UriInfo requestUriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParameters.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryTradeRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeRequestQuery.newBuilder();
        OptionHistoryTradeRequest.Builder fullRequestBuilder = OptionHistoryTradeRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // A missing symbol returns 400 before any other field is set.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
        // date is passed through only when present.
        if (date != null)
            requestQueryBuilder.setDate(date);
        // Default times apply when start_time or end_time is absent.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // max_dte is an Integer and is skipped when null.
        if (maxDte != null)
            requestQueryBuilder.setMaxDte(maxDte);
        if (strikeRange != null)
            requestQueryBuilder.setStrikeRange(strikeRange);
        if (startDate != null)
            requestQueryBuilder.setStartDate(startDate);
        if (endDate != null)
            requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        resultsFormat = resultsFormat == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : resultsFormat;
        queryParameters.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParameters);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option trade history call on the shared stub.
        stub.getOptionHistoryTrade(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/quote takes both an interval, defaulting to 1s, and max_dte, plus the
     * usual contract, date and time inputs.
     */
    @jakarta.ws.rs.Path("/option/history/quote")
    @GET
    @Produces("application/json")
    public Response OptionHistoryQuote(
            @Context UriInfo requestUriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("interval") String interval,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParameters.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryQuoteRequestQuery.Builder requestQueryBuilder = OptionHistoryQuoteRequestQuery.newBuilder();
        OptionHistoryQuoteRequest.Builder fullRequestBuilder = OptionHistoryQuoteRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Required contract check; expiration follows.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null)
            requestQueryBuilder.setDate(date);
        // An absent start time becomes 09:30:00 and an absent end time 16:00:00.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // ?interval= sends an empty interval, since only null triggers the 1s default.
        if (interval == null)
            requestQueryBuilder.setInterval("1s");
        else
            requestQueryBuilder.setInterval(interval);
        // Numeric filters are set only when sent.
        if (maxDte != null)
            requestQueryBuilder.setMaxDte(maxDte);
        if (strikeRange != null)
            requestQueryBuilder.setStrikeRange(strikeRange);
        if (startDate != null)
            requestQueryBuilder.setStartDate(startDate);
        if (endDate != null)
            requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        resultsFormat = resultsFormat == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : resultsFormat;
        queryParameters.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParameters);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Option quote history call; the handler returns at once.
        stub.getOptionHistoryQuote(fullRequestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

	/**
	 * GET /v3/option/history/trade_quote: the contract is required; exclusive defaults to true,
	 * the times are defaulted, and the dates and filters are optional.
	 */
	@Path("/option/history/trade_quote")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryTradeQuote(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_time") String startTime,
			@QueryParam("end_time") String endTime,
			@QueryParam("exclusive") Boolean exclusive,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryTradeQuoteRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeQuoteRequestQuery.newBuilder();
		OptionHistoryTradeQuoteRequest.Builder fullRequestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// The first required check; a missing symbol stops here.
		if (symbol == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
		}
		if (expiration == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
		}
		// The contract spec is created with both required fields.
		ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
				.setSymbol(symbol)
				.setExpiration(expiration);
		if (strike != null) {
			contractSpecBuilder.setStrike(strike);
		}
		if (right != null) {
			contractSpecBuilder.setRight(right);
		}
		requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		// A null exclusive becomes true before unboxing; ?exclusive=no arrives as false.
		requestQueryBuilder.setExclusive(Objects.requireNonNullElse(exclusive, true));
		// max_dte and strike_range are set only when sent.
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Trade-quote history call with this request's bridge.
		stub.getOptionHistoryTradeQuote(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	/**
	 * GET /v3/option/history/open_interest: the contract is required; date, start/end dates,
	 * max_dte and strike_range are optional, and no times are read.
	 */
	@Path("/option/history/open_interest")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryOpenInterest(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryOpenInterestRequestQuery.Builder requestQueryBuilder = OptionHistoryOpenInterestRequestQuery.newBuilder();
		OptionHistoryOpenInterestRequest.Builder fullRequestBuilder = OptionHistoryOpenInterestRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// A missing symbol ends the request with 400.
		if (symbol == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
		}
		if (expiration == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
		}
		ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
				.setSymbol(symbol)
				.setExpiration(expiration);
		if (strike != null) {
			contractSpecBuilder.setStrike(strike);
		}
		if (right != null) {
			contractSpecBuilder.setRight(right);
		}
		requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
		// date is optional; without it, only the optional start/end dates may narrow the request.
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		// start_date and end_date are both optional here, unlike the option end-of-day endpoint.
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Open-interest history call; the handler does not wait for it.
		stub.getOptionHistoryOpenInterest(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	/**
	 * GET /v3/option/history/greeks/eod: the contract and both dates are required. It adds pricing
	 * inputs, a version, and underlyer_use_nbbo, which defaults to true.
	 */
	@Path("/option/history/greeks/eod")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryGreeksEod(
			@Context UriInfo uriInfo,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate,
			@QueryParam("annual_dividend") Float annualDividend,
			@QueryParam("rate_type") String rateType,
			@QueryParam("rate_value") Float rateValue,
			@QueryParam("version") String version,
			@QueryParam("underlyer_use_nbbo") Boolean underlyerUseNbbo,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryGreeksEodRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksEodRequestQuery.newBuilder();
		OptionHistoryGreeksEodRequest.Builder fullRequestBuilder = OptionHistoryGreeksEodRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// The contract checks precede the date checks.
		if (symbol == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
		}
		if (expiration == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
		}
		ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
				.setSymbol(symbol)
				.setExpiration(expiration);
		if (strike != null) {
			contractSpecBuilder.setStrike(strike);
		}
		if (right != null) {
			contractSpecBuilder.setRight(right);
		}
		requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
		// start_date is mandatory and is checked after the contract spec was attached.
		if (startDate == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
		}
		requestQueryBuilder.setStartDate(startDate);
		// end_date is mandatory as well.
		if (endDate == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
		}
		requestQueryBuilder.setEndDate(endDate);
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// rate_type defaults to sofr and version, a few lines below, defaults to latest; both are
		// trimmed.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		// A null underlyer_use_nbbo becomes true; Boolean conversion makes any text other than a
		// case-insensitive true arrive as false.
		requestQueryBuilder.setUnderlyerUseNbbo(Objects.requireNonNullElse(underlyerUseNbbo, true));
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}

		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// End-of-day greeks history call.
		stub.getOptionHistoryGreeksEod(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	/**
	 * GET /v3/option/history/greeks/all: the contract is required; the interval and time window
	 * are defaulted, the pricing defaults apply, and there is no max_dte or stock_price.
	 */
	@Path("/option/history/greeks/all")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryGreeksAll(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_time") String startTime,
			@QueryParam("end_time") String endTime,
			@QueryParam("interval") String interval,
			@QueryParam("annual_dividend") Float annualDividend,
			@QueryParam("rate_type") String rateType,
			@QueryParam("rate_value") Float rateValue,
			@QueryParam("version") String version,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksAllRequestQuery.newBuilder();
		OptionHistoryGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryGreeksAllRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// Returns 400 if symbol is absent.
		if (symbol == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
		}
		if (expiration == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
		}
		ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
				.setSymbol(symbol)
				.setExpiration(expiration);
		if (strike != null) {
			contractSpecBuilder.setStrike(strike);
		}
		if (right != null) {
			contractSpecBuilder.setRight(right);
		}
		requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		// An absent start time becomes 09:30:00 and an absent end time 16:00:00, with supplied
		// values trimmed.
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		// A missing interval becomes 1s.
		if (interval == null) {
			requestQueryBuilder.setInterval("1s");
		} else {
			requestQueryBuilder.setInterval(interval);
		}
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// rate_type falls back to sofr.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		// version falls back to latest.
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// All-greeks history call.
		stub.getOptionHistoryGreeksAll(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	/**
	 * GET /v3/option/history/trade_greeks/all: like the all-greeks history, but with no interval
	 * and with max_dte available.
	 */
	@Path("/option/history/trade_greeks/all")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryTradeGreeksAll(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_time") String startTime,
			@QueryParam("end_time") String endTime,
			@QueryParam("annual_dividend") Float annualDividend,
			@QueryParam("rate_type") String rateType,
			@QueryParam("rate_value") Float rateValue,
			@QueryParam("version") String version,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryTradeGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksAllRequestQuery.newBuilder();
		OptionHistoryTradeGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// The contract is required; other values are optional or defaulted.
		if (symbol == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
		}
		if (expiration == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
		}
		ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
				.setSymbol(symbol)
				.setExpiration(expiration);
		if (strike != null) {
			contractSpecBuilder.setStrike(strike);
		}
		if (right != null) {
			contractSpecBuilder.setRight(right);
		}
		requestQueryBuilder.setContractSpec(contractSpecBuilder.build());
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		// Default window is 09:30:00 to 16:00:00.
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		// annual_dividend is set only when sent.
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// rate_type defaults to sofr and is trimmed.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		// max_dte exists on this endpoint but not on the all-greeks history.
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Trade-greeks history call; results flow to the bridge.
		stub.getOptionHistoryTradeGreeksAll(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

    /**
     * GET /v3/option/history/greeks/first_order. The path lacks a leading slash, which JAX-RS
     * ignores, so it still resolves under /v3. The inputs match the all-greeks history.
     */
    @GET
    @Produces("application/json")
    @Path("option/history/greeks/first_order")
    public Response OptionHistoryGreeksFirstOrder(
            @Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("interval") String interval,
            @QueryParam("annual_dividend") Float annualDividend,
            @QueryParam("rate_type") String rateType,
            @QueryParam("rate_value") Float rateValue,
            @QueryParam("version") String version,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        // Record HTTP query parameters
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // The value function keeps only index 0 of each key.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksFirstOrderRequestQuery.newBuilder();
        OptionHistoryGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksFirstOrderRequest.newBuilder();
        // The fully qualified Main is the same class imported at the top.
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // A missing symbol returns 400 before expiration is checked.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // builder holds the contract; strike and right are added only when sent.
        ContractSpec.Builder builder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            builder.setStrike(strike);
        }
        if (right != null) {
            builder.setRight(right);
        }
        requestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            requestQueryBuilder.setDate(date);
        }
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // A null interval becomes 1s; otherwise the caller's text is used as is.
        if (interval == null)
            requestQueryBuilder.setInterval("1s");
        else
            requestQueryBuilder.setInterval(interval);
        if (annualDividend != null) {
            requestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr.
        requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestQueryBuilder.setRateValue(rateValue);
        }
        requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            requestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            requestQueryBuilder.setEndDate(endDate);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // First-order greeks history call.
        stub.getOptionHistoryGreeksFirstOrder(fullRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/trade_greeks/first_order: the relative path resolves under /v3 as
     * well. The inputs match the trade-greeks history: max_dte is present and there is no
     * interval.
     */
    @GET
    @Produces("application/json")
    @Path("option/history/trade_greeks/first_order")
    public Response OptionHistoryTradeGreeksFirstOrder(
            @Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("annual_dividend") Float annualDividend,
            @QueryParam("rate_type") String rateType,
            @QueryParam("rate_value") Float rateValue,
            @QueryParam("version") String version,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        // Record HTTP query parameters
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // The first value of each key is forwarded; client is forced next.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryTradeGreeksFirstOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksFirstOrderRequestQuery.newBuilder();
        OptionHistoryTradeGreeksFirstOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksFirstOrderRequest.newBuilder();
        // Commit id from the same static build info as the other handlers.
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Required contract checks follow auth.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder builder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            builder.setStrike(strike);
        }
        if (right != null) {
            builder.setRight(right);
        }
        requestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            requestQueryBuilder.setDate(date);
        }
        // Defaults apply to the time window; supplied values are trimmed.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        // Pricing inputs are optional, and the rate type is defaulted.
        if (annualDividend != null) {
            requestQueryBuilder.setAnnualDividend(annualDividend);
        }
        requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestQueryBuilder.setRateValue(rateValue);
        }
        // version falls back to latest.
        requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            requestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            requestQueryBuilder.setEndDate(endDate);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Trade first-order greeks call.
        stub.getOptionHistoryTradeGreeksFirstOrder(fullRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/greeks/second_order resolves under /v3 despite the relative path; it
     * takes an interval and no max_dte.
     */
    @GET
    @Produces("application/json")
    @Path("option/history/greeks/second_order")
    public Response OptionHistoryGreeksSecondOrder(
            @Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("interval") String interval,
            @QueryParam("annual_dividend") Float annualDividend,
            @QueryParam("rate_type") String rateType,
            @QueryParam("rate_value") Float rateValue,
            @QueryParam("version") String version,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        // Record HTTP query parameters
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of each key is kept.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksSecondOrderRequestQuery.newBuilder();
        OptionHistoryGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryGreeksSecondOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // symbol and expiration are required, in that order.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder builder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            builder.setStrike(strike);
        }
        if (right != null) {
            builder.setRight(right);
        }
        requestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            requestQueryBuilder.setDate(date);
        }
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // interval defaults to 1s when absent.
        if (interval == null)
            requestQueryBuilder.setInterval("1s");
        else
            requestQueryBuilder.setInterval(interval);
        if (annualDividend != null) {
            requestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr and is trimmed.
        requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestQueryBuilder.setRateValue(rateValue);
        }
        requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            requestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            requestQueryBuilder.setEndDate(endDate);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Second-order greeks history call.
        stub.getOptionHistoryGreeksSecondOrder(fullRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/trade_greeks/second_order resolves under /v3; it has max_dte and no
     * interval.
     */
    @GET
    @Produces("application/json")
    @Path("option/history/trade_greeks/second_order")
    public Response OptionHistoryTradeGreeksSecondOrder(
            @Context UriInfo uriInfo,
            @QueryParam("date") String date,
            @QueryParam("symbol") String symbol,
            @QueryParam("expiration") String expiration,
            @QueryParam("strike") String strike,
            @QueryParam("right") String right,
            @QueryParam("start_time") String startTime,
            @QueryParam("end_time") String endTime,
            @QueryParam("annual_dividend") Float annualDividend,
            @QueryParam("rate_type") String rateType,
            @QueryParam("rate_value") Float rateValue,
            @QueryParam("version") String version,
            @QueryParam("max_dte") Integer maxDte,
            @QueryParam("strike_range") Integer strikeRange,
            @QueryParam("format") String format,
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate
    ) {
        // Record HTTP query parameters
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Multi-valued parameters are reduced to their first value.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryTradeGreeksSecondOrderRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksSecondOrderRequestQuery.newBuilder();
        OptionHistoryTradeGreeksSecondOrderRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The required contract is checked first.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder builder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            builder.setStrike(strike);
        }
        if (right != null) {
            builder.setRight(right);
        }
        requestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            requestQueryBuilder.setDate(date);
        }
        // The time window defaults to 09:30:00 through 16:00:00.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            requestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr.
        requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestQueryBuilder.setRateValue(rateValue);
        }
        requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            requestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            requestQueryBuilder.setEndDate(endDate);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Trade second-order greeks call.
        stub.getOptionHistoryTradeGreeksSecondOrder(fullRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/greeks/third_order: same inputs as the other greeks histories with an
     * interval; the java.lang qualifiers name the ordinary String, Float and Integer types.
     */
    @GET
    @Path("/option/history/greeks/third_order")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionHistoryGreeksThirdOrder(@Context UriInfo uriInfo,
                                                  @QueryParam("date") java.lang.String date,
                                                  @QueryParam("symbol") java.lang.String symbol,
                                                  @QueryParam("expiration") java.lang.String expiration,
                                                  @QueryParam("strike") java.lang.String strike,
                                                  @QueryParam("right") java.lang.String right,
                                                  @QueryParam("start_time") java.lang.String startTime,
                                                  @QueryParam("end_time") java.lang.String endTime,
                                                  @QueryParam("interval") java.lang.String interval,
                                                  @QueryParam("annual_dividend") java.lang.Float annualDividend,
                                                  @QueryParam("rate_type") java.lang.String rateType,
                                                  @QueryParam("rate_value") java.lang.Float rateValue,
                                                  @QueryParam("version") java.lang.String version,
                                                  @QueryParam("strike_range") java.lang.Integer strikeRange,
                                                  @QueryParam("format") java.lang.String format,
                                                  @QueryParam("start_date") java.lang.String startDate,
                                                  @QueryParam("end_date") java.lang.String endDate) {
        // The fully qualified generic types are the same String maps used elsewhere.
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        Map<java.lang.String, java.lang.String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        // var infers the params builder type; final only prevents reassigning the variable, not
        // setting fields on it.
        final var reqBuilder = OptionHistoryGreeksThirdOrderRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryGreeksThirdOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // symbol is required.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        // The contract is attached before the date and time values.
        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        // An absent interval becomes 1s.
        if (interval == null) {
            reqBuilder.setInterval("1s");
        } else {
            reqBuilder.setInterval(interval);
        }
        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type falls back to sofr; version, below, falls back to latest.
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            reqBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            reqBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            reqBuilder.setEndDate(endDate);
        }

        // Plain JSON is resolved to the JSON version that fits the user's account creation time.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The resolved format replaces the caller's raw value.
        queryParams.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Third-order greeks history call.
        stub.getOptionHistoryGreeksThirdOrder(
                fullReqBuilder.build(),
                streamBridge
        );

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/trade_greeks/third_order: the trade-greeks inputs, with max_dte and
     * no interval.
     */
    @GET
    @Path("/option/history/trade_greeks/third_order")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionHistoryTradeGreeksThirdOrder(@Context UriInfo uriInfo,
                                                       @QueryParam("date") java.lang.String date,
                                                       @QueryParam("symbol") java.lang.String symbol,
                                                       @QueryParam("expiration") java.lang.String expiration,
                                                       @QueryParam("strike") java.lang.String strike,
                                                       @QueryParam("right") java.lang.String right,
                                                       @QueryParam("start_time") java.lang.String startTime,
                                                       @QueryParam("end_time") java.lang.String endTime,
                                                       @QueryParam("annual_dividend") java.lang.Float annualDividend,
                                                       @QueryParam("rate_type") java.lang.String rateType,
                                                       @QueryParam("rate_value") java.lang.Float rateValue,
                                                       @QueryParam("version") java.lang.String version,
                                                       @QueryParam("max_dte") java.lang.Integer maxDte,
                                                       @QueryParam("strike_range") java.lang.Integer strikeRange,
                                                       @QueryParam("format") java.lang.String format,
                                                       @QueryParam("start_date") java.lang.String startDate,
                                                       @QueryParam("end_date") java.lang.String endDate) {
        // Source of the forwarded map.
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        Map<java.lang.String, java.lang.String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryTradeGreeksThirdOrderRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // A missing symbol ends the request with 400.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        // The contract spec is set once.
        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // The default window applies when either end is absent.
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr and is trimmed.
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // max_dte is set only when sent.
        if (maxDte != null) {
            reqBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            reqBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            reqBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            reqBuilder.setEndDate(endDate);
        }

        // Plain JSON is resolved to the JSON version that fits the user's account creation time.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // Must run before putAllQueryParameters.
        queryParams.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Trade third-order greeks call.
        stub.getOptionHistoryTradeGreeksThirdOrder(
                fullReqBuilder.build(),
                streamBridge
        );

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/greeks/implied_volatility: the greeks-history inputs with an interval
     * and no max_dte.
     */
    @GET
    @Path("/option/history/greeks/implied_volatility")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionHistoryGreeksImpliedVolatility(@Context UriInfo uriInfo,
                                                         @QueryParam("date") java.lang.String date,
                                                         @QueryParam("symbol") java.lang.String symbol,
                                                         @QueryParam("expiration") java.lang.String expiration,
                                                         @QueryParam("strike") java.lang.String strike,
                                                         @QueryParam("right") java.lang.String right,
                                                         @QueryParam("start_time") java.lang.String startTime,
                                                         @QueryParam("end_time") java.lang.String endTime,
                                                         @QueryParam("interval") java.lang.String interval,
                                                         @QueryParam("annual_dividend") java.lang.Float annualDividend,
                                                         @QueryParam("rate_type") java.lang.String rateType,
                                                         @QueryParam("rate_value") java.lang.Float rateValue,
                                                         @QueryParam("version") java.lang.String version,
                                                         @QueryParam("strike_range") java.lang.Integer strikeRange,
                                                         @QueryParam("format") java.lang.String format,
                                                         @QueryParam("start_date") java.lang.String startDate,
                                                         @QueryParam("end_date") java.lang.String endDate) {
        // The first-value map is forwarded with client forced to terminal.
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        Map<java.lang.String, java.lang.String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryGreeksImpliedVolatilityRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // symbol is required; expiration is checked next.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        // The contract is fixed before the remaining values.
        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        // A missing interval becomes 1s.
        if (interval == null) {
            reqBuilder.setInterval("1s");
        } else {
            reqBuilder.setInterval(interval);
        }
        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr, and version, below, to latest.
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            reqBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            reqBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            reqBuilder.setEndDate(endDate);
        }

        // Plain JSON is resolved to the JSON version that fits the user's account creation time.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The resolved format is written into the forwarded map.
        queryParams.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Implied-volatility history call.
        stub.getOptionHistoryGreeksImpliedVolatility(
                fullReqBuilder.build(),
                streamBridge
        );

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * GET /v3/option/history/trade_greeks/implied_volatility: the trade-greeks inputs, with
     * max_dte and no interval.
     */
    @GET
    @Path("/option/history/trade_greeks/implied_volatility")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionHistoryTradeGreeksImpliedVolatility(@Context UriInfo uriInfo,
                                                              @QueryParam("date") java.lang.String date,
                                                              @QueryParam("symbol") java.lang.String symbol,
                                                              @QueryParam("expiration") java.lang.String expiration,
                                                              @QueryParam("strike") java.lang.String strike,
                                                              @QueryParam("right") java.lang.String right,
                                                              @QueryParam("start_time") java.lang.String startTime,
                                                              @QueryParam("end_time") java.lang.String endTime,
                                                              @QueryParam("annual_dividend") java.lang.Float annualDividend,
                                                              @QueryParam("rate_type") java.lang.String rateType,
                                                              @QueryParam("rate_value") java.lang.Float rateValue,
                                                              @QueryParam("version") java.lang.String version,
                                                              @QueryParam("max_dte") java.lang.Integer maxDte,
                                                              @QueryParam("strike_range") java.lang.Integer strikeRange,
                                                              @QueryParam("format") java.lang.String format,
                                                              @QueryParam("start_date") java.lang.String startDate,
                                                              @QueryParam("end_date") java.lang.String endDate) {
        // Multi-valued source for the forwarded map.
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        Map<java.lang.String, java.lang.String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // A missing symbol returns 400.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        // The contract spec is attached first.
        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // The time window defaults to 09:30:00 through 16:00:00, with supplied values trimmed.
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr.
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // max_dte is set only when sent.
        if (maxDte != null) {
            reqBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            reqBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            reqBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            reqBuilder.setEndDate(endDate);
        }

        // Plain JSON is resolved to the JSON version that fits the user's account creation time.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The resolved format overwrites the raw one.
        queryParams.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Trade implied-volatility call; the handler returns without waiting.
        stub.getOptionHistoryTradeGreeksImpliedVolatility(
                fullReqBuilder.build(),
                streamBridge
        );

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }


    // This method represents a GET request to obtain at_time trade data from the backend
    @Path("/option/at_time/trade")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionAtTimeTrade(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") String symbol,
                                      
                                      @QueryParam("start_date") String startDate,
                                      
                                      @QueryParam("end_date") String endDate,
                                      
                                      @QueryParam("time_of_day") String timeOfDay,
                                      
                                      @QueryParam("expiration") String expiration,
                                      
                                      @QueryParam("strike") String strike,
                                      
                                      @QueryParam("right") String right,
                                      
                                      @QueryParam("max_dte") Integer maxDte,
                                      
                                      @QueryParam("strike_range") Integer strikeRange,
                                      
                                      @QueryParam("format") String format)  {

        // The contract's symbol and expiration are required, then start_date, end_date and
        // time_of_day, each missing one ending the request with 400; max_dte and strike_range are
        // optional. Unlike the stock at-time endpoints there is no venue.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        // Forces client=terminal over any caller value.
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionAtTimeTradeRequestQuery.Builder requestQueryBuilder = OptionAtTimeTradeRequestQuery.newBuilder();
        OptionAtTimeTradeRequest.Builder fullRequestBuilder = OptionAtTimeTradeRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            // Only the session UUID is copied into the request's token.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: ContractSpec
        if (symbol == null) {
            // The contract checks run before the three date and time checks.
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        // strike and right are added only when sent.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            
            contractSpecBuilder.setStrike(strike);
            
        }
        if (right != null) {
            
            contractSpecBuilder.setRight(right);
            
        }
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        //Set: StartDate
        
        if (startDate == null) {
            // start_date is mandatory; the message is split across two literals but reads as one.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setStartDate(startDate);
        

        //Set: EndDate
        
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setEndDate(endDate);
        

        //Set: TimeOfDay
        
        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not " +
                    "set").build();
        }
        // time_of_day is forwarded untrimmed.
        requestQueryBuilder.setTimeOfDay(timeOfDay);
        

        //Set: MaxDte
        
        if (maxDte != null) {
            // Optional filter, skipped when null.
            requestQueryBuilder.setMaxDte(maxDte);
        } 
        

        //Set: StrikeRange
        
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        } 
        

        // Plain JSON is narrowed using Main.user.created.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Option at-time trade call.
        stub.getOptionAtTimeTrade(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain at_time quote data from the backend
    @Path("/option/at_time/quote")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionAtTimeQuote(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") String symbol,
                                      
                                      @QueryParam("start_date") String startDate,
                                      
                                      @QueryParam("end_date") String endDate,
                                      
                                      @QueryParam("time_of_day") String timeOfDay,
                                      
                                      @QueryParam("expiration") String expiration,
                                      
                                      @QueryParam("strike") String strike,
                                      
                                      @QueryParam("right") String right,
                                      
                                      @QueryParam("max_dte") Integer maxDte,
                                      
                                      @QueryParam("strike_range") Integer strikeRange,
                                      
                                      @QueryParam("format") String format)  {

        // Same inputs and required order as the option at-time trade endpoint: contract,
        // start_date, end_date, then time_of_day.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionAtTimeQuoteRequestQuery.Builder requestQueryBuilder = OptionAtTimeQuoteRequestQuery.newBuilder();
        OptionAtTimeQuoteRequest.Builder fullRequestBuilder = OptionAtTimeQuoteRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: ContractSpec
        if (symbol == null) {
            // A null symbol stops the request here.
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            
            contractSpecBuilder.setStrike(strike);
            
        }
        if (right != null) {
            
            contractSpecBuilder.setRight(right);
            
        }
        // The contract is attached before the dates are checked.
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        //Set: StartDate
        
        if (startDate == null) {
            // A missing start_date returns 400.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setStartDate(startDate);
        

        //Set: EndDate
        
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setEndDate(endDate);
        

        //Set: TimeOfDay
        
        if (timeOfDay == null) {
            // A missing time_of_day returns 400; a present one is stored as given.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setTimeOfDay(timeOfDay);
        

        //Set: MaxDte
        
        if (maxDte != null) {
            // max_dte is set only when sent.
            requestQueryBuilder.setMaxDte(maxDte);
        } 
        

        //Set: StrikeRange
        
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        } 
        

        // The format is resolved after all checks have passed.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Option at-time quote call.
        stub.getOptionAtTimeQuote(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain list/symbols data from the backend
    @Path("/index/list/symbols")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexListSymbols(@Context UriInfo uriInfo,
                                     @QueryParam("format") String format)  {

        // GET /v3/index/list/symbols reads only format and sends an empty params message.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        // The forced client value overrides the caller's.
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexListSymbolsRequestQuery.Builder requestQueryBuilder = IndexListSymbolsRequestQuery.newBuilder();
        IndexListSymbolsRequest.Builder fullRequestBuilder = IndexListSymbolsRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        

        // Reached right after auth, since there is nothing to validate.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        // The empty params message is still attached.
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Index symbol list call.
        stub.getIndexListSymbols(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain list/dates data from the backend
    @Path("/index/list/dates")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexListDates(@Context UriInfo uriInfo,
                                   
                                   @QueryParam("symbol") List<String> symbol,
                                   
                                   @QueryParam("format") String format)  {

        // GET /v3/index/list/dates requires one or more symbols.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexListDatesRequestQuery.Builder requestQueryBuilder = IndexListDatesRequestQuery.newBuilder();
        IndexListDatesRequest.Builder fullRequestBuilder = IndexListDatesRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            // An absent symbol gives an empty list and this 400.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        // Every symbol value is added, not just the first.
        requestQueryBuilder.addAllSymbol(symbol);
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Index list-dates call.
        stub.getIndexListDates(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/ohlc data from the backend
    @Path("/index/snapshot/ohlc")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotOhlc(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") List<String> symbol,
                                      
                                      @QueryParam("min_time") String minTime,
                                      
                                      @QueryParam("format") String format)  {

        // GET /v3/index/snapshot/ohlc: one or more symbols are required and min_time is optional;
        // there is no venue, unlike the stock snapshots.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotOhlcRequestQuery.Builder requestQueryBuilder = IndexSnapshotOhlcRequestQuery.newBuilder();
        IndexSnapshotOhlcRequest.Builder fullRequestBuilder = IndexSnapshotOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            // An empty symbol list returns 400.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        // All symbols are forwarded in the typed list.
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // Trimmed when sent, otherwise left unset.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Index OHLC snapshot call.
        stub.getIndexSnapshotOhlc(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/price data from the backend
    @Path("/index/snapshot/price")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotPrice(@Context UriInfo uriInfo,
                                       
                                       @QueryParam("symbol") List<String> symbol,
                                       
                                       @QueryParam("min_time") String minTime,
                                       
                                       @QueryParam("format") String format)  {

        // GET /v3/index/snapshot/price: the symbol list is required and min_time is optional.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotPriceRequestQuery.Builder requestQueryBuilder = IndexSnapshotPriceRequestQuery.newBuilder();
        IndexSnapshotPriceRequest.Builder fullRequestBuilder = IndexSnapshotPriceRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            // A missing symbol list returns 400.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // A min_time of spaces trims to an empty string and is still set.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Index price snapshot call.
        stub.getIndexSnapshotPrice(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/market_value data from the backend
    @Path("/index/snapshot/market_value")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotMarketValue(@Context UriInfo uriInfo,
                                             
                                             @QueryParam("symbol") List<String> symbol,
                                             
                                             @QueryParam("min_time") String minTime,
                                             
                                             @QueryParam("format") String format)  {

        // GET /v3/index/snapshot/market_value: the symbol list is required and min_time is
        // optional.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotMarketValueRequestQuery.Builder requestQueryBuilder = IndexSnapshotMarketValueRequestQuery.newBuilder();
        IndexSnapshotMarketValueRequest.Builder fullRequestBuilder = IndexSnapshotMarketValueRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            // An empty symbol list returns 400.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // min_time is trimmed before it is stored.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // Index market-value snapshot call.
        stub.getIndexSnapshotMarketValue(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }


    /**
     * GET /v3/index/history/eod: symbol, start_date and end_date are required, checked in that
     * order.
     */
    @Path("/index/history/eod")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryEod(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexHistoryEodRequestQuery.Builder requestQueryBuilder = IndexHistoryEodRequestQuery.newBuilder();
        IndexHistoryEodRequest.Builder fullRequestBuilder = IndexHistoryEodRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Auth runs before validation, so a missing token yields 401 first.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A null symbol returns 400.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        requestQueryBuilder.setSymbol(symbol);

        // A missing start_date returns 400 after symbol was already set.
        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        requestQueryBuilder.setStartDate(startDate);

        // end_date is the last required check.
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        // The bridge is built from the resolved format.
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getIndexHistoryEod(fullRequestBuilder.build(), streamBridge);

        // 200 with the bridge as entity, typed by the bridge's media type.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/index/history/ohlc: symbol and both dates are required, the interval defaults to 1s,
     * and the time window is defaulted; there is no date or venue.
     */
    @Path("/index/history/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryOhlc(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexHistoryOhlcRequestQuery.Builder requestQueryBuilder = IndexHistoryOhlcRequestQuery.newBuilder();
        IndexHistoryOhlcRequest.Builder fullRequestBuilder = IndexHistoryOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A missing symbol returns 400.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        requestQueryBuilder.setSymbol(symbol);

        // start_date is mandatory here.
        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        requestQueryBuilder.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        requestQueryBuilder.setEndDate(endDate);
        // A null interval becomes 1s, and a supplied one is sent untrimmed.
        if (interval == null) {
            requestQueryBuilder.setInterval("1s");
        } else {
            requestQueryBuilder.setInterval(interval);
        }


        // Default start 09:30:00, trimmed when supplied.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        // Default end 16:00:00, trimmed when supplied.
        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getIndexHistoryOhlc(fullRequestBuilder.build(), streamBridge);

        // The response is returned while the call may still be running.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/index/history/price: only symbol is required. date, start_date and end_date are
     * optional, and the times and interval are defaulted.
     */
    @Path("/index/history/price")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexHistoryPrice(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexHistoryPriceRequestQuery.Builder requestQueryBuilder = IndexHistoryPriceRequestQuery.newBuilder();
        IndexHistoryPriceRequest.Builder fullRequestBuilder = IndexHistoryPriceRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // date is set before symbol is checked; if symbol is then missing, the builder is dropped
        // unsent.
        if (date != null) {
            requestQueryBuilder.setDate(date);
        }

        // symbol is the only required value.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        requestQueryBuilder.setSymbol(symbol);

        // Default start 09:30:00.
        requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // A missing interval becomes 1s.
        if (interval == null) {
            requestQueryBuilder.setInterval("1s");
        } else {
            requestQueryBuilder.setInterval(interval);
        }

        // start_date and end_date are independent and optional.
        if (startDate != null) {
            requestQueryBuilder.setStartDate(startDate);
        }

        if (endDate != null) {
            requestQueryBuilder.setEndDate(endDate);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getIndexHistoryPrice(fullRequestBuilder.build(), streamBridge);

        // 200 with the bridge as entity.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/index/at_time/price: symbol, start_date, end_date and time_of_day are all required,
     * checked in that order; there is no venue.
     */
    @Path("/index/at_time/price")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexAtTimePrice(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexAtTimePriceRequestQuery.Builder requestQueryBuilder = IndexAtTimePriceRequestQuery.newBuilder();
        IndexAtTimePriceRequest.Builder fullRequestBuilder = IndexAtTimePriceRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A missing symbol returns 400 before any date is checked.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        requestQueryBuilder.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        requestQueryBuilder.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        requestQueryBuilder.setEndDate(endDate);

        // time_of_day is the final required check.
        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        }

        // Stored as given, with no trimming or default.
        requestQueryBuilder.setTimeOfDay(timeOfDay);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getIndexAtTimePrice(fullRequestBuilder.build(), streamBridge);

        // Index at-time price response.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/calendar/today reads only format; its params message is sent empty.
     */
    @Path("/calendar/today")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarOpenToday(@Context UriInfo uriInfo, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        CalendarOpenTodayRequestQuery.Builder requestQueryBuilder = CalendarOpenTodayRequestQuery.newBuilder();
        CalendarOpenTodayRequest.Builder fullRequestBuilder = CalendarOpenTodayRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // A failed token lookup ends the request with 401.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }
        // With nothing to validate, format resolution follows auth directly.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        // The empty params message is attached.
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getCalendarOpenToday(fullRequestBuilder.build(), streamBridge);

        // Calendar-today response.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/calendar/on_date requires date.
     */
    @Path("/calendar/on_date")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarOnDate(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        CalendarOnDateRequestQuery.Builder requestQueryBuilder = CalendarOnDateRequestQuery.newBuilder();
        CalendarOnDateRequest.Builder fullRequestBuilder = CalendarOnDateRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A missing date returns 400.
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }

        // date is forwarded untrimmed and unparsed.
        requestQueryBuilder.setDate(date);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getCalendarOnDate(fullRequestBuilder.build(), streamBridge);

        // Calendar on-date response.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/calendar/year_holidays requires year, taken as text.
     */
    @Path("/calendar/year_holidays")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response CalendarYear(@Context UriInfo uriInfo, @QueryParam("year") String year, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        CalendarYearRequestQuery.Builder requestQueryBuilder = CalendarYearRequestQuery.newBuilder();
        CalendarYearRequest.Builder fullRequestBuilder = CalendarYearRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A missing year returns 400.
        if (year == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: year is required, but was not set").build();
        }

        // year stays a String; ?year=abc is forwarded unchanged.
        requestQueryBuilder.setYear(year);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getCalendarYear(fullRequestBuilder.build(), streamBridge);

        // Calendar year response.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }


    /**
     * GET /v3/interest_rate/history/eod: symbol, start_date and end_date are required, checked in
     * that order.
     */
    @Path("/interest_rate/history/eod")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response InterestRateHistoryEod(@Context UriInfo uriInfo, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        InterestRateHistoryEodRequestQuery.Builder requestQueryBuilder = InterestRateHistoryEodRequestQuery.newBuilder();
        InterestRateHistoryEodRequest.Builder fullRequestBuilder = InterestRateHistoryEodRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException authException) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(authException.getMessage()).build());
        }

        // A missing symbol returns 400.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        }

        // symbol is stored untrimmed.
        requestQueryBuilder.setSymbol(symbol);

        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }

        requestQueryBuilder.setStartDate(startDate);

        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }

        // The last required value; the format is resolved next.
        requestQueryBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);

        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        final GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        //Set the request on fullRequestBuilder
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        //Send the request
        stub.getInterestRateHistoryEod(fullRequestBuilder.build(), streamBridge);

        // Interest-rate history response, returned without waiting for the backend.
        return Response
                .ok(streamBridge)
                .type(streamBridge.getMediaType())
                .build();
    }
}
