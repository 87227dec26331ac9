package net.jalrotro.enums;

/**
 * What a WebSocket client subscribes to.
 */
public enum ReqType {
    /**
     * The only two kinds a WebSocket client can subscribe to.
     */
    QUOTE, TRADE
}
