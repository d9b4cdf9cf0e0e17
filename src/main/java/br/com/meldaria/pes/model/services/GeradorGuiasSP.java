/*
 * Remote EJB business interface listing the calls a client can make on the GeradorGuiasSP bean.
 * Every method has the same shape: it takes only a ServiceContext, returns void and declares both
 * Exception and RemoteException. So no value comes back as a return value, and callers must handle
 * a checked Exception. Because RemoteException is itself a subclass of Exception, its separate
 * clause adds nothing callers must catch beyond Exception. An implementing class must declare each
 * of these signatures with matching names and parameter type.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeradorGuiasSP extends EJBObject {
   /**
    * The DARF-related entries, gerarDARFReceitaBruta here and getConfiguracoesDARF,
    * verificarFinanceiroDARF and gerarDARF below, are separate remote methods; the interface
    * itself links none of them to another.
    */
   public  void gerarDARFReceitaBruta(ServiceContext ctx) throws Exception, RemoteException ;

   public  void gerarGuia(ServiceContext ctx) throws Exception, RemoteException ;

   public  void geraGPS(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * aknowledgeGenerationEnd keeps this spelling, and implementations and callers must use exactly
    * the same name.
    */
   public  void getGenerationStatus(ServiceContext ctx) throws Exception, RemoteException ;

   public  void aknowledgeGenerationEnd(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getEmpresas(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getDepartamentos(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getFuncsGRRF(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getTomadores(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * Compensacoes, Cooperados and Retencoes each have a get, an insUpd and a del method; the del
    * forms use the singular noun.
    */
   public  void getCompensacoes(ServiceContext ctx) throws Exception, RemoteException ;

   public  void insUpdCompensacoes(ServiceContext ctx) throws Exception, RemoteException ;

   public  void delCompensacao(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getCooperados(ServiceContext ctx) throws Exception, RemoteException ;

   public  void insUpdCooperados(ServiceContext ctx) throws Exception, RemoteException ;

   public  void delCooperado(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getRetencoes(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getParceiros(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getNaturezas(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getEmpresasRetencao(ServiceContext ctx) throws Exception, RemoteException ;

   public  void insUpdRetencoes(ServiceContext ctx) throws Exception, RemoteException ;

   public  void delRetencao(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * Declared as a get/set pair; getConfigGuias and saveConfigGuias below form a second pair with
    * a different verb.
    */
   public  void getConfigGPS(ServiceContext ctx) throws Exception, RemoteException ;

   public  void setConfigGPS(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getEmpresasMatriz(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getOpcoesTabelas(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getConfiguracoesDARF(ServiceContext ctx) throws Exception, RemoteException ;

   public  void verificarFinanceiroDARF(ServiceContext ctx) throws Exception, RemoteException ;

   public  void gerarDARF(ServiceContext ctx) throws Exception, RemoteException ;

   public  void integrarFinanceiroGuia(ServiceContext ctx) throws Exception, RemoteException ;

   public  void integrarFinanceiroGuiaGPS(ServiceContext ctx) throws Exception, RemoteException ;

   public  void integrarFinanceiroDemonstrativoFGTS(ServiceContext ctx) throws Exception, RemoteException ;

   public  void gerarDemonstrativoSEFIP(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getConfiguracoesDemonstrativoFGTSInd(ServiceContext ctx) throws Exception, RemoteException ;

   public  void validaFinanDemonstrativoFGTSInd(ServiceContext ctx) throws Exception, RemoteException ;

   public  void gerarDemonstrativoFGTSInd(ServiceContext ctx) throws Exception, RemoteException ;

   public  void integrarFinanceiroDemonstrativoGRRF(ServiceContext ctx) throws Exception, RemoteException ;

   public  void getConfigGuias(ServiceContext ctx) throws Exception, RemoteException ;

   public  void importarGuiasFromS3ParaTabelasSistema(ServiceContext ctx) throws Exception, RemoteException ;

   public  void verificaPublicacaoGuiasS3(ServiceContext ctx) throws Exception, RemoteException ;

   public  void saveConfigGuias(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * This method and enviarComprovantesRendimentosEmail differ by a single letter, so they are two
    * distinct remote methods.
    */
   public  void enviarComprovanteRendimentosEmail(ServiceContext ctx) throws Exception, RemoteException ;

   public  void enviarComprovantesRendimentosEmail(ServiceContext ctx) throws Exception, RemoteException ;

   public  void salvarComprovanteRendimentos(ServiceContext ctx) throws Exception, RemoteException ;

   /**
    * Like every method above, it receives input only through the ServiceContext and returns
    * nothing.
    */
   public  void getLayouts(ServiceContext ctx) throws Exception, RemoteException ;

}
