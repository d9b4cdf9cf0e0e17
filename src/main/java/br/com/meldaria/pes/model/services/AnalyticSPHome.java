/*
 * Remote home for the analytics service: create() returns its remote interface, and the constants
 * hold its JNDI name and java:comp/env reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AnalyticSPHome extends EJBHome{
	 public static final String JNDI_NAME = "mge/pes/ejb/session/AnalyticSP";
	 public static final String COMP_NAME = "java:comp/env/ejb/AnalyticSP";

	 AnalyticSP create() throws CreateException, RemoteException;
}
