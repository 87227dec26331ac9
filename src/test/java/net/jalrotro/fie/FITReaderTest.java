/*
 * Checks that FITReader decodes rows built by StreamingStandIn.fitRow: a first row in full, read
 * at an offset, and then a later row of differences that Tick.readID adds to the earlier values.
 */
package net.jalrotro.fie;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.jalrotro.types.tick.Tick;

import org.junit.jupiter.api.Test;

import standin.StreamingStandIn;

class FITReaderTest {

    @Test
    void firstAndLaterRowsReadBackIntoTick() {
        FITReader reader = new FITReader();
        int[] alloc = new int[32];
        // A first row in full: id 12, then a trade tick.
        int[] first = {12, 34200210, 1001, 100, 0, 20313, 57, 8, 20250606};
        byte[] row = StreamingStandIn.fitRow(first, first.length);
        byte[] packet = new byte[row.length + 3];
        // The row is copied to offset 3 so that the test shows open() uses the offset it is given.
        System.arraycopy(row, 0, packet, 3, row.length);
        reader.open(packet, 3, row.length);
        int size = reader.readChanges(alloc);
        assertEquals(first.length, size);
        // Tick gets one slot fewer than the row, because the first value is the id.
        Tick tick = new Tick(size - 1).readID(alloc);
        assertArrayEquals(Arrays.copyOfRange(first, 1, first.length), tick.data());

        // A later row holds changes, negative ones too, and leaves off the unchanged fields at the end.
        int[] later = {12, 630, 1, -50, 0, -11, -56};
        row = StreamingStandIn.fitRow(later, later.length);
        reader.open(row, 0, row.length);
        size = reader.readChanges(alloc);
        assertEquals(later.length, size);
        tick.readID(alloc, size);
        // Each change is added to the earlier value, for example 34200210+630=34200840,
        // 1001+1=1002, 100-50=50, 20313-11=20302, 57-56=1; the last two fields were left off, so
        // they keep their earlier values.
        assertArrayEquals(new int[] {34200840, 1002, 50, 0, 20302, 1, 8, 20250606}, tick.data());
    }
}
