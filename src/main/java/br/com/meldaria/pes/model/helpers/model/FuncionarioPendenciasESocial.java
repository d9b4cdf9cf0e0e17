/*
 * Immutable record of an employee's pending item, holding four string fields. It can only be
 * created through the nested Builder.
 */
package br.com.meldaria.pes.model.helpers.model;

public class FuncionarioPendenciasESocial {
	
	private String CODFUNC;
	private String CODEMP;
	private String NOMEFUNC;
	private String OBS;
	
	/**
	 * Each setter returns the builder itself for chaining. Fields never set stay null in the built
	 * object.
	 */
	public static class Builder {
		private String CODFUNC;
		private String CODEMP;
		private String NOMEFUNC;
		private String OBS;
		
		public Builder CODFUNC(final String CODFUNC) {
			this.CODFUNC = CODFUNC;
			return this;
		}
		
		public Builder CODEMP(final String CODEMP) {
			this.CODEMP = CODEMP;
			return this;
		}
		
		public Builder NOMEFUNC(final String NOMEFUNC) {
			this.NOMEFUNC = NOMEFUNC;
			return this;
		}
		
		public Builder OBS(final String OBS) {
			this.OBS = OBS;
			return this;
		}
		
		/**
		 * Copies the builder's current values into a new object, so later builder calls do not
		 * affect instances already built.
		 */
		public FuncionarioPendenciasESocial build() {
			return new FuncionarioPendenciasESocial(this);
		}
	}
	
	/**
	 * Private, so build is the only way to create an instance, and the class exposes getters only.
	 */
	private FuncionarioPendenciasESocial(Builder builder) {
		this.CODFUNC = builder.CODFUNC;
		this.CODEMP = builder.CODEMP;
		this.NOMEFUNC = builder.NOMEFUNC;
		this.OBS = builder.OBS;
	}
	
	public String getCODFUNC() {
		return CODFUNC;
	}

	public String getCODEMP() {
		return CODEMP;
	}

	public String getNOMEFUNC() {
		return NOMEFUNC;
	}

	public String getOBS() {
		return OBS;
	}
	
}
