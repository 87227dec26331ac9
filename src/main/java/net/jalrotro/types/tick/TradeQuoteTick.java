package net.jalrotro.types.tick;

/**
 * A trade with the quote in force at its time: the trade's fields followed by the quote's.
 */
public class TradeQuoteTick extends TradeTick {

    public TradeQuoteTick(TradeTick trade, QuoteTick quote) {
        // The trade fields come first, so the trade getters still read them; quote field k sits at
        // trade length + k, e.g. 8 + k.
        super(concat(trade.data(), quote.data()));
    }

    private static int[] concat(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
