package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ModelosHolleritDynaformHelper extends DynaformHelperAdapter
{
    public Collection<String> getInvisibleFields() throws Exception  
    {
        //Retornaremos uma String com todos os campos a serem ocultados e separados com ','
        String fieldsName = "TGFNUM.CODMAQ, TGFNUM.DIASAVISO, TGFNUM.DTVAL, TGFNUM.CODEMP, TGFNUM.AUTOMATICO, TGFNUM.ULTCOD, "+
				"TGFNUM.ULTNOTATALAO, TGFNUM.QTDAVISO, TGFNUM.TOTITENSNOTA, TGFNUM.TOTSERVNOTA, TGFNUM.NOMEARQ";
        // trim only strips the ends of the whole string, so the split also drops the spaces
        // around each ',', e.g. "TGFNUM.DIASAVISO".
        fieldsName = fieldsName.trim();
        return new ArrayList<String>(Arrays.asList(fieldsName.split("\\s*,\\s*")));
    }
	
}
