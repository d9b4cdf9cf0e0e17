/*
 * Computes the figures shown in a payroll summary for one company and reference month: the INSS
 * gross-revenue value, the DARF base, rate and amount, FGTS fine totals, the GPS guide and a
 * detailed FGTS/GRRF breakdown. Each public method opens its own JapeSession and connection, runs
 * native SQL loaded through ProcessadorGuiaGPS, and closes everything in a finally block. Employee
 * amounts are scaled by the proportional index stored per employee code in funcionariosMap, so
 * that map must hold every employee the queries return. For FGTS, getDadosFGTS builds per-employee
 * JSON records, geraTabelasValores merges them by type and percentage, and getValoresFGTS turns
 * the merged tables into labelled rows with totals.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.domain.FGTSPK;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import br.com.meldaria.pes.model.folha.resumoFolha.RegistroTotalizadorInfo;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

/**
 * Holds no fields; every call builds and releases its own session, connection and statements, so
 * nothing carries over between calls.
 */
public class TotalizadorGuiaResumoService {

    /**
     * Reads VLRINSSRECBRUTA from the fiscal registry joined to company codEmp. Only the first row
     * is used. With no row the result is zero, and a SQL NULL in the column comes back as null,
     * since JDBC getBigDecimal returns null for it.
     */
    public BigDecimal getReceitaBrutaInss(Timestamp referencia, BigDecimal codEmp) throws Exception{
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try{
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT F.VLRINSSRECBRUTA AS VLRINSS FROM TFPFIS F INNER JOIN TFPEMP E ON (E.CODREGFIS = F.CODREGFIS) ");
            sql.appendSql("LEFT JOIN TFPHFI H ON (H.CODREGFIS = F.CODREGFIS AND H.REFERENCIA = :REFERENCIA ) ");
            sql.appendSql("WHERE E.CODEMP = :CODEMP ");

            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("CODEMP", codEmp);
            res = sql.executeQuery();

            if(res.next())
                return res.getBigDecimal("VLRINSS");
            else
                return BigDecimal.ZERO;
                
        } catch (Exception e) {
            throw e;
        } finally {
            // Resources are released in reverse order of opening: the result set, then the
            // statement, then the connection and session.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }
    
    /**
     * Same lookup as getReceitaBrutaInss, but over every company whose nullvalue(CODEMPMATRIZ,
     * CODEMP) equals codEmp. Several companies can match, yet only the value of the first row read
     * is returned; the rows are not summed.
     */
    public BigDecimal getReceitaBrutaInssMatrizFilial(Timestamp referencia, BigDecimal codEmp) throws Exception{
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try{
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT F.VLRINSSRECBRUTA AS VLRINSSRECBRUTA FROM TFPFIS F INNER JOIN TFPEMP E ON (E.CODREGFIS = F.CODREGFIS) ");
            sql.appendSql("LEFT JOIN TFPHFI H ON (H.CODREGFIS = F.CODREGFIS AND H.REFERENCIA = :REFERENCIA ) ");
            sql.appendSql("WHERE E.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE nullvalue(CODEMPMATRIZ,CODEMP) = :CODEMP) ");

            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("CODEMP", codEmp);

            res = sql.executeQuery();

            if(res.next())
                return res.getBigDecimal("VLRINSSRECBRUTA");
            else
                return BigDecimal.ZERO;
                
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Sums the base (identification 20) and the amount to pay (identification 114) over the
     * queDadosDARF rows, each scaled by the employee's proportional index, and averages
     * PERCPISFOLHA over the rows flagged as contributing company. Returns three records in fixed
     * order: base, rate, amount. funcionariosMap must contain every CODFUNC returned, or the
     * lookup throws NullPointerException.
     */
    public List<RegistroGuiaResumo> getDadosDARF(BigDecimal codEmp,
                                                 BigDecimal codDepto,
                                                 List<String> tiposFolha,
                                                 Map<BigDecimal, RegistroTotalizadorInfo> funcionariosMap,
                                                 Timestamp referencia,
                                                 int agrupaPor,
                                                 BigDecimal codParc,
                                                 String randomUUID) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        // Variaveis para guardar as bases/valores somados.
        BigDecimal baseCalculo = BigDecimal.ZERO;
        BigDecimal valorAPagar = BigDecimal.ZERO;
        BigDecimal aliquota = BigDecimal.ZERO;
        BigDecimal percent;

        // Variavel para contar os funcionarios dos quais a aliquota deve ser considerada (regra de mostrar aliquotas das regras fiscais dos funcionarios).
        int totalFuncsAliquota = 0;
        // Identification codes of the only two row kinds this method keeps; every other
        // identification is skipped before its rate is counted.
        final int BASE_CALCULO = 20;
        final int VALOR_A_PAGAR = 114;

        ResultSet resultFol = null;
        NativeSql sqlFol = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            /* Obtenção do NativeSql para DARF **/
            sqlFol = ProcessadorGuiaGPS.getNativeSql(jdbc, "queDadosDARF");

            // The TIPFOLHA placeholder is filled only when types are given. With a null or empty
            // list it stays a SQL comment and no payroll-type filter applies.
            if (CollectionUtils.isNotEmpty(tiposFolha)) {
                StringUtils.replaceString("/*${TIPFOLHA}*/", " AND " + SQLUtils.buildINClauseByValues("FOL.TIPFOLHA", tiposFolha, 1000, true), sqlFol.getSqlBuf());
            }
            
            // A non-null randomUUID enables the SQL section marked JOIN_TFPRESTMP and binds UUID
            // for it; otherwise that section stays commented out.
            if (randomUUID != null) {
				sqlFol.removeSQLComment("JOIN_TFPRESTMP");
				sqlFol.setNamedParameter("UUID", randomUUID);
			}
            
            // Department filtering works the same way: the WHERE_DEPARTAMENTO section is active
            // only when codDepto is given.
            if (codDepto != null) {
            	sqlFol.removeSQLComment("WHERE_DEPARTAMENTO");
            	sqlFol.setNamedParameter("CODDEP", codDepto);
            }

            sqlFol.setNamedParameter("CODEMP", codEmp);
            sqlFol.setNamedParameter("REFERENCIA", referencia);

            resultFol = sqlFol.executeQuery();

            /**
             * Executando a query para pegar os valores da DARF e somando, multiplicados pelo percentual do rateio
             * do funcionário.
             */
            while (resultFol.next()) {
            	// A null index counts the employee at full value. Example: BASECALCULO 1000 with
            	// index 0.5 adds 500 to the base.
            	percent = funcionariosMap.get(resultFol.getBigDecimal("CODFUNC")).getIndiceProporcionalTomador();
            	if(percent == null) {
            		percent = BigDecimal.ONE;
            	}
            	
                // The map lookup above runs before this filter, so rows of other identifications
                // still throw for a CODFUNC missing from funcionariosMap.
                int identificacao = resultFol.getInt("IDENTIFICACAO");

                /**
                 * Se a identificação for diferente de 20 e de 114, que são as que queremos, o cursor irá para a próxima
                 * tupla. Caso não, irá pular esta condição e irá para o próximo if.
                 */
                if (identificacao != BASE_CALCULO && identificacao != VALOR_A_PAGAR)
                    continue;

                /**
                 * Como não sabemos quantos funcionários de fato tem a aliquota de PIS cadastrada, iremos fazer a média
                 * somando as alíquotas dos mesmos para daqui a pouco fazermos a média aritmética.
                 */
                String ehEmpresaContrib = resultFol.getString("ISEMPRESACONTRIBUINTE");

                // The count is per row that passed the identification filter, not per employee. An
                // employee with both a 20 row and a 114 row adds its rate twice and counts twice.
                // Example: rows with rates 0.65 and 1.00 average to 0.825.
                if (ehEmpresaContrib != null && "S".equalsIgnoreCase(ehEmpresaContrib)) {
                    aliquota = aliquota.add(resultFol.getBigDecimal("PERCPISFOLHA"));
                    totalFuncsAliquota++;
                }

                switch (identificacao) {
                    case BASE_CALCULO:
                        BigDecimal base = resultFol.getBigDecimal("BASECALCULO").multiply(percent);
                        baseCalculo = baseCalculo.add(base);
                        break;
                    case VALOR_A_PAGAR:
                        BigDecimal valor = resultFol.getBigDecimal("VALORAPAGAR").multiply(percent);
                        valorAPagar = valorAPagar.add(valor);
                        break;
                }
            }
        } finally {
            // The connection is closed before the averaging and list building, which need no
            // database.
            DBUtils.closeConnections(sqlFol, jdbc, hnd);
        }

        /**
         * Fazendo a média aritmética da alíquota sobre o total de funcionários.
         */
        if (totalFuncsAliquota > 0 && aliquota.compareTo(BigDecimal.ZERO) > 0)
            aliquota = aliquota.divide(new BigDecimal(totalFuncsAliquota), MathContext.DECIMAL128);

        /**
         * Criação da lista de registros contendo as bases e os nomes das bases que iremos mostrar na tela do usuário.
         */
        List<RegistroGuiaResumo> dadosDARF = new ArrayList<RegistroGuiaResumo>();
        // The rate record holds the average computed above, taken only when at least one rate was
        // counted and the sum is positive, which avoids division by zero. DECIMAL128 gives 34
        // significant digits, so a non-terminating quotient such as 1/3 does not throw.
        dadosDARF.add(new RegistroGuiaResumo(1, "Base de Cálculo", BigDecimal.ZERO, BigDecimal.ZERO, baseCalculo));
        dadosDARF.add(new RegistroGuiaResumo(2, "Alíquota", BigDecimal.ZERO, BigDecimal.ZERO, aliquota));
        dadosDARF.add(new RegistroGuiaResumo(3, "Valor a Pagar", BigDecimal.ZERO, BigDecimal.ZERO, valorAPagar));

        return dadosDARF;
    }

    /**
     * Adds up the fine values from the queDadosMultaFGTS query, each scaled by the employee's
     * proportional index. An empty funcionariosMap returns zero before any session is opened.
     * Unlike getDadosDARF, the TIPFOLHA placeholder is always filled from tiposFolha here.
     */
    public BigDecimal getMultaFGTS(final BigDecimal codEmp, final Timestamp referencia, final List<String> tiposFolha, final Map<BigDecimal, RegistroTotalizadorInfo> funcionariosMap, BigDecimal codDepto, String randomUUID) throws Exception {
    	SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal multaFGTS = BigDecimal.ZERO;
        
        if(funcionariosMap.keySet().isEmpty()) {
        	return BigDecimal.ZERO;
        }
        
        try {
            hnd = JapeSession.open();
            // The connection comes from the DWF entity facade and needs openSession before use,
            // instead of DBUtils.openConnection as in the other methods.
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            /** Obtenção do NativeSql para multa do FGTS **/
            sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queDadosMultaFGTS");
            
            StringUtils.replaceString("/*${TIPFOLHA}*/", " AND " + SQLUtils.buildINClauseByValues("FOL.TIPFOLHA", tiposFolha, 1000, true), sql.getSqlBuf());
            
            if (randomUUID != null) {
				sql.removeSQLComment("JOIN_TFPRESTMP");
				sql.setNamedParameter("UUID", randomUUID);
			}
            
            if (codDepto != null) {
            	sql.removeSQLComment("WHERE_DEPARTAMENTO");
            	sql.setNamedParameter("CODDEP", codDepto);
            }
            
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            res = sql.executeQuery();
            
            while(res.next()) {
            	// Rows with a null VALOR are skipped. Example: VALOR 200 with index 0.3 adds 60; a
            	// null index adds the full 200. Every CODFUNC returned must be a key of
            	// funcionariosMap.
            	if(res.getBigDecimal("VALOR") != null) {
            		final BigDecimal percentualRateio = funcionariosMap.get(res.getBigDecimal("CODFUNC")).getIndiceProporcionalTomador();
            		final BigDecimal valorProporcional = res.getBigDecimal("VALOR").multiply(percentualRateio != null ? percentualRateio : BigDecimal.ONE);
            		multaFGTS = multaFGTS.add(valorProporcional);
            	}
            }
        } finally {
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }

        return multaFGTS;
    }

    /**
     * Runs the GPS guide processor for one company over the selected payroll types and employees
     * and returns its rows as JSON. Settings come from cached configuration; when it or its gps
     * object is missing, an empty array is returned. Grouping is by company unless agrupamento is
     * TomadorServico, which groups by service taker.
     */
    public JsonArray getResumoGPS(final BigDecimal codEmp, final AgrupamentoResumo agrupamento, final List<String> tiposFolha, final Timestamp referencia, final Map<BigDecimal, RegistroTotalizadorInfo> funcionariosMap, final String randomUUID) throws Exception {
        JsonArray departamentos = new JsonArray();
        JsonArray tomadores = new JsonArray();
        JsonArray gpsResumo = new JsonArray();
        String tiposFolhaString = RegistroResumoHelper.listStringJoin(tiposFolha);
        int agrupaPor = 1;

        // agrupaPor maps to groupGuiaBy further down: 2 gives D, 3 gives T, anything else E.
        if(agrupamento == AgrupamentoResumo.TomadorServico) {
        	agrupaPor = 3;
        }

        final JsonObject config = FolhaConfigUtils.getConfigurationsOnCache(BigDecimal.ZERO, 7);
        
        if(config != null) {
        	// The gps object taken from the configuration receives the empresas, tomadores and
        	// funcsGPS entries below before GuiaParams is built from it.
        	final JsonObject gpsparams = JsonUtils.getJsonObject(config, "gps");
        	if(gpsparams != null) {
        		  int grau = 0;
                  /** Montar intens selecionados no formato do RelGps */
                  JsonArray empresas = new JsonArray();
                  JsonObject emp = new JsonObject();
                  emp.addProperty("CODEMP", codEmp);
                  empresas.add(emp);
                  gpsparams.add("empresas", empresas);
                  if(agrupaPor == 2) {
                      gpsparams.add("departamentos", departamentos);
                      grau = 1;
                      gpsparams.addProperty("depGrau", 1);
                  } else if(agrupaPor == 3) {
                  	// The service taker comes only from the first entry the map's iterator yields.
                  	// An empty map throws NoSuchElementException here, and a null CODPARC throws
                  	// on compareTo. A CODPARC of zero falls back to company grouping.
                  	final Entry<BigDecimal, RegistroTotalizadorInfo> entry = funcionariosMap.entrySet().iterator().next();
                  	final BigDecimal codParc = entry.getValue().getCodParc();
                  	if(codParc.compareTo(BigDecimal.ZERO) == 0) {
                  		agrupaPor = 1;
                  	} else {
                  		final JsonObject tomadorObj = new JsonObject();
                  		tomadorObj.addProperty("CODPARC", codParc);
                  		tomadores.add(tomadorObj);
                  		gpsparams.add("tomadores", tomadores);
                  	}
                  }
                  
                  // Adicionar parâmetros para fazer o select personalizado de funcionarios
                  StringBuilder funcsBuilder = new StringBuilder();
                  
                  // Employee codes are joined with commas in the map's iteration order. Example:
                  // keys 10 and 12 give "10,12".
                  boolean firstIteration = true;
                  for(final Entry<BigDecimal, RegistroTotalizadorInfo> entry : funcionariosMap.entrySet()) {
                  	if(firstIteration) {
                  		firstIteration = false;
                  	} else {
                  		funcsBuilder.append(",");
                  	}
                  	
                  	funcsBuilder.append(entry.getKey());
                  }
                  
                  final String codFuncs = funcsBuilder.toString();
                  if(codFuncs != null) {
               		 final JsonObject funcsGPS = new JsonObject();
               		 funcsGPS.addProperty("CODEMP", codEmp);
               		 funcsGPS.addProperty("CODFUNCS", codFuncs);
               		 gpsparams.add("funcsGPS", funcsGPS);
                  }
                  // params is built after all entries are added to gpsparams, and the flags set
                  // after this line override whatever the configuration held for them.
                  final GuiaParams params = GuiaParams.fromJson(gpsparams);
                  params.sobreReceitaBruta = false;
                  final ProcessadorGuiaGPS gps = new ProcessadorGuiaGPS();
                  gps.setUuidTFPRESTMP(randomUUID);
                  
                  params.usaCompensacao = false;
                  params.usaRetencao = true;
                  params.inssRetido = false;
                  
                  // comNormal is true only when all nine payroll types are selected; decTerc is
                  // true when D is selected without that full set. Example: [N, D] gives comNormal
                  // false and decTerc true.
                  params.comNormal = tiposFolha.contains("A")
                          && tiposFolha.contains("N") && tiposFolha.contains("D")
                          && tiposFolha.contains("R") && tiposFolha.contains("C")
                          && tiposFolha.contains("F") && tiposFolha.contains("1")
                          && tiposFolha.contains("2") && tiposFolha.contains("L");

                  params.decTerc = tiposFolha.contains("D") && !params.comNormal;
                  
                  params.tipFolhaResumo = tiposFolhaString;
                  
                  params.dataRef = referencia;
                  
                  params.groupGuiaBy = agrupaPor == 2 ? "D" : agrupaPor == 3 ? "T" : "E";
                  params.groupByMatriz = false;
                  
                  gps.setParams(params);
                  // Fields are built from the configuration's fields array and the gps info object
                  // after setParams. processa receives grau, which stays 0 unless the department
                  // branch set it to 1.
                  gps.buildFields(config.getAsJsonArray("fields"), gpsparams.getAsJsonObject("info"));

                  gpsResumo = gps.processa(grau, true);
        	}
        }
        
        return gpsResumo;
    }
	
	/**
	 * Builds the FGTS and GRRF summary for one company and reference month. One query lists the
	 * employees. For each one the FGTS base is read, the percentage is chosen from the fiscal
	 * registry, and the values are stored as JSON records in tabFGTS under a key of employee,
	 * record kind and payroll type. The records are then merged into tabVlrFGTS and tabVlrGRRF and
	 * turned into the returned FGTS, GRRF and TOTAL arrays.
	 */
	public JsonObject getDadosFGTS(final BigDecimal codEmp,
                                   final Timestamp datRef,
                                   final boolean booAgrupar,
                                   final boolean booSuplementar,
                                   final List<String> tiposFolha,
                                   final BigDecimal codDepto,
                                   final Map<BigDecimal, RegistroTotalizadorInfo> funcionariosMap,
                                   final String randomUUID) throws Exception {
		
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		NativeSql sqlFuncs = null;
        NativeSql sqlProventos = null;
        NativeSql sqlDescontos = null;
        NativeSql sqlBases = null;
        NativeSql sqlAfast = null;
        NativeSql sqlBase = null;
        NativeSql sqlValorMultaFgts = null;
        NativeSql sqlCalculusVariables = null;
        
        ResultSet rsFuncs = null;
        ResultSet rsProventos = null;
        ResultSet rsDescontos = null;
        ResultSet rsBases = null;
        
        // tabFGTS holds per-employee records; tabVlrFGTS and tabVlrGRRF hold the same values
        // merged by type and percentage.
        Map<Object, Object> tabFGTS = new HashMap<Object, Object>();
        Map<Object, Object> tabVlrFGTS = new HashMap<Object, Object>();
        Map<Object, Object> tabVlrGRRF = new HashMap<Object, Object>();
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        
        // The month end of datRef fills the DATFIM parameters of the employee and base queries.
        final Timestamp datFimRef = TimeUtils.getMonthEnd(datRef);
        String strTip = "";
        
        // Each type becomes a quoted SQL literal with embedded quotes doubled, followed by ", ".
        // Example: [N, F] gives "'N', 'F', ".
        for(String tipo : tiposFolha) {
        	strTip += "'" + String.valueOf(tipo).replace("'", "''") + "', ";
        }
        
        // When the holiday type 'F' is chosen, the holiday types '1' and '2' are added with it.
        strTip = strTip.replace("'F'", "'F', '1', '2'");
        // Trimming drops the last space and the substring then drops the trailing comma: "'N', "
        // (length 5) trims to "'N'," and substring(0, 3) gives "'N'". An empty tiposFolha leaves
        // an empty string, and substring(0, -2) throws StringIndexOutOfBoundsException.
        strTip = strTip.trim().substring(0, strTip.length() - 2);
        // The company, type and department filters are written into the SQL text by concatenation
        // rather than bound as parameters, so codEmp and codDepto appear as their toString values.
        String strTFPEMP_IN_BAS = " AND BAS.CODEMP IN (" + codEmp + ")";
        String strTipFol_IN_TFPBAS = " AND BAS.TIPFOLHA IN (" + strTip + ")";
        // In grouped mode the proventos, descontos and bases queries get this condition. When
        // :TIPFOLHA is 'G' it accepts any selected type except R and D; otherwise only the exact
        // type matches.
        String strFolhaAgrupada = "AND (((:TIPFOLHA = 'G') AND (FOL.TIPFOLHA IN (" + strTip + ")) AND (FOL.TIPFOLHA NOT IN ('R', 'D'))) OR (FOL.TIPFOLHA = :TIPFOLHA))";
        // In grouped mode N, F, 1 and 2 collapse into the single type G, so one employee row
        // covers all of them.
        String strFolha = ",CASE WHEN BAS.TIPFOLHA IN ('N','F','1','2') THEN 'G' ELSE BAS.TIPFOLHA END";
        
        try {
            hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
        
            /** Montagem do trecho SQL para dias trabalhados **/
            String strDias =",((CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN " +
                    " (SELECT SUM(FER.NUMDIASFER) FROM TFPFER FER " +
                    " WHERE FER.CODEMP = FUN.CODEMP AND " +
                    " FER.CODFUNC = FUN.CODFUNC AND " +
                    " FER.DTSAIDA IS NOT NULL AND " + ((jdbc.isOracle()) ? "FER.REFERENCIA = :DATINI + CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END) " : " FER.REFERENCIA = DATEADD(DAY, CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END, :DATINI)) ") +
                    " ELSE BAS.DIASTRAB END) * 1.0) AS DIASTRAB";

            sqlFuncs = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFuncFGTS");
            sqlProventos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenProventos");
            sqlDescontos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenDescontos");
            sqlBases = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenBases");

            // Grouping applies only when booAgrupar is set and booSuplementar is not. TIPFOLHA is
            // then rewritten to the grouping CASE, worked days become the maximum per group, and
            // the three event queries get the grouped type condition.
            if ((booAgrupar) && (!booSuplementar)) {
                ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAST(BAS.TIPFOLHA AS CHAR)", strFolha);
                ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.TIPFOLHA", strFolha);
                ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", ",(MAX(DIASTRAB) * 1.0) AS DIASTRAB");
                ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.DIASTRAB", "");
                ProcessadorGuiaGPS.replaceQuery(sqlProventos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
                ProcessadorGuiaGPS.replaceQuery(sqlDescontos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
                ProcessadorGuiaGPS.replaceQuery(sqlBases, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
            } else {
                // For types F, 1 and 2, strDias takes the worked days as the summed NUMDIASFER of
                // TFPFER rows with DTSAIDA set whose reference is DATINI plus 0, 1 or 2 days.
                // Other types use BAS.DIASTRAB. The Oracle date addition and the DATEADD form give
                // the same day offset.
                ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", strDias);
            }

            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAT.DESCRCATEG AS DESCRCATEG", ",'SEM CATEGORIA' AS DESCRCATEG");
            // Each replaceQuery fills a commented placeholder in the loaded SQL; a placeholder
            // that is not replaced stays a comment.
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa BAS */", strTFPEMP_IN_BAS);
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa FUNC */", " AND FUN.CODEMP IN (" + codEmp + ")");
            // Without codDepto the department placeholder stays a comment and every department is
            // included.
            if (codDepto != null) {
            	ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Departamentos */", " AND nullvalue(HFU.CODDEP, FUN.CODDEP) IN (" + codDepto + ")");
            }
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro TIPFOL */", strTipFol_IN_TFPBAS);
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* CAMPO SEQFOLHA */", ", CAST(0.0 AS FLOAT) AS SEQFOLHA");
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* GRUPO DEPARTAMENTO */", "nullvalue(HFU.CODDEP, FUN.CODDEP)");
            ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* SEM MOVIMENTO */", " AND FUN.SITUACAO = 99");
            
            // With a UUID, both the BAS and FUNC parts of the employee query join TFPRESTMP on
            // company, employee and UUID, so only employees stored under that UUID are listed.
            // Without one no join is added and UUID is not bound.
            if (randomUUID != null) {
				StringBuilder queryTableTemp = new StringBuilder();
				queryTableTemp.append(" INNER JOIN TFPRESTMP TMP ");
				queryTableTemp.append(" ON TMP.CODEMP = FUN.CODEMP ");
				queryTableTemp.append(" \tAND TMP.CODFUNC = FUN.CODFUNC ");
				queryTableTemp.append(" \tAND TMP.CODEMP = :CODEMP ");
				queryTableTemp.append(" \tAND TMP.UUID = :UUID");
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtra Funcs Tabela Temporaria Resumo BAS */", queryTableTemp.toString());
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtra Funcs Tabela Temporaria Resumo FUNC */", queryTableTemp.toString());
				sqlFuncs.setNamedParameter("UUID", randomUUID);
			}

            sqlFuncs.setNamedParameter("DATINI", datRef);
            sqlFuncs.setNamedParameter("DATFIM", datFimRef);
            sqlFuncs.setNamedParameter("TEMPROJETO", "N");
            // DATANTERIOR gets a fixed date parsed with the dd/MM/yyyy pattern above. AGRUPAR
            // passes S or N from booAgrupar; the other parameters are constants.
            sqlFuncs.setNamedParameter("DATANTERIOR", new Timestamp(sdf.parse("01/01/1900").getTime()));
            sqlFuncs.setNamedParameter("DIVMULT", 1);
            sqlFuncs.setNamedParameter("TEMTOMADOR", "N");
            sqlFuncs.setNamedParameter("NUREG", -1);
            sqlFuncs.setNamedParameter("AGRUPAR", (booAgrupar) ? "S" : "N");
            sqlFuncs.setNamedParameter("CODEMP", codEmp);
            sqlFuncs.setNamedParameter("REFERENCIAVAR", datRef);
            sqlFuncs.setNamedParameter("REFERENCIAVAR2", TimeUtils.dataAdd(datRef, 1, 2));
            rsFuncs = sqlFuncs.executeQuery();

            // A setting of 0 takes the fiscal registry from the company; any other value takes it
            // from the employee's department (see getCodRegFis).
            boolean booRegFisEmpresa = FolhaUtils.getParameterFolhaAsInt("folha.regra.fiscal") == 0;
            ProcessadorGuiaGPS.getListEventos(jdbc, 10, 11, 31, 102, 5);
            String strEveBaseFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 10);
            String fgts13 = ProcessadorGuiaGPS.getListEventos(jdbc, 11);
            String fgtsResc = ProcessadorGuiaGPS.getListEventos(jdbc, 31);
            String gloEveFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 102);
            String gloBaseGRRFMesAnt = ProcessadorGuiaGPS.getListEventos(jdbc, 5);
            
            // The base event list gets the group-11 and group-31 lists appended when they are
            // non-empty. Example: "1,2" plus "5" gives "1,2,5".
            strEveBaseFGTS = strEveBaseFGTS + ((fgts13 != null) && (!"".equals(fgts13)) ? "," + fgts13 : "");
            strEveBaseFGTS = strEveBaseFGTS + ((fgtsResc != null) && (!"".equals(fgtsResc)) ? "," + fgtsResc : "");
            // Both statements are prepared once with statement reuse, rebound for each employee
            // inside the loop, and released in the finally block.
            sqlBase = getQueryQueBaseFGTS(jdbc, strTip, strEveBaseFGTS);
            sqlValorMultaFgts = getQueryValorMultaFGTS(jdbc);

            /**
             * Gerando a tabela de valores por funcionário.
             */
            while (rsFuncs.next()) {
            	boolean atualizouGPS = false;
            	boolean booFGTSMesPosterior = false;
            	boolean booFGTSMesAnt = false;
            	
                // setScale(0) throws ArithmeticException if CODFUNC has a fractional part. It also
                // fixes the scale used for the funcionariosMap lookup, which matters because
                // BigDecimal equality counts scale: 10 and 10.0 are different keys.
                final BigDecimal codFunc = rsFuncs.getBigDecimal("CODFUNC").setScale(0);
                final BigDecimal codDep = rsFuncs.getBigDecimal("CODDEP");
                final FuncionarioPK pk = new FuncionarioPK(codEmp ,codFunc);
                // funcionariosMap must hold every CODFUNC the query returns, or this line throws
                // NullPointerException. A null index counts as full value. The index is
                // turned into a percentage, so 0.25 becomes 25.
                final BigDecimal percRateio = BigDecimalUtil.getValue(funcionariosMap.get(codFunc).getIndiceProporcionalTomador(), BigDecimal.ONE).multiply(BigDecimal.valueOf(100)); 
                
                String tipFolha = rsFuncs.getString("TIPFOLHA");
                if (tipFolha != null) {
                    tipFolha = tipFolha.trim();
                }
                BigDecimal diasRef = rsFuncs.getBigDecimal("DIASREF");
                BigDecimal diasTom = rsFuncs.getBigDecimal("DIASTOMADOR");
                String codGoverno = StringUtils.getEmptyAsNull(rsFuncs.getString("CODGOVERNO"));
                boolean temAfastCodGovI = (codGoverno != null) && ("I1,I2,I3,I4,I5".contains(codGoverno));
                BigDecimal valorFGTSFunc = BigDecimal.ZERO;
                BigDecimal baseFGTSFunc = BigDecimal.ZERO;
                BigDecimal valorFGTS13Func = BigDecimal.ZERO;
                BigDecimal baseFGTS13Func = BigDecimal.ZERO;
                BigDecimal valorFGTSRescFunc = BigDecimal.ZERO;
                BigDecimal valorMultaFGTSFunc = BigDecimal.ZERO;
                BigDecimal valorFGTSCPLSEFIPFunc = BigDecimal.ZERO;
                BigDecimal baseFGTSCPLSEFIPFunc = BigDecimal.ZERO;
                BigDecimal valorFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
                BigDecimal baseFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
                BigDecimal valorFGTSCPLGRRFFunc = BigDecimal.ZERO;
                BigDecimal baseFGTSCPLGRRFFunc = BigDecimal.ZERO;
                BigDecimal valorFGTS13CPLGRRFFunc = BigDecimal.ZERO;
                BigDecimal baseFGTS13CPLGRRFFunc = BigDecimal.ZERO;
                // The registry code is cached per company or department in the session, so the
                // same code is not queried again for each employee.
                BigDecimal codRegFis = getCodRegFis(jdbc, codEmp, codDep, booRegFisEmpresa);
                BigDecimal multiplicador = BigDecimal.ONE;
                // The percentage starts at 8. PERPAGTOFGTS overrides it when the registry has that
                // value; then VINCULO 55 uses PERFGTSMENOR, and category 107 or 108 uses
                // PERFGTSCVA. Each step keeps the previous value when its field is absent. A null
                // VINCULO throws here.
                BigDecimal percFGTS = BigDecimal.valueOf(8);

                if (codRegFis != null) {
                    JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, datRef, true);
                    percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERPAGTOFGTS"), percFGTS);
                    if (rsFuncs.getBigDecimal("VINCULO").compareTo(BigDecimal.valueOf(55)) == 0) {
                        percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR"), percFGTS);
                    } else if ((rsFuncs.getBigDecimal("CODCATEGESOCIAL") != null) && ((rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(107)) == 0) || (rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(108)) == 0))) {
                        percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSCVA"), percFGTS);
                    }
                }

                // tipFolha is tested by substring on "R,C,D,F,O", so it must not be null, since
                // String.contains(null) throws. For these types or G, an employee with a code I1
                // to I5 gets a multiplier of -1, which makes its values negative.
                if ((("R,C,D,F,O".contains(tipFolha)) || ("G".equals(tipFolha))) && (temAfastCodGovI)) { 
                    multiplicador = BigDecimal.valueOf(-1);
                }

                // When several base rows come back, the last row for each DECIMOTERCEIRO flag
                // wins; values are assigned, not summed.
                ResultSet rsBase = getBaseFGTS(sqlBase, codEmp, datRef, datFimRef, codFunc, percRateio, tipFolha, diasRef, diasTom);

                while (rsBase.next()) {
                    if ("S".equals(rsBase.getString("DECIMOTERCEIRO"))) {
                        baseFGTS13Func = rsBase.getBigDecimal("BASEFGTS");
                    } else {
                        baseFGTSFunc = rsBase.getBigDecimal("BASEFGTS");
                    }
                }

                // The result set is closed before the next employee runs the reused statement
                // again.
                if (rsBase != null) {
                    rsBase.close();
                    rsBase = null;
                }

                // The normal value is computed unless the type is R with a positive multiplier.
                // That case goes to valorFGTSRescFunc below, so VALOR and VALORRESC are never both
                // non-zero. Example: base 2500.00 at 8 gives 200.00, or -200.00 with multiplier
                // -1. Division by 100 always terminates, so no MathContext is needed.
                if ((multiplicador.compareTo(BigDecimal.ZERO) < 0) || (!"R".equals(tipFolha))) {
                    // SE DESCONTO ou se não for Rescisão.
                    if (percFGTS == null) {
                        System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
                    } else {
                        valorFGTSFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
                    }
                }

                if (percFGTS == null) {
                    System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTS13Func + " PERCENTUAL:" + percFGTS);
                } else {
                    // The DECIMOTERCEIRO value is computed for every payroll type and is negative
                    // when the multiplier is -1.
                    valorFGTS13Func = FolhaUtils.trunc2(baseFGTS13Func.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
                }

                if ((multiplicador.compareTo(BigDecimal.ZERO) > 0) && ("R".equals(tipFolha))) {
                    // SE PROVENTO e se for Rescisão.
                    if (percFGTS == null) {
                        System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
                    } else {
                        valorFGTSRescFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
                    }
                }

                // Fines are read only for types O, R and C. They use the PERCRATEIO column of the
                // employee row, not the percentage from funcionariosMap that the base query
                // receives.
                if (("O,R,C".contains(tipFolha))) {
                	valorMultaFGTSFunc = getValorMultaFGTS(sqlValorMultaFgts, jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"));
                }

                // "O".contains(tipFolha) is true for "O" and for an empty string. Complement
                // values are fetched for codes I1 to I5 and L.
                if (("O".contains(tipFolha)) && (codGoverno != null) && (("I1,I2,I3,I4,I5,L".contains(codGoverno)))) {
                    JsonObject valores = getValoresSEFIPGRRF(jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"), percFGTS);
                    
                    valorFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLSEFIP");
                    baseFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLSEFIP");

                    valorFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLSEFIP");
                    baseFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLSEFIP");

                    valorFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLGRRF");
                    baseFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLGRRF");

                    valorFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLGRRF");
                    baseFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLGRRF");
                }

                // Only codes I1 to I5 on type O write complement records and set atualizouGPS,
                // which suppresses the regular record below. Each record is written only when its
                // base plus its 13 base is positive. The key adds :N: or :G:, so both records can
                // exist for one employee and type.
                if ("O".equals(tipFolha) && (codGoverno != null) && ("I1,I2,I3,I4,I5".contains(codGoverno))){
                	atualizouGPS = true;
                	
                	BigDecimal baseFGTS = BigDecimal.ZERO;
                	
                    baseFGTS = baseFGTS.add(baseFGTSCPLSEFIPFunc);
                    baseFGTS = baseFGTS.add(baseFGTS13CPLSEFIPFunc);
                    
                    if (baseFGTS.compareTo(BigDecimal.ZERO) > 0) {
                        JsonObject fgts = new JsonObject();
                        fgts.addProperty("PERCENTUAL", percFGTS);
                        fgts.addProperty("VALOR", valorFGTSCPLSEFIPFunc);
                        fgts.addProperty("BASE", baseFGTSCPLSEFIPFunc);
                        fgts.addProperty("VALOR13", valorFGTS13CPLSEFIPFunc);
                        fgts.addProperty("BASE13", baseFGTS13CPLSEFIPFunc);
                        fgts.addProperty("TIPOFGTS", "N");
                        tabFGTS.put((pk.toString() + ":" + "N" + ":" + tipFolha), fgts);
                    }
                    
                    BigDecimal baseGRRF = BigDecimal.ZERO;
                    
                    baseGRRF = baseGRRF.add(baseFGTSCPLGRRFFunc);
                    baseGRRF = baseGRRF.add(baseFGTS13CPLGRRFFunc);
                    
                    if (baseGRRF.compareTo(BigDecimal.ZERO) > 0) {
                        JsonObject fgts = new JsonObject();
                        fgts.addProperty("PERCENTUAL", percFGTS);
                        fgts.addProperty("VALOR", valorFGTSCPLGRRFFunc);
                        fgts.addProperty("BASE", baseFGTSCPLGRRFFunc);
                        fgts.addProperty("VALOR13", valorFGTS13CPLGRRFFunc);
                        fgts.addProperty("BASE13", baseFGTS13CPLGRRFFunc);
                        fgts.addProperty("TIPOFGTS", "G");
                        tabFGTS.put((pk.toString() + ":" + "G" + ":" + tipFolha), fgts);
                    }
                }

                // As duas possíveis variaveis de cálculo FGTSMesAnt serão verificadas,
                // a do processo posterior deve tratar o FGTS do mês atual, mas o lugar de onde irá inserir
                // é na coluna do mês anterior.
                StringTokenizer varsPosterior = getCalculusVariables(rsFuncs.getString("VARIAVEIS"));
                StringTokenizer varsAnterior = getCalculusVariables(rsFuncs.getString("VARIAVEIS2"));

                booFGTSMesPosterior = "S".equals(FolhaUtils.getCalculusVariable(varsPosterior, "&FGTSMesAnt"));
                booFGTSMesAnt = "S".equals(FolhaUtils.getCalculusVariable(varsAnterior, "&FGTSMesAnt"));

                // tipoFgts decides the routing in geraTabelasValores: N goes to the FGTS table; G,
                // Z, A and M go to the GRRF table.
                String tipoFgts = "";

                if(!atualizouGPS) {
                	// JsonObject que será inserido na Tabela
                	JsonObject fgts = new JsonObject();
                
                	// With no next-period flag, the record is N when the type is N or the values
                	// sum to more than zero, and G otherwise. Example: multiplier -1 turns base
                	// 1000 at 8 into -80, the sum is negative, and the record goes to GRRF, where
                	// the absolute value 80 is used. VALORRESC is added only when positive.
                	if (!booFGTSMesPosterior) { // Se o tem calculado no mes, o normal.
                		/** GPS FGTS */
                		fgts.addProperty("PERCENTUAL", percFGTS);
                		fgts.addProperty("VALOR", valorFGTSFunc);
                		fgts.addProperty("BASE", baseFGTSFunc);
                		fgts.addProperty("VALOR13", valorFGTS13Func);
                		fgts.addProperty("BASE13", baseFGTS13Func);
                		if(BigDecimal.ZERO.compareTo(valorFGTSRescFunc) < 0) {
                			fgts.addProperty("VALORRESC", valorFGTSRescFunc);
                		}
                		if (("N".equals(tipFolha)) || (valorFGTSFunc.add(valorFGTS13Func).add(valorFGTSRescFunc).compareTo(BigDecimal.ZERO) > 0)) {
                			tipoFgts = "N";
                		} else {
                			tipoFgts = "G";
                		}
                	} else { // Se o tem calculado no mes posterior, o aviso.
                		// A next-period record carries no base or percentage. VALOR is the fBE
                		// result over the group-102 events, or zero when that list is empty.
                		tipoFgts = "Z";
                		fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
                		if (!"".equals(gloEveFGTS)) {
                			fgts.addProperty("VALOR", BibliotecaFolha.fBE(codEmp, codFunc, datRef, tipFolha, gloEveFGTS));
                		} else {
                			fgts.addProperty("VALOR", BigDecimal.ZERO);
                		}
                		fgts.addProperty("BASE", BigDecimal.ZERO);
                		fgts.addProperty("VALOR13", BigDecimal.ZERO);
                		fgts.addProperty("BASE13", BigDecimal.ZERO);
                		fgts.addProperty("VALORRESC", BigDecimal.ZERO);
    	            }
                
                	fgts.addProperty("TIPOFGTS", tipoFgts);
                	// A later row for the same employee, kind and payroll type overwrites the
                	// earlier record under this key.
                	tabFGTS.put(pk.toString() + tipoFgts + ":" + tipFolha, fgts);
                }
                
                // A previous-month record uses base times percentage over 100, rounded HALF_EVEN
                // to two places. Example: base 1234.56 at 8 gives 98.7648, stored as 98.76. A null
                // base gives VALOR zero, which geraTabelasValores skips.
                if (booFGTSMesAnt) {
                    JsonObject fgts = new JsonObject();
                    BigDecimal base = BibliotecaFolha.fSomaEve(codEmp, codFunc, datRef, tipFolha, gloBaseGRRFMesAnt);
                    fgts.addProperty("PERCENTUAL", percFGTS);
					BigDecimal fgtsValor = base != null ? base : BigDecimal.ZERO;
					fgtsValor = fgtsValor.multiply(percFGTS != null ? percFGTS : BigDecimal.ZERO);
					fgtsValor = fgtsValor.divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_EVEN);
                    fgts.addProperty("VALOR", fgtsValor);
                    fgts.addProperty("BASE", base);
                    fgts.addProperty("VALOR13", BigDecimal.ZERO);
                    fgts.addProperty("BASE13", BigDecimal.ZERO);
                    fgts.addProperty("VALORRESC", BigDecimal.ZERO);
                    fgts.addProperty("TIPOFGTS", "A");
                    tabFGTS.put((pk.toString() + ":" + "A" + ":" + tipFolha), fgts);
                }

                // Fine records are added only when positive. getValoresFGTS leaves them out of the
                // listed GRRF rows and totals.
                if(BigDecimal.ZERO.compareTo(valorMultaFGTSFunc) < 0) {
                	JsonObject fgts = new JsonObject();
                	fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
                	fgts.addProperty("VALOR", valorMultaFGTSFunc);
                	fgts.addProperty("BASE", BigDecimal.ZERO);
                	fgts.addProperty("VALOR13", BigDecimal.ZERO);
                	fgts.addProperty("BASE13", BigDecimal.ZERO);
                	fgts.addProperty("VALORRESC", BigDecimal.ZERO);
                	fgts.addProperty("TIPOFGTS", "M");
                	tabFGTS.put(pk.toString() + ":" + "M" + ":" + tipFolha, fgts);
                }
                
                if ((booFGTSMesPosterior) || (temAfastCodGovI)) {
                    valorFGTSFunc = BigDecimal.ZERO;
                    baseFGTSFunc = BigDecimal.ZERO;
                    valorFGTS13Func = BigDecimal.ZERO;
                    baseFGTS13Func = BigDecimal.ZERO;
                    valorFGTSRescFunc = BigDecimal.ZERO;
                }
            }
            
            InMemoryDataSet.invalidateById("FolhaUtils.getDadosRegistroFiscal.codRegFis.referencia." + datRef);

            // Order matters: records are merged into the two tables first, then converted into the
            // display arrays.
            geraTabelasValores(jdbc, tabFGTS, tabVlrFGTS, tabVlrGRRF);

            result = getValoresFGTS(tabVlrFGTS, tabVlrGRRF);
        }finally {
            DBUtils.closeConnections(rsFuncs, rsProventos, rsDescontos, rsBases);
            DBUtils.closeConnections(sqlFuncs, sqlProventos, sqlDescontos, sqlAfast, sqlBases, sqlBase, sqlValorMultaFgts, sqlCalculusVariables);
            DBUtils.closeConnections(jdbc, hnd);
        }
        
        return result;
	}
	
    /**
     * Splits the variable text into lines, with either CR or LF as a separator. Null or empty text
     * gives null instead of a tokenizer.
     */
    private StringTokenizer getCalculusVariables(String variaveis) {
        if (StringUtils.getEmptyAsNull(variaveis) != null) {
            return new StringTokenizer(variaveis, "\n\r");
        }
        return null;
    }

    /**
     * Parameters are cleared first because the statement is reused across employees. The caller
     * owns the returned result set and must close it before the next call.
     */
    private ResultSet getBaseFGTS(NativeSql sqlBase, BigDecimal codEmp, Timestamp datRef, Timestamp datFimRef, BigDecimal codFunc,
                                  BigDecimal percRateio, String tipFolha, BigDecimal diasRef, BigDecimal diasTom) throws Exception {
        sqlBase.cleanParameters();
        sqlBase.setNamedParameter("CODEMP", codEmp);
        sqlBase.setNamedParameter("CODFUNC", codFunc);
        sqlBase.setNamedParameter("PERCRATEIO", percRateio);
        sqlBase.setNamedParameter("TIPFOLHA", tipFolha);
        sqlBase.setNamedParameter("DATINI", datRef);
        sqlBase.setNamedParameter("DATFIM", datFimRef);
        sqlBase.setNamedParameter("DIASREF", diasRef);
        sqlBase.setNamedParameter("DIASTOMADOR", diasTom);

        ResultSet rsBase = sqlBase.executeQuery();
        return rsBase;
    }

    /**
     * Built once per getDadosFGTS call with statement reuse. An empty event list yields CODEVENTO
     * = -1 instead of an empty IN list, which keeps the SQL valid. FILTRO FOLHAS receives the bare
     * quoted list, e.g. 'N', 'F', '1', '2'.
     */
    private NativeSql getQueryQueBaseFGTS(JdbcWrapper jdbc, String strTip, String strEveBaseFGTS) throws Exception {
        /** Obtenção do NativeSql para BaseFGTS **/
        NativeSql sqlBase = ProcessadorGuiaGPS.getNativeSql(jdbc, "queBaseFGTS");
        sqlBase.setReuseStatements(true);

        if ((strEveBaseFGTS != null) && (!"".equals(strEveBaseFGTS))) {
            ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO IN (" + strEveBaseFGTS + ")");
        } else {
            ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO = -1");
        }
        ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO TIPFOLHA */", "FOL.TIPFOLHA IN (" + strTip + ")");
        ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FOLHAS */", strTip);
        return sqlBase;
    }

    /**
     * Returns the fiscal registry code of the company, or of the department when booRegFisEmpresa
     * is false. The code is cached in the current JapeSession under a key built from the class
     * name and the code. A miss is cached as -1 so the query is skipped later. Example: a
     * department with no registry is queried once, -1 is stored and null returned; the next call
     * reads -1 and returns null without a query. Without a current session nothing is cached.
     */
    private BigDecimal getCodRegFis(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, boolean booRegFisEmpresa) throws Exception {
        String cacheKey = null;
        if (booRegFisEmpresa) {
            cacheKey = getClass().getName() + ".getCodRegFis" + "@codEmp" + codEmp;
        } else {
            cacheKey = getClass().getName() + ".getCodRegFis" + "@codDep" + codDep;
        }

        BigDecimal result = null;
        if (JapeSession.hasCurrentSession())
            result = (BigDecimal) JapeSession.getProperty(cacheKey);
        if (result == null) {
            if (booRegFisEmpresa) {
                result = NativeSql.getBigDecimal("CODREGFIS", "TFPEMP", "CODEMP = ?", new Object[]{codEmp});
            } else {
                result = NativeSql.getBigDecimal("CODREGFIS", "TFPDEP", "CODDEP = ?", new Object[]{codDep});
            }
            if (JapeSession.hasCurrentSession())
                JapeSession.putProperty(cacheKey, BigDecimalUtil.getValue(result, BigDecimal.ONE.negate()));
        }

        // A stored CODREGFIS of -1 is also returned as null, since it cannot be told apart from a
        // cached miss.
        if ((result != null) && (result.compareTo(BigDecimal.ONE.negate()) == 0)) {
            result = null;
        }
        return result;
    }

    /**
     * Prepared once with statement reuse so getValorMultaFGTS can rebind it for each employee.
     */
    private NativeSql getQueryValorMultaFGTS(JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queMultaFGTS");
        nativeSql.setReuseStatements(true);

        return nativeSql;
    }

    /**
     * Reads VLRMULTA from the first row for one employee and type; no row or a null value gives
     * zero. Only the result set is closed here; the reused statement stays open for the next
     * employee.
     */
    private BigDecimal getValorMultaFGTS(NativeSql sql, JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        ResultSet rs = null;

        try {
            sql.cleanParameters();
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("DIASREF", diasRef);
            sql.setNamedParameter("DIASTOMADOR", diasTomador);
            sql.setNamedParameter("PERCRATEIO", percRateio);
            
            rs = sql.executeQuery();

            if (rs.next()) {
                BigDecimal multa = rs.getBigDecimal("VLRMULTA");
                if (multa != null) {
                    result = multa;
                }
            }
        } finally {
            DBUtils.closeConnections(rs);
        }
        
        return result;
    }

    /**
     * Reads complement bases for one employee and splits them by TIPOFGTS (N goes to SEFIP,
     * anything else to GRRF) and by DECIMOTERCEIRO. Each value is base times percFGTS over 100,
     * passed through trunc2. For each of the four combinations the last row wins. A new statement
     * is loaded for each call and released in the finally block. percFGTS must not be null.
     * Example: base 1500.00 at 8 gives 120.00.
     */
    private JsonObject getValoresSEFIPGRRF(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio, BigDecimal percFGTS) throws Exception {
        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet rs = null;

        try {
        	BigDecimal valorFGTSCPLSEFIP = BigDecimal.ZERO;
            BigDecimal baseFGTSCPLSEFIP = BigDecimal.ZERO;
            BigDecimal valorFGTS13CPLSEFIP = BigDecimal.ZERO;
            BigDecimal baseFGTS13CPLSEFIP = BigDecimal.ZERO;
            BigDecimal valorFGTSCPLGRRF = BigDecimal.ZERO;
            BigDecimal baseFGTSCPLGRRF = BigDecimal.ZERO;
            BigDecimal valorFGTS13CPLGRRF = BigDecimal.ZERO;
            BigDecimal baseFGTS13CPLGRRF = BigDecimal.ZERO;

            sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFGTSCPL");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("DIASREF", diasRef);
            sql.setNamedParameter("DIASTOMADOR", diasTomador);
            sql.setNamedParameter("PERCRATEIO", percRateio);

            rs = sql.executeQuery();
            
            while (rs.next()) {
                boolean booDecimoTerceiro = ("S".equals(rs.getString("DECIMOTERCEIRO")));
                boolean booSEFIP650 = ("N".equals(rs.getString("TIPOFGTS")));
                BigDecimal base = rs.getBigDecimal("BASEFGTS");
                if (booSEFIP650) {
                	if(!booDecimoTerceiro) {
                		// A null base counts as zero, so its value becomes zero instead of
                		// throwing.
                		baseFGTSCPLSEFIP = base != null ? base : BigDecimal.ZERO;
                		valorFGTSCPLSEFIP = FolhaUtils.trunc2(baseFGTSCPLSEFIP.multiply(percFGTS).divide(new BigDecimal(100)), 2);
                	} else {
                		baseFGTS13CPLSEFIP = base != null ? base : BigDecimal.ZERO;
                		valorFGTS13CPLSEFIP = FolhaUtils.trunc2(baseFGTS13CPLSEFIP.multiply(percFGTS).divide(new BigDecimal(100)), 2);
                	}
                } else if(!booDecimoTerceiro) {
                	baseFGTSCPLGRRF = base != null ? base : BigDecimal.ZERO;
            		valorFGTSCPLGRRF = FolhaUtils.trunc2(baseFGTSCPLGRRF.multiply(percFGTS).divide(new BigDecimal(100)), 2);
                } else {
                	baseFGTS13CPLGRRF = base != null ? base : BigDecimal.ZERO;
            		valorFGTS13CPLGRRF = FolhaUtils.trunc2(baseFGTS13CPLGRRF.multiply(percFGTS).divide(new BigDecimal(100)), 2);
                }
            }

            // All eight keys are always present and stay zero when no row matched, so the caller's
            // reads always find a value.
            result.addProperty("valorFGTSCPLSEFIP", valorFGTSCPLSEFIP);
            result.addProperty("baseFGTSCPLSEFIP", baseFGTSCPLSEFIP);
            result.addProperty("valorFGTS13CPLSEFIP", valorFGTS13CPLSEFIP);
            result.addProperty("baseFGTS13CPLSEFIP", baseFGTS13CPLSEFIP);
            result.addProperty("valorFGTSCPLGRRF", valorFGTSCPLGRRF);
            result.addProperty("baseFGTSCPLGRRF", baseFGTSCPLGRRF);
            result.addProperty("valorFGTS13CPLGRRF", valorFGTS13CPLGRRF);
            result.addProperty("baseFGTS13CPLGRRF", baseFGTS13CPLGRRF);
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        
        return result;
    }
	
	/**
	 * Merges the per-employee records into two tables through gravaTabela, by type and percentage.
	 * N records go to tabVlrFGTS as types N (VALOR with BASE), R (VALORRESC with BASE) and D
	 * (VALOR13 with BASE13). G records go to tabVlrGRRF as N and D. A, Z and M records go to
	 * tabVlrGRRF as X, Z and M. Null or zero values are skipped and the rest are added as absolute
	 * values.
	 */
	private void geraTabelasValores(JdbcWrapper jdbc, Map<Object, Object> tabFGTS, Map<Object, Object> tabVlrFGTS, Map<Object, Object> tabVlrGRRF) throws Exception {
        /** Montagem da tabela de FGTS para ser exibida na tabela **/
        for (Entry<Object, Object> entry : tabFGTS.entrySet()) {
            JsonObject obj = (JsonObject) entry.getValue();
            BigDecimal percentual = JsonUtils.getBigDecimal(obj, "PERCENTUAL"); 

            if ("N".equals(JsonUtils.getString(obj, "TIPOFGTS"))) {
                BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                    gravaTabela(tabVlrFGTS, "N", percentual, base, valor.abs());
                    valor = null;
                }

                valor = JsonUtils.getBigDecimal(obj, "VALORRESC");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    // BASE feeds both the N row and the R row, but a record built in getDadosFGTS
                    // never has both VALOR and VALORRESC non-zero, so its base is added only once.
                    BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                    gravaTabela(tabVlrFGTS, "R", percentual, base, valor.abs());
                    valor = null;
                }

                valor = JsonUtils.getBigDecimal(obj, "VALOR13");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE13");
                    gravaTabela(tabVlrFGTS, "D", percentual, base, valor.abs());
                    valor = null;
                }
            } else if ("G".equals(JsonUtils.getString(obj, "TIPOFGTS"))) {
                BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                    gravaTabela(tabVlrGRRF, "N", percentual, base, valor.abs());
                    valor = null;
                }

                valor = JsonUtils.getBigDecimal(obj, "VALOR13");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE13");
                    gravaTabela(tabVlrGRRF, "D", percentual, base, valor.abs());
                    valor = null;
                }
            } else if ("A".equals(JsonUtils.getString(obj, "TIPOFGTS"))) {
                // Previous-month records are stored under type X, which getValoresFGTS lists with
                // the s/13 label.
                BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
                BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    gravaTabela(tabVlrGRRF, "X", percentual, base, valor.abs());
                    valor = null;
                }
            } else if ("Z".equals(JsonUtils.getString(obj, "TIPOFGTS"))) {
                BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
                BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    gravaTabela(tabVlrGRRF, "Z", percentual, base, valor.abs());
                    valor = null;
                }
            } else if ("M".equals(JsonUtils.getString(obj, "TIPOFGTS"))) {
                BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
                BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
                if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
                    gravaTabela(tabVlrGRRF, "M", percentual, base, valor.abs());
                    valor = null;
                }
            }
        }
    }

    /**
     * Turns the merged tables into arrays of label, base, percentage and value rows. FGTS rows
     * recompute the value from the summed base: two records of base 100.07 at 8 each give 8.0056
     * before trunc2, while the shown value comes from 200.14 × 8 / 100 = 16.0112. GRRF rows use
     * the summed VALOR. Each array ends with a Total row, and TOTAL holds FGTS plus GRRF.
     */
    private JsonObject getValoresFGTS(Map<Object, Object> tabVlrFGTS, Map<Object, Object> tabVlrGRRF) throws Exception {
        JsonObject result = new JsonObject();
        BigDecimal total =		BigDecimal.ZERO;
        BigDecimal totalFGTS = 	BigDecimal.ZERO;
        BigDecimal totalGRRF = 	BigDecimal.ZERO;
        
        JsonArray campos =		new JsonArray();
        
        for (Entry<Object, Object> entry : tabVlrFGTS.entrySet()) {
            JsonObject obj = (JsonObject) entry.getValue();
            FGTSPK pk = (FGTSPK) entry.getKey();

            BigDecimal percentual = pk.getPercentual();
            String tipFol = pk.getTipFol();
            BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
            // A null base or percentage throws here; only rows with a positive result are listed
            // and totalled.
            BigDecimal valor = FolhaUtils.trunc2(base.multiply(percentual).divide(BigDecimal.valueOf(100)), 2);

            if ((BigDecimal.ZERO.compareTo(valor) < 0)) {
                String texto = "";
                if ("D".equals(tipFol))
                    texto = "Remuneração c/13 Sal:";
                else if (!"R".equals(tipFol))
                    texto = "Remuneração s/13 Sal:";
                else
                    texto = "Remun. s/13 Rescisão:";
                totalFGTS = totalFGTS.add((valor != null ? valor: BigDecimal.ZERO));
                campos.add(getJson(texto, base, percentual, valor));
            }
        }
        // The Total row has null base and percentage, which getJson writes as JSON nulls.
        campos.add(getJson("Total:", null, null, totalFGTS));
        total = total.add(totalFGTS);

        BigDecimal totalPosterior = BigDecimal.ZERO;
        BigDecimal totalMulta = BigDecimal.ZERO;
        result.add("FGTS", campos);

        campos = null;
        campos = new JsonArray();
        
        for (Entry<Object, Object> entry : tabVlrGRRF.entrySet()) {
            JsonObject obj = (JsonObject) entry.getValue();
            FGTSPK pk = (FGTSPK) entry.getKey();

            BigDecimal percentual = pk.getPercentual();
            String tipFol = pk.getTipFol();
            BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
            BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");

            // Z and M rows are summed into totalPosterior and totalMulta and left out of both the
            // listed rows and the GRRF total. The other types are listed with the D, R or s/13
            // label.
            if (BigDecimal.ZERO.compareTo(valor.abs()) < 0) {
            	if("Z".equals(tipFol)) {
            		totalPosterior = totalPosterior.add(valor);
            	} else if("M".equals(tipFol)) {
            		totalMulta = totalMulta.add(valor);
            	} else {
            		String texto = "";
                
            		if ("D".equals(tipFol)) {
            			texto = "Remuneração c/13 Sal:";
            		} else if (!"R".equals(tipFol)) {
            			texto = "Remuneração s/13 Sal:";
            		} else {
            			texto = "Remun. s/13 Rescisão:";
            		} 
                
            		totalGRRF = totalGRRF.add(valor);
            		campos.add(getJson(texto, base, percentual, valor));
            	}
            }
        }
        campos.add(getJson("Total:", null, null, totalGRRF));
        result.add("GRRF", campos);
        total = total.add(totalGRRF);
        campos = null;
        campos = new JsonArray();
        // TOTAL holds a single row whose value is the FGTS total plus the GRRF total.
        campos.add(getJson("Total:", null, null, total));
        result.add("TOTAL", campos);

        return result;
    }
	
    /**
     * Adds valor and base to the row found under a new FGTSPK of type and percentage, and creates
     * the row on first use, so merging depends on FGTSPK equality. Example: N records at 8 with
     * bases 1000 and 500 and values 80 and 40 become one row with base 1500 and value 120. A null
     * base or valor throws NullPointerException.
     */
    private void gravaTabela(Map<Object, Object> tabela, String tipFol, BigDecimal percentual, BigDecimal base, BigDecimal valor) throws Exception {
        FGTSPK pk = new FGTSPK(tipFol, percentual);
        JsonObject obj = (JsonObject) tabela.get(pk);
        BigDecimal val1 = BigDecimal.ZERO;
        BigDecimal val2 = BigDecimal.ZERO;

        if (obj == null) {
            obj = new JsonObject();
        } else {
            val1 = JsonUtils.getBigDecimal(obj, "VALOR");
            if (val1 == null)
                val1 = BigDecimal.ZERO;
            val2 = JsonUtils.getBigDecimal(obj, "BASE");
            if (val2 == null)
                val2 = BigDecimal.ZERO;
        }

        val1 = val1.add(valor);
        val2 = val2.add(base);
        obj.addProperty("VALOR", val1);
        obj.addProperty("BASE", val2);
        tabela.put(pk, obj);
    }

    /**
     * Callers pass base, percentage and value as value1, value2 and value3. A null number becomes
     * JsonNull under Gson's addProperty.
     */
    private JsonObject getJson(String data, BigDecimal value1, BigDecimal value2, BigDecimal value3) {
        JsonObject json = new JsonObject();
        json.addProperty("data", data);
        json.addProperty("value1", value1);
        json.addProperty("value2", value2);
        json.addProperty("value3", value3);        
        return json;
    }
}
