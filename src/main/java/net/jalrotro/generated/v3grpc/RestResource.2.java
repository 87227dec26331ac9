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
 * REST endpoints for stock history, stock at-time and option listing requests, each of
 * which builds a gRPC request from query parameters and streams the result back as an
 * HTTP response.
 */
@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

    @GET
    @Path("/stock/history/trade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryTrade(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        // Only the first value of each query key is kept, so "?venue=a&venue=b" is forwarded as
        // venue=a. Keys come from the multimap, so toMap never sees a duplicate key; a key given
        // with no value is expected to still carry a one-element list, or get(0) would throw.
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        // This is written after the raw parameters are copied, so a caller-supplied "client" value
        // is always replaced by "terminal" before it reaches QueryInfo.
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryTradeRequestQuery.Builder historyRequestBuilder = StockHistoryTradeRequestQuery.newBuilder();
        StockHistoryTradeRequest.Builder requestBuilder = StockHistoryTradeRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            // The auth token is fetched before any parameter is checked, so a missing session
            // yields 401 even when the request would also fail with 400 for a missing symbol.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            // Thrown rather than returned so the JAX-RS runtime turns it into the 401 response,
            // with the AuthException message as the body.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle symbol
        if(symbol == null){
            // Returning here happens before the stub is called, so no gRPC request is sent for an
            // invalid call.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "symbol is required, but was not set").build();
        }
        historyRequestBuilder.setSymbol(symbol);

            // Date, start_date and end_date are all optional and are not checked against each
            // other here; any combination, including none, is forwarded as given.
            if(date != null){
                historyRequestBuilder.setDate(date);
            }

        // Only a missing start_time falls back to 09:30:00; a value that is present is trimmed, so
        // " 10:00:00" becomes "10:00:00", but it is not otherwise validated.
        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        historyRequestBuilder.setStartTime(startTime);

        // Only a missing end_time falls back to 16:00:00; a value that is present is trimmed but
        // not otherwise checked.
        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        historyRequestBuilder.setEndTime(endTime);

            // A missing venue becomes "nqb". The trimmed or defaulted value goes into the typed
            // params only; queryParamsList still holds the raw value, or no venue key at all.
            venue = Objects.requireNonNullElse(venue, "nqb").trim();
            historyRequestBuilder.setVenue(venue);

            if(startDate != null){
                historyRequestBuilder.setStartDate(startDate);
            }

            if(endDate != null){
                historyRequestBuilder.setEndDate(endDate);
            }

        // fromString receives format as given, which may be null when the caller leaves it out.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            // Plain JSON is swapped for a version picked from the account's creation time, so two
            // users sending the same format=json can get different JSON layouts.
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // The resolved format replaces the caller's raw "format" entry, so the forwarded query
        // parameters match the format the bridge will write.
        queryParamsList.put("format", resultsFormat.toString());
        // The bridge is both the gRPC response observer and the HTTP entity, so it must be built
        // with the final format before the stub call.
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        // The stub is asynchronous: results arrive through the bridge after this returns, so a
        // server error cannot change the status that has already been chosen.
        stub.getStockHistoryTrade(requestBuilder.build(), httpStreamBridge);

        // The media type comes from the bridge, not from @Produces, so non-JSON formats are
        // labelled by what the bridge reports.
        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * Builds a quote history request; it follows the trade history flow and adds an interval.
     */
    @GET
    @Path("/stock/history/quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryQuoteRequestQuery.Builder historyRequestBuilder = StockHistoryQuoteRequestQuery.newBuilder();
        StockHistoryQuoteRequest.Builder requestBuilder = StockHistoryQuoteRequest.newBuilder();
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
        historyRequestBuilder.setSymbol(symbol);

        if(date != null){
            historyRequestBuilder.setDate(date);
        }

        if(interval == null){
            // A missing interval defaults to "1s"; a supplied interval is passed on untrimmed,
            // unlike start_time, end_time and venue.
            historyRequestBuilder.setInterval("1s");
        } else {
            historyRequestBuilder.setInterval(interval);
        }

        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        historyRequestBuilder.setStartTime(startTime);

        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        historyRequestBuilder.setEndTime(endTime);

        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        historyRequestBuilder.setVenue(venue);

        if(startDate != null){
            historyRequestBuilder.setStartDate(startDate);
        }

        if(endDate != null){
            historyRequestBuilder.setEndDate(endDate);
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getStockHistoryQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * Builds a combined trade and quote history request; it follows the trade history flow and
     * adds the exclusive flag.
     */
    @GET
    @Path("/stock/history/trade_quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockHistoryTradeQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("date") String date, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("exclusive") Boolean exclusive, @QueryParam("venue") String venue, @QueryParam("format") String format, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockHistoryTradeQuoteRequestQuery.Builder historyRequestBuilder = StockHistoryTradeQuoteRequestQuery.newBuilder();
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
        historyRequestBuilder.setSymbol(symbol);

        if(date != null){
            historyRequestBuilder.setDate(date);
        }

        startTime = Objects.requireNonNullElse(startTime, "09:30:00").trim();
        historyRequestBuilder.setStartTime(startTime);

        endTime = Objects.requireNonNullElse(endTime, "16:00:00").trim();
        historyRequestBuilder.setEndTime(endTime);

        // A missing exclusive flag defaults to true. A value JAX-RS cannot parse as Boolean may be
        // rejected before this method runs.
        exclusive = Objects.requireNonNullElse(exclusive, true);
        historyRequestBuilder.setExclusive(exclusive);

        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        historyRequestBuilder.setVenue(venue);

        if(startDate != null){
            historyRequestBuilder.setStartDate(startDate);
        }

        if(endDate != null){
            historyRequestBuilder.setEndDate(endDate);
        }

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getStockHistoryTradeQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * At-time requests need symbol, start_date, end_date and time_of_day; checks run in that
     * order, so only the first missing field is reported.
     */
    @GET
    @Path("/stock/at_time/trade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeTrade(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("venue") String venue, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockAtTimeTradeRequestQuery.Builder historyRequestBuilder = StockAtTimeTradeRequestQuery.newBuilder();
        StockAtTimeTradeRequest.Builder requestBuilder = StockAtTimeTradeRequest.newBuilder();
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
        historyRequestBuilder.setSymbol(symbol);

        // Required fields are set as they are checked, so a builder half filled by an earlier
        // return is simply discarded.
        if(startDate != null){
            historyRequestBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "start_date is required, but was not set").build();
        }

        if(endDate != null){
            historyRequestBuilder.setEndDate(endDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "end_date is required, but was not set").build();
        }

        if(timeOfDay != null){
            historyRequestBuilder.setTimeOfDay(timeOfDay);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "time_of_day is required, but was not set").build();
        }

        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        historyRequestBuilder.setVenue(venue);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getStockAtTimeTrade(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * Same rules as the at-time trade endpoint, sent to the quote stub method.
     */
    @GET
    @Path("/stock/at_time/quote")
    @Produces(MediaType.APPLICATION_JSON)
    public Response StockAtTimeQuote(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("time_of_day") String timeOfDay, @QueryParam("venue") String venue, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        StockAtTimeQuoteRequestQuery.Builder historyRequestBuilder = StockAtTimeQuoteRequestQuery.newBuilder();
        StockAtTimeQuoteRequest.Builder requestBuilder = StockAtTimeQuoteRequest.newBuilder();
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
        historyRequestBuilder.setSymbol(symbol);

        if(startDate != null){
            historyRequestBuilder.setStartDate(startDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "start_date is required, but was not set").build();
        }

        if(endDate != null){
            historyRequestBuilder.setEndDate(endDate);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "end_date is required, but was not set").build();
        }

        if(timeOfDay != null){
            historyRequestBuilder.setTimeOfDay(timeOfDay);
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "time_of_day is required, but was not set").build();
        }

        venue = Objects.requireNonNullElse(venue, "nqb").trim();
        historyRequestBuilder.setVenue(venue);

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getStockAtTimeQuote(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * Takes no filters, so the params message is sent with every field left unset; only the format
     * and the copied query parameters vary.
     */
    @GET
    @Path("/option/list/symbols")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListSymbols(@Context UriInfo info, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListSymbolsRequestQuery.Builder historyRequestBuilder = OptionListSymbolsRequestQuery.newBuilder();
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
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getOptionListSymbols(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
    /**
     * request_type comes from the path. symbol and expiration are required and checked in that
     * order, while strike and right narrow the contract only when given.
     */
    @GET
    @Path("/option/list/dates/{request_type}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionListDates(@Context UriInfo info, @PathParam("request_type") String requestType, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        MultivaluedMap<String,String> queryParams = info.getQueryParameters();
        Map<String,String> queryParamsList = queryParams.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
        ));
        queryParamsList.put("client", "terminal");

        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionListDatesRequestQuery.Builder historyRequestBuilder = OptionListDatesRequestQuery.newBuilder();
        OptionListDatesRequest.Builder requestBuilder = OptionListDatesRequest.newBuilder();
        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        // Handle contract specification
        if (symbol == null) return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        // Unlike the other endpoints, these messages lack the "BAD REQUEST: " prefix; clients
        // matching on the body text see a different shape here.
        if (expiration == null) return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // The ContractSpec is built only after symbol and expiration are known to be non-null,
        // because both are set before the optional fields.
        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if(strike != null) contractBuilder.setStrike(strike);
        if(right != null) contractBuilder.setRight(right);
        // The contract spec is set before request_type is checked, so a missing request_type still
        // returns 400 without calling the stub.
        historyRequestBuilder.setContractSpec(contractBuilder.build());
        // Handle request type
        if(requestType != null) historyRequestBuilder.setRequestType(requestType);
        else return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: " + "request_type is required, but was not set").build();
        // Reached only when symbol, expiration and request_type are all present.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        queryParamsList.put("format", resultsFormat.toString());
        GrpcHttpStreamBridge httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        queryInfoBuilder.putAllQueryParameters(queryParamsList);
        requestBuilder.setQueryInfo(queryInfoBuilder.build());
        requestBuilder.setParams(historyRequestBuilder.build());
        stub.getOptionListDates(requestBuilder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }
}
