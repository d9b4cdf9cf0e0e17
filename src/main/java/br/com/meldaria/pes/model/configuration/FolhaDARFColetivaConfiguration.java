/*
 * Provides settings for a DARF guide through three overrides. toJson and fromJson move one opaque
 * cfg string in and out of a {"cfg": ...} JSON object. getDefaultConfiguration builds a new
 * template on each call: ten layout fields, then a darf block holding company header text and
 * blank guide parameters. The template never reads cfg, and fromJson leaves the instance it is
 * called on unchanged.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

public class FolhaDARFColetivaConfiguration implements FolhaConfiguration{
	
	/**
	 * Opaque settings text. It is null when the parsed JSON had no cfg key or had an explicit JSON
	 * null.
	 */
	String cfg;
	
	@Override
	public JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		// Gson stores a null cfg as JSON null, so passing this output to fromJson gives back null
		// instead of failing.
		jsonObject.addProperty("cfg", this.cfg);
	
		return jsonObject;
	}

	@Override
	public FolhaConfiguration fromJson(String json) {
		// The result is a new instance of this class; callers get only the cfg string carried
		// over.
		FolhaDARFColetivaConfiguration config = new FolhaDARFColetivaConfiguration();
		JsonParser parser = new JsonParser();
		// The input must be a JSON object. Malformed text makes Gson throw, and an array or
		// primitive makes getAsJsonObject throw IllegalStateException.
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();
		// A missing key and an explicit null are handled alike. Any other primitive becomes its
		// text through getAsString, so {"cfg": 5} yields "5".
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
		// This local JsonObject is separate from the cfg field. Fresh objects are built each time,
		// so callers can edit the result without changing later defaults.
		JsonObject cfg = new JsonObject();
		
		// Entries follow the form order 02 to 11, each with span 1. Values are expression text
		// stored as-is, and an empty value leaves that box blank.
		JsonArray fields = new JsonArray();
		JsonObject obj = new JsonObject();
		obj.addProperty("label", "02 Período de Apuração");
		obj.addProperty("value", "DTOC((FSomaMes(Variaveis.Referencia,1)) - 1)");
		obj.addProperty("span", 1);
		fields.add(obj);
		obj = null;
		obj = new JsonObject();
		obj.addProperty("label", "03 Número do CPF ou CNPJ");
		obj.addProperty("value", "queRegFiscal.CGC");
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
		// CAMPO7 is set here and read by the multa, juros and total expressions, so a rename must
		// change all four. As written, CAMPO7 of 100 with Variaveis.Multa 2 makes field 08 read
		// 100 * 2 / 100, which is 2.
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
		obj = null;
		
		// obj is reused for the darf parameter block. Keys added with null are present as JSON
		// null, multa and juros start at numeric 0, and info is nested here rather than at the top
		// level.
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
