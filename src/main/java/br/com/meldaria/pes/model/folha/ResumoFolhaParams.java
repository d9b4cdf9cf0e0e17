/*
 * Bundles the filter, display options, grouping choices and employee ordering for one summary run,
 * and gives each run a random UUID when constructed. fromJson builds every part from the same
 * request body. ResumoFolha uses the UUID as the key for its temporary rows, so separate runs get
 * separate keys.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ResumoFolhaParams {
	
	private ResumoFolhaFilter filtro;
	private AgrupamentoResumo agrupamento;
	private AgrupamentoOrdemResumo agrupamentoOrdem;
	/**
	 * The LinkedList initializer is always overwritten by the constructor argument, so this field
	 * holds whatever list, or null, the caller passed.
	 */
	private List<FuncionarioOrdemResumo> funcionariosOrdem = new LinkedList<FuncionarioOrdemResumo>();
	private ResumoFolhaOrder ordenacao;
	private String randomUUID;

	public ResumoFolhaParams(ResumoFolhaFilter filtro, ResumoFolhaOrder ordenacao, AgrupamentoResumo agrupamento, AgrupamentoOrdemResumo agrupamentoOrdem, List<FuncionarioOrdemResumo> funcionariosOrdem) {
		
		// randomUUID has no setter, so it stays fixed for the object's lifetime.
		this.randomUUID = UUID.randomUUID().toString();
		this.filtro = filtro;
		this.ordenacao = ordenacao;
		this.agrupamento = agrupamento;
		this.agrupamentoOrdem = agrupamentoOrdem;
		this.funcionariosOrdem = funcionariosOrdem;
	
	}
	
	public ResumoFolhaFilter getFiltro() {
		return filtro;
	}
	
	public void setFiltro(ResumoFolhaFilter filtro) {
		this.filtro = filtro;
	}
	
	public AgrupamentoResumo getAgrupamento() {
		return agrupamento;
	}
	
	public void setAgrupamento(AgrupamentoResumo agrupamento) {
		this.agrupamento = agrupamento;
	}
	
	public ResumoFolhaOrder getOrdenacao() {
		return ordenacao;
	}
	
	public void setOrdenacao(ResumoFolhaOrder ordenacao) {
		this.ordenacao = ordenacao;
	}
	
	public String getRandomUUID() {
		return randomUUID;
	}
	
	public AgrupamentoOrdemResumo getAgrupamentoOrdem() {
		return agrupamentoOrdem;
	}
	
	public List<FuncionarioOrdemResumo> getFuncionariosOrdem() {
		return funcionariosOrdem;
	}
	
	public static ResumoFolhaParams fromJson(JsonObject requestBody) {
		
		ResumoFolhaFilter filtro = ResumoFolhaFilter.fromJson(requestBody);
		
		ResumoFolhaOrder ordenacao = ResumoFolhaOrder.fromJson(requestBody);
		
		// agrupaPor is 1-based: 1 selects the first AgrupamentoResumo constant, and n selects the
		// constant at index n-1. A value of 0, or one above the constant count, throws
		// ArrayIndexOutOfBoundsException.
		AgrupamentoResumo agrupamento = AgrupamentoResumo.values()[JsonUtils.getInt(requestBody, "agrupaPor") - 1];
		
		AgrupamentoOrdemResumo agrupamentoOrdem = AgrupamentoOrdemResumo.fromValue(JsonUtils.getString(requestBody, "ordenacaoAgrupamento"));
		
		// Each array entry's ordering column is read from its "column" key.
		List<FuncionarioOrdemResumo> funcionariosOrdem = FuncionarioOrdemResumo.fromJson(JsonUtils.getJsonArray(requestBody, "ordenacaoFuncionarios"), "column");

		ResumoFolhaParams parametros = new ResumoFolhaParams(filtro, ordenacao, agrupamento, agrupamentoOrdem, funcionariosOrdem);
		
		return parametros;
		
	}
	
}
