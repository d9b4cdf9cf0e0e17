/*
 * Local home that creates LancamentoAutomaticoHorariosJobLocal instances; COMP_NAME is the
 * component-environment name and JNDI_NAME the global lookup name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LancamentoAutomaticoHorariosJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LancamentoAutomaticoHorariosJobLocal";

	public static final String JNDI_NAME = "LancamentoAutomaticoHorariosJobLocal";

	public LancamentoAutomaticoHorariosJobLocal create() throws CreateException;
}
