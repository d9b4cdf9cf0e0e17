/*
 * Runs a chain of nine warning processors over a collection of payrolls on a fixed pool of 15
 * named threads, and relays their progress to status observers. The constructor builds the chain,
 * attaches this analyser to each link as observer, and stores the head and the pool both in the
 * instance and in static fields. setParams pushes calculation parameters down every link reachable
 * through getNext, and start hands the payrolls to the head, submits it and blocks until the pool
 * terminates. While the links run they report back through updateTextStatus, updateTime, updateQtd
 * and updateStage, which this class turns into percentage messages and forwards to its own
 * observers.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Esta classe é responsável por fazer as análises/validações de inconsistências 
 * nos cálculos/eventos, encadeando os processadores de avisos.
 */
public class PayrollAnalyser implements StatusSubject, PayrollAnalyserObserver {

	private Collection<Payroll> payrolls;
	
	private static DecimalFormat df = new DecimalFormat("00.00");
	
	
	/**
	 * The static executor, thread factory, chain and analysis count are rebuilt and overwritten on
	 * every construction, so the static fields hold the chain built last; each instance keeps its
	 * own chain and executor.
	 */
	public PayrollAnalyser(Collection<Payroll> payrolls){	
		// A quantidade de análises corresponde aos elos da cadeia montada abaixo
		total_analises = 0;
		
		tFactory = new PayrollAnalyserThreadFactory();
		
		executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
			
			@Override
			public ExecutorService create() {
				// Fixed size of 15 threads, each named by tFactory.
				return Executors.newFixedThreadPool(15, tFactory);
			}
		});
		
		// Constrói a cadeia de responsabilidades
		CallableWarningProcessor previous = null;
		CallableWarningProcessor actual = null;
		
		// The first link is built with no predecessor, and each later link receives the link built
		// before it plus the shared executor, so total_analises ends at nine.
		previous = new AvisoAfastamentoReferencia(null, executor); 
		total_analises++;
		previous.attach(this);
		
		actual = new AvisoDataPgtoFeriasAntesPerAquis(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;
		
		actual = new AvisoConfiguracaoContabil(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;

		actual = new AvisoDiaPagamento13Sal(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;

		actual = new AvisoDiaPagamentoFerias(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;

		actual = new AvisoDifHorasExtras(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;
		
		actual = new AvisoTabFaixaDesatualizada(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;
		
		actual = new AvisoDifESocial(previous, executor);
		total_analises++;
		actual.attach(this);
		previous = actual;
		
		actual = new AvisoDifSalarioBase(previous, executor);
		total_analises++;
		actual.attach(this);

		// The link built last is the one that start submits and that setParams walks from.
		chainOfResponsability = actual;							
		this.chain = actual;
		this.pool = executor;
		
		// Validation runs only after the chain, the executor and the static fields are set up; a
		// null or empty collection throws the IllegalArgumentException returned through
		// SKError.registry under code PES_E00175.
		if(payrolls == null || payrolls.size() == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00175", 
					new IllegalArgumentException("Não é possível inicializar o PayrollAnalyser " +
					"sem folhas para analisar."));
		}
		
		this.payrolls = payrolls;
	}
	
	public void start() {
		this.notifyObserversStage(2);
		// Expected number of analysis steps is links times payrolls, e.g. 9 links and 4 payrolls
		// give 36.
		this.notifyObserversQtd(total_analises * payrolls.size());
		
		long start = System.currentTimeMillis();
		
		try {					
			chain.setPayrolls(payrolls);			
			pool.submit(chain);
			// The last link of the chain shuts the pool down when it ends, so this waits until
			// every analysis has run, however long it takes; the caller reads the warnings next.
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			
		} catch (Exception e) {			
			// Any failure, including an InterruptedException from the wait, is printed and start
			// returns without rethrowing, so it does not reach the caller.
			e.printStackTrace();
			trace("Falha ao executar o processamento de avisos");
			return;
		} finally{
			// Runs even when the catch block returns, so this analyser's executor is always shut
			// down and start cannot be used again on it.
			pool.shutdown();
			// Elapsed time in milliseconds covers both the submission and the wait.
			trace("Analyser Shutdown! Execution time: " + (System.currentTimeMillis() - start) + "ms");
		}
	}
	
	private void trace(String trace){
		System.out.println(prefix + trace);
	}
	
	public void setParams(PayrollCalcParams params){
		
		//Itera a todos os tratadores da cadeia definindo os parâmetros
		CallableWarningProcessor tratador = chain;
		
		// Stops at the first link whose getNext is null, so every link reachable from the head
		// gets the same params object.
		while(tratador != null){
			tratador.setParams(params);
			tratador = tratador.getNext();
		}		
	}
	
	/**
	 * Os métodos a seguir são referentes a comunicação com os observadores
	 */
		
	private ArrayList<StatusObserver> observers = new ArrayList<StatusObserver>(1);
	
	
	
	@Override
	public void attach(StatusObserver observer) {
		observers.add(observer);		
	}

	@Override
	public void detach(StatusObserver observer) {
		observers.remove(observer);		
	}


	@Override
	public void notifyObserversTime(long ms) {
		Iterator<StatusObserver> ite = observers.iterator();
		while(ite.hasNext()){
			ite.next().updateTime(ms);
		}
		ite = null;
	}

	@Override
	public void notifyObserversTextStatus(String newStatus) {
		Iterator<StatusObserver> ite = observers.iterator();
		while(ite.hasNext()){
			ite.next().updateTextStatus(newStatus);
		}
		ite = null;
	}

	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<StatusObserver> ite = observers.iterator();
		while(ite.hasNext()){
			ite.next().updateQtd(qtd);
		}
		ite = null;
	}	
	
	@Override
	public void notifyObserversStage(int stage) {
		Iterator<StatusObserver> ite = observers.iterator();
		while(ite.hasNext()){
			ite.next().updateStage(stage);
		}
		ite = null;
	}
		
	@Override
	public void updateTime(long ms) {
		 // Adds the reported time to the total, keeps the running max and min, counts one more
		 // analysed payroll and publishes a progress line.
		 mss.getAndAdd(ms);
		 
		 synchronized (maxs) {
			 if(maxs.get() < ms){
				 maxs.set(ms);
			 }
		}
		 
		 synchronized (mins) {
			 if(mins.get() > ms){
				 mins.set(ms);
			 }
		}
		 
		 counter.incrementAndGet();	
		 
		 String status = null;
		 
		 // df is static and DecimalFormat is not thread-safe, so formatting is serialised across
		 // all analysers; pattern 00.00 keeps two integer digits, so 1 of 20 payrolls gives 05.00
		 // and 20 of 20 gives 100.00, with the default locale's separator.
		 synchronized (df) {
			 status = this.avisoAtual + " " + 
					 df.format(100 * (counter.get() * 1.0)/payrolls.size())+
							 "% (" + counter.get() + "/" + payrolls.size() + ") analisado!";
		 }

		 synchronized(textualStatus){
			 textualStatus = status;			 
		 }
		 
		 trace(status);
		 // Observers get the text line first, then the raw time of this report.
		 notifyObserversTextStatus(textualStatus);
		 notifyObserversTime(ms);
	}
	

	@Override
	public void updateTextStatus(String newStatus) {		
		// Starts a new warning: its name becomes the message prefix and the counters restart, with
		// mins set to Long.MAX_VALUE so that the first reported time becomes the minimum.
		avisoAtual = newStatus;
		counter.set(0);
		maxs.set(0l);
		mins.set(Long.MAX_VALUE);
		mss.set(0l);
	}

	@Override
	public void updateStage(int stage) {
		// The incoming stage number is ignored, and any stage report from a link is forwarded as
		// stage 3.
		notifyObserversStage(3);
	}

	@Override
	public void updateQtd(int qtd) {
		notifyObserversQtd(qtd);		
	}
	
	@Override
	public void resetObserversCount() {
		Iterator<StatusObserver> ite = observers.iterator();
		
		while(ite.hasNext()){
			ite.next().resetCounter();
		}
		
		ite = null;
	}
	
	private String avisoAtual = "";
	private String textualStatus = ""; 
	
	private static String prefix = "[PayrollAnalyser] ";
	
	/**
	 * Payrolls analysed for the current warning; updateTime divides it by payrolls.size() to get
	 * the percentage.
	 */
	private AtomicInteger counter = new AtomicInteger(0);
	/**
	 * Sum of the times reported for the current warning; maxs and mins hold the largest and
	 * smallest of them.
	 */
	private AtomicLong mss = new AtomicLong(0l);
	private AtomicLong maxs = new AtomicLong(0l);
	private AtomicLong mins = new AtomicLong(0l);

	/**
	 * Acts on the static executor and chain, which belong to the analyser constructed last;
	 * shutdownNow also attempts to stop running tasks, unlike the shutdown used by start.
	 */
	public static void shutdownThreadPool(){
		if(executor != null){
			executor.shutdownNow();			
		}		
		
		if(chainOfResponsability != null){
			releaseChain(chainOfResponsability);
			chainOfResponsability = null;
		}		
	}
	
	/**
	 * Recurses once per link through getNext, so the stack depth grows with the length of the
	 * chain.
	 */
	private static void releaseChain(CallableWarningProcessor chain){
		if(chain.getNext() != null){
			releaseChain(chain.getNext());
		}
		chain = null;
	}
	
	
	private CallableWarningProcessor chain;
	private ExecutorService pool;
	
	/**
	 * Static, so every constructor replaces it and all instances share the one built last.
	 */
	private static PayrollAnalyserThreadFactory tFactory;
	private static ExecutorService executor ;		
	private static CallableWarningProcessor chainOfResponsability;
	private static int total_analises = 0;
	
	/**
	 * Numbers threads from 0 within each factory, giving PayrollAnalyserThread-0,
	 * PayrollAnalyserThread-1 and so on; the counter is atomic because newThread may be called
	 * from several threads.
	 */
	private class PayrollAnalyserThreadFactory implements ThreadFactory {
		
		private AtomicInteger threadNum  = new AtomicInteger(0);
		
		@Override
		public Thread newThread(Runnable r) {			
			return new Thread(r, "PayrollAnalyserThread-" + threadNum.getAndIncrement());
		}		
	}

}
