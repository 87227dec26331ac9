/*
 * Builds contracts from fields with the read methods or from wire bytes with fromBytes, and turns
 * them back into bytes with toBytes. Each read call resets every field and drops any kept bytes,
 * and fromBytes decodes through read. As a result, toBytes returns copied wire bytes only while no
 * read call has followed the fromBytes that kept them. Equality and hashing use the decoded fields
 * alone.
 */
package net.jalrotro.fpssclient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.jalrotro.enums.SecType;

/**
 * A streamed security. Its bytes are the root length, the root in ASCII and the security type code;
 * an option adds its expiration (int, yyyyMMdd), its right ('C' or 'P') and its strike (int).
 */
public class Contract {
    public SecType sec;
    public String root;
    private int exp;
    private int strike;
    private boolean isCall;
    private final boolean keepBytes;
    private byte[] bytes;

    public Contract() {
        this(false);
    }

    /**
     * @param keepBytes whether fromBytes keeps a copy of the bytes it read, which toBytes then
     *                  returns instead of encoding the fields again
     */
    public Contract(boolean keepBytes) {
        this.keepBytes = keepBytes;
    }

    public Contract read(String root, SecType sec) {
        this.root = root;
        this.sec = sec;
        exp = 0;
        strike = 0;
        isCall = false;
        // Dropping kept bytes here stops toBytes from returning bytes that no longer match the
        // fields just set.
        bytes = null;
        return this;
    }

    public Contract read(String root, int expiration, int strike, boolean isCall) {
        read(root, SecType.OPTION);
        this.exp = expiration;
        this.strike = strike;
        this.isCall = isCall;
        return this;
    }

    public byte[] toBytes() {
        if (bytes != null) {
            return bytes;
        }
        byte[] r = root.getBytes(StandardCharsets.US_ASCII);
        // The size is 1 length byte, the root and 1 type byte, plus 4 + 1 + 4 = 9 for an option;
        // an option on "SPY" takes 2 + 3 + 9 = 14 bytes.
        ByteBuffer b = ByteBuffer.allocate(2 + r.length + (sec == SecType.OPTION ? 9 : 0));
        b.put((byte) r.length).put(r).put((byte) sec.code());
        if (sec == SecType.OPTION) {
            b.putInt(exp).put((byte) (isCall ? 'C' : 'P')).putInt(strike);
        }
        return b.array();
    }

    public Contract fromBytes(byte[] data, int off, int len) {
        ByteBuffer b = ByteBuffer.wrap(data, off, len);
        // The length byte is read as a signed byte, so it decodes roots of up to 127 bytes.
        byte[] r = new byte[b.get()];
        b.get(r);
        String root = new String(r, StandardCharsets.US_ASCII);
        SecType sec = SecType.from(b.get());
        if (sec == SecType.OPTION) {
            int exp = b.getInt();
            boolean call = b.get() == 'C';
            read(root, exp, b.getInt(), call);
        } else {
            read(root, sec);
        }
        // The copy comes after read, which would clear it, and is taken so that later writes to
        // data do not change it.
        if (keepBytes) {
            bytes = new byte[len];
            System.arraycopy(data, off, bytes, 0, len);
        }
        return this;
    }

    public int getExp() {
        return exp;
    }

    public int getStrike() {
        return strike;
    }

    public boolean isCall() {
        return isCall;
    }

    @Override
    public boolean equals(Object o) {
        // keepBytes and the kept bytes are left out, so a decoded contract equals one built from
        // the same fields.
        return o instanceof Contract c && sec == c.sec && Objects.equals(root, c.root) && exp == c.exp
                && strike == c.strike && isCall == c.isCall;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sec, root, exp, strike, isCall);
    }

    @Override
    public String toString() {
        return sec == SecType.OPTION ? sec + " " + root + " " + exp + " " + strike + (isCall ? " C" : " P") : sec + " " + root;
    }
}
