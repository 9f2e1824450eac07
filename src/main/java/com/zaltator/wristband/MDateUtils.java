/*
 * Converts between calendar fields, epoch milliseconds and text in the device's default time zone,
 * and packs the current time into bytes. Months enter and leave as 1 to 12 while Calendar counts
 * them from 0, so reads add 1 and deviceTimeToLong maps back through getMonth. getDate parses the
 * unpadded text from getDateStr into a local-midnight value, which isToday compares with
 * getTodayDate. getDate and getMinDate print parse failures and return -1 instead of throwing.
 */
package com.zaltator.wristband;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MDateUtils {

    /**
     * Joins the numbers with hyphens and no zero padding, so month 3 and day 5 end in "-3-5";
     * out-of-range values pass through unchanged.
     */
    public static String getDateStr(int year, int month, int day) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(year).append("-").append(month).append("-").append(day);
        return stringBuffer.toString();
    }

    public static String getDateStr(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int nYear = calendar.get(Calendar.YEAR);
        int nMonth = calendar.get(Calendar.MONTH) + 1;
        int nDate = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(nYear).append("-").append(nMonth).append("-").append(nDate);
        return stringBuffer.toString();
    }

    public static long getNowtime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    public static long getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int[] getTodayDateInts() {
        int[] ints = new int[3];
        Calendar calendar = Calendar.getInstance();
        ints[0] = calendar.get(Calendar.YEAR);
        ints[1] = calendar.get(Calendar.MONTH) + 1;
        ints[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return ints;
    }


    /**
     * True for the given date and every later one, since the check is >= against today's midnight;
     * a date that fails to parse gives -1 and so false.
     */
    public static boolean isToday(int year, int month, int day) {
        long todayDate = getTodayDate();
        long dateIntsForLong = getDate(year, month, day);
        return dateIntsForLong >= todayDate;
    }

    @SuppressLint("SimpleDateFormat")
    public static long getDate(int year, int month, int day) {
        long time;

        // Letter counts don't force width when parsing, so the unpadded "-3-5" form is accepted;
        // the parser is lenient by default, so a month of 13 rolls into the next year rather than
        // failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(getDateStr(year, month, day));
            time = date.getTime();
        } catch (ParseException e) {
            time = -1;
            e.printStackTrace();
        }
        return time;
    }

    public static int[] afterDateInts(int year, int month, int day, int after) {
        int arr[] = new int[3];
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // add normalizes across month and year ends, so day 31 of month 12 plus 1 gives month 1,
        // day 1 of the next year; a negative after moves back.
        calendar.add(Calendar.DAY_OF_MONTH, after);
        arr[0] = calendar.get(Calendar.YEAR);
        arr[1] = calendar.get(Calendar.MONTH) + 1;
        arr[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return arr;
    }

    public static long deviceTimeToLong(BH_Structs.BH_DeviceTime time) {
        final int year = time.deviceYear;
        final int month = time.deviceMonth;
        final int day = time.deviceDay;
        final int hour = time.deviceHour;
        final int minute = time.deviceMinute;
        final int second = time.deviceSecond;
        Calendar calendar = Calendar.getInstance();
        // getMonth turns the device's 1-based month into Calendar's 0-based one; fields not set
        // here keep their values from the moment of the call.
        calendar.set(year, getMonth(month), day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /**
     * Packs eight bytes: year low byte then high byte, then month, day, hour, minute, second and
     * week one byte each; year 2000 (0x07D0) gives 0xD0 then 0x07, and the other fields keep only
     * their low 8 bits.
     */
    public static byte[] getDateBytes(int year, int month, int day, int hour, int minute, int second, int week) {
        byte[] bs = {
                (byte) (year & 0xff),
                (byte) ((year >> 8) & 0xff),
                (byte) (month & 0xff),
                (byte) (day & 0xff),
                (byte) (hour & 0xff),
                (byte) (minute & 0xff),
                (byte) (second & 0xff),
                (byte) (week & 0xff),
        };
        return bs;
    }

    public static byte[] getNowTimeBytes() {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        final int second = calendar.get(Calendar.SECOND);
        // Calendar numbers Sunday as 1, so subtracting 1 sends Sunday as 0 and Saturday as 6.
        final int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return getDateBytes(year, month, day, hour, min, second, week);

    }

    /**
     * Returns month - 1 for 1 to 12 and 0 for anything else, so an out-of-range month lands on
     * January.
     */
    public static int getMonth(int month) {
        switch (month) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            case 11:
                return 10;
            case 12:
                return 11;
        }
        return 0;
    }

    @SuppressLint("SimpleDateFormat")
    public static long getMinDate() {
        long time;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse("2015-06-01");
            time = date.getTime();
        } catch (ParseException e) {
            time = -1;
            e.printStackTrace();
        }
        return time;
    }

    @SuppressLint("DefaultLocale")
    public static String getTime(int hour, int minute, boolean format12h) {
        String time;
        if (format12h) {
            if (hour >= 12) {
                time = String.format("%02d:%02d PM", hour == 12 ? 12 : hour - 12, minute);
            } else {
                time = String.format("%02d:%02d AM", hour == 0 ? 12 : hour, minute);
            }
        } else {
            time = String.format("%02d:%02d", hour, minute);
        }
        return time;
    }

    /**
     * Returns {hours, minutes} from start to end. An end before the start wraps past midnight, so
     * 22:50 to 01:10 gives 3 hours, then borrowing 60 minutes leaves {2, 20}; 22:50 to 22:10 gives
     * 24 hours, then {23, 20}.
     */
    public static int[] calcTimeDiff(int starthour, int startminute, int endhour, int endminute) {
        int diffhour = endhour - starthour;
        int diffminute = endminute - startminute;
        // Equal start and end times fail both tests and return {0, 0}, not a full day.
        if (diffhour < 0 || (diffhour == 0 && diffminute < 0)) {
            diffhour += 24;
        }
        if (diffminute < 0) {
            diffhour--;
            diffminute += 60;
        }
        return new int[]{diffhour, diffminute};
    }


}
