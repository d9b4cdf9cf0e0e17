/*
 * Turns an admission request body into a saved admission requisition with its dependents and
 * disability types, and returns the data needed to start the admission process. iniciaAdmissao
 * first maps the EMPRESA and ADMISSAO objects into a RequisicoesAdmDTO through
 * getDadosReqJsonToDto, then optionally refreshes integration data, resolves the origin code and
 * writes the requisition through RequisicoesAdmRepository. The origin code codOrig is the key
 * shared by the requisition, dependents and disability writes, so it is resolved before any of
 * them. A body carrying CODREQADM is handled as a resave of an existing requisition; without it a
 * new one is created.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.folha.domain.RequisicoesAdmDTO;
import br.com.meldaria.pes.model.repository.RequisicoesAdmRepository;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Holds no state; every call builds its own repository and helpers and runs all statements through
 * the JdbcWrapper passed in.
 */
public class RequisicoesAdmHelper {

	/**
	 * Saves or resaves an admission requisition from the request body and returns RequestData
	 * carrying CODEMP, the resolved origin code and the Admissao request type. Any exception from
	 * parsing or from the repository propagates to the caller, and writes already made on the same
	 * JdbcWrapper are left to the caller's handling.
	 */
	public RequestHelper.RequestData iniciaAdmissao(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		RequisicoesAdmRepository repository = new RequisicoesAdmRepository();
		RequisicoesAdmDTO reqAdmDto;
		JsonObject empresa = JsonUtils.getJsonObject(requestBody, "EMPRESA");
		JsonObject admissao = JsonUtils.getJsonObject(requestBody, "ADMISSAO");
		String eintegracao = JsonUtils.getString(admissao, "eintegracao");
		BigDecimal codReqAdm = JsonUtils.getBigDecimal(requestBody, "CODREQADM");
		BigDecimal codEmp = JsonUtils.getBigDecimal(empresa, "CODEMP");
		// The DTO is built before any database call, so a body whose mapping throws stops the
		// method before anything is written.
		reqAdmDto = this.getDadosReqJsonToDto(requestBody, empresa, admissao);
		BigDecimal codOrig = null;

		// Integration data is refreshed only on a resave whose eintegracao is exactly "S"; the
		// comparison is case-sensitive, and it runs before the requisition itself is written.
		if (codReqAdm != null && eintegracao != null && "S".equals(eintegracao)) {
			IntegracaoServiceHelper integracaoHelper = new IntegracaoServiceHelper(jdbc);
			integracaoHelper.atualizaTabelaRequisicaoETimelineGDP(codReqAdm, codEmp);

		}
		
		if (codReqAdm == null) {
			// Only new requisitions get a fresh origin code. A resave takes the code of the
			// admission request its requisition points to, which is the row it updates.
			codOrig = repository.getMaxCodigoOrigem(jdbc, repository, codOrig);
		} else {
			codOrig = repository.getCodReqAdm(codReqAdm, jdbc);
		}

		// The requisition is written before its dependents and disabilities because both child
		// writes are keyed by codOrig; codReqAdm is passed as received, null for a new
		// requisition.
		repository.insertRequisicaoAdm(jdbc, codReqAdm, reqAdmDto, codOrig);

		JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "DEPENDENTES");
		// Dependents are touched only when DEPENDENTES is present and not JSON null, so a resave
		// without the key leaves stored dependents unchanged, while a resave with an empty array
		// still runs the delete.
		if (dependentes != null && !dependentes.isJsonNull()) {
			if (codReqAdm == null) {
				repository.salvarDependentesReqAdm(jdbc, dependentes, codEmp, codOrig, reqAdmDto.getCpf());
			} else {
				// On a resave codOrig was already looked up by getCodReqAdm above, so this repeats
				// the lookup only when that first call returned null.
				if (codOrig == null) {
					codOrig = repository.getCodReqAdm(codReqAdm, jdbc);
				}
				// Old dependents of this requisition are deleted by its code before the new list
				// is written.
				repository.deletarDependetesReqAdm(jdbc, codOrig);
				repository.salvarDependentesReqAdm(jdbc, dependentes, codEmp, codOrig, reqAdmDto.getCpf());
			}
		}
		
