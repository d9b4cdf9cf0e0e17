/*
 * Sends a push notification to one user through MobileMiddleware.sendPush. The send runs as an
 * asynchronous task, so the caller does not wait for delivery.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.labs.mobile.MobileMiddleware;
import br.com.meldaria.modelcore.util.AsyncAction;

import java.math.BigDecimal;
import java.util.Map;

public class NotificacoesAppHelper {

	/**
	 * Passed as the first argument of every sendPush call made here.
	 */
	public static final String PESSOAS_MAIS_APP = "30807";

	public static void sendAsyncPushNotification(final BigDecimal codUsuNotificado, final String titulo, 
			final String conteudo, final Map<String, String> parametros) throws Exception{
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("MobileMiddleware.sendPush", true, true);
		t.setTaskBody(new Runnable() {

			@Override
			public void run() {
				try {
					sendNotification(codUsuNotificado, titulo, conteudo, parametros);
				} catch (Exception e) {
					// Failures inside the task are only printed, so they never reach the caller of
					// sendAsyncPushNotification.
					e.printStackTrace();
				}
			}
		});
		// Queued under the MobileSync key; the task body runs later and captures the final
		// arguments given to sendAsyncPushNotification.
		AsyncAction.addTask("MobileSync", t);
	}

	//Metodo privado de envio de notificacao
	private static void sendNotification(BigDecimal codUsuNotificado, String titulo, String conteudo, Map<String, String> parametros) throws Exception{
		try {
			MobileMiddleware.sendPush(PESSOAS_MAIS_APP, codUsuNotificado, titulo, conteudo, parametros);
		} catch (Exception e) {
			throw e;
		}
	}
}
