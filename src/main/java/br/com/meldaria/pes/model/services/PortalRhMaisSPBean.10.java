package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.EvolucaoSalarialMaisHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;

/**
 * Portal RH service endpoints. Each one checks the portal session, opens a Jape session with a
 * payroll JDBC session, and always writes a JSON response, whether it succeeds or fails.
 */
public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    /**
     * Returns the donut chart of salary evolution for one employee and year. Access is checked per
     * company after the session is validated and before any query runs.
     */
    public void carregaAnaliseEvSalarialDonutChart(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        JsonArray jsonGrafico = null;
        JsonObject grafico = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            // Gson returns null for a missing "sessao" key, so a request without the key fails
            // with a NullPointerException and gets the generic failure response. Only an explicit
            // JSON null gives "Sessão inválida!".
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00581", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");

            // codEmp and codFunc arrive as strings. A missing or non-numeric value throws here and
            // ends in the generic failure response.
            BigDecimal emp = new BigDecimal(codEmp);
            BigDecimal func = new BigDecimal(codFunc);

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);
            PortalRhMaisHelper.temAcessoEvolucao(codEmp);

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            String ano = JsonUtils.getString(requestBody, "ano");

            EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);
            NativeSql sqlEvolucaoSalarialDonut = helper.getSqlEvolucaoSalarialDonutChart(codEmp, codFunc, ano);

            res = sqlEvolucaoSalarialDonut.executeQuery();

            // No rows leaves jsonGrafico null, so the success response carries a null "grafico".
            if (!res.isBeforeFirst()) {
                res.close();
                res = null;
            } else {
                jsonGrafico = new JsonArray();
                jsonGrafico = helper.geraItensDonutChart(res);
            }

            grafico.add("grafico", jsonGrafico);
            // This replaces the object filled on the line above. Only the value built by
            // createSuccessReturnObject reaches the response.
            grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);

        } catch (PortalRHAcessoProibidoException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            // The return does not skip the finally block, so the error object is still written as
            // the response.
            return;
        } catch (PortalRHSessaoExpiradaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (PortalRHRequisicaoInvalidaException e) {
            grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de donut", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(grafico);
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            jdbc = null;
            hnd = null;
        }
    }

    /**
     * Lists the distinct payroll references of one employee, newest first, as objects with a
     * "referencia" field.
     */
    public void getReferenciasHolerite(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject jsonObject = null;
        JsonArray jsonArray = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00582", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Throws when FPBLOQPORTALRH has no TSIPAR row, so every call fails with the generic
            // message until the parameter exists.
            String bloqueiaPortalRh = (String) getValueFromParameter(jdbc, "FPBLOQPORTALRH", "LOGICO");

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.REFERENCIA) ");
            sql.appendSql("FROM TFPBAS BAS ");
            sql.appendSql("WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = :CODFUNC ");
            if (bloqueiaPortalRh != null && !"".equals(bloqueiaPortalRh) && bloqueiaPortalRh.equals("S")) {
                sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = \'N\' ");
            }
            sql.appendSql("ORDER BY BAS.REFERENCIA DESC ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()) {
                jsonObject = new JsonObject();
                jsonObject.addProperty("referencia", res.getString("REFERENCIA"));
                jsonArray.add(jsonObject);
            }

            result = FolhaReturnObject.createSuccessReturnObject("referencias", jsonArray);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informações de holerite", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * Builds the payslip for one reference month. Rows with TIPFOLHA "D" go into "holeriteDec".
     * All other rows go into "holeriteGeral". Each block is left out of the response when all
     * three of its lists are empty.
     */
    public void getEventosHolerite(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;
            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00583", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referenciaCompleta");
            String folha = JsonUtils.getString(requestBody, "tipFolha");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            String bloqueiaPortalRh = (String) getValueFromParameter(jdbc, "FPBLOQPORTALRH", "LOGICO");

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("     FOL.CODEMP, ");
            sql.appendSql("     FOL.CODFUNC, ");
            sql.appendSql("     FOL.CODEVENTO, ");
            sql.appendSql("     FOL.VLREVENTO, ");
            sql.appendSql("     FOL.TIPEVENTO, ");
            sql.appendSql("     FOL.OBS, ");
            sql.appendSql("     EVE.DESCREVENTO, ");
            sql.appendSql("     FOL.INDICE, ");
            sql.appendSql("     EVE.UNIDADE, ");
            sql.appendSql("     EVE.BASELIQUIDO, ");
            sql.appendSql("     EVE.ACUMULADOR, ");
            sql.appendSql("     EVE.PROTEGIDO, ");
            sql.appendSql("     FOL.TIPFOLHA, ");
            sql.appendSql("     BAS.DTPAGAMENTO ");
            sql.appendSql(" FROM ");
            sql.appendSql("     TFPFOL FOL, ");
            sql.appendSql("     TFPEVE EVE, ");
            sql.appendSql("     TFPBAS BAS ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("     FOL.CODEMP = :CODEMP ");
            sql.appendSql("     AND FOL.CODFUNC = :CODFUNC ");
            sql.appendSql("     AND FOL.REFERENCIA = :REFERENCIA ");
            // Joining TFPBAS on the full key, including TIPFOLHA, provides DTPAGAMENTO and the
            // BLOQUEIAPORTALRH flag for each row.
            sql.appendSql("     AND BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.REFERENCIA = FOL.REFERENCIA AND BAS.TIPFOLHA = FOL.TIPFOLHA");
            // An event is shown on normal-type payrolls (N, P, R, L) when IMPHOLLERIT is M or S,
            // on type F when it is F or S, and on any payroll type when it is S.
            sql.appendSql("     AND ( ( FOL.TIPFOLHA IN (\'N\',\'P\',\'R\',\'L\') ");
            sql.appendSql("     AND EVE.IMPHOLLERIT IN (\'M\',\'S\') ) ");
            sql.appendSql("     OR ( FOL.TIPFOLHA = \'F\' ");
            sql.appendSql("     AND EVE.IMPHOLLERIT IN (\'F\',\'S\') ) ");
            sql.appendSql("     OR EVE.IMPHOLLERIT = \'S\' ) ");
            sql.appendSql("     AND FOL.CODEVENTO = EVE.CODEVENTO ");
            // "ALL" and "T" both mean every payroll type, so the type filter is skipped. A missing
            // tipFolha makes folha null, which throws here and gives the generic "#Falha# ao
            // buscar eventos" response.
            if (!folha.equals("ALL") && !folha.equals("T")) {
                sql.appendSql(" AND FOL.TIPFOLHA = :TIPFOLHA ");
                sql.setNamedParameter("TIPFOLHA", folha);
            }

            // Blocked references are hidden only when the parameter is exactly "S". Any other
            // value, including null, shows every reference.
            if (bloqueiaPortalRh != null && !"".equals(bloqueiaPortalRh) && bloqueiaPortalRh.equals("S")) {
                sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = \'N\' ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);

            String dtPagamentoGeral = null;
            String dtPagamentoDec = null;
            JsonObject evento;
            JsonArray proventos = new JsonArray();
            JsonArray descontos = new JsonArray();
            JsonArray bases = new JsonArray();
            JsonArray proventosDec = new JsonArray();
            JsonArray descontosDec = new JsonArray();
            JsonArray basesDec = new JsonArray();
            BigDecimal tipoEvento;
            ResultSet rs = null;
            Boolean pegaDtPagamentoNormal = true;
            Boolean pegaDtPagamentoDecimoTerceiro = true;
            try {
                rs = sql.executeQuery();
                while (rs.next()) {
                    tipoEvento = rs.getBigDecimal("TIPEVENTO");
                    evento = new JsonObject();

                    String tipFolha = rs.getString("TIPFOLHA");

                    //                pegar a data de pagamento na primeira passagem
                    if (pegaDtPagamentoNormal) {
                        dtPagamentoGeral = TimeUtils.formataDDMMYYYY(rs.getDate("DTPAGAMENTO"));
                        //                  deixar de ser a primeira passagem
                        pegaDtPagamentoNormal = false;
                    }

                    // Only the first "D" row sets the 13th payment date. Later "D" rows are still
                    // classified but do not change the date.
                    if ("D".equals(tipFolha) && pegaDtPagamentoDecimoTerceiro) {
                        dtPagamentoDec = TimeUtils.formataDDMMYYYY(rs.getDate("DTPAGAMENTO"));
                        pegaDtPagamentoDecimoTerceiro = false;
                    }

                    evento.addProperty("evento", String.valueOf(rs.getBigDecimal("CODEVENTO").intValue()));
                    evento.addProperty("descricao", StringUtils.getNullAsEmpty(rs.getString("DESCREVENTO")));
                    evento.addProperty("valor", rs.getBigDecimal("VLREVENTO"));
                    evento.addProperty("indice", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("INDICE")));
                    evento.addProperty("unidade", StringUtils.getNullAsEmpty(rs.getString("UNIDADE")));
                    evento.addProperty("observacao", StringUtils.getNullAsEmpty(rs.getString("OBS")));
                    evento.addProperty("tipFolha", tipFolha);

                    String baseLiquido = rs.getString("BASELIQUIDO");
                    String acumulador = rs.getString("ACUMULADOR");
                    String protegido = rs.getString("PROTEGIDO");

                    // Classification rules: a positive TIPEVENTO with BASELIQUIDO "S" is an
                    // earning, a negative one with "S" is a deduction, and BASELIQUIDO "N" with
                    // ACUMULADOR "S" and PROTEGIDO "N" is a base. Any other row, such as TIPEVENTO
                    // zero with BASELIQUIDO "S", appears in no list. A null BASELIQUIDO,
                    // ACUMULADOR or PROTEGIDO, when it is reached, throws and ends in the generic
                    // failure response.
                    if (!"D".equals(tipFolha)) {
                        if (tipoEvento.compareTo(BigDecimal.ZERO) > 0 && baseLiquido.equals("S")) {
                            proventos.add(evento);
                        } else if (tipoEvento.compareTo(BigDecimal.ZERO) < 0 && baseLiquido.equals("S")) {
                            descontos.add(evento);
                        } else if (baseLiquido.equals("N") && acumulador.equals("S") && protegido.equals("N")) {
                            bases.add(evento);
                        }
                    } else {
                        if (tipoEvento.compareTo(BigDecimal.ZERO) > 0 && baseLiquido.equals("S")) {
                            proventosDec.add(evento);
                        } else if (tipoEvento.compareTo(BigDecimal.ZERO) < 0 && baseLiquido.equals("S")) {
                            descontosDec.add(evento);
                        } else if (baseLiquido.equals("N") && acumulador.equals("S") && protegido.equals("N")) {
                            basesDec.add(evento);
                        }
                    }

                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            JsonObject resultJson = new JsonObject();
            JsonObject eventos = null;

            if (proventos.size() > 0 || descontos.size() > 0 || bases.size() > 0) {
                eventos = new JsonObject();
                eventos.add("proventos", proventos);
                eventos.add("descontos", descontos);
                eventos.add("bases", bases);
                eventos.addProperty("dtPagamento", dtPagamentoGeral);
                resultJson.add("holeriteGeral", eventos);
            }

            if (proventosDec.size() > 0 || descontosDec.size() > 0 || basesDec.size() > 0) {
                eventos = new JsonObject();
                eventos.add("proventos", proventosDec);
                eventos.add("descontos", descontosDec);
                eventos.add("bases", basesDec);
                eventos.addProperty("dtPagamento", dtPagamentoDec);
                resultJson.add("holeriteDec", eventos);
            }

            // FGTS deposits and extra info use the same reference and are added even when both
            // payslip blocks are absent.
            resultJson.add("depFGTS", this.getDepositoFGTS(jdbc, codEmp, codFunc, referencia));

            result = FolhaReturnObject.createSuccessReturnObject("holerites", resultJson);

            // "info" is added to the object returned by createSuccessReturnObject, so it sits
            // beside "holerites" and not inside it.
            JsonObject info = this.extraInfo(jdbc, codEmp, codFunc, referencia);

            result.add("info", info);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar eventos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {

            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(result);
        }
    }

    /**
     * Reads a single column of the first TSIPAR row whose CHAVE matches with LIKE. A parameter
     * containing % or _ can therefore match another key. "LOGICO" is always read as a String.
     * Other fields are returned as the driver's object type. A missing row raises PES_E00584.
     */
    public Object getValueFromParameter(JdbcWrapper jdbc, String parameter, String field) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TSIPAR WHERE CHAVE LIKE :CHAVE");
            sql.setNamedParameter("CHAVE", parameter);

            res = sql.executeQuery();

            if (res.next()) {
                return field.equals("LOGICO") ? res.getString("LOGICO") : res.getObject(field);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00584", new Exception("O parâmetro \'" + parameter + "\' não foi configurado"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

}
