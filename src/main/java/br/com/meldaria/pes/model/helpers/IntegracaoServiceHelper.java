package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.integracao.ImportationDomainImpl;
import br.com.meldaria.pes.model.integracao.model.ConfigurationCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.JobApplicationCompleted;
import br.com.meldaria.pes.model.integracao.model.Jobs;
import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasCustomMobile;
import br.com.meldaria.pes.model.integracao.model.VagasCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracaoMobileGroupedByPartner;
import br.com.meldaria.pes.model.integracao.parceiros.IntegracoesRH;
import br.com.meldaria.pes.model.integracao.parceiros.Parceiro;
import br.com.meldaria.pes.model.integracao.provider.IntegracaoProvider;
import br.com.meldaria.pes.model.integracao.provider.OracleProvider;
import br.com.meldaria.pes.model.integracao.provider.SQLServerProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade of the recruiting integration (integracao/) for the services: partner configurations,
 * the jobs and applications a partner sends in, and the session with the integration server. All
 * database work runs on the JdbcWrapper given to the constructor, through the provider of its
 * dialect.
 */
public class IntegracaoServiceHelper {

	private final IntegracaoProvider provider;
	private final Gson gson = new Gson();

	public IntegracaoServiceHelper(JdbcWrapper jdbc) {
		// Chosen once, from the connection's dialect. Any database other than Oracle gets the SQL
		// Server provider.
		this.provider = jdbc.isOracle() ? new OracleProvider(jdbc) : new SQLServerProvider(jdbc);
	}

	/**
	 * Page of the open jobs (filters "nome", "codigo"; paging in "jsonInfo"):
	 * {"error": false, "vagas": [...], "totalSize": n, "pksResult": {...}}.
	 */
	public JsonObject obterVagas(JsonObject filtro) {
		// A null filter is sent as an empty object.
		VagasCustomPaginated pagina = provider.obterListaDeVagas(semNulo(filtro));
		JsonObject result = FolhaReturnObject.createSuccessReturnObject("vagas", gson.toJsonTree(pagina.getVagasIntegracao()));
		result.addProperty("totalSize", pagina.getTotalSize());
		// pksResult is left out when the provider gives none.
		if (pagina.getPkResults() != null) {
			result.add("pksResult", pagina.getPkResults());
		}
		return result;
	}

	/**
	 * Page of the partner configurations (filters "codigo", "nome"; paging in "jsonInfo"):
	 * {"error": false, "configuracoes": [...], "totalSize": n, "pksResult": {...}}.
	 */
	public JsonObject obterConfiguracoes(JsonObject filtro) {
		ConfigurationCustomPaginated pagina = provider.obterListaDeParceiros(semNulo(filtro));
		JsonObject result = FolhaReturnObject.createSuccessReturnObject("configuracoes",
				gson.toJsonTree(pagina.getConfiguracoesIntegracao()));
		result.addProperty("totalSize", pagina.getTotalSize());
		if (pagina.getPkResults() != null) {
			result.add("pksResult", pagina.getPkResults());
		}
		return result;
	}

	/** New partner configuration from "nome", "token" and "propriedades" (a list of {chave, valor}). */
	public void criarConfiguracao(JsonObject requestBody) {
		provider.criaNovoDeParceiro(toParceiro(requestBody, null));
	}

	/** Changes the configuration "codigo" to the request's "nome", "token" and "propriedades". */
	public void alterarConfiguracao(JsonObject requestBody) {
		// The argument codigo(requestBody) runs first, so a missing "codigo" throws PES_E01137
		// before anything is changed.
		provider.alterarConfiguracao(toParceiro(requestBody, codigo(requestBody)));
	}

	public void excluirConfiguracao(JsonObject requestBody) {
		// A missing "codigo" throws PES_E01137. intValue drops any fraction of the code.
		provider.excluirConfiguracao(codigo(requestBody).intValue());
	}

