package br.com.meldaria.pes.model.folha.utils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FolhaTimeUtils {
	
	/**
	 * Turns a decimal hour value such as "7.5" or "7.05" into "H:MM" text, e.g. "7.5" becomes
	 * "7:50" and "7.05" becomes "7:05". The digits after the point are copied as minutes, not
	 * converted from a fraction of an hour. Null or empty input returns ":0".
	 */
	public static String formatarStringParaHoras(String hr){
		String horas = "";
		if ( hr != null && !"".equals(hr))
			horas = new BigDecimal(hr).setScale(2, RoundingMode.HALF_EVEN).toString();
		String formatada = "";
		int i, count = 0;
		//Preencher de 0 casas decimais do minuto caso seja menor que 2
		for(i = 0; i < horas.length(); i++){
			if(horas.charAt(i) == '.' || horas.charAt(i) == ','){
				formatada += ':';
				// Skips the separator so that the next loop starts on the first minute digit.
				i++;
				break;
			} else {
				formatada += horas.charAt(i);
			}
		}
		
		for(; count < 2 && i < horas.length(); count++, i++){
			formatada += horas.charAt(i);
		}
		
		// Pads a single minute digit on the right, so "7.5" gives "7:50".
		if (count < 2)
			formatada += "0";
		
		return formatada;
	}
	
	/**
	 * Converts a minute count into "H:MM" text. 150 minutes is 2.5 hours; the fraction 0.5 times
	 * 0.6 gives 2.30, which is shown as "2:30".
	 */
	public static String converterMinutosEmHoras(int minutos) {
		String horas = "";
		double minutosAux = minutos / 60.0;
		double horasAux = 0;
		if (minutos > 0)
			horasAux = Math.floor(minutosAux) + ((minutosAux % 1.0) * 0.6);
		else if (minutos < 0)
			horasAux = Math.ceil(minutosAux) + ((minutosAux % 1.0) * 0.6);
		
		//Arredondando resultado
		BigDecimal bigAux = new BigDecimal(horasAux);
		// Binary double arithmetic leaves values like 2.2999999; rounding to two places brings
		// them back to the intended HH.MM digits.
		bigAux = bigAux.setScale(2, RoundingMode.HALF_DOWN);
		horasAux = bigAux.doubleValue();
		
		horas += horasAux;
		horas = formatarStringParaHoras(horas);
				
		return horas;
	}
	
	/**
	 * Splits the "H:MM" text at the colon and rebuilds the value as H plus MM/100. For example,
	 * 150 minutes gives 2.30, not 2.5 hours.
	 */
	public static BigDecimal converterMinutosEmHorasBigDecimal(int minutos){
		String horas = converterMinutosEmHoras(minutos);
		String aux = "";
		String horasAux = "";
		
		for(int i=0; i < horas.length(); i++){
			if(horas.charAt(i) == ':'){
				horasAux = aux;
				aux = "";
			}else{
				aux += horas.charAt(i);
			}
		}
		
		return BigDecimal.valueOf(Double.parseDouble(horasAux) + (horas.startsWith("-") ? -1 : 1) * (Double.parseDouble(aux) / 100));
	}
	
	/**
	 * Unlike the method above, this divides MM by 60, so "2:30" gives 2.5 decimal hours. Input
	 * without a colon leaves horasAux empty, and parseDouble then throws.
	 */
	public static BigDecimal converterHorasStringBigDecimal(String horas){
		String aux = "";
		String horasAux = "";
		
		for(int i=0; i < horas.length(); i++){
			if(horas.charAt(i) == ':'){
				horasAux = aux;
				aux = "";
			}else{
				aux += horas.charAt(i);
			}
		}
		
		return BigDecimal.valueOf(Double.parseDouble(horasAux) + (horas.startsWith("-") ? -1 : 1) * (Double.parseDouble(aux) / 60));
	}
		
	/**
	 * Places a colon after the hour digits of an HHMM integer. Four digits split after two (1630
	 * gives "16:30"); any other length splits after the first digit (930 gives "9:30").
	 */
	public static String formatarStringParaHoras(Integer horas){
		String formatada = "";
		String horasString = horas.toString();
		int indexMark = horasString.length() == 4 ? 2 : 1;
		
		for (int i = 0; i < horasString.length(); i++){
			if (i == indexMark){
				formatada += ':';
				formatada += horasString.charAt(i);
			} else 
				formatada += horasString.charAt(i);
		}
				
		return formatada;
	}
	
	/**
	 * Reads an H.MM value, where the decimals are minutes, as total minutes. 2.30 gives 150; a
	 * single decimal digit counts as tens, so 2.3 also gives 150.
	 */
	public static int getMinutos(BigDecimal horas){
		int minutosTotais = 0;
		String horasString = horas.toString();
		String[] hrMin = horasString.split("\\.");
		
		int hr = Integer.valueOf(hrMin[0]);
		minutosTotais = hr * 60;
		
		if (hrMin.length > 1){
			if (hrMin[1].length() == 2)
				minutosTotais += Integer.valueOf(hrMin[1]);
			else
				minutosTotais += (Integer.valueOf(hrMin[1]) * 10);
		}
				
		return minutosTotais;
	}

	public static java.sql.Timestamp dataAddMonth(java.sql.Timestamp data, int amount) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());

		cal.add(Calendar.MONTH, amount);

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Adiciona minutos à data Timestamp (valor passado por parâmetro) e retorna data Timestamp
	 * @param data
	 * @param amount
	 * @return O mesmo timestamp mais o periodo adicionado em minutos
	 */
	public static Timestamp dataAddMinutes(java.sql.Timestamp data, int amount) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());

		cal.add(Calendar.MINUTE, amount);

		return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Left-pads the HHMM digits to four characters before parsing, so 930 becomes "0930".
	 */
	public static java.sql.Timestamp bigDecimalToTimestamp(BigDecimal horas) throws Exception {

		if (horas == null) {
			return null;
		}

		String val = horas.toString();

		if (val.length() == 1)
			val = "0"+val;
		if (val.length() == 2)
			val = "0"+val;
		if (val.length() == 3)
			val = "0"+val;
		
		return TimeUtils.toTimestamp(val, "HHmm");
	}

	/**
	 * Devolve a hora de um valor no formato de hora HHMM
	 * ex Hora 1630 => 16:30 
	 * @param hoursMinutes
	 * @return Devolve a hora
	 */
	public static int getHoursFromBigDecimal(BigDecimal hoursMinutes) {
		if (hoursMinutes != null) {
			// The fraction is dropped before splitting, so 1630.9 is read as 1630.
			int hoursMinutesInt = hoursMinutes.intValue();
			int hour = hoursMinutesInt / 100;
			return hour;
		} 

		return 0;
	}
	/**
	 * Devolve os minutos de um valor no formato de hora HHMM
	 * ex Hora 1630 => 16:30 
	 * @param hoursMinutes
	 * @return Devolve os minutos da hora24
	 */
	public static int getMinutesFromBigDecimal(BigDecimal hoursMinutes) {
		if (hoursMinutes != null) {
			int hoursMinutesInt = hoursMinutes.intValue();
			int minutes = hoursMinutesInt % 100;
			return minutes;
		} 

		return 0;
	}
	
	/**
	 * Calcula a quantidade de horas entre a entrada e a saida, ambas no formato HHMM.
	 * Se a entrada for maior que a saida, a saida e considerada no dia seguinte.
	 * @param entrada
	 * @param saida
	 * @return A QTD de horas no formato HHMM
	 * @throws Exception
	 */
	public static BigDecimal getQtdHorasNoPeriodo(BigDecimal entrada, BigDecimal saida) throws Exception{
		if (entrada == null || saida == null)
			return BigDecimal.ZERO;

		try {
			// When entrada and saida are both zero, the method returns zero instead of computing a
			// 24-hour span.
			if(!(BigDecimal.ZERO.compareTo(saida) == 0 && BigDecimal.ZERO.compareTo(entrada) == 0)){					
				int addDia = 0;
				
				// When entrada is later than saida, the shift is taken to cross midnight, so saida
				// is moved to the next day.
				if(entrada.compareTo(saida) > 0 ){						
					addDia = 1;
				}
				
				// Horario entrada
				BigDecimal hEnt = entrada.divide(BigDecimalUtil.CEM_VALUE);
				DecimalFormat decimalFormatter = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
				// The "0.00" pattern uses a comma as the decimal separator, and this
				// split looks for a comma. For 1630/100 it yields "16" and "30".
				String horaEnt = decimalFormatter.format(hEnt).substring(0, decimalFormatter.format(hEnt).indexOf(","));
				String minEnt = decimalFormatter.format(hEnt).substring(decimalFormatter.format(hEnt).toString().indexOf(",") + 1);

				// Horario saida		
				BigDecimal hSai = saida.divide(BigDecimalUtil.CEM_VALUE);
				String horaSai = decimalFormatter.format(hSai).substring(0, decimalFormatter.format(hSai).indexOf(","));
				String minSai = decimalFormatter.format(hSai).substring(decimalFormatter.format(hSai).toString().indexOf(",") + 1);

				//Calcula tempo entre entrada e saida;
				String dataIni = "01/01/1900" + " " + horaEnt + ":" + minEnt + ":" + "00";
				Timestamp tIni = TimeUtils.buildTimestamp(dataIni);
				
				Calendar calEnt = Calendar.getInstance();
				calEnt.setTimeInMillis(tIni.getTime());
				
				String dataFin = "01/01/1900" + " " + horaSai + ":" + minSai + ":" + "00";
				Timestamp tFin = TimeUtils.buildTimestamp(dataFin);
				
				Calendar calSai = Calendar.getInstance();
				calSai.setTimeInMillis(tFin.getTime());
				calSai.add(Calendar.DAY_OF_MONTH, addDia);
				
				Date dataEnt = calEnt.getTime();
				Date dataSai =  calSai.getTime();

				// The span is at most one day in milliseconds, which fits in an int.
				int tempoRestante = (int) (dataSai.getTime() - dataEnt.getTime());

				int horas = tempoRestante / (1000 * 60 * 60);
				int minutos = (tempoRestante % (1000 * 60 * 60)) / (1000 * 60);
				minutos = minutos % 60;

				if(minutos < 0){ // Minutos negativos sao convertidos para positivo
					minutos = minutos * (-1);
				}

				String totalDiferencaHoras = null;

				if(minutos == 0){
					totalDiferencaHoras = String.format("%02d",horas) + "00";	
				}else{
					totalDiferencaHoras = String.format("%02d",horas) + String.format("%02d",minutos);
				}

				// Hours and minutes are joined as digits, so 8h05 becomes 805.
				return BigDecimal.valueOf(Integer.parseInt(totalDiferencaHoras));
			}					
		} catch (Exception e){			
			e.printStackTrace();
			throw e;
		}
		
		return BigDecimal.ZERO;
	}
	
	/**transforma uma quantidade de minutos em um numero no formato HHMM
	 * @param minutos
	 * @return
	 */
	public static int getHorasPelosMinutos(BigDecimal minutos) throws Exception{
		if (minutos == null)
			return 0;

		int horaFinal = 0;
		int minInt = minutos.intValue();

		try {
			// For example, 570 minutes gives 900 + 30 = 930.
			int horas = (minInt / 60) * 100;
			int min = minInt % 60;
			horaFinal = horas + min;
			return horaFinal;
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**calcula a quantidade de minutos entre a entrada e a saida, ambas no formato HHMM
	 * @param entrada
	 * @param saida
	 * @return
	 */
	public static int getQtdMinutosNoPeriodo(BigDecimal entrada, BigDecimal saida) throws Exception{
		BigDecimal horas = BigDecimal.ZERO;
		int minutos = 0;

		if (entrada != null && saida != null)
			horas = getQtdHorasNoPeriodo(entrada, saida);

		if (horas.compareTo(BigDecimal.ZERO) > 0){
			// Converts HHMM to H.MM, e.g. 805 to 8.05, so that getMinutos reads the decimals as
			// minutes.
			horas = horas.divide(BigDecimal.valueOf(100));
			minutos += getMinutos(horas);
		}

		return minutos;
	}
	
	public static Timestamp getTimestamp(int hora,Timestamp data) throws Exception{
		return getTimestamp(BigDecimal.valueOf(hora), data);
	}
	
	/**multiplica a quantidade de horas por 60, obtendo a quantidade de minutos
	 * @param horas
	 * @return
	 */
	public static BigDecimal toMinutos(BigDecimal horas){
		return horas.multiply(BigDecimal.valueOf(60));
	}

	/**transforma um BigDecimal que representa quantidade de minutos em um numero que representa HHMM tipo 930 etc...
	 * @param minutos
	 * @return
	 */
	public static BigDecimal toHoras(BigDecimal minutos){
		// The fraction of a minute is dropped; 570.7 gives 930.
		int hours = (minutos.intValue() / 60) * 100;
        int minutes = minutos.intValue() % 60;
        return BigDecimal.valueOf(hours + minutes);
	}
	
	public static Timestamp getTimestamp(BigDecimal hora,Timestamp data) throws Exception{
		// Keeps only the day from data and replaces its time with hora in HHMM form. The split
		// below looks for the comma set on the formatter, the same as in getQtdHorasNoPeriodo.
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		
		Timestamp result = null;
		
		BigDecimal hEnt = hora.divide(BigDecimalUtil.CEM_VALUE);
		DecimalFormat decimalFormatter = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		String horaEnt = decimalFormatter.format(hEnt).substring(0, decimalFormatter.format(hEnt).indexOf(","));
		String minEnt = decimalFormatter.format(hEnt).substring(decimalFormatter.format(hEnt).toString().indexOf(",") + 1);
		
		//Converter Timestamp para String no formato dd/mm/yyyy e juntar com a hora
		String dataIni = sdf.format(data) + " " + horaEnt + ":" + minEnt + ":" + "00";
		result = TimeUtils.buildTimestamp(dataIni);
		return result;
	}
}
