/*
 * Checks the condition dates of an employee activity record before it is inserted or updated, by
 * loading the employee through the entity facade and comparing the record's start and end dates.
 * Only records whose start date falls after a fixed cutoff are checked. For employees whose
 * eSocial category code is 201 or 202 an end date is required and may not precede the start, while
 * for any other category an end date is refused.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class FuncionarioAtividadeAmbListener extends PersistenceEventAdapter {


    private static final long serialVersionUID = -1847711782051552850L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarCondicaoFuncionario(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarCondicaoFuncionario(vo);
    }

    public void validarCondicaoFuncionario(DynamicVO vo) throws Exception {
        // The employee is found by the composite key (CODEMP, CODFUNC) taken from the activity
        // record, and its CODCATEGESOCIAL decides which rule applies below.
        DynamicVO funcionarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Funcionario", new Object[]{vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC")});
        Timestamp dtIniCondicao = vo.asTimestamp("DTINICONDICAO");

        // Records with no start date, or starting on or before this cutoff, pass with no date
        // check; after() is strict, so a start equal to the cutoff is also skipped.
        Timestamp dataInicioValidacao = TimeUtils.buildTimestamp("15/01/2023");

        // Verifica se a data de início da condição é depois da data de início da validação

        if (dtIniCondicao != null && dtIniCondicao.after(dataInicioValidacao)) {
            // Verifica se o campo DTFIMCONDICAO está vazio para categorias diferentes de 201 e 202

            if ((funcionarioVO.asInt("CODCATEGESOCIAL") != 201 && funcionarioVO.asInt("CODCATEGESOCIAL") != 202) && vo.asTimestamp("DTFIMCONDICAO") != null) {
                // Example: category 101 with both dates filled fails here, while the same record
                // with an empty end date passes.
                throw new PersistenceException("O campo Data Fim Condição não pode ser preenchido para funcionários com categoria do esocial diferente de 201 e 202");
            } else if (funcionarioVO.asInt("CODCATEGESOCIAL") == 201 || funcionarioVO.asInt("CODCATEGESOCIAL") == 202) {
                // Para as categorias 201 e 202 o campo DTFIMCONDICAO é obrigatório e não pode ser anterior ao início
                if (vo.asTimestamp("DTFIMCONDICAO") == null) {
                    // A missing end date raises a BusinessException, whereas the other two
                    // violations raise PersistenceException, so callers catching only one type
                    // will not see the other.
                    throw new BusinessException("Por favor, preencha o campo 'Data Fim Condição'.");
                } else if (vo.asTimestamp("DTFIMCONDICAO").before(dtIniCondicao)) {
                    // An end equal to the start passes, since before() is strict.
                    throw new PersistenceException("O campo 'Data Fim Condição' não pode ser menor que o campo 'Data Início Condição'.");
                }
            }
        }
    }

}
