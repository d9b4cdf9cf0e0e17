/*
 * Stand-in for the host platform's database functions: the Oracle functions H2 lacks and the
 * host's own SNK_ date functions, added to the stand-in database as aliases (functions.sql).
 */
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public final class OracleFunctions {

    private OracleFunctions() {
    }

    public static BigDecimal toNumber(String text) {
        return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim().replace(',', '.'));
    }

    /** Months from d2 to d1; whole when both fall on the same day of the month, else with days over 31. */
    public static BigDecimal monthsBetween(Timestamp d1, Timestamp d2) {
        if (d1 == null || d2 == null) {
            return null;
        }
        LocalDateTime a = d1.toLocalDateTime();
        LocalDateTime b = d2.toLocalDateTime();
        int months = (a.getYear() - b.getYear()) * 12 + a.getMonthValue() - b.getMonthValue();
        boolean bothLast = a.toLocalDate().equals(a.toLocalDate().withDayOfMonth(a.toLocalDate().lengthOfMonth()))
                && b.toLocalDate().equals(b.toLocalDate().withDayOfMonth(b.toLocalDate().lengthOfMonth()));
        if (a.getDayOfMonth() == b.getDayOfMonth() || bothLast) {
            return BigDecimal.valueOf(months);
        }
        // Only the days of the month count toward the fraction, and the time of day is left out,
        // while Oracle's MONTHS_BETWEEN counts the time as well. From the 10th to the 25th of one
        // month gives 15/31, about 0.4838709677.
        BigDecimal days = BigDecimal.valueOf(a.getDayOfMonth() - b.getDayOfMonth());
        return BigDecimal.valueOf(months).add(days.divide(BigDecimal.valueOf(31), 10, RoundingMode.HALF_UP));
    }

    /** TRUNC(date, format): the date cut to the start of its year, month, day, hour or minute. */
    public static Timestamp truncDate(Timestamp date, String format) {
        if (date == null) {
            return null;
        }
        LocalDateTime d = date.toLocalDateTime();
        String f = format == null ? "DD" : format.trim().toUpperCase();
        switch (f) {
            case "YYYY":
            case "YYY":
            case "YY":
            case "Y":
            case "YEAR":
            case "SYYYY":
                d = d.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS);
                break;
            case "MM":
            case "MON":
            case "MONTH":
            case "RM":
                d = d.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
                break;
            case "HH":
            case "HH12":
            case "HH24":
                d = d.truncatedTo(ChronoUnit.HOURS);
                break;
            case "MI":
                d = d.truncatedTo(ChronoUnit.MINUTES);
                break;
            // Formats not listed, such as Q or IW, cut to the day here. Oracle cuts those to the
            // quarter or the week, and rejects a format it does not know.
            default:
                d = d.truncatedTo(ChronoUnit.DAYS);
        }
        return Timestamp.valueOf(d);
    }

    /** SNK_FORMAT_DATE(date, format): the date as text in an Oracle-style format such as 'YYYY-MM'. */
    public static String formatDate(Timestamp date, String format) {
        if (date == null) {
            return null;
        }
        String pattern = format.toUpperCase().replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss")
                .replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd");
        return new SimpleDateFormat(pattern).format(date);
    }

    /** SNK_TOCHARDATE and CONVERTPTBRDATE: the day of a date as text, dd/MM/yyyy. */
    public static String toCharDate(Timestamp date) {
        return formatDate(date, "DD/MM/YYYY");
    }

    /** SNK_DATE_ADD(date, unit, amount): units DD, MM, YY/YYYY, HH, MI, SS. */
    public static Timestamp dateAdd(Timestamp date, String unit, BigDecimal amount) {
        if (date == null || amount == null) {
            return null;
        }
        LocalDateTime d = date.toLocalDateTime();
        long n = amount.longValue();
        switch (unit.trim().toUpperCase()) {
            case "MM":
                return Timestamp.valueOf(d.plusMonths(n));
            case "YY":
            case "YYYY":
            case "AA":
                return Timestamp.valueOf(d.plusYears(n));
            case "HH":
                return Timestamp.valueOf(d.plusHours(n));
            case "MI":
                return Timestamp.valueOf(d.plusMinutes(n));
            case "SS":
                return Timestamp.valueOf(d.plusSeconds(n));
            default:
                return Timestamp.valueOf(d.plusDays(n));
        }
    }

    /** SNK_DATE_DIFF(d1, d2): the days from d2 to d1, with the fraction of a day. */
    public static BigDecimal dateDiff(Timestamp d1, Timestamp d2) {
        if (d1 == null || d2 == null) {
            return null;
        }
        return BigDecimal.valueOf(d1.getTime() - d2.getTime()).divide(BigDecimal.valueOf(86400000L), 10, RoundingMode.HALF_UP);
    }

    /** The host's truncMonth(date) macro: the date cut to the first day of its month. */
    public static Timestamp truncMonth(Timestamp date) {
        return truncDate(date, "MM");
    }

    /** Oracle's XMLTYPE(text): the document, kept as its text; EXTRACTVALUE parses it. */
    public static String xmlType(String text) {
        return text;
    }

    /** Oracle's EXTRACTVALUE(xml, xpath): the text of the one node the XPath selects, null for none. */
    public static String extractValue(String xml, String xpath) throws java.sql.SQLException {
        if (xml == null || xpath == null) {
            return null;
        }
        try {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, doc, javax.xml.xpath.XPathConstants.NODESET);
            if (nodes.getLength() > 1) {
                throw new java.sql.SQLException("EXTRACTVALUE returns value of only one node");
            }
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (java.sql.SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new java.sql.SQLException("XML inválido: " + e.getMessage(), e);
        }
    }

    /** The host's SNK_TRUNC(number, places): the number cut (not rounded) to that many decimal places. */
    public static BigDecimal truncNumber(BigDecimal value, Integer places) {
        return value == null ? null : value.setScale(places == null ? 0 : places, RoundingMode.DOWN);
    }

    /** The host's DBDATE() macro: the database's current date and time. */
    public static Timestamp dbDate() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The host's CONVERTTOIMAGE(value): the bytes of a value, to be stored in an image (BLOB) column. */
    public static byte[] convertToImage(byte[] value) {
        return value;
    }

    /** The host's CONVERTTOCHAR(value): the value as text, as Oracle's TO_CHAR writes it. */
    public static String convertToChar(String value) {
        return value;
    }
}
