/*
 * Integrates one employee's payroll amounts into the financial module as a Callable. call() opens
 * the shared JdbcWrapper, refuses work that already carries a NUFIN, loads the employee's latest
 * cost-split rows from TFPRTF and hands off to persist(). Inside JapeSession.execWithAutonomousTX,
 * persist() inserts TGFFIN rows and, when the amount is split over more than one destination,
 * RateioRecDesp rows. The amount and destinations depend on flags set by the chosen constructor
 * and the optional setters: full payroll by net salary, selected events, advance movements,
 * pension events, collection guides, benefits or a single combined launch. setNUFIN and setConf
 * must be called before call(), because persist and its helpers read the wizard settings from conf
 * and the NUFIN; every helper shares this.jdbc and the fields filled by the constructors, and the
 * outcome is gathered in the IntegrationFINResult that call() returns.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.rateio.exceptions.FuncSemEventoException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each instance carries the state of one integration: the constructors and setters fill the fields
 * below, and call() and its helpers read them.
 */
public class RateioPayroll implements Callable<IntegrationFINResult> {
	// Rateios do funcionario
	public List<Rateio> rateios;
	// NUFIN a ser criado
	private BigDecimal nufin;
	// Codigo do funcionario atual
	private BigDecimal codFunc;
	// Codido da empresa
	private BigDecimal codEmp;
	// Codigo do parceiro
	private BigDecimal codParc;
	// data de referencia
	private Timestamp dtRef;
	// Tipo de folha atual
	private String tipFolha;
	// Sequencia da folha
	private BigDecimal seqFolha;
	// Salario liquido a ser pago
	private double salLiq;
	// Codigo de centro de custo do financeiro unico
	private BigDecimal codCenCus;
	// Define se o financeiro é do tipo de lancamento unico, por rompimento de remessa
	private boolean lancUnico;
	// Define o historico do lancamento do financeiro unico
	private String historicoUnico;
	// Classe que contem as informacoes definidas no assistente no modelo da tela
	private FinanceiroConf conf;
	// Variavel que define qual o tipo de guia de recolhimento a ser atualizada
	private String tipoGuia = "";
	// Boolean que define se o financeiro e de guia de recolhimento
	private boolean integracaoDeGuia = false;
	// Variavel que define o total do financeiro de guia de recolhimento
	private float totalGuia;
	// Boolean que define se o financeiro é de lançamento de benefício
	private boolean integracaoDeBeneficio = false;
	// Wrapper do JDBC que sera usado nas pesquisas
	private JdbcWrapper jdbc;
	// Resultado do valor de integracao
	private IntegrationFINResult result;
	// Auxiliar de excecoes no momento de persistir
	private Exception exc_aux = null;
	// Lista de codigos de eventos a serem integrados
	private String eventosString = "";
	// Define se as notas serao integradas por evento
	private boolean integracaoPorEvento = false;
	// Define se o parceiro e de pensao deve ser usado
	private boolean useCodParcPens = false;
	// Define se o financeiro sera integrado por movimento
	private boolean adiantaMov = false;
	// Lista de eventos a ser integrados
	private String movList;
	// Sequencia atual do movimento
	private int sequenciaMov;
	// Valor do desdobramento do financeiro
	BigDecimal vlrDesdobramento = BigDecimal.ZERO;
	
	/**
	 * Pension events to integrate; in the pension branch of persist each entry becomes its own
	 * TGFFIN row with its own consecutive NUFIN. The list stays empty unless the pension
	 * constructor supplied one, so getQtdEventosPensao returns 0 for the other constructors.
	 */
	List<EventoPensao> eventosPensaoGeral = new ArrayList<EventoPensao>();
	
	/**
	 * Filled by persist with one entry per pension event, pairing its event code and sequence with
	 * the NUFIN used for it; call() hands the list to the result.
	 */
	List<EventoPensaoResult> evtPensaoResult = new ArrayList<EventoPensaoResult>(); 
	
	// Mensagem de erro nofin (Quando já existe)
	private String hasNufinErroMsg;

	/**
	 * Per-event constructor: collects the CODEVENTO of each JSON object into the comma-separated
	 * eventosString that the IN clauses of the event queries embed, so objects with codes 101 and
	 * 205 give "101,205". The same list is stored on the result, and the run is marked as per
	 * event, so hasNufin checks TFPFOL and persist sums the selected events.
	 */
	public RateioPayroll(BigDecimal codFunc, BigDecimal codEmp, BigDecimal codParc, Timestamp dtRef, String tipFolha, double salLiq, JsonArray eventos, BigDecimal seqFolha) throws Exception {
		this.salLiq = salLiq;
		this.tipFolha = tipFolha;
		this.codParc = codParc;
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.seqFolha = seqFolha;

		for (JsonElement jsonE : eventos) {
			JsonObject evt = jsonE.getAsJsonObject();
			BigDecimal codEvt = JsonUtils.getBigDecimal(evt, "CODEVENTO");
			// The comma goes only before the second and later codes, so an empty array leaves
			// eventosString empty.
			if (!"".equals(this.eventosString))
				this.eventosString += ",";
			this.eventosString += codEvt.toString();
		}
		this.integracaoPorEvento = true;
		this.lancUnico = false;
		this.result = new IntegrationFINResult();
		this.result.setListaEventos(this.eventosString); 
	}

	/**
	 * Pension constructor: net salary and partner are zeroed because each pension event carries
	 * its own value and partner (getValor, getCodParcPens), which persist uses row by row.
	 */
	public RateioPayroll(BigDecimal codFunc, BigDecimal codEmp, Timestamp dtRef, String tipFolha,
			List<EventoPensao> eventosPensao, BigDecimal seqFolha) throws Exception {

		this.tipFolha = tipFolha;
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.seqFolha = seqFolha;
		BigDecimal codEvtItem;
		
		for (EventoPensao dadosEvtPensao : eventosPensao) {
			
			codEvtItem = dadosEvtPensao.getCodEvento();

			if (!"".equals(this.eventosString))
				this.eventosString += ",";
			
			this.eventosString += codEvtItem.toString();
		}

		this.salLiq = 0;
		this.codParc = BigDecimal.ZERO;
		this.integracaoPorEvento = true;
		this.useCodParcPens = true;
		this.lancUnico = false;
		this.integracaoDeGuia = false;
		this.eventosPensaoGeral = eventosPensao;
		
		this.result = new IntegrationFINResult();
		this.result.setListaEventos(this.eventosString);
	}
	
	
	/**
	 * Guide-by-event constructor: the raw code list goes through listaCodigos, which parses each
	 * code as a number and rebuilds the list, so a non-numeric code throws NumberFormatException
	 * here.
	 */
	public RateioPayroll(BigDecimal codFunc, BigDecimal codEmp, BigDecimal codParc, Timestamp dtRef, String tipFolha, float salLiq, String eventos, boolean integracaoDeGuia, BigDecimal seqFolha) throws Exception {
		this.salLiq = salLiq;
		this.tipFolha = tipFolha;
		this.codParc = codParc;
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.eventosString = listaCodigos(eventos);
		this.integracaoPorEvento = true;
		this.lancUnico = false;
		this.integracaoDeGuia = integracaoDeGuia;
		this.seqFolha = seqFolha;

		this.result = new IntegrationFINResult();
		this.result.setListaEventos(this.eventosString); 
	}

