package br.com.meldaria.pes.model.services;

import br.com.meldaria.pes.model.folha.requestmanagement.PayrollRequestManager;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Job whose getScheduleConfig starts the formula-customization request manager when the scheduler
 * loads the job, then answers a date that never comes (day 31 of February), so onSchedule has no
 * runs of its own.
 */
public class PayrollRequestManagerStarterJobBean implements SessionBean {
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

	public String getScheduleConfig() throws Exception {
		// The returned instance is not kept. Obtaining it is what starts the manager.
		PayrollRequestManager.getInstance();
		// The fields are minute, hour, day of month, month and weekday. February has no day 31, so
		// no run time ever matches.
		return "* * 31 2 *";
	}

	/** The manager polls by itself once started; a scheduled run has nothing to do. */
	public void onSchedule() throws Exception {
	}
}
