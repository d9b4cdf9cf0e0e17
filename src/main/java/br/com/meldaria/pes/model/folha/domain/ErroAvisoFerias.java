/*
 * Holds one row of table TFPERRFER, keyed by CODEMP and CODFUNC with an ERRO text, and reads and
 * writes it through NativeSql on a caller-supplied JdbcWrapper. The static finders build instances
 * from query results, and the instance methods write the object's own fields back. save decides
 * between insert and updateByPK by first calling findByPK. Every write path, and save, first runs
 * validate, so a null key part stops the call before any SQL is sent.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ErroAvisoFerias {

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String erro;
	
	public ErroAvisoFerias() {}

	public ErroAvisoFerias(BigDecimal codEmp, BigDecimal codFunc) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
	}

	public ErroAvisoFerias(BigDecimal codEmp, BigDecimal codFunc, String erro) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.erro = erro;
	}
	
	/**
	 * Selects only the key columns, so each returned object has erro null; an empty table gives an
	 * empty list, not null.
	 */
	public static List<ErroAvisoFerias> findAllPKs(JdbcWrapper jdbc) throws Exception {
		String query = "SELECT CODEMP, CODFUNC FROM TFPERRFER";

		NativeSql sql = null;
		ResultSet rs = null;
		List<ErroAvisoFerias> list = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			rs = sql.executeQuery();

			list = new ArrayList<ErroAvisoFerias>();
			
			while (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				
				ErroAvisoFerias obj = new ErroAvisoFerias(codEmp, codFunc);
				
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure closing the result set is printed and swallowed so that releasing the
			// NativeSql below still runs and a query error already thrown is not replaced.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return list;
	}
	
	/**
	 * Returns null when no row matches; only the first row is read, and the returned object
	 * carries the keys passed in, with ERRO taken from the row.
	 */
	public static ErroAvisoFerias findByPK(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
    	String query = "SELECT ERRO FROM TFPERRFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

		NativeSql sql = null;
		ResultSet rs = null;
		ErroAvisoFerias obj = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();

			if (rs.next()) {			
				String erro = rs.getString("ERRO");
				
				obj = new ErroAvisoFerias(codEmp, codFunc, erro);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
    }
	
	/**
	 * Upsert: validate runs before the lookup so null keys fail with PES_E00801 without a query; a
	 * found row leads to updateByPK, otherwise insert, each of which validates again.
	 */
	public void save(JdbcWrapper jdbc) throws Exception {
		try {
			validate();

			ErroAvisoFerias obj = ErroAvisoFerias.findByPK(jdbc, this.codEmp, this.codFunc);

			if (obj == null) {
				this.insert(jdbc);
			} else {
				this.updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void insert(JdbcWrapper jdbc) throws Exception {
		validate();

		String query = "INSERT INTO TFPERRFER(CODEMP,CODFUNC,ERRO) "
				+ "VALUES "
				+ "(:CODEMP,:CODFUNC,:ERRO)";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);			
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.setNamedParameter("ERRO", this.erro);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Only ERRO changes; the count from executeUpdate is not read, so a key with no matching row
	 * ends without an exception.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
		validate();

		String query = "UPDATE TFPERRFER SET "
				+ "ERRO=:ERRO "
				+ "WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);		
			sql.setNamedParameter("ERRO", this.erro);
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Deletes by the key fields alone; erro plays no part here.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validate();

		String query = "DELETE FROM TFPERRFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
				
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);		
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Keeps list order and drops erro, passing only the two keys to each FuncionarioDTO; a null
	 * list throws NullPointerException at the loop.
	 */
	public static List<FuncionarioDTO> convertToFuncionarioDTO(List<ErroAvisoFerias> list) {
		List<FuncionarioDTO> listFuncDTO = new ArrayList<>();
		for (ErroAvisoFerias obj : list) {
			FuncionarioDTO dto = new FuncionarioDTO(obj.getCodEmp(), obj.getCodFunc());
			listFuncDTO.add(dto);
		}
		return listFuncDTO;
	}
	
	/**
	 * Both key parts must be set; the IllegalStateException is wrapped through SKError.registry
	 * under code PES_E00801 at ERROR level and thrown.
	 */
	private void validate() throws Exception {
		if (this.codEmp == null || this.codFunc == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00801",
					new IllegalStateException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo."));
		}
	}

	/**
	 * @return the codEmp
	 */
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	/**
	 * @param codEmp the codEmp to set
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	/**
	 * @return the codFunc
	 */
	public BigDecimal getCodFunc() {
		return codFunc;
	}

	/**
	 * @param codFunc the codFunc to set
	 */
	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	/**
	 * @return the erro
	 */
	public String getErro() {
		return erro;
	}

	/**
	 * @param erro the erro to set
	 */
	public void setErro(String erro) {
		this.erro = erro;
	}
}
