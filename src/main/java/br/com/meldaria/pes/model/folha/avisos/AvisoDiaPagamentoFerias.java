/*
 * Scans a batch of payrolls for the vacation sheet (tipFolha "F"). It attaches a
 * FolhaExceptionData with error code 10, and sets status 4, on each one whose payment date is
 * later than the date FeriadoUtilFolha derives from the vacation start date. The caller fills the
 * list with setPayrolls and submits the instance. run always finishes in callNext, which passes
 * the same Payroll objects to the next processor or shuts the executor down. Observers get a
 * status text and, for each analyzed payroll, the elapsed milliseconds.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * Avisos de incompatibilidades na data de pagamento x data máxima pagto folha de ferias.
 *
 */
public class AvisoDiaPagamentoFerias implements CallableWarningProcessor {

	/**
	 * Shared by all instances; parses the dd/MM/yyyy payment and reference strings and formats the
	 * two dates quoted in the warning text.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	private ArrayList<Payroll> 					payrolls = 			null;
	private CallableWarningProcessor 			next = 				null;
	private ExecutorService 					executor = 			null;
	private boolean 							finished = 			false;
	private ArrayList<PayrollAnalyserObserver> 	observers = 		new ArrayList<PayrollAnalyserObserver>(1);

	
	/**
	 * The executor given here receives the next processor in callNext, or is shut down there when
	 * there is no successor.
	 */
	public AvisoDiaPagamentoFerias(CallableWarningProcessor next, ExecutorService executor){
		this.next = next;
		this.executor = executor;
		payrolls = new ArrayList<Payroll>(100);
	}
	
	public void run(){
		notifyObserversTextStatus("Analise de Dia de Pagamento para folha de F\u00e9rias");
		
		Payroll 				payroll = null;
		BigDecimal 				codEmp = null;
		BigDecimal				codFunc = null;
		Iterator<Payroll> 		ite = 			payrolls.iterator();
		FolhaExceptionData 		result = 		null;
	 	JapeSession.SessionHandle hnd = 		null;
	 	JdbcWrapper 			jdbc = 			null;
		ContextoFolha 			ctx = 			new ContextoFolha();
    	
    	try{
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		JdbcWrapperFolha.openSession(jdbc);
    		ctx.makeCurrent();
    		
    		while (ite.hasNext()){
    			long init = System.currentTimeMillis();
				payroll = 			ite.next();
				codEmp	= 			payroll.getCodEmp();
				codFunc	= 			payroll.getCodFunc();
				
				// Clean payrolls and non-"F" sheets are skipped before the timing code, so
				// observers get no elapsed time for them.
				if (payroll.isClean())
					continue;
				
				if (!payroll.getTipFolha().equals("F"))
					continue;

				trace("Starting analysis of " + codEmp + " : " + codFunc);
				
				Timestamp dataSaidaFerias  = payroll.getDtSaidaFerias();
				// The vacation start date, the number 2 and the employer and employee codes go to
				// FeriadoUtilFolha; the result is what the warning text calls the maximum payment
				// date, and an exception here ends the loop through the outer catch.
				Timestamp dataCertaParaPagamento = FeriadoUtilFolha.subtraiDiasUteis(dataSaidaFerias, 2, codEmp, codFunc, true);
				// An unparseable payment string sends a ParseException to the outer catch, leaving
				// this and every later payroll unchecked; the finally block still hands off.
				Timestamp dataPgto = new Timestamp(sdf.parse(payroll.getDatPagto()).getTime());
				
	            // after is strict: if the computed date is 10/07 at midnight, a payment on 11/07
	            // is flagged while one on 10/07 is accepted.
	            if (dataPgto.after(dataCertaParaPagamento)){

	            	AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
	    			StringBuilder stringBuilder = new StringBuilder();
	    			stringBuilder.append("A *data de pagamento escolhida* para o cálculo (~");
	    			stringBuilder.append(payroll.getDatPagto());
	    			stringBuilder.append("~) #n\u00e3o est\u00e1 de acordo# com a lei *n\u00ba 5.452 de 01 de Maio de 1943 - Art. 145 da CLT*, que determina: ");
	    			htmlBuilder.addText(stringBuilder.toString());
	    			htmlBuilder.addText("");
	    			stringBuilder = new StringBuilder();
	    			stringBuilder.append("¢'^O pagamento da remuneração das férias e, se for o caso, o do abono referido ^¢");
	    			htmlBuilder.addTextCenter(stringBuilder.toString());
	    			stringBuilder = new StringBuilder();
	    			stringBuilder.append("¢^no art. 143 serão efetuados ~até 2 (dois) dias antes do início do respectivo período~.^'¢");
	    			htmlBuilder.addTextCenter(stringBuilder.toString());
	    			
	    			htmlBuilder.addText("");
	    			htmlBuilder.addText("");
	    			
	    			// The closing paragraph quotes the vacation start date and the computed limit,
	    			// both formatted with the shared dd/MM/yyyy formatter.
	    			stringBuilder = new StringBuilder();
	    			stringBuilder.append(" Como a data de saída de férias é ~");
	    			stringBuilder.append(sdf.format(dataSaidaFerias));
	    			stringBuilder.append("~ a data máxima para o pagamento, de acordo com a lei, é ~");
	    			stringBuilder.append(sdf.format(dataCertaParaPagamento));
	    			stringBuilder.append("~.");
	    			htmlBuilder.addText(stringBuilder.toString());
	    			
	 
	            	// Cria um novo erro.
	    			
	    			result = new FolhaExceptionData();
	    			
	    			result.setCodEmp(codEmp);
	    			result.setCodFunc(codFunc);
	    			// The problem text comes from FolhaErrosAvisos.aviso_ind under the same code
	    			// 10, and the HTML built above is stored as the trace text.
	    			result.setErrorCode(	10);
	    			result.setErrorType(	2);
	    			result.setProblem( 		FolhaErrosAvisos.aviso_ind.get(10));
	    			// parseDate yields 0 for an unreadable reference date, so the error is kept
	    			// with a Timestamp of 0 milliseconds instead of failing.
	    			result.setReferencia( 	new Timestamp(parseDate(payroll.getDatRef())));
	    			result.setTipFolha( 	payroll.getTipFolha());
	    			result.setCodana( 		null);
	    			result.setSTrace( 		htmlBuilder.toString());
	    			result.setParams( 		payroll.getParams());
	    			
	    			payroll.addErro(result);
	    			// Status and errors are written on the shared Payroll object, so later
	    			// processors in the chain see them.
	    			payroll.setStatus(new BigDecimal(4));
	            }
	            
	            notifyObserversTime(System.currentTimeMillis() - init);
			}
    		
    	} catch(Exception ex){
    		ex.printStackTrace();
    	} finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			jdbc = null;

			try {
				ctx.destroyContext();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ctx = null;
			codEmp = null;
			codFunc = null;

			// callNext sits in finally so the next processor is submitted, or the executor shut
			// down, even after a failure; destroyContext errors are only printed.
			callNext();
		}
	}
	
