/*
 * Stand-in for the host platform's JNDI lookup. The only resource the code looks up is the
 * application's javax.sql.DataSource; here it opens connections to the stand-in database
 * (the URL of br.com.meldaria.jape.dao.H2Database, system property "pes.db.url"). Its
 * connections answer as the host's Oracle ones (br.com.meldaria.jape.dao.OracleConnection).
 */
package com.meldaria.util;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.jape.dao.OracleConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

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

    /** Hands every call on to the data source; its connections answer as Oracle's (OracleConnection). */
    private static Object wrap(JdbcDataSource target, Class<?> type) {
        return Proxy.newProxyInstance(ServiceLocator.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Object result = invoke(target, method, args);
            return result instanceof Connection ? OracleConnection.wrap((Connection) result) : result;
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
