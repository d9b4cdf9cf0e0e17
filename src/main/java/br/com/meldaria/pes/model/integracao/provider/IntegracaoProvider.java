/*
 * Persistence contract for the integration module: partner configurations (listed with paging,
 * created, changed, deleted, fetched), job openings (inserted, pruned, listed with paging or for
 * mobile), job applications with their timeline department, and the current partner configuration.
 */
package br.com.meldaria.pes.model.integracao.provider;

import br.com.meldaria.pes.model.integracao.model.ConfigurationCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.JobApplicationCompleted;
import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasCustomMobile;
import br.com.meldaria.pes.model.integracao.model.VagasCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracao;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

public interface IntegracaoProvider {
	ConfigurationCustomPaginated obterListaDeParceiros(final JsonObject filtro);

	void criaNovoDeParceiro(ParceirosIntegracao parceiro);

	void criaNovasVagas(final List<VagasIntegracao> vagas) throws Exception;

	void removeVagasInativas(final List<VagasIntegracao> remoteJobs);

	VagasCustomPaginated obterListaDeVagas(final JsonObject filtro);

	/**
	 * ParceiroImpl.openSession calls this after rewriting the partner's propriedades, to save the
	 * new session values.
	 */
	void alterarConfiguracao(final ParceirosIntegracao parceiro);

	void excluirConfiguracao(final int codigo);

	List<ParceirosIntegracao> obterConfiguracoes();
	
	List<VagasCustomMobile> obterListaDeVagasMobile(); 

	void criarNovaApplicacaoDeVaga(List<JobApplicationCompleted> applications, BigDecimal codigoVaga);

	void updateTimelineDepartmentInfo(final BigDecimal codigoVaga, final BigDecimal codigoDepartamento);

	ParceirosIntegracao getPartnerConfig() throws Exception;

}
