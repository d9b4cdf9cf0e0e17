/*
 * Builds and runs the employee query for the SEFIP guide. It loads one SQL resource and adapts it
 * to the database and parameters, then appends a second copy of the filtered text with its
 * existence tests inverted and situation rules added. When a natureza is set, it also appends a
 * third query from another resource. After binding the named parameters, it hands the statement to
 * the superclass keyed by company and employee code. The statement is closed whether or not this
 * succeeds.
 */
package br.com.meldaria.pes.model.folha.guias.sefip.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.sefip.model.DadosFuncionario;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class DadosFuncionarioProvider extends ObjectTypeProvider<DadosFuncionario> {
	public void init(JdbcWrapper jdbc, JsonArray funcionarios, String empList, String tipFol, GuiaParams params)
			throws Exception {
		NativeSql dadosFuncionario = null;

		try {
			dadosFuncionario = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/dadosFuncionario.sql");

			String buffer = dadosFuncionario.getSqlBuf().toString();

			// SQL Server's (nolock) hint is stripped for Oracle. ISNULL is converted later, after
			// all parts are joined, so every part is covered.
			if (jdbc.isOracle()) {
				buffer = buffer.replace("(nolock)", "");
			}

			boolean utilizaCBO = ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPUTILIZACBO",
					FolhaUtils.ParameterField.INTEIRO)).intValue() == 0;

			// Removing both markers turns a commented-out block into live SQL. A parameter value
			// of 0 enables the CBOCARGO block; any other value enables the CBOFUNCAO block.
			if (utilizaCBO) {
				buffer = buffer.replace("/*CBOCARGO", "");
				buffer = buffer.replace("CBOCARGO*/", "");
			} else {
				buffer = buffer.replace("/*CBOFUNCAO", "");
				buffer = buffer.replace("CBOFUNCAO*/", "");
			}

			// The buffer is reset and refilled before replaceSQLComment, so the filters are
			// applied to the adapted text.
			dadosFuncionario.resetSqlBuf();
			dadosFuncionario.appendSql(buffer);

			dadosFuncionario.replaceSQLComment("FILTRO EMPRESA", " AND FUN.CODEMP IN " + empList);
			dadosFuncionario.replaceSQLComment("AND FOL.TIPFOLHA IN (TIPFOL)",
					" AND FOL.TIPFOLHA IN ( " + tipFol + " ) ");

			if (params.codSindicato != 0) {
				dadosFuncionario.replaceSQLComment("FILTRO SINDICATO", " AND FUN.CODSIND = " + params.codSindicato);
			}

			// The copy is taken after the company, folha-type and sindicato filters, so both
			// halves of the UNION ALL share those filters.
			String union = dadosFuncionario.getSqlBuf().toString();

			union = union.replace("--FILTRO UNION",
					"AND ((FUN.SITUACAO IN (3, 4, 5)) OR ((FUN.SITUACAO IN (0, 8)) AND (FUN.DTDEM BETWEEN :REFERENCIA AND :DATFIM)))");

			// Every AND EXISTS in the copy becomes AND NOT EXISTS. The second half therefore
			// selects employees the first half's existence tests exclude, limited to the
			// situations in the union filter.
			union = union.replaceAll("AND EXISTS", "AND NOT EXISTS");
			union = union.replace("AND BAS.TIPFOLHA IN (' " + tipFol + " )", "");

			StringBuffer oldBuf = dadosFuncionario.getSqlBuf();
			oldBuf.append("\n UNION ALL \n");
			oldBuf.append(union);

			if (params.natureza > 0) {
				oldBuf.append(" UNION ALL \n");

				// :DATFIM is renamed to :DATFIMFIN so this part's end date can be bound apart from
				// the main query's month end.
				oldBuf.append(NativeSql.getStringBufferSQLFromResource(BibliotecaFolha.class,
						"sql/guias/sefip/queTGFFIN.sql").toString().replace(":DATFIM", ":DATFIMFIN"));
			}

			// The ORDER BY sits after the last part, so it sorts the whole combined result by its
			// first seven columns.
			oldBuf.append("\nORDER BY 1, 2, 3, 4, 5, 6, 7");

			String buf = oldBuf.toString();

			if (jdbc.isOracle()) {
				buf = buf.replace("ISNULL", "NVL");
			}

			dadosFuncionario.resetSqlBuf();
			dadosFuncionario.appendSql(buf);

			// This is a substring test on the code's decimal text. For example, 211 is found in
			// the list, so TEMTOMADOR is bound to S.
			boolean tomador = "130,135,150,155,211,317,337,608".contains(Short.toString(params.codigoRecolhimento));
			boolean regFisEmp = ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL",
					FolhaUtils.ParameterField.INTEIRO)).intValue() == 0;

			dadosFuncionario.setNamedParameter("REFERENCIA", params.dataRef);
			dadosFuncionario.setNamedParameter("DATFIM", TimeUtils.getMonthEnd(params.dataRef));
			dadosFuncionario.setNamedParameter("TEMTOMADOR", tomador ? "S" : "N");
			dadosFuncionario.setNamedParameter("DATADMISSAO", new Timestamp(0L));
			// The value is E when the FPREGFISCAL parameter is 0 or the recolhimento code is 150;
			// otherwise it is D.
			dadosFuncionario.setNamedParameter("TIPREGFIS",
					regFisEmp || "150".equals(Short.toString(params.codigoRecolhimento)) ? "E" : "D");

			if (params.natureza > 0) {
				dadosFuncionario.setNamedParameter("NATUREZA", Integer.valueOf(params.natureza));
				dadosFuncionario.setNamedParameter("VINCULO", Integer.valueOf(params.vinculo));
				dadosFuncionario.setNamedParameter("CBO", params.cbo);
				dadosFuncionario.setNamedParameter("CATEGORIA", params.categoria);
				dadosFuncionario.setNamedParameter("DATINI", params.dataRef);
				// With a tomador the extra query runs to the month end; without one, its end date
				// is the reference date itself.
				if (tomador)
					dadosFuncionario.setNamedParameter("DATFIMFIN", TimeUtils.getMonthEnd(params.dataRef));
				else {
					dadosFuncionario.setNamedParameter("DATFIMFIN", params.dataRef);
				}
			}

			super.init(dadosFuncionario, DadosFuncionario.class, funcionarios, new String[] { "CODIGO_EMPRESA",
					"CODIGO_FUNCIONARIO" });
		} catch (Exception e) {
			throw e;
		} finally {
			// This runs even when building or loading fails, so the statement's connections are
			// closed on every path.
			DBUtils.closeConnections(dadosFuncionario);
		}
	}

	@Override
	public String getKey(DadosFuncionario objeto) {
		return null;
	}
}
