package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.sun.rowset.CachedRowSetImpl;
import java.sql.ResultSet;

import javax.sql.rowset.CachedRowSet;

/**
 * Holds the statements and result sets opened while building the GPS guide; they stay open between
 * calls and are released only by terminate().
 */
public class ProcessadorGuiaGPS {

    // Fecha todos os result sets e statements abertos.
    public void terminate() throws Exception {
        // Each result set is closed together with the statement that produced it; statements
        // without a result set field are closed on their own.
        DBUtils.closeConnections(rsVarsDinamicas, sqlVarsDinamicas);
        DBUtils.closeConnections(rsCampos, queCampos);
        DBUtils.closeConnections(queVlrINSS);
        DBUtils.closeConnections(queSomas);
        DBUtils.closeConnections(queSomaRAT);
        DBUtils.closeConnections(queSENAT);
        DBUtils.closeConnections(queProcessoINSS);
        DBUtils.closeConnections(rsINSSCab, queINSSCab);
        DBUtils.closeConnections(rsINSSFin, queINSSFin);
        DBUtils.closeConnections(queBaseFin);
        DBUtils.closeConnections(queLotacao);
        DBUtils.closeConnections(queEmpresa);
        DBUtils.closeConnections(rsIndividuais, queIndividuais);
        DBUtils.closeConnections(queDepartamento);
        DBUtils.closeConnections(queContribuintes);
        DBUtils.closeConnections(rsEmpDeducoes, queEmpDeducoes);
        DBUtils.closeConnections(rsSESTSENAT, queSESTSENAT);
        DBUtils.closeConnections(rsCliRetencao, cliRetencao);
        DBUtils.closeConnections(rsRegFiscalCached, sqlRegFiscal);
    }

    private NativeSql queCampos = null;
    private ResultSet rsCampos = null;

    private NativeSql queSomas = null;

    private NativeSql queVlrINSS = null;

    private NativeSql queSomaRAT = null;

    private NativeSql queProcessoINSS = null;

    // Cabeçalho
    private NativeSql queINSSCab = null;
    private ResultSet rsINSSCab = null;

    private NativeSql queINSSFin = null;
    private ResultSet rsINSSFin = null;

    private NativeSql queBaseFin = null;

    // Lotação e Empresa
    private NativeSql queLotacao = null;
    private NativeSql queEmpresa = null;

    private NativeSql queDepartamento = null;

    private NativeSql queContribuintes = null;

    private NativeSql queEmpDeducoes = null;
    private ResultSet rsEmpDeducoes = null;

    // SEST e SENAT
    private NativeSql queSENAT = null;

    private NativeSql queSESTSENAT = null;
    /**
     * Cached row sets keep their rows after the statement is closed, so these can still be read
     * until terminate() runs.
     */
    private CachedRowSetImpl rsSESTSENAT = null;

    private NativeSql cliRetencao = null;
    private CachedRowSetImpl rsCliRetencao = null;

    private NativeSql sqlVarsDinamicas = null;
    private CachedRowSetImpl rsVarsDinamicas = null;

    private NativeSql queIndividuais = null;
    private CachedRowSetImpl rsIndividuais = null;
    private NativeSql sqlRegFiscal = null;
    /**
     * Declared through the CachedRowSet interface, unlike the other cached row sets, which use
     * CachedRowSetImpl directly.
     */
    private CachedRowSet rsRegFiscalCached = null;

    /**
     * Processa a guia sem gerar o resumo.
     *
     * @param divGrau grau de divisão repassado ao processamento.
     * @return resultado do processamento.
     * @throws Exception - qq exceção.
     */
    public JsonArray processa(int divGrau) throws Exception {
        // Delegates to the two-argument overload with false, so no summary is produced.
        return processa(divGrau, false);
    }

}
