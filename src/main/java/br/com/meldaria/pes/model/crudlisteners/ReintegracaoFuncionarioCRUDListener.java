package br.com.meldaria.pes.model.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Classe responsável por manipular os eventos do CRUD da interface de Reintegração de Funcionários.
 * 
 */
public class ReintegracaoFuncionarioCRUDListener extends CRUDServiceListenerAdapter {
    
    /**
     * Quando um registro for inserido este método deverá ser chamado 
     * para que as devidas atualizações sejam feitas.
     * 
     * @param reintegracaoFuncionarioVO
     * @throws java.lang.Exception
     * @see br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter#afterInsert(br.com.meldaria.jape.vo.DynamicVO)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterInsert(DynamicVO reintegracaoFuncionarioVO) throws Exception {
        
        // Any failure is rethrown through MGEModelException so the caller receives a model
        // exception and the insert is not treated as successful.
        try {
            
            BigDecimal codEmp = reintegracaoFuncionarioVO.asBigDecimal("CODEMP");
            BigDecimal codFunc = reintegracaoFuncionarioVO.asBigDecimal("CODFUNC");
            Timestamp dtEfetivoRetorno = reintegracaoFuncionarioVO.asTimestamp("DTEFETRETORNO");
            
            // The employee is updated first, then the open notice period is cancelled. Both use
            // the company and employee keys of the reinstatement record.
            atualizaValoresFuncReintegracao(codEmp, codFunc);
            atualizaValoresAvisoPrevio(codEmp, codFunc, dtEfetivoRetorno);
            
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        
    }
    
    /**
     * Quando qualquer registro for alterado este método deverá ser chamado 
     * para que as devidas atualizações sejam feitas.
     * 
     * @param reintegracaoFuncionarioVO
     * @throws java.lang.Exception
     * @see br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter#afterUpdate(br.com.meldaria.jape.vo.DynamicVO)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterUpdate(DynamicVO reintegracaoFuncionarioVO) throws Exception {
        
        // Same steps as after insert, so editing a reinstatement reapplies the employee reset and
        // cancels any notice that is still open.
        try {
            
            BigDecimal codEmp = reintegracaoFuncionarioVO.asBigDecimal("CODEMP");
            BigDecimal codFunc = reintegracaoFuncionarioVO.asBigDecimal("CODFUNC");
            Timestamp dtEfetivoRetorno = reintegracaoFuncionarioVO.asTimestamp("DTEFETRETORNO");
            
            atualizaValoresFuncReintegracao(codEmp, codFunc);
            atualizaValoresAvisoPrevio(codEmp, codFunc, dtEfetivoRetorno);
            
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        
    }
    
    /**
     * Atualiza a tabela de Funcionários alterando os campos desejados para null
     * e registrando o usuário e a data da alteração.
     * 
     * @param codEmp
     * @param codFunc
     * @throws java.lang.Exception
     */
    private void atualizaValoresFuncReintegracao(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        
        // Clears the termination data (CODTPR, DTQUITACAO, DIASAVISOPREVIO, REMUNERAMESANT) and
        // records the current user and time as the last change. The employee is looked up by the
        // company and employee primary key.
        JapeWrapper funcDAO = JapeFactory.dao("Funcionario");
        
        ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) funcDAO.prepareToUpdateByPK(codEmp, codFunc)
                    .set("CODTPR", null)).set("DTQUITACAO", null)).set("DIASAVISOPREVIO", null)).set("REMUNERAMESANT", null)).set("CODUSU",
                AuthenticationInfo.getCurrent().getUserID())).set("DTALTER", TimeUtils.getNow())).update();
        
    }
    
    /**
     * Atualiza o Aviso Prévio em aberto passando a Data Efetiva do Retorno para a Data de Cancelamento,
     * virando a situação para Cancelado e seta o motivo para 3 - Reintegração
     * 
     * @param codEmp
     * @param codFunc
     * @param dtEfetivoRetorno
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
    private void atualizaValoresAvisoPrevio(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtEfetivoRetorno) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        
        try {
            
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            
            // Only notices with no cancellation date and no cancellation reason are candidates.
            FinderWrapper finder = new FinderWrapper("AvisoPrevio", "CODEMP = ? AND CODFUNC = ? AND DTCANCEL IS NULL AND MOTIVOCANCEL IS NULL ", new Object[] {
                codEmp, codFunc });
            
            Collection c = dwfFacade.findByDynamicFinder(finder);
            
            Iterator ite = c.iterator();
            
            // Only the first open notice found is cancelled. Any others are left untouched.
            if (ite.hasNext()) {
                
                PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
                DynamicVO avisoPrevioVO = (DynamicVO) entity.getValueObject();
                
                // Cancellation date is the effective return date, reason 3, with the reinstatement
                // note. The change is persisted through setValueObject on the entity.
                avisoPrevioVO.setProperty("DTCANCEL", dtEfetivoRetorno);
                avisoPrevioVO.setProperty("MOTIVOCANCEL", BigDecimal.valueOf(3));
                avisoPrevioVO.setProperty("OBSERVACAOCANC", "REINTEGRA\u00c7\u00c3O");
                
                entity.setValueObject((EntityVO) avisoPrevioVO);
                
            }
            
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The session opened here is always closed, even when the update fails.
            JapeSession.close(hnd);
        }
        
    }
    
}
