/*
 * Builds a payroll summary from request parameters. gerar first stages the selected employee keys
 * in a temporary table under the params' UUID. It then loads and totals the records, groups them
 * by the chosen grouping, regroups those groups by company, and totals everything. Intermediate
 * lists are passed between steps as return values, but montaEmpresas stores its result in empresas
 * and builTotalizadorGeral reads that field, so the two must run in that order.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.util.InMemoryDataSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResumoFolha {

	private List<EmpresaResumo> empresas;
	private TotalizadorResumo totalizadorGeral;

	private ResumoFolhaParams parametros;
	
	public List<EmpresaResumo> getEmpresas() {
		return empresas;
	}
	
	public TotalizadorResumo getTotalizadorGeral() {
		return totalizadorGeral;
	}

	public ResumoFolha(ResumoFolhaParams params) {
		this.parametros = params;
	}
	
	public static ResumoFolha gerar(ResumoFolhaParams params) throws Exception {
		
		try {
			
			// The staged rows are keyed by the run's UUID, which is the same value the finally
			// block passes to deleteTableResumoTmp.
			RegistroResumoHelper.insertTableResumoTmp(params.getRandomUUID(), params.getFiltro().getFuncionarios());
			
			ResumoFolha resumo = new ResumoFolha(params);
			
			List<RegistroResumo> registros = resumo.buscaRegistros();
	
			List<AgrupadorResumo> agrupadores = resumo.montaAgrupadores(registros);
			
			resumo.montaEmpresas(agrupadores);
		
			resumo.builTotalizadorGeral();
			
			return resumo;
		
		} finally {
		
			// Runs whether building succeeds or throws, including the "Nenhum registro encontrado"
			// case, so staging rows for this UUID do not outlive the call.
			RegistroResumoHelper.deleteTableResumoTmp(params.getRandomUUID());
			
		}
			
	}
	
	private List<RegistroResumo> buscaRegistros() throws Exception {
		
		List<RegistroResumo> registros = new RegistroResumoHelper().findRegistrosResumo(this.parametros);
		
		// An empty result aborts the whole summary with a RuntimeException instead of returning an
		// empty report.
		if(registros.isEmpty()) {
			throw new RuntimeException("Nenhum registro encontrado");
		}
		
		for (RegistroResumo registroResumo : registros) {
			// Base composition runs for every record before any totals are built in
			// buildTotalizadoresRegistroResumo below.
			registroResumo.getDetalhamento().buildComposicaoBasesResumoFolha();
		}
		
		InMemoryDataSet.invalidateById("RegistroResumoHelper.findAcumuladoresEvento.filter.codevento");
				
		buildTotalizadoresRegistroResumo(registros, this.parametros.getFiltro().getReferencia());
		
		// Only the TomadorServico grouping scales records by each header's proportional index.
		// This happens after the totals above are built, because aplicaPercentualTotalizadores
		// works on those totalizers.
		if (this.parametros.getAgrupamento().compareTo(AgrupamentoResumo.TomadorServico) == 0) {
			aplicaPercentualTomadorNosRegistrosResumo(registros);
		}
		
		// Records are ordered by RegistroResumo's natural ordering before being grouped.
		Collections.sort(registros);
		
		return registros;
		
	}
	
	public void buildTotalizadoresRegistroResumo(List<RegistroResumo> registros, Timestamp referencia) throws Exception {
		for (RegistroResumo registroResumo : registros) {
			registroResumo.buildTotalizadores(referencia);
		}
	}
	
	public void aplicaPercentualTomadorNosRegistrosResumo(List<RegistroResumo> registros) throws Exception {
		for (RegistroResumo registro : registros) {
			registro.aplicaPercentualTotalizadores(registro.getCabecalho().getIndiceProporcional());
			registro.aplicaPercentualEventosResumoFolha(registro.getCabecalho().getIndiceProporcional());
		}
	}
	
	/**
	 * Flattens the groupings of every company into one list and totals it. empresas must already
	 * be filled by montaEmpresas, otherwise the loop throws NullPointerException.
	 */
	public void builTotalizadorGeral() throws Exception {

		List<AgrupadorResumo> agrupadores = new ArrayList<>();

		for (EmpresaResumo empresaResumo : empresas) {
			agrupadores.addAll(empresaResumo.getAgrupadores());
		}

		totalizadorGeral = TotalizadorResumo.buildTotalizadorResumoFromAgrupador(agrupadores, this.parametros, false);

	}

	private List<AgrupadorResumo> montaAgrupadores(List<RegistroResumo> registrosResumo) throws Exception {

		// The factory returns an instance for the requested grouping. That instance only receives
		// the params and produces the real groups through buildRegistrosAgrupados.
		AgrupadorResumo agrupador = AgrupadorResumoFactory.create(this.parametros.getAgrupamento());

		agrupador.setParametros(this.parametros);

		List<AgrupadorResumo> agrupadores = agrupador.buildRegistrosAgrupados(registrosResumo);

		Collections.sort(agrupadores);

		return agrupadores;

	}

	private void montaEmpresas(List<AgrupadorResumo> agrupadores) throws Exception {

		// Same pattern one level up: a blank EmpresaResumo holding the params turns the sorted
		// groupings into a list of per-company entries.
		EmpresaResumo agrupador = new EmpresaResumo();

		agrupador.setParametros(this.parametros);

		this.empresas = agrupador.buildRegistrosAgrupados(agrupadores);

		Collections.sort(this.empresas);

	}
	
}
