package br.com.meldaria.pes.model.services;

/**
 * Home do EJB de sessão stateless para acesso remoto a Processo Seleção
 */
public interface ProcessoSelecaoSPHome extends javax.ejb.EJBHome {
	String COMP_NAME = "java:comp/env/ejb/ProcessoSelecaoSP"; //$NON-NLS-1$

	String JNDI_NAME = "mge/pes/ejb/session/ProcessoSelecaoSP"; //$NON-NLS-1$

	ProcessoSelecaoSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
