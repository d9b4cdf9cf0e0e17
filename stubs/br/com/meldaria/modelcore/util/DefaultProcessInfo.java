/* Stand-in for the host platform's plain background process description. */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DefaultProcessInfo implements ProcessInfo {

    private Timestamp dtInicial;
    private Timestamp dtProcessamento;
    private BigDecimal userId;
    private String nomeUsu;
    private String type;
    private boolean hasTransaction;
    private volatile String msgResult;

    public Timestamp getDtInicial() {
        return dtInicial;
    }

    public void setDtInicial(Timestamp dtInicial) {
        this.dtInicial = dtInicial;
    }

    public void setDtProcessamento(Timestamp dtProcessamento) {
        this.dtProcessamento = dtProcessamento;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public void setUserId(BigDecimal userId) {
        this.userId = userId;
    }

    public String getNomeUsu() {
        return nomeUsu;
    }

    public void setNomeUsu(String nomeUsu) {
        this.nomeUsu = nomeUsu;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHasTransaction() {
        return hasTransaction;
    }

    public void setHasTransaction(boolean hasTransaction) {
        this.hasTransaction = hasTransaction;
    }

    public String getMsgResult() {
        return msgResult;
    }

    public void setMsgResult(String msgResult) {
        this.msgResult = msgResult;
    }
}
