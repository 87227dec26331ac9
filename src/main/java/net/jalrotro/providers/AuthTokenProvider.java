package net.jalrotro.providers;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.UUID;

import net.jalrotro.auth.AuthException;
import net.jalrotro.generated.AuthToken;

/**
 * Holds the session id from sign-in; every upstream request carries it as its auth token.
 */
@ApplicationScoped
public class AuthTokenProvider {

    /**
     * volatile, so a session id set on sign-in is seen by the request threads that read it
     * afterwards.
     */
    private volatile UUID sessionId;

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public AuthToken getAuthToken() throws AuthException {
        // Before sign-in, or after a null is set, every upstream call fails here.
        if (sessionId == null) {
            throw new AuthException("Not signed in: no session. Please restart the terminal.");
        }
        return AuthToken.newBuilder().setSessionUuid(sessionId.toString()).build();
    }
}
