package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
    Classe utilitária para pegar permissões de tela/função e setar permissões externas
 */
public class PermissoesHelper
{

    /**
        Capitura as permissões do usuário de acordo com a tela
        @param  ctx     ServiceContext com o contexto da chamada
        @return         Retorna um boleano indicando se o usuário possui ou não permissões, sendo true, caso possua e false caso não possua
        @throws Exception
     */
    public static boolean hasPermission(ServiceContext ctx) throws Exception
    {
        return hasPermission(ctx.getJsonRequestBody());
    }

    /**
        Capitura as permissões do usuário de acordo com a tela
        @param  requestBody     JsonObject representando o requestBody da chamada a página
        @return                 Retorna um boleano indicando se o usuário possui ou não permissões, sendo true, caso possua e false caso não possua
        @throws Exception
     */
    public static boolean hasPermission(JsonObject requestBody) throws Exception
    {
        return hasPermission(requestBody, null);
    }

    /**
        Capitura as permissões do usuário de acordo com a tela
        @param  ctx         ServiceContext com o contexto da chamada
        @param  permissao   nome da função da página
        @return             Retorna um boleano indicando se o usuário tem ou não permissão, sendo true, caso possua e false caso não possua
        @throws Exception
     */
    public static boolean hasPermission(ServiceContext ctx, String permissao) throws Exception
    {
        return hasPermission(ctx.getJsonRequestBody(), permissao);
    }

    /**
        Captura as permissões do usuário de acordo com a tela
        @param  requestBody     JsonObject representando o requestBody da chamada a página
        @param  permissao       nome da função da página
        @return                 Retorna um boleano indicando se o usuário tem ou não permissão, sendo true, caso possua e false caso não possua
        @throws Exception
     */
    public static boolean hasPermission(JsonObject requestBody, String permissao) throws Exception
    {

    	//Se o requestBody for NULL, dispara uma exception!
    	if(requestBody == null) throw SKError.registry(TSLevel.ERROR, "PES_E00066", new Exception("RequestBody não pode ser nulo! certifique-se de chamar o serviço via FolhaProxy.callService"));

    	// A missing TELA_NAME is rejected here. An explicit JSON null still gets past this check
    	// and fails on getAsString below.
    	if(requestBody.get("TELA_NAME") == null)
    	{
    		throw SKError.registry(TSLevel.ERROR, "PES_E00067", new Exception("Requisição sem tela de origem!, certifique-se de chamar o serviço via FolhaProxy.callService"));    		
    	}

        String tela = requestBody.get("TELA_NAME").getAsString();


        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        // User 0 is allowed before any database access.
        if(codUsu.equals(BigDecimal.ZERO)) // Super Usuário
        {
            return true;
        }
        // Only an exact TELA match counts as configured here. getPermissions instead matches by
        // substring of the last name segment. A screen with no exact row is always allowed,
        // whatever permissao is.
        if(!existsConfig(tela)) return true; // Caso não possua configuração para a tela, sempre retorna permitido

        JsonObject json = getPermissions(codUsu, tela, permissao);
        // Both a failed lookup (null) and a user with no matching rows ("{}") count as denied.
        return json != null && !json.isJsonNull() && !json.toString().equals("{}"); // Caso o json retorne não nulo, para a mesma, verifica permissão
    }

    /**
        Pega as permissões de um usuário para uma tela. Retorna um JsonObject no seguinte formato:
        {"CONSULTA":{"CODPERM":11,"TELA_ID":435,"FUNCAO":"CONSULTA"},"ALTERACAO":{"CODPERM":11,"TELA_ID":435,"FUNCAO":"ALTERACAO"}}

        @param  codUsu      BigDecimal com o código de usuário que será pesquisado
        @param  tela        Classe da tela que deseja pesquisar
        @param  permissao   nome da função da página, ou null para todas as funções
        @return             JsonObject com o modelo descrito acima, caso falhe, retornará null
     */
    public static JsonObject getPermissions(BigDecimal codUsu, String tela, String permissao) throws Exception
    {
        final String FUNCAO_COLUMN = "FUNCAO";
        final String TELA_ID_COLUMN = "TELA_ID";
        final String CODPERM_COLUMN = "CODPERM";
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject permission = new JsonObject();
        String[] telaAux = tela.split("\\.");
        // Only a string made entirely of dots, such as "..", splits into zero elements. A null
        // tela throws before the try block.
        if(telaAux.length == 0) return permission; 

        try
        {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);

            boolean isConsultor = ProcessoManager.isConsultor();  

            // A consultant, or user 0, gets every row of TFPTELASPERM, unfiltered by screen or
            // function. For a consultant in hasPermission, this grants access whenever that table
            // has any row.
            if (!codUsu.equals(BigDecimal.ZERO) && !isConsultor) // Condição para não exibir permissões de acordo com o Super Usuário
            {
                sql.appendSql("SELECT PER.*, TELAS.* FROM TFPGRUPER PER INNER JOIN TFPUSUGRU GRU ON PER.CODGRU = GRU.CODGRU ");
                sql.appendSql("INNER JOIN TFPTELASPERM TELAS ON TELAS.CODPERM=PER.CODPERM ");
                sql.appendSql("WHERE GRU.CODUSU=:CODUSU AND TELAS.TELA LIKE :TELA ");
                // Only the last dotted segment is used, wrapped in %. For "a.b.TelaFolha" the
                // pattern is "%TelaFolha%", so any TELA containing that text also matches.
                sql.setNamedParameter("TELA", "%" + telaAux[telaAux.length - 1] + "%");
                if (permissao != null) { sql.appendSql("AND FUNCAO = :FUNCAO"); sql.setNamedParameter("FUNCAO", permissao); }
                sql.setNamedParameter("CODUSU", codUsu);
            }else
            {
                sql.appendSql("SELECT * FROM TFPTELASPERM");
            }

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();            
                String funcao = res.getString(FUNCAO_COLUMN);

                resultJson.addProperty(CODPERM_COLUMN, res.getBigDecimal(CODPERM_COLUMN));
                resultJson.addProperty(TELA_ID_COLUMN, res.getInt(TELA_ID_COLUMN));
                resultJson.addProperty(FUNCAO_COLUMN, funcao);
                // Rows are keyed by FUNCAO, so when two rows share a function the later one
                // replaces the earlier.
                permission.add(funcao, resultJson);
            }

