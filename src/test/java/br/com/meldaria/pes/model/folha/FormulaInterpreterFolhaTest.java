/*
 * Inserts three events, a formula row and one typed movement into the H2 database, then drives the
 * formula interpreter the way a calculation does. It makes a context current, installs the formula
 * text, sets employee and month, attaches the movement query as a data provider, caches each value
 * movement by event code and evaluates event 97001. The expected 350 = 100 + 250 shows that both
 * references of the formula resolve. The finally block destroys the context, deletes the inserted
 * rows and refreshes the formula manager.
 */
package br.com.meldaria.pes.model.folha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * An event formula evaluated by the payroll's formula interpreter (Groovy stand-in): event 97001
 * is "&E97002 + &E97003", event 97002 a fixed value of the event table (100) and event 97003 a
 * value movement typed for the employee (250), read back through VLRMOV.
 */
class FormulaInterpreterFolhaTest {

    /**
     * Company, employee and month shared by the inserted movement and the query parameters; they
     * must match for the movement to be read.
     */
    private static final BigDecimal CODEMP = BigDecimal.valueOf(970);
    private static final BigDecimal CODFUNC = BigDecimal.valueOf(1);
    private static final Timestamp JULHO = Timestamp.valueOf("2024-07-01 00:00:00");

    /**
     * Runs one parameterised statement, binding values by position from 1; only the statement is
     * closed here.
     */
    private static void insert(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The SEQCALCULO values are 1 for 97002, 2 for 97003 and 3 for 97001, placing the total after
     * both operands. Only 97001 points to a formula row, through CODFORM 97001.
     */
    private static void dados() throws Exception {
        Connection c = H2Database.connection();
        String eve = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, ACUMULADOR, ATIVO)"
                + " VALUES (?, ?, 1, ?, ?, ?, ?, ?, 'N', 'S')";
        insert(c, eve, 97001, "Total", "V", 97001, BigDecimal.ZERO, 3, "S");
        insert(c, eve, 97002, "Valor fixo", "V", 0, new BigDecimal("100"), 1, "S");
        insert(c, eve, 97003, "Valor digitado", "V", 0, BigDecimal.ZERO, 2, "N");
        insert(c, "INSERT INTO TFPFOR (CODFORM, DESCRFORM, DTALTER) VALUES (?, ?, ?)", 97001, "Total", JULHO);
        // One value movement (TIPMOV M, UNIDADE V) of 250 for event 97003 in July 2024, matching
        // the filters queMovimento sets.
        insert(c, "INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, TIPEVENTO, UNIDADE, VLRMOV, INDICE)"
                + " VALUES (?, ?, ?, 'M', 97003, 1, 1, 'V', ?, 0)", JULHO, CODEMP, CODFUNC, new BigDecimal("250"));
    }

    /**
     * Loads the movement query and fills its placeholders: M-type movements only, active events
     * only, and this employee, month and payroll type N.
     */
    private static NativeSql queMovimento() throws Exception {
        NativeSql sql = BibliotecaFolha.buildSQL("sql/queMovimento.sql");
        sql.replaceSQLComment("FILTRO TIPMOV2", " AND ((MOV.TIPMOV IN ('M')))");
        sql.replaceSQLComment("WHEREATIVO", "WHERE EVE.ATIVO = 'S'");
        sql.setNamedParameter("CODEMP", CODEMP);
        sql.setNamedParameter("CODFUNC", CODFUNC);
        sql.setNamedParameter("REFERENCIA", JULHO);
        sql.setNamedParameter("TIPFOLHA", "N");
        return sql;
    }

    @Test
    void eventFormulaReadsAnotherEventAndAMovementValue() throws Exception {
        dados();
        ContextoFolha ctx = new ContextoFolha();
        // The context is made current before the interpreter is taken from it; destroyContext in
        // the finally block ends it even when an assertion fails.
        ctx.makeCurrent();
        try {
            ctx.setTipFol("N");
            ctx.setTipFolReal("N");
            ContextoFolha.clearCachedValues();
            // Installs the text for event 97001 in a refreshed manager; &E97002 and &E97003 refer
            // to the other two events' values.
            PayrollFormulaManager.refreshInstance().replaceFormula("97001", "&E97002 + &E97003", null);

            FormulaInterpreterFolha fi = ctx.getFormulaInterpreterFolha(false);
            fi.initFormula();
            // Every movement lookup through this resolver answers zero; the expected 250 is fed in
            // through addMovimentoCache below.
            fi.setResolveMovimento(codEvento -> BigDecimal.ZERO);
            fi.setParams(CODEMP, CODFUNC, JULHO, "N");

            NativeSql sql = queMovimento();
            // The query runs twice: the first result set builds the provider, and the second is
            // walked row by row to fill the cache.
            try (ResultSet rs = sql.executeQuery()) {
                QueMovimentosTypeProvider mov = QueMovimentosTypeProvider.build(rs);
                fi.addDataProvider("queMovimento", mov, false);
                fi.setRstpMov(mov);
            }
            // As the calculation does: a value movement is handed to the formulas by its code.
            try (ResultSet rs = sql.executeQuery()) {
                while (rs.next()) {
                    if ("M".equals(rs.getString("TIPMOV")) && "V".equals(rs.getString("UNIDADE"))) {
                        // Only M-type, value-unit rows are cached, keyed by event code with the
                        // movement value and its sequence as text.
                        fi.addMovimentoCache(Integer.valueOf(rs.getInt("CODEVENTO")), rs.getBigDecimal("VLRMOV"), rs.getString("SEQUENCIA"));
                    }
                }
            }
            // Releases the query once both result sets are closed.
            NativeSql.releaseResources(sql);

            // 97002's fixed 100 plus 97003's typed 250 gives 350; comparing through BigDecimal
            // lets both 350 and 350.0 pass.
            Number total = fi.evalFormula("97001", false, "0");
            assertEquals(0, new BigDecimal("350").compareTo(new BigDecimal(total.toString())), "total " + total);
        } finally {
            ctx.destroyContext();
            // events of the payroll (FOLHA 'S') would enter every later payroll calculation
            Connection c = H2Database.connection();
            insert(c, "DELETE FROM TFPMOV WHERE CODEMP = ? AND CODEVENTO = 97003", CODEMP);
            insert(c, "DELETE FROM TFPFOR WHERE CODFORM = 97001");
            insert(c, "DELETE FROM TFPEVE WHERE CODEVENTO IN (97001, 97002, 97003)");
            // Refreshed after the rows are gone, so the formula installed above is not kept.
            PayrollFormulaManager.refreshInstance();
        }
    }
}
