/*
 * Applies an approved dependent-change request to the payroll tables, or notifies the employee
 * when it is rejected. persistRequest loads the request's dependent rows from TFPREQDPD,
 * optionally stamps the employee's TFPFUN row with the dtAlter timestamp given through
 * setPersistenceOptions, then inserts, updates or flag-clears the matching TFPDPD row for each
 * dependent according to its action code. Pensioner dependents get their own TFPFUN record created
 * or updated first, so that its code can be written into the dependent row. Both persistRequest
 * and rejectRequest send one notification per dependent through LambdaHelper and ignore any
 * failure of that send.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AddRelative implements Request {

    /**
     * The only instance state, set by setPersistenceOptions and read inside persistRequest, so
     * options must be applied before persisting for the TFPFUN stamp to happen; while it stays
     * null that update is skipped.
     */
    private Timestamp dtAlter = null;

    public Timestamp getDtAlter() {
        return dtAlter;
    }

    @Override
    public void persistRequest(final BigDecimal reqID) throws Exception {


        try {
            // Every read and write of the approval happens inside this body and shares the session
            // and JDBC wrapper opened below; any exception thrown here propagates out of
            // execWithAutonomousTX to the outer catch.
            JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
                @Override
                public Object run() throws Exception {
                    JapeSession.SessionHandle hnd = null;

                    JdbcWrapper jdbc = null;
                    NativeSql sqlAtualizaTFPFUN = null;
                    StringBuilder queryAtualizaTFPFUN = new StringBuilder();

                    try {
                        hnd = JapeSession.open();
                        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfFacade.getJdbcWrapper();
                        // The wrapper gets its payroll session opened before any query runs, and
                        // the finally block closes it on every exit path, including a thrown
                        // error.
                        JdbcWrapperFolha.openSession(jdbc);


                        // All dependents of the request are loaded up front, so every write below
                        // works from this snapshot rather than re-reading TFPREQDPD.
                        List<AddRelative.Relative> relatives = AddRelative.this.getRelatives(jdbc, reqID);
                        // Employee keys come from the first row and are used for every dependent's
                        // SQL, so all rows of one request are expected to belong to the same
                        // employee; with no rows, get(0) throws IndexOutOfBoundsException before
                        // anything is written.
                        BigDecimal codEmp = relatives.get(0).codEmp;
                        BigDecimal codFunc = relatives.get(0).codFunc;


                        // Computed once before the loop and advanced only for creates, so several
                        // new dependents in one request receive consecutive numbers.
                        BigDecimal insertSequence = AddRelative.this.getRelativesSequence(jdbc, codEmp, codFunc);

                        // Runs only when setPersistenceOptions supplied a dtAlter; CODUSU is
                        // filled from the user authenticated for the current call.
                        if (AddRelative.this.getDtAlter() != null) {

                            queryAtualizaTFPFUN.append("UPDATE TFPFUN SET ");
                            queryAtualizaTFPFUN.append("DTESOCIAL2205 = :DTESOCIAL2205, ");
                            queryAtualizaTFPFUN.append("CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

                            sqlAtualizaTFPFUN = new NativeSql(jdbc);
                            sqlAtualizaTFPFUN.appendSql(queryAtualizaTFPFUN.toString());
                            sqlAtualizaTFPFUN.setNamedParameter("DTESOCIAL2205", AddRelative.this.getDtAlter());
                            sqlAtualizaTFPFUN.setNamedParameter("CODEMP", codEmp);
                            sqlAtualizaTFPFUN.setNamedParameter("CODFUNC", codFunc);
                            sqlAtualizaTFPFUN.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                            sqlAtualizaTFPFUN.executeUpdate();
                        }

                        // A single NativeSql is reused for every dependent.
                        NativeSql sql = new NativeSql(jdbc);

                        for (AddRelative.Relative dpd : relatives) {

                            // Buffer and parameters are cleared at the start of each pass so one
                            // dependent's SQL text and values do not carry into the next
                            // statement.
                            sql.resetSqlBuf();
                            sql.cleanParameters();
                            // The statement is chosen by the dependent's action: insert for C,
                            // update for U, flag-clearing for D. The same parameter set is bound
                            // in every case, including names a given statement may not reference.
                            sql.appendSql(AddRelative.this.getQuery(dpd));
                            sql.setNamedParameter("CODEMP", codEmp);
                            sql.setNamedParameter("CODFUNC", codFunc);
                            sql.setNamedParameter("NOMEDEPEND", dpd.nome);
                            sql.setNamedParameter("GRAUPARENTESCO", dpd.grauParent);
                            sql.setNamedParameter("DTNASC", dpd.dtNasc);
                            sql.setNamedParameter("SEXO", dpd.sexo);
                            sql.setNamedParameter("CPF", dpd.cpf);
                            sql.setNamedParameter("NOMEMAE", dpd.nomeMae);
                            sql.setNamedParameter("DEPENDIRF", dpd.dependIRF);
                            sql.setNamedParameter("CONVENIO", dpd.convenio);
                            sql.setNamedParameter("PENSIONISTA", dpd.pensionista);
                            sql.setNamedParameter("PERCPENSAO", dpd.percPensao);
                            sql.setNamedParameter("VLRPENSAO", dpd.vlrPensao);
                            sql.setNamedParameter("SALFAM", dpd.salFam);
                            // New dependents get the next free sequence; others keep their own
                            sql.setNamedParameter("SEQUENCIA", (dpd.isCreate()) ? insertSequence : dpd.sequencia);

                            // Must run before CODFUNCPENS is bound, because createPensionista may
                            // generate a new employee code and store it in dpd.codFuncPens, which
                            // is then what gets written into the dependent row.
                            if (dpd.isPensionista()) {
                                AddRelative.this.createPensionista(jdbc, dpd);
                            }
                            sql.setNamedParameter("CODFUNCPENS", dpd.codFuncPens);

                            sql.setNamedParameter("PERCHOMOLOGNET", dpd.percentHomologNet);
                            sql.setNamedParameter("PERCHNETFGTS", dpd.percentHomologNetFGTS);
                            sql.setNamedParameter("PERCREPASSEPENSIONISTA", dpd.percentRepasse);
                            sql.setNamedParameter("DNV", dpd.decnascvivo);
                            sql.setNamedParameter("NACIONALIDADE", dpd.depNacionalidade);
                            sql.setNamedParameter("INCTRAB", dpd.incapazTrab);
                            sql.setNamedParameter("REPSALPENSIONISTA", dpd.repasseSalFam);
                            sql.setNamedParameter("ADOTIVO", dpd.adotivo);
                            sql.setNamedParameter("DTLIMIRF", dpd.dtLimitIRF);
                            sql.setNamedParameter("DTLIMSALFAM", dpd.dtLimitSalFam);
                            sql.setNamedParameter("IDADEESCOLAR", dpd.idadeEscolar);
                            sql.setNamedParameter("SEMATESTADO", dpd.semAtestado);

                            sql.setNamedParameter("CODCID", dpd.codCid);
                            sql.setNamedParameter("CARTORIO", dpd.cartorio);
                            sql.setNamedParameter("NROREG", dpd.numReg);
                            sql.setNamedParameter("NROLIVROREG", dpd.numLivroReg);
                            sql.setNamedParameter("NROFOLHAREG", dpd.numFolhaReg);
                            sql.setNamedParameter("DTINICDEPEND", dpd.dtinicdepend);
                            sql.setNamedParameter("DTFIMDEPEND", dpd.dtfimdepend);
                            sql.setNamedParameter("MOTIVOINICIO", dpd.motivoInicio);
                            sql.setNamedParameter("MOTIVOFIM", dpd.motivoFim);
                            sql.setNamedParameter("CODPARC", dpd.codParc);
                            sql.setNamedParameter("TIPOPENSAO", dpd.tipoPensao);

                            sql.setNamedParameter("AUXCRE",dpd.auxCreche);
                            sql.setNamedParameter("SEMATESTCRECHE",dpd.semAtestCreche);
                            sql.setNamedParameter("DTLIMAUXCRE",dpd.dtLimAuxCreche);


                            // A false result from executeUpdate is turned into a registered error
                            // PES_E00042 and thrown, which leaves the loop and reaches the catch
                            // that prints and rethrows.
                            if (!sql.executeUpdate())
                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00042", new Exception());

                            // Advanced only after a successful create. Example: existing sequences
                            // 1, 2 and 3 give insertSequence 4; two new dependents then receive 4
                            // and 5, while updates and removals keep their stored sequencia.
                            if (dpd.isCreate()) {
                                insertSequence = insertSequence.add(BigDecimal.ONE);
                            }

                            // Notification failures are swallowed, so a failed send never
                            // interrupts the loop or the dependent writes already done for this
                            // row.
                            try {
                                LambdaHelper.sendTelegramNotification(codEmp, codFunc, "Uhulll [fireworks][fireworks][fireworks] "
                                        + "Sua requisição de <b>Inclusão de Dependente </b>para " + "<b>" + dpd.nome + "</b> acabou de ser <b>APROVADA</b>! [happy][dependente]  ");
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        // Prints and rethrows so the error still reaches the transaction runner
                        // and the caller.
                        e.printStackTrace();
                        throw e;
                    } finally {
                        // Closes the JDBC session and releases the JapeSession handle on success
                        // and on failure alike.
                        jdbc.closeSession();
                        JapeSession.close(hnd);
                    }

                    return null;
                }
            });

        } catch (Exception e) {
            // Errors from inside the transaction body arrive here and are printed a second time
            // before being rethrown to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Keeps the pensioner's own TFPFUN record in line with the dependent and returns the pensioner
     * code, which is also left in dpd.codFuncPens. Uses dpd.codEmp rather than the first row's
     * company.
     */
    private BigDecimal createPensionista(JdbcWrapper jdbc, AddRelative.Relative dpd) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        boolean hasInserted = false;

        // compareTo is used rather than equals so that a zero with any scale, such as 0.00, also
        // counts as having no pensioner yet.
        if (dpd.codFuncPens == null || BigDecimal.ZERO.compareTo(dpd.codFuncPens) == 0) {
            FuncionariosHelper modelHelper = new FuncionariosHelper();
            // A fresh employee code is generated for the pensioner within the same JDBC wrapper
            // before the insert that uses it.
            dpd.codFuncPens = modelHelper.gerarCodFunc(jdbc, dpd.codEmp);

            sql.appendSql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, DTOPTFGTS, VINCULO, HORASSEM, DTNASC) VALUES");
            // The pensioner is inserted with fixed VINCULO 99 and HORASSEM 0, and with the current
            // time as both admission and FGTS option date.
            sql.appendSql("(:CODEMP, :CODFUNC, :NOMEFUNC, :DTADM, :DTOPTFGTS, 99, 0, :DTNASC)");

            sql.setNamedParameter("CODEMP", dpd.codEmp);
            sql.setNamedParameter("CODFUNC", dpd.codFuncPens);
            sql.setNamedParameter("NOMEFUNC", dpd.nome);
            sql.setNamedParameter("DTADM", TimeUtils.getNow());
            sql.setNamedParameter("DTOPTFGTS", TimeUtils.getNow());
            sql.setNamedParameter("DTNASC", dpd.dtNasc);
            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00043", new Exception("Erro ao inserir funcionario pensionista"));
            }
            hasInserted = true;
        }

        // After a fresh insert, an update action has nothing more to change, so it is skipped; a
        // delete still runs. Example: a delete with no pensioner code inserts a new record and
        // then immediately sets its SITUACAO to 0.
        if ((dpd.isUpdate() && !hasInserted) || dpd.isDelete()) {

            // Works out as 1 for an update of an existing pensioner and 0 for a delete; the
            // trailing 1 cannot be reached, because the enclosing condition admits only these two
            // cases.
            int situacao = ((dpd.isUpdate() && !hasInserted) ? 1 : (dpd.isDelete()) ? 0 : 1);

            // The buffer is reset before the update; parameter names that were already bound get
            // new values through the setNamedParameter calls below.
            sql.resetSqlBuf();
            sql.appendSql("UPDATE TFPFUN SET SITUACAO=:SITUACAO, NOMEFUNC=:NOMEFUNC WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
            sql.setNamedParameter("SITUACAO", situacao);
            sql.setNamedParameter("NOMEFUNC", dpd.nome);
            sql.setNamedParameter("CODEMP", dpd.codEmp);
            sql.setNamedParameter("CODFUNC", dpd.codFuncPens);

            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00044", new Exception("Erro ao atualizar funcionario pensionista"));
            }
        }

        return dpd.codFuncPens;
    }

    /**
     * Reads one Relative per TFPREQDPD row linked to the request, where TFPREQ.ORIGEMID points at
     * the dependent row and ORIGEMTIPO is 'D'. An unknown request ID yields an empty list.
     */
    private List<AddRelative.Relative> getRelatives(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        List<AddRelative.Relative> relatives = new ArrayList<>();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT DPD.* FROM TFPREQDPD DPD INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=DPD.ID ");
        sql.appendSql("WHERE REQ.ID=:ID AND REQ.ORIGEMTIPO='D' ");
        sql.setNamedParameter("ID", reqID);
        ResultSet res = sql.executeQuery();
        while (res.next()) {
            AddRelative.Relative rel = new AddRelative.Relative();
            rel.codEmp = res.getBigDecimal("CODEMP");
            rel.codFunc = res.getBigDecimal("CODFUNC");
            rel.nome = res.getString("NOME");
            // getInt and getFloat return 0 for SQL NULL under JDBC, so the int and float fields
            // never hold null, while the BigDecimal, Date and String fields keep null.
            rel.grauParent = res.getInt("GRAUPARENT");
            rel.dtNasc = res.getDate("DTNASC");
            rel.sexo = res.getString("SEXO");
            rel.cpf = res.getString("CPF");
            rel.dependIRF = res.getString("DEPENDIRF");
            rel.nomeMae = res.getString("NOMEMAE");
            rel.convenio = res.getString("CONVENIO");
            rel.salFam = res.getString("SALFAM");
            rel.pensionista = res.getString("PENSIONISTA");
            rel.percPensao = res.getFloat("PERCPENSAO");
            rel.vlrPensao = res.getFloat("VLRPENSAO");
            rel.sequencia = res.getBigDecimal("SEQUENCIA");
            rel.action = res.getString("ACTION");
            rel.semAtestado = res.getString("SEMATESTADO");

            // May be null or zero, which createPensionista treats as having no pensioner record
            // yet.
            rel.codFuncPens = res.getBigDecimal("CODFUNCPENS");

            rel.percentHomologNet = res.getFloat("PERCHOMOLOGNET");
            rel.percentHomologNetFGTS = res.getFloat("PERCHNETFGTS");
            rel.percentRepasse = res.getFloat("PERCREPASSEPENSIONISTA");
            rel.decnascvivo = res.getString("DNV");
            rel.depNacionalidade = res.getInt("NACIONALIDADE");
            rel.incapazTrab = res.getString("INCTRAB");
            rel.repasseSalFam = res.getString("REPSALPENSIONISTA");
            rel.adotivo = res.getString("ADOTIVO");
            rel.idadeEscolar = res.getString("IDADEESCOLAR");

            rel.dtLimitSalFam = res.getDate("DTLIMSALFAM");
            rel.dtLimitIRF = res.getDate("DTLIMIRF");

            rel.codCid = res.getBigDecimal("CODCID");
            rel.cartorio = res.getString("CARTORIO");
            rel.numReg = res.getString("NROREG");
            rel.numLivroReg = res.getString("NROLIVROREG");
            rel.numFolhaReg = res.getBigDecimal("NROFOLHAREG");
            rel.dtinicdepend = res.getDate("DTINICDEPEND");
            rel.dtfimdepend = res.getDate("DTFIMDEPEND");
            rel.motivoInicio = res.getBigDecimal("MOTIVOINICIO");
            rel.motivoFim = res.getBigDecimal("MOTIVOFIM");

            rel.codParc = res.getBigDecimal("CODPARC");

            rel.tipoPensao = res.getString("TIPOPENSAO");

            rel.auxCreche = res.getString("AUXCRE");
            rel.semAtestCreche = res.getString("SEMATESTCRECHE");
            rel.dtLimAuxCreche = res.getDate("DTLIMAUXCRE");

            relatives.add(rel);
        }

        res.close();
        NativeSql.releaseResources(sql);
        return relatives;
    }

    /**
     * Returns the next free dependent sequence for the employee. Example: MAX(SEQUENCIA) of 3
     * gives 4.
     */
    private BigDecimal getRelativesSequence(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT MAX(SEQUENCIA) AS LASTSEQ FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("CODFUNC", codFunc);
        BigDecimal sequencia = BigDecimal.ZERO;

        ResultSet res = sql.executeQuery();
        if (res.next()) {
            sequencia = res.getBigDecimal("LASTSEQ");
        }

        // MAX over no matching rows still returns one row whose value is NULL, so an employee
        // without dependents starts at 0 + 1 = 1.
        if (sequencia == null)
            sequencia = BigDecimal.ZERO;

        res.close();
        NativeSql.releaseResources(sql);
        return sequencia.add(BigDecimal.ONE);
    }

    /**
     * Any action other than C, U or D gives an empty string.
     */
    private String getQuery(AddRelative.Relative dpd) {
        if (dpd.isCreate())
            return insert();
        else if (dpd.isUpdate())
            return update();
        else if (dpd.isDelete())
            return delete();
        return "";
    }

    /**
     * Column and placeholder lists must stay in the same order and size; a new column needs both
     * an entry here and a matching setNamedParameter in persistRequest.
     */
    private String insert() {
        StringBuilder sql = new StringBuilder();

        sql.append("INSERT INTO TFPDPD (CODEMP, CODFUNC, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CPF, DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, SEQUENCIA, CODFUNCPENS, " +
                "DNV, ADOTIVO, NACIONALIDADE, INCTRAB, REPSALPENSIONISTA, PERCHOMOLOGNET, PERCHNETFGTS, PERCREPASSEPENSIONISTA, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR, SEMATESTADO, " +
                " TIPOPENSAO, CODPARC, CODCID, CARTORIO, NROREG, NROLIVROREG, NROFOLHAREG, DTINICDEPEND, DTFIMDEPEND, MOTIVOINICIO, MOTIVOFIM, " +
                " AUXCRE, DTLIMAUXCRE, SEMATESTCRECHE )");

        sql.append(" VALUES ");

        sql.append("(:CODEMP, :CODFUNC, :NOMEDEPEND, :GRAUPARENTESCO, :DTNASC, :SEXO, :CPF, :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :SEQUENCIA, " +
                ":CODFUNCPENS, :DNV, :ADOTIVO, :NACIONALIDADE, :INCTRAB, :REPSALPENSIONISTA, :PERCHOMOLOGNET, :PERCHNETFGTS, :PERCREPASSEPENSIONISTA, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR, :SEMATESTADO, " +
                " :TIPOPENSAO, :CODPARC, :CODCID, :CARTORIO, :NROREG, :NROLIVROREG, :NROFOLHAREG, :DTINICDEPEND, :DTFIMDEPEND, :MOTIVOINICIO, :MOTIVOFIM, " +
                " :AUXCRE, :DTLIMAUXCRE, :SEMATESTCRECHE )");

        return sql.toString();
    }

    /**
     * The row is located by CODEMP, CODFUNC and the dependent's stored SEQUENCIA, so updates never
     * touch the sequence itself or the employee keys.
     */
    private String update() {
        StringBuilder sql = new StringBuilder();

        sql.append("UPDATE TFPDPD SET NOMEDEPEND=:NOMEDEPEND, GRAUPARENTESCO=:GRAUPARENTESCO, DTNASC=:DTNASC, SEXO=:SEXO, CPF=:CPF, DEPENDIRF=:DEPENDIRF, ");
        sql.append("NOMEMAE=:NOMEMAE, CONVENIO=:CONVENIO, SALFAM=:SALFAM, PENSIONISTA=:PENSIONISTA, PERCPENSAO=:PERCPENSAO, VLRPENSAO=:VLRPENSAO, CODFUNCPENS=:CODFUNCPENS, ");
        sql.append("DNV = :DNV, ADOTIVO = :ADOTIVO, NACIONALIDADE = :NACIONALIDADE, INCTRAB = :INCTRAB, REPSALPENSIONISTA = :REPSALPENSIONISTA, ");
        sql.append("PERCHOMOLOGNET = :PERCHOMOLOGNET, PERCHNETFGTS = :PERCHNETFGTS, PERCREPASSEPENSIONISTA = :PERCREPASSEPENSIONISTA, ");
        sql.append("DTLIMIRF = :DTLIMIRF, DTLIMSALFAM = :DTLIMSALFAM, IDADEESCOLAR = :IDADEESCOLAR, SEMATESTADO = :SEMATESTADO, ");
        sql.append("TIPOPENSAO = :TIPOPENSAO, CODPARC = :CODPARC ,CODCID = :CODCID, CARTORIO = :CARTORIO, NROREG = :NROREG, NROLIVROREG = :NROLIVROREG, NROFOLHAREG = :NROFOLHAREG,  DTINICDEPEND = :DTINICDEPEND, DTFIMDEPEND = :DTFIMDEPEND, MOTIVOINICIO = :MOTIVOINICIO, MOTIVOFIM = :MOTIVOFIM, ");
        sql.append("AUXCRE = :AUXCRE, DTLIMAUXCRE = :DTLIMAUXCRE, SEMATESTCRECHE =:SEMATESTCRECHE ");
        sql.append(" WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA");

        return sql.toString();
    }

    // Removal keeps the row and only clears the IRF and family allowance flags
    private String delete() {
        return "UPDATE TFPDPD SET DEPENDIRF='N', SALFAM='N' WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA";
    }

    /**
     * One dependent row of the request, filled column by column in getRelatives and consumed by
     * persistRequest, createPensionista and rejectRequest.
     */
    private static class Relative {
        public BigDecimal codEmp;
        public BigDecimal codFunc;
        public BigDecimal codFuncPens;
        public String nome;
        public int grauParent;
        public Date dtNasc;
        public String sexo;
        public String cpf;
        public String dependIRF;
        public String nomeMae;
        public String convenio;
        public String pensionista;
        public String salFam;
        public String semAtestado;
        public float percPensao;
        public float vlrPensao;
        public float percentHomologNet;
        public float percentHomologNetFGTS;
        public float percentRepasse;
        public String decnascvivo;
        public int depNacionalidade;
        public String incapazTrab;
        public String repasseSalFam;
        public String adotivo;
        public BigDecimal sequencia;
        public String idadeEscolar;
        public Date dtLimitIRF;
        public Date dtLimitSalFam;
        /**
         * Holds the action code read from the ACTION column; C, U and D map to create, update and
         * delete, and the tests are case-sensitive.
         */
        public String action;

        public BigDecimal codCid;
        public String cartorio;
        public String numReg;
        public String numLivroReg;
        public BigDecimal numFolhaReg;
        public Date dtinicdepend;
        public Date dtfimdepend;
        public BigDecimal motivoInicio;
        public BigDecimal motivoFim;

        public BigDecimal codParc;

        public String tipoPensao;

        public String auxCreche;
        public String semAtestCreche;
        public Date dtLimAuxCreche;


        public Relative() {
        }

        public boolean isCreate() {
            return "C".equals(this.action);
        }

        public boolean isUpdate() {
            return "U".equals(this.action);
        }

        public boolean isDelete() {
            return "D".equals(this.action);
        }

        /**
         * Only the exact value "S" marks a pensioner; null or any other value leaves
         * createPensionista uncalled.
         */
        public boolean isPensionista() {
            return "S".equals(this.pensionista);
        }
    }

    /**
     * Writes nothing to the database; it only loads the dependents to address one notification per
     * dependent, and an empty request throws IndexOutOfBoundsException at get(0).
     */
    @Override
    public void rejectRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);


            List<AddRelative.Relative> relatives = this.getRelatives(jdbc, reqID);
            BigDecimal codEmp = relatives.get(0).codEmp;
            BigDecimal codFunc = relatives.get(0).codFunc;

            // Counts notifications actually sent, which selects the wording below.
            int count = 0;
            for (AddRelative.Relative dpd : relatives) {
                try {

                    String msgTriste = "Eita...[incomodado] como vou te falar isso [sad]";
                    String tambem = "";
                    // Only the first successful message uses the opening phrase; later ones switch
                    // to a different opening and append "também". count rises only after a send
                    // succeeds, so if the first send fails, the second dependent still gets the
                    // first-message wording.
                    if (count > 0) {
                        msgTriste = "Nossa...[duvida] mais uma? [sad]";
                        tambem = " também";
                    }

                    LambdaHelper.sendTelegramNotification(codEmp, codFunc, msgTriste + " Infelizmente, sua requisição de <b>Inclusão de Dependente </b>" +
                            "para " + "<b>" + dpd.nome + "</b> foi <b>negada</b> " + tambem + " [sad][dependente] ");
                    count++;

                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the JDBC session and the JapeSession handle on every exit path.
            jdbc.closeSession();
            JapeSession.close(hnd);
        }

    }

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {

    }

    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions){
        // A null options object leaves dtAlter as it was, so a value set earlier on this instance
        // remains in effect.
        if(persistenceOptions != null){
            this.dtAlter = JsonUtils.getTimestamp(persistenceOptions, "dtAlter");
        }
    }
}
