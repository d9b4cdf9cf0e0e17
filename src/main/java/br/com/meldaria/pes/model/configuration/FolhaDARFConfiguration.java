/*
 * Holds the settings for an individual DARF guide, which is identified by employee. toJson and
 * fromJson carry a single cfg string through a {"cfg": ...} JSON object. getDefaultConfiguration
 * returns a newly built template of ten layout fields plus a darf block. That block differs from
 * the company-wide layout in two ways: the CPF/CNPJ field reads Campos.CGC_CEI, and the header
 * names Campos.NOMEFUNC and a phone instead of a company address.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public class FolhaDARFConfiguration implements FolhaConfiguration{
	
	/**
	 * Raw settings text kept by fromJson and written out by toJson. Null becomes JSON null in the
	 * output.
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
		// Returns a FolhaDARFConfiguration holding only the parsed cfg string.
		FolhaDARFConfiguration config = new FolhaDARFConfiguration();
		JsonParser parser = new JsonParser();
		// Malformed text, or JSON that is not an object, throws here. Nothing is caught, so the
		// caller must handle the failure.
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();
		// An absent key and an explicit JSON null both leave cfg null, so the default of null
		// holds either way.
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
		// The local name shadows the String field. The method reads no instance state, so every
		// instance returns an equal template.
		JsonObject cfg = new JsonObject();
		
		// Each entry is a label/value/span triple. Values are expression strings that are only
		// stored here, never evaluated.
		JsonArray fields = new JsonArray();
		JsonObject obj = new JsonObject();
		obj.addProperty("label", "02 Período de Apuração");
		obj.addProperty("value", "DTOC((FSomaMes(Variaveis.Referencia,1)) - 1)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "03 Número do CPF ou CNPJ");
		obj.addProperty("value", "Campos.CGC_CEI");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "04 Código da Receita");
		obj.addProperty("value", "Variaveis.CodigoReceita");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "05 Número de Referência");
		obj.addProperty("value", "");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "06 Data de Vencimento");
		obj.addProperty("value", "Variaveis.Vencimento");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "07 Valor Principal");
		// The name CAMPO7 must match the MemGetVar calls in fields 08, 09 and 10. If it is renamed
		// in only one place, those fields point at a different name.
		obj.addProperty("value", "MemSetVar('CAMPO7', queVlrIRRF.VALOR_IRRF)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "08 Valor da Multa");
		obj.addProperty("value", "MemSetVar('CAMPO8', MemGetVar('CAMPO7') * Variaveis.Multa / 100)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "09 Valor dos Juros e/ou Encargos DL - 1.02569");
		obj.addProperty("value", "MemSetVar('CAMPO9', MemGetVar('CAMPO7') * Variaveis.Juros / 100)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "10 Valor Total");
		obj.addProperty("value", "MemSetVar('varTOTAL', MemGetVar('CAMPO7') + MemGetVar('CAMPO8') + + MemGetVar('CAMPO9'))");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "11 AUTENTICACAO MECANICA");
		obj.addProperty("value", "");
		obj.addProperty("span", 1);
		fields.add(obj);
		cfg.add("darfLayoutFields", fields);
		
		// The header uses employee-oriented keys, nomeFunc and telefone, in place of the company
		// address keys.
		JsonObject info = new JsonObject();
		info.addProperty("titulo", "MINISTERIO DA FAZENDA");
		info.addProperty("subtitulo", "Secretaria da Receita Federal");
		info.addProperty("nomeGuia", "Documento de Arrecação de Receitas Federais");
		info.addProperty("sigla", "DARF");
		info.addProperty("identificacao", "01 Nome/Telefone");
		info.addProperty("nomeFunc", "Campos.NOMEFUNC");
		info.addProperty("telefone", "Empresa.TELEFONE");
		info.addProperty("obs", "ATENCAO: É vedado o recolhimento de tributos administrados pela Secretaria da Receita Federal do Brasil (RFB) cujo valor total seja inferior a R$ 10,00. Ocorrendo tal situação, adicione esse valor ao tributo de mesmo código de períodos subseqüentes, até que o total seja igual ou superior a R$ 10,00.");
		obj = null;
		
		// Parameter block: codEmpDARF, codFuncDARF and the four dates are present but null.
		// guiaPor and the two tipo keys get single-letter defaults, and multa and juros are
		// BigDecimal zero serialized as the number 0.
		obj = new JsonObject();
		obj.addProperty("guiaPor", "M");
		obj.add("codEmpDARF",  null);
		obj.add("codFuncDARF",  null);
		obj.addProperty("tipoFolhaDARF", "N");
		obj.addProperty("tipoReceitaDARF", "A");
		obj.add("dataFatorGerador", null);
		obj.add("dataNegociacao", null);
		obj.add("dataVencimento", null);
		obj.add("dataEntradaSaida", null);
		obj.addProperty("multa", BigDecimal.ZERO);
		obj.addProperty("juros", BigDecimal.ZERO);
		
		obj.add("info", info);
		cfg.add("darf", obj);
		return cfg;
		
	}
}
