/*
 * Local home for the payroll starter job: create() returns its local view, and the constants hold
 * its global name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PayrollRequestManagerStarterJobLocalHome extends EJBLocalHome {

	final public static String JNDI_NAME = "PayrollRequestManagerStarterJobLocal";

	final public static String COMP_NAME = "java:comp/env/ejb/PayrollRequestManagerStarterJobLocal";

	public PayrollRequestManagerStarterJobLocal create() throws CreateException;
}
