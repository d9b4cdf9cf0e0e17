/*
 * Reads, creates and deletes postal-code records. One native query joins a CEP row with its city,
 * neighborhood, street and state names into JSON, another reads a city's UF, and the DWF entity
 * facade inserts or removes CEP rows from the fields of a BuscaCepSPBean.Endereco. The methods
 * keep no state between calls, so they can be called in any order. The two query methods run on
 * the given JdbcWrapper, while create and delete go through the facade.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.services.BuscaCepSPBean;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class BuscaCepHelper {

	/**
	 * Returns one JSON object per CEP row matching the code, with codes and names taken from the
	 * joined tables. The inner joins drop any CEP whose city, neighborhood, street or state row is
	 * missing. No match gives an empty array, and any exception is printed and the rows built so
	 * far are returned instead of thrown.
	 */
	public JsonArray getCepsLocais(JdbcWrapper jdbc, BigDecimal cep) {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject registro = null;
		JsonArray registros = new JsonArray();
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CEP.CEP, CEP.CODCID, CEP.CODBAI, CEP.CODEND, ");
			sql.appendSql("CID.UF, CID.NOMECID, BAI.NOMEBAI, ENDC.NOMEEND, UFS.DESCRICAO ");
			sql.appendSql("FROM TSICEP CEP ");
			sql.appendSql("INNER JOIN TSICID CID ON CID.CODCID=CEP.CODCID ");
			sql.appendSql("INNER JOIN TSIBAI BAI ON BAI.CODBAI=CEP.CODBAI ");
			sql.appendSql("INNER JOIN TSIEND ENDC ON ENDC.CODEND=CEP.CODEND ");
			sql.appendSql("INNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sql.appendSql("WHERE CEP=:CEP ");
			sql.appendSql("ORDER BY CID.NOMECID ASC, BAI.NOMEBAI ASC, ENDC.NOMEEND ASC ");

			sql.setNamedParameter("CEP", cep);
			res = sql.executeQuery();
			while (res.next()) {
				registro = new JsonObject();
				registro.addProperty("cep", res.getString("CEP"));
				registro.addProperty("codCid", res.getBigDecimal("CODCID"));
				registro.addProperty("codBairro", res.getBigDecimal("CODBAI"));
				registro.addProperty("codEnd", res.getBigDecimal("CODEND"));
				registro.addProperty("codUf", res.getBigDecimal("UF"));
				registro.addProperty("descCid", res.getString("NOMECID"));
				registro.addProperty("descBairro", res.getString("NOMEBAI"));
				registro.addProperty("descEnd", res.getString("NOMEEND"));
				registro.addProperty("descUf", res.getString("DESCRICAO"));
				registros.add(registro);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return registros;
		} finally {
			NativeSql.releaseResources(sql);
		}
		return registros;
	}

	public void cadastraCep(JdbcWrapper jdbc, BuscaCepSPBean.Endereco infosEndereco) throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CEP");
			vo.setProperty("CEP", infosEndereco.getCep());
			vo.setProperty("CODEND", infosEndereco.getCodEnd());
			vo.setProperty("CODBAI", infosEndereco.getCodBairro());
			vo.setProperty("CODCID", infosEndereco.getCodCid());
			vo.setProperty("INTERVALO", infosEndereco.getIntervalo());

			// Any exception from building or creating the entity reaches the caller unchanged, as
			// it does in excluiCep.
			dwfFacade.createEntity("CEP", (EntityVO) vo);
		} catch (Exception e) {
			throw e;
		}
	}

	public void excluiCep(JdbcWrapper jdbc, BuscaCepSPBean.Endereco infosEndereco) throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// All four keys must match, so only rows with that exact CEP, street, neighborhood and
			// city combination are removed.
			String where = "this.CEP = ? AND this.CODEND = ? AND this.CODBAI = ? AND this.CODCID = ?";

			String cep = infosEndereco.getCep();
			BigDecimal codEnd = infosEndereco.getCodEnd();
			BigDecimal codBairro = infosEndereco.getCodBairro();
			BigDecimal codCid = infosEndereco.getCodCid();

			FinderWrapper finder = new FinderWrapper("CEP", where, new Object[] { cep, codEnd, codBairro, codCid });

			dwfFacade.removeByCriteria(finder);
		} catch (Exception e) {
			throw e;
		}
	}

	public BigDecimal getUfEndereco(JdbcWrapper jdbc, BuscaCepSPBean.Endereco infosEndereco) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codUf = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT UF FROM TSICID WHERE CODCID = :CODCID ");
			sql.setNamedParameter("CODCID", infosEndereco.getCodCid());
			res = sql.executeQuery();
			// If several rows come back the last one wins; with no row the method returns null.
			while (res.next()) {
				codUf = res.getBigDecimal("UF");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
		return codUf;
	}
}
