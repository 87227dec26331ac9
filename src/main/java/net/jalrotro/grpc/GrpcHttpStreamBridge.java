package net.jalrotro.grpc;

import io.grpc.Metadata;
import io.grpc.Status;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.jalrotro.exceptions.ClientException;
import net.jalrotro.types.ResultsFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GrpcHttpStreamBridge extends AbstractGrpcBridge<WebApplicationException> implements StreamingOutput {

	private static final Logger logger = LogManager.getLogger(GrpcHttpStreamBridge.class);

	/**
	 * Create a new GrpcHttpStreamBridge with the given format
	 *
	 * @param format The format to convert the GRPC responses into
	 */
	public GrpcHttpStreamBridge(final ResultsFormat format) {
		super(format);
	}

	/**
	 * Convert an exception into a WebApplicationException
	 * @param e The exception to convert
	 * @return The converted exception
	 * @param <RE> The exception type to convert to
	 */
	@Override
	protected <RE extends RuntimeException> RE runtimeExceptionConverter(final Exception e) {
		return (RE) new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
	}

	private WebApplicationException buildWebApplicationException(final Status status, final Throwable throwable) {
		// Without trailers the response stays 500 with the gRPC description as body.
		final Metadata trailers = Status.trailersFromThrowable(throwable);
		Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(status.getDescription())
				.build();
		try {
			if (trailers != null) {
				// A numeric HTTP status code sent in the trailers replaces the default 500; a
				// non-numeric value fails parseInt, is logged, and the 500 is kept.
				final String statusCode = trailers.get(ClientException.HTTP_STATUS_CODE);
				if (statusCode != null) {
					response = Response.status(Integer.parseInt(statusCode))
							.entity(status.getDescription())
							.build();
				}
			}
		} catch (Exception e) {
			logger.error("Error resolving gRPC error", e);
		}
		return new WebApplicationException(response);
	}

	/**
	 * Convert a Throwable into a WebApplicationException
	 * @param throwable The Throwable to convert
	 * @return The converted WebApplicationException
	 */
	@Override
	public WebApplicationException convertThrowable(final Throwable throwable) {
		final Status status = Status.fromThrowable(throwable);
		logger.debug("Got GRPC error: {}", status);
		switch (status.getCode()) {
		case OK:
			logger.warn("Got error with OK status: {}",
					status.getDescription());
			// Returning null leaves exception unset, so write treats the stream as finished
			// successfully once the flag arrives.
			return null;
		case INVALID_ARGUMENT:
			logger.warn("Got INVALID_ARGUMENT error: {}", status.getDescription());
			return buildWebApplicationException(status, throwable);
		case NOT_FOUND:
			logger.warn("Got NOT_FOUND error: {}", status.getDescription());
			return buildWebApplicationException(status, throwable);
		case PERMISSION_DENIED:
			logger.warn("Got PERMISSION_DENIED error: {}", status.getDescription());
			return buildWebApplicationException(status, throwable);
		case UNAUTHENTICATED:
			return buildWebApplicationException(status, throwable);
		case INTERNAL:
			logger.debug("Got INTERNAL error: {}", status.getDescription());
			logger.error("Internal server error: {} \n" +
					"If this issue persists please contact support.", status.getDescription());
			return buildWebApplicationException(status, throwable);
		case FAILED_PRECONDITION:
			logger.debug("Got FAILED_PRECONDITION error: {}", status.getDescription());
			logger.warn("TerminalUpgradeException: {}", status.getDescription());
			return buildWebApplicationException(status, throwable);
		default:
			logger.error("Unknown error from gRPC: {}", status.getDescription());
			// Codes without their own case become a bare 500 with no body and no trailer lookup.
			return new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public void write(OutputStream outputStream) throws IOException, WebApplicationException {
		while (true) {
			// We have an exception, throw it
			if (exception != null) {
				logger.debug("Exception set: {}", exception.getMessage());
				throw exception;
			}
			try {
				// Waits up to one second for the next chunk from the queue
				final Object chunk = queue.poll(1, TimeUnit.SECONDS);
				if (chunk == null) {
					continue;
					// There is data to read, data is either a string to write or the COMPLETED_FLAG
				} else if (chunk != COMPLETED_FLAG) {
					// Chunk is a string
					final String resultChunk = (String) chunk;
					outputStream.write(resultChunk.getBytes(StandardCharsets.UTF_8));
					continue;
				} else {
					// The COMPLETED_FLAG was received; rethrow any error set by onError
					if (exception != null) {
						logger.debug("Exception set: {}", exception.getMessage());
						// Don't flush the output stream because we failed
						throw exception;
					}
				}
			} catch (InterruptedException e) {
				logger.error("Interrupted while trying to write to stream", e);
				throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				// The whole cause chain is searched for the usual disconnect messages; if one
				// matches, the client has gone and the method returns quietly instead of raising a
				// 500.
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					String message = cause.getMessage();
					if (message != null) {
						message = message.toLowerCase();
						if (message.contains("broken pipe") ||
								message.contains("closed") ||
								message.contains("connection reset by peer")) {
							// The client went away; close the stream and stop writing
							logger.error("Client connection interrupted prematurely");
							outputStream.close();
							return;
						}
					}
				}
				logger.error("Unexpected IOException while writing to stream");
				throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
			}
			// All chunks have been written; flush and close the stream
			logger.debug("Done writing to stream");
			// Reached only after COMPLETED_FLAG arrives with no exception, because every other
			// branch continues, throws or returns.
			outputStream.flush();
			outputStream.close();
			return;
		}
	}

	public MediaType getMediaType() {
		switch (format) {
		case JSON:
		case JSON_NEW:
		case JSON_LEGACY:
			return MediaType.valueOf("application/json");
		case NDJSON:
			return new MediaType("application", "x-ndjson");
		case HTML:
			return new MediaType("text", "html");
		case CSV:
			return new MediaType("text", "csv");
		default:
			// Falls through here for any format with no case above, for example a value added to
			// ResultsFormat later.
			throw new IllegalStateException("Unexpected media type: " + format);
		}
	}

}
