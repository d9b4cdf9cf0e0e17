/*
 * Checks each queued payroll for overtime events whose value differs from the same event's value
 * one month earlier for the same company, employee and payroll type, and attaches an
 * HTML-formatted warning to the payroll when they differ. run() opens a JapeSession, a JDBC
 * session and a ContextoFolha, then walks the list filled by setPayrolls. Its finally block
 * releases these and calls callNext, which hands the same list to the next processor on the shared
 * executor or shuts the executor down. Observers get a status text at the start and the elapsed
 * time for each payroll.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Avisa o usuário caso exista diferença nos valores de HORAS EXTRAS, caso o evento esteja marcado como HORAS EXTRAS na INFCOMPLRAIS2 do evento.
 * @category Chain of Responsibility | Facade | Observer
 * */
public class AvisoDifHorasExtras implements CallableWarningProcessor {

	/**
	 * Shared by parseDate and the REFERENCIA query parameter, so reference dates are read and
	 * written as dd/MM/yyyy.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * setPayrolls appends to this list and callNext passes the same list on, so errors added to
	 * payrolls here remain visible to later processors.
	 */
	private ArrayList<Payroll> payrolls;
	private CallableWarningProcessor next = null;
	private ExecutorService executor;
	/**
	 * Set only by callNext, after the hand-off or the executor shutdown.
	 */
	private boolean finished = false;

	private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<PayrollAnalyserObserver>(1);

	/**
	 * Construtor padrão. Inicializa o atributo payrolls com capacidade inicial de 100 posições.
	 * */
	public AvisoDifHorasExtras(CallableWarningProcessor next, ExecutorService executor){
		// A null next makes callNext shut the executor down instead of submitting another
		// processor.
		this.next = next;
		this.executor = executor;
		this.payrolls = new ArrayList<Payroll>(100);
	}

