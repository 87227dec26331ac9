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
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

/**
 * Exposes the v3 option-history greeks endpoints over HTTP. Each handler turns query parameters
 * into a gRPC request and streams the reply back through a GrpcHttpStreamBridge.
 */
@Path("/v3")
public class RestResource {
    /**
     * Supplies the session UUID attached to every outgoing request. A failure here becomes a 401
     * before any parameter is checked.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Asynchronous gRPC stub. Each call returns at once, and results arrive later on the bridge
     * passed as the observer.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    /**
     * Third-order greeks per interval for one contract or a strike range. Symbol and expiration
     * are required, and every other parameter is optional with the defaults set below.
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
        // The raw query string is forwarded as well as the typed fields. This lets the server see
        // exactly which parameters the caller sent, including ones this method does not bind.
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of a repeated parameter is kept. For example,
        // "?strike=100&strike=105" forwards strike=100. Keys are already unique, so toMap cannot
        // hit a duplicate key.
        Map<java.lang.String, java.lang.String> queryParmap = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        // Written after the copy so that a caller-supplied "client" parameter is always replaced
        // by "terminal".
        queryParmap.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryGreeksThirdOrderRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryGreeksThirdOrderRequest.newBuilder();
        // Sent with every request so the server can tell which terminal build issued it.
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Authentication runs before validation. A request that is both unauthenticated and
        // missing its symbol gets 401, not 400.
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Returns 400 with a plain-text message; no gRPC call is made. An empty string passes this
        // check, because only null counts as missing.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        // Strike and right stay unset when absent, which leaves the server to choose which
        // contracts match.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        reqBuilder.setContractSpec(contractSpecBuilder.build());
        // Date, start date and end date are forwarded untrimmed and unvalidated, and only when
        // present. Checking their combination is left to the server.
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // Missing times default to regular US market hours. Supplied values are trimmed, so
        // "%2009:30:00" becomes "09:30:00".
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        // Defaults to one-second buckets. Unlike the time fields, a supplied interval is not
        // trimmed.
        if (interval == null) {
            reqBuilder.setInterval("1s");
        } else {
            reqBuilder.setInterval(interval);
        }
        // Boxed numeric parameters distinguish "absent" (null, field left unset) from an explicit
        // 0, which is still sent.
        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        // The rate type defaults to "sofr". An explicit rate_value is forwarded alongside it and
        // is not checked against it.
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        // Defaults to "latest"; supplied values are trimmed.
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
        // Only plain JSON is rewritten. Every other format passes through as parsed.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // Overwrites the caller's raw format value. The server therefore receives the resolved
        // format, which is the same one the bridge encodes with.
        queryParmap.put("format", resultsFormat.toString());

        // The bridge must use the same format as the request so the streamed body matches what the
        // server produces.
        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Query parameters are added only after "client" and "format" are final. Moving this line
        // earlier would send the unresolved values.
        queryInfoBuilder.putAllQueryParameters(queryParmap);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Non-blocking. Rows are pushed into the bridge as they arrive, while the HTTP response
        // below is already being returned.
        stub.getOptionHistoryGreeksThirdOrder(
                fullReqBuilder.build(),
                streamBridge
        );

        // The bridge is the response entity, and its media type overrides the JSON type in
        // @Produces. Non-JSON formats are labelled correctly this way.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * Trade-based third-order greeks. There is no interval here, and max_dte can limit days to
     * expiration when several expirations are requested.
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
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of each repeated parameter is forwarded.
        Map<java.lang.String, java.lang.String> queryParmap = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        // Always replaces any caller-supplied "client".
        queryParmap.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryTradeGreeksThirdOrderRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Runs before validation, so a missing token gives 401 ahead of any 400.
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Only null is rejected; empty strings are sent on.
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

        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // Missing times default to regular market hours, and supplied values are trimmed.
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // Left unset when absent, so the server applies its own limit.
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
        // Plain JSON is resolved before the format is written into the forwarded parameters.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The resolved format replaces the caller's raw value.
        queryParmap.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Must follow the "client" and "format" writes so those values are the ones sent.
        queryInfoBuilder.putAllQueryParameters(queryParmap);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Returns immediately; results stream into the bridge.
        stub.getOptionHistoryTradeGreeksThirdOrder(
                fullReqBuilder.build(),
                streamBridge
        );

        // The media type comes from the bridge and not from @Produces.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * Implied volatility per interval, with the same parameters and defaults as the third-order
     * greeks endpoint.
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
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        // The first value wins for any repeated parameter.
        Map<java.lang.String, java.lang.String> queryParmap = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        // Always replaces any caller-supplied "client".
        queryParmap.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryGreeksImpliedVolatilityRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Runs before validation, so 401 takes precedence over 400.
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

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

        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // Defaults are regular market hours, and all supplied times are trimmed.
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        // Defaults to one-second buckets; a supplied interval is not trimmed.
        if (interval == null) {
            reqBuilder.setInterval("1s");
        } else {
            reqBuilder.setInterval(interval);
        }
        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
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
        // Plain JSON is resolved before the format is written into the forwarded parameters.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The forwarded format always matches the bridge's format.
        queryParmap.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Must come after the "client" and "format" writes.
        queryInfoBuilder.putAllQueryParameters(queryParmap);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Asynchronous; the bridge receives rows after this method returns.
        stub.getOptionHistoryGreeksImpliedVolatility(
                fullReqBuilder.build(),
                streamBridge
        );

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    /**
     * Trade-based implied volatility. There is no interval, and max_dte is optional.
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
        MultivaluedMap<java.lang.String, java.lang.String> queryParameters = uriInfo.getQueryParameters();
        // The first value wins for any repeated parameter.
        Map<java.lang.String, java.lang.String> queryParmap = queryParameters.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().get(0)
        ));
        // Always replaces any caller-supplied "client".
        queryParmap.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        final var reqBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequestQuery.newBuilder();
        final var fullReqBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Runs before validation, so 401 takes precedence over 400.
        try {
            queryInfoBuilder.setAuthToken(
                    AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build()
            );
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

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

        reqBuilder.setContractSpec(contractSpecBuilder.build());
        if (date != null) {
            reqBuilder.setDate(date);
        }
        // Defaults are regular market hours, and all supplied times are trimmed.
        reqBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        reqBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            reqBuilder.setAnnualDividend(annualDividend);
        }
        reqBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            reqBuilder.setRateValue(rateValue);
        }
        reqBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // Left unset when absent.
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
        // Plain JSON is resolved before the format is written into the forwarded parameters.
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(
                    Main.user.created
            );
        }
        // The forwarded format always matches the bridge's format.
        queryParmap.put("format", resultsFormat.toString());

        final var streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // Must come after the "client" and "format" writes.
        queryInfoBuilder.putAllQueryParameters(queryParmap);
        fullReqBuilder.setQueryInfo(queryInfoBuilder.build());
        fullReqBuilder.setParams(reqBuilder.build());

        // Asynchronous; the bridge receives rows after this method returns.
        stub.getOptionHistoryTradeGreeksImpliedVolatility(
                fullReqBuilder.build(),
                streamBridge
        );

        // The media type is taken from the bridge, so it follows the resolved format.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
}
