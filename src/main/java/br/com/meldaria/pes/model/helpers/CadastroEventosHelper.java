/*
 * Saves a payroll event record (entity "EventosPessoal") from a JSON payload, then rewrites that
 * event's base-relationship rows through two SQL resources: one inserts and one deletes, and both
 * are keyed by event code, change date and an IDENTIFICACAO number. criarEditarOuDuplicarEvento is
 * the entry point. It loads or creates the record, copies JSON fields into it by data-dictionary
 * type, optionally copies a few values from an original event and deactivates that event, and
 * persists the record. It then calls gravaOutros and, for each section present in the payload, the
 * GRRF, SEFIP, INSS and IRRF writers. Each writer opens its own JDBC session from the entity
 * facade, and its finally block releases the writer's statements and closes that session.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants and static methods and keeps no state between calls, so every method
 * is called without an instance.
 */
public class CadastroEventosHelper {

	/**
	 * Optional checked by SASUtil.temOpcional to set the MELDARIA flag on newly created events.
	 */
	private static final String LICENCA_EXCLUSIVA_MELDARIA = "30779";

	// IDENTIFICACAO TIPOS BASES

	// Bases SEFIP / GRRF
	private static final int SEFIP = 2;
	/**
	 * These identification numbers are the IDENTIFICACAO values bound into the insert and delete
	 * SQL; gravaBaseSEFIP uses 2 to 4 and gravaBaseGRRF uses 5 to 7.
	 */
	private static final int SEFIP_INSS_13O = 3;
	private static final int SEFIP_FGTS_13O = 4;
	private static final int GRRFANTERIOR = 5;
	private static final int GRRF = 6;
	private static final int GRRF_INDENIZACOES = 7;

	// Bases FGTS
	private static final int BASE_FGTS = 10;
	/**
	 * gravaOutros writes these two together with ISS (21), CONTRIB_SINDICAL (26) and FGTS_RESCISAO
	 * (31), one row per checkbox in the "outros" object.
	 */
	private static final int FGTS_13O = 11;

	// Outras bases (ISS, contribuição sindical, FGTS rescisão)
	private static final int ISS = 21;
	private static final int CONTRIB_SINDICAL = 26;
	private static final int FGTS_RESCISAO = 31;

	// TIPOS INSS
	public static final int INSS = 1;
	/**
	 * INSS type codes are compared with the parsed TIPOINSS value as switch labels and index the
	 * valores array in alteraRelacaoDeBasesINSS. Case INSS writes INSS_ADIANTAMENTO_FERIAS (8) and
	 * case INSS_13O writes INSS_FERIAS_COMPETENCIA (9) as IDENTIFICACAO, which matches valores[1]
	 * and valores[2].
	 */
	public static final int INSS_13O = 2;
	public static final int INSS_PRO_LABORE = 3;
	public static final int INSS_PREST_SERVICOS = 4;
	public static final int INSS_TRANSP_RODOVIARIO = 5;
	public static final int INSS_SAL_MATERNIDADE = 6;
	public static final int INSS_SAL_MATERNIDADE_13O = 7;
	public static final int INSS_ADIANTAMENTO_FERIAS = 8;
	public static final int INSS_FERIAS_COMPETENCIA = 9;

	// TIPOS IRRF
	public static final int IRRF = 1;
	/**
	 * IRRF type codes 1 to 8 select a case in alteraRelacaoDeBasesIRRF and index its valores
	 * array, where valores[k] is the number case k inserts; for example IRRF_FERIAS (6) inserts 22
	 * and valores[6] is 22.
	 */
	public static final int IRRF_13O = 2;
	public static final int IRRF_PRO_LABORE = 3;
	public static final int IRRF_PREST_SERVICOS = 4;
	public static final int IRRF_TRANSP_RODOVIARIO = 5;
	public static final int IRRF_FERIAS = 6;
	public static final int IRRF_PLR = 7;
	public static final int IRRF_RRA = 8;

