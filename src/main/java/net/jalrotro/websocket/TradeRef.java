package net.jalrotro.websocket;

import net.jalrotro.types.tick.Tick;

/**
 * Named getters over a trade tick (layout in {@link Tick}); read points it at another tick
 * without copying.
 */
public class TradeRef {
  /**
   * Reads fields 0 to 7, so it also works over a TradeQuoteTick, whose trade fields come first.
   */
  private Tick tick;

  public TradeRef(Tick tick) {
    this.tick = tick;
  }

  /**
   * Lets one TradeRef serve a stream of ticks without making a new object per tick.
   */
  public void read(Tick tick) {
    this.tick = tick;
  }

  public int getMsOfDay() {
    return tick.data()[0];
  }

  public int getSeq() {
    return tick.data()[1];
  }

  public int getSize() {
    return tick.data()[2];
  }

  public int getCondition() {
    return tick.data()[3];
  }

  public int getPrice() {
    return tick.data()[4];
  }

  public int getExchange() {
    return tick.data()[5];
  }

  public int getPriceType() {
    return tick.data()[6];
  }

  public int getDate() {
    return tick.data()[7];
  }
}
