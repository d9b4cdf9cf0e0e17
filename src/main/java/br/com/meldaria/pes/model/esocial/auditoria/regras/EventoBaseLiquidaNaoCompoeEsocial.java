/*
 * Lists, for the company in params, every event returned by EventoBaseLiquidaNaoCompoeEsocial.sql
 * as one Auditoria item in group E. These items are in group E, not the F used by the
 * employee-based rules. The company name is looked up once, through the same session, and reused
 * in every row's search text. Each key combines company and event code. Result set, statement and
 * session are released in finally.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class EventoBaseLiquidaNaoCompoeEsocial extends AuditoriaEsocial {

    @Override
    protected Collection<Auditoria> auditar() throws Exception {
        Collection<Auditoria> itensAuditoria = new ArrayList<Auditoria>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.loadSql(EventoBaseLiquidaNaoCompoeEsocial.class, "sql/EventoBaseLiquidaNaoCompoeEsocial.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();
            // Fetched once before the loop instead of per row, using the session the query already
            // runs on, so it must come before the finally block closes it.
            String razaoSocial = getRazaoSocialEmpresa(jdbc);
            
            while (res.next()) {
                verificarCancelamento();

                BigDecimal codEvento = res.getBigDecimal("CODEVENTO");
                String descricaoEvento = res.getString("DESCREVENTO");

               Auditoria itemAuditoria = new Auditoria();
                
                StringBuilder chave = new StringBuilder();
                // Company and event code, e.g. company 1 and event 120 give "1:120", one key per
                // event.
                chave.append(params.getCodEmp()).append(":").append(codEvento);
                
                StringBuilder infoPesq = new StringBuilder();
                
                // Here the code and name are joined by "-" with no spaces, unlike the " - "
                // separator of the employee rules.
                infoPesq.append("Empresa: ").append(params.getCodEmp()).append("-").append(razaoSocial).append(" || ");
                infoPesq.append("Evento: ").append(codEvento).append("-").append(descricaoEvento);
                
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setEvento(getEventoDefault());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("E");
                itensAuditoria.add(itemAuditoria);
            }
        } finally {
            // The session is closed last, after the result set and statement that depend on it.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}
