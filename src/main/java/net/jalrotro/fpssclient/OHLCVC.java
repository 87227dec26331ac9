package net.jalrotro.fpssclient;

import net.jalrotro.types.tick.Tick;

/**
 * The day's open, high, low, close, volume and count of one contract, taken from its first OHLCVC
 * row and moved by each trade after it. Tick layout: 0 ms of day, 1 to 4 open/high/low/close,
 * 5 volume, 6 count, 7 price type, 8 date.
 */
public class OHLCVC {
    private final Tick tick = new Tick(9);

    /**
     * @param row a decoded OHLCVC row: the contract id, then the fields of the tick layout
     */
    public OHLCVC(int[] row) {
        tick.readID(row);
    }

    /**
     * Moves the bar by one trade (tick layout of a trade: 0 ms of day, 2 size, 4 price,
     * 6 price type). The first trade of an empty bar opens it; a trade in another price type
     * brings the bar and the trade to the finer of the two types.
     */
    public void processTrade(int[] trade) {
        int[] d = tick.data();
        int price = trade[4];
        // A count of 0 means the bar has had no trade yet; only this branch sets the open, and it
        // takes the trade's price type.
        if (d[6] == 0) {
            d[7] = trade[6];
            d[1] = d[2] = d[3] = price;
        } else if (trade[6] != d[7]) {
            // The smaller type is the finer one; each step down multiplies by 10, so a price of
            // 125 moved from type 3 to type 1 becomes 12500.
            int type = Math.min(trade[6], d[7]);
            for (int i = 1; i <= 4; i++) {
                d[i] = changeType(d[i], d[7], type);
            }
            price = changeType(price, trade[6], type);
            d[7] = type;
        }
        d[2] = Math.max(d[2], price);
        d[3] = Math.min(d[3], price);
        d[4] = price;
        // Volume adds the trade's size; the count rises by one per trade.
        d[5] += trade[2];
        d[6]++;
    }

    public Tick tick() {
        return tick;
    }

    private static int changeType(int price, int from, int to) {
        // Only scales up: when to is not below from, the price comes back unchanged.
        for (int i = to; i < from; i++) {
            price *= 10;
        }
        return price;
    }
}
