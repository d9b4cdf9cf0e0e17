/*
 * Guards the CODTREICAP training code of a record and keeps TFPFTRC rows in step with it, matched
 * by NROUNICO. Insert and update reject a positive code whose TFPTRC row is not active. Before
 * validating, update propagates a changed code to TFPFTRC, and delete removes the matching TFPFTRC
 * rows first. The SQL for both statements is loaded from resource files beside this class.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TreinamentoCapacitacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCodigoTreinamentoCapacitacaoEScial(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();
		atualizaTFPFTRC(newVo, oldVo, event.getJdbcWrapper());
		validarCodigoTreinamentoCapacitacaoEScial(newVo);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		removeTFPFTRC(vo, event.getJdbcWrapper());
	}

	private void atualizaTFPFTRC(DynamicVO newVo, DynamicVO oldVo, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql atualizaTFPFTRC = null;
		try {
			// Null codes count as zero, so a change from null to 0 runs nothing, while a change
			// from 0 to 5 runs the update.
			if (newVo.asBigDecimalOrZero("CODTREICAP").compareTo(oldVo.asBigDecimalOrZero("CODTREICAP")) != 0) {
				atualizaTFPFTRC = new NativeSql(jdbcWrapper);
				atualizaTFPFTRC.loadSql(TreinamentoCapacitacaoListener.class,
						"queUpdateTFPFTRC.sql");
				atualizaTFPFTRC.setNamedParameter("CODTREICAP",
						newVo.getProperty("CODTREICAP"));
				atualizaTFPFTRC.setNamedParameter("NROUNICO",
						newVo.getProperty("NROUNICO"));
				atualizaTFPFTRC.executeUpdate();
			}
		} finally {
			// The statement is released in finally whether or not it was created or ran.
			NativeSql.releaseResources(atualizaTFPFTRC);

		}

	}
	private void removeTFPFTRC(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql deleteTFPFTRC = null;
		try {
			deleteTFPFTRC = new NativeSql(jdbcWrapper);
			deleteTFPFTRC.loadSql(TreinamentoCapacitacaoListener.class,
					"queDeleteTreiTFPFTRC.sql");
			deleteTFPFTRC.setNamedParameter("NROUNICO", vo.getProperty("NROUNICO"));
			deleteTFPFTRC.executeUpdate();
		} finally {
			// The delete runs on every record deletion, without checking the code.
			NativeSql.releaseResources(deleteTFPFTRC);

		}
	}
	
	private void validarCodigoTreinamentoCapacitacaoEScial(DynamicVO vo) throws Exception {
		BigDecimal codTreinamentoCapacitacao = vo.asBigDecimalOrZero("CODTREICAP");
		
		// Zero, negative and missing codes skip the check.
		if (BigDecimal.ZERO.compareTo(codTreinamentoCapacitacao) < 0) {
			// The criteria use the code's int value; for example, 3701 gives CODTREICAP = 3701.
			String ativo = NativeSql.getString("ATIVO", "TFPTRC", "CODTREICAP = " + codTreinamentoCapacitacao.intValue());
			
			// Any ATIVO value other than S, ignoring case, fails. The message depends on whether
			// the code's text starts with 37: an inactive 3701 gets the second message, and an
			// inactive 1006 gets the first.
			if (!"S".equalsIgnoreCase(ativo) && !codTreinamentoCapacitacao.toString().startsWith("37"))
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04827",
						new IllegalStateException("Atenção código foi descontinuado na versão do eSocial simplificado utilize os códigos conforme tabela 28 de treinamento e capacitação."));
			else if (!"S".equalsIgnoreCase(ativo) && codTreinamentoCapacitacao.toString().startsWith("37"))
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04827",
						new IllegalStateException("Atenção! O código foi excluído pela Nota Técnica nº 05/2022, favor utilizar os códigos da atual Tabela 28."));
		}
	}
}
