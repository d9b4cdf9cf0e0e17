package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.model.PeriodoAquisitivo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PayrollPersister implements StatusSubject {

	/**
	 * Returns true if TFPVPS already holds a health plan row for the employee at the reference
	 * date. Parameter FPDTPLANOSAUDE decides whether that date is DTREF or the first day of the
	 * payment month.
	 */
	public static boolean possuiPlanoSaude(JsonObject folha) throws Exception {
		boolean result = false;
		String query = "SELECT CODEMP FROM TFPVPS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:DATAREF";
		ResultSet rs = null;
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			String referencia = JsonUtils.getString(folha, "DTREF");

			int parametro = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE",
					FolhaUtils.ParameterField.INTEIRO);

			// Com o parâmetro zerado, a referência é o primeiro dia do mês de pagamento
			if (parametro == 0) {
				// DTPGTO is expected as "dd/MM/yyyy"; any other format makes data[1] or data[2]
				// throw ArrayIndexOutOfBoundsException.
				String[] data = JsonUtils.getString(folha, "DTPGTO").split("/");

				String mes = data[1];
				String ano = data[2];

				referencia = "01/" + mes + "/" + ano;
			}

			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(folha, "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(folha, "CODFUNC"));
			sql.setNamedParameter("DATAREF", referencia);

			rs = sql.executeQuery();

			result = (rs.next());

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}

		return result;
	}

	@SuppressWarnings("unused")
	public static void salvaValoresPlanoSaude(Payroll folha) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlInsert = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			ArrayList<PayrollItem> eventos = (ArrayList<PayrollItem>) folha.getEventos();

			int parametro = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE",
					FolhaUtils.ParameterField.INTEIRO);

			sql = new NativeSql(jdbc);

			sqlInsert = new NativeSql(jdbc);

			// Every agreement in TFPCON is checked against all events of this payroll; one row per
			// agreement and sequence is inserted when the matching total is nonzero.
			sql.appendSql("SELECT CODCONVENIO, LISEVENTOS FROM TFPCON");
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODCONVENIO", res.getBigDecimal("CODCONVENIO"));
				resultJson.addProperty("LISEVENTOS", res.getString("LISEVENTOS"));
				result.add(resultJson);

				BigDecimal total = BigDecimal.ZERO;
				ArrayList<Integer> sequencias = new ArrayList<Integer>();

				String dataRef = folha.getDatRef();
				String dataPgto = folha.getDatPagto();
				BigDecimal codEmp = folha.getCodEmp();
				BigDecimal codFunc = folha.getCodFunc();
				String tipFolha = folha.getTipFolha();
				BigDecimal codUsu = folha.getCodUsu();
				String digitado = folha.getDigitado();
				Timestamp dhAlter = TimeUtils.getNow();
				String referencia = null;

				BigDecimal codigoConvenio = JsonUtils.getBigDecimal(resultJson, "CODCONVENIO");

				String[] listEventos = null;

				// A null LISEVENTOS gives an empty list, so no event matches and this agreement
				// inserts nothing.
				if (JsonUtils.getString(resultJson, "LISEVENTOS") == null) {
					listEventos = new String[] {};
				} else {
					listEventos = JsonUtils.getString(resultJson, "LISEVENTOS").split(",");
				}

				Map<BigDecimal, BigDecimal> map2 = new HashMap<BigDecimal, BigDecimal>();
				Map<BigDecimal, BigDecimal> map = new HashMap<BigDecimal, BigDecimal>();

				// LISEVENTOS is a comma-separated list of event codes. Empty items such as in
				// "10,,20" are skipped, and the rest are trimmed; a non-numeric item throws
				// NumberFormatException and ends the whole save.
				for (String k : listEventos) {
					if (!"".equals(k)) {
						BigDecimal evento = new BigDecimal(k.trim());
						map.put(evento, evento);
					}
				}

				for (int i = 0; i < eventos.size(); i++) {
					PayrollItem evento = eventos.get(i);

					int sequencia = evento.getSeqEve();

					sequencias.add(sequencia);
				}

				Set<Integer> sequencia = new LinkedHashSet<Integer>();

				for (Integer valor : sequencias) {
					sequencia.add(valor);
				}

				// Each distinct event sequence number is handled once, in first-seen order; the
				// set removes repeats so a sequence with several events inserts at most one row
				// per agreement.
				for (Integer k : sequencia) {
					for (int i = 0; i < eventos.size(); i++) {
						PayrollItem evento = eventos.get(i);

						int seq = evento.getSeqEve();

						if (k == seq) {

							BigDecimal codigo = evento.getCodEve();
							BigDecimal valorEvt = evento.getValEve();

							// Keyed by event code, so if two events in the same sequence share a
							// code, only the last one's value counts towards the total.
							map2.put(codigo, valorEvt);

						}
					}

					// Only events whose code appears in the agreement's LISEVENTOS list add to the
					// total. For example, with LISEVENTOS "10,20" and events 10=50.00, 20=30.00
					// and 30=5.00 in one sequence, the total is 80.00.
					for (Map.Entry<BigDecimal, BigDecimal> key : map2.entrySet()) {
						if (map.containsKey(key.getKey())) {
							BigDecimal valor = key.getValue();

							total = total.add(valor);
						}
					}

					// A zero total inserts nothing, but a nonzero total made of opposite values
					// (e.g. 40 and -40 give 0) is skipped the same way. Both branches clear map2
					// so values never carry into the next sequence; total is reset only when a row
					// is written, since a zero total needs no reset.
					if (total.compareTo(BigDecimal.ZERO) != 0) {
						// The reference date follows the same rule as possuiPlanoSaude, so the
						// lookup there matches the rows written here. With parameter 0 and payment
						// date "15/03/2024", the reference becomes "01/03/2024".
						if (parametro == 0) {
							String[] data = dataPgto.split("/");

							String mes = data[1];
							String ano = data[2];

							referencia = "01/" + mes + "/" + ano;
						} else {
							referencia = dataRef;
						}

						sqlInsert.setNamedParameter("CODEMP", codEmp);
						sqlInsert.setNamedParameter("CODFUNC", codFunc);
						sqlInsert.setNamedParameter("SEQUENCIA", k);
						sqlInsert.setNamedParameter("CODCONVENIO", codigoConvenio);
						sqlInsert.setNamedParameter("REFERENCIA", referencia);
						sqlInsert.setNamedParameter("VALOR", total);
						sqlInsert.setNamedParameter("DIGITADO", digitado);
						sqlInsert.setNamedParameter("CODUSU", codUsu);
						sqlInsert.setNamedParameter("DHALTER", dhAlter);
						sqlInsert.setNamedParameter("TIPFOLHA", tipFolha);

						// The buffer is cleared before each INSERT because sqlInsert is reused for
						// every sequence and agreement; without it, the SQL text would be appended
						// again on every pass.
						sqlInsert.resetSqlBuf();
						sqlInsert.appendSql(
								"INSERT INTO TFPVPS (CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, VALOR, DIGITADO, CODUSU, DHALTER, TIPFOLHA) ");
						sqlInsert.appendSql(
								"VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, :VALOR, :DIGITADO, :CODUSU, :DHALTER, :TIPFOLHA)");

						sqlInsert.executeUpdate();

						total = BigDecimal.ZERO;
						map2.clear();
					} else {
						map2.clear();
					}
				}

				map.clear();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// sqlInsert is closed by itself, before the shared connection and session it runs on
			// are closed.
			DBUtils.closeConnections(sqlInsert);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Verifica se existe FER para a mesma data de aquisição já em aberto
	 */
	private boolean existeRegistroAbertoFER(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtIniAqui, int sequencia) throws Exception {
		boolean temRegistro = false;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND DTSAIDA IS NULL AND SEQUENCIA <> :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();

			temRegistro = res.next();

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

		return temRegistro;
	}

    /**
     * Verifica se existe FER lançada para o mesmo período de aquisição do FER em
     * processamento
     */
    @SuppressWarnings("unused")
    private boolean temFerLancada(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniaqui,
            BigDecimal sequencia) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT (1)");
            sql.appendSql("  FROM TFPFER");
            sql.appendSql(" WHERE     CODEMP = :CODEMP");
            sql.appendSql("       AND CODFUNC = :CODFUNC");
            sql.appendSql("       AND DTINIAQUI = :DTINIAQUI");
            sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTINIAQUI", dtIniaqui);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            rs = sql.executeQuery();

            // COUNT always returns one row, so true only when at least one matching vacation
            // record exists.
            if (rs.next() && rs.getInt(1) > 0) {
                result = true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;

            // rs is null if the query failed before executing; the close failure is swallowed so
            // it does not replace the original exception.
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }

        return result;
    }

    /**
     * Retorna a maior data prevista de férias do funcionário, tendo como referência
     * uma data informada
     */
    private java.sql.Timestamp getDtSaidaFeriasFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
            Timestamp refCalc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        java.sql.Timestamp result = null;
        try {
            sql = new NativeSql(jdbc);
            // MAX over no rows returns one row holding NULL, so the result is null when the
            // employee has no vacation with an acquisition start on or before refCalc.
            sql.appendSql("SELECT MAX (DTPREVISTA)");
            sql.appendSql(" FROM TFPFER");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REF", refCalc);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
        return result;
    }

    private JsonObject getMantemPerAquis(JdbcWrapper jdbc, Payroll folha) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            // The rule set comes from the company's CODPREF. Returns null when no rule set
            // matches.
            sql.appendSql(
                    "SELECT MANTEMPERAQUIS, MINDIASFER, QUITAFERMENORQ10 FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)");

            sql.setNamedParameter("CODEMP", folha.getCodEmp());

            rs = sql.executeQuery();
            if (rs.next()) {
                JsonObject jo = new JsonObject();
                boolean quita = "S".equals(rs.getString("QUITAFERMENORQ10"));
                jo.addProperty("MANTEMPERAQUIS", rs.getString("MANTEMPERAQUIS"));
                // MINDIASFER is -1 unless QUITAFERMENORQ10 is 'S', so callers can tell that the
                // minimum day rule does not apply.
                jo.addProperty("MINDIASFER", quita ? rs.getBigDecimal("MINDIASFER") : Integer.valueOf(-1));

                return jo;
            } else {
                return null;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
    }

    /**
     * Retorna o maior início e o maior fim de período aquisitivo não quitado do
     * funcionário, tendo como referência uma data informada
     */
    private PeriodoAquisitivo getIniFimPerAquisFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
            Timestamp refCalc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        Timestamp result = null;
        PeriodoAquisitivo periodo = null;
        try {
            try {
                sql = new NativeSql(jdbc);
                // The two MAX values are taken separately, so the start and the end can come from
                // different periods. Already settled periods (PERQUITADO = 'S') are ignored, and a
                // missing PERQUITADO counts as not settled.
                sql.appendSql("SELECT MAX (DTINIAQUI) AS DTINIAQUI, MAX (DTFINAQUI) AS DTFINAQUI");
                sql.appendSql("  FROM TFPFER");
                sql.appendSql(
                        " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF AND nullValue(PERQUITADO, 'N') <> 'S'");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("REF", refCalc);
                rs = sql.executeQuery();
                // An aggregate always returns a row, so a PeriodoAquisitivo is always returned,
                // with null dates when nothing matches.
                if (rs.next()) {
                    periodo = new PeriodoAquisitivo();
                    periodo.setDTINIAQUI(rs.getTimestamp("DTINIAQUI"));
                    periodo.setDTFINAQUI(rs.getTimestamp("DTFINAQUI"));
                }
                return periodo;
            } catch (Exception e) {
                throw e;
            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
    }

    /**
     * Retorna a maior data de fim de periodo de aquisicao do funcionário, tendo
     * como referência uma data informada
     */
    @SuppressWarnings("unused")
    private Timestamp getFimPerAquisFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp refCalc)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        java.sql.Timestamp result = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX (DTFINAQUI)");
            sql.appendSql("  FROM TFPFER");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REF", refCalc);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
        return result;
    }

	/**
	 * Returns the NUOCOR of an existing occurrence with the same employee, history code and start
	 * date, or null when none exists.
	 */
	private BigDecimal needsInsertOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codHistOcor, Timestamp dtInicOcor) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUOCOR ");
			sql.appendSql("  FROM TFPOCO");
			sql.appendSql(
					" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DTINICOCOR", dtInicOcor);
			rs = sql.executeQuery();
			// If several occurrences match, only the first row returned is used.
			if (rs.next()) {
				result = rs.getBigDecimal(1);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception ignore) {
				rs = null;
			}
		}
		return result;
	}
}
