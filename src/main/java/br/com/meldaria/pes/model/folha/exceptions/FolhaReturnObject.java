/*
 * Builds Gson JsonObject replies for the client, each with a boolean error property. Failure
 * replies add the combined message, the exception class name and its messages. Failure replies
 * also print the current version and a stack trace to standard error, except for
 * ChaveNaoLocalizadaException. Success replies may add a result under a caller-chosen name. One
 * success variant also reads a row count and key results from a FolhaSqlProvider and releases the
 * provider afterwards.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

/**
 * MECANISMO UTILIZADO PARA UNIFICAR AS RESPOSTAS DAS AÇÕES DA FOLHA PARA O
 * CLIENT-SIDE.
 * 
 * OBJETO JSON CONTERÁ:
 * 
 * * ERROR: BOLEANO COM VERDADEIRO OU FALSO
 * 
 * * EXCEPTION: NOME DA EXCEPTION LANÇADA
 * 
 * * EXCEPTIONMSG: VALOR DA MENSAGEM DE ERRO SE APLICÁVEL
 * 
 * NO CASO DE RESULTADOS SEM ERRO, O DADO VEM NA PROPRIEDADE INFORMADA EM
 * RESULTNAME
 *
 */
public class FolhaReturnObject {
	/**
	 * Wraps errorMsg in a new Exception, registers it through SKError at ERROR level with code
	 * PES_E00252, and builds the reply from whatever registry returns, cast to Exception.
	 */
	public static com.google.gson.JsonObject createExceptionReturnObject(String errorMsg) {
		return createExceptionReturnObject(errorMsg, (Exception) SKError
				.registry(TSLevel.ERROR, "PES_E00252", new Exception(errorMsg)));
	}

	/**
	 * e must not be null, because its message and class are read unconditionally.
	 */
	public static com.google.gson.JsonObject createExceptionReturnObject(String errorMsg, Exception e) {
		com.google.gson.JsonObject returnJson = new com.google.gson.JsonObject();
		String result = errorMsg;

		if (result == null)
			result = "";

		// Equal messages appear once; otherwise the reason is appended, e.g. "Falha" with e
		// message "x" gives "Falha<br><br> Motivo: x". A null errorMsg is compared as empty but
		// appended as "null".
		if (!result.equals(e.getMessage()))
			result = errorMsg + "<br><br> Motivo: " + e.getMessage();

		returnJson.addProperty("error", true);
		returnJson.addProperty("errorMsg", result);
		returnJson.addProperty("exception", e.getClass().getName());
		returnJson.addProperty("exceptionMsg", e.getMessage());
		returnJson.addProperty("localized", e.getLocalizedMessage());
		
		// Only this key-not-found case is excluded from the version line and stack trace.
		if(!(e instanceof ChaveNaoLocalizadaException)) {
			System.err.println("[FolhaException] Versão atual: " + SystemProperties.asString("versao"));
			e.printStackTrace();
		}

		return returnJson;
	}

	public static com.google.gson.JsonObject createSuccessReturnObject() {
		com.google.gson.JsonObject returnJson = new com.google.gson.JsonObject();
		returnJson.addProperty("error", false);
		return returnJson;
	}

	public static com.google.gson.JsonObject createSuccessReturnObject(String resultName,
			com.google.gson.JsonElement data) {
		com.google.gson.JsonObject returnJson = new com.google.gson.JsonObject();
		returnJson.addProperty("error", false);
		// Gson stores a null data as JsonNull under resultName.
		returnJson.add(resultName, data);
		return returnJson;
	}
	
	public static com.google.gson.JsonObject createSuccessReturnObject(String resultName,
			String mensagem) {
		com.google.gson.JsonObject returnJson = new com.google.gson.JsonObject();
		returnJson.addProperty("error", false);
		returnJson.addProperty(resultName, mensagem);
		return returnJson;
	}

	public static com.google.gson.JsonObject createSuccessReturnObject(String resultName,
			com.google.gson.JsonElement data, FolhaSqlProvider sqlProvider) throws Exception {
		com.google.gson.JsonObject returnJson = new com.google.gson.JsonObject();
		returnJson.addProperty("error", false);

		// With no provider, only error and the named result are written.
		if (sqlProvider != null) {
			try {
				// totalSize and, when non-null, pksResult are written before the named result.
				returnJson.addProperty("totalSize", sqlProvider.getSqlRowCount());

				com.google.gson.JsonObject pksResult = sqlProvider.getResultFromPks();

				if (pksResult != null)
					returnJson.add("pksResult", pksResult);
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs whether the reads succeed or throw, so the provider is always released. The
				// catch only rethrows, so the caller sees the original exception.
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}

		returnJson.add(resultName, data);
		return returnJson;
	}
}
