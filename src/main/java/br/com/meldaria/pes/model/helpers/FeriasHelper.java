package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.MemFerias;
import br.com.meldaria.pes.model.folha.VarBigDecimal;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Motor de classifica&ccedil;&atilde;o de per&iacute;odos de F&eacute;rias.
*/
public final class FeriasHelper {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    private NativeSql quePeriodoAberto = null;
    private NativeSql queOcorrencia = null;
    private NativeSql quePeriodoQuitado = null;
    private NativeSql queUltimoPeriodo = null;
    /** Consulta das ocorr&ecirc;ncias de afastamento no per&iacute;odo aquisitivo */
    private NativeSql queTFPOCO = null;
    private NativeSql sqlOcoReincid = null;

    //Ajustes em mem&oacute;ria para otimiza&ccedil;&atilde;o de desempenho
    private BigDecimal codEmp = null;
    private BigDecimal codFunc = null;
    private List<MemFerias> lisFerias = new ArrayList<>();
    private VarEmpFuncIniFim chavePeriodoAberto = null;
    private int intQtdeDiasOcorrencia = 0;
    private MemFerias memFerias = null;

    /**
     * CODEMP is bound once here. setCodFunc must be called before the other methods, which bind
     * CODFUNC on each run.
     */
    public FeriasHelper(BigDecimal codEmp) throws Exception {
        this.codEmp = codEmp;

        try {
            quePeriodoAberto = BibliotecaFolha.buildSQL("sql/quePeriodoAberto.sql");
            quePeriodoAberto.setNamedParameter("CODEMP", this.codEmp);
            
            queOcorrencia = BibliotecaFolha.buildSQL("sql/queOcorrencia.sql");
            queOcorrencia.setNamedParameter("CODEMP", this.codEmp);

            quePeriodoQuitado = BibliotecaFolha.buildSQL("sql/quePeriodoQuitado.sql");
            quePeriodoQuitado.setNamedParameter("CODEMP", this.codEmp);

            queUltimoPeriodo = BibliotecaFolha.buildSQL("sql/queUltimoPeriodo.sql");
            queUltimoPeriodo.setNamedParameter("CODEMP", this.codEmp);

            queTFPOCO = BibliotecaFolha.buildSQL("sql/queTFPOCO.sql");

            sqlOcoReincid = BibliotecaFolha.buildSQL("sql/queOcoReincid.sql");
        } 

        catch (Exception e) {
            System.out.println("Falha ao inicializar o FeriasHelper: " + e.getMessage());
            throw e;
        }
    }


    public void setCodFunc(BigDecimal codFunc) {
        this.codFunc = codFunc;
    }

    public void feriasComFaltas(int diasFer,
                         int feriasProporcional,
                         int intFerVencida,
                         Timestamp datAdmissao,
                         Timestamp datDemissao,
                         VarBigDecimal faltasVen,
                         VarBigDecimal faltasPro,
                         String tempoParcial,
                         boolean booProvisao) throws Exception {
        
        int intFaltas;
        boolean booVencidos;
        Timestamp datInicio;
        Timestamp datFim;
        int intDiasTrabUltimoMes;
        BigDecimal faltVen = BigDecimal.ZERO;
        BigDecimal faltPro = BigDecimal.ZERO;

        //Gera férias
        prepararTabelaFerias(diasFer, datAdmissao, datAdmissao, datDemissao, "");

        //Contar faltas
        //Atenção!! -- Verificar a variável "feriasProporcional", pois no período que
        //vence as férias e recebe proporcional, as faltas inferiores a 15 dias geram
        //faltas vencidas.
        booVencidos = lisFerias.size() * 12 == intFerVencida;
        for (int i = 0; i < lisFerias.size(); i++) {
            MemFerias memFerias = lisFerias.get(i);
            datInicio = memFerias.getDatIni();
            datFim = memFerias.getDatFim();
            
            System.out.println(memFerias.getDatFim());
            intFaltas = memFerias.getDiasFaltas();

            // Absences after the dismissal date are not counted. datDemissao must not be null
            // here.
            if (datFim.compareTo(datDemissao) > 0)
                datFim = datDemissao;

            //Calcular novamente
            if (booProvisao || intFaltas == 0) {
                // Absences are counted again for provisions, and whenever the stored value is
                // zero.
                intFaltas = BibliotecaFolha.fFaltasPeriodo(codEmp, codFunc, datInicio, datFim, true, false);
            } //if - faltas=0

            // Days from the period end, moved by somaData(…, 0, -1, 0), to the dismissal date.
            // More than 14 means at least 15 days worked in that stretch, which sends the absences
            // to the overdue total.
            intDiasTrabUltimoMes = TimeUtils.getDifference(datDemissao, BibliotecaFolha.somaData(memFerias.getDatFim(), 0, -1, 0), false);

            //Faz a distribuição dependendo da data de saída
            if (!memFerias.isPerdeFerias()) {
                // Periods marked as losing vacation add nothing to either total. Every other
                // period goes to overdue or to proportional, never to both.
                if (booVencidos || (intDiasTrabUltimoMes > 14) || (memFerias.getDatFim().compareTo(datDemissao) < 0)) {
                    faltVen = faltVen.add(BibliotecaFolha.fFaltasVen(intFerVencida, intFaltas));
                } else {
                    faltPro = faltPro.add(BibliotecaFolha.fFaltasPro(feriasProporcional, intFaltas));
                }
            }
        } //for lisFerias.size

        // Results go back through the VarBigDecimal out-parameters. Both are set even when they
        // stay at zero.
        faltasPro.setValue(faltPro);
        faltasVen.setValue(faltVen);
    }

