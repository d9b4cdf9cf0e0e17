package br.com.meldaria.pes.model.services;
import br.com.meldaria.modelcore.util.BaseSPBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {

	// Builds the default list of calculation rules as JSON objects, each with its
	// code, description, child code, type and required flags.
	private JsonArray getDefaultConfig() {
		JsonArray result = new JsonArray();

		// Every entry has the same six keys. In every entry "obrigatorio" and "campoObrigatorio"
		// have the same value, so change them together unless they are meant to differ.
		JsonObject o = new JsonObject();
		o.addProperty("codResc", "50");
		o.addProperty("descricao", "Saldo de DIASTRA/dias Salário (líquido de FALTASDIA/faltas e DSR)");
		// Gson stores a null here as JsonNull, so the key is still present and serializes as
		// "codFilho": null. It is not left out.
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		// A fresh JsonObject is needed for each entry because result.add keeps a reference to the
		// object it is given. Changing one shared instance would change every entry already added.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "51");
		o.addProperty("descricao", "Comissões");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "52");
		o.addProperty("descricao", "Gratificação");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "53");
		o.addProperty("descricao", "Adic. de Insalubridade PERCINSALUBRIDADE%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "54");
		o.addProperty("descricao", "Adic. de Periculosidade PERCPERICULOSIDADE%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "55");
		o.addProperty("descricao", "Adic. Noturno HORANOTURO horas PERCNOTURNO%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "56");
		o.addProperty("descricao", "Horas Extras");
		// A numeric codFilho marks a child entry. Here code 56 has a single child, 1, and no
		// null-child entry beside it.
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "57");
		o.addProperty("descricao", "Gorjetas");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "58");
		o.addProperty("descricao", "Descanso Semanal Remunerado (DSR)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "59");
		o.addProperty("descricao", "Reflexo do DSR sobre Salário Variável");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "60");
		o.addProperty("descricao", "Multa Art. 477, § 8o/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "61");
		o.addProperty("descricao", "Multa Art. 479/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "62");
		o.addProperty("descricao", "Salário-Família");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "63");
		o.addProperty("descricao", "13º Salário Proporcional &MESES/12 avos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "13º Salário-Exerc. ANO13 - MESDIR/12 avos");
		// Code 64 appears three times, with children 1, 2 and 3. The pair (codResc, codFilho)
		// tells the entries apart, not codResc alone. Only child 1 is required ("S").
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		// This entry has the same codResc as the one before it and differs only in codFilho.
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "Resíduo Médias 13º Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "Diferença de 13º Salário");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "65");
		o.addProperty("descricao", "Férias Proporc &MESES/12 avos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Férias Venc. Per. Aquis. PERIODO1 a PERIODO2");
		// Code 66 has four children, 1 to 4. Children 1 and 4 are required; 2 and 3 are not. A new
		// child needs a codFilho not already used under 66.
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Resíduo de Médias de Férias");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Diferença de Férias");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Férias Venc. Per. Aquis. PERIODO3 a PERIODO4");
		o.addProperty("codFilho", 4);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "67");
		o.addProperty("descricao",
				"Férias Vencidas (Reflexo/Dobra) Per. Aquisitivo ANOINI a ANOFIM.");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "68");
		o.addProperty("descricao", "Terço Constituc. de Férias");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "69");
		o.addProperty("descricao", "Aviso Prévio Indenizado");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "70");
		o.addProperty("descricao", "13º Salário(AvisoPrévio Indenizado)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "71");
		o.addProperty("descricao", "Férias (AvisoPrévio Indenizado)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "72");
		o.addProperty("descricao", "Percentagem");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "73");
		o.addProperty("descricao", "Prêmios");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "74");
		o.addProperty("descricao", "Viagens");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "75");
		o.addProperty("descricao", "Sobreaviso");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "76");
		o.addProperty("descricao", "Prontidão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "77");
		o.addProperty("descricao", "Adicional por Tempo de Serviço");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "78");
		o.addProperty("descricao", "Adicional por Transferência de Localidade de Trabalho");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "79");
		o.addProperty("descricao", "Salário Família Excedente ao Valor Legal");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "80");
		o.addProperty("descricao", "Abono/Gratificação de Férias Excedente 20 Dias Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "81");
		o.addProperty("descricao", "Valor Global Diárias para Viagem Excedente 50% Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "82");
		o.addProperty("descricao", "Ajusda de Custo Art. 470/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "83");
		o.addProperty("descricao", "Etapas Marítimos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "84");
		o.addProperty("descricao", "Licença Prêmio Indenizada");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "85");
		o.addProperty("descricao", "Quebra de Caixa");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "86");
		o.addProperty("descricao", "Participação nos Lucros ou Resultados");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "87");
		o.addProperty("descricao", "Indenização a Título de incentivo à Demissão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		// This codResc is added as a Java int rather than a String, so it serializes as a JSON
		// number, not a quoted string.
		o.addProperty("codResc", 88);
		o.addProperty("descricao", "Bolsa Aprendizagem");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "89");
		o.addProperty("descricao", "Abonos Desvinculados do Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "90");
		o.addProperty("descricao", "Ganhos Eventuais Desvinculados do Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "91");
		o.addProperty("descricao", "Reembolso Creche");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "92");
		o.addProperty("descricao", "Reembolso Babá");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "93");
		o.addProperty("descricao", "Gratificação Semestral");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "94");
		o.addProperty("descricao", "Salário do Mês Anterior à Rescisão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "96");
		o.addProperty("descricao", "Indenização Art. 9o, Lei n. 7.238/84");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "97");
		o.addProperty("descricao", "Indenização Férias Escolares");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "98");
		o.addProperty("descricao", "Multa do Art. 476A, § 5o, da CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "99");
		o.addProperty("descricao", "Ajuste do saldo devedor");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		// 99 is the last "P" code and is required, while most codes from 61 upward are optional.
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "100");
		o.addProperty("descricao", "Pensão Alimentícia");
		o.add("codFilho", null);
		// From here on, every entry has tipo "D". The value "P" is not used again after this
		// point.
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "101");
		o.addProperty("descricao", "Adiantamento Salarial");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "102");
		o.addProperty("descricao", "Adiantamento de 13o Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "103");
		o.addProperty("descricao", "Aviso Prévio Indenizado");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "104");
		o.addProperty("descricao", "Indenização Art. 480 CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "105");
		o.addProperty("descricao", "Empréstimo em Consignação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "106");
		o.addProperty("descricao", "Vale Transporte");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "107");
		o.addProperty("descricao", "Reembolso do Vale Transporte");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "108");
		o.addProperty("descricao", "Vale Alimentação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "109");
		o.addProperty("descricao", "Reembolso do Vale Alimentação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "110");
		o.addProperty("descricao", "Contribuição para o FAPI");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "111");
		o.addProperty("descricao", "Contribuição Sindical Laboral");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "112");
		o.addProperty("descricao", "Previdência Social");
		// Code 112 has two children, 1 and 2, and both are required.
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "112");
		o.addProperty("descricao", "Previdência Social 13o Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "113");
		o.addProperty("descricao", "Contribuição Previdência Complementar");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF");
		// Code 114 has three children. Children 1 and 2 are required; child 3 is optional.
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF sobre 13o Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF sobre PLR");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "115");
		o.addProperty("descricao", "Outros Descontos");
		// Code 115 appears both with a null codFilho and with codFilho 41. A consumer matching on
		// codResc alone would find two entries here.
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "115");
		o.addProperty("descricao", "Faltas/DSR maior que Saldo Salário");
		// This child number is 41 rather than 1, so codFilho values are not always numbered from 1
		// within a code.
		o.addProperty("codFilho", 41);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "116");
		o.addProperty("descricao", "Desconto de Valor Líquido de TRCT Quitado (Decisão Judicial)");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "118");
		o.addProperty("descricao", "Comp. Dias Salário Férias \u0096 Mês Anterior Rescisão");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		// result holds its own references to every entry, so clearing the local variable here does
		// not affect what is returned.
		o = null;

		// The method always returns the same fixed entries. It never returns null or an empty
		// array.
		return result;
	}

}
