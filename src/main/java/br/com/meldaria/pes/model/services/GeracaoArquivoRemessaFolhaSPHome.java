/*
 * EJB remote home giving GeracaoArquivoRemessaFolhaSP's global JNDI name, its
 * component-environment name, and the create method returning the remote object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeracaoArquivoRemessaFolhaSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/GeracaoArquivoRemessaFolhaSP";
    String JNDI_NAME = "mge/pes/ejb/session/GeracaoArquivoRemessaFolhaSP";

    GeracaoArquivoRemessaFolhaSP create() throws CreateException, RemoteException;
}
