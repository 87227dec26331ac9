package net.jalrotro;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Wraps every context: at most maxConcurrent requests run at once, up to queueLength more wait in
 * arrival order, and the rest are answered 429. A slot is held until the response completes, so an
 * asynchronous response counts for as long as it streams; the MCP SSE stream stays open for a whole
 * session and so takes no slot.
 */
public class JettyRateLimiter extends Handler.Wrapper {
	private static final Logger logger = LogManager.getLogger(JettyRateLimiter.class);
	private static final String SSE_PATH = "/mcp/sse";

	private final Semaphore slots;
	private final int queueLength;
	private final AtomicInteger waiting = new AtomicInteger();

	public JettyRateLimiter(Handler handler, int maxConcurrent, int queueLength) {
		super(handler);
		// Fair, so waiting requests are let through in the order they arrived.
		this.slots = new Semaphore(maxConcurrent, true);
		this.queueLength = queueLength;
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		if (SSE_PATH.equals(Request.getPathInContext(request))) {
			return super.handle(request, response, callback);
		}
		// The timed form honours fairness, so a new request never overtakes one already waiting.
		if (!slots.tryAcquire(0, TimeUnit.SECONDS)) {
			// The request counts itself as a waiter before the check, so at most queueLength
			// requests ever block in acquire; when over the limit it takes its count back before
			// answering 429.
			if (waiting.incrementAndGet() > queueLength) {
				waiting.decrementAndGet();
				logger.warn("Too many requests; rejected {}", Request.getPathInContext(request));
				Response.writeError(request, response, callback, 429,
						"Too many requests: the concurrent request limit of your subscription and the request queue are full. Please retry later.");
				return true;
			}
			// The waiter count drops whether acquire returns or is interrupted, so an interrupted
			// wait leaves no place in the queue taken.
			try {
				slots.acquire();
			} finally {
				waiting.decrementAndGet();
			}
		}
		try {
			// From here the slot belongs to the callback, which releases it when the response
			// completes.
			if (super.handle(request, response, Callback.from(callback, (Runnable) slots::release))) {
				return true;
			}
		} catch (Exception e) {
			// A handler that throws gives the slot back here before the exception goes on.
			slots.release();
			throw e;
		}
		// A request left unhandled never completes the callback, so its slot is released here.
		slots.release();
		return false;
	}
}
