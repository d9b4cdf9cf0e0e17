/*
 * Reports, for the company in params, each employee and city pair returned by
 * CidadesSemMunicipioFiscal.sql as one group F Auditoria item with the default event. Rows are
 * read one at a time after a cancellation check. From each row the method builds a colon-separated
 * key and a labelled search text. Any exception passes back to the caller unchanged after the
 * finally block has released result set, statement and session.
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
import java.util.ArrayList;
import java.util.Collection;

public class CidadesSemMunicipioFiscal extends AuditoriaEsocial {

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
            sql.loadSql(CidadesSemMunicipioFiscal.class, "sql/CidadesSemMunicipioFiscal.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();

            while (res.next()) {
                // Runs before reading the row, so cancellation is honoured between rows.
                verificarCancelamento();

                String razaoSocial = res.getString("RAZAOSOCIAL");
                BigDecimal codCidade = res.getBigDecimal("CODCID");
                BigDecimal codFunc = res.getBigDecimal("CODFUNC");
                String nomeFunc = res.getString("NOMEFUNC");
                String cpf = res.getString("CPF");
                String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

                StringBuilder chave = new StringBuilder();
                // The city code is appended after the employee, e.g. company 1, employee 25, city
                // 3550 give "1:25:3550"; the same employee with two flagged cities gets two keys.
                chave.append(params.getCodEmp()).append(":").append(codFunc).append(":").append(codCidade);
                
                StringBuilder infoPesq = new StringBuilder();
                infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
                infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
                infoPesq.append("CPF: ").append(cpf).append(" || ");
                infoPesq.append("Data de Admissão: ").append(dtAdmissao);
                
                
                Auditoria itemAuditoria = new Auditoria();
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setEvento(getEventoDefault());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }
        } catch (Exception e) {
            // Rethrown unchanged, so the caller sees the original exception type once the finally
            // block has run.
            throw e;
        } finally {
            // Cleanup runs in reverse order of creation.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}
