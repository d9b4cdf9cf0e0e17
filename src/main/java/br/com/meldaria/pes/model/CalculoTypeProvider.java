/*
 * Runs a NativeSql query once in the constructor, copies every row into memory as an Object[] and
 * closes the ResultSet, then serves the rows through a cursor. Callers step with next, read the
 * current row with getValues or getField, and can rewind with reset; getStateFlag exposes the
 * cursor position. Column names map to 0-based array positions built from the result's metadata.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.StateControl;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculoTypeProvider implements IComplexTypeProvider, StateControl {
	/**
	 * Cursor into values; it is -1 before the first next and after reset, so getValues needs a
	 * prior next that returned true.
	 */
	int currentLine = -1;
	int columnCount = 0;
	ArrayList<Object[]> values = null;
	Map<String, Integer> columnIndexes = null;
	List<IField> fieldsMetadata = null;

	public CalculoTypeProvider(NativeSql sql) throws Exception {
		ResultSet res = null;
		values = new ArrayList<Object[]>();
		columnIndexes = new HashMap<String, Integer>();
		fieldsMetadata = new ArrayList<IField>();

		try {
			res = sql.executeQuery();

			// Metadata must be built before reading rows because addValues sizes each row array
			// from columnCount.
			buildFieldsMetadata(res);

			while (res.next()) {
				addValues(res);
			}
		} finally {
			JdbcUtils.closeResultSet(res);
		}

	}

	public boolean next() {
		// Pre-increments, so starting from -1 with two rows the calls return true, true, false;
		// the cursor keeps advancing on further calls.
		return (values.size() > ++currentLine);
	}

	public void reset() {
		currentLine = -1;
	}

	@Override
	public int getStateFlag() {
		return currentLine;
	}

	@Override
	public List<IField> getFields() {
		return fieldsMetadata;
	}

	@Override
	public Object[] getValues(Map<String, Object> params) {
		return values.get(currentLine);
	}

	/**
	 * Empties the cached rows, fields and name map; the ResultSet itself was already closed by the
	 * constructor.
	 */
	@Override
	public void closeResultSet() {
		if (values != null) {
			values.clear();
		}
		if (fieldsMetadata != null) {
			fieldsMetadata.clear();
		}
		if (columnIndexes != null) {
			columnIndexes.clear();
		}
	}

	/**
	 * Looks up the 0-based position for fieldName and reads it from the current row, so the same
	 * cursor rule as getValues applies.
	 */
	public Object getField(String fieldName) {
		int columnIndex = columnIndexes.get(fieldName);
		Object[] columnValues = getValues(null);
		return columnValues[columnIndex];
	}

	private void buildFieldsMetadata(ResultSet res) throws Exception {
		try {
			ResultSetMetaData rsMetaData = res.getMetaData();
			columnCount = rsMetaData.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				int idx = i + 1;
				String name = rsMetaData.getColumnName(idx);
				int type = rsMetaData.getColumnType(idx);
				// Stores the 0-based array position; with duplicate column names the later
				// position replaces the earlier one.
				columnIndexes.put(name, i);
				fieldsMetadata.add(new ComplexTypeProviderField(name, type));
			}
		} catch (Exception e) {
			// Metadata failures are wrapped in an IllegalStateException, passed through
			// SKError.registry with code PES_E01622 and thrown.
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E01622", new IllegalStateException(e));
		}
	}

	private void addValues(ResultSet res) throws Exception {
		Object[] valuesArray = new Object[columnCount];

		try {
			int i = 0;
			// O indice do array e avaliado antes do incremento; o ResultSet comeca em 1.
			while (i < columnCount) {
				valuesArray[i++] = res.getObject(i);
			}
		} catch (Exception e) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E01623", new IllegalStateException(e));
		}
		values.add(valuesArray);
	}

	private static class ComplexTypeProviderField implements IField {
		private String name = null;
		private int type = 0;

		public ComplexTypeProviderField(String name, int type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getType() {
			return type;
		}
	}
}
