package net.jalrotro.types.tick;

import net.jalrotro.generated.Price;

/**
 * A tick with one price. On its own it is a bare price at a time: 0 ms of day, 1 price,
 * 2 price type; subclasses name where their price is.
 */
public class PriceableTick extends Tick {

    /**
     * For subclasses with their own layout of n fields; TradeTick overrides price and priceType to
     * match its layout.
     */
    protected PriceableTick(int n) {
        super(n);
    }

    public PriceableTick(int msOfDay, int price, int priceType) {
        super(3);
        data[0] = msOfDay;
        data[1] = price;
        data[2] = priceType;
    }

    public int price() {
        return data[1];
    }

    public int priceType() {
        return data[2];
    }

    /**
     * Reads through price() and priceType(), so a subclass's overrides decide which fields are
     * sent.
     */
    public Price priceMessage() {
        return Price.newBuilder().setValue(price()).setType(priceType()).build();
    }
}
