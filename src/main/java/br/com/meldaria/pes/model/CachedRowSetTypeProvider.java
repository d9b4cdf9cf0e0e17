package br.com.meldaria.pes.model;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.StateControl;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

/**
 * IComplexTypeProvider para tratar objetos do tipo ResultSet
 */
public class CachedRowSetTypeProvider implements IComplexTypeProvider, StateControl {

	private CachedRowSet rowSet = null;
	private int stateFlag = 0;
	private int currentRow = -1;

	public CachedRowSetTypeProvider(CachedRowSet cachedRowSet) {
		rowSet = cachedRowSet;
	}

	@Override
	public List<IField> getFields() {
		List<IField> fields = null;
		try {
			final ResultSetMetaData rsmd = rowSet.getMetaData();
			fields = new ArrayList<IField>(rsmd.getColumnCount());
			// Column indexes in ResultSetMetaData start at 1, so each field captures i + 1; the
			// metadata is read lazily on every getName/getType call.
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				final int indice = i + 1; // I de rsmd e diferente do indice do for.
				fields.add(new IField() {

					@Override
					public String getName() {
						String name = null;
						try {
							name = rsmd.getColumnName(indice); // Usa o indice do ResultSet, que começa em 1. (0 tam result.size)
						} catch (Exception e) {
							e.printStackTrace();
						}
						return name;
					}

					@Override
					public int getType() {
						// VARCHAR is the fallback type when the metadata lookup fails.
						int type = Types.VARCHAR;
						try {
							type = rsmd.getColumnType(indice); // Usa o indice do ResultSet, que começa em 1. (0 tam result.size)
						} catch (Exception e) {
							e.printStackTrace();
						}
						return type;
					}

				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any metadata failure the caller gets an empty list, never null.
			return new ArrayList<IField>(0);
		}
		return fields;
	}

	@Override
	public Object[] getValues(Map<String, Object> params) {
		Object[] result = null;
		try {
			ResultSetMetaData rsmd = rowSet.getMetaData();
			result = new Object[rsmd.getColumnCount()];
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				// Os indices do result set iniciam em 1.
				result[i - 1] = rowSet.getObject(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;

	}

	@Override
	public void closeResultSet() {
		try {
			rowSet.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getStateFlag() {
		return stateFlag;
	}

}
