/*
 * SQL Server version of the integration provider: it inherits the shared logic from
 * IntegracaoProviderImpl and only supplies SQL Server insert statements. These statements match
 * the Oracle ones except that they select without a FROM clause, as SQL Server allows. Each is an
 * INSERT ... SELECT ... WHERE NOT EXISTS, so a matching row already present stops the insert.
 * criaNovasVagas passes jobs to the inherited buildBatchInsertQuery.
 */
package br.com.meldaria.pes.model.integracao.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracao;

import java.util.List;

public class SQLServerProvider extends IntegracaoProviderImpl implements IntegracaoProvider {

	public SQLServerProvider(JdbcWrapper jdbcWrapper) {
		super(jdbcWrapper);
	}

	@Override
	public void criaNovasVagas(List<VagasIntegracao> jobs) throws Exception {
		buildBatchInsertQuery(jobs, SQLSQuery.INSERT_NEW_JOBS.sql);
	}

	/**
	 * Supplies the SQL Server statement the base class uses to insert applications.
	 */
	@Override
	protected String createJobApplicationsQuery() {
		return SQLSQuery.INSERT_JOB_APPLICATION.sql;
	}

	@Override
	protected String createInsertJobApplicationRequest() {
		return SQLSQuery.INSERT_JOB_APPLICATION_REQUEST.sql;
	}

	private enum SQLSQuery {
		/**
		 * A job is skipped when TFPINTVAGAS already has the same CODVAGA and CODPARCEIRO; unlike
		 * the Oracle statement, the check reuses :CODVAGA, so no :CODVALIDATION value is read.
		 */
		INSERT_NEW_JOBS(
				" INSERT INTO TFPINTVAGAS " +
						"(CODINTVAGAS, CODVAGA, NOME, DESCRICAO, CIDADEVAGA, UFVAGA, RESPONSABILIDADES, PREREQUISITOS, INFOADICIONAIS, " +
						" NUMVAGAS, CODDEPARTAMENTO, DEPARTAMENTO, STATUS, TIPOPUBLICACAO, DTCRIACAO, DTULTATUALIZACAO, CODPARCEIRO) " +
						" SELECT :CODINTVAGAS, :CODVAGA, :NOME, :DESCRICAO, :CIDADEVAGA, :UFVAGA, :RESPONSABILIDADES, :PREREQUISITOS, :INFOADICIONAIS, " +
						" :NUMVAGAS, :CODDEPARTAMENTO, :DEPARTAMENTO, :STATUS, :TIPOPUBLICACAO, :DTCRIACAO, :DTULTATUALIZACAO, :CODPARCEIRO " +
						" WHERE NOT EXISTS (SELECT 1 FROM TFPINTVAGAS WHERE CODVAGA = :CODVAGA AND CODPARCEIRO = :CODPARCEIRO) "),
		/**
		 * An application is skipped when an integration row already exists for the same company,
		 * job and CPF, bound as :EXIST1, :EXIST2 and :EXIST3.
		 */
		INSERT_JOB_APPLICATION(
				"INSERT INTO TFPREQADM (ID,CODEMP,CODDEP,NOMEFUNC,CPF,PIS,SEXO,ESTADOCIVIL,RACAFUNCIONARIO,NOMEMAE,CIDNASC,DTNASC,UFNASC,NUMEND,COMPLEMENTO, " +
						"\t\t\t\tCEP,TELEFONE,CELULAR,EMAIL, INFOCOTA, MEI, IMPACTO, DISPPEREXP, TRABOUTRAEMP, CODVAGA, EINTEGRACAO) " +
						"\t\t\t\tSELECT :ID, :CODEMP, :CODDEP, :NOMEFUNC, :CPF, :PIS, :SEXO, :ESTADOCIVIL, :RACAFUNCIONARIO, :NOMEMAE, :CIDNASC, " +
						"\t\t\t\t\t\t:DTNASC, :UFNASC, :NUMEND, :COMPLEMENTO, :CEP, :TELEFONE, :CELULAR, :EMAIL, :INFOCOTA, :MEI, :IMPACTO, " +
						"\t\t\t\t\t\t:DISPPEREXP, :TRABOUTRAEMP,:CODVAGA, :EINTEGRACAO " +
						"\t\t\t   \tWHERE NOT EXISTS(SELECT 1 FROM TFPREQADM WHERE CODEMP = :EXIST1 AND CODVAGA = :EXIST2 AND CPF = :EXIST3 AND EINTEGRACAO = 'S')"),
		/**
		 * A request is skipped when an integration row already has the same ORIGEMID and CODEMP.
		 */
		INSERT_JOB_APPLICATION_REQUEST(" INSERT INTO TFPREQ (CODFUNC, CODEMP, OBSERVACAO, STATUS, PRIORIDADE, DTLIMITE, ORIGEMTIPO, ORIGEMID, DHALTER, CODUSU, IMPACTO, ID, EINTEGRACAO) "
				+ " SELECT :CODFUNC, :CODEMP, :OBSERVACAO, :STATUS, :PRIORIDADE, :DTLIMITE, :ORIGEMTIPO, :ORIGEMID, :DHALTER, :CODUSU, :IMPACTO, :ID, :EINTEGRACAO "
				+ " WHERE NOT EXISTS(SELECT 1 FROM TFPREQ WHERE EINTEGRACAO = 'S' AND ORIGEMID = :ORIGEMIDEXIST AND CODEMP = :CODEMPEXIST)");

		public final String sql;
		
		SQLSQuery(final String sql) {
			this.sql = sql;
		}
	}
}
