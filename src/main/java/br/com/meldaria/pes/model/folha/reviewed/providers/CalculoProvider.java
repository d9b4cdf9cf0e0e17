/*
 * Base class for query-backed data sources used during payroll calculation. A subclass builds the
 * NativeSql in initNativeSql, callers bind parameters, initResultSet executes it, and next walks
 * the rows while subclasses read the current row from res. Subclasses share the package-private
 * sql, res and rstp fields. releaseResources closes all three plus any subclass state.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public abstract class CalculoProvider {
	NativeSql sql;
	ResultSet res;
	ResultSetTypeProvider rstp;
	
	public abstract void initNativeSql() throws Exception;
	/**
	 * Closes any previous result set first, so the same provider can be executed again, such as
	 * once per employee, without leaving the old one open.
	 */
	public void initResultSet() throws Exception {
		if (res != null) {
			closeResultSet();
		}
		res = sql.executeQuery();
	}
	
	public void closeNativeSql() {
		NativeSql.releaseResources(sql);
	}
	
	/**
	 * Returns false rather than failing when no query has run or after closeResultSet.
	 */
	public boolean next() throws Exception {
		return (res != null) ? res.next(): false;
	}
	
	public boolean isResultSetNull() {
		return res == null;
	}
	
	public void addToInterpreter(FormulaInterpreterFolha interpreter) throws Exception {
		rstp = new ResultSetTypeProvider(res);
		interpreter.addDataProvider(getProviderName(), rstp, false);
	}
	
	public void closeResultSet() {
		JdbcUtils.closeResultSet(res);
		res = null;
	}
	
	public void closeResultSetTypeProvider() {
		if (rstp != null) {
			rstp.closeResultSet();
		}
	}
	
	
	private void releaseResources() {
		closeNativeSql();
		closeResultSet();
		closeResultSetTypeProvider();
		releaseResourcesLocal();
	}
	
	// libera recursos específicos de cada provider
	abstract void releaseResourcesLocal();
	
	abstract String getProviderName();
	
	public static void releaseResources(CalculoProvider provider) {
		if (provider != null) {
			provider.releaseResources();
		}
	}
	
	/**
	 * Skips null entries, so providers that were never created can be passed alongside live ones.
	 */
	public static void releaseResources(CalculoProvider ... providers) {
		for (CalculoProvider provider : providers) {
			if (provider != null) {
				provider.releaseResources();
			}
		}
	}
	
}
