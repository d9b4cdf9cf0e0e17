/*
 * Copies a whole ResultSet into an in-memory RowSet, indexes its rows by the values of chosen key
 * columns, and keeps a navigator as the current-row cursor. seek moves the cursor by key and
 * goToRecord moves it by position. getValues copies the current row with String values trimmed.
 * stateFlag grows on each move, which StateControl consumers can use to notice a new current row.
 * closeResultSet has nothing to release, since the object keeps no ResultSet field.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.StateControl;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowSetTypeProvider implements IComplexTypeProvider, StateControl {
	private RowSet rows;
	/**
	 * Maps key values to 0-based line numbers in iteration order. If two rows share a key, the
	 * later row wins.
	 */
	private Map<EntityPrimaryKey,Long> indexes = new HashMap<EntityPrimaryKey,Long>();
	private int columnCount;
	private RowSet.RowSetNavigator navigator;
	private int stateFlag = 0;
	
	private RowSetTypeProvider() {}
	
	/**
	 * vKey names the key columns. String key values are trimmed, so a row with CODFUNC "A " is
	 * indexed as [1, "A"], and seek callers must pass trimmed values. An empty result throws
	 * instead of returning an empty provider.
	 */
	public static RowSetTypeProvider build(ResultSet rs, final String[] vKey) throws Exception {
		RowSetTypeProvider r = new RowSetTypeProvider();
		r.rows = RowSet.buildFromResultSet(rs);
		if (r.rows.size() <= 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00196", new IllegalStateException("RowSetTypeProvider dataSet vazio."));
		}

		r.columnCount = r.rows.getColumnsMetadata().size();
		
		long lineNbr = 0;
		
		Iterator<RowSet.Row> ite = r.rows.iterator();
		while(ite.hasNext()) {
			final Object[] pk = new Object[vKey.length];
			RowSet.Row row = ite.next();
			for (int j = 0;j < vKey.length; j++) {
				Object obj = row.getObject(vKey[j]);
				if (obj instanceof String) {
					obj = ((String)obj).trim();
				}
				pk[j] = obj;
			}
			
			r.indexes.put(new EntityPrimaryKey(pk), lineNbr++);
		}
		
		r.navigator = r.rows.navigator();
		// Puts the navigator on the first row, so getValues works right after build.
		r.navigator.next();
		
		return r;
	}

	/**
	 * An unknown key returns false and leaves both the cursor and stateFlag unchanged.
	 */
	public boolean seek(EntityPrimaryKey key) {
		Long index = indexes.get(key);
		if (index != null) {
			stateFlag++;
			navigator.goToLineNumber(index.intValue());
			return true;
		}
		return false;
	}
	
	public int getCurrentRowIndex() {
		return navigator.getActualLineNumber();
	}
	
	public void goToRecord(int index) {
		// Counts the move before navigating, whatever the index.
		stateFlag++;
		navigator.goToLineNumber(index);
	}

	@Override
	public List<IField> getFields() {
		List<IField> fds = new ArrayList<IField>();
		try {
			// Copies the metadata into a list so each field can look up its column by position.
			final List<RowSet.ColumnMetadata> mdlst = new ArrayList<RowSet.ColumnMetadata>(rows.getColumnsMetadata());
			for (int i = 0; i < columnCount; i++) {
				final int idx = i;
				fds.add(new IComplexTypeProvider.IField() {
					public int getType() {
						RowSet.ColumnMetadata cmd = mdlst.get(idx);
						if (cmd == null) {
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00198", new IllegalStateException("RowSetTypeProvider: indice fora do limite " + idx));
						}
						return cmd.getSqlType();
					}

					@Override
					public String getName() {
						RowSet.ColumnMetadata cmd = mdlst.get(idx);
						if (cmd == null) {
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00199", new IllegalStateException("RowSetTypeProvider: indice fora do limite " + idx));
						}
						return cmd.getName();
					}
				});
				
			}
			return fds;
		} catch (Exception e) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00197", new IllegalStateException(e));
		} 
	}

	@Override
	public Object[] getValues(Map<String, Object> params) {
		Object[] ret = new Object[columnCount];
		try {
			RowSet.Row curRow = navigator.getActualLine();
			Object obj = null;
			
			for (int i = 0; i < columnCount; i++) {
				obj = curRow.getObject(i);
				// Only values whose exact class is String are trimmed. Other values, and nulls,
				// are passed through unchanged.
				if (obj != null && "java.lang.String".equals(obj.getClass().getName())) {
					ret[i] = ((String)obj).trim();
				} else {
					ret[i] = obj;
				}
			}
			
			return ret;
		} catch (Exception e) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00200", new IllegalStateException(e));
		} 
	}
	
	@Override
	public int getStateFlag() {
		return this.stateFlag;
	}

	@Override
	public void closeResultSet() { }
}
