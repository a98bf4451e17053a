// Stand-in for the treasury common library's date helpers, written from this project's calls.
package kd.tmc.fbp.common.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class TcDateUtils {

    /**
     * The clock's today; null reads the system date. The runner may fix it so examples stay put.
     */
    private static LocalDate today;

    public static void setToday(LocalDate date) {
        today = date;
    }

    private static LocalDate today() {
        return today != null ? today : LocalDate.now();
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Today at 00:00.
     */
    public static Date getCurrentDate() {
        return toDate(today());
    }

    /**
     * Weeks start on Monday.
     */
    public static Date getFirstDayOfWeek(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    public static Date getNextWeekMonday(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getFirstYearDate(Date date) {
        return toDate(toLocal(date).withDayOfYear(1));
    }

    public static Date getFirstDayOfCurMonth() {
        return toDate(today().withDayOfMonth(1));
    }

    public static Date getLastDayOfCurMonth() {
        return toDate(today().with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getFirstDayOfCurYear() {
        return toDate(today().withDayOfYear(1));
    }

    public static Date getLastDayOfCurYear() {
        return toDate(today().with(TemporalAdjusters.lastDayOfYear()));
    }

    public static Date addSecond(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    public static Date stringToDate(String text, String pattern) {
        return DateUtils.stringToDate(text, pattern);
    }

    public static String formatString(Date date, String pattern) {
        return DateUtils.formatString(date, pattern);
    }
}
