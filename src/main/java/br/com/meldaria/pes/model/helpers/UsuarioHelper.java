/*
 * Looks up employees and their system users, creates a user with a generated password, and adds or
 * removes leader links between users. Instance methods all run on the JdbcWrapper handed to the
 * constructor and never open or close it; removerLider is static and takes its own wrapper.
 * criarNovoUsuarioW and validaInformacoesUsuarioW both go through getNomeFuncionarioAtivo, which
 * throws a registered error for a missing or inactive employee before anything is written. The
 * yes/no checks share existe, which binds its arguments in order as :P0, :P1 and so on.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * System users (TSIUSU) of employees and their leaders (TCSRUS: CODUSU leads CODUSUREL when
 * VINCULO = 'S').
 */
public class UsuarioHelper {

	/**
	 * Alphabet of 62 letters and digits; gerarStringAleatoria picks each character from it by a
	 * random index.
	 */
	private static final String CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Connection used by every instance method; its session belongs to the caller, since nothing
	 * here opens or closes it.
	 */
	private final JdbcWrapper jdbc;

	public UsuarioHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/** A random text of letters and digits of the given length. */
	public static String gerarStringAleatoria(int tamanho) {
		StringBuilder sb = new StringBuilder(tamanho);
		for (int i = 0; i < tamanho; i++) {
			// Each draw is nextInt(62), an index from 0 to 61, so a length of 8 gives 62^8
			// possible texts; a negative length makes the StringBuilder constructor throw, and
			// zero gives "".
			sb.append(CARACTERES.charAt(RANDOM.nextInt(CARACTERES.length())));
		}
		return sb.toString();
	}

	/** True when an active employee (SITUACAO = 1) has this CPF. */
	public boolean validaSituacaoFuncionario(String cpf) throws Exception {
		// The CPF is bound to :P0; the answer is true when the count is above zero, so several
		// active rows with the same CPF still give true.
		return existe("SELECT COUNT(1) AS QTD FROM TFPFUN WHERE CPF = :P0 AND SITUACAO = 1", cpf);
	}

	/** True when the employee already has a system user. */
	public boolean temUsuarioW(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return existe("SELECT COUNT(1) AS QTD FROM TSIUSU WHERE CODEMP = :P0 AND CODFUNC = :P1", codEmp, codFunc);
	}

