/*
 * Connects one WebSocket client to the market-data stream. Trade, quote and OHLC callbacks fill
 * one reusable JSON tree while holding mutex, keep only the section that message needs, and call
 * flush to send it as text. Incoming text is parsed as a subscribe or unsubscribe request and
 * passed to Main.getStreamClient(). Opening the socket registers the listener with Main and starts
 * a timer that sends a STATUS message every second. Closing it clears session, which stops sending
 * and ends the timer on its next tick.
 */
package net.jalrotro.websocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;

import net.jalrotro.Main;
import net.jalrotro.enums.ReqType;
import net.jalrotro.enums.SecType;
import net.jalrotro.enums.StreamResponseType;
import net.jalrotro.fpssclient.Contract;
import net.jalrotro.types.tick.Tick;
import net.jalrotro.utils.PriceCalcUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * One instance serves one connection. AutoDemanding lets Jetty keep delivering frames without
 * explicit demand calls.
 */
public class WSEvents extends Session.Listener.Abstract implements Session.Listener.AutoDemanding {
  
  private final static Logger logger = LogManager.getLogger(WSEvents.class);
  /**
   * Null before open and after close. handleTrade and readOHLC read null as "no client" and return
   * true without building anything.
   */
  private volatile Session session;
  /**
   * Shared scratch buffer for price text. It must be cleared before each price, or digits from the
   * previous price would run into the next value parsed by Double.valueOf.
   */
  private final StringBuilder priceBuilder = new StringBuilder();
  
  private final TradeRef tRef = new TradeRef(new Tick(7));
  private final QuoteRef qRef = new QuoteRef(new Tick(11));
  
  /**
   * A non-null value means a timer is already running, which startPinging uses as its guard.
   */
  private volatile Timer pinger;
  
  /**
   * Guards the shared JSON objects, priceBuilder and the tick refs, so one message is fully built
   * and serialized before another sender changes them.
   */
  private final Object mutex = new Object();
  
  private final JsonObject pingHeaderObj = new JsonObject();
  private final JsonObject pingObj = new JsonObject();
  /**
   * Root of every outgoing message. Sections are attached and detached per message type, and
   * headerObj.type is overwritten each time.
   */
  private final JsonObject obj = new JsonObject();
  private final JsonObject headerObj = new JsonObject();
  private final JsonObject tradeObj = new JsonObject();
  private final JsonObject quoteObj = new JsonObject();
  private final JsonObject ohlcObj = new JsonObject();
  private final JsonObject conObject = new JsonObject();
  
  /**
   * Starts with every section attached and a CONNECTED status header. Each sender then removes the
   * sections it does not use before flushing.
   */
  public WSEvents() {
    obj.add("header", headerObj);
    headerObj.addProperty("type", "STATUS");
    headerObj.addProperty("status", "CONNECTED");
    obj.add("contract", conObject);
    obj.add("quote", quoteObj);
    obj.add("trade", tradeObj);
    obj.add("ohlc", ohlcObj);
  }
  
  /**
   * Returns true when no session is open and nothing was sent, and false after a trade message was
   * built and flushed.
   */
  public boolean handleTrade(Contract c, Tick t) {
    if (session == null) {
      return true;
    }
    
    synchronized (mutex) {
      tRef.read(t);
      readContract(c);
      // Re-attached on every call because the status, state and request-response messages detach
      // the contract section.
      obj.add("contract", conObject);
      priceBuilder.setLength(0);
      obj.remove("quote");
      obj.remove("ohlc");
      obj.add("trade", tradeObj);
      headerObj.addProperty("type", "TRADE");

      tradeObj.addProperty("ms_of_day", tRef.getMsOfDay());
      tradeObj.addProperty("sequence", tRef.getSeq());
      tradeObj.addProperty("size", tRef.getSize());
      tradeObj.addProperty("condition", tRef.getCondition());
      // The raw integer price and its price type become a double, which is written with
      // PLACES[priceType] decimals and parsed back, so the JSON holds a number and not a string.
      PriceCalcUtils.fmtPrice(priceBuilder, PriceCalcUtils
              .getPriceDouble(tRef.getPrice(), tRef.getPriceType()), PriceCalcUtils.PLACES[tRef.getPriceType()]);
      tradeObj.addProperty("price", Double.valueOf(priceBuilder.toString()));
      tradeObj.addProperty("exchange", tRef.getExchange());
      tradeObj.addProperty("date", tRef.getDate());
      flush();
    }
    
    return false;
  }
  
