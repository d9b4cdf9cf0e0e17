/*
 * Loads the occurrence rows of one reference month and its following month, keyed by company and
 * employee. init must run first and binds the date window and the transfer history code to the
 * occurrence SQL. setFuncionario then selects the occurrences of one DadosFuncionario, using the
 * same company:employee text that getKey builds from each OcorrenciaData.
 */
package br.com.meldaria.pes.model.folha.guias.sefip.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.sefip.model.DadosFuncionario;
import br.com.meldaria.pes.model.folha.guias.sefip.model.OcorrenciaData;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class OcorrenciasProvider extends ObjectTypeProvider<OcorrenciaData> {
	public void init(JdbcWrapper jdbc, JsonArray funcionarios, GuiaParams params) throws Exception {
		NativeSql sql = null;

		try {
			int codHisTransf = ((Integer) FolhaUtils.getParameterByKey("FPCODHISTRANSF")).intValue();

			// If the reference month ends on day 31, DATPROXIMAINI falls on day 1 of the next
			// month and DATPROXIMAFIM on that month's last day. This lets the query see
			// occurrences that start right after the guide's month.
			Timestamp dtFim = TimeUtils.getMonthEnd(params.dataRef);
			Timestamp dtFimPlus = TimeUtils.dataAddDay(dtFim, 1);
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/sefip/queOcorrencia.sql");

			sql.setNamedParameter("DATINI", params.dataRef);
			sql.setNamedParameter("DATFIM", dtFim);
			sql.setNamedParameter("DATPROXIMAINI", dtFimPlus);
			sql.setNamedParameter("DATPROXIMAFIM", TimeUtils.getMonthEnd(dtFimPlus));
			sql.setNamedParameter("CODHISTTRANSF", Integer.valueOf(codHisTransf));

			super.init(sql, OcorrenciaData.class, funcionarios, true, new String[] { "CODEMP", "CODFUNC" });
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public void setFuncionario(DadosFuncionario func) {
		// Company 1 and employee 25 give 1:25, the same text getKey yields for an occurrence whose
		// CODEMP is 1 and CODFUNC is 25.
		super.setItem(func.getCodigoEmpresa() + ":" + func.getCodigoFuncionario());
	}

	@Override
	public String getKey(OcorrenciaData objeto) {
		return objeto.getCodEmp() + ":" + objeto.getCodFunc();
	}
}
