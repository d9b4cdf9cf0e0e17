/*
 * Remote home for the audit service; create() returns an AuditoriaSP bound under the component and
 * global JNDI names below.
 */
package br.com.meldaria.pes.model.services;

public interface AuditoriaSPHome extends javax.ejb.EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/AuditoriaSP";

    public static final String JNDI_NAME = "mge/pes/ejb/session/AuditoriaSP";

    public AuditoriaSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;

}