	/**
	 * Loads the event entity by primary key, sets ATIVO to "N" on its value object and hands the
	 * object back through setValueObject so the entity receives the change.
	 */
	public static void desativaEvento(BigDecimal codEvento) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity evtEntity = dwfFacade.findEntityByPrimaryKey("EventosPessoal", new Object[] { codEvento });
		DynamicVO evtVO = (DynamicVO) evtEntity.getValueObject();
		evtVO.setProperty("ATIVO", "N");
		evtEntity.setValueObject((EntityVO) evtVO);

	}

	/**
	 * Returns the event as a detached value object instead of an entity; the duplication path
	 * reads BASERAIS, CHECKSUM and PROVISAOFIN from it. The catch rethrows the same exception
	 * unchanged.
	 */
	public static DynamicVO buscaInfosFaltantesDoEvento(BigDecimal codEvento) throws Exception {

		DynamicVO evtVO = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			evtVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", new Object[] { codEvento });

		} catch (Exception e) {

			throw e;
		}
		return evtVO;
	}

	/**
	 * Makes the stored rows follow five flags in the "outros" object: a true flag inserts its base
	 * row and a false flag deletes it. For example, {"FGTS":true,"ISS":false} inserts
	 * IDENTIFICACAO 10 and deletes 21.
	 */
	public static void gravaOutros(JsonObject gravaOutros, BigDecimal CODEVENTO) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sqlInsert = null;
		NativeSql sqlDelete = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject outros = JsonUtils.getJsonObject(gravaOutros, "outros");

			// One timestamp is shared by every insert and delete in this call, so all rows written
			// here carry the same DTALTER.
			Date DTALTER = new Date(TimeUtils.getNow().getTime());
			int IDENTIFICACAO = 0;

			// HashMap iteration order is unspecified, so the five statements may run in any order;
			// each one targets a different IDENTIFICACAO, so the final rows do not depend on that
			// order.
			HashMap<String, Boolean> opcoes = new HashMap<String, Boolean>();
			opcoes.put("FGTS", JsonUtils.getBoolean(outros, "FGTS"));
			opcoes.put("FGTSDECTERCEIRO", JsonUtils.getBoolean(outros, "FGTSDECTERCEIRO"));
			opcoes.put("FGTSRESCISAO", JsonUtils.getBoolean(outros, "FGTSRESCISAO"));
			opcoes.put("CONTRIBSIND", JsonUtils.getBoolean(outros, "CONTRIBSIND"));
			opcoes.put("ISS", JsonUtils.getBoolean(outros, "ISS"));

			sqlInsert = new NativeSql(jdbc);
			sqlInsert.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			// Statement reuse lets the loop run the same prepared statement repeatedly, rebinding
			// only IDENTIFICACAO each time.
			sqlInsert.setReuseStatements(true);
			sqlInsert.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlInsert.setNamedParameter("DTALTER", DTALTER);

			sqlDelete = new NativeSql(jdbc);
			// The delete SQL contains a CONDICAO_DELETE comment placeholder that replaceSQLComment
			// fills with this text. Deletion is then limited to rows where at least one of the
			// listed columns is 'S'.
			String condicacaoDelete = "AND (FOLHA='S' OR FERIAS='S' OR RESCISAO='S' OR DECTERC='S' OR SEMANAL='S' OR ADIANTAMENTO='S' OR PENSAO='S' OR RESILICAO='S' OR COMPLEMENTORESC='S')";
			sqlDelete.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			sqlDelete.setReuseStatements(true);
			sqlDelete.replaceSQLComment("CONDICAO_DELETE", condicacaoDelete);
			sqlDelete.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlDelete.setNamedParameter("DTALTER", DTALTER);

			for (Map.Entry<String, Boolean> opcao : opcoes.entrySet()) {

				String nomeOpcao = opcao.getKey();

				// The map keys are the five names put above, so each pass matches exactly one
				// branch and never reuses the previous IDENTIFICACAO.
				if ("FGTS".equals(nomeOpcao)) {
					IDENTIFICACAO = BASE_FGTS;
				} else if ("FGTSDECTERCEIRO".equals(nomeOpcao)) {
					IDENTIFICACAO = FGTS_13O;
				} else if ("FGTSRESCISAO".equals(nomeOpcao)) {
					IDENTIFICACAO = FGTS_RESCISAO;
				} else if ("CONTRIBSIND".equals(nomeOpcao)) {
					IDENTIFICACAO = CONTRIB_SINDICAL;
				} else if ("ISS".equals(nomeOpcao)) {
					IDENTIFICACAO = ISS;
				}

				if (opcao.getValue()) {
					sqlInsert.setNamedParameter("IDENTIFICACAO", IDENTIFICACAO);
					sqlInsert.executeUpdate();
				} else {
					sqlDelete.setNamedParameter("IDENTIFICACAO", IDENTIFICACAO);
					sqlDelete.executeUpdate();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure, releasing both statements before closing the session
			// they were built on.
			NativeSql.releaseResources(sqlInsert);
			NativeSql.releaseResources(sqlDelete);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The "base" number selects a mode. 1 inserts SEFIP (2) and deletes both 13th-salary bases (4
	 * and 3). 2 deletes SEFIP and then inserts or deletes 4 and 3 according to "fgts" and "inss".
	 * 0 deletes all three. Any other value runs no statement.
	 */
	public static void gravaBaseSEFIP(JsonObject gravaBaseSEFIP, BigDecimal CODEVENTO) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sqlInsert = null;
		NativeSql sqlDelete = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			int baseSEFIP = JsonUtils.getInt(gravaBaseSEFIP, "base");
			// Only the exact string "S" counts as true; null, "N" or any other text is false,
			// which in mode 2 leads to a delete.
			boolean FGTS = "S".equals(JsonUtils.getString(gravaBaseSEFIP, "fgts"));
			boolean INSS = "S".equals(JsonUtils.getString(gravaBaseSEFIP, "inss"));

			Date DTALTER = new Date(TimeUtils.getNow().getTime());

			sqlInsert = new NativeSql(jdbc);
			sqlInsert.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			sqlInsert.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlInsert.setNamedParameter("DTALTER", DTALTER);
			sqlInsert.setReuseStatements(true);

			sqlDelete = new NativeSql(jdbc);
			sqlDelete.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			sqlDelete.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlDelete.setNamedParameter("DTALTER", DTALTER);
			sqlDelete.setReuseStatements(true);

			if (baseSEFIP == 1) {

				int identificacao = SEFIP;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				identificacao = SEFIP_FGTS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				identificacao = SEFIP_INSS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

			} else if (baseSEFIP == 2) {

				int identificacao = SEFIP;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				if (FGTS) {
					identificacao = SEFIP_FGTS_13O;
					sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
					sqlInsert.executeUpdate();
				} else {
					identificacao = SEFIP_FGTS_13O;
					sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
					sqlDelete.executeUpdate();
				}
				if (INSS) {
					identificacao = SEFIP_INSS_13O;
					sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
					sqlInsert.executeUpdate();
				} else {
					identificacao = SEFIP_INSS_13O;
					sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
					sqlDelete.executeUpdate();
				}

			} else if (baseSEFIP == 0) {

				int identificacao = SEFIP;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				identificacao = SEFIP_FGTS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				identificacao = SEFIP_INSS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlInsert);
			NativeSql.releaseResources(sqlDelete);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Each of the three GRRF bases is inserted when its name appears in the "base" array and
	 * deleted otherwise, so an empty array deletes all three. Each base gets its own NativeSql
	 * because the insert or delete file is loaded per base after the array has been read.
	 */
	public static void gravaBaseGRRF(JsonObject gravaBaseGRRF, BigDecimal CODEVENTO) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sqlGrrfMesAnterior = null;
		NativeSql sqlGrrfMes = null;
		NativeSql sqlGrrfIndenizacoes = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray baseGRRF = JsonUtils.getJsonArray(gravaBaseGRRF, "base");
			Date DTALTER = new Date(TimeUtils.getNow().getTime());
			String GRRFMESANTERIOR = null;
			String GRRFMES = null;
			String GRRFINDENIZACAO = null;

			sqlGrrfMesAnterior = new NativeSql(jdbc);
			sqlGrrfMes = new NativeSql(jdbc);
			sqlGrrfIndenizacoes = new NativeSql(jdbc);

			// The loop only records which names occur. Unknown strings match no case and are
			// ignored, and a repeated name sets the same marker again.
			for (JsonElement i : baseGRRF) {

				String opcaoGRRF = i.getAsString();

				switch (opcaoGRRF) {
				case "GRRFMESANTERIOR":
					GRRFMESANTERIOR = "GRRFMESANTERIOR";
					break;

				case "GRRFMES":
					GRRFMES = "GRRFMES";
					break;

				case "GRRFINDENIZACAO":
					GRRFINDENIZACAO = "GRRFINDENIZACAO";
					break;
				}

			}

			// Example: ["GRRFMES"] loads the delete SQL here for 5, the insert SQL for 6 and the
			// delete SQL for 7.
			if (GRRFMESANTERIOR != null) {
				sqlGrrfMesAnterior.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			} else {
				sqlGrrfMesAnterior.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			}

			sqlGrrfMesAnterior.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlGrrfMesAnterior.setNamedParameter("DTALTER", DTALTER);
			sqlGrrfMesAnterior.setNamedParameter("IDENTIFICACAO", GRRFANTERIOR);
			sqlGrrfMesAnterior.executeUpdate();

			if (GRRFMES != null) {
				sqlGrrfMes.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			} else {
				sqlGrrfMes.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			}

			sqlGrrfMes.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlGrrfMes.setNamedParameter("DTALTER", DTALTER);
			sqlGrrfMes.setNamedParameter("IDENTIFICACAO", GRRF);
			sqlGrrfMes.executeUpdate();

			if (GRRFINDENIZACAO != null) {
				sqlGrrfIndenizacoes.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			} else {
				sqlGrrfIndenizacoes.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			}

			sqlGrrfIndenizacoes.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlGrrfIndenizacoes.setNamedParameter("DTALTER", DTALTER);
			sqlGrrfIndenizacoes.setNamedParameter("IDENTIFICACAO", GRRF_INDENIZACOES);
			sqlGrrfIndenizacoes.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlGrrfMesAnterior);
			NativeSql.releaseResources(sqlGrrfMes);
			NativeSql.releaseResources(sqlGrrfIndenizacoes);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * TIPOINSS selects which rows to insert; ANTERIOR is the previously chosen type, and its row
	 * is deleted afterwards through valores. Both values go through Integer.parseInt, so
	 * non-numeric text throws after the session has opened; finally still closes it.
	 */
	public static void alteraRelacaoDeBasesINSS(JsonObject alteraRelacaoDeBasesINSS, BigDecimal CODEVENTO)
			throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sqlInsert = null;
		NativeSql sqlDelete = null;
		NativeSql sqlDelete2 = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			int tipoINSS = Integer.parseInt(JsonUtils.getString(alteraRelacaoDeBasesINSS, "TIPOINSS"));
			int tipoINSSAnterior = Integer.parseInt(JsonUtils.getString(alteraRelacaoDeBasesINSS, "ANTERIOR"));
			// Maps an INSS type code to the IDENTIFICACAO that its case inserts under the flag
			// condition; for example index 3 (INSS_PRO_LABORE) gives 17. Index 0 is never read
			// because an ANTERIOR of 0 skips the delete, and an ANTERIOR above 9 throws
			// ArrayIndexOutOfBoundsException.
			int[] valores = { 0, 8, 9, 17, 18, 19, 23, 24, 27, 28 };
			int identificacao;
			Date dataAlter = new Date(TimeUtils.getNow().getTime());
			String condicao = " AND (FOLHA='S' OR FERIAS='S' OR RESCISAO='S' OR DECTERC='S' OR SEMANAL='S' OR ADIANTAMENTO='S' OR PENSAO='S' OR RESILICAO='S' OR COMPLEMENTORESC='S') ";

			sqlInsert = new NativeSql(jdbc);
			sqlDelete = new NativeSql(jdbc);
			sqlDelete2 = new NativeSql(jdbc);

			sqlInsert.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			sqlInsert.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlInsert.setNamedParameter("DTALTER", dataAlter);

			sqlDelete.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			// sqlDelete loads the file without filling CONDICAO_DELETE, so only sqlDelete2 carries
			// the flag condition.
			sqlDelete.setNamedParameter("CODEVENTO", CODEVENTO);

			sqlDelete2.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			sqlDelete2.replaceSQLComment("CONDICAO_DELETE", condicao);
			sqlDelete2.setNamedParameter("CODEVENTO", CODEVENTO);

			switch (tipoINSS) {
			case INSS:

				// The condition is appended before the only insert in this case, so the single row
				// written here is inserted under the flag condition.
				sqlInsert.appendSql(condicao);
				identificacao = INSS_ADIANTAMENTO_FERIAS;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			// In the two-row cases, the plain insert runs before appendSql, so the SEFIP-type row
			// (3 here) is inserted without the flag condition and the type-specific row (9) with
			// it. The opposite SEFIP row (2) is then removed through sqlDelete.
			case INSS_13O:

				identificacao = SEFIP_INSS_13O;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				sqlInsert.appendSql(condicao);
				identificacao = INSS_FERIAS_COMPETENCIA;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				identificacao = SEFIP;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				break;

			// Mirrors INSS_13O with the roles swapped: SEFIP (2) is inserted without the
			// condition, 17 with it, and 3 is deleted. INSS_FERIAS_COMPETENCIA follows the same
			// pattern with 28.
			case INSS_PRO_LABORE:

				identificacao = SEFIP;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				sqlInsert.appendSql(condicao);
				identificacao = 17;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				identificacao = SEFIP_INSS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				break;

			case INSS_PREST_SERVICOS:

				sqlInsert.appendSql(condicao);
				identificacao = 18;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case INSS_TRANSP_RODOVIARIO:

				sqlInsert.appendSql(condicao);
				identificacao = 19;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case INSS_SAL_MATERNIDADE:

				sqlInsert.appendSql(condicao);
				identificacao = 23;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			// Same shape as INSS_13O: inserts 3, then 24 under the condition, then deletes SEFIP
			// (2).
			case INSS_SAL_MATERNIDADE_13O:

				identificacao = SEFIP_INSS_13O;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				sqlInsert.appendSql(condicao);
				identificacao = 24;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				identificacao = SEFIP;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				break;

			case INSS_ADIANTAMENTO_FERIAS:

				sqlInsert.appendSql(condicao);
				identificacao = 27;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case INSS_FERIAS_COMPETENCIA:

				identificacao = SEFIP;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				sqlInsert.appendSql(condicao);
				identificacao = 28;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				identificacao = SEFIP_INSS_13O;
				sqlDelete.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete.executeUpdate();

				break;

			}

			// Runs after the new type's inserts. Example: ANTERIOR=6 looks up valores[6]=23 and
			// deletes that row, limited to rows with at least one flag set to 'S'.
			if (tipoINSSAnterior != 0) {
				identificacao = valores[tipoINSSAnterior];
				sqlDelete2.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete2.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlInsert);
			NativeSql.releaseResources(sqlDelete);
			NativeSql.releaseResources(sqlDelete2);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * The flag condition is appended once, before the switch, so every insert in this method
	 * carries it. A TIPOIRRF with no matching case inserts nothing, but the previous type's row is
	 * still deleted.
	 */
	public static void alteraRelacaoDeBasesIRRF(JsonObject alteraRelacaoDeBasesIRRF, BigDecimal CODEVENTO)
			throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sqlInsert = null;
		NativeSql sqlDelete = null;
		NativeSql sqlDelete2 = null;

		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			int tipoIRRF = Integer.parseInt(JsonUtils.getString(alteraRelacaoDeBasesIRRF, "TIPOIRRF"));
			int tipoIRRFAnterior = Integer.parseInt(JsonUtils.getString(alteraRelacaoDeBasesIRRF, "ANTERIOR"));
			// Index k gives the IDENTIFICACAO that case k inserts; for example IRRF_PLR (7) gives
			// 25. ANTERIOR must stay within 0 to 8, and 0 skips the delete.
			int[] valores = { 0, 12, 13, 14, 15, 16, 22, 25, 29 };
			int identificacao;
			Date dataAlter = new Date(TimeUtils.getNow().getTime());
			String condicao = " AND (FOLHA='S' OR FERIAS='S' OR RESCISAO='S' OR DECTERC='S' OR SEMANAL='S' OR ADIANTAMENTO='S' OR PENSAO='S' OR RESILICAO='S' OR COMPLEMENTORESC='S') ";

			sqlInsert = new NativeSql(jdbc);
			sqlDelete = new NativeSql(jdbc);
			sqlDelete2 = new NativeSql(jdbc);

			sqlInsert.loadSql(CadastroEventosHelper.class, "sql/queInsertTFPEBA.sql");
			sqlInsert.appendSql(condicao);
			sqlInsert.setNamedParameter("CODEVENTO", CODEVENTO);
			sqlInsert.setNamedParameter("DTALTER", dataAlter);

			sqlDelete.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			sqlDelete.setNamedParameter("CODEVENTO", CODEVENTO);

			sqlDelete2.loadSql(CadastroEventosHelper.class, "sql/queDeleteTFPEBA.sql");
			sqlDelete2.replaceSQLComment("CONDICAO_DELETE", condicao);
			sqlDelete2.setNamedParameter("CODEVENTO", CODEVENTO);

			// Each case binds one number (12 to 16, 22, 25 or 29) and runs the shared insert once.
			switch (tipoIRRF) {
			case IRRF:

				identificacao = 12;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_13O:

				identificacao = 13;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_PRO_LABORE:

				identificacao = 14;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_PREST_SERVICOS:

				identificacao = 15;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_TRANSP_RODOVIARIO:

				identificacao = 16;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_FERIAS:

				identificacao = 22;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_PLR:

				identificacao = 25;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			case IRRF_RRA:

				identificacao = 29;
				sqlInsert.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlInsert.executeUpdate();

				break;

			}

			// Example: ANTERIOR=2 deletes IDENTIFICACAO 13 for this event under the flag
			// condition.
			if (tipoIRRFAnterior != 0) {
				identificacao = valores[tipoIRRFAnterior];
				sqlDelete2.setNamedParameter("IDENTIFICACAO", identificacao);
				sqlDelete2.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlInsert);
			NativeSql.releaseResources(sqlDelete);
			NativeSql.releaseResources(sqlDelete2);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Expects "evento" with the record fields and optional sections for the base writers.
	 * "duplicacao", "codEventoOriginal" and "desativaEventoOriginal" control the copy path.
	 */
	public static void criarEditarOuDuplicarEvento(JsonObject params) throws Exception {

		JsonObject evento = params.getAsJsonObject("evento");
		boolean duplicacao = JsonUtils.getBoolean(params, "duplicacao");
		JsonObject alteraRelacaoDeBasesINSS = params.getAsJsonObject("alteraRelacaoDeBasesINSS");
		JsonObject alteraRelacaoDeBasesIRRF = params.getAsJsonObject("alteraRelacaoDeBasesIRRF");
		JsonObject gravaOutros = params.getAsJsonObject("gravaOutros");
		JsonObject gravaBaseSEFIP = params.getAsJsonObject("gravaBaseSEFIP");
		JsonObject gravaBaseGRRF = params.getAsJsonObject("gravaBaseGRRF");

		// A null CODEVENTO means a new record; otherwise the existing entity is loaded and edited
		// in place.
		BigDecimal CODEVENTO = JsonUtils.getBigDecimal(evento, "CODEVENTO");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only dictionary fields that also appear as keys in "evento" are written, so fields
		// absent from the JSON keep their loaded or default values.
		Collection<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata("EventosPessoal");
		DynamicVO registroTFPEVE = null;
		PersistentLocalEntity eventoEntity = null;

		try {

			if (CODEVENTO != null) {
				eventoEntity = dwfEntityFacade.findEntityByPrimaryKey("EventosPessoal", CODEVENTO);
				registroTFPEVE = (DynamicVO) eventoEntity.getValueObject();
			} else {
				registroTFPEVE = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventosPessoal");
			}

			for (FieldMetadata fm : fields) {

				String name = fm.getName();

				if (evento.has(name)) {

					Object value = null;

					// tipo do campo no dicionário de dados
					switch (fm.getEntityType()) {
					// Data-dictionary type codes: 0 is read as a timestamp, 1 and 3 as strings and
					// 2 as a decimal. An unlisted type leaves value null, so that property is set
					// to null.
					case 0:
						value = JsonUtils.getTimestamp(evento, name);
						break;

					case 1:
						value = JsonUtils.getString(evento, name);
						break;

					case 2:
						value = JsonUtils.getBigDecimal(evento, name);
						break;

					case 3:

						value = JsonUtils.getString(evento, name);
						if (value != null && value != "") {
							value.toString().toCharArray();
						}
						break;
					}

					registroTFPEVE.setProperty(name, value);

					// This runs inside the field loop, so if FOLHA comes later in the metadata
					// order, its JSON value replaces the forced "S".
					if (name.equals("INTERMITENTE") && "S".equals(value)) {
						registroTFPEVE.setProperty("FOLHA", "S");
					}

				}

			}

			// The three values from the original event are set after the field loop, so they
			// replace any JSON value for the same fields. The original event is deactivated before
			// the new record is persisted below.
			if (duplicacao) {

				BigDecimal codEventoOriginal = JsonUtils.getBigDecimal(params, "codEventoOriginal");
				boolean desativaEventoOriginal = JsonUtils.getBoolean(params, "desativaEventoOriginal");
				DynamicVO infosFaltantes = CadastroEventosHelper.buscaInfosFaltantesDoEvento(codEventoOriginal);
				registroTFPEVE.setProperty("BASERAIS", infosFaltantes.getProperty("BASERAIS"));
				registroTFPEVE.setProperty("CHECKSUM", infosFaltantes.getProperty("CHECKSUM"));
				registroTFPEVE.setProperty("PROVISAOFIN", infosFaltantes.getProperty("PROVISAOFIN"));

				if (desativaEventoOriginal) {
					CadastroEventosHelper.desativaEvento(codEventoOriginal);
				}

			}

			// Only new records get the MELDARIA flag and owning user; an edit keeps the existing
			// values.
			if (eventoEntity == null) {

				registroTFPEVE.setProperty("MELDARIA", SASUtil.temOpcional(LICENCA_EXCLUSIVA_MELDARIA) ? "S" : "N");
				registroTFPEVE.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

				// The generated key is read back from the created entity so the base writers below
				// receive the new event's code.
				PersistentLocalEntity eventoCriadoEntity = dwfEntityFacade.createEntity("EventosPessoal",
						(EntityVO) registroTFPEVE);
				DynamicVO eventoCriado = (DynamicVO) eventoCriadoEntity.getValueObject();
				CODEVENTO = (BigDecimal) eventoCriado.getProperty("CODEVENTO");

			} else {
				eventoEntity.setValueObject((EntityVO) registroTFPEVE);
			}

			// The base writers all need a key. gravaOutros is called unconditionally, and the
			// other writers only when their section is present. They run in the order GRRF, SEFIP,
			// INSS, IRRF, each in its own session.
			if (CODEVENTO != null) {

				CadastroEventosHelper.gravaOutros(gravaOutros, CODEVENTO);

				if (gravaBaseGRRF != null) {
					CadastroEventosHelper.gravaBaseGRRF(gravaBaseGRRF, CODEVENTO);
				}
				if (gravaBaseSEFIP != null) {
					CadastroEventosHelper.gravaBaseSEFIP(gravaBaseSEFIP, CODEVENTO);
				}
				if (alteraRelacaoDeBasesINSS != null) {
					CadastroEventosHelper.alteraRelacaoDeBasesINSS(alteraRelacaoDeBasesINSS, CODEVENTO);
				}
				if (alteraRelacaoDeBasesIRRF != null) {
					CadastroEventosHelper.alteraRelacaoDeBasesIRRF(alteraRelacaoDeBasesIRRF, CODEVENTO);
				}
			}

		} catch (Exception e) {
			// Rethrows unchanged, so a failure in any step after persistence leaves the steps
			// before it already executed.
			throw e;
		}

	}

}
