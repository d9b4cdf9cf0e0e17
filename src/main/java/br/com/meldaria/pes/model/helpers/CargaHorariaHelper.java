package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.Jornada;
import br.com.meldaria.pes.model.folha.ResultSetVisitor;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CargaHorariaHelper {
	private static final int cSEMDIAPONTE = -2;

	// Variaveis para CachingFacility do metodo buscaCargaHoraria
	private BigDecimal codEmp = BigDecimal.ZERO;
	private BigDecimal codFunc = BigDecimal.ZERO;
	public HashMap<Timestamp, CargaHoraria> lisCarga = new HashMap<Timestamp, CargaHoraria>();

	// Atributo que guarda instancia do helper
	private static CargaHorariaHelper instance;

	// Guarda dados a serem resgatados por outros metodos evitando
	// recalculo
	private int gloHorarioCodCargaHor;
	private int gloHorarioDiaSem;

	// Guarda Troca de Folga para reutilizacao
	private int CHrTrocaFolgaCodCargaHor;
	private Timestamp CHrTrocaFolgaDatCargaHoraria;

	private BigDecimal CHrTrocaFolgaCodEmp;
	private BigDecimal CHrTrocaFolgaCodFunc;

	// Variaveis usadas para configuracao renovacao de Feriados
	private List<Timestamp> lisFeriadosTroca = new ArrayList<Timestamp>();
	private List<Timestamp> lisFeriadosSind = new ArrayList<Timestamp>();

	// Variaveis usadas para Manejo de Escala
	private List<Timestamp> lisManejo = new ArrayList<Timestamp>();
	private BigDecimal codEmpManejo = BigDecimal.ZERO;
	private BigDecimal codFuncManejo = BigDecimal.ZERO;

	// Variaveis usadas para Preparar Feriados
	private BigDecimal codEmpFeriados = BigDecimal.ZERO;
	private Timestamp datIniFeriados = null;
	private Timestamp datFimFeriados = null;

	// Variaveis usadas para Dia Ponte
	private HashMap<Timestamp, DiaPonte> lisDiaPonte = new HashMap<Timestamp, DiaPonte>();
	private BigDecimal codEmpDiaPonte = BigDecimal.ZERO;
	private BigDecimal codFuncDiaPonte = BigDecimal.ZERO;
	private Timestamp datTrocaDiaPonte = null;

	// Variaveis usadas para Sequencia Carga Horaria
	private ResultSetVisitor rsvTFPFHO = null;
	private BigDecimal codEmpFHO = BigDecimal.ZERO;
	private BigDecimal codFuncFHO = BigDecimal.ZERO;
	private Timestamp datFHO = null;

	private ResultSetVisitor rsvTFPFHO2 = null;
	private BigDecimal codEmpFHO2 = BigDecimal.ZERO;
	private BigDecimal codFuncFHO2 = BigDecimal.ZERO;
	private int codCargaFHO2 = 0;
	private Timestamp datFHO2 = null;

	public class CargaHoraria {
		private Timestamp dat;
		private int codCarga = 0;
		private int diaSemana = -1;
		private int codCargaFHO = 0;
		private Timestamp datAlter;

		public Timestamp getDat() {
			return this.dat;
		}

		public void setDat(Timestamp dat) {
			this.dat = dat;
		}

		public int getCodCarga() {
			return this.codCarga;
		}

		public void setCodCarga(int codCarga) {
			this.codCarga = codCarga;
		}

		public int getDiaSemana() {
			return this.diaSemana;
		}

		public void setDiaSemana(int diaSemana) {
			this.diaSemana = diaSemana;
		}

		public int getCodCargaFHO() {
			return codCargaFHO;
		}

		public void setCodCargaFHO(int codCargaFHO) {
			this.codCargaFHO = codCargaFHO;
		}

		public Timestamp getDatAlter() {
			return datAlter;
		}

		public void setDatAlter(Timestamp datAlter) {
			this.datAlter = datAlter;
		}

	}

	//
	// Funcoes
	//

	private static ThreadLocal<CargaHorariaHelper> linstance = new ThreadLocal<>();

	public static CargaHorariaHelper getInstance() throws Exception {
		CargaHorariaHelper result = linstance.get();
		if (result == null) {
			result = new CargaHorariaHelper();
			linstance.set(result);
		}
		return result;
	}

	private static ThreadLocal<JdbcWrapper> ljdbc = new ThreadLocal<>();

	public static void setJdbc(JdbcWrapper jdbc) {
		CargaHorariaHelper.ljdbc.set(jdbc);
	}
	
	/**
	 * Busca a carga horaria do funcionario na data
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param datRef
	 * @param booManejo
	 * @param datFixa
	 * @return
	 * @throws Exception
	 */
	public int buscaCargaHoraria(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean booManejo, Timestamp datFixa) throws Exception {
		return carregaCargaHoraria(codEmp, codFunc, datRef, booManejo, datFixa);
	}

	/**
	 * Retorna a carga horaria no periodo diario
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param datRef
	 * @param booManejo
	 * @param datFixa
	 * @return int
	 * @throws Exception
	 */
	private int carregaCargaHoraria(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean booManejo, Timestamp datFixa) throws Exception {
		// Verifica se foi trocado funcionario para limpar lista
		if (this.codEmp.compareTo(codEmp) != 0 || this.codFunc.compareTo(codFunc) != 0) {
			lisCarga.clear();
		}

		// Verifica dia no caching
		CargaHoraria carga = lisCarga.get(datRef);
		if (carga != null) {
			// Dia encontrado
			gloHorarioCodCargaHor = carga.getCodCarga();
			gloHorarioDiaSem = carga.getDiaSemana();
		} else {
			// Dia nao encontrado

			// Procura carga horaria
			carga = this.new CargaHoraria();
			gloHorarioCodCargaHor = carga.getCodCarga();
			gloHorarioDiaSem = carga.getDiaSemana();

			// Pega carga horaria, dependendo se funcionario esta em Manejo,
			// tem dia ponte ou esta em troca de folga.
			int intCargaHrEscala;

			// Declaracao incial da data da carga horaria
			Timestamp datTrocaFolga = null;
			if (booManejo) {
				// Em Manejo
				intCargaHrEscala = -1;
			} else {
				// Dia Ponte
				int intCHrDiaPonte = cargaHorariaDiaPonte(codEmp, codFunc, datRef);
				// The bridge day takes priority over a shift swap; cSEMDIAPONTE (-2) means no
				// bridge day exists for the date.
				if (intCHrDiaPonte == cSEMDIAPONTE) {
					// Estabele valores das variaveis de troca de folga
					cargaHorariaTrocaFolga(codEmp, codFunc, datRef);
					// Troca de Folga
					intCargaHrEscala = CHrTrocaFolgaCodCargaHor;
					datTrocaFolga = CHrTrocaFolgaDatCargaHoraria;

					// Procurando pela sequencia para essa loja
					if (intCargaHrEscala != -1) {
						// Se carga horaria de fato for escala, recebera
						// a data de inicio da troca na variavel abaixo
						JapeSession.SessionHandle hnd = null;
						NativeSql sql = null;
						try {
							hnd = JapeSession.open();
							sql = BibliotecaFolha.buildSQL("sql/queTFPFHO.sql");
							// Parametros para query
							sql.setNamedParameter("CODEMP", CHrTrocaFolgaCodEmp);
							sql.setNamedParameter("CODFUNC", CHrTrocaFolgaCodFunc);
							sql.setNamedParameter("DTREF", TimeUtils.getFinalPeriodo(CHrTrocaFolgaDatCargaHoraria, TimeUtils.TipoPeriodo.DIA));
							ResultSet rset = null;
							try {
								rset = sql.executeQuery();
								if (rset.next()) {
									if (rset.getInt("CODCARGAHOR") == intCargaHrEscala) {
										datTrocaFolga = rset.getTimestamp("DHALTER");
									}
								}
							} finally {
								JdbcUtils.closeResultSet(rset);
							}
						} finally {
							JapeSession.close(hnd);
						}

					}
				} else {
					// Dia Ponte
					intCargaHrEscala = intCHrDiaPonte;
					// On a bridge day the date reused is the one cargaHorariaDiaPonte has just
					// stored in CHrTrocaFolgaDatCargaHoraria.
					datTrocaFolga = CHrTrocaFolgaDatCargaHoraria;
				}
			}
			if (intCargaHrEscala == -1) {
				// Nao esta em manejo e nao troca dia ponte/folga, entao procura
				// carga horaria normal
				// Garantindo que sequencia seja baseada em data fixa
				Timestamp datAux = TimeUtils.getFinalPeriodo(datFixa != null ? datFixa : datRef, TimeUtils.TipoPeriodo.DIA);

				// Testando se funcionario ou data trocou para reutilizar SQL
				if (rsvTFPFHO == null || codEmpFHO.compareTo(codEmp) != 0
						|| codFuncFHO.compareTo(codFunc) != 0 || datFHO.compareTo(datAux) != 0) {

					codEmpFHO = codEmp;
					codFuncFHO = codFunc;
					datFHO = datAux;

					Map<String, Object> params = BibliotecaFolha.getParamCodEmpFunc(codEmp, codFunc);
					params.put("DTREF", datAux);

					// Executando query e testando resultado
					rsvTFPFHO = BibliotecaFolha.buildSQL("sql/queTFPFHO", params);
				}
				if (rsvTFPFHO.getRows().size() > 0) {
					Timestamp dataInicioEscala;
					if (rsvTFPFHO.getTimestamp("DTFOLGA") != null) {
						// Inicio da escala calculado a partir de dtFolga
						dataInicioEscala = TimeUtils.dataAddDay(rsvTFPFHO.getTimestamp("DTFOLGA"), rsvTFPFHO.getInt("DIASTRAB") * -1);
					} else {
						dataInicioEscala = rsvTFPFHO.getTimestamp("DHALTER");
					}
					// Acertando contagem de dias baseados no TFPFHO.DHALTER
					int intDiasEntreDatas = TimeUtils.getDifference(datRef, TimeUtils.clearTime(dataInicioEscala)) + 1;

					// Calculando quantidade de dias de uma sequencia
					int intDiasEscala = rsvTFPFHO.getInt("DIASTRAB") + rsvTFPFHO.getInt("DIASFOLGA");

					// Calculando a quantidade de dias entre a data da troca e a
					// data de referencia possa saber o numero de
					// sequencias para validar se usa a jornada alternativa.
					int intDias = 0;
					if (intDiasEscala > 0) {
						intDias = intDiasEntreDatas / intDiasEscala;
						// When the day count is an exact multiple of the cycle length, the day is
						// the last one of the current cycle, not the first of the next. With 5
						// work days and 2 off days (cycle 7), day 7 gives 7/7 = 1, reduced to 0,
						// so it stays in cycle 0; day 8 gives 1.
						if (intDiasEntreDatas % intDiasEscala == 0) {
							intDias--;
						}
					}
					// Usa a jornada alternativa nas sequencias impares
					if (intDias % 2 == 1 && "S".equals(rsvTFPFHO.getString("ALTERNAJORNADA"))
							&& rsvTFPFHO.getInt("ALTERNATIVA") > 0) {
						gloHorarioCodCargaHor = rsvTFPFHO.getInt("ALTERNATIVA");
					} else {
						gloHorarioCodCargaHor = rsvTFPFHO.getInt("CODCARGAHOR");
					}
					if (rsvTFPFHO.getString("DIASEM") != null) {
						gloHorarioDiaSem = rsvTFPFHO.getInt("DIASEM");
					}
					carga.setCodCargaFHO(rsvTFPFHO.getInt("CODCARGAHOR"));
					carga.setDatAlter(rsvTFPFHO.getTimestamp("DHALTER"));
				}
			} else {
				gloHorarioCodCargaHor = intCargaHrEscala;
				carga.setCodCargaFHO(intCargaHrEscala);
				carga.setDatAlter(datTrocaFolga);
			}

			// Completado caching de dia
			carga.setDat(datRef);
			carga.setCodCarga(gloHorarioCodCargaHor);
			carga.setDiaSemana(gloHorarioDiaSem);

			// Every resolved day is cached, including the defaults when nothing was found, so
			// later calls for the same date never query again.
			lisCarga.put(datRef, carga);
		}
		return gloHorarioCodCargaHor;
	}

	/**
	 * Retorna Diponte para um periodo diario
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param datRef
	 * @return int
	 * @throws Exception
	 */
	private int cargaHorariaDiaPonte(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		// Sem dia ponte por padrao
		int result = cSEMDIAPONTE;

		// Resetar caso mude a empresa
		if (codEmpDiaPonte.compareTo(codEmp) != 0 || codFuncDiaPonte.compareTo(codFunc) != 0) {
			codEmpDiaPonte = codEmp;
			codFuncDiaPonte = codFunc;
			lisDiaPonte.clear();

			// Procura pela carga
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queDiaPonteFunc.sql");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DATDIAPONTE", datRef);
				rset = sql.executeQuery();
				while (rset.next()) {
					DiaPonte dp = this.new DiaPonte();
					dp.codCarga = rset.getInt("CODCARGAHOR");
					dp.datTroca = rset.getTimestamp("DATATROCA");
					// Anexa na lista
					lisDiaPonte.put(rset.getTimestamp("DATPONTE"), dp);
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if (rset != null) {
					rset.close();
					rset = null;
				}
				JapeSession.close(hnd);
			}
		}

		// Procura pela carga do funcionario
		DiaPonte dp = lisDiaPonte.get(datRef);
		if (dp != null) {
			result = dp.codCarga;
			datTrocaDiaPonte = dp.datTroca;
			// Estabelece valores das variaveis de troca de folga para reutilizacao
			CHrTrocaFolgaCodCargaHor = result;
			CHrTrocaFolgaDatCargaHoraria = datTrocaDiaPonte;
			CHrTrocaFolgaCodEmp = codEmp;
			CHrTrocaFolgaCodFunc = codFunc;
		}
		return result;
	}

	/**
	 * Inner-class de cargaHorariaDiaPonte()
	 */
	private class DiaPonte {
		int codCarga = 0;
		Timestamp datTroca = null;
	}

	/**
	 * Seta valores das variaveis de troca de folga caso data for troca de folga.
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param datRef
	 * @throws Exception
	 */
	private void cargaHorariaTrocaFolga(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		if (temManejoEscala(codEmp, codFunc, datRef)) {
			// Em Manejo busca a carga horaria da troca de folga
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queCHrTrocaFolga.sql");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DATMOV", datRef);
				ResultSet rset = null;
				try {
					rset = sql.executeQuery();
					// Only the first row is used. When there is no row, the fields keep whatever
					// values they held before.
					if (rset.next()) {
						CHrTrocaFolgaCodCargaHor = rset.getInt("CODCARGAHOR");
						CHrTrocaFolgaDatCargaHoraria = rset.getTimestamp("DTCARGAHORARIA");
						CHrTrocaFolgaCodEmp = rset.getBigDecimal("CODEMP");
						CHrTrocaFolgaCodFunc = rset.getBigDecimal("CODFUNC");
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			} finally {
				JapeSession.close(hnd);
			}
		} else {
			// When there is neither a managed swap nor a bridge day, the fields are reset to -1
			// and a placeholder date. When a bridge day exists, cargaHorariaDiaPonte has already
			// filled them.
			if (cargaHorariaDiaPonte(codEmp, codFunc, datRef) == cSEMDIAPONTE) {
				// Tamhem não tem diaponte
				// Simulando Manejo Escala
				CHrTrocaFolgaCodCargaHor = -1;
				CHrTrocaFolgaDatCargaHoraria = TimeUtils.encodeDate(1900, 1, 1);
			}
		}
	}

	/**
	 * Verifica se funcionario esta em manejo Escala
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param datRef
	 * @return boolean
	 * @throws Exception
	 */
	private boolean temManejoEscala(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		// The set of managed dates is loaded once per company/employee pair, with the date of the
		// first call as the filter.
		if (codEmpManejo.compareTo(codEmp) != 0 || codFuncManejo.compareTo(codFunc) != 0) {
			codEmpManejo = codEmp;
			codFuncManejo = codFunc;
			lisManejo.clear();

			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				// Procura pela carga
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queExisteManejo.sql");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DATREF", datRef);
				rset = sql.executeQuery();
				while (rset.next()) {
					lisManejo.add(rset.getTimestamp("DTMOV"));
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if (rset != null) {
					rset.close();
					rset = null;
				}
				JapeSession.close(hnd);
			}
		}
		return lisManejo.contains(datRef);
	}

	private List<Timestamp> getDtMaxFHO(BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni, Timestamp datFim) throws Exception {
		List<Timestamp> lisDatFHO = new ArrayList<Timestamp>();
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
			sql = BibliotecaFolha.buildSQL("sql/queTFPFHOMax.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATFIM", datFim);
			try {
				rset = sql.executeQuery();
				// Rows are collected until the first one at or before datIni, which is also kept.
				// The result is expected to be in descending order, so the list ends with the
				// change in force at the start of the period. Query errors are only printed, and
				// the list may be partial or empty.
				while (rset.next()) {
					lisDatFHO.add(rset.getTimestamp("DHALTER"));
					if (rset.getTimestamp("DHALTER").compareTo(datIni) > 0) {
						continue;
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rset != null) {
				rset.close();
				rset = null;
			}
			JapeSession.close(hnd);
		}
		return lisDatFHO;
	}

	/**
	 * Retorna a sequencia carga horaria
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param dataMovimento
	 * @param booEscaladeServico
	 * @param booManejo
	 * @return int
	 * @throws Exception
	 */
	private int sequenciaCargaHoraria(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataMovimento, boolean booEscaladeServico, boolean booManejo)
			throws Exception {
		// A weekday already resolved by the last carregaCargaHoraria call (0 or more) wins over
		// any sequence calculation. This relies on that call having just run for the same day.
		if (gloHorarioDiaSem >= 0) {
			return gloHorarioDiaSem;
		}
		BigDecimal codEmpTroca = BigDecimal.ZERO;
		BigDecimal codFuncTroca = BigDecimal.ZERO;
		if (!booManejo) {
			cargaHorariaTrocaFolga(codEmp, codFunc, dataMovimento);
			// On a shift swap the sequence is calculated from the swap date and the swap's company
			// and employee, not from the day being processed.
			if (CHrTrocaFolgaCodCargaHor != -1) {
				dataMovimento = CHrTrocaFolgaDatCargaHoraria;
				codEmpTroca = this.CHrTrocaFolgaCodEmp;
				codFuncTroca = this.CHrTrocaFolgaCodFunc;
			}
		}
		if (booEscaladeServico) {
			return sequenciaEscalaServico(codEmp, codFunc, dataMovimento, codEmpTroca, codFuncTroca, CHrTrocaFolgaCodCargaHor);
		}
		// Without a service rotation the sequence is simply the weekday of the (possibly swapped)
		// date, matched against Jornada.diaSem.
		return TimeUtils.dayOfWeek(dataMovimento);
	}

	/**
	 * Retorna o dia da semana onde empregado deve iniciar a escala de trabalho caso ali entre a troca de folga
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param dataMovimento
	 * @param codEmpTroca
	 * @param codFuncTroca
	 * @param codCargaHoraria
	 * @return int
	 * @throws Exception
	 *
	 */
	private int sequenciaEscalaServico(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataMovimento, BigDecimal codEmpTroca, BigDecimal codFuncTroca,
			int codCargaHoraria) throws Exception {

		int intCodCargaHoraria = -1;

		codEmpTroca = BigDecimalUtil.getValueOrZero(codEmpTroca);
		codFuncTroca = BigDecimalUtil.getValueOrZero(codFuncTroca);

		Timestamp datFiltro = dataMovimento;

		// A value of -1 means there is no shift swap, so the schedule code and change date are
		// taken from the day cached by carregaCargaHoraria; if that day is not cached, 0 (rest) is
		// returned.
		if (codCargaHoraria == -1) {
			if (lisCarga.size() > 0) {
				CargaHoraria carga = lisCarga.get(dataMovimento);
				if (carga != null) {
					intCodCargaHoraria = carga.getCodCargaFHO();
					datFiltro = carga.datAlter;
				}
			}
			if (intCodCargaHoraria == -1) {
				return 0;
			}
		} else {
			intCodCargaHoraria = codCargaHoraria;
		}

		// The swap's company and employee replace the given ones only when both are non-zero.
		if (codEmpTroca.compareTo(BigDecimal.ZERO) != 0 && codFuncTroca.compareTo(BigDecimal.ZERO) != 0) {
			// Usa a empresa e o funcionario da troca
			codEmp = codEmpTroca;
			codFunc = codFuncTroca;
		}

		// The cached query is reused only when company, employee, schedule code and filter date
		// all match; a null filter date after a non-null one does not force a reload.
		if (rsvTFPFHO2 == null || codEmpFHO2.compareTo(codEmp) != 0 || codFuncFHO2.compareTo(codFunc) != 0 || codCargaFHO2 != intCodCargaHoraria
				|| (datFHO2 == null && datFiltro != null) || (datFiltro != null && datFHO2 != null && datFHO2.compareTo(datFiltro) != 0)) {

			codEmpFHO2 = codEmp;
			codFuncFHO2 = codFunc;
			codCargaFHO2 = intCodCargaHoraria;
			datFHO2 = datFiltro;

			Map<String, Object> params = BibliotecaFolha.getParamCodEmpFunc(codEmp, codFunc);
			params.put("CODCARGAHOR", intCodCargaHoraria);
			params.put("DHALTER", datFiltro);

			rsvTFPFHO2 = BibliotecaFolha.buildSQL("sql/queTFPFHO2", params);
		}

		int result = 0;
		// A missing row or ESCALONAR equal to "N" leaves the result at 0, which the caller reads
		// as a rest day.
		if (rsvTFPFHO2.getRows().size() > 0 && (!"N".equals(rsvTFPFHO2.getString("ESCALONAR")))) {
			Timestamp datInicioEscala = rsvTFPFHO2.getTimestamp("DTINIESCALA");
			if (datInicioEscala == null) {
				datInicioEscala = rsvTFPFHO2.getTimestamp("DHALTER");
			}
			int intDiasEntreDatas = TimeUtils.getDifference(dataMovimento, datInicioEscala) + 1;
			int intDiasEscala = rsvTFPFHO2.getInt("DIASTRAB") + rsvTFPFHO2.getInt("DIASFOLGA");

			// Unlike the loop in carregaCargaHoraria, this division has no guard for a cycle
			// length of zero; DIASTRAB + DIASFOLGA must be positive here or an ArithmeticException
			// is thrown.
			int intDias = intDiasEntreDatas / intDiasEscala; // Dias para identificação da jornada alternativa
			int intResto = intDiasEntreDatas % intDiasEscala; // Se o resto é 0 signfica que está de folga
			if (intResto == 0) {
				intDias--;
			}

			// No final da escala o intResto é essa mesma quantidade e deve setar 0 pois no outro dia é inicio da escala
			int intDiasTrabalho = rsvTFPFHO2.getInt("DIASTRAB");
			int intAlternativa = rsvTFPFHO2.getInt("ALTERNATIVA");

			if (intDias % 2 == 1 && "S".equals(rsvTFPFHO2.getString("ALTERNAJORNADA")) && intAlternativa > 0) {
				intDiasTrabalho = rsvTFPFHO2.getInt("DIASTRABALT");
			}
			// The result is the position inside the cycle, from 1 up to the cycle length minus 1,
			// or 0 on the last day; 0 is treated by the caller as a rest day. With cycle 7 and day
			// 9, the result is 2.
			result = intDiasEntreDatas % intDiasEscala;

			// Corrigindo valores para quando as duas cargas horarias tenham
			// folgas diferentes
			if (result > intDiasTrabalho) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Prepara pacote de jornadas com base no periodo informado
	 *
	 * @param codEmp
	 * @param codFunc
	 * @param dataInicio
	 * @param dataFim
	 * @return HashMap<Timestamp, Jornada>
	 * @throws Exception
	 */
	public HashMap<Timestamp, Jornada> prepararJornadaPeriodo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataInicio, Timestamp dataFim)
			throws Exception {

		// Estabelece limites do periodo
		Timestamp datFim = TimeUtils.dataAddDay(dataFim, 1);
		Timestamp datIni = TimeUtils.dataAddDay(dataInicio, -1);
		// Prepara a lista de feriados
		prepararFeriados(codEmp, datIni, datFim);

		List<Timestamp> lisDatFHO = this.getDtMaxFHO(codEmp, codFunc, datIni, datFim);

		// Inicializa pacote de retorno
		HashMap<Timestamp, Jornada> jornadasPeriodo = new HashMap<Timestamp, Jornada>();
		// Inicializa pacote de dados de trabalho
		HashMap<Integer, List<Jornada>> jornadasPorCarga = BibliotecaFolha.buildJornadas();
		// Necessario para acumulaçao de dia (Acerto data coleta)
		Integer[] entradasProximoDia = new Integer[4];
		Integer[] saidasProximoDia = new Integer[4];
		for (int i = 0; i < 4; i++) {
			entradasProximoDia[i] = null;
			saidasProximoDia[i] = null;
		}
		// Associando jornadas por sequencia de dia da semana / escala de servico
		int intSeqCargaHoraria = 0;
		while (datIni.compareTo(datFim) <= 0) {
			Timestamp datFixa = null;
			// The first change date at or before the current day becomes the fixed anchor; this
			// depends on the list being in descending order.
			for (Timestamp dat : lisDatFHO) {
				if (dat.compareTo(datIni) <= 0) {
					datFixa = dat;
					break;
				}
			}

			// Procurando por jornadas para uma determinada carga horaria
			int intCodCargaHor = buscaCargaHoraria(codEmp, codFunc, datIni, false, datFixa);
			List<Jornada> jornadas = jornadasPorCarga.get(intCodCargaHor);

			// *** Evitando problemas enquanto carga horaria não esta pronta ***
			if (jornadas == null) {
				return jornadasPeriodo;
			}

			Jornada jornadaCargaHoraria = jornadas.get(0);
			// Traz sequencia de trabalho na escala
			intSeqCargaHoraria = sequenciaCargaHoraria(codEmp, codFunc, datIni, jornadaCargaHoraria.isEscalonar, false);
			// Procurando jornada correspondente ao dia da semana
			for (Jornada jornada : jornadas) {
				if (jornada.diaSem == intSeqCargaHoraria) {
					jornadaCargaHoraria = jornada;
					break;
				}
			}

			// Definindo status da jornada
			boolean booDescanso = (jornadaCargaHoraria.isDescanso || intSeqCargaHoraria == 0);

			// Importando dados da jornada
			Jornada jornadaPeriodo = jornadaCargaHoraria.clone();
			jornadaPeriodo.dtMov = datIni;

			// Incluindo data continua caso haja acumulo
			for (int i = 0; i < 4; i++) {
				jornadaPeriodo.setEntrada(i, entradasProximoDia[i]);
				jornadaPeriodo.setSaida(i, saidasProximoDia[i]);
				entradasProximoDia[i] = null;
				saidasProximoDia[i] = null;
			}

			if (booDescanso) {
				// É Descanso
				jornadaPeriodo.isDescanso = true;
				jornadaPeriodo.isFeriado = false;
			} else {
				// Não é descanso
				jornadaPeriodo.isFeriado = (jornadaPeriodo.isEscalonar ? jornadaPeriodo.isConsideraFeriados : true)
						&& isFeriadoNoPonto(datIni, codEmp, codFunc);
				if (!jornadaPeriodo.isFeriado) {
					int intSaidaAnterior = -1;
					for (int i = 0; i < 4; i++) {
						Integer entrada = jornadaCargaHoraria.getEntrada(i);
						if (entrada != null) {
							Integer saida = jornadaCargaHoraria.getSaida(i);
							// An exit earlier than its entry means the pair crosses midnight. The
							// entry stays today, and this pair's exit and all later pairs move to
							// the next day.
							if (saida != null && saida < entrada) {
								// Acumulado par entrada/saida encontrado.
								// Acumulando entrada no dia atual
								jornadaPeriodo.setEntrada(i, entrada);
								// Acumulando intervalo e par no proximo dia
								for (int j = i; j < 4; j++) {
									entradasProximoDia[j] = jornadaCargaHoraria.getEntrada(j);
									saidasProximoDia[j] = jornadaCargaHoraria.getSaida(j);
								}
								entradasProximoDia[i] = null;
								break;
							}
							// An entry earlier than the previous exit means the rest of the
							// journey is already on the next day, so from this slot on all pairs
							// are moved there.
							if (entrada < intSaidaAnterior) {
								// Acumulado par entrada/saida encontrado. Acumulando intervalo para o dia
								// seguinte.
								for (int j = i; j < 4; j++) {
									entradasProximoDia[j] = jornadaCargaHoraria.getEntrada(j);
									saidasProximoDia[j] = jornadaCargaHoraria.getSaida(j);
								}
								break;
							}
							jornadaPeriodo.setEntrada(i, entrada);
							if (saida != null) {
								jornadaPeriodo.setSaida(i, saida);
								intSaidaAnterior = saida;
							}
						}
					}
				}
			}
			jornadasPeriodo.put(datIni, jornadaPeriodo);
			datIni = TimeUtils.dataAddDay(datIni, 1);
		}
		return jornadasPeriodo;
	}

	private void prepararFeriados(BigDecimal codEmp, Timestamp datIni, Timestamp datFim) throws Exception {
		Map<String, Object> params;
		ResultSetVisitor rsvFeriados;
		int anoIni;
		int anoFim;

		// Holidays are reloaded only when the company or the period changes; a null cached date
		// still fails the comparison on the first call.
		if (codEmp.compareTo(codEmpFeriados) != 0 || datIni.compareTo(datIniFeriados) != 0 || datFim.compareTo(datFimFeriados) != 0) {
			// Atualiza os parametros para nao repetir a prepararFeriados()
			codEmpFeriados = codEmp;
			datIniFeriados = datIni;
			datFimFeriados = datFim;

			params = new HashMap<String, Object>();
			params.put("CODEMP", codEmp);
			params.put("DATINI", datIni);
			params.put("DATFIM", datFim);

			// Carrega os feriados sindicais
			lisFeriadosSind.clear();
			anoIni = TimeUtils.getYear(datIni);
			anoFim = TimeUtils.getYear(datFim);
			// Verifica se eh virada de ano
			if (anoIni == anoFim) {
				// Mesmo ano
				params.put("DATINIREC", TimeUtils.dataAddYear(datIni, 1900 - anoIni));
				params.put("DATFIMREC", TimeUtils.dataAddYear(datFim, 1900 - anoIni));
				params.put("DATINIREC2", null); // Atribui null para o caso de ter ja sido preenchido
				params.put("DATFIMREC2", null);
			} else {
				// Vrida de ano - primeiro parte
				params.put("DATINIREC", TimeUtils.dataAddYear(datIni, 1900 - anoIni));
				params.put("DATFIMREC", TimeUtils.encodeDate(1900, 12, 31));
				// Vrida de ano - segunda parte
				params.put("DATINIREC2", TimeUtils.encodeDate(1900, 1, 1));
				params.put("DATFIMREC2", TimeUtils.dataAddYear(datFim, 1900 - anoFim));
			}

			rsvFeriados = BibliotecaFolha.buildSQL("sql/queFeriadosSind", params);

			int anos = anoIni - 1900;
			for (List<Object> row : rsvFeriados.getRows()) {
				Timestamp data = (Timestamp) row.get(0);
				// Dates from 1900 are moved back into the period by adding the period's start year
				// (anos plus the year of the row). If the result is still before the start, they
				// go one year later. For example, for a period of Dec 2023 to Jan 2024, 1900-01-01
				// becomes 2024-01-01.
				if (data.compareTo(datIni) < 0) {
					data = TimeUtils.dataAddYear(data, anos);
					if (data.compareTo(datIni) < 0) {
						data = TimeUtils.dataAddYear(data, 1);
					}
				}
				lisFeriadosSind.add(data);
			}

			// Achatando a lista de trocas de feriados
			rsvFeriados = BibliotecaFolha.buildSQL("sql/queFeriadosTroca", params);

			lisFeriadosTroca.clear();
			for (List<Object> row : rsvFeriados.getRows()) {
				lisFeriadosTroca.add((Timestamp) row.get(0));
			}
		}
	}

	/**
	 * Verifica se data é feriado no estado ou municipio do sindicato do funcionario
	 *
	 * @param data
	 * @param datRecorrente
	 * @param codEmp
	 * @param codFunc
	 * @return boolean
	 * @throws Exception
	 */
	private boolean feriadoSindical(Timestamp data, Timestamp datRecorrente, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean result = false;
		// The in-memory list only filters dates out; the database query decides for this employee.
		// The list must have been prepared for a period that covers the date.
		if (lisFeriadosSind.contains(data)) {
			Map<String, Object> params = BibliotecaFolha.getParamCodEmpFunc(codEmp, codFunc);
			params.put("DATA", data);
			params.put("DATRECORRENTE", datRecorrente);
			result = BibliotecaFolha.getBigDecimalSQL("sql/queFeriadoSind", params, "QTDE").intValue() > 0;
		}
		return result;
	}

	/**
	 * Retorna -1 para nao ter troca nenhuma, 1 para trabalhar no feriado e 2 para folgar no dia.
	 *
	 * @param data
	 * @param codEmp
	 * @param codFunc
	 * @return int
	 * @throws Exception
	 */
	private int trocouFeriado(Timestamp data, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		int result = -1;
		if (lisFeriadosTroca.contains(data)) {
			Map<String, Object> params = BibliotecaFolha.getParamCodEmpFunc(codEmp, codFunc);
			params.put("DATA", data);

			result = BibliotecaFolha.getBigDecimalSQL("sql/queTrocaFeriado", params, "TIPO").intValue();
		}
		return result;
	}

	/**
	 * Verifica se existe pelo menos um feriado de acordo com o ponto do funcionario.
	 *
	 * @param data
	 * @param codEmp
	 * @param codFunc
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isFeriadoNoPonto(Timestamp data, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		final int TRABALHAR = 1;
		final int FOLGAR = 2;

		// Valores para TFPFRO.TIPO --> 1 para Trabalhar e 2 para Folgar

		// Antes de verificar um feriado é visto se foi cadastrado um feriado na substituiçao de feriados...
		// ... Se foi cadastrado ele serve para definir o dia como feriado e não trabalhadao, incrusive revertendo valor da biblioteca do sistema.
		// ... Se quem sofreu alteração pro folga essa a data nao eh feriado... Revertemos o valoar da biblioteca.
		// ... Se não foi cadastrado então a resposta de feriado desconsiderando sindical é do sistema.
		boolean booFeriado = FeriadoUtilFolha.isFeriado(data, BigDecimal.valueOf(BibliotecaFolha.getCodCidTrab(codEmp, codFunc)));

		// Evitar buscar FERIADOS DO SINDICATO / TROCA DE FERIADOS para funcionários inexistentes
		if (codFunc.intValue() != 0) {
			if (!booFeriado) {
				// Não é feriado na Biblioteca, mas pode ser feriado no sindicato do funcionario
				TimeUtils.DataDecoder dd = TimeUtils.buildDataDecoder(data);
				Timestamp datRecorrente = TimeUtils.encodeDate(1900, dd.getMes(), dd.getDia());
				boolean booFeriadoSindical = feriadoSindical(data, datRecorrente, codEmp, codFunc);
				// A union holiday returns right away, so no swap can change it back to a workday.
				if (booFeriadoSindical) {
					return booFeriadoSindical;
				}
			}
			int intTrocaFeriado = trocouFeriado(data, codEmp, codFunc);
			// Verifica se trocou dia trabalhar de feriado ou vice-versa
			if (booFeriado) {
				// Eh feriado, mas verifica substituicao feita por TFPFRO
				booFeriado = (intTrocaFeriado != TRABALHAR);
			} else {
				booFeriado = (intTrocaFeriado == FOLGAR);
			}
		}
		return booFeriado;
	}

	// OPERACOES DE PERSISTENCIA
	public void saveOrUpdateFHO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dhAlter, BigDecimal codCargaHor,
			BigDecimal newCodCagarHor, Timestamp newDhAlter) throws Exception {
		saveOrUpdateFHO(jdbc, codEmp, codFunc, dhAlter, null, codCargaHor, newCodCagarHor, newDhAlter, null);
	}

    public void saveOrUpdateFHO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dhAlter, Timestamp dtFolga, BigDecimal codCargaHor,
            BigDecimal newCodCagarHor, Timestamp newDhAlter, Timestamp newDtFolga) throws Exception {

        // Company and employee must be non-null and non-zero, and the new schedule code and change
        // date must be given.
        if (isBigDecimalNullOrZero(codEmp) || isBigDecimalNullOrZero(codFunc)) 
            throw (IllegalArgumentException) SKError
                    .registry(TSLevel.ERROR, "PES_E01429", new IllegalArgumentException("Verifique se os dados estão corretos e tente novamente!"));

        if (newCodCagarHor == null)
            throw (IllegalArgumentException) SKError
                    .registry(TSLevel.ERROR, "PES_E01429", new IllegalArgumentException("Verifique se os dados estão corretos e tente novamente!"));

        if (newDhAlter == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01429",
                    new IllegalArgumentException("Verifique se os dados estão corretos e tente novamente!"));

		// The row is found by its old change date. The update rewrites it, including its key, to
		// the new values; otherwise a new row is inserted using only the new values.
		if(existsPK(jdbc, codEmp, codFunc, dhAlter)) {
			update(jdbc, codEmp, codFunc, dhAlter, newDhAlter, dtFolga, newDtFolga, codCargaHor, newCodCagarHor);
		} else {
			insert(jdbc, codEmp, codFunc, newDhAlter, newDtFolga, newCodCagarHor);
		}
	}

    private void insert(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dhAlter, Timestamp dtFolga, BigDecimal codCargaHor) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPFHO(CODEMP, CODFUNC, DHALTER, CODUSU, CODCARGAHOR, DTFOLGA) ");
			sql.appendSql("VALUES(:CODEMP, :CODFUNC, :DHALTER, :CODUSU, :CODCARGAHOR, :DTFOLGA)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DHALTER", dhAlter);
            sql.setNamedParameter("DTFOLGA", dtFolga);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

    private void update(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dhAlter, Timestamp newDhAlter, Timestamp dtFolga, Timestamp newDtFolga, BigDecimal codCargaHor, BigDecimal newCodCargaHor)
			throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFHO SET ");
			sql.appendSql("CODUSU=:CODUSU, ");
			sql.appendSql("CODCARGAHOR=:CODCARGAHOR, ");
			sql.appendSql("DHALTER=:NEWDHALTER, ");
            sql.appendSql("DTFOLGA=:NEWDTFOLGA ");
            // The rest date is only compared when one is given, since DTFOLGA=:DTFOLGA never
            // matches a null DTFOLGA in SQL.
            sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER");
            if (dtFolga != null) {
                sql.appendSql(" AND DTFOLGA=:DTFOLGA");
            }
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DHALTER", dhAlter);
            if (dtFolga != null) {
                sql.setNamedParameter("DTFOLGA", dtFolga);
            }
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("CODCARGAHOR", newCodCargaHor);
			sql.setNamedParameter("NEWDHALTER", newDhAlter);
            sql.setNamedParameter("NEWDTFOLGA", newDtFolga);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public boolean existsPK(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dhAlter) throws Exception {
		boolean result = false;
		NativeSql sql = null;
		java.sql.ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DHALTER", dhAlter);
			rs = sql.executeQuery();
			result = rs.next();
		} catch(Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	public void updateCargaHorFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCargaHor) throws Exception {
		NativeSql sql = null;
		try {
			if(isBigDecimalNullOrZero(codEmp) || isBigDecimalNullOrZero(codFunc))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01430", new IllegalArgumentException("Chave primária do Funcionário não pode ser nula."));
			
			if(codCargaHor == null) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01431", new IllegalArgumentException("Carga Horária não pode ser nula."));
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET CODCARGAHOR=:CODCARGAHOR WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			sql.executeUpdate();
		} catch(Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public Timestamp getMaxFHO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		Timestamp result = null;
		NativeSql sql = null;
		java.sql.ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(DHALTER) AS DHALTER FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if(rs.next()) {
				result = rs.getTimestamp("DHALTER");
			}
		} catch(Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

    private boolean isBigDecimalNullOrZero(BigDecimal val) {
		// Compares with compareTo, so 0.00 also counts as zero.
		return val == null || val != null && BigDecimal.ZERO.compareTo(val) == 0;
	}
}
