/*
 * Groups summary records by company and department, labels each group with the department code and
 * description, and orders groups by description or code.
 */
package br.com.meldaria.pes.model.folha;

import java.util.List;

public class AgrupadorResumoDepartamento extends AgrupadorResumo {

	AgrupadorResumoDepartamento() {

	}

	@Override
	protected Object buildKeyAgrupador(RegistroResumo registro) {
		// A record with company 1 and department 20 gets the key "1:20"; a null part becomes the
		// text "null".
		return registro.getCabecalho().getCodEmp() + ":" + registro.getCabecalho().getCodDepartamento();
	}

	@Override
	protected AgrupadorResumo buildAgrupador(List<RegistroResumo> registros) throws Exception {
		AgrupadorResumo agrupador = new AgrupadorResumoDepartamento();
		agrupador.setRegistros(registros);
		agrupador.setParametros(super.getParametros());
		agrupador.setTotalizador(TotalizadorResumo.buildTotalizadorResumo(registros, super.getParametros()));

		CabecalhoAgrupadorResumo cabecalho = new CabecalhoAgrupadorResumo();
		// The label comes from the first record only. The list is never empty, since each group is
		// created holding one record.
		cabecalho.setLabel("Departamento: " + registros.get(0).getCabecalho().getCodDepartamento() + " - "
				+ registros.get(0).getCabecalho().getDescrDepartamento());

		agrupador.setCabecalho(cabecalho);

		return agrupador;
	}

	@Override
	public int compareTo(AgrupadorResumo agrupador) {
		CabecalhoRegistroResumo p1 = getRegistros().get(0).getCabecalho();
		CabecalhoRegistroResumo p2 = agrupador.getRegistros().get(0).getCabecalho();

		// Reads the ordering from the other group's parameters. Any choice but DESCRICAO,
		// including CNPJ, sorts by department code.
		if (AgrupamentoOrdemResumo.DESCRICAO.equals(agrupador.getParametros().getAgrupamentoOrdem())) {
			return p1.getDescrDepartamento().compareTo(p2.getDescrDepartamento());
		}

		return p1.getCodDepartamento().compareTo(p2.getCodDepartamento());
	}

}
