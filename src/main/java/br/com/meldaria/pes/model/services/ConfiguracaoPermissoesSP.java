/*
 * Remote EJB interface for the permission configuration operations. Each of its fifteen methods
 * takes only a ServiceContext and returns void, so request data and results pass through that
 * context. Besides Exception, any call may also throw RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoPermissoesSP extends EJBObject {
	void loadUsers(ServiceContext ctx) throws Exception, RemoteException;

	void loadUsersWithPJs(ServiceContext ctx) throws Exception, RemoteException;

	void loadLeaders(ServiceContext ctx) throws Exception, RemoteException;

	void loadLeaders2(ServiceContext ctx) throws Exception, RemoteException;

	void getUserPermissions(ServiceContext ctx) throws Exception, RemoteException;

	void getPermissionList(ServiceContext ctx) throws Exception, RemoteException;

	void getGrupos(ServiceContext ctx) throws Exception, RemoteException;

	void addNewGrupo(ServiceContext ctx) throws Exception, RemoteException;

	void getUsusInGroup(ServiceContext ctx) throws Exception, RemoteException;

	void getPermissionsInGroup(ServiceContext ctx) throws Exception, RemoteException;

	void deleteGrupo(ServiceContext ctx) throws Exception, RemoteException;

	void saveGrupo(ServiceContext ctx) throws Exception, RemoteException;

	void saveGroupSettings(ServiceContext ctx) throws Exception, RemoteException;

	void setAllPermissions(ServiceContext ctx) throws Exception, RemoteException;

	void validaUsus(ServiceContext ctx) throws Exception, RemoteException;
}
