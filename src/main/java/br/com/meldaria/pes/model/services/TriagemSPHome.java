package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TriagemSPHome extends EJBHome{
	
	// Atribuindo nomes ao nosso SessionBean para que possamos localizá-lo!
	static final String COMP_NAME = "java:comp/env/ejb/TriagemSP"; // Entrada no DD
	static final String JNDI_NAME = "mge/pes/ejb/session/TriagemSP"; // Nome JNDI do "EJB Object"
	/**
	 * Each create() yields a new TriagemSP session object, backed by TriagemSPSession.ejbCreate.
	 */
	TriagemSP create() throws CreateException, RemoteException; // Objeto Session é criado

}
