package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper for TFPROE rows, keyed by CODEMP, CODFUNC and SEQUENCIA, and for the INDMV column of
 * TFPFUN. Each method works on the caller's JdbcWrapper and never commits, so the caller owns the
 * transaction.
 */
public class RemuneracaoOutrasEmpresasHelper {
	/**
	 * Método utilizado para recuperar informações relacionadas a
	 * RemunOutrasEmp através dos atributos enviados pelo front-end para a web
	 * Service
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param jdbc
	 * @return JsonArray
	 * @throws Exception
	 */
	public JsonArray getInfoTFPROE(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray registros = new JsonArray();
		JsonObject reg = null;

		try {

			sql = new NativeSql(jdbc);
			// One JSON object per TFPROE row of the employee. An empty array means no rows, and
			// row order is whatever the database returns.
			sql.appendSql("SELECT ROE.CGCCPF, ROE.CODCATEG, ROE.DTDEM, ROE.SEQUENCIA, ");
			// The scalar subquery yields null when the employee has no department, so DEPARTAMENTO
			// may be absent from the JSON instead of failing the row.
			sql.appendSql("(SELECT DEP.DESCRDEP FROM TFPDEP DEP WHERE DEP.CODDEP=FUN.CODDEP) AS DEPARTAMENTO ");
			sql.appendSql("FROM TFPROE ROE ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON ");
			sql.appendSql("FUN.CODEMP = ROE.CODEMP AND FUN.CODFUNC = ROE.CODFUNC ");
			sql.appendSql("WHERE ROE.CODEMP = :CODEMP AND ROE.CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();

			while (rs.next()) {
				reg = new JsonObject();

				reg.addProperty("CGCCPF", rs.getString("CGCCPF"));
				reg.addProperty("CODCATEG", rs.getBigDecimal("CODCATEG"));
				// DTDEM goes out as dd/MM/yyyy text, or "" when null, not as a date value.
				reg.addProperty("DTDEM", this.formatDate(rs.getDate("DTDEM")));
				reg.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				reg.addProperty("DEPARTAMENTO", rs.getString("DEPARTAMENTO"));
				registros.add(reg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is released before the ResultSet is closed, and both run whether or
			// not the query failed.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return registros;
	}

	/**
	 * Método utilizado para inserir o registro na TFPROE com base nos parâmetros
	 * enviados pelo front-end
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param cpfCNPJ
	 * @param codCateg
	 * @param codUsu
	 * @param dataDem
	 * @param jdbc
	 * @throws Exception
	 */
	public void saveInfoTFPROE(BigDecimal codEmp, BigDecimal codFunc, String cpfCNPJ, BigDecimal codCateg,
			BigDecimal codUsu, Timestamp dataDem, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO ");
			sql.appendSql("TFPROE(CODEMP, CODFUNC, SEQUENCIA, CGCCPF, CODCATEG, DHALTER, CODUSU, DTDEM)");
			sql.appendSql(" VALUES(:CODEMP, :CODFUNC, :SEQUENCIA, :CGCCPF, :CODCATEG, :DHALTER, :CODUSU, :DTDEM)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The sequence is read before the insert on the same connection. Two concurrent
			// inserts for one employee can read the same MAX and collide on SEQUENCIA.
			BigDecimal sequence = this.buildSequenceTFPROE(codEmp, codFunc, jdbc);
			sql.setNamedParameter("SEQUENCIA", sequence);
			sql.setNamedParameter("CGCCPF", cpfCNPJ);
			sql.setNamedParameter("CODCATEG", codCateg);
			// DHALTER is always server time, never a value from the caller.
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTDEM", dataDem);
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	/**
	 * Metodo utilizado para consultar a proxima sequencia para a inserção na TFPROE
	 * @param codEmp
	 * @param codFunc
	 * @param jdbc
	 * @return sequence
	 * @throws Exception
	 */
	private BigDecimal buildSequenceTFPROE(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		// Starting at 0 makes the first sequence 1 when the employee has no rows yet.
		BigDecimal sequence = BigDecimal.valueOf(0);
		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQ FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();

			if (rs.next()) {
				// MAX over no rows returns one row with null, so the null check, not rs.next(),
				// decides the empty case.
				if (rs.getBigDecimal("SEQ") != null) {
					sequence = rs.getBigDecimal("SEQ");
				}
			}
			// For example, with existing sequences 1, 2 and 5 this returns 6; gaps are never
			// reused.
			sequence = sequence.add(BigDecimal.valueOf(1));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;

			}
		}
		return sequence;
	}
	/**
	 * Metodo utilizado para atualizar um registro na TFPROE
	 * @param codEmp
	 * @param codFunc
	 * @param sequencia
	 * @param cpfCNPJ
	 * @param codCateg
	 * @param dataDem
	 * @param codUsu
	 * @param jdbc
	 * @throws Exception
	 */
	public void updateInfoTFPROE(BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia, String cpfCNPJ,
			BigDecimal codCateg, Timestamp dataDem, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			// Only the data columns change; the key columns are used solely in the WHERE clause. A
			// key with no match updates zero rows without error.
			sql.appendSql(
					" UPDATE TFPROE SET CGCCPF = :CGCCPF, CODCATEG = :CODCATEG, DTDEM = :DTDEM, DHALTER = :DHALTER, CODUSU = :CODUSU ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");
			sql.setNamedParameter("CGCCPF", cpfCNPJ);
			sql.setNamedParameter("CODCATEG", codCateg);
			sql.setNamedParameter("DTDEM", dataDem);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}

	/**
	 * Metodo utilizado para excluir um registro da TFPROE com base nos atributos
	 * passados
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param sequencia
	 * @param jdbc
	 * @throws Exception
	 */
	public void deleteInfoTFPROE(BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;

		try {

			sql = new NativeSql(jdbc);
			// Removes at most one row, since all three key columns are matched. A missing key
			// deletes nothing and raises no error.
			sql.appendSql("DELETE FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

	}

	/**
	 * Metodo utilizado para atualizar o atributo que faz referencia a remuneração
	 * em outras empresas (INDMV).
	 * 
	 * @param indMV
	 * @param codEmp
	 * @param codFunc
	 * @param jdbc
	 * @throws Exception
	 */
	public void updateINDMV(BigDecimal indMV, BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;
		try {

			sql = new NativeSql(jdbc);
			// Sets INDMV on the employee record itself. No TFPROE rows are touched, so keeping the
			// two consistent is up to the caller.
			sql.appendSql("UPDATE TFPFUN SET INDMV = :INDMV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("INDMV", indMV);

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}
	
	/**
	 * Metodo utilizado para formatar a data para pt-br
	 * 
	 * @param data
	 * @return data formatada como dd/MM/yyyy, ou vazio se a data for nula
	 */
	private String formatDate(Date data) {
		// A new formatter on each call because SimpleDateFormat is not thread-safe. Time and time
		// zone parts are dropped from the output.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		if (data == null) {
			return "";
		}
		return sdf.format(data);
	}

}
