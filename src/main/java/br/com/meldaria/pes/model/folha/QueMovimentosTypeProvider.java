/*
 * Loads payroll movement rows from a ResultSet into memory and serves one row at a time as named,
 * typed values. build reads every row and drops all-zero rows that another row with the same event
 * and sequence already covers. The constructor then merges rows that share an event-and-sequence
 * key into one row whose vlrMov and indice lists hold one entry per source row, and it records the
 * sequences seen for each event. Callers choose a row with position, which sets currentRow and
 * bumps stateFlag. getFields and getValues then expose that row's fields, with the list fields
 * read at the row's seqMov index.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.StateControl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueMovimentosTypeProvider implements IComplexTypeProvider, StateControl {
	/**
	 * 	Representation of a row from the underlying QueMovimentos
	 *
	 */
	private static class QueMovRow {
		BigDecimal codEmp;
		BigDecimal codFunc;
		String     tipMov;
		BigDecimal codEvento;
		int        tipEvento;
		String     unidade;
		double     prazo;
		BigDecimal codBco;
		BigDecimal numCheq;
		String     obs;
		BigDecimal codParcPens;
		BigDecimal codForm;
		String     descrEvento;
		BigDecimal nuFin;
		int        diasUteis;
		int        diasNaoUteis;
		
		/**
		 * vlrMov and indice are parallel lists with one entry per merged source row, and seqMov
		 * chooses which entry toObjectArray reports.
		 */
		ArrayList<BigDecimal> vlrMov; 
		ArrayList<BigDecimal> indice;
	
		String     baseLiquido;
		BigDecimal indice_Evento;
		BigDecimal vlrevento_Evento;		
		int		sequencia;
		BigDecimal indice_Hora;
		
		//Posição atual dentro de vlrMov/indice
		int		seqMov;
		
		/**
		 * Field values are copied one by one, with BigDecimals rebuilt from their text. The vlrMov
		 * and indice lists and indice_Hora are assigned by reference, so the copy shares them with
		 * this row. The copy's seqMov starts at 0.
		 */
		public QueMovRow copyItself(){
			QueMovRow aux = new QueMovRow();
			
			if(baseLiquido != null)
				aux.baseLiquido = new String(baseLiquido);
			if(codBco != null)
				aux.codBco = new BigDecimal(codBco.toString());
			if(codEmp != null)
				aux.codEmp = new BigDecimal(codEmp.toString());
			if(codEvento != null)
				aux.codEvento = new BigDecimal(codEvento.toString());
			if(codForm != null)
				aux.codForm = new BigDecimal(codForm.toString());
			if(codFunc != null)
				aux.codFunc = new BigDecimal(codFunc.toString());
			if(descrEvento != null)
				aux.descrEvento = new String(descrEvento);
			aux.diasNaoUteis = diasNaoUteis;
			aux.diasUteis = diasUteis;
			if(indice != null)
				aux.indice = indice;
			if(indice_Evento != null)
				aux.indice_Evento = new BigDecimal(indice_Evento.toString());
			if(nuFin != null)
				aux.nuFin = new BigDecimal(nuFin.toString());
			if(numCheq != null)
				aux.numCheq = new BigDecimal(numCheq.toString());
			if(obs != null)
				aux.obs = new String(obs);
			aux.prazo = prazo;
			aux.tipEvento = tipEvento;
			if(tipMov != null)
				aux.tipMov = new String (tipMov);
			if(unidade != null)
				aux.unidade = new String (unidade);
			if(vlrevento_Evento != null)
				aux.vlrevento_Evento = new BigDecimal (vlrevento_Evento.toString());
			if(vlrMov != null)
				aux.vlrMov = vlrMov;
			aux.sequencia = sequencia;
			if(indice_Hora != null)
				aux.indice_Hora = indice_Hora;
			aux.seqMov = 0;
			
			return aux;			
		}
		
		@SuppressWarnings("rawtypes")
		public Object[] toObjectArray() throws Exception {
			int index = 0;
			// One slot per declared field, in the same getDeclaredFields walk that getFields uses,
			// so values line up with the names reported there.
			int size = QueMovRow.class.getDeclaredFields().length;
			Object[] arr = new Object[size];
			for(final Field obj : QueMovRow.class.getDeclaredFields()) {
				// seqMov takes this branch but fills nothing and does not advance index, so one
				// slot of arr stays null. For example, with seqMov 1 and vlrMov [100, 50], the
				// vlrMov slot gets 50.
				if(obj.getName().equals("seqMov") || obj.getName().equals("vlrMov")
						|| obj.getName().equals("indice")){
					try{
						// A seqMov beyond the list size throws IndexOutOfBoundsException, which is
						// logged and rethrown below.
						if(obj.getName().equals("indice"))
							arr[index++] = indice.get(seqMov);
						else if (obj.getName().equals("vlrMov"))
							arr[index++] = vlrMov.get(seqMov);
					} catch (Exception e) {
						// A failed lookup is raised, so getValues reports it instead of returning
						// values shifted against the field names.
						System.err.println("Unable to get values with sequence "+seqMov + ". " + 
								codEmp + " : " + codFunc);
						throw e;
					}
				} else {
					arr[index++] = obj.get(this);
				}
			}
			return arr;
		}
		
		public List<IField> getFields() {
			List<IField> fds = new ArrayList<IField>();
			for(final Field f : QueMovRow.class.getDeclaredFields())
				fds.add(new IField() {
					
					public String getName() {
						return f.getName();
					}
					
					// Only String fields report VARCHAR. Every other field, including int, double
					// and the list fields, reports NUMERIC.
					public int getType() {
						if(f.getType().equals(String.class))
							return java.sql.Types.VARCHAR;
						else
							return java.sql.Types.NUMERIC;
					}
				});
			return fds;
		}
	}
	
	//Fields
	private HashMap<String,QueMovRow> rows = null;
	/**
	 * Maps an event code, taken as the integer value of codEvento in text, to the distinct
	 * sequences loaded for it.
	 */
	private HashMap<String,ArrayList<Integer>> queMovSequencias = null;
	/**
	 * Incremented on each successful position call.
	 */
	private int stateFlag = 0;
	private String currentRow = "";
	private String previousRow = "";
	/**
	 * Returned by getValues when currentRow matches no row. Each of its lists holds a single zero,
	 * so seqMov 0 resolves.
	 */
	private final QueMovRow EMPTY_ROW;
	
	/**
	 * The first row's key becomes the initial currentRow. When a key repeats and the stored row
	 * has tipMov "G", the new row replaces it. Otherwise the new row's first value and index are
	 * appended to the stored lists. For example, rows for event 12, sequence 1 with values 100 and
	 * 50 become one row with vlrMov [100, 50].
	 */
	private QueMovimentosTypeProvider(int maxValue, List<QueMovRow> linhas) {
		this.rows = new HashMap<String, QueMovimentosTypeProvider.QueMovRow>();
		this.queMovSequencias = new HashMap<String,ArrayList<Integer>>();
		for(QueMovRow row : linhas) {
			String key = getKey(row);
			QueMovRow aux = this.rows.get(key);
			if("".equals(this.currentRow))
				this.currentRow = key;

			if(aux != null) {
				if("G".equals(aux.tipMov)) {
					this.rows.remove(key);
					this.rows.put(key, row);
				} else {	
					aux.vlrMov.add(row.vlrMov.get(0));
					aux.indice.add(row.indice.get(0));
				}
			} else
				this.rows.put(key, row);
						
			// The first sequence for an event is always recorded. Later ones are skipped when
			// unidade is "V" or the sequence is already listed.
			String codEvento = String.valueOf(row.codEvento.intValue());
			ArrayList<Integer> seqs = this.queMovSequencias.get(codEvento);				
			if(seqs != null) {
				if(!"V".equals(row.unidade) && !seqs.contains(row.sequencia))
					seqs.add(row.sequencia);
			} else {
				seqs = new ArrayList<Integer>();
				seqs.add(row.sequencia);
				this.queMovSequencias.put(codEvento, seqs);
			}
		}
		EMPTY_ROW = new QueMovRow();
		EMPTY_ROW.vlrMov = new ArrayList<BigDecimal>() {{ add(BigDecimal.ZERO); }};
		EMPTY_ROW.indice = new ArrayList<BigDecimal>() {{ add(BigDecimal.ZERO); }};
	}
	
	private String getKey(String codEvento, String sequencia) {
		return codEvento + "_" + sequencia;
	}
	
	/**
	 * The key uses the text of codEvento before its first dot. For example, codEvento 12.00 with
	 * sequencia 3 gives "12_3".
	 */
	private String getKey(QueMovRow row) {
		String[] codParts = row.codEvento.toString().split("\\.");
		String index = codParts[0];
		String sequencia = Integer.toString(row.sequencia);
		return getKey(index, sequencia);
	}
	
	/**
	 * "I_" is removed from the id before lookup. For a movement event, the stored list itself is
	 * returned, so changes made by the caller reach this provider. Any other id gets a new list
	 * holding only 0.
	 */
	public ArrayList<Integer> getQueMovimentoSequencias(String formulaID) {
		ArrayList<Integer> sequencias = new ArrayList<Integer>();
		if(ehMov(formulaID)) {
			formulaID = formulaID.replace("I_","");
			ArrayList<Integer> seqs = this.queMovSequencias.get(formulaID);
			if(seqs != null) {
				sequencias = seqs;
			}
		} else
			sequencias.add(0);
		return sequencias;
	}
	
	/**
	 * True when some row of the event has a tipMov other than "G"; a null tipMov also counts.
	 */
	public boolean ehRegraOuMov(String formId){
		for(String evento : rows.keySet()) {
			if(ehEventoIgual(evento, formId) && !"G".equals(rows.get(evento).tipMov))
				return true;
		}
		return false;
	}
	
	public boolean ehMov(String formId){
		for(String evento : rows.keySet()) {
			// "FM".contains matches a tipMov of "F", "M", "FM" or an empty string.
			if(ehEventoIgual(evento, formId) && "FM".contains(rows.get(evento).tipMov))
				return true;
		}
		return false;
	}
		
	/**
	 * Compares the key text before the first "_" with formId without "I_". For example, "12_3" and
	 * "I_12" are equal.
	 */
	public boolean ehEventoIgual(String evento, String formId){
		String codEvento = StringUtils.getNullAsEmpty(evento).split("_")[0];
		formId = formId.replace("I_", "");
		boolean ehIgual = StringUtils.safelyEquals(codEvento, formId);
		return ehIgual;
	}
	
	/**
	 * Holds at most one saved indice list. setIndiceBackup returns false while one is already
	 * held, and loadIndiceBackup puts the list on whichever row is current when it runs.
	 */
	ArrayList<BigDecimal> indiceBackup=null;
	
	public boolean setIndiceBackup() {
		if (indiceBackup!=null)
			return false;
		QueMovRow currentRow=rows.get(this.currentRow);
		indiceBackup=currentRow.indice;
		return true;
	}
	
	public boolean loadIndiceBackup(){
		if (indiceBackup==null)
			return false;
		QueMovRow currentRow=rows.get(this.currentRow);
		currentRow.indice=indiceBackup;
		indiceBackup=null;
		return true;
	}
	
	/**
	 * The current row gets a one-element list, so after this only seqMov 0 resolves, and a higher
	 * seqMov makes getValues throw.
	 */
	public void setIndice(BigDecimal indice) {
		ArrayList<BigDecimal> auxInd = new ArrayList<BigDecimal>();
		auxInd.add(indice);
		QueMovRow currentRow=rows.get(this.currentRow);
		currentRow.indice=auxInd;
	}
	
	/**
	 * 	Builds a TypeProvider from the supplied ResultSet
	 */
	public static QueMovimentosTypeProvider build(ResultSet rs) throws Exception {
		// intValueExact throws ArithmeticException when codEvento has a nonzero fraction or
		// exceeds the int range.
		int maxValue = -1;
		ArrayList<QueMovRow> tempArray = new ArrayList<QueMovRow>(200);
		while(rs.next()) {
			QueMovRow row = new QueMovRow();
			row.baseLiquido		= rs.getString("BASELIQUIDO");
			
			row.codBco			= rs.getBigDecimal("CODBCO");
			row.codEmp			= rs.getBigDecimal("CODEMP");
			
			row.codEvento		= rs.getBigDecimal("CODEVENTO");
			if(row.codEvento.intValueExact() > maxValue) {
				maxValue=row.codEvento.intValueExact();
			}
			row.codForm			= rs.getBigDecimal("CODFORM");
			row.codFunc			= rs.getBigDecimal("CODFUNC");			
			row.descrEvento		= rs.getString("DESCREVENTO");		
			row.diasNaoUteis	= rs.getInt("DIASNAOUTEIS");
			row.diasUteis		= rs.getInt("DIASUTEIS");
						
			row.indice_Evento	= rs.getBigDecimal("INDICE_EVENTO");
			
			row.nuFin			= rs.getBigDecimal("NUFIN");
			row.numCheq			= rs.getBigDecimal("NUMCHEQ");
			row.obs				= rs.getString("OBS");
			row.codParcPens 	= rs.getBigDecimal("CODPARCPENS");
			row.prazo			= rs.getDouble("PRAZO");
			row.tipEvento		= rs.getInt("TIPEVENTO");
			row.tipMov			= rs.getString("TIPMOV");
			row.unidade			= rs.getString("UNIDADE");
			row.vlrevento_Evento= rs.getBigDecimal("VLREVENTO_EVENTO");
			row.vlrMov			= new ArrayList<BigDecimal>();
			row.vlrMov.add(rs.getBigDecimal("VLRMOV"));
			row.indice			= new ArrayList<BigDecimal>();
			row.indice.add(rs.getBigDecimal("INDICE"));
			row.sequencia		= rs.getInt("SEQUENCIA");
			row.indice_Hora		= rs.getBigDecimal("INDICE_HORA");
			row.seqMov			= 0;
			tempArray.add(row);
		}
		//Se, dentro do ResultSet, não houver nada para montar os itens,
		//removemos eles antes de fazer a montagem da estrutura que usaremos no motor.
		tempArray=removeEmpty(tempArray);
		// An empty result after filtering is registered and thrown as an IllegalStateException.
		if(tempArray.size() == 0)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00997", new IllegalStateException("ResultSet vazio para montagem do TypeProvider do QueMovimentos"));

		QueMovimentosTypeProvider qmtp = new QueMovimentosTypeProvider(maxValue,tempArray);
		return qmtp;
	}
	
	/**Remove as linhas do QueMov com índice e valor zerados quando existe outra linha
	 * para o mesmo evento e sequência.*/
	private static ArrayList<QueMovRow> removeEmpty(ArrayList<QueMovRow> tempArray) {
		// First collects rows whose single index and value both equal BigDecimal.ZERO.
		// BigDecimal.equals is scale-sensitive, so 0.00 does not qualify.
		ArrayList<QueMovRow> validate = new ArrayList<QueMovRow>(200);
		for(int i = 0;i<tempArray.size();i++) {
			QueMovRow aux = tempArray.get(i);
			if(aux.indice.size()==1 && isZero(aux.indice.get(0)) 
					&& isZero(aux.vlrMov.get(0))) {
				validate.add(aux);
			}
		}
		
		QueMovRow v_aux,aux;
		// Removes each collected row when another row, compared by identity, has an equal
		// codEvento and the same sequencia. For example, rows (12, 1, value 0, index 0) and (12,
		// 1, value 100, index 1) leave only the second. If two zero rows share a key, the first is
		// removed and the second stays.
		for(int i = 0;i<validate.size();i++) {
			v_aux = validate.get(i);
			for(int j = 0;j<tempArray.size();j++) {
				aux = tempArray.get(j);
				if(v_aux.equals(aux))
					continue;
				if(v_aux.codEvento.equals(aux.codEvento) && v_aux.sequencia == aux.sequencia) {
					tempArray.remove(v_aux);
					break;
				}
			}
		}
		return tempArray;
	}
	
	private static boolean isZero(BigDecimal val) {
		return BigDecimal.ZERO.equals(val);
	}
	
	/**
	 * An "I_" prefix is stripped and turns off seqMov updates. With atualizaSeq set, seqMov is
	 * incremented only when currentRow and previousRow are the same String object, because ==
	 * compares references. Otherwise previousRow takes the new key.
	 */
	public boolean position(String formulaId, boolean atualizaSeq, String sequencia){
		if(formulaId.startsWith("I_")){
			formulaId = formulaId.substring(2);
			atualizaSeq = false;
		}
		String key = getKey(formulaId, sequencia);
		if(rows.get(key)==null)
			return false;
		try {
			currentRow = key;
			stateFlag++;
			if(atualizaSeq){
				if(currentRow == previousRow && rows.get(key) != null)
					rows.get(key).seqMov++;
				else
					previousRow=currentRow;
			}
		} catch(NumberFormatException nfe) {
			System.out.println("Unable to parse index value from: " + formulaId);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Takes a complete key such as "12_3" and leaves seqMov unchanged.
	 */
	public boolean position(String key) {
		if(rows.get(key)==null)
			return false;
		currentRow = key;
		stateFlag++;
		return true;
	}
	
	public String getCurrentRowIndex() {
		return currentRow;
	}
	
	public int getStateFlag() {
		return stateFlag;
	}

	public List<IField> getFields() {
		QueMovRow qmr = rows.get(currentRow);
		return qmr.getFields();
	}

	/**
	 * Any failure, such as a seqMov beyond the lists, is registered and rethrown as an
	 * IllegalStateException.
	 */
	public Object[] getValues(Map<String, Object> params) {
		try {
			QueMovRow aux = rows.get(currentRow);
			if(aux == null) {
				aux = EMPTY_ROW;
			}
			return aux.toObjectArray();
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00998", new IllegalStateException("Unable to retrieve values from row due to: " + e.getMessage()));
		}
	}

	/**
	 * build reads every row during construction, so the provider holds no ResultSet to close.
	 */
	public void closeResultSet() { }	
}