		Collection<BigDecimal> tipoDeficiencias = null;
		// Disability types are read only when deficientefisico comes back as Boolean true; a
		// missing tiposdeficiencias key leaves the collection null, which skips every disability
		// write below.
		if (Boolean.TRUE.equals(JsonUtils.getBoolean(admissao, "deficientefisico"))) {
			Boolean ExisteTiposdeficiencias = JsonUtils.getJsonElement(admissao, "tiposdeficiencias") != null;
			tipoDeficiencias = ExisteTiposdeficiencias == true
					? JsonUtils.getChildrenAsBigDecimalCollection(admissao, "tiposdeficiencias")
					: null;
		}
		// Disability rows are deleted and rewritten only when at least one type was sent; with
		// none, no disability statement runs at all.
		if (tipoDeficiencias != null && tipoDeficiencias.size() > 0) {
			if (codReqAdm == null) {
				repository.salvarDeficienciasReqAdm(jdbc, tipoDeficiencias, codOrig);
			} else {
				if (codOrig == null) {
					codOrig = repository.getCodReqAdm(codReqAdm, jdbc);
				}
				repository.deletarDeficienciasReqAdm(jdbc, codOrig);
				repository.salvarDeficienciasReqAdm(jdbc, tipoDeficiencias, codOrig);
			}
		}

