/*
 * Computes values that feed a payroll averages calculation for one employee. It recalculates
 * accumulated events from the formula variables SALBASE and VLRINCORPORA plus the values of their
 * reflexive events. It reads month-specific index and value columns from TFPACU rows and decides
 * whether a reference month counts toward a right, based on the admission day or on days away.
 * recalcularEvento and buscaValorReflexivos call each other, and the reflexive flag stops the
 * recursion after one level. Most queries run on a fresh NativeSql from the ContextoFolha JDBC and
 * are released in finally. existeCalculo and ehMesDireito instead bind and run field queries,
 * which must already hold their SQL, and destroy releases those queries.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.utils.RegraAbateFer;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MediasCalculator
{
    private static boolean trace = false;

    /**
     * When true and the admission month is February, ehMesDireito divides by February's real last
     * day instead of the fixed 30.
     */
    private boolean fevereiro30;
    /**
     * When true, recalcularEvento does not scale the base salary by monthly hours, even when
     * getTipSal() returns 5.
     */
    private boolean ehProvisao;
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * horasSem times semanasNoMes gives the monthly hours. It multiplies the base salary when
     * getTipSal() returns 5 and divides the base for hour-unit events, so their product must be
     * non-zero for "H" events.
     */
    private BigDecimal horasSem;
    private BigDecimal semanasNoMes;
    private Timestamp dtRef;
    private Timestamp dtDem;
    private Timestamp dtAdm;
    private int nroMeses;
    private String tipFol;
    private String tipFolReal;

    private NativeSql queRegraFunc;

    private NativeSql queEvtsAcuMedias;
    private NativeSql queMovimentoMedia;
    private NativeSql queFuncionarioMedia;
    private NativeSql queSalBasRef;
    /**
     * Run by ehMesDireito with DTINIMES and DTFIMMES bound; its DIAS column holds the days away in
     * that period.
     */
    private NativeSql queDiasAfastadoNoMes;
    private NativeSql quePerAquisMedias;
    /**
     * Run by existeCalculo with TIPFOLHAS and REFERENCIA bound; any returned row counts as an
     * existing calculation.
     */
    private NativeSql queCalcNaRef;
    private NativeSql queTfpferVazia;

    private NativeSql queFolhaMensalRef;


    /**
     * Closed by destroy, which prints errors instead of throwing them.
     */
    private ResultSet rsEvtsAcuMedias;

    private NativeSql queVlrIncorporaRemunMedia;

    private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
    /**
     * Target line of buildIGPMOrINPC; it must be set before that method runs.
     */
    private LinhaTFPNEWMED currentLinhaTFPNEWMED;

    /**
     * Stores item under the given month as IGPM when igpm is non-null, otherwise as INPC when inpc
     * is non-null. When both are null nothing is stored. Only the nullness of igpm and inpc is
     * checked; their values are never written.
     */
    private void buildIGPMOrINPC(BigDecimal item, final BigDecimal igpm, final BigDecimal inpc, final int mesReferencia)
    {
        if (igpm != null)
            currentLinhaTFPNEWMED.setIGPM(mesReferencia, item);
        else if (inpc != null)
            currentLinhaTFPNEWMED.setINPC(mesReferencia, item);
    }

    /**
     * Returns VALOR1 from TFPFAI for the table code at exactly this reference. The result is zero
     * when no row matches or the query fails, and null when the first row's VALOR1 is null.
     */
    private BigDecimal obterItemFaixa(final BigDecimal codtab, final Timestamp referencia)
    {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal faixa = BigDecimal.ZERO;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT a.VALOR1, MAX(a.REFERENCIA) AS REFERENCIA FROM TFPFAI a WHERE a.CODTAB = :CODTAB "
                    + "AND a.REFERENCIA = :REFERENCIA GROUP BY a.VALOR1");
            sql.setNamedParameter("CODTAB", codtab);
            sql.setNamedParameter("REFERENCIA", referencia);

            res = sql.executeQuery();

            if (res.next())
                faixa = res.getBigDecimal("VALOR1");
        }
        catch (Exception e)
        {
            // The error is only printed, so a failed query looks the same to the caller as a
            // missing row.
            System.err.println(String.format("Erro ao obter valor. Erro: %s", e.getMessage()));
        }
        finally
        {
            closeStatements(sql, res);
        }

        return faixa;
    }

    /**
     * Releases the statement and then closes the result set. A SQLException from closing is
     * printed rather than thrown, so a finally block that calls this cannot fail.
     */
    private void closeStatements(NativeSql sql, ResultSet res)
    {
        try
        {
            if (sql != null)
                NativeSql.releaseResources(sql);
            if (res != null)
                res.close();
        }
        catch (SQLException e)
        {
            System.err.println(String.format("Erro ao fechar objetos. Erro: %s", e.getMessage()));
        }
    }


    /**
     * Returns zero when indice is null, when the event has no TFPEVE row, or when any step fails,
     * because every exception is printed and swallowed. Otherwise it applies the documented
     * formula: hour-unit events use monthly hours, and every other unit divides by 30.
     */
    private BigDecimal recalcularEvento(String codEvento, BigDecimal indice, String unidade, int mes, int ano,boolean ehReflexivo) throws Exception
    {
        BigDecimal valor = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet res = null;

        if (indice == null)
            return valor;

        try
        {
            // --- Fórmula para recálculo do evento
            // Referências: VLR = ((SALBASE + VLRINCORPORA + REFLEXIVOS) * INDICEADMEDIAS * ITEM * INDICE) / 30

            // Buscando obtendo valores para cálculos
            FormulaInterpreterFolha fi = ContextoFolha.get().getFormulaInterpreterFolha();

            BigDecimal reflexivos = BigDecimal.ZERO; //  REFLEXIVOS

            // Converts the variable whatever its numeric type. BigInteger is checked before the
            // general Number case, and other Numbers pass through double. A missing variable or
            // any other type leaves salBase null, so the sums below throw and the catch turns the
            // result into zero.
            Object salBaseAux = fi.getVariable("SALBASE");
            BigDecimal salBase = null;

            if (salBaseAux instanceof BigDecimal)
                salBase = (BigDecimal) salBaseAux;
            else if (salBaseAux instanceof String)
                salBase = new BigDecimal((String) salBaseAux);
            else if (salBaseAux instanceof BigInteger)
                salBase = new BigDecimal((BigInteger) salBaseAux);
            else if (salBaseAux instanceof Number)
                salBase = new BigDecimal(((Number) salBaseAux).doubleValue());

            // Same conversion as SALBASE, and the same null outcome when the variable is absent.
            Object incorpAux = fi.getVariable("VLRINCORPORA");
            BigDecimal incorp = null;

            if (incorpAux instanceof BigDecimal)
                incorp = (BigDecimal) incorpAux;
            else if (incorpAux instanceof String)
                incorp = new BigDecimal((String) incorpAux);
            else if (incorpAux instanceof BigInteger)
                incorp = new BigDecimal((BigInteger) incorpAux);
            else if (incorpAux instanceof Number)
                incorp = new BigDecimal(((Number) incorpAux).doubleValue());

            BigDecimal indiceEvento = BigDecimal.ZERO;
            BigDecimal indiceAdMedias = BigDecimal.ZERO;

            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT INDICE, INDICEADMEDIAS, REFLEXIVOS, SEQCALCULO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");

            sql.setNamedParameter("CODEVENTO", codEvento);

            res = sql.executeQuery();

            if (res.next())
            {
                // A null INDICE or INDICEADMEDIAS becomes 1 so it leaves the product unchanged.
                // The reflexive values are summed for the same month and year.
                indiceEvento = res.getBigDecimal("INDICE");
                indiceAdMedias = res.getBigDecimal("INDICEADMEDIAS");

                if (indiceEvento == null) indiceEvento = BigDecimal.ONE;
                if (indiceAdMedias == null) indiceAdMedias = BigDecimal.ONE;

                if (!ehReflexivo) //Somente calcula os reflexivos se o evento não for já um reflexivo, para evitar recursão infinita de buscas dos eventos recalculados.
                    reflexivos = buscaValorReflexivos(res.getString("REFLEXIVOS"), mes, ano);

                // Ajustando salBase para horários
                if (getTipSal() == 5 && !ehProvisao)
                    salBase = salBase.multiply(horasSem.multiply(semanasNoMes));

                // Recalculando
                BigDecimal valorBase = reflexivos.add(salBase).add(incorp);

                if ("H".equals(unidade)){

                    if(BigDecimal.ZERO.equals(valor)){
                        // For "H" the index is read as hours.minutes and turned into minutes, and
                        // indiceEvento is turned into a per-minute rate, then multiplied by the
                        // hourly value. Example: indice 2.30 gives 150 minutes; indiceEvento 1.5
                        // gives 0.025; base 2200 over 44 × 5 = 220 hours gives 10. The result is
                        // 150 × 0.025 × 10 = 37.50.
                        valor =  indiceEmMinutos(indice).multiply(indiceEvento.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_EVEN))
                                .multiply(valorBase.multiply(indiceAdMedias).divide(horasSem.multiply(semanasNoMes), 10, RoundingMode.HALF_EVEN));
                        valor = valor.setScale(2, RoundingMode.HALF_EVEN);
                    }

                }else {
                    // Example: base 3000, indiceAdMedias 1, indice 10, indiceEvento 1 gives 3000 ×
                    // 10 / 30 = 1000.00. Intermediate divisions keep 10 decimals, and only the
                    // final value is rounded to 2 with HALF_EVEN.
                    valor =  valorBase.multiply(indiceAdMedias).multiply(indice).multiply(indiceEvento).divide(BigDecimal.valueOf(30), 10, RoundingMode.HALF_EVEN);
                    valor = valor.setScale(2, RoundingMode.HALF_EVEN);
                }
            }
        }
        catch (Exception e)
        {
            // Swallowing the error here also absorbs exceptions rethrown by buscaValorReflexivos,
            // so a reflexive failure zeroes the whole event.
            e.printStackTrace();
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }

        return valor;
    }

    /**
     * Sums the month's value of every TFPACU row for this employee and year whose event is in the
     * given list. The list text is placed directly inside IN (...), so it must already be valid
     * SQL list syntax, such as codes separated by commas. Unlike recalcularEvento, errors here are
     * printed and rethrown.
     */
    private BigDecimal buscaValorReflexivos(String reflexivos, int mes, int ano) throws Exception
    {
        BigDecimal result = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet res = null;

        // A null or empty list means no reflexives, so the sum is zero without a query.
        if (reflexivos == null || reflexivos.isEmpty())
            return result;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT ACU.*, EVE.UNIDADE FROM TFPACU ACU ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON ACU.CODEVENTO = EVE.CODEVENTO ");
            sql.appendSql("WHERE ACU.CODEVENTO IN (");
            sql.appendSql(reflexivos);
            sql.appendSql(") AND ANO = :ANO AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

            sql.setNamedParameter("ANO", ano);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()){

                String unidade = res.getString("UNIDADE");

                // Hour and day events are recalculated from the month's index with ehReflexivo
                // true, so their own reflexives are not followed. Other units take the stored
                // month value, with null counted as zero.
                if ("H".equals(unidade) || "D".equals(unidade))
                    result = result.add(recalcularEvento(res.getString("CODEVENTO"), getIndiceAcu(res, mes), res.getString("UNIDADE"), mes, ano, true));
                else
                    result = result.add(BigDecimalUtil.getValueOrZero(getValorAcu(res, mes)));

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            throw e;
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }

        return result;
    }

    private BigDecimal getIndiceAcu(ResultSet res, int mes)
    {
        return getFieldAcu(res, mes, "I");
    }

    private BigDecimal getValorAcu(ResultSet res, int mes){ return getFieldAcu(res, mes, "V");}

    /**
     * Maps month 1 to 12 onto the TFPACU column pair. Field "I" picks the IND column and any other
     * field picks the VLR column; for example, month 3 with "V" reads VLRMARCO. A month outside 1
     * to 12 leaves the column name empty, so the read fails, the error is printed, and zero is
     * returned. A null column value is returned as null.
     */
    private BigDecimal getFieldAcu(ResultSet res, int mes, String field)
    {
        BigDecimal result = BigDecimal.ZERO;
        String campo = "";

        switch (mes)
        {
            case 1:
                campo = "I".equals(field)?"INDJANEIRO":"VLRJANEIRO";
                break;
            case 2:
                campo = "I".equals(field)?"INDFEVEREIRO":"VLRFEVEREIRO";
                break;
            case 3:
                campo = "I".equals(field)?"INDMARCO":"VLRMARCO";
                break;
            case 4:
                campo = "I".equals(field)?"INDABRIL":"VLRABRIL";
                break;
            case 5:
                campo = "I".equals(field)?"INDMAIO":"VLRMAIO";
                break;
            case 6:
                campo = "I".equals(field)?"INDJUNHO":"VLRJUNHO";
                break;
            case 7:
                campo = "I".equals(field)?"INDJULHO":"VLRJULHO";
                break;
            case 8:
                campo = "I".equals(field)?"INDAGOSTO":"VLRAGOSTO";
                break;
            case 9:
                campo = "I".equals(field)?"INDSETEMBRO":"VLRSETEMBRO";
                break;
            case 10:
                campo = "I".equals(field)?"INDOUTUBRO":"VLROUTUBRO";
                break;
            case 11:
                campo = "I".equals(field)?"INDNOVEMBRO":"VLRNOVEMBRO";
                break;
            case 12:
                campo = "I".equals(field)?"INDDEZEMBRO":"VLRDEZEMBRO";
                break;
        }

        try
        {
            result = res.getBigDecimal(campo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the integer part as hours and the fraction as minutes. For example, 2.30 gives 2 × 60
     * + 0.30 × 100 = 150, and 1.75 gives 60 + 75 = 135. A null index gives zero.
     */
    private BigDecimal indiceEmMinutos(BigDecimal indice){

        BigDecimal result = BigDecimal.ZERO;

        if(indice == null)
            return result;

        BigDecimal remainder = indice.remainder(BigDecimal.ONE);

        result  = (new BigDecimal(indice.toBigInteger()).multiply(BigDecimal.valueOf(60))).add( remainder.multiply(BigDecimal.valueOf(100)));

        return result;

    }

    /**
     * Builds a TFPACU row with all twelve month values and indices set to zero and every entry of
     * calculaMeses set to true.
     */
    private TFPACURow criaAcuVazia(int ano, String codEvento, int tipEvento, BigDecimal codForm, char incSobreMedias, String reflexivos, String unidade)
    {
        TFPACURow aux = new TFPACURow();

        aux.setAno(ano);
        aux.setCodEvento(codEvento);
        aux.setTipevento(tipEvento);
        aux.setCodForm(codForm);
        aux.setIncsobremedias(incSobreMedias);
        aux.setVlrJaneiro(BigDecimal.ZERO);
        aux.setVlrFevereiro(BigDecimal.ZERO);
        aux.setVlrMarco(BigDecimal.ZERO);
        aux.setVlrAbril(BigDecimal.ZERO);
        aux.setVlrMaio(BigDecimal.ZERO);
        aux.setVlrJunho(BigDecimal.ZERO);
        aux.setVlrJulho(BigDecimal.ZERO);
        aux.setVlrAgosto(BigDecimal.ZERO);
        aux.setVlrSetembro(BigDecimal.ZERO);
        aux.setVlrOutubro(BigDecimal.ZERO);
        aux.setVlrNovembro(BigDecimal.ZERO);
        aux.setVlrDezembro(BigDecimal.ZERO);
        aux.setIndJaneiro(BigDecimal.ZERO);
        aux.setIndFevereiro(BigDecimal.ZERO);
        aux.setIndMarco(BigDecimal.ZERO);
        aux.setIndAbril(BigDecimal.ZERO);
        aux.setIndMaio(BigDecimal.ZERO);
        aux.setIndJunho(BigDecimal.ZERO);
        aux.setIndJulho(BigDecimal.ZERO);
        aux.setIndAgosto(BigDecimal.ZERO);
        aux.setIndSetembro(BigDecimal.ZERO);
        aux.setIndOutubro(BigDecimal.ZERO);
        aux.setIndNovembro(BigDecimal.ZERO);
        aux.setIndDezembro(BigDecimal.ZERO);
        aux.setReflexivos(reflexivos);
        aux.setUnidade(unidade);

        for (int i = 0; i < aux.calculaMeses.length; i++)
            aux.calculaMeses[i] = true;

        return aux;
    }

    /**
     * Returns the row's index for month 1 to 12, and zero for any other month.
     */
    private BigDecimal getIndiceEvento(int mes, TFPACURow row)
    {
        // Ajustes de Indice
        switch (mes)
        {
            case 1:
                return row.getIndJaneiro();
            case 2:
                return row.getIndFevereiro();
            case 3:
                return row.getIndMarco();
            case 4:
                return row.getIndAbril();
            case 5:
                return row.getIndMaio();
            case 6:
                return row.getIndJunho();
            case 7:
                return row.getIndJulho();
            case 8:
                return row.getIndAgosto();
            case 9:
                return row.getIndSetembro();
            case 10:
                return row.getIndOutubro();
            case 11:
                return row.getIndNovembro();
            case 12:
                return row.getIndDezembro();
        }

        return BigDecimal.ZERO;
    }

    public void setNroMeses(int nroMeses)
    {
        this.nroMeses = nroMeses;
    }

    public void setEhProvisao(boolean ehProvisao)
    {
        this.ehProvisao = ehProvisao;
    }

    public boolean isProvisao()
    {
        return ehProvisao;
    }

    /**
     * Sets tipFol and tipFolReal to the same value.
     */
    public void setTipFolha(String tipFolha)
    {
        this.tipFol = tipFolha;
        this.tipFolReal = tipFol;
    }

    /**
     * Binds only the payroll type and the reference date into the prepared queCalcNaRef and
     * reports whether it returns a row. Errors are printed and rethrown. Only the result set is
     * closed here; the statement stays open until destroy.
     */
    public boolean existeCalculo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, String tipFol) throws Exception
    {
        long start = System.currentTimeMillis();

        boolean existe = false;
        ResultSet rs = null;

        try
        {
            queCalcNaRef.setNamedParameter("TIPFOLHAS", tipFol);
            queCalcNaRef.setNamedParameter("REFERENCIA", dtRef);

            rs = queCalcNaRef.executeQuery();

            if (rs.next())
            {
                existe = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            throw e;
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
        trace("existeCalculo took: " + (System.currentTimeMillis() - start) + "ms");
        return existe;
    }

    /**
     * Returns false when too little of the month counts, and true in every other case. In the
     * admission month, the share of the month left after the admission day must be at least half.
     * In any other month, the days away must stay below half of that month's real length.
     */
    public boolean ehMesDireito(Timestamp datRef, boolean calcresiduoadm) throws Exception
    {
        boolean temDireito = true;

        //Saber Se é mês de Admissão . modelo padrão é metade do mês ou mais trabalhado
        int mes = TimeUtils.getMonth(datRef);
        int fimmes = TimeUtils.getLastDayOfMonth(datRef);
        // Compares only year and month with dtAdm, so dtAdm must be set before the call.
        if ((TimeUtils.getYear(datRef) == TimeUtils.getYear(dtAdm)) && (TimeUtils.getMonth(datRef) == TimeUtils.getMonth(dtAdm)))
        {
            mes = TimeUtils.getMonth(dtAdm);
            int diainit = TimeUtils.getDay(dtAdm);
            fimmes = (mes == 2 && fevereiro30 ? TimeUtils.getLastDayOfMonth(dtAdm) : 30);
            // The cast to float keeps the fraction. Less than half of the month after the admission
            // day removes the right, for example admission on day 16 of 30. fimmes is 30 unless
            // February uses its real month length.
            if ((((float) (fimmes - diainit) / (float) fimmes)) < 0.5)
            {
                temDireito = false;
            }
        }
        else
        {
            // The period starts at datRef itself and ends at its month end. Example for a 31-day
            // month: 16 days away gives 0.516, which removes the right, while 15 days gives 0.48,
            // which keeps it. A query with no row keeps the right.
            queDiasAfastadoNoMes.setNamedParameter("DTINIMES", datRef);
            queDiasAfastadoNoMes.setNamedParameter("DTFIMMES", TimeUtils.getMonthEnd(datRef));
            ResultSet rs = queDiasAfastadoNoMes.executeQuery();
            if (rs.next())
            {
                int diasafast = rs.getInt("DIAS");
                if (((float) diasafast / (float) fimmes) >= 0.5)
                {
                    temDireito = false;
                }
            }
            rs.close();
            rs = null;
        }
        return temDireito;
    }

    /**
     * Clears the employee keys and dates and releases each prepared query that is present. Nulling
     * each one makes a repeated call skip it. After this, existeCalculo and ehMesDireito have no
     * query to run.
     */
    public void destroy()
    {
        long start = System.currentTimeMillis();

        codEmp = null;
        codFunc = null;
        dtRef = null;
        tipFol = null;
        dtAdm = null;
        dtDem = null;

        if (queRegraFunc != null)
        {
            NativeSql.releaseResources(queRegraFunc);
            queRegraFunc = null;
        }

        if (rsEvtsAcuMedias != null)
        {
            try
            {
                rsEvtsAcuMedias.close();
                rsEvtsAcuMedias = null;
            }
            catch (Exception ex)
            {
                System.out.println("Não foi possível liberar recursos do ResultSet de Eventos que Incorporam médias.");
            }
        }

        if (queEvtsAcuMedias != null)
        {
            NativeSql.releaseResources(queEvtsAcuMedias);
            queEvtsAcuMedias = null;
        }

        if (queFuncionarioMedia != null)
        {
            NativeSql.releaseResources(queFuncionarioMedia);
            queFuncionarioMedia = null;
        }

        if (queMovimentoMedia != null)
        {
            NativeSql.releaseResources(queMovimentoMedia);
            queMovimentoMedia = null;
        }

        if (queDiasAfastadoNoMes != null)
        {
            NativeSql.releaseResources(queDiasAfastadoNoMes);
            queDiasAfastadoNoMes = null;
        }

        if (queSalBasRef != null)
        {
            NativeSql.releaseResources(queSalBasRef);
            queSalBasRef = null;
        }

        if (quePerAquisMedias != null)
        {
            NativeSql.releaseResources(quePerAquisMedias);
            quePerAquisMedias = null;
        }

        if (queCalcNaRef != null)
        {
            NativeSql.releaseResources(queCalcNaRef);
            queCalcNaRef = null;
        }

        if (queTfpferVazia != null)
        {
            NativeSql.releaseResources(queTfpferVazia);
            queTfpferVazia = null;
        }

        if (queVlrIncorporaRemunMedia != null)
        {
            NativeSql.releaseResources(queVlrIncorporaRemunMedia);
        }


        if (queFolhaMensalRef != null)
        {
            NativeSql.releaseResources(queFolhaMensalRef);
            queFolhaMensalRef = null;
        }

        // The first block nulls rsEvtsAcuMedias only after a successful close, so this second
        // attempt runs only when that close threw.
        if (rsEvtsAcuMedias != null)
        {
            try
            {
                rsEvtsAcuMedias.close();
            }
            catch (Exception e)
            {
                System.out.println("Falha ao fechar ResultSet rsEvtsAcuMedias: " + e.getMessage());
            }
        }

        if (generatedTFPNEWMEDs != null)
        {
            generatedTFPNEWMEDs = null;
        }

        trace("destroy took: " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Reads the two deduction flags for the rule code; only "S", in any case, sets a flag. When no
     * row matches or the query fails, the RegraAbateFer is returned exactly as its constructor
     * built it.
     */
    private RegraAbateFer getRegraAbatefer(BigDecimal codRegrCalc) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        RegraAbateFer regraCalculoFerias = new RegraAbateFer();

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT ABATEFERDIVD,ABATEFERDIVS FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
            sql.setNamedParameter("CODREGCALC", codRegrCalc);

            res = sql.executeQuery();
            if (res.next())
            {
                regraCalculoFerias.setRegraDivd("S".equalsIgnoreCase(res.getString("ABATEFERDIVD")));
                regraCalculoFerias.setRegraDivs("S".equalsIgnoreCase(res.getString("ABATEFERDIVS")));
            }
        }
        catch (Exception e)
        {
            // em caso de falha, retorna a regra padrão
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }

        return regraCalculoFerias;
    }

    /**
     * True when TFPBAS has a row with type 'N' for this company, employee and dtRef. A failed
     * query is treated as no row, but a failure while closing the result set still propagates.
     */
    private boolean folhaMensalNaReferencia() throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;
        boolean flag = false;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = 'N'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dtRef);

            res = sql.executeQuery();
            if (res.next())
                flag = true;
        }
        catch (Exception e)
        {
            // em caso de falha, considera que não há folha mensal
            flag = false;
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }

        }
        return flag;
    }

}
