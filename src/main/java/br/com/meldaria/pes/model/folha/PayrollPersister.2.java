/*
 * Writes one calculated Payroll to the database inside JapeSession.execWithAutonomousTX and
 * reports the elapsed milliseconds through notifyObserversTime. The body first looks up the
 * sheet's base row. A regular sheet then upserts base and event rows, a supplementary or
 * intermittent sheet goes through the suplementar helpers, and a clean sheet deletes its averages
 * and calculation rows. Next it logs the sheet's errors, upserts TFPNEWMED averages and records
 * provisions. It then updates the employee for type R or rewrites ProgramacaoFerias rows for types
 * F, 1 and 2, and saves the sheet parameters. The teste and parametroTeste fields pick regular or
 * test tables throughout.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaTeste;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.medias.LinhaTFPNEWMED;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.QuitacaoFeriasHelper;
import br.com.meldaria.pes.model.helpers.model.Ocorrencia;
import br.com.meldaria.pes.model.helpers.model.PeriodoAquisitivo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

/**
 * Holds no state besides the two table-selection flags, so an instance reused for several sheets
 * applies the same flag values to each persist call.
 */
public class PayrollPersister implements StatusSubject {

    private static final boolean trace = true;
    /**
     * Consulted for table choice only when parametroTeste is true: true sends base and event
     * writes and clean-sheet deletions to the test tables, false sends them to the regular ones.
     * It is also passed as-is to FolhaUtils.isFolhaCalculada in the collective-vacation type
     * check, whatever parametroTeste holds.
     */
    private boolean teste;
    /**
     * False keeps both table sets in step: base and event rows go to the regular and the test
     * tables, and a clean sheet deletes from both. In that case the base read for the closed-sheet
     * check is still the regular BaseFolhaDomain, because the test base is loaded only when this
     * flag and teste are both true.
     */
    private boolean parametroTeste;

