/*
 * Remote home for the requisition evaluation service; its JNDI_NAME matches the jndi-name declared
 * on AvaliacaoRequisicaoSPBean.
 */
package br.com.meldaria.pes.model.services;

public interface AvaliacaoRequisicaoSPHome extends javax.ejb.EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/AvaliacaoRequisicaoSP";

    public static final String JNDI_NAME = "mge/pes/ejb/session/AvaliacaoRequisicaoSP";

    public AvaliacaoRequisicaoSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
