/*
 * Builds per-employee batidas from TFPAFDT, together with workload (carga horária) and
 * calculation-rule data, and sends them through PontoAWSHelper.sendCommand for remote calculation.
 * executeDailyCalculus handles a whole day: getFuncs, which uses getCities for the holiday flag,
 * groups rows by employee and collects the distinct CODCARGAHOR and CODREGCALC codes, and the
 * result is sent as "PontoCalcDia". executeDailyCalculusByFunc handles one employee and day. With
 * no batidas it saves a closed FechamentoPonto directly; otherwise it sends "PontoFechamento",
 * saves the "resp" object of the reply and returns an error object, or null on success. Instants
 * travel as "dd/MM/yyyy HH:mm:ss" strings. When the rule sets BATIDAEXCECAO, fillEmptyBatidas,
 * getArrayPrevistas and montarBatidas merge real batidas with the scheduled ones, and
 * ajustaBatidas pairs a list into ENTRADAn/SAIDAn keys.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.domain.ponto.AlteracaoCargaHoraria;
import br.com.meldaria.pes.model.folha.domain.ponto.FechamentoPonto;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.HorasSobreAvisoUtils;
import br.com.meldaria.pes.model.ponto.utils.RegraCalculoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helper with no state of its own: every method works on the caller's JdbcWrapper, and each
 * method that opens a NativeSql closes its ResultSet and releases the statement in its own finally
 * block.
 */
public class CalcPontoDiaHelper {

  /**
   * SimpleDateFormat is not thread-safe, so each call creates its own instance with these patterns.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  private static SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
  
  /**
   * Runs the all-employee pass for one day, using the day before when data is null. It returns
   * quietly when there are no employee rows. It throws PES_E01010 when either code list is
   * missing, and PES_E01011 when the resolved rules or workload arrays are null or empty. Every
   * other exception is rethrown unchanged to the caller.
   */
  public static void executeDailyCalculus(JdbcWrapper jdbc,Timestamp data) throws Exception{
    
    try {
      
      if(!canCalc(jdbc))
        return;
      
      if(data==null)
        //Calcula o dia anterior
        data = FolhaDateUtils.getYesterday();
      
      
      // Besides the "funcs" array, getFuncs returns the distinct workload and rule codes already
      // joined with commas, so each lookup below receives one list covering every employee of the
      // day.
      JsonObject funcsObj = getFuncs(jdbc,data);
      if(funcsObj.isJsonNull())
        return;
      //Lista de funcionários para cálculo de ponto 
      JsonArray funcs = JsonUtils.getJsonArray(funcsObj,"funcs");
      if(funcs.isJsonNull())
        return;
      // An empty day stops here, before the code-list checks, so a day with no rows never raises
      // PES_E01010.
      if(funcs.size()==0)
        return;
      //Lista de cargas horárias
      String cargHorList = JsonUtils.getString(funcsObj,"cargHorList");
      //Lista de regras de cálculo
      String regCalcList = JsonUtils.getString(funcsObj,"regCalcList");
      if(cargHorList==null || regCalcList==null)
        throw SKError.registry(TSLevel.ERROR,"PES_E01010",new IllegalStateException("Não existem todas as opções necessárias para o cálculo. Por favor verifique o cadastro de cargas horárias e regras de cálculo."));
      
      // A single day-of-week value is used for the workload lookup of all employees, so escala
      // workloads are not resolved per employee in this pass, unlike executeDailyCalculusByFunc.
      int diaSem = FolhaDateUtils.getDayOfWeek(data);
      //Regras de cálculo
      JsonArray regCalcs = RegraCalculoUtils.getRegCalcs(jdbc,regCalcList);
      //Carga horária
      JsonArray cargHor = CargaHorariaUtils.getCargHorJsonArray(jdbc,cargHorList,diaSem);
      if(regCalcs == null || cargHor == null)
        throw SKError.registry(TSLevel.ERROR,"PES_E01011",new IllegalStateException("Não existem todas as opções necessárias para o cálculo. Por favor verifique se cargas horárias e regras de cálculo estão configuradas corretamente."));
      
      if(regCalcs.size()==0 || cargHor.size()==0)
        throw SKError.registry(TSLevel.ERROR,"PES_E01011",new IllegalStateException("Não existem todas as opções necessárias para o cálculo. Por favor verifique se cargas horárias e regras de cálculo estão configuradas corretamente."));
      JsonObject dataObj = new JsonObject();
      //Dados que serão enviados para o AWS
      dataObj.add("funcs",funcs);
      
      String dataStr=null;
      //Adiciona dados através de uma propriedade extra.
      JsonObject extra = new JsonObject();
      // The time is reset through setToTime with zero before formatting, so DIAAPURACAO carries
      // the day with that fixed time and not the time the caller passed in.
      data = FolhaDateUtils.setToTime(data,BigDecimal.ZERO);
      try{
        dataStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
      }
      catch(Exception e){
        throw SKError.registry(TSLevel.ERROR,"PES_E01012",new IllegalArgumentException("Data de apuração inválida. Data: [ "+dataStr+" ]"));
      }
      //Data de apuração do movimento
      extra.addProperty("DIAAPURACAO",dataStr);
      extra.add("regCalcs",regCalcs);
      extra.add("cargHor",cargHor);
      // Employee data goes in dataObj, while the day, rules and workload go in extra, so the
      // remote side gets the shared settings once and not once per employee.
      PontoAWSHelper.sendCommand(jdbc,"PontoCalcDia",dataObj,extra);
    }
    catch(Exception e){
      throw e;
    }
    
  }
  
