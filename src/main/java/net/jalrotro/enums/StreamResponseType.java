package net.jalrotro.enums;

/**
 * The server's answer to a subscription request, sent in REQ_RESPONSE after the request id.
 */
public enum StreamResponseType {
    SUBSCRIBED, ERROR, MAX_STREAMS_REACHED, INVALID_PERMS;

    /**
     * The response with this code (its ordinal), or null for an unknown code.
     */
    public static StreamResponseType from(short code) {
        // Codes 0 to 3; any other code gives null, not a default.
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
