/*
 * Stand-in for the host platform's Oracle connections: hands every call on to the H2 connection (Oracle mode) and
 * answers as Oracle's driver does where the code reads it: the product name and the column type names of results
 * (VARCHAR2, CHAR, NUMBER, DATE, CLOB, BLOB).
 */
package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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
        Class<?> type = method.getReturnType();
        return result != null && WRAPPED.contains(type) ? proxy(result, type) : result;
    }

    /** Oracle's name of the column's type. */
    private static String typeName(ResultSetMetaData md, int column) throws SQLException {
        String h2 = md.getColumnTypeName(column);
        switch (h2) {
            case "CHARACTER VARYING":
            case "VARCHAR":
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
}