    /**
     * Rebuilds lisFerias from the acquisition periods that start before datFimOco. datIniOco and
     * datFimOco must not be null.
     */
    private void prepararTabelaFerias(int diasFer, final Timestamp datIniOco, final Timestamp datAdm, final Timestamp datFimOco, final String tipAfastamento) throws Exception {
        boolean booQuitaFerias = false;
        boolean booPerAnteriorQuitado = false;
        boolean booPeriodoQuitado = false;
        boolean booOcoComDtFim = datFimOco != null;
        Timestamp datTempInicio;
        Timestamp datTempFim;
        int intSequencia = 0;
        int intDiasFer = 0;
        int intDiasFaltas = 0;

        //Carrega o mes histórico
        if (chavePeriodoAberto == null) {
            chavePeriodoAberto = new VarEmpFuncIniFim();
            chavePeriodoAberto.setCodEmp(codEmp);
            chavePeriodoAberto.setCodFunc(codFunc);
            chavePeriodoAberto.setDatIni(datIniOco);
            chavePeriodoAberto.setDatFim(datFimOco);
        } //if chavePeriodoAberto == null

        if ((chavePeriodoAberto.getCodEmp().compareTo(codEmp) != 0) || (chavePeriodoAberto.getCodFunc().compareTo(codFunc) != 0) || (datIniOco.compareTo(chavePeriodoAberto.getDatIni()) != 0)
                || (datFimOco.compareTo(chavePeriodoAberto.getDatFim()) != 0)) { //Verifica se os parâmetros foram modificados
        } //if - modificou parâmetros

        
        // The list is rebuilt on every call. getFerias hands out this same list, so references
        // obtained earlier see the new contents.
        lisFerias.clear();

        //Grava novamente a chave
        chavePeriodoAberto.setCodEmp(codEmp);
        chavePeriodoAberto.setCodFunc(codFunc);
        chavePeriodoAberto.setDatIni(datIniOco);
        chavePeriodoAberto.setDatFim(datFimOco);

        
        // The statement is reused for every employee, so employee and dates are rebound on each
        // call.
        quePeriodoAberto.setNamedParameter("CODFUNC", codFunc);
        quePeriodoAberto.setNamedParameter("DATINI", datIniOco);
        quePeriodoAberto.setNamedParameter("DATFIM", datFimOco);

        
        ResultSet rs = null;

        try {
            
            JsonObject aquisitivo = new JsonObject();
            rs = quePeriodoAberto.executeQuery();
            // With no open-period row, falls back to the employee's latest period, or to a period
            // built from the admission date.
            if(!rs.next()){
                aquisitivo = getUltimoPeriodo(ContextoFolha.get().getJdbc(), codEmp, codFunc, diasFer);
            }else{
                
                // Dates pass through the JSON as dd/MM/yyyy text and are parsed back below, so any
                // time of day is dropped.
                aquisitivo.addProperty("datInicioPeriodo", sdf.format(rs.getTimestamp("DTINIAQUI")));
                aquisitivo.addProperty("datFimPeriodo", sdf.format(rs.getTimestamp("DTFINAQUI")));
                aquisitivo.addProperty("intSequencia", rs.getInt("SEQUENCIA"));
                aquisitivo.addProperty("intDiasFer", rs.getInt("NUMDIASFER"));
                int faltPer = rs.getInt("FALTPER");
                // A stored FALTPER of zero triggers a recount through FeriasMaisHelper.
                if (faltPer == 0) {
                    FeriasMaisHelper helper = new FeriasMaisHelper(ContextoFolha.get().getJdbc());
                    Integer faltas = helper.atualizaFaltas(codEmp, codFunc, JsonUtils.getTimestamp(aquisitivo, "datInicioPeriodo"), JsonUtils.getTimestamp(aquisitivo, "datFimPeriodo"), JsonUtils.getInt(aquisitivo, "intSequencia"));
                    faltPer = faltas;
                }
                aquisitivo.addProperty("intDiasFaltas", faltPer);
                    
                
            }

            //Loop nos períodos para tratar quitações dependendo de férias anteriores quitadas
            datTempInicio = JsonUtils.getTimestamp(aquisitivo, "datInicioPeriodo");
            datTempFim = JsonUtils.getTimestamp(aquisitivo, "datFimPeriodo");
            intSequencia = JsonUtils.getInt(aquisitivo, "intSequencia");
            intDiasFer = JsonUtils.getInt(aquisitivo, "intDiasFer");
            intDiasFaltas = JsonUtils.getInt(aquisitivo, "intDiasFaltas");
            
            // Walks consecutive acquisition periods until a period start reaches the occurrence
            // end.
            while (datTempInicio.compareTo(datFimOco) < 0) {
                //Verifica se o período aquisitivo está quitado, ou seja, se já teve suas férias gozadas
                booPeriodoQuitado = abrirPeriodoQuitado(datTempInicio);
                
                //Primeira condição: se férias anteriores foram quitadas, a ausencia não fará sentido,
                //a não ser para o caso de doença e acidentes de trabalho, cujo controle deverá ser
                //feito pelo usuário,já que a perda de férias depende da duração do benefício previdenciáro.
                if (!booPerAnteriorQuitado) {
                    booQuitaFerias = booPerAnteriorQuitado;

                    //Verifica se, pelo tipo de afastamento, deverá perder férias ou não
                    if (booQuitaFerias && (datTempFim.compareTo(datFimOco) > 0)) {
                        //Se o período atual for até após o fim do afastamento, trata o fim 
                        //da ocorrência como fim de tratamento. 
                        if (booOcoComDtFim)
                        	datTempFim = datFimOco;

                        perdeFerias(datTempInicio, datTempFim, tipAfastamento);
                    } //if booQuitaFerias && (datTempFim > datFimOco)
                    else {
                        booQuitaFerias = perdeFerias(datTempInicio, datTempFim, tipAfastamento);
                    } //ou período referente ao afastamento ou nenhum período

                    //Armazena o período
                    if (booQuitaFerias || "".equals(tipAfastamento)) {
                        lisFerias.add(armazenarPeriodo(datTempInicio, datTempFim, intSequencia, intDiasFer, intDiasFaltas, booQuitaFerias));
                    } //if perde férias
                } //if booPerAnteriorQuitado == false

                //Inicializa verificação de próximo período, marcando o último período analizado como quitado
                booPeriodoQuitado = booQuitaFerias;

                //Verifica se o próximo período aquisitivo é subsequente ao anterior
                if (rs.next()) {
                    if (datTempInicio.compareTo(rs.getTimestamp("DTINIAQUI")) < 0) {
                        datTempInicio = rs.getTimestamp("DTINIAQUI");
                        datTempFim = rs.getTimestamp("DTFINAQUI");
                        intSequencia = rs.getInt("SEQUENCIA");
                        intDiasFer = rs.getInt("NUMDIASFER");
                        intDiasFaltas = rs.getInt("FALTPER");
                        continue;
                    }
                } //if - rs.next

                //Senão, trata o próximo período como um intervalo sem período aquistivo
                datTempInicio = TimeUtils.dataAddDay(datTempFim, 1);
                datTempFim = TimeUtils.dataAddYear(datTempInicio, 1);

                // Made-up periods get sequence 1, one vacation day and no absences.
                intSequencia = 1;
                intDiasFer = 1;
                intDiasFaltas = 0;
            } //while datTempInicio < datFimOco
            
            //Deixamos a lista ordenada.
            Collections.sort(lisFerias);
        }
        finally {
            // Only the ResultSet is closed here; the statement is kept for reuse and released in
            // destroy.
            if(rs!=null){
                rs.close();
                rs = null;
            }
        }
    }

