/*
 * Serves the benefit-center screens. Each public method reads its parameters from an XML params
 * element or a JSON body, opens a Jape session and works on one central record (TFPCBE), its
 * beneficiary rows (TFPCMV), payroll movements in TFPMOV or financial titles. Rows come from
 * vincular, incluirManual or lancamentoSelecionados; calcular evaluates the benefit formulas for
 * each row and totals them on the central; confirmar posts movements and sets STATUS CN;
 * deletarConfirmado removes them and sets PE; concluir creates the financial title and sets CO.
 * Read and edit services answer with JSON built by FolhaReturnObject, and several private helpers
 * open their own sessions. The only instance state is the SessionContext used for rollback and one
 * shared date formatter.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.exceptions.FalhaAoCompilarFormulaException;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.QueFerias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.CalculoBeneficioHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose public methods each take a ServiceContext. calcular, confirmar,
 * deletarConfirmado, concluir, vincular, incluirManual and simulacaoLancamento send failures
 * through throwExceptionRollingBack. Services that answer through
 * FolhaReturnObject.createExceptionReturnObject catch the error instead, return it as a JSON
 * object and mark the transaction rollback-only when context is set.
 */
public class CentralBeneficioSPBean extends BaseSPBean implements SessionBean
{
   /** Serial Version UID */
   private static final long serialVersionUID = 1L;

   /**
    * Shared by every call to toJsonFromTimestamp. The pattern gives a date, a literal T, the time
    * to the second and a numeric zone offset such as -0300.
    */
   private SimpleDateFormat	formatDhTimeZoneToJson					= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");  
   
   /**
    * Set by setSessionContext. throwExceptionRollingBack passes it to SPBeanUtils, and the JSON
    * services call setRollbackOnly on it, skipping that call while it is still null.
    */
   protected SessionContext context;

   /**
    * Single-central entry point. The required codcbe attribute of the params element is wrapped in
    * a one-element list, so this service and processarMult share the same calcular loop.
    */
   public void processar(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codcbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");

      List<BigDecimal> list = new ArrayList<>();
      list.add(codcbe);

      calcular(list);
   }

   /**
    * Batch entry point: reads the JSON array under list, whose objects carry CODCBE. Objects for
    * which getBigDecimal gives null are skipped. If every object is skipped, calcular rejects the
    * empty list with BEN_E00019.
    */
   public void processarMult(ServiceContext ctx) throws Exception
   {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonArray array = JsonUtils.getJsonArray(requestBody, "list");

      List<BigDecimal> list = new ArrayList<>();

      for (JsonElement element : array) {
         JsonObject obj = element.getAsJsonObject();
         BigDecimal codcbe = JsonUtils.getBigDecimal(obj, "CODCBE");

         if(codcbe != null) {
            list.add(codcbe);
         }
      }

      calcular(list);

   }

