package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.domain.LogFolha;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriadosNCompFeriasHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class PayrollPersister implements StatusSubject {

    private boolean teste;
    private boolean parametroTeste;

    private void savePayrollParams(JdbcWrapper jdbc, Payroll folha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPBAS WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("REFERENCIA",folha.getDatRefTimestamp());
			sql.setNamedParameter("CODEMP",folha.getCodEmp());
			sql.setNamedParameter("CODFUNC",folha.getCodFunc());
			sql.setNamedParameter("TIPFOLHA",folha.getTipFolha());
			res = sql.executeQuery();

            // Variables are only saved when a base payroll row exists for this key. Otherwise the
            // method returns and nothing is written.
            if (!res.next()) { return; }

			res.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT * FROM TFPVCA WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			res = sql.executeQuery();
			// Whether a variables row already exists decides between UPDATE and INSERT below. The
			// named parameters set earlier are reused by the later statements.
			boolean isUpdate = res.next();
			sql.resetSqlBuf();

			// A null variable map skips the write entirely. An empty map still writes an empty
			// string.
			if (folha.getPayrollVariables() != null) {
				StringBuilder variaveis = new StringBuilder();
				for (Map.Entry<String, Object> entry : folha.getPayrollVariables().entrySet()) {
					addParam(variaveis, entry.getKey(), entry.getValue());
				}

				if (isUpdate) {
					sql.appendSql("UPDATE TFPVCA SET VARIAVEIS=:VARIAVEIS WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
				} else {
					sql.appendSql("INSERT INTO TFPVCA (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, VARIAVEIS) VALUES ");
					sql.appendSql("(:REFERENCIA, :CODEMP, :CODFUNC, :TIPFOLHA, :VARIAVEIS) ");
				}
				sql.setNamedParameter("VARIAVEIS",variaveis.toString().trim());
				sql.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
		}
    }

    private boolean hasRescisaoComplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'C'");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
            return res.next();
		} catch (Exception e) {
            e.printStackTrace();
            return false;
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

    /**
     * Each entry is written as "&name=value" followed by a newline. A null value leaves the value
     * part empty, for example "&X=\n".
     */
    private void addParam(StringBuilder variaveis, String param, Object value) {
        variaveis.append("&");
        variaveis.append(param);
        variaveis.append("=");
        if (value != null) {
            variaveis.append(value);
        }
        variaveis.append("\n");
    }

    private BigDecimal getSequenciaLog(JdbcWrapper jdbc, FolhaExceptionData fed, String tipFolha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM LOGFOLHA WHERE ");
			sql.appendSql("REFERENCIA = :REFERENCIA AND ");
			sql.appendSql("TIPFOLHA = :TIPFOLHA AND ");
			sql.appendSql("CODEMP = :CODEMP AND ");
			sql.appendSql("CODFUNC = :CODFUNC AND ");
			sql.appendSql("CODERRO = :CODERRO AND ");
			sql.appendSql("TIPERRO = :TIPERRO ");
			sql.setNamedParameter("REFERENCIA", fed.getReferencia());
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODEMP", fed.getCodEmp());
			sql.setNamedParameter("CODFUNC", fed.getCodFunc());
			sql.setNamedParameter("CODERRO", BigDecimal.valueOf(fed.getErrorCode()));
			sql.setNamedParameter("TIPERRO", BigDecimal.valueOf(fed.getErrorType()));
			res = sql.executeQuery();

            if (res.next()) {
                BigDecimal val = res.getBigDecimal(1);
                // A null MAX means no previous log for this key, so -1 becomes 0. Example: with an
                // existing max of 4 the next value is 5.
                if (val == null) { val = BigDecimal.valueOf(-1); }
                return val.add(BigDecimal.ONE);
            }
            return BigDecimal.ZERO;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private JsonArray getLogfolha(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String tipFol, Timestamp dtRef, boolean teste) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ");
			sql.appendSql("REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TABELATESTE = :TABELATESTE");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			sql.setNamedParameter("TIPFOLHA", tipFol);
			sql.setNamedParameter("TABELATESTE", teste ? "S" : "N");

			JsonArray result = new JsonArray();
			JsonObject jo;

			res = sql.executeQuery();
            while (res.next()) {
                jo = new JsonObject();
                jo.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                jo.addProperty("CODANA", res.getBigDecimal("CODANA"));
                jo.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                jo.addProperty("CODERRO", res.getBigDecimal("CODERRO"));
                jo.addProperty("TIPERRO", res.getBigDecimal("TIPERRO"));
                jo.addProperty("PROBLEMA", res.getString("PROBLEMA"));
                jo.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(res.getTimestamp("REFERENCIA")));
                jo.addProperty("STRACE", res.getString("STRACE"));
                jo.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
                jo.addProperty("DISMISS", res.getString("DISMISS"));
                jo.addProperty("TABELATESTE", res.getString("TABELATESTE"));
                result.add(jo);
            }
            return result;
		} catch (Exception e) {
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

    private void createLogFolha(JdbcWrapper jdbc, FolhaExceptionData fed, Payroll folha) throws Exception {
        // Payroll types "1" and "2" keep their own type. Every other type takes the one carried by
        // the exception data, and "T" is then stored as "M". The same resolved type is used for
        // the lookup, the new record and the sequence, so they stay consistent.
        String tipFolha = !folha.getTipFolha().equals("1") && !folha.getTipFolha().equals("2") ? fed.getTipFolha() : folha.getTipFolha();
        if ("T".equals(tipFolha)) { tipFolha = "M"; }
        // Reuses an existing log row for the same key and error when there is one. In that case
        // its fields are overwritten rather than a duplicate being added.
        LogFolha log = LogFolha.findByPK(jdbc, fed.getCodEmp(), fed.getCodFunc(), tipFolha, fed.getReferencia(), BigDecimal.valueOf(fed.getErrorCode()), BigDecimal.valueOf(fed.getErrorType()));
        if (log == null) {
            log = new LogFolha(tipFolha, BigDecimal.valueOf(fed.getErrorType()), fed.getReferencia(), BigDecimal.valueOf(fed.getErrorCode()), fed.getCodEmp(), fed.getCodFunc());
        }
        log.setPROBLEMA(fed.getProblem());
        log.setSTRACE(fed.getSTrace());
        log.setDISMISS("N");
        log.setCODANA(fed.getCodana());


        if (folha.getParams() != null) {
            log.setPARAMS(folha.getParams().toString());
        }

        // If no user is authenticated in the current context, the payroll's own user code is used
        // instead.
        try {
            log.setCODUSUDISMISS(AuthenticationInfo.getCurrent().getUserID());
        } catch (Exception e) {
            log.setCODUSUDISMISS(folha.getCodUsu());
        }

        // The log is marked as test data only when the test parameter is on and this run is a
        // test.
        log.setTABELATESTE(parametroTeste && teste ? "S" : "N");
        // The sequence is looked up again on every save, so it is MAX+1 even when an existing row
        // is being updated.
        log.setSEQUENCIA(getSequenciaLog(jdbc, fed, tipFolha));
        log.setDTHR(TimeUtils.getNow());
        log.saveOrUpdate(jdbc);
    }

    private void alteraCODTPRFuncionario(Payroll folha) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
        try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			// Parameters are bound before the SQL text is appended, and the statement runs on its
			// own session and connection.
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.appendSql("UPDATE TFPFUN SET CODTPR = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.executeUpdate();
		} catch (Exception e) {
            e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);		}
    }

    private BigDecimal criaOcorrencia(JdbcWrapper jdbc, Payroll folha, BigDecimal codHistOcor, Timestamp dtAdm) throws Exception {
		NativeSql sql = null;
		BigDecimal nuocor = null;
        try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPOCO (NUOCOR, CODEMP, CODFUNC, DTINICOCOR, DTFINALOCOR, CODHISTOCOR, DESCROCOR)");
			sql.appendSql("VALUES (:NUOCOR, :CODEMP, :CODFUNC, :DTINICOCOR, :DTFINALOCOR, :CODHISTOCOR, :DESCROCOR)");

            boolean feriasCol = JsonUtils.getBoolean(folha.getParams(), "feriasCol");
            // For collective vacations the paid-leave days extend the period. The minus one is
            // there because the start day itself counts. Example: 20 vacation days plus 10
            // paid-leave days gives an offset of 29, so leaving on day 1 ends on day 30 before
            // holidays are added.
            int diasFerias = feriasCol ? folha.getDiasFerias() + folha.getDiasLicRem() - 1 : folha.getDiasFerias() - 1;
            // Holidays between departure and the provisional end date are counted and added to the
            // end date afterward. For that reason the counting window uses diasFerias without the
            // holidays.
            int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(folha.getCodEmp(), folha.getCodFunc(), folha.getDtSaidaFerias(), TimeUtils.dataAddDay(folha.getDtSaidaFerias(), diasFerias));
            // Example: an offset of 29 plus 2 holidays puts the end date 31 days after departure.
            Timestamp dtFinal = TimeUtils.dataAddDay(folha.getDtSaidaFerias(), diasFerias + diasNaoComputados);
            String descOcor;
            // If the acquisition end date cannot be read, the description falls back to an empty
            // string and the insert still goes ahead.
            try {
                descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis().getTime());
            } catch (Exception e) {
                descOcor = "";
            }
            if (feriasCol) {
                // For collective vacations that start before the acquisition period closes, the
                // displayed end is the acquisition end unless admission falls on the acquisition
                // start. In that case the displayed end is the day before departure.
                if (folha.getDtSaidaFerias() != null && folha.getFimPerAquis() != null && folha.getDtSaidaFerias().before(folha.getFimPerAquis())) {
                    if (dtAdm.compareTo(folha.getIniPerAquis()) != 0) {
                        descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis());
                    } else {
                        descOcor = TimeUtils.formataDDMMYYYY(TimeUtils.dataAddDay(folha.getDtSaidaFerias(), -1).getTime());
                    }
                } else {
                    try {
                        descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis().getTime());
                    } catch (Exception e) {
                        descOcor = "";
                    }
                }
            }
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("DTINICOCOR", folha.getDtSaidaFerias());
			sql.setNamedParameter("DTFINALOCOR", dtFinal);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DESCROCOR", ("Aquisitivo " + TimeUtils.formataDDMMYYYY(folha.getIniPerAquis()) + " a " + descOcor + " " + (folha.getDiasAbono() > 0 ? "com abono pecuniário" : "") + " " + (feriasCol ? "(Férias Coletivas " + formatDate(folha.getIniFerias()) + " a " + formatDate(dtFinal) + ")" : "") + (folha.getDiasLicRem() > 0 ? " - Licença remunerada " + folha.getDiasLicRem() + (folha.getDiasLicRem() > 1 ? " dias" : " dia") : "")));

			// The new id is only a starting point, because the retry loop below may move it up.
			nuocor = FolhaUtils.getNewId(jdbc, "TFPOCO", "NUOCOR");
			sql.setNamedParameter("NUOCOR", nuocor);
            // On a failed insert (e.g. key already taken), retry with the next NUOCOR
            boolean inseriu = false;
            // Keeps trying until an insert succeeds, moving NUOCOR up by one after each failure.
            // Any exception counts as a taken key, so an error that happens on every attempt
            // repeats forever. The returned NUOCOR is the key actually written, which may be
            // greater than the id first obtained.
            while (!inseriu) {
                try {
					inseriu = sql.executeUpdate();
                } catch (Exception e) {
                    nuocor = nuocor.add(BigDecimal.ONE);
					sql.setNamedParameter("NUOCOR", nuocor);
                }
            }
            return nuocor;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private int getRemainingDays(JdbcWrapper jdbc, Payroll folha, Timestamp dtIniAqui) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQUENCIA, NUMDIASFER FROM TFPFER WHERE ");
			sql.appendSql("CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI ");
			// Only considers the latest sequence for the period, and only when that row has not
			// been taken yet (no departure, no forecast, not marked as taken). In any other case
			// the result is 0.
			sql.appendSql("AND DTSAIDA IS NULL AND DTPREVISTA IS NULL AND ATUALFERGOZ = 'N' ");
			sql.appendSql("AND SEQUENCIA = (");
			sql.appendSql("\t\tSELECT MAX(SEQUENCIA) FROM TFPFER WHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI");
			sql.appendSql(")");
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());

			res = sql.executeQuery();
            if (res.next()) {
                return res.getInt("NUMDIASFER");
            }
            return 0;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void inserirTFPFER(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, Timestamp dtFinAqui, BigDecimal diasFeriasColetivas, BigDecimal diasAnt, BigDecimal sequencia, BigDecimal diasLicRem, Timestamp dtLimGozFer) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
        JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
		BigDecimal numDiasFer = BigDecimal.valueOf(30);
		BigDecimal diasFer = BigDecimal.valueOf(30);
		BigDecimal qtdDiasFer = BigDecimal.ZERO;
        try {
            // Contracted vacation days default to 30 when the employee data or its DIASFERIAS
            // field is missing.
            if (dadosFunc != null) {
                diasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");
                if (diasFer == null) { diasFer = numDiasFer; }
            }
            // The days recorded are 30 minus the days already used, for example 30 − 10 = 20. This
            // is independent of the DIASFERIAS value.
            numDiasFer = numDiasFer.subtract(diasAnt);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(NUMDIASFER) AS DIAS FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI");
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);
			sql.setNamedParameter("DTINIAQUI",dtIniAqui);
			rs = sql.executeQuery();
            if (rs.next()) {
                qtdDiasFer = rs.getBigDecimal("DIAS");
                if (qtdDiasFer == null) { qtdDiasFer = BigDecimal.ZERO; }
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

        try {
            // A new row is inserted only while the days already recorded for this acquisition
            // period are fewer than the contracted days. Otherwise nothing is written.
            if (qtdDiasFer.compareTo(diasFer) < 0) {
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPFER\n");
                sql.appendSql("(CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, ATUALFERGOZ, DIGITADO, NUMDIASLICREM,DTLIMGOZFER)\n");
                sql.appendSql("VALUES(:CODEMP, :CODFUNC, :DTINIAQUI, :DTFINAQUI, :SEQUENCIA, :NUMDIASFER, :ATUALFERGOZ, :DIGITADO, :NUMDIASLICREM,:DTLIMGOZFER)");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DTINIAQUI", dtIniAqui);
                sql.setNamedParameter("DTFINAQUI", dtFinAqui);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("NUMDIASFER", numDiasFer);
                sql.setNamedParameter("ATUALFERGOZ", "N");
                sql.setNamedParameter("DIGITADO", "N");
                sql.setNamedParameter("NUMDIASLICREM", diasLicRem);
                sql.setNamedParameter("DTLIMGOZFER", dtLimGozFer);
                sql.executeUpdate();
            }
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private BigDecimal getNumRPA() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal numRPA = BigDecimal.ONE;
        try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
            // Falls back to 1 only if no id is obtained and no exception is thrown.
            numRPA = FolhaUtils.getNewId(jdbc, "TFPBSU", "NUMRPA");
		} catch (Exception e) {
            e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);	
		}
        return numRPA;
    }

    private void setParametroTeste() {
        try {
            // The comparison is by identity with Boolean.TRUE. If reading the parameter fails,
            // test tables are assumed.
            parametroTeste = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
        } catch (Exception e) {
            parametroTeste = true;
        }
    }

    /**
     * Adds a per-payroll-type offset to the event sequence so each type gets its own range.
     * Example: event 15 on type "D" gives 415. An unknown type adds 0.
     */
    private BigDecimal getSequenciaFol(Payroll folha, PayrollItem evento) {
        BigDecimal sequencia = BigDecimal.valueOf(evento.getSeqEve());
        HashMap<String, BigDecimal> sequenciaMap = new HashMap<>();
        sequenciaMap.put("F", BigDecimal.valueOf(200));
        sequenciaMap.put("1", BigDecimal.valueOf(200));
        sequenciaMap.put("2", BigDecimal.valueOf(200));
        sequenciaMap.put("U", BigDecimal.valueOf(300));
        sequenciaMap.put("D", BigDecimal.valueOf(400));
        sequenciaMap.put("C", BigDecimal.valueOf(500));
        sequenciaMap.put("R", BigDecimal.valueOf(600));
        sequenciaMap.put("L", BigDecimal.valueOf(600));
        sequenciaMap.put("O", BigDecimal.valueOf(700));
        sequenciaMap.put("S", BigDecimal.valueOf(800));
        sequenciaMap.put("P", BigDecimal.valueOf(1000));
        sequencia = sequencia.add(BigDecimalUtil.getValueOrZero(sequenciaMap.get(folha.getTipFolha())));
        return sequencia;
    }

}
