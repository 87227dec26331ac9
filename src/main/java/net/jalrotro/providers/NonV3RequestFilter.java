/*
 * Rejects requests before resource matching when the path lacks the v3/ prefix or when the request
 * carries any query parameter listed in V2_PARAMS. Either case gets HTTP 410 with a plain-text
 * message. For deprecated parameters, the message names each one with its replacement.
 */
package net.jalrotro.providers;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@PreMatching
@Provider
public class NonV3RequestFilter implements ContainerRequestFilter {

    private static final String DOCUMENTATION_MESSAGE =
            "Consult API v3 documentation for more information: https://docs.api.example/";

    private static final String UPGRADE_MESSAGE =
            "We have upgraded to API v3. Please use API v3 instead."
                    + " Update your endpoint URLs to /v3/* format. " + DOCUMENTATION_MESSAGE;

    private static final String BAD_QUERY_PARAM_MESSAGE =
            "We have upgraded to API v3. Please use API v3 query parameters instead. ";

    /**
     * Maps each deprecated parameter name to its replacement; values wrapped in asterisks mark
     * parameters with no one-to-one replacement.
     */
    private static final Map<String, String> V2_PARAMS = Map.ofEntries(
            Map.entry("annual_div", "annual_dividend"),
            Map.entry("exp", "expiration"),
            Map.entry("ivl", "interval"),
            Map.entry("perf_boost", "*unnecessary*"),
            Map.entry("pretty_time", "*unnecessary*"),
            Map.entry("rate", "rate_type"),
            Map.entry("root", "symbol"),
            Map.entry("rth", "*unnecessary*"),
            Map.entry("sec", "*path parameter*"),
            Map.entry("under_price", "stock_price"),
            Map.entry("use_csv", "format")
    );

    @Override
    public void filter(ContainerRequestContext requestContext) {

        String path = requestContext.getUriInfo().getPath();

        // Only paths beginning with v3/ pass, so even a bare v3 path without the trailing slash is
        // answered with 410.
        if (!path.startsWith("v3/")) {
            Response response = Response.status(Response.Status.GONE)
                    .entity(UPGRADE_MESSAGE)
                    .type("text/plain")
                    .build();
            requestContext.abortWith(response);
        }

        // Copied into a new set because retainAll below mutates it, and the request's own
        // parameter map must stay untouched.
        Set<String> input = new HashSet<>(requestContext.getUriInfo().getQueryParameters().keySet());

        // Keeps only the deprecated names; for ?root=X&exp=Y&format=csv the set becomes {root,
        // exp}.
        input.retainAll(V2_PARAMS.keySet());

        if (!input.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\nDeprecated query parameters:\n");
            for (String param : input) {
                // Each line reads as old -> new, such as root -> symbol; order follows HashSet
                // iteration, so it is not fixed.
                sb.append("\t").append(param).append(" -> ").append(V2_PARAMS.get(param)).append("\n");
            }
            sb.append(DOCUMENTATION_MESSAGE);
            Response response = Response.status(Response.Status.GONE)
                    .entity(BAD_QUERY_PARAM_MESSAGE + sb)
                    .type("text/plain")
                    .build();
            requestContext.abortWith(response);
        }
    }
}
