package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import net.jalrotro.enums.RemoveReason;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.enums.StreamResponseType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the streaming server that FPSSClient connects to. A TLS socket server (certificate
 * stubs/standin.p12) speaking the client's packets: a length byte, a type byte, the payload. It checks
 * the CREDENTIALS login against the accounts file (DISCONNECTED with a reason, or METADATA with the
 * account's subscriptions), answers each QUOTE, TRADE or OPEN_INTEREST request with REQ_RESPONSE and
 * CONTRACT, then replays the contract's rows from its data file as FIT rows (a contract's first row of
 * a type in full, later ones as changes); a 5-byte request (id, security type) streams every contract of
 * that type. It echoes PING, ends a stream on its REMOVE_ request, and ends all of them on STOP.
 */
public class StreamingStandIn implements Closeable {
    private static final Logger logger = LogManager.getLogger(StreamingStandIn.class);
    private static final long REPLAY_MS = 250;

    private final SSLServerSocket server;
    private final Path accounts;
    private final List<Row> rows = new ArrayList<>();
    private final Set<SSLSocket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService exec = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /** A security as the stand-in keys it; stocks have exp 0, right ' ' and strike 0. */
    record Con(SecType sec, String root, int exp, char right, int strike) {
        /** The contract bytes: root length, root, security type code, then for options exp, right, strike. */
        byte[] bytes() {
            byte[] r = root.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer b = ByteBuffer.allocate(2 + r.length + (sec == SecType.OPTION ? 9 : 0));
            b.put((byte) r.length).put(r).put((byte) sec.code());
            if (sec == SecType.OPTION) {
                b.putInt(exp).put((byte) right).putInt(strike);
            }
            return b.array();
        }

        static Con of(ByteBuffer b) {
            byte[] r = new byte[b.get()];
            b.get(r);
            SecType sec = SecType.from(b.get());
            String root = new String(r, StandardCharsets.US_ASCII);
            if (sec != SecType.OPTION) {
                return new Con(sec, root, 0, ' ', 0);
            }
            int exp = b.getInt();
            char right = (char) b.get();
            return new Con(sec, root, exp, right, b.getInt());
        }
    }

    private record Row(StreamMsgType type, Con con, int[] values) {
    }

