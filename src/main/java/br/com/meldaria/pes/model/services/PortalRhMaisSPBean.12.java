package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

  /**
   * Returns the years with ponto records for the employee, under "anosDoExtratoPonto". Every
   * failure is reported in the JSON response and is not thrown.
   */
  public void getListaDeAnosComPonto(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    JsonArray anosPonto = new JsonArray();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      // A JSON null "sessao" is rejected with its own error code. Each method registers a
      // different code, so logs show which endpoint refused the session.
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00590",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      // Session and access checks run before any Jape or JDBC session is opened. A rejected
      // request therefore returns its error without opening anything, and the finally block skips
      // the closes.
      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      // Access to ponto is checked per company, after the user and token have been matched to that
      // company and employee.
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      anosPonto = helper.getListaDeAnosComPonto(codEmp, codFunc);
      
      result = FolhaReturnObject.createSuccessReturnObject("anosDoExtratoPonto", anosPonto);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados de anos para ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      // The Jape session is closed before the JDBC session. Each close is guarded because a
      // failure in validation leaves both still null.
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      // The response is set in finally, so the client always receives either the success object or
      // the error object built in a catch.
      ctx.setJsonResponse(result);
    }
  }
  
  /**
   * Lists the references with ponto for the given year, under "extratos".
   */
  public void getListaReferenciasComPonto(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    JsonArray extratos = new JsonArray();
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00591",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      String ano = JsonUtils.getString(requestBody, "ano");
      // exibirRelatorio defaults to true when the request omits it. An explicit value overrides
      // the default.
      boolean exibirRelatorio = true;
      if (requestBody.has("exibirRelatorio")) {
        exibirRelatorio = JsonUtils.getBoolean(requestBody, "exibirRelatorio");
      }
      
      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      extratos = helper.getListaReferenciasComPonto(codEmp, codFunc, ano, exibirRelatorio);
      
      result = FolhaReturnObject.createSuccessReturnObject("extratos", extratos);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de referências que possuem ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }
  
  /**
   * Returns the month's punches and decides whether adjustment buttons are shown. Adjustment is
   * allowed only for the current or the previous closing period, both computed from the employee's
   * closing day.
   */
  public void getExtratoDeBatidasMensal(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    boolean podeAjustar = false;
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00592",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();

      String mesReferencia = JsonUtils.getString(requestBody, "mesReferencia");
      String anoReferencia = JsonUtils.getString(requestBody, "anoReferencia");
      
      JdbcWrapperFolha.openSession(jdbc);

      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      // The closing day is read per employee before today's date is compared with it. This happens
      // after the session is opened because the helper queries through jdbc.
      int diaApuraPonto = helper.getDiaApuraPonto(codEmp, codFunc);
      
      //dia fechameto config dia do fechamento
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTimeInMillis(TimeUtils.getNow().getTime());
      int dia = cal.get(Calendar.DAY_OF_MONTH);
      int mes = cal.get(Calendar.MONTH)+1;
      int ano = cal.get(Calendar.YEAR); 
      String mesAnterior;
      String anoAnterior;
      // With a closing day above 1, on or after that day the open period is next month and this
      // month becomes the previous one. For example, with closing day 21 on 25 March, the current
      // reference is April and the previous is March. On 10 March it is March and February. A
      // closing day of 0 or 1 always follows the calendar month.
      if (diaApuraPonto > 1 && dia >= diaApuraPonto) {
        mesAnterior = FolhaDateUtils.getMesCompletoString(mes);
        anoAnterior = String.valueOf(ano);
        mes++;
        // December rolls over into January of the next year. With closing day 21 on 25 December,
        // the previous reference is December of this year and the current one is January of the
        // next year.
        if (mes > 12) {
          mes = 1;
          ano++;
        }
      } else {
        // January's previous reference is December of the year before, so anoAnterior must drop by
        // one here and not stay on the current year.
        if (mes == 1) {
          mesAnterior = FolhaDateUtils.getMesCompletoString(12);
          anoAnterior = String.valueOf(ano - 1);
        } else {
          mesAnterior = FolhaDateUtils.getMesCompletoString(mes - 1);
          anoAnterior = String.valueOf(ano);
        }
      }
  
      String mesAtual = FolhaDateUtils.getMesCompletoString(mes);
      String anoAtual = String.valueOf(ano);
      
      // Month names come from the same FolhaDateUtils mapping used for mesAtual and mesAnterior,
      // so mesReferencia must be sent in that exact form. A missing mesReferencia or anoReferencia
      // throws here and ends in the generic failure message.
      if (mesAtual.contentEquals(mesReferencia) && anoReferencia.equals(anoAtual)) {
        // The two create calls run only when the open period is opened. Viewing the previous or an
        // older month leaves the data untouched.
        helper.criaTFPRPO(codEmp, codFunc);
        helper.criaPONFECHAMENTO(codEmp, codFunc);
        podeAjustar = true;
      }else if(mesAnterior.contentEquals(mesReferencia) && anoReferencia.equals(anoAnterior)) {
        podeAjustar = true;
      }

      //esconder os botoes de ajustar se não estiver dentro do mes corrente ou anterior
      result = helper.getBatidasNoMes(codEmp, codFunc, mesReferencia, anoReferencia);
      // The batidas object is wrapped under "pontoReferencia", and podeAjustar is added at the top
      // level of the response, beside it.
      result = FolhaReturnObject.createSuccessReturnObject("pontoReferencia", result);
      result.addProperty("podeAjustar", podeAjustar);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de batida mensal.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }
  
  
  /**
   * Returns the dates whose punch count is odd for the employee.
   */
  public void getDatasComBatidasImpares(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00593",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      hnd = JapeSession.open();
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = entityFacade.getJdbcWrapper();
      
      ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
      JsonArray datas = helper.getDatasComBatidasImpares(jdbc, codEmp, codFunc);
      // The array is first placed under "datas" and the whole object is then wrapped under "datas"
      // again, so clients read it one level deeper.
      result.add("datas", datas);
      result = FolhaReturnObject.createSuccessReturnObject("datas", result);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a consulta das datas com batidas impares.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      if (hnd != null) {
        JapeSession.close(hnd);
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      ctx.setJsonResponse(result);
    }
  }
  
  /**
   * Saves the reminder settings for the company and employee from the session. On success the
   * response is the empty object created at the start.
   */
  public void saveLembretePontoConfiguration(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00594",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      // Only these fields are forwarded. The four hours are passed on as strings, just as they
      // arrive.
      JsonObject configLembrete = new JsonObject();
      configLembrete.addProperty("codEmp", codEmp);
      configLembrete.addProperty("codFunc", codFunc);
      configLembrete.addProperty("enabledPush", JsonUtils.getBoolean(requestBody, "enabledPush"));
      configLembrete.addProperty("hour1", JsonUtils.getString(requestBody, "hour1"));
      configLembrete.addProperty("hour2", JsonUtils.getString(requestBody, "hour2"));
      configLembrete.addProperty("hour3", JsonUtils.getString(requestBody, "hour3"));
      configLembrete.addProperty("hour4", JsonUtils.getString(requestBody, "hour4"));
      configLembrete.addProperty("enabledCompletePush", JsonUtils.getBoolean(requestBody, "enabledCompletePush"));
      
      new LembretePontoSPBean().updateLembretePontoConfiguration(configLembrete);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a configuração de lembrete de ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      ctx.setJsonResponse(result);
    }
  }
  
  /**
   * Reads the reminder settings and returns them under "configuration".
   */
  public void getLembretePontoConfiguration(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    
    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonObject sessao = null;
      if (requestBody.get("sessao").isJsonNull()) {
        throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00595",
            new PortalRHSessaoInvalidaException("Sessão inválida!"));
      } else {
        sessao = requestBody.getAsJsonObject("sessao");
      }

      String usuario = JsonUtils.getString(sessao, "usuario");
      String token = JsonUtils.getString(sessao, "token");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

      PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
      PortalRhMaisHelper.temAcessoPonto(codEmp);
      
      // No Jape or JDBC session is opened here. Lookup and storage are left to
      // LembretePontoSPBean.
      result = new LembretePontoSPBean().getLembretePontoConfiguration(codEmp, codFunc);
      result = FolhaReturnObject.createSuccessReturnObject("configuration", result);
    }
    catch (PortalRHAcessoProibidoException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();
      }
    }
    catch (PortalRHSessaoExpiradaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHSessaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (PortalRHRequisicaoInvalidaException e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a consulta da configuração de lembrete de ponto.", e);
      if (this.context != null) {
        this.context.setRollbackOnly();        
      }
    }
    finally {
      ctx.setJsonResponse(result);
    }
  }

}
