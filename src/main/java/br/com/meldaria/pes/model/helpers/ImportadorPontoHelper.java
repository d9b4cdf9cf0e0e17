package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.folha.domain.ponto.ConfiguracoesPonto;
import br.com.meldaria.pes.model.importadores.ponto.PontoProvider;
import br.com.meldaria.pes.model.importadores.ponto.maquinas.ControlID;
import br.com.meldaria.pes.model.importadores.ponto.maquinas.Henry;
import br.com.meldaria.pes.model.importadores.ponto.maquinas.ImportaPonto;
import br.com.meldaria.pes.model.importadores.ponto.vo.PontoConfig;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.List;

/**
 * Runs punch imports for each configured time clock, choosing the importer by machine type.
 */
public class ImportadorPontoHelper {

	/**
	 * Nome do parâmetro para importação automática.
	 */
	private static final String PARAMETRO_IMPORTACAO_PADRAO = "IMPORTABATIDASAUT";

	/**
	 * Nome do atributo para obter o valor booleano.
	 */
	private static final String PARAMETRO_VALIDACAO_IMPORTACAO = "importar";

	private final PontoProvider provider;

	private final JdbcWrapper  jdbcWrapper;

	/**
	 * Construtor padrão.
	 *
	 * @param jdbcWrapper objeto para conexão com o banco de dados
	 */
	public ImportadorPontoHelper(final JdbcWrapper jdbcWrapper) {
		this.jdbcWrapper = jdbcWrapper;
		this.provider = new PontoProvider(jdbcWrapper);
	}

	/**
	 * Importa as batidas de ponto.
	 *
	 */
	public void importaPonto() throws Exception {
		ImportaPonto importador = null;
		try {
			List<PontoConfig> configs = provider.getConfigs();

			for(PontoConfig config : configs) {

				if (importador != null) {
					importador.closeSession();
					importador = null;
				}
				importador = obterInstanciaImportador(config);

				if(importador != null) {

					boolean isSuccess = importador.openSession();

					if(isSuccess) {
						isSuccess = importador.startImportation();
					}
					if(!isSuccess) {
						throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01401", new RuntimeException(String.format("Erro ao iniciar a importação no equipamento: %s", config.getTipoMaquina().nome())));
					}
				}else {
					throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01400", new RuntimeException(String.format("Erro ao obter informações sobre o equipamento: %s", config.getTipoMaquina().nome())));
				}
			}
		} catch (InstantiationException e) {
			throw e;

		} catch (IllegalAccessException e) {
			throw e;

		} catch (Exception e) {
			throw e;

		} finally {
			if (importador != null) {
				importador.closeSession();
			}
		}
	}

	/**
	 * Obtém uma instância do importador ({@link ImportaPonto}) da máquina informada.
	 *
	 * @param config definições da máquina no Sistema. {@link PontoConfig}
	 * @return Instância da classe que implementa {@link ImportaPonto}, ou {@code null} se o tipo de máquina não for suportado.
	 * @throws Exception Lançada à nível global para todas as exceptions possíveis no código acima.
	 */
	private ImportaPonto obterInstanciaImportador(final PontoConfig config) throws Exception {

		ImportaPonto importador = null;
		switch (config.getTipoMaquina()) {

		case CONTROL_ID:
			importador = new ControlID(jdbcWrapper, config);
			break;

		case HENRY:
			importador = new Henry(jdbcWrapper, config);
			break;

		default:
			break;
		}
		return importador;
	}

	/**
	 * Verifica se o parâmetro de importação está marcado para ser executado de forma automática ou não.
	 *
	 * @return {@code true} se a importação automática estiver ativa, {@code false} caso contrário.
	 * @throws Exception Lançada à nível global para todas as exceptions possíveis no código acima.
	 */
	public boolean hablitaImportacaoAuto() throws Exception {
		ConfiguracoesPonto config = ConfiguracoesPonto.findByPK(jdbcWrapper, PARAMETRO_IMPORTACAO_PADRAO);
		if(config == null)
			return false;
		JsonObject jsonConfig = config.getJson();

		if(jsonConfig.isJsonNull())
			return false;

		return JsonUtils.getBoolean(jsonConfig, PARAMETRO_VALIDACAO_IMPORTACAO);
	}
}
