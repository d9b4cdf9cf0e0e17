/*
 * Reads and writes admission requests (TFPREQADM, through SQL files), their dependents
 * (TFPREQADMDPD) and their deficiency types (TFPRDEF) with NativeSql on a JdbcWrapper supplied by
 * the caller. Writes are keyed by an admission ID. Reads of dependents and deficiencies instead
 * start from a TFPREQ row and follow its ORIGEMID column to that admission ID. getMaxCodigoOrigem
 * returns MAX(ID)+1 of TFPREQADM, the kind of value insertRequisicaoAdm binds as ID on insert.
 * Each method opens its own statement and releases it in a finally block, and none of them
 * commits. The dependent and deficiency save methods only insert; the matching delete methods
 * clear every row for an ID.
 */
package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.domain.RequisicoesAdmDTO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends Repository, whose closeStatements the read methods and getMaxCodigoOrigem use to release
 * the statement and the result set together.
 */
public class RequisicoesAdmRepository extends Repository {

    /**
     * Inserts when codReqAdm is null, using codOrig as the new ID; otherwise updates the row whose
     * ID is codOrig, the admission request of the requisition codReqAdm. Both SQL files must
     * accept the same named parameters, because one block binds them all.
     */
    public void insertRequisicaoAdm(JdbcWrapper jdbc, BigDecimal codReqAdm, RequisicoesAdmDTO reqAdmDto, BigDecimal codOrig) throws Exception {

        // Starts as null so the finally block can tell whether a statement was created before a
        // failure.
        NativeSql sql = null;

        try {

            // codReqAdm decides only which SQL file runs and which error code is raised. It is
            // never bound as a parameter itself.
            if (codReqAdm == null) {

                sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/insertRequisicaoAdm.sql");
                // Both branches bind ID to codOrig. On insert it becomes the new row's key, and on
                // update it selects the row to change.
                sql.setNamedParameter("ID", codOrig);

            } else {

                sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/updateRequisicaoAdm.sql");
                sql.setNamedParameter("ID", codOrig);
            }

            // From here on every parameter is shared by both files, so a column added to one file
            // needs a matching named parameter in the other.
            sql.setNamedParameter("CODEMP", reqAdmDto.getCodEmp());
            sql.setNamedParameter("CODDEP", reqAdmDto.getCodDep());
            sql.setNamedParameter("NOMEFUNC", reqAdmDto.getNomeFunc());
            // Dots and hyphens are removed, so "123.456.789-00" is stored as "12345678900". A null
            // CPF stays null.
            sql.setNamedParameter("CPF", reqAdmDto.getCpf() != null ? reqAdmDto.getCpf().replaceAll("[\\.\\-]", "") : null);
            sql.setNamedParameter("PIS", reqAdmDto.getPis());
            sql.setNamedParameter("DTCADPIS", reqAdmDto.getDtCadPIS());
            sql.setNamedParameter("SEXO", reqAdmDto.getSexo());
            sql.setNamedParameter("ESTADOCIVIL", reqAdmDto.getEstadoCivil());
            sql.setNamedParameter("NIVESC", reqAdmDto.getNivEsc());
            sql.setNamedParameter("RACAFUNCIONARIO", reqAdmDto.getRacaFuncionario());
            sql.setNamedParameter("NACIONALIDADE", reqAdmDto.getNacionalidade());
            sql.setNamedParameter("NOMEMAE", reqAdmDto.getNomeMae());
            sql.setNamedParameter("NOMEPAI", reqAdmDto.getNomePai());
            sql.setNamedParameter("CIDNASC", reqAdmDto.getCidNasc());
            sql.setNamedParameter("DTNASC", reqAdmDto.getDtNasc());
            sql.setNamedParameter("UFNASC", reqAdmDto.getUfNasc());
            sql.setNamedParameter("CODEND", reqAdmDto.getCodEnd());
            sql.setNamedParameter("NUMEND", reqAdmDto.getNumEnd());
            sql.setNamedParameter("COMPLEMENTO", reqAdmDto.getComplemento());
            sql.setNamedParameter("CODBAI", reqAdmDto.getCodBai());
            sql.setNamedParameter("CODCID", reqAdmDto.getCodCID());
            sql.setNamedParameter("CEP", reqAdmDto.getCep());
            sql.setNamedParameter("UFENDERECO", reqAdmDto.getUfEndereco());
            // Only parentheses and hyphens are removed, so "(11) 9999-0000" becomes "11 99990000"
            // with the space kept. The same rule is applied to CELULAR on the next line.
            sql.setNamedParameter("TELEFONE", reqAdmDto.getTelefone() == null ? null : reqAdmDto.getTelefone().replaceAll("[\\(\\-\\)]", ""));
            sql.setNamedParameter("CELULAR", reqAdmDto.getCelular() == null ? null : reqAdmDto.getCelular().replaceAll("[\\(\\-\\)]", ""));
            sql.setNamedParameter("EMAIL", reqAdmDto.getEmail());
            sql.setNamedParameter("NUMCPS", reqAdmDto.getNumCPS());
            sql.setNamedParameter("UFCPS", reqAdmDto.getUfCPS());
            sql.setNamedParameter("DTCPS", reqAdmDto.getDtCPS());
            sql.setNamedParameter("SERIECPS", reqAdmDto.getSerieCPS());
            // A missing value is stored as "N" rather than null.
            sql.setNamedParameter("CTPSDIGITAL", reqAdmDto.getCtpsDigital() == null ? "N" : reqAdmDto.getCtpsDigital());
            sql.setNamedParameter("IDENTIDADE", reqAdmDto.getIdentidade());
            sql.setNamedParameter("DTRG", reqAdmDto.getDtRG());
            sql.setNamedParameter("ORGAORG", reqAdmDto.getOrgaoRG());
            sql.setNamedParameter("COMPLEMENTORG", reqAdmDto.getComplementoRG());
            sql.setNamedParameter("UFRG", reqAdmDto.getUfRG());
            sql.setNamedParameter("NROCNH", reqAdmDto.getNroCNH());
            sql.setNamedParameter("PRIMEIRACNH", reqAdmDto.getPrimeiraCNH());
            sql.setNamedParameter("VENCIMENTOCNH", reqAdmDto.getVencimentoCNH());
            sql.setNamedParameter("CATEGORIACNH", reqAdmDto.getCategoriaCNH());
            sql.setNamedParameter("ORGAOCNH", reqAdmDto.getOrgaoCNH());
            sql.setNamedParameter("DTEXPCNH", reqAdmDto.getDtexpCNH());
            sql.setNamedParameter("UFCNH", reqAdmDto.getUfCNH());
            sql.setNamedParameter("RNE", reqAdmDto.getRne());
            sql.setNamedParameter("ORGAORNE", reqAdmDto.getOrgaoRNE());
            sql.setNamedParameter("DTEXPRNE", reqAdmDto.getDtexpRNE());
            sql.setNamedParameter("TITELEITORAL", reqAdmDto.getTiteEleitoral());
            sql.setNamedParameter("ZONAELEITORAL", reqAdmDto.getZonaEleitoral());
            sql.setNamedParameter("SECAOELEITORAL", reqAdmDto.getSecaoEleitoral());
            sql.setNamedParameter("NRORESERVISTA", reqAdmDto.getNroReservista());
            sql.setNamedParameter("NROPASSAPORTE", reqAdmDto.getNroPassaporte());
            sql.setNamedParameter("EMISSORPPORTE", reqAdmDto.getEmissorPporte());
            sql.setNamedParameter("UFPPORTE", reqAdmDto.getUfPporte());
            sql.setNamedParameter("DTEMIPPORTE", reqAdmDto.getDtemiPporte());
            sql.setNamedParameter("DTVALPPORTE", reqAdmDto.getDtvalPporte());
            // getBoolen turns the DTO's text flags into "S" or "N". The same conversion is used
            // for INFOCOTA, CASADOBR, FILHOSBR, CADINI, MEI, DISPPEREXP and TRABOUTRAEMP.
            sql.setNamedParameter("DEFICIENTEFISICO", getBoolen(reqAdmDto.getDeficienteFisico()));
            // Bound as the constant 0 whatever the DTO holds. The individual deficiency types are
            // stored as separate TFPRDEF rows by salvarDeficienciasReqAdm.
            sql.setNamedParameter("TIPDEFICIENCIA", 0);
            sql.setNamedParameter("OBSDEFICIENCIA", reqAdmDto.getObsDeficiencia());
            sql.setNamedParameter("INFOCOTA", getBoolen(reqAdmDto.getInfoCota()));
            sql.setNamedParameter("DTCHEGPAIS", reqAdmDto.getDtChegPais());
            sql.setNamedParameter("CASADOBR", getBoolen(reqAdmDto.getCasadoBR()));
            sql.setNamedParameter("FILHOSBR", getBoolen(reqAdmDto.getFilhosBR()));
            sql.setNamedParameter("CLASSTRABESTRANG", reqAdmDto.getClassTrabEstrang());
            sql.setNamedParameter("VINCULO", reqAdmDto.getVinculo());
            sql.setNamedParameter("DTADM", reqAdmDto.getDtAdm());
            sql.setNamedParameter("INDADMISSAO", reqAdmDto.getIndAdmissao());
            sql.setNamedParameter("REGIME", reqAdmDto.getRegime());
            sql.setNamedParameter("REGIMETRAB", reqAdmDto.getRegimeTrab());
            sql.setNamedParameter("REGIMEJOR", reqAdmDto.getRegimeJor());
            // PRIMEMPREGO receives tipoAdmissao as given, while NOVOEMPREGO below is derived from
            // the same field.
            sql.setNamedParameter("PRIMEMPREGO", reqAdmDto.getTipoAdmissao());
            // Compared case-insensitively: "O" or "o" gives "N", any other non-null value such as
            // "P" gives "S", and null stays null.
            sql.setNamedParameter("NOVOEMPREGO", reqAdmDto.getTipoAdmissao() == null ? null : "O".equals(reqAdmDto.getTipoAdmissao().toUpperCase()) ? "N" : "S");
            sql.setNamedParameter("DTOPTFGTS", reqAdmDto.getDtOptFgts());
            sql.setNamedParameter("OPTFGTS", reqAdmDto.getOptFgts());
            sql.setNamedParameter("CODSIND", reqAdmDto.getCodSind());
            sql.setNamedParameter("CADINI", getBoolen(reqAdmDto.getCadIni()));
            sql.setNamedParameter("CODCATEGESOCIAL", reqAdmDto.getCodCategEsocial());
            sql.setNamedParameter("CODCATEG", reqAdmDto.getCodCateg());
            sql.setNamedParameter("TIPSAL", reqAdmDto.getTipSal());
            sql.setNamedParameter("SALBASE", reqAdmDto.getSalBase());
            sql.setNamedParameter("REMUNBASE", reqAdmDto.getRemunBase());
            sql.setNamedParameter("HORASSEM", reqAdmDto.getHorasSem());
            sql.setNamedParameter("CODFUNCAO", reqAdmDto.getCodFuncao());
            sql.setNamedParameter("CODCARGO", reqAdmDto.getCodCargo());
            sql.setNamedParameter("MEI", getBoolen(reqAdmDto.getMei()));
            sql.setNamedParameter("DTTERMINO", reqAdmDto.getDtTermino());
            sql.setNamedParameter("CODPAIS", reqAdmDto.getCodPais());
            sql.setNamedParameter("OBSERVACAO", reqAdmDto.getObservacao());
            // A missing impact is stored as zero instead of null.
            sql.setNamedParameter("IMPACTO", reqAdmDto.getImpacto() == null? BigDecimal.ZERO : reqAdmDto.getImpacto());
            sql.setNamedParameter("ADICIONAIS", reqAdmDto.getAdicionais());
            sql.setNamedParameter("DTVENCEXP1", reqAdmDto.getDtVencexp1());
            sql.setNamedParameter("DTVENCEXP2", reqAdmDto.getDtVencexp2());
            sql.setNamedParameter("DISPPEREXP", getBoolen(reqAdmDto.getDispPerexp()));
            sql.setNamedParameter("PERCPERIC", reqAdmDto.getPercPeric());
            sql.setNamedParameter("PERCADIANTAMENTO", reqAdmDto.getPercAdiantamento());
            sql.setNamedParameter("PERCINSAL", reqAdmDto.getPercInsal());
            sql.setNamedParameter("CODCIDTRAB", reqAdmDto.getCodCidTrab());
            sql.setNamedParameter("CODGRUPOCTBZ", reqAdmDto.getCodGrupoCtbz());
            sql.setNamedParameter("CODADMFGTSII", reqAdmDto.getCodAdmFgtsii());
            sql.setNamedParameter("CODADMFGTS", reqAdmDto.getCodAdmFgts());
            sql.setNamedParameter("TRABOUTRAEMP", getBoolen(reqAdmDto.getTrabOutraEmp()));
            sql.setNamedParameter("CODCARGAHOR", reqAdmDto.getCodCargaHor());
            sql.setNamedParameter("TIPTAB", reqAdmDto.getTipTab());
            sql.setNamedParameter("OPCIONAIS", reqAdmDto.getOpcionais());

            // A single statement per call, so one request row is written or changed.
            sql.executeUpdate();

        } catch (Exception e) {
            // Every failure above lands here, including a NullPointerException from a null
            // reqAdmDto. It is reported as error PES_E00965 on insert or PES_E00966 on update,
            // matching the branch chosen at the top.
            e.printStackTrace();
            if (codReqAdm == null) {
                throw SKError.registry(TSLevel.ERROR, "PES_E00965", new IllegalStateException("Não foi possível criar a nova requisição de admissão"));
            } else {
                throw SKError.registry(TSLevel.ERROR, "PES_E00966", new IllegalStateException("Não foi possível atualizar a requisição de admissão"));
            }
        } finally {
            // Runs on success and on failure, so the statement is released even when the error is
            // rethrown.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Inserts one TFPREQADMDPD row for each element of dependentes, all tied to codReqAdm and
     * codEmp. The JSON keys read here are the same keys that getDataDependentesTFPREQADMDPD emits.
     * An empty array inserts nothing. Because SEQUENCIA restarts at 0 on every call, calling twice
     * for the same codReqAdm writes the same sequence numbers again, and deletarDependetesReqAdm
     * is the method here that removes the earlier rows.
     */
    public void salvarDependentesReqAdm(JdbcWrapper jdbc, JsonArray dependentes, BigDecimal codEmp, BigDecimal codReqAdm, String CPF_RESPONSAVEL) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // Lets the one prepared INSERT be executed once per dependent instead of being rebuilt
            // each time.
            sql.setReuseStatements(true);
            // Each column listed here has a same-named parameter in the VALUES clause below. Both
            // lists must be changed together.
            sql.appendSql("INSERT INTO TFPREQADMDPD (IDREQADM, CODEMPFUNCRESPONSAVEL, CPFFUNCRESPONSAVEL ");
            sql.appendSql(", SEQUENCIA, NOME, GRAUPARENT, DEPENDIRF, SALFAM, PENSIONISTA ");
            sql.appendSql(", DTNASC, DTLIMIRF, DTLIMSALFAM, PERCPENSAO, CONVENIO, IDADEESCOLAR, SEXO, NOMEMAE, PERCHOMOLOGNET ");
            sql.appendSql(", CPF, PERCHNETFGTS, ADOTIVO, VLRPENSAO,  INCTRAB, DNV, REPSALPENSIONISTA, PERCREPASSEPENSIONISTA, NACIONALIDADE, SEMATESTADO ");
            sql.appendSql(", CODCID, CARTORIO, NROREG, NROLIVROREG, NROFOLHAREG, DTINICDEPEND, DTFIMDEPEND, MOTIVOINICIO, MOTIVOFIM ");
            sql.appendSql(", TIPOPENSAO, CODPARC, CODFUNCPENS ");
            sql.appendSql(", AUXCRE, DTLIMAUXCRE, SEMATESTCRECHE )");

            sql.appendSql(" VALUES(");
            sql.appendSql(" :IDREQADM, :CODEMPFUNCRESPONSAVEL, :CPFFUNCRESPONSAVEL ");
            sql.appendSql(", :SEQUENCIA, :NOME, :GRAUPARENT, :DEPENDIRF, :SALFAM, :PENSIONISTA ");
            sql.appendSql(", :DTNASC, :DTLIMIRF, :DTLIMSALFAM,  :PERCPENSAO, :CONVENIO, :IDADEESCOLAR, :SEXO, :NOMEMAE, :PERCHOMOLOGNET ");
            sql.appendSql(", :CPF, :PERCHNETFGTS, :ADOTIVO, :VLRPENSAO, :INCTRAB, :DNV, :REPSALPENSIONISTA, :PERCREPASSEPENSIONISTA, :NACIONALIDADE, :SEMATESTADO ");
            sql.appendSql(", :CODCID, :CARTORIO, :NROREG, :NROLIVROREG, :NROFOLHAREG, :DTINICDEPEND, :DTFIMDEPEND, :MOTIVOINICIO, :MOTIVOFIM ");
            sql.appendSql(", :TIPOPENSAO, :CODPARC, :CODFUNCPENS ");
            sql.appendSql(", :AUXCRE, :DTLIMAUXCRE, :SEMATESTCRECHE )");

            // SEQUENCIA takes auxSeq directly. For four dependents the values are 0, 1, 2 and 3.
            int auxSeq = 0;
            BigDecimal sequencia = BigDecimal.ZERO;

            for (JsonElement dependente : dependentes) {

                // Clears the previous dependent's bindings so that no value carries over into the
                // next row.
                sql.cleanParameters();
                sql.setNamedParameter("IDREQADM", codReqAdm);
                // The responsible employee's company and the request ID are the same for every
                // dependent row of this call.
                sql.setNamedParameter("CODEMPFUNCRESPONSAVEL", codEmp);
                // The responsible person's CPF is stored without dots or hyphens.
                CPF_RESPONSAVEL = CPF_RESPONSAVEL.replace(".", "");
                CPF_RESPONSAVEL = CPF_RESPONSAVEL.replace("-", "");
                sql.setNamedParameter("CPFFUNCRESPONSAVEL", CPF_RESPONSAVEL);
                JsonObject dpd = dependente.getAsJsonObject();
                // auxSeq is used before it is incremented at the end of the loop, so the first
                // dependent gets 0.
                sequencia = new BigDecimal(auxSeq);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("NOME", JsonUtils.getString(dpd, "name"));
                sql.setNamedParameter("GRAUPARENT", JsonUtils.getBigDecimal(dpd, "grauParent"));
                // Each boolean JSON field is stored as "S" or "N". The pattern repeats for SALFAM,
                // PENSIONISTA, CONVENIO, IDADEESCOLAR, ADOTIVO, INCTRAB, REPSALPENSIONISTA,
                // SEMATESTADO, AUXCRE and SEMATESTCRECHE.
                sql.setNamedParameter("DEPENDIRF", JsonUtils.getBoolean(dpd, "isDependIRF") ? "S" : "N");
                sql.setNamedParameter("SALFAM", JsonUtils.getBoolean(dpd, "isSalFam") ? "S" : "N");
                sql.setNamedParameter("PENSIONISTA", JsonUtils.getBoolean(dpd, "PENSIONISTA") ? "S" : "N");
                sql.setNamedParameter("DTNASC", JsonUtils.getTimestamp(dpd, "dtNasc"));
                sql.setNamedParameter("DTLIMIRF", JsonUtils.getTimestamp(dpd, "dtLimitIRF"));
                sql.setNamedParameter("DTLIMSALFAM", JsonUtils.getTimestamp(dpd, "dtLimitSalFam"));
                sql.setNamedParameter("PERCPENSAO", JsonUtils.getBigDecimal(dpd, "percPensao"));
                sql.setNamedParameter("CONVENIO", JsonUtils.getBoolean(dpd, "isConvenio") ? "S" : "N");
                sql.setNamedParameter("IDADEESCOLAR", JsonUtils.getBoolean(dpd, "idadeEscolar") ? "S" : "N");
                sql.setNamedParameter("SEXO", JsonUtils.getString(dpd, "sexo"));
                sql.setNamedParameter("NOMEMAE", JsonUtils.getString(dpd, "nomeMae"));
                sql.setNamedParameter("PERCHOMOLOGNET", JsonUtils.getBigDecimal(dpd, "percentHomologNet"));
                // The dependent's CPF is only cleaned when the key is present and not JSON null.
                // Otherwise SQL NULL is bound, so "123.456.789-00" becomes "12345678900" while an
                // absent CPF stays empty.
                if (dpd.has("cpf") && !dpd.get("cpf").isJsonNull()) {
                    String cpf = JsonUtils.getString(dpd, "cpf");
                    cpf = cpf.replace(".", "");
                    cpf = cpf.replace("-", "");
                    sql.setNamedParameter("CPF", cpf);
                } else {
                    sql.setNamedParameter("CPF", null);
                }
                sql.setNamedParameter("PERCHNETFGTS", JsonUtils.getBigDecimal(dpd, "percentHomologNetFGTS"));
                sql.setNamedParameter("ADOTIVO", JsonUtils.getBoolean(dpd, "adotivo") ? "S" : "N");
                sql.setNamedParameter("VLRPENSAO", JsonUtils.getBigDecimal(dpd, "vlrPensao"));
                sql.setNamedParameter("INCTRAB", JsonUtils.getBoolean(dpd, "incapazTrab") ? "S" : "N");
                sql.setNamedParameter("DNV", JsonUtils.getString(dpd, "decnascvivo"));
                sql.setNamedParameter("REPSALPENSIONISTA", JsonUtils.getBoolean(dpd, "repasseSalFam") ? "S" : "N");
                sql.setNamedParameter("PERCREPASSEPENSIONISTA", JsonUtils.getBigDecimal(dpd, "percentRepasse"));
                sql.setNamedParameter("NACIONALIDADE", JsonUtils.getBigDecimal(dpd, "depNacionalidade"));
                sql.setNamedParameter("SEMATESTADO", JsonUtils.getBoolean(dpd, "semAtestado") ? "S" : "N");
                sql.setNamedParameter("CODCID", JsonUtils.getBigDecimal(dpd, "CODCID"));
                sql.setNamedParameter("CARTORIO", JsonUtils.getString(dpd, "CARTORIO"));
                sql.setNamedParameter("NROREG", JsonUtils.getString(dpd, "NROREG"));
                sql.setNamedParameter("NROLIVROREG", JsonUtils.getString(dpd, "NROLIVROREG"));
                sql.setNamedParameter("NROFOLHAREG", JsonUtils.getBigDecimal(dpd, "NROFOLHAREG"));
                sql.setNamedParameter("DTINICDEPEND", JsonUtils.getTimestamp(dpd, "DTINICDEPEND"));
                sql.setNamedParameter("DTFIMDEPEND", JsonUtils.getTimestamp(dpd, "DTFIMDEPEND"));
                sql.setNamedParameter("MOTIVOINICIO", JsonUtils.getBigDecimal(dpd, "MOTIVOINICIO"));
                sql.setNamedParameter("MOTIVOFIM", JsonUtils.getBigDecimal(dpd, "MOTIVOFIM"));
                // Parameters are matched by name, so this binding order need not follow the column
                // order of the INSERT.
                sql.setNamedParameter("CODFUNCPENS", JsonUtils.getBigDecimal(dpd, "codFuncPens"));
                sql.setNamedParameter("TIPOPENSAO", JsonUtils.getString(dpd, "TIPOPENSAO"));
                sql.setNamedParameter("CODPARC", JsonUtils.getBigDecimal(dpd, "CODPARC"));
                sql.setNamedParameter("AUXCRE", JsonUtils.getBoolean(dpd, "ISAUXCRE") ? "S" : "N");
                sql.setNamedParameter("DTLIMAUXCRE", JsonUtils.getTimestamp(dpd, "DTLIMAUXCRE"));
                sql.setNamedParameter("SEMATESTCRECHE", JsonUtils.getBoolean(dpd, "SEMATESTCRECHE") ? "S" : "N");

                // Each dependent is written as soon as it is bound. If a later element fails, the
                // earlier rows stay in place unless the caller rolls back.
                sql.executeUpdate();
                // Incremented only after a successful insert, so the sequence numbers have no
                // gaps.
                auxSeq++;
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged. The finally block still releases the statement.
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
        }
    }

    /**
     * Deletes every dependent of the admission request codReqAdm.
     */
    public void deletarDependetesReqAdm(JdbcWrapper jdbc, BigDecimal codReqAdm) throws Exception {
        // Removes all dependent rows for the request in one statement. If no row matches, nothing
        // is deleted and no error is raised.
        NativeSql sqlDpd = null;
        try {
            sqlDpd = new NativeSql(jdbc);
            sqlDpd.appendSql("DELETE FROM TFPREQADMDPD WHERE IDREQADM = :IDREQADM");
            sqlDpd.setNamedParameter("IDREQADM", codReqAdm);
            sqlDpd.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sqlDpd != null) {
                NativeSql.releaseResources(sqlDpd);
            }
        }
    }

