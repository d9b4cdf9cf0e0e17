/*
 * Reads and writes the process settings, which are kept as one JSON document, and answers which
 * users may request or approve each request type. load fetches the document from TFPCONF or falls
 * back to the bundled default, filling in a missing processos array and configs object.
 * saveProcesso and removeGroupSettings change the document and write it back through store. The
 * permission checks map a user to groups through TFPUSUGRU and read each group's setting through
 * the singleton; podeSolicitar falls back to the default file when no group has a setting. isDP
 * and isLeader count rows through the caller's wrapper, while isConsultor and the settings access
 * open their own sessions.
 */
package br.com.meldaria.pes.model.tables.processos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigurationNames;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuração dos processos (tipos de requisição) e das permissões por grupo de usuários.
 *
 * Os processos padrão vêm do arquivo processos.json ao lado desta classe. O que foi salvo fica
 * numa linha de TFPCONF (CODUSU 0, CONFID PROCESSOS) no formato
 * {"processos": [...], "configs": {"CODGRU": {"ORIGEMTIPO": {processo}}}}.
 * DP é o usuário cujo funcionário (TSIUSU.CODEMP/CODFUNC) tem PERTENCEDP = 'S'; líder é quem tem
 * liderados em TCSRUS (VINCULO = 'S'); consultor é o usuário listado no parâmetro FPUSUCONSULTOR.
 */
public class ProcessoManager {

    /**
     * Resolved by getResourceAsStream relative to this class's package, so the file has to sit in
     * the same package folder.
     */
    private static final String DEFAULT_FILE = "processos.json";

    /**
     * TFPCONF.CODUSU under which the single shared settings document is read and written.
     */
    private static final BigDecimal CODUSU_SISTEMA = BigDecimal.ZERO;

    /**
     * Created lazily by singleton. Its monitor also guards load, store, saveProcesso and
     * removeGroupSettings.
     */
    private static ProcessoManager instance;

    /** Tipos de requisição; toString dá o código gravado em TFPREQ.ORIGEMTIPO. */
    public enum RequestType {
        /**
         * Each constant pairs a one-letter ORIGEMTIPO code with a display title. Codes must stay
         * unique because parse returns the first match.
         */
        Beneficio("B", "Benef\u00edcio"),
        Rescisao("R", "Rescis\u00e3o"),
        Dependente("D", "Dependente"),
        Transferencia("T", "Transfer\u00eancia"),
        Admissao("A", "Admiss\u00e3o"),
        Afastamento("F", "Afastamento/Outros"),
        Ferias("V", "F\u00e9rias"),
        AjustePonto("P", "Ajuste de Ponto"),
        DadosCadastrais("C", "Dados Cadastrais"),
        Endereco("E", "Endere\u00e7o"),
        ExclusaoBenefico("X", "Exclus\u00e3o de Benef\u00edcio"),
        CargoSalario("S", "Cargo Sal\u00e1rio"),
        ExclusaoLiderado("L", "Exclus\u00e3o de Liderado"),
        HorasExtras("H", "Horas Extras"),
        AlteracaoTempCargaHoraria("G", "Altera\u00e7\u00e3o Tempor\u00e1ria de Carga Hor\u00e1ria");

        private final String code;

        private final String title;

        RequestType(String code, String title) {
            this.code = code;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Aceita o código de ORIGEMTIPO ("V") ou o nome do tipo ("Ferias"); desconhecido ou nulo
         * dá null.
         */
        public static RequestType parse(String value) {
            if (value == null)
                return null;
            // Codes are tried before names. Codes are compared exactly and names ignoring case,
            // both after trimming. Example: parse(" ferias ") gives Ferias by name, while
            // parse("v") gives null because the code pass is case-sensitive.
            String text = value.trim();
            for (RequestType type : values()) {
                if (type.code.equals(text))
                    return type;
            }
            for (RequestType type : values()) {
                if (type.name().equalsIgnoreCase(text))
                    return type;
            }
            return null;
        }

        /**
         * Returning the code makes type.toString() both the TFPREQ value and the key of a group's
         * entry in configs.
         */
        @Override
        public String toString() {
            return code;
        }
    }

