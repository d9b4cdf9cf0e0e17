/*
 * Reports, for the company in params, each employee row returned by the
 * AlteracaoPosteriorDemissao.sql query and turns every row into one Auditoria item in group F.
 * auditar opens a JDBC session and binds CODEMP. It then walks the result set, building one item
 * per row into a new list. The finally block closes the result set, the statement and the session
 * even when a row throws. Rows are kept in the query's order, and the method adds no filtering or
 * deduplication of its own.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class AlteracaoPosteriorDemissao extends AuditoriaEsocial{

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
            sql.loadSql(AlteracaoPosteriorDemissao.class, "sql/AlteracaoPosteriorDemissao.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();
            
            // The cancellation check runs before each row is read, so a long result set is checked
            // row by row rather than once for the whole run.
            while (res.next()) {
            	verificarCancelamento();
            	
            	String razaoSocial = res.getString("RAZAOSOCIAL");
            	BigDecimal codFunc = res.getBigDecimal("CODFUNC");
            	String nomeFunc = res.getString("NOMEFUNC");
            	Timestamp dtDemissao = res.getTimestamp("DTDEM");
            	Timestamp dtEvento2205 = res.getTimestamp("DTESOCIAL2205");
            	Timestamp dtEvento2206 = res.getTimestamp("DTESOCIAL2206");
            	
            	// The key is company and employee joined by a colon; CODEMP 1 and CODFUNC 25 give
            	// "1:25", so two rows for one employee yield equal keys.
            	StringBuilder chave = new StringBuilder();
            	chave.append(params.getCodEmp()).append(":").append(codFunc);
            	
            	StringBuilder infoPesq = new StringBuilder();
            	infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
            	infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
            	// Any of the three dates may be null; a null prints "-" instead of reaching
            	// TimeUtils, so the text always carries all five labelled parts.
            	infoPesq.append("Data Demissão: ").append(dtDemissao!=null?TimeUtils.formataDDMMYYYY(dtDemissao):"-").append(" || ");
            	infoPesq.append("Data Alt. 2205: ").append(dtEvento2205!=null?TimeUtils.formataDDMMYYYY(dtEvento2205):"-").append(" || ");
            	infoPesq.append("Data Alt. 2206: ").append(dtEvento2206!=null?TimeUtils.formataDDMMYYYY(dtEvento2206):"-");
            	
            	
                Auditoria itemAuditoria = new Auditoria();
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setEvento(getEventoDefault());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }

        } finally {
            // Resources are closed in reverse order of opening, result set before the statement
            // before the session it runs on.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return itensAuditoria;
    }

}