	/**
	 * Guide-total constructor: the guide total also becomes salLiq, so the zero check in call()
	 * ends the run for a guide whose total is 0. call() runs the existing-NUFIN check only when
	 * tipoGuia is null or empty.
	 */
	public RateioPayroll(BigDecimal codFunc, BigDecimal codEmp, float totalGuia, String tipFolha, Timestamp dtRef, String tipoGuia, boolean integracaoDeGuia, BigDecimal seqFolha) throws Exception {
		this.codParc = BigDecimal.valueOf(0);
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.totalGuia = totalGuia;
		this.salLiq = totalGuia;
		this.tipFolha = tipFolha;
		this.dtRef = dtRef;
		this.integracaoPorEvento = false;
		this.lancUnico = false;
		this.integracaoDeGuia = integracaoDeGuia;
		this.tipoGuia = tipoGuia;
		this.seqFolha = seqFolha;
		
		this.result = new IntegrationFINResult();
	}

	/**
	 * Full-payroll constructor: with no event list, loadEvents takes its first branch and hasNufin
	 * checks the TFPBAS row of the payroll itself.
	 */
	public RateioPayroll(BigDecimal codFunc, BigDecimal codEmp, BigDecimal codParc, Timestamp dtRef, String tipFolha, double salLiq, BigDecimal seqFolha) throws Exception {
		this.salLiq = salLiq;
		this.tipFolha = tipFolha;
		this.codParc = codParc;
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.seqFolha = seqFolha;
		this.lancUnico = false;

		this.result = new IntegrationFINResult();
	}
	
	/**
	 * Turns the instance into a single combined launch: partner, cost centre (zero when null) and
	 * history come from the caller, and persist writes no RateioRecDesp rows for it.
	 */
	public void setAsLancUnico(BigDecimal codParcUnico, double salLiq, BigDecimal codCenCus, String historicoUnico) throws Exception {
		this.codParc = codParcUnico;
		this.codCenCus = codCenCus == null ? BigDecimal.ZERO : codCenCus;
		this.historicoUnico = historicoUnico;
		this.lancUnico = true;
		// A fresh result replaces the current one, so an event list stored on the old result by a
		// constructor is not carried over. setPercentage receives the previous salLiq before the
		// next line overwrites it, so these two lines must keep their order.
		this.result = new IntegrationFINResult();
		this.result.setPercentage(this.salLiq, salLiq);
		this.salLiq = salLiq;
	}
	
	/**
	 * Switches to advance-movement integration: the event codes come from the FPADSALARIAL
	 * parameter as text and are embedded in the TFPMOV IN clauses, and a mov_seq of -1 means the
	 * queries do not filter by SEQUENCIA. Passing false only clears adiantaMov and leaves
	 * integracaoPorEvento unchanged.
	 */
	public void setEhAdiantaMov(boolean ehMov, int mov_seq) throws Exception {
		if(ehMov) {
			this.movList = String.valueOf(FolhaUtils.getParameterByKey("FPADSALARIAL"));
			this.integracaoPorEvento = true;
			this.sequenciaMov = mov_seq;
			this.adiantaMov = true;
		} else {
			this.adiantaMov = false;
		}
	}

	/**
	 * Setta o NUFIN para a classe
	 * @param nufin : Númro único do financeiro
	 */
	public void setNUFIN(BigDecimal nufin) {
		this.nufin = nufin;
	}

	/**
	 * Setta o modelo do assistente para a classe
	 * @param conf : Modelo do assistente do financeiro
	 */
	public void setConf(FinanceiroConf conf) {
		this.conf = conf;
	}

	@Override
	public IntegrationFINResult call() throws Exception {
		// Any connection left from an earlier call is closed before a new one is opened; every
		// helper below uses this.jdbc.
		DBUtils.closeConnections(this.jdbc);
		this.jdbc = DBUtils.openConnection();

		this.result.SetPKs(this.codFunc, this.codEmp, this.dtRef, this.tipFolha, this.nufin, this.seqFolha);

		// The existing-NUFIN query runs only when tipoGuia is null or empty; short-circuiting
		// skips it otherwise. It runs before the try, so an exception from it reaches the caller
		// without the TGFFIN rollback.
		boolean hasNufin = (this.tipoGuia == null || "".equals(this.tipoGuia)) && hasNufin();
		long start = System.currentTimeMillis();
		try {
			// First load rateios from employee
			this.rateios = searchRateiosEmployee(this.jdbc, this.codEmp, this.codFunc, this.dtRef);

			// Returning here keeps persist from writing a TGFFIN row for work that is already
			// integrated; the message is the one hasNufin left in hasNufinErroMsg.
			if (hasNufin) {
				JdbcWrapper.closeSession(this.jdbc);
				return this.result.setFailure(hasNufinErroMsg);
			}

			// If salLiq is 0 and it is not an event integration, the integration is ignored
			if (salLiq == 0 && !integracaoPorEvento) {
				// Only full-payroll and guide-total runs stop on a zero net salary; event-based
				// runs go on because their amount is summed from the events in persist. Except for
				// benefits, the result is still marked ready for closing.
				JdbcWrapper.closeSession(this.jdbc);
				if (!this.integracaoDeBeneficio)
					this.result.marcaProntaFechamento();
				return this.result.setFailure("Salario liquido iguala 0, folha não será integrada!");
			}

			// Persist NUFIN, TGFFIN and RateioRecDesp
			this.result.setRateio(persist());
			
			// The pension results are filled while persist runs, so this line has to follow it.
			this.result.setEventoPensaoResultList(evtPensaoResult);

			// Update TFPBAS
			if (!"GPS".contains(this.tipoGuia) && !lancUnico) {
				if (!"".equals(this.tipoGuia))
					this.result.setTipoGuia(this.tipoGuia);
				if (!this.integracaoDeBeneficio)
					this.result.updateTFPBAS();
			}
		} catch (Exception e) {
			// Any failure deletes the TGFFIN row with the current NUFIN through deleteTGFFIN; if
			// that delete also fails, both messages are joined into one failure instead of
			// returning the original exception.
			try {
				// Se ocorrer qualquer erro ele apagara o financeiro que esta sendo integrado
				deleteTGFFIN();
			} catch (Exception e2) {
				StringBuilder builder = new StringBuilder();
				builder.append("Ocorreu um erro ao tentar fazer a integração financeira e outro durante o rollback\n");
				builder.append("Erro durante a integração (").append(e.getMessage()).append(")\n");
				builder.append(" Erro durante o rollback (").append(e2.getMessage()).append(")");
				return this.result.setFailure(builder.toString());
			}
			return this.result.setException(e);
		} finally {
			// The connection is also closed after the early returns above, which first closed the
			// session.
			DBUtils.closeConnections(this.jdbc);
		}
		// elapsed covers loading the rateios and persisting, not the NUFIN check, because start is
		// taken after it.
		long elapsed = System.currentTimeMillis() - start;

		this.result.setAdiantamentoMovInfo(adiantaMov, sequenciaMov);
		
		if (this.lancUnico) {
			this.result.setMessage("NUFIN(" + this.nufin.toString() + ") " +
					": Rateios = " + this.rateios.size() + " | persisted in " + elapsed + "ms");

		} else {
			this.result.setMessage("NUFIN(" + this.nufin.toString() + ") " +
					"Funcionario " + this.codFunc.toString() + ": Rateios = " + this.rateios.size() + " | persisted in " + elapsed + "ms");
		}
		return this.result;
	}