    private ProcessoManager() {
    }

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ProcessoManager singleton() {
        if (instance == null)
            instance = new ProcessoManager();
        return instance;
    }

    // ---------------------------------------------------------------- padrões

    /** Conteúdo de processos.json: {"processos": [um processo por tipo]}. */
    public static JsonObject getDefaultJsonFile() {
        // Read and parsed on every call, so each caller gets a new JsonObject and changing it does
        // not affect later reads. A missing resource or an I/O failure becomes an
        // IllegalStateException.
        try (InputStream in = ProcessoManager.class.getResourceAsStream(DEFAULT_FILE)) {
            if (in == null)
                throw new IllegalStateException("Arquivo " + DEFAULT_FILE + " n\u00e3o encontrado");
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** O processo do tipo como vem no arquivo padrão. */
    public static Processo getSettingsFromDefault(RequestType type) {
        // Null when the file has no entry whose type parses to this type.
        return find(getDefaultJsonFile().getAsJsonArray("processos"), type);
    }

    // ---------------------------------------------------------------- processos e grupos

    /** O processo do tipo na lista salva (ou na padrão, se nada foi salvo). */
    public Processo getProcesso(RequestType type) throws Exception {
        // Falls back per type: a saved list that lacks this type still yields the default entry
        // for it.
        Processo proc = find(load().getAsJsonArray("processos"), type);
        return proc != null ? proc : getSettingsFromDefault(type);
    }

    /**
     * One entry per RequestType in enum order, with the saved version preferred. Types absent from
     * both lists are skipped.
     */
    public JsonArray toJsonArray() throws Exception {
        JsonArray result = new JsonArray();
        JsonArray processos = load().getAsJsonArray("processos");
        for (RequestType type : RequestType.values()) {
            Processo proc = find(processos, type);
            if (proc == null)
                proc = getSettingsFromDefault(type);
            if (proc != null)
                result.add(proc.toJson());
        }
        return result;
    }

    /** A configuração do grupo para o tipo, ou null se o grupo não a tem. */
    public Processo getSettings(BigDecimal codGru, RequestType type) throws Exception {
        if (codGru == null || type == null)
            return null;
        // Read-only lookup: create is false, so a missing group is not added.
        JsonObject group = groupConfigs(load(), codGru, false);
        if (group == null || !group.has(type.toString()))
            return null;
        Processo proc = Processo.fromJson(group.getAsJsonObject(type.toString()));
        // The type is forced from the argument, so a stored entry with a missing or different type
        // field is still returned as this type.
        proc.type = type;
        return proc;
    }

    /** Como getSettings; sem configuração, grava a do processo e a devolve. */
    public Processo getOrCreateSettings(BigDecimal codGru, RequestType type) throws Exception {
        Processo proc = getSettings(codGru, type);
        // The first call for a group copies the process settings (the saved list, else the
        // default) into that group and persists them. Later calls read the stored copy.
        if (proc == null) {
            proc = getProcesso(type);
            saveProcesso(codGru, proc.toJson());
        }
        return proc;
    }

    /** Grava a configuração do grupo para o tipo indicado em processo.type. */
    public synchronized void saveProcesso(BigDecimal codGru, JsonObject processo) throws Exception {
        if (codGru == null)
            throw new IllegalArgumentException("CODGRU vazio");
        // Parsing and re-serializing keeps only type, name, title and the four role objects. Any
        // other property in the input is dropped.
        Processo proc = Processo.fromJson(processo);
        if (proc.type == null)
            throw new IllegalArgumentException("Tipo de processo inv\u00e1lido");
        // Load, change and store run under the instance lock, so concurrent saves through the
        // singleton do not interleave and lose each other's changes.
        JsonObject data = load();
        // JsonObject.add replaces an earlier setting of the same type in the group. groupConfigs
        // creates the group object when it is absent.
        groupConfigs(data, codGru, true).add(proc.type.toString(), proc.toJson());
        store(data);
    }

    public synchronized void removeGroupSettings(BigDecimal codGru) throws Exception {
        if (codGru == null)
            return;
        JsonObject data = load();
        JsonObject configs = data.getAsJsonObject("configs");
        // The document is written back only when the group actually had an entry to remove.
        if (configs != null && configs.remove(codGru.toPlainString()) != null)
            store(data);
    }

    // ---------------------------------------------------------------- permissões

    /**
     * As configurações dos grupos do usuário para o tipo que deixam o papel solicitar; null quando
     * nenhum grupo do usuário tem configuração para o tipo.
     */
    public static List<Processo> getPermissionForRequest(JdbcWrapper jdbc, BigDecimal codUsu, RequestType type,
            EmployeeType empType) throws Exception {
        // Three outcomes. The result is null when no group of the user has a setting for the type,
        // and an empty list when settings exist but none lets the role request. Otherwise it is
        // the list of settings that allow the request.
        List<Processo> settings = groupSettings(jdbc, codUsu, type);
        if (settings.isEmpty())
            return null;
        List<Processo> result = new ArrayList<>();
        for (Processo proc : settings) {
            if (proc.podeSolicitar(empType))
                result.add(proc);
        }
        return result;
    }

    public static boolean podeSolicitar(JdbcWrapper jdbc, RequestType type, EmployeeType empType, BigDecimal codUsu)
            throws Exception {
        // Example: a user is in groups 3 and 5, and only group 5 has a Ferias setting. If it
        // allows Employee, the answer for Employee is true. If it allows only DP, the list is
        // empty and the answer is false, without consulting the default.
        List<Processo> settings = getPermissionForRequest(jdbc, codUsu, type, empType);
        if (settings == null) {
            Processo proc = getSettingsFromDefault(type);
            return proc != null && proc.podeSolicitar(empType);
        }
        return !settings.isEmpty();
    }

    /**
     * Usuários que podem aprovar a requisição do usuário reqCodUsu na etapa do papel: para DP, os
     * usuários do DP; para os demais, os líderes de reqCodUsu. Ficam os que têm, num dos seus
     * grupos, configuração do tipo que os deixa aprovar. Null quando nenhum deles tem
     * configuração para o tipo.
     */
    public static List<BigDecimal> getPermissionForApproval(JdbcWrapper jdbc, BigDecimal reqCodUsu, RequestType type,
            EmployeeType empType) throws Exception {
        // Any role other than DP, including null, checks the leader stage. Approval is then tested
        // with podeAprovar for that stage.
        EmployeeType stage = empType == EmployeeType.DP ? EmployeeType.DP : EmployeeType.Leader;
        List<BigDecimal> candidates = new ArrayList<>();
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try {
            if (stage == EmployeeType.DP) {
                sql.appendSql("SELECT DISTINCT USU.CODUSU FROM TSIUSU USU ");
                sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC ");
                sql.appendSql("WHERE FUN.PERTENCEDP = 'S'");
            } else {
                // Leaders are the CODUSU rows linked to the requester as CODUSUREL.
                sql.appendSql("SELECT DISTINCT CODUSU FROM TCSRUS WHERE CODUSUREL = :CODUSU AND VINCULO = 'S'");
                sql.setNamedParameter("CODUSU", reqCodUsu);
            }
            res = sql.executeQuery();
            while (res.next())
                candidates.add(res.getBigDecimal("CODUSU"));
        } finally {
            close(res, sql);
        }

        // configured becomes true when any candidate has any group setting for the type, even one
        // that denies approval. A null result therefore means no candidate has a configuration,
        // while an empty list means none is allowed.
        boolean configured = false;
        List<BigDecimal> result = new ArrayList<>();
        for (BigDecimal codUsu : candidates) {
            for (Processo proc : groupSettings(jdbc, codUsu, type)) {
                configured = true;
                // contains keeps each approver once, even when several of their groups allow
                // approval.
                if (proc.podeAprovar(stage) && !result.contains(codUsu))
                    result.add(codUsu);
            }
        }
        return configured ? result : null;
    }

    // ---------------------------------------------------------------- papéis do usuário

    public static boolean isDP(JdbcWrapper jdbc) throws Exception {
        return isDP(jdbc, currentUser());
    }

    public static boolean isDP(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        if (codUsu == null)
            return false;
        // True when the user's linked employee (TSIUSU.CODEMP/CODFUNC) has PERTENCEDP = 'S'.
        return count(jdbc, "SELECT COUNT(*) AS QTD FROM TSIUSU USU "
                + "INNER JOIN TFPFUN FUN ON FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC "
                + "WHERE USU.CODUSU = :CODUSU AND FUN.PERTENCEDP = 'S'", codUsu) > 0;
    }

    public static boolean isLeader(JdbcWrapper jdbc) throws Exception {
        return isLeader(jdbc, currentUser());
    }

    public static boolean isLeader(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        if (codUsu == null)
            return false;
        // A leader has at least one TCSRUS row as CODUSU with VINCULO = 'S'.
        return count(jdbc, "SELECT COUNT(*) AS QTD FROM TCSRUS WHERE CODUSU = :CODUSU AND VINCULO = 'S'", codUsu) > 0;
    }

    /** Verdadeiro quando o usuário logado está na lista do parâmetro FPUSUCONSULTOR. */
    public static boolean isConsultor() throws Exception {
        BigDecimal codUsu = currentUser();
        if (codUsu == null)
            return false;
        String consultores = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO, INTEIRO FROM TSIPAR WHERE CHAVE = :CHAVE");
            sql.setNamedParameter("CHAVE", "FPUSUCONSULTOR");
            res = sql.executeQuery();
            if (res.next()) {
                // TEXTO is preferred. INTEIRO is read as a string only when TEXTO is null, so a
                // single numeric code also works.
                consultores = res.getString("TEXTO");
                if (consultores == null)
                    consultores = res.getString("INTEIRO");
            }
        } finally {
            close(res, sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        // No parameter row, or both columns null, means nobody is a consultant.
        if (consultores == null)
            return false;
        // The value is a comma-separated list, and blank items are ignored. compareTo matches
        // numerically, so " 7 " or "7.0" matches user 7. A non-numeric item makes the BigDecimal
        // constructor throw NumberFormatException.
        for (String item : consultores.split(",")) {
            String text = item.trim();
            if (!text.isEmpty() && new BigDecimal(text).compareTo(codUsu) == 0)
                return true;
        }
        return false;
    }

    /** Empresas (CODEMP) dos grupos do usuário logado, em TFPPGE: [{"CODEMP": n}, ...]. */
    public static JsonArray getEmpresasGrupoDecisoresDoUsuarioLogado(JdbcWrapper jdbc) throws Exception {
        JsonArray result = new JsonArray();
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try {
            // Companies of every group the logged-in user belongs to, as one object per distinct
            // CODEMP in ascending order.
            sql.appendSql("SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN ");
            sql.appendSql("(SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU) ORDER BY CODEMP");
            sql.setNamedParameter("CODUSU", currentUser());
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject emp = new JsonObject();
                emp.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                result.add(emp);
            }
        } finally {
            close(res, sql);
        }
        return result;
    }

    public static BigDecimal getCodGru(JdbcWrapper jdbc) throws Exception {
        return getCodGru(jdbc, currentUser());
    }

    /** O (menor) grupo do usuário em TFPUSUGRU, ou null. */
    public static BigDecimal getCodGru(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        // groups is ordered by CODGRU, so the first element is the smallest code.
        List<BigDecimal> groups = groups(jdbc, codUsu);
        return groups.isEmpty() ? null : groups.get(0);
    }

    // ---------------------------------------------------------------- internos

    private static BigDecimal currentUser() {
        // Null outside an authenticated context. The role checks then answer false, and getCodGru
        // returns null.
        AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
        return auth == null ? null : auth.getUserID();
    }

    private static List<BigDecimal> groups(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        List<BigDecimal> result = new ArrayList<>();
        if (codUsu == null)
            return result;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try {
            sql.appendSql("SELECT DISTINCT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU ORDER BY CODGRU");
            sql.setNamedParameter("CODUSU", codUsu);
            res = sql.executeQuery();
            while (res.next())
                result.add(res.getBigDecimal("CODGRU"));
        } finally {
            close(res, sql);
        }
        return result;
    }

    /**
     * Collects the group settings in group order and skips groups without a setting for the type,
     * so an empty list means no configuration. Each getSettings call reloads the document from
     * TFPCONF.
     */
    private static List<Processo> groupSettings(JdbcWrapper jdbc, BigDecimal codUsu, RequestType type)
            throws Exception {
        List<Processo> result = new ArrayList<>();
        for (BigDecimal codGru : groups(jdbc, codUsu)) {
            Processo proc = singleton().getSettings(codGru, type);
            if (proc != null)
                result.add(proc);
        }
        return result;
    }

    private static Processo find(JsonArray processos, RequestType type) {
        if (processos == null || type == null)
            return null;
        for (JsonElement element : processos) {
            JsonObject json = element.getAsJsonObject();
            // Entries without a type field are skipped. The first entry that parses to the type
            // wins, and any later duplicate is ignored.
            if (json.has("type") && type == RequestType.parse(json.get("type").getAsString())) {
                Processo proc = Processo.fromJson(json);
                proc.type = type;
                return proc;
            }
        }
        return null;
    }

    private static JsonObject groupConfigs(JsonObject data, BigDecimal codGru, boolean create) {
        JsonObject configs = data.getAsJsonObject("configs");
        if (configs == null) {
            if (!create)
                return null;
            configs = new JsonObject();
            data.add("configs", configs);
        }
        // stripTrailingZeros plus toPlainString turns 5.00 into "5" and 100 into "100", so equal
        // group codes with different scales share one entry.
        String key = codGru.stripTrailingZeros().toPlainString();
        JsonObject group = configs.getAsJsonObject(key);
        if (group == null && create) {
            group = new JsonObject();
            configs.add(key, group);
        }
        return group;
    }

    /**
     * Expects the query to alias its count as QTD and to bind only :CODUSU. No row counts as zero.
     */
    private static int count(JdbcWrapper jdbc, String query, BigDecimal codUsu) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try {
            sql.appendSql(query);
            sql.setNamedParameter("CODUSU", codUsu);
            res = sql.executeQuery();
            return res.next() ? res.getInt("QTD") : 0;
        } finally {
            close(res, sql);
        }
    }

    /** A configuração salva em TFPCONF, ou a padrão com "configs" vazio. */
    private synchronized JsonObject load() throws Exception {
        String config = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
            sql.setNamedParameter("CODUSU", CODUSU_SISTEMA);
            sql.setNamedParameter("CONFID", FolhaConfigurationNames.PROCESSOS);
            res = sql.executeQuery();
            if (res.next())
                config = res.getString("CONFIG");
        } finally {
            close(res, sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        JsonObject data = null;
        // A blank, missing or non-object stored value falls back to the default file.
        if (config != null && !config.trim().isEmpty()) {
            JsonElement parsed = new JsonParser().parse(config);
            if (parsed.isJsonObject())
                data = parsed.getAsJsonObject();
        }
        if (data == null)
            data = getDefaultJsonFile();
        // Repairs partial documents: a missing processos array is taken from the default file, and
        // a missing configs becomes an empty object.
        if (!data.has("processos") || !data.get("processos").isJsonArray())
            data.add("processos", getDefaultJsonFile().getAsJsonArray("processos"));
        if (!data.has("configs") || !data.get("configs").isJsonObject())
            data.add("configs", new JsonObject());
        return data;
    }

    private synchronized void store(JsonObject data) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            // The count decides between UPDATE and INSERT. All three parameters are bound once
            // here; after resetSqlBuf only the SQL text changes, and they are not bound again.
            sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
            sql.setNamedParameter("CODUSU", CODUSU_SISTEMA);
            sql.setNamedParameter("CONFID", FolhaConfigurationNames.PROCESSOS);
            sql.setNamedParameter("CONFIG", data.toString());
            res = sql.executeQuery();
            boolean exists = res.next() && res.getInt("QTD") > 0;
            res.close();
            res = null;
            sql.resetSqlBuf();
            if (exists)
                sql.appendSql("UPDATE TFPCONF SET CONFIG = :CONFIG WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
            else
                sql.appendSql("INSERT INTO TFPCONF (CODUSU, CONFID, CONFIG) VALUES (:CODUSU, :CONFID, :CONFIG)");
            sql.executeUpdate();
        } finally {
            close(res, sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * An error while closing the result set is printed and swallowed, so the statement is still
     * released.
     */
    private static void close(ResultSet res, NativeSql sql) {
        try {
            if (res != null)
                res.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NativeSql.releaseResources(sql);
    }
}
