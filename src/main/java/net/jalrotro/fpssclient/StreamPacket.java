package net.jalrotro.fpssclient;

import net.jalrotro.enums.StreamMsgType;

/**
 * One slot of the client's ring buffer, refilled by {@link PacketStream#readCopy} for every packet:
 * the message type code, the payload buffer (its first len bytes are the payload) and the length.
 */
public class StreamPacket {
    private int msg;
    /**
     * The buffer is reused for every packet; bytes past len are left over from earlier packets.
     */
    private final byte[] data;
    private int len;

    public StreamPacket(int msg, byte[] data, int len) {
        this.msg = msg;
        this.data = data;
        this.len = len;
    }

    /**
     * The message type, or null when the code names no type.
     */
    public StreamMsgType msg() {
        // Decoded from the stored code on every call.
        return StreamMsgType.from(msg);
    }

    public byte[] data() {
        return data;
    }

    public int len() {
        return len;
    }

    /**
     * Package-private, so only code in this package refills the slot.
     */
    void set(int msg, int len) {
        this.msg = msg;
        this.len = len;
    }
}
