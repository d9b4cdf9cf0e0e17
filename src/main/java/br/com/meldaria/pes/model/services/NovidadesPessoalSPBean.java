/*
 * Returns published news items. getNovidades asks NovidadesPessoalMaisHelper for entries matching
 * a fixed filter and writes the wrapped array, or an error object, into the ServiceContext. It
 * opens no JapeSession and never marks the transaction for rollback.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.NovidadesPessoalMaisHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class NovidadesPessoalSPBean
  extends BaseSPBean
  implements SessionBean
{
  private static final long serialVersionUID = 1L;
  
  public void getNovidades(ServiceContext ctx)
    throws MGEModelException
  {
    JsonObject result = new JsonObject();
    try
    {
      // The filter is fixed to published true. Nothing from the request body is read.
      JsonObject filtro = new JsonObject();
      filtro.addProperty("published", Boolean.valueOf(true));
      
      JsonArray novidades = NovidadesPessoalMaisHelper.getNovidades(filtro);
      result = FolhaReturnObject.createSuccessReturnObject("novidades", novidades);
    }
    catch (Exception e)
    {
      // The stack trace is printed and the exception's own message becomes the response text.
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
    }
    finally
    {
      ctx.setJsonResponse(result);
    }
  }
}
