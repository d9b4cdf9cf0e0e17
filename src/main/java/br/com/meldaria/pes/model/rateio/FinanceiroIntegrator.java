/*
 * Sends a list of payrolls to finance in one run. start reserves a range of NUFIN numbers, stamps
 * each payroll with its number, submits it to the shared thread pool and then waits for every
 * result in submit order. Successful results are either handed together to FinanceiroUnico as a
 * single entry or finalized one by one. Results with error code 1 are counted into one summary
 * message, and other failures return their error JSON. The setters take effect only if called
 * before start.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each payroll on a shared pool of 10 threads, pre-assigning each one a NUFIN taken from the
 * TGFFIN counter of TGFNUM.
 */
public class FinanceiroIntegrator {

	private static final ThreadFactory tFactory = new RateioThreadFactory();
	/**
	 * Static, so payrolls from every instance and every run queue on the same threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(10, tFactory);
	public static final boolean useTeste = false;

	private List<RateioPayroll> payrolls;
	private boolean lancUnico;
	private JsonObject lancUnicoData;
	private FinanceiroConf conf;
	private boolean integracaoBeneficio = false;
	private boolean integracaoPorEvento = false;
	private String tipoGuia = "";
	private Timestamp referencia;
	private boolean lancaNufinIRRF = false;
	public static int folhasIntegradas;

	public FinanceiroIntegrator(List<RateioPayroll> payrolls) {
		this.payrolls = payrolls;
	}

	public FinanceiroIntegrator(List<RateioPayroll> payrolls, boolean lancUnico, JsonObject lancUnicoData,
			FinanceiroConf conf) {
		this.payrolls = payrolls;
		this.lancUnico = lancUnico;
		this.lancUnicoData = lancUnicoData;
		this.conf = conf;
	}

	public JsonArray start() throws Exception {
		// Ids come in blocks of 5. With the numbers taken after 100 the first block is 100 to 105.
		BigDecimal[] ids = getFirstInterval();
		BigDecimal crrId = ids[0];
		long start = System.currentTimeMillis();

		// In single-entry or pension mode, numbering starts one past the reserved base and the
		// 5-number blocks are never used.
		if ((this.lancUnico) || (this.conf.useCodParcPens)) {
			crrId = crrId.add(BigDecimal.ONE);
		}

		System.out.println("Integration started");

		List<Future<IntegrationFINResult>> futures = new ArrayList<>();

		for (RateioPayroll rat : this.payrolls) {
			// In per-payroll mode with ids 100 and 105, the first five payrolls get 101 to 105. At
			// the sixth, crrId equals 105, so the block moves to 105 to 110 and that payroll gets
			// 106, keeping the numbers consecutive.
			if ((!this.lancUnico) && (!this.conf.useCodParcPens)) {
				if (crrId.equals(ids[1])) {
					Thread.sleep(500L);
					incrementInterval(ids);

					crrId = ids[0];
				}

				crrId = crrId.add(BigDecimal.ONE);
			}

			// In single-entry mode without pension events crrId never moves, so every payroll gets
			// ids[0] plus 1.
			rat.setNUFIN(crrId);

			if (this.conf.useCodParcPens) {
				// In pension mode, a payroll at 101 with two pension events moves the next payroll
				// to 103.
				crrId = crrId.add(BigDecimal.valueOf(rat.getQtdEventosPensao()));
			}

			// The NUFIN must be set before submit, since the task may start at once on a pool
			// thread.
			Future<IntegrationFINResult> fut = executor.submit(rat);
			futures.add(fut);
		}

		int funcSemEvt = 0;

		JsonArray errors = new JsonArray();
		List<IntegrationFINResult> list = new ArrayList<>();

		// get blocks in submit order. An exception thrown by a task surfaces as ExecutionException
		// and ends start before any result is finalized.
		for (Future<IntegrationFINResult> fut : futures) {
			IntegrationFINResult result = fut.get();

			if (result.isSuccess()) {
				list.add(result);
			} else if (result.getErrorCode() == 1) {
				funcSemEvt++;
			} else {
				errors.add(result.getErrorJson());
			}
		}

		// All payrolls that lack the chosen events share one error entry with null codEmp and
		// codFunc.
		if (funcSemEvt > 0) {
			JsonObject json = new JsonObject();
			json.addProperty("message",
					funcSemEvt + " funcionário(s) não possui(em) nenhum dos eventos selecionados");
			json.add("codEmp", null);
			json.add("codFunc", null);

			errors.add(json);
		}

		// With no successful result nothing is posted, and only the errors are returned.
		if (list.size() != 0) {
			if (this.lancUnico) {
				FinanceiroUnico fu = new FinanceiroUnico(this.lancUnicoData, this.conf);
				fu.setEhBeneficio(this.integracaoBeneficio);

				// An empty tipoGuia means none; referencia is passed on only together with a
				// tipoGuia.
				if (!"".equals(this.tipoGuia)) {
					fu.setTipoGuia(this.tipoGuia);
					fu.setReferencia(this.referencia);
				}

				if (this.integracaoPorEvento) {
					fu.setIntegracaoPorEvento(true);
				}
	
				fu.setLancaNufinIRRF(this.lancaNufinIRRF);
				fu.lancaFinanceiroUnico(list);
			} else {
				for (IntegrationFINResult res : list) {
					if (!"".equals(this.tipoGuia)) {
						res.setTipoGuia(this.tipoGuia);
					}

					if (this.integracaoPorEvento) {
						res.setIntegracaoPorEvento(true);
					}

					// In benefit integration the per-payroll results are only printed, not
					// finalized here.
					if (!this.integracaoBeneficio) {
						res.finalizaIntegracao();
					}

					System.out.println(res.getMessage());
				}
			}
		}

		System.out.println("Integration done! " + (System.currentTimeMillis() - start) + "ms");

		// Empty when every payroll succeeded.
		return errors;
	}

	/**
	 * Takes the numbers of this run from the TGFFIN counter of TGFNUM, above both the counter and
	 * MAX(NUFIN), so no other integration or financial title is given them. Without a counter row
	 * the numbers start at MAX(NUFIN). An empty table starts at 0.
	 */
	public BigDecimal[] getFirstInterval() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(NUFIN) AS INTER_STR FROM TGFFIN");
			res = sql.executeQuery();