    private StreamingStandIn(SSLServerSocket server, Path accounts, Path data) throws IOException {
        this.server = server;
        this.accounts = accounts;
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",", -1);
            Con con = f[1].equals("OPTION")
                    ? new Con(SecType.OPTION, f[2], Integer.parseInt(f[3]), f[4].charAt(0), Integer.parseInt(f[5]))
                    : new Con(SecType.valueOf(f[1]), f[2], 0, ' ', 0);
            rows.add(new Row(StreamMsgType.valueOf(f[0]), con,
                    Arrays.stream(f, 6, f.length).mapToInt(Integer::parseInt).toArray()));
        }
    }

    /**
     * Starts listening on host:port (port 0 picks a free one) and returns at once.
     */
    public static StreamingStandIn start(String host, int port, Path accounts, Path data) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(StandIns.keyManagerFactory().getKeyManagers(), null, null);
        SSLServerSocket socket = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName(host));
        StreamingStandIn s = new StreamingStandIn(socket, accounts, data);
        new Thread(s::accept, "streaming-stand-in").start();
        logger.info("Streaming stand-in listening on {}:{}", host, s.port());
        return s;
    }

    /**
     * Arguments: [host [port [accounts file [data file]]]], by default 127.0.0.2 20000
     * stubs/data/accounts.csv stubs/data/stream.csv.
     */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.2", args.length > 1 ? Integer.parseInt(args[1]) : 20000,
                Path.of(args.length > 2 ? args[2] : "stubs/data/accounts.csv"),
                Path.of(args.length > 3 ? args[3] : "stubs/data/stream.csv"));
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and ends every open connection, as a server going down would.
     */
    @Override
    public void close() throws IOException {
        server.close();
        for (SSLSocket socket : sockets) {
            socket.close();
        }
        exec.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                SSLSocket socket = (SSLSocket) server.accept();
                sockets.add(socket);
                exec.submit(() -> new Session(socket).run());
            } catch (IOException e) {
                logger.debug("Streaming stand-in stopped accepting", e);
            }
        }
    }

    /**
     * Writes ints as a FIT row: decimal digits in 4-bit codes, high half of a byte first, 0xC before a
     * negative number, 0xA between fields and 0xB at the end.
     */
    public static byte[] fitRow(int[] values, int n) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                codes.append((char) 0xA);
            }
            if (values[i] < 0) {
                codes.append((char) 0xC);
            }
            for (char c : Integer.toString(Math.abs(values[i])).toCharArray()) {
                codes.append((char) (c - '0'));
            }
        }
        codes.append((char) 0xB);
        byte[] out = new byte[(codes.length() + 1) / 2];
        for (int i = 0; i < codes.length(); i++) {
            out[i / 2] |= (byte) (codes.charAt(i) << (i % 2 == 0 ? 4 : 0));
        }
        return out;
    }

    /**
     * Writes one packet: payload length, type code, payload.
     */
    public static void writePacket(OutputStream out, StreamMsgType type, byte[] payload) throws IOException {
        byte[] p = new byte[payload.length + 2];
        p[0] = (byte) payload.length;
        p[1] = (byte) type.code();
        System.arraycopy(payload, 0, p, 2, payload.length);
        out.write(p);
        out.flush();
    }

    /** One client connection. Rows and packets are sent under its lock. */
    private class Session {
        private final SSLSocket socket;
        private OutputStream out;
        private final Map<Con, Integer> ids = new HashMap<>();
        private final Map<String, int[]> last = new HashMap<>();
        private final Map<String, Object> subs = new ConcurrentHashMap<>();

        Session(SSLSocket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                byte[] p = read(in);
                String[] account = login(p);
                if (account.length == 1) {
                    RemoveReason reason = RemoveReason.valueOf(account[0]);
                    logger.info("Streaming stand-in refused a login: {}", reason);
                    send(StreamMsgType.DISCONNECTED, ByteBuffer.allocate(2).putShort((short) reason.ordinal()).array());
                    return;
                }
                send(StreamMsgType.METADATA, ("STOCK." + account[2] + ", OPTION." + account[3] + ", INDEX."
                        + account[4] + ", RATE." + account[5]).getBytes(StandardCharsets.US_ASCII));
                while (true) {
                    p = read(in);
                    StreamMsgType type = StreamMsgType.from(p[0]);
                    byte[] payload = Arrays.copyOfRange(p, 1, p.length);
                    switch (type) {
                        case PING -> send(StreamMsgType.PING, payload);
                        case QUOTE, TRADE, OPEN_INTEREST -> subscribe(type, payload, account);
                        case REMOVE_QUOTE -> subs.remove(key(StreamMsgType.QUOTE, payload));
                        case REMOVE_TRADE -> subs.remove(key(StreamMsgType.TRADE, payload));
                        case REMOVE_OPEN_INTEREST -> subs.remove(key(StreamMsgType.OPEN_INTEREST, payload));
                        case STOP -> stop();
                        case null, default -> logger.debug("Streaming stand-in ignores {}", type);
                    }
                }
            } catch (Exception e) {
                logger.debug("Streaming stand-in connection ended", e);
            } finally {
                subs.clear();
                sockets.remove(socket);
            }
        }

        /** Reads one packet and returns its type code followed by its payload. */
        private byte[] read(DataInputStream in) throws IOException {
            int len = in.readUnsignedByte();
            byte[] p = new byte[len + 1];
            in.readFully(p, 0, len + 1);
            return p;
        }

        /**
         * Returns the account's columns, or a single RemoveReason name when the login is refused.
         * Layout: a zero byte, a two-byte user length, the user, then the password.
         */
        private String[] login(byte[] p) throws IOException {
            if (StreamMsgType.from(p[0]) != StreamMsgType.CREDENTIALS || p.length < 4) {
                return new String[] {RemoveReason.GENERAL_VALIDATION_ERROR.name()};
            }
            int n = ByteBuffer.wrap(p, 2, 2).getShort() & 0xFFFF;
            if (4 + n > p.length) {
                return new String[] {RemoveReason.GENERAL_VALIDATION_ERROR.name()};
            }
            String email = new String(p, 4, n, StandardCharsets.UTF_8);
            String password = new String(p, 4 + n, p.length - 4 - n, StandardCharsets.UTF_8);
            List<String> lines = Files.readAllLines(accounts);
            List<String> header = Arrays.asList(lines.getFirst().split(","));
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.split(",");
                if (f.length >= header.size() && f[header.indexOf("email")].equalsIgnoreCase(email)
                        && f[header.indexOf("password")].equals(password)) {
                    String[] a = {email, password, f[header.indexOf("stock")], f[header.indexOf("options")],
                            f[header.indexOf("indices")], f[header.indexOf("rate")]};
                    return Arrays.stream(a, 2, 6).allMatch("FREE"::equals)
                            ? new String[] {RemoveReason.FREE_ACCOUNT.name()} : a;
                }
            }
            return new String[] {RemoveReason.INVALID_CREDENTIALS.name()};
        }

        /** A stream's key: its type and either its contract or, for a full stream, its security type. */
        private String key(StreamMsgType type, byte[] payload) {
            return type + " " + (payload.length == 5 ? SecType.from(payload[4])
                    : Con.of(ByteBuffer.wrap(payload, 4, payload.length - 4)));
        }

        private void subscribe(StreamMsgType type, byte[] payload, String[] account) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(payload);
            int id = b.getInt();
            boolean full = payload.length == 5;
            Con con = full ? null : Con.of(b);
            SecType sec = full ? SecType.from(payload[4]) : con.sec();
            if (account[2 + sec.ordinal()].equals("FREE")) {
                send(StreamMsgType.REQ_RESPONSE, ByteBuffer.allocate(8).putInt(id)
                        .putInt(StreamResponseType.INVALID_PERMS.ordinal()).array());
                return;
            }
            Object token = new Object();
            String key = key(type, payload);
            synchronized (this) {
                subs.put(key, token);
                send(StreamMsgType.REQ_RESPONSE, ByteBuffer.allocate(8).putInt(id)
                        .putInt(StreamResponseType.SUBSCRIBED.ordinal()).array());
                if (!full) {
                    idFor(con);
                }
            }
            Set<StreamMsgType> types = type == StreamMsgType.TRADE ? Set.of(StreamMsgType.OHLCVC, StreamMsgType.TRADE) : Set.of(type);
            Predicate<Con> match = full ? c -> c.sec() == sec : con::equals;
            exec.submit(() -> replay(key, token, types, match));
        }

        private void replay(String key, Object token, Set<StreamMsgType> types, Predicate<Con> match) {
            try {
                for (Row r : rows) {
                    if (subs.get(key) != token) {
                        return;
                    }
                    if (types.contains(r.type()) && match.test(r.con()) && sendRow(key, token, r)) {
                        Thread.sleep(REPLAY_MS);
                    }
                }
            } catch (IOException | InterruptedException e) {
                logger.debug("Streaming stand-in replay ended", e);
            }
        }

        /**
         * Sends a row: in full for the contract's first row of its type, else the changes since the last
         * one sent, with unchanged fields at the end left off. A contract's OHLCVC is sent only once.
         */
        private synchronized boolean sendRow(String key, Object token, Row r) throws IOException {
            if (subs.get(key) != token) {
                return false;
            }
            int id = idFor(r.con());
            int[] prev = last.get(r.type() + " " + id);
            if (prev != null && r.type() == StreamMsgType.OHLCVC) {
                return false;
            }
            int[] row = new int[r.values().length + 1];
            row[0] = id;
            for (int i = 0; i < r.values().length; i++) {
                row[i + 1] = prev == null ? r.values()[i] : r.values()[i] - prev[i];
            }
            int n = row.length;
            while (prev != null && n > 1 && row[n - 1] == 0) {
                n--;
            }
            last.put(r.type() + " " + id, r.values());
            send(r.type(), fitRow(row, n));
            return true;
        }

        /** The contract's id in this session; a new id is announced with CONTRACT (id, contract bytes). */
        private synchronized int idFor(Con con) throws IOException {
            Integer id = ids.get(con);
            if (id == null) {
                id = ids.size() + 1;
                ids.put(con, id);
                byte[] c = con.bytes();
                send(StreamMsgType.CONTRACT, ByteBuffer.allocate(4 + c.length).putInt(id).put(c).array());
            }
            return id;
        }

        private synchronized void stop() throws IOException {
            subs.clear();
            ids.clear();
            last.clear();
            send(StreamMsgType.STOP, new byte[1]);
        }

        private synchronized void send(StreamMsgType type, byte[] payload) throws IOException {
            writePacket(out, type, payload);
        }
    }
}
