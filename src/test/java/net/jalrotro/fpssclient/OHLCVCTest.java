package net.jalrotro.fpssclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class OHLCVCTest {

    /** A trade tick: ms of day, sequence, size, condition, price, exchange, price type, date. */
    private static int[] trade(int ms, int size, int price, int type) {
        return new int[] {ms, 0, size, 0, price, 1, type, 20250606};
    }

    @Test
    void followsRunOfTrades() {
        // id, ms of day, open, high, low, close, volume, count, price type, date
        OHLCVC o = new OHLCVC(new int[] {3, 34200000, 445, 460, 440, 452, 120, 30, 8, 20250606});
        o.processTrade(trade(34200500, 10, 462, 8));
        o.processTrade(trade(34200600, 5, 438, 8));
        o.processTrade(trade(34200700, 1, 450, 8));
        // High 462 and low 438 come from the new trades, volume 120 + 10 + 5 + 1 = 136 and count
        // 30 + 3 = 33.
        assertArrayEquals(new int[] {34200000, 445, 462, 438, 450, 136, 33, 8, 20250606}, o.tick().data());
        // A trade in a finer price type brings the bar to that type: 4.455 at type 7.
        o.processTrade(trade(34200800, 4, 4455, 7));
        // Each earlier price gains a digit, so 445 at type 8 becomes 4450 at type 7.
        assertArrayEquals(new int[] {34200000, 4450, 4620, 4380, 4455, 140, 34, 7, 20250606}, o.tick().data());
        // A coarser trade is brought to the bar's type: 4.70 at type 8 is 4700 at type 7.
        o.processTrade(trade(34200900, 1, 470, 8));
        assertArrayEquals(new int[] {34200000, 4450, 4700, 4380, 4700, 141, 35, 7, 20250606}, o.tick().data());

        // The first trade of an empty bar opens it.
        OHLCVC empty = new OHLCVC(new int[] {4, 34200000, 0, 0, 0, 0, 0, 0, 0, 20250606});
        // A zero count marks the bar as empty, so the first trade sets open, high and low instead
        // of being compared with 0.
        empty.processTrade(trade(34200100, 7, 20313, 8));
        empty.processTrade(trade(34200200, 3, 20310, 8));
        assertArrayEquals(new int[] {34200000, 20313, 20313, 20310, 20310, 10, 2, 8, 20250606}, empty.tick().data());
    }
}
