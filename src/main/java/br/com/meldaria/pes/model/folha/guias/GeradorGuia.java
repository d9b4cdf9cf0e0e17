/*
 * Tracks the progress of one guide generation as a StatusObserver and registers it in a static map
 * by key, so other callers can find it with getGeracao. The generator pushes stage, quantity,
 * per-item times and status text; readers derive percentage and average time. finalizaGeracao
 * stamps the end time and removeCalculo drops the entry.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class GeradorGuia implements StatusObserver{


	/**
	 * Shared by all instances and guarded by synchronizing on itself; an entry stays until
	 * removeCalculo.
	 */
	private static final HashMap<String, GeradorGuia> running = new HashMap<String, GeradorGuia>(10);
	
	private static final Logger logger = Logger.getLogger(GeradorGuia.class);
	
	/**
	 * Null params are logged through SKError and thrown as IllegalArgumentException; a null key
	 * skips registration, and a repeated key replaces the earlier instance.
	 */
	public GeradorGuia(GuiaParams params, String key) {
		if(params == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01396", new IllegalArgumentException("Os parâmetros da guia não podem ser nulos"));
		this.params = params;
		if(key != null) {
			synchronized (running) {
				running.put(key, this);
			}
			logger.info("Key received in the backend: "+key);
		}
	}


	public static GeradorGuia getGeracao(String key) {
		synchronized (running) {
			return running.get(key);
		}
	}


	private String textualStatus = "";
	private int stage = 0;
	private Timestamp generationEnd = null;
	public int counter;
	private int qtd;
	private long mss; //Milissegundos do cálculo inteiro
	private long maxs;
	private long mins;
	/**
	 * Window of up to ten recent times, locked on itself in both updateTime and getMedia.
	 */
	private LinkedList<Long> times = new LinkedList<Long>();
	private boolean firstCalc;
	private DecimalFormat df = new DecimalFormat("00.00");
	private GuiaParams params;

	/**
	 * Marca a geração da chave informada como finalizada.
	 * @param key
	 */
	public static void finalizaGeracao(String key) {
		synchronized (running) {
			if(running.containsKey(key) == true)
				running.get(key).setGenerationEnd(new Timestamp(System.currentTimeMillis()));
		}
	}


	public static void removeCalculo(String key) {
		synchronized (running) {
			running.remove(key);
		}
	}

	public Timestamp getGenerationEnd() {
		return generationEnd;
	}


	public void setGenerationEnd(Timestamp calculationEnd) {
		this.generationEnd = calculationEnd;
	}


	@Override
	public void updateTime(long ms) {
		String status = null;
		// mantém apenas os 10 tempos mais recentes
		synchronized (times) {
			if(times.size() < 10) {
				times.add(ms);
			}
			else {
				times.removeFirst();
				times.add(ms);
			}
		}
		if(maxs < ms)
			maxs = ms;
		if(mins > ms)
			mins = ms;
		counter++;
		if(stage == 1) {
			logger.info(status);
		}
	}


	@Override
	public void updateTextStatus(String textualStatus) {
		this.textualStatus = textualStatus;
	}

	@Override
	public void updateStage(int stage) {
		// A stage-1 update is ignored while firstCalc is false; any other stage resets counter,
		// maxs, mins, mss and the status text.
		if(stage == 1 && firstCalc == false)
			return;
		this.stage = stage;
		this.counter = 0;
		maxs = 0;
		mins = Long.MAX_VALUE;
		mss = 0;
		this.textualStatus = "Aguardando Início da Próxima Etapa";
	}

	@Override
	public void updateQtd(int qtd) {
		this.qtd = qtd;
	}


	@Override
	public void resetCounter() {
		this.counter = 0;
	}

	public String getTextualStatus() {
		return textualStatus;
	}


	public void setTextualStatus(String textualStatus) {
		this.textualStatus = textualStatus;
	}


	public int getStage() {
		return stage;
	}


	public void setStage(int stage) {
		this.stage = stage;
	}


	public int getQtd() {
		return qtd;
	}


	public void setQtd(int qtd) {
		this.qtd = qtd;
	}


	public long getMss() {
		return mss;
	}


	public void setMss(long mss) {
		this.mss = mss;
	}


	public long getMaxs() {
		return maxs;
	}


	public void setMaxs(long maxs) {
		this.maxs = maxs;
	}


	public long getMins() {
		return mins;
	}


	public void setMins(long mins) {
		this.mins = mins;
	}


	public Double getPercentage() {
		double dqtd = this.qtd;
		double dcounter = this.counter;
		// E.g. counter 25 of qtd 200 gives 12.5; with qtd 0, 0/0 yields NaN and returns 0.0, while
		// a positive counter yields Infinity.
		double percent = ((dcounter*100)/dqtd);
		return Double.isNaN(percent)?0.0:percent;
	}

	public Double getMedia() {
		double media = 0.0;
		synchronized (times) {
			double total = 0.0;
			for (Long l : times) {
				total+=l;
			}	
			// Averages over the window, so 20 and 40 give 30; an empty window gives NaN and
			// returns 0, and in stage 1 the average is divided again by 10, giving 3.0.
			if(times.size() < 10)
				media = total/times.size();
			else 
				media = total/10;
		}
		return Double.isNaN(media) ? 0 : media/((stage == 1)?10:1) ;
	}
}
