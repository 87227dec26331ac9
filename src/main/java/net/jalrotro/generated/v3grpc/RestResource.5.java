package net.jalrotro.generated.v3grpc;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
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

/**
 * REST resource for the v3 endpoints. Each endpoint builds a gRPC request
 * from its query parameters and streams the result back over HTTP.
 */
@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * This endpoint returns third-order greeks for a contract snapshot. Query parameters not named
     * here are still forwarded through QueryInfo.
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
        // Only the first value of each query parameter is kept: for ?a=1&a=2 the map holds a=1.
        // The map is forwarded as-is in QueryInfo, so it also carries parameters this method does
        // not declare.
        MultivaluedMap<String,String> urlParams = requestUriInfo.getQueryParameters();
        Map<String, String> queryParameters = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

        // This overwrites any client value the caller sent, so the server always sees "terminal"
        // here.
        queryParameters.put("client", "terminal");
        QueryInfo.Builder qib = QueryInfo.newBuilder();
        OptionSnapshotGreeksThirdOrderRequestQuery.Builder rqb = OptionSnapshotGreeksThirdOrderRequestQuery.newBuilder();
        OptionSnapshotGreeksThirdOrderRequest.Builder rb = OptionSnapshotGreeksThirdOrderRequest.newBuilder();

        // The terminal commit id is sent with every request.
        qib.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // The auth token is fetched before the parameters are checked. A missing session therefore
        // yields 401 even when required parameters are absent. The AuthException is rethrown as a
        // WebApplicationException so JAX-RS sends a 401 carrying the exception message.
        try {
            qib.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The symbol and expiration are required. A missing one returns 400 before any gRPC call
        // is made.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // The strike and right are optional. When left unset, the contract spec carries only the
        // symbol and expiration.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null)
            contractSpecBuilder.setStrike(strike);
        if (right != null)
            contractSpecBuilder.setRight(right);
        rqb.setContractSpec(contractSpecBuilder.build());
        // The optional numeric parameters are set only when present, so absent ones keep the
        // protobuf defaults.
        if (annualDividend != null)
            rqb.setAnnualDividend(annualDividend.floatValue());
        // When rate_type is absent it defaults to "sofr". Leading and trailing whitespace is
        // trimmed either way.
        rqb.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null)
            rqb.setRateValue(rateValue.floatValue());
        if (stockPrice != null)
            rqb.setStockPrice(stockPrice.floatValue());
        // When version is absent it defaults to "latest", trimmed the same way.
        rqb.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null)
            rqb.setMaxDte(maxDte);
        if (strikeRange != null)
            rqb.setStrikeRange(strikeRange);
        if (minTime != null)
            rqb.setMinTime(minTime.trim());
        ResultsFormat rf = ResultsFormat.fromString(format);
        // Only plain JSON is remapped: getJsonVersion picks a JSON variant from the user's
        // creation record. Any other format passes through unchanged.
        rf = rf == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : rf;
        // This runs after the format is resolved, so the forwarded map carries the effective
        // format rather than the raw one. It must come before putAllQueryParameters at 94, or the
        // original value would be sent.
        queryParameters.put("format", rf.toString());
        GrpcHttpStreamBridge outputStream = new GrpcHttpStreamBridge(rf);
        qib.putAllQueryParameters(queryParameters);
        rb.setQueryInfo(qib.build());
        rb.setParams(rqb.build());
        // The stub is asynchronous and streams into the bridge, so the response below is returned
        // before any data arrives. The bridge is the entity and is written as gRPC messages come
        // in.
        stub.getOptionSnapshotGreeksThirdOrder(rb.build(), outputStream);
        // The media type comes from the bridge, built from the resolved format, so the body may
        // not be JSON despite @Produces.
        return Response.ok(outputStream).type(outputStream.getMediaType()).build();
    }

    /**
     * This endpoint returns end-of-day option history over a date range. Both start_date and
     * end_date are required, unlike the intraday endpoints.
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
        QueryInfo.Builder qib = QueryInfo.newBuilder();
        OptionHistoryEodRequestQuery.Builder rqb = OptionHistoryEodRequestQuery.newBuilder();
        OptionHistoryEodRequest.Builder rb = OptionHistoryEodRequest.newBuilder();

        qib.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            qib.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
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
        rqb.setContractSpec(contractSpecBuilder.build());
        // start_date is checked after the contract spec is built, but it is still required.
        // Without it the method returns 400 and makes no call.
        if (startDate != null)
            rqb.setStartDate(startDate);
        else
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        // end_date is required in the same way. A partly filled builder is simply discarded on the
        // early return.
        if (endDate != null)
            rqb.setEndDate(endDate);
        else
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        if (maxDte != null)
            rqb.setMaxDte(maxDte);
        if (strikeRange != null)
            rqb.setStrikeRange(strikeRange);
        ResultsFormat rf = ResultsFormat.fromString(format);
        rf = rf == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : rf;
        queryParameters.put("format", rf.toString());
        GrpcHttpStreamBridge outputStream = new GrpcHttpStreamBridge(rf);
        qib.putAllQueryParameters(queryParameters);
        rb.setQueryInfo(qib.build());
        rb.setParams(rqb.build());
        stub.getOptionHistoryEod(rb.build(), outputStream);
        return Response.ok(outputStream).type(outputStream.getMediaType()).build();
    }

    /**
     * This endpoint returns intraday OHLC bars within a time window for a date or date range.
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
        QueryInfo.Builder qib = QueryInfo.newBuilder();
        OptionHistoryOhlcRequestQuery.Builder rqb = OptionHistoryOhlcRequestQuery.newBuilder();
        OptionHistoryOhlcRequest.Builder rb = OptionHistoryOhlcRequest.newBuilder();

        qib.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            qib.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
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
        rqb.setContractSpec(contractSpecBuilder.build());
        // date, start_date and end_date are all optional here. Which combination is valid is left
        // to the server.
        if (date != null)
            rqb.setDate(date);
        // When interval is absent it defaults to "1s". A given interval is passed on without
        // trimming.
        if (interval == null)
            rqb.setInterval("1s");
        else
            rqb.setInterval(interval);
        // The time window defaults to 09:30:00 to 16:00:00 when start_time or end_time is absent.
        // Both values are trimmed.
        rqb.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        rqb.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (strikeRange != null)
            rqb.setStrikeRange(strikeRange);
        if (startDate != null)
            rqb.setStartDate(startDate);
        if (endDate != null)
            rqb.setEndDate(endDate);
        ResultsFormat rf = ResultsFormat.fromString(format);
        rf = rf == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : rf;
        queryParameters.put("format", rf.toString());
        GrpcHttpStreamBridge outputStream = new GrpcHttpStreamBridge(rf);
        qib.putAllQueryParameters(queryParameters);
        rb.setQueryInfo(qib.build());
        rb.setParams(rqb.build());
        stub.getOptionHistoryOhlc(rb.build(), outputStream);
        return Response.ok(outputStream).type(outputStream.getMediaType()).build();
    }

    /**
     * This endpoint returns intraday option trades within a time window.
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
        QueryInfo.Builder qib = QueryInfo.newBuilder();
        OptionHistoryTradeRequestQuery.Builder rqb = OptionHistoryTradeRequestQuery.newBuilder();
        OptionHistoryTradeRequest.Builder rb = OptionHistoryTradeRequest.newBuilder();

        qib.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            qib.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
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
        rqb.setContractSpec(contractSpecBuilder.build());
        if (date != null)
            rqb.setDate(date);
        // The trade history uses the same default window of 09:30:00 to 16:00:00 and accepts no
        // interval.
        rqb.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        rqb.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        if (maxDte != null)
            rqb.setMaxDte(maxDte);
        if (strikeRange != null)
            rqb.setStrikeRange(strikeRange);
        if (startDate != null)
            rqb.setStartDate(startDate);
        if (endDate != null)
            rqb.setEndDate(endDate);
        ResultsFormat rf = ResultsFormat.fromString(format);
        rf = rf == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : rf;
        queryParameters.put("format", rf.toString());
        GrpcHttpStreamBridge outputStream = new GrpcHttpStreamBridge(rf);
        qib.putAllQueryParameters(queryParameters);
        rb.setQueryInfo(qib.build());
        rb.setParams(rqb.build());
        stub.getOptionHistoryTrade(rb.build(), outputStream);
        return Response.ok(outputStream).type(outputStream.getMediaType()).build();
    }

    /**
     * This endpoint returns intraday option quotes, sampled at the given interval within a time
     * window.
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
        QueryInfo.Builder qib = QueryInfo.newBuilder();
        OptionHistoryQuoteRequestQuery.Builder rqb = OptionHistoryQuoteRequestQuery.newBuilder();
        OptionHistoryQuoteRequest.Builder rb = OptionHistoryQuoteRequest.newBuilder();

        qib.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            qib.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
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
        rqb.setContractSpec(contractSpecBuilder.build());
        if (date != null)
            rqb.setDate(date);
        rqb.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        rqb.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // When interval is absent it defaults to "1s", as in the OHLC endpoint.
        if (interval == null)
            rqb.setInterval("1s");
        else
            rqb.setInterval(interval);
        if (maxDte != null)
            rqb.setMaxDte(maxDte);
        if (strikeRange != null)
            rqb.setStrikeRange(strikeRange);
        if (startDate != null)
            rqb.setStartDate(startDate);
        if (endDate != null)
            rqb.setEndDate(endDate);
        ResultsFormat rf = ResultsFormat.fromString(format);
        rf = rf == ResultsFormat.JSON ? ResultsFormat.getJsonVersion(Main.user.created) : rf;
        queryParameters.put("format", rf.toString());
        GrpcHttpStreamBridge outputStream = new GrpcHttpStreamBridge(rf);
        qib.putAllQueryParameters(queryParameters);
        rb.setQueryInfo(qib.build());
        rb.setParams(rqb.build());
        stub.getOptionHistoryQuote(rb.build(), outputStream);
        return Response.ok(outputStream).type(outputStream.getMediaType()).build();
    }
}
