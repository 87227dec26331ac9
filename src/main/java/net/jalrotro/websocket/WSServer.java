/*
 * Builds and starts a Jetty server inside the constructor, so creating a WSServer binds the
 * configured port at once, and shutdown stops it. A failed start is logged rather than thrown,
 * which leaves an object whose server never ran.
 */
package net.jalrotro.websocket;

import net.jalrotro.Main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;

/**
 * Serves the streaming WebSocket ({@link EventServlet}) from its own Jetty server on the configured
 * WebSocket port, apart from the REST and MCP server.
 */
public class WSServer {
  private static final Logger logger = LogManager.getLogger(WSServer.class);
  public static final String PATH = "/v1/events";

  private final Server server;

  public WSServer() {
    int port = Main.configurationManager.getInt("ws.port");
    server = new Server(port);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.addServlet(EventServlet.class, PATH);
    // Adds Jetty's WebSocket support to the context so EventServlet can upgrade requests; it is
    // set up here, before start, so it is in place when the context starts.
    JettyWebSocketServletContainerInitializer.configure(context, null);
    server.setHandler(context);
    try {
      server.start();
      logger.info("Starting WebSocket server at: ws://127.0.0.1:{}{}", port, PATH);
    } catch (Exception e) {
      logger.error("Failed to start the WebSocket server on port {}: {}", port, e.getMessage());
    }
  }

  public void shutdown() {
    try {
      server.stop();
    } catch (Exception e) {
      logger.error("Error stopping the WebSocket server", e);
    }
  }
}
