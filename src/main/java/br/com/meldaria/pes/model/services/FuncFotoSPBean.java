/*
 * Loads photos for the keys in the request's "pks" array through FuncFotoHelper. In its finally
 * block it always writes the result to the context as JSON, either a success object holding
 * "fotos" or an error object built from the exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.FuncFotoHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import javax.ejb.SessionBean;

public class FuncFotoSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    public void loadFotos(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JsonArray fotos = new JsonArray();

        try {
            JsonArray pks = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "pks");

            // An empty array calls neither helper and returns success with an empty "fotos" array.
            if (pks.size() > 0) {
                // Only the first key picks the helper, so an array mixing keys with and without
                // CODFUNC goes entirely to one of them.
                if (pks.get(0).getAsJsonObject().has("CODFUNC")) {
                    fotos = FuncFotoHelper.loadFotos(pks);
                } else {
                    fotos = FuncFotoHelper.loadFotosVinculoPJ(pks);
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject("fotos", fotos);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as fotos.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }

    }
}
