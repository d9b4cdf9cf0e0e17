/*
 * Lists ASOs and exams that the bundled SQL flags as expired and not sent, for one company up to a
 * reference instant, as audit items. The setters fill the parameters and auditar reads codEmp and
 * referencia. auditar opens a JDBC session, binds CODEMP and REFERENCIA into the query, and maps
 * each row to one Auditoria in group F with a readable search text. The result set, statement and
 * session are released in finally even when the query throws.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class RelacaoASOExameVencidoNaoEnviado extends AuditoriaEsocial
{
    /**
     * Company code bound as CODEMP and copied into every item and into each key.
     */
    private BigDecimal 	codEmp;
    private int 			sequencia = 0;
    private String 			tpAmb = null;
    /**
     * Reference instant bound as REFERENCIA in the query.
     */
    private Timestamp 		referencia = null;

    public BigDecimal getCodEmp() 
    {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) 
    {
        this.codEmp = codEmp;
    }

    public int getSequencia()
    {
        return sequencia;
    }

    public void setSequencia(int sequencia)
    {
        this.sequencia = sequencia;
    }

    public String getTpAmb()
    {
        return tpAmb;
    }

    public void setTpAmb(String tpAmb)
    {
        this.tpAmb = tpAmb;
    }

    public Timestamp getReferencia()
    {
        return referencia;
    }

    public void setReferencia(Timestamp referencia)
    {
        this.referencia = referencia;
    }

    /**
     * Returns false when the company code or the reference is missing, and true otherwise; no
     * other field is checked.
     */
    private boolean verificaParametros() throws Exception 
    {
        if (codEmp == null) { return false; }
        if (referencia == null) { return false; }
        return true;
    }

    @Override
    protected Collection<Auditoria> auditar() throws Exception
    {
        Collection<Auditoria> itensAuditoria = new ArrayList<Auditoria>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try
        {
            verificaParametros();

            // The session opened here is closed in finally, which runs with whatever has been
            // acquired before any failure.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            // Query text is loaded from a resource path relative to this class, and its named
            // parameters must be CODEMP and REFERENCIA.
            sql.appendSql(NativeSql.loadSQLFromResource(RelacaoASOExameVencidoNaoEnviado.class,
					"sql/RelacaoASOeExameVencidoEnaoEnviado.sql"));
            sql.setNamedParameter("CODEMP", this.codEmp);
            sql.setNamedParameter("REFERENCIA", this.referencia);
            res = sql.executeQuery();
            
            while (res.next())
            {
	            // Column names must match the aliases in the SQL; the dates are read as strings,
	            // so they show in whatever format the query produces.
	            BigDecimal 		NUASO = res.getBigDecimal("NUASO");
	            String 			INCONSISTENCIA = res.getString("INCONSISTENCIA");
	            
	            String 			CODFUNC = res.getString("CODFUNC");
	            String 			NOMEFUNC = res.getString("NOMEFUNC");
	            String 			DTVENCASO = res.getString("DTVENCASO");
	            String 			DTVENCIMENTO = res.getString("DTVENCIMENTO");
	            
                Auditoria itemAuditoria = new Auditoria();

                // Key is company:employee, e.g. "1:42" for codEmp 1 and CODFUNC 42, so several ASO
                // rows of one employee share the same key.
                StringBuffer chave = new StringBuffer();
                chave.append(this.codEmp).append(":").append(CODFUNC);

                // Labelled fields are joined with " || " for display; a null column appears as the
                // text "null", since StringBuffer.append writes it that way.
                StringBuffer infoPesq = new StringBuffer();
                infoPesq.append("C\u00f3digo do Funcion\u00e1rio: ").append(CODFUNC);
                infoPesq.append(" || ").append("Nome do Funcion\u00e1rio: ").append(NOMEFUNC);
                infoPesq.append(" || ").append("N\u00famero do ASO: ").append(NUASO);
                infoPesq.append(" || ").append("Data Vencimento ASO: ").append(DTVENCASO);
                infoPesq.append(" || ").append("Data Vencimento Exame: ").append(DTVENCIMENTO);
                infoPesq.append(" || ").append("Inconsist\u00eancia: ").append(INCONSISTENCIA);

                itemAuditoria.setCodEmp(this.codEmp);
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso("RELA\u00c7\u00c3O DE ASOS E EXAMES VENCIDOS E NO ENVIADOS");
                itemAuditoria.setInfoPesq(infoPesq.toString());

                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }
        }
        catch (Exception e)
        {
        	throw e;
        }
        finally
        {
            // Cleanup releases the result set first, then the statement, then the session.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}
