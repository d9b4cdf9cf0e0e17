package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import javax.ejb.SessionBean;

/**
 * Session bean that posts manual payroll movements (TFPMOV, TIPMOV 'M', ORIGEM 'B') for each
 * CentralBeneficio record named in the request.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Reads "registros" (each item carries CODCBE) and the "SUBSTITUIR" flag ("S" turns it on).
	 * For each beneficiary it posts up to three movements: the benefit event, the beneficiary's
	 * own event (only when CODEVENTO is set), and the employer event CODEVENTOEMP. Rejected
	 * sequences are collected in "erros", which is always returned in the response.
	 */
	public void lancaMovimentosMOV(final ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc              = null;

		String insert = ""
			+ " INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, CODCBE, TIPEVENTO, UNIDADE, VLRMOV, ORIGEM, OBS, INDICE)"
			+ " VALUES (:REFERENCIA, :CODEMP, :CODFUNC, 'M', :CODEVENTO, :SEQUENCIA, :CODCBE, :TIPEVENTO, :UNIDADE, :VLRMOV, 'B', :OBSERVACAO, :INDICE)";

		String update = ""
			+ " UPDATE TFPMOV SET VLRMOV = :VLRMOV, CODCBE = :CODCBE"
			+ " WHERE CODEMP = :CODEMP"
			+ " AND CODFUNC = :CODFUNC"
			+ " AND REFERENCIA = :REFERENCIA"
			+ " AND TIPMOV = 'M'"
			+ " AND CODEVENTO = :CODEVENTO"
			+ " AND SEQUENCIA = :SEQUENCIA";

		NativeSql sql = null;

		JsonArray erros   = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
			boolean SUBSTITUIR = "S".equals(JsonUtils.getString(requestBody, "SUBSTITUIR"));

			sql = new NativeSql(jdbc);

			Iterator<JsonElement> ite = registros.iterator();

			while(ite.hasNext()){

				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				JapeWrapper eveDAO = JapeFactory.dao("EventosPessoal");
				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				JapeWrapper benDAO = JapeFactory.dao("Beneficio");
				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");

				DynamicVO cbeVO = cbeDAO.findByPK(CODCBE);
				DynamicVO benVO = benDAO.findByPK(cbeVO.getProperty("CODBEN"));
				DynamicVO eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTO"));

				// Records already at CN or CO are skipped. CN is set at the end of each record, so
				// a record that was processed is not posted again.
				if(("CN".equals(cbeVO.asString("STATUS")) || ("CO".equals(cbeVO.asString("STATUS"))))) {
					continue;
				}

				Collection<DynamicVO> cmvColl = cmvDAO.find(" this.CODCBE = ? ", CODCBE);

				Timestamp REFERENCIA = (Timestamp)cbeVO.getProperty("REFERENCIA");
				// Sequência encontrada por empresa:funcionário:evento (-1 quando não há movimento)
				HashMap<String, BigDecimal> seqEventoFunc = new HashMap<String, BigDecimal>();

				// CODCBE is bound once per record and is used by both the INSERT and the UPDATE.
				// The sequence cache just below is rebuilt for each record, so it never spans two
				// CODCBE values.
				sql.setNamedParameter("CODCBE", CODCBE);

				for(DynamicVO cmvVO : cmvColl) {

					BigDecimal sequencia   = null;
					BigDecimal seqCache    = null;
					boolean hasSequenciaBanco = false;
					BigDecimal VLRBEN      = (BigDecimal) cmvVO.getProperty("VLRBEN");
					BigDecimal VLREXTRABEN = (BigDecimal) cmvVO.getProperty("VLREXTRABEN");
					BigDecimal CODEVENTOCMV = (BigDecimal) cmvVO.getProperty("CODEVENTO");
					boolean lancaMovimentoCMV = false;

					// When the beneficiary has its own event, VLREXTRABEN is posted separately on
					// that event. Otherwise it is added to the benefit value, e.g. VLRBEN 100 and
					// VLREXTRABEN 20 post 120 on the benefit event.
					if(CODEVENTOCMV != null) {

						lancaMovimentoCMV = true;

					}
					else if(VLREXTRABEN != null) {

						VLRBEN = VLRBEN.add(VLREXTRABEN);

					}

					BigDecimal CODEMP = (BigDecimal)cmvVO.getProperty("CODEMP");
					BigDecimal CODFUNC = (BigDecimal)cmvVO.getProperty("CODFUNC");

					sql.resetSqlBuf();

					sql.setNamedParameter("CODEMP", CODEMP);
					sql.setNamedParameter("CODFUNC", CODFUNC);
					sql.setNamedParameter("REFERENCIA", REFERENCIA);
					sql.setNamedParameter("VLRMOV", VLRBEN);
					sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTO"));

					// Obter a Sequência máxima do Movimento

					sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) benVO.getProperty("CODEVENTO"));

					// The cache keeps the maximum found the first time a company:employee:event
					// key is seen, with -1 for none. A later hit counts as an existing row only
					// when the cached value is not -1 and differs from the current maximum: cached
					// 2 with current 3 gives true, cached 2 with current 2 gives false, cached -1
					// always gives false.
					seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) benVO.getProperty("CODEVENTO"));

					if(seqCache != null) {

						if(sequencia == null) {
							// A null maximum becomes -1 so it can be compared with the cached
							// value.
							sequencia = BigDecimal.ONE.negate();
						}

						if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

							hasSequenciaBanco = true;

						}

					}
					else {

						seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal) benVO.getProperty("CODEVENTO"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
						hasSequenciaBanco = (sequencia != null);

					}

					eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTO"));

					String BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
					String OBSERVACAO = "";

					// For BASEINFREND "Y" the sequence is the beneficiary's own SEQUENCIA, and the
					// observation is the name of the employee (sequence 0) or of the dependent
					// with that sequence. The sequence must be greater than the current maximum.
					// Otherwise an error is recorded and the beneficiary's remaining movements are
					// skipped.
					if("Y".equals(BASEINFREND))
					{
						BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

						if(sequencia != null) {

							if(sequenciaOpt.compareTo(sequencia) <= 0) {

								JsonObject erro = new JsonObject();

								erro.addProperty("CODEMP", CODEMP);
								erro.addProperty("CODFUNC", CODFUNC);
								erro.addProperty("SEQUENCIA", sequenciaOpt);
								erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

								erros.add(erro);

								continue;

							}

							else {

								hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

							}

						}

						sequencia = sequenciaOpt;
						OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);
					}
					else {
						OBSERVACAO = "";
					}

					// Replacement only updates VLRMOV and CODCBE on the existing row. Without
					// SUBSTITUIR, a new row is always inserted.
					if(SUBSTITUIR && hasSequenciaBanco) {
						sql.appendSql(update);
						sql.setNamedParameter("SEQUENCIA", sequencia);
					}
					else {
						sql.appendSql(insert);

						// The insert sequence is the beneficiary sequence for "Y". Otherwise it is
						// the maximum plus one, e.g. maximum 3 gives 4, -1 gives 0, and no row
						// gives 0.
						sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia: (sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));

						sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
						sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
						sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
						sql.setNamedParameter("INDICE", cmvVO.getProperty("INDBEN"));
					}

					// The buffer is reset after each statement so that the next append does not
					// run onto the previous SQL.
					sql.executeUpdate();
					sql.resetSqlBuf();

					if(lancaMovimentoCMV) {

						// Second movement: the beneficiary's own event carries only VLREXTRABEN,
						// with the same sequence rules as the benefit event.
						sequencia = null;
						hasSequenciaBanco = false;

						sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) cmvVO.getProperty("CODEVENTO"));

						seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) cmvVO.getProperty("CODEVENTO"));
						if(seqCache != null) {

							if(sequencia == null) {
								sequencia = BigDecimal.ONE.negate();
							}

							if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

								hasSequenciaBanco = true;

							}

						}
						else {

							seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal)cmvVO.getProperty("CODEVENTO"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
							hasSequenciaBanco = (sequencia != null);

						}

						eveVO = eveDAO.findByPK(cmvVO.getProperty("CODEVENTO"));

						BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
						if("Y".equals(BASEINFREND))
						{
							BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

							if(sequencia != null) {

								if(sequenciaOpt.compareTo(sequencia) <= 0) {

									JsonObject erro = new JsonObject();

									erro.addProperty("CODEMP", CODEMP);
									erro.addProperty("CODFUNC", CODFUNC);
									erro.addProperty("SEQUENCIA", sequenciaOpt);
									erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

									erros.add(erro);

									// A rejection here also skips the employer movement for this
									// beneficiary.
									continue;

								}
								else {

									hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

								}
							}

							sequencia = sequenciaOpt;
							OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);

						}
						else {
							OBSERVACAO = "";
						}

						// VLRMOV and CODEVENTO are rebound because they still hold the benefit
						// event's values.
						sql.setNamedParameter("VLRMOV", VLREXTRABEN);
						sql.setNamedParameter("CODEVENTO", cmvVO.getProperty("CODEVENTO"));

						if(SUBSTITUIR && hasSequenciaBanco) {

							sql.appendSql(update);
							sql.setNamedParameter("SEQUENCIA", sequencia);

						}
						else {

							sql.appendSql(insert);

							sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia:(sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));

							sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
							sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
							sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
							sql.setNamedParameter("INDICE", cmvVO.getProperty("INDBEN"));
						}

						sql.executeUpdate();
						sql.resetSqlBuf();

					}

					// Lançar o movimento do evento CODEVENTOEMP com o valor VLREMP
					BigDecimal VLREMP = (BigDecimal) cmvVO.getProperty("VLREMP");
					// The employer movement posts VLREMP plus VLREXTRAEMP when the extra value is
					// present, e.g. 50 and 10 post 60.
					BigDecimal VLREXTRAEMP = (BigDecimal) cmvVO.getProperty("VLREXTRAEMP");

					if(VLREXTRAEMP != null) {

						VLREMP = VLREMP.add(VLREXTRAEMP);

					}

					sequencia = null;
					hasSequenciaBanco = false;

					sequencia = getMaxSequenciaMov(jdbc, CODEMP, CODFUNC, REFERENCIA, (BigDecimal) benVO.getProperty("CODEVENTOEMP"));

					seqCache = seqEventoFunc.get(CODEMP+":"+CODFUNC+":"+(BigDecimal) benVO.getProperty("CODEVENTOEMP"));
					if(seqCache != null) {

						if(sequencia == null) {
							sequencia = BigDecimal.ONE.negate();
						}

						if(seqCache.compareTo(BigDecimal.ONE.negate()) != 0 && (seqCache.compareTo(sequencia) != 0)) {

							hasSequenciaBanco = true;

						}

					}
					else {

						seqEventoFunc.put(CODEMP + ":" + CODFUNC + ":" + (BigDecimal) benVO.getProperty("CODEVENTOEMP"), sequencia == null ? BigDecimal.ONE.negate() : sequencia);
						hasSequenciaBanco = (sequencia != null);

					}

					eveVO = eveDAO.findByPK(benVO.getProperty("CODEVENTOEMP"));

					BASEINFREND = (String) eveVO.getProperty("BASEINFREND");
					if("Y".equals(BASEINFREND))
					{
						BigDecimal sequenciaOpt = (BigDecimal) cmvVO.getProperty("SEQUENCIA");

						if(sequencia != null) {

							if(sequenciaOpt.compareTo(sequencia) <= 0) {

								JsonObject erro = new JsonObject();

								erro.addProperty("CODEMP", CODEMP);
								erro.addProperty("CODFUNC", CODFUNC);
								erro.addProperty("SEQUENCIA", sequenciaOpt);
								erro.addProperty("NOME", getObservacaoMov(jdbc, CODEMP, CODFUNC, sequenciaOpt));

								erros.add(erro);

								continue;

							}
							else {

								hasSequenciaBanco = (sequencia.compareTo(sequenciaOpt) >= 0);

							}

						}

						sequencia = sequenciaOpt;
						OBSERVACAO = getObservacaoMov(jdbc, CODEMP, CODFUNC, sequencia);

					}
					else {
						OBSERVACAO = "";
					}

					sql.setNamedParameter("VLRMOV", VLREMP);
					sql.setNamedParameter("CODEVENTO", benVO.getProperty("CODEVENTOEMP"));

					if(SUBSTITUIR && hasSequenciaBanco) {

						sql.appendSql(update);
						sql.setNamedParameter("SEQUENCIA", sequencia);	

					}
					else {

						sql.appendSql(insert);
						sql.setNamedParameter("SEQUENCIA", "Y".equals(BASEINFREND)?sequencia:(sequencia != null ? sequencia.add(BigDecimal.ONE) : BigDecimal.ZERO));
						sql.setNamedParameter("TIPEVENTO", eveVO.getProperty("TIPEVENTO"));
						sql.setNamedParameter("UNIDADE", eveVO.getProperty("UNIDADE"));
						sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
						// The employer movement takes its index from INDEMP, not INDBEN.
						sql.setNamedParameter("INDICE", cmvVO.getProperty("INDEMP"));

					}

					sql.executeUpdate();
					sql.resetSqlBuf();
				}

				// The status becomes CN even when some beneficiaries of this record were rejected.
				FluidUpdateVO updateCentralBeneficio = cbeDAO.prepareToUpdate(cbeVO);

				updateCentralBeneficio
					.set("STATUS", "CN")
					.update();
			}

			// If any beneficiary was rejected, removerMovimentosMOV is called with the same
			// context.
			if(erros.size() > 0) {
				removerMovimentosMOV(ctx);
			}
		}
		catch(Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally {
			// The response is set in finally, so it carries whatever errors had been collected
			// when processing stopped.
			ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject("erros", erros));

			JapeSession.close(hnd);

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns the employee name when SEQUENCIA is 0, otherwise the name of the dependent with that
	 * sequence. Returns "" when no row matches.
	 */
	private String getObservacaoMov(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, BigDecimal SEQUENCIA) throws Exception {

		String OBSERVACAO = "";

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT T.* FROM ( ");
			sql.appendSql("SELECT FUN.NOMEFUNC AS NOME, 0 AS SEQUENCIA FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
			sql.appendSql("UNION ");
			sql.appendSql("SELECT DPD.NOMEDEPEND AS NOME, DPD.SEQUENCIA FROM TFPDPD DPD WHERE DPD.CODEMP = :CODEMP AND DPD.CODFUNC = :CODFUNC ");
			sql.appendSql(") T WHERE SEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);

			res = sql.executeQuery();

			if(res.next()) {
				OBSERVACAO = res.getString("NOME");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}

		}

		return OBSERVACAO;
	}

	/**
	 * Highest SEQUENCIA among manual movements of this event for the employee in the reference.
	 * Returns null when there are none, because MAX over no rows yields a single NULL row.
	 */
	private BigDecimal getMaxSequenciaMov(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal sequencia = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQ FROM TFPMOV ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = 'M' AND CODEVENTO = :CODEVENTO");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);

			res = sql.executeQuery();

			if(res.next()) {
				sequencia = res.getBigDecimal("SEQ");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}

		}

		return sequencia;
	}
}
