package net.jalrotro;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.Channel;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import net.jalrotro.auth.AuthException;
import net.jalrotro.auth.UserAuthenticator;
import net.jalrotro.config.BuildInfo;
import net.jalrotro.config.ConfigurationManager;
import net.jalrotro.config.CredentialFileParser;
import net.jalrotro.fpssclient.FPSSClient;
import net.jalrotro.generated.AuthRequest;
import net.jalrotro.generated.SessionInfoV3;
import net.jalrotro.generated.User;
import net.jalrotro.generated.v3grpc.RestResource;
import net.jalrotro.generated.v3grpc.ToolListBuilder;
import net.jalrotro.providers.AuthTokenProvider;
import net.jalrotro.providers.ChannelProvider;
import net.jalrotro.providers.NonV3RequestFilter;
import net.jalrotro.providers.StringListParamConverterProvider;
import net.jalrotro.websocket.WSEvents;
import net.jalrotro.websocket.WSServer;

import nl.altindag.ssl.SSLFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Entry point that authenticates, optionally starts streaming, and serves the REST and MCP
 * endpoints from one embedded Jetty server.
 */
public class Main {

	private static final Logger logger = LogManager.getLogger(Main.class);

	/**
	 * Built at class load, so the credential parser sees the console as it was at startup;
	 * System.console() may be null when no terminal is attached.
	 */
	public static final ConfigurationManager configurationManager = new ConfigurationManager(new CredentialFileParser(System.console()));
	public static final BuildInfo buildInfo = new BuildInfo();

	public static User user;
	public static FPSSClient fpss;
	public static WSEvents currentWsEventsServlet;

	/**
	 * Emails are compared after lowercasing, so entries here must be lowercase to match.
	 */
	public static final Set<String> BOOSTED_CONCURRENCY_USERS = Set.of(
			"alice@firm-one.example",
			"bob@firm-two.example",
			"carol@firm-two.example",
			"carol+2@firm-two.example",
			"carol+3@firm-two.example",
			"dave@firm-two.example",
			"erin@firm-three.example"
	);

