/*
 * Kinds of grouping that AgrupadorResumoFactory can build a grouper for.
 */
package br.com.meldaria.pes.model.folha;

public enum AgrupamentoResumo {

	EmpresaMatrizFiliar, Departamento,TomadorServico

}
