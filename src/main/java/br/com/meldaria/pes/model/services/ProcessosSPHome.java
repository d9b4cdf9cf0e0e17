package br.com.meldaria.pes.model.services;

/**
 * Home do EJB de sessão stateless para acesso remoto a Processos
 */
public interface ProcessosSPHome extends javax.ejb.EJBHome{
	String COMP_NAME = "java:comp/env/ejb/ProcessosSP";
	String JNDI_NAME = "mge/pes/ejb/session/ProcessosSP";
	ProcessosSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
