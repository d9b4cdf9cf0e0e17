/*
 * Holds one time-clock punch record: a sequence number, a record type, the date and hour as raw
 * strings, a pis string and two Timestamp values. It can be filled field by field through setters,
 * or in one step through the nested Builder, whose build copies each builder field into a new
 * instance through the private constructor.
 */
package br.com.meldaria.pes.model.importadores.ponto.vo;

import java.sql.Timestamp;

public class Ponto {

    /**
     * Read and written through getNrs and setNrs, and set on the builder through nsr; an unset
     * value stays 0.
     */
    private int nsr;
    private int tipoReg;
    /**
     * The raw date and hour strings are kept apart from the Timestamp fields time and data, and
     * nothing here derives one from the other, so callers must keep them consistent.
     */
    private String date;
    private String hour;
    private String pis;
    private Timestamp time;
    private Timestamp data;


    public int getNrs() {
        return nsr;
    }

    public void setNrs(int nrs) {
        this.nsr = nrs;
    }

    public int getTipoReg() {
        return tipoReg;
    }

    public void setTipoReg(int tipoReg) {
        this.tipoReg = tipoReg;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getPis() {
        return pis;
    }

    public void setPis(String pis) {
        this.pis = pis;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public Timestamp getData() {
        return data;
    }

    public void setData(Timestamp data) {
        this.data = data;
    }

    /**
     * Any builder field left unset reaches the Ponto as its default, 0 for the ints and null for
     * the rest.
     */
    public static class Builder{
        private int nsr;
        private int tipoReg;
        private String dataMarcacao;
        private String horaMarcacao;
        private String pis;
        private Timestamp time;
        private Timestamp data;


        public Builder() { }

        public Builder nsr(final int nsr) {
            this.nsr = nsr;
            return this;
        }

        public Builder tipoRegistro(final int tipoRegistro) {
            this.tipoReg = tipoRegistro;
            return this;
        }

        public Builder dataMarcacao(final String dataMarcacao) {
            this.dataMarcacao = dataMarcacao;
            return this;
        }


        public Builder horaMarcacao(final String horaMarcacao) {
            this.horaMarcacao = horaMarcacao;
            return this;
        }

        public Builder pis(final String pis) {
            this.pis = pis;
            return this;
        }

        public Builder time(final Timestamp time) {
            this.time = time;
            return this;
        }

        public Builder data(final Timestamp data) {
            this.data = data;
            return this;
        }

        public Ponto build() {
            return new Ponto(this);
        }

    }
    /**
     * The builder's dataMarcacao and horaMarcacao land in date and hour here.
     */
    private Ponto(Builder builder) {
        this.nsr = builder.nsr;
        this.tipoReg = builder.tipoReg;
        this.date = builder.dataMarcacao;
        this.hour = builder.horaMarcacao;
        this.pis = builder.pis;
        this.time = builder.time;
        this.data = builder.data;

    }
}
