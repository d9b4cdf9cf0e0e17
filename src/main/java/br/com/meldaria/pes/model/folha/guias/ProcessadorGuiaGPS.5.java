package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

public class ProcessadorGuiaGPS {

    private FormulaInterpreterFolha formulaInterpreterFolha;
    private Map<Integer, String> formulasList;

    private JsonArray fields;
    private JsonObject info;

    private GuiaParams params;

    private String tipoFolNFR = "";

    private ResultSet rsCampos = null;
    private CachedRowSetImpl rsVarsDinamicas = null;
    private NativeSql sqlRegFiscal = null;
    private CachedRowSet rsRegFiscalCached = null;

    BigDecimal fatorFAP = BigDecimal.ZERO;
    BigDecimal taxaGRPS = BigDecimal.ZERO;
    BigDecimal salMinVigente = BigDecimal.ZERO;

    private JsonObject getJson(String data, BigDecimal value) {
        JsonObject json = new JsonObject();
        json.addProperty("data", data);
        json.addProperty("value", value);
        return json;
    }

    /**
     * Busca o valor de retenção e o saldo para o próximo mês
     */
    private JsonObject getRetencaoNF(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc,
                                     boolean booDecTerc, boolean comNormal) throws Exception {
        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queTFPGPS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            // Zero defaults keep both keys present when the query returns no row, so callers can
            // read them without checking.
            result.addProperty("VLRRETENCAO", 0);
            result.addProperty("SALDOPROXIMOMES", 0);

            if (rs.next()) {
                if (booDecTerc) {
                    result.addProperty("VLRRETENCAO", rs.getBigDecimal("VLRDECTERCEIRO"));
                }
                // If VLRNORMAL or VLRDECTERCEIRO is null, the add throws NullPointerException
                // here, even though VLRNORMAL gets a null check below.
                if (comNormal) {
                    result.addProperty("VLRRETENCAO",
                            ((rs.getBigDecimal("VLRNORMAL").add(rs.getBigDecimal("VLRDECTERCEIRO")))));
                }
                // Whatever the two flags set before, this write replaces VLRRETENCAO, so the
                // result always holds VLRNORMAL, or zero when VLRNORMAL is null.
                result.addProperty("VLRRETENCAO",
                        rs.getBigDecimal("VLRNORMAL") != null ? rs.getBigDecimal("VLRNORMAL") : BigDecimal.ZERO);
                result.addProperty("SALDOPROXIMOMES",
                        rs.getBigDecimal("VLRPROXIMOMES") != null ? rs.getBigDecimal("VLRPROXIMOMES") : BigDecimal.ZERO);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getSaldoCompensacao(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queSaldoComp");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            // Unlike the deduction and GPS lookups, a null SALDOACOMPENSAR comes back as null and
            // not zero; zero is returned only when there is no row.
            if (rs.next())
                result = rs.getBigDecimal("SALDOACOMPENSAR");
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getDeducoes(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queDeducoes");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            // Only the first row is read; a null column becomes zero so callers can add the result
            // directly.
            if (rs.next()) {
                result = rs.getBigDecimal("VLRCOMPENSACAO");
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getSaldoGPS(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queSaldoGPS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            // Needs setParams to have run first, or params is null and this throws.
            sql.setNamedParameter("TIPFOLHA", params.tipFolhaResumo);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getBigDecimal("VLRCOMPENSACAO");
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    /**
     * Busca o valor do INSS sobre a receita bruta do registro fiscal
     **/
    private BigDecimal getINSSReceitaBruta(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codRegFis, boolean decTerc,
                                           boolean comNormal) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queTFPFIS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODREGFIS", codRegFis);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();
            if (rs.next()) {
                if (comNormal) {
                    // When either column is null this add throws NullPointerException before the
                    // unconditional read below.
                    result = rs.getBigDecimal("VLRINSSRECBRUTA").add(rs.getBigDecimal("VLRINSSRECBRUTA13"));
                }

                if (decTerc) {
                    result = rs.getBigDecimal("VLRINSSRECBRUTA13");
                }

                // This assignment always wins: the value returned is VLRINSSRECBRUTA as read, and
                // it may be null when the column is null.
                result = rs.getBigDecimal("VLRINSSRECBRUTA");
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    /**
     * Registers every non-blank formula with one manager and makes it the interpreter's provider,
     * so calculateFields can only evaluate ids issued here. formulasList must already exist, or a
     * non-blank field value throws.
     */
    public void buildFields(JsonArray fields, JsonObject info) {
        GPSFormulaManager manager = new GPSFormulaManager();

        if (info != null) {
            if (this.info == null) {
                this.info = new JsonObject();
            }

            // Blank or missing header entries are left out of this.info, so calculateFields skips
            // them.
            String s = JsonUtils.getString(info, "razaoSocial");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("razaoSocial", obj);
            }

            s = JsonUtils.getString(info, "telefone");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("telefone", obj);
            }

            s = JsonUtils.getString(info, "endereco");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("endereco", obj);
            }
        }

        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JsonObject field = fields.get(i).getAsJsonObject();
                String value = JsonUtils.getString(field, "value");
                if (value != null && !"".equals(value.trim())) {
                    String formId = manager.addFormula(value);
                    // The key is the field's position in the array, so fields must not be
                    // reordered between this call and calculateFields.
                    formulasList.put(i, formId);
                }
            }
        }

        // The array is kept by reference; calculateFields reads it again by the same indexes.
        this.fields = fields;

        formulaInterpreterFolha.setFormulaProvider(manager);
    }

    public void setParams(GuiaParams params) {
        this.params = params;
    }

    /**
     * Both blocks swallow their exceptions and print them, so the caller gets partial output and
     * not an error. "info" is always added, possibly empty.
     */
    private JsonObject calculateFields() {
        JsonObject j = new JsonObject();
        JsonObject emp = null;
        JsonArray resultFields = null;

        try {
            emp = new JsonObject();
            if (info != null) {
                if (info.has("razaoSocial")) {
                    JsonObject obj = info.getAsJsonObject("razaoSocial");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    // A blank or failed formula gives an empty string, so the value key is always
                    // present.
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("razaoSocial", o);
                }

                if (info.has("telefone")) {
                    JsonObject obj = info.getAsJsonObject("telefone");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("telefone", o);
                }

                if (info.has("endereco")) {
                    JsonObject obj = info.getAsJsonObject("endereco");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("endereco", o);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            j.add("info", emp);
            emp = null;
        }

        try {
            resultFields = new JsonArray();

            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    JsonObject field = fields.get(i).getAsJsonObject();

                    Object result = null;

                    if (formulasList.containsKey(i)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(formulasList.get(i));
                    }

                    if (result == null) {
                        result = "";
                    }

                    JsonObject val = new JsonObject();
                    String label = JsonUtils.getString(field, "label");
                    val.addProperty("label", label);
                    val.addProperty("value", result.toString());
                    // label must be non-null and at least two characters long, or this throws; the
                    // exception is caught below and "fields" then holds the entries built so far.
                    val.addProperty("campo", label.substring(0,2));

                    resultFields.add(val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so "fields" is added with the
            // partial array.
            return j;
        } finally {
            j.add("fields", resultFields);
            resultFields = null;
        }

        return j;
    }

    private void buildRegFiscal(JdbcWrapper jdbc, BigDecimal codRegFis) throws Exception {
        boolean ehReceitaBruta = params.sobreReceitaBruta;
        boolean agrupaMatriz = params.matrizCodRecolhimento;

        String tipFol = params.tipFolhaGps;
        // "S" only when tipoFolNFR contains "O"; null and every other value give "N".
        String complementar = (tipoFolNFR != null ? (tipoFolNFR.contains("O") ? "S" : "N") : "N");

        // Grouping by parent company sums gross revenue by collection code, so that code must be
        // present. rsCampos must already sit on a row.
        if (ehReceitaBruta && agrupaMatriz && (rsCampos.getBigDecimal("CODRECOLHIMENTO") == null
                || "".equals(rsCampos.getString("CODRECOLHIMENTO")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00774",
                    new Exception("Código de Recolhimento para Desoneração no informado."));
        }

        try {
            sqlRegFiscal = getNativeSql(jdbc, "queRegFiscal");
            rsRegFiscalCached = new CachedRowSetImpl();
            sqlRegFiscal.setNamedParameter("COMPLEMENTAR", complementar);

            // The SQL is edited as text: the marker comments must appear in queRegFiscal exactly
            // as written, or the replace does nothing and the column is missing.
            String query = sqlRegFiscal.getSqlBuf().toString();

            // Preenche os marcadores da consulta conforme o agrupamento pela matriz
            if (ehReceitaBruta && agrupaMatriz) {
                // The sum prefers the history value for the reference month (TFPHFI), then the
                // fiscal register value, then zero, across every company whose parent, or itself
                // when it has none, matches CODEMPMATRIZ.
                String agrupaMatrizQuery = "(SELECT SUM(nullvalue(HFI.VLRINSSRECBRUTA, nullvalue(FIS.VLRINSSRECBRUTA, 0)))"
                        + "\tFROM TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA"
                        + "\t\t,TSIEMP E1"
                        + "\t\t,TFPEMP EMP"
                        + "\tWHERE FIS.CODRECOLHIMENTO = :CODRECOLHIMENTO"
                        + "\t\tAND  (CASE nullvalue(E1.CODEMPMATRIZ, 0) WHEN 0 THEN E1.CODEMP ELSE E1.CODEMPMATRIZ END) = :CODEMPMATRIZ"
                        + "\t\tAND E1.CODEMP = EMP.CODEMP"
                        + "\t\tAND EMP.CODREGFIS = FIS.CODREGFIS) AS VLRINSSRECBRUTA,";
                query = query.replace("/* VLRINSSRECBRUTA */", agrupaMatrizQuery);
                query = query.replace("/* CODRECOLHIMENTO */", "CODRECOLHIMENTO * 1.0 AS CODRECOLHIMENTO,");

                // A zero parent-company code matches only companies whose parent-or-self code is
                // zero under the CASE above.
                sqlRegFiscal.setNamedParameter("CODEMPMATRIZ", BigDecimal.ZERO);
            } else {
                query = query.replace("/* VLRINSSRECBRUTA */",
                        "nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA) AS VLRINSSRECBRUTA,");
                query = query.replace("/* CODRECOLHIMENTO */", "CODRECOLHIMENTO * 1.0 AS CODRECOLHIMENTO,");
            }

            // For folha type "D" every gross revenue column is switched to its 13 variant. This
            // runs after the marker replacement, so the inserted subquery is switched too.
            if ("D".equals(tipFol)) {
                query = query.replace("HFI.VLRINSSRECBRUTA", "HFI.VLRINSSRECBRUTA13");
                query = query.replace("FIS.VLRINSSRECBRUTA", "FIS.VLRINSSRECBRUTA13");
            }

            // The edited text has to be put back into the buffer before macro translation, or the
            // original markers are what gets translated.
            sqlRegFiscal.resetSqlBuf();
            sqlRegFiscal.appendSql(query);

            MacroTranslator.translate(jdbc.getDialect(), sqlRegFiscal.getSqlBuf());
            // The parameters are bound after translation; COMPLEMENTAR and CODEMPMATRIZ were set
            // before the buffer was reset, and they must survive that reset for the query to bind
            // them.
            sqlRegFiscal.setNamedParameter("REFERENCIA", params.dataRef);
            sqlRegFiscal.setNamedParameter("CODREGFIS", codRegFis);
            // The result is copied into a CachedRowSet so it can still be read after the statement
            // is gone and can be registered as a data provider.
            rsRegFiscalCached.populate(sqlRegFiscal.executeQuery());

            if (!rsRegFiscalCached.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00775",
                        new Exception("Erro ao carregar os dados do Registro Fiscal: " + codRegFis + "."));
            }

            // Only the FAP factor defaults to zero. TAXA_GRPS and SALMINVIGE keep null when the
            // column is null.
            fatorFAP = BigDecimalUtil.getValueOrZero(rsRegFiscalCached.getBigDecimal("FAP"));
            taxaGRPS = rsRegFiscalCached.getBigDecimal("TAXA_GRPS");
            salMinVigente = rsRegFiscalCached.getBigDecimal("SALMINVIGE");

            // rsVarsDinamicas must already exist and sit on a row. The update changes only the
            // cached copy and is seen by formulas through the provider registered below.
            rsVarsDinamicas.updateBigDecimal("PORCENTEMPRESA", rsRegFiscalCached.getBigDecimal("PORCENTAGEM_INSS"));

            addDataProviderAsResultSetTypeProvider(rsRegFiscalCached, "QueRegFiscal");
            addDataProviderAsResultSetTypeProvider(rsVarsDinamicas, "VariaveisDinamicas");
        } catch (Exception e) {
            throw e;
        }
    }

}
