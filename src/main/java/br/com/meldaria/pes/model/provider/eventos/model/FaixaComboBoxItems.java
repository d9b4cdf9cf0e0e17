package br.com.meldaria.pes.model.provider.eventos.model;

import java.math.BigDecimal;

/**
 * One option of the range-table combo box: "data" is the table code (CODTAB), "value" the label
 * shown. Serialized by Gson with these two field names.
 */
public class FaixaComboBoxItems {
    /**
     * There are no getters: Gson reads these fields directly, so renaming either field changes the
     * JSON keys the combo box receives.
     */
    private BigDecimal data;
    private String value;

    public void setData(BigDecimal data) {
        this.data = data;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
