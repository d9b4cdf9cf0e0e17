/*
 * Manages payroll formulas stored in TFPNEWFORM. It creates and validates single formulas, runs a
 * job that copies customer rows from TFPFOR and rebuilds the formula manager, and syncs with a
 * remote repository whose allFormulas.json holds the standard set. Database work goes through
 * FormulasRepository or through JdbcWrapper sessions opened inside each method, with NativeSql
 * statements released in finally blocks. Publishing sends one action per formula file plus an
 * update of allFormulas.json in a single request, and importing reads allFormulas.json back to
 * create or overwrite local rows. hasAtualizacaoDisponivel compares the repository's latest commit
 * time with the newest local change date.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.f1.core.FormulaInterpreter;
import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.CipheredFolhaFormula;
import br.com.meldaria.pes.model.folha.FormulaFolhaContentDto;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.requestmanagement.PayrollRequestManager;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.FormulasRepository;
import br.com.meldaria.pes.model.requests.RepositorioFormulasFolhaGit;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FormulasHelper {

    private RepositorioFormulasFolhaGit repoFormFolhaGit;
    private FormulasRepository formulasRepository;
    private Gson gsonBuilder;


    /**
     * Delegates with nulls, which the two-argument constructor replaces with default repository
     * instances.
     */
    public FormulasHelper() {
        this(null, null);
    }

    /**
     * Either argument may be null; a fresh default is created in its place, so callers can pass
     * only the collaborator they want to substitute.
     */
    public FormulasHelper(FormulasRepository formulasRepository, RepositorioFormulasFolhaGit repoFormFolhaGit) {
        this.formulasRepository = formulasRepository == null ? new FormulasRepository() : formulasRepository;
        this.repoFormFolhaGit = repoFormFolhaGit == null ? new RepositorioFormulasFolhaGit() : repoFormFolhaGit;
        this.gsonBuilder = new GsonBuilder().disableHtmlEscaping().create();

    }

    /**
     * Opens its own session, closed in finally even when the insert fails. The generated or
     * checked code is returned as "pseudoCodForm" in a success object.
     */
    public JsonObject criarFormula(CipheredFolhaFormula formula) throws Exception {

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // With no code, a new one is taken from FolhaUtils.getNextAvailableId over
            // TFPNEWFORM.PSEUDOCODFORM. With a code given, for example 15, the method stops with
            // an error when existeFormula finds 15, rather than overwriting the row.
            if (formula.getPseudoCodForm() == null) {
                formula.setPseudoCodForm(FolhaUtils.getNextAvailableId(jdbc, "TFPNEWFORM", "PSEUDOCODFORM"));
            } else {
                if (existeFormula(jdbc, formula.getPseudoCodForm()))
                    throw new Exception("Já existe uma fórmula com o código informado, favor alterar ou deixar o campo em branco.");
            }

            formulasRepository.criarFormula(formula, false);
            JsonObject resultJson = FolhaReturnObject.createSuccessReturnObject();
            resultJson.addProperty("pseudoCodForm", formula.getPseudoCodForm());
            return resultJson;
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * StringUtils.isEmpty treats both null and "" as empty, but a whitespace-only value such as "
     * " passes. The code is required only when editing, since criarFormula generates one when it
     * is absent.
     */
    public void validaCamposVazioFormula(CipheredFolhaFormula formulaFolha, boolean isEditing) throws Exception {
        if (StringUtils.isEmpty(formulaFolha.getFormulaAsString()))
            throw new IllegalArgumentException("Fórmula está vazia!");

        if (StringUtils.isEmpty(formulaFolha.getDescrForm()))
            throw new IllegalArgumentException("Descrição da fórmula está vazia!");

        if (isEditing && formulaFolha.getPseudoCodForm() == null)
            throw new IllegalArgumentException("Código da fórmula não informado!");

    }

    /**
     * Runs its stages strictly in sequence: ensure the original encrypted events table, make sure
     * package 0 exists, copy TFPFOR rows, refresh the formula manager, then touch
     * PayrollRequestManager. Each worker thread is joined before the next starts, and a failure
     * inside a thread is only printed, so later stages still run.
     */
    public void compilaFormulasJob() throws Exception {
        JdbcWrapper jdbcEve = null;
        try {
            jdbcEve = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcEve.openSession();
            // Errors here are printed and swallowed, so a missing table does not stop the formula
            // copy below.
            if (!EventosHelper.existeCripto(jdbcEve)) {
                EventosHelper.criarTabelaOriginalCripto(jdbcEve);
            }
        } catch (Exception e) {
            System.err.println("Erro ao criar tabela original de eventos.");
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbcEve);

        }


        // validateGroup is a field Thread, and a Java Thread can be started only once, so this job
        // can run a single time per FormulasHelper instance; a second call throws
        // IllegalThreadStateException. It must finish before the copy because every copied formula
        // is inserted with PKG 0.
        validateGroup.start();
        validateGroup.join();

        Thread formulaCreator = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses its own JdbcWrapper, separate from the session closed above; resources are
                // closed in the finally block.
                JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = null;
                NativeSql dropSql = null;
                NativeSql updSql = null;
                ResultSet rs = null;
                ResultSet rsDropSql = null;
                try {
                    JdbcWrapperFolha.openSession(jdbc);
                    sql = new NativeSql(jdbc);
                    // Copies every non-Meldaria row of TFPFOR (MELDARIA = 'N') into TFPNEWFORM,
                    // keeping CODFORM as both CODFORM and PSEUDOCODFORM.
                    sql.appendSql("SELECT * FROM TFPFOR WHERE MELDARIA = 'N' ORDER BY CODFORM");
                    rs = sql.executeQuery();
                    ArrayList<CipheredFolhaFormula> formulas = new ArrayList<>();
                    CipheredFolhaFormula cff = null;

                    System.out.println("Iniciando adição de fórmulas...");
                    while (rs.next()) {
                        cff = new CipheredFolhaFormula();
                        cff.setPseudoCodForm(rs.getLong("CODFORM"));
                        cff.setDescrForm(rs.getString("DESCRFORM"));
                        cff.setFormula(rs.getString("FORMULA"));
                        cff.setIndice(rs.getString("CODFORMIND"));
                        cff.setMeldaria(rs.getString("MELDARIA"));
                        cff.setCodUsu(rs.getBigDecimal("CODUSU"));
                        // Copied formulas are all assigned package 0, the row validateGroup
                        // ensures exists.
                        cff.setPkg(0L);
                        formulas.add(cff);
                        System.out.println("Fórmula: " + rs.getString("DESCRFORM") + " Adicionada");
                    }
                    // Reuses the same NativeSql for the insert once the select rows are fully read
                    // into the list.
                    sql.resetSqlBuf();

                    sql.appendSql("INSERT INTO TFPNEWFORM(CODFORM, PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE, PKG, SAL, CODUSU)");
                    // PSEUDOCODFORM is bound to both CODFORM and PSEUDOCODFORM, so a TFPFOR row
                    // with CODFORM 42 becomes TFPNEWFORM row 42/42. SAL receives the MELDARIA
                    // value, which the select limits to 'N'.
                    sql.appendSql(" VALUES (:PSEUDOCODFORM,:PSEUDOCODFORM,:DESCRFORM,converttoimage(:FORMULA),converttoimage(:INDICE),:PKG, :SAL, :CODUSU)");

                    // Keeps the prepared insert between loop iterations, since only the parameter
                    // values change.
                    sql.setReuseStatements(true);
                    boolean jaExiste;

                    for (CipheredFolhaFormula ffc : formulas) {
                        BigDecimal codForm = ffc.getPseudoCodForm();
                        // The lookup runs on the same session as the inserts, so a code inserted
                        // earlier in this loop is already seen as existing.
                        jaExiste = existeFormula(jdbc, codForm);
                        if (!jaExiste) {
                            sql.setNamedParameter("PSEUDOCODFORM", ffc.getPseudoCodForm());
                            sql.setNamedParameter("DESCRFORM", ffc.getDescrForm());
                            sql.setNamedParameter("FORMULA", ffc.getFormula());
                            sql.setNamedParameter("INDICE", ffc.getIndice());
                            sql.setNamedParameter("PKG", ffc.getPkg());
                            sql.setNamedParameter("SAL", ffc.getMeldaria());
                            sql.setNamedParameter("CODUSU", ffc.getCodUsu());

                            if (sql.executeUpdate()) {
                                System.out.println("Fórmula: " + ffc.getPseudoCodForm() + " inserida na TFPNEWFORM com sucesso!");
                            } else {
                                System.out.println("Falha ao inserir a fórmula: " + ffc.getPseudoCodForm() + " na TFPNEWFORM!");
                            }
                        } else {
                            // Existing codes are rewritten in place by PSEUDOCODFORM; CODUSU is
                            // not part of this update.
                            updSql = new NativeSql(jdbc);
                            updSql.appendSql("UPDATE TFPNEWFORM SET");
                            updSql.appendSql(" PSEUDOCODFORM =:PSEUDOCODFORM,");
                            updSql.appendSql(" DESCRFORM =:DESCRFORM,");
                            updSql.appendSql(" FORMULA = converttoimage(:FORMULA),");
                            updSql.appendSql(" INDICE = converttoimage(:INDICE),");
                            updSql.appendSql(" PKG =:PKG,");
                            updSql.appendSql(" SAL =:SAL");
                            updSql.appendSql(" WHERE PSEUDOCODFORM = :PSEUDOCODFORM");

                            updSql.setNamedParameter("PSEUDOCODFORM", ffc.getPseudoCodForm());
                            updSql.setNamedParameter("DESCRFORM", ffc.getDescrForm());
                            updSql.setNamedParameter("FORMULA", ffc.getFormula());
                            updSql.setNamedParameter("INDICE", ffc.getIndice());
                            updSql.setNamedParameter("PKG", ffc.getPkg());
                            updSql.setNamedParameter("SAL", ffc.getMeldaria());

                            if (updSql.executeUpdate()) {
                                System.out.println("Fórmula: " + ffc.getPseudoCodForm() + " atualizada na TFPNEWFORM com sucesso!");
                            } else {
                                System.out.println("Falha ao atualizar a fórmula: " + ffc.getPseudoCodForm() + " na TFPNEWFORM!");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        DBUtils.closeConnections(rs, sql, jdbc);
                        DBUtils.closeConnections(rsDropSql, dropSql);
                        DBUtils.closeConnections(updSql);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }
        });

        formulaCreator.start();
        formulaCreator.join();


        // getInstance is called first; refreshInstance runs only when that instance reports
        // hasInitialize, otherwise nothing is rebuilt here.
        Thread formulaCompilation = new Thread(new Runnable() {
            @Override
            public void run() {
                PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();
                if (pfm.hasInitialize) {
                    PayrollFormulaManager.refreshInstance();
                }
                // Drops the local reference only; the singleton itself stays held by
                // PayrollFormulaManager.
                pfm = null;
            }
        });

        formulaCompilation.start();
        formulaCompilation.join();

        // Called for its side effect of obtaining the singleton after formulas are in place; the
        // result is not used.
        PayrollRequestManager.getInstance();
    }

    /**
     * Created with each FormulasHelper instance but started only by compilaFormulasJob.
     */
    private Thread validateGroup = new Thread(new Runnable() {
        @Override
        public void run() {
            JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = null;
            ResultSet rs = null;
            try {
                JdbcWrapperFolha.openSession(jdbc);
                sql = new NativeSql(jdbc);

                sql.appendSql("SELECT * FROM TFPPKGFORM WHERE CODPKG=0");
                rs = sql.executeQuery();
                // isBeforeFirst is false on an empty result, meaning no package with code 0 yet,
                // so the fixed row is inserted.
                if (!rs.isBeforeFirst()) {
                    sql.resetSqlBuf();
                    sql.appendSql("INSERT INTO TFPPKGFORM (CODPKG, RAIZCNPJ, FINALCNPJ, DESCRPKG) VALUES (0,'00000000','000000','SNK-GERAL')");
                    if (!sql.executeUpdate()) {
                        // The error is registered through SKError and thrown, but the catch below
                        // only prints it, so the caller's join still returns normally.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01411", new Exception("Erro ao inserir pacote de formulas"));
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    rs = null;
                }
                JdbcWrapper.closeSession(jdbc);
            }
        }
    });

    /**
     * Returns true only when the first row matching PSEUDOCODFORM has a non-null CODFORM. The
     * caller owns the session; only the statement and result set are closed here, and query errors
     * are rethrown.
     */
    private boolean existeFormula(JdbcWrapper jdbc, BigDecimal codForm) throws Exception {
        String query = "SELECT CODFORM FROM TFPNEWFORM WHERE PSEUDOCODFORM=:CODFORM";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODFORM", codForm);
            rs = sql.executeQuery();

            if (!rs.next())
                return false;

            BigDecimal aux = rs.getBigDecimal("CODFORM");
            if (aux == null)
                return false;

            return true;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Clears the formula link on every TFPEVE row pointing at code 0. The caller's session stays
     * open and is the caller's to close, and the update count is ignored.
     */
    public void desvincularFormulasZero(JdbcWrapper jdbc) throws Exception {
        String query = "UPDATE TFPEVE SET CODFORM = NULL WHERE CODFORM = 0";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Fire-and-forget: the thread is started but not joined, so callers return before compilation
     * ends.
     */
    public static void refreshFormulas() {
        Thread formulaCompilation = new Thread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the manager before compiling, so the loop sees the current formula set.
                PayrollFormulaManager.refreshInstance();
                FormulaInterpreter interpreter = new FormulaInterpreter("TesteFormulas");

                for (IFormulaProvider.Formula f : PayrollFormulaManager.getInstance().getFormulas()) {
                    try {
                        // Each formula compiles independently; an error is printed and the loop
                        // moves on, so one bad formula does not block the rest.
                        interpreter.compileScript(f);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        });
        formulaCompilation.start();
    }

    /**
     * Syncs local formulas with allFormulas.json in the repository. Unknown codes are created.
     * Known codes are overwritten only when they differ and the local row is marked Meldaria "S",
     * so customer-edited ("N") formulas are kept.
     */
    public void atualizarFormulasPadrao() throws Exception {

        // The file is expected to be an object whose "formulas" array holds entries keyed by
        // "pseudoCodform".
        String allFormulas = repoFormFolhaGit.buscarConteudoArquivo("allFormulas.json");

        JsonArray formulasRepositorio = JsonUtils.convertStringToJsonObject(allFormulas).getAsJsonArray("formulas");

        Type listType = new TypeToken<ArrayList<FormulaFolhaContentDto>>() {
        }.getType();
        List<FormulaFolhaContentDto> formulaFolhaRepositorio = new Gson().fromJson(formulasRepositorio, listType);
        List<BigDecimal> jsonPksToListBigDecimal = FolhaUtils.jsonSinglePksToBigDecimalList(formulasRepositorio, "pseudoCodform");
        // Fetches only local rows whose codes appear in the file, so the nested loop matches
        // against that subset.
        List<FormulaFolhaContentDto> formulaFolhaLocal = formulasRepository.getFormulasByPk(jsonPksToListBigDecimal);

        for (FormulaFolhaContentDto formulaRepositorio : formulaFolhaRepositorio) {
            boolean isNew = true;

            for (FormulaFolhaContentDto formulaLocal : formulaFolhaLocal) {
                // Codes are compared with compareTo, so values such as 7 and 7.0 count as the same
                // formula, where BigDecimal.equals would treat them as different.
                if (formulaRepositorio.getPseudoCodform().compareTo(formulaLocal.getPseudoCodform()) != 0)
                    continue;

                if (!formulaRepositorio.equals(formulaLocal) && "S".equals(formulaLocal.getMeldaria())) {
                    CipheredFolhaFormula cipheredFormula = formulaDtoToCipheredFormula(formulaRepositorio);
                    formulasRepository.atualizarFormula(cipheredFormula, true);
                }

                isNew = false;
                break;
            }

            // For example, a file entry 7 with no local row 7 is created; a local row 7 marked "N"
            // is matched but left untouched.
            if (isNew) {
                CipheredFolhaFormula cipheredFormula = formulaDtoToCipheredFormula(formulaRepositorio);
                formulasRepository.criarFormula(cipheredFormula, true);
            }

        }
    }

    /**
     * Formulas from the repository are always stored as Meldaria "S" with user 0 and the current
     * change date.
     */
    private CipheredFolhaFormula formulaDtoToCipheredFormula(FormulaFolhaContentDto formulaRepositorio) throws FolhaEncrypterException {
        CipheredFolhaFormula cipheredFormula = new CipheredFolhaFormula();
        cipheredFormula.setPseudoCodForm(formulaRepositorio.getPseudoCodform());
        cipheredFormula.setCodForm(formulaRepositorio.getCodForm());
        cipheredFormula.setDescrForm(formulaRepositorio.getDescrForm());
        cipheredFormula.setFormula(formulaRepositorio.getFormula());
        cipheredFormula.setIndice(formulaRepositorio.getIndice());
        cipheredFormula.setDtAlter(TimeUtils.getNow());
        cipheredFormula.setMeldaria("S");
        cipheredFormula.setCodUsu(BigDecimal.ZERO);
        return cipheredFormula;
    }

    /**
     * Reads the uppercase keys DESCRFORM, PSEUDOCODFORM, FORMULA and INDICE; CODFORM is not set
     * here. The user id comes from AuthenticationInfo.getCurrent(), so a current authenticated
     * user is required.
     */
    public CipheredFolhaFormula formulaJsonToCipheredFormula(JsonObject formulaData, boolean isMeldaria) throws FolhaEncrypterException {
        CipheredFolhaFormula formulaFolha = new CipheredFolhaFormula();
        formulaFolha.setDescrForm(JsonUtils.getString(formulaData, "DESCRFORM"));
        formulaFolha.setPseudoCodForm(JsonUtils.getBigDecimal(formulaData, "PSEUDOCODFORM"));
        formulaFolha.setFormula(JsonUtils.getString(formulaData, "FORMULA"));
        formulaFolha.setIndice(JsonUtils.getString(formulaData, "INDICE"));
        formulaFolha.setDtAlter(TimeUtils.getNow());
        formulaFolha.setMeldaria(isMeldaria ? "S" : "N");
        formulaFolha.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
        return formulaFolha;
    }

    /**
     * Builds one commit on branch "master": first a create or update action per formula file, then
     * the update of allFormulas.json. The file listing fetched here only decides create versus
     * update, while the main action reads the current allFormulas.json content itself.
     */
    public void publicarFormulasPadrao(String token, String justificativa, List<BigDecimal> pksFormulas) throws Exception {
        JsonObject jsonPublicacao = new JsonObject();
        JsonArray actions = new JsonArray();
        List<FormulaFolhaContentDto> formulasPublicacao = formulasRepository.getFormulasByPk(pksFormulas);
        JsonArray formulasRepositorio = repoFormFolhaGit.buscarListaArquivos();

        jsonPublicacao.addProperty("branch", "master");
        jsonPublicacao.addProperty("commit_message", repoFormFolhaGit.getMessageCommit(justificativa));

        geraActionsArquivosDePublicacao(actions, formulasPublicacao, formulasRepositorio);
        geraActionPrincipalDePublicacao(actions, formulasPublicacao);

        jsonPublicacao.add("actions", actions);

        repoFormFolhaGit.publicarArquivos(token, new Gson().toJson(jsonPublicacao));
    }

    /**
     * Merges the published formulas into the current allFormulas.json and adds one "update" action
     * carrying the whole rewritten file.
     */
    private void geraActionPrincipalDePublicacao(JsonArray actions, List<FormulaFolhaContentDto> formulasPublicacao) throws Exception {
        JsonObject formulasProntasPublicacao;
        JsonObject jsonRepositorio;
        String allFormulas = repoFormFolhaGit.buscarConteudoArquivo("allFormulas.json");
        JsonArray formulasRepositorio = JsonUtils.convertStringToJsonObject(allFormulas).getAsJsonArray("formulas");
        JsonArray newFormulasPublicacao = new JsonArray();
        JsonObject actionObject = new JsonObject();
        actionObject.addProperty("action", "update");
        actionObject.addProperty("file_path", "allFormulas.json");
        BigDecimal codFormPublicacao;

        for (FormulaFolhaContentDto formula : formulasPublicacao) {
            boolean isNew = true;
            codFormPublicacao = formula.getPseudoCodform();

            // Repository entries are edited in place, so the rewritten array keeps the original
            // order and the file's other fields.
            for (JsonElement element : formulasRepositorio) {
                jsonRepositorio = element.getAsJsonObject();
                BigDecimal codFormRepositorio = JsonUtils.getBigDecimal(jsonRepositorio, "pseudoCodform");

                if (codFormPublicacao.compareTo(codFormRepositorio) != 0)
                    continue;

                // Only description, formula and index are refreshed on an existing entry; its code
                // and other properties stay as in the file.
                jsonRepositorio.addProperty("descrForm", formula.getDescrForm());
                jsonRepositorio.addProperty("formula", formula.getFormula());
                jsonRepositorio.addProperty("indice", formula.getIndice());

                isNew = false;
                break;
            }

            // For example, publishing codes 5 and 12 when the file holds only 5 updates entry 5 in
            // place and appends a serialized entry for 12.
            if (isNew) {
                String jsonString = gsonBuilder.toJson(formula);
                newFormulasPublicacao.add(JsonUtils.parserString(jsonString));
            }

        }

        // New entries are appended after the loop, so the inner search never compares against
        // formulas added in this same run.
        formulasRepositorio.addAll(newFormulasPublicacao);

        formulasProntasPublicacao = new JsonObject();
        formulasProntasPublicacao.add("formulas", formulasRepositorio);

        actionObject.addProperty("content", gsonBuilder.toJson(formulasProntasPublicacao));


        actions.add(actionObject);
    }

    /**
     * The file name is the code's BigDecimal string plus ".json", so code 12 becomes "12.json".
     * The action is "update" when a listing entry's "name" matches, otherwise "create".
     */
    private void geraActionsArquivosDePublicacao(JsonArray actions, List<FormulaFolhaContentDto> formulasPublicacao, JsonArray formulasRepositorio) {
        for (FormulaFolhaContentDto formula : formulasPublicacao) {
            JsonObject actionObject = new JsonObject();
            boolean isUpdate = false;
            String nomeArquivo = formula.getPseudoCodform() + ".json";
            actionObject.addProperty("file_path", nomeArquivo);
            actionObject.addProperty("content", gsonBuilder.toJson(formula));

            for (JsonElement element : formulasRepositorio) {
                if (nomeArquivo.equals(JsonUtils.getString(element.getAsJsonObject(), "name"))) {
                    isUpdate = true;
                    break;
                }
            }

            actionObject.addProperty("action", isUpdate ? "update" : "create");

            actions.add(actionObject);
        }
    }

    /**
     * Returns true when no local change date exists, or when the newest commit by author "global"
     * is later than that date.
     */
    public boolean hasAtualizacaoDisponivel() throws Exception {
        JsonArray responseArray;
        JsonObject jsonObject;
        String response = repoFormFolhaGit.ultimaPublicacao();
        responseArray = JsonUtils.convertStringToJsonArray(response);

        // Fallback used when no commit by "global" appears in the response; with a local date
        // present, the result is then false unless that date is earlier still.
        Timestamp dtUltimoCommit = TimeUtils.encodeDate(1900, 1, 1);

        for (JsonElement jsonElement : responseArray) {
            jsonObject = jsonElement.getAsJsonObject();

            // Stops at the first matching entry, so this relies on the response listing the newest
            // commits first.
            if ("global".equals(JsonUtils.getString(jsonObject, "author_name"))) {
                String createAt = JsonUtils.getString(jsonObject, "created_at");
                dtUltimoCommit = convertStringtoDateTime(createAt);
                break;
            }
        }

        Timestamp ultimaAtualizacao = formulasRepository.getMaiorDtAtualizacao();

        return ultimaAtualizacao == null || dtUltimoCommit.after(ultimaAtualizacao);
    }

    private Timestamp convertStringtoDateTime(String value) throws ParseException {
        // The XXX pattern accepts ISO offsets such as "Z" or "+03:00". A value without
        // milliseconds fails to parse and throws ParseException to the caller.
        SimpleDateFormat dateFormatJs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        Date date = dateFormatJs.parse(value);
        return new Timestamp(date.getTime());
    }
}
