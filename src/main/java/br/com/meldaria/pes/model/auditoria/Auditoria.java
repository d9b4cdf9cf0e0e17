/*
 * Base for audit records. The constructor reads DTREF, CODEMP, CODFUNC and TIPFOLHA from a JSON
 * object and stamps the current time. persist fills a default value object of the entity named by
 * ENTITY with these shared fields. Subclasses set ENTITY and codusu in their constructors; each
 * overrides persist, calls this one first, then adds its own fields and creates the entity.
 * SetBasicInfo opens a JDBC session only to pick the next free ID for the mapped audit table, and
 * closes it before the shared properties are written.
 */
package br.com.meldaria.pes.model.auditoria;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Auditoria {
	public Timestamp referencia;
	public BigDecimal codemp,
		codfunc;
	public String tipFolha;
	public BigDecimal codusu;
	public Timestamp dhalter;
	
	protected EntityFacade dwfFacade;
	protected DynamicVO auditoria;
	
	/**
	 * Subclasses overwrite this name; SetBasicInfo maps it to a table and rejects any name it does
	 * not know.
	 */
	protected String ENTITY = "AuditoriaTFPFOL";
	/**
	 * Stays null here; subclasses fill it from the created entity after persist, so getID returns
	 * null until then.
	 */
	protected BigDecimal id;
	
	public Auditoria(JsonObject extra) {
		this.referencia = this.GetData(JsonUtils.getString(extra, "DTREF"));
		this.dhalter = TimeUtils.getNow();
		this.codemp = JsonUtils.getBigDecimal(extra, "CODEMP");
		this.codfunc = JsonUtils.getBigDecimal(extra, "CODFUNC");
		this.tipFolha = JsonUtils.getString(extra, "TIPFOLHA");
	}
	
	/**
	 * The facade is stored first because both GetDynamicVO and SetBasicInfo read it from the
	 * field; nothing is saved to the database here.
	 */
	public void persist(EntityFacade dwfFacade) throws Exception {
		this.dwfFacade = dwfFacade;
		this.auditoria = this.GetDynamicVO();
		this.SetBasicInfo();
	}
	
	public BigDecimal getID() {
		return this.id;
	}
	
	/**
	 * Returns null when neither parse succeeds, and the audit then stores a null REFERENCIA.
	 */
	protected Timestamp GetData(String data) {
		Timestamp ref = null;
		try {ref = TimeUtils.toTimestamp(data);}
		catch (Exception e) {
			// fall back to a month/year value by prefixing the first day
			try {ref = TimeUtils.toTimestamp("01/" + data);}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ref;
	}
	
	/**
	 * Uses the current authenticated user's ID when there is one; only without authentication or a
	 * user ID does it fall back to the CODUSU field of the given JSON.
	 */
	protected BigDecimal GetCodusu(JsonObject adlMov) {
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		if (auth != null && auth.getUserID() != null) return auth.getUserID();
		return JsonUtils.getBigDecimal(adlMov, "CODUSU");
	}
	
	protected void SetBasicInfo() throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal auditID = null;
		boolean excludeID = false;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			String tabela = "";
			// AuditoriaTFPAGE gets no generated ID: no table is looked up and no ID property is
			// set for it.
			if (this.ENTITY.equals("AuditoriaTFPAGE")) {
				excludeID = true;
			}
			if (!excludeID) {
				if (this.ENTITY.equals("AuditoriaTFPFOL")) tabela = "AUDITTFPFOL";
				else if (this.ENTITY.equals("AuditoriaTFPBAS")) tabela = "AUDITTFPBAS";
				else if (this.ENTITY.equals("AuditoriaTFPMOV")) tabela = "AUDITTFPMOV";
				else if (this.ENTITY.equals("AuditoriaTFPACU")) tabela = "AUDITTFPACU";
				else throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01273", new Exception("Tabela de auditoria não encontrada."));
				
				// The next free value of the ID column in the chosen table, as computed by
				// FolhaUtils over the open session.
				auditID = FolhaUtils.getNextAvailableId(jdbc, tabela, "ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure in the try, including the unknown-table error raised above, is
			// registered again under PES_E01272 with the original message appended.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01272", new Exception("Erro ao gerar ID da auditoria:\n" + e.getMessage()));
		} finally {
			// The session is closed whether or not ID generation succeeded; the property writes
			// below need no connection.
			JdbcWrapper.closeSession(jdbc);
		}
		
		this.auditoria.setProperty("REFERENCIA", this.referencia);
		this.auditoria.setProperty("CODEMP", this.codemp);
		this.auditoria.setProperty("CODFUNC", this.codfunc);
		this.auditoria.setProperty("TIPFOLHA", this.tipFolha);
		// Only subclass constructors set codusu; the base constructor leaves it null.
		this.auditoria.setProperty("CODUSU", this.codusu);
		this.auditoria.setProperty("DHALTER", this.dhalter);
		if (!excludeID) this.auditoria.setProperty("ID", auditID);
	}
	
	protected DynamicVO GetDynamicVO() throws Exception {
		return (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance(this.ENTITY);
	}
}
