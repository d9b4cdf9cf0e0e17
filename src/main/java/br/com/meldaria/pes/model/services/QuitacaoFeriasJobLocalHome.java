/*
 * Local EJB home holding the environment and global lookup names; create() returns a
 * QuitacaoFeriasJobLocal reference.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface QuitacaoFeriasJobLocalHome extends EJBLocalHome {

	String COMP_NAME = "java:comp/env/ejb/QuitacaoFeriasJobLocal";
	String JNDI_NAME = "QuitacaoFeriasJobLocal";
	
	public QuitacaoFeriasJobLocal create() throws CreateException;

}