    private MemFerias armazenarPeriodo(Timestamp datIniPeriodo, Timestamp datFimPeriodo, int sequencia, int diasFerias, int diasFaltas, boolean booPerde) throws Exception {
        return armazenarPeriodo(datIniPeriodo, datFimPeriodo, sequencia, diasFerias, diasFaltas, booPerde, 0);
    }

    /**
     * Método auxiliar para tratar do armazenamento da lista de em mem&oacute;ria de 
     * períodos aquisitivos.
     * 
     * @param datIniPeriodo Data inicial do per&iacute;odo aquisitivo de f&eacute;rias (Ano base)
     * @param datFimPeriodo Data final do per&iacute;odo aquisitivo de f&eacute;rias (Ano base)
     * @param sequencia Sequ&ecirc;ncia do per&iacute;odo aquisitivo de f&eacute;rias
     * @param diasFerias Quantidade de dias correspondente ao per&iacute;odo aquisitivo de f&eacute;rias
     * @param diasFaltas Quantidade de dias de faltas correspondente ao per&iacute;odo aquisitivo de f&eacute;rias
     * @param booPerde Flag para marcar se o per&iacute;odo dever&aacute; perder ou n&atilde;o f&eacute;rias
     * @param diasOcorrencia Quantidade de dias de afastamento por ocorr&ecirc;ncia
     * @return Retorna objeto <code>MemFerias</code> (Per&iacute;odo aquisitivo de f&eacute;rias) 
     * carregado pelos par&acirc;metros informados
     */
    private MemFerias armazenarPeriodo(Timestamp datIniPeriodo, Timestamp datFimPeriodo, int sequencia, int diasFerias, int diasFaltas, boolean booPerde, int diasOcorrencia) throws Exception {
        MemFerias m = new MemFerias();
        m.setDatIni(datIniPeriodo);
        m.setDatFim(datFimPeriodo);
        m.setSeq(sequencia);
        m.setDiasFerias(diasFerias);
        m.setDiasFaltas(diasFaltas);
        m.setDiasOcorrencia(diasOcorrencia);
        m.setPerdeFerias(booPerde);

        
        return m;
    }

