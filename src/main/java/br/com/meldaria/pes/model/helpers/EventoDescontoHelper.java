/*
 * Turns a JSON array describing an employee's dependents into pension discount records, and
 * provides the TFPEVE and TFPMOV queries used around them. obterDadosEventoDescontoDPD reads each
 * dependent's current and previous discount event codes for five pension kinds (D, F, I, M and U).
 * It checks pensioners, then builds one or two DadosEventoDescDependente per code through
 * buildDadosEventoDescDependente. The caller then passes the resulting list to
 * associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente, which hands each record to
 * the injected provider. The static helpers each open their own NativeSql and release it through
 * closeStatements.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.provider.AssociaEvtDescPensaoComMovDPDProvider;
import br.com.meldaria.pes.model.provider.model.DadosEventoDescDependente;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventoDescontoHelper {

    /**
     * Receives every record passed to
     * associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente; it is set once in the
     * constructor and is not null-checked.
     */
    private final AssociaEvtDescPensaoComMovDPDProvider provider;

    public EventoDescontoHelper(AssociaEvtDescPensaoComMovDPDProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the records in dependent order, and inside each dependent in the fixed order D, F,
     * I, M, U. Every element of the array must be a JSON object, or getAsJsonObject throws. A
     * validation failure for any dependent aborts the whole call, so no partial list is returned.
     */
    public List<DadosEventoDescDependente> obterDadosEventoDescontoDPD(JdbcWrapper jdbc, JsonArray dependentes, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        DadosEventoDescDependente dados = null;
        List<DadosEventoDescDependente> dpdListComEventoDesc = new ArrayList<>();
        JsonObject dpdJson = null;
        Iterator<JsonElement> iterator = null;
        // The company's current reference period is read once, before the loop, and stamped on
        // every record built for this call.
        Timestamp referencia = FolhaUtils.getReferenciaAtualEmpresa(jdbc, codEmp);

        try {
            iterator = dependentes.iterator();
            sql = new NativeSql(jdbc);
            while (iterator.hasNext()) {
                dados = new DadosEventoDescDependente();
                dpdJson = iterator.next().getAsJsonObject();
                BigDecimal codParc = JsonUtils.getBigDecimal(dpdJson, "CODPARC");

                BigDecimal CODEVEDESCD = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCD");
                BigDecimal CODEVEDESCF = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCF");
                BigDecimal CODEVEDESCI = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCI");
                BigDecimal CODEVEDESCM = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCM");
                BigDecimal CODEVEDESCU = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCU");
                BigDecimal CODPARC_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODPARC_VALOR_ANTIGO");
                BigDecimal CODEVEDESCD_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCD_VALOR_ANTIGO");
                BigDecimal CODEVEDESCF_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCF_VALOR_ANTIGO");
                BigDecimal CODEVEDESCI_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCI_VALOR_ANTIGO");
                BigDecimal CODEVEDESCM_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCM_VALOR_ANTIGO");
                BigDecimal CODEVEDESCU_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdJson, "CODEVEDESCU_VALOR_ANTIGO");
                String pensionista_VALOR_ANTIGO = JsonUtils.getString(dpdJson, "PENSIONISTA_VALOR_ANTIGO");
                // The incoming PENSIONISTA flag is normalised to "S"/"N" so it matches the string
                // form of the previous value kept in PENSIONISTA_VALOR_ANTIGO.
                String pensionista = JsonUtils.getBoolean(dpdJson, "PENSIONISTA") ? "S" : "N";

                if ("S".equals(pensionista)) {
                    // Validation runs only for pensioners with no previous responsible party and
                    // at least one missing previous event code. For example, a pensioner whose old
                    // CODPARC and all five old codes are set skips the checks entirely.
                    if (CODPARC_VALOR_ANTIGO == null && (CODEVEDESCD_VALOR_ANTIGO == null || CODEVEDESCF_VALOR_ANTIGO == null || CODEVEDESCI_VALOR_ANTIGO == null || CODEVEDESCM_VALOR_ANTIGO == null || CODEVEDESCU_VALOR_ANTIGO == null)) {
                        validaEventoDesconto(referencia, codEmp, codFunc, codParc, CODEVEDESCD, CODEVEDESCF, CODEVEDESCI, CODEVEDESCM, CODEVEDESCU);
                    }
                }

                // For D, a current code yields two records, one with tipFolhaFixo null and one
                // with "D". A code present only in the previous values yields just the null-folha
                // record, with CODEVEDESC null and the old code carried along.
                if (CODEVEDESCD != null) {
                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCD, CODEVEDESCD_VALOR_ANTIGO, "D", null, jdbc);
                    dpdListComEventoDesc.add(dados);

                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCD, CODEVEDESCD_VALOR_ANTIGO, "D", "D", jdbc);
                    dpdListComEventoDesc.add(dados);
                } else {
                    if (CODEVEDESCD_VALOR_ANTIGO != null) {
                        dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                                CODPARC_VALOR_ANTIGO, CODEVEDESCD, CODEVEDESCD_VALOR_ANTIGO, "D", null, jdbc);
                        dpdListComEventoDesc.add(dados);
                    }
                }


                // F always uses tipFolhaFixo "F", so there is one record whether the code is
                // current or only previous.
                if (CODEVEDESCF != null) {
                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCF, CODEVEDESCF_VALOR_ANTIGO, "F", "F", jdbc);
                    dpdListComEventoDesc.add(dados);
                } else {
                    if (CODEVEDESCF_VALOR_ANTIGO != null) {
                        dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                                CODPARC_VALOR_ANTIGO, CODEVEDESCF, CODEVEDESCF_VALOR_ANTIGO, "F", "F", jdbc);
                        dpdListComEventoDesc.add(dados);
                    }
                }


                if (CODEVEDESCI != null) {
                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCI, CODEVEDESCI_VALOR_ANTIGO, "I", null, jdbc);
                    dpdListComEventoDesc.add(dados);

                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCI, CODEVEDESCI_VALOR_ANTIGO, "I", "I", jdbc);
                    dpdListComEventoDesc.add(dados);

                } else {
                    if (CODEVEDESCI_VALOR_ANTIGO != null) {
                        dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                                CODPARC_VALOR_ANTIGO, CODEVEDESCI, CODEVEDESCI_VALOR_ANTIGO, "I", "I", jdbc);
                        dpdListComEventoDesc.add(dados);
                    }
                }


                // M never gets a fixed folha type: both branches pass null, giving one record.
                if (CODEVEDESCM != null) {
                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCM, CODEVEDESCM_VALOR_ANTIGO, "M", null, jdbc);
                    dpdListComEventoDesc.add(dados);
                } else {
                    if (CODEVEDESCM_VALOR_ANTIGO != null) {
                        dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                                CODPARC_VALOR_ANTIGO, CODEVEDESCM, CODEVEDESCM_VALOR_ANTIGO, "M", null, jdbc);
                        dpdListComEventoDesc.add(dados);
                    }
                }


                // U behaves like F, with one record tagged "U" in both branches.
                if (CODEVEDESCU != null) {
                    dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                            CODPARC_VALOR_ANTIGO, CODEVEDESCU, CODEVEDESCU_VALOR_ANTIGO, "U", "U", jdbc);
                    dpdListComEventoDesc.add(dados);
                } else {
                    if (CODEVEDESCU_VALOR_ANTIGO != null) {
                        dados = buildDadosEventoDescDependente(codEmp, codFunc, codParc, dpdJson, pensionista_VALOR_ANTIGO, pensionista, referencia,
                                CODPARC_VALOR_ANTIGO, CODEVEDESCU, CODEVEDESCU_VALOR_ANTIGO, "U", "U", jdbc);
                        dpdListComEventoDesc.add(dados);
                    }
                }

            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on both success and failure, releasing whatever NativeSql was opened for this
            // call.
            closeStatements(sql, rs);
        }
        return dpdListComEventoDesc;
    }

    private DadosEventoDescDependente buildDadosEventoDescDependente(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc, JsonObject dpdJson,
                                                                     String pensionista_VALOR_ANTIGO, String pensionista, Timestamp referencia,
                                                                     BigDecimal CODPARC_VALOR_ANTIGO, BigDecimal CODEVEDESC,
                                                                     BigDecimal CODEVEDESC_ANTIGO, String tipoPensao, String tipFolhaFixo, JdbcWrapper jdbc) throws Exception {
        DadosEventoDescDependente dados;
        dados = new DadosEventoDescDependente();

        dados.setCodEmp(codEmp);
        dados.setCodFunc(codFunc);
        dados.setValorPensao(JsonUtils.getBigDecimal(dpdJson, "VLRPENSAO"));
        dados.setPercPensao(JsonUtils.getBigDecimal(dpdJson, "PERCPENSAO"));
        dados.setCodParcPens(codParc);
        // Every record built here gets event type -1 and movement type "F"; only the event code,
        // its old value, the pension kind and tipFolhaFixo vary between records.
        dados.setTipEvento(BigDecimal.valueOf(-1));
        dados.setTipMov("F");
        // In the previous-only branches CODEVEDESC is null, so the unit lookup runs with a null
        // event code.
        dados.setUnidade(getUnidadeEvento(jdbc, CODEVEDESC));
        dados.setReferencia(referencia);
        dados.setPensionista_VALOR_ANTIGO(pensionista_VALOR_ANTIGO);
        dados.setCodParcPens_VALOR_ANTIGO(CODPARC_VALOR_ANTIGO);
        dados.setPensionista(pensionista);
        dados.setCODEVEDESC(CODEVEDESC);
        dados.setCODEVEDESC_VALOR_ANTIGO(CODEVEDESC_ANTIGO);
        dados.setTipoPensao(tipoPensao);
        dados.setTipFolhaFixo(tipFolhaFixo);
        return dados;
    }

    /**
     * Rejects a pensioner without a responsible recipient, and rejects the same event code used
     * for two pension kinds. Both failures are registered under the same code PES_E01320 and
     * thrown as IllegalArgumentException, which ends obterDadosEventoDescontoDPD.
     */
    private void validaEventoDesconto(Timestamp referencia, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc, BigDecimal CODEVEDESCD, BigDecimal CODEVEDESCF, BigDecimal CODEVEDESCI, BigDecimal CODEVEDESCM, BigDecimal CODEVEDESCU) throws Exception {

        if (codParc == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01320",
                    new IllegalArgumentException("Não é possível associar evento desconto de pensao origem para movimentação pois NÃO EXISTE " +
                            "Responsável Recebimento da Pensão para o dependente -> CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | Res.Receb.Pensão: " + codParc));
        }

        // The list order only affects iteration; any repeated non-null code among the five fails,
        // whichever kinds carry it.
        List<BigDecimal> possiveisEventosDuplicados = Arrays.asList(CODEVEDESCF, CODEVEDESCD, CODEVEDESCU, CODEVEDESCM, CODEVEDESCI);
        if (existeEventoRepetido(possiveisEventosDuplicados)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01320",
                    new IllegalArgumentException("Não é possível associar evento desconto de pensao origem para movimentação pois EXISTEM EVENTOS IGUAIS " +
                            "para o dependente -> CODEMP: " + codEmp + " | CODFUNC: " + codFunc));
        }

    }

    /**
     * Reports whether any non-null value occurs more than once. Nulls are ignored, so [10, null,
     * 10, 20] gives true, [null, null, 5] gives false, and an empty list gives false.
     */
    public boolean existeEventoRepetido(List<BigDecimal> possiveisEventosDuplicados) {
        Set<BigDecimal> setDuplicados = new HashSet<>();
        Set<BigDecimal> setAuxliar = new HashSet<>();

        for (BigDecimal item : possiveisEventosDuplicados) {
            if (item != null) { // Verifique se o valor não é nulo antes de adicioná-lo ao conjunto auxiliar
                // Set.add returns false when the value is already present, which marks the second
                // and later occurrences as duplicates.
                if (!setAuxliar.add(item)) {
                    setDuplicados.add(item);
                }
            }
        }

        return !setDuplicados.isEmpty();
    }

    /**
     * Hands records to the provider one at a time in list order. The first exception stops the
     * loop and propagates, so later records are not associated, and nothing here undoes the ones
     * already processed.
     */
    public void associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente (JdbcWrapper jdbc, List<DadosEventoDescDependente> dadosEvtDpd) throws Exception {
        for (DadosEventoDescDependente dadosEvtDescDpd : dadosEvtDpd) {
            try {
                provider.associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente(dadosEvtDescDpd);
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Returns UNIDADE from the first TFPEVE row for the event, or null when no row matches. Query
     * errors are rethrown after the statement is released.
     */
    public static String getUnidadeEvento(JdbcWrapper jdbc, BigDecimal codEvento) throws Exception {
        String result = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT UNIDADE FROM TFPEVE WHERE CODEVENTO=:CODEVENTO");
            sql.setNamedParameter("CODEVENTO", codEvento);
            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getString("UNIDADE");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, rs);
        }
        return result;
    }

    /**
     * Counts TFPMOV rows for one employee, event, reference and pension recipient, split by fixed
     * folha type. Any exception is printed and the method returns false, so callers cannot tell
     * "no row" apart from a failed query.
     */
    public static boolean temRegistroJaCadastradoTFPMOV(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
                                                        BigDecimal codEvento, Timestamp referencia, BigDecimal codParcPens,
                                                        String tipFolhaFixo){
        boolean temRegistro = false;
        NativeSql sql = null;
        ResultSet rs = null;

        // The trailing space is required because the TIPFOLHAFIXO clause is appended directly to
        // this string.
        String query = "SELECT COUNT(1) AS TEM_REGISTRO FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO " +
                "AND REFERENCIA = :REFERENCIA AND CODPARCPENS = :CODPARCPENS ";


        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // A null folha type needs IS NULL, since in SQL "= NULL" never matches a row.
            if (tipFolhaFixo != null) {
                sql.appendSql("AND TIPFOLHAFIXO = :TIPFOLHAFIXO ");
            } else {
                sql.appendSql("AND TIPFOLHAFIXO IS NULL");
            }
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("CODPARCPENS", codParcPens);
            sql.setNamedParameter("TIPFOLHAFIXO", tipFolhaFixo);
            rs = sql.executeQuery();

            if (rs.next()) {
                temRegistro = rs.getInt("TEM_REGISTRO") > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStatements(sql, rs);
        }
        return temRegistro;
    }

    /**
     * Convenience overload that takes the key from a built record, using CODEVEDESC as the event
     * code.
     */
    public static BigDecimal getNextSequenciaTFPMOV(JdbcWrapper jdbc, DadosEventoDescDependente dados) {
        return getNextSequenciaTFPMOV(jdbc, dados.getCodEmp(), dados.getCodFunc(), dados.getCODEVEDESC(), dados.getReferencia(), dados.getCodParcPens());
    }

    /**
     * Computes the next TFPMOV SEQUENCIA for the key. The inner query takes the max for the exact
     * key including CODPARCPENS. If that is null, it falls back to the max for the same employee,
     * reference and event across all recipients, and then to 0. Example: no rows for this
     * recipient while another recipient has 3 gives 4, and no rows at all gives 1.
     */
    public static BigDecimal getNextSequenciaTFPMOV(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
                                                    BigDecimal codEvento, Timestamp referencia, BigDecimal codParcPens){
        BigDecimal maximo = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT " +
                " \tCASE WHEN MAXIMO IS NULL THEN " +
                " ( " +
                "\t\tSELECT CASE WHEN MAX(SEQUENCIA) IS NULL THEN 0 ELSE MAX(SEQUENCIA) END " +
                "\t\tFROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " +
                " \t\tAND REFERENCIA = :REFERENCIA AND CODEVENTO = :CODEVENTO) " +
                " \tELSE MAXIMO END MAXIMO " +
                " FROM( SELECT " +
                " \tMAX(SEQUENCIA) MAXIMO " +
                " FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND REFERENCIA = :REFERENCIA " +
                " AND CODPARCPENS = :CODPARCPENS) A ";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("CODPARCPENS", codParcPens);
            rs = sql.executeQuery();

            // The aggregate query returns one row, and the CASE keeps MAXIMO non-null, so the
            // increment below does not see a null.
            if(rs.next()){
                maximo = rs.getBigDecimal("MAXIMO");
            }
            maximo = maximo.add(BigDecimal.ONE);

        }catch (Exception e){
            e.printStackTrace();
        } finally {
            closeStatements(sql, rs);
        }
        return maximo;
    }

    /**
     * Closes the result set before releasing the statement. A close failure is printed but does
     * not stop the release, and null arguments are skipped, so a statement that was never created
     * is harmless here.
     */
    private static void closeStatements(NativeSql sql, ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sql != null) NativeSql.releaseResources(sql);
    }

}
