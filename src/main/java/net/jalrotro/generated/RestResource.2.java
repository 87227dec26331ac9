package net.jalrotro.generated;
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
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

// JAX-RS resource under /v3. Each endpoint builds a gRPC request from the query
// parameters and streams the result back as an HTTP response.
@Path("/v3")
public class RestResource {

    /**
     * Supplies the auth token copied into every request; a failure to get it becomes a 401 before
     * any parameter is checked.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Async stub: each call below only starts the gRPC stream, and results arrive later through
     * the bridge handed to it.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Missing start_time, end_time, exclusive and venue fall back to 09:30:00, 16:00:00, true and
     * nqb; only symbol and date are required.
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
        // The raw query string is forwarded alongside the typed fields, so parameters not declared
        // below still reach the server.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Convert the MultivaluedMap to a plain Map, taking only the first value for each key
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
        // Overwrites any client value the caller sent, so the server always sees this request as
        // coming from the terminal.
        queryParams.put("client", "terminal");

        var requestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
        // Every request carries this build's commit id.
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth runs before validation, so a request with missing parameters and no usable token
        // gets 401, not 400.
        try {
            requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage())
                    .build());
        }
        // Copied before validation and before format is resolved; the format entry is overwritten
        // further down.
        requestBuilder.putAllQueryParameters(queryParams);
        // Required fields are checked in declaration order, so only the first missing one is
        // reported. Symbol and date are passed on untrimmed.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestBuilder.setSymbol(symbol);
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // A default applies only when the parameter is absent; an empty value such as start_time=
        // is kept and sent as an empty string.
        startTime = (String) Objects.requireNonNullElse(startTime, "09:30:00");
        requestBuilder.setStartTime(startTime.trim());
        endTime = (String) Objects.requireNonNullElse(endTime, "16:00:00");
        requestBuilder.setEndTime(endTime.trim());
        // With no exclusive parameter, exclusive is true.
        exclusive = Objects.requireNonNullElse(exclusive, true);
        requestBuilder.setExclusive(exclusive);
        venue = (String) Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        // Plain JSON is replaced by a version chosen from the user's creation value, so clients
        // may get different JSON layouts for the same request.
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        // Placed after putAllQueryParameters so the resolved format replaces whatever raw format
        // string the caller sent.
        requestBuilder.putQueryParameters("format", fmt.toString());
        // The bridge is both the gRPC response observer and the HTTP entity, and it fixes the
        // response media type from fmt.
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        // Returns without waiting for data; the bridge is streamed to the client as gRPC messages
        // arrive.
        stub.getStockHistoryTradeQuote(requestBuilder.build(), accumulator);
        // Status 200 is set before any data arrives, so a later gRPC failure cannot change it to
        // an error code.
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * All four of symbol, start_date, end_date and time_of_day are required; only venue has a
     * default (nqb).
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
        // Same forced client marker as in the other endpoints.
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
        // time_of_day is sent as given, untrimmed; only venue is trimmed.
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        requestBuilder.setTimeOfDay(timeOfDay);
        venue = (String) Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getStockAtTimeTrade(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Same parameters, defaults and checks as at_time/trade, but calls the quote RPC.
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
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: symbol is required, but was not set").build();
        requestBuilder.setSymbol(symbol);
        if (startDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        if (timeOfDay == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not set").build();
        requestBuilder.setTimeOfDay(timeOfDay);
        venue = (String) Objects.requireNonNullElse(venue, "nqb");
        requestBuilder.setVenue(venue.trim());
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getStockAtTimeQuote(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Takes no typed parameters; apart from format, only the raw query map and client marker reach
     * the server.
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
        // Nothing is validated here, so the only early exit is the 401 from auth.
        requestBuilder.putAllQueryParameters(queryParams);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionListSymbols(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * symbol and expiration are checked before request_type, and their messages use a different
     * wording from the others.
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
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        {
            var contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
            if (strike != null) contractSpecBuilder.setStrike(strike);
            if (right != null) contractSpecBuilder.setRight(right);
            requestBuilder.setContractSpec(contractSpecBuilder.build());
        }
        // request_type comes from the path, so this check only runs after the contract spec is
        // already built.
        if (requestType == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        requestBuilder.setRequestType(requestType);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionListDates(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * symbol may repeat, e.g. symbol=A&symbol=B sends both, while the forwarded raw map keeps only
     * A.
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
        // An absent symbol arrives as an empty list here, so this check gives a 400 instead of
        // failing on null.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestBuilder.addAllSymbol(symbol);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionListExpirations(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Takes a repeated symbol list plus one required expiration.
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
        // The list is checked before expiration, so a request missing both reports the symbol
        // error.
        if (symbol.isEmpty()) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but was empty").build();
        requestBuilder.addAllSymbol(symbol);
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: expiration is required, but was not set").build();
        requestBuilder.setExpiration(expiration);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionListStrikes(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * symbol is optional here, unlike the other list endpoints; request_type and date are
     * required.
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
        if (requestType == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: request_type is required, but was not set").build();
        requestBuilder.setRequestType(requestType);
        // Adds nothing when symbol is absent, so the server gets no symbol filter.
        if (symbol != null) requestBuilder.addAllSymbol(symbol);
        if (date == null) return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionListContracts(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

    /**
     * Builds the same ContractSpec as option/list/dates, requiring symbol and expiration, with
     * strike and right optional.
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
        // Both required fields are checked before the spec is built, because ContractSpec needs
        // symbol and expiration.
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        {
            var contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
            if (strike != null) contractSpecBuilder.setStrike(strike);
            if (right != null) contractSpecBuilder.setRight(right);
            requestBuilder.setContractSpec(contractSpecBuilder.build());
        }
        
        ResultsFormat fmt = ResultsFormat.fromString(format);
        if (fmt == ResultsFormat.JSON) fmt = ResultsFormat.getJsonVersion(Main.user.created);
        requestBuilder.putQueryParameters("format", fmt.toString());
        final var accumulator = new GrpcHttpStreamBridge(fmt);

        stub.getOptionSnapshotOhlc(requestBuilder.build(), accumulator);
        return Response.ok(accumulator).type(accumulator.getMediaType()).build();
    }

}
