/*
 * Formats Date values and epoch-millisecond timestamps as strings, parses and strictly validates
 * date strings, and moves dates by calendar fields. Most methods first replace a null Date with
 * the current time. They then build a new SimpleDateFormat into the shared static sdf and format
 * or parse with it at once. The composite formatters delegate to getWeek and getDateTime, and
 * addDays and addMonths delegate to addOrMinusTimes. The string constants are patterns meant for
 * the tmpl and format arguments.
 */
package com.brivimex.location.libs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// 时间工具函数
public class DateUtility {
    /**
     * EEEE in a pattern prints the full weekday name in the formatter's locale.
     */
    public static final String FULL = "yyyy-MM-dd HH:mm:ss EEEE";
    public static final String DEFAULT = "yyyy-MM-dd HH:mm:ss";
    public static final String LONG = "yyyy年MM月dd日 HH时mm分ss秒";
    public static final String SHORT = "yyyy-MM-dd HH:mm";
    public static final String DATE = "yyyy-MM-dd";
    public static final String WEEK = "EEEE";
    public static final String TIME = "HH:mm:ss";
    public static final String HOUR = "HH";
    /**
     * Every method that uses it assigns a fresh formatter first, so no pattern carries over from
     * one call to the next.
     */
    private static SimpleDateFormat sdf = null;

    public long getTime() {
        Date d = new Date();
        return d.getTime();
    }

    // 转时间
    public String strToDateTime(long date_int, String tmpl) {
        // A null tmpl does not fall back to DEFAULT, because isEmpty() is called on it first; only
        // an empty string does.
        if (tmpl.isEmpty() || tmpl.equals("")) {
            tmpl = DEFAULT;
        }
        // date_int is epoch milliseconds, and output follows the device's default time zone;
        // Locale.CHINA sets the language of text fields such as EEEE.
        sdf = new SimpleDateFormat(tmpl, Locale.CHINA);
        return sdf.format(new Date(date_int));
    }

    // 获取当前星期
    public String getWeek(Date date) {
        if (date == null)
            date = new Date();
        // No locale is passed here, so the weekday name follows the device default locale, unlike
        // getDateTime.
        sdf = new SimpleDateFormat(WEEK);
        return sdf.format(date);
    }

    // 获取当前时间
    public String getDateTime(Date date, String tmp_str) {
        if (date == null)
            date = new Date();
        // Both null and "" fall back to DEFAULT.
        String _tmp_str = (tmp_str == null || tmp_str.equals("")) ? DEFAULT
                : tmp_str;
        sdf = new SimpleDateFormat(_tmp_str, Locale.CHINA);
        return sdf.format(date);
    }

    // 获取当前月份
    public String getMonth(Date date) {
        if (date == null)
            date = new Date();
        // MM is zero-padded, so the third month gives "03".
        sdf = new SimpleDateFormat("MM");
        return sdf.format(date);
    }

    // 获取当前年份
    public String getYear(Date date) {
        if (date == null)
            date = new Date();
        sdf = new SimpleDateFormat("yyyy");
        return sdf.format(date);
    }

    // 获取当前天数
    public String getDate(Date date) {
        if (date == null)
            date = new Date();
        sdf = new SimpleDateFormat("dd");
        return sdf.format(date);
    }

    // 时间格式化 周
    public String formatDateToDateTimeWeek(Date date) {
        if (date == null)
            date = new Date();
        // The result is DEFAULT's date and time, a space, then the weekday. The time part uses
        // Locale.CHINA and the weekday uses the default locale.
        String _week = getWeek(date), _time = getDateTime(date, "");
        return _time + " " + _week;
    }

    // 格式化时间 年月日
    public String formatDateToDate(Date date) {
        if (date == null)
            date = new Date();
        return getDateTime(date, DATE);
    }

    // 格式化时间 时分秒
    public String formatDateToTime(Date date) {
        if (date == null)
            date = new Date();
        return getDateTime(date, TIME);
    }

    // Calendar to Date
    public Date calendarToDate(Calendar calendar) {
        return calendar.getTime();
    }

    // 计算两个时间的间隔天数
    public int getDaysBetweenTwoDate(Date beginDate, Date endDate) {
        long between = (endDate.getTime() - beginDate.getTime());
        // Truncating division by 86,400,000 ms counts only whole days, so spans of 36 hours and 47
        // hours both give 1. When endDate is earlier than beginDate the result is negative, still
        // rounded toward zero.
        int nDay = (int) (between / (24 * 60 * 60 * 1000));
        return nDay;
    }

    // 日期的加减 returnType可以是天也可以是月
    public Date addOrMinusTimes(int returnType, Date date, int times) {
        if (date == null)
            date = new Date();
        // returnType must be a Calendar field constant such as DAY_OF_MONTH or MONTH, and a
        // negative times subtracts. Calendar.add carries into larger fields and clamps the day, so
        // one month after the 31st of a month that precedes a 30-day month lands on the 30th.
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date);
        rightNow.add(returnType, times);
        return rightNow.getTime();
    }

    // 日期加天数
    public Date addDays(Date date, int days) {
        if (date == null)
            date = new Date();
        return addOrMinusTimes(Calendar.DAY_OF_MONTH, date, days);
    }

    // 日期加月份
    public Date addMonths(Date date, int months) {
        if (date == null)
            date = new Date();
        return addOrMinusTimes(Calendar.MONTH, date, months);
    }

    // 验证时间格式
    public boolean validateDateFormat(String source, String format) {
        boolean convertSuccess = false;
        sdf = new SimpleDateFormat(format);
        // strict parsing
        sdf.setLenient(false);
        Date date = null;
        try {
            date = sdf.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
            // Any ParseException yields false after the stack trace is printed.
            return convertSuccess;
        }
        // Reformatting and comparing rejects input the parser tolerates. Under DATE, a one-digit
        // month parses but reformats as two digits, so the strings differ and the result is false;
        // trailing text is ignored by parse(String) and is caught the same way.
        convertSuccess = source.equals(sdf.format(date));
        return convertSuccess;
    }

    /**
     * Parses with the default locale, using DEFAULT when format is null or empty, and returns null
     * when parsing fails.
     */
    public Date strToDate(String source, String format){
        if(format ==null || format.equals("")) format=DEFAULT;
        sdf = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;

    }


}