    /**
     * Inserts one TFPRDEF row per deficiency type, reusing one prepared statement. An empty
     * collection inserts nothing. Repeated values are inserted as often as they appear, because
     * the method does not remove duplicates.
     */
    public void salvarDeficienciasReqAdm(JdbcWrapper jdbc, Collection<BigDecimal> tiposDeficiencias, BigDecimal codReqAdm) throws Exception {
        NativeSql sql = null;
        try {

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPRDEF (IDREQADM, TIPODEFICIENCIA)");
            sql.appendSql(" VALUES(:IDREQADM, :TIPODEFICIENCIA)");

            for (BigDecimal deficiencia : tiposDeficiencias) {
                // Clears the previous type's binding before the next row.
                sql.cleanParameters();
                sql.setNamedParameter("IDREQADM", codReqAdm);
                sql.setNamedParameter("TIPODEFICIENCIA", deficiencia);

                sql.executeUpdate();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
        }
    }

    /**
     * Deletes every TFPRDEF row for the request. If no row matches, nothing is deleted and no
     * error is raised.
     */
    public void deletarDeficienciasReqAdm(JdbcWrapper jdbc, BigDecimal codReqAdm) throws Exception {
        NativeSql sqlDef = null;
        try {
            sqlDef = new NativeSql(jdbc);
            sqlDef.appendSql("DELETE FROM TFPRDEF WHERE IDREQADM = :IDREQADM");
            sqlDef.setNamedParameter("IDREQADM", codReqAdm);
            sqlDef.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sqlDef != null) {
                NativeSql.releaseResources(sqlDef);
            }
        }
    }

