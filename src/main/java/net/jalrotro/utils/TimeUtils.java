package net.jalrotro.utils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;

/**
 * Dates as yyyyMMdd ints and times as ms of day, as ticks carry them.
 */
public class TimeUtils {

    public static int calendar2Int(Calendar c) {
        // Calendar.MONTH is zero-based, hence + 1: 3 January 2024 is 20240103.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The wall-clock ms of day of the calendar in its own time zone.
     */
    public static int msOfDay(Calendar c) {
        // Wall-clock fields, so on a daylight-saving change day this differs from the ms elapsed
        // since midnight.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);
    }

    /**
     * The time msOfDay of wall-clock time after midnight of the yyyyMMdd date in the zone.
     */
    public static ZonedDateTime getZonedDateTime(int date, int msOfDay, ZoneId zone) {
        // The time is added before the zone is applied, so msOfDay is wall-clock; one in a
        // daylight-saving gap moves later, and one past a day rolls into the next date.
        return LocalDate.of(date / 10000, date / 100 % 100, date % 100).atStartOfDay()
                .plus(Duration.ofMillis(msOfDay)).atZone(zone);
    }

    /**
     * The time as its epoch milliseconds and zone id.
     */
    public static net.jalrotro.generated.ZonedDateTime toZonedDateTimeMessage(ZonedDateTime time) {
        return net.jalrotro.generated.ZonedDateTime.newBuilder().setEpochMs(time.toInstant().toEpochMilli())
                .setZone(time.getZone().getId()).build();
    }
}
