/*
 * Facade that picks the Oracle or SQL Server implementation from the JdbcWrapper and forwards
 * eSocial pending-item queries, report generation and SQL provider access to it. Report requests
 * go to the general report only when every user is requested with a params object that carries no
 * codes. Otherwise both company and employee codes are required, and if either is missing error
 * PES_E01373 is registered and thrown.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.FuncionarioESocialOracleProvider;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.FuncionarioESocialProvider;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.FuncionarioESocialSQLServerProvider;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.FuncionarioReportsProvider;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.FuncionarioSqlProvider;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model.PendenciaRelatorioParamsReqBody;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model.PendenciaRelatorioReqBody;
import br.com.meldaria.pes.model.helpers.model.FuncionarioPendenciasESocial;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

public class FuncionarioESocialHelper {
  private final FuncionarioESocialProvider provider;
  private final FuncionarioSqlProvider sqlProvider;
  private final FuncionarioReportsProvider reportsProvider;

  private static final String EMPTY_PARAMETERS_ERROR =
    "Erro ao processar os parâmetros da requisição, verifique se o funcionário é válido!";

  /**
   * Both implementations are built, but only the one matching the database is kept.
   */
  public FuncionarioESocialHelper(final JdbcWrapper wrapper) {
    FuncionarioESocialOracleProvider funcionarioESocialOracleProvider =
      new FuncionarioESocialOracleProvider(wrapper);
    FuncionarioESocialSQLServerProvider funcionarioESocialSQLServerProvider =
      new FuncionarioESocialSQLServerProvider(wrapper);

    // All three fields hold the same chosen object, seen through three different interfaces.
    this.provider =
      wrapper.isOracle()
        ? funcionarioESocialOracleProvider
        : funcionarioESocialSQLServerProvider;
    this.sqlProvider =
      wrapper.isOracle()
        ? funcionarioESocialOracleProvider
        : funcionarioESocialSQLServerProvider;
    this.reportsProvider =
      wrapper.isOracle()
        ? funcionarioESocialOracleProvider
        : funcionarioESocialSQLServerProvider;
  }

  /**
   * Passes the JSON and the filter to the selected provider unchanged.
   */
  public List<FuncionarioPendenciasESocial> obterPendenciasESocial(
    final JsonObject jsonInfo, final String filtro) throws Exception {
    return this.provider.obterFuncionariosPendentes(jsonInfo, filtro);
  }

  public String gerarRelatorioDePendencias(final PendenciaRelatorioReqBody params) {
    PendenciaRelatorioParamsReqBody userParams = params.getParams();
    boolean showAllUsers = params.isAllUsers();

    // With allUsers true and params holding no codes, the general report is built. With allUsers
    // true but params null, or with codemp set to 1, the call goes to the individual path, and
    // when params is null that path throws.
    if (showAllUsers && userParams != null && userParams.getCodemp() == null &&
      userParams.getCodfunc() == null) {
      return this.reportsProvider.relatorioGeralDePendencias();
    } else {
      return gerarRelatorioIndividualDoFuncionario(userParams);
    }
  }

  private String gerarRelatorioIndividualDoFuncionario(
    final PendenciaRelatorioParamsReqBody userParams) {
    if (userParams != null) {
      BigDecimal codemp = userParams.getCodemp();
      BigDecimal codfunc = userParams.getCodfunc();

      if (codemp != null && codfunc != null) {
        return this.reportsProvider.relatorioIndividualDePendencias(codemp, codfunc);
      }
    }
    // The value returned by SKError.registry is cast to RuntimeException and thrown, carrying the
    // message about invalid request parameters.
    throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01373",
      new RuntimeException(EMPTY_PARAMETERS_ERROR));
  }

  /**
   * Exposes the FolhaSqlProvider of the implementation chosen in the constructor.
   */
  public FolhaSqlProvider provider() {
    return this.sqlProvider.getSqlProvider();
  }
}