    /**
     * Looks up the ORIGEMID of the TFPREQ row whose ID is codReq. Returns null when no row exists
     * or when that column is null.
     */
    public BigDecimal getCodReqAdm(BigDecimal codReq, JdbcWrapper jdbc) throws Exception {

        BigDecimal codReqAdm = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID");
            sql.setNamedParameter("ID", codReq);

            res = sql.executeQuery();

            // Only the first row is read. The statement has no ORDER BY, so with several matches
            // the row returned depends on the database.
            if (res.next()) {
                codReqAdm = res.getBigDecimal("ORIGEMID");
            }

        } catch (Exception e) {
            throw e;
        } finally {
            this.closeStatements(sql, res);
        }

        return codReqAdm;
    }

    /**
     * Returns one JSON object per dependent of the admission request linked to TFPREQ row reqID.
     * The result is an empty array when there are none. Property names match the keys read by
     * salvarDependentesReqAdm, plus a few extra view-only ones.
     */
    public JsonArray getDataDependentesTFPREQADMDPD(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {

        JsonArray data = new JsonArray();
        JsonObject dpd = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);
            // The path is TFPREQ.ID to TFPREQ.ORIGEMID, then to TFPREQADM.ID, then to
            // TFPREQADMDPD.IDREQADM. reqID is therefore a TFPREQ ID, not an admission ID.
            sql.appendSql("SELECT * FROM TFPREQADMDPD ADMDPD");
            sql.appendSql(" INNER JOIN TFPREQADM ADM ON ADM.ID = ADMDPD.IDREQADM");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = ADM.ID");
            sql.appendSql(" WHERE REQ.ID = :ID");

            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            while (res.next()) {

                dpd = new JsonObject();
                // Optional dates are checked for null before formatting, so a missing date is
                // emitted as JSON null.
                String dtLimitIrf = res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
                String dtLimitSalFam = res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));

                dpd.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
                dpd.addProperty("cpf", res.getString("CPF"));
                dpd.addProperty("grauParent", res.getBigDecimal("GRAUPARENT"));
                dpd.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
                dpd.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
                dpd.addProperty("sexo", res.getString("SEXO"));
                // Several flags are emitted twice under two keys with the raw "S"/"N" text, for
                // example DEPENDIRF as both dependIRF and isDependIRF.
                dpd.addProperty("dependIRF", res.getString("DEPENDIRF"));
                dpd.addProperty("isDependIRF", res.getString("DEPENDIRF"));
                dpd.addProperty("nomeMae", res.getString("NOMEMAE"));
                dpd.addProperty("convenio", res.getString("CONVENIO"));
                dpd.addProperty("isConvenio", res.getString("CONVENIO"));
                dpd.addProperty("salFam", res.getString("SALFAM"));
                dpd.addProperty("isSalFam", res.getString("SALFAM"));
                dpd.addProperty("pensionista", res.getString("PENSIONISTA"));
                dpd.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));
                // Unlike the plain pensionista key, this one is a real boolean: true only when the
                // column holds "S".
                dpd.addProperty("pensionistaType", "S".equals(res.getString("PENSIONISTA")));
                // ResultSet.getFloat returns 0 for SQL NULL, so a missing percentage or pension
                // value is emitted as 0.0 rather than null. getInt behaves the same way for
                // NACIONALIDADE below.
                dpd.addProperty("percPensao", res.getFloat("PERCPENSAO"));
                dpd.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
                dpd.addProperty("semAtestado", res.getString("SEMATESTADO"));
                dpd.addProperty("dtLimitIRF", dtLimitIrf);
                dpd.addProperty("dtLimitSalFam", dtLimitSalFam);
                dpd.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
                // enabled is true when either flag is "S". For example, SALFAM "N" with DEPENDIRF
                // "S" gives true, and "N" with "N" gives false.
                boolean salFam = res.getString("SALFAM").equals("S");
                boolean dpdIRF = res.getString("DEPENDIRF").equals("S");
                dpd.addProperty("enabled", salFam || dpdIRF);
                dpd.addProperty("incapazTrab", res.getString("INCTRAB"));
                dpd.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
                dpd.addProperty("adotivo", res.getString("ADOTIVO"));
                dpd.addProperty("decnascvivo", res.getString("DNV"));
                dpd.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
                dpd.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
                dpd.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
                dpd.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
                dpd.addProperty("codFuncPens", res.getBigDecimal("CODFUNCPENS"));
                dpd.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
                dpd.addProperty("CODCID", res.getBigDecimal("CODCID"));
                dpd.addProperty("NROREG", res.getString("NROREG"));
                dpd.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
                dpd.addProperty("NROFOLHAREG", res.getBigDecimal("NROFOLHAREG"));
                dpd.addProperty("MOTIVOINICIO", res.getBigDecimal("MOTIVOINICIO"));
                dpd.addProperty("MOTIVOFIM", res.getBigDecimal("MOTIVOFIM"));
                dpd.addProperty("DTINICDEPEND", res.getDate("DTINICDEPEND") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTINICDEPEND")));
                dpd.addProperty("DTFIMDEPEND", res.getDate("DTFIMDEPEND") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTFIMDEPEND")));
                dpd.addProperty("CARTORIO", res.getString("CARTORIO"));
                dpd.addProperty("TIPOPENSAO", res.getString("TIPOPENSAO"));
                // The AUXCRE column is emitted under ISAUXCRE, the key salvarDependentesReqAdm
                // reads back.
                dpd.addProperty("ISAUXCRE", res.getString("AUXCRE"));
                dpd.addProperty("DTLIMAUXCRE", res.getDate("DTLIMAUXCRE") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMAUXCRE")));
                dpd.addProperty("SEMATESTCRECHE", res.getString("SEMATESTCRECHE"));

                data.add(dpd);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            this.closeStatements(sql, res);
        }

        return data;
    }

    /**
     * Returns the deficiency types stored for the admission request linked to TFPREQ row reqID,
     * read as strings. The list is empty when there are none.
     */
    public List<String> getDataDeficienciasTFPRDEF(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {

        ResultSet res = null;
        NativeSql sql = null;
        List<String> deficiencias = new ArrayList<>();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT TIPODEFICIENCIA FROM TFPRDEF ");
            // The subquery turns the TFPREQ ID into its ORIGEMID. When no TFPREQ row matches, or
            // its ORIGEMID is null, the comparison matches nothing and the list stays empty.
            sql.appendSql(" WHERE IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID) ");
            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            while (res.next()) {
                deficiencias.add(res.getString("TIPODEFICIENCIA"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            this.closeStatements(sql, res);
        }

        return deficiencias;
    }

    /**
     * Computes the next TFPREQADM key as the current maximum ID plus one.
     */
    public BigDecimal getMaxCodigoOrigem(JdbcWrapper jdbc, RequisicoesAdmRepository repository, BigDecimal codOrig) {

        NativeSql sql = null;
        ResultSet res = null;

        try {
            codOrig = BigDecimal.ZERO;
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQADM");

            res = sql.executeQuery();

            // An aggregate query returns one row even on an empty table, with MAX as SQL NULL.
            if (res.next()) {

                codOrig = res.getBigDecimal("MAX");

                // An empty table has a null MAX, which is treated as 0 so that the first key
                // becomes 1.
                if (codOrig == null) {
                    codOrig = BigDecimal.ZERO;
                }
            }

            // For example, with a highest ID of 41 this returns 42.
            codOrig = codOrig.add(BigDecimal.ONE);

        } catch (Exception e) {
            e.printStackTrace();
            // Any query failure is reported as error PES_E00964.
            throw SKError.registry(TSLevel.ERROR, "PES_E00964", new IllegalStateException("Não possível criar uma chave primária para nova requisição"));
        } finally {
            this.closeStatements(sql, res);
        }

        return codOrig;
    }

    /**
     * Maps a text flag to "S" or "N" for the request columns.
     */
    private String getBoolen(String val) {

        if (val == null) {
            return "N";
        }
        // Compared case-insensitively, so "true", "TRUE" and "True" give "S". Null and any other
        // text, including "S" or "1", give "N".
        return "true".equals(val.toLowerCase()) ? "S" : "N";
    }
}
