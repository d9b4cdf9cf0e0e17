/* Stand-in for the host platform's formula engine: the source of formula texts by id. */
package br.com.meldaria.f1.core;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public interface IFormulaProvider {

    interface Formula extends Serializable {

        String getId();

        String getSourceText();
    }

    Formula getFormula(String formulaId);

    Formula getOldFormula(String formulaId, Timestamp oldFormulaTime);

    List<Formula> getFormulas();

    Map<String, Formula> getFormulasMap();

    /** Providers that keep no formulas of their own refuse new ones. */
    default String addFormula(String formula) {
        throw new UnsupportedOperationException("Este provedor não aceita novas fórmulas.");
    }
}
