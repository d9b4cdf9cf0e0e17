/*
 * Maintains and reads the leader-to-subordinate relation kept in TCSRUS, which links user codes
 * from TSIUSU to employee records in TFPFUN. The static AtualizaLideranca rebuilds the rows with
 * ORIGEM 'J' from the supervisor columns of TFPFUN. The instance methods share the JdbcWrapper
 * given to the constructor and read those rows back. getFiltroLiderados and getLideresValidados
 * both load TIPO 'G' rows into a map and pass it to a recursive walk that gathers the reachable
 * user codes. The other methods decide whether a user belongs to the personnel department or
 * represents a leader, and find the user code of the immediate supervisor.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiderHelper {
	/**
	 * Connection wrapper that every instance method uses to open its NativeSql statements; the
	 * static AtualizaLideranca takes its own wrapper instead.
	 */
	private JdbcWrapper jdbc;

	public LiderHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;		
	}

	/**
	 * Rebuilds the employee-derived leadership rows in three steps: delete every ORIGEM 'J' row,
	 * insert pairs taken from CODEMPFUNCSUP/CODFUNCSUP, then insert pairs taken from USUVPJSUP.
	 * Each inserted row stores the leader's user as CODUSU and the employee's user as CODUSUREL,
	 * with TIPO 'G', VINCULO 'S' and ORIGEM 'J'.
	 */
	public static void AtualizaLideranca(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		// The delete runs before both inserts. This drops rows pointing at a former supervisor,
		// and the NOT EXISTS checks below then only see pairs held by rows of other origins.
		sql.executeUpdate("DELETE FROM TCSRUS WHERE ORIGEM = 'J'");
		sql.appendSql("INSERT INTO TCSRUS (CODUSU, TIPO, CODUSUREL, VINCULO, ORIGEM) "
				+ "                 ");
		// MAX(CODUSU) reduces several users tied to one company/employee pair to a single code.
		// For example, users 10 and 14 on the same employee give 14.
		sql.appendSql("   SELECT (SELECT MAX (CODUSU)                                                 ");
		sql.appendSql("             FROM TSIUSU USU                                                   ");
		sql.appendSql("            WHERE     USU.CODEMP = FUN.CODEMPFUNCSUP                           ");
		sql.appendSql("                  AND USU.CODFUNC = FUN.CODFUNCSUP),                           ");
		sql.appendSql("          'G',                                                                 ");
		sql.appendSql("          (SELECT MAX (CODUSU)                                                 ");
		sql.appendSql("             FROM TSIUSU USU                                                   ");
		sql.appendSql("            WHERE USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC),      ");
		sql.appendSql("          'S', 'J'                                                             ");
		sql.appendSql("     FROM TFPFUN FUN                                                           ");
		sql.appendSql("    WHERE     (CODEMPFUNCSUP IS NOT NULL OR CODEMPFUNCSUP <> '')               ");
		// Skips a pair that already exists as a 'G'/'S' row under any origin, so a pair entered by
		// other means is not duplicated.
		sql.appendSql("          AND NOT EXISTS                                                       ");
		sql.appendSql("                     (SELECT 1                                                 ");
		sql.appendSql("                        FROM TCSRUS                                            ");
		sql.appendSql("                       WHERE     CODUSU =                                      ");
		sql.appendSql("                                    (SELECT MAX (CODUSU)                       ");
		sql.appendSql("                                       FROM TSIUSU USU                         ");
		sql.appendSql("                                      WHERE     USU.CODEMP =                   ");
		sql.appendSql("                                                   FUN.CODEMPFUNCSUP           ");
		sql.appendSql("                                            AND USU.CODFUNC = FUN.CODFUNCSUP)  ");
		sql.appendSql("                             AND CODUSUREL =                                   ");
		sql.appendSql("                                    (SELECT MAX (CODUSU)                       ");
		sql.appendSql("                                       FROM TSIUSU USU                         ");
		sql.appendSql("                                      WHERE     USU.CODEMP = FUN.CODEMP        ");
		sql.appendSql("                                            AND USU.CODFUNC = FUN.CODFUNC)     ");
		sql.appendSql("                             AND TIPO = 'G'                                    ");
		sql.appendSql("                             AND VINCULO = 'S')                                ");
		// The two EXISTS clauses require that both the employee and the supervisor have a user
		// row. Without a user, the MAX subqueries above would produce a NULL user code.
		sql.appendSql("          AND EXISTS                                                           ");
		sql.appendSql("                 (SELECT 1                                                     ");
		sql.appendSql("                    FROM TSIUSU USUD                                           ");
		sql.appendSql("                   WHERE     USUD.CODFUNC = FUN.CODFUNC                        ");
		sql.appendSql("                         AND USUD.CODEMP = FUN.CODEMP)                         ");
		sql.appendSql("          AND EXISTS                                                           ");
		sql.appendSql("                 (SELECT 1                                                     ");
		sql.appendSql("                    FROM TSIUSU USUT                                           ");
		sql.appendSql("                   WHERE     USUT.CODFUNC = FUN.CODFUNCSUP                     ");
		sql.appendSql("                         AND USUT.CODEMP = FUN.CODEMPFUNCSUP)                  ");
		sql.executeUpdate();
		sql = null;
		
				// The second insert uses the user code in FUN.USUVPJSUP directly as the leader, so
				// only the subordinate needs a TSIUSU row. If this step fails, the error is
				// printed and not rethrown, and the rows from the first insert remain.
				try {
					sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO TCSRUS  (CODUSU, TIPO, CODUSUREL, VINCULO, ORIGEM)         "
							+ "      ");
					sql.appendSql("SELECT FUN.USUVPJSUP,                           \t\t\t\t\t\t\t\t");
					sql.appendSql("        'G',                                                                 ");
					sql.appendSql("        (SELECT MAX (CODUSU)                                                 ");
					sql.appendSql("            FROM TSIUSU USU                                                  ");
					sql.appendSql("            WHERE USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC),    ");
					sql.appendSql("        'S', 'J'                                                             ");
					sql.appendSql("    FROM TFPFUN FUN                                                          ");
					sql.appendSql("    WHERE     (FUN.USUVPJSUP IS NOT NULL OR FUN.USUVPJSUP <> '')             ");
					sql.appendSql("        AND NOT EXISTS                                                       ");
					sql.appendSql("                    (SELECT 1                                                ");
					sql.appendSql("                        FROM TCSRUS                                          ");
					sql.appendSql("                    WHERE     CODUSU = FUN.USUVPJSUP                         ");
					sql.appendSql("                            AND CODUSUREL =                                  ");
					sql.appendSql("                                    (SELECT MAX (CODUSU)                     ");
					sql.appendSql("                                    FROM TSIUSU USU                         \t");
					sql.appendSql("                                    WHERE     USU.CODEMP = FUN.CODEMP        ");
					sql.appendSql("                                            AND USU.CODFUNC = FUN.CODFUNC)   ");
					sql.appendSql("                            AND TIPO = 'G'                                   ");
					sql.appendSql("                            AND VINCULO = 'S')                               ");
					sql.appendSql("        AND EXISTS                                                           ");
					sql.appendSql("                (SELECT 1                                                    ");
					sql.appendSql("                    FROM TSIUSU USUD                                         ");
					sql.appendSql("                WHERE     USUD.CODFUNC = FUN.CODFUNC                        \t");
					sql.appendSql("                        AND USUD.CODEMP = FUN.CODEMP)\t\t\t\t\t\t");
					sql.executeUpdate();
		
				} catch (Exception ex) {
					ex.printStackTrace();
		
				}finally {
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
				}
	}
		/**
		 * Função recursiva para cocleta de liderados de um líder
		 * @param lider: código de usuário do líder para pesquisa
		 * @param tcsrus: Map com Lideres e Liderados já cocletados
		 * @param lista: Lista de códigos de usuário dos liderados de um líder
		 * @return A Lista de códigos de usuário dos liderados de um líder
		 */
		private ArrayList<BigDecimal> getListaUsuariosLiderados(BigDecimal lider, Map<BigDecimal, List<BigDecimal>> tcsrus, ArrayList<BigDecimal> lista) {
			// Depth-first walk over the map. Each entry listed under lider that is not yet in
			// lista is added and then expanded, so lista ends up holding every code reachable from
			// the start. The contains check stops cycles. With A→B and B→A, starting at A adds B,
			// then A, then stops, which gives [B, A].
			if (tcsrus.get(lider) != null) {
				for (BigDecimal i : tcsrus.get(lider)) {
					if (!lista.contains(i)) {
						lista.add(i);
						getListaUsuariosLiderados(i, tcsrus, lista);
					}
				}
			}
			// Returns the same list it received, so callers can also read the argument they passed
			// in.
			return lista;
		}

	/**
	 * Retorna expressão SQL de lista de usuário de um líder. Se o usuário
	 * pertencer à DP também retorna um flag informando.
	 * 
	 * @param usuario Código de usuário do líder para pesquisa
	 * @return <b>result</b>:JsonObject
	 * <ul>
	 * <li><b>filtro</b>:String Expressão de IN com os usuário de um líder
	 * <li><b>pertenceDP</b>:boolean Indicador de que o usuário pertence à DP.
	 * </ul>
	 */
	public JsonObject getFiltroLiderados(BigDecimal usuario) throws Exception {
		JsonObject result = new JsonObject();
		StringBuilder lista = new StringBuilder();
		// When the user belongs to the personnel department, no hierarchy is loaded and filtro
		// stays an empty string. pertenceDP tells the caller which case applies.
		boolean pertenceDP = getFiltroPorEmpresaParaDP(usuario);
		
		if (!pertenceDP) {
			NativeSql sql = new NativeSql(jdbc);
			ResultSet rsLiderados = null;
			ArrayList<BigDecimal> usuariosLiderados = new ArrayList<>();
			BigDecimal lider, liderado;
			Map<BigDecimal, List<BigDecimal>> tcsrus = new HashMap<>();
			// Reads all of TCSRUS. Only TIPO 'G' rows enter the map, keyed by leader code, with
			// each value listing that leader's direct subordinates in the order the rows are read.
			String query = "SELECT * FROM TCSRUS ORDER BY CODUSU ASC";
			sql.appendSql(query);
			rsLiderados = sql.executeQuery();
			while(rsLiderados.next()) {
				if (rsLiderados.getString("TIPO").equals("G")) {
					lider = rsLiderados.getBigDecimal("CODUSU");
					liderado = rsLiderados.getBigDecimal("CODUSUREL");
					if (tcsrus.get(lider) == null) {
						tcsrus.put(lider, new ArrayList<BigDecimal>());
					}
					tcsrus.get(lider).add(liderado);
				}
			}
			NativeSql.releaseResources(sql);
			rsLiderados.close();
			lista.append("(");
			// Example: user 5 leads 7 and 8, and 7 leads 9. The walk yields [7, 9, 8], the user is
			// appended, and filtro becomes "(7,9,8,5)".
			getListaUsuariosLiderados(usuario, tcsrus, usuariosLiderados);
			// When there are no subordinates, filtro is "()" and the user is not added to it.
			if (usuariosLiderados.size() > 0) {
				usuariosLiderados.add(usuario);
				lista.append(usuariosLiderados.get(0));
				for (int i = 1; i < usuariosLiderados.size(); i++) {
					lista.append(',');
					lista.append(usuariosLiderados.get(i));
				}
			}
			lista.append(")");
		}
		result.addProperty("filtro", lista.toString());
		result.addProperty("pertenceDP", pertenceDP);
		return result;
	}
	
	/**
	 * Verifica se o usuario é membro do Departamento Pessoal.
	 * @param codUsu Código de usuário a ser verificado.
	 * @return <b>pertenceDP</b>: Indicador de que o usuário pertence ao Departamento Pessoal empresa.
	 */
	public boolean getFiltroPorEmpresaParaDP(BigDecimal codUsu) {
		// Looks up the user's company and employee in TSIUSU, then asks isFuncDP. The result is
		// false when the user has no TSIUSU row, and also when any exception occurs, because the
		// catch below prints the exception and the method still returns false.
		NativeSql sql = null;
		ResultSet rs = null;
		boolean pertenceDP = false;
		String query = "SELECT CODEMP, CODFUNC FROM TSIUSU USU WHERE CODUSU = :CODUSU";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODUSU", codUsu);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codEmp = null, codFunc = null;
				// A user row without a company raises a registered CORE_E05725 error. The catch of
				// this method then turns it into a false result.
				if(rs.getBigDecimal("CODEMP") == null) {
					throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05725", 
						new javax.resource.spi.IllegalStateException("O código da empresa do usuário não pode estar vazio para membros do DP."));
				}
				codEmp = rs.getBigDecimal("CODEMP");
				codFunc = rs.getBigDecimal("CODFUNC");
				pertenceDP = this.isFuncDP(codEmp, codFunc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			sql = null;
			rs = null;
		}
		return pertenceDP;
	}
	
	/**
	 * Returns true when any TFPFUN row for the company/employee pair has PERTENCEDP 'S'. It
	 * returns false when there is no such row or when the query fails, since errors are printed
	 * and not rethrown.
	 */
	private boolean isFuncDP(BigDecimal codEmp, BigDecimal codFunc) {
		NativeSql sqlDP = null;
		ResultSet rsDP = null;
		boolean pertenceDP = false;
		String query = "SELECT PERTENCEDP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		try {
			sqlDP = new NativeSql(jdbc);
			sqlDP.appendSql(query);
			sqlDP.setNamedParameter("CODEMP", codEmp);
			sqlDP.setNamedParameter("CODFUNC", codFunc);
			rsDP = sqlDP.executeQuery();
			while(rsDP.next()) {
				if (rsDP.getString("PERTENCEDP").equals("S")) {
					pertenceDP = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (rsDP != null) {
					rsDP.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (sqlDP != null) {
				NativeSql.releaseResources(sqlDP);
			}
			sqlDP = null;
			rsDP = null;
		}
	    return pertenceDP;
	}
	
	/**
	 * Traz os líderes do usuário liderado
	 * 
	 * @param codUsuLiderado
	 * @throws Exception
	 */
	public List<BigDecimal> getLideresValidados(BigDecimal codUsuLiderado) throws Exception {
		// Collects the leaders of codUsuLiderado by building the map the other way round: keyed by
		// subordinate, listing leaders. Because the query only returns rows whose CODUSUREL is
		// that user, the map has at most one key. The walk therefore yields that user's distinct
		// direct leaders.
		ArrayList<BigDecimal> lideres = new ArrayList<>();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT RUS.CODUSU, RUS.CODUSUREL FROM TCSRUS RUS ");
			sql.appendSql("\t\tINNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSU ");
			sql.appendSql("\t\tINNER JOIN TFPFUN FUN ON USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC ");
			// The first branch keeps leaders whose TCSRUS row has VINCULO 'S' and whose employee
			// record has VINCULO other than 99 and SITUACAO 1. The second branch admits leaders
			// present in TFPVPJ without those employee checks. UNION removes duplicate pairs.
			sql.appendSql("WHERE CODUSUREL=:CODUSU AND RUS.TIPO = 'G' AND RUS.VINCULO = 'S' AND ");
			sql.appendSql("\t\tFUN.VINCULO <> 99 AND FUN.SITUACAO = 1  ");
			sql.appendSql("UNION SELECT RUS.CODUSU, RUS.CODUSUREL FROM TCSRUS RUS");
			sql.appendSql("\t\tINNER JOIN TFPVPJ VPJ ON VPJ.CODUSU  = RUS.CODUSU ");
			sql.appendSql("WHERE CODUSUREL = :CODUSU AND RUS.TIPO = 'G'");
			
			sql.setNamedParameter("CODUSU", codUsuLiderado);
			
			res = sql.executeQuery();

			// isBeforeFirst returns false when the result has no rows, so an empty list is
			// returned at once. The finally block still closes the statement.
			if (!res.isBeforeFirst()) {				
				return lideres;				
			}
			
			Map<BigDecimal, List<BigDecimal>> tcsrus = new HashMap<>();
			while (res.next()) {
				BigDecimal lider = res.getBigDecimal("CODUSU");
				BigDecimal liderado = res.getBigDecimal("CODUSUREL");
				if (tcsrus.get(liderado) == null) {
					tcsrus.put(liderado, new ArrayList<>());
				}
				tcsrus.get(liderado).add(lider);
			}
			NativeSql.releaseResources(sql);
			res.close();
			this.getListaUsuariosLiderados(codUsuLiderado, tcsrus, lideres);

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (res != null) {
				try {
					res.close();
					res = null;
				} catch (Exception e) {
					e.printStackTrace();
					res = null;
				}

			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return lideres;
	}
	
	/**
	 * Informa se um usuário representa um líder ou não.
	 * 
	 * @throws Exception
	 */
	public boolean representaLider() throws Exception {
		// Same check, applied to the user of the current authenticated session.
		return this.representaLider(AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Informa se um usuário representa um líder ou não.
	 * 
	 * @param codUsu
	 * @throws Exception
	 */
	public boolean representaLider(BigDecimal codUsu) throws Exception {
		// Reads REPLIDER from the employee linked to the user. A user matched only through TFPVPJ
		// gets the literal 'N'. If neither branch matches, error PES_E00791 is raised. Only the
		// first row read is used.
		boolean rep = false;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);

			sql.appendSql("SELECT REPLIDER\n");
			sql.appendSql("FROM TFPFUN FUN\n");
			sql.appendSql("INNER JOIN TSIUSU USU\n");
			sql.appendSql("ON USU.CODEMP=FUN.CODEMP\n");
			sql.appendSql("AND USU.CODFUNC=FUN.CODFUNC\n");
			sql.appendSql("WHERE USU.CODUSU=:CODUSU\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT 'N' AS REPLIDER\n");
			sql.appendSql("FROM TFPVPJ VPJ\n");
			sql.appendSql("INNER JOIN TSIUSU USU\n");
			sql.appendSql("ON USU.CODUSU=VPJ.CODUSU\n");
			sql.appendSql("WHERE USU.CODUSU=:CODUSU");
			sql.setNamedParameter("CODUSU", codUsu);

			res = sql.executeQuery();

			if (res.next()) {
				String strBool = res.getString("REPLIDER");
				// Comparing from the literal side makes a NULL REPLIDER count as false instead of
				// throwing.
				rep = "S".equals(strBool);
			} else {
				throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00791", new Exception("Funcionário não encontrado"));
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return rep;
	}

	/**
	 * Retorna o código de Líder imediato do usuário logado
	 * 
	 * @throws Exception
	 */
	public BigDecimal getLiderImediatoCodUsu() throws Exception {
		// Same lookup for the user of the current authenticated session.
		return this.getLiderImediatoCodUsu(AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Retorna o código de Líder imediato do usuário informado
	 * 
	 * @param codUsu
	 * @throws Exception
	 */
	public BigDecimal getLiderImediatoCodUsu(BigDecimal codUsu) throws Exception {
		// Works in two queries. It first gets the user's company and employee, then finds the user
		// whose company and employee equal that employee's CODEMPFUNCSUP and CODFUNCSUP. A missing
		// user, a missing employee and a missing leader user raise PES_E00792, PES_E00793 and
		// PES_E00794 in that order of checks.
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);

			sql.appendSql("SELECT CODEMP, CODFUNC FROM TSIUSU WHERE CODUSU=:CODUSU");
			sql.setNamedParameter("CODUSU", codUsu);

			res = sql.executeQuery();

			if (res.next()) {
				BigDecimal codEmp = res.getBigDecimal("CODEMP");
				BigDecimal codFunc = res.getBigDecimal("CODFUNC");

				if (codEmp == null || codFunc == null) {
					// The message takes the name from the current session and the code from the
					// codUsu argument.
					String name = AuthenticationInfo.getCurrent().getName();
					throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00793", new Exception("Usuário " + name + " (" + codUsu + ") sem funcionário cadastrado"));
				}

				// Clears the SQL buffer and bound parameters so the same NativeSql instance can
				// carry the second query.
				sql.resetSqlBuf();
				sql.cleanParameters();
				
				NativeSql.releaseResources(sql);
				
				res.close();
				sql.appendSql("SELECT CODUSU FROM TSIUSU WHERE ");
				// When several users share the supervisor's company and employee, only the first
				// returned row is used.
				sql.appendSql("CODEMP=(SELECT CODEMPFUNCSUP FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC) AND ");
				sql.appendSql("CODFUNC=(SELECT CODFUNCSUP FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC)");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();
				
				if (res.next()) {
					return res.getBigDecimal("CODUSU");
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00794", new Exception("Lider imedato não encontrado"));
				}
				

			} else {
				throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00792", new Exception("Usuario não encontrado"));
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Retorna lider a ser representado
	 * 
	 * @throws Exception
	 */
	public BigDecimal getLiderRepresentado() throws Exception {
		return this.getLiderRepresentado(AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Retorna lider a ser representado
	 * 
	 * @param codUsu
	 * @throws Exception
	 */
	public BigDecimal getLiderRepresentado(BigDecimal codUsu) throws Exception {
		// A user flagged as representing a leader acts for its immediate supervisor; any other
		// user acts for itself. Errors from either call propagate; for example, a representative
		// whose supervisor has no user gets PES_E00794.
		return (this.representaLider(codUsu)) ? this.getLiderImediatoCodUsu(codUsu) : codUsu;
	}

}