  /**
   * Builds the periodic status message. It checks whether the stream client is null or
   * disconnected, then whether it is verified. If any of these calls throws, the status stays
   * ERROR.
   */
  private void handlePingAndFlush() {
    synchronized (mutex) {
      String status = "ERROR";
      try {
        if (Main.getStreamClient() == null
                || !Main.getStreamClient().isConnected()) {
          status = "DISCONNECTED";
        }
        else {
          if (!Main.getStreamClient().isVerified()) {
            status = "UNVERIFIED";
          }
          else {
            status = "CONNECTED";
          }
        }
      }
      catch (Exception e) {
        logger.debug("Exception while handling ping-and-flush", e);
      }
      
      // Status messages carry only the header, so all data sections are detached.
      obj.remove("trade");
      obj.remove("ohlc");
      obj.remove("quote");
      obj.remove("contract");
      obj.add("header", headerObj);
      headerObj.addProperty("type", "STATUS");
      headerObj.addProperty("status", status);
      // Only abnormal statuses are logged. A healthy connection sends this message every second.
      if (!status.equals("CONNECTED")) {
        logger.debug("Sending status: {}", obj);
      }
      flush();
    }
  }
  
  /**
   * Acknowledges the client request with the given id. A null type is reported as ERROR.
   */
  public void reqResponse(int id, StreamResponseType type) {
    synchronized (mutex) {
      obj.remove("trade");
      obj.remove("ohlc");
      obj.remove("quote");
      obj.remove("contract");
      obj.add("header", headerObj);
      headerObj.addProperty("type", "REQ_RESPONSE");
      headerObj.addProperty("response", type != null ? type.name() : StreamResponseType.ERROR.name());
      headerObj.addProperty("req_id", id);
      flush();
      
      // Removed after sending so later trade, quote or status messages do not carry a stale id or
      // response.
      headerObj.remove("req_id");
      headerObj.remove("response");
    }
  }
  
  volatile int flushCount = 0;
  /**
   * Sends a STATE header carrying the given text, then removes the state key so it appears only in
   * this message.
   */
  public void state(String state) {
    synchronized (mutex) {
      obj.remove("trade");
      obj.remove("ohlc");
      obj.remove("quote");
      obj.remove("contract");
      obj.add("header", headerObj);
      headerObj.addProperty("type", "STATE");
      headerObj.addProperty("state", state);
      flush();
      headerObj.remove("state");
    }
  }
  
  /**
   * Expects t.data() in this layout: 0 ms_of_day, 1 to 4 open/high/low/close, 5 volume, 6 count, 7
   * price type, 8 date. Index 7 picks both the scaling and the number of decimal places for all
   * four prices. The return value works as in handleTrade.
   */
  public boolean readOHLC(
          Contract c,
          Tick t,
          boolean clearChildren
  ) {

    if (session == null) {
      return true;
    }

    synchronized (mutex) {
      int[] data = t.data();
      
      readContract(c);
      obj.add("contract", conObject);
      priceBuilder.setLength(0);
      obj.remove("quote");
      obj.remove("trade");
      obj.add("ohlc", ohlcObj);
      headerObj.addProperty("type", "OHLC");

      ohlcObj.addProperty("ms_of_day", t.data()[0]);
      
      // Each price is formatted into the cleared builder, parsed, and followed by a reset before
      // the next price.
      PriceCalcUtils
              .fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(data[1], data[7]),
                      PriceCalcUtils.PLACES[data[7]]);
      ohlcObj.addProperty("open", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      PriceCalcUtils
              .fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(data[2], data[7]),
                      PriceCalcUtils.PLACES[data[7]]);
      ohlcObj.addProperty("high", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      PriceCalcUtils
              .fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(data[3], data[7]),
                      PriceCalcUtils.PLACES[data[7]]);
      ohlcObj.addProperty("low", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      PriceCalcUtils
              .fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(data[4], data[7]),
                      PriceCalcUtils.PLACES[data[7]]);
      ohlcObj.addProperty("close", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      ohlcObj.addProperty("volume", data[5]);
      ohlcObj.addProperty("count", data[6]);
      ohlcObj.addProperty("date", data[8]);

      flush();
    }
    
    return false;
  }
  
  /**
   * Callers already hold mutex. obj.toString() makes an immutable snapshot before the caller
   * changes obj again, and sendText is asynchronous with its result ignored. Send failures are
   * only logged.
   */
  public synchronized void flush() {
    try {
      if (session != null) {
        session.sendText(obj.toString(), Callback.NOOP);
      }
    }
    catch (Exception e) {
      logger.debug("Error calling flush", e);
    }
  }
  
  /**
   * Unlike handleTrade there is no session check, so the message is always built, flush skips the
   * send when no session exists, and the method always returns false.
   */
  public boolean readQuote(Contract c, Tick t) {
    synchronized (mutex) {
      qRef.read(t);
      readContract(c);
      obj.add("contract", conObject);
      priceBuilder.setLength(0);
      obj.remove("trade");
      obj.remove("ohlc");
      obj.add("quote", quoteObj);
      headerObj.addProperty("type", "QUOTE");
      quoteObj.addProperty("ms_of_day", qRef.getMsOfDay());
      quoteObj.addProperty("bid_size", qRef.bidSize());
      quoteObj.addProperty("bid_exchange", qRef.bidExg());
      PriceCalcUtils.fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(qRef.bidPrice(),
              qRef.priceType()), PriceCalcUtils.PLACES[qRef.priceType()]);
      quoteObj.addProperty("bid", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      quoteObj.addProperty("bid_condition", qRef.bidCondition());
      quoteObj.addProperty("ask_size", qRef.askSize());
      quoteObj.addProperty("ask_exchange", qRef.askExg());
      PriceCalcUtils.fmtPrice(priceBuilder, PriceCalcUtils.getPriceDouble(qRef.askPrice(),
              qRef.priceType()), PriceCalcUtils.PLACES[qRef.priceType()]);
      quoteObj.addProperty("ask", Double.valueOf(priceBuilder.toString()));
      priceBuilder.setLength(0);
      quoteObj.addProperty("ask_condition", qRef.askCondition());
      quoteObj.addProperty("date", qRef.getDate());
      flush();
    }
    
    return false;
  }
  
