/*
 * Remote EJB home, looked up under COMP_NAME or JNDI_NAME; its create() gives a
 * PublicacaoNovidadesSP session object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PublicacaoNovidadesSPHome extends EJBHome {
   String COMP_NAME = "java:comp/env/ejb/PublicacaoNovidadesSP";
   String JNDI_NAME = "mge/pes/ejb/session/PublicacaoNovidadesSP";

   PublicacaoNovidadesSP create() throws CreateException, RemoteException;
}
