/*
 * Scans a batch of payrolls for the thirteenth-salary sheet (tipFolha "D"). For second-installment
 * runs whose payment date TimeUtils places in month 12 after day 20, it attaches a
 * FolhaExceptionData with error code 5 and sets the payroll status to 4. The caller fills the list
 * through setPayrolls and submits the instance to the executor. run always ends in callNext, which
 * hands the same Payroll objects to the next processor or shuts the executor down. Observers get
 * one status text, plus an elapsed time for each analyzed payroll.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * Avisos de incompatibilidades na data de pagamento x nro do pagto da folha de 13º salário.
 *
 */
public class AvisoDiaPagamento13Sal implements CallableWarningProcessor {

	/**
	 * Shared by all instances; parses the dd/MM/yyyy payment and reference strings, and a string
	 * in any other form makes parse throw ParseException.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * setPayrolls appends to this list, so two calls before run leave both batches in it; the
	 * Payroll objects are updated in place and passed on to the next processor.
	 */
	private ArrayList<Payroll> 					payrolls = 			null;
	private CallableWarningProcessor 			next = 				null;
	private ExecutorService 					executor = 			null;
	/**
	 * Turns true at the end of callNext, after run's finally block, even when the loop ended in an
	 * exception.
	 */
	private boolean 							finished = 			false;
	private ArrayList<PayrollAnalyserObserver> 	observers = 		new ArrayList<PayrollAnalyserObserver>(1);
	
	
	public AvisoDiaPagamento13Sal(CallableWarningProcessor next, ExecutorService executor){
		this.next 		= next;
		this.executor	= executor;
		payrolls 		= new ArrayList<Payroll>(100);
	}
	
	public void run(){
		notifyObserversTextStatus("Analise de Dia de Pagamento para folha de Décimo Terceiro");
		Payroll 				payroll = null;
		BigDecimal 				codEmp = null;
		BigDecimal				codFunc = null;
		String parcela = null;
		Iterator<Payroll> 		ite = 			payrolls.iterator();
		FolhaExceptionData 		result = 		null;
	 	JapeSession.SessionHandle hnd = 		null;
	 	JdbcWrapper 			jdbc = 			null;
		ContextoFolha 			ctx = 			new ContextoFolha();
    	try{
    		
    		// Sessions and context are opened in the thread running the analysis and released in
    		// the finally block of this same call.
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
				
				// Skipped records jump past notifyObserversTime, so they report no elapsed time. A
				// null tipFolha would throw at the next check and, through the outer catch, end
				// the loop for all remaining payrolls.
				if (payroll.isClean()){
					continue;
				}
				
				if (!payroll.getTipFolha().equals("D")){
					continue;
				}

				trace("Starting analysis of " + codEmp + " : " + codFunc);
				
				parcela = ""; 
				
				// parcela stays empty when the params lack "parcelas" or hold JSON null there.
				if(payroll.getParams().get("parcelas")!=null && !payroll.getParams().get("parcelas").isJsonNull()){
					parcela =payroll.getParams().get("parcelas").getAsString();
				}
				
				// Only the second installment is checked; any other value goes straight to the
				// timing notification.
				if(parcela!=null && !parcela.isEmpty() && parcela.equals("2")){
					
					// A payment date that fails to parse sends a ParseException to the outer
					// catch, leaving this and every later payroll unchecked; the finally block
					// still runs.
					Timestamp dataPgto = new Timestamp(sdf.parse(payroll.getDatPagto()).getTime());
					
					int dia = TimeUtils.getDay(dataPgto);
					int mes = TimeUtils.getMonth(dataPgto);
					
					// Day must be strictly greater than 20: a payment on 21/12 is flagged, one on
					// 20/12 is not, and dates in other months never are.
					if(mes==12){
						if(dia>20){
							// Log de aviso
							AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
							
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append("A *data de pagamento escolhida* para o cálculo (~");
							stringBuilder.append(payroll.getDatPagto());
							stringBuilder.append("~) #n\u00e3o est\u00e1 de acordo# com a lei *n\u00ba 4.749 de 12 de Agosto de 1965 - Art. 1 da CLT*, que determina: ");
							htmlBuilder.addText(stringBuilder.toString());
							htmlBuilder.addText("");
							stringBuilder = new StringBuilder();
							stringBuilder.append("¢'^A gratificação salarial instituída pela Lei nº 4.090, de 13 de julho de 1962, ~será paga pelo empregador até o dia 20 de dezembro de cada ano~, ^¢");
							htmlBuilder.addTextCenter(stringBuilder.toString());
							stringBuilder = new StringBuilder();
							stringBuilder.append("¢^compensada a importância que, a título de adiantamento, o empregado houver recebido na forma do artigo seguinte.^'¢");
							htmlBuilder.addTextCenter(stringBuilder.toString());
							
							// Cria um novo erro.
							result = new FolhaExceptionData();
							
							result.setCodEmp(codEmp);
							result.setCodFunc(codFunc);
							result.setErrorCode(	5);
							result.setErrorType(	2);
							result.setProblem( 		FolhaErrosAvisos.aviso_ind.get(5));
							// parseDate returns 0 for an unreadable reference date, so the error
							// is still recorded, with a Timestamp of 0 milliseconds.
							result.setReferencia( 	new Timestamp(parseDate(payroll.getDatRef())));
							result.setTipFolha( 	payroll.getTipFolha());
							result.setCodana( 		null);
							result.setSTrace( 		htmlBuilder.toString());
							result.setParams( 		payroll.getParams());
							
							payroll.addErro(result);
							payroll.setStatus(new BigDecimal(4));
						}
						
					}
					
					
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
			
			// Running callNext in finally keeps the chain moving whether the loop completed or
			// failed; a failure in destroyContext is printed and does not stop it.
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
    	final String prefix = 	"[AvisoDiaPagamento13Sal][";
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
		// Hands over the whole list, skipped records included, and submits the next processor to
		// the same executor; with no next processor, shutdown lets submitted tasks finish but
		// accepts no new ones.
		if (next != null){
			next.setPayrolls(payrolls);
			executor.submit(next);
		} else {
			executor.shutdown();
		}
		this.finished = true;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setPayrolls(Collection<Payroll> payrolls) {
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
