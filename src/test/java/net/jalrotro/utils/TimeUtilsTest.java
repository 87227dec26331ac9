/*
 * Checks that calendar2Int and msOfDay read the date and the milliseconds since midnight in the
 * Calendar's own zone, not UTC.
 */
package net.jalrotro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void calendarGivesDateAndMsOfDayInItsZone() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // 2025-06-06 13:30:15.250 UTC is 09:30:15.250 in New York (EDT).
        c.setTimeInMillis(1749216615250L);
        assertEquals(20250606, TimeUtils.calendar2Int(c));
        // 9:30:15.250 is 9 × 3600000 + 30 × 60000 + 15250 = 34215250 ms.
        assertEquals(34215250, TimeUtils.msOfDay(c));
    }
}