    private long parseDate(String input){
    	try{
    		return (sdf.parse(input).getTime());
    	} catch(ParseException pe){
    		System.out.println("Failed to parse " + input + "\n" + pe.getMessage());
    		return 0;
    	}
    }

    private void trace(String input){
    	final String prefix = 	"[AvisoDiaPagamentoFerias][";
    	final String name = 	Thread.currentThread().getName();
    	final String pos = 		"]";

    	System.out.println(prefix + name + pos + input);
    }

	@Override
	public void setNext(CallableWarningProcessor next) {
		this.next = next;
	}

	@Override
	public void callNext() {
		// The whole list, skipped records included, is passed on; the last processor calls
		// shutdown, which lets submitted tasks finish but refuses new ones.
		if (next != null){
			next.setPayrolls(payrolls);
			executor.submit(next);
		} else {
			executor.shutdown();
		}

		// finished becomes true only after the hand-off, so a caller polling isFinished sees true
		// once the next link has been submitted.
		this.finished = true;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setPayrolls(Collection<Payroll> payrolls) {
		// Appends rather than replaces, so every batch passed in before run is analyzed together.
		this.payrolls.addAll(payrolls);
	}

	@Override
	public void attach(PayrollAnalyserObserver observer) {
		observers.add(observer);
	}

	@Override
	public void detach(PayrollAnalyserObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObserversTime(long ms) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()){
			ite.next().updateTime(ms);
		}

		ite = null;
	}

	@Override
	public void notifyObserversTextStatus(String newStatus) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()){
			ite.next().updateTextStatus(newStatus);
		}
		ite = null;
	}

	@Override
	public void attach(Collection<PayrollAnalyserObserver> observers) {
		this.observers.addAll(observers);
	}

	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()){
			ite.next().updateQtd(qtd);
		}
		ite = null;
	}

	@Override
	public void notifyObserversStage(int stage) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while (ite.hasNext()){
			ite.next().updateStage(stage);
		}
		ite = null;
	}

	@Override
	public CallableWarningProcessor getNext() {
		return this.next;
	}
	
	@Override
	public void setParams(PayrollCalcParams params) {
		// Não utilizamos parâmetros.
	}

}
