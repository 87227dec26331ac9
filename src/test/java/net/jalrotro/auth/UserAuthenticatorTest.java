/*
 * Checks UserAuthenticator.authenticate against an AuthStandIn that reads the accounts file in
 * stubs/data. A correct sign-in returns a SessionInfoV3 with a session id and the user's plans. A
 * wrong password throws an AuthException that is not retryable, and a null password throws
 * IllegalArgumentException. When no server is running, the AuthException is retryable.
 */
package net.jalrotro.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;

import net.jalrotro.enums.AccountType;
import net.jalrotro.generated.AuthRequest;
import net.jalrotro.generated.SessionInfoV3;

import org.junit.jupiter.api.Test;

import standin.AuthStandIn;

class UserAuthenticatorTest {
    /**
     * AuthRequest is filled through its public fields, since it has no constructor that takes
     * them.
     */
    private static AuthRequest request(String email, String password) {
        AuthRequest request = new AuthRequest();
        request.email = email;
        request.password = password;
        return request;
    }

    @Test
    void signsInThroughTheAuthServer() throws Exception {
        AuthStandIn standIn = new AuthStandIn(InetAddress.getByName("127.0.0.3"), Path.of("stubs", "data", "accounts.csv"));
        standIn.start();
        try {
            UserAuthenticator authenticator = new UserAuthenticator();
            SessionInfoV3 session = authenticator.authenticate(request("pro@example.com", "pro-pass"));
            // Only checks that a session id is present, not its value.
            assertNotNull(session.sessionId);
            assertEquals("pro@example.com", session.user.email);
            assertEquals(List.of(AccountType.PRO, AccountType.PRO, AccountType.STANDARD, AccountType.VALUE),
                    List.of(session.user.stockSubscription, session.user.optionsSubscription,
                            session.user.indicesSubscription, session.user.interestRateSubscription));
            // The created field comes back as a long and must equal the number given here.
            assertEquals(1735689600000L, session.user.created);

            AuthException wrong = assertThrows(AuthException.class,
                    () -> authenticator.authenticate(request("pro@example.com", "wrong")));
            assertTrue(wrong.getMessage().startsWith("Invalid email or password"));
            // A refused login is final, so it is marked as not retryable.
            assertFalse(wrong.isRetryable());
            // A null password is rejected with IllegalArgumentException instead of AuthException.
            assertThrows(IllegalArgumentException.class, () -> authenticator.authenticate(request("pro@example.com", null)));
        } finally {
            standIn.stop();
        }
    }

    @Test
    void unreachableAuthServerIsRetryable() {
        // This test starts no server, so the connection fails, and such a failure is marked
        // retryable.
        AuthException e = assertThrows(AuthException.class,
                () -> new UserAuthenticator().authenticate(request("pro@example.com", "pro-pass")));
        assertTrue(e.isRetryable());
    }
}
