/*
 * Oracle version of the integration provider: it inherits the shared logic from
 * IntegracaoProviderImpl and only supplies Oracle insert statements. Each statement is written as
 * INSERT ... SELECT ... FROM dual WHERE NOT EXISTS, so a row is inserted only when no matching row
 * exists already, and running the same batch twice adds nothing new. criaNovasVagas passes the job
 * list and its statement to the inherited buildBatchInsertQuery, while the two protected overrides
 * hand the application statements to the base class.
 */
package br.com.meldaria.pes.model.integracao.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.integracao.model.VagasIntegracao;

import java.util.List;

public class OracleProvider extends IntegracaoProviderImpl implements IntegracaoProvider {


	public OracleProvider(final JdbcWrapper jdbcWrapper) {
		super(jdbcWrapper);
	}

	@Override
	public void criaNovasVagas(List<VagasIntegracao> jobs) throws Exception {
		buildBatchInsertQuery(jobs, OQuery.INSERT_NEW_JOBS.sql);
	}

	/**
	 * Supplies the Oracle statement the base class uses to insert applications.
	 */
	@Override
	protected String createJobApplicationsQuery() {
		return OQuery.INSERT_JOB_APPLICATION.sql;
	}

	@Override
	protected String createInsertJobApplicationRequest() {
		return OQuery.INSERT_JOB_APPLICATION_REQUEST.sql;
	}

	private enum OQuery {
		/**
		 * A job is skipped when TFPINTVAGAS already has that CODVAGA for the same CODPARCEIRO; the
		 * check binds :CODVALIDATION, a name apart from :CODVAGA, so the job code has to be bound
		 * under both names.
		 */
		INSERT_NEW_JOBS(
				"INSERT INTO TFPINTVAGAS " +
						"(CODINTVAGAS, CODVAGA, NOME, DESCRICAO, CIDADEVAGA, UFVAGA, RESPONSABILIDADES, PREREQUISITOS, INFOADICIONAIS, " +
						" NUMVAGAS, CODDEPARTAMENTO, DEPARTAMENTO, STATUS, TIPOPUBLICACAO, DTCRIACAO, DTULTATUALIZACAO, CODPARCEIRO) " +
						" SELECT :CODINTVAGAS, :CODVAGA, :NOME, :DESCRICAO, :CIDADEVAGA, :UFVAGA, :RESPONSABILIDADES, :PREREQUISITOS, :INFOADICIONAIS, " +
						" :NUMVAGAS, :CODDEPARTAMENTO, :DEPARTAMENTO, :STATUS, :TIPOPUBLICACAO, :DTCRIACAO, :DTULTATUALIZACAO, :CODPARCEIRO" +
						" FROM dual " +
						" WHERE NOT EXISTS (SELECT 1 FROM TFPINTVAGAS WHERE CODVAGA = :CODVALIDATION AND CODPARCEIRO = :CODPARCEIRO) "),
		/**
		 * An application is skipped when an integration row (EINTEGRACAO = 'S') already exists for
		 * the same company, job and CPF, given through :EXIST1, :EXIST2 and :EXIST3.
		 */
		INSERT_JOB_APPLICATION(
				"INSERT INTO TFPREQADM(ID,CODEMP,CODDEP,NOMEFUNC,CPF,PIS,SEXO,ESTADOCIVIL,RACAFUNCIONARIO,NOMEMAE,CIDNASC,DTNASC,UFNASC,NUMEND,COMPLEMENTO, " +
						"\t\t\t\tCEP,TELEFONE,CELULAR,EMAIL, INFOCOTA, MEI, IMPACTO, DISPPEREXP, TRABOUTRAEMP, CODVAGA, EINTEGRACAO) " +
						"\t\t\t\tSELECT :ID, :CODEMP, :CODDEP, :NOMEFUNC, :CPF, :PIS, :SEXO, :ESTADOCIVIL, :RACAFUNCIONARIO, :NOMEMAE, :CIDNASC, " +
						"\t\t\t\t\t\t:DTNASC, :UFNASC, :NUMEND, :COMPLEMENTO, :CEP, :TELEFONE, :CELULAR, :EMAIL, :INFOCOTA, :MEI, :IMPACTO, " +
						"\t\t\t\t\t\t:DISPPEREXP, :TRABOUTRAEMP,:CODVAGA, :EINTEGRACAO FROM DUAL\t\t\t   " +
						"\tWHERE NOT EXISTS(SELECT 1 FROM TFPREQADM WHERE CODEMP = :EXIST1 AND CODVAGA = :EXIST2 AND CPF = :EXIST3 AND EINTEGRACAO = 'S')"),
		/**
		 * A request is skipped when an integration row already has the same ORIGEMID and CODEMP,
		 * bound as :ORIGEMIDEXIST and :CODEMPEXIST.
		 */
		INSERT_JOB_APPLICATION_REQUEST(" INSERT INTO TFPREQ (CODFUNC, CODEMP, OBSERVACAO, STATUS, PRIORIDADE, DTLIMITE, ORIGEMTIPO, ORIGEMID, DHALTER, CODUSU, IMPACTO, ID, EINTEGRACAO) "
				+ " SELECT :CODFUNC, :CODEMP, :OBSERVACAO, :STATUS, :PRIORIDADE, :DTLIMITE, :ORIGEMTIPO, :ORIGEMID, :DHALTER, :CODUSU, :IMPACTO, :ID, :EINTEGRACAO "
				+ " FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM TFPREQ WHERE EINTEGRACAO = 'S' AND ORIGEMID = :ORIGEMIDEXIST AND CODEMP = :CODEMPEXIST)");

		public final String sql;
		
		OQuery(final String sql) {
			this.sql = sql;
		}
	}
}
