/*
 * Keeps a TLS connection to one of a list of "host:port" streaming servers, sends binary requests
 * (login, subscriptions, pings, stop) through a PacketStream, and turns incoming packets into
 * quote, trade, OHLCVC and subscription events for the events servlet held by Main. A pool thread
 * reads packets into a preallocated Disruptor ring, and this object, as the ring's only handler,
 * dispatches each one by message type. Last ticks and bars are kept per server contract id, and
 * they are touched only on that consumer thread. Subscriptions are tracked in static maps shared
 * by every instance: pending by request id, active once SUBSCRIBED, and re-sent after each
 * METADATA packet. The expected order is construct (which connects), then login, then wait for
 * METADATA to set isConnected; a failed read closes the socket and hands this client to Main for a
 * delayed reconnect.
 */
package net.jalrotro.fpssclient;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.jalrotro.Main;
import net.jalrotro.enums.RemoveReason;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamMsgType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.fie.FITReader;
import net.jalrotro.types.tick.Tick;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FPSSClient implements EventHandler<StreamPacket> {
    private static final Logger logger = LogManager.getLogger(FPSSClient.class);
    /**
     * The reader loop warns on its first low-capacity check, then only after this many more
     * consecutive-or-not low-capacity checks, so a full ring does not flood the log.
     */
    private static final int REPORT_WARNING_EVERY = 10000;

    private String host;
    private String pass;
    private final List<String> hosts;
    /**
     * A one-byte payload of zero, sent with PING and also reused as the STOP payload.
     */
    private static final byte[] PING = new byte[1];
    private String user;
    private RemoveReason removeReason;
    private volatile String perms;
    private final AtomicBoolean isConnected = new AtomicBoolean();
    private final AtomicBoolean foundServer = new AtomicBoolean();
    private SSLSocket client;
    private volatile PacketStream io;
    /**
     * Keyed by the contract id carried in row[0]; the three tick maps and idToContract are cleared
     * on START and STOP.
     */
    private final HashMap<Integer, Tick> lastQuotes = new HashMap<>();
    private final HashMap<Integer, Tick> lastTrades = new HashMap<>();
    private final HashMap<Integer, OHLCVC> lastOHLCVC = new HashMap<>();
    private final HashMap<Integer, Contract> idToContract = new HashMap<>();
    private Disruptor<StreamPacket> dr;
    private RingBuffer<StreamPacket> rb;
    /**
     * Static, so pending and active subscriptions survive into a replacement client; pending
     * entries are keyed by request id until a SUBSCRIBED response promotes them.
     */
    private final static ConcurrentHashMap<Integer, Contract> tradeReqs = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<Integer, Contract> quoteReqs = new ConcurrentHashMap<>();
    /**
     * Used as sets; their keys are what gets re-requested after reconnecting.
     */
    private final static ConcurrentHashMap<Contract, Contract> activeTrades = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<Contract, Contract> activeQuotes = new ConcurrentHashMap<>();
    private final ExecutorService exec = Executors.newFixedThreadPool(2);
    /**
     * Static flags that record whether each full stream is wanted, read after METADATA to
     * re-request it.
     */
    private static final AtomicBoolean useFullTrades = new AtomicBoolean();
    private static final AtomicBoolean useFullTradesWSOpt = new AtomicBoolean();
    private static final AtomicBoolean useFullTradesWSStk = new AtomicBoolean();
    private static final AtomicBoolean useFullOpenInterest = new AtomicBoolean();
    private Timer pinger;
    private final FITReader fitReader = new FITReader();
    /**
     * Scratch row that FITReader.readChanges fills for every decoded packet; slot 0 holds the
     * server contract id.
     */
    private final int[] row = new int[32];
    private final boolean fromOldClient; // true => this client was built from an existing client
    /**
     * Set once the first METADATA has been handled; before that, a credential-related DISCONNECTED
     * reason also logs a password hint.
     */
    private static final AtomicBoolean madeConnect = new AtomicBoolean();
    /**
     * Time of the last requestStop; missing-contract errors are not logged for 5000 ms after it.
     */
    private volatile long lastStop = 0;

    /**
     * Blocks until some host accepts a connection, retrying the whole list every
     * fpss.reconnect_wait ms; an interrupted sleep is only logged and the loop goes on.
     */
    public FPSSClient(String... hostnames) throws IOException {
        hosts = Arrays.asList(hostnames);
        if (!findAndConnectToServer()) {
            logger.error("[FPSS] Unable to connect to any listed streaming servers. Please ensure you are not trying to use the test server and there is no scheduled maintenance. Example Terminal will attempt to connect to an available server every " + Main.configurationManager.getInt("fpss.reconnect_wait") + "ms...");
            while (!findAndConnectToServer()) { // keep retrying until a server is reachable
                try {
                    Thread.sleep(Main.configurationManager.getInt("fpss.reconnect_wait"));
                } catch (Exception e) {
                    logger.debug("interrupt", e);
                }
            }
        }
        foundServer.set(true);
        fromOldClient = false;
    }

    /**
     * Copies only the credentials; it opens no socket, so io stays null and findAndConnectToServer
     * must run before any message is sent.
     */
    public FPSSClient(FPSSClient old, String... hostnames) {
        hosts = Arrays.asList(hostnames);
        user = old.user;
        pass = old.pass;
        fromOldClient = true;
    }

    /**
     * Tries hosts in list order and stops at the first that connects and starts processing. An
     * entry without ":port" or with a non-numeric port throws inside the try and is skipped by the
     * generic catch. Other IOExceptions are skipped without logging unless they wrap
     * NoSuchAlgorithmException.
     */
    public boolean findAndConnectToServer() {
        for (String hostAndPort : hosts) {
            try {
                String[] parts = hostAndPort.split(":");
                connect(parts[0], Integer.parseInt(parts[1]));
                startMessageProcessing();
                // Recorded only on success; the METADATA log prints it and a DISCONNECTED packet
                // clears it.
                host = hostAndPort;
                return true;
            } catch (IOException e) {
                if (e instanceof SocketException && e.getCause() instanceof NoSuchAlgorithmException) {
                    logger.error("Java does not recognize encryption the algorithm. Please try using a newer version of java.", e);
                }
            } catch (Exception e) {
                logger.error("Unable to connect to: " + hostAndPort + "because of the exception below. Attempting to connect to another server...", e);
            }
        }
        return false;
    }

    /**
     * Connect to {hostname} on port {port}
     */
    private void connect(String hostname, int port) throws IOException {
        logger.debug("Attempting to connect to {}:{}", hostname, port);
        // Connect timeout is 2000 ms and read timeout 10000 ms, so ten seconds with no incoming
        // data ends the reader loop through its IOException path.
        client = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        client.setTcpNoDelay(true);
        client.setSoTimeout(10000);
        try {
            client.connect(new InetSocketAddress(hostname, port), 2000);
            client.startHandshake();
        } catch (IOException e) {
            // Closed here so a failed attempt does not leave an open socket before the next host
            // is tried.
            client.close();
            throw e;
        }
        // Replacing io is what later sends and the new reader thread use; it is volatile because
        // both threads read it.
        io = new PacketStream(client.getInputStream(), client.getOutputStream());
    }

    // login as {user} with password {pass}
    public void login(String user, String pass) {
        // Stored so the no-argument login and the copying constructor can reuse them.
        this.user = user;
        this.pass = pass;
        logger.info("[FPSS] Attempting login as {}", user);
        // Layout: a zero byte, a short user length, the user bytes, then the password bytes, whose
        // length is whatever remains. For user "ab" and password "xyz" that is 3 + 2 + 3 = 8
        // bytes. getBytes uses the platform default charset.
        ByteBuffer out = ByteBuffer.allocate(3 + user.getBytes().length + pass.getBytes().length);
        out.put((byte)0);
        out.putShort((short) user.getBytes().length);
        out.put(user.getBytes());
        out.put(pass.getBytes());
        sendMsg(StreamMsgType.CREDENTIALS, out.array());
    }

    /**
     * Resends the stored credentials; user and pass must already be set by the other login or the
     * copying constructor.
     */
    public void login() {
        logger.info("[FPSS] Attempting login as {}", user);
        ByteBuffer out = ByteBuffer.allocate(3 + user.getBytes().length + pass.getBytes().length);
        out.put((byte)0);
        out.putShort((short) user.getBytes().length);
        out.put(user.getBytes());
        out.put(pass.getBytes());
        sendMsg(StreamMsgType.CREDENTIALS, out.array());
    }

    // send a ping message; closes the client on failure
    public boolean sendPing() {
        try {
            io.write(StreamMsgType.PING, PING, 1);
        } catch (IOException e) {
            logger.debug("Error sending ping", e);
            // Closing the socket also makes the reader thread's blocked read fail, which starts
            // the reconnect path.
            close();
            return false;
        }
        return true;
    }

    // send message of type {msg} with data {data}
    public void sendMsg(StreamMsgType msg, byte[] data) {
        logger.debug("Sending message: {}", msg);
        try {
            io.write(msg, data, data.length);
        } catch (IOException e) {
            logger.debug("Error sending message", e);
            // A failed DISCONNECTED send does not close the socket again.
            if (msg != StreamMsgType.DISCONNECTED)
                close();
        }
    }

    // request a quote stream for {con}
    public void requestQuote(Contract con, int id, boolean isRemove) {
        // Removing drops the contract from both pending and active maps so it is not re-requested
        // after a reconnect. Adding only records it as pending; it becomes active when
        // REQ_RESPONSE reports SUBSCRIBED.
        if (isRemove) {
            quoteReqs.remove(id);
            activeQuotes.remove(con);
        } else quoteReqs.put(id, con);
        byte[] conBytes = con.toBytes();
        // Payload is the int request id followed by the contract's own bytes.
        ByteBuffer b = ByteBuffer.allocate(4 + conBytes.length);
        b.putInt(id);
        b.put(conBytes);
        sendMsg(isRemove ? StreamMsgType.REMOVE_QUOTE : StreamMsgType.QUOTE, b.array());
    }

    // request a trade stream for {con}
    public void requestTrade(Contract con, int id, boolean isRemove) {
        if (isRemove) {
            tradeReqs.remove(id);
            activeTrades.remove(con);
        } else tradeReqs.put(id, con);
        byte[] conBytes = con.toBytes();
        ByteBuffer b = ByteBuffer.allocate(4 + conBytes.length);
        b.putInt(id);
        b.put(conBytes);
        sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
    }

    // request a trade stream for any {sec} type
    public void requestFullTrade(SecType sec, int id, boolean isRemove) {
        // Payload is five bytes: the int request id and the one-byte security type code.
        ByteBuffer b = ByteBuffer.allocate(5); // int id, byte secType
        b.putInt(id);
        b.put((byte) sec.code());
        sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
        // Kept only while requested, so after a reconnect the full stream is requested again.
        useFullTrades.set(!isRemove);
    }

    public void requestFullTradeWS(SecType sec, int id, boolean isRemove) {
        ByteBuffer b = ByteBuffer.allocate(5); // int id, byte secType
        b.putInt(id);
        b.put((byte) sec.code());
        sendMsg(isRemove ? StreamMsgType.REMOVE_TRADE : StreamMsgType.TRADE, b.array());
        // Only OPTION and STOCK are tracked; other types are sent but not re-requested after
        // reconnecting.
        if (sec == SecType.OPTION) {
            useFullTradesWSOpt.set(!isRemove);
        } else if (sec == SecType.STOCK) {
            useFullTradesWSStk.set(!isRemove);
        }
    }

    public void requestFullOpenInt(int id, boolean isRemove) {
        ByteBuffer b = ByteBuffer.allocate(5); // int id, byte secType
        b.putInt(id);
        // The type byte is fixed rather than taken from a SecType argument.
        b.put((byte) 1);
        sendMsg(isRemove ? StreamMsgType.REMOVE_OPEN_INTEREST : StreamMsgType.OPEN_INTEREST, b.array());
        useFullOpenInterest.set(!isRemove);
    }

    /**
     * Close our connection to FPSS, and disconnect.
     */
    public void close() {
        try {
            logger.debug("Closing FPSS Client socket");
            client.close();
        } catch (Exception e) {
            logger.error("Error closing client", e);
        }
    }

    // after connecting, spawn a new thread to process incoming msgs
    private void startMessageProcessing() {
        int queueDepth = Main.configurationManager.getInt("fpss.fpss_queue_depth");
        // Rounds the configured depth up to a power of two, which the Disruptor requires for its
        // ring size. For 1000, 999 has 22 leading zeros, so the size is 1 << 10 = 1024; 1024 also
        // gives 1024, and 0 gives 1.
        int actualQueueSize = 1 << (queueDepth == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(queueDepth - 1));
        logger.debug("QueueDepth: {}; actualQueueSize: {}", queueDepth, actualQueueSize);
        // Each slot is preallocated with a 256-byte buffer that readCopy fills in place.
        // ProducerType.SINGLE holds because only the pool task below publishes.
        dr = new Disruptor<>(() -> new StreamPacket(0, new byte[256], -1), actualQueueSize, DaemonThreadFactory.INSTANCE,
                ProducerType.SINGLE, new BlockingWaitStrategy());
        dr.handleEventsWith(this);
        rb = dr.start();
        exec.submit(() -> {
            int reportCount = REPORT_WARNING_EVERY;
            try {
                while (true) {
                    // Warns when less than 10% of the ring is free. rb.next() waits for a free
                    // slot when the consumer lags, so reading stalls instead of overwriting
                    // unconsumed packets.
                    if (((double) rb.remainingCapacity() / (double) actualQueueSize) < 0.1) {
                        reportCount++;
                        if (reportCount > REPORT_WARNING_EVERY) {
                            logger.warn("FPSS_QUEUE is >90% full, will start dropping messages soon");
                            reportCount = 0;
                        }
                    }
                    long id = rb.next();
                    // The slot must be filled before publish, since publishing makes it visible to
                    // onEvent.
                    io.readCopy(rb.get(id)); //read directly into buffer
                    rb.publish(id);
                }
            } catch (IOException e) {
                logger.debug("Involuntary disconnect: ", e);
                close();
                handleInvoluntaryDisconnect();
                return;
            } catch (Exception e) {
                logger.error("An unexpected error has occurred. Attempting to reconnect to Example Data...", e);
            }
            close();
            handleInvoluntaryDisconnect();
        });
    }

    @Override
    public void onEvent(StreamPacket event, long sequence, boolean endOfBatch) throws Exception {
        try {
            processMessage(event);
        } catch (Exception e) {
            logger.error("An unexpected error has occurred. Attempting to reconnect to Example Data...", e);
            close();
        }
    }

    private void processMessage(final StreamPacket p) throws Exception {
        if (p == null || p.msg() == null) {
            logger.error("Null packet msg");
            return;
        }
        switch (p.msg()) {
            case QUOTE:
                processQuote(p);
                break;
            case TRADE:
                processTrade(p);
                break;
            case CONTRACT:
                processContract(p);
                break;
            case OPEN_INTEREST:
                processOpenInt(p);
                break;
            case OHLCVC:
                processOHLCVC(p);
                break;
            case START:
                // Clears all per-id state so ids seen before the START are not matched to stale
                // contracts or ticks.
                lastQuotes.clear();
                lastTrades.clear();
                lastOHLCVC.clear();
                idToContract.clear();
                if (Main.getCurrentWsEventsServlet() != null)
                    Main.getCurrentWsEventsServlet().state("START");
                break;
            case STOP:
                lastQuotes.clear();
                lastTrades.clear();
                lastOHLCVC.clear();
                idToContract.clear();
                if (Main.getCurrentWsEventsServlet() != null)
                    Main.getCurrentWsEventsServlet().state("STOP");
                break;
            case PING:
                break; // ignored
            case REQ_RESPONSE:
                // Payload is an int request id followed by an int response code, narrowed to short
                // for StreamResponseType.from.
                final ByteBuffer bb = ByteBuffer.wrap(p.data());
                final int reqId = bb.getInt();
                final StreamResponseType response = StreamResponseType.from((short) bb.getInt());
                if (Main.getCurrentWsEventsServlet() != null)
                    Main.getCurrentWsEventsServlet().reqResponse(reqId, response);
                // Only SUBSCRIBED promotes a pending request; any other response leaves the
                // pending entry in place.
                if (response != StreamResponseType.SUBSCRIBED)
                    break;
                // Quote requests are checked before trade requests, so an id present in both maps
                // promotes only the quote.
                if (quoteReqs.containsKey(reqId)) {
                    activeQuotes.put(quoteReqs.get(reqId), quoteReqs.get(reqId));
                    quoteReqs.remove(reqId);
                } else if (tradeReqs.containsKey(reqId)) {
                    activeTrades.put(tradeReqs.get(reqId), tradeReqs.get(reqId));
                    tradeReqs.remove(reqId);
                }
                break;
            case ERROR:
                logger.warn("FPSS ERROR: {}", new String(p.data()));
                break;
            case RECONNECTED:
                logger.debug("Got RECONNECTED message");
                break;
            case SESSION_TOKEN:
                logger.debug("Got SESSION_TOKEN message");
                break;
            case METADATA:
                try {
                    // Non-null perms makes isVerified true and keeps the ping timer running.
                    perms = new String(p.data(), 0, p.len());
                    logger.info("[FPSS] CONNECTED: [{}], Bundle: {}", host, perms);
                    startPinging();
                    logger.debug("Streaming subs re-subscription on reconnect: \n Full Trade Binary: {}\n Full OI: {}\n Full Trade Opt: {}\n Full Trade Stk: {}\n Active quotes size: {}\n Active trades size: {}", useFullTrades, useFullOpenInterest, useFullTradesWSOpt, useFullTradesWSStk, activeQuotes.size(), activeTrades.size());
                    // re-request all subscriptions
                    if (useFullTrades.get())
                        requestFullTrade(SecType.OPTION, -1, false);
                    if (useFullOpenInterest.get())
                        requestFullOpenInt(-1, false);
                    if (useFullTradesWSOpt.get()) {
                        requestFullTradeWS(SecType.OPTION, -1, false);
                    }
                    if (useFullTradesWSStk.get()) {
                        requestFullTradeWS(SecType.STOCK, -1, false);
                    }
                    // Pending maps are emptied before resubscribing; the re-sent requests
                    // repopulate them under id -1, and the active maps are left as they are.
                    tradeReqs.clear();
                    quoteReqs.clear();
                    for (Contract c : activeQuotes.keySet())
                        requestQuote(c, -1, false);
                    for (Contract c : activeTrades.keySet())
                        requestTrade(c, -1, false);
                    madeConnect.set(true);
                    // Set last, after every resubscription has been sent.
                    isConnected.set(true); // signal that we are accepting reqs
                } catch (Exception e) {
                    logger.debug("Error processing METADATA message", e);
                }
                break;
            case DISCONNECTED:
                // The reason is kept for handleInvoluntaryDisconnect, which uses it to pick the
                // reconnect delay or to skip reconnecting.
                removeReason = RemoveReason.from(ByteBuffer.wrap(p.data()).getShort());
                logger.warn("[FPSS] Disconnected from server: {}", removeReason);
                if (!madeConnect.get()) {
                    if (removeReason == RemoveReason.INVALID_CREDENTIALS || removeReason == RemoveReason.GENERAL_VALIDATION_ERROR)
                        logger.warn("Your password might contain invalid characters. Try resetting it: https://vendor.example > sign out > log in > forgot password.");
                }
                host = null;
                break;
        }
    }

    private void processTrade(final StreamPacket p) {
        // The shared reader and row are safe to reuse here because only the Disruptor consumer
        // thread calls the process methods.
        fitReader.open(p.data(), 0, p.len());
        int size = fitReader.readChanges(row);
        final Contract c = idToContract.get(row[0]);
        if (c == null) {
            // Within 5000 ms of requestStop, packets for unknown ids are dropped without logging.
            if (System.currentTimeMillis() - lastStop > 5000) {
                logger.error("No trade contract for ID: {}", row[0]);
            }
            return;
        }
        Tick last = lastTrades.get(row[0]);
        // The first trade for an id creates and stores its Tick. It is not folded into the OHLCVC
        // bar; only later trades are.
        if (last == null) {
            lastTrades.put(row[0], new Tick(size - 1).readID(row));
            if (Main.getCurrentWsEventsServlet() != null)
                Main.getCurrentWsEventsServlet().handleTrade(c, lastTrades.get(row[0]));
        } else {
            // Later trades update the same Tick in place, so the servlet receives the same object
            // each time.
            last.readID(row, size);
            final OHLCVC lastO = lastOHLCVC.get(row[0]);
            // The bar for this id must already exist from an earlier OHLCVC packet; otherwise only
            // an error is logged and the trade is still forwarded.
            if (lastO != null) {
                lastO.processTrade(last.data());
                if (Main.getCurrentWsEventsServlet() != null)
                    Main.getCurrentWsEventsServlet().readOHLC(c, lastOHLCVC.get(row[0]).tick(), true);
            } else logger.error("Unexpected null OHLCVC: {}", c);
            if (Main.getCurrentWsEventsServlet() != null)
                Main.getCurrentWsEventsServlet().handleTrade(c, last);
        }
    }

    private void processOHLCVC(final StreamPacket p) throws IOException {
        fitReader.open(p.data(), 0, p.len());
        fitReader.readChanges(row);
        final Contract c = idToContract.get(row[0]);
        if (c == null) {
            if (System.currentTimeMillis() - lastStop > 5000) {
                logger.error("No OHLC contract for ID: {}", row[0]);
            }
            return;
        }
        final OHLCVC last = lastOHLCVC.get(row[0]);
        // Only the first OHLCVC packet per id creates a bar; after that the bar is advanced by
        // trades, and further OHLCVC packets are logged and ignored.
        if (last == null) {
            lastOHLCVC.put(row[0], new OHLCVC(row));
            if (Main.getCurrentWsEventsServlet() != null)
                Main.getCurrentWsEventsServlet().readOHLC(c, lastOHLCVC.get(row[0]).tick(), true);
        } else {
            logger.error("Unexpected OHLCVC Message: {} con ID: {}", c, row[0]);
        }
    }

    private void processQuote(final StreamPacket p) {
        fitReader.open(p.data(), 0, p.len());
        final int size = fitReader.readChanges(row);
        final Contract c = idToContract.get(row[0]);
        if (c == null) {
            if (System.currentTimeMillis() - lastStop > 5000) {
                logger.error("No quote contract for ID: {}", row[0]);
            }
            return;
        }
        final Tick last = lastQuotes.get(row[0]);
        if (last == null) {
            lastQuotes.put(row[0], new Tick(size - 1).readID(row));
            if (Main.getCurrentWsEventsServlet() != null)
                Main.getCurrentWsEventsServlet().readQuote(c, lastQuotes.get(row[0]));
        } else {
            last.readID(row, size);
            if (Main.getCurrentWsEventsServlet() != null)
                Main.getCurrentWsEventsServlet().readQuote(c, last);
        }
    }

    private void processContract(final StreamPacket p) {
        // Payload is an int contract id followed by the contract bytes, read from offset 4 for
        // p.len() - 4 bytes.
        final Contract con = new Contract(true).fromBytes(p.data(), 4, p.len() - 4);
        final int id = ByteBuffer.wrap(p.data()).getInt();
        idToContract.put(id, con);
    }

    private void processOpenInt(final StreamPacket p) throws IOException {
        fitReader.open(p.data(), 0, p.len());
        fitReader.readChanges(row);
        final Contract c = idToContract.get(row[0]);
        if (c == null) {
            if (System.currentTimeMillis() - lastStop > 5000) {
                logger.error("No open interest contract for ID: " + row[0]);
            }
            return;
        }
    }

    // start a timer to ping through the socket
    private void startPinging() {
        pinger = new Timer();
        // The first ping goes out after 2000 ms, then one every 100 ms. The timer cancels itself
        // when perms is null, when a ping fails, or on any exception.
        pinger.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (perms == null) {
                        pinger.cancel();
                        return;
                    }
                    // send a ping; stop the timer if it fails
                    if (!sendPing()) {
                        pinger.cancel();
                    }
                } catch (Exception e) {
                    pinger.cancel(); // prevent continuous errors
                }
            }
        }, 2000, 100);
    }

    private void handleInvoluntaryDisconnect() {
        logger.debug("Involuntary disconnect: {}", removeReason);
        try {
            // Halting stops the consumer thread so no further packets are processed for this
            // client.
            dr.halt();
        } catch (Exception e) {
            logger.debug("Error stopping disruptor", e);
        }
        // ACCOUNT_ALREADY_CONNECTED stops here without scheduling a reconnect.
        if (removeReason == RemoveReason.ACCOUNT_ALREADY_CONNECTED) {
            isConnected.set(false);
            // This path neither sets up a reconnect nor hands the client to Main.
            exec.shutdownNow();
            return;
        }
        isConnected.set(false);
        FPSSClient old = this;
        final Timer reconnect = new Timer();
        // After the delay, this client is passed to Main.handleInvoluntaryDisconnectFPSS.
        reconnect.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends once this one task has run
                reconnect.cancel();
                Main.handleInvoluntaryDisconnectFPSS(old);
            }
        }, removeReason == RemoveReason.TOO_MANY_REQUESTS ? 130000 : 2000);
        // Called on the reader task's own thread, after the timer is scheduled, so that task ends
        // here.
        exec.shutdownNow();
    }

    /**
     * True once a METADATA packet has been processed on this client.
     */
    public boolean isVerified() {
        return perms != null;
    }

    public String getUser() {
        return user;
    }

    public boolean isConnected() {
        return isConnected.get();
    }

    public boolean foundServer() {
        return foundServer.get();
    }

    public void requestStop() {
        // Sends STOP with the one-byte PING payload and records the time, so missing-contract
        // errors are not logged during the next 5000 ms.
        sendMsg(StreamMsgType.STOP, PING);
        lastStop = System.currentTimeMillis();
    }
}
