/*
 * Implements a stateless session service for employee time-clock punches, reading requests from
 * the ServiceContext body and writing XML replies into it. carregaPonto resolves the logged user
 * to a company and employee, finds the last recorded punch, writes absence records for skipped
 * shifts through lancaFaltas, and reports the next shift and movement type. registraPonto stores
 * an entry or exit hour through inserePonto, checking it against delay and overtime limits unless
 * the request marks them as authorized. validaLiberador checks a releasing user's name and
 * password against that user's list of releasable departments. Each public method opens a
 * JapeSession, closes it in finally and wraps failures with MGEModelException.throwMe.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.PontoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Esta classe é responsável por processar as chamadas que foram feitas a um <code>session bean stateless</code>.
 * Além disso, ela assume o papel de coordenar os serviços de negócio, o encapsulando e
 * provendo os métodos que serão chamados pelo cliente. 
 */
public class PontoSPBean implements SessionBean {

	private SessionContext ctx;
	
	/**
	 * Replies with a "ponto" element holding the current date and hour, the next shift, the
	 * movement type and the employee and company data. Loading also writes to the database,
	 * because absences for missed shifts are inserted before the reply is built.
	 */
	public void carregaPonto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
		
			hnd = JapeSession.open();
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			BigDecimal codigoUsuarioLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			
			DynamicVO usuarioVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Usuario",codigoUsuarioLogado);
			
			BigDecimal codigoEmpresa = (BigDecimal)usuarioVO.getProperty("CODEMP");
			BigDecimal codigoFuncionario = (BigDecimal)usuarioVO.getProperty("CODFUNC");
			
			// A user must carry both CODEMP and CODFUNC to punch; otherwise error PES_E00028 is
			// registered, thrown, and then rewrapped by the catch below.
			if (codigoEmpresa == null || codigoFuncionario == null) {
				throw (Exception)SKError.registry(TSLevel.ERROR,"PES_E00028", new Exception("Usuário não cadastrado como funcionário"));
			}
									
			DynamicVO funcionarioVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Funcionario",new Object[]{codigoEmpresa,codigoFuncionario});
			
			String nomeFuncionario = (String)funcionarioVO.getProperty("NOMEFUNC");
			String razaoSocial = (String)funcionarioVO.getProperty("Empresa.RAZAOSOCIAL");
			BigDecimal codigoDepartamento = (BigDecimal)funcionarioVO.getProperty("CODDEP");			
			BigDecimal codigoCargahoraria = (BigDecimal)funcionarioVO.getProperty("CODCARGAHOR");
			
			//insere no XML			
			Element pontoElem = new Element("ponto");
			Element funcionarioElem = new Element("funcionario");
			Element empresaElem = new Element("empresa");
			// A single timestamp is taken here, so the reply's hora and data and the absence
			// cutoff in lancaFaltas all refer to the same instant.
			Timestamp hoje = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat hf = new SimpleDateFormat("HH:mm");
			
			
			Collection paramQuery = new ArrayList();
			paramQuery.add(codigoEmpresa);
			paramQuery.add(codigoFuncionario);
			paramQuery.add(df.format(hoje));
			paramQuery.add(codigoEmpresa);
			paramQuery.add(codigoFuncionario);
			paramQuery.add(df.format(hoje));
									
			//Pega os parâmetros necessários
			Collection infCargaHoraria =  pegaInfCargaHoraria(codigoCargahoraria);					
			DynamicVO ultimoPtoVo = pegaUltimoPtoBatido(codigoEmpresa, codigoFuncionario);			
		
			
			// These defaults apply when the employee has no punch yet: shift 1, entry ("E"), and
			// the previous shift counted as closed.
			BigDecimal turnoCorrente = BigDecimal.ONE;
			String tipoMov = "E";
			boolean fechouTurnoAnterior = true;
			
			boolean houveLancamentoFaltas = false;
			
			// The schedule rows are regrouped into day of week → shift → times before lancaFaltas
			// runs, because lancaFaltas looks them up in that shape.
			Map cargahorMap = cargaHorVoPraMap(infCargaHoraria);
			
