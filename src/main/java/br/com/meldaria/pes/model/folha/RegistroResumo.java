/*
 * Represents one employee's entry in a payroll summary, pairing a header with a detail of bases,
 * discounts and events. It computes the FGTS amount and the net salary from those parts, fills the
 * detail's totals, can scale all events and totals by a factor, and defines the order used when
 * entries are compared. aplicaPercentualTotalizadores works on the totals object that
 * buildTotalizadores stores in the detail, so buildTotalizadores runs first.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.builder.CompareToBuilder;

public class RegistroResumo implements Comparable<RegistroResumo> {

	private CabecalhoRegistroResumo cabecalho;
	private DetalhamentoResumo detalhamento;

	/**
	 * Columns for custom ordering; when the list is empty, compareTo falls back to the default
	 * order.
	 */
	private List<FuncionarioOrdemResumo> funcionarioOrdemResumo;

	public RegistroResumo(CabecalhoRegistroResumo cabecalho, DetalhamentoResumo detalhamento) {
		this.cabecalho = cabecalho;
		this.detalhamento = detalhamento;
	}

	/**
	 * Builds the key from the integer parts of the header codes, so any fractional part is
	 * dropped.
	 */
	public FuncionarioPK getFuncionarioPK() {
		return new FuncionarioPK(BigDecimal.valueOf(cabecalho.getCodEmp().intValue()),
				BigDecimal.valueOf(cabecalho.getCodFunc().intValue()));
	}

	public CabecalhoRegistroResumo getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(CabecalhoRegistroResumo cabecalho) {
		this.cabecalho = cabecalho;
	}

	public DetalhamentoResumo getDetalhamento() {
		return detalhamento;
	}

	public void setDetalhamento(DetalhamentoResumo detalhamento) {
		this.detalhamento = detalhamento;
	}

	public void setFuncionarioOrdem(List<FuncionarioOrdemResumo> funcionarioOrdemResumo) {
		this.funcionarioOrdemResumo = funcionarioOrdemResumo;
	}

	public List<FuncionarioOrdemResumo> getFuncionarioOrdemResumo() {
		return funcionarioOrdemResumo;
	}

	/**
	 * Sums only the bases flagged as FGTS events and applies 8% by default; for example, bases
	 * 1000 and 500 give 1500 × 8 / 100 = 120. For header link 55 the rate is instead PERFGTSMENOR
	 * from the fiscal register. That register is codRegFisEmp when parameter FPREGFISCAL is 0 and
	 * codRegFisDep otherwise. Any lookup failure is rethrown unchecked.
	 */
	public BigDecimal calculaFGTS(Timestamp referencia) {
		BigDecimal valorBaseFGTS = BigDecimal.ZERO;

		for (EventoResumoFolha base : detalhamento.getBases()) {
			if (base.getEventoFGTS()) {
				valorBaseFGTS = valorBaseFGTS.add(base.getValor());
			}
		}

		BigDecimal percFGTS = BigDecimal.valueOf(8);

		if (cabecalho.getVinculo().compareTo(BigDecimal.valueOf(55)) == 0) { /* aprendiz */
			try {
				boolean booRegFisEmpresa = ((Integer) FolhaUtils
						.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO)).intValue() == 0;

				BigDecimal codRegFis = booRegFisEmpresa ? cabecalho.getCodRegFisEmp() : cabecalho.getCodRegFisDep();
				JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, referencia);
				percFGTS = JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// Dividing by 100 is exact for any BigDecimal, so no rounding mode is needed before the
		// result goes through FolhaUtils.trunc2 with 2 places.
		BigDecimal vlrFGTS = FolhaUtils.trunc2(valorBaseFGTS.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2);
		return vlrFGTS;
	}

	/**
	 * Both folha parameters are read on each call, before any type check. A tipFolha outside both
	 * lists, or a parameter that is off, returns the header's net salary.
	 */
	public BigDecimal calculaTotalSalarioLiquido() throws Exception {
		boolean parZeraFer = FolhaUtils.getParameterFolhaAsBoolean("mgepes.zerar.salario.liquido.recibo.ferias");
		boolean parZeraRes = FolhaUtils.getParameterFolhaAsBoolean("mgepes.zerar.salario.liquido.recisao");

		// Se for rescisão, o salário líquido deve ser zerado.
		if (parZeraRes && Arrays.asList(new String[] { "R", "C" }).contains(cabecalho.getTipFolha())) {
			return BigDecimal.ZERO;
		}

		// Se for férias, o salário líquido deve ser zerado.
		if (parZeraFer && Arrays.asList(new String[] { "F", "1", "2" }).contains(cabecalho.getTipFolha())) {
			return BigDecimal.ZERO;
		}

		return cabecalho.getSalarioLiquido();
	}

	public void buildTotalizadores(Timestamp referencia) throws Exception {
		TotalizadorFolhaResumo totalizador = new TotalizadorFolhaResumo();

		totalizador.setTotalBruto(getCabecalho().getSalarioBruto());
		totalizador.setTotalFGTS(calculaFGTS(referencia));
		totalizador.setTotalSalarioLiquido(calculaTotalSalarioLiquido());
		totalizador.setTotalSalarioBase(cabecalho.getSalarioBase());
		// Discounts are derived as gross minus the net already set, so this line must follow
		// setTotalSalarioLiquido. For example, gross 3000 and net 2400 give 600, and a zeroed net
		// makes discounts equal the whole gross.
		totalizador.setTotalDescontos(totalizador.getTotalBruto().subtract(totalizador.getTotalSalarioLiquido()));
		totalizador.calculaTotalLiquido();
		detalhamento.setTotalizadores(totalizador);
	}

	/**
	 * Scales bases, discounts and events alike, using the same factor.
	 */
	public void aplicaPercentualEventosResumoFolha(BigDecimal percentual) {
		aplicaPercentualEventos(getDetalhamento().getBases(), percentual);
		aplicaPercentualEventos(detalhamento.getDescontos(), percentual);
		aplicaPercentualEventos(getDetalhamento().getEventos(), percentual);
	}

	/**
	 * Both the index and the value of each event are replaced in place by their scaled amounts.
	 */
	public void aplicaPercentualEventos(TreeSet<EventoResumoFolha> eventos, BigDecimal percentual) {
		for (EventoResumoFolha evento : eventos) {
			evento.setIndice(aplicaPercentual(percentual, evento.getIndice()));
			evento.setValor(aplicaPercentual(percentual, evento.getValor()));
		}
	}

	public void aplicaPercentualTotalizadores(BigDecimal percentual) {
		TotalizadorFolhaResumo totalizador = detalhamento.getTotalizadores();
		totalizador.setTotalBruto(aplicaPercentual(percentual, totalizador.getTotalBruto()));
		totalizador.setTotalFGTS(aplicaPercentual(percentual, totalizador.getTotalFGTS()));
		totalizador.setTotalSalarioLiquido(aplicaPercentual(percentual, totalizador.getTotalSalarioLiquido()));
		totalizador.setTotalSalarioBase(aplicaPercentual(percentual, totalizador.getTotalSalarioBase()));
		totalizador.setTotalDescontos(aplicaPercentual(percentual, totalizador.getTotalDescontos()));
		totalizador.setTotalLiquido(aplicaPercentual(percentual, totalizador.getTotalLiquido()));
	}

	/**
	 * The percentage acts as a multiplier, not a number out of 100: 0.5 applied to 200 gives 100,
	 * while 50 would give 10000.
	 */
	private BigDecimal aplicaPercentual(BigDecimal percent, BigDecimal valor) {
		return percent.multiply(valor);
	}

	/**
	 * Appends the default keys (link order, name, event code, company) only when no custom columns
	 * are set.
	 */
	private void getOrdemPadrao(CompareToBuilder compareToBuilder, CabecalhoRegistroResumo cabecalho1,
			CabecalhoRegistroResumo cabecalho2, List<FuncionarioOrdemResumo> orderByFun) {
		if (orderByFun.isEmpty()) {
			compareToBuilder.append(cabecalho1.getOrderVinculo(), cabecalho2.getOrderVinculo());
			compareToBuilder.append(cabecalho1.getNome(), cabecalho2.getNome());
			compareToBuilder.append(cabecalho1.getCodEvento(), cabecalho2.getCodEvento());
			compareToBuilder.append(cabecalho1.getCodEmp(), cabecalho2.getCodEmp());
		}
	}

	/**
	 * Appends one comparison per listed column, in list order, so earlier columns take precedence.
	 */
	private void getOrdemPersonalizada(CompareToBuilder compareToBuilder, CabecalhoRegistroResumo cabecalho1,
			CabecalhoRegistroResumo cabecalho2, List<FuncionarioOrdemResumo> orderByFun) {
		for (FuncionarioOrdemResumo column : orderByFun) {
			switch (column) {
			case CODIGO_CARGO:
				compareToBuilder.append(cabecalho1.getCodCargo(), cabecalho2.getCodCargo());
				break;
			case DESCRICAO_CARGO:
				compareToBuilder.append(cabecalho1.getDescrCargo(), cabecalho2.getDescrCargo());
				break;
			case CODIGO_FUNC:
				compareToBuilder.append(cabecalho1.getCodFunc(), cabecalho2.getCodFunc());
				break;
			case NOME_FUNC:
				compareToBuilder.append(cabecalho1.getNome(), cabecalho2.getNome());
				break;
			case CODIGO_FUNCAO:
				compareToBuilder.append(cabecalho1.getCodFuncao(), cabecalho2.getCodFuncao());
				break;
			case DESCRICAO_FUNCAO:
				compareToBuilder.append(cabecalho1.getDescrFuncao(), cabecalho2.getDescrFuncao());
				break;
			}
		}
	}

	@Override
	public int compareTo(RegistroResumo registro) {
		CompareToBuilder compareToBuilder = new CompareToBuilder();
		CabecalhoRegistroResumo cabecalho1 = this.getCabecalho();
		CabecalhoRegistroResumo cabecalho2 = registro.getCabecalho();

		getOrdemPersonalizada(compareToBuilder, cabecalho1, cabecalho2, this.getFuncionarioOrdemResumo());
		getOrdemPadrao(compareToBuilder, cabecalho1, cabecalho2, this.getFuncionarioOrdemResumo());

		return compareToBuilder.toComparison();
	}

}
