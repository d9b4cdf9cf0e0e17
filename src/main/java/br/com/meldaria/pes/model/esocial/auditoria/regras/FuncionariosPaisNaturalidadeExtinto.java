/*
 * Defines the birth-country check through the hooks of AuditoriaEsocial instead of overriding
 * auditar. loadSql names the query and binds CODEMP. buildItemAuditoria maps one row through
 * FuncionarioPaisAuditoriaVo and swaps in a warning text built from the inherited infoAviso.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.regras.vo.FuncionarioPaisAuditoriaVo;

import java.sql.ResultSet;

public class FuncionariosPaisNaturalidadeExtinto extends AuditoriaEsocial {

    @Override
    protected void loadSql(NativeSql sql) throws Exception {
        sql.loadSql(FuncionariosPaisNaturalidadeExtinto.class, "sql/FuncionariosPaisNaturalidadeExtinto.sql");
        sql.setNamedParameter("CODEMP", this.params.getCodEmp());
    }

    @Override
    protected Auditoria buildItemAuditoria(ResultSet res) throws Exception {
        // The VO reads its columns from the current row, so the cursor must already be positioned.
        FuncionarioPaisAuditoriaVo vo = FuncionarioPaisAuditoriaVo.build(res);
        Auditoria itemAuditoria = vo.buildAuditoria();

        // Overwrites the text buildAuditoria set with one composed from the inherited template.
        itemAuditoria.setInfoAviso(vo.buildInfoAvisoFuncionarioPais(infoAviso));

        return itemAuditoria;
    }
}
