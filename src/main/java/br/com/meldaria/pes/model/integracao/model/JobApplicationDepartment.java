/*
 * Plain pair of a department code string and a description string, both null until set.
 */
package br.com.meldaria.pes.model.integracao.model;

public class JobApplicationDepartment {
    private String coddep;
    private String descrdep;

    public String getCoddep() {
        return coddep;
    }

    public void setCoddep(String coddep) {
        this.coddep = coddep;
    }

    public String getDescrdep() {
        return descrdep;
    }

    public void setDescrdep(String descrdep) {
        this.descrdep = descrdep;
    }
}
