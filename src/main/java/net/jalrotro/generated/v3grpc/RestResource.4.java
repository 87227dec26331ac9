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
 * JAX-RS resource under /v3 that turns HTTP GET query strings into gRPC requests and streams the
 * gRPC replies back as the HTTP body. Every endpoint follows the same order: copy the raw query,
 * check auth, validate required contract fields, fill the typed request, pick the output format,
 * then start the call and return at once.
 */
@Path("/v3")
public class RestResource {

    /**
     * Supplies the session token for every request. An AuthException from it becomes a 401 before
     * any gRPC call is made.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Async stub; each call hands its replies to a GrpcHttpStreamBridge instead of blocking, so
     * the HTTP response is returned before any data arrives.
     */
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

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
        // Collectors.toMap would throw on duplicate keys, but getQueryParameters already groups
        // repeated names, so each key appears once here. Only the first value survives: for
        // "?symbol=A&symbol=B" the map holds symbol=A. A parameter given with no value yields an
        // empty string, not a missing entry.
        final var queryParams = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // Force the client field to be terminal
        queryParams.put("client", "terminal");

        // Three builders fill in parallel: QueryInfo carries auth, build id and the raw query
        // copy, the params builder carries the typed fields, and the request builder joins the two
        // at the end.
        final var queryInfoBldr = QueryInfo.newBuilder();
        final var paramsBldr = OptionSnapshotMarketValueRequestQuery.newBuilder();
        final var requestBldr = OptionSnapshotMarketValueRequest.newBuilder();

        queryInfoBldr
                .setTerminalGitCommit(Main.buildInfo.fullCommitId());

        // Make sure the auth token is valid, get a gRPC form of it
        try {
            // Auth is checked before the required-parameter checks, so an unauthenticated call
            // with no symbol gets 401 rather than 400. The exception is thrown rather than
            // returned so the 401 body carries the provider's message.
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
            // A missing symbol or expiration returns 400 before any gRPC call is made. An empty
            // value such as "symbol=" is not null and passes this check.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified")
                    .build();
        }
        // Expiration is checked only after symbol, so a request missing both reports only the
        // symbol.
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified")
                    .build();
        }

        // handle (in)defined options
        final var spec = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        // Strike and right are optional on the contract. When they are omitted the fields stay
        // unset, so the request is not limited to one strike or one side.
        if (strike != null) {
            spec.setStrike(strike);
        }
        if (right != null) {
            spec.setRight(right);
        }
        // The contract spec is built and attached before the optional fields, but the order among
        // these setters does not change the message.
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        // Each optional numeric is set only when present, so an absent value stays unset rather
        // than becoming zero. A non-numeric value is rejected by JAX-RS before this method runs.
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        // Only min_time is trimmed; symbol, expiration, strike and right go through as received.
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        // Generic JSON is resolved to a concrete JSON version tied to the user's created value, so
        // the same request can produce different output shapes for different accounts.
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Overwrites the client's raw format entry so that the copy sent upstream names the same
        // resolved format the bridge will write.
        queryParams.put("format", actualFormat.toString());

        // The bridge takes the resolved format, so it must be made after the JSON version is
        // chosen; it also supplies the response media type below.
        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        // Runs after both forced puts (client and format), so those values replace anything the
        // caller sent under the same keys.
        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        // Non-blocking. The bridge receives the stream callbacks and also serves as the response
        // entity, so data flows to the client as it arrives.
        stub.getOptionSnapshotMarketValue(requestBldr.build(), bridge);

        // The type comes from the bridge and overrides the APPLICATION_JSON in @Produces, so
        // non-JSON formats go out with their own media type.
        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * Same flow as market value, plus the pricing inputs used for the greeks calculation.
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
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // Rate type and version are always sent, unlike the other optionals. When absent they
        // default to "sofr" and "latest", and when present they are trimmed, so " sofr " becomes
        // "sofr".
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        paramsBldr.setVersion(Objects.requireNonNullElse(version, "latest").trim());
        if (maxDte != null) paramsBldr.setMaxDte(maxDte);
        if (strikeRange != null) paramsBldr.setStrikeRange(strikeRange);
        if (minTime != null) paramsBldr.setMinTime(minTime.trim());
        // Must come after all parameter handling, because the resolved format is written back into
        // queryParams before that map is copied into QueryInfo.
        var actualFormat = ResultsFormat.fromString(format);
        // Handle setting the default JSON version
        if (actualFormat == ResultsFormat.JSON) {
            // If the format is JSON, the actual format is determined by the user's registration date
            actualFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        stub.getOptionSnapshotGreeksImpliedVolatility(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * Same flow and parameters as the implied-volatility endpoint; only the request types and the
     * stub method differ.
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
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // Always set; the "sofr" default applies when rate_type is missing.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // Always set; "latest" is used when version is missing.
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
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        stub.getOptionSnapshotGreeksAll(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * Same flow and parameters as the implied-volatility endpoint; only the request types and the
     * stub method differ.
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
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // Always set; the "sofr" default applies when rate_type is missing.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // Always set; "latest" is used when version is missing.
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
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        stub.getOptionSnapshotGreeksFirstOrder(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

    /**
     * Same flow and parameters as the implied-volatility endpoint; only the request types and the
     * stub method differ.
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
        paramsBldr.setContractSpec(spec.build());

        // handle optional parameters
        if (annualDividend != null) paramsBldr.setAnnualDividend(annualDividend);
        // Always set; the "sofr" default applies when rate_type is missing.
        paramsBldr.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) paramsBldr.setRateValue(rateValue);
        if (stockPrice != null) paramsBldr.setStockPrice(stockPrice);
        // Always set; "latest" is used when version is missing.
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
        queryParams.put("format", actualFormat.toString());

        final var bridge = new GrpcHttpStreamBridge(actualFormat);

        queryInfoBldr.putAllQueryParameters(queryParams);
        requestBldr.setQueryInfo(queryInfoBldr.build());
        requestBldr.setParams(paramsBldr.build());

        stub.getOptionSnapshotGreeksSecondOrder(requestBldr.build(), bridge);

        return Response.ok(bridge)
                .type(bridge.getMediaType())
                .build();
    }

}
