package br.com.meldaria.pes.model.folha.requestmanagement;

import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestPackage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.io.ObjectInputStream;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.client.methods.HttpGet;

/**
 * Polls the Meldaria side queue; each JSON message is turned into a PayrollRequestPackage and
 * executed on the Meldaria side.
 */
public class MeldariaRequestThread extends TemplateRequestThread{
	private ObjectInputStream ois = null;

	public MeldariaRequestThread(ScheduledExecutorService scheduledThreadPool, String name, long maxReadCount, boolean trace) {
		super(scheduledThreadPool, name, maxReadCount, trace);
		
		// Loads the stored last-update moment once per instance, before the first run schedules
		// any read.
		PayrollRequestManager.loadLastUpdateMeldaria();
	}

	
	/**
	 * Desserializa o pacote recebido, executa o processamento do lado Meldaria
	 * e registra o momento da última atualização
	 * 
	 */
	@Override
	protected void dealWithMessage(JsonObject json) throws Exception{
		trace("----NOVA MENSAGEM DA FILA MELDARIA----");
		// This line dereferences json before the null check below, so a null message throws here
		// and run() counts it as an error.
		trace("Payload: " + PayrollRequestManager.getSizedBytes(json.toString().getBytes().length));

		if(json != null){
			Gson gson = new Gson();	
			PayrollRequestPackage fromJson = gson.fromJson(json, PayrollRequestPackage.class);
			trace(fromJson.toString());
			fromJson.executeMeldariaSide();

			// The timestamp is set only after executeMeldariaSide returns; if that call throws, the
			// last update stays unchanged.
			PayrollRequestManager.setLastUpdateMeldaria(TimeUtils.getNow());			
		}
	}

	@Override
	protected HttpGet getHttpGet() throws Exception {
		// Every run builds its GET request through this call, passing true.
		return PayrollRequestManager.getConnection(true);
	}
	
	@Override
	protected void releaseResources() throws Exception {
		if(ois != null) {
			ois.close();
		}
		
	}
}
