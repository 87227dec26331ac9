package net.jalrotro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.jalrotro.generated.Price;
import net.jalrotro.generated.ZonedDateTime;
import net.jalrotro.types.tick.PriceableTick;
import net.jalrotro.types.tick.QuoteTick;
import net.jalrotro.types.tick.Tick;
import net.jalrotro.types.tick.TradeQuoteTick;
import net.jalrotro.types.tick.TradeTick;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class StreamUtilsTest {

    /** A tick at ms of day with a marker in field 1. */
    private static QuoteTick q(int ms, int marker) {
        return new QuoteTick(ms, marker);
    }

    /** "ms:marker" of each tick. */
    private static List<String> show(Stream<? extends Tick> ticks) {
        // Field 1 of each tick holds the marker.
        return ticks.map(t -> t.time() + ":" + t.data()[1]).toList();
    }

    /** A trade: ms of day, sequence, size, condition, price, exchange, price type, date. */
    private static TradeTick trade(int ms, int size, int condition, int price, int type) {
        return new TradeTick(ms, 0, size, condition, price, 1, type, 20250606);
    }

    private static Price p(int value, int type) {
        return Price.newBuilder().setValue(value).setType(type).build();
    }

    @Test
    void aggregateTicksKeepsLastTickOfEachInterval() {
        List<QuoteTick> ticks = List.of(q(1500, 1), q(1999, 2), q(500, 3), q(2500, 4), q(3200, 5), q(3200, 6));
        // Each tick goes to bucket ms / 1000, and the last tick in a bucket wins, so 3200:6
        // replaces 3200:5. Output follows bucket order, not input order, so 500:3 comes first.
        assertEquals(List.of("500:3", "1999:2", "2500:4", "3200:6"), show(StreamUtils.aggregateTicks(ticks.stream(), 1000)));
        // An interval of 0 returns the ticks unchanged.
        assertEquals(show(ticks.stream()), show(StreamUtils.aggregateTicks(ticks.stream(), 0)));
    }

    @Test
    void aggregateTicksFillsEveryInterval() {
        // Interval 0 only keeps the ticks from start to end.
        assertEquals(List.of("1500:1", "2200:2"), show(StreamUtils.aggregateTicks(
                Stream.of(q(500, 0), q(1500, 1), q(2200, 2), q(6000, 3)), 0, 1000, 5000, 0, ms -> q(ms, 0))));
        // Before the first tick the zero tick; a gap repeats the last tick; ticks past the end are skipped.
        assertEquals(List.of("1000:0", "2000:1", "3000:2", "4000:2", "5000:3"), show(StreamUtils.aggregateTicks(
                Stream.of(q(1500, 1), q(2200, 2), q(4100, 3), q(6000, 4), q(7000, 5)), 1000, 1000, 5000, 0, ms -> q(ms, 0))));
        // Ticks ending early: the last tick fills the intervals up to the end.
        assertEquals(List.of("1000:0", "2000:1", "3000:2", "4000:2"), show(StreamUtils.aggregateTicks(
                Stream.of(q(1500, 1), q(2200, 2)), 1000, 1000, 4000, 0, ms -> q(ms, 0))));
        // With a data interval the ticks are taken at 0, 1000, 2000, ... whatever their own time.
        assertEquals(List.of("0:1", "1000:2", "2000:3"), show(StreamUtils.aggregateTicks(
                Stream.of(q(0, 1), q(0, 2), q(0, 3), q(0, 4)), 1000, 0, 2000, 1000, ms -> q(ms, 0))));
    }

    @Test
    void generateTradeQuoteStreamPairsEachTradeWithPriorQuote() {
        List<QuoteTick> quotes = List.of(q(1000, 1), q(2000, 2), q(3000, 3), q(4000, 4));
        List<TradeTick> trades = List.of(new TradeTick(500, 10), new TradeTick(1500, 11), new TradeTick(2000, 12),
                new TradeTick(2500, 13));
        // A pair's fields: the trade's (ms, marker), then the quote's (ms, marker).
        List<TradeQuoteTick> inclusive = StreamUtils.generateTradeQuoteStream(trades.iterator(), quotes.iterator(), false);
        // A trade at 2000 takes the quote at 2000 when inclusive, but only the quote at 1000 when
        // exclusive. The trade at 500, before any quote, still gets the first quote.
        assertEquals(List.of("10-1", "11-1", "12-2", "13-2"), inclusive.stream().map(t -> t.data()[1] + "-" + t.data()[3]).toList());
        List<TradeQuoteTick> exclusive = StreamUtils.generateTradeQuoteStream(trades.iterator(), quotes.iterator(), true);
        assertEquals(List.of("10-1", "11-1", "12-1", "13-2"), exclusive.stream().map(t -> t.data()[1] + "-" + t.data()[3]).toList());
        // Trades after the last quote keep the last quote.
        List<TradeTick> late = List.of(new TradeTick(3500, 14), new TradeTick(5000, 15), new TradeTick(6000, 16));
        // The trade at 3500 takes the quote at 3000, and later trades take the one at 4000.
        assertEquals(List.of("14-3", "15-4", "16-4"), StreamUtils.generateTradeQuoteStream(late.iterator(), quotes.iterator(), false)
                .stream().map(t -> t.data()[1] + "-" + t.data()[3]).toList());
    }

    @Test
    void combineStockOptionTicksTakesLatestStockTickAtOrBefore() {
        PriceableTick s1 = new PriceableTick(1000, 20000, 8);
        PriceableTick s2 = new PriceableTick(2000, 20100, 8);
        PriceableTick s3 = new PriceableTick(3000, 20200, 8);
        List<QuoteTick> options = List.of(q(500, 1), q(1500, 2), q(2000, 3), q(2500, 4), q(3500, 5));
        // Each option tick takes the latest stock tick at or before its time. The tick at 500,
        // before any stock tick, takes s1, and the tick at 2000 takes s2.
        List<Pair<PriceableTick, QuoteTick>> pairs = StreamUtils.combineStockOptionTicks(List.of(s1, s2, s3), options.stream()).toList();
        List<PriceableTick> expected = List.of(s1, s1, s2, s2, s3);
        for (int i = 0; i < expected.size(); i++) {
            assertSame(expected.get(i), pairs.get(i).getLeft());
            assertSame(options.get(i), pairs.get(i).getRight());
        }
        // After the last stock tick is reached, an option tick later than it takes it.
        assertSame(s2, StreamUtils.combineStockOptionTicks(List.of(s1, s2), Stream.of(q(2500, 1))).toList().getFirst().getLeft());
    }

    @Test
    void minMaxPriceComparesAcrossPriceTypes() {
        List<net.jalrotro.types.Price> prices = List.of(new net.jalrotro.types.Price(455, 8),
                new net.jalrotro.types.Price(4505, 7), new net.jalrotro.types.Price(5, 10), new net.jalrotro.types.Price(4600, 7));
        // As values these are 4.55, 4.505, 5 and 4.6, so the type 10 price is the largest even
        // with the smallest number.
        net.jalrotro.types.Price[] minMax = StreamUtils.minMaxPrice(prices, x -> x);
        assertEquals(new net.jalrotro.types.Price(4505, 7), minMax[0]);
        assertEquals(new net.jalrotro.types.Price(5, 10), minMax[1]);
        // An empty list throws rather than returning nulls.
        assertThrows(IllegalArgumentException.class, () -> StreamUtils.minMaxPrice(List.of(), x -> (net.jalrotro.types.Price) x));
    }

    @Test
    void computeOHLCPerInterval() {
        // Condition codes of trade_conditions.csv: 0 regular, 3 seller, 5 odd lot (no last),
        // 8 extended hours (no last), 9 out of sequence (last only if latest), 11 cancel.
        List<TradeTick> trades = List.of(
                trade(34150000, 100, 8, 19900, 8),  // 9:29, before the session: counts in OHLC and VWAP
                trade(34160000, 20, 3, 18000, 8),   // seller: volume only
                trade(34201000, 100, 0, 20000, 8),  // 9:30
                trade(34230000, 300, 0, 20100, 8),
                trade(34240000, 50, 11, 25000, 8),  // cancel: left out
                trade(34250000, 300, 5, 19000, 8),  // odd lot: volume only
                trade(34255000, 10, 0, 0, 0),       // no price: left out
                trade(34330000, 100, 9, 19900, 8),  // 9:32, out of sequence: volume only
                trade(34340000, 500, 0, 20200, 8));
        // The start of 34140000 is 9:29 and the end of 34380000 is 9:33. The end is inclusive, so
        // (34380000 - 34140000) / 60000 + 1 = 5 bars.
        List<StreamUtils.OHLC> bars = StreamUtils.computeOHLC(trades.stream(), 20250606, 60000, 34140000, 34380000).toList();

        Price zero = p(0, 0);
        // 9:29 EDT is 13:29 UTC.
        long t0 = Instant.parse("2025-06-06T13:29:00Z").toEpochMilli();
        ZonedDateTime[] times = new ZonedDateTime[5];
        for (int i = 0; i < 5; i++) {
            times[i] = ZonedDateTime.newBuilder().setEpochMs(t0 + i * 60000L).setZone("America/New_York").build();
        }
        // VWAP over the trades so far: 199.00, (19900 + 20000 + 60300) / 500 = 200.40, then with
        // 500 at 202.00, 201200 / 1000 = 201.20; each at the finest price type that fits an int.
        assertEquals(List.of(
                new StreamUtils.OHLC(times[0], p(19900, 8), p(19900, 8), p(19900, 8), p(19900, 8), 120, 2, p(1990000000, 3)),
                new StreamUtils.OHLC(times[1], p(20000, 8), p(20100, 8), p(20000, 8), p(20100, 8), 700, 3, p(2004000000, 3)),
                new StreamUtils.OHLC(times[2], zero, zero, zero, zero, 0, 0, p(2004000000, 3)),
                new StreamUtils.OHLC(times[3], p(20200, 8), p(20200, 8), p(20200, 8), p(20200, 8), 600, 2, p(2012000000, 3)),
                new StreamUtils.OHLC(times[4], zero, zero, zero, zero, 0, 0, p(2012000000, 3))), bars);
    }

    @Test
    void batchSplitsIntoGroupsOfSize() {
        // The sets ignore batch order, and the last batch holds the 7 left over.
        assertEquals(Set.of(List.of(1, 2, 3), List.of(4, 5, 6), List.of(7)),
                Set.copyOf(StreamUtils.batch(Stream.of(1, 2, 3, 4, 5, 6, 7), 3).toList()));
    }

    @Test
    void filterStrikesAroundSpot() {
        List<Integer> strikes = List.of(130, 100, 150, 110, 140, 120);
        // filterStrikes keeps n strikes below the spot and n at or above it, whatever the input
        // order. So at 120 the strike equal to the spot is on the upper side, and at 95 only the
        // upper side exists.
        assertEquals(Set.of(100, 110, 120, 130), StreamUtils.filterStrikes(strikes.stream(), 120, 2));
        assertEquals(Set.of(110, 120, 130, 140), StreamUtils.filterStrikes(strikes.stream(), 125, 2));
        assertEquals(Set.of(100, 110), StreamUtils.filterStrikes(strikes.stream(), 95, 2));
    }
}
