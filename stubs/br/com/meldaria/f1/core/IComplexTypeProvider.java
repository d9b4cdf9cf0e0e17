/* Stand-in for the host platform's formula engine: a data provider whose current row formulas read as Domain.FIELD. */
package br.com.meldaria.f1.core;

import java.util.List;
import java.util.Map;

public interface IComplexTypeProvider {

    interface IField {

        String getName();

        /** A java.sql.Types constant. */
        int getType();
    }

    List<IField> getFields();

    /** Values of the current row, in the order of getFields; params holds the names a query may bind. */
    Object[] getValues(Map<String, Object> params);

    void closeResultSet();
}