	/**
	 * Brings in what a partner sends: the jobs (JOBS) or the applications to jobs (JOB_APPLICATIONS,
	 * which become admission requests made by "userRequestId"). The records are the array under the
	 * domain's name ("jobs", "jobsApplications") or under "data". Without a partner given, the one
	 * whose code is "partnerCode" is used, else the first configured.
	 */
	public void iniciaImportacao(JsonObject requestBody, ImportationDomainImpl dominio, ParceirosIntegracao parceiro) throws Exception {
		// The records are taken from the body before the partner is looked up.
		JsonArray dados = getDados(requestBody, dominio);
		if (parceiro == null) {
			// Without "partnerCode", or with an empty one, the first configuration is used.
			parceiro = getParceiro(JsonUtils.getString(requestBody, "partnerCode"));
		}
		if (dominio == ImportationDomainImpl.JOBS) {
			// Only jobs need a partner; applications go on even when none is configured.
			if (parceiro == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00702",
						new Exception("Nenhum parceiro de integração configurado."));
			}
			List<Jobs> jobs = dominio.getData(dados, parceiro);
			List<VagasIntegracao> vagas = new ArrayList<>();
			for (Jobs job : jobs) {
				vagas.add(new VagasIntegracao.Builder(job.getId())
						.nome(job.getName())
						.status(job.getStatus())
						.tipoDePublicacao(job.getPublicationType())
						.numeroDeVagas(job.getNumVacancies())
						.codigoDepartamento(job.getDepartmentId())
						.departamento(job.getDepartmentName())
						.criacao(job.getCreatedAt() == null ? null : new java.sql.Date(job.getCreatedAt().getTime()))
						.ultimaAtualizacao(job.getUpdatedAt() == null ? null : new java.sql.Date(job.getUpdatedAt().getTime()))
						.codigoParceiro(parceiro.getCodigo())
						.codigoParceiroConfig(job.getPartnerCode())
						.build());
			}
			provider.criaNovasVagas(vagas);
		} else if (dominio == ImportationDomainImpl.JOB_APPLICATIONS) {
			List<JobApplicationCompleted> applications = dominio.getData(dados, parceiro);
			provider.criarNovaApplicacaoDeVaga(applications, JsonUtils.getBigDecimal(requestBody, "userRequestId"));
		}
	}

	/**
	 * Opens a session with the integration server for the configured partner ("codigo", else the
	 * first), sending its name, code, token and properties with the request, and syncs its data.
	 */
	public void syncWithIntegrationServer(JsonObject requestBody) throws Exception {
		// Without "codigo", the first configuration is used.
		String codigo = requestBody.has("codigo") ? JsonUtils.getString(requestBody, "codigo") : null;
		ParceirosIntegracao configuracao = getParceiro(codigo);
		if (configuracao == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00702",
					new Exception("Nenhum parceiro de integração configurado."));
		}
		// The request body is changed in place. These four keys overwrite any the caller sent, and
		// the token travels with the body to openSession.
		requestBody.addProperty("parceiro", configuracao.getNome());
		requestBody.addProperty("partnerCode", String.valueOf(configuracao.getCodigo()));
		requestBody.addProperty("chave-de-integracao", configuracao.getToken());
		requestBody.addProperty("propriedades", configuracao.getPropriedades());

		Parceiro parceiro = new IntegracoesRH(provider, configuracao);
		// syncData runs only after the session opened. A refused session throws PES_E00702 and
		// nothing is synced.
		if (!parceiro.openSession(requestBody)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00702",
					new Exception("O servidor de integração não abriu a sessão."));
		}
		parceiro.syncData();
	}

	/** Moves the admission request codReqAdm, and its timeline entry, to company codEmp. */
	public void atualizaTabelaRequisicaoETimelineGDP(BigDecimal codReqAdm, BigDecimal codEmp) {
		provider.updateTimelineDepartmentInfo(codReqAdm, codEmp);
	}

	/**
	 * The open jobs grouped by partner, for the mobile app:
	 * {"error": false, "vagas": [{"codigo", "parceiro", "url", "vagas": [...]}]}; the partner's
	 * "url" property is where candidates apply.
	 */
	public JsonObject obterListaDeVagasMobile(JsonObject filtro) {
		// LinkedHashMap keeps the partners in the order their first job arrives.
		Map<Integer, VagasIntegracaoMobileGroupedByPartner> grupos = new LinkedHashMap<>();
		for (VagasCustomMobile vaga : provider.obterListaDeVagasMobile()) {
			VagasIntegracaoMobileGroupedByPartner grupo = grupos.get(vaga.getCodigoDoParceiro());
			if (grupo == null) {
				// The group's url is taken from the first job of that partner.
				Map<String, String> propriedades = vaga.getPropriedades();
				grupo = new VagasIntegracaoMobileGroupedByPartner.Builder()
						.codigo(vaga.getCodigoDoParceiro())
						.parceiro(vaga.getParceiro())
						.url(propriedades == null ? null : propriedades.get("url"))
						.build();
				grupos.put(vaga.getCodigoDoParceiro(), grupo);
			}
			grupo.setVagas(new VagasIntegracao.Builder(vaga.getCodigo())
					.nome(vaga.getNome())
					.descricao(vaga.getDescricao())
					.enderecoCidadeDaVaga(vaga.getEnderecoCidadeDaVaga())
					.uf(vaga.getUf())
					.responsabilidades(vaga.getResponsabilidades())
					.preRequisitos(vaga.getPreRequisitos())
					.infomacoesAdicionais(vaga.getInfomacoesAdicionais())
					.numeroDeVagas(vaga.getNumeroDeVagas())
					.departamento(vaga.getDepartamento())
					.status(vaga.getStatus())
					.tipoDePublicacao(vaga.getTipoDePublicacao())
					.criacao(vaga.getCriacao())
					.ultimaAtualizacao(vaga.getUltimaAtualizacao())
					.codigoParceiro(vaga.getCodigoDoParceiro())
					.build());
		}
		return FolhaReturnObject.createSuccessReturnObject("vagas", gson.toJsonTree(new ArrayList<>(grupos.values())));
	}

	private static JsonObject semNulo(JsonObject filtro) {
		return filtro == null ? new JsonObject() : filtro;
	}

	private static BigDecimal codigo(JsonObject requestBody) {
		BigDecimal codigo = JsonUtils.getBigDecimal(requestBody, "codigo");
		if (codigo == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01137",
					new IllegalArgumentException("Código da configuração não informado."));
		}
		return codigo;
	}

	private static ParceirosIntegracao toParceiro(JsonObject requestBody, BigDecimal codigo) {
		JsonElement propriedades = requestBody.get("propriedades");
		String textoPropriedades = null;
		if (propriedades != null && !propriedades.isJsonNull()) {
			// A string is stored as it is. An array or object is stored as its JSON text.
			textoPropriedades = propriedades.isJsonPrimitive() ? propriedades.getAsString() : propriedades.toString();
		}
		return new ParceirosIntegracao.Builder()
				.codigo(codigo == null ? null : codigo.intValue())
				.nome(JsonUtils.getString(requestBody, "nome"))
				.token(JsonUtils.getString(requestBody, "token"))
				.propriedades(textoPropriedades)
				.build();
	}

	/** The configuration whose code is codigo; with no code, the first configured; null if none. */
	private ParceirosIntegracao getParceiro(String codigo) {
		List<ParceirosIntegracao> configuracoes = provider.obterConfiguracoes();
		for (ParceirosIntegracao configuracao : configuracoes) {
			// An empty code counts as none. Codes are compared as text, so "01" does not match 1.
			if (codigo == null || codigo.isEmpty() || codigo.equals(String.valueOf(configuracao.getCodigo()))) {
				return configuracao;
			}
		}
		return null;
	}

	private static JsonArray getDados(JsonObject requestBody, ImportationDomainImpl dominio) {
		// The domain's key is tried before "data". The first key that holds an array or an object
		// is used.
		for (String chave : new String[] { dominio.value, "data" }) {
			JsonElement dados = requestBody.get(chave);
			if (dados != null && dados.isJsonArray()) {
				return dados.getAsJsonArray();
			}
			if (dados != null && dados.isJsonObject()) {
				// A single object is wrapped in a one-element array.
				JsonArray um = new JsonArray();
				um.add(dados);
				return um;
			}
		}
		// When neither key holds an array or object, an empty array is handed on.
		return new JsonArray();
	}
}
