package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EnderecoHelper {

	/**
	 * Returns the trimmed description for a code of kind "bairro", "cidade" or "logradouro"; on
	 * any failure the error is printed and rethrown as an unchecked exception.
	 */
	public static String getDescricao(BigDecimal codigo, String tipo, JdbcWrapper jdbc) {
		StringBuilder descricao = new StringBuilder("");
		
		String queryBairro = "SELECT NOMEBAI AS DESCRICAO FROM TSIBAI WHERE CODBAI = :CODIGO";
		String queryCidade = "SELECT NOMECID AS DESCRICAO FROM TSICID WHERE CODCID = :CODIGO";
		String queryLogradouro = "SELECT TIPO, NOMEEND FROM TSIEND WHERE CODEND = :CODIGO";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			// tipo is matched case-sensitively, and a null tipo throws NullPointerException here,
			// which the catch below rethrows like any other failure.
			if(tipo.equals("bairro"))
				sql.appendSql(queryBairro);
			else if(tipo.equals("cidade"))
				sql.appendSql(queryCidade);
			else if(tipo.equals("logradouro"))
				sql.appendSql(queryLogradouro);
			else
				throw SKError.registry(TSLevel.ERROR, "PES_E00705", 
					 new IllegalArgumentException("O tipo informado não é suportado."));
			
			sql.setNamedParameter("CODIGO", codigo);
			rs = sql.executeQuery();
			
			// Only the first row is read; an unknown code throws, is caught, printed and rethrown
			// to the caller, while a null code gives "".
			if(rs.next()) {
				// A logradouro is built as "TIPO NOMEEND". With TIPO "RUA " and NOMEEND " A " the
				// result is "RUA A"; a null NOMEEND leaves a trailing space, as in "RUA ".
				if(tipo.equals("logradouro")) {
					String tip = rs.getString("TIPO");
					if(tip != null)
						descricao.append(tip.trim()).append(" ");
					
					String nomeEnd = rs.getString("NOMEEND");
					if(nomeEnd != null)
						descricao.append(nomeEnd.trim());
				}else {
					String desc = rs.getString("DESCRICAO");
					if(desc != null)
						descricao.append(desc.trim());
				}
			}else if(codigo != null)
				throw SKError.registry(TSLevel.ERROR, "PES_E00706",
						new SQLException("Erro ao buscar descrições."));
		} catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			// Closing the ResultSet has its own try so that a failed close still lets the
			// NativeSql resources be released.
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return descricao.toString();
	}
	
	/**
	 * Reads the employee's current CODEND from TFPFUN. Null comes back only when the column is
	 * null; a missing row or a failed query is rethrown as an unchecked exception.
	 */
	public static BigDecimal getCodEndAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		BigDecimal codEndAnterior = null;
		String query = "SELECT CODEND FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				codEndAnterior = rs.getBigDecimal("CODEND");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00707",
						new IllegalStateException("Erro ao buscar Endereço atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return codEndAnterior;
	}
	
	/**
	 * Same pattern as getCodEndAnterior, reading CODBAI; a null return means a null column, while
	 * a missing row or a query error is rethrown.
	 */
	public static BigDecimal getCodBaiAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		BigDecimal codBaiAnterior = null;
		String query = "SELECT CODBAI FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				codBaiAnterior = rs.getBigDecimal("CODBAI");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00708",
						new IllegalStateException("Erro ao buscar Bairro atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return codBaiAnterior;
	}
	
	/**
	 * Same pattern, reading CODCID; a null return means a null column, while errors are rethrown.
	 */
	public static BigDecimal getCodCidAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		BigDecimal codCidAnterior = null;
		String query = "SELECT CODCID FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				codCidAnterior = rs.getBigDecimal("CODCID");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00709",
						new IllegalStateException("Erro ao buscar Cidade atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return codCidAnterior;
	}
	
	/**
	 * Throws when the lookup fails or no row exists, and returns null when the row exists and NUMEND
	 * is null.
	 */
	public static String getnumEndAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		String numero = "";
		String query = "SELECT NUMEND FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				numero = rs.getString("NUMEND");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00710",
						new IllegalStateException("Erro ao buscar Número da residência atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return numero;
	}
	
	/**
	 * Throws on failure or a missing row, and returns null when the COMPLEMENTO column is null.
	 */
	public static String getComplementoAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		String complemento = "";
		String query = "SELECT COMPLEMENTO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				complemento = rs.getString("COMPLEMENTO");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00711",
						new IllegalStateException("Erro ao buscar Complemento da residência atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return complemento;
	}
	
	/**
	 * Throws on failure or a missing row, and returns null when the CEP column is null.
	 */
	public static String getCEPAnterior(BigDecimal codEmp, BigDecimal codFunc,
			JdbcWrapper jdbc){
		String cep = "";
		String query = "SELECT CEP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				cep = rs.getString("CEP");
			}else
				throw SKError.registry(TSLevel.ERROR, "PES_E00712",
						new IllegalStateException("Erro ao buscar CEP da residência atual do funcionário."));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			try {
				if(rs != null) {
		            rs.close();
		            rs = null;
		        }
			}
        	catch(Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return cep;
	}
}
