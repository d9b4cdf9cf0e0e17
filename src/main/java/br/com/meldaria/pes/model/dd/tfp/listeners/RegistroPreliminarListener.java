/*
 * Before an employee's preliminary record is inserted, FuncionariosHelper generates its CODFUNC
 * and then its MATRICULA from the company, code and category. The insert fails when no code can be
 * generated. It also fails when no matricula is generated or given and the category requires one.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class RegistroPreliminarListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		FuncionariosHelper funcionariosHelper = new FuncionariosHelper();
		DynamicVO vo = (DynamicVO)event.getVo();
		BigDecimal codEmp = vo.asBigDecimal("CODEMP");
		
        // A null generated code aborts the insert with a registered persistence error.
        BigDecimal codFunc = funcionariosHelper.gerarCodFunc(event.getJdbcWrapper(), codEmp);

        if (codFunc == null) {
        	throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E07304",  
        			new PersistenceException("N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel gerar c\u00ef\u00bf\u00bddigo do funcion\u00ef\u00bf\u00bdrio. Tente novamente."));
        }
        
        BigDecimal catEsocial = vo.asBigDecimal("CODCATEGESOCIAL");
        // A generated matricula replaces any value already on the record. Only when none is
        // generated is the record's own MATRICULA kept, and it may stay null only for a category
        // the helper reports as not needing one.
        BigDecimal matricula = funcionariosHelper.gerarMatriculaFunc(event.getJdbcWrapper(), codEmp, codFunc, catEsocial);
        if(matricula == null){
        	matricula = vo.asBigDecimal("MATRICULA");
        	if(matricula == null && !funcionariosHelper.catEsocialNaoExigeMatricula(catEsocial)){
        		throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07305",
        				new IllegalStateException("Matr\u00ef\u00bf\u00bdcula de funcion\u00ef\u00bf\u00bdrio n\u00ef\u00bf\u00bdo foi informada nem consta como autom\u00ef\u00bf\u00bdtica"));
        	}
        }
        // Both values are written back, even when matricula is still null.
        vo.setProperty("CODFUNC", codFunc);
        vo.setProperty("MATRICULA", matricula);
	}
	
	
}
