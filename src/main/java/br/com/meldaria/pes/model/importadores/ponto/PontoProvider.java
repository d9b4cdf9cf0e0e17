/*
 * Database side of the time-clock import. getConfigs loads each active TFPEQP equipment row into a
 * PontoConfig, using obterTipoEquipamento to map its description to a TipoMaquina. sendToAFDT
 * inserts one punch into TFPAFDT after finding the employee by PIS, and updateNSR stores the
 * equipment's last NSR back into TFPEQP. The only shared state is the JdbcWrapper given to the
 * constructor; each method builds its own NativeSql and releases it in a finally block, so the
 * methods do not depend on call order. iniciaImportacao builds, over the same wrapper and config,
 * an importer that only runs importaAFD.
 */
package br.com.meldaria.pes.model.importadores.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.importadores.ponto.maquinas.ImportaPonto;
import br.com.meldaria.pes.model.importadores.ponto.maquinas.ImportaPontoImpl;
import br.com.meldaria.pes.model.importadores.ponto.vo.Ponto;
import br.com.meldaria.pes.model.importadores.ponto.vo.PontoConfig;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PontoProvider {

    private final JdbcWrapper jdbcWrapper;

    /**
     * Only employees of the given company with DISPENSAPONTO='N' match; an employee with that flag
     * set is treated as not found.
     */
    private static final String OBTER_COD_FUNCIONARIO = "SELECT CODFUNC FROM TFPFUN WHERE CODEMP=:CODEMP AND PIS=:PIS AND DISPENSAPONTO='N'";
    /**
     * There is no company filter, so active equipment of every company is returned.
     */
    private static final String OBTER_EQUIPAMENTO_ATIVO = "SELECT * FROM TFPEQP WHERE ATIVO='S'";


    public PontoProvider(final JdbcWrapper jdbcWrapper) {
        this.jdbcWrapper = jdbcWrapper;
    }

    /**
     * Atualiza/grava o último NSR do equipamento
     *
     * @param config
     * @throws Exception
     */
    private static final String ATUALIZA_NSR_EQP = "UPDATE TFPEQP SET NSR=:NSR WHERE CODEQP=:CODEQP";

    /**
     * Writes config.getLastNsr() into the NSR column of the TFPEQP row for config.getCodEqp(). Any
     * failure is printed and rethrown as registered error PES_E00905, whose message carries the
     * NSR and company code.
     */
    public void updateNSR(final PontoConfig config) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(ATUALIZA_NSR_EQP);
            sql.setNamedParameter("NSR", config.getLastNsr());
            sql.setNamedParameter("CODEQP", config.getCodEqp());
            sql.executeUpdate();

        } catch (final Exception e) {
            e.printStackTrace();
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00905",
                    new Exception("Erro ao atualizar NSR: " + config.getLastNsr() + " e Empresa: " + config.getCodEmp() + "."));
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }


    /**
     * Every inserted punch gets TIPREGISTRO 'O', CODUSU 0 and FECHADO 'N'; only company, employee,
     * date, hour and sequence come from the punch.
     */
    private static final String CRIAR_AFDT = "INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, SEQUENCIA, TIPREGISTRO, CODUSU, FECHADO) "
            + " VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA, :SEQUENCIA, 'O', 0, 'N')";

    /**
     * Processa a importação do Ponto no Meldaria
     *
     * @param codigoEmpresa
     * @param ponto
     * @return
     * @throws Exception
     */
    public JsonObject sendToAFDT(final BigDecimal codigoEmpresa, final Ponto ponto) throws Exception {
        // Returns null when the row is inserted, otherwise an object with CODEMP, PIS, NSR and
        // MESSAGE. Failures do not propagate: a missing employee (PES_E01486) or a bad hour
        // becomes the MESSAGE, so callers must check the return value.
        NativeSql sql = null;
        JsonObject erro = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.resetSqlBuf();
            sql.appendSql(CRIAR_AFDT);
            sql.setNamedParameter("CODEMP", codigoEmpresa);
            // The lookup runs before the insert; if no employee matches the PIS, its error skips
            // the insert and lands in the catch below.
            sql.setNamedParameter("CODFUNC", obterCodigoFuncionario(codigoEmpresa, ponto));
            sql.setNamedParameter("DTMOV", ponto.getData());
            // The hour text is stored as an integer, e.g. "0830" becomes 830; non-numeric text
            // throws NumberFormatException, which is returned as an error object.
            sql.setNamedParameter("HORA", Integer.parseInt(ponto.getHour()));
            sql.setNamedParameter("SEQUENCIA", ponto.getNrs());

            // A false result from executeUpdate is reported with a fixed message instead of an
            // exception.
            if (!sql.executeUpdate()) {
                erro = new JsonObject();
                erro.addProperty("CODEMP", codigoEmpresa);
                erro.addProperty("PIS", ponto.getPis());
                erro.addProperty("NSR", ponto.getNrs());
                erro.addProperty("MESSAGE", "Não foi possível importar o funcionário.");
            }
        } catch (Exception e) {
            erro = new JsonObject();
            erro.addProperty("CODEMP", codigoEmpresa);
            erro.addProperty("PIS", ponto.getPis());
            erro.addProperty("NSR", ponto.getNrs());
            erro.addProperty("MESSAGE", e.getMessage());
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return erro;
    }


    /**
     * Obtem o código do funcionário a partir do PIS
     *
     * @param codEmpresa
     * @param ponto
     * @return
     * @throws Exception
     */
    private BigDecimal obterCodigoFuncionario(final BigDecimal codEmpresa, final Ponto ponto) throws Exception {
        // Takes CODFUNC from the first matching row only, ignoring any other employee with the
        // same PIS in that company. No row, or a null CODFUNC, throws registered error PES_E01486
        // naming the PIS and company.
        BigDecimal result = null;
        ResultSet rs = null;
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.appendSql(OBTER_COD_FUNCIONARIO);
        sql.setNamedParameter("CODEMP", codEmpresa);
        sql.setNamedParameter("PIS", ponto.getPis());
        try {
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal("CODFUNC");
            }

            if (result == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01486",
                        new Exception("Não foi encontrado funcionário com o pis " + ponto.getPis() + " na empresa " + codEmpresa));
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

    /**
     * Obtem as configurações dos equipamentos automaticos
     *
     * @return
     * @throws Exception
     */
    public List<PontoConfig> getConfigs() throws Exception {
        // Yields one PontoConfig per active row, in query order; an empty list means there is no
        // active equipment.
        List<PontoConfig> configs = new ArrayList<>();
        ResultSet res = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(OBTER_EQUIPAMENTO_ATIVO);
            res = sql.executeQuery();

            while (res.next()) {
                final PontoConfig config = new PontoConfig();
                config.setCodEmp(res.getBigDecimal("CODEMP"));
                config.setCodEqp(res.getBigDecimal("CODEQP"));
                config.setTipoMaquina(obterTipoEquipamento(res.getString("DESCREQP")));
                // JDBC getInt yields 0 for a NULL NSR or PORTA, so an equipment with no stored NSR
                // starts from 0.
                config.seLastNsr(res.getInt("NSR"));
                config.setIpAdress(res.getString("IP"));
                config.setPort(res.getInt("PORTA"));
                // Only the value S, in either case, enables authentication; NULL or any other
                // value leaves it off.
                config.setUseAuth("S".equalsIgnoreCase(res.getString("AUTH")));
                config.setUser(res.getString("USUARIO"));
                config.setPass(res.getString("SENHA"));
                configs.add(config);
            }
            return configs;
        } catch (final Exception e) {
            System.out.println(String.format("Erro ao obter as configurações de importação. Erro: %s", e.getLocalizedMessage()));
            throw e;
        } finally {
            // The NativeSql is released before the result set is closed, and a failure to close
            // the result set is only printed.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }


    /**
     * Compares the description with each type's nome() ignoring case, e.g. "henry" gives HENRY.
     * Any other text, such as "Control ID" with a space, or null gives NO_TYPE.
     */
    public TipoMaquina obterTipoEquipamento(final String tipoEquipamento) {
        if (TipoMaquina.CONTROL_ID.nome().equalsIgnoreCase(tipoEquipamento)) {
            return TipoMaquina.CONTROL_ID;
        } else if (TipoMaquina.HENRY.nome().equalsIgnoreCase(tipoEquipamento)) {
            return TipoMaquina.HENRY;
        }

        return TipoMaquina.NO_TYPE;
    }

    public ImportaPonto iniciaImportacao(final PontoConfig config) throws Exception {
        // Anonymous importer whose startImportation only runs importaAFD with this config and
        // keeps the errors it returns; it opens no connection to a device.
        return new ImportaPontoImpl(jdbcWrapper, config) {

            // Starts empty, so getErros before startImportation returns an empty array rather than
            // null.
            private JsonArray erros = new JsonArray();

            @Override
            public boolean openSession() {
                return false;
            }

            @Override
            public boolean startImportation() throws Exception {
                erros = importaAFD();
                return true;
            }

            @Override
            public void closeSession() {

            }

            @Override
            public JsonArray getErros() {
                return erros;
            }
        };
    }


}
