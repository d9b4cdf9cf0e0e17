/*
 * Decides whether a date is a working day for payroll and walks dates backward over working days.
 * Holidays from two tables are loaded into a static map keyed by "dd/MM" on the first isFeriado
 * call, guarded by an AtomicBoolean flag and a lock. Each lookup filters that day's entries by
 * year, recurrence and scope (country, state or city) against the caller's city. Weekly days off
 * come from per-weekday boolean parameters, and Saturday and Sunday are always off for payment
 * dates. The city can come from an employee's work city, their union's partner city or the
 * company's city.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class FeriadoUtilFolha {

    /**
     * Set true only after both holiday queries have filled the map. initFeriados loops until it
     * sees this flag, and resetaFeriados and release clear it so the next lookup reloads.
     */
    private static final AtomicBoolean feriadosProntos = new AtomicBoolean(false);
    /**
     * Held by the one thread doing the load; other callers in initFeriados keep retrying tryLock
     * until the flag turns true.
     */
    private static final ReentrantLock feriadosLock = new ReentrantLock();

    /**
     * Holidays are grouped by "dd/MM", so a date lookup touches only that day and month's entries
     * whatever their year. An empty map triggers loading.
     */
    private static ConcurrentHashMap<String, ArrayList<Feriado>> feriados = new ConcurrentHashMap<String, ArrayList<Feriado>>();

    /**
     * Used both to build map keys at load time and to read dates at lookup time, so both sides
     * must keep the same pattern.
     */
    private static 	SimpleDateFormat formatDiaMes = new SimpleDateFormat("dd/MM");
    private static 	SimpleDateFormat formatAno = new SimpleDateFormat("yyyy");

    /**
     * City, state and country of the last city checked by isFeriado. They are cached across calls
     * and refreshed when a different city is passed in.
     */
    private static BigDecimal codCid = null;
    private static BigDecimal codUf = null;
    private static BigDecimal codPais = null;

    /**
     * Resolves the employee's city with getCodCid and delegates. Any exception is printed and null
     * is returned instead of being thrown.
     */
    public static Timestamp subtraiDiasUteis(Timestamp data, int dias, BigDecimal codEmp, BigDecimal codFunc, boolean ehPagamento)
    {
        Timestamp result = null;

        BigDecimal codCid = getCodCid(codEmp,codFunc);

        try
        {
            result = FeriadoUtilFolha.subtraiDiasUteis(data, dias, codCid, ehPagamento);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Steps back one calendar day at a time and counts only days that are neither days off nor
     * holidays, so the result is the dias-th working day before data. Example: dias 2 from a
     * Monday with payment rules and no weekday configured as off. Sunday and Saturday are skipped,
     * Friday counts 1, and Thursday counts 2 and is returned. With dias zero or less, data comes
     * back unchanged.
     */
    public static Timestamp subtraiDiasUteis(Timestamp data, int dias, BigDecimal codCidade, boolean ehPagamento) throws Exception
    {
        for (int i = 0; i < dias;)
        {
            data = TimeUtils.dataAddDay(data,-1);

            if (!isFolga(TimeUtils.dayOfWeek(data),ehPagamento) && !isFeriado(data,codCidade))
            {
                i++;
            }
        }
        return data;
    }

    /**
     * Wraps the timestamp in a calendar in the default time zone and reuses the calendar overload.
     */
    public static boolean isDiaUtil(Timestamp data, BigDecimal codCidade) throws Exception
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(data);
        return FeriadoUtilFolha.isDiaUtil(cal,codCidade);
    }

    /**
     * Moves cal in place by increment days until it lands on a working day, leaving it unchanged
     * if it already is one. increment must be non-zero for the loop to reach another day.
     */
    public static void getProximoDiaUtil(GregorianCalendar cal, BigDecimal codCID, int increment) throws Exception {
        while (! isDiaUtil(cal, codCID)){
            cal.add(Calendar.DAY_OF_MONTH, increment);
        }
    }
    /**
     * Uses non-payment rules, so Saturday and Sunday follow their parameters instead of always
     * being off.
     */
    public static boolean isDiaUtil(GregorianCalendar cal, BigDecimal codCID) throws Exception
    {

        return !isFolga(cal.get(Calendar.DAY_OF_WEEK),false) &&
                !isFeriado(new Timestamp(cal.getTimeInMillis()),codCID);
    }
    /**
     * Synchronized on the class, so the shared city cache and date formats are used by one caller
     * at a time. Returns true once one entry for the date's dd/MM matches. A match is a global
     * entry with all three codes zero, an "N" entry matching the country, an "E" entry matching
     * the state, or otherwise an entry whose city equals codCidade.
     */
    public static synchronized boolean isFeriado(Timestamp data, BigDecimal codCidade) throws Exception {
        boolean isFeriado = false;

        int ano =  TimeUtils.getYear(data);

        // Lazy load on first use, and again after resetaFeriados or release have emptied the map.
        if (feriados == null || feriados.isEmpty())
        {
            initFeriados();
        }

        String diaMes = formatDiaMes.format(data);

        // No entry for this day and month means the date is not a holiday, and the database is not
        // touched.
        if (feriados.get(diaMes) == null)
        {
            return isFeriado;
        }
        List<Feriado> feriadosArray = Collections.unmodifiableList(feriados.get(diaMes));

        Iterator<Feriado> ite = feriadosArray.iterator();

        while (ite.hasNext() && !isFeriado)
        {
            Feriado feriado = ite.next();


            // A non-recurring entry from another year does not apply; recurring entries apply
            // every year.
            if (!String.valueOf(ano).equals(feriado.ano) && "N".equals(feriado.recorrente))
            {
                continue;
            }

            if (feriado == null)
            {
                continue;
            }

            // Entries with zero country, state and city apply everywhere, regardless of codCidade.
            if (feriado.codCid.compareTo(BigDecimal.ZERO) == 0 && feriado.codUf.compareTo(BigDecimal.ZERO) == 0 && feriado.codPais.compareTo(BigDecimal.ZERO) == 0)
            {
                isFeriado = true;
                continue;
            }

            // Looks up the city's state and country only when the cache is empty or holds a
            // different city. The lookup expects codCidade to name an existing city.
            if (codUf == null || codPais == null || codCid == null || (codCid != null && codCidade.compareTo(codCid) != 0))
            {
                DynamicVO cidadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade", new Object[] { codCidade });
                codCid = codCidade;
                codUf = cidadeVO.asBigDecimal("UF");

                // A city with no linked state gets country zero, which is replaced below.
                if (cidadeVO.asDymamicVO("UnidadeFederativa") == null)
                {
                    codPais = BigDecimal.ZERO;
                }
                else
                {
                    codPais = cidadeVO.asDymamicVO("UnidadeFederativa").asBigDecimal("CODPAIS");
                }
            }

            // A zero country falls back to the fixed code 55 before it is compared with
            // country-scoped entries.
            if (codPais.compareTo(BigDecimal.ZERO) == 0)
            {
                codPais = BigDecimal.valueOf(55);
            }


            if (! feriado.ano.equals(formatAno.format(data)) && ! feriado.recorrente.equals("S")){
                continue;
            }

            // "N" entries match on country and "E" entries on state. Any other value falls through
            // to the city comparison.
            if (feriado.nacional.equals("N"))
            {
                if (codPais.compareTo(feriado.codPais) == 0) {
                    isFeriado = true;
                }
                continue;
            }

            if (feriado.nacional.equals("E"))
            {
                if (codUf.compareTo(feriado.codUf) == 0) {
                    isFeriado = true;
                }
                continue;
            }

            if (codCidade.compareTo(feriado.codCid) == 0) {
                isFeriado = true;
            }
        }

        return isFeriado;
    }

    /**
     * Maps the Calendar weekday to a boolean parameter of module mge.pes that tells whether that
     * day is off. For payment dates, Saturday and Sunday are off without consulting the
     * parameters. A value outside Calendar's SUNDAY to SATURDAY constants is registered and thrown
     * as IllegalArgumentException.
     */
    public static boolean isFolga(int dayOfWeek, boolean ehPagamento) throws Exception
    {
        String nomeParametro;

        switch (dayOfWeek)
        {
            case Calendar.MONDAY:
                nomeParametro = "folha.folga.segunda";
                break;
            case Calendar.TUESDAY:
                nomeParametro = "folha.folga.terca";
                break;
            case Calendar.WEDNESDAY:
                nomeParametro = "folha.folga.quarta";
                break;
            case Calendar.THURSDAY:
                nomeParametro = "folha.folga.quinta";
                break;
            case Calendar.FRIDAY:
                nomeParametro = "folha.folga.sexta";
                break;
            case Calendar.SATURDAY:
                if (ehPagamento)
                {
                    return true;
                }
                nomeParametro = "folha.folga.sabado";
                break;
            case Calendar.SUNDAY:
                if (ehPagamento)
                {
                    return true;
                }
                nomeParametro = "folha.folga.domingo";
                break;
            default:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00323", new IllegalArgumentException("Dia da semana inválido!"));
        }

        return (Boolean) MGECoreParameter.getParameter("mge.pes", nomeParametro);

    }

    /**
     * Replaces the map instead of clearing it, so the next isFeriado sees an empty map and
     * reloads.
     */
    public static void resetaFeriados()
    {
        feriados = new ConcurrentHashMap<String, ArrayList<Feriado>>();
        feriadosProntos.set(false);
    }

    /**
     * Loops until the ready flag is set. The thread winning tryLock clears the map and fills it
     * from both tables, while others recheck the flag. If a query throws, the lock is released in
     * finally and the flag stays false, so a later call loads again.
     */
    private static void initFeriados() throws Exception {
        while(!feriadosProntos.get()) {
            if (feriadosLock.tryLock()) {

                // Clearing first drops any partial data left by an earlier failed load.
                feriados.clear();

                JdbcWrapper jdbcWrapper = null;
                NativeSql sql = null;
                ResultSet rs = null;



                try {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    jdbcWrapper.openSession();

                    sql = new NativeSql(jdbcWrapper);

                    // First source is TFPFDP; its rows are always marked mandatory.
                    sql.appendSql("SELECT FDP.DTFERIADO, FDP.NACIONAL, FDP.CODPAIS, FDP.CODUF, FDP.CODCID, FDP.RECORRENTE " +
                            "FROM TFPFDP FDP");

                    rs = sql.executeQuery();

                    while (rs.next()) {
                        Feriado feriado = new Feriado();

                        // Processando datas
                        feriado.data = rs.getTimestamp("DTFERIADO");
                        feriado.obrigatorio = "S";
                        feriado.nacional = rs.getString("NACIONAL");
                        feriado.recorrente = rs.getString("RECORRENTE");
                        feriado.codPais = rs.getBigDecimal("CODPAIS");
                        feriado.codUf = rs.getBigDecimal("CODUF");
                        feriado.codCid = rs.getBigDecimal("CODCID");
                        try {
                            // Year and dd/MM are computed once per row so lookups compare strings.
                            // The dd/MM value is also the map key.
                            feriado.ano = formatAno.format(feriado.data);
                            feriado.diaMes = formatDiaMes.format(feriado.data);
                        } catch (Exception e) {
                            IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00133", new IllegalArgumentException("Erro ao parsear data: " + feriado.data.toString()));
                            error.initCause(e);
                            throw error;
                        }


                        // Entries sharing a day and month, from either table, go into one list in
                        // query order.
                        ArrayList<Feriado> feriadosArray = feriados.get(feriado.diaMes);

                        if (feriadosArray == null) {
                            ArrayList<Feriado> fers = new ArrayList<Feriado>();
                            fers.add(feriado);
                            feriados.put(feriado.diaMes, fers);
                        } else {
                            feriadosArray.add(feriado);
                        }
                    }

                    rs.close();
                    // The same statement object is reused for the second query after its SQL text
                    // is cleared.
                    sql.resetSqlBuf();

                    // Second source is TSIFER, which carries its own mandatory flag. Its entries
                    // are appended to the same per-day lists.
                    sql.appendSql("SELECT FER.DTFERIADO, FER.OBRIGATORIO, FER.NACIONAL, FER.CODPAIS, FER.CODUF, FER.CODCID, FER.RECORRENTE " +
                            "FROM TSIFER FER");

                    rs = sql.executeQuery();

                    while (rs.next()) {
                        Feriado feriado = new Feriado();

                        // Processando datas
                        feriado.data = rs.getTimestamp("DTFERIADO");
                        feriado.obrigatorio = rs.getString("OBRIGATORIO");
                        feriado.nacional = rs.getString("NACIONAL");
                        feriado.recorrente = rs.getString("RECORRENTE");
                        feriado.codPais = rs.getBigDecimal("CODPAIS");
                        feriado.codUf = rs.getBigDecimal("CODUF");
                        feriado.codCid = rs.getBigDecimal("CODCID");
                        try {
                            feriado.ano = formatAno.format(feriado.data);
                            feriado.diaMes = formatDiaMes.format(feriado.data);
                        } catch (Exception e) {
                            IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00133", new IllegalArgumentException("Erro ao parsear data: " + feriado.data.toString()));
                            error.initCause(e);
                            throw error;
                        }


                        ArrayList<Feriado> feriadosArray = feriados.get(feriado.diaMes);

                        if (feriadosArray == null) {
                            ArrayList<Feriado> fers = new ArrayList<Feriado>();
                            fers.add(feriado);
                            feriados.put(feriado.diaMes, fers);
                        } else {
                            feriadosArray.add(feriado);
                        }
                    }

                    // Reached only when both queries have finished, so a half-filled map is never
                    // flagged ready.
                    feriadosProntos.set(true);

                } finally {
                    if (jdbcWrapper != null) {
                        jdbcWrapper.closeSession();
                    }
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }

                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }

                    feriadosLock.unlock();
                }
            }
        }
    }

    /**
     * One holiday row; ano and diaMes are formatted copies of data, used for matching.
     */
    private static class Feriado implements Serializable {
        BigDecimal codCid;
        BigDecimal codPais;
        BigDecimal codUf;
        String nacional;
        String obrigatorio;
        String recorrente;
        String diaMes;
        String ano;
        Timestamp data;
    }

    /**
     * Resolves the city for an employee in three steps. First it takes the work city on the
     * employee row. If there is no such row, it takes the city of the partner linked to the
     * employee's union. If that returns no row either, it takes the company's city. If the
     * employee row exists with an empty work city, null is returned without falling back. Errors
     * are printed and give null, and the finally block closes the result set, statement and
     * sessions.
     */
    public static BigDecimal getCodCid(BigDecimal codEmp, BigDecimal codFunc)
    {
        BigDecimal codCid = null;

        JapeSession.SessionHandle hnd = JapeSession.open();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = null;
        ResultSet rSet = null;

        try
        {
            sql = new NativeSql(jdbc);

            sql.setReuseStatements(true);


            sql.appendSql("SELECT CODCIDTRAB FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rSet = sql.executeQuery();

            if (rSet.next())
            {
                codCid = rSet.getBigDecimal("CODCIDTRAB");
            }
            else
            {
                rSet.close();
                sql.resetSqlBuf();


                sql.appendSql("SELECT CODCID FROM TGFPAR WHERE CODPARC = (SELECT CODPARC FROM TFPSIN WHERE CODSIND = (SELECT CODSIND FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");

                rSet = sql.executeQuery();

                if (rSet.next())
                {
                    codCid = rSet.getBigDecimal("CODCID");
                }
                else
                {
                    DynamicVO voTSIEMP = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", codEmp);
                    codCid = voTSIEMP.asBigDecimal("CODCID");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rSet != null)
            {
                JdbcUtils.closeResultSet(rSet);
                rSet = null;
            }
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return codCid;
    }

    /**
     * Empties the map in place and clears the ready flag so the next lookup reloads. Unlike
     * resetaFeriados, it keeps the same map instance.
     */
    public static void release() {
        if (feriados != null) {
            feriados.clear();
        }
        feriadosProntos.set(false);
    }
}
