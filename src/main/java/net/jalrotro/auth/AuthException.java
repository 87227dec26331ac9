package net.jalrotro.auth;

/**
 * A failed sign-in; the message is shown to the user. Retryable failures (the auth server could
 * not be reached) may succeed when tried again.
 */
public class AuthException extends Exception {
    /**
     * Fixed at construction.
     */
    private final boolean retryable;

    public AuthException(String message) {
        // Without the flag, a failure is not retryable.
        this(message, false);
    }

    public AuthException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
