/*
 * Fills the formula-interpreter variables for one employee's payroll calculation (vacation,
 * 13th-salary and termination runs), as a Callable that produces a PayrollResult. Most helpers
 * share one convention: on failure they add an entry to erros, call computeTime(start_time) and
 * return true so the caller stops, and they return false to continue. They all read the same
 * per-instance state: codEmp, codFunc, referencia, params, the providers and formulaInterpreter.
 * quePeriodoAberto and the providers must be prepared before the helpers that use them run.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.QueFerias;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.exceptions.VarFerVenException;
import br.com.meldaria.pes.model.folha.reviewed.exceptions.VarFeriasColetivasException;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

    /**
     * Start timestamp that every error path passes to computeTime, so elapsed time is recorded
     * even when a calculation stops early.
     */
    private long start_time;

    /**
     * Abono days requested with the vacation; added to diasFer to get the days the vacation
     * consumes (diaferBanco).
     */
    private int diasAbono;
    private int diasFer;

    /**
     * Selects the collective-vacation branch in preencheVariaveisCalculoFerias; when set, the
     * acquisition-period end can be moved to the day before iniFerias.
     */
    private boolean ehFeriasColetivas;
    /**
     * When true, the acquisition-period projection in preencheVariaveisCalculoFerias is skipped
     * and only the doubled-vacation check runs.
     */
    private boolean ehRecalculo;

    private BigDecimal codEmp, codFunc;
    private String tipFol,
                   abonoIni,
                   ad13Ferias;

    /**
     * Starts as null and must be assigned before processaFeriasDobradasRescisao, which only binds
     * its DATFIM, CODFUNC and DATINI parameters and executes it.
     */
    private NativeSql
            quePeriodoAberto = null;

    private Timestamp dataPagamento,
                      iniFerias,
                      referencia;

    /**
     * Mutable out-parameters filled by the BibliotecaFolha calls; diasUteisTrab and
     * diasNaoUteisTrab are reused by two calls in a row, so each result must be copied into the
     * interpreter before the next call overwrites it.
     */
    private VarInt diaFerRef = new VarInt(),
                   diaLicRemRef = new VarInt(),
                   diasUteisTrab = new VarInt(),
                   diasNaoUteisTrab = new VarInt();

    private ContextoFolha ctx;

    private RegraCalculoProvider regraCalculo;

    private PeriodoAquisitivoProvider periodoAquisitivo;

    private FuncionarioProvider funcionario;

    /**
     * Collects the errors raised by the helpers; a true return from a helper means an entry was
     * added here.
     */
    private ArrayList<FolhaExceptionData> erros;

    private TimeUtils.DataDecoder datRefDD;

    private FormulaInterpreterFolha formulaInterpreter;


    private FolhaExceptionFactory folExcepFac;

    private PayrollCalcParams params;

    /**
     * Parses and formats the dd/MM/yyyy date strings in params; each instance has its own
     * formatter because SimpleDateFormat keeps mutable state while parsing.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /*
     * metodo que preenche os dias de ferias e de licenca remunerada
     * que caem na referencia (diaFerRef e diaLicRemRef).
     */
    private boolean preencheDiasFeriasLicRem(QueFerias queFerias) throws ParseException {
        // Any failure of the library call is recorded as error 21 and reported by returning true
        // instead of being thrown.
        try {
            BibliotecaFolha.diasFeriasLicRemNaReferencia(queFerias.getDtSaida(), referencia, queFerias.getNumDiasFer(), queFerias.getNumDiasLicRem(), queFerias.getNumDiasFerCol(), regraCalculo.codRegCalc(), diaFerRef, diaLicRemRef);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(21, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /*
     * metodo que preenche FERPRO e FERVEN
     */
    private boolean preencheVariaviesFerVenFerPro() throws ParseException {
        try {
            // In a termination run FERPRO is set later by
            // preencheVariaveisFeriasProporcionaisRescisao, using mode "RP" up to the dismissal
            // date, so here it is only set for other payroll types.
            if (!ehCalculoRescisao()) {
                formulaInterpreter.setVariable("FERPRO", BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), ultimoDiaReferencia(), 0, 0, "P", false));
            }
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(19, e));
            computeTime(start_time);
            return true;
        }
        // Kept in its own try so a FERVEN failure is reported as error 20, separate from the
        // FERPRO error 19.
        try {

            formulaInterpreter.setVariable("FERVEN", BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), ultimoDiaReferencia(), 0, 0, "RV", false));
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(20, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /*
     * metodo que preenche MESDIR
     */
    private boolean preencheVariaviesMesDecTerc() throws Exception {
        Timestamp datFimPeriodoDecTerc;
        // Choosing the end of the 13th-salary period: with projection, a reference in month 3 of
        // year Y counts months up to 31/12/Y; otherwise it counts only up to the last day of the
        // reference.
        if (regraCalculo.projetaDecimoTerceiroDezembro()) {
            datFimPeriodoDecTerc = TimeUtils.encodeDate(datRefDD.getAno(), 12, 31);
        } else {
            datFimPeriodoDecTerc = ultimoDiaReferencia();

        }
        // Out-parameter that fMesDeDireito fills with the months lost; it is exported as
        // MESPERDECTER only in vacation calculations.
        VarInt intMesesPerdidos = new VarInt();
        try {
            formulaInterpreter.setVariable("MESDIR", BibliotecaFolha.fMesDeDireito(codEmp, codFunc, regraCalculo.tipMes(), referencia, funcionario.dataAdmissao(), datFimPeriodoDecTerc, intMesesPerdidos, false, false));
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(18, e));
            computeTime(start_time);
            return true;
        }
        if (ehCalculoFerias()) {
            formulaInterpreter.setVariable("MESPERDECTER", intMesesPerdidos.getValue());
        }
        return false;
    }

    /**
     * preenche QTDANOTRAB
     */
    private void preencheVariavelQtdAnoTrab() throws Exception {

        formulaInterpreter.setVariable("QTDANOTRAB", BibliotecaFolha.calculaQtdAnos(funcionario.dataAdmissao(), ultimoDiaReferencia()));

    }

    /**
     * variavel de VALIDACAO de meses trabalhados na empresa
     */
    private void preencheVariavelQtdMesesNaEmpresa() throws Exception {
        /*
         * Calculo da quantidade de meses que o funcionario esta na empresa.
         */
        long intMesesNaEmp = TimeUtils.getDifferenceInMonths(funcionario.dataAdmissao(), TimeUtils.getMonthEnd(referencia));
        // The month count is kept at a minimum of 1, so an admission inside the reference month
        // (difference 0), or a negative difference, still gives QTDMESESNAEMPRESA = 1.
        if (intMesesNaEmp <= 0)
            intMesesNaEmp = 1;

        formulaInterpreter.setVariable("QTDMESESNAEMPRESA", intMesesNaEmp);
    }

    private boolean preencheVariaveisDiasUteisNaoUteisTrab() throws ParseException {
        // Outside termination the dismissal date stays null. In a termination, a notice type other
        // than 1 uses the notice date and type 1 uses the dismissal date.
        Timestamp datDemissao = null;
        if (ehCalculoRescisao()) {
            if (params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                datDemissao = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
            } else {
                datDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
            }
        }
        try {
            // The first call, with the flag false, produces the base DIASUTEISTRAB and
            // DIASNAOUTEISTRAB values.
            diasUteisNaoUteisTrab(codEmp, codFunc, funcionario.dataAdmissao(), referencia, datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab, false);
            formulaInterpreter.setVariable("DIASUTEISTRAB", diasUteisTrab.getValue());
            formulaInterpreter.setVariable("DIASNAOUTEISTRAB", diasNaoUteisTrab.getValue());

            //variaveis da referencia.
            diasUteisNaoUteisTrab(codEmp, codFunc, funcionario.dataAdmissao(), referencia, datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab, funcionario.ehHorista());
            formulaInterpreter.setVariable("DIASUTEISTRABREF", diasUteisTrab.getValue());
            formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", diasNaoUteisTrab.getValue());

        } catch (Exception e) {
            e.printStackTrace();
            erros.add(folExcepFac.genErroInd(23, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    private boolean ehCalculoFerias() {
        return TipoFolha.ehFerias(tipFol);
    }

    private boolean ehCalculoDecimoTerceiro() {
        return TipoFolha.ehDecimoTerceiro(tipFol);
    }

    /**
     * Order matters here. The general and notice variables come first, then DIASNAOTRABAVISO is
     * taken from the original dismissal date. Only after that can dtdem be replaced by the notice
     * date, and the replaced date is the one used by every later step.
     */
    private boolean preencheVariaveisCalculoRescisao(Payroll folha) throws Exception {
        //Preenchendo variaveis gerais.
        inicializaVariaveisRescisaoGeral();

        preencheVariavelAviso();

        // The dismissal date string in params must be dd/MM/yyyy; a parse failure propagates as
        // ParseException.
        Timestamp dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
        formulaInterpreter.setVariable("DTDEMISSAO", dtdem);

        preencheVariavelDiasNaoTrabAviso(dtdem);
        // When no notice date is given it defaults to the dismissal date, so the check below never
        // sees null and writes params back for later readers.
        if (params.getDataAvisoPrev() == null)
            params.setDataAvisoPrev(sdf.format(dtdem));
        /*
         * Quando o aviso previo nao eh do tipo 1, a data do aviso previo
         * passa a ser usada como data de demissao nos calculos seguintes.
         */
        if (params.getDataAvisoPrev() != null && params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0)
            dtdem = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
        // The averages calculator receives the effective date, which is the notice date when the
        // notice type is not 1.
        ctx.getMediasCalculator().setDtDem(dtdem);

        if (preencheVariaveisFeriasProporcionaisRescisao(folha, dtdem)) return true;

        if (preencheMesesDireitoRescisao(dtdem)) return true;

        //Preenchendo FERVEN
        int ferVen = 0;
        // VarFerVenException means the error was already recorded, so the run stops with true. Any
        // other exception is printed and rethrown.
        try {
            ferVen = preencheVariavelFerVen(folha, ferVen);
        } catch (VarFerVenException ex) {
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        preencheVariaveisAvisoPrevio(funcionario.dataAdmissao(), funcionario.diasFerias(), dtdem, funcionario.tempoParcial());

        processaFeriasDobradasRescisao();

        preencheVariaveisDiasTraNaoTraRef(dtdem);

        // Intermittent-contract variables are filled last, only for employees flagged as
        // intermittent.
        if (funcionario.ehIntermitente())
            calcularVariaveisIntermitenteRescisao(codEmp, codFunc, referencia, formulaInterpreter);

        return false;
    }

    private void preencheVariaveisDiasTraNaoTraRef(Timestamp dtdem) throws Exception {
        // Days to be worked counted from the day after dismissal become DIASNAOTRANAREF.
        // DIASTRANAREF is the reference total minus them, e.g. 22 - 8 = 14.
        int diasnaotranaref = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, TimeUtils.dataAddDay(dtdem, 1));
        formulaInterpreter.setVariable("DIASNAOTRANAREF", diasnaotranaref);
        formulaInterpreter.setVariable("DIASTRANAREF", BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, referencia) - diasnaotranaref);
    }

    private void processaFeriasDobradasRescisao() throws Exception {
        // DATFIM is built from the raw dismissal date in params, not from the notice-adjusted
        // dtdem used elsewhere in the termination.
        quePeriodoAberto.setNamedParameter("DATFIM", TimeUtils.buildTimestamp(params.getDataDemis()));
        quePeriodoAberto.setNamedParameter("CODFUNC", codFunc);
        quePeriodoAberto.setNamedParameter("DATINI", funcionario.dataAdmissao());
        ResultSet resultSet = null;
        try {
            resultSet = quePeriodoAberto.executeQuery();

            // Only the first row is read. With no DTLIMGOZFER, the limit is one year after
            // DTFINAQUI.
            Timestamp dataLimiteParaDobrada = null;
            int numDiasFer = 0;
            // Only the first row of quePeriodoAberto is used. quePeriodoAberto is prepared by
            // inicializaQuePeriodoAberto, which call() runs before the payrolls.
            if (resultSet.next()) {

                numDiasFer = resultSet.getInt("NUMDIASFER");
                //Sem data limite de gozo, o limite eh um ano apos o fim do periodo aquisitivo.
                dataLimiteParaDobrada = resultSet.getTimestamp("DTLIMGOZFER");
                if (dataLimiteParaDobrada == null)
                    dataLimiteParaDobrada = TimeUtils.dataAddYear(resultSet.getTimestamp("DTFINAQUI"), 1);

            } else {
                //Se nao ha nenhum periodo aquisitivo, entao so ocorre ferias dobradas se a data de demissao for no ultimo ano
                dataLimiteParaDobrada = TimeUtils.dataAddDay(TimeUtils.dataAddYear(funcionario.dataAdmissao(), 2), -1);
            }
            /*
             * Tendo a data de limite para ocorrencia de ferias dobradas,
             * precisa-se ver se o ultimo dia de ferias foi logo antes ou depois da data limite.
             * coloquei o menos um, pq vou contar um dia a menos, dia atual
             */
            Timestamp dataReferenciaCalculo = TimeUtils.dataAddDay(new Timestamp(sdf.parse(params.getDataDemis()).getTime()), numDiasFer - 1);
            // Direction flag passed as whether the limit falls before that last vacation day.
            int diasFerDobradas = TimeUtils.getDifference(dataReferenciaCalculo, dataLimiteParaDobrada, dataLimiteParaDobrada.before(dataReferenciaCalculo));

            // Result is clamped to the range 0 to numDiasFer: with 30 vacation days, a difference
            // of 10 gives 10, 45 gives 30, and a negative value gives 0.
            if (diasFerDobradas > 0) {
                //Se os dias de ferias excedrem o periodo que se tem ferias dobradas, logo as ferias
                //dobradas sao todas as ferias gozadas.

                if (diasFerDobradas > numDiasFer)
                    diasFerDobradas = numDiasFer;
            } else
                diasFerDobradas = 0;
            formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing in finally releases the cursor on both success and rethrow; the rethrown
            // exception reaches the termination caller unchanged.
            if (resultSet != null)
                resultSet.close();
            resultSet = null;
        }
    }

    /**
     * Preenche a variavel FERVEN
     * Se a regra que manda trazer agora as ferias de periodo aquisitivo
     * entao, ha de se trazer ferias vencidas ate a demissao corretas
     */
    private int preencheVariavelFerVen(Payroll folha, int ferVen) throws Exception {
        //So calcula se tem ferias.
        if (vinculoPossuiFerias()) {
            try {
                // The rule flag chooses between expired vacation counted by acquisition period
                // (fFerVen) and fFerPro in "RV" mode, both up to the dismissal date.
                if (regraCalculo.getFerProPerAqui())
                    ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.buildTimestamp(params.getDataDemis()), false).intValue();
                else
                    ferVen = BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), TimeUtils.buildTimestamp(params.getDataDemis()), 0, 0, "RV", false);
                formulaInterpreter.setVariable("FERVEN", ferVen);
                folha.setFerVen(ferVen);
            } catch (Exception e) {
                erros.add(folExcepFac.genErroInd(20, e));
                computeTime(start_time);
                // After recording error 20, a registered VarFerVenException is thrown;
                // preencheVariaveisCalculoRescisao turns it into a true return.
                throw (VarFerVenException) SKError.registry(TSLevel.ERROR, "PES_E01436", new VarFerVenException());
            }
        }
        // If the employment link has no vacation, the incoming value (0 from the caller) is
        // returned and FERVEN is left untouched.
        return ferVen;
    }

    private void inicializaVariaveisRescisaoGeral() {
        formulaInterpreter.setVariable("CAUAFA", params.getCauAfa());//Causa de Afastamento.
        formulaInterpreter.setVariable("DIAAVI", params.getnDiasAvisoP().intValue());
        formulaInterpreter.setVariable("DIASDESCUMPREAVISO", params.getDiasDescumprimento().intValue());
        formulaInterpreter.setVariable("DIAAVIEMPREGADOR", params.getNDiasAvisoInd().intValue());
        formulaInterpreter.setVariable("TIPOAVISO", params.getTipoAvisoPrev().intValue());
        formulaInterpreter.setVariable("FGTSSALDO", params.getSaldoFgts());
        formulaInterpreter.setVariable("FGTSMESANT", params.isFgtsMesAnt() ? "S" : "N");
        // "EMP" marks the employer as having breached the notice and "E" the employee. Another
        // non-empty code sets neither variable, and null or empty sets both to "N".
        if (params.getDescumprimentoAvisoPrevio() != null && !params.getDescumprimentoAvisoPrevio().isEmpty()) {
            if (params.getDescumprimentoAvisoPrevio().equals("EMP")) {
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "S");
            } else if (params.getDescumprimentoAvisoPrevio().equals("E")) {
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "S");
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
            }

        } else {
            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
        }
    }

    private boolean preencheMesesDireitoRescisao(Timestamp dtdem) throws ParseException {
        try {
            VarInt intMesesPerdidos = new VarInt();
            // The termination form passes true as the first flag and the dismissal (or notice)
            // date as the period end, unlike preencheVariaveisMesDecTerc.
            formulaInterpreter.setVariable("MESDIR", BibliotecaFolha.fMesDeDireito(codEmp, codFunc, regraCalculo.tipMes(), referencia, funcionario.dataAdmissao(), dtdem, intMesesPerdidos, true, false));

        } catch (Exception e) {

            erros.add(folExcepFac.genErroInd(18, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    private boolean preencheVariaveisFeriasProporcionaisRescisao(Payroll folha, Timestamp dtdem) throws Exception {

        if (vinculoPossuiFerias()) {
            int ferPro = 0;
            try {
                // Proportional vacation in "RP" mode up to the effective dismissal date, also
                // stored on the Payroll.
                ferPro = BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), dtdem, 0, 0, "RP", false);
                formulaInterpreter.setVariable("FERPRO", ferPro);

                folha.setFerProp(ferPro);

            } catch (Exception e) {
                // Both FERPRO and FERPROGOZ failures are reported with the same error code 42.
                erros.add(folExcepFac.genErroInd(42, e));
                computeTime(start_time);
                return true;
            }
            try {

                formulaInterpreter.setVariable("FERPROGOZ", BibliotecaFolha.ferProGoz(codEmp, codFunc, dtdem));
            } catch (Exception e) {
                erros.add(folExcepFac.genErroInd(42, e));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    private void preencheVariavelAviso() {
        if (ehAvisoPrevioIndenizado())
            formulaInterpreter.setVariable("AVISO", "S");
        else
            formulaInterpreter.setVariable("AVISO", "N");
    }

    private boolean ehAvisoPrevioIndenizado() {
        // Notice type 2 is treated as indemnified notice, which sets AVISO to "S"; every other
        // type gives "N".
        return params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(2L)) == 0;
    }

    private void preencheVariavelDiasNaoTrabAviso(Timestamp dtdem) throws Exception {
        int diasNaoTrabAviso = 0;
        /*
         * Sao contados sempre os ultimos 7 dias ate a demissao.
         */
        Timestamp dtDemMenos6 = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
        dtDemMenos6 = TimeUtils.dataAddDay(dtDemMenos6, -6);
        // Somente para aviso do tipo 1 com motivo eSocial 02 e quando a regra pede a falta dos sete dias.
        if (BigDecimal.ONE.compareTo(params.getTipoAvisoPrev()) == 0 &&
                "02".equals(params.getCodMotDeslEsocial())){
            if (regraCalculo.opcaoFaltaSeteDias())
                diasNaoTrabAviso = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, dtDemMenos6, dtdem);
        }
        formulaInterpreter.setVariable("DIASNAOTRABAVISO", diasNaoTrabAviso);
    }

    /**
     * metodo que inicializa variaves comuns a todos os calculos de ferias
     */
    private boolean preencheVariaveisCalculoFerias(Payroll folha) throws Exception {

        try {
            float diasFerDir = 0;
            // The provider must be configured in this order: days, initNativeSql, keys and start
            // date, then initResultSet before next() is read.
            ctx.setDtSaidaFerias(iniFerias);

            periodoAquisitivo.setDiasFerias(diasFer);

            periodoAquisitivo.setDiasAbono(diasAbono);

            periodoAquisitivo.initNativeSql();

            periodoAquisitivo.setCodEmp(codEmp);
            periodoAquisitivo.setCodFunc(codFunc);

            periodoAquisitivo.setIniFerias(iniFerias);

            periodoAquisitivo.initResultSet();

            // No acquisition period matching the vacation start gives error 30 and stops.
            if (!periodoAquisitivo.next()) {
                erros.add(folExcepFac.genErroInd(30));
                computeTime(start_time);
                return true;
            }
            Timestamp fimaquis = periodoAquisitivo.dtFinAqui();
            folha.setIniPerAquis(periodoAquisitivo.dtIniAqui());
            folha.setFimPerAquis(fimaquis);
            // A clone is passed to the collective and general preparation steps so their changes
            // do not alter the shared params.
            PayrollCalcParams paramsAux = params.clone();

            if (ehFeriasColetivas) {
                diasFerDir = preencheVariaveisFeriasColetivas(folha, paramsAux);

            } else if (preencheVariaveisColetivoFerias(paramsAux)) {
                return true;
            }
            if (inicializaVariaveisFeriasGeral(folha, paramsAux)) {
                return true;
            }

            // The null check comes after the period end was already stored on the Payroll and the
            // general variables were filled.
            if (fimaquis == null) {
                erros.add(folExcepFac.genErroInd(31));
                computeTime(start_time);
                return true;
            }

            //Alguns calculos de ferias podem se projetar para alem do periodo aquisitivo.
            if (fimaquis.compareTo(dataPagamento) >= 0 && !ehRecalculo) {
                if(ehFeriasColetivas) {
                    fimaquis = TimeUtils.dataAddDay(iniFerias, -1);
                }
            } else if (ehFeriasDobradas(fimaquis)) {
                preencheVariaveisFeriasDobradas(fimaquis);
            }

            folha.setFimPerAquis(fimaquis);

            int diafer = diasFer;

            if (preencheVariavelAbonoP(folha)) return true;

            if (preencheVariavelDiaFer(folha, diafer)) return true;

            // Days consumed by the request: vacation days plus abono days.
            int diaferBanco = diasFer + diasAbono;

            // Checks run in order and the first failure stops the run: no days available, fewer
            // than five days, leftover days, then an existing vacation occurrence.
            if (naoTemDiasDisponiveisFerias(diafer, diaferBanco)) return true;

            if (menosCincoDiasFerias(diafer)) return true;

            if (sobrouDiasDisponiveisFerias(diafer, diaferBanco)) return true;

            if (jaPossuiOcorrenciaFerias())
                return true;

            preencheVariaveisDtaBoiBof();

            preencheVariavelAbonoIni(folha);
            preencheVariavelAd13Ferias(folha);
            preencheVariaveisDiaFerRefAdi(diafer);

            preencheVariavelDiaFerFrac(diasFerDir, diafer);

            folha.setDiasLicRem(diaLicRemRef.getValue());
            folha.setIniFerias(iniFerias);
        } catch (VarFeriasColetivasException ex) {
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // The provider's result set is closed on every exit, including the early true returns
            // inside the try.
            periodoAquisitivo.closeResultSet();
        }
        return false;
    }

    private void preencheVariaveisDiaFerRefAdi(int diafer) throws Exception {
        // Vacation end is iniFerias plus diafer days, then split between the reference month
        // (DIAFERREF) and the days after it (DIAFERADI).
        Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);

        int diaferadi = 0;
        int diaferref = 0;
        Timestamp finalReferencia = ultimoDiaReferencia();
        // Se a data de inicio esta na referencia e a data de fim saiu, pegamos a diferenca ate
        // o final do mes

        if (dtfim.compareTo(finalReferencia) <= 0) {
            diaferref = TimeUtils.getDifference(iniFerias, dtfim, true);
        } else if (dtfim.compareTo(finalReferencia) > 0) {
            diaferref = TimeUtils.getDifference(iniFerias, finalReferencia, true) + 1;

            diaferadi = TimeUtils.getDifference(iniFerias, dtfim, true) - diaferref;
        }
        // Negative differences, such as a start after the reference end, are clamped to 0.
        if (diaferref < 0)
            diaferref = 0;
        if (diaferadi < 0)
            diaferadi = 0;
        formulaInterpreter.setVariable("DIAFERREF", diaferref);
        formulaInterpreter.setVariable("DIAFERADI", diaferadi);
    }

    private boolean sobrouDiasDisponiveisFerias(int diafer, int diaferBanco) throws Exception {
        int seq = periodoAquisitivo.sequencia();
        // The leftover-days check applies only when the provider's sequencia() is 3.
        if (seq == 3) {
            if (diaferBanco > diafer + diasAbono) {
                // The message reports days informed, days available, days of abono and the
                // leftover, computed as diaferBanco minus (diafer + diasAbono).
                erros.add(folExcepFac.genErroInd(40, " " + diafer + " dias informados. " + diaferBanco + " dias dispon\u00e9veis. " + diasAbono + " dias abonados. " + (diaferBanco - (diafer + diasAbono)) + " sobrando."));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    private void preencheVariavelAd13Ferias(Payroll folha) {
        // The raw flag string goes to the interpreter, and the Payroll gets true only for "S";
        // null or any other value gives false.
        formulaInterpreter.setVariable("AD13FERIAS", ad13Ferias);
        folha.setAdiant13("S".equals(ad13Ferias));
    }

    private void preencheVariavelAbonoIni(Payroll folha) {
        // Same convention as AD13FERIAS: ABONOINI keeps the raw string and the Payroll flag is
        // true only for "S".
        formulaInterpreter.setVariable("ABONOINI", abonoIni);
        folha.setAbonoIni("S".equals(abonoIni));
    }
}