	public static void main(String[] args) throws Exception {

		// load truststore to allow TLS connection with the remote server,
		// without requiring user input
		SSLContext.setDefault(
			SSLFactory.builder()
				.withDefaultTrustMaterial()  // make sure we have default trust material
				.withSystemTrustMaterial()  // as well as system trust material
				.withTrustMaterial(
					"client.jks",
					"changeit".toCharArray()
				).build().getSslContext()
		);

		// we need to wait for the terminal with config to log properly
		try {
			// Parsing must succeed before the first log call, since the log directory comes from
			// this configuration.
			configurationManager.parseArgs(args,false);
		} catch (Exception e) {
			System.err.println("Theta Terminal: " + buildInfo.dateCommitVersion());
			System.err.println(e.getMessage());
			configurationManager.printUsage();
			// A bad command line ends the process before any server or stream is started.
			System.exit(-1);
		}

		logger.info("Theta Terminal: {}", buildInfo.dateCommitVersion());
		logger.info("Configuration file: {}", configurationManager.getConfigurationFilePath());
		logger.info("Log directory: {}", configurationManager.getLogDirectory());

		// The loop only repeats on a retryable authentication failure; every other path leaves it.
		while (true) {
			// get credentials from program args, configuration file, or command line
			AuthRequest authRequest = configurationManager.getAuthRequest();

			// authenticate to get tokens and session information
			UserAuthenticator userAuthenticator = new UserAuthenticator();
			SessionInfoV3 sessionInfo;

			try {
				// Credentials are read again on each pass, so a retry can pick up new input.
				sessionInfo = userAuthenticator.authenticate(authRequest);
			} catch (AuthException e) {
				logger.error(e.getMessage());

				if(e.isRetryable()) {
					// sleep for a bit before trying again
					Thread.sleep(1000);
					continue; // try again
				} else {
					// A non-retryable failure ends main without starting any server.
					return; // exit out
				}
			}

			user = sessionInfo.user;
			logger.info("Subscriptions: Stock: {} Options: {} Index: {} Rate: {}",
					sessionInfo.user.stockSubscription,
					sessionInfo.user.optionsSubscription,
					sessionInfo.user.indicesSubscription,
					sessionInfo.user.interestRateSubscription);

			// The highest ordinal among the four subscriptions sets the tier; for example ordinals
			// 1, 3, 0, 2 give a tier of 3.
			int max_sub = Collections.max(
					List.of(
							sessionInfo.user.stockSubscription.ordinal(),
							sessionInfo.user.optionsSubscription.ordinal(),
							sessionInfo.user.indicesSubscription.ordinal(),
							sessionInfo.user.interestRateSubscription.ordinal()));
			/*
			Based on your highest subscription tier, we allow a certain number of
			concurrent requests (2 to the power of the tier).
			 */

			if(configurationManager.getBoolean("fpss.enable")) {
				// only connect to stream with non-free package
				if (max_sub == 0) { // since FREE = 0
					logger.warn("[FPSS] Unable to connect to any listed streaming servers."
							+ " FREE accounts do not have access to FPSS streaming. To obtain access, please consider upgrading here! ( https://www.data-vendor.example/subscribe )");
				} else {
					WSServer wsServer = new WSServer();
					// Runs on its own thread so a slow stream connection does not delay the HTTP
					// server start; fpss stays null until it assigns.
					new Thread(() -> {
						try {
							connectFirstStreamClient(configurationManager.getAuthRequest().email, configurationManager.getAuthRequest().password);
						} catch (IOException e) {
							logger.error("Error creating connection to FPSS", e);
						}
					}).start();

					// register shutdown handler
					Runtime.getRuntime().addShutdownHook(new Thread(() -> {
						logger.warn("Shutting down terminal");
						wsServer.shutdown();
						// The connect thread may not have assigned fpss yet.
						if (fpss != null) {
							fpss.close();
						}
					}));
				}
			} else {
				logger.debug("FPSS disabled per configuration \"fpss.enable\"");
			}

			// Now set up our servlet container
			ResourceConfig config = new ResourceConfig(RestResource.class, Terminal3MgmtResource.class, JacksonJaxbJsonProvider.class, StringListParamConverterProvider.class, NonV3RequestFilter.class);

			// disable WADL
			Map<String, Object> properties = Map.of("jersey.config.server.wadl.disableWadl", true);

			config.setApplicationName("ThetaTerminal");
			config.addProperties(properties);

			// Create the Jersey servlet container
			ServletContainer servletContainer = new ServletContainer(config);

			// Set up a ServletContextHandler
			ServletContextHandler jaxRsContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			jaxRsContextHandler.setContextPath("/");
			jaxRsContextHandler.addServlet(new ServletHolder(servletContainer), "/*");  // Map servlet to path

			// initialize the Weld cdi container that has our _and_ their classes
			Weld weld = new Weld();
			weld.addBeanClasses(AuthTokenProvider.class);
			weld.addBeanClasses(ChannelProvider.class);
			weld.addBeanClasses(UserAuthenticator.class);
			weld.addBeanClasses(ToolListBuilder.class);
			// Weld's own hook is skipped, so the container is not torn down at JVM exit.
			weld.skipShutdownHook();


			WeldContainer weldContainer = weld.initialize();

			AuthTokenProvider authTokenProvider = weldContainer.select(AuthTokenProvider.class).get();
			// Must be set before any request is served, since REST calls need the session to
			// authenticate upstream.
			authTokenProvider.setSessionId(sessionInfo.sessionId);

			ChannelProvider channelProvider = weldContainer.select(ChannelProvider.class).get();
			channelProvider.checkConnectivityState();

			// Jersey builds the resources, so it is handed the same beans that Weld made.
			config.register(new AbstractBinder() {
				@Override
				protected void configure() {
					bind(authTokenProvider).to(AuthTokenProvider.class);
					bind(channelProvider).to(ChannelProvider.class);
					bind(channelProvider.getChannel()).to(Channel.class);
				}
			});

			URI localHostUri = configurationManager.getLocalHostURI();

			// create an embedded Jetty server
			Server jettyServer = new Server(localHostUri.getPort());

			// The cast holds because Server built with only a port uses a QueuedThreadPool by
			// default.
			QueuedThreadPool threadPool = (QueuedThreadPool) jettyServer.getThreadPool();

			// Calculate max concurrent requests based on subscription tier
			int maxOutstandingRequests = (int) Math.pow(2, max_sub);

			// A boosted user gets twice the tier limit; tier 3 gives 8, boosted 16.
			if (BOOSTED_CONCURRENCY_USERS.contains(sessionInfo.user.email.toLowerCase())) {
				maxOutstandingRequests *= 2;
			}

			// Allow some reserve threads: 2 threads per outstanding request
			int maxThreads = maxOutstandingRequests * 2;

			logger.info("Max concurrent requests: {}", maxOutstandingRequests);
			logger.debug("Min threads: {}; max threads: {}", maxOutstandingRequests, maxThreads);

			// Min threads equal the request limit so that many can run without thread start-up
			// delay.
			threadPool.setMinThreads(maxOutstandingRequests);
			// The max is only raised, never lowered below Jetty's default, so small tiers keep the
			// default ceiling.
			if (maxThreads > threadPool.getMaxThreads()) {
				threadPool.setMaxThreads(maxThreads);
			}

			// Clients post messages to this endpoint path; it sits under the /mcp context set
			// below.
			HttpServletSseServerTransportProvider transportProvider = new HttpServletSseServerTransportProvider(new ObjectMapper(), "/mcp/message");

			// Build and configure the MCP Server with all capabilities and tools
			McpSyncServer server = McpServer.sync(transportProvider)
				.serverInfo("ThetaTerminal", "1.0.0")
				.capabilities(McpSchema.ServerCapabilities.builder()
					.resources(false, true)
					.tools(true)
					.prompts(true)
					.logging()
					.completions()
					.build())
				.build();

			ToolListBuilder toolListBuilder = weldContainer.select(ToolListBuilder.class).get();

			// Tools must be registered on the server before the servlet context starts taking
			// traffic.
			toolListBuilder.addTools(server);

			// setup the MCP server servlet context
			ServletContextHandler servletContextHandler = new ServletContextHandler();
			servletContextHandler.setContextPath("/mcp");
			servletContextHandler.addServlet(new ServletHolder(transportProvider), "/*");

			// now that the MCP server is registered, we can set up the context handlers for JAX-RS and MCP Server
			ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
			// The MCP context at /mcp is more specific than "/" and so takes its paths even though
			// the JAX-RS context is added first.
			contextHandlerCollection.addHandler(jaxRsContextHandler);
			contextHandlerCollection.addHandler(servletContextHandler);
			contextHandlerCollection.getContextPaths().forEach((s -> logger.debug("Path: {}", s)));

			// Create a rate limiter with a limit of maxOutstandingRequests concurrent requests.
			logger.debug("Request queue length: {}", configurationManager.getRequestQueueLength());
			// The limiter wraps every context, so REST and MCP calls share one concurrency limit
			// and queue.
			JettyRateLimiter jettyRateLimiter = new JettyRateLimiter(contextHandlerCollection, maxOutstandingRequests, configurationManager.getRequestQueueLength());
			jettyServer.setHandler(jettyRateLimiter);

			// Start our server
			try {
				jettyServer.start();
				logger.info("Starting MCP server at: {}mcp/sse", localHostUri);
				logger.info("Starting server at: {}", localHostUri);
			} catch (Exception e) {
				// Jetty wraps the bind failure, so the cause is checked rather than the exception
				// itself.
				if (e.getCause() instanceof BindException) {
					logger.error("Failed to start Theta Terminal server. Address {}:{} already in use. Is another instance of the terminal already running?", localHostUri.getHost(), localHostUri.getPort());
				} else {
					logger.error("Failed to start Theta Terminal server: {}", e.getMessage());
				}
				System.exit(-1);
			}

			// don't keep re-authenticating
			break;
		}
	}

