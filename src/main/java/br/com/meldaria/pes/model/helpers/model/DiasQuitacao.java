/*
 * Accumulates three day counts for one quitação: days away, company-paid days inside the period
 * and company-paid days outside it. Instances start at zero or at given values, and
 * somarDiasQuitacao folds other instances in field by field.
 */
package br.com.meldaria.pes.model.helpers.model;

public class DiasQuitacao {
    private int diasAfastado;
    private int diasPagosEmpresaPeriodo;
    private int diasPagosEmpresaForaPeriodo;
    
    /**
     * Leaves all three counts at zero, so the object can serve as the starting total before
     * repeated calls to somarDiasQuitacao.
     */
    public DiasQuitacao() {};
    public DiasQuitacao(int diasAfastado, int diasPagosEmpresaPeriodo, int diasPagosEmpresaForaPeriodo) {
        this.diasAfastado = diasAfastado;
        this.diasPagosEmpresaPeriodo = diasPagosEmpresaPeriodo;
        this.diasPagosEmpresaForaPeriodo = diasPagosEmpresaForaPeriodo;
    }
    public int getDiasAfastado() {
        return diasAfastado;
    }
    public void setDiasAfastado(int diasAfastado) {
        this.diasAfastado = diasAfastado;
    }
    public int getDiasPagosEmpresaPeriodo() {
        return diasPagosEmpresaPeriodo;
    }
    public void setDiasPagosEmpresaPeriodo(int diasPagosEmpresaPeriodo) {
        this.diasPagosEmpresaPeriodo = diasPagosEmpresaPeriodo;
    }
    public int getDiasPagosEmpresaForaPeriodo() {
        return diasPagosEmpresaForaPeriodo;
    }
    public void setDiasPagosEmpresaForaPeriodo(int diasPagosEmpresaForaPeriodo) {
        this.diasPagosEmpresaForaPeriodo = diasPagosEmpresaForaPeriodo;
    }
    
    /**
     * Adds each counter to its counterpart, for example {2,3,1} plus {4,0,5} gives {6,3,6}. The
     * argument is not modified. A null argument throws NullPointerException. The int sums wrap
     * silently on overflow.
     */
    public void somarDiasQuitacao(DiasQuitacao dias) {
    	this.diasAfastado += dias.getDiasAfastado();
        this.diasPagosEmpresaPeriodo += dias.getDiasPagosEmpresaPeriodo();
        this.diasPagosEmpresaForaPeriodo += dias.getDiasPagosEmpresaForaPeriodo();
    }
    
    @Override
    public String toString() {
    	return "DiasQuitacao [diasAfastado=" + diasAfastado + ", diasPagosEmpresaPeriodo=" + diasPagosEmpresaPeriodo
				+ ", diasPagosEmpresaForaPeriodo=" + diasPagosEmpresaForaPeriodo + "]";
    }
}
