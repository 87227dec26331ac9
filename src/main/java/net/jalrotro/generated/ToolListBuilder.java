/*
 * Exposes a gRPC market-data service as synchronous MCP tools: addTools registers one
 * specification per endpoint, and each pairs a JSON input schema and a description with a handler
 * lambda. Every handler shares the one asynchronous stub built at construction, and asks the
 * injected provider for a token on each call. A field the handler checks and finds missing never
 * throws; the handler returns a CallToolResult flagged as an error, with a fixed text for a
 * missing symbol or expiration on contract-based tools and no text for other fields. A valid call
 * goes to the stub with a GrpcMcpBridge observer that fills the result builder the handler
 * returns.
 */
package net.jalrotro.generated;

import com.google.gson.Gson;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jalrotro.Main;
import net.jalrotro.auth.AuthException;
import net.jalrotro.grpc.GrpcMcpBridge;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.providers.ChannelProvider;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one MCP tool specification per endpoint. Each handler runs the same steps: fetch an auth
 * token, forward all non-null arguments as query parameters with client "MCP", copy the required
 * and defaulted fields into the typed request, then stream the response through a GrpcMcpBridge
 * as JSON.
 */
@ApplicationScoped
public class ToolListBuilder {
    /**
     * Shared by all handlers. Each call logs the tool name and then every argument with its value
     * at debug level, before any validation, so rejected calls show up in the log as well.
     */
    private static final Logger logger = LogManager.getLogger(ToolListBuilder.class);
    /**
     * A single instance reused by every handler that reads a symbol list; in this class it is only
     * used to parse symbol arguments back into lists.
     */
    private static final Gson gson = new Gson();

    /**
     * Asked for a token on every tool call rather than once at construction, so a token problem
     * shows up as an error result of the call that hit it, not as a startup failure.
     */
    private final AuthTokenProvider authTokenProvider;
    /**
     * gRPC's asynchronous stub: each endpoint method takes the request and a response observer and
     * returns without a value, which is why every handler passes a GrpcMcpBridge as the observer
     * instead of reading a return value.
     */
    private final ThetaTerminalGrpc.ThetaTerminalStub stub;

    /**
     * The constructor is called by CDI for this application-scoped bean, so normally one instance
     * serves every registered tool.
     */
    @Inject
    public ToolListBuilder(final AuthTokenProvider authTokenProvider, final ChannelProvider channelProvider) {
        this.authTokenProvider = authTokenProvider;
        this.stub = ThetaTerminalGrpc.newStub(channelProvider.getChannel());
    }

    /**
     * Registers 56 tools, one per build method, in the order listed. Each build method runs once
     * here, so schemas and descriptions are fixed at registration, while the handler lambdas they
     * return run later, once per tool call.
     */
    public void addTools(final McpSyncServer server) {
        server.addTool(buildStockListSymbolsTool());
        server.addTool(buildStockListDatesTool());
        server.addTool(buildStockSnapshotOhlcTool());
        server.addTool(buildStockSnapshotTradeTool());
        server.addTool(buildStockSnapshotQuoteTool());
        server.addTool(buildStockHistoryEodTool());
        server.addTool(buildStockHistoryOhlcTool());
        server.addTool(buildStockHistoryTradeTool());
        server.addTool(buildStockHistoryQuoteTool());
        server.addTool(buildStockHistoryTradeQuoteTool());
        server.addTool(buildStockAtTimeTradeTool());
        server.addTool(buildStockAtTimeQuoteTool());
        server.addTool(buildOptionListSymbolsTool());
        server.addTool(buildOptionListDatesTool());
        server.addTool(buildOptionListExpirationsTool());
        server.addTool(buildOptionListStrikesTool());
        server.addTool(buildOptionListContractsTool());
        server.addTool(buildOptionSnapshotOhlcTool());
        server.addTool(buildOptionSnapshotTradeTool());
        server.addTool(buildOptionSnapshotQuoteTool());
        server.addTool(buildOptionSnapshotOpenInterestTool());
        server.addTool(buildOptionSnapshotGreeksImpliedVolatilityTool());
        server.addTool(buildOptionSnapshotGreeksAllTool());
        server.addTool(buildOptionSnapshotGreeksFirstOrderTool());
        server.addTool(buildOptionSnapshotGreeksSecondOrderTool());
        server.addTool(buildOptionSnapshotGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryEodTool());
        server.addTool(buildOptionHistoryOhlcTool());
        server.addTool(buildOptionHistoryTradeTool());
        server.addTool(buildOptionHistoryQuoteTool());
        server.addTool(buildOptionHistoryTradeQuoteTool());
        server.addTool(buildOptionHistoryOpenInterestTool());
        server.addTool(buildOptionHistoryGreeksEodTool());
        server.addTool(buildOptionHistoryGreeksAllTool());
        server.addTool(buildOptionHistoryTradeGreeksAllTool());
        server.addTool(buildOptionHistoryGreeksFirstOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksFirstOrderTool());
        server.addTool(buildOptionHistoryGreeksSecondOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksSecondOrderTool());
        server.addTool(buildOptionHistoryGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryTradeGreeksThirdOrderTool());
        server.addTool(buildOptionHistoryGreeksImpliedVolatilityTool());
        server.addTool(buildOptionHistoryTradeGreeksImpliedVolatilityTool());
        server.addTool(buildOptionAtTimeTradeTool());
        server.addTool(buildOptionAtTimeQuoteTool());
        server.addTool(buildIndexListSymbolsTool());
        server.addTool(buildIndexListDatesTool());
        server.addTool(buildIndexSnapshotOhlcTool());
        server.addTool(buildIndexSnapshotPriceTool());
        server.addTool(buildIndexHistoryEodTool());
        server.addTool(buildIndexHistoryOhlcTool());
        server.addTool(buildIndexHistoryPriceTool());
        server.addTool(buildIndexAtTimePriceTool());
        server.addTool(buildCalendarOpenTodayTool());
        server.addTool(buildCalendarOnDateTool());
        server.addTool(buildCalendarYearTool());
    }

