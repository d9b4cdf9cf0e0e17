/*
 * Marks a set of payroll records as released for eSocial, per company and employee, for one
 * reference month and payroll type. The incoming JSON becomes a ParamLiberacaoFolha. liberar then
 * claims an in-memory lock per employee and reads the matching payroll base rows in blocks of 300.
 * Each block is processed in its own transaction: it flags the base rows, posts pension values,
 * and rebuilds the per-service-taker event and value rows with proportional factors. Read-only
 * statements are shared by all blocks on one connection, and write statements are recreated on a
 * fresh connection per block. Results and failures accumulate in a ResumoLiberacaoFolha, which
 * renders the final JSON summary.
 */
package br.com.meldaria.pes.model.services.helper;

import static java.math.BigDecimal.valueOf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.CanceledTransactionException;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.TimeUtils.TipoPeriodo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LiberacaoFolhaEsocialHelper {
    /**
     * Payroll type codes treated as holiday payrolls. Matching is done with indexOf on this
     * string, so "F", "1" and "2" match and a code such as "N" does not.
     */
    private static final String TIPOS_FOLHA_FERIAS = "F-1-2";
    /**
     * Lock keys of employees currently being released, shared by every call in this class loader
     * and always accessed inside a synchronized block on the set itself.
     */
    private static final Set<String> FOLHAS_EM_LIBERACAO = new HashSet<String>();
    /**
     * Display names for payroll type codes, used only when the text summary is built in
     * ResumoLiberacaoFolha.asJson.
     */
    private static final Map<String, String> TIPOS_FOLHA = new HashMap<String, String>();

    static {
        TIPOS_FOLHA.put("T", "Todas");
        TIPOS_FOLHA.put("A", "Adiantamento");
        TIPOS_FOLHA.put("D", "Décimo terceiro");
        TIPOS_FOLHA.put("F", "Férias");
        TIPOS_FOLHA.put("L", "Resilição");
        TIPOS_FOLHA.put("N", "Mensal");
        TIPOS_FOLHA.put("P", "Pensionista");
        TIPOS_FOLHA.put("R", "Rescisão");
        TIPOS_FOLHA.put("S", "Semanal");
    }

    /**
     * Builds the parameters from a request body with REFERENCIA, TIPOFOLHA and a FUNCIONARIOS
     * array of CODEMP/CODFUNC objects. Nothing is validated here; liberar rejects missing values
     * later.
     */
    public static ParamLiberacaoFolha getParamLiberacaoFolha(JsonObject requestBody) throws Exception {
        ParamLiberacaoFolha param = new ParamLiberacaoFolha();
        param.referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
        param.tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
        param.funcionarios = getListaFuncionarios(JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS"));
        // Read from the system parameter rather than the request; when true, dismissed employees
        // on payroll types "O" or "C" get their service-taker window from the dismissal month.
        param.utilizaParcTomador = MGECoreParameter.getParameterAsBoolean("mgepes.esocial.utiliza.tomador.epoca.desligamento");
        return param;
    }

    /**
     * Runs the whole release and returns the summary. Validation happens before any resource is
     * opened, so invalid parameters throw without taking locks or connections. The outer
     * connection runs the base query, the pension lookup and the shared read statements, while
     * each block of base rows is written through its own connection inside execWithTX. Cleanup,
     * lock removal and timing always run in the outer finally, and the summary is returned even
     * when some blocks failed.
     */
    public static ResumoLiberacaoFolha liberar(final ParamLiberacaoFolha param) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        validarParametros(param);
        final ConsultasLiberacao consultas = new ConsultasLiberacao();
        final ResumoLiberacaoFolha resumo = new ResumoLiberacaoFolha(param.referencia, param.tipoFolha);
        long start = TimeUtils.getNow().getTime();
        boolean lockRegistrado = false;

        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The flag is set only after registrarLock returns, so a rejected lock request never
            // removes keys that belong to another run still in progress.
            registrarLock(param);
            lockRegistrado = true;
            // These read statements live on the outer connection and are reused by every block and
            // every employee until the outer finally releases them.
            consultas.init(jdbc);

            for (Iterator<Entry<BigDecimal, Collection<BigDecimal>>> it = param.funcionarios.entrySet().iterator(); it.hasNext(); ) {
                Entry<BigDecimal, Collection<BigDecimal>> entry = it.next();
                BigDecimal codEmp = entry.getKey();
                Collection<BigDecimal> funcionarios = entry.getValue();
                // Reads every matching base row for this company up front and splits it into
                // blocks of 300; each block becomes one transaction.
                LoteFolha lote = getLoteFolha(jdbc, 300, param, codEmp, funcionarios);
                // Pensioners are loaded once per company and keyed by CODFUNC, so the per-row
                // lookup below needs no extra query.
                final Map<BigDecimal, Collection<Pensionista>> pensionistasPorFunc = getListaPensionistas(jdbc, codEmp, funcionarios);

                while (lote.hasNext()) {
                    final Collection<BaseFolha> basesFolha = lote.next();
                    // Each block runs in its own transaction, so a failure affects only the 300 or
                    // fewer rows of that block.
                    hnd.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbcTransaction = null;
                            OperacoesLiberacao operacoes = null;

                            try {
                                // A new connection per block carries the batched writes, and the
                                // write statements are bound to it, so they are created and
                                // released inside this block.
                                jdbcTransaction = dwfFacade.getJdbcWrapper();
                                jdbcTransaction.openSession();
                                operacoes = new OperacoesLiberacao();
                                operacoes.init(jdbcTransaction);

                                // Keys are collected locally and handed to the summary only after
                                // the batches have been flushed, so a block that fails on flush is
                                // never counted as released.
                                Collection<String> liberadas = new ArrayList<String>();
                                for (BaseFolha baseFolha : basesFolha) {
                                    // Adds the LIBESOCIAL = 'S' update to the batch; it runs when
                                    // 150 entries accumulate or at the final flush.
                                    liberarTFPBAS(operacoes.updateTFPBAS, baseFolha);
                                    Collection<Pensionista> pensionistas = pensionistasPorFunc.get(baseFolha.CODFUNC);

                                    // The pension total is queried only for employees that have
                                    // pensioners, and each pensioner gets its share of that one
                                    // total.
                                    if (CollectionUtils.isNotEmpty(pensionistas)) {
                                        Pensao pensao = getPensao(consultas.queTotPensao, baseFolha);
                                        for (Pensionista pensionista : pensionistas) {
                                            incluirAlterarPensao(operacoes, baseFolha, pensionista, pensao);
                                        }
                                    }

                                    // Tomador
                                    int qtdDiasRef = TimeUtils.diasPorMes(TimeUtils.getYear(baseFolha.REFERENCIABAS), TimeUtils.getMonth(baseFolha.REFERENCIABAS));
                                    // By default the service-taker window is the calendar month of
                                    // the row's own reference, and qtdDiasRef is the day count of
                                    // that same month.
                                    Timestamp dtIniMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getInicioPeriodo(baseFolha.REFERENCIABAS, TipoPeriodo.MES)));
                                    Timestamp dtFimMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getFinalPeriodo(baseFolha.REFERENCIABAS, TipoPeriodo.MES)));

                                    // For a dismissed employee on payroll type "O" or "C", with
                                    // the parameter enabled, the window moves to the dismissal
                                    // month. The day count used for the proportion still comes
                                    // from the reference month.
                                    if (param.utilizaParcTomador &&
                                            null != baseFolha.DTDEM &&
                                            null != baseFolha.TIPFOLHA &&
                                            ("O".equals(baseFolha.TIPFOLHA) || "C".equals(baseFolha.TIPFOLHA))) {
                                        Timestamp dtDem = baseFolha.DTDEM;
                                        dtIniMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getInicioPeriodo(dtDem, TipoPeriodo.MES)));
                                        dtFimMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getFinalPeriodo(dtDem, TipoPeriodo.MES)));
                                    }
                                    // Always returns at least one entry, so every base row
                                    // produces event and value rows even without a service taker.
                                    Collection<Tomador> tomadores = getListaTomadores(consultas.queTFPTOM, baseFolha, dtIniMes, dtFimMes, qtdDiasRef);

                                    // Both deletes run immediately, not in the batch, and before
                                    // any insert is queued, so rows from an earlier release are
                                    // cleared before they are rebuilt.
                                    deletarTFPTFOL(operacoes, baseFolha);
                                    deletarTFPTVPS(operacoes, baseFolha);

                                    // Events and values are copied once per service taker, each
                                    // copy carrying that taker's CODPARC and proportional factor.
                                    for (Tomador tomador : tomadores) {
                                        gerarTFPTFOL(operacoes, consultas, baseFolha, tomador);
                                        gerarTFPTVPS(operacoes, consultas, baseFolha, tomador);
                                    }

                                    liberadas.add(baseFolha.getChave());
                                }

                                // Sends the remaining entries of every batched statement; without
                                // this call, batches holding fewer than 150 entries would never be
                                // executed.
                                OperacoesLiberacao.flushBatchTail(operacoes);
                                resumo.addLiberada(liberadas);
                            } catch (Exception ex) {
                                // Every key of the block is recorded with the exception message,
                                // or a default message when there is none, and the block's work is
                                // abandoned by throwing CanceledTransactionException in place of
                                // the original exception.
                                ex.printStackTrace();
                                String msg = ex.getMessage() != null ? ex.getMessage() : "Não foi possível efetuar a liberação das folhas.";
                                // A set is used, so an employee with several base rows in the
                                // block appears only once among the failures.
                                Set<String> chaves = new HashSet<String>();
                                for (BaseFolha baseFolha : basesFolha) {
                                    chaves.add(baseFolha.getChave());
                                }
                                resumo.addNaoLiberada(chaves, msg);
                                throw new CanceledTransactionException();
                            } finally {
                                // Runs on success and failure alike, releasing this block's
                                // statements before its connection is closed.
                                OperacoesLiberacao.releaseResources(operacoes);
                                JdbcWrapper.closeSession(jdbcTransaction);
                            }
                        }
                    });
                }
            }
        } finally {
            // Fechar cursores, conexões, etc
            ConsultasLiberacao.releaseResources(consultas);
            // Statements are released before their connection, and the lock is removed last, only
            // if this run registered it.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            if (lockRegistrado) {
                removerLock(param);
            }

            // Elapsed time is stored in the summary in milliseconds, also when an exception is
            // propagating.
            long total = TimeUtils.getNow().getTime() - start;
            System.out.println(String.format("Liberação folha para Esocial: Tempo %s(ms)", total));
            resumo.totalProcessamento = total;
        }

        return resumo;
    }

    /**
     * Checks in order null parameters, reference, payroll type, and then an employee map that is
     * null or empty, throwing on the first missing item with a message naming it.
     */
    private static void validarParametros(ParamLiberacaoFolha param) throws Exception {
        if (null == param) {
            throw new Exception("Para efetuar a liberação é necessário informar a referência, tipo de folha e funcionários.");
        } else if (null == param.referencia) {
            throw new Exception("Para efetuar a liberação é necessário informar a referência.");
        } else if (null == param.tipoFolha) {
            throw new Exception("Para efetuar a liberação é necessário informar o tipo de folha.");
        } else if (null == param.funcionarios || param.funcionarios.isEmpty()) {
            throw new Exception("Para efetuar a liberação é necessário informar os funcionários.");
        }
    }

    /**
     * Lock registration is all-or-nothing. Every key is checked against the shared set before any
     * is added, so a conflict on the last employee leaves the set untouched. Duplicate employees
     * within one request collapse in the local set and do not conflict with each other.
     */
    private static void registrarLock(ParamLiberacaoFolha param) throws Exception {
        synchronized (FOLHAS_EM_LIBERACAO) {
            Set<String> funcParaLiberar = new HashSet<String>();

            for (Iterator<Entry<BigDecimal, Collection<BigDecimal>>> it = param.funcionarios.entrySet().iterator(); it.hasNext(); ) {
                Entry<BigDecimal, Collection<BigDecimal>> entry = it.next();
                BigDecimal codEmp = entry.getKey();
                Collection<BigDecimal> funcionarios = entry.getValue();

                for (BigDecimal codFunc : funcionarios) {
                    String chave = getChaveLock(param.referencia, codEmp + ":" + codFunc);

                    // Only keys held by another run trigger the error, which names the reference,
                    // company and employee that are already being processed.
                    if (FOLHAS_EM_LIBERACAO.contains(chave)) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Já existe uma liberação em andamento para a referência ").append(TimeUtils.formataDDMMYYYY(TimeUtils.clearTime(param.referencia)));
                        msg.append(", empresa ").append(codEmp);
                        msg.append(" e funcionário ").append(codFunc).append(".");
                        msg.append(" Aguarde o término do processamento atual para efetuar uma nova liberação.");
                        throw new Exception(msg.toString());
                    }

                    funcParaLiberar.add(chave);
                }
            }

            // Keys become visible to other runs only here, after all checks have passed, while
            // still holding the monitor.
            FOLHAS_EM_LIBERACAO.addAll(funcParaLiberar);
        }
    }

    /**
     * Removes exactly the keys registrarLock built from the same parameters. Keys that are absent
     * are ignored, so calling this for a run that shared employees is harmless to the set.
     */
    private static void removerLock(ParamLiberacaoFolha param) throws Exception {
        synchronized (FOLHAS_EM_LIBERACAO) {
            for (Iterator<Entry<BigDecimal, Collection<BigDecimal>>> it = param.funcionarios.entrySet().iterator(); it.hasNext(); ) {
                Entry<BigDecimal, Collection<BigDecimal>> entry = it.next();
                BigDecimal codEmp = entry.getKey();
                Collection<BigDecimal> funcionarios = entry.getValue();

                for (BigDecimal codFunc : funcionarios) {
                    String chave = getChaveLock(param.referencia, codEmp + ":" + codFunc);
                    FOLHAS_EM_LIBERACAO.remove(chave);
                }
            }
        }
    }

    /**
     * Builds the lock key from the time-cleared reference date formatted as day/month/year,
     * followed by a colon and the given text, which is "CODEMP:CODFUNC" here, so two requests for
     * the same employee and month on different times of day collide.
     */
    private static String getChaveLock(Timestamp referencia, String chave) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(TimeUtils.formataDDMMYYYY(TimeUtils.clearTime(referencia)));
        sb.append(":").append(chave);
        return sb.toString();
    }

    /**
     * Parameters are cleared before binding because the statement is reused for every row of the
     * block; the row is matched by employee, company, payroll type and its own reference column.
     */
    private static void liberarTFPBAS(NativeSql updateTFPBAS, BaseFolha folha) throws Exception {
        updateTFPBAS.cleanParameters();
        updateTFPBAS.setNamedParameter("CODFUNC", folha.CODFUNC);
        updateTFPBAS.setNamedParameter("CODEMP", folha.CODEMP);
        updateTFPBAS.setNamedParameter("TIPFOLHA", folha.TIPFOLHA);
        updateTFPBAS.setNamedParameter("REFERENCIA", folha.REFERENCIABAS);
        updateTFPBAS.setNamedParameter("LIBESOCIAL", "S");
        updateTFPBAS.addBatch();
    }

    /**
     * Loads the base query for one company and fills two placeholders in its SQL text. The
     * reference filter is written per database because the month truncation syntax differs.
     */
    private static NativeSql getQueTFPBAS(JdbcWrapper jdbc, ParamLiberacaoFolha param, BigDecimal codEmp, Collection<BigDecimal> funcionarios) throws Exception {
        NativeSql queTFPBAS = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPBAS.sql");
        queTFPBAS.setNamedParameter("TIPFOLHA", param.tipoFolha);
        queTFPBAS.setNamedParameter("REFERENCIA", param.referencia);
        queTFPBAS.setNamedParameter("CODEMP", codEmp);

        // For holiday payroll types the row is matched by the month of its payment date, for the
        // other types by its REFERENCIA column.
        if (jdbc.isOracle()) {
            StringUtils.replaceString("/*${REFERENCIA}*/",
                    " AND (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN truncMonth(BAS.DTPAGAMENTO) ELSE BAS.REFERENCIA END) = :REFERENCIA ", queTFPBAS.getSqlBuf());
        } else {
            // On the non-Oracle path the first day of the month is computed by subtracting the day
            // number minus one; for a payment on the 17th, DATEADD adds -16 days and lands on the
            // 1st.
            StringUtils.replaceString("/*${REFERENCIA}*/",
                    " AND (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN CONVERT(DATE, DATEADD(DAY, (DATEPART(DAY, BAS.DTPAGAMENTO) * -1) + 1, BAS.DTPAGAMENTO), 103) ELSE BAS.REFERENCIA END) = :REFERENCIA ",
                    queTFPBAS.getSqlBuf());
        }

        // Restricts the rows to the employees of this company given in the request.
        StringUtils.replaceString("/*${FUNCIONARIO}*/", " AND " + SQLUtils.buildINClauseByValues("BAS.CODFUNC", funcionarios), queTFPBAS.getSqlBuf());
        return queTFPBAS;
    }

    private static NativeSql criarNativeSql(JdbcWrapper jdbc, String nome) throws Exception {
        return criarNativeSql(jdbc, nome, false);
    }

    /**
     * Every statement is loaded from a SQL resource next to this class and reuses its prepared
     * statements, which matters because the same statement runs once per row.
     */
    private static NativeSql criarNativeSql(JdbcWrapper jdbc, String nome, boolean useBatch) throws Exception {
        NativeSql queTFPFOL = new NativeSql(jdbc);
        queTFPFOL.loadSql(LiberacaoFolhaEsocialHelper.class, nome);
        queTFPFOL.setReuseStatements(true);

        if (useBatch) {
            // Statements created with useBatch send their queued entries every 150 addBatch calls;
            // the remainder waits for flushBatchTail.
            queTFPFOL.setBatchUpdateSize(150);
        }

        return queTFPFOL;
    }

    /**
     * Groups the requested employees by company. For [{CODEMP 1, CODFUNC 10}, {1, 11}, {2, 5}] the
     * result is {1: [10, 11], 2: [5]}. Duplicates stay in the list, and a null array gives an
     * empty map.
     */
    private static Map<BigDecimal, Collection<BigDecimal>> getListaFuncionarios(JsonArray funcAsJson) throws Exception {
        Map<BigDecimal, Collection<BigDecimal>> funcPorEmpresa = new HashMap<BigDecimal, Collection<BigDecimal>>();

        if (null != funcAsJson) {
            for (Iterator<JsonElement> it = funcAsJson.iterator(); it.hasNext(); ) {
                JsonObject funcionario = it.next().getAsJsonObject();
                BigDecimal codEmp = funcionario.get("CODEMP").getAsBigDecimal();
                BigDecimal codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
                Collection<BigDecimal> funcionarios = funcPorEmpresa.get(codEmp);

                if (null == funcionarios) {
                    funcionarios = new ArrayList<BigDecimal>();
                    funcPorEmpresa.put(codEmp, funcionarios);
                }

                funcionarios.add(codFunc);
            }
        }

        return funcPorEmpresa;
    }

    /**
     * Reads the service-taker links of the employee overlapping the given window and computes each
     * link's day count and proportion against the payroll reference.
     */
    private static Collection<Tomador> getListaTomadores(NativeSql queTFPTOM, BaseFolha baseFolha, Timestamp dtIniMes, Timestamp dtFimMes, int qtdDiasRef) throws Exception {
        Collection<Tomador> tomadores = new ArrayList<Tomador>();
        queTFPTOM.cleanParameters();
        queTFPTOM.setNamedParameter("CODEMP", baseFolha.CODEMP);
        queTFPTOM.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        queTFPTOM.setNamedParameter("DTINICIO", dtIniMes);
        queTFPTOM.setNamedParameter("DTFIM", dtFimMes);
        ResultSet rs = null;

        try {
            rs = queTFPTOM.executeQuery();

            while (rs.next()) {
                Tomador tomador = new Tomador();
                tomador.CODPARC = rs.getBigDecimal("CODPARC");
                tomador.DTINICIO = rs.getTimestamp("DTINICIO");
                tomador.DTFIM = rs.getTimestamp("DTFIM");
                calcularValoresTomador(baseFolha.REFERENCIA, tomador, qtdDiasRef);
                tomadores.add(tomador);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        // With no links found, a single default Tomador is used: CODPARC 0, factor 1 and 30 days,
        // so the full values are copied once.
        if (CollectionUtils.isEmpty(tomadores)) {
            tomadores.add(new Tomador());
        }

        return tomadores;
    }

    /**
     * Counts how many days of the reference month the vínculo covers and turns that count into
     * INDTOMADOR. Both the month and the year are compared.
     */
    private static void calcularValoresTomador(Timestamp ref, Tomador tomador, int qtdDiasRef) throws Exception {
        // Each branch picks a start and an end inside the month of ref, and the inclusive day
        // count between them drives the factor.
        int diferencaValAtual = 0;

        if (mesmoMes(tomador.DTINICIO, ref) &&
                tomador.DTFIM != null) {
            if (mesmoMes(tomador.DTFIM, ref)) {
                // Inicio e Fim estão no mesmo mês da referência, então valida somente considerando
                // os dias devidos de pagamento (do inicio do vinculo até a data fim)
                diferencaValAtual = TimeUtils.getDifference(tomador.DTINICIO, tomador.DTFIM);
            } else {
                // Inicio do Vinculo esta no mesmo mês da referência, e o fim está em outro mês,
                // então considera sempre o inicio como data base e o fim como a data final da referência
                diferencaValAtual = TimeUtils.getDifference(tomador.DTINICIO, TimeUtils.getFinalPeriodo(ref, TipoPeriodo.MES));
            }
        } else if (
            // Inicio do Vinculo esta em outro mês da referência, e
            // Data fim está no mesmo mês da referência, então considera o inicio como a data inicial da referência,
            // e o fim como sendo a data do final do tomador
        !mesmoMes(tomador.DTINICIO, ref) &&
                tomador.DTFIM != null) {
            if (mesmoMes(tomador.DTFIM, ref)) {
                diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TipoPeriodo.MES), tomador.DTFIM);
            } else {
                // Considera o período de referencia integral
                diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TipoPeriodo.MES), TimeUtils.getFinalPeriodo(ref, TipoPeriodo.MES));
            }
        } else if (!mesmoMes(tomador.DTINICIO, ref)) {
            // Considera o período de referencia integral
            diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TipoPeriodo.MES), TimeUtils.getFinalPeriodo(ref, TipoPeriodo.MES));
        } else {
            // Considera do inicio do vinculo até o final da referência
            diferencaValAtual = TimeUtils.getDifference(tomador.DTINICIO, TimeUtils.getFinalPeriodo(ref, TipoPeriodo.MES));
        }

        // ref is the requested reference while qtdDiasRef comes from the month of REFERENCIABAS. A
        // link from the 10th to the 20th of the same month gives a difference of 10, so 11 days
        // and a factor of 11/30 in a 30-day month.
        tomador.QTDDIASAV = valueOf(diferencaValAtual + 1);
        // The days are counted inclusively and INDTOMADOR is the proportional fraction. For
        // example, 15 days out of 30 gives 0.5, and 31 out of 31 gives 1.
        tomador.INDTOMADOR = valueOf(diferencaValAtual + 1).divide(valueOf(qtdDiasRef), BigDecimalUtil.MATH_CTX);
    }

    /**
     * Two dates fall in the same month only if both year and month match, so March of different
     * years does not count as the same month.
     */
    public static boolean mesmoMes(Timestamp data, Timestamp ref) {
        return TimeUtils.getYear(data) == TimeUtils.getYear(ref) && TimeUtils.getMonth(data) == TimeUtils.getMonth(ref);
    }

    /**
     * Loads the pensioners of the given employees of one company in a single query and groups them
     * by CODFUNC; the statement is created and released within this call.
     */
    private static Map<BigDecimal, Collection<Pensionista>> getListaPensionistas(JdbcWrapper jdbc, BigDecimal codEmp, Collection<BigDecimal> funcionarios) throws Exception {
        Map<BigDecimal, Collection<Pensionista>> pensionistasPorFunc = new HashMap<BigDecimal, Collection<Pensionista>>();
        NativeSql queTFPDPD = null;
        ResultSet rs = null;

        try {
            queTFPDPD = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPDPD.sql");
            queTFPDPD.setNamedParameter("CODEMP", codEmp);
            // The IN clause limits the pensioner query to the requested employees, as in the base
            // query.
            StringUtils.replaceString("/*${FUNCIONARIO}*/", " AND " + SQLUtils.buildINClauseByValues("DPD.CODFUNC", funcionarios), queTFPDPD.getSqlBuf());
            rs = queTFPDPD.executeQuery();

            while (rs.next()) {
                Pensionista pensionista = new Pensionista();
                pensionista.CODEMP = rs.getBigDecimal("CODEMP");
                pensionista.CODFUNC = rs.getBigDecimal("CODFUNC");
                pensionista.CPF = rs.getString("CPF");
                pensionista.DTNASC = rs.getTimestamp("DTNASC");
                pensionista.NOMEDEPEND = rs.getString("NOMEDEPEND");
                pensionista.PERCREPASSE = rs.getBigDecimal("PERCREPASSE");
                pensionista.SEQUENCIA = rs.getBigDecimal("SEQUENCIA");

                // Grouping by CODFUNC alone is enough because the query is already restricted to
                // one company.
                Collection<Pensionista> pensionistas = pensionistasPorFunc.get(pensionista.CODFUNC);
                if (null == pensionistas) {
                    pensionistas = new ArrayList<Pensionista>();
                    pensionistasPorFunc.put(pensionista.CODFUNC, pensionistas);
                }

                pensionistas.add(pensionista);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queTFPDPD);
        }

        return pensionistasPorFunc;
    }

    /**
     * Reads the pension total for the employee, company, requested reference and payroll type.
     * Only the first row is used; with no row both fields stay null.
     */
    private static Pensao getPensao(NativeSql queTotPensao, BaseFolha baseFolha) throws Exception {
        Pensao pensao = new Pensao();
        queTotPensao.cleanParameters();
        queTotPensao.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        queTotPensao.setNamedParameter("CODEMP", baseFolha.CODEMP);
        queTotPensao.setNamedParameter("REFERENCIA", baseFolha.REFERENCIA);
        queTotPensao.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        ResultSet rs = null;

        try {
            rs = queTotPensao.executeQuery();

            if (rs.next()) {
                pensao.TOTALPENSAO = rs.getBigDecimal("TOTALPENSAO");
                // TIPFOLHA is filled only when a total exists; a missing total yields a zero
                // value, so incluirAlterarPensao skips the pensioner and the null type is never
                // written.
                pensao.TIPFOLHA = baseFolha.TIPFOLHA;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return pensao;
    }

    /**
     * Writes one pensioner's share of the pension total, choosing an update when a row already
     * exists for the same key and an insert otherwise. Both paths are batched.
     */
    private static void incluirAlterarPensao(OperacoesLiberacao operacoes, BaseFolha baseFolha, Pensionista pensionista, Pensao pensao) throws Exception {
        BigDecimal vlrPensao = getVlrPensao(pensionista, pensao);

        // Nothing is queued when the computed value is zero or null, and an existing row is left
        // as it is.
        if (BigDecimalUtil.isEmpty(vlrPensao)) {
            // Se valor da pensão for zero, ou nulo, ignora a inclusão/alteração
        } else {
            NativeSql insertOrUpdateTFPPEN = null;

            // The existence check and the write both use REFERENCIABAS and the pensioner's
            // sequence, so a second release for the same month updates the row instead of
            // inserting another.
            if (temPensaoLancada(operacoes.queTFPPEN, baseFolha, pensionista)) {
                insertOrUpdateTFPPEN = operacoes.updateTFPPEN;
            } else {
                insertOrUpdateTFPPEN = operacoes.insertTFPPEN;
            }

            insertOrUpdateTFPPEN.cleanParameters();
            insertOrUpdateTFPPEN.setNamedParameter("CODEMP", pensionista.CODEMP);
            insertOrUpdateTFPPEN.setNamedParameter("CODFUNC", pensionista.CODFUNC);
            insertOrUpdateTFPPEN.setNamedParameter("REFERENCIA", baseFolha.REFERENCIABAS);
            insertOrUpdateTFPPEN.setNamedParameter("TIPFOLHA", pensao.TIPFOLHA);
            insertOrUpdateTFPPEN.setNamedParameter("SEQUENCIA", pensionista.SEQUENCIA);
            insertOrUpdateTFPPEN.setNamedParameter("CPF", pensionista.CPF);
            insertOrUpdateTFPPEN.setNamedParameter("DTNASC", pensionista.DTNASC);
            insertOrUpdateTFPPEN.setNamedParameter("NOMEDEPEND", pensionista.NOMEDEPEND);
            insertOrUpdateTFPPEN.setNamedParameter("VLRPENSAO", vlrPensao);
            insertOrUpdateTFPPEN.setNamedParameter("PERCREPASSE", pensionista.PERCREPASSE);
            insertOrUpdateTFPPEN.setNamedParameter("DTALTER", TimeUtils.getNow());
            // The current user is recorded on each written row together with the time of the
            // change.
            insertOrUpdateTFPPEN.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            insertOrUpdateTFPPEN.addBatch();
        }
    }

    /**
     * Share = total × percentage / 100, rounded to 2 places. With a total of 1000 and PERCREPASSE
     * 30, 30/100 = 0.3 and the share is 300.00. A null or zero percentage or total gives zero.
     */
    private static BigDecimal getVlrPensao(Pensionista pensionista, Pensao pensao) throws Exception {
        BigDecimal vlrPensao = BigDecimal.ZERO;
        BigDecimal percPensao = BigDecimalUtil.getValueOrZero(pensionista.PERCREPASSE);
        BigDecimal totalPensao = BigDecimalUtil.getValueOrZero(pensao.TOTALPENSAO);

        if (!BigDecimalUtil.isEmpty(percPensao) && !BigDecimalUtil.isEmpty(totalPensao)) {
            vlrPensao = BigDecimalUtil.getRounded(totalPensao.multiply(percPensao.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
        }

        return vlrPensao;
    }

    /**
     * Returns true only when the count query returns a row whose QTD is above zero; an empty
     * result counts as no pension.
     */
    private static boolean temPensaoLancada(NativeSql queTFPPEN, BaseFolha baseFolha, Pensionista pensionista) throws Exception {
        boolean temPensacao = false;
        queTFPPEN.cleanParameters();
        queTFPPEN.setNamedParameter("CODEMP", pensionista.CODEMP);
        queTFPPEN.setNamedParameter("CODFUNC", pensionista.CODFUNC);
        // The lookup uses REFERENCIABAS, the same reference as the insert or update.
        queTFPPEN.setNamedParameter("REFERENCIA", baseFolha.REFERENCIABAS);
        queTFPPEN.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        queTFPPEN.setNamedParameter("SEQUENCIA", pensionista.SEQUENCIA);
        ResultSet rs = null;

        try {
            rs = queTFPPEN.executeQuery();
            temPensacao = rs.next() && rs.getInt("QTD") > 0;
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return temPensacao;
    }

    /**
     * Deletes the previously released event rows of this base row right away, so the inserts
     * queued afterwards replace them.
     */
    private static void deletarTFPTFOL(OperacoesLiberacao operacoes, BaseFolha baseFolha) throws Exception {
        operacoes.deleteTFPTFOL.cleanParameters();
        operacoes.deleteTFPTFOL.setNamedParameter("REFERENCIA", baseFolha.REFERENCIABAS);
        operacoes.deleteTFPTFOL.setNamedParameter("CODEMP", baseFolha.CODEMP);
        operacoes.deleteTFPTFOL.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        operacoes.deleteTFPTFOL.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        operacoes.deleteTFPTFOL.executeUpdate();
    }

    /**
     * Copies each event of the payroll into the released-events statement, stamped with the
     * service taker's CODPARC, factor and day count. The source query runs on the shared read
     * connection, while the inserts are batched on the block's connection.
     */
    private static void gerarTFPTFOL(OperacoesLiberacao operacoes, ConsultasLiberacao consultas, BaseFolha baseFolha, Tomador tomador) throws Exception {
        consultas.queTFPFOL.cleanParameters();
        consultas.queTFPFOL.setNamedParameter("REFBAS", baseFolha.REFERENCIABAS);
        consultas.queTFPFOL.setNamedParameter("REFERENCIA", baseFolha.REFERENCIA);
        consultas.queTFPFOL.setNamedParameter("CODEMP", baseFolha.CODEMP);
        consultas.queTFPFOL.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        consultas.queTFPFOL.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        ResultSet rs = null;
        try {
            rs = consultas.queTFPFOL.executeQuery();

            while (rs.next()) {
                // The sequence must be computed before the insert is bound, because holiday
                // payrolls may need a higher sequence per service taker.
                BigDecimal sequencia = proximaSequenciaTFPTFOL(operacoes.queSequenceTFOL, rs, baseFolha.REFERENCIA, tomador.CODPARC);

                // Holiday payrolls keep the requested reference and the row's base reference
                // apart; other types use the event row's own REFERENCIA for both.
                if (TIPOS_FOLHA_FERIAS.indexOf(rs.getString("TIPFOLHA")) > -1) {
                    operacoes.insertTFPTFOL.setNamedParameter("REF", baseFolha.REFERENCIA);
                    operacoes.insertTFPTFOL.setNamedParameter("REFBAS", baseFolha.REFERENCIABAS);
                } else {
                    operacoes.insertTFPTFOL.setNamedParameter("REF", rs.getTimestamp("REFERENCIA"));
                    operacoes.insertTFPTFOL.setNamedParameter("REFBAS", rs.getTimestamp("REFERENCIA"));
                }

                operacoes.insertTFPTFOL.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
                operacoes.insertTFPTFOL.setNamedParameter("CODFUNC", rs.getBigDecimal("CODFUNC"));
                operacoes.insertTFPTFOL.setNamedParameter("TIPFOLHA", rs.getString("TIPFOLHA"));
                operacoes.insertTFPTFOL.setNamedParameter("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                operacoes.insertTFPTFOL.setNamedParameter("TIPEVENTO", rs.getBigDecimal("TIPEVENTO"));
                operacoes.insertTFPTFOL.setNamedParameter("SEQUENCIA", sequencia);
                operacoes.insertTFPTFOL.setNamedParameter("SEQUENCIABAS", rs.getBigDecimal("SEQUENCIA"));
                operacoes.insertTFPTFOL.setNamedParameter("INDICE", rs.getBigDecimal("INDICE"));
                operacoes.insertTFPTFOL.setNamedParameter("UNIDADE", rs.getString("UNIDADE"));
                operacoes.insertTFPTFOL.setNamedParameter("REFERENCIAORIG", rs.getTimestamp("REFERENCIAORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("TIPFOLHAORIG", rs.getString("TIPFOLHAORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("CODEVENTOORIG", rs.getBigDecimal("CODEVENTOORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("CODEMPORIG", rs.getBigDecimal("CODEMPORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("CODFUNCORIG", rs.getBigDecimal("CODFUNCORIG"));
                operacoes.insertTFPTFOL.setNamedParameter("SEQROE", rs.getBigDecimal("SEQROE"));
                operacoes.insertTFPTFOL.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                operacoes.insertTFPTFOL.setNamedParameter("CODFUNCPRINC", rs.getBigDecimal("CODFUNCPRINC"));
                // CODPARC is 0 when the default Tomador is used, so rows without a service taker
                // share one key value.
                operacoes.insertTFPTFOL.setNamedParameter("CODPARC", tomador.CODPARC);
                operacoes.insertTFPTFOL.setNamedParameter("VLREVENTO", rs.getBigDecimal("VLREVENTO"));
                operacoes.insertTFPTFOL.setNamedParameter("INDTOMADOR", tomador.INDTOMADOR);
                operacoes.insertTFPTFOL.setNamedParameter("QTDDIASAV", tomador.QTDDIASAV);
                operacoes.insertTFPTFOL.setNamedParameter("DTALTER", TimeUtils.getNow());
                operacoes.insertTFPTFOL.addBatch();
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Returns the event's own SEQUENCIA for non-holiday payrolls. For holiday payrolls it looks up
     * the highest sequence already stored for the same reference, employee, type, event and
     * service taker, and moves past it when it is not lower.
     */
    private static BigDecimal proximaSequenciaTFPTFOL(NativeSql queSequenceTFOL, ResultSet rsFol, Timestamp ref, BigDecimal codParc) throws Exception {
        BigDecimal sequencia = rsFol.getBigDecimal("SEQUENCIA");

        // Somente folhas de férias têm a sequência recalculada
        if (TIPOS_FOLHA_FERIAS.indexOf(rsFol.getString("TIPFOLHA")) == -1) {
            return sequencia;
        }

        ResultSet rs = null;
        try {
            queSequenceTFOL.cleanParameters();
            queSequenceTFOL.setNamedParameter("REFERENCIA", ref);
            queSequenceTFOL.setNamedParameter("CODEMP", rsFol.getObject("CODEMP"));
            queSequenceTFOL.setNamedParameter("CODFUNC", rsFol.getObject("CODFUNC"));
            queSequenceTFOL.setNamedParameter("TIPFOLHA", rsFol.getObject("TIPFOLHA"));
            queSequenceTFOL.setNamedParameter("CODEVENTO", rsFol.getObject("CODEVENTO"));
            queSequenceTFOL.setNamedParameter("TIPEVENTO", rsFol.getObject("TIPEVENTO"));
            queSequenceTFOL.setNamedParameter("CODPARC", codParc);
            rs = queSequenceTFOL.executeQuery();

            // With an event SEQUENCIA of 2, a stored SEQ of 3 gives 4 and a stored SEQ of 1 keeps
            // 2; a null SEQ counts as zero.
            if (rs.next()) {
                BigDecimal seq = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SEQ"));
                // Caso a sequência seja MAIOR ou IGUAL a sequencia existente na TFPFOL
                // Incrementar a seq da TFPFOL
                if (seq.compareTo(rsFol.getBigDecimal("SEQUENCIA")) >= 0) {
                    sequencia = seq.add(BigDecimal.ONE);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return sequencia;
    }

    /**
     * Runs immediately, like deletarTFPTFOL, so the value rows are rebuilt from scratch on every
     * release.
     */
    private static void deletarTFPTVPS(OperacoesLiberacao operacoes, BaseFolha baseFolha) throws Exception {
        operacoes.deleteTFPTVPS.cleanParameters();
        // This delete is filtered by REFERENCIABAS, the same reference gerarTFPTVPS reads by.
        operacoes.deleteTFPTVPS.setNamedParameter("REFERENCIA", baseFolha.REFERENCIABAS);
        operacoes.deleteTFPTVPS.setNamedParameter("CODEMP", baseFolha.CODEMP);
        operacoes.deleteTFPTVPS.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        operacoes.deleteTFPTVPS.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        operacoes.deleteTFPTVPS.executeUpdate();
    }

    /**
     * Copies each value row of the payroll, scaling VALOR by the service taker's factor and
     * recording the taker, the factor and the day count.
     */
    private static void gerarTFPTVPS(OperacoesLiberacao operacoes, ConsultasLiberacao consultas, BaseFolha baseFolha, Tomador tomador) throws Exception {
        consultas.queTFPVPS.cleanParameters();
        consultas.queTFPVPS.setNamedParameter("REFERENCIA", baseFolha.REFERENCIABAS);
        consultas.queTFPVPS.setNamedParameter("CODEMP", baseFolha.CODEMP);
        consultas.queTFPVPS.setNamedParameter("CODFUNC", baseFolha.CODFUNC);
        consultas.queTFPVPS.setNamedParameter("TIPFOLHA", baseFolha.TIPFOLHA);
        ResultSet rs = null;
        try {
            rs = consultas.queTFPVPS.executeQuery();

            // With VALOR 100.00 and a factor of 1/3 the product is 33.333… and the stored value is
            // 33.33; with the default factor 1 the value is copied unchanged.
            while (rs.next()) {
                // The value is truncated to 2 places, not rounded. INDTOMADOR gives each row its
                // proportional share of the full value.
                BigDecimal valor = BigDecimalUtil.truncate(rs.getBigDecimal("VALOR").multiply(tomador.INDTOMADOR), 2);
                operacoes.insertTFPTVPS.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
                operacoes.insertTFPTVPS.setNamedParameter("CODFUNC", rs.getBigDecimal("CODFUNC"));
                operacoes.insertTFPTVPS.setNamedParameter("REFERENCIA", rs.getTimestamp("REFERENCIA"));
                operacoes.insertTFPTVPS.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
                operacoes.insertTFPTVPS.setNamedParameter("CODCONVENIO", rs.getBigDecimal("CODCONVENIO"));
                operacoes.insertTFPTVPS.setNamedParameter("TIPFOLHA", rs.getString("TIPFOLHA"));
                operacoes.insertTFPTVPS.setNamedParameter("CODPARC", tomador.CODPARC);
                operacoes.insertTFPTVPS.setNamedParameter("VALOR", valor);
                operacoes.insertTFPTVPS.setNamedParameter("INDTOMADOR", tomador.INDTOMADOR);
                operacoes.insertTFPTVPS.setNamedParameter("DTALTER", TimeUtils.getNow());
                operacoes.insertTFPTVPS.setNamedParameter("QTDDIASAV", tomador.QTDDIASAV);
                operacoes.insertTFPTVPS.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                // REFERENCIAVPS and CODFUNCPRINC are filled from the same source columns as
                // REFERENCIA and CODFUNC.
                operacoes.insertTFPTVPS.setNamedParameter("REFERENCIAVPS", rs.getTimestamp("REFERENCIA"));
                operacoes.insertTFPTVPS.setNamedParameter("CODFUNCPRINC", rs.getBigDecimal("CODFUNC"));
                operacoes.insertTFPTVPS.addBatch();
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Executes the base query and loads all its rows into a LoteFolha before returning, so the
     * result set and statement can be closed in the finally.
     */
    private static LoteFolha getLoteFolha(JdbcWrapper jdbc, int blockSize, final ParamLiberacaoFolha param, BigDecimal codEmp, Collection<BigDecimal> funcionarios)
            throws Exception {
        NativeSql nativeSql = null;
        ResultSet rs = null;

        try {
            nativeSql = getQueTFPBAS(jdbc, param, codEmp, funcionarios);
            rs = nativeSql.executeQuery();

            // Each row keeps both references: the requested one from the parameters and the row's
            // own REFERENCIA column.
            return new LoteFolha(rs, blockSize, new LoteFolha.LoteBuilder() {

                @Override
                public BaseFolha build(ResultSet rs) throws Exception {
                    BaseFolha folha = new BaseFolha();
                    folha.CODEMP = rs.getBigDecimal("CODEMP");
                    folha.CODFUNC = rs.getBigDecimal("CODFUNC");
                    folha.DTDEM = rs.getTimestamp("DTDEM");
                    folha.TIPFOLHA = rs.getString("TIPFOLHA");
                    folha.REFERENCIA = param.referencia;
                    folha.REFERENCIABAS = rs.getTimestamp("REFERENCIA");
                    return folha;
                }
            });
        } finally {
            DBUtils.closeConnections(rs, nativeSql);
        }
    }

    /**
     * Holds the base rows of one company split into numbered blocks, which liberar walks with
     * hasNext and next, one transaction per block.
     */
    private static class LoteFolha {
        /**
         * Blocks keyed from 1 upward without gaps, each with at most blockSize rows.
         */
        private Map<Integer, Collection<BaseFolha>> source = new HashMap<Integer, Collection<BaseFolha>>();
        /**
         * Number of the last block returned; it starts at 0 so the first next returns block 1.
         */
        private int currentIndex;

        /**
         * Consumes the entire result set at construction. With blockSize 300, 650 rows give blocks
         * 1 and 2 with 300 rows each and block 3 with 50. With exactly 600 rows the counter moves
         * to 3 but no block 3 is created, because a list is added to the map only when a row
         * arrives.
         */
        public LoteFolha(ResultSet rs, int blockSize, LoteBuilder builder) throws Exception {
            // Dividir o ResultSet em BIG BLOCKS, com múltiplos de blockSize
            // Posteriormente cada BIG BLOCK será divido novamente pro batchUpdate
            int lote = 1;
            int qtdReg = 0;
            Collection<BaseFolha> regs = null;

            while (rs.next()) {
                qtdReg++;

                if (regs == null) {
                    regs = new ArrayList<BaseFolha>();
                    source.put(lote, regs);
                }

                regs.add(builder.build(rs));

                if (qtdReg == blockSize) {
                    // Já atingiu o limite do lote, próxima execução então usara outro lote
                    qtdReg = 0;
                    regs = null;
                    lote++;
                }
            }
        }

        /**
         * Advances before reading, so each call returns the next block once; calling it after the
         * last block throws.
         */
        public Collection<BaseFolha> next() throws Exception {
            Collection<BaseFolha> lote = source.get(++currentIndex);

            if (null == lote) {
                throw new Exception("Não tem mais lotes para navegação.");
            }

            return lote;
        }

        /**
         * Checks whether a block with the next number exists; an empty result set has no block 1,
         * so the loop in liberar does nothing.
         */
        public boolean hasNext() {
            return source.containsKey(currentIndex + 1);
        }

        /**
         * Turns the current row of the result set into a BaseFolha; it is called once per row
         * during construction.
         */
        public interface LoteBuilder {
            public BaseFolha build(ResultSet rs) throws Exception;
        }
    }

    /**
     * Parameters of a release. The setters allow building it without JSON, and the fields stay
     * package-private so liberar reads them directly.
     */
    public static class ParamLiberacaoFolha {
        Timestamp referencia;
        String tipoFolha;
        Map<BigDecimal, Collection<BigDecimal>> funcionarios;
        boolean utilizaParcTomador;

        public void setReferencia(Timestamp referencia) {
            this.referencia = referencia;
        }

        public void setTipoFolha(String tipoFolha) {
            this.tipoFolha = tipoFolha;
        }

        public void setFuncionarios(Map<BigDecimal, Collection<BigDecimal>> funcionarios) {
            this.funcionarios = funcionarios;
        }

        public void setUtilizaParcTomador(boolean utilizaParcTomador) {
            this.utilizaParcTomador = utilizaParcTomador;
        }
    }

    /**
     * One payroll base row to release: its key columns, the dismissal date, and both the requested
     * and the stored reference.
     */
    private static class BaseFolha {
        BigDecimal CODFUNC;
        BigDecimal CODEMP;
        Timestamp DTDEM;
        String TIPFOLHA;
        /**
         * The requested reference, equal for all rows; it drives the pension total, the
         * service-taker proportion and the holiday event references.
         */
        Timestamp REFERENCIA;
        /**
         * The row's own REFERENCIA column, used to key the update, the deletes, the pension rows
         * and the value lookup; for holiday payrolls it may differ from the requested month.
         */
        Timestamp REFERENCIABAS;

        /**
         * Key in the form "CODEMP:CODFUNC", used in the summary; it does not include the payroll
         * type or reference.
         */
        String getChave() {
            return CODEMP + ":" + CODFUNC;
        }
    }

    /**
     * A pensioner of an employee as read from the pensioner query; PERCREPASSE is the percentage
     * of the pension total due to this pensioner.
     */
    private static class Pensionista {
        BigDecimal CODEMP;
        BigDecimal CODFUNC;
        BigDecimal SEQUENCIA;
        String CPF;
        Timestamp DTNASC;
        String NOMEDEPEND;
        BigDecimal PERCREPASSE;
    }

    /**
     * Pension total of one base row and the payroll type it was read for; both stay null when the
     * query returns no row.
     */
    private static class Pensao {
        BigDecimal TOTALPENSAO;
        String TIPFOLHA;
    }

    /**
     * A service-taker link with its computed proportion. The defaults describe a full month and
     * apply unchanged to the placeholder created when no link is found.
     */
    private static class Tomador {
        BigDecimal CODPARC = BigDecimal.ZERO;
        Timestamp DTINICIO;
        Timestamp DTFIM;
        BigDecimal INDTOMADOR = BigDecimal.ONE;
        BigDecimal QTDDIASAV = BigDecimal.valueOf(30L);
    }

    /**
     * Collects the results of all blocks and renders them as JSON. Released keys go to a list, and
     * each failed block becomes one numbered entry holding its keys and message.
     */
    public static class ResumoLiberacaoFolha {
        private Timestamp referencia;
        private String tipoFolha;
        private long totalProcessamento;
        /**
         * Keys of released base rows, added once per row, so an employee with several rows appears
         * several times.
         */
        private Collection<String> liberadas = new ArrayList<String>();
        /**
         * Failed key sets numbered from 1 in the order the failures were recorded; the same number
         * indexes the message map.
         */
        private Map<Integer, Collection<String>> naoLiberadas = new HashMap<Integer, Collection<String>>();
        private Map<Integer, String> messages = new HashMap<Integer, String>();

        ResumoLiberacaoFolha(Timestamp referencia, String tipoFolha) {
            this.referencia = referencia;
            this.tipoFolha = tipoFolha;
        }

        void addLiberada(Collection<String> liberadas) {
            this.liberadas.addAll(liberadas);
        }

        /**
         * The next number is the current count plus one, so failures are numbered 1, 2, 3 in order
         * of arrival.
         */
        void addNaoLiberada(Collection<String> chaves, String msg) {
            int index = naoLiberadas.size() + 1;
            naoLiberadas.put(index, chaves);
            messages.put(index, msg);
        }

        /**
         * Builds a text report and JSON counts. Processed = released + not released; with 5
         * released keys and failed blocks of 3 and 2 keys, QTDFOLPROC is 10. The error section
         * appears only when at least one failure exists.
         */
        public JsonObject asJson() {
            int totLib = liberadas.size();
            int totNaoLib = 0;
            StringBuffer chavesErro = new StringBuffer();
            String dtRef = TimeUtils.formataDDMMYYYY(referencia);

            for (Iterator<Entry<Integer, Collection<String>>> it = naoLiberadas.entrySet().iterator(); it.hasNext(); ) {
                Entry<Integer, Collection<String>> entry = it.next();
                Integer index = entry.getKey();
                Collection<String> chaves = entry.getValue();
                String msg = messages.get(index);
                chavesErro.append("\nChaves: \n");
                // Counts the distinct keys of each failed block, not the base rows it held.
                totNaoLib += chaves.size();

                for (Iterator<String> it2 = chaves.iterator(); it2.hasNext(); ) {
                    chavesErro.append(it2.next());

                    if (it2.hasNext()) {
                        chavesErro.append(", ");
                    }
                }

                chavesErro.append("\n\nErro: ").append(msg);

                if (it.hasNext()) {
                    chavesErro.append("\n\n##################################");
                }
            }

            // Payroll type codes missing from TIPOS_FOLHA yield null, which StringBuffer prints as
            // the text "null".
            String tipo = TIPOS_FOLHA.get(tipoFolha);
            StringBuffer resumo = new StringBuffer();
            resumo.append("### Resumo Liberação Folha ###");
            resumo.append("\n\nReferência: ").append(dtRef);
            resumo.append("\nTipo de Folha: ").append(tipo);
            resumo.append("\nFolhas processadas: ").append(totLib + totNaoLib);
            resumo.append("\nFolhas liberadas: ").append(totLib);
            resumo.append("\nFolhas NÃO liberadas: ").append(totNaoLib);
            resumo.append("\nTempo total: ").append(totalProcessamento).append("(ms)");

            if (chavesErro.length() > 0) {
                resumo.append("\n\n### Erros encontrados ###");
                resumo.append(chavesErro.toString());
            }

            JsonObject result = new JsonObject();
            result.addProperty("REFERENCIA", dtRef);
            result.addProperty("TIPOFOLHA", tipoFolha);
            result.addProperty("QTDFOLPROC", (totLib + totNaoLib));
            result.addProperty("QTDFOLLIB", totLib);
            result.addProperty("QTDFOLNAOLIB", totNaoLib);
            result.addProperty("RESUMO", resumo.toString());
            return result;
        }
    }

    /**
     * Read statements shared by all blocks of one call; they are created once on the outer
     * connection and released in liberar's outer finally.
     */
    private static class ConsultasLiberacao {
        NativeSql queTFPFOL;
        NativeSql queTFPVPS;
        NativeSql queTotPensao;
        NativeSql queTFPTOM;

        void init(JdbcWrapper jdbc) throws Exception {
            queTFPFOL = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPFOL.sql");
            queTFPVPS = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPVPS.sql");
            queTotPensao = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTotPensao.sql");
            queTFPTOM = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPTOM.sql");
        }

        /**
         * Accepts null so the outer finally can call it even if liberar failed before init; each
         * statement is released whether or not init reached it.
         */
        static void releaseResources(ConsultasLiberacao consultas) throws Exception {
            if (null != consultas) {
                NativeSql.releaseResources(consultas.queTFPFOL);
                NativeSql.releaseResources(consultas.queTFPVPS);
                NativeSql.releaseResources(consultas.queTotPensao);
                NativeSql.releaseResources(consultas.queTFPTOM);
            }
        }
    }

    /**
     * Write and lookup statements of one block, bound to that block's connection. Statements
     * created with the batch flag queue their changes until 150 entries or flushBatchTail.
     */
    private static class OperacoesLiberacao {
        NativeSql updateTFPBAS;
        NativeSql queTFPPEN;
        NativeSql insertTFPPEN;
        NativeSql updateTFPPEN;
        NativeSql insertTFPTFOL;
        NativeSql deleteTFPTFOL;
        NativeSql queSequenceTFOL;
        NativeSql insertTFPTVPS;
        NativeSql deleteTFPTVPS;

        /**
         * Only the update and insert statements are batched; the deletes and lookups run
         * immediately.
         */
        void init(JdbcWrapper jdbc) throws Exception {
            updateTFPBAS = criarNativeSql(jdbc, "LiberacaoFolhaHelper_updateTFPBAS.sql", true);
            queTFPPEN = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queTFPPEN.sql");
            insertTFPPEN = criarNativeSql(jdbc, "LiberacaoFolhaHelper_insertTFPPEN.sql", true);
            updateTFPPEN = criarNativeSql(jdbc, "LiberacaoFolhaHelper_updateTFPPEN.sql", true);
            insertTFPTFOL = criarNativeSql(jdbc, "LiberacaoFolhaHelper_insertTFPTFOL.sql", true);
            deleteTFPTFOL = criarNativeSql(jdbc, "LiberacaoFolhaHelper_deleteTFPTFOL.sql");
            queSequenceTFOL = criarNativeSql(jdbc, "LiberacaoFolhaHelper_queSequenceTFPTFOL.sql");
            insertTFPTVPS = criarNativeSql(jdbc, "LiberacaoFolhaHelper_insertTFPTVPS.sql", true);
            deleteTFPTVPS = criarNativeSql(jdbc, "LiberacaoFolhaHelper_deleteTFPTVPS.sql");
        }

        /**
         * Must run after the last row of a block and before the block's connection closes;
         * otherwise queued updates and inserts that did not fill a batch of 150 are lost.
         */
        static void flushBatchTail(OperacoesLiberacao operacoes) throws Exception {
            if (null != operacoes) {
                operacoes.updateTFPBAS.flushBatchTail();
                operacoes.insertTFPPEN.flushBatchTail();
                operacoes.updateTFPPEN.flushBatchTail();
                operacoes.insertTFPTFOL.flushBatchTail();
                operacoes.insertTFPTVPS.flushBatchTail();
            }
        }

        /**
         * Releases all nine statements, including the ones that are not batched; it accepts null
         * for a block that failed before init.
         */
        static void releaseResources(OperacoesLiberacao operacoes) throws Exception {
            if (null != operacoes) {
                NativeSql.releaseResources(operacoes.updateTFPBAS);
                NativeSql.releaseResources(operacoes.queTFPPEN);
                NativeSql.releaseResources(operacoes.insertTFPPEN);
                NativeSql.releaseResources(operacoes.updateTFPPEN);
                NativeSql.releaseResources(operacoes.deleteTFPTFOL);
                NativeSql.releaseResources(operacoes.insertTFPTFOL);
                NativeSql.releaseResources(operacoes.queSequenceTFOL);
                NativeSql.releaseResources(operacoes.insertTFPTVPS);
                NativeSql.releaseResources(operacoes.deleteTFPTVPS);
            }
        }
    }
}
