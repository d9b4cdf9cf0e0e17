/*
 * Flags payrolls whose employee is in INSS situation '6' in TFPFUN, or has a leave of selected
 * types covering the whole reference month. The class is one link in a chain of warning
 * processors. setPayrolls collects payrolls, and run() checks each payroll not marked clean within
 * a single Jape session and ContextoFolha. A flagged payroll gets a FolhaExceptionData error and
 * status 4. The finally block of run() always calls callNext, which passes the same list to the
 * next processor on the executor, or shuts the executor down when there is none. Observers get a
 * text status at the start and the elapsed time of each payroll analysed.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public class AvisoAfastamentoReferencia implements CallableWarningProcessor {

	/**
	 * Maps the AFASTAMENTO code of a leave to the label written into the warning text.
	 */
	private static final HashMap<String, String> tipoAfast = new HashMap<String, String>(40);
/**
 * Set up once in the static block with the pattern dd/MM/yyyy. It formats the leave dates in the
 * text and parses datRef in parseDate.
 */
private static SimpleDateFormat sdf;
	
	/**
	 * Filled by setPayrolls and handed unchanged to the next processor by callNext.
	 */
	private ArrayList<Payroll> payrolls;
	private CallableWarningProcessor next = null;
	private ExecutorService executor;
	/**
	 * Set to true only in callNext, which run() reaches through its finally block.
	 */
	private boolean finished = false;
	private PayrollCalcParams params = null;
	private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);
	
	static {
		tipoAfast.put("A", "Acidente de Trabalho");
		tipoAfast.put("B", "Bonificado");
		tipoAfast.put("C", "Compensação em Dias");
		tipoAfast.put("D", "Doença acima de 15 dias");
		tipoAfast.put("E", "Licença Alistamento Eleitoral");
		tipoAfast.put("F", "Férias");		
		tipoAfast.put("G", "Licença Gestante");
		tipoAfast.put("H", "Trabalhado");
		tipoAfast.put("I", "Atestado em Horas");
		tipoAfast.put("J", "Licença Comparecimento em Juízo");
		tipoAfast.put("K", "Licença Remunerada");
		tipoAfast.put("L", "Faltas");
		tipoAfast.put("M", "Serviço Militar");
		tipoAfast.put("N", "Não é Afastamento");
		tipoAfast.put("O", "Licença Óbito");
		tipoAfast.put("P", "Licença Paternidade");
		tipoAfast.put("Q", "Compensação em Horas");
		tipoAfast.put("R", "Licença Representante Sindical");
		tipoAfast.put("S", "Sem Remuneração");
		tipoAfast.put("T", "Atestado em Dias");
		tipoAfast.put("U", "Licença Doação de Sangue");
		tipoAfast.put("V", "Licença Vestibular");
		tipoAfast.put("X", "Faltas em Horas");
		tipoAfast.put("Y", "Aposentadoria por Invalidez");

		tipoAfast.put("W", "Licença Gestante Cidadã");
		tipoAfast.put("Z", "Licença Casamento");
		tipoAfast.put("1", "Licença Amamentação");
		tipoAfast.put("2", "Cárcere");
		tipoAfast.put("3", "Licença Comparecimento em Juízo em Horas");
		tipoAfast.put("4", "Reintegração");

		tipoAfast.put("5", "Licença Paternidade Cidadã");
		
		sdf = new SimpleDateFormat("dd/MM/yyyy");
	}	
	
	/**
	 * A null next marks this processor as the last in the chain, so callNext will shut the
	 * executor down.
	 */
	public AvisoAfastamentoReferencia(CallableWarningProcessor next, ExecutorService executor) {

		this.next = next;
		this.executor = executor;
		payrolls = new ArrayList<Payroll>(100);
		
	}
	
	@Override
	public void run() {
		
		notifyObserversTextStatus("Análise de Afastamento na Referência");

		Iterator<Payroll> ite = payrolls.iterator();

		FolhaExceptionData result = null;
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ContextoFolha ctx = new ContextoFolha();
		
		NativeSql verAfastado = null;
		NativeSql verInss = null;
		
		Payroll payroll = null;
		
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		String datRef = null;
		
		ResultSet verAfastRes = null;
		ResultSet verInssRes = null;
		
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			ctx.makeCurrent();
			
			// Both statements are built once with statement reuse on, then given new parameters
			// for each payroll instead of being prepared again.
			verAfastado = new NativeSql(ctx.getJdbc());
			verAfastado.appendSql("SELECT AFASTAMENTO, DTINICOCOR, DTFINALOCOR FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			// The occurrence must cover both the reference date and the month end. For example,
			// with reference 01/03 and FIMREF 31/03, a leave from 15/02 to 10/04 matches, but one
			// from 15/02 to 20/03 does not.
			verAfastado.appendSql("AND ((:REFERENCIA >= DTINICOCOR AND :REFERENCIA <= DTFINALOCOR AND :FIMREF >= DTINICOCOR AND :FIMREF <= DTFINALOCOR)");
			// The second case is an open-ended occurrence. Its start must be strictly before the
			// reference date, so an open leave starting on the reference date itself does not
			// match.
			verAfastado.appendSql("    OR (DTINICOCOR < :REFERENCIA AND DTFINALOCOR IS NULL))");
			// Only these AFASTAMENTO codes count as a leave for this warning.
			verAfastado.appendSql("AND AFASTAMENTO IN('B','E','H','L','W','2','A','M','G','D','K')");			
			verAfastado.setReuseStatements(true);
			
			verInss = new NativeSql(ctx.getJdbc());
			verInss.appendSql("SELECT SITUACAO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SITUACAO = '6'");
			verInss.setReuseStatements(true);
			
			while(ite.hasNext()){				
				
				long init = System.currentTimeMillis();				
				payroll = ite.next();				
				codEmp = payroll.getCodEmp();
				codFunc=payroll.getCodFunc();
				datRef = payroll.getDatRef();
				
				// Parameters are bound before the clean check, so a clean payroll is bound but
				// runs no query.
				verInss.setNamedParameter("CODEMP", codEmp);
				verInss.setNamedParameter("CODFUNC", codFunc);
				verAfastado.setNamedParameter("CODEMP", codEmp);
				verAfastado.setNamedParameter("CODFUNC", codFunc);
				verAfastado.setNamedParameter("REFERENCIA", datRef);
				verAfastado.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(TimeUtils.toTimestamp(datRef)));
				
				// A clean payroll is skipped, and the loop goes on with the next payroll.
				if(payroll.isClean()){
					continue;
				}	
				trace("Starting analysis of " + codEmp + " : " + codFunc);
				
				AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
				StringBuilder stringBuilder = new StringBuilder();
							
				verInssRes = verInss.executeQuery();
				// The INSS check comes first, and when it matches the leave query is not run for
				// this payroll. A match gives error code 1, a leave gives error code 3, and both
				// use error type 2 and status 4.
				if(verInssRes.next()){
					
					stringBuilder.append("Funcionário afastado pelo *INSS* durante a referência do cálculo");
					htmlBuilder.addText(stringBuilder.toString());
					
					result = new FolhaExceptionData();
					result.setCodEmp(codEmp);
					result.setCodFunc(codFunc);
					result.setErrorCode(1);
					result.setErrorType(2);
					result.setProblem(FolhaErrosAvisos.aviso_ind.get(1));
					// parseDate returns 0 for an unparsable datRef, which gives a Timestamp of 0
					// milliseconds.
					result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
					result.setTipFolha(payroll.getTipFolha());
					result.setCodana(null);
					result.setSTrace(htmlBuilder.toString());					
					result.setParams(payroll.getParams());
					payroll.addErro(result);
					payroll.setStatus(new BigDecimal(4));
				}else {
					
					verAfastRes = verAfastado.executeQuery();
					if(verAfastRes.next()){						
						
						stringBuilder.append("Funcionário *afastado* durante todo o período da referência.");
						stringBuilder.append("<br><br>*Tipo de Afastamento:* ");
						stringBuilder.append(tipoAfast.get(verAfastRes.getString("AFASTAMENTO")));
						stringBuilder.append("<br><br>*Início:* ");
						stringBuilder.append(sdf.format(verAfastRes.getTimestamp("DTINICOCOR")));
						stringBuilder.append("<br><br>*Fim:* ");
						
						
						// An open-ended occurrence is shown as " - SEM DATA FIM - " instead of an
						// end date.
						if(verAfastRes.getTimestamp("DTFINALOCOR") != null){
							stringBuilder.append(sdf.format(verAfastRes.getTimestamp("DTFINALOCOR")));
						}else{
							stringBuilder.append(" - SEM DATA FIM - ");
						}
						
						htmlBuilder.addText(stringBuilder.toString());
						
						result = new FolhaExceptionData();
						result.setCodEmp(codEmp);
						result.setCodFunc(codFunc);
						result.setErrorCode(3);
						result.setErrorType(2);
						result.setProblem(FolhaErrosAvisos.aviso_ind.get(3));
						result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
						result.setTipFolha(payroll.getTipFolha());
						result.setCodana(null);
						result.setSTrace(htmlBuilder.toString());
						result.setParams(payroll.getParams());
						payroll.addErro(result);
						payroll.setStatus(new BigDecimal(4));		
					}							
				}
				verInssRes.close();
				if(verAfastRes!=null) verAfastRes.close();
				// Only payrolls that reach this point report a time, because clean ones leave the
				// loop body at the continue.
				notifyObserversTime(System.currentTimeMillis() - init);				
			}			
						
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			// Cleanup closes the sessions, destroys the context (errors are printed) and releases
			// both statements. callNext comes last, so the chain goes on even after an exception
			// in the loop.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			jdbc = null;
			
			try{
				ctx.destroyContext();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			
			if(verAfastado != null){
				NativeSql.releaseResources(verAfastado);
				verAfastado = null;
			}
			
			if(verAfastRes !=null){
				try{
					verAfastRes.close();
					verAfastRes = null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
			if(verInss != null){
				NativeSql.releaseResources(verInss);
				verInss = null;
			}
			
			if(verInssRes != null){
				try{
					verInssRes.close();
					verInssRes = null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
			
			ctx = null;
			codEmp = null;
			codFunc = null;
			
			callNext();
			
		}		
	}
	
	/**
	 * Turns a dd/MM/yyyy string into epoch milliseconds. On failure it prints the input and the
	 * message, then returns 0.
	 */
	private long parseDate(String input){
		
		try{
			return sdf.parse(input).getTime();
		}catch(ParseException pe){
			System.out.println("Failed to parse "+input+"\n"+pe.getMessage());
			return 0;
		}
	}
	
	private void trace(String input){
		// Each line is prefixed with a tag and the current thread name, which tells apart output
		// from processors running on the executor.
		System.out.println("[AvisoDiaPagamentoFerias]"+"["+Thread.currentThread().getName()+"]"+input);
	}

	@Override
	public void setNext(CallableWarningProcessor next) {
		this.next = next;
	}

	@Override
	public void callNext() {
		
		// The next processor gets this processor's whole payroll list before it is submitted.
		if(this.next!=null){
			this.next.setPayrolls(payrolls);
			executor.submit(next);
		}
		else{
			executor.shutdown();
		}
		
		finished = true;
		
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setPayrolls(Collection<Payroll> payrolls) {
		// This appends to the list, so two calls leave both collections in it.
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
		
		// Observers are notified in the order they were attached, and the same loop is used by the
		// other notify methods.
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		
		while(ite.hasNext()){			
			ite.next().updateTime(ms);
		}
		
		ite = null;			
		
	}

	@Override
	public void notifyObserversTextStatus(String newStatus) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		while(ite.hasNext()){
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
		
		while(ite.hasNext()){
			ite.next().updateQtd(qtd);
		}
		
		ite = null;
		
	}

	@Override
	public void notifyObserversStage(int stage) {
		Iterator<PayrollAnalyserObserver> ite = observers.iterator();
		
		while(ite.hasNext()){
			ite.next().updateStage(stage);
		}
		
		ite = null;
		
	}

	@Override
	public void setParams(PayrollCalcParams params) {
		this.params = params;		
	}

	@Override
	public CallableWarningProcessor getNext() {
		return next;
	}

}
