/*
 * Creates one consolidated payroll financial entry from several integration results. Their
 * allocation percentages are adjusted and merged, then rounded to total 100. In an autonomous
 * transaction, a TGFFIN header built from lancUnicoData and conf is inserted, followed by
 * RateioRecDesp rows when more than one allocation remains. Each result then updates its payroll
 * base unless the run is per event or a benefit. The setters must run before lancaFinanceiroUnico,
 * since they drive rounding, header fields and the final update.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.List;

public class FinanceiroUnico {
	private EntityFacade dwfFacade;
	private FinanceiroConf conf;
	/**
	 * JSON supplying codParc, codCenCus, salLiqTotal and historico for the header row.
	 */
	private JsonObject lancUnicoData;
	/**
	 * Empty by default, and empty versus non-empty selects the branch in fixPercentages; the value
	 * "GPS" also changes NUMNOTA and DHMOV.
	 */
	private String tipoGuia;
	/**
	 * Used as DHMOV only when tipoGuia is "GPS"; it stays null unless setReferencia is called.
	 */
	private Timestamp referencia;
	private boolean integracaoPorEvento = false;
	private boolean ehBeneficio = false;
	private boolean lancaNufinIRRF = false;

	public void setEhBeneficio(boolean ehBeneficio) {
		this.ehBeneficio = ehBeneficio;
	}

	public FinanceiroUnico(JsonObject lancUnicoData, FinanceiroConf conf) {
		this.lancUnicoData = lancUnicoData;
		this.conf = conf;

		this.tipoGuia = "";
	}

	public void lancaFinanceiroUnico(List<IntegrationFINResult> lancamentos) throws Exception {
		// The list must not be empty; the first result alone supplies NUFIN, company and payroll
		// type for the whole entry.
		final BigDecimal nufin = lancamentos.get(0).getNufin();
		final BigDecimal codEmp = lancamentos.get(0).getCodEmp();

		final String tipFolha = lancamentos.get(0).getTipFolha();

		for (IntegrationFINResult res : lancamentos) {
			fixPercentages(res);
			res.setLancaNufinIRRF(lancaNufinIRRF);
		}

		// Computed before the transaction starts, so the rows written inside it use the final
		// rounded percentages.
		final List<RateioData> datas = groupLancamentos(lancamentos);

		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				System.out.println("Financeiro result => " + nufin);
				// Also assigns dwfFacade, which the next line depends on, so the header has to be
				// created first.
				criaFinanceiro(nufin, codEmp, tipFolha);

				DynamicVO rateioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
				// A single grouped allocation produces no RateioRecDesp row, leaving only the
				// header's own nature and cost centre.
				if (datas.size() > 1) {
					for (RateioData data : datas) {

						// When the EXIGNATCFR parameter is on, an allocation whose nature is null
						// or zero takes the configured nature.
						if ((Boolean) FolhaUtils.getParameterByKey("EXIGNATCFR")
								&& (data.codNat == null || BigDecimal.ZERO.compareTo(data.codNat) == 0)) {
							data.codNat = conf.codNat;
						}

						criaRateios(rateioVO, data, nufin);
					}
				}

				return null;
			}
		});

		// Runs only after the transaction body has returned without error.
		if (!integracaoPorEvento && !ehBeneficio) {
			updateTFPBAS(lancamentos);
		}
	}

	/**
	 * With no guide type, a lone allocation at 100% is replaced by the result's own share, e.g.
	 * getPercentage() 0.25 gives 25, and any other list is left alone. With a guide type, every
	 * allocation is scaled by that share, e.g. 0.25 times 40 gives 10. An empty list is untouched.
	 */
	private void fixPercentages(IntegrationFINResult data) {
		List<RateioData> rateios = data.getRateios();

		if (rateios.size() > 0) {
			if (StringUtils.isEmpty(tipoGuia)) {
				// Rounded to four places half-down before comparing, so 99.99996 counts as 100.
				BigDecimal value = BigDecimal.valueOf(rateios.get(0).porcentagem).setScale(4, RoundingMode.HALF_DOWN)
						.setScale(6, RoundingMode.HALF_EVEN);

				if (rateios.size() == 1 && (value.compareTo(BigDecimal.valueOf(100)) == 0)) {
					rateios.get(0).porcentagem = data.getPercentage() * 100;
				}
			} else {
				for (RateioData rat : rateios) {
					rat.porcentagem = data.getPercentage() * rat.porcentagem;
				}
			}
		}
	}

	private List<RateioData> groupLancamentos(List<IntegrationFINResult> lancamentos) {
		RateioSortData data = new RateioSortData();
		for (IntegrationFINResult res : lancamentos) {
			for (RateioData rat : res.getRateios()) {
				data.addValue(rat.codNat, rat.codCenCus, rat.codProj, rat.porcentagem);
			}
		}

		List<RateioData> aux = data.flatten();

		// Makes the merged percentages add up to exactly 100 before any row is written.
		gambs(aux);
		return aux;
	}

	private void criaRateios(DynamicVO rateioVO, RateioData data, BigDecimal nufin) throws Exception {
		// The same four-place rounding as gambs, padded to six places; a share that rounds to zero
		// is skipped.
		BigDecimal value = BigDecimal.valueOf(data.porcentagem).setScale(4, RoundingMode.HALF_DOWN)
				.setScale(6, RoundingMode.HALF_UP);

		if (value.compareTo(BigDecimal.ZERO) == 0)
			return;

		rateioVO.setProperty("ORIGEM", "F");
		rateioVO.setProperty("NUFIN", nufin);
		rateioVO.setProperty("CODCENCUS", data.codCenCus);
		rateioVO.setProperty("CODPROJ", data.codProj);
		rateioVO.setProperty("PERCRATEIO", value);
		rateioVO.setProperty("DTALTER", TimeUtils.getNow());
		rateioVO.setProperty("CODNAT", data.codNat);

		dwfFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
	}

	private void criaFinanceiro(BigDecimal nufin, BigDecimal codEmp, String tipFolha) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;

		try {
			BigDecimal codParc = JsonUtils.getBigDecimal(lancUnicoData, "codParc");
			BigDecimal codCenCus = JsonUtils.getBigDecimal(lancUnicoData, "codCenCus");
			double salLiq = JsonUtils.getDouble(lancUnicoData, "salLiqTotal");
			String historico = JsonUtils.getString(lancUnicoData, "historico");

			// A missing cost centre is stored as zero.
			if (codCenCus == null) {
				codCenCus = BigDecimal.ZERO;
			}

			// The only place this class sets dwfFacade; the transaction body in
			// lancaFinanceiroUnico relies on it after this call.
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TGFFIN (");
			sql.appendSql("NUFIN, CODFUNC, CODEMP, CODPARC, NUMNOTA, VLRDESDOB, ");
			sql.appendSql("RATEADO, CODUSU, DTNEG, DTVENC, DTENTSAI, DTVENCINIC, ");
			sql.appendSql("DHMOV, DTALTER, CODNAT, CODPROJ, CODCENCUS, CODTIPTIT, HISTORICO, TIPMARCCHEQ, ");
			sql.appendSql("CODCTABCOINT, CODBCO, CODTIPOPER, DHTIPOPER, ");
			sql.appendSql("ORIGEM, RECDESP, DESDOBRAMENTO, DESDOBDUPL, NUMDUPL");
			sql.appendSql(") VALUES (");
			sql.appendSql(":NUFIN, :CODFUNC, :CODEMP, :CODPARC, :NUMNOTA, :VLRDESDOB, ");
			sql.appendSql(":RATEADO, :CODUSU, :DTNEG, :DTVENC, :DTENTSAI, :DTVENCINIC, ");
			sql.appendSql(":DHMOV, :DTALTER, :CODNAT, :CODPROJ, :CODCENCUS, :CODTIPTIT, :HISTORICO, :TIPMARCCHEQ, ");
			sql.appendSql(":CODCTABCOINT, :CODBCO, :CODTIPOPER, :DHTIPOPER, ");
			sql.appendSql(":ORIGEM, :RECDESP, :DESDOBRAMENTO, :DESDOBDUPL, :NUMDUPL");
			sql.appendSql(")");

			sql.setNamedParameter("NUFIN", nufin);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", null);
			sql.setNamedParameter("CODPARC", codParc);
			// Benefit runs use conf.numNota; otherwise a GPS guide uses 2100 and any other guide
			// uses the partner code.
			sql.setNamedParameter("NUMNOTA", ehBeneficio ? conf.numNota
					: "GPS".equals(tipoGuia) ? BigDecimal.valueOf(2100) : codParc);

			// Net total rounded to cents half-even, e.g. 1234.565 becomes 1234.56.
			sql.setNamedParameter("VLRDESDOB", BigDecimal.valueOf(salLiq).setScale(2, RoundingMode.HALF_EVEN));

			sql.setNamedParameter("RATEADO", "S");

			sql.setNamedParameter("CODUSU", conf.codUsu);
			sql.setNamedParameter("DTNEG", conf.dtNeg);
			sql.setNamedParameter("DTVENC", conf.dtVenc);
			sql.setNamedParameter("DTENTSAI", conf.dtSaida);
			sql.setNamedParameter("DTVENCINIC", conf.dtSaida);

			if ("GPS".equals(tipoGuia)) {
				sql.setNamedParameter("DHMOV", this.referencia);
			} else {
				sql.setNamedParameter("DHMOV", TimeUtils.getNow());
			}

			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODCENCUS", codCenCus);
			sql.setNamedParameter("CODNAT", conf.codNat);
			sql.setNamedParameter("CODPROJ", conf.codProj);
			sql.setNamedParameter("CODTIPTIT", conf.codTipTit);
			sql.setNamedParameter("HISTORICO", historico);
			sql.setNamedParameter("TIPMARCCHEQ", conf.tipoMarCch);

			sql.setNamedParameter("CODCTABCOINT", conf.codTabCoint);
			sql.setNamedParameter("CODBCO", conf.codBco);

			sql.setNamedParameter("CODTIPOPER", conf.codTipoPer);
			sql.setNamedParameter("DHTIPOPER", conf.dhTipoPer);
			sql.setNamedParameter("DESDOBRAMENTO", tipFolha);
			sql.setNamedParameter("ORIGEM", "P");
			sql.setNamedParameter("RECDESP", BigDecimal.ZERO.subtract(BigDecimal.ONE));

			sql.setNamedParameter("DESDOBDUPL", null);

			sql.setNamedParameter("NUMDUPL", BigDecimal.ZERO);

			// A false update result is turned into a registered error with code PES_E00515 and
			// thrown.
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00515",
						new Exception("Erro ao salvar registro do financeiro"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// Closes the session whether the insert succeeded or failed.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	

	private void updateTFPBAS(List<IntegrationFINResult> lancamentos) throws Exception {
		for (IntegrationFINResult func : lancamentos) {
			// Each result receives the guide type before it updates its own payroll base.
			func.setTipoGuia(tipoGuia);
			func.updateTFPBAS();
		}
	}

	public void setTipoGuia(String tipoGuia) {
		this.tipoGuia = tipoGuia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public void setIntegracaoPorEvento(boolean integracaoPorEvento) {
		this.integracaoPorEvento = integracaoPorEvento;
	}

	public boolean isLancaNufinIRRF() {
		return lancaNufinIRRF;
	}

	public void setLancaNufinIRRF(boolean lancaNufinIRRF) {
		this.lancaNufinIRRF = lancaNufinIRRF;
	}
	
	/**
	 * Rounds each percentage to four places, then adds the gap from 100 to the largest entry. For
	 * example, 33.33333, 33.33333 and 33.33334 each become 33.3333, and the remainder of 0.0001
	 * goes to the first entry, giving 33.3334.
	 */
	private void gambs(List<RateioData> datas) {
		double remaining = 100;
		
		for (RateioData data: datas) {
			data.porcentagem = BigDecimal.valueOf(data.porcentagem).setScale(4, RoundingMode.HALF_DOWN).setScale(6, RoundingMode.HALF_UP).doubleValue();
			remaining -= data.porcentagem;
		}
		
		// The remainder is rounded as well, which cuts the drift from repeated double subtraction
		// down to four places.
		remaining = BigDecimal.valueOf(remaining).setScale(4, RoundingMode.HALF_DOWN).setScale(6, RoundingMode.HALF_UP).doubleValue();
		
		int max = -1;
		double maxVal = 0.0;
		for (RateioData data: datas) {
			if (data.porcentagem > maxVal) {
				maxVal = data.porcentagem;
				max = datas.indexOf(data);
			}
		}
		
		// max stays -1 when the list is empty or no value is above zero, and then nothing is
		// adjusted.
		if (max >= 0)
			datas.get(max).porcentagem += remaining;
	}
}
