/*
 * Runs a batch of requested analyses for one request and gathers their results into a JSON array.
 * runAnalise first fills in a missing base salary in the request body, reading it from the
 * employee table through getSalBase. It then walks the list of numeric ids, maps each one to an
 * analysis class, and calls evaluate with the id and the shared request body. Each non-null result
 * is appended after conversion by toJsonObject. The base-salary step changes requestBody before
 * the loop starts, so every analysis in the batch sees the same SALBASE value.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.folha.analises.AfastamentoColaboradores;
import br.com.meldaria.pes.model.folha.analises.CustoEstagiariosPorEmpresaNaReferencia;
import br.com.meldaria.pes.model.folha.analises.CustoMenorAprendizPorEmpresaNaReferencia;
import br.com.meldaria.pes.model.folha.analises.CustoTotalHorasExtrasColaboradoresUltimasReferencias;
import br.com.meldaria.pes.model.folha.analises.CustoTotalHorasExtrasPorEventoColaboradores;
import br.com.meldaria.pes.model.folha.analises.CustosHorasExtrasPorDepartamento;
import br.com.meldaria.pes.model.folha.analises.CustosHorasExtrasPorEmpresaNaReferencia;
import br.com.meldaria.pes.model.folha.analises.DescontosFaltasColaboradoresUltimasReferencias;
import br.com.meldaria.pes.model.folha.analises.DescontosFaltasPorEmpresaNaReferencia;
import br.com.meldaria.pes.model.folha.analises.EstadoCivil;
import br.com.meldaria.pes.model.folha.analises.EvolucaoSalarialIndividual;
import br.com.meldaria.pes.model.folha.analises.EvolucaoSalario;
import br.com.meldaria.pes.model.folha.analises.FaixaEtariaCalc;
import br.com.meldaria.pes.model.folha.analises.FaixaEtariaFunc;
import br.com.meldaria.pes.model.folha.analises.FuncionariosFeriasVencidas;
import br.com.meldaria.pes.model.folha.analises.GastosLiderados;
import br.com.meldaria.pes.model.folha.analises.GrauInstrucao;
import br.com.meldaria.pes.model.folha.analises.HistRemunPorClassifEventoEReferencia;
import br.com.meldaria.pes.model.folha.analises.HorasExtrasPorEventoInd;
import br.com.meldaria.pes.model.folha.analises.IdadeAtualFuncionarioIndividual;
import br.com.meldaria.pes.model.folha.analises.MaiorCustoHoraExtraPorDepartamento;
import br.com.meldaria.pes.model.folha.analises.MaiorSalarioLiderado;
import br.com.meldaria.pes.model.folha.analises.MaxMediaSalario;
import br.com.meldaria.pes.model.folha.analises.MediaSalarialPorCargo;
import br.com.meldaria.pes.model.folha.analises.MediaSalario;
import br.com.meldaria.pes.model.folha.analises.MediaSalarioLideradoPorSexo;
import br.com.meldaria.pes.model.folha.analises.MediaSalarioPorDepartamento;
import br.com.meldaria.pes.model.folha.analises.MenorCustoHoraExtraPorDepartamento;
import br.com.meldaria.pes.model.folha.analises.MenorSalarioLiderado;
import br.com.meldaria.pes.model.folha.analises.MenorSalarioPorCargo;
import br.com.meldaria.pes.model.folha.analises.MinMediaSalario;
import br.com.meldaria.pes.model.folha.analises.PercentSalario;
import br.com.meldaria.pes.model.folha.analises.ProvisaoDecPorConta;
import br.com.meldaria.pes.model.folha.analises.ProvisaoDecTotal;
import br.com.meldaria.pes.model.folha.analises.ProvisaoDecTotalMensal;
import br.com.meldaria.pes.model.folha.analises.ProvisaoFeriasPorConta;
import br.com.meldaria.pes.model.folha.analises.ProvisaoFeriasTotal;
import br.com.meldaria.pes.model.folha.analises.ProvisaoFeriasTotalMensal;
import br.com.meldaria.pes.model.folha.analises.ProvisaoPorContaLiderados;
import br.com.meldaria.pes.model.folha.analises.ProvisaoTotalColaborador;
import br.com.meldaria.pes.model.folha.analises.ProvisaoTotalLiderados;
import br.com.meldaria.pes.model.folha.analises.ProximasFeriasIndividual;
import br.com.meldaria.pes.model.folha.analises.QtdAdmissoes;
import br.com.meldaria.pes.model.folha.analises.QtdColaboradores;
import br.com.meldaria.pes.model.folha.analises.QtdColaboradoresAfastados;
import br.com.meldaria.pes.model.folha.analises.QtdColaboradoresPorCargo;
import br.com.meldaria.pes.model.folha.analises.QtdDemissoes;
import br.com.meldaria.pes.model.folha.analises.QtdDependenteCol;
import br.com.meldaria.pes.model.folha.analises.QtdDependenteInd;
import br.com.meldaria.pes.model.folha.analises.QtdReqPontoAtestadoIndividualUltimosMeses;
import br.com.meldaria.pes.model.folha.analises.QtdReqPontoAtestadoLideradosUltimosMeses;
import br.com.meldaria.pes.model.folha.analises.RacaOuCor;
import br.com.meldaria.pes.model.folha.analises.SaldoBancoHorasColaborador;
import br.com.meldaria.pes.model.folha.analises.SaldoBancoHorasInd;
import br.com.meldaria.pes.model.folha.analises.TempoCasaInd;
import br.com.meldaria.pes.model.folha.analises.TempoCasaLiderados;
import br.com.meldaria.pes.model.folha.analises.TipoDeficiencia;
import br.com.meldaria.pes.model.folha.analises.TurnoverLiderados;
import br.com.meldaria.pes.model.folha.analises.UltimoAumentoSalarial;
import br.com.meldaria.pes.model.folha.analises.ValorTotalHorasExtrasIndUltimasReferencias;
import br.com.meldaria.pes.model.folha.analises.VinculoColaboradores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Holds the database access handed in at construction and dispatches analysis ids to their
 * implementations; each call to runAnalise is independent except for the request body it mutates.
 */
