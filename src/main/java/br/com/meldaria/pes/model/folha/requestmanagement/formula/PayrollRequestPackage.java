/*
 * Holds one request to customize payroll formulas: the requesting company, package code, request
 * date, responsible person, status and local ID, plus an ordered list of formulas. The setters
 * check each value and register the error through SKError before throwing. toJson and fromJson
 * carry the package and every formula through one JSON object, with dates written as dd/MM/yyyy.
 * executeMeldariaSide inserts the package into TFPREQSANPKG, reads back its key and inserts each
 * formula under it, while executeClienteSide writes status and approval fields onto TFPREQPKG and
 * TFPREQFOR rows matched by local IDs. Both close any current JapeSession, open their own and
 * release everything in finally.
 */
package br.com.meldaria.pes.model.folha.requestmanagement.formula;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Request package for customizing payroll formulas, with its formulas. It is serialized to JSON by
 * toJson/fromJson and persisted either into the TFPREQSAN* tables (executeMeldariaSide) or as
 * status updates on the TFPREQ* tables (executeClienteSide).
 */
public class PayrollRequestPackage implements Serializable{
	private static final long serialVersionUID = 6105966216562883964L;
	
	/**
	 * Package status values. setStatus accepts any int, so nothing limits the field to these
	 * three.
	 */
	public static final int PENDENTE     = 0;
	public static final int EM_ATENDIMENTO   = 1;
	public static final int ATENDIDO     = 2;
	
	
	
	private long id;
	private String cnpj;
	private String nomeEmp;
	private long codPkg;
	private Date dtSolicit;
	private String responsavel;
	private int status;
	/**
	 * Used as the TFPREQPKG row ID in executeClienteSide and, with the CNPJ, to find the inserted
	 * row in executeMeldariaSide.
	 */
	private long localID;
	/**
	 * Keeps insertion order, which is the order used for JSON output and for the inserts and
	 * updates. The 20 is only an initial capacity.
	 */
	private ArrayList<PayrollRequestFormula> formulas = new ArrayList<PayrollRequestFormula>(20);
	
