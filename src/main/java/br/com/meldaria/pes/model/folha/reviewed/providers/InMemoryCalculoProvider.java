/*
 * Wraps a CalculoTypeProvider built over a NativeSql query, so subclasses can expose the query's
 * rows to a FormulaInterpreterFolha and read typed fields from the current row. When the subclass
 * returns a non-empty payroll key, the provider is shared through GlobalInMemoryEntityCache under
 * the provider name and getKey(), and its use is registered with PayrollCalculatorCacheManager.
 * Otherwise the provider belongs to this instance only. A newly built provider takes whatever the
 * sql field holds at that moment, so the query should be set up first. The static releaseResources
 * methods close the query, the subclass's own resources and the provider.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.CalculoTypeProvider;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollCalculatorCacheManager;
import br.com.meldaria.pes.model.folha.cache.GlobalInMemoryEntityCache;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract class InMemoryCalculoProvider {

    NativeSql sql;
    CalculoTypeProvider ctp;
    public abstract void initNativeSql() throws Exception;
    protected abstract Object getKey();
    protected abstract String getPayrollKey();

    /**
     * On a repeat call, an uncached provider has its result set closed and is dropped so a fresh
     * one is built from the current sql. A cached provider is kept as it is. Either way the
     * returned provider is rewound by reset().
     */
    public CalculoTypeProvider initializeTypeProvider() throws Exception {
        if (ctp != null) {
            closeProvider();
            if (StringUtils.isEmpty(getPayrollKey())) {
                ctp = null;
            }
        }
        var payrollKey = getPayrollKey();

        // Recupera provider do cache caso ele não exista no objeto
        if (ctp == null && StringUtils.isNotEmpty(payrollKey)) {
            // The lookup may return null, which falls through to building and caching a new
            // provider below.
            ctp = GlobalInMemoryEntityCache.getSingleton().get(getProviderName(), getKey(), CalculoTypeProvider.class);
        }

        //faz primeiro cache do provider
        if (ctp == null) {
            ctp = new CalculoTypeProvider(sql);
            if (StringUtils.isNotEmpty(payrollKey)) {
                final var name = getProviderName();
                GlobalInMemoryEntityCache.getSingleton().put(name, ctp, getKey());
                PayrollCalculatorCacheManager.addNameProviderCache(name);
            }
        }

        if (StringUtils.isNotEmpty(payrollKey)) {
            PayrollCalculatorCacheManager.addUsageControl(payrollKey, getProviderName());
        }

        reset();
        return ctp;
    }

    public void reset() {
        if (ctp != null) {
            ctp.reset();
        }
    }

    public boolean next() throws Exception {
        if (ctp != null) {
            return ctp.next();
        }
        return false;
    }

    /**
     * Builds the provider lazily, so it can be registered before initializeTypeProvider was
     * called.
     */
    public void addToInterpreter(FormulaInterpreterFolha interpreter) throws Exception {
        if (ctp == null) {
            initializeTypeProvider();
        }
        interpreter.addDataProvider(getProviderName(), ctp, false);
    }

    private void releaseResources() {
        this.closeNativeSql();
        this.releaseResourcesLocal();
        this.closeProvider();
    }


    public void closeProvider() {
        if (ctp != null) {
            // A cached provider's result set stays open because the same instance is still
            // reachable from the global cache.
            if (StringUtils.isEmpty(getPayrollKey())) {
                ctp.closeResultSet();
            }
        }
    }

    public boolean isProviderNull() {
        return ctp == null;
    }


    public void closeNativeSql() {
        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
    }

    public String getString(String fieldName) {
        return (String) ctp.getField(fieldName);
    }

    /**
     * A String "12.50" becomes 12.50 and an Integer 3 becomes 3. Any other type is cast, so null
     * returns null.
     */
    public BigDecimal getBigDecimal(String fieldName) {
        Object field = ctp.getField(fieldName);

        if (field instanceof String) {
            return new BigDecimal((String) field);
        } else if (field instanceof Integer) {
            return BigDecimal.valueOf((Integer) field);
        } else if (field instanceof Double) {
            return BigDecimal.valueOf((Double) field);
        }

        return (BigDecimal) field;
    }

    /**
     * A BigDecimal 7.9 truncates to 7 through intValue(), a Short is widened, and null returns
     * null.
     */
    public Integer getInt(String fieldName) {
        Object field = ctp.getField(fieldName);

        if (field instanceof String) {
            return Integer.parseInt((String) field);
        } else if (field instanceof BigDecimal) {
            return ((BigDecimal) field).intValue();
        } else if (field instanceof Short) {
            return ((Short) field).intValue();
        }

        return (Integer) field;
    }

    public Timestamp getTimestamp(String fieldName) {
        Object field = ctp.getField(fieldName);

        return (Timestamp) field;
    }
    abstract void releaseResourcesLocal();

    public abstract String getProviderName();

    public static void releaseResources(InMemoryCalculoProvider instance) {
        if (instance != null) {
            instance.releaseResources();
        }
    }

    /**
     * Null entries are skipped, so partly built provider arrays can be passed as they are.
     */
    public static void releaseResources(InMemoryCalculoProvider... instances) {
        for (var instance : instances) {
            if (instance != null) {
                instance.releaseResources();
            }
        }
    }
}