    /**
     * Builds stock_list_symbols, which takes no arguments: the schema declares no properties and
     * the handler sets no typed fields, so the request carries only the commit, the token and the
     * query parameters.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListSymbolsTool() {
        // Empty properties and an empty required list. Clients may still send keys, and any with
        // non-null values are forwarded as query parameters by the handler.
        final String schema = """
        {
            "type": "object",
            "properties": {
                },
            "required": [
                ]
        }
        """;

        // The description is only shown to clients; the handler never reads it, so editing this
        // text changes no behavior of the call.
        final String description = """
        A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for stocks. This endpoint is updated overnight.
        
            List all stock symbols
        """;

        // The handler ignores the exchange and reads only the argument map. It builds a new
        // request builder, result builder and bridge on each call, so concurrent calls share
        // nothing but the stub, the token provider and the static fields.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_list_symbols", description, schema), (exchange, arguments) -> {
            logger.debug("stock_list_symbols:");
            // Each argument is logged on its own tab-indented line, in the map's iteration order,
            // with its value converted by string concatenation.
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockListSymbolsRequest.Builder requestBuilder = StockListSymbolsRequest.newBuilder();
            // The full commit id of this build is attached to every request, read from
            // Main.buildInfo at call time rather than cached in a field.
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                // The token is fetched before the arguments are examined, so a failing provider
                // fails every call with its own message whatever arguments were sent.
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                // The exception message becomes the result's only text and the error flag is set;
                // nothing is sent through the stub on this path.
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Every non-null argument, including the ones also copied into typed fields below, is
            // forwarded as a string query parameter; a null value is skipped. Because the source
            // is a map, keys cannot collide in toMap.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            // The request's query-parameter map receives these entries here, after client has been
            // set, so the request sees the final map including client.
            requestBuilder.putAllQueryParameters(queryParameters);
            // This builder is the one object shared by the bridge and the catch block below;
            // whatever either adds to it becomes the tool result.
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // The bridge gets the JSON results format and the result builder, and serves as the
            // response observer for the call below.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // The asynchronous call returns without waiting for responses, which reach the
                // bridge through its observer methods rather than through a return value.
                stub.getStockListSymbols(requestBuilder.build(), bridge);
                // getResult is the only call in this block declared to throw IOException; build()
                // below runs only after it has returned or thrown.
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                // The failure is flagged and its message appended to the same builder, so any
                // content the bridge had already added stays ahead of the message.
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            // One build ends both the normal path and the IOException path, so both return
            // whatever the shared builder holds.
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds stock_list_dates, which needs request_type as a single string and symbol as a list
     * that fills the repeated symbol field of the request.
     */
    private McpServerFeatures.SyncToolSpecification buildStockListDatesTool() {
        // request_type is a plain string and symbol an array of strings; both are required, and
        // the handler enforces both with null checks.
        final String schema = """
        {
            "type": "object",
            "properties": {
                "request_type": { "type": "string" },
                "symbol": { "type":"array", "items": { "type": "string" } }
                },
            "required": [
                "request_type",
                "symbol"
                ]
        }
        """;

        // Shown only to clients; the handler does not read this text.
        final String description = """
        Lists all dates of data that are available for a stock with a given request type and symbol. This endpoint is updated overnight.
        
            List all dates for a stock quote for a given symbol
        
            List all dates for a stock trade for multiple symbols
        
            List all dates for a stock trade for all symbols
        """;

        // Per call the steps run in a fixed order: commit, token, query parameters, then
        // request_type and symbol. Only after both pass is a bridge created and the stub called.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_list_dates", description, schema), (exchange, arguments) -> {
            logger.debug("stock_list_dates:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockListDatesRequest.Builder requestBuilder = StockListDatesRequest.newBuilder();
            // Set before the token so that even a call rejected for its token has built this much;
            // the builder is simply dropped on any early return.
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // symbol is stringified with everything else. When it arrives as a java.util.List of
            // AAPL and SPY, the query parameter reads "[AAPL, SPY]", while the typed field below
            // gets two separate entries.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            // Created before validation so the missing-field branches can return an error result
            // built from it.
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // request_type is checked first, so a call missing both required fields fails here.
            // The cast expects a JSON string, as the schema declares.
            if (arguments.get("request_type") != null) {
                requestBuilder.setRequestType((String) arguments.get("request_type"));
            } else {
                // This error result carries no text content, only the flag, unlike the auth
                // failure above, which carries the exception message.
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // A null symbol and an absent one are treated alike, since arguments.get returns null
            // in both cases.
            if (arguments.get("symbol") != null) {
                // The argument is printed with toString and that text is parsed back by Gson as a
                // raw List, whose elements addAllSymbol appends in their original order.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                // A missing symbol also returns a bare error flag; request_type has already been
                // set, but the builder is dropped with this return.
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // Reached only when both required fields are present, so a rejected call never
            // contacts the service.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // build() produces a separate immutable message, so nothing done to the builder
                // after this point could change what was sent.
                stub.getStockListDates(requestBuilder.build(), bridge);
                // Any IOException from getResult is caught below and turned into error text; other
                // exceptions are not caught here.
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                // The error flag is set on the shared builder, so the result is marked failed even
                // if the bridge wrote content first.
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            // Returned for both the success path and the IOException path.
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds stock_snapshot_ohlc: symbol is a required list, venue an optional string that the
     * handler fills with a default when absent.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotOhlcTool() {
        // Only symbol is listed as required; venue may be left out and is then defaulted by the
        // handler.
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        // Java strips the common indentation set by the eight-space lines and the closing
        // delimiter, so the first line, indented further, keeps eight leading spaces in the text
        // clients see.
        final String description = """
                Provides a real-time Open, High, Low, Close for the current day.
        * Returns a real-time session OHLC from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        * Returns a 15-minute delayed session OHLC from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) if the account has the stocks value subscription.
        * Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns OHLC for stocks for all symbols
        
                    Returns OHLC for a given stock trade from the Nasdaq Basic feed
        """;

        // The handler runs the same sequence as stock_list_dates, but with one required field and
        // one defaulted field.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_ohlc", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_ohlc:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotOhlcRequest.Builder requestBuilder = StockSnapshotOhlcRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Forwarded from the raw arguments, so venue appears here only if the caller sent it;
            // the default set below never reaches the query parameters.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            // Created before the symbol check so that check can return an error result from it.
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // symbol is the only validated field; a missing one returns a bare error flag without
            // text.
            if (arguments.get("symbol") != null) {
                // Gson re-parses the argument's text form; a symbol list of three tickers yields
                // three entries in the repeated symbol field.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // An absent or null venue becomes "nqb" in the typed field, and a given venue is used
            // as is, with the cast expecting a String. Example: no venue sends venue "nqb" with no
            // venue query parameter.
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            // Created only after every field is set, so the bridge only ever observes a complete
            // request.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // The snapshot request is handed to the asynchronous stub with the bridge as
                // observer; the handler moves on to getResult right away.
                stub.getStockSnapshotOhlc(requestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            // Built from the shared builder once getResult has returned or its IOException has
            // been recorded.
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds stock_snapshot_trade with the same inputs, checks and venue default as
     * stock_snapshot_ohlc; only the request type and the stub method differ.
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotTradeTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        // Only shown to clients; the handler does not depend on its wording.
        final String description = """
                Returns a real-time last trade from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        
        - Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns last trade for stocks for a given symbol
        """;

        // Registers under the name stock_snapshot_trade; the lambda below builds a
        // StockSnapshotTradeRequest on each call.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_trade", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_trade:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotTradeRequest.Builder requestBuilder = StockSnapshotTradeRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Includes symbol and, when sent, venue, each as the toString text of the raw argument
            // rather than its typed form.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            // Shared later with the bridge, and used right away by the symbol check for its error
            // result.
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // A null symbol and an absent one are treated alike, because arguments.get returns
            // null in both cases.
            if (arguments.get("symbol") != null) {
                // The unchecked assignment from Gson's raw List lets the parsed elements flow
                // straight into addAllSymbol.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // The default applies to the typed field only, so a call without venue still has no
            // venue query parameter while the typed field reads "nqb".
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            // Created after the last field is set, so it only ever observes a fully built request.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // Returns at once; responses arrive through the bridge.
                stub.getStockSnapshotTrade(requestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            // Returns whatever the bridge and, on IOException, the catch block added to the
            // builder.
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds stock_snapshot_quote, again requiring a symbol list and defaulting venue to "nqb".
     */
    private McpServerFeatures.SyncToolSpecification buildStockSnapshotQuoteTool() {
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"array", "items": { "type": "string" } },
                "venue": { "type":"string" }
                },
            "required": [
                "symbol"
                ]
        }
        """;

        // Same indentation rule as the other snapshot descriptions: the first line keeps the extra
        // eight spaces it has beyond the common indentation.
        final String description = """
                * Returns a real-time last BBO quote from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).
        * Returns a 15-minute delayed NBBO quote from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs) account has the [stocks value subscription](https://www.jalrotro.net/subscribe.html#stocks) subscription.
        - Theta Data resets its snapshot cache at midnight ET every day. This endpoint may not work on a weekend where there were no eligible messages sent over exchange feeds. We recommend using historic requests during the weekend.
        
                    Returns last quote for stocks for all symbols
        
                    Returns OHLC for a given stock trade from the Nasdaq Basic feed
        """;

        // The handler follows the same sequence as the other two stock snapshot tools, so the
        // three behave alike for missing and null arguments.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_snapshot_quote", description, schema), (exchange, arguments) -> {
            logger.debug("stock_snapshot_quote:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockSnapshotQuoteRequest.Builder requestBuilder = StockSnapshotQuoteRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Unknown keys are forwarded too, since the map is built from every entry of the
            // caller's arguments.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // Checked on the raw map; a symbol sent as an empty list is not null and passes,
            // leaving the repeated field empty.
            if (arguments.get("symbol") != null) {
                // An empty list prints as "[]", which Gson parses into an empty list, so
                // addAllSymbol then adds nothing.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // Same venue default as the other snapshot tools; the cast expects a String.
            requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // Quote snapshot call; responses go to the bridge, not to a return value.
                stub.getStockSnapshotQuote(requestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                // Logs the full exception with its stack trace at debug level before recording the
                // message in the result.
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds stock_history_eod, which needs symbol, start_date and end_date as plain strings and
     * fills no defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryEodTool() {
        // Three required string properties and nothing optional; the handler checks each of them.
        final String schema = """
        {
            "type": "object",
            "properties": {
                "symbol": { "type":"string" },
                "start_date": { "type":"string" },
                "end_date": { "type":"string" }
                },
            "required": [
                "symbol",
                "start_date",
                "end_date"
                ]
        }
        """;

        // Description only; nothing in the handler reads it.
        final String description = """
        Since [the equity SIPs](/Articles/Data-And-Requests/The-SIPs.html) only generate a partial EOD report, Theta Data generates a national EOD report at 17:15 ET each day. ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade. The quote in the response represents the last NBBO reported by [CTA or UTP](/Articles/Data-And-Requests/The-SIPs.html) at the time of report generation. You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html). Theta Data plans to avail SIP EOD reports in the near future.
        
            Returns EOD report for a given symbol between specified dates (inclusive)
        """;

        // Each call rebuilds the request from scratch, so one call's dates never leak into
        // another's.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("stock_history_eod", description, schema), (exchange, arguments) -> {
            logger.debug("stock_history_eod:");
            arguments.forEach((key, value) -> logger.debug("\t" + key + ": " + value));
            final StockHistoryEodRequest.Builder requestBuilder = StockHistoryEodRequest.newBuilder();
            requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
            try {
                requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
            } catch (AuthException e) {
                logger.debug("Error getting auth token: " + e.getMessage());
                return new McpSchema.CallToolResult(e.getMessage(), true);
            }
            // Dates are forwarded here exactly as sent, and again below through the typed setters,
            // so both forms reach the request.
            final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            // Set client to "MCP" in query parameters
            queryParameters.put("client", "MCP");
            requestBuilder.putAllQueryParameters(queryParameters);
            final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
            // Here symbol is a single string cast from the argument, not a list parsed with Gson
            // as in the snapshot tools.
            if (arguments.get("symbol") != null) {
                requestBuilder.setSymbol((String) arguments.get("symbol"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // The checks run symbol, start_date, end_date and stop at the first missing field; the
            // result has no text saying which one it was.
            if (arguments.get("start_date") != null) {
                // Copied unchanged; the handler neither parses nor reformats the date string.
                requestBuilder.setStartDate((String) arguments.get("start_date"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            if (arguments.get("end_date") != null) {
                // The handler does not compare the two dates, so their order is passed on exactly
                // as sent.
                requestBuilder.setEndDate((String) arguments.get("end_date"));
            } else {
                callToolResultBuilder.isError(true);
                return callToolResultBuilder.build();
            }
            // Only reached with all three fields set.
            final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
            try {
                // Hands the EOD request to the asynchronous stub with the bridge as observer.
                stub.getStockHistoryEod(requestBuilder.build(), bridge);
                bridge.getResult();
            } catch (IOException e) {
                logger.debug("Got IOException", e);
                callToolResultBuilder.isError(true);
                callToolResultBuilder.addTextContent(e.getMessage());
            }
            // Built after getResult returns or its IOException is recorded.
            return callToolResultBuilder.build();
        });
    }

    /**
     * Builds the stock_history_ohlc tool. The handler runs the same steps as every other tool
     * here: log the arguments, attach the build commit and auth token, copy the non-null arguments
     * as query parameters, check the required fields, fill defaults, then call the stub and return
     * whatever the bridge wrote into the result builder.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryOhlcTool() {
        // This text block starts at column zero, so no indentation is stripped. Only symbol and
        // date are rejected when missing; interval, though listed here as required, gets a default
        // below.
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "interval": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date",
        "interval"
        ]
}
""";

        // Shown to clients only; the handler does not read it.
        String toolDescription = """
Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar. Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar time`` <= ``trade time`` < ``bar timestamp + ivl``, where ivl is the specified interval size in milliseconds. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval
""";


        // Registers stock_history_ohlc; the lambda keeps no state between calls.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_ohlc", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_ohlc:");
                // Uses placeholder formatting, so each message is only assembled when debug
                // logging is enabled.
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryOhlcRequest.Builder requestBuilder = StockHistoryOhlcRequest.newBuilder();
                // The commit id goes on the request before the token, so the request always
                // carries it whatever happens next.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    // A token failure ends the call before any argument is looked at.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Every non-null argument value is turned into a string here, before validation. A
                // null value is skipped, so the null checks below treat it as absent. A non-string
                // value such as a boolean or number is sent as its toString form.
                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // Added after the collect, so a caller-supplied client value is replaced:
                // client=other is sent as client=MCP.
                queryParameters.put("client", "MCP");
                // The request copies these entries now; the map is not read again after this.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Shared with the bridge, and used by the missing-field branches to build bare
                // error results.
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // Each check precedes its setter, so a field is only set once its argument is
                // known to be non-null; the result for a missing field has no text.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The cast expects a JSON string; the schema declares symbol as one.
                requestBuilder.setSymbol((String) arguments.get("symbol"));

                // date is checked after symbol, so a call missing both fails on symbol.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));

                // Example: no interval sends "1s"; interval "1m" sends "1m" in the typed field and
                // interval=1m as a query parameter.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));

                // With no start_time the span starts at "09:30:00"; the default appears only in
                // the typed field, not in the query parameters.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                // end_time defaults to "16:00:00", so a call with neither time bound covers
                // "09:30:00" to "16:00:00".
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                // venue defaults to "nqb", as in the snapshot tools.
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // Created only once every field has been set or defaulted.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Sends the OHLC request; the bars arrive through the bridge.
                    stub.getStockHistoryOhlc(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns what the bridge wrote or, on IOException, the flagged message.
                return callToolResultBuilder.build();
            }
        );
    }
    
    /**
     * Builds stock_history_trade: symbol and date are required, start_time, end_time and venue
     * take defaults, and there is no interval field.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryTradeTool() {
        // Five string properties, of which only symbol and date are required.
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date"
        ]
}
""";

        // Client-facing text only; the handler does not read it.
        String toolDescription = """
Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs). Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every trade for a given symbol between specified dates (inclusive) with a one minute interval
""";


        // Registers stock_history_trade with a handler that mirrors stock_history_ohlc minus the
        // interval step.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_trade", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_trade:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryTradeRequest.Builder requestBuilder = StockHistoryTradeRequest.newBuilder();
                // Attached unconditionally on each call.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    // Fetched before any argument is checked, so an auth failure takes precedence
                    // over a missing field.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation. A null value is skipped here, so the
                // null checks below treat it as absent.
                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // Overwrites any client argument the caller sent.
                queryParameters.put("client", "MCP");
                // The request holds its own copy of the entries from here on.
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // symbol is checked before date; with both missing, the symbol check decides the
                // result.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol((String) arguments.get("symbol"));

                // A bare error flag with no text, as for symbol.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));

                // The time bounds default independently: sending only end_time "12:00:00" gives a
                // span from "09:30:00" to "12:00:00".
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                // The cast expects a String; a given end_time is used exactly as sent.
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                // The venue default "nqb" applies to the typed field only.
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // Created only after every field has been set.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Asynchronous call; trades arrive through the bridge.
                    stub.getStockHistoryTrade(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the contents of the shared builder.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds stock_history_quote with the same required fields as stock_history_ohlc and the same
     * defaults for interval, time bounds and venue.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryQuoteTool() {
        // Lists interval as required, but the handler itself rejects only a missing symbol or
        // date.
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "interval": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date",
        "interval"
        ]
}
""";

        // Shown to clients only.
        String toolDescription = """
Returns every NBBO quote reported by [UTP and CTA](/Articles/Data-And-Requests/The-SIPs). If the ``interval`` parameter is specified, the quote for each interval represents the last quote prior to the interval's timestamp. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every quote for a given symbol between specified dates (inclusive) with a one minute interval
""";


        // Registers stock_history_quote; each call builds a new StockHistoryQuoteRequest.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_quote", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_quote:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryQuoteRequest.Builder requestBuilder = StockHistoryQuoteRequest.newBuilder();
                // The commit id is set first, before anything that can fail.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    // Auth failure returns its message before any argument is examined.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation; a null value is skipped here.
                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // The fixed client value replaces any caller value under the same key.
                queryParameters.put("client", "MCP");
                // Query parameters are attached before validation; a rejected call discards them
                // along with the builder.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Built before the checks so they can return error results.
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // Missing symbol: bare error flag, no request sent.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol((String) arguments.get("symbol"));

                // Missing date: bare error flag; symbol has already been set on the discarded
                // builder.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));

                // interval defaults to "1s"; any given value is passed as a string without
                // parsing.
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));

                // Default start "09:30:00" when absent.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                // Default end "16:00:00" when absent.
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                // Default venue "nqb" when absent.
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // Receives the JSON format and the shared result builder.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Quote request sent asynchronously; the handler continues to getResult.
                    stub.getStockHistoryQuote(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds stock_history_trade_quote: symbol and date are required, plus optional time bounds, a
     * boolean exclusive and venue.
     */
    private McpServerFeatures.SyncToolSpecification buildStockHistoryTradeQuoteTool() {
        // exclusive is the only boolean property; every other property is a string.
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "date": { "type":"string" },
        "start_time": { "type":"string" },
        "end_time": { "type":"string" },
        "exclusive": { "type":"boolean" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "date"
        ]
}
""";

        // Shown to clients only; the default for exclusive is set in the handler, not here.
        String toolDescription = """
Returns every trade reported by [UTP & CTA](/Articles/Data-And-Requests/The-SIPs) paired with the last BBO quote reported by [UTP or CTA](/Articles/Data-And-Requests/The-SIPs) at the time of trade. A quote is matched with a trade if its timestamp ``<=`` the trade timestamp. If you prefer to match quotes with timestamps that are ``<`` the trade timestamp, specify the ``exclusive`` parameter to ``true``. Set the ``venue`` parameter to ``nqb`` to access current-day real-time historic data from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).

    Returns every trade quote for a given symbol between specified dates (inclusive)
""";


        // Registers stock_history_trade_quote.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_history_trade_quote", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_history_trade_quote:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockHistoryTradeQuoteRequest.Builder requestBuilder = StockHistoryTradeQuoteRequest.newBuilder();
                // The commit id comes first on each request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    // Auth is checked before arguments, as in every tool here.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // exclusive, a JSON boolean, is stringified like any other value, so true is
                // forwarded as "true" and false as "false".
                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // Replaces any caller-supplied client value.
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // First required field; a missing symbol ends the call.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol((String) arguments.get("symbol"));

                // Second required field; a missing date ends the call.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));

                // start_time falls back to "09:30:00".
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));

                // end_time falls back to "16:00:00".
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));

                // exclusive defaults to true when absent, and a given value must be a Boolean for
                // the cast. Example: exclusive false sets the field to false and adds
                // exclusive=false to the query parameters.
                requestBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"), true));

                // venue falls back to "nqb".
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // Only built once all fields are settled.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Trade-quote request sent asynchronously.
                    stub.getStockHistoryTradeQuote(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }
    
    /**
     * Builds stock_at_time_trade, which requires symbol, start_date, end_date and time_of_day and
     * defaults only venue.
     */
    private McpServerFeatures.SyncToolSpecification buildStockAtTimeTradeTool() {
        // Four required strings and one optional venue.
        String schema = """
{
    "type": "object",
    "properties": {
        "symbol": { "type":"string" },
        "start_date": { "type":"string" },
        "end_date": { "type":"string" },
        "time_of_day": { "type":"string" },
        "venue": { "type":"string" }
        },
    "required": [
        "symbol",
        "start_date",
        "end_date",
        "time_of_day"
        ]
}
""";

        // The first line sits eight spaces deeper than the common indentation, which is zero here,
        // so it keeps those eight spaces after the text block is stripped.
        String toolDescription = """
        #### Real-time request:
- Returns a real-time session from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.marketdata.example/subscribe.html#stocks).
- Returns a 15-minute delayed session from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.marketdata.example/subscribe.html#stocks) subscription.

#### Historical request:
Returns the last trade reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.
Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).

            Returns the last trade for a given symbol and specified time of day
""";


        // Registers stock_at_time_trade.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("stock_at_time_trade", toolDescription, schema),
            (exchange, arguments) -> {
                logger.debug("stock_at_time_trade:");
                arguments.forEach((k, v) -> {
                    logger.debug("\t{}: {}", k, v);
                });
                StockAtTimeTradeRequest.Builder requestBuilder = StockAtTimeTradeRequest.newBuilder();
                // The commit id is attached before any failure point.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                try {
                    // A token failure ends the call with its message.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }

                // Values are stringified before validation; a null value is skipped here and
                // treated as absent by the checks below.
                Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));

                // The client entry overrides any caller value.
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();


                // Four checks in schema order; the first missing field ends the call with a bare
                // error flag.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setSymbol((String) arguments.get("symbol"));

                // start_date is copied unchanged once present.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setStartDate((String) arguments.get("start_date"));

                // end_date is copied unchanged once present.
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setEndDate((String) arguments.get("end_date"));

                // time_of_day is the last required field checked.
                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Copied as text; the handler does not parse the time of day.
                requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));

                // venue falls back to "nqb" when absent.
                requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                // Created once all four required fields are set.
                GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // At-time trade request sent asynchronously.
                    stub.getStockAtTimeTrade(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds stock_at_time_quote with the same inputs, checks and venue default as
     * stock_at_time_trade.
     */
    private McpServerFeatures.SyncToolSpecification buildStockAtTimeQuoteTool() {
        // Same schema as stock_at_time_trade: four required strings and an optional venue.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "venue": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day"
                        ]
                }
                """;
        // Built by concatenation instead of a text block; its eight leading spaces and the newline
        // escapes are literal, so clients see the same layout as the text-block descriptions.
        var description = "        #### Real-time request:\n" +
                "  - Subscription tier standard or higher will default to NQB.\n" +
                "  - Real-time last BBO quote at-time_of_day-time from the [Nasdaq Basic feed](/Articles/Data-And-Requests/The-SIPs.html#nasdaq-basic) if the account has a [stocks standard or pro subscription](https://www.jalrotro.net/subscribe.html#stocks).\n" +
                "  - 15-minute delayed NBBO quote at-time_of_day-time from the [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) account has the [stocks value subscription](https://www.jalrotro.net/subscribe.html#stocks) subscription.\n" +
                "\n" +
                "#### Historical request:\n" +
                "  Returns the last NBBO quote reported by [UTP & CTA feeds](/Articles/Data-And-Requests/The-SIPs.html#equities-cta-utp) at a specified millisecond of the day.\n" +
                "\n" +
                "            Returns the last quote for a given symbol between specified dates (inclusive) with a one minute interval\n";
        // Held in a local and returned at the end; it is the same specification a direct return
        // would give.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("stock_at_time_quote",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("stock_at_time_quote:");
                    // Placeholder logging, so formatting is skipped when debug is off.
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final StockAtTimeQuoteRequest.Builder requestBuilder = StockAtTimeQuoteRequest.newBuilder();
                    // The commit id is set first on each request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The token is fetched before validation.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Every non-null argument is sent as a string as well as through its typed
                        // setter below. An argument given as JSON null is filtered out here, so the
                        // null checks below treat it as missing.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream().filter(e -> e.getValue() != null)
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    // queryParameters went out of scope with the block above, so from here on the
                    // handler reads only the raw arguments.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Missing symbol: bare error flag.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setSymbol((String) arguments.get("symbol"));

                    // Missing start_date: bare error flag.
                    if (arguments.get("start_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setStartDate((String) arguments.get("start_date"));

                    // Missing end_date: bare error flag.
                    if (arguments.get("end_date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setEndDate((String) arguments.get("end_date"));

                    // Missing time_of_day: bare error flag.
                    if (arguments.get("time_of_day") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));

                    // venue falls back to "nqb" when absent, as in the other stock tools.
                    requestBuilder.setVenue((String) Objects.requireNonNullElse(arguments.get("venue"), "nqb"));

                    // Created after all fields are set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // At-time quote request sent asynchronously.
                        stub.getStockAtTimeQuote(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above, returned unchanged.
        return toolSpec;
    }

    /**
     * Builds option_list_symbols, which takes no arguments and sets no typed fields, like
     * stock_list_symbols.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListSymbolsTool() {
        // No properties and nothing required.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        },
                    "required": [
                        ]
                }
                """;
        // Concatenated description; only clients read it.
        var description = "A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.\n" +
                "\n" +
                "    List all symbols for options\n";
        // Registers option_list_symbols.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_symbols",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_symbols:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListSymbolsRequest.Builder requestBuilder = OptionListSymbolsRequest.newBuilder();
                    // The commit id is the only typed field besides the token.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The token fetch is the only check this tool makes before sending.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Scoped to this block because nothing after it reads the map; non-null
                        // extra arguments still reach the request.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream().filter(e -> e.getValue() != null)
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    // Created right after the query parameters, since there is nothing to
                    // validate.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // The bridge and the catch block share this builder.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // Symbol list request sent asynchronously.
                        stub.getOptionListSymbols(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Builds option_list_dates: request_type, symbol and expiration are required, and symbol,
     * expiration and the optional strike and right travel in a ContractSpec rather than as
     * top-level fields.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListDatesTool() {
        // strike and right are optional strings; the handler copies them into the contract only
        // when sent.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "request_type": { "type": "string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "request_type",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = "        Lists all dates of data that are available for an option with a given symbol, request type, and expiration.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all dates for an option quote for a given symbol and expiration date\n" +
                "\n" +
                "            List all dates for an option trade for a given symbol with any expiration date\n";
        // Registers option_list_dates.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_dates",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_dates:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListDatesRequest.Builder requestBuilder = OptionListDatesRequest.newBuilder();
                    // The commit id is set before any failure point.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth failure takes precedence over every argument check.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    // Declared outside a block here because the ContractSpec code below reads the
                    // stringified values from this map.
                    Map<String, String> queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    e -> e.getValue().toString()));
                    // Set before the contract is read, but client is not a contract key, so it
                    // does not affect it.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    {
                        // Example: request_type and symbol without expiration returns the text
                        // "symbol and expiration are required" with the error flag, even though
                        // request_type is valid.
                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Uses the string values, so a non-string symbol or expiration is sent as
                        // its toString() form. A missing symbol or expiration is reported by the
                        // check above, before the request_type check runs.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                        .setSymbol(queryParameters.get("symbol"))
                                                .setExpiration(queryParameters.get("expiration"));
                        // containsKey is the same as a non-null check here since null arguments
                        // were filtered out; a strike sent as the number 4500 arrives as "4500" if
                        // parsed as an Integer, or "4500.0" if parsed as a Double.
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        // right is copied only when sent, in its toString form.
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        // The spec is attached before request_type is checked; if that check
                        // fails, the spec is discarded with the request.
                        requestBuilder.setContractSpec(contractSpecBuilder.build());
                    }
                    // Built only after the contract checks, which return their own results.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // A missing request_type gets a bare error flag, unlike the text message for
                    // the contract fields.
                    if (arguments.get("request_type") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // Cast from the raw argument, not from the string map, so it must be a JSON
                    // string.
                    requestBuilder.setRequestType((String) arguments.get("request_type"));

                    // Created once request_type is set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // Dates request sent asynchronously.
                        stub.getOptionListDates(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Builds option_list_expirations, whose only input is a required symbol list.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListExpirationsTool() {
        // symbol is an array of strings, the single required property.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } }
                        },
                    "required": [
                        "symbol"
                        ]
                }
                """;
        // Client-facing text only.
        var description = "        Lists all dates of expirations that are available for an option with a given symbol.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all expirations for an option with a given symbol\n";
        // Registers option_list_expirations.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_expirations",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_expirations:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListExpirationsRequest.Builder requestBuilder = OptionListExpirationsRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // A token failure returns before symbol is checked.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Scoped to the block; only the raw arguments are read after it.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream().filter(e -> e.getValue() != null)
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    // Built before the symbol check so that check can return from it.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Checked on the raw arguments; an empty list passes and leaves the repeated
                    // field empty.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    {
                        // Parsed through Gson from the argument's text form, as in the stock list
                        // tools.
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    // Created once symbol is set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // Expirations request sent asynchronously.
                        stub.getOptionListExpirations(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Builds option_list_strikes: a required symbol list and a required expiration string.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListStrikesTool() {
        // Both properties are required; symbol is an array, expiration a string.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } },
                        "expiration": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = "        Lists all strikes that are available for an option with a given symbol and expiration date.\n" +
                "This endpoint is updated overnight.\n" +
                "\n" +
                "            List all strikes for an option with a given symbol and expiration date\n";
        // Registers option_list_strikes.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_strikes",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_strikes:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListStrikesRequest.Builder requestBuilder = OptionListStrikesRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Scoped to the block; later code reads only the raw arguments.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream().filter(e -> e.getValue() != null)
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    // Shared with the bridge later.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // symbol is handled before expiration, so with both missing the symbol check
                    // decides.
                    if (arguments.get("symbol") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    {
                        // Parsed through Gson from the argument's text form.
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    // A missing expiration returns a bare error flag; the symbols already added
                    // are discarded.
                    if (arguments.get("expiration") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // expiration is a top-level string here, cast from the raw argument, unlike
                    // the contract-based tools that read it from the string map.
                    requestBuilder.setExpiration((String) arguments.get("expiration"));

                    // Created after both fields are set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // Strikes request sent asynchronously.
                        stub.getOptionListStrikes(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Builds option_list_contracts: request_type and date are required, and symbol is an optional
     * list.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionListContractsTool() {
        // Only request_type and date are required; symbol may be left out.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "request_type": { "type": "string" },
                        "symbol": { "type":"array", "items": { "type": "string" } },
                        "date": { "type":"string" }
                        },
                    "required": [
                        "request_type",
                        "date"
                        ]
                }
                """;
        // Client-facing text only; the handler parses symbol as a list regardless of this wording.
        var description = "        Lists all contracts that were traded or quoted on a particular date.\n" +
                "\n" +
                "If the ``symbol`` parameter is specified, the returned contracts will be filtered to match the symbol.\n" +
                "Multiple symbols can be specified by separating them with commas such as ``symbol=AAPL,SPY,AMD``\n" +
                "This endpoint is updated real-time.\n" +
                "\n" +
                "            List all contracts for an option trade with a given date\n" +
                "\n" +
                "            List all contracts for an option quote with a given symbol and date\n";
        // Registers option_list_contracts.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_list_contracts",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_list_contracts:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionListContractsRequest.Builder requestBuilder = OptionListContractsRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    {
                        // Scoped to the block; the checks below read the raw map.
                        Map<String, String> queryParameters = arguments.entrySet()
                                .stream().filter(e -> e.getValue() != null)
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        e -> e.getValue().toString()));
                        queryParameters.put("client", "MCP");
                        requestBuilder.putAllQueryParameters(queryParameters);
                    }
                    // Used by the checks for their error results.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // request_type is checked first, then symbol is handled, then date.
                    if (arguments.get("request_type") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setRequestType((String) arguments.get("request_type"));

                    // Without symbol the repeated field stays empty; a call with only request_type
                    // and date passes every check.
                    if (arguments.get("symbol") != null) {
                        List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                        requestBuilder.addAllSymbol(symbol);
                    }

                    // date is required even when symbol is given; any symbols already added are
                    // discarded on this return.
                    if (arguments.get("date") == null) {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setDate((String) arguments.get("date"));

                    // Created after all fields are settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // Contracts request sent asynchronously.
                        stub.getOptionListContracts(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Builds option_snapshot_ohlc: symbol and expiration are required, strike and right optional,
     * all carried in a ContractSpec.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotOhlcTool() {
        // All four properties are strings; symbol and expiration are required.
        String schemaJson = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = "        - Retrieve a real-time last ohlc of an option contract for the trading day.\n" +
                "- You might need to change the default expiration date to a different date if it is past the current date.\n" +
                "\n" +
                "            Returns OHLC for a given option contract\n" +
                "\n" +
                "            Returns OHLC for all option contracts\n";
        // Registers option_snapshot_ohlc.
        var toolSpec = new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_ohlc",
                        description,
                        schemaJson),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_ohlc:");
                    arguments.forEach((key, value) -> logger.debug("\t{}: {}", key, value));
                    final OptionSnapshotOhlcRequest.Builder requestBuilder = OptionSnapshotOhlcRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked before the contract.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException ae) {
                        logger.debug("Error getting auth token: {}", ae.getMessage());
                        return new McpSchema.CallToolResult(ae.getMessage(), true);
                    }
                    // Kept outside a block because the contract code reads from it.
                    Map<String, String> queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    e -> e.getValue().toString()));
                    // The client key is not read by the contract code.
                    queryParameters.put("client", "MCP");
                    requestBuilder.putAllQueryParameters(queryParameters);
                    {
                        // Both values are looked up in the string map, so a null argument counts
                        // as missing; the result carries a text message, unlike the bare flags
                        // elsewhere.
                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // As in option_list_dates, a missing symbol or expiration returns an error
                        // result from the check above.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                                        .setSymbol(queryParameters.get("symbol"))
                                                .setExpiration(queryParameters.get("expiration"));
                        // strike and right are optional and copied only when sent, as the toString
                        // text of the arguments.
                        if (queryParameters.containsKey("strike")) {
                            contractSpecBuilder.setStrike(queryParameters.get("strike"));
                        }
                        if (queryParameters.containsKey("right")) {
                            contractSpecBuilder.setRight(queryParameters.get("right"));
                        }
                        // Attached before the result builder is created, since nothing else is
                        // validated.
                        requestBuilder.setContractSpec(contractSpecBuilder.build());
                    }
                    // No other field is read, so any further arguments reach the service only as
                    // query parameters.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Created right after the result builder.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);

                    try {
                        // OHLC snapshot request sent asynchronously.
                        stub.getOptionSnapshotOhlc(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
        // The same specification built above.
        return toolSpec;
    }

    /**
     * Uses the imported short names SyncToolSpecification, Tool and CallToolResult; they are the
     * same types the other builders name through McpServerFeatures and McpSchema.
     */
    private SyncToolSpecification buildOptionSnapshotTradeTool() {

        // The same contract schema as option_snapshot_ohlc.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Java strips the common sixteen-space indentation, so the first line, at twenty-four
        // spaces, keeps eight leading spaces.
        String description = """
                        - Retrieve the real-time last trade of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns last trade for an option contract

                            Returns last trade for all option contracts with an expiration of 2026-01-16
                """;
        // Registers option_snapshot_trade.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_trade", description, schema),
                (exchange, arguments) -> {

                    // Logs the tool name through a placeholder, producing the same message as the
                    // other tools' fixed strings.
                    logger.debug("{}:", "option_snapshot_trade");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotTradeRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Every argument value is turned into a string with toString, so a number from
                    // the client arrives as text, for example 0.5 becomes "0.5". A null argument
                    // value is skipped, as if absent. Keys cannot repeat because they come from a
                    // map, so toMap never has to merge.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // The fixed client value replaces any caller value.
                    queryParameters.put("client", "MCP");

                    // The request copies the map, including client.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Read from the string map; a missing or null symbol or expiration yields the
                    // text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Symbol and expiration are both present here, since the check above returns
                    // an error result when either is missing.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // Protobuf setters return the same builder, so these reassignments behave like
                    // the unassigned calls in other tools.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike is copied only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right is copied only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The spec is complete once symbol and expiration are set, whether or not
                    // strike and right are.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Created only after the contract is complete, since this tool has no later
                    // validation.
                    var callToolResultBuilder = CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Trade snapshot request sent asynchronously.
                        stub.getOptionSnapshotTrade(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }

    /**
     * Builds option_snapshot_quote with the same inputs and flow as option_snapshot_trade.
     */
    private SyncToolSpecification buildOptionSnapshotQuoteTool() {

        // Contract properties only; no extra inputs.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Same indentation rule as the trade snapshot description.
        String description = """
                        - Retrieve a real-time last NBBO quote of an option contract.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns last NBBO quote for an option contract

                            Returns last NBBO quote for all option contracts
                """;
        // Registers option_snapshot_quote.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_quote", description, schema),
                (exchange, arguments) -> {

                    // The name is passed as a placeholder argument.
                    logger.debug("{}:", "option_snapshot_quote");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotQuoteRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Keys come straight from the caller's map, so unknown keys are forwarded too.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    queryParameters.put("client", "MCP");

                    // The request copies the entries now.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // The contract check returns a text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // Reassigning is equivalent to a plain call here.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is attached before the result builder exists.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Shared with the bridge and the catch block.
                    var callToolResultBuilder = CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Quote snapshot request sent asynchronously.
                        stub.getOptionSnapshotQuote(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }

    /**
     * Builds option_snapshot_open_interest with the same contract inputs and flow as the other
     * option snapshot tools.
     */
    private SyncToolSpecification buildOptionSnapshotOpenInterestTool() {

        // Contract properties only.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Retrieve the last open interest message of an option contract.
                - Open interest is reported around 06:30 ET every morning by OPRA and reflects the open interest at the of the previous trading day.
                - You might need to change the default expiration date to a different date if it is past the current date.
                - This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns open interest for an option contract

                            Returns open interest for all option contracts
                """;
        // Registers option_snapshot_open_interest.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_open_interest", description, schema),
                (exchange, arguments) -> {

                    // Same log message shape as every other tool.
                    logger.debug("{}:", "option_snapshot_open_interest");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotOpenInterestRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Every non-null value is forwarded as text.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");

                    // The request holds its own copy from here.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // The contract check returns a text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // symbol is read from the string map, already known to be non-null.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // expiration is likewise non-null here.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is the last field set.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Created after the contract is attached.
                    var callToolResultBuilder = CallToolResult.builder();
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Open interest request sent asynchronously.
                        stub.getOptionSnapshotOpenInterest(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }

    /**
     * Builds option_snapshot_greeks_implied_volatility: the contract fields plus optional
     * annual_dividend, rate_type, rate_value and stock_price.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksImpliedVolatilityTool() {

        // The three numeric properties are JSON numbers; rate_type is a string.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        Returns implied volatilies calculated using the national best bid, mid, and ask price
                of the option respectively. The underlying price represents whatever the last underlying price was at the
                ``underlying_timestamp`` field. You can read more about how Theta Data calculates greeks
                [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns implied volatility for an option contract

                            Returns implied volatility for all option contracts
                """;
        // Registers option_snapshot_greeks_implied_volatility.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {

                    // Placeholder log of the tool name.
                    logger.debug("{}:", "option_snapshot_greeks_implied_volatility");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksImpliedVolatilityRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Numeric arguments are forwarded here as text and below as floats, so both
                    // forms of the same value reach the request.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");

                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Reads the already-checked symbol.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // Reads the already-checked expiration.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // Attached before the numeric fields are read.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Created before the numeric fields, none of which can reject the call.
                    var callToolResultBuilder = CallToolResult.builder();
                    // Absent means unset. A present value is read as a java.lang.Number and
                    // narrowed to float: 2 becomes 2.0f, and 0.1 becomes the nearest float.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // rate_type defaults to "sofr"; a given string passes unchanged, and the cast
                    // expects a String.
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // rate_value, like annual_dividend, is set only when present.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    // Only the snapshot greeks tools read stock_price; it follows the same
                    // absent-means-unset rule.
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // Created after every optional field is applied.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Implied volatility request sent asynchronously.
                        stub.getOptionSnapshotGreeksImpliedVolatility(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }

    /**
     * Builds option_snapshot_greeks_all with the same inputs and defaults as the implied
     * volatility snapshot.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksAllTool() {

        // Same eight properties; symbol and expiration are required.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns all greeks for an option contract

                            Returns all greeks for all option contracts
                """;
        // Registers option_snapshot_greeks_all.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_all", description, schema),
                (exchange, arguments) -> {

                    // Placeholder log of the tool name.
                    logger.debug("{}:", "option_snapshot_greeks_all");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksAllRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Null values are dropped; the rest become text.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");

                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Reads the checked symbol from the string map.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // Reads the checked expiration from the string map.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is attached before the numeric fields.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // No check after this point can reject the call.
                    var callToolResultBuilder = CallToolResult.builder();
                    // Narrowed to float when present, left unset when absent.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    // Narrowed to float when present; for example 187.5 stays 187.5f exactly.
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // Created once all optional fields are applied.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // All-greeks request sent asynchronously.
                        stub.getOptionSnapshotGreeksAll(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }

    /**
     * Builds option_snapshot_greeks_first_order with the same inputs and defaults as
     * option_snapshot_greeks_all.
     */
    private SyncToolSpecification buildOptionSnapshotGreeksFirstOrderTool() {

        // Same eight properties as the other snapshot greeks tools.
        String schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Retrieve a real-time last greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.

                            Returns first order greeks for an option contract

                            Returns first order greeks for all option contracts
                """;
        // Registers option_snapshot_greeks_first_order.
        SyncToolSpecification tool = new SyncToolSpecification(
                new Tool("option_snapshot_greeks_first_order", description, schema),
                (exchange, arguments) -> {

                    // Placeholder log of the tool name.
                    logger.debug("{}:", "option_snapshot_greeks_first_order");
                    arguments.forEach((key, value) -> {
                        logger.debug("\t{}: {}", key, value);
                    });
                    var requestBuilder = OptionSnapshotGreeksFirstOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new CallToolResult(e.getMessage(), true);
                    }

                    // Null values are dropped; the rest become text.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");

                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"));

                    // Checked expiration.
                    contractSpecBuilder = contractSpecBuilder.setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder = contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder = contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is attached before the numeric fields.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Shared with the bridge.
                    var callToolResultBuilder = CallToolResult.builder();
                    // The cast expects a JSON number; an integer 1 becomes 1.0f.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType(
                            (String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    // Narrowed to float when present.
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // Created once all optional fields are applied.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // First-order request sent asynchronously.
                        stub.getOptionSnapshotGreeksFirstOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
        // The same specification built above.
        return tool;
    }


    /**
     * Builds option_snapshot_greeks_second_order with the same inputs and defaults as the other
     * snapshot greeks tools.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksSecondOrderTool() {
        // Same eight properties; symbol and expiration are required.
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Retrieve a real-time last second order greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                
                            Returns second order greeks for an option contract
                
                            Returns second order greeks for all option contracts
                """;
        // Registers option_snapshot_greeks_second_order.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_second_order", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_second_order:");
                    // The explicit parameter types match the Map<String, Object> the handler
                    // receives.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionSnapshotGreeksSecondOrderRequest.Builder requestBuilder = OptionSnapshotGreeksSecondOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // Every argument value is turned into text with toString, so numbers reach the
                    // server in Java's own formatting. For example, a stock_price of 150 arrives
                    // as "150" if it was parsed as an Integer, or as "150.0" if it was parsed as a
                    // Double. A null argument value is skipped, so it is not forwarded. Duplicate
                    // keys cannot occur because the source is already a map.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Added after the collect, so it overrides any caller value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // Returns the fixed text message for a missing symbol or expiration.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // symbol and expiration are read from the stringified map, not from the raw
                    // arguments. Neither is null here, because the check above returns an error
                    // result when either is missing.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is attached before the numeric fields.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // No check after this point can reject the call.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    // Narrowed to float when present.
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // Created once all optional fields are applied.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Second-order request sent asynchronously.
                        stub.getOptionSnapshotGreeksSecondOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }
    
    /**
     * Builds option_snapshot_greeks_third_order, identical in inputs and flow to the second-order
     * tool apart from the request type and stub method.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionSnapshotGreeksThirdOrderTool() {
        // Same eight properties.
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" },
                        "stock_price": { "type":"number" }
                        },
                    "required": [
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Retrieve a real-time last third order greeks calculation for all option contracts that lie on a provided expiration.
                - You might need to change the default expiration date to a different date if it is past the current date. Some quotes are omitted in the example to reduce the space of the sample output.
                - Make `expiration` * if you want to get the snapshot for every expiration chain for the underlying.
                > This endpoint will return no data if the market was closed for the day. Theta Data resets the snapshot cache at midnight ET every night.
                
                            Returns third order greeks for an option contract
                
                            Returns third order greeks for all option contracts
                """;
        // Registers option_snapshot_greeks_third_order.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_snapshot_greeks_third_order", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_snapshot_greeks_third_order:");
                    // Logs each argument with its value.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionSnapshotGreeksThirdOrderRequest.Builder requestBuilder = OptionSnapshotGreeksThirdOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // Null values are dropped; numbers become their toString text.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Both values read here are non-null after the check.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // The contract is attached before the numeric fields.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Shared with the bridge.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    // Narrowed to float when present.
                    if (arguments.get("stock_price") != null) {
                        requestBuilder.setStockPrice(((Number) arguments.get("stock_price")).floatValue());
                    }
                    // Created once all optional fields are applied.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Third-order request sent asynchronously.
                        stub.getOptionSnapshotGreeksThirdOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }
    
    /**
     * Builds option_history_eod: the contract fields plus required start_date and end_date, with
     * no defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryEodTool() {
        // Four required strings; strike and right are optional.
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "start_date",
                        "end_date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Since [OPRA](/Articles/Data-And-Requests/The-SIPs.html) does not provide a national EOD report for options, Theta Data generates a national EOD report at 17:15 ET each day.
                - ``created`` represents the datetime the report was generated and ``last_trade`` represents the datetime of the last trade.
                - The quote in the response represents the last NBBO reported by OPRA at the time of report generation.
                - You can read more about EOD & OHLC data [here](/Articles/Data-And-Requests/OHLC-EOD.html).
                > The quote fields (bid / ask info) may not be available prior to 2023-12-01. We will expose further history for the EOD quote in the near future.
                
                            Returns EOD report for an option contract
                
                            Returns EOD report for all option contracts
                """;
        // Registers option_history_eod.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_eod", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_eod:");
                    // Logs each argument with its value.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryEodRequest.Builder requestBuilder = OptionHistoryEodRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // The dates are forwarded here as text too.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // The contract check comes first, so a call missing symbol and start_date gets
                    // the contract text message.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration from the string map.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // Attached before the date checks, and discarded if they fail.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Used by the date checks for their error results.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // start_date and end_date are checked after the contract is attached, and a
                    // missing one returns a bare error flag.
                    if (arguments.get("start_date") != null) {
                        requestBuilder.setStartDate((String) arguments.get("start_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // end_date is cast from the raw argument and must be a JSON string.
                    if (arguments.get("end_date") != null) {
                        requestBuilder.setEndDate((String) arguments.get("end_date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // Created once both dates are set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // EOD request sent asynchronously.
                        stub.getOptionHistoryEod(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }
    
    /**
     * Builds option_history_ohlc: the contract fields, a required date, and interval and time
     * bounds that take defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOhlcTool() {
        // interval is listed as required, but the handler only rejects a missing date or contract
        // field.
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "interval": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration",
                        "interval"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
                - Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
                
                            Returns OHLC for an option contract
                """;
        // Registers option_history_ohlc.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_ohlc", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_ohlc:");
                    // Logs each argument with its value.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryOhlcRequest.Builder requestBuilder = OptionHistoryOhlcRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // Forwarded as text before any check.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag after the contract has passed.
                    if (arguments.get("date") != null) {
                        requestBuilder.setDate((String) arguments.get("date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // Each default is independent: "1s" for interval, "09:30:00" for start_time,
                    // "16:00:00" for end_time, each used only when its argument is absent.
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // OHLC request sent asynchronously.
                        stub.getOptionHistoryOhlc(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }
    
    /**
     * Builds option_history_trade: the contract fields, a required date, and defaulted time
     * bounds, with no interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeTool() {
        // Seven string properties; date, symbol and expiration are required.
        String inputSchema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        String description = """
                        - Returns every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
                - Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
                
                            Returns every trade for an option contract
                
                            Returns every trade for all option contracts
                """;
        // Registers option_history_trade.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade", description, inputSchema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade:");
                    // Logs each argument with its value.
                    arguments.forEach((String key, Object value) -> logger.debug("\t{}: {}", key, value));
                    OptionHistoryTradeRequest.Builder requestBuilder = OptionHistoryTradeRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
        
                    // Forwarded as text before any check.
                    Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
        
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                        .setSymbol(queryParameters.get("symbol"))
                        .setExpiration(queryParameters.get("expiration"));
        
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag.
                    if (arguments.get("date") != null) {
                        requestBuilder.setDate((String) arguments.get("date"));
                    } else {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // Defaults "09:30:00" and "16:00:00"; sending only start_time "10:00:00" gives
                    // "10:00:00" to "16:00:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Trade history request sent asynchronously.
                        stub.getOptionHistoryTrade(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds option_history_quote: the contract fields, a required date, and defaulted time bounds
     * and interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryQuoteTool() {
        // interval is listed as required, yet the handler gives it a default.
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

        // Single-line string with newline escapes; only clients read it.
        String description = "        - Returns every NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).\n- If the ``interval`` parameter is specified, the quote for each interval represents the last quote at the interval's timestamp.\n\n            Returns every quote for an option contract\n\n            Returns every quote for all option contracts\n";

        // Registers option_history_quote.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_quote",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_quote:");
                    // Logs each argument with its value.
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryQuoteRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // Every argument is copied as a string through toString(), so a boolean true
                    // becomes "true" and the number 0.5 becomes "0.5". An argument explicitly set
                    // to null is filtered out, so the per-field checks treat it as absent.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate((String) arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    // Set last here, after the time bounds; the order of setters has no effect on
                    // the built message.
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"),"1s"));
                    

                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // Quote history request sent asynchronously.
                        stub.getOptionHistoryQuote(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_trade_quote: the contract fields, a required date, defaulted time
     * bounds and a boolean exclusive defaulting to true.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeQuoteTool() {
        // exclusive is the only boolean property.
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

        // Single-line string with newline escapes; only clients read it.
        String description = "        - Returns every [trade](/operations/option_history_trade.html) reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) paired with the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at the time of trade.\n- A quote is matched with a trade if its timestamp ``<=`` the trade timestamp.\n- To match trades with quotes timestamps that are ``<`` the trade timestamp, specify the ``exclusive``parameter to ``true``. After thorough testing, we have determined that using ``exclusive=true`` might yield better results for various applications.\n\n            Returns every trade quote for an option contract\n\n            Returns every trade quote for all option contracts\n";

        // Registers option_history_trade_quote.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_trade_quote",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_trade_quote:");
                    // Logs each argument with its value.
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryTradeQuoteRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // exclusive is forwarded here as "true" or "false" when sent.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate((String) arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    // exclusive defaults to true; a sent false is kept, and the cast expects a
                    // Boolean.
                    requestBuilder.setExclusive((Boolean) Objects.requireNonNullElse(arguments.get("exclusive"),true));
                    

                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // Trade-quote history request sent asynchronously.
                        stub.getOptionHistoryTradeQuote(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_open_interest: the contract fields and a required date, with no
     * defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryOpenInterestTool() {
        // date, symbol and expiration are required.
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

        // Single-line string; only clients read it.
        String description = "        - Open Interest is normally reported once per day by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at approximately 06:30 ET.\n- A new open interest message might not be sent by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) if there is no open interest for the option contract.\n- The reported open interest represents the open interest at the end of the previous trading day.\n\n            Returns open interest for an option contract\n\n            Returns open interest for all option contracts\n";

        // Registers option_history_open_interest.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_open_interest",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_open_interest:");
                    // Logs each argument with its value.
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryOpenInterestRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // Forwarded as text before any check.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate((String) arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Created once date is set.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // Open interest history request sent asynchronously.
                        stub.getOptionHistoryOpenInterest(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_greeks_eod: the contract fields, required start_date and end_date, and
     * optional annual_dividend, rate_type and rate_value; it has no time bounds or interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksEodTool() {
        // Numeric inputs are JSON numbers; there is no stock_price here.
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

        // Single-line string; only clients read it.
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Uses Theta Data's EOD reports that get generated at 17:15 ET each day. The closing option price and closing underlying price are used for the greeks calculation.\n- **Set `expiration` to ``*`` if you want to retrieve data for every option that shares the same ``symbol``. (note: Any ``expiration=*`` must be requested day by day)**\n> The quote fields (bid / ask info) may not be available prior to 2023-12-01. We are working to expose this over the coming months. Obtaining the quote at the end of the day requires much more processing than the trades, so we initially generated our history for trades.\n\n            Returns EOD report for an option contract\n\n            Returns EOD report for all option contracts\n";

        // Registers option_history_greeks_eod.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_eod",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_greeks_eod:");
                    // Logs each argument with its value.
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryGreeksEodRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // Numbers are forwarded here as text and below as floats.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    // Attached before the date checks.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    // Used by the date checks.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // start_date is checked before end_date; each returns a bare error flag when
                    // missing.
                    if(arguments.get("start_date") != null)
                    {
                        requestBuilder.setStartDate((String) arguments.get("start_date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // end_date is cast from the raw argument.
                    if(arguments.get("end_date") != null)
                    {
                        requestBuilder.setEndDate((String) arguments.get("end_date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Narrowed to float when present; absent leaves the field unset.
                    if(arguments.get("annual_dividend") != null)
                    {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"),"sofr"));
                  
                    // Narrowed to float when present.
                    if(arguments.get("rate_value") != null)
                    {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    

                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // Greeks EOD request sent asynchronously.
                        stub.getOptionHistoryGreeksEod(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_greeks_all: the contract fields, a required date, defaulted time
     * bounds and interval, and optional dividend and rate inputs.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksAllTool() {
        // interval is listed as required but is defaulted in the handler.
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

        // Single-line string; only clients read it.
        String description = "        - Returns the data for all contracts that share the same provided symbol and expiration.\n- Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.\n- The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).\n\n            Returns all greeks for an option contract\n";

        // Registers option_history_greeks_all.
        return new McpServerFeatures.SyncToolSpecification(new McpSchema.Tool("option_history_greeks_all",description,schema), (exchange, arguments) -> {
                    logger.debug("option_history_greeks_all:");
                    // Logs each argument with its value.
                    arguments.forEach((k,v) -> logger.debug("\t{}: {}",k,v));

                    var requestBuilder = OptionHistoryGreeksAllRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());

                    try
                    {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    }
                    catch(AuthException e)
                    {
                        logger.debug("Error getting auth token: {}",e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(),true);
                    }

                    // Forwarded as text before any check.
                    var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);

                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                            .setSymbol(queryParameters.get("symbol"))
                            .setExpiration(queryParameters.get("expiration"));

                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) {
                        contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    }
                    // right only when sent.
                    if (queryParameters.containsKey("right")) {
                        contractSpecBuilder.setRight(queryParameters.get("right"));
                    }

                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());

                    // Used by the date check.
                    McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();

                    // A missing date returns a bare error flag.
                    if(arguments.get("date") != null)
                    {
                        requestBuilder.setDate((String) arguments.get("date"));
                    }
                    else
                    {
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"),"09:30:00"));
                  
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"),"16:00:00"));
                  
                    // Default interval "1s".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"),"1s"));
                    
                    // Narrowed to float when present.
                    if(arguments.get("annual_dividend") != null)
                    {
                        requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    }
                    
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"),"sofr"));
                  
                    // Narrowed to float when present.
                    if(arguments.get("rate_value") != null)
                    {
                        requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    }
                    

                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    
                    try
                    {
                        // All-greeks history request sent asynchronously.
                        stub.getOptionHistoryGreeksAll(requestBuilder.build(), bridge);
                        bridge.getResult(); //blocks until request finishes
                    }
                    catch(IOException e)
                    {
                        logger.debug("Got IOException",e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_trade_greeks_all: the same inputs as option_history_greeks_all without
     * interval.
     */
    private SyncToolSpecification buildOptionHistoryTradeGreeksAllTool()
    {
        // Ten properties, none of them interval.
        final String schema = """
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
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns all trade greeks for an option contract
                
                            Returns all trade greeks for an full chain of option contracts
                """;
        // Registers option_history_trade_greeks_all.
        return new SyncToolSpecification(
            new Tool("option_history_trade_greeks_all", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_trade_greeks_all:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryTradeGreeksAllRequest.Builder requestBuilder =
                    OptionHistoryTradeGreeksAllRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                // Every argument value is turned into a string with toString, so numbers such as
                // annual_dividend reach the query map in Java's own form (0.5 stays "0.5", an
                // integer 2 stays "2"). An argument present with a null value is filtered out,
                // so it is treated as absent.
                final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Returns the fixed text message for a missing contract field.
                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // symbol and expiration are read from the stringified map. They are marked
                // required in the schema, and the check above returns an error result if either
                // is absent.
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                // strike only when sent.
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                // right only when sent.
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                // Attached before date is checked.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the date check.
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                // A missing date returns a bare error flag.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));
                // Defaults "09:30:00" and "16:00:00" apply independently.
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // Narrowed to float when present.
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                // Defaults to "sofr" when absent.
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                // Narrowed to float when present.
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                // Created once every field is settled.
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Trade greeks request sent asynchronously.
                    this.stub.getOptionHistoryTradeGreeksAll(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds option_history_greeks_first_order with the same inputs and defaults as
     * option_history_greeks_all.
     */
    private SyncToolSpecification buildOptionHistoryGreeksFirstOrderTool()
    {
        // interval is listed as required but defaulted in the handler.
        final String schema = """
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
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns first order greeks for an option contract
                """;
        // Registers option_history_greeks_first_order.
        return new SyncToolSpecification(
            new Tool("option_history_greeks_first_order", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_greeks_first_order:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryGreeksFirstOrderRequest.Builder requestBuilder =
                    OptionHistoryGreeksFirstOrderRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                // Null values are dropped; the rest become text.
                final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Contract check with text error result.
                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // Checked symbol and expiration.
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                // strike only when sent.
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                // right only when sent.
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                // Attached before date is checked.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the date check.
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                // A missing date returns a bare error flag.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));
                // Default start "09:30:00".
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                // Default end "16:00:00".
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // Default interval "1s".
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                // Narrowed to float when present.
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                // Defaults to "sofr" when absent.
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                // Narrowed to float when present.
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                // Created once every field is settled.
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // First-order history request sent asynchronously.
                    this.stub.getOptionHistoryGreeksFirstOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds option_history_trade_greeks_first_order with the same inputs as the trade greeks
     * tool, so no interval.
     */
    private SyncToolSpecification buildOptionHistoryTradeGreeksFirstOrderTool()
    {
        // Ten properties, none of them interval.
        final String schema = """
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
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns first order trade greeks for an option contract
                
                            Returns first order trade greeks for an full chain of option contracts
                """;
        // Registers option_history_trade_greeks_first_order.
        return new SyncToolSpecification(
            new Tool("option_history_trade_greeks_first_order", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_trade_greeks_first_order:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryTradeGreeksFirstOrderRequest.Builder requestBuilder =
                    OptionHistoryTradeGreeksFirstOrderRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                // Null values are dropped; the rest become text.
                final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Contract check with text error result.
                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // Checked symbol and expiration.
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                // strike only when sent.
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                // right only when sent.
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                // Attached before date is checked.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the date check.
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                // A missing date returns a bare error flag.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));
                // Default start "09:30:00".
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                // Default end "16:00:00".
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // Narrowed to float when present.
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                // Defaults to "sofr" when absent.
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                // Narrowed to float when present.
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                // Created once every field is settled.
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // First-order trade greeks request sent asynchronously.
                    this.stub.getOptionHistoryTradeGreeksFirstOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds option_history_greeks_second_order with the same inputs and defaults as the
     * first-order history tool.
     */
    private SyncToolSpecification buildOptionHistoryGreeksSecondOrderTool()
    {
        // interval is listed as required but defaulted in the handler.
        final String schema = """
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
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns second order greeks for an option contract
                """;
        // Registers option_history_greeks_second_order.
        return new SyncToolSpecification(
            new Tool("option_history_greeks_second_order", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_greeks_second_order:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                final OptionHistoryGreeksSecondOrderRequest.Builder requestBuilder =
                    OptionHistoryGreeksSecondOrderRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException ae) {
                    logger.debug("Error getting auth token: {}", ae.getMessage());
                    return new CallToolResult(ae.getMessage(), true);
                }
                // Null values are dropped; the rest become text.
                final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toString()
                    ));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                // Contract check with text error result.
                if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                    return new McpSchema.CallToolResult("symbol and expiration are required", true);
                }
                // Checked symbol and expiration.
                final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
    
                // strike only when sent.
                if (queryParameters.containsKey("strike"))
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
    
                // right only when sent.
                if (queryParameters.containsKey("right"))
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                // Attached before date is checked.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the date check.
                final CallToolResult.Builder callToolResultBuilder = CallToolResult.builder();
    
                // A missing date returns a bare error flag.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setDate((String) arguments.get("date"));
                // Default start "09:30:00".
                requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                // Default end "16:00:00".
                requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                // Default interval "1s".
                requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                // Narrowed to float when present.
                if (arguments.get("annual_dividend") != null)
                    requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                // Defaults to "sofr" when absent.
                requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                // Narrowed to float when present.
                if (arguments.get("rate_value") != null)
                    requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                // Created once every field is settled.
                final GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                try {
                    // Second-order history request sent asynchronously.
                    this.stub.getOptionHistoryGreeksSecondOrder(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException ioe) {
                    logger.debug("Got IOException", ioe);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(ioe.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            }
        );
    }

    /**
     * Builds option_history_trade_greeks_second_order with the trade greeks inputs, so no
     * interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksSecondOrderTool() {
        // Ten properties, none of them interval.
        final String schema = """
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
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns second order trade greeks for an option contract

                            Returns second order trade greeks for an full chain of option contracts
                """;
        // Registers option_history_trade_greeks_second_order.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_second_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_second_order:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryTradeGreeksSecondOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksSecondOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        // A token failure returns its message.
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Returns the fixed text message for a missing contract field.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Symbol and expiration are read from the string map, not from the raw
                    // arguments. The check above returns an error result if either key is missing,
                    // so no null reaches the ContractSpec builder.
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // right only when sent.
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        // The error result has no text content.
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setDate((String) arguments.get("date"));
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Second-order trade greeks request sent asynchronously.
                        this.stub.getOptionHistoryTradeGreeksSecondOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_greeks_third_order with the same inputs and defaults as the other
     * interval-based history greeks tools.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksThirdOrderTool() {
        // interval is listed as required but defaulted in the handler.
        final String schema = """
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
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculated using the option and underlying midpoint price. If an interval size is specified (*highly recommended*), the option quote used in the calculation follows the same rules as the [quote](/operations/option_history_quote.html) endpoint.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns third order greeks for an option contract
                """;
        // Registers option_history_greeks_third_order.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_third_order:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryGreeksThirdOrderRequest.Builder requestBuilder = OptionHistoryGreeksThirdOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        // A token failure returns its message.
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration, read from the string map.
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // right only when sent.
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        // The error result has no text content.
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setDate((String) arguments.get("date"));
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Default interval "1s".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Third-order history request sent asynchronously.
                        this.stub.getOptionHistoryGreeksThirdOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_trade_greeks_third_order with the trade greeks inputs, so no interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksThirdOrderTool() {
        // Ten properties, none of them interval.
        final String schema = """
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
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        final String description = """
                        - Returns the data for all contracts that share the same provided symbol and expiration.
                - Calculates greeks for every trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns third order trade greeks for an option contract

                            Returns third order trade greeks for an full chain of option contracts
                """;
        // Registers option_history_trade_greeks_third_order.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_trade_greeks_third_order", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_trade_greeks_third_order:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryTradeGreeksThirdOrderRequest.Builder requestBuilder = OptionHistoryTradeGreeksThirdOrderRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        // A token failure returns its message.
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // right only when sent.
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        // The error result has no text content.
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setDate((String) arguments.get("date"));
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Third-order trade greeks request sent asynchronously.
                        this.stub.getOptionHistoryTradeGreeksThirdOrder(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_greeks_implied_volatility with the same inputs and defaults as the
     * interval-based history greeks tools.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryGreeksImpliedVolatilityTool() {
        // interval is listed as required but defaulted in the handler.
        final String schema = """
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
        // Client-facing text only; the handler's interval default is "1s" whatever this text says.
        final String description = """
                        - Returns implied volatilies calculated using the national best bid, mid, and ask price of the option respectively.
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).

                            Returns 5m interval implied volatility for an option contract
                """;
        // Registers option_history_greeks_implied_volatility.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("option_history_greeks_implied_volatility", description, schema),
                (exchange, arguments) -> {
                    logger.debug("option_history_greeks_implied_volatility:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    // build the request
                    OptionHistoryGreeksImpliedVolatilityRequest.Builder requestBuilder = OptionHistoryGreeksImpliedVolatilityRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    // add auth token
                    try {
                        // A token failure returns its message.
                        requestBuilder.setAuthToken(this.authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // add query parameters
                    final Map<String, String> queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Contract check with text error result.
                    if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                        return new McpSchema.CallToolResult("symbol and expiration are required", true);
                    }
                    // Checked symbol and expiration.
                    final ContractSpec.Builder contractSpecBuilder = ContractSpec.newBuilder().setSymbol(queryParameters.get("symbol")).setExpiration(queryParameters.get("expiration"));
                    // strike only when sent.
                    if (queryParameters.containsKey("strike")) contractSpecBuilder.setStrike(queryParameters.get("strike"));
                    // right only when sent.
                    if (queryParameters.containsKey("right")) contractSpecBuilder.setRight(queryParameters.get("right"));
                    // Attached before date is checked.
                    requestBuilder.setContractSpec(contractSpecBuilder.build());
                    // The Call Tool Result that will be passed around
                    final McpSchema.CallToolResult.Builder callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Handle required parameters by passing back an error
                    if (arguments.get("date") == null) {
                        // The error result has no text content.
                        callToolResultBuilder.isError(true);
                        return callToolResultBuilder.build();
                    }
                    // The cast expects a JSON string.
                    requestBuilder.setDate((String) arguments.get("date"));
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Default interval "1s"; interval "5m" would be sent as "5m".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    // Narrowed to float when present.
                    if (arguments.get("annual_dividend") != null) requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                    // Defaults to "sofr" when absent.
                    requestBuilder.setRateType((String) Objects.requireNonNullElse(arguments.get("rate_type"), "sofr"));
                    // Narrowed to float when present.
                    if (arguments.get("rate_value") != null) requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                    // Created once every field is settled.
                    GrpcMcpBridge bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Implied volatility history request sent asynchronously.
                        this.stub.getOptionHistoryGreeksImpliedVolatility(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                });
    }

    /**
     * Builds option_history_trade_greeks_implied_volatility with the trade greeks inputs, so no
     * interval.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionHistoryTradeGreeksImpliedVolatilityTool() {
        // Ten properties, none of them interval.
        var schema = """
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
                        "annual_dividend": { "type":"number" },
                        "rate_type": { "type":"string" },
                        "rate_value": { "type":"number" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Returns implied volatilies calculated using the trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html).
                - The underlying price represents whatever the last underlying price was at the ``timestamp`` field. You can read more about how Theta Data calculates greeks [here](/Articles/Data-And-Requests/Option-Greeks.html).
                
                            Returns implied volatility for an option contract
                """;
        // Registers option_history_trade_greeks_implied_volatility.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_history_trade_greeks_implied_volatility", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_history_trade_greeks_implied_volatility:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionHistoryTradeGreeksImpliedVolatilityRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // An argument sent with an explicit null is filtered out here, so the
                // required-field checks below treat it as missing. Every other value is
                // stringified, so numbers and lists reach the query parameters as their toString
                // text.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Returns the fixed text message for a missing contract field.
                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Symbol and expiration are read from the stringified map rather than from
                        // the raw arguments. The check above rejects a missing one before the date
                        // check runs.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                // strike only when sent.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                // right only when sent.
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                // The last contract step before the date check.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Shared with the bridge.
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // A missing date returns an error result with no text content. Contract and query
                // fields set above are discarded with the request.
                if (arguments.get("date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The cast expects a JSON string.
                requestBuilder.setDate((String) arguments.get("date"));
                // The cast is applied before the default here; the result is the same as casting
                // afterwards, "09:30:00" when absent.
                requestBuilder.setStartTime(Objects.requireNonNullElse((String) arguments.get("start_time"), "09:30:00"));
                // Defaults to "16:00:00" when absent.
                requestBuilder.setEndTime(Objects.requireNonNullElse((String) arguments.get("end_time"), "16:00:00"));
                // Narrowed to float when present.
                if (arguments.get("annual_dividend") != null) {
                            requestBuilder.setAnnualDividend(((Number) arguments.get("annual_dividend")).floatValue());
                }
                // Defaults to "sofr" when absent.
                requestBuilder.setRateType(Objects.requireNonNullElse((String) arguments.get("rate_type"), "sofr"));
                // Narrowed to float when present.
                if (arguments.get("rate_value") != null) {
                            requestBuilder.setRateValue(((Number) arguments.get("rate_value")).floatValue());
                }  
                // Created once every field is settled.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // Trade implied volatility request sent asynchronously.
                    stub.getOptionHistoryTradeGreeksImpliedVolatility(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Builds option_at_time_trade: the contract fields plus required start_date, end_date and
     * time_of_day; unlike the stock at-time tools, it has no venue.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeTradeTool() {
        // Five required strings; strike and right are optional.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Returns the last trade reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
                - Trade condition mappings can be found [here](/Articles/Errors-Exchanges-Conditions/Trade-Conditions.html).
                - Extended trade conditions are not reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) for options, so they can be ignored.
                - The ``time_of_day``parameter represents the 00:00:00.000 ET that the trade should be provided for.
                
                            Returns the last trade for an option contract
                """;
        // Registers option_at_time_trade.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_at_time_trade", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_at_time_trade:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionAtTimeTradeRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Forwarded as text before any check.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // The contract check runs before the date and time checks.
                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Checked symbol and expiration.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                // strike only when sent.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                // right only when sent.
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                // Attached before the remaining checks.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the remaining checks.
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // start_date, end_date and time_of_day are checked in that order, each returning a
                // bare error flag when missing.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The cast expects a JSON string.
                requestBuilder.setStartDate((String) arguments.get("start_date"));
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // The cast expects a JSON string.
                requestBuilder.setEndDate((String) arguments.get("end_date"));
                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Copied as text; the handler does not parse the time of day.
                requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                  
                // Created once every field is set.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // At-time trade request sent asynchronously.
                    stub.getOptionAtTimeTrade(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Builds option_at_time_quote with the same inputs and checks as option_at_time_trade.
     */
    private McpServerFeatures.SyncToolSpecification buildOptionAtTimeQuoteTool() {
        // Five required strings; strike and right are optional.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" },
                        "expiration": { "type":"string" },
                        "strike": { "type":"string" },
                        "right": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day",
                        "expiration"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Returns the last NBBO quote reported by [OPRA](/Articles/Data-And-Requests/The-SIPs.html) at a specified millisecond of the day.
                - The ``time_of_day``parameter represents the 00:00:00.000 ET that the quote should be provided for.
                
                            Returns the last quote for an option contract
                """;
        // Registers option_at_time_quote.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("option_at_time_quote", description, schema),
            (exchange, arguments) -> {
                logger.debug("option_at_time_quote:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = OptionAtTimeQuoteRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Forwarded as text before any check.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // The contract check runs before the date and time checks.
                        if (queryParameters.get("symbol") == null || queryParameters.get("expiration") == null) {
                            return new McpSchema.CallToolResult("symbol and expiration are required", true);
                        }
                        // Checked symbol and expiration.
                        var contractSpecBuilder = ContractSpec.newBuilder()
                    .setSymbol(queryParameters.get("symbol"))
                    .setExpiration(queryParameters.get("expiration"));
                // strike only when sent.
                if (queryParameters.containsKey("strike")) {
                    contractSpecBuilder.setStrike(queryParameters.get("strike"));
                }
                // right only when sent.
                if (queryParameters.containsKey("right")) {
                    contractSpecBuilder.setRight(queryParameters.get("right"));
                }
                // Attached before the remaining checks.
                requestBuilder.setContractSpec(contractSpecBuilder.build());
                // Used by the remaining checks.
                var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // Missing start_date: bare error flag.
                if (arguments.get("start_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setStartDate((String) arguments.get("start_date"));
                // Missing end_date: bare error flag.
                if (arguments.get("end_date") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setEndDate((String) arguments.get("end_date"));
                // Missing time_of_day: bare error flag.
                if (arguments.get("time_of_day") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                requestBuilder.setTimeOfDay((String) arguments.get("time_of_day"));
                  
                // Created once every field is set.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // At-time quote request sent asynchronously.
                    stub.getOptionAtTimeQuote(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Takes no arguments. Any extra keys the caller sends with non-null values still pass into
     * the query parameters together with client=MCP.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListSymbolsTool() {
        // No properties and nothing required.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        },
                    "required": [
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                A symbol can be defined as a unique identifier for a stock / underlying asset. Common terms also include: root, ticker, and underlying. This endpoint returns all traded symbols for options. This endpoint is updated overnight.
                
                    List all symbols for indices
                """;
        // Registers index_list_symbols.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_list_symbols", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_list_symbols:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexListSymbolsRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // The token fetch is the only check this tool makes.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                queryParameters.put("client", "MCP");
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Created right away, since there is nothing to validate.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // Receives the JSON format and the shared result builder.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // Index symbol list request sent asynchronously.
                    stub.getIndexListSymbols(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Builds index_list_dates, whose only input is a required symbol list.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexListDatesTool() {
        // symbol is an array of strings.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } }
                        },
                    "required": [
                        "symbol"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                Lists all dates of data that are available for a index with a given request type and symbol. This endpoint is updated overnight.
                
                    List all dates for a index for a given symbol
                """;
        // Registers index_list_dates.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_list_dates", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_list_dates:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexListDatesRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // The symbol list is forwarded here as its toString text.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Used by the symbol check.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // A missing symbol returns a bare error flag.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Parsed through Gson from the argument's text form; an empty list adds nothing.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                // Created once symbol is set.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // Index dates request sent asynchronously.
                    stub.getIndexListDates(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Builds index_snapshot_ohlc, whose only input is a required symbol list; unlike the stock
     * snapshots it has no venue.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotOhlcTool() {
        // symbol is the only property.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } }
                        },
                    "required": [
                        "symbol"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves the real-time current day OHLC.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns OHLC for a given index price change
                """;
        // Registers index_snapshot_ohlc.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_snapshot_ohlc", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_snapshot_ohlc:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexSnapshotOhlcRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Forwarded as text before the check.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Used by the symbol check.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // A missing symbol returns a bare error flag.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Parsed through Gson; two symbols give two repeated-field entries.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                // Created once symbol is set.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // Index OHLC snapshot request sent asynchronously.
                    stub.getIndexSnapshotOhlc(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }
    /**
     * Builds index_snapshot_price with the same single symbol-list input as index_snapshot_ohlc.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexSnapshotPriceTool() {
        // symbol is the only property.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"array", "items": { "type": "string" } }
                        },
                    "required": [
                        "symbol"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves a real-time last index price.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns last index price
                """;
        // Registers index_snapshot_price.
        return new McpServerFeatures.SyncToolSpecification(
            new McpSchema.Tool("index_snapshot_price", description, schema),
            (exchange, arguments) -> {
                logger.debug("index_snapshot_price:");
                // Logs each argument with its value.
                arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                var requestBuilder = IndexSnapshotPriceRequest.newBuilder();
                // The commit id is set on every request.
                requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                try {
                    // Auth is checked first.
                    requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                } catch (AuthException e) {
                    logger.debug("Error getting auth token: {}", e.getMessage());
                    return new McpSchema.CallToolResult(e.getMessage(), true);
                }
                // Forwarded as text before the check.
                var queryParameters = arguments.entrySet().stream().filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                // Overrides any caller client value.
                queryParameters.put("client", "MCP");
                // The request copies the entries.
                requestBuilder.putAllQueryParameters(queryParameters);
                        // Used by the symbol check.
                        var callToolResultBuilder = McpSchema.CallToolResult.builder();
                
                // A missing symbol returns a bare error flag.
                if (arguments.get("symbol") == null) {
                    callToolResultBuilder.isError(true);
                    return callToolResultBuilder.build();
                }
                // Parsed through Gson from the argument's text form.
                List<String> symbol = gson.fromJson(arguments.get("symbol").toString(), List.class);
                requestBuilder.addAllSymbol(symbol);
                  
                // Created once symbol is set.
                var bridge = new GrpcMcpBridge(
                        ResultsFormat.JSON,
                        callToolResultBuilder);
                try {
                    // Index price snapshot request sent asynchronously.
                    stub.getIndexSnapshotPrice(requestBuilder.build(), bridge);
                    bridge.getResult();
                } catch (IOException e) {
                    logger.debug("Got IOException", e);
                    callToolResultBuilder.isError(true);
                    callToolResultBuilder.addTextContent(e.getMessage());
                }
                // Returns the shared builder's contents.
                return callToolResultBuilder.build();
            });
    }

    /**
     * Builds index_history_eod, which needs symbol, start_date and end_date and fills no defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryEodTool() {
        // Three required strings.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                - Since [the indices feeds](/Articles/Data-And-Requests/The-SIPs.html) do not provide a national EOD report, Theta Data generates a national EOD report at 17:15 each day.
                
                    Returns EOD report for a given symbol between specified dates (inclusive)
                """;
        // Registers index_history_eod.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_eod", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_eod:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryEodRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Every non-null argument, required or not and whatever its JSON type, is
                    // forwarded as a string query parameter, so a number such as 20240102 arrives
                    // as "20240102" alongside the typed request fields.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the three checks below.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // The checks run symbol, start_date, end_date; the first missing one
                        // returns a bare error flag.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Uses toString rather than a cast, so any non-null value is accepted;
                            // a symbol sent as a list would arrive as that list's text.
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // A start_date of 20240102 becomes "20240102" if parsed as an Integer,
                            // or "2.0240102E7" if parsed as a Double.
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString, as for start_date.
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    // Created once all three fields are set.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Index EOD request sent asynchronously.
                        stub.getIndexHistoryEod(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds index_history_ohlc: symbol, start_date and end_date are required, while interval and
     * time bounds take defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryOhlcTool() {
        // interval is listed as required but defaulted in the handler.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "interval": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "interval"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Aggregated OHLC bars that use [SIP rules](/Articles/Data-And-Requests/OHLC-EOD.html) for each bar.
                - Time timestamp of the bar represents the opening time of the bar. For a trade to be part of the bar:  ``bar timestamp`` <= ``trade time`` < ``bar timestamp + interval``.
                - [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                
                            Returns OHLC for a given symbol between specified dates (inclusive) with a one minute interval
                """;
        // Registers index_history_ohlc.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_ohlc", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_ohlc:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryOhlcRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Forwarded as text before any check.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the checks below.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // A missing symbol returns a bare error flag.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString, so a non-string value is accepted.
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        // A missing start_date returns a bare error flag.
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        // A missing end_date returns a bare error flag.
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    // Unlike the dates, these three use a cast, so they expect JSON strings;
                    // interval defaults to "1s".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    // Default start "09:30:00".
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Created once every field is settled.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Index OHLC history request sent asynchronously.
                        stub.getIndexHistoryOhlc(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds index_history_price: date and symbol are required, while time bounds and interval
     * take defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexHistoryPriceTool() {
        // interval is listed as required but defaulted in the handler.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" },
                        "symbol": { "type":"string" },
                        "start_time": { "type":"string" },
                        "end_time": { "type":"string" },
                        "interval": { "type":"string" }
                        },
                    "required": [
                        "date",
                        "symbol",
                        "interval"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                - When the ``interval`` parameter is specified, the returned data represents the price at the exact time of each timestamp. If the timestamp in the response is 10:30:00, the price field represents the price at that exact time of the day.
                - A price update from the exchange is omitted if the price remained the same from the previous update.
                
                            Returns historical index price reports
                """;
        // Registers index_history_price.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_history_price", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_history_price:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexHistoryPriceRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Forwarded as text before any check.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the checks below.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // date is checked before symbol here, so with both missing the date check
                        // decides.
                        if (arguments.get("date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString, so a non-string value is accepted.
                            requestBuilder.setDate(arguments.get("date").toString());
                        }
                    }
                    {
                        // A missing symbol returns a bare error flag.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    // Default start "09:30:00"; the cast expects a String.
                    requestBuilder.setStartTime((String) Objects.requireNonNullElse(arguments.get("start_time"), "09:30:00"));
                    // Default end "16:00:00".
                    requestBuilder.setEndTime((String) Objects.requireNonNullElse(arguments.get("end_time"), "16:00:00"));
                    // Default interval "1s".
                    requestBuilder.setInterval((String) Objects.requireNonNullElse(arguments.get("interval"), "1s"));
                    // Created once every field is settled.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Index price history request sent asynchronously.
                        stub.getIndexHistoryPrice(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds index_at_time_price, which requires symbol, start_date, end_date and time_of_day and
     * has no defaults.
     */
    private McpServerFeatures.SyncToolSpecification buildIndexAtTimePriceTool() {
        // Four required strings.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "symbol": { "type":"string" },
                        "start_date": { "type":"string" },
                        "end_date": { "type":"string" },
                        "time_of_day": { "type":"string" }
                        },
                    "required": [
                        "symbol",
                        "start_date",
                        "end_date",
                        "time_of_day"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves historical indices price reports. [Exchanges](/Articles/Data-And-Requests/The-SIPs.html) typically generate a price report every second for popular indices like SPX.
                - The ``time_of_day`` parameter represents the 00:00:00.000 ET that the price should be provided for.
                
                            Returns specific at time historical index price reports
                """;
        // Registers index_at_time_price.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("index_at_time_price", description, schema),
                (exchange, arguments) -> {
                    logger.debug("index_at_time_price:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = IndexAtTimePriceRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Forwarded as text before any check.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the four checks below.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // The four checks run in schema order, and the first missing field ends
                        // the call with a bare error flag.
                        if (arguments.get("symbol") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setSymbol(arguments.get("symbol").toString());
                        }
                    }
                    {
                        if (arguments.get("start_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setStartDate(arguments.get("start_date").toString());
                        }
                    }
                    {
                        if (arguments.get("end_date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString.
                            requestBuilder.setEndDate(arguments.get("end_date").toString());
                        }
                    }
                    {
                        if (arguments.get("time_of_day") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString, so a numeric time_of_day arrives as its
                            // text form.
                            requestBuilder.setTimeOfDay(arguments.get("time_of_day").toString());
                        }
                    }
                    // Created once all four fields are set.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Index at-time request sent asynchronously.
                        stub.getIndexAtTimePrice(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds calendar_open_today, which takes no arguments and sets no typed fields.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOpenTodayTool() {
        // No properties and nothing required.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        },
                    "required": [
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves current day equity market schedule
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Current day equity market schedule
                """;
        // Registers calendar_open_today.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_open_today", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_open_today:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarOpenTodayRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // The token fetch is the only check.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Any extra non-null argument is still forwarded as text.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Created right away, since there is nothing to validate.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    // Receives the JSON format and the shared result builder.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Calendar request sent asynchronously.
                        stub.getCalendarOpenToday(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds calendar_on_date, whose only input is a required date.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarOnDateTool() {
        // date is the only property.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "date": { "type":"string" }
                        },
                    "required": [
                        "date"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves equity market schedule for a given date
                - Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Returns equity market schedule for the requested date
                """;
        // Registers calendar_on_date.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_on_date", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_on_date:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarOnDateRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Forwarded as text before the check.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the date check.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // A missing date returns a bare error flag.
                        if (arguments.get("date") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString, so a non-string value is accepted.
                            requestBuilder.setDate(arguments.get("date").toString());
                        }
                    }
                    // Created once date is set.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Calendar-on-date request sent asynchronously.
                        stub.getCalendarOnDate(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }

    /**
     * Builds calendar_year, whose only input is a required year.
     */
    private McpServerFeatures.SyncToolSpecification buildCalendarYearTool() {
        // year is a string in the schema.
        var schema = """
                {
                    "type": "object",
                    "properties": {
                        "year": { "type":"string" }
                        },
                    "required": [
                        "year"
                        ]
                }
                """;
        // Client-facing text only.
        var description = """
                        - Retrieves equity market holidays for a given year
                - Note: Holiday data is available 01/01/2012 through the end of the calendar year that immediately follows the current year
                - *On days when the market closes early at 1:00 PM ET; eligible options will trade until 1:15 PM.
                - **Some NYSE exchanges will continue late trading until 5:00 PM ET on early close days.
                
                            Returns equity market holidays for the requested year
                """;
        // Registers calendar_year.
        return new McpServerFeatures.SyncToolSpecification(
                new McpSchema.Tool("calendar_year", description, schema),
                (exchange, arguments) -> {
                    logger.debug("calendar_year:");
                    // Logs each argument with its value.
                    arguments.forEach((k, v) -> logger.debug("\t{}: {}", k, v));
                    var requestBuilder = CalendarYearRequest.newBuilder();
                    // The commit id is set on every request.
                    requestBuilder.setTerminalGitCommit(Main.buildInfo.fullCommitId());
                    try {
                        // Auth is checked first.
                        requestBuilder.setAuthToken(authTokenProvider.getAuthToken());
                    } catch (AuthException e) {
                        logger.debug("Error getting auth token: {}", e.getMessage());
                        return new McpSchema.CallToolResult(e.getMessage(), true);
                    }
                    // Forwarded as text before the check.
                    var queryParameters = arguments.entrySet()
                            .stream().filter(e -> e.getValue() != null)
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
                    // Overrides any caller client value.
                    queryParameters.put("client", "MCP");
                    // The request copies the entries.
                    requestBuilder.putAllQueryParameters(queryParameters);
                    // Used by the year check.
                    var callToolResultBuilder = McpSchema.CallToolResult.builder();
                    {
                        // A missing year returns a bare error flag.
                        if (arguments.get("year") == null) {
                            callToolResultBuilder.isError(true);
                            return callToolResultBuilder.build();
                        } else {
                            // Converted with toString: a year sent as the number 2025 becomes
                            // "2025" if parsed as an Integer, or "2025.0" if parsed as a Double.
                            requestBuilder.setYear(arguments.get("year").toString());
                        }
                    }
                    // Created once year is set.
                    var bridge = new GrpcMcpBridge(ResultsFormat.JSON, callToolResultBuilder);
                    try {
                        // Calendar year request sent asynchronously.
                        stub.getCalendarYear(requestBuilder.build(), bridge);
                        bridge.getResult();
                    } catch (IOException e) {
                        logger.debug("Got IOException", e);
                        callToolResultBuilder.isError(true);
                        callToolResultBuilder.addTextContent(e.getMessage());
                    }
                    // Returns the shared builder's contents.
                    return callToolResultBuilder.build();
                }
        );
    }
}
