/*
 * Prepares and screens one employee's payroll calculation: it seeds the formula interpreter with
 * default variables and registers data providers for the fiscal register, meal and transport
 * vouchers, the employee and the calculation rule, whose values the interpreter reads. Most guard
 * and setup helpers share one convention: on a problem they append an error or warning to erros,
 * call computeTime(start_time) and return true so the caller can stop, and otherwise return false.
 * The helpers share the fields referencia, tipFol/tipFolReal, params, regraCalculo and
 * formulaInterpreter. inicializaVariaveisGeral reads regraCalculo and diaLicRemRef, so the rule
 * provider and the worked-days step must already have set them.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.FuncionarioCalculo;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.InMemoryCalculoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegistroFiscalProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Calculates one employee's payroll as a Callable returning a PayrollResult; the per-instance
 * state below lets each task hold its own reference dates, providers and error list.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

    /**
     * Tempo de início da execução do cálculo
     */
    private long start_time;

    /* Parâmetros */
    private boolean geraLog; // Variável de classe que indica se o cálculo esta
    // sendo feito para por a identificação de como o
    // valor foi gerado nos eventos, col_data, col_ref,
    // col_vlrbas ...
    private boolean ehRecalculo;
    /**
     * When true, the fiscal register lookup uses the sentinel department -1 instead of the
     * employee's department.
     */
    private boolean registroFiscalNaEmpresa;// Indica se o registro fiscal é da
    // empresa ou do departamento
    private BigDecimal codEmp;
    /**
     * Together with codEmp, identifies the employee in every query and library call made here.
     */
    private BigDecimal codFunc;
    /**
     * Recomputed by processaDiasTrabalhados, which resets it to zero before choosing between the
     * intermittent and regular day counts.
     */
    private BigDecimal diasTrab = BigDecimal.ZERO;
    /**
     * Filled by executaQuePrefSindicato from the employee record, or -1 when the employee has no
     * union, before the calculation rule is rebuilt with it.
     */
    private BigDecimal codSind;
    /**
     * Used for the worked-days call, the "X" check for incorporation and the history date lookup,
     * while the eh... type checks below all test tipFolReal instead.
     */
    private String tipFol;
    /**
     * Every ehCalculo... helper shown here classifies the run from this value through TipoFolha.
     */
    private String tipFolReal;
    /**
     * Read as an integer for PAR13S and by its first character for the worked-days call, so it
     * must be non-null and non-empty for those paths.
     */
    private String parcela13;
    /**
     * Month start of dataPagamento, set whenever inicializaDataPagamentoFeriasAut replaces the
     * payment date.
     */
    private Timestamp referenciaPagamento;
    /**
     * Exposed to formulas as DATAINIMOV.
     */
    private Timestamp datIniMovCalc; // Data inicial do período quitado
    /**
     * Exposed to formulas as DATAFIMMOV.
     */
    private Timestamp datFimMovCalc; // Data final do período quitado
    /**
     * The epoch timestamp acts as the "no date" default for date variables such as DTABOI,
     * DTDEMISSAO and DATAESTABILIDADE.
     */
    private Timestamp dataZero = new Timestamp(0L);
    /**
     * Exposed to formulas as REFEREORIGEM.
     */
    private Timestamp referenciaOrigem;
    /**
     * When null, inicializaDataPagamentoFeriasAut fills it from the payroll's datPagto text.
     */
    private Timestamp dataPagamento;
    /**
     * Month being calculated; for tipFol "X" it is replaced by the payroll's datRef with its time
     * reset.
     */
    private Timestamp referencia;
    /**
     * Mutable holder reset to 0 in processaDiasTrabalhados and copied into both DIALICREM and
     * DIALICREMREF.
     */
    private VarInt diaLicRemRef = new VarInt();

    /**
     * Source of the JDBC connection for the department lookup and the voucher providers, and
     * holder of the suspension and history settings written here.
     */
    private ContextoFolha ctx;
    /**
     * Replaced wholesale in executaQuePrefSindicato so that the union code is part of the rule
     * lookup.
     */
    private RegraCalculoProvider regraCalculo;
    /**
     * Switched to the employee's department when the register is department-level.
     */
    private RegistroFiscalProvider registroFiscal;
    private FuncionarioProvider funcionario;
    /**
     * Every guard appends here before returning true, so the caller can report why the employee
     * was not calculated.
     */
    private ArrayList<FolhaExceptionData> erros;
    /**
     * Used by the pending-references query, while other queries take their connection from ctx.
     */
    private JdbcWrapper jdbc = null;
    private FormulaInterpreterFolha formulaInterpreter;
    private FolhaExceptionFactory folExcepFac;
    private PayrollCalcParams params;
    /**
     * SimpleDateFormat is not thread-safe; keeping one per instance matters because instances run
     * as Callables.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private String payrollKey;

    /**
     * Each run starts from the same variable defaults; most are zero, blank, "N" or dataZero. Only
     * a few are computed from the current state, for example PAR13S, DIASTRANAREF and
     * DIVSALHOMOLOGNET.
     */
    private void inicializaVariaveisGeral() throws Exception {
        // Integer.parseInt runs only for 13th-salary runs, so parcela13 "2" yields 2 there and
        // every other run gets 0; a non-numeric parcela13 on a 13th run throws
        // NumberFormatException.
        formulaInterpreter.setVariable("PAR13S", ehCalculoDecimoTerceiro() ? Integer.parseInt(parcela13) : 0);
        formulaInterpreter.setVariable("INTERMITENTE", (ehCalculoIntermitente() ? "S" : "N"));
        formulaInterpreter.setVariable("FOLAUTONOMO", (ehCalculoAutonomo() ? "S" : "N"));
        formulaInterpreter.setVariable("FOLSEM", 0);
        formulaInterpreter.setVariable("MESESINTERAFA", preencheVariavelmesesInterAfa(this.codEmp, this.codFunc, this.referencia));
        formulaInterpreter.setVariable("FOLQUI", 0);
        formulaInterpreter.setVariable("TOTLIQU", BigDecimal.ZERO);
        formulaInterpreter.setVariable("TOTPROV", BigDecimal.ZERO);
        formulaInterpreter.setVariable("TOTDESC", BigDecimal.ZERO);
        formulaInterpreter.setVariable("DATAINIMOV", datIniMovCalc);
        formulaInterpreter.setVariable("DATAFIMMOV", datFimMovCalc);
        formulaInterpreter.setVariable("DATAPAGAMENTO", dataPagamento);
        formulaInterpreter.setVariable("REFEREPAGTO", referenciaPagamento);
        formulaInterpreter.setVariable("DIAFERADI", 0);
        formulaInterpreter.setVariable("DIAABONOREF", 0);
        formulaInterpreter.setVariable("ABONOP", 0);
        formulaInterpreter.setVariable("ABONOINI", " ");
        formulaInterpreter.setVariable("AD13FERIAS", " ");
        formulaInterpreter.setVariable("DTABOI", dataZero);
        formulaInterpreter.setVariable("DTABOF", dataZero);
        formulaInterpreter.setVariable("DIAFER", 0);
        formulaInterpreter.setVariable("DIAFERFRAC", 0);
        formulaInterpreter.setVariable("DIAFERREF", 0);
        formulaInterpreter.setVariable("CAUAFA", 0);
        formulaInterpreter.setVariable("FERPRO", 0);
        formulaInterpreter.setVariable("FERPRODIFCOL", 0);
        // Takes TimeUtils.getDay of the last day of the reference, so the value follows the length
        // of the month being calculated.
        formulaInterpreter.setVariable("DIASREFMESREAL", TimeUtils.getDay(ultimoDiaReferencia()));
        formulaInterpreter.setVariable("FERVEN", 0);
        formulaInterpreter.setVariable("INSSMESAMES", "N");
        formulaInterpreter.setVariable("FOLHACPL", "N");
        formulaInterpreter.setVariable("FALTASPRO", 0);
        formulaInterpreter.setVariable("FALTASVEN", 0);
        formulaInterpreter.setVariable("FERIASADIANTADA", "N");
        formulaInterpreter.setVariable("DIAAVI", 0);
        formulaInterpreter.setVariable("MESDIR", 0);
        formulaInterpreter.setVariable("AVISO", " ");
        formulaInterpreter.setVariable("DTDEMISSAO", dataZero);
        formulaInterpreter.setVariable("FGTSSALDO", 0);
        formulaInterpreter.setVariable("FGTSMESANT", " ");
        formulaInterpreter.setVariable("FERIASDOBRADAS", "N");
        formulaInterpreter.setVariable("DIASFERDOBRADAS", 0);
        formulaInterpreter.setVariable("FERIASNAREF", " ");
        formulaInterpreter.setVariable("LICREMNAREF", " ");
        formulaInterpreter.setVariable("QTDPARCEMPR", 0);
        formulaInterpreter.setVariable("FERPROGOZ", 0);
        // Both licence variables start from the same holder value, which processaDiasTrabalhados
        // resets to 0 first.
        formulaInterpreter.setVariable("DIALICREM", diaLicRemRef.getValue());
        formulaInterpreter.setVariable("DIALICREMREF", diaLicRemRef.getValue());
        formulaInterpreter.setVariable("DIALICREMADI", 0);
        formulaInterpreter.setVariable("REFEREORIGEM", referenciaOrigem);
        formulaInterpreter.setVariable("TIPOAVISO", 0);
        formulaInterpreter.setVariable("MESPROPAP", 0);
        formulaInterpreter.setVariable("MESPROPAPFER", 0);
        formulaInterpreter.setVariable("MESMEDIAF", 0);
        formulaInterpreter.setVariable("BASMEDIAF", 0);
        formulaInterpreter.setVariable("MESMEDIAFV", 0);
        formulaInterpreter.setVariable("BASMEDIAFV", 0);
        formulaInterpreter.setVariable("MESMEDIAFP", 0);
        formulaInterpreter.setVariable("BASMEDIAFP", 0);
        formulaInterpreter.setVariable("MESMEDIAD", 0);
        formulaInterpreter.setVariable("BASMEDIAD", 0);
        formulaInterpreter.setVariable("MESMEDIAR", 0);
        formulaInterpreter.setVariable("BASMEDIAR", 0);
        formulaInterpreter.setVariable("MESMEDIAN", 0);
        formulaInterpreter.setVariable("BASMEDIAN", 0);
        // A null parameter falls back to "N", so formulas never see null for these two flags.
        formulaInterpreter.setVariable("SEMANAINTRESC", this.params.getSemanaIntResc() != null ? this.params.getSemanaIntResc() : "N");
        formulaInterpreter.setVariable("COMPENSASABADO", this.params.getCompensaSabado() != null ? this.params.getCompensaSabado() : "N");
        formulaInterpreter.setVariable("SEMREMUNERAPRO", 0);
        formulaInterpreter.setVariable("SEMREMUNERAVEN", 0);
        formulaInterpreter.setVariable("DIAAVIEMPREGADOR", 0);
        formulaInterpreter.setVariable("DATAESTABILIDADE", dataZero);
        formulaInterpreter.setVariable("MESESESTABILIDADE", 0);
        formulaInterpreter.setVariable("DIASFRACAOESTAB", 0);
        formulaInterpreter.setVariable("MESDIRESTABILIDADE", 0);
        formulaInterpreter.setVariable("DIASDESCUMPREAVISO", 0);
        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
        formulaInterpreter.setVariable("DIASNAOTRANAREF", 0);
        // Days still to be worked in the current reference, as computed by the library.
        formulaInterpreter.setVariable("DIASTRANAREF", BibliotecaFolha.diasASeremTrabalhados(this.codEmp, this.codFunc, this.referencia));
        formulaInterpreter.setVariable("VLRINCIDEMEDIAS", 0);
        // Requires regraCalculo to be already loaded, otherwise this call cannot read the rule's
        // divisor.
        formulaInterpreter.setVariable("DIVSALHOMOLOGNET", regraCalculo.divisorSalarioHomolognet());

        // The two ROE bases are looked up under the literal codes "101" and "701".
        formulaInterpreter.setVariable("BASEROE101", getVlrBaseRoe("101"));
        formulaInterpreter.setVariable("BASEROE701", getVlrBaseRoe("701"));
    }

    /**
     * Verifica se o cálculo é Rescisao
     *
     * @return boolean
     */
    private boolean ehCalculoRescisao() {
        return TipoFolha.ehRescisao(tipFolReal);
    }

    /**
     * Verifica se a folha é autonomo
     *
     * @return boolean
     */
    private boolean ehCalculoAutonomo() {
        return TipoFolha.ehAutonomo(tipFolReal);
    }

    /**
     * Processa a variável DIASTRAPROXREF
     *
     * @throws Exception
     */
    private void processaDiasTrabProxRef() throws Exception {
        // Sets a default first so the variable exists for every payroll type; only monthly and
        // advance runs overwrite it with the days for the date TimeUtils.dataAdd(referencia, 1, 2)
        // gives.
        formulaInterpreter.setVariable("DIASTRAPROXREF", 0);
        if (ehCalculoMensal() || ehCalculoAdiantamento()) {
            formulaInterpreter.setVariable("DIASTRAPROXREF", BibliotecaFolha.diasASeremTrabalhados(this.codEmp, this.codFunc, TimeUtils.dataAdd(referencia, 1, 2)));
        }
    }

    /**
     * Processa a variável DIASTRA.
     *
     * @return
     * @throws Exception
     */
    private boolean processaDiasTrabalhados() throws Exception {
        // Returns false on success; any exception, including one from parcela13.charAt(0), is
        // recorded as individual error 13 and turned into a true return instead of propagating.
        try {
            // Inicializando a variável dias licença remunerada zerada
            diaLicRemRef.setValue(0);
            formulaInterpreter.setVariable("DIADIVSALBASE", 0);

            diasTrab = BigDecimal.ZERO;

            // Intermittent counting applies to intermittent payrolls and also to monthly payrolls
            // of intermittent employees; in the monthly case the convocation code stays ZERO, and
            // only the intermittent payroll passes params' code.
            if (ehCalculoIntermitente() || (funcionario.ehIntermitente() && ehCalculoMensal())) {
                BigDecimal codConvocacao = BigDecimal.ZERO;
                if (ehCalculoIntermitente()) {
                    codConvocacao = params.getCodConvocacao();
                }
                diasTrab = (calcularDiasTrabalhadosIntermitente(codEmp, codFunc, referencia, codConvocacao, funcionario.dataAdmissao(), Integer.valueOf(funcionario.tipoSalario()), funcionario.horasSemanais()));
                formulaInterpreter.setVariable("DIASTRA", diasTrab);
                // Marks the shared context as intermittent, visible to later steps that read
                // ContextoFolha.get().
                ContextoFolha.get().setIntermitente(true);
            } else {
                // Only the first character of parcela13 is passed on.
                diasTrab = calcularDiasTrabalhados(referencia, tipFol, parcela13.charAt(0));
            }
            return false;
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(13, e));
            computeTime(start_time);
            return true;
        }
    }

    /**
     * Verifica se o cálculo é mensal
     *
     * @return boolean
     */
    private boolean ehCalculoMensal() {
        return TipoFolha.ehMensal(tipFolReal);
    }

    /**
     * Verifica se o cálculo é intermitente
     *
     * @return boolean
     */
    private boolean ehCalculoIntermitente() {
        return TipoFolha.ehIntermitente(tipFolReal);
    }

    /**
     * Inicializa variaveis de data pagamento
     *
     * @throws ParseException
     */
    private void inicializaDataPagamentoFeriasAut(Payroll folha) throws ParseException {
        // && binds tighter than ||, so this reads (collective AND vacation) OR no payment date
        // yet; a collective vacation run always re-parses datPagto even when a date is already
        // set.
        if (ehCalculoColetivo() && ehCalculoFerias() || dataPagamento == null) {
            // Expects datPagto as dd/MM/yyyy; other text raises ParseException, which this method
            // propagates.
            dataPagamento = new Timestamp(sdf.parse(folha.getDatPagto()).getTime());
            params.setDatPagto(dataPagamento);
            // Writes the parsed date back into the payroll's JSON params in the same dd/MM/yyyy
            // format, and into params, so the other holders of the date hold the same value.
            folha.getParams().remove("datPagto");
            JsonObject jObjectAux = folha.getParams();
            jObjectAux.addProperty("datPagto", sdf.format(dataPagamento));
            folha.setParams(jObjectAux);
            referenciaPagamento = TimeUtils.getMonthStart(dataPagamento);
        }
    }

    /**
     * Inicializa o provider do registro fiscal
     *
     * @throws Exception
     */
    private boolean inicializaProviderRegistroFiscal() throws Exception {
        // -1 is the department code used when the fiscal register belongs to the company.
        BigDecimal codDep = BigDecimal.ONE.negate();
        if (!registroFiscalNaEmpresa) {
            codDep = funcionario.codigoDepartamento();
            // Changes department and closes the provider only when the code differs; an unchanged
            // department keeps the provider as it is.
            if (!registroFiscal.isCodDep(codDep)) {
                registroFiscal.setCodDep(codDep);
                registroFiscal.closeProvider();
            }
        }
        registroFiscal.initializeTypeProvider();
        // Loads the register row into the interpreter when one exists; a failure there becomes
        // general error 12 and a true return.
        if (registroFiscal.next()) {
            try {
                registroFiscal.addToInterpreter(formulaInterpreter);
            } catch (Exception e) {
                erros.add(folExcepFac.genErroGen(12, e));
                computeTime(start_time);
                return true;
            }
        } else {
            // No register row: looks up the department description only to build the message for
            // individual error 56.
            NativeSql temp = null;
            ResultSet rsTemp = null;

            String nomeDep = "*Departamento não encontrado*";

            try {
                temp = new NativeSql(ctx.getJdbc());
                temp.appendSql("SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = :CODDEP");
                temp.setNamedParameter("CODDEP", codDep);
                rsTemp = temp.executeQuery();
                if (rsTemp.next()) {
                    nomeDep = rsTemp.getString(1);
                    // The literal "<SEM DEPARTAMENTO>" description is shown without its angle
                    // brackets.
                    if ("<SEM DEPARTAMENTO>".equals(nomeDep.trim())) {
                        nomeDep = "SEM DEPARTAMENTO";
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                if (temp != null) {
                    NativeSql.releaseResources(temp);
                    temp = null;
                }
                if (rsTemp != null) {
                    rsTemp.close();
                    rsTemp = null;
                }
            }

            // The error is recorded but the method still returns false, so a missing register does
            // not stop the caller here.
            erros.add(folExcepFac.genErroInd(56, "\n" + "Departamento: " + codDep + " - " + nomeDep));
        }
        return false;
    }

    /**
     * inicializa o provider do vale alimentação
     *
     * @throws ParseException
     */
    private boolean inicializaProviderValeAlimentacao() throws ParseException {
        QueryTypeProvider queVA = null;
        try {
            // Loads the query text from a resource beside BibliotecaFolha and registers it under
            // the name queValeAlimentacao; any failure becomes individual error 5.
            queVA = new QueryTypeProvider(ctx.getJdbc().getConnection(), NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queValeAlimentacao.sql"));
            formulaInterpreter.addDataProvider("queValeAlimentacao", queVA, true);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(5, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * inicializa o provider do vale transporte
     *
     * @throws ParseException
     */
    private boolean inicializaProviderValeTransporte() throws ParseException {
        QueryTypeProvider queVT = null;
        try {
            // Same pattern as the meal voucher, registered as queValeTransporte; failures become
            // individual error 4.
            queVT = new QueryTypeProvider(ctx.getJdbc().getConnection(), NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queValeTransporte.sql"));
            formulaInterpreter.addDataProvider("queValeTransporte", queVT, true);
        } catch (Exception e) {
            e.printStackTrace();
            erros.add(folExcepFac.genErroInd(4, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * inicializa o provider de funcionário
     *
     * @throws ParseException
     */
    private boolean inicializaProviderFuncionario() throws ParseException {
        try {
            // Copies the employee data into the interpreter; any failure becomes individual error
            // 3.
            funcionario.addToInterpreter(formulaInterpreter);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(3, e));
            computeTime(start_time);
            return true;

        }
        return false;
    }

    /**
     * Verifica se o funcionário está aposentado
     *
     * @return boolean
     * @throws Exception
     */
    private boolean funcionarioEstaAposentado() throws Exception {
        // Applies only to 13th-salary runs; a retired employee gets warning 14 (an aviso, not an
        // error) and the run stops.
        if (TipoFolha.ehDecimoTerceiro(tipFolReal) && funcionario.estaAposentado()) {
            erros.add(folExcepFac.genAvisoInd(14));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Verifica se funcionário intermitente se existe referências pendentes de cálculo, e caso seja verdadeiro, adiciona um
     * erro.
     *
     * @throws Exception
     */
    private boolean funcionaroIntermitenteComPendencia() throws Exception {
        // All three must hold: intermittent employee, intermittent payroll and a convocation
        // starting in an earlier month. Then every earlier month without a calculation blocks the
        // run with error 61, listed in bold HTML as MM/yyyy.
        if (funcionario.ehIntermitente() && ehCalculoIntermitente() && convocacaoIncluiRefAnteriores()) {
            List<String> referenciasPendentes = getRefAntIntermitenteSemCalculo();
            if (referenciasPendentes.size() > 0) {
                erros.add(folExcepFac.genErroInd(61, "<br><strong>(" + StringUtils.join(referenciasPendentes.toArray(), ", ") + ")</strong>"));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se existe referências anteriores sem calculo para o funcionário intermitente
     *
     * @return
     * @throws Exception
     */
    private List<String> getRefAntIntermitenteSemCalculo() throws Exception {

        // Compares the months that should already be calculated with those stored in TFPBSU as
        // type 'N' for the same company, employee and convocation before the current reference.
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT REFERENCIA FROM TFPBSU  ");
            sql.appendSql("  \tWHERE CODEMP = :CODEMP ");
            sql.appendSql("  \tAND CODFUNC = :CODFUNC ");
            sql.appendSql("  \tAND REFERENCIA < :REFERENCIA ");
            sql.appendSql("  \tAND TIPFOLHA IN ('N')  ");
            sql.appendSql("  \tAND CODCONV = :CODCONV ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", this.referencia);
            sql.setNamedParameter("CODCONV", params.getCodConvocacao());
            rs = sql.executeQuery();

            List<String> referenciasSemCalculo = new ArrayList<String>();
            List<Timestamp> referenciasAnteriores = FolhaUtils.getReferenciasAnteriores(params.getInicioConvocacao(), this.referencia);
            List<Timestamp> referenciasCalculadas = new ArrayList<Timestamp>();

            while (rs.next()) {
                // Stored references are cut to month start so they can be compared by equality
                // with the expected months.
                referenciasCalculadas.add(TimeUtils.getMonthStart(rs.getTimestamp("REFERENCIA")));
            }

            // The loop variable shadows the referencia field. A month is reported only when no
            // stored row matches it exactly, so both lists must carry the same month-start values.
            // Example: three expected months with one stored yields two entries.
            for (Timestamp referencia : referenciasAnteriores) {
                if (!referenciasCalculadas.contains(referencia)) {
                    referenciasSemCalculo.add(new SimpleDateFormat("MM/yyyy").format(referencia));
                }
            }

            return referenciasSemCalculo;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Verifica se o inicio da convocação é menor que a referencia atual
     *
     * @return
     */
    private boolean convocacaoIncluiRefAnteriores() {
        // Without a convocation start there are no earlier references to check.
        if (params.getInicioConvocacao() == null) {
            return false;
        }
        // Compares month starts, so a convocation beginning later in the current month gives
        // false, and any day in an earlier month gives true.
        return TimeUtils.getMonthStart(params.getInicioConvocacao()).before(TimeUtils.getMonthStart(referencia));
    }


    /**
     * Retorna verdadeiro se o cálculo atual não é cálculo complementar e se o cálculo mensal não foi feito.
     *
     * @return boolean
     * @throws Exception
     */
    private boolean existeCalculoNaReferencia() throws Exception {
        // Only non-complementary runs that are not monthly, 13th-salary, incorporation or PLR are
        // checked; for those, funcionario.temCalculoMensal() returning true records error 54 and
        // stops the run.
        if (!ctx.isCalcComplementar() && !ehCalculoMensal() && !ehCalculoDecimoTerceiro() && !ehCalculoIncorporacao() && !ehCalculoPLR()) {
            if (funcionario.temCalculoMensal()) {
                erros.add(folExcepFac.genErroInd(54));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna verdadeiro se a admissão do funcionário é maior que a referência atual (apenas não verifica incorporação)
     *
     * @return boolean
     * @throws Exception
     */
    private boolean funcionarioAdmitidoReferenciaFutura() throws Exception {
        // Compares the admission month's first day with referencia, so admission later in the
        // reference month is not "future"; incorporation runs never count as future admission.
        return TimeUtils.getMonthStart(funcionario.dataAdmissao()).after(referencia) && !ehCalculoIncorporacao();
    }

    /**
     * Essa função retorna verdadeiro se o empregado foi demitido
     *
     * @return boolean
     */
    private boolean funcionarioDemitido() throws Exception {
        // Dismissed employees are never skipped when generating the log or recalculating.
        if (funcionario.estaDemitido() && !geraLog && !ehRecalculo) {
            // For PLR and the complementary types, a dismissed employee is skipped only when the
            // demitidos parameter is set and dataTransferencia falls before it; with no parameter
            // the employee is calculated.
            if (ehCalculoPLR() || ehCalculoComplementar() || ehCalculoRescisaoComplementar()) {

                // Nesses cálculos só são ignorados os demitidos antes da data
                // informada no parâmetro de demitidos.
                if (params.getDemitidos() != null && funcionario.dataTransferencia().compareTo(params.getDemitidos()) < 0) {
                    erros.add(folExcepFac.genAvisoInd(2));
                    computeTime(start_time);
                    return true;
                }

            } else {
                // For every other payroll type a dismissed employee is always skipped with warning
                // 2.
                erros.add(folExcepFac.genAvisoInd(2));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Essa função retorna verdadeiro se o empregado está transferido
     *
     * @return boolean
     */
    private boolean funcionarioTransferido() throws Exception {
        // A transfer occurrence after the last day of the reference skips the employee with
        // warning 4; a null date or one within the reference lets the run continue.
        if (funcionario.dataTransferenciaOco() != null && funcionario.dataTransferenciaOco().compareTo(ultimoDiaReferencia()) > 0) {
            erros.add(folExcepFac.genAvisoInd(4));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Salário base de redução: não realiza processamento.
     *
     * @throws Exception
     */
    private void processaSalarioBaseReducao() throws Exception {
    }

    /**
     * Configura a suspensão de avos para férias e 13° salário
     *
     * @throws Exception
     */
    private void configSuspensaoAvos() throws Exception {
        // Copies three settings from the current rule into the context, so the rule must be loaded
        // before this runs.
        ctx.setSuspAvosFer(regraCalculo.suspencaoAvosFerias());
        ctx.setSuspAvos13(regraCalculo.suspencaoAvosDecimoTerceiro());
        ctx.setCalcFerPerAqui(regraCalculo.feriasPorPeriodoAquisitivo());
    }

    /**
     * Executa a query do sindicato
     *
     * @throws Exception
     */
    private boolean executaQuePrefSindicato() throws Exception {
        // Without an employee record codSind keeps its previous value; an employee without a union
        // gets -1.
        FuncionarioCalculo func = FolhaUtils.getFuncionario(codEmp, codFunc);
        if (func != null) {
            if (func.getCodSind() != null) {
                codSind = func.getCodSind();
            } else {
                codSind = new BigDecimal(-1);
            }
        }

        // Caso a regra de cálculo seja atualizada.
        InMemoryCalculoProvider.releaseResources(regraCalculo);

        // Montando o RegraCalculoProvider na mão para que possa ir o código do
        // sindicato.
        regraCalculo = new RegraCalculoProvider(payrollKey, codEmp, referencia, codSind);
        // Failures building the rule provider record general error 8 and are rethrown, unlike the
        // later step, which returns true.
        try {
            regraCalculo.initNativeSql();
            regraCalculo.initializeTypeProvider();
        } catch (Exception e) {
            erros.add(folExcepFac.genErroGen(8, e));
            throw e;
        }

        // Positions on the first rule row before loading it into the interpreter; the result of
        // next() is not checked, and any failure becomes individual error 0.
        try {
            regraCalculo.reset();
            regraCalculo.next();
            regraCalculo.addToInterpreter(formulaInterpreter);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(0, null, e));
            e.printStackTrace();
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Inicializa a referência para incorporação
     *
     * @throws Exception
     */
    private void inicializaReferenciaIncorporacao(Payroll folha) throws Exception {

        // Only payroll type "X" overrides referencia, using datRef with the time part cleared by
        // FolhaDateUtils.resetFullTime.
        if ("X".equals(tipFol)) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(TimeUtils.toDate(folha.getDatRef()));
            FolhaDateUtils.resetFullTime(c);
            referencia = new Timestamp(c.getTimeInMillis());
        }

    }

    /**
     * Inicializa o DTCALC para recalculos
     *
     * @throws Exception
     */
    private void inicializaDtCalcForHist(Payroll folha) throws Exception {
        // Sets the history calculation date only for recalculations; others leave the context
        // value untouched.
        if (ehRecalculo) {
            if (ehCalculoIncorporacao()) {
                // Não cria uma base de cálculo fictícia
                // Como é extremamente difícil rastear o recalculo da incorporação o
                // melhor é ficar com base recalculada para um demonstrativo geral
                ctx.setDtCalcForHist(folha.getDtAlter());
            } else {
                // Other recalculations take the date from BibliotecaFolha.getDtAlterBas, keyed by
                // the payroll's own company and employee codes with the current referencia and
                // tipFol.
                ctx.setDtCalcForHist(BibliotecaFolha.getDtAlterBas(folha.getCodEmp(), folha.getCodFunc(), referencia, tipFol));
            }
        }
    }


}