		// codOrig is null only for a resave whose requisition was not found.
		RequestHelper.RequestData rd = new RequestHelper.RequestData(codEmp, null, codOrig,
				ProcessoManager.RequestType.Admissao);
		// saveFormAdm is true exactly when the body carried CODREQADM, marking the result as a
		// resave rather than a new admission.
		rd.setSaveFormAdm(codReqAdm != null);
		return rd;

	}

	/**
	 * Copies request fields into a new DTO, mostly from the ADMISSAO object; ADICIONAIS and
	 * OPCIONAIS come from the top-level body and CODEMP from EMPRESA. No value is validated here,
	 * so absent keys simply become whatever JsonUtils returns for them.
	 */
	private RequisicoesAdmDTO getDadosReqJsonToDto(JsonObject requestBody, JsonObject empresa, JsonObject admissao) {
		RequisicoesAdmDTO reqAdmDto = new RequisicoesAdmDTO();
		// ADICIONAIS is kept as its JSON text; Gson's getAsJsonArray returns null when the key is
		// absent and throws ClassCastException when the key holds a value that is not an array.
		reqAdmDto.setAdicionais(
				requestBody.getAsJsonArray("ADICIONAIS") != null ? requestBody.getAsJsonArray("ADICIONAIS").toString()
						: null);
		reqAdmDto.setCodEmp(JsonUtils.getBigDecimal(empresa, "CODEMP"));
		// admissao is dereferenced directly here, so a null ADMISSAO object raises
		// NullPointerException; a missing departamento object passes null on to
		// JsonUtils.getBigDecimal.
		reqAdmDto.setCodDep(JsonUtils.getBigDecimal(admissao.getAsJsonObject("departamento"), "CODDEP"));
		reqAdmDto.setNomeFunc(JsonUtils.getString(admissao, "nome"));
		reqAdmDto.setCpf(JsonUtils.getString(admissao, "cpf"));
		reqAdmDto.setPis(JsonUtils.getString(admissao, "pis"));
		reqAdmDto.setDtCadPIS(JsonUtils.getTimestamp(admissao, "dtPis"));
		reqAdmDto.setSexo(JsonUtils.getString(admissao, "sexo"));
		reqAdmDto.setEstadoCivil(JsonUtils.getBigDecimal(admissao, "estadoCivil"));
		reqAdmDto.setNivEsc(JsonUtils.getBigDecimal(admissao, "escolaridade"));
		reqAdmDto.setRacaFuncionario(JsonUtils.getBigDecimal(admissao, "raca"));
		reqAdmDto.setNacionalidade(JsonUtils.getBigDecimal(admissao, "nacionalidade"));
		reqAdmDto.setNomeMae(JsonUtils.getString(admissao, "nomeMae"));
		reqAdmDto.setNomePai(JsonUtils.getString(admissao, "nomePai"));
		reqAdmDto.setCidNasc(JsonUtils.getBigDecimal(admissao, "cidadeNascimento"));
		reqAdmDto.setDtNasc(JsonUtils.getTimestamp(admissao, "dataNascimento"));
		reqAdmDto.setUfNasc(JsonUtils.getBigDecimal(admissao, "ufNascimento"));
		reqAdmDto.setCodEnd(JsonUtils.getBigDecimal(admissao, "codEndereco"));
		reqAdmDto.setNumEnd(JsonUtils.getString(admissao, "numEndereco"));
		reqAdmDto.setComplemento(JsonUtils.getString(admissao, "complementoEndereco"));
		reqAdmDto.setCodBai(JsonUtils.getBigDecimal(admissao, "bairroEndereco"));
		reqAdmDto.setCodCID(JsonUtils.getBigDecimal(admissao, "cidadeEndereco"));
		reqAdmDto.setCep(JsonUtils.getString(admissao, "cepEndereco"));
		reqAdmDto.setUfEndereco(JsonUtils.getBigDecimal(admissao, "ufEndereco"));
		reqAdmDto.setTelefone(JsonUtils.getString(admissao, "telefone"));
		reqAdmDto.setCelular(JsonUtils.getString(admissao, "celular"));
		reqAdmDto.setEmail(JsonUtils.getString(admissao, "email"));
		reqAdmDto.setNumCPS(JsonUtils.getBigDecimal(admissao, "numcps"));
		reqAdmDto.setUfCPS(JsonUtils.getBigDecimal(admissao, "ufcps"));
		reqAdmDto.setDtCPS(JsonUtils.getTimestamp(admissao, "dtcps"));
		reqAdmDto.setSerieCPS(JsonUtils.getString(admissao, "seriecps"));
		reqAdmDto.setCtpsDigital(JsonUtils.getString(admissao, "ctpsDigital"));
		reqAdmDto.setIdentidade(JsonUtils.getString(admissao, "identidade"));
		reqAdmDto.setDtRG(JsonUtils.getTimestamp(admissao, "dtrg"));
		reqAdmDto.setOrgaoRG(JsonUtils.getString(admissao, "orgaorg"));
		reqAdmDto.setComplementoRG(JsonUtils.getString(admissao, "complementorg"));
		reqAdmDto.setUfRG(JsonUtils.getBigDecimal(admissao, "ufrg"));
		reqAdmDto.setNroCNH(JsonUtils.getString(admissao, "nrocnh"));
		reqAdmDto.setPrimeiraCNH(JsonUtils.getTimestamp(admissao, "primeiracnh"));
		reqAdmDto.setVencimentoCNH(JsonUtils.getTimestamp(admissao, "vencimentocnh"));
		reqAdmDto.setCategoriaCNH(JsonUtils.getString(admissao, "categoriacnh"));
		reqAdmDto.setOrgaoCNH(JsonUtils.getString(admissao, "orgaocnh"));
		reqAdmDto.setDtexpCNH(JsonUtils.getTimestamp(admissao, "dtexpcnh"));
		reqAdmDto.setUfCNH(JsonUtils.getBigDecimal(admissao, "ufcnh"));
		reqAdmDto.setRne(JsonUtils.getString(admissao, "rne"));
		reqAdmDto.setOrgaoRNE(JsonUtils.getString(admissao, "orgaorne"));
		reqAdmDto.setDtexpRNE(JsonUtils.getTimestamp(admissao, "dtexprne"));
		reqAdmDto.setTiteEleitoral(JsonUtils.getString(admissao, "nrotitulo"));
		reqAdmDto.setZonaEleitoral(JsonUtils.getBigDecimal(admissao, "zonaeleitoral"));
		reqAdmDto.setSecaoEleitoral(JsonUtils.getBigDecimal(admissao, "secaoeleitoral"));
		reqAdmDto.setNroReservista(JsonUtils.getString(admissao, "reservista"));
		reqAdmDto.setNroPassaporte(JsonUtils.getString(admissao, "nropassaporte"));
		reqAdmDto.setEmissorPporte(JsonUtils.getString(admissao, "emissorpporte"));
		reqAdmDto.setUfPporte(JsonUtils.getBigDecimal(admissao, "ufpporte"));
		reqAdmDto.setDtemiPporte(JsonUtils.getTimestamp(admissao, "dtemipporte"));
		reqAdmDto.setDtvalPporte(JsonUtils.getTimestamp(admissao, "dtvalpporte"));
		// The flag is stored as its raw string, while iniciaAdmissao reads the same key as a
		// Boolean to decide on disability writes.
		reqAdmDto.setDeficienteFisico(JsonUtils.getString(admissao, "deficientefisico"));
		reqAdmDto.setObsDeficiencia(JsonUtils.getString(admissao, "obsdeficiencia"));
		reqAdmDto.setInfoCota(JsonUtils.getString(admissao, "infocota"));
		reqAdmDto.setDtChegPais(JsonUtils.getTimestamp(admissao, "dataChegada"));
		reqAdmDto.setCasadoBR(JsonUtils.getString(admissao, "casadoBrasileiro"));
		reqAdmDto.setFilhosBR(JsonUtils.getString(admissao, "filhoBrasileiro"));
		reqAdmDto.setClassTrabEstrang(JsonUtils.getBigDecimal(admissao, "classificacaoTrabEstrangeiro"));
		reqAdmDto.setVinculo(JsonUtils.getBigDecimal(admissao, "vinculo"));
		reqAdmDto.setDtAdm(JsonUtils.getTimestamp(admissao, "dataAdmissao"));
		reqAdmDto.setTipoAdmissao(JsonUtils.getString(admissao, "tipoAdmissao"));
		reqAdmDto.setIndAdmissao(JsonUtils.getBigDecimal(admissao, "indicativoAdmissao"));
		reqAdmDto.setRegime(JsonUtils.getBigDecimal(admissao, "regimePrevidenciario"));
		reqAdmDto.setRegimeTrab(JsonUtils.getBigDecimal(admissao, "regimeTrabalhista"));
		reqAdmDto.setRegimeJor(JsonUtils.getBigDecimal(admissao, "regimeDeJornada"));
		reqAdmDto.setDtOptFgts(JsonUtils.getTimestamp(admissao, "dataOptFgts"));
		reqAdmDto.setOptFgts(JsonUtils.getBigDecimal(admissao, "opcaoFGTS"));
		reqAdmDto.setCodSind(JsonUtils.getBigDecimal(admissao, "codSind"));
		reqAdmDto.setCadIni(JsonUtils.getString(admissao, "cadini"));
		reqAdmDto.setCodCategEsocial(JsonUtils.getBigDecimal(admissao, "codCategESocial"));
		reqAdmDto.setCodCateg(JsonUtils.getBigDecimal(admissao, "codCateg"));
		reqAdmDto.setTipSal(JsonUtils.getString(admissao, "tipoSalario"));
		reqAdmDto.setSalBase(JsonUtils.getBigDecimal(admissao, "salBase"));
		// The remuneration base is read from the key renumBase, so the front-end must send that
		// spelling for the value to arrive.
		reqAdmDto.setRemunBase(JsonUtils.getBigDecimal(admissao, "renumBase"));
		reqAdmDto.setHorasSem(JsonUtils.getBigDecimal(admissao, "horasSemanais"));
		reqAdmDto.setCodFuncao(JsonUtils.getBigDecimal(admissao, "codFuncao"));
		reqAdmDto.setCodCargo(JsonUtils.getBigDecimal(admissao, "codCargo"));
		reqAdmDto.setMei(JsonUtils.getString(admissao, "mei"));
		reqAdmDto.setDtTermino(JsonUtils.getTimestamp(admissao, "dataFimContrato"));
		reqAdmDto.setDtVencexp1(JsonUtils.getTimestamp(admissao, "dtvencexp1"));
		reqAdmDto.setDtVencexp2(JsonUtils.getTimestamp(admissao, "dtvencexp2"));
		reqAdmDto.setDispPerexp(JsonUtils.getString(admissao, "dispperexp"));
		reqAdmDto.setPercPeric(JsonUtils.getBigDecimal(admissao, "percperic"));
		reqAdmDto.setPercAdiantamento(JsonUtils.getBigDecimal(admissao, "percadiantamento"));
		reqAdmDto.setPercInsal(JsonUtils.getBigDecimal(admissao, "percinsal"));
		reqAdmDto.setCodCidTrab(JsonUtils.getBigDecimal(admissao, "codcidtrab"));
		reqAdmDto.setCodGrupoCtbz(JsonUtils.getBigDecimal(admissao, "codgrupoctbz"));
		reqAdmDto.setCodAdmFgtsii(JsonUtils.getString(admissao, "codadmfgts2"));
		reqAdmDto.setCodAdmFgts(JsonUtils.getString(admissao, "codadmfgts"));
		reqAdmDto.setTrabOutraEmp(JsonUtils.getString(admissao, "traboutraemp"));
		reqAdmDto.setCodCargaHor(JsonUtils.getBigDecimal(admissao, "codcargahor"));
		reqAdmDto.setTipTab(JsonUtils.getString(admissao, "tipotab"));
		// OPCIONAIS is read as a string from the top-level body rather than from ADMISSAO like the
		// surrounding fields.
		reqAdmDto.setOpcionais(JsonUtils.getString(requestBody, "OPCIONAIS"));
		reqAdmDto.setCodPais(JsonUtils.getBigDecimal(admissao, "codPais"));
		reqAdmDto.setObservacao(JsonUtils.getString(admissao, "observacao"));
		reqAdmDto.setImpacto(JsonUtils.getBigDecimal(admissao, "impacto"));

		return reqAdmDto;
	}

}
