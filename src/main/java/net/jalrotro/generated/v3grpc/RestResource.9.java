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

// REST endpoints of the v3 API. Each endpoint builds a query, attaches the auth token,
// and forwards the request to the gRPC stub, streaming the results back over HTTP.
@Path("/v3")
public class RestResource {

    //Used for authorizing REST stub calls
    private final AuthTokenProvider authTokenProvider;

    //Main stub for processing all REST calls
    private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;


    // This method represents a GET request to obtain at_time trade data from the backend
    @Path("/option/at_time/trade")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionAtTimeTrade(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") String symbol,
                                      
                                      @QueryParam("start_date") String startDate,
                                      
                                      @QueryParam("end_date") String endDate,
                                      
                                      @QueryParam("time_of_day") String timeOfDay,
                                      
                                      @QueryParam("expiration") String expiration,
                                      
                                      @QueryParam("strike") String strike,
                                      
                                      @QueryParam("right") String right,
                                      
                                      @QueryParam("max_dte") Integer maxDte,
                                      
                                      @QueryParam("strike_range") Integer strikeRange,
                                      
                                      @QueryParam("format") String format)  {

        // Each parameter keeps only its first value, so a repeated name such as symbol=A&symbol=B
        // is sent in the query parameter map as "A" alone. The typed parameters below still
        // receive every value. The map never holds duplicate keys, because the source map already
        // groups values under one key.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // The copy is made before any validation. A request rejected further down has therefore
        // spent only this conversion and the token lookup.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        // This overwrites any "client" parameter the caller sent, so the backend always sees
        // "terminal" here.
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionAtTimeTradeRequestQuery.Builder requestQueryBuilder = OptionAtTimeTradeRequestQuery.newBuilder();
        OptionAtTimeTradeRequest.Builder fullRequestBuilder = OptionAtTimeTradeRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            // The auth token is resolved before any parameter is checked. A caller with no valid
            // session gets 401 even when the request is also malformed, and never gets 400.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            // This is thrown, not returned, so the JAX-RS runtime turns it into the 401 response
            // and the provider's message becomes the body.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: ContractSpec
        if (symbol == null) {
            // symbol and expiration are required to build a ContractSpec. strike and right are
            // optional and are simply left unset when absent.
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            
            contractSpecBuilder.setStrike(strike);
            
        }
        if (right != null) {
            
            contractSpecBuilder.setRight(right);
            
        }
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        //Set: StartDate
        
        if (startDate == null) {
            // Date and time presence is checked only after the contract checks. A request missing
            // both symbol and start_date reports only the symbol.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setStartDate(startDate);
        

        //Set: EndDate
        
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setEndDate(endDate);
        

        //Set: TimeOfDay
        
        if (timeOfDay == null) {
            // time_of_day is required. Its content is not parsed here, so any non-null string is
            // forwarded as is.
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setTimeOfDay(timeOfDay);
        

        //Set: MaxDte
        
        if (maxDte != null) {
            // max_dte is boxed so that null means "not supplied". A non-integer value fails
            // conversion in the JAX-RS runtime before this method runs.
            requestQueryBuilder.setMaxDte(maxDte);
        } 
        

        //Set: StrikeRange
        
        if (strikeRange != null) {
            // strike_range follows the same rule: null leaves it unset, and a non-integer value is
            // rejected before the method is entered.
            requestQueryBuilder.setStrikeRange(strikeRange);
        } 
        

        // Only a resolved JSON format is swapped for a versioned JSON variant chosen from the
        // user's creation value. Every other format is passed through as parsed.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        // The caller's own "format" value is replaced with the resolved one. The backend therefore
        // sees the same format the bridge will write, including the JSON version.
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        // This runs after the "client" and "format" overrides, so those two values win over
        // anything the caller supplied.
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // The bridge is passed as the stream observer and is also returned below as the response
        // entity. Results are written to the HTTP body as the gRPC stream delivers them, not
        // gathered first.
        stub.getOptionAtTimeTrade(fullRequestBuilder.build(),streamBridge);
        // The content type comes from the bridge's format, so a non-JSON format is not labelled
        // with the JSON type declared in @Produces.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain at_time quote data from the backend
    @Path("/option/at_time/quote")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response OptionAtTimeQuote(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") String symbol,
                                      
                                      @QueryParam("start_date") String startDate,
                                      
                                      @QueryParam("end_date") String endDate,
                                      
                                      @QueryParam("time_of_day") String timeOfDay,
                                      
                                      @QueryParam("expiration") String expiration,
                                      
                                      @QueryParam("strike") String strike,
                                      
                                      @QueryParam("right") String right,
                                      
                                      @QueryParam("max_dte") Integer maxDte,
                                      
                                      @QueryParam("strike_range") Integer strikeRange,
                                      
                                      @QueryParam("format") String format)  {

        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        // Each parameter keeps only its first value. This forced "client" overwrites one the
        // caller may have sent.
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        OptionAtTimeQuoteRequestQuery.Builder requestQueryBuilder = OptionAtTimeQuoteRequestQuery.newBuilder();
        OptionAtTimeQuoteRequest.Builder fullRequestBuilder = OptionAtTimeQuoteRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            // The token lookup comes before validation, so an unauthenticated malformed request
            // gets 401 rather than 400.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: ContractSpec
        if (symbol == null) {
            // symbol and expiration are the required ContractSpec fields. strike and right are set
            // only when supplied.
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                .setSymbol(symbol)
                .setExpiration(expiration);
        if (strike != null) {
            
            contractSpecBuilder.setStrike(strike);
            
        }
        if (right != null) {
            
            contractSpecBuilder.setRight(right);
            
        }
        requestQueryBuilder.setContractSpec(contractSpecBuilder.build());

        //Set: StartDate
        
        if (startDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setStartDate(startDate);
        

        //Set: EndDate
        
        if (endDate == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setEndDate(endDate);
        

        //Set: TimeOfDay
        
        if (timeOfDay == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: time_of_day is required, but was not " +
                    "set").build();
        }
        requestQueryBuilder.setTimeOfDay(timeOfDay);
        

        //Set: MaxDte
        
        if (maxDte != null) {
            requestQueryBuilder.setMaxDte(maxDte);
        } 
        

        //Set: StrikeRange
        
        if (strikeRange != null) {
            requestQueryBuilder.setStrikeRange(strikeRange);
        } 
        

        // Only JSON is mapped to a version picked from the user's creation value. The resolved
        // format replaces the caller's "format" in the forwarded map.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // The call streams into the bridge, which is returned at once as the entity. Data reaches
        // the client as the backend produces it.
        stub.getOptionAtTimeQuote(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain list/symbols data from the backend
    @Path("/index/list/symbols")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexListSymbols(@Context UriInfo uriInfo,
                                     @QueryParam("format") String format)  {

        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        // There are no request fields here, so the query parameter map, auth token and format are
        // the only inputs sent.
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexListSymbolsRequestQuery.Builder requestQueryBuilder = IndexListSymbolsRequestQuery.newBuilder();
        IndexListSymbolsRequest.Builder fullRequestBuilder = IndexListSymbolsRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            // If token lookup fails, 401 is thrown before anything is sent to the backend.
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        // JSON is swapped for the versioned variant tied to the user's creation value. The
        // resolved name then replaces the caller's "format".
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // The bridge is both the gRPC observer and the HTTP entity, so rows stream to the client
        // as they arrive.
        stub.getIndexListSymbols(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain list/dates data from the backend
    @Path("/index/list/dates")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexListDates(@Context UriInfo uriInfo,
                                   
                                   @QueryParam("symbol") List<String> symbol,
                                   
                                   @QueryParam("format") String format)  {

        // The forwarded map keeps only the first symbol, but every symbol is still sent through
        // the typed request.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexListDatesRequestQuery.Builder requestQueryBuilder = IndexListDatesRequestQuery.newBuilder();
        IndexListDatesRequest.Builder fullRequestBuilder = IndexListDatesRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        // All symbol values go into the request, even though the query parameter map above kept
        // only the first one.
        requestQueryBuilder.addAllSymbol(symbol);
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        // The caller's format is overwritten with the resolved one, so the backend and the bridge
        // agree on the output.
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // This is asynchronous. The response below is returned before the stream finishes and is
        // filled as data arrives.
        stub.getIndexListDates(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/ohlc data from the backend
    @Path("/index/snapshot/ohlc")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotOhlc(@Context UriInfo uriInfo,
                                      
                                      @QueryParam("symbol") List<String> symbol,
                                      
                                      @QueryParam("min_time") String minTime,
                                      
                                      @QueryParam("format") String format)  {

        // Only the first value of each parameter is kept here. A multi-symbol request appears in
        // this map with one symbol.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotOhlcRequestQuery.Builder requestQueryBuilder = IndexSnapshotOhlcRequestQuery.newBuilder();
        IndexSnapshotOhlcRequest.Builder fullRequestBuilder = IndexSnapshotOhlcRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        // Every repeated symbol is forwarded here. The copy in queryParams holds only the first.
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // min_time is trimmed before sending, so surrounding whitespace in the URL does not
            // reach the backend. The other string parameters are sent untrimmed.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        // The caller's "format" is replaced with the resolved format, including a versioned JSON
        // variant when JSON was asked for.
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // The bridge passed here is the same object returned as the entity, so output streams
        // directly from gRPC to HTTP.
        stub.getIndexSnapshotOhlc(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/price data from the backend
    @Path("/index/snapshot/price")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotPrice(@Context UriInfo uriInfo,
                                       
                                       @QueryParam("symbol") List<String> symbol,
                                       
                                       @QueryParam("min_time") String minTime,
                                       
                                       @QueryParam("format") String format)  {

        // Repeated parameters collapse to their first value in this map. The typed symbol list
        // keeps all of them.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotPriceRequestQuery.Builder requestQueryBuilder = IndexSnapshotPriceRequestQuery.newBuilder();
        IndexSnapshotPriceRequest.Builder fullRequestBuilder = IndexSnapshotPriceRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // Surrounding whitespace is stripped from min_time. An absent value leaves the field
            // unset.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        // The forwarded "format" becomes the resolved one, overriding what the caller sent.
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // This streams asynchronously into the bridge that is returned as the response body.
        stub.getIndexSnapshotPrice(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
    // This method represents a GET request to obtain snapshot/market_value data from the backend
    @Path("/index/snapshot/market_value")
    @GET()
    @Produces(MediaType.APPLICATION_JSON)
    public Response IndexSnapshotMarketValue(@Context UriInfo uriInfo,
                                             
                                             @QueryParam("symbol") List<String> symbol,
                                             
                                             @QueryParam("min_time") String minTime,
                                             
                                             @QueryParam("format") String format)  {

        // Only the first value per parameter is kept, and "client" is forced to "terminal" below.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        Map<String, String> queryParams = queryParameters.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().get(0)
                ));
        queryParams.put("client","terminal");
        QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
        IndexSnapshotMarketValueRequestQuery.Builder requestQueryBuilder = IndexSnapshotMarketValueRequestQuery.newBuilder();
        IndexSnapshotMarketValueRequest.Builder fullRequestBuilder = IndexSnapshotMarketValueRequest.newBuilder();

        queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

        //Set auth token
        try {
            queryInfoBuilder.setAuthToken(AuthToken.newBuilder()
                    .setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid())
                    .build());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                    .entity(e.getMessage()).build());
        }

        //Set: Symbols [list].
        
        if (symbol.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: the list symbol is required, but " +
                    "was empty").build();
        }
        requestQueryBuilder.addAllSymbol(symbol);
        

        //Set: MinTime
        
        if (minTime != null) {
            // min_time is optional and trimmed. Omitting it leaves the field unset in the request.
            requestQueryBuilder.setMinTime(minTime.trim());
        }
        

        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        // The caller's "format" is replaced by the resolved format before the map is attached.
        queryParams.put("format",resultsFormat.toString());
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        queryInfoBuilder.putAllQueryParameters(queryParams);
        fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
        fullRequestBuilder.setParams(requestQueryBuilder.build());

        // The bridge receives the gRPC stream and is also the HTTP entity, so results stream as
        // produced.
        stub.getIndexSnapshotMarketValue(fullRequestBuilder.build(),streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    }

    
}
