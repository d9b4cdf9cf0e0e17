/*
 * Holds the connection settings of one SMTP server and loads them from the TSISMTP table. findByPK
 * queries a single CODSMTP, converts each column into the form the fields keep, and passes them to
 * the full constructor. Callers then read the values through the getters. When no row matches,
 * findByPK returns null.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.helpers.EmailHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ServidorSMTP {

	BigDecimal codSMTP;
	
	String servSMTP;
	/**
	 * Kept as text, as findByPK builds it from the numeric PORTA column.
	 */
	String portaSMTP;
	String typeConnection;
	String usuEmail;
	String senhaEmail;
	String remetente;
	boolean ignoraCertificado;
	boolean useOAuth;
	
	public ServidorSMTP() {
		
	}
	
	public ServidorSMTP(String servSMTP, String portaSMTP, String typeConnection, String usuEmail,
			String senhaEmail, String remetente, boolean ignoraCertificado, boolean useOAuth) {
		super();
		this.servSMTP = servSMTP;
		this.portaSMTP = portaSMTP;
		this.typeConnection = typeConnection;
		this.usuEmail = usuEmail;
		this.senhaEmail = senhaEmail;
		this.remetente = remetente;
		this.ignoraCertificado = ignoraCertificado;
		this.useOAuth = useOAuth;
	}



	/**
	 * Reads only the first matching row. Any query exception is rethrown to the caller, and the
	 * finally block closes the result set and releases the NativeSql either way.
	 */
	public static ServidorSMTP findByPK(JdbcWrapper jdbc, BigDecimal codSMTP) throws Exception{
		String query = "SELECT SERVIDOR,TIPO,PORTA,USUARIO,SENHA,REMETENTE,IGNORACERTIFICADO,USEOAUTH FROM TSISMTP WHERE CODSMTP=:CODSMTP";
		NativeSql sql = null;
		ResultSet rs = null;
		ServidorSMTP obj = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// The key is bound as a named parameter rather than concatenated into the SQL text.
			sql.setNamedParameter("CODSMTP", codSMTP);
			rs = sql.executeQuery();
			if(rs.next()) {
				String servSMTP = rs.getString("SERVIDOR");
				
				BigDecimal portaSMTPNumber = rs.getBigDecimal("PORTA");
				// A null PORTA falls back to "587". Otherwise the number's text is kept, so a
				// stored 465 becomes "465".
				String portaSMTP = portaSMTPNumber != null? portaSMTPNumber.toString() : "587";
				
				String typeConnection = rs.getString("TIPO");
				String usuEmail = rs.getString("USUARIO");
				String senhaEmail = rs.getString("SENHA");
				String remetente = rs.getString("REMETENTE");
				// Only the exact value "S" sets the flag; null, "N" or a lowercase "s" give false.
				boolean ignoraCertificado = "S".equals(rs.getString("IGNORACERTIFICADO"));
				// EmailHelper decides the OAuth flag from the raw column value together with the
				// requested code.
				boolean useOAuth = EmailHelper.getUseOAuth(rs.getString("USEOAUTH"), codSMTP);
				obj = new ServidorSMTP(servSMTP, portaSMTP, typeConnection, usuEmail, senhaEmail, remetente, ignoraCertificado, useOAuth);
			}
		}catch(Exception e) {
			throw e;
		}finally {
			try {
				if(rs!=null) {
					rs.close();
					rs=null;
				}
			}catch(Exception e2) {
				// A close failure is printed and swallowed so it does not replace the return value
				// or an exception already in flight.
				rs=null;
				e2.printStackTrace();
			}
			if(sql!=null) {
				// Still runs when closing the result set failed, because that failure is caught
				// above.
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}

	public String getServSMTP() {
		return servSMTP;
	}

	public void setServSMTP(String servSMTP) {
		this.servSMTP = servSMTP;
	}

	public String getPortaSMTP() {
		return portaSMTP;
	}

	public void setPortaSMTP(String portaSMTP) {
		this.portaSMTP = portaSMTP;
	}

	public String getTypeConnection() {
		return typeConnection;
	}

	public void setTypeConnection(String typeConnection) {
		this.typeConnection = typeConnection;
	}

	public String getUsuEmail() {
		return usuEmail;
	}

	public void setUsuEmail(String usuEmail) {
		this.usuEmail = usuEmail;
	}

	public String getSenhaEmail() {
		return senhaEmail;
	}

	public void setSenhaEmail(String senhaEmail) {
		this.senhaEmail = senhaEmail;
	}

	public String getRemetente() {
		return remetente;
	}

	public void setRemetente(String remetente) {
		this.remetente = remetente;
	}

	public boolean isIgnoraCertificado() {
		return ignoraCertificado;
	}

	public boolean isUseOAuth() {
		return useOAuth;
	}

	public void setIgnoraCertificado(boolean ignoraCertificado) {
		this.ignoraCertificado = ignoraCertificado;
	}

	public void setUseOAuth(boolean useOAuth) {
		this.useOAuth = useOAuth;
	}
	
	
}
