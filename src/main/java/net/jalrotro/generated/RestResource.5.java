package net.jalrotro.generated;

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
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

/**
 * JAX-RS resource under /v3 that turns each GET query into a gRPC request and streams the reply
 * back through a GrpcHttpStreamBridge. Every handler follows the same order: copy raw query
 * parameters, stamp build and auth data, validate required fields, apply defaults, pick the result
 * format, then start the call.
 */
@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    @Path("/option/history/greeks/all")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get Greeks
     */
    public Response OptionHistoryGreeksAll(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of each query key is kept, so "?symbol=A&symbol=B" forwards
        // symbol=A. This runs before any validation, so the raw map is forwarded as sent,
        // including keys this handler never reads and values the typed parameters below later trim
        // or default.
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        // Put after the copy so a caller-supplied "client" key is always overwritten with
        // "terminal".
        queryParams.put("client", "terminal");
        OptionHistoryGreeksAllRequest.Builder requestBuilder = OptionHistoryGreeksAllRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // A token failure is raised as a WebApplicationException carrying 401 and the exception
        // message, so it aborts the request before any parameter is checked; a bad request without
        // a token gets 401, not 400.
        try { requestBuilder.setAuthToken(authTokenProvider.getAuthToken()); } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // Raw parameters are attached before the required-field checks; an early 400 return simply
        // drops the builder, so nothing is sent on those paths.
        requestBuilder.putAllQueryParameters(queryParams);
        // symbol and expiration are checked before date, so a request missing all three reports
        // only the missing symbol.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        // strike and right are optional; leaving them unset lets the contract spec carry no strike
        // or right, which the server side interprets.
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
        // Missing times default to the regular session window 09:30:00 to 16:00:00. Values are
        // trimmed, so " 10:00:00" becomes "10:00:00"; an empty string is passed through as empty,
        // not replaced by the default.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        // interval has no trim, unlike the time and rate fields, and defaults to "1s" when absent.
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if(interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // rate_type defaults to "sofr" and is trimmed like the time fields.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
// Overwrites any "format" copied from the query string with the resolved format, so the server
// sees the same format the bridge will write.
requestBuilder.putQueryParameters("format", resultsFormat.toString());
// The bridge is both the gRPC response observer and the HTTP entity; its media type comes from the
// resolved format, which overrides the JSON declared in @Produces.
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// The stub call is asynchronous: it returns at once, and rows reach the bridge while the response
// below is being written.
stub.getOptionHistoryGreeksAll(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Same flow as the Greeks handler above but over trade data; there is no interval parameter,
     * so no interval is set on the request.
     */
    @Path("/option/history/trade_greeks/all")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Get Greeks from trade data
     */
    public Response OptionHistoryTradeGreeksAll(@Context UriInfo uriInfo, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // As in OptionHistoryGreeksAll, only the first value per key is forwarded, and the
        // unvalidated raw map is copied before any checks.
        Map<String, String> queryParams = queryParameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        queryParams.put("client", "terminal");
        OptionHistoryTradeGreeksAllRequest.Builder requestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth failure becomes 401 before validation, so it takes precedence over missing-field
        // 400 responses.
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
        // Same session-window defaults and trimming as the interval-based handlers.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
// Asynchronous call; the returned response streams whatever the bridge receives.
stub.getOptionHistoryTradeGreeksAll(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * First-order Greeks over an interval; request building matches OptionHistoryGreeksAll,
     * including the "1s" interval default.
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
        // Auth failure is thrown as 401 ahead of every field check.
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
        // interval is forwarded untrimmed and defaults to "1s".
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
stub.getOptionHistoryGreeksFirstOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * First-order Greeks from trade data; no interval is read or set.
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
        // Auth failure is thrown as 401 ahead of every field check.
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
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
stub.getOptionHistoryTradeGreeksFirstOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Second-order Greeks over an interval; request building matches OptionHistoryGreeksAll.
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
        // Auth failure is thrown as 401 ahead of every field check.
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
        // interval is forwarded untrimmed and defaults to "1s".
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
stub.getOptionHistoryGreeksSecondOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
    /**
     * Second-order Greeks from trade data; no interval is read or set.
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
        // Auth failure is thrown as 401 ahead of every field check.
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
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }ResultsFormat resultsFormat = ResultsFormat.fromString(format);if (resultsFormat == ResultsFormat.JSON) { resultsFormat = ResultsFormat.getJsonVersion(Main.user.created); }
requestBuilder.putQueryParameters("format", resultsFormat.toString());
GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
stub.getOptionHistoryTradeGreeksSecondOrder(requestBuilder.build(), streamBridge);
return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }
}
