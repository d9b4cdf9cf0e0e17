/*
 * Keeps each employee to at most one AvisoPrevio row with a null DTCANCEL. Before an insert, any
 * such row for the same CODEMP and CODFUNC blocks the save. Before an update, the same search
 * leaves out the row's own SEQUENCIA. Both paths pass the result to validaTurno, which throws a
 * PersistenceException when a match exists.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

/**
 * Classe responsável por manipular eventos de persistência de avisos prévios.
 *  
 */
public class AvisoPrevioListener extends PersistenceEventAdapter {
    
    
    
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO)event.getVo();
        Collection possuiAviso = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AvisoPrevio",
                "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTCANCEL IS NULL",
                new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC")}));
        validaTurno(!possuiAviso.isEmpty());
    }
    
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO)event.getVo();
        // Leaving out the current SEQUENCIA matters: otherwise editing the only open notice would
        // find itself and be refused.
        Collection possuiAviso = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AvisoPrevio",
                "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTCANCEL IS NULL AND this.SEQUENCIA <> ?",
                new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("SEQUENCIA")}));
        validaTurno(!possuiAviso.isEmpty());
    }
    
    /**
     * Throws only when the flag is true, with the same message for insert and update.
     */
    private void validaTurno(final boolean possuiAviso) throws Exception {
        if (possuiAviso) {
            throw new PersistenceException("Funcion\u00e1rio selecionado j\u00e1 possui um Aviso Pr\u00e9vio cadastrado.");
        }
    }
}
