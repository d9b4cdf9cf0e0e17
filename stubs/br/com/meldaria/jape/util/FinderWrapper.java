/* Stand-in for the host platform's dynamic finder: an entity, a where clause over "this", its parameters. */
package br.com.meldaria.jape.util;

public class FinderWrapper {

    private final String entityName;
    private String where;
    private Object[] values;
    private String orderBy;
    private int maxResults = -1;

    public FinderWrapper(String entityName, String where) {
        this(entityName, where, new Object[0]);
    }

    public FinderWrapper(String entityName, String where, Object[] values) {
        this.entityName = entityName;
        this.where = where;
        this.values = values == null ? new Object[0] : values;
    }

    public FinderWrapper(String entityName, String where, Object value) {
        this(entityName, where, new Object[] { value });
    }

    public String getEntityName() {
        return entityName;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    /** The values of the where clause's "?" markers, in order. */
    public void setFinderArguments(Object[] values) {
        setValues(values);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setLimitedResultSize(int size) {
        this.maxResults = size;
    }
}
