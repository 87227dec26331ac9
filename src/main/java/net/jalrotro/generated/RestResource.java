package net.jalrotro.generated;

import io.grpc.Channel;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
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

@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    @Inject
    public RestResource(AuthTokenProvider authTokenProvider, Channel channel) {
        this.authTokenProvider = authTokenProvider;
        this.stub = ThetaTerminalGrpc.newStub(channel);
    }

    /**
     * Get the current list of all available stock symbols
     */
    @Path("/stock/list/symbols")
    @GET
    @Produces({"application/json"})
    public Response StockListSymbols(
        @Context UriInfo uriInfo,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of each query key is kept, so "?symbol=A&symbol=B" arrives here as
        // symbol=A. The typed symbol list parameter still carries every value; this map is the raw
        // copy forwarded alongside it.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        // Added after the copy, so a caller-supplied "client" parameter is always overwritten with
        // "terminal".
        queryParams.put("client", "terminal");
        
        StockListSymbolsRequest.Builder requestBuilder = StockListSymbolsRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // A failed token lookup ends the request with 401 and the exception message as the
            // body, before any parameter is checked. A missing token therefore wins over a missing
            // required parameter.
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        // The raw query map is added before the format entry is written below, so the later
        // "format" value replaces whatever the caller sent under that key.
        requestBuilder.putAllQueryParameters(queryParams);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // Only plain JSON is swapped for a JSON variant, chosen from the user's creation time. Any
        // other format passes through unchanged.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        // Written last so the server sees the resolved format, not the caller's raw text. Passing
        // "json" sends the chosen JSON variant here.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        // The bridge is built with the same resolved format that was sent upstream, so the body it
        // writes matches the media type it reports.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // The call is asynchronous and the bridge is its response observer. The method returns
        // before any data arrives, and the bridge is handed to the HTTP layer as the entity to
        // stream from.
        stub.getStockListSymbols(requestBuilder.build(), streamBridge);

        // The content type comes from the bridge rather than the @Produces value, so non-JSON
        // formats are labelled by what the bridge writes.
        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the current list of all available dates by request type for a specified stock.
     */
    @Path("/stock/list/dates/{request_type}")
    @GET
    @Produces({"application/json"})
    public Response StockListDates(
        @Context UriInfo uriInfo,
        @PathParam("request_type") String requestType,
        @QueryParam("symbol") List<String> symbol,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockListDatesRequest.Builder requestBuilder = StockListDatesRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        // The path parameter is normally bound by the routing template. This branch only rejects
        // the null case and returns 400 with the parameter's name.
        if (requestType != null) {
            requestBuilder.setRequestType(requestType);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: request_type is required, but was not set")
                .build();
        }

        // An absent "symbol" query binds as an empty list rather than null, so emptiness is the
        // test here. Every value given is forwarded, and an empty list gets 400.
        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockListDates(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the OHLC snapshot for a stock
     */
    @Path("/stock/snapshot/ohlc")
    @GET
    @Produces({"application/json"})
    public Response StockSnapshotOhlc(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") List<String> symbol,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockSnapshotOhlcRequest.Builder requestBuilder = StockSnapshotOhlcRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // When no venue is given, "nqb" is used. A supplied value is trimmed, so " nqb " and "nqb"
        // reach the server alike. An empty "venue=" stays empty rather than falling back to the
        // default.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockSnapshotOhlc(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the TRADE snapshot for a stock
     */
    @Path("/stock/snapshot/trade")
    @GET
    @Produces({"application/json"})
    public Response StockSnapshotTrade(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") List<String> symbol,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockSnapshotTradeRequest.Builder requestBuilder = StockSnapshotTradeRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // Same venue default and trimming as the other snapshot endpoints.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockSnapshotTrade(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the QUOTE snapshot for a stock
     */
    @Path("/stock/snapshot/quote")
    @GET
    @Produces({"application/json"})
    public Response StockSnapshotQuote(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") List<String> symbol,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockSnapshotQuoteRequest.Builder requestBuilder = StockSnapshotQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // Same venue default and trimming as the other snapshot endpoints.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockSnapshotQuote(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the EOD report for a stock
     */
    @Path("/stock/history/eod")
    @GET
    @Produces({"application/json"})
    public Response StockHistoryEod(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol,
        @QueryParam("start_date") String startDate,
        @QueryParam("end_date") String endDate,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockHistoryEodRequest.Builder requestBuilder = StockHistoryEodRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        // Required parameters are checked one at a time in declaration order, so only the first
        // missing one is named in the 400 body.
        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        // start_date is forwarded as given. Its format and its order relative to end_date are not
        // checked here.
        if (startDate != null) {
            requestBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: start_date is required, but was not set")
                .build();
        }

        // end_date is forwarded unchecked, like start_date.
        if (endDate != null) {
            requestBuilder.setEndDate(endDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: end_date is required, but was not set")
                .build();
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockHistoryEod(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the OHLC report for a stock
     */
    @Path("/stock/history/ohlc")
    @GET
    @Produces({"application/json"})
    public Response StockHistoryOhlc(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol,
        @QueryParam("date") String date,
        @QueryParam("interval") String interval,
        @QueryParam("start_time") String startTime,
        @QueryParam("end_time") String endTime,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockHistoryOhlcRequest.Builder requestBuilder = StockHistoryOhlcRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        // Only absence is rejected. An empty "symbol=" is a non-null empty string and is forwarded
        // as is.
        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        // date is forwarded without format checking.
        if (date != null) {
            requestBuilder.setDate(date);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: date is required, but was not set")
                .build();
        }

        // With no interval, "1s" is used. Unlike the other defaulted fields, a supplied interval
        // is not trimmed.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }

        // Missing times default to "09:30:00" and "16:00:00". Supplied values are trimmed but not
        // parsed, so whether start precedes end is left to the server.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockHistoryOhlc(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the TRADE report for a stock
     */
    @Path("/stock/history/trade")
    @GET
    @Produces({"application/json"})
    public Response StockHistoryTrade(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol,
        @QueryParam("date") String date,
        @QueryParam("start_time") String startTime,
        @QueryParam("end_time") String endTime,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockHistoryTradeRequest.Builder requestBuilder = StockHistoryTradeRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        // Same presence-only check as the other history endpoints. The raw map above already
        // carries the symbol as well.
        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        if (date != null) {
            requestBuilder.setDate(date);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: date is required, but was not set")
                .build();
        }

        // The trade history endpoint has no interval. Only the time window and venue get defaults.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockHistoryTrade(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Get the QUOTE report for a stock
     */
    @Path("/stock/history/quote")
    @GET
    @Produces({"application/json"})
    public Response StockHistoryQuote(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol,
        @QueryParam("date") String date,
        @QueryParam("interval") String interval,
        @QueryParam("start_time") String startTime,
        @QueryParam("end_time") String endTime,
        @QueryParam("venue") String venue,
        @QueryParam("format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        queryParams.put("client", "terminal");
        
        StockHistoryQuoteRequest.Builder requestBuilder = StockHistoryQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        requestBuilder.putAllQueryParameters(queryParams);

        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        if (date != null) {
            requestBuilder.setDate(date);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: date is required, but was not set")
                .build();
        }

        // Same "1s" default as the OHLC history endpoint, and a supplied interval is again passed
        // through untrimmed.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }

        // Same default session window and venue as the OHLC and trade history endpoints.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        stub.getStockHistoryQuote(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

}
