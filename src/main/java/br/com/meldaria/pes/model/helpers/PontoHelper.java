package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers for time-clock punches: shift state, the day's schedule and lateness or overtime limits.
 */
public class PontoHelper {

	public static final BigDecimal HORA_NULL = new BigDecimal(0);
	
	public static boolean fechouTurnoAnterior(DynamicVO infUltimoPto, Timestamp hoje) {

		// FALTA, DTMOV and SAIDA must be present. A null in any of them fails with an exception.
		if ((((String)infUltimoPto.getProperty("FALTA")).equalsIgnoreCase("S"))) {//se o dia do ponto foi falta
			return true;// o turno esta fechado
		} else {
			Timestamp ultimoDiaPto = (Timestamp)infUltimoPto.getProperty("DTMOV");//o dia do último ponto
			Timestamp hoje100Horas = PontoHelper.limpaHoraMinSecMiliseg(hoje);				//pego o hoje com todos os tempos a 0
			// Timestamp.equals also compares nanoseconds, so DTMOV must be stored exactly at local
			// midnight to match.
			if (ultimoDiaPto.equals(hoje100Horas)){									// se foram do mesmo dia
				return true;														// o turno esta fechado
			}
		}//se o dia do ultimo ponto é diferente do de hoje
		return !((BigDecimal)infUltimoPto.getProperty("SAIDA")).equals(BigDecimal.ZERO);// o turno está fechado se estiver de saida;
	}

	public static Timestamp limpaHoraMinSecMiliseg(Timestamp timestamp) {
		Calendar calendario = GregorianCalendar.getInstance();//crio um calendario
		calendario.setTimeInMillis(timestamp.getTime());	//seto a nossa data nele
		// HOUR_OF_DAY is set explicitly because clearing HOUR alone can leave an afternoon time at
		// 12. For example, 15:40:12.5 becomes 00:00:00.0 in the default time zone.
		calendario.clear(Calendar.HOUR);	//limpo o a part das horas	
		calendario.set(Calendar.HOUR_OF_DAY,0);
		calendario.clear(Calendar.MINUTE);	//limpo o a part das minutos
		calendario.clear(Calendar.SECOND); 	//limpo o a part das segundos
		calendario.clear(Calendar.MILLISECOND); //limpo o a part das milisegundos
		return new Timestamp(calendario.getTimeInMillis());//retorno um novo timestamp com o horário zerado
	}

	public static void main(String[] args) {
	}

	public static DynamicVO pegaCargaHorariaDoDia(Collection<DynamicVO> cargaHtodosDiasVO, Timestamp dtdia) {
		DynamicVO cargaHoraria = null;

		Calendar calendarDia = GregorianCalendar.getInstance();
		calendarDia.setTimeInMillis(dtdia.getTime());

		Iterator<DynamicVO> iteCargaH = cargaHtodosDiasVO.iterator();

		while(iteCargaH.hasNext()){
			cargaHoraria = iteCargaH.next();
			// DIASEM must use Calendar numbering, where Sunday is 1 and Saturday is 7. The first
			// matching row wins, and null is returned when no day matches.
			if(calendarDia.get(Calendar.DAY_OF_WEEK) == ((BigDecimal)cargaHoraria.getProperty("DIASEM")).intValue()){
				return cargaHoraria;
			}
		}
		return null;
	}
	
	public static Map<String, Object> pegaTipoMovTurnoCorrente(DynamicVO ultimoPto, Timestamp hoje){
		Map<String, Object> turnoTipoMov = new HashMap<String, Object>();

		Calendar calUltpto = GregorianCalendar.getInstance();
		Timestamp tsUltPto = PontoHelper.limpaHoraMinSecMiliseg((Timestamp)ultimoPto.getProperty("DTMOV"));
		calUltpto.setTimeInMillis(tsUltPto.getTime());

		Calendar calhj = GregorianCalendar.getInstance();
		calhj.setTimeInMillis(hoje.getTime());

		// On the same day, an open entry asks for an exit of the same shift, and a closed shift
		// asks for entry of the next one. Last exit of shift 2 gives TURNO 3 with E. On any other
		// day, the answer is shift 1 with E.
		if(calUltpto.get(Calendar.YEAR) == calhj.get(Calendar.YEAR) && calUltpto.get(Calendar.DAY_OF_YEAR) == calhj.get(Calendar.DAY_OF_YEAR)){
			if(((BigDecimal)ultimoPto.getProperty("SAIDA")).equals(BigDecimal.ZERO)){
				turnoTipoMov.put("TURNO", ((BigDecimal)ultimoPto.getProperty("TURNO")));
				turnoTipoMov.put("TIPOMOV", "S");
			} else{
				turnoTipoMov.put("TURNO", ((BigDecimal)ultimoPto.getProperty("TURNO")).add(BigDecimal.ONE));
				turnoTipoMov.put("TIPOMOV", "E");				
			}
		} else {
			turnoTipoMov.put("TURNO", BigDecimal.ONE);
			turnoTipoMov.put("TIPOMOV", "E");			
		}

		return turnoTipoMov;
	}

	/**
	 * Returns false when the punch exceeds the limit past the scheduled time. An entry of 495
	 * minutes against 480 with a limit of 10 gives 15 > 10, so false. A limit of 0 or less
	 * disables the check.
	 */
	public static boolean sobLimAtrasoExtraPto(BigDecimal limAtraso, 
			BigDecimal limExtra, 
			DynamicVO voCargaHor, 
			Boolean ehEntrada, 
			BigDecimal horadig) throws Exception{
		if(voCargaHor == null) {
			return true;//não tem para comparar nada de entrada ou saida 
		} else{
			if(ehEntrada){
				if(limAtraso.intValue()>0){
					String verificaEntrada = (String)voCargaHor.getProperty("VALENTRADA");
					if(verificaEntrada.equalsIgnoreCase("S")){
						BigDecimal entrada = (BigDecimal)voCargaHor.getProperty("ENTRADA");
						if(entrada != null && limAtraso != null && ((TimeUtils.time2Minutes(horadig).intValue()-TimeUtils.time2Minutes(entrada).intValue())>limAtraso.intValue())) {
							return false;
						}
					}	
				}

			} else{
				if(limExtra.intValue()>0){
					String verificaSaida = (String)voCargaHor.getProperty("VALSAIDA");
					if(verificaSaida.equalsIgnoreCase("S")){
						BigDecimal saida = (BigDecimal)voCargaHor.getProperty("SAIDA");
						if(saida != null && limExtra != null && (((TimeUtils.time2Minutes(horadig).intValue()-TimeUtils.time2Minutes(saida).intValue())>limExtra.intValue()))){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
