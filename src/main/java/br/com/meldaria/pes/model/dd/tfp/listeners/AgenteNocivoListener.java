/*
 * Rejects inserts and updates that reference a harmful-agent code whose ATIVO flag in TFPAGNOC is
 * not S. Both before-save events pass the VO to validarAgenteNocivoAtivo, which does the lookup
 * and raises a registered error.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class AgenteNocivoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = -1847711782051552850L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarAgenteNocivoAtivo(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarAgenteNocivoAtivo(vo);
	}
	
	public void validarAgenteNocivoAtivo(DynamicVO vo) throws Exception {
		String codigoAgenteNocivo = vo.asString("CODAGNOC");

		// An empty or missing CODAGNOC skips the lookup entirely.
		if (StringUtils.isNotEmpty(codigoAgenteNocivo)) {
			String ativo = NativeSql.getString("ATIVO", "TFPAGNOC", "CODAGNOC = ?", codigoAgenteNocivo);
			
			// The comparison is case-insensitive and starts from the literal, so a null lookup
			// result is rejected rather than dereferenced.
			if (!"S".equalsIgnoreCase(ativo)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04827", new IllegalStateException("Aten\u00e7\u00e3o! O c\u00f3digo foi exclu\u00eddo pela Nota T\u00e9cnica n\u00ba 05/2022, favor utilizar os c\u00f3digos da atual Tabela 24."));
			}
		}
	}
}
