/*
 * Computes the payroll of one employee for one reference month and payroll type, as a Callable
 * that yields a PayrollResult. The shown members read rows through NativeSql queries, mostly built
 * from SQL resource files, turn them into numbers and dates, and hand them to the shared formula
 * interpreter as named variables for the payroll formulas to use. Employee, company and reference
 * fields identify the calculation, and all members share variaveisList, the lisNivGrat cache and
 * the erros list. getSalarioBase, carregaTFPVCA and the complementary-rescission setup return true
 * once an error has been added to erros, and false on success. carregaTFPVCA must fill
 * variaveisList before the complementary-rescission setup reads from it.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

/**
 * Also a StatusSubject, so besides computing the result it can report status.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject{
    private boolean trace = false;
    private long start_time;
    /**
     * Company and employee keys; every query below filters by them.
     */
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * Starts at zero so the complementary rescission can fall back to it when no stored &DIASTRA
     * value exists.
     */
    private BigDecimal diasTrab = BigDecimal.ZERO;
    private BigDecimal salBas;
    private String tipFol;
    private Timestamp referenciaRescisao;
    private Timestamp dataPagamento;
    private Timestamp referencia;
    private RegraCalculoProvider regraCalculo;
    private FuncionarioProvider funcionario;
    /**
     * Cache for getNivelDeGratificacao, keyed by code, register type and reference date, so
     * repeated lookups in one calculation skip the query.
     */
    private Map<String, BigDecimal> lisNivGrat = new HashMap<>();
    /**
     * Calculation errors are appended here instead of being thrown, and the boolean-returning
     * steps then report true.
     */
    private ArrayList<FolhaExceptionData> erros;
    private JdbcWrapper jdbc = null;
    private TimeUtils.DataDecoder datRefDD;
    private FormulaInterpreterFolha formulaInterpreter;
    private FolhaExceptionFactory folExcepFac;
    private PayrollCalcParams params;
    /**
     * Parses the dismissal date parameter, which arrives as text in day/month/year form.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Values parsed by carregaTFPVCA, keyed by the upper-cased name as stored (for example
     * "&DIASTRA"), holding a Timestamp, BigDecimal or String.
     */
    private HashMap<String,Object> variaveisList = new HashMap<>();

    /**
     * Sets FALTASVEN (absences over expired vacation periods) and FALTASPRO (absences over the
     * current proportional period) in the interpreter from the vacation periods that surround the
     * dismissal date.
     */
    private void setFaltasProVen(Timestamp dtAdm, BigDecimal diasFerias) throws Exception {

        BigDecimal faltasVen = BigDecimal.ZERO;
        BigDecimal faltasPro = BigDecimal.ZERO;

        int ferPro = 0;
        String tempoParcial = "N";

        // Throws ParseException if the dismissal date parameter is not in dd/MM/yyyy form, so
        // nothing below runs.
        java.sql.Timestamp dtDemis = new java.sql.Timestamp(sdf.parse(params.getDataDemis()).getTime());
        java.sql.Timestamp dtIniAqui = null;
        java.sql.Timestamp dtFinAqui = null;

        int faltasTabela = 0;
        int faltasPeriodo = 0;

        //Cálculo férias vencidas
        NativeSql sql = null;
        ResultSet rSet = null;
        try {
            sql = BibliotecaFolha.buildSQL("sql/queFerVen.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTDEM", dtDemis);

            rSet = sql.executeQuery();

            // Each expired acquisition period adds its own share to the total, and the loop leaves
            // dtIniAqui and dtFinAqui holding the last row read.
            while (rSet.next()) {
                dtIniAqui = rSet.getTimestamp("DTINIAQUI");
                dtFinAqui = rSet.getTimestamp("DTFINAQUI");
                faltasTabela = rSet.getInt("FALTPER");

                // A positive absence count stored on the period row wins, and only a zero count
                // triggers the computed count for the period.
                faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmp, codFunc, dtIniAqui, dtFinAqui, true, false);
                int ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, dtDemis, false).intValue();
                faltasVen = faltasVen.add(BibliotecaFolha.fFaltasVen(ferVen, faltasPeriodo));
            }

            formulaInterpreter.setVariable("FALTASVEN", faltasVen);

        } catch (Exception e){
            e.printStackTrace();
            // Rethrown after printing, so a failed query aborts the whole absence calculation.
            throw e; // se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        } finally {
            DBUtils.closeConnections(rSet, sql);
        }

        //_____________________________________________________
        // Cálculo proporcional.
        // O período de férias proporcional deve ser lido na tabela de férias, mas em último caso usaremos
        // a regra de 14 dias ou mais para definir se haverá férias ou não.
        try  {
            sql = BibliotecaFolha.buildSQL("sql/queFerPro.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTDEM", dtDemis);

            rSet = sql.executeQuery();

            // Only the first proportional-period row is used.
            if (rSet.next()) {
                dtIniAqui = rSet.getTimestamp("DTINIAQUI");
                dtFinAqui = rSet.getTimestamp("DTFINAQUI");
                faltasTabela = rSet.getInt("FALTPER");
            } else {
                try {
                    // With no proportional row, the open period is taken to start the day after
                    // the last expired period's end, as read by the loop above, and its end is
                    // capped at the dismissal date.
                    dtIniAqui = TimeUtils.dataAddDay(dtFinAqui,1);

                    if (dtFinAqui.after(dtDemis)){
                        dtFinAqui = dtDemis;
                    }
                    faltasTabela = 0;
                } catch (Exception e) {
                    // If deriving the period throws, the failure only matters when the employment
                    // link has vacations; otherwise it is ignored and FALTASPRO stays zero.
                    if (vinculoPossuiFerias()) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                                "PES_E01657",
                                new IllegalStateException("Falha ao definir dias de férias vencidas ou proporcionais.\n" +
                                        "Provavelmente a tabela de férias do funcionário está vazia.\n" +
                                        "Este é um estado inválido, é necessário verificar e corrigir o preenchimento.")
                        );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(rSet, sql);
        }

        int diasTrabalhadosNoUltimo = 0;

        // Without vacation rights the day count stays 0, so the proportional block below is
        // skipped.
        if (vinculoPossuiFerias())
        {
            diasTrabalhadosNoUltimo = TimeUtils.getDifference(dtDemis, dtIniAqui);
        }

        // Proportional absences count only after more than 14 days of the current period, e.g. 20
        // days since dtIniAqui computes them while 14 days leaves FALTASPRO at zero.
        if (diasTrabalhadosNoUltimo > 14) {

            faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmp, codFunc, dtIniAqui, dtFinAqui, true, false);
            ferPro = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, dtDemis, 0, 0, "RP", false);
            faltasPro = faltasPro.add(BibliotecaFolha.fFaltasPro(ferPro, faltasPeriodo));

        }

        formulaInterpreter.setVariable("FALTASPRO", faltasPro);
    }

    /**
     * Leave data is prepared in the payroll context only for a rescission that is not an
     * incorporation calculation.
     */
    private void posicionarAfastamento() throws Exception
    {
        if (!ehCalculoIncorporacao())
        {
            if (TipoFolha.ehRescisao(tipFol))
            {
                ContextoFolha.get().preparaAfasts();
            }
        }
    }

    /**
     * Returns the VLRGRAT value for a gratification code, register type and date, or zero when no
     * row matches; the zero is cached too, so a missing row is not queried again.
     */
    private BigDecimal getNivelDeGratificacao( String codigo, char tipoReg, Timestamp datRef ) throws Exception {
        // gravo os resultados em um mapa, para evitar consultas duplicadas.
        String strAux = codigo + tipoReg + datRef.toString();
        BigDecimal result = BigDecimal.ZERO;

        if (lisNivGrat.containsKey(strAux)) {
            result = lisNivGrat.get(strAux);

        } else {
            NativeSql sql = null;
            ResultSet rset = null;

            try {

                sql = BibliotecaFolha.buildSQL("sql/queGratNivel.sql");

                sql.setNamedParameter("CODGRAT", codigo);
                sql.setNamedParameter("TIPREG", tipoReg);
                sql.setNamedParameter("DTMOV", datRef);
                rset = sql.executeQuery();

                if (rset.next()) {
                    result = rset.getBigDecimal("VLRGRAT");

                }

            } finally {
                if (rset != null) {
                    JdbcUtils.closeResultSet(rset);
                    rset = null;
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
            }

            lisNivGrat.put(strAux, result);
        }

        return result;
    }

    /**
     * Last day of the month used to prorate salary: a non-commercial rule gives the calendar
     * length, and a commercial rule gives 30 unless calcResiduo is set.
     */
    private int buscaUltimoDia(boolean calcResiduo, int mes, int ano) throws Exception {
        // Corrige o último dia de acordo com a regra para meses comerciais.
        if (regraCalculo.ehMesComercial()) {
            if (calcResiduo) {
                // With calcResiduo under a commercial rule, February gives 30 when the rule asks
                // for it, and otherwise every month gives its calendar length, e.g. 28 or 29 for
                // February.
                if (mes == 2 && regraCalculo.ehFevereiro30()) {
                    return 30;
                } else {
                    return TimeUtils.diasPorMes(ano, mes);
                }
            } else {
                return 30;
            }
        } else {
            return TimeUtils.diasPorMes(ano, mes);
        }
    }

    /**
     * Stores the base salary for the given day count, or month count on the 13th salary, in
     * salBas; returns true after recording error 9 if anything fails, leaving salBas unchanged.
     */
    private boolean getSalarioBase(BigDecimal dia) throws Exception
    {

        BigDecimal result;

        try
        {
            // Under the single legal regime the base comes from the level table (type 'N' at the
            // reference date) rather than the employee record.
            if (funcionario.ehRegimeJuridicoUnico())
            {
                result = getNivelDeGratificacao(funcionario.codNivelReferencia(), 'N', referencia);
            }
            else
            {
                result = funcionario.salarioBase();
            }

            if (funcionario.ehHorista())
            {
                // Hourly pay on the 13th: the hourly value times weekly hours times 5, over 12,
                // times dia; e.g. 10 × (44 × 5) = 2200, /12 = 183.33, times 6 = 1099.98.
                if (ehCalculoDecimoTerceiro())
                {
                    result = result.multiply(funcionario.horasSemanais().multiply(BigDecimal.valueOf(5)))
                            .divide(BigDecimal.valueOf(12), 2, BigDecimal.ROUND_HALF_UP).multiply(dia);
                }
                else
                {
                    result = result.multiply(dia);
                }
            }
            else
            {
                // On the 13th salary dia counts months, so the full amount applies at 12.
                int ultimoDia = 12;

                if (!ehCalculoDecimoTerceiro())
                {
                    ultimoDia = buscaUltimoDia(regraCalculo.calculaResiduoAdmissao(),
                            datRefDD.getMes(), datRefDD.getAno());
                }

                // Only a partial period is prorated, and dia at or above the last day keeps the
                // full salary.
                if (dia.intValue() < ultimoDia)
                {
                    double divisor = 30D;
                    if (ehCalculoDecimoTerceiro())
                    {
                        divisor = 12D;
                    }

                    // E.g. 3000 with dia 15 and divisor 30 gives 3000 × 0.5 = 1500.00, and on the
                    // 13th dia 6 over 12 gives the same 1500.00.
                    result = result.multiply(BigDecimal.valueOf((double) dia.intValue() / divisor)).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        catch (Exception ex)
        {
            erros.add(folExcepFac.genErroInd(9,ex));
            computeTime(start_time);
            return true;
        }
        salBas = result;
        return false;
    }

    /**
     * Gives the complementary-payroll INSS, flag and union-percentage variables neutral values, so
     * formulas that read them on other payroll types find zero or "N".
     */
    private void inicializaVarComplementarOutrasFolhas ()
    {
        // quando não é cálculo complementar nem de incorporação, as variáveis são inicializadas.
        if (!ehCalculoIncorporacao() && !ehCalculoComplementar())
        {
            formulaInterpreter.setVariable("INSSCPLN", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLF", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLD", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLR", BigDecimal.ZERO);

            formulaInterpreter.setVariable("INSSMESAMES", "N");
            formulaInterpreter.setVariable("FOLHACPL", "N");

            formulaInterpreter.setVariable("PERCSINDICAL", BigDecimal.ZERO);
        }
    }

    /**
     * Sets up a complementary rescission from the variables stored with the original rescission;
     * returns true if loading them failed.
     */
    private boolean preencheVariaveisRescisaoComplementar(Payroll folha) throws Exception {

        formulaInterpreter.setVariable("TIPOAVISO", 0);
        formulaInterpreter.setVariable("MESPROPAP", 0);

        // Must run before the variaveisList reads below, since it is what fills that map from the
        // stored rescission ("R") record.
        if (carregaTFPVCA(referenciaRescisao, "R")) { return true; }

        formulaInterpreter.setVariable("REFEREORIGEM", referenciaRescisao);

        // The stored value is read as text and parsed, so a Timestamp or other non-numeric value
        // here would make this line throw.
        diasTrab = variaveisList.get("&DIASTRA") != null ? new BigDecimal(variaveisList.get("&DIASTRA").toString()) : BigDecimal.ZERO;

        formulaInterpreter.setVariable("DIASTRA", diasTrab);
        formulaInterpreter.setVariable("CAUAFA", variaveisList.get("&CAUAFA"));
        formulaInterpreter.setVariable("FGTSMESANT", variaveisList.get("&FGTSMESANT"));
        formulaInterpreter.setVariable("PAR13S", 0);

        // Runs after the rescission-specific variables and sets the common date and type variables
        // on top of them.
        inicializaVarCalc();

        // Rounded half-even to whole days, e.g. 15.5 becomes 16 and 14.5 becomes 14.
        folha.setDiasTrab(diasTrab.setScale(0,RoundingMode.HALF_EVEN));
        folha.setOpcEsocialRescComp(params.getOpcEsocialRescComp());
        folha.setRefRescisao(params.getRefRescisao());
        folha.setObsRescComp(params.getObsRescComp());

        formulaInterpreter.setVariable("COMPLDISSIDIO", "N");

        salBas = funcionario.salarioBase();
        folha.setSalBase(salBas);
        return false;
    }

    /**
     * Needs referencia, datRefDD and dataPagamento to be set beforehand, because it reads all
     * three.
     */
    private void inicializaVarCalc ()
    {
        formulaInterpreter.setVariable("REFERE", referencia);
        formulaInterpreter.setVariable("ANOATU", datRefDD.getAno());
        formulaInterpreter.setVariable("MESATU", datRefDD.getMes());
        formulaInterpreter.setVariable("DIAATU", datRefDD.getDia());
        formulaInterpreter.setVariable("DATAPAGAMENTO", dataPagamento);

        // para indicar que este é o cálculo de incorporação de gratificação usamos o tipo 'N' como diferencial
        if (ehCalculoIncorporacao())
        {
            formulaInterpreter.setVariable("TIPFOL", "N");
        }
        else
        {
            formulaInterpreter.setVariable("TIPFOL", tipFol);
        }

        // REFEREPAGTO is the start of the payment month, and ULTDIAREFERE is the calendar length
        // of the reference month.
        formulaInterpreter.setVariable("REFEREPAGTO",
                TimeUtils.getMonthStart(dataPagamento));
        formulaInterpreter.setVariable("ULTDIAREFERE",
                TimeUtils.diasPorMes(datRefDD.getAno(), datRefDD.getMes()));
    }

    /**
     * Loads the VARIAVEIS text stored for this employee, reference and payroll type into
     * variaveisList, one NAME=value pair per line; returns true after recording error 8 if the
     * query fails.
     */
    private boolean carregaTFPVCA (Timestamp referencia, String tipFol) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        try
        {
            sql = BibliotecaFolha.buildSQL("sql/queTFPVCA.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOL", tipFol);

            res = sql.executeQuery();

            if (res.next())
            {
                String text = res.getString("VARIAVEIS");

                // A null or empty text leaves variaveisList as it was.
                if (StringUtils.getEmptyAsNull(text) != null)
                {
                    StringTokenizer lisConf = new StringTokenizer(text, "\n\r");

                    while (lisConf.hasMoreElements())
                    {
                        // Only the text between the first and second '=' is kept as the value, and
                        // a line with no '=' makes item[1] throw, which the catch below turns into
                        // a trace.
                        String[] item = lisConf.nextToken().split("=");

                        try
                        {
                            // A bare zero time is skipped, so no entry is created for it.
                            if ("00:00:00".equals(item[1]))
                            {
                                continue;
                            }
                            else if (item[1].contains(":") || item[1].contains("/"))
                            {
                                variaveisList.put(item[0].toUpperCase(), TimeUtils.toTimestamp(item[1]));
                            }
                            else if (StringUtils.isNumeric(item[1]))
                            {
                                variaveisList.put(item[0].toUpperCase(), new BigDecimal(item[1]));
                            }
                            else
                            {
                                variaveisList.put(item[0].toUpperCase(), item[1]);
                            }
                        }
                        catch (Exception e)
                        {
                            // variáveis cujo valor não pode ser convertido são ignoradas.
                            trace("[retornaVariavel] Erro ao converter valor de variavel " + item[0].toUpperCase());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            erros.add(folExcepFac.genErroInd(8,e));
            computeTime(start_time);
            return true;
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                JdbcUtils.closeResultSet(res);
                res = null;
            }
        }

        return false;
    }

    /**
     * Counts working and non-working days worked in the period into the two VarInt outputs, after
     * vacations and leave occurrences are removed; both end up zero or above.
     */
    private void diasUteisNaoUteisTrab(BigDecimal codEmp, BigDecimal codFunc,
                                       Timestamp datAdm, Timestamp datRef, Timestamp datDemissao, String tipFol,
                                       VarInt diasUteisTrab, VarInt diasNaoUteisTrab, boolean booRef) throws Exception {

        Timestamp datIni = null;
        Timestamp datFim = null;

        // booRef selects the calendar month of datRef, and otherwise the time-clock period for the
        // employee is used.
        if (booRef) {
            datIni = TimeUtils.getMonthStart(datRef);
            datFim = TimeUtils.getMonthEnd(datRef);
        } else {
            datIni = BibliotecaFolha.getDatIniApuraPonto(codEmp, codFunc, datRef);
            datFim = BibliotecaFolha.getDatFimApuraPonto(codEmp, codFunc, datRef);
        }
        // In the admission month counting starts on the admission date, and if that falls after
        // the period end, the end moves to the month end.
        if (TimeUtils.getMonthStart(datAdm).compareTo(TimeUtils.getMonthStart(datRef)) == 0) {
            datIni = datAdm;
            if (datIni.compareTo(datFim) > 0) {
                datFim = TimeUtils.getMonthEnd(datRef);
            }
        }

        // Only a rescission ("R") is cut at the dismissal date, and only when that date falls
        // before the period end.
        if ("R".equals(tipFol)) {
            if (datDemissao != null) {
                if (datDemissao.compareTo(datFim) < 0) {
                    datFim = datDemissao;
                }
            }
        }

        diasUteisTrab.setValue(BibliotecaFolha.fDiasUteis(codEmp, datIni, datFim));
        // Non-working days are the inclusive day count minus working days, e.g. 30 days with 22
        // working leaves 8.
        diasNaoUteisTrab.setValue(
                (TimeUtils.getDifference(datFim, datIni) + 1) - diasUteisTrab.getValue());

        BibliotecaFolha.diasUteisNaoUteisFerias(codEmp, codFunc, diasUteisTrab, diasNaoUteisTrab, datIni, datFim);


        // Leave occurrences are only subtracted when there are working or non-working days left to reduce.
        if (diasUteisTrab.getValue() > 0 || diasNaoUteisTrab.getValue() > 0) {

            NativeSql sql = null;
            ResultSet rset = null;

            try {

                sql = BibliotecaFolha.buildSQL("sql/queOcoDiasUteis.sql");

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DATINI", datIni);
                sql.setNamedParameter("DATFIM", datFim);

                rset = sql.executeQuery();

                while (rset.next()) {
                      /*
                    Quando uma ocorrência de afastamento tiver uma data de retorno, mas este for maior que nossa data posicionada,
                        o período do afastamento será calculado, preferencialmente, da sua data inicial até a nossa data atual
                    */
                    Timestamp datFimAfast;
                    // A leave with no end date, or one that ends after the period, is counted up
                    // to the period end.
                    if (rset.getTimestamp("DTFINALOCOR") != null && rset.getTimestamp("DTFINALOCOR").compareTo(datFim) <= 0) {
                        datFimAfast = rset.getTimestamp("DTFINALOCOR");
                    } else {
                        datFimAfast = datFim;
                    }

                    // as regras de afastamento governam a data de início.
                    Timestamp datIniAfast = BibliotecaFolha.getDatInicioAfastamento(
                            rset.getString("AFASTAMENTO"),
                            rset.getTimestamp("DTINICOCOR"),
                            datIni, datFim, rset.getBigDecimal("NUOCOR"));

                    // afastamentos que acabaram antes do início da folha não nos importam.
                    if (datIniAfast.compareTo(datFimAfast) <= 0) {
                        int diasUteis = BibliotecaFolha.fDiasUteis(datIniAfast, datFimAfast);
                        diasUteisTrab.setValue(diasUteisTrab.getValue() - diasUteis);
                        // E.g. a 5-day leave with 3 working days removes 3 working and 2
                        // non-working days.
                        diasNaoUteisTrab.setValue(diasNaoUteisTrab.getValue() - ((TimeUtils.getDifference(datFimAfast, datIniAfast) + 1) - diasUteis));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw e; // se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
            } finally {
                if (rset != null) {
                    JdbcUtils.closeResultSet(rset);
                    rset = null;
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
            }
        }

        // Overlapping leaves or vacations can subtract past zero, so both counts are clamped.
        if (diasUteisTrab.getValue() < 0) diasUteisTrab.setValue(0);
        if (diasNaoUteisTrab.getValue() < 0) diasNaoUteisTrab.setValue(0);
    }

    /**
     * Base total for an event from the payroll context, with a negative or zero total returned as
     * zero.
     */
    public BigDecimal totalizarBase(int codEvento) throws Exception
    {
        BigDecimal total = ContextoFolha.get().getBase(codEvento);
        return total.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : total;
    }

    /**
     * True when the previous month's record for this employee exists with STATUS 1; e.g. any day
     * of a month checks the first day of the month before.
     */
    boolean folhaAnteriorFechada (Timestamp dtRef) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        boolean folhaFechadaRef = false;

        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP "
                    + "AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND STATUS = 1");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(TimeUtils.dataAdd(dtRef,-1, Calendar.MONTH)));

            res = sql.executeQuery();

            if (res.next())
            {
                folhaFechadaRef = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e; // Se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }
        return folhaFechadaRef;
    }

    /**
     * True when no payroll record exists for this employee with a reference before the start of
     * dtRef's month.
     */
    boolean primeiraFolhaFunc (Timestamp dtRef) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        boolean primeiraFolha = true;
        
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP "
                    + "AND CODFUNC = :CODFUNC AND REFERENCIA < :REFERENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(dtRef));

            res = sql.executeQuery();

            if (res.next())
            {
                primeiraFolha = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e; // Se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }

        return primeiraFolha;
    }
}
