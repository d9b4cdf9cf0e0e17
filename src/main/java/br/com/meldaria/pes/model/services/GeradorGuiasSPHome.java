/*
 * Remote home for GeradorGuiasSP, holding its global and component-environment JNDI names and the
 * create method that returns the remote object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeradorGuiasSPHome extends EJBHome {
   String JNDI_NAME="mge/pes/ejb/session/GeradorGuiasSP";
   String COMP_NAME="java:comp/env/ejb/GeradorGuiasSP";
   GeradorGuiasSP create() throws CreateException, RemoteException;

}
