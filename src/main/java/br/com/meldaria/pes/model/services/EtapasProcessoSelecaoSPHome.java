/*
 * Remote home for the selection stage service, giving its lookup names and create() to obtain the
 * remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EtapasProcessoSelecaoSPHome extends EJBHome{
	String COMP_NAME= "java:comp/env/ejb/EtapasProcessoSelecaoSP";
	String JNDI_NAME = "mge/pes/ejb/session/EtapasProcessoSelecaoSP";
	
	EtapasProcessoSelecaoSP create() throws CreateException ,RemoteException;
}
