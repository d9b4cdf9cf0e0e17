/*
 * Builds one group F Auditoria item per dependent row for the company in params, using the query
 * in sql/DependentesIrrfSemCpf.sql. Besides employee and dependent data, each row carries an
 * INCONSISTENCIA text that is copied to the end of the search text. All columns, including the
 * numeric-looking codes, are read as strings, so the key and message show the database's text form
 * of each value. The event is the class default. Result set, statement and session are released in
 * finally, and exceptions are rethrown unchanged.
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

public class DependentesCpfInvalido extends AuditoriaEsocial {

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
            sql.loadSql(DependentesCpfInvalido.class, "sql/DependentesIrrfSemCpf.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();
            while (res.next()) {
                // Checked per row, before any column is read.
                verificarCancelamento();
                
                // RAZAOSOCIAL is read as text, as in the other rules.
                String razaoSocial = res.getString("RAZAOSOCIAL"); 
                String inconsistencia = res.getString("INCONSISTENCIA");   
                // Read as String, not BigDecimal, so the key uses whatever text the driver
                // produces for the column.
                String codFunc = res.getString("CODFUNC");           
                String nomeFunc = res.getString("NOMEFUNC");
                String sequencia = res.getString("SEQUENCIA");
                String nomeDependente = res.getString("NOMEDEPEND");
                String cpfDependente = res.getString("CPF_DEPENDENTE");
                
                // Created before the strings are built; its fields are only filled in after key
                // and search text are ready.
                Auditoria itemAuditoria = new Auditoria();
                
                StringBuilder chave = new StringBuilder();
                // The sequence distinguishes dependents of one employee, e.g. company 1, employee
                // 25, sequence 2 give "1:25:2".
                chave.append(params.getCodEmp());
                chave.append(":").append(codFunc);
                chave.append(":").append(sequencia);
                
                StringBuilder infoPesq = new StringBuilder();
                // This message has its own layout: the company name has no code beside it, and
                // each field gets a separate label, ending with the inconsistency text.
                infoPesq.append("Razão Social: ").append(razaoSocial).append(" || ");
                infoPesq.append("Código do Funcionário: ").append(codFunc).append(" || ");
                infoPesq.append("Nome do Funcionário: ").append(nomeFunc).append(" || ");
                infoPesq.append("Sequência: ").append(sequencia).append(" || ");
                infoPesq.append("Nome do Dependente: ").append(nomeDependente).append(" || ");
                infoPesq.append("Cpf do Dependente: ").append(cpfDependente).append(" || ");
                infoPesq.append("Inconsistência: ").append(inconsistencia);
                
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setEvento(getEventoDefault());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }
        } catch (Exception e) {
            // Rethrown as is, after the finally block has run.
            throw e;
        } finally {
            // Closed innermost first, session last.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}