            return permission;

        } 
        catch(Exception e) 
        {
            // Errors are swallowed and reported as null, which hasPermission treats as no
            // permission.
            e.printStackTrace(); 
            return null;
        }
        finally 
        {
            // Runs on every path, including the early return of the result, so the session and
            // connection are always released.
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }  
    
    /**
    Pega as permissões de um usuário para uma tela, de todas as funções. Retorna um JsonObject no seguinte formato:
    {"CONSULTA":{"CODPERM":11,"TELA_ID":435,"FUNCAO":"CONSULTA"},"ALTERACAO":{"CODPERM":11,"TELA_ID":435,"FUNCAO":"ALTERACAO"}}
    
    @param  codUsu  BigDecimal com o código de usuário que será pesquisado
    @param  tela    Classe da tela que deseja pesquisar
    @return         JsonObject com o modelo descrito acima, caso falhe, retornará null
 */
    public static JsonObject getPermissions(BigDecimal codUsu, String tela) throws Exception
    {
    	return getPermissions(codUsu, tela, null);
    }    

    /**
     * Writes the fixed {"NO_PERMISSION":true} body that callers send when access is denied.
     */
    public static void noAccessResponse(ServiceContext ctx)
    {
        JsonObject json = new JsonObject();
        json.addProperty("NO_PERMISSION", true);
        ctx.setJsonResponse(json);
    }

    /**
     * Builds the same body as the ServiceContext overload, for callers that set the response
     * themselves.
     */
    public static JsonObject noAccessResponse()
    {
        JsonObject json = new JsonObject();
        json.addProperty("NO_PERMISSION", true);
        return json;
    }

    /**
        Remove do grupo os usuários de orgUsu e insere os usuários de selUsu, em transação autônoma
     */
    public static void updateGroupUsers(final JdbcWrapper jdbc, final JsonArray orgUsu, final JsonArray selUsu, final BigDecimal codGru) throws Exception
    {
        // The changes commit in their own transaction, independent of the caller's. Deletes run
        // before inserts, so a user present in both lists ends up in the group.
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody()
        {
            public Object run() throws Exception
            {
                NativeSql sql = null;
                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPUSUGRU WHERE CODUSU=:CODUSU AND CODGRU=:CODGRU");
                // One prepared statement is reused for every user, with parameters rebound on each
                // pass.
                sql.setReuseStatements(true);
                for(int i = 0; i < orgUsu.size(); i++)
                {
                    JsonObject usu = orgUsu.get(i).getAsJsonObject();
                    sql.setNamedParameter("CODUSU", JsonUtils.getBigDecimal(usu, "CODUSU"));
                    sql.setNamedParameter("CODGRU", codGru);
                    sql.executeUpdate();
                }

                if(sql != null){ NativeSql.releaseResources(sql); sql = null;}

                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (:CODUSU, :CODGRU)");
                sql.setReuseStatements(true);
                for(int i = 0; i < selUsu.size(); i++)
                {
                    JsonObject nUsu = selUsu.get(i).getAsJsonObject();
                    sql.setNamedParameter("CODGRU", codGru);
                    sql.setNamedParameter("CODUSU", JsonUtils.getBigDecimal(nUsu, "CODUSU"));
                    sql.executeUpdate();
                }

                if(sql != null){NativeSql.releaseResources(sql); sql = null;}
                return null;
            }
        });

    }

    private static boolean existsConfig(String tela) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPTELASPERM WHERE TELA=:TELA");
            sql.setNamedParameter("TELA", tela);
            ResultSet res = sql.executeQuery();
            // isBeforeFirst is true only if the query returned at least one row. No row needs to
            // be read.
            boolean exists = res.isBeforeFirst();
            NativeSql.releaseResources(sql);
            res.close();
            sql = null;
            res = null;
            return exists;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // The JDBC session and the Jape session are closed even when the query throws.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
