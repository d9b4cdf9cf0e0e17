/*
 * Holds the criteria and print options for a payroll summary, and builds them from a JSON request
 * body. List fields start empty in the constructor, and fromJson only touches a criterion when its
 * key is present. An absent key therefore leaves an empty list, a null reference or a false flag.
 * Department, position, union and situation are single request values, each adding at most one
 * entry to its list. For position, union and situation the value "-1" adds nothing, which has the
 * same effect as omitting the key.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ResumoFolhaFilter {

	private List<FuncionarioPK> funcionarios;
	private Timestamp referencia;
	private List<String> tiposFolha;
	private List<String> cargos;
	private String codCategESocial;
	private List<String> situacoes;
	private List<String> sindicatos;
	private List<String> departamentos;	
	private Integer seqFolha;
	private Timestamp dataRefMesAdm;
	private boolean imprimirCabecalhos;
	private boolean imprimirApenasTotalizadores;
	private boolean imprimirComposicaoDeBases;
	private boolean agruparMovimentos = false;
	
	public boolean isAgruparMovimentos() {
		return agruparMovimentos;
	}

	public void setAgruparMovimentos(boolean agruparMovimentos) {
		this.agruparMovimentos = agruparMovimentos;
	}

	public boolean isImprimirCabecalhos() {
		return imprimirCabecalhos;
	}

	public void setImprimirCabecalhos(boolean imprimirCabecalhos) {
		this.imprimirCabecalhos = imprimirCabecalhos;
	}

	public boolean isImprimirApenasTotalizadores() {
		return imprimirApenasTotalizadores;
	}

	public void setImprimirApenasTotalizadores(boolean imprimirApenasTotalizadores) {
		this.imprimirApenasTotalizadores = imprimirApenasTotalizadores;
	}

	public boolean isImprimirComposicaoDeBases() {
		return imprimirComposicaoDeBases;
	}

	public void setImprimirComposicaoDeBases(boolean imprimirComposicaoDeBases) {
		this.imprimirComposicaoDeBases = imprimirComposicaoDeBases;
	}

	public Timestamp getDataRefMesAdm() {
		return dataRefMesAdm;
	}

	public void setDataRefMesAdm(Timestamp dataRefMesAdm) {
		this.dataRefMesAdm = dataRefMesAdm;
	}
	
	/**
	 * Lists start empty rather than null, so fromJson can add to them directly and callers can
	 * iterate them without null checks.
	 */
	public ResumoFolhaFilter() {
		funcionarios = new ArrayList<>();
		tiposFolha = new ArrayList<>();
		cargos = new ArrayList<>();
		departamentos = new ArrayList<>();
		situacoes = new ArrayList<>();
		sindicatos = new ArrayList<>();
	}
	
	public List<FuncionarioPK> getFuncionarios() {
		return funcionarios;
	}
	
	/**
	 * Replaces the list reference. Later additions through getFuncionarios() go into the list
	 * passed here, and passing null would make those additions fail.
	 */
	public void setFuncionarios(List<FuncionarioPK> funcionarios) {
		this.funcionarios = funcionarios;
	}
	
	public Timestamp getReferencia() {
		return referencia;
	}
	
	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}
	
	public List<String> getTiposFolha() {
		return tiposFolha;
	}
	
	public void setTiposFolha(List<String> tiposFolha) {
		this.tiposFolha = tiposFolha;
	}
	
	public List<String> getCargos() {
		return cargos;
	}
	
	public void setCargos(List<String> cargos) {
		this.cargos = cargos;
	}
	
	public String getCodCategESocial() {
		return codCategESocial;
	}
	
	public void setCodCategESocial(String codCategESocial) {
		this.codCategESocial = codCategESocial;
	}
	
	public List<String> getSituacoes() {
		return situacoes;
	}
	
	public void setSituacoes(List<String> situacoes) {
		this.situacoes = situacoes;
	}
	
	public List<String> getSindicatos() {
		return sindicatos;
	}
	
	public void setSindicatos(List<String> sindicatos) {
		this.sindicatos = sindicatos;
	}
	
	public List<String> getDepartamentos() {
		return departamentos;
	}
	
	public void setDepartamentos(List<String> departamentos) {
		this.departamentos = departamentos;
	}
	
	public Integer getSeqFolha() {
		return seqFolha;
	}
	
	public void setSeqFolha(Integer seqFolha) {
		this.seqFolha = seqFolha;
	}

	public static ResumoFolhaFilter fromJson(JsonObject requestBody) {
		
		ResumoFolhaFilter filter = new ResumoFolhaFilter();

		// Each scalar field is set only when its key passes fieldNotEmpty; otherwise the field
		// keeps its constructor value.
		if (fieldNotEmpty(requestBody, "dataRef")) {
			filter.setReferencia(JsonUtils.getTimestamp(requestBody, "dataRef"));
		}

		if (fieldNotEmpty(requestBody, "SEQFOLHA")) {
			filter.setSeqFolha(JsonUtils.getInt(requestBody, "SEQFOLHA"));
		}
		
		if (fieldNotEmpty(requestBody, "funcs")) {

			JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");

			// Each item must hold a "funcionario" object with codEmp and codFunc. Any exception is
			// printed and ends the loop, so employees read before the failing item stay in the
			// list and later ones are dropped without the caller being told.
			try {

				for (JsonObject item : JsonUtils.getJsonObjectList(funcs)) {

					JsonObject func = JsonUtils.getJsonObject(item, "funcionario");

					BigDecimal codEmp = JsonUtils.getBigDecimal(func, "codEmp");
					BigDecimal codFunc = JsonUtils.getBigDecimal(func, "codFunc");

					filter.funcionarios.add(new FuncionarioPK(codEmp, codFunc));

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (fieldNotEmpty(requestBody, "codDep")) {
			// codDep is read as a single string, so departamentos holds at most one entry when
			// built through fromJson.
			filter.departamentos.add(JsonUtils.getString(requestBody, "codDep"));
		}

		if (fieldNotEmpty(requestBody, "tipoFolha")) {

			JsonArray tipoFolha = JsonUtils.getJsonArray(requestBody, "tipoFolha");

			// tipoFolha must be a JSON array. Each element is added as a string in array order,
			// and duplicates are kept.
			for (JsonElement tipo : tipoFolha) {
				filter.tiposFolha.add(tipo.getAsString());
			}

		}

		if (fieldNotEmpty(requestBody, "codCargo")) {
			// "-1" is compared as text: a codCargo of "-1" leaves cargos empty, just like a
			// missing key, while any other value becomes its only entry.
			if(!JsonUtils.getString(requestBody, "codCargo").equals("-1")) {
				filter.cargos.add(JsonUtils.getString(requestBody, "codCargo"));
			}	
		}
	
		if (fieldNotEmpty(requestBody, "codSind")) {
			if(!JsonUtils.getString(requestBody, "codSind").equals("-1")) {
				filter.sindicatos.add(JsonUtils.getString(requestBody, "codSind"));
			}		
		}

		if (fieldNotEmpty(requestBody, "situacao")) {
			if(!JsonUtils.getString(requestBody, "situacao").equals("-1")) {
				filter.situacoes.add(JsonUtils.getString(requestBody, "situacao"));	
			}			
		}
		
		if (fieldNotEmpty(requestBody, "dataRefMesAdm")) {
			filter.setDataRefMesAdm(JsonUtils.getTimestamp(requestBody, "dataRefMesAdm"));
		}
				
		// The four print flags change only when their key is present; otherwise they stay false.
		if (fieldNotEmpty(requestBody, "showHeader")) {
			filter.setImprimirCabecalhos(JsonUtils.getBoolean(requestBody, "showHeader"));
		}
		
		if (fieldNotEmpty(requestBody, "showBases")) {
			filter.setImprimirComposicaoDeBases(JsonUtils.getBoolean(requestBody, "showBases"));
		}
		
		if (fieldNotEmpty(requestBody, "apenasTotalizadores")) {
			filter.setImprimirApenasTotalizadores(JsonUtils.getBoolean(requestBody, "apenasTotalizadores"));
		}

		if (fieldNotEmpty(requestBody, "agruparMovimentos")) {
			filter.setAgruparMovimentos(JsonUtils.getBoolean(requestBody, "agruparMovimentos"));
		}
		
		return filter;

	}

	/**
	 * Checks only that the key exists and maps to a non-null Java reference. Gson stores a JSON
	 * null as JsonNull, so a body with "key": null still counts as present and its value reaches
	 * the JsonUtils getter.
	 */
	public static boolean fieldNotEmpty(JsonObject requestBody, String field) {

		if (requestBody.has(field) && requestBody.get(field) != null) {
			return true;
		}

		return false;

	}

}
