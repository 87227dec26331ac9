package net.jalrotro.utils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.jalrotro.generated.DataValue;
import net.jalrotro.generated.Price;
import net.jalrotro.generated.ZonedDateTime;

/**
 * Converts the cells of an upstream DataTable into text and into plain Java values.
 */
public class PojoMessageUtils {

    /**
     * The text of a cell as written in CSV: a price as a decimal, a timestamp as ISO text, an
     * empty cell as nothing
     *
     * @param value The cell
     * @return The cell's text
     */
    public static String dataValue2String(final DataValue value) {
        // No default: the switch has to name every case, so a new cell type must be added here and
        // in dataValue2Object alike.
        return switch (value.getDataTypeCase()) {
            case TEXT -> value.getText();
            case NUMBER -> Long.toString(value.getNumber());
            // Double.toString may use exponent form, e.g. 1.0E-5, unlike a price.
            case DECIMAL -> Double.toString(value.getDecimal());
            // toPlainString keeps prices out of exponent form: 5 of type 0 is 0.0000000005, 5 of
            // type 12 is 500.
            case PRICE -> toDecimal(value.getPrice()).toPlainString();
            case TIMESTAMP -> toIsoString(value.getTimestamp());
            case DATATYPE_NOT_SET -> "";
        };
    }

    /**
     * The value of a cell as written in JSON: a String, Long, Double, a BigDecimal for a price,
     * ISO text for a timestamp, null for an empty cell
     *
     * @param value The cell
     * @return The cell's value
     */
    public static Object dataValue2Object(final DataValue value) {
        return switch (value.getDataTypeCase()) {
            case TEXT -> value.getText();
            case NUMBER -> value.getNumber();
            case DECIMAL -> value.getDecimal();
            case PRICE -> toDecimal(value.getPrice());
            case TIMESTAMP -> toIsoString(value.getTimestamp());
            // An empty cell is null in JSON but an empty string in CSV.
            case DATATYPE_NOT_SET -> null;
        };
    }

    /**
     * A price is value x 10^(type - 10), shown with PriceCalcUtils.PLACES[type] decimals.
     */
    private static BigDecimal toDecimal(final Price price) {
        // Type must be 0 to 19. Types up to 10 already have scale PLACES[type]; above 10 the scale
        // only grows to 0, so setScale never has to round (2031300000 of type 3 is 203.1300000).
        return BigDecimal.valueOf(price.getValue(), 10 - price.getType()).setScale(PriceCalcUtils.PLACES[price.getType()]);
    }

    private static String toIsoString(final ZonedDateTime timestamp) {
        // An unknown zone id throws; the offset shown is the zone's own at that instant.
        return java.time.ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp.getEpochMs()), ZoneId.of(timestamp.getZone()))
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