	public static FPSSClient getStreamClient() {
		return fpss;
	}

	public static void setWSEvents(WSEvents events) {
		currentWsEventsServlet = events;
	}

	public static WSEvents getCurrentWsEventsServlet() {
		return currentWsEventsServlet;
	}

	public static void handleInvoluntaryDisconnectFPSS(FPSSClient old) {
		// reconnect_wait is in milliseconds; 5000 logs as 5 seconds.
		logger.info("[FPSS] Connection lost... Attempting to reconnect every " + configurationManager.getInt("fpss.reconnect_wait") / 1000 + " seconds");

		// Retry logic with using the reconnect_wait value in the config file
		String hosts = configurationManager.getString("fpss."+configurationManager.getString("fpss.fpss_region"));
		// An unknown region falls back to the NJ host list.
		if (hosts == null) {
			hosts = configurationManager.getString("fpss.fpss_nj_hosts");
		}
		// The new client takes over state from the lost one, and is published before connecting so
		// other threads see it.
		fpss = new FPSSClient(old, hosts.split(","));

		// One worker thread so each attempt can be bounded by a timeout.
		ExecutorService exec = Executors.newFixedThreadPool(1);


		// Blocks the calling thread until a reconnect and login succeed; there is no attempt
		// limit.
		while(true) {
			Future<Boolean> future = exec.submit(() -> {

				if(fpss.findAndConnectToServer()) {
					fpss.login();
					return true;
				}

				return false;
			});

			try {
				// timeout of 30s to wait for connection and login, per servers list
				if (future.get(30, TimeUnit.SECONDS)) {
					exec.shutdown();
					return;
				}
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				// failed attempt; a timed-out one is cancelled so the next does not queue behind it
				future.cancel(true);
			}

			try {
				// Waits between failed attempts, including those that returned false.
				Thread.sleep(configurationManager.getInt("fpss.reconnect_wait"));
			} catch (InterruptedException e) {
				logger.error("Interrupt", e);
			}
		}
	}

	/**
	 * Only logs in when a server was found; otherwise fpss stays assigned but not logged in.
	 */
	public static void connectFirstStreamClient(String username, String password) throws IOException {
		String hosts = configurationManager.getString("fpss."+configurationManager.getString("fpss.fpss_region"));
		if (hosts == null) {
			hosts = configurationManager.getString("fpss.fpss_nj_hosts");
		}
		fpss = new FPSSClient(hosts.split(","));
		if (fpss.foundServer())
			fpss.login(username, password);
	}
}
