/*
 * Builds per-company payroll summary cards from a query result and serializes them to Gson JSON.
 * toMap reads each ResultSet row into a card keyed by company, payroll type and reference day,
 * computing a numeric status from the row's counts; toList and the toArray overloads then chain
 * map to list to JsonArray, with toJson choosing a status code and label from the counters. add
 * merges two cards into a new one by summing their counters, leaving both inputs unchanged.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardEmpresaGerenciador {

	private BigDecimal codEmp;
	private Timestamp referencia;
	private String tipFolha;
	private String nomeFantasia;
	private BigDecimal numFolhas;
	private BigDecimal numErros;
	private BigDecimal numAvisos;
	private BigDecimal numAgendadas;
	private BigDecimal numFechadas;
	private BigDecimal numProntaContabil;
	private BigDecimal numProntaFinanceiro;
	private BigDecimal numProntaFechamento;
	private BigDecimal numReabertas;
	private String tipo;
	private String teste;
	/**
	 * Numeric status computed by toMap and emitted as statusFolha; the card built by add takes it
	 * from the argument card.
	 */
	private BigDecimal status;

	/**
	 * Starts every counter at BigDecimal.ZERO so add and toJson can call add and compareTo on them
	 * without null checks.
	 */
	public CardEmpresaGerenciador(BigDecimal codEmp, Timestamp referencia, String tipFolha,
			String nomeFantasia, String tipo, String teste, BigDecimal status) {
		this.codEmp = codEmp;
		this.referencia = referencia;
		this.tipFolha = tipFolha;
		this.nomeFantasia = nomeFantasia;
		this.tipo = tipo;
		this.teste = teste;
		this.status = status;
		this.numFolhas = BigDecimal.ZERO;
		this.numErros = BigDecimal.ZERO;
		this.numAvisos = BigDecimal.ZERO;
		this.numAgendadas = BigDecimal.ZERO;
		this.numFechadas = BigDecimal.ZERO;
		this.numProntaContabil = BigDecimal.ZERO;
		this.numProntaFinanceiro = BigDecimal.ZERO;
		this.numProntaFechamento = BigDecimal.ZERO;
		this.numReabertas = BigDecimal.ZERO;
	}

	/**
	 * Stores every counter exactly as passed, with no defaulting, unlike the shorter constructor;
	 * toMap passes the values read from the row.
	 */
	public CardEmpresaGerenciador(BigDecimal codEmp, Timestamp referencia, String tipFolha,
			String nomeFantasia, BigDecimal numFolhas, BigDecimal numErros, BigDecimal numAvisos,
			BigDecimal numAgendadas, BigDecimal numFechadas, BigDecimal numProntaContabil,
			BigDecimal numProntaFinanceiro, BigDecimal numProntaFechamento, BigDecimal numReabertas, String tipo,
			String teste, BigDecimal status) {
		this.codEmp = codEmp;
		this.referencia = referencia;
		this.tipFolha = tipFolha;
		this.nomeFantasia = nomeFantasia;
		this.numFolhas = numFolhas;
		this.numErros = numErros;
		this.numAvisos = numAvisos;
		this.numAgendadas = numAgendadas;
		this.numFechadas = numFechadas;
		this.numProntaContabil = numProntaContabil;
		this.numProntaFinanceiro = numProntaFinanceiro;
		this.numProntaFechamento = numProntaFechamento;
		this.numReabertas = numReabertas;
		this.tipo = tipo;
		this.teste = teste;
		this.status = status;
	}

	/**
	 * Formats only the day, month and year of referencia as dd/MM/yyyy, dropping the time; returns
	 * null when referencia is null. A new SimpleDateFormat is created on each call.
	 */
	public String getReferenciaAsString() {
		String result = null;
		if (referencia != null) {
			result = new SimpleDateFormat("dd/MM/yyyy").format(referencia);
		}
		return result;
	}

	/**
	 * Because the reference part goes through getReferenciaAsString, two timestamps on the same
	 * day give the same key. For codEmp 1 and tipFolha N the key is 1:N: followed by the
	 * dd/MM/yyyy day; a null referencia yields the text null.
	 */
	public String getKey() {
		return this.codEmp + ":" + this.tipFolha + ":" + getReferenciaAsString();
	}

	/**
	 * Builds the card's JSON; every counter must be non-null, since each status test calls
	 * compareTo on them.
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();

		// Picks one status by first match: any errors gives 3, all sheets closed 1, any warnings
		// 4, any ready for financial 0, any ready for accounting 5, any reopened 7, and all sheets
		// ready for closing with none ready for financial or accounting 6. Closed is tested by
		// equality with numFolhas, so 0 sheets and 0 closed gives 1. When nothing matches, status
		// and descrStatus are left out.
		if (this.numErros.compareTo(BigDecimal.ZERO) > 0) {
			json.addProperty("status", "3");
			json.addProperty("descrStatus", "Com erro");
		} else if (this.numFechadas.compareTo(this.numFolhas) == 0) {
			json.addProperty("status", "1");
			json.addProperty("descrStatus", "Fechadas");
		} else if (this.numAvisos.compareTo(BigDecimal.ZERO) > 0) {
			json.addProperty("status", "4");
			json.addProperty("descrStatus", "Com avisos");
		} else if (this.numProntaFinanceiro.compareTo(BigDecimal.ZERO) > 0) {
			json.addProperty("status", "0");
			json.addProperty("descrStatus", "Pronto para a integração financeira");
		} else if (this.numProntaContabil.compareTo(BigDecimal.ZERO) > 0) {
			json.addProperty("status", "5");
			json.addProperty("descrStatus", "Pronto para a integraçãoo contábil");
		} else if (this.numReabertas.compareTo(BigDecimal.ZERO) > 0) {
			json.addProperty("status", "7");
			json.addProperty("descrStatus", "Reabertas");
		} else if (this.numProntaFechamento.compareTo(this.numFolhas) == 0
				&& this.numProntaFinanceiro.compareTo(BigDecimal.ZERO) == 0
				&& this.numProntaContabil.compareTo(BigDecimal.ZERO) == 0) {
			json.addProperty("status", "6");
			json.addProperty("descrStatus", "Pronto para o fechamento");
		}

		// Counters are written as JSON numbers under keys that differ from the field names, such
		// as numErros as advertencias and teste as tabelateste; statusFolha carries the toMap
		// status, separate from the status chosen above.
		json.addProperty("codEmp", this.codEmp);
		json.addProperty("dataRef", this.getReferenciaAsString());
		json.addProperty("tipoFolha", TipoFolha.getTipoFolha(this.tipFolha));
		json.addProperty("nomeFantasia", this.nomeFantasia);
		json.addProperty("folhas", this.numFolhas);
		json.addProperty("advertencias", this.numErros);
		json.addProperty("avisos", this.numAvisos);
		json.addProperty("agendadas", this.numAgendadas);
		json.addProperty("fechadas", this.numFechadas);
		json.addProperty("prontasContabilidade", this.numProntaContabil);
		json.addProperty("prontasFinanceiro", this.numProntaFinanceiro);
		json.addProperty("prontasFechamento", this.numProntaFechamento);
		json.addProperty("reabertas", this.numReabertas);
		json.addProperty("natureza", this.tipo);
		json.addProperty("tabelateste", this.teste);
		json.addProperty("statusFolha", this.status);

		return json;
	}

	/**
	 * Copies the map's values into a new list in the map's iteration order, which for the HashMap
	 * built by toMap is unspecified.
	 */
	public static List<CardEmpresaGerenciador> toList(Map<String, CardEmpresaGerenciador> map) {
		List<CardEmpresaGerenciador> list = new ArrayList<CardEmpresaGerenciador>();
		for (Map.Entry<String, CardEmpresaGerenciador> item : map.entrySet()) {
			list.add(item.getValue());
		}
		return list;
	}

	/**
	 * Runs the whole chain ResultSet to map to list to JsonArray, advancing the ResultSet to its
	 * end; toMap does not close it.
	 */
	public static JsonArray toArray(ResultSet rs) throws Exception {
		return toArray(CardEmpresaGerenciador.toMap(rs));
	}

	public static JsonArray toArray(Map<String, CardEmpresaGerenciador> map) {
		return toArray(CardEmpresaGerenciador.toList(map));
	}

	/**
	 * Adds each card's toJson result in list order; an empty list gives an empty array.
	 */
	public static JsonArray toArray(List<CardEmpresaGerenciador> list) {
		JsonArray arr = new JsonArray();
		for (CardEmpresaGerenciador item : list) {
			arr.add(item.toJson());
		}
		return arr;
	}

	/**
	 * Returns a new card whose identity fields and status come from the argument and whose
	 * counters are this card's plus the argument's; neither card is modified. For example,
	 * numFolhas 2 here and 3 in card gives 5.
	 */
	public CardEmpresaGerenciador add(CardEmpresaGerenciador card) {
		CardEmpresaGerenciador result = new CardEmpresaGerenciador(card.getCodEmp(), card.getReferencia(),
				card.getTipFolha(), card.getNomeFantasia(), card.getTipo(), card.getTeste(), card.getStatus());
		result.setNumFolhas(this.numFolhas.add(card.getNumFolhas()));
		result.setNumErros(this.numErros.add(card.getNumErros()));
		result.setNumAvisos(this.numAvisos.add(card.getNumAvisos()));
		result.setNumAgendadas(this.numAgendadas.add(card.getNumAgendadas()));
		result.setNumFechadas(this.numFechadas.add(card.getNumFechadas()));
		result.setNumProntaContabil(this.numProntaContabil.add(card.getNumProntaContabil()));
		result.setNumProntaFinanceiro(this.numProntaFinanceiro.add(card.getNumProntaFinanceiro()));
		result.setNumProntaFechamento(this.numProntaFechamento.add(card.getNumProntaFechamento()));
		result.setNumReabertas(this.numReabertas.add(card.getNumReabertas()));
		return result;
	}

	/**
	 * Reads until rs.next() is false, builds one card per row and stores it under getKey; a later
	 * row with the same key replaces the earlier one rather than being summed.
	 */
	public static Map<String, CardEmpresaGerenciador> toMap(ResultSet rs) throws Exception {
		Map<String, CardEmpresaGerenciador> map = new HashMap<String, CardEmpresaGerenciador>();
		while (rs.next()) {
			// Rows whose TIPFOLHA is X, in either case, are skipped.
			if ("X".equals(rs.getString("TIPFOLHA").toUpperCase())) {
				continue;
			}
			// Status uses positive-count tests in a fixed order: errors 3, closed 1, warnings 4,
			// ready for financial 0, ready for accounting 5, reopened 7, ready for closing 6,
			// otherwise 0. Here closed means any closed sheet rather than all of them; getInt
			// reads SQL NULL as 0.
			int status = 0;
			if (rs.getInt("NUMERROS") > 0) {
				status = 3;
			} else if (rs.getInt("NUMFECHADAS") > 0) {
				status = 1;
			} else if (rs.getInt("NUMAVISOS") > 0) {
				status = 4;
			} else if (rs.getInt("NUMPRONTAFINANCEIRO") > 0) {
				status = 0;
			} else if (rs.getInt("NUMPRONTACONTABIL") > 0) {
				status = 5;
			} else if (rs.getInt("NUMREABERTAS") > 0) {
				status = 7;
			} else if (rs.getInt("NUMPRONTAFECHAMENTO") > 0) {
				status = 6;
			}
			CardEmpresaGerenciador card = new CardEmpresaGerenciador(rs.getBigDecimal("CODEMP"),
					rs.getTimestamp("REFERENCIA"), rs.getString("TIPFOLHA"), rs.getString("NOMEFANTASIA"),
					rs.getBigDecimal("NUMFOLHAS"), rs.getBigDecimal("NUMERROS"), rs.getBigDecimal("NUMAVISOS"),
					rs.getBigDecimal("NUMAGENDADAS"), rs.getBigDecimal("NUMFECHADAS"),
					rs.getBigDecimal("NUMPRONTACONTABIL"), rs.getBigDecimal("NUMPRONTAFINANCEIRO"),
					rs.getBigDecimal("NUMPRONTAFECHAMENTO"), rs.getBigDecimal("NUMREABERTAS"), rs.getString("TIPO"),
					rs.getString("TESTE"), BigDecimal.valueOf(status));
			map.put(card.getKey(), card);
		}
		return map;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public String getTipFolha() {
		return tipFolha;
	}

	public void setTipFolha(String tipFolha) {
		this.tipFolha = tipFolha;
	}

	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}

	public BigDecimal getNumFolhas() {
		return numFolhas;
	}

	public void setNumFolhas(BigDecimal numFolhas) {
		this.numFolhas = numFolhas;
	}

	public BigDecimal getNumErros() {
		return numErros;
	}

	public void setNumErros(BigDecimal numErros) {
		this.numErros = numErros;
	}

	public BigDecimal getNumAvisos() {
		return numAvisos;
	}

	public void setNumAvisos(BigDecimal numAvisos) {
		this.numAvisos = numAvisos;
	}

	public BigDecimal getNumAgendadas() {
		return numAgendadas;
	}

	public void setNumAgendadas(BigDecimal numAgendadas) {
		this.numAgendadas = numAgendadas;
	}

	public BigDecimal getNumFechadas() {
		return numFechadas;
	}

	public void setNumFechadas(BigDecimal numFechadas) {
		this.numFechadas = numFechadas;
	}

	public BigDecimal getNumProntaContabil() {
		return numProntaContabil;
	}

	public void setNumProntaContabil(BigDecimal numProntaContabil) {
		this.numProntaContabil = numProntaContabil;
	}

	public BigDecimal getNumProntaFinanceiro() {
		return numProntaFinanceiro;
	}

	public void setNumProntaFinanceiro(BigDecimal numProntaFinanceiro) {
		this.numProntaFinanceiro = numProntaFinanceiro;
	}

	public BigDecimal getNumProntaFechamento() {
		return numProntaFechamento;
	}

	public void setNumProntaFechamento(BigDecimal numProntaFechamento) {
		this.numProntaFechamento = numProntaFechamento;
	}

	public BigDecimal getNumReabertas() {
		return numReabertas;
	}

	public void setNumReabertas(BigDecimal numReabertas) {
		this.numReabertas = numReabertas;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getTeste() {
		return teste;
	}

	public void setTeste(String teste) {
		this.teste = teste;
	}

	public BigDecimal getStatus() {
		return status;
	}

	public void setStatus(BigDecimal status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "CardEmpresaGerenciador [codEmp=" + codEmp + ", referencia=" + referencia + ", tipFolha=" + tipFolha
				+ ", nomeFantasia=" + nomeFantasia + ", numFolhas=" + numFolhas + ", numErros=" + numErros
				+ ", numAvisos=" + numAvisos + ", numAgendadas=" + numAgendadas + ", numFechadas=" + numFechadas
				+ ", numProntaContabil=" + numProntaContabil + ", numProntaFinanceiro=" + numProntaFinanceiro
				+ ", numProntaFechamento=" + numProntaFechamento + ", numReabertas=" + numReabertas + ", tipo=" + tipo
				+ ", teste=" + teste + ", status=" + status + "]";
	}

}