	/**
	 * Ponto inicial para executar a thread do processo.
	 * */
	public void run() {
		this.notifyObserversTextStatus("Analise de Diferença de Horas Extras");

		Iterator<Payroll> ite = payrolls.iterator();
		FolhaExceptionData result = null;
		Payroll payroll;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ContextoFolha ctx = new ContextoFolha();

		BigDecimal codEmp = null, codFunc = null;
		Timestamp dataRef = null;
		String tipFolha = null;
		NativeSql sql = null;
		ResultSet resultSet = null;

		// Opens the Jape session, then the JDBC session, then makes the context current; finally
		// closes them in that order and destroys the context.
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			ctx.makeCurrent();

			while(ite.hasNext()){
				payroll = ite.next();
				codEmp = payroll.getCodEmp();
				codFunc = payroll.getCodFunc();
				// parseDate returns 0 for unparseable text, so a malformed DatRef is treated as
				// the epoch instant and the previous month is computed from it.
				dataRef = new Timestamp(parseDate(payroll.getDatRef()));
				tipFolha = payroll.getTipFolha();

				Timestamp dataRefAnt = this.getMonthAnterior(dataRef);

				trace("Starting analysis of " + codEmp + " : " + codFunc);
				long init = System.currentTimeMillis();
				boolean hasError = false;

				StringBuilder strBuilder = null;
				sql = new NativeSql(jdbc);

				// Existence check: only payrolls that also have a TFPBAS row for the previous
				// reference are compared; otherwise nothing is recorded for this payroll.
				sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				// Bound here as dd/MM/yyyy text, while the finder below binds the same reference
				// as a Timestamp.
				sql.setNamedParameter("REFERENCIA", sdf.format(dataRefAnt));

				resultSet = sql.executeQuery();

				if(resultSet.next()){
					AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();
					List<PayrollItem> eventos = payroll.getEventos();
					PayrollItem evento;
					DynamicVO eventoVo, eventoAntVo;
					BigDecimal valorAtual;
					BigDecimal valorAnt;

					// Each event's definition is loaded from EventosPessoal by its code to read
					// the INFCOMPLRAIS2 flag.
					for(int i = 0; i < eventos.size(); i++){
						evento = eventos.get(i);
						eventoVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", new Object[]{evento.getCodEve()});
						BigDecimal infComplRais = eventoVo.asBigDecimal("INFCOMPLRAIS2");

						// Only events whose INFCOMPLRAIS2 equals one are compared; any other
						// value, or null, skips the event.
						if(infComplRais != null && infComplRais.equals(BigDecimal.ONE)){
							// Company, employee, payroll type and event code are concatenated into
							// the finder text; only REFERENCIA is passed as a bound parameter.
							strBuilder = new StringBuilder();
							strBuilder.append("this.CODEMP = ");
							strBuilder.append(codEmp);
							strBuilder.append(" AND this.CODFUNC = ");
							strBuilder.append(codFunc);
							strBuilder.append(" AND this.TIPFOLHA = '");
							strBuilder.append(tipFolha);
							strBuilder.append("' AND this.REFERENCIA = ? AND this.CODEVENTO = ");
							strBuilder.append(evento.getCodEve());

							Collection<DynamicVO> eventoAntCollection = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventosFolhaTeste", strBuilder.toString(), new Object[]{dataRefAnt}));

							// With no previous-month row, the event produces no warning.
							if(eventoAntCollection == null || eventoAntCollection.isEmpty()){
								continue;
							}

							Iterator<DynamicVO> iteEventos = eventoAntCollection.iterator();

							// Each previous-month row is compared on its own, so several rows for
							// one event can add several entries.
							while(iteEventos.hasNext()){
								eventoAntVo = iteEventos.next();
								valorAtual = evento.getValEve();
								valorAnt = eventoAntVo.asBigDecimal("VLREVENTO");

								if(valorAnt.equals(valorAtual)) continue;

								// The heading and the outer list are emitted once per payroll, on
								// the first difference found.
								if(!hasError){
									htmlBuilder.addText("Foram encontradas #diferenças de valores# ~desta referência~ em relação à *referência passada* para os seguintes eventos de *Hora Extra*:");
									htmlBuilder.createList();
								}

								hasError = true;

								strBuilder = new StringBuilder();
								strBuilder.append("O evento *");
								strBuilder.append(evento.getCodEve());
								strBuilder.append(" - ");
								strBuilder.append(evento.getDescEve());
								strBuilder.append("* é ");
								// Relative change is measured against the current value (or the
								// previous value when the current one is zero), rounded
								// to two places before scaling and shown unsigned. For example,
								// previous 90.00 and current 120.00 give (120 - 90) / 120 = 0.25,
								// shown as 25.00.
								BigDecimal percent = ((valorAtual.subtract(valorAnt)).divide(valorAtual.signum() != 0 ? valorAtual : (valorAnt.signum() != 0 ? valorAnt : BigDecimal.ONE), 2, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(100)).abs();
								// A decrease is wrapped in # and an increase in @, both around the
								// percentage and around the word menor or maior.
								strBuilder.append(valorAnt.compareTo(valorAtual) > 0 ? "#" : "@");
								strBuilder.append(percent);
								strBuilder.append(valorAnt.compareTo(valorAtual) > 0 ? "%# " : "%@ ");
								strBuilder.append(valorAnt.compareTo(valorAtual) > 0 ? "#menor#" : "@maior@");
								strBuilder.append(" em relação à referência passada.");

								htmlBuilder.addListItem(strBuilder.toString());
								htmlBuilder.createList();

								strBuilder = new StringBuilder();
								strBuilder.append("Referência passada: *R$ ");
								// Rounded to two places, with a comma as the decimal separator,
								// e.g. 90.5 becomes "90,50".
								strBuilder.append((valorAnt).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","));
								strBuilder.append("*");

								htmlBuilder.addListItem(strBuilder.toString());

								strBuilder = new StringBuilder();
								strBuilder.append("Referência atual: ~R$ ");
								strBuilder.append((valorAtual).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","));
								strBuilder.append("~");

								htmlBuilder.addListItem(strBuilder.toString());

								strBuilder = new StringBuilder();

								// The amount is always shown as larger minus smaller; only the
								// marker shows the direction, e.g. previous 120 and current 90
								// gives #R$ 30,00#.
								if(valorAnt.compareTo(valorAtual) < 0){
									strBuilder.append("Diferença: @R$ ");
									strBuilder.append(((valorAtual.subtract(valorAnt)).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ",")));
									strBuilder.append("@");
								}else{
									strBuilder.append("Diferença: #R$ ");
									strBuilder.append(((valorAnt.subtract(valorAtual)).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ",")));
									strBuilder.append("#");
								}

								htmlBuilder.addListItem(strBuilder.toString());
								htmlBuilder.closeList();
							}
						}
					}

