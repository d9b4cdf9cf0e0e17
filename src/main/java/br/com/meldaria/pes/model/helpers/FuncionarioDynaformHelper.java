/*
 * Dynamic form hooks for the employee form. It hides the CertificacaoRegra one-to-many tab when
 * SAS is present but none of three license keys is licensed, and it lists one field to ignore.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class FuncionarioDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList();

		// When SAS is absent the license check is skipped and no tab is hidden.
		if (MGEUtils.isSasPresent()) {
	        Map licenses = SASComm.getLicensedProducts();
	        if ((!licenses.containsKey(SASUtil.CENTRAL_CERTIFICACAO_W)) &&
	            (!licenses.containsKey(SASUtil.CENTRAL_CERTIFICACAO_G)) && !licenses.containsKey("20453")) {
	        	abasOcultas.add("CertificacaoRegra");
	        }
	    }
		
		return abasOcultas;
	}

	/**
	 * Returns a new list on each call, containing only TGFCER.FILTRAR.
	 */
	public Collection<String> getIgnoredFields() throws Exception 
	{
		Collection<String> camposInvisiveis = new ArrayList() ;
		camposInvisiveis.add( "TGFCER.FILTRAR" ) ;
		return camposInvisiveis ;
	}
}
