package io.modelcontextprotocol.spec;

import reactor.core.publisher.Mono;

public interface McpServerTransportProvider {
	/**
	 * Sets the session factory that will be used to create sessions for new clients.
	 * @param sessionFactory the session factory to be used for initiating client sessions
	 */
	void setSessionFactory(McpServerSession.Factory sessionFactory);

	/**
	 * Sends one notification with this method name and params to every connected client;
	 * completion of the Mono marks the broadcast done.
	 */
	Mono<Void> notifyClients(String method, Object params);

	/**
	 * Closes all the transports with connected clients by subscribing to
	 * {@link #closeGracefully()}.
	 */
	default void close() {
		// Fire-and-forget: the caller does not wait, and errors from the close are not surfaced
		// here.
		this.closeGracefully().subscribe();
	}

	/**
	 * Gracefully closes all the transports with connected clients and releases any
	 * associated resources asynchronously.
	 * @return a {@link Mono<Void>} that completes when the connections have been closed.
	 */
	Mono<Void> closeGracefully();

}
