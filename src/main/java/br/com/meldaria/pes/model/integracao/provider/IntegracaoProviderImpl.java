/*
 * Stores job openings and partner integration settings in database tables, reads them back as
 * filtered, paged lists, and turns incoming job applications into admission rows with linked
 * requests and timeline entries. Almost every method builds a NativeSql on the shared JdbcWrapper,
 * runs one statement and releases it through closeStatements in a finally block. New keys come
 * from getCodMax, which computes MAX+1 on the target table just before each insert. Subclasses
 * supply the SQL for inserting applications and requests and the logic for criaNovasVagas. Most
 * public methods print errors and return empty or partial results instead of throwing, while
 * getPartnerConfig and buildBatchInsertQuery rethrow.
 */
package br.com.meldaria.pes.model.integracao.provider;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.Vagas;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.PrioridadeHelper;
import br.com.meldaria.pes.model.integracao.IntegrationUtil;
import br.com.meldaria.pes.model.integracao.model.ConfigurationCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.JobApplicationAdmition;
import br.com.meldaria.pes.model.integracao.model.JobApplicationCompleted;
import br.com.meldaria.pes.model.integracao.model.ParceirosIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasCustomMobile;
import br.com.meldaria.pes.model.integracao.model.VagasCustomPaginated;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracao;
import br.com.meldaria.pes.model.integracao.model.VagasIntegrationProperties;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for integration providers. It holds the shared JDBC wrapper and the common read and write
 * logic, and leaves three points open to subclasses: creating job openings and the two insert
 * statements used when importing applications.
 */
abstract class IntegracaoProviderImpl {

    /**
     * Shared by every query here except getPartnerConfig, which opens its own session and wrapper
     * through the DWF facade.
     */
    private final JdbcWrapper jdbcWrapper;
    /**
     * Parses candidate birth dates, which must use the yyyy-MM-dd pattern; for example
     * "1990-05-17" parses to midnight of that day in the JVM's default time zone.
     */
    private final SimpleDateFormat dateFormatter;

    /**
     * Chunk size passed to IntegrationUtil.partition in criarNovaApplicacaoDeVaga. It is protected
     * so subclasses can batch with the same size.
     */
    protected static final int LIST_AND_BATCH_SIZE = 100;

    /**
     * Serves both as the column label read from OBTER_MINIMO_EMP_E_DEPTO and as the map key
     * returned by getMinCodEmpAndDepto, so the two must match.
     */
    private static final String EMP_COLUMN_NAME = "CODEMP";
    private static final String DEPTO_COLUMN_NAME = "CODDEP";

