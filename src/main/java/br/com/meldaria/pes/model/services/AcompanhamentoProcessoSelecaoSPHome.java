/*
 * Home interface the EJB container uses to create AcompanhamentoProcessoSelecaoSP instances, with
 * its component-environment and global JNDI lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcompanhamentoProcessoSelecaoSPHome extends EJBHome {


	public static final String COMP_NAME = "java:comp/env/ejb/AcompanhamentoProcessoSelecaoSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/AcompanhamentoProcessoSelecaoSP";
	
	public AcompanhamentoProcessoSelecaoSP create() throws CreateException, RemoteException; 
}
