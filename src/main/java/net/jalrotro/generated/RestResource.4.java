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
import jakarta.ws.rs.core.Response.Status;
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
 * REST endpoints under /v3. Each endpoint builds a gRPC request from the query
 * parameters and streams the result back.
 */
@Path("/v3")
public class RestResource {
    private final AuthTokenProvider authTokenProvider;
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Request historical end of day option data.
     *
     * @param startDate The first date to return data for.
     * @param endDate The last date to return data for
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param format The format to use when returning data
     * @return The streamed response with eod data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/eod")
    public Response OptionHistoryEod(@Context UriInfo info, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        // Only the first value of a repeated parameter is kept. For "?symbol=AAPL&symbol=SPY" the
        // forwarded map holds symbol=AAPL, which matches the value JAX-RS injected into the symbol
        // argument.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        // This is put after the copy, so a "client" parameter sent by the caller is replaced with
        // "terminal" rather than forwarded.
        queryParameters.put("client", "terminal");
        OptionHistoryEodRequest.Builder requestBuilder = OptionHistoryEodRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // The token is fetched before any field is checked, so a caller without valid auth gets
        // 401 even when the request is also malformed. The exception is thrown rather than
        // returned so that JAX-RS sends the 401 with the auth message as the body.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        // The raw parameters are forwarded as well as the typed fields. A later putQueryParameters
        // with the same key, as done for "format" below, replaces the raw value.
        requestBuilder.putAllQueryParameters(queryParameters);
        // The required fields are checked in a fixed order, and only the first missing one is
        // reported. A request with no symbol and no expiration gets only the symbol message.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        // Strike and right are optional. When they are absent they are left unset on the contract
        // spec instead of being sent as empty strings.
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (startDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        // A plain JSON request is swapped for the JSON version tied to the account's creation
        // time, so different users may get different JSON layouts from the same URL. Other formats
        // pass through unchanged.
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // This overrides the raw "format" copied above, so the server sees the resolved format.
        // For example, "json" is replaced by whatever getJsonVersion returned.
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The bridge is both the gRPC response observer and the HTTP entity. The call below only
        // starts the stream and does not wait for it, so the response is returned at once and its
        // body is filled as gRPC messages arrive.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryEod(requestBuilder.build(), bridge);

        // The content type comes from the bridge rather than from @Produces, because the chosen
        // format decides it.
        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical intraday OHLC data for a specified date.
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param interval The width of the OHLC report window. Defaults to 1s.
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param format The format to use when returning data
     * @return The streamed response with ohlc history data.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/ohlc")
    public Response OptionHistoryOhlc(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("interval") String interval, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and the caller's "client"
        // value is replaced just below.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryOhlcRequest.Builder requestBuilder = OptionHistoryOhlcRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // An auth failure becomes a 401 before any validation of the request.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration and date are required, and a missing one is reported in that order.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // When no interval is given, 1s is sent, so the server never receives an empty interval
        // from this endpoint.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }
        // Missing bounds default to 09:30:00 and 16:00:00. Supplied values are trimmed, so
        // "start_time= 10:00:00" is sent as "10:00:00". An empty but present value stays empty and
        // is not replaced by the default.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // JSON is resolved to the account's JSON version, and the resolved value overrides the
        // forwarded "format" parameter.
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The call is asynchronous, and the returned response streams whatever the bridge
        // receives.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryOhlc(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request all trades for a specified contract on a given day and filter to a time range
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param format The format to use when returning data
     * @return The streamed response with history trades
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/trade")
    public Response OptionHistoryTrade(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and "client" is always set
        // to "terminal".
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryTradeRequest.Builder requestBuilder = OptionHistoryTradeRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth is checked first, so an unauthenticated malformed request gets 401 rather than 400.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration and date are required, and only the first missing one is reported.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // The default window is 09:30:00 to 16:00:00. Only a missing parameter takes the default,
        // and a supplied value is trimmed.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // JSON is mapped to the user's JSON version before it is written back as the "format"
        // parameter.
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The stub call returns immediately, and the bridge streams the results into the HTTP
        // body.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryTrade(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical quotes for a specified contract on a given day, sampled at the given interval
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param interval The sampling interval. Defaults to 1s.
     * @param format The format to use when returning data
     * @return The streamed response with history quote data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/quote")
    public Response OptionHistoryQuote(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("interval") String interval, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and "client" is
        // overwritten.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryQuoteRequest.Builder requestBuilder = OptionHistoryQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth failure yields 401 ahead of any 400 for missing fields.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration and date are required and are checked in that order.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // Missing times fall back to 09:30:00 and 16:00:00, and given times are trimmed. Unlike
        // the OHLC endpoint, the interval is set after the window, but both are set before the
        // call.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // A missing interval is sent as 1s.
        if (interval == null) {
            requestBuilder.setInterval("1s");
        } else {
            requestBuilder.setInterval(interval);
        }
        // JSON becomes the account's JSON version, which replaces the forwarded "format".
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The call is non-blocking, and the bridge fills the response body as data arrives.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryQuote(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical trade and quote data for a specified day
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startTime The start time of the query data window. If no time is specified, it will default to 9:30am.
     * @param endTime The end time of the query data window. If no time is specified, it will default to 4pm.
     * @param exclusive The exclusive flag of the request. Defaults to true.
     * @param format The format to use when returning data
     * @return The streamed response with history trade quote data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/trade_quote")
    public Response OptionHistoryTradeQuote(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_time") String startTime, @QueryParam("end_time") String endTime, @QueryParam("exclusive") Boolean exclusive, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and "client" is forced to
        // "terminal".
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryTradeQuoteRequest.Builder requestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth is resolved before validation, so a missing token returns 401 first.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration and date are required, and a missing one returns 400 with the first
        // field found.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // The window defaults to 09:30:00 to 16:00:00 only when a bound is absent, and supplied
        // values are trimmed.
        requestBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
        requestBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
        // Exclusive is a boxed Boolean so that absence can be told apart from false. An absent
        // flag is sent as true, and only an explicit "exclusive=false" turns it off.
        requestBuilder.setExclusive(Objects.requireNonNullElse(exclusive, true));
        // JSON is replaced by the user's JSON version, which also overrides the forwarded
        // "format".
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The call returns without waiting, and the bridge streams the results into the response.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryTradeQuote(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Request historical open interest for a specified date
     *
     * @param date The query date
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param format The format to use when returning data
     * @return The streamed response with history open interest data
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/open_interest")
    public Response OptionHistoryOpenInterest(@Context UriInfo info, @QueryParam("date") String date, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and the caller's "client"
        // is replaced.
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryOpenInterestRequest.Builder requestBuilder = OptionHistoryOpenInterestRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Missing auth gives 401 before any field check.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration and date are required, and validation stops at the first one missing.
        // This endpoint takes no time window.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (date == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: date is required, but was not set").build();
        requestBuilder.setDate(date);
        // JSON resolves to the account's JSON version, and the resolved name is what the server
        // receives as "format".
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The call is asynchronous, and the bridge is returned as the streaming entity.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryOpenInterest(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }

    /**
     * Query the end of day greeks for a specified contract
     *
     * @param symbol The underlying symbol
     * @param expiration Expiration date of the contract
     * @param strike Strike price of the contract
     * @param right The option right for the contract
     * @param startDate The first date to return data for.
     * @param endDate The last date to return data for
     * @param annualDividend The expected annual dividend amount for the underlying
     * @param rateType The interest rate used to calculate greeks. Defaults to "sofr".
     * @param rateValue The value of the interest rate to use when calculating greeks
     * @param format The format to use when returning data
     * @return The streamed response with eod history greeks
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/option/history/greeks/eod")
    public Response OptionHistoryGreeksEod(@Context UriInfo info, @QueryParam("symbol") String symbol, @QueryParam("expiration") String expiration, @QueryParam("strike") String strike, @QueryParam("right") String right, @QueryParam("start_date") String startDate, @QueryParam("end_date") String endDate, @QueryParam("annual_dividend") Float annualDividend, @QueryParam("rate_type") String rateType, @QueryParam("rate_value") Float rateValue, @QueryParam("format") String format) {
        // Only the first value of each repeated parameter is forwarded, and "client" is
        // overwritten with "terminal".
        MultivaluedMap<String, String> multiValuedMap = info.getQueryParameters();
        Map<String, String> queryParameters = multiValuedMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
        queryParameters.put("client", "terminal");
        OptionHistoryGreeksEodRequest.Builder requestBuilder = OptionHistoryGreeksEodRequest.newBuilder();
        requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
        // Auth is checked first, so 401 takes priority over 400.
        try {
            requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
        } catch (AuthException e) {
            throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).entity(e.getMessage()).build());
        }
        requestBuilder.putAllQueryParameters(queryParameters);
        // Symbol, expiration, start_date and end_date are required and are checked in that order.
        if (symbol == null)
            return Response.status(Status.BAD_REQUEST).entity("A symbol must be specified").build();
        if (expiration == null)
            return Response.status(Status.BAD_REQUEST).entity("An expiration must be specified").build();
        ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(symbol).setExpiration(expiration);
        if (strike != null) {
            contractSpecBuilder.setStrike(strike);
        }
        if (right != null) {
            contractSpecBuilder.setRight(right);
        }
        requestBuilder.setContractSpec(contractSpecBuilder.build());
        if (startDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
        requestBuilder.setStartDate(startDate);
        if (endDate == null) return Response.status(Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
        requestBuilder.setEndDate(endDate);
        // Dividend and rate value are boxed so that an absent parameter leaves the field unset
        // rather than sending 0. For example, an explicit "annual_dividend=0" is set, while an
        // omitted one is not.
        if (annualDividend != null) {
            requestBuilder.setAnnualDividend(annualDividend);
        }
        // A missing rate type is sent as "sofr", and a supplied one is trimmed. An empty value
        // stays empty.
        requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
        if (rateValue != null) {
            requestBuilder.setRateValue(rateValue);
        }
        // JSON is mapped to the user's JSON version before overriding the forwarded "format".
        ResultsFormat formatter = ResultsFormat.fromString(format);
        if (formatter == ResultsFormat.JSON) {
            formatter = ResultsFormat.getJsonVersion(Main.user.created);
        }
        requestBuilder.putQueryParameters("format", formatter.toString());


        // The stub call only starts the stream, and the bridge supplies the response body as
        // greeks arrive.
        GrpcHttpStreamBridge bridge = new GrpcHttpStreamBridge(formatter);
        this.stub.getOptionHistoryGreeksEod(requestBuilder.build(), bridge);

        return Response.ok(bridge).type(bridge.getMediaType()).build();
    }
}
