package net.jalrotro.types.tick;

/**
 * A quote in the quote layout of {@link Tick}.
 */
public class QuoteTick extends Tick {

    /**
     * The number of fields sets the length; eleven give the full quote layout.
     */
    public QuoteTick(int... fields) {
        super(fields.length);
        System.arraycopy(fields, 0, data, 0, fields.length);
    }

    public int msOfDay() {
        return data[0];
    }
}
