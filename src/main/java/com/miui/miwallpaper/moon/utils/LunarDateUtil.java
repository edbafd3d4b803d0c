package com.miui.miwallpaper.moon.utils;

import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.Calendar;

public class LunarDateUtil {

    /**
     * ChineseCalendar's EXTENDED_YEAR less this is the Gregorian year in which that lunar year
     * begins (4661 is 2024).
     */
    private static final int EXTENDED_YEAR_TO_GREGORIAN = 2637;

    /**
     * The Chinese lunar date of that day, in the calendar's own time zone: {year, month 1-12,
     * day 1-30}. The year is the Gregorian year in which the lunar year begins; a leap month
     * carries the number of the month before it.
     */
    public static int[] calLunar(Calendar calendar) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(
                TimeZone.getTimeZone(calendar.getTimeZone().getID()), ULocale.ROOT);
        chineseCalendar.setTimeInMillis(calendar.getTimeInMillis());
        return new int[]{
                chineseCalendar.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_TO_GREGORIAN,
                chineseCalendar.get(ChineseCalendar.MONTH) + 1,
                chineseCalendar.get(ChineseCalendar.DAY_OF_MONTH)
        };
    }
}
