/*
 * Reads preliminary employee registrations from TFPRGPR for one company and CPF and returns each
 * row as a JSON object.
 */
package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class RegistroPreliminarRepository {
	/**
	 * Runs on the caller's JdbcWrapper and closes only its result set and statement, leaving the
	 * connection open. Without dtAdm, every registration for the company and CPF is returned; an
	 * empty array means none matched.
	 */
	public JsonArray getDadosRegistroPreliminar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal cpf, Timestamp dtAdm) throws Exception, SQLException {

		ResultSet res = null;
		NativeSql sql = null;

		JsonArray listRetorno = new JsonArray();
		
		try
		{
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT * FROM TFPRGPR WHERE CODEMP = :CODEMP AND CPF = :CPF ");
			
			if(dtAdm != null) {
				sql.appendSql(" AND DTADM = :DTADM");
				sql.setNamedParameter("DTADM", dtAdm);
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CPF", cpf);

			res = sql.executeQuery();

			while (res.next()) {
				
				JsonObject retorno = new JsonObject();
				
				retorno.addProperty("CODREGPRELIMINAR", res.getBigDecimal("CODREGPRELIMINAR"));
				
				retorno.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				
				retorno.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				
				retorno.addProperty("CPF", res.getString("CPF"));
				
				// Each date becomes text through TimeUtils.formataDDMMYYYY, or an empty string
				// when the column is null.
				retorno.addProperty("DTNASC", (res.getDate("DTNASC") == null) ? "" : TimeUtils.formataDDMMYYYY(res.getTimestamp("DTNASC")));
				
				retorno.addProperty("DTADM", (res.getDate("DTADM") == null) ? "" : TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM")));
				
				retorno.addProperty("DHALTER", (res.getDate("DHALTER") == null) ? "" : TimeUtils.formataDDMMYYYY(res.getTimestamp("DHALTER")));
				
				retorno.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
				
				retorno.addProperty("MATRICULA", res.getBigDecimal("MATRICULA"));
				
				retorno.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
				
				retorno.addProperty("SALPROFESSOR", res.getBigDecimal("SALPROFESSOR"));
				
				retorno.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				
				retorno.addProperty("TIPSAL", res.getString("TIPSAL"));
				
				retorno.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
				
				retorno.addProperty("DTTERMINO", (res.getDate("DTTERMINO") == null) ? "" : TimeUtils.formataDDMMYYYY(res.getTimestamp("DTTERMINO")));
				
				// Output names differ from the columns from here on: CODCAR is sent as CODCARGO,
				// CODFUNCAO as CODFUNCAOANT, and CODFCO as CODFUNCAO.
				retorno.addProperty("CODCARGO", res.getBigDecimal("CODCAR"));
				
				retorno.addProperty("CODFUNCAOANT", res.getBigDecimal("CODFUNCAO"));
				
				retorno.addProperty("CODFUNCAO", res.getBigDecimal("CODFCO"));
				
				retorno.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				
				listRetorno.add(retorno);

			}

			return listRetorno;
		}
		finally 
		{

			DBUtils.closeConnections(res, sql);

		}

	}
}