					// Closes the outer list; every difference found for this payroll goes into
					// this single FolhaExceptionData.
					if(hasError){
						htmlBuilder.closeList();
						result = new FolhaExceptionData();
						result.setCodEmp(codEmp);
						result.setCodFunc(codFunc);
						result.setErrorCode(8);
						result.setErrorType(2);
						// The problem text is taken from aviso_ind at the same index as the error
						// code.
						result.setProblem(FolhaErrosAvisos.aviso_ind.get(8));
						result.setReferencia(new Timestamp(parseDate(payroll.getDatRef())));
						result.setTipFolha(payroll.getTipFolha());
						result.setCodana(null);
						result.setSTrace(htmlBuilder.toString());
						result.setParams(payroll.getParams());
						payroll.addErro(result);
						payroll.setStatus(new BigDecimal(4));
					}
				}

				// Released after each payroll, because a new NativeSql is created on every pass.
				if(sql != null){
					NativeSql.releaseResources(sql);
					sql = null;
				}

				if(resultSet != null){
					resultSet.close();
					resultSet = null;
				}

				// Reports the time spent on this payroll, including payrolls that produced no
				// warning.
				notifyObserversTime(System.currentTimeMillis() - init);
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}finally{
			JdbcWrapper.closeSession(jdbc);

			JapeSession.close(hnd);
			jdbc = null;

			// Handled separately so that a failure here does not stop callNext below.
			try{
				ctx.destroyContext();
			}catch(Exception e){
				e.printStackTrace();
			}

			ctx = null;

			// Called from finally so the chain continues even when the analysis failed.
			this.callNext();
		}
	}

	/**
	 * Retorna o mês anterior do atributo parâmetro. 
	 * @param agora Data de referência de partida
	 * @return Timestamp A referência anterior
	 * */
	private Timestamp getMonthAnterior(Timestamp agora){
		// Subtracting a month with GregorianCalendar clamps the day, e.g. day 31 of a month whose
		// previous month has 30 days becomes day 30.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(agora.getTime());
		cal.add(Calendar.MONTH, -1);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Realiza o parse da referência usando o SimpleDateFormat da classe.
	 * @param input data de referência para ser realizado o parse.
	 * @return Long Referência parseada.
	 * */
	private long parseDate(String input) {
		try {
			return sdf.parse(input).getTime();
		} catch (ParseException pe) {
			// The caller gets 0 instead of an exception.
			System.out.println("Failed to parse " + input + "\n" + pe.getMessage());
			return 0;
		}
	}

	/**
	 * Imprime um input no console do servidor.
	 * */
	private void trace(String input) {
		System.out.println("[AvisoDifHorasExtras]" + "[" + Thread.currentThread().getName() + "]" + input);
	}

	/**
	 * Ponto de entrado do padrão Chain of Responsibility.
	 * */
	public void setNext(CallableWarningProcessor next) {
		this.next = next;
	}

	/**
	 * Repassa os payrolls ao próximo aviso da cadeia ou, se não houver próximo, encerra o executor.
	 * */
	public void callNext() {
		// The next processor receives this same list and runs as a new task on the shared
		// executor.
		if(next != null){
			this.next.setPayrolls(payrolls);
			executor.submit(this.next);
		}else{
			executor.shutdown();
		}
		this.finished = true;
	}

	/**
	 * Verifica se o processo está finalizado
	 * @return True - Se o processo já terminou caso contrário False
	 * */
	public boolean isFinished() {
		return this.finished;
	}

	/**
	 * Adiciona os payrolls informados aos já existentes.
	 * */
	public void setPayrolls(Collection<Payroll> payrolls) {
		// Appends rather than replaces, so repeated calls accumulate payrolls, and duplicates are
		// analysed twice.
		this.payrolls.addAll(payrolls);
	}

	public void attach(PayrollAnalyserObserver observer) {
		this.observers.add(observer);
	}

	public void detach(PayrollAnalyserObserver observer) {
		this.observers.remove(observer);
	}

	/**
	 * Observers are notified in the order they were attached.
	 */
	public void notifyObserversTime(long ms) {
		Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

		while(ite.hasNext()){
			ite.next().updateTime(ms);
		}

		ite = null;
	}

	public void notifyObserversTextStatus(String newStatus) {
		Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

		while(ite.hasNext()){
			ite.next().updateTextStatus(newStatus);
		}

		ite = null;
	}

	/**
	 * A no-op; this warning reads its data from each payroll rather than from calculation
	 * parameters.
	 */
	public void setParams(PayrollCalcParams params) {
		// Este método subscreve o definido pelo pai. Porém, não será utilizado, pois esse tipo de aviso não carece
		// de parâmetros. 
		return;
	}

	@Override
	public void attach(Collection<PayrollAnalyserObserver> observers) {
		// Appends the whole collection after any observers that are already attached.
		this.observers.addAll(observers);	
	}

	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

		while(ite.hasNext()){
			ite.next().updateQtd(qtd);
		}

		ite = null;
	}

	@Override
	public void notifyObserversStage(int stage) {
		Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

		while(ite.hasNext()){
			ite.next().updateStage(stage);
		}

		ite = null;
	}

	@Override
	public CallableWarningProcessor getNext() {
		return this.next;
	}
}
