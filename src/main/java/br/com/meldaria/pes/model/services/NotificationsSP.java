/*
 * Remote interface of the notifications bean with four void operations. Each takes a
 * ServiceContext and answers through it. NotificationsSPBean supplies the implementations, and
 * NotificationsSPHome.create() supplies instances.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NotificationsSP
  extends EJBObject
{
  public abstract void getNewNotifications(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void setNotificationAsRead(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void hasNewNotifications(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getLastNotification(ServiceContext ctx)
    throws Exception, RemoteException;
}
