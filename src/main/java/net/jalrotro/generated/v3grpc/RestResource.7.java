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
 * REST endpoints which build gRPC requests from query parameters and stream
 * the results back to the caller.
 */
@Path("v3")
public class RestResource {

    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;
    private final AuthTokenProvider authTokenProvider;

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
        // Only the first value of each repeated query key is kept, so "?symbol=A&symbol=B" is
        // recorded as symbol=A. Keys in the multivalued map are unique, so toMap never sees a
        // duplicate key here. This map is only a record sent along in QueryInfo; the typed
        // @QueryParam arguments drive the request itself.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        // Written after the copy, so this replaces any "client" value the caller sent in the URL.
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryGreeksFirstOrderRequestQuery.Builder OptionHistoryGreeksFirstOrderRequestQueryBuilder = OptionHistoryGreeksFirstOrderRequestQuery.newBuilder();
        OptionHistoryGreeksFirstOrderRequest.Builder OptionHistoryGreeksFirstOrderRequestBuilder = OptionHistoryGreeksFirstOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        // The auth token is fetched before any parameter is checked. A request that fails
        // authentication gets 401 even when symbol or expiration is also missing.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            // AuthException becomes a 401 carrying the exception message as the body. It is thrown
            // rather than returned, so the JAX-RS runtime builds the response.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Symbol and expiration are the only required parameters here. Either one missing returns
        // 400 before anything is sent over gRPC.
        if (symbol == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // Strike and right are optional, so a contract spec may name just a symbol and expiration.
        ContractSpec.Builder builder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            builder.setStrike(strike);
        }
        if (right != null) {
            builder.setRight(right);
        }
        OptionHistoryGreeksFirstOrderRequestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setDate(date);
        }
        // Start and end time default to the 09:30:00 to 16:00:00 window when absent. Supplied
        // values are trimmed, so " 10:00:00" is sent as "10:00:00".
        OptionHistoryGreeksFirstOrderRequestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        OptionHistoryGreeksFirstOrderRequestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // A missing interval becomes "1s". A supplied interval is passed through untrimmed, unlike
        // the time, rate type and version strings.
        if (interval == null)
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setInterval("1s");
        else
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setInterval(interval);
        if (annualDividend != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // Rate type defaults to "sofr" and version to "latest". Both are trimmed whether supplied
        // or defaulted.
        OptionHistoryGreeksFirstOrderRequestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setRateValue(rateValue);
        }
        OptionHistoryGreeksFirstOrderRequestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            OptionHistoryGreeksFirstOrderRequestQueryBuilder.setEndDate(endDate);
        }
        // A plain JSON request is narrowed to a JSON version chosen from the user's creation
        // record. Other formats are used as parsed.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // This overwrites the caller's raw "format" value, so the recorded parameters show the
        // resolved format, not the text that was typed.
        queryParams.put("format", resultsFormat.toString());
        // The bridge is built from the resolved format and serves two roles. It is the observer
        // for the gRPC stream and the entity of the HTTP response. Its media type overrides the
        // @Produces default, so non-JSON formats are labelled correctly.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        // Query parameters are copied in only after "client" and "format" are set, so QueryInfo
        // carries the final values.
        queryInfoBuilder.putAllQueryParameters(queryParams);
        OptionHistoryGreeksFirstOrderRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        OptionHistoryGreeksFirstOrderRequestBuilder.setParams(OptionHistoryGreeksFirstOrderRequestQueryBuilder.build());
        // The bridge is handed to the stub as the response observer. The HTTP response below
        // returns that same bridge as its entity, so results reach the caller through it.
        stub.getOptionHistoryGreeksFirstOrder(OptionHistoryGreeksFirstOrderRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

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
        // As in the greeks endpoint, only the first value of a repeated key is recorded. This map
        // is only logged in QueryInfo, while the typed parameters build the request.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        // This overwrites any caller-supplied "client" value.
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryTradeGreeksFirstOrderRequestQuery.Builder OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder = OptionHistoryTradeGreeksFirstOrderRequestQuery.newBuilder();
        OptionHistoryTradeGreeksFirstOrderRequest.Builder OptionHistoryTradeGreeksFirstOrderRequestBuilder = OptionHistoryTradeGreeksFirstOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        // Authentication runs before validation, so a failed token lookup yields 401 ahead of any
        // 400.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Symbol and expiration are required. Without them the endpoint returns 400 and sends no
        // gRPC call.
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
        OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setDate(date);
        }
        // Same default window as the interval endpoints, 09:30:00 to 16:00:00, trimmed. The trade
        // endpoint takes no interval parameter.
        OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // Defaults to "sofr" rate type and "latest" version, both trimmed.
        OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setRateValue(rateValue);
        }
        OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // max_dte exists only on the trade greeks endpoints and is sent only when given.
        if (maxDte != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.setEndDate(endDate);
        }
        // JSON is resolved to a version based on the user's creation record. The recorded "format"
        // entry below reflects that result.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        // The bridge is both the gRPC observer and the HTTP entity. Its media type replaces the
        // @Produces default.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        OptionHistoryTradeGreeksFirstOrderRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        OptionHistoryTradeGreeksFirstOrderRequestBuilder.setParams(OptionHistoryTradeGreeksFirstOrderRequestQueryBuilder.build());
        // Results reach the caller through the bridge passed here, which is the same object
        // returned as the entity.
        stub.getOptionHistoryTradeGreeksFirstOrder(OptionHistoryTradeGreeksFirstOrderRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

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
        // Only the first value of each repeated key is recorded, for example symbol=A from
        // "symbol=A&symbol=B".
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        // This overwrites any "client" value present in the URL.
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryGreeksSecondOrderRequestQuery.Builder OptionHistoryGreeksSecondOrderRequestQueryBuilder = OptionHistoryGreeksSecondOrderRequestQuery.newBuilder();
        OptionHistoryGreeksSecondOrderRequest.Builder OptionHistoryGreeksSecondOrderRequestBuilder = OptionHistoryGreeksSecondOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        // The auth check precedes validation, so 401 wins over a missing-parameter 400.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Symbol and expiration are required. Strike and right are optional.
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
        OptionHistoryGreeksSecondOrderRequestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setDate(date);
        }
        // Defaults to the 09:30:00 to 16:00:00 window, and values are trimmed.
        OptionHistoryGreeksSecondOrderRequestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        OptionHistoryGreeksSecondOrderRequestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // A missing interval defaults to "1s". A supplied value is not trimmed.
        if (interval == null)
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setInterval("1s");
        else
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setInterval(interval);
        if (annualDividend != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // Defaults to "sofr" rate type and "latest" version, both trimmed.
        OptionHistoryGreeksSecondOrderRequestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setRateValue(rateValue);
        }
        OptionHistoryGreeksSecondOrderRequestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (strikeRange != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            OptionHistoryGreeksSecondOrderRequestQueryBuilder.setEndDate(endDate);
        }
        // Plain JSON becomes a versioned JSON format chosen from the user's creation record.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // The resolved format replaces the caller's text in the recorded parameters.
        queryParams.put("format", resultsFormat.toString());
        // The same bridge serves as the gRPC observer and the HTTP entity, and it sets the
        // response media type.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        OptionHistoryGreeksSecondOrderRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        OptionHistoryGreeksSecondOrderRequestBuilder.setParams(OptionHistoryGreeksSecondOrderRequestQueryBuilder.build());
        stub.getOptionHistoryGreeksSecondOrder(OptionHistoryGreeksSecondOrderRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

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
        // Only the first value of a repeated key is recorded.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().get(0) // Always use only the first parameter provided
                ));
        // This overwrites any caller-supplied "client" value.
        queryParams.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionHistoryTradeGreeksSecondOrderRequestQuery.Builder OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder = OptionHistoryTradeGreeksSecondOrderRequestQuery.newBuilder();
        OptionHistoryTradeGreeksSecondOrderRequest.Builder OptionHistoryTradeGreeksSecondOrderRequestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());
        // Authentication is checked before validation, so 401 precedes 400.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Symbol and expiration are required and return 400 when missing.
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
        OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setContractSpec(builder.build());
        if (date != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setDate(date);
        }
        // Same default trading window as the other endpoints, trimmed. This endpoint has no
        // interval.
        OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());

        OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());

        if (annualDividend != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setAnnualDividend(annualDividend);
        }
        // Defaults to "sofr" and "latest", both trimmed.
        OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setRateValue(rateValue);
        }
        OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        // max_dte is sent only when the caller provides it.
        if (maxDte != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setMaxDte(maxDte);
        }
        if (strikeRange != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setStrikeRange(strikeRange);
        }
        if (startDate != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setStartDate(startDate);
        }
        if (endDate != null) {
            OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.setEndDate(endDate);
        }
        // JSON is narrowed to a version from the user's creation record before the bridge is
        // built.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", resultsFormat.toString());
        // The bridge receives the gRPC stream and is returned as the HTTP entity with its own
        // media type.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        OptionHistoryTradeGreeksSecondOrderRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        OptionHistoryTradeGreeksSecondOrderRequestBuilder.setParams(OptionHistoryTradeGreeksSecondOrderRequestQueryBuilder.build());
        stub.getOptionHistoryTradeGreeksSecondOrder(OptionHistoryTradeGreeksSecondOrderRequestBuilder.build(), bridge);
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

}