    /**
     * Returns the transaction body's result: Boolean true after a complete run, or null when the
     * run stops early because the test base is marked NAORECALCULA = S, a logged error has type 0
     * or 1, or the ProgramacaoFerias row cannot be loaded. overwrite makes the regular path write
     * the base even when the sheet has no events. recalc skips the collective-vacation type
     * promotion, is handed to insertOrUpdateBaseSuplementar, and makes types F, 1 and 2 skip the
     * vacation rewrite. The session handle is closed in finally on every exit.
     */
    public Object persist(final Payroll folha, final boolean overwrite, final boolean recalc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        Object result = null;
        try {
            hnd = JapeSession.open();
            // Every NativeSql and ResultSet declared at the top of this body is released in the
            // finally block at its end; a statement added here needs the same treatment there.
            result = JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
                public Object run() throws Exception {
                    JdbcWrapper jdbc = null;
                    NativeSql queMedia = null;
                    NativeSql removeMedias = null;
                    NativeSql insertMedia = null;
                    NativeSql updateMedia = null;

                    NativeSql infoFuncSql = null;
                    ResultSet rsInfoFuncSql = null;
                    NativeSql ObsSql = null;
                    ResultSet rsObsSql = null;
                    boolean ehSuplementar = folha.isSuplementar();
                    // ehAutonomo is true only for sheet type T and is read solely by the two
                    // supplementary helpers.
                    final boolean ehAutonomo = "T".equals(folha.getTipFolha());
                    JsonObject folhaParams = folha.getParams();
                    // A codConvocacao parameter that is present and not empty marks the sheet as
                    // intermittent; a null from getString stops the && before the emptiness test.
                    final boolean ehIntermitente = (JsonUtils.getString(folhaParams, "codConvocacao") != null && !"".equals(JsonUtils.getString(folhaParams, "codConvocacao")));

                    // An intermittent sheet is routed down the supplementary path even when
                    // folha.isSuplementar() is false. The closed-sheet check, the TFPNEWMED
                    // averages and the provision step all test !ehSuplementar, so they are skipped
                    // for it.
                    if (ehSuplementar == false && ehIntermitente == true) {
                        ehSuplementar = true;
                    }

                    // Collects the event codes deleted from the database during an event loop.
                    // folha.removeEventos receives them only after the loop, so the in-memory
                    // removal does not happen while the for-each over getEventos() is still
                    // iterating.
                    ArrayList<BigDecimal> removeList = new ArrayList<BigDecimal>();

                    try {

                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        // Start time for the duration that is traced and sent to observers just
                        // before the body returns true; early null returns and exceptions skip
                        // that report.
                        long init_time = System.currentTimeMillis();
                        // The reference timestamp bound as REFERENCIA in the TFPMOV observation
                        // lookup and passed to the isFolhaCalculada checks below.
                        Timestamp referencia = folha.getDatRefTimestamp();

                        // Runs only on a first calculation (recalc false) of an unchanged sheet
                        // marked feriasCol, and escalates the type by what is already calculated
                        // for this employee and reference. An existing type 2 aborts with
                        // PES_E01493, an existing type 1 makes this sheet type 2, and otherwise an
                        // existing type F makes it type 1. Example: with only an F sheet
                        // calculated, this one becomes type 1. The new type is in place before
                        // every later getTipFolha call.
                        if (!recalc && !folha.isAlterado()) {
                            if (JsonUtils.getBoolean(folha.getParams(), "feriasCol")) {
                                if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'2'", true)) {
                                    Exception ex = new Exception("Foi atingido o máximo de calculo de férias para o funcionário, verifique as folhas calculadas e registro do funcionário.");
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01493", ex);
                                }
                                if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'1'", true)) {
                                    folha.setTipFolha("2");
                                } else if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'F'", true)) {
                                    folha.setTipFolha("1");
                                }
                            }
                        }

                        // deletaValoresPlanoSaude and salvaValoresPlanoSaude run in that order,
                        // before the base lookup and the closed-sheet check, and for clean,
                        // regular and supplementary sheets alike.
                        deletaValoresPlanoSaude(folha);
                        salvaValoresPlanoSaude(folha);

                        // Reads INDMV and CODSIND for the employee from TFPFUN on the regular
                        // path; setReuseStatements lets the prepared statement be run again after
                        // cleanParameters.
                        infoFuncSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        infoFuncSql.setReuseStatements(true);
                        infoFuncSql.appendSql(""
                                + "SELECT INDMV, CODSIND "
                                + "FROM TFPFUN "
                                + "WHERE CODFUNC = :CODFUNC "
                                + "AND CODEMP = :CODEMP ");

                        // Looks up the TFPMOV entry for one event and reference so its OBS column
                        // can be carried into the event row; it runs once per kept event, hence
                        // the reusable statement.
                        ObsSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        ObsSql.setReuseStatements(true);
                        ObsSql.appendSql(""
                                + "SELECT * FROM TFPMOV "
                                + "WHERE CODFUNC = :CODFUNC "
                                + "AND CODEMP = :CODEMP "
                                + "AND CODEVENTO = :CODEVENTO "
                                + "AND REFERENCIA = :REFERENCIA");

                        // Checks whether a TFPNEWMED row with the same key, including TIPOMEDIA
                        // and MELHOR, already exists; the answer decides between insertMedia and
                        // updateMedia in the averages loop.
                        queMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        queMedia.setReuseStatements(true);
                        queMedia.appendSql(""
                                + "SELECT * FROM TFPNEWMED "
                                + "WHERE CODEMP = :CODEMP "
                                + "AND CODFUNC = :CODFUNC "
                                + "AND CODEVENTO = :CODEVENTO "
                                + "AND SEQUENCIA = :SEQUENCIA "
                                + "AND ORIGEM = :ORIGEM "
                                + "AND TIPOMEDIA = :TIPOMEDIA "
                                + "AND MELHOR = :MELHOR ");

                        // Only the month of REFERENCIA is compared, so the REFERENCIA parameter
                        // must be the first day of a month. Oracle uses TRUNC; other databases use
                        // the SNK_TRUNC_DATE function in the MELDARIA schema.
                        if (dwfEntityFacade.getJdbcWrapper().isOracle()) {
                            queMedia.appendSql(""
                                    + "AND TRUNC(REFERENCIA, 'MM') = :REFERENCIA");
                        } else {
                            queMedia.appendSql(""
                                    + "AND MELDARIA.SNK_TRUNC_DATE(REFERENCIA, 'MM') = :REFERENCIA");
                        }
                        // Only rs.next() is tested on this result, so the ordering does not change
                        // whether a line is inserted or updated.
                        queMedia.appendSql(" ORDER BY REFERENCIA DESC, DOISPERIODOS ASC");

                        // Column list for a new average row. Its named parameters are bound
                        // through linha.setNamedParameters at the call site below, so a column
                        // added here must be bound there as well. The statement is built once and
                        // reused for each line.
                        insertMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        insertMedia.appendSql("INSERT INTO TFPNEWMED (CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA, ORIGEM, TIPOMEDIA, SALBASEMEDIA, ");
                        insertMedia.appendSql(" VLR01, VLR02, VLR03, VLR04, VLR05, VLR06, VLR07, VLR08, VLR09, VLR10, VLR11, VLR12, MESANO01, MESANO02, ");
                        insertMedia.appendSql(" MESANO03, MESANO04, MESANO05, MESANO06, MESANO07, MESANO08, MESANO09, MESANO10, MESANO11, MESANO12, ");
                        insertMedia.appendSql(" IND01, IND02, IND03, IND04, IND05, IND06, IND07, IND08, IND09, IND10, IND11, IND12, TOTAL, MEDIA, CODUSU, ");
                        insertMedia.appendSql(" DTALTER, MELHOR, REFLEXIVOS, DOISPERIODOS, DTINIAQUISITIVO, DTFIMAQUISITIVO, TRESPERIODOS, MESPARTICIPA, INPC, IGPM, EHMEDIAESPECIAL,MESFERIAS");
                        insertMedia.appendSql(" ) VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :CODEVENTO, :SEQUENCIA, :ORIGEM, ");
                        insertMedia.appendSql(":TIPOMEDIA, :SALBASEMEDIA, :VLR01, :VLR02, :VLR03, :VLR04, :VLR05, :VLR06, :VLR07, :VLR08, :VLR09, ");
                        insertMedia.appendSql(":VLR10, :VLR11, :VLR12, :MESANO01, :MESANO02, :MESANO03, :MESANO04, :MESANO05, :MESANO06, :MESANO07 ");
                        insertMedia.appendSql(", :MESANO08, :MESANO09, :MESANO10, :MESANO11, :MESANO12, :IND01, :IND02, :IND03, :IND04, :IND05, :IND06 ");
                        insertMedia.appendSql(", :IND07, :IND08, :IND09, :IND10, :IND11, :IND12, :TOTAL, :MEDIA, :CODUSU, :DTALTER, :MELHOR, :REFLEXIVOS, :DOISPERIODOS, :DTINIAQUISITIVO, :DTFIMAQUISITIVO, :TRESPERIODOS, :MESPARTICIPA, :INPC, :IGPM, :EHMEDIAESPECIAL,:MESFERIAS)");
                        insertMedia.setReuseStatements(true);

                        // The SET list mirrors insertMedia's non-key columns, and the WHERE clause
                        // holds the eight key columns, with REFERENCIA compared exactly here
                        // instead of by month as in queMedia.
                        updateMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        updateMedia.appendSql("UPDATE TFPNEWMED SET SALBASEMEDIA = :SALBASEMEDIA, VLR01 = :VLR01, VLR02 =:VLR02, VLR03 = :VLR03, ");
                        updateMedia.appendSql("VLR04 = :VLR04, VLR05 = :VLR05, VLR06 = :VLR06, VLR07 = :VLR07, VLR08 = :VLR08, VLR09 = :VLR09, ");
                        updateMedia.appendSql("VLR10 = :VLR10, VLR11 = :VLR11, VLR12 = :VLR12, MESANO01 = :MESANO01, MESANO02 = :MESANO02, ");
                        updateMedia.appendSql("MESANO03 = :MESANO03, MESANO04 = :MESANO04, MESANO05 = :MESANO05, MESANO06 = :MESANO06, MESANO07 = :MESANO07, ");
                        updateMedia.appendSql("MESANO08 = :MESANO08, MESANO09 = :MESANO09, MESANO10 = :MESANO10, MESANO11 = :MESANO11, MESANO12 = :MESANO12, ");
                        updateMedia.appendSql("IND01 = :IND01, IND02 = :IND02, IND03 = :IND03, IND04 = :IND04, IND05 = :IND05, IND06 = :IND06, IND07 = :IND07, ");
                        updateMedia.appendSql("IND08 = :IND08, IND09 = :IND09, IND10 = :IND10, IND11 = :IND11, IND12 = :IND12, TOTAL = :TOTAL, ");
                        updateMedia.appendSql("MEDIA = :MEDIA, CODUSU = :CODUSU, DTALTER = :DTALTER, DOISPERIODOS = :DOISPERIODOS, REFLEXIVOS = :REFLEXIVOS, ");
                        updateMedia.appendSql(" DTINIAQUISITIVO = :DTINIAQUISITIVO, DTFIMAQUISITIVO = :DTFIMAQUISITIVO, TRESPERIODOS = :TRESPERIODOS, MESPARTICIPA = :MESPARTICIPA, INPC = :INPC, IGPM = :IGPM, EHMEDIAESPECIAL = :EHMEDIAESPECIAL ,MESFERIAS = :MESFERIAS");
                        updateMedia.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ");
                        updateMedia.appendSql(" REFERENCIA = :REFERENCIA AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND ORIGEM = :ORIGEM AND ");
                        updateMedia.appendSql(" TIPOMEDIA = :TIPOMEDIA AND MELHOR = :MELHOR");

                        // Exactly one base is loaded: the test base when parametroTeste and teste
                        // are both true, otherwise the regular base. Either can stay null when no
                        // row matches, and the checks below test for null before reading it.
                        BaseFolhaTeste basTeste = null;
                        BaseFolhaDomain bas = null;

                        if (parametroTeste) {
                            if (teste) {
                                basTeste = BaseFolhaTeste.findByPK(jdbc, folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());
                            } else {
                                bas = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
                            }
                        } else {
                            bas = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
                        }
                        ;
                        // A test base flagged NAORECALCULA = S ends the body with null before
                        // LOGFOLHA and any base, event or average row is touched. When the regular
                        // base is loaded this check cannot fire, since basTeste stays null.
                        if ((basTeste != null) && ("S".equals(basTeste.getNAORECALCULA()))) {
                            return null;
                        }
                        // LOGFOLHA is handed to deletarTabelaCalculo for every sheet before the
                        // path split, ahead of createLogFolha writing folha.getErros() further
                        // down.
                        deletarTabelaCalculo(folha, "LOGFOLHA");

                        //Tratamento de persistencia somente de logs
                        if (!folha.isClean()) {

                            // Regular path: closed-sheet guard, employee lookup, base upsert, then
                            // a per-event upsert or delete.
                            if (!ehSuplementar) {
                                BigDecimal indMv = null;
                                BigDecimal codSind = null;

                                // Refuses a closed sheet: a STATUS of 1 on whichever base was
                                // loaded raises PES_E00182 through SKError.registry. compareTo is
                                // used so a STATUS stored as 1.00 also counts as 1, which
                                // BigDecimal.equals would reject because of the differing scale.
                                if ((parametroTeste == true && teste == true) && (basTeste != null && basTeste.getSTATUS() != null && BigDecimal.ONE.compareTo(basTeste.getSTATUS()) == 0) || ((parametroTeste == false || teste == false) && bas != null && bas.getSTATUS() != null && BigDecimal.ONE.compareTo(bas.getSTATUS()) == 0)) {
                                    trace("Não é possível persistir folha fechada!");
                                    Exception e = new IllegalStateException("Não é possível persistir folha fechada!");
                                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00182", e);
                                }

                                // Parameters are cleared before binding because the statement is
                                // reused.
                                infoFuncSql.cleanParameters();
                                infoFuncSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                infoFuncSql.setNamedParameter("CODFUNC", folha.getCodFunc());

                                rsInfoFuncSql = infoFuncSql.executeQuery();
                                // With no TFPFUN row for the employee, indMv and codSind reach the
                                // base upserts as null.
                                if (rsInfoFuncSql.next()) {
                                    indMv = rsInfoFuncSql.getBigDecimal("INDMV");
                                    codSind = rsInfoFuncSql.getBigDecimal("CODSIND");
                                }

                                // With overwrite false and no events, neither the base nor any
                                // event is written, but the log, averages, provisions and closing
                                // steps below still run.
                                if (overwrite || (!overwrite && !folha.getEventos().isEmpty())) {

                                    // The base is upserted first, then deletarTabelaCalculo is
                                    // called on the matching folha table, and only then does the
                                    // event loop write event rows. Every event row from the loop
                                    // therefore comes after that call. With parametroTeste false,
                                    // both table sets go through the same sequence.
                                    if (parametroTeste) {
                                        if (teste) {
                                            insertOrUpdateBaseTeste(jdbc, folha, indMv, codSind);
                                            deletarTabelaCalculo(folha, "TFPFOLTESTE");

                                        } else {
                                            insertOrUpdateBase(jdbc, folha, indMv, codSind);
                                            deletarTabelaCalculo(folha, "TFPFOL");
                                        }
                                    } else {
                                        insertOrUpdateBase(jdbc, folha, indMv, codSind);
                                        insertOrUpdateBaseTeste(jdbc, folha, indMv, codSind);
                                        deletarTabelaCalculo(folha, "TFPFOL");
                                        deletarTabelaCalculo(folha, "TFPFOLTESTE");

                                    }

                                    for (PayrollItem evt : folha.getEventos()) {
                                        // Keeps an event when skipDelete is set, when it was not
                                        // typed in (digitado other than S), or when its value or
                                        // index is non-zero; compareTo treats 0.00 as zero.
                                        // Example: a typed event with value 0.00 and a null index
                                        // fails all four tests, so its row is deleted and its code
                                        // queued in removeList.
                                        if (folha.isSkipDelete() || !"S".equals(evt.getDigitadoEve()) || ((evt.getValEve() != null && evt.getValEve().compareTo(BigDecimal.ZERO) != 0) || (evt.getIndEve() != null && evt.getIndEve().compareTo(BigDecimal.ZERO) != 0))) {

                                            String obs = null;
                                            ObsSql.cleanParameters();
                                            ObsSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                            ObsSql.setNamedParameter("CODFUNC", folha.getCodFunc());
                                            ObsSql.setNamedParameter("CODEVENTO", evt.getCodEve());
                                            ObsSql.setNamedParameter("REFERENCIA", referencia);
                                            // Only the first TFPMOV row is read; when there is
                                            // none, obs stays null.
                                            rsObsSql = ObsSql.executeQuery();
                                            if (rsObsSql.next()) {
                                                obs = rsObsSql.getString("OBS");
                                            }

                                            // Same table choice as the base: one set when
                                            // parametroTeste is true, both otherwise.
                                            if (parametroTeste) {
                                                if (teste) {
                                                    insertOrUpdateEventosFolhaTeste(jdbc, folha, evt, obs);
                                                } else {
                                                    insertOrUpdateEventosFolha(jdbc, folha, evt, obs);
                                                }

                                            } else {
                                                insertOrUpdateEventosFolha(jdbc, folha, evt, obs);
                                                insertOrUpdateEventosFolhaTeste(jdbc, folha, evt, obs);

                                            }

                                        } else {
                                            // Deletes by the sheet's type and its own
                                            // supplementary flag, then queues the code so the
                                            // in-memory sheet drops it too.
                                            deleteEventoFolha(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evt.getCodEve(), evt.getSeqEve(), folha.getTipFolha(), folha.isSuplementar());
                                            removeList.add(evt.getCodEve());
                                        }
                                    }

                                    // Drops the deleted events from the in-memory sheet once the
                                    // loop is done.
                                    folha.removeEventos(removeList);
                                }
                            } else {

                                // Supplementary path: no closed-sheet check and no TFPFUN read;
                                // the base helper receives the parameters and the intermittent,
                                // autonomous and recalc flags instead.
                                insertOrUpdateBaseSuplementar(jdbc, folha, folhaParams, ehIntermitente, ehAutonomo, recalc);

                                // Same keep-or-delete rule as on the regular path, with each kept
                                // event written by the supplementary helper.
                                for (PayrollItem evt : folha.getEventos()) {
                                    if (folha.isSkipDelete() || !"S".equals(evt.getDigitadoEve()) || ((evt.getValEve() != null && evt.getValEve().compareTo(BigDecimal.ZERO) != 0) || (evt.getIndEve() != null && evt.getIndEve().compareTo(BigDecimal.ZERO) != 0))) {

                                        String obs = null;
                                        ObsSql.cleanParameters();
                                        ObsSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                        ObsSql.setNamedParameter("CODFUNC", folha.getCodFunc());
                                        ObsSql.setNamedParameter("CODEVENTO", evt.getCodEve());
                                        ObsSql.setNamedParameter("REFERENCIA", referencia);
                                        rsObsSql = ObsSql.executeQuery();
                                        if (rsObsSql.next()) {
                                            obs = rsObsSql.getString("OBS");
                                        }
                                        insertOrUpdateEventosFolhaSuplementar(jdbc, folha, evt, obs, ehIntermitente, ehAutonomo);
                                    } else {
                                        // Passes folha.isSuplementar(), not ehSuplementar, so an
                                        // intermittent sheet whose own flag is false is deleted
                                        // with false here.
                                        deleteEventoFolha(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evt.getCodEve(), evt.getSeqEve(), folha.getTipFolha(), folha.isSuplementar());
                                        removeList.add(evt.getCodEve());
                                    }
                                }

                                folha.removeEventos(removeList);

                                // fechamentoSuplementar runs only after each event has been
                                // written or deleted. An intermittent sheet then also has its
                                // convocation updated with the codConvocacao parameter read as a
                                // BigDecimal.
                                if (ehSuplementar || ehIntermitente) {
                                    BigDecimal codEmp = folha.getCodEmp();
                                    BigDecimal codFunc = folha.getCodFunc();

                                    fechamentoSuplementar(jdbc, folha);

                                    if (ehIntermitente) {
                                        BigDecimal codConv = JsonUtils.getBigDecimal(folhaParams, "codConvocacao");

                                        updateConvocacao(jdbc, codEmp, codFunc, codConv);
                                    }
                                }
                            }
                        } else {
                            // A clean regular sheet has its averages with ORIGEM equal to the
                            // sheet type deleted, then the folha tables and then the base tables
                            // for the selected set or sets are passed to deletarTabelaCalculo. A
                            // clean supplementary sheet skips all of this.
                            if (!ehSuplementar) {
                                // Built lazily and kept in removeMedias, so a clean sheet that
                                // still carries averages reuses this same statement in the
                                // averages step below, and the finally block releases it once.
                                if (removeMedias == null) {
                                    removeMedias = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                    removeMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
                                }

                                removeMedias.setNamedParameter("CODEMP", folha.getCodEmp());
                                removeMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
                                removeMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
                                removeMedias.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                removeMedias.executeUpdate();


                                // Folha tables are handled before base tables, each by the same
                                // parametroTeste/teste choice as the writes.
                                if (parametroTeste) {
                                    if (teste) {
                                        deletarTabelaCalculo(folha, "TFPFOLTESTE");
                                    } else {
                                        deletarTabelaCalculo(folha, "TFPFOL");
                                    }
                                } else {
                                    deletarTabelaCalculo(folha, "TFPFOL");
                                    deletarTabelaCalculo(folha, "TFPFOLTESTE");
                                }


                                if (parametroTeste) {
                                    if (teste) {
                                        deletarTabelaCalculo(folha, "TFPBASTESTE");
                                    } else {
                                        deletarTabelaCalculo(folha, "TFPBAS");

                                    }
                                } else {
                                    deletarTabelaCalculo(folha, "TFPBAS");
                                    deletarTabelaCalculo(folha, "TFPBASTESTE");

                                }
                            }
                        }

                        // Every error is logged through createLogFolha first. If any has type 0 or
                        // 1, the body then returns null, skipping the averages, provisions,
                        // employee or vacation updates, parameter save and timing report. Example:
                        // errors of types 2, 1 and 2 are all logged, then the run stops.
                        try {
                            boolean hasAdvertencia = false;
                            for (FolhaExceptionData fed : folha.getErros()) {
                                createLogFolha(dwfEntityFacade.getJdbcWrapper(), fed, folha);
                                if (fed.getErrorType() == 0 || fed.getErrorType() == 1) {
                                    hasAdvertencia = true;
                                }
                            }
                            if (hasAdvertencia) {
                                return null;
                            }
                        } catch (Exception e) {
                            // A logging failure on the regular path is rethrown as PES_E00183 with
                            // the original message appended; on the supplementary path it is
                            // dropped and the run continues.
                            if (!ehSuplementar) {
                                e.printStackTrace();
                                trace("Falha ao persistir Advertências e Avisos da folha: " + e.getMessage());
                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00183", new Exception("Falha ao persistir Advertências e Avisos da folha: " + e.getMessage()));
                            }
                        }

                        // Averages are rewritten only when the sheet has some. Rows for this
                        // employee, reference and ORIGEM equal to the sheet type are deleted
                        // first, then each line is inserted or updated. Because of that delete,
                        // the update branch is reached only for a line whose key matches a row
                        // that survived it, such as one with another ORIGEM or another day in the
                        // same month.
                        if (!ehSuplementar) {
                            if (!folha.getMedias().isEmpty()) {
                                if (removeMedias == null) {
                                    removeMedias = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                    removeMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
                                }

                                removeMedias.setNamedParameter("CODEMP", folha.getCodEmp());
                                removeMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
                                removeMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
                                removeMedias.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                removeMedias.executeUpdate();

                                LinhaTFPNEWMED linha;
                                ResultSet rs = null;
                                // A missing base salary is only reported on standard output; the
                                // lines are still written.
                                if (folha.getSalBaseFun() == null) {
                                    System.out.println("SALBASE NULO");
                                }
                                try {
                                    // All eight queMedia parameters are rebound on every
                                    // iteration, so values from the previous line cannot carry
                                    // into the next query even without cleanParameters.
                                    for (int evt = 0; evt < folha.getMedias().size(); evt++) {
                                        linha = (LinhaTFPNEWMED) folha.getMedias().get(evt);
                                        queMedia.setNamedParameter("CODEMP", folha.getCodEmp());
                                        queMedia.setNamedParameter("CODFUNC", folha.getCodFunc());
                                        queMedia.setNamedParameter("ORIGEM", linha.getOrigem());
                                        queMedia.setNamedParameter("CODEVENTO", linha.getCodEvento());
                                        queMedia.setNamedParameter("SEQUENCIA", linha.getSequencia());
                                        queMedia.setNamedParameter("REFERENCIA", linha.getReferencia());
                                        queMedia.setNamedParameter("MELHOR", linha.getMelhor());

                                        rs = null;
                                        queMedia.setNamedParameter("TIPOMEDIA", linha.getTipoMedia());
                                        rs = queMedia.executeQuery();
                                        // No matching row means insert; otherwise the existing row
                                        // is updated. Either way folha.getCodUsu() is passed to
                                        // setNamedParameters along with the statement.
                                        if (!rs.next()) {
                                            linha.setNamedParameters(insertMedia, folha.getCodUsu());
                                            insertMedia.executeUpdate();

                                        } else {
                                            linha.setNamedParameters(updateMedia, folha.getCodUsu());
                                            updateMedia.executeUpdate();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Printed here and rethrown; the outer catch traces it again
                                    // before it leaves the body.
                                    e.printStackTrace();
                                    throw e;
                                }
                            }
                        }

                        // Provisions are recorded only for non-supplementary sheets of type N or
                        // R, after the averages.
                        if (!ehSuplementar && (folha.getTipFolha().equals("N") || folha.getTipFolha().equals("R"))) {
                            persistirProvisao(folha, dwfEntityFacade.getJdbcWrapper(), true);

                        }

                        // Types other than F, 1 and 2 enter this branch, and so does any sheet
                        // when recalc is true; inside it, only type R does anything. Types F, 1
                        // and 2 without recalc rewrite the vacation rows instead. Example: a type
                        // 1 sheet persisted with recalc true leaves ProgramacaoFerias untouched.
                        if (!(folha.getTipFolha().equals("F") || folha.getTipFolha().equals("1") || folha.getTipFolha().equals("2")) || recalc) {
                            if (folha.getTipFolha().equals("R")) {

                                PersistentLocalEntity pleFun;
                                DynamicVO fun;
                                try {
                                    // Loads the Funcionario entity by company and employee code; a
                                    // failure is traced and rethrown, aborting the body.
                                    pleFun = dwfEntityFacade.findEntityByPrimaryKey("Funcionario", new Object[]{folha.getCodEmp(), folha.getCodFunc()});
                                    fun = (DynamicVO) pleFun.getValueObject();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    trace("Falha ao recuperar linha da TFPFUN para Atualização");
                                    throw ex;
                                }

                                JsonObject fParams = folha.getParams();
                                // The parameter-based changes are held on the value object until
                                // the single setValueObject call below.
                                fun.setProperty("SITUACAO", "0");
                                fun.setProperty("DTDEM", JsonUtils.getTimestamp(fParams, "dataDemis"));
                                fun.setProperty("NUMPROCTSVE", JsonUtils.getString(fParams, "numProcTSVE"));
                                fun.setProperty("CODTPR", JsonUtils.getBigDecimal(fParams, "tipoResc"));
                                fun.setProperty("DTAVISOPREVIO", JsonUtils.getTimestamp(fParams, "dataAvisoPrev"));
                                fun.setProperty("CAUSAAFAST", JsonUtils.getBigDecimal(fParams, "cauafa"));

                                // Reads the three codes aliased RAIS, FGTS and SAQUE for the
                                // termination type. With no TFPTPR row, AFASTFGTS, AFASTRAIS and
                                // CODSAQ keep the values already on the employee.
                                NativeSql sql27 = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                sql27.appendSql("SELECT CODAFASTRAIS AS RAIS, CODAFASTFGTS AS FGTS, CODSAQUEFGTS AS SAQUE FROM TFPTPR WHERE CODTPR = :CODIGO");
                                sql27.setNamedParameter("CODIGO", JsonUtils.getBigDecimal(fParams, "tipoResc"));
                                ResultSet rSet = sql27.executeQuery();
                                if (rSet.next()) {
                                    fun.setProperty("AFASTFGTS", rSet.getString("FGTS"));
                                    fun.setProperty("AFASTRAIS", rSet.getBigDecimal("RAIS"));
                                    fun.setProperty("CODSAQ", rSet.getBigDecimal("SAQUE"));
                                }

                                // One setValueObject call carries both the parameter fields and
                                // the TFPTPR codes back to the entity.
                                pleFun.setValueObject((EntityVO) fun);

                                NativeSql sqlUpdateDataFim = null;
                                sqlUpdateDataFim = new NativeSql(jdbc);

                                // Ends the employee's TFPTOM rows at the dismissal date. A row
                                // with no DTFIM, or a DTFIM later than dataDemis, gets dataDemis;
                                // a row already ending on or before it is left alone.
                                sqlUpdateDataFim.appendSql("UPDATE TFPTOM SET DTFIM = :DTDEM");
                                sqlUpdateDataFim.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND (DTFIM IS NULL OR DTFIM > :DTDEM)");
                                sqlUpdateDataFim.setNamedParameter("DTDEM", JsonUtils.getTimestamp(fParams, "dataDemis"));
                                sqlUpdateDataFim.setNamedParameter("CODFUNC", folha.getCodFunc());
                                sqlUpdateDataFim.setNamedParameter("CODEMP", folha.getCodEmp());

                                sqlUpdateDataFim.executeUpdate();

                                // The statements and result set opened in this branch are released
                                // here, since the body's finally block does not know them.
                                if (sql27 != null) {
                                    NativeSql.releaseResources(sql27);
                                    sql27 = null;
                                }
                                if (sqlUpdateDataFim != null) {
                                    NativeSql.releaseResources(sqlUpdateDataFim);
                                    sqlUpdateDataFim = null;
                                }
                                if (rSet != null) {
                                    rSet.close();
                                    rSet = null;
                                }
                            }
                        } else {
                            // Vacation branch for types F, 1 and 2. It settles the acquisition
                            // period and departure date, updates the current ProgramacaoFerias
                            // row, and prepares a second row in ferVO that may be created at the
                            // end.
                            PersistentLocalEntity plefer;
                            DynamicVO fer;

                            BigDecimal codHistOcor = null;
                            JsonObject dadosFunc = FolhaUtils.getDadosFunc(folha.getCodEmp(), folha.getCodFunc());

                            // MIN without GROUP BY always yields one row, so codHistOcor is read
                            // once and is null when no TFPHIS row has AFASTAMENTO = 'F'.
                            NativeSql sql27 = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                            sql27.appendSql("SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE AFASTAMENTO = 'F'");
                            ResultSet rSet = sql27.executeQuery();
                            if (rSet.next()) {
                                codHistOcor = rSet.getBigDecimal("CODHISTOCOR");
                            }

                            // resetSqlBuf lets the same NativeSql run a second query for the
                            // admission date; dtAdm stays null if the employee row is absent.
                            sql27.resetSqlBuf();
                            sql27.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                            sql27.setNamedParameter("CODEMP", folha.getCodEmp());
                            sql27.setNamedParameter("CODFUNC", folha.getCodFunc());
                            ResultSet rSetQuery = sql27.executeQuery();

                            Timestamp dtAdm = null;
                            if (rSetQuery.next()) {
                                dtAdm = rSetQuery.getTimestamp("DTADM");
                            }

                            if (sql27 != null) {
                                NativeSql.releaseResources(sql27);
                                sql27 = null;
                            }
                            if (rSet != null) {
                                rSet.close();
                                rSet = null;
                            }
                            if (rSetQuery != null) {
                                rSetQuery.close();
                                rSetQuery = null;
                            }

                            // Only the missing bound is filled from getIniFimPerAquisFunc at the
                            // sheet's reference; a bound already set on the sheet is kept.
                            if ((folha.getIniPerAquis() == null) || (folha.getFimPerAquis() == null)) {
                                PeriodoAquisitivo periodo = getIniFimPerAquisFunc(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.buildTimestamp(folha.getDatRef()));

                                if (folha.getIniPerAquis() == null) {
                                    folha.setIniPerAquis(periodo.getDTINIAQUI());
                                }

                                if (folha.getFimPerAquis() == null) {
                                    folha.setFimPerAquis(periodo.getDTFINAQUI());
                                }
                            }


                            // True when the admission date differs from the known period start.
                            // Example: an admission on the same day the period starts gives false.
                            // It stays false when no period start is known.
                            boolean umAnoServico = false;
                            if (folha.getIniPerAquis() != null) {
                                umAnoServico = (dtAdm.compareTo(folha.getIniPerAquis()) != 0);
                            }

                            // The departure date comes from the stored value from
                            // getDtSaidaFeriasFunc, else the form's iniFerias, else perPrevIni. A
                            // form value, when present, then wins for both dtSaidaFerias and
                            // iniFerias. Example: stored date A and form date B give B for both;
                            // with neither, perPrevIni is used.
                            Timestamp dtSaida = getDtSaidaFeriasFunc(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.buildTimestamp(folha.getDatRef()));
                            Timestamp formDtSaida = JsonUtils.getTimestamp(folhaParams, "iniFerias");
                            if (dtSaida == null) {
                                dtSaida = ((formDtSaida != null) ? formDtSaida : JsonUtils.getTimestamp(folhaParams, "perPrevIni"));
                            }
                            if (formDtSaida == null) {
                                formDtSaida = dtSaida;
                            }
                            folha.setDtSaidaFerias(formDtSaida == null ? dtSaida : formDtSaida);
                            folha.setIniFerias((formDtSaida == null ? dtSaida : formDtSaida));
                            // A null from needsInsertOcorrencia leads to criaOcorrencia, and the
                            // value obtained becomes NUOCOR on the rows written below.
                            BigDecimal nuocor = needsInsertOcorrencia(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), codHistOcor, folha.getDtSaidaFerias());

                            if (nuocor == null) {
                                nuocor = criaOcorrencia(dwfEntityFacade.getJdbcWrapper(), folha, codHistOcor, dtAdm);
                            }

                            try {

                                // Key of the current ProgramacaoFerias row; a seqFer of zero or
                                // less is treated as 1. If the row cannot be loaded, the body
                                // returns null rather than throwing, so savePayrollParams and the
                                // timing report do not run.
                                plefer = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias", new Object[]{folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), BigDecimal.valueOf((folha.getSeqFer() <= 0 ? 1 : folha.getSeqFer()))});
                                fer = (DynamicVO) plefer.getValueObject();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                trace("Falha ao recuperar linha da TFPFER para Atualização");
                                return null;
                            }

                            // Template for a possible new ProgramacaoFerias row; it is created
                            // only at the end, and only if dtiniaquivalidacao and
                            // sequenciaValidacao were set.
                            DynamicVO ferVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProgramacaoFerias");

                            // These two hold the period start and sequence of the row ferVO would
                            // create, and stay null when no new row is wanted. The -1 values mean
                            // no minimum days and no collective days.
                            Timestamp dtiniaquivalidacao = null;
                            BigDecimal sequenciaValidacao = null;
                            int minDiasFer = -1;
                            int diasFeriasColetivas = -1;
                            boolean mantemPerAquis = false;

                            boolean ehFeriasColetivas = JsonUtils.getBoolean(folha.getParams(), "feriasCol");

                            // Collective days come from diasFerias. When that is zero, an absent
                            // or empty diasFerias uses the day difference between perPrevIni and
                            // perPrevFim; otherwise the sheet's own getDiasFerias() is used.
                            // MANTEMPERAQUIS and MINDIASFER are read only when getMantemPerAquis
                            // returns an object.
                            if (ehFeriasColetivas) {
                                JsonObject infoRegCalcFer = getMantemPerAquis(dwfEntityFacade.getJdbcWrapper(), folha);
                                diasFeriasColetivas = JsonUtils.getBigDecimalOrZero(folha.getParams(), "diasFerias").intValue();
                                if (diasFeriasColetivas == 0) {
                                    JsonObject fParams = folha.getParams();
                                    String ferCol = JsonUtils.getString(fParams, "diasFerias");
                                    if (ferCol == null || "".equals(ferCol)) {
                                        Timestamp prevIni = JsonUtils.getTimestamp(fParams, "perPrevIni");
                                        Timestamp prevFim = JsonUtils.getTimestamp(fParams, "perPrevFim");

                                        diasFeriasColetivas = TimeUtils.getDifference(prevIni, prevFim);
                                    } else {
                                        diasFeriasColetivas = folha.getDiasFerias();
                                    }
                                }

                                if (infoRegCalcFer != null) {
                                    mantemPerAquis = JsonUtils.getBoolean(infoRegCalcFer, "MANTEMPERAQUIS");
                                    minDiasFer = JsonUtils.getBigDecimal(infoRegCalcFer, "MINDIASFER").intValue();
                                }
                            }

                            // The residue rule applies only once a MINDIASFER was read. Example:
                            // 30 days of right and 20 collective days leave residuo 10; with
                            // MINDIASFER 10 the residue is settled (quitaFer true), with no
                            // MINDIASFER it is not. For individual vacations diasFeriasColetivas
                            // stays -1, so residuo is one more than the right while quitaFer stays
                            // false.
                            boolean consideraResiduo = (minDiasFer > -1);
                            int residuo = folha.getDiasFeriasDireito() - diasFeriasColetivas;
                            boolean quitaFer = (consideraResiduo && residuo <= minDiasFer);

                            int diasAnt = 0;
                            // insertFer and diasAnt feed the extra inserirTFPFER call at the end;
                            // insertFer is set in two collective outcomes and diasAnt in one.
                            boolean insertFer = false;
                            if (!ehFeriasColetivas) {
                                // diasant is the day count stored on the current row before this
                                // sheet overwrites NUMDIASFER on the next lines.
                                int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();

                                fer.setProperty("DTSAIDA", folha.getDtSaidaFerias());
                                fer.setProperty("ABONOPEC", BigDecimal.valueOf(folha.getDiasAbono()));
                                fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                fer.setProperty("ABONOINICIO", folha.isAbonoIni() ? "S" : "N");
                                fer.setProperty("ADIANTA13SAL", folha.isAdiant13() ? "S" : "N");

                                // ATUALFERGOZ becomes N while days remain after absences, days
                                // already taken, these vacation days and the abono days. Example:
                                // 30 days after absences, none taken, 20 vacation days and no
                                // abono leave 10, so N. With 10 already taken the balance is 0 and
                                // it becomes S, unless an open record exists, in which case the
                                // loaded value stays.
                                FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade.getJdbcWrapper());
                                int faltas = helper.atualizaFaltas(folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getFimPerAquis(), folha.getSeqFer());
                                int diasFerComFaltas = helper.diasFerComFaltas(faltas).intValue();
                                int getDiasFerGozadosPer = helper.getDiasFerGozadosPer(folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis());

                                if (diasFerComFaltas - getDiasFerGozadosPer - folha.getDiasFerias() - folha.getDiasAbono() > 0) {
                                    fer.setProperty("ATUALFERGOZ", "N");
                                } else {
                                    if (!existeRegistroAbertoFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getSeqFer())) {
                                        fer.setProperty("ATUALFERGOZ", "S");
                                    }
                                }
                                fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                fer.setProperty("NUOCOR", nuocor);
                                fer.setProperty("REFERENCIA", new Timestamp(parseDate(folha.getDatRef()).getTime()));
                                fer.setProperty("APROVADO", "S");
                                fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(folha.getDiasFerias()));
                                fer.setProperty("DTPREVISTA", folha.getDtSaidaFerias());

                                // Splits the current period when both the stored days and the
                                // absence-adjusted balance exceed this sheet's days plus abono.
                                // The new row takes the next sequence in the same period with the
                                // leftover days and copies DTLIMGOZFER. Example: 30 stored, 30
                                // after absences, none taken, 20 vacation days and no abono give
                                // 10 and 10, so a 10-day row with sequence seqFer + 1.
                                if (((diasant - (folha.getDiasFerias()) - folha.getDiasAbono()) > 0) && diasFerComFaltas - ((folha.getDiasFerias()) + folha.getDiasAbono() + getDiasFerGozadosPer) > 0) {
                                    ferVO.setProperty("CODEMP", folha.getCodEmp());
                                    ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                    ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                    ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                    ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                    ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                    ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - (folha.getDiasFerias()) - folha.getDiasAbono()));
                                    ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));
                                    ferVO.setProperty("ATUALFERGOZ", "N");
                                    ferVO.setProperty("DTLIMGOZFER", fer.getProperty("DTLIMGOZFER"));

                                    dtiniaquivalidacao = folha.getIniPerAquis();
                                    sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                    ;
                                } else {
                                    // Otherwise, when no open record exists, the new row is the
                                    // next period, sequence 1, with 30 days. It starts the day
                                    // after getDataBaseProximoPeriodoAqui when a later settled
                                    // period exists and that date is known, else one year after
                                    // the current start. It ends one day short of a year after its
                                    // start.
                                    if (!existeRegistroAbertoFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getSeqFer())) {

                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("CODEMP", folha.getCodEmp());
                                        params.put("CODFUNC", folha.getCodFunc());
                                        params.put("DTINIAQUI", folha.getIniPerAquis());

                                        boolean temFeriasQuitadas = existePeriodoPosteriorQuitado(folha);


                                        Timestamp dataBaseFimOcorrencia = null;
                                        Timestamp dataBaseProxPer = getDataBaseProximoPeriodoAqui(folha);
                                        if (dataBaseProxPer != null) {
                                            dataBaseFimOcorrencia = TimeUtils.dataAddDay(getDataBaseProximoPeriodoAqui(folha), 1);
                                        }
                                        Timestamp newdtiniaquis = ((temFeriasQuitadas) && (dataBaseFimOcorrencia != null)) ? dataBaseFimOcorrencia : TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);

                                        ferVO.setProperty("CODEMP", folha.getCodEmp());
                                        ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                        ferVO.setProperty("DTINIAQUI", newdtiniaquis);
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(newdtiniaquis, 1), -1));
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);
                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                        ferVO.setProperty("ATUALFERGOZ", "N");

                                        dtiniaquivalidacao = newdtiniaquis;
                                        sequenciaValidacao = BigDecimal.ONE;
                                    }
                                }
                            } else {
                                // For collective vacations the current row has abono zeroed, and
                                // ATUALFERGOZ is S when the right is smaller than the vacation
                                // days plus the DiasLicRem days. Example: right 30, 20 vacation
                                // days and 15 DiasLicRem days give 30 < 35, so S.
                                fer.setProperty("DTSAIDA", folha.getDtSaidaFerias());
                                fer.setProperty("ABONOPEC", BigDecimal.ZERO);
                                fer.setProperty("ABONOINICIO", folha.isAbonoIni() ? "S" : "N");
                                fer.setProperty("ADIANTA13SAL", folha.isAdiant13() ? "S" : "N");
                                fer.setProperty("ATUALFERGOZ", (folha.getDiasFeriasDireito() < (folha.getDiasFerias() + folha.getDiasLicRem()) ? "S" : "N"));
                                fer.setProperty("NUOCOR", nuocor);
                                fer.setProperty("REFERENCIA", TimeUtils.toTimestamp(folha.getDatRef()));
                                fer.setProperty("DTPREVISTA", folha.getDtSaidaFerias());

                                ferVO.setProperty("CODEMP", folha.getCodEmp());
                                ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                ferVO.setProperty("ATUALFERGOZ", "N");
                                // This branch applies when the vacation starts later than 15 days
                                // before the period end and the current row's DTFINAQUI is before
                                // the payment date, or recalc is set.
                                if (folha.getIniFerias().after((Date) DateUtils.addDays(folha.getFimPerAquis(), -15)) && (((Timestamp) fer.getProperty("DTFINAQUI")).compareTo(TimeUtils.buildTimestamp(folha.getDatPagto())) < 0 || recalc)) {
                                    int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();
                                    // With fewer collective days than stored, the current row
                                    // keeps this sheet's days and the remainder goes to ferVO as
                                    // sequence seqFer + 1 in the same period. If QUITAFERMENORQ10
                                    // is S and MINDIASFER exceeds that remainder, a Ferias row for
                                    // the next period is saved directly. The validation key then
                                    // stays null, so ferVO is not created. Example: 30 stored and
                                    // 20 used leave 10; a MINDIASFER of 15 exceeds 10, so the
                                    // next-period row is saved with DIASFERIAS, or 30 days when
                                    // that is null.
                                    if (folha.getDiasFerias() < diasant) {
                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(folha.getDiasFerias()));

                                        ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                        ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - folha.getDiasFerias()));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));

                                        int diasRestantes = (diasant - folha.getDiasFerias());

                                        boolean mantemPerAqui = "S".equals(JsonUtils.getString(dadosFunc, "MANTEMPERAQUIS"));
                                        boolean quiPerMenorQ10 = "S".equals(JsonUtils.getString(dadosFunc, "QUITAFERMENORQ10"));
                                        int qtdDiasQuitar = JsonUtils.getInt(dadosFunc, "MINDIASFER");

                                        if (quiPerMenorQ10 && qtdDiasQuitar > diasRestantes) {
                                            Timestamp dtIniAqui = TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);
                                            BigDecimal numDiasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");
                                            if (numDiasFer == null) {
                                                numDiasFer = BigDecimal.valueOf(30);
                                            }
                                            if (!mantemPerAqui) {
                                                // Without MANTEMPERAQUIS = S, the saved period
                                                // starts at the departure date instead of one year
                                                // after the current start.
                                                dtIniAqui = folha.getDtSaidaFerias();
                                            }
                                            Ferias ferias = new Ferias(folha.getCodEmp(), folha.getCodFunc(), dtIniAqui, BigDecimal.ONE);
                                            ferias.setDTFINAQUI(TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIniAqui, 1), -1));
                                            ferias.setNUMDIASFER(numDiasFer);
                                            ferias.setDTALTER(TimeUtils.getNow());
                                            ferias.setDIGITADO("N");
                                            ferias.saveOrUpdate(jdbc);
                                        } else {
                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                        }

                                    } else {

                                        // Otherwise the current row keeps its stored days, and
                                        // ferVO opens a 30-day period starting from the current
                                        // period end shifted by TimeUtils.add. insertFer asks for
                                        // the extra TFPFER row at the end.
                                        Timestamp newdtiniaquis = new Timestamp(TimeUtils.add(folha.getFimPerAquis().getTime(), 1, 5));

                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(folha.getDiasFerias() + folha.getDiasLicRem()));

                                        ferVO.setProperty("DTINIAQUI", newdtiniaquis);
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(newdtiniaquis, 1), -1));
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);

                                        dtiniaquivalidacao = newdtiniaquis;
                                        sequenciaValidacao = BigDecimal.ONE;

                                        insertFer = true;

                                    }
                                } else {
                                    int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();
                                    // The stored days count only when the admission year differs
                                    // from the departure year and seqFer is at least 1; otherwise
                                    // diasant becomes 0. Example: admission and departure in the
                                    // same year give 0.
                                    diasant = TimeUtils.getYear(JsonUtils.getTimestamp(dadosFunc, "DTADM")) != (TimeUtils.getYear(folha.getDtSaidaFerias())) && folha.getSeqFer() >= 1 ? diasant : 0;

                                    // When the collective days fit within the right plus diasant,
                                    // the current row is updated. dtIni is the period start when
                                    // the residue is settled, otherwise the vacation start, and
                                    // dtFim is one day short of a year later.
                                    if ((diasFeriasColetivas) <= folha.getDiasFeriasDireito() + diasant) {
                                        Timestamp dtIni = quitaFer ? folha.getIniPerAquis() : folha.getIniFerias();
                                        Timestamp dtFim = TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIni, 1), -1);
                                        if (diasant > 0) {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant));
                                            fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(diasant));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                        } else {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                        }
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.ZERO);

                                        // Four outcomes are checked in order. First, keep the
                                        // period with a next-sequence row for the leftover days,
                                        // when past the first year with MANTEMPERAQUIS or a
                                        // residue above the minimum. Second, settle the residue,
                                        // closing the current row and opening the next period.
                                        // Third, split within the period as sequence 2 when the
                                        // stored days exceed the collective ones. Last, open the
                                        // next period with the remaining days.
                                        if (umAnoServico && (mantemPerAquis || (consideraResiduo && residuo > minDiasFer))) {
                                            ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                            ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - diasFeriasColetivas));
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));
                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                        } else if (quitaFer) {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFeriasDireito()));
                                            fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("ATUALFERGOZ", "S");

                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.ZERO);

                                            ferVO.setProperty("DTINIAQUI", TimeUtils.dataAddYear(dtIni, 1));
                                            ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddYear(dtFim, 1));
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(1));
                                            ferVO.setProperty("DTPREVISTA", null);
                                            ferVO.setProperty("DTSAIDA", null);
                                            ferVO.setProperty("REFERENCIA", null);
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", null);
                                            ferVO.setProperty("DIGITADO", "N");

                                            dtiniaquivalidacao = TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);
                                            sequenciaValidacao = BigDecimal.valueOf(1);
                                        } else if (diasant > diasFeriasColetivas) {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("ATUALFERGOZ", "N");

                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - diasFeriasColetivas));
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.ZERO);

                                            ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                            ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(2));
                                            ferVO.setProperty("DTPREVISTA", null);
                                            ferVO.setProperty("DTSAIDA", null);
                                            ferVO.setProperty("REFERENCIA", null);
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", null);
                                            ferVO.setProperty("DIGITADO", "N");

                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(2);
                                        } else {
                                            // The remaining days are collective minus stored when
                                            // diasant is positive, else the residue, taken as an
                                            // absolute value. Example: diasant 0, right 30 and 20
                                            // collective days give 10; diasant 15 with 20
                                            // collective days gives 5. Departure is dtIni plus
                                            // diasant, and diasAnt is kept for the extra TFPFER
                                            // row.
                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf((diasant > 0 ? (diasFeriasColetivas - diasant) : residuo)).abs());
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                            ferVO.setProperty("DTINIAQUI", TimeUtils.dataAddYear(folha.getIniPerAquis(), 1));
                                            ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddYear(folha.getFimPerAquis(), 1));
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(1));
                                            ferVO.setProperty("DTPREVISTA", TimeUtils.dataAddDay(dtIni, diasant));
                                            ferVO.setProperty("DTSAIDA", TimeUtils.dataAddDay(dtIni, diasant));
                                            ferVO.setProperty("REFERENCIA", folha.getDatRefTimestamp());
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", nuocor);
                                            ferVO.setProperty("DIGITADO", "N");

                                            diasAnt = diasFeriasColetivas - diasant;

                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.ONE;

                                            insertFer = true;
                                        }
                                    } else {
                                        // When the collective days exceed the right plus diasant,
                                        // the current row is cut to end the day before the
                                        // vacation start, and ferVO opens a 30-day period starting
                                        // on that start. Example: right 30, diasant 0 and 35
                                        // collective days take this path.
                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));

                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        fer.setProperty("DTFINAQUI", TimeUtils.dataAddDay(folha.getIniFerias(), -1));
                                        ferVO.setProperty("DTINIAQUI", folha.getIniFerias());
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(folha.getIniFerias(), 1), -1));
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);

                                        dtiniaquivalidacao = folha.getIniFerias();
                                        sequenciaValidacao = BigDecimal.ONE;
                                    }
                                }
                            }

                            // The current row is written back before any new row is created.
                            plefer.setValueObject((EntityVO) fer);

                            // A new row is created only with a validation key, a sequence of 3 or
                            // less, and not both temFerLancada and mantemPerAquis; mantemPerAquis
                            // is only set for collective vacations. Example: a sequence of 4
                            // creates nothing.
                            if (sequenciaValidacao != null && (dtiniaquivalidacao != null && sequenciaValidacao.compareTo(BigDecimal.valueOf(3)) <= 0 && !(temFerLancada(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), dtiniaquivalidacao, sequenciaValidacao) && mantemPerAquis))) {

                                Timestamp ferIniAqui = (Timestamp) fer.getProperty("DTINIAQUI");
                                Timestamp newFerIniAqui = (Timestamp) ferVO.getProperty("DTINIAQUI");
                                BigDecimal diasLicRem = BigDecimal.valueOf(folha.getDiasLicRem());

                                // It also needs a period start different from the current row's,
                                // or a sequence above 1, so a sequence-1 row for the very same
                                // period is not added.
                                if (ferIniAqui.compareTo(newFerIniAqui) != 0 || sequenciaValidacao.intValue() > 1) {

                                    // When a later settled period exists, DTLIMGOZFER is computed
                                    // from its settlement occurrence and set on ferVO only if
                                    // existePeriodoPosteriorQuitado returns false. The computed
                                    // limit is still passed to inserirTFPFER.
                                    PeriodoAquisitivo primeiroPeriodoPosteriorQuitado = ocorrenciaPeriodoPosteriorQuitado(folha);
                                    Ocorrencia oco = null;
                                    Timestamp inicioPrimeiroPeriodoPosteriorQuitado = null;
                                    Timestamp dtLimitGozoFerias = null;
                                    QuitacaoFeriasHelper quitacaoService = new QuitacaoFeriasHelper(jdbc);

                                    if (primeiroPeriodoPosteriorQuitado != null) {
                                        oco = ocorrenciaQuitacao(primeiroPeriodoPosteriorQuitado.getNUOCORORIGQUITACAO(), folha);
                                        inicioPrimeiroPeriodoPosteriorQuitado = primeiroPeriodoPosteriorQuitado.getDTINIAQUI();
                                        dtLimitGozoFerias = quitacaoService.calcularDataLimiteGozoFerias(oco.getDTINICOCOR(), oco.getDTFINALOCOR(), inicioPrimeiroPeriodoPosteriorQuitado);
                                        boolean temFeriasQuitadas = existePeriodoPosteriorQuitado(folha);

                                        if (!temFeriasQuitadas) {
                                            ferVO.setProperty("DTLIMGOZFER", dtLimitGozoFerias);
                                        }
                                    }

                                    dwfEntityFacade.createEntity("ProgramacaoFerias", (EntityVO) ferVO);

                                    // The extra TFPFER row covers the following period as sequence
                                    // 2. It gets the collective days, diasAnt (0 unless set in the
                                    // last collective outcome), the DiasLicRem days and the limit
                                    // date, which is null when no later settled period was found.
                                    if (ehFeriasColetivas && insertFer) {
                                        inserirTFPFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.dataAddYear(folha.getIniPerAquis(), 1), TimeUtils.dataAddYear(folha.getFimPerAquis(), 1), BigDecimal.valueOf(diasFeriasColetivas), BigDecimal.valueOf(diasAnt), BigDecimal.valueOf(2), diasLicRem, dtLimitGozoFerias);
                                    }
                                }

                            }
                        }

                        // A failure to save the parameters is printed and ignored, so the sheet
                        // still counts as persisted.
                        try {
                            savePayrollParams(dwfEntityFacade.getJdbcWrapper(), folha);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The elapsed milliseconds are traced and passed to the observers only on
                        // this full-success path.
                        long fim = System.currentTimeMillis() - init_time;
                        trace(folha.getCodEmp() + "|" + folha.getCodFunc() + ": persistida em: " + fim + "ms");
                        notifyObserversTime(fim);

                        return true;
                    } catch (Exception ex) {
                        // Traced with company and employee, then rethrown so execWithAutonomousTX
                        // receives the failure.
                        trace("Falha de persistência da folha de " + folha.getCodEmp() + ":" + folha.getCodFunc() + ": " + ex.getMessage());
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        // Runs on every exit, including the early null returns; each result set is
                        // closed before its statement is released.
                        if (rsInfoFuncSql != null) {
                            rsInfoFuncSql.close();
                            rsInfoFuncSql = null;
                        }
                        if (infoFuncSql != null) {
                            NativeSql.releaseResources(infoFuncSql);
                            infoFuncSql = null;
                        }
                        if (rsObsSql != null) {
                            rsObsSql.close();
                            rsObsSql = null;
                        }
                        if (ObsSql != null) {
                            NativeSql.releaseResources(ObsSql);
                            ObsSql = null;
                        }
                        if (queMedia != null) {
                            NativeSql.releaseResources(queMedia);
                            queMedia = null;
                        }

                        if (removeMedias != null) {
                            NativeSql.releaseResources(removeMedias);
                            removeMedias = null;
                        }

                        if (insertMedia != null) {
                            NativeSql.releaseResources(insertMedia);
                            insertMedia = null;
                        }
                        if (updateMedia != null) {
                            NativeSql.releaseResources(updateMedia);
                            updateMedia = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Printed and rethrown to the caller; the finally closes the session handle in every
            // case.
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
        // Null, true, or whatever execWithAutonomousTX returned from the body.
        return result;
    }

}