			// MAX always yields a single row, so next() needs no check.
			res.next();
			BigDecimal max = res.getBigDecimal("INTER_STR");

			if (max == null) {
				max = BigDecimal.ZERO;
			}

			// One number per payroll and one per pension event cover every mode of start.
			long qtd = this.payrolls.size();
			for (RateioPayroll rat : this.payrolls) {
				qtd += this.conf.useCodParcPens ? rat.getQtdEventosPensao() : 0;
			}
			max = reservaNufins(max, BigDecimal.valueOf(qtd));

			BigDecimal[] ids = new BigDecimal[2];
			ids[0] = max;
			// ids[1] ends the first 5-number block; start moves to the next block when its counter
			// reaches it.
			ids[1] = (ids[0].add(BigDecimal.valueOf(5L)));

			return ids;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Moves the counter past the larger of itself and max by qtd, in its own transaction, and
	 * returns the number just before the ones taken; max when there is no counter row.
	 */
	private BigDecimal reservaNufins(final BigDecimal max, final BigDecimal qtd) throws Exception {
		return (BigDecimal) JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = null;
				ResultSet res = null;

				try {
					jdbc.openSession();
					sql = new NativeSql(jdbc);
					// The CASE raises the counter to at least max before adding qtd. With ULTCOD
					// 90, max 100 and qtd 3 it becomes 103, and the method returns 100, so
					// numbering starts at 101.
					sql.appendSql("UPDATE TGFNUM SET ULTCOD = (CASE WHEN ULTCOD > :MAX THEN ULTCOD ELSE :MAX END) + :QTD WHERE ARQUIVO = 'TGFFIN'");
					sql.setNamedParameter("MAX", max);
					sql.setNamedParameter("QTD", qtd);

					if (!sql.executeUpdate()) {
						return max;
					}

					sql.cleanParameters();
					// Read inside the same transaction as the update, so it sees the value just
					// written.
					res = sql.executeQuery("SELECT MAX(ULTCOD) AS ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TGFFIN'");
					res.next();

					return res.getBigDecimal("ULTCOD").subtract(qtd);
				} finally {
					if (res != null) {
						res.close();
					}
					NativeSql.releaseResources(sql);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	}

	private void incrementInterval(BigDecimal[] ids) {
		// The new block starts where the old one ended, so after 100 to 105 comes 105 to 110.
		ids[0] = ids[1];
		ids[1] = (ids[0].add(BigDecimal.valueOf(5L)));
	}

	private static class RateioThreadFactory implements ThreadFactory {
		private AtomicInteger threadNum = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			// A single counter in the one static factory names the threads RateioThread-0,
			// RateioThread-1 and so on.
			return new Thread(r, "RateioThread-" + this.threadNum.getAndIncrement());
		}
	}

	public void setTipoGuia(String tipoGuia) {
		this.tipoGuia = tipoGuia;
	}

	public void setIntegracaoBeneficio(boolean integracaoBeneficio) {
		this.integracaoBeneficio = integracaoBeneficio;
	}

	public void setReferencia(Timestamp referencia) throws Exception {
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

}
