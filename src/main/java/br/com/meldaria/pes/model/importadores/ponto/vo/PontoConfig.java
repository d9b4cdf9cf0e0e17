/*
 * Holds the import settings of one time clock as plain mutable fields, each with a getter and a
 * setter. Nothing is checked or defaulted beyond Java's own defaults: references start as null,
 * lastNsr and port start at 0, and useAuth starts as false. The class does not tie the credentials
 * to useAuth, so callers decide when user and pass apply.
 */
package br.com.meldaria.pes.model.importadores.ponto.vo;

import br.com.meldaria.pes.model.importadores.ponto.TipoMaquina;

import java.math.BigDecimal;

/**
 * Settings of one time clock whose records are imported automatically: company, equipment code,
 * machine type, last record read (NSR), address and credentials.
 */
public class PontoConfig {
    private BigDecimal codEmp;
    private BigDecimal codEqp;
    private TipoMaquina tipoMaquina;
    /**
     * Stays 0 until seLastNsr is called, so a fresh object reads as if no record had been read
     * yet.
     */
    private int lastNsr;
    private String ipAdress;
    /**
     * A plain int with no range check, so 0 or a negative value is stored unchanged.
     */
    private int port;
    /**
     * Only a flag; user and pass are stored and returned whatever its value.
     */
    private boolean useAuth;
    private String user;
    private String pass;

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodEqp() {
        return codEqp;
    }

    public void setCodEqp(BigDecimal codEqp) {
        this.codEqp = codEqp;
    }

    public TipoMaquina getTipoMaquina() {
        return tipoMaquina;
    }

    public void setTipoMaquina(TipoMaquina tipoMaquina) {
        this.tipoMaquina = tipoMaquina;
    }

    public int getLastNsr() {
        return lastNsr;
    }

    /** Sets the last NSR read (name as its caller spells it). */
    public void seLastNsr(int lastNsr) {
        this.lastNsr = lastNsr;
    }

    public String getIpAdress() {
        return ipAdress;
    }

    public void setIpAdress(String ipAdress) {
        this.ipAdress = ipAdress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    public void setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
