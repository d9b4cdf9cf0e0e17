/* Stand-in for the host platform's formula engine: the log of one formula evaluation (text, value and what it read). */
package br.com.meldaria.f1.core;

import java.util.ArrayList;
import java.util.List;

public class PayrollLogItem {

    /** A name the formula read and the value it got. */
    public static class LogVarInfo {
        private final String name;
        private final String value;

        public LogVarInfo(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + " = " + value;
        }
    }

    /** A function the formula called, with its arguments and result. */
    public static class LogMethodInfo {
        private final String method;
        private final String args;
        private final String result;

        LogMethodInfo(String method, String args, String result) {
            this.method = method;
            this.args = args;
            this.result = result;
        }

        @Override
        public String toString() {
            return method + "(" + args + ") = " + result;
        }
    }

    private final String codForm;
    private final String formula;
    private final boolean mov;
    private Number value;
    private int tipEvt;
    private String descEvt;
    private boolean isIndice;
    private final List<LogVarInfo> variables = new ArrayList<>();
    private final List<LogMethodInfo> methods = new ArrayList<>();

    PayrollLogItem(String codForm, String formula, boolean mov, String descEvt) {
        this.codForm = codForm;
        this.formula = formula;
        this.mov = mov;
        this.descEvt = descEvt;
    }

    public String getCodForm() {
        return codForm;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    public void setTipEvt(int tipEvt) {
        this.tipEvt = tipEvt;
    }

    public void setDescEvt(String descEvt) {
        this.descEvt = descEvt;
    }

    public void setIsIndice(boolean isIndice) {
        this.isIndice = isIndice;
    }

    public void addVariable(LogVarInfo var) {
        variables.add(var);
    }

    public void addMethod(LogMethodInfo method) {
        methods.add(method);
    }

    /** The log as text: one header line, the formula, then what it read and called. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isIndice ? "Índice " : "Fórmula ").append(codForm);
        if (descEvt != null) {
            sb.append(" - ").append(descEvt);
        }
        sb.append(" (tipo ").append(tipEvt).append(mov ? ", movimento" : "").append(") = ").append(value);
        sb.append(System.lineSeparator()).append("  ").append(formula);
        for (LogVarInfo v : variables) {
            sb.append(System.lineSeparator()).append("  ").append(v);
        }
        for (LogMethodInfo m : methods) {
            sb.append(System.lineSeparator()).append("  ").append(m);
        }
        return sb.toString();
    }
}
