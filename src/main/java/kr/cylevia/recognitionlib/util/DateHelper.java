package kr.cylevia.recognitionlib.util;

import java.util.Calendar;

public class DateHelper {

    /**
     * Packs the local date of the given epoch milliseconds as (year - 1900) * 10000 + zero-based
     * month * 100 + day. For example, 15 April 2024 gives 124 * 10000 + 3 * 100 + 15 = 1240315.
     */
    public static int getValue(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return (calendar.get(Calendar.YEAR) - 1900) * 10000
                + calendar.get(Calendar.MONTH) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
