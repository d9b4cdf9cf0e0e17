/*
 * Reads contract data for employees matching fixed VINCULO, DISPPEREXP and SITUACAO filters, and
 * writes back a contract end date, the DTESOCIAL2206 date and a new VINCULO for one employee.
 * Reading tolerates errors and returns whatever rows were collected, while the update prints and
 * rethrows every failure. Each method opens its own NativeSql and releases it in a finally block,
 * so no statement is shared between calls.
 */
package br.com.meldaria.pes.model.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class AtualizaTerminoContratoProviderImpl implements AtualizaTerminoContratoProvider {
    private final JdbcWrapper jdbc;
    /**
     * Only employees with VINCULO 60, 65, 70 or 75, DISPPEREXP 'N' and SITUACAO outside 0 and 8
     * are returned; the admission date and both DTVENCEXP dates come along for the caller.
     */
    private static final String OBTER_LISTA_CONTRATO_FUNCIONARIO = "SELECT FUN.CODEMP, FUN.CODFUNC, FUN.DTADM, " +
                                                                    "FUN.DTVENCEXP1,  FUN.DTVENCEXP2, FUN.VINCULO " +
                                                                    "FROM TFPFUN FUN " +
                                                                    "WHERE FUN.VINCULO IN (60, 65, 70, 75) " +
                                                                    "AND FUN.DISPPEREXP = 'N' " +
                                                                    " AND FUN.SITUACAO NOT IN (0, 8) ";
    /**
     * Keyed by CODEMP and CODFUNC; DTTERMINO, VINCULO and DTESOCIAL2206 are overwritten together.
     */
    private static final String ATUALIZA_DTFIM_CONTRATO_FUNCIONARIO = "UPDATE TFPFUN" +
                                                                " SET DTTERMINO = :DTTERMINO, " +
                                                                "VINCULO = :VINCULO, DTESOCIAL2206 = :DTESOCIAL2206 " +
                                                                "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";

    public AtualizaTerminoContratoProviderImpl(final JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Failures, including no row updated, are printed and thrown on to the caller.
     */
    public void atualizaDataTerminoContrato(DadosContratoFuncionario dados) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(ATUALIZA_DTFIM_CONTRATO_FUNCIONARIO);
            sql.setNamedParameter("DTTERMINO", dados.getDtFimContrato());
            // With an end date, DTESOCIAL2206 is that date moved by one day through
            // TimeUtils.dataAddDay. With no end date it falls back to the current time, so the
            // column is always filled.
            sql.setNamedParameter("DTESOCIAL2206", dados.getDtFimContrato() != null ? TimeUtils.dataAddDay(dados.getDtFimContrato(),1) : TimeUtils.getNow());
            sql.setNamedParameter("VINCULO", dados.getVinculo());
            sql.setNamedParameter("CODEMP", dados.getCodEmp());
            sql.setNamedParameter("CODFUNC", dados.getCodFunc());

            // A false result is turned into PES_E01399, which the catch below prints and rethrows.
            if (!sql.executeUpdate()) {
                throw SKError.registry(TSLevel.ERROR, "PES_E01399", new Exception(String.format("Erro ao atualizar data fim " +
                                " funcionário -> CODEMP: %s e COFUNC: %s", dados.getCodEmp(), dados.getCodFunc())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(String.format(String.format("Erro ao atualizar data fim " +
                    " funcionário -> CODEMP: %s e COFUNC: %s", dados.getCodEmp(), dados.getCodFunc())));
            throw e;
        } finally {
            // Released whether the update succeeded or threw.
            this.closeStatements(sql, null);
        }
    }



    public List<DadosContratoFuncionario> obterDadosContratoFuncionarios() {
        NativeSql sql = null;
        ResultSet rs = null;
        // Created up front so that errors or no matches yield an empty list, never null.
        List<DadosContratoFuncionario> contratoFuncionarios = new ArrayList<>();
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(OBTER_LISTA_CONTRATO_FUNCIONARIO);

            rs = sql.executeQuery();

            // One DadosContratoFuncionario per row; DTADM and the DTVENCEXP columns may come back
            // null as JDBC timestamps.
            while (rs.next()){
                DadosContratoFuncionario dados = new DadosContratoFuncionario();
                dados.setCodEmp(rs.getBigDecimal("CODEMP"));
                dados.setCodFunc(rs.getBigDecimal("CODFUNC"));
                dados.setDtAdmissao(rs.getTimestamp("DTADM"));
                dados.setDtVencimentoExpiracao1(rs.getTimestamp("DTVENCEXP1"));
                dados.setDtVencimentoExpiracao2(rs.getTimestamp("DTVENCEXP2"));
                dados.setVinculo(rs.getBigDecimal("VINCULO"));

                contratoFuncionarios.add(dados);
            }

        } catch (Exception e){
            // Errors are only printed, so a failure partway through returns the rows read so far.
            System.out.println(String.format("Erro ao obter dados dos contratos: %s", e.getMessage()));
            e.printStackTrace();
        } finally {
            closeStatements(sql, rs);
        }

        return contratoFuncionarios;
    }

    private void closeStatements(NativeSql sql, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
        }
    }
}
