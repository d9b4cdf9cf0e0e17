package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Database helper for the employee-transfer flow: reads and updates TFPFUN/TFPHFU and deletes an
 * employee's rows. Methods use the wrapper held in jdbc, except validaEmpresaInapta, which takes
 * its own.
 */
public class RequestHelper {

    private final JdbcWrapper jdbc;

    /**
     * Collects a WHERE fragment and its named parameters. Callers join the fragment to a query and
     * bind each entry in params under its key.
     */
    public static class RequestCriteria {
        private StringBuilder query = new StringBuilder();
        private HashMap<String, Object> params = new HashMap<>();

        public void appendSql(String sql) {
            query.append(sql);
        }

        /**
         * A repeated key replaces the earlier value, so each name binds one value.
         */
        public void setNamedParameter(String key, Object value) {
            params.put(key, value);
        }

        public String getQuery() {
            return this.query.toString();
        }
    }

    public void updateSituacaoFuncDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql(" UPDATE TFPFUN SET SITUACAO = 1 WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();

        } catch (Exception e) {
            throw e;

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    public void updateSituacaoFuncHistDesfazTrns(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataTransferencia) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            sql.appendSql(" UPDATE TFPHFU SET SITUACAO = 1 WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP  AND REFERENCIA = :DATATRANSF ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            // Matches the history row of the month before the transfer: the last day of the
            // previous reference month is taken, then moved to that month's first day.
            sql.setNamedParameter("DATATRANSF", BibliotecaFolha.getMonthStart(BibliotecaFolha.getUltimoDiaDoMesRefAnterior(dataTransferencia)));

            sql.executeUpdate();

        } catch (Exception e) {
            throw e;

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    public JsonObject getDadosFuncOrigem(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        ResultSet res = null;
        JsonObject jsonObject = new JsonObject();
        // The format includes hour and minute, so the transfer time reaches the JSON. A new
        // instance per call is needed because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            sql.appendSql(" SELECT DTTRANSFERENCIA, CODEMPORIG, CODFUNCORIG FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            // With no matching employee the object stays empty, so callers must check for absent
            // keys.
            if (res.next()) {
                jsonObject.addProperty("DTTRANSFERENCIA", sdf.format(res.getTimestamp("DTTRANSFERENCIA")));
                jsonObject.addProperty("CODEMPORIG", res.getBigDecimal("CODEMPORIG"));
                jsonObject.addProperty("CODFUNCORIG", res.getBigDecimal("CODFUNCORIG"));
            }

        } catch (Exception e) {
            throw e;

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return jsonObject;
    }

    public void deletaTabela(String tabela, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // The table name is joined into the SQL text and cannot be a bound parameter. Only the
            // fixed names listed in deleteFuncionario reach it here.
            sql.appendSql("DELETE FROM " + tabela);
            sql.appendSql(" WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void deletaTabelaTFPS(String tabela, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // The eSocial tables key rows by a "codEmp:codFunc" string, for example 3 and 120 give
            // "3:120". It must match the CHAVE format exactly, or nothing is deleted.
            String chave = codEmp.toString() + ':' + codFunc.toString();
            // Rows are removed only when at most one distinct receipt exists for the key
            boolean temReciboUnico = this.getQtdRecibosTFPS(tabela, chave).compareTo(BigDecimal.ONE) <= 0;

            if (temReciboUnico) {
                sql.appendSql("DELETE FROM " + tabela);
                sql.appendSql(" WHERE CHAVE = :CHAVE");
                sql.setNamedParameter("CHAVE", chave);
                sql.executeUpdate();
            }

        } catch (Exception e) {
            throw e;

        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void deleteFuncionarioTFPATT(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // TFPATT rows are found through TFPOCO, so this must run before TFPOCO is cleared in
            // the loop; otherwise the subquery matches nothing and those rows remain.
            sql.appendSql("DELETE FROM TFPATT WHERE NUOCOR IN (SELECT NUOCOR FROM TFPOCO WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void deleteFuncionarioTFPANX(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // Same reason as above: TFPANX is found through TFPREQ and must be deleted before
            // TFPREQ.
            sql.appendSql("DELETE FROM TFPANX WHERE REQID IN (SELECT ID FROM TFPREQ WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void deleteFuncionarioTGPREL(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(this.jdbc);
        try {
            // In this table the company column is CODEMPFUNC, not CODEMP.
            sql.appendSql("DELETE FROM TGPREL WHERE CODEMPFUNC= :CODEMP AND CODFUNC= :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Removes every row of the employee in the given company. Dependent tables go first and TFPFUN
     * goes last, so the employee record stays while any table that refers to it still holds rows.
     * Each delete is a separate statement, so a failure partway leaves earlier deletes done unless
     * an outer transaction rolls them back.
     */
    public void deleteFuncionario(BigDecimal codEmpDestino, BigDecimal codFunc) throws Exception {
        List<String> tabelas = Arrays.asList(
                "TFPACU",
                "TFPFOL",
                "TFPBAS",
                "TFPFBE",
                "TFPFER",
                "TFPHFU",
                "TFPLOT",
                "TFPOCO",
                "TFPSAL",
                "TFPNOTIFIC",
                "AUDITTFPBAS",
                "TFPFOLTESTE",
                "TFPBASTESTE",
                "TFPNEWMED",
                "TFPREQ",
                "TFPPONFECHAMENTO",
                "TFPSFE",
                "TFPREQBEN",
                "TFPFCPU",
                "TFPRPO",
                "TFPFTRC",
                "TFPDPD",
                "AUDITTFPFER",
                "TFPFHO",
                "TFPMOV",
                "TFPPTS",
                "TFPPLS",
                "TFPFAL",
                "TFPBHS",
                "TFPBHM",
                "TFPRTF",
                "TFPAFDT",
                "TFPASO",
                "TFPVAL",
                "TFPPON",
                "TFPPONBATIDAS",
                "TFPREQAFAS",
                "TFPREQATT",
                "TFPREQHORAEXTRA",
                "TFPREQDPD"
        );

        this.deleteFuncionarioTFPATT(codEmpDestino, codFunc);
        this.deleteFuncionarioTFPANX(codEmpDestino, codFunc);
        this.deleteFuncionarioTGPREL(codEmpDestino, codFunc);
        for (String tabela : tabelas) {
            this.deletaTabela(tabela, codEmpDestino, codFunc);
        }

        List<String> tabelasTFPS = Arrays.asList(
                "TFPS2200",
                "TFPS2205",
                "TFPS2206"
        );
        for (String tabelaTFPS : tabelasTFPS) {
            this.deletaTabelaTFPS(tabelaTFPS, codEmpDestino, codFunc);
        }

        this.deletaTabela("TFPFUN", codEmpDestino, codFunc);
    }

    public BigDecimal getQtdRecibosTFPS(String tabela, String chave) throws Exception {
        // Counts distinct non-null receipt numbers, so repeated rows with one receipt count as 1
        // and rows without a receipt count as 0.
        return NativeSql.getBigDecimal("COUNT(DISTINCT NRORECIBO)", tabela, "CHAVE = :CHAVE AND NRORECIBO IS NOT NULL", new Object[]{chave});
    }

    /**
     * Rules: reason "43" requires an origin company marked inapta and a destination with a
     * different CNPJ root; any destination marked inapta is refused whatever the reason. A null or
     * empty company code skips the checks for that side.
     */
    public void validaEmpresaInapta(BigDecimal codEmpOri, BigDecimal codEmpDest, String motEsocial, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // One prepared statement is reused for both company lookups. getEmpresa clears and
            // rebinds CODEMP on each call.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT TFP.CODEMP, TSI.CGC, TFP.INAPTAPINEXIST FROM TFPEMP TFP INNER JOIN TSIEMP TSI ON (TFP.CODEMP = TSI.CODEMP) WHERE TFP.CODEMP = :CODEMP ");
            Empresa empOrigem = getEmpresa(sql, codEmpOri);
            Empresa empDestino = getEmpresa(sql, codEmpDest);

            boolean isDesligEmpInapta = "43".equals(motEsocial);
            if (isDesligEmpInapta && empOrigem != null) {
                if (!empOrigem.inapta) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01679", new Exception("Motivo de desligamento no e-Social incompatível com a empresa de origem"));
                } else if (empDestino != null && StringUtils.safelyEquals(StringUtils.secureSubstring(empOrigem.cgc, 0, 8), StringUtils.secureSubstring(empDestino.cgc, 0, 8))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01678", new Exception("Não é possível realizar a transferência com este motivo de desligamento entre empresas com a mesma raiz de CNPJ"));
                }
            }
            if (empDestino != null && empDestino.inapta) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01680", new Exception("Empresa de destino se encontra com o campo 'Inapta por Inexistência de fato' marcado, e por isso não pode receber novos funcionários"));
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    private Empresa getEmpresa(NativeSql queEmp, BigDecimal codEmp) throws Exception {
        ResultSet rs = null;
        Empresa emp = null;

        // Returns null without querying when codEmp is null or empty. Also null when no row
        // matches.
        if (!BigDecimalUtil.isEmpty(codEmp)) {
            try {
                // Clears the previous binding so the second lookup does not carry the first
                // company's parameter.
                queEmp.cleanParameters();
                queEmp.setNamedParameter("CODEMP", codEmp);
                rs = queEmp.executeQuery();
                if (rs.next()) {
                    emp = new Empresa();
                    emp.codEmp = rs.getBigDecimal("CODEMP");
                    emp.cgc = rs.getString("CGC");
                    // Only "S" means inapta; null or any other value is false.
                    emp.inapta = "S".equals(rs.getString("INAPTAPINEXIST"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
        return emp;
    }

    public RequestCriteria getCriteriaBen(BigDecimal codTbe, BigDecimal codBen, ProcessoManager.RequestType tipoRequisicao) {
        // Only benefit requests get criteria; every other type gets null, which callers must
        // handle.
        if (tipoRequisicao != ProcessoManager.RequestType.Beneficio)
            return null;

        RequestCriteria criteria = new RequestCriteria();
        criteria.appendSql("CODTBE = :CODTBE AND CODBEN = :CODBEN");
        criteria.setNamedParameter("CODTBE", codTbe);
        criteria.setNamedParameter("CODBEN", codBen);
        return criteria;
    }

    public JsonObject getInfoFunc22PopUp(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT FUN.DTADM, EMP.REFERENCIA ");
            sql.appendSql("FROM TFPFUN FUN JOIN TFPEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC  ");
            sql.appendSql("AND FUN.CODEMP = :CODEMP ");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            res = sql.executeQuery();
            if (res.next()) {
                // Both dates are formatted directly, so a null DTADM or REFERENCIA will throw.
                result.addProperty("dtAdm", format.format(res.getDate("DTADM")));
                result.addProperty("referenciaAtual", format.format(res.getDate("REFERENCIA")));
            }

        } catch (Exception e) {
            // The error is printed here and then rethrown, so callers still receive it.
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    private static class Empresa {
        BigDecimal codEmp;
        String cgc;
        boolean inapta;
    }

}
