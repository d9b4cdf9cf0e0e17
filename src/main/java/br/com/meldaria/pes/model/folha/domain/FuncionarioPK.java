/*
 * Immutable pair of company and employee codes used as a map or set key; equals and hashCode both
 * compare through norm, so codes that differ only in scale, such as 5 and 5.00, are the same key.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;
import java.util.Objects;

/** Key of an employee: company and employee codes. Equal keys compare their numeric values. */
public class FuncionarioPK {

    private final BigDecimal codEmp;
    private final BigDecimal codFunc;

    public FuncionarioPK(BigDecimal codEmp, BigDecimal codFunc) {
        this.codEmp = codEmp;
        this.codFunc = codFunc;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    /**
     * stripTrailingZeros turns 1.0 and 1.00 into 1, so equals and hashCode agree where
     * BigDecimal.equals would not, since it also compares scale; null stays null and matches only
     * null.
     */
    private static BigDecimal norm(BigDecimal v) {
        return v == null ? null : v.stripTrailingZeros();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FuncionarioPK)) {
            return false;
        }
        FuncionarioPK other = (FuncionarioPK) o;
        return Objects.equals(norm(codEmp), norm(other.codEmp)) && Objects.equals(norm(codFunc), norm(other.codFunc));
    }

    @Override
    public int hashCode() {
        return Objects.hash(norm(codEmp), norm(codFunc));
    }

    @Override
    public String toString() {
        // Prints the raw values, so the equal keys 1.0:5 and 1:5 print differently.
        return codEmp + ":" + codFunc;
    }
}
