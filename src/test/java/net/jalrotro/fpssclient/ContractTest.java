/*
 * Checks that a Contract survives toBytes and fromBytes with equal value, hash and bytes, both at
 * an offset inside a larger array and from index 0. It also checks that the security type and the
 * call flag take part in equality. The final steps show why equals and hashCode must agree: a
 * HashMap entry put under one instance is removed by a separately built equal contract.
 */
package net.jalrotro.fpssclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.jalrotro.enums.SecType;

import org.junit.jupiter.api.Test;

class ContractTest {

    @Test
    void bytesOfStockAndOptionReadBackEqual() {
        Contract stock = new Contract().read("AAPL", SecType.STOCK);
        Contract option = new Contract().read("AAPL", 20250620, 200000, false);
        for (Contract c : new Contract[] {stock, option}) {
            // The 4 spare leading bytes make fromBytes start at a nonzero offset, with a length
            // that leaves out the prefix.
            byte[] framed = new byte[c.toBytes().length + 4];
            System.arraycopy(c.toBytes(), 0, framed, 4, c.toBytes().length);
            Contract back = new Contract(true).fromBytes(framed, 4, framed.length - 4);
            assertEquals(c, back);
            assertEquals(c.hashCode(), back.hashCode());
            assertArrayEquals(c.toBytes(), back.toBytes());
        }
        Contract back = new Contract().fromBytes(option.toBytes(), 0, option.toBytes().length);
        assertEquals(20250620, back.getExp());
        assertEquals(200000, back.getStrike());
        assertEquals(SecType.OPTION, back.sec);
        assertTrue(!back.isCall() && back.root.equals("AAPL"));
        assertNotEquals(stock, new Contract().read("AAPL", SecType.INDEX));
        assertNotEquals(option, new Contract().read("AAPL", 20250620, 200000, true));

        // Subscriptions are keyed by contracts built anew from each WebSocket request.
        Map<Contract, Contract> active = new HashMap<>();
        active.put(option, option);
        active.remove(new Contract().read("AAPL", 20250620, 200000, false));
        assertTrue(active.isEmpty());
    }
}
