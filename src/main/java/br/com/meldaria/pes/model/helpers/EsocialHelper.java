/*
 * Drives payroll eSocial event generation. It resolves a company's parent company, sequence and
 * reference, inserts generation requests into TFPPARAMESOCIAL, and polls that table until no
 * request is left in status P or W. It then filters the generated events down to the requested
 * keys, releases them, and polls EVTFILA for send results. Outcomes reach the users listed in
 * TSIPAR through notifications. Pending events go to TFPSPEN, S-2230 requests are checked against
 * earlier S-2200/S-2300 rows, and TFPRGPR rows are cached in a static map. Instance fields carry
 * one run's state between the query methods, so gerarRegistro and gerarAgendados must set them
 * before each query reads them.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.CentraleSocialSPBean;
import br.com.meldaria.pes.model.services.esocial.GeracaoCompartilhada;
import br.com.meldaria.pes.model.tables.notificacoes.NotificationManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance fields hold the company, sequence, environment and reference of the run in
 * progress. gerarRegistro and gerarAgendados set them, and the private query methods read them.
 * The static members work without an instance.
 */
public class EsocialHelper
{
    /**
     * isEventoExcluidoSimplificado compares against these codes after trimming and upper-casing
     * its argument. Arrays.asList returns a fixed-size list, so add or remove on this constant
     * throws UnsupportedOperationException.
     */
    public static final List<String> EVENTOS_EXCLUIDOS_NO_SIMPLIFICADO = Arrays.asList("S-1030", "S-1035", "S-1040",
            "S-1050", "S-1060", "S-1080", "S-1250", "S-1295", "S-1300", "S-2221", "S-2245", "S-2250", "S-2260");
    /**
     * isUsaSimplificado reads this key from MGECoreParameter as a boolean.
     */
    public static final String PARAM_USAM_SIMPLIFICADO = "mgepes.sanesocial.utiliza.simplificado";
    /**
     * The parent company (CODEMPMATRIZ) of the run. It stays null until gerarRegistro or
     * gerarAgendados sets it, and getSequenciaGer, geraSequencia and deletaChaves all bind it as
     * CODEMP.
     */
    private BigDecimal codEmpGeracao = null;
    /**
     * The value getSequenciaGer reads from TFPS1000. deletaChaves uses it to limit its delete to
     * the rows of this sequence.
     */
    private int sequencia = 0;
    /**
     * The environment code bound as TPAMB/TIPAMB in the TFPS1000 query and the TFPPARAMESOCIAL
     * insert. gerarAgendados sets it back to "P" for every company.
     */
    private String tpAmb = "P";
    /**
     * The reference date. verificaParametros sets it from the REFERENCIA parameter for S-1200, and
     * gerarAgendados sets it from TFPEMP.REFERENCIA.
     */
    private Timestamp referencia = null;
    /**
     * Counts the polls continuaGeracao has made for the current company. gerarAgendados resets it
     * to 0 per company, and at 60 polls of 60 seconds (about an hour) the wait ends regardless of
     * status.
     */
    private int qntTempoParam = 0;
    /**
     * Static cache of TFPRGPR rows keyed as CODEMP + ":" + CODREGPRELIMINAR + ":RP", each holding
     * a map of that row's fields. It is shared by every instance, built on first use and dropped
     * by destroyRGPR.
     */
    private static Map<String, Map<String, Object>> tfpRGPR = null;

    /**
     * Loads the cache on the first call, then returns the named field of the row under chave. The
     * result is null when either the key or the field is absent. The caller must build the key in
     * the cache's format: CODEMP 10 and CODREGPRELIMINAR 5 give "10:5:RP".
     */
    public static Object getDataFromRGPR(String field, String chave) throws Exception
    {
        Object result = null;
        if (tfpRGPR == null)
        {
            initRGPR();
        }
        // A key that is not in the table yields a null line, and the method returns null instead
        // of throwing.
        Map<String, Object> line = tfpRGPR.get(chave);
        if (line != null)
        {
            result = line.get(field);
        }
        return result;
    }