    /**
     * The wrapper is stored as given and is used by every later call; the date formatter is
     * created once per instance.
     */
    public IntegracaoProviderImpl(final JdbcWrapper jdbcWrapper) {
        this.jdbcWrapper = jdbcWrapper;
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Implemented by subclasses; buildBatchInsertQuery is the shared helper that upserts each
     * opening.
     */
    public abstract void criaNovasVagas(List<VagasIntegracao> vagas) throws Exception;

    /**
     * Marks as 'I' every TFPINTVAGAS row whose CODVAGA is not among the codes of the given jobs,
     * so after a sync only the openings the partner still reports keep their current status.
     */
    public void removeVagasInativas(List<VagasIntegracao> jobs){
        List<Integer> ids = new ArrayList<>();

        for (VagasIntegracao vagasIntegracao : jobs) {
            ids.add(vagasIntegracao.getCodigo());
        }

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbcWrapper);

            // Turns the list's toString into a bare comma list that is formatted into the NOT IN
            // clause as text, not bound: codes [3, 7, 12] become "3, 7, 12".
            String replace = ids.toString().replace("[", "").replace("]", "");

            sql.appendSql(String.format(IntegracaoProviderImpl.Query.UPDATE_ACTIVE_JOBS.sql, replace));

            // A false result from executeUpdate is only printed; callers get no signal either way,
            // because exceptions are also caught below.
            if(!sql.executeUpdate()) {
                System.out.println("N\u00e3o foi poss\u00edvel REMOVER as vagas inativas");
            }

        } catch (Exception e) {
            System.err.printf("Erro ao realizar ao INSERIR PARCEIRO %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Upserts every job through createInsetJobsBatch and rethrows any failure to the caller. Jobs
     * handled before the failing one have already been saved.
     */
    void buildBatchInsertQuery(final List<VagasIntegracao> jobs, final String querySql) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;

        try {
            createInsetJobsBatch(jobs, sql, querySql);
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Reads the partner configuration in a session of its own (JapeSession plus the DWF facade's
     * JDBC wrapper) rather than the instance wrapper, so it can run without a caller-provided
     * connection. It returns null when TFPINTCONFIG has no rows.
     */
    public ParceirosIntegracao getPartnerConfig() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        NativeSql sql = null;
        ResultSet res = null;
        ParceirosIntegracao parceiro = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPINTCONFIG");
            res = sql.executeQuery();

            // Only the first row is used; with several partners configured, which one comes first
            // depends on the database, since the query has no ORDER BY.
            if (res.next()) {
                parceiro = new ParceirosIntegracao.Builder()
                        .codigo(res.getInt("CODINTCONFIG"))
                        .nome(res.getString("PARCEIRO"))
                        .token(res.getString("TOKEN"))
                        .propriedades(res.getString("PROPRIEDADES"))
                        .build();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The session and JDBC session are closed before the statement and result set are
            // released. Exceptions caught above are printed and rethrown.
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


        return parceiro;
    }

    /**
     * For each job, loads the Vagas row whose key is the job code. If none exists, it creates a
     * new one and takes the next free CODINTVAGAS from FolhaUtils. It then overwrites every mapped
     * field and calls saveOrUpdate, so importing the same job twice updates rather than duplicates
     * it. Each job is saved on its own; a failure stops the loop, but earlier jobs stay saved.
     */
    private NativeSql createInsetJobsBatch(final List<VagasIntegracao> vagas, NativeSql sql, final String querySql) throws Exception {
        JdbcWrapper jdbc = jdbcWrapper;
        try {
            for (VagasIntegracao job : vagas) {

                Vagas vaga = Vagas.findByPK(jdbc, BigDecimal.valueOf(job.getCodigo()));

                if (vaga == null) {
                    vaga = new Vagas(BigDecimal.valueOf(job.getCodigo()));
                    vaga.setCODINTVAGAS(FolhaUtils.getNextAvailableId(jdbc, "TFPINTVAGAS", "CODINTVAGAS"));
                }

                // Missing dates stay null. Present ones are converted by epoch milliseconds, so
                // the time of day is kept.
                Timestamp dtCriacao = null;
                if (job.getCriacao() != null) {
                    dtCriacao = new Timestamp(job.getCriacao().getTime());
                }

                Timestamp dtAtualizacao = null;

                if (job.getUltimaAtualizacao() != null) {
                    dtAtualizacao = new Timestamp(job.getUltimaAtualizacao().getTime());
                }

                vaga.setNOME(job.getNome());
                vaga.setDESCRICAO(job.getDescricao());
                vaga.setCIDADEVAGA(job.getEnderecoCidadeDaVaga());
                vaga.setUFVAGA(job.getUf());
                vaga.setRESPONSABILIDADES(job.getResponsabilidades());
                vaga.setPREREQUISITOS(job.getPreRequisitos());
                vaga.setINFOADICIONAIS(job.getInfomacoesAdicionais());
                vaga.setNUMVAGAS(BigDecimal.valueOf(job.getNumeroDeVagas()));
                vaga.setCODDEPARTAMENTO(BigDecimal.valueOf(job.getCodigoDepartamento()));
                vaga.setDEPARTAMENTO(job.getDepartamento());
                // The status is upper-cased before being mapped, so "canceled" and "CANCELED" both
                // give "C". A null status makes toUpperCase throw, which ends the loop and
                // propagates.
                vaga.setSTATUS(this.getStatusVaga(job.getStatus().toUpperCase()));
                vaga.setTIPOPUBLICACAO(job.getTipoDePublicacao());
                vaga.setDTCRIACAO(dtCriacao);
                vaga.setDTULTATUALIZACAO(dtAtualizacao);
                // The partner code arrives as text and must be a plain integer; a value such as
                // "12a" throws NumberFormatException and aborts the remaining jobs.
                vaga.setCODPARCEIRO(BigDecimal.valueOf(Integer.parseInt(job.getPartnerCode())));

                vaga.saveOrUpdate(jdbc);
            }
        } catch (Exception e) {
            throw e;
        }
        return sql;
    }

    /**
     * Maps partner status words to one-letter codes: CANCELED to C, CLOSED to X, FROZEN to F. Any
     * other word, including unknown ones, becomes P, which is the only status the listing queries
     * return.
     */
    private String getStatusVaga(String status) {

        if ("CANCELED".equals(status)) {
            return "C";
        } else if ("CLOSED".equals(status)) {
            return "X";
        } else if ("FROZEN".equals(status)) {
            return "F";
        }

        return "P";
    }

    /**
     * Returns one page of partner configurations. Paging and sorting come from the nested
     * "jsonInfo" object handled by FolhaSqlProvider, while the "codigo" and "nome" filters are
     * read from the outer object. On any error the message is printed and the result is returned
     * with whatever fields were already set.
     */
    public ConfigurationCustomPaginated obterListaDeParceiros(final JsonObject jsonInfo) {
        List<ParceirosIntegracao> parceiros = new ArrayList<>();
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        ConfigurationCustomPaginated customPaginated = new ConfigurationCustomPaginated();

        try {
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo.getAsJsonObject("jsonInfo"))
                    .useAsSubSelect()
                    .setOracle(jdbcWrapper.isOracle())
                    .build();

            // Filters must be appended and their named parameters registered on the provider
            // before setSqlStatement and getNativeSql, because the provider builds the executable
            // statement from both.
            StringBuilder query = construirQueryParceiros(jsonInfo, sqlProvider);

            sqlProvider.setSqlStatement(query.toString());

            sql = sqlProvider.getNativeSql(jdbcWrapper);
            res = sql.executeQuery();
            
            while (res.next()) {

                ParceirosIntegracao parceiro = new ParceirosIntegracao.Builder()
                        .codigo(res.getInt("CODINTCONFIG"))
                        .nome(res.getString("PARCEIRO"))
                        .token(res.getString("TOKEN"))
                        .propriedades(res.getString("PROPRIEDADES"))
                        .build();
                parceiros.add(parceiro);
            }
            
            // The key list and the total row count come from the provider after the query has run.
            // The total reflects all matching rows, not just this page.
            customPaginated.setPkResults(sqlProvider.getResultFromPks());
            customPaginated.setConfiguracoesIntegracao(parceiros);
            customPaginated.setTotalSize(sqlProvider.getSqlRowCount());
        } catch (Exception e) {
            System.err.printf("Erro ao obter registros %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }

        return customPaginated;
    }

    /**
     * Returns every partner configuration, unfiltered and unpaged. On error it returns the rows
     * read so far, which may be none.
     */
    public List<ParceirosIntegracao> obterConfiguracoes() {
        List<ParceirosIntegracao> parceiros = new ArrayList<>();
        ResultSet res = null;
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(Query.OBTER_LISTA_PARCEIROS.sql);

            res = sql.executeQuery();

            while (res.next()) {

                ParceirosIntegracao parceiro = new ParceirosIntegracao.Builder()
                        .codigo(res.getInt("CODINTCONFIG"))
                        .nome(res.getString("PARCEIRO"))
                        .token(res.getString("TOKEN"))
                        .propriedades(res.getString("PROPRIEDADES"))
                        .build();
                parceiros.add(parceiro);
            }
        } catch (Exception e) {
            System.err.printf("Erro ao obter registros %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }

        return parceiros;
    }

    /**
     * Lists published openings (STATUS 'P') together with their partner's name and properties. The
     * LEFT JOIN keeps openings with no matching partner; for those PARCEIRO is null, properties
     * become an empty map and a null CODPARCEIRO reads as 0 through getInt.
     */
    public List<VagasCustomMobile> obterListaDeVagasMobile() {
        List<VagasCustomMobile> parceiros = new ArrayList<>();
        ResultSet res = null;
        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(Query.OBTER_LISTA_VAGAS_MOBILE.sql);

            res = sql.executeQuery();

            while (res.next()) {
                // The raw JSON is read first and then converted for each row by
                // convertVagasPropertiesToMap, which never throws.
                String rsPropriedades = res.getString("PROPRIEDADES");

                parceiros.add(
                        new VagasCustomMobile.Builder()
                                .codigo(res.getInt("CODVAGA"))
                                .nome(res.getString("NOME"))
                                .descricao(res.getString("DESCRICAO"))
                                .enderecoCidadeDaVaga(res.getString("CIDADEVAGA"))
                                .uf(res.getString("UFVAGA"))
                                .responsabilidades(res.getString("RESPONSABILIDADES"))
                                .preRequisitos(res.getString("PREREQUISITOS"))
                                .infomacoesAdicionais(res.getString("INFOADICIONAIS"))
                                .numeroDeVagas(res.getInt("NUMVAGAS"))
                                .departamento(res.getString("DEPARTAMENTO"))
                                .status(res.getString("STATUS"))
                                .tipoDePublicacao(res.getString("TIPOPUBLICACAO"))
                                .criacao(res.getDate("DTCRIACAO"))
                                .ultimaAtualizacao(res.getDate("DTULTATUALIZACAO"))
                                .codigoDoParceiro(res.getInt("CODPARCEIRO"))
                                .parceiro(res.getString("PARCEIRO"))
                                .propriedades(convertVagasPropertiesToMap(rsPropriedades))
                                .build()
                );
            }
        } catch (Exception e) {
            System.err.printf("Erro ao obter registros %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }

        return parceiros;
    }

    /**
     * Parses a JSON array of key/value objects into a map; when a key repeats, the later entry
     * overwrites the earlier one. A null input makes Gson return null, so the loop throws and an
     * empty map is returned. Malformed JSON is printed and likewise yields an empty map.
     */
    private Map<String, String> convertVagasPropertiesToMap(final String propriedades) {
        Map<String, String> map = new HashMap<>();

        try {
            List<VagasIntegrationProperties> gsonToObjProperties = new Gson().fromJson(propriedades, new TypeToken<ArrayList<VagasIntegrationProperties>>() {}.getType());

            for (VagasIntegrationProperties vagasIntegrationProperties : gsonToObjProperties) {
                map.put(vagasIntegrationProperties.getChave(),vagasIntegrationProperties.getValor());
            }
        } catch (Exception e) {
            System.err.printf("Erro ao obter propriedades. Erro: %s", e.getMessage());
        }

        return map;
    }

    /**
     * Appends an AND clause for "codigo" and for "nome" only when the member is present, not JSON
     * null and not an empty string. Values are bound as named parameters on the provider, not
     * concatenated. For example, {"codigo":"5"} adds " AND CODINTCONFIG = :CODINTCONFIG " with "5"
     * bound as text.
     */
    private StringBuilder construirQueryParceiros(final JsonObject jsonInfo, final FolhaSqlProvider sqlProvider) {
        StringBuilder query = new StringBuilder(Query.OBTER_LISTA_PARCEIROS.sql);
        JsonElement codigo = jsonInfo.get("codigo");
        
        if (codigo != null && !codigo.isJsonNull()) {
        	String codigoParam = JsonUtils.getString(jsonInfo, "codigo");
             if(!"".equals(codigoParam)) {
             	 query.append(" AND CODINTCONFIG = :CODINTCONFIG ");
             	 sqlProvider.setNamedParameter("CODINTCONFIG", codigoParam);
             }
        }

       
        JsonElement nome = jsonInfo.get("nome");
        
        if (nome != null && !nome.isJsonNull()) {
            String nomeParam = JsonUtils.getString(jsonInfo, "nome");
            
            if (!"".equals(nomeParam)) {
                query.append(" AND PARCEIRO = :PARCEIRO ");
                sqlProvider.setNamedParameter("PARCEIRO", nomeParam);
            }
        }

        return query;
    }

    /**
     * Pages through job openings the same way obterListaDeParceiros pages partners, with filters
     * built by construirQueryVagas. Partner columns are not read here. Errors are printed, and the
     * result is returned with whatever fields were already set.
     */
    public VagasCustomPaginated obterListaDeVagas(final JsonObject jsonInfo) {
        List<VagasIntegracao> vagas = new ArrayList<>();
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        VagasCustomPaginated customPaginated = new VagasCustomPaginated();
        
        try {
            
            sqlProvider  = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo.getAsJsonObject("jsonInfo"))
                    .useAsSubSelect()
                    .setOracle(jdbcWrapper.isOracle())
                    .build();
            
            StringBuilder query = construirQueryVagas(jsonInfo, sqlProvider);

            sqlProvider.setSqlStatement(query.toString());
            
            sql = sqlProvider.getNativeSql(jdbcWrapper);
            res = sql.executeQuery();

            while (res.next()) {

                VagasIntegracao vaga = new VagasIntegracao.Builder(res.getInt("CODVAGA"))
                        .nome(res.getString("NOME"))
                        .descricao(res.getString("DESCRICAO"))
                        .enderecoCidadeDaVaga(res.getString("CIDADEVAGA"))
                        .uf(res.getString("UFVAGA"))
                        .responsabilidades(res.getString("RESPONSABILIDADES"))
                        .preRequisitos(res.getString("PREREQUISITOS"))
                        .infomacoesAdicionais(res.getString("INFOADICIONAIS"))
                        .numeroDeVagas(res.getInt("NUMVAGAS"))
                        .codigoDepartamento(res.getInt("CODDEPARTAMENTO"))
                        .departamento(res.getString("DEPARTAMENTO"))
                        .status(res.getString("STATUS"))
                        .tipoDePublicacao(res.getString("TIPOPUBLICACAO"))
                        .criacao(res.getDate("DTCRIACAO"))
                        .ultimaAtualizacao(res.getDate("DTULTATUALIZACAO"))
                        .build();
                vagas.add(vaga);
            }
            
            customPaginated.setPkResults(sqlProvider.getResultFromPks());
            customPaginated.setVagasIntegracao(vagas);
            customPaginated.setTotalSize(sqlProvider.getSqlRowCount());
        } catch (Exception e) {
            System.err.printf("Erro ao obter registros %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }

        return customPaginated;
    }

    /**
     * Always restricts the list to published openings ('P'). The name filter is a substring match:
     * "dev" binds NOME to "%dev%". The code filter is an exact match bound as text. Empty or null
     * members add no clause.
     */
    private StringBuilder construirQueryVagas(final JsonObject jsonInfo, final FolhaSqlProvider sqlProvider) {
        StringBuilder query = new StringBuilder(Query.OBTER_LISTA_VAGAS.sql);
        query.append(" AND STATUS = 'P' ");
        
        JsonElement nome = jsonInfo.get("nome");
        
        if (nome != null && !nome.isJsonNull()) {
            String nomeParam = JsonUtils.getString(jsonInfo, "nome");
            
            if (!"".equals(nomeParam)) {
                query.append(" AND NOME LIKE (:NOME) ");
                sqlProvider.setNamedParameter("NOME", "%" + nomeParam + "%");
            }
        }
        
        JsonElement codigoVaga = jsonInfo.get("codigo");
        
        if (codigoVaga != null && !codigoVaga.isJsonNull()) {
            String codigoParam = JsonUtils.getString(jsonInfo, "codigo");
            
            if (!"".equals(codigoParam)) {
                query.append(" AND CODVAGA = :CODVAGA ");
                sqlProvider.setNamedParameter("CODVAGA", codigoParam);
            }
        }
        
        return query;
    }

    /**
     * Inserts a partner configuration under the next free CODINTCONFIG. Failures are only printed,
     * so callers cannot tell whether the row was created.
     */
    public void criaNovoDeParceiro(final ParceirosIntegracao parceiro) {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(Query.INSERT_PARTNER_CONFIGURATION.sql);
            // The key is computed before the insert: with a highest code of 7 it is 8, and with an
            // empty table it is 1.
            sql.setNamedParameter("ID", getCodMax(res, "CODINTCONFIG", "TFPINTCONFIG"));
            sql.setNamedParameter("PARCEIRO", parceiro.getNome());
            sql.setNamedParameter("TOKEN", parceiro.getToken());
            sql.setNamedParameter("PROPRIEDADES", parceiro.getPropriedades());

            if(!sql.executeUpdate()) {
            	System.out.println(String.format("Não foi possível INSERIR PARCEIRO"));
            }

        } catch (Exception e) {
            System.err.printf("Erro ao realizar ao INSERIR PARCEIRO %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Overwrites name, token and properties of the configuration matched by its code. The code
     * itself is never changed.
     */
    public void alterarConfiguracao(final ParceirosIntegracao configuracao) {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(Query.UPDATE_PARTNER_CONFIGURATION.sql);
            sql.setNamedParameter("CODINTCONFIG", configuracao.getCodigo());
            sql.setNamedParameter("PARCEIRO", configuracao.getNome());
            sql.setNamedParameter("TOKEN", configuracao.getToken());
            sql.setNamedParameter("PROPRIEDADES", configuracao.getPropriedades());


            if(!sql.executeUpdate()) {
            	System.out.println(String.format("Não foi possível ALTERAR CONFIGURAÇÃO: %s", configuracao.getNome()));
            }

        } catch (Exception e) {
            System.err.printf("Erro ao realizar ao INSERIR PARCEIRO %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Deletes a configuration by code. Failures and a false update result are only printed.
     */
    public void excluirConfiguracao(final int codigo) {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(Query.DELETE_PARTNER_CONFIGURATION.sql);
            sql.setNamedParameter("CODINTCONFIG", codigo);

            if(!sql.executeUpdate()) {
            	System.out.println(String.format("Não foi possível REMOVER CONFIGURAÇÃO: COD %s", codigo));
            }

        } catch (Exception e) {
            System.err.printf("Erro ao realizar ao INSERIR PARCEIRO %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Computes MAX(colunaChave)+1 on tabela, with 1 for an empty table; for example, column ID on
     * TFPREQ with highest ID 41 gives 42. The column and table names are formatted into the SQL
     * text. The method is synchronized on this instance only. The res argument is reassigned here,
     * so whatever the caller passes has no effect. When the query returns no row, a registered
     * SQLException is thrown.
     */
    synchronized Integer getCodMax(ResultSet res, final String colunaChave, final String tabela) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        try {
            sql.appendSql(String.format(Query.GET_MAX_ID.sql, colunaChave, tabela));
            res = sql.executeQuery();

            if (res.next()) {
                Integer maxCode = res.getInt("ID");

                if (maxCode != null) {
                    return maxCode;
                }
            }

            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01137",
                    new SQLException("Não foi possível obter o max id da tabela"));
        } finally {
            closeStatements(sql, res);
        }
    }


    /**
     * Returns the smallest active company code and the smallest department code among departments
     * whose ATIVO matches an active company, which in practice means departments with ATIVO 'S'.
     * Every new admission row uses these two values. When no department matches, MIN is NULL and
     * getInt reads it as 0.
     */
    synchronized Map<String, Integer> getMinCodEmpAndDepto() throws Exception {
        ResultSet res = null;
        NativeSql sql = new NativeSql(jdbcWrapper);

        try {
            sql.appendSql(Query.OBTER_MINIMO_EMP_E_DEPTO.sql);
            res = sql.executeQuery();

            Map<String, Integer> params = new HashMap<>();
            if (res.next()) {

                params.put(EMP_COLUMN_NAME, res.getInt(EMP_COLUMN_NAME));
                params.put(DEPTO_COLUMN_NAME, res.getInt(DEPTO_COLUMN_NAME));
                return params;
            }

            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01138",
                    new SQLException("Não foi possível obter o max id da tabela"));
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Releases the statement first, then closes the result set. Close errors are printed rather
     * than thrown, so a finally block that calls this does not replace the exception that got
     * there. Null arguments are skipped.
     */
    void closeStatements(NativeSql sql, ResultSet res) {
        if(sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }

        if(res!=null) {
            try {
                res.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            res = null;
        }
    }

    /**
     * Same as the two-argument form, for callers that hold two statements.
     */
    void closeStatements(NativeSql sql, NativeSql jobApplicationRequestSql, ResultSet res) {
        if(sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }

        if(jobApplicationRequestSql != null) {
            NativeSql.releaseResources(jobApplicationRequestSql);
            jobApplicationRequestSql = null;
        }

        if(res!=null) {
            try {
                res.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            res = null;
        }
    }

    /**
     * Imports applications in chunks of LIST_AND_BATCH_SIZE. createJobApplicationsBatch catches
     * its own errors, so a failure ends only the rest of its own chunk and later chunks still run.
     * The statement and result-set variables passed along stay null here, because each batch
     * creates and releases its own statements.
     */
    public void criarNovaApplicacaoDeVaga(List<JobApplicationCompleted> jobApplicationsData, BigDecimal userRequestId){
        ResultSet res = null;
        NativeSql jobApplicationSql = null;
        NativeSql jobApplicationRequestSql = null;

        try {
            for (List<JobApplicationCompleted> jobApplicationCompleted : IntegrationUtil.partition(jobApplicationsData, LIST_AND_BATCH_SIZE)) {
                this.createJobApplicationsBatch(jobApplicationCompleted, jobApplicationSql, jobApplicationRequestSql, res, userRequestId);
            }

        } catch (Exception e) {
            System.err.printf("Erro ao inserir: %s", e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(jobApplicationSql, jobApplicationRequestSql, res);
        }
    }

    /**
     * Moves an admission request to another company. First it rewrites the PKS key string of the
     * matching timeline rows in TFPDPT, then it sets TFPREQ.CODEMP. For example, request 42 and
     * company 3 match 'ID:42|CODEMP:%|ORIGEMTIPO:A|%' and store 'ID:42|CODEMP:3|ORIGEMTIPO:A|'.
     * Because a literal '|' follows the ID, request 4 does not match request 42. Anything after
     * ORIGEMTIPO:A| in a matched value is replaced too. If the first update throws, the second
     * does not run.
     */
    public void updateTimelineDepartmentInfo(final BigDecimal codReqAdm, final BigDecimal codEmpresa){
        NativeSql sqlDpd = null;
        NativeSql updatedpt = null;

        try {

            // UPDATE TFPDPT PKS
            updatedpt = new NativeSql(jdbcWrapper);
            // The request ID is concatenated into the LIKE pattern as text; only the replacement
            // value is bound.
            updatedpt.appendSql("UPDATE TFPDPT SET PKS = :UPDTPKS WHERE PKS LIKE 'ID:"+codReqAdm+"|CODEMP:%|ORIGEMTIPO:A|%'" );
            updatedpt.setNamedParameter("UPDTPKS", String.format("ID:%s|CODEMP:%s|ORIGEMTIPO:A|", codReqAdm, codEmpresa));
            updatedpt.executeUpdate();

            sqlDpd = new NativeSql(jdbcWrapper);
            sqlDpd.appendSql("UPDATE TFPREQ SET CODEMP = :CODEMP WHERE ID = :ID");
            sqlDpd.setNamedParameter("CODEMP", codEmpresa);
            sqlDpd.setNamedParameter("ID", codReqAdm);
            sqlDpd.executeUpdate();
        }

        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {

            if (sqlDpd != null) {
                NativeSql.releaseResources(sqlDpd);
                sqlDpd = null;
            }

            if (updatedpt != null) {
                NativeSql.releaseResources(updatedpt);
                updatedpt = null;
            }
        }


    }

    /**
     * Must return an insert for an admission row that uses the named parameters bound in
     * createJobApplicationsBatch: ID, CODEMP, CODDEP, candidate fields, CODVAGA, EINTEGRACAO and
     * EXIST1 to EXIST3.
     */
    protected abstract String createJobApplicationsQuery();

    /**
     * Handles one chunk, one candidate at a time. For each candidate it takes a new admission ID
     * and the minimum company and department, binds the candidate's data, inserts the admission
     * and, on success, creates the linked request. Any exception ends the remaining candidates of
     * this chunk and is only printed.
     */
    private void createJobApplicationsBatch(List<JobApplicationCompleted> jobApplications, NativeSql jobApplicationSql, NativeSql jobApplicationRequestSql, ResultSet res, BigDecimal userRequestId) {
        try {

            // Every request created from this chunk starts with status -1 and origin type "A". The
            // deadline is computed once per chunk for type "A" and shared by all its requests.
            int status = -1;
            String origemTipo = "A";
            Date calculateDtLimite = PrioridadeHelper.calculateDtLimite("A", jdbcWrapper);

            for (JobApplicationCompleted jobApplicationCompleted : jobApplications) {
                JobApplicationAdmition candidate = jobApplicationCompleted.getAdmissao();

                jobApplicationSql = new NativeSql(jdbcWrapper);
                jobApplicationSql.appendSql(createJobApplicationsQuery());

                // Computed just before this candidate's insert, so the next candidate sees a
                // higher maximum only if this insert actually wrote a row.
                final Integer initialJobApplicationId = getCodMax(res, "ID", "TFPREQADM");

                Map<String, Integer> codEmpAndDepto = this.getMinCodEmpAndDepto();
                final Integer codEmp = codEmpAndDepto.get(EMP_COLUMN_NAME);

                String pis = candidate.getPis();
                int estadoCivil = candidate.getEstadoCivil();
                int raca = candidate.getRaca();
                String nomeMae = candidate.getNomeMae();
                int ufNascimento = candidate.getUfNascimento();
                // A birth date that is missing or not in yyyy-MM-dd format throws here and ends
                // the chunk.
                Timestamp timestamp = new Timestamp(dateFormatter.parse(candidate.getDataNascimento()).getTime());
                String numEndereco = candidate.getNumEndereco();
                String complementoEndereco = candidate.getComplementoEndereco();
                String cepEndereco = candidate.getCepEndereco();
                String telefone = candidate.getTelefone();
                int jobApplicationId = candidate.getJobApplicationId();
                String cpf = candidate.getCpf();

                jobApplicationSql.setNamedParameter("ID", initialJobApplicationId);
                jobApplicationSql.setNamedParameter("CODEMP", codEmp);
                jobApplicationSql.setNamedParameter("CODDEP", codEmpAndDepto.get(DEPTO_COLUMN_NAME));
                jobApplicationSql.setNamedParameter("NOMEFUNC", candidate.getNome());
                jobApplicationSql.setNamedParameter("CPF", cpf);
                // Optional text fields are sent as empty strings instead of null. Name, city of
                // birth and e-mail are passed through as they are.
                jobApplicationSql.setNamedParameter("PIS", pis != null ? pis : "");
                // "male" in any letter case becomes M and every other value becomes F. A null sex
                // throws and ends the chunk.
                jobApplicationSql.setNamedParameter("SEXO", candidate.getSexo().equalsIgnoreCase("male") ? "M" : "F");
                jobApplicationSql.setNamedParameter("ESTADOCIVIL", estadoCivil);
                jobApplicationSql.setNamedParameter("RACAFUNCIONARIO", raca);
                jobApplicationSql.setNamedParameter("NOMEMAE", nomeMae != null ? nomeMae : "");
                jobApplicationSql.setNamedParameter("CIDNASC", candidate.getCidadeNascimento());
                jobApplicationSql.setNamedParameter("DTNASC", timestamp);
                jobApplicationSql.setNamedParameter("UFNASC", ufNascimento);
                jobApplicationSql.setNamedParameter("NUMEND", numEndereco!=null ? numEndereco : "");
                jobApplicationSql.setNamedParameter("COMPLEMENTO", complementoEndereco != null ? complementoEndereco : "");
                jobApplicationSql.setNamedParameter("CEP", cepEndereco != null ? cepEndereco : "");
                jobApplicationSql.setNamedParameter("TELEFONE", telefone != null ? telefone : "");
                // Only '+' characters are removed, so "+12345" is stored as "12345". A null mobile
                // number throws.
                jobApplicationSql.setNamedParameter("CELULAR", candidate.getCelular().replace("+", ""));
                jobApplicationSql.setNamedParameter("EMAIL", candidate.getEmail());
                jobApplicationSql.setNamedParameter("INFOCOTA", "N");
                jobApplicationSql.setNamedParameter("MEI", "N");
                jobApplicationSql.setNamedParameter("IMPACTO", BigDecimal.ZERO);
                jobApplicationSql.setNamedParameter("DISPPEREXP", "N");
                jobApplicationSql.setNamedParameter("TRABOUTRAEMP", "N");
                jobApplicationSql.setNamedParameter("CODVAGA", jobApplicationId);
                jobApplicationSql.setNamedParameter("EINTEGRACAO", "S");
                // Extra copies of company, job code and CPF, bound under their own names for the
                // subclass query to use a second time.
                jobApplicationSql.setNamedParameter("EXIST1", codEmp);
                jobApplicationSql.setNamedParameter("EXIST2", jobApplicationId);
                jobApplicationSql.setNamedParameter("EXIST3", cpf);

                // The request row is created only when the admission insert reports success. If
                // insertInTFPREQ throws, the catch below ends the chunk, and the admission row
                // already written stays.
                if(jobApplicationSql.executeUpdate()){
                        this.insertInTFPREQ(res, initialJobApplicationId, status, origemTipo, calculateDtLimite, userRequestId, codEmp);
                } else {
                    System.out.println(String.format("Não foi possível criar esta aplicação"));
                }

                // Each candidate's statement is released at the end of its iteration. The variable
                // is set to null so the finally block does not release it a second time.
                closeStatements(jobApplicationSql, null);
                jobApplicationSql = null;
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        } finally {
            closeStatements(jobApplicationSql, null);
        }

    }

    /**
     * Must return an insert for a request row that uses the named parameters bound in
     * insertInTFPREQ, including ORIGEMIDEXIST and CODEMPEXIST, which repeat the admission ID and
     * the company.
     */
    protected abstract String createInsertJobApplicationRequest();

    /**
     * Creates the request that points back to an admission through ORIGEMTIPO and ORIGEMID and
     * gives it the next TFPREQ ID. On success it adds a timeline item keyed by ID, CODEMP and
     * ORIGEMTIPO. updateTimelineDepartmentInfo searches for keys in that same order. Exceptions
     * propagate to the caller, and the statement is always released.
     */
    private void insertInTFPREQ(
            ResultSet res,
            final Integer initialJobApplicationId,
            final int status,
            final String origemTipo,
            final Date calculateDtLimite,
            BigDecimal userRequestId,
            final Integer codEmp
    ) throws Exception {
        NativeSql jobApplicationRequestSql = new NativeSql(jdbcWrapper);
        try {
            jobApplicationRequestSql.appendSql(createInsertJobApplicationRequest());

            final Integer reqId = getCodMax(res, "ID", "TFPREQ");
            // The same text is stored as the request's note and used as the timeline item's
            // description.
            final  String observacao = "Applicação de vaga a partir da integração com a Gupy";

            jobApplicationRequestSql.setNamedParameter("ID", reqId);
            jobApplicationRequestSql.setNamedParameter("CODFUNC", null);
            jobApplicationRequestSql.setNamedParameter("CODEMP", codEmp);
            jobApplicationRequestSql.setNamedParameter("OBSERVACAO", observacao);
            jobApplicationRequestSql.setNamedParameter("STATUS", status);
            // CODFUNC is bound as null because no employee exists yet. Priority is the fixed text
            // "10", and DHALTER is set to the current date.
            jobApplicationRequestSql.setNamedParameter("PRIORIDADE", "10");
            jobApplicationRequestSql.setNamedParameter("DTLIMITE", calculateDtLimite);
            jobApplicationRequestSql.setNamedParameter("ORIGEMTIPO", origemTipo);
            jobApplicationRequestSql.setNamedParameter("ORIGEMID", initialJobApplicationId);
            jobApplicationRequestSql.setNamedParameter("DHALTER", new java.sql.Date(TimeUtils.getNow().getTime()));
            jobApplicationRequestSql.setNamedParameter("CODUSU", userRequestId);
            jobApplicationRequestSql.setNamedParameter("IMPACTO", BigDecimal.ZERO);
            jobApplicationRequestSql.setNamedParameter("EINTEGRACAO", "S");
            jobApplicationRequestSql.setNamedParameter("ORIGEMIDEXIST", initialJobApplicationId);
            jobApplicationRequestSql.setNamedParameter("CODEMPEXIST", codEmp);


            if(jobApplicationRequestSql.executeUpdate()){
                new DPManager().addToTimeline()
                        .setTitulo("Requisição de *Admissão*")
                        .setDescricao(observacao)
                        .setTimelineItemType(TimelineItem.TimelineItemType.Requisicao)
                        .appendPk("ID", reqId.toString())
                        .appendPk("CODEMP", codEmp.toString())
                        .appendPk("ORIGEMTIPO", origemTipo)
                        .build();
            } else {
                System.out.println(String.format("Não foi possível criar esta requisição"));
            }
        } finally {
            NativeSql.releaseResources(jobApplicationRequestSql);
        }
    }

    /**
     * SQL used by this class. GET_MAX_ID and UPDATE_ACTIVE_JOBS are String.format templates whose
     * %s parts become SQL text; the other entries use named parameters.
     */
    enum Query {
        INSERT_PARTNER_CONFIGURATION("INSERT INTO TFPINTCONFIG " +
                "(CODINTCONFIG, PARCEIRO, TOKEN, PROPRIEDADES) " +
                " VALUES (:ID, :PARCEIRO, :TOKEN, :PROPRIEDADES) "),

        UPDATE_PARTNER_CONFIGURATION("UPDATE TFPINTCONFIG " +
                "SET PARCEIRO = :PARCEIRO, TOKEN = :TOKEN, PROPRIEDADES = :PROPRIEDADES" +
                " WHERE CODINTCONFIG = :CODINTCONFIG"),

        DELETE_PARTNER_CONFIGURATION("DELETE FROM TFPINTCONFIG WHERE CODINTCONFIG = :CODINTCONFIG"),

        /**
         * Formatting with "ID" and "TFPREQ" gives SELECT NULLVALUE(MAX(ID), 0) + 1 as ID FROM
         * TFPREQ. The default of 0 makes the first key 1.
         */
        GET_MAX_ID("SELECT NULLVALUE(MAX(%s), 0) + 1 as ID FROM %s"),

        /**
         * The trailing WHERE 1=1 lets the query builders append every filter as " AND ..." without
         * checking whether a WHERE already exists.
         */
        OBTER_LISTA_VAGAS("SELECT CODVAGA, NOME, DESCRICAO, CIDADEVAGA, UFVAGA, RESPONSABILIDADES, " +
                "PREREQUISITOS, INFOADICIONAIS,  NUMVAGAS, CODDEPARTAMENTO, DEPARTAMENTO, STATUS, " +
                "TIPOPUBLICACAO, DTCRIACAO, DTULTATUALIZACAO " +
                "FROM TFPINTVAGAS WHERE 1=1 "),

        OBTER_LISTA_PARCEIROS("SELECT CODINTCONFIG, PARCEIRO, TOKEN, PROPRIEDADES FROM TFPINTCONFIG WHERE 1=1 "),

        /**
         * The unqualified STATUS filter limits the list to published openings; partner columns
         * come from the left-joined configuration table.
         */
        OBTER_LISTA_VAGAS_MOBILE(" SELECT A.CODVAGA, A.NOME, A.DESCRICAO, A.CIDADEVAGA, A.UFVAGA, A.RESPONSABILIDADES,  " +
                "A.PREREQUISITOS, A.INFOADICIONAIS, A.NUMVAGAS, A.DEPARTAMENTO,  A.STATUS, A.TIPOPUBLICACAO, " +
                "A.DTCRIACAO, A.DTULTATUALIZACAO, A.CODPARCEIRO, B.PARCEIRO, B.PROPRIEDADES  FROM TFPINTVAGAS a " +
                "LEFT JOIN TFPINTCONFIG b ON a.CODPARCEIRO = b.CODINTCONFIG WHERE STATUS = 'P' "),

        /**
         * 'I' lies outside the C, X, F and P codes produced by getStatusVaga, so openings marked
         * here can be told apart from those the partner closed or cancelled.
         */
        UPDATE_ACTIVE_JOBS("UPDATE TFPINTVAGAS SET STATUS = 'I' WHERE CODVAGA NOT IN (%s)"),

        /**
         * Because a.ATIVO is fixed to 'S', the join condition pairs each active company with every
         * department whose ATIVO is 'S', whichever company owns it.
         */
        OBTER_MINIMO_EMP_E_DEPTO("SELECT min(a.CODEMP) as CODEMP, min(B.CODDEP) as CODDEP FROM TFPEMP a LEFT JOIN TFPDEP b ON a.ATIVO = b.ATIVO WHERE a.ATIVO = 'S'");

        public final String sql;

        Query(final String sql) {
            this.sql = sql;
        }
    }
}
