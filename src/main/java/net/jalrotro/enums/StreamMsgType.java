package net.jalrotro.enums;

/**
 * The type byte of a stream packet. The server sends QUOTE, TRADE, OPEN_INTEREST and OHLCVC rows,
 * CONTRACT, REQ_RESPONSE and the connection messages; the client sends CREDENTIALS, PING, the
 * subscription requests and their REMOVE_ forms, and STOP.
 */
public enum StreamMsgType {
    CREDENTIALS(0), SESSION_TOKEN(1), METADATA(3), PING(10), ERROR(11), DISCONNECTED(12), RECONNECTED(13),
    CONTRACT(20), QUOTE(21), TRADE(22), OPEN_INTEREST(23), OHLCVC(24), START(30), STOP(32), REQ_RESPONSE(40),
    REMOVE_QUOTE(51), REMOVE_TRADE(52), REMOVE_OPEN_INTEREST(53);

    /**
     * 256 entries cover every unsigned byte; codes that no type uses stay null.
     */
    private static final StreamMsgType[] BY_CODE = new StreamMsgType[256];

    static {
        for (StreamMsgType t : values()) {
            // Codes must be unique and below 256, or a later type would overwrite an earlier one.
            BY_CODE[t.code] = t;
        }
    }

    private final int code;

    StreamMsgType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * The type with this code, or null for a code no type has.
     */
    public static StreamMsgType from(int code) {
        // Masking maps any int into 0 to 255, so -1 looks up 255, which is null.
        return BY_CODE[code & 0xFF];
    }
}
