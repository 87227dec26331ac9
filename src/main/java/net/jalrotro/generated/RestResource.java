/*
 * Exposes the /v3 GET endpoints for stock, option, index and calendar data by turning each HTTP
 * request into a protobuf request message and starting the matching asynchronous call on a gRPC
 * stub built from the injected channel. Every handler runs the same sequence. It flattens the
 * query string to one value per name and stamps it with client=terminal. It attaches the running
 * build's commit id and an auth token from the shared provider, then copies the flattened map into
 * the message. It validates and defaults the typed fields, then resolves the output format. A
 * token failure ends the request with 401 and a missing required value with 400, in both cases
 * before any gRPC call starts. The GrpcHttpStreamBridge built for the resolved format is handed
 * both to the stub as the response observer and to JAX-RS as the response entity, so the HTTP body
 * comes from the gRPC stream rather than from a value computed in the handler.
 */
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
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
 * Every route below is relative to /v3 and answers GET only. Each handler creates its own request
 * builder and bridge, so the two final fields are the only state the instance carries between
 * requests.
 */
@Path("/v3")
public class RestResource {
    /**
     * Consulted once per handler call, and always before parameter validation. As a result, a
     * caller whose token lookup fails gets 401 even when the same request is also missing required
     * parameters.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Created once and shared by every request. grpc-java stubs are thread-safe, so concurrent
     * handlers can start calls on this one instance without extra locking. Each call method takes
     * a request message plus a response observer and returns without waiting for data.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Both dependencies come from the injection container. The channel is used only to derive the
     * stub and is not kept as a field, so nothing else in this class can reach it directly.
     */
    @Inject
    public RestResource(AuthTokenProvider authTokenProvider, Channel channel) {
        this.authTokenProvider = authTokenProvider;
        // newStub yields the asynchronous stub variant. That is why every handler passes a
        // GrpcHttpStreamBridge as the observer instead of reading a return value, and why handlers
        // return their Response while the call may still be in progress.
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
        // Needs no request-specific fields. After the common steps, the message holds only the
        // commit id, the token, the forwarded query map and the resolved format. A 401 from the
        // token lookup is therefore the only non-200 outcome this method produces itself.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Collectors.toMap cannot hit a duplicate-key error here, because a MultivaluedMap holds
        // one entry per name. Repeated values are reduced to the first: ?format=csv&format=json
        // keeps csv, which matches the first value JAX-RS injects into the format parameter.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        // Written after flattening so it always wins over the caller. A supplied ?client=abc is
        // replaced by terminal before the map is copied into the message, so the server never sees
        // the caller's own client value.
        queryParams.put("client", "terminal");
        
        StockListSymbolsRequest.Builder requestBuilder = StockListSymbolsRequest.newBuilder();
        // Stamps the request with the commit of the running build. Main.buildInfo is static and is
        // dereferenced on every request, so it has to be populated before the first request
        // arrives or this line throws NullPointerException.
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // Fetched on every request rather than stored in this class, so the token sent is
            // whatever the provider returns at the moment of the call.
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            // Throwing WebApplicationException with a prebuilt Response makes JAX-RS send exactly
            // that 401, with the AuthException message as the body. The method ends here, so no
            // stub call is started and no bridge is created on this path.
            throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build()
            );
        }
        // Copies every flattened entry into the message's query-parameter map, including
        // client=terminal and the caller's raw format value. The raw format entry is overwritten a
        // few steps later by the resolved one.
        requestBuilder.putAllQueryParameters(queryParams);

        // The raw format string is parsed once and may then be refined. Whatever fromString
        // returns for an absent or unrecognised value is used unchanged, unless it equals JSON.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            // Plain JSON is replaced by a variant chosen from Main.user.created, so two users who
            // both ask for format=json can receive different JSON versions. Main.user is
            // dereferenced only on this branch, so other formats do not depend on it.
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        // Protobuf map puts replace an existing key, so this entry supersedes the raw value copied
        // from the caller. For example, ?format=json is forwarded as the toString of the version
        // picked above. A request with no format still ends up with an explicit format entry.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        // Built with the final format, after the JSON refinement. This way the bridge and the
        // server are given the same format value.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the call and returns at once. Streamed responses, completion and errors all go to
        // the bridge rather than to this method, so no code after this line sees a server-side
        // failure.
        stub.getStockListSymbols(requestBuilder.build(), streamBridge);

        // The bridge itself is the response entity. The Content-Type header is taken from the
        // bridge rather than from the @Produces value, so the declared type is whatever the bridge
        // reports for the format it was built with.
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
        // Requires the request_type path segment and at least one symbol. Both checks run after
        // the token lookup and after the query map has been copied, so the builder is already
        // partly filled when a 400 discards it.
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

        // Protobuf string setters throw NullPointerException on null. Each required value is
        // therefore tested before its setter runs, rather than being passed through and left to
        // fail inside the builder.
        if (requestType != null) {
            requestBuilder.setRequestType(requestType);
        } else {
            // Returned, not thrown. A 400 built as an ordinary Response ends the handler before
            // the format is resolved or any stub call is made, so Main.user is never read on this
            // path.
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: request_type is required, but was not set")
                .build();
        }

        // JAX-RS injects an empty list rather than null when symbol is absent, so isEmpty is the
        // missing-value test. With ?symbol=AAPL&symbol=MSFT, both values go into the repeated
        // field while the flattened query map keeps only AAPL.
        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // Format resolution comes only after every validation step. A rejected request therefore
        // never depends on Main.user or on the format value.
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
        // Accepts one or more symbols and an optional venue. A venue is always sent, falling back
        // to nqb when the parameter is missing from the query string.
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

        // An empty list means the symbol parameter was not given at all. A present but blank
        // ?symbol= yields a one-element list holding an empty string, which passes this check and
        // is forwarded as such.
        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // requireNonNullElse replaces only null, so ?venue= sends an empty string rather than nqb.
        // trim then strips surrounding blanks, turning " abc " into abc in the typed field, while
        // the forwarded query map still carries the untrimmed text.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the OHLC snapshot call. The bridge receives whatever the server streams back for
        // the listed symbols.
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
        // Follows the same validation and defaults as the OHLC snapshot handler above. Only the
        // message type and the stub method differ.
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

        // Symbols are checked only after the token lookup. A caller without a usable token gets
        // 401 even when symbol is also missing.
        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // The nqb default applies only when venue is absent from the query string entirely. Any
        // value given, even whitespace, is trimmed and sent instead.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Trade snapshot request goes out on the shared stub, with the bridge as its observer.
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
        // Quote counterpart of the two snapshot handlers above, with the same symbol-list
        // requirement and the same venue default.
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

        // Symbols are added in request order. Repeats such as ?symbol=A&symbol=A are forwarded
        // twice, because this handler does not filter the list.
        if (!symbol.isEmpty()) {
            requestBuilder.addAllSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: the list symbol is required, but was empty")
                .build();
        }

        // Trimming happens after the null substitution, so the default nqb also passes through
        // trim, where it is left unchanged.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // The quote snapshot call starts here; its results flow only through the bridge.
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
        // Takes a single symbol string rather than a list, plus a required date range. None of the
        // three values is trimmed or parsed here; they are forwarded as given.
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

        // When several parameters are missing, only the first in the order symbol, start_date,
        // end_date is reported. For example, a request carrying only symbol gets the start_date
        // message.
        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        if (startDate != null) {
            requestBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: start_date is required, but was not set")
                .build();
        }

        // The range is not compared here. An end_date earlier than start_date is still set and
        // sent as given.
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
        // Starts the end-of-day history call for the single symbol and date range.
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
        // Requires symbol and date. interval, start_time, end_time and venue all receive defaults
        // when absent, so the message always carries a complete window and interval.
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

        // A supplied interval is sent exactly as given, without the trim applied to times and
        // venue. "1m " therefore keeps its trailing blank.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }

        // Window example: with neither time given, the request covers 09:30:00 to 16:00:00. With
        // only end_time="12:00:00 ", it covers 09:30:00 to 12:00:00 after trimming.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // Venue is defaulted last. Its position relative to the time fields does not matter, since
        // each setter touches a separate field.
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the intraday OHLC history call.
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
        // Same shape as the OHLC history handler but with no interval parameter. Only the time
        // window and the venue are defaulted.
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

        if (symbol != null) {
            requestBuilder.setSymbol(symbol);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: symbol is required, but was not set")
                .build();
        }

        // The date string is passed through untouched, with no trimming or parsing in this method.
        if (date != null) {
            requestBuilder.setDate(date);
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                .entity("BAD REQUEST: date is required, but was not set")
                .build();
        }

        // An empty start_time stays empty after trim and is not replaced by 09:30:00, because the
        // default applies only to null.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the trade history call for the symbol, date and window.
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
        // Same parameter set and defaults as the OHLC history handler, including interval falling
        // back to 1s.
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

        // When interval is absent, the literal 1s is sent, so the message always carries an
        // explicit interval.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }

        // Start and end times are trimmed after defaulting. " 10:00:00" becomes 10:00:00, while an
        // absent value becomes 09:30:00 or 16:00:00.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        requestBuilder.setVenue(Objects.requireNonNullElse(venue, "nqb").trim());

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the quote history call.
        stub.getStockHistoryQuote(requestBuilder.build(), streamBridge);

        return Response.ok(streamBridge)
            .type(streamBridge.getMediaType())
            .build();
    }

    /**
     * Trade-and-quote history for one symbol and date. Alongside the usual window and venue
     * defaults, it adds an exclusive flag that is true when omitted.
     */
    @Path("/stock/history/trade_quote")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryTradeQuote(
            @Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol, 
            @QueryParam("date") String date, 
            @QueryParam("start_time") String startTime, 
            @QueryParam("end_time") String endTime, 
            @QueryParam("exclusive") Boolean exclusive, 
            @QueryParam("venue") String venue, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        // var infers StockHistoryTradeQuoteRequest.Builder. The steps that follow match the other
        // history handlers, written in a more compact style.
        var requestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // Single-line guard: returning before setSymbol keeps null away from the protobuf setter,
        // which would otherwise throw NullPointerException.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestBuilder.setSymbol(symbol);
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // Reassigning the parameter keeps the defaulted value for the rest of the method. The trim
        // is applied only when the value is set, so the local variable itself keeps any
        // surrounding blanks.
        startTime = Objects.requireNonNullElse(startTime, "09:30:00");
        requestBuilder.setStartTime(startTime.trim());
        endTime = Objects.requireNonNullElse(endTime, "16:00:00");
        requestBuilder.setEndTime(endTime.trim());
        // exclusive is a boxed Boolean converted through Boolean.valueOf, so only a
        // case-insensitive true yields true. For example, ?exclusive=yes becomes false, and
        // omitting the parameter gives true through this default.
        exclusive = Objects.requireNonNullElse(exclusive, true);
        // Unboxing is needed for the setter's primitive boolean parameter. The default on the line
        // above guarantees the value is non-null by this point.
        requestBuilder.setExclusive(exclusive);
        venue = Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        // fmt is resolved after all validation, so a missing symbol or date never touches
        // Main.user.
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        // final only prevents reassignment of the local. The same bridge object is handed to the
        // stub and then returned as the entity.
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the trade-quote history call; output is produced from the bridge.
        stub.getStockHistoryTradeQuote(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Requests trades at a time of day across a date range. symbol, start_date, end_date and
     * time_of_day are all required and checked in that order; only venue is optional.
     */
    @Path("/stock/at_time/trade")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeTrade(
            @Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol, 
            @QueryParam("start_date") String startDate, 
            @QueryParam("end_date") String endDate, 
            @QueryParam("time_of_day") String timeOfDay, 
            @QueryParam("venue") String venue, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = StockAtTimeTradeRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestBuilder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        // time_of_day has no default and is forwarded untrimmed, unlike start_time and end_time in
        // the history handlers.
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        requestBuilder.setTimeOfDay(timeOfDay);
        // venue is the only optional field here and gets the nqb fallback.
        venue = Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the at-time trade call.
        stub.getStockAtTimeTrade(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Quote counterpart of the at-time trade handler, with identical required fields and the same
     * venue default.
     */
    @Path("/stock/at_time/quote")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeQuote(
            @Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol, 
            @QueryParam("start_date") String startDate, 
            @QueryParam("end_date") String endDate, 
            @QueryParam("time_of_day") String timeOfDay, 
            @QueryParam("venue") String venue, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = StockAtTimeQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // Each guard returns before its setter, so the builder never receives null. A missing
        // symbol is reported even when the dates are missing too.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestBuilder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        requestBuilder.setTimeOfDay(timeOfDay);
        venue = Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the at-time quote call.
        stub.getStockAtTimeQuote(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Like the stock symbol list, this handler carries no typed fields. The request consists of
     * the common header values plus the forwarded query map and the resolved format.
     */
    @Path("/option/list/symbols")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListSymbols(
            @Context UriInfo uriInfo,
             
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionListSymbolsRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        // With no typed fields, this map is the only route by which caller parameters reach the
        // server; unknown parameter names travel along with the rest.
        requestBuilder.putAllQueryParameters(queryParams);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the option symbol list call.
        stub.getOptionListSymbols(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Lists dates for an option contract. symbol and expiration are required and packed into a
     * ContractSpec along with an optional strike and right; request_type from the path is also
     * required.
     */
    @Path("/option/list/dates/{request_type}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListDates(
            @Context UriInfo uriInfo,
            @PathParam("request_type") String requestType, 
            @QueryParam("symbol") String symbol, 
            @QueryParam("expiration") String expiration, 
            @QueryParam("strike") String strike, 
            @QueryParam("right") String right, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionListDatesRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // The two contract fields use shorter messages without the BAD REQUEST prefix, so clients
        // that parse error text see two message styles across these handlers.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        {
            // The bare block scopes contractSpecBuilder to building the spec. strike stays a
            // string and is not parsed as a number; when strike or right is absent, that spec
            // field is simply left unset.
            var contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
            if (strike != null) contractSpecBuilder.setStrike(strike);
            if (right != null) contractSpecBuilder.setRight(right);
            // The ContractSpec is built and attached before request_type is checked. A missing
            // request_type therefore discards a fully populated message.
            requestBuilder.setContractSpec(contractSpecBuilder.build());
        }
        // Checked last of the three required values, so a request missing both symbol and
        // request_type reports only symbol.
        if (requestType == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        requestBuilder.setRequestType(requestType);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the option list-dates call.
        stub.getOptionListDates(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Accepts a list of underlying symbols and no other typed field; at least one symbol is
     * required.
     */
    @Path("/option/list/expirations")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListExpirations(
            @Context UriInfo uriInfo,
             
            @QueryParam("symbol") List<String> symbol, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionListExpirationsRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // An empty list means the parameter was absent. With ?symbol=SPY&symbol=QQQ, both values
        // reach the repeated field, while the query map keeps SPY.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestBuilder.addAllSymbol(symbol);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the expirations call.
        stub.getOptionListExpirations(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Requires at least one symbol and an expiration. Here the expiration is set as a plain field,
     * not inside a ContractSpec.
     */
    @Path("/option/list/strikes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListStrikes(
            @Context UriInfo uriInfo,
             
            @QueryParam("symbol") List<String> symbol, 
            @QueryParam("expiration") String expiration, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionListStrikesRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestBuilder.addAllSymbol(symbol);
        // Checked after the symbol list, so a request with neither value gets the symbol message.
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: expiration is required, but was not set").build();
        requestBuilder.setExpiration(expiration);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the strikes call.
        stub.getOptionListStrikes(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Lists contracts for a date. Unlike the other list handlers, symbol is optional here and may
     * be omitted entirely.
     */
    @Path("/option/list/contracts/{request_type}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListContracts(
            @Context UriInfo uriInfo,
            @PathParam("request_type") String requestType, 
            @QueryParam("symbol") List<String> symbol, 
            @QueryParam("date") String date, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionListContractsRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // request_type is validated first in this handler, ahead of symbol and date.
        if (requestType == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        requestBuilder.setRequestType(requestType);
        // The injected list is empty rather than null when symbol is absent. In that case nothing
        // is added, and the request goes out with an empty repeated field.
        if (symbol != null) requestBuilder.addAllSymbol(symbol);
        // date is the only required query parameter here. It is checked after the optional symbols
        // have already been added.
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the contract list call.
        stub.getOptionListContracts(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Snapshot for a single option contract. symbol and expiration are required, strike and right
     * are optional, and there are no venue or time fields.
     */
    @Path("/option/snapshot/ohlc")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionSnapshotOhlc(
            @Context UriInfo uriInfo,
            @QueryParam("symbol") String symbol, 
            @QueryParam("expiration") String expiration, 
            @QueryParam("strike") String strike, 
            @QueryParam("right") String right, 
            @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");

        var requestBuilder = OptionSnapshotOhlcRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
        // Both contract fields are required before the spec is built, in the order symbol then
        // expiration.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        {
            // strike and right may be omitted, which leaves those spec fields unset rather than
            // filled with a default string.
            var contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
            if (strike != null) contractSpecBuilder.setStrike(strike);
            if (right != null) contractSpecBuilder.setRight(right);
            requestBuilder.setContractSpec(contractSpecBuilder.build());
        }
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Starts the option OHLC snapshot call.
        stub.getOptionSnapshotOhlc(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

/**
 * Same contract-spec handling as the OHLC snapshot, spelled out with separate setter calls instead
 * of a chained builder.
 */
@Path("/option/snapshot/trade")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotTrade(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied client value, exactly as in the handlers above.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotTradeRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        // Response.status(401) is the numeric form of UNAUTHORIZED, so clients see the same status
        // and body as from the other handlers.
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    // The first of two contract guards. The symbol message is returned even when expiration is
    // also missing.
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    // Built only after both required fields are known to be non-null, so the two unconditional
    // setters below cannot receive null.
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    // A spec with only symbol and expiration set is valid input here and is sent as-is.
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        // Format resolution sits after every early return, so 400 responses are produced without
        // reading Main.user.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option trade snapshot call.
        this.stub.getOptionSnapshotTrade(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Quote snapshot for one contract. Inputs and validation order match the trade snapshot handler.
 */
@Path("/option/snapshot/quote")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotQuote(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotQuoteRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    // The raw strike and right values also travel in the query map, in addition to their
    // ContractSpec fields.
    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    // A fresh spec per request; nothing here is shared between calls.
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option quote snapshot call.
        this.stub.getOptionSnapshotQuote(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Open interest snapshot for one contract, with the same required symbol and expiration and the
 * same optional strike and right.
 */
@Path("/option/snapshot/open_interest")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotOpenInterest(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    // An empty ?strike= is non-null, so it is set as an empty string. That differs from omitting
    // the parameter, which leaves the field unset.
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the open interest snapshot call.
        this.stub.getOptionSnapshotOpenInterest(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Greeks snapshots add pricing inputs. annual_dividend, rate_value and stock_price are optional
 * floats sent only when given, while rate_type always goes out and falls back to sofr.
 */
@Path("/option/snapshot/greeks/implied_volatility")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksImpliedVolatility(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // A boxed Float lets absence be told apart from zero: ?annual_dividend=0 sets 0.0 explicitly,
    // while omitting it leaves the field unset. A non-numeric value fails JAX-RS parameter
    // conversion, and this method is never entered.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
// rate_type, set on the line above, is always sent, defaulted to sofr and trimmed. rate_value is
// independent of it and is sent only when present, so a request may name a rate type without
// giving a value.
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
// stock_price is set only when supplied; otherwise the field is left unset in the message.
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the implied-volatility snapshot call.
        this.stub.getOptionSnapshotGreeksImpliedVolatility(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * All-greeks snapshot. Parameters, defaults and validation order are the same as in the
 * implied-volatility snapshot above.
 */
@Path("/option/snapshot/greeks/all")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksAll(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksAllRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // The setters take primitive floats, so the null checks also keep auto-unboxing from throwing
    // NullPointerException when a parameter is absent.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the all-greeks snapshot call.
        this.stub.getOptionSnapshotGreeksAll(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * First-order greeks snapshot, with the same contract, rate and price inputs as the other greeks
 * snapshots.
 */
@Path("/option/snapshot/greeks/first_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksFirstOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksFirstOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // For example, ?rate_type=%20sofr%20 sends the trimmed value sofr in the typed field, while
    // the query map still carries the padded form.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the first-order greeks snapshot call.
        this.stub.getOptionSnapshotGreeksFirstOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Second-order greeks snapshot; inputs and defaults match the first-order handler.
 */
@Path("/option/snapshot/greeks/second_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksSecondOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksSecondOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // stock_price sets these snapshot greeks apart from the greeks history handlers further down,
    // which accept no stock_price.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the second-order greeks snapshot call.
        this.stub.getOptionSnapshotGreeksSecondOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Third-order greeks snapshot; inputs and defaults match the other greeks snapshots.
 */
@Path("/option/snapshot/greeks/third_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksThirdOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // Each optional float is examined on its own, so any subset of dividend, rate value and stock
    // price may be supplied.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the third-order greeks snapshot call.
        this.stub.getOptionSnapshotGreeksThirdOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

    /**
     * Request historical end of day option data.
     *
     * @param startDate The first date to return data for.
     * @param endDate The last date to return data for
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param format The format to use when returning data
     * @return The streamed response with eod data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/eod")
    public Response OptionHistoryEod(@Context UriInfo info, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        // Builds the contract spec first and checks the date range afterwards. The order of 400
        // checks is therefore symbol, expiration, start_date, end_date.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Same client stamping as elsewhere, applied to the map named queryParameters in this
        // handler.
        queryParameters.put("client", "terminal");
        OptionHistoryEodRequest.Builder requestBuilder = OptionHistoryEodRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // Chained form: symbol and expiration are already known to be non-null here, so neither
        // setter can receive null.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // Dates are checked only after the spec has been attached, so a missing start_date
        // discards a message that already carries the contract.
        if (startDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option end-of-day history call.
        this.stub.getOptionHistoryEod(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical intraday OHLC data for a specified date.
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param interval The width of the OHLC report window. Defaults to 1s.
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param format The format to use when returning data
     * @return The streamed response with ohlc history data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/ohlc")
    public Response OptionHistoryOhlc(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        // Builds the contract spec, then requires a date, then applies the interval and window
        // defaults. No venue is sent for option history.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryOhlcRequest.Builder requestBuilder = OptionHistoryOhlcRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // Date is checked after the contract fields, so a request missing symbol and date reports
        // symbol.
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // interval falls back to the literal 1s; a supplied value is forwarded without trimming.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }
        // Window example: with start_time=10:00:00 and no end_time, the request covers 10:00:00 to
        // 16:00:00.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option OHLC history call.
        this.stub.getOptionHistoryOhlc(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request all trades for a specified contract on a given day and filter to a time range
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param format The format to use when returning data
     * @return The streamed response with history trades
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/trade")
    public Response OptionHistoryTrade(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        // Trade history for one contract and date, with a defaulted time window and no interval.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryTradeRequest.Builder requestBuilder = OptionHistoryTradeRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // A missing date is reported only after symbol and expiration have passed.
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // The default substitution happens before trim, so only explicitly supplied values can
        // actually be changed by trimming.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option trade history call.
        this.stub.getOptionHistoryTrade(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical quotes for a specified contract on a given day, sampled at the given interval
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param interval The sampling interval. Defaults to 1s.
     * @param format The format to use when returning data
     * @return The streamed response with history quote data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/quote")
    public Response OptionHistoryQuote(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("format") String format) {
        // Quote history for one contract and date. Here interval is defaulted after the time
        // window, a different order from the OHLC handler with the same result, since the fields
        // are independent.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryQuoteRequest.Builder requestBuilder = OptionHistoryQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // Without an interval parameter, the request is sent with 1s.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option quote history call.
        this.stub.getOptionHistoryQuote(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical trade and quote data for a specified day
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param exclusive The exclusive flag of the request. Defaults to true.
     * @param format The format to use when returning data
     * @return The streamed response with history trade quote data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/trade_quote")
    public Response OptionHistoryTradeQuote(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("exclusive") Boolean exclusive, @QueryParam("format") String format) {
        // Trade-and-quote history for one contract and date, with a defaulted window and an
        // exclusive flag.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryTradeQuoteRequest.Builder requestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // Absent exclusive becomes true. Any supplied value other than a case-insensitive true,
        // such as exclusive=1, converts to false before reaching this line.
        requestBuilder.setExclusive(Objects.requireNonNullElse(exclusive, true));
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the option trade-quote history call.
        this.stub.getOptionHistoryTradeQuote(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical open interest for a specified date
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param format The format to use when returning data
     * @return The streamed response with history open interest data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/open_interest")
    public Response OptionHistoryOpenInterest(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        // Open interest history for one contract on a required date; there are no window, interval
        // or rate inputs.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryOpenInterestRequest.Builder requestBuilder = OptionHistoryOpenInterestRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // date is the last required value, checked after the contract fields.
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the open interest history call.
        this.stub.getOptionHistoryOpenInterest(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Query the end of day greeks for a specified contract
     *
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startDate The first date to return data for.
     * @param endDate The last date to return data for
     * @param annualDividend The expected annual dividend amount for the underlying
     * @param rateType The interest rate used to calculate greeks. Defaults to "sofr".
     * @param rateValue The value of the interest rate to use when calculating greeks
     * @param format The format to use when returning data
     * @return The streamed response with eod history greeks
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/greeks/eod")
    public Response OptionHistoryGreeksEod(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        // End-of-day greeks over a required date range, with optional dividend and rate value and
        // a rate type defaulting to sofr. There is no stock_price or interval.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryGreeksEodRequest.Builder requestBuilder = OptionHistoryGreeksEodRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // start_date is checked before end_date, and both only after the spec is built, so the 400
        // order is symbol, expiration, start_date, end_date.
        if (startDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type is always set on this request, even when no other pricing input is given.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", resultsFormat.toString());


        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the end-of-day greeks history call.
        this.stub.getOptionHistoryGreeksEod(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Intraday greeks history: contract spec, required date, defaulted window and interval, plus
     * optional dividend and rate inputs.
     */
    @Path("/option/history/greeks/all")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get Greeks
     */
    public Response OptionHistoryGreeksAll(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryGreeksAllRequest.Builder requestBuilder = OptionHistoryGreeksAllRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Same token handling as elsewhere: the AuthException message becomes the body of a thrown
        // 401.
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        // The date check follows attachment of the contract spec, as in the other option history
        // handlers.
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // The time window defaults are followed by the interval default of 1s when interval is
        // omitted.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if(interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type is defaulted and trimmed, while rate_value is sent only when present. The
        // format is then resolved in the same way as in every other handler.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
// This overwrites the raw format entry copied with the rest of the query map.
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the greeks history call; the bridge is both the observer and the entity.
stub.getOptionHistoryGreeksAll(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Trade-based greeks history. Its inputs match the greeks history above except that there is
     * no interval parameter.
     */
    @Path("/option/history/trade_greeks/all")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get Greeks from trade data
     */
    public Response OptionHistoryTradeGreeksAll(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryTradeGreeksAllRequest.Builder requestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // The window is fixed by start and end times only; no sampling interval is sent.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to sofr; rate_value and annual_dividend are each forwarded only when
        // supplied.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
// The resolved format replaces the caller's raw value in the forwarded map.
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the trade greeks history call.
stub.getOptionHistoryTradeGreeksAll(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * First-order greeks history, with the same inputs and defaults as the all-greeks history
     * handler.
     */
    @Path("/option/history/greeks/first_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get first order Greeks
     */
    public Response OptionHistoryGreeksFirstOrder(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryGreeksFirstOrderRequest.Builder requestBuilder = OptionHistoryGreeksFirstOrderRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // After the window defaults, interval falls back to 1s when absent.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if(interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // The rate inputs are handled as in the other greeks handlers: type always set, value
        // optional.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the first-order greeks history call.
stub.getOptionHistoryGreeksFirstOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Trade-based first-order greeks history, with no interval parameter.
     */
    @Path("/option/history/trade_greeks/first_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get first order Greeks from trade data
     */
    public Response OptionHistoryTradeGreeksFirstOrder(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryTradeGreeksFirstOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksFirstOrderRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // annual_dividend is forwarded only when present; a zero value is still sent.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the first-order trade greeks call.
stub.getOptionHistoryTradeGreeksFirstOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Second-order greeks history, with the same inputs and defaults as the first-order handler.
     */
    @Path("/option/history/greeks/second_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get second order Greeks
     */
    public Response OptionHistoryGreeksSecondOrder(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryGreeksSecondOrderRequest.Builder requestBuilder = OptionHistoryGreeksSecondOrderRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // interval defaults to 1s, following the window defaults.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if(interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the second-order greeks history call.
stub.getOptionHistoryGreeksSecondOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Trade-based second-order greeks history, with no interval parameter.
     */
    @Path("/option/history/trade_greeks/second_order")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get second order Greeks from trade data
     */
    public Response OptionHistoryTradeGreeksSecondOrder(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryTradeGreeksSecondOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParams);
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
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestBuilder.setDate(date);
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // Times are trimmed after defaulting; the dividend is forwarded only when supplied.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Starts the second-order trade greeks call.
stub.getOptionHistoryTradeGreeksSecondOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }


    /**
     * Third-order greeks history. Same flow as the other greeks history handlers, written with a
     * builder variable named builder.
     */
    @Path("/option/history/greeks/third_order")
    @GET
    @Produces("application/json")
    public Response OptionHistoryGreeksThirdOrder(
                @Context UriInfo uriInfo,
                            // str The date
    @QueryParam(value = "date") String date,
            
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str Ignore ticks older than this time (HH:MM:SS) (Default: 09:30:00)
    @QueryParam(value = "start_time") String startTime,
            
                            // str Ignore ticks later than this time (HH:MM:SS) (Default: 16:00:00)
    @QueryParam(value = "end_time") String endTime,
            
                            // str Sampling interval (Default: 1s)
    @QueryParam(value = "interval") String interval,
            
                            // float An annual dividend amount
    @QueryParam(value = "annual_dividend") Float annualDividend,
            
                            // str The 'risk-free' rate type (Default: sofr)
    @QueryParam(value = "rate_type") String rateType,
            
                            // float Override the 'risk-free' rate value
    @QueryParam(value = "rate_value") Float rateValue,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        // Flattening and client stamping match the other handlers, and the same first-value rule
        // applies to repeated names.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionHistoryGreeksThirdOrderRequest.newBuilder();

        // The fully qualified net.jalrotro.Main is the same class as the imported Main used
        // elsewhere, so this reads the same static build info.
        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            // Copied before validation, so the map is in the builder even when a 400 follows.
            builder.putAllQueryParameters(queryParams);
        
                
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        // Created only after symbol and expiration have passed their null checks.
        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        // Date is the last required value in this handler.
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        

        builder.setDate(date);
                // The window defaults and trims, the interval default and the rate inputs follow
                // the same rules as in the other greeks history handlers.
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                if (interval == null) {
                    builder.setInterval("1s");
                } else {
                    builder.setInterval(interval);
                }
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            // Main.user is read only when JSON is requested.
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the third-order greeks history call.
        this.stub.getOptionHistoryGreeksThirdOrder(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Trade-based third-order greeks history, with the same inputs as the handler above minus
     * interval.
     */
    @Path("/option/history/trade_greeks/third_order")
    @GET
    @Produces("application/json")
    public Response OptionHistoryTradeGreeksThirdOrder(
                @Context UriInfo uriInfo,
                            // str The date
    @QueryParam(value = "date") String date,
            
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str Ignore ticks older than this time (HH:MM:SS) (Default: 09:30:00)
    @QueryParam(value = "start_time") String startTime,
            
                            // str Ignore ticks later than this time (HH:MM:SS) (Default: 16:00:00)
    @QueryParam(value = "end_time") String endTime,
            
                            // float An annual dividend amount
    @QueryParam(value = "annual_dividend") Float annualDividend,
            
                            // str The 'risk-free' rate type (Default: sofr)
    @QueryParam(value = "rate_type") String rateType,
            
                            // float Override the 'risk-free' rate value
    @QueryParam(value = "rate_value") Float rateValue,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        

        // The date is set unmodified, then the window defaults are applied.
        builder.setDate(date);
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                // rate_type is always sent, falling back to sofr.
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the third-order trade greeks call.
        this.stub.getOptionHistoryTradeGreeksThirdOrder(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Implied-volatility history for one contract and date, with interval, window and rate
     * defaults as in the other greeks history handlers.
     */
    @Path("/option/history/greeks/implied_volatility")
    @GET
    @Produces("application/json")
    public Response OptionHistoryGreeksImpliedVolatility(
                @Context UriInfo uriInfo,
                            // str The date
    @QueryParam(value = "date") String date,
            
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str Ignore ticks older than this time (HH:MM:SS) (Default: 09:30:00)
    @QueryParam(value = "start_time") String startTime,
            
                            // str Ignore ticks later than this time (HH:MM:SS) (Default: 16:00:00)
    @QueryParam(value = "end_time") String endTime,
            
                            // str Sampling interval (Default: 1s)
    @QueryParam(value = "interval") String interval,
            
                            // float An annual dividend amount
    @QueryParam(value = "annual_dividend") Float annualDividend,
            
                            // str The 'risk-free' rate type (Default: sofr)
    @QueryParam(value = "rate_type") String rateType,
            
                            // float Override the 'risk-free' rate value
    @QueryParam(value = "rate_value") Float rateValue,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        

        builder.setDate(date);
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                // interval is defaulted to 1s and otherwise forwarded untrimmed.
                if (interval == null) {
                    builder.setInterval("1s");
                } else {
                    builder.setInterval(interval);
                }
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the implied-volatility history call.
        this.stub.getOptionHistoryGreeksImpliedVolatility(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Trade-based implied-volatility history, with no interval parameter.
     */
    @Path("/option/history/trade_greeks/implied_volatility")
    @GET
    @Produces("application/json")
    public Response OptionHistoryTradeGreeksImpliedVolatility(
                @Context UriInfo uriInfo,
                            // str The date
    @QueryParam(value = "date") String date,
            
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str Ignore ticks older than this time (HH:MM:SS) (Default: 09:30:00)
    @QueryParam(value = "start_time") String startTime,
            
                            // str Ignore ticks later than this time (HH:MM:SS) (Default: 16:00:00)
    @QueryParam(value = "end_time") String endTime,
            
                            // float An annual dividend amount
    @QueryParam(value = "annual_dividend") Float annualDividend,
            
                            // str The 'risk-free' rate type (Default: sofr)
    @QueryParam(value = "rate_type") String rateType,
            
                            // float Override the 'risk-free' rate value
    @QueryParam(value = "rate_value") Float rateValue,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        

        builder.setDate(date);
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                // annual_dividend and rate_value each follow the send-only-when-present rule.
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the trade implied-volatility history call.
        this.stub.getOptionHistoryTradeGreeksImpliedVolatility(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Option trade at a time of day across a date range. It requires the contract symbol and
     * expiration plus start_date, end_date and time_of_day, and has no venue, interval or rate
     * inputs.
     */
    @Path("/option/at_time/trade")
    @GET
    @Produces("application/json")
    public Response OptionAtTimeTrade(
                @Context UriInfo uriInfo,
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Start date
    @QueryParam(value = "start_date") String startDate,
            
                            // str End date
    @QueryParam(value = "end_date") String endDate,
            
                            // str Time of day to request data
    @QueryParam(value = "time_of_day") String timeOfDay,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionAtTimeTradeRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        // Contract fields are checked before the dates, so the 400 order is symbol, expiration,
        // start_date, end_date, time_of_day.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }
        

        builder.setStartDate(startDate);
                
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }
        

        builder.setEndDate(endDate);
                
        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        }
        

        // time_of_day has no default and is forwarded without trimming.
        builder.setTimeOfDay(timeOfDay);
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the option at-time trade call.
        this.stub.getOptionAtTimeTrade(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Quote counterpart of the option at-time trade handler, with identical requirements.
     */
    @Path("/option/at_time/quote")
    @GET
    @Produces("application/json")
    public Response OptionAtTimeQuote(
                @Context UriInfo uriInfo,
                            // str The underlying symbol
    @QueryParam(value = "symbol") String symbol,
            
                            // str Start date
    @QueryParam(value = "start_date") String startDate,
            
                            // str End date
    @QueryParam(value = "end_date") String endDate,
            
                            // str Time of day to request data
    @QueryParam(value = "time_of_day") String timeOfDay,
            
                            // str Expiration date
    @QueryParam(value = "expiration") String expiration,
            
                            // str Option strike price
    @QueryParam(value = "strike") String strike,
            
                            // str Call or put
    @QueryParam(value = "right") String right,
            
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = OptionAtTimeQuoteRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        // Dates are validated only after the ContractSpec has been attached to the builder.
        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        }
        

        builder.setStartDate(startDate);
                
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        }
        

        builder.setEndDate(endDate);
                
        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        }
        

        builder.setTimeOfDay(timeOfDay);
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the option at-time quote call.
        this.stub.getOptionAtTimeQuote(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Index symbol list. It carries no typed fields beyond the common header values and the
     * format.
     */
    @Path("/index/list/symbols")
    @GET
    @Produces("application/json")
    public Response IndexListSymbols(
                @Context UriInfo uriInfo,
                            // str The format to return the data in.
    @QueryParam(value = "format") String format
    ) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = IndexListSymbolsRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            // All caller parameters reach the server only through this map.
            builder.putAllQueryParameters(queryParams);
        
                
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Starts the index symbol list call.
        this.stub.getIndexListSymbols(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Index dates for one or more symbols. Unlike the stock dates route, there is no request_type
     * path segment.
     */
    @Path("/index/list/dates")
    @GET
    @Produces("application/json")
    public Response IndexListDates(@Context UriInfo uriInfo,
            @QueryParam("symbol") List<String> symbol,
            @QueryParam("format") String format) {
        var queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                        .get(0)));
        queryParams.put("client", "terminal");
        IndexListDatesRequest.Builder builder = IndexListDatesRequest.newBuilder();
        builder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        builder.putAllQueryParameters(queryParams);
        // An empty list means no symbol parameter was given. With ?symbol=A&symbol=B, both are
        // added, while the map keeps A.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        builder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the index dates call.
        this.stub.getIndexListDates(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Index OHLC snapshot for one or more symbols, with no venue parameter.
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
        // Rejects the request only when the list is empty; blank entries from ?symbol= pass.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        builder.addAllSymbol(symbol);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the index OHLC snapshot call.
        this.stub.getIndexSnapshotOhlc(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Index price snapshot for one or more symbols, following the same rules as the OHLC snapshot
     * above.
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
        // Starts the index price snapshot call.
        this.stub.getIndexSnapshotPrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Index end-of-day history: a single symbol plus a required date range, checked in that order.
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
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        // start_date and end_date are forwarded untrimmed and not compared with each other.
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
        // Starts the index end-of-day call.
        this.stub.getIndexHistoryEod(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Combines a date range with an intraday window. symbol, start_date and end_date are required,
     * while interval and the start and end times are defaulted.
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
        // One-line form of the interval default: absent becomes 1s, anything supplied is sent as
        // given.
        if (interval == null) builder.setInterval("1s");  else builder.setInterval(interval);
        // Example: with no times given, each day in the range is requested from 09:30:00 to
        // 16:00:00.
        builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the index OHLC history call.
        this.stub.getIndexHistoryOhlc(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Index price history for one date. Here date is checked before symbol, so a request missing
     * both reports the date message.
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
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        builder.setDate(date);
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        builder.setSymbol(symbol);
        // Window defaults and trims apply here as in the stock history handlers; interval follows
        // on the next line.
        builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (interval == null) builder.setInterval("1s");  else builder.setInterval(interval);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the index price history call.
        this.stub.getIndexHistoryPrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Index price at a time of day across a date range. symbol, start_date, end_date and
     * time_of_day are all required, in that order.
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
        // time_of_day is forwarded as given, with no default and no trim.
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        builder.setTimeOfDay(timeOfDay);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the index at-time price call.
        this.stub.getIndexAtTimePrice(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Calendar status for the current day. There are no typed fields, so only a token failure can
     * stop the request before the call.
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
        // Starts the calendar today call.
        this.stub.getCalendarOpenToday(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Calendar status for a required date; the date string is forwarded unparsed.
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
        // The only validation in this handler; any non-null date string, including an empty one,
        // passes.
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        builder.setDate(date);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the calendar on-date call.
        this.stub.getCalendarOnDate(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

    /**
     * Holidays for a year. year is a plain string and is not parsed, so ?year=abc passes this
     * method and is sent as given.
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
        // A missing year is the only case rejected here with 400.
        if (year == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: year is required, but was not set").build();
        builder.setYear(year);
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());
        var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Starts the calendar year call.
        this.stub.getCalendarYear(builder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType())
                .build();
    }

}
