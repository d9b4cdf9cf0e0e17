/*
 * Produces a semicolon-separated text file for a set of selected employees, in one of four layouts
 * chosen by the type code "O", "C", "A" or "P". gerarArquivoBEM opens a session, derives CODEMP
 * from the first employee and a CODFUNC IN filter from all of them, then loads the SQL script for
 * the type. It injects the filter into the script's placeholder comment, binds the parameters and
 * enables the current dialect's section. gerar then writes the matching getCabecalho header and
 * one line per result row, with each column rendered as text.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.EventosPorGrupo;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class ArquivoBEMHelper {

	/**
	 * SimpleDateFormat is not thread-safe, so every call formats with this shared static instance
	 * while holding its lock.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Gera o arquivo BEM do tipo esperado com base nos itens passados por parametro.
	 */
	public static String gerarArquivoBEM(String tipoArquivo, JsonArray funcionarios, String digitoAgencia, String digitoConta) throws Exception {
		String arquivo = null;
		
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// CODEMP is taken from the first employee only, so every employee in the array is
			// assumed to share that company. An empty array binds null.
			BigDecimal codEmp = getCodEmp(funcionarios);
			String prefix = "";
			// The filter column is left unqualified for the "O" script and prefixed with the FUN
			// alias for the others, to match how each script names the column.
			if(!"O".equals(tipoArquivo)) {
				prefix = "FUN.";
			}
			String filtroFuncionarios = getFiltroFuncionarios(funcionarios, prefix);
			
			if ("O".equals(tipoArquivo)) {
				sql = new NativeSql(jdbc, EventosPorGrupo.class, "sql/arquivoBemInicial.sql");
			} else if ("C".equals(tipoArquivo)){
				sql = new NativeSql(jdbc, EventosPorGrupo.class, "sql/arquivoBemCancelamento.sql");
			} else if ("A".equals(tipoArquivo)){
				sql = new NativeSql(jdbc, EventosPorGrupo.class, "sql/arquivoBemAdiantamento.sql");
			} else if ("P".equals(tipoArquivo)){
				sql = new NativeSql(jdbc, EventosPorGrupo.class, "sql/arquivoBemProrrogacao.sql");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00659", new Exception(
						"Tipo de arquivo não suportado."));
			}
			
			// Replaces the "FILTRO FUNCIONARIO" marker comment in the script with the built AND
			// clause. Without it, the query is not limited to the chosen employees.
			sql.replaceSQLComment("FILTRO FUNCIONARIO", filtroFuncionarios);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DIGAGENCIA", digitoAgencia);
			sql.setNamedParameter("DIGCONTA", digitoConta);
			
			// Only the marker for the connected database is removed, so that dialect's section of
			// the script takes effect.
			if (jdbc.isOracle()) {
				sql.removeSQLComment("ORACLE");
			} else {
				sql.removeSQLComment("SQLSERVER");
			}
			
			res = sql.executeQuery();
			
			arquivo = gerar(getCabecalho(tipoArquivo), res);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The session and the JDBC session are closed before the statement and result set are
			// released.
			JapeSession.close(hnd);
			jdbc.closeSession();
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return arquivo;
	}
	
	/**
	 * Returns the header line for each layout; its columns must match the SELECT list of the
	 * corresponding script. An unknown type yields null, but gerarArquivoBEM rejects such types
	 * first.
	 */
	private static String getCabecalho(String tipoArquivo) {
		if ("O".equals(tipoArquivo)) {
			return "Tipo Inscricao;CNPJ/CEI;CNO;Data Admissao;CPF Trabalhador;PIS/PASEP Trabalhador;"
			+ "Nome Trabalhador;Nome Mae Trabalhador;Data Nascimento Trabalhador;Tipo Adesao;"
			+ "Data Acordo;Percentual Reducao Carga Horaria;Dias Duracao;Codigo Banco;Agencia Bancaria;"
			+ "DV Agencia Bancaria;Conta Bancaria;DV Conta Bancaria;Tipo Conta;Ultimo Salario;"
			+ "Penultimo Salario;Antepenultimo Salario";
		} else if ("C".equals(tipoArquivo)) {
			return "Tipo Inscricao;CNPJ/CEI;CNO;Data Admissao;CPF Trabalhador;Data Acordo";
		} else if ("A".equals(tipoArquivo)) {
			return "Tipo Inscricao;CNPJ/CEI;CNO;Data Admissao;CPF Trabalhador;Data Acordo;Data Antecipacao";
		} else if ("P".equals(tipoArquivo)) {
			return "Tipo Inscricao;CNPJ/CEI;CNO;Data Admissao;CPF Trabalhador;Data Acordo;Dias Prorrogacao";
		}
		
		return null;
	}

	/**
	 * Output is the header, then one line per row, with ";" between columns and "\n" between lines
	 * and no trailing separator. Example: three columns holding 7, SQL NULL and a date produce
	 * "7;;dd/MM/yyyy".
	 */
	private static String gerar(String cabecalho, ResultSet res) throws Exception {
		StringBuilder arquivo = new StringBuilder();
		arquivo.append(cabecalho);
		arquivo.append("\n");
		
		try {
			ResultSetMetaData meta = res.getMetaData();
			int columnCount = meta.getColumnCount();
			boolean first = true;
			while (res.next()) {
				if (!first) {
					arquivo.append("\n"); // o último element não pecisa da "\n"
				}
				for (int column = 1; column <= columnCount; column++) {
					Object value = res.getObject(column);
					String fieldValue = null;
					int type = meta.getColumnType(column);
					// DATE and TIMESTAMP columns are formatted as dd/MM/yyyy. Every other type
					// uses the driver's getString text.
					if ((type == Types.DATE || type == Types.TIMESTAMP) && value != null) {
						if("".equals(value.toString().trim())) {
							fieldValue = value.toString().trim();
						}else {
							synchronized (sdf) {
								fieldValue = sdf.format(value);
							}
						}
					}else {
						fieldValue = res.getString(column);
					}

					// Both SQL NULL and the literal text "null" become an empty field.
					if("null".equals(fieldValue) || fieldValue == null) {
						fieldValue = "";
					}
					
					arquivo.append(fieldValue);
					
					if (column < columnCount) {
						arquivo.append(";"); // o último element não pecisa do ";"
					}
				}

				first = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return arquivo.toString();
	}
	
	/**
	 * Builds a clause such as " AND FUN.CODFUNC IN (12,34) " from each element's CODFUNC, in array
	 * order and without removing duplicates.
	 */
	private static String getFiltroFuncionarios(JsonArray funcionarios, String prefix) {
		StringBuilder funcs = new StringBuilder();
		funcs.append(" AND ");
		funcs.append(prefix);
		funcs.append("CODFUNC IN (");
	
		Iterator<JsonElement> ite = funcionarios.iterator();
		boolean first = true;
		while (ite.hasNext()) {
			if (!first) {
				funcs.append(",");
			}
			
			JsonObject funcionario = ite.next().getAsJsonObject();
			BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			funcs.append(codFunc.toString());

			first = false;
		}
		
		funcs.append(") ");

		return funcs.toString();
	}
	
	/**
	 * Reads CODEMP from the first array element only, and returns null for an empty array.
	 */
	private static BigDecimal getCodEmp(JsonArray funcionarios) {
		BigDecimal codEmp = null;

		Iterator<JsonElement> ite = funcionarios.iterator();
		if(ite.hasNext()) {
			JsonObject func = ite.next().getAsJsonObject();
			codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
		}

		return codEmp;
	}
}
