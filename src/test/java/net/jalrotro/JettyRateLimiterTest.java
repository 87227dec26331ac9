/*
 * Puts JettyRateLimiter, built with arguments 1 and 1, in front of a handler that blocks until a
 * latch is released. One request holds the slot, a second waits, a third gets 429, and the SSE
 * path passes anyway; after release the held and waiting requests both finish with 200 and a fresh
 * one succeeds.
 */
package net.jalrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.Test;

class JettyRateLimiterTest {

    @Test
    void runsTheLimitQueuesInOrderAndRefusesTheRest() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Counted down once the first request is inside the handler, so the test knows the slot is
        // taken before sending the second.
        CountDownLatch entered = new CountDownLatch(1);
        Handler blocking = new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                // Every request but the SSE stream waits until released.
                if (!Request.getPathInContext(request).equals("/mcp/sse")) {
                    entered.countDown();
                    release.await();
                }
                // A 200 written through writeError simply ends each request with a short body.
                Response.writeError(request, response, callback, 200, "done");
                return true;
            }
        };
        // Port 0 asks for any free port; the real one is read back from the connector below.
        Server server = new Server(0);
        server.setHandler(new JettyRateLimiter(blocking, 1, 1));
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpClient client = HttpClient.newHttpClient();
            CompletableFuture<HttpResponse<String>> running = send(client, base + "/v3/a");
            entered.await();
            CompletableFuture<HttpResponse<String>> waiting = send(client, base + "/v3/b");
            // Gives the second request time to reach the limiter and queue before the third
            // arrives, so the third is the one refused.
            Thread.sleep(300);
            HttpResponse<String> refused = send(client, base + "/v3/c").get();
            assertEquals(429, refused.statusCode());
            // The SSE stream takes no slot, so it passes while the limit is reached.
            assertEquals(200, send(client, base + "/mcp/sse").get().statusCode());
            release.countDown();
            assertEquals(200, running.get().statusCode());
            assertEquals(200, waiting.get().statusCode());
            // Shows the slot and the queue are freed once both earlier requests complete.
            assertEquals(200, send(client, base + "/v3/d").get().statusCode());
        } finally {
            server.stop();
        }
    }

    private static CompletableFuture<HttpResponse<String>> send(HttpClient client, String url) {
        return client.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
