/*
 * After any insert, update or delete of a dependent row, recomputes the employee's two dependent
 * counters and writes them to the Funcionario entity. Each event calls calculaContador once with
 * "I", which stores DEPENDIRF, and once with "S", which stores DEPENDSALFAM. Both calls use the
 * company's REFERENCIA month and a cut-off day derived from Sindicato.RegraCalculo.DIARETIRADPD.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DependenteListener extends PersistenceEventAdapter {
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        
        calculaContador(vo, "I");
        calculaContador(vo, "S");
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        // The event VO is only read for CODEMP and CODFUNC, so the deleted row's keys still
        // identify the employee to recount.
        DynamicVO vo = (DynamicVO)event.getVo();
        
        calculaContador(vo, "I");
        calculaContador(vo, "S");
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        
        calculaContador(vo, "I");
        calculaContador(vo, "S");
    }

    public void calculaContador(DynamicVO vo, String tipDpd) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        
        DynamicVO empresaCtxVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal", new Object[] { vo.asBigDecimal("CODEMP") });
        Timestamp dtReferencia = empresaCtxVO.asTimestamp("REFERENCIA");
        // dia starts from TimeUtils.getMaximum for the day of month of REFERENCIA and is narrowed
        // below.
        int dia = TimeUtils.getMaximum(dtReferencia, Calendar.DAY_OF_MONTH);
        
        PersistentLocalEntity persistentLocalfuncionario = dwfEntityFacade.findEntityByPrimaryKey("Funcionario", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") });
        DynamicVO funcionarioVO = (DynamicVO)persistentLocalfuncionario.getValueObject();
        
        int diaRetiraDpd = funcionarioVO.asBigDecimalOrZero("Sindicato.RegraCalculo.DIARETIRADPD").intValue();
        
        // A DIARETIRADPD of 0 forces day 1, a smaller positive value replaces dia, and a value at
        // or above dia leaves it unchanged. Example with dia 30: 15 gives 15, 40 keeps 30, and 0
        // gives 1.
        if (diaRetiraDpd == 0) {
            dia = 1;
        } else if (diaRetiraDpd < dia) {
            dia = diaRetiraDpd;
        }
        
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(dtReferencia.getTime());
        // Only the day is changed; month, year and time of day come from REFERENCIA.
        c.set(Calendar.DAY_OF_MONTH, dia);

        Timestamp dtLimite = new Timestamp(c.getTimeInMillis());
        
        NativeSql sql = new NativeSql(jdbcWrapper);
        // COUNT without GROUP BY always yields one row, so the counter is written even when it is
        // 0.
        sql.appendSql("SELECT COUNT(DPD.CODFUNC) AS QTDE ");
        sql.appendSql("FROM TFPDPD DPD LEFT JOIN TFPHDP HDP ON HDP.CODEMP = DPD.CODEMP ");
        sql.appendSql("AND HDP.CODFUNC = DPD.CODFUNC ");
        sql.appendSql("AND HDP.SEQUENCIA = DPD.SEQUENCIA ");
        sql.appendSql("AND HDP.REFERENCIA = :REFER ");
        sql.appendSql("WHERE DPD.CODEMP = :CODEMP ");
        sql.appendSql("AND DPD.CODFUNC = :CODFUNC ");
        sql.appendSql("AND DPD.DTNASC <= :DTLIMITE ");
        // For "I", counts dependents with DEPENDIRF 'S' and requires DTLIMIRF to reach the cut-off
        // only when GRAUPARENTESCO is 1. Otherwise it counts SALFAM 'S' dependents that are either
        // GRAUPARENTESCO 6, or GRAUPARENTESCO 1 with DTLIMSALFAM reaching the cut-off and
        // SEMATESTADO not 'S'.
        if (tipDpd == "I") {
            sql.appendSql("AND DPD.DEPENDIRF = 'S' AND DPD.DEPENDIRF = 'S'");
            sql.appendSql("AND (((DPD.GRAUPARENTESCO = 1) AND (DPD.DTLIMIRF >= :DTLIMITE)) OR (DPD.GRAUPARENTESCO <> 1)) ");
        } else {
            sql.appendSql("AND DPD.SALFAM = 'S' AND DPD.SALFAM = 'S'");
            sql.appendSql("AND (((DPD.GRAUPARENTESCO = 1) AND (DPD.DTLIMSALFAM >= :DTLIMITE)  AND (DPD.SEMATESTADO <> 'S')) ");
            sql.appendSql("OR (DPD.GRAUPARENTESCO = 6)) ");
        } 
        sql.setNamedParameter("REFER", dtReferencia);
        sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
        sql.setNamedParameter("CODFUNC", vo.asBigDecimal("CODFUNC"));
        sql.setNamedParameter("DTLIMITE", dtLimite);

        ResultSet rs = sql.executeQuery();

        if (rs.next()) {
            if (tipDpd == "I") {
                funcionarioVO.setProperty("DEPENDIRF", rs.getBigDecimal(1));
            } else {
                funcionarioVO.setProperty("DEPENDSALFAM", rs.getBigDecimal(1));
            } 
            // Writes the counter back through the persistent entity, so the change reaches the
            // Funcionario row.
            persistentLocalfuncionario.setValueObject((EntityVO)funcionarioVO);
        } 
    }
}
