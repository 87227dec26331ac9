/*
 * Registers the WebSocket endpoint: Jetty calls configure, and the creator then builds a new
 * WSEvents listener for each upgraded connection.
 */
package net.jalrotro.websocket;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

public class EventServlet extends JettyWebSocketServlet {

  @Override
  public void configure(JettyWebSocketServletFactory factory) {
    // The upgrade request and response are not inspected, so every client gets an identical
    // listener.
    factory.setCreator((JettyServerUpgradeRequest jettyServerUpgradeRequest, JettyServerUpgradeResponse jettyServerUpgradeResponse) -> {
      return new WSEvents();
    });
  }

}