public class AnalyticHelper {

    /**
     * Wrapper used by getSalBase to build its NativeSql query; it must be usable for as long as
     * runAnalise may need the base-salary lookup.
     */
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;

    /**
     * Only stores the collaborators; no query runs until runAnalise needs a base salary.
     */
    public AnalyticHelper(JdbcWrapper jdbc, EntityFacade entityFacade) {
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
    }

    /**
     * Returns one JSON object per id that matched a known analysis, in the same order as ids.
     * Unknown ids are dropped, so positions in the result do not line up with positions in ids. A
     * duplicate id is evaluated again and produces a second entry. Any exception from the lookup
     * or from an evaluate call propagates and discards the results gathered so far.
     */
    public JsonArray runAnalise(JsonArray ids, JsonObject requestBody) throws Exception {

        // The lookup only happens when the caller sent the SALBASE key at all; a body without the
        // key reaches the analyses unchanged.
        if (requestBody.has("SALBASE")){
            // A present key whose value reads back as null asks for the stored salary of the
            // employee named by CODEMP and CODFUNC; a non-null value is passed on untouched.
            BigDecimal salBase = JsonUtils.getBigDecimal(requestBody,"SALBASE");
            if (salBase == null) {
                String codEmp = JsonUtils.getString(requestBody,"CODEMP");
                String codFunc = JsonUtils.getString(requestBody,"CODFUNC");
                // CODEMP and CODFUNC are read as strings and bound as such in the query, so both
                // must be present in the body for the lookup to find a row.
                salBase = getSalBase(codEmp, codFunc);
                // Overwrites the key in the caller's own JsonObject, so the caller sees the
                // filled-in value after the call. When no employee row matched, salBase is null
                // and Gson's addProperty stores a JSON null under the key, leaving it as it was.
                requestBody.addProperty("SALBASE", salBase);
            }
        }

        // Collects only successful results; an empty ids array or ids that match nothing yield an
        // empty array rather than null.
        JsonArray analises = new JsonArray();
        for (JsonElement obj : ids) {
            // Reset for every id so a miss cannot reuse the previous iteration's result and is
            // filtered out by the null check below.
            AnalyticData analyticData = null;
            // Elements that are not JSON numbers fail here and abort the whole batch. Comparison
            // uses BigDecimal.equals, which also compares scale: an id sent as 1.0 has scale 1 and
            // does not equal BigDecimal.valueOf(1), which has scale 0. Such an id matches no
            // branch and is silently skipped.
            BigDecimal id = obj.getAsBigDecimal();
            // Each branch builds a fresh analysis instance and passes the same id it matched on.
            // Several ids share one class, for example 1 and 3 for MediaSalario, or 29, 30 and 32
            // for QtdDependenteInd. Passing the id lets the shared class know which one was
            // requested. Branch order does not matter, because every id value appears in at most
            // one branch.
            if (id.equals(BigDecimal.valueOf(1))) {
                analyticData = (new MediaSalario()).evaluate(id,requestBody);
            }else if (id.equals(BigDecimal.valueOf(3))) {
                // Id 3 shares MediaSalario with id 1; any difference between them can come only
                // from inside evaluate, through the id argument.
                analyticData = (new MediaSalario()).evaluate(id,requestBody);
            }else if (id.equals(BigDecimal.valueOf(7))) {
                analyticData = (new MaxMediaSalario()).evaluate(id,requestBody);
            }else if (id.equals(BigDecimal.valueOf(71))) {
                analyticData = (new MinMediaSalario()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(8))) {
                // Ids 8 and 74 both go to PercentSalario, and the id passed along is what
                // separates them.
                analyticData = (new PercentSalario()).evaluate(id,requestBody);
            }else if (id.equals(BigDecimal.valueOf(74))) {
                analyticData = (new PercentSalario()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(9))) {
                analyticData = (new EvolucaoSalario()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(13))) {
                analyticData = (new GastosLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(11))) {
                analyticData = (new FaixaEtariaCalc()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(14))) {
                analyticData = (new MaiorSalarioLiderado()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(15))) {
                analyticData = (new MenorSalarioLiderado()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(16))) {
                analyticData = (new ProximasFeriasIndividual()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(17))) {
                analyticData = (new FaixaEtariaFunc()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(18))) {
                analyticData = (new UltimoAumentoSalarial()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(19))) {
                // Ids 19 and 51 reach the same EstadoCivil evaluation, with the id as the only
                // distinguishing input from here.
                analyticData = (new EstadoCivil()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(51))) {
                analyticData = (new EstadoCivil()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(20))) {
                analyticData = (new ProvisaoFeriasTotal()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(21))) {
                analyticData = (new ProvisaoDecTotal()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(22))) {
                analyticData = (new ProvisaoFeriasTotalMensal()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(23))) {
                analyticData = (new ProvisaoDecTotalMensal()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(24))) {
                analyticData = (new ProvisaoFeriasPorConta()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(25))) {
                analyticData = (new ProvisaoDecPorConta()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(26))) {
                analyticData = (new MediaSalarioLideradoPorSexo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(27))) {
                analyticData = (new TempoCasaInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(28))) {
                analyticData = (new TempoCasaLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(53))) {
                analyticData = (new TempoCasaLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(29))) {
                // Three ids, 29, 30 and 32, route to QtdDependenteInd, and 31 and 54 route to
                // QtdDependenteCol further down.
                analyticData = (new QtdDependenteInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(30))) {
                analyticData = (new QtdDependenteInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(32))) {
                analyticData = (new QtdDependenteInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(31))) {
                analyticData = (new QtdDependenteCol()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(54))) {
                analyticData = (new QtdDependenteCol()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(33))) {
                analyticData = (new GrauInstrucao()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(57))) {
                analyticData = (new GrauInstrucao()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(34))) {
                analyticData = (new QtdDemissoes()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(35))) {
                analyticData = (new QtdAdmissoes()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(36))) {
                analyticData = (new QtdColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(52))) {
                analyticData = (new QtdColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(37))) {
                analyticData = (new RacaOuCor()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(58))) {
                analyticData = (new RacaOuCor()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(38))) {
                analyticData = (new TipoDeficiencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(59))) {
                analyticData = (new TipoDeficiencia()).evaluate(id,requestBody);
            }  else if (id.equals(BigDecimal.valueOf(39))) {
                analyticData = (new TurnoverLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(40))) {
                // Ids 40 and 41 share ProvisaoTotalLiderados, and 42 and 43 share
                // ProvisaoTotalColaborador below; each receives its own id.
                analyticData = (new ProvisaoTotalLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(41))) {
                analyticData = (new ProvisaoTotalLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(42))) {
                analyticData = (new ProvisaoTotalColaborador()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(43))) {
                analyticData = (new ProvisaoTotalColaborador()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(44))) {
                analyticData = (new ProvisaoPorContaLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(45))) {
                analyticData = (new ProvisaoPorContaLiderados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(46))) {
                analyticData = (new HorasExtrasPorEventoInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(47))) {
                analyticData = (new CustoTotalHorasExtrasPorEventoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(55))) {
                analyticData = (new CustoTotalHorasExtrasPorEventoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(48))) {
                analyticData = (new CustoTotalHorasExtrasColaboradoresUltimasReferencias()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(61))) {
                analyticData = (new CustoTotalHorasExtrasColaboradoresUltimasReferencias()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(49))) {
                analyticData = (new ValorTotalHorasExtrasIndUltimasReferencias()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(50))) {
                analyticData = (new VinculoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(60))) {
                analyticData = (new VinculoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(56))) {
                // Id 56 has its own class for overtime cost per company, while 73 and 81 share
                // CustosHorasExtrasPorDepartamento further down.
                analyticData = (new CustosHorasExtrasPorEmpresaNaReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(62))) {
                analyticData = (new DescontosFaltasPorEmpresaNaReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(63))) {
                analyticData = (new DescontosFaltasPorEmpresaNaReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(64))) {
                analyticData = (new DescontosFaltasColaboradoresUltimasReferencias()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(65))) {
                analyticData = (new DescontosFaltasColaboradoresUltimasReferencias()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(66))) {
                analyticData = (new QtdColaboradoresAfastados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(67))) {
                analyticData = (new QtdColaboradoresAfastados()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(68))) {
                analyticData = (new AfastamentoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(69))) {
                analyticData = (new AfastamentoColaboradores()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(70))) {
                analyticData = (new CustoMenorAprendizPorEmpresaNaReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(72))) {
                analyticData = (new CustoEstagiariosPorEmpresaNaReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(73))) {
                analyticData = (new CustosHorasExtrasPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(81))) {
                analyticData = (new CustosHorasExtrasPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(4))) {
                // Low ids 4 and 2 are checked here, after the higher ones; this placement has no
                // effect on which branch is taken.
                analyticData = (new MediaSalarioPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(75))) {
                analyticData = (new MediaSalarioPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(2))) {
                analyticData = (new MediaSalarialPorCargo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(76))) {
                analyticData = (new MediaSalarialPorCargo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(77))) {
                analyticData = (new QtdColaboradoresPorCargo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(78))) {
                analyticData = (new QtdColaboradoresPorCargo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(79))) {
                analyticData = (new MaiorCustoHoraExtraPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(80))) {
                analyticData = (new MenorCustoHoraExtraPorDepartamento()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(83))) {
                analyticData = (new EvolucaoSalarialIndividual()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(84))) {
                analyticData = (new QtdReqPontoAtestadoLideradosUltimosMeses()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(85))) {
                analyticData = (new QtdReqPontoAtestadoIndividualUltimosMeses()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(86))) {
                analyticData = (new HistRemunPorClassifEventoEReferencia()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(87))) {
                analyticData = (new MenorSalarioPorCargo()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(88))) {
                analyticData = (new SaldoBancoHorasColaborador()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(89))) {
                analyticData = (new SaldoBancoHorasInd()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(90))) {
                analyticData = (new FuncionariosFeriasVencidas()).evaluate(id,requestBody);
            } else if (id.equals(BigDecimal.valueOf(101))) {
                analyticData = (new IdadeAtualFuncionarioIndividual()).evaluate(id,requestBody);
            }



            // Drops ids that matched no branch, and also any evaluate call that itself returned
            // null, without raising an error.
            if (analyticData != null) {
                // The object added is whatever toJsonObject builds, so the response shape is
                // decided by AnalyticData and not here.
                analises.add(analyticData.toJsonObject());
            }
        }
        // Returned as a fresh array owned by the caller.
        return analises;
    }

    /**
     * Returns the SALBASE column of the employee row keyed by company and employee code, or null
     * when no row matches. Only the first row is read if the query returns more than one.
     */
    private BigDecimal getSalBase(String codEmp, String codFunc) throws Exception {
        // The query runs through the JdbcWrapper given to the constructor.
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        BigDecimal salBase = null;

        // Named parameters are bound below rather than concatenated into the text, so the codes
        // reach the database as values.
        sql.appendSql("SELECT SALBASE FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
        sql.setNamedParameter("CODEMP",codEmp);
        sql.setNamedParameter("CODFUNC",codFunc);

        // The result set is consumed before any resources are released, because its values cannot
        // be read after release.
        res = sql.executeQuery();

        // A single next call picks the first row; with no row, salBase keeps its initial null,
        // which runAnalise then stores back into the body.
        if (res.next()) {
            // Read by column name, so the value keeps the scale the database returns.
            salBase = res.getBigDecimal("SALBASE");
        }

        // Releases the statement resources before the result set is closed.
        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }

        // Closes the result set once the salary has been read into a local variable.
        if (res != null) {
            res.close();
            res = null;
        }

        // The value is already copied out, so returning it after release is fine; null here means
        // no matching employee or a null column.
        return salBase;
    }


}
