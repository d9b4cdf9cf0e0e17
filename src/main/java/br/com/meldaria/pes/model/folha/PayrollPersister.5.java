package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class PayrollPersister implements StatusSubject {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public void persistirProvisao(ArrayList<Payroll> folhas, JdbcWrapper jdbc, boolean toBeUpdated) {
        Iterator<Payroll> iterator = folhas.iterator();

        while(iterator.hasNext()) {
            Payroll f = iterator.next();

            try {
                this.persistirProvisao(f, jdbc, toBeUpdated);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * All items share one connection supplied by the caller. Opening and closing it, along with
     * any commit, is left to the caller.
     */
    private void persistirProvisao(Payroll calculo, JdbcWrapper jdbc, boolean toBeUpdated) throws Exception {
        PayrollProvision provisao = calculo.getProvision();
        NativeSql queProvisao = null;
        NativeSql queUpdateProvisao = null;
        NativeSql queNovaProvisao = null;
        ResultSet rsQueProvisao = null;

        // A payroll without a provision writes nothing.
        if (provisao != null) {
            ArrayList<PayrollProvisionItem> itens = provisao.getProvisionItems();

            try {
                queProvisao = new NativeSql(jdbc);
                // The three statements are reused for every item, and their parameters are cleared
                // before each bind.
                queProvisao.setReuseStatements(true);
                // Rows are keyed by company, employee, reference and accounting account. One item
                // is checked and written for each account in the provision.
                queProvisao.appendSql("SELECT 1 FROM TFPSAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODCTACTB = :CODCTACTB");
                queNovaProvisao = new NativeSql(jdbc);
                queNovaProvisao.setReuseStatements(true);
                queNovaProvisao.appendSql("INSERT INTO TFPSAL (REFERENCIA, CODEMP, CODFUNC, CODCTACTB, CREDITO, DEBITO, SALDO, BAIXA, VLRBASE, VLRPARCELA, MESDIREITO, DIASFERIAS, VLRMEDIA, VLRINCORPORACAO, VLRSALARIO, TIPPROVISAO) ");
                queNovaProvisao.appendSql("VALUES (:REFERENCIA, :CODEMP, :CODFUNC, :CODCTACTB, :CREDITO, :DEBITO, :SALDO, :BAIXA, :VLRBASE, :VLRPARCELA, :MESDIREITO, :DIASFERIAS, :VLRMEDIA, :VLRINCORPORACAO, :VLRSALARIO, :TIPPROVISAO)");
                queUpdateProvisao = new NativeSql(jdbc);
                queUpdateProvisao.setReuseStatements(true);
                queUpdateProvisao.appendSql("UPDATE TFPSAL SET CREDITO = :CREDITO, DEBITO = :DEBITO, SALDO = :SALDO, BAIXA = :BAIXA, VLRBASE = :VLRBASE, VLRPARCELA = :VLRPARCELA, MESDIREITO = :MESDIREITO, ");
                queUpdateProvisao.appendSql("DIASFERIAS = :DIASFERIAS, VLRMEDIA = :VLRMEDIA, VLRINCORPORACAO = :VLRINCORPORACAO, VLRSALARIO = :VLRSALARIO, TIPPROVISAO = :TIPPROVISAO ");
                queUpdateProvisao.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODCTACTB = :CODCTACTB ");

                for(int i = 0; i < itens.size(); ++i) {
                    PayrollProvisionItem item = itens.get(i);
                    queProvisao.cleanParameters();
                    queProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                    queProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                    queProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                    queProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                    rsQueProvisao = queProvisao.executeQuery();
                    if (rsQueProvisao.next()) {
                        // When a row already exists and toBeUpdated is false, the stored values
                        // are left untouched. Only missing accounts are inserted.
                        if (toBeUpdated) {
                            queUpdateProvisao.cleanParameters();
                            queUpdateProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                            queUpdateProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                            queUpdateProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                            queUpdateProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                            BigDecimal credito = item.getValorProvisao().setScale(2, RoundingMode.HALF_EVEN);
                            BigDecimal debito = item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN);
                            // A negative provision is not stored as a negative credit. Its
                            // absolute value is added to the debit and the credit becomes zero.
                            // For example, a credit of -150.00 and a debit of 20.00 are stored as
                            // credit 0.00 and debit 170.00. BAIXA is still bound from
                            // getValorBaixa, so it keeps the unadjusted 20.00.
                            if (credito.compareTo(BigDecimal.ZERO) < 0) {
                                debito = debito.add(credito.multiply(BigDecimal.valueOf(-1L)));
                                credito = BigDecimal.ZERO;
                            }

                            queUpdateProvisao.setNamedParameter("CREDITO", credito);
                            queUpdateProvisao.setNamedParameter("DEBITO", debito);
                            queUpdateProvisao.setNamedParameter("SALDO", item.getValorSaldo().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("BAIXA", item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRBASE", item.getValorBase().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRPARCELA", item.getValorParcela().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("MESDIREITO", item.getMesesDireito());
                            queUpdateProvisao.setNamedParameter("DIASFERIAS", item.getDiasFerias());
                            queUpdateProvisao.setNamedParameter("VLRMEDIA", item.getValorMedia().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRINCORPORACAO", item.getValorIncorporacao().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRSALARIO", item.getSalBase());
                            queUpdateProvisao.setNamedParameter("TIPPROVISAO", item.getTipProvisao());

                            try {
                                queUpdateProvisao.executeUpdate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        queNovaProvisao.cleanParameters();
                        queNovaProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                        queNovaProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                        queNovaProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                        queNovaProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                        BigDecimal credito = item.getValorProvisao().setScale(2, RoundingMode.HALF_EVEN);
                        BigDecimal debito = item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN);
                        // This applies the same negative-credit rule as the update branch, so
                        // inserted and updated rows agree. With a credit of -150.00 and a debit of
                        // 20.00, the row gets credit 0.00 and debit 170.00.
                        if (credito.compareTo(BigDecimal.ZERO) < 0) {
                            debito = debito.add(credito.multiply(BigDecimal.valueOf(-1L)));
                            credito = BigDecimal.ZERO;
                        }

                        queNovaProvisao.setNamedParameter("CREDITO", credito);
                        queNovaProvisao.setNamedParameter("DEBITO", debito);
                        queNovaProvisao.setNamedParameter("SALDO", item.getValorSaldo().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("BAIXA", item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRBASE", item.getValorBase().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRPARCELA", item.getValorParcela().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("MESDIREITO", item.getMesesDireito());
                        queNovaProvisao.setNamedParameter("DIASFERIAS", item.getDiasFerias());
                        queNovaProvisao.setNamedParameter("VLRMEDIA", item.getValorMedia().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRINCORPORACAO", item.getValorIncorporacao().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRSALARIO", item.getSalBase());
                        queNovaProvisao.setNamedParameter("TIPPROVISAO", item.getTipProvisao());

                        try {
                            queNovaProvisao.executeUpdate();
                        } catch (SQLException sqlException) {
                            sqlException.printStackTrace();
                            // 23000: integrity constraint violation
                            if (sqlException.getSQLState().equals("23000")) {
                                FolhaExceptionFactory fef = new FolhaExceptionFactory();
                                // calculo.getDatRef must be in dd/MM/yyyy form for this parse to
                                // succeed. A ParseException here leaves the method and skips the
                                // remaining items of this provision.
                                fef.setGenericCalcInfo(provisao.getCodEmp(), calculo.getTipFolha(), new Timestamp(sdf.parse(calculo.getDatRef()).getTime()));
                                fef.genAvisoGen(3, "C\u00f3digo da Conta: " + item.getCodConta());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A new result set is opened for each item, so it is closed here before the
                    // next query. The finally block closes the last one if the loop exits early.
                    rsQueProvisao.close();
                }
            } finally {
                if (queNovaProvisao != null) {
                    NativeSql.releaseResources(queNovaProvisao);
                    queNovaProvisao = null;
                }

                if (queUpdateProvisao != null) {
                    NativeSql.releaseResources(queUpdateProvisao);
                    queUpdateProvisao = null;
                }

                if (queProvisao != null) {
                    NativeSql.releaseResources(queProvisao);
                    queProvisao = null;
                }

                if (rsQueProvisao != null) {
                    rsQueProvisao.close();
                    rsQueProvisao = null;
                }

            }

        }
    }

    public void cancelarRequisicaoRescisao(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            // Only rescission-origin requests with status 2 move to status -2. If no row matches,
            // executeUpdate returns false and PES_E01495 is raised.
            sql.appendSql("UPDATE TFPREQ SET STATUS = -2 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMTIPO = 'R' AND STATUS = 2");
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01495", new Exception("Não foi encontrada a requisição de rescisão!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    private void deletarAvisoPrevio(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            // Any rescission request is cancelled before the notice is deleted. That call opens
            // its own session and connection.
            if (CalculoHelper.existeReqRescisao(jdbc, folha.getCodEmp(), folha.getCodFunc())) {
                this.cancelarRequisicaoRescisao(folha);
            }

            sql = new NativeSql(jdbc);
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            sql.appendSql("DELETE FROM TFPAVI");
            // Notices that already carry a cancellation date or reason are kept. Only active ones
            // are removed.
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTCANCEL IS NULL AND MOTIVOCANCEL IS NULL");
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    private void deletarTabelaCalculo(Payroll calculo, String tabela, boolean manuais) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.setNamedParameter("CODEMP", calculo.getCodEmp());
            sql.setNamedParameter("CODFUNC", calculo.getCodFunc());
            sql.setNamedParameter("REFERENCIA", calculo.getDatRef());
            sql.setNamedParameter("TIPFOLHA", calculo.getTipFolha());
            sql.appendSql("DELETE FROM ");
            // The table name is placed into the SQL text as given. Only the key values are bound
            // as parameters.
            sql.appendSql(tabela);
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            // With manuais set, only the rows typed in by hand (DIGITADO = 'S') are removed, and
            // calculated rows are kept.
            if (manuais) {
                sql.appendSql(" AND DIGITADO = 'S' ");
            }

            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }
    }

    private void deletarTabelaCalculo(Payroll calculo, String tabela) throws Exception {
        this.deletarTabelaCalculo(calculo, tabela, false);
    }

    private static void deleteEventoFolha(BigDecimal codemp, BigDecimal codfunc, Timestamp referencia, BigDecimal codEve, int sequencia, String tipFol, boolean suplementar) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql del = null;

        try {
            // Without company, employee and reference, the delete could match far more rows than
            // intended, so PES_E00807 is raised. The catch below prints it and does not pass it
            // on.
            if (codemp == null || codfunc == null || referencia == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00807",
                        new Exception("[FolhaException][PayrollPersister] Erro ao excluir evento da folha: [CODEMP: "
                        + codemp + ", CODFUNC: " + codfunc + ", REFERENCIA: " + referencia + ", CODEVE: " + codEve));
            }
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            del = new NativeSql(jdbc);
            // The suplementar flag chooses between TFPFSU and TFPFOL. The row is located by event,
            // payroll type and sequence.
            del.appendSql("DELETE FROM " + (suplementar ? "TFPFSU" : "TFPFOL") + " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND TIPFOLHA=:TIPFOLHA AND SEQUENCIA=:SEQUENCIA");
            del.setReuseStatements(true);
            del.setNamedParameter("CODEMP", codemp);
            del.setNamedParameter("CODFUNC", codfunc);
            del.setNamedParameter("REFERENCIA", referencia);
            del.setNamedParameter("CODEVENTO", codEve);
            del.setNamedParameter("SEQUENCIA", sequencia);
            del.setNamedParameter("TIPFOLHA", tipFol);
            del.executeUpdate();
            if (!suplementar) {
                del.getSqlBuf().toString().replace("TFPFOL", "TFPFOLTESTE");
                del.executeUpdate();
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, so callers cannot tell whether the row was
            // deleted.
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(del, jdbc, hnd);
        }

    }

    public static void deletaValoresPlanoSaude(Payroll calculo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            String dataRef = calculo.getDatRef();
            String dataPgto = calculo.getDatPagto();
            BigDecimal codEmp = calculo.getCodEmp();
            BigDecimal codFunc = calculo.getCodFunc();
            String tipFolha = calculo.getTipFolha();
            String referencia = "";
            // FPDTPLANOSAUDE decides which date gives the health-plan month. When it is 0, the
            // payment date is used. Otherwise the reference date is used.
            int parametro = (Integer)FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE", FolhaUtils.ParameterField.INTEIRO);
            String mes;
            String ano;
            // dataPgto is expected as day/month/year, and the stored reference is always the first
            // day of that month and year.
            if (parametro == 0) {
                String[] data = dataPgto.split("/");
                mes = data[1];
                ano = data[2];
                referencia = "01/" + mes + "/" + ano;
            } else {
                String[] data = dataRef.split("/");
                // The reference date may come as day/month/year or as month/year. Both forms are
                // normalised to 01/month/year.
                if (data.length == 3) {
                    mes = data[1];
                    ano = data[2];
                    referencia = "01/" + mes + "/" + ano;
                } else {
                    mes = data[0];
                    ano = data[1];
                    referencia = "01/" + mes + "/" + ano;
                }
            }

            sql = new NativeSql(jdbc);
            // Health-plan values are stored under the first-of-month reference built above, not
            // under the payroll's own reference string.
            sql.appendSql("DELETE TFPVPS ");
            sql.appendSql("WHERE CODEMP = :CODEMP ");
            sql.appendSql("AND CODFUNC = :CODFUNC ");
            sql.appendSql("AND REFERENCIA = :REFERENCIA ");
            sql.appendSql("AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    private boolean temArredondamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipFol, int eveArredondamento) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            // Only the existence of the event matters. Any count above zero counts as rounding
            // already present, and no row or a count of zero gives false.
            sql.appendSql("SELECT COUNT(CODEMP) AS CONTADOR FROM TFPFOL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA = :REFERENCIA AND CODEVENTO=:CODEVENTO AND TIPFOLHA=:TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFol);
            sql.setNamedParameter("CODEVENTO", eveArredondamento);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getInt("CONTADOR") > 0;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }

        return result;
    }

    private BigDecimal getSeqRoe(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codEvento, int sequencia) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal seqRoe = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SEQUENCIA FROM TFPROE ");
            sql.appendSql("WHERE CODFUNC = :CODFUNC ");
            // The CGCCPF match takes the OBS of the matching movement line. The subquery must
            // return at most one row for this query to run.
            sql.appendSql("AND CGCCPF = (SELECT OBS FROM TFPMOV WHERE CODEVENTO = :CODEVENTO AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SEQUENCIA = :SEQUENCIA) ");
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            rs = sql.executeQuery();
            if (rs.next()) {
                // A null sequence is read as zero. Zero is also returned when no row matches or
                // when the query fails, since errors are only printed.
                seqRoe = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SEQUENCIA"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the result set and statement are closed here. The connection belongs to the
            // caller.
            DBUtils.closeConnections(rs, sql);
        }

        return seqRoe;
    }
}
