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
 * REST resource. The option snapshot endpoints build a gRPC request from query parameters,
 * attach the auth token and terminal commit, and stream the result back as an HTTP response.
 */
@Path("/v3")
public class RestResource {

    /**
     * Supplies the token attached to every upstream request. Each call may throw AuthException,
     * which the endpoints turn into an HTTP 401.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * Async gRPC stub. Each endpoint calls it with a GrpcHttpStreamBridge as the response
     * observer, so the HTTP body is filled as upstream messages arrive rather than after the call
     * completes.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

/**
 * Trade snapshot for one contract spec. The symbol and expiration are required, and the strike and
 * right are optional. The request steps run in a fixed order: the raw query parameters first, the
 * auth token, then the contract spec, and the resolved format last, so that the format overwrites
 * the raw value.
 */
@Path("/option/snapshot/trade")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotTrade(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    // Flattens the multi-valued query map to a single value per key by keeping only the first
    // value. For example, "?symbol=AAPL&symbol=MSFT" is forwarded as symbol=AAPL. The keys are
    // already unique in a MultivaluedMap, so toMap never sees a duplicate key.
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Any "client" value sent by the caller is replaced, so upstream always sees client=terminal.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotTradeRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        // The token is fetched before the symbol and expiration checks. A request that fails both
        // authentication and validation therefore gets a 401, not a 400.
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        // Thrown rather than returned, so the JAX-RS runtime writes the 401 with the AuthException
        // message as the body.
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    // Forwards every query parameter verbatim, including ones this method also reads, such as
    // "format". The "format" entry is overwritten further down, so this call must stay before that
    // put.
    requestBuilder.putAllQueryParameters(queryParams);
    // Missing required parameters return a 400 with a plain-text reason, and no gRPC call is made.
    // An empty value, as in "?symbol=", is not null and passes this check.
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    // Protobuf setters reject null, so optional fields are set only when present. When absent,
    // they keep the message default.
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        // The caller's format string is mapped to a ResultsFormat. Plain JSON is then narrowed to
        // a versioned JSON format chosen from the account's creation value, so older and newer
        // accounts can get different JSON shapes from the same request.
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Replaces the raw "format" copied in by putAllQueryParameters with the resolved name.
        // Upstream then sees the exact format the bridge will render, for example the versioned
        // JSON rather than "json".
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        // The bridge both receives the gRPC stream and acts as the HTTP entity, so it must be
        // built with the same format that was sent upstream.
        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotTrade(requestBuilder.build(), streamBridge);
        // Returns immediately while the gRPC call is still in flight. The content type comes from
        // the bridge, so it can differ from the declared application/json when another format is
        // chosen.
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Quote snapshot. It follows the same steps and rules as the trade snapshot, with only the request
 * type and stub method differing.
 */
@Path("/option/snapshot/quote")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotQuote(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotQuoteRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotQuote(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Open interest snapshot. It follows the same steps and rules as the trade snapshot.
 */
@Path("/option/snapshot/open_interest")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotOpenInterest(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotOpenInterest(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Implied volatility snapshot. It adds pricing inputs to the shared contract-spec flow. The
 * numeric inputs are bound as Float, so a value that cannot be parsed as a number is rejected by
 * the JAX-RS runtime before this method runs.
 */
@Path("/option/snapshot/greeks/implied_volatility")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksImpliedVolatility(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    // Absent numeric inputs are left unset rather than sent as 0, so upstream can tell "not given"
    // apart from an explicit zero only through field presence in its own schema.
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotGreeksImpliedVolatility(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Snapshot of all greeks. It takes the same inputs and defaults as the implied volatility
 * endpoint.
 */
@Path("/option/snapshot/greeks/all")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksAll(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksAllRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotGreeksAll(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * First-order greeks snapshot. It takes the same inputs and defaults as the implied volatility
 * endpoint.
 */
@Path("/option/snapshot/greeks/first_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksFirstOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksFirstOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotGreeksFirstOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Second-order greeks snapshot. It takes the same inputs and defaults as the implied volatility
 * endpoint.
 */
@Path("/option/snapshot/greeks/second_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksSecondOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksSecondOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotGreeksSecondOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

/**
 * Third-order greeks snapshot. It takes the same inputs and defaults as the implied volatility
 * endpoint.
 */
@Path("/option/snapshot/greeks/third_order")
@GET
@Produces(MediaType.APPLICATION_JSON)
public Response OptionSnapshotGreeksThirdOrder(
        @Context UriInfo uriInfo,
        @QueryParam("symbol") String symbol, 
        @QueryParam("expiration") String expiration, 
        @QueryParam("strike") String strike, 
        @QueryParam("right") String right, 
        @QueryParam("annual_dividend") Float annualDividend, 
        @QueryParam("rate_type") String rateType, 
        @QueryParam("rate_value") Float rateValue, 
        @QueryParam("stock_price") Float stockPrice, 
        @QueryParam("format") String format
) {
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    Map<String, String> queryParams = queryParameters.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0)));
    // Overrides any caller-supplied "client", as in the trade endpoint.
    queryParams.put("client", "terminal");
    final var requestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();


    // Set git commit info
    requestBuilder.setTerminalGitCommit(
        Main.buildInfo.fullCommitId()
    );
    try {
        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
    } catch (AuthException e) {
        throw new WebApplicationException(Response.status(401).entity(e.getMessage()).build());
    }

    requestBuilder.putAllQueryParameters(queryParams);
    if (symbol == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("A symbol must be specified").build();
        }
    if (expiration == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("An expiration must be specified").build();
        }
    
    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder();
    contractSpecBuilder.setSymbol(symbol);
    contractSpecBuilder.setExpiration(expiration);
    if (strike != null) {
        contractSpecBuilder.setStrike(strike);
    }
    if (right != null) {
        contractSpecBuilder.setRight(right);
    }
    requestBuilder.setContractSpec(contractSpecBuilder.build());
    
    if (annualDividend != null) {
    requestBuilder.setAnnualDividend(annualDividend);
}requestBuilder.setRateType(Objects.requireNonNullElse(rateType, "sofr").trim());
if (rateValue != null) {
    requestBuilder.setRateValue(rateValue);
}
if (stockPrice != null) {
    requestBuilder.setStockPrice(stockPrice);
}
        ResultsFormat resultsFormat = ResultsFormat.fromString(format);
        if (resultsFormat == ResultsFormat.JSON) {
            resultsFormat = ResultsFormat.getJsonVersion(Main.user.created);
        }
        // Must stay after putAllQueryParameters so that the resolved format replaces the raw one.
        requestBuilder.putQueryParameters("format", resultsFormat.toString());

        GrpcHttpStreamBridge streamBridge = new GrpcHttpStreamBridge(resultsFormat);
        this.stub.getOptionSnapshotGreeksThirdOrder(requestBuilder.build(), streamBridge);
        return Response.ok(streamBridge).type(streamBridge.getMediaType()).build();
    
}

}
