package net.jalrotro.enums;

/**
 * Security kinds; the code is the byte sent for it in contracts and full-stream requests.
 */
public enum SecType {
    /**
     * The order is the wire code: STOCK is 0 and RATE is 3.
     */
    STOCK, OPTION, INDEX, RATE;

    public int code() {
        return ordinal();
    }

    public static SecType from(int code) {
        // A code outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return values()[code];
    }
}
