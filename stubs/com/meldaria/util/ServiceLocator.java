/*
 * Stand-in for the host platform's JNDI lookup. The only resource the code looks up is the
 * application's javax.sql.DataSource; here it opens connections to the stand-in database
 * (the URL of br.com.meldaria.jape.dao.H2Database, system property "pes.db.url"). The host's
 * database is Oracle and the stand-in runs H2 in Oracle mode, so the connections' metadata names
 * the product the code is written for.
 */
package com.meldaria.util;

import br.com.meldaria.jape.dao.H2Database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class ServiceLocator {

    public static Object getHome(String jndiName, Class<?> type) throws Exception {
        if (!DataSource.class.equals(type)) {
            throw new IllegalArgumentException("Recurso não disponível: " + jndiName + " (" + type.getName() + ")");
        }
        // Opening the shared connection once makes sure the schema is in place.
        H2Database.connection();
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(H2Database.url());
        ds.setUser(System.getProperty("pes.db.user", "sa"));
        ds.setPassword(System.getProperty("pes.db.password", ""));
        return wrap(ds, DataSource.class);
    }

    /** Hands every call on to the target, wrapping connections and their metadata on the way. */
    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(ServiceLocator.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (target instanceof DatabaseMetaData && "getDatabaseProductName".equals(method.getName())) {
                return "Oracle";
            }
            Object result = invoke(target, method, args);
            if (result instanceof Connection && method.getReturnType() == Connection.class) {
                return wrap(result, Connection.class);
            }
            if (result instanceof DatabaseMetaData && method.getReturnType() == DatabaseMetaData.class) {
                return wrap(result, DatabaseMetaData.class);
            }
            return result;
        });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
