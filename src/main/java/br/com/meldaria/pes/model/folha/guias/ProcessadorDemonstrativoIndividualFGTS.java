/*
 * Builds an individual FGTS statement as JSON by evaluating one formula per configured field
 * against named data providers. The constructor copies the parameters, makes a ContextoFolha
 * current, creates the formula interpreter and computes the last day of the reference month.
 * initialize then opens the sessions, loads the event lists and prepares the main queries.
 * criarCampos registers the field formulas, processa registers the Campos, Empresa, Variaveis,
 * Eventos and VlrEncargos providers and evaluates each field, and destroy releases the queries and
 * sessions. processa depends on both initialize and criarCampos having run first.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class ProcessadorDemonstrativoIndividualFGTS {

    /**
     * Both are set by initialize and closed by destroy.
     */
    private JapeSession.SessionHandle hnd = null;
    private JdbcWrapper jdbc = null;

    /**
     * When false, event list 5 is not loaded and the ImpMesAnt variable is "N".
     */
    private boolean imprimirMesAnterior;

    private boolean dissidio;

    /**
     * Event lists filled by carregarEventos and exposed to formulas through the Eventos provider.
     * A list stays null if its load is skipped or fails.
     */
    private String gloBaseGRRFMesAnt;
    private String gloBaseGRRFMes;
    private String gloBaseGRRFIndeni;
    private String gloEveMultaFGTS;
    private String gloEveSdoFinsResc;

    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private String tipoFolha;
    private Timestamp referencia;
    private Timestamp fimReferencia;
    private BigDecimal saldoFGTS;
    private BigDecimal tipoAvisoPrevio;
    /**
     * Any of these amounts that is null is exposed to formulas as zero by criarVariaveis.
     */
    private BigDecimal vlrEncargoMesAnterior;
    private BigDecimal vlrEncargoMesAtual;
    private BigDecimal vlrEncargoIndeniz;
    private BigDecimal vlrEncargoMulta;
    private BigDecimal vlrJAMMesAnterior;
    private BigDecimal vlrJAMMesAtual;
    private BigDecimal vlrJAMIndeniz;
    private BigDecimal vlrJAMMulta;

    private ContextoFolha ctxFolha;
    private FormulaInterpreterFolha formulaInterpreterFolha;
    /**
     * Maps a field's index in campos to the formula id returned by GPSFormulaManager. Only fields
     * with a non-blank value have an entry.
     */
    private Map<Integer, String> formulasList;
    private JsonArray campos;
    /**
     * Exposed to formulas under the provider names Variaveis, Eventos and VlrEncargos.
     */
    private final HashMapComplexTypeProvider variaveis = new HashMapComplexTypeProvider();
    private final HashMapComplexTypeProvider eventos = new HashMapComplexTypeProvider();
    private final HashMapComplexTypeProvider VlrEncargos = new HashMapComplexTypeProvider();

    private NativeSql queCampos;
    private NativeSql queEmpresa;
    private NativeSql queTGFPAR;
    private NativeSql quelTFPAfaC;
    private NativeSql quelTFPAfaF;
    private NativeSql queCenCus;

    /**
     * A CachedRowSetImpl keeps the first row in memory, so updateString can add derived columns
     * before the formulas read them.
     */
    private CachedRowSetImpl rsCampos = null;
    private ResultSet rsEmpresa;
    private ResultSet rsTGFPAR;
    private ResultSet rslTFPAfaC;
    private ResultSet rslTFPAfaF;
    private ResultSet rsCenCus;

    /**
     * Used only to timestamp the log lines.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Replaces the TOMADOR_ORACLE or TOMADOR_SQL placeholder. When CODPARC is -1 it yields 0.
     * Otherwise it picks the TFPTOM partner whose DTINICIO is the latest on or before DATFIM and
     * whose period is still open or ends on or after REFERENCIA, and gives 0 when none is found.
     */
    private final String strTomador = "CASE WHEN :CODPARC = -1 THEN 0 "
            + "ELSE nullvalue((SELECT T.CODPARC FROM TFPTOM T WHERE T.CODEMP = F.CODEMP AND T.CODFUNC = F.CODFUNC AND T.DTINICIO = "
            + "(SELECT MAX(T1.DTINICIO) FROM TFPTOM T1 "
            + "     WHERE T1.CODEMP = T.CODEMP "
            + "     AND T1.CODFUNC = T.CODFUNC "
            + "     AND T1.DTINICIO <= :DATFIM "
            + "     AND (T1.DTFIM IS NULL OR T1.DTFIM >= :REFERENCIA))),0) END";

    /**
     * All inputs come from params and are never read again after this point, so later changes to
     * params have no effect.
     */
    public ProcessadorDemonstrativoIndividualFGTS(GuiaParams params) {
        this.imprimirMesAnterior = params.imprimirMesAnterior;
        this.codEmp = params.codEmpFGTS;
        this.codFunc = params.codFuncFGTS;
        this.tipoFolha = params.tipoFolhaFGTS;
        this.referencia = params.referenciaFGTS;
        this.saldoFGTS = params.saldoFGTS;
        this.dissidio = params.dissidio;
        this.tipoAvisoPrevio = params.tipoAvisoPrevio;
        this.vlrEncargoMesAnterior = params.vlrEncargosMMesAnteriorResc;
        this.vlrEncargoMesAtual = params.vlrEncargosMesResc;
        this.vlrEncargoIndeniz = params.vlrEncargosAvPrevIndenizado;
        this.vlrEncargoMulta = params.vlrEncargosMultaResc;
        this.vlrJAMMesAnterior = params.vlrJAMMesAnteriorResc;
        this.vlrJAMMesAtual = params.vlrJAMMesResc;
        this.vlrJAMIndeniz = params.vlrJAMAvPrevIndenizado;
        this.vlrJAMMulta = params.vlrJAMMultaResc;
        this.ctxFolha = new ContextoFolha();
        // The context is made current before the interpreter is taken from it and given the
        // BibliotecaFolha static methods that formulas can call.
        this.ctxFolha.makeCurrent();
        this.ctxFolha.iniLisFB();
        this.formulasList = new HashMap<>();
        this.formulaInterpreterFolha = ctxFolha.getFormulaInterpreterFolha(false);
        this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
        // The last day of referencia's month is combined with its month and year into a
        // day/month/year string and parsed back. The result is the DATFIM bound for queCampos.
        int ultimoDia = TimeUtils.getLastDayOfMonth(referencia);
        this.fimReferencia = TimeUtils.buildTimestamp(
                ultimoDia + "/" + TimeUtils.getMonth(referencia) + '/' + TimeUtils.getYear(referencia));
    }

    /**
     * The providers must be registered before any formula runs, and criarVariaveis must fill the
     * maps before they are registered. These calls sit outside the try, so their exceptions
     * propagate without the completion log line.
     */
    public JsonObject processa() throws Exception {
        JsonObject demonstrativo = new JsonObject();
        criarVariaveis();
        setProviderCampos();
        setProviderEmpresa();
        setProviderVariaveis();
        setProviderEventos();
        setProviderEncargos();

        JsonArray camposCalculados = new JsonArray();

        try {
            System.out.println("[Demonstrativo FGTS] Processamento iniciado " + sdf.format(TimeUtils.getNow()));
            // campos is null unless criarCampos received a non-null array, and in that case the
            // result holds an empty camposCalculados.
            if (campos != null) {
                for (int i = 0; i < campos.size(); i++) {
                    JsonObject field = campos.get(i).getAsJsonObject();
                    Object result = null;
                    // A field without a formula entry ends up with the value "".
                    if (formulasList.containsKey(i)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(formulasList.get(i));
                    }
                    if (result == null) {
                        result = "";
                    } else if ("null null".equals(result)) {
                        result = "";
                    }
                    JsonObject val = new JsonObject();
                    String label = JsonUtils.getString(field, "label");
                    val.addProperty("label", label);
                    val.addProperty("value", result.toString());
                    // The first two characters of the label are the field code. A label shorter
                    // than two characters makes substring throw, and processa then fails with
                    // that exception.
                    val.addProperty("campo", label.substring(0,2));
                    camposCalculados.add(val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // This also runs when an exception is rethrown, but the exception still propagates and
            // demonstrativo is not returned.
            demonstrativo.add("camposCalculados", camposCalculados);
            System.out.println("[Demonstrativo FGTS] Processamento concluido " + sdf.format(TimeUtils.getNow()));
        }

        return demonstrativo;
    }

    /**
     * Exceptions are printed and not rethrown, so a failure here only shows up later, when
     * processa uses queries or sessions that were never set.
     */
    public void initialize() throws FalhaAoInicializarProcessadorGuiaException {
        try {
            System.out.println("[Demonstrativo FGTS] preparando para geração " + sdf.format(TimeUtils.getNow()));
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // The event lists are loaded through the payroll session opened just above.
            carregarEventos();
            prepararQuerys();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and swallowed here too, which leaves queEmpresa null if any earlier
     * step failed.
     */
    private void prepararQuerys()  throws Exception {
        try {
            queCampos = this.getNativeSql("queCampos");
            queCampos.setNamedParameter("REFERENCIA", referencia);
            // CODPARC is 0, not -1, so the tomador expression always takes its TFPTOM lookup
            // branch.
            queCampos.setNamedParameter("CODPARC", BigDecimal.valueOf(0));
            queCampos.setNamedParameter("DATFIM", fimReferencia);
            // The employer and employee codes are written into the SQL text through
            // BigDecimal.toString rather than bound as parameters.
            replaceQuery(queCampos,"/* FILTRO EMPRESA FUNCIONARIO */"," AND EMP.CODEMP = "+codEmp+" AND F.CODFUNC = "+codFunc);

            // Removing the opening and closing markers of the matching dialect turns its commented
            // block into live SQL, while blocks marked for the other dialect stay commented.
            if (jdbc.isOracle()){
                replaceQuery(queCampos, "/* ORACLE", "");
                replaceQuery(queCampos, "ORACLE */", "");
                replaceQuery(queCampos, "TOMADOR_ORACLE", strTomador);
            } else {
                replaceQuery(queCampos, "/* SQL", "");
                replaceQuery(queCampos, "SQL */", "");
                replaceQuery(queCampos, "TOMADOR_SQL",strTomador);
            }

            queEmpresa = getNativeSql("queEmpresa");
            // The employer code is used as the lotação employer for the company query.
            queEmpresa.setNamedParameter("CODEMPLOTACAO", codEmp);
            queEmpresa.setNamedParameter("REFERENCIA", referencia);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The main queries, the payroll session and the session handle are released here. The lookup
     * queries for tomador and afastamento are released in their own finally blocks right after use.
     */
    public void destroy() throws SQLException {
        if (queEmpresa != null) {
            NativeSql.releaseResources(queEmpresa);
            queEmpresa = null;
        }
        if (rsEmpresa != null) {
            rsEmpresa.close();
            rsEmpresa = null;
        }
        if (queCampos != null) {
            NativeSql.releaseResources(queCampos);
            queCampos = null;
        }
        if (rsCampos != null) {
            rsCampos.close();
            rsCampos = null;
        }
        // The sessions are closed after the queries and row sets that use them have been released.
        JdbcWrapper.closeSession(jdbc);
        JapeSession.close(hnd);
    }

    private void criarVariaveis() throws Exception {
        try {
            // Boolean flags reach formulas as "S" or "N" strings.
            this.variaveis.addProperty("ImpMesAnt", imprimirMesAnterior ? "S" : "N");
            this.variaveis.addProperty("Referencia", referencia);
            this.variaveis.addProperty("TipoFolha", tipoFolha);
            this.variaveis.addProperty("SaldoFGTS", saldoFGTS);
            this.variaveis.addProperty("DISSIDIO", dissidio ? "S" : "N");
            this.variaveis.addProperty("AVISOPREVIO", tipoAvisoPrevio);

            this.eventos.addProperty("MesAnterior", gloBaseGRRFMesAnt);
            this.eventos.addProperty("MesRescisao", gloBaseGRRFMes);
            this.eventos.addProperty("Indenizacoes", gloBaseGRRFIndeni);
            this.eventos.addProperty("MULTAFGTS",gloEveMultaFGTS);
            this.eventos.addProperty("SDOFINSRESC",gloEveSdoFinsResc);

            // BigDecimal.valueOf(0) replaces nulls, so a formula reading these amounts always gets
            // a number.
            this.VlrEncargos.addProperty("ENCMESANTERIOR", vlrEncargoMesAnterior == null ? BigDecimal.valueOf(0) : vlrEncargoMesAnterior);
            this.VlrEncargos.addProperty("JAMMESANTERIOR", vlrJAMMesAnterior == null ? BigDecimal.valueOf(0) : vlrJAMMesAnterior);
            this.VlrEncargos.addProperty("JAMMESATUAL", vlrJAMMesAtual == null ? BigDecimal.valueOf(0) : vlrJAMMesAtual);
            this.VlrEncargos.addProperty("ENCMESATUAL", vlrEncargoMesAtual == null ? BigDecimal.valueOf(0) : vlrEncargoMesAtual);
            this.VlrEncargos.addProperty("JAMINDENIZACAO", vlrJAMIndeniz == null ? BigDecimal.valueOf(0) : vlrJAMIndeniz);
            this.VlrEncargos.addProperty("ENCINDENIZACAO", vlrEncargoIndeniz == null ? BigDecimal.valueOf(0) : vlrEncargoIndeniz);
            this.VlrEncargos.addProperty("JAMMULTA", vlrJAMMulta == null ? BigDecimal.valueOf(0) : vlrJAMMulta);
            this.VlrEncargos.addProperty("ENCMULTA", vlrEncargoMulta == null ? BigDecimal.valueOf(0) : vlrEncargoMulta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the next two methods register the maps under the names that formulas use, and
     * rethrow any failure.
     */
    private void setProviderVariaveis() throws Exception {
        try {
            this.formulaInterpreterFolha.addDataProvider("Variaveis", this.variaveis, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    private void setProviderEventos() throws Exception {
        try {
            this.formulaInterpreterFolha.addDataProvider("Eventos", this.eventos, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    private void setProviderEncargos() throws Exception {
        try {
            this.formulaInterpreterFolha.addDataProvider("VlrEncargos", this.VlrEncargos, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * At least one row is required, otherwise it registers PES_E00869 and throws. Only the first
     * row is read and enriched, and the cursor stays on it when the set is exposed as Campos.
     */
    public void setProviderCampos() throws Exception {
        try {
            this.rsCampos = new CachedRowSetImpl();
            this.rsCampos.populate(queCampos.executeQuery());
            if (!this.rsCampos.first())
                throw SKError.registry(TSLevel.ERROR, "PES_E00869", new Exception("Falha ao buscar dados!"));

            // Plain concatenation keeps nulls as text, so TIPOEND_EMP "RUA" with NOMEEND_EMP "A"
            // gives "RUA A", while a null type gives "null A".
            String enderecoEmpresa = this.rsCampos.getString("TIPOEND_EMP") + " " + this.rsCampos.getString("NOMEEND_EMP");
            this.rsCampos.updateString("ENDERECO_EMPRESA", enderecoEmpresa);

            BigDecimal codTomador = this.rsCampos.getBigDecimal("CODTOMADOR");
            // A null or zero CODTOMADOR skips the lookup. If no partner row is found, the four
            // tomador columns keep their queried values.
            if (codTomador != null && codTomador.intValue() != 0){
                this.queTGFPAR = this.getNativeSql("queTGFPAR");
                this.queTGFPAR.setNamedParameter("CODPARC", codTomador);
                this.rsTGFPAR = this.queTGFPAR.executeQuery();
                if (this.rsTGFPAR.next()) {
                    String cgcCPFTomador = this.rsTGFPAR.getString("CGC_CPF");
                    String nomeTomador = this.rsTGFPAR.getString("NOMEPARC");
                    String ceiTomador = this.rsTGFPAR.getString("CEI");
                    String tipoPessoaTomador = this.rsTGFPAR.getString("TIPPESSOA");
                    this.rsCampos.updateString("CGCCPF_TOMADOR", (cgcCPFTomador != null) ? cgcCPFTomador : "");
                    this.rsCampos.updateString("NOME_TOMADOR", (nomeTomador != null) ? nomeTomador : "");
                    this.rsCampos.updateString("CEI_TOMADOR", (ceiTomador != null) ? ceiTomador : "");
                    this.rsCampos.updateString("TIPOPES_TOMADOR", (tipoPessoaTomador != null) ? tipoPessoaTomador : "");
                }
            }

            String causaAfast = this.rsCampos.getString("CAUSAAFAST");
            // Derived columns are written only for non-empty codes. A code with no matching row
            // writes "".
            if (causaAfast != null && !"".equals(causaAfast)) {
                String descrAfas = getDescrAfas(causaAfast);
                this.rsCampos.updateString("DESCR_AFAST", descrAfas);
            }

            String afastFGTS = this.rsCampos.getString("AFASTFGTS");
            if (afastFGTS != null && !"".equals(afastFGTS)) {
                String codGoverno = getCodGoverno(afastFGTS);
                this.rsCampos.updateString("CODIGO_GOV", codGoverno);
            }

            // Registered after the updates so that formulas see the derived columns.
            addDataProviderAsResultSetTypeProvider(this.rsCampos, "Campos");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs whether or not the partner query was created, and nulls the fields so destroy
            // does not touch them again.
            if (queTGFPAR != null) {
                NativeSql.releaseResources(queTGFPAR);
                queTGFPAR = null;
            }
            if (rsTGFPAR != null) {
                rsTGFPAR.close();
                rsTGFPAR = null;
            }
        }
    }

    /**
     * Returns LOONOME from the first matching row, or "" when there is none. The query is created
     * and released on every call.
     */
    private String getDescrAfas(String causaAfast) throws Exception{
        String descrAfas = "";
        try{
            quelTFPAfaC = getNativeSql("quelTFPAfaC");
            quelTFPAfaC.setNamedParameter("CODAFAST", causaAfast);
            rslTFPAfaC = quelTFPAfaC.executeQuery();
            if (rslTFPAfaC.next()) {
                descrAfas = rslTFPAfaC.getString("LOONOME");
            }
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            if (quelTFPAfaC != null) {
                NativeSql.releaseResources(quelTFPAfaC);
                quelTFPAfaC = null;
            }
            if (rslTFPAfaC != null) {
                rslTFPAfaC.close();
                rslTFPAfaC = null;
            }
        }
        return descrAfas;
    }

    /**
     * Works like getDescrAfas but returns CODGOVERNO from the afastamento FGTS query.
     */
    private String getCodGoverno(String afastFGTS) throws Exception {
        String codGoverno = "";
        try{
            quelTFPAfaF = getNativeSql("quelTFPAfaF");
            quelTFPAfaF.setNamedParameter("CODAFAST", afastFGTS);
            rslTFPAfaF = quelTFPAfaF.executeQuery();
            if (rslTFPAfaF.next()) {
                codGoverno = rslTFPAfaF.getString("CODGOVERNO");
            }
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            if (quelTFPAfaF != null) {
                NativeSql.releaseResources(quelTFPAfaF);
                quelTFPAfaF = null;
            }
            if (rslTFPAfaF != null) {
                rslTFPAfaF.close();
                rslTFPAfaF = null;
            }
        }
        return codGoverno;
    }

    /**
     * The company query must return a row, otherwise it registers PES_E00870 and throws. The
     * cursor stays on the first row, and the row set stays open until destroy.
     */
    public void setProviderEmpresa() throws Exception {
        try{
            rsEmpresa = this.queEmpresa.executeQuery();
            if (!rsEmpresa.next()) {
                throw SKError.registry(TSLevel.ERROR, "PES_E00870", new Exception("Falha ao buscar dados da Empresa!"));
            }
            addDataProviderAsResultSetTypeProvider(rsEmpresa, "Empresa");
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each field's value text becomes a formula keyed by its array index. For example, values
     * ["x", " "] give an entry only for index 0, so index 1 later evaluates to "".
     */
    public void criarCampos(JsonArray fields, JsonObject info) {
        GPSFormulaManager manager = new GPSFormulaManager();

        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JsonObject field = fields.get(i).getAsJsonObject();
                String value = JsonUtils.getString(field, "value");
                if (value != null && !"".equals(value.trim())) {
                    String formId = manager.addFormula(value);
                    this.formulasList.put(i, formId);
                }
            }
        }
        this.campos = fields;
        // The manager becomes the interpreter's formula source, which is how the ids stored in
        // formulasList are resolved during processa.
        this.formulaInterpreterFolha.setFormulaProvider(manager);
    }

    /**
     * Each list is fetched by a numeric code through ProcessadorGuiaGPS.getListEventos. Failures
     * are printed and swallowed, which leaves the remaining fields null.
     */
    private void carregarEventos() throws Exception {
        try {
            if (this.imprimirMesAnterior)
                this.gloBaseGRRFMesAnt = ProcessadorGuiaGPS.getListEventos(jdbc, 5);
            this.gloBaseGRRFMes = ProcessadorGuiaGPS.getListEventos(jdbc, 6);
            this.gloBaseGRRFIndeni = ProcessadorGuiaGPS.getListEventos(jdbc, 7);
            this.gloEveMultaFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 124);
            this.gloEveSdoFinsResc = ProcessadorGuiaGPS.getListEventos(jdbc, 125);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The interpreter reads the row the result set is positioned on when formulas are evaluated,
     * through a ResultSetTypeProvider registered under the given domain name.
     */
    private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
        ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
        formulaInterpreterFolha.addDataProvider(domain, rstp, false);
    }

    /**
     * Each query comes from a .sql file named after the argument under
     * sql/guias/demonstrativoIndividualFGTS, loaded relative to BibliotecaFolha.
     */
    private NativeSql getNativeSql(String file) throws Exception {
        try {
            return new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/demonstrativoIndividualFGTS/" + file + ".sql");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void replaceQuery(NativeSql sql, String search, String query) {
        String s = sql.getSqlBuf().toString();
        s = s.replace(search, query);
        sql.resetSqlBuf();
        sql.appendSql(s);
    }
}
