/*
 * Remote EJB business interface for the GerenciadorDPSP bean. Each method takes only a
 * ServiceContext, returns void and declares Exception and RemoteException, so callers get no
 * return value and must handle a checked Exception. An implementing class must provide every
 * signature listed here.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciadorDPSP extends EJBObject {
   public  void getUserInfo(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getMostAccessScreens(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getNews(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getTimeline(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getComments(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getAttachments(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getAttachment(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getHistoricAttachment(ServiceContext ctx) throws Exception, RemoteException ;

   public  void addComment(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getAuditorias(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getEvtAuditorias(ServiceContext ctx) throws Exception, RemoteException ;

   public  void hasFolhaAuditoria(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * Same name and signature as GeradorGuiasSP.getFuncionarios, but it belongs to a different
    * remote interface and bean.
    */
   public  void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getFuncReqHist(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getAllReqs(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * Both availability checks return void, so any answer cannot come back as a return value.
    */
   public  void isCodFuncAvailable(ServiceContext ctx) throws Exception, RemoteException ;

   public  void isMatriculaAvailable(ServiceContext ctx) throws Exception, RemoteException ;

   public  void verificaDados2230(ServiceContext ctx) throws Exception, RemoteException ;

}
