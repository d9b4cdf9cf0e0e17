/*
 * Calculates one employee's payroll as a Callable and feeds a formula interpreter with variables,
 * events and averages data. Complementary events and typed events are both gathered into
 * lisDigitados under the key "code:sequence", and a later entry replaces an earlier one with the
 * same key. For a normal (non-incorporation) run, an incorporation payroll is built and calculated
 * by a second instance of this class on the shared pool. The parent waits for it and adds the
 * flagged event values to VLRINCORPORA. Several steps return true after recording an entry in
 * erros, which marks that step as failed; they return false on success or when the step does not
 * apply.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.f1.exceptions.RegrasCalculoMediasNaoEncontradasException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.QueFerias;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarTimestamp;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosComplementarProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosDigitadosProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.MovimentoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
    /**
     * One pool of ten threads is shared by every instance; processaCalculoIncorporacao submits the
     * nested incorporation calculator to it and blocks on the result.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        @Override
        public ExecutorService create() {
            return Executors.newFixedThreadPool(10, tFactory);
        }
    });
    /**
     * Controls the calls to trace used to report a provider set-up failure.
     */
    private boolean trace = false;
    /**
     * Start time passed to computeTime on the error paths of processaEventosDigitados and
     * preencheVariaveisAbonoPec.
     */
    private long start_time;
    /**
     * Gates preencheVariaveisLicencaRemunerada; nothing is written to the interpreter for paid
     * leave unless this is true.
     */
    private boolean possuiLicencaRemuneradaNaReferencia;
    /**
     * Gates preencheVariaveisFerias, in the same way as the paid-leave flag.
     */
    private boolean possuiFeriasNaReferencia;
    private boolean geraLog;
    private boolean logIncorpora;
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private BigDecimal codUsu;
    private String tipFol;
    private String tipFolReal;
    private String nomeUsu;
    private Timestamp dataPagamento;
    private Timestamp referencia;
    /**
     * Holder for the vacation days that fall in the reference; it is only read here, capped
     * against the total vacation days.
     */
    private VarInt diaFerRef = new VarInt();
    /**
     * Holder for the paid-leave days in the reference, read by preencheVariaveisLicencaRemunerada;
     * zero or less means all leave days count in the reference.
     */
    private VarInt diaLicRemRef = new VarInt();
    private ContextoFolha ctx;
    private RegraCalculoProvider regraCalculo;
    private EventosDigitadosProvider eventosDigitados;
    private EventosComplementarProvider eventosComplementar;
    private FuncionarioProvider funcionario;
    private MovimentoProvider movimento;
    /**
     * Events to keep as entered, keyed "codEve:seqEve"; complementary events are added first, then
     * typed events, which overwrite any matching key.
     */
    private HashMap<String, PayrollItem> lisDigitados = new HashMap<>();
    /**
     * Handed unchanged to the nested incorporation calculator through setListaEventosAntigos.
     */
    private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<>(30);
    /**
     * Error entries added by failing steps before they return true.
     */
    private ArrayList<FolhaExceptionData> erros;
    /**
     * Connection used to build the NativeSql queries in ignorarIncorporacao.
     */
    private JdbcWrapper jdbc = null;
    private FormulaInterpreterFolha formulaInterpreter;
    private FolhaExceptionFactory folExcepFac;
    private PayrollCalcParams params;
    /**
     * SimpleDateFormat is not thread-safe, so each instance keeps its own; it parses and formats
     * the dd/MM/yyyy reference strings.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private String payrollKey;

    /**
     * True only when geraLog is set and the run type matches logIncorpora. Example: a normal run
     * with logIncorpora false logs. An incorporation run with logIncorpora true logs. A normal run
     * with logIncorpora true does not.
     */
    private boolean registraLog() {
        return (!ehCalculoIncorporacao() && !logIncorpora || ehCalculoIncorporacao() && logIncorpora) && geraLog;
    }

    /**
     * Builds a map of every complementary event, keyed "codEve:seqEve", and sends those that must
     * not be recalculated to lisDigitados. The map stays empty unless this is a complementary run
     * that is not an incorporation and the employee has no suspension or reduction.
     */
    private HashMap<String, EventoFolhaComplementar> preparaEventosComplementar() throws Exception {
        HashMap<String, EventoFolhaComplementar> evtsCompOld = new HashMap(30);
        if (this.params.isCalculoComplementar() && !this.ehCalculoIncorporacao() && !this.params.isFuncTemSuspOuReducao()) {
            String eventosCompPercent = (String)FolhaUtils.getParameterByKey("FPEVECALCCOMP");
            if (eventosCompPercent == null) {
                eventosCompPercent = "";
            }

            // FPEVECALCCOMP and FPEVERECAUTO are comma-separated event lists; a missing parameter
            // becomes an empty string before splitting.
            String[] eventosCompArray = eventosCompPercent.trim().split(",");
            String eventosSempreRecalculam = (String)FolhaUtils.getParameterByKey("FPEVERECAUTO");
            if (eventosSempreRecalculam == null) {
                eventosSempreRecalculam = "";
            }

            String[] eventosSempreRecalcArray = eventosSempreRecalculam.split(",");
            String tipSal = this.funcionario.tipoSalario();
            // Salary type "1" selects the monthly rule, any other type the non-monthly one; only
            // the value "S" turns this flag on.
            boolean recalculaTodosComPercent = "S".equals("1".equals(tipSal) ? this.regraCalculo.aplicaPercentualComplementarMensalista() : this.regraCalculo.aplicaPercentualComplementarNaoMensalista());

            try {
                this.eventosComplementar.setCodEmp(this.codEmp);
                this.eventosComplementar.setCodFunc(this.codFunc);
                this.eventosComplementar.setReferencia(this.referencia);
                this.eventosComplementar.setTipFolha(this.ehCalculoFerias() ? this.tipFolReal : this.tipFol);
                this.eventosComplementar.initResultSet();

                while(this.eventosComplementar.next()) {
                    boolean temComplemento = this.eventosComplementar.temComplemento();
                    boolean estaNoParametro = Arrays.asList(eventosCompArray).contains(this.eventosComplementar.codEvento());
                    boolean recalculaEventoSempre = Arrays.asList(eventosSempreRecalcArray).contains(this.eventosComplementar.codEvento());
                    // When temComplemento is true the bracket reduces to
                    // !recalculaTodosComPercent. Example: an event with a complement, not in
                    // FPEVECALCCOMP and with the percent flag off is recalculated. With the flag
                    // on, it is kept as typed unless it is listed in FPEVERECAUTO, which forces
                    // recalculation in every case.
                    boolean recalculaEvento = temComplemento && !estaNoParametro && (!recalculaTodosComPercent || !temComplemento) || recalculaEventoSempre;
                    PayrollItem itm = this.eventosComplementar.buildEventoComplementar();
                    itm.setCodUsuEve(this.codUsu);
                    itm.setNomeUsuEve(this.nomeUsu);
                    itm.setAcumulador("N");
                    EventoFolhaComplementar evento = new EventoFolhaComplementar(itm.getCodEve(), this.eventosComplementar.valorEvento(), itm.getIndEve(), itm.getTipoEve(), itm.getSeqEve());
                    // Every event is recorded here, whether or not it is recalculated.
                    evtsCompOld.put(itm.getCodEve() + ":" + itm.getSeqEve(), evento);
                    if (!recalculaEvento) {
                        this.lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The result set is closed on both success and failure; the exception is printed
                // and rethrown unchanged.
                this.eventosComplementar.closeResultSet();
            }
        }

        return evtsCompOld;
    }

    private boolean ehCalculoIncorporacao() {
        return TipoFolha.ehIncorporacao(this.tipFol);
    }

    /**
     * Runs only for non-incorporation payrolls, copying the header of folha into auxpayroll before
     * calculating it as an incorporation payroll.
     */
    private void processaCalculoIncorporacao(Payroll folha, Payroll auxpayroll) throws Exception {
        if (!this.ehCalculoIncorporacao()) {
            auxpayroll.setCodEmp(this.codEmp);
            auxpayroll.setCodFunc(this.codFunc);
            auxpayroll.setCodUsu(this.codUsu);
            auxpayroll.setDatPagto(folha.getDatPagto());
            // If the previous payroll is closed, or this is the employee's first payroll, the
            // incorporation uses the same reference. Otherwise the date is moved with dataAdd(-1,
            // 2) and set to the start of its month.
            boolean folhaPassadaFechada = this.folhaAnteriorFechada(this.referencia) || this.primeiraFolhaFunc(this.referencia);
            if (folhaPassadaFechada) {
                auxpayroll.setDatRef(folha.getDatRef());
            } else {
                auxpayroll.setDatRef(this.sdf.format(TimeUtils.getMonthStart(TimeUtils.dataAdd(new Timestamp(this.sdf.parse(folha.getDatRef()).getTime()), -1, 2))));
            }

            auxpayroll.setDiasTrab(folha.getDiasTrab());
            auxpayroll.setDigitado(folha.getDigitado());
            auxpayroll.setParams(folha.getParams());
            auxpayroll.setRecalcula(folha.getRecalcula());
            auxpayroll.setStatus(folha.getStatus());
            auxpayroll.setDtAlter(this.ctx.getDtCalcForHist());
            // The nested calculation is skipped entirely when ignorarIncorporacao finds no
            // applicable event for the chosen reference.
            if (!this.ignorarIncorporacao(auxpayroll.getDatRef())) {
                // Incorporation type "Y" pairs with a complementary run and "X" with any other.
                if (this.ehCalculoComplementar()) {
                    auxpayroll.setTipFolha("Y");
                } else {
                    auxpayroll.setTipFolha("X");
                }

                ArrayList<Payroll> auxarray = new ArrayList(1);
                auxarray.add(auxpayroll);
                // params is shared with the nested calculator, so its folha type is switched
                // before the calculator is built. It is restored after the nested run returns.
                this.params.setTipFol(auxpayroll.getTipFolha());
                CallableCalculatorReviewed ccincorp = null;

                try {
                    ccincorp = new CallableCalculatorReviewed(auxarray, this.params, 0, this.payrollKey);
                    ccincorp.setListaEventosAntigos(this.listaEventosAntigos);
                    Future<PayrollResult> fut = executor.submit(ccincorp);
                    // get blocks until the nested run ends; a failure inside it surfaces here
                    // wrapped in an ExecutionException and is rethrown.
                    fut.get();
                    if (this.logIncorpora) {
                        folha.setLog(auxpayroll.getLogs());
                    }

                    this.params.setTipFol(this.tipFol);
                    folha.setEventosInc(auxpayroll.getEventos());

                    for (PayrollItem evt : auxpayroll.getEventos()) {
                        // The incorporation flags form an array indexed by event code, where 1
                        // marks an event to incorporate. VLRINCORPORA must already hold a
                        // BigDecimal. Example: a stored value of 100 and a flagged event worth 50
                        // leave 150.
                        if (this.ctx.getLisEvtsIncorpora()[evt.getCodEve().intValue()] == 1) {
                            folha.addEventoIncorporacao(evt.getCodEve(), evt.getValEve());
                            this.formulaInterpreter.setVariable("VLRINCORPORA", ((BigDecimal)this.formulaInterpreter.getVariable("VLRINCORPORA")).add(evt.getValEve()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    // The nested calculator's resources are released even when its run failed.
                    if (ccincorp != null) {
                        ccincorp.releaseResources();
                        ccincorp = null;
                    }

                }

            }
        }
    }

    // The incorporation is skipped unless some event flagged for averages applies to the employee.
    private boolean ignorarIncorporacao(String referenciaIncorporacao) {
        NativeSql sql = null;
        ResultSet res = null;
        boolean possuiPericulosidade = false;
        boolean possuiInsalubridade = false;
        // Compared with compareTo, so the scale of the stored rubric nature does not affect the
        // match.
        BigDecimal codNatRubricaInsalubridade = BigDecimal.valueOf(1202L);
        BigDecimal codNatRubricaPericulosidade = BigDecimal.valueOf(1203L);

        try {
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT PERCINSAL, PERCPERIC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", this.codEmp);
            sql.setNamedParameter("CODFUNC", this.codFunc);
            res = sql.executeQuery();
            if (res.next()) {
                BigDecimal percPeric = res.getBigDecimal("PERCPERIC");
                BigDecimal percInsal = res.getBigDecimal("PERCINSAL");
                // Only a positive percentage counts; null, zero or negative leaves the flag false,
                // as does a missing employee row.
                possuiPericulosidade = percPeric != null && BigDecimal.ZERO.compareTo(percPeric) < 0;
                possuiInsalubridade = percInsal != null && BigDecimal.ZERO.compareTo(percInsal) < 0;
            }

            // The first statement is released before the variable is reused; the finally block
            // releases only the second one.
            res.close();
            NativeSql.releaseResources(sql);
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT  ");
            sql.appendSql("\tEVE.CODEVENTO,  ");
            sql.appendSql("\tEVE.CODNATRUBRICA, ");
            sql.appendSql("\t(CASE WHEN EVE.FOLHA = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.FERIAS = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.RESCISAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.DECTERC = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.COMPLEMENTORESC = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.PLR = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.SEMANAL = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.ADIANTAMENTO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.RESILICAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.PENSAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.COMPLEMENTAR = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.INTERMITENTE = 'S' THEN 'S' ");
            sql.appendSql("\t\t  ELSE 'N' END) AS EHREGRA, ");
            // TEMMOVIMENTO is "S" when the employee has at least one movement for this event in
            // the incorporation reference, which is passed as the given string.
            sql.appendSql("\t(CASE WHEN (SELECT COUNT(*) FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODEVENTO = EVE.CODEVENTO) > 0 THEN 'S' ELSE 'N' END) AS TEMMOVIMENTO ");
            sql.appendSql("FROM TFPEVE EVE WHERE EVE.INCSOBREMEDIAS = 'C' ");
            sql.setNamedParameter("CODEMP", this.codEmp);
            sql.setNamedParameter("CODFUNC", this.codFunc);
            sql.setNamedParameter("REFERENCIA", referenciaIncorporacao);
            res = sql.executeQuery();

            boolean ehRegra;
            boolean temMovimento;
            boolean ehEventoInsalubridade;
            boolean ehEventoPericulosidade;
            // Events are scanned until one decides the result. An insalubrity or hazard event
            // returns false only if the employee has that percentage, and is skipped otherwise.
            // Any other event returns false once it is used by some payroll type or has a
            // movement. Running out of rows returns true.
            do {
                if (!res.next()) {
                    return true;
                }

                // A null nature becomes zero, so it matches neither special nature.
                BigDecimal codNatRubrica = BigDecimalUtil.getValueOrZero(res.getBigDecimal("CODNATRUBRICA"));
                ehRegra = "S".equals(res.getString("EHREGRA"));
                temMovimento = "S".equals(res.getString("TEMMOVIMENTO"));
                ehEventoInsalubridade = codNatRubrica.compareTo(codNatRubricaInsalubridade) == 0;
                ehEventoPericulosidade = codNatRubrica.compareTo(codNatRubricaPericulosidade) == 0;
                if (ehEventoInsalubridade && possuiInsalubridade) {
                    return false;
                }
                if (ehEventoPericulosidade && possuiPericulosidade) {
                    return false;
                }
            } while(ehEventoInsalubridade || ehEventoPericulosidade || !ehRegra && !temMovimento);

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Checked exceptions are wrapped in a RuntimeException, so callers do not declare
            // them.
            throw new RuntimeException(e);
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * initialize must come before the setters. The first character of each rule string is taken,
     * so an empty rule string throws StringIndexOutOfBoundsException, which is not caught here.
     * Only missing averages rules are caught, recording error 49 and returning true.
     */
    private boolean preencheVariaveisMedias(Payroll folha, Payroll auxpayroll) throws Exception {
        try {
            this.ctx.getMediasCalculator().initialize(this.codEmp, this.codFunc);
            this.ctx.getMediasCalculator().setDtPgto(this.dataPagamento);
            this.ctx.getMediasCalculator().setPayrollItems((ArrayList) folha.getEventos());
            this.ctx.getMediasCalculator().setIncorporaPayrollItems((ArrayList) auxpayroll.getEventos());
            this.ctx.getMediasCalculator().setHorasSem(this.funcionario.horasSemanais());
            this.ctx.getMediasCalculator().setSemanasNoMes(this.regraCalculo.semanasPorMes());
            this.ctx.getMediasCalculator().setSuspAvos13(this.regraCalculo.suspencaoAvosDecimoTerceiro().charAt(0));
            this.ctx.getMediasCalculator().setSuspAvosFer(this.regraCalculo.suspencaoAvosFerias().charAt(0));
            this.ctx.getMediasCalculator().setCalcFerPerAqui(this.regraCalculo.feriasPorPeriodoAquisitivo().charAt(0));
            return false;
        } catch (RegrasCalculoMediasNaoEncontradasException ex) {
            this.erros.add(this.folExcepFac.genErroInd(49, " " + ex.getMessage(), ex));
            return true;
        }
    }

    /**
     * Complementary runs skip typed events and return false. Otherwise each typed event is marked
     * "S" and stored in lisDigitados, replacing a complementary entry with the same key. Any
     * failure records error 33 and returns true.
     */
    private boolean processaEventosDigitados() throws ParseException {
        if (this.ctx.isCalcComplementar()) {
            return false;
        } else {
            try {
                this.eventosDigitados.setCodEmp(this.codEmp);
                this.eventosDigitados.setCodFunc(this.codFunc);
                this.eventosDigitados.setReferencia(this.referencia);
                this.eventosDigitados.setTipFolha(this.ehCalculoFerias() ? this.tipFolReal : this.tipFol);
                this.eventosDigitados.initResultSet();

                while(this.eventosDigitados.next()) {
                    PayrollItem itm = this.eventosDigitados.getPayrollItem();
                    itm.setDigitadoEve("S");
                    itm.setCodUsuEve(this.codUsu);
                    itm.setNomeUsuEve(this.nomeUsu);
                    itm.setAcumulador("N");
                    // The sequence is converted for tipFol before it is used in the key, so the
                    // key matches the converted sequence.
                    itm.setSeqEve(FolhaUtils.getSequenciaFol(BigDecimal.valueOf(itm.getSeqEve()), this.tipFol, false).intValue());
                    this.lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                }

                return false;
            } catch (Exception e) {
                this.erros.add(this.folExcepFac.genErroInd(33, e));
                this.computeTime(this.start_time);
                return true;
            }
        }
    }

    /**
     * A failure here is only traced and printed; the calculation goes on without the movement
     * provider.
     */
    private void inicializaProviderQueMovimento() {
        try {
            this.movimento.setSeparaRPA(this.params.isSeparaSeqRPA());
            this.movimento.addToInterpreter(this.formulaInterpreter);
        } catch (Exception e) {
            this.trace("Falha ao montar RowSetTypeProvider do queMovimentos.\nMensagem da exceção: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Counts the abono pecuniário days that fall inside the reference and stores them in
     * DIAABONOREF, clamped at zero. Example: an abono starting three days before the reference end
     * gives a difference of 2 plus 1, so 3 days. An abono ending before the month start gives 0. A
     * failure to compute the abono dates records error 22 and returns true.
     */
    private boolean preencheVariaveisAbonoPec(QueFerias queFerias) throws ParseException {
        if (this.possuiAbonoPec(queFerias)) {
            int diaAbonoRef = 0;
            VarTimestamp datAbonoI = new VarTimestamp();
            VarTimestamp datAbonoF = new VarTimestamp();

            try {
                BibliotecaFolha.dataAbonoPecuniario(this.regraCalculo.codRegCalc(), queFerias.getNumDiasFer(), queFerias.getNumDiasFerCol(), queFerias.getAbonoPec(), queFerias.getDtSaida(), queFerias.isAbonoInicio(), datAbonoI, datAbonoF);
            } catch (Exception e) {
                this.erros.add(this.folExcepFac.genErroInd(22, e));
                this.computeTime(this.start_time);
                return true;
            }

            // The end of the reference bounds the count; an abono starting after it leaves the
            // count at zero.
            Timestamp finalReferencia = this.ultimoDiaReferencia();
            if (datAbonoF.getValue().before(TimeUtils.getMonthStart(this.referencia))) {
                diaAbonoRef = 0;
            } else if (datAbonoI.getValue().compareTo(finalReferencia) <= 0) {
                if (datAbonoI.getValue().compareTo(this.referencia) >= 0) {
                    if (datAbonoF.getValue().compareTo(finalReferencia) <= 0) {
                        diaAbonoRef = queFerias.getAbonoPec();
                    } else {
                        diaAbonoRef = TimeUtils.getDifference(finalReferencia, datAbonoI.getValue()) + 1;
                    }
                } else {
                    // The abono started before the reference, so days are counted from referencia
                    // to the abono end, inclusive.
                    diaAbonoRef = TimeUtils.getDifference(datAbonoF.getValue(), this.referencia) + 1;
                }
            }

            if (diaAbonoRef < 0) {
                diaAbonoRef = 0;
            }

            this.formulaInterpreter.setVariable("DIAABONOREF", diaAbonoRef);
        }

        return false;
    }

    /**
     * Only employees with an intermittent contract end date get DIAFERINTERMITENTE. It is the
     * fFerPro result times 2.5, so a result of 4 gives 10.0.
     */
    private void preencheVariavelDiaFerIntermitente() throws Exception {
        if (this.funcionario.temDtFimContratoIntermitente()) {
            String dataDemisParam = this.params.getDataDemis();
            // With no dismissal date, the zero date is formatted and parsed with dd/MM/yyyy.
            Timestamp dtDemis = new Timestamp(this.sdf.parse(StringUtils.isNotEmpty(dataDemisParam) ? dataDemisParam : this.sdf.format(TimeUtils.getZeroDate())).getTime());
            double diasFeriasIntermitente = BibliotecaFolha.fFerPro(this.codEmp, this.codFunc, this.funcionario.dataAdmissao(), dtDemis, 0, 0, "P", false) * 2.5;
            this.formulaInterpreter.setVariable("DIAFERINTERMITENTE", diasFeriasIntermitente);
        }

    }

    /**
     * Splits the paid-leave days between the reference and the following period. Example: 10 leave
     * days with 6 in the reference give DIALICREMREF 6 and DIALICREMADI 4. With no days recorded
     * in the reference, all 10 go to DIALICREMREF and DIALICREMADI is 0.
     */
    private void preencheVariaveisLicencaRemunerada(QueFerias queFerias, String strLicRemNaRef) {
        if (this.possuiLicencaRemuneradaNaReferencia && StringUtils.getEmptyAsNull(strLicRemNaRef) != null) {
            this.formulaInterpreter.setVariable("LICREMNAREF", strLicRemNaRef);
            this.formulaInterpreter.setVariable("DIALICREM", queFerias.getNumDiasLicRem());
            if (this.diaLicRemRef.getValue() > 0) {
                this.formulaInterpreter.setVariable("DIALICREMREF", this.diaLicRemRef.getValue() < queFerias.getNumDiasLicRem() ? this.diaLicRemRef.getValue() : queFerias.getNumDiasLicRem());
                this.formulaInterpreter.setVariable("DIALICREMADI", this.diaLicRemRef.getValue() < queFerias.getNumDiasLicRem() ? queFerias.getNumDiasLicRem() - this.diaLicRemRef.getValue() : 0);
            } else {
                this.formulaInterpreter.setVariable("DIALICREMREF", queFerias.getNumDiasLicRem());
                this.formulaInterpreter.setVariable("DIALICREMADI", 0);
            }
        }

    }

    /**
     * DIAFER, QTDPARCEMPR and ABONOP are always set when vacation falls in the reference. The
     * split needs a non-empty flag. Example: 30 vacation days with 12 in the reference give
     * DIAFERREF 12. DIAFERADI is 18 when the flag is "S", and 12 for any other non-empty flag.
     */
    private void preencheVariaveisFerias(QueFerias queFerias, String strFeriasNaRef) {
        if (this.possuiFeriasNaReferencia) {
            this.formulaInterpreter.setVariable("DIAFER", queFerias.getNumDiasFer());
            this.formulaInterpreter.setVariable("QTDPARCEMPR", queFerias.getQtdParcelas());
            this.formulaInterpreter.setVariable("ABONOP", queFerias.getAbonoPec());
            if (StringUtils.getEmptyAsNull(strFeriasNaRef) != null) {
                this.formulaInterpreter.setVariable("DIAFERREF", this.diaFerRef.getValue() < queFerias.getNumDiasFer() ? this.diaFerRef.getValue() : queFerias.getNumDiasFer());
                if ("S".equals(strFeriasNaRef)) {
                    this.formulaInterpreter.setVariable("DIAFERADI", this.diaFerRef.getValue() < queFerias.getNumDiasFer() ? queFerias.getNumDiasFer() - this.diaFerRef.getValue() : 0);
                } else {
                    this.formulaInterpreter.setVariable("DIAFERADI", this.diaFerRef.getValue());
                }

                this.formulaInterpreter.setVariable("FERIASNAREF", strFeriasNaRef);
            }
        }

    }

    /**
     * A count of zero or less means no abono.
     */
    private boolean possuiAbonoPec(QueFerias queFerias) {
        return queFerias.getAbonoPec() > 0;
    }
}