	public long getID() {
		return id;
	}
	/**
	 * Zero is accepted; only negative values are rejected with PES_E00416.
	 */
	public void setID(long id) {
		if(id<0)
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00416",new IllegalArgumentException("ID local não pode ser um número negativo"));
		
		this.id = id;
	}
	public String getCnpj() {
		return cnpj;
	}
	/**
	 * The null/empty check runs before the length check. A 10-character value fails with
	 * PES_E00418, and there is no upper length or digit check.
	 */
	public void setCnpj(String cnpj) {
		if(cnpj==null || cnpj.isEmpty())
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00417",new IllegalArgumentException("CNPJ/CPF da empresa solicitante deve ser informado"));
		if(cnpj.length()<11)
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00418",new IllegalArgumentException("Tamanho do CNPJ/CPF é inválido"));
		
		this.cnpj = cnpj;
	}
	public String getNomeEmp() {
		return nomeEmp;
	}
	public void setNomeEmp(String nomeEmp) {
		if(nomeEmp==null || nomeEmp.isEmpty())
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00419",new IllegalArgumentException("Nome da Empresa não pode estar vazio"));
		
		this.nomeEmp = nomeEmp;
	}
	public long getCodPkg() {
		return codPkg;
	}
	public void setCodPkg(long codPkg) {
		if(codPkg<0)
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00420",new IllegalArgumentException("Código do pacote de fórmulas não pode ser um número negativo"));
		this.codPkg = codPkg;
	}
	public Date getDtSolicit() {
		return dtSolicit;
	}
	public void setDtSolicit(Date dtSolicit) {
		if(dtSolicit==null)
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00421",new IllegalArgumentException("Data de Solicitação não pode ser nula"));
		this.dtSolicit = dtSolicit;
	}
	public String getResponsavel() {
		return responsavel;
	}
	/**
	 * fromJson assigns this field directly, so a package read from JSON can carry a null
	 * responsible that this setter would reject.
	 */
	public void setResponsavel(String responsavel) {
		if(responsavel==null || responsavel.isEmpty())
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00422",new IllegalArgumentException("Nome do responsável não pode estar vazio"));
		this.responsavel = responsavel;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public long getLocalID() {
		return localID;
	}
	public void setLocalID(long localID) {
		this.localID = localID;
	}
	
	public PayrollRequestFormula getFormula(int index) {
		return formulas.get(index);
	}
	/**
	 * Returns the internal list itself, so a caller's additions or removals change this package.
	 */
	public List<PayrollRequestFormula> getAllFormulas(){
		return formulas;
	}
	public void addFormula(PayrollRequestFormula prf) {
		formulas.add(prf);
	}
	
	public void removeFormula(PayrollRequestFormula prf) {
		formulas.remove(prf);
	}
	
	/**
	 * Index overload of removeFormula: an out-of-range index throws IndexOutOfBoundsException from
	 * the list.
	 */
	public void removeFormula(int index) {
		formulas.remove(index);
	}
	
	
	/**
	 * dtSolicit must be set, since it is formatted unconditionally. Only the day is kept, so after
	 * a round trip through fromJson the time of day becomes midnight in the default time zone.
	 */
	public JsonObject toJson() throws FolhaEncrypterException {
		JsonObject obj = new JsonObject();
		obj.addProperty("ID", id);
		obj.addProperty("CNPJ", cnpj);
		obj.addProperty("NOMEEMP", nomeEmp);
		obj.addProperty("CODPKG", codPkg);
		obj.addProperty("DTSOLICIT", new SimpleDateFormat("dd/MM/yyyy").format(dtSolicit));
		obj.addProperty("RESPONSAVEL", responsavel);
		obj.addProperty("STATUS", status);
		obj.addProperty("LOCALID", localID);
		
		JsonArray arr = new JsonArray();
		for(PayrollRequestFormula prf : formulas) {
			arr.add(prf.toJson());
		}
		obj.add("FORMULAS", arr);
		return obj;
	}
	
	/**
	 * Goes through the validating setters, so a negative ID or an empty CNPJ in the JSON throws
	 * the same registered errors. Every key except RESPONSAVEL is required, and a missing one
	 * fails when its primitive is read.
	 */
	public static PayrollRequestPackage fromJson(JsonObject obj) throws ParseException, FolhaEncrypterException {
		PayrollRequestPackage prp = new PayrollRequestPackage();
		prp.setID(obj.getAsJsonPrimitive("ID").getAsLong());
		prp.setCnpj(obj.getAsJsonPrimitive("CNPJ").getAsString());
		prp.setNomeEmp(obj.getAsJsonPrimitive("NOMEEMP").getAsString());
		prp.setCodPkg(obj.getAsJsonPrimitive("CODPKG").getAsLong());
		prp.setDtSolicit(new SimpleDateFormat("dd/MM/yyyy").parse(obj.getAsJsonPrimitive("DTSOLICIT").getAsString()));
		JsonElement resp = obj.get("RESPONSAVEL");
		if(resp!=null && !resp.isJsonNull())
			prp.responsavel = resp.getAsString();
		prp.setStatus(obj.getAsJsonPrimitive("STATUS").getAsInt());
		prp.setLocalID(obj.getAsJsonPrimitive("LOCALID").getAsLong());
		JsonArray arr = obj.getAsJsonArray("FORMULAS");
		// Formulas are added in array order, so their sequence from toJson is preserved.
		for(JsonElement e : arr) {
			prp.addFormula(PayrollRequestFormula.fromJson(e.getAsJsonObject()));
		}
		return prp;
	}
	
	/**
	 * Only ID, CNPJ, company name and the formulas are printed; date, status, responsible and
	 * local ID are omitted.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n-----PayrollRequestPackage----");
		sb.append("\nID: ");
		sb.append(id);
		sb.append("\nCNPJ: ");
		sb.append(cnpj);
		sb.append("\nNOMEEMP: ");
		sb.append(nomeEmp);
		sb.append("\n--------FORMULAS------------");
		for(PayrollRequestFormula prf : formulas) {
			sb.append('\n');
			sb.append(prf.toString());
		}
		sb.append("\n----------------------------");
		return sb.toString();
	}
	
	/**
	 * Representa o método chamado para persistir as informações de uma solicitação de personalização de fórmula no 
	 * ambiente Meldaria
	 */
	public void executeMeldariaSide() {
		
		NativeSql insert_package = null;
		NativeSql insert_formula = null;
		NativeSql key_sql = null;
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		
		try {
			// Closing the top-most handle of an existing session lets this method work in a
			// session it owns, which the finally block closes.
			if(JapeSession.hasCurrentSession())
				JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			insert_package = new NativeSql(jdbc);
			insert_package.appendSql("INSERT INTO TFPREQSANPKG VALUES(0,:CNPJ,:NOMEEMP,:CODPKG,:DTSOLICIT,:RESPONSAVEL,:STATUS,:LOCALID)");
			insert_package.setReuseStatements(true);
			
			// The lookup runs after the insert, so the new package row is among those it
			// considers.
			key_sql = new NativeSql(jdbc);
			// The package's key is taken to be the highest ID among the rows with this package's
			// CNPJ and LOCALID.
			key_sql.appendSql("SELECT MAX(ID) AS ID FROM TFPREQSANPKG WHERE CNPJ = :CNPJ AND LOCALID = :LOCALID");
			key_sql.setReuseStatements(true);
			key_sql.setNamedParameter("CNPJ", cnpj);
			key_sql.setNamedParameter("LOCALID", localID);
			
			insert_formula = new NativeSql(jdbc);
			insert_formula.appendSql("INSERT INTO TFPREQSANFOR (ID,REQPKG,LOCALID,LOCALREQPKG,CODFORM,PSEUDOCODFORM,DESCRFORM,FORMULA,INDICE,STATUS,JUSTREPROV,JUSTIFICA,APROVJUR,APROVTEC,ANEXOS,OLDFORMULA,OLDINDICE,DTREQ) ");
			insert_formula.appendSql("VALUES(0,:REQPKG, :LOCALID, :LOCALREQPKG, :CODFORM, :PSEUDOCODFORM, :DESCRFORM, :FORMULA, :INDICE, :STATUS, :JUSTREPROV, :JUSTIFICA, :APROVJUR, :APROVTEC, :ANEXOS, :OLDFORMULA, :OLDINDICE, :DTREQ)");
			insert_formula.setReuseStatements(true);
			
			
			insert_package.setNamedParameter("NOMEEMP", nomeEmp);
			insert_package.setNamedParameter("CNPJ", cnpj);
			insert_package.setNamedParameter("CODPKG", codPkg);
			
			// A default-constructed package can still have a null date, which becomes the current
			// time here; toJson has no such fallback.
			insert_package.setNamedParameter("DTSOLICIT", new Timestamp((dtSolicit!=null?dtSolicit:new Date()).getTime()));			
			insert_package.setNamedParameter("RESPONSAVEL", responsavel);
			insert_package.setNamedParameter("STATUS", status);
			insert_package.setNamedParameter("LOCALID", localID);
			
			// A failed package insert stops before any formula is written.
			if(!insert_package.executeUpdate())
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00423",new IllegalStateException("Falha ao persistr solicitação de personalização de fórmula"));

			
			// An aggregate query returns a row even when nothing matches, and getLong then reads
			// SQL NULL as 0.
			rs = key_sql.executeQuery();
			if(rs.next()) {
				long key = rs.getLong("ID");
				
				for(PayrollRequestFormula formula : formulas) {
					
					// The statement is reused, so every parameter is set again on each pass;
					// REQPKG ties each formula row to the package key just read.
					insert_formula.setNamedParameter("REQPKG", key);
					insert_formula.setNamedParameter("LOCALID", formula.getLocalID());
					insert_formula.setNamedParameter("LOCALREQPKG", formula.getLocalReqPkg());
					
					insert_formula.setNamedParameter("CODFORM", formula.getCodform());
					insert_formula.setNamedParameter("PSEUDOCODFORM", formula.getPseudoCodForm());
					insert_formula.setNamedParameter("DESCRFORM", formula.getDescrform());
					
					insert_formula.setNamedParameter("FORMULA", formula.getFormula());
					insert_formula.setNamedParameter("INDICE", formula.getIndice());
					insert_formula.setNamedParameter("STATUS", formula.getStatus());
					insert_formula.setNamedParameter("JUSTREPROV", formula.getJustreprov());
					insert_formula.setNamedParameter("JUSTIFICA", formula.getJustifica());
					insert_formula.setNamedParameter("APROVJUR", formula.getAprovJur());
					insert_formula.setNamedParameter("APROVTEC", formula.getAprovTec());
					insert_formula.setNamedParameter("OLDFORMULA", formula.getOldFormula());
					insert_formula.setNamedParameter("OLDINDICE", formula.getOldIndice());
					insert_formula.setNamedParameter("DTREQ", formula.getDtReq());
					// The attachments are written with Java object serialization into the ANEXOS
					// bytes. A non-serializable value throws here and ends in the catch below.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
					ObjectOutput out = null;
					out = new ObjectOutputStream(bos);   
					out.writeObject(formula.getAnexos());
					out.flush();
					insert_formula.setNamedParameter("ANEXOS", bos.toByteArray());
					// One failed formula insert stops the loop, and the formulas after it are not
					// written.
					if(!insert_formula.executeUpdate())
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00425",new IllegalStateException("Falha ao persistir fórmulas no pacote de requisição"));
					
				}

			}
			else
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00424",new IllegalStateException("Falha ao recuperar chave de pacote recém inserido."));
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally {
			// Runs on both success and failure, releasing in this order: session handle, wrapper
			// session, the three statements, then the result set.
			if(hnd!=null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			if(jdbc!=null) {
				jdbc.closeSession();
				jdbc = null;
			}
			if(insert_package!=null) {
				NativeSql.releaseResources(insert_package);
				insert_package = null;
			}
			if(key_sql!=null) {
				NativeSql.releaseResources(key_sql);
				key_sql = null;
			}
			if(insert_formula!=null) {
				NativeSql.releaseResources(insert_formula);
				insert_formula = null;
			}
			if(rs !=null) {
				
				try {
					rs.close();
				} catch (SQLException e) {
					System.out.println("Falha ao fechar ResultSet");
					e.printStackTrace();
				}
				
				rs = null;
			}
		}
	}
	
	/**
	 * Writes this package's status, and each formula's status, rejection justification and legal
	 * and technical approvals, onto rows whose ID equals the respective local ID. Nothing is
	 * inserted.
	 */
	public void executeClienteSide() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlPkg = null;
		NativeSql sqlFor = null;
		try {
			
			if(JapeSession.hasCurrentSession())
				JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
			
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sqlPkg = new NativeSql(jdbc);
			sqlPkg.appendSql("UPDATE TFPREQPKG SET STATUS = :STATUS WHERE ID = :LOCALID");
			sqlFor = new NativeSql(jdbc);
			sqlFor.setReuseStatements(true);
			sqlFor.appendSql("UPDATE TFPREQFOR SET STATUS = :STATUS, JUSTREPROV = :JUSTREPROV, APROVJUR = :APROVJUR, APROVTEC = :APROVTEC ");
			sqlFor.appendSql(" WHERE ID = :LOCALID");
			
			sqlPkg.setNamedParameter("STATUS", status);
			sqlPkg.setNamedParameter("LOCALID", localID);
			// If the package row is not updated, the method returns quietly without touching any
			// formula and without throwing.
			if(!sqlPkg.executeUpdate()) {
				System.out.println("[PayrollRequestPackage] Falha Ao Atualizar Status do Pacote");
				return;
			}
				
			for(PayrollRequestFormula prf : formulas) {
				sqlFor.setNamedParameter("STATUS", prf.getStatus());
				sqlFor.setNamedParameter("JUSTREPROV", prf.getJustreprov());
				sqlFor.setNamedParameter("APROVJUR", prf.getAprovJur());
				sqlFor.setNamedParameter("APROVTEC", prf.getAprovTec());
				sqlFor.setNamedParameter("LOCALID", prf.getLocalID());
				
				// The result of this update is not checked, so a formula with no matching row is
				// skipped and the loop continues.
				sqlFor.executeUpdate();
				
				switch(prf.getStatus()) {
				case PayrollRequestFormula.REPROVADO:
					
					break;
				
				}
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		finally {
			// Releases the handle, wrapper session and both statements whether the updates
			// succeeded, returned early or failed.
			if(hnd!=null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			if(jdbc!=null) {
				jdbc.closeSession();

				jdbc = null;
			}

			if(sqlPkg!=null) {
				NativeSql.releaseResources(sqlPkg);
				sqlPkg = null;

			}
			
			if(sqlFor!=null) {
				NativeSql.releaseResources(sqlFor);
				sqlFor = null;

			}
			
		}
		
		
	}

}