	/**
	 * Runs the whole write through JapeSession.execWithAutonomousTX and returns the split it
	 * computed, which stays empty in the pension branch. An exception raised in the body is kept
	 * in exc_aux and rethrown by the outer catch, so the caller receives the body's own exception.
	 */
	private List<RateioData> persist() throws Exception { // Vai salvar as informações do NUFIN no TGFFIN
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			return (List<RateioData>) JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

				@Override
				public Object run() throws Exception {
					FinanceiroHelper helper = new FinanceiroHelper();
					NativeSql sql = null;
					try {
						final EntityFacade entity = EntityFacadeFactory.getDWFFacade();

						sql = new NativeSql(RateioPayroll.this.jdbc);
						// The INSERT text is built once; createTGFFIN only rebinds the named
						// parameters and executes it, and the pension loop relies on this to
						// insert several rows with one statement.
						sql.setReuseStatements(true);
						sql.appendSql("INSERT INTO TGFFIN (");
						sql.appendSql(
								"NUFIN, CODFUNC, CODEMP, CODPARC, NUMNOTA, VLRDESDOB, ");
						sql.appendSql(
								"RATEADO, CODUSU, DTNEG, DTVENC, DTENTSAI, DTVENCINIC, ");
						sql.appendSql(
								"DHMOV, DTALTER, CODNAT, CODPROJ, CODCENCUS, CODTIPTIT, HISTORICO, TIPMARCCHEQ, ");
						sql.appendSql("CODCTABCOINT, CODBCO, CODTIPOPER, DHTIPOPER, ");
						sql.appendSql("ORIGEM, RECDESP, DESDOBRAMENTO, DESDOBDUPL, NUMDUPL");
						sql.appendSql(") VALUES (");
						sql.appendSql(
								":NUFIN, :CODFUNC, :CODEMP, :CODPARC, :NUMNOTA, :VLRDESDOB, ");
						sql.appendSql(
								":RATEADO, :CODUSU, :DTNEG, :DTVENC, :DTENTSAI, :DTVENCINIC, ");
						sql.appendSql(
								":DHMOV, :DTALTER, :CODNAT, :CODPROJ, :CODCENCUS, :CODTIPTIT, :HISTORICO, :TIPMARCCHEQ, ");
						sql.appendSql(":CODCTABCOINT, :CODBCO, :CODTIPOPER, :DHTIPOPER, ");
						sql.appendSql(":ORIGEM, :RECDESP, :DESDOBRAMENTO, :DESDOBDUPL, :NUMDUPL");
						sql.appendSql(")");

						// temRateio is true when at least one employee rateio has a nonzero
						// percentage; it decides between building a split from the events and
						// merging the events with the employee's split.
						boolean temRateio = hasRateio();
						boolean ignoreEmpCenCus = helper.getUtilCenCus(RateioPayroll.this.codEmp);
						
						// Starting cost centre: the company's, resolved from the wizard's cost
						// centre, or for a single launch the one given to setAsLancUnico.
						BigDecimal finalCodCenCus = !RateioPayroll.this.lancUnico ? helper.getCodCenCusEmpresa(RateioPayroll.this.codEmp, RateioPayroll.this.conf.codCenCus) : RateioPayroll.this.codCenCus;
						
						// With no active employee split, or when the helper reports that the
						// company cost centre is to be ignored, a nonzero department cost centre
						// of the employee replaces it; null or zero keeps the earlier choice.
						if (!temRateio || ignoreEmpCenCus) {
							BigDecimal codCenCusDep = helper.getCodCenCusDep(RateioPayroll.this.codEmp,
									RateioPayroll.this.codFunc);
							if (codCenCusDep != null && BigDecimal.ZERO.compareTo(codCenCusDep) != 0)
								finalCodCenCus = codCenCusDep;
						}
						// A single launch may go on without a cost centre; every other integration
						// stops here.
						if (finalCodCenCus == null && !RateioPayroll.this.lancUnico) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01090",
									new Exception("Centro de Resultado da empresa não preenchido"));
						}
						
						// A partner is required for single launches and for wizards set to use the
						// employee's partner; null and zero both count as no partner.
						if ((RateioPayroll.this.lancUnico || RateioPayroll.this.conf.useFuncParc) && !RateioPayroll.this.codParcValido(RateioPayroll.this.codParc)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01091", new Exception("Parceiro não atribuido"));
						}
						// Event and movement runs first confirm that the employee has matching
						// rows, raising FuncSemEventoException otherwise, and then sum their
						// amount into vlrDesdobramento. This must happen before the loaders run,
						// since they pass vlrDesdobramento to every event. With the wizard's
						// pension option the amount comes from each pension event instead.
						if (RateioPayroll.this.integracaoPorEvento) {
							if (!RateioPayroll.this.conf.useCodParcPens) {
								if (RateioPayroll.this.adiantaMov && !RateioPayroll.this.possuiMovimento())
									throw (FuncSemEventoException) SKError.registry(TSLevel.ERROR, "PES_E01092", new FuncSemEventoException());
								if (!RateioPayroll.this.adiantaMov && !RateioPayroll.this.possuiEventos())
									throw (FuncSemEventoException) SKError.registry(TSLevel.ERROR, "PES_E01092", new FuncSemEventoException());
								
								RateioPayroll.this.vlrDesdobramento = RateioPayroll.this.getVlrDesdobramento();
							}
						} else if (RateioPayroll.this.integracaoDeGuia) {
							if ("FGTS_INDIVIDUAL".equals(RateioPayroll.this.tipoGuia))
								RateioPayroll.this.vlrDesdobramento = BigDecimal.valueOf(RateioPayroll.this.totalGuia).setScale(2, RoundingMode.HALF_EVEN);
						} else {
							// The net salary is converted through its decimal string and
							// then rounded to cents.
							RateioPayroll.this.vlrDesdobramento = BigDecimal.valueOf(RateioPayroll.this.salLiq).setScale(2, RoundingMode.HALF_EVEN);
						}

						// Split selection: guides, benefits and the other non-pension runs each
						// choose between building a split from scratch, when there is no active
						// employee rateio, and merging with the employee's rateios; the wizard's
						// pension option leaves the list empty.
						List<RateioData> rateioResult = new ArrayList<RateioData>();			
						if (RateioPayroll.this.integracaoDeGuia) {
							if (!temRateio) // Quando o funcionário não possui rateio e a integração é de guia, ele
											// usa o centro de resultado final com 100%
								rateioResult = RateioPayroll.this.buildRateiosGuia(finalCodCenCus);
							else
								rateioResult = RateioPayroll.this.mergeRateiosGuia();
						} else if (RateioPayroll.this.integracaoDeBeneficio) {
							// Integração de benefícios
							List<EventoFinanceiro> eventos = RateioPayroll.this.loadMovimentosBeneficios();
							if (!temRateio) { // Quando o funcionário não possui
												// rateio listado ele vai rachar os valores
												// entre diferentes CC
								rateioResult = RateioPayroll.this.buildRateios(finalCodCenCus, eventos);
							} else { // Havendo um rateio o valor é somado os
										// percentuais sendo gerado no final 1 único valor para cada NUFIN
								rateioResult = RateioPayroll.this.mergeRateios(eventos);
							}
						}
						else if (!RateioPayroll.this.conf.useCodParcPens) {

							// Advance movements read TFPMOV through loadMovimentos; every other
							// case reads TFPFOL through loadEvents.
							List<EventoFinanceiro> eventos = RateioPayroll.this.adiantaMov ? RateioPayroll.this.loadMovimentos() : RateioPayroll.this.loadEvents(); // Verifica se o nó é de adiantamento.
							if (!temRateio) { // Quando o funcionário não possui
												// rateio listado ele vai rachar os valores
												// entre diferentes CC
								rateioResult = RateioPayroll.this.buildRateios(finalCodCenCus, eventos);
							} else
								// havendo um rateio o valor é somado os
								// percentuais sendo gerado no final 1 único valor para cada NUFIN
								rateioResult = RateioPayroll.this.mergeRateios(eventos);
						}

						// This method inserts no TGFFIN row for a single launch.
						if (!RateioPayroll.this.lancUnico) {
							
							if (!RateioPayroll.this.conf.useCodParcPens) {
								// Partner: the employee's when the wizard says so, else the
								// wizard's fixed partner. Document number: the wizard's for
								// benefits, otherwise the partner code when the employee partner
								// is used, else the employee code.
								BigDecimal codParcEscolhido = RateioPayroll.this.conf.useFuncParc ? RateioPayroll.this.codParc : RateioPayroll.this.conf.codParc; 
								BigDecimal numNotaEscolhido = RateioPayroll.this.integracaoDeBeneficio ? RateioPayroll.this.conf.numNota : RateioPayroll.this.conf.useFuncParc ? RateioPayroll.this.codParc : RateioPayroll.this.codFunc;
								
								// RATEADO depends on whether the split has more than one entry.
								RateioPayroll.this.createTGFFIN(sql, finalCodCenCus, rateioResult.size() > 1, RateioPayroll.this.vlrDesdobramento, codParcEscolhido, numNotaEscolhido);

							} else {
								
								// Pension branch: one row per pension event, each with the event's
								// rounded value, its pension partner and the employee code as
								// document number. The NUFIN is raised after every row, so three
								// events starting at N use N, N+1 and N+2 and leave this.nufin at
								// N+3.
								BigDecimal numNotaEscolhido = RateioPayroll.this.codFunc;
								BigDecimal valorEventoPensaoRounded;
								
								for (EventoPensao dadosEvtPensao : RateioPayroll.this.eventosPensaoGeral) {
									valorEventoPensaoRounded = RateioPayroll.round(BigDecimal.valueOf(dadosEvtPensao.getValor()));
									RateioPayroll.this.createTGFFIN(sql, finalCodCenCus, false, valorEventoPensaoRounded, dadosEvtPensao.getCodParcPens(), numNotaEscolhido);
									
									EventoPensaoResult evtPensaoResultThis = new EventoPensaoResult();
									evtPensaoResultThis.setCodEvento(dadosEvtPensao.getCodEvento());
									evtPensaoResultThis.setNufin(RateioPayroll.this.nufin);
									evtPensaoResultThis.setSequencia(dadosEvtPensao.getSequencia());
									evtPensaoResult.add(evtPensaoResultThis);
									
									RateioPayroll.this.nufin = RateioPayroll.this.nufin.add(BigDecimal.ONE);
								}
							}

						}

						// Rateios
						if (!RateioPayroll.this.lancUnico && rateioResult.size() > 1) {
							// RateioRecDesp rows are written only when the amount is split over
							// more than one destination and this is not a single launch. gambs
							// first adjusts the percentages so they add up to 100. One value
							// object serves every row because createRateio sets all its properties
							// again before each insert.
							DynamicVO rateioVO = (DynamicVO) entity.getDefaultValueObjectInstance("RateioRecDesp");
							RateioPayroll.this.gambs(rateioResult);
							for (RateioData rat : rateioResult)
								RateioPayroll.this.createRateio(rateioVO, rat);
						}

						
						return rateioResult;
					} catch (Exception ex) {
						// Kept so that the outer catch rethrows this exception itself.
						RateioPayroll.this.exc_aux = ex;
						RateioPayroll.this.exc_aux.printStackTrace();
						throw RateioPayroll.this.exc_aux;
					} finally {
						// Statement resources are released whether the body succeeded or failed.
						if (sql != null) {
							NativeSql.releaseResources(sql);
							sql = null;
						}
					}
				}
			});
		} catch (Exception e) {
			
			e.printStackTrace();
			
			// The exception stored by the body is rethrown here, not the one caught.
			throw RateioPayroll.this.exc_aux;
		} finally {
			// The session opened above is closed on every path.
			JapeSession.close(hnd);
		}

	}

	/**
	 * Number of pension events given to the pension constructor; zero for the other constructors.
	 */
	public int getQtdEventosPensao() {
		return eventosPensaoGeral.size();
	}

	/**
	 * Sums the amount to pay: for advance movements, VLRMOV of the TFPMOV rows with the
	 * FPADSALARIAL codes, limited to one sequence unless it is -1; otherwise VLREVENTO of the
	 * TFPFOL rows of the selected events and payroll type. The sum is rounded to cents with
	 * HALF_EVEN, so 1234.565 gives 1234.56 and 1234.575 gives 1234.58.
	 */
	private BigDecimal getVlrDesdobramento() throws Exception {
		BigDecimal vlrDesdobramento = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			if (this.adiantaMov) {
				sql.appendSql("SELECT SUM(VLRMOV) AS VLRDESDOBRAMENTO FROM TFPMOV ");
				sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND CODEVENTO IN (");
				sql.appendSql(this.movList);
				sql.appendSql(")");
				if (this.sequenciaMov != -1) {
					sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
					sql.setNamedParameter("SEQUENCIA", this.sequenciaMov);
				}
			} else {
				sql.appendSql("SELECT SUM(FOL.VLREVENTO) AS VLRDESDOBRAMENTO ");
				sql.appendSql("FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND TIPFOLHA LIKE :TIPFOLHA AND FOL.CODEVENTO IN (");
				sql.appendSql(this.eventosString);
				sql.appendSql(")");
			}
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			sql.setNamedParameter("TIPFOLHA", this.tipFolha);
			res = sql.executeQuery();
			if (res.next())
				vlrDesdobramento = res.getBigDecimal("VLRDESDOBRAMENTO").setScale(2, RoundingMode.HALF_EVEN);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return vlrDesdobramento;
	}

	private boolean possuiEventos() throws Exception { // Caso da integração via evento o metodo tem como finalidade verificar se o mesmo possui os eventos selecionados para a integração.
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT * FROM TFPFOL ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND TIPFOLHA LIKE :TIPFOLHA AND CODEVENTO IN (");
			sql.appendSql(this.eventosString);
			sql.appendSql(")");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			sql.setNamedParameter("TIPFOLHA", this.tipFolha);
			res = sql.executeQuery();
			// True as soon as one matching row exists; the rows themselves are not read.
			return res.next();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	private boolean possuiMovimento() throws Exception { // Caso da integração via movimento o metodo tem como finalidade verificar se o mesmo possui os eventos selecionados para a integração.
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT * FROM TFPMOV ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND ");
			sql.appendSql("CODEVENTO IN (");
			sql.appendSql(this.movList);
			sql.appendSql(")");
			// With -1, movements of every sequence in that reference are checked.
			if (this.sequenciaMov != -1) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				sql.setNamedParameter("SEQUENCIA", this.sequenciaMov);
			}
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			res = sql.executeQuery();
			return res.next();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	// Verifica se a folha, o movimento ou algum dos eventos ja possui NUFIN, montando a mensagem de erro
	private boolean hasNufin() throws Exception {
		BigDecimal big;
		BigDecimal aux;
		JapeSession.SessionHandle hnd = null;
		// Opens its own JapeSession, which the finally block below closes.
		hnd = JapeSession.open();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			// Full payroll checks the TFPBAS row of the payroll; advance movements check the
			// TFPMOV rows with the FPADSALARIAL codes; event runs check the TFPFOL rows of the
			// selected events.
			if (!this.integracaoPorEvento && !adiantaMov) {
				sql.appendSql("SELECT NUFIN FROM TFPBAS WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA");
				hasNufinErroMsg = "Folha ja integrada ao financeiro!";
			} else if (adiantaMov) {
				sql.appendSql("SELECT NUFIN, CODEVENTO FROM TFPMOV WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA ");
				sql.appendSql("AND CODEVENTO IN ("+this.movList+")");
			} else {
				sql.appendSql("SELECT NUFIN, CODEVENTO FROM TFPFOL WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA ");
				sql.appendSql("AND CODEVENTO IN (" + this.eventosString + ")");
			}
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			sql.setNamedParameter("TIPFOLHA", this.tipFolha);
			res = sql.executeQuery();
			// The first row with a non-null NUFIN decides. For movements and events the message
			// names that row's event code, so event 205 gives "O Evento de código 205 já foi
			// integrado ao financeiro".
			while (res.next()) {
				big = res.getBigDecimal("NUFIN");
				if (big != null) {
					aux = null;
					if (adiantaMov || integracaoPorEvento) {
						aux = res.getBigDecimal("CODEVENTO");
						String type = adiantaMov?"Movimento":"Evento";
						hasNufinErroMsg = "O "+type+" de código "+aux+" já foi integrado ao financeiro";
					}
					return true;
				}
			}
			
			// Nenhum NUFIN encontrado, nao ha mensagem de erro
				hasNufinErroMsg = null;
		} catch (Exception e) {
			e.getMessage();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			JapeSession.close(hnd);
		}
		return false;
	}

	/**
	 * Counts the zero percentages and reports whether any rateio is left: percentages 0, 40 and 60
	 * give true, while an empty list or all zeros give false. this.rateios must be loaded first,
	 * which call() does before persist.
	 */
	private boolean hasRateio() {
		int zeros = 0;
		for (Rateio rateio : this.rateios) {
			if (rateio.getPercentagem().compareTo(BigDecimal.ZERO) == 0)
				zeros++;
		}
		return this.rateios.size() - zeros != 0;
	}

	/**
	 * Loads amounts grouped by cost centre, nature and event type in one of three ways. Full
	 * payroll sums every event with TIPEVENTO not 0, BASELIQUIDO not N and ACUMULADOR not S,
	 * negating amounts whose TIPEVENTO is -1. Guide mode takes several payroll types through
	 * appendTipFolhaIn. Event mode keeps only the codes in eventosString.
	 */
	private List<EventoFinanceiro> loadEvents() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			List<EventoFinanceiro> eventos = new ArrayList<EventoFinanceiro>();
			sql = new NativeSql(this.jdbc);
			if (!this.integracaoPorEvento) {
				sql.appendSql("SELECT FOL.TIPEVENTO, EVE.CODCENCUS, EVE.CODNAT, ");
				sql.appendSql("\t   SUM(CASE WHEN EVE.TIPEVENTO = -1 THEN FOL.VLREVENTO*-1 ELSE FOL.VLREVENTO END) AS VLREVENTO ");
				sql.appendSql("FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql(
						"WHERE EVE.TIPEVENTO <> 0 AND EVE.BASELIQUIDO NOT LIKE 'N' AND EVE.ACUMULADOR NOT LIKE 'S' ");
				sql.appendSql(
						"    AND FOL.CODFUNC=:CODFUNC AND FOL.CODEMP=:CODEMP AND FOL.REFERENCIA=:REFERENCIA AND FOL.TIPFOLHA LIKE :TIPFOLHA ");
				sql.appendSql("GROUP BY EVE.CODCENCUS, EVE.CODNAT, FOL.TIPEVENTO");
			} else if (this.integracaoDeGuia) {
				sql.appendSql("SELECT FOL.TIPEVENTO, EVE.CODCENCUS, EVE.CODNAT, ");
				sql.appendSql("\t   SUM(FOL.VLREVENTO) AS VLREVENTO ");
				sql.appendSql("FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql(
						"WHERE FOL.CODFUNC=:CODFUNC AND FOL.CODEMP=:CODEMP AND FOL.REFERENCIA=:REFERENCIA AND FOL.TIPFOLHA IN (");
				this.appendTipFolhaIn(sql);
				sql.appendSql(")");
				sql.appendSql(" AND FOL.CODEVENTO IN (");
				sql.appendSql(this.eventosString);
				sql.appendSql(") GROUP BY EVE.CODCENCUS, EVE.CODNAT, FOL.TIPEVENTO");
			} else {
				sql.appendSql("SELECT FOL.TIPEVENTO, EVE.CODCENCUS, EVE.CODNAT, ");
				sql.appendSql("\t   SUM(FOL.VLREVENTO) AS VLREVENTO ");
				sql.appendSql("FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql(
						"WHERE FOL.CODFUNC=:CODFUNC AND FOL.CODEMP=:CODEMP AND FOL.REFERENCIA=:REFERENCIA AND FOL.TIPFOLHA LIKE :TIPFOLHA AND FOL.CODEVENTO IN (");
				sql.appendSql(this.eventosString);
				sql.appendSql(") GROUP BY EVE.CODCENCUS, EVE.CODNAT, FOL.TIPEVENTO");
			}

			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			sql.setNamedParameter("TIPFOLHA", this.tipFolha);
			res = sql.executeQuery();

			EventoFinanceiro evt;
			// When the FPNATTELAINT parameter returns Boolean.TRUE, the wizard's nature replaces
			// the event's own; the comparison is by reference.
			boolean fpNatTelaInt = FolhaUtils.getParameterByKey("FPNATTELAINT") == Boolean.TRUE;
			while (res.next()) {
				evt = new EventoFinanceiro();
				evt.codCenCus = res.getBigDecimal("CODCENCUS");
				if (fpNatTelaInt)
					evt.codNat = this.conf.codNat;
				else
					evt.codNat = res.getBigDecimal("CODNAT");

				evt.value = res.getBigDecimal("VLREVENTO");

				evt.tipEvento = res.getInt("TIPEVENTO");
				// The queried value is then passed through setValue: salLiq for full payroll and
				// the summed vlrDesdobramento for event runs, so every event of one run gets the
				// same argument.
				if (!this.integracaoPorEvento)
					evt.setValue(this.salLiq);
				else
					evt.setValue(this.vlrDesdobramento.floatValue());
				eventos.add(evt);
			}
			return eventos;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Advance-movement counterpart of loadEvents: groups the TFPMOV amounts with the FPADSALARIAL
	 * codes by cost centre, nature and event type, limited to one sequence unless it is -1, and
	 * passes vlrDesdobramento to setValue of each event.
	 */
	private List<EventoFinanceiro> loadMovimentos() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			EventoFinanceiro evt;
			List<EventoFinanceiro> eventos = new ArrayList<EventoFinanceiro>();
			boolean fpNatTelaInt = FolhaUtils.getParameterByKey("FPNATTELAINT") == Boolean.TRUE;
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT EVE.CODCENCUS, EVE.CODNAT, EVE.TIPEVENTO, ");
			sql.appendSql("\t   SUM(CASE WHEN MOV.VLRMOV = -1 THEN MOV.VLRMOV*-1 ELSE MOV.VLRMOV END) AS VLRMOV ");
			sql.appendSql("FROM TFPMOV MOV INNER JOIN TFPEVE EVE ON MOV.CODEVENTO = EVE.CODEVENTO ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA ");
			sql.appendSql("AND MOV.CODEVENTO IN (" + this.movList + ")");
			if (this.sequenciaMov != -1) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", this.sequenciaMov);
			}
			sql.appendSql(" GROUP BY EVE.CODCENCUS, EVE.CODNAT, EVE.TIPEVENTO");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);
			res = sql.executeQuery();

			while (res.next()) {
				evt = new EventoFinanceiro();
				evt.codCenCus = res.getBigDecimal("CODCENCUS");
				evt.value = res.getBigDecimal("VLRMOV");
				evt.tipEvento = res.getInt("TIPEVENTO");
				evt.setValue(this.vlrDesdobramento.floatValue());
				if (fpNatTelaInt) {
					evt.codNat = this.conf.codNat;
				} else {
					evt.codNat = res.getBigDecimal("CODNAT");
				}
				eventos.add(evt);
			}
			return eventos;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	// Buscando os movimentos do beneficio
	private List<EventoFinanceiro> loadMovimentosBeneficios() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			EventoFinanceiro evt;
			List<EventoFinanceiro> eventos = new ArrayList<EventoFinanceiro>();
			sql = new NativeSql(this.jdbc);
			// Unlike loadMovimentos, no event-code or sequence filter applies here: every movement
			// of the employee in the reference is grouped, and the nature always comes from
			// TFPEVE.
			sql.appendSql("SELECT EVE.CODCENCUS, EVE.CODNAT, EVE.TIPEVENTO, ");
			sql.appendSql("\t   SUM(CASE WHEN MOV.VLRMOV = -1 THEN MOV.VLRMOV*-1 ELSE MOV.VLRMOV END) AS VLRMOV ");
			sql.appendSql("FROM TFPMOV MOV INNER JOIN TFPEVE EVE ON MOV.CODEVENTO = EVE.CODEVENTO ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA ");
			sql.appendSql(" GROUP BY EVE.CODCENCUS, EVE.CODNAT, EVE.TIPEVENTO");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("REFERENCIA", this.dtRef);

			res = sql.executeQuery();

			while (res.next()) {
				evt = new EventoFinanceiro();
				evt.codCenCus = res.getBigDecimal("CODCENCUS");
				evt.value = res.getBigDecimal("VLRMOV");
				evt.tipEvento = res.getInt("TIPEVENTO");
				evt.setValue(this.vlrDesdobramento.floatValue());
				evt.codNat = res.getBigDecimal("CODNAT");
				eventos.add(evt);
			}
			return eventos;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	private List<RateioData> buildRateios(BigDecimal auxCodCenCus, List<EventoFinanceiro> eventos) throws Exception { // Monta um Rateio(Nat, CC, Projeto) para cada evento, usando o CC informado quando o evento nao tem CC
		List<Rateio> finalRateios = new ArrayList<Rateio>();
		for (EventoFinanceiro evento : eventos) {
			// The fallback is written back into the event object itself, so the caller's list sees
			// it as well.
			if (evento.codCenCus == null || evento.codCenCus.compareTo(BigDecimal.ZERO) == 0)
				evento.codCenCus = auxCodCenCus;
			Rateio nRateio = new Rateio();
			nRateio.setCodEmp(this.codEmp);
			nRateio.setCodFunc(this.codFunc);
			nRateio.setCodCencus(evento.codCenCus);
			nRateio.setCodNat(evento.codNat);

			// The percentage field holds whatever getValue returns for the event.
			nRateio.setPercentagem(evento.getValue());

			nRateio.setCodProj(this.conf.codProj);
			nRateio.setDhAlter(TimeUtils.getNow());
			finalRateios.add(nRateio);
		}

		/*
		 * Agrupa os rateios por natureza, centro de resultado e projeto
		 */

		RateioSortData sort = new RateioSortData();
		// Entries with the same nature, cost centre and project go into RateioSortData together,
		// and flatten returns the resulting RateioData list.
		for (Rateio rat : finalRateios)
			sort.addValue(
					rat.getCodNat(),
					rat.getCodCencus(),
					rat.getCodProj(),
					rat.getPercentagem());
		return sort.flatten();
	}

	/**
	 * Crosses every employee rateio with every event. Each pair adds the event value times the
	 * rateio percentage over 100 under the key made of the event nature, the cost centre and the
	 * rateio project. The event's cost centre wins unless it is null or zero. For example, a 60%
	 * rateio and an event value of 1500 give 0.6000 × 1500 = 900.0000.
	 */
	private List<RateioData> mergeRateios(List<EventoFinanceiro> eventos) {
		/*
		 * Agrupa os rateios por natureza, centro de resultado e projeto
		 */
		RateioSortData sort = new RateioSortData();

		// Merge both lists ( eventos & this.rateios )
		for (Rateio rateio : this.rateios) {
			for (EventoFinanceiro evt : eventos) {
				BigDecimal codCenCus = evt.codCenCus;
				if (evt.codCenCus == null || evt.codCenCus.compareTo(BigDecimal.ZERO) == 0)
					codCenCus = rateio.getCodCencus();

				// Dividing by 100 always terminates, so the unbounded divide cannot throw; the
				// quotient is then rounded to four decimals, so 33.33333 gives 0.3333333 and then
				// 0.3333.
				BigDecimal rateioPercentage = RateioPayroll.round(rateio.getPercentagem().divide(BigDecimal.valueOf(100.0)));
				BigDecimal percent = RateioPayroll.round(evt.getValue().multiply(rateioPercentage));
				
				System.out.println(
						this.codEmp + " - " + this.codFunc + ": " + 
								evt.codNat + "/" + codCenCus 
								+ "/" + rateio.getCodProj() + " => " + percent
				);			
				sort.addValue(
						evt.codNat,
						codCenCus,
						rateio.getCodProj(),
						percent);
			}
		}
		return sort.flatten();
	}

	// Rateio Guia
	private List<RateioData> buildRateiosGuia(BigDecimal codCenCus) throws Exception {
		// Builds a one-entry split: 100% to the given cost centre, with the wizard's nature and
		// project.
		List<Rateio> finalRateios = new ArrayList<Rateio>();
		RateioSortData sort = new RateioSortData();
		try {
			Rateio nRateio = new Rateio();
			nRateio.setCodEmp(this.codEmp);
			nRateio.setCodFunc(this.codFunc);
			nRateio.setCodCencus(codCenCus);
			nRateio.setCodNat(this.conf.codNat);
			nRateio.setPercentagem(BigDecimal.valueOf(100));
			nRateio.setCodProj(this.conf.codProj);
			nRateio.setDhAlter(TimeUtils.getNow());
			finalRateios.add(nRateio);

			/*
			 * Agrupa os rateios por natureza, centro de resultado e projeto
			 */
			for (Rateio rat : finalRateios) {
				sort.addValue(
						rat.getCodNat(),
						rat.getCodCencus(),
						rat.getCodProj(),
						rat.getPercentagem()
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return sort.flatten();
	}

	/**
	 * Copies the employee's rateios with their stored percentages, except that every entry takes
	 * the wizard's nature.
	 */
	private List<RateioData> mergeRateiosGuia() throws Exception {
		RateioSortData sort = new RateioSortData();
		try {

			// Usa os rateios do funcionario com a natureza do assistente
			for (Rateio rateio : this.rateios) {
				BigDecimal codCenCus = rateio.getCodCencus();
				BigDecimal percent = rateio.getPercentagem();
				System.out.println(
						this.codEmp + " - " + this.codFunc + ": " + 
								this.conf.codNat + "/" + codCenCus 
								+ "/" + rateio.getCodProj() + " => " + percent
				);
				sort.addValue(
						this.conf.codNat,
						codCenCus,
						rateio.getCodProj(),
						percent
					);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return sort.flatten();
	}
	
	/**
	 * Writes one RateioRecDesp row for the current NUFIN. The percentage is rounded to four
	 * decimals and shown with six, so 33.33335 gives 33.3334 (HALF_EVEN rounds up because 3 is
	 * odd). Entries that round to zero are skipped, so no zero-percent row is created.
	 */
	private void createRateio(DynamicVO rateioVO, RateioData rat) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal value = BigDecimal.valueOf(rat.porcentagem).setScale(4, RoundingMode.HALF_EVEN).setScale(6, RoundingMode.HALF_EVEN);

		if (value.compareTo(BigDecimal.ZERO) == 0)
			return;

		rateioVO.setProperty("ORIGEM", "F");
		rateioVO.setProperty("NUFIN", this.nufin);
		rateioVO.setProperty("CODCENCUS", rat.codCenCus);
		rateioVO.setProperty("CODPROJ", rat.codProj);
		rateioVO.setProperty("PERCRATEIO", value);
		rateioVO.setProperty("DTALTER", TimeUtils.getNow());
		rateioVO.setProperty("CODNAT", rat.codNat);
		dwfFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
	}

	/**
	 * Removes the TGFFIN row with the current NUFIN; call() uses it when the integration fails.
	 */
	private void deleteTGFFIN() throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("DELETE FROM TGFFIN WHERE NUFIN=:NUFIN");
			sql.setNamedParameter("NUFIN", this.nufin);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Busca os rateios mais recentes do funcionário com DHALTER até a data de referência
	 *
	 * @param jdbc    : wrapper para executar operações de banco
	 * @param codEmp  : empresa atual do rateio
	 * @param codFunc : Codigo do funcionario para ser buscado os rateios
	 * @param dtRef   : data do rateio
	 * @return um ArrayList de {@link Rateio}
	 * @throws Exception em caso de erro na consulta
	 */
	public static ArrayList<Rateio> searchRateiosEmployee(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT * FROM TFPRTF WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND DHALTER<=:REFERENCIA ORDER BY DHALTER DESC");

		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", dtRef);
		
		Timestamp lastDate = null;

		ResultSet res = sql.executeQuery();
		ArrayList<Rateio> rateios = new ArrayList<Rateio>();
		// Rows arrive newest first. The first row fixes lastDate, and the loop stops at the first
		// older DHALTER, so only the rows of the latest change up to the reference are kept; rows
		// at T3, T3 and T1 keep both T3 rows. With no rows, an empty list comes back.
		while (res.next()) {
			if (lastDate == null)
				lastDate = res.getTimestamp("DHALTER");
			else {
				Timestamp auxStp = res.getTimestamp("DHALTER");
				if(auxStp.before(lastDate))
					break;
			}
			
			Rateio aux = new Rateio();
			aux.setCodFunc(res.getBigDecimal("CODFUNC"));
			aux.setCodEmp(res.getBigDecimal("CODEMP"));
			aux.setCodCencus(res.getBigDecimal("CODCENCUS"));
			aux.setCodProj(res.getBigDecimal("CODPROJ"));
			aux.setCodCriterio(res.getBigDecimal("CODCRITERIO"));
			aux.setPercentagem(res.getBigDecimal("PERCRATEIO"));
			rateios.add(aux);
		}
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (res != null) {
			res.close();
			res = null;
		}
		return rateios;
	}

	/**
	 * Null and zero both count as no partner.
	 */
	private boolean codParcValido(BigDecimal codParc) {
		return codParc != null && BigDecimal.ZERO.compareTo(codParc) != 0;
	}

	/**
	 * Binds every named parameter of the INSERT built in persist and runs it once. Each row gets
	 * ORIGEM P, RECDESP -1, DESDOBDUPL FP and NUMDUPL 0, with the payroll type as DESDOBRAMENTO
	 * and the current NUFIN as its key.
	 */
	private void createTGFFIN(
			NativeSql sql,
			BigDecimal codCenCus,
			boolean hasRateio, 
			BigDecimal vlrDesdobramento, 
			BigDecimal codParc,
			BigDecimal numNota
	) throws Exception {

		try {

			sql.setNamedParameter("NUFIN", this.nufin);
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("NUMNOTA", numNota);
			sql.setNamedParameter("VLRDESDOB", vlrDesdobramento);
			// RATEADO is S only for a run that is not event based and whose split has more than
			// one entry.
			sql.setNamedParameter("RATEADO", !this.integracaoPorEvento ? hasRateio ? "S" : "N" : "N");
			sql.setNamedParameter("CODUSU", this.conf.codUsu);
			sql.setNamedParameter("DTNEG", this.conf.dtNeg);
			sql.setNamedParameter("DTVENC", this.conf.dtVenc);
			sql.setNamedParameter("DTENTSAI", this.conf.dtSaida);
			sql.setNamedParameter("DTVENCINIC", this.conf.dtSaida);
			sql.setNamedParameter("DHMOV", TimeUtils.getNow());
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODCENCUS", codCenCus);
			sql.setNamedParameter("CODNAT", this.conf.codNat);
			sql.setNamedParameter("CODPROJ", this.conf.codProj);
			sql.setNamedParameter("CODTIPTIT", this.conf.codTipTit);
			sql.setNamedParameter("HISTORICO", getHistorico());
			sql.setNamedParameter("TIPMARCCHEQ", this.conf.tipoMarCch);
			sql.setNamedParameter("CODCTABCOINT", this.conf.codTabCoint);
			sql.setNamedParameter("CODBCO", this.conf.codBco);
			sql.setNamedParameter("CODTIPOPER", this.conf.codTipoPer);
			sql.setNamedParameter("DHTIPOPER", this.conf.dhTipoPer);
			sql.setNamedParameter("DESDOBRAMENTO", this.tipFolha);
			sql.setNamedParameter("ORIGEM", "P");
			sql.setNamedParameter("RECDESP", BigDecimal.ZERO.subtract(BigDecimal.ONE));
			sql.setNamedParameter("DESDOBDUPL", "FP");
			sql.setNamedParameter("NUMDUPL", BigDecimal.ZERO);
			// A false return from executeUpdate becomes the registered error PES_E00515.
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00515",
						new Exception("Erro ao salvar registro do financeiro"));
			}
		} catch (Exception e){
			throw e;
		}
	}

	/**
	 * History text: a single launch uses its own text. Otherwise the wizard's history is used when
	 * filled, and the employee's name from TFPFUN when it is empty. Benefits always read the name
	 * and put it after the wizard's history, joined with " - ".
	 */
	private String getHistorico() throws Exception {
		ResultSet res = null;
		NativeSql sqlFunc = null;
		try {
			if (this.lancUnico)
				return this.historicoUnico;
			if (this.conf.historico == null || this.conf.historico.equals("") || this.integracaoDeBeneficio) {
				sqlFunc = new NativeSql(this.jdbc);
				sqlFunc.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sqlFunc.setNamedParameter("CODFUNC", this.codFunc);
				sqlFunc.setNamedParameter("CODEMP", this.codEmp);
				res = sqlFunc.executeQuery();
				res.next();
				return this.integracaoDeBeneficio ? this.conf.historico + " - " + res.getString("NOMEFUNC")
						: res.getString("NOMEFUNC");
			} else {
				return this.conf.historico;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlFunc != null) {
				NativeSql.releaseResources(sqlFunc);
				sqlFunc = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Rounds to four decimals with HALF_EVEN and then widens to six, which only adds zeros:
	 * 0.12345 gives 0.1234 because 4 is even, and 0.12355 gives 0.1236, shown as 0.123400 and
	 * 0.123600.
	 */
	public static BigDecimal round(BigDecimal val) {
		return val.setScale(4, RoundingMode.HALF_EVEN).setScale(6, RoundingMode.HALF_DOWN);
	}

	/**
	 * Rebuilds a comma-separated code list. Blank items are dropped, and each item is parsed as a
	 * BigDecimal and written back in plain form, so " 12, 0034 ,,7" gives "12,34,7". Null stays
	 * null, and a non-numeric item throws NumberFormatException.
	 */
	private static String listaCodigos(String codigos) {
		if (codigos == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for (String cod : codigos.split(",")) {
			String valor = cod.trim();
			if (valor.isEmpty())
				continue;
			if (builder.length() > 0)
				builder.append(",");
			builder.append(new BigDecimal(valor).toPlainString());
		}
		return builder.toString();
	}

	/**
	 * Turns tipFolha, a comma-separated list whose items may be single-quoted, into named
	 * parameters: "'A', 'B'" appends ":TIPFOLHAIN0, :TIPFOLHAIN1" bound to A and B, so the quotes
	 * never reach the SQL text.
	 */
	private void appendTipFolhaIn(NativeSql sql) throws Exception {
		String[] tipos = this.tipFolha.split(",");
		for (int i = 0; i < tipos.length; i++) {
			String tipo = tipos[i].trim();
			if (tipo.length() >= 2 && tipo.startsWith("'") && tipo.endsWith("'"))
				tipo = tipo.substring(1, tipo.length() - 1);
			if (i > 0)
				sql.appendSql(", ");
			sql.appendSql(":TIPFOLHAIN" + i);
			sql.setNamedParameter("TIPFOLHAIN" + i, tipo);
		}
	}
	
	/**
	 * Must be set before call(): a non-empty type skips the existing-NUFIN check there.
	 */
	public void setTipoGuia(String tipoGuia) {
		this.tipoGuia = tipoGuia;
	}
	
	/**
	 * Must be set before call(): it routes persist to loadMovimentosBeneficios, takes the document
	 * number from the wizard and prefixes the history. It also keeps call() from updating TFPBAS
	 * or marking the result ready for closing.
	 */
	public void setIntegracaoBeneficio(Boolean integracaoBeneficio) {
		this.integracaoDeBeneficio = integracaoBeneficio;
	}
	
	private void gambs(List<RateioData> datas) { // Ele encontra o maior valor e empurra o 100% para ele. 
		// Each percentage is first rounded to four decimals, since the second setScale only pads,
		// and the difference to 100 goes to the largest entry. Because the comparison is strict,
		// the first of several equal largest entries gets it. Three entries of 33.33333 become
		// 33.3333 each, the remainder is 0.0001 and the first ends at 33.3334.
		double total = 100.0;
		for (RateioData data : datas) {
			data.porcentagem = BigDecimal.valueOf(data.porcentagem).setScale(4, RoundingMode.HALF_DOWN).setScale(6, RoundingMode.HALF_UP).doubleValue();
			total -= data.porcentagem;
		}
		// The remainder is rounded the same way, because the double subtractions above leave
		// binary fractions near the intended value.
		total = BigDecimal.valueOf(total).setScale(4, RoundingMode.HALF_DOWN).setScale(6, RoundingMode.HALF_UP).doubleValue();
		
		// At least one entry must be above zero; otherwise max stays -1 and datas.get(-1) throws
		// IndexOutOfBoundsException.
		int max = -1;
		double maxVal = 0;
		for (RateioData data : datas) {
			if (data.porcentagem > maxVal) {
				maxVal = data.porcentagem;
				max = datas.indexOf(data);
			}
		}
		datas.get(max).porcentagem += total;
	}
	
}
