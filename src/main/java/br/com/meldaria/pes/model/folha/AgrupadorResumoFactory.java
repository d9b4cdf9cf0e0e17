/*
 * Maps a grouping kind to a new summary grouper. A null kind throws NullPointerException at the
 * switch, and unhandled kinds throw IllegalArgumentException.
 */
package br.com.meldaria.pes.model.folha;

public class AgrupadorResumoFactory {

	public static AgrupadorResumo create(AgrupamentoResumo tipoAgrupamento) {

		switch (tipoAgrupamento) {
			case EmpresaMatrizFiliar:
				return new AgrupadorResumoEmpresaMatrizFilial();
			case Departamento:
				return new AgrupadorResumoDepartamento();
			case TomadorServico:
				return new AgrupadorResumoTomadorServico();
			default:
				throw new IllegalArgumentException("Agrupamento não implementado : " + tipoAgrupamento);
		}
	}
}
