/*
 * Copies every row of a JDBC result set into memory as lists of values and keeps the column labels
 * for lookup by name. Along the way, dates are normalized to Timestamp and floating numbers to
 * BigDecimal. visit must run first, since the other accessors read the rows it stores. Getters by
 * column name read only the first row, while buildKey and getRowByKey give keyed access to any
 * row.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * ResultSetVisitor é uma classe simplificadora, que desvincula o conteúdo obtido através da execução de uma SQL,
 *  mantendo-o agrupado dentro de uma lista e com a opção de buscar os valores através de uma chave classificada ou
 *   por index.
 **/

public final class ResultSetVisitor {
	private List<List<Object>> rows;
	private List<String> columnNames = new ArrayList<String>();
	/**
	 * Maps a numeric key to the position of the first row that holds it; buildKey fills it.
	 */
	HashMap<Long, Integer> keys = new HashMap<Long, Integer>();

	public void visit(ResultSet rset) throws Exception {
		this.rows = new ArrayList<List<Object>>();

		ResultSetMetaData rsetMeta = rset.getMetaData();
		// Labels rather than names are stored, so SQL aliases are what getIndexOf matches.
		for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
			columnNames.add(rsetMeta.getColumnLabel(i));
		}

		List<Object> row = null;
		Object value = null;
		while (rset.next()) {
			row = new ArrayList<Object>();
			for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
				value = rset.getObject(i);
				if (value != null) {
					// A Date that is not a Timestamp, including java.sql.Date, which extends Date,
					// is rebuilt as a Timestamp with the same millisecond time.
					if (value instanceof Date) {// Datas são sempre devolvidas como Timestamp
						if (value instanceof Date && !(value instanceof Timestamp)) {
							value = new Timestamp(((Date) value).getTime());
						} else if (value instanceof java.sql.Date) {
							value = new Timestamp(((java.sql.Date) value).getTime());
						}
					} else if (value instanceof Double) {
						// BigDecimal.valueOf on a double uses its canonical decimal string, so 0.1
						// becomes 0.1 rather than its full binary expansion.
						value = BigDecimal.valueOf(((Double) value).doubleValue());
					} else if (value instanceof Float) {
						value = BigDecimal.valueOf(((Float) value).floatValue());
					}
				}
				row.add(value);
			}
			this.rows.add(row);
		}
	}

	public List<List<Object>> getRows() {
		return rows;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	/**
	 * Expects the column to hold BigDecimal values and uses their long part. With duplicate keys,
	 * only the first row's position is kept; for example, keys 7, 9, 7 map 7 to 0 and 9 to 1.
	 */
	public void buildKey(String columnName) {
		int columnIndex = getIndexOf(columnName);
		int posicao = 0;
		Long chave;
		for (List<Object> row : rows) {
			chave = ((BigDecimal) row.get(columnIndex)).longValue();
			if (!keys.containsKey(chave)) {
				keys.put(chave, posicao);
			}
			posicao++;
		}
	}

	/**
	 * Returns null when the key was never indexed, including when buildKey has not been called.
	 */
	public List<Object> getRowByKey(Long chave) {
		Integer posicao = keys.get(chave);

		if (posicao != null) {
			return rows.get(posicao);
		} else {
			return null;
		}
	}

	public List getList(int columnIndex) {
		List<Object> list = new ArrayList<Object>();
		for (List<Object> row : rows) {
			list.add(row.get(columnIndex));
		}
		return list;
	}

	public Object getFirstValue(int columnIndex) {
		if (rows.size() > 0) {
			return rows.get(0).get(columnIndex);
		}
		return null;
	}

	public Object getFirstValue(String columnName) {
		return getFirstValue(getIndexOf(columnName));
	}

	/**
	 * Matching is exact and case-sensitive against the stored labels; a miss is registered and
	 * thrown as IllegalArgumentException.
	 */
	public int getIndexOf(String columnName) {
		int columnIndex = columnNames.indexOf(columnName);
		if (columnIndex == -1) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00081",
					new IllegalArgumentException("Coluna \"" + columnName + "\" não encontrada."));
		}

		return columnIndex;
	}

	/**
	 * Returns null when there are no rows or the first row's value is null; otherwise it returns
	 * the value's toString.
	 */
	public String getString(String columnName) {
		String value = null;
		int columnIndex = getIndexOf(columnName);

		if (rows.size() > 0 && rows.get(0).get(columnIndex) != null) {
			if (value instanceof String) {
				value = (String) rows.get(0).get(columnIndex);
			} else {
				value = rows.get(0).get(columnIndex).toString();
			}
		}
		return value;
	}

	public Timestamp getTimestamp(String columnName) {
		Timestamp value = null;
		int columnIndex = getIndexOf(columnName);

		if (rows.size() > 0 && rows.get(0).get(columnIndex) != null) {
			value = (Timestamp) rows.get(0).get(columnIndex);
		}
		return value;
	}

	/**
	 * Reads the first row and narrows any integral or BigDecimal value to int, dropping fractions,
	 * and parses strings. It gives 0 for no rows, a null value or any other type. A non-numeric
	 * string throws NumberFormatException.
	 */
	public int getInt(String columnName) {
		int columnIndex = getIndexOf(columnName);

		if (rows.size() > 0 && rows.get(0).get(columnIndex) != null) {
			Object value = rows.get(0).get(columnIndex);

			if (value instanceof Long) {
				return ((Long) value).intValue();
			} else if (value instanceof Integer) {
				return (Integer) value;
			} else if (value instanceof Short) {
				return ((Short) value).intValue();
			} else if (value instanceof Byte) {
				return ((Byte) value).intValue();
			} else if (value instanceof BigInteger) {
				return ((BigInteger) value).intValue();
			} else if (value instanceof BigDecimal) {
				return ((BigDecimal) value).intValue();
			} else if (value instanceof String) {
				return Integer.valueOf((String) value);
			}
			return 0;
		}
		return 0;
	}

}
