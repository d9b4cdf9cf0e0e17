/*
 * Stand-in for the host platform's date helpers: java.sql.Timestamp arithmetic on the default
 * calendar, period bounds, differences, and "dd/MM/yyyy"-style formatting and parsing.
 * Months are 1-12 except in buildData, which takes the Calendar month (0-11).
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Text forms read by toTimestamp, tried in this order. */
    private static final String[] PATTERNS = {
        "dd/MM/yyyy HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "dd/MM/yy", "dd-MM-yyyy", "MM/yyyy", "yyyyMMdd", "HH:mm"
    };

    private static final String[] DIAS_SEMANA = {
        "Domingo", "Segunda-feira", "Terça-feira", "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado"
    };

    public enum TipoPeriodo {
        DIA, MES
    }

    /** A date without time, for serializers that write only the day. */
    public static class OnlyDate extends Date {
        private static final long serialVersionUID = 1L;
    }

    /** Year, month (1-12) and day of a date. */
    public static class DataDecoder {
        private final int ano;
        private final int mes;
        private final int dia;

        DataDecoder(Date date) {
            Calendar c = calendar(date);
            this.ano = c.get(Calendar.YEAR);
            this.mes = c.get(Calendar.MONTH) + 1;
            this.dia = c.get(Calendar.DAY_OF_MONTH);
        }

        public int getAno() {
            return ano;
        }

        public int getMes() {
            return mes;
        }

        public int getDia() {
            return dia;
        }
    }

    public static DataDecoder buildDataDecoder(Date date) {
        return new DataDecoder(date);
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    private static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar endOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }

    private static Timestamp ts(Calendar c) {
        return new Timestamp(c.getTimeInMillis());
    }

    // ---- now ---------------------------------------------------------------------------------

    public static Timestamp getNow() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The current time formatted with the given SimpleDateFormat pattern. */
    public static String getNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Milliseconds of the start of today. */
    public static long getToday() {
        return clearTime(System.currentTimeMillis());
    }

    public static Timestamp getValueOrNow(Timestamp value) {
        return value != null ? value : getNow();
    }

    /** The value, or the zero time (1970-01-01 00:00 UTC) when it is null. */
    public static Timestamp getTimeOrZero(Timestamp value) {
        return value != null ? value : new Timestamp(0L);
    }

    /** The zero time (1970-01-01 00:00 UTC). */
    public static Timestamp getZeroDate() {
        return new Timestamp(0L);
    }

    // ---- building ----------------------------------------------------------------------------

    /** The date at 00:00; month is the Calendar month (0 = January). */
    public static Timestamp buildData(int dia, int mes, int ano) {
        return ts(new GregorianCalendar(ano, mes, dia));
    }

    /** The date at 00:00; month from 1 to 12. */
    public static Timestamp encodeDate(int ano, int mes, int dia) {
        return ts(new GregorianCalendar(ano, mes - 1, dia));
    }

    // ---- parts -------------------------------------------------------------------------------

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** Month from 1 to 12. */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return getDay(date);
    }

    /** Day of the week, 1 = Sunday to 7 = Saturday. */
    public static Integer dayOfWeek(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK);
    }

    /** Name of the day of the week, 1 = Sunday to 7 = Saturday. */
    public static String getDayOfWeek(int dia) {
        return (dia >= 1 && dia <= 7) ? DIAS_SEMANA[dia - 1] : "";
    }

    /** Number of the last day of the month of date. */
    public static int getLastDayOfMonth(Date date) {
        return calendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Largest value the Calendar field can take in the month/year of date. */
    public static int getMaximum(Date date, int field) {
        return calendar(date).getActualMaximum(field);
    }

    /** Days in the month (1-12) of the year. */
    public static int diasPorMes(int ano, int mes) {
        return new GregorianCalendar(ano, mes - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Minutes since midnight. */
    public static int getTimeInMinutes(Date date) {
        Calendar c = calendar(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The time of day as the number HHMM, e.g. 8:15 gives 815. */
    public static BigDecimal getHoraDecimal(Date date) {
        Calendar c = calendar(date);
        return BigDecimal.valueOf(c.get(Calendar.HOUR_OF_DAY) * 100L + c.get(Calendar.MINUTE));
    }

    /** A time given as the number HHMM turned into minutes, e.g. 815 gives 495. */
    public static BigDecimal time2Minutes(BigDecimal hhmm) {
        if (hhmm == null) {
            return null;
        }
        int value = hhmm.intValue();
        return BigDecimal.valueOf((value / 100) * 60L + value % 100);
    }

    // ---- arithmetic --------------------------------------------------------------------------

    /** time moved by amount units of the Calendar field. */
    public static long add(long time, int amount, int field) {
        Calendar c = calendar(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    /** time with the Calendar field set to value. */
    public static long set(long time, int value, int field) {
        Calendar c = calendar(time);
        c.set(field, value);
        return c.getTimeInMillis();
    }

    public static Timestamp dataAdd(Date date, int amount, int field) {
        return new Timestamp(add(date.getTime(), amount, field));
    }

    public static Timestamp dataAddDay(Date date, int days) {
        return dataAdd(date, days, Calendar.DATE);
    }

    public static Timestamp dataAddYear(Date date, int years) {
        return dataAdd(date, years, Calendar.YEAR);
    }

    // ---- bounds ------------------------------------------------------------------------------

    public static Timestamp clearTime(Date date) {
        return date == null ? null : new Timestamp(clearTime(date.getTime()));
    }

    public static long clearTime(long time) {
        return startOfDay(calendar(time)).getTimeInMillis();
    }

    public static long getDayStart(long time) {
        return clearTime(time);
    }

    /** 23:59:59.999 of the day of time. */
    public static long getDayEnd(long time) {
        return endOfDay(calendar(time)).getTimeInMillis();
    }

    /** First day of the month at 00:00. */
    public static Timestamp getMonthStart(Date date) {
        Calendar c = startOfDay(calendar(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return ts(c);
    }

    /** Last day of the month at 23:59:59.999. */
    public static Timestamp getMonthEnd(Date date) {
        Calendar c = endOfDay(calendar(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return ts(c);
    }

    public static long getMonthStart(long time) {
        return getMonthStart(new Date(time)).getTime();
    }

    public static long getMonthEnd(long time) {
        return getMonthEnd(new Date(time)).getTime();
    }

    /** First day of the next month at 00:00. */
    public static long getNextMonthStart(long time) {
        Calendar c = startOfDay(calendar(time));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        return c.getTimeInMillis();
    }

    /** First day of the previous month at 00:00. */
    public static Timestamp getPreviousMonth(Date date) {
        Calendar c = startOfDay(calendar(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        return ts(c);
    }

    /** Last day of the previous month at 00:00. */
    public static Timestamp ultimoDiaMesAnterior(Date date) {
        Calendar c = startOfDay(calendar(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DATE, -1);
        return ts(c);
    }

    /** 1 January at 00:00. */
    public static Timestamp getYearStart(Date date) {
        Calendar c = startOfDay(calendar(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return ts(c);
    }

    /** Start of the day or of the month that holds date. */
    public static Timestamp getInicioPeriodo(Date date, TipoPeriodo tipo) {
        return tipo == TipoPeriodo.MES ? getMonthStart(date) : new Timestamp(clearTime(date.getTime()));
    }

    /** End (23:59:59.999) of the day or of the month that holds date. */
    public static Timestamp getFinalPeriodo(Date date, TipoPeriodo tipo) {
        return tipo == TipoPeriodo.MES ? getMonthEnd(date) : new Timestamp(getDayEnd(date.getTime()));
    }

    // ---- differences -------------------------------------------------------------------------

    /** Calendar days from start to end (negative when end comes first); the time is ignored. */
    public static int getDifference(Date start, Date end) {
        return getDifference(start, end, true);
    }

    /**
     * Days from start to end. With ignoreTime the calendar days are counted; without it, the
     * whole 24-hour spans between the two instants.
     */
    public static int getDifference(Date start, Date end, boolean ignoreTime) {
        if (!ignoreTime) {
            return (int) ((end.getTime() - start.getTime()) / DAY);
        }
        Calendar a = startOfDay(calendar(start));
        Calendar b = startOfDay(calendar(end));
        long utcA = a.getTimeInMillis() + a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
        long utcB = b.getTimeInMillis() + b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
        return (int) Math.round((utcB - utcA) / (double) DAY);
    }

    /** Whole minutes from start to end. */
    public static long getDifferenceInMinutes(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 60000L;
    }

    /** Calendar months from the month of start to the month of end; days are ignored. */
    public static long getDifferenceInMonths(Date start, Date end) {
        Calendar a = calendar(start);
        Calendar b = calendar(end);
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12L + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
    }

    /** Compares the days of the two dates, ignoring the time. */
    public static int compareOnlyDates(Date a, Date b) {
        return Long.compare(clearTime(a.getTime()), clearTime(b.getTime()));
    }

    /** True when both dates are in the same month of the same year (false when either is null). */
    public static boolean compareDatesEqualsYearMonth(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return getYear(a) == getYear(b) && getMonth(a) == getMonth(b);
    }

    // ---- formatting --------------------------------------------------------------------------

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** A date, or a time in milliseconds (as callers get from TimeUtils.toDate or a calendar), as dd/MM/yyyy. */
    public static String formataDDMMYYYY(Object date) {
        if (date instanceof Long) {
            date = new Date((Long) date);
        }
        if (date != null && !(date instanceof Date)) {
            throw new IllegalArgumentException("Não é uma data: " + date);
        }
        return format((Date) date, "dd/MM/yyyy");
    }

    public static String formataDDMMYY(Date date) {
        return format(date, "dd/MM/yy");
    }

    public static String formataDDMMYYYYHHMM(Date date) {
        return format(date, "dd/MM/yyyy HH:mm");
    }

    public static String formataDDMMYYYYHHMMSS(Date date) {
        return format(date, "dd/MM/yyyy HH:mm:ss");
    }

    public static String formataHHMM(Date date) {
        return format(date, "HHmm");
    }

    // ---- parsing -----------------------------------------------------------------------------

    /**
     * The date written in text: "dd/MM/yyyy" with optional "HH:mm[:ss[.SSS]]", "yyyy-MM-dd"
     * with optional time (also ISO with 'T' and zone), Timestamp.toString() text, "dd/MM/yy",
     * "MM/yyyy", "yyyyMMdd" and a time of day "H:mm" (the punches of a day). Null or empty text
     * gives null; other text throws IllegalArgumentException.
     */
    public static Timestamp toTimestamp(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}:\\d{2}\\.\\d+")) {
            return Timestamp.valueOf(t);
        }
        for (String pattern : PATTERNS) {
            Date date = parse(t, pattern);
            if (date != null) {
                return new Timestamp(date.getTime());
            }
        }
        throw new IllegalArgumentException("Data inválida: " + text);
    }

    /**
     * The text read with the given SimpleDateFormat pattern from its start, as DateFormat.parse
     * does (text after the pattern, such as seconds, is left unread); null or empty text gives null.
     */
    public static Timestamp toTimestamp(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        Date date = sdf.parse(text.trim(), new ParsePosition(0));
        if (date == null) {
            throw new IllegalArgumentException("Data inválida: " + text + " (" + pattern + ")");
        }
        return new Timestamp(date.getTime());
    }

    /** Same as toTimestamp(text). */
    public static Timestamp buildTimestamp(String text) {
        return toTimestamp(text);
    }

    /** The day (time cleared) read with the given pattern. */
    public static Timestamp toDateTimestamp(String text, String pattern) {
        return clearTime(toTimestamp(text, pattern));
    }

    /** Milliseconds of the date in text, read as toTimestamp(text) does. */
    public static long toDate(String text) {
        Timestamp ts = toTimestamp(text);
        if (ts == null) {
            throw new IllegalArgumentException("Data não informada");
        }
        return ts.getTime();
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text, pos);
        return (date != null && pos.getIndex() == text.length()) ? date : null;
    }
}
