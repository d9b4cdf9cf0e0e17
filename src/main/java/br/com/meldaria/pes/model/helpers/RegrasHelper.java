/*
 * Keeps two rule tables aligned in both directions. Rows of TFPPRE whose CODPREF is missing from
 * TFPREGCALC are copied into it with every column the two tables share, but only while the TSIPAR
 * parameter FPSINCREGRA is "S". Codes of TFPREGCALC missing from TFPPRE are copied back with just
 * code and description. That second pass also copies TFPDFC entries into TFPFNCF when no row there
 * has the same code and date. Inserts into TFPREGCALC are built dynamically from a column-to-value
 * map.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegrasHelper {

    /**
     * Reads both tables in full and keys the current TFPREGCALC rows by CODREGCALC as text. It
     * then inserts each TFPPRE row whose CODPREF, also read as text, is not among those keys. This
     * pass only inserts: rules already present in TFPREGCALC are left as they are. Statements and
     * result sets are closed at the end of the method.
     */
    public void getRegras(JdbcWrapper jdbc) throws Exception {
        if (!parametroLiberado(jdbc)) {
            return;
        }

        NativeSql sqlOldRegras = new NativeSql(jdbc);
        NativeSql sqlNewRegras = new NativeSql(jdbc);
        int i = 0;
        // Maps each TFPREGCALC code, as a string, to its other column values.
        Map<String, Map<Object, Object>> newVal = new HashMap<String, Map<Object, Object>>();
        Map<Object, Object> dadosChaveAtual = null;
        Map<String, Object> insertVals = null;
        List<String> newTabColumns = new ArrayList<String>();
        List<String> oldTabColumns = new ArrayList<String>();

        sqlOldRegras.appendSql("SELECT * FROM TFPPRE");
        sqlNewRegras.appendSql("SELECT * FROM TFPREGCALC");

        ResultSet rsOld = sqlOldRegras.executeQuery();
        ResultSet rsNew = sqlNewRegras.executeQuery();

        ResultSetMetaData rsmdOld = rsOld.getMetaData();
        ResultSetMetaData rsmdNew = rsNew.getMetaData();

        //Adiciona os nomes das colunas da tabela.
        for (i = 1; i <= rsmdOld.getColumnCount(); i++)
            oldTabColumns.add(rsmdOld.getColumnName(i));

        // The TFPREGCALC column names decide which TFPPRE columns are copied below.
        for (i = 1; i <= rsmdNew.getColumnCount(); i++)
            newTabColumns.add(rsmdNew.getColumnName(i));

        //Adiciona os valores da tabela sem a chave.
        while (rsNew.next()) {
            // A fresh map per row, so each code keeps its own values.
            dadosChaveAtual = new HashMap<Object, Object>();

            for (i = 1; i <= rsmdNew.getColumnCount(); i++) {
                if (!rsmdNew.getColumnName(i).equals("CODREGCALC"))
                    dadosChaveAtual.put(rsmdNew.getColumnName(i), rsNew.getObject(rsmdNew.getColumnName(i)));
            }

            newVal.put(rsNew.getString("CODREGCALC"), dadosChaveAtual);
            dadosChaveAtual = null;
        }

        while (rsOld.next()) {
            // Both codes are compared as strings, so the match depends on both columns reading
            // back with the same text.
            if (!newVal.containsKey(rsOld.getString("CODPREF"))) {
                insertVals = new HashMap<String, Object>();
                // The new row's key is the old CODPREF value, and every column present in both
                // tables is copied by name, with a null CODUSU replaced by 0. For example, a
                // TFPPRE row with CODPREF 7 and DESCRICAO "X" and no match gives a TFPREGCALC row
                // with CODREGCALC 7 and DESCRICAO "X", plus any other shared columns.
                insertVals.put("CODREGCALC", rsOld.getObject("CODPREF"));

                for (i = 1; i <= rsmdOld.getColumnCount(); i++) {
                    if (newTabColumns.contains(rsmdOld.getColumnName(i))) {
                        if (rsmdOld.getColumnName(i).equals("CODUSU") && rsOld.getObject("CODUSU") == null)
                            insertVals.put(rsmdOld.getColumnName(i), 0);
                        else
                            insertVals.put(rsmdOld.getColumnName(i), rsOld.getObject(rsmdOld.getColumnName(i)));
                    }
                }

                inserirDados(insertVals, jdbc);
                insertVals.clear();
            }
        }

        DBUtils.closeConnections(sqlOldRegras, sqlNewRegras);
        DBUtils.closeConnections(rsOld, rsNew);
    }

    /**
     * Inserts into TFPPRE each TFPREGCALC code not yet used as a CODPREF, with its description,
     * then runs the holiday sync. Errors from the TFPPRE part are printed and rethrown, while the
     * holiday sync reports its own errors and does not throw.
     */
    public void verificarCorrespondenciaTabelas(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        NativeSql sqlUpdate = null;
        ResultSet res = null;

        try {
            //Alimenta TFPPRE após inclusão de novos registros na TFPREGCALC
            sql = new NativeSql(jdbc);
            // Codes already copied are excluded by the NOT IN subquery, so each run inserts only
            // codes added since the previous one.
            sql.appendSql("SELECT CODREGCALC, DESCRICAO FROM TFPREGCALC WHERE CODREGCALC NOT IN (SELECT CODPREF FROM TFPPRE)");

            sqlUpdate = new NativeSql(jdbc);
            sqlUpdate.appendSql("INSERT INTO TFPPRE (CODPREF, DESCRICAO) VALUES (:CODPREF, :DESCRICAO)");
            // One prepared insert serves every row, and its parameters are cleared on each pass.
            sqlUpdate.setReuseStatements(true);

            res = sql.executeQuery();

            while (res.next()) {
                sqlUpdate.cleanParameters();
                sqlUpdate.setNamedParameter("CODPREF", res.getBigDecimal("CODREGCALC"));
                sqlUpdate.setNamedParameter("DESCRICAO", res.getString("DESCRICAO"));
                sqlUpdate.executeUpdate();
            }

            //Alimenta TFPFNCF após inclusão de novos registros na TFPDFC
            verificarCorrespondenciaTabelasFeriadosNaoComputados(jdbc);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (sqlUpdate != null) {
                NativeSql.releaseResources(sqlUpdate);
                sqlUpdate = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    //Alimenta TFPFNCF a partir da TFPDFC
    private void verificarCorrespondenciaTabelasFeriadosNaoComputados(JdbcWrapper jdbc) throws Exception {
        NativeSql selectSql = null;
        NativeSql updateSql = null;
        ResultSet res = null;

        try {
            selectSql = new NativeSql(jdbc);
            // A TFPDFC row is copied only when TFPFNCF has no row with the same code (CODPREF
            // matched against CODREGCALC) and the same DTDESCONSIDERA, so reruns skip pairs
            // already copied.
            selectSql.appendSql("SELECT DFC.* FROM TFPDFC DFC WHERE (SELECT COUNT(*) FROM TFPFNCF WHERE CODREGCALC = DFC.CODPREF AND DTDESCONSIDERA = DFC.DTDESCONSIDERA) = 0");

            updateSql = new NativeSql(jdbc);
            updateSql.setReuseStatements(true);
            updateSql.appendSql("INSERT INTO TFPFNCF (CODREGCALC, DTDESCONSIDERA, OBSERVACAO, RECORRENTE, DTALTER, CODUSU) ");
            updateSql.appendSql("VALUES (:CODREGCALC, :DTDESCONSIDERA, :OBSERVACAO, :RECORRENTE, :DTALTER, :CODUSU)");

            res = selectSql.executeQuery();

            while (res.next()) {
                // Parameters are not cleared between rows, but all six are set on every pass, so
                // each row overwrites the previous values. RECORRENTE is always "N", and
                // OBSERVACAO, DTALTER and CODUSU come from the source row.
                updateSql.setNamedParameter("CODREGCALC", res.getBigDecimal("CODPREF"));
                updateSql.setNamedParameter("DTDESCONSIDERA", res.getTimestamp("DTDESCONSIDERA"));
                updateSql.setNamedParameter("OBSERVACAO", res.getString("OBSERVACAO"));
                updateSql.setNamedParameter("RECORRENTE", "N");
                updateSql.setNamedParameter("DTALTER", res.getTimestamp("DTALTER"));
                updateSql.setNamedParameter("CODUSU", res.getBigDecimal("CODUSU"));
                updateSql.executeUpdate();
            }
        } catch (Exception e) {
            // Any failure is printed and the method returns normally, so the caller's flow
            // continues. Rows inserted before the failure stay in place.
            e.printStackTrace();
            return;
        } finally {
            if (selectSql != null) {
                NativeSql.releaseResources(selectSql);
                selectSql = null;
            }

            if (updateSql != null) {
                NativeSql.releaseResources(updateSql);
                updateSql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    //Insere novos dados, caso não exista.
    private void inserirDados(Map<String, Object> insertVals, JdbcWrapper jdbc) throws Exception {
        // Builds the column list and the placeholder list in the same pass over the map, so their
        // orders match, and entries with a null value are left out of both. For example,
        // {CODREGCALC=7, DESCRICAO="X", OBS=null} gives (CODREGCALC,DESCRICAO) VALUES
        // (:CODREGCALC,:DESCRICAO), in HashMap iteration order. Values are looked up by the
        // upper-cased key, so a key whose upper-case form is not in the map counts as null and is
        // skipped.
        StringBuffer strQuery = new StringBuffer();
        StringBuffer strParameters = new StringBuffer();
        int i = 0;

        strQuery.append("INSERT INTO ");
        strQuery.append(" TFPREGCALC ");
        strQuery.append(" (");

        for (Map.Entry<String, Object> entry : insertVals.entrySet()) {
            if (insertVals.get(entry.getKey().toUpperCase()) != null) {
                // i counts the columns already written and only decides whether a comma comes
                // before the next one.
                if (i != 0) {
                    strQuery.append(",");
                }

                strQuery.append(entry.getKey().toUpperCase());

                if (i != 0) {
                    strParameters.append(",");
                }

                strParameters.append(":" + entry.getKey().toUpperCase());

                i++;
            }
        }

        strQuery.append(") VALUES (");
        strQuery.append(strParameters);
        strQuery.append(")");

        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(strQuery.toString());

        // Every entry is bound under its upper-cased name, including entries left out of the
        // statement.
        for (Map.Entry<String, Object> entryParam : insertVals.entrySet()) {
            sql.setNamedParameter(entryParam.getKey().toUpperCase(), insertVals.get(entryParam.getKey().toUpperCase()));
        }

        sql.executeUpdate();

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
    }

    //Atualiza os dados com base na chave
    private void atualizarDados(JdbcWrapper jdbc, List<String> newTabColumns, ResultSet rsOld, ResultSetMetaData rsmdOld) throws Exception {
        // Writes the current row of rsOld, which the caller must already have positioned, over the
        // TFPREGCALC row whose CODREGCALC equals its CODPREF as text. Shared columns form the SET
        // list. Null values get defaults: ARREDSALLIQ and CODUSU become 0, and FERPROPERAQUI
        // becomes "N". CODREGCALC comes from the matching row, so a match must exist before the
        // final update runs.
        int i = 0;
        StringBuilder sbUpdate = new StringBuilder();
        BigDecimal CODREGCALC = null;
        NativeSql sqlNewRegras = new NativeSql(jdbc);
        NativeSql sqlInsert = new NativeSql(jdbc);
        sqlInsert.setReuseStatements(true);
        sqlNewRegras.appendSql("SELECT CODREGCALC FROM TFPREGCALC");

        try {
            ResultSet rsNew = sqlNewRegras.executeQuery();

            while (rsNew.next()) {
                // Scans every TFPREGCALC code, comparing as strings, to find the row matching the
                // current rsOld row.
                if (rsNew.getString("CODREGCALC").equals(rsOld.getString("CODPREF"))) {
                    for (i = 1; i <= rsmdOld.getColumnCount(); i++) {
                        if (newTabColumns.contains(rsmdOld.getColumnName(i))) {
                            if (sbUpdate.length() == 0) {
                                sbUpdate.append(rsmdOld.getColumnName(i).toString() + " = :" + rsmdOld.getColumnName(i).toString());
                            } else {
                                sbUpdate.append(", " + rsmdOld.getColumnName(i).toString() + " = :" + rsmdOld.getColumnName(i).toString());
                            }

                            CODREGCALC = rsNew.getBigDecimal("CODREGCALC");

                            if (rsOld.getObject(i) == null && rsmdOld.getColumnName(i).toString().equals("ARREDSALLIQ")) {
                                sqlInsert.setNamedParameter(rsmdOld.getColumnName(i).toString(), BigDecimal.ZERO);
                            } else if (rsOld.getObject(i) == null && rsmdOld.getColumnName(i).toString().equals("FERPROPERAQUI")) {
                                sqlInsert.setNamedParameter(rsmdOld.getColumnName(i).toString(), "N");
                            } else if (rsOld.getObject(i) == null && rsmdOld.getColumnName(i).toString().equals("CODUSU")) {
                                sqlInsert.setNamedParameter(rsmdOld.getColumnName(i).toString(), BigDecimal.ZERO);
                            } else {
                                sqlInsert.setNamedParameter(rsmdOld.getColumnName(i).toString(), rsOld.getObject(i));
                            }
                        }
                    }
                }
            }

            // The SQL text is appended after the values were bound above, and the WHERE key is
            // bound last.
            sqlInsert.appendSql("UPDATE TFPREGCALC SET ");
            sqlInsert.appendSql(sbUpdate.toString());
            sqlInsert.appendSql(" WHERE CODREGCALC = :CODREGCALC");
            sqlInsert.setNamedParameter("CODREGCALC", CODREGCALC);
            if (CODREGCALC.compareTo(new BigDecimal(41)) == 0) {
                System.out.println(CODREGCALC);
            }

            sqlInsert.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sqlNewRegras != null) {
                NativeSql.releaseResources(sqlNewRegras);
                sqlNewRegras = null;
            }

            if (sqlInsert != null) {
                NativeSql.releaseResources(sqlInsert);
                sqlInsert = null;
            }
        }
    }

    //Verifica se a rotina de Sincronização está liberada, senão, não executa.
    private boolean parametroLiberado(JdbcWrapper jdbc) throws Exception {
        // Returns true only when TSIPAR has an FPSINCREGRA row whose LOGICO is exactly "S". A
        // missing row or any other value gives false.
        boolean retorno = false;
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPSINCREGRA'");
        ResultSet rs = sql.executeQuery();

        if (rs.next()) {
            if (rs.getString(1).equals("S"))
                retorno = true;
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }

        if (rs != null) {
            rs.close();
            rs = null;
        }

        return retorno;
    }
}
