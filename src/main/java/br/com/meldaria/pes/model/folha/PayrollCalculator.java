/*
 * Calculates a list of payrolls by splitting it into batches of at most 20 payrolls from the same
 * company and running each batch through a CallableCalculatorReviewed. The batches run either
 * inline or on one static pool of 10 threads shared by every instance, depending on a core
 * parameter. Each batch callable reports back through the observer methods, which update the
 * shared counters, the timing window, the stage and the status text. Instances are registered by
 * key in a static map from construction, so status callers can look up a running calculation until
 * removeCalculo or releaseResources drops it.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.folha.interfaces.PayrollCalculatorObserver;
import br.com.meldaria.pes.model.folha.interfaces.PayrollCalculatorSubject;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.reviewed.CallableCalculatorReviewed;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PayrollCalculator implements StatusObserver, PayrollCalculatorSubject, PayrollAnalyserObserver {

	private static boolean trace = true;
	private static boolean benchmarks = true;
	private static DecimalFormat df = new DecimalFormat("00.00");

	// cria uma fabrica para ter configurações de log do pool embutido na classe
	private static final ThreadFactory tFactory = new PayrollCalculatorThreadFactory();
	// cria executor pre-configurado com a fabrica de threads embutida na própria
	// classe
	private static final ExecutorService executor;
	/**
	 * Registry of live calculations by key. An entry is added in the constructor and removed only
	 * by removeCalculo or releaseResources.
	 */
	private final static HashMap<String, PayrollCalculator> running = new HashMap<>(10);
	static {
        // The pool is built once when the class loads. Its 10 threads are named by the factory,
        // and every calculator submits to this same pool.
        executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
            @Override
            public ExecutorService create() {
                return Executors.newFixedThreadPool(10, tFactory);
            }

        });
	}

	/**
	 * Futures in submission order, so results are collected in batch order.
	 */
	private List<Future<PayrollResult>> list;

	private ArrayList<Payroll> payrolls;
	private ArrayList<ArrayList<Payroll>> lotes;
	private ArrayList<PayrollCalculatorObserver> observers;
	private boolean fim_calculo;

	private PayrollCalcParams params = null;
	private final String key;

	private String textualStatus = "";
	private int stage = 0;
	private Timestamp calculationEnd = null;

	// Contadores para Modo Verbose
	public AtomicInteger counter;
	private AtomicInteger qtd;
	private AtomicLong mss;
	private AtomicLong maxs;
	private AtomicLong mins;
	/**
	 * Sliding window of the last 10 reported times, read by getMedia; every access locks on the
	 * list itself.
	 */
	private LinkedList<Long> times = new LinkedList<>();
	private AtomicBoolean firstCalc;

	/**
	 * The constructor calls payrolls.size(), so a null list throws here. The instance is
	 * registered under its key before updateStage(0) resets the counters.
	 */
	public PayrollCalculator(ArrayList<Payroll> payrolls, PayrollCalcParams params, String key) throws Exception {
		mss = new AtomicLong(0);
		maxs = new AtomicLong(0);
		mins = new AtomicLong(Long.MAX_VALUE);
		qtd = new AtomicInteger(payrolls.size());
		firstCalc = new AtomicBoolean(false);

		list = new ArrayList<>();

		FeriadoUtil.inicializaFeriados();
		counter = new AtomicInteger(0);
		observers = new ArrayList<>();

		this.params = params;
		this.payrolls = payrolls;

		this.key = key;

		System.out.println("Key Received in BackEnd: " + key);
		running.put(key, this);
        updateStage(0); // Preparação de Lotes
	}

	/**
	 * Must run before any batch is built. An empty payroll list makes payrolls.get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private void prepare() {
		long start_time = System.currentTimeMillis();
		trace("Iniciando preparação dos lotes...");
		updateTextStatus("Iniciando preparação dos lotes...");
		// ordena pelo codigo da empresa
        Collections.sort(payrolls, new Comparator<Payroll>() {

            @Override
            public int compare(Payroll o1, Payroll o2) {
                return o1.getCodEmp().compareTo(o2.getCodEmp());
            }
        });

		updateTextStatus("Criando Lotes");
		int size = payrolls.size();
		lotes = new ArrayList<>();
		// A new batch starts whenever the current one holds 20 payrolls or the company code
		// changes. Sorting first keeps each company contiguous. For example, 45 payrolls of
		// company A and 3 of B give batches of 20, 20 and 5 for A, then 3 for B.
		ArrayList<Payroll> lote = new ArrayList<>(20);
		lote.add(payrolls.get(0));

		if (payrolls.size() == 1) {
			lotes.add(lote);
		} else {
			for (int i = 1; i < size; i++) {
				updateTextStatus("Criando Lote " + lotes.size() + ", com " + lote.size() + " folha(s)");
				if (lote.size() < 20 && lote.get(lote.size() - 1) != null
						&& lote.get(lote.size() - 1).getCodEmp().equals(payrolls.get(i).getCodEmp())) {
					lote.add(payrolls.get(i));
				} else {
					lotes.add(lote);
					lote = new ArrayList<>(20);
					lote.add(payrolls.get(i));
				}
			}
			// The last open batch is only added after the loop ends.
			lotes.add(lote);
		}
		long end_time = System.currentTimeMillis();
		int tot_fols = 0;
		for (int u = 0; u < lotes.size(); u++) {
			trace("Lote: " + u + " | Empresa: " + lotes.get(u).get(0).getCodEmp() + " | Tamanho: " + lotes.get(u).size());
			tot_fols += lotes.get(u).size();
		}
		String result_lotes = lotes.size() + " Lotes preparados em: " + (end_time - start_time) + " ms.";
		this.benchmark(result_lotes);
		this.updateTextStatus(result_lotes);
		trace(tot_fols + " folhas no Total");
	}

	/**
	 * Runs prepare, then one callable per batch, attaching this calculator to each so it can
	 * report progress.
	 */
	public PayrollResult start() throws Exception {
        prepare();
		fim_calculo = false;
		long start_time = System.currentTimeMillis();

		boolean useThreadPool = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.folha.calculo.thread");

		ArrayList<Payroll> result_folhas = new ArrayList<>(payrolls.size());
		ArrayList<FolhaExceptionData> result_erros = new ArrayList<>();
		try {
			try {
				for (int i = 0; i < lotes.size(); i++) {
					CallableCalculatorReviewed callable = new CallableCalculatorReviewed(lotes.get(i), this.params, i,
							this.key);
					callable.attach(this);
					// With the pool, all batches are submitted first and waited on below. Without
					// it, each batch runs on this thread and its results are merged at once.
					if (useThreadPool) {
                        Future<PayrollResult> future = executor.submit(callable);

                        list.add(future);
					} else {
						PayrollResult res = callable.call();
						result_folhas.addAll(res.getFolhas());
						result_erros.addAll(res.getErros());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			if (useThreadPool) {
				for (Future<PayrollResult> fut : list) {
					try {
						// get blocks until that batch ends. An interruption is only printed, and
						// that batch's payrolls and errors are left out of the result. An
						// ExecutionException is rethrown and aborts the collection.
						PayrollResult res = fut.get();

						result_folhas.addAll(res.getFolhas());
						result_erros.addAll(res.getErros());
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
						throw e;
					}
				}
			}
		} finally {
			// Runs whether or not a batch failed. It releases the provider caches used under this
			// key and the cached values in ContextoFolha.
			PayrollCalculatorCacheManager.clearCache(key);

			ContextoFolha.clearCachedValues();
		}
		trace("Folha de pagamento 100% calculada!");
		long end_time = System.currentTimeMillis();

		fim_calculo = true;
		this.benchmark(payrolls.size() + " cálculos finalizados em " + (end_time - start_time) + "ms");
		this.benchmark("Média de cálculo por folha: " + mss.floatValue() / counter.get() + "ms");
		this.benchmark("Folha mais demorada: " + maxs.get());
		this.benchmark("Folha mais rápida: " + mins.get());
		return new PayrollResult(result_folhas, result_erros);

	}

	/**
	 * Método para não poluir o Console Crítico de Log
	 *
	 * @param msg
	 */
	private void trace(String msg) {
		if (PayrollCalculator.trace) {
			System.out.println("[PayrollCalculator] " + msg);
		}
	}

	/**
	 * Método para não poluir o Console Crítico de Log
	 *
	 * @param msg
	 */
	private void benchmark(String msg) {
		if (benchmarks) {
			System.out.println("[PayrollCalculator] " + msg);
		}
	}

	public BigDecimal getCodUsu() {
		return params.getCodUsu();
	}

	@Override
	public void updateTime(long ms) {
		synchronized (times) {

			if (times.size() < 10) {
				times.add(ms);
			} else {
				times.removeFirst();
				times.add(ms);
			}
		}

		synchronized (maxs) {
			if (maxs.get() < ms) {
				maxs.set(ms);
			}
		}

		synchronized (mins) {
			if (mins.get() > ms) {
				mins.set(ms);
			}
		}
		counter.incrementAndGet();
		String status = null;
		if (this.stage == 1) {
			status = "Folha de pagamento "
					+ df.format(this.counter.get() * 100.0 / this.payrolls.size())
					+ "%" + " (" + this.counter.get() + "/" + this.payrolls.size() + ") calculada!";
			synchronized (this.textualStatus) {
				this.textualStatus = status;
			}
			this.trace(status);
		}

	}

	@Override
	public void updateTextStatus(String textualStatus) {
		this.textualStatus = textualStatus;
	}

	@Override
	public void updateStage(int newstage) {
        // Stage 1 is applied only on the first request; compareAndSet makes later stage-1 requests
        // return without resetting. Any other stage always resets the counter, the maximum, the
        // minimum and the total time.
        if (newstage == 1 && !this.firstCalc.compareAndSet(false, true)) {
            return;
        }
		this.stage = newstage;
		this.counter.set(0);
		this.maxs.set(0);
		this.mins.set(Long.MAX_VALUE);
		this.mss.set(0);
		this.textualStatus = "Aguardando Início da Próxima Etapa";
	}

	/**
	 * Observer registration is accepted but not stored, and notifyObservers sends nothing.
	 */
	@Override
	public void attach(PayrollCalculatorObserver observer) {
	}

	@Override
	public void detach(PayrollCalculatorObserver observer) {
	}

	@Override
	public void notifyObservers() {
	}

	public static PayrollCalculator getCalculo(String key) {
		return running.get(key);
	}

	/**
	 * Only stamps the end time; the calculation stays in the registry.
	 */
	public static void finalizaCalculo(String key) {
		if (running.containsKey(key)) {
			running.get(key).setCalculationEnd(new Timestamp(System.currentTimeMillis()));
		}
	}

	public static void removeCalculo(String key) {
		running.remove(key);
	}

	/**
	 * Drops this instance's batches, observers, futures and parameters, and removes only its own
	 * registry entry. The shared pool is left running.
	 */
	public void releaseResources() {

		this.params = null;

		if (this.lotes != null) {
			this.lotes.clear();
			this.lotes = null;
		}
		if (this.observers != null) {
			this.observers.clear();
			this.observers = null;
		}

		// Removes only this calculation from the registry.
		if (running != null) {
			running.remove(key);
		}

		if (list != null) {
			list.clear();
			list = null;
		}

	}

	/**
	 * shutdownNow stops the pool shared by all calculators and interrupts running batches, so no
	 * calculation can submit afterwards.
	 */
	public static void shutdownThreadPool() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/**
	 * Fabrica de threads do pool embutida na classe para configurar logs do pool
	 *
	 * <br>
	 * Usa o formato <b>PayrollCalculatorThread-[número da thread]</b>
	 *
	 */
	private static class PayrollCalculatorThreadFactory implements ThreadFactory {
		private AtomicInteger threadNum = new AtomicInteger(0);

		@Override
        public Thread newThread(Runnable r) {
			// Thread numbers start at 0 and grow for the life of the class.
			return new Thread(r, "PayrollCalculatorThread-" + threadNum.getAndIncrement());
		}
	}

	public String getTextualStatus() {
		return textualStatus;
	}

	public Double getPercentage() {
		// With both counter and qtd at 0 the result is NaN, which is reported as 0.
		double percent = this.counter.get() * 100.0 / this.qtd.get();
		return !Double.isNaN(percent) ? percent : 0;
	}

	/**
	 * Averages the window, dividing by the actual count while fewer than 10 times are stored. For
	 * example, times 100, 200 and 300 give 200, reported as 20 in stage 1. An empty window yields
	 * NaN and returns 0.
	 */
	public Double getMedia() {
		double media = 0;
		synchronized (times) {
			double total = 0;
			for (Long l : times) {
				total += l;
			}
			if (times.size() < 10) {
				media = total / times.size();
			} else {
				media = total / 10;
			}
		}
		return !Double.isNaN(media) ? (media / (this.stage == 1 ? 10 : 1)) : 0;
	}

	public int getQtd() {
		return qtd.get();
	}

	public int getEstagio() {
		return stage;
	}

	@Override
	public void updateQtd(int size) {
		qtd.set(size);
	}

	@Override
	public void resetCounter() {
		this.counter.set(0);
	}

	public Timestamp getCalculationEnd() {
		return calculationEnd;
	}

	public void setCalculationEnd(Timestamp calculationEnd) {
		this.calculationEnd = calculationEnd;
	}

}
