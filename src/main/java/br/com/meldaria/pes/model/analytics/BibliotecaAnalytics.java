/*
 * Descriptive statistics over BigDecimal values, each offered for arrays and for lists; the list
 * forms copy the values to an array and delegate. Mean and variance divide at scale 10 with
 * HALF_UP rounding, and median and variance build on getMedia. OpcoesUnidade maps unit options to
 * the short codes returned by getValor.
 */
package br.com.meldaria.pes.model.analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BibliotecaAnalytics {
	
	public static enum OpcoesUnidade {
		
		REAIS("R"), DIAS("D"), HORAS("H"), NENHUMA("N"), REQUISICAO("REQ");
		
		private final String valor;
		
		private OpcoesUnidade(String valorOpcao) {
			valor = valorOpcao;
		}
		
		public String getValor() {
			return valor;
		}
	}
	
	/**
	 * Empty input divides by zero and throws ArithmeticException; otherwise the result has scale
	 * 10, e.g. {1, 2} gives 1.5000000000.
	 */
	public static BigDecimal getMedia(BigDecimal[] values) {
		BigDecimal total = BigDecimal.ZERO;
		for(BigDecimal valor : values) {
			total = total.add(valor);
		}
		
		return total.divide(BigDecimal.valueOf(values.length), 10, RoundingMode.HALF_UP);
	}
	
	public static BigDecimal getMedia(List<BigDecimal> values) {
		return getMedia(values.toArray(new BigDecimal[values.size()]));
	}
	
	public static BigDecimal getMax(BigDecimal[] values) {
		// Starts from Long.MIN_VALUE, so an empty input returns that value.
		BigDecimal max = new BigDecimal(Long.MIN_VALUE);
		for(BigDecimal valor : values) {
			if(valor.compareTo(max) == 1) {
				max = valor;
			}
		}
		
		return max;
	}

	public static BigDecimal getMax(List<BigDecimal> values) {
		return getMax(values.toArray(new BigDecimal[values.size()]));
	}
	
	public static BigDecimal getMin(BigDecimal[] values) {
		// Mirrors getMax: an empty input returns Long.MAX_VALUE.
		BigDecimal min = new BigDecimal(Long.MAX_VALUE);
		for(BigDecimal valor : values) {
			if(valor.compareTo(min) == -1) {
				min = valor;
			}
		}
		
		return min;
	}
	
	public static BigDecimal getMin(List<BigDecimal> values) {
		return getMin(values.toArray(new BigDecimal[values.size()]));
	}
	
	/**
	 * Finds both in a single pass and returns {min, max} in that order, starting from the same
	 * values as getMin and getMax.
	 */
	public static BigDecimal[] getMinMax(BigDecimal[] values) {
		BigDecimal min = new BigDecimal(Long.MAX_VALUE);
		BigDecimal max = new BigDecimal(Long.MIN_VALUE);
		for(BigDecimal valor : values) {
			if(valor.compareTo(min) == -1) {
				min = valor;
			}
			if(valor.compareTo(max) == 1) {
				max = valor;
			}
		}
		BigDecimal[] returnValue = { min, max};
		return returnValue;
	}
	
	public static BigDecimal[] getMinMax(List<BigDecimal> values) {
		return getMinMax(values.toArray(new BigDecimal[values.size()]));
	}
	
	/**
	 * Population variance, which divides the squared deviations by n and not by n - 1. Example {2,
	 * 4}: the mean is 3, the squares sum to 1 + 1 = 2, and 2 / 2 gives 1.0000000000.
	 */
	public static BigDecimal getVariancia(BigDecimal[] values) {
		
		BigDecimal totalDp = BigDecimal.ZERO;
		BigDecimal media = BibliotecaAnalytics.getMedia(values);
	 	for(BigDecimal valor : values) {
	 		BigDecimal diferenca = valor.subtract(media);
	 		totalDp = totalDp.add( diferenca.multiply(diferenca));
	 	}
	 	
	 	return totalDp.divide(BigDecimal.valueOf(values.length), 10, RoundingMode.HALF_UP);
	}
	
	public static BigDecimal getVariancia(List<BigDecimal> values) {
		return BibliotecaAnalytics.getVariancia(values.toArray(new BigDecimal[values.size()]));
	}
	
	public static BigDecimal getDesvioPadrao(BigDecimal[] values) {
		
		// The square root is taken in double precision, so the result has double precision and not
		// the scale-10 precision of the variance.
		return new BigDecimal(Math.sqrt(BibliotecaAnalytics.getVariancia(values).doubleValue()));
	}
	
	public static BigDecimal getDesvioPadrao(List<BigDecimal> values) {
		
		return new BigDecimal(Math.sqrt(BibliotecaAnalytics.getVariancia(values).doubleValue()));
	}
	
	public static BigDecimal getMediana(BigDecimal[] values) {
		int pos = 0;
		int n = values.length;
		// Sorts the given array in place; the list overload sorts only its copy and leaves the
		// list unchanged.
		Arrays.sort(values);
		
		// An even count averages the two middle values: {1, 3, 5, 7} uses positions 2 and 1,
		// giving (5 + 3) / 2 = 4.0000000000. An odd count returns the middle element as is.
		if(n % 2 == 0) {
			pos = n / 2;
			BigDecimal[] a = {values[pos], values[pos - 1]};
			return BibliotecaAnalytics.getMedia(a);
		} else {
			pos = (n - 1) / 2;
			return values[pos];
		}
	}
	
	public static BigDecimal getMediana(List<BigDecimal> values) {
		return getMediana(values.toArray(new BigDecimal[values.size()]));
	}
	
	/**
	 * Counts each value against all others in O(n²) and returns every value tied for the highest
	 * count, in order of first appearance. Example {1, 2, 2, 3, 3}: 1 counts once, then 2 reaches
	 * a count of 2 and clears the list, and 3 ties with it and is appended, giving {2, 3}.
	 */
	public static BigDecimal[] getModa(BigDecimal[] values) {
		List<BigDecimal> modes = new ArrayList<BigDecimal>();
	    int maxCount = 0;
	    
	    for (int i = 0; i < values.length; i++) {
	        int count = 0;
	        for (int j = 0; j < values.length; j++) {
	            if (values[j].compareTo(values[i]) == 0) {
	            	count++;
	            }
	        }
	        
	        if (count > maxCount) {
	            maxCount = count;
	            modes.clear();
	            modes.add(values[i]);
	        } else if (count == maxCount) {
	            if (!modes.contains(values[i])) {
	            	modes.add(values[i]);
	            }
	        }
	    }
	    
	    return modes.toArray(new BigDecimal[modes.size()]);
	}
	
	public static BigDecimal[] getModa(List<BigDecimal> values) {
		return getModa(values.toArray(new BigDecimal[values.size()]));
	}

}
