/*
 * Holds a company header for a payroll summary: a label, the reference period and the head-office
 * company code. buildCabecalho fills all three from the Empresa entity.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CabecalhoEmpresaResumo {

	private String label;
	private String competencia;
	private BigDecimal codEmpMatriz;

	public BigDecimal getCodEmpMatriz() {
		return codEmpMatriz;
	}

	public void setCodEmpMatriz(BigDecimal codEmpMatriz) {
		this.codEmpMatriz = codEmpMatriz;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCompetencia() {
		return competencia;
	}

	public void setCompetencia(String competencia) {
		this.competencia = competencia;
	}

	public static CabecalhoEmpresaResumo buildCabecalho(Timestamp dataRef, Integer codEmp) throws Exception {
		CabecalhoEmpresaResumo cabecalho = new CabecalhoEmpresaResumo();

		// The lookup uses the given company code. The label joins the trade name and the formatted
		// CGC with " - ".
		DynamicVO voTSIEMP = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				codEmp);

		cabecalho.setLabel(voTSIEMP.asString("NOMEFANTASIA") + " - "
				+ StringUtils.formataCgcCpf(voTSIEMP.asString("CGC")));

		// Only month and year are kept: a two-digit month, a slash, then a four-digit year.
		cabecalho.setCompetencia(StringUtils.formatTimestamp(dataRef, "MM/yyyy"));
		cabecalho.setCodEmpMatriz(voTSIEMP.asBigDecimal("CODEMPMATRIZ"));

		return cabecalho;
	}
}
