/*
 * Remote interface of the requisition evaluation service. One call lists the profiles to assess
 * and the other records the decision, both through ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviços de Avaliação de Requisição de Pessoal
 * 
 * @ejbean.interface
 */
public interface AvaliacaoRequisicaoSP extends EJBObject {

    public void buscarPerfis(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void confirmarAvaliacao(ServiceContext ctx) throws MGEModelException, RemoteException;

}
