/*
 * Keeps formulas in memory keyed by string id and serves them through the IFormulaProvider
 * lookups; ids come from the map size at insert time, and no time-based history is kept.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GPSFormulaManager implements IFormulaProvider {

    private ConcurrentHashMap<String, Formula> formulasMap = new ConcurrentHashMap<String, Formula>(50);

    /**
     * Loads two fixed sample formulas under ids "1" and "2".
     */
    private void initFormulas() {
        String form1 = "IF(10 > 0, 100, 2119)";
        String form2 = "500 + 12";
        IFormulaProvider.Formula f1 = new FormulaInterpreterFolha.FormulaFolha("1", form1, true, TimeUtils.getNow());
        IFormulaProvider.Formula f2 = new FormulaInterpreterFolha.FormulaFolha("2", form2, true, TimeUtils.getNow());
        formulasMap.put(f1.getId(), f1);
        formulasMap.put(f2.getId(), f2);
    }

    @Override
    public String addFormula(String formula) {

        // The id is the current entry count, e.g. a map holding three formulas gives "3"; put
        // replaces any entry already stored under that id.
        IFormulaProvider.Formula form = new FormulaInterpreterFolha.FormulaFolha(String.valueOf(formulasMap.size()), formula, true, TimeUtils.getNow());
        formulasMap.put(form.getId(), form);

        return form.getId();
    }

    @Override
    public List<Formula> getFormulas() {

        // Returns a snapshot list, while getFormulasMap hands out the live map itself.
        return new ArrayList<IFormulaProvider.Formula>(formulasMap.values());
    }

    @Override
    public Map<String, Formula> getFormulasMap() {
        return formulasMap;
    }

    @Override
    public Formula getOldFormula(String formulaId, Timestamp oldFormulaTime) {
        // The timestamp is ignored and the current formula is returned.
        return getFormula(formulaId);
    }

    @Override
    public Formula getFormula(String formulaId) {
        return formulasMap.get(formulaId);
    }
}
