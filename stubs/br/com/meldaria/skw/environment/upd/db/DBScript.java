/* Stand-in for the host platform's database update script: its SQL and the header read by DBScriptParser. */
package br.com.meldaria.skw.environment.upd.db;

import java.math.BigDecimal;

public class DBScript {

    private String id;
    private String nome;
    private String executar = "SEMPRE";
    private BigDecimal ocorrencia = BigDecimal.ZERO;
    private BigDecimal requer;
    private String nomeObjeto;
    private String objetivo;
    private String script;

    DBScript() {
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    /** SEMPRE, SE_EXISTIR or SE_NAO_EXISTIR (the object named by getNomeObjeto). */
    public String getExecutar() {
        return executar;
    }

    /** Database version the script belongs to. */
    public BigDecimal getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(BigDecimal ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    /** Version the database must have reached (one less is accepted), or null. */
    public BigDecimal getRequer() {
        return requer;
    }

    /** TABLE or TABLE.COLUMN the execution condition tests. */
    public String getNomeObjeto() {
        return nomeObjeto;
    }

    public String getObjetivo() {
        return objetivo;
    }

    public String getScript() {
        return script;
    }

    void set(String key, String value) {
        switch (key.toLowerCase()) {
            case "id": id = value; break;
            case "nome": nome = value; break;
            case "executar": executar = value; break;
            case "ocorrencia": ocorrencia = new BigDecimal(value); break;
            case "requer": requer = value.isEmpty() ? null : new BigDecimal(value); break;
            case "objeto": nomeObjeto = value; break;
            case "objetivo": objetivo = value; break;
            default: throw new IllegalArgumentException("Atributo de script desconhecido: " + key);
        }
    }

    void setScript(String script) {
        this.script = script;
    }
}
