/*
 * Home interface whose create() returns the TelegramSP remote object, with the component and JNDI
 * names used to look the bean up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Interface Home da SessionBean do Telegram SP.
 *
 */
public interface TelegramSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/TelegramSP";
	String JNDI_NAME = "mge/pes/ejb/session/TelegramSP";

	TelegramSP create() throws CreateException, RemoteException;

}
