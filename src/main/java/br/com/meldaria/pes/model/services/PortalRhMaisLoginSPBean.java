/*
 * Web service calls of the HR portal's sign-in. Each public method takes what it needs from the
 * JSON request body and writes one JSON answer, and the methods with a try block turn any caught
 * exception into an error answer. Sign-in checks the CPF and password through
 * PortalRhMaisSegurancaHelper and then opens a SessaoPortalRH. Later calls must carry that
 * session's usuario and token in a "sessao" object, which SessaoPortalRH checks and renews against
 * the TFPLRHSES table. A client that sends the password encrypted must first fetch the key from
 * getPublicKey.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.ponto.CalculoPontoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.ejb.SessionBean;

/**
 * Sign-in of the HR portal and its app. The portal's users are the CPFs of TFPLRH (salted PBKDF2
 * passwords, older ones salted SHA-256, see PortalRhMaisSegurancaHelper); a sign-in opens a
 * SessaoPortalRH whose token the portal's services check on every request. The product checks
 * answer from the licence service.
 */
public class PortalRhMaisLoginSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /** Product codes of the HR portal packages (TCSPSC.CODPROD). */
    private static final String[] PRODUTOS_PORTAL = { "30806", SASUtil.MELDARIA_RH_APP_W, "30782" };

    /** Key pair whose public half the client may use to send the password encrypted. */
    private static KeyPair chaves;

    /**
     * Signs in with "usuario" (a CPF, trimmed) and "senha", with the checks in this order: both
     * are given, the password matches, and the CPF has at least one active employment or is an
     * admission. Because of that last rule, an admission may enter with an empty funcionarios
     * list. The session row is written only after every check passes. The answer carries the
     * session JSON (with the plain token), the employments and the ehAdmissao flag.
     */
    public void login(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject request = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(request, "usuario");
            // The password is decrypted here when the request marks it as encrypted, so the empty
            // check below applies to the plain password.
            String senha = senhaDoPedido(request);
            if (cpf == null || cpf.trim().isEmpty() || senha == null || senha.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00450", new Exception("Usuário e senha devem ser informados."));
            }
            cpf = cpf.trim();

            // Opens the JapeSession first, then the JDBC session with the payroll session setup;
            // the finally block closes them in reverse order.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            if (!helper.verificaLogin(cpf, senha)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00451", new Exception("Usuário ou senha #inválidos#."));
            }

            boolean ehAdmissao = helper.ehAdmissao(cpf, jdbc);
            JsonArray vinculos = getVinculos(jdbc, cpf);
            if (vinculos.size() == 0 && !ehAdmissao) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00830", new Exception("#Não há# vínculo ativo para este usuário. Contate o RH."));
            }

            result = FolhaReturnObject.createSuccessReturnObject();
            // addSession writes the session row through its own database session, not through
            // jdbc.
            result.add("sessao", SessaoPortalRH.addSession(cpf).toJson());
            result.add("funcionarios", vinculos);
            result.addProperty("ehAdmissao", ehAdmissao);
        } catch (Exception e) {
            // Any failure, including the PES_E errors registered above, is turned into an error
            // answer built from this message and the exception.
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# entrar no Portal RH.", e);
        } finally {
            // The answer is written even on failure. closeSession and close still run when the
            // failure came before the sessions were opened, and then receive null.
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs the daily time-clock calculation of the signed-in employee for the days of the current
     * assessment period that have adjustments or no closing yet.
     */
    public void realizaCalcPontoPendenteFuncNaApuracao(ServiceContext ctx) throws Exception {
        JsonObject result = null;
        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = sessaoDoPedido(request);
            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");
            // Checks the session, which also renews its last access. It then checks that
            // codEmp/codFunc is one of the user's employments or someone the user leads. A missing
            // codEmp or codFunc fails as an invalid request.
            SessaoPortalRH.isRequestValid(JsonUtils.getString(sessao, "usuario"), JsonUtils.getString(sessao, "token"), codEmp, codFunc);

            // Without "referencia", the period containing the current instant is used.
            Timestamp referencia = JsonUtils.getTimestamp(request, "referencia");
            if (referencia == null) {
                referencia = TimeUtils.getNow();
            }
            Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, codFunc, referencia, Boolean.TRUE);
            Timestamp inicio = periodo.get("DATINI");
            Timestamp fim = periodo.get("DATFIM");

            // The helpers take a list of employees in CODEMP/CODFUNC JSON form; here it holds only
            // the employee checked above, so no other employee is calculated.
            JsonArray funcionarios = new JsonArray();
            JsonObject func = new JsonObject();
            func.addProperty("CODEMP", codEmp);
            func.addProperty("CODFUNC", codFunc);
            funcionarios.add(func);

            // Days are keyed by employee, starting with the days that have adjustments in the
            // period. getFuncsPonto takes that map and returns the one used from here on.
            Map<FuncionarioPK, Set<Timestamp>> dias = CalculoPontoHelper.getAjustesPorFuncionario(inicio, fim, funcionarios);
            dias = CalculoPontoHelper.getFuncsPonto(dias, inicio, fim, funcionarios);
            // Calculation errors and occurrence errors are gathered in one list and sent inside a
            // success answer, so such errors do not turn the answer into an error.
            List<JsonObject> erros = CalculoPontoHelper.realizarCalculosPendentes(dias);
            erros.addAll(CalculoPontoHelper.calcularOcorrencias(inicio, fim, dias));

            JsonArray errosJson = new JsonArray();
            int qtdDias = 0;
            // diasCalculados sums the day sets of every key; an employee with days 3, 10 and 17 of
            // the period gives 3.
            for (Set<Timestamp> d : dias.values()) {
                qtdDias += d.size();
            }
            for (JsonObject erro : erros) {
                errosJson.add(erro);
            }
            result = FolhaReturnObject.createSuccessReturnObject("erros", errosJson);
            result.addProperty("diasCalculados", qtdDias);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# calcular o ponto pendente.", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Changes the password of the session's CPF. Only the session is checked, since no employee is
     * named. An empty old password passes this check and reaches trocarSenha, while a new password
     * that is blank after trimming is refused. The answer is exactly what trocarSenha returns.
     */
    public void alterarSenha(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = sessaoDoPedido(request);
            String cpf = JsonUtils.getString(sessao, "usuario");
            SessaoPortalRH.isSessionValid(cpf, JsonUtils.getString(sessao, "token"));

            String senhaAntiga = JsonUtils.getString(request, "senhaAntiga");
            String senhaNova = JsonUtils.getString(request, "senhaNova");
            if (senhaAntiga == null || senhaNova == null || senhaNova.trim().isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00452", new Exception("Senha antiga e nova senha devem ser informadas."));
            }

            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            result = new PortalRhMaisSegurancaHelper(jdbc).trocarSenha(cpf, senhaAntiga, senhaNova);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# alterar a senha.", e);
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /** The public key (X.509, Base64) with which the client may encrypt the password it sends. */
    public void getPublicKey(ServiceContext ctx) {
        JsonObject result = null;
        try {
            result = FolhaReturnObject.createSuccessReturnObject();
            // The key pair is made on the first call and kept in a static field for as long as
            // this JVM runs. After a restart a new pair exists, and a password encrypted with an
            // earlier public key no longer decrypts to the password.
            result.addProperty("publicKey", Base64.getEncoder().encodeToString(getChaves().getPublic().getEncoded()));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# obter a chave pública.", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /** Sets a new random password for the CPF and mails it to the employee's address. */
    public void recuperarSenha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            // No session is needed here: the CPF alone starts the recovery.
            String cpf = JsonUtils.getString(ctx.getJsonRequestBody(), "usuario");
            if (cpf == null || cpf.trim().isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00831", new Exception("CPF inválido"));
            }
            cpf = cpf.trim();

            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            // Both checks come before helper.recuperarSenha, so a CPF that fails either one never
            // reaches it.
            if (!helper.temAcessoAoPortalRH(cpf)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00833", new Exception("Não existe usuário cadastrado no Portal RH com o CPF: " + cpf));
            }
            String destinatario = EmailHelper.getEmailDestinatario(cpf);
            if (destinatario == null || destinatario.isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00834", new Exception("#Não há# e-mail cadastrado para este usuário. Contate o RH."));
            }

            // The helper's answer carries the new password in "novaSenha" and whether it was
            // stored in "senhaSalva". Only the flag goes back to the client; the password goes
            // only into the e-mail.
            JsonObject nova = helper.recuperarSenha(cpf);
            String senha = JsonUtils.getString(nova, "novaSenha");
            String mensagemHTML = "<html>\n<body>\n<p>Você está recebendo este e-mail devido a uma solicitação de recuperação de senha do Portal RH.</p>"
                    + "<br><b>Sua nova senha é: <span style='color: red;'>" + senha + "</span></b>"
                    + "<p><br><b>Este é um e-mail automático, favor não responder. Em caso de dúvidas, contate o RH de sua empresa.</b></p>\n</body>\n</html>";
            // If sending throws, the error answer is returned, though helper.recuperarSenha has
            // already run.
            new EmailHelper().enviarEmail(cpf, senha, "Recuperação de senha do Portal RH", mensagemHTML);

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("senhaSalva", JsonUtils.getBoolean(nova, "senhaSalva"));
            // The answer names the address the e-mail was sent to.
            result.addProperty("email", destinatario);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar a senha.", e);
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Ends the session named in "sessao" without first checking its expiry. Deleting a token that
     * has no row still gives a success answer.
     */
    public void logout(ServiceContext ctx) throws Exception {
        JsonObject result = null;
        try {
            JsonObject sessao = sessaoDoPedido(ctx.getJsonRequestBody());
            SessaoPortalRH.removeSession(JsonUtils.getString(sessao, "usuario"), JsonUtils.getString(sessao, "token"));
            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# sair do Portal RH.", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /** Sign-in of the app: the platform's signed-in user, through the CPF of its contact. */
    public void loginMobile(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            // No request body is read: the user comes from the platform's current authentication,
            // and when there is none the helper is asked with a null name.
            AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            String cpf = new PortalRhMaisSegurancaHelper(jdbc).getCpfByNomeUsu(auth == null ? null : auth.getName());
            // A blank or missing CPF stops here, before any session is made.
            if (cpf == null || cpf.trim().isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00835", new Exception("Seu usuário não tem CPF cadastrado. Contate o RH."));
            }
            // The whole answer comes from the helper's static loginMobile.
            result = PortalRhMaisSegurancaHelper.loginMobile(cpf.trim());
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# entrar no aplicativo.", e);
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /** Licence check of the app. */
    public void verificarProdutoApp(ServiceContext ctx) throws Exception {
        // True when either of the two app product codes is licensed. Unlike the methods with a try
        // block, an exception here leaves the method without writing an answer.
        JsonObject result = FolhaReturnObject.createSuccessReturnObject();
        result.addProperty("possuiProduto", licenciado(SASUtil.MELDARIA_RH_APP_W, SASUtil.JIVA_RH_APP_W));
        ctx.setJsonResponse(result);
    }

    /** Licence check of the portal: a portal package in TCSPSC that the licence service confirms. */
    public void verificaProdutoPortalRH(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // Both sources must agree; because of &&, the licence service is not asked when the
            // TCSPSC check is false.
            boolean possui = new PortalRhMaisSegurancaHelper(jdbc).verificaProduto() && licenciado(PRODUTOS_PORTAL);
            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("possuiProduto", possui);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar o produto Portal RH.", e);
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /** Trial of the app: granted only by the licence service. */
    public void degustacaoApp(ServiceContext ctx) throws Exception {
        JsonObject result = FolhaReturnObject.createSuccessReturnObject();
        // The flag is whatever temOpcional says for the app code; nothing is read from the
        // database.
        result.addProperty("degustacao", SASUtil.temOpcional(SASUtil.MELDARIA_RH_APP_W));
        ctx.setJsonResponse(result);
    }

    /**
     * Returns true as soon as any given code is a key of the licensed-products map, and false when
     * no codes are given. Only the map's keys are looked at, and the map is requested again on
     * each call.
     */
    private static boolean licenciado(String... produtos) {
        Map<String, Object> licencas = SASComm.getLicensedProducts();
        for (String produto : produtos) {
            if (licencas.containsKey(produto)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the request's "sessao" object. When it is absent or JSON null, this throws
     * PES_E00528, the same invalid-session error SessaoPortalRH raises. A "sessao" that is not an
     * object makes Gson throw a ClassCastException, which the callers also turn into their error
     * answer.
     */
    private static JsonObject sessaoDoPedido(JsonObject request) throws Exception {
        if (request.get("sessao") == null || request.get("sessao").isJsonNull()) {
            throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00528", new PortalRHSessaoInvalidaException("Sessão inválida!"));
        }
        return request.getAsJsonObject("sessao");
    }

    /** The password: plain in "senha", or RSA-encrypted with getPublicKey's key when "criptografada" is true. */
    private static String senhaDoPedido(JsonObject request) throws Exception {
        String senha = JsonUtils.getString(request, "senha");
        // "criptografada" is read only when present, so a request without it is treated as plain.
        // A null senha is returned as it is and fails login's empty check.
        if (senha != null && request.has("criptografada") && JsonUtils.getBoolean(request, "criptografada")) {
            // Uses PKCS#1 v1.5 padding with the 2048-bit key. The client sends the Base64 of a
            // 256-byte ciphertext, and the plain password can be at most 245 bytes in UTF-8.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getChaves().getPrivate());
            // Bad Base64, or a ciphertext made with another key, throws here, and login turns that
            // into its error answer.
            senha = new String(cipher.doFinal(Base64.getDecoder().decode(senha)), StandardCharsets.UTF_8);
        }
        return senha;
    }

    /**
     * Synchronized, so two first calls at the same moment still make one pair; every later call
     * returns that same pair.
     */
    private static synchronized KeyPair getChaves() throws Exception {
        if (chaves == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            chaves = generator.generateKeyPair();
        }
        return chaves;
    }

    /** The active employments (TFPFUN, SITUACAO 1) of the CPF, with their company names. */
    private static JsonArray getVinculos(JdbcWrapper jdbc, String cpf) throws Exception {
        JsonArray vinculos = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            // Only SITUACAO 1 rows count, sorted by company and then employee code. With no rows,
            // the result is an empty array.
            sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CPF = :CPF AND FUN.SITUACAO = 1 ORDER BY FUN.CODEMP, FUN.CODFUNC");
            sql.setNamedParameter("CPF", cpf);
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject v = new JsonObject();
                v.addProperty("codEmp", rs.getBigDecimal("CODEMP"));
                v.addProperty("codFunc", rs.getBigDecimal("CODFUNC"));
                // nomeFunc holds the employee row's NOMEFUNC.
                v.addProperty("nomeFunc", rs.getString("NOMEFUNC"));
                vinculos.add(v);
            }
        } finally {
            // The result set and statement are released even when the query fails. The JDBC
            // session stays open, because the caller owns it and closes it.
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sql);
        }
        return vinculos;
    }

    /**
     * A signed-in portal session: the user's CPF and a random token. Sessions are kept in TFPLRHSES
     * (the token's SHA-256 hash), so they hold across the server's calls; a session unused for
     * MINUTOS_EXPIRACAO minutes has expired.
     */
    public static class SessaoPortalRH {

        /**
         * The number of minutes without use after which isSessionValid treats a session as
         * expired; toJson also sends it to the client.
         */
        public static final int MINUTOS_EXPIRACAO = 60;

        private static final SecureRandom RANDOM = new SecureRandom();

        private final String usuario;
        private final String token;
        /**
         * Creation time, sent to the client by toJson as epoch milliseconds.
         */
        private final Timestamp dhCriacao;

        /**
         * Instances are made only by addSession, and only to hand the plain token to the client;
         * the checks below work on the table, not on instances.
         */
        private SessaoPortalRH(String usuario, String token, Timestamp dhCriacao) {
            this.usuario = usuario;
            this.token = token;
            this.dhCriacao = dhCriacao;
        }

        /** Opens a new session for the CPF. */
        public static SessaoPortalRH addSession(String cpf) throws Exception {
            // Turns 32 random bytes into unsigned hex of up to 64 characters. BigInteger drops
            // leading zeros, so the token is shorter when they occur: a first byte of 0x0A gives
            // 63.
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            String token = new BigInteger(1, bytes).toString(16);
            Timestamp agora = TimeUtils.getNow();
            // Only the token's hash is stored, so the plain token exists only in the answer. The
            // query names :DH twice and is given one DH value, so creation and last access start
            // equal.
            executa("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:TOKEN, :CPF, :DH, :DH)",
                    "TOKEN", hash(token), "CPF", cpf.trim(), "DH", agora);
            // The CPF is trimmed here too, so removeSession and isSessionValid, which also trim,
            // match the stored row.
            return new SessaoPortalRH(cpf.trim(), token, agora);
        }

        /** Ends the session of the token (nothing happens when it is not open). */
        public static void removeSession(String usuario, String token) throws Exception {
            if (usuario == null || token == null) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00528", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            // Matches on both the token hash and the CPF, so a token presented with another CPF
            // deletes nothing.
            executa("DELETE FROM TFPLRHSES WHERE TOKEN = :TOKEN AND CPF = :CPF", "TOKEN", hash(token), "CPF", usuario.trim());
        }

        /**
         * True when the token is an open session of the user; otherwise throws: invalid when there
         * is no such session, expired when it was unused too long (it is then removed). A valid
         * check renews the session.
         */
        public static boolean isSessionValid(String usuario, String token) throws PortalRHSessaoInvalidaException, PortalRHSessaoExpiradaException {
            // A blank CPF or empty token is refused before any query runs.
            if (usuario == null || token == null || usuario.trim().isEmpty() || token.isEmpty()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00528", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            Timestamp ultimoAcesso;
            try {
                // Looks up the hash and CPF together, so another user's token finds no row.
                ultimoAcesso = (Timestamp) consulta("SELECT DHULTACESSO FROM TFPLRHSES WHERE TOKEN = :TOKEN AND CPF = :CPF",
                        "TOKEN", hash(token), "CPF", usuario.trim());
            } catch (Exception e) {
                // A failing lookup is reported as an invalid session, with the database error as
                // its cause.
                throw (PortalRHSessaoInvalidaException) new PortalRHSessaoInvalidaException("Sessão inválida!").initCause(e);
            }
            if (ultimoAcesso == null) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00528", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            Timestamp agora = TimeUtils.getNow();
            try {
                // Sliding expiry of 60 × 60000 = 3,600,000 ms since the last access. A session
                // last used at 10:00:00 still passes at 11:00:00 and fails at 11:00:01, because
                // the test is strictly greater.
                if (agora.getTime() - ultimoAcesso.getTime() > MINUTOS_EXPIRACAO * 60000L) {
                    // The expired row is deleted before throwing, so a retry with the same token
                    // gets the invalid-session error instead of the expired one.
                    executa("DELETE FROM TFPLRHSES WHERE TOKEN = :TOKEN", "TOKEN", hash(token));
                    throw (PortalRHSessaoExpiradaException) SKError.registry(TSLevel.ERROR, "PES_E00529", new PortalRHSessaoExpiradaException("Sessão expirada! Entre novamente."));
                }
                // Each valid check moves the last access to now, which restarts the 60 minutes.
                executa("UPDATE TFPLRHSES SET DHULTACESSO = :DH WHERE TOKEN = :TOKEN", "DH", agora, "TOKEN", hash(token));
            } catch (PortalRHSessaoExpiradaException e) {
                throw e;
            } catch (Exception e) {
                throw (PortalRHSessaoInvalidaException) new PortalRHSessaoInvalidaException("Sessão inválida!").initCause(e);
            }
            return true;
        }

        /**
         * isSessionValid, and the employee of the request (codEmp, codFunc) is one of the user's own
         * employments or an employee the user leads (TCSRUS); otherwise the request is invalid.
         */
        public static boolean isRequestValid(String usuario, String token, BigDecimal codEmp, BigDecimal codFunc)
                throws PortalRHSessaoInvalidaException, PortalRHSessaoExpiradaException, PortalRHRequisicaoInvalidaException {
            // The session check and its renewal come first, so an expired session is reported as
            // expired, not as an invalid request.
            isSessionValid(usuario, token);
            Object permitido = null;
            // Without both codes no query runs, and the request is refused below.
            if (codEmp != null && codFunc != null) {
                try {
                    // The first branch matches when the employee row itself has the user's CPF.
                    // The second matches a TCSRUS link with VINCULO 'S' whose CODUSU user is an
                    // employee with that CPF and whose CODUSUREL user is the requested employee.
                    // Either branch yields a row holding 1.
                    permitido = consulta("SELECT 1 FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CPF = :CPF"
                            + " UNION SELECT 1 FROM TCSRUS RUS"
                            + " INNER JOIN TSIUSU LID ON LID.CODUSU = RUS.CODUSU"
                            + " INNER JOIN TFPFUN FLID ON FLID.CODEMP = LID.CODEMP AND FLID.CODFUNC = LID.CODFUNC"
                            + " INNER JOIN TSIUSU LDO ON LDO.CODUSU = RUS.CODUSUREL"
                            + " WHERE RUS.VINCULO = 'S' AND FLID.CPF = :CPF AND LDO.CODEMP = :CODEMP AND LDO.CODFUNC = :CODFUNC",
                            "CODEMP", codEmp, "CODFUNC", codFunc, "CPF", usuario.trim());
                } catch (Exception e) {
                    // A failing query is reported as an invalid request, with the database error
                    // as its cause.
                    throw (PortalRHRequisicaoInvalidaException) new PortalRHRequisicaoInvalidaException("Requisição inválida!").initCause(e);
                }
            }
            if (permitido == null) {
                throw (PortalRHRequisicaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00530", new PortalRHRequisicaoInvalidaException("Requisição inválida!"));
            }
            return true;
        }

        /**
         * The client's copy of the session: the plain token, which is stored nowhere else, the
         * creation time as epoch milliseconds and the expiry in minutes. The client must send
         * usuario and token back in "sessao".
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("usuario", usuario);
            json.addProperty("token", token);
            json.addProperty("dhCriacao", dhCriacao.getTime());
            json.addProperty("minutosExpiracao", MINUTOS_EXPIRACAO);
            return json;
        }

        /**
         * SHA-256 of the token's UTF-8 bytes as unsigned hex without leading zeros. Every store
         * and lookup goes through it, so a token always maps to the same stored key.
         */
        private static String hash(String token) throws Exception {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return new BigInteger(1, md.digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        }

        /** The first column of the first row of the query, or null. */
        private static Object consulta(String query, Object... params) throws Exception {
            return roda(query, true, params);
        }

        /**
         * Runs an INSERT, UPDATE or DELETE through roda. The row count is not returned, so
         * matching no row is not an error.
         */
        private static void executa(String query, Object... params) throws Exception {
            roda(query, false, params);
        }

        /**
         * Each call opens and closes its own JapeSession and JDBC session, so SessaoPortalRH's
         * statements never use a caller's open connection. params alternate name and value. An odd
         * count throws ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
         */
        private static Object roda(String query, boolean consulta, Object... params) throws Exception {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            NativeSql sql = null;
            ResultSet rs = null;
            try {
                hnd = JapeSession.open();
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();
                sql = new NativeSql(jdbc);
                sql.appendSql(query);
                Map<String, Object> valores = new HashMap<String, Object>();
                for (int i = 0; i < params.length; i += 2) {
                    valores.put((String) params[i], params[i + 1]);
                }
                for (Map.Entry<String, Object> v : valores.entrySet()) {
                    sql.setNamedParameter(v.getKey(), v.getValue());
                }
                if (!consulta) {
                    sql.executeUpdate();
                    return null;
                }
                rs = sql.executeQuery();
                // Only the first row's first column is read and further rows are ignored, so the
                // UNION in isRequestValid needs just one match.
                return rs.next() ? rs.getObject(1) : null;
            } finally {
                // Released in finally, in the reverse order of opening, whether the statement
                // succeeded or threw.
                if (rs != null) {
                    rs.close();
                }
                NativeSql.releaseResources(sql);
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }
    }
}
