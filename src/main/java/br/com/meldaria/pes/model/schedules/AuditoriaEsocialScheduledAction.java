/*
 * Scheduled job that runs the eSocial audit with the reference date set to the start of the month
 * period that contains the current time, flagged as automatic. Any exception is logged to the
 * scheduler context and printed but not rethrown, so the schedule keeps running.
 */
package br.com.meldaria.pes.model.schedules;

import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaParams;
import br.com.meldaria.pes.model.esocial.auditoria.helper.AuditoriaESocialHelper;

import com.meldaria.util.TimeUtils;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AuditoriaEsocialScheduledAction implements ScheduledAction {
	
	@Override
	public void onTime(ScheduledActionContext ctx) {
		try {
			AuditoriaParams params = new AuditoriaParams();
			params.setDtRef(TimeUtils.getInicioPeriodo(TimeUtils.getNow(), TimeUtils.TipoPeriodo.MES));
			params.setAutomatico(true);
			
			AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
			helper.processar(params);
			
		} catch (Exception e) {
			ctx.log(e.getMessage());
			e.printStackTrace();
		}
	}

}
