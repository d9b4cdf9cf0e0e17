package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.helpers.GupyHelper;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Job whose getScheduleConfig registers this server's address ("pes.server.url", default
 * http://localhost:8080, plus /mgepes/gupy) as the recruiting service's webhook, once the access
 * token parameter is set.
 */
public class ConfiguradorWebhookGupyJobBean implements SessionBean {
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
	 * Configures the webhook when the scheduler asks for the schedule, then answers a date that
	 * never comes (day 31 of February), so the job has no later runs. A failure is only logged.
	 */
	public String getScheduleConfig() throws Exception {
		try {
			String token = MGECoreParameter.getParameterAsString(GupyHelper.TOKEN_PARAMETER);
			// A missing or blank token skips the webhook call, but the schedule below is still
			// returned.
			if (token != null && !token.trim().isEmpty()) {
				String url = System.getProperty("pes.server.url", "http://localhost:8080").replaceAll("/+$", "");
				new GupyHelper().configureWebhook(url + "/mgepes/gupy");
			}
		} catch (Exception e) {
			System.err.println("Erro ao configurar o webhook da integração de vagas.");
			e.printStackTrace();
		}
		// The fields are minute, hour, day of month, month and weekday. February has no day 31, so
		// no run time ever matches.
		return "* * 31 2 *";
	}
}
