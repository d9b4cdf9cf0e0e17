package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * The content of a payroll formula (TFPFOR) as the formula repository compares it: codes, the
 * description, the value and index texts, and whether the formula belongs to the vendor ("S").
 * Two contents are equal when their description, formula and index texts are equal.
 */
public class FormulaFolhaContentDto {

    private BigDecimal codForm;
    private BigDecimal pseudoCodform;
    private String descrForm;
    private String formula;
    private String indice;
    private String meldaria;

    public BigDecimal getCodForm() {
        return codForm;
    }

    public void setCodForm(BigDecimal codForm) {
        this.codForm = codForm;
    }

    public BigDecimal getPseudoCodform() {
        return pseudoCodform;
    }

    public void setPseudoCodform(BigDecimal pseudoCodform) {
        this.pseudoCodform = pseudoCodform;
    }

    public String getDescrForm() {
        return descrForm;
    }

    public void setDescrForm(String descrForm) {
        this.descrForm = descrForm;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getIndice() {
        return indice;
    }

    public void setIndice(String indice) {
        this.indice = indice;
    }

    public String getMeldaria() {
        return meldaria;
    }

    public void setMeldaria(String meldaria) {
        this.meldaria = meldaria;
    }

    /**
     * Codes and the vendor flag take no part in the comparison. Two formulas with different codes
     * but the same three texts are equal, so a hash set or map keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test rather than a class test, so an instance of a subclass can equal an
        // instance of this class.
        if (!(o instanceof FormulaFolhaContentDto)) {
            return false;
        }
        FormulaFolhaContentDto other = (FormulaFolhaContentDto) o;
        return Objects.equals(descrForm, other.descrForm) && Objects.equals(formula, other.formula)
                && Objects.equals(indice, other.indice);
    }

    /**
     * Must hash the same three fields that equals compares; change both together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(descrForm, formula, indice);
    }
}
