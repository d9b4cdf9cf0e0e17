/*
 * Stores special-average settings as rows of TFPMEDESP, keyed by CODREGCALC and CODMEDESP. It also
 * manages average groups, which exist only as the GRUPOMEDIAS name written on TFPEVE events. Most
 * methods build their own NativeSql over the shared jdbcWrapper, bind named parameters, run one
 * statement and release it in a finally block through closeStatements. Failures are caught and
 * printed to standard error, so callers get an empty or partial collection, false or null instead
 * of an exception. New TFPMEDESP rows take their key from getCodMaxTFPMEDESP. Creating, renaming
 * and removing an event group all go through the single UPDATE in criaGrupoDeMedias.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMedias;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoMediaEvento;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private and abstract, so instances come only from subclasses in this package; both
 * provider interfaces are served by the same object and share its two fields.
 */
abstract class MediasEspeciaisProviderImpl implements MediasEspeciaisProvider, GrupoDeMediasProvider {

    /**
     * Connection source handed to each NativeSql this class creates; each method opens and
     * releases its own statement on it.
     */
    private final JdbcWrapper jdbcWrapper;
    /**
     * Used only by listaMediasEspecial, which sets a statement and parameter on it before each
     * query, so it carries that state between calls; getSqlProvider exposes the same instance.
     */
    private FolhaSqlProvider sqlProvider;

    protected MediasEspeciaisProviderImpl(final JdbcWrapper jdbcWrapper, FolhaSqlProvider sqlProvider) {
        this.jdbcWrapper = jdbcWrapper;
        this.sqlProvider = sqlProvider;
    }

    /**
     * Reads the TFPMEDESP rows of one calculation and, for each row, runs a second query for the
     * codes of the events in that row's group. For example, two rows with groups A and B give two
     * map entries, each holding the CODEVENTO values of the events tagged A or B. If a query fails
     * partway, the map holds the entries read up to that point.
     */
    @Override
    public Map<MediasEspeciais, List<Integer>> obterEventosPorGrupo(BigDecimal codRegCalc) {
        NativeSql sql = null;
        ResultSet res = null;
        Map<MediasEspeciais, List<Integer>> grupoDeMedias = new HashMap<MediasEspeciais, List<Integer>>();
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT GRUPOMEDIA, " +
                          "        CODMEDESP, " +
                          "        MEDESPPERIODO, " +
                          "        QTDMESESPERIODO, " +
                          "        TPDIVIDENDO, " +
                          "        TPDIVISOR, " +
                          "        MAIORVALQTDDIVIDENDO, " +
                          "        FERIAS, " +
                          "        DECTERC, " +
                          "        RESCISAO, " +
                          "        FERRECIS, " +
                          "        DECTERCRECIS " +
                          " FROM TFPMEDESP" +
                          " WHERE CODREGCALC = :CODREGCALC ");
            sql.setNamedParameter("CODREGCALC", codRegCalc);
            res = sql.executeQuery();

            while (res.next()) {
                MediasEspeciais novasMedias = new MediasEspeciais();
                novasMedias.setCodMediaEspecial(res.getBigDecimal("CODMEDESP"));
                // CODREGCALC is not in the select list, so the method argument is copied into each
                // object instead.
                novasMedias.setCodRegCalculo(codRegCalc);
                novasMedias.setGrupoMedia(res.getString("GRUPOMEDIA"));
                novasMedias.setMediaEspecialPeriodo(res.getString("MEDESPPERIODO"));
                // JDBC getInt returns 0 for an SQL NULL, so a missing month count reads as zero.
                novasMedias.setQtdMesesPeriodo(res.getInt("QTDMESESPERIODO"));
                novasMedias.setTipoDividendo(res.getString("TPDIVIDENDO"));
                novasMedias.setTipoDivisor(res.getString("TPDIVISOR"));
                novasMedias.setMaiorValQtdDividendo(res.getInt("MAIORVALQTDDIVIDENDO"));
                novasMedias.setMediaTipoFerias(res.getString("FERIAS"));
                novasMedias.setMediaTipoDecimoTerceiro(res.getString("DECTERC"));
                novasMedias.setMediaTipoRescisao(res.getString("RESCISAO"));
                novasMedias.setMediaTipoFeriasRecisao(res.getString("FERRECIS"));
                novasMedias.setMediaTipoDecimoTerceiroRescisao(res.getString("DECTERCRECIS"));

                // The nested query runs while the outer ResultSet is still open; it uses its own
                // NativeSql and releases it before the next outer row is read.
                grupoDeMedias.put(novasMedias, obterEventosDeMedias(novasMedias.getGrupoMedia()));
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            // Runs on success and on failure, so the statement is released even when mapping a row
            // throws.
            closeStatements(res, sql);
        }


