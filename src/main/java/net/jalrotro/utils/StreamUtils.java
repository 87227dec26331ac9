/*
 * Stream helpers for market tick data. They resample ticks onto fixed time grids, pair trades with
 * the prevailing quote and option ticks with the prevailing stock tick, build OHLC bars with a
 * running VWAP, batch streams, and pick strikes near a spot price. The pairing and resampling
 * methods read time-ordered iterators forward once, carrying the latest earlier tick. computeOHLC
 * groups trades by offset from the start, then walks the buckets in order, accumulating volume and
 * price-volume across them.
 */
package net.jalrotro.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.AtomicDouble;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.jalrotro.generated.Price;
import net.jalrotro.generated.ZonedDateTime;
import net.jalrotro.types.tick.PriceableTick;
import net.jalrotro.types.tick.QuoteTick;
import net.jalrotro.types.tick.Tick;
import net.jalrotro.types.tick.TradeQuoteTick;
import net.jalrotro.types.tick.TradeTick;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamUtils {

    private static final Logger logger = LogManager.getLogger(StreamUtils.class);


    /**
     * Value 0 and type 0; fills the prices of buckets where no trade qualifies for OHLC.
     */
    private static final net.jalrotro.generated.Price ZERO_PRICE = net.jalrotro.generated.Price.newBuilder().setValue(0).setType(0).build();


    /**
     * Keeps the latest tick of each bucket keyed by time / intervalInMs and returns them sorted by
     * time; an interval of 0 returns the input untouched and avoids dividing by zero. With 1000
     * ms, ticks at 1500, 1900 and 2100 fall in buckets 1, 1 and 2, giving 1900 then 2100; on equal
     * times the tick met later wins.
     */
    public static <T extends Tick> Stream<T> aggregateTicks(Stream<T> quoteStream, int intervalInMs) {
        if (intervalInMs == 0) {
            return quoteStream;
        }

        Map<Integer, Optional<T>> intervalTickMap =
                quoteStream.collect(
                        Collectors.groupingBy(tick -> tick.time() / intervalInMs,
                                Collectors.reducing((t1, t2) -> t1.time() > t2.time() ? t1 : t2)));

        return intervalTickMap.values().stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparingInt(Tick::time));
    }


    /**
     * Emits one tick per mark from startMsInDay to endMsInDay inclusive: a clone of the latest
     * tick at or before that mark, timed at the mark. Marks before the first tick use
     * zeroTickFunction. With dataInterval 0, tick times come from time(); otherwise the k-th tick
     * sits at k * dataInterval. For start 0, end 2000, step 1000 and ticks at 500, 1500 and 2500,
     * the result is the zero tick at 0, the 500 tick at 1000 and the 1500 tick at 2000.
     */
    public static <T extends Tick> Stream<T> aggregateTicks(
            Stream<T> tickStream, int intervalInMs, int startMsInDay, int endMsInDay, int dataInterval,
            Function<Integer, T> zeroTickFunction) {

        if (intervalInMs == 0) {
            return tickStream.filter(t -> t.time() >= startMsInDay && t.time() <= endMsInDay);
        }

        List<T> results = new ArrayList<>((endMsInDay - startMsInDay) / intervalInMs);

        int curMsOfDay = startMsInDay;
        Iterator<T> tickIterator = tickStream.iterator();
        if (!tickIterator.hasNext()) return Stream.empty();
        T tick = tickIterator.next();
        T lastTick = zeroTickFunction.apply(startMsInDay);
        // Starts one step early so the first increment places the first tick at 0.
        int curTime = -dataInterval;
        // Fill intervals while ticks remain
        while (tickIterator.hasNext() && curMsOfDay <= endMsInDay) {
            if (dataInterval == 0) {
                curTime = tick.time();
            } else {
                curTime += dataInterval;
            }

            if (curTime > curMsOfDay) {
                // A tick past the window is consumed without emitting, so the remaining marks are
                // filled after the loop.
                if (curTime > endMsInDay) {
                    tick = tickIterator.next();
                    continue;
                }
                // Current tick lies past this interval, so emit the previous one
                lastTick.setTime(curMsOfDay);
                results.add((T) lastTick.clone());

                // This tick is still pending, so advance the interval and step curTime back to reconsider it
                curMsOfDay += intervalInMs;
                curTime -= dataInterval;
                continue;
            }


            lastTick = tick;
            tick = tickIterator.next();
        }

        // Handle the case where we are at the end of the message and the interval > the last tick.
        if (dataInterval == 0) {
            curTime = tick.time();
        } else {
            curTime += dataInterval;
        }

        for (; curMsOfDay <= endMsInDay; curMsOfDay += intervalInMs) {
            if (curTime > curMsOfDay) {
                lastTick.setTime(curMsOfDay);
                results.add((T) lastTick.clone());
            } else {
                tick.setTime(curMsOfDay);
                results.add((T) tick.clone());
            }
        }

        return results.stream();
    }

    private static boolean compareMsOfDay(int quoteMs, int tradeMs, boolean exclusive) {
        if (exclusive) {
            return quoteMs < tradeMs;
        } else {
            return quoteMs <= tradeMs;
        }
    }

    /**
     * Pairs each trade with the latest quote whose msOfDay is at or before the trade's, or
     * strictly before when exclusive. Quotes are read only forward, so both inputs must ascend in
     * msOfDay, and trades earlier than every quote still get the first quote. With quotes at 100
     * and 200 and a trade at 200, the 200 quote is used, or the 100 quote when exclusive.
     */
    public static List<TradeQuoteTick> generateTradeQuoteStream(Iterator<TradeTick> tradeIterator, Iterator<QuoteTick> quoteIterator, boolean exclusive) {
        // Calls next() before any check, so an empty iterator follows its own contract. Past the
        // last quote, every later trade keeps the last quote.
        QuoteTick curQuote = quoteIterator.next(), lastQuote = curQuote;
        List<TradeQuoteTick> res = new ArrayList<>();

        if (curQuote == null) {
            throw new IllegalArgumentException("No quotes!");
        }
        while (tradeIterator.hasNext()) {

            TradeTick curTrade = tradeIterator.next();

            while (curQuote != null && compareMsOfDay(curQuote.msOfDay(), curTrade.msOfDay(), exclusive)) {
                lastQuote = curQuote;
                curQuote = quoteIterator.hasNext() ? quoteIterator.next() : null;

                if (curQuote == null) {
                    // Logged once, since a null curQuote keeps the inner loop from running for all
                    // later trades.
                    logger.warn("End of quote stream");
                    break;
                }
            }

            res.add(new TradeQuoteTick(curTrade, lastQuote));
        }

        return res;
    }


    /**
     * Pairs each option tick with the latest stock tick at or before its time, or with the first
     * stock tick when the option precedes them all. Stock ticks at 10, 20 and 30 give 20 for an
     * option at 25, and 30 for one at 35 through the check after the loop.
     */
    public static <S extends PriceableTick, O extends Tick> Stream<Pair<PriceableTick, O>> combineStockOptionTicks(
            List<S> stockTicks, Stream<O> optionTicks) {
        Iterator<S> stockIterator = stockTicks.iterator();
        Iterator<O> optionIterator = optionTicks.iterator();

        // First stock tick
        if (!stockIterator.hasNext()) return Stream.of();
        S curStock = stockIterator.next();
        S lastStock = curStock;

        List<Pair<PriceableTick, O>> results = new ArrayList<>();

        while (optionIterator.hasNext()) {
            O curOption = optionIterator.next();

            // Advances until curStock is later than the option; if the list runs out first, the
            // final tick stays in curStock uncompared for the check below.
            while (curStock.time() <= curOption.time() && stockIterator.hasNext()) {
                lastStock = curStock;
                curStock = stockIterator.next();
            }

            // Last stock tick
            if (!stockIterator.hasNext() && curStock.time() <= curOption.time()) lastStock = curStock;

            results.add(Pair.of(lastStock, curOption));
        }
        return results.stream();
    }

    /**
     * Returns {min, max} of the mapped prices using Price.compareTo; ties keep the earlier price,
     * and an empty list throws. The else-if suffices because a price below the current min cannot
     * also exceed the current max.
     */
    public static <T> net.jalrotro.types.Price[] minMaxPrice(List<T> ticks, Function<T, net.jalrotro.types.Price> toPrice) {
        if (ticks.isEmpty()) throw new IllegalArgumentException("Empty ticks");
        net.jalrotro.types.Price[] ret = new net.jalrotro.types.Price[2];
        ret[0] = toPrice.apply(ticks.get(0));
        ret[1] = toPrice.apply(ticks.get(0));
        for (int i = 1; i < ticks.size(); i++) {
            net.jalrotro.types.Price price = toPrice.apply(ticks.get(i));
            if (price.compareTo(ret[0]) < 0) {
                ret[0] = price;
            } else if (price.compareTo(ret[1]) > 0) {
                ret[1] = price;
            }
        }
        return ret;
    }

    public record OHLC(ZonedDateTime timestamp, net.jalrotro.generated.Price open,
                       net.jalrotro.generated.Price high, net.jalrotro.generated.Price low,
                       net.jalrotro.generated.Price close, int volume, int count, net.jalrotro.generated.Price vwap) {
    }
    ;

    public static Stream<OHLC> computeOHLC(
            Stream<TradeTick> tradeStream, int date, int intervalMs, int startMs, int endMs) {
        Preconditions.checkArgument(startMs < endMs, "Start must be before end");
        Preconditions.checkArgument(intervalMs > 0, "Interval must be positive");

        // When date is the current New York date as TimeUtils encodes it, the end is cut back to
        // the present ms of day so no future buckets are produced.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        if (date == TimeUtils.calendar2Int(now) && endMs > TimeUtils.msOfDay(now)) {
            endMs = TimeUtils.msOfDay(now);
        }

        // Drops cancelled trades and those with priceType 0, then keys each trade by its bucket's
        // offset from startMs. With startMs 1000 and intervalMs 500, a trade at 1700 gets
        // floorDiv(700, 500) * 500 = 500 and is read when i is 1500; trades before startMs get
        // negative keys and are never read.
        Map<Integer, List<TradeTick>> groupedTradeStream =
                tradeStream.filter(trade -> !trade.isCancelled() && trade.priceType() != 0)
                        .collect(Collectors.groupingBy(
                                trade -> Math.floorDiv(trade.msOfDay() - startMs, intervalMs) * intervalMs));


        int finalEndMs = endMs;
        // Running totals shared by every bucket of this call, so VWAP is cumulative from startMs
        // rather than per bucket; they depend on buckets being mapped in order as the stream is
        // consumed.
        AtomicInteger cumulativeVolume = new AtomicInteger(0);
        AtomicDouble cumulativePriceVolume = new AtomicDouble(0);
        AtomicDouble vwap = new AtomicDouble(0);

        return IntStream.iterate(startMs, t -> t <= finalEndMs, t -> t + intervalMs)
                .mapToObj(i -> {
                    List<TradeTick> unfilteredTradeTicks = groupedTradeStream.get(i - startMs);

                    if (unfilteredTradeTicks != null && !unfilteredTradeTicks.isEmpty()) {
                        // Get OHLC
                        List<TradeTick> ohlcTradeTicks = unfilteredTradeTicks.stream()
                                .filter(tt -> {
                                    boolean tradePriceConditions = !tt.tradeConditionNoLast() && tt.priceConditionSetLast();
                                    boolean volumeHours = tt.isIncrementalVolume() && !tt.regularTradingHours() && !tt.isSeller();
                                    return tradePriceConditions || volumeHours;
                                })
                                .sorted((t1, t2) -> Ints.compare(t1.msOfDay(), t2.msOfDay()))
                                .toList();

                        // Volume and count use every volume-incrementing trade, whether or not it
                        // passed the OHLC filter.
                        List<TradeTick> sizeVolumeTradeTicks = unfilteredTradeTicks.stream()
                                .filter(TradeTick::isIncrementalVolume)
                                .toList();

                        // Open High Low Close
                        net.jalrotro.generated.Price open = ZERO_PRICE, high = ZERO_PRICE, low = ZERO_PRICE, close = ZERO_PRICE;

                        // Without qualifying trades, the prices stay ZERO_PRICE even though volume
                        // may be non-zero.
                        if (!ohlcTradeTicks.isEmpty()) {
                            TradeTick firstTrade = ohlcTradeTicks.get(0);
                            TradeTick lastTrade = ohlcTradeTicks.get(ohlcTradeTicks.size() - 1);

                            net.jalrotro.types.Price[] minMaxPrices = StreamUtils.minMaxPrice(ohlcTradeTicks, TradeTick::getPrice);

                            open = firstTrade.getPriceMessage();
                            high = minMaxPrices[1].toPriceMessage();
                            low = minMaxPrices[0].toPriceMessage();
                            close = lastTrade.getPriceMessage();

                        }

                        int volume = sizeVolumeTradeTicks.stream()
                                .mapToInt(TradeTick::size)
                                .sum();

                        // Calculate VWAP
                        Set<TradeTick> ohlcTicksCompare = new HashSet<>(ohlcTradeTicks);

                        List<TradeTick> vwapTicks = sizeVolumeTradeTicks.stream()
                                .filter(ohlcTicksCompare::contains)
                                .toList();

                        if (!vwapTicks.isEmpty()) {
                            // peek adds each size to the running volume while the sum runs, so the
                            // volume is current before the division below. Trades 10.0×100 and
                            // 11.0×100 give 2100 / 200 = 10.5; a later bucket with 12.0×200 gives
                            // 4500 / 400 = 11.25.
                            double bucketPriceVolume = vwapTicks.stream()
                                    .peek(tick -> cumulativeVolume.addAndGet(tick.size()))
                                    .mapToDouble(tick ->
                                            PriceCalcUtils.getPriceDouble(tick.price(), tick.priceType()) * tick.size())
                                    .sum();
                            vwap.set(cumulativePriceVolume.addAndGet(bucketPriceVolume) / cumulativeVolume.get());
                        }


                        return new OHLC(
                                TimeUtils.toZonedDateTimeMessage(TimeUtils.getZonedDateTime(date, i, ZoneId.of("America/New_York"))),
                                open, high, low, close, volume, sizeVolumeTradeTicks.size(),
                                PriceCalcUtils.priceableTickFromDouble(vwap.get()).priceMessage());
                    }

                    // An empty bucket has zero prices, volume and count but keeps the VWAP reached
                    // so far, or 0 before any trade.
                    return new OHLC(
                            TimeUtils.toZonedDateTimeMessage(TimeUtils.getZonedDateTime(date, i, ZoneId.of("America/New_York"))),
                            ZERO_PRICE, ZERO_PRICE, ZERO_PRICE, ZERO_PRICE, 0, 0,
                            PriceCalcUtils.priceableTickFromDouble(vwap.get()).priceMessage());
                });
    }

    /**
     * Tags elements with an index and groups them by index / batchSize, so seven elements in
     * batches of three yield lists of 3, 3 and 1. The whole stream is collected before any batch
     * is returned, and a batchSize of 0 throws ArithmeticException.
     */
    public static <T> Stream<List<T>> batch(Stream<T> stream, int batchSize) {
        Stream<Integer> indexStream = Stream.iterate(0, i -> i + 1);
        return Streams.zip(indexStream, stream, Pair::of)
                .collect(Collectors.groupingBy(p -> p.getLeft() / batchSize,
                        Collectors.mapping(Pair::getRight, Collectors.toList())))
                .values()
                .stream();
    }

    /**
     * Returns up to count strikes below the spot's position in sorted order and up to count from
     * there upward, the end index being exclusive; duplicates collapse in the set. For 90, 95,
     * 100, 105 and 110 with count 2, spot 100 sits at index 2 and gives {90, 95, 100, 105}. Spot
     * 102 is absent, so binarySearch returns -4, the insertion point 3 is used, and {95, 100, 105,
     * 110} results.
     */
    public static Set<Integer> filterStrikes(Stream<Integer> strikes, int spotPrice, int count) {
        List<Integer> unfilteredSortedStrikes = strikes.sorted().toList();
        int spotIndex = Collections.binarySearch(unfilteredSortedStrikes, spotPrice);
        if (spotIndex < 0) {
            spotIndex = -(spotIndex + 1);
        }

        int start = Math.max(0, spotIndex - count);
        int end = Math.min(unfilteredSortedStrikes.size(), spotIndex + count);
        return new HashSet<>(unfilteredSortedStrikes.subList(start, end));
    }
}
