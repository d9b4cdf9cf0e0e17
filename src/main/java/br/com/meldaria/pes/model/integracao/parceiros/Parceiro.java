/*
 * Contract for a partner integration: opening a session from a request body, and syncing data.
 */
package br.com.meldaria.pes.model.integracao.parceiros;

import com.google.gson.JsonObject;

public interface Parceiro {
	boolean openSession(final JsonObject requestBody) throws Exception;

	void syncData();
}
