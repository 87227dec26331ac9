package net.jalrotro.websocket;

import net.jalrotro.types.tick.Tick;

/**
 * Named getters over a quote tick (layout in {@link Tick}); read points it at another tick
 * without copying.
 */
public class QuoteRef {
  /**
   * Holds the tick, not its fields, so the getters see any later change to it; the tick needs all
   * eleven quote fields.
   */
  private Tick tick;

  public QuoteRef(Tick tick) {
    this.tick = tick;
  }

  /**
   * Lets one QuoteRef serve a stream of ticks without making a new object per tick.
   */
  public void read(Tick tick) {
    this.tick = tick;
  }

  public int getMsOfDay() {
    return tick.data()[0];
  }

  public int bidSize() {
    return tick.data()[1];
  }

  public int bidExg() {
    return tick.data()[2];
  }

  public int bidPrice() {
    return tick.data()[3];
  }

  public int bidCondition() {
    return tick.data()[4];
  }

  public int askSize() {
    return tick.data()[5];
  }

  public int askExg() {
    return tick.data()[6];
  }

  public int askPrice() {
    return tick.data()[7];
  }

  public int askCondition() {
    return tick.data()[8];
  }

  public int priceType() {
    return tick.data()[9];
  }

  public int getDate() {
    return tick.data()[10];
  }
}
