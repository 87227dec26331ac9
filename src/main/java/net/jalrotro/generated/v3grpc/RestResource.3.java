package net.jalrotro.generated.v3grpc;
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
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;
import net.jalrotro.generated.ContractSpec;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

/**
 * REST endpoints of the v3 API. Each endpoint validates its query parameters,
 * builds a gRPC request and forwards it to the terminal stub through a stream bridge.
 */
@Path("/v3")
public class RestResource {

    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

@Path("/option/list/expirations")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListExpirations(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of each query key is kept here. With symbol=A&symbol=B the copied
        // map holds just A, while the symbol list below still receives both.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue().get(0)));

        // This is written after the copy, so a client value sent by the caller is always replaced
        // with "terminal".
        queryParams.put("client", "terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListExpirationsRequestQuery.Builder requestQueryBuilder = OptionListExpirationsRequestQuery.newBuilder();
        OptionListExpirationsRequest.Builder fullRequestBuilder = OptionListExpirationsRequest.newBuilder();
        // Builders are created before any validation. A rejected request discards them without
        // reaching the stub.
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Authentication runs before parameter checks. Without a token the caller gets 401 even
        // when the request would also fail validation.
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            // Thrown rather than returned, so the 401 response built here is what the JAX-RS
            // runtime sends.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // JAX-RS gives an empty list, not null, when the symbol parameter is absent, so emptiness
        // is the missing-parameter test.
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);

        // A JSON request is narrowed to a JSON version chosen from the user's creation value.
        // Other formats pass through unchanged.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        // Overwrites the format the caller sent with the resolved one, so the copied query
        // parameters report the format actually used.
        queryParams.put("format", resultsFormat.toString());
        // The bridge is both the gRPC response observer and the HTTP entity, so its format must be
        // fixed before the call starts.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // Runs after the client and format overrides so the forwarded map carries the final
        // values.
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // The stub is asynchronous. Results arrive on the bridge after this method returns.
        stub.getOptionListExpirations(fullRequestBuilder.build(), streamBridge);

        // The response is returned at once with the bridge as its body. Data is written as the
        // gRPC stream delivers it, under the bridge's media type rather than a fixed JSON type.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

@Path("/option/list/strikes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListStrikes(@Context UriInfo uriInfo, @QueryParam("symbol") List<String> symbol, @QueryParam("expiration") String expiration, @QueryParam("format") String format) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // As in the other endpoints, repeated query keys keep only their first value in this map.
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

        // An absent symbol parameter arrives as an empty list, which is rejected here.
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);

        // Expiration is required here and passed as a raw string with no format check in this
        // method.
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: expiration is required, but was not set").build();
        }
        requestQueryBuilder.setExpiration(expiration);

        // JSON is narrowed to a user-dependent version, and other formats are used as given.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionListStrikes(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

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

        // Symbol is optional for this endpoint. Date is required and is checked only after the
        // request type and symbols have been set.
        if (requestType == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        }
        requestQueryBuilder.setRequestType(requestType);

        if (symbol != null) {
            requestQueryBuilder.addAllSymbol(symbol);
        }

        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        requestQueryBuilder.setDate(date);

        // Leaving max_dte unset omits it from the request rather than sending zero.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        // JSON is narrowed to a user-dependent version, as in the other endpoints.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionListContracts(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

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

        // Symbol and expiration are the only required contract fields. Strike and right narrow the
        // contract only when given.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }

        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }

        // The contract is built only after both required fields are known to be non-null.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);

        // A missing strike or right leaves the field unset in the contract, which is distinct from
        // sending an empty string.
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }

        if (right != null) {
            contractSpecBuilder.setRight(right);
        }

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        // Each optional numeric filter is set only when present, so an absent value never reaches
        // the server as zero.
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // The value is trimmed so that surrounding spaces in min_time are not forwarded.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        // JSON is narrowed to a user-dependent version before the bridge is created.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionSnapshotOhlc(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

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

        // Symbol and expiration are required. The other contract fields are optional.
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

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // Surrounding whitespace is removed from min_time before it is forwarded.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        // JSON is narrowed to a user-dependent version before the bridge is created.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionSnapshotTrade(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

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

        // Symbol and expiration are required. Strike and right are added only when present.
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

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // Surrounding whitespace is removed from min_time before it is forwarded.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        // JSON is narrowed to a user-dependent version before the bridge is created.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionSnapshotQuote(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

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

        // Symbol and expiration are required. Strike and right are added only when present.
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

        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        }

        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        }

        // Surrounding whitespace is removed from min_time before it is forwarded.
        if (minTime != null) {
            requestQueryBuilder.setMinTime(minTime.trim());
        }

        // JSON is narrowed to a user-dependent version before the bridge is created.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON)
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);

        queryParams.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());
        // Asynchronous call. The bridge returned below streams the results.
        stub.getOptionSnapshotOpenInterest(fullRequestBuilder.build(), streamBridge);

        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

}
