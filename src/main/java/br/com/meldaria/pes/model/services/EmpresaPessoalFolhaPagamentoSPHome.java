/*
 * Remote EJB home for the payroll company service, giving the names it is bound under and create()
 * to obtain its remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface EmpresaPessoalFolhaPagamentoSPHome extends EJBHome{

	/**
	 * Component-environment name; JNDI_NAME below is the global binding.
	 */
	public String COMP_NAME = "java:comp/env/ejb/EmpresaPessoalFolhaPagamentoSP";
	public String JNDI_NAME = "mge/pes/ejb/session/EmpresaPessoalFolhaPagamentoSP";
	public abstract EmpresaPessoalFolhaPagamentoSP create() throws CreateException, RemoteException; 

}
