/*
 * Applies or refuses an employee's address-change request. Both entry points open a platform
 * session and resolve the request ID to a TFPAEN adjustment ID through getIdAjuste. Approval then
 * copies the adjustment's address columns onto the employee in TFPFUN and marks the adjustment
 * 'A', while rejection only marks it 'R'. The nested AjusteEndereco reads the adjustment row and
 * is built again in each step that needs it, and after the status change a Telegram notification
 * goes to the employee. Each database step wraps its error in IllegalStateException and releases
 * its statement in a finally block.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Endereco implements Request {

	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The finally block closes both sessions even when a step below throws.
			JdbcWrapperFolha.openSession(jdbc);
			
			BigDecimal nuAjuste = this.getIdAjuste(reqID, jdbc);
			
			// The employee record is updated first, then the adjustment is marked approved. If the
			// employee update fails, the adjustment is not marked approved.
			this.aprovarAjuste(nuAjuste, jdbc);
			this.aprovarTFPAEN(nuAjuste, jdbc);
			
			// Notification errors are swallowed by this inner catch, so a failed message never
			// makes persistRequest throw after the status change has been written.
			try {
				AjusteEndereco ajuste = new AjusteEndereco(nuAjuste, jdbc);
				
				LambdaHelper.sendTelegramNotification(ajuste.getCodEmp(), ajuste.getCodFunc(),
						"Uhulll [fireworks][fireworks][fireworks] "
						+ "Sua requisição de <b>Endereço</b> do seu novo lar acabou de ser <b>APROVADA</b>! [happy][endereco]");
			} catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// Rejection only changes the adjustment status; the employee's address in TFPFUN is
			// left as it is.
			BigDecimal nuAjuste = this.getIdAjuste(reqID, jdbc);
			
			this.rejeitarAjuste(nuAjuste, jdbc);
			
			// As in approval, a failure to notify is ignored once the status is 'R'.
			try {
				AjusteEndereco ajuste = new AjusteEndereco(nuAjuste, jdbc);
				
				LambdaHelper.sendTelegramNotification(ajuste.getCodEmp(), ajuste.getCodFunc(),
						"Vish[incomodado]... como vou te falar isso [sad] "
						+ "Infelizmente, sua requisição de <b>Endereço</b> foi <b>negada</b>. [sad][endereco] ");
			} catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Throws when no request matches or the query fails, so callers never look up an unknown
	 * adjustment.
	 */
	private BigDecimal getIdAjuste(BigDecimal reqId, JdbcWrapper jdbc) {
		// ZERO is only a starting value: a miss throws, so the value returned always comes from
		// ORIGEMID, which can itself be null if the column is NULL.
		BigDecimal nuAjuste = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID";
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			sql.setNamedParameter("ID", reqId);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				nuAjuste = rs.getBigDecimal("ORIGEMID");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00462", new IllegalStateException("Erro ao buscar requisição."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			// Closing errors are only printed, so they cannot replace the value or the exception
			// coming from the query.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return nuAjuste;
	}
	
	/**
	 * Builds an UPDATE of TFPFUN that sets only the address columns the adjustment fills, plus
	 * COMPLEMENTO and CODUSU, which are always set; for example CODEND 10 and CODBAI 5 with the
	 * rest null give SET CODEND = :CODEND,CODBAI = :CODBAI,COMPLEMENTO = :COMPLEMENTO, CODUSU =
	 * :CODUSU.
	 */
	private void aprovarAjuste(BigDecimal nuAjuste, JdbcWrapper jdbc) {
		NativeSql sql = null;
		boolean atualizado = false;
		// usarVirgula turns true once a column has been added, so each later column is preceded by
		// a comma and none is left hanging after SET.
		boolean usarVirgula = false;
		StringBuilder query = new StringBuilder("UPDATE TFPFUN SET ");
		
		try {
			sql = new NativeSql(jdbc);
			// When the adjustment row is missing, the constructor leaves CODEMP and CODFUNC null,
			// the WHERE clause compares against NULL and matches no row, and the check below
			// throws.
			AjusteEndereco ajuste = new AjusteEndereco(nuAjuste, jdbc);
			
			if (ajuste.getCodEnd() != null) {
				query.append("CODEND = :CODEND");	
				usarVirgula = true;
				sql.setNamedParameter("CODEND", ajuste.getCodEnd());
			}
			
			if (ajuste.getNumEnd() != null) {
				if (usarVirgula) {
					query.append(",");
				} else {
					usarVirgula = true;
				}
				
				query.append("NUMEND = :NUMEND");
				sql.setNamedParameter("NUMEND", ajuste.getNumEnd());
			}
			
			if (ajuste.getCodBai() != null) {
				if (usarVirgula) {
					query.append(",");
				} else {
					usarVirgula = true;
				}
				
				query.append("CODBAI = :CODBAI");
				sql.setNamedParameter("CODBAI", ajuste.getCodBai());
			}
			
			if (ajuste.getCodCid() != null) {
				if (usarVirgula) {
					query.append(",");
				} else {
					usarVirgula = true;
				}
				
				query.append("CODCID = :CODCID");
				sql.setNamedParameter("CODCID", ajuste.getCodCid());
			}
			
			if (ajuste.getCep() != null) {
				if (usarVirgula) {
					query.append(",");
				} else {
					usarVirgula = true;
				}
				
				query.append("CEP = :CEP");
				sql.setNamedParameter("CEP", ajuste.getCep());
			}
			
			if (usarVirgula) {
				query.append(",");
			}
				
			// COMPLEMENTO is written even when the adjustment holds null, so the employee's
			// complement always takes the adjustment's value.
			query.append("COMPLEMENTO = :COMPLEMENTO");
			sql.setNamedParameter("COMPLEMENTO", ajuste.getComplemento());
			
			query.append(", CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			// CODUSU records the user of the current authenticated session as the one who made the
			// change.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			atualizado = sql.executeUpdate();
			
			// If no row was updated, the error is registered and the catch below passes it on.
			if (!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01006", new SQLException("Erro ao atualizar dados do endereço do funcionário."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Sets STATUS 'R' on the adjustment; when no row matches, executeUpdate returns false and
	 * PES_E01007 is raised wrapped in IllegalStateException.
	 */
	private void rejeitarAjuste(BigDecimal id, JdbcWrapper jdbc) {
		NativeSql sql = null;
		String query = "UPDATE TFPAEN SET STATUS = 'R' WHERE ID = :ID";
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			boolean rejeitado = sql.executeUpdate();
			
			if (!rejeitado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01007", new SQLException("Erro ao rejeitar ajuste."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Marks the adjustment 'A'; a missing row raises PES_E01008, wrapped in IllegalStateException
	 * like the other steps.
	 */
	private void aprovarTFPAEN(BigDecimal id, JdbcWrapper jdbc) {
		NativeSql sql = null;
		String query = "UPDATE TFPAEN SET STATUS = 'A' WHERE ID = :ID";
		boolean atualizado = false;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			
			atualizado = sql.executeUpdate();
			
			if (!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01008", 
						new SQLException("Erro ao modificar status do registro de ajuste cadastral."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Inner, non-static class, so it is created from an Endereco instance; it holds one TFPAEN row
	 * read in full by its constructor.
	 */
	public class AjusteEndereco {
		private BigDecimal id;
		private BigDecimal codEmp;
		private BigDecimal codFunc;
		private BigDecimal codEnd;
		private String numEnd;
		private String complemento;
		private BigDecimal codBai;
		private BigDecimal codCid;
		private String cep;
		private String status;
		
		public AjusteEndereco(BigDecimal id, JdbcWrapper jdbc) {
			NativeSql sql = null;
			ResultSet rs = null;
			String query = "SELECT * FROM TFPAEN WHERE ID = :ID";
			
			try {
				sql = new NativeSql(jdbc);
				
				sql.appendSql(query);
				sql.setNamedParameter("ID", id);
				rs = sql.executeQuery();
				
				if (rs.next()) {
					this.id = rs.getBigDecimal("ID");
					this.codEmp = rs.getBigDecimal("CODEMP");
					this.codFunc = rs.getBigDecimal("CODFUNC");
					this.codEnd = rs.getBigDecimal("CODEND");
					this.numEnd = rs.getString("NUMEND");
					this.complemento = rs.getString("COMPLEMENTO");
					this.codBai = rs.getBigDecimal("CODBAI");
					this.codCid = rs.getBigDecimal("CODCID");
					this.cep = rs.getString("CEP");
					this.status = rs.getString("STATUS");
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01009", new Exception("Erro ao buscar ajuste de endereço."));
				}
			} catch (Exception e) {
				// This catch prints and swallows both the registered missing-row error and query
				// failures, so a missing row yields an object whose fields are all null instead of
				// an exception, and aprovarAjuste and the notification steps then work with those
				// nulls.
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		}
		
		/**
		 * The setters change only this in-memory copy; nothing shown writes them back to TFPAEN.
		 */
		public BigDecimal getId() {
			return id;
		}
		public void setId(BigDecimal id) {
			this.id = id;
		}
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
		public BigDecimal getCodFunc() {
			return codFunc;
		}
		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = codFunc;
		}
		public BigDecimal getCodEnd() {
			return codEnd;
		}
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}
		public String getNumEnd() {
			return numEnd;
		}
		public void setNumEnd(String numEnd) {
			this.numEnd = numEnd;
		}
		public String getComplemento() {
			return complemento;
		}
		public void setComplemento(String complemento) {
			this.complemento = complemento;
		}
		public BigDecimal getCodBai() {
			return codBai;
		}
		public void setCodBai(BigDecimal codBai) {
			this.codBai = codBai;
		}
		public BigDecimal getCodCid() {
			return codCid;
		}
		public void setCodCid(BigDecimal codCid) {
			this.codCid = codCid;
		}
		public String getCep() {
			return cep;
		}
		public void setCep(String cep) {
			this.cep = cep;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * Options are ignored, and the two-argument persistRequest below does nothing here.
	 */
	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {}
	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {}

}
