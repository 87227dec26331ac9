package net.jalrotro.types.tick;

/**
 * The int fields of one streamed tick, in the layout of its kind (field 0 is always the ms of day):
 * a quote is 0 ms of day, 1 bid size, 2 bid exchange, 3 bid price, 4 bid condition, 5 ask size,
 * 6 ask exchange, 7 ask price, 8 ask condition, 9 price type, 10 date; a trade is 0 ms of day,
 * 1 sequence, 2 size, 3 condition, 4 price, 5 exchange, 6 price type, 7 date.
 */
public class Tick implements Cloneable {
    protected int[] data;

    public Tick(int n) {
        data = new int[n];
    }

    /**
     * The live array, not a copy: writes through it change this tick.
     */
    public int[] data() {
        return data;
    }

    /**
     * The ms of day of the tick.
     */
    public int time() {
        return data[0];
    }

    public void setTime(int msOfDay) {
        data[0] = msOfDay;
    }

    /**
     * A copy of the same class with its own fields.
     */
    @Override
    public Tick clone() {
        try {
            Tick t = (Tick) super.clone();
            // super.clone is shallow; without this the copy would share its fields array with the
            // original.
            t.data = data.clone();
            return t;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the values of a contract's first row (the contract id, then one int per field).
     */
    public Tick readID(int[] row) {
        // Copies data.length ints after the id, so the row needs at least data.length + 1 ints.
        System.arraycopy(row, 1, data, 0, data.length);
        return this;
    }

    /**
     * Adds the changes of a later row of size ints (the contract id, then the changes of the first
     * size - 1 fields).
     */
    public Tick readID(int[] row, int size) {
        // Field i - 1 gets row[i]: size 3 adds row[1] to field 0 and row[2] to field 1; later
        // fields keep their values.
        for (int i = 1; i < size; i++) {
            data[i - 1] += row[i];
        }
        return this;
    }
}
