/*
 * Loads, saves and prefills employee admission forms as Gson JSON, keyed by CPF. getDados reads
 * one TFPREQADM row with looked-up descriptions, then attaches the stored files through getAnexos
 * and the dependents through getDadosDependentes; getFuncOldData builds the same kind of object
 * from the newest TFPFUN row for a CPF. salvar goes the other way: it updates the admission row
 * from a SQL resource, replaces the dependents through saveDependentes (delete then insert), and,
 * when the update reports success, resolves the request id with getReqID and replaces the
 * attachment rows. Dates travel as day/month/year text, and S/N flags become JSON booleans on read
 * and go through getBoolen on write. Every database method takes the caller's JdbcWrapper and
 * releases its statements in a finally block.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Holds no state: there are no fields, and every member is static, so each call works only on its
 * arguments and the connection wrapper it is given.
 */
public class AdmissaoHelper {

	/**
	 * Returns the admission form for one CPF, or null when no TFPREQADM row matches. Only the
	 * first matching row is read. The "cpf" property echoes the argument, not the stored column.
	 * Attachments and dependents are fetched with the row's ID while this result set is still
	 * open, so each nested call opens its own statement on the same wrapper. Any failure
	 * propagates to the caller after the result set and statement are released.
	 */
	public static JsonObject getDados(String cpf, JdbcWrapper jdbc) throws Exception {
		// Selects every admission column, plus one correlated subquery per coded field that
		// returns the matching city, neighbourhood, street or state description under a DESCR
		// alias. A code with no lookup row leaves its alias null rather than dropping the
		// admission row.
		String query = "SELECT ";
		query = query.concat(" ADM.* ");
		query = query.concat(" ,(SELECT NOMECID FROM TSICID WHERE CODCID = ADM.CIDNASC) AS DESCRCIDNASC ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFNASC) AS DESCRUFNASC ");
		query = query.concat(" ,(SELECT NOMEEND FROM TSIEND WHERE CODEND = ADM.CODEND ) AS DESCRCODEND ");
		query = query.concat(" ,(SELECT NOMEBAI FROM TSIBAI WHERE CODBAI = ADM.CODBAI) AS DESCRCODBAI ");
		query = query.concat(" ,(SELECT NOMECID FROM TSICID WHERE CODCID = ADM.CODCID) AS DESCRCODCID ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFENDERECO) AS DESCRUFENDERECO ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFCPS) AS DESCRUFCPS ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFRG) AS DESCRUFRG ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFCNH) AS DESCRUFCNH ");
		query = query.concat(" ,(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = ADM.UFPPORTE) AS DESCRUFPPORTE ");
		// CPF is compared exactly as passed. salvar binds the CPF with dots and hyphens stripped,
		// so callers should use the same digits-only form here to find the row it wrote.
		query = query.concat(" FROM TFPREQADM ADM WHERE CPF = :CPF ");
		
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject ADMISSAO = null;
		try {
			// Pattern is two-digit day, two-digit month and four-digit year, joined by slashes. A
			// new formatter is made on each call, so no instance is shared between calls.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			
			rs = sql.executeQuery();
			
			// An if rather than a loop: extra rows for the same CPF are ignored, and an empty
			// result skips everything and leaves ADMISSAO null.
			if (rs.next()) {
				// ID is the admission key; the nested attachment and dependent queries below use
				// it.
				BigDecimal ID = rs.getBigDecimal("ID");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODDEP = rs.getBigDecimal("CODDEP");
				String NOMEFUNC = rs.getString("NOMEFUNC");
				String PIS = rs.getString("PIS");
				Timestamp DTCADPIS = rs.getTimestamp("DTCADPIS");
				String SEXO = rs.getString("SEXO");
				BigDecimal ESTADOCIVIL = rs.getBigDecimal("ESTADOCIVIL");
				BigDecimal NIVESC = rs.getBigDecimal("NIVESC");
				BigDecimal RACAFUNCIONARIO = rs.getBigDecimal("RACAFUNCIONARIO");
				BigDecimal NACIONALIDADE = rs.getBigDecimal("NACIONALIDADE");
				String NOMEMAE = rs.getString("NOMEMAE");
				String NOMEPAI = rs.getString("NOMEPAI");
				BigDecimal CIDNASC = rs.getBigDecimal("CIDNASC");
				String DESCRCIDNASC = rs.getString("DESCRCIDNASC");
				Timestamp DTNASC = rs.getTimestamp("DTNASC");
				BigDecimal UFNASC = rs.getBigDecimal("UFNASC");
				String DESCRUFNASC = rs.getString("DESCRUFNASC");
				BigDecimal CODEND = rs.getBigDecimal("CODEND");
				String DESCRCODEND = rs.getString("DESCRCODEND");
				String NUMEND = rs.getString("NUMEND");
				String COMPLEMENTO = rs.getString("COMPLEMENTO");
				BigDecimal CODBAI = rs.getBigDecimal("CODBAI");
				String DESCRCODBAI = rs.getString("DESCRCODBAI");
				BigDecimal CODCID = rs.getBigDecimal("CODCID");
				String DESCRCODCID = rs.getString("DESCRCODCID");
				String CEP = rs.getString("CEP");
				BigDecimal UFENDERECO = rs.getBigDecimal("UFENDERECO");
				String DESCRUFENDERECO = rs.getString("DESCRUFENDERECO");
				String TELEFONE = rs.getString("TELEFONE");
				String CELULAR = rs.getString("CELULAR");
				String EMAIL = rs.getString("EMAIL");
				BigDecimal NUMCPS = rs.getBigDecimal("NUMCPS");
				BigDecimal UFCPS = rs.getBigDecimal("UFCPS");
				String DESCRUFCPS = rs.getString("DESCRUFCPS");
				Timestamp DTCPS = rs.getTimestamp("DTCPS");
				String SERIECPS = rs.getString("SERIECPS");
				String IDENTIDADE = rs.getString("IDENTIDADE");
				Timestamp DTRG = rs.getTimestamp("DTRG");
				String ORGAORG = rs.getString("ORGAORG");
				String COMPLEMENTORG = rs.getString("COMPLEMENTORG");
				BigDecimal UFRG = rs.getBigDecimal("UFRG");
				String DESCRUFRG = rs.getString("DESCRUFRG");
				String NROCNH = rs.getString("NROCNH");
				Timestamp PRIMEIRACNH = rs.getTimestamp("PRIMEIRACNH");
				Timestamp VENCIMENTOCNH = rs.getTimestamp("VENCIMENTOCNH");
				String CATEGORIACNH = rs.getString("CATEGORIACNH");
				String ORGAOCNH = rs.getString("ORGAOCNH");
				Timestamp DTEXPCNH = rs.getTimestamp("DTEXPCNH");
				BigDecimal UFCNH = rs.getBigDecimal("UFCNH");
				String DESCRUFCNH = rs.getString("DESCRUFCNH");
				String RNE = rs.getString("RNE");
				String ORGAORNE = rs.getString("ORGAORNE");
				Timestamp DTEXPRNE = rs.getTimestamp("DTEXPRNE");
				String TITELEITORAL = rs.getString("TITELEITORAL");
				BigDecimal ZONAELEITORAL = rs.getBigDecimal("ZONAELEITORAL");
				BigDecimal SECAOELEITORAL = rs.getBigDecimal("SECAOELEITORAL");
				String NRORESERVISTA = rs.getString("NRORESERVISTA");
				String NROPASSAPORTE = rs.getString("NROPASSAPORTE");
				String EMISSORPPORTE = rs.getString("EMISSORPPORTE");
				BigDecimal UFPPORTE = rs.getBigDecimal("UFPPORTE");
				String DESCRUFPPORTE = rs.getString("DESCRUFPPORTE");
				Timestamp DTEMIPPORTE = rs.getTimestamp("DTEMIPPORTE");
				Timestamp DTVALPPORTE = rs.getTimestamp("DTVALPPORTE");
				// Flag columns become booleans by exact comparison with "S": "S" gives true, while
				// "N" or a lowercase "s" both give false.
				Boolean DEFICIENTEFISICO = rs.getString("DEFICIENTEFISICO").equals("S") ? true : false;
				BigDecimal TIPDEFICIENCIA = rs.getBigDecimal("TIPDEFICIENCIA");
				String OBSDEFICIENCIA = rs.getString("OBSDEFICIENCIA");
				Boolean INFOCOTA = rs.getString("INFOCOTA").equals("S") ? true : false;
				Timestamp DTCHEGPAIS = rs.getTimestamp("DTCHEGPAIS");
				Boolean CASADOBR = rs.getString("CASADOBR").equals("S") ? true : false;
				Boolean FILHOSBR = rs.getString("FILHOSBR").equals("S") ? true : false;
				BigDecimal CLASSTRABESTRANG = rs.getBigDecimal("CLASSTRABESTRANG");
				BigDecimal CODPAIS = rs.getBigDecimal("CODPAIS");
				String NOVATOFINALIZOU = rs.getString("NOVATOFINALIZOU");
				
				// Property names below are the contract shared with salvar, which reads the same
				// keys back; renaming one here without changing salvar breaks the round trip.
				ADMISSAO = new JsonObject();
				ADMISSAO.addProperty("codReqAdm", ID);
				ADMISSAO.addProperty("codEmp", CODEMP);
				ADMISSAO.addProperty("codDep", CODDEP);
				ADMISSAO.addProperty("nome", NOMEFUNC);
				// Uses the caller's argument, so the JSON shows the CPF in whatever format it was
				// requested with.
				ADMISSAO.addProperty("cpf", cpf);
				ADMISSAO.addProperty("pis", PIS);
				// Each nullable timestamp becomes a formatted string, or a JSON null property when
				// the column is null, so the key is still present in the object.
				ADMISSAO.addProperty("dtPis", DTCADPIS != null ? sdf.format(DTCADPIS) : null);
				ADMISSAO.addProperty("sexo", SEXO);
				ADMISSAO.addProperty("estadoCivil", ESTADOCIVIL);
				ADMISSAO.addProperty("escolaridade", NIVESC);
				ADMISSAO.addProperty("raca", RACAFUNCIONARIO);
				ADMISSAO.addProperty("nacionalidade", NACIONALIDADE);
				ADMISSAO.addProperty("nomeMae", NOMEMAE);
				ADMISSAO.addProperty("nomePai", NOMEPAI);
				ADMISSAO.addProperty("cidadeNascimento", CIDNASC);
				ADMISSAO.addProperty("descrCidadeNascimento", DESCRCIDNASC);
				ADMISSAO.addProperty("dataNascimento", DTNASC != null ? sdf.format(DTNASC) : null);
				ADMISSAO.addProperty("ufNascimento", UFNASC);
				ADMISSAO.addProperty("descrUfNascimento", DESCRUFNASC);
				ADMISSAO.addProperty("codEndereco", CODEND);
				ADMISSAO.addProperty("descrCodEndereco", DESCRCODEND);
				ADMISSAO.addProperty("numEndereco", NUMEND);
				ADMISSAO.addProperty("complementoEndereco", COMPLEMENTO);
				ADMISSAO.addProperty("bairroEndereco", CODBAI);
				ADMISSAO.addProperty("descrCodBai", DESCRCODBAI);
				ADMISSAO.addProperty("cidadeEndereco", CODCID);
				ADMISSAO.addProperty("descrCodCid", DESCRCODCID);
				ADMISSAO.addProperty("cepEndereco", CEP);
				ADMISSAO.addProperty("ufEndereco", UFENDERECO);
				ADMISSAO.addProperty("descrUfEndereco", DESCRUFENDERECO);
				ADMISSAO.addProperty("telefone", TELEFONE);
				ADMISSAO.addProperty("celular", CELULAR);
				ADMISSAO.addProperty("email", EMAIL);
				ADMISSAO.addProperty("numcps", NUMCPS);
				ADMISSAO.addProperty("ufcps", UFCPS);
				ADMISSAO.addProperty("descrUfcps", DESCRUFCPS);
				// Same null-to-JSON-null date pattern; the UF code and its looked-up description
				// travel as separate keys.
				ADMISSAO.addProperty("dtcps", DTCPS != null ? sdf.format(DTCPS) : null);				
				ADMISSAO.addProperty("seriecps", SERIECPS);
				ADMISSAO.addProperty("identidade", IDENTIDADE);
				ADMISSAO.addProperty("dtrg", DTRG != null ? sdf.format(DTRG) : null);				
				ADMISSAO.addProperty("orgaorg", ORGAORG);
				ADMISSAO.addProperty("complementorg", COMPLEMENTORG);
				ADMISSAO.addProperty("ufrg", UFRG);
				ADMISSAO.addProperty("descrUfrg", DESCRUFRG);				
				ADMISSAO.addProperty("nrocnh", NROCNH);
				ADMISSAO.addProperty("primeiracnh", PRIMEIRACNH != null ? sdf.format(PRIMEIRACNH) : null);
				ADMISSAO.addProperty("vencimentocnh", VENCIMENTOCNH != null ? sdf.format(VENCIMENTOCNH) : null);
				ADMISSAO.addProperty("categoriacnh", CATEGORIACNH);
				ADMISSAO.addProperty("orgaocnh", ORGAOCNH);
				ADMISSAO.addProperty("dtexpcnh", DTEXPCNH != null ? sdf.format(DTEXPCNH) : null);
				ADMISSAO.addProperty("ufcnh", UFCNH);
				ADMISSAO.addProperty("descrUfcnh", DESCRUFCNH);
				ADMISSAO.addProperty("rne", RNE);
				ADMISSAO.addProperty("orgaorne", ORGAORNE);
				ADMISSAO.addProperty("dtexprne", DTEXPRNE != null ? sdf.format(DTEXPRNE) : null);
				ADMISSAO.addProperty("nrotitulo", TITELEITORAL);
				ADMISSAO.addProperty("zonaeleitoral", ZONAELEITORAL);
				ADMISSAO.addProperty("secaoeleitoral", SECAOELEITORAL);
				ADMISSAO.addProperty("reservista", NRORESERVISTA);
				ADMISSAO.addProperty("nropassaporte", NROPASSAPORTE);
				ADMISSAO.addProperty("emissorpporte", EMISSORPPORTE);
				ADMISSAO.addProperty("ufpporte", UFPPORTE);
				ADMISSAO.addProperty("descrUfpporte", DESCRUFPPORTE);
				ADMISSAO.addProperty("dtemipporte", DTEMIPPORTE != null ? sdf.format(DTEMIPPORTE) : null);
				ADMISSAO.addProperty("dtvalpporte", DTVALPPORTE != null ? sdf.format(DTVALPPORTE) : null);
				// Written as a JSON boolean. salvar reads this key back as text and converts it
				// with getBoolen.
				ADMISSAO.addProperty("deficientefisico", DEFICIENTEFISICO);
				ADMISSAO.addProperty("tipdeficiencia", TIPDEFICIENCIA);
				ADMISSAO.addProperty("obsdeficiencia", OBSDEFICIENCIA);
				ADMISSAO.addProperty("infocota", INFOCOTA);
				ADMISSAO.addProperty("dataChegada", DTCHEGPAIS != null ? sdf.format(DTCHEGPAIS) : null);
				ADMISSAO.addProperty("casadoBrasileiro", CASADOBR);
				ADMISSAO.addProperty("filhoBrasileiro", FILHOSBR);
				ADMISSAO.addProperty("classificacaoTrabEstrangeiro", CLASSTRABESTRANG);
				ADMISSAO.addProperty("codPais", CODPAIS);
				// Passed through as raw column text, without the S/N to boolean conversion used
				// for the flags above.
				ADMISSAO.addProperty("novatoFinalizou", NOVATOFINALIZOU);
				
				// getAnexos returns a possibly empty array on success, so "anexos" is always an
				// array in a returned object.
				JsonArray anexos =  getAnexos(ID, jdbc);
				ADMISSAO.add("anexos", anexos);
				
				// Dependents are matched by the admission ID, not by CPF.
				ADMISSAO.add("dependentes", getDadosDependentes(jdbc,ID));
			}
		} catch (Exception e) {
			// Rethrown unchanged; the finally block below still releases the result set and
			// statement first.
			throw e;
		} finally {
			// Errors while closing the result set are printed and swallowed, so the statement
			// release below still runs and the method's own result or exception is kept.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		// Null when no admission row was found; callers must check before reading properties.
		return ADMISSAO;
	}
	
	/**
	 * Returns every TFPREQADMDPD row linked to the given admission id as a JSON array, empty when
	 * there are none. There is no ORDER BY, so the order is whatever the database returns. Flag
	 * columns are passed through as their raw text, unlike getDados, which turns the admission's
	 * flags into booleans.
	 */
	public static JsonArray getDadosDependentes(JdbcWrapper jdbc, BigDecimal IDREQADM) throws Exception {
		JsonArray dependentes = new JsonArray();

		ResultSet res = null;
		NativeSql sql = null;
		// Local formatter with the same day/month/year pattern used by getDados, so dependent and
		// admission dates share one format.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREQADMDPD");
			sql.appendSql(" WHERE IDREQADM = :IDREQADM");
			sql.setNamedParameter("IDREQADM", IDREQADM);
			res = sql.executeQuery();
			
			// One JSON object per row; keys here match the ones saveDependentes reads back when
			// the form is saved.
			while (res.next()) {
				JsonObject dpd = new JsonObject();
				dpd.addProperty("nome", res.getString("NOME"));
				dpd.addProperty("depGrauParent", res.getBigDecimal("GRAUPARENT"));
				// The timestamp is read twice, once for the null test and once to format; a null
				// date becomes a JSON null property.
				dpd.addProperty("dtNasc", res.getTimestamp("DTNASC") != null ? format.format(res.getTimestamp("DTNASC")) : null);				
				dpd.addProperty("sexo", res.getString("SEXO"));
				dpd.addProperty("cpf", res.getString("CPF"));
				// Raw column text. saveDependentes reads this key with JsonUtils.getBoolean before
				// writing S or N.
				dpd.addProperty("isDependIRF", res.getString("DEPENDIRF"));
				dpd.addProperty("nomeMae", res.getString("NOMEMAE"));
				dpd.addProperty("isConvenio", res.getString("CONVENIO"));
				dpd.addProperty("isSalFam", res.getString("SALFAM"));
				dpd.addProperty("pensionistaType", res.getString("PENSIONISTA"));
				dpd.addProperty("percPensao", res.getBigDecimal("PERCPENSAO"));
				dpd.addProperty("vlrPensao", res.getBigDecimal("VLRPENSAO"));
				// Exposes the stored sequence, but saveDependentes ignores incoming values and
				// renumbers from 1 on every save.
				dpd.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				dpd.addProperty("percentRepasse", res.getBigDecimal("PERCREPASSEPENSIONISTA"));
				dpd.addProperty("percentHomologNetFGTS", res.getBigDecimal("PERCHNETFGTS"));
				dpd.addProperty("percentHomologNet", res.getBigDecimal("PERCHOMOLOGNET"));
				dpd.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
				dpd.addProperty("incapazTrab", res.getString("INCTRAB"));
				// Read as a number here but written back as text by saveDependentes, which takes
				// it with JsonUtils.getString.
				dpd.addProperty("depNacionalidade", res.getBigDecimal("NACIONALIDADE"));
				dpd.addProperty("adotivo", res.getString("ADOTIVO"));
				dpd.addProperty("decnascvivo", res.getString("DNV"));
				dpd.addProperty("dtLimitIRF", res.getTimestamp("DTLIMIRF") != null ? format.format(res.getTimestamp("DTLIMIRF")) : null);
				dpd.addProperty("dtLimitSalFam", res.getTimestamp("DTLIMSALFAM") != null ? format.format(res.getTimestamp("DTLIMSALFAM")) : null);
				dpd.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
				dependentes.add(dpd);
			}
		} catch (Exception e) {
			throw e;
		} finally  {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
                sql = null;
            }
		}
		return dependentes;
	}
	
	/**
	 * Persists an edited admission form. Order matters: the form must carry codReqAdm, then the
	 * admission row is updated, then the dependents are replaced, and only when the update reports
	 * success are the request's attachments deleted and, if anexos is not null, re-added. The
	 * dependents step runs whatever the update returned. Passing null for anexos after a
	 * successful update therefore clears every stored attachment. Exceptions propagate after all
	 * statements are closed.
	 */
	public static void salvar(JsonObject ADMISSAO, JsonArray anexos, JdbcWrapper jdbc) throws Exception
	{	
		NativeSql reqAdmissao = null;
		NativeSql anx = null;
		NativeSql atualizaStatus = null;
		
		try {
			// The admission key is the only required field. Without it the update would have no
			// target row, so it is checked before any other field is read.
			BigDecimal CODREQADM = JsonUtils.getBigDecimal(ADMISSAO, "codReqAdm");
			
			// Throws the exception returned by SKError.registry for code PES_E00631, cast to
			// IllegalStateException; nothing has been written at this point.
			if (CODREQADM == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00631", new IllegalStateException("Não foi possível localizar o formulário de admissão a ser salvo."));
			}
			
			BigDecimal CODEMP = JsonUtils.getBigDecimal(ADMISSAO, "codEmp");
			BigDecimal CODDEP = JsonUtils.getBigDecimal(ADMISSAO, "codDep");
			// Field reads mirror the keys getDados writes. Text flags such as "deficientefisico"
			// are read as strings and converted later by getBoolen.
			String NOMEFUNC = JsonUtils.getString(ADMISSAO, "nome");
			String CPF = JsonUtils.getString(ADMISSAO, "cpf");
			String PIS = JsonUtils.getString(ADMISSAO, "pis");
			Timestamp DTCADPIS = JsonUtils.getTimestamp(ADMISSAO, "dtPis");
			String SEXO = JsonUtils.getString(ADMISSAO, "sexo");
			BigDecimal ESTADOCIVIL = JsonUtils.getBigDecimal(ADMISSAO, "estadoCivil");
			BigDecimal NIVESC = JsonUtils.getBigDecimal(ADMISSAO, "escolaridade");
			BigDecimal RACAFUNCIONARIO = JsonUtils.getBigDecimal(ADMISSAO, "raca");
			BigDecimal NACIONALIDADE = JsonUtils.getBigDecimal(ADMISSAO, "nacionalidade");
			String NOMEMAE = JsonUtils.getString(ADMISSAO, "nomeMae");
			String NOMEPAI = JsonUtils.getString(ADMISSAO, "nomePai");
			BigDecimal CIDNASC = JsonUtils.getBigDecimal(ADMISSAO, "cidadeNascimento");
			Timestamp DTNASC = JsonUtils.getTimestamp(ADMISSAO, "dataNascimento");
			BigDecimal UFNASC = JsonUtils.getBigDecimal(ADMISSAO, "ufNascimento");
			BigDecimal CODEND = JsonUtils.getBigDecimal(ADMISSAO, "codEndereco");
			String NUMEND = JsonUtils.getString(ADMISSAO, "numEndereco");
			String COMPLEMENTO = JsonUtils.getString(ADMISSAO, "complementoEndereco");
			BigDecimal CODBAI = JsonUtils.getBigDecimal(ADMISSAO, "bairroEndereco");
			BigDecimal CODCID = JsonUtils.getBigDecimal(ADMISSAO, "cidadeEndereco");
			String CEP = JsonUtils.getString(ADMISSAO, "cepEndereco");
			BigDecimal UFENDERECO = JsonUtils.getBigDecimal(ADMISSAO, "ufEndereco");
			String TELEFONE = JsonUtils.getString(ADMISSAO, "telefone");
			String CELULAR = JsonUtils.getString(ADMISSAO, "celular");
			String EMAIL = JsonUtils.getString(ADMISSAO, "email");
			BigDecimal NUMCPS = JsonUtils.getBigDecimal(ADMISSAO, "numcps");
			BigDecimal UFCPS = JsonUtils.getBigDecimal(ADMISSAO, "ufcps");
			Timestamp DTCPS = JsonUtils.getTimestamp(ADMISSAO, "dtcps");
			String SERIECPS = JsonUtils.getString(ADMISSAO, "seriecps");
			String IDENTIDADE = JsonUtils.getString(ADMISSAO, "identidade");
			Timestamp DTRG = JsonUtils.getTimestamp(ADMISSAO, "dtrg");
			String ORGAORG = JsonUtils.getString(ADMISSAO, "orgaorg");
			String COMPLEMENTORG = JsonUtils.getString(ADMISSAO, "complementorg");
			BigDecimal UFRG = JsonUtils.getBigDecimal(ADMISSAO, "ufrg");
			String NROCNH = JsonUtils.getString(ADMISSAO, "nrocnh");
			Timestamp PRIMEIRACNH = JsonUtils.getTimestamp(ADMISSAO, "primeiracnh");
			Timestamp VENCIMENTOCNH = JsonUtils.getTimestamp(ADMISSAO, "vencimentocnh");
			String CATEGORIACNH = JsonUtils.getString(ADMISSAO, "categoriacnh");
			String ORGAOCNH = JsonUtils.getString(ADMISSAO, "orgaocnh");
			Timestamp DTEXPCNH = JsonUtils.getTimestamp(ADMISSAO, "dtexpcnh");
			BigDecimal UFCNH = JsonUtils.getBigDecimal(ADMISSAO, "ufcnh");
			String RNE = JsonUtils.getString(ADMISSAO, "rne");
			String ORGAORNE = JsonUtils.getString(ADMISSAO, "orgaorne");
			Timestamp DTEXPRNE = JsonUtils.getTimestamp(ADMISSAO, "dtexprne");
			String TITELEITORAL = JsonUtils.getString(ADMISSAO, "nrotitulo");
			BigDecimal ZONAELEITORAL = JsonUtils.getBigDecimal(ADMISSAO, "zonaeleitoral");
			BigDecimal SECAOELEITORAL = JsonUtils.getBigDecimal(ADMISSAO, "secaoeleitoral");
			String NRORESERVISTA = JsonUtils.getString(ADMISSAO, "reservista");
			String NROPASSAPORTE = JsonUtils.getString(ADMISSAO, "nropassaporte");
			String EMISSORPPORTE = JsonUtils.getString(ADMISSAO, "emissorpporte");
			BigDecimal UFPPORTE = JsonUtils.getBigDecimal(ADMISSAO, "ufpporte");
			Timestamp DTEMIPPORTE = JsonUtils.getTimestamp(ADMISSAO, "dtemipporte");
			Timestamp DTVALPPORTE = JsonUtils.getTimestamp(ADMISSAO, "dtvalpporte");
			String DEFICIENTEFISICO = JsonUtils.getString(ADMISSAO, "deficientefisico");
			BigDecimal TIPDEFICIENCIA = JsonUtils.getBigDecimal(ADMISSAO, "tipdeficiencia");
			String OBSDEFICIENCIA = JsonUtils.getString(ADMISSAO, "obsdeficiencia");
			String INFOCOTA = JsonUtils.getString(ADMISSAO, "infocota");
			Timestamp DTCHEGPAIS = JsonUtils.getTimestamp(ADMISSAO, "dataChegada");
			String CASADOBR = JsonUtils.getString(ADMISSAO, "casadoBrasileiro");
			String FILHOSBR = JsonUtils.getString(ADMISSAO, "filhoBrasileiro");
			BigDecimal CLASSTRABESTRANG = JsonUtils.getBigDecimal(ADMISSAO, "classificacaoTrabEstrangeiro");
			BigDecimal CODPAIS = JsonUtils.getBigDecimal(ADMISSAO, "codPais");
			String NOVATOFINALIZOU = JsonUtils.getString(ADMISSAO, "novatoFinalizou");
			
			// The update text comes from the resource sql/updateRequisicaoAdmPortal.sql resolved
			// against BibliotecaFolha; each name bound below pairs with a named placeholder in
			// that resource.
			reqAdmissao = new NativeSql(jdbc, BibliotecaFolha.class, "sql/updateRequisicaoAdmPortal.sql");
			reqAdmissao.setNamedParameter("ID", CODREQADM);
			reqAdmissao.setNamedParameter("CODEMP", CODEMP);
			reqAdmissao.setNamedParameter("CODDEP", CODDEP);
			reqAdmissao.setNamedParameter("NOMEFUNC", NOMEFUNC);
			// CPF is stored digits-only: dots and hyphens are removed, so "123.456.789-09" is
			// bound as "12345678909". A null CPF is bound as null.
			if(CPF != null) {
				reqAdmissao.setNamedParameter("CPF", CPF.replaceAll("[\\.\\-]", ""));
			} else {
				reqAdmissao.setNamedParameter("CPF", null);
			}
			reqAdmissao.setNamedParameter("PIS", PIS);
			reqAdmissao.setNamedParameter("DTCADPIS", DTCADPIS);
			reqAdmissao.setNamedParameter("SEXO", SEXO);
			reqAdmissao.setNamedParameter("ESTADOCIVIL", ESTADOCIVIL);
			reqAdmissao.setNamedParameter("NIVESC", NIVESC);
			reqAdmissao.setNamedParameter("RACAFUNCIONARIO", RACAFUNCIONARIO);
			reqAdmissao.setNamedParameter("NACIONALIDADE", NACIONALIDADE);
			reqAdmissao.setNamedParameter("NOMEMAE", NOMEMAE);
			reqAdmissao.setNamedParameter("NOMEPAI", NOMEPAI);
			reqAdmissao.setNamedParameter("CIDNASC", CIDNASC);
			reqAdmissao.setNamedParameter("DTNASC", DTNASC);
			reqAdmissao.setNamedParameter("UFNASC", UFNASC);
			reqAdmissao.setNamedParameter("CODEND", CODEND);
			reqAdmissao.setNamedParameter("NUMEND", NUMEND);
			reqAdmissao.setNamedParameter("COMPLEMENTO", COMPLEMENTO);
			reqAdmissao.setNamedParameter("CODBAI", CODBAI);
			reqAdmissao.setNamedParameter("CODCID", CODCID);
			reqAdmissao.setNamedParameter("CEP", CEP);
			reqAdmissao.setNamedParameter("UFENDERECO", UFENDERECO);
			// Phone numbers lose parentheses and hyphens only; spaces stay, so "(11) 5555-1234"
			// becomes "11 55551234". A null phone is bound as null instead of being processed.
			if(TELEFONE == null){
				reqAdmissao.setNamedParameter("TELEFONE", null);		
			} else {		
				reqAdmissao.setNamedParameter("TELEFONE", TELEFONE.replaceAll("[\\(\\-\\)]", ""));				
			}			
			if (CELULAR == null) {
				reqAdmissao.setNamedParameter("CELULAR", null);				
			} else {
				reqAdmissao.setNamedParameter("CELULAR", CELULAR.replaceAll("[\\(\\-\\)]", ""));
			}
			reqAdmissao.setNamedParameter("EMAIL", EMAIL);
			reqAdmissao.setNamedParameter("NUMCPS", NUMCPS);
			reqAdmissao.setNamedParameter("UFCPS", UFCPS);
			reqAdmissao.setNamedParameter("DTCPS", DTCPS);
			reqAdmissao.setNamedParameter("SERIECPS", SERIECPS);
			reqAdmissao.setNamedParameter("IDENTIDADE", IDENTIDADE);
			reqAdmissao.setNamedParameter("DTRG", DTRG);
			reqAdmissao.setNamedParameter("ORGAORG", ORGAORG);
			reqAdmissao.setNamedParameter("COMPLEMENTORG", COMPLEMENTORG);
			reqAdmissao.setNamedParameter("UFRG", UFRG);
			reqAdmissao.setNamedParameter("NROCNH", NROCNH);
			reqAdmissao.setNamedParameter("PRIMEIRACNH", PRIMEIRACNH);
			reqAdmissao.setNamedParameter("VENCIMENTOCNH", VENCIMENTOCNH);
			reqAdmissao.setNamedParameter("CATEGORIACNH", CATEGORIACNH);
			reqAdmissao.setNamedParameter("ORGAOCNH", ORGAOCNH);
			reqAdmissao.setNamedParameter("DTEXPCNH", DTEXPCNH);
			reqAdmissao.setNamedParameter("UFCNH", UFCNH);
			reqAdmissao.setNamedParameter("RNE", RNE);
			reqAdmissao.setNamedParameter("ORGAORNE", ORGAORNE);
			reqAdmissao.setNamedParameter("DTEXPRNE", DTEXPRNE);
			reqAdmissao.setNamedParameter("TITELEITORAL", TITELEITORAL);
			reqAdmissao.setNamedParameter("ZONAELEITORAL", ZONAELEITORAL);
			reqAdmissao.setNamedParameter("SECAOELEITORAL", SECAOELEITORAL);
			reqAdmissao.setNamedParameter("NRORESERVISTA", NRORESERVISTA);
			reqAdmissao.setNamedParameter("NROPASSAPORTE", NROPASSAPORTE);
			reqAdmissao.setNamedParameter("EMISSORPPORTE", EMISSORPPORTE);
			reqAdmissao.setNamedParameter("UFPPORTE", UFPPORTE);
			reqAdmissao.setNamedParameter("DTEMIPPORTE", DTEMIPPORTE);
			reqAdmissao.setNamedParameter("DTVALPPORTE", DTVALPPORTE);
			// Boolean-like form values become "S" or "N" through getBoolen; a missing value is
			// written as "N".
			reqAdmissao.setNamedParameter("DEFICIENTEFISICO", getBoolen(DEFICIENTEFISICO));
			// A missing disability type is written as zero instead of null.
			reqAdmissao.setNamedParameter("TIPDEFICIENCIA", TIPDEFICIENCIA == null ? Integer.valueOf(0) : TIPDEFICIENCIA);
			reqAdmissao.setNamedParameter("OBSDEFICIENCIA", OBSDEFICIENCIA);
			reqAdmissao.setNamedParameter("INFOCOTA", getBoolen(INFOCOTA));
			reqAdmissao.setNamedParameter("DTCHEGPAIS", DTCHEGPAIS);
			reqAdmissao.setNamedParameter("CASADOBR", getBoolen(CASADOBR));
			reqAdmissao.setNamedParameter("FILHOSBR", getBoolen(FILHOSBR));
			reqAdmissao.setNamedParameter("CLASSTRABESTRANG", CLASSTRABESTRANG);
			reqAdmissao.setNamedParameter("CODPAIS", CODPAIS);
			reqAdmissao.setNamedParameter("NOVATOFINALIZOU", NOVATOFINALIZOU);
			
			// The returned flag decides whether the attachment step below runs at all; the
			// dependent replacement does not depend on it.
			boolean atualizado = reqAdmissao.executeUpdate();
			
			// Dependents are replaced only when the form carries a non-null "dependentes" array.
			// When the key is absent, the stored dependents are left untouched.
			JsonArray dependentes = JsonUtils.getJsonArray(ADMISSAO, "dependentes");
			if (dependentes != null && !dependentes.isJsonNull()) {
				saveDependentes(dependentes, jdbc, CODREQADM, CPF, CODEMP);
			}
			
			// Attachment handling is skipped entirely when the update reports no change, so
			// existing files stay as they were.
			if (atualizado) {
				// The request id is looked up by the same digits-only CPF bound to the update,
				// through the TFPREQ row whose origin is this admission. getReqID throws when no
				// such request exists.
				BigDecimal reqID = getReqID(CPF != null ? CPF.replaceAll("[\\.\\-]", "") : null, jdbc);
				// Both branches first delete every attachment of the request; only a non-null
				// array is then written back through RequestHelper.addAttachment under that
				// request id.
				if (anexos != null) {
					anx = new NativeSql(jdbc);
					anx.appendSql("DELETE FROM TFPANX WHERE REQID=:REQID");
					anx.setNamedParameter("REQID", reqID);
					anx.executeUpdate();
					
					if (anexos != null) {
						RequestHelper helper = new RequestHelper(jdbc);
						helper.addAttachment(anexos, reqID);
					}
				} else {
					// With no attachment array, the request's attachments are removed and none are
					// re-added.
					anx = new NativeSql(jdbc);
					anx.appendSql("DELETE FROM TFPANX WHERE REQID=:REQID");
					anx.setNamedParameter("REQID", reqID);
					anx.executeUpdate();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes all three statement holders together, whichever of them were actually
			// created.
			DBUtils.closeConnections(reqAdmissao, anx, atualizaStatus);
		}
	}
	
	/**
	 * Replaces the dependents of one admission. All existing rows for codReqAdm are deleted, then
	 * one row is inserted per array element with the same prepared INSERT, so the stored set
	 * always mirrors the array. An empty array removes every dependent and inserts nothing.
	 * CODEMPFUNCRESPONSAVEL and CPFFUNCRESPONSAVEL are the same on every row, taken from the
	 * admission.
	 */
	private static void saveDependentes(JsonArray dependentes, JdbcWrapper jdbc, BigDecimal codReqAdm, String CPF_RESPONSAVEL, BigDecimal codEmp) throws Exception
	{
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// The INSERT is built once and reused for each dependent, with only the parameters
			// changing between rows.
			sql.setReuseStatements(true);
			
			sql.appendSql("INSERT INTO TFPREQADMDPD (IDREQADM, CODEMPFUNCRESPONSAVEL, CPFFUNCRESPONSAVEL, NOME, GRAUPARENT, DTNASC, SEXO, CPF");
			sql.appendSql(", DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, SEQUENCIA");
			sql.appendSql(", PERCREPASSEPENSIONISTA, PERCHNETFGTS, PERCHOMOLOGNET, REPSALPENSIONISTA, INCTRAB, NACIONALIDADE, ADOTIVO");
			sql.appendSql(", DNV, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR)");
			sql.appendSql(" VALUES(");
			sql.appendSql(" :IDREQADM, :CODEMPFUNCRESPONSAVEL, :CPFFUNCRESPONSAVEL, :NOME, :GRAUPARENT, :DTNASC, :SEXO, :CPF");
			sql.appendSql(", :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :SEQUENCIA");
			sql.appendSql(", :PERCREPASSEPENSIONISTA, :PERCHNETFGTS, :PERCHOMOLOGNET, :REPSALPENSIONISTA, :INCTRAB, :NACIONALIDADE, :ADOTIVO");
			sql.appendSql(", :DNV, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR)");
				
			// Sequence numbers are assigned here rather than taken from the JSON: the first
			// dependent gets 1, the third gets 3, and so on in array order.
			int auxSeq = 1;
			BigDecimal sequencia = BigDecimal.ZERO;
			
			// Strips dots and hyphens from the responsible employee's CPF with plain replaces,
			// matching the digits-only form salvar binds for the admission.
			CPF_RESPONSAVEL = CPF_RESPONSAVEL.replace(".", "");
			CPF_RESPONSAVEL = CPF_RESPONSAVEL.replace("-", "");
			// Existing dependents are deleted before the loop, so the inserts below cannot meet
			// rows left from an earlier save.
			deleteDependentesAdm(codReqAdm, jdbc);	
			
			// Each element must be a JSON object, since getAsJsonObject is called on it.
			for (JsonElement dependente : dependentes) {
				// Parameters are reset for every row, and every one of the 27 placeholders is
				// bound again below on each branch, so no value carries over from the previous
				// dependent.
				sql.cleanParameters();							
				
				sql.setNamedParameter("IDREQADM", codReqAdm);
				sql.setNamedParameter("CODEMPFUNCRESPONSAVEL", codEmp);
				sql.setNamedParameter("CPFFUNCRESPONSAVEL", CPF_RESPONSAVEL);
				
				JsonObject dpd = dependente.getAsJsonObject();
				
				String nome = JsonUtils.getString(dpd, "nome");
				// An empty name is stored as null instead of an empty string.
				if (!nome.equals("")) {
					sql.setNamedParameter("NOME", nome);
				} else {
					sql.setNamedParameter("NOME", null);
				}
				
				BigDecimal grauParent = JsonUtils.getBigDecimal(dpd, "depGrauParent");
				if (grauParent != null) {
					sql.setNamedParameter("GRAUPARENT", grauParent);
				} else {
					sql.setNamedParameter("GRAUPARENT", null);
				}
				
				// Optional keys are checked for both absence and JSON null before reading; either
				// case binds null.
				if (dpd.has("dtNasc") && !dpd.get("dtNasc").isJsonNull()) {
					sql.setNamedParameter("DTNASC", JsonUtils.getTimestamp(dpd, "dtNasc"));
				} else {
					sql.setNamedParameter("DTNASC", null);
				}
				
				String sexo = JsonUtils.getString(dpd, "sexo");
				// An empty sex value is stored as null, the same rule as the name.
				if (!sexo.equals("")) {
					sql.setNamedParameter("SEXO", sexo);
				} else {
					sql.setNamedParameter("SEXO", null);
				}
				
				String cpf = null;
				// A dependent CPF, when present, is stripped of dots and hyphens just like the
				// responsible CPF.
				if (dpd.has("cpf") && !dpd.get("cpf").isJsonNull()) {
					cpf = JsonUtils.getString(dpd, "cpf");
					cpf = cpf.replace(".", "");
					cpf = cpf.replace("-", "");
					sql.setNamedParameter("CPF", cpf);
				} else {
					sql.setNamedParameter("CPF", null);
				}
				
				// Boolean form values are written as "S" for true and "N" otherwise.
				boolean dependeIRF = JsonUtils.getBoolean(dpd, "isDependIRF");
				sql.setNamedParameter("DEPENDIRF", dependeIRF ? "S" : "N");
				
				if (dpd.has("nomeMae") && !dpd.get("nomeMae").isJsonNull()) {
					sql.setNamedParameter("NOMEMAE", JsonUtils.getString(dpd, "nomeMae"));
				} else {
					sql.setNamedParameter("NOMEMAE", null);
				}
				
				boolean convenio = JsonUtils.getBoolean(dpd, "isConvenio");
				sql.setNamedParameter("CONVENIO", convenio ? "S" : "N");
				
				boolean salFam = JsonUtils.getBoolean(dpd, "isSalFam");
				sql.setNamedParameter("SALFAM", salFam ? "S" : "N");
				
				if (dpd.has("pensionistaType") && !dpd.get("pensionistaType").isJsonNull()) {
					sql.setNamedParameter("PENSIONISTA", JsonUtils.getString(dpd, "pensionistaType"));
				} else {
					sql.setNamedParameter("PENSIONISTA", null);
				}
				
				if (dpd.has("percPensao") && !dpd.get("percPensao").isJsonNull()) {
					// Monetary and percentage values are read through getFloat, so they are bound
					// as Float values.
					sql.setNamedParameter("PERCPENSAO", getFloat(dpd, "percPensao"));
				} else {
					sql.setNamedParameter("PERCPENSAO", null);
				}
				
				if (dpd.has("vlrPensao") && !dpd.get("vlrPensao").isJsonNull()) {
					sql.setNamedParameter("VLRPENSAO", getFloat(dpd, "vlrPensao"));
				} else {
					sql.setNamedParameter("VLRPENSAO", null);
				}
				
				// The current counter becomes this row's SEQUENCIA, for example 2 for the second
				// element of the array.
				sequencia = new BigDecimal(auxSeq);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				
				if (dpd.has("percentRepasse") && !dpd.get("percentRepasse").isJsonNull()) {
					sql.setNamedParameter("PERCREPASSEPENSIONISTA", getFloat(dpd, "percentRepasse"));
				} else {
					sql.setNamedParameter("PERCREPASSEPENSIONISTA", null);
				}
				
				if (dpd.has("percentHomologNetFGTS") && !dpd.get("percentHomologNetFGTS").isJsonNull()) {
					sql.setNamedParameter("PERCHNETFGTS", getFloat(dpd, "percentHomologNetFGTS"));
				} else {
					sql.setNamedParameter("PERCHNETFGTS", null);
				}
				
				if (dpd.has("percentHomologNet") && !dpd.get("percentHomologNet").isJsonNull()) {
					sql.setNamedParameter("PERCHOMOLOGNET", getFloat(dpd, "percentHomologNet"));
				} else {
					sql.setNamedParameter("PERCHOMOLOGNET", null);
				}
				
				boolean repasseSalPensionista = JsonUtils.getBoolean(dpd, "repasseSalFam");
				sql.setNamedParameter("REPSALPENSIONISTA", repasseSalPensionista ? "S" : "N");
				
				boolean incapazTrab = JsonUtils.getBoolean(dpd, "incapazTrab");
				sql.setNamedParameter("INCTRAB", incapazTrab ? "S" : "N");
				
				if (dpd.has("depNacionalidade") && !dpd.get("depNacionalidade").isJsonNull()) {
					// Nationality is bound as text, although getDadosDependentes exposes it as a
					// number.
					sql.setNamedParameter("NACIONALIDADE", JsonUtils.getString(dpd, "depNacionalidade"));
				} else {
					sql.setNamedParameter("NACIONALIDADE", null);
				}
				
				boolean adotivo = JsonUtils.getBoolean(dpd, "adotivo");
				sql.setNamedParameter("ADOTIVO", adotivo ? "S" : "N");
				
				if (dpd.has("decnascvivo") && !dpd.get("decnascvivo").isJsonNull()) {
					sql.setNamedParameter("DNV", JsonUtils.getString(dpd, "decnascvivo"));
				} else {
					sql.setNamedParameter("DNV", null);
				}
				
				if (dpd.has("dtLimitIRF") && !dpd.get("dtLimitIRF").isJsonNull()) {
					sql.setNamedParameter("DTLIMIRF", JsonUtils.getTimestamp(dpd, "dtLimitIRF"));
				} else {
					sql.setNamedParameter("DTLIMIRF", null);
				}
				
				if (dpd.has("dtLimitSalFam") && !dpd.get("dtLimitSalFam").isJsonNull()) {
					sql.setNamedParameter("DTLIMSALFAM", JsonUtils.getTimestamp(dpd, "dtLimitSalFam"));
				} else {
					sql.setNamedParameter("DTLIMSALFAM", null);
				}
				
				boolean idadeEscolar = JsonUtils.getBoolean(dpd, "idadeEscolar");
				sql.setNamedParameter("IDADEESCOLAR", idadeEscolar ? "S" : "N");				
				
				// Executes the insert for this dependent; the counter advances only after a
				// successful insert, so sequence numbers stay contiguous in array order.
				sql.executeUpdate();
				auxSeq++;
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
		}
	}
	
	/**
	 * Deletes every dependent row of one admission id; saveDependentes calls it before
	 * re-inserting the current list.
	 */
	private static void deleteDependentesAdm(BigDecimal codReqAdm, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQADMDPD WHERE IDREQADM = :IDREQADM");
			sql.setNamedParameter("IDREQADM", codReqAdm);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
		}
	}
		
	/**
	 * Returns the element as a Float, or null when the key is absent or JSON null. A value that is
	 * not numeric fails in Gson's getAsFloat and the exception reaches the caller.
	 */
	private static Float getFloat(JsonObject json, String key) {
		if (json.get(key) != null && !json.get(key).isJsonNull()) {
			return json.get(key).getAsFloat();
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves the request id of an admission through TFPREQ rows whose ORIGEMTIPO is 'A' and
	 * whose origin is the TFPREQADM row with this CPF. Only the first row is used. Both an empty
	 * result and a null ID throw the registered PES_E00632 error, so a non-null value is always
	 * returned on success.
	 */
	private static BigDecimal getReqID(String cpf, JdbcWrapper jdbc) throws Exception {
		BigDecimal reqID = null;
		String query = "SELECT REQ.ID FROM TFPREQ REQ, TFPREQADM ADM WHERE REQ.ORIGEMID = ADM.ID AND REQ.ORIGEMTIPO = 'A' AND ADM.CPF = :CPF";
		NativeSql sql = null;
		ResultSet rs = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			
			rs = sql.executeQuery();
			// If several requests match the CPF, the first returned row wins; there is no ORDER
			// BY.
			if (rs.next()) {
				reqID = rs.getBigDecimal("ID");
				if (reqID == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00632", new IllegalStateException("Ocorreu um erro ao buscar a requisição de admissão."));
				}
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00632", new IllegalStateException("Ocorreu um erro ao buscar a requisição de admissão."));
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return reqID;
	}
	
	/**
	 * Returns the attachments of the request whose origin is the given admission id, encoded for
	 * JSON. The array is created after the query succeeds, so an admission without files yields an
	 * empty array rather than null.
	 */
	private static JsonArray getAnexos(BigDecimal id, JdbcWrapper jdbc) throws Exception {
		JsonArray anexos = null;
		// Attachments are reached through the request: TFPANX rows point at a TFPREQ row with
		// ORIGEMTIPO 'A' whose ORIGEMID is the admission id.
		String query = "SELECT ANX.* FROM TFPANX ANX, TFPREQ REQ WHERE ANX.REQID = REQ.ID AND REQ.ORIGEMTIPO = 'A' AND REQ.ORIGEMID = :ID";
		NativeSql sql = null;
		ResultSet rs = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			
			rs = sql.executeQuery();
			anexos = new JsonArray();
			while (rs.next()) {
				JsonObject anexo = new JsonObject();
				// "ID" holds the admission id passed in, the same value for every attachment in
				// the array, while "REQID" comes from the row.
				anexo.addProperty("ID", id);
				anexo.addProperty("REQID", rs.getBigDecimal("REQID"));
				anexo.addProperty("type", rs.getString("FILETYPE"));
				anexo.addProperty("name", rs.getString("FILENAME"));
				// JDBC Blob positions start at 1, so getBytes(1, length) reads the whole file,
				// which is then Base64-encoded into "data".
				Blob blob = rs.getBlob("ANEXO");
				anexo.addProperty("data", Base64Impl.encode(blob.getBytes(1, (int) blob.length())));
				anexos.add(anexo);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return anexos;
	}
	
	/**
	 * Deletes attachments one at a time by the "ID" of each object in the array, reusing a single
	 * prepared statement.
	 */
	private static void deletarAnexos(JsonArray anexosDeletados, JdbcWrapper jdbc) throws Exception {
		String query = "DELETE FROM TFPANX WHERE ID = :ID";
		NativeSql sql = null;
		try
		{
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query);
			for (Iterator<JsonElement> iterator = anexosDeletados.iterator(); iterator.hasNext();) {
				final JsonObject obj = iterator.next().getAsJsonObject();
				final BigDecimal id = JsonUtils.getBigDecimal(obj, "ID");
				// Objects without an ID are skipped instead of failing the whole batch.
				if (id != null) {
					sql.setNamedParameter("ID", id);
					sql.executeUpdate();
				}
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Maps form text to the S/N column format: only "true", compared case-insensitively, gives
	 * "S". For example, "TRUE" gives "S", while "yes", "1" and null all give "N".
	 */
	private static String getBoolen(String val){
		if (val == null) {
			return "N";
		} else{
			return "true".equals(val.toLowerCase()) ? "S" : "N";
		}
	}
	
	/**
	 * Builds an admission-shaped JSON object from the employee record of a CPF, so a form can be
	 * filled from earlier employment data. It returns null when no employee row exists. Keys match
	 * those of getDados, but there is no codReqAdm, codEmp, codDep, birth or address state, anexos
	 * or dependentes, and it adds ctpsDigital and tipotab.
	 */
	public static JsonObject getFuncOldData(String cpf, JdbcWrapper jdbc) throws Exception {
				
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append("FUN.* ");
		query.append(",(SELECT NOMECID FROM TSICID WHERE CODCID = FUN.CIDNASC) AS DESCRCIDNASC ");		
		query.append(",(SELECT NOMEEND FROM TSIEND WHERE CODEND = FUN.CODEND ) AS DESCRCODEND ");
		query.append(",(SELECT NOMEBAI FROM TSIBAI WHERE CODBAI = FUN.CODBAI) AS DESCRCODBAI ");
		query.append(",(SELECT NOMECID FROM TSICID WHERE CODCID = FUN.CODCID) AS DESCRCODCID ");		
		query.append(",(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = FUN.UFCPS) AS DESCRUFCPS ");
		query.append(",(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = FUN.UFRG) AS DESCRUFRG ");
		query.append(",(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = FUN.UFCNH) AS DESCRUFCNH ");
		query.append(",(SELECT DESCRICAO FROM TSIUFS WHERE CODUF = FUN.UFPPORTE) AS DESCRUFPPORTE ");
		// Keeps only the employee row with the latest admission date for the CPF; the same named
		// parameter is bound once and used in both places. If two rows share that date, only the
		// first returned is read below.
		query.append("FROM TFPFUN FUN WHERE FUN.CPF = :CPF AND FUN.DTADM = (SELECT MAX(FUNC.DTADM) FROM TFPFUN FUNC WHERE FUNC.CPF = :CPF) ");

		
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject ADMISSAO = null;
		try {			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CPF", cpf);

			rs = sql.executeQuery();

			// Only one row is read, and the formatter is created only when a row exists.
			if (rs.next()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

				String NOMEFUNC = rs.getString("NOMEFUNC");								
				String PIS = rs.getString("PIS");
				Timestamp DTCADPIS = rs.getTimestamp("DTCADPIS");
				String SEXO = rs.getString("SEXO");
				BigDecimal ESTADOCIVIL = rs.getBigDecimal("ESTADOCIVIL");
				BigDecimal NIVESC = rs.getBigDecimal("NIVESC");
				BigDecimal RACAFUNCIONARIO = rs.getBigDecimal("RACAFUNCIONARIO");
				BigDecimal NACIONALIDADE = rs.getBigDecimal("NACIONALIDADE");
				String NOMEMAE = rs.getString("NOMEMAE");
				String NOMEPAI = rs.getString("NOMEPAI");
				// TIPTAB and CODPAISNAC are read as text; CODPAISNAC feeds "codPais", which
				// getDados fills from a numeric column.
				String TIPOTAB = rs.getString("TIPTAB");
				String CODPAISNAC = rs.getString("CODPAISNAC");
				BigDecimal CIDNASC = rs.getBigDecimal("CIDNASC");
				String DESCRCIDNASC = rs.getString("DESCRCIDNASC");
				Timestamp DTNASC = rs.getTimestamp("DTNASC");				
				BigDecimal CODEND = rs.getBigDecimal("CODEND");
				String DESCRCODEND = rs.getString("DESCRCODEND");
				String NUMEND = rs.getString("NUMEND");
				String COMPLEMENTO = rs.getString("COMPLEMENTO");
				BigDecimal CODBAI = rs.getBigDecimal("CODBAI");
				String DESCRCODBAI = rs.getString("DESCRCODBAI");
				BigDecimal CODCID = rs.getBigDecimal("CODCID");
				String DESCRCODCID = rs.getString("DESCRCODCID");
				String CEP = rs.getString("CEP");				
				String TELEFONE = rs.getString("TELEFONE");
				String CELULAR = rs.getString("CELULAR");
				String EMAIL = rs.getString("EMAIL");
				BigDecimal NUMCPS = rs.getBigDecimal("NUMCPS");
				BigDecimal UFCPS = rs.getBigDecimal("UFCPS");
				String DESCRUFCPS = rs.getString("DESCRUFCPS");
				Timestamp DTCPS = rs.getTimestamp("DTCPS");
				String SERIECPS = rs.getString("SERIECPS");
				String CTPSDIGITAL = rs.getString("CTPSDIGITAL");
				String IDENTIDADE = rs.getString("IDENTIDADE");
				Timestamp DTRG = rs.getTimestamp("DTRG");
				String ORGAORG = rs.getString("ORGAORG");
				String COMPLEMENTORG = rs.getString("COMPLEMENTORG");
				BigDecimal UFRG = rs.getBigDecimal("UFRG");
				String DESCRUFRG = rs.getString("DESCRUFRG");
				String NROCNH = rs.getString("NROCNH");
				Timestamp PRIMEIRACNH = rs.getTimestamp("PRIMEIRACNH");
				Timestamp VENCIMENTOCNH = rs.getTimestamp("VENCIMENTOCNH");
				String CATEGORIACNH = rs.getString("CATEGORIACNH");
				String ORGAOCNH = rs.getString("ORGAOCNH");
				Timestamp DTEXPCNH = rs.getTimestamp("DTEXPCNH");
				BigDecimal UFCNH = rs.getBigDecimal("UFCNH");
				String DESCRUFCNH = rs.getString("DESCRUFCNH");
				String RNE = rs.getString("RNE");
				String ORGAORNE = rs.getString("ORGAORNE");
				Timestamp DTEXPRNE = rs.getTimestamp("DTEXPRNE");
				String TITELEITORAL = rs.getString("TITELEITORAL");
				BigDecimal ZONAELEITORAL = rs.getBigDecimal("ZONAELEITORAL");
				BigDecimal SECAOELEITORAL = rs.getBigDecimal("SECAOELEITORAL");
				String NRORESERVISTA = rs.getString("NRORESERVISTA");
				String NROPASSAPORTE = rs.getString("NROPASSAPORTE");
				String EMISSORPPORTE = rs.getString("EMISSORPPORTE");
				BigDecimal UFPPORTE = rs.getBigDecimal("UFPPORTE");
				String DESCRUFPPORTE = rs.getString("DESCRUFPPORTE");
				Timestamp DTEMIPPORTE = rs.getTimestamp("DTEMIPPORTE");
				Timestamp DTVALPPORTE = rs.getTimestamp("DTVALPPORTE");
				// Same exact "S" comparison as getDados, so only an uppercase "S" becomes true.
				Boolean DEFICIENTEFISICO = rs.getString("DEFICIENTEFISICO").equals("S") ? true : false;
				BigDecimal TIPDEFICIENCIA = rs.getBigDecimal("TIPDEFICIENCIA");
				String OBSDEFICIENCIA = rs.getString("OBSDEFICIENCIA");
				Boolean INFOCOTA = rs.getString("INFOCOTA").equals("S") ? true : false;
				Timestamp DTCHEGPAIS = rs.getTimestamp("DTCHEGPAIS");
				Boolean CASADOBR = rs.getString("CASADOBR").equals("S") ? true : false;
				Boolean FILHOSBR = rs.getString("FILHOSBR").equals("S") ? true : false;
				BigDecimal CLASSTRABESTRANG = rs.getBigDecimal("CLASSTRABESTRANG");
				
				ADMISSAO = new JsonObject();
				ADMISSAO.addProperty("nome", NOMEFUNC);
				// Echoes the argument as given, as getDados does.
				ADMISSAO.addProperty("cpf", cpf);
				ADMISSAO.addProperty("pis", PIS);
				ADMISSAO.addProperty("dtPis", DTCADPIS != null ? sdf.format(DTCADPIS) : null);
				ADMISSAO.addProperty("sexo", SEXO);
				ADMISSAO.addProperty("estadoCivil", ESTADOCIVIL);
				ADMISSAO.addProperty("escolaridade", NIVESC);
				ADMISSAO.addProperty("raca", RACAFUNCIONARIO);
				ADMISSAO.addProperty("nacionalidade", NACIONALIDADE);
				ADMISSAO.addProperty("nomeMae", NOMEMAE);
				ADMISSAO.addProperty("nomePai", NOMEPAI);
				ADMISSAO.addProperty("cidadeNascimento", CIDNASC);
				ADMISSAO.addProperty("descrCidadeNascimento", DESCRCIDNASC);
				ADMISSAO.addProperty("dataNascimento", DTNASC != null ? sdf.format(DTNASC) : null);
				ADMISSAO.addProperty("codEndereco", CODEND);
				ADMISSAO.addProperty("descrCodEndereco", DESCRCODEND);
				ADMISSAO.addProperty("numEndereco", NUMEND);
				ADMISSAO.addProperty("complementoEndereco", COMPLEMENTO);
				ADMISSAO.addProperty("bairroEndereco", CODBAI);
				ADMISSAO.addProperty("descrCodBai", DESCRCODBAI);
				ADMISSAO.addProperty("cidadeEndereco", CODCID);
				ADMISSAO.addProperty("descrCodCid", DESCRCODCID);
				ADMISSAO.addProperty("cepEndereco", CEP);
				ADMISSAO.addProperty("telefone", TELEFONE);
				ADMISSAO.addProperty("celular", CELULAR);
				ADMISSAO.addProperty("email", EMAIL);
				ADMISSAO.addProperty("numcps", NUMCPS);
				ADMISSAO.addProperty("ufcps", UFCPS);
				ADMISSAO.addProperty("descrUfcps", DESCRUFCPS);
				ADMISSAO.addProperty("dtcps", DTCPS != null ? sdf.format(DTCPS) : null);
				ADMISSAO.addProperty("seriecps", SERIECPS);
				ADMISSAO.addProperty("ctpsDigital", CTPSDIGITAL);
				ADMISSAO.addProperty("identidade", IDENTIDADE);
				ADMISSAO.addProperty("dtrg", DTRG != null ? sdf.format(DTRG) : null);
				ADMISSAO.addProperty("orgaorg", ORGAORG);
				ADMISSAO.addProperty("complementorg", COMPLEMENTORG);
				ADMISSAO.addProperty("ufrg", UFRG);
				ADMISSAO.addProperty("descrUfrg", DESCRUFRG);
				ADMISSAO.addProperty("nrocnh", NROCNH);
				ADMISSAO.addProperty("primeiracnh", PRIMEIRACNH != null ? sdf.format(PRIMEIRACNH) : null);
				ADMISSAO.addProperty("vencimentocnh", VENCIMENTOCNH != null ? sdf.format(VENCIMENTOCNH) : null);
				ADMISSAO.addProperty("categoriacnh", CATEGORIACNH);
				ADMISSAO.addProperty("orgaocnh", ORGAOCNH);
				ADMISSAO.addProperty("dtexpcnh", DTEXPCNH != null ? sdf.format(DTEXPCNH) : null);
				ADMISSAO.addProperty("ufcnh", UFCNH);
				ADMISSAO.addProperty("descrUfcnh", DESCRUFCNH);
				ADMISSAO.addProperty("rne", RNE);
				ADMISSAO.addProperty("orgaorne", ORGAORNE);
				ADMISSAO.addProperty("dtexprne", DTEXPRNE != null ? sdf.format(DTEXPRNE) : null);
				ADMISSAO.addProperty("nrotitulo", TITELEITORAL);
				ADMISSAO.addProperty("zonaeleitoral", ZONAELEITORAL);
				ADMISSAO.addProperty("secaoeleitoral", SECAOELEITORAL);
				ADMISSAO.addProperty("reservista", NRORESERVISTA);
				ADMISSAO.addProperty("nropassaporte", NROPASSAPORTE);
				ADMISSAO.addProperty("emissorpporte", EMISSORPPORTE);
				ADMISSAO.addProperty("ufpporte", UFPPORTE);
				ADMISSAO.addProperty("descrUfpporte", DESCRUFPPORTE);
				ADMISSAO.addProperty("dtemipporte", DTEMIPPORTE != null ? sdf.format(DTEMIPPORTE) : null);
				ADMISSAO.addProperty("dtvalpporte", DTVALPPORTE != null ? sdf.format(DTVALPPORTE) : null);
				ADMISSAO.addProperty("deficientefisico", DEFICIENTEFISICO);
				ADMISSAO.addProperty("tipdeficiencia", TIPDEFICIENCIA);
				ADMISSAO.addProperty("obsdeficiencia", OBSDEFICIENCIA);
				ADMISSAO.addProperty("infocota", INFOCOTA);
				ADMISSAO.addProperty("dataChegada", DTCHEGPAIS != null ? sdf.format(DTCHEGPAIS) : null);
				ADMISSAO.addProperty("casadoBrasileiro", CASADOBR);
				ADMISSAO.addProperty("filhoBrasileiro", FILHOSBR);
				ADMISSAO.addProperty("classificacaoTrabEstrangeiro", CLASSTRABESTRANG);
				ADMISSAO.addProperty("tipotab", TIPOTAB);
				// The country key gets its value from the nationality-country column of the
				// employee record, so the prefilled form uses the same "codPais" key that salvar
				// reads.
				ADMISSAO.addProperty("codPais", CODPAISNAC);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		// Null when no employee row was found for the CPF.
		return ADMISSAO;
	}
	
}