    /**
     * The map is assigned before the query runs. If the query throws, the cache stays as an empty,
     * non-null map, and later lookups return null without retrying the load until destroyRGPR
     * runs.
     */
    private static void initRGPR() throws Exception
    {
        tfpRGPR = new HashMap<String, Map<String, Object>>();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try
        {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPRGPR");

            rs = sql.executeQuery();
            while (rs.next())
            {
                // When two rows produce the same key, the later row overwrites the earlier one.
                // The stored value is whatever DBUtils.getFieldsData builds from the current row.
                tfpRGPR.put(rs.getString("CODEMP") + ":" + rs.getString("CODREGPRELIMINAR") + ":RP",
                        DBUtils.getFieldsData(rs));
            }
        } catch (Exception e)
        {
            throw e;
        } finally
        {
            // The result set, statement, connection and session are closed on both the success
            // path and the failure path.
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
    }

    /**
     * Nulling the map, not only clearing it, makes the next getDataFromRGPR call reload TFPRGPR
     * from the database.
     */
    public static void destroyRGPR() throws Exception
    {
        if (tfpRGPR != null)
        {
            tfpRGPR.clear();
            tfpRGPR = null;
        }
    }

    public BigDecimal getCodEmpGeracao()
    {
        return codEmpGeracao;
    }

    public void setCodEmpGeracao(BigDecimal codEmpGeracao)
    {
        this.codEmpGeracao = codEmpGeracao;
    }

    public int getSequencia()
    {
        return sequencia;
    }

    public void setSequencia(int sequencia)
    {
        this.sequencia = sequencia;
    }

    public String getTpAmb()
    {
        return tpAmb;
    }

    public void setTpAmb(String tpAmb)
    {
        this.tpAmb = tpAmb;
    }

    public Timestamp getReferencia()
    {
        return referencia;
    }

    public void setReferencia(Timestamp referencia)
    {
        this.referencia = referencia;
    }

    /**
     * Runs four steps in order: validate the parameters, resolve the parent company and sequence,
     * wait for and insert a generation request, then delete the stale TFPS1200 rows. Only S-1200
     * gets through getChave and deletaChaves. For any other event the TFPPARAMESOCIAL row is
     * already inserted by the time getChave raises PES_E00844.
     */
    public void gerarRegistro(String evento, Map<String, Object> parametros) throws Exception
    {
        verificaParametros(evento, parametros);
        // The parent company is set first because the sequence lookup filters by it.
        setCodEmpGeracao(getEmpresaGeracao(parametros));
        // The sequence query filters by CODEMP, DTREF and TPAMB, so it needs the company set just
        // above and the reference set by verificaParametros.
        setSequencia(getSequenciaGer());
        // Blocks until the company has no request in P or W, then inserts a new request.
        geraSequencia(evento);
        // getChave runs first, so a missing employee or a bad CPF aborts before anything is
        // deleted.
        deletaChaves(evento, getChave(evento, parametros));
    }

    /**
     * Returns the highest SEQUENCIA in TFPS1000 for the current company, reference and
     * environment, without adding one. A maximum of 4 returns 4. When there are no rows, the CASE
     * yields -1, which is turned into 1.
     */
    private int getSequenciaGer() throws Exception
    {
        JapeSession.SessionHandle hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        NativeSql sql = new NativeSql(jdbc);
        int retorno = 1;
        sql.appendSql("SELECT CASE WHEN MAX (SEQUENCIA) IS NULL THEN -1 ELSE MAX (SEQUENCIA) END");
        sql.appendSql("          AS SEQ");
        sql.appendSql("  FROM TFPS1000");
        sql.appendSql(" WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND TPAMB = :TPAMB");
        sql.setNamedParameter("CODEMP", getCodEmpGeracao());
        sql.setNamedParameter("DTREF", getReferencia());
        sql.setNamedParameter("TPAMB", tpAmb);
        ResultSet res;
        res = sql.executeQuery();
        // An aggregate query always returns exactly one row, so next() is called without checking
        // its result.
        res.next();
        retorno = res.getInt(1);
        // No rows maps to 1 here, and this path returns before reaching the release calls below.
        if (retorno == -1) {
            return 1;
        }
        if (sql != null)
        {
            sql.releaseResources(sql);
            sql = null;
        }
        if (res != null)
        {
            res.close();
            res = null;
        }
        JapeSession.close(hnd);
        return retorno;
    }

    /**
     * Only S-1200 is validated. It needs exactly three entries named CODEMP, CODFUNC and
     * REFERENCIA, matched case-sensitively. For example, a map with those three keys plus a fourth
     * fails with PES_E00841. Other events pass unchecked and leave referencia unchanged.
     */
    private void verificaParametros(String evento, Map<String, Object> parametros) throws Exception
    {
        if (evento.equals("S-1200"))
        {
            // The size check runs before the key checks, so extra or missing entries are reported
            // before any specific key is.
            if (parametros.size() != 3)
            {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00841",
                        new Exception("Quantidade invalida de parametros para geração do evento " + evento + ". Verifique os parâmetros passados!!"));
            }
            if (!parametros.containsKey("CODEMP"))
            {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00838",
                        new Exception("Não foi encontrado valor para o parâmetro CODEMP nos parametros passados. Verifique se o mesmo possui este e se o mesmo está em uppercase."));
            }
            if (!parametros.containsKey("CODFUNC"))
            {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00839",
                        new Exception("Não foi encontrado valor para o parâmetro CODFUNC nos parametros passados. Verifique se o mesmo possui este e se o mesmo está em uppercase."));
            }
            if (!parametros.containsKey("REFERENCIA"))
            {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00840",
                        new Exception("Não foi encontrado valor para o parâmetro REFERENCIA nos parametros passados. Verifique se o mesmo possui este e se o mesmo está em uppercase."));
            }
            // REFERENCIA must hold a Timestamp. Any other type throws ClassCastException here.
            setReferencia((Timestamp) parametros.get("REFERENCIA"));
        }
    }

    /**
     * Looks up CODEMPMATRIZ in VGF_EVENTO_EMPREGADOR for the CODEMP parameter and returns the
     * first row. If there is no row, it raises PES_E00842. The return inside try still runs the
     * finally block, which releases the statement and closes the session.
     */
    private BigDecimal getEmpresaGeracao(Map<String, Object> parametros) throws Exception
    {
        JapeSession.SessionHandle hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT CODEMPMATRIZ FROM VGF_EVENTO_EMPREGADOR WHERE CODEMP = :CODEMP");
        sql.setNamedParameter("CODEMP", parametros.get("CODEMP"));
        ResultSet res = sql.executeQuery();
        try
        {
            if (res.next())
                return res.getBigDecimal(1);
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00842",
                    new Exception("Não foi possível encontrar matriz para a empresa especificada. Verifique se a mesma está cadastrada."));
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
            JapeSession.close(hnd);
        }
    }

    public static boolean isUsaSimplificado() throws Exception {
        return MGECoreParameter.getParameterAsBoolean(PARAM_USAM_SIMPLIFICADO);
    }

    /**
     * Trims and upper-cases the argument before matching, so " s-1030 " matches "S-1030". A null
     * evento throws NullPointerException.
     */
    public static boolean isEventoExcluidoSimplificado(String evento) {
        return EVENTOS_EXCLUIDOS_NO_SIMPLIFICADO.contains(evento.trim().toUpperCase());
    }

    /**
     * Polls every 60 seconds, with no upper bound, while the company has a TFPPARAMESOCIAL row in
     * P or W. It then inserts a request with status P, APENASCAD 'N' and TIPOPROC 'T', and stores
     * the event code in MENSAGEM.
     */
    private void geraSequencia(String evento) throws Exception
    {
        JapeSession.SessionHandle hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        NativeSql sql = new NativeSql(jdbc);
        NativeSql consultaSql = new NativeSql(jdbc);
        consultaSql.appendSql("SELECT COUNT (1) ");
        consultaSql.appendSql("  FROM TFPPARAMESOCIAL ");
        consultaSql.appendSql(" WHERE CODEMP = :CODEMP AND STATUS IN ('P', 'W')");
        consultaSql.setNamedParameter("CODEMP", getCodEmpGeracao());
        ResultSet resCon = consultaSql.executeQuery();
        // COUNT always returns one row, so the cursor is advanced once before the first read.
        resCon.next();
        while (resCon.getInt(1) > 0)
        {
            Thread.sleep(60000L);
            System.out.println("Geração em andamento. Aguardando finalização para continuar.");
            // The previous result is closed before the query is run again, so each pass reads a
            // fresh count.
            resCon.close();
            resCon = consultaSql.executeQuery();
            resCon.next();
        }
        sql.appendSql(
                "INSERT INTO TFPPARAMESOCIAL (CODEMP, REFERENCIA, TIPAMB, STATUS, APENASCAD, TIPOPROC, MENSAGEM) VALUES (:CODEMP, :REFERENCIA, :TPAMB, 'P', 'N', 'T', :EVT)");
        sql.setNamedParameter("CODEMP", getCodEmpGeracao());
        sql.setNamedParameter("REFERENCIA", getReferencia());
        sql.setNamedParameter("TPAMB", getTpAmb());
        sql.setNamedParameter("EVT", evento);
        sql.executeUpdate();
        if (sql != null)
        {
            sql.releaseResources(sql);
            sql = null;
        }
        if (resCon != null)
        {
            resCon.close();
            resCon = null;
        }
        JapeSession.close(hnd);
    }

    /**
     * Supported only for S-1200. It returns the employee's CPF from TFPFUN and requires exactly 11
     * characters. A missing employee and a CPF of any other length both raise PES_E00843 with the
     * same text. A null CPF makes length() throw NullPointerException instead.
     */
    private Object getChave(String evento, Map<String, Object> parametros) throws Exception
    {
        JapeSession.SessionHandle hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        String cpf = null;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try
        {
            if (evento.equals("S-1200"))
            {
                sql.appendSql("SELECT CPF FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                sql.setNamedParameter("CODEMP", parametros.get("CODEMP"));
                sql.setNamedParameter("CODFUNC", parametros.get("CODFUNC"));
                res = sql.executeQuery();
                if (res.next())
                {
                    if (res.getString(1).length() != 11)
                    {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00843",
                                new Exception("Funcionário: " + parametros.get("CODFUNC") + " da empresa: " + parametros.get("CODEMP") + " está com CPF inválido."));
                    }
                } else
                {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00843",
                            new Exception("Funcionário: " + parametros.get("CODFUNC") + " da empresa: " + parametros.get("CODEMP") + " está com CPF inválido."));
                }
                cpf = res.getString(1);
            }
            else
            {
                // Every other event code is rejected with PES_E00844 before any query runs.
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00844",
                        new Exception("Evento: " + evento + " não cadastrado no método getChave."));
            }
            return cpf;
        } catch (Exception e)
        {
            throw e;
        } finally
        {
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * For S-1200, deletes the TFPS1200 rows of the current company, reference and sequence in
     * environment 'P' whose CPFTRAB differs from the key, so only this worker's rows remain. Other
     * events raise PES_E00845, and no statement runs.
     */
    private void deletaChaves(String evento, Object chave) throws Exception
    {
        JapeSession.SessionHandle hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        NativeSql sql = new NativeSql(jdbc);
        if (evento.equals("S-1200"))
        {
            // The environment is the literal 'P' here, not the tpAmb field.
            sql.appendSql(
                    "DELETE FROM TFPS1200 WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND SEQUENCIA = :SEQUENCIA AND TPAMB = 'P' AND CPFTRAB <> :CHAVE");
            sql.setNamedParameter("CODEMP", getCodEmpGeracao());
            sql.setNamedParameter("DTREF", getReferencia());
            sql.setNamedParameter("SEQUENCIA", getSequencia());
            sql.setNamedParameter("CHAVE", chave);
            sql.executeUpdate();
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            JapeSession.close(hnd);
        }
        else
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00845",
                    new Exception("Evento: " + evento + " não cadastrado no método getChave."));
        }
    }

    /**
     * For each distinct parent company, reads the company's current reference and resets the
     * instance fields to that company. It then reads the sequence, starts a GeracaoCompartilhada
     * run for all events as a job, and waits before moving on to the next company. One
     * GeracaoCompartilhada object is reused, and every setter is called again for each company.
     */
    public void gerarAgendados(JdbcWrapper jdbc) throws Exception
    {
        List<Integer> empresas = empresasGeracao(jdbc);
        int i = 0;
        GeracaoCompartilhada gc = new GeracaoCompartilhada();
        for (i = 0; i < empresas.size(); i++)
        {
            gc.setCodEmp(BigDecimal.valueOf(empresas.get(i)));
            // The reference is read first because the instance field, and therefore the sequence
            // query, takes it from gc.
            gc.setReferencia(getReferenciaAtual(jdbc, empresas.get(i)));
            this.codEmpGeracao = BigDecimal.valueOf(empresas.get(i));
            this.tpAmb = "P";
            this.referencia = gc.getReferencia();
            // Resetting the counter gives each company its own budget of 60 polls in
            // continuaGeracao.
            this.qntTempoParam = 0;
            // getSequenciaGer reads the fields assigned just above and opens its own session
            // through the DWF facade, not through the jdbc argument.
            gc.setSequencia(getSequenciaGer());
            gc.setJdbc(jdbc);
            gc.setTpAmb("P");
            gc.setDbType(jdbc.getDialect());
            gc.setEvt("TODOS");
            gc.setEhJob(true);
            gc.iniciaGeracao();
            // continuaGeracao returns false while work is pending, so this loop sleeps 60 seconds
            // between checks.
            while (!continuaGeracao(jdbc))
            {
                Thread.sleep(60000L);
            }
        }
    }

    /**
     * Returns false, meaning keep waiting, while any row of any company is in P or W and fewer
     * than 60 polls have been made. Each false result increments the counter. For example, at
     * counter 59 with work pending it returns false and the counter becomes 60, and the next call
     * returns true even if work is still pending.
     */
    private boolean continuaGeracao(JdbcWrapper jdbc) throws Exception
    {
        boolean res = true;
        NativeSql sql = null;
        ResultSet rSet = null;
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TFPPARAMESOCIAL WHERE STATUS IN ('P','W')");
            rSet = sql.executeQuery();
            if ((rSet.next()) && (rSet.getInt(1) > 0) && (this.qntTempoParam < 60))
            {
                res = false;
                this.qntTempoParam += 1;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            closeStatements(sql, rSet);
        }
        return res;
    }

    /**
     * Returns TFPEMP.REFERENCIA for the company. The loop keeps the last row read, and the result
     * is null when the company has no row.
     */
    private static Timestamp getReferenciaAtual(JdbcWrapper jdbc, Integer emp) throws Exception
    {
        Timestamp dtRef = null;
        NativeSql sql = null;
        ResultSet rSet = null;
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", emp);
            rSet = sql.executeQuery();
            while (rSet.next())
            {
                dtRef = rSet.getTimestamp(1);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            closeStatements(sql, rSet);
        }
        return dtRef;
    }

    /**
     * Lists the distinct parent companies. getInt returns 0 for a SQL NULL, so a null CODEMPMATRIZ
     * would appear as company 0.
     */
    private List<Integer> empresasGeracao(JdbcWrapper jdbc) throws Exception
    {
        List<Integer> emps = new ArrayList();
        NativeSql sql = null;
        ResultSet rSet = null;
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT CODEMPMATRIZ FROM VGF_EVENTO_EMPREGADOR");
            rSet = sql.executeQuery();
            while (rSet.next())
            {
                emps.add(Integer.valueOf(rSet.getInt(1)));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            closeStatements(sql, rSet);
        }
        return emps;
    }

    /**
     * For each row of view, scans table forward to the first row with an equal key value. It then
     * compares every view column by label and adds the view key once when one side is null or both
     * are non-null and unequal. For example, view row key 7 with NOME "A" against table key 7 with
     * NOME "B" adds 7. View rows with no match in table add nothing, and columns present only in
     * table are never compared. Comparison uses equals, so BigDecimal 1.0 and 1.00 count as
     * different.
     */
    public List<Object> getAlteracoesBase(ResultSet table, ResultSet view, String colunaChave) throws Exception
    {
        List<Object> keys = new ArrayList();
        boolean mesmaChave = false;
        int i = 0;

        try
        {
            ResultSetMetaData rsmdView = view.getMetaData();

            while (view.next())
            {

                // The scan stops on the first matching row, which leaves the table cursor there
                // for the column comparison below. A null key in table throws NullPointerException
                // at equals.
                while ((!mesmaChave) && (table.next())) {
                    if (table.getObject(colunaChave).equals(view.getObject(colunaChave))) {
                        mesmaChave = true;
                    }
                }
                for (i = 1; i <= rsmdView.getColumnCount(); i++)
                {
                    // When no table row matched, the column loop ends at once and the view row is
                    // not reported.
                    if (!mesmaChave)
                        break;
                    if ((view.getObject(rsmdView.getColumnLabel(i)) == null)
                            && (table.getObject(rsmdView.getColumnLabel(i)) != null))
                    {
                        if (!keys.contains(view.getObject(colunaChave)))
                            keys.add(view.getObject(colunaChave));
                    }
                    else if ((table.getObject(rsmdView.getColumnLabel(i)) == null)
                            && (view.getObject(rsmdView.getColumnLabel(i)) != null))
                    {
                        if (!keys.contains(view.getObject(colunaChave)))
                            keys.add(view.getObject(colunaChave));
                    }
                    else if (((table.getObject(rsmdView.getColumnLabel(i)) != null)
                            || (view.getObject(rsmdView.getColumnLabel(i)) != null))
                            && (!view.getObject(rsmdView.getColumnLabel(i))
                            .equals(table.getObject(rsmdView.getColumnLabel(i)))))
                    {
                        if (!keys.contains(view.getObject(colunaChave)))
                            keys.add(view.getObject(colunaChave));
                    }
                }
                while (table.previous());
                mesmaChave = false;
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return keys;
    }

    /**
     * If any generation is in progress in TFPPARAMESOCIAL, the key is queued through
     * EnvioeSocialHelper.insertItensFila instead of being generated. Otherwise the call is
     * delegated with checouGeracaoEvento true, so the check is not repeated.
     */
    public void gerarEvento(BigDecimal codEmp, Timestamp dtRef, String evento, String chave, BigDecimal codUsu) throws Exception
    {
        if (isGerandoEvento()) {
            EnvioeSocialHelper.insertItensFila(dtRef, evento, chave, codEmp);
        } else {
            gerarEvento(codEmp, dtRef, evento, new String[]{chave}, codUsu, true);
        }
    }

    /**
     * Passing checouGeracaoEvento as true skips the in-progress check and generates at once.
     * Passing false queues every key when a generation is running.
     */
    public void gerarEvento(BigDecimal codEmp, Timestamp dtRef, String evento, String[] chaves, BigDecimal codUsu, boolean checouGeracaoEvento) throws Exception {
        if (!checouGeracaoEvento && isGerandoEvento()) {
            for (String chave : chaves) {
                EnvioeSocialHelper.insertItensFila(dtRef, evento, chave, codEmp);
            }
        } else {
            ArrayList chavesList = new ArrayList();
            for (int i = 0; i < chaves.length; i++) {
                chavesList.add(chaves[i]);
            }
            HashMap eventos = new HashMap();
            eventos.put(evento, chavesList);
            gerarEventos(codEmp, dtRef, eventos, codUsu, true);
        }
    }

    /**
     * The same queue-or-generate rule, applied to several events at once. When queuing, each key
     * goes in separately under its own event code.
     */
    public void gerarEventos(BigDecimal codEmp, Timestamp dtRef, HashMap<String, ArrayList<String>> eventos, BigDecimal codUsu, boolean checouGeracaoEvento) throws Exception {
        if (!checouGeracaoEvento && isGerandoEvento()) {
            Set keys = eventos.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String evento = (String)it.next();
                ArrayList<String> chaves = (ArrayList)eventos.get(evento);
                for (String chave : chaves) {
                    EnvioeSocialHelper.insertItensFila(dtRef, evento, chave, codEmp);
                }
            }
        } else {
            geracaoEventos(codEmp, dtRef, eventos, codUsu);
        }
    }

    /**
     * Starts a central generation, polls TFPPARAMESOCIAL for up to 40 minutes until this company
     * has no row in P or W, then filters the generated events down to the requested keys, releases them, and for
     * a single event waits up to 40 more minutes for the send result.
     */
    private void geracaoEventos(BigDecimal codEmp, Timestamp dtRef, HashMap<String, ArrayList<String>> eventos, BigDecimal codUsu) throws Exception
    {
        CentraleSocialSPBean central = new CentraleSocialSPBean();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        // The first deadline is measured from before the central.gerarEventos call, so the time
        // spent inside that call counts against the 40 minutes.
        Timestamp limitTime = new Timestamp(System.currentTimeMillis());
        // Central generation takes the environment as the number 1, while the query and release
        // calls below take it as the string "P".
        BigDecimal tpAmb = BigDecimal.ONE;
        String tpAmbStr = "P";

        // HashMap gives no iteration order, so with several events primeiroEvento is an arbitrary
        // one of them. An empty map throws NoSuchElementException here.
        Map.Entry<String, ArrayList<String>> entry = eventos.entrySet().iterator().next();
        String primeiroEvento = entry.getKey();
        boolean gerandoTodos = eventos.size() > 1;
        String eventoESocial = gerandoTodos ? "TODOS" : primeiroEvento;
        central.gerarEventos(jdbc, codEmp, dtRef, tpAmb, eventoESocial);

        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        limitTime = FolhaTimeUtils.dataAddMinutes(limitTime, 40);
        NativeSql sql = null;

        try
        {
            sql = new NativeSql(jdbc);
            // The wait ends once this company has no request left in P or W.
            sql.appendSql("SELECT STATUS, CODEMP, REFERENCIA, TIPAMB FROM TFPPARAMESOCIAL WHERE CODEMP = :CODEMP AND STATUS IN ('P', 'W') ");
            sql.setNamedParameter("CODEMP", codEmp);
            // Waits until the generation ends or the time limit is reached
            while (true)
            {
                ResultSet result = null;
                try
                {
                    result = sql.executeQuery();
                    // No row in P or W for the company means the generation has ended.
                    if (!result.next()) {
                        break;
                    }
                    currentTime = new Timestamp(System.currentTimeMillis());
                    if (currentTime.before(limitTime))
                    {
                        // Polls every 30 seconds until the deadline.
                        Thread.sleep(30000L);
                    }
                    else
                    {
                        // On timeout the users are notified and the loop exits. The method still
                        // goes on to read and release whatever events were generated.
                        if (gerandoTodos) {
                            String[] params = {"Geração do eSocial: Tempo excedido"};
                            geraNotificacao(params);
                        } else {
                            ArrayList<String> chaves = (ArrayList)eventos.get(primeiroEvento);
                            Iterator<String> ite = chaves.iterator();
                            while (ite.hasNext()) {
                                String chave = ite.next();
                                String[] params = {primeiroEvento, chave, "Tempo excedido"};
                                geraNotificacao(params);
                            }
                        }
                        break;
                    }
                }
                catch (Exception e)
                {
                    throw e;
                } finally {
                    if (result != null)
                    {
                        try
                        {
                            result.close();
                            result = null;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            result = null;
                        }
                    }
                }

            }

            try
            {
                // The wait statement is released here and set to null, so the finally block below
                // only releases it when an exception arrives before this point.
                sql.releaseResources(sql);
                sql = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                sql = null;
            }

            JsonArray eventosGerados = central.getEventosGerados(jdbc, codEmp, dtRef, tpAmbStr);
            JsonArray eventosFiltrados = new JsonArray();
            Set<Map.Entry<String, ArrayList<String>>> keys = eventos.entrySet();
            for (Iterator<Map.Entry<String, ArrayList<String>>> ite = keys.iterator(); ite.hasNext();) {
                Map.Entry<String, ArrayList<String>> pair = ite.next();
                String evento = pair.getKey();
                // getObjectEventoEspecifico returns the last generated block whose "evt" matches,
                // or null when the event produced nothing.
                JsonObject objEventosGerados = getObjectEventoEspecifico(eventosGerados, evento);
                if (objEventosGerados != null)
                {
                    JsonArray dataArray = JsonUtils.getJsonArray(objEventosGerados, "data");
                    boolean geradoComErro = false;
                    // The keys are taken from the event being iterated.
                    ArrayList<String> chaves = pair.getValue();
                    Iterator<String> iterator = chaves.iterator();
                    while (iterator.hasNext())
                    {
                        String chave = iterator.next();
                        JsonArray dataEventosGerados = getArrayEventoPorChave(dataArray, chave);
                        // An empty array means no generated row carries this key. Every missing
                        // key is notified before the exception below is raised, and
                        // liberaDadosEsocial is never reached in that case.
                        if (dataEventosGerados.size() != 0)
                        {
                            // Each matching key gets its own copy of the object, holding only
                            // that key's data.
                            JsonObject copia = objEventosGerados.deepCopy();
                            copia.add("data", dataEventosGerados);
                            eventosFiltrados.add(copia);
                        }
                        else
                        {
                            String[] params = {evento, chave, "Não foi possível gerar o evento para a chave solicitada por conta de dependências cadastrais"};
                            geraNotificacao(params);
                            geradoComErro = true;
                        }
                    }
                    if (geradoComErro) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00846", new Exception(
                                "Não foi possível gerar o evento para " + (chaves.size() == 1 ? "a chave solicitada" : "as chaves solicitadas") + " por conta de dependências cadastrais"));
                    }
                }
                else if (gerandoTodos)
                {
                    String[] params = {evento, "Não foi possível gerar o evento " + evento + " por conta de dependências cadastrais"};
                    geraNotificacao(params);
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00847",
                            new Exception("Não foi possível gerar o evento " + evento + " por conta de dependências cadastrais"));
                }
                else
                {
                    ArrayList<String> chaves = (ArrayList)eventos.get(primeiroEvento);
                    Iterator<String> iterator = chaves.iterator();
                    while (iterator.hasNext())
                    {
                        String chave = iterator.next();
                        String[] params = {primeiroEvento, chave, "Não foi possível gerar o evento para a chave solicitada por conta de dependências cadastrais"};
                        geraNotificacao(params);
                    }
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00846", new Exception(
                            "Não foi possível gerar o evento para " + (chaves.size() == 1 ? "a chave solicitada" : "as chaves solicitadas") + " por conta de dependências cadastrais"));
                }
            }

            // Only the per-key copies collected above are released. Generated rows for keys that
            // were not requested are not passed on.
            central.liberaDadosEsocial(eventosFiltrados, jdbc, codEmp, dtRef, tpAmbStr, null, codUsu);

            currentTime = new Timestamp(System.currentTimeMillis());
            // The second deadline adds 40 minutes to the first deadline, not to the current time.
            // With a start at minute 0, the first deadline is minute 40, so the result wait ends
            // at minute 80 however early generation finished.
            limitTime = FolhaTimeUtils.dataAddMinutes(limitTime, 40);

            if (!gerandoTodos)
            {
                ArrayList<String> chaves = (ArrayList)eventos.get(primeiroEvento);
                String[] chavesArray = new String[chaves.size()];
                chavesArray = chaves.toArray(chavesArray);
                verificaRetornoESocial(codEmp, dtRef, primeiroEvento, chavesArray, jdbc, limitTime);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Builds a quoted IN list from the keys, doubling any single quote, so O'X becomes 'O''X'.
     * Every 20 seconds it reads EVTFILA rows for the company, reference and environment 1 in F, E
     * or V. Each key is notified once: F gets the success text, and E or V get the problem text.
     * It returns when every key has reported or the deadline passes.
     */
    private void verificaRetornoESocial(BigDecimal codEmp, Timestamp dtRef, String evento, String[] chaves, JdbcWrapper jdbc, Timestamp limitTime)
            throws Exception
    {
        NativeSql sql = null;
        String chavesString = "";
        HashMap<String, String> chavesRetornadas = new HashMap();
        for (int i = 0; i < chaves.length; i++)
        {
            if (i > 0)
                chavesString = chavesString + ",";
            chavesString = chavesString + "'" + String.valueOf(chaves[i]).replace("'", "''") + "'";
        }
        try
        {
            sql = new NativeSql(jdbc);
            // The same statement text is executed on every poll, so statements are reused between
            // executions.
            sql.setReuseStatements(true);
            sql.appendSql(
                    "SELECT SITUACAO, MSG, CHAVE FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TPAMB = :TPAMB AND CHAVE IN (" + chavesString
                            + ") AND SITUACAO IN ('F','E','V') ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dtRef);
            sql.setNamedParameter("TPAMB", Integer.valueOf(1));
            while (true)
            {
                ResultSet result = null;
                try
                {
                    result = sql.executeQuery();
                    while (result.next())
                    {
                        String msgReturn = extractMessageToString(result);
                        String chave = result.getString("CHAVE");
                        // Keys already notified are skipped, so a key with several finished rows
                        // produces a single notification.
                        if (chavesRetornadas.containsKey(chave)) {
                            continue;
                        }
                        if ("F".equals(result.getString("SITUACAO")))
                        {
                            String[] params = {evento, chave, String.format("Evento enviado com sucesso para a chave utilizada: %s", msgReturn)};
                            geraNotificacao(params);
                        }
                        else
                        {
                            String[] params = {evento, chave, String.format("Ocorreu um problema no envio do evento para a chave utilizada, por favor consulte a Central do eSocial: %s", msgReturn)};
                            geraNotificacao(params);
                        }
                        chavesRetornadas.put(chave, chave);
                    }
                    // The array length is compared with the count of distinct keys. If the same
                    // key appears twice in the array, the two never match, and the wait ends only
                    // at the deadline.
                    if (chaves.length == chavesRetornadas.size()) {
                        return;
                    }
                    Timestamp currentTime = new Timestamp(System.currentTimeMillis());
                    if (currentTime.before(limitTime))
                    {
                        Thread.sleep(20000L);
                    }
                    else
                    {
                        // The fourth element "S" selects the notification pattern that leaves out
                        // the key. The key slot is empty because the timeout covers all remaining
                        // keys.
                        String[] params = {evento, "", "Tempo excedido", "S"};
                        geraNotificacao(params);
                        return;
                    }
                }
                catch (Exception e)
                {
                    throw e;
                } finally {
                    if (result != null)
                    {
                        try
                        {
                            result.close();
                            result = null;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            result = null;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Reads the MSG CLOB line by line and joins the lines with no separator between them. A null
     * CLOB gives an empty string.
     */
    private String extractMessageToString(ResultSet result) throws SQLException, IOException {
        StringBuilder builder = new StringBuilder("");
        Clob eSocialMsgReturn = result.getClob("MSG");
        if (eSocialMsgReturn != null) {
            BufferedReader reader = new BufferedReader(eSocialMsgReturn.getCharacterStream());

            String entrada = "";
            while ((entrada = reader.readLine()) != null) {
                builder.append(entrada);
            }
        }
        return builder.toString();
    }

    /**
     * Returns the last object in the array whose "evt" equals the event, or null for an empty or
     * JSON-null array. Every element must be a JSON object, or getAsJsonObject throws.
     */
    private JsonObject getObjectEventoEspecifico(JsonArray array, String evento)
    {
        JsonObject jsonObject = null;
        if ((!array.isJsonNull()) && (array.size() > 0))
        {
            for (JsonElement element : array)
            {
                JsonObject object = element.getAsJsonObject();
                if (evento.equals(JsonUtils.getString(object, "evt"))) {
                    jsonObject = object;
                }
            }
        }
        return jsonObject;
    }

    /**
     * Collects the elements whose "CHAVE" equals the key into a new array. The elements themselves
     * are added, not copies. When nothing matches, the result is an empty array, never null.
     */
    private JsonArray getArrayEventoPorChave(JsonArray array, String chave) {
        JsonArray newArray = new JsonArray();
        if (array.size() > 0) {
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                if (chave.equals(JsonUtils.getString(object, "CHAVE"))) {
                    newArray.add(element);
                }
            }
        }
        return newArray;
    }

    /**
     * Chooses the pattern by the shape of params. With two elements only the event is shown, so
     * the second element is not used. With four elements and "S" last, the event and message are
     * shown. Anything else uses event, key and message. For example, {"S-2230","15","Tempo
     * excedido"} gives "Geração do evento S-2230 para a chave 15: Tempo excedido."
     */
    private String getContentNotification(String[] params)
    {
        if (params.length == 2) {
            return MessageFormat.format("Geração do evento {0}.", (Object[])params);
        }
        if ((params.length > 3) && (params[3] != null) && ("S".equals(params[3]))) {
            return MessageFormat.format("Geração do evento {0}: {2}.", (Object[])params);
        }
        return MessageFormat.format("Geração do evento {0} para a chave {1}: {2}.", (Object[])params);
    }

    /**
     * Pushes one notification to each user configured in TSIPAR FPGERANOTFEVT. The user's linked
     * employee is attached, and the target screen is chosen from params[0]. When no users are
     * configured, nothing is sent.
     */
    public void geraNotificacao(String[] params) throws Exception
    {
        for (BigDecimal codUsuario : getCodUsuariosGeraEvento())
        {
            JsonObject obterExtras = obterExtras(codUsuario);

            // These come from the string properties obterExtras sets. They are absent when the
            // user has no linked employee.
            BigDecimal codEmp = JsonUtils.getBigDecimal(obterExtras, "codemp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(obterExtras, "codfunc");

            // Adds resourceId to the same extras object that setLoadByPk then receives.
            obterResourceId(params, obterExtras);
            NotificationManager.pushNotification()
                    .setTitle("Notificação eSocial")
                    .setContent(getContentNotification(params))
                    .setDestinatario(codUsuario)
                    .setFuncionario(codEmp, codFunc)
                    .setLoadByPk(NotificationManager.Window.GerenciadorPessoas, obterExtras)
                    .push();
        }
    }

    /**
     * Maps the event code, ignoring case, to the screen resource stored in extras. S-2190 maps to
     * RegistroPreliminar. S-2200, S-2205, S-2206 and S-2300 map to CadastroFuncionario. Every
     * other code, including S-2230, the empty string and null, maps to CentraleSocial.
     */
    public void obterResourceId(String[] params, final JsonObject obterExtras) {
        String eventoESocial = params[0];
        String funcResourceId = "br.com.meldaria.rh.CadastroFuncionario";
        if ("S-2190".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.rh.RegistroPreliminar");
        } else if ("S-2200".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.rh.CadastroFuncionario");
        } else if ("S-2205".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.rh.CadastroFuncionario");
        } else if ("S-2206".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.rh.CadastroFuncionario");
        } else if ("S-2230".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.CentraleSocial");
        } else if ("S-2300".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.rh.CadastroFuncionario");
        } else if ("".equalsIgnoreCase(eventoESocial)) {
            obterExtras.addProperty("resourceId", "br.com.meldaria.CentraleSocial");
        }else {
            obterExtras.addProperty("resourceId","br.com.meldaria.CentraleSocial");
        }
    }

    /**
     * Reads the comma-separated user codes from TSIPAR key FPGERANOTFEVT, so "3, 7 ,12" gives [3,
     * 7, 12]. A missing or empty value gives an empty list. Whitespace at either end of the whole
     * text is not removed, and a non-numeric entry throws NumberFormatException.
     */
    public List<BigDecimal> getCodUsuariosGeraEvento() throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);
        ResultSet result = null;
        String texto = null;
        List<BigDecimal> codUsuarios = new ArrayList<BigDecimal>();
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPGERANOTFEVT' ");
            result = sql.executeQuery();
            if (result.next()) {
                texto = result.getString("TEXTO");
            }
            if ((texto != null) && (!texto.isEmpty()))
            {
                String[] ids = texto.split("\\s*,\\s*");
                for (String id : ids) {
                    codUsuarios.add(new BigDecimal(id));
                }
                // Returning inside try still runs the finally block, which closes the result set
                // and releases the statement.
                return codUsuarios;
            }
        }
        catch (Exception e)
        {
            throw e;
        } finally {
            if (result != null)
            {
                try
                {
                    result.close();
                    result = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    result = null;
                }
            }
            if (sql != null)
            {
                try
                {
                    sql.releaseResources(sql);
                    sql = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    sql = null;
                }
            }
        }
        return codUsuarios;
    }

    /**
     * Always sets ehESocial to true. When the user is linked to an employee through TSIUSU and
     * TFPFUN, it also adds company, code, name, CPF, the registration number as a number, and the
     * admission date formatted dd/MM/yyyy.
     */
    public JsonObject obterExtras(final BigDecimal codUsuario)
            throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);
        ResultSet result = null;
        JsonObject extra = new JsonObject();
        extra.addProperty("ehESocial", Boolean.valueOf(true));
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC,FUN.MATRICULA, FUN.CPF, FUN.DTADM \t"
                    + "FROM TSIUSU USU  INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP \t"
                    + "WHERE USU.CODUSU = :CODUSU");
            sql.setNamedParameter("CODUSU", codUsuario);
            result = sql.executeQuery();
            if (result.next())
            {
                extra.addProperty("codemp", result.getString("CODEMP"));
                extra.addProperty("codfunc", result.getString("CODFUNC"));
                extra.addProperty("nome", result.getString("NOMEFUNC"));
                extra.addProperty("matricula", result.getBigDecimal("MATRICULA"));
                extra.addProperty("cpf", result.getString("CPF"));
                extra.addProperty("dtAdm", StringUtils.formatTimestamp(result.getTimestamp("DTADM"), "dd/MM/yyyy"));
            }
        }
        catch (Exception e)
        {
            throw e;
        } finally {
            closeStatements(sql, result);
        }
        return extra;
    }

    /**
     * Closes the result set and then releases the statement. Failures are printed rather than
     * thrown, so a close error cannot replace an exception already propagating from the caller.
     */
    private static void closeStatements(NativeSql sql, ResultSet result)
    {
        if (result != null)
        {
            try
            {
                result.close();
                result = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
        }
        try
        {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sql = null;
        }
    }

    /**
     * Same as the two-argument form with ehValidacao false.
     */
    public static String getEventoeSocialPorCategoria(BigDecimal codCategoria)
    {
        return getEventoeSocialPorCategoria(codCategoria, false);
    }

    /**
     * Category codes in the fixed list map to S-2200, or to S-2206 when ehValidacao is set. Every
     * other code maps to S-2300 or S-2306. contains uses BigDecimal.equals, so scale matters:
     * "101" matches but "101.0" does not. A null category maps to S-2300 or S-2306.
     */
    public static String getEventoeSocialPorCategoria(BigDecimal codCategoria, boolean ehValidacao)
    {
        List<BigDecimal> list = new ArrayList<BigDecimal>();
        list.add(new BigDecimal("101"));
        list.add(new BigDecimal("102"));
        list.add(new BigDecimal("103"));
        list.add(new BigDecimal("104"));
        list.add(new BigDecimal("105"));
        list.add(new BigDecimal("106"));
        list.add(new BigDecimal("107"));
        list.add(new BigDecimal("108"));
        list.add(new BigDecimal("111"));
        list.add(new BigDecimal("301"));
        list.add(new BigDecimal("302"));
        list.add(new BigDecimal("303"));
        list.add(new BigDecimal("306"));
        list.add(new BigDecimal("307"));
        list.add(new BigDecimal("309"));
        list.add(new BigDecimal("751"));
        list.add(new BigDecimal("781"));
        if (list.contains(codCategoria)) {
            return !ehValidacao ? "S-2200" : "S-2206";
        }
        return !ehValidacao ? "S-2300" : "S-2306";
    }

    /**
     * Reads CODEMP, CHAVE and DTADM from the request body and records a pending event for that one
     * key.
     */
    public static void gerarPendenciaEvento(final JsonObject requestBody, final String evento) throws Exception {
        String[] chaves = new String[1];
        BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
        chaves[0] = JsonUtils.getString(requestBody, "CHAVE");
        Timestamp dtAdm = JsonUtils.getTimestamp(requestBody, "DTADM");
        gerarPendenciaEvento(codEmp, chaves, evento, dtAdm);
    }

    /**
     * Resolves the reference once, then inserts one TFPSPEN row per key with status J and the next
     * free id. A null codEmp throws NullPointerException at intValue before anything is inserted.
     */
    public static void gerarPendenciaEvento(final BigDecimal codEmp, final String[] chaves, final String evento, Timestamp dtAdm) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = null;

        Timestamp dtRef = getReferenciaEventoPendente(codEmp.intValue(), dtAdm, evento, jdbc);
        try {
            for (int i = 0; i < chaves.length; i++) {
                // The id is read again before each insert, so consecutive keys get consecutive
                // values of MAX(ID)+1.
                BigDecimal id = proxIdDisponivel();
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPSPEN (ID, REFERENCIA, EVENTO, CHAVE, STATUS, CODEMP) VALUES (:ID, :REFERENCIA, :EVENTO, :CHAVE, :STATUS, :CODEMP)");
                sql.setNamedParameter("ID", id);
                sql.setNamedParameter("REFERENCIA", dtRef);
                sql.setNamedParameter("EVENTO", evento);
                sql.setNamedParameter("CHAVE", chaves[i]);
                sql.setNamedParameter("STATUS", "J");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.executeUpdate();
            }
        }
        catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * For S-2200 and S-2300, the reference is the start of the admission month. Every other event
     * takes the company's current TFPEMP reference, and dtAdm is ignored.
     */
    public static Timestamp getReferenciaEventoPendente(int codEmp, Timestamp dtAdm, String evento, JdbcWrapper jdbc)
            throws Exception
    {
        Timestamp dtRef = null;
        if (("S-2200".equals(evento)) || ("S-2300".equals(evento))) {
            dtRef = TimeUtils.getMonthStart(dtAdm);
        } else {
            dtRef = getReferenciaAtual(jdbc, Integer.valueOf(codEmp));
        }
        return dtRef;
    }

    /**
     * Returns MAX(ID)+1 from TFPSPEN, or 1 when the table is empty. A maximum of 41 returns 42.
     */
    public static BigDecimal proxIdDisponivel() throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal result = BigDecimal.ONE;
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT Max(id) AS ID FROM TFPSPEN");
            rs = sql.executeQuery();
            if ((rs.next()) && (rs.getBigDecimal("ID") != null)) {
                result = rs.getBigDecimal("ID").add(result);
            }
        }
        catch (Exception e)
        {
            throw e;
        } finally {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Returns true when the named table has at least one row with the given status whose CPFTRAB
     * equals the employee's CPF. The table name is appended into the SQL as text, while the other
     * values are bound as parameters. When the employee does not exist, the subquery gives NULL
     * and the method returns false.
     */
    public static boolean verificaPrecedenciaFuncionario(String tabela, String status, BigDecimal codEmp, BigDecimal codFunc)
            throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        boolean valido = false;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM ");
            sql.appendSql(tabela);
            sql.appendSql(" WHERE CPFTRAB = (SELECT CPF FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND STATUS = :STATUS");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("STATUS", status);
            res = sql.executeQuery();
            valido = res.next();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }
        return valido;
    }

    /**
     * Checks each employee in the JSON array and collects the occurrence numbers eligible for
     * S-2230. Problems become error objects carrying CODEMP, CODFUNC and MENSAGEM. The method then
     * either starts a background thread that generates the event or records pending TFPSPEN rows.
     * The error array is returned without waiting for the thread.
     */
    public static JsonArray geracaoS2230(final BigDecimal codEmp, final JsonArray funcionarios, boolean gerarAnteriores, boolean ignoreAnteriores, boolean gerarESocial)
            throws Exception
    {
        // The user and reference are fixed before the thread starts, so the thread uses the
        // caller's authentication and the current month's start.
        final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        final Timestamp dtRef = TimeUtils.getMonthStart(TimeUtils.getNow());
        final EsocialHelper eSocialHelper = new EsocialHelper();
        final ArrayList<String> nuOcoList = new ArrayList();
        JsonArray erros = new JsonArray();
        JsonObject erro = null;
        try
        {
            Iterator<JsonElement> ite = funcionarios.iterator();
            boolean precedencia = false;
            while (ite.hasNext())
            {
                JsonObject func = ite.next().getAsJsonObject();

                BigDecimal codEmpFunc = JsonUtils.getBigDecimal(func, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
                BigDecimal nuOco = JsonUtils.getBigDecimal(func, "NUOCOR");

                precedencia = false;
                try
                {
                    // The employee must already have an S-2200 or an S-2300 row with status F. The
                    // S-2300 check runs only when no S-2200 is found.
                    precedencia = verificaPrecedenciaFuncionario("TFPS2200", "F", codEmpFunc, codFunc);
                    precedencia = (precedencia || (verificaPrecedenciaFuncionario("TFPS2300", "F", codEmpFunc, codFunc)));
                    if (precedencia)
                    {
                        if (ignoreAnteriores) {
                            nuOcoList.add(nuOco.toString());
                        } else {
                            // Decision: ignoreAnteriores keeps only the current occurrence. If the
                            // query finds other occurrences, gerarAnteriores adds them all plus
                            // the current one, and otherwise an error is recorded and none are
                            // added. For example, occurrence 15 with matches 18 and 20 gives [18,
                            // 20, 15] or an error. With no matches, only the current occurrence is
                            // added.
                            BigDecimal[] nuOcoAnteriores = getOcorrenciasAnteriores2230(codEmpFunc, codFunc, nuOco);
                            if (gerarAnteriores)
                            {
                                for (int i = 0; i < nuOcoAnteriores.length; i++) {
                                    nuOcoList.add(nuOcoAnteriores[i].toString());
                                }
                                nuOcoList.add(nuOco.toString());
                            }
                            else if (nuOcoAnteriores.length > 0)
                            {
                                erro = new JsonObject();
                                erro.addProperty("CODEMP", codEmpFunc);
                                erro.addProperty("CODFUNC", codFunc);
                                erro.addProperty("MENSAGEM", "Existem ocorrências com o mesmo motivo de afastamento e data maior ou igual à ocorrência original. Evento S-2230 não foi gerado para nenhuma das ocorrências.");
                                erros.add(erro);
                            }
                            else {
                                nuOcoList.add(nuOco.toString());
                            }
                        }
                    } else {
                        erro = new JsonObject();
                        erro.addProperty("CODEMP", codEmpFunc);
                        erro.addProperty("CODFUNC", codFunc);
                        erro.addProperty("MENSAGEM", "Não é possível gerar o S-2230 sem antes ter gerado um S-2200 ou S-2300 para o funcionário.");
                        erros.add(erro);
                    }
                }
                catch (Exception e)
                {
                    // A failure for one employee is recorded as an error with its EXCEPTION
                    // message, and the loop moves on to the next employee.
                    e.printStackTrace();
                    erro = new JsonObject();
                    erro.addProperty("CODEMP", codEmpFunc);
                    erro.addProperty("CODFUNC", codFunc);
                    erro.addProperty("MENSAGEM", "Não foi possível verificar precedências para a geração do evento S-2230.");
                    erro.addProperty("EXCEPTION", e.getMessage());
                    erros.add(erro);
                }
            }
            if (gerarESocial)
            {
                // The thread calls gerarEvento with checouGeracaoEvento false, so when a
                // generation is already running the occurrences are queued instead. Its failures
                // are only printed, because the caller already has its return value.
                Thread eSocial = new Thread(new Runnable()
                {
                    public void run() {
                        try {
                            if (nuOcoList.size() > 0) {
                                String[] nuOcoArray = new String[nuOcoList.size()];
                                nuOcoArray = nuOcoList.toArray(nuOcoArray);
                                eSocialHelper.gerarEvento(codEmp, dtRef, "S-2230", nuOcoArray, codUsu, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                eSocial.start();
            }
            else
            {
                // Without eSocial generation, the collected occurrences become pending TFPSPEN
                // rows. dtRef is passed as the admission date, which S-2230 ignores.
                try
                {
                    if (nuOcoList.size() > 0)
                    {
                        String[] nuOcoArray = new String[nuOcoList.size()];
                        nuOcoArray = nuOcoList.toArray(nuOcoArray);
                        gerarPendenciaEvento(codEmp, nuOcoArray, "S-2230", dtRef);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return erros;
    }

    /**
     * Returns the employee's other occurrences whose start date is on or after this occurrence's
     * start. They must share the same non-null, non-zero leave reason and have no TFPS2230 row
     * with status F. The given occurrence itself is excluded.
     */
    private static BigDecimal[] getOcorrenciasAnteriores2230(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuOco)
            throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        ArrayList<BigDecimal> nuOcoList = new ArrayList();
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUOCOR "
                    + "FROM TFPOCO OCO "
                    + "INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR "
                    + "WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC "
                    + "AND OCO.DTINICOCOR >= (SELECT DTINICOCOR FROM TFPOCO WHERE NUOCOR = :NUOCOR) "
                    + "AND HIS.CODMOTAFAST = (SELECT CODMOTAFAST FROM TFPHIS WHERE CODHISTOCOR = (SELECT CODHISTOCOR FROM TFPOCO WHERE NUOCOR = :NUOCOR)) "
                    + "AND HIS.CODMOTAFAST IS NOT NULL AND HIS.CODMOTAFAST <> 0 "
                    + "AND (SELECT COUNT(*) FROM TFPS2230 WHERE STATUS = 'F' AND CHAVE = OCO.NUOCOR) = 0 "
                    + "AND NUOCOR <> :NUOCOR ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("NUOCOR", nuOco);
            res = sql.executeQuery();
            while (res.next()) {
                nuOcoList.add(res.getBigDecimal("NUOCOR"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }
        BigDecimal[] nuOcoArray = new BigDecimal[nuOcoList.size()];
        return nuOcoList.toArray(nuOcoArray);
    }

    /**
     * Sends the builder's text to every configured user. The single empty event code makes
     * obterResourceId point the notification at CentraleSocial.
     */
    public void notificaFolhinha(final StringBuilder builder) throws Exception
    {
        for (BigDecimal codUsuario : getCodUsuariosGeraEvento())
        {
            JsonObject obterExtras = obterExtras(codUsuario);

            BigDecimal codEmp = JsonUtils.getBigDecimal(obterExtras, "codemp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(obterExtras, "codfunc");

            String[] params = {""};
            obterResourceId(params, obterExtras);
            NotificationManager.pushNotification()
                    .setTitle("Notificação eSocial")
                    .setContent(builder.toString())
                    .setDestinatario(codUsuario)
                    .setFuncionario(codEmp, codFunc)
                    .setLoadByPk(NotificationManager.Window.GerenciadorPessoas, obterExtras)
                    .push();
        }
    }

    /**
     * Returns, in input order, the keys that have at least one TFPSPEN row in status P. When
     * eventos is non-empty, the rows are also limited to those event codes. For example,
     * {"S-2200","S-2300"} appends "AND EVENTO IN ('S-2200','S-2300') ". An empty eventos array
     * applies no event filter.
     */
    public static List<String> checkTFPSPEN(final JdbcWrapper jdbc, final List<String> chaves, final Timestamp referencia,
                                            final String[] eventos) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;
        List<String> pendentes = null;
        try
        {
            pendentes = new ArrayList<String>();
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            for (final String chave : chaves)
            {
                String strEventos = "";
                sql.appendSql("SELECT 1 ");
                sql.appendSql("FROM TFPSPEN ");
                sql.appendSql("WHERE CHAVE = :CHAVE ");
                sql.appendSql("AND STATUS = 'P' ");
                for (String ev : eventos) {
                    if (strEventos.isEmpty()) {
                        strEventos = "AND EVENTO IN ('" + String.valueOf(ev).replace("'", "''") + "'";
                    } else {
                        strEventos = strEventos + ",'" + String.valueOf(ev).replace("'", "''") + "'";
                    }
                }
                if (!strEventos.isEmpty())
                {
                    strEventos = strEventos + ") ";
                    sql.appendSql(strEventos);
                }
                sql.setNamedParameter("CHAVE", chave);
                res = sql.executeQuery();
                if (res.next()) {
                    pendentes.add(chave);
                }
                // Clearing the parameters and the SQL buffer lets the next key rebuild the query
                // from scratch on the same NativeSql.
                sql.cleanParameters();
                sql.resetSqlBuf();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null)
            {
                sql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }
        return pendentes;
    }

    /**
     * Returns true when any company has a TFPPARAMESOCIAL row in P, W or R. This check includes R,
     * which the wait loops elsewhere do not test.
     */
    public static boolean isGerandoEvento() throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        NativeSql sql = null;
        ResultSet rSet = null;
        boolean res = false;
        try
        {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TFPPARAMESOCIAL WHERE STATUS IN ('P','W','R')");
            rSet = sql.executeQuery();
            if (rSet.next() && rSet.getInt(1) > 0) {
                res = true;
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            closeStatements(sql, rSet);
        }
        return res;
    }
}
