/*
 * EJB home for RodaJobsTemporariamenteSP: it is looked up under JNDI_NAME or COMP_NAME, and its
 * create method returns the remote interface whose rodaJobsTemp runs the job batch.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

@SuppressWarnings("serial")
public interface RodaJobsTemporariamenteSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/RodaJobsTemporariamenteSP";
	public static final String COMP_NAME = "java:comp/env/ejb/RodaJobsTemporariamenteSP";
	public RodaJobsTemporariamenteSP create() throws CreateException, RemoteException;
}
