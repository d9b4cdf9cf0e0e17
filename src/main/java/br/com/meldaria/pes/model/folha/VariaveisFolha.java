/*
 * Keeps payroll variables by name for ISimpleTypeProvider, with one lazily created instance
 * returned by getInstance. The values and the set of non-volatile names live in static maps, so
 * every instance reads and writes the same data. The typed getters convert the stored objects,
 * each with its own default for a missing name.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.ISimpleTypeProvider;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class VariaveisFolha implements ISimpleTypeProvider {
	private static LazyReference<VariaveisFolha> singleton = new LazyReference<VariaveisFolha>( VariaveisFolha.class );	
	/**
	 * Only the four names put here count as non-volatile; isVolatile is true for any other name,
	 * including names never set. Only the keys are read, never the Boolean values.
	 */
	private final static Map<String, Boolean> estaticas = new HashMap<String, Boolean>();
	private final static Map<String, Object> values = new HashMap<String, Object>();
	static {
		estaticas.put( "REFERE", Boolean.valueOf( false ) );
		estaticas.put( "REFEREORIGEM", Boolean.valueOf( false ) );
		estaticas.put( "REFEREPAGTO", Boolean.valueOf( false ) );
		estaticas.put( "TIPFOL", Boolean.valueOf( false ) );
	}	
	
	public static VariaveisFolha getInstance() throws Exception {
		return singleton.get();
	}
	
	public Object getValue( String name ) {
		return values.get( name );
	}

	public boolean isVolatile( String name ) {
		return !estaticas.containsKey( name );
	}

	public void setValue( String name, Object value ) {
		values.put( name, value );
	}

	/**
	 * A missing or null value gives an empty string; other non-String values use toString.
	 */
	public String getString( String name ) {
		Object obj = values.get( name );
		if ( obj == null ) {
			return "";				
		}
		if ( obj instanceof String ) {
			return ( String ) obj;
		}
		return obj.toString();
	}

	/**
	 * A missing value reads as zero. Any other non-BigDecimal is parsed from its text, so a
	 * non-numeric value throws NumberFormatException.
	 */
	public BigDecimal getBigDecimal( String name ) {
		Object obj = values.get( name );
		if ( obj == null ) return BigDecimal.ZERO;
		if ( obj instanceof BigDecimal) return  (BigDecimal) obj;
		return new BigDecimal(obj.toString());
	}

	/**
	 * A missing value gives null, unlike the other getters; other types are converted from their
	 * text by TimeUtils.toTimestamp.
	 */
	public Timestamp getTimestamp( String name ) throws Exception {
		Object obj = values.get( name );
		if ( obj == null ) return null;
		if ( obj instanceof Timestamp) return  (Timestamp) obj;
		return TimeUtils.toTimestamp(obj.toString());
	}
}
