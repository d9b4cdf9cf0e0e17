/*
 * Rebuilds the eSocial staging tables for one company and reference by running delete-then-insert
 * SQL through NativeSql objects built on one shared JdbcWrapper. A caller sets the company,
 * sequence, environment, reference timestamp, database type and JDBC wrapper through setters and
 * then calls gerar with a table name. gerar checks the settings, hands the same six values to four
 * event helper objects, and for "BASES" runs a fixed chain of local loaders and helper loaders.
 * After each step it writes the elapsed time to the TFPSLOGW log table. Each local loader issues
 * Oracle syntax when dbtype is 0 and SQL Server syntax (NOLOCK, ISNULL, LEN, + concatenation) for
 * any other value.
 */
package br.com.meldaria.pes.model.services.esocial.loader;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Holds mutable configuration with no synchronization. Every setter must be called before gerar,
 * because gerar reads the fields at the moment it runs.
 */
public class TableLoader {
	/* Objetos de instancia */
	private BigDecimal codEmp;
	/**
	 * Zero means unset, and verificaParametros rejects it. Within this class the value only gates
	 * validation and is passed on to the event helpers.
	 */
	private int sequencia = 0;
	/**
	 * Null means unset. This class never reads the value in SQL; it only validates it and forwards
	 * it to the event helpers.
	 */
	private String tpAmb = null;
	/**
	 * Null means unset. Besides being forwarded, it is bound as DTREF in baserubricaLoader, which
	 * scopes both the delete and the insert of that table.
	 */
	private Timestamp referencia = null;
	/**
	 * The value -1 means unset and is rejected. A value of 0 selects the Oracle statements in
	 * every loader, and any other value selects the SQL Server statements.
	 */
	private int dbtype = -1;
	/**
	 * Source of every NativeSql built here, including the ones logExec uses. verificaParametros
	 * does not check it.
	 */
	private JdbcWrapper jdbc;

	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	/**
	 * Must be called before gerar, because logExec and all loaders build their statements from
	 * getJdbc().
	 */
	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public int getDbtype() {
		return dbtype;
	}

	/**
	 * Only 0 gets the Oracle SQL. For example, passing 1 or 2 makes every loader take its else
	 * branch.
	 */
	public void setDbtype(int dbtype) {
		this.dbtype = dbtype;
	}

	public BigDecimal getCodEmp() {
		return this.codEmp;
	}

	/**
	 * Required; a null value makes gerar fail in verificaParametros. baserubricaLoader also binds
	 * it as CODEMP to filter its delete and insert.
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public int getSequencia() {
		return this.sequencia;
	}

	/**
	 * Insere a sequencia a ser tratadas no motor
	 * 
	 * @param sequencia
	 */
	public void setSequencia(int sequencia) {
		// Only 0 fails validation. Every other int passes, including negative values.
		this.sequencia = sequencia;
	}

	public String getTpAmb() {
		return this.tpAmb;
	}

	/**
	 * Insere o tipo de ambiente a ser operado no motor
	 * 
	 * @param tpAmb
	 */
	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public Timestamp getReferencia() {
		return this.referencia;
	}

	/**
	 * Insere a referencia a ser tratada no motor
	 * 
	 * @param referencia
	 */
	public void setReferencia(Timestamp referencia) {
		// Forwarded to each helper, and also used as the DTREF filter in baserubricaLoader.
		this.referencia = referencia;
	}

