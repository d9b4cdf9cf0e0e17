/*
 * Holds one employee's payroll summary for a company, reference date and payroll type, and loads
 * that payroll's event lines from the database on demand. The constructor fixes the key and marks
 * types "M" and "I" as intermittent. setTeste and setSeqFolha must be called before the first
 * getEventos call, because they shape the query and the list is cached after it is loaded.
 * getEventos runs initializeEventos once; that method joins the payroll rows with the event table
 * and maps each row to a PayrollItem. releaseResources clears the key, the amounts and the cached
 * list.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.PayrollItem;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class FuncionarioResumo {
	private BigDecimal      codEmp;
	private BigDecimal      codFunc;
	private Timestamp       referencia;
	private String          tipFolha;
	private BigDecimal      seqFolha;
	private BigDecimal      salBase;
	private BigDecimal      salBruto;
	private BigDecimal      diasTrab;
	/**
	 * When true, non-intermittent events are read from the test payroll table, and each item also
	 * receives the original-value and audit columns.
	 */
	private boolean         teste;
	private boolean         intermitente = false;

	/**
	 * Null means not loaded yet, and getEventos queries only in that case; once filled, the same
	 * list is returned to every later caller.
	 */
	private ArrayList<PayrollItem> eventos = null;

	public FuncionarioResumo( BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipFolha ) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.referencia = referencia;
		this.tipFolha = tipFolha;

		// Example: tipFolha "M" or "I" sets intermitente, so events come from TFPFSU rows of type
		// 'N' instead of TFPFOL rows of the given type.
		if ( "M".equals( tipFolha ) || "I".equals( tipFolha ) )
			this.intermitente = true;
	}

	private void initializeEventos( JdbcWrapper jdbc, String impHollerit ) {
		NativeSql sql = null;
		ResultSet res = null;

		eventos = new ArrayList<PayrollItem>();

		// Only the exact value "S" restricts the result to events flagged for the pay slip; null
		// or any other value loads all events.
		boolean imprimeDoc = "S".equals( impHollerit );

		try {
			sql = new NativeSql( jdbc );

			if ( intermitente ) {
				sql.appendSql( "SELECT FSU.*, EVE.* FROM TFPFSU" );
				sql.appendSql( " FSU INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FSU.CODEVENTO" );
				sql.appendSql( " WHERE FSU.CODEMP = :CODEMP AND FSU.CODFUNC = :CODFUNC AND FSU.REFERENCIA = :REFERENCIA AND FSU.TIPFOLHA = 'N'" );
				if ( imprimeDoc )
					sql.appendSql( " AND EVE.IMPHOLLERIT = 'S'" );
				// A null seqFolha leaves the sequence unfiltered, so rows of every sequence for
				// that reference are returned.
				if ( seqFolha != null )
					sql.appendSql( " AND FSU.SEQFOLHA = :SEQFOLHA" );
			} else {
				sql.appendSql( "SELECT FOL.*, EVE.* FROM TFPFOL" );
				// Appended with no space, so the table name becomes TFPFOLTESTE and the alias
				// follows it.
				if ( teste )
					sql.appendSql( "TESTE" );
				sql.appendSql( " FOL INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO" );
				sql.appendSql( " WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = :TIPFOLHA" );
				if ( imprimeDoc )
					sql.appendSql( " AND EVE.IMPHOLLERIT = 'S'" );
			}

			// All six parameters are bound in both branches, while the SQL of each branch names
			// only some of them.
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			sql.setNamedParameter( "REFERENCIA", referencia );
			sql.setNamedParameter( "TIPFOLHA", tipFolha );
			sql.setNamedParameter( "SEQFOLHA", seqFolha );
			sql.setNamedParameter( "IMPHOLLERIT", impHollerit );

			res = sql.executeQuery();

			while ( res.next() ) {
				PayrollItem itm = new PayrollItem();
				itm.setDescEve( AnalyticUtils.upperCaseFirsts( res.getString( "DESCREVENTO" ) ) );
				itm.setBaseLiqEve( res.getString( "BASELIQUIDO" ) );
				itm.setAcumulador( res.getString( "ACUMULADOR" ) );
				itm.setCodEve( res.getBigDecimal( "CODEVENTO" ) );
				itm.setIndEve( res.getBigDecimal( "INDICE" ) );
				itm.setSeqEve( res.getInt( "SEQUENCIA" ) );
				itm.setTipoEve( res.getInt( "TIPEVENTO" ) );
				itm.setUnidEve( res.getString( "UNIDADE" ) );
				itm.setValEve( res.getBigDecimal( "VLREVENTO" ) );
				itm.setIncSobreMedias( res.getString( "INCSOBREMEDIAS" ) );
				itm.setIntegraCtb( res.getString( "INTEGRACTB" ) );
				itm.setImprimeHolerite( res.getString( "IMPHOLLERIT" ) );
				itm.setObs( res.getString( "OBS" ) );
				// These extra columns are read only when teste is set.
				if ( teste ) {
					itm.setVlrOriEve( res.getBigDecimal( "VLRORIGINAL" ) );
					itm.setIndOrigEve( res.getBigDecimal( "INDORIGINAL" ) );
					itm.setDigitadoEve( res.getString( "DIGITADO" ) );
					itm.setProtegido( res.getString( "PROTEGIDO" ) );
					itm.setCodUsuEve( res.getBigDecimal( "CODUSU" ) );
					itm.setUsadoESocial( res.getString( "USADOESOCIAL" ) );
					itm.setDtRefOrig( res.getTimestamp( "REFERENCIAORIG" ) );
					itm.setTipFolOrig( res.getString( "TIPFOLHAORIG" ) );
					itm.setDhalterEve( res.getTimestamp( "DHALTER" ) );
				}
				eventos.add( itm );
			}

		} catch ( Exception e ) {
			// A failed query leaves nothing cached, so a later getEventos call loads the events again.
			eventos = null;
			throw new RuntimeException( e );
		} finally {
			if ( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			if ( res != null ) {
				try {
					res.close();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * After this call the key fields are null and the cache is empty, so a later getEventos would
	 * query with null parameters; seqFolha, teste and intermitente keep their values.
	 */
	public void releaseResources() {
		codEmp = null;
		codFunc = null;
		referencia = null;
		tipFolha = null;
		salBase = null;
		salBruto = null;
		diasTrab = null;
		if ( eventos != null ) {
			eventos.clear();
			eventos = null;
		}
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public String getTipFolha() {
		return tipFolha;
	}

	public BigDecimal getSalBase() {
		return salBase;
	}

	public BigDecimal getSalBruto() {
		return salBruto;
	}

	public BigDecimal getDiasTrab() {
		return diasTrab;
	}

	/**
	 * impHollerit matters only when the list is loaded: on the first call, after releaseResources,
	 * or after a failed load. Later calls return the cached list whatever filter they pass. A
	 * database error reaches the caller as a RuntimeException.
	 */
	public ArrayList<PayrollItem> getEventos( JdbcWrapper jdbc, String impHollerit ) {
		if ( eventos == null )
			initializeEventos( jdbc, impHollerit );
		return eventos;
	}

	public void setTeste( boolean teste ) {
		this.teste = teste;
	}

	public void setCodEmp( BigDecimal codEmp ) {
		this.codEmp = codEmp;
	}

	public void setCodFunc( BigDecimal codFunc ) {
		this.codFunc = codFunc;
	}

	public void setReferencia( Timestamp referencia ) {
		this.referencia = referencia;
	}

	public void setTipFolha( String tipFolha ) {
		this.tipFolha = tipFolha;
	}

	public void setSalBase( BigDecimal salBase ) {
		this.salBase = salBase;
	}

	public void setSalBruto( BigDecimal salBruto ) {
		this.salBruto = salBruto;
	}

	public void setDiasTrab( BigDecimal diasTrab ) {
		this.diasTrab = diasTrab;
	}

	public void setSeqFolha( BigDecimal seqFolha ) {
		this.seqFolha = seqFolha;
	}
}
