/*
 * Scheduled job that drives AtualizaTerminoContratoHelper over the database. onSchedule opens a
 * JapeSession and takes the JDBC wrapper from the core facade. It opens the payroll session on
 * that wrapper and gives it to the provider the helper reads through. Errors are printed with the
 * class name and swallowed, and both sessions are closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.AtualizaTerminoContratoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.provider.AtualizaTerminoContratoProviderImpl;
import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;

import java.util.List;

import javax.ejb.SessionBean;

public class AtualizaTerminoContratoJobBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Job que atualiza o período de experiência e a data de término dos contratos.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			AtualizaTerminoContratoHelper helper = new AtualizaTerminoContratoHelper(new AtualizaTerminoContratoProviderImpl(jdbc));

			// The helper calls must keep this order: the list returned by
			// atualizaPeriodoExperiencaContrato is the input to atualizaDataTerminoContrato.
			List<DadosContratoFuncionario> dadosContrato = helper.atualizaPeriodoExperiencaContrato();
			helper.atualizaDataTerminoContrato(dadosContrato);

		} catch (Exception e) {
			System.out.println(String.format("Falha ao processar %s, Erro: %s", AtualizaTerminoContratoJobBean.class.getSimpleName(), e.getMessage()));
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
