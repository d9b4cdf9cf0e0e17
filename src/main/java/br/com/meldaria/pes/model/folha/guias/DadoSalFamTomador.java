/*
 * Exposes CODEMP, CODTOMADOR and SALFAMILIA as a provider row: getFields describes the declared
 * fields by reflection and getValues returns their current values.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.f1.core.IComplexTypeProvider;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DadoSalFamTomador implements IComplexTypeProvider {

	public int CODEMP;
	public int CODTOMADOR;
	public BigDecimal SALFAMILIA;

	@Override
	public List<IField> getFields() {
		List<IField> fields = new ArrayList<>();
		Class<?> theClass = getClass();
		Field[] campos = theClass.getDeclaredFields();

		for (Field campo : campos) {
			fields.add(new IField() {

				@Override
				public String getName() {
					return campo.getName();
				}

				@Override
				public int getType() {
					// Any non-int field, here SALFAMILIA, gets type 3.
					int type = 3;

					// The fields are primitive int, so both int and Integer are matched here.
					if (campo.getType() == Integer.class || campo.getType() == int.class) {
						type = 4;
					}
					return type;
				}
			});
		}
		return fields;
	}

	@Override
	public Object[] getValues(Map<String, Object> paramMap) {

		// The paramMap is ignored; this fixed order has to match the order of the field list built
		// by getFields.
		return new Object[] { CODEMP, CODTOMADOR, SALFAMILIA };
	}

	@Override
	public void closeResultSet() {
	}
}
