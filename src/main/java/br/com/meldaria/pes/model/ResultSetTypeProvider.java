/*
 * Adapts an already open ResultSet to IComplexTypeProvider. The caller moves the cursor with
 * next(), and getValues copies the current row. stateFlag counts each next() call, so StateControl
 * consumers can tell the cursor has moved. getFields must run before getValues, because it sets
 * columnCount. Until then getValues returns an empty array.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.StateControl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultSetTypeProvider implements IComplexTypeProvider, StateControl {
	private ResultSet rs;
	private int columnCount;
	private int stateFlag = 0;
	
	public ResultSetTypeProvider(ResultSet rs) {
		if (rs == null) {
			throw (NullPointerException)SKError.registry(TSLevel.ERROR, "PES_E00186", new NullPointerException("ResultSet não pode ser nulo"));
		}
		
		this.rs = rs;
	}
	
	/**
	 * Counts every call, including the one that finds no further row.
	 */
	public boolean next() throws Exception {
		stateFlag++;
		return rs.next();
	}

	@Override
	public List<IField> getFields() {
		List<IField> fds = new ArrayList<IField>();
		try {
			final ResultSetMetaData rsMetaData = rs.getMetaData();
			columnCount = rsMetaData.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				final int idx = i+1;
				// Each field reads the type or name from the metadata each time it is asked, not
				// once. SQL errors are rethrown wrapped in IllegalStateException.
				fds.add(new IComplexTypeProvider.IField() {
					public int getType() {
						try {
							return rsMetaData.getColumnType(idx);
						} catch (SQLException e) {
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00188", new IllegalStateException(e));
						}
					}

					@Override
					public String getName() {
						try {
							return rsMetaData.getColumnName(idx);
						} catch (SQLException e) {
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00189", new IllegalStateException(e));
						}
					}
				});
				
			}
			return fds;
		} catch (Exception e) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00187", new IllegalStateException(e));
		} 
	}

	@Override
	public Object[] getValues(Map<String, Object> params) {
		Object[] ret = new Object[columnCount];
		try {
			int i = 0;

			while(i < columnCount) {
				// The pre-increment shifts to JDBC's 1-based columns: with i at 0, column 1 is
				// stored in ret[0].
				ret[i] = rs.getObject(++i);
			}
			
			return ret;
		} catch (Exception e) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00190", new IllegalStateException(e));
		} 
	}

	@Override
	public int getStateFlag() {
		return this.stateFlag;
	}

	@Override
	public void closeResultSet() {
		try {
			if (rs != null) {
				// Drops the reference after closing, so a second call does nothing. Close failures
				// are printed rather than thrown.
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			System.out.println("Falha ao fechar resultSet em ResultSetTypeProvider: " + e.getMessage());
		}
	}
}
