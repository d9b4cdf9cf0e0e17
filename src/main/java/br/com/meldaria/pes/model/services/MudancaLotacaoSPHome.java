/*
 * EJB home for MudancaLotacaoSP. create() returns a remote instance, and COMP_NAME and JNDI_NAME
 * give its environment and global lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MudancaLotacaoSPHome extends EJBHome {
  public String COMP_NAME = "java:comp/env/ejb/MudancaLotacaoSP";
  public String JNDI_NAME = "mge/pes/ejb/session/MudancaLotacaoSP";
  
  public MudancaLotacaoSP create() throws CreateException, RemoteException;
}
