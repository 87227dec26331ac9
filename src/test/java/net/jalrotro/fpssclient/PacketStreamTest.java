/*
 * Logs in to a local StreamingStandIn server over TLS and reads its packets back through
 * PacketStream, decoding the payloads with FITReader, Contract, OHLCVC and Tick. The server is
 * started once for the class from a one-account CSV written to a temporary directory. The
 * SSLContext trusts only the certificates in the stubs truststore. Each connection sends
 * CREDENTIALS first. The test then expects packets in a fixed order: METADATA, a request response,
 * the contract, its OHLCVC bar, then trades.
 */
package net.jalrotro.fpssclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import net.jalrotro.enums.RemoveReason;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.fie.FITReader;
import net.jalrotro.types.tick.Tick;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StreamingStandIn;

class PacketStreamTest {
    private static StreamingStandIn standIn;
    private static SSLContext ssl;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path accounts = dir.resolve("accounts.csv");
        Files.writeString(accounts, "email,password,stock,options,indices,rate,created\n"
                + "pro@example.com,secret,PRO,STANDARD,FREE,FREE,1700000000000\n");
        // Port 0 together with the later standIn.port() call lets the listening port be chosen at
        // start instead of being fixed.
        standIn = StreamingStandIn.start("127.0.0.3", 0, accounts, Path.of("stubs/data/stream.csv"));
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of("stubs/truststore.jks"))) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        ssl = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate; only the trust side is
        // configured.
        ssl.init(null, tmf.getTrustManagers(), null);
    }

    @AfterAll
    static void stop() throws IOException {
        standIn.close();
    }

    /** Connects and sends the login as FPSSClient.login lays it out. */
    private static PacketStream login(SSLSocket socket, String user, String pass) throws IOException {
        PacketStream io = new PacketStream(socket.getInputStream(), socket.getOutputStream());
        // The login payload is a zero byte, a big-endian short holding the user length, the user
        // bytes, then the password bytes with no length, so the password runs to the end; a user
        // of 2 bytes and a password of 3 give 3 + 2 + 3 = 8 bytes.
        ByteBuffer out = ByteBuffer.allocate(3 + user.length() + pass.length());
        out.put((byte) 0).putShort((short) user.length()).put(user.getBytes()).put(pass.getBytes());
        io.write(StreamMsgType.CREDENTIALS, out.array(), out.capacity());
        return io;
    }

    private static SSLSocket connect() throws IOException {
        SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.3", standIn.port());
        // The 10-second read timeout makes a missing packet fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    @Test
    void standInPacketsReadBack() throws IOException {
        // Every read below goes into this one packet and its 256-byte buffer, so each payload must
        // be checked before the next readCopy.
        StreamPacket p = new StreamPacket(0, new byte[256], -1);
        FITReader fit = new FITReader();
        // readChanges fills this array, and the checks below show that slot 0 holds the contract
        // id.
        int[] alloc = new int[32];
        try (SSLSocket socket = connect()) {
            PacketStream io = login(socket, "pro@example.com", "secret");
            io.readCopy(p);
            assertEquals(StreamMsgType.METADATA, p.msg());
            assertEquals("STOCK.PRO, OPTION.STANDARD, INDEX.FREE, RATE.FREE", new String(p.data(), 0, p.len()));

            Contract option = new Contract().read("AAPL", 20250620, 200000, true);
            byte[] con = option.toBytes();
            // A request is a 4-byte request id (9 here) followed by the contract bytes; the
            // REQ_RESPONSE echoes that id before its response code.
            ByteBuffer req = ByteBuffer.allocate(4 + con.length).putInt(9).put(con);
            io.write(StreamMsgType.TRADE, req.array(), req.capacity());
            io.readCopy(p);
            assertEquals(StreamMsgType.REQ_RESPONSE, p.msg());
            ByteBuffer bb = ByteBuffer.wrap(p.data());
            assertEquals(9, bb.getInt());
            // The response code is read as an int and narrowed to a short for
            // StreamResponseType.from.
            assertEquals(StreamResponseType.SUBSCRIBED, StreamResponseType.from((short) bb.getInt()));
            io.readCopy(p);
            assertEquals(StreamMsgType.CONTRACT, p.msg());
            // The CONTRACT payload is the 4-byte id the server assigned, then the contract bytes,
            // hence offset 4 and length len - 4 below.
            int id = ByteBuffer.wrap(p.data()).getInt();
            assertEquals(option, new Contract(true).fromBytes(p.data(), 4, p.len() - 4));

            io.readCopy(p);
            assertEquals(StreamMsgType.OHLCVC, p.msg());
            fit.open(p.data(), 0, p.len());
            // The decoded values start with the contract id and go to OHLCVC whole, as in
            // OHLCVCTest, where the array also leads with the id.
            fit.readChanges(alloc);
            assertEquals(id, alloc[0]);
            assertArrayEquals(new int[] {34200000, 445, 460, 440, 452, 120, 30, 8, 20250606},
                    new OHLCVC(alloc).tick().data());

            io.readCopy(p);
            assertEquals(StreamMsgType.TRADE, p.msg());
            fit.open(p.data(), 0, p.len());
            int size = fit.readChanges(alloc);
            // The Tick is sized to size - 1 fields: the count that readChanges returns, less the
            // leading id.
            Tick trade = new Tick(size - 1).readID(alloc);
            assertArrayEquals(new int[] {34200500, 2001, 3, 0, 455, 5, 8, 20250606}, trade.data());
            io.readCopy(p);
            fit.open(p.data(), 0, p.len());
            size = fit.readChanges(alloc);
            // The second trade reuses the same Tick and alloc array, and its id slot must still
            // match the subscribed contract.
            trade.readID(alloc, size);
            assertEquals(id, alloc[0]);
            assertArrayEquals(new int[] {34201200, 2002, 10, 0, 462, 7, 8, 20250606}, trade.data());
        }

        // A refused login is a DISCONNECTED with its reason, then the stream ends.
        try (SSLSocket socket = connect()) {
            PacketStream io = login(socket, "pro@example.com", "wrong");
            io.readCopy(p);
            assertEquals(StreamMsgType.DISCONNECTED, p.msg());
            assertEquals(RemoveReason.INVALID_CREDENTIALS, RemoveReason.from(ByteBuffer.wrap(p.data()).getShort()));
            // After DISCONNECTED the server ends the stream, so the next read throws IOException
            // rather than waiting out the timeout.
            assertThrows(IOException.class, () -> io.readCopy(p));
        }
    }
}
