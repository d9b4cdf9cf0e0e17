/*
 * Applies time-clock adjustment requests to the punch tables: it approves or rejects one request
 * found through TFPREQ, and it backfills adjustments in bulk. Approval loads the TFPAPO row into
 * AjusteDePonto and records an occurrence in TFPOCO. By the adjustment type it then inserts,
 * changes or removes a punch in TFPRPO, TFPAFDT and the BATIDAS JSON of FechamentoPonto, and last
 * marks the row approved. Punch columns form a sixteen-slot sequence, ENTRADA1, SAIDA1 up to
 * SAIDA8, that getNomeCampo and getIndiceCampo map to indexes 0 to 15; inclusions and removals
 * shift values along that sequence. The helpers take the caller's JdbcWrapper rather than opening
 * their own, so one entry point's work shares one database session.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.FechamentoPonto;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Request handler for punch adjustments; only persistRequest and rejectRequest change data, and
 * setPersistenceOptions ignores its argument.
 */
public class AjustePonto implements Request {

	/**
	 * Passes a null user, so an inclusion later falls back to the user of the current
	 * AuthenticationInfo for TFPAFDT.CODUSU.
	 */
	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
		persistRequest(reqID, null);
	}

	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
		// Both handles start as null so the finally block can reach whatever was opened before a
		// failure.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session is opened on the wrapper before any query, and every later
			// helper receives this same wrapper.
			JdbcWrapperFolha.openSession(jdbc);
			// The request id is not the adjustment number; TFPREQ.ORIGEMID holds the TFPAPO key
			// that the rest of the flow works with.
			BigDecimal nuAjuste = getIdAjuste(reqID, jdbc);
			aprovarAjuste(nuAjuste, jdbc, codUsu);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// Same session setup as approval; the request is translated to its adjustment number
			// before rejeitarAjuste runs.
			BigDecimal nuAjuste = getIdAjuste(reqID, jdbc);
			rejeitarAjuste(nuAjuste, jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Dispatches on TFPAPO.TIPO: "I" inserts a punch, "A" changes an existing one, and any other
	 * value removes one. The occurrence is inserted before the dispatch because an inclusion
	 * stores its NUOCOR in TFPAFDT.
	 */
	private void aprovarAjuste(BigDecimal nuAjuste, JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		// Só processa o ajuste se a ocorrência ainda não foi lançada na TFPOCO.
		try {
			AjusteDePonto ajuste = new AjusteDePonto(nuAjuste, jdbc);

			// When a matching occurrence already exists, the whole approval, the status change
			// included, is skipped, so calling it again for the same adjustment changes nothing.
			if(!existeOco(jdbc, ajuste)) {
				BigDecimal nuOcor = inserirTFPOCO(ajuste, jdbc);
				if (ajuste.getTipo().equals("I")) {
					incluirAjuste(ajuste, nuOcor, jdbc, codUsu);

				} else if (ajuste.getTipo().equals("A")) {
					// An alteration first rewrites the TFPRPO column and the BATIDAS JSON, then
					// the matching TFPAFDT row.
					alterarBatida(ajuste, jdbc);
					alterarAFDT(ajuste, jdbc);

				} else {
					removerBatida(ajuste, jdbc);
				}
				// The status becomes 'A' only after the punch tables are updated; an exception in
				// any earlier step leaves the row as it was.
				aprovarTFPAPO(ajuste, jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Marks the adjustment 'R', then, for an inclusion, renumbers the field of later pending
	 * adjustments on the same day, since the punch they counted on will not be inserted.
	 */
	private void rejeitarAjuste(BigDecimal nuAjuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		final String query = "UPDATE TFPAPO SET STATUS = 'R' WHERE NUAJUSTE = :NUAJUSTE AND TIPO = :TIPO";
		try {
			// Loading the row first provides the type used both in the UPDATE filter and in the
			// inclusion check below.
			AjusteDePonto ajuste = new AjusteDePonto(nuAjuste, jdbc);
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query);
			sql.setNamedParameter("NUAJUSTE", nuAjuste);
			sql.setNamedParameter("TIPO", ajuste.getTipo());
			// A false result raises PES_E00519, so the renumbering below only runs after the
			// status change succeeded.
			boolean rejeitado = sql.executeUpdate();
			if (!rejeitado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00519",
						new SQLException("Erro ao rejeitar ajuste"));
			}
			/// Se o tipo for de inclusão, após rejeitado efetuar a mudança do
			/// campo que é alterado.
			if ("I".equals(ajuste.getTipo())) {
				NativeSql updateSql = null;
				ResultSet res = null;
				try {
					// The same builder is reused for the lookup, so its SQL text and parameters
					// are cleared first.
					sql.resetSqlBuf();
					sql.cleanParameters();
					sql.appendSql("SELECT NUAJUSTE, CAMPOAJUSTADO FROM TFPAPO WHERE ");
					// Both branches compare only the date part of DHAJUSTADA: TRUNC on Oracle,
					// FORMAT to dd/MM/yyyy on other databases.
					if (jdbc.isOracle()) {
						sql.appendSql("TRUNC(DHAJUSTADA) = TRUNC(:DHAJUSTADA) ");
					} else {
						sql.appendSql("FORMAT(DHAJUSTADA, 'dd/MM/yyyy') = FORMAT(:DHAJUSTADA, 'dd/MM/yyyy') ");
					}
					// Only pending adjustments of this company and employee that are later on the
					// same day are selected.
					sql.appendSql("AND DHAJUSTADA > :DHAJUSTADA AND STATUS = 'P' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
					sql.setNamedParameter("DHAJUSTADA", ajuste.getDhAjustada());
					sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
					sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
					res = sql.executeQuery();
					updateSql = new NativeSql(jdbc);
					updateSql.appendSql("UPDATE TFPAPO SET CAMPOAJUSTADO = :CAMPOAJUSTADO WHERE NUAJUSTE = :NUAJUSTE");
					updateSql.setReuseStatements(true);
					// Each selected row is moved one slot down: "saida2" has index 3, 3 - 1 = 2,
					// so it becomes "entrada2". For index 0, getNomeCampo(-1) yields ENTRADA1, so
					// "entrada1" stays.
					while (res.next()) {
						updateSql.cleanParameters();
						updateSql.setNamedParameter("NUAJUSTE", res.getBigDecimal("NUAJUSTE"));
						updateSql.setNamedParameter("CAMPOAJUSTADO",
								getNomeCampo(getIndiceCampo(res.getString("CAMPOAJUSTADO")) - 1).toLowerCase());
						updateSql.executeUpdate();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					// The inner finally releases sql and sets it to null, which makes the outer
					// finally skip a second release.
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
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
	}

	/**
	 * Returns TFPREQ.ORIGEMID for the request; a missing request raises PES_E00457 instead of
	 * returning the initial zero.
	 */
	private BigDecimal getIdAjuste(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {
		BigDecimal nuAjuste = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		final String query = "SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", reqId);
			rs = sql.executeQuery();
			if (rs.next()) {
				nuAjuste = rs.getBigDecimal("ORIGEMID");
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00457",
						new IllegalStateException("Erro ao buscar requisição."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
		return nuAjuste;
	}

	/**
	 * Writes the adjusted time into the shifted column of the day's TFPRPO row and the same key in
	 * the BATIDAS JSON.
	 */
	private void alterarBatida(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdfHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		StringBuilder data = new StringBuilder();
		StringBuilder query = new StringBuilder();

		try {
			data.append(sdf.format(ajuste.getDhAjustada()));
			sql = new NativeSql(jdbc);

			// The column comes from getCampoAjusteVerdadeiro, which moves the requested field back
			// by the number of earlier pending inclusions on that day.
			String campo = getCampoAjusteVerdadeiro(ajuste, jdbc);
			// Só aceita nomes de coluna conhecidos no SQL dinâmico.
			if (getIndiceCampo(campo) < 0) {
				throw new IllegalStateException("Campo ajustado inválido.");
			}

			// The column name is concatenated into the SQL text, which is why the check above runs
			// before it; the values stay as named parameters.
			query.append("UPDATE TFPRPO SET ");
			query.append(campo);
			query.append(" = :HORARIO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");

			sql.appendSql(query.toString());
			// HORARIO is the HHmm number from separaBatida, for example 805 for 08:05.
			sql.setNamedParameter("HORARIO", separaBatida(ajuste.getDhAjustada()));
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			// DTMOV is bound as a dd/MM/yyyy string, matching the day only.
			sql.setNamedParameter("DTMOV", data.toString().trim());
			sql.executeUpdate();

			// The closing record is keyed by company, employee and the adjusted day with its time
			// cleared; a new one is created when none exists.
			FechamentoPonto fp = FechamentoPonto.findByPK(jdbc, ajuste.getCodEmp(), ajuste.getCodFunc(),
					TimeUtils.clearTime(ajuste.getDhAjustada()));

			if (fp == null) {
				fp = new FechamentoPonto(ajuste.getCodEmp(), ajuste.getCodFunc(),
						TimeUtils.clearTime(ajuste.getDhAjustada()));
			}

			JsonObject o = fp.getBATIDAS();
			if (o == null) {
				o = new JsonObject();
			}

			// The JSON key is the uppercase column name and the value is the adjusted time as
			// dd/MM/yyyy HH:mm with ":00" appended for seconds; addProperty replaces an existing
			// key.
			o.addProperty(getCampoAjusteVerdadeiro(ajuste, jdbc).toUpperCase(),
					sdfHHmm.format(ajuste.getDhAjustada()) + ":00");

			fp.setBATIDAS(o);
			fp.saveOrUpdate(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			sdf = null;
			data = null;
			query = null;
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			query = null;

		}
	}

	/**
	 * Updates the TFPAFDT row of the changed punch, located by marking type and sequence rather
	 * than by the old time.
	 */
	private void alterarAFDT(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String query = "UPDATE TFPAFDT SET HORA = :HORA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND TIPMARCACAO = :TIPMARCACAO AND SEQTIPMARCACAO = :SEQTIPMARCACAO";
		try {
			String dtMov = sdf.format(ajuste.getDhAjustada());
			// This uses the field name stored in TFPAPO as it is, not the shifted name from
			// getCampoAjusteVerdadeiro.
			String campo = ajuste.getCampoAjustado().toUpperCase();
			String tipMarcacao = null;
			BigDecimal seqTipMarcacao = null;
			// ENTRADAn maps to type "E" and SAIDAn to "S", with n as the sequence; for example
			// SAIDA3 gives "S" and 3.
			if (campo.toUpperCase().equals("ENTRADA1")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(1L);
			} else if (campo.equals("SAIDA1")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(1L);
			} else if (campo.equals("ENTRADA2")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(2L);
			} else if (campo.equals("SAIDA2")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(2L);
			} else if (campo.equals("ENTRADA3")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(3L);
			} else if (campo.equals("SAIDA3")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(3L);
			} else if (campo.equals("ENTRADA4")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(4L);
			} else if (campo.equals("SAIDA4")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(4L);
			} else if (campo.equals("ENTRADA5")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(5L);
			} else if (campo.equals("SAIDA5")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(5L);
			} else if (campo.equals("ENTRADA6")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(6L);
			} else if (campo.equals("SAIDA6")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(6L);
			} else if (campo.equals("ENTRADA7")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(7L);
			} else if (campo.equals("SAIDA7")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(7L);
			} else if (campo.equals("ENTRADA8")) {
				tipMarcacao = "E";
				seqTipMarcacao = BigDecimal.valueOf(8L);
			} else if (campo.equals("SAIDA8")) {
				tipMarcacao = "S";
				seqTipMarcacao = BigDecimal.valueOf(8L);
			}

			// Both values are set only by a recognised field name; any other name raises
			// PES_E00520 and nothing is updated.
			if (tipMarcacao != null && seqTipMarcacao != null) {
				sql = new NativeSql(jdbc);
				sql.appendSql(query.toString());
				sql.setNamedParameter("HORA", separaBatida(ajuste.getDhAjustada()));
				sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
				sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
				sql.setNamedParameter("DTMOV", dtMov);
				sql.setNamedParameter("TIPMARCACAO", tipMarcacao);
				sql.setNamedParameter("SEQTIPMARCACAO", seqTipMarcacao);
				sql.executeUpdate();
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00520",
						new IllegalStateException("Erro ao definir registro a ser atualizado na TFPAFDT."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			sdf = null;
			query = null;
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			query = null;
		}
	}

	/**
	 * Inserts a new punch: it records it in the BATIDAS JSON, shifts it into the day's TFPRPO row
	 * or creates that row, then adds a TFPAFDT entry linked to the occurrence nuOcor.
	 */
	private void incluirAjuste(AjusteDePonto ajuste, BigDecimal nuOcor, JdbcWrapper jdbc, BigDecimal codUsu)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdfHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		try {
			BigDecimal codEmp = ajuste.getCodEmp();
			BigDecimal codFunc = ajuste.getCodFunc();
			String dtMov = sdf.format(ajuste.getDhAjustada());
			BigDecimal hora = separaBatida(ajuste.getDhAjustada());

			/**
			 * Adicionar na coluna de BATIDAS, no qual possui o json de Horários.
			 */
			FechamentoPonto fp = FechamentoPonto.findByPK(jdbc, ajuste.getCodEmp(), ajuste.getCodFunc(),
					TimeUtils.clearTime(ajuste.getDhAjustada()));

			if (fp == null) {
				fp = new FechamentoPonto(ajuste.getCodEmp(), ajuste.getCodFunc(),
						TimeUtils.clearTime(ajuste.getDhAjustada()));
			}

			JsonObject o = fp.getBATIDAS();
			if (o == null) {
				o = new JsonObject();
			}

			// The key is the shifted column name in uppercase, the same key alterarBatida writes
			// and removerBatida removes.
			o.addProperty(getCampoAjusteVerdadeiro(ajuste, jdbc).toUpperCase(),
					sdfHHmm.format(ajuste.getDhAjustada()) + ":00");

			fp.setBATIDAS(o);
			fp.saveOrUpdate(jdbc);

			// 1. Buscar registro na TFPRPO e verificar se existe.
			sql = new NativeSql(jdbc);
			// The whole row is read so the current values of every column after the insertion
			// point can be moved one slot forward.
			sql.appendSql("SELECT * FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			// HORA, CODUSU and DTALTER are not used by this SELECT; the UPDATE, INSERT and TFPAFDT
			// statements later built on this same object use them without setting them again.
			sql.setNamedParameter("HORA", hora);
			// An explicit user wins; with null the current authenticated user is recorded.
			sql.setNamedParameter("CODUSU", codUsu != null ? codUsu : AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			res = sql.executeQuery();
			// Only the SQL text is cleared; the ResultSet row is still read below to get the
			// values being shifted.
			sql.resetSqlBuf();

			// 1.1 Se existir, então efetuar UPDATE.
			if (res.next()) {
				sql.appendSql("UPDATE TFPRPO SET ");

				// 1.1 Buscar índice do campo ajustado.
				String campoAjustado = getCampoAjusteVerdadeiro(ajuste, jdbc);
				int indice = getIndiceCampo(campoAjustado);
				BigDecimal valorAtual = hora;
				BigDecimal proxValor = null;
				boolean incluirVirgula = false;

				// 1.1.1. A partir do índice, gravar o novo horário e deslocar as
				// batidas seguintes uma posição para frente.
				BigDecimal saida8 = res.getBigDecimal("SAIDA8");
				// Shifting drops the value in SAIDA8, the last of the sixteen slots, so a nonzero
				// SAIDA8 raises PES_E00521 instead.
				if (saida8 != null && !saida8.equals(BigDecimal.ZERO)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00521",
							new IllegalStateException("Não é possível inserir mais que DEZESSEIS (16) batidas diárias."));
				}

				// Starting at the insertion slot, each column takes the value previously one slot
				// before it. Example: insert 1030 at index 2 when ENTRADA2=1200 and SAIDA2=1300
				// gives ENTRADA2=1030, SAIDA2=1200, ENTRADA3=1300, and so on to SAIDA8.
				for (int i = indice; i < 16; i++) {
					String nomeCampo = getNomeCampo(i);
					proxValor = res.getBigDecimal(nomeCampo);
					if (incluirVirgula) {
						sql.appendSql(",");
					}

					sql.appendSql(nomeCampo);
					sql.appendSql("=");
					sql.appendSql(":" + nomeCampo);
					sql.setNamedParameter(nomeCampo, valorAtual);
					valorAtual = proxValor;
					incluirVirgula = true;
				}

				sql.appendSql(",DTALTER = :DTALTER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
				sql.executeUpdate();
			} else { // 1.2 Se não existir, então efetuar INSERT.
				// With no row for the day, the punch always goes to ENTRADA1, whatever field the
				// adjustment named.
				sql.appendSql("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1) ");
				sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA)");
				sql.executeUpdate();
			}

			/**
			 * # 2. Inserir registro na TFPAFDT.
			 */

			sql.resetSqlBuf();
			// The TFPAFDT row gets type 'I', sequence 0 and FECHADO and DIGITADO 'N'; NUOCOR ties
			// it to the occurrence inserted by aprovarAjuste.
			BigDecimal sequencia = BigDecimal.ZERO;
			sql.appendSql(
					"INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, CODUSU, FECHADO, DIGITADO, SEQUENCIA, NUOCOR) ");
			sql.appendSql(
					"VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA, 'I', :CODUSU, 'N', 'N', :SEQUENCIA, :NUOCOR)");
			sql.setNamedParameter("NUOCOR", nuOcor);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.executeUpdate();
			res.close();
			NativeSql.releaseResources(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Removes a punch: it deletes the key from the BATIDAS JSON, shifts the later TFPRPO columns
	 * back, renumbers later pending adjustments, and marks the TFPAFDT entry.
	 */
	private void removerBatida(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		// Remover batida.
		// Buscar índice do campo ajustado.
		// Deslocar os campos seguintes ao índice uma posição para trás, zerando o
		// último (SAIDA8).
		// Marcar o registro da TFPAFDT como descartado (TIPMARCACAO 'D').
		NativeSql sql = null;
		NativeSql updateSql = null;
		NativeSql updateSql2 = null;
		ResultSet res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			// Unlike inclusion, the user always comes from the current authentication, since this
			// path receives no codUsu.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal codEmp = ajuste.getCodEmp();
			BigDecimal codFunc = ajuste.getCodFunc();
			String dtMov = sdf.format(ajuste.getDhAjustada());
			BigDecimal hora = separaBatida(ajuste.getDhAjustada());

			/**
			 * Remover da coluna de BATIDAS, no qual possui o json de Horários.
			 */
			FechamentoPonto fp = FechamentoPonto.findByPK(jdbc, ajuste.getCodEmp(), ajuste.getCodFunc(),
					TimeUtils.clearTime(ajuste.getDhAjustada()));

			if (fp == null) {
				fp = new FechamentoPonto(ajuste.getCodEmp(), ajuste.getCodFunc(),
						TimeUtils.clearTime(ajuste.getDhAjustada()));
			}

			JsonObject o = fp.getBATIDAS();
			if (o == null) {
				o = new JsonObject();
			}

			// The key is the shifted field name in uppercase; removing an absent key leaves the
			// JSON unchanged.
			o.remove(getCampoAjusteVerdadeiro(ajuste, jdbc).toUpperCase());

			fp.setBATIDAS(o);
			fp.saveOrUpdate(jdbc);

			// 1. Buscar registro na TFPRPO e verificar se existe.
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			sql.setNamedParameter("HORA", hora);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			res = sql.executeQuery();

			// 1.1 Se existir, então efetuar UPDATE.
			if (res.next()) {
				// A separate builder is used for the UPDATE because sql still owns the open
				// ResultSet being read.
				updateSql = new NativeSql(jdbc);
				updateSql.appendSql("UPDATE TFPRPO SET ");

				// 1.1 Buscar índice do campo ajustado.
				String campoAjustado = getCampoAjusteVerdadeiro(ajuste, jdbc);
				int indice = getIndiceCampo(campoAjustado);
				BigDecimal proxValor = null;

				// 1.1.1. A partir do índice, cada campo recebe o valor do seguinte.
				boolean incluirVirgula = false;

				// Each column from the removed slot on takes the value of the next one, and SAIDA8
				// becomes zero. Example: removing index 2 sets ENTRADA2 to the old SAIDA2, SAIDA2
				// to the old ENTRADA3, and so on.
				for (int i = indice; i < 16; i++) {
					String nomeCampo = getNomeCampo(i);
					if (i == 15) {
						proxValor = BigDecimal.ZERO;
					} else {
						proxValor = res.getBigDecimal(getNomeCampo(i + 1));
					}

					if (incluirVirgula) {
						updateSql.appendSql(",");
					}

					updateSql.appendSql(nomeCampo);
					updateSql.appendSql("=");
					updateSql.appendSql(":" + nomeCampo);
					updateSql.setNamedParameter(nomeCampo, proxValor);
					incluirVirgula = true;
				}

				updateSql
						.appendSql(",DTALTER = :DTALTER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
				// The key parameters are set again because this builder does not share the
				// bindings made on sql.
				updateSql.setNamedParameter("CODEMP", codEmp);
				updateSql.setNamedParameter("CODFUNC", codFunc);
				updateSql.setNamedParameter("DTMOV", dtMov);

				updateSql.setNamedParameter("CODUSU", codUsu);
				updateSql.setNamedParameter("DTALTER", TimeUtils.getNow());
				updateSql.executeUpdate();

				NativeSql sql21 = null;
				ResultSet updateRes = null;
				try {
					sql21 = new NativeSql(jdbc);
					// Same renumbering as a rejected inclusion: later pending adjustments on this
					// day move one slot down, since one punch before them is gone.
					sql21.appendSql("SELECT NUAJUSTE, CAMPOAJUSTADO FROM TFPAPO WHERE ");
					if (jdbc.isOracle()) {
						sql21.appendSql("TRUNC(DHAJUSTADA) = TRUNC(:DHAJUSTADA) ");
					} else {
						sql21.appendSql("FORMAT(DHAJUSTADA, 'dd/MM/yyyy') = FORMAT(:DHAJUSTADA, 'dd/MM/yyyy') ");
					}
					sql21.appendSql("AND DHAJUSTADA > :DHAJUSTADA AND STATUS = 'P' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
					sql21.setNamedParameter("DHAJUSTADA", ajuste.getDhAjustada());
					sql21.setNamedParameter("CODEMP", ajuste.getCodEmp());
					sql21.setNamedParameter("CODFUNC", ajuste.getCodFunc());
					updateRes = sql21.executeQuery();
					updateSql2 = new NativeSql(jdbc);
					updateSql2.appendSql("UPDATE TFPAPO SET CAMPOAJUSTADO = :CAMPOAJUSTADO WHERE NUAJUSTE = :NUAJUSTE");
					updateSql2.setReuseStatements(true);
					while (updateRes.next()) {
						updateSql2.cleanParameters();
						updateSql2.setNamedParameter("NUAJUSTE", updateRes.getBigDecimal("NUAJUSTE"));
						updateSql2.setNamedParameter("CAMPOAJUSTADO",
								getNomeCampo(getIndiceCampo(updateRes.getString("CAMPOAJUSTADO")) - 1).toLowerCase());
						updateSql2.executeUpdate();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (sql21 != null) {
						NativeSql.releaseResources(sql21);
						sql21 = null;
					}
					if (updateRes != null) {
						updateRes.close();
						updateRes = null;
					}
				}
			}
			// This runs whether or not a TFPRPO row was found; every TFPAFDT row of that employee
			// and day with the same HHmm value gets TIPMARCACAO 'D'.
			sql.resetSqlBuf();
			sql.appendSql(
					"UPDATE TFPAFDT SET TIPMARCACAO = 'D' WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND HORA = :HORA");
			sql.executeUpdate();
			res.close();
			NativeSql.releaseResources(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (updateSql != null) {
				NativeSql.releaseResources(updateSql);
				updateSql = null;
			}
			if (updateSql2 != null) {
				NativeSql.releaseResources(updateSql2);
				updateSql2 = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Turns the requested field into the column it occupies now. Pending inclusions earlier on the
	 * same day are not yet in TFPRPO, so the index moves back by their count. Example: "SAIDA2" is
	 * index 3; with two earlier pending inclusions, 3 - 2 = 1 gives "saida1".
	 */
	private String getCampoAjusteVerdadeiro(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		String nomeCampo = ajuste.getCampoAjustado().toUpperCase();

		try {
			// Encontrar o número de acrescimos de batidas.
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS NUMCAMPOS FROM TFPAPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			if (jdbc.isOracle()) {
				sql.appendSql("AND TRUNC(DHAJUSTADA) = TRUNC(:DHAJUSTADA) ");
			} else {
				sql.appendSql("AND FORMAT(DHAJUSTADA, 'dd/MM/yyyy') = FORMAT(:DHAJUSTADA, 'dd/MM/yyyy') ");
			}
			// Only adjustments strictly earlier than this one, still pending and of type 'I' are
			// counted.
			sql.appendSql("AND DHAJUSTADA < :DHAJUSTADA AND STATUS = 'P' AND TIPO = 'I'");
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			sql.setNamedParameter("DHAJUSTADA", ajuste.getDhAjustada());
			res = sql.executeQuery();

			if (res.next()) {
				int numCamposInsercao = res.getInt("NUMCAMPOS");
				if (numCamposInsercao > 0) {
					int campoOriginal = getIndiceCampo(nomeCampo);
					// If the subtraction leaves the range 0 to 15, getNomeCampo falls back to
					// ENTRADA1.
					nomeCampo = getNomeCampo(campoOriginal - numCamposInsercao);
				}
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
		// Returned in lowercase; callers uppercase it for JSON keys, and getIndiceCampo compares
		// without regard to case.
		return nomeCampo.toLowerCase();
	}

	/**
	 * Even indexes give ENTRADA and odd ones SAIDA, numbered index / 2 + 1; for example 5 gives
	 * SAIDA3. Any value outside 0 to 15 gives ENTRADA1.
	 */
	public static String getNomeCampo(int valor) {
		if (valor == 0) {
			return "ENTRADA1";
		} else if (valor == 1) {
			return "SAIDA1";
		} else if (valor == 2) {
			return "ENTRADA2";
		} else if (valor == 3) {
			return "SAIDA2";
		} else if (valor == 4) {
			return "ENTRADA3";
		} else if (valor == 5) {
			return "SAIDA3";
		} else if (valor == 6) {
			return "ENTRADA4";
		} else if (valor == 7) {
			return "SAIDA4";
		} else if (valor == 8) {
			return "ENTRADA5";
		} else if (valor == 9) {
			return "SAIDA5";
		} else if (valor == 10) {
			return "ENTRADA6";
		} else if (valor == 11) {
			return "SAIDA6";
		} else if (valor == 12) {
			return "ENTRADA7";
		} else if (valor == 13) {
			return "SAIDA7";
		} else if (valor == 14) {
			return "ENTRADA8";
		} else if (valor == 15) {
			return "SAIDA8";
		}
		return "ENTRADA1";
	}

	/**
	 * Inverse of getNomeCampo, ignoring case; any unknown name returns -1, which alterarBatida
	 * uses to reject the column.
	 */
	private int getIndiceCampo(String nome) {
		if (nome.toUpperCase().equals("ENTRADA1")) {
			return 0;
		} else if (nome.toUpperCase().equals("SAIDA1")) {
			return 1;
		} else if (nome.toUpperCase().equals("ENTRADA2")) {
			return 2;
		} else if (nome.toUpperCase().equals("SAIDA2")) {
			return 3;
		} else if (nome.toUpperCase().equals("ENTRADA3")) {
			return 4;
		} else if (nome.toUpperCase().equals("SAIDA3")) {
			return 5;
		} else if (nome.toUpperCase().equals("ENTRADA4")) {
			return 6;
		} else if (nome.toUpperCase().equals("SAIDA4")) {
			return 7;
		} else if (nome.toUpperCase().equals("ENTRADA5")) {
			return 8;
		} else if (nome.toUpperCase().equals("SAIDA5")) {
			return 9;
		} else if (nome.toUpperCase().equals("ENTRADA6")) {
			return 10;
		} else if (nome.toUpperCase().equals("SAIDA6")) {
			return 11;
		} else if (nome.toUpperCase().equals("ENTRADA7")) {
			return 12;
		} else if (nome.toUpperCase().equals("SAIDA7")) {
			return 13;
		} else if (nome.toUpperCase().equals("ENTRADA8")) {
			return 14;
		} else if (nome.toUpperCase().equals("SAIDA8")) {
			return 15;
		}
		return -1;
	}

	/**
	 * Encodes the time of day as a number hour*100+minute. Example: 08:05 gives "08" and "05", the
	 * leading zero is dropped, "805" becomes 805; 14:30 gives 1430; 00:15 gives "015", which is
	 * 15.
	 */
	private BigDecimal separaBatida(Timestamp dataHora) {
		BigDecimal numero = BigDecimal.ZERO;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		StringBuilder batida = new StringBuilder();
		batida.append(sdf.format(dataHora));

		String[] horaMinutos = batida.toString().split(":");
		String hora = horaMinutos[0];
		String minutos = horaMinutos[1];
		StringBuilder aux = new StringBuilder();

		// HH always has two digits, so dropping a leading zero keeps only the second digit.
		if (hora.charAt(0) == '0') {
			aux.append(hora.charAt(1));
		} else {
			aux.append(hora);
		}
		aux.append(minutos);
		numero = new BigDecimal(aux.toString());
		return numero;
	}

	// Retorna o próximo nuOcor (máximo + 1).
	public static BigDecimal getMaxNuOcor(JdbcWrapper jdbc) throws Exception {
		// The CASE turns an empty TFPOCO into 0, so the first number handed out is 1; with a
		// maximum of 41 it returns 42.
		BigDecimal max = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		final String query = "SELECT (CASE WHEN MAX(NUOCOR) IS NULL THEN 0 ELSE MAX(NUOCOR) END) AS MAXIMO FROM TFPOCO";
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			if (rs.next()) {
				max = rs.getBigDecimal("MAXIMO");
			}
			max = max.add(BigDecimal.ONE);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return max;
	}

	/**
	 * Inserts one occurrence whose start and end are both the adjusted timestamp and returns the
	 * NUOCOR it used.
	 */
	private BigDecimal inserirTFPOCO(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		BigDecimal nuOcor = null;
		boolean inserido = false;
		NativeSql sql = null;
		final String query = "INSERT INTO TFPOCO(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, NUOCOR) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :NUOCOR)";
		try {
			String obsAjuste = ajuste.getObservacao();
			// The description is cut to its first 250 characters.
			if (obsAjuste.length() > 250) {
				obsAjuste = obsAjuste.substring(0, 250);
			}

			nuOcor = getMaxNuOcor(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			Timestamp dhAjustada = ajuste.getDhAjustada();
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			sql.setNamedParameter("CODHISTOCOR", ajuste.getCodHistOcor());
			sql.setNamedParameter("DTINICOCOR", dhAjustada);
			sql.setNamedParameter("DTFINALOCOR", dhAjustada);
			sql.setNamedParameter("DESCROCOR", obsAjuste);
			sql.setNamedParameter("NUOCOR", nuOcor);
			inserido = sql.executeUpdate();

			// A false update result raises PES_E00458.
			if (!inserido) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00458",
						new SQLException("Erro ao inserir ajuste na tabela de ocorrência."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return nuOcor;
	}

	/**
	 * Sets the status to 'A' by adjustment number alone, unlike the rejection, which also filters
	 * by type; a false result raises PES_E00459.
	 */
	private void aprovarTFPAPO(AjusteDePonto ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		final String query = "UPDATE TFPAPO SET STATUS = 'A' WHERE NUAJUSTE = :NUAJUSTE";
		boolean atualizado = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NUAJUSTE", ajuste.getNuAjuste());
			atualizado = sql.executeUpdate();

			if (!atualizado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00459",
						new SQLException("Erro ao modificar status do registro de ajuste de ponto."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Holds one TFPAPO row loaded by its number. It is an inner class, so static code creates it
	 * through an instance (ap.new). The setters change only this object, not the table.
	 */
	public class AjusteDePonto {
		private BigDecimal nuAjuste;
		private BigDecimal codEmp;
		private BigDecimal codFunc;
		private Timestamp dhSolicit;
		private Timestamp dhAjustada;
		private String campoAjustado;
		private BigDecimal codHistOcor;
		private String observacao;
		private String tipo;
		private String status;

		/**
		 * Reads every column of the row; a missing NUAJUSTE raises PES_E00384, so no half-filled
		 * object is returned.
		 */
		public AjusteDePonto(BigDecimal nuAjuste, JdbcWrapper jdbc) throws Exception {
			NativeSql sql = null;
			ResultSet rs = null;
			final String query = "SELECT * FROM TFPAPO WHERE NUAJUSTE = :NUAJUSTE";
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("NUAJUSTE", nuAjuste);
				rs = sql.executeQuery();
				if (rs.next()) {
					this.nuAjuste = nuAjuste;
					this.codEmp = rs.getBigDecimal("CODEMP");
					this.codFunc = rs.getBigDecimal("CODFUNC");
					this.dhSolicit = rs.getTimestamp("DHSOLICIT");
					this.dhAjustada = rs.getTimestamp("DHAJUSTADA");
					this.campoAjustado = rs.getString("CAMPOAJUSTADO");
					this.codHistOcor = rs.getBigDecimal("CODHISTOCOR");
					this.observacao = rs.getString("OBSERVACAO");
					this.tipo = rs.getString("TIPO");
					this.status = rs.getString("STATUS");
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00384",
							new Exception("Erro ao buscar ajuste de ponto"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		}
	
		public BigDecimal getNuAjuste() {
			return nuAjuste;
		}
	
		public BigDecimal getCodEmp() {
			return codEmp;
		}
	
		public BigDecimal getCodFunc() {
			return codFunc;
		}
	
		public Timestamp getDhSolicit() {
			return dhSolicit;
		}
	
		public Timestamp getDhAjustada() {
			return dhAjustada;
		}
	
		public String getCampoAjustado() {
			return campoAjustado;
		}
	
		public BigDecimal getCodHistOcor() {
			return codHistOcor;
		}
	
		public String getObservacao() {
			return observacao;
		}
	
		public String getTipo() {
			return tipo;
		}
	
		public void setNuAjuste(BigDecimal nuAjuste) {
			this.nuAjuste = nuAjuste;
		}
	
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
	
		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = codFunc;
		}
	
		public void setDhSolicit(Timestamp dhSolicit) {
			this.dhSolicit = dhSolicit;
		}
	
		public void setDhAjustada(Timestamp dhAjustada) {
			this.dhAjustada = dhAjustada;
		}
	
		public void setCampoAjustado(String campoAjustado) {
			this.campoAjustado = campoAjustado;
		}
	
		public void setCodHistOcor(BigDecimal codHistOcor) {
			this.codHistOcor = codHistOcor;
		}
	
		public void setObservacao(String observacao) {
			this.observacao = observacao;
		}
	
		public void setTipo(String tipo) {
			this.tipo = tipo;
		}
	
		public String getStatus() {
			return status;
		}
	
		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * True when TFPOCO already has an occurrence with the same company, employee, history code and
	 * exact start timestamp; aprovarAjuste uses it to avoid duplicates.
	 */
	public boolean existeOco(JdbcWrapper jdbc, AjusteDePonto ajuste) throws Exception {
	    NativeSql sql = null;
	    ResultSet res = null;
	    try {
	        Timestamp dhAjustada = ajuste.getDhAjustada();

	        sql = new NativeSql(jdbc);
	        sql.appendSql("SELECT * FROM TFPOCO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODHISTOCOR=:CODHISTOCOR AND DTINICOCOR=:DTINICOCOR");
	        sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
	        sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
	        sql.setNamedParameter("CODHISTOCOR", ajuste.getCodHistOcor());
	        sql.setNamedParameter("DTINICOCOR", dhAjustada);
	        res = sql.executeQuery();
	        return res.next();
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

	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {}

	/**
	 * Bulk repair: it first fills blank adjusted-field names in TFPAPO, then adds missing
	 * occurrences and TFPAFDT rows for approved requests.
	 */
	public static void ajustaRequisicoes(JdbcWrapper jdbc) {
		ajustaAPOGeral(jdbc);
		ajustaRequisicoesAprovadas(jdbc);
	}

	/**
	 * Errors are printed and not rethrown, and an exception inside the loop ends the pass.
	 */
	private static void ajustaRequisicoesAprovadas(JdbcWrapper jdbc) {
		NativeSql sqlReq = null;
		ResultSet rsReq = null;
		AjusteDePonto adp = null;
		AjustePonto ap = new AjustePonto();
		BigDecimal nuOcor = null;
		try {
			sqlReq = new NativeSql(jdbc);
			// Selects adjustments that have a request with ORIGEMTIPO 'P' and STATUS 2 pointing at
			// them.
			sqlReq.appendSql(
					"SELECT * FROM TFPAPO APO WHERE EXISTS (SELECT 1 FROM TFPREQ REQ WHERE REQ.ORIGEMTIPO = 'P' AND REQ.STATUS = 2 AND REQ.ORIGEMID = APO.NUAJUSTE)");
			rsReq = sqlReq.executeQuery();

			while (rsReq.next()) {
				// The row is loaded twice; adp is the copy passed on to the TFPAFDT step.
				adp = ap.new AjusteDePonto(rsReq.getBigDecimal("NUAJUSTE"), jdbc);
				nuOcor = ap.ajustaOCORequisicoes(jdbc, ap.new AjusteDePonto(rsReq.getBigDecimal("NUAJUSTE"), jdbc));
				// A null number means the occurrence already existed or its insert failed, and in
				// both cases no TFPAFDT row is added.
				if (nuOcor != null) {
					ajustaAFDTRequisicoes(jdbc, adp, nuOcor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { rsReq.close(); rsReq = null; } catch (Exception e) { rsReq = null; }
			NativeSql.releaseResources(sqlReq);
			sqlReq = null; }
	}

	/**
	 * Returns the new NUOCOR, or null when a matching occurrence exists or the insert throws.
	 */
	private BigDecimal ajustaOCORequisicoes(JdbcWrapper jdbc, AjusteDePonto ajuste) {
		BigDecimal res = null;

		if (existeOco(jdbc, ajuste.codEmp, ajuste.codFunc, ajuste.codHistOcor, ajuste.dhAjustada)) {
			return res;
		}

		try {
			res = this.inserirTFPOCO(ajuste, jdbc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Counts matching occurrences; the result starts as true, so a failed query reports "exists"
	 * and callers skip the insert.
	 */
	private static Boolean existeOco(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codHistOcor,
			Timestamp dtInicOcor) {
		Boolean res = true;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT COUNT(1) FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DTINICOCOR", dtInicOcor);
			rs = sql.executeQuery();

			if (rs.next()) {
				if (rs.getInt(1) <= 0) {
					res = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return res;

		} finally {
			try { rs.close(); rs = null; } catch (Exception e) { rs = null; }
			NativeSql.releaseResources(sql);
			sql = null;
		}
		return res;
	}

	/**
	 * Adds the TFPAFDT entry for a backfilled occurrence unless one with the same day, time and
	 * sequence 0 exists; the instance ap is needed because separaBatida is not static.
	 */
	private static void ajustaAFDTRequisicoes(JdbcWrapper jdbc, AjusteDePonto ajuste, BigDecimal nuOcor) {
		NativeSql sql = null;
		AjustePonto ap = new AjustePonto();

		if (existeAfdt(jdbc, ajuste, ap)) {
			return;
		}

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, CODUSU, FECHADO, DIGITADO, SEQUENCIA, NUOCOR) ");
			sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA, 'I', :CODUSU, 'N', 'N', :SEQUENCIA, :NUOCOR)");
			sql.setNamedParameter("CODEMP", ajuste.codEmp);
			sql.setNamedParameter("CODFUNC", ajuste.codFunc);
			// DTMOV is bound as a Timestamp built from the dd/MM/yyyy text of the adjusted time.
			sql.setNamedParameter("DTMOV", TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(ajuste.dhAjustada)));

			sql.setNamedParameter("CODEMP", ajuste.codEmp);
			sql.setNamedParameter("HORA", ap.separaBatida(ajuste.dhAjustada));
			// CODUSU is the current authenticated user.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("NUOCOR", nuOcor);
			sql.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			
			sql.executeUpdate();
		} catch (Exception e) {
			// Failures are printed and swallowed, leaving the batch to go on with the next
			// adjustment.
			e.printStackTrace();
			return;
		} finally {

			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * True when a TFPAFDT row matches company, employee, day, HHmm value and sequence 0; like the
	 * static existeOco it starts as true, so a failed query prevents the insert.
	 */
	private static Boolean existeAfdt(JdbcWrapper jdbc, AjusteDePonto ajuste, AjustePonto ap) {
		Boolean res = true;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND HORA = :HORA AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", ajuste.codEmp);
			sql.setNamedParameter("CODFUNC", ajuste.codFunc);
			sql.setNamedParameter("DTMOV", TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(ajuste.dhAjustada)));

			sql.setNamedParameter("CODEMP", ajuste.codEmp);
			sql.setNamedParameter("HORA", ap.separaBatida(ajuste.dhAjustada));
			sql.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			rs = sql.executeQuery();

			if (rs.next()) {
				res = rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try { rs.close(); rs = null; } catch (Exception e) { rs = null; }
			NativeSql.releaseResources(sql);
			sql = null;
		}

		return res;
	}

	/**
	 * Guesses the field of every TFPAPO row whose CAMPOAJUSTADO is null, empty or a single space,
	 * by placing its timestamp against the employee's working schedule for that weekday.
	 */
	private static void ajustaAPOGeral(JdbcWrapper jdbc) {
		NativeSql apo = null;
		NativeSql sql = null;
		ResultSet rsApo = null;
		try {
			apo = new NativeSql(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPAPO SET CAMPOAJUSTADO=:CAMPO WHERE NUAJUSTE=:NUAJUSTE");
			sql.setReuseStatements(true);

			apo.appendSql("SELECT * FROM TFPAPO");
			rsApo = apo.executeQuery();

			while (rsApo.next()) {
				// Rows that already have a field name are left unchanged.
				if (rsApo.getString("CAMPOAJUSTADO") == null || "".equals(rsApo.getString("CAMPOAJUSTADO"))
						|| " ".equals(rsApo.getString("CAMPOAJUSTADO"))) {
					// The number is read as an Integer for the UPDATE parameter.
					Integer nuAjuste = rsApo.getInt("NUAJUSTE");
					BigDecimal codEmp = rsApo.getBigDecimal("CODEMP");
					BigDecimal codFunc = rsApo.getBigDecimal("CODFUNC");
					Timestamp data = TimeUtils.clearTime(rsApo.getTimestamp("DHAJUSTADA"));
					Timestamp dataHora = rsApo.getTimestamp("DHAJUSTADA");
					// Schedule periods come from CargaHorariaUtils for the day and weekday; each
					// period has ENTRADAi and SAIDAi texts in HH:mm.
					BigDecimal codCargaHor = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, data);
					int dow = TimeUtils.dayOfWeek(data);
					JsonObject horario = CargaHorariaUtils.getHorario(jdbc, codCargaHor, dow, 8);

					try {
						// Without a better match, for example an empty schedule, the row gets
						// "entrada1".
						String campoAjustado = "entrada1";
						for (int i = 1; i <= 8; i++) {
							String strEntrada = JsonUtils.getString(horario, "ENTRADA" + i);
							String strSaida = JsonUtils.getString(horario, "SAIDA" + i);
							// For the first period the previous exit is SAIDA1 itself, and for the
							// eighth the next entry is ENTRADA8 itself.
							String strSaidaAnt = JsonUtils.getString(horario, "SAIDA" + (i > 1 ? i - 1 : 1));
							String strEntradaProx = JsonUtils.getString(horario, "ENTRADA" + (i < 8 ? (i + 1) : 8));

							// The scan stops at the first period missing an entry or exit.
							if (strEntrada == null || strSaida == null) {
								break;
							}

							// "HH:mm" text becomes an HHmm number, for example "08:00" becomes
							// 800, which is added to the cleared day.
							Timestamp entrada = FolhaDateUtils.addHourToDate(data, new BigDecimal(strEntrada.replace(":", "")));
							Timestamp saida = FolhaDateUtils.addHourToDate(data, new BigDecimal(strSaida.replace(":", "")));
							// An exit smaller than its entry crosses midnight: 22:00 to 06:00
							// gives 600 < 2200, so the exit moves to the next day, and the next
							// entry too.
							boolean interData =	new BigDecimal(strSaida.replace(":", "")).compareTo(new BigDecimal(strEntrada.replace(":", ""))) < 0;

							if (interData) {
								saida = TimeUtils.dataAddDay(saida, 1);
							}

							Timestamp saidaAnt = FolhaDateUtils.addHourToDate(data, new BigDecimal(strSaidaAnt.replace(":", "")));
							Timestamp entradaProx = strEntradaProx != null
									? FolhaDateUtils.addHourToDate(data, new BigDecimal(strEntradaProx.replace(":", "")))
									: null;

							if (entradaProx != null && interData) {
								entradaProx = TimeUtils.dataAddDay(entradaProx, 1);
							}

							// An exact match with the entry or exit of this period decides at
							// once.
							if (dataHora.compareTo(entrada) == 0) {
								campoAjustado = "entrada" + i;
								break;
							} else if (dataHora.compareTo(saida) == 0) {
								campoAjustado = "saida" + i;
								break;
							} else if (i == 1 && dataHora.before(entrada) && !interData) {// menor que ENTRADA1
								campoAjustado = "entrada" + i;
								break;
							} else if (dataHora.after(entrada) && dataHora.before(saida)) {
								if ((dataHora.getTime() - entrada.getTime()) <= (saida.getTime() - dataHora.getTime())) {
									campoAjustado = "entrada" + i;
								} else {
									campoAjustado = "saida" + i;
								}
								break;
							} else if (dataHora.before(entrada) && dataHora.after(saidaAnt) && i > 1) {
								campoAjustado = "entrada" + i;
								break;
							} else if (dataHora.after(saida) && entradaProx != null && dataHora.before(entradaProx)) {
								if ((dataHora.getTime() - saida.getTime()) <= (entradaProx.getTime() - dataHora.getTime())) {
									campoAjustado = "saida" + i;
								} else {
									campoAjustado = "entrada" + (i + 1);
								}
								break;
							} else if (dataHora.after(saida)) {
								// Guarda a saída atual e segue para o próximo período.
								campoAjustado = "saida" + i;
							} else if (interData && dataHora.before(saida)) {
								// Inside a period that crosses midnight, before its exit, the time
								// becomes that exit.
								campoAjustado = "saida" + i;
								break;
							}

						}

						// The UPDATE statement prepared before the loop is reused for each row
						// with new parameters.
						sql.setNamedParameter("CAMPO", campoAjustado);
						sql.setNamedParameter("NUAJUSTE", nuAjuste);
						sql.executeUpdate();
					} catch (Exception e) {
						// A failure in one row is logged with its company, employee, schedule code
						// and weekday, and the loop goes on with the next row.
						System.err.println("[FolhaException] [CODEMP: " + codEmp + " CODFUNC: " + codFunc
								+ " CODCARGAHOR: " + codCargaHor + " DOW: " + dow + "]");
						System.err.println(e.getMessage());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try { rsApo.close(); rsApo = null; } catch (Exception e) { rsApo = null; }
			if (apo != null) { NativeSql.releaseResources(apo); apo = null; }
			if (sql != null) { NativeSql.releaseResources(sql); sql = null; }
		}
	}

}
