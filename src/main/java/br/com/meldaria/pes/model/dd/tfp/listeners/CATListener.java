/*
 * Validates CAT records before insert and update by running the same two checks in order: first
 * the last-worked-day date, then the inscription number by type. Each check throws
 * BusinessException at the first broken rule, so the save stops there.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class CATListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = -666853629374821812L;
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO catVO = (DynamicVO) event.getVo();
        validarDtUltimoDiaTrab(catVO);
        validarNumeroInscricao(catVO);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO catVO = (DynamicVO) event.getVo();
        validarDtUltimoDiaTrab(catVO);
        validarNumeroInscricao(catVO);
    }
    
    
    public void validarDtUltimoDiaTrab(DynamicVO vo) throws Exception {
        DynamicVO funcionarioVO = vo.asDymamicVO("Funcionario");
        Timestamp dtUltDiaTrab = vo.asTimestamp("DTULTDIATRAB");
        Timestamp dtAtual = TimeUtils.getNow();
        // The date is rejected when it is later than now or earlier than the employee's DTADM.
        // Nothing is checked when there is no linked employee or no date.
        if (funcionarioVO != null && dtUltDiaTrab != null && ( dtUltDiaTrab.after(dtAtual) ||  dtUltDiaTrab.before(funcionarioVO.asTimestamp("DTADM")))) {
            throw new BusinessException("A data do \u00faltimo dia trabalhado \u00e9 inv\u00e1lida!");
        }
        // Only TIPCAT 2 is compared against an origin CAT; a null TIPCAT reads as zero and skips
        // this step.
        if (BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TIPCAT")).compareTo(BigDecimal.valueOf(2)) == 0 ) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO catOrigem = null;
            try {
                // A missing origin CAT leaves catOrigem null through the swallowed
                // FinderException, which skips the comparison instead of failing the save.
                catOrigem =	(DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CAT", new Object[] {vo.asBigDecimal("NUCATORIG")});
            } catch (FinderException e) {
                //Mantem o catOrigem como null...
            }
            
            // The date must fall strictly after the origin's. With an origin date of the 10th, the
            // 10th is refused and the 11th passes.
            if (catOrigem != null && catOrigem.asTimestamp("DTULTDIATRAB") != null && dtUltDiaTrab != null && (dtUltDiaTrab.before(catOrigem.asTimestamp("DTULTDIATRAB")) || dtUltDiaTrab.equals(catOrigem.asTimestamp("DTULTDIATRAB")))) {
                throw new BusinessException("A data do \u00faltimo dia trabalhado deve ser posterior \u00e0 data do \u00faltimo dia trabalhado informada no CAT de origem!");
            }
        }
    }
    
    public void validarNumeroInscricao(DynamicVO vo) throws Exception {
        String nrInsc = vo.asString("NRINSC");
        // TPINSC 1 needs exactly 14 characters, and null fails. Only the length is checked.
        if(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TPINSC")).compareTo(BigDecimal.valueOf(1)) == 0) {
            if (nrInsc == null || nrInsc.length() != 14) {
                throw new BusinessException("CAEPF inv\u00e1lido.");
            }
        }
        if(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TPINSC")).compareTo(BigDecimal.valueOf(2)) == 0) {
            // TPINSC 2 is run through ValidadorCpfCnpj with type 2 only when the value has 14
            // characters, and the validator's own message is thrown.
            if(nrInsc != null && nrInsc.length() == 14) {
                ValidadorCpfCnpj cnpj = new ValidadorCpfCnpj();
                cnpj.setTypenumber(2);
                cnpj.setNumber(nrInsc);
                if(!cnpj.isValid()) {
                    throw new BusinessException(cnpj.getMessage());
                }
            }
        }
        // TPINSC 3 needs exactly 12 characters. A null TPINSC reads as zero and matches none of
        // the three cases.
        if(BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TPINSC")).compareTo(BigDecimal.valueOf(3)) == 0) {				
            if (nrInsc == null || nrInsc.length() != 12) {
                throw new BusinessException("CNO inv\u00e1lido.");
            }
        }
    }
}
