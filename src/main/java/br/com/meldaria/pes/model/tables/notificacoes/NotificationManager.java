/*
 * Stores user notifications as rows of TFPNOTIFIC. Notification is a fluent builder: its setters
 * fill in title, content, recipient, employee and the launcher JSON. push then opens its own Jape
 * and JDBC session, replaces |FUNC| with the employee name, picks the next ID and inserts the row.
 * notifyLeader and notifyAllDP first look up recipient user codes through users, which runs in a
 * separate session. They then build and push one notification per user, with the same title,
 * content, employee and extra data.
 */
package br.com.meldaria.pes.model.tables.notificacoes;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Notificações dos usuários, gravadas em TFPNOTIFIC (lidas pelo NotificationsSP). Um "|FUNC|" no
 * conteúdo é trocado pelo nome do funcionário informado.
 */
public class NotificationManager {

    /** Tela que a notificação abre, com o registro indicado em OP_LANCADOR. */
    public enum Window {
        /**
         * Only constant. Its resourceId is written to RESOURCEID when setLoadByPk gets a key
         * without its own resourceId.
         */
        GerenciadorPessoas("br.com.meldaria.rh.GerenciadorPessoas");

        private final String resourceId;

        Window(String resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Starts an empty builder. Nothing is written until push, and push writes nothing while no
     * recipient is set.
     */
    public static Notification pushNotification() {
        return new Notification();
    }

    /** Notifica os líderes (TCSRUS) do usuário do funcionário. */
    public static void notifyLeader(BigDecimal codEmp, BigDecimal codFunc, String title, String content,
            JsonObject extra) throws Exception {
        // Leaders are the TCSRUS users (RUS.CODUSU) linked with VINCULO = 'S' to a user whose
        // employee is codEmp/codFunc. DISTINCT yields each leader once even when several such
        // users share that leader.
        List<BigDecimal> leaders = users("SELECT DISTINCT RUS.CODUSU FROM TCSRUS RUS "
                + "INNER JOIN TSIUSU USU ON USU.CODUSU = RUS.CODUSUREL "
                + "WHERE USU.CODEMP = :CODEMP AND USU.CODFUNC = :CODFUNC AND RUS.VINCULO = 'S'", codEmp, codFunc);
        // Each leader gets a separate row. An exception from one push stops the loop, and the
        // remaining leaders are not notified.
        for (BigDecimal codUsu : leaders)
            pushNotification().setTitle(title).setContent(content).setDestinatario(codUsu)
                    .setFuncionario(codEmp, codFunc).setExtra(extra).push();
    }

    /** Notifica todos os usuários do DP (funcionário com PERTENCEDP = 'S'). */
    public static void notifyAllDP(BigDecimal codEmp, BigDecimal codFunc, String title, String content,
            JsonObject extra) throws Exception {
        // The query has no parameters, so users receives nulls. Here codEmp and codFunc only tag
        // the notification and feed the |FUNC| replacement.
        List<BigDecimal> dp = users("SELECT DISTINCT USU.CODUSU FROM TSIUSU USU "
                + "INNER JOIN TFPFUN FUN ON FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC "
                + "WHERE FUN.PERTENCEDP = 'S'", null, null);
        for (BigDecimal codUsu : dp)
            pushNotification().setTitle(title).setContent(content).setDestinatario(codUsu)
                    .setFuncionario(codEmp, codFunc).setExtra(extra).push();
    }

    /**
     * Runs the query in its own session and returns every CODUSU value in result-set order, or an
     * empty list when no row matches. Both named parameters are bound only when the text contains
     * :CODEMP, so binding CODFUNC depends on :CODEMP being present.
     */
    private static List<BigDecimal> users(String query, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        List<BigDecimal> result = new ArrayList<>();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (query.contains(":CODEMP")) {
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
            }
            res = sql.executeQuery();
            while (res.next())
                result.add(res.getBigDecimal("CODUSU"));
        } finally {
            // Resources are released in reverse order of opening: result set, statement, JDBC
            // session, then Jape session.
            if (res != null)
                res.close();
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return result;
    }

    /** Uma notificação a montar; push grava a linha. */
    public static class Notification {
        private String title;
        private String content;
        private BigDecimal destinatario;
        private BigDecimal codEmp;
        private BigDecimal codFunc;
        private String resourceId;
        /**
         * JSON written to OP_LANCADOR. It is set by setLoadByPk or replaced by setExtra, whichever
         * runs last.
         */
        private JsonObject lancador;

        public Notification setTitle(String title) {
            this.title = title;
            return this;
        }

        public Notification setContent(String content) {
            this.content = content;
            return this;
        }

        public Notification setDestinatario(BigDecimal codUsu) {
            this.destinatario = codUsu;
            return this;
        }

        public Notification setFuncionario(BigDecimal codEmp, BigDecimal codFunc) {
            this.codEmp = codEmp;
            this.codFunc = codFunc;
            return this;
        }

        /** A tela a abrir e a chave do registro; um "resourceId" nos dados prevalece. */
        public Notification setLoadByPk(Window window, JsonObject pk) {
            // Example: setLoadByPk(Window.GerenciadorPessoas, {"CODFUNC":7}) gives
            // {"window":"GerenciadorPessoas","pk":{"CODFUNC":7}} and resourceId
            // "br.com.meldaria.rh.GerenciadorPessoas". A null pk gives an empty pk object.
            JsonObject lancador = new JsonObject();
            lancador.addProperty("window", window.name());
            // deepCopy keeps later changes to the caller's object out of the stored launcher.
            lancador.add("pk", pk == null ? new JsonObject() : pk.deepCopy());
            this.lancador = lancador;
            // A resourceId that is JSON null counts as absent, so the window's own id is used.
            this.resourceId = pk != null && pk.has("resourceId") && !pk.get("resourceId").isJsonNull()
                    ? pk.get("resourceId").getAsString() : window.resourceId;
            return this;
        }

        /**
         * Package-private and used by the notify methods. A null extra leaves the current launcher
         * as it is. Otherwise a copy replaces the launcher whole, and resourceId is not touched.
         */
        Notification setExtra(JsonObject extra) {
            if (extra != null)
                this.lancador = extra.deepCopy();
            return this;
        }

        /** Grava a notificação; sem destinatário nada é gravado. */
        public void push() throws Exception {
            // Checked before any session is opened, so a builder without a recipient does no
            // database work.
            if (destinatario == null)
                return;
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            NativeSql sql = null;
            ResultSet res = null;
            try {
                hnd = JapeSession.open();
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                String text = content;
                // The name lookup needs both codes. Without them, or when the employee row or its
                // NOMEFUNC is missing, the placeholder stays in the text. When a name is found,
                // String.replace swaps every occurrence of |FUNC|.
                if (text != null && text.contains("|FUNC|") && codEmp != null && codFunc != null) {
                    sql = new NativeSql(jdbc);
                    sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);
                    res = sql.executeQuery();
                    if (res.next() && res.getString("NOMEFUNC") != null)
                        text = text.replace("|FUNC|", res.getString("NOMEFUNC"));
                    // The result set and statement are released here and res is set to null. This
                    // lets the same variables serve the next query, and the finally block does not
                    // close them a second time.
                    res.close();
                    res = null;
                    NativeSql.releaseResources(sql);
                }

                sql = new NativeSql(jdbc);
                // The new ID is one more than the largest stored ID, and 1 on an empty table
                // because NVL turns the null MAX into 0. Example: a highest ID of 41 gives 42.
                sql.appendSql("SELECT NVL(MAX(ID), 0) + 1 AS ID FROM TFPNOTIFIC");
                res = sql.executeQuery();
                // An aggregate query returns one row, so the BigDecimal.ONE branch is only a
                // guard.
                BigDecimal id = res.next() ? res.getBigDecimal("ID") : BigDecimal.ONE;
                res.close();
                res = null;
                NativeSql.releaseResources(sql);

                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPNOTIFIC (ID, CODUSU, CODEMP, CODFUNC, DHINC, TITLE, CONTEUDO, RESOURCEID, OP_LANCADOR) ");
                sql.appendSql("VALUES (:ID, :CODUSU, :CODEMP, :CODFUNC, :DHINC, :TITLE, :CONTEUDO, :RESOURCEID, :OP_LANCADOR)");
                sql.setNamedParameter("ID", id);
                sql.setNamedParameter("CODUSU", destinatario);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                // DHINC is the application server's clock at push time.
                sql.setNamedParameter("DHINC", new Timestamp(System.currentTimeMillis()));
                sql.setNamedParameter("TITLE", title);
                sql.setNamedParameter("CONTEUDO", text);
                sql.setNamedParameter("RESOURCEID", resourceId);
                // Stored as the JSON text of lancador, or as SQL null when neither setLoadByPk nor
                // a non-null setExtra has run.
                sql.setNamedParameter("OP_LANCADOR", lancador == null ? null : lancador.toString());
                sql.executeUpdate();
            } finally {
                if (res != null)
                    res.close();
                NativeSql.releaseResources(sql);
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }
}
