package com.valvivo.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化。服务器时间为 "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd"；无法解析的文本原样返回。
 */
public class TimeUtil {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p, Locale.CHINA).parse(time.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static String format(String time, String pattern) {
        Date date = parse(time);
        return date == null ? time : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * 今天，"yyyy-MM-dd"
     */
    public static String getCurrentTimeYMD() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /**
     * 本月，"yyyy-MM"
     */
    public static String getCurrentTimeYM() {
        return new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
    }

    /**
     * 日期部分，"yyyy-MM-dd"
     */
    public static String getTimeYMD(String time) {
        return format(time, "yyyy-MM-dd");
    }

    /**
     * "MM-dd HH:mm"
     */
    public static String getFormatMDHM(String time) {
        return format(time, "MM-dd HH:mm");
    }

    /**
     * "yyyy年MM月dd日"
     */
    public static String getFormatYMDChinese(String time) {
        return format(time, "yyyy年MM月dd日");
    }

    /**
     * "MM.dd"（周计划的起止日期）
     */
    public static String getFormatMDDotted(String time) {
        return format(time, "MM.dd");
    }

    /**
     * "yyyy-MM-dd HH:mm"
     */
    public static String getFormatYMDHM(String time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * "MM月dd日"
     */
    public static String getFormatMDChinese(String time) {
        return format(time, "MM月dd日");
    }

    /**
     * 星期几，如 "星期一"
     */
    public static String getWhichDay(String time) {
        Date date = parse(time);
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 时间的毫秒值，无法解析时为0
     */
    public static long getTimeMillis(String time) {
        Date date = parse(time);
        return date == null ? 0 : date.getTime();
    }
}
