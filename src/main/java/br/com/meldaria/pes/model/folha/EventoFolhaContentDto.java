/*
 * Serializable carrier for an event code and description, with value equality over those two
 * fields. The meldaria field is transient, so Java serialization leaves it out, and equals and
 * hashCode ignore it too, so two objects that differ only there are equal.
 */
package br.com.meldaria.pes.model.folha;

import java.io.Serializable;
import java.math.BigDecimal;

public class EventoFolhaContentDto implements Serializable{

    private static final long serialVersionUID = 1L;
    private BigDecimal codEvento;
    private String descrEvento;
    private transient String meldaria;

    public BigDecimal getCodEvento() {
        return codEvento;
    }
    public void setCodEvento(BigDecimal codigo) {
        this.codEvento = codigo;
    }
    public String getDescrEvento() {
        return descrEvento;
    }
    public void setDescrEvento(String descricao) {
        this.descrEvento = descricao;
    }
    public String getMeldaria() {
        return meldaria;
    }
    public void setMeldaria(String meldaria) {
        this.meldaria = meldaria;
    }

    /**
     * Combines the two fields with the usual 31-multiplier scheme, using 0 for null, so it stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((codEvento == null) ? 0 : codEvento.hashCode());
        result = prime * result + ((descrEvento == null) ? 0 : descrEvento.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance never equals an instance of a subclass.
        if (getClass() != obj.getClass())
            return false;
        EventoFolhaContentDto other = (EventoFolhaContentDto) obj;
        if (codEvento == null) {
            if (other.codEvento != null)
                return false;
        } else if (!codEvento.equals(other.codEvento))
            return false;
        if (descrEvento == null) {
            if (other.descrEvento != null)
                return false;
        } else if (!descrEvento.equals(other.descrEvento))
            return false;
        return true;
    }
}
