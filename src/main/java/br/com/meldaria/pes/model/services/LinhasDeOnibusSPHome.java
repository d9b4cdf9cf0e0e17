/*
 * Home interface for LinhasDeOnibusSP, holding its component and JNDI lookup names as constants;
 * create returns a new remote reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LinhasDeOnibusSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/LinhasDeOnibusSP";
    public final static String JNDI_NAME = "mge/pes/ejb/session/LinhasDeOnibusSP";

	LinhasDeOnibusSP create() throws CreateException, RemoteException;
}
