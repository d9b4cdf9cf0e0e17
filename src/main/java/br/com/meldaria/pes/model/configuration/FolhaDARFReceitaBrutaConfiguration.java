/*
 * Holds the settings for a DARF guide whose principal comes from queRegFiscal.VLRINSSRECBRUTA.
 * toJson and fromJson move one cfg string through a {"cfg": ...} object. getDefaultConfiguration
 * builds a new template of ten layout fields and a narrower darf block on every call. Unlike the
 * other layouts, it writes the period as month/year text and takes the receita code from the
 * fiscal record.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public class FolhaDARFReceitaBrutaConfiguration implements FolhaConfiguration{
	
	/**
	 * Unparsed settings string. It is null after fromJson when cfg is missing or JSON null, and
	 * toJson then emits JSON null.
	 */
	String cfg;
	
	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("cfg", this.cfg);
	
		return jsonObject;
	}

	@Override
	public FolhaConfiguration fromJson(String json) {
		// Produces an instance of this class carrying only cfg.
		FolhaDARFReceitaBrutaConfiguration config = new FolhaDARFReceitaBrutaConfiguration();
		JsonParser parser = new JsonParser();
		// The input must parse to a JSON object. Otherwise Gson throws, and this method passes the
		// exception up.
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();
		// Non-string primitives are converted by getAsString, so a numeric cfg is kept as its
		// decimal text.
		if(jsonObject.get("cfg") != null && !jsonObject.get("cfg").isJsonNull()) {
			config.cfg = jsonObject.get("cfg").getAsString(); 
		}
		else {
			config.cfg = null;
		}
		return config;
	}
	
	@Override
	public JsonObject getDefaultConfiguration() {
		// New objects are built on each call and this local shadows the field. Changes a caller
		// makes to one result never show up in the next.
		JsonObject cfg = new JsonObject();
		
		JsonArray fields = new JsonArray();
		JsonObject obj = new JsonObject();
		obj.addProperty("label", "02 Período de Apuração");
		// The period is built as text from MES and ANO joined by '/', not from a date expression.
		obj.addProperty("value", "MES(Variaveis.Referencia) + '/' + ANO(Variaveis.Referencia)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = new JsonObject();
		obj.addProperty("label", "03 Número do CPF ou CNPJ");
		obj.addProperty("value", "queRegFiscal.CGC");
		obj.addProperty("span", 1);
		fields.add(obj);				
		obj = new JsonObject();
		obj.addProperty("label", "04 Código da Receita");
		// CODRECOLHIMENTO is stored under CAMPO4 as well as shown. None of the later expressions
		// in this template reads CAMPO4.
		obj.addProperty("value", "MemSetVar('CAMPO4', queRegFiscal.CODRECOLHIMENTO)");
		obj.addProperty("span", 1);
		fields.add(obj);		
		obj = new JsonObject();
		obj.addProperty("label", "05 Número de Referência");
		obj.addProperty("value", "");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = new JsonObject();
		obj.addProperty("label", "06 Data de Vencimento");
		obj.addProperty("value", "Variaveis.Vencimento");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = new JsonObject();
		obj.addProperty("label", "07 Valor Principal");
		// CAMPO7 here feeds fields 08, 09 and 10 by name. As written, CAMPO7 of 200 with
		// Variaveis.Juros 1 makes field 09 read 200 * 1 / 100, which is 2.
		obj.addProperty("value", "MemSetVar('CAMPO7', queRegFiscal.VLRINSSRECBRUTA)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = new JsonObject();
		obj.addProperty("label", "08 Valor da Multa");
		obj.addProperty("value", "MemSetVar('CAMPO8', MemGetVar('CAMPO7') * Variaveis.Multa / 100)");
		obj.addProperty("span", 1);
		fields.add(obj);		
		obj = new JsonObject();
		obj.addProperty("label", "09 Valor dos Juros/Encargos");
		obj.addProperty("value", "MemSetVar('CAMPO9', MemGetVar('CAMPO7') * Variaveis.Juros / 100)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = new JsonObject();
		obj.addProperty("label", "10 Valor Total");
		obj.addProperty("value", "MemSetVar('varTOTAL', MemGetVar('CAMPO7') + MemGetVar('CAMPO8') + + MemGetVar('CAMPO9'))");
		obj.addProperty("span", 1);
		fields.add(obj);				
		obj = new JsonObject();
		obj.addProperty("label", "11 AUTENTICACAO MECANICA");
		obj.addProperty("value", "");
		obj.addProperty("span", 1);
		fields.add(obj);		
		cfg.add("darfLayoutFields", fields); 

		JsonObject info = new JsonObject();
		info.addProperty("titulo", "MINISTERIO DA FAZENDA");
		info.addProperty("subtitulo", "Secretaria da Receita Federal");
		info.addProperty("nomeGuia", "Documento de Arrecação de Receitas Federais");
		info.addProperty("sigla", "DARF");		
		info.addProperty("identificacao", "01 Nome ou Razao Social/Fone/Endereco");		
		info.addProperty("razaoSocial", "Empresa.RAZAOSOCIAL");		
		info.addProperty("endereco", "Empresa.ENDERECO");		
		info.addProperty("numero", "Empresa.NUMERO");
		info.addProperty("bairro", "Empresa.BAIRRO");		
		info.addProperty("cidade", "Empresa.MUNICIPIO");
		info.addProperty("telefone", "Empresa.TELEFONE");
		info.addProperty("obs", "ATENCAO: É vedado o recolhimento de tributos administrados pela Secretaria da Receita Federal do Brasil (RFB) cujo valor total seja inferior a R$ 10,00. Ocorrendo tal situação, adicione esse valor ao tributo de mesmo código de períodos subseqüentes, até que o total seja igual ou superior a R$ 10,00.");		
				
		// This block keeps only guiaPor, codEmpDARF, the period and due dates as JSON null, and
		// zero multa and juros. It has no codFuncDARF or tipo keys.
		obj = new JsonObject();
		obj.addProperty("guiaPor", "M");
		obj.add("codEmpDARF",  null);
		obj.add("dataPeriodoApuracao",  null);
		obj.add("dataVencimento",  null);
		obj.addProperty("multa", BigDecimal.ZERO);
		obj.addProperty("juros", BigDecimal.ZERO);
		obj.add("info", info);
		cfg.add("darf", obj);
		return cfg;
		
	}
}
