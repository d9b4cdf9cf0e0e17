package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisFactory;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMedias;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMediasRequestBody;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciaisRequestBody;
import br.com.meldaria.pes.model.folha.utils.CrudTypes;
import br.com.meldaria.pes.model.helpers.MediasEspeciaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

/**
 * Session bean exposing payroll calculation-rule services; each public method writes its JSON
 * result to the ServiceContext in a finally block, so the caller always gets either a success or
 * an exception return object.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	public void getRegrasCalculo(ServiceContext ctx) throws Exception{
			
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();
		
		try{	
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			
			sql = new NativeSql (jdbc);
			sql.appendSql("SELECT CODREGCALC, DESCRICAO, RESPFOLHA FROM TFPREGCALC");
			
			res = sql.executeQuery();
			
			while (res.next()){
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGCALC", res.getString("CODREGCALC"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				resultJson.addProperty("RESPFOLHA", res.getString("RESPFOLHA"));
				
				result.add(resultJson);
			}
			
			resultObj = FolhaReturnObject.createSuccessReturnObject("regras", result);
			
		} catch(Exception e){
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as regras de cálculo.", e);	
			// The catch swallows the exception, so marking the container transaction rollback-only
			// is what keeps partial work from committing; context can be null outside a container.
			if(context != null) {
				context.setRollbackOnly();
			}
			
		} finally{
			// Releases the session handle first; the null checks below cover a failure before the
			// wrapper, result set or query was created.
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// Runs after cleanup on both paths, so a failed query still answers with the error
			// object built in the catch block rather than propagating the exception.
			ctx.setJsonResponse(resultObj);

		}
		
	}
	
	
	/**
	 * Metodo que executa a operacao de CRUD informada sobre a media especial
	 * e retorna as medias especiais
	 * @param ctx
	 * @throws Exception
	 */
	public void mediasEspeciais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultObj = new JsonObject();
		Gson gson = new Gson();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject jsonRequestBody = ctx.getJsonRequestBody();
			// The same request body is read twice: once mapped to the typed body for the CRUD
			// data, and once raw for the "jsonInfo" object, which the typed class does not carry
			// here.
			MediasEspeciaisRequestBody reqBody = gson.fromJson(jsonRequestBody, MediasEspeciaisRequestBody.class);
			JsonObject jsonInfo = jsonRequestBody.getAsJsonObject("jsonInfo");

		    // The provider is built from jsonInfo and the database dialect, so the generated SQL
		    // follows the caller's filters and Oracle or non-Oracle syntax.
		    FolhaSqlProvider folhaProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
            .setJsonInfo(jsonInfo)
            .useAsSubSelect()
            .setOracle(jdbc.isOracle())
            .build();
		    
		    MediasEspeciaisHelper helper = new MediasEspeciaisHelper((MediasEspeciaisFactory.getMediasEspeciaisInstance(jdbc, folhaProvider)),
		    		(MediasEspeciaisFactory.getGrupoDeMediasEspeciaisInstance(jdbc, folhaProvider)) );
		    
			MediasEspeciais mediasEspeciais = reqBody.getMediasEspeciais();
			
			// Operations other than INSERT, UPDATE and DELETE fall through with no change, so the
			// call then only lists the current special averages.
			switch (CrudTypes.obterOperacao(reqBody.getCrudType())) {
			case INSERT:
				helper.criaMediaEspecial(mediasEspeciais);
				break;
			case UPDATE:
				helper.atualizaMediaEspecial(mediasEspeciais);
				break;
			case DELETE:
				helper.excluirMediaEspecial(mediasEspeciais);
				break;
			}
			
			// The listing runs after the change inside the same session, so the response reflects
			// the insert, update or delete just made.
			resultObj = FolhaReturnObject.createSuccessReturnObject("mediasEspeciais",
					gson.toJsonTree(helper.obterMediasEspeciais(mediasEspeciais, jsonInfo)), folhaProvider);
		
			

		} catch (Exception e) {
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			if(context != null) {
				context.setRollbackOnly();
			}

		}finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			ctx.setJsonResponse(resultObj);
		}
	}
	
	
	/**
	 * Metodo que executa a operacao de CRUD informada sobre o grupo de medias
	 * e retorna os grupos de medias
	 * @param ctx
	 * @throws Exception
	 */
	public void grupoMedias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultObj = new JsonObject();
		Gson gson = new Gson();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			GrupoDeMediasRequestBody reqBody = gson.fromJson(ctx.getJsonRequestBody(), GrupoDeMediasRequestBody.class);
			


		    // Unlike mediasEspeciais, no jsonInfo is set here, so the group listing is not
		    // filtered by request information.
		    FolhaSqlProvider folhaProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
            .useAsSubSelect()
            .setOracle(jdbc.isOracle())
            .build();
		    
		    MediasEspeciaisHelper helper = new MediasEspeciaisHelper((MediasEspeciaisFactory.getGrupoDeMediasEspeciaisInstance(jdbc, folhaProvider)) );
		    
			// Despite the variable name, this holds a GrupoDeMedias, the group being created,
			// updated or deleted.
			GrupoDeMedias mediasEspeciais = reqBody.getMediasEspeciais();
			
			switch (CrudTypes.obterOperacao(reqBody.getCrudType())) {
			case INSERT:
				helper.criargrupoDeMedia(mediasEspeciais);
				break;
			case UPDATE:
				helper.atualizaGrupoMedia(mediasEspeciais);
				break;
			case DELETE:
				helper.excluirGrupoMedia(mediasEspeciais);
				break;
			}
			
			// The result uses the "mediasEspeciais" key even though it holds average groups;
			// clients read this key.
			resultObj = FolhaReturnObject.createSuccessReturnObject("mediasEspeciais",
					gson.toJsonTree(helper.obterGrupoMedias()));
		
			

		} catch (Exception e) {
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			if(context != null) {
				context.setRollbackOnly();
			}

		}finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			ctx.setJsonResponse(resultObj);
		}
	}
}
