package net.jalrotro.utils;

import net.jalrotro.types.tick.PriceableTick;

/**
 * Prices are ints with a price type t (0 to 19): the value is price x 10^(t - 10), shown with
 * PLACES[t] decimals.
 */
public class PriceCalcUtils {
    /**
     * PLACES[t] is 10 - t down to 0 at type 10; types above 10 are whole numbers.
     */
    public static final int[] PLACES = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Reaches 1e10, so getPriceDouble takes types 0 to 20 and places may be 0 to 10.
     */
    private static final double[] POW10 = {1, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10};

    public static double getPriceDouble(int price, int type) {
        // E.g. 2031300000 of type 3 is 2031300000 / 1e7 = 203.13; type 12 multiplies by 100.
        return type < 10 ? price / POW10[10 - type] : price * POW10[type - 10];
    }

    /**
     * Appends value rounded to places decimals, e.g. 12.5 with 2 places as 12.50.
     */
    public static void fmtPrice(StringBuilder sb, double value, int places) {
        // The sign is handled apart, so -0.004 with 2 places prints 0.00, not -0.00.
        long scaled = Math.round(Math.abs(value) * POW10[places]);
        long unit = (long) POW10[places];
        if (value < 0 && scaled != 0) {
            sb.append('-');
        }
        sb.append(scaled / unit);
        if (places > 0) {
            String frac = Long.toString(scaled % unit);
            sb.append('.');
            // Pads the fraction with leading zeros: 12.05 with 2 places is scaled 1205, fraction
            // "5", written 12.05.
            for (int i = frac.length(); i < places; i++) {
                sb.append('0');
            }
            sb.append(frac);
        }
    }

    /**
     * The value as a bare price: 0 is price 0 of type 0 (no price); any other value takes the finest
     * price type from 1 up whose rounded price fits in an int, e.g. 203.13 is 2031300000 of type 3.
     */
    public static PriceableTick priceableTickFromDouble(double value) {
        if (value == 0) {
            return new PriceableTick(0, 0, 0);
        }
        // From finest to coarsest; type 0 is never chosen for a non-zero value, so 0 of type 0
        // keeps meaning no price. Type 19 is returned whatever the size.
        for (int type = 1; ; type++) {
            long price = Math.round(type < 10 ? value * POW10[10 - type] : value / POW10[type - 10]);
            if (Math.abs(price) <= Integer.MAX_VALUE || type == PLACES.length - 1) {
                return new PriceableTick(0, (int) price, type);
            }
        }
    }
}
