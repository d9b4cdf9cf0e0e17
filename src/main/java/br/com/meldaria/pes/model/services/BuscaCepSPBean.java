/*
 * Session bean that looks up, registers and deletes CEP address records. Each method opens a Jape
 * session and a JDBC connection, reads the JSON request body and hands the work to a new
 * BuscaCepHelper. In finally it writes the JSON result and closes both resources through DBUtils.
 * Failures are caught and turned into an exception return object, and the container transaction is
 * marked rollback-only when a context is present. cadastraCep and excluiCep check the CEP the same
 * way and fill an Endereco from the same infosEndereco fields.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.BuscaCepHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class BuscaCepSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the helper's array of local records for a numeric cep under the key enderecos.
	 */
	public void getRegistrosLocaisPorCep(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject enderecos = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal cep = JsonUtils.getBigDecimal(requestBody, "cep");
			
			// A null cep fails here, before any helper is built, with a message asking for a CEP.
			if(cep == null) {
				throw new Exception("Informe um CEP para buscar endereços!");
			}
			
			BuscaCepHelper buscaCepHelper = new BuscaCepHelper();
			JsonArray registros = buscaCepHelper.getCepsLocais(jdbc, cep);
			
			enderecos= FolhaReturnObject.createSuccessReturnObject("enderecos", registros);

		} catch (Exception e) { 
			enderecos = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar endereços.", e);
			// context is inherited rather than declared here and may be null, hence the check
			// before marking the transaction rollback-only.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so both success and failure reply, and the resources
			// are closed afterwards whichever path was taken.
			ctx.setJsonResponse(enderecos);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Registers the address and answers with the request's own infosEndereco object, not with
	 * values read back from the database.
	 */
	public void cadastraCep(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		BigDecimal codUf = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject infosEndereco = JsonUtils.getJsonObject(requestBody, "infosEndereco");
			
			if(infosEndereco == null) {
				throw new Exception("Endereço não informado.");
			}
			
			String cep  = JsonUtils.getString(infosEndereco, "cep");
			
			// The CEP must be exactly 8 characters, all digits. For example, "01310100" passes,
			// "0131010" fails the length check and "01310-10" fails the digit check. A missing cep
			// throws from length() and takes the same error path.
			if(cep.length() != 8)
				throw new Exception("O tamanho do CEP é inválido.");
			
			if(!cep.matches("[0-9]+"))
				throw new Exception("O CEP deve conter apenas números.");
			
			Endereco endereco = new Endereco();
			endereco.setCep(cep);
			endereco.setCodEnd(JsonUtils.getBigDecimal(infosEndereco, "codEnd"));
			endereco.setCodBairro(JsonUtils.getBigDecimal(infosEndereco, "codBairro"));
			endereco.setCodCid(JsonUtils.getBigDecimal(infosEndereco, "codCid"));
			endereco.setIntervalo(JsonUtils.getString(infosEndereco, "intervalo"));
			 
			BuscaCepHelper buscaCepHelper = new BuscaCepHelper();
			buscaCepHelper.cadastraCep(jdbc, endereco);
			codUf = buscaCepHelper.getUfEndereco(jdbc, endereco);
			endereco.setCodUf(codUf);
			
			result = FolhaReturnObject.createSuccessReturnObject("endereco", infosEndereco);

		} catch (Exception e) { 
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cadastrar endereço.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Deletes the address described by infosEndereco after the same CEP checks as cadastraCep. On
	 * success the response is the empty JsonObject created at the start.
	 */
	public void excluiCep(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject infosEndereco = JsonUtils.getJsonObject(requestBody, "infosEndereco");
			
			if(infosEndereco == null) {
				throw new Exception("Endereço não informado.");
			}
			
			String cep  = JsonUtils.getString(infosEndereco, "cep");
			
			if(cep.length() != 8)
				throw new Exception("O tamanho do CEP é inválido.");
			
			if(!cep.matches("[0-9]+"))
				throw new Exception("CEP deve conter apenas números.");
			
			Endereco endereco = new Endereco();
			endereco.setCep(cep);
			endereco.setCodEnd(JsonUtils.getBigDecimal(infosEndereco, "codEnd"));
			endereco.setCodBairro(JsonUtils.getBigDecimal(infosEndereco, "codBairro"));
			endereco.setCodCid(JsonUtils.getBigDecimal(infosEndereco, "codCid"));
			endereco.setIntervalo(JsonUtils.getString(infosEndereco, "intervalo"));

			BuscaCepHelper buscaCepHelper = new BuscaCepHelper();
			// No success object is built here, so result keeps its empty initial value.
			buscaCepHelper.excluiCep(jdbc, endereco);
			
		} catch (Exception e) { 
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cadastrar endereço.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
	
	/**
	 * Plain carrier for address fields passed to BuscaCepHelper. Its fields are package-private
	 * and are set here through setters, with codUf filled after registration.
	 */
	public static class Endereco {
		String cep;
		BigDecimal codEnd;
		BigDecimal codBairro;
		BigDecimal codCid;
		BigDecimal codUf;
		String intervalo;
		
		public String getCep() {
			return cep;
		}
		public void setCep(String cep) {
			this.cep = cep;
		}
		
		public BigDecimal getCodEnd() {
			return codEnd;
		}
		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}
		
		public BigDecimal getCodBairro() {
			return codBairro;
		}
		public void setCodBairro(BigDecimal codBairro) {
			this.codBairro = codBairro;
		}
		
		public BigDecimal getCodCid() {
			return codCid;
		}
		public void setCodCid(BigDecimal codCid) {
			this.codCid = codCid;
		}
		
		public BigDecimal getCodUf() {
			return codUf;
		}
		public void setCodUf(BigDecimal codUf) {
			this.codUf = codUf;
		}
		
		public String getIntervalo() {
			return intervalo;
		}
		public void setIntervalo(String intervalo) {
			this.intervalo = intervalo;
		}
	}
}
