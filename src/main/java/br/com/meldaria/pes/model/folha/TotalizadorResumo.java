/*
 * Assembles a payroll summary total from RegistroResumo records: a company header, a detail
 * section of events and totals, and the guide totals from TotalizadorGuiaResumo. For a single
 * group, the guide totals are computed from the records through buildTotalizadorGuia. For a grand
 * total over several AgrupadorResumo groups, they are merged from the totals each group already
 * carries, so each group's totalizador must be built first.
 */
package br.com.meldaria.pes.model.folha;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TotalizadorResumo {
	private CabecalhoEmpresaResumo cabecalhoEmpresa;
	private DetalhamentoResumo detalhamento;
	private TotalizadorGuiaResumo totalizadorGuia;
	public CabecalhoEmpresaResumo getCabecalhoEmpresa() {
		return cabecalhoEmpresa;
	}
	public void setCabecalhoEmpresa(CabecalhoEmpresaResumo cabecalhoEmpresa) {
		this.cabecalhoEmpresa = cabecalhoEmpresa;
	}
	
	public DetalhamentoResumo getDetalhamento() {
		return detalhamento;
	}
	
	public void setDetalhamento(DetalhamentoResumo detalhamento) {
		this.detalhamento = detalhamento;
	}
	
	public TotalizadorGuiaResumo getTotalizadorGuia() {
		return totalizadorGuia;
	}
	
	
	public void setTotalizadorGuia(TotalizadorGuiaResumo totalizadorGuia) {
		this.totalizadorGuia = totalizadorGuia;
	}
	
	
	/**
	 * Flattens the records of every group into one list and totals them as a grand total;
	 * isFromEmpresa picks which INSS gross revenue list is merged.
	 */
	public static TotalizadorResumo buildTotalizadorResumoFromAgrupador(List<AgrupadorResumo> agrupadores, ResumoFolhaParams params, boolean isFromEmpresa) throws Exception {
		List<RegistroResumo> registros = new ArrayList<RegistroResumo>();
		for (AgrupadorResumo agrupador : agrupadores) {
			registros.addAll(agrupador.getRegistros());
		}
		return buildTotalizadorResumo(registros, params, agrupadores, true, isFromEmpresa);
	}

	/**
	 * Single-group form: the guide totals are computed from the records, and no groups are needed.
	 */
	public static TotalizadorResumo buildTotalizadorResumo(List<RegistroResumo> registros, ResumoFolhaParams params) throws Exception {
		return buildTotalizadorResumo(registros, params, null, false, false);
	}
	
	
	public static TotalizadorResumo buildTotalizadorResumo(List<RegistroResumo> registros, 
			ResumoFolhaParams params, List<AgrupadorResumo> agrupadores, boolean isTotalGeral, boolean isFromEmpresa) throws Exception {
		TotalizadorResumo totalizador = new TotalizadorResumo();
		Timestamp dataRef = params.getFiltro().getReferencia();
		
		// The header uses only the first record's matrix company code, so registros must not be
		// empty, or get(0) throws IndexOutOfBoundsException.
		totalizador.setCabecalhoEmpresa(CabecalhoEmpresaResumo.buildCabecalho(dataRef, registros.get(0).getCabecalho().getCodEmpMatriz()));
		
		DetalhamentoResumo detalhamento = new DetalhamentoResumo();
		detalhamento.adicionaEAgrupaEventos(registros);
		detalhamento.somaTotalizadores(registros);
		detalhamento.buildTotaisFuncionario(registros, dataRef);
		totalizador.setDetalhamento(detalhamento);
		
		TotalizadorGuiaResumo totalizadorGuiaResumo = new TotalizadorGuiaResumo();
		// The single-group path queries the service per company. The grand-total path makes no
		// queries and concatenates each group's guide lists; a group whose totalizador or guide
		// totals is null throws NullPointerException there.
		if ( !isTotalGeral ) {
			totalizadorGuiaResumo = TotalizadorGuiaResumo.buildTotalizadorGuia( registros, params );
		} else {
			List<RegistroGuiaResumo> resumoGPS = new ArrayList<RegistroGuiaResumo>();
			List<RegistroGuiaResumo> dadosDARF = new ArrayList<RegistroGuiaResumo>();
			List<RegistroGuiaResumo> dadosFGTS = new ArrayList<RegistroGuiaResumo>();
			List<RegistroGuiaResumo> dadosGRRF = new ArrayList<RegistroGuiaResumo>();
			List<RegistroGuiaResumo> dadosReceitaBrutaINSS = new ArrayList<RegistroGuiaResumo>();
			
			for (AgrupadorResumo agrupador : agrupadores) {
				resumoGPS.addAll(agrupador.getTotalizador().getTotalizadorGuia().getResumoGPS());
				dadosDARF.addAll(agrupador.getTotalizador().getTotalizadorGuia().getDadosDARF());
				dadosFGTS.addAll(agrupador.getTotalizador().getTotalizadorGuia().getDadosFGTS());
				dadosGRRF.addAll(agrupador.getTotalizador().getTotalizadorGuia().getDadosGRRF());
				
				// With isFromEmpresa the matrix/branch gross revenue rows are used, otherwise the
				// per-company ones; either way they end up in the receitaBrutaINSS list.
				if ( isFromEmpresa ) {
					dadosReceitaBrutaINSS.addAll(agrupador.getTotalizador().getTotalizadorGuia().getReceitaBrutaMatrizFilialINSS());
				} else {
					dadosReceitaBrutaINSS.addAll(agrupador.getTotalizador().getTotalizadorGuia().getReceitaBrutaINSS());
				}
			}
			
			// GPS rows merge by index and description, so rows at different positions stay apart;
			// the other lists merge by description alone.
			totalizadorGuiaResumo.setResumoGPS(TotalizadorGuiaResumo.agregaEventos( resumoGPS, true ) );
			totalizadorGuiaResumo.setDadosDARF(TotalizadorGuiaResumo.agregaEventos( dadosDARF, false ) );
			totalizadorGuiaResumo.setDadosFGTS(TotalizadorGuiaResumo.agregaEventos( dadosFGTS, false ) );
			totalizadorGuiaResumo.setDadosGRRF(TotalizadorGuiaResumo.agregaEventos( dadosGRRF, false ) );
			totalizadorGuiaResumo.setReceitaBrutaINSS(TotalizadorGuiaResumo.agregaEventos( dadosReceitaBrutaINSS, false ) );
		}
		
		totalizador.setTotalizadorGuia(totalizadorGuiaResumo);
		
		return totalizador;
	}
	
}
