package br.com.meldaria.pes.model.esocial.auditoria;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One finding of an eSocial audit rule, stored as a row of TFPAUD: the company, the key of the
 * record found (e.g. "CODEMP:CODFUNC"), the rule (CODAVISO), the eSocial event, the texts shown
 * and the group ("F" funcionário, "E" evento).
 */
public class Auditoria {
    private BigDecimal codEmp;
    private String chave;
    private BigDecimal codAviso;
    private BigDecimal codUsu;
    /**
     * Stamped once, when the object is built, and there is no setter, so the value is the moment
     * the finding was created.
     */
    private Timestamp dhAlter = new Timestamp(System.currentTimeMillis());
    private String evento;
    private String infoAviso;
    private String infoPesq;
    /**
     * Kept as a plain string: a value other than "F" or "E" is stored as given.
     */
    private String grupo;

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public BigDecimal getCodAviso() {
        return codAviso;
    }

    public void setCodAviso(BigDecimal codAviso) {
        this.codAviso = codAviso;
    }

    public BigDecimal getCodUsu() {
        return codUsu;
    }

    public void setCodUsu(BigDecimal codUsu) {
        this.codUsu = codUsu;
    }

    /** When the finding was made (the item's creation). */
    public Timestamp getDhAlter() {
        return dhAlter;
    }

    public String getEvento() {
        return evento;
    }

    public void setEvento(String evento) {
        this.evento = evento;
    }

    public String getInfoAviso() {
        return infoAviso;
    }

    public void setInfoAviso(String infoAviso) {
        this.infoAviso = infoAviso;
    }

    public String getInfoPesq() {
        return infoPesq;
    }

    public void setInfoPesq(String infoPesq) {
        this.infoPesq = infoPesq;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }
}
