package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.PortalRhMaisLoginSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.resource.spi.IllegalStateException;

public class PortalRhMaisSegurancaHelper {

	private JdbcWrapper jdbc;
	
	/** Marca das senhas guardadas em PBKDF2; as sem ela são SHA-256 de senha e sal, ainda aceitas no login. */
	private static final String PREFIXO_PBKDF2 = "PBKDF2$";
	private static final int ITERACOES_PBKDF2 = 600000;
	
	public PortalRhMaisSegurancaHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}
	
	/**
	 * Verifica se a senha informada pelo usuário é válida.
	 * 
	 * @param cpf CPF do usuário a ser verificado.
	 * @param senha Senha digitada pelo funcionário. 
	 * @return Verdadeiro caso os dados sejam válidos. Falso ao contrário.
	 */
	public boolean verificaLogin(String cpf, String senha) {
		boolean validado = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT SENHA FROM TFPLRH WHERE CPF = :CPF";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf.trim());
			rs = sql.executeQuery();
			if (rs.next()) {
				String senhaBD = rs.getString("SENHA");
				String hash = this.gerarHashSenha(cpf, senha, senhaBD);
				if (senhaBD != null && !senhaBD.equals("")) {
					validado = hash.equals(senhaBD);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return validado;
	}
	
	/**
	 * Verifica se o cliente possui algum pacote com o módulo portal RH. Caso possua, retorna Verdadeiro.
	 * 
	 * @return Verdadeiro caso possua o módulo. Falso caso ao contrário. Se houver exceção, ela será propagada.
	 * @throws Exception
	 */
	public boolean verificaProduto() throws Exception{
		boolean possuiProduto = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT DISTINCT(1) FROM TCSPSC WHERE CODPROD IN (30806,30807,30782) AND (SITPROD = 'A' OR SITPROD = 'B')";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			if(rs.next()) {
				possuiProduto = rs.getBigDecimal(1) != null;
			}
		} catch (Exception e) {
			throw e;
		}finally{
			if(rs != null){
				rs.close();
				rs = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return possuiProduto;
	}
	
	/**
	 * Verifica se o candidato com o CPF informado está em processo de admissão.
	 * 
	 * @param cpf CPF do candidato a ser verificado.
	 * @param jdbc Conexão usada na consulta.
	 * @return Verdadeiro caso encontre. Falso ao contrário. Se houver exceção, ela será propagada.
	 * @throws Exception
	 */
	public boolean ehAdmissao(String cpf, JdbcWrapper jdbc) throws Exception{
		String query = "" +
		"SELECT REQ.STATUS FROM TFPREQ REQ, TFPREQADM ADM" +
		" WHERE REQ.ORIGEMID = ADM.ID AND REQ.ORIGEMTIPO = 'A' AND ADM.CPF = :CPF";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			if(!rs.next()) return false;
			BigDecimal status = rs.getBigDecimal("STATUS");
			if(status == null) return false;
			if(!status.equals(BigDecimal.valueOf(-1))) return false;
			return true;
		} catch(Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch(Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Verifica se o funcionário com o CPF informado tem acesso ao Portal RH.
	 * 
	 * @param cpf CPF do funcionário a ser verificado.
	 * @return Objeto JSON com a sessão criada ou com a mensagem de erro.
	 */
	public static JsonObject loginMobile(String cpf){
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		String query = "SELECT 1 FROM TFPLRH WHERE CPF = :CPF";
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			if(rs.next()) {
				//TEM ACESSO AO PORTAL RH
				JsonObject sessao = PortalRhMaisLoginSPBean.SessaoPortalRH.addSession(cpf).toJson();
				result.add("sessao", sessao);
				result.addProperty("erro", false);
			} else {
				//NÃO TEM ACESSO AO PORTAL RH
				result.addProperty("errorMsg", "Seu usuário não tem acesso ao aplicativo. Contate o RH.");
				result.addProperty("erro", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Verifica se o usuário com o CPF informado tem acesso ao sistema atualiza sua senha.
	 * 
	 * @param cpf CPF do usuário a ter a senha alterada.
	 * @param senhaAntiga Senha antiga cadastrada.
	 * @param senhaNova Nova senha.
	 * @return Objeto JSON de retorno.
	 * @throws Exception 
	 */
	public JsonObject trocarSenha(String cpf, String senhaAntiga, String senhaNova) throws Exception {
		JsonObject result = FolhaReturnObject.createSuccessReturnObject();
		boolean atualizado = false;
		
		boolean verificaLogin = verificaLogin(cpf, senhaAntiga);
		if (verificaLogin) {
			atualizado = atualizarSenha(cpf, senhaNova);
			
			result.addProperty("loginValido", verificaLogin);
			result.addProperty("atualizado", atualizado);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00452", new Exception("Senha antiga #incorreta#!"));
		}
		
		return result;
	}
	
	/**
	 * Atualiza a senha do usuário com o CPF informado. A nova senha é um conjunto de letras e números aleatórios, gerados aleatoriamente pelo sistema.
	 * 
	 * @param cpf CPF com a senha a ser atualizada.
	 * @return Objeto JSON de retorno.
	 */
	public JsonObject recuperarSenha(String cpf){
		JsonObject result = FolhaReturnObject.createSuccessReturnObject();
		String novaSenha = UsuarioHelper.gerarStringAleatoria(8);
		result.addProperty("senhaSalva", atualizarSenha(cpf, novaSenha));
		result.addProperty("novaSenha", novaSenha);
		return result;
	}
	
	/**
	 * Gera um usuário e a senha e o cadastra no banco de dados. A senha é um conjunto de letras e números aleatórios, gerados aleatoriamente pelo sistema.
	 * 
	 * @param cpf CPF do usuário a ser criado.
	 * @param ehAdmissao Se verdadeiro, não verifica a situação do usuário (se será vaga ou funcionário).
	 * 
	 * @return A nova senha gerada.
	 * @throws Exception IllegalStateException se o fucionário não existe ou já é demitido, ou transferido.
	 * @throws Exception IllegalStateException se já existe usuário para este funcionário.
	 * @throws Exception Se houver outro tipo de exceção ao longo do processo, ela será propagada.
	 */
	public String criarNovoUsuario(String cpf, boolean ehAdmissao) throws Exception {
		
		UsuarioHelper helper = new UsuarioHelper(this.jdbc);
		cpf = cpf == null ? "" : cpf.trim();

		if(this.temAcessoAoPortalRH(cpf)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00832", new IllegalStateException("Já existe um usuário cadastrado no Portal RH com o CPF: *" + cpf + "*."));
		}
		
		if(!"".equals(cpf) && !"0".equals(cpf)) {
			//VERIFICAR SITUAÇÃO DO FUNCIONÁRIO
			if(!ehAdmissao && !helper.validaSituacaoFuncionario(cpf)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00830", new IllegalStateException("#Não é possível# criar um usuário para um funcionário demitido/transferido."));
			}
			StringBuilder senha = new StringBuilder();
			StringBuilder senhaSal = new StringBuilder();
			NativeSql sql = null;
			String query = "INSERT INTO TFPLRH(CPF, SENHA, SAL, ULTALTERACAO) VALUES (:CPF, :SENHA, :SAL, :ULTALTERACAO)";
			try {
				senha.append(UsuarioHelper.gerarStringAleatoria(8));
				senhaSal.append(senha);
				String sal = UsuarioHelper.gerarStringAleatoria(16);
				senhaSal.append(sal);
				String senhaHash = this.gerarHashPbkdf2(senhaSal.toString(), sal);
				
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("SENHA", senhaHash);
				sql.setNamedParameter("SAL", sal);
				sql.setNamedParameter("ULTALTERACAO", TimeUtils.getNow());
				
				sql.executeUpdate();
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if(sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
			
			return senha.toString();
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00831", new IllegalStateException("CPF inválido"));
		}
	}
	
	public void removerUsuarioExistente(String cpf) throws IllegalStateException {
		if (!validaUsuarioNovo(cpf)) {
			NativeSql sql = null;
			try {
				sql = new NativeSql(jdbc);
				String query = "DELETE FROM TFPLRH WHERE CPF = :CPF";
				sql.appendSql(query);
				sql.setNamedParameter("CPF", cpf);
				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00833", new IllegalStateException("Não existe usuário cadastrado no Portal RH com o CPF: " + cpf));
		}
	}
	
	/**
	 * Envia um e-mail ao usuário com a nova senha.
	 * 
	 * @param cpf CPF do usuário.
	 * @param senha Nova senha.
	 * @param host Endereço de acesso ao Portal RH.
	 * 
	 * @return Objeto JSON de retorno.
	 */
	public JsonObject enviarEmailCriacaoUsuario(String cpf, String senha, String host) throws Exception{
		String assunto = "Acesso do Portal RH";
		EmailHelper helper = new EmailHelper();
		String mensagemHTML = new StringBuilder()
		.append("<html>\n")
		.append("<body>\n")
		.append("<p>")
		.append("Você está recebendo este e-mail devido a uma solicitação de criação de novo usuário para acesso ao Portal RH. ")
		.append("</p>")
		.append("<br>")
		.append("<b>")
		.append("O usuário é seu CPF")
		.append("</b>")
		.append("</p>")
		.append("<br>")
		.append("<b>")
		.append("Sua nova senha é: <span style='color: red;'>")
		.append(senha)
		.append("</span></b>")
		.append("<br>")
		.append("<b>")
		.append("Para acessar o Portal RH <a href=\"")
		.append(host)
		.append("\">clique aqui</a>")
		.append("</span></b>")
		.append("<p>")
		.append("<br>")
		.append("<b>")
		.append("Este é um e-mail automático, favor não responder. ")
		.append("Em caso de dúvidas, contate o RH de sua empresa.")
		.append("</b>")
		.append("</p>\n")
		.append("</body>\n")
		.append("</html>")
		.toString();
		return helper.enviarEmail(cpf, senha, assunto, mensagemHTML);
	}
	
	/**
	 * Envia um e-mail ao novo usuário com a nova senha.
	 * 
	 * @param cpf CPF do usuário.
	 * @param senha Nova senha.
	 * @param host Endereço de acesso ao Portal RH.
	 * 
	 * @return Objeto JSON de retorno.
	 */
	public JsonObject enviarEmailCriacaoUsuarioNovato(String cpf, String senha, String host) throws Exception{
		String assunto = "Acesso do Portal RH";
		EmailHelper helper = new EmailHelper();
		String mensagemHTML = new StringBuilder()
		.append("<html>\n")
		.append("<body>\n")
		.append("<p>")
		.append("Você está recebendo este e-mail devido a uma solicitação de criação de novo usuário para acesso ao Portal RH. ")
		.append("</p>")
		.append("<br>")
		.append("<b>")
		.append("O usuário é seu CPF")
		.append("</b>")
		.append("<br>")
		.append("<b>")
		.append("Sua nova senha é: <span style='color: red;'>")
		.append(senha)
		.append("</span></b>")
		.append("<br>")
		.append("<b>")
		.append("Para acessar o Portal RH <a href=\"")
		.append(host)
		.append("\">clique aqui</a>")
		.append("</b>")
		.append("<p>")
		.append("<br>")
		.append("<b>")
		.append("Este é um e-mail automático, favor não responder. ")
		.append("Em caso de dúvidas, contate o RH de sua empresa.")
		.append("</b>")
		.append("</p>\n")
		.append("</body>\n")
		.append("</html>")
		.toString();
		return helper.enviarEmailNovato(cpf, senha, assunto, mensagemHTML);
	}
	
	
	public boolean temAcessoAoPortalRH(String cpf) {
		return !this.validaUsuarioNovo(cpf);
	}
	
	/**
	 * Retorna o CPF do funcionário.
	 * 
	 * @param codEmp CODEMP do funcionário.
	 * @param codFunc CODFUNC do funcionário.
	 * 
	 * @return CPF do funcionário. Se não houver funcionário com este CODEMP, CODFUNC, retorna null.
	 */
	public String getCpfByCodempCodfunc(BigDecimal codEmp, BigDecimal codFunc) throws Exception{
		String cpf = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CPF FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if(res.next()){
				cpf = res.getString("CPF");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally{
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null){
				res.close();
				res = null;
			}
		}
		return cpf;
	}
	
	/**
	 * Retorna o CPF do contato correspondente a conta de usuário com o nome informado.
	 * 
	 * @param nomeUsu Nome da conta de usuário.
	 * @return CPF correspondente com o nome informado. Se não houver correspondente, retorna nulo.
	 */
	public String getCpfByNomeUsu(String nomeUsu) {
		if(nomeUsu == null) {
			return null;
		}
		String cpf = null;
		String query = "SELECT CPF FROM TSIUSU WHERE UPPER(NOMEUSU) = :NOMEUSU";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NOMEUSU", nomeUsu.toUpperCase());
			
			rs = sql.executeQuery();
			if(rs.next()) {
				cpf = rs.getString("CPF");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				
				if (rs != null){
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
		return cpf;
	}
	
	/**
	 * Verifica se ainda não existe usuário do Portal RH com o CPF informado.
	 * 
	 * @param cpf do usuário.
	 * @return Verdadeiro caso seja um registro novo. Falso ao contrário.
	 */
	private boolean validaUsuarioNovo(String cpf) {
		boolean usuarioNaoExiste = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT CPF FROM TFPLRH WHERE CPF = :CPF";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			usuarioNaoExiste = !rs.next();
		} catch (Exception e) {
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
		return usuarioNaoExiste;
	}
	
	/**
	 * Gerar a senha criptografada.
	 * 
	 * @param cpf
	 * @param senha
	 * @param senhaGuardada Hash já guardado: se for SHA-256 (sem a marca PBKDF2), gera nesta forma para compará-lo; nulo gera em PBKDF2.
	 * @return senha criptografada.
	 */
	private String gerarHashSenha(String cpf, String senha, String senhaGuardada) throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT SAL FROM TFPLRH WHERE CPF = :CPF";
		StringBuilder senhaHash = new StringBuilder();
		StringBuilder sal = new StringBuilder();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			if (rs.next()) {
				String salString = rs.getString("SAL");
				if(salString == null || salString.equals("")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00371", new Exception("Ocorreu um erro ao buscar SAL do funcionário."));
				}
				sal.append(salString);
			}
			String senhaSal = senha + sal.toString();
			senhaHash.append(senhaGuardada == null || senhaGuardada.startsWith(PREFIXO_PBKDF2) ? this.gerarHashPbkdf2(senhaSal, sal.toString()) : this.gerarHash(senhaSal));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return senhaHash.toString();
	}
	
	/**
	 * Faz o Hash da senha passada em SHA-256, a forma das senhas guardadas antes do PBKDF2 (só para conferi-las). Hash gerado é do tipo HEXADECIMAL
	 * 
	 * @param frase Senha a ser criptografada.
	 * @return Senha criptografada.
	 * @throws NoSuchAlgorithmException 
	 */
	private String gerarHash(String frase) throws Exception{
		StringBuilder hash = new StringBuilder();
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-256");
		hash.append(new BigInteger(1, md.digest(frase.getBytes())).toString(16));
		return hash.toString();
	}
	
	/**
	 * Faz o Hash da senha passada em PBKDF2 (HMAC SHA-256) com o sal do usuário. Hash gerado é a marca PBKDF2 seguida do HEXADECIMAL
	 * 
	 * @param frase Senha a ser criptografada.
	 * @param sal Sal do usuário.
	 * @return Senha criptografada.
	 */
	private String gerarHashPbkdf2(String frase, String sal) throws Exception{
		PBEKeySpec spec = new PBEKeySpec(frase.toCharArray(), sal.getBytes(StandardCharsets.UTF_8), ITERACOES_PBKDF2, 256);
		return PREFIXO_PBKDF2 + new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()).toString(16);
	}
	
	private boolean atualizarSenha(String cpf, String senha){
		boolean senhaSalva = false;
		NativeSql sql = null;
		String query = "UPDATE TFPLRH SET SENHA = :SENHA, ULTALTERACAO = :ULTALTERACAO WHERE CPF = :CPF";
		try{
			String senhaHash = this.gerarHashSenha(cpf, senha, null);
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("SENHA", senhaHash);
			sql.setNamedParameter("ULTALTERACAO", TimeUtils.getNow());
			sql.setNamedParameter("CPF", cpf.trim());
			
			senhaSalva = sql.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return senhaSalva;
	}
	
	/**
	 * Verifica se existe funcionário ativo, porém não vinculado a outra empresa que não seja do tipo autonomo.
	 * 
	 * @param cpf do usuário.
	 * @return Verdadeiro caso seja somente autonomo. Falso ao contrário.
	 */
	public boolean verificaVinculo(String cpf, BigDecimal vinculo) {
		boolean ehSomenteAutonomo = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT VINCULO FROM TFPFUN WHERE SITUACAO NOT IN (0,8) AND CPF = :CPF";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf.trim());
			rs = sql.executeQuery();
			while (rs.next()) {
				ehSomenteAutonomo = BigDecimal.valueOf(90).compareTo(rs.getBigDecimal("VINCULO")) == 0;
				if(!ehSomenteAutonomo){
					break;
				}
			}
		} catch (Exception e) {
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
		return ehSomenteAutonomo;
	}
	
}
