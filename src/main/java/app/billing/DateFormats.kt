/*
 * Holds shared English-locale SimpleDateFormat patterns for weekday names, month-day dates, a
 * year-qualified date and zero-padded clock fields, reached through the companion object without
 * creating an instance.
 */
package app.billing

import java.text.SimpleDateFormat
import java.util.Locale

class DateFormats {
    companion object {
        val WEEK_DAY_FORMAT = SimpleDateFormat("EEE", Locale.ENGLISH)
        val DAY_OF_MONTH_FORMAT = SimpleDateFormat("MMM d", Locale.ENGLISH)
        val DAY_OF_MONTH_WITH_WEEK_DAY_FORMAT = SimpleDateFormat("E d MMM", Locale.ENGLISH)
        val DAY_OF_MONTH_WITH_YEAR_FORMAT = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
        val SECOND_FORMAT = SimpleDateFormat("ss", Locale.ENGLISH)
        val MINUTE_FORMAT = SimpleDateFormat("mm", Locale.ENGLISH)
        val HOUR_24_FORMAT = SimpleDateFormat("HH", Locale.ENGLISH)
        /**
         * Pattern hh gives the 12-hour clock hour, so a time of 15:00 formats as 03.
         */
        val UPDATE_TIME_FORMAT = SimpleDateFormat("hh", Locale.ENGLISH)
    }
}