  /**
   * For options it fills expiration, strike and right. Other security types remove those keys so
   * values from an earlier option contract do not appear in a later message.
   */
  private void readContract(Contract c) {
    synchronized (mutex) {
      if (c.sec == SecType.OPTION) {
        conObject.addProperty("security_type", c.sec.toString());
        conObject.addProperty("root", c.root);
        conObject.addProperty("expiration", c.getExp());
        conObject.addProperty("strike", c.getStrike());
        conObject.addProperty("right", c.isCall() ? "C" : "P");
      }
      else {
        conObject.addProperty("security_type", c.sec.toString());
        conObject.addProperty("root", c.root);
        conObject.remove("expiration");
        conObject.remove("strike");
        conObject.remove("right");
      }
    }
  }

  // Sends a status message every second until the session is gone.
  private void startPinging() {
    if (pinger != null) {
      return;
    }

    // The first run comes after one second, then the task repeats every second on the timer's own
    // thread.
    pinger = new Timer();
    pinger.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          // Cancelling ends the timer thread once the connection has closed.
          if (session == null) {
            pinger.cancel();
            pinger = null;
          } else {
            handlePingAndFlush();
          }
        } catch (Exception e) {
          logger.error("Error pinging the server", e);
          pinger.cancel();
          pinger = null;
        }
      }
    }, 1000,1000);
  }

  
  @Override
  public void onWebSocketOpen(Session session) {
    logger.debug("WS Connecting");
    super.onWebSocketOpen(session);
    this.session = session;
    Main.setWSEvents(this);
    startPinging();
  }
  
  @Override
  public void onWebSocketClose(int statusCode, String reason) {
    logger.debug("WS Closed: {} {}", statusCode, reason);
    // After this, the data handlers return true, flush sends nothing, and the pinger cancels
    // itself on its next run.
    this.session = null;
    super.onWebSocketClose(statusCode, reason);
  }
  
  @Override
  public void onWebSocketText(String message) {
    logger.debug("WS Text: {}", message);
    try {
      super.onWebSocketText(message);
      
      JsonObject request = JsonParser.parseString(message).getAsJsonObject();
      if (request.get("msg_type").getAsString().equalsIgnoreCase("STOP")) {
        Main.getStreamClient().requestStop();
        return;
      }

      // Only a BULK TRADE request gets a full stream. A BULK QUOTE request falls through to the
      // single-contract quote branch and needs a contract.
      boolean isBulk = request.get("msg_type").getAsString().toUpperCase().contains("BULK");
      boolean isAdd = request.get("add").getAsBoolean();
      SecType sec = SecType.valueOf(request.get("sec_type").getAsString().toUpperCase());
      ReqType req = ReqType.valueOf(request.get("req_type").getAsString().toUpperCase());
      int id = request.get("id").getAsInt();
      if (isBulk && req == ReqType.TRADE) {
        Main.getStreamClient().requestFullTradeWS(sec, id, !isAdd);
      }
      else if (req == ReqType.QUOTE) {
        Contract c = new Contract();
        JsonObject conObj = request.getAsJsonObject("contract");
        if (sec == SecType.OPTION) {
          // Option contracts need root, expiration, strike and right. Only a right that starts
          // with 'C' makes a call, and any other letter makes a put.
          c.read(conObj.get("root").getAsString(),
                  conObj.get("expiration").getAsInt(),
                  conObj.get("strike").getAsInt(),
                  conObj.get("right").getAsString().charAt(0) == 'C'
          );
        }
        else {
          c.read(conObj.get("root").getAsString(), sec);
        }
        Main.getStreamClient().requestQuote(c, id, !isAdd);
      }
      else if (req == ReqType.TRADE) {
        Contract c = new Contract();
        JsonObject conObj = request.getAsJsonObject("contract");
        if (sec == SecType.OPTION) {
          c.read(conObj.get("root").getAsString(),
                  conObj.get("expiration").getAsInt(),
                  conObj.get("strike").getAsInt(),
                  conObj.get("right").getAsString().charAt(0) == 'C'
          );
        }
        else {
          c.read(conObj.get("root").getAsString(), sec);
        }
        Main.getStreamClient().requestTrade(c, id, !isAdd);
      }
    }
    catch (Exception e) {
      logger.error("Invalid WebSocket Message Received: ");
      logger.error(message);
      logger.error(e);
    }
  }
  
 
}
