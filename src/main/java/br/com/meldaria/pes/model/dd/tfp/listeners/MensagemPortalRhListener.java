/*
 * After a portal message is inserted or updated, queues a task on the MobileSync async queue that
 * sends a push notification to each matching user. The task opens its own JapeSession and closes
 * it in finally; any failure inside it is only printed. Recipients are users of the message's
 * company who are registered for the RH app, narrowed by department or employee when the message
 * sets them. Editing the title or description clears all confirmations so every recipient is
 * notified again; other updates skip employees who already confirmed.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.labs.mobile.MobileMiddleware;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.SASUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MensagemPortalRhListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;
	/**
	 * Formats the send time placed in the push parameters as day/month/year hour:minute.
	 */
	private static final SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		sendAsyncPushNotification(event);
		super.afterInsert(event);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		sendAsyncPushNotification(event);
		super.afterUpdate(event);
	}
	
	private void sendAsyncPushNotification(final PersistenceEvent event) throws Exception {
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("MobileMiddleware.sendPush", true, true);
		t.setTaskBody(new Runnable() {
			@Override
			public void run() {
				sendPushNotification(event);
			}
		});
		AsyncAction.addTask("MobileSync", t);	
	}
	
	private void sendPushNotification(PersistenceEvent event) {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields;
		
		try {
			// If the modified-field info cannot be read, null is used, which skips both the
			// confirmation deleting and the confirmation filtering below.
			modifingFields = event.getModifingFields();
		} catch (Exception e) {
			modifingFields = null;
		}
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
			String criteria = "CODEMP = ?";
			boolean excluiConfirmados = false;
			
			// Limits recipients to users with a TSIFCM row for the app code, which is passed as
			// the second parameter.
			criteria += " AND EXISTS (SELECT 1 FROM TSIFCM FCM WHERE FCM.CODUSU = this.CODUSU AND FCM.CODAPP = ?)";
			
			if (modifingFields != null) {
				if (modifingFields.isModifing("TITULO") || modifingFields.isModifing("DESCRICAO")) {
					JapeWrapper confirmaMensagemDAO = JapeFactory.dao("ConfirmaMensagemPortalRh");
					confirmaMensagemDAO.deleteByCriteria("CODMENSAGEM = ?", new Object[] { vo.asBigDecimal("CODMENSAGEM") });
				} else {
					// Adds a third placeholder for the message code, and excluiConfirmados records
					// this so that the parameter array below matches.
					criteria += " AND NOT EXISTS (SELECT 1 FROM TFPCMS CMS WHERE CMS.CODMENSAGEM = ? AND CMS.CODFUNC = this.CODFUNC)";
					excluiConfirmados = true;
				}
			}
		
			// When both are set, a user qualifies by either department or employee. For example,
			// CODDEP 3 and CODFUNC 10 append AND (EXISTS ... FUN.CODDEP = 3 OR this.CODFUNC = 10).
			if (vo.asBigDecimal("CODDEP") != null || vo.asBigDecimal("CODFUNC") != null) {
				criteria += " AND (";
				
				if (vo.asBigDecimal("CODDEP") != null)
					criteria += "EXISTS (SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = this.CODEMP AND FUN.CODFUNC = this.CODFUNC AND FUN.CODDEP = " + vo.asBigDecimal("CODDEP") + ")";
				
				if (vo.asBigDecimal("CODFUNC") != null) {
					if (vo.asBigDecimal("CODDEP") != null)
						criteria += " OR ";
					
					criteria += "this.CODFUNC = " + vo.asBigDecimal("CODFUNC");
				}
				
				criteria += ")";				
			}
			
			// Parameters follow the placeholder order: company, then app code, then the message
			// code only when the confirmation filter was added.
			Collection<DynamicVO> usuarios = usuarioDAO.find(criteria, excluiConfirmados
					? new Object[] { (vo.asBigDecimal("CODEMP")), (ApplicationProfileManager.getInstance().isJivaW() ? SASUtil.JIVA_RH_APP_W : SASUtil.MELDARIA_RH_APP_W), vo.asBigDecimal("CODMENSAGEM") }
					: new Object[] { (vo.asBigDecimal("CODEMP")), (ApplicationProfileManager.getInstance().isJivaW() ? SASUtil.JIVA_RH_APP_W : SASUtil.MELDARIA_RH_APP_W) });
			
			if (usuarios != null && !usuarios.isEmpty()) {
				Map<String, String> parameters;
				for (DynamicVO usuario : usuarios) {
					BigDecimal codUsu = usuario.asBigDecimal("CODUSU");
					String descricao = vo.asString("DESCRICAO");
					
					if (descricao == null)
						descricao = "";
					
					parameters = new HashMap<String, String>();
					parameters.put("codMensagem", String.valueOf(vo.asBigDecimal("CODMENSAGEM")));
					
					// A description longer than 2500 characters is cut to 2500 and flagged with
					// incompleto=true, so the receiver can tell that the text is partial.
					if (descricao.length() > 2500) {
						parameters.put("incompleto", "true");
						descricao = descricao.substring(0, 2500);
					}
					
					parameters.put("descricao", descricao);
					parameters.put("dtEnvio", ddMMyyyyHHmm.format(new Date()));
					
					// The push body removes tag-shaped text from the possibly cut description and
					// keeps at most 500 characters, while the parameters carry the description
					// without that tag stripping or the 500-character cut.
					String body = descricao.replaceAll("<[^>]+>", "");
					
					if (body.length() > 500)
						body = body.substring(0, 500);
					
					MobileMiddleware.sendPush((ApplicationProfileManager.getInstance().isJivaW() ? SASUtil.JIVA_RH_APP_W : SASUtil.MELDARIA_RH_APP_W), codUsu, vo.asString("TITULO"), body, parameters);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);	
		}
	}
}
