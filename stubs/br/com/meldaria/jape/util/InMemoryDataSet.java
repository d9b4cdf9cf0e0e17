/*
 * Stand-in for the host platform's in-memory data set: the rows of a query kept for a while under a
 * key, and queried again with a row filter without going to the database.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class InMemoryDataSet {

    private static final Map<String, InMemoryDataSet> CACHE = new HashMap<>();

    private CachedRowSet rows;
    private long lifeSpan = 60000L;
    private long loadedAt;

    public interface DatasetPreparer {
        void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception;
    }

    public abstract static class Filter {

        public abstract boolean aceptRow(Row r);

        /** The current row of the data set, by column name. */
        public static class Row {

            private final ResultSet rs;

            Row(ResultSet rs) {
                this.rs = rs;
            }

            public Object asObject(String column) {
                try {
                    return rs.getObject(column);
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public BigDecimal asBigDecimal(String column) {
                Object v = asObject(column);
                return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            }

            public long asLong(String column) {
                BigDecimal v = asBigDecimal(column);
                return v == null ? 0 : v.longValue();
            }

            public String asString(String column) {
                Object v = asObject(column);
                return v == null ? null : v.toString();
            }

            public Timestamp asTimestamp(String column) {
                try {
                    return rs.getTimestamp(column);
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A query over the data set's rows, with an optional row filter. */
    public class Query {

        private Filter filter;

        public Query filter(Filter f) {
            this.filter = f;
            return this;
        }

        public ResultSet exec() throws Exception {
            CachedRowSet copy = rows.createCopy();
            copy.setShowDeleted(false);
            if (filter != null) {
                Filter.Row row = new Filter.Row(copy);
                copy.beforeFirst();
                while (copy.next()) {
                    if (!filter.aceptRow(row)) {
                        copy.deleteRow();
                    }
                }
            }
            copy.beforeFirst();
            return copy;
        }
    }

    public static synchronized InMemoryDataSet getDataSet(String id, JdbcWrapper jdbc, DatasetPreparer preparer) throws Exception {
        InMemoryDataSet ds = CACHE.get(id);
        if (ds == null || System.currentTimeMillis() - ds.loadedAt > ds.lifeSpan) {
            ds = new InMemoryDataSet();
            NativeSql sql = new NativeSql(jdbc);
            try {
                preparer.prepare(sql, ds);
                ds.rows = RowSetProvider.newFactory().createCachedRowSet();
                ds.rows.populate(sql.executeQuery());
            } finally {
                NativeSql.releaseResources(sql);
            }
            ds.loadedAt = System.currentTimeMillis();
            CACHE.put(id, ds);
        }
        return ds;
    }

    public static synchronized void invalidateById(String id) {
        CACHE.remove(id);
    }

    public void setLifeSpan(long millis) {
        this.lifeSpan = millis;
    }

    /** The stand-in keeps no watch on tables: the data set lives for its life span. */
    public void addObservingTable(String table) {
    }

    public Query query() {
        return new Query();
    }
}
