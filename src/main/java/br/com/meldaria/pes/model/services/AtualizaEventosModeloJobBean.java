package br.com.meldaria.pes.model.services;

import br.com.meldaria.pes.model.helpers.EventosHelper;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that checks each model event (MELDARIA = 'S') against the checksum of its
 * encrypted original and restores the events that were changed.
 */
public class AtualizaEventosModeloJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/** Number of the latest run; the helper prints it when the run's threads end. */
	public static final AtomicInteger cont = new AtomicInteger();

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
	 * Counts the run, then verifies and restores the model events; the helper opens and closes
	 * its own sessions.
	 */
	public void onSchedule() throws Exception {
		// The counter is raised before the helper call, so cont already holds this run's number
		// when the helper's threads print it. It is static, so all bean instances share it, and an
		// overlapping run raises it again.
		System.out.println("Entrando na thread do job [num" + cont.incrementAndGet() + "]");
		EventosHelper.verificarERefazerCheckSum();
	}
}