			if (ultimoPtoVo != null) {
				Map mapTurnoTipoMov =  PontoHelper.pegaTipoMovTurnoCorrente(ultimoPtoVo,hoje);
				
				turnoCorrente = (BigDecimal) mapTurnoTipoMov.get("TURNO");
				tipoMov = (String)mapTurnoTipoMov.get("TIPOMOV");
				fechouTurnoAnterior = PontoHelper.fechouTurnoAnterior(ultimoPtoVo,hoje);	
				// Inserts a record for each scheduled shift between the last punch and today,
				// excluding today, and returns true if at least one was written.
				houveLancamentoFaltas = lancaFaltas(ultimoPtoVo,cargahorMap,hoje,codigoEmpresa,codigoFuncionario);				
			} 						
			
			//verifica se o proximo turno atigiu o maximo
			if (turnoCorrente.subtract(new BigDecimal(4)).intValue() > 0) {
				turnoCorrente = new BigDecimal(4); 
				pontoElem.setAttribute("turnooverflow","true");
			} else {
				pontoElem.setAttribute("turnooverflow","false");
			}
			
			funcionarioElem.setAttribute("codigo",codigoFuncionario.toString());
			funcionarioElem.setAttribute("nome",nomeFuncionario);
			funcionarioElem.setAttribute("departamento",codigoDepartamento.toString());
			funcionarioElem.setAttribute("cargahoraria",codigoCargahoraria.toString());		
			
			empresaElem.setAttribute("codigo",codigoEmpresa.toString());
			empresaElem.setAttribute("razaosocial",razaoSocial);
			
			pontoElem.setAttribute("hora",hf.format(hoje));
			pontoElem.setAttribute("data",df.format(hoje));
			pontoElem.setAttribute("turno",turnoCorrente.toString());
			pontoElem.addContent(funcionarioElem);
			pontoElem.addContent(empresaElem);
			pontoElem.setAttribute("fechouturnoanterior",String.valueOf(fechouTurnoAnterior));
			pontoElem.setAttribute("lancoufaltas",String.valueOf(houveLancamentoFaltas));
			pontoElem.setAttribute("tipomov",tipoMov);
			
