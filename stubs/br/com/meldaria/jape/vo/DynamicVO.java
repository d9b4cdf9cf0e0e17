/* Stand-in for the host platform's dynamic value object: a row's fields by column name. */
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface DynamicVO extends EntityVO {

    Object getProperty(String name);

    void setProperty(String name, Object value);

    boolean containsProperty(String name);

    String[] getPropertyNames();

    BigDecimal asBigDecimal(String name);

    BigDecimal asBigDecimalOrZero(String name);

    String asString(String name);

    Timestamp asTimestamp(String name);

    int asInt(String name);

    long asLong(String name);

    double asDouble(String name);

    boolean asBoolean(String name);

    byte[] asBlob(String name);

    DynamicVO asDymamicVO(String name);

    void setAceptTransientProperties(boolean accept);

    DynamicVO buildClone();

    /** Drops the rows of other entities this row refers to, keeping its own fields. */
    void clearReferences();

    <T> T wrapInterface(Class<T> type);
}
