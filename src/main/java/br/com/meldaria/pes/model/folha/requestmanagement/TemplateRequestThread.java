/*
 * Runs as a poller that schedules itself again after each run. Each run builds a fresh HTTP client
 * and gets the request from the subclass through getHttpGet. It fetches the queue endpoint and
 * hands every object in the response's "result" array to dealWithMessage. Whatever happens,
 * releaseResources is then called, idle connections are closed, and this same instance is
 * scheduled on the pool again. The flags wasSuccessful and error are reset at the start of each
 * run and only choose the final trace message.
 */
package br.com.meldaria.pes.model.folha.requestmanagement;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class TemplateRequestThread implements Runnable {
	private final ScheduledExecutorService scheduledThreadPool;
	private final String name;
	private final long MAX_READ_COUNT;
	private final boolean IS_TRACE_ENABLED;
	private long timeout;
	private boolean wasSuccessful;
	private boolean error;


	private HttpClient client;

	/**
	 * A null pool or a maxReadCount of zero or less is rejected here, so run can always reschedule
	 * itself and its loop body can always execute at least once.
	 */
	public TemplateRequestThread(ScheduledExecutorService scheduledThreadPool, String name, long maxReadCount,
			boolean trace) {
		super();
		if (scheduledThreadPool == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00382",new IllegalArgumentException("É necessário informar um ScheduledExecutorService"));
		}
		this.scheduledThreadPool = scheduledThreadPool;
		this.name = name;

		if (maxReadCount <= 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00383",new IllegalArgumentException("O valor mínimo de leituras por ciclo deve ser igual ou superior a 1"));
		}
		this.MAX_READ_COUNT = maxReadCount;
		IS_TRACE_ENABLED = trace;
	}

	public void run() {

		try {
			trace("Inicializando...");
			wasSuccessful = false;
			error = false;
			long count = 1;
			client = new DefaultHttpClient();
			trace("Tentando recuperar mensagens");

			HttpGet get = getHttpGet();			

			// wasSuccessful becomes true once the first response is processed, so each run makes
			// at most one GET. For example, with maxReadCount 5 a single 200 response sets count
			// to 2 and wasSuccessful to true, and the loop exits.
			while (count <= MAX_READ_COUNT && !wasSuccessful) {
				HttpResponse response = client.execute(get);
				// A 204 response breaks out with wasSuccessful still false and nothing handed to
				// dealWithMessage.
				if(response.getStatusLine().getStatusCode() == 204) {
					wasSuccessful = false;
					break;
				}

				String result = EntityUtils.toString(response.getEntity());
				JsonObject responseBody = JsonUtils.convertStringToJsonObject(result);
				// A body without a "result" member makes getAsJsonArray return null, so the loop
				// throws a NullPointerException that the generic catch handles. A message whose
				// handler throws also skips the rest of the array.
				JsonArray pkgList = responseBody.getAsJsonArray("result");

				for(JsonElement jsonE : pkgList) {
					JsonObject json = jsonE.getAsJsonObject();
					dealWithMessage(json);
				}
				count++;
				wasSuccessful = true;
			}
			client.getConnectionManager().closeIdleConnections(0L, TimeUnit.SECONDS);
		} catch (HttpHostConnectException e) {
			System.out.println("[" + name + "] ERROR ON AWS");
		} catch (Exception e) {
			error = true;
			trace("[FILA_FOLHA_ERROR] " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				releaseResources();
			} catch (Exception e2) {
				trace("Falha ao liberar recursos da Thread");
			}
			// This runs on every exit path, including failures, and the client is dropped so the
			// next run builds a new one.
			if (client != null) {
				client.getConnectionManager().closeIdleConnections(0L, TimeUnit.SECONDS);
				client = null;
			}
		}

		// The delay is fixed at 600 seconds here, so the branches below differ only in the text
		// they trace.
		timeout = 600;

		if (error) {
			trace("Não existem mensagens a serem lidas. Dormindo por: " + timeout + "seg");
		} else if (wasSuccessful) {
			trace("Número máximo de mensagens lidas atingido. Dormindo por: " + timeout + "seg");
		} else {
			trace("Não existem mensagens a serem lidas. Dormindo por: " + timeout + "seg");
		}

		scheduledThreadPool.schedule(this, timeout, TimeUnit.SECONDS);
	}

	protected void trace(String trace) {
		if (IS_TRACE_ENABLED) {
			System.out.println("[" + name + "] " + trace);
		}
	}

	/**
	 * Success maps to 600 seconds. On failure, a current delay of 600 or less gives 1800, exactly
	 * 1800 gives 3600, and 3600 or more stays 3600. Any other value, such as 1000, falls through
	 * and returns 0.
	 */
	private long calcDelay(long current, boolean success) {
		long newDelay = 0;
		if (success) {
			newDelay = 600;
		} else {
			if (current <= 600) {
				newDelay = 1800;
			} else if (current == 1800) {
				newDelay = 3600;
			} else if (current >= 3600) {
				newDelay = 3600;
			}
		}
		return newDelay;
	}

	protected abstract HttpGet getHttpGet() throws Exception;
	protected abstract void dealWithMessage(JsonObject json) throws Exception;
	protected abstract void releaseResources() throws Exception;
}
