/*
 * Stand-in for the host platform's JNDI lookup. The only resource the code looks up is the
 * application's javax.sql.DataSource; here it opens connections to the stand-in database
 * (the URL of br.com.meldaria.jape.dao.H2Database, system property "pes.db.url").
 */
package com.meldaria.util;

import br.com.meldaria.jape.dao.H2Database;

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
        return ds;
    }
}
