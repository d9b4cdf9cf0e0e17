/*
 * Mirrors each record's lifecycle into a companion table through two SQL resources loaded from
 * beside this class. Before an insert, the record is timestamped and a matching row is written.
 * Before a delete, the matching row is removed. Both statements bind the same five named
 * parameters from the record, so the delete only matches rows whose values, DHALTER included,
 * equal those written at insert.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class FuncTreinamentoCapacitacaoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // DHALTER is set before the insert helper runs, so the bound DHALTER parameter carries
        // this fresh timestamp rather than any value the caller supplied.
        vo.setProperty("DHALTER", TimeUtils.getNow());
        adicionaTFPFTRC(vo, event.getJdbcWrapper());
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        removeTFPFTRC(vo, event.getJdbcWrapper());
    }

    /**
     * Remove conteudo ao excluir
     *
     * @param vo
     * @param jdbcWrapper
     * @throws Exception
     */
    private void removeTFPFTRC(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {

        // The statement is built on the event's own JDBC wrapper, and its resources are released
        // in finally even when loading, binding or executeUpdate throws.
        NativeSql deleteTFPFTRC = null;
        try {
            deleteTFPFTRC = new NativeSql(jdbcWrapper);
            deleteTFPFTRC.loadSql(FuncTreinamentoCapacitacaoListener.class, "queDeleteTFPFTRC.sql");
            deleteTFPFTRC.setNamedParameter("CODEMP", vo.getProperty("CODEMP"));
            deleteTFPFTRC.setNamedParameter("CODFUNC", vo.getProperty("CODFUNC"));
            deleteTFPFTRC.setNamedParameter("DHALTER", vo.getProperty("DHALTER"));
            deleteTFPFTRC.setNamedParameter("CODUSU", vo.getProperty("CODUSU"));
            deleteTFPFTRC.setNamedParameter("NROUNICO", vo.getProperty("NROUNICO"));
            deleteTFPFTRC.executeUpdate();
        } finally {
            NativeSql.releaseResources(deleteTFPFTRC);
        }
    }

    /**
     * Adiciona conteudo ao inserir
     *
     * @param vo
     * @param jdbcWrapper
     * @throws Exception
     */
    private void adicionaTFPFTRC(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {

        NativeSql insertTFPFTRC = null;
        try {
            // The parameter set and binding order match the delete, so any parameter added to one
            // SQL resource needs a matching setNamedParameter call in both helpers.
            insertTFPFTRC = new NativeSql(jdbcWrapper);
            insertTFPFTRC.loadSql(FuncTreinamentoCapacitacaoListener.class, "queInsertTFPFTRC.sql");
            insertTFPFTRC.setNamedParameter("CODEMP", vo.getProperty("CODEMP"));
            insertTFPFTRC.setNamedParameter("CODFUNC", vo.getProperty("CODFUNC"));
            insertTFPFTRC.setNamedParameter("DHALTER", vo.getProperty("DHALTER"));
            insertTFPFTRC.setNamedParameter("CODUSU", vo.getProperty("CODUSU"));
            insertTFPFTRC.setNamedParameter("NROUNICO", vo.getProperty("NROUNICO"));
            insertTFPFTRC.executeUpdate();
        } finally {
            NativeSql.releaseResources(insertTFPFTRC);

        }
    }
}
