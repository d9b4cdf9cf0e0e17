package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.FuncionariosRepository;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	/**
	 * Stores the client's report selection under configuration id 18. getRelatoriosSelecionados
	 * reads the same id, so the two values must stay in step.
	 */
	public void setRelatoriosSelecionados(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		JsonArray relatoriosSelecionados = JsonUtils.getJsonArray(requestBody, "relatoriosSelecionados");
		
		JsonObject salvarConfigs = new JsonObject();
		
		salvarConfigs.add("relatoriosSelecionados", relatoriosSelecionados);
		
		FolhaConfigUtils.saveConfiguration(salvarConfigs, 18);
	}
	
	/**
	 * Returns the saved selection as it was stored under id 18. The initial empty object is always
	 * replaced by the loaded one.
	 */
	public void getRelatoriosSelecionados(ServiceContext ctx) throws Exception {
		JsonObject relatoriosSelecionados = new JsonObject();
		
		relatoriosSelecionados = FolhaConfigUtils.getLoggedConfigurations(18);
		
		ctx.setJsonResponse(relatoriosSelecionados);
	}
	
	/**
	 * Answers whether a finished ('F') S-2206 queue entry exists for the employee in the month of
	 * dtRef. The response is written in finally, so a caller still gets the error object when the
	 * exception is rethrown.
	 */
	public void existeEvento2206(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc =  dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
			// EVTFILA.REFERENCIA is matched against the first day of the month, so any day within
			// the month finds the same entry.
			Timestamp referencia = TimeUtils.getMonthStart(dtRef);
			// The queue key has the form "codEmp:codFunc", for example "1:25". Other queries on
			// EVTFILA in this class build it the same way.
			String chave = codEmp + ":" + codFunc;
			
			boolean existeEvento2206 = false;
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQEVENTO FROM EVTFILA WHERE TIPOEVENTO = 'S-2206' AND SITUACAO = 'F' AND CHAVE = :CHAVE AND REFERENCIA = :DTREF");
			sql.setNamedParameter("DTREF", referencia);
			sql.setNamedParameter("CHAVE", chave);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				existeEvento2206 = true;
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("existeEvento2206", existeEvento2206);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações do Evento 2206", e);
			
			if (context != null)
				context.setRollbackOnly();
			
			e.printStackTrace();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);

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
	 * A company counts as automatic unless GERAMATRICULA equals the manual code. An unset value
	 * therefore reports true.
	 */
	public void isMatriculaAutomatica(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			// A null column becomes "" so the equals check below never fails on null.
			String geraMatricula = StringUtils.getNullAsEmpty((String) FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "GERAMATRICULA"));
			
			boolean isMatriculaAutomatica = !FuncionariosHelper.TipoGeracaoMatriculaEmpresa.GERACAO_MANUAL.toValue().equals(geraMatricula);
			
			result.addProperty("isMatriculaAutomatica", isMatriculaAutomatica);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados da geração de matrícula.", e);
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
	
	/**
	 * Resolves the birth country by walking city to state (UF) to country. An unknown city yields
	 * an empty result object rather than an error.
	 */
	public void getPaisNascimentoFunc(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal cidNasc = JsonUtils.getBigDecimal(requestBody, "CIDNASC");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT PAI.CODPAIS ");
			sql.appendSql("FROM TSICID CID ");
			sql.appendSql("INNER JOIN TSIUFS UFS ON UFS.CODUF=CID.UF ");
			sql.appendSql("INNER JOIN TSIPAI PAI ON PAI.CODPAIS=UFS.CODPAIS ");
			sql.appendSql("WHERE CID.CODCID=:CIDNASC ");
						
			sql.setNamedParameter("CIDNASC", cidNasc);
			
			rs = sql.executeQuery();
			
			// CODCID is expected to match one row. If several match, the last one read wins.
			while (rs.next()) {
				result.addProperty("CODPAISNAC", rs.getBigDecimal("CODPAIS"));
			}
			response = FolhaReturnObject.createSuccessReturnObject("paisNascimento", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar país de nascimento do funcionário.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
		
	}
	
	
	/**
	 * Reads the company's city as the workplace city. This path opens no session itself and relies
	 * on NativeSql.getBigDecimal to reach the database.
	 */
	public void getLocalTrabalhoFunc(ServiceContext ctx) throws Exception{	
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
						
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			result.addProperty("CODCIDTRAB", NativeSql.getBigDecimal("CODCID","TSIEMP", " CODEMP = ? ", new Object[]{codEmp}));
			
			response = FolhaReturnObject.createSuccessReturnObject("localDeTrabalho", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar local de trabalho do funcionário.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
		}
		
	}
	
	/**
	 * Loads reintegration data for one employee. The inner join on TFPAFA drops rows whose
	 * AFASTFGTS has no absence record.
	 */
	public void getInfoReintegracao(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
			
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc =  JsonUtils.getBigDecimal(requestBody, "CODFUNC");
						
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FRE.CODREINT, FRE.DTRETORNO, FRE.DTDEM, FRE.DTREFERENCIA, ");
			sql.appendSql("FRE.AFASTFGTS, AFA.DESCRAFAST, FRE.TIPFOLHA, FRE.SALLIQ, FRE.SALBRUTO ");
			sql.appendSql("FROM TFPFRE FRE ");
			sql.appendSql("INNER JOIN TFPAFA AFA ON AFA.CODAFAST=FRE.AFASTFGTS ");
			sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
						
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			
			// Each row overwrites the same properties, so with several reintegrations only the
			// last one read is returned.
			while (rs.next()) {
				result.addProperty("CODREINT", rs.getBigDecimal("CODREINT"));
				result.addProperty("DTRETORNO", formatDate(rs.getDate("DTRETORNO")));
				result.addProperty("DTDEM", formatDate(rs.getDate("DTDEM")));
				result.addProperty("DTREFERENCIA", formatDate(rs.getDate("DTREFERENCIA")));
				// Combines code and description for display, for example "12 - description".
				result.addProperty("AFASTFGTS", rs.getString("AFASTFGTS")+ " - " +rs.getString("DESCRAFAST"));
				result.addProperty("TIPFOLHA", rs.getString("TIPFOLHA"));
				// Formats with two decimals using the JVM default locale, so the decimal separator
				// follows the server settings.
				result.addProperty("SALLIQ", String.format("%.2f",rs.getBigDecimal("SALLIQ")));
				result.addProperty("SALBRUTO", String.format("%.2f",rs.getBigDecimal("SALBRUTO")));
				
			}
			
			response = FolhaReturnObject.createSuccessReturnObject("infoReintegracao", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações do Ambiente de Trabalho", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			
			JapeSession.close(hnd);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
		}
		
	}
	/**
	 * Container callback. The context stays null outside a container, which is why every rollback
	 * call checks it first.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;	
	}

	/**
	 * Saves the eSocial fields first so that gerarEsocial works from the updated employee. On
	 * success the response is an empty object.
	 */
	public void doGeraESocialFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject resultJson = new JsonObject();
		JdbcWrapper jdbc= null;
		
		FuncionariosRepository repository = new FuncionariosRepository();
		FuncionarioHelper helper = new FuncionarioHelper();
		
		try {			
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();	
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			
			BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			
			//atualiza informações de eSocial do funcionário
			repository.updateInfoEsocial(requestBody, jdbc, CODEMP, CODFUNC);			
			
			helper.gerarEsocial(requestBody, true);
			
		}catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gerar evento esocial para o funcionário.", e);
			
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}

	}

	/**
	 * Reports whether any S-2205 (EVENTO "1") or S-2206 (EVENTO "2") entry already exists for the
	 * employee on DTALTER. Despite the property name, the value is true when the count is greater
	 * than zero.
	 */
	public void getPrimeiroEventoNaReferencia(ServiceContext ctx) throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

        try {	

        	hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);


        	JsonObject requestBody = ctx.getJsonRequestBody();
        	BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
        	BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
        	// DTALTER arrives as text in dd/MM/yyyy form. It is parsed below to a timestamp at
        	// midnight of that day.
        	String dtAlter = JsonUtils.getString(requestBody, "DTALTER");
        	String evento = JsonUtils.getString(requestBody, "EVENTO");
        	Integer totalEventosNaReferencia =  null;
        	sql = new NativeSql(jdbc);
    		sql.appendSql("SELECT count(*) as TOTAL from EVTFILA WHERE ");

    		if(evento.equals("1")){
    			sql.appendSql(" TIPOEVENTO IN('S-2205') ");
    		}
    		if(evento.equals("2")){
    			sql.appendSql(" TIPOEVENTO IN('S-2206') ");
    		}
    		sql.appendSql(" AND CHAVE = :CHAVE and REFERENCIA = :REFERENCIA");

    		sql.setNamedParameter("REFERENCIA", new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(dtAlter).getTime()));
    		// The key is built as "codEmp:codFunc", the same format used in existeEvento2206.
    		sql.setNamedParameter("CHAVE",  codEmp.toString() + ':' + codFunc.toString());
			rs = sql.executeQuery();

			if(rs.next()) {
				// count(*) always returns a row, so the value is set whenever the query succeeds.
				totalEventosNaReferencia = rs.getInt("TOTAL");
			}

			// Released early and nulled so the finally block does not release it a second time.
			NativeSql.releaseResources(sql);
			sql = null;

			JsonObject result = new JsonObject();

			result.addProperty("primeiroEventoNaReferencia", (totalEventosNaReferencia > 0));

			response = FolhaReturnObject.createSuccessReturnObject("result", result);

        }catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# verificar evento na referencia.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}

			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
	/**
	 * Checks whether the employee has any payroll in the reference given by DTALTER, using the
	 * shared query file.
	 */
	public void getExisteFolhasFuncionario (ServiceContext ctx) throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

        try {
			hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
        	Timestamp dtAlter = JsonUtils.getTimestamp(requestBody, "DTALTER");
            int totalFolhasNaReferencia = 0;

			sql = new NativeSql(jdbc);
    		sql.loadSql(BibliotecaFolha.class, "sql/queProcuraFolhaFuncionario.sql");

    		// Fills the query's employee placeholder so the count covers only this CODFUNC. The
    		// CODFUNC parameter below exists only after this replacement.
    		StringUtils.replaceString("/*${FUNCIONARIO}*/", "AND CODFUNC = :CODFUNC", sql.getSqlBuf());

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC",  codFunc);
			sql.setNamedParameter("REFERENCIA", dtAlter);
			rs = sql.executeQuery();
			if(rs.next()) {
				// The count is read from the FOLHAS column. When no row comes back it stays 0,
				// which gives possuiFolhas = false.
				totalFolhasNaReferencia = rs.getInt("FOLHAS");
			}

			JsonObject result = new JsonObject();

			result.addProperty("possuiFolhas", (totalFolhasNaReferencia > 0));

			response = FolhaReturnObject.createSuccessReturnObject("result", result);
        }catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# verificar evento na referencia.", e);
		}finally {

			// Resources are closed before the response is written. Each close is reached even when
			// the try block fails early.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
}