    /**
     * M&eacute;todo para retornar os dados do <b>&uacute;ltimo per&iacute;odo aquisitivo de f&eacute;rias</b> do funcion&aacute;rio informado
     * 
     * @param jdbc Inst&acirc;ncia ativa de acesso a banco de dados
     * @param codEmp C&oacute;digo da empresa do funcion&aacute;rio
     * @param codFunc C&oacute;digo do funcion&aacute;rio
     * @return Retorna um objeto <code>JsonObject</code> com as seguintes informa&ccedil;&otilde;es: 
     * Data inicial e final do per&iacute;odo aquisitivo de f&eacute;rias (Ano base), Sequ&ecirc;ncia do per&iacute;odo aquisitivo de f&eacute;rias,
     * Quantidade de dias correspondente ao per&iacute;odo aquisitivo de f&eacute;rias, Quantidade de dias de faltas correspondente ao per&iacute;odo 
     * aquisitivo de f&eacute;rias
     */
    private JsonObject getUltimoPeriodo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int diasFer) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FER.DTINIAQUI, FER.DTFINAQUI, FER.SEQUENCIA, FER.NUMDIASFER, FER.FALTPER\r\n");
            sql.appendSql("FROM TFPFER FER\r\n");
            sql.appendSql("WHERE CODEMP = :CODEMP\r\n");
            sql.appendSql("AND CODFUNC = :CODFUNC\r\n");
            sql.appendSql("AND (DTPREVISTA IS NOT NULL OR (ATUALFERGOZ <> 'S'))\r\n");
            sql.appendSql("AND DTSAIDA IS NULL\r\n");
            sql.appendSql("AND DTINIAQUI = (SELECT MAX(DTINIAQUI)\r\n");
            sql.appendSql("FROM TFPFER\r\n");
            sql.appendSql("WHERE CODEMP = FER.CODEMP\r\n");
            sql.appendSql("AND CODFUNC = FER.CODFUNC\r\n");
            sql.appendSql("AND (DTPREVISTA IS NOT NULL OR (ATUALFERGOZ <> 'S'))\r\n");
            sql.appendSql("AND DTSAIDA IS NULL)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            
            rs = sql.executeQuery();
            if(rs.next()){
                result.addProperty("datInicioPeriodo", sdf.format(rs.getTimestamp("DTINIAQUI")));
                result.addProperty("datFimPeriodo", sdf.format(rs.getTimestamp("DTFINAQUI")));
                result.addProperty("intSequencia", rs.getInt("SEQUENCIA"));
                result.addProperty("intDiasFer", rs.getInt("NUMDIASFER"));
                result.addProperty("intDiasFaltas", rs.getInt("FALTPER"));
            }else{
                // With no such period, returns one year from admission, with sequence 1, diasFer
                // days and zero absences.
                JsonObject dados = FolhaUtils.getDadosFunc(codEmp, codFunc);
                Timestamp dtAdm = JsonUtils.getTimestamp(dados, "DTADM");
                
                
                result.addProperty("datInicioPeriodo", sdf.format(dtAdm));
                result.addProperty("datFimPeriodo", sdf.format(TimeUtils.dataAddYear(dtAdm, 1)));
                result.addProperty("intSequencia", 1);
                result.addProperty("intDiasFer", diasFer);
                result.addProperty("intDiasFaltas", 0);
            }
            
        }catch(Exception e){
            throw e;
        }finally{
            if(rs != null){
                rs.close();
                rs=null;
            }

            if(sql != null){
                NativeSql.releaseResources(sql);
                sql=null;
            }
        }
        
        return result;
    }

    /**
     * Adds up absence days or months over the acquisition periods read for the occurrence, ordered
     * by start and sequence. With booPeriodoInicio it returns at the first period with a positive
     * count.
     */
    public int feriasComOcorrenciaDiasMeses(int diasFer, Timestamp datRef, Timestamp datIniOcorrencia, Timestamp datFimOcorrencia,
            char tipHistorico, boolean booPeriodoInicio, boolean booEmDias) throws Exception {
        int result;
        NativeSql sql = null;
        ResultSet res = null;
        Timestamp datIni;
        Timestamp datFim;
        int intAfastado;

        result = 0;
        try {
            sql = new NativeSql(ContextoFolha.get().getJdbc());
            
            sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, FALTPER ");
            sql.appendSql("FROM TFPFER ");
            sql.appendSql("WHERE CODEMP = :CODEMP ");
            sql.appendSql("  AND CODFUNC = :CODFUNC ");
            sql.appendSql("  AND (:DATINI <= DTFINAQUI ");
            sql.appendSql("  AND :DATFIM >= DTINIAQUI) ");
            sql.appendSql("  AND (DTPREVISTA IS NOT NULL OR (ATUALFERGOZ <> 'S')) ");
            
            //Ignora períodos aquisitivos com data de saída até o fim da ocorrência
            sql.appendSql("  AND ((DTSAIDA IS NULL) OR (DTSAIDA > :DATFIM)) ");
            
            sql.appendSql("ORDER BY DTINIAQUI, SEQUENCIA ");
            sql.setNamedParameter("DATINI", datIniOcorrencia);
            sql.setNamedParameter("DATFIM", datFimOcorrencia);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            while (res.next()) {
                datIni = datIniOcorrencia;
                datFim = datFimOcorrencia;
                // Only the start is moved up to the period start; the end is capped later, at the
                // end of datRef's month.
                if (datIniOcorrencia.before(res.getTimestamp("DTINIAQUI")))
                    datIni = res.getTimestamp("DTINIAQUI");
    
                intAfastado = diasMesesDeOcorrencia(datRef, datIni, datFim, tipHistorico, booEmDias);
                if (intAfastado > 0) {
                    result += intAfastado;
                    
                    if (booPeriodoInicio)
                    	return result;
                }
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (sql != null) {
            	NativeSql.releaseResources(sql);
                sql = null;
            }
            
            if(res != null){
                res.close();
                res=null;
            }
        }
        return result;
    }

    private int diasMesesDeOcorrencia(Timestamp datRef, Timestamp datIni, Timestamp datFim, char tipHistorico, boolean booEmDias) throws Exception {
        int result = 0;
        // The count window ends at the end of datRef's month, or at datFim if that is earlier,
        // with the time cleared.
        Timestamp datFimPer = TimeUtils.getMonthEnd(datRef);

        if (datFim.compareTo(datFimPer) < 0)
            datFimPer = datFim;

        datFimPer = TimeUtils.clearTime(datFimPer);

        JapeSession.SessionHandle hnd = null;
        ContextoFolha ctx = ContextoFolha.get();
        String suspAvosFer = ctx.getSuspAvosFer();
        
        try {
            hnd = JapeSession.open();
            queOcorrencia.setNamedParameter("CODFUNC", codFunc);
            queOcorrencia.setNamedParameter("DATINI", datIni);
            // The end is passed as end of day, so occurrences that start on the last day are still
            // matched.
            queOcorrencia.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getDayEnd(datFimPer.getTime())));
            queOcorrencia.setNamedParameter("TIPOOCORRENCIA", Character.toString(tipHistorico));
            
            ResultSet rset = null;
            
            try {
                rset = queOcorrencia.executeQuery();

                Timestamp datFimAfa,datIniAfa;
                
                while (rset.next()) {
                    //Remove as ocorrências de suspensão do contrato
                    if ("N".equals(suspAvosFer)) {
                        if (BigDecimal.valueOf(37L).compareTo(rset.getBigDecimal("CODMOTAFAST")) == 0) {
                            if ("S".equals(rset.getString("AFASTAMENTO")))
                                continue;
                        }
                    }

                    if ("S".equals(Character.toString(tipHistorico))) {
                        System.out.println("");
                    }

                    // An occurrence with no end date runs to the end of the window.
                    if (rset.getTimestamp("DTFINALOCOR") == null) {
                        datFimAfa = datFimPer;
                    } //if rset.getTimestamp("DTFINALOCOR") == null
                    else {
                        datFimAfa = TimeUtils.clearTime(rset.getTimestamp("DTFINALOCOR"));

                        if (datFimAfa.compareTo(datFimPer) > 0) 
                        	datFimAfa = datFimPer;
                    } //else
                    
                    datIniAfa = TimeUtils.clearTime(rset.getTimestamp("DTINICOCOR"));

                    if (datIniAfa.compareTo(datIni) < 0) 
                    	datIniAfa = datIni;

                    if (booEmDias) {
                        // Inclusive day count: one day is added to the end, so 01 to 10 gives 10
                        // days.
                        result += TimeUtils.getDifference(TimeUtils.dataAddDay(datFimAfa, 1), datIniAfa);
                        
                    }else
                    	result += qtdMesesEntreDatas(datIniAfa, datFimAfa);
                }
                
            }finally{
                JdbcUtils.closeResultSet(rset);
                rset=null;
            }
        }
        finally {
            JapeSession.close(hnd);
        }
        return result;
    }

    /**
     * Counts whole months between two dates; a partial month counts only when it spans at least 15
     * days. Example: 10/01 to 24/03 gives 24 - 10 + 1 = 15 days past the second month, so the
     * result is 3. Example: 20/01 to 05/03 in a 28-day February gives (28 - 20 + 1) + 5 = 14 days,
     * so one month is dropped and the result is 1.
     */
    public int qtdMesesEntreDatas(Timestamp datIni, Timestamp datFim) {
        int result;
        TimeUtils.DataDecoder iniDD = TimeUtils.buildDataDecoder(datIni);
        TimeUtils.DataDecoder fimDD = TimeUtils.buildDataDecoder(datFim);
        // Year * 12 + month gives a running month index, so subtraction works across years:
        // December of one year and January of the next differ by 1.
        int ano1 = iniDD.getAno() * 12 + iniDD.getMes();
        int ano2 = fimDD.getAno() * 12 + fimDD.getMes();
        int diaI = iniDD.getDia();
        int diaF = fimDD.getDia();
        if (diaF >= diaI) {
            if ((diaF - diaI + 1) > 14) 
            	ano2++;
        } //if diaF >= diaI
        else {
            if (diaF < 15) {
            	int ultimoDiaMesAnterior = TimeUtils.getDay(TimeUtils.ultimoDiaMesAnterior(datFim));
            	int intDiferencaDias;

                // When the start day is past the last day of the previous month (day 31 against a
                // 30-day month), only the days of the final month are counted.
                if (ultimoDiaMesAnterior >= diaI)
                    intDiferencaDias = ((ultimoDiaMesAnterior - diaI) + 1) + diaF;
                else
                    intDiferencaDias = diaF;

                if (intDiferencaDias <= 14)
                    ano2--;
            } //if diaF < 15
        } //else - diaF < diaI
        result = ano2 - ano1;
        
        return result;
    }

    /**
     * Answers whether any quitação row exists for the period starting at datIni. Results are
     * cached in the context's map keyed only by that date, so they last beyond this call.
     */
    public boolean abrirPeriodoQuitado(Timestamp datIni) throws Exception {
        JapeSession.SessionHandle hnd = null;
        ContextoFolha ctx = ContextoFolha.get();
        HashMap<Timestamp, Boolean> lisPeriodo = ctx.getLisPeriodo();
        NativeSql sql = null;

        if ((codEmp.compareTo(codEmp) != 0) || (codFunc.compareTo(codFunc) != 0)) {
            lisPeriodo.clear();
        }
        if (lisPeriodo.containsKey(datIni)) {
            return lisPeriodo.get(datIni);
        }
        
        try {
            hnd = JapeSession.open();

            quePeriodoQuitado.setNamedParameter("CODFUNC", codFunc);
            quePeriodoQuitado.setNamedParameter("DATINI", datIni);
            
            ResultSet rset = null;
            
            try {
                rset = quePeriodoQuitado.executeQuery();
                boolean result = rset.next();
                lisPeriodo.put(datIni, result);
                return result;
            }finally{
                JdbcUtils.closeResultSet(rset);
                rset=null;
            }
        }
        finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Loads the latest period into memFerias. When there is none, an empty MemFerias is returned.
     */
    public MemFerias abrir() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            queUltimoPeriodo.setNamedParameter("CODFUNC", codFunc);
            
            ResultSet rset = null;
            
            try {
                rset = queUltimoPeriodo.executeQuery();

                if (rset.next()) {
                    memFerias = new MemFerias(rset);
                } //if rset.next
                else {
                    memFerias = new MemFerias();
                } //else ultimoPeriodo
            }
            finally {
                JdbcUtils.closeResultSet(rset);
                rset=null;
            }
        } //try - finally
        finally {
            JapeSession.close(hnd);
        }

        return memFerias;
    }



    /**
     * Holds the employee and dates from the last table build.
     */
    private class VarEmpFuncIniFim {
        private BigDecimal codEmp = BigDecimal.ZERO;
        private BigDecimal codFunc = BigDecimal.ZERO;
        private Timestamp datIni;
        private Timestamp datFim;

        public VarEmpFuncIniFim() {
            super();
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodFunc() {
            return codFunc;
        }

        public void setCodFunc(BigDecimal codFunc) {
            this.codFunc = codFunc;
        }

        public Timestamp getDatIni() {
            return datIni;
        }

        public void setDatIni(Timestamp datIni) {
            this.datIni = datIni;
        }

        public Timestamp getDatFim() {
            return datFim;
        }

        public void setDatFim(Timestamp datFim) {
            this.datFim = datFim;
        }
    }

    /**
     * Type K loses vacation past 30 days of absence. A, D and Y lose it past the glossary months
     * times 30, e.g. 6 months gives 180 days. The limit must be strictly exceeded. tipAfastamento
     * must not be null, since it is trimmed first.
     */
    private boolean perdeFerias(Timestamp datIni, Timestamp datFim, String tipAfastamento) throws Exception {
    	boolean result;
    	int intQtdeDiasLimite = 0;
    	String strTipAfastamento = tipAfastamento.trim();

    	if (strTipAfastamento != null && !strTipAfastamento.isEmpty()) {
	    	if (strTipAfastamento.charAt(0) == 'K')
	    		//Limite fixo de 30 dias para perder f&eacute;rias
	    		intQtdeDiasLimite = 30;
	    	//Limite em meses definido no gloss&aacute;rio
	    	else if (strTipAfastamento.charAt(0) == 'A' ||
	    			strTipAfastamento.charAt(0) == 'D' ||
	    			strTipAfastamento.charAt(0) == 'Y') {
	    		intQtdeDiasLimite = ContextoFolha.get().getGloMesesPerdeFerias() * 30;
	        }
    	}
    	
    	intQtdeDiasOcorrencia = qtdeDiasAfastados(datIni, datFim, strTipAfastamento);

        if (intQtdeDiasLimite > 0)
            result = intQtdeDiasOcorrencia > intQtdeDiasLimite;
        else { //outros afastamentos
            result = false;
            intQtdeDiasOcorrencia = 0;
        }
        
        return result;
    }

    /**
     * Returns -1 for an empty type. Otherwise the total starts at -1 and adds QTDDIAS from the
     * first matching occurrence and from its chain of reincidences.
     */
    private int qtdeDiasAfastados(Timestamp datIni, Timestamp datFim, final String tipAfastamento) throws Exception {
    	int result;
        String strTipAfastamento = tipAfastamento.trim();
        
        if (strTipAfastamento.isEmpty()) {
            //Sem tipo de afastamento
            return -1;
        } //if tipAfastamento.isEmpty
        
    	//Monta a lista de tipos de afastamento da consulta
    	if (strTipAfastamento != null && !strTipAfastamento.isEmpty()) {
	    	if (strTipAfastamento.charAt(0) == 'K') {
				strTipAfastamento = "'K'";
				// For K, only occurrences with QUITAFERLICREM 'S' are taken.
				queTFPOCO.replaceSQLComment("QUITAFERLICREM", " AND HIS.QUITAFERLICREM = 'S'");
	    	}
	    	else if (strTipAfastamento.charAt(0) == 'A' ||
	    			strTipAfastamento.charAt(0) == 'D' ||
	    			strTipAfastamento.charAt(0) == 'Y') {
	    		strTipAfastamento = "'A','D','Y'";
	        }
    	}
        
        //Limita a data final ao fim do período
        Timestamp datFinal = new Timestamp(TimeUtils.getToday());

        if (datFinal.compareTo(datFim) >= 0) {
            datFinal = datFim;
        }

        // A, D and Y are grouped into one IN list, so any of them counts toward the same total.
        queTFPOCO.replaceSQLComment("AFASTAMENTO", " AND HIS.AFASTAMENTO IN (" + strTipAfastamento + ")");
        queTFPOCO.setNamedParameter("DTINIAQUI", datIni);
        queTFPOCO.setNamedParameter("DTFINAQUI", datFim);
        
        result = -1;
        ResultSet rset = null;
        
        try {
            rset = queTFPOCO.executeQuery();
            
    		if (rset.next()) { //Testamos se ele foi afastado totalmente de uma ocorrência
    			//Verificamos se a quantidade de dias é válida, caso seja, somamos.
    			if ((rset.getTimestamp("DATAFIM")).compareTo(rset.getTimestamp("DATAINICIO")) > 0) {
    				result += rset.getInt("QTDDIAS");
    			}
    			
    			//Começamos iterar e ir incrementando os dias de inativo, verificando as reincidências
    			if (rset.getBigDecimal("NUREINCID") != null) {
	    			BigDecimal nuReincid = rset.getBigDecimal("NUREINCID");
	    			JapeSession.SessionHandle hnd = null;
	    			
	    			try {
		                hnd = JapeSession.open();
		    			sqlOcoReincid.setNamedParameter("DTINIAQUI", datIni);
		    			sqlOcoReincid.setNamedParameter("DTFINAQUI", datFim);
		    		    ResultSet rsetOcoReincid = null;
		    		    
		    		    try {
	    				    // Follows NUREINCID from row to row, adding each QTDDIAS, until a row
	    				    // has none or no row is found.
	    				    while (nuReincid.compareTo(BigDecimal.ZERO) != 0) { //Começamos iterar e ir incrementando os dias de inativo, verificando as reincidências
	    				    	sqlOcoReincid.setNamedParameter("NUOCOR", nuReincid);
	    				    	rsetOcoReincid = sqlOcoReincid.executeQuery();
	    				    	
	    			    		if (rsetOcoReincid.next()) {
	    			    			result += rsetOcoReincid.getInt("QTDDIAS");
	    			    			if (rsetOcoReincid.getBigDecimal("NUREINCID") == null) //Verificamos se essa ocorrencia tem uma reicidencia para continuarmos a iterar.
	    			    				nuReincid = BigDecimal.ZERO;
	    			    			else
	    			    				nuReincid = rsetOcoReincid.getBigDecimal("NUREINCID");
	    			    		} else
	    			    			nuReincid = BigDecimal.ZERO;
	    				    }
		    		    } finally {
		    		    	JdbcUtils.closeResultSet(rsetOcoReincid);
		    		    	rsetOcoReincid = null;
		    		    }
	    			} finally {
	    				JapeSession.close(hnd);
	    			}
    			}
    		}
        } finally {
            JdbcUtils.closeResultSet(rset);
            rset=null;
        }
		
        return result;
    }

    /**
	 * Retorna os períodos aquisitivos do funcionário.  
	 * @return Uma {@link java.util.ArrayList} de {@link br.com.meldaria.pes.model.folha.MemFerias}.
	 */
	public ArrayList<MemFerias> getFerias() {
		// Returns the internal list itself, not a copy.
		return (ArrayList<MemFerias>) lisFerias;
	}
	
	/**
	 * Forçar a liberação de todos os recursos usados por este objeto.
	 */
	public void destroy() {
		codEmp = null;
		
		if (quePeriodoAberto != null) {
			NativeSql.releaseResources(quePeriodoAberto);
			quePeriodoAberto = null;
		}

		if (queOcorrencia != null) {
			NativeSql.releaseResources(queOcorrencia);
			queOcorrencia = null;
		}

		if (quePeriodoQuitado != null) {
			NativeSql.releaseResources(quePeriodoQuitado);
			quePeriodoQuitado = null;
		}
		
		if (queUltimoPeriodo != null) {
			NativeSql.releaseResources(queUltimoPeriodo);
			queUltimoPeriodo = null;
		}
		
		if (queTFPOCO != null) {
			NativeSql.releaseResources(queTFPOCO);
			queTFPOCO = null;
		}
		
		if (sqlOcoReincid != null) {
			NativeSql.releaseResources(sqlOcoReincid);
			sqlOcoReincid = null;
		}
	}
}
