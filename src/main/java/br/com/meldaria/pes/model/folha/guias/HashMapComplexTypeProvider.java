/*
 * Exposes values added by name through IComplexTypeProvider as one row of VARCHAR fields, backed
 * by a HashMap. Fields and values come from iterating the same map, so their positions match while
 * it is unchanged.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.f1.core.IComplexTypeProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashMapComplexTypeProvider implements IComplexTypeProvider {

	private HashMap<String, Object> values = new HashMap<String, Object>();

	public void addProperty(String name, Object value) {
		// Upper-casing the key means names a and A overwrite each other.
		this.values.put(name.toUpperCase(), value);
	}

	@Override
	public List<IField> getFields() {

		ArrayList<IField> fields = new ArrayList<IField>(this.values.size());
		for (final Map.Entry<String, Object> e : values.entrySet()) {
			fields.add(new IField() {

				@Override
				public String getName() {

					return e.getKey();
				}

				@Override
				public int getType() {
					return Types.VARCHAR;
				}

			});

		}
		return fields;

	}

	@Override
	public Object[] getValues(Map<String, Object> params) {
		return values.values().toArray();
	}

	@Override
	public void closeResultSet() {

	}

}