	/**
	 * Creates the system user of an active employee, named after the employee, with a random
	 * password stored as its SHA-256 hash; returns the password.
	 */
	public String criarNovoUsuarioW(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Throws here for a missing employee or one whose SITUACAO is not 1, before any code is
		// read or any row inserted.
		String nome = getNomeFuncionarioAtivo(codEmp, codFunc);
		String senha = gerarStringAleatoria(8);
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			// The new code is the highest CODUSU plus one, e.g. 41 gives 42; on an empty table NVL
			// turns the null MAX into 0, giving 1. An aggregate always yields one row, so next()
			// is not checked.
			sql.appendSql("SELECT NVL(MAX(CODUSU), 0) + 1 AS CODUSU FROM TSIUSU");
			rs = sql.executeQuery();
			rs.next();
			BigDecimal codUsu = rs.getBigDecimal("CODUSU");
			// The first result set and statement are released before sql is reused for the insert;
			// rs is set to null so the finally block does not close it a second time.
			rs.close();
			rs = null;
			NativeSql.releaseResources(sql);

			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC, SENHA) VALUES (:CODUSU, :NOMEUSU, :CODEMP, :CODFUNC, :SENHA)");
			sql.setNamedParameter("CODUSU", codUsu);
			// For the name "Maria Silva" and employee 15 this stores "MARIA.15".
			sql.setNamedParameter("NOMEUSU", nomeUsuario(nome, codFunc));
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SENHA", hash(senha));
			sql.executeUpdate();
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
		// Only the hash was stored, so this returned text is the one place the plain password
		// exists.
		return senha;
	}

	/** Checks that the employee of an existing user is still active; throws otherwise. */
	public void validaInformacoesUsuarioW(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// The name is discarded; only the exceptions for a missing or inactive employee matter.
		getNomeFuncionarioAtivo(codEmp, codFunc);
	}

	/** Makes each user in codLideres a leader of the employee's user, once. */
	public void atribuiLideres(BigDecimal codEmp, BigDecimal codFunc, List<BigDecimal> codLideres) throws Exception {
		BigDecimal codUsu = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			// MIN picks the lowest code when the employee has several users; with none, MIN still
			// returns a row holding null, so codUsu stays null and the error below is thrown.
			sql.appendSql("SELECT MIN(CODUSU) AS CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
		if (codUsu == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00831",
					new IllegalStateException("O funcionário (" + codEmp + ":" + codFunc + ") não possui usuário."));
		}
		// codLideres must not be null.
		for (BigDecimal codLider : codLideres) {
			// Skips null entries, the employee's own user and links that already exist with
			// VINCULO 'S'; since the check runs again for each entry, a leader listed twice is
			// inserted only once.
			if (codLider == null || codLider.equals(codUsu)
					|| existe("SELECT COUNT(1) AS QTD FROM TCSRUS WHERE CODUSU = :P0 AND CODUSUREL = :P1 AND VINCULO = 'S'", codLider, codUsu)) {
				continue;
			}
			try {
				// sql is reused for each insert and released in that insert's own finally block.
				sql = new NativeSql(jdbc);
				sql.appendSql("INSERT INTO TCSRUS (CODUSU, TIPO, CODUSUREL, VINCULO) VALUES (:CODUSU, 'G', :CODUSUREL, 'S')");
				sql.setNamedParameter("CODUSU", codLider);
				sql.setNamedParameter("CODUSUREL", codUsu);
				sql.executeUpdate();
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
	}

	/**
	 * Removes the leader links between the users of the two comma-separated lists of user codes:
	 * each leader in codUsuLideres stops leading each user in codUsuLiderados.
	 */
	public static void removerLider(String codUsuLiderados, String codUsuLideres, JdbcWrapper jdbc) throws Exception {
		// A non-numeric entry throws NumberFormatException here, before anything is deleted.
		List<BigDecimal> liderados = codigos(codUsuLiderados);
		List<BigDecimal> lideres = codigos(codUsuLideres);
		// An empty side means no pair to remove and also keeps the IN lists from being empty.
		if (liderados.isEmpty() || lideres.isEmpty()) {
			return;
		}
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// For liderados "3,7" and lideres "5" this builds CODUSUREL IN (:LDO0, :LDO1) AND
			// CODUSU IN (:LDR0); only placeholders are concatenated, the codes are bound below.
			// Rows are deleted whatever their TIPO or VINCULO.
			sql.appendSql("DELETE FROM TCSRUS WHERE CODUSUREL IN (" + marcadores("LDO", liderados.size()) + ") ");
			sql.appendSql("AND CODUSU IN (" + marcadores("LDR", lideres.size()) + ")");
			for (int i = 0; i < liderados.size(); i++) {
				sql.setNamedParameter("LDO" + i, liderados.get(i));
			}
			for (int i = 0; i < lideres.size(); i++) {
				sql.setNamedParameter("LDR" + i, lideres.get(i));
			}
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * " 3, ,7" gives [3, 7]: blank pieces are skipped and each piece is trimmed before parsing.
	 */
	private static List<BigDecimal> codigos(String lista) {
		List<BigDecimal> result = new ArrayList<>();
		if (lista != null) {
			for (String s : lista.split(",")) {
				if (!s.trim().isEmpty()) {
					result.add(new BigDecimal(s.trim()));
				}
			}
		}
		return result;
	}

	/**
	 * Prefix "LDO" with n = 3 gives ":LDO0, :LDO1, :LDO2"; n = 0 gives "".
	 */
	private static String marcadores(String prefixo, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "" : ", ").append(':').append(prefixo).append(i);
		}
		return sb.toString();
	}

	/**
	 * Returns the employee's name; throws PES_E00829 when there is no row and PES_E00830 when
	 * SITUACAO is null or not 1.
	 */
	private String getNomeFuncionarioAtivo(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEFUNC, SITUACAO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (!rs.next()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00829",
						new IllegalStateException("Funcionário (" + codEmp + ":" + codFunc + ") não encontrado."));
			}
			BigDecimal situacao = rs.getBigDecimal("SITUACAO");
			if (situacao == null || situacao.intValue() != 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00830",
						new IllegalStateException("#Não é possível# criar um usuário para um funcionário demitido/transferido."));
			}
			return rs.getString("NOMEFUNC");
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}

	/** The first name in capitals and the employee code, e.g. "MARIA.15". */
	private static String nomeUsuario(String nome, BigDecimal codFunc) {
		// Only the first whitespace-separated word is kept, so "  ana maria " gives "ANA"; a null
		// or blank name falls back to "FUNC".
		String primeiro = nome == null || nome.trim().isEmpty() ? "FUNC" : nome.trim().split("\\s+")[0].toUpperCase();
		return primeiro + "." + codFunc;
	}

	private static String hash(String senha) throws Exception {
		// The 32-byte digest becomes 64 lowercase hex characters, two per byte with zero padding,
		// so byte 0x0a gives "0a".
		byte[] d = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * The query must alias its count as QTD and name its parameters :P0, :P1 in the order of
	 * params.
	 */
	private boolean existe(String query, Object... params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("P" + i, params[i]);
			}
			rs = sql.executeQuery();
			// No row gives false as well as a count of zero.
			return rs.next() && rs.getInt("QTD") > 0;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}
}
