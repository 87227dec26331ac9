package net.jalrotro.types;

import java.math.BigDecimal;

/**
 * A price: value x 10^(type - 10). Prices of different types compare by what they are worth.
 */
public record Price(int value, int type) implements Comparable<Price> {

    @Override
    public int compareTo(Price o) {
        // BigDecimal.compareTo ignores scale, so 150 of type 8 and 15 of type 9 (both 1.5) compare
        // equal.
        return BigDecimal.valueOf(value, 10 - type).compareTo(BigDecimal.valueOf(o.value, 10 - o.type));
    }

    public net.jalrotro.generated.Price toPriceMessage() {
        return net.jalrotro.generated.Price.newBuilder().setValue(value).setType(type).build();
    }
}
