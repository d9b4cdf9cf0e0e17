/*
 * EJB home for the spreadsheet export bean: create() returns the remote interface, and the
 * constants hold its component and JNDI lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ExportacaoPlanilhaFolhaSPHome extends EJBHome {
	static final String COMP_NAME="java:comp/env/ejb/ExportacaoPlanilhaFolhaSP";
	static final String JNDI_NAME="mge/pes/ejb/session/ExportacaoPlanilhaFolhaSP";
	public ExportacaoPlanilhaFolhaSP create() throws CreateException, RemoteException;
}
