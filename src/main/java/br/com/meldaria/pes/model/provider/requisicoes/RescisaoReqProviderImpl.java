/*
 * Writes three kinds of rows. It inserts into TRSREQ and returns the new NUREQUISICAO, inserts a
 * TRSANU announcement tied to a request number, and updates a TFPREQRESC row located through
 * TFPREQ's ORIGEMID. Each public method builds a NativeSql on the shared JdbcWrapper and binds
 * named parameters that match the SQL constants set in the static block. It then releases the
 * NativeSql in finally. All three writes go through executeUpdate, which turns a false result into
 * a registered SKError with code PES_E00153.
 */
package br.com.meldaria.pes.model.provider.requisicoes;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.model.RequisicaoResVaga;
import br.com.meldaria.pes.model.helpers.model.RescisaoReqFunc;
import br.com.meldaria.pes.model.helpers.model.RescisaoReqNovaVaga;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RescisaoReqProviderImpl implements RescisaoReqProvider {

    /**
     * These constants are assigned once in the static block at the end of the class. The
     * placeholders in each string must match the names passed to setNamedParameter.
     */
    private static final String NOVO_ANUNCIO_VAGA_SQL;
    private static final String NOVA_REQ_TSRREQ_SQL;
    private static final String ATUALIZA_VAGA_TFPREQRESC;
    private static final String OBTER_TFPREQRESC_ORIGEM_ID;
    /**
     * Shared by every NativeSql this class opens and by the FolhaUtils.getNewId calls.
     */
    private final JdbcWrapper jdbc;

    public RescisaoReqProviderImpl(final JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Inserts one TRSANU row linked to numReq. A null SALMIN or SALMAX is stored as zero.
     */
    @Override
    public void criarNovoAnuncioDeVaga(final BigDecimal numReq, RescisaoReqNovaVaga novoAnuncio) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(this.jdbc);
            BigDecimal salmin = novoAnuncio.getSALMIN();
            BigDecimal salmax = novoAnuncio.getSALMAX();
            sql.appendSql(RescisaoReqProviderImpl.NOVO_ANUNCIO_VAGA_SQL);
            // The placeholder is spelled CODANUCIO both here and in NOVO_ANUNCIO_VAGA_SQL, while
            // the column is CODANUNCIO. The two placeholder spellings must stay in step.
            sql.setNamedParameter("CODANUCIO", FolhaUtils.getNewId(this.jdbc, "TRSANU", "CODANUNCIO"));
            sql.setNamedParameter("DESCRVAGA", novoAnuncio.getDESCRVAGA());
            sql.setNamedParameter("NUVAGAS", novoAnuncio.getNUVAGAS());
            sql.setNamedParameter("RESUMO", novoAnuncio.getRESUMO());
            sql.setNamedParameter("FAIXASALARIALINICIAL", (salmin == null) ? BigDecimal.ZERO : salmin);
            sql.setNamedParameter("FAIXASALARIALFINAL", (salmax == null) ? BigDecimal.ZERO : salmax);
            sql.setNamedParameter("GRAUINSTR", novoAnuncio.getNIVESC());
            sql.setNamedParameter("NUREQUISICAO", numReq);
            // Throws PES_E00153 when the insert does not report success. finally still releases
            // sql.
            this.executeUpdate(sql);
        } finally {
            this.releaseResources(sql);
        }

    }

    /**
     * Inserts one TRSREQ row from the VAGA and FUNC parts of requisicaoResVaga. It returns the
     * number used, which criarNovoAnuncioDeVaga takes as numReq.
     */
    @Override
    public BigDecimal criarNovaRequisicaoTSRREQ(final RequisicaoResVaga requisicaoResVaga) throws Exception {
        NativeSql sql = null;
        // The id is fetched before the try, so a failure here leaves no NativeSql to release. This
        // same value is bound below and returned.
        BigDecimal nuRequisicao = FolhaUtils.getNewId(this.jdbc, "TRSREQ", "NUREQUISICAO");
        try {
            sql = new NativeSql(this.jdbc);
            // A null VAGA or FUNC fails with a NullPointerException at the first getter below,
            // before any SQL runs.
            RescisaoReqNovaVaga vaga = requisicaoResVaga.getVAGA();
            RescisaoReqFunc funcionario = requisicaoResVaga.getFUNC();

            sql.appendSql(RescisaoReqProviderImpl.NOVA_REQ_TSRREQ_SQL);

            sql.setNamedParameter("NUREQUISICAO", nuRequisicao);
            sql.setNamedParameter("DESCRREQUISICAO", vaga.getDESCRVAGA());
            // Only CODEMP is taken from the employee. Every other value comes from the vacancy,
            // the session or the clock.
            sql.setNamedParameter("CODEMP", funcionario.getCODEMP());
            sql.setNamedParameter("CODDEP", vaga.getCODDEP());
            sql.setNamedParameter("CODCARGO", vaga.getCODCARGO());
            // The requester is the current authenticated user and the date is the current time.
            // Neither comes from requisicaoResVaga.
            sql.setNamedParameter("CODUSUREQUISITANTE", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DTREQUISICAO", TimeUtils.getNow());
            sql.setNamedParameter("TIPVAGA", vaga.getTIPVAGA());
            sql.setNamedParameter("QTDVAGAS", vaga.getNUVAGAS());
            sql.setNamedParameter("VINCULO", vaga.getVINCULO());
            sql.setNamedParameter("CODCARGAHOR", vaga.getCODCARGAHOR());
            sql.setNamedParameter("PERMESES", vaga.getPERMESES());
            // Unlike the other two methods, this one binds null salary bounds as they are instead
            // of replacing them with zero.
            sql.setNamedParameter("INIFAIXSAL", vaga.getSALMIN());
            sql.setNamedParameter("FIMFAIXSAL", vaga.getSALMAX());


            this.executeUpdate(sql);
        } finally {
            this.releaseResources(sql);
        }
        return nuRequisicao;
    }

    /**
     * Updates the TFPREQRESC row whose ID equals the ORIGEMID found for idRequisicao. It copies
     * the vacancy fields and always sets TEMVAGA to 1.
     */
    @Override
    public void atualizaVagaRescisao(final BigDecimal idRequisicao, final RescisaoReqNovaVaga vaga) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(this.jdbc);
            BigDecimal salmin = vaga.getSALMIN();
            BigDecimal salmax = vaga.getSALMAX();
            // The lookup runs its own query before the update. If no matching request exists it
            // throws PES_E00153, and finally still releases the NativeSql created above.
            BigDecimal obterOriginID = this.obterOriginID(idRequisicao);
            sql.appendSql(RescisaoReqProviderImpl.ATUALIZA_VAGA_TFPREQRESC);
            sql.setNamedParameter("DESCRVAGA", vaga.getDESCRVAGA());
            sql.setNamedParameter("NUVAGAS", vaga.getNUVAGAS());
            sql.setNamedParameter("RESUMO", vaga.getRESUMO());
            // Null salary bounds become zero, as in criarNovoAnuncioDeVaga.
            sql.setNamedParameter("FAIXASALARIALINICIAL", (salmin == null) ? BigDecimal.ZERO : salmin);
            sql.setNamedParameter("FAIXASALARIALFINAL", (salmax == null) ? BigDecimal.ZERO : salmax);
            sql.setNamedParameter("GRAUINSTR", vaga.getNIVESC());
            sql.setNamedParameter("TEMVAGA", 1);
            sql.setNamedParameter("PERMESES", vaga.getPERMESES());
            sql.setNamedParameter("TIPVAGA", vaga.getTIPVAGA());
            // REQID is the looked-up ORIGEMID, not idRequisicao. For example, request 10 with
            // ORIGEMID 42 updates TFPREQRESC row 42.
            sql.setNamedParameter("REQID", obterOriginID);
            this.executeUpdate(sql);
        } finally {
            this.releaseResources(sql);
        }

    }

    /**
     * Maps a TFPREQ id to its ORIGEMID, matching only rows whose ORIGEMTIPO is 'R'. Only the first
     * row is read.
     */
    private BigDecimal obterOriginID(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        // This zero is never returned. With no row the method throws, and a row with a NULL
        // ORIGEMID makes getBigDecimal return null.
        BigDecimal origemId = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(RescisaoReqProviderImpl.OBTER_TFPREQRESC_ORIGEM_ID);
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();
            if (res.next()) {
                origemId = res.getBigDecimal("ORIGEMID");
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00153", new Exception("Erro ao salvar vaga"));
            }
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                res = null;
            }

            // The ResultSet is closed before the statement is released. A close error is only
            // printed, so any exception from the try still propagates.
            this.releaseResources(sql);
        }
        return origemId;
    }

    /**
     * Uses the same PES_E00153 code and message that obterOriginID throws when no row is found.
     */
    private void executeUpdate(NativeSql sql) throws Exception {
        if (!sql.executeUpdate()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00153", new Exception("Erro ao salvar vaga"));
        }
    }

    /**
     * The null check covers a NativeSql constructor that threw before sql was assigned.
     */
    private void releaseResources(final NativeSql sql) {
        if (sql != null) {
            NativeSql.releaseResources(sql);
        }
    }

    static {
        NOVO_ANUNCIO_VAGA_SQL = "INSERT INTO TRSANU (CODANUNCIO, DESCRVAGA, NUVAGAS, RESUMO, FAIXASALARIALINICIAL, FAIXASALARIALFINAL, GRAUINSTR, NUREQUISICAO) " +
                " VALUES (:CODANUCIO, :DESCRVAGA, :NUVAGAS, :RESUMO, :FAIXASALARIALINICIAL, :FAIXASALARIALFINAL, :GRAUINSTR, :NUREQUISICAO) ";

        NOVA_REQ_TSRREQ_SQL = "INSERT INTO TRSREQ (NUREQUISICAO, DESCRREQUISICAO, CODEMP, CODDEP, " +
                "CODCARGO, CODUSUREQUISITANTE, DTREQUISICAO, TIPVAGA, QTDVAGAS, VINCULO, CODCARGAHOR, PERMESES, INIFAIXSAL, FIMFAIXSAL) " +
                " VALUES (:NUREQUISICAO, :DESCRREQUISICAO, :CODEMP, :CODDEP, :CODCARGO, :CODUSUREQUISITANTE, :DTREQUISICAO, :TIPVAGA, :QTDVAGAS, :VINCULO, :CODCARGAHOR, :PERMESES, :INIFAIXSAL, :FIMFAIXSAL) ";

        ATUALIZA_VAGA_TFPREQRESC = " UPDATE TFPREQRESC SET DESCRVAGA = :DESCRVAGA, NUVAGAS = :NUVAGAS, RESUMO = :RESUMO, "
                + " FAIXASALARIALINICIAL = :FAIXASALARIALINICIAL, FAIXASALARIALFINAL = :FAIXASALARIALFINAL,"
                + " GRAUINSTR = :GRAUINSTR, TEMVAGA = :TEMVAGA, PERMESES = :PERMESES, TIPVAGA = :TIPVAGA"
                + " WHERE ID = :REQID";

        // Reads from TFPREQ, while ATUALIZA_VAGA_TFPREQRESC writes to TFPREQRESC using the id
        // found here.
        OBTER_TFPREQRESC_ORIGEM_ID = "SELECT ORIGEMID FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'R' AND REQ.ID = :ID";
    }
}
