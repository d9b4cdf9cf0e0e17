/*
 * When an equipment's CAEPI changes and its TPEP is 1, copies the new CAEPI into the TFPEPIAGNOC
 * rows linked to it. afterUpdate filters on the modified field and the type.
 * atualizaEPIsAgNocivoAmbienteTrabalho then reads the links through the
 * EquipamentoProtecaoIndEPIAGNOC entity for the same CODEP and updates each one by its old CAEPI,
 * CODAGNOC and CODAMB.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class EquipamentoProtecaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 8271988146235070341L;
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO 		= (DynamicVO) event.getVo();
		ModifingFields mf		= event.getModifingFields();
		
		// A null TPEP counts as 0, so it never triggers the update.
		if( mf.isModifing("CAEPI") && BigDecimalUtil.getValueOrZero( newVO.asBigDecimal( "TPEP" ) ).compareTo( BigDecimal.valueOf(1L) ) == 0 ) {
			atualizaEPIsAgNocivoAmbienteTrabalho(newVO);
		}
		
	}



	private void atualizaEPIsAgNocivoAmbienteTrabalho(DynamicVO newVO) throws Exception {
		JdbcWrapper jdbc = null;
		FinderWrapper finder;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			finder = new FinderWrapper("EquipamentoProtecaoIndEPIAGNOC", "this.CODEP = ?", new Object[] {newVO.asBigDecimal("CODEP")});
			Collection<DynamicVO> episToUpdate = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO epi : episToUpdate) {	
				NativeSql query = new NativeSql(jdbc);
				query.appendSql(" UPDATE ");
				query.appendSql("   TFPEPIAGNOC ");
				query.appendSql("   SET CAEPI = :NOVOCAEPI ");
				query.appendSql(" WHERE ");
				// The row is matched by the CAEPI read from the link, not by the equipment's
				// previous value, so each link is keyed by its own stored value.
				query.appendSql("   CAEPI  = :ANTIGOCAEPI");
				query.appendSql("   AND CODAGNOC  = :CODAGNOC");       
				query.appendSql("   AND CODAMB  = :CODAMB");       
				query.setNamedParameter("NOVOCAEPI", newVO.asString("CAEPI"));
				query.setNamedParameter("ANTIGOCAEPI", epi.asString("CAEPI"));
				query.setNamedParameter("CODAGNOC", epi.asString("CODAGNOC"));
				query.setNamedParameter("CODAMB", epi.asBigDecimal("CODAMB"));
				query.executeUpdate();
			}

		} catch (Exception e) {
			// Any failure, including one on a single link, is rethrown as a new Exception carrying
			// only this message.
			throw new Exception("Erro ao atualizar o Certificado de Aprovação deste Equipamento de Proteção nos Ambientes de Trabalho");
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
}
