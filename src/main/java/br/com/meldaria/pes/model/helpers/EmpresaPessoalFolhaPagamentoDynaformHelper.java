package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class EmpresaPessoalFolhaPagamentoDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception {		
		// Names are split on ',' and the spaces around each comma are dropped, so no entry
		// starts with a space.
		String fieldsName =  ("TFPEMP.CODCTABCOINT, TFPEMP.NUMCONVINT, TFPEMP.CTAFGTS, TFPEMP.CATEGFGTS"
				+ ", TFPEMP.CODEMPMODHOL, TFPEMP.CODCENCUS, TFPEMP.EMPDESTINOCTB, TFPEMP.CODCTACTBREVER13"
				+ ", TFPEMP.CODHISTCTBREVER13, TFPEMP.CTACTBREVERSAO, TFPEMP.HISTCTBREVERSAO").trim();
		return new ArrayList<String>(Arrays.asList(fieldsName.split("\\s*,\\s*")));
	}
}
