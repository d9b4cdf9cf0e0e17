/*
 * Stand-in for the host platform's Oracle connections: hands every call on to the H2 connection (Oracle mode) and
 * answers as Oracle's driver does where the code reads it: the product name, the column type names of results
 * (VARCHAR2, CHAR, NUMBER, DATE, CLOB, BLOB) and NUMBER values (BigDecimal or text, without trailing zeros).
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

public final class OracleConnection {

    private static final List<Class<?>> WRAPPED = Arrays.asList(Connection.class, Statement.class, PreparedStatement.class,
            CallableStatement.class, ResultSet.class, ResultSetMetaData.class, DatabaseMetaData.class);

    private OracleConnection() {
    }

    public static Connection wrap(Connection conn) {
        return conn == null || Proxy.isProxyClass(conn.getClass()) ? conn : (Connection) proxy(conn, Connection.class);
    }

    private static Object proxy(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> answer(self, target, method, args));
    }

    private static Object answer(Object self, Object target, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("equals") && args != null && args.length == 1) {
            return self == args[0];
        }
        if (name.equals("hashCode") && args == null) {
            return System.identityHashCode(self);
        }
        if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductName")) {
            return "Oracle";
        }
        if (target instanceof ResultSetMetaData && name.equals("getColumnTypeName")) {
            return typeName((ResultSetMetaData) target, (Integer) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (target instanceof ResultSet && (name.equals("getBigDecimal") || name.equals("getObject") && args.length == 1)) {
            return number(result);
        }
        if (target instanceof ResultSet && name.equals("getString") && result != null && isDecimal((ResultSet) target, args[0])) {
            return ((BigDecimal) number(new BigDecimal((String) result))).toPlainString();
        }
        Class<?> type = method.getReturnType();
        return result != null && WRAPPED.contains(type) ? proxy(result, type) : result;
    }

    /** Oracle's name of the column's type. */
    private static String typeName(ResultSetMetaData md, int column) throws SQLException {
        String h2 = md.getColumnTypeName(column);
        switch (h2) {
            case "CHARACTER VARYING":
            case "VARCHAR_IGNORECASE":
                return "VARCHAR2";
            case "CHARACTER":
                return "CHAR";
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
            case "TINYINT":
            case "DOUBLE PRECISION":
            case "REAL":
                return "NUMBER";
            case "TIMESTAMP":
                return md.getScale(column) == 0 ? "DATE" : "TIMESTAMP";
            case "CHARACTER LARGE OBJECT":
                return "CLOB";
            case "BINARY LARGE OBJECT":
                return "BLOB";
            default:
                return h2;
        }
    }

    private static boolean isDecimal(ResultSet rs, Object column) throws SQLException {
        int index = column instanceof Integer ? (Integer) column : rs.findColumn((String) column);
        int type = rs.getMetaData().getColumnType(index);
        return type == Types.NUMERIC || type == Types.DECIMAL;
    }

    /** A NUMBER as Oracle's driver gives it: a BigDecimal with no trailing zeros. */
    private static Object number(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof BigDecimal) {
            BigDecimal n = ((BigDecimal) value).stripTrailingZeros();
            return n.scale() < 0 ? n.setScale(0) : n;
        }
        return value;
    }
}
