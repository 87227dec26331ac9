package net.jalrotro;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import net.jalrotro.fpssclient.FPSSClient;
import net.jalrotro.providers.ChannelProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The terminal's own management endpoints: the state of the upstream channel and of the stream,
 * and a shutdown.
 */
@Path("/v3/terminal")
@Produces(MediaType.TEXT_PLAIN)
public class Terminal3MgmtResource {
	private static final Logger logger = LogManager.getLogger(Terminal3MgmtResource.class);

	private final ChannelProvider channelProvider;

	@Inject
	public Terminal3MgmtResource(ChannelProvider channelProvider) {
		this.channelProvider = channelProvider;
	}

	@GET
	@Path("/mdds/status")
	public String mddsStatus() {
		// The channel's connectivity state, as the name of its enum constant.
		return channelProvider.checkConnectivityState().toString();
	}

	/**
	 * Worked out as the WebSocket status pings are.
	 */
	@GET
	@Path("/fpss/status")
	public String fpssStatus() {
		FPSSClient fpss = Main.getStreamClient();
		// No stream client at all reads the same as a client that is not connected.
		if (fpss == null || !fpss.isConnected()) {
			return "DISCONNECTED";
		}
		return fpss.isVerified() ? "CONNECTED" : "UNVERIFIED";
	}

	/**
	 * Answers first, then ends the process from another thread, so Main's shutdown hook runs.
	 */
	@GET
	@Path("/shutdown")
	public String shutdown() {
		logger.warn("Shutdown requested");
		new Thread(() -> {
			try {
				// The delay gives the "Shutting down" answer time to be sent before the process
				// ends; an interrupt only shortens the wait.
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
				// exit anyway
			}
			// Status 0: a requested shutdown counts as a normal exit.
			System.exit(0);
		}).start();
		return "Shutting down";
	}
}
