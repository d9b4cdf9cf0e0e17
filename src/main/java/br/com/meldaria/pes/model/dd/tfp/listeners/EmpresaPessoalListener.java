/*
 * Normalizes and checks a company row before insert and update: DTVIRADA is validated, REFERENCIA
 * is moved to the first day of its month, and DTATUAL is cleared whenever REFERENCIA is empty.
 * Both hooks run the same three steps in the same order; insert passes no old VO.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.util.Calendar;

public class EmpresaPessoalListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVo = (DynamicVO)event.getVo();
        // With no old VO, any DTVIRADA given on insert is checked.
        validaDataVirada(newVo, null);
        formatDataReferencia(newVo);
        if (newVo.asTimestamp("REFERENCIA") == null) {
            newVo.setProperty("DTATUAL", null);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        validaDataVirada(vo, (DynamicVO)event.getOldVO());
        formatDataReferencia(vo);
        if (vo.asTimestamp("REFERENCIA") == null) {
            vo.setProperty("DTATUAL"	, null);
        }
    }

    /**
     * A data de referência da empresa deve ser o primeiro dia do mês
     * @param vo a entidade empresa pessoal
     */
	private void formatDataReferencia(DynamicVO vo) {
		Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
        if ( dataReferencia != null ) {
            // Setting only DAY_OF_MONTH keeps month, year and time of day. Example: day 17 at
            // 10:30 becomes day 1 at 10:30 of the same month.
            Calendar dataReferenciaCal = Calendar.getInstance(); 
            dataReferenciaCal.setTime(dataReferencia);
            dataReferenciaCal.set(Calendar.DAY_OF_MONTH,1);
            vo.setProperty("REFERENCIA", new Timestamp(dataReferenciaCal.getTimeInMillis()));
        }
	}

    private void validaDataVirada(DynamicVO newVo, DynamicVO oldVo) throws Exception {
        Timestamp dtVirada = newVo.asTimestamp("DTVIRADA");
        Timestamp dtViradaAnt = (oldVo != null) ? oldVo.asTimestamp("DTVIRADA") : null;
        // Checks run only when DTVIRADA goes from empty to filled; changing or clearing an
        // existing value is not validated. The row must be ISMATRIZ and must not have POSSUIS1000,
        // and each failure raises its own registered error.
        if (dtVirada != null && dtViradaAnt == null) {
            if (!newVo.asBoolean("ISMATRIZ")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07312", new Exception("A data da virada sï¿½ pode ser informada na empresa matriz"));
            }
            if (newVo.asBoolean("POSSUIS1000")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07313", new Exception("Esta empresa jï¿½ possui um evento S-1000 enviado, a data da virada nï¿½o pode ser mais informada"));
            }
        } 
    }
}
