/*
 * Imports clock punches from an AFD text file kept in a folha folder under the working directory.
 * writeAFD stores content in that file. importaAFD reads the file back and parses each line with
 * ImportadorPontoUtil, keeping only punch records. It sends each punch to the PontoProvider under
 * a company chosen by a query on the employee's PIS and the configured equipment. The shared
 * PontoConfig supplies the company and equipment codes and receives the last sent NSR, which the
 * provider then persists.
 */
package br.com.meldaria.pes.model.importadores.ponto.maquinas;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.importadores.ponto.PontoProvider;
import br.com.meldaria.pes.model.importadores.ponto.TipoRegistroPonto;
import br.com.meldaria.pes.model.importadores.ponto.util.ImportadorPontoUtil;
import br.com.meldaria.pes.model.importadores.ponto.vo.Ponto;
import br.com.meldaria.pes.model.importadores.ponto.vo.PontoConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public abstract class ImportaPontoImpl implements ImportaPonto {
	
	/**
	 * Supplies the default company code for each punch and the equipment code for the company
	 * query, and receives the last NSR after a successful import.
	 */
	private PontoConfig config;
	private PontoProvider provider;
	
	abstract public boolean openSession();
	
	public ImportaPontoImpl(JdbcWrapper jdbcWrapper, PontoConfig config)
	throws Exception {
		super();
		this.config = config;
		// The provider uses the caller's JDBC wrapper, while empresasValidadasFuncionario opens
		// its own session.
		this.provider = new PontoProvider(jdbcWrapper);
	}
	
	/**
	 * Expects the AFD file to already exist; if it does not, the FileInputStream constructor
	 * throws before anything is sent.
	 */
	protected JsonArray importaAFD() throws Exception {		
		JsonArray erros = new JsonArray();
		FileInputStream fis = null;
		try {
			List<Byte> bytes = new ArrayList<Byte>();
			File file = getAFDFile();
			fis = new FileInputStream( file );
			int b = 0;
			// The whole file is loaded into memory one byte at a time, then copied into an array
			// and decoded with the platform default charset.
			while( ( b = fis.read() ) != -1 ) {
				bytes.add((byte)b);
			}
			byte[] bs = new byte[ bytes.size() ];
			for( int i = 0; i < bytes.size(); i++) {
				bs[ i ] = bytes.get( i );
			}
			String content = new String( bs );
			// Trailing empty strings are dropped by split; any line too short for obterDadosAfd
			// throws and aborts the import before any punch is sent.
			String[] lines = content.split( "\n" );
			
			List<Ponto> pontos = new ArrayList<Ponto>();
			ImportadorPontoUtil pontoUtil = new ImportadorPontoUtil();
			for( String line : lines ) {
				Ponto ponto = pontoUtil.obterDadosAfd( line );
				// Only punch records are kept; other AFD record types are skipped.
				if( ponto.getTipoReg() == TipoRegistroPonto.BATIDA_DE_PONTO.getCode() )
					pontos.add( ponto );
			}
			
			// With no punches nothing is sent and the stored NSR is left unchanged.
			if( pontos.size() == 0 )  return erros;
		    
		    int lastNrs = -1;
		    
		    for( Ponto ponto : pontos ) {
		    	try {
		    		BigDecimal codEmp = this.config.getCodEmp();
		    		// Uses the first listed company that differs from the configured one, or the
		    		// configured one otherwise: with config 1 and result [1, 3] the punch goes to
		    		// 3, with [1] or an empty list it goes to 1.
		    		List<BigDecimal> empresas = empresasValidadasFuncionario( ponto.getPis() );
		    		for( int i = 0; i < empresas.size(); i++) {
		    			if( empresas.get( i ).compareTo( this.config.getCodEmp() ) != 0 ) {
		    				codEmp = empresas.get( i );
		    				break;
		    			}
		    		}
			    	// A non-null result is collected as an error and the loop goes on with the
			    	// next punch.
			    	JsonObject erro = provider.sendToAFDT( codEmp, ponto );
			    	if( erro != null ) erros.add( erro );
			    	// Holds the NSR of the last punch in file order, not necessarily the largest.
			    	lastNrs = ponto.getNrs();
		    	} catch( Exception e) {
		    		throw e;
		    	}
		    	
		    }
		    
		    // Reached only when every punch was sent without an exception, since an exception
		    // skips the NSR update and propagates.
		    if( lastNrs != -1 ) {
		    	this.config.seLastNsr( lastNrs );
		    	provider.updateNSR( this.config );
		    }
		} catch( Exception e) {
			throw e;
		} finally {
			if( fis != null )
				fis.close();
		}
	    
	    return erros;
	}
	
	/**
	 * Returns the companies of the employee with this PIS that are linked to the configured
	 * equipment through TFPEQP or TFPEMPREP, possibly none; it runs in its own Jape and JDBC
	 * session.
	 */
	private List<BigDecimal> empresasValidadasFuncionario(String pis) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		List<BigDecimal> res = new ArrayList<>();
		try {
			hnd = JapeSession.open();
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
		    jdbc = dwfEntityFacade.getJdbcWrapper();
		    jdbc.openSession();
		    sql = new NativeSql( jdbc );
		    sql.appendSql( "SELECT CODEMP\n" );
		    sql.appendSql( "FROM TFPFUN\n" );
		    sql.appendSql( "WHERE PIS=:PIS\n" );
		    sql.appendSql( "AND CODEMP IN(SELECT CODEMP FROM TFPEQP\n" );
		    sql.appendSql( "WHERE CODEQP=:CODEQP\n" );
		    sql.appendSql( "UNION SELECT CODEMP FROM TFPEMPREP\n" );
		    sql.appendSql( "WHERE CODEQP=:CODEQP)" );
		    sql.setNamedParameter( "PIS", pis );
		    sql.setNamedParameter( "CODEQP", this.config.getCodEqp() );
		    rs = sql.executeQuery();
		    while( rs.next() ) {
		    	res.add( rs.getBigDecimal( 1 ) );
		    }
		} catch( Exception e ) {
			throw e;
		} finally {
		    // Resources are released in reverse order of acquisition, on success and on failure.
		    if (rs != null) {
		    	rs.close();
		    	rs = null;		    	
		    }
		    if (sql != null) {
		    	NativeSql.releaseResources(sql);
		    	sql = null;		    	
		    }
			JdbcWrapper.closeSession(jdbc);
		    JapeSession.close(hnd);
		}
		return res;
	}
	
	/**
	 * Overwrites the same file that importaAFD reads, encoding the content with the platform
	 * default charset.
	 */
	protected void writeAFD(String content) throws Exception {
		FileOutputStream writer = null;
		try {
			File file = getAFDFile();
			writer = new FileOutputStream(file);
			writer.write( content.getBytes() );
		} catch( Exception e ) {
			throw e;
		} finally {
			if( writer != null )
				writer.close();
		}		
	}
	
	/**
	 * Creates only the last folder level if it is missing, so the working directory itself must
	 * exist.
	 */
	private File getAFDFile() {
		String root = System.getProperty( "user.dir" ) + "/folha/";
		File rFile = new File( root );
		if (!rFile.exists())
			rFile.mkdir();
		return new File(String.format("%s/pontos.afd", root));
	}
	
}
