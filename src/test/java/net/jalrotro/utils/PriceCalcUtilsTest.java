/*
 * Checks that a price integer and its type format as the decimal the type implies, through
 * getPriceDouble and fmtPrice with PLACES[type] places.
 */
package net.jalrotro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PriceCalcUtilsTest {

    private static String fmt(int price, int type) {
        StringBuilder sb = new StringBuilder();
        PriceCalcUtils.fmtPrice(sb, PriceCalcUtils.getPriceDouble(price, type), PriceCalcUtils.PLACES[type]);
        return sb.toString();
    }

    @Test
    void pricesFormatForTheirType() {
        // Type 8 gives two places, 7 three and 6 four; type 10 prints the integer unchanged, and
        // type 12 scales by 100, so 5 gives "500".
        assertEquals("203.12", fmt(20312, 8));
        assertEquals("0.01", fmt(1, 8));
        assertEquals("2.50", fmt(250, 8));
        assertEquals("-2.50", fmt(-250, 8));
        assertEquals("4.505", fmt(4505, 7));
        assertEquals("1.2345", fmt(12345, 6));
        assertEquals("123", fmt(123, 10));
        assertEquals("500", fmt(5, 12));
        assertEquals(203.12, PriceCalcUtils.getPriceDouble(20312, 8));
    }
}