	/**
	 * The checks run in a fixed order, and the first one that fails stops the rest. For example, a
	 * null company and a sequence of 0 report only the company error. Each failure is registered
	 * through SKError.registry under its own code, and the returned object is thrown as an
	 * Exception. The method returns true only when every check passes, and gerar ignores that
	 * value.
	 */
	private boolean verificaParametros() throws Exception {
		if (this.codEmp == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00714", new Exception("Empresa nÃ£o configurada!!"));
		if (this.sequencia == 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00715", new Exception("Sequencia nÃ£o configurada!!"));
		if (this.tpAmb == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00716", new Exception("Ambiente nÃ£o configurado!!"));
		if (this.referencia == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00717", new Exception("Referencia nÃ£o configurada!!"));
		if (this.dbtype == -1)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00718", new Exception("Tipo de banco nÃ£o reconhecido!!"));
		return true;
	}

	/**
	 * tabela must not be null, because equals is called on it. Only "BASEHORARIO" and "BASES"
	 * trigger work. Any other name still runs validation and builds the four helpers, then returns
	 * without touching the database.
	 */
	public void gerar(String tabela) throws Exception {
		verificaParametros();
		// Taken before the helpers are built, so the first logged figure also includes their
		// construction.
		long start = System.currentTimeMillis();
		// Each helper gets the same six settings that were just validated. The helpers only run
		// when tabela is "BASES".
		EvtAdm admEvent = new EvtAdm();
		admEvent.setCodEmp(codEmp);
		admEvent.setDbtype(dbtype);
		admEvent.setJdbc(jdbc);
		admEvent.setReferencia(referencia);
		admEvent.setSequencia(sequencia);
		admEvent.setTpAmb(tpAmb);
		/*----------------------------------------------------------------------------------*/
		EvtPgto pgtoEvent = new EvtPgto();
		pgtoEvent.setCodEmp(codEmp);
		pgtoEvent.setDbtype(dbtype);
		pgtoEvent.setJdbc(jdbc);
		pgtoEvent.setReferencia(referencia);
		pgtoEvent.setSequencia(sequencia);
		pgtoEvent.setTpAmb(tpAmb);
		/*----------------------------------------------------------------------------------*/
		EvtAdmSemVinc admSemVincEvent = new EvtAdmSemVinc();
		admSemVincEvent.setCodEmp(codEmp);
		admSemVincEvent.setDbtype(dbtype);
		admSemVincEvent.setJdbc(jdbc);
		admSemVincEvent.setReferencia(referencia);
		admSemVincEvent.setSequencia(sequencia);
		admSemVincEvent.setTpAmb(tpAmb);
		/*----------------------------------------------------------------------------------*/
		BaseFolha baseFolhaEvent = new BaseFolha();
		baseFolhaEvent.setCodEmp(codEmp);
		baseFolhaEvent.setDbtype(dbtype);
		baseFolhaEvent.setJdbc(jdbc);
		baseFolhaEvent.setReferencia(referencia);
		baseFolhaEvent.setSequencia(sequencia);
		baseFolhaEvent.setTpAmb(tpAmb);

		// This name reloads only the two horario staging tables. It writes no timing entry to
		// TFPSLOGW.
		if (tabela.equals("BASEHORARIO"))
			basehorarioLoader();
		// The steps run in sequence and share the caller's JDBC wrapper. basehorarioLoader joins
		// TFPSEVENTO_2200_BASE, so it is kept after the step whose log line names BASE_2200. An
		// exception in any step propagates and skips the steps after it.
		if (tabela.equals("BASES")) {
			folhaDmdevRemoutrempreLoader();
			// Elapsed time is the current clock minus start. For example, start at 1000 ms and
			// completion at 1450 ms logs "450 MS". start is reset after each logExec returns, so
			// the time spent writing the log is excluded from the next figure.
			logExec("Término da Geração da tabela REMUOTREMPRE. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			baserubricaPaLoader();
			logExec("Término da Geração da tabela BASERUBRICA_PA. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			admEvent.admBaseLoader();
			logExec("Término da Geração da tabela BASE_2200. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			admSemVincEvent.admBaseLoader();
			logExec("Término da Geração da tabela BASE_2300. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			basehorarioLoader();
			logExec("Término da Geração da tabela BASEHORARIO. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			baseFolhaEvent.baseLoader();
			logExec("Término da Geração da tabela BASEFOLHA. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			baserubricaLoader();
			logExec("Término da Geração da tabela BASERUBRICA. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
			start = System.currentTimeMillis();
			pgtoEvent.pagamentoBaseLoader();
			logExec("Término da Geração da tabela BASE_1210. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
		}
	}

	/**
	 * Appends one row to TFPSLOGW and echoes the text to standard output. The generation number is
	 * the highest GERACAO among rows whose MSG is 'FIM', plus one, so every entry written before
	 * the next 'FIM' row shares a generation. The sequence number is the highest SEQUENCIA already
	 * in that generation, plus one.
	 */
	private void logExec(String txt) throws Exception {
		NativeSql sql = new NativeSql(getJdbc());
		NativeSql consulta = new NativeSql(getJdbc());
		NativeSql seqGeracao = new NativeSql(getJdbc());
		ResultSet rs = null;
		ResultSet rsd = null;
		try {
			sql = new NativeSql(getJdbc());
			consulta = new NativeSql(getJdbc());
			seqGeracao = new NativeSql(getJdbc());

			// Both aggregate queries have no GROUP BY and always return one row, so these defaults
			// are overwritten.
			int ger = 1, seq = 0;

			// On an empty log the CASE turns the NULL maximum into 0. That gives generation 1 and,
			// at the next query, sequence 1.
			consulta.appendSql("SELECT CASE WHEN MAX(GERACAO) IS NULL THEN 0 ELSE MAX(GERACAO) END FROM TFPSLOGW WHERE MSG = 'FIM'");
			rs = consulta.executeQuery();

			if (rs.next())  {
				ger = rs.getInt(1);
				ger++;
			}
			// Worked case: if the newest 'FIM' row is in generation 4, ger becomes 5. If
			// generation 5 already holds sequences 1 to 3, seq becomes 4.
			seqGeracao.appendSql("SELECT CASE WHEN MAX(SEQUENCIA) IS NULL THEN 0 ELSE MAX(SEQUENCIA) END FROM TFPSLOGW WHERE GERACAO = :GER");
			seqGeracao.setNamedParameter("GER", ger);
			rsd = seqGeracao.executeQuery();

			if (rsd.next())  {
				seq = rsd.getInt(1);
				seq++;
			}
			// The VALUES list has no column names, so it depends on the table's column order:
			// timestamp, generation, sequence, message.
			sql.appendSql("INSERT INTO TFPSLOGW VALUES (:DHLOG, :GERACAO, :SEQ, :MSG)");
			sql.setNamedParameter("DHLOG", TimeUtils.getNow());
			sql.setNamedParameter("GERACAO", ger);
			sql.setNamedParameter("SEQ", seq);
			sql.setNamedParameter("MSG", txt);
			sql.executeUpdate();
			System.out.println(txt);

		} catch (Exception e) {
			// Rethrows unchanged. The finally block below still releases everything.
			throw e;
		} finally {
			// rs is still null if a query failed before it was assigned. The catch absorbs both
			// that error and any close error, so the three releaseResources calls always run.
			try {
				rs.close();
				rs = null;
			} catch(Exception e) {
				rs = null;
			}

			try {
				rsd.close();
				rsd = null;
			} catch(Exception e) {
				rsd = null;
			}
			NativeSql.releaseResources(consulta);
			consulta = null;
			NativeSql.releaseResources(seqGeracao);
			seqGeracao = null;
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Empties both horario staging tables with no company filter and refills them. The
	 * per-employee chosen change date is stored first, and the second insert depends on it. The
	 * order of the two inserts must be kept.
	 */
	private void basehorarioLoader() throws Exception {
		NativeSql sqlDeleteTab = null;
		NativeSql sqlInsertHorarioFun = null;
		NativeSql sqlInsertHorario = null;

		try {
			sqlDeleteTab = new NativeSql(getJdbc());
			sqlInsertHorarioFun = new NativeSql(getJdbc());
			sqlInsertHorario = new NativeSql(getJdbc());

			/* Deleção das tabelas de staging de evento */
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_S2200_HORARIO_FUN");
			// Both deletes run before either insert. This keeps rows from an earlier run from
			// matching the EXISTS test in the second insert.
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_S2200_BASE_HORARIO");

			/* Carga dos dados na tabela BASEHORARIO */
			if (this.dbtype == 0) {
				// Picks one DHALTER per employee. The inner RMAX part takes the latest change
				// inside a window that depends on admission. That value is unioned with the
				// employee's latest change overall, and the MIN of the two is kept. The overall
				// latest is never earlier, so the result is the windowed date when one exists; for
				// example, windowed T1 against overall T2 ≥ T1 yields T1. An employee with no
				// windowed change falls back to the overall latest.
				sqlInsertHorarioFun.appendSql("INSERT INTO TFPSEVENTO_S2200_HORARIO_FUN (CODEMP, CODFUNC, DHALTER) ");
				sqlInsertHorarioFun.appendSql("						SELECT CODEMP, CODFUNC, MIN(DHALTER)  AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                            FROM (  ");
				sqlInsertHorarioFun.appendSql("						                                SELECT CODEMP, CODFUNC, MAX(DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                FROM (  ");
				sqlInsertHorarioFun.appendSql("						                                    SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                    FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                    INNER JOIN TFPFUN FUN ON FUN.CODEMP = FHO.CODEMP AND FUN.CODFUNC = FHO.CODFUNC  ");
				// This arm covers employees admitted on or after the eSocial reference date. Only
				// changes before the first day of the month after admission count, so the schedule
				// in effect during the admission month is used.
				sqlInsertHorarioFun.appendSql("						                                    WHERE FUN.DTADM >= SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                    AND FHO.DHALTER < ADD_MONTHS(TRUNC(FUN.DTADM,'MONTH'),1)  ");
				sqlInsertHorarioFun.appendSql("						                                    GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    UNION ALL  ");
				sqlInsertHorarioFun.appendSql("						                                    SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                    FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                    INNER JOIN TFPFUN FUN ON FUN.CODEMP = FHO.CODEMP AND FUN.CODFUNC = FHO.CODFUNC  ");
				// This arm covers employees admitted before the reference. Each change is reduced
				// to the first day of its month and must not fall after the reference date.
				sqlInsertHorarioFun.appendSql("						                                    WHERE TRUNC(DHALTER,'MM') <= SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                      AND FUN.DTADM < SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                    GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    ) RMAX  ");
				sqlInsertHorarioFun.appendSql("						                                GROUP BY CODEMP, CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                UNION ALL  ");
				sqlInsertHorarioFun.appendSql("						                                SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                            ) RMIN  ");
				sqlInsertHorarioFun.appendSql("						                            GROUP BY CODEMP, CODFUNC ");
				sqlInsertHorarioFun.executeUpdate();

				
				
				// DISTINCT removes repeats that the schedule join produces. For example, several
				// TFPHOR rows with the same weekday and code collapse into one.
				sqlInsertHorario.appendSql("INSERT INTO TFPSEVENTO_S2200_BASE_HORARIO SELECT DISTINCT  ");
				sqlInsertHorario.appendSql("						        CASE  ");
				// DIA is 8 when the schedule is marked ESCALONAR 'S', whatever the weekday.
				// Otherwise DIASEM 1 becomes 7, and DIASEM 2 to 7 become 1 to 6; for example,
				// DIASEM 4 gives 3. Any other DIASEM gives NULL.
				sqlInsertHorario.appendSql("						           WHEN EXISTS (SELECT 1 FROM TFPCGH WHERE CODCARGAHOR = FHO.CODCARGAHOR AND ESCALONAR = 'S') THEN 8  ");
				sqlInsertHorario.appendSql("						           WHEN H.DIASEM = 1 THEN 7  ");
				sqlInsertHorario.appendSql("						           WHEN H.DIASEM <= 7 THEN H.DIASEM - 1  ");
				sqlInsertHorario.appendSql("						           ELSE NULL  ");
				sqlInsertHorario.appendSql("						        END              AS \"DIA\",  ");
				// The contract code gets the 'SNK' prefix only when TSIPAR has FPCONCATEVE with
				// LOGICO 'S'. The CHAVE column below always keeps the unprefixed code.
				sqlInsertHorario.appendSql("						        CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || H.CODCARGAHORESOCIAL ELSE H.CODCARGAHORESOCIAL END AS \"CODHORCONTRAT\",  ");
				sqlInsertHorario.appendSql("						        S2200.CODEMP,  ");
				sqlInsertHorario.appendSql("						        S2200.CHAVE AS \"CHAVEPAI\",  ");
				sqlInsertHorario.appendSql("						        CAST(H.CODCARGAHORESOCIAL AS VARCHAR2(100)) AS \"CHAVE\",  ");
				sqlInsertHorario.appendSql("						        S2200.SITESOCIAL  ");
				sqlInsertHorario.appendSql("						    FROM TFPFHO FHO  ");
				// Only schedule lines with a positive entry or exit time, and not flagged as
				// weekly rest, produce rows. A NULL entry or exit is treated as 0.
				sqlInsertHorario.appendSql("						    JOIN (SELECT DISTINCT CODCARGAHOR, DIASEM, CODCARGAHORESOCIAL FROM TFPHOR WHERE ( ( (NVL(ENTRADA, 0) > 0) OR (NVL(SAIDA, 0) > 0) ) ) AND DESCANSOSEM = 'N') H                                                                                        ");
				sqlInsertHorario.appendSql("						      ON H.CODCARGAHOR = FHO.CODCARGAHOR  ");
				sqlInsertHorario.appendSql("						    , TFPSEVENTO_2200_BASE S2200  ");
				// Keeps only the TFPFHO row whose DHALTER equals the date stored for that employee
				// by the first insert. This is why HORARIO_FUN must be loaded before this
				// statement runs.
				sqlInsertHorario.appendSql("						    WHERE ( EXISTS(SELECT 1  ");
				sqlInsertHorario.appendSql("						                    FROM TFPSEVENTO_S2200_HORARIO_FUN RES  ");
				sqlInsertHorario.appendSql("						                    WHERE RES.CODEMP = FHO.CODEMP  ");
				sqlInsertHorario.appendSql("						                    AND RES.CODFUNC = FHO.CODFUNC  ");
				sqlInsertHorario.appendSql("						                    AND RES.DHALTER = FHO.DHALTER  ");
				sqlInsertHorario.appendSql("						                )   ");
				sqlInsertHorario.appendSql("						          )  ");
				sqlInsertHorario.appendSql("						    AND FHO.CODCARGAHOR > 0  ");
				// Pairs each change with its 2200 base row by the text key company colon employee.
				// For example, CODEMP 1 and CODFUNC 25 build '1:25'.
				sqlInsertHorario.appendSql("						    AND CAST(FHO.CODEMP || ':' || FHO.CODFUNC AS VARCHAR2(100)) = S2200.CHAVE ");
				sqlInsertHorario.executeUpdate();
			} else {
				// Same selection as the Oracle branch, written with DATEADD and schema-qualified
				// helper functions in place of ADD_MONTHS and TRUNC.
				sqlInsertHorarioFun.appendSql("INSERT INTO TFPSEVENTO_S2200_HORARIO_FUN (CODEMP, CODFUNC, DHALTER) ");
				sqlInsertHorarioFun.appendSql("						SELECT CODEMP, CODFUNC, MIN(DHALTER)  AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                            FROM (  ");
				sqlInsertHorarioFun.appendSql("						                                SELECT CODEMP, CODFUNC, MAX(DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                FROM (  ");
				sqlInsertHorarioFun.appendSql("						                                    SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                    FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                    INNER JOIN TFPFUN FUN ON FUN.CODEMP = FHO.CODEMP AND FUN.CODFUNC = FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    WHERE FUN.DTADM >= MELDARIA.SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                    AND FHO.DHALTER < DATEADD(MONTH, 1, MELDARIA.SNK_TRUNC_DATE(FUN.DTADM, 'MM'))  ");
				sqlInsertHorarioFun.appendSql("						                                    GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    UNION ALL  ");
				sqlInsertHorarioFun.appendSql("						                                    SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                    FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                    INNER JOIN TFPFUN FUN ON FUN.CODEMP = FHO.CODEMP AND FUN.CODFUNC = FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    WHERE MELDARIA.SNK_TRUNC_DATE(DHALTER,'MM') <= MELDARIA.SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                      AND FUN.DTADM < MELDARIA.SNK_GET_DTREF_EXEC_ESOCIAL()  ");
				sqlInsertHorarioFun.appendSql("						                                    GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                    ) RMAX  ");
				sqlInsertHorarioFun.appendSql("						                                GROUP BY CODEMP, CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                                UNION ALL  ");
				sqlInsertHorarioFun.appendSql("						                                SELECT FHO.CODEMP, FHO.CODFUNC,  MAX (FHO.DHALTER) AS DHALTER  ");
				sqlInsertHorarioFun.appendSql("						                                FROM TFPFHO FHO  ");
				sqlInsertHorarioFun.appendSql("						                                GROUP BY FHO.CODEMP, FHO.CODFUNC  ");
				sqlInsertHorarioFun.appendSql("						                            ) RMIN  ");
				sqlInsertHorarioFun.appendSql("						                            GROUP BY CODEMP, CODFUNC");
				sqlInsertHorarioFun.executeUpdate();

				
				
				sqlInsertHorario.appendSql("INSERT INTO TFPSEVENTO_S2200_BASE_HORARIO SELECT DISTINCT  ");
				// Same day mapping as the Oracle branch, cast here to SMALLINT.
				sqlInsertHorario.appendSql("						        CAST( CASE  ");
				sqlInsertHorario.appendSql("						           WHEN EXISTS (SELECT 1 FROM TFPCGH (NOLOCK) WHERE CODCARGAHOR = FHO.CODCARGAHOR AND ESCALONAR = 'S') THEN 8  ");
				sqlInsertHorario.appendSql("						           WHEN H.DIASEM = 1 THEN 7  ");
				sqlInsertHorario.appendSql("						           WHEN H.DIASEM <= 7 THEN H.DIASEM - 1  ");
				sqlInsertHorario.appendSql("						           ELSE NULL  ");
				sqlInsertHorario.appendSql("						        END AS SMALLINT) AS \"DIA\",  ");
				sqlInsertHorario.appendSql("						        CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + H.CODCARGAHORESOCIAL ELSE H.CODCARGAHORESOCIAL END AS \"CODHORCONTRAT\",  ");
				sqlInsertHorario.appendSql("						        S2200.CODEMP AS CODEMP,  ");
				sqlInsertHorario.appendSql("						        S2200.CHAVE \"CHAVEPAI\",  ");
				sqlInsertHorario.appendSql("						        CAST(H.CODCARGAHORESOCIAL AS VARCHAR(100)) AS \"CHAVE\",  ");
				sqlInsertHorario.appendSql("						        S2200.SITESOCIAL  ");
				sqlInsertHorario.appendSql("						    FROM TFPFHO FHO  ");
				sqlInsertHorario.appendSql("						    JOIN (SELECT DISTINCT CODCARGAHOR, DIASEM, CODCARGAHORESOCIAL FROM TFPHOR WHERE ( ( (ISNULL(ENTRADA, 0) > 0) OR (ISNULL(SAIDA, 0) > 0) ) ) AND DESCANSOSEM = 'N') H  ");
				sqlInsertHorario.appendSql("						      ON H.CODCARGAHOR = FHO.CODCARGAHOR  ");
				sqlInsertHorario.appendSql("						    , TFPSEVENTO_2200_BASE S2200  ");
				sqlInsertHorario.appendSql("						    WHERE ( EXISTS(SELECT 1  ");
				sqlInsertHorario.appendSql("						                    FROM  TFPSEVENTO_S2200_HORARIO_FUN RES  ");
				sqlInsertHorario.appendSql("						                    WHERE RES.CODEMP = FHO.CODEMP  ");
				sqlInsertHorario.appendSql("						                    AND RES.CODFUNC = FHO.CODFUNC  ");
				sqlInsertHorario.appendSql("						                    AND RES.DHALTER = FHO.DHALTER  ");
				sqlInsertHorario.appendSql("						                )  ");
				sqlInsertHorario.appendSql("						          )  ");
				sqlInsertHorario.appendSql("						    AND FHO.CODCARGAHOR > 0  ");
				// Each number is cast to text before +, so the key is concatenated rather than
				// added. It builds the same '1:25' form as the Oracle branch.
				sqlInsertHorario.appendSql("						    AND CAST(FHO.CODEMP  AS VARCHAR(10))+ ':' + CAST(FHO.CODFUNC AS VARCHAR(10)) = S2200.CHAVE");
				sqlInsertHorario.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure, so every statement object is released even when an
			// insert throws.
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
			NativeSql.releaseResources(sqlInsertHorarioFun);
			sqlInsertHorarioFun = null;
			NativeSql.releaseResources(sqlInsertHorario);
			sqlInsertHorario = null;
		}
	}

	/**
	 * Empties both PA tables with no company filter and refills the PA table with pay lines that
	 * carry an original reference (REFERENCIAORIG). The Oracle branch fills the APOIO table first
	 * and then copies the filtered rows. The other branch filters inside a single INSERT.
	 */
	private void baserubricaPaLoader() throws Exception {
		NativeSql sqlDeleteTab = null;
		NativeSql sqlInsertBaserubApoio = null;
		NativeSql sqlInsertBaserub = null;

		try {
			sqlDeleteTab = new NativeSql(getJdbc());
			sqlInsertBaserubApoio = new NativeSql(getJdbc());
			sqlInsertBaserub = new NativeSql(getJdbc());

			/* Deleção das tabelas de staging de evento */
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_BASERUBRICA_PA");
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_BASERUB_PA_APOIO");

			/* Carga de dados na tabela BASERUBRICA_PA */
			if (this.dbtype == 0) {
				// Rows come from VGF_EVENTO_BASEFOLHA joined to TFPTFOL lines for the same
				// company, employee, reference and sheet type. Only sheet types 'O' and 'C' are
				// included.
				sqlInsertBaserubApoio.appendSql("INSERT INTO TFPSEVENTO_BASERUB_PA_APOIO SELECT BASE.CODEMP,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODEMPFUNC,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODFUNC,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.DTREF,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.IDEDMDEV,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.MATRICULA,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODLOTACAO,  ");
				// PERREF is the original reference formatted as year and month.
				sqlInsertBaserubApoio.appendSql("						          CAST(TO_CHAR (FOL.REFERENCIAORIG, 'YYYY-MM') AS VARCHAR2(100))  ");
				sqlInsertBaserubApoio.appendSql("						             AS PERREF,  ");
				// The rubric code gets the same optional 'SNK' prefix driven by the FPCONCATEVE
				// parameter. IDETABRUBR and the S1010 lookups below rebuild the identical
				// expression.
				sqlInsertBaserubApoio.appendSql("						          CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || CAST(FOL.CODEVENTO AS VARCHAR2(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR2(100)) END AS CODRUBR,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODCATEG,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.DTDEM,  ");
				sqlInsertBaserubApoio.appendSql("						          (SELECT INDSIMPLES  ");
				sqlInsertBaserubApoio.appendSql("						             FROM TFPEMP EM  ");
				sqlInsertBaserubApoio.appendSql("						            WHERE EM.CODEMP = BASE.CODEMP)  ");
				sqlInsertBaserubApoio.appendSql("						             AS INDSIMPLES,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.GRAUEXP,  ");
				sqlInsertBaserubApoio.appendSql("						          FOL.CODPARC,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODCONV,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CHAVE1200,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CHAVEDESLIG,  ");
				// The key is 'F' for sheet type 'C' without dissidio. Otherwise it is agreement
				// type, union code and process joined by colons; for example, 'A', 3 and 'X' give
				// 'A:3:X'. The 2299 key below uses the same formula.
				sqlInsertBaserubApoio.appendSql("						          CAST(CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserubApoio.appendSql("						                    THEN 'F'  ");
				sqlInsertBaserubApoio.appendSql("						                    ELSE CNV.TPACCONV || ':' || BASE.CODSIND || ':' || BASE.PROCESSO  ");
				sqlInsertBaserubApoio.appendSql("						                END AS VARCHAR2(100)) AS CHAVE1200_PA_ADC,  ");
				sqlInsertBaserubApoio.appendSql("						          CAST(CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserubApoio.appendSql("						                    THEN 'F'  ");
				sqlInsertBaserubApoio.appendSql("						                    ELSE CNV.TPACCONV || ':' || BASE.CODSIND || ':' || BASE.PROCESSO  ");
				sqlInsertBaserubApoio.appendSql("						                END AS VARCHAR2(100)) AS CHAVE2299_PA_ADC,  ");
				// The agreement date is blank for the 'C'/'N' case and for agreement type 'F'.
				// COMPACCONV also blanks type 'E'.
				sqlInsertBaserubApoio.appendSql("						          CASE  ");
				sqlInsertBaserubApoio.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N') OR CNV.TPACCONV IN ('F')  ");
				sqlInsertBaserubApoio.appendSql("						             THEN CAST(NULL AS DATE)  ");
				sqlInsertBaserubApoio.appendSql("						             ELSE CNV.DTASSINATURA  ");
				sqlInsertBaserubApoio.appendSql("						          END AS DTACCONV,  ");
				sqlInsertBaserubApoio.appendSql("						          CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserubApoio.appendSql("						               THEN 'F'  ");
				sqlInsertBaserubApoio.appendSql("						               ELSE CNV.TPACCONV  ");
				sqlInsertBaserubApoio.appendSql("						          END AS TPACCONV,  ");
				sqlInsertBaserubApoio.appendSql("						          CASE  ");
				sqlInsertBaserubApoio.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N' ) OR CNV.TPACCONV IN ('E','F')  ");
				sqlInsertBaserubApoio.appendSql("						             THEN CAST(NULL AS VARCHAR2(7))  ");
				sqlInsertBaserubApoio.appendSql("						             ELSE TO_CHAR (BASE.DTREF, 'YYYY-MM')  ");
				sqlInsertBaserubApoio.appendSql("						          END AS COMPACCONV,  ");
				sqlInsertBaserubApoio.appendSql("						          CASE  ");
				sqlInsertBaserubApoio.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N') OR CNV.TPACCONV IN ('F')  ");
				sqlInsertBaserubApoio.appendSql("						             THEN CAST(NULL AS DATE)  ");
				sqlInsertBaserubApoio.appendSql("						             ELSE CNV.DTEFACCONV  ");
				sqlInsertBaserubApoio.appendSql("						          END AS DTEFACCONV,  ");
				// The description comes from the base row in the 'C'/'N' case. Otherwise it is the
				// agreement description, falling back to its characteristic text.
				sqlInsertBaserubApoio.appendSql("						          CASE  ");
				sqlInsertBaserubApoio.appendSql("						             WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N' THEN BASE.DSC  ");
				sqlInsertBaserubApoio.appendSql("						             ELSE NVL (CNV.DSC, CAST(CNV.CARACTERISTICA AS VARCHAR2(255)))  ");
				sqlInsertBaserubApoio.appendSql("						          END AS DSC,  ");
				// Marked 'S' whenever a previous-employer registration number is present.
				sqlInsertBaserubApoio.appendSql("						          CASE WHEN BASE.CNPJEMPREGANT IS NOT NULL THEN 'S' ELSE 'N' END  ");
				sqlInsertBaserubApoio.appendSql("						             AS REMUNSUC,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.TPINSCESTABELECIMENTO,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.NRINSCESTABELECIMENTO,  ");
				sqlInsertBaserubApoio.appendSql("						          CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || CAST(FOL.CODEVENTO AS VARCHAR2(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR2(100)) END AS IDETABRUBR,  ");
				// Quantity and factor are fixed at 0 and the unit value is NULL. Only VRRUBR
				// carries the pay line amount.
				sqlInsertBaserubApoio.appendSql("						          0 AS QTDRUBR,  ");
				sqlInsertBaserubApoio.appendSql("						          0 AS FATORRUBR,  ");
				sqlInsertBaserubApoio.appendSql("						          CAST(NULL AS FLOAT) AS VRUNIT,  ");
				sqlInsertBaserubApoio.appendSql("						          CAST(FOL.VLREVENTO AS FLOAT) AS VRRUBR,  ");
				// A 'N' flag is forced to 'S' when a termination count exists. For example, 'N'
				// with QTDRESCISAO 2 gives 'S', while 'N' with 0 stays 'N'.
				sqlInsertBaserubApoio.appendSql("						          CASE WHEN BASE.GERARPARESCISAO = 'N' AND BASE.QTDRESCISAO <> 0 THEN 'S' ELSE BASE.GERARPARESCISAO END AS GERARPARESCISAO,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.DTTERCEIRAFASE,  ");
				// NVL replaces only a NULL column on a matching S1010 row. If no row matches, the
				// subquery yields NULL, and NULL NOT IN (...) is not true, so that row is dropped
				// by the filter that copies APOIO into the PA table.
				sqlInsertBaserubApoio.appendSql("						          (SELECT NVL(CODINCCP, '00') FROM VGF_EVENTO_S1010  ");
				sqlInsertBaserubApoio.appendSql("						           WHERE CODRUBR = CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || CAST(FOL.CODEVENTO AS VARCHAR2(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR2(100)) END AND CODEMP = BASE.CODEMP ) AS CODINCCP,  ");
				sqlInsertBaserubApoio.appendSql("						          (SELECT NVL(CODINCIRRF, '00') FROM VGF_EVENTO_S1010  ");
				sqlInsertBaserubApoio.appendSql("						           WHERE CODRUBR = CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || CAST(FOL.CODEVENTO AS VARCHAR2(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR2(100)) END AND CODEMP = BASE.CODEMP ) AS CODINCIRRF,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.QTDRESCISAO,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.CODTPR,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.TIPFOLHA,  ");
				sqlInsertBaserubApoio.appendSql("						          BASE.RESCISAODEFINITIVA  ");
				sqlInsertBaserubApoio.appendSql("						     FROM VGF_EVENTO_BASEFOLHA BASE  ");
				sqlInsertBaserubApoio.appendSql("						     JOIN TFPTFOL FOL  ");
				sqlInsertBaserubApoio.appendSql("						             ON     BASE.CODEMPFUNC = FOL.CODEMP  ");
				// The pay line matches on its main employee code when one is set, otherwise on its
				// own employee code.
				sqlInsertBaserubApoio.appendSql("						                AND BASE.CODFUNC = NVL(FOL.CODFUNCPRINC, FOL.CODFUNC)  ");
				sqlInsertBaserubApoio.appendSql("						                AND BASE.DTREF = FOL.REFERENCIA  ");
				sqlInsertBaserubApoio.appendSql("						                AND BASE.TIPFOLHA = FOL.TIPFOLHA  ");
				// A pay line with CODPARC 0 matches any base partner. A non-zero CODPARC must
				// equal the base row's partner.
				sqlInsertBaserubApoio.appendSql("						                AND (FOL.CODPARC = 0 or FOL.CODPARC = BASE.CODPARC)  ");
				sqlInsertBaserubApoio.appendSql("						                AND BASE.TIPFOLHA IN ('O', 'C')  ");
				sqlInsertBaserubApoio.appendSql("						                AND FOL.REFERENCIAORIG IS NOT NULL  ");
				sqlInsertBaserubApoio.appendSql("						     JOIN TFPEVE EVE  ");
				sqlInsertBaserubApoio.appendSql("						             ON     EVE.CODEVENTO = FOL.CODEVENTO  ");
				sqlInsertBaserubApoio.appendSql("						                AND EVE.USADOESOCIAL = 'S'  ");
				// Only events marked for eSocial qualify, and rubric natures 9203 and 9213 are
				// excluded.
				sqlInsertBaserubApoio.appendSql("						                AND EVE.CODNATRUBRICA NOT IN (9203, 9213) ");
				// LEFT JOIN keeps pay lines with no matching agreement, and their agreement
				// columns arrive NULL.
				sqlInsertBaserubApoio.appendSql("						     LEFT JOIN TFPCNV CNV  ");
				sqlInsertBaserubApoio.appendSql("						             ON CNV.CODSIND = BASE.CODSIND AND CNV.PROCESSO = BASE.PROCESSO ");
				
				sqlInsertBaserubApoio.executeUpdate();

				// SELECT * relies on APOIO and PA having the same columns in the same order. A
				// column added to only one of them breaks this insert.
				sqlInsertBaserub.appendSql("INSERT INTO TFPSEVENTO_BASERUBRICA_PA SELECT * FROM TFPSEVENTO_BASERUB_PA_APOIO TMP ");
				sqlInsertBaserub.appendSql("   WHERE CODINCCP NOT IN ('23', '24', '61') ");
				sqlInsertBaserub.appendSql("   AND CODINCIRRF NOT IN ('31', '32', '33', '34', '35', '51', '52', '53', '54', '55', '81', '82', '83') ");
				// Incidence codes 25, 26 and 51 are dropped only for categories 701 to 905. For
				// example, '25' with category 701 is dropped, while '25' with category 101 is
				// kept.
				sqlInsertBaserub.appendSql("   AND (CODINCCP NOT IN ('25', '26', '51') OR CODCATEG NOT BETWEEN 701 AND 905)");
				sqlInsertBaserub.executeUpdate();
			} else {
				// Same columns and filter as the Oracle branch. When CODFUNCPRINC is null the
				// match falls back to CODFUNC.
				sqlInsertBaserub.appendSql("INSERT INTO TFPSEVENTO_BASERUBRICA_PA SELECT * FROM ( SELECT BASE.CODEMP,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODEMPFUNC,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODFUNC,  ");
				sqlInsertBaserub.appendSql("						          BASE.DTREF,  ");
				sqlInsertBaserub.appendSql("						          BASE.IDEDMDEV,  ");
				sqlInsertBaserub.appendSql("						          BASE.MATRICULA,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODLOTACAO,  ");
				// A schema helper formats the date here where the Oracle branch uses TO_CHAR with
				// the same mask.
				sqlInsertBaserub.appendSql("						          MELDARIA.SNK_FORMAT_DATE(FOL.REFERENCIAORIG, 'YYYY-MM')  ");
				sqlInsertBaserub.appendSql("						            AS PERREF,  ");
				sqlInsertBaserub.appendSql("						          CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + CAST(FOL.CODEVENTO AS VARCHAR(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR(100)) END AS CODRUBR,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODCATEG,  ");
				sqlInsertBaserub.appendSql("						          BASE.DTDEM,  ");
				sqlInsertBaserub.appendSql("						          (SELECT INDSIMPLES  ");
				sqlInsertBaserub.appendSql("						             FROM TFPEMP EM (NOLOCK)  ");
				sqlInsertBaserub.appendSql("						            WHERE EM.CODEMP = BASE.CODEMP)  ");
				sqlInsertBaserub.appendSql("						             AS INDSIMPLES,  ");
				sqlInsertBaserub.appendSql("						          BASE.GRAUEXP,  ");
				sqlInsertBaserub.appendSql("						          FOL.CODPARC,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODCONV,  ");
				sqlInsertBaserub.appendSql("						          BASE.CHAVE1200,  ");
				sqlInsertBaserub.appendSql("						          BASE.CHAVEDESLIG,  ");
				sqlInsertBaserub.appendSql("						          CAST(CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserub.appendSql("						                    THEN 'F'  ");
				// CODSIND is cast to text so that + concatenates instead of trying numeric
				// addition against the strings.
				sqlInsertBaserub.appendSql("						                    ELSE CNV.TPACCONV + ':' + CAST(BASE.CODSIND AS VARCHAR(20)) + ':' + BASE.PROCESSO  ");
				sqlInsertBaserub.appendSql("						                END AS VARCHAR(100)) AS CHAVE1200_PA_ADC,  ");
				sqlInsertBaserub.appendSql("						          CAST(CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserub.appendSql("						                    THEN 'F'  ");
				sqlInsertBaserub.appendSql("						                    ELSE CNV.TPACCONV + ':' + CAST(BASE.CODSIND AS VARCHAR(20)) + ':' + BASE.PROCESSO  ");
				sqlInsertBaserub.appendSql("						                END AS VARCHAR(100)) AS CHAVE2299_PA_ADC,  ");
				sqlInsertBaserub.appendSql("						          CASE  ");
				sqlInsertBaserub.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N') OR CNV.TPACCONV IN ('F')  ");
				sqlInsertBaserub.appendSql("						             THEN CAST(NULL AS DATETIME)  ");
				sqlInsertBaserub.appendSql("						             ELSE CNV.DTASSINATURA  ");
				sqlInsertBaserub.appendSql("						          END AS DTACCONV,  ");
				sqlInsertBaserub.appendSql("						          CASE WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N'  ");
				sqlInsertBaserub.appendSql("						               THEN 'F'  ");
				sqlInsertBaserub.appendSql("						               ELSE CNV.TPACCONV  ");
				sqlInsertBaserub.appendSql("						          END AS TPACCONV,  ");
				sqlInsertBaserub.appendSql("						          CASE  ");
				sqlInsertBaserub.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N' ) OR CNV.TPACCONV IN ('E','F')  ");
				sqlInsertBaserub.appendSql("						             THEN CAST(NULL AS VARCHAR(7))  ");
				sqlInsertBaserub.appendSql("						             ELSE MELDARIA.SNK_FORMAT_DATE(BASE.DTREF, 'YYYY-MM')  ");
				sqlInsertBaserub.appendSql("						          END AS COMPACCONV,  ");
				sqlInsertBaserub.appendSql("						          CASE  ");
				sqlInsertBaserub.appendSql("						             WHEN (BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N') OR CNV.TPACCONV IN ('F')  ");
				sqlInsertBaserub.appendSql("						             THEN CAST(NULL AS DATETIME)  ");
				sqlInsertBaserub.appendSql("						             ELSE CNV.DTEFACCONV  ");
				sqlInsertBaserub.appendSql("						          END AS DTEFACCONV,  ");
				sqlInsertBaserub.appendSql("						          CASE  ");
				sqlInsertBaserub.appendSql("						             WHEN BASE.TIPFOLHA = 'C' AND BASE.DISSIDIO = 'N' THEN BASE.DSC  ");
				sqlInsertBaserub.appendSql("						             ELSE ISNULL (CNV.DSC, CAST(CNV.CARACTERISTICA AS VARCHAR(255)))  ");
				sqlInsertBaserub.appendSql("						          END AS DSC,  ");
				sqlInsertBaserub.appendSql("						          CASE WHEN BASE.CNPJEMPREGANT IS NOT NULL THEN 'S' ELSE 'N' END  ");
				sqlInsertBaserub.appendSql("						             AS REMUNSUC,  ");
				sqlInsertBaserub.appendSql("						          BASE.TPINSCESTABELECIMENTO,  ");
				sqlInsertBaserub.appendSql("						          BASE.NRINSCESTABELECIMENTO,  ");
				sqlInsertBaserub.appendSql("						          CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + CAST(FOL.CODEVENTO AS VARCHAR(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR(100)) END AS IDETABRUBR,  ");
				sqlInsertBaserub.appendSql("						          0 AS QTDRUBR,  ");
				sqlInsertBaserub.appendSql("						          0 AS FATORRUBR,  ");
				sqlInsertBaserub.appendSql("						          CAST(NULL AS FLOAT) AS VRUNIT,  ");
				sqlInsertBaserub.appendSql("						          CAST(FOL.VLREVENTO AS FLOAT) AS VRRUBR,  ");
				sqlInsertBaserub.appendSql("						          CASE WHEN BASE.GERARPARESCISAO = 'N' AND BASE.QTDRESCISAO <> 0 THEN 'S' ELSE BASE.GERARPARESCISAO END AS GERARPARESCISAO,  ");
				sqlInsertBaserub.appendSql("						          BASE.DTTERCEIRAFASE,  ");
				sqlInsertBaserub.appendSql("						          (SELECT ISNULL(CODINCCP, '00') FROM VGF_EVENTO_S1010  ");
				sqlInsertBaserub.appendSql("						           WHERE CODRUBR = CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + CAST(FOL.CODEVENTO AS VARCHAR(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR(100)) END AND CODEMP = BASE.CODEMP ) AS CODINCCP,  ");
				sqlInsertBaserub.appendSql("						          (SELECT ISNULL(CODINCIRRF, '00') FROM VGF_EVENTO_S1010  ");
				sqlInsertBaserub.appendSql("						           WHERE CODRUBR = CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + CAST(FOL.CODEVENTO AS VARCHAR(100)) ELSE CAST(FOL.CODEVENTO AS VARCHAR(100)) END AND CODEMP = BASE.CODEMP ) AS CODINCIRRF,  ");
				sqlInsertBaserub.appendSql("						          BASE.QTDRESCISAO,  ");
				sqlInsertBaserub.appendSql("						          BASE.CODTPR,  ");
				sqlInsertBaserub.appendSql("						          BASE.TIPFOLHA,  ");
				sqlInsertBaserub.appendSql("						          BASE.RESCISAODEFINITIVA  ");
				sqlInsertBaserub.appendSql("						     FROM VGF_EVENTO_BASEFOLHA BASE  ");
				sqlInsertBaserub.appendSql("						          JOIN TFPTFOL FOL (NOLOCK)  ");
				sqlInsertBaserub.appendSql("						             ON     BASE.CODEMPFUNC = FOL.CODEMP  ");
				sqlInsertBaserub.appendSql("						                AND BASE.CODFUNC = ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC)  ");
				sqlInsertBaserub.appendSql("						                AND BASE.DTREF = FOL.REFERENCIA  ");
				sqlInsertBaserub.appendSql("						                AND BASE.TIPFOLHA = FOL.TIPFOLHA  ");
				sqlInsertBaserub.appendSql("						                AND (FOL.CODPARC = 0 or FOL.CODPARC = BASE.CODPARC)  ");
				sqlInsertBaserub.appendSql("						                AND BASE.TIPFOLHA IN ('O', 'C')  ");
				sqlInsertBaserub.appendSql("						                AND FOL.REFERENCIAORIG IS NOT NULL  ");
				sqlInsertBaserub.appendSql("						          JOIN TFPEVE EVE (NOLOCK)  ");
				sqlInsertBaserub.appendSql("						             ON     EVE.CODEVENTO = FOL.CODEVENTO  ");
				sqlInsertBaserub.appendSql("						                AND EVE.USADOESOCIAL = 'S'  ");
				sqlInsertBaserub.appendSql("						                AND EVE.CODNATRUBRICA NOT IN (9203, 9213)  ");
				sqlInsertBaserub.appendSql("						          LEFT JOIN TFPCNV CNV (NOLOCK)  ");
				// The derived table FINAL lets the WHERE below filter on the computed CODINCCP and
				// CODINCIRRF aliases.
				sqlInsertBaserub.appendSql("						             ON CNV.CODSIND = BASE.CODSIND AND CNV.PROCESSO = BASE.PROCESSO) FINAL  ");
				sqlInsertBaserub.appendSql("						       WHERE FINAL.CODINCCP NOT IN ('23', '24', '61')  ");
				sqlInsertBaserub.appendSql("						       AND FINAL.CODINCIRRF NOT IN ('31', '32', '33', '34', '35', '51', '52', '53', '54', '55', '81', '82', '83')  ");
				sqlInsertBaserub.appendSql("						       AND (FINAL.CODINCCP NOT IN ('25', '26', '51') OR FINAL.CODCATEG NOT BETWEEN 701 AND 905) ");
				
				sqlInsertBaserub.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
			NativeSql.releaseResources(sqlInsertBaserubApoio);
			sqlInsertBaserubApoio = null;
			NativeSql.releaseResources(sqlInsertBaserub);
			sqlInsertBaserub = null;
		}
	}

	/**
	 * Empties the other-employer remuneration table with no company filter. It then writes one row
	 * per company, reference, 1200 key, registration number and category, holding the summed pay
	 * amount of events with IDENTIFICACAO 178.
	 */
	private void folhaDmdevRemoutrempreLoader() throws Exception {
		NativeSql sqlDeleteTab = null;
		NativeSql sqlInsertRemoutrempre = null;

		try {
			sqlDeleteTab = new NativeSql(getJdbc());
			sqlInsertRemoutrempre = new NativeSql(getJdbc());

			/* Deleção das tabelas de staging de evento */
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_S1200_REMOUTREMPRE");

			/* Carga de dados para tabela REMUOTREMPRE */
			if (this.dbtype == 0) {
				sqlInsertRemoutrempre.appendSql("INSERT INTO TFPSEVENTO_S1200_REMOUTREMPRE SELECT  ");
				sqlInsertRemoutrempre.appendSql("						  BASE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.CHAVE1200  ");
				// The key is registration number and category joined by a colon. For example,
				// registration N with category 101 gives 'N:101'.
				sqlInsertRemoutrempre.appendSql("						, CAST(ROE.CGCCPF || ':' || CAST(ROE.CODCATEG AS VARCHAR2(10)) AS VARCHAR2(100)) AS CHAVE  ");
				// A registration of exactly 14 characters gets type 1, and any other length gets
				// type 2; for example, 11 characters gives 2.
				sqlInsertRemoutrempre.appendSql("						, CASE WHEN LENGTH (ROE.CGCCPF) = 14 THEN 1 ELSE 2 END AS TPINSC  ");
				sqlInsertRemoutrempre.appendSql("						, CAST(ROE.CGCCPF AS VARCHAR2(15)) AS NRINSC  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CODCATEG  ");
				sqlInsertRemoutrempre.appendSql("						, CAST(SUM(FOL.VLREVENTO) AS FLOAT) AS VLRREMUNOE  ");
				// DISTINCT keeps repeated base rows from multiplying the summed amount. Each pay
				// line then joins at most one base row per distinct key.
				sqlInsertRemoutrempre.appendSql("						FROM (SELECT DISTINCT CODEMP, DTREF, CHAVE1200, CODEMPFUNC, CODFUNC, TIPFOLHA FROM VGF_EVENTO_S1200_BASE) BASE  ");
				sqlInsertRemoutrempre.appendSql("						, TFPROE ROE  ");
				sqlInsertRemoutrempre.appendSql("						, TFPFOL FOL  ");
				sqlInsertRemoutrempre.appendSql("						WHERE BASE.CODEMPFUNC = ROE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						  AND BASE.CODFUNC = ROE.CODFUNC  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.CODEMP = BASE.CODEMPFUNC  ");
				sqlInsertRemoutrempre.appendSql("						  AND NVL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BASE.CODFUNC  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.REFERENCIA = BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.TIPFOLHA = BASE.TIPFOLHA  ");
				// The event code is compared as text, with the optional 'SNK' prefix applied the
				// same way as elsewhere.
				sqlInsertRemoutrempre.appendSql("						  AND FOL.CODEVENTO IN (SELECT CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' || CAST(EVE.CODEVENTO AS VARCHAR(20)) ELSE CAST(EVE.CODEVENTO AS VARCHAR(20)) END FROM TFPEVE EVE WHERE EVE.IDENTIFICACAO = 178) /* EVENTO DE REMUNERACAO OUTRAS EMPRESAS */  ");
				// Ties each pay line to the specific other-employer record it refers to, so
				// amounts from different employers are not mixed.
				sqlInsertRemoutrempre.appendSql("						  AND FOL.SEQROE = ROE.SEQUENCIA  ");
				sqlInsertRemoutrempre.appendSql("						GROUP BY BASE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.CHAVE1200  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CGCCPF  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CODCATEG ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CODCATEG");
				sqlInsertRemoutrempre.executeUpdate();
			} else {
				sqlInsertRemoutrempre.appendSql("INSERT INTO TFPSEVENTO_S1200_REMOUTREMPRE SELECT  ");
				sqlInsertRemoutrempre.appendSql("						  BASE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.CHAVE1200  ");
				sqlInsertRemoutrempre.appendSql("						, CAST(ROE.CGCCPF + ':' + CAST(ROE.CODCATEG AS VARCHAR(10)) AS VARCHAR(100)) AS CHAVE  ");
				// LEN replaces the Oracle LENGTH, with the same 14-character rule.
				sqlInsertRemoutrempre.appendSql("						, CASE WHEN LEN (ROE.CGCCPF) = 14 THEN 1 ELSE 2 END AS TPINSC  ");
				sqlInsertRemoutrempre.appendSql("						, CAST(ROE.CGCCPF AS VARCHAR(15)) AS NRINSC  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CODCATEG  ");
				sqlInsertRemoutrempre.appendSql("						, CAST(SUM(FOL.VLREVENTO) AS FLOAT) AS VLRREMUNOE  ");
				sqlInsertRemoutrempre.appendSql("						FROM (SELECT DISTINCT CODEMP, DTREF, CHAVE1200, CODEMPFUNC, CODFUNC, TIPFOLHA FROM VGF_EVENTO_S1200_BASE) BASE  ");
				sqlInsertRemoutrempre.appendSql("						, TFPROE ROE (NOLOCK)  ");
				sqlInsertRemoutrempre.appendSql("						, TFPFOL FOL (NOLOCK)  ");
				sqlInsertRemoutrempre.appendSql("						WHERE BASE.CODEMPFUNC = ROE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						  AND BASE.CODFUNC = ROE.CODFUNC  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.CODEMP = BASE.CODEMPFUNC  ");
				// When CODFUNCPRINC is null the join falls back to CODFUNC.
				sqlInsertRemoutrempre.appendSql("						  AND ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BASE.CODFUNC  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.REFERENCIA = BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.TIPFOLHA = BASE.TIPFOLHA  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.CODEVENTO IN (SELECT CASE WHEN EXISTS (SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPCONCATEVE' AND LOGICO = 'S') THEN 'SNK' + CAST(EVE.CODEVENTO AS VARCHAR(20)) ELSE CAST(EVE.CODEVENTO AS VARCHAR(20)) END FROM TFPEVE EVE  (NOLOCK) WHERE EVE.IDENTIFICACAO = 178) /* EVENTO DE REMUNERACAO OUTRAS EMPRESAS */  ");
				sqlInsertRemoutrempre.appendSql("						  AND FOL.SEQROE = ROE.SEQUENCIA  ");
				sqlInsertRemoutrempre.appendSql("						GROUP BY BASE.CODEMP  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.DTREF  ");
				sqlInsertRemoutrempre.appendSql("						, BASE.CHAVE1200  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CGCCPF  ");
				sqlInsertRemoutrempre.appendSql("						, ROE.CODCATEG ");
				sqlInsertRemoutrempre.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
			NativeSql.releaseResources(sqlInsertRemoutrempre);
			sqlInsertRemoutrempre = null;
		}
	}

	/**
	 * Unlike the other loaders, the delete and the insert here are limited to the configured
	 * company and reference. Rows for other companies or months stay in place.
	 */
	private void baserubricaLoader() throws Exception {
		NativeSql sqlDeleteTab = null;
		NativeSql sqlInsert = null;

		try {
			sqlDeleteTab = new NativeSql(getJdbc());
			sqlInsert = new NativeSql(getJdbc());

			/* Deleção do/dos registros */
			sqlDeleteTab.setNamedParameter("CODEMP", this.codEmp);
			sqlDeleteTab.setNamedParameter("DTREF", this.referencia);
			sqlDeleteTab.executeUpdate("DELETE FROM TFPSEVENTO_BASERUBRICA WHERE CODEMP = :CODEMP AND DTREF = :DTREF");

			/* Insere na BASERUBRICA */
			sqlInsert.appendSql(" INSERT INTO TFPSEVENTO_BASERUBRICA(CODEMP, CODEMPFUNC, CODFUNC, DTREF, IDEDMDEV, MATRICULA, CODCATEG, DTDEM  ");
			sqlInsert.appendSql(" 	, CODLOTACAO, CHAVE1200, CHAVEDESLIG, CODRUBR, IDETABRUBR, QTDRUBR, FATORRUBR  ");
			sqlInsert.appendSql(" 	, VRUNIT, VRRUBR, DTTERCEIRAFASE, CODINCCP, CODINCIRRF, CPF, QTDRESCISAO, CODTPR, TIPFOLHA, RESCISAODEFINITIVA)  ");
			sqlInsert.appendSql(" SELECT CODEMP, CODEMPFUNC, CODFUNC, DTREF, IDEDMDEV, MATRICULA, CODCATEG, DTDEM  ");
			sqlInsert.appendSql(" 	, CODLOTACAO, CHAVE1200, CHAVEDESLIG, CODRUBR, IDETABRUBR, QTDRUBR, FATORRUBR  ");
			sqlInsert.appendSql(" 	, VRUNIT, VRRUBR, DTTERCEIRAFASE, CODINCCP, CODINCIRRF, CPF, QTDRESCISAO, CODTPR, TIPFOLHA, RESCISAODEFINITIVA  ");
			sqlInsert.appendSql(" FROM VGF_EVENTO_BASERUBRICA_INC  ");
			sqlInsert.appendSql(" WHERE CODEMP = :CODEMP ");
			sqlInsert.appendSql("   AND DTREF = :DTREF ");
			// The same two filters are bound again on this separate statement. Only rows of the
			// view for the configured company and reference are copied.
			sqlInsert.setNamedParameter("CODEMP", this.codEmp);
			sqlInsert.setNamedParameter("DTREF", this.referencia);
			sqlInsert.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			// Both statements are released on success and on failure.
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
			NativeSql.releaseResources(sqlInsert);
			sqlInsert = null;
		}
	}
}
