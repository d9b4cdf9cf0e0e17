/*
 * Groups summary records by company and its head-office company. Each group is labeled with the
 * company's trade name and formatted CNPJ, read from the Empresa entity. Groups are ordered by
 * trade name, CNPJ or head-office code.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;

public class AgrupadorResumoEmpresaMatrizFilial extends AgrupadorResumo {

	AgrupadorResumoEmpresaMatrizFilial() {

	}

	@Override
	protected Object buildKeyAgrupador(RegistroResumo registro) {
		// Company 3 whose head office is 1 gives the key "3:1", so branches of the same head
		// office still form separate groups per company.
		return registro.getCabecalho().getCodEmp() + ":" + registro.getCabecalho().getCodEmpMatriz();
	}

	@Override
	protected AgrupadorResumo buildAgrupador(List<RegistroResumo> registros) throws Exception {
		AgrupadorResumo agrupador = new AgrupadorResumoEmpresaMatrizFilial();
		agrupador.setRegistros(registros);
		agrupador.setParametros(super.getParametros());
		agrupador.setTotalizador(TotalizadorResumo.buildTotalizadorResumo(registros, super.getParametros()));

		CabecalhoAgrupadorResumo cabecalho = new CabecalhoAgrupadorResumo();
		// One entity lookup per group, keyed by the first record's company code, which every
		// record in the group shares through the grouping key.
		DynamicVO voTSIEMP = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				registros.get(0).getCabecalho().getCodEmp());

		cabecalho.setLabel(voTSIEMP.asString("NOMEFANTASIA") + " - CNPJ "
				+ StringUtils.formataCgcCpf(voTSIEMP.asString("CGC")));

		agrupador.setCabecalho(cabecalho);

		return agrupador;
	}

	@Override
	public int compareTo(AgrupadorResumo agrupador) {
		CompareToBuilder compareToBuilder = new CompareToBuilder();
		CabecalhoRegistroResumo p1 = getRegistros().get(0).getCabecalho();
		CabecalhoRegistroResumo p2 = agrupador.getRegistros().get(0).getCabecalho();

		// Ordering comes from the other group's parameters. With CompareToBuilder, a null value
		// sorts before a non-null one.
		AgrupamentoOrdemResumo ordemAgrupamento = agrupador.getParametros().getAgrupamentoOrdem();

		if (AgrupamentoOrdemResumo.DESCRICAO.equals(ordemAgrupamento)) {
			compareToBuilder.append(p1.getNomeFantasia(), p2.getNomeFantasia());
		} else if (AgrupamentoOrdemResumo.CNPJ.equals(ordemAgrupamento)) {
			compareToBuilder.append(p1.getCnpjEmpresa(), p2.getCnpjEmpresa());
		} else {
			compareToBuilder.append(p1.getCodEmpMatriz(), p2.getCodEmpMatriz());
		}

		return compareToBuilder.toComparison();
	}
}