			ctx.getBodyElement().addContent(pontoElem);
			
		} catch (Exception e) {
			// Any failure, including the registered errors above, is wrapped by
			// MGEModelException.throwMe, and finally releases the session handle in every case.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException { 

	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	/**
	 * Pode ser utilizado para testar algum bloco de código de sua implementação.
	 */
	public static void main(String[] args) throws Exception {

		
		
	}


	
	/**
	 * Records one punch from the "registropto" request element and replies with status "ok" or
	 * "errolimite". A limit failure is reported in the reply rather than thrown, and in that case
	 * nothing is stored.
	 */
	public void registraPonto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			MGEFrontFacade facade = (MGEFrontFacade)ctx.getHttpRequest().getSession().getAttribute("MGEFrontFacade");
			
			//carrega os limites dados pela digitacao e por atraso fornecidos pelo parametro no sistema
			BigDecimal limExtraDigitacao = (BigDecimal)facade.getMGEParameter("pes.limite.extra.ponto");	
			BigDecimal limAtrasoDigitacao = (BigDecimal)facade.getMGEParameter("pes.limite.atraso.ponto");															 	
			
			Element informacoesPontoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"registropto");
			
			BigDecimal codfunc = XMLUtils.getRequiredAttributeAsBigDecimal(informacoesPontoElem,"funcionario");
			BigDecimal codemp = XMLUtils.getRequiredAttributeAsBigDecimal(informacoesPontoElem,"empresa");			
			DynamicVO usuarioLogadoVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",((AuthenticationInfo)ctx.getAutentication()).getUserID());
			BigDecimal codfuncUsuario = (BigDecimal)usuarioLogadoVO.getProperty("CODFUNC");
			BigDecimal codempUsuario = (BigDecimal)usuarioLogadoVO.getProperty("CODEMP");
			// The employee and company in the request must equal those of the logged user.
			// compareTo is used, so 5 and 5.0 match. A user without CODFUNC or CODEMP is rejected
			// as well.
			if (codfuncUsuario == null || codempUsuario == null || codfunc.compareTo(codfuncUsuario) != 0 || codemp.compareTo(codempUsuario) != 0) {
				throw new Exception("Funcionário informado não corresponde ao usuário logado.");
			}
			BigDecimal turno = XMLUtils.getRequiredAttributeAsBigDecimal(informacoesPontoElem,"turno");
			BigDecimal codcargahor = XMLUtils.getRequiredAttributeAsBigDecimal(informacoesPontoElem,"cargahoraria");
			Boolean autorizalimites = XMLUtils.getAttributeAsBoolean(informacoesPontoElem,"limitesautorizados");
			Boolean ehEntrada = XMLUtils.getAttributeAsBoolean(informacoesPontoElem,"entrada");
			
			// Uses the same "greater than 4" test as carregaPonto, but here it raises PES_E00029
			// instead of capping the value.
			if (turno.subtract(new BigDecimal(4)).intValue() > 0) {
				MGEModelException.throwMe((Exception)SKError.registry(TSLevel.ERROR,"PES_E00029", new Exception("Turno inválido.")));				
			}
			
			Timestamp dthora = XMLUtils.getRequiredAttributeAsTimestamp(informacoesPontoElem,"dthora");
			
			// The time of day becomes the decimal hour stored in ENTRADA or SAIDA, while dtmov
			// keeps only the date, which is the day part of the record key.
			BigDecimal hora = TimeUtils.getHoraDecimal(dthora);
			
			Timestamp dtmov = new Timestamp(TimeUtils.clearTime(dthora.getTime()));
			
			Calendar calendario = Calendar.getInstance();
	        calendario.setTime(dtmov);					
	               
	        Collection colecaoCargaH = pegaInfCargaHoraria(codcargahor);
						
			// Selects the schedule entry for the punch date, which is used only by the limit
			// check.
			DynamicVO cargaHorariaDoDia =  PontoHelper.pegaCargaHorariaDoDia(colecaoCargaH,dtmov);
					
			Element statusregistropto = new Element("registropto");
			
			BigDecimal horaEntrada = hora;
			BigDecimal horaSaida = hora;
			
			// Only one side carries the hour and the other is PontoHelper.HORA_NULL. On update,
			// inserePonto skips HORA_NULL, so an exit punch does not overwrite an entry already
			// stored, and vice versa.
			if (ehEntrada) {
				horaSaida = PontoHelper.HORA_NULL;
			} else {
				horaEntrada = PontoHelper.HORA_NULL;
			}
			
			
			
			//Verifica se o usuário possui permissão de digitar sem sofrer a restrição de período limite			
			
			if (autorizalimites) {				
				inserePonto(codemp, codfunc, dtmov, turno, horaEntrada, horaSaida, "N");				
				statusregistropto.setAttribute("status", "ok");
		 	} else {
		 		
		 		//o usuário não tem permissão de digitar fora dos limites do parâmetro
		 		//logo é necessário validar se horário bate com esses limites ou não
		 		 		 		 		
	 			boolean horarioOk = PontoHelper.sobLimAtrasoExtraPto(limAtrasoDigitacao,limExtraDigitacao,cargaHorariaDoDia,ehEntrada,hora);
	 			
	 			// A punch outside the limits is not stored; the client only receives "errolimite".
	 			if (!horarioOk) {
					statusregistropto.setAttribute("status","errolimite");					
				} else {
					inserePonto(codemp, codfunc, dtmov, turno, horaEntrada, horaSaida, "N");
					statusregistropto.setAttribute("status","ok");
				}
				 		 			 			
		 	}
		 
			ctx.getBodyElement().addContent(statusregistropto);
						
		} catch (Exception e) {
			MGEModelException.throwMe(e);			
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
	}
		
	
	/**
	 * Confirms that a releasing user, identified by name and password in the "liberador" element,
	 * may release punches for the given department. On success it replies with resposta
	 * valor="true"; otherwise it throws a registered error.
	 */
	public void validaLiberador(ServiceContext ctx) throws MGEModelException {
				
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbcWrapper = null;

		try {
			Element libelem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"liberador");

			hnd = JapeSession.open();

			// The department attribute is checked before any query runs; without it, error
			// PES_E00030 is raised.
			if (libelem.getAttribute("departamento") == null)  
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"PES_E00030", new IllegalArgumentException("O usuário logado não está ligado a nenhum departamento, não é possível liberar digitação"));

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();			
			jdbcWrapper.setTranslateMacros(true);
			
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.cleanParameters();
											
			StringBuilder sql = new StringBuilder();		
			
			// Reads the FPLIBERAPTO parameter text of the user whose upper-cased name matches,
			// joined to an employee whose stored SENHA equals the formatted password. The text is
			// later split on commas into department codes.
			sql.append(" SELECT ");
			sql.append("    PAR.TEXTO AS DEPARTAMENTOS");
			sql.append(" FROM TSIPAR PAR ");
			sql.append("    INNER JOIN TSIUSU USU ON (PAR.CODUSU = USU.CODUSU)");
			sql.append("    INNER JOIN TFPFUN FUN ON (USU.CODFUNC = FUN.CODFUNC)");
			sql.append(" WHERE ");
			sql.append("    UPPER (USU.NOMEUSU) = ? AND ");
			sql.append("    UPPER (PAR.CHAVE) = 'FPLIBERAPTO' AND ");
			sql.append("    FUN.SENHA = ?");
			
			// The name is upper-cased to match UPPER(USU.NOMEUSU), and the typed password goes
			// through PasswordFormat.format so that it compares with the stored form.
			nativeSql.addParameter(libelem.getAttributeValue("usuario").toUpperCase());						
			nativeSql.addParameter(PasswordFormat.format(libelem.getAttributeValue("senha")));
			
			ResultSet rs = nativeSql.executeQuery(sql.toString());
			
			String codProd = null;
			
			// Only the first row is read. When no row matches, error PES_E00031 is raised.
			if (rs.next()) {
				codProd = rs.getString("DEPARTAMENTOS");
			} else {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"PES_E00031", new IllegalArgumentException("Verifique usuário, senha e/ou se o usuário digitado está configurado para liberar algum departamento"));
			}
			
			// Tokens are compared exactly, with no trimming. With text "10,20", department "20"
			// matches; with text "10, 20", the token is " 20" and does not match.
			StringTokenizer tokens = new StringTokenizer(codProd,",");
			
			boolean possuiAutorizacao = false;
			
			while (tokens.hasMoreTokens() && !possuiAutorizacao) {
				String token = tokens.nextToken();
				if (token.equals(libelem.getAttribute("departamento").getValue())) {
					possuiAutorizacao = true;
				}
			}
			
			if (!possuiAutorizacao) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"PES_E00032", new IllegalArgumentException("Usuário digitado não pode liberar ponto para esse funcionário logado"));				
			}
							
			Element resposta = new Element("resposta");
			resposta.setAttribute("valor","true");
			ctx.getBodyElement().addContent(resposta);
			
		} catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
			
		} finally {
			// The JDBC session is closed before the Jape session, and this also happens when the
			// query or a check failed.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);			
		}

		
	}
	
	/**
	 * Groups schedule rows into a map from DIASEM to a map from TURNO to that shift's ENTRADA,
	 * SAIDA, DESCANSOSEM, VALENTRADA and VALSAIDA. For example, rows (2,1), (2,2), (3,1) give
	 * {2:{1,2}, 3:{1}}.
	 */
	private Map<Integer, Map> cargaHorVoPraMap(Collection cargaHor) {
		Map<java.lang.Integer, java.util.Map> mapCargaHor = new HashMap<Integer, Map>();
		
		Iterator ite = cargaHor.iterator();
		
		// An empty collection skips the loop and returns an empty map.
		if (ite.hasNext()) {
			
			boolean temLinha = true;
			
			DynamicVO dvo = (DynamicVO)ite.next();
			
			Integer diaSemana = new Integer(((BigDecimal)dvo.getProperty("DIASEM")).intValue());
			
			Map mapTurno = new HashMap<Integer, Map>();
			
			while (temLinha) {
				
				Map infTurno = new HashMap();
				infTurno.put("ENTRADA",dvo.getProperty("ENTRADA"));
				infTurno.put("SAIDA",dvo.getProperty("SAIDA"));
				infTurno.put("DESCANSOSEM",dvo.getProperty("DESCANSOSEM"));
				infTurno.put("VALENTRADA",dvo.getProperty("VALENTRADA"));
				infTurno.put("VALSAIDA",dvo.getProperty("VALSAIDA"));
			
				mapTurno.put(new Integer(((BigDecimal)dvo.getProperty("TURNO")).intValue()), infTurno);
				
				if (ite.hasNext()) {
					dvo = (DynamicVO)ite.next();
					
					// When the next row has a different DIASEM, the finished day is stored and a
					// new shift map is started. A day that reappears later replaces its earlier
					// entry, so the rows must arrive grouped by day.
					if (!diaSemana.equals(new Integer(((BigDecimal)dvo.getProperty("DIASEM")).intValue()))) {				
						mapCargaHor.put(diaSemana, mapTurno);						
						diaSemana = new Integer(((BigDecimal)dvo.getProperty("DIASEM")).intValue());						
						mapTurno = new HashMap<Integer, Map>();						
					}
								
				} else {				
					// The last row closes the final day, and that is the only exit from the loop.
					mapCargaHor.put(diaSemana, mapTurno);
					temLinha = false;
				}	

			}	
		}
		
		return mapCargaHor;
	}
	
	
	/**
	 * Writes one ControlePonto row keyed by company, employee, day, shift and sequence 0. The row
	 * is updated when the lookup finds it and created when the lookup throws FinderException.
	 */
	private void inserePonto(BigDecimal codemp, BigDecimal codfunc, Timestamp dtmov, BigDecimal turno, BigDecimal entrada, BigDecimal saida, String falta) throws Exception {
		// The time is cleared so that any punch on the same day lands on the same key.
		dtmov = new Timestamp(TimeUtils.clearTime(dtmov.getTime()));

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	
		PersistentLocalEntity pontoEntity = null;
		
		try {

			pontoEntity = dwfFacade.findEntityByPrimaryKey("ControlePonto",new Object[] {codemp,codfunc,dtmov,turno,BigDecimal.ZERO});	 						 	 	
			 	
	         DynamicVO pontoVO = (DynamicVO)pontoEntity.getValueObject();
	         
	         // On update, HORA_NULL means "leave as is", so only the hour actually punched is
	         // written. FALTA is always overwritten.
	         if (!entrada.equals(PontoHelper.HORA_NULL)) {
	        	 pontoVO.setProperty("ENTRADA",entrada);
	         }
	         
	         if (!saida.equals(PontoHelper.HORA_NULL)) {
	        	 pontoVO.setProperty("SAIDA",saida);
	         }

	         pontoVO.setProperty("FALTA",falta);
	         	                   		    
	         pontoEntity.setValueObject((EntityVO)pontoVO);
	         
		} catch (FinderException e1) {
			// On create, both hours are stored as given, including HORA_NULL for the side that was
			// not punched.
			DynamicVO pontoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ControlePonto");
			
			pontoVO.setProperty("CODEMP",codemp);
			pontoVO.setProperty("CODFUNC",codfunc);
			pontoVO.setProperty("DTMOV",dtmov);
			pontoVO.setProperty("TURNO",turno);  	        	 
			pontoVO.setProperty("ENTRADA",entrada);  	        	
	       
			pontoVO.setProperty("SAIDA",saida);				

			pontoVO.setProperty("FALTA",falta);							

			dwfFacade.createEntity("ControlePonto", (EntityVO)pontoVO);							
		}
			
		
		
	}
	
	
	/**
	 * Walks day by day from the last punch's date up to, but not including, today, inserting the
	 * scheduled shifts after the last one recorded. For example, with a last punch on Monday shift
	 * 2, shifts 1–3 on weekdays and today being Wednesday, it writes Monday shift 3 and Tuesday
	 * shifts 1–3.
	 */
	private boolean lancaFaltas(DynamicVO ultimoPtoVo, Map<Integer, Map> cargaHorMap, Timestamp hoje, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean faltas = false;
		
		if (cargaHorMap == null) return false;
		
		Calendar calendario = GregorianCalendar.getInstance();
		calendario.setTimeInMillis(PontoHelper.limpaHoraMinSecMiliseg((Timestamp)ultimoPtoVo.getProperty("DTMOV")).getTime());
		
		hoje = PontoHelper.limpaHoraMinSecMiliseg(hoje);
				
		// Resumes after the last recorded shift on its own day. From the next day on, the shift
		// restarts at 1.
		int turno = ((BigDecimal)ultimoPtoVo.getProperty("TURNO")).intValue() + 1;
		
		while (calendario.getTimeInMillis() < hoje.getTime()) {		
			// The key is the Calendar.DAY_OF_WEEK number (Sunday 1 to Saturday 7), so DIASEM must
			// use the same numbering to match.
			int DiaSem = calendario.get(Calendar.DAY_OF_WEEK);
			
			Map mapTurnos = cargaHorMap.get(DiaSem);
			
			if (mapTurnos != null) {
				// Shifts are walked upward from the current number and stop at the first number
				// missing from that day's schedule.
				while (mapTurnos.containsKey(turno)) {
					
					// A scheduled rest shift (DESCANSOSEM "S") is written with FALTA "N", and any
					// other shift with "S". Both hours are written as 0.
					String ehFalta = ((Map) cargaHorMap.get(DiaSem).get(turno)).get("DESCANSOSEM").equals("S") ? "N" : "S" ;
					
					inserePonto(codEmp, codFunc, new Timestamp(calendario.getTimeInMillis()), new BigDecimal(turno),
					BigDecimal.ZERO, BigDecimal.ZERO, ehFalta);
					turno++;
					
					faltas = true;
				}
			}
	
				
			calendario.add(Calendar.DAY_OF_MONTH, 1);
			turno = 1; 
		}
		
		return faltas;
	}
	
	/**
	 * Loads every CargaHoraria row for the schedule code as value objects. Their order determines
	 * how cargaHorVoPraMap groups them by day.
	 */
	private Collection<Object> pegaInfCargaHoraria(BigDecimal codcargahoraria) throws Exception {
		Collection<Object> infCargaHor = null;		
		
		FinderWrapper finder = new FinderWrapper("CargaHoraria", " CODCARGAHOR = ? ", codcargahoraria);		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();		
		infCargaHor = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		return infCargaHor;
	}
	
	/**
	 * Finds the row on the employee's latest DTMOV that has the highest TURNO of that day and
	 * SEQUENCIA 0, and returns null when there is none.
	 */
	private DynamicVO pegaUltimoPtoBatido(BigDecimal codemp, BigDecimal codfunc) throws Exception {
		DynamicVO ultimoPto  = null;		
		// The four values fill the ? marks in order: first the outer company and employee, then
		// those of the MAX(DTMOV) subquery. The TURNO subquery correlates through this instead of
		// using parameters.
		Object[] params = new Object[] {
				codemp, codfunc,
				codemp, codfunc
		};
		
		StringBuilder whereUltimoPto = new StringBuilder();
		
		whereUltimoPto.append(" this.CODEMP = ? ");								
		whereUltimoPto.append(" AND this.CODFUNC = ? ");
		whereUltimoPto.append(" AND this.DTMOV = ( ");
		whereUltimoPto.append("\t\t\t\t\t\tSELECT MAX(P2.DTMOV) ");
		whereUltimoPto.append("\t\t\t\t\t\t\tFROM TFPPON P2 ");
		whereUltimoPto.append("\t\t\t\t\t\t\tWHERE P2.CODEMP = ? ");
		whereUltimoPto.append("\t\t\t\t\t\t\t  \tAND P2.CODFUNC = ? ");		
		whereUltimoPto.append("\t\t\t\t      )");				
		whereUltimoPto.append(" AND this.TURNO = ( ");		
		whereUltimoPto.append("\t\t\t\t\t\tSELECT MAX(P2.TURNO) ");
		whereUltimoPto.append("\t\t\t\t\t\tFROM TFPPON P2 WHERE P2.CODEMP = this.CODEMP AND P2.CODFUNC = this.CODFUNC AND P2.DTMOV = this.DTMOV ");
		whereUltimoPto.append("\t\t\t\t      )");
		whereUltimoPto.append(" AND this.SEQUENCIA = 0 ");		
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<DynamicVO> ocorrenciasPonto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ControlePonto",  whereUltimoPto.toString(), params));
		
		// If several rows match, only the first one from the iterator is used.
		if (!ocorrenciasPonto.isEmpty()) {
			ultimoPto = ocorrenciasPonto.iterator().next();
		}
		
		return ultimoPto;
	}
	
}
