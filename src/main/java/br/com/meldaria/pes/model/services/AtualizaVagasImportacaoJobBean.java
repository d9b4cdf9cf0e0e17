package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.IntegracaoServiceHelper;
import br.com.meldaria.pes.model.integracao.ImportationDomainImpl;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonObject;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that imports the vacancies published by the recruiting partners; the vacancy
 * service's atualizarVagas runs it on demand.
 */
public class AtualizaVagasImportacaoJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Starts the import of the vacancies, as the service's criarNovasVagas does, with no request
	 * of its own.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// A scheduled run has no request, so an empty JSON object and a null last argument are
			// passed where the on-demand service supplies request data. The domain is fixed to
			// ImportationDomainImpl.JOBS.
			new IntegracaoServiceHelper(jdbc).iniciaImportacao(new JsonObject(), ImportationDomainImpl.JOBS, null);
		} finally {
			// Closed whether or not the import throws: the JDBC session first, then the Jape
			// session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
