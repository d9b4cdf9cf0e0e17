/*
 * Runs a fixed series of data-quality checks against payroll tables and turns each check that
 * finds rows into one warning on the DP timeline. atualizaAvisos first asks primeiraChamada
 * whether a TFPDPT entry of type 'S' was created today, and runs the checks one after another only
 * when there is none. Every check builds one native query with NativeSql, branching on
 * jdbc.isOracle() where Oracle and SQL Server syntax differ. If the query returns rows, the check
 * renders all of them into one HTML list, escaping each value through escapeHtml. It then hands a
 * single TimelineItem to a fresh DPManager through addToTimeline.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;

/**
 * Holds no fields, so every call works from the database state alone. Each check opens and
 * releases its own NativeSql, and the only outside input is the JdbcWrapper passed down from
 * atualizaAvisos.
 */
public class AvisoseSocialHelper {

    /**
     * Entry point. A check that finds no rows adds nothing, so one run adds anywhere from zero to
     * seventeen items, at most one per check. The checks do not read each other's results; their
     * order only decides the order in which items reach DPManager.addToTimeline.
     */
    public void atualizaAvisos(JdbcWrapper jdbc) {

        try {

            // The gate is evaluated before any check. If primeiraChamada throws, for example on a
            // failed query, the outer catch prints the error and no check runs at all.
            if (primeiraChamada(jdbc)) {
                // Each check has its own try so that one failure is printed and the next check
                // still runs. Most errors are already caught inside the checks. What reaches these
                // catches are errors from building the query, which happens before the check's own
                // try, and errors from releasing the statement or closing the result set in the
                // check's finally block.
                try {
                    getEnderecosSemLogradouro(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getCidadesSemMunicipio(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getDependentesIRRFSemCPF(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getCPFDependenteInvalido(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getCPFFuncionarioEmBranco(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioNacionalidadeNaoInformada(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioPaisNascimentoInvalido(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioUFCNH(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioCarteiraProfissional(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioUFCNHInvalida(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioMatriculaNaoInformada(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioRegimeJornadaNaoPreenchido(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioNivelInstrucaoNaoPreenchido(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioSemDeficienciaPreenchida(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The event check is the only one that looks at event configuration. The others
                // look at employee, dependent, address, city or payroll base rows.
                try {
                    getEventoConfiguradoBaseLiquidoENaoCompoeeSocial(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The last two checks share the same nested receipt lookup on TFPS2200. The second
                // also repeats that lookup against TFPS2300 and filters on a different employee
                // condition.
                try {
                    getFuncionarioCalculoFolhaRealizadoEAusenciaS2200(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    getFuncionarioAusenciaMarcacaoEnvioeSocial(jdbc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Reached only by a failure outside the per-check blocks, which can only be the
            // primeiraChamada call, since every check call has its own catch. The method never
            // rethrows, so the caller gets no signal that anything failed.
            e.printStackTrace();

        }
    }

    /**
     * Lists address records that have no CODLOGRADOURO. No rows means no timeline item. One or
     * more rows become a single item whose description lists each row as code - name. Every check
     * below follows the same sequence of build, execute, render and publish; only the SQL, the
     * heading text and the shown columns change.
     */
    private void getEnderecosSemLogradouro(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT CODEND AS COD, ");
        sql.appendSql("NOMEEND AS NOME, ");
        sql.appendSql("'Cadastro de endereço sem logradouro' AS ERRO ");
        sql.appendSql("FROM TSIEND ");
        sql.appendSql("WHERE CODLOGRADOURO IS NULL ");
        // Rows with a code of zero or below are left out, so only positive codes can appear.
        // Ordering by column 1 lists them by ascending code.
        sql.appendSql("AND CODEND > 0 ");
        sql.appendSql("ORDER BY 1 ");

        try {

            // If executeQuery throws, rs stays null. The catch below prints the error, and the
            // finally block then skips the close.
            rs = sql.executeQuery();

            // The first next() both tests for an empty result and moves onto row one. That is why
            // the loop below is a do-while: a plain while would call next() again and drop the
            // first row.
            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) endereço(s) não possuem logradouro: ");

                do {
                    // Each row becomes a bold blue span followed by a horizontal rule, so three
                    // rows give three span-plus-rule blocks after the heading sentence. Only the
                    // database values are escaped; the fixed tags stay as markup.
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("COD")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOME")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                // The asterisks are part of the title string itself. They are stored on the item
                // unchanged, and nothing in this class interprets them.
                titulo = "Cadastro de endereço *sem logradouro*";

                // The item carries both the string type "S" and the AvisoseSocial enum value, and
                // its id is 0 in every check. The same "S" is the TIPO value that primeiraChamada
                // looks for in TFPDPT.
                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                // Called at most once per check, and only after the whole result has been read, so
                // a published warning lists every returned row.
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;
            }


        } catch (Exception e) {
            // Query and rendering errors end here. The stack trace is printed and the method
            // returns normally, so atualizaAvisos moves on to the next check with no item added
            // for this one.
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths. The statement is released first and the
            // result set is closed afterwards. An exception from either leaves the method, because
            // it is outside the catch above, and lands in the per-check catch in atualizaAvisos.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists cities that have no CODMUNFIS, limited to cities that some employee record uses,
     * either as CODCID or as CIDNASC. There is no ORDER BY, so row order is whatever the database
     * returns.
     */
    private void getCidadesSemMunicipio(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT CODCID AS COD, ");
        sql.appendSql("NOMECID AS NOME, ");
        sql.appendSql("'Cidades sem municipio fiscal' as ERRO ");
        sql.appendSql("FROM TSICID CID ");
        sql.appendSql("WHERE CODMUNFIS IS NULL ");
        // UNION merges the two city columns of TFPFUN and removes duplicates, so a city used by
        // many employees is still listed once. A null in that list never matches; it only leaves
        // non-matching cities excluded.
        sql.appendSql("AND CODCID IN (SELECT CODCID FROM TFPFUN UNION SELECT CIDNASC FROM TFPFUN) ");
        // Code zero is kept out explicitly, even when employees reference it.
        sql.appendSql("AND CODCID <> 0 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que a(s) seguinte(s) cidade(s) não possuem município fiscal: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("COD")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOME")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Cidades *sem municipio fiscal*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists dependents with DEPENDIRF = 'S' that have no CPF or carry the fixed birth-date
     * literal, filtered by an age computed in the database. Dependents are joined to their
     * employee, and the employee to its company and department. A dependent whose employee lacks a
     * matching company or department row is therefore not shown.
     */
    private void getDependentesIRRFSemCPF(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("DPD.NOMEDEPEND, ");
        sql.appendSql("'Dependente de IRRF sem CPF' as ERRO ");
        sql.appendSql("FROM TFPDPD DPD, TFPFUN FUN,  TSIEMP  EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.CODEMP = DPD.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODFUNC = DPD.CODFUNC ");
        // The empty-string test only has an effect on SQL Server, because on Oracle an empty
        // string is already null. The outer parentheses keep the OR group together, so the AND
        // filters that follow apply to every alternative.
        sql.appendSql("AND ((DPD.CPF IS NULL OR DPD.CPF = '') OR (DPD.DTNASC = '01/01/1900')) ");
        sql.appendSql("AND DPD.DEPENDIRF= 'S' ");
        if (jdbc.isOracle()) {
            // Worked example of the age threshold, assuming SNK_DATE_DIFF yields whole days and
            // SNK_TRUNC with 0 drops the fraction. 3000 days / 365.25 = 8.21, which truncates to
            // 8, so the row is kept. 2900 days / 365.25 = 7.94, which truncates to 7, so the row
            // is excluded.
            sql.appendSql("AND SNK_TRUNC(SNK_TRUNC(SNK_DATE_DIFF(SYSDATE, DPD.DTNASC), 0) / 365.25, 0) >= 8 ");
        } else {
            // This is the same age rule as the Oracle branch, using the functions in the meldaria
            // schema and the current timestamp with offset. Both branches must keep the same
            // threshold of 8 so the two databases report the same dependents.
            sql.appendSql("AND meldaria.SNK_TRUNC(meldaria.SNK_TRUNC(meldaria.SNK_DATE_DIFF(SYSDATETIMEOFFSET() , DPD.DTNASC), 0) / 365.25, 0) >= 8 ");
        }
        // These three filters recur across the employee checks: SITESOCIAL must be set, SITUACAO
        // must be outside the listed pair, and VINCULO must differ from the listed value. A null
        // SITUACAO or VINCULO also drops the row, since NOT IN and <> give unknown on null.
        sql.appendSql("AND FUN.SITESOCIAL IS NOT NULL ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        // The ordinals refer to the select list: company code, department code, department
        // description, then employee code.
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");


        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) dependente(s) de IRRF não possuem CPF: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEDEPEND")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Dependente de IRRF *sem CPF*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists dependents whose CPF is present but not exactly 11 characters long, among dependents
     * with DEPENDIRF, SALFAM or INCTRAB set to 'S'. Unlike the previous check, no age or
     * SITESOCIAL condition applies, and the query has no ORDER BY.
     */
    private void getCPFDependenteInvalido(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("DPD.NOMEDEPEND, ");
        sql.appendSql("'CPF do dependente inválido, tamanho menor que 11 caracteres' as ERRO ");
        sql.appendSql("FROM TFPDPD DPD, TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.CODEMP = DPD.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODFUNC = DPD.CODFUNC ");
        sql.appendSql("AND DPD.CPF IS NOT NULL ");
        if (jdbc.isOracle()) {
            // Oracle uses LENGTH and SQL Server uses LEN, and they differ on trailing spaces,
            // which LEN ignores. Ten digits plus a trailing space count 11 on Oracle, so the row
            // is not listed, but 10 on SQL Server, so it is listed. The <> test also catches
            // longer values, such as 12 characters.
            sql.appendSql("AND LENGTH(DPD.CPF) <> 11 ");
        } else {
            sql.appendSql("AND len(DPD.CPF) <> 11 ");
        }
        // A dependent is checked when any one of the three flags is 'S'. The parentheses stop the
        // OR from absorbing the employee filters around it.
        sql.appendSql("AND (DPD.DEPENDIRF= 'S' OR DPD.SALFAM = 'S' OR DPD.INCTRAB = 'S') ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que a(s) seguinte(s) dependente(s) possuem CPF com menos de 11 caracteres: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEDEPEND")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Dependentes com *CPF inválido*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose own CPF is missing or blank, limited to the listed SITESOCIAL codes.
     * The company name comes from VGF_EVENTO_EMPREGADOR rather than TSIEMP. It is aliased to
     * RAZAOSOCIAL so the rendering loop reads the same column names as the other checks.
     */
    private void getCPFFuncionarioEmBranco(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("VEMP.NMRAZAO as RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("FUN.CPF, ");
        // A single-space NOMEDEPEND keeps the row layout of the dependent checks, so each rendered
        // line ends with a dash followed by a blank.
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'CPF funcionário em brancos' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TFPDEP DEP, VGF_EVENTO_EMPREGADOR VEMP ");
        sql.appendSql("WHERE FUN.CODEMP = VEMP.CODEMP ");
        sql.appendSql("AND FUN.SITESOCIAL in ('O', '5', '6', 'T', 'S') ");
        // The trim calls catch values made only of spaces. On Oracle a trimmed blank becomes null
        // and is caught by the IS NULL test. On SQL Server it becomes an empty string and is
        // caught by the equality test. One condition therefore serves both databases without a
        // branch.
        sql.appendSql("AND ((CPF IS NULL) OR (LTRIM(RTRIM(CPF)) IS NULL) OR (LTRIM(RTRIM(CPF)) = '') OR (CPF = '00000000000')) ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");


        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que a(s) seguinte(s) dependente(s) possuem CPF em branco: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEDEPEND")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Dependentes com *CPF em branco*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose CODPAISNAC is missing or differs from the value in the query, among
     * employees that pass the shared filters.
     */
    private void getFuncionarioNacionalidadeNaoInformada(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com nacionalidade não brasileira ou não informada' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        // The explicit IS NULL is needed because a null CODPAISNAC makes the <> comparison
        // unknown. Without it, exactly the employees with no value would be dropped.
        sql.appendSql("WHERE (FUN.CODPAISNAC IS NULL OR FUN.CODPAISNAC <> 55) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("and FUN.SITESOCIAL IS NOT NULL ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) estão com nacionalidade não brasileira ou não informada: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEDEPEND")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *nacionalidade não brasileira ou não informada*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose birth country, derived from their birth city, is missing or differs
     * from the compared value. A scalar subquery inside a derived table looks up the country for
     * each employee. The outer query then joins company and department and applies the comparison.
     */
    private void getFuncionarioPaisNascimentoInvalido(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("DEP.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("'Funcionário com país de nascimento não informado ou inválido' as ERRO ");
        sql.appendSql("FROM (SELECT CODEMP, CODFUNC, NOMEFUNC, CODDEP, ");

        if (jdbc.isOracle()) {
            // Only the first three characters of CODPAISFIS are kept: 12345 becomes '123', and a
            // value of three digits or fewer is kept whole. The function name is the only
            // difference between the branches.
            sql.appendSql("\t\t\t(SELECT SUBSTR(CAST (CODPAISFIS AS VARCHAR(10)),1,3) ");
        } else {
            sql.appendSql("\t\t\t(SELECT SUBSTRING(CAST (CODPAISFIS AS VARCHAR(10)),1,3) ");
        }
        sql.appendSql("\t\t\t\tFROM TSIPAI PAI, TSIUFS UFS, TSICID CID ");
        sql.appendSql("\t\t\t\tWHERE UFS.CODUF = CID.UF ");
        // The lookup chains from birth city to state to country: CIDNASC picks the city, the
        // city's UF picks the state row, and the state's CODPAIS picks the country. If any link is
        // missing, the subquery returns no row, PAISNASCTONASCIMENTO is null, and the employee is
        // listed.
        sql.appendSql("\t\t\t\tAND CID.CODCID = FUNC.CIDNASC ");
        sql.appendSql("\t\t\t\tAND PAI.CODPAIS = UFS.CODPAIS ");
        sql.appendSql("\t\t\t\t)  AS PAISNASCTONASCIMENTO ");
        sql.appendSql("\t\t\tFROM TFPFUN FUNC ");
        // The shared employee filters are applied inside the derived table, before the derived
        // country is compared outside.
        sql.appendSql("\t\t\tWHERE SITESOCIAL is not null AND SITUACAO NOT IN (0,8) AND FUNC.VINCULO <> 99 ");
        sql.appendSql(") FUN ,  TSIEMP EMP, TFPDEP DEP ");
        // The three-character string is compared with a numeric literal, and the database performs
        // the conversion. Null needs its own test here for the same reason as in the nationality
        // check.
        sql.appendSql("WHERE (FUN.PAISNASCTONASCIMENTO IS NULL OR FUN.PAISNASCTONASCIMENTO <> 105) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) estão com país de nascimento não informado ou inválido: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *país de nascimento não informado ou inválido*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees that have a NUMCPS but a null UFCPS, the pair the warning text calls the
     * carteira profissional.
     */
    private void getFuncionarioUFCNH(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário não possui UF para carteira profissional' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.UFCPS IS NULL ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.NUMCPS IS NOT NULL ");
        sql.appendSql("AND FUN.SITESOCIAL IS NOT NULL ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) não possuem UF para carteira profissional: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário *não possui UF para carteira profissional*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;


            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose SERIECPS is longer than five characters. A null SERIECPS gives a null
     * length, so it is never listed.
     */
    private void getFuncionarioCarteiraProfissional(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com série da carteira profissional inválida' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");

        if (jdbc.isOracle()) {
            // Example: 'ABC12' has 5 characters and passes, while 'ABC123' has 6 and is listed. As
            // in the CPF check, SQL Server LEN ignores trailing spaces and Oracle LENGTH counts
            // them.
            sql.appendSql("WHERE LENGTH(FUN.SERIECPS)  > 5 ");
        } else {
            sql.appendSql("WHERE LEN(FUN.SERIECPS)  > 5 ");
        }

        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITESOCIAL is not null ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem série da carteira profissional inválida: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *série da carteira profissional inválida*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees that have a non-blank NROCNH but a null UFCNH, among employees passing the
     * shared filters.
     */
    private void getFuncionarioUFCNHInvalida(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com UF da CNH inválida' as Erro ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.SITESOCIAL is not null ");

        if (jdbc.isOracle()) {
            // In Oracle an empty string is null, so a null test on the trimmed value keeps only
            // employees with a non-empty CNH number. Keep both branches aligned if this test
            // changes.
            sql.appendSql("AND TRIM(FUN.NROCNH) IS NOT NULL ");
        } else {
            // ISNULL turns a null number into an empty string, so a single inequality rejects both
            // null and empty. SQL Server's padded string comparison treats a value of only spaces
            // as equal to the empty string, so such a value is left out too, in line with the TRIM
            // test on Oracle.
            sql.appendSql("AND ISNULL(FUN.NROCNH, '') <> '' ");
        }
        sql.appendSql("AND FUN.UFCNH IS NULL ");

        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem UF da CNH inválida: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *UF da CNH inválida*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose MATRICULA is null, using the same joins and employee filters as the
     * neighbouring single-field checks.
     */
    private void getFuncionarioMatriculaNaoInformada(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com matricula não informada' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.SITESOCIAL is not null ");
        sql.appendSql("AND (FUN.MATRICULA IS NULL) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem matrícula não informada: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *matricula não informada*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose REGIMEJOR is null. SITESOCIAL and REGIMEJOR have no table prefix, so
     * they resolve only while exactly one of the joined tables has a column of that name.
     */
    private void getFuncionarioRegimeJornadaNaoPreenchido(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com regime de jornada não preenchido' as Erro ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE SITESOCIAL is not null ");
        sql.appendSql("AND (REGIMEJOR IS NULL) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem regime de jornada não preenchido: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *regime de jornada não preenchido*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose NIVESC is null, using the same joins, filters and ordering as the
     * other single-field checks.
     */
    private void getFuncionarioNivelInstrucaoNaoPreenchido(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário com nível de instrução não informado' as ERRO ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        sql.appendSql("WHERE FUN.SITESOCIAL is not null ");
        sql.appendSql("AND (FUN.NIVESC IS NULL) ");
        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND FUN.VINCULO <> 99 ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem o nível de instrução não preenchido: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *nível de instrução não informado*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists employees whose OBSDEFICIENCIA is set but shorter than three characters. This query
     * has no SITESOCIAL or VINCULO filter, so it covers more employees than the neighbouring
     * checks.
     */
    private void getFuncionarioSemDeficienciaPreenchida(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT FUN.CODEMP, ");
        sql.appendSql("FUN.CODFUNC, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("' ' AS NOMEDEPEND, ");
        sql.appendSql("'Funcionário Sem deficiencia preenchida' as Erro ");
        sql.appendSql("FROM TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");

        if (jdbc.isOracle()) {
            // Example: 'ab' has 2 characters and is listed, while 'abc' has 3 and is not. The
            // later IS NOT NULL changes nothing, because a null length already fails the < 3 test.
            sql.appendSql("WHERE LENGTH(OBSDEFICIENCIA) < 3 ");
        } else {
            sql.appendSql("WHERE LEN(OBSDEFICIENCIA) < 3 ");
        }

        sql.appendSql("AND FUN.CODEMP = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        sql.appendSql("AND FUN.SITUACAO NOT IN (0,8) ");
        sql.appendSql("AND OBSDEFICIENCIA IS NOT NULL ");
        sql.appendSql("ORDER BY 1, 3, 6, 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) não possuem deficiência preenchida: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("DESCRDEP")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário *sem deficiência preenchida*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists TFPEVE events with BASELIQUIDO = 'S' and USADOESOCIAL = 'N'. An event with either flag
     * null or set to any other value is not listed. Rows are ordered by description, column 2,
     * rather than by code.
     */
    private void getEventoConfiguradoBaseLiquidoENaoCompoeeSocial(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT CODEVENTO as COD, ");
        sql.appendSql("DESCREVENTO as NOME, ");
        sql.appendSql("'Evento configurado como Base Líquido e não configurado para compor o eSocial' as ERRO ");
        sql.appendSql("FROM TFPEVE ");
        sql.appendSql("WHERE BASELIQUIDO = 'S' ");
        sql.appendSql("AND USADOESOCIAL = 'N' ");
        sql.appendSql("ORDER BY 2 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) eventos(s) estão configurados como Base Líquido e não configurados para compor o eSocial: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("COD")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOME")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Evento configurado como *Base Líquido* e *não configurado para compor o eSocial*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists each distinct combination of employee, payroll type and reference in TFPBAS that has
     * no qualifying record in TFPS2200. DISTINCT collapses repeated base rows, so an employee
     * appears once per payroll type and reference. None of the SITUACAO, VINCULO or SITESOCIAL
     * filters apply here.
     */
    private void getFuncionarioCalculoFolhaRealizadoEAusenciaS2200(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT DISTINCT ");
        sql.appendSql("BAS.CODEMP, ");
        sql.appendSql("EMP.RAZAOSOCIAL, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("BAS.CODFUNC, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        // Translates the TIPFOLHA code into a label. A null code gives 'Não especificada'. A code
        // with no WHEN branch falls through to null, which the rendering loop shows as the text
        // null.
        sql.appendSql("CASE WHEN BAS.TIPFOLHA IS NULL THEN 'Não especificada' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'N' THEN 'Mensal' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'R' THEN 'Rescisão' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'F' THEN 'Ferias' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = '1' THEN 'Ferias 1' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = '2' THEN 'Ferias 2' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'D' THEN 'Decimo terceiro' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'S' THEN 'Semanal' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'A' THEN 'Adiamento' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'P' THEN 'Pensionista' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'L' THEN 'Rescisão parcial' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'C' THEN 'Rescisão Complementar' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'X' THEN 'Incorporação' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'O' THEN 'Folha Complementar (Mensal, Ferias e Decimo Terceiro)' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'U' THEN 'Folha de Participação nos Lucros' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'T' THEN 'Folha Autonomo' ");
        sql.appendSql("END AS TIPFOLHA, ");
        sql.appendSql("BAS.REFERENCIA, ");
        sql.appendSql("'Funcionário com Cálculo de folha realizado e ausência de envio do evento S-2200' AS ERRO ");
        sql.appendSql("FROM TFPBAS BAS, TFPFUN FUN, TSIEMP EMP, TFPDEP DEP ");
        // Payroll bases of every company are examined by this check.
        sql.appendSql("WHERE BAS.CODEMP     = EMP.CODEMP ");
        sql.appendSql("AND FUN.CODEMP = BAS.CODEMP ");
        sql.appendSql("AND FUN.CODFUNC = BAS.CODFUNC ");
        sql.appendSql("AND FUN.CODDEP = DEP.CODDEP ");
        // A base row is listed only when this correlated subquery finds nothing for the employee's
        // key, so a single qualifying record is enough to suppress every base row of that
        // employee.
        sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPS2200 S2200 ");
        // Records are looked up under the parent company when EMP.CODEMPMATRIZ is set, and under
        // the company itself otherwise. The key below still uses the employee's own company code.
        sql.appendSql("\t\t\t\t\tWHERE S2200.CODEMP = NVL(EMP.CODEMPMATRIZ, EMP.CODEMP) ");
        sql.appendSql("\t\t\t\t\tAND S2200.TPAMB  = 'P' ");

        if (jdbc.isOracle()) {
            // The key is built as company code, colon, employee code: CODEMP 3 and CODFUNC 42 give
            // '3:42'. Oracle concatenates with || and SQL Server with +, which is the only reason
            // for the branch.
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR2(10)) || ':' || CAST(FUN.CODFUNC AS VARCHAR2(30)) AS VARCHAR2(100)) ");
        } else {
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR(10)) + ':' + CAST(FUN.CODFUNC AS VARCHAR(30)) AS VARCHAR(100)) ");
        }
        // A record counts only if ACAO is not 'E', STATUS is 'F', TPAMB is 'P', and it is also the
        // row singled out by the three nested lookups that follow.
        sql.appendSql("\t\t\t\t\tAND S2200.ACAO <> 'E' ");
        sql.appendSql("\t\t\t\t\tAND STATUS = 'F' ");
        // Picks the highest receipt number among rows with STATUS 'F' that share CODEMP, TPAMB and
        // CHAVE. The LIKE pattern requires a dot as the second and fourth characters: '1.2.345'
        // matches, while '12.3.45' does not.
        sql.appendSql("\t\t\t\t\tAND S2200.NRORECIBO = (SELECT MAX(NRORECIBO) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 U ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE U.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO IS NOT NULL ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO LIKE '_._.%') ");
        // Within that receipt, only the earliest DTREF qualifies. The SEQUENCIA lookup then keeps
        // the lowest sequence on that date, so together they narrow the match to the first row of
        // the latest receipt.
        sql.appendSql("\t\t\t\t\tAND S2200.DTREF = (SELECT MIN(DTREF) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 D ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tWHERE D.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.NRORECIBO = S2200.NRORECIBO ) ");
        sql.appendSql("\t\t\t\t\tAND S2200.SEQUENCIA = (SELECT MIN(SEQUENCIA) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 S ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE S.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.DTREF = S2200.DTREF ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.NRORECIBO = S2200.NRORECIBO) ");
        sql.appendSql(") ");
        // The ordinals refer to company code, department code, REFERENCIA, payroll type label,
        // employee code and name. Sorting by column 7 orders by the label text, not by the
        // TIPFOLHA code.
        sql.appendSql("ORDER BY 1, 3, 8, 7, 5, 6 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionário(s) possuem cálculo de folha realizado e ausência de envio do evento S-2200: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    // The rendered order (company, employee, department, name, company name,
                    // payroll type, reference) differs from the select order, and is read by
                    // column name.
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    // TIPFOLHA holds the translated label. A null from the CASE becomes the text
                    // null, because escapeHtml passes null through unchanged.
                    desc.append(escapeHtml(rs.getString("TIPFOLHA")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("REFERENCIA")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Funcionário com *Cálculo de folha realizado e ausência de envio do evento S-2200*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Lists payroll bases of employees whose SITESOCIAL is not 'S' and who have no qualifying
     * record in either TFPS2200 or TFPS2300. The record test is the same nested receipt lookup as
     * in the S-2200 check, run once against each table.
     */
    private void getFuncionarioAusenciaMarcacaoEnvioeSocial(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuilder desc = null;
        String titulo = null;
        DPManager dp = new DPManager();
        ResultSet rs = null;

        sql.appendSql("SELECT DISTINCT ");
        sql.appendSql("BAS.CODEMP, ");
        sql.appendSql("VEMP.NMRAZAO AS RAZAOSOCIAL, ");
        sql.appendSql("FUN.CODDEP, ");
        sql.appendSql("DEP.DESCRDEP, ");
        sql.appendSql("BAS.CODFUNC, ");
        sql.appendSql("FUN.NOMEFUNC, ");
        sql.appendSql("CASE WHEN BAS.TIPFOLHA IS NULL THEN 'Não especificada' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'N' THEN 'Mensal' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'R' THEN 'Rescisão' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'F' THEN 'Ferias' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = '1' THEN 'Ferias 1' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = '2' THEN 'Ferias 2' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'D' THEN 'Decimo terceiro' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'A' THEN 'Adiamento' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'P' THEN 'Pensionista' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'L' THEN 'Rescisão parcial' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'C' THEN 'Rescisão Complementar' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'X' THEN 'Incorporação' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'O' THEN 'Folha Complementar (Mensal, Ferias e Decimo Terceiro)' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'U' THEN 'Folha de Participação nos Lucros' ");
        sql.appendSql("\t\tWHEN BAS.TIPFOLHA = 'T' THEN 'Folha Autonomo' ");
        sql.appendSql("END AS TIPFOLHA, ");
        sql.appendSql("BAS.REFERENCIA, ");
        sql.appendSql("'Ausência da marcação Liberado p/ envio ao eSocial na tela de cálculo individual' AS ERRO ");
        sql.appendSql("FROM TFPBAS BAS, VGF_EVENTO_EMPREGADOR VEMP, TFPFUN FUN, TFPDEP DEP ");
        sql.appendSql("WHERE BAS.CODEMP= VEMP.CODEMP ");
        sql.appendSql("AND FUN.CODEMP = BAS.CODEMP ");
        sql.appendSql("AND DEP.CODDEP = FUN.CODDEP ");
        sql.appendSql("AND FUN.CODFUNC = BAS.CODFUNC ");
        // A null SITESOCIAL also drops the employee, since <> on null is unknown.
        sql.appendSql("AND FUN.SITESOCIAL <> 'S' ");
        sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPS2200 S2200 ");
        // Unlike the S-2200 check, the parent company code is used directly, with no fallback.
        // When VEMP.CODEMPMATRIZ is null the equality never holds, so no record is found and the
        // employee is listed.
        sql.appendSql("\t\t\t\t\tWHERE S2200.CODEMP = VEMP.CODEMPMATRIZ ");
        sql.appendSql("\t\t\t\t\tAND S2200.TPAMB  = 'P' ");

        if (jdbc.isOracle()) {
            // Same key format as before: CODEMP 3 and CODFUNC 42 give '3:42', concatenated with ||
            // on Oracle and with + on SQL Server.
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR(10)) || ':' || CAST(FUN.CODFUNC AS VARCHAR(20)) AS VARCHAR(100)) ");
        } else {
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR(10)) + ':' + CAST(FUN.CODFUNC AS VARCHAR(20)) AS VARCHAR(100)) ");
        }
        sql.appendSql("\t\t\t\t\tAND S2200.ACAO <> 'E' ");
        sql.appendSql("\t\t\t\t\tAND STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\tAND S2200.NRORECIBO = (SELECT MAX(NRORECIBO) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 U ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE U.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO IS NOT NULL ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO LIKE '_._.%') ");
        sql.appendSql("\t\t\t\t\tAND S2200.DTREF = (SELECT MIN(DTREF) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 D ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tWHERE D.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.NRORECIBO = S2200.NRORECIBO ) ");
        sql.appendSql("\t\t\t\t\tAND S2200.SEQUENCIA = (SELECT MIN(SEQUENCIA) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2200 S ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE S.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.DTREF = S2200.DTREF ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.NRORECIBO = S2200.NRORECIBO) ");
        sql.appendSql(") ");
        // Repeats the lookup against TFPS2300, keeping the alias names from the first block. Both
        // NOT EXISTS tests must find nothing for a base to be listed, so a record in either table
        // is enough to suppress it.
        sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPS2300 S2200 ");
        sql.appendSql("\t\t\t\t\tWHERE S2200.CODEMP = VEMP.CODEMPMATRIZ ");
        sql.appendSql("\t\t\t\t\tAND S2200.TPAMB  = 'P' ");
        if (jdbc.isOracle()) {
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR(10)) || ':' || CAST(FUN.CODFUNC AS VARCHAR(20)) AS VARCHAR(100)) ");
        } else {
            sql.appendSql("\t\t\t\t\tAND S2200.CHAVE = CAST(CAST(FUN.CODEMP AS VARCHAR(10)) + ':' + CAST(FUN.CODFUNC AS VARCHAR(20)) AS VARCHAR(100)) ");
        }
        sql.appendSql("\t\t\t\t\tAND S2200.ACAO <> 'E' ");
        sql.appendSql("\t\t\t\t\tAND STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\tAND S2200.NRORECIBO = (SELECT MAX(NRORECIBO) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2300 U ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE U.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO IS NOT NULL ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND U.NRORECIBO LIKE '_._.%') ");
        sql.appendSql("\t\t\t\t\tAND S2200.DTREF = (SELECT MIN(DTREF) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tFROM TFPS2300 D ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tWHERE D.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\tAND D.NRORECIBO = S2200.NRORECIBO ) ");
        sql.appendSql("\t\t\t\t\tAND S2200.SEQUENCIA = (SELECT MIN(SEQUENCIA) ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tFROM TFPS2300 S ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tWHERE S.CODEMP = S2200.CODEMP ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.TPAMB = S2200.TPAMB ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.CHAVE = S2200.CHAVE ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.DTREF = S2200.DTREF ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.STATUS = 'F' ");
        sql.appendSql("\t\t\t\t\t\t\t\t\t\t\tAND S.NRORECIBO = S2200.NRORECIBO) ");
        sql.appendSql(") ");
        // Same ordering as the S-2200 check: company, department, REFERENCIA, payroll type label,
        // employee code, name.
        sql.appendSql("ORDER BY 1, 3, 8, 7, 5, 6 ");

        try {

            rs = sql.executeQuery();

            if (rs.next()) {
                desc = new StringBuilder();
                TimelineItem item = new TimelineItem();

                desc.append("Notamos que o(s) seguinte(s) funcionários(s) não possuem a marcação Liberado p/ envio ao eSocial na tela Cálculo Individual: ");

                do {
                    desc.append("<br/><span class=\"font-blue font-bold\">");
                    desc.append(escapeHtml(rs.getString("CODEMP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("CODDEP")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("NOMEFUNC")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("RAZAOSOCIAL")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("TIPFOLHA")));
                    desc.append(" - ");
                    desc.append(escapeHtml(rs.getString("REFERENCIA")));
                    desc.append("</span>");
                    desc.append("<hr>");
                } while (rs.next());

                titulo = "Ausência da marcação *Liberado p/ envio ao eSocial* na tela de *cálculo individual*";

                item.setType("S");
                item.descricao = desc.toString();
                item.titulo = titulo;
                item.id = 0;
                item.type = TimelineItem.TimelineItemType.AvisoseSocial;
                dp.addToTimeline(item);

                desc = null;
                titulo = null;
                item = null;
                dp = null;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Encodes the five characters that are special in HTML text and attribute values, so database
     * values render as text inside the timeline markup. A null input gives null back, and
     * StringBuilder.append(null) then writes the four letters "null". Example: a name like A&B <x>
     * comes out as A&amp;B &lt;x&gt;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length. Escaped characters grow it beyond that, since
        // each one becomes four to six characters.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // The ampersand case only ever sees characters from the input, never output
                // already produced. A value that already holds "&lt;" therefore becomes
                // "&amp;lt;", which still shows the original text literally.
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                // Every other character, including accented letters in names, is copied unchanged.
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Decides whether the checks run by looking at the newest TFPDPT creation time for TIPO 'S'.
     * Returns false only when that time formats the same as now through TimeUtils.formataDDMMYY.
     * An empty table, a null maximum or an older date all return true.
     */
    private boolean primeiraChamada(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        // MAX returns one row with a null value when no entries exist; that row is not compared.
        sql.appendSql("SELECT MAX(DHCRIACAO) FROM TFPDPT WHERE TIPO = :TIPO");
        sql.setNamedParameter("TIPO", "S");

        ResultSet rs = sql.executeQuery();

        // The null test must come first, because formatting a null timestamp is not guarded. Both
        // timestamps go through the same formatter and are compared as strings, so only the parts
        // formataDDMMYY keeps decide the result. If the newest entry and now format to the same
        // text, atualizaAvisos skips every check.
        if (rs.next() && rs.getTimestamp(1) != null && TimeUtils.formataDDMMYY(rs.getTimestamp(1)).equals(TimeUtils.formataDDMMYY(TimeUtils.getNow()))) {
            return false;
        }
        return true;

    }
}