   /**
    * Recalculates each central in turn inside one JapeSession and one ContextoFolha. For every
    * beneficiary row it loads the TFPCMV row, the employee data and the vacation data into the
    * formula interpreter, then evaluates the benefit formula for the beneficiary side (EHBEN S)
    * and the employer side (EHBEN N). It writes the results back to the row and finally stores the
    * rounded totals on the central. Any exception aborts the whole list, not only the failing
    * central, because the single catch around the outer loop rolls back.
    */
   public void calcular(List<BigDecimal> listCodcbe) throws Exception
   {
      // A null list and an empty list are both refused with the same registered error BEN_E00019
      // before any session is opened.
      if(listCodcbe == null) {
         throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "BEN_E00019", new IllegalArgumentException("Deve ser passada benefícios para serem calculados"));
      }
      if(listCodcbe.size() == 0) {
         throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "BEN_E00019", new IllegalArgumentException("Deve ser passada benefícios para serem calculados"));
      }
      
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql nsqlTFPCMV = null;
      NativeSql queFuncionario = null;
      NativeSql quePerAquis = null;
      CalculoBeneficioHelper helper = null;
      ResultSet quePerAquisResult=null;
      ContextoFolha ctxFolha = null;
      try
      {
         
         // The session is opened once for all centrals. The outer finally closes it together with
         // the folha context's JDBC session.
         hnd = JapeSession.open();
         EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
         
         // makeCurrent and setIsBeneficios configure the context before its JDBC wrapper and
         // formula interpreter are taken from it. destroyContext in the outer finally undoes this.
         ctxFolha = new ContextoFolha();
         ctxFolha.makeCurrent();
         ctxFolha.setIsBeneficios(true);
         
         // This wrapper runs quePerAquis and is the one closed by JdbcWrapper.closeSession in the
         // finally block. The entity facade dwf is used only for the beneficiary finder.
         jdbc = ctxFolha.getJdbc();

         // Each central is processed completely (statements, beneficiaries and totals) before the
         // next one starts. The interpreter variables and context values set below are overwritten
         // on every pass.
         for(BigDecimal codcbe : listCodcbe)
         {
            // The DAOs are looked up per central. findByPK expects the central to exist and its
            // CODBEN to point at an existing benefit.
            JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
            JapeWrapper benDAO = JapeFactory.dao("Beneficio");
   
            // Obtém o beneficio e central a ser calculada por seus respectivos VO's
            DynamicVO cbeVO = cbeDAO.findByPK(codcbe);
            // The benefit supplies three things: CODBEN for the formula names B_ and BI_, CODEMP
            // for the folha context, and FORMULAIND, which decides whether the index formulas run.
            DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));
   
            // initFormula and addStaticMethods run for every central, so each central starts with
            // the BibliotecaFolha static methods registered on the interpreter that the context
            // hands out.
            FormulaInterpreterFolha fif = ctxFolha.getFormulaInterpreterFolha(false,true);
            fif.initFormula();
            fif.addStaticMethods(br.com.meldaria.pes.model.folha.BibliotecaFolha.class);
   
            // codBen and TIPFOL are interpreter variables visible to the formulas. The four
            // context setters below mirror them, so folha library calls see the same company,
            // benefit and central, and the normal payroll type N.
            fif.setVariable("codBen",benVO.asBigDecimal("CODBEN"));
            fif.setVariable("TIPFOL","N");
   
            ctxFolha.setTipFol("N");
            ctxFolha.setCodEmpFolha(benVO.asInt("CODEMP"));
            ctxFolha.setCurrentCodBen(benVO.asInt("CODBEN"));
            ctxFolha.setCurrentCodCbe(codcbe.intValue());
            
            ctxFolha.iniLisFB();
   
            // Reset before the statements are rebuilt. This way the outer finally releases only
            // statements created for this central, never ones already released at the end of the
            // previous pass.
            nsqlTFPCMV = null;
            queFuncionario = null;
            quePerAquis = null;
            quePerAquisResult = null;  
            // prepara as querys que serão utilizadas nas fórmulas
            try
            {
               // The employee query is built from the sql/queFuncionario.sql resource.
               // INJECTEDSALBAS is bound to null, CODHISTORICO to the mge.pes parameter
               // folha.cod.hist.transf, TIPFOLHA to N and RECALC to N. These stay the same for
               // every beneficiary, while CODEMP, REFERENCIA and CODFUNC are bound per row.
               // Statement reuse lets the one query run once per beneficiary.
               queFuncionario = br.com.meldaria.pes.model.folha.BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
               queFuncionario.setReuseStatements(true);
               queFuncionario.setNamedParameter("INJECTEDSALBAS",null);
               queFuncionario.setNamedParameter("CODHISTORICO",MGECoreParameter.getParameter("mge.pes","folha.cod.hist.transf"));
               queFuncionario.setNamedParameter("TIPFOLHA","N");
               queFuncionario.setNamedParameter("RECALC","N");
            }
            catch (Exception e)
            {
               throw e;
            }
             // Acquisition-period query on the folha context's connection. Among the employee's
             // TFPFER rows with no DTSAIDA, it keeps those whose DTFINAQUI equals the latest such
             // DTFINAQUI. The descending SEQUENCIA order makes the first row read the one with the
             // highest sequence, and only that first row is used.
             quePerAquis = new NativeSql(jdbc);
               quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER, ABONOPEC, NUMDIASFER, ABONOINICIO, ADIANTA13SAL, NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
               quePerAquis.appendSql("    AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
               quePerAquis.appendSql(" AND DTSAIDA IS NULL ) AND DTSAIDA IS NULL");
               quePerAquis.appendSql(" ORDER BY SEQUENCIA DESC");
               quePerAquis.setReuseStatements(true);

            // The TFPCMV query takes one positional parameter. BigDecimal.ONE only occupies that
            // slot, so setParameter(0, CODCMV) can replace it per beneficiary.
            // removeBlockAndComments runs on the built statement before the slot is added.
            nsqlTFPCMV = br.com.meldaria.pes.model.folha.BibliotecaFolha.buildSQL("sql/TFPCMV.sql");
            ConstrutorExpressoesHelper.removeBlockAndComments(nsqlTFPCMV);
            nsqlTFPCMV.addParameter(BigDecimal.ONE);
            nsqlTFPCMV.setReuseStatements(true);
   
            ResultSet rset = null;
            ResultSet rsetFunc = null;
   
            // obtem os beneficiarios da central
            FinderWrapper finderCmv = new FinderWrapper("Beneficiario", " this.CODCBE = ?", new Object[]
            { codcbe });
            // The finder returns persistent entities rather than plain VOs. That is why
            // setValueObject at the end of each row can write the computed values back through the
            // entity layer in this session.
            finderCmv.setMaxResults(-1);
            Collection<PersistentLocalEntity> cmvColl = dwf.findByDynamicFinder(finderCmv);
   
            Map<String,Object> funcAux = new HashMap<>();
            Object result = null;
   
            // Each row's value is rounded to two decimals before it is added to a sum, and the
            // sums are rounded to two decimals again when stored on the central. The totals
            // therefore equal the sum of the rounded row values.
            final int DECIMAIS = 2;
            BigDecimal sumBen = BigDecimal.ZERO;
            BigDecimal sumEmp = BigDecimal.ZERO;
   
            // Per beneficiary: load the variables, then either take the manual values or evaluate
            // the formulas, then write back. The finally closes the employee and vacation result
            // sets and the helper whether the row succeeds or fails.
            for(PersistentLocalEntity cmvEntity : cmvColl)
            {
               try
               {
                  DynamicVO cmvVO = (DynamicVO) cmvEntity.getValueObject();
   
                  // Binds this row's CODCMV into the single positional slot of the TFPCMV query,
                  // replacing the value bound for the previous row.
                  nsqlTFPCMV.setParameter(0,cmvVO.getProperty("CODCMV"));
      
                  // RST FUNCIONÁRIO
                  ResultSetTypeProvider rstpFunc = null;
   
                  try
                  {
                     rset = nsqlTFPCMV.executeQuery();
   
                     // A beneficiary entity whose TFPCMV query returns no row aborts the
                     // calculation with BEN_E00002. The rollback covers every central of the list.
                     if (!rset.next())
                     {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00002", new Exception("Variáveis utilizadas não foram encontradas."));
                     }
                     //setar a variavel ehben na fif
                     fif.setVariable("EHBEN","S");
                     
                     // EHBEN is set to S just before this, so the first evaluation for a
                     // non-manual row always sees the beneficiary side. The TFPCMV row is
                     // published twice: whole, as the TFPCMV variable, and column by column, each
                     // column name becoming a variable that holds that column's value.
                     ResultSetTypeProvider rstp = new ResultSetTypeProvider(rset);
                     
                     fif.setVariable("TFPCMV",rstp);
                     
                     for (int i = 0; i < rstp.getFields().size(); i++)
                     {
                        fif.setVariable(rstp.getFields().get(i).getName(),rstp.getValues(null)[i]);
                     }
      
                     // A new helper is built per beneficiary from the TFPCMV row's company,
                     // employee and reference. It is initialised before any calculation call and
                     // closed in this row's finally.
                     helper = new CalculoBeneficioHelper(fif,rset.getBigDecimal("CODEMP"),rset.getBigDecimal("CODFUNC"),rset.getTimestamp("REFERENCIA"));
                     helper.initHelper();
                     // REFERE exposes the row's REFERENCIA to the formulas. The same timestamp
                     // drives the employee and vacation lookups below.
                     fif.setVariable("REFERE",rset.getTimestamp("REFERENCIA"));
   
                     // procura o funcionário
                     queFuncionario.setNamedParameter("CODEMP",rset.getBigDecimal("CODEMP"));
                     // The employee query is keyed by the same company, reference and employee as
                     // the TFPCMV row read above.
                     queFuncionario.setNamedParameter("REFERENCIA",rset.getTimestamp("REFERENCIA"));
                     queFuncionario.setNamedParameter("CODFUNC",rset.getBigDecimal("CODFUNC")); 
                     rsetFunc = queFuncionario.executeQuery();
                     // When the employee query returns no row, its columns are not republished and
                     // calcularDiasTrabalhados is skipped. The interpreter then keeps whatever
                     // values earlier beneficiaries of this central left in those variables.
                     if (rsetFunc.next())
                     {
                        rstpFunc = new ResultSetTypeProvider(rsetFunc);
      
                        for (int i = 0; i < rstpFunc.getFields().size(); i++)
                        {
      
                           fif.setVariable(rstpFunc.getFields().get(i).getName(),rstpFunc.getValues(null)[i]);
                        }
      
                        // Besides the per-column variables, the whole employee row is registered
                        // as the data provider queFuncionario. The helper then derives worked days
                        // from the admission date, the salary type and the weekly hours of that
                        // row.
                        fif.addDataProvider("queFuncionario",rstpFunc,false);
      
                        helper.calcularDiasTrabalhados(rsetFunc.getTimestamp("DTADM"),rsetFunc.getInt("TIPSAL"),rsetFunc.getBigDecimal("HORASSEMANAIS"));
                     }
                     // Latest open acquisition period of the employee. Its first row feeds DIAFER
                     // and DIAFERREF, and neither variable is touched when no row comes back.
                     quePerAquis.setNamedParameter("CODEMP",rset.getBigDecimal("CODEMP"));
                     quePerAquis.setNamedParameter("CODFUNC",rset.getBigDecimal("CODFUNC"));
                     quePerAquisResult = quePerAquis.executeQuery();
                     if (quePerAquisResult.next()){
                        // DTPREVISTA and NUMDIASFER define the vacation window: dtfim is the start
                        // plus diafer days. diaferref stays 0 unless part of that window falls
                        // inside the reference month.
                        int diafer = quePerAquisResult.getInt("NUMDIASFER");
                        Timestamp iniFerias = quePerAquisResult.getTimestamp("DTPREVISTA");
                        int diaferref=0;
                        Timestamp aux = rset.getTimestamp("REFERENCIA");
                        // With no DTPREVISTA the window is unknown, and DIAFERREF is published as
                        // 0.
                        if(iniFerias!=null){
                        Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);
                        /* Verificar se o ciclo esta dentro do mes da referencia */
                           if(((aux.compareTo(iniFerias) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(iniFerias) >= 0) ||
                              (aux.compareTo(dtfim) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(dtfim) >= 0))){
                              // The window counts when its start or its end lies after REFERENCIA
                              // and no later than the month end. If the start is inside, counting
                              // begins at the start; otherwise it begins at REFERENCIA. A window
                              // that starts before REFERENCIA and ends after the month end matches
                              // neither test and leaves 0.
                              if(aux.compareTo(iniFerias) < 0 && TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")).compareTo(iniFerias) >=0 ){
                                 aux = iniFerias;
                              }
                              // If the window ends on or before the month end, the count is the
                              // TimeUtils.getDifference value from aux to dtfim, with no extra day
                              // added, unlike the branch below.
                              if(dtfim.compareTo(TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA"))) <=0){
                                 diaferref = TimeUtils.getDifference(aux,dtfim, true);
                              }else if(dtfim.compareTo(TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA"))) > 0){
                                 // If the window runs past the month end, the count is the
                                 // difference from aux to the month end plus one day.
                                 diaferref = (TimeUtils.getDifference(aux, TimeUtils.getMonthEnd(rset.getTimestamp("REFERENCIA")), true)+1);
                              }
                           }
                        }
                        // getInt above already turned a null NUMDIASFER into 0 for the window.
                        // DIAFER repeats that rule explicitly, publishing 0 when the column is
                        // null.
                        fif.setVariable("DIAFERREF",diaferref);
                        if(quePerAquisResult.getBigDecimal("NUMDIASFER")!=null){
                           fif.setVariable("DIAFER",quePerAquisResult.getBigDecimal("NUMDIASFER").intValue());
                        }else{
                           fif.setVariable("DIAFER",0);
                        }
                     }
                     //Pegar Dia de ferias na referencia Faixas de beneficios. 
                     QueFerias queFerias = new QueFerias(rset.getBigDecimal("CODEMP"),rset.getBigDecimal("CODFUNC"),rset.getTimestamp("REFERENCIA"),false);
                     // QueFerias is built with the company, employee, reference and false.
                     // FERIASNAREF is published only when the returned text is not empty, so an
                     // empty result leaves any value set for an earlier beneficiary.
                     String strFeriasNaRef = queFerias.getFeriasNaRef();
                        
                     if(StringUtils.getEmptyAsNull(strFeriasNaRef) != null) {
                        fif.setVariable("FERIASNAREF",strFeriasNaRef);
                     }
                  }
                  finally
                  {
                     // Only the TFPCMV result set is closed here. The employee and vacation result
                     // sets stay open until the row's outer finally.
                     JdbcUtils.closeResultSet(rset);
                  }
                  
                  // Only MANUAL S skips the formulas. Its stored VLRBEN (null read as zero) and
                  // VLREMP are rounded and added to the totals, and the row itself is left
                  // unchanged. Rows with any other MANUAL value, including G and N, take the
                  // formula path.
                  if("S".equals(cmvVO.asString("MANUAL"))) {
                     // Somar valor manual pré cadastrado
                     BigDecimal value = BigDecimalUtil.getRounded(cmvVO.asBigDecimalOrZero("VLRBEN"), DECIMAIS);
                     sumBen = sumBen.add(value);
                     value = BigDecimalUtil.getRounded(cmvVO.asDouble("VLREMP"), DECIMAIS);
                     sumEmp = sumEmp.add(value);
                  }
                  else {
                     // Calcular fórmula do benefício quando não manual
                     
                     try
                     {
                        //Atualizar campo VLRBEN
                        result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"),false);
                     }
                     catch (FalhaAoCompilarFormulaException e)
                     {
                        // A formula that fails to compile is written to standard output through
                        // trace and rethrown, which aborts the whole calculation and rolls it
                        // back.
                        trace(e.getMessage());
                        throw (e);
                     }
   
                     // instanceof already rejects null. A result that is not a Number leaves
                     // VLRBEN as stored and adds nothing to sumBen.
                     if (result != null && result instanceof Number)
                     {
                        BigDecimal value = BigDecimalUtil.getRounded(((Number) result).doubleValue(), DECIMAIS);
                        cmvVO.setProperty("VLRBEN",value);
                        sumBen = sumBen.add(value);
                     }
                     
                     //setar a variavel ehben na fif para empregado
                     fif.setVariable("EHBEN","N");
         
                     // The same B_<CODBEN> formula is evaluated again with EHBEN N, so one formula
                     // must branch on EHBEN to return the employer share. For CODBEN 7, both calls
                     // evaluate B_7.
                     try
                     {
                        //Atualizar campo VLREMP
                        result = fif.evalFormulaBeneficio("B_" + benVO.asBigDecimal("CODBEN"),false);
         
                     }
                     catch (FalhaAoCompilarFormulaException e)
                     {
                        trace(e.getMessage());
                        throw (e);
                     }
         
                     if (result != null && result instanceof Number)
                     {
                        // The employer result passes through floatValue and BigDecimal.valueOf
                        // before rounding, while the beneficiary result uses doubleValue. Both end
                        // with two decimals.
                        BigDecimal value = BigDecimalUtil.getRounded(BigDecimal.valueOf(((Number) result).floatValue()), DECIMAIS);
                        cmvVO.setProperty("VLREMP",value);
                        sumEmp = sumEmp.add(value);
                     }
         
                     // The index formula BI_<CODBEN> runs only when the benefit has a non-empty
                     // FORMULAIND: once with EHBEN S for INDBEN, once with EHBEN N for INDEMP. Its
                     // results are stored on the row but never added to the central totals.
                     if(!StringUtils.isEmpty(benVO.asString("FORMULAIND"))) {
                        fif.setVariable("EHBEN","S");
                        try
                        {
                           //Atualizar campo INDBEN
                           result = fif.evalFormulaBeneficio("BI_" + benVO.asBigDecimal("CODBEN"),false);
                        }
                        catch (FalhaAoCompilarFormulaException e)
                        {
                           trace(e.getMessage());
                           throw (e);
                        }
         
                        if (result != null && result instanceof Number)
                        {
                           BigDecimal value = BigDecimalUtil.getRounded(((Number) result).doubleValue(), DECIMAIS);
                           cmvVO.setProperty("INDBEN",value);
                        }
                        
                        // EHBEN is left at N after this block. It is set back to S for the next
                        // beneficiary before that row's first evaluation.
                        fif.setVariable("EHBEN","N");
                        try
                        {
                           //Atualizar campo INDEMP
                           result = fif.evalFormulaBeneficio("BI_" + benVO.asBigDecimal("CODBEN"),false);
                        }
                        catch (FalhaAoCompilarFormulaException e)
                        {
                           trace(e.getMessage());
                           throw (e);
                        }
         
                        if (result != null && result instanceof Number)
                        {
                           BigDecimal value = BigDecimalUtil.getRounded(BigDecimal.valueOf(((Number) result).floatValue()), DECIMAIS);
                           cmvVO.setProperty("INDEMP",value);
                        }
         
                     }
                  }
   
                  // Writes the changed VO back to the entity, including VLRBEN, VLREMP and the
                  // index values. Manual rows are written back unchanged.
                  cmvEntity.setValueObject((EntityVO) cmvVO);
               }
               finally
               {
                  // These closes run for every row, also when the row failed, before the exception
                  // reaches the outer catch.
                  JdbcUtils.closeResultSet(rsetFunc);
                  JdbcUtils.closeResultSet(quePerAquisResult);
                  if (helper != null)
                  {
                     helper.closeHelper();
                  }
               }
            }
   
            // Atualiza os campos valor Total da tela
            FluidUpdateVO cbeUpVO = cbeDAO.prepareToUpdateByPK(codcbe);
            // The central's VLRBEN, VLREMP and VLRFECHAMENTO become the rounded sums, with
            // VLRFECHAMENTO being employer plus beneficiary. For example, sumBen 120.40 and sumEmp
            // 30.10 give VLRFECHAMENTO 150.50.
            cbeUpVO.set("VLRBEN",BigDecimalUtil.getRounded(sumBen, DECIMAIS));
            cbeUpVO.set("VLREMP",BigDecimalUtil.getRounded(sumEmp, DECIMAIS));
            cbeUpVO.set("VLRFECHAMENTO",BigDecimalUtil.getRounded(sumEmp.add(sumBen), DECIMAIS));
   
            cbeUpVO.update();
   
            // clean native sql statements
            if (nsqlTFPCMV != null)
            {
               // Statements are released and nulled at the end of each central. They are rebuilt
               // for the next one and are not released a second time by the outer finally.
               NativeSql.releaseResources(nsqlTFPCMV);
               nsqlTFPCMV = null;
            }
   
            if (queFuncionario != null)
            {
               NativeSql.releaseResources(queFuncionario);
               queFuncionario = null;
            }
            if (quePerAquis != null)
            {
               NativeSql.releaseResources(quePerAquis);
               quePerAquis = null;
            }
            // A failure closing the last vacation result set is printed and ignored, so the totals
            // already updated for this central are kept.
            if (quePerAquisResult != null)
            {
               try{
                  quePerAquisResult.close();
                  quePerAquisResult=null;
               }catch(Exception e){
                  e.printStackTrace();
                  quePerAquisResult=null;
               }
            }
         }
      }
      catch (Exception e)
      {
         // An exception from any central arrives here and goes through SPBeanUtils with the
         // session context. The rollback therefore also covers centrals already updated earlier in
         // this call.
         throwExceptionRollingBack(e);
      }
      finally
      {
         // Cleanup for the failure path. After a successful run the statements are already null,
         // and only the JDBC session, the Jape session and the folha context remain to be closed.
         if (nsqlTFPCMV != null)
         {
            NativeSql.releaseResources(nsqlTFPCMV);
            nsqlTFPCMV = null;
         }
         if (queFuncionario != null)
         {
            NativeSql.releaseResources(queFuncionario);
            queFuncionario = null;
         }
         if (quePerAquis != null)
         {
            NativeSql.releaseResources(quePerAquis);
            quePerAquis = null;
         }
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
         // ctxFolha is null only when JapeSession.open or the facade lookup failed before the
         // context was created.
         if(ctxFolha != null){
            ctxFolha.destroyContext();
         }
      }
   }

   /**
    * Reverses confirmar. For each beneficiary row of the central it deletes the two TFPMOV rows
    * with ORIGEM B that confirmar would have posted, then sets the central's STATUS to PE. The
    * current status is not checked, so it runs the same way for a central in any status.
    */
   public void deletarConfirmado(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codcbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");
      
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;

      try
      {
         hnd = JapeSession.open();
         EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = entityFacade.getJdbcWrapper();
         JapeWrapper movDAO = JapeFactory.dao("MovimentoEFixo");
         JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
         JapeWrapper benDAO = JapeFactory.dao("Beneficio");
         JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");

         DynamicVO cbeVO = cbeDAO.findByPK(codcbe);
         DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));

         Collection<DynamicVO> cmvColl = cmvDAO.find(" this.CODCBE = ? ", codcbe);

         FluidCreateVO movNeVO = null;

         for(DynamicVO cmvVO : cmvColl)
         {
            movNeVO = movDAO.create();

            // The first delete targets the beneficiary-side movement at the row's own SEQUENCIA.
            // Its event is the row's CODEVENTO for manual rows and the benefit's CODEVENTO
            // otherwise, the same keys confirmar uses.
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM TFPMOV");
            sql.appendSql("      WHERE     CODEMP = :CODEMP");
            sql.appendSql("            AND REFERENCIA = :REFERENCIA");
            sql.appendSql("            AND CODFUNC = :CODFUNC");
            sql.appendSql("            AND TIPMOV = :TIPMOV");
            sql.appendSql("            AND CODEVENTO = :CODEVENTO");
            sql.appendSql("            AND SEQUENCIA = :SEQUENCIA");
            // ORIGEM B restricts the delete to movements posted by this bean. Movements from other
            // origins, including those that processaMovimentosExistentes moved to a later
            // sequence, are left as they are.
            sql.appendSql("            AND ORIGEM = 'B'");
            sql.setNamedParameter("CODEMP", cmvVO.getProperty("CODEMP"));
            sql.setNamedParameter("REFERENCIA", cbeVO.getProperty("REFERENCIA"));
            sql.setNamedParameter("CODFUNC", cmvVO.getProperty("CODFUNC"));
            sql.setNamedParameter("TIPMOV", "M");
            sql.setNamedParameter("SEQUENCIA", cmvVO.getProperty("SEQUENCIA"));
            if("S".equals(cmvVO.asString("MANUAL"))) {
               sql.setNamedParameter("CODEVENTO", cmvVO.getProperty("CODEVENTO"));
            }
            else {
               sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTO"));
            }
            sql.executeUpdate();
            if(sql != null) {
               NativeSql.releaseResources(sql);
               sql = null;
            }


            // The second delete targets the employer-side movement on the benefit's CODEVENTOEMP.
            // confirmar posted it at sequence 1 for manual rows, so the same 1 is used here.
            sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM TFPMOV");
            sql.appendSql("      WHERE     CODEMP = :CODEMP");
            sql.appendSql("            AND REFERENCIA = :REFERENCIA");
            sql.appendSql("            AND CODFUNC = :CODFUNC");
            sql.appendSql("            AND TIPMOV = :TIPMOV");
            sql.appendSql("            AND CODEVENTO = :CODEVENTO");
            sql.appendSql("            AND SEQUENCIA = :SEQUENCIA");
            sql.appendSql("            AND ORIGEM = 'B'");
            sql.setNamedParameter("CODEMP", cmvVO.getProperty("CODEMP"));
            sql.setNamedParameter("REFERENCIA", cbeVO.getProperty("REFERENCIA"));
            sql.setNamedParameter("CODFUNC", cmvVO.getProperty("CODFUNC"));
            sql.setNamedParameter("TIPMOV", "M");
            sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTOEMP"));
            if("S".equals(cmvVO.asString("MANUAL"))) {
               sql.setNamedParameter("SEQUENCIA", BigDecimal.ONE);
            }
            else {
               sql.setNamedParameter("SEQUENCIA", cmvVO.getProperty("SEQUENCIA"));
            }
            sql.executeUpdate();
            if(sql != null) {
               NativeSql.releaseResources(sql);
               sql = null;
            }

         }

         // Atualiza o status da Central de benefícios para Pendente
         FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdate(cbeVO).set("STATUS", "PE");
         // The status update runs in the same session as the deletes, so a failure in any delete
         // also rolls back the status change.
         cbeUpVO.update();
      }
      catch (Exception e)
      {
         throwExceptionRollingBack(e);
      }
      finally
      {
         JapeSession.close(hnd);
      }
   }

   /**
    * Posts the central to payroll. After refusing centrals already in CN or CO, it creates two
    * movements for each beneficiary row, one for the beneficiary share and one for the employer
    * share. Both carry ORIGEM B and the central's REFERENCIA. Then it sets STATUS to CN.
    */
   public void confirmar(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codcbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");
      
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;

      try
      {
         hnd = JapeSession.open();
         EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = entityFacade.getJdbcWrapper();
         JapeWrapper movDAO = JapeFactory.dao("MovimentoEFixo");
         JapeWrapper eveDAO = JapeFactory.dao("EventosPessoal");
         JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
         JapeWrapper benDAO = JapeFactory.dao("Beneficio");
         JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");

         DynamicVO cbeVO = cbeDAO.findByPK(codcbe);
         DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));
         // Event type and unit for the beneficiary movement always come from the benefit's
         // CODEVENTO event, even for manual rows whose movement carries the row's own event.
         DynamicVO eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTO"));
         DynamicVO eveEmpVO = eveDAO.findByPK(benVO.getProperty("CODEVENTOEMP"));

         // CN and CO are both refused, with the same code BEN_E00003. Any other status, such as PE
         // set by deletarConfirmado, proceeds.
         if("CN".equals(cbeVO.asString("STATUS"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00003", new Exception("Benefício já foi confirmado e já foram lançados eventos na movimentação"));
         }

         if("CO".equals(cbeVO.asString("STATUS"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00003", new Exception("Benefício já foi concluído e geração de financeiro jaá foi feita."));
         }

         Collection<DynamicVO> cmvColl = cmvDAO.find(" this.CODCBE = ? ", codcbe);

         FluidCreateVO movNeVO = null;

         for(DynamicVO cmvVO : cmvColl)
         {
            // Beneficiary-side movement: VLRMOV is the row's VLRBEN, and SEQUENCIA is the row's
            // own sequence.
            movNeVO = movDAO.create();
            movNeVO.set("REFERENCIA", cbeVO.getProperty("REFERENCIA"));
            movNeVO.set("CODEMP", cmvVO.getProperty("CODEMP"));
            movNeVO.set("CODFUNC", cmvVO.getProperty("CODFUNC"));
            movNeVO.set("TIPMOV", "M");
            if("S".equals(cmvVO.asString("MANUAL"))) {
               movNeVO.set("CODEVENTO", cmvVO.getProperty("CODEVENTO"));
               // Before the new movement is saved, any movement from another origin that already
               // holds the same company, employee, reference, type, event and sequence is moved to
               // a new sequence. This keeps the saved movement from colliding with it.
               processaMovimentosExistentes(jdbc, cmvVO.getProperty("CODEMP"), cmvVO.getProperty("CODFUNC"),
                       cbeVO.getProperty("REFERENCIA"), "M", cmvVO.getProperty("CODEVENTO"), cmvVO.getProperty("SEQUENCIA"));
            }
            else {
               movNeVO.set("CODEVENTO", benVO.getProperty("CODEVENTO"));
               processaMovimentosExistentes(jdbc, cmvVO.getProperty("CODEMP"), cmvVO.getProperty("CODFUNC"),
                       cbeVO.getProperty("REFERENCIA"), "M", benVO.getProperty("CODEVENTO"), cmvVO.getProperty("SEQUENCIA"));
            }
            movNeVO.set("SEQUENCIA", cmvVO.getProperty("SEQUENCIA"));
            movNeVO.set("CODCBE", cmvVO.getProperty("CODCBE"));
            movNeVO.set("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
            movNeVO.set("UNIDADE", eveVO.getProperty("UNIDADE"));
            movNeVO.set("VLRMOV", cmvVO.getProperty("VLRBEN"));
            movNeVO.set("ORIGEM", "B");
            // The beneficiary movement is saved only when its event is set: the row's CODEVENTO
            // for manual rows, the benefit's otherwise. Without an event, nothing is posted for
            // the beneficiary side.
            if("S".equals(cmvVO.asString("MANUAL"))) {
               if(cmvVO.getProperty("CODEVENTO") != null) {
                  movNeVO.save();
               }
            }
            else {
               if(benVO.getProperty("CODEVENTO") != null) {
                  movNeVO.save();
               }
            }

            // Employer-side movement on CODEVENTOEMP, with VLRMOV taken from VLREMP. It is saved
            // for every row, with no event check.
            movNeVO = movDAO.create();
            movNeVO.set("REFERENCIA", cbeVO.getProperty("REFERENCIA"));
            movNeVO.set("CODEMP", cmvVO.getProperty("CODEMP"));
            movNeVO.set("CODFUNC", cmvVO.getProperty("CODFUNC"));
            movNeVO.set("TIPMOV", "M");
            movNeVO.set("CODEVENTO", benVO.getProperty("CODEVENTOEMP"));
            // Manual rows post the employer movement at sequence 1 instead of the row's own
            // sequence. deletarConfirmado deletes it at that same sequence.
            if("S".equals(cmvVO.asString("MANUAL"))) {
               movNeVO.set("SEQUENCIA", BigDecimal.ONE);
               processaMovimentosExistentes(jdbc, cmvVO.getProperty("CODEMP"), cmvVO.getProperty("CODFUNC"),
                       cbeVO.getProperty("REFERENCIA"), "M", benVO.getProperty("CODEVENTOEMP"), BigDecimal.ONE);
            }
            else {
               movNeVO.set("SEQUENCIA", cmvVO.getProperty("SEQUENCIA"));
               processaMovimentosExistentes(jdbc, cmvVO.getProperty("CODEMP"), cmvVO.getProperty("CODFUNC"),
                       cbeVO.getProperty("REFERENCIA"), "M", benVO.getProperty("CODEVENTOEMP"), cmvVO.getProperty("SEQUENCIA"));
            }
            movNeVO.set("CODCBE", cmvVO.getProperty("CODCBE"));
            movNeVO.set("TIPEVENTO", eveEmpVO.getProperty("TIPEVENTO"));
            movNeVO.set("UNIDADE", eveEmpVO.getProperty("UNIDADE"));
            movNeVO.set("VLRMOV", cmvVO.getProperty("VLREMP"));
            movNeVO.set("ORIGEM", "B");

            movNeVO.save();
         }

         // Atualiza o status da Central de benefícios para Confirmado
         FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdate(cbeVO).set("STATUS", "CN");
         // STATUS CN is set only after every row's movements were saved. Any failure rolls back
         // both the movements and the status.
         cbeUpVO.update();
      }
      catch (Exception e)
      {
         throwExceptionRollingBack(e);
      }
      finally
      {
         JapeSession.close(hnd);
      }
   }

   /**
    * Frees a TFPMOV key for a movement about to be posted with ORIGEM B. If a row from another
    * origin, including a null origin, holds the key, its SEQUENCIA becomes one more than the
    * highest sequence of that company, employee, reference, type and event across all origins.
    * Example: with sequences 0 and 3 present and a non-B row at 0, that row moves to 4 and 0
    * becomes free.
    */
   private void processaMovimentosExistentes(JdbcWrapper jdbc, Object codEmp, Object codFunc, Object ref, Object tipMov, Object codEvento, Object seq) throws Exception {

      NativeSql sql = null;
      ResultSet rs = null;
      NativeSql updateSql = null;


      try {
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT 1");
         sql.appendSql("  FROM TFPMOV");
         sql.appendSql(" WHERE     CODEMP = :CODEMP");
         sql.appendSql("       AND CODFUNC = :CODFUNC");
         sql.appendSql("       AND REFERENCIA = :REFERENCIA");
         sql.appendSql("       AND TIPMOV = :TIPMOV");
         sql.appendSql("       AND CODEVENTO = :CODEVENTO");
         sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");
         // In SQL, ORIGEM <> 'B' alone would skip null origins, so IS NULL is tested explicitly.
         // The UPDATE below repeats the same condition.
         sql.appendSql("       AND (ORIGEM <> 'B' OR ORIGEM IS NULL)");

         sql.setNamedParameter("CODEMP", codEmp);
         sql.setNamedParameter("CODFUNC", codFunc);
         sql.setNamedParameter("REFERENCIA", ref);
         sql.setNamedParameter("TIPMOV", tipMov);
         sql.setNamedParameter("CODEVENTO", codEvento);
         sql.setNamedParameter("SEQUENCIA", seq);

         rs = sql.executeQuery();

         if(codFunc.equals(new BigDecimal(717))){
            System.out.println("aa");
         }

         // Only the existence of a row matters here; the selected constant is never read.
         if(rs.next()) {
            updateSql = new NativeSql(jdbc);
            updateSql.appendSql("UPDATE TFPMOV");
            updateSql.appendSql("   SET SEQUENCIA =");
            updateSql.appendSql("            (SELECT MAX (SEQUENCIA)");
            updateSql.appendSql("               FROM TFPMOV");
            updateSql.appendSql("              WHERE     CODEMP = :CODEMP");
            updateSql.appendSql("                    AND CODFUNC = :CODFUNC");
            updateSql.appendSql("                    AND REFERENCIA = :REFERENCIA");
            updateSql.appendSql("                    AND TIPMOV = :TIPMOV");
            updateSql.appendSql("                    AND CODEVENTO = :CODEVENTO)");
            updateSql.appendSql("          + 1");
            updateSql.appendSql(" WHERE     CODEMP = :CODEMP");
            updateSql.appendSql("       AND CODFUNC = :CODFUNC");
            updateSql.appendSql("       AND REFERENCIA = :REFERENCIA");
            updateSql.appendSql("       AND TIPMOV = :TIPMOV");
            updateSql.appendSql("       AND CODEVENTO = :CODEVENTO");
            updateSql.appendSql("       AND SEQUENCIA = :SEQUENCIA");
            updateSql.appendSql("       AND (ORIGEM <> 'B' OR ORIGEM IS NULL)");

            updateSql.setNamedParameter("CODEMP", codEmp);
            updateSql.setNamedParameter("CODFUNC", codFunc);
            updateSql.setNamedParameter("REFERENCIA", ref);
            updateSql.setNamedParameter("TIPMOV", tipMov);
            updateSql.setNamedParameter("CODEVENTO", codEvento);
            updateSql.setNamedParameter("SEQUENCIA", seq);


            updateSql.executeUpdate();
         }
      }
      catch (Exception e) {
         throw e;
      }
      finally
      {
         // The statements are released in finally whether or not the update ran. Closing rs sits
         // in its own try, so any failure there, including rs never having been assigned, is
         // swallowed.
         NativeSql.releaseResources(sql);
         sql = null;
         NativeSql.releaseResources(updateSql);
         updateSql = null;
         try
         {
            rs.close();
            rs = null;
         }
         catch (Exception e2)
         {
            rs = null;
         }
      }
   }
   
   private void checaLancamentosFuncionario(JdbcWrapper jdbc, Object codEmp, Object codFunc, Object codBce, Object seq, Object CodEvento){
      
      NativeSql sql = null;
      ResultSet rs = null;
      try
      {
         sql = new NativeSql(jdbc);     
         sql.appendSql("SELECT COUNT (1)");
         sql.appendSql("  FROM TFPCMV");
         sql.appendSql(" WHERE     CODEMP = :CODEMP");
         sql.appendSql("       AND CODFUNC = :CODFUNC");
         sql.appendSql("       AND CODCBE = :CODCBE");
         sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");
         sql.appendSql("       AND CODEVENTO = :CODEVENTO");
         
         sql.setNamedParameter("CODEMP", codEmp);
         sql.setNamedParameter("CODFUNC",codFunc);
         sql.setNamedParameter("CODBCE",codBce);
         sql.setNamedParameter("SEQUENCIA",codEmp);         
         
         rs = sql.executeQuery();
         if(rs.next()){
            if(rs.getInt(1) > 1){
               throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00020", new Exception("Não foi possível realizar o lançamento na folha pois existem funcionários com mais de um lançamento de benefício para si. Para realizar o lançamento insira apenas uma linha ao beneficiário com o valor das linhas extras somado no campo 'Valor Extra Beneficiário'."));
            }
         }         
      }
      catch(Exception e){
      }
   }

   /**
    * Closes the cycle. It creates the financial title for the central's closing value, adds a
    * second title when the difference is negative, writes an optional apportionment row, and sets
    * STATUS to CO.
    */
   public void concluir(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codcbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");
      
      SessionHandle hnd = null;

      try
      {
         hnd = JapeSession.open();
         JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
         JapeWrapper finDAO = JapeFactory.dao("Financeiro");
         JapeWrapper benDAO = JapeFactory.dao("Beneficio");

         DynamicVO cbeVO = cbeDAO.findByPK(codcbe);

         // Only CO is refused here; a central still in PE or CN passes this check.
         if("CO".equals(cbeVO.asString("STATUS"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00003", new Exception("Benefício já foi concluído e geração de financeiro já foi feita."));
         }

         DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));

         // A positive difference above 0.1 blocks completion: VLRDIF 0.15 is refused with
         // BEN_E00004, while 0.10 or any negative value proceeds. A null VLRDIF counts as zero.
         if(BigDecimal.valueOf(0.1).compareTo(cbeVO.asBigDecimalOrZero("VLRDIF")) < 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "BEN_E00004", new MGEModelException("Valor da diferença maior que 0,10. Favor verificar."));
         }

         FluidCreateVO finVO = finDAO.create();


         // Cost center resolution: the benefit's CODCENCUS; failing that, the CODCENCUS of its
         // CODEVENTO event in TFPEVE; failing that, zero when the lookup gives null or throws. If
         // the benefit has neither CODCENCUS nor CODEVENTO, the value stays null.
         BigDecimal codCenCus = null;
         try{
            // The cast sits in a try, so a property that is not a BigDecimal becomes null instead
            // of failing the service.
            codCenCus = (BigDecimal) benVO.getProperty("CODCENCUS");
         }catch(Exception e){
            codCenCus = null;
         }

         BigDecimal codEve = null;
         try{
            codEve = (BigDecimal)  benVO.getProperty("CODEVENTO");
         }catch(Exception e){
            codEve = null;
         }
         if(codCenCus == null && codEve != null){
            try{
               codCenCus = getCodCenCusFromTFPEVE(codEve);
               if(codCenCus == null) {
                  codCenCus = BigDecimal.ZERO;
               }
            }catch(Exception e){
               codCenCus = BigDecimal.ZERO;
            }
         }

         // The title is dated now, marked PROVISAO N, with RECDESP -1. Most other codes come from
         // the benefit; NUMNOTA, DTVENC and CODCBE come from the central, and VLRDESDOB is the
         // central's VLRFECHAMENTO as last stored by calcular.
         finVO.set("DTENTSAI", TimeUtils.getNow());
         finVO.set("DTNEG", TimeUtils.getNow());
         finVO.set("RECDESP", BigDecimal.ONE.negate());
         finVO.set("PROVISAO", "N");
         finVO.set("CODPARC", benVO.getProperty("CODPARC"));
         finVO.set("CODEMP", benVO.getProperty("CODEMP")); 
         finVO.set("CODCTABCOINT", benVO.getProperty("CODCTABCOINT")); 
         finVO.set("CODBCO", benVO.getProperty("CODBCO"));
         finVO.set("CODPROJ", benVO.getProperty("CODPROJ"));
         finVO.set("CODTIPTIT", benVO.getProperty("CODTIPTIT"));
         finVO.set("CODNAT", benVO.getProperty("CODNAT"));
         finVO.set("CODTIPOPER", benVO.getProperty("CODTIPOPER")); 
         finVO.set("CODCENCUS", codCenCus);
         finVO.set("NUMNOTA", cbeVO.getProperty("NUMNOTA"));
         finVO.set("VLRDESDOB", cbeVO.getProperty("VLRFECHAMENTO"));
         finVO.set("DTVENC", cbeVO.getProperty("DTVENC"));
         finVO.set("CODCBE",cbeVO.getProperty("CODCBE"));
       
      
         
         // save returns the stored VO. It carries the NUFIN used by the clone and by the
         // apportionment.
         DynamicVO finCreatedVO = finVO.save();
        
         
         // A difference below -0.1 creates a second title cloned from the first. NUFIN is cleared
         // so a new key is assigned, the amount is the absolute difference, and the cost center
         // comes from CODCENCUSDIF. VLRDIF -2.30 gives a second title of 2.30; -0.10 creates none.
         if(BigDecimal.valueOf(-0.1).compareTo(cbeVO.asBigDecimalOrZero("VLRDIF")) > 0) {
            DynamicVO finDifVO = finCreatedVO.buildClone();
            finDifVO.setProperty("NUFIN", null);
            finDifVO.setProperty("VLRDESDOB", cbeVO.asBigDecimalOrZero("VLRDIF").abs());
            finDifVO.setProperty("CODCENCUS", benVO.getProperty("CODCENCUSDIF"));

           // The clone is created through the entity facade under the financial DAO's entity name,
           // not through a FluidCreateVO.
           EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
           dwf.createEntity(finDAO.getEntityName(), (EntityVO) finDifVO);
         }
         
       //Chamar o método de rateio
         Integer codConfig = 0;
         // The integration configuration is read with code 0. When TFPFIN has no such row the
         // result is null, and no apportionment is written.
         JsonObject configIntegracao = getConfigIntegracaoParaRateio(codConfig);
         if (configIntegracao != null) {
            // The NUFIN added is that of the main title, not the difference clone, so fazerRateio
            // links the apportionment to the main title.
            configIntegracao.addProperty("NUFIN", finCreatedVO.asBigDecimal("NUFIN"));
         }
         
         if (configIntegracao != null) {	        
	         fazerRateio(configIntegracao);
         }
         
         // Atualiza o status da Central de benefícios para Concluído
         FluidUpdateVO cbeUpVO = (FluidUpdateVO) cbeDAO.prepareToUpdate(cbeVO).set("STATUS", "CO");
         // The status change is the last step, so a failure creating the titles or the
         // apportionment leaves the central's status unchanged after rollback.
         cbeUpVO.update();
      }
      catch (Exception e)
      {
         throwExceptionRollingBack(e);
      }
      finally
      {
         JapeSession.close(hnd);
      }
   }
   
   /**
    * Inserts one TGFRAT row that assigns 100 percent of the title given by NUFIN to the configured
    * nature, cost center and project. It uses ORIGEM F and the current time as DTALTER. Values
    * other than NUFIN are read from the JSON as text.
    */
   private void fazerRateio(JsonObject configIntegracao) throws Exception {
		
		// Opens a nested JapeSession and calls JdbcWrapperFolha.openSession on the facade's JDBC
		// wrapper before the statement is built. Both are closed in finally, and a failure closing
		// the JDBC session is only printed.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlInsertRateio = null;
		
		try {
			 // Abre sessão
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         // Abre sessão
         JdbcWrapperFolha.openSession(jdbc);
         // Cria o NativeSql
         sqlInsertRateio = new NativeSql(jdbc);
         // INSERT ---------------------------------------------------------------------------
         sqlInsertRateio.appendSql("INSERT INTO TGFRAT");
         sqlInsertRateio.appendSql(" (NUFIN, ORIGEM, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, DTALTER)");
         sqlInsertRateio.appendSql(" VALUES (");
         sqlInsertRateio.appendSql(":NUFIN");
         sqlInsertRateio.appendSql(", :ORIGEM, :CODNAT, :CODCENCUS, :CODPROJ, :PERCRATEIO, :DTALTER)");

         sqlInsertRateio.setNamedParameter("ORIGEM", "F");  
         sqlInsertRateio.setNamedParameter("NUFIN", JsonUtils.getBigDecimal(configIntegracao, "NUFIN"));
         sqlInsertRateio.setNamedParameter("CODNAT", JsonUtils.getString(configIntegracao, "CODNAT"));
         sqlInsertRateio.setNamedParameter("CODCENCUS", JsonUtils.getString(configIntegracao, "CODCENCUS"));
         sqlInsertRateio.setNamedParameter("CODPROJ", JsonUtils.getString(configIntegracao, "CODPROJ"));
         sqlInsertRateio.setNamedParameter("PERCRATEIO", BigDecimal.valueOf(100));  
         sqlInsertRateio.setNamedParameter("DTALTER", TimeUtils.getNow());
         
         sqlInsertRateio.executeUpdate();
        
		}  catch (Exception e) {
		   throw e;
		}
		finally {
		   if (sqlInsertRateio != null) {
		      NativeSql.releaseResources(sqlInsertRateio);
		      sqlInsertRateio = null;
		   }
		   try {
		      // Fecha sessão
		      JdbcWrapper.closeSession(jdbc);
		   } catch (Exception e2) {
		      e2.printStackTrace();
		   }
		   JapeSession.close(hnd);
		}
				
	}
   
   /**
    * Reads one TFPFIN configuration row by CODTFPFIN into a JSON object of text properties. It
    * uses its own Jape and JDBC sessions and returns null when the row does not exist, which
    * concluir takes as "no apportionment".
    */
   private JsonObject getConfigIntegracaoParaRateio(Integer codConfig) throws Exception {
      
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resConfig = null;
		JsonObject configIntegracao = null;			


		try {
	      // Abre sessão
	      hnd = JapeSession.open();
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfFacade.getJdbcWrapper();
	      // Abre sessão
	      JdbcWrapperFolha.openSession(jdbc);
	      // Cria o NativeSql
	      sql = new NativeSql(jdbc);
	      // SELECT -----------------------------------------------------------------------
	      sql.appendSql("SELECT HISTORICO, CODNAT, CODTIPOPER, CODPROJ, CODTIPTIT, CODCTABCOINT, CODCENCUS, CODPARC");
	      sql.appendSql(" FROM TFPFIN WHERE CODTFPFIN = :CODTFPFIN");

			sql.setNamedParameter("CODTFPFIN", codConfig);
			
			resConfig = sql.executeQuery();
			
			// Only the first matching row is read; the JSON object is created only when that row
			// exists.
			if (resConfig.next()) {				
				configIntegracao = new JsonObject();
				
				configIntegracao.addProperty("HISTORICO", resConfig.getString("HISTORICO"));
				configIntegracao.addProperty("CODNAT", resConfig.getString("CODNAT"));
				configIntegracao.addProperty("CODTIPOPER", resConfig.getString("CODTIPOPER"));
				configIntegracao.addProperty("CODPROJ", resConfig.getString("CODPROJ"));
				configIntegracao.addProperty("CODTIPTIT", resConfig.getString("CODTIPTIT"));
				configIntegracao.addProperty("CODCTABCOINT", resConfig.getString("CODCTABCOINT"));
				configIntegracao.addProperty("CODCENCUS", resConfig.getString("CODCENCUS"));
				configIntegracao.addProperty("CODPARC", resConfig.getString("CODPARC"));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			// Cleanup order is result set, statement, JDBC session, Jape session. Failures closing
			// the result set or the JDBC session are printed and ignored, so the later steps still
			// run.
			try {
				if (resConfig != null) {
					resConfig.close();
					resConfig = null;
				}
			} catch (Exception e2) {
				resConfig = null;
				e2.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);
		}
		
		return configIntegracao;
	}
   
   /**
    * Looks up the cost center of one payroll event in TFPEVE with its own Jape and JDBC sessions.
    * Returns null when the event has no row or its CODCENCUS is null.
    */
   private BigDecimal getCodCenCusFromTFPEVE(BigDecimal codEve) throws Exception{
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      String query = "SELECT CODCENCUS FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";
      NativeSql sql = null;
      ResultSet rs = null;
      
      BigDecimal codCenCus = null;
      
      try{        
         
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);
         sql = new NativeSql(jdbc);
         sql.appendSql(query);
         sql.setNamedParameter("CODEVENTO", codEve);
         rs = sql.executeQuery();
         if(rs.next()){
           codCenCus = rs.getBigDecimal("CODCENCUS");
         }
      }catch(Exception e){
         throw e;
      }finally{
         try{
            if(rs != null){
               rs.close();
               rs=null;
            }
         }catch(Exception e){
            rs = null;
            e.printStackTrace();
         }
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql =null;
         }
         try{
            JdbcWrapper.closeSession(jdbc);
         }catch(Exception e){
            e.printStackTrace();
         }
         JapeSession.close(hnd);
      }
      return codCenCus;
   }

   /**
    * Rebuilds a central's automatic beneficiaries from the benefit's current enrollments:
    * employees from TFPFBE with sequence 0 and dependents from TFPDFB with their own sequence,
    * both filtered by the central's CODBEN. Rows with MANUAL S or G are kept; the others are
    * deleted, and one MANUAL N row is inserted per enrollment.
    */
   public void vincular(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codcbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");
      
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql nsql = null;
      ResultSet rset = null;

      try
      {
         hnd = JapeSession.open();
         EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
         jdbc = dwf.getJdbcWrapper();

         nsql = new NativeSql(jdbc);
         nsql.appendSql(" SELECT  ");
         nsql.appendSql(" \tCODEMP, ");
         nsql.appendSql(" \tCODFUNC, ");
         nsql.appendSql(" \tSEQUENCIA ");
         nsql.appendSql(" FROM ( ");
         nsql.appendSql(" SELECT  ");
         nsql.appendSql("   CODFUNC, ");
         nsql.appendSql("   CODEMP, ");
         nsql.appendSql("   CODBEN, ");
         nsql.appendSql("   0 SEQUENCIA ");
         nsql.appendSql(" FROM TFPFBE ");
         nsql.appendSql(" UNION ALL ");
         nsql.appendSql(" SELECT  ");
         nsql.appendSql("   CODFUNC, ");
         nsql.appendSql("   CODEMP, ");
         nsql.appendSql("   CODBEN, ");
         nsql.appendSql("   SEQUENCIA ");
         // The union tags employees with SEQUENCIA 0. The rest of the bean treats 0 as the
         // employee's own row and values above 0 as dependents.
         nsql.appendSql(" FROM TFPDFB)B ");
         nsql.appendSql(" WHERE CODBEN = ? ");

         JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
         DynamicVO cbeVO = cbeDAO.findByPK(codcbe);
         nsql.addParameter(cbeVO.getProperty("CODBEN"));

         // The query runs before the delete, but it reads only enrollment tables, so the delete on
         // TFPCMV does not change its result.
         rset = nsql.executeQuery();

         JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
         // In SQL, MANUAL NOT IN ('S','G') is not true for a null MANUAL, so rows with a null
         // MANUAL are kept as well. A kept row and a newly inserted row can therefore exist for
         // the same employee and sequence.
         cmvDAO.deleteByCriteria(" CODCBE = ? AND MANUAL NOT IN ('S','G')", codcbe);

         FluidCreateVO cmvVO = null;

         while(rset.next())
         {
            insereCmv(jdbc, rset.getBigDecimal("CODEMP"), rset.getBigDecimal("CODFUNC"), rset.getBigDecimal("SEQUENCIA"), codcbe);
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
         throwExceptionRollingBack(e);
      } finally{
         if(rset != null){
            rset.close();
         }
         NativeSql.releaseResources(nsql);
         //Close Session
         JdbcWrapper.closeSession(jdbc);
         //Close Session Wrapper
         JapeSession.close(hnd);
      }
   }

   /**
    * Inserts one automatic beneficiary row with MANUAL N. CODCMV is computed by getProximoCodCmv
    * on the same JDBC wrapper just before the insert, so consecutive calls from vincular see the
    * previous insert and get consecutive codes: 121 then 122 when the highest code was 120.
    */
   private void insereCmv(JdbcWrapper jdbc, BigDecimal codemp, BigDecimal codfunc, BigDecimal sequencia, BigDecimal codcbe) throws Exception {
      NativeSql sql = null;

      try {
         sql = new NativeSql(jdbc);
         sql.appendSql(" INSERT INTO TFPCMV (CODCMV, CODEMP, CODFUNC, SEQUENCIA, MANUAL, CODCBE) ");
         sql.appendSql(" \tVALUES (:CODCMV, :CODEMP, :CODFUNC, :SEQUENCIA, :MANUAL, :CODCBE) ");
         sql.setNamedParameter("CODCMV", getProximoCodCmv(jdbc));
         sql.setNamedParameter("CODEMP", codemp);
         sql.setNamedParameter("CODFUNC", codfunc);
         sql.setNamedParameter("SEQUENCIA", sequencia);
         sql.setNamedParameter("MANUAL", "N");
         sql.setNamedParameter("CODCBE", codcbe);

         sql.executeUpdate();
      } catch (Exception e) {
         throw e;
      } finally {
         NativeSql.releaseResources(sql);
         sql = null;
      }
   }

   /**
    * Adds one manual beneficiary row (MANUAL S) from XML attributes, plus optional additional
    * fields from the JSON body. The row is saved only if no TFPCMV row already has the same
    * company, employee, central, sequence and event. Otherwise the response carries incluido N; on
    * a successful save the response is an empty JSON object.
    */
   public void incluirManual(ServiceContext ctx) throws Exception
   {
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
      BigDecimal codCbe = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codcbe");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codemp");
      BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(params,"codfunc");
      BigDecimal codEvento;
   
      JsonObject resultJson = new JsonObject();
      
      try
      {
         // An absent or unreadable codevento becomes null instead of failing the request; vlrben
         // below follows the same rule.
         codEvento = XMLUtils.getAttributeAsBigDecimal(params,"codevento");
      }
      catch (Exception e1)
      {
         codEvento = null;
      }
      BigDecimal vlrBen;
      try
      {
         vlrBen = XMLUtils.getAttributeAsBigDecimal(params,"vlrben");
      }
      catch (Exception e1)
      {
         vlrBen = null;
      }
      
      JsonArray adFields = null;
      // Missing adFields, or a body that cannot be read as JSON, leaves adFields null and skips
      // the additional fields.
      try{
         adFields = ctx.getJsonRequestBody().getAsJsonArray("adFields");
      }catch(Exception e){
      }
      
      // Optional numeric attributes default to zero when they are missing, empty or the literal
      // text null. For example, an absent sequencia gives 0, the sequence used for the employee's
      // own row.
      BigDecimal sequencia = BigDecimal.ZERO;
      String retorno = XMLUtils.getAttributeAsString(params, "sequencia");
      if(!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
         sequencia = XMLUtils.getAttributeAsBigDecimal(params,"sequencia");
      }
      
      BigDecimal vlrExtraBen = BigDecimal.ZERO;
      retorno = XMLUtils.getAttributeAsString(params, "vlrextraben");
      if(!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
         vlrExtraBen = XMLUtils.getAttributeAsBigDecimal(params,"vlrextraben");
      }
      
      BigDecimal vlrExtraEmp = BigDecimal.ZERO;
      retorno = XMLUtils.getAttributeAsString(params, "vlrextraemp");
      if(!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
         vlrExtraEmp = XMLUtils.getAttributeAsBigDecimal(params,"vlrextraemp");
      }
      
      BigDecimal qtdIte = BigDecimal.ZERO;
      retorno = XMLUtils.getAttributeAsString(params, "qtdite");
      if(!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
         qtdIte = XMLUtils.getAttributeAsBigDecimal(params,"qtdite");
      }

      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;

      try
      {
         hnd = JapeSession.open();
         EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
         jdbc = dwf.getJdbcWrapper();

         JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");

         // The code is the highest CODCMV plus one, taken on the same JDBC wrapper before the VO
         // is created.
         BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc));

         FluidCreateVO cmvVO = null;
         cmvVO = cmvDAO.create();
         cmvVO.set("CODCMV", codCmv);
         cmvVO.set("CODCBE", codCbe);
         cmvVO.set("CODEMP", codEmp);
         cmvVO.set("CODFUNC", codFunc);
         cmvVO.set("CODEVENTO", codEvento);
         cmvVO.set("SEQUENCIA", sequencia);
         cmvVO.set("MANUAL", "S");
         // Manual rows start with VLREMP zero. calcular later adds their VLRBEN and VLREMP to the
         // totals without evaluating formulas.
         cmvVO.set("VLREMP", BigDecimal.ZERO);
         cmvVO.set("VLRBEN", vlrBen);
         cmvVO.set("VLREXTRABEN", vlrExtraBen);
         cmvVO.set("VLREXTRAEMP", vlrExtraEmp);
         cmvVO.set("QTDITE", qtdIte);
         
         //bloco para incluir os dados anexos ao salvar
         if(adFields != null){
            for(JsonElement je : adFields){
               JsonObject field = je.getAsJsonObject();
               String type = JsonUtils.getString(field,"type");
               String name = JsonUtils.getString(field,"name");
         
               // Field types follow getColunasAdicionais: number is bound as BigDecimal, D as a
               // date parsed from text (skipped when empty), and any other type as text. Each
               // entry must have a type, since equals is called on it.
               if(type.equals("number")){
                  cmvVO.set(name,JsonUtils.getBigDecimal(field,"value"));
               }else if(type.equals("D")){
                  if(!"".equals(JsonUtils.getString(field,"value"))){
                     cmvVO.set(name, new Date(TimeUtils.toDate(JsonUtils.getString(field,"value"))));
                  }
               }else{
                  cmvVO.set(name,JsonUtils.getString(field,"value"));
               }
            }
         }
         // The duplicate check runs in its own session after the VO has been filled. When a
         // duplicate exists, the filled VO is dropped without being saved.
         boolean exist = existeBeneficiario(codEmp, codFunc, codCbe, sequencia, codEvento);
         if(!exist){
            cmvVO.save();
         }else{
            String incluido = "N";  
            resultJson = FolhaReturnObject.createSuccessReturnObject("incluido",incluido);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throwExceptionRollingBack(e);
      }
      finally
      {
         // The response is set in finally, so it is written whether or not
         // throwExceptionRollingBack was reached.
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
         ctx.setJsonResponse(resultJson);
      }
   }
   
   /**
    * Checks for a TFPCMV row with the same company, employee, central, sequence and event, using
    * its own Jape and JDBC sessions, which are closed in finally.
    */
   private boolean existeBeneficiario(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCbe, BigDecimal sequencia, BigDecimal codEvento) throws Exception{
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql sql = null;
      ResultSet res = null;
      try{
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT CODEMP, CODFUNC, CODCBE, SEQUENCIA ");
         sql.appendSql("FROM TFPCMV ");
         sql.appendSql("WHERE CODEMP = :CODEMP AND ");
         sql.appendSql("CODFUNC = :CODFUNC AND ");
         sql.appendSql("CODCBE = :CODCBE AND ");
         // A null event is matched with IS NULL and binds no CODEVENTO parameter, because = with a
         // null value never matches in SQL.
         sql.appendSql(codEvento == null ? "CODEVENTO IS NULL AND " : "CODEVENTO = :CODEVENTO AND ");
         sql.appendSql("SEQUENCIA = :SEQUENCIA");
         sql.setNamedParameter("CODEMP", codEmp);
         sql.setNamedParameter("CODCBE", codCbe);
         sql.setNamedParameter("CODFUNC", codFunc);
         sql.setNamedParameter("SEQUENCIA", sequencia);
         if(codEvento != null){
            sql.setNamedParameter("CODEVENTO", codEvento);
         }
         res = sql.executeQuery();
         if(!res.next()){
            return false;
         }else{
            // The first selected column is CODEMP. The row counts as existing only when that
            // column reads as non-empty text.
            String aux = res.getString(1);
            if(aux == null || "".equals(aux)){
               return false;
            }else{
               return true;
            }
         }
      }catch(Exception e){
         throw e;
      }finally{
         try{
            if(res != null){
               res.close();
               res = null;
            }
         }catch(Exception e){
            res = null;
            e.printStackTrace();
         }
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         try{
            JdbcWrapper.closeSession(jdbc);
         }catch(Exception e){
            e.printStackTrace();
         }
         JapeSession.close(hnd);
      }
   }

   /**
    * The next CODCMV is MAX plus one. On an empty table MAX yields one row holding null, getInt
    * returns 0 and the code is 1. The BEN_E00005 branch runs only if the query returns no row at
    * all.
    */
   private Integer getProximoCodCmv(JdbcWrapper jdbc) throws Exception
   {
      ResultSet rset = null;
      NativeSql nsql = new NativeSql(jdbc);
      nsql.appendSql("SELECT MAX(CODCMV) FROM TFPCMV");
      rset = nsql.executeQuery();
      if (rset.next())
      {
         Integer proximoCodigo = rset.getInt(1)+ 1;
         rset.close();
         return proximoCodigo;
      }
      else
      {
         throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00005", new Exception("Não foi possível obter o próximo número de lançamento."));
      }
   }

   /**
    * Same MAX plus one rule for CODCBE, with 1 as the fallback when no row is returned. An empty
    * table also yields 1, through getInt's 0.
    */
   private Integer getProximoCodCbe(JdbcWrapper jdbc) throws Exception
   {
      ResultSet rset = null;
      NativeSql nsql = new NativeSql(jdbc);
      nsql.appendSql("SELECT MAX(CODCBE) FROM TFPCBE");
      rset = nsql.executeQuery();
      Integer proximoCodigo;
      if (rset.next())
      {
         proximoCodigo = rset.getInt(1)+ 1;
         
      } else {
         proximoCodigo = 1;
      }
      rset.close();
      return proximoCodigo;
   }

   //EXECUÇÃO ----------------------------------------------------------------------------------
   private JsonArray getDependentes(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception {
      // Builds one JSON object per TFPDPD dependent of the employee, with dates as day/month/year
      // text. The two limit dates become null when absent, while DTNASC is always passed to the
      // formatter. getFloat and getInt return 0 for null columns.
      JsonArray result = new JsonArray();

      NativeSql sql = null;
      ResultSet res = null;
      try {
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT * FROM TFPDPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
         sql.setNamedParameter("CODFUNC", codFunc);
         sql.setNamedParameter("CODEMP", codEmp);

         res = sql.executeQuery();
         while (res.next()) {
            JsonObject json = new JsonObject();
            String dtLimitIrf = res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
            String dtLimitSalFam = res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));
            
            json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
            json.addProperty("cpf", res.getString("CPF"));
            json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
            json.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
            json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
            json.addProperty("sexo", res.getString("SEXO"));
            json.addProperty("dependIRF", res.getString("DEPENDIRF"));
            json.addProperty("nomeMae", res.getString("NOMEMAE"));
            json.addProperty("convenio", res.getString("CONVENIO"));
            json.addProperty("salFam", res.getString("SALFAM"));
            json.addProperty("pensionista", res.getString("PENSIONISTA"));
            json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
            json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
            json.addProperty("dtLimitIRF", dtLimitIrf);
            json.addProperty("dtLimitSalFam", dtLimitSalFam);
            json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));

            // enabled is true when SALFAM or DEPENDIRF is S.
            boolean salFam = res.getString("SALFAM").equals("S");
            boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

            json.addProperty("enabled", salFam || dpdIRF);
            json.addProperty("incapazTrab", res.getString("INCTRAB"));
            json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
            json.addProperty("adotivo", res.getString("ADOTIVO"));
            json.addProperty("decnascvivo", res.getString("DNV"));
            json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
            json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
            json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
            json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
            result.add(json);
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

      return result;
   }

   /**
    * JSON service that returns the dependents of CODFUNC and CODEMP under DEPS. Errors come back
    * as an exception object and mark the transaction rollback-only instead of being thrown.
    */
   public void getDependentes(ServiceContext ctx) throws Exception {
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         BigDecimal codFunc = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");
         BigDecimal codEmp = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");

         result = FolhaReturnObject.createSuccessReturnObject("DEPS", getDependentes(jdbc, codFunc, codEmp));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar dependentes.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         ctx.setJsonResponse(result);
         jdbc.closeSession();
         JapeSession.close(hnd);
      }
   }

   /**
    * Simulation. It selects employees of codEmp, optionally narrowed by department, position and
    * function, saves one LancamentoBeneficio record per matching row and returns the same data as
    * a tasks array. When vlrDependente is present it selects each dependent with SEQUENCIA above 0
    * instead of the employees alone.
    */
   public void simulacaoLancamento(ServiceContext ctx) throws Exception
   {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql nsql = null;


         // The request body is read before the try, so a body that is not valid JSON fails before
         // any session is opened.
         JsonObject requestBody = ctx.getJsonRequestBody();

         BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "nroUnico");
         BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "codBen");
         BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
         BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "codEvento");
         BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
         BigDecimal codCargo = JsonUtils.getBigDecimal(requestBody, "codCargo");
         BigDecimal codFuncao = JsonUtils.getBigDecimal(requestBody, "codFuncao");
         Timestamp dtRefEmp = JsonUtils.getTimestamp(requestBody, "dtRefEmp");
         BigDecimal vlrTitular = JsonUtils.getBigDecimal(requestBody, "vlrTitular");
         BigDecimal vlrDependente = JsonUtils.getBigDecimal(requestBody, "vlrDependente");


      try
      {
         // conexão
         hnd = JapeSession.open();
         EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
         ResultSet rset = null;
         JsonObject returnToMsg = new JsonObject();
         JsonObject result = new JsonObject();
         JsonObject task = new JsonObject();
         JsonArray funcionarioJsonLst = new JsonArray();

         jdbc = dwf.getJdbcWrapper();
         nsql = new NativeSql(jdbc);
         String nomeDepAux = "Não/Possui";
         // Join fragments are appended only for the filters present. The WHERE text that follows
         // each choice must list its placeholders in the same order as the addParameter calls.
         StringBuffer concatDepar = new StringBuffer();
         StringBuffer concatCargo = new StringBuffer();
         StringBuffer concatFunca = new StringBuffer();

         concatDepar.append(" INNER JOIN TFPDEP DEP ON(DEP.CODDEP = FUN.CODDEP) ");
         concatCargo.append(" INNER JOIN TFPCAR CAR ON(CAR.CODCARGO = FUN.CODCARGO) ");
         concatFunca.append(" INNER JOIN TFPFCO FCO ON(FCO.CODFUNCAO = FUN.CODFUNCAO) ");


         if(vlrDependente != null){
            nsql.appendSql(" SELECT * FROM TFPFUN FUN ");
            nsql.appendSql(" INNER JOIN TFPDPD DPD ON(DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC) ");
          
            // Each of the seven non-empty filter combinations has its own branch. With codDep and
            // codFuncao set and codCargo null, for example, the department and function joins are
            // added and three parameters follow: company, department, function. No filter at all
            // falls through to company only.
            if(codDep != null && codCargo == null && codFuncao == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ?");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
            } else if(codCargo != null && codDep == null && codFuncao == null) {

               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND CAR.CODCARGO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codCargo);
            } else if(codFuncao != null && codDep == null && codCargo == null) {

               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND FCO.CODFUNCAO = ? ");

               nsql.addParameter(codEmp);
               nsql.addParameter(codFuncao);
            } else if(codDep != null && codCargo != null && codFuncao == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codCargo);
            } else if(codDep != null && codFuncao != null && codCargo == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND FCO.CODFUNCAO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codFuncao);
            } else if(codCargo != null && codFuncao != null && codDep == null) {

               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codCargo);
               nsql.addParameter(codFuncao);
            } else if(codDep != null && codCargo != null && codFuncao != null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codCargo);
               nsql.addParameter(codFuncao);
            }else {

               nsql.appendSql(" WHERE DPD.SEQUENCIA > 0 AND FUN.CODEMP = ? ");
               nsql.addParameter(codEmp);
            }

            rset = nsql.executeQuery();

            // ok starts true and switches to false once any record is saved, so ok true in the
            // response means no row matched.
            returnToMsg.addProperty("ok", true);
            while(rset.next())
            {
               JapeWrapper lbeDAO = JapeFactory.dao("LancamentoBeneficio");
               FluidCreateVO lbeVO = null;
               lbeVO = lbeDAO.create();

               // Only this branch replaces a null vlrTitular with zero, and once replaced it stays
               // zero for the remaining rows.
               if(vlrTitular == null){
                  vlrTitular = new BigDecimal(0);
               }

               // CODFUNC, SEQUENCIA, NOMEDEPEND and SITUACAO are read from the joined employee and
               // dependent row. Benefit, central, filters, event, values and date come from the
               // request.
               lbeVO.set("CODFUNC", new BigDecimal(rset.getLong("CODFUNC")));
               lbeVO.set("CODBEN",codBen);
               lbeVO.set("CODCBE",codCbe);
               lbeVO.set("CODEMP", codEmp);
               lbeVO.set("CODDEP",codDep);
               lbeVO.set("CODCARGO", codCargo);
               lbeVO.set("CODFUNCAO", codFuncao);
               lbeVO.set("SEQUENCIA", new BigDecimal(rset.getLong("SEQUENCIA")));
               lbeVO.set("NOMEDEPEND", rset.getString("NOMEDEPEND"));
               lbeVO.set("SITUACAOFUNC",new BigDecimal(rset.getLong("SITUACAO")));
               lbeVO.set("CODEVENTO",codEvento);
               lbeVO.set("VLRTITULAR",vlrTitular);
               lbeVO.set("VLRDEPEN",vlrDependente);
               lbeVO.set("DTREFEMP",dtRefEmp);

               lbeVO.save();
               returnToMsg.addProperty("ok", false);
             
               // result is recreated per row but receives the same growing array, so after the
               // loop it holds every task. With no rows it has no tasks key.
               result = new JsonObject();
               task = new JsonObject();
               task.addProperty("codFunc", new BigDecimal(rset.getLong("CODFUNC")));
               task.addProperty("codBen", codBen);
               task.addProperty("codCbe", codCbe);
               task.addProperty("codEmp", codEmp);
               task.addProperty("codDep", codDep);
               task.addProperty("sequencia", new BigDecimal(0));
               task.addProperty("nomeDepend", rset.getString("NOMEDEPEND"));
               task.addProperty("codEvento", codEvento);
               task.addProperty("vlrTitular",vlrTitular);
               task.addProperty("vlrDepen", new BigDecimal(0));
               task.addProperty("dtRefEmp", toJsonFromTimestamp(dtRefEmp));
               funcionarioJsonLst.add(task);

               result.add("tasks", funcionarioJsonLst);
            }
         }else{
            // Employee-only branch: the same filter combinations without the dependent join or the
            // SEQUENCIA condition. Each record is saved with sequence 0 and the fixed name text
            // nomeDepAux.
            nsql.appendSql(" SELECT * FROM TFPFUN FUN");     

            if(codDep != null && codCargo == null && codFuncao == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
            } else if(codCargo != null && codDep == null && codFuncao == null) {

               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND CAR.CODCARGO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codCargo);
            } else if(codFuncao != null && codDep == null && codCargo == null) {

               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND FCO.CODFUNCAO = ? ");
               nsql.addParameter(codEmp);
               nsql.addParameter(codFuncao);
            } else if(codDep != null && codCargo != null && codFuncao == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ?");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codCargo);
            } else if(codDep != null && codFuncao != null && codCargo == null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND FCO.CODFUNCAO = ?");
               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codFuncao);
            } else if(codCargo != null && codFuncao != null && codDep == null) {

               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ?");
               nsql.addParameter(codEmp);
               nsql.addParameter(codCargo);
               nsql.addParameter(codFuncao);
            } else if(codDep != null && codCargo != null && codFuncao != null) {

               nsql.appendSql(new String(concatDepar));
               nsql.appendSql(new String(concatCargo));
               nsql.appendSql(new String(concatFunca));
               nsql.appendSql(" WHERE FUN.CODEMP = ? AND DEP.CODDEP = ? AND CAR.CODCARGO = ? AND FCO.CODFUNCAO = ?");

               nsql.addParameter(codEmp);
               nsql.addParameter(codDep);
               nsql.addParameter(codCargo);
               nsql.addParameter(codFuncao);
            }else {

               nsql.appendSql(" WHERE FUN.CODEMP = ? ");
               nsql.addParameter(codEmp);
            }

            rset = nsql.executeQuery();

            returnToMsg.addProperty("ok", true);
            while(rset.next())
            {
               JapeWrapper lbeDAO = JapeFactory.dao("LancamentoBeneficio");
               FluidCreateVO lbeVO = null;
               lbeVO = lbeDAO.create();

               lbeVO.set("CODFUNC", new BigDecimal(rset.getLong("CODFUNC")));
               lbeVO.set("CODBEN",codBen);
               lbeVO.set("CODCBE",codCbe);
               lbeVO.set("CODEMP", codEmp);
               lbeVO.set("CODDEP",codDep);
               lbeVO.set("CODCARGO", codCargo);
               lbeVO.set("CODFUNCAO", codFuncao);
               lbeVO.set("SEQUENCIA", new BigDecimal(0));
               lbeVO.set("NOMEDEPEND", nomeDepAux); 
               lbeVO.set("SITUACAOFUNC",new BigDecimal(rset.getLong("SITUACAO")));
               lbeVO.set("CODEVENTO",codEvento);
               lbeVO.set("VLRTITULAR",vlrTitular);
               lbeVO.set("VLRDEPEN",new BigDecimal(0));
               lbeVO.set("DTREFEMP",dtRefEmp);

               lbeVO.save();
               returnToMsg.addProperty("ok", false);
               result = new JsonObject();
               task = new JsonObject();
               task.addProperty("codFunc", new BigDecimal(rset.getLong("CODFUNC")));
               task.addProperty("codBen", codBen);
               task.addProperty("codCbe", codCbe);
               task.addProperty("codEmp", codEmp);
               task.addProperty("codDep", codDep);
               task.addProperty("codCargo", codCargo);
               task.addProperty("codFuncao", codFuncao);
               task.addProperty("sequencia", new BigDecimal(0));
               task.addProperty("nomeDepend", nomeDepAux);
               task.addProperty("codEvento", codEvento);
               task.addProperty("vlrTitular",vlrTitular);
               task.addProperty("vlrDepen", new BigDecimal(0));
               task.addProperty("dtRefEmp", toJsonFromTimestamp(dtRefEmp));
               funcionarioJsonLst.add(task);

               result.add("tasks", funcionarioJsonLst);

            }
         }
         // returnToMsg is attached after the loop in both branches, so it is present even when no
         // tasks were produced.
         result.add("returnToMsg", returnToMsg);

         if(result != null){
            System.out.println(result);
            ctx.setJsonResponse(result);
         }
      }
      catch (Exception e)
      {
         throwExceptionRollingBack(e);
      }
      finally
      {
         NativeSql.releaseResources(nsql);
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
      }
   }


   /**
    * Turns the selected simulation rows into beneficiary rows marked MANUAL G, which vincular
    * keeps when it rebuilds the automatic rows.
    */
   public void lancamentoSelecionados(ServiceContext ctx) throws Exception
   {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;


      try
      {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         // conexão
         JdbcWrapperFolha.openSession(jdbc);

         // LISTA COM VARIOS OBJETOS JSON - BASCIAMENTE COM LISTA DE OBJETOS
         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonArray dadosGrafico = requestBody.getAsJsonArray("_selecaoRegSimulacao");
         List<JsonObject> objsJson = JsonUtils.getJsonObjectList(dadosGrafico);
         
         for (JsonObject objJson : objsJson) {
            BigDecimal codFunc = JsonUtils.getBigDecimal(objJson, "CODFUNC");
            BigDecimal sequencia = JsonUtils.getBigDecimal(objJson, "SEQUENCIA");
            BigDecimal vlrTitular = JsonUtils.getBigDecimal(objJson, "VLRTITULAR");
            BigDecimal vlrDepen = JsonUtils.getBigDecimal(objJson, "VLRDEPEN");
            BigDecimal codCbe = JsonUtils.getBigDecimal(objJson, "CODCBE");
            BigDecimal codEmp = JsonUtils.getBigDecimal(objJson, "CODEMP");
            BigDecimal codEvento = JsonUtils.getBigDecimal(objJson, "CODEVENTO");

            // INSERT -> BASCIAMENTE ESTA INSERINDO EM TFPCMV
            JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
            // Each selected row gets its own MAX plus one code, computed after the previous row's
            // save on the same JDBC wrapper.
            BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc));

            FluidCreateVO cmvVO = null;
            cmvVO = cmvDAO.create();
            cmvVO.set("CODCMV", codCmv);
            cmvVO.set("CODCBE", codCbe);
            cmvVO.set("CODEMP", codEmp);
            cmvVO.set("CODFUNC", codFunc);
            cmvVO.set("CODEVENTO", codEvento);
            cmvVO.set("SEQUENCIA", sequencia);
            // VLRTITULAR is stored as VLREMP and VLRDEPEN as VLRBEN; the extras and the quantity
            // start at zero.
            cmvVO.set("MANUAL", "G");
            cmvVO.set("VLREMP", vlrTitular);
            cmvVO.set("VLRBEN", vlrDepen);
            cmvVO.set("VLREXTRABEN", BigDecimal.ZERO);
            cmvVO.set("VLREXTRAEMP", BigDecimal.ZERO);
            cmvVO.set("QTDITE", BigDecimal.ZERO);

            cmvVO.save();

         }
         
      }
      catch (Exception e)
      {
         // Calls SPBeanUtils directly with the same context that throwExceptionRollingBack passes.
         SPBeanUtils.throwExceptionRollingBack(e, context);
      }
      finally
      {
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
      }
   }

   /**
    * Deletes every simulation row of TFPLBE with CODLBE above 0, across all centrals at once.
    */
   public void cleanSimulacao(ServiceContext ctx) throws Exception
   {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql nsql = null;
      try
      {

         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         nsql = new NativeSql(jdbc);

         JdbcWrapperFolha.openSession(jdbc);

         nsql.appendSql(" DELETE FROM TFPLBE WHERE ");
         nsql.appendSql(" CODLBE > 0");
         nsql.executeUpdate();

      }
      catch (Exception e)
      {
         SPBeanUtils.throwExceptionRollingBack(e, context);
      }
      finally
      {
         NativeSql.releaseResources(nsql);
         JdbcWrapper.closeSession(jdbc);
         JapeSession.close(hnd);
      }
   }

   // TELA DE BENEFÍCIO - FOLHA

   //SERVICES ------------------------------------------------------------------------------------
   public void getBeneficiarios(ServiceContext ctx) throws Exception {
      // JSON service that lists the beneficiaries of central codcbe; get0Beneficiarios passes
      // jsonInfo to FolhaSqlProvider. Like the other JSON services below, an error becomes an
      // exception object, the transaction is marked rollback-only, and the response is always set
      // in finally.
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
         BigDecimal codcbe = JsonUtils.getBigDecimal(requestBody, "codcbe");

         result = get0Beneficiarios(jdbc, jsonInfo, codcbe);
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }


   public void getColunasAdicionais(ServiceContext ctx) throws Exception {
      // Lists the additional columns a screen may edit for the table named tabela: TSICOL columns
      // whose OBRIGATORIO is not N, plus TDDCAM fields with CALCULADO N and ADICIONAL S. Each
      // entry carries desc, name, type, len and an empty value that getCalculo or
      // getBeneficiarioCMV fill later.
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();
      ResultSet rs = null;

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         String tabela = JsonUtils.getString(ctx.getJsonRequestBody(),"tabela");

         JsonArray colunas = new JsonArray(); 
         JsonObject colunaAtual = null;

         NativeSql sql = new NativeSql(jdbc);
         sql.appendSql("SELECT CODCOLUNA,");
         sql.appendSql("       NOMECOLUNA,");
         sql.appendSql("       TIPO,");
         sql.appendSql("       TAMCAMPO");
         sql.appendSql(" FROM TSICOL");
         sql.appendSql(" WHERE NUTABSIS = (SELECT NUTABSIS FROM TSITAB WHERE NOMETAB = :NOMETAB)");
         sql.appendSql("       AND OBRIGATORIO <> 'N' ");
         sql.appendSql(" UNION ");
         sql.appendSql(" SELECT NOMECAMPO AS \"CODCOLUNA\",");
         sql.appendSql("        DESCRCAMPO AS \"NOMECOLUNA\",");
         sql.appendSql("        TIPCAMPO AS \"TIPO\",");
         sql.appendSql("        TAMANHO AS \"TAMCAMPO\"");
         sql.appendSql("   FROM TDDCAM");
         sql.appendSql(" WHERE NOMETAB = :NOMETAB AND CALCULADO='N' AND ADICIONAL = 'S'");
         sql.setNamedParameter("NOMETAB", tabela);
         rs = sql.executeQuery();

         while(rs.next()){
            colunaAtual = new JsonObject();
            colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
            colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));
            if("GIF".contains(rs.getString("TIPO"))){
               colunaAtual.addProperty("type", "number");
            }else{
               colunaAtual.addProperty("type", rs.getString("TIPO"));
            }
            // len falls back to the text 1 when TAMCAMPO is null.
            if(rs.getString("TAMCAMPO") != null){
               colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
            }else{
               colunaAtual.addProperty("len", "1");
            }
            // The empty value is a placeholder; validaColunaAdicional accepts only names returned
            // by this same pair of queries.
            colunaAtual.addProperty("value", "");
            colunas.add(colunaAtual);
         }

         result = FolhaReturnObject.createSuccessReturnObject("camposAd", colunas);
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as colunas adicionais da base.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         ctx.setJsonResponse(result);
         if(rs != null){
            rs.close();
            rs = null;
         }
         JapeSession.close(hnd);
      }
   }

   /**
    * JSON service listing centrals. ehMult selects the list with only PE centrals; otherwise every
    * central is listed.
    */
   public void getBenCalc(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
         Boolean ehMult = JsonUtils.getBoolean(requestBody, "ehMult");

         // On failure this service also prints the stack trace and the context to standard output
         // before the exception object is returned.
         result = ehMult ? getBenCalcMult(jdbc, jsonInfo) : getBenCalc(jdbc, jsonInfo);
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         e.printStackTrace();
         System.out.println(ctx);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * Returns the central codCbe under calculo, with the additional fields from camposAd filled
    * from its row.
    */
   public void getCalculo(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonArray camposAd = requestBody.getAsJsonArray("camposAd");
         BigDecimal codCbe = JsonUtils.getBigDecimal(requestBody, "codCbe");

         result = FolhaReturnObject.createSuccessReturnObject("calculo", getCalculo(jdbc, codCbe, camposAd));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * isCreating true inserts a new central and returns its new code; false updates the central
    * named in calculo and returns codcbe -1.
    */
   public void updateCalculo(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonObject calculo = requestBody.getAsJsonObject("calculo");
         JsonArray camposAd = requestBody.getAsJsonArray("camposAd");
         boolean isCreate = JsonUtils.getBoolean(requestBody, "isCreating");
         int codcbe = -1;

         if(isCreate){
            codcbe = createNewCalculo(jdbc, calculo, camposAd);
         }else{
            updateCalculo(jdbc, calculo, camposAd);
         }

         // The returned code is the new CODCBE after a create, and the initial -1 after an update.
         result = FolhaReturnObject.createSuccessReturnObject("codcbe", new JsonPrimitive(codcbe));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * Saves edits to one beneficiary row. The private updateBeneficiario refuses centrals not in
    * PE.
    */
   public void updateBeneficiario(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         JsonArray adFields = requestBody.getAsJsonArray("adFields");
         JsonObject beneficiario = requestBody.getAsJsonObject("beneficiario");
         BigDecimal codcbe = JsonUtils.getBigDecimal(requestBody, "codcbe");
         
         
         updateBeneficiario(jdbc, beneficiario, codcbe, adFields);

         result = FolhaReturnObject.createSuccessReturnObject();
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * Returns one TFPCMV row of the central as JSON, filtered by sequence when one is given.
    */
   public void getBeneficiarioCMV(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
         BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
         BigDecimal codcbe = JsonUtils.getBigDecimal(requestBody, "codcbe");
         BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
         JsonArray camposAd = requestBody.getAsJsonArray("camposAd");

         result = FolhaReturnObject.createSuccessReturnObject("beneficiario", getBeneficiarioCMV(jdbc, codEmp, codFunc, codcbe, sequencia, camposAd));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * Reports whether codCmv is still unused in TFPCMV.
    */
   public void validateCodCmv(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql sql = null;
      ResultSet res = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         BigDecimal codCmv = JsonUtils.getBigDecimal(requestBody, "codCmv");

         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT * FROM TFPCMV WHERE CODCMV=:CODCMV");
         sql.setNamedParameter("CODCMV", codCmv);
         res = sql.executeQuery();

         // isValid is true exactly when the query returns no row, meaning the code is free.
         boolean isValid = !res.next();

         result = FolhaReturnObject.createSuccessReturnObject("isValid", new JsonPrimitive(isValid));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
         if(sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Returns employee data for one company and employee, with no central involved.
    */
   public void getBeneficiarioInfo(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
         BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

         result = getBeneficiarioInfo(jdbc, codEmp, codFunc);
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
      }
   }

   /**
    * Deletes a whole central, beneficiary rows first and then the central itself, only when STATUS
    * is PE. A missing central gives BEN_E00021, any other status BEN_E00022.
    */
   public void excluirCalculoPendente(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql sql = null;
      ResultSet res = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         BigDecimal codcbe = JsonUtils.getBigDecimal(requestBody, "codcbe");

         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT STATUS FROM TFPCBE WHERE CODCBE=:CODCBE");
         sql.setNamedParameter("CODCBE", codcbe);
         res = sql.executeQuery();

         if(!res.next()){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00021", new Exception("Cálculo não encontrado"));
         }else if(!"PE".equals(res.getString("STATUS"))){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00022", new Exception("Não é possivel excluir um cálculo de benefício concluído"));
         }else{
            // resetSqlBuf clears only the text. Both deletes reuse the CODCBE parameter bound for
            // the SELECT.
            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPCMV WHERE CODCBE=:CODCBE");
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPCBE WHERE CODCBE=:CODCBE");
            sql.executeUpdate();
         }

         result = FolhaReturnObject.createSuccessReturnObject();
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
         if(sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Removes the TFPCMV rows of one employee from a PE central. A missing central gives BEN_E00023
    * and any other status BEN_E00024.
    */
   public void excluirBeneficiario(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql sql = null;
      ResultSet res = null;
      JsonObject result = new JsonObject();

      try  {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         JsonObject requestBody = ctx.getJsonRequestBody();
         BigDecimal codcbe = JsonUtils.getBigDecimal(requestBody, "codcbe");
         BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
         BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT STATUS FROM TFPCBE WHERE CODCBE=:CODCBE");
         sql.setNamedParameter("CODCBE", codcbe);
         res = sql.executeQuery();

         if(!res.next()){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00023", new Exception("Cálculo não encontrado"));
         }else if(!"PE".equals(res.getString("STATUS"))){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00024", new Exception("Não é possivel excluir um cálculo de benefício concluído"));
         }else{
            sql.resetSqlBuf();
            // No SEQUENCIA filter is applied, so the employee's own row and every dependent row of
            // that employee in the central are deleted together.
            sql.appendSql("DELETE FROM TFPCMV WHERE CODCBE=:CODCBE AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.executeUpdate();
         }

         result = FolhaReturnObject.createSuccessReturnObject();
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         if (hnd != null) {
            JapeSession.close(hnd);
         }
         ctx.setJsonResponse(result);
         if(sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }



   //--------------------------------------------------------------------------------------------------------------------------------
   //FIM TELA DE BENEFÍCIO - FOLHA
   //--------------------------------------------------------------------------------------------------------------------------------

   private String toJsonFromTimestamp(Timestamp date) throws Exception {
		// Formats with the shared formatDhTimeZoneToJson pattern; simulacaoLancamento uses it for
		// dtRefEmp in each task.
		return formatDhTimeZoneToJson.format(date);
	}

   protected void setupContext(ServiceContext ctx) throws Exception
   {
      SPBeanUtils.setupContext(ctx);
   }

   /**
    * Every service that rolls back by rethrowing routes its failure here, together with the
    * context stored by setSessionContext.
    */
   @Override
   protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
   {
      SPBeanUtils.throwExceptionRollingBack(e, context);
   }

   //FUNÇÔES UTILIZADAS NOS SERVIÇOS:

   //--------------------------------------------- GET BENEFICIARIOS DO CALCULO ----------------------------------------
   private JsonObject get0Beneficiarios(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codcbe) throws Exception{
      // Lists the beneficiaries of a central joined with employee, position, department and
      // company. FolhaSqlProvider wraps the statement as a sub-select driven by jsonInfo and is
      // handed back with the result.
      NativeSql sql = null;
      ResultSet res = null;

      FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
        .setJsonInfo(jsonInfo)
        .useAsSubSelect()
        .build();

      try{
         StringBuffer query = new StringBuffer();
         query.append("SELECT FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.DTNASC, FUN.HORASSEM, ");
         query.append("\t\t FUN.CODEMP, FUN.CODFUNC, FUN.CODCARGAHOR, FUN.NOMEFUNC, CMV.SEQUENCIA, ");
         // nullvalue is a macro that MacroTranslator rewrites for the current database dialect
         // before the text is given to the provider.
         query.append("\t\t nullvalue(CMV.VLRBEN, 0) AS VLRBEN, nullvalue(CMV.VLREMP, 0) AS VLREMP, "); 
         query.append("\t\t nullvalue(CMV.INDBEN, 0) AS INDBEN, nullvalue(CMV.INDEMP, 0) AS INDEMP, ");
         // Sequence 0 is the employee's own row: no dependent name and the employee's CPF. A
         // positive sequence looks up the dependent's name and CPF in TFPDPD. Any other value gets
         // fixed fallback texts.
         query.append("\t\t (CASE ");
         query.append("\t\t \tWHEN SEQUENCIA = 0 THEN '' ");
         query.append("\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
         query.append("\t\t \tELSE 'NÃO ENCONTRADO' END) AS NOMEDEP, ");
         query.append("\t\t (CASE WHEN SEQUENCIA = 0 THEN 'N' ELSE 'S' END) AS DEPENDENTE, ");
         query.append("\t\t (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC) AS FALTAS, ");
         query.append("\t\t (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR, ");
         query.append("\t\t (CASE ");
         query.append("\t\t \tWHEN SEQUENCIA = 0 THEN FUN.CPF ");
         query.append("\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT CPF FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
         query.append("\t\t \tELSE '000.000.000-00' END) AS CPF ");
         query.append("FROM TFPCMV CMV ");
         query.append("INNER JOIN TFPFUN FUN ON CMV.CODEMP=FUN.CODEMP AND CMV.CODFUNC=FUN.CODFUNC ");
         query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
         query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
         query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
         query.append("WHERE CMV.CODCBE = :CODCBE ");

         MacroTranslator.translate(jdbc.getDialect(), query);

         sqlProvider.setSqlStatement(query.toString());
         sqlProvider.setNamedParameter("CODCBE", codcbe);
         sql = sqlProvider.getNativeSql(jdbc);
         res = sql.executeQuery();

         JsonArray result = new JsonArray();

         while(res.next()){
            JsonObject json = new JsonObject();
   
            json.addProperty("CODEMP", res.getBigDecimal("CODEMP")); 
            json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC")); 
            json.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA")); 
            json.addProperty("NOMEFUNC", res.getString("NOMEFUNC")); 
            json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA")); 
            json.addProperty("SEXO", res.getString("SEXO")); 
            json.addProperty("CPF", res.getString("CPF")); 
            json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
            json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO")); 
            json.addProperty("DESCRDEP", res.getString("DESCRDEP")); 
            json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
            json.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
            json.addProperty("INDBEN", res.getBigDecimal("INDBEN"));
            json.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
            json.addProperty("INDEMP", res.getBigDecimal("INDEMP"));
            json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
            json.addProperty("HORASSEM", res.getBigDecimal("HORASSEM")); 
            json.addProperty("FALTAS", res.getBigDecimal("FALTAS")); 
            json.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR")); 
            json.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR")); 
            json.addProperty("NOMEDEP", res.getString("NOMEDEP"));
            // ehDependente follows the DEPENDENTE column, which is N only for SEQUENCIA 0 and S
            // otherwise, including a null sequence.
            json.addProperty("ehDependente", "S".equals(res.getString("DEPENDENTE")));
            result.add(json);
         }

         return FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Employee data for one company and employee, with DEPENDENTE fixed to N. The result of
    * res.next is not checked, so when no employee matches, the getters fail on a missing row and
    * the calling service returns an error object.
    */
   private JsonObject getBeneficiarioInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception{
      NativeSql sql = null;
      ResultSet res = null;

      try{
         sql = new NativeSql(jdbc);

         sql.appendSql("SELECT FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.DTNASC, ");
         sql.appendSql("\t\t FUN.HORASSEM, FUN.CODEMP, FUN.CODFUNC, FUN.CPF, FUN.CODCARGAHOR, FUN.NOMEFUNC, 'N' AS DEPENDENTE,");
         sql.appendSql("\t\t (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC) AS FALTAS, ");
         sql.appendSql("\t\t (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR ");
         sql.appendSql("FROM TFPFUN FUN ");
         sql.appendSql("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
         sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
         sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
         sql.appendSql("WHERE FUN.CODFUNC=:CODFUNC AND FUN.CODEMP=:CODEMP ");

         sql.setNamedParameter("CODEMP", codEmp);
         sql.setNamedParameter("CODFUNC", codFunc);
         res = sql.executeQuery();

         res.next();
         JsonObject json = new JsonObject();

         json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
         json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC")); 
         json.addProperty("NOMEFUNC", res.getString("NOMEFUNC")); 
         json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA")); 
         json.addProperty("SEXO", res.getString("SEXO")); 
         json.addProperty("CPF", res.getString("CPF")); 
         json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
         json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO")); 
         json.addProperty("DESCRDEP", res.getString("DESCRDEP")); 
         json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
         json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
         json.addProperty("HORASSEM", res.getBigDecimal("HORASSEM")); 
         json.addProperty("FALTAS", res.getBigDecimal("FALTAS")); 
         json.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR")); 
         json.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR")); 
         json.addProperty("ehDependente", res.getString("DEPENDENTE").equals("S"));

         return FolhaReturnObject.createSuccessReturnObject("info", json); 
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Lists every central with the description of its benefit, read through a correlated sub-query
    * on TFPBEN.
    */
   private JsonObject getBenCalc(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
      NativeSql sql = null;
      ResultSet res = null;

      FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
        .setJsonInfo(jsonInfo)
        .useAsSubSelect()
        .build();

      try{
         sqlProvider.setSqlStatement("SELECT CODCBE, REFERENCIA, STATUS, NUMNOTA, (SELECT DESCRICAO FROM TFPBEN WHERE CODBEN=B.CODBEN) AS DESCRICAO FROM TFPCBE B");
         sql = sqlProvider.getNativeSql(jdbc);
         res = sql.executeQuery();

         JsonArray result = new JsonArray();

         while(res.next()){
            JsonObject json = new JsonObject();

            json.addProperty("CODCBE", res.getBigDecimal("CODCBE"));
            json.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));
            json.addProperty("DESCRICAO", res.getString("DESCRICAO")); 
            json.addProperty("STATUS", res.getString("STATUS"));
            // REFERENCIA is shown as month/year only, using a formatter created for each row.
            json.addProperty("REFERENCIA",new SimpleDateFormat("MM/yyyy").format(res.getDate("REFERENCIA")));

            result.add(json);
         }

         return FolhaReturnObject.createSuccessReturnObject("beneficios", result, sqlProvider); 
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Same list restricted to STATUS PE, the status that excluirCalculoPendente,
    * excluirBeneficiario and updateBeneficiario still accept.
    */
   private JsonObject getBenCalcMult(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
      NativeSql sql = null;
      ResultSet res = null;

      FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
        .setJsonInfo(jsonInfo)
        .useAsSubSelect()
        .build();

      try{
         sqlProvider.setSqlStatement("SELECT CODCBE, REFERENCIA, STATUS, NUMNOTA, (SELECT DESCRICAO FROM TFPBEN WHERE CODBEN=B.CODBEN) AS DESCRICAO FROM TFPCBE B WHERE STATUS = 'PE'");
         sql = sqlProvider.getNativeSql(jdbc);
         res = sql.executeQuery();

         JsonArray result = new JsonArray();

         while(res.next()){
            JsonObject json = new JsonObject();

            json.addProperty("CODCBE", res.getBigDecimal("CODCBE"));
            json.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));
            json.addProperty("DESCRICAO", res.getString("DESCRICAO")); 
            json.addProperty("STATUS", res.getString("STATUS"));
            json.addProperty("REFERENCIA",new SimpleDateFormat("MM/yyyy").format(res.getDate("REFERENCIA")));

            result.add(json);
         }

         return FolhaReturnObject.createSuccessReturnObject("beneficios", result, sqlProvider); 
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Reads one central by code; a missing central gives BEN_E00025. When camposAd is given, each
    * field object gets its value from the column named by its name, read according to its type,
    * and the array itself is returned under fields.
    */
   private JsonObject getCalculo(JdbcWrapper jdbc, BigDecimal codCbe, JsonArray camposAd) throws Exception {
      NativeSql sql = null;
      ResultSet res = null;
      
      try{
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT * FROM TFPCBE WHERE CODCBE=:CODCBE");
         sql.setNamedParameter("CODCBE", codCbe);
         res = sql.executeQuery();

         if(!res.next()){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00025", new Exception("Cálculo de benefício não encontrado"));
         }else{
            JsonObject json = new JsonObject();

            json.addProperty("CODCBE",codCbe);
            json.addProperty("CODBEN",res.getBigDecimal("CODBEN"));
            json.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIA")));
            json.addProperty("VLRNOTA", res.getBigDecimal("VLRNOTA"));
            json.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
            json.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
            json.addProperty("VLRFECHAMENTO", res.getBigDecimal("VLRFECHAMENTO"));
            json.addProperty("STATUS", res.getString("STATUS"));
            json.addProperty("DTVENC", TimeUtils.formataDDMMYYYY(res.getDate("DTVENC")));
            json.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));

            if(res.getDate("DTINI") != null){
               json.addProperty("DTINI", TimeUtils.formataDDMMYYYY(res.getDate("DTINI")));
            }
            if(res.getDate("DTFIM") != null){
               json.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(res.getDate("DTFIM")));
            }
            //bloco para incluir os dados anexos ao carregar

            if(camposAd != null){
               for(JsonElement je : camposAd){
                  JsonObject field = je.getAsJsonObject();
                  String type = JsonUtils.getString(field,"type");
                  String name = JsonUtils.getString(field,"name");
            
                  if(type.equals("number")){
                     // The field objects are changed in place, so the caller's array carries the
                     // values. A name that is not a TFPCBE column makes the getter fail.
                     field.addProperty("value", res.getBigDecimal(name));
                  }else if(type.equals("D")){
                     field.addProperty("value", TimeUtils.formataDDMMYYYY(res.getDate(name)));
                  }else{
                     field.addProperty("value", res.getString(name));
                  }
               }
            }
            json.add("fields",camposAd);

            return json;
         }
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Reads one beneficiary row of the central and returns every column not listed in camposAd,
    * numeric database types as numbers and all others as text. The camposAd entries are then
    * filled from the same row. Without sequencia, the first row returned for that employee is
    * used.
    */
   private JsonObject getBeneficiarioCMV(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codcbe, BigDecimal sequencia, JsonArray camposAd) throws Exception {
      NativeSql sql = null;
      ResultSet res = null;
      
      try{
         sql = new NativeSql(jdbc);

         sql.appendSql("SELECT * FROM TFPCMV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODCBE=:CODCBE");
         sql.setNamedParameter("CODEMP", codEmp);
         sql.setNamedParameter("CODFUNC", codFunc);
         sql.setNamedParameter("CODCBE", codcbe);
         if(sequencia != null){
            sql.appendSql(" AND SEQUENCIA=:SEQUENCIA");
            sql.setNamedParameter("SEQUENCIA", sequencia);
         }

         res = sql.executeQuery();

         if(!res.next()){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00026", new Exception("Beneficiário não encontrado"));
         }else{
            JsonObject json = new JsonObject();

            ResultSetMetaData meta = res.getMetaData();
            for (int i=1; i <=meta.getColumnCount() ; i++) { 
               String type = meta.getColumnTypeName(i).toUpperCase(); 
               String label = meta.getColumnName(i);
               if(!isCampoAd(camposAd, label)){
                  // Type names are compared upper-cased: NUMBER, FLOAT, NUMERIC and anything
                  // containing INT or MONEY count as numeric.
                  if (type.equals("NUMBER") || type.indexOf("INT") != -1 || type.equals("FLOAT") || type.equals("NUMERIC") || type.indexOf("MONEY") != -1)
                     json.addProperty(label,res.getBigDecimal(i));
                  else
                     json.addProperty(label,res.getString(i));
               }
            } 

            //bloco para incluir os dados anexos ao carregar
            for(JsonElement je : camposAd){
               JsonObject field = je.getAsJsonObject();
               String type = JsonUtils.getString(field,"type");
               String name = JsonUtils.getString(field,"name");
         
               if(type.equals("number")){
                  field.addProperty("value", res.getBigDecimal(name));
               }else if(type.equals("D")){
                  field.addProperty("value", TimeUtils.formataDDMMYYYY(res.getDate(name)));
               }else{
                  field.addProperty("value", res.getString(name));
               }
            }
            json.add("fields",camposAd);

            return json;
         }
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   //------------------------------------- CRIAR OU EDITAR CALCULOS ---------------------------------------
   private Integer createNewCalculo(JdbcWrapper jdbc, JsonObject calc, JsonArray camposAd) throws Exception{
      // Inserts a new central with the STATUS sent in the request and zero totals that calcular
      // fills later. Returns the code obtained from getProximoCodCbe.
      NativeSql sql = null;

      try{
         sql = new NativeSql(jdbc);
         // DTINI, DTFIM and empty date fields are never bound below and rely on this setting,
         // which is turned on before any parameter is set.
         sql.setFillNamedParametersWithNull(true);

         StringBuilder fields = new StringBuilder();
         fields.append("CODCBE, CODBEN, REFERENCIA, VLRNOTA, VLRBEN, VLREMP, VLRFECHAMENTO, STATUS, DTVENC, NUMNOTA, DTINI, DTFIM");

         StringBuilder values = new StringBuilder();
         values.append(":CODCBE, :CODBEN, :REFERENCIA, :VLRNOTA, :VLRBEN, :VLREMP, :VLRFECHAMENTO, :STATUS, :DTVENC, :NUMNOTA, :DTINI, :DTFIM");

         for (JsonElement je : camposAd) {
            JsonObject field = je.getAsJsonObject();
            String type = JsonUtils.getString(field, "type");
            String name = JsonUtils.getString(field, "name");
            // Each additional column name is checked against the allowed list before it is
            // appended. The names go into the statement text, not into parameters.
            validaColunaAdicional(jdbc, "TFPCBE", name);
      
            fields.append(", " + name);
            values.append(", :" + name);

            if(type.equals("number")){
               sql.setNamedParameter(name,JsonUtils.getBigDecimal(field,"value"));
            }else if(type.equals("D")){
               if(!"".equals(JsonUtils.getString(field,"value"))){
                  sql.setNamedParameter(name, new Date(TimeUtils.toDate(JsonUtils.getString(field,"value"))));
               }
            }else{
               sql.setNamedParameter(name,JsonUtils.getString(field,"value"));
            }
         }
         sql.appendSql("INSERT INTO TFPCBE (");
         sql.appendSql(fields.toString());
         sql.appendSql(") VALUES (");
         sql.appendSql(values.toString());
         sql.appendSql(")");


         // The code is computed after the additional fields have been validated, just before the
         // insert runs.
         Integer codcbe = getProximoCodCbe(jdbc);
         sql.setNamedParameter("CODCBE", codcbe);
         sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(calc, "CODBEN"));
         sql.setNamedParameter("VLRNOTA", JsonUtils.getBigDecimal(calc, "VLRNOTA"));
         sql.setNamedParameter("NUMNOTA", JsonUtils.getBigDecimal(calc, "NUMNOTA"));
         sql.setNamedParameter("VLRBEN", 0);
         sql.setNamedParameter("VLREMP", 0);
         sql.setNamedParameter("VLRFECHAMENTO", 0);
         sql.setNamedParameter("STATUS", JsonUtils.getString(calc, "STATUS"));
         // REFERENCIA and DTVENC must be present as text dates. DTINI and DTFIM are bound only
         // when present, non-null and non-empty.
         sql.setNamedParameter("REFERENCIA", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "REFERENCIA"))));
         sql.setNamedParameter("DTVENC", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTVENC"))));
         if(calc.has("DTINI") && !calc.get("DTINI").isJsonNull() && !"".equals(JsonUtils.getString(calc, "DTINI"))){
            sql.setNamedParameter("DTINI", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTINI"))));
         }
         if(calc.has("DTFIM") && !calc.get("DTFIM").isJsonNull() && !"".equals(JsonUtils.getString(calc, "DTFIM"))){
            sql.setNamedParameter("DTFIM", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTFIM"))));
         }
         
         sql.executeUpdate();

         return codcbe;
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
      }
   }
   
   /**
    * Updates the central's header fields and any additional fields; STATUS and the totals are not
    * touched. executeUpdate returning false is reported as BEN_E00015.
    */
   private void updateCalculo(JdbcWrapper jdbc, JsonObject calc, JsonArray camposAd) throws Exception{
      NativeSql sql = null;

      try{
         sql = new NativeSql(jdbc);

         sql.appendSql("UPDATE TFPCBE SET CODBEN=:CODBEN, VLRNOTA=:VLRNOTA, NUMNOTA=:NUMNOTA, REFERENCIA=:REFERENCIA, ");
         sql.appendSql("DTVENC=:DTVENC");
         sql.setFillNamedParametersWithNull(true);
         sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(calc, "CODBEN"));
         sql.setNamedParameter("VLRNOTA", JsonUtils.getBigDecimal(calc, "VLRNOTA"));
         sql.setNamedParameter("NUMNOTA", JsonUtils.getBigDecimal(calc, "NUMNOTA"));
         sql.setNamedParameter("REFERENCIA", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "REFERENCIA"))));
         sql.setNamedParameter("DTVENC", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTVENC"))));

         // Optional dates are appended only when provided, so an omitted DTINI or DTFIM keeps its
         // stored value.
         if(calc.has("DTINI") && !calc.get("DTINI").isJsonNull() && !"".equals(JsonUtils.getString(calc, "DTINI"))){
            sql.appendSql(", DTINI=:DTINI");
            sql.setNamedParameter("DTINI", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTINI"))));
         }

         if(calc.has("DTFIM") && !calc.get("DTFIM").isJsonNull() && !"".equals(JsonUtils.getString(calc, "DTFIM"))){
            sql.appendSql(", DTFIM=:DTFIM");
            sql.setNamedParameter("DTFIM", new Date(TimeUtils.toDate(JsonUtils.getString(calc, "DTFIM"))));
         }

         for(JsonElement je : camposAd){
            JsonObject field = je.getAsJsonObject();
            String type = JsonUtils.getString(field,"type");
            String name = JsonUtils.getString(field,"name");
            validaColunaAdicional(jdbc, "TFPCBE", name);
      
            // The column text is appended only after validaColunaAdicional has accepted the name.
            sql.appendSql(", "+name+"=:"+name);
            if(type.equals("number")){
               sql.setNamedParameter(name,JsonUtils.getBigDecimal(field,"value"));
            }else if(type.equals("D")){
               if(!"".equals(JsonUtils.getString(field,"value"))){
                  sql.setNamedParameter(name, new Date(TimeUtils.toDate(JsonUtils.getString(field,"value"))));
               }
            }else{
               sql.setNamedParameter(name,JsonUtils.getString(field,"value"));
            }
         }

         sql.appendSql(" WHERE CODCBE=:CODCBE");
         sql.setNamedParameter("CODCBE", JsonUtils.getBigDecimal(calc, "CODCBE"));

         // A false result from executeUpdate is turned into the registered error BEN_E00015.
         if(!sql.executeUpdate()){
             throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00015", new Exception("Erro ao atualizar calculo"));
         }
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
      }
   }

   //---------------- UPDATE BENEFICIARIO NA CMV ------------------------------------
   private void updateBeneficiario(JdbcWrapper jdbc, JsonObject beneficiario, BigDecimal codcbe, JsonArray adFields) throws Exception{
      // Updates the event, quantity and extra values of a beneficiary row, plus additional fields,
      // only while the central is PE. Without SEQUENCIA in the request, every row of that employee
      // in the central is updated.
      BigDecimal codEmp = JsonUtils.getBigDecimal(beneficiario, "CODEMP");
      BigDecimal codFunc = JsonUtils.getBigDecimal(beneficiario, "CODFUNC");
      BigDecimal sequencia = JsonUtils.getBigDecimal(beneficiario, "SEQUENCIA");
      JsonObject info = beneficiario.getAsJsonObject("info");

      NativeSql sql = null;
      ResultSet res = null;

      try{
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT STATUS FROM TFPCBE WHERE CODCBE=:CODCBE");
         sql.setNamedParameter("CODCBE", codcbe);
         res = sql.executeQuery();

         if(!res.next()){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00027", new Exception("Cálculo não encontrado"));
         }else if(!"PE".equals(res.getString("STATUS"))){
            throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00029", new Exception("Esse cálculo já foi concluido!<br>Não é possível salvar as alterações"));
         }else{
            // The buffer is reset, but the CODCBE parameter bound for the status query stays in
            // place and is reused by the UPDATE's WHERE clause.
            sql.resetSqlBuf();

            sql.appendSql("UPDATE TFPCMV SET ");
            sql.appendSql("CODEVENTO = :CODEVENTO, QTDITE = :QTDITE, VLREXTRABEN = :VLREXTRABEN, VLREXTRAEMP = :VLREXTRAEMP ");
            for(JsonElement je : adFields){
               JsonObject field = je.getAsJsonObject();
               String type = JsonUtils.getString(field,"type");
               String name = JsonUtils.getString(field,"name");
               validaColunaAdicional(jdbc, "TFPCMV", name);
         
               sql.appendSql(", "+name+"=:"+name);
               if(type.equals("number")){
                  sql.setNamedParameter(name,JsonUtils.getBigDecimal(field,"value"));
               }else if(type.equals("D")){
                  if(!"".equals(JsonUtils.getString(field,"value"))){
                     sql.setNamedParameter(name, new Date(TimeUtils.toDate(JsonUtils.getString(field,"value"))));
                  }
               }else{
                  sql.setNamedParameter(name,JsonUtils.getString(field,"value"));
               }
            }

            sql.appendSql(" WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODCBE=:CODCBE");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            if(sequencia != null){
               sql.appendSql(" AND SEQUENCIA=:SEQUENCIA");
               sql.setNamedParameter("SEQUENCIA", sequencia);
            }


            // The standard fields come from the nested info object and the additional ones from
            // adFields. All parameters are named, so they can be bound after the text is complete.
            sql.setNamedParameter("CODEVENTO", JsonUtils.getBigDecimal(info, "CODEVENTO"));
            sql.setNamedParameter("QTDITE", JsonUtils.getBigDecimal(info, "QTDITE"));
            sql.setNamedParameter("VLREXTRABEN", JsonUtils.getBigDecimal(info, "VLREXTRABEN"));
            sql.setNamedParameter("VLREXTRAEMP", JsonUtils.getBigDecimal(info, "VLREXTRAEMP"));


            if(!sql.executeUpdate()){
               throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00028", new Exception("Não foi possível atualizar beneficiário"));
            }
         }
      }catch(Exception e){
         throw e;
      }finally{
         if(sql != null){
            NativeSql.releaseResources(sql);
            sql = null;
         }
         if(res != null){
            res.close();
            res = null;
         }
      }
   }

   /**
    * Accepts a column only when it appears in the same TSICOL and TDDCAM lists that
    * getColunasAdicionais offers for that table. A null or unknown name raises a plain exception
    * naming the column.
    */
   private void validaColunaAdicional(JdbcWrapper jdbc, String tabela, String coluna) throws Exception {
      NativeSql sql = null;
      ResultSet rs = null;
      try {
         sql = new NativeSql(jdbc);
         sql.appendSql("SELECT 1 FROM TSICOL");
         sql.appendSql(" WHERE NUTABSIS = (SELECT NUTABSIS FROM TSITAB WHERE NOMETAB = :NOMETAB)");
         sql.appendSql("       AND OBRIGATORIO <> 'N' AND CODCOLUNA = :CODCOLUNA");
         sql.appendSql(" UNION ");
         sql.appendSql(" SELECT 1 FROM TDDCAM");
         sql.appendSql(" WHERE NOMETAB = :NOMETAB AND CALCULADO='N' AND ADICIONAL = 'S' AND NOMECAMPO = :CODCOLUNA");
         sql.setNamedParameter("NOMETAB", tabela);
         sql.setNamedParameter("CODCOLUNA", coluna);
         rs = sql.executeQuery();
         // The null test comes after the query has run, so a null name still executes the lookup
         // before being rejected.
         if (coluna == null || !rs.next()) {
            throw new Exception("Campo adicional inválido: " + coluna);
         }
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
   }

   /**
    * Exact, case-sensitive match of campo against the name of any entry in camposAd.
    */
   private boolean isCampoAd(JsonArray camposAd, String campo){
      for(JsonElement je : camposAd){
         String name = JsonUtils.getString(je.getAsJsonObject(), "name");
         if(name.equals(campo))return true;
      }
      return false;
   }

   /**
    * Writes to standard output with a fixed prefix; calcular uses it for formula compile errors.
    */
   protected void trace(String trace)
   {
      System.out.println("[Central de Benefícios] " + trace);
   }

   /**
    * Stores the container's context for rollbacks. The EJB lifecycle callbacks below do nothing.
    */
   public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
   {
      context = ctx;
   }

   public void ejbActivate() throws EJBException, RemoteException
   {
   }

   public void ejbPassivate() throws EJBException, RemoteException
   {
   }

   public void ejbRemove() throws EJBException, RemoteException
   {
   }
   
   /**
    * Returns the logged configuration that FolhaConfigUtils provides, as the JSON response.
    */
   public void getTheme(ServiceContext ctx) throws Exception {
      ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(1));
   }

   /**
    * Reports the EHDP and EHLIDER flags from ProcessoManager for the logged user, plus the
    * decision-group companies. A failure replaces the whole result with an exception object.
    */
   public void getInfoLiderOuDp(ServiceContext ctx) throws Exception {
      SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      JsonObject result = new JsonObject();
      try {
         hnd = JapeSession.open();
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         JdbcWrapperFolha.openSession(jdbc);

         result.addProperty("EHDP", ProcessoManager.isDP(jdbc));
         result.addProperty("EHLIDER", ProcessoManager.isLeader(jdbc));
         result.add("EMPRESASGRUPODECISORES", ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc));
      } catch (Exception e) {
         result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informação de líder.", e);
         if (context != null)
            context.setRollbackOnly();
      } finally {
         ctx.setJsonResponse(result);
         jdbc.closeSession();
         JapeSession.close(hnd);
      }
   }
}
