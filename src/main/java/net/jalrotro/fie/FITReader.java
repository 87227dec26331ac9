package net.jalrotro.fie;

/**
 * Reads FIT rows: each byte holds two 4-bit codes, high half first. Codes 0 to 9 are decimal
 * digits, 0xC is a minus sign before the digits, 0xA ends a field and 0xB ends the row; an empty
 * field is 0. The first field of a row is the contract id. In a contract's first row of a kind the
 * fields after the id are the values of its tick; in a later row they are the changes to add to
 * them, and the changes left off the end of the row are 0.
 */
public class FITReader {
    public static final int FIELD = 0xA;
    public static final int END = 0xB;
    public static final int MINUS = 0xC;

    private byte[] data;
    private int pos;
    private int end;

    public void open(byte[] data, int off, int len) {
        this.data = data;
        // pos and end count 4-bit codes, two per byte, so byte offsets are doubled: off 3, len 2
        // reads codes 6 to 9.
        this.pos = off * 2;
        this.end = (off + len) * 2;
    }

    /**
     * Reads the next row into out and returns how many ints it wrote.
     */
    public int readChanges(int[] out) {
        // out must have room for every field of the row; nothing here checks its length.
        int n = 0;
        int value = 0;
        boolean negative = false;
        while (pos < end) {
            // An even pos reads the high half of its byte, an odd pos the low half.
            int code = (data[pos / 2] >> (pos % 2 == 0 ? 4 : 0)) & 0xF;
            pos++;
            if (code < 10) {
                value = value * 10 + code;
            } else if (code == MINUS) {
                negative = true;
            } else {
                // Any code that is not a digit or MINUS closes the field; only FIELD keeps the row
                // going. Codes 1, 2, A, C, 5, B give [12, -5] and return 2.
                out[n++] = negative ? -value : value;
                if (code != FIELD) {
                    return n;
                }
                value = 0;
                negative = false;
            }
        }
        // pos is kept between calls, so the next call goes on from here. At end of data, a field
        // not yet closed is dropped.
        return n;
    }
}