        return grupoDeMedias;
    }

    /**
     * Returns the CODEVENTO of every event whose GRUPOMEDIAS equals the given name, or an empty
     * list when none match or the query fails. A null name binds as NULL, and "= NULL" matches no
     * rows in SQL, so the result is also empty.
     */
    private List<Integer> obterEventosDeMedias(final String grupoDeMedias) {
        List<Integer> eventos = new ArrayList<Integer>();
        NativeSql evtSql = null;
        ResultSet evtRes = null;
        try {
            evtSql = new NativeSql(jdbcWrapper);
            evtSql.appendSql(" SELECT CODEVENTO FROM TFPEVE eve WHERE GRUPOMEDIAS = :GRUPOMEDIA ");
            evtSql.setNamedParameter("GRUPOMEDIA", grupoDeMedias);

            evtRes = evtSql.executeQuery();
            while (evtRes.next()) {
                eventos.add(evtRes.getInt("CODEVENTO"));
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(evtRes, evtSql);
        }
        return eventos;
    }

    /**
     * Returns one flat record per TFPMEDESP row and linked event, combining each event's code and
     * description with that row's settings. A group with three events gives three records that
     * repeat the same settings. Because of the LEFT JOIN, a row whose group has no events still
     * gives one record.
     */
    @Override
    public List<GrupoMediaEvento> obterGrupoMediasPorEvento(BigDecimal codRegCalc) {
        NativeSql sql = null;
        ResultSet res = null;
        List<GrupoMediaEvento> eventos = new ArrayList<GrupoMediaEvento>();
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT  b.CODEVENTO, " +
                          "         b.DESCREVENTO, " +
                          "         a.GRUPOMEDIA, " +
                          "         a.CODMEDESP, " +
                          "         a.MEDESPPERIODO, " +
                          "         a.QTDMESESPERIODO, " +
                          "         a.TPDIVIDENDO, " +
                          "         a.TPDIVISOR, " +
                          "         a.MAIORVALQTDDIVIDENDO, " +
                          "         a.FERIAS, " +
                          "         a.DECTERC, " +
                          "         a.RESCISAO, " +
                          "         a.FERRECIS, " +
                          "         a.DECTERCRECIS " +
                          " FROM TFPMEDESP a " +
                          " LEFT JOIN TFPEVE b ON a.GRUPOMEDIA = b.GRUPOMEDIAS " +
                          " WHERE CODREGCALC = :CODREGCALC ");
            sql.setNamedParameter("CODREGCALC", codRegCalc);
            res = sql.executeQuery();
            while (res.next()) {
                GrupoMediaEvento gpEvt = new GrupoMediaEvento();
                // Null when the LEFT JOIN found no event for this row; the same holds for
                // DESCREVENTO.
                gpEvt.setCodEvento(res.getBigDecimal("CODEVENTO"));
                gpEvt.setDescEvento(res.getString("DESCREVENTO"));
                gpEvt.setGrupoMedia(res.getString("GRUPOMEDIA"));
                gpEvt.setCodMediaEspecial(res.getBigDecimal("CODMEDESP"));
                gpEvt.setMediaEspecialPeriodo(res.getString("MEDESPPERIODO"));
                gpEvt.setQtdMesesPeriodo(res.getInt("QTDMESESPERIODO"));
                gpEvt.setTipoDividendo(res.getString("TPDIVIDENDO"));
                gpEvt.setTipoDivisor(res.getString("TPDIVISOR"));
                gpEvt.setMaiorValQtdDividendo(res.getInt("MAIORVALQTDDIVIDENDO"));
                gpEvt.setMediaTipoFerias(res.getString("FERIAS"));
                gpEvt.setMediaTipoDecimoTerceiro(res.getString("DECTERC"));
                gpEvt.setMediaTipoRescisao(res.getString("RESCISAO"));
                gpEvt.setMediaTipoFeriasRecisao(res.getString("FERRECIS"));
                gpEvt.setMediaTipoDecimoTerceiroRescisao(res.getString("DECTERCRECIS"));
                eventos.add(gpEvt);
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(res, sql);
        }


        return eventos;
    }


    /**
     * Inserts a new TFPMEDESP row from the object's fields. The CODMEDESP already in the object is
     * ignored and a new key is computed. The new key is not written back to the object, so a
     * caller that needs it must read the row again. Returns the result of executeUpdate, or false
     * on any exception.
     */
    @Override
    public boolean criaMediasEspecial(MediasEspeciais mediasEspeciais) {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" INSERT INTO TFPMEDESP (CODMEDESP, CODREGCALC, GRUPOMEDIA, MEDESPPERIODO, QTDMESESPERIODO, " +
                          "                        TPDIVIDENDO, MAIORVALQTDDIVIDENDO, TPDIVISOR, FERIAS, DECTERC, " +
                          "                        RESCISAO, FERRECIS, DECTERCRECIS)  VALUES (:CODMEDESP, :CODREGCALC, :GRUPOMEDIA, :MEDESPPERIODO, :QTDMESESPERIODO, " +
                          "                                                                   :TPDIVIDENDO, :MAIORVALQTDDIVIDENDO, :TPDIVISOR, :FERIAS, :DECTERC, " +
                          "                                                                   :RESCISAO, :FERRECIS, :DECTERCRECIS) ");
            // The key is computed while the parameters are being bound, in a separate query, just
            // before the insert runs.
            sql.setNamedParameter("CODMEDESP", getCodMaxTFPMEDESP());
            sql.setNamedParameter("CODREGCALC", mediasEspeciais.getCodRegCalculo());
            sql.setNamedParameter("GRUPOMEDIA", mediasEspeciais.getGrupoMedia());
            sql.setNamedParameter("MEDESPPERIODO", mediasEspeciais.getMediaEspecialPeriodo());
            sql.setNamedParameter("QTDMESESPERIODO", mediasEspeciais.getQtdMesesPeriodo());
            sql.setNamedParameter("TPDIVIDENDO", mediasEspeciais.getTipoDividendo());
            sql.setNamedParameter("TPDIVISOR", mediasEspeciais.getTipoDivisor());
            sql.setNamedParameter("MAIORVALQTDDIVIDENDO", mediasEspeciais.getMaiorValQtdDividendo());
            sql.setNamedParameter("FERIAS", mediasEspeciais.getMediaTipoFerias());
            sql.setNamedParameter("DECTERC", mediasEspeciais.getMediaTipoDecimoTerceiro());
            sql.setNamedParameter("RESCISAO", mediasEspeciais.getMediaTipoRescisao());
            sql.setNamedParameter("FERRECIS", mediasEspeciais.getMediaTipoFeriasRecisao());
            sql.setNamedParameter("DECTERCRECIS", mediasEspeciais.getMediaTipoDecimoTerceiroRescisao());

            return sql.executeUpdate();
        } catch (Exception e) {
            System.err.println(String.format("Erro ao atualizar grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            // Passes null for the ResultSet because an INSERT produces none.
            closeStatements(null, sql);
        }
        return false;
    }

    /**
     * True when at least one TFPMEDESP row of the same calculation already uses this group name,
     * whatever its key. Returns false when there is no match and also when the query fails.
     */
    @Override
    public boolean verificaGrupoMediaEspecialExistente(MediasEspeciais mediasEspeciais) {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT 1 FROM TFPMEDESP WHERE CODREGCALC = :CODREGCALC AND GRUPOMEDIA = :GRUPOMEDIA ");
            sql.setNamedParameter("CODREGCALC", mediasEspeciais.getCodRegCalculo());
            sql.setNamedParameter("GRUPOMEDIA", mediasEspeciais.getGrupoMedia());
            res = sql.executeQuery();
            // Only the presence of a first row matters; the selected constant is never read.
            return res.next();
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(res, sql);
        }
        return false;
    }

    /**
     * Same duplicate test, but the object's own CODMEDESP is excluded, so an existing row can keep
     * its group. For example, if row 5 and row 7 both use group X, checking row 5 gives true; if
     * only row 5 uses X, it gives false.
     */
    @Override
    public boolean verificaGrupoMediaEspecial(MediasEspeciais mediasEspeciais) {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT 1 FROM TFPMEDESP WHERE CODREGCALC = :CODREGCALC AND GRUPOMEDIA = :GRUPOMEDIA AND CODMEDESP <> :CODMEDESP ");
            sql.setNamedParameter("CODREGCALC", mediasEspeciais.getCodRegCalculo());
            sql.setNamedParameter("GRUPOMEDIA", mediasEspeciais.getGrupoMedia());
            sql.setNamedParameter("CODMEDESP", mediasEspeciais.getCodMediaEspecial());
            res = sql.executeQuery();
            return res.next();
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(res, sql);
        }
        return false;
    }

    // Next CODMEDESP: current maximum plus one, or 1 when it cannot be read.
    private synchronized BigDecimal getCodMaxTFPMEDESP() {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT MAX(CODMEDESP) AS CODMEDESP FROM TFPMEDESP");
            res = sql.executeQuery();
            if (res.next()) {
                // MAX over an empty table returns one row holding NULL, so codMax is null and add
                // throws. That exception is caught below, and the method falls through to return
                // 1.
                BigDecimal codMax = res.getBigDecimal("CODMEDESP");
                // For example, a current maximum of 41 gives 42 as the next key.
                return codMax.add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao atualizar grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(res, sql);
        }
        return BigDecimal.ONE;
    }

    /**
     * Rewrites all columns of the row found by the object's current CODMEDESP and CODREGCALC. The
     * SET and WHERE key parameters come from the same getters, so the key itself never changes.
     * Returns the same object on success and null when nothing was updated or an error occurred.
     */
    @Override
    public MediasEspeciais atualizaMediasEspecial(MediasEspeciais mediasEspeciais) {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" UPDATE TFPMEDESP " +
                          " SET  CODMEDESP = :CODMEDESP, " +
                          "      CODREGCALC = :CODREGCALC, " +
                          "      GRUPOMEDIA = :GRUPOMEDIA, " +
                          "      MEDESPPERIODO = :MEDESPPERIODO, " +
                          "      QTDMESESPERIODO = :QTDMESESPERIODO, " +
                          "      TPDIVIDENDO = :TPDIVIDENDO, " +
                          "      MAIORVALQTDDIVIDENDO = :MAIORVALQTDDIVIDENDO, " +
                          "      TPDIVISOR = :TPDIVISOR, " +
                          "      FERIAS = :FERIAS, " +
                          "      DECTERC = :DECTERC, " +
                          "      RESCISAO = :RESCISAO, " +
                          "      FERRECIS = :FERRECIS, " +
                          "      DECTERCRECIS = :DECTERCRECIS " +
                          " WHERE CODMEDESP = :CODMEDESP1 " +
                          "   AND CODREGCALC = :CODREGCALC1 ");
            sql.setNamedParameter("CODMEDESP", mediasEspeciais.getCodMediaEspecial());
            sql.setNamedParameter("CODREGCALC", mediasEspeciais.getCodRegCalculo());
            sql.setNamedParameter("GRUPOMEDIA", mediasEspeciais.getGrupoMedia());
            sql.setNamedParameter("MEDESPPERIODO", mediasEspeciais.getMediaEspecialPeriodo());
            sql.setNamedParameter("QTDMESESPERIODO", mediasEspeciais.getQtdMesesPeriodo());
            sql.setNamedParameter("TPDIVIDENDO", mediasEspeciais.getTipoDividendo());
            sql.setNamedParameter("MAIORVALQTDDIVIDENDO", mediasEspeciais.getMaiorValQtdDividendo());
            sql.setNamedParameter("TPDIVISOR", mediasEspeciais.getTipoDivisor());
            sql.setNamedParameter("FERIAS", mediasEspeciais.getMediaTipoFerias());
            sql.setNamedParameter("DECTERC", mediasEspeciais.getMediaTipoDecimoTerceiro());
            sql.setNamedParameter("RESCISAO", mediasEspeciais.getMediaTipoRescisao());
            sql.setNamedParameter("FERRECIS", mediasEspeciais.getMediaTipoFeriasRecisao());
            sql.setNamedParameter("DECTERCRECIS", mediasEspeciais.getMediaTipoDecimoTerceiroRescisao());
            sql.setNamedParameter("CODMEDESP1", mediasEspeciais.getCodMediaEspecial());
            sql.setNamedParameter("CODREGCALC1", mediasEspeciais.getCodRegCalculo());

            // A false result raises SKError, but the catch below only prints it, so the caller
            // sees it as a null return.
            if (!sql.executeUpdate()) {
                throw SKError.registry(TSLevel.ERROR
                        , "PES_E00723"
                        , new SQLException(String.format("Erro ao inserir o registro: %s", mediasEspeciais.getCodMediaEspecial()))
                );
            }
            return mediasEspeciais;
        } catch (Exception e) {
            System.err.println(String.format("Erro ao atualizar grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(null, sql);
        }
        return null;
    }

    /**
     * Deletes the row matched by CODMEDESP and CODREGCALC. If no row was removed, the SKError
     * thrown is caught and printed, so the caller gets no signal either way.
     */
    @Override
    public void removeMediasEspecial(MediasEspeciais mediasEspeciais) {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" DELETE FROM TFPMEDESP WHERE CODMEDESP = :CODMEDESP AND CODREGCALC = :CODREGCALC ");
            sql.setNamedParameter("CODMEDESP", mediasEspeciais.getCodMediaEspecial());
            sql.setNamedParameter("CODREGCALC", mediasEspeciais.getCodRegCalculo());
            if (!sql.executeUpdate()) {
                throw SKError.registry(TSLevel.ERROR
                        , "PES_E00724"
                        , new SQLException(String.format("Erro ao inserir o registro: %s", mediasEspeciais.getCodMediaEspecial()))
                );
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao atualizar grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(null, sql);
        }
    }

    /**
     * Lists the TFPMEDESP rows of the calculation named by media.getCodRegCalculo(), with all
     * setting columns; no other field of media is used as a filter. The query is built through the
     * shared sqlProvider rather than a local NativeSql. Returns an empty or partial list on
     * failure.
     */
    @Override
    public List<MediasEspeciais> listaMediasEspecial(MediasEspeciais media, JsonObject jsonInfo) {
        ResultSet rs = null;
        List<MediasEspeciais> mediasEsp = new ArrayList<MediasEspeciais>();
        try {
            sqlProvider.setSqlStatement(" SELECT CODMEDESP, " +
                                        "        CODREGCALC, " +
                                        "        GRUPOMEDIA, " +
                                        "        MEDESPPERIODO, " +
                                        "        QTDMESESPERIODO, " +
                                        "        TPDIVIDENDO, " +
                                        "        MAIORVALQTDDIVIDENDO, " +
                                        "        TPDIVISOR, " +
                                        "        FERIAS, " +
                                        "        DECTERC, " +
                                        "        RESCISAO, " +
                                        "        FERRECIS, " +
                                        "        DECTERCRECIS " +
                                        " FROM TFPMEDESP " +
                                        " WHERE CODREGCALC = :CODREGCALC ");
            sqlProvider.setNamedParameter("CODREGCALC", media.getCodRegCalculo());
            rs = sqlProvider.getNativeSql(jdbcWrapper).executeQuery();
            while (rs.next()) {
                MediasEspeciais novasMedias = new MediasEspeciais();
                novasMedias.setCodMediaEspecial(rs.getBigDecimal("CODMEDESP"));
                // Unlike obterEventosPorGrupo, CODREGCALC is read from the column here.
                novasMedias.setCodRegCalculo(rs.getBigDecimal("CODREGCALC"));
                novasMedias.setGrupoMedia(rs.getString("GRUPOMEDIA"));
                novasMedias.setMediaEspecialPeriodo(rs.getString("MEDESPPERIODO"));
                novasMedias.setQtdMesesPeriodo(rs.getInt("QTDMESESPERIODO"));
                novasMedias.setTipoDividendo(rs.getString("TPDIVIDENDO"));
                novasMedias.setTipoDivisor(rs.getString("TPDIVISOR"));
                novasMedias.setMaiorValQtdDividendo(rs.getInt("MAIORVALQTDDIVIDENDO"));
                novasMedias.setMediaTipoFerias(rs.getString("FERIAS"));
                novasMedias.setMediaTipoDecimoTerceiro(rs.getString("DECTERC"));
                novasMedias.setMediaTipoRescisao(rs.getString("RESCISAO"));
                novasMedias.setMediaTipoFeriasRecisao(rs.getString("FERRECIS"));
                novasMedias.setMediaTipoDecimoTerceiroRescisao(rs.getString("DECTERCRECIS"));
                mediasEsp.add(novasMedias);
            }
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter lista de grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            // Only the ResultSet is closed here; the NativeSql from getNativeSql is never held in
            // a variable, so null goes in its place.
            closeStatements(rs, null);
        }
        return mediasEsp;
    }


    /**
     * True when at least one event carries exactly this group name. A null argument matches no
     * rows, so the result is false.
     */
    @Override
    public boolean verificaGrupoDeMedia(String grupoMedia) {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT DISTINCT GRUPOMEDIAS FROM TFPEVE WHERE GRUPOMEDIAS = :GRUPOMEDIAS AND GRUPOMEDIAS IS NOT NULL ");
            sql.setNamedParameter("GRUPOMEDIAS", grupoMedia);
            res = sql.executeQuery();
            return res.next();
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter o grupo de média. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(res, sql);
        }
        return false;
    }

    /**
     * "Creating" a group means writing its name in upper case onto one event's GRUPOMEDIAS. For
     * example, description "ferias" on event 10 sets that event's GRUPOMEDIAS to FERIAS. Returns
     * the result of executeUpdate, or false on error, including a null description, which makes
     * toUpperCase throw.
     */
    @Override
    public boolean criaGrupoDeMedias(GrupoDeMedias obj) {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql("UPDATE TFPEVE SET GRUPOMEDIAS = UPPER(:GRUPOMEDIAS) WHERE CODEVENTO = :CODEVENTO");
            // The name is upper-cased here and again by UPPER in the SQL, so the stored value is
            // upper case either way.
            sql.setNamedParameter("GRUPOMEDIAS", obj.getDescricao().toUpperCase());
            sql.setNamedParameter("CODEVENTO", obj.getCodEvento());
            return sql.executeUpdate();
        } catch (Exception e) {
            System.err.println(String.format("Erro ao atualizar grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(null, sql);
        }
        return false;
    }

    /**
     * Renaming is the same single-event UPDATE as creation; returns the object when it reports
     * success, otherwise null.
     */
    @Override
    public GrupoDeMedias atualizaGrupoDeMedias(GrupoDeMedias obj) {
        if (criaGrupoDeMedias(obj)) {
            return obj;
        }
        return null;
    }

    // Unlinks the event from its group by writing an empty group name.
    @Override
    public void removeGrupoDeMedias(GrupoDeMedias obj) {
        // The boolean result of criaGrupoDeMedias is discarded, so the caller cannot tell whether
        // the event was updated.
        obj.setDescricao("");
        criaGrupoDeMedias(obj);
    }

    /**
     * Lists each distinct group name found on events, folded to upper case, so "ferias" and
     * "FERIAS" give one entry. Each GrupoDeMedias holds only the name. Events with a NULL group
     * are left out, but a stored empty string is not filtered by this query.
     */
    @Override
    public List<GrupoDeMedias> listaGrupoDeMedias() {
        ResultSet rs = null;
        NativeSql sql = null;

        List<GrupoDeMedias> mediasEspeciais = new ArrayList<GrupoDeMedias>();
        try {
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT DISTINCT UPPER(GRUPOMEDIAS) AS GRUPOMEDIAS FROM TFPEVE WHERE GRUPOMEDIAS IS NOT NULL ");

            rs = sql.executeQuery();
            while (rs.next()) {
                mediasEspeciais.add(new GrupoDeMedias(rs.getString("GRUPOMEDIAS")));
            }

        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter lista de grupo de médias. Erro: %s", e.getMessage()));
        } finally {
            closeStatements(rs, sql);
        }
        return mediasEspeciais;
    }

    /**
     * Closes the ResultSet first, then releases the statement; either argument may be null. A
     * SQLException from closing is printed rather than thrown, so cleanup never replaces the
     * caller's result.
     */
    private void closeStatements(ResultSet rs, NativeSql sql) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same shared provider, so a caller sees whatever statement and parameter
     * listaMediasEspecial last set on it.
     */
    public FolhaSqlProvider getSqlProvider() {
        return sqlProvider;
    }
}
