package net.jalrotro.grpc;

import io.grpc.Status;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bridges a GRPC response into the text of an MCP tool result.
 */
public class GrpcMcpBridge extends AbstractGrpcBridge<IOException> {

	private static final Logger logger = LogManager.getLogger(GrpcMcpBridge.class);
	/**
	 * The result that the collected text is added to
	 */
	private final McpSchema.CallToolResult.Builder callToolResultBuilder;

	/**
	 * Create a new GrpcMcpBridge with the given format
	 *
	 * @param format                The format to convert the GRPC responses into
	 * @param callToolResultBuilder The result to add the collected text to
	 */
	public GrpcMcpBridge(final ResultsFormat format, final McpSchema.CallToolResult.Builder callToolResultBuilder) {
		super(format);
		this.callToolResultBuilder = callToolResultBuilder;
	}

	@Override
	protected <RE extends RuntimeException> RE runtimeExceptionConverter(final Exception e) {
		// Every exception is wrapped in a plain RuntimeException, with the original as its cause.
		return (RE) new RuntimeException(e);
	}

	/**
	 * Convert a Throwable into an IOException carrying the gRPC status description
	 * @param throwable The Throwable to convert
	 * @return The converted IOException
	 */
	@Override
	protected IOException convertThrowable(final Throwable throwable) {
		final Status status = Status.fromThrowable(throwable);
		logger.debug("Got GRPC error: {}", status);
		// The description may be null; the status code's name, such as "UNAVAILABLE", is used
		// then.
		return new IOException(Objects.requireNonNullElse(status.getDescription(), status.getCode().toString()), throwable);
	}

	/**
	 * Wait for the end of the stream and add the collected text to the result
	 *
	 * @return The result builder, holding the text
	 * @throws IOException The converted GRPC error, or an interruption while waiting
	 */
	public McpSchema.CallToolResult.Builder getResult() throws IOException {
		final StringBuilder text = new StringBuilder();
		try {
			while (true) {
				// Checked before every poll, so a stored error ends the wait within a second even
				// if no flag follows it.
				if (exception != null) {
					throw exception;
				}
				// A timed poll lets the error check above run at least once a second while no
				// chunk arrives.
				final Object chunk = queue.poll(1, TimeUnit.SECONDS);
				if (chunk == COMPLETED_FLAG) {
					break;
				} else if (chunk != null) {
					// Chunks are strings, appended in the order they arrive.
					text.append((String) chunk);
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the response", e);
		}
		// onError puts the flag after setting the exception
		if (exception != null) {
			throw exception;
		}
		// All the text becomes a single text content, which is empty if no chunk came.
		return callToolResultBuilder.addTextContent(text.toString());
	}
}
