/*
 * Scheduled job that runs a calculation only when the FPCALCFOLHAJOB parameter reads "true". It
 * opens a Jape session and a JDBC session, reads parameters for code "N", companies and employees
 * through CalculoJobHelper, and builds one JSON request from them. It closes both sessions, passes
 * the request to CalculoFolhaSPBean.calcular inside a ServiceContext that has no HTTP request, and
 * then sleeps for one minute. The EJB lifecycle callbacks are empty, and setSessionContext only
 * stores the context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoJobHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpServletRequest;

public class CalculoFolhaNormalJobBean implements SessionBean {

	private static final long serialVersionUID = 7922841760387398004L;

	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Any Exception thrown inside is caught and its stack trace is printed, so callers return
	 * normally even though the method declares throws Exception. When the parameter is not "true",
	 * the method does nothing.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject request = new JsonObject();

		try {
			FolhaUtils utils = new FolhaUtils();
			// The value is cast to String and compared exactly. "TRUE" or " true" both fail the
			// test and leave the job idle.
			String vParamJob = (String) utils.getParameterByKey("FPCALCFOLHAJOB");
			if (vParamJob.equals("true")) {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// The session opened here on the core facade's wrapper is closed with
				// JdbcWrapper.closeSession, and that happens before the calculation starts.
				JdbcWrapperFolha.openSession(jdbc);

				// "N" is the only difference from CalculoFolhaAdiantamentoJobBean, which passes
				// "A". Every other step of onSchedule is the same in both beans.
				JsonObject params = CalculoJobHelper.getParams("N");
				request.add("params", params);

				// The calculation takes the active employees of the companies returned here
				// ("funcs"). The department and employee collections below are sent empty.
				JsonArray auxEmpresas = CalculoJobHelper.getEmpresas(jdbc);
				JsonObject empresas = new JsonObject();
				empresas.add("empresas", auxEmpresas);
				request.add("empresas", empresas);
				request.add("funcs", CalculoJobHelper.getFuncionarios(jdbc));

				JsonArray auxDepartamentos = new JsonArray();
				JsonObject departamentos = new JsonObject();
				departamentos.add("deptos", auxDepartamentos);
				request.add("departamentos", departamentos);

				JsonArray auxFuncionariosSugeridos = new JsonArray();
				JsonObject funcionariosSugeridos = new JsonObject();
				funcionariosSugeridos.add("funcSugeridoSelecionadoFerias", auxFuncionariosSugeridos);
				request.add("funcionariosSugeridos", funcionariosSugeridos);

				JsonObject funcsSugeridosCalcMensal = new JsonObject();
				request.add("funcsSugeridosCalcMensal", funcsSugeridosCalcMensal);

				JsonObject funcsSugeridosCalcAdiantamento = new JsonObject();
				request.add("funcsSugeridosCalcMensal", funcsSugeridosCalcAdiantamento);

				JsonArray auxFuncionariosFeriasColetivas = new JsonArray();
				JsonObject funcionariosFeriasColetivas = new JsonObject();
				funcionariosFeriasColetivas.add("funcSugeridoSelecionadoFerias", auxFuncionariosFeriasColetivas);
				request.add("funcionariosSugeridos", funcionariosFeriasColetivas);

				JsonArray auxEvtsRescComp = new JsonArray();
				JsonObject evtsRescComp = new JsonObject();
				evtsRescComp.add("funcSugeridoSelecionadoFerias", auxEvtsRescComp);
				request.add("funcionariosSugeridos", evtsRescComp);

				// Both sessions are released once all helper reads are done, so calcular is
				// invoked outside this job's sessions.
				JapeSession.close(hnd);
				JdbcWrapper.closeSession(jdbc);

				HttpServletRequest req = null;
				// The context is built on a null HTTP request, and the JSON body set next carries
				// the assembled request.
				ServiceContext serviceContext = new ServiceContext(req);

				serviceContext.setJsonRequestBody(request);
				CalculoFolhaSPBean calculo = new CalculoFolhaSPBean();
				// The bean is created with new rather than through CalculoFolhaSPHome, so the call
				// runs directly on this thread.
				calculo.calcular(serviceContext);
				// Holds the scheduling thread for 60000 ms, that is one minute, after calcular
				// returns.
				Thread.sleep(60000); 

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
