package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface HoleriteTemporarioSPHome extends EJBHome
{
    /**
     * COMP_NAME is the bean's name in the local component environment, JNDI_NAME its global lookup
     * name.
     */
    String COMP_NAME = "java:comp/env/ejb/HoleriteTemporarioSP";
    String JNDI_NAME = "mge/pes/ejb/session/HoleriteTemporarioSP";

    /**
	 * Cria o EJB HoleriteTemporarioSP.
	 *
	 * @return o EJB HoleriteTemporarioSP criado.
	 * @throws RemoteException
	 *             Caso ocorra algum erro de comunicação.
	 * @throws CreateException
	 *             Caso ocorra algum erro ao tentar criar o HoleriteTemporarioSP.
	 */
	public HoleriteTemporarioSP create() throws CreateException, RemoteException;
}
