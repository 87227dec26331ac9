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
 * Each handler maps one GET endpoint onto an async gRPC call and streams the result back through a
 * GrpcHttpStreamBridge. All handlers follow the same order: auth, validation, request build,
 * format resolution, dispatch.
 */
@Path("/v3")
public class RestResource {
	private final AuthTokenProvider authTokenProvider;
	private final BetaThetaTerminalGrpc.BetaThetaTerminalStub stub;

	@Path("/option/history/trade_quote")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryTradeQuote(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_time") String startTime,
			@QueryParam("end_time") String endTime,
			@QueryParam("exclusive") Boolean exclusive,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		// The raw query map is forwarded to the server as QueryInfo metadata, separate from the
		// typed request fields. Only the first value of a repeated parameter is kept, so
		// "?symbol=A&symbol=B" forwards symbol=A.
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		// This overwrites any "client" value the caller sent, so the server always sees
		// "terminal".
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryTradeQuoteRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeQuoteRequestQuery.newBuilder();
		OptionHistoryTradeQuoteRequest.Builder fullRequestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		// Auth runs before parameter validation, so an unauthenticated request gets 401 even when
		// symbol or expiration is missing. The 401 is thrown rather than returned so the JAX-RS
		// runtime builds the response.
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		// A missing symbol or expiration is returned as a plain 400 before anything is sent
		// upstream. Strike and right are optional and stay unset on the ContractSpec when absent.
		if (symbol == null) {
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
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		// Absent times default to the 09:30:00 to 16:00:00 window. Supplied values are trimmed, so
		// " 10:00:00" is sent as "10:00:00". The raw map forwarded in QueryInfo still holds the
		// untrimmed text and none of these defaults.
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		// When the exclusive parameter is omitted, it is sent as true.
		requestQueryBuilder.setExclusive(Objects.requireNonNullElse(exclusive, true));
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		// A generic JSON request is narrowed to a version chosen from the user's creation time.
		// Other formats pass through unchanged.
		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		// The resolved format replaces the caller's text in the forwarded map, so the server sees
		// the same format the bridge will render. This must happen before putAllQueryParameters
		// copies the map.
		queryParams.put("format", resultsFormat.toString());
		// The bridge is both the gRPC response observer and the HTTP entity. Its media type comes
		// from the resolved format, so the declared JSON in @Produces is overridden per response.
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// The stub call is asynchronous. The Response is returned right away, and rows are written
		// as the bridge receives them from the stream.
		stub.getOptionHistoryTradeQuote(fullRequestBuilder.build(), streamBridge);
		// Upstream failures surface through the bridge while streaming, not as an exception from
		// this method.
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	@Path("/option/history/open_interest")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryOpenInterest(
			@Context UriInfo uriInfo,
			@QueryParam("date") String date,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// Only the first value of each repeated parameter is forwarded, as in the other handlers.
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		// This replaces any caller-supplied "client" value.
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryOpenInterestRequestQuery.Builder requestQueryBuilder = OptionHistoryOpenInterestRequestQuery.newBuilder();
		OptionHistoryOpenInterestRequest.Builder fullRequestBuilder = OptionHistoryOpenInterestRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		// Auth failures give 401 before the 400 checks below run.
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		if (symbol == null) {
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
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		// JSON is narrowed to a version chosen from the user's creation time, and the resolved
		// name is forwarded in the map below.
		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Rows stream through the bridge after this method returns.
		stub.getOptionHistoryOpenInterest(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	@Path("/option/history/greeks/eod")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryGreeksEod(
			@Context UriInfo uriInfo,
			@QueryParam("symbol") String symbol,
			@QueryParam("expiration") String expiration,
			@QueryParam("strike") String strike,
			@QueryParam("right") String right,
			@QueryParam("start_date") String startDate,
			@QueryParam("end_date") String endDate,
			@QueryParam("annual_dividend") Float annualDividend,
			@QueryParam("rate_type") String rateType,
			@QueryParam("rate_value") Float rateValue,
			@QueryParam("version") String version,
			@QueryParam("underlyer_use_nbbo") Boolean underlyerUseNbbo,
			@QueryParam("max_dte") Integer maxDte,
			@QueryParam("strike_range") Integer strikeRange,
			@QueryParam("format") String format) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// Only the first value of each repeated parameter is forwarded.
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryGreeksEodRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksEodRequestQuery.newBuilder();
		OptionHistoryGreeksEodRequest.Builder fullRequestBuilder = OptionHistoryGreeksEodRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		// Auth failures give 401 before any parameter check.
		try {
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		if (symbol == null) {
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
		// The end-of-day greeks endpoint requires both start_date and end_date and returns 400
		// without either. The contract is already validated by this point, so a missing symbol is
		// reported first.
		if (startDate == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: start_date is required, but was not set").build();
		}
		requestQueryBuilder.setStartDate(startDate);
		if (endDate == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("BAD REQUEST: end_date is required, but was not set").build();
		}
		requestQueryBuilder.setEndDate(endDate);
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// Rate type defaults to "sofr" and version to "latest". Supplied values are trimmed before
		// sending.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		// When underlyer_use_nbbo is omitted, it is sent as true.
		requestQueryBuilder.setUnderlyerUseNbbo(Objects.requireNonNullElse(underlyerUseNbbo, true));
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}

		// JSON is narrowed to a version chosen from the user's creation time before the bridge is
		// built.
		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Rows stream through the bridge after this method returns.
		stub.getOptionHistoryGreeksEod(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	@Path("/option/history/greeks/all")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryGreeksAll(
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
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// Only the first value of each repeated parameter is forwarded.
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryGreeksAllRequestQuery.newBuilder();
		OptionHistoryGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryGreeksAllRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			// Auth failures give 401 before validation.
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		if (symbol == null) {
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
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		// The time window defaults to 09:30:00 to 16:00:00, and supplied values are trimmed.
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		// Interval defaults to "1s". Unlike the time and rate fields, a supplied interval is sent
		// without trimming.
		if (interval == null) {
			requestQueryBuilder.setInterval("1s");
		} else {
			requestQueryBuilder.setInterval(interval);
		}
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// Rate type defaults to "sofr" and version to "latest", both trimmed. This endpoint takes
		// no max_dte.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		// JSON is narrowed to a version chosen from the user's creation time, and the resolved
		// name is forwarded.
		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Rows stream through the bridge after this method returns.
		stub.getOptionHistoryGreeksAll(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

	@Path("/option/history/trade_greeks/all")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response OptionHistoryTradeGreeksAll(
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
			@QueryParam("end_date") String endDate) {
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// Only the first value of each repeated parameter is forwarded.
		Map<String, String> queryParams = queryParameters.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
		queryParams.put("client", "terminal");
		QueryInfo.Builder queryInfoBuilder = QueryInfo.newBuilder();
		OptionHistoryTradeGreeksAllRequestQuery.Builder requestQueryBuilder = OptionHistoryTradeGreeksAllRequestQuery.newBuilder();
		OptionHistoryTradeGreeksAllRequest.Builder fullRequestBuilder = OptionHistoryTradeGreeksAllRequest.newBuilder();

		queryInfoBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
		try {
			// Auth failures give 401 before validation.
			queryInfoBuilder.setAuthToken(AuthToken.newBuilder().setSessionUuid(authTokenProvider.getAuthToken().getSessionUuid()).build());
		} catch (AuthException e) {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
					.entity(e.getMessage()).build());
		}

		if (symbol == null) {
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
		if (date != null) {
			requestQueryBuilder.setDate(date);
		}
		// The time window defaults to 09:30:00 to 16:00:00, and supplied values are trimmed.
		requestQueryBuilder.setStartTime(Objects.requireNonNullElse(startTime, "09:30:00").trim());
		requestQueryBuilder.setEndTime(Objects.requireNonNullElse(endTime, "16:00:00").trim());
		if (annualDividend != null) {
			requestQueryBuilder.setAnnualDividend(annualDividend);
		}
		// Rate type defaults to "sofr" and version to "latest", both trimmed.
		requestQueryBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
		if (rateValue != null) {
			requestQueryBuilder.setRateValue(rateValue);
		}
		requestQueryBuilder.setVersion(Objects.requireNonNullElse(version, "latest").trim());
		if (maxDte != null) {
			requestQueryBuilder.setMaxDte(maxDte);
		}
		if (strikeRange != null) {
			requestQueryBuilder.setStrikeRange(strikeRange);
		}
		if (startDate != null) {
			requestQueryBuilder.setStartDate(startDate);
		}
		if (endDate != null) {
			requestQueryBuilder.setEndDate(endDate);
		}

		// JSON is narrowed to a version chosen from the user's creation time, and the resolved
		// name is forwarded.
		ResultsFormat resultsFormat = ResultsFormat.fromString(format);
		if (resultsFormat == ResultsFormat.JSON) {
			resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
		}
		queryParams.put("format", resultsFormat.toString());
		GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
		queryInfoBuilder.putAllQueryParameters(queryParams);
		fullRequestBuilder.setQueryInfo(queryInfoBuilder.build());
		fullRequestBuilder.setParams(requestQueryBuilder.build());
		// Rows stream through the bridge after this method returns.
		stub.getOptionHistoryTradeGreeksAll(fullRequestBuilder.build(), streamBridge);
		return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
	}

}