  /**
   * Loads the day's rows (parameters DIAAPURACAO and PROXDIA, the next day) and groups them by
   * FuncionarioPK. The first row of an employee fixes CODREGCALC, CODCARGAHOR, TIPCARGAHOR and
   * EHFERIADO; later rows only append to "batidas", so batidas keep the SQL row order. Example:
   * rows (1,10,08:00), (1,10,12:00), (1,11,08:00) give two funcs, the first with two batidas. The
   * result always holds "funcs" plus "cargHorList" and "regCalcList", which are null when no row
   * was read.
   */
  @SuppressWarnings("resource")
  private static JsonObject getFuncs(JdbcWrapper jdbc, Timestamp data) throws Exception {
    JsonObject result = null;
    
    NativeSql sql=null;
    ResultSet rs=null;
    
    // Sets keep each code once, so a code shared by many employees appears only once in the comma
    // list.
    Set<BigDecimal> regCalc = new HashSet<BigDecimal>();
    Set<BigDecimal> cargHor = new HashSet<BigDecimal>();
    
    
    try{
      Timestamp proxDia = FolhaDateUtils.getNextDay(data);
      sql = new NativeSql(jdbc);
      String query = NativeSql.loadSQLFromResource(QueryTypeProvider.class, "ponto/sql/queFuncCalcPontoDia.sql");
      sql.appendSql(query);
      sql.setNamedParameter("DIAAPURACAO",data);
      sql.setNamedParameter("PROXDIA",proxDia);
      rs = sql.executeQuery();
      
      Map<FuncionarioPK,JsonObject> mapa = new HashMap<FuncionarioPK,JsonObject>();
      
      // The company-to-city map is read once before the loop, so the holiday check needs no extra
      // query per row.
      Map<BigDecimal,BigDecimal> cidades = getCities(jdbc);
      while(rs.next()){
        BigDecimal codEmp = rs.getBigDecimal("CODEMP");
        BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
        Timestamp dtMov = rs.getTimestamp("DTMOV");
        BigDecimal hora = rs.getBigDecimal("HORA");
        BigDecimal codCargaHor = rs.getBigDecimal("CODCARGAHOR");
        String tipCargaHor = rs.getString("TIPCARGAHOR");
        BigDecimal codRegCalc = rs.getBigDecimal("CODREGCALC");
        
        cargHor.add(codCargaHor);
        regCalc.add(codRegCalc);
        // The row's date is combined with its HORA value to form the batida instant.
        Timestamp batida = FolhaDateUtils.setToTime(dtMov,hora);
        
        String batidaStr=null;
        try{
          batidaStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(batida);
        }
        catch(Exception e){
          e.printStackTrace();
          // A row whose instant cannot be formatted is skipped, but its codes were already added
          // to the sets above, so they still reach the code lists.
          continue;
        }
        
        JsonObject batidaObj = new JsonObject();
        batidaObj.addProperty("value", batidaStr);
        
        FuncionarioPK pk = new FuncionarioPK(codEmp,codFunc);
        JsonObject func = mapa.get(pk);
        // Later rows of the same employee never change these attributes, even when their
        // CODREGCALC or CODCARGAHOR differ; only the first row counts.
        if(func==null){
          func = new JsonObject();
          func.addProperty("CODEMP",codEmp);
          func.addProperty("CODFUNC",codFunc);
          func.addProperty("CODREGCALC",codRegCalc);
          func.addProperty("CODCARGAHOR",codCargaHor);
          func.addProperty("TIPCARGAHOR",tipCargaHor);
          
          JsonArray batidas = new JsonArray();
          batidas.add(batidaObj);
          func.add("batidas",batidas);
          
          BigDecimal codCid = cidades.get(codEmp);
          boolean ehFeriado=false;
          // A company with no city is treated as having no holiday. The check runs once per
          // employee, on the DTMOV of the first row.
          if(codCid!=null){
            ehFeriado=FeriadoUtil.isFeriado(dtMov,codCid);
          }
          func.addProperty("EHFERIADO",ehFeriado);
        }
        else{
          JsonArray array = JsonUtils.getJsonArray(func,"batidas");
          array.add(batidaObj);
          func.add("batidas",array);
        }
        mapa.put(pk,func);
      }
      
      StringBuilder sbCargHor = null; 
      StringBuilder sbRegCalc = null; 
      // The virgula flag puts a comma before every code except the first. It is reset before the
      // second list. Example: {3, 7} gives "3,7", with the order set by the HashSet and not by the
      // query.
      boolean virgula=false;
      if(cargHor.size()>0){
        sbCargHor = new StringBuilder();
        for (BigDecimal e : cargHor) {
          if(virgula)
            sbCargHor.append(",");
          else
            virgula=true;
          sbCargHor.append(e);
        }
      }
      if(regCalc.size()>0){
        virgula=false;
        sbRegCalc = new StringBuilder();
        for (BigDecimal e : regCalc) {
          if(virgula)
            sbRegCalc.append(",");
          else
            virgula=true;
          sbRegCalc.append(e);
        }
      }
      String carHorStr = sbCargHor!=null?sbCargHor.toString():null;
      String regCalcStr = sbRegCalc!=null?sbRegCalc.toString():null;
      
      
      result = new JsonObject();
      result.addProperty("cargHorList",carHorStr);
      result.addProperty("regCalcList",regCalcStr);
      
      JsonArray funcs = new JsonArray();
      // Iterating the HashMap means the order of "funcs" is not the order of the query rows.
      for (FuncionarioPK key : mapa.keySet()) {
        JsonObject fun = mapa.get(key);
        funcs.add(fun);
      }
      result.add("funcs",funcs);
      
    }
    catch(Exception e){
      throw e;
    }
    finally {
      // A failure while closing the ResultSet is printed and swallowed, so releaseResources below
      // still runs.
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (Exception e) {
        rs = null;
        e.printStackTrace();
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      
    }
    
    return result;
  }

  /**
   * Maps each CODEMP of TSIEMP to its CODCID. A null CODCID is stored as null, which getFuncs
   * treats as "no holiday".
   */
  private static Map<BigDecimal, BigDecimal> getCities(JdbcWrapper jdbc) throws Exception {
    Map<BigDecimal,BigDecimal> mapa = new HashMap<BigDecimal,BigDecimal>();
    
    String query = "SELECT CODEMP,CODCID FROM TSIEMP";
    NativeSql sql = null;
    ResultSet rs = null;
    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(query);
      rs = sql.executeQuery();
      while(rs.next()){
        BigDecimal codEmp = rs.getBigDecimal("CODEMP");
        BigDecimal codCid = rs.getBigDecimal("CODCID");
        mapa.put(codEmp,codCid);
      }
    }
    catch(Exception e){
      throw e;
    }
    finally{
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (Exception e) {
        rs = null;
        e.printStackTrace();
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
    
    return mapa;
  }

  private static boolean canCalc(JdbcWrapper jdbc) throws Exception {
    return false;
  }
  
  /**
   * Calculates one employee's day. It returns null on success, or a JsonObject with "msg" (the day
   * as dd/MM/yyyy plus a text), codEmp, codFunc and nomeFunc. Exceptions inside the main try
   * become that object. The getDadosFunc lookup runs before the try, so its exceptions reach the
   * caller.
   */
  public static JsonObject executeDailyCalculusByFunc(JdbcWrapper jdbc,BigDecimal codEmp,BigDecimal codFunc,Timestamp data) throws Exception{
    JsonObject erro = null;
    JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp,codFunc);
    String nomeFunc = JsonUtils.getString(dadosFunc,"NOMEFUNC");

    try {

      boolean ehFeriado = FolhaUtils.isFeriado(codEmp, data);

	  // When a workload change covers the day, its code is used and its DTFIM becomes the date for
	  // the day-of-week or escala lookup. The batidas below are still read for data itself.
	  AlteracaoCargaHoraria troca = AlteracaoCargaHoraria.findByPK(jdbc,codEmp,codFunc,data);
      BigDecimal codCargHor = BigDecimal.ZERO;
      Timestamp dataConsiderada = data;
      if(troca!=null){
        codCargHor = troca.getCODCARGAHOR();
        dataConsiderada = troca.getDTFIM();
      }
      else {
        codCargHor = CargaHorariaUtils.getCodCargaHor(jdbc,codEmp,codFunc,data);
      }

      JsonObject cgh = null;
      if(codCargHor!=null){
     	cgh = CargaHorariaUtils.getDetailCargaHor(jdbc,codCargHor);

      }
      int diaSem = 0;
      // For escala workloads, diaSem comes from getDiaEscala and is relative to the employee's
      // schedule. Other workloads use the calendar day of week of dataConsiderada.
      if(cgh!=null && JsonUtils.getString(cgh, "ESCALONAR").equals("S")) {
        diaSem = CargaHorariaUtils.getDiaEscala(jdbc,codEmp,codFunc,dataConsiderada,cgh);
      } else {
    	  diaSem = FolhaDateUtils.getDayOfWeek(dataConsiderada);
      }
      
      JsonArray cargaHoraria = codCargHor!=null?CargaHorariaUtils.getCargHorJsonArray(jdbc,codCargHor.toString(),diaSem):null;
      boolean ehDescanso=false;
      int duracao=0;
      // Any entry with DESCANSOSEM "S" marks the day as rest. DURJORNADAESOCIAL is divided by 100
      // before FolhaTimeUtils.getMinutos, so a stored 844 is passed as 8.44, and the minutes of
      // all entries are summed into duracao.
      if(cargaHoraria!=null){
        for (JsonElement e : cargaHoraria) {
          JsonObject obj = e.getAsJsonObject();
          String dsr = JsonUtils.getString(obj,"DESCANSOSEM");
          if("S".equals(dsr))
            ehDescanso=true;
          BigDecimal value = JsonUtils.getBigDecimal(obj,"DURJORNADAESOCIAL");
          if(value!=null){
            value = value.divide(BigDecimal.valueOf(100));  
            duracao+=FolhaTimeUtils.getMinutos(value);
          }
        }  
      }
      
      // getBatidas returns null when no batida remains, and that null selects the closing branch
      // below. fillEmptyBatidas can still turn a null into scheduled batidas, or turn real ones
      // into null.
      JsonArray batidas = getBatidas(jdbc,codEmp,codFunc,data);
      JsonObject regraCalculo = RegraCalculoUtils.getRegraCalculo(jdbc,codEmp,codFunc);
      
      // Four shifts are assumed when there is no workload detail or QTDTURNO is empty.
      int qtdTurnos = 4;
      if(cgh==null || "".equals(JsonUtils.getString(cgh, "QTDTURNO")) || JsonUtils.getString(cgh, "QTDTURNO")== null) {
      	qtdTurnos = 4;
      }else{
    	qtdTurnos = JsonUtils.getInt(cgh, "QTDTURNO");
      }
      
      JsonObject hor = CargaHorariaUtils.getHorario(jdbc,codCargHor,diaSem,qtdTurnos);
      // Under BATIDAEXCECAO "S", the result of fillEmptyBatidas replaces the real list, including
      // when it returns null for a rest or unscheduled day.
      if("S".equals(JsonUtils.getString(regraCalculo,"BATIDAEXCECAO"))){
        batidas=fillEmptyBatidas(data,batidas,hor);
      }
      
      // Sobreaviso hours are read before the branch because both paths use them: stored locally in
      // one, sent in extra in the other.
      JsonArray horasSA = HorasSobreAvisoUtils.getHorasSobreAviso(jdbc,codEmp,codFunc,data);
      if(batidas==null){
        
        // With no batidas the day is closed locally without a remote call. A holiday takes
        // precedence over rest, and only a plain workday records the full duracao as FALTA and
        // TOTAL. PREVISTO is duracao in every case.
        FechamentoPonto fechamento = new FechamentoPonto(codEmp,codFunc,data);
        if(horasSA.size()>0){
          fechamento.setTEMSOBREAVISO("S");
          fechamento.setSOBREAVISO(HorasSobreAvisoUtils.getTotalHorasSobreAviso(jdbc,codEmp,codFunc,data));
        }
          
        if(ehFeriado)
          fechamento.setEHFERIADO("S");
        else if(ehDescanso)
          fechamento.setDESCANSOSEM("S");
        else {
          fechamento.setFALTA(BigDecimal.valueOf(duracao));
          fechamento.setTOTAL(BigDecimal.valueOf(duracao));
        }

        fechamento.setCODCARGAHOR(codCargHor);
        fechamento.setSEQCARGAHORARIA(BigDecimal.valueOf(
        	diaSem
        ));
        fechamento.setPREVISTO(BigDecimal.valueOf(duracao));
        fechamento.setFECHADO("S");
        fechamento.saveOrUpdate(jdbc);
        
      }
      else{
        BigDecimal codRegCalc = JsonUtils.getBigDecimal(regraCalculo,"CODREGCALC");
        // "C" is the workload type used when the employee has no workload code.
        String tipCargaHor = "C";
        if(codCargHor!=null)
          tipCargaHor = CargaHorariaUtils.getTipCargaHor(jdbc, codCargHor);
        
        JsonObject func = new JsonObject();
        func.addProperty("CODEMP",codEmp);
        func.addProperty("CODFUNC",codFunc);
        func.addProperty("CODREGCALC",codRegCalc);
        func.addProperty("CODCARGAHOR",codCargHor);
        func.addProperty("TIPCARGAHOR",tipCargaHor);
        func.addProperty("EHFERIADO",ehFeriado);
        func.add("batidas",batidas);
        JsonObject dataObj = new JsonObject();
        // Unlike the daily pass, "funcs" here holds one object, not an array.
        dataObj.add("funcs",func);
        String dataStr=null;
        
        JsonObject extra = new JsonObject();
        data = FolhaDateUtils.setToTime(data,BigDecimal.ZERO);
        
        try{
          dataStr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(data);
        }
        catch(Exception e){
          throw SKError.registry(TSLevel.ERROR,"PES_E01013",new IllegalArgumentException("Data de apuração inválida. Data: [ "+dataStr+" ]"));
        }
        extra.addProperty("DIAAPURACAO",dataStr);
        extra.add("regCalcs",regraCalculo);
        extra.add("cargHor",cargaHoraria);
        
        // dtAvisoLimite is sent only for an active aviso with INICIATIVA "E", TIPAVISO 1 and
        // TIPREDUCAO "J", and only as a date without time.
        AvisoPrevio aviso = AvisoPrevio.getAtivo(jdbc,codEmp,codFunc);
        if(aviso!=null)
          if("E".equals(aviso.getINICIATIVA()))
            if(BigDecimal.ONE.compareTo(aviso.getTIPAVISO())==0)
              if("J".equals(aviso.getTIPREDUCAO())){
                Timestamp dtLimiteAviso = aviso.getDTAVISO();
                extra.addProperty("dtAvisoLimite", new SimpleDateFormat("dd/MM/yyyy").format(dtLimiteAviso));
              }
        
        
        extra.add("horasSA",horasSA);
        
        JsonObject response = null;
        try {
          // The reply is read as Payload.body, a JSON string. Its "resp" object is saved through
          // FechamentoPonto.saveLambdaResponse; without it, the body's errorMessage becomes the
          // returned msg. Any "message" or "stack" on the reply is printed to stderr in every
          // case.
          response = PontoAWSHelper.sendCommand(jdbc,"PontoFechamento",dataObj,extra,true);
          if(response!=null){
            JsonObject payload = null;
            
            payload = JsonUtils.getJsonObject(response,"Payload");
            
            if(JsonUtils.getString(response,"message")!=null && !"".equals(JsonUtils.getString(response,"message")) )
              System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"message"));
            if(JsonUtils.getString(response,"stack")!=null && !"".equals(JsonUtils.getString(response,"stack")) )
              System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"stack"));
            
            if(payload!=null && !payload.isJsonNull()){
              
              String bodyStr = JsonUtils.getString(payload, "body");
              JsonObject body = null;
              // An empty body yields the generic retry message, and the dataObj that was sent is
              // printed to help trace the call.
              if(bodyStr!=null && !"".equals(bodyStr)){
                body = JsonUtils.convertStringToJsonObject(bodyStr); 
              }
              else{
                erro = new JsonObject();
                erro.addProperty("msg",(data!=null?new SimpleDateFormat("dd/MM/yyyy").format(data):null)+" Erro ao efetuar cálculo na nuvem, tente novamente");
                erro.addProperty("codEmp",codEmp);
                erro.addProperty("codFunc",codFunc);
                erro.addProperty("nomeFunc",nomeFunc);
                
                System.err.println("[Ponto W] body null");
                System.err.println(dataObj);
                if(JsonUtils.getString(response,"message")!=null && !"".equals(JsonUtils.getString(response,"message")) )
                  System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"message"));
                else
                  System.err.println("[Ponto W] AWS Sem mensagem de erro!");
                if(JsonUtils.getString(response,"stack")!=null && !"".equals(JsonUtils.getString(response,"stack")) )
                  System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"stack"));
              }
              
              JsonObject calculo = null;
              if(body!=null && body.has("resp"))
                calculo = JsonUtils.getJsonObject(body,"resp");
              if(calculo!=null)
                FechamentoPonto.saveLambdaResponse(jdbc,calculo);
              else{
                //ERROR
                String errorMessage = JsonUtils.getString(body,"errorMessage");
                erro = new JsonObject();
                erro.addProperty("msg",(data!=null?new SimpleDateFormat("dd/MM/yyyy").format(data):null)+" "+errorMessage);
                erro.addProperty("codEmp",codEmp);
                erro.addProperty("codFunc",codFunc);
                erro.addProperty("nomeFunc",nomeFunc);
              }
            }
            else {
              erro = new JsonObject();
              erro.addProperty("msg",(data!=null?new SimpleDateFormat("dd/MM/yyyy").format(data):null)+" Erro ao efetuar cálculo na nuvem, tente novamente");
              erro.addProperty("codEmp",codEmp);
              erro.addProperty("codFunc",codFunc);
              erro.addProperty("nomeFunc",nomeFunc);
              try {
				  if(JsonUtils.getString(response,"message")!=null && !"".equals(JsonUtils.getString(response,"message")) )
				    System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"message"));
				  else
				    System.err.println("[Ponto W] AWS Sem mensagem de erro!");
				  if(JsonUtils.getString(response,"stack")!=null && !"".equals(JsonUtils.getString(response,"stack")) )
				    System.err.println("[Ponto W] AWS "+JsonUtils.getString(response,"stack"));
              } catch (NullPointerException e) {
            	  System.err.println("[Ponto W] AWS Sem mensagem de erro! (response null)");
			  }
              
            }
          }
          else{
            erro = new JsonObject();
            erro.addProperty("msg",(data!=null?new SimpleDateFormat("dd/MM/yyyy").format(data):null)+" Erro ao efetuar cálculo na nuvem, tente novamente");
            erro.addProperty("codEmp",codEmp);
            erro.addProperty("codFunc",codFunc);
            erro.addProperty("nomeFunc",nomeFunc);
            System.err.println("[Ponto W] AWS Sem mensagem de erro! (response null)");
          }
        }
        catch(Exception e){
          erro = new JsonObject();
          erro.addProperty("msg",(data!=null?new SimpleDateFormat("dd/MM/yyyy").format(data):null)+" "+e.getMessage());
          erro.addProperty("codEmp",codEmp);
          erro.addProperty("codFunc",codFunc);
          erro.addProperty("nomeFunc",nomeFunc);
        }
      }
    }
    catch(Exception e){
      erro = new JsonObject();
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      erro.addProperty("msg",(data!=null?sdf.format(data):null)+" "+e.getMessage());
      erro.addProperty("codEmp",codEmp);
      erro.addProperty("codFunc",codFunc);
      erro.addProperty("nomeFunc",nomeFunc);
      e.printStackTrace();
    }
    return erro;
  }

  /**
   * Reads one employee's batidas with TIPMARCACAO E, S or null, ordered by DTMOV and HORA. It
   * returns {"value": "dd/MM/yyyy HH:mm:ss"} objects, or null when none is kept. The workload is
   * taken for dtMov from getCodCargaHor, without the workload-change lookup used by
   * executeDailyCalculusByFunc.
   */
  @SuppressWarnings("resource")
  public static JsonArray getBatidas(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov) throws Exception {
    String query = "SELECT HORA FROM TFPAFDT WHERE (TIPMARCACAO IN('E','S') OR TIPMARCACAO IS NULL) AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV ORDER BY DTMOV,HORA ASC";
    NativeSql sql=null;
    ResultSet rs=null;
    JsonArray batidas=null;
    
    Timestamp nextDtMov=null;
    Timestamp dtMovHora=null;
    Boolean isInterDate = false;
    BigDecimal intervaloEntrada=null;
    BigDecimal intervaloSaida=null;
    
    try{
      
      BigDecimal codCargHor = CargaHorariaUtils.getCodCargaHor(jdbc,codEmp,codFunc,dtMov);
      int diaSem=0;
      JsonObject cgh = null;
      if(codCargHor!=null){
        cgh = CargaHorariaUtils.getDetailCargaHor(jdbc,codCargHor);
      }
      
      if(cgh!=null && "S".equals(JsonUtils.getString(cgh, "ESCALONAR"))) {
        diaSem = CargaHorariaUtils.getDiaEscala(jdbc,codEmp,codFunc,dtMov,cgh);
      } else {
        diaSem = FolhaDateUtils.getDayOfWeek(dtMov);
      }
      
      JsonObject interDate = CargaHorariaUtils.interDate(jdbc, codCargHor, diaSem);
      isInterDate = JsonUtils.getBoolean(interDate, "isInterDate");
      intervaloEntrada = JsonUtils.getBigDecimal(interDate, "intervaloEntrada");
      intervaloSaida = JsonUtils.getBigDecimal(interDate, "intervaloSaida");
      
      // For a workload that crosses into the next day, rows of dtMov and the next day are read. A
      // dtMov row is kept when HORA >= intervaloEntrada, a next-day row when HORA <=
      // intervaloSaida. Example: with bounds 2200 and 600, HORA 2230 on dtMov and 530 on the next
      // day are kept, while 1000 on the next day is dropped.
      if(isInterDate) {
        query = "SELECT HORA, DTMOV FROM TFPAFDT WHERE (TIPMARCACAO IN('E','S') OR TIPMARCACAO IS NULL)"
            + " AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC"
            + " AND (DTMOV=:DTMOV OR DTMOV=:NEXTDTMOV)"
            + "ORDER BY DTMOV,HORA ASC";

        Calendar cal = Calendar.getInstance();
        cal.setTime(dtMov);
        cal.add(Calendar.DATE, 1);
        
        // Calendar.add keeps dtMov's time of day, so NEXTDTMOV matches DTMOV values only when
        // dtMov carries the same time as the stored dates.
        nextDtMov=new Timestamp(cal.getTime().getTime());
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
       
        sql = new NativeSql(jdbc);
        sql.appendSql(query);
        sql.setNamedParameter("CODEMP",codEmp);
        sql.setNamedParameter("CODFUNC",codFunc);
        sql.setNamedParameter("DTMOV",dtMov);
        sql.setNamedParameter("NEXTDTMOV",nextDtMov);
        rs = sql.executeQuery();
        
        batidas = new JsonArray();
        while(rs.next()){
          BigDecimal hora = rs.getBigDecimal("HORA");
          dtMovHora = rs.getTimestamp("DTMOV");
           
          if(hora!=null){
            Timestamp batida = FolhaDateUtils.setToTime(dtMovHora,hora);
            
            String batidaStr=null;
            
            // If either interval bound is null, no row passes in this branch, so the method
            // returns null.
            if(intervaloEntrada != null && intervaloSaida != null) {
              if(dtMovHora.compareTo(dtMov) == 0) {
                if(hora.compareTo(intervaloEntrada) >= 0) {
                  try{
                    batidaStr = sdf.format(batida);
                  }
                  catch(Exception e){
                    e.printStackTrace();
                    continue;
                  }
                  JsonObject batidaObj = new JsonObject();
                  batidaObj.addProperty("value", batidaStr);
                  
                  batidas.add(batidaObj);
                }
              } else {
                if(hora.compareTo(intervaloSaida) <= 0) {
                  try{
                    batidaStr = sdf.format(batida);
                  }
                  catch(Exception e){
                    e.printStackTrace();
                    continue;
                  }
                  JsonObject batidaObj = new JsonObject();
                  batidaObj.addProperty("value", batidaStr);
                  
                  batidas.add(batidaObj);
                }
              }
            }
            
            
          }
        }
        
        // No rows and "all rows filtered out" both end as null, so callers cannot tell them apart.
        if(batidas.size()==0)
          return null;        
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        
        sql = new NativeSql(jdbc);
        sql.appendSql(query);
        sql.setNamedParameter("CODEMP",codEmp);
        sql.setNamedParameter("CODFUNC",codFunc);
        sql.setNamedParameter("DTMOV",dtMov);
        rs = sql.executeQuery();
        
        batidas = new JsonArray();
        while(rs.next()){
          BigDecimal hora = rs.getBigDecimal("HORA");
           
          if(hora!=null){
            Timestamp batida = FolhaDateUtils.setToTime(dtMov,hora);
            
            String batidaStr=null;
            try{
              batidaStr = sdf.format(batida);
            }
            catch(Exception e){
              e.printStackTrace();
              continue;
            }
            
            JsonObject batidaObj = new JsonObject();
            batidaObj.addProperty("value", batidaStr);
            
            batidas.add(batidaObj);
          }
        }
        
        if(batidas.size()==0)
          return null;
      }
    }
    catch(Exception e){
      throw e;
    }
    finally{
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
      } catch (Exception e) {
        rs = null;
        e.printStackTrace();
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
    }
    
    return batidas;
  }

  /**
   * Pairs batidas in order into ENTRADAn and SAIDAn, raising n after each SAIDA. With an odd count
   * the last batida is dropped: a, b, c gives ENTRADA1=a and SAIDA1=b. An empty array returns
   * null. QTDBATIDAS is always 4, whatever the count.
   */
  public static JsonObject ajustaBatidas(JdbcWrapper jdbc, JsonArray batidasAFDT, BigDecimal codEmp, BigDecimal codFunc,
	      Timestamp dtMov) throws Exception {

	    try {

	      JsonObject result = null;

	      String ent = "E";

	      int count = 1;
	      // Parity is fixed once before the loop, so the odd-count rule applies only to the final
	      // index.
	      Boolean isPar = (batidasAFDT.size() % 2 == 0);
	      if (batidasAFDT.size() > 0)
	        result = new JsonObject();

	      for (int i = 0; i < batidasAFDT.size(); i++) {
	        JsonObject batida = (JsonObject) batidasAFDT.get(i);

	        if (isPar) {
	          if ("E".equals(ent)) {
	            result.addProperty("ENTRADA" + String.valueOf(count), JsonUtils.getString(batida, "value"));
	            ent = "S";
	          } else {
	            result.addProperty("SAIDA" + String.valueOf(count), JsonUtils.getString(batida, "value"));
	            ent = "E";
	            count += 1;
	          }
	        } else {
	          if (i != batidasAFDT.size() - 1) {

	            if ("E".equals(ent)) {
	              result.addProperty("ENTRADA" + String.valueOf(count), JsonUtils.getString(batida, "value"));
	              ent = "S";
	            } else {
	              result.addProperty("SAIDA" + String.valueOf(count), JsonUtils.getString(batida, "value"));
	              ent = "E";
	              count += 1;
	            }
	          }
	        }

	      }

	      if (result != null) {
	        result.addProperty("data", StringUtils.formatTimestamp(dtMov,"dd/MM/yyyy"));
	        result.addProperty("CODEMP", codEmp);
	        result.addProperty("CODFUNC", codFunc);
	        result.addProperty("QTDBATIDAS", 4);

	        result.add("TOLERANCIA", FolhaUtils.getRegrasPonto(jdbc, codEmp, codFunc));
	      }
	      
	      return result;

	    } catch (Exception e) {
	      throw e;
	    }
	  }
  
  /**
   * Returns null when there is no schedule or its DESCANSOSEMANAL is "S". Without real batidas, it
   * returns the scheduled ones in slot order. With real batidas, each one takes a value<n> slot
   * and every slot left free is filled with the scheduled time.
   */
  private static JsonArray fillEmptyBatidas(Timestamp data,JsonArray batidas, JsonObject cargaHoraria) throws Exception{
    JsonArray result=null;
    if(cargaHoraria!=null && !"S".equals(JsonUtils.getString(cargaHoraria,"DESCANSOSEMANAL"))){
      List<JsonObject> previstas = getArrayPrevistas(data,cargaHoraria);
      if(batidas!=null){
        result = new JsonArray();
        List<JsonObject> merged = new ArrayList<JsonObject>();
        List<String> keys = new ArrayList<String>();
        
        JsonObject obj;
        JsonObject batida;
        JsonObject prevista;
        int pos=0;
        
        
        // For each real batida, the search starts at the slot chosen for the previous one and
        // keeps the index with the smallest value from TimeUtils.getDifferenceInMinutes, starting
        // from 1440 (24*60). Because pos only grows, slots never move backward.
        for (int i = 0; i < batidas.size(); i++) {
          batida = (JsonObject) batidas.get(i);
          prevista=null;
          int diffAnt = 24*60;
          int diff=0;
          for (int j = pos; j < previstas.size(); j++) {
            prevista=previstas.get(j);
            // The scheduled key is value<j+1>, so list index j must line up with the slot number,
            // as getArrayPrevistas produces when every ENTRADA and SAIDA is present.
            diff = (int) TimeUtils.getDifferenceInMinutes(new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(JsonUtils.getString(batida,"value")).getTime()), new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(JsonUtils.getString(prevista,("value"+String.valueOf(j+1)))).getTime()));
            if(diff<diffAnt){
              pos = j;
              diffAnt = diff; 
            }
          }
          
          obj = new JsonObject();
          // A slot already taken pushes the batida one slot up, once: if two consecutive batidas
          // both land nearest value2, the second is stored as value3.
          int k = pos+1;
          String key = "value"+String.valueOf(k);
          if(keys.contains(key))
            k++;
          key = "value"+String.valueOf(k);
          obj.addProperty(key,JsonUtils.getString(batida,"value"));
          merged.add(obj);
          keys.add(key);
          obj = null;
        }
        //Adiciona previstas que não foram incluídas em merged
        for (int i=0;i<previstas.size();i++) {
          String key = "value"+String.valueOf(i+1);
          if(!keys.contains(key)){
            obj = new JsonObject();
            prevista = previstas.get(i);
            obj.addProperty(key,JsonUtils.getString(prevista,key));
            merged.add(obj);
            keys.add(key);
            obj = null;
          }
          
        }
        result = montarBatidas(merged, keys);
      }
      //Utilizado batidas previstas
      else{
        // Without real batidas the keys come straight from the scheduled objects, giving value1,
        // value2, and so on in schedule order.
        List<String> keys = new ArrayList<String>();
        for (JsonObject prev : previstas) {
          Set<Map.Entry<String,JsonElement>> entrySet = prev.entrySet();
          for (Map.Entry<String, JsonElement> entry : entrySet) {
            keys.add(entry.getKey());
          }
        }
        result = montarBatidas(previstas, keys);
      }
          
    }
    return result;
  }
  
  /**
   * Emits one {"value": ...} object for each key, in the order of keys, taking the object from
   * batidas that holds that key. The keys list, not the batidas list, sets the output order.
   */
  private static JsonArray montarBatidas(List<JsonObject> batidas, List<String> keys) throws Exception{
    JsonArray result = new JsonArray();
    for (String key : keys) {
      for (JsonObject batida : batidas) {
        Set<Map.Entry<String,JsonElement>> entrySet = batida.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
          if(entry.getKey().equals(key)){
            JsonObject obj = new JsonObject();
            obj.addProperty("value",JsonUtils.getString(batida,key));
            result.add(obj);
            obj=null;
          }
            
        }
      }
    }
    return result;
  }

  /**
   * For each shift i from 1 to TURNOS, ENTRADAi becomes value(2i-1) and SAIDAi value(2i), each in
   * its own single-key object on the day of data. Null times are skipped. Example: with TURNOS 2
   * and times 08:00, 12:00, 13:00 and 17:00, the result is value1 to value4.
   */
  private static List<JsonObject> getArrayPrevistas(Timestamp data, JsonObject cargaHoraria) throws Exception{
    List<JsonObject> result = new ArrayList<JsonObject>();
    
    int qtdTurnos = JsonUtils.getInt(cargaHoraria,"TURNOS");
    for (int i=1;i<=qtdTurnos;i++) {
      JsonObject obj = new JsonObject();
      if(JsonUtils.getString(cargaHoraria, "ENTRADA"+String.valueOf(i))!=null){
        obj.addProperty("value"+String.valueOf((i*2-1)), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(getTimestamp(data, JsonUtils.getString(cargaHoraria, "ENTRADA"+String.valueOf(i)))));
        result.add(obj);
      }
      obj=null;
      obj = new JsonObject();
      if(JsonUtils.getString(cargaHoraria, "SAIDA"+String.valueOf(i))!=null){
        obj.addProperty("value"+String.valueOf((i*2)), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(getTimestamp(data, JsonUtils.getString(cargaHoraria, "SAIDA"+String.valueOf(i)))));
        result.add(obj);
      }
      obj =null;
    }
    
    return result;
  }
  
  /**
   * The hora must be "HH:mm"; ":00.0" is appended, and SimpleDateFormat.parse reads only what its
   * pattern needs and ignores the trailing ".0". So "08:00" becomes 08:00:00 on the day of data,
   * and malformed input throws ParseException.
   */
  private static Date getDateTime(Timestamp data,String hora) throws Exception{
    return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(new SimpleDateFormat("dd/MM/yyyy").format(data)+" "+hora+":00.0");
  }
  private static Timestamp getTimestamp(Timestamp data,String hora) throws Exception{
    return new Timestamp(getDateTime(data, hora).getTime());
  }
  
}
