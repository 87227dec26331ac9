package net.jalrotro.generated;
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

import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcHttpStreamBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

/**
 * Each endpoint maps query parameters onto a typed gRPC request, sends it on the asynchronous
 * stub, and returns an HTTP response whose body is streamed from the gRPC reply. Every handler
 * follows the same order: copy the raw parameters, attach build and auth data, validate and set
 * the typed fields, resolve the format, then dispatch.
 */
@Path("/v3")
public class RestResource {

    /**
     * Asynchronous gRPC stub. Its calls return at once and deliver results to the observer passed
     * in, so no handler blocks waiting for data.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Supplies the token stamped on every outgoing request. A failure here becomes an HTTP 401 in
     * each handler.
     */
    private final AuthTokenProvider authTokenProvider;


    /**
     * Per-tick third-order greeks for one date. symbol, expiration and date are required, and
     * strike and right narrow the contract when given. Times, interval and rate type fall back to
     * fixed defaults.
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
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        // Only the first value of a repeated parameter is kept, so "?strike=1&strike=2" forwards
        // strike=1. MultivaluedMap keys are unique, so toMap never sees a duplicate key here.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       // This is put after the copy, so it always replaces any "client" value the caller sent.
       queryParams.put("client", "terminal");

        var builder = OptionHistoryGreeksThirdOrderRequest.newBuilder();

        // Every request carries the terminal's build commit, whatever the endpoint.
        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        // The token is fetched before any parameter check. A request that is both unauthenticated
        // and malformed therefore gets 401, not 400.
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            // The raw map goes in before the typed fields are set. The "format" entry set near the
            // end of the method overwrites the caller's raw value, so that later put must stay
            // after this one.
            builder.putAllQueryParameters(queryParams);
        
                
        // symbol and expiration are checked before the contract is built, because ContractSpec
        // needs both. An empty string is not null and passes these checks.
        if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("A symbol must be specified").build();
        }
        
        if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("An expiration must be specified").build();
        }
        

        ContractSpec.Builder contractBuilder = ContractSpec.newBuilder()
            .setSymbol(symbol)
            .setExpiration(expiration);
        // strike and right are optional. When they are absent the spec leaves them unset rather
        // than sending an empty value.
        if (strike != null) {
            contractBuilder.setStrike(strike);
        }
        if (right != null) {
            contractBuilder.setRight(right);
        }

        builder.setContractSpec(contractBuilder.build());
                
        // date is only checked after the contract spec is attached. The builder is discarded on
        // any 400, so this order does not matter.
        if (date == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        }
        

        builder.setDate(date);
                // Start and end times are trimmed, so " 10:00:00" becomes "10:00:00". date and
                // interval are passed on untrimmed.
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                // A missing interval means "1s". Any other value, including an empty string, is
                // forwarded as given.
                if (interval == null) {
                    builder.setInterval("1s");
                } else {
                    builder.setInterval(interval);
                }
                // The dividend and rate value are set only when present, so an absent float is
                // never sent as 0.
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                // The rate type defaults to "sofr" and is trimmed like the times.
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        // A plain JSON request is swapped for a JSON version chosen from the user's creation data.
        // Other formats pass through unchanged.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        // This overwrites the "format" copied from the raw query, so the server sees the resolved
        // format rather than what the caller typed.
        builder.putQueryParameters("format", resultsFormat.toString());

        // The bridge serves both as the gRPC response observer and as the HTTP entity. Its media
        // type therefore follows the resolved format, not the @Produces value.
        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // This only starts the call. Rows reach the client through the bridge as gRPC delivers
        // them.
        this.stub.getOptionHistoryGreeksThirdOrder(builder.build(), httpStreamBridge);

        // The 200 is built before any data arrives. Errors from the gRPC call can only surface
        // inside the stream.
        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Same flow as greeks/third_order, but this request has no interval field, so no sampling
     * default is applied.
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
        // Only the first value of each repeated parameter is forwarded.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        // There is no interval parameter here, unlike the non-trade greeks endpoints.
        var builder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            // This must stay before the "format" put below, which overrides the caller's raw
            // value.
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
                // Times default to 09:30:00–16:00:00 and are trimmed. The rate type defaults to
                // "sofr".
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        // This is asynchronous, and the response below wraps the still-open bridge.
        this.stub.getOptionHistoryTradeGreeksThirdOrder(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Implied volatility per tick for one date. Its inputs and defaults are identical to
     * greeks/third_order, including the "1s" interval.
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
        // Only the first value of each repeated parameter is forwarded.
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

        
            // This must stay before the "format" put below, which overrides the caller's raw
            // value.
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
                // An absent interval becomes "1s". A supplied one is forwarded untrimmed.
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
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        this.stub.getOptionHistoryGreeksImpliedVolatility(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Trade-based implied volatility. As with trade_greeks/third_order, there is no interval
     * parameter.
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
        // Only the first value of each repeated parameter is forwarded.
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

        
            // This must stay before the "format" put below, which overrides the caller's raw
            // value.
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
                // Times default to 09:30:00–16:00:00 and are trimmed. The rate type defaults to
                // "sofr".
                builder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
                builder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
                if (annualDividend != null) {
                    builder.setAnnualDividend(annualDividend);
                }
                builder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
                if (rateValue != null) {
                    builder.setRateValue(rateValue);
                }
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        this.stub.getOptionHistoryTradeGreeksImpliedVolatility(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Trade at a fixed time of day across a date range. start_date, end_date and time_of_day are
     * required, have no defaults and are passed on untrimmed.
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
        // Only the first value of each repeated parameter is forwarded.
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

        
            // This must stay before the "format" put below, which overrides the caller's raw
            // value.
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
                
        // The required fields are checked in order, so a request missing several of them reports
        // only the first: start_date, then end_date, then time_of_day.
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
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        this.stub.getOptionAtTimeTrade(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Quote counterpart of at_time/trade, with the same required fields and the same check order.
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
        // Only the first value of each repeated parameter is forwarded.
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

        
            // This must stay before the "format" put below, which overrides the caller's raw
            // value.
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
                
        // Checked in order: start_date, then end_date, then time_of_day. Only the first missing
        // one is reported.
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
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        this.stub.getOptionAtTimeQuote(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

    /**
     * Takes no typed filters. Apart from format, every query parameter reaches the server only
     * through the raw parameter map.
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
        // Only the first value of each repeated parameter is forwarded.
        Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

       queryParams.put("client", "terminal");

        var builder = IndexListSymbolsRequest.newBuilder();

        builder.setTerminalGitCommit(net.jalrotro.Main.buildInfo.fullCommitId());


        // Even with nothing to validate, an auth failure still returns 401 before any call is
        // made.
        try {
            builder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }

        
            builder.putAllQueryParameters(queryParams);
        
                
        // A plain JSON request is replaced by the JSON version tied to the user's creation data.
        // The resolved value then overrides the raw "format" entry.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(net.jalrotro.Main.user.created);
        }

        builder.putQueryParameters("format", resultsFormat.toString());

        var httpStreamBridge = new GrpcHttpStreamBridge(resultsFormat);

        this.stub.getIndexListSymbols(builder.build(), httpStreamBridge);

        return Response.ok(httpStreamBridge).type(httpStreamBridge.getMediaType()).build();
    }

}
