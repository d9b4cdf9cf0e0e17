package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

// Interface que introduz como seu cliente instanciará sua implementação da SESSION BEAN
public interface TimelineMobileSPHome extends EJBHome {

	// Atribuindo nomes ao nosso SessionBean para que possamos localizá-lo!
	static final String COMP_NAME = "java:comp/env/ejb/TimelineMobileSP"; // Entrada no DD
	static final String JNDI_NAME = "mge/pes/ejb/session/TimelineMobileSP"; // Nome JNDI do "EJB Object"

	/**
	 * Each create() returns a new remote session object, backed by the bean's ejbCreate.
	 */
	TimelineMobileSP create() throws CreateException, RemoteException; // Objeto Session é criado

}
