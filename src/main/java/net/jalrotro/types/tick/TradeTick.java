package net.jalrotro.types.tick;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.jalrotro.types.Price;

/**
 * A trade in the trade layout of {@link Tick}. What its condition code means is read from the table
 * trade_conditions.csv beside this class; a code the table lacks has none of its flags.
 */
public class TradeTick extends PriceableTick {
    /** 9:30 and 16:00, the regular session in ms of day. */
    private static final int OPEN_MS = 34200000;
    private static final int CLOSE_MS = 57600000;
    /** Per condition code: cancel, last (Y, N or C), volume, seller. */
    private static final Map<Integer, String[]> CONDITIONS = new HashMap<>();
    /**
     * A code missing from the table: not a cancel, "-" so neither last-price flag, no volume, not
     * seller's option.
     */
    private static final String[] NONE = {"N", "-", "N", "N"};

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TradeTick.class.getResourceAsStream("trade_conditions.csv"), StandardCharsets.UTF_8))) {
            // Comment lines and the header line starting with "code" are skipped; columns 0 and 2
            // to 5 are read, column 1 is not. A later row with the same code replaces the earlier
            // one.
            in.lines().filter(l -> !l.startsWith("#") && !l.startsWith("code")).forEach(l -> {
                String[] f = l.split(",");
                CONDITIONS.put(Integer.parseInt(f[0]), new String[] {f[2], f[3], f[4], f[5]});
            });
        } catch (IOException e) {
            // Any failure here, including a missing table or a code that is not an int, stops the
            // class from loading.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fields in the trade layout; a TradeQuoteTick passes a longer array with the quote's fields
     * after them.
     */
    public TradeTick(int... fields) {
        super(fields.length);
        System.arraycopy(fields, 0, data, 0, fields.length);
    }

    private String condition(int column) {
        // The condition code is field 3 of the trade layout.
        return CONDITIONS.getOrDefault(data[3], NONE)[column];
    }

    public int msOfDay() {
        return data[0];
    }

    public int size() {
        return data[2];
    }

    @Override
    public int price() {
        return data[4];
    }

    @Override
    public int priceType() {
        return data[6];
    }

    /**
     * A comparable Price, so trades with different price types order by worth.
     */
    public Price getPrice() {
        return new Price(price(), priceType());
    }

    public net.jalrotro.generated.Price getPriceMessage() {
        return priceMessage();
    }

    /** The trade cancels an earlier one. */
    public boolean isCancelled() {
        return condition(0).equals("Y");
    }

    /** The condition never sets the last price. */
    public boolean tradeConditionNoLast() {
        return condition(1).equals("N");
    }

    /** The condition always sets the last price (not only when the trade is the latest). */
    public boolean priceConditionSetLast() {
        return condition(1).equals("Y");
    }

    /** The size adds to the volume. */
    public boolean isIncrementalVolume() {
        return condition(2).equals("Y");
    }

    /** The trade is at or after 9:30 and before 16:00. */
    public boolean regularTradingHours() {
        return data[0] >= OPEN_MS && data[0] < CLOSE_MS;
    }

    /** A seller's-option sale. */
    public boolean isSeller() {
        return condition(3).equals("Y");
    }
}
