/* Stand-in for the host platform's formula engine: a payroll's kept copy of one formula log. */
package br.com.meldaria.f1.core;

public class PayrollLogEntry {

    private final String codForm;
    private final boolean valor;
    private final String text;

    private PayrollLogEntry(String codForm, boolean valor, String text) {
        this.codForm = codForm;
        this.valor = valor;
        this.text = text;
    }

    /** Copies the item as it is now; valor tells an event's value (true) from its index (false). */
    public static PayrollLogEntry toPayrollLogEntry(PayrollLogItem item, boolean valor) {
        return new PayrollLogEntry(item.getCodForm(), valor, item.toString());
    }

    @Override
    public String toString() {
        return "[" + codForm + (valor ? " valor" : " índice") + "] " + text;
    }
}
