package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.pessoal.FeriasUtil;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Listener que implementa as alteracoes a serem realizadas na janela de agendamento de ferias
 * 
 */
public class AgendamentoFeriasCRUDListener extends CRUDServiceListenerAdapter {

	
	/**
	 * Construtor
	 */
	public AgendamentoFeriasCRUDListener() {
		super();
		// These computed fields are not backed by the table; they are filled in by afterResult and
		// beforeLoadRecord.
		standAloneColumns = new ArrayList<String>();
		standAloneColumns.add("PRIORIDADE");
		standAloneColumns.add("LIMINICIO");
		standAloneColumns.add("LIMAGENDAMENTO");
		standAloneColumns.add("QTDDEPEND");
		
	}
	
	
	/**
	 * Implementa a ordenacao de prioridade no resultado dos registros antes da apresentacao na consulta
	 * 
	 */
	@Override
	public void afterResult(Collection result) throws Exception {
		//Ordenacao baseada na regra de ferias
		
		for (Object obj : result) {
			DynamicVO vo = (DynamicVO)obj;
			FeriasUtil.InfoFerias info = FeriasUtil.getInfoFerias(vo);
			
			vo.setAceptTransientProperties(true);
			// Number of days before the scheduling limit that counts as the grace zone. The
			// session property falls back to 0 when it is not set.
			BigDecimal qtdDiasClassifFerias  = BigDecimalUtil.valueOf((String)JapeSession.getProperty("br.com.meldaria.pes.cad.SolicitacaoFerias_config","0"));
			
			// The carencia has to be set before getLimiteAgendamentoFerias is called, because the
			// limit is computed from the info object.
			info.setCarencia(vo.asInt("QTDDIASSOLFERIAS")); // carencia
			
			Timestamp limiteAgendamento = info.getLimiteAgendamentoFerias(true);
			Timestamp carenciaLimite = new Timestamp(TimeUtils.add(limiteAgendamento.getTime(), -qtdDiasClassifFerias.intValue(), GregorianCalendar.DATE));
			Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
			
			/* Definindo prioridade para ser classificado na ordem a seguir : 
			 * 1a prioridade -> Atrasados (apos o limite para agendamento)
			 * 2a prioridade -> Dentro da zona de carencia, proximos ao limite para agendar
			 * 3a prioridade -> Antes da zona de carencia, com solicitação associada
			 * 4a prioridade -> Demais casos
			 */
			String prioridade="4";
			if (dtAtual.after(limiteAgendamento)) {
				prioridade = "1";
			} else {
				// At exactly the grace limit or exactly the scheduling limit, neither strict
				// comparison holds, so the record falls through to the lower priorities.
				if (dtAtual.after(carenciaLimite) && dtAtual.before(limiteAgendamento)){
					prioridade = "2";
				} else {
					// Only a request number above zero qualifies for priority 3.
					if (dtAtual.before(carenciaLimite) && vo.asBigDecimal("SolicitacaoFerias.NUSOLICIT")!=null && BigDecimalUtil.ZERO_VALUE.compareTo(vo.asBigDecimal("SolicitacaoFerias.NUSOLICIT"))<0) {
						prioridade = "3";
					}
					
				}
			}
			
			vo.setProperty("PRIORIDADE", prioridade);
		}
		
		// The cast assumes the framework passes an ArrayList. Priorities are single digits, so
		// string comparison orders them correctly. Ties are ordered by the earliest DTINIAQUI
		// first.
		Collections.sort(((ArrayList<DynamicVO>) result), new Comparator<DynamicVO>() {
			public int compare(DynamicVO vo1, DynamicVO vo2) {
				int ordem = vo1.asString("PRIORIDADE").compareTo(vo2.asString("PRIORIDADE"));
				if (ordem == 0) {
					ordem = vo1.asTimestamp("DTINIAQUI").compareTo(vo2.asTimestamp("DTINIAQUI"));
				}
				return ordem;
			}
		});
	}
	
	/**
	 * Popula os campos calculados de acordo com os dados do registro
	 */
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		vo.setAceptTransientProperties(true);
		FeriasUtil.InfoFerias info = FeriasUtil.getInfoFerias(vo);
		// The start limit is read before carencia is set; only the scheduling limit uses the
		// carencia.
		Timestamp limiteIniFerias = info.getLimiteInicioFerias(true);
		info.setCarencia(vo.asInt("QTDDIASSOLFERIAS")); // carencia
		Timestamp limiteAgendamento = info.getLimiteAgendamentoFerias(true);

		
		if (vo.getProperty("SolicitacaoFerias.NUSOLICIT")!=null) { // Se houver solicitacao associada
			vo.setProperty("DTPREVISTA", vo.asTimestamp("SolicitacaoFerias.PREVINICIO")); 				// "Sugestao" feita pelo funcionario para o inicio das ferias
			vo.setProperty("NUMDIASFER", vo.asBigDecimal("SolicitacaoFerias.DIASSOLICITADOS")); 		// Quantidade de dias sugeridos pelo funcionario para as ferias
			// A requested cash allowance is shown as 10 days, otherwise 0.
			vo.setProperty("ABONOPEC",vo.asBoolean("SolicitacaoFerias.ABONOPECUNIARIO")?BigDecimal.TEN:BigDecimal.ZERO); 			// Abono pecuniario solicitado associado à solicitacao
			vo.setProperty("ADIANTA13SAL", vo.asString("SolicitacaoFerias.ADIANTADECTERC")); 			// Adiantamento 13 salario solicitado associado à solicitacao
		}
		
		
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
		vo.setProperty("LIMINICIO", sdf.format(limiteIniFerias)); // Limite para inicio do periodo de ferias
		vo.setProperty("LIMAGENDAMENTO", sdf.format(limiteAgendamento)); //Limite para agendamento do periodo de ferias
		vo.setProperty("QTDDEPEND", BigDecimal.ONE);
	}
	
}
