/*
 * Loads a job-and-salary change request from TFPREQACS by ID and checks whether it can still be
 * applied. After reading the row, it looks up the company's current payroll reference. It then
 * searches TFPBAS and TFPBASTESTE for a payroll of type N or R already calculated for that
 * employee and reference. If one exists the constructor throws. Otherwise the reference is stored,
 * and the getters and setters expose the loaded values as a plain holder.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class RequisicaoCarSal 
{			
	/**
	 * Used only to print the reference as day/month/four-digit year inside the PES_E00627 message.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	private BigDecimal id;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private Timestamp  dhSolicit;
	/**
	 * Filled by the constructor with the company's current reference, and only when no calculated
	 * payroll was found for it.
	 */
	private Timestamp  referencia;
	private BigDecimal cargo;
	private BigDecimal cargoAntigo;
	private BigDecimal codHistOcorCar;
	private String 	   descrHistOcorCar;
	private BigDecimal salario;
	private BigDecimal salarioAntigo;
	private BigDecimal codHistOcorSal;
	private String 	   descrHistOcorSal;
	
	/**
	 * Either returns a fully populated object with referencia set, or throws. A missing request
	 * raises PES_E00465 and an already-calculated payroll raises PES_E00627. Every error is
	 * printed and rethrown, and all statements are released in the finally block.
	 */
	public RequisicaoCarSal(BigDecimal id, JdbcWrapper jdbc) throws Exception
	{
		NativeSql sql     		= null;
		ResultSet rs      		= null;
		String query      		= "SELECT * FROM TFPREQACS WHERE ID = :ID";		
		NativeSql sqlFolha      = null;
		ResultSet rsFolha      	= null;
		// Both halves of the UNION bind the same three named parameters. A row from either the
		// regular or the test table therefore counts as a calculated payroll.
		String queryFolha       = "SELECT CODEMP FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA IN ('N', 'R')";
		
								queryFolha += " UNION ";
								
								queryFolha += " SELECT CODEMP FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA IN ('N', 'R')";
					
		try
		{				
			sql = new NativeSql(jdbc); 
			sql.appendSql( query );
			sql.setNamedParameter("ID", id );     

			rs = sql.executeQuery();

			if( rs.next() )
			{ 	
				// The ID comes from the argument, not from a column. Row values are read before
				// the payroll check, so codEmp and codFunc are available for it.
				this.id 			 	   = id;
				this.codEmp          	   = rs.getBigDecimal("CODEMP");
				this.codFunc         	   = rs.getBigDecimal("CODFUNC");
				this.dhSolicit       	   = rs.getTimestamp("DHSOLICIT");
				this.cargo             	   = rs.getBigDecimal("CARGO");
				this.cargoAntigo     	   = rs.getBigDecimal("CARGOANTIGO");
				this.codHistOcorCar        = rs.getBigDecimal("CODHISTOCORCAR");
				this.descrHistOcorCar      = rs.getString("DESCRHISTOCORCAR"); 
				this.salario           	   = rs.getBigDecimal("SALARIO");
				this.salarioAntigo   	   = rs.getBigDecimal("SALARIOANTIGO");
				this.codHistOcorSal		   = rs.getBigDecimal("CODHISTOCORSAL");
				this.descrHistOcorSal      = rs.getString("DESCRHISTOCORSAL");
				
				// The reference belongs to the company, not to the request, so every request of
				// the same company is checked against the same period.
				Timestamp datRef = FolhaUtils.getReferenciaAtualEmpresa(jdbc, this.codEmp);
				
				// a payroll already calculated for the current reference blocks the request
				sqlFolha = new NativeSql(jdbc); 
				
				sqlFolha.appendSql( queryFolha );
				sqlFolha.setNamedParameter("CODEMP", this.codEmp );     
				sqlFolha.setNamedParameter("CODFUNC", this.codFunc );     
				sqlFolha.setNamedParameter("REFERENCIA", datRef );     

				rsFolha = sqlFolha.executeQuery();
				
				if( rsFolha.next() ) 
				{ 						
					// The formatted reference is wrapped in '#' characters inside the message
					// text.
					throw SKError.registry( TSLevel.ERROR, "PES_E00627", new Exception("Funcionário já possui folha calculada na referência: #" + sdf.format( datRef ) + "#") );
				} 
				else
				{
					this.referencia = datRef;				
				}
			}
			else
			{
				throw SKError.registry( TSLevel.ERROR, "PES_E00465", new Exception("Erro ao buscar requisição de cargo e salário.") );		
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}		
		finally
		{
			// Closing the result sets sits in its own try, so a close failure is only printed and
			// cannot stop the two statements below from being released.
			try
			{
				if( rs != null )
				{
					rs.close();
					rs = null;
				}
				
				if( rsFolha != null )
				{
					rsFolha.close();
					rsFolha = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if( sqlFolha != null )
			{
				NativeSql.releaseResources(sqlFolha);
				sqlFolha = null;
			}
			
		}	
	}	
	
	public BigDecimal getId() {
		return id;
	}
	
	public BigDecimal getCodEmp() 
	{
		return codEmp;
	}	
	
	public BigDecimal getCodFunc() 
	{
		return codFunc;
	}

	public Timestamp getDhSolicit() 
	{
		return dhSolicit;
	}

	public Timestamp getReferencia() 
	{
		return referencia;
	}
	
	public BigDecimal getCargo() 
	{
		return cargo;
	}

	public BigDecimal getCargoAntigo() 
	{
		return cargoAntigo;
	}

	public BigDecimal getCodHistOcorCar() {
		return codHistOcorCar;
	}

	public String getDescrHistOcorCar() {
		return descrHistOcorCar;
	}

	public BigDecimal getSalario() 
	{
		return salario;
	}

	public BigDecimal getSalarioAntigo() 
	{
		return salarioAntigo;
	}
	
	public BigDecimal getCodHistOcorSal() {
		return codHistOcorSal;
	}

	public String getDescrHistOcorSal() {
		return descrHistOcorSal;
	}
	
	public void setId(BigDecimal id) {
		this.id = id;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public void setDhSolicit(Timestamp dhSolicit) {
		this.dhSolicit = dhSolicit;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public void setCargo(BigDecimal cargo) {
		this.cargo = cargo;
	}

	public void setCargoAntigo(BigDecimal cargoAntigo) {
		this.cargoAntigo = cargoAntigo;
	}

	public void setCodHistOcorCar(BigDecimal codHistOcorCar) {
		this.codHistOcorCar = codHistOcorCar;
	}

	public void setDescrHistOcorCar(String descrHistOcorCar) {
		this.descrHistOcorCar = descrHistOcorCar;
	}

	public void setSalario(BigDecimal salario) {
		this.salario = salario;
	}

	public void setSalarioAntigo(BigDecimal salarioAntigo) {
		this.salarioAntigo = salarioAntigo;
	}


	public void setCodHistOcorSal(BigDecimal codHistOcor) {
		this.codHistOcorSal = codHistOcor;
	}
	
	public void setDescrHistOcorSal(String descrHistOcor) {
		this.descrHistOcorSal = descrHistOcor;
	}
	
}
