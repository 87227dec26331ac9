package net.jalrotro.fpssclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jalrotro.enums.StreamMsgType;

/**
 * Packet framing of the stream socket: one unsigned length byte, one message type byte, then that
 * many payload bytes, so a payload fits the 256-byte buffer of a {@link StreamPacket}.
 */
public class PacketStream {
    private final DataInputStream in;
    private final OutputStream out;

    public PacketStream(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = out;
    }

    /**
     * Writes the first len bytes of data as one packet of the given type. Synchronized because
     * the ping timer and the request senders share the stream.
     */
    public synchronized void write(StreamMsgType type, byte[] data, int len) throws IOException {
        // The length must fit one unsigned byte, so 255 bytes is the most a payload can hold.
        if (len > 255) {
            throw new IOException("Packet payload of " + len + " bytes is over 255 bytes");
        }
        // Header and payload go out in one write, and write is synchronized, so packets never
        // interleave.
        byte[] packet = new byte[len + 2];
        // A length of 200 is sent as the byte -56 and read back unsigned as 200.
        packet[0] = (byte) len;
        packet[1] = (byte) type.code();
        System.arraycopy(data, 0, packet, 2, len);
        out.write(packet);
        out.flush();
    }

    /**
     * Blocks until one packet has been read into the slot; an ended stream throws EOFException.
     */
    public void readCopy(StreamPacket packet) throws IOException {
        // Both header bytes are read unsigned, from 0 to 255.
        int len = in.readUnsignedByte();
        int msg = in.readUnsignedByte();
        // Blocks until all len bytes arrive; the slot's buffer must hold at least 255 bytes.
        in.readFully(packet.data(), 0, len);
        // The type and length change only after the whole payload has been read.
        packet.set(msg, len);
    }
}
