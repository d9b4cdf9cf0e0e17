package br.com.meldaria.pes.model.folha.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date helpers of the payroll and time-keeping code. Months are written in Portuguese: the short
 * names are "jan", "fev", ... "dez" (matched ignoring case), the full names "Janeiro" ... "Dezembro".
 * Times of day given as BigDecimal are in HHMM form (830 is 08:30).
 */
public final class FolhaDateUtils {

    private static final String[] MESES_ABREV = {
        "jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"
    };
    private static final String[] MESES = {
        "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro",
        "Outubro", "Novembro", "Dezembro"
    };

    private FolhaDateUtils() {
    }

    /**
     * Uses the default time zone and locale, so day boundaries and weekdays follow the JVM's zone.
     */
    private static Calendar cal(Timestamp t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t.getTime());
        return c;
    }

    private static Timestamp ts(Calendar c) {
        return new Timestamp(c.getTimeInMillis());
    }

    /** The day at 00:00:00.000. */
    public static Timestamp resetFullTime(Timestamp t) {
        if (t == null) {
            return null;
        }
        return ts(resetFullTime((GregorianCalendar) toGregorian(t)));
    }

    /**
     * Changes the calendar it is given and returns that same calendar.
     */
    public static GregorianCalendar resetFullTime(GregorianCalendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Changes the calendar it is given; hours and minutes are kept.
     */
    public static Calendar resetSecsAndMillis(GregorianCalendar c) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar toGregorian(Timestamp t) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(t.getTime());
        return c;
    }

    /** The day of the date at the time HHMM. */
    public static Timestamp setToTime(Timestamp data, BigDecimal hhmm) {
        Calendar c = cal(resetFullTime(data));
        // A null time counts as 0 (midnight), and intValue drops any fraction. Minutes above 59
        // carry over through the lenient calendar: 890 gives 09:30.
        int v = hhmm == null ? 0 : hhmm.intValue();
        c.set(Calendar.HOUR_OF_DAY, v / 100);
        c.set(Calendar.MINUTE, v % 100);
        return ts(c);
    }

    /** Adds HHMM hours and minutes to the date (830 adds 8 h 30 min). */
    public static Timestamp addHourToDate(Timestamp data, BigDecimal hhmm) {
        Calendar c = cal(data);
        int v = hhmm == null ? 0 : hhmm.intValue();
        // Negative values subtract: -130 gives -1 h and -30 min. The date may cross into another
        // day.
        c.add(Calendar.HOUR_OF_DAY, v / 100);
        c.add(Calendar.MINUTE, v % 100);
        return ts(c);
    }

    /** Calendar.DAY_OF_WEEK: 1 is Sunday, 7 Saturday. */
    public static int getDayOfWeek(Timestamp data) {
        return cal(data).get(Calendar.DAY_OF_WEEK);
    }

    public static BigDecimal getDayOfWeekInBigDecimal(Timestamp data) {
        return BigDecimal.valueOf(getDayOfWeek(data));
    }

    public static Timestamp getNextDay(Timestamp data) {
        Calendar c = cal(data);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return ts(c);
    }

    /** Yesterday at 00:00. */
    public static Timestamp getYesterday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        return resetFullTime(ts(c));
    }

    /** First day of the month of the date, at 00:00. */
    public static Timestamp primeiroDiaMes(Timestamp data) {
        Calendar c = cal(resetFullTime(data));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return ts(c);
    }

    /** Last day of the month of the date, at 00:00. */
    public static Timestamp ultimoDiaMes(Timestamp data) {
        Calendar c = cal(resetFullTime(data));
        // The month's real length, leap years included: any date in February 2024 gives the 29th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return ts(c);
    }

    private static boolean fimDeSemana(Calendar c) {
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    /** The 15th of the month of the date, or the first working day (Monday to Friday) after it. */
    public static Timestamp getDia15OuProxUtil(Timestamp data) {
        Calendar c = cal(resetFullTime(data));
        c.set(Calendar.DAY_OF_MONTH, 15);
        // At most two steps: a 15th on a Saturday moves to the 17th, a Monday. Holidays are not
        // considered.
        while (fimDeSemana(c)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return ts(c);
    }

    /** The fifth working day (Monday to Friday) of the month of the date. */
    public static Timestamp getQuintoDiaUtil(Timestamp data) {
        Calendar c = cal(primeiroDiaMes(data));
        // The 1st counts only when it is a working day. Example: a month starting on a Saturday
        // gives the 7th, a Friday.
        int uteis = fimDeSemana(c) ? 0 : 1;
        while (uteis < 5) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (!fimDeSemana(c)) {
                uteis++;
            }
        }
        return ts(c);
    }

    public static long getDifferenceBetweenDatesInMinutes(GregorianCalendar inicio, GregorianCalendar fim) {
        // Truncated toward zero: 90 seconds gives 1. The result is negative when fim is before
        // inicio.
        return (fim.getTimeInMillis() - inicio.getTimeInMillis()) / 60000L;
    }

    /** Whole calendar months from inicio to fim (day of month ignored); negative when fim is before. */
    public static int getDifferenceBetweenDatesInMonths(Timestamp inicio, Timestamp fim) {
        Calendar a = cal(inicio);
        Calendar b = cal(fim);
        // MONTH is 0-based in both terms, so the offset cancels. Jan 31 to Feb 1 gives 1; Feb 1 to
        // Feb 28 gives 0.
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
    }

    public static int getDifferenceInMonths(Timestamp inicio, Timestamp fim) {
        return getDifferenceBetweenDatesInMonths(inicio, fim);
    }

    /** "jan" for 1 ... "dez" for 12. */
    public static String getMesStringAbrev(int mes) {
        // A month outside 1..12 throws ArrayIndexOutOfBoundsException.
        return MESES_ABREV[mes - 1];
    }

    public static String getMesStringAbrev(Integer mes) {
        // A null Integer throws NullPointerException on unboxing.
        return getMesStringAbrev(mes.intValue());
    }

    /** "Janeiro" for 1 ... "Dezembro" for 12. */
    public static String getMesCompletoString(int mes) {
        return MESES[mes - 1];
    }

    /** 1 for "jan" (or "Janeiro", or "1") ... 12 for "dez"; 0 when the text names no month. */
    public static int selecionaMesNumero(String mes) {
        if (mes == null) {
            return 0;
        }
        String m = mes.trim().toLowerCase();
        // One or two digits are returned unchecked: "13" gives 13 and "0" gives 0.
        if (m.matches("\\d{1,2}")) {
            return Integer.parseInt(m);
        }
        for (int i = 0; i < 12; i++) {
            // startsWith lets the full names match too, since each full name begins with its
            // abbreviation: "março" starts with "mar".
            if (m.startsWith(MESES_ABREV[i])) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The month before, as "MM/yyyy": ("jan", "2024") gives "12/2023". */
    public static String getMesAnterior(String mes, String ano) {
        // A text naming no month counts as 0, so this gives "11/" of the year before. A
        // non-numeric year throws NumberFormatException.
        return mesAno(selecionaMesNumero(mes) - 1, Integer.parseInt(ano.trim()));
    }

    /** The month after, as "MM/yyyy": ("dez", "2023") gives "01/2024". */
    public static String getMesSeguinte(String mes, String ano) {
        // A text naming no month counts as 0, so this gives "01/" of the same year.
        return mesAno(selecionaMesNumero(mes) + 1, Integer.parseInt(ano.trim()));
    }

    private static String mesAno(int mes, int ano) {
        // Wraps by one year only: 0 becomes 12 of the year before and 13 becomes 1 of the next.
        // Values further out are left as they are.
        if (mes < 1) {
            mes += 12;
            ano--;
        } else if (mes > 12) {
            mes -= 12;
            ano++;
        }
        return String.format("%02d/%04d", mes, ano);
    }
}
