package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Calculates the FGTS figures of each employee in the payroll reference,
	 * gathers them into tables and turns them into the final FGTS result.
	 */
	private JsonObject getDadosFGTS(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, boolean booAgrupar, boolean booSuplementar, List<String> tiposFolha, BigDecimal codDepto, String codFuncs) throws Exception
	{
		JsonObject result = new JsonObject();
		NativeSql sqlFuncs = null, sqlProventos = null, sqlDescontos = null, sqlBases = null;
		ResultSet rsFuncs = null, rsProventos = null, rsDescontos = null, rsBases = null;
		Map<Object, Object> tabFGTS = new HashMap<Object, Object>();
		Map<Object, Object> tabVlrFGTS = new HashMap<Object, Object>();
		Map<Object, Object> tabVlrGRRF = new HashMap<Object, Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp datFimRef = TimeUtils.getMonthEnd(datRef);

		String queryAfast = "SELECT AFA.CODGOVERNO FROM TFPAFA AFA, TFPFUN FUN\r\n" +
			"WHERE AFA.CODAFAST = FUN.AFASTFGTS AND FUN.DTDEM <= :DATFIM\r\n" +
			"AND FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND AFA.TIPTAB = 'F'";

		String strTip = "";
		// Quotes inside each type are doubled because the values are pasted straight into SQL text
		// rather than bound.
		for (String tipo : tiposFolha)
			strTip += "'" + tipo.replace("'", "''") + "', ";

		// A vacation sheet 'F' also pulls in the '1' and '2' sheets, so the IN lists built below
		// cover all three. Example: ['N','F'] becomes "'N', 'F', '1', '2'" before the tail is cut.
		strTip = strTip.replace("'F'", "'F', '1', '2'");

		// tiposFolha must not be empty. Each entry adds a trailing ", ", which is cut here.
		// Trimming drops the space, and cutting at the untrimmed length minus two drops the comma.
		// With an empty list the end index is negative and substring throws.
		strTip = strTip.trim().substring(0, strTip.length() - 2);

		String strTFPEMP_IN_BAS = " AND BAS.CODEMP IN (" + codEmp + ")";
		String strTipFol_IN_TFPBAS = " AND BAS.TIPFOLHA IN (" + strTip + ")";
		// In grouped mode the bases and events queries accept every selected sheet except 'R' and
		// 'D' when :TIPFOLHA is 'G'. Otherwise they still match the one sheet given.
		String strFolhaAgrupada = "AND (((:TIPFOLHA = 'G') AND (FOL.TIPFOLHA IN (" + strTip + ")) AND (FOL.TIPFOLHA NOT IN ('R', 'D'))) OR (FOL.TIPFOLHA = :TIPFOLHA))";
		// Normal and vacation sheets ('N','F','1','2') are reported under the single type 'G' when
		// grouping.
		String strFolha = ",CASE WHEN BAS.TIPFOLHA IN ('N','F','1','2') THEN 'G' ELSE BAS.TIPFOLHA END";
		// For vacation sheets the worked days are the vacation days of the matching reference. The
		// '1' and '2' sheets look at the reference shifted by 1 or 2 days from :DATINI. The Oracle
		// and other-dialect branches must keep the same offsets.
		String strDias = ",((CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN \r\n" +
				" (SELECT SUM(FER.NUMDIASFER) FROM TFPFER FER \r\n" +
				" WHERE FER.CODEMP = FUN.CODEMP AND \r\n" +
				" FER.CODFUNC = FUN.CODFUNC AND \r\n" +
				" FER.DTSAIDA IS NOT NULL AND \r\n" +
				(jdbc.isOracle() ?
						"FER.REFERENCIA = :DATINI + CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END) \r\n":
						" FER.REFERENCIA = DATEADD(DAY, CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END, :DATINI)) \r\n") +
				" ELSE BAS.DIASTRAB END) * 1.0) AS DIASTRAB";

		try
		{
			sqlFuncs = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFuncFGTS");
			sqlProventos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenProventos");
			sqlDescontos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenDescontos");
			sqlBases = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenBases");

			// Grouping applies only to non-supplementary runs. Both TIPFOLHA column spellings are
			// replaced so the template matches whichever form it holds.
			if (booAgrupar && !booSuplementar)
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAST(BAS.TIPFOLHA AS CHAR)", strFolha);
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.TIPFOLHA", strFolha);
				// When grouped, one row per employee carries the largest DIASTRAB of the merged
				// sheets. The per-sheet DIASTRAB column is removed here so it does not conflict.
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", ",(MAX(DIASTRAB) * 1.0) AS DIASTRAB");
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.DIASTRAB", "");
				ProcessadorGuiaGPS.replaceQuery(sqlProventos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
				ProcessadorGuiaGPS.replaceQuery(sqlDescontos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
				ProcessadorGuiaGPS.replaceQuery(sqlBases, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
			}
			else
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", strDias);
			}

			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAT.DESCRCATEG AS DESCRCATEG", ",'SEM CATEGORIA' AS DESCRCATEG");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa BAS */", strTFPEMP_IN_BAS);
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa FUNC */", " AND FUN.CODEMP IN (" + codEmp + ")");
			// Without a department, the placeholder stays as a comment and no department filter
			// applies.
			if (codDepto != null)
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Departamentos */", " AND nullvalue(HFU.CODDEP, FUN.CODDEP) IN (" + codDepto + ")");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro TIPFOL */", strTipFol_IN_TFPBAS);
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* CAMPO SEQFOLHA */", ", CAST(0.0 AS FLOAT) AS SEQFOLHA");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* GRUPO DEPARTAMENTO */", "nullvalue(HFU.CODDEP, FUN.CODDEP)");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* SEM MOVIMENTO */", " AND FUN.SITUACAO = 99");
			// Employee filters are added only for a non-empty list. Null or "" means all
			// employees.
			if (codFuncs != null && !codFuncs.isEmpty())
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Funcionarios BAS */", buildCodFuncsCondition(codFuncs, "BAS"));
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Funcionarios FUNC */", buildCodFuncsCondition(codFuncs, "FUN"));
			}

			sqlFuncs.setNamedParameter("DATINI", datRef);
			sqlFuncs.setNamedParameter("DATFIM", datFimRef);
			sqlFuncs.setNamedParameter("TEMPROJETO", "N");
			// This date only serves as a lower bound far in the past for the template.
			sqlFuncs.setNamedParameter("DATANTERIOR", new Timestamp(sdf.parse("01/01/1900").getTime()));
			sqlFuncs.setNamedParameter("DIVMULT", 1);
			sqlFuncs.setNamedParameter("TEMTOMADOR", "N");
			sqlFuncs.setNamedParameter("NUREG", -1);
			sqlFuncs.setNamedParameter("AGRUPAR", booAgrupar ? "S" : "N");
			sqlFuncs.setNamedParameter("REFERENCIAVAR", datRef);
			sqlFuncs.setNamedParameter("REFERENCIAVAR2", TimeUtils.dataAdd(datRef, 1, 2));
			sqlFuncs.setNamedParameter("CODEMP", codEmp);

			MacroTranslator.translate(jdbc.getDialect(), sqlFuncs.getSqlBuf());
			rsFuncs = sqlFuncs.executeQuery();

			// A parameter value of 0 means the fiscal registry is looked up through the company
			// rather than the department.
			boolean booRegFisEmpresa = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO) == 0;
			String strEveBaseFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 10);
			String fgts13 = ProcessadorGuiaGPS.getListEventos(jdbc, 11);
			String fgtsResc = ProcessadorGuiaGPS.getListEventos(jdbc, 31);

			// The normal, 13th and termination event lists are merged into one IN list. Empty
			// parts are skipped so no stray comma is left.
			strEveBaseFGTS += (fgts13 != null && !("").equals(fgts13)) ? "," + fgts13 : "";
			strEveBaseFGTS += (fgtsResc != null && !("").equals(fgtsResc)) ? "," + fgtsResc : "";

			while (rsFuncs.next())
			{
				boolean atualizouGPS = false;
				boolean booFGTSMesPosterior = false, booFGTSMesAnt = false;
				BigDecimal codFunc = rsFuncs.getBigDecimal("CODFUNC");
				BigDecimal codDep = rsFuncs.getBigDecimal("CODDEP");
				FuncionarioPK pk = new FuncionarioPK(codEmp, codFunc);
				BigDecimal percRateio = rsFuncs.getBigDecimal("PERCRATEIO");
				String tipFolha = rsFuncs.getString("TIPFOLHA");
				if (tipFolha != null)
					tipFolha = tipFolha.trim();
				BigDecimal diasRef = rsFuncs.getBigDecimal("DIASREF");
				BigDecimal diasTom = rsFuncs.getBigDecimal("DIASTOMADOR");

				// The leave query runs once per employee. Its result set stays open until the end
				// of the loop body, because CODGOVERNO is read again further down.
				NativeSql sqlAfast = new NativeSql(jdbc);
				sqlAfast.appendSql(queryAfast);
				sqlAfast.setNamedParameter("CODEMP", codEmp);
				sqlAfast.setNamedParameter("CODFUNC", codFunc);
				sqlAfast.setNamedParameter("DATFIM", datFimRef);
				ResultSet rsAfast = sqlAfast.executeQuery();
				boolean temAfast = rsAfast.next();
				boolean temAfastCodGovI = false;
				// Only a leave coded I1 to I5 makes the FGTS sign negative. Matching is by
				// substring of the list, so the trimmed code must be one of those tokens.
				if (temAfast)
					if (rsAfast.getString("CODGOVERNO") != null)
						temAfastCodGovI = "I1,I2,I3,I4,I5".contains(rsAfast.getString("CODGOVERNO").trim());

				BigDecimal valorFGTSFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13Func = BigDecimal.ZERO;
				BigDecimal baseFGTS13Func = BigDecimal.ZERO;
				BigDecimal valorFGTSRescFunc = BigDecimal.ZERO;
				BigDecimal valorMultaFGTSFunc = BigDecimal.ZERO;
				BigDecimal valorFGTSCPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSCPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal baseFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal valorFGTSCPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSCPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13CPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal baseFGTS13CPLGRRFFunc = BigDecimal.ZERO;

				BigDecimal codRegFis = getCodRegFis(jdbc, codEmp, codDep, booRegFisEmpresa);
				BigDecimal multiplicador = BigDecimal.ONE;

				// The default rate is 8 percent. It holds when there is no fiscal registry or the
				// registry field is empty.
				BigDecimal percFGTS = BigDecimal.valueOf(8);
				if (codRegFis != null)
				{
					JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, datRef);
					
					percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERPAGTOFGTS"), percFGTS);
					
					// VINCULO 55 takes the minor-apprentice rate first. Otherwise categories 107
					// and 108 take the CVA rate. Each falls back to the rate already chosen when
					// its field is empty.
					if (rsFuncs.getBigDecimal("VINCULO").compareTo(BigDecimal.valueOf(55)) == 0) {
						percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR"), percFGTS);
					}
					else if(rsFuncs.getBigDecimal("CODCATEGESOCIAL") != null 
							&& (rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(107)) == 0 || rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(108)) == 0)) {
						percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSCVA"), percFGTS);
					}
				}

				// tipFolha must not be null here, because contains would throw. With an I1 to I5
				// leave on these sheets, every amount computed below is reversed.
				if (("R,C,D,F,O".contains(tipFolha) || "G".equals(tipFolha)) && temAfastCodGovI)
					multiplicador = BigDecimal.valueOf(-1);

				NativeSql sqlBase = ProcessadorGuiaGPS.getNativeSql(jdbc, "queBaseFGTS");
				// With no FGTS events configured, the filter becomes CODEVENTO = -1. The
				// placeholder is still replaced so the base query returns nothing instead of
				// everything.
				if (strEveBaseFGTS != null && !("").equals(strEveBaseFGTS))
					ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO IN (" + strEveBaseFGTS + ")");
				else
					ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO = -1");

				ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO TIPFOLHA */", "FOL.TIPFOLHA IN (" + strTip + ")");
				ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FOLHAS */", strTip);

				MacroTranslator.translate(jdbc.getDialect(), sqlBase.getSqlBuf());

				sqlBase.setNamedParameter("CODEMP", codEmp);
				sqlBase.setNamedParameter("CODFUNC", codFunc);
				sqlBase.setNamedParameter("PERCRATEIO", percRateio);
				sqlBase.setNamedParameter("TIPFOLHA", tipFolha);
				sqlBase.setNamedParameter("DATINI", datRef);
				sqlBase.setNamedParameter("DATFIM", datFimRef);
				sqlBase.setNamedParameter("DIASREF", diasRef);
				sqlBase.setNamedParameter("DIASTOMADOR", diasTom);

				ResultSet rsBase = sqlBase.executeQuery();
				// Each row overwrites the previous one of its kind. Only the last 13th base and
				// the last regular base are kept.
				while (rsBase.next())
				{
					if ("S".equals(rsBase.getString("DECIMOTERCEIRO")))
						baseFGTS13Func = rsBase.getBigDecimal("BASEFGTS");
					else
						baseFGTSFunc = rsBase.getBigDecimal("BASEFGTS");
				}
				if (rsBase != null)
				{
					rsBase.close();
					rsBase = null;
				}
				if (sqlBase != null)
				{
					NativeSql.releaseResources(sqlBase);
					sqlBase = null;
				}
				// A termination sheet puts its regular FGTS in VALORRESC instead, unless the sign
				// is negative. In that case it stays in VALOR.
				if (multiplicador.compareTo(BigDecimal.ZERO) < 0 || !"R".equals(tipFolha))
				{
					if (percFGTS == null)
						System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
					else
						valorFGTSFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
				}
				if (percFGTS == null)
					System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTS13Func + " PERCENTUAL:" + percFGTS);
				else
					valorFGTS13Func = FolhaUtils.trunc2(baseFGTS13Func.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
				if (multiplicador.compareTo(BigDecimal.ZERO) > 0)
				{
					if ("R".equals(tipFolha))
					{
						if (percFGTS == null)
							System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
						else
							valorFGTSRescFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
					}
				}
				// Only sheets O, R and C look up the termination fine.
				if ("O,R,C".contains(tipFolha))
					valorMultaFGTSFunc = getValorMultaFGTS(jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"));
				// The complementary SEFIP and GRRF values are fetched for leaves I1 to I5 and L.
				// Only I1 to I5 record them below.
				if ("O".contains(tipFolha) && temAfast && "I1,I2,I3,I4,I5,L".contains(rsAfast.getString("CODGOVERNO").trim()))
				{
					JsonObject valores = getValoresSEFIPGRRF(jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"), percFGTS);

					valorFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLSEFIP");
					baseFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLSEFIP"); 
					valorFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLSEFIP");
					baseFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLSEFIP");
					valorFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLGRRF");
					baseFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLGRRF");
					valorFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLGRRF");
					baseFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLGRRF");
				}
				// When this block runs, atualizouGPS skips the ordinary entry. The employee then
				// appears only under the complementary types 'N' and 'G', and only if their bases
				// are positive.
				if ("O".equals(tipFolha) && temAfast)
				{
					if ("I1,I2,I3,I4,I5".contains(rsAfast.getString("CODGOVERNO").trim()))
					{
						atualizouGPS = true;

						BigDecimal baseFGTS = BigDecimal.ZERO;
						baseFGTS = baseFGTS.add(baseFGTSCPLSEFIPFunc);
						baseFGTS = baseFGTS.add(baseFGTS13CPLSEFIPFunc);

						if (baseFGTS.compareTo(BigDecimal.ZERO) > 0)
						{
	                        JsonObject fgts = new JsonObject();
	                        fgts.addProperty("PERCENTUAL", percFGTS);
	                        fgts.addProperty("VALOR", valorFGTSCPLSEFIPFunc);
	                        fgts.addProperty("BASE", baseFGTSCPLSEFIPFunc);
	                        fgts.addProperty("VALOR13", valorFGTS13CPLSEFIPFunc);
	                        fgts.addProperty("BASE13", baseFGTS13CPLSEFIPFunc);
	                        fgts.addProperty("TIPOFGTS", "N");
	                        
	                        tabFGTS.put(pk.toString() + ":" + "N" + ":" + tipFolha, fgts);	
						}

						BigDecimal baseGRRF = BigDecimal.ZERO;
						baseGRRF = baseGRRF.add(baseFGTSCPLGRRFFunc);
						baseGRRF = baseGRRF.add(baseFGTS13CPLGRRFFunc);

						if (baseGRRF.compareTo(BigDecimal.ZERO) > 0)
						{
	                        JsonObject fgts = new JsonObject();
	                        fgts.addProperty("PERCENTUAL", percFGTS);
	                        fgts.addProperty("VALOR", valorFGTSCPLGRRFFunc);
	                        fgts.addProperty("BASE", baseFGTSCPLGRRFFunc);
	                        fgts.addProperty("VALOR13", valorFGTS13CPLGRRFFunc);
	                        fgts.addProperty("BASE13", baseFGTS13CPLGRRFFunc);
	                        fgts.addProperty("TIPOFGTS", "G");
	                        
	                        tabFGTS.put(pk.toString() + ":" + "G" + ":" + tipFolha, fgts);
						}
					}
				}				

				// &FGTSMesAnt read from the following month's termination variables means this
				// month's FGTS is reported there. The current month then gets a 'Z' entry instead.
				StringTokenizer varsPosterior = FolhaUtils.getCalculusVariables(jdbc, codEmp, codFunc, TimeUtils.dataAdd(datRef, 1, 2), "R");
				StringTokenizer varsAnterior = FolhaUtils.getCalculusVariables(jdbc, codEmp, codFunc, datRef, "R");
				booFGTSMesPosterior = "S".equals(FolhaUtils.getCalculusVariable(varsPosterior, "&FGTSMesAnt"));
				booFGTSMesAnt = "S".equals(FolhaUtils.getCalculusVariable(varsAnterior, "&FGTSMesAnt"));

				String tipoFgts = "";
				
				if (!atualizouGPS)
				{
					JsonObject fgts = new JsonObject();
					if (!booFGTSMesPosterior)
					{
						fgts.addProperty("PERCENTUAL", percFGTS);
						fgts.addProperty("VALOR", valorFGTSFunc);
						fgts.addProperty("BASE", baseFGTSFunc);
						fgts.addProperty("VALOR13", valorFGTS13Func);
						fgts.addProperty("BASE13", baseFGTS13Func);
						if (BigDecimal.ZERO.compareTo(valorFGTSRescFunc) < 0)
							fgts.addProperty("VALORRESC", valorFGTSRescFunc);
						// A sheet other than 'N' whose total FGTS is zero or negative is filed as
						// type 'G'. Every other case is filed as 'N'.
						if (!"N".equals(tipFolha) && valorFGTSFunc.add(valorFGTS13Func).add(valorFGTSRescFunc).compareTo(BigDecimal.ZERO) <= 0)
							tipoFgts = "G";
						else
							tipoFgts = "N";
					}
					else
					{
						// For 'Z' only the value from event list 102 is reported. The rate and
						// bases are zero, and the value is zero when the list is empty.
						tipoFgts = "Z";
						
						String gloEveFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 102);
						fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
						
						if (!("").equals(gloEveFGTS))
							fgts.addProperty("VALOR", BibliotecaFolha.fBE(codEmp, codFunc, datRef, tipFolha, gloEveFGTS));
						else
							fgts.addProperty("VALOR", BigDecimal.ZERO);
						
						fgts.addProperty("BASE", BigDecimal.ZERO);
						fgts.addProperty("VALOR13", BigDecimal.ZERO);
						fgts.addProperty("BASE13", BigDecimal.ZERO);
						fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					}
					fgts.addProperty("TIPOFGTS", tipoFgts);
					// This key is pk followed directly by the type, then ":" and the sheet. The
					// other entries put ":" between pk and the type.
					tabFGTS.put(pk.toString() + tipoFgts + ":" + tipFolha, fgts);
				}
				// &FGTSMesAnt in the current month's variables adds an 'A' entry on the base from
				// event list 5. A missing base or rate counts as zero in the value, but BASE is
				// stored as returned.
				if (booFGTSMesAnt)
				{
					String gloBaseGRRFMesAnt = ProcessadorGuiaGPS.getListEventos(jdbc, 5);
					JsonObject fgts = new JsonObject();
					BigDecimal base = BibliotecaFolha.fSomaEve(codEmp, codFunc, datRef, tipFolha, gloBaseGRRFMesAnt);
					fgts.addProperty("PERCENTUAL", percFGTS);
					BigDecimal fgtsValor = base != null ? base : BigDecimal.ZERO;
					fgtsValor = fgtsValor.multiply(percFGTS != null ? percFGTS : BigDecimal.ZERO);
					// This entry is rounded half-even, not truncated. Example: 1234.565 at 8 gives
					// 98.7652, which becomes 98.77.
					fgtsValor = fgtsValor.divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_EVEN);
					fgts.addProperty("VALOR", fgtsValor);
					fgts.addProperty("BASE", base);
					fgts.addProperty("VALOR13", BigDecimal.ZERO);
					fgts.addProperty("BASE13", BigDecimal.ZERO);
					fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					fgts.addProperty("TIPOFGTS", "A");

					tabFGTS.put(pk.toString() + ":" + "A" + ":" + tipFolha, fgts);
				}
				// A fine entry 'M' is added only for a positive fine.
				if (BigDecimal.ZERO.compareTo(valorMultaFGTSFunc) < 0)
				{
					JsonObject fgts = new JsonObject();
					fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
					fgts.addProperty("VALOR", valorMultaFGTSFunc);
					fgts.addProperty("BASE", BigDecimal.ZERO);
					fgts.addProperty("VALOR13", BigDecimal.ZERO);
					fgts.addProperty("BASE13", BigDecimal.ZERO);
					fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					fgts.addProperty("TIPOFGTS", "M");
					tabFGTS.put(pk.toString() + ":" + "M" + ":" + tipFolha, fgts);
				}
				// The JSON entries are already stored, so zeroing these locals does not change
				// them.
				if (booFGTSMesPosterior || temAfastCodGovI)
				{
					valorFGTSFunc = BigDecimal.ZERO;
					baseFGTSFunc = BigDecimal.ZERO;
					valorFGTS13Func = BigDecimal.ZERO;
					baseFGTS13Func = BigDecimal.ZERO;
					valorFGTSRescFunc = BigDecimal.ZERO;				
				}
				if (rsAfast != null)
				{
					rsAfast.close();
					rsAfast = null;
				}
				if (sqlAfast != null)
				{
					NativeSql.releaseResources(sqlAfast);
					sqlAfast = null;
				}
			}
			// The result is built from tabFGTS only after every employee has been processed.
			geraTabelasValores(jdbc, tabFGTS, tabVlrFGTS, tabVlrGRRF);
			result = getValoresFGTS(tabVlrFGTS, tabVlrGRRF);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (rsFuncs != null)
			{
				rsFuncs.close();
				rsFuncs = null;
			}
			if (rsProventos != null)
			{
				rsProventos.close();
				rsProventos = null;
			}
			if (rsDescontos != null)
			{
				rsDescontos.close();
				rsDescontos = null;
			}
			if (rsBases != null)
			{
				rsBases.close();
				rsBases = null;
			}
			if (sqlFuncs != null)
			{
				NativeSql.releaseResources(sqlFuncs);
				sqlFuncs = null;
			}
			if (sqlProventos != null)
			{
				NativeSql.releaseResources(sqlProventos);
				sqlProventos = null;
			}
			if (sqlDescontos != null)
			{
				NativeSql.releaseResources(sqlDescontos);
				sqlDescontos = null;
			}
			if (sqlBases != null)
			{
				NativeSql.releaseResources(sqlBases);
				sqlBases = null;
			}
		}
		return result;
	}

}
