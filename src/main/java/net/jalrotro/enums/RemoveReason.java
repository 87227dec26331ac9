package net.jalrotro.enums;

/**
 * Why the server disconnected the client, sent as a short in DISCONNECTED.
 */
public enum RemoveReason {
    /**
     * The order fixes the codes, from UNSPECIFIED at 0 to TIMED_OUT at 7.
     */
    UNSPECIFIED, INVALID_CREDENTIALS, GENERAL_VALIDATION_ERROR, ACCOUNT_ALREADY_CONNECTED, TOO_MANY_REQUESTS,
    FREE_ACCOUNT, SERVER_RESTARTING, TIMED_OUT;

    /**
     * The reason with this code (its ordinal); an unknown code is UNSPECIFIED.
     */
    public static RemoveReason from(short code) {
        // Negative and too-large codes both fall back to UNSPECIFIED.
        return code >= 0 && code < values().length ? values()[code] : UNSPECIFIED;
    }
}
