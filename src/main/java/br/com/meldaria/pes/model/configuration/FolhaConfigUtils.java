/*
 * Reads and writes per-user configuration JSON kept in TFPCONF, one CLOB row per user (CODUSU) and
 * configuration id (CONFID). Reads fall back to a default built by instantiating the class
 * registered for the id in configurationMap, so ids without an entry there yield null instead.
 * getConfigurations and getAllConfigurations print and swallow errors. getConfigurationsOnCache
 * rethrows them as IllegalStateException and caches per Jape session, and saveConfiguration
 * inserts or updates. Each public database method opens its own Jape session and JDBC wrapper and
 * releases them in finally.
 */
package br.com.meldaria.pes.model.configuration;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class FolhaConfigUtils {
	//Se a configuração não estiver na base de dados retorna um objeto dessa tabela
	private static final HashMap<Integer, Class> configurationMap = new HashMap<>();

	//Mapeamento do id em string para verificação
	private static final HashMap<String, Integer> configurationNameMap = new HashMap<>();

	/**
	 * Creates the registered class through its no-arg constructor and returns that instance's
	 * default. Returns null when the id has no entry, for example LEMBRETE_PONTO (5), or when
	 * instantiation fails.
	 */
	private static JsonObject getDefaultConfiguration(int id) {
		Class config = configurationMap.get(id);
		if (config != null) {
			try {
				return ((FolhaConfiguration) config.newInstance()).getDefaultConfiguration();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	static {
		// Only the ids registered here have defaults and are enumerated by getAllConfigurations.
		configurationMap.put(FolhaConfigurationNames.ALL_COLORS, FolhaColorConfig.class);
		configurationMap.put(FolhaConfigurationNames.FUNCIONARIO_CAMPOS, FuncionarioCamposConfig.class);
		configurationMap.put(FolhaConfigurationNames.ANALYTIC, FolhaAnalyticConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.CONTROLE_PONTO_COLUNAS, ControlePontoColunasConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.GPS, FolhaGPSConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.PROCESSOS, FolhaProcessosConfig.class);
		configurationMap.put(FolhaConfigurationNames.DARF, FolhaDARFConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.DARF_COLETIVA, FolhaDARFColetivaConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.DEMONSTRATIVO_FGTS_INDIVIDUAL, FolhaDemonstrativoIndividualFGTSConfig.class);
		configurationMap.put(FolhaConfigurationNames.SEFIP, FolhaSEFIPConfiguration.class);
        configurationMap.put(FolhaConfigurationNames.GRRF, FolhaGRRFConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.INTEGRACAO_CONTABIL_PROVISAO, FolhaIntegracaoContabilConfiguration.class);
		// Ids 15 and 16 share one class, so getAllConfigurations writes both under one property
		// name, and the entry iterated later replaces the earlier one.
		configurationMap.put(FolhaConfigurationNames.INTEGRACAO_CONTABIL_FOLHA, FolhaIntegracaoContabilConfiguration.class);
		configurationMap.put(FolhaConfigurationNames.DARF_RECEITA_BRUTA, FolhaDARFReceitaBrutaConfiguration.class);

		// This map also lists ids with no default class, such as FILTRO_PERSONALIZADO and
		// NOVIDADES. RESUMO_DA_FOLHA is in neither map.
		configurationNameMap.put("ALL_COLORS", FolhaConfigurationNames.ALL_COLORS);
		configurationNameMap.put("FUNCIONARIO_CAMPOS", FolhaConfigurationNames.FUNCIONARIO_CAMPOS);
		configurationNameMap.put("ANALYTIC", FolhaConfigurationNames.ANALYTIC);
		configurationNameMap.put("CONTROLE_PONTO_COLUNAS", FolhaConfigurationNames.CONTROLE_PONTO_COLUNAS);
		configurationNameMap.put("LEMBRETE_PONTO", FolhaConfigurationNames.LEMBRETE_PONTO);
		configurationNameMap.put("GPS", FolhaConfigurationNames.GPS);
		configurationNameMap.put("PROCESSOS", FolhaConfigurationNames.PROCESSOS);
		configurationNameMap.put("DARF", FolhaConfigurationNames.DARF);
		configurationNameMap.put("DARF_COLETIVA", FolhaConfigurationNames.DARF_COLETIVA);
		configurationNameMap.put("DEMONSTRATIVO_FGTS_INDIVIDUAL", FolhaConfigurationNames.DEMONSTRATIVO_FGTS_INDIVIDUAL);
		configurationNameMap.put("FILTRO_PERSONALIZADO", FolhaConfigurationNames.FILTRO_PERSONALIZADO);
		configurationNameMap.put("SEFIP", FolhaConfigurationNames.SEFIP);
		configurationNameMap.put("GRRF", FolhaConfigurationNames.GRRF);
		configurationNameMap.put("INTEGRACAO_CONTABIL_PROVISAO", FolhaConfigurationNames.INTEGRACAO_CONTABIL_PROVISAO);
		configurationNameMap.put("INTEGRACAO_CONTABIL_FOLHA", FolhaConfigurationNames.INTEGRACAO_CONTABIL_FOLHA);
		configurationNameMap.put("NOVIDADES", FolhaConfigurationNames.NOVIDADES);
		configurationNameMap.put("RELATORIOS_SELECIONADOS_FUNC", FolhaConfigurationNames.RELATORIOS_SELECIONADOS_FUNC);
		configurationNameMap.put("DARF_RECEITA_BRUTA", FolhaConfigurationNames.DARF_RECEITA_BRUTA);
	}

	/**
	 * Same as getConfigurations, for the user of the current AuthenticationInfo.
	 */
	public static JsonObject getLoggedConfigurations(int configId) throws Exception {
		return FolhaConfigUtils.getConfigurations(AuthenticationInfo.getCurrent().getUserID(), configId);
	}

	/**
	 * Returns the stored JSON with an added tituloFtm property, or the registered default without
	 * tituloFtm when no row exists. Any failure, such as a parse error or a null CLOB, is printed
	 * and yields null. If only the title lookup fails, the parsed object is returned without
	 * tituloFtm.
	 */
	public static JsonObject getConfigurations(BigDecimal codusu, int configId) throws Exception {
		JsonObject jsonObject = null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
			sql.setNamedParameter("CODUSU", codusu);
			sql.setNamedParameter("CONFID", configId);

			res = sql.executeQuery();
			if (res.next()) {
				// Lines are joined without separators. Valid JSON still parses, because line
				// breaks can only be whitespace between tokens.
				BufferedReader reader = new BufferedReader(res.getClob("CONFIG").getCharacterStream());
				StringBuilder builder = new StringBuilder();
				String entrada = "";
				while ((entrada = reader.readLine()) != null) {
					builder.append(entrada);
				}

				JsonParser parser = new JsonParser();
				jsonObject = parser.parse(builder.toString()).getAsJsonObject();

				// The title is non-empty only for SEFIP and GRRF configurations that carry
				// codigoFtm; every other id gets an empty string.
				jsonObject.addProperty("tituloFtm", getDescricaoLeiaute(jsonObject, configId));
			} else {
				jsonObject = FolhaConfigUtils.getDefaultConfiguration(configId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}

		return jsonObject;
	}

	/**
	 * Works like getConfigurations but adds no tituloFtm and rethrows failures as
	 * IllegalStateException. The result is memoized as a JapeSession property keyed by class name,
	 * user and id. For user 10 and id 13 the key is
	 * br.com.meldaria.pes.model.configuration.FolhaConfigUtils@getConfigurations:10:13.
	 */
	public static JsonObject getConfigurationsOnCache(BigDecimal codusu, int configId) {
		String cacheKey = FolhaConfigUtils.class.getName() + "@getConfigurations:" + codusu + ":" + configId;
		FolhaConfigUtils.Configuration cfg = null;

		// Without a current session nothing is read from or written to the cache, so every call
		// queries the database.
		if (JapeSession.hasCurrentSession()) {
			cfg = (FolhaConfigUtils.Configuration) JapeSession.getProperty(cacheKey);
		}

		if (cfg == null) {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;

			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				// The wrapper exists before the query, so a null default is still cached as a
				// non-null entry and not looked up again.
				cfg = new FolhaConfigUtils.Configuration();
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
				sql.setNamedParameter("CODUSU", codusu);
				sql.setNamedParameter("CONFID", configId);
				ResultSet res = sql.executeQuery();
				if (res.next()) {
					BufferedReader reader = new BufferedReader(res.getClob("CONFIG").getCharacterStream());
					StringBuilder builder = new StringBuilder();
					String entrada = "";

					while ((entrada = reader.readLine()) != null) {
						builder.append(entrada);
					}

					JsonParser parser = new JsonParser();
					cfg.source = parser.parse(builder.toString()).getAsJsonObject();
				} else {
					cfg.source = getDefaultConfiguration(configId);
				}
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, cfg);
			}
		}

		// May be null when no row exists and the id has no registered default class.
		return cfg.source;
	}

	/**
	 * Saves for the user of the current AuthenticationInfo.
	 */
	public static boolean saveConfiguration(JsonElement jsonObject, int configId) {
		return FolhaConfigUtils.saveConfiguration(jsonObject, configId, AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Inserts or updates the JSON text. A SELECT checks for an existing row, then the same
	 * NativeSql is reset and reused for the UPDATE or INSERT. Returns the result of executeUpdate,
	 * or false when any step throws, because the exception is only printed.
	 */
	public static boolean saveConfiguration(JsonElement jsonObject, int configId, BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean success = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("CONFID", configId);
			// All three named parameters are bound here, before the SELECT, and are not set again
			// for the UPDATE or INSERT that follows.
			sql.setNamedParameter("CONFIG", jsonObject.toString());

			res = sql.executeQuery();
			if (res.next()) {
				sql.resetSqlBuf();

				sql.appendSql("UPDATE TFPCONF SET CONFIG = :CONFIG WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
				success = sql.executeUpdate();
			} else {
				sql.resetSqlBuf();

				sql.appendSql("INSERT INTO TFPCONF (CODUSU, CONFID, CONFIG) VALUES (:CODUSU, :CONFID, :CONFIG)");
				success = sql.executeUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (res != null) {
					res.close(); res = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return success;
	}

	/**
	 * Returns every configuration for the user of the current AuthenticationInfo.
	 */
	public static JsonObject getAllLoggedConfigurations() {
		return getAllConfigurations(AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Returns one property per registered class, named by the class's simple name (for example
	 * FolhaColorConfig for id 1), holding the stored JSON or the default. A single parameterized
	 * query is reused with a new CONFID for each id. A failure midway is printed, and the
	 * properties gathered so far are returned.
	 */
	public static JsonObject getAllConfigurations(BigDecimal codusu) {
		JsonObject jsonResult = new JsonObject();
		JsonObject jsonObject = null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		int configId;
		NativeSql sql = null;
		Class config;
		ResultSet res = null;
		StringBuilder builder;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
			sql.setNamedParameter("CODUSU", codusu);

			// HashMap iteration order is unspecified. This matters only for ids 15 and 16, which
			// share one property name.
			for (Map.Entry<Integer, Class> entry : configurationMap.entrySet()) {
				configId = entry.getKey();
				config = entry.getValue();

				sql.setNamedParameter("CONFID", configId);

				res = sql.executeQuery();
				if (res.next()) {
					BufferedReader reader = new BufferedReader(res.getClob("CONFIG").getCharacterStream());
					builder = new StringBuilder();
					String entrada = "";
					while ((entrada = reader.readLine()) != null) {
						builder.append(entrada);
					}

					JsonParser parser = new JsonParser();
					jsonObject = parser.parse(builder.toString()).getAsJsonObject();
				} else {
					jsonObject = FolhaConfigUtils.getDefaultConfiguration(configId);
				}

				// No tituloFtm is added here, and a null default becomes a JSON null property.
				jsonResult.add(config.getSimpleName(), jsonObject);
				// Each result set is closed inside the loop, so only one is open at a time. The
				// finally block only closes the last one.
				res.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (res != null) {
					res.close(); res = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return jsonResult;
	}

	/**
	 * Looks up a layout title in TSIFTM, only for SEFIP (module 'S') and GRRF (module 'H'). For
	 * configId 13 with codigoFtm 4, the condition becomes MODULO = 'S' AND CODIGO = ?, with 4
	 * bound. Any other id, or a missing or null codigoFtm, returns an empty string without a
	 * query.
	 */
	public static String getDescricaoLeiaute(JsonObject json, int configId) throws Exception {
		String descriptionLayout = "";

		HashMap<Integer, String> modulosMap = new HashMap<>();
		modulosMap.put(FolhaConfigurationNames.SEFIP, "'S'");
		modulosMap.put(FolhaConfigurationNames.GRRF, "'H'");

		// The module value is stored already quoted because it is concatenated straight into the
		// SQL condition; only codigoFtm is a bound parameter.
		String modulo = modulosMap.get(configId);

		boolean temCodFtm = json.has("codigoFtm") && JsonUtils.getBigDecimal(json, "codigoFtm") != null;
		boolean temModulo = modulo != null;

		if (temCodFtm && temModulo) {
			// Filters by module and by the chosen codigoFtm layout.
			descriptionLayout = StringUtils.getNullAsEmpty(NativeSql.getString("TITULO", "TSIFTM", "MODULO = " + modulo
					+ " AND CODIGO = ?", JsonUtils.getBigDecimal(json, "codigoFtm")));
		}

		return descriptionLayout;
	}

	/**
	 * Converts a constant name such as "SEFIP" to its id, 13. A name missing from
	 * configurationNameMap makes the unboxing of the null lookup result throw
	 * NullPointerException.
	 */
	public static int getNumConfig(String nomeConfig) {
		int numConfig = configurationNameMap.get(nomeConfig);

		return numConfig;
	}

	/**
	 * Cache entry whose source may be null when no default exists. That still counts as a cache
	 * hit, because the entry itself is non-null.
	 */
	private static class Configuration {
		JsonObject source;
	}
}
