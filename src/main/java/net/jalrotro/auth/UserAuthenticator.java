/*
 * Sends an AuthRequest as JSON to a terminal login endpoint and turns the reply into a
 * SessionInfoV3, or into an AuthException whose message depends on the status code. Each instance
 * holds one HTTP client, one endpoint URI and one ObjectMapper, set either by the public
 * constructor or by a package-private one that takes a client and URI from the caller. Marked
 * @Singleton, so an injector honoring that annotation shares one instance and its client across
 * callers.
 */
package net.jalrotro.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.jalrotro.generated.AuthRequest;
import net.jalrotro.generated.SessionInfoV3;
import net.jalrotro.provider.ObjectMapperResolver;

import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// authenticates users against the auth server
@Singleton
public class UserAuthenticator {
    private static final Logger logger = LogManager.getLogger(UserAuthenticator.class);
    private static final String TERMINAL_KEY = "YOUR_TERMINAL_KEY";

    private final CloseableHttpClient httpClient;
    private final URI nexusAuthUrl;
    private final ObjectMapper mapper = new ObjectMapperResolver().getContext(UserAuthenticator.class);

    public UserAuthenticator() throws URISyntaxException {
        this.httpClient = HttpClients.createDefault();
        nexusAuthUrl = new URI("https://auth-api.vendor.example/identity/terminal/auth_user");
    }

    /**
     * Lets code in the same package supply its own client and endpoint in place of the defaults.
     */
    UserAuthenticator(CloseableHttpClient client, URI nexusAuthUrl) {
        this.httpClient = client;
        this.nexusAuthUrl = nexusAuthUrl;
    }


    /**
     * Authenticates the user with the given authRequest.
     * @param authRequest the auth request containing the email and password
     * @return the session info for the user
     * @throws AuthException if authentication fails or the auth server cannot be reached
     * @throws IllegalArgumentException if the auth request is missing email or password
     */
    public SessionInfoV3 authenticate(AuthRequest authRequest) throws AuthException {
        // Rejects missing fields with an IllegalArgumentException rather than AuthException, so
        // callers catching only AuthException see it propagate; empty strings pass this check.
        if ( authRequest == null || authRequest.email == null || authRequest.password == null ) {
            logger.debug("Missing email or password field");
            throw new IllegalArgumentException("Missing email or password field");
        }

        String authRequestJson;
        try {
            authRequestJson = mapper.writeValueAsString(authRequest);
        } catch (JsonProcessingException e) {
            logger.debug(e);
            throw new AuthException("Internal error, please contact support. Failed to serialize auth request: "+e.getMessage());
        }
        HttpEntity entity = EntityBuilder.create()
                .setText(authRequestJson)
                .setContentType(ContentType.APPLICATION_JSON)
                .build();
        ClassicHttpRequest httpPost = ClassicRequestBuilder.post(nexusAuthUrl)
                .setEntity(entity)
                .setHeader("TD-TERMINAL-KEY", TERMINAL_KEY)
                .setHeader("Accept", "application/json")
                .build();

        final ClassicHttpResponse authResponse;
        try {
            // Only an IOException from the call is turned into an AuthException, here built with a
            // true flag, unlike the other AuthExceptions thrown in this method.
            authResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            logger.debug(e);
            throw new AuthException("Error contacting auth server. Please check your internet connection, and restart the terminal. Error: "+e.getMessage(), true);
        }
        int code = authResponse.getCode();
        logger.debug("Got {} from nexus", code);
        // A 200 yields a session; a 401 or 404 yields the bad-credentials message whatever the
        // body says; any other code, for example 500 with body "boom", ends in "Internal auth
        // error. Please contact support. Error: boom".
        switch (code) {
            case 200:
                try {
                    // The body is read as bytes and handed straight to the mapper; a read or parse
                    // failure becomes the "Internal error parsing" AuthException.
                    final byte[] sessionInfoJson = EntityUtils.toByteArray(authResponse.getEntity());
                    // get sessionId from authResponse
                    SessionInfoV3 sessionInfo = mapper.readValue(sessionInfoJson, SessionInfoV3.class);
                    logger.debug("Got session ID for {}", sessionInfo.user.email);
                    return sessionInfo;
                } catch (IOException e) {
                    logger.debug(e);
                    throw new AuthException("Internal error parsing the response from the auth server. Please contact support: "+e.getMessage());
                }
            case 401, 404:
                String body;
                try {
                    // The body is read only for the debug log; a failure reading it replaces the
                    // credentials message with an internal-error one.
                    body = EntityUtils.toString(authResponse.getEntity());
                    logger.debug("Nexus response: {}", body);
                } catch (Exception e) {
                    logger.debug(e);
                    throw new AuthException("Internal error processing the response from the auth server. Please contact support. Error: "+e.getMessage());
                }
                throw new AuthException("Invalid email or password. Please check the credentials file, and try again.");
            default:
                try {
                    // body was declared in the 401/404 case, but all cases share one switch block,
                    // so it is in scope here; it is assigned again before use, as definite
                    // assignment requires.
                    body = EntityUtils.toString(authResponse.getEntity());
                    logger.debug("Nexus response: {}", body);
                } catch (Exception e) {
                    logger.debug(e);
                    throw new AuthException("Internal auth error. Please contact support. Error: "+e.getMessage());
                }
                throw new AuthException("Internal auth error. Please contact support. Error: "+body);
        }
    }
}
