package net.jalrotro.generated;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCP tool specifications that forward option history queries to the terminal over
 * gRPC. Every handler follows the same order: auth token, raw query parameters, contract spec,
 * typed fields, then one blocking streaming call.
 */
@ApplicationScoped
public class ToolListBuilder {
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);



    private final AuthTokenProvider authTokenProvider;


    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * Quote tool. The schema requires "interval", but the handler still falls back to "1s" when it
     * is absent, so the request is complete even if the client skips schema validation.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryQuoteTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "interval": { "type":"string" }
                },
            "required": [
                "date",
                "symbol",
                "expiration",
                "interval"
                ]
        }
        """;

        String description = "        - Returns every NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- If the ``interval`` parameter is specified, the quote for each interval represents the last quote at the interval's timestamp.\n\n            Returns every quote for an option contract\n\n            Returns every quote for all option contracts\n";

        // The handler runs once per tool call and returns only after the stream has ended, because
        // the MCP server expects a finished result from a sync specification.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_quote",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_quote:");
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryQuoteRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // The auth token is fetched before any arguments are read. If it fails,
                        // the call ends at once with an error result that carries the exception
                        // message, and no request is sent.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // Every argument is copied as a string through toString(), so a boolean true
                    // becomes "true" and the number 0.5 becomes "0.5". Collectors.toMap throws
                    // NullPointerException on a null value, so an argument explicitly set to null
                    // fails here before the per-field checks run.
                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // This is put after the copy, so it always overrides any "client" argument
                    // that the caller passed.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Symbol and expiration are taken from the stringified map rather than from
                    // the raw arguments. The strike and right fields stay unset unless the caller
                    // supplied them, which leaves the contract open to every strike or side.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns an error result with no text content. By this point
                    // the request has been partly built, but it is never sent.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate(arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Missing times default to the 09:30:00 to 16:00:00 window. A value that is
                    // present but not a String throws ClassCastException, because the cast is
                    // unchecked against the schema.
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"),"1s"));
                    

                    // The bridge writes streamed responses into the same result builder as JSON.
                    // Anything it adds stays on the builder even if an IOException marks the
                    // result as an error afterwards.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // The stub call is asynchronous and only starts the stream. getResult() is
                        // what waits for completion and surfaces failures as IOException.
                        stub.getOptionHistoryQuote(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Trade-quote tool. It has the same flow as the quote tool, with no interval and with a
     * boolean exclusive flag.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeQuoteTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "exclusive": { "type":"boolean" }
                },
            "required": [
                "date",
                "symbol",
                "expiration"
                ]
        }
        """;

        String description = "        - Returns every [trade](/operations/option_history_trade.html) reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) paired with the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at the time of trade.\n- A quote is matched with a trade if its timestamp ``<=`` the trade timestamp.\n- To match trades with quotes timestamps that are ``<`` the trade timestamp, specify the ``exclusive``parameter to ``true``. After thorough testing, we have determined that using ``exclusive=true`` might yield better results for various applications.\n\n            Returns every trade quote for an option contract\n\n            Returns every trade quote for all option contracts\n";

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_quote",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_trade_quote:");
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);

                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns an error result with no text content, and nothing is
                    // sent.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate(arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    // When exclusive is absent it defaults to true, so trades are matched with
                    // quotes strictly before the trade timestamp. A non-Boolean value, such as the
                    // string "true", throws ClassCastException.
                    requestBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"),true));
                    

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // This starts the stream. The next line blocks until the bridge has
                        // collected every response or failed.
                        stub.getOptionHistoryTradeQuote(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Open-interest tool. It takes only a date and a contract, with no time window or interval
     * fields.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOpenInterestTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" }
                },
            "required": [
                "date",
                "symbol",
                "expiration"
                ]
        }
        """;

        String description = "        - Open Interest is normally reported once per day by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at approximately 06:30 ET.\n- A new open interest message might not be sent by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) if there is no open interest for the option contract.\n- The reported open interest represents the open interest at the end of the previous trading day.\n\n            Returns open interest for an option contract\n\n            Returns open interest for all option contracts\n";

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_open_interest",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_open_interest:");
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryOpenInterestRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);

                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns an error result with no text content, and nothing is
                    // sent.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate(arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Results are collected as JSON into the shared result builder.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        stub.getOptionHistoryOpenInterest(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
    }

    /**
     * End-of-day greeks tool. It takes a date range instead of a single date, plus optional
     * dividend and rate inputs.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksEodTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_date": { "type":"string" },
                "end_date": { "type":"string" },
                "annual_dividend": { "type":"number" },
                "rate_type": { "type":"string" },
                "rate_value": { "type":"number" }
                },
            "required": [
                "symbol",
                "expiration",
                "start_date",
                "end_date"
                ]
        }
        """;

        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Uses Theta Data's EOD reports that get generated at 17:15 ET each day. The closing option price and closing underlying price are used for the greeks calculation.\n- **Set `expiration` to ``*`` if you want to retrieve data for every option that shares the same ``symbol``. (note: Any ``expiration=*`` must be requested day by day)**\n> The quote fields (bid / ask info) may not be available prior to 2023-12-01. We are working to expose this over the coming months. Obtaining the quote at the end of the day requires much more processing than the trades, so we initially generated our history for trades.\n\n            Returns EOD report for an option contract\n\n            Returns EOD report for all option contracts\n";

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_eod",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_greeks_eod:");
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryGreeksEodRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);

                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Both ends of the range are mandatory. Whichever is missing first ends the
                    // call with an empty error result.
                    if(arguments.get("start_date") != null)
                    {
                        requestBuilder.setStartDate(arguments.get("start_date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    if(arguments.get("end_date") != null)
                    {
                        requestBuilder.setEndDate(arguments.get("end_date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // JSON numbers may arrive as Integer, Long or Double, so the value is read
                    // through Number. For example, 1 becomes 1.0f and 0.25 becomes 0.25f, narrowed
                    // to float. When the dividend is absent, the field is left at its protobuf
                    // default.
                    if(arguments.get("annual_dividend") != null)
                    {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    
                    // The rate type defaults to "sofr" when omitted. It must be a String if
                    // present.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"),"sofr"));
                  
                    // The rate value is narrowed to float in the same way as the dividend, and
                    // left unset when absent.
                    if(arguments.get("rate_value") != null)
                    {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // This starts the stream. The next line blocks until every response has
                        // been written into the builder.
                        stub.getOptionHistoryGreeksEod(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
    }

    /**
     * All-greeks tool. It combines the quote tool's date, time window and interval with the
     * end-of-day tool's dividend and rate inputs.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksAllTool() {
        String schema = """
        {
            "type": "object",
            "properties": {
                "date": { "type":"string" },
                "symbol": { "type":"string" },
                "expiration": { "type":"string" },
                "strike": { "type":"string" },
                "right": { "type":"string" },
                "start_time": { "type":"string" },
                "end_time": { "type":"string" },
                "interval": { "type":"string" },
                "annual_dividend": { "type":"number" },
                "rate_type": { "type":"string" },
                "rate_value": { "type":"number" }
                },
            "required": [
                "date",
                "symbol",
                "expiration",
                "interval"
                ]
        }
        """;

        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.\n- The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).\n\n            Returns all greeks for an option contract\n";

        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_all",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_greeks_all:");
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryGreeksAllRequest.newBuilder();
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    var queryParameters = arguments.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);

                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns an error result with no text content, and nothing is
                    // sent.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate(arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    // The interval is required by the schema but defaults to "1s" here, like the
                    // quote tool.
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"),"1s"));
                    
                    // Any JSON numeric type is accepted and narrowed to float. The field stays at
                    // its protobuf default when absent.
                    if(arguments.get("annual_dividend") != null)
                    {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    
                    // The rate type defaults to "sofr", and the rate value below is only set when
                    // given.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"),"sofr"));
                  
                    if(arguments.get("rate_value") != null)
                    {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    

                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // This starts the stream. getResult() then blocks until it completes or
                        // raises an IOException.
                        stub.getOptionHistoryGreeksAll(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    return callToolResultBuilder.build();
                });
    }

}
