/*
 * Stand-in for the host platform's data dictionary: the host describes every table of its database in TDDTAB
 * (tables), TDDCAM (fields, with their type codes) and TDDINS (instances: the entity names over a table). When the
 * database opens, the rows missing for the tables of the schema and the entities of entity-dictionary.json are
 * added; the rows already there (a user's additional fields AD_*) stay as they are.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityDictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

final class DataDictionary {

    private static final String TEXT = "('CHARACTER VARYING', 'CHARACTER')";

    /** The tables of the schema, described by their names. */
    private static final String TABLES = "INSERT INTO TDDTAB (NOMETAB, DESCRTAB)"
            + " SELECT T.TABLE_NAME, T.TABLE_NAME FROM INFORMATION_SCHEMA.TABLES T"
            + " WHERE T.TABLE_SCHEMA = CURRENT_SCHEMA AND T.TABLE_TYPE = 'BASE TABLE'"
            + " AND NOT EXISTS (SELECT 1 FROM TDDTAB D WHERE D.NOMETAB = T.TABLE_NAME)";

    /**
     * The columns of the tables of TDDTAB, described by their names. Type codes: S text, I integer, F decimal, D date (Oracle's
     * DATE), H date and time, C long text, B binary. Size: the length of a text, the precision of a number. The
     * presentation field of a table is its first text field named DESCR*, else NOME*, unless the table has one.
     */
    private static final String FIELDS = "INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TAMANHO, CALCULADO, ADICIONAL, APRESENTACAO)"
            + " SELECT C.TABLE_NAME, C.COLUMN_NAME, C.COLUMN_NAME,"
            + " CASE WHEN C.DATA_TYPE IN " + TEXT + " THEN 'S'"
            + " WHEN C.DATA_TYPE IN ('NUMERIC', 'DECIMAL') AND C.NUMERIC_SCALE = 0 OR C.DATA_TYPE IN ('INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'I'"
            + " WHEN C.DATA_TYPE IN ('NUMERIC', 'DECIMAL', 'DECFLOAT', 'DOUBLE PRECISION', 'REAL') THEN 'F'"
            + " WHEN C.DATA_TYPE = 'DATE' OR C.DATA_TYPE = 'TIMESTAMP' AND C.DATETIME_PRECISION = 0 THEN 'D'"
            + " WHEN C.DATA_TYPE LIKE 'TIMESTAMP%' THEN 'H'"
            + " WHEN C.DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'C' ELSE 'B' END,"
            + " CASE WHEN C.DATA_TYPE IN " + TEXT + " THEN C.CHARACTER_MAXIMUM_LENGTH ELSE C.NUMERIC_PRECISION END,"
            + " 'N', CASE WHEN C.COLUMN_NAME LIKE 'AD\\_%' ESCAPE '\\' THEN 'S' ELSE 'N' END,"
            + " CASE WHEN C.ORDEM = 1 AND C.PRIORIDADE < 2 AND NOT EXISTS (SELECT 1 FROM TDDCAM A WHERE A.NOMETAB = C.TABLE_NAME AND A.APRESENTACAO = 'S')"
            + " THEN 'S' ELSE 'N' END"
            + " FROM (SELECT P.*, ROW_NUMBER() OVER (PARTITION BY P.TABLE_NAME ORDER BY P.PRIORIDADE, P.ORDINAL_POSITION) ORDEM"
            + " FROM (SELECT L.TABLE_NAME, L.COLUMN_NAME, L.DATA_TYPE, L.NUMERIC_SCALE, L.NUMERIC_PRECISION, L.DATETIME_PRECISION,"
            + " L.CHARACTER_MAXIMUM_LENGTH, L.ORDINAL_POSITION, CASE WHEN L.DATA_TYPE NOT IN " + TEXT + " THEN 2"
            + " WHEN L.COLUMN_NAME LIKE 'DESCR%' THEN 0 WHEN L.COLUMN_NAME LIKE 'NOME%' THEN 1 ELSE 2 END PRIORIDADE"
            + " FROM INFORMATION_SCHEMA.COLUMNS L JOIN TDDTAB T ON T.NOMETAB = L.TABLE_NAME WHERE L.TABLE_SCHEMA = CURRENT_SCHEMA) P) C"
            + " WHERE NOT EXISTS (SELECT 1 FROM TDDCAM D WHERE D.NOMETAB = C.TABLE_NAME AND D.NOMECAMPO = C.COLUMN_NAME)";

    /** An entity of entity-dictionary.json over its table, described by its name, numbered after the last instance. */
    private static final String INSTANCE = "INSERT INTO TDDINS (NUINSTANCIA, NOMETAB, NOMEINSTANCIA, DESCRINSTANCIA)"
            + " SELECT N.NU, ?, ?, ? FROM (SELECT COALESCE(MAX(NUINSTANCIA), 0) + 1 NU FROM TDDINS) N"
            + " WHERE NOT EXISTS (SELECT 1 FROM TDDINS I WHERE I.NOMEINSTANCIA = ?)";

    private DataDictionary() {
    }

    static void fill(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(TABLES);
            st.executeUpdate(FIELDS);
        }
        try (PreparedStatement ps = conn.prepareStatement(INSTANCE)) {
            for (String entity : EntityDictionary.names()) {
                ps.setString(1, EntityDictionary.table(entity));
                ps.setString(2, entity);
                ps.setString(3, entity);
                ps.setString(4, entity);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
