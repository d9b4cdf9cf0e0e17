/*
 * Supplies the two AuditoriaEsocial overrides this rule uses instead of auditar. loadSql prepares
 * sql/FuncionariosPaisNascimentoExtinto.sql with the CODEMP parameter, and buildItemAuditoria maps
 * one result row to an Auditoria through FuncionarioPaisAuditoriaVo.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.regras.vo.FuncionarioPaisAuditoriaVo;

import java.sql.ResultSet;

public class FuncionariosPaisNascimentoExtinto extends AuditoriaEsocial {

	@Override
	protected void loadSql(NativeSql sql) throws Exception {
		sql.loadSql(FuncionariosPaisNaturalidadeExtinto.class, "sql/FuncionariosPaisNascimentoExtinto.sql");
		sql.setNamedParameter("CODEMP", params.getCodEmp());
	}

	@Override
	protected Auditoria buildItemAuditoria(ResultSet res) throws Exception {
		FuncionarioPaisAuditoriaVo vo = FuncionarioPaisAuditoriaVo.build(res);
		Auditoria itemAuditoria = vo.buildAuditoria();
		// Replaces the notice text with what buildInfoAvisoPaisFuncionario derives from the
		// inherited infoAviso field and the row's values.
		itemAuditoria.setInfoAviso(vo.buildInfoAvisoPaisFuncionario(infoAviso));
		return itemAuditoria;
	}

}
