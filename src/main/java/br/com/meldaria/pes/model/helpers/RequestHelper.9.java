package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.QuemNotifica;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.requests.model.UserRequestTransfer;
import br.com.meldaria.pes.model.requests.providers.RequestDatabaseProvider;
import br.com.meldaria.pes.model.tables.notificacoes.NotificationManager;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestHelper {
	
	private final JdbcWrapper jdbc;	
	private final RequestDatabaseProvider requestDatabaseProvider;
	private final Gson gson;
	
	/**
	 * Deleta os dados de benefício ligados à requisição;
	 * */
	private void removeBeneficio(final BigDecimal orgId) throws Exception {		
		// The worker opens its own Jape session and JDBC wrapper and always closes them in
		// finally, independent of the field jdbc.
		Thread deletaDependentes = new Thread(new Runnable() {			
			@Override
			public void run(){
				JapeSession.SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				NativeSql sql = null;
				try {
					hnd = JapeSession.open();
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					sql = new NativeSql(jdbc);
					/* Delete TFPREQBENDPD */
					sql.appendSql("DELETE FROM TFPREQBENDPD DPD INNER JOIN TFPREQBEN BEN ON DPD.REQBENID=BEN.ID ");
					sql.appendSql("WHERE BEN.ID=:ID");
				}catch (Exception e){
					e.printStackTrace();
				}finally{
					if (sql != null){
						NativeSql.releaseResources(sql);
						sql = null;
					}
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}			
			}
		});
		deletaDependentes.start();
		// join blocks until the worker ends, so the TFPREQBEN delete below starts only after it
		// has finished; exceptions inside the worker are printed there and never reach this
		// caller.
		deletaDependentes.join();
		/* Delete TFPREQBEN */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQBEN WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove os dados de ajuste de ponto;
	 * */
	private void removeAjustePonto(BigDecimal orgId) throws Exception {
		/* Delete TFPAPO */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAPO WHERE NUAJUSTE=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de cadastro;
	 * */
	private void removeDadosCadastrais(BigDecimal orgId) throws Exception {
		/* Deletar TFPACD */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPACD WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de endereço;
	 * */
	private void removeEndereco(BigDecimal orgId) throws Exception {
		/* Deletar TFPAEN */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAEN WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de Admissão;
	 * */
	private void removeAdmissao(BigDecimal orgId) throws Exception {
		/* Deletar TFPREQADM */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQADM WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Remove dados de cargo e salário;
	 * */
	private void removeCargoSalario(BigDecimal orgId) throws Exception {
		/* Deletar TFPREQACS */
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPREQACS WHERE ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			sql.executeUpdate();
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Pega um novo ID disponível em uma tabela informada por parâmetro;
	 * */
	private BigDecimal getNewId(String table) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS VAL FROM "+table);
			res = sql.executeQuery();
			// An aggregate without GROUP BY always yields exactly one row, so next() is not
			// checked.
			res.next();
			BigDecimal max = res.getBigDecimal(1);
			return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			closeStatements(sql,res);
		}
	}
	
	/**
	 * Envia notificações
	 * */
	public void sendNotification(RequestData data, BigDecimal codUsu) throws Exception {
		// set extra data to be redirect
		JsonObject extra = new JsonObject();
		//Quem Receberá a notificação
		QuemNotifica obj = getQuemNotifica(data, codUsu);
		//Preparando extra data
		extra.addProperty("reqType", data.origType.toString());		
		// The title comes from the process configured for the request's origin type and appears in
		// both title and content; the |FUNC| token is left in the content as is.
		String reqTitle = ProcessoManager.singleton().getProcesso(data.origType).title;
		//Preparando dados de envio
		String titulo = "Nova requisição de " + reqTitle;
		String content = "Foi solicitado uma nova requisição de " + reqTitle + " para |FUNC| ";		
		// Notifica os líderes se necessário, exceto quando o usuário já é líder do funcionário
		if (obj.isNotifyLeader() && !obj.isEhMeuLiderado()) {
			NotificationManager.notifyLeader(data.codEmp, data.codFunc, titulo, content, extra);
		}
		// Notifica o DP se necessário
		if (obj.isNotifyDP()) {
			NotificationManager.notifyAllDP(data.codEmp, data.codFunc, titulo, content, extra);
		}
		
		// Notifica o funcionário quando a requisição foi criada por outro usuário
		if (obj.getEmpType() != EmployeeType.Employee) {
			NotificationManager.pushNotification()
					.setTitle(titulo)
					.setContent(content)
					.setDestinatario(obj.getReqCodUsu())
					.setFuncionario(data.codEmp, data.codFunc)
					.push();
		}
	}
	
	/**
	 * Define quem deve ser notificado sobre a requisição
	 * */
	public QuemNotifica getQuemNotifica(RequestData data, BigDecimal codUsu) throws Exception {
		QuemNotifica obj = new QuemNotifica();
		boolean notifyLeader, notifyDP;
		// encontra o tipo de usuario tentando criar ou editar o processo (verifica se é o próprio, um lider ou dp)
		BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
		boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
		boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
		// o usuário é o funcionário que está editando sua requisição
		boolean isSameUser = reqCodUsu == null ? false : reqCodUsu.equals(codUsu);
		// The type stays null when the user is not the owner, not the leader and not DP, and the
		// request is not an admission; the permission lookup below receives that null.
		EmployeeType empType = null;
		if (isSameUser) {
			empType = EmployeeType.Employee;
		} else if (ehMeuLiderado) {
			empType = EmployeeType.Leader;
		} else if (ehDp) {
			empType = EmployeeType.DP;
		} else {
			// requisições de admissão feitas por outro usuário são tratadas como feitas por um líder
			if (data.origType.equals(ProcessoManager.RequestType.Admissao))
				empType = EmployeeType.Leader;
		}

		// Verificar quais usuários estão autorizados
		BigDecimal codAux = empType == EmployeeType.Employee ? reqCodUsu : codUsu;
		List<Processo> settings = ProcessoManager.getPermissionForRequest(jdbc, codAux, data.origType, empType);

		// A null result falls back to the process's default settings, but an empty list means no
		// permission and aborts with PES_E01159.
		if (settings == null) {
			settings = new ArrayList<>();
			settings.add(ProcessoManager.getSettingsFromDefault(data.origType));
		} else if (settings.size() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01159", new Exception("Este funcinário não pode iniciar esta requisição"));
		}
		// decidir quais permissões irão receber notificações
		notifyLeader = notifyDP = false;
		// The flags are ORed across all settings, so one setting that notifies is enough to set
		// the flag.
		for (Processo proc : settings) {
			// For status 2 the lookup passes true to recebeNotificacao; every other status, null
			// included, uses the normal lookup.
			if (data.status != 2) {
				if (proc.recebeNotificacao(EmployeeType.Leader)) {
					notifyLeader = true;
				}
				if (proc.recebeNotificacao(EmployeeType.DP)) {
					notifyDP = true;
				}
			} else {
				// status 2 consulta a configuração de notificação alternativa
				if (proc.recebeNotificacao(EmployeeType.Leader, true))
					notifyLeader = true;
				if (proc.recebeNotificacao(EmployeeType.DP, true))
					notifyDP = true;
			}
		}
		
		obj.setEhMeuLiderado(ehMeuLiderado);
		obj.setNotifyDP(notifyDP);
		obj.setNotifyLeader(notifyLeader);
		obj.setEmpType(empType);
		obj.setReqCodUsu(reqCodUsu);
		
		return obj;
	}
	
	public String getNomeLiderado(BigDecimal codUsuLiderado) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("FUN.NOMEFUNC ");
			sql.appendSql("FROM TSIUSU USU ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC ");
			sql.appendSql("WHERE USU.CODUSU = :CODUSULIDERADO");
			sql.setNamedParameter("CODUSULIDERADO", codUsuLiderado);
			res = sql.executeQuery();
			// With no matching user the name is an empty string rather than null.
			if (!res.next())
				return "";
			return res.getString("NOMEFUNC");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	//Pesquisar CODUSU e NOMEUSU pela TSIUSU com CODEMP e CODFUNC informado
	public JsonObject getInfoUsu(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JsonObject usuario = new JsonObject();
		String query = "SELECT CODUSU, NOMEUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
	
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");
				String nomeUsu = rs.getString("NOMEUSU");
				// A null CODUSU or NOMEUSU from the row is stored as a JSON null under that key.
				usuario.addProperty("codUsu",codUsu);
				usuario.addProperty("nomeUsu",nomeUsu);
			
			} 
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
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
	
		return usuario;
	}
	
		/**
		 * Retorna se o usuário possuí alguma solicitação de horas extras (Pendente ou Aprovada) na data informada.
		 * */
		public boolean temReqHorasExtrasPendenteOuAprovada(BigDecimal codFun, BigDecimal codEmp, Timestamp dhSolicitada) throws Exception{
			NativeSql sql = null;
			ResultSet res = null;
			boolean exists = false;
			try {
				sql = new NativeSql(jdbc);
				// The date must match DTHORAEXTRA exactly, and only statuses P and A count.
				sql.appendSql("SELECT * FROM TFPREQHORAEXTRA WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTHORAEXTRA=:DTHORAEXTRA AND STATUS IN ('P','A') ");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFun);
				sql.setNamedParameter("DTHORAEXTRA", dhSolicitada);
				res = sql.executeQuery();
				// isBeforeFirst is true only when the result has at least one row, so an empty
				// result yields false without advancing the cursor.
				exists = res.isBeforeFirst();
			} catch (Exception e) {
				throw e;
			} finally {
				closeStatements(sql, res);
			}
			return exists;
		}		
	/**
	 * 
	 * Encaminhar aviso ao liderado sobre alteração de status de requisição
	 * 
	 */
	public void encaminhaAviso(String responsavel, String acao, String tipoRequisicao, RequestData data, BigDecimal reqID) throws Exception {
		try {
			AvisosHelper avisos = new AvisosHelper();
			
			JsonObject dataRequest = getAjustePontoData(reqID);
			
			// The notice is sent only when the adjustment data carries DHAJUSTADA; otherwise the
			// method returns silently.
			if (dataRequest.has("DHAJUSTADA") && dataRequest.get("DHAJUSTADA") != null) {
				// For example, an adjustment at 14:05 on 3 March 2021 appears as 03/03/2021 14:05
				// in the message.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String dataAjustada = sdf.format(JsonUtils.getTimestamp(dataRequest, "DHAJUSTADA"));

				String mensagem	    = responsavel + " " + acao + " sua Requisição de " + tipoRequisicao + " do dia " + dataAjustada;
				
				avisos.notificaLideradoSobreStatusRequisicao(data.codEmp, data.codFunc, mensagem);
			}
		} catch (Exception e) {
			throw e;
		}
	}	
	
	/**
	 * Classe usada para padronizar as operações do request
	 * 
	 */
	public static class RequestData {
		public BigDecimal id;
		public Timestamp dtCriacao;
		public BigDecimal codFunc;
		public BigDecimal codEmp;
		public Integer status;
		public Integer priority;
		public Date dtLimit;
		public String obs;
		public ProcessoManager.RequestType origType;
		public BigDecimal codOrig;
		public Timestamp dhAlter;
		public BigDecimal codUsu;
		public BigDecimal impacto;
		public String requestType;

		private Boolean isSaveFormAdm;

		/**
		 * With this constructor isSaveFormAdm stays null, so isSaveForm returns null until the
		 * setter is called.
		 */
		public RequestData() {
		}

		public RequestData(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codOrig, BigDecimal impacto,
				ProcessoManager.RequestType origType) {
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.codOrig = codOrig;
			this.origType = origType;
			this.impacto = impacto;
			this.isSaveFormAdm = false;
		}

		/**
		 * Without an impact value, impacto defaults to zero.
		 */
		public RequestData(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codOrig, ProcessoManager.RequestType origType) {
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.codOrig = codOrig;
			this.origType = origType;
			this.impacto = BigDecimal.ZERO;
			this.isSaveFormAdm = false;
		}

		/**
		 * Only the id is serialized, under the key reqId; a null id is written as JSON null.
		 */
		public JsonObject toJson() {
			final JsonObject object = new JsonObject();
			object.addProperty("reqId", this.id);
			return object;
		}

		public Boolean isSaveForm() {
			return isSaveFormAdm;
		}

		public void setSaveFormAdm(Boolean isSaveForm) {
			this.isSaveFormAdm = isSaveForm;
		}
	}	
	
	/**
	 * Collects SQL text and named parameters; appendSql concatenates in call order, and a repeated
	 * key replaces the earlier value.
	 */
	public static class RequestCriteria {
		private StringBuilder query;
		private HashMap<String, Object> params;

		public RequestCriteria() {
			query = new StringBuilder();
			params = new HashMap<>();
		}

		public void appendSql(String sql) {
			query.append(sql);
		}

		public void setNamedParameter(String key, Object value) {
			params.put(key, value);
		}

		public String getQuery() {
			return query.toString();
		}
	}
	
	
	private static class RequestDeleteData {
		BigDecimal id = null;
		BigDecimal orgId = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		ProcessoManager.RequestType type = null;

		public RequestDeleteData(BigDecimal id, BigDecimal orgId, BigDecimal codEmp, BigDecimal codFunc,
				ProcessoManager.RequestType type) {
			this.id = id;
			this.orgId = orgId;
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.type = type;
		}
	}
	
	public String getUsersByRequestData(BigDecimal reqId)
			throws Exception {	
		
		// Users are resolved by the request's origin id, not by the request id itself.
		BigDecimal obterIdDeOrigem = requestDatabaseProvider.obterIdDeOrigem(reqId);
		
		// fetch users for the origin id
		List<UserRequestTransfer> usersByReqTrans = requestDatabaseProvider.getUsersByReqTrans(obterIdDeOrigem);

		// serialize to JSON
		String json = gson.toJson(usersByReqTrans);
		return json;
	}
	
	/**
	 * Uses the jdbc passed in rather than the field, so it can run on another connection. Returns
	 * true when any matching row exists.
	 */
	public boolean verificarExistenciaCalculo(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			// Usar este método para verificar se já foi feita a tentativa de calcular a folha do funcionário
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA ");
			// The REFERENCIA filter is added only to the TFPBAS branch; rows from TFPBASTESTE
			// match on company, employee and payroll type alone.
			if (referencia != null) {
				sql.appendSql("AND REFERENCIA >= :REFERENCIA ");
			}
			// equals(true) compares against Boolean.TRUE, so any other value, including false,
			// leaves the query on TFPBAS alone.
			if (FolhaUtils.getParameterSpecificFieldByKey("FPTABELASTESTE", FolhaUtils.ParameterField.LOGICO).equals(true)) {
				// Considera também a TFPBASTESTE quando o parâmetro FPTABELASTESTE está ativo
				sql.appendSql("UNION ");
				sql.appendSql("SELECT CODFUNC FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA ");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			// REFERENCIA is bound only when the placeholder was appended above, so both checks
			// must stay in step.
			if (referencia != null) {
				sql.setNamedParameter("REFERENCIA", referencia);
			}
			res = sql.executeQuery();
			if (res.next()) { // Existe cálculo
				return true;
			} else {
				return false;
			}
		} catch (Exception threw) {
			threw.printStackTrace();
			throw threw;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	
	/**
	 * Only requests with status 0 or 1 created on or after the transfer date are returned, one
	 * object per row holding only ORIGEMTIPO.
	 */
	public JsonArray buscaRequisicoesAposTransferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataTransferencia) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		JsonArray arrayFuncs = new JsonArray();
		
		try {
			sql.appendSql(" SELECT ORIGEMTIPO FROM TFPREQ REQ WHERE REQ.STATUS IN (0,1) AND REQ.CODEMP = :CODEMP AND REQ.CODFUNC = :CODFUNC AND REQ.DTCRIACAO >= :DTTRANSFERENCIA ");	
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTTRANSFERENCIA", dataTransferencia);
			
			res = sql.executeQuery();
			
			while(res.next()) {				
				JsonObject json = new JsonObject();
				json.addProperty("ORIGEMTIPO", res.getString("ORIGEMTIPO"));
				arrayFuncs.add(json);
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return arrayFuncs;
	}
	
	
	/**
	 * Clears every termination field of the employee row; no other TFPFUN columns change.
	 */
	public void updateDadosAfastamentoDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {	
	    
	    NativeSql sql = new NativeSql(jdbc);
	    
	    try {
	        sql.appendSql(" UPDATE TFPFUN SET CODSAQ = NULL,DTAVISOPREVIO = NULL,REMUNERAMESANT = NULL, DTAFASTAMENTO = NULL, CODTPR = NULL, CAUSAAFAST = NULL, AFASTFGTS = NULL, AFASTRAIS = NULL, NOMEARQHOMOLOGNET = NULL, DTQUITACAO = NULL, DIASAVISOPREVIO = NULL, CODMADDEM = NULL, DTFIMQUARENTENA = NULL, MTVDESLIGTSV = NULL,NUPROCESSOJUD = NULL,NUMPROCTSVE = NULL,NRCERTOBITO = NULL,INDCUMPRPARC = NULL  WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");	
	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);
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
	 * Clears the transfer destination and origin fields together with DTDEM for the employee row.
	 */
	public void updateDadosTransferenciaDesfazTrns(BigDecimal codEmp, BigDecimal codFunc) throws Exception {	
	    
	    NativeSql sql = new NativeSql(jdbc);
	    
	    try {
	        sql.appendSql(" UPDATE TFPFUN SET DTTRANSFDEST = NULL, CODEMPDEST = NULL, CODFUNCDEST = NULL, CODMOTDESLIGTRANSF = NULL, CNPJDESTTRANSF = NULL, DTTRANSFERENCIA = NULL, CODEMPORIG = NULL, CODFUNCORIG = NULL, CNPJEMPANT = NULL, DTVINCEMPANT = NULL, MATRICULAEMPANT = NULL, OBSEMPANT = NULL, DTDEM = NULL WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");
	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);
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
	
}
