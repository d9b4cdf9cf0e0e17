/*
 * Stand-in for the host platform's XML helpers over JDOM: typed reads of attributes and child
 * contents (required ones throw when missing), writes of attributes and child elements, and a
 * slash-separated child path selector.
 */
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLUtils {

    /** Selects elements by a path of child names separated by '/', e.g. "line" or "a/b". */
    public static class SimpleXPath {

        public static List<Element> selectNodes(Element context, String path) {
            List<Element> current = new ArrayList<>();
            current.add(context);
            for (String step : path.split("/")) {
                if (step.isEmpty() || step.equals(".")) {
                    continue;
                }
                List<Element> next = new ArrayList<>();
                for (Element e : current) {
                    for (Object child : e.getChildren(step)) {
                        next.add((Element) child);
                    }
                }
                current = next;
            }
            return current;
        }
    }

    public static Document buildDocumentFromString(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml));
    }

    public static Element getChild(Element parent, String name) {
        return parent == null ? null : parent.getChild(name);
    }

    public static Element getRequiredChild(Element parent, String name) {
        Element child = getChild(parent, name);
        if (child == null) {
            throw new IllegalArgumentException("Elemento '" + name + "' não informado");
        }
        return child;
    }

    // ---- attributes --------------------------------------------------------------------------

    /** The attribute text, or null when it is missing. */
    public static String getAttributeAsString(Element e, String name) {
        return e == null ? null : e.getAttributeValue(name);
    }

    public static String getRequiredAttributeAsString(Element e, String name) {
        String value = getAttributeAsString(e, name);
        if (value == null) {
            throw new IllegalArgumentException("Atributo '" + name + "' não informado");
        }
        return value;
    }

    /** The number in the attribute; missing or empty gives null. */
    public static BigDecimal getAttributeAsBigDecimal(Element e, String name) {
        return toBigDecimal(getAttributeAsString(e, name));
    }

    public static BigDecimal getAttributeAsBigDecimalOrZero(Element e, String name) {
        BigDecimal value = getAttributeAsBigDecimal(e, name);
        return value == null ? BigDecimal.ZERO : value;
    }

    public static BigDecimal getRequiredAttributeAsBigDecimal(Element e, String name) {
        BigDecimal value = getAttributeAsBigDecimal(e, name);
        if (value == null) {
            throw new IllegalArgumentException("Atributo '" + name + "' não informado");
        }
        return value;
    }

    /** True for "true", "S" or "SIM" (any case); missing is false. */
    public static boolean getAttributeAsBoolean(Element e, String name) {
        String value = getAttributeAsString(e, name);
        return value != null && StringUtils.toBoolean(value);
    }

    /** The date in the attribute, read as TimeUtils.toTimestamp does; missing or empty gives null. */
    public static Timestamp getAttributeAsTimestamp(Element e, String name) {
        return TimeUtils.toTimestamp(getAttributeAsString(e, name));
    }

    public static Timestamp getRequiredAttributeAsTimestamp(Element e, String name) {
        Timestamp value = getAttributeAsTimestamp(e, name);
        if (value == null) {
            throw new IllegalArgumentException("Atributo '" + name + "' não informado");
        }
        return value;
    }

    /** Sets the attribute to the value's text; null removes it. */
    public static void setAttibuteValue(Element e, String name, Object value) {
        if (value == null) {
            e.removeAttribute(name);
        } else {
            e.setAttribute(name, text(value));
        }
    }

    public static void addAttributeElement(Element e, String name, String value) {
        e.setAttribute(name, value == null ? "" : value);
    }

    // ---- contents ----------------------------------------------------------------------------

    /** Adds a child element named name holding the value's text (empty for null). */
    public static Element addContentElement(Element parent, String name, Object value) {
        Element child = new Element(name);
        if (value != null) {
            child.setText(text(value));
        }
        parent.addContent(child);
        return child;
    }

    /** The element's text, or null when it is missing or empty. */
    public static String getContentAsString(Element e) {
        if (e == null) {
            return null;
        }
        String text = e.getText();
        return (text == null || text.isEmpty()) ? null : text;
    }

    public static String getRequiredContentAsString(Element e) {
        String value = getContentAsString(e);
        if (value == null) {
            throw new IllegalArgumentException("Conteúdo de '" + (e == null ? "" : e.getName()) + "' não informado");
        }
        return value;
    }

    public static BigDecimal getContentAsBigDecimal(Element e) {
        return toBigDecimal(getContentAsString(e));
    }

    public static String getContentChildAsString(Element parent, String name) {
        return getContentAsString(getChild(parent, name));
    }

    public static String getRequiredContentChildAsString(Element parent, String name) {
        return getRequiredContentAsString(getRequiredChild(parent, name));
    }

    public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
        return getContentAsBigDecimal(getChild(parent, name));
    }

    /** The numbers held by the children named name; empty ones are skipped. */
    public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
        List<BigDecimal> result = new ArrayList<>();
        if (parent != null) {
            for (Object child : parent.getChildren(name)) {
                BigDecimal value = getContentAsBigDecimal((Element) child);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /** The value's text, or "" for null. */
    public static String getStringOrEmpty(Object value) {
        return value == null ? "" : text(value);
    }

    private static BigDecimal toBigDecimal(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(text.trim());
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return TimeUtils.formataDDMMYYYYHHMMSS((Date) value);
        }
        return value.toString();
    }
}
