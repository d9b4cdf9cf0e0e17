/*
 * Applies an approved benefit request to the employee's records and sends a Telegram message on
 * approval or denial. persistRequest loads the Employee keys from the request and reads the
 * request's dependants and vouchers into the relatives and vales fields. It then creates new
 * dependants in TFPDPD, links the employee to the benefit in TFPFBE if that link is absent, links
 * each dependant in TFPDFB and inserts vouchers into TFPVAL. createNewRelatives must run before
 * insertRelative, because it assigns the sequence numbers insertRelative writes. A data failure
 * rolls the connection back and rethrows, while a failed notification is ignored.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Benefit implements Request {

    /**
     * Set from the request at the start of persistRequest and rejectRequest; every later query and
     * insert takes its keys from here.
     */
    private Employee employee;
    /**
     * Dependants listed on the request; entries with no SEQUENCIA are new and get one assigned in
     * createNewRelatives.
     */
    private List<Relative> relatives;
    /**
     * Voucher rows copied from TFPREQBENVALE as JSON objects, read back by insertValesVinculacao.
     */
    private JsonArray vales;

    @Override
    public void persistRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        Connection conn = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // Raw connection used by the PreparedStatement inserts; the same connection is rolled
            // back in the catch block.
            conn = jdbc.getConnection();
            employee = new Employee(jdbc, reqID);

            // Pegando os dados do novo dependente
            this.relatives = getRelatives(jdbc);
            // Filters by employee.origemID, which the Employee join (REQ.ORIGEMID=BEN.ID) makes
            // equal to benID, so vouchers and dependants come from the same benefit request.
            this.vales = getValesVinculacao(jdbc);

            // Must run before insertRelative: it writes the new SEQUENCIA into each new Relative,
            // and insertRelative reads that value.
            createNewRelatives(conn, jdbc);

            // The employee-benefit row is inserted only when no TFPFBE row exists for this CODEMP,
            // CODFUNC and CODBEN, so a second approval for the same benefit does not insert the
            // link again.
            if (!hasBenefit(jdbc))
                insertEmployee(conn);

            if (!relatives.isEmpty())
                insertRelative(conn);


            if (vales.size() > 0) {
                insertValesVinculacao(conn);
            }

            // Kept in its own try so a failure while looking up the description or sending the
            // message cannot reach the outer catch and roll back the approved data.
            try {
                String descBen = getBenDesc(jdbc);
                LambdaHelper.sendTelegramNotification(employee.codEmp, employee.codFunc, "Uhulll [fireworks][fireworks][fireworks] Sua requisição do <b>Benefício</b> <b>" + descBen + "</b> acabou de ser <b>APROVADA</b>! [happy][beneficio]  ");
            } catch (Exception e) { /* Eita deu erro mas não tem nada a ver com a requisição */ }

        } catch (Exception e) {
            e.printStackTrace();
            // conn is still null only when the failure came before getConnection returned, so
            // there is nothing to roll back then.
            if (conn != null)
                conn.rollback();
            throw e;
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    private boolean hasBenefit(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPFBE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODBEN=:CODBEN");
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("CODBEN", employee.codBen);
            res = sql.executeQuery();

            // isBeforeFirst is true when the result has at least one row, so existence is answered
            // without reading any row.
            return res.isBeforeFirst();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * Links the employee to the request's benefit with one row keyed by company, employee and
     * benefit code.
     */
    private void insertEmployee(Connection conn) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO TFPFBE (CODEMP, CODFUNC, CODBEN) VALUES (?, ?, ?)");

        PreparedStatement ps = conn.prepareStatement(sql.toString());

        ps.setBigDecimal(1, employee.codEmp);
        ps.setBigDecimal(2, employee.codFunc);
        ps.setBigDecimal(3, employee.codBen);
        ps.executeUpdate();
    }

    /**
     * Parameters 1 to 3 stay bound across executions and only SEQUENCIA changes, so each relative
     * gives one row; relatives with sequences 1, 4 and 5 give three rows sharing the same employee
     * and benefit.
     */
    private void insertRelative(Connection conn) throws Exception {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (?,?,?,?)");
        ps.setBigDecimal(1, employee.codEmp);
        ps.setBigDecimal(2, employee.codFunc);
        ps.setBigDecimal(3, employee.codBen);
        for (Relative rel : relatives) {
            ps.setBigDecimal(4, rel.sequencia);
            ps.executeUpdate();
        }
    }

    /**
     * Reads dependants by REQBENID = employee.benID in SEQUENCIA order; CODEMP and CODFUNC are
     * copied from employee rather than read from the row.
     */
    private List<Relative> getRelatives(JdbcWrapper jdbc) throws Exception {
        List<Relative> relatives = new ArrayList<>();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQBENDPD WHERE REQBENID=:BENID ORDER BY SEQUENCIA");
            sql.setNamedParameter("BENID", employee.benID);
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            res = sql.executeQuery();
            while (res.next()) {
                Relative rel = new Relative();
                rel.codEmp = employee.codEmp;
                rel.codFunc = employee.codFunc;
                // A NULL SEQUENCIA comes back as null, which is what marks the dependant as new
                // for createNewRelatives.
                rel.sequencia = res.getBigDecimal("SEQUENCIA");
                // getInt returns 0 for a NULL GRAUPARENT.
                rel.grauParent = res.getInt("GRAUPARENT");
                rel.dtNasc = res.getDate("DTNASC");
                rel.nome = res.getString("NOME");
                rel.cpf = res.getString("CPF");

                relatives.add(rel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return relatives;
    }

    /**
     * Returns one more than the largest SEQUENCIA in TFPDPD for the employee, or 1 when there is
     * none: with existing 1, 2 and 7 it returns 8.
     */
    private BigDecimal getRelativesSequence(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        BigDecimal sequencia = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(SEQUENCIA) AS LASTSEQ FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            if (res.next())
                sequencia = res.getBigDecimal("LASTSEQ");

            // MAX over no rows yields one row holding NULL, so null is turned into zero here
            // before the final increment.
            if (sequencia == null)
                sequencia = BigDecimal.ZERO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return sequencia.add(BigDecimal.ONE);
    }

    /**
     * Inserts only the relatives whose sequencia is null. The first new one triggers a single MAX
     * lookup and later ones count up locally: with a current maximum of 3 and two new dependants
     * they get 4 and 5. All relatives carry employee's codEmp and codFunc, so that one lookup
     * covers every new entry.
     */
    private void createNewRelatives(Connection conn, JdbcWrapper jdbc) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO TFPDPD (CODEMP, CODFUNC, NOMEDEPEND, GRAUPARENTESCO, DTNASC, CPF, SEQUENCIA) VALUES ");
        sql.append("(?, ?, ?, ?, ?, ?, ?)");

        PreparedStatement ps = conn.prepareStatement(sql.toString());

        BigDecimal sequence = null;
        for (Relative rel : relatives) {
            if (rel.sequencia == null) {
                // Gerar o valor dessa tabela pk(CODEMP, CODFUNC, SEQUENCIA);
                if (sequence == null)
                    sequence = getRelativesSequence(jdbc, rel.codEmp, rel.codFunc);

                // Writing the number back into rel lets insertRelative link this new dependant by
                // the same SEQUENCIA.
                rel.sequencia = sequence;

                ps.setBigDecimal(1, rel.codEmp);
                ps.setBigDecimal(2, rel.codFunc);
                ps.setString(3, rel.nome);
                ps.setInt(4, rel.grauParent);
                ps.setDate(5, rel.dtNasc);
                ps.setString(6, rel.cpf);
                ps.setBigDecimal(7, rel.sequencia);

                sequence = sequence.add(BigDecimal.ONE);

                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns the benefit's DESCRICAO, or an empty string when no TFPBEN row matches; used only in
     * notification text.
     */
    private String getBenDesc(JdbcWrapper jdbc) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPBEN WHERE CODBEN=:CODBEN");
            sql.setNamedParameter("CODBEN", employee.codBen);
            res = sql.executeQuery();
            if (!res.next())
                return "";

            return res.getString("DESCRICAO");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            // A failure while closing is printed rather than thrown, so it cannot replace the
            // method's return value or its original exception.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    private JsonArray getValesVinculacao(JdbcWrapper jdbc) throws Exception {
        JsonArray vales = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQBENVALE WHERE REQBENID=:BENID ");
            sql.setNamedParameter("BENID", employee.origemID);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject obj = new JsonObject();
                obj.addProperty("CODLINHA", res.getBigDecimal("CODLINHA"));
                obj.addProperty("VLRTARIFA", res.getBigDecimal("VLRTARIFA"));
                // REFERENCIA is kept as dd/MM/yyyy text, which insertValesVinculacao turns back
                // into a timestamp through JsonUtils.getTimestamp.
                obj.addProperty("REFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
                obj.addProperty("QTDDIAS", res.getBigDecimal("QTDDIAS"));
                obj.addProperty("PASSESDIA", res.getBigDecimal("PASSESDIA"));
                obj.addProperty("MANTEMPROXIMAREF", res.getString("MANTEMPROXIMAREF"));
                // The source column is TIPOVALE, but the key is TIPO, the name
                // insertValesVinculacao reads.
                obj.addProperty("TIPO", res.getString("TIPOVALE"));

                vales.add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return vales;
    }

    private void insertValesVinculacao(Connection conn) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO TFPVAL (CODEMP, CODFUNC, CODLINHA, PASSESDIA, QTDDIAS, TIPO, REFERENCIA, VALOR, MANTEMPROXIMAREF) VALUES ");
        sql.append("(?, ?, ?, ?, ?, ?, ?, ?, ?)");
        PreparedStatement ps = conn.prepareStatement(sql.toString());

        for (JsonElement jsonElement : vales) {
            // break ends the loop at the first null entry instead of skipping it;
            // getValesVinculacao adds only JsonObjects, so every voucher read is inserted.
            if (jsonElement == null || jsonElement.isJsonNull())
                break;

            JsonObject json = jsonElement.getAsJsonObject();

            ps.setBigDecimal(1, employee.codEmp);
            ps.setBigDecimal(2, employee.codFunc);
            ps.setBigDecimal(3, JsonUtils.getBigDecimal(json, "CODLINHA"));
            ps.setBigDecimal(4, JsonUtils.getBigDecimal(json, "PASSESDIA"));
            ps.setBigDecimal(5, JsonUtils.getBigDecimal(json, "QTDDIAS"));
            ps.setString(6, JsonUtils.getString(json, "TIPO"));
            ps.setTimestamp(7, JsonUtils.getTimestamp(json, "REFERENCIA"));
            // The request's VLRTARIFA fills the VALOR column of TFPVAL.
            ps.setBigDecimal(8, JsonUtils.getBigDecimal(json, "VLRTARIFA"));
            ps.setString(9, JsonUtils.getString(json, "MANTEMPROXIMAREF"));
            ps.executeUpdate();
        }

    }

    /**
     * Empty; approval work happens in the one-argument overload.
     */
    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {

    }

    /**
     * Keys of one benefit request, read from TFPREQ joined to TFPREQBEN where ORIGEMTIPO is 'B'.
     * When no row matches, every field stays null and later queries and inserts run with null
     * parameters.
     */
    private static class Employee {
        public BigDecimal codFunc;
        public BigDecimal codEmp;
        public BigDecimal codBen;
        public BigDecimal benID;
        public BigDecimal origemID;

        public Employee(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
            NativeSql sql = null;
            ResultSet res = null;
            try {
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT BEN.ID, BEN.CODFUNC, BEN.CODEMP, BEN.CODBEN, REQ.ORIGEMID ");
                sql.appendSql("FROM TFPREQ REQ INNER JOIN TFPREQBEN BEN ");
                sql.appendSql("ON REQ.ORIGEMID=BEN.ID ");
                sql.appendSql("WHERE ORIGEMTIPO='B' AND REQ.ID=:ID ");
                sql.setNamedParameter("ID", reqID);
                res = sql.executeQuery();
                if (res.next()) {
                    this.codFunc = res.getBigDecimal("CODFUNC");
                    this.codEmp = res.getBigDecimal("CODEMP");
                    this.codBen = res.getBigDecimal("CODBEN");
                    this.benID = res.getBigDecimal("ID");
                    this.origemID = res.getBigDecimal("ORIGEMID");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                if (res != null) {
                    res.close();
                    res = null;
                }
            }
        }
    }

    /**
     * One dependant of the request; a null sequencia means it is not yet in TFPDPD.
     */
    private static class Relative {
        public BigDecimal codFunc;
        public BigDecimal codEmp;
        public String nome;
        public int grauParent;
        public Date dtNasc;
        public String cpf;
        public BigDecimal sequencia;

    }

    /**
     * Rejection changes no data: Employee is loaded only to address the denial message and name
     * the benefit in it.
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

            employee = new Employee(jdbc, reqID);

            // Notification errors are swallowed as in persistRequest, so messaging problems never
            // make the rejection itself fail.
            try {
                String descBen = getBenDesc(jdbc);
                LambdaHelper.sendTelegramNotification(employee.codEmp, employee.codFunc, "Eita...[incomodado] como vou te falar isso [sad] Infelizmente, sua requisição do <b>Benefício</b> <b>" + descBen + "</b> foi <b>negada</b>. [sad][beneficio] ");
            } catch (Exception e) { /* Eita deu erro mas não tem nada a ver com a requisição */ }


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Options are ignored, so persistence behaves the same whatever is passed.
     */
    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions) {

    }
}
