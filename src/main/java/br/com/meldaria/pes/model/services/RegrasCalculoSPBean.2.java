package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.RegraCalculoUtils;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

/**
 * Service bean that reads calculation rules (TFPREGCALC) and answers the caller with JSON built
 * through FolhaReturnObject.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Shared by every call. It formats dates as day/month/year with no time part, unlike the
	 * DTNASCRESP field further down.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Loads the calculation rule (TFPREGCALC) given by CODREGCALC and returns its row as JSON.
	 */
	public void getCadastroRegra(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();
		int i = 0;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Opens the payroll session on this wrapper. The finally block ends it with
			// jdbc.closeSession().
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The code is read as a BigDecimal and passed unchanged both to the query and to
			// RegraCalculoUtils at the end of the row mapping.
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			sql = new NativeSql(jdbc);
			// The key goes in as a named parameter, not by string concatenation, so the request
			// value never becomes part of the SQL text.
			sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();
			// With no matching rule, the block is skipped and a success answer is still sent,
			// holding an empty "regra" array.
			if (rs.next())
			{
				// Numeric columns read with getInt, getLong or getDouble become 0 when the column
				// is NULL, because JDBC maps SQL NULL to zero for primitives. A client cannot tell
				// "unset" from 0 for those fields. String and BigDecimal columns keep NULL, which
				// Gson writes as a JSON null.
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("ABATEACRESCCRED", rs.getString("ABATEACRESCCRED"));
				resultJson.addProperty("ABATECOMPEXTRA", rs.getString("ABATECOMPEXTRA"));
				resultJson.addProperty("ABATEFERDIVD", rs.getString("ABATEFERDIVD"));
				resultJson.addProperty("ABATEFERDIVS", rs.getString("ABATEFERDIVS"));
				resultJson.addProperty("ABATPERTOLER", rs.getString("ABATPERTOLER"));
				resultJson.addProperty("APIPORPERIODOAQUI", rs.getString("APIPORPERIODOAQUI"));
				resultJson.addProperty("APLICALEIAPI", rs.getString("APLICALEIAPI"));
				// A double is used here, so decimal values pass through binary floating point
				// before reaching the JSON.
				resultJson.addProperty("ARREDSALLIQ", rs.getDouble("ARREDSALLIQ"));
				resultJson.addProperty("ATRASODSRFER", rs.getString("ATRASODSRFER"));
				resultJson.addProperty("ATRASODSRFERNOT", rs.getString("ATRASODSRFERNOT"));
				resultJson.addProperty("ATRASOEXCEDENTE", rs.getString("ATRASOEXCEDENTE"));
				resultJson.addProperty("ATRASOEXCEDENTENOT", rs.getString("ATRASOEXCEDENTENOT"));
				resultJson.addProperty("ATRASOEXTRA", rs.getString("ATRASOEXTRA"));
				resultJson.addProperty("ATRASOEXTRANOT", rs.getString("ATRASOEXTRANOT"));
				resultJson.addProperty("ATRASOSUM444", rs.getString("ATRASOSUM444"));
				resultJson.addProperty("ATRASOSUM444NOT", rs.getString("ATRASOSUM444NOT"));
				resultJson.addProperty("ATUALATRASODSR", rs.getInt("ATUALATRASODSR"));
				resultJson.addProperty("ATUMOVMEN", rs.getString("ATUMOVMEN"));
				resultJson.addProperty("AVOPCPORFALTAR", rs.getString("AVOPCPORFALTAR"));
				resultJson.addProperty("BAIXAACRESCIMO", rs.getString("BAIXAACRESCIMO"));
				resultJson.addProperty("BATIDAEXCECAO", rs.getString("BATIDAEXCECAO"));
				resultJson.addProperty("CALCFERPERAQUI", rs.getString("CALCFERPERAQUI"));
				resultJson.addProperty("CALCPARCFER", rs.getString("CALCPARCFER"));
				resultJson.addProperty("CALCRESIDUO", rs.getString("CALCRESIDUO"));
				resultJson.addProperty("CALCRESIDUOADM", rs.getString("CALCRESIDUOADM"));
				resultJson.addProperty("CALCRESIDUOFER", rs.getString("CALCRESIDUOFER"));
				resultJson.addProperty("CALCRESIDUORESC", rs.getString("CALCRESIDUORESC"));
				resultJson.addProperty("CENTIRF", rs.getString("CENTIRF"));
				resultJson.addProperty("CENTVALORES", rs.getString("CENTVALORES"));
				resultJson.addProperty("CODEVEINDENIZA", rs.getInt("CODEVEINDENIZA"));
				resultJson.addProperty("CODEVENATRASO", rs.getInt("CODEVENATRASO"));
				resultJson.addProperty("CODEVENBHORAS", rs.getInt("CODEVENBHORAS"));
				resultJson.addProperty("CODEVENCRED", rs.getInt("CODEVENCRED"));
				resultJson.addProperty("CODEVENDEB", rs.getInt("CODEVENDEB"));
				resultJson.addProperty("CODEVENDFCNOT", rs.getInt("CODEVENDFCNOT"));
				resultJson.addProperty("CODEVENDOMIN", rs.getInt("CODEVENDOMIN"));
				resultJson.addProperty("CODEVENEXCNOT", rs.getInt("CODEVENEXCNOT"));
				resultJson.addProperty("CODEVENEXTNOT", rs.getInt("CODEVENEXTNOT"));
				resultJson.addProperty("CODEVENFALTAS", rs.getInt("CODEVENFALTAS"));
				resultJson.addProperty("CODEVENFERIADO", rs.getInt("CODEVENFERIADO"));
				resultJson.addProperty("CODEVENFERIADONOT", rs.getInt("CODEVENFERIADONOT"));
				resultJson.addProperty("CODEVENNOTUR", rs.getInt("CODEVENNOTUR"));
				resultJson.addProperty("CODEVENNOTURLAV", rs.getInt("CODEVENNOTURLAV"));
				resultJson.addProperty("CODEVENNOTURPEC", rs.getInt("CODEVENNOTURPEC"));
				resultJson.addProperty("CODEVESOBREAVISO", rs.getInt("CODEVESOBREAVISO"));
				resultJson.addProperty("CODEVENPADRAO", rs.getInt("CODEVENPADRAO"));
				resultJson.addProperty("CODEVENPOSPRI", rs.getInt("CODEVENPOSPRI"));
				resultJson.addProperty("CODEVENPRI", rs.getInt("CODEVENPRI"));
				resultJson.addProperty("CODEVESUM444", rs.getInt("CODEVESUM444"));
				resultJson.addProperty("CODEVESUM444NOT", rs.getInt("CODEVESUM444NOT"));
				// Echoes the key from the row as an int, not the BigDecimal from the request.
				resultJson.addProperty("CODREGCALC", rs.getInt("CODREGCALC"));
				resultJson.addProperty("COMPENSACAO", rs.getString("COMPENSACAO"));
				resultJson.addProperty("COMPDSRFER", rs.getString("COMPDSRFER"));
				resultJson.addProperty("COMPDSRFERNOT", rs.getString("COMPDSRFERNOT"));
				resultJson.addProperty("COMPEXCEDENTE", rs.getString("COMPEXCEDENTE"));
				resultJson.addProperty("COMPEXCEDENTENOT", rs.getString("COMPEXCEDENTENOT"));
				resultJson.addProperty("COMPEXTRA", rs.getString("COMPEXTRA"));
				resultJson.addProperty("COMPEXTRANOT", rs.getString("COMPEXTRANOT"));
				resultJson.addProperty("COMPLETAUMANO", rs.getInt("COMPLETAUMANO"));
				resultJson.addProperty("COMPSUM444", rs.getString("COMPSUM444"));
				resultJson.addProperty("COMPSUM444NOT", rs.getString("COMPSUM444NOT"));
				resultJson.addProperty("CONSIDERAMESRESC", rs.getString("CONSIDERAMESRESC"));
				resultJson.addProperty("CPFRESPFOLHA", rs.getString("CPFRESPFOLHA"));
				resultJson.addProperty("DECTERCPROJETADEZ", rs.getString("DECTERCPROJETADEZ"));
				resultJson.addProperty("DESCHRNEGJUSTAC", rs.getString("DESCHRNEGJUSTAC"));
				resultJson.addProperty("DESCHRNEGSEMJUSTAC", rs.getString("DESCHRNEGSEMJUSTAC"));
				resultJson.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
				resultJson.addProperty("DIARETIRADPD", rs.getInt("DIARETIRADPD"));
				resultJson.addProperty("DIARETIRADPDSF", rs.getInt("DIARETIRADPDSF"));
				// A NULL flag is sent as "N", so the client always gets a value for this field.
				// Every other string flag passes NULL through unchanged.
				resultJson.addProperty("DIVHOMOLOGNET", rs.getString("DIVHOMOLOGNET") == null ? "N" : rs.getString("DIVHOMOLOGNET"));
				resultJson.addProperty("DOISPER13S", rs.getString("DOISPER13S"));
				resultJson.addProperty("DOISPERFER", rs.getString("DOISPERFER"));
				resultJson.addProperty("DOISPERRESC", rs.getString("DOISPERRESC"));
				resultJson.addProperty("DSRMOTORISTA", rs.getString("DSRMOTORISTA"));
				// A NULL date becomes a JSON null here. DTNASCRESP below uses an empty string
				// instead, so clients must handle both forms.
				Timestamp dtInicioApuraBh = rs.getTimestamp("DTINICIOAPURABH");
				resultJson.addProperty("DTINICIOAPURABH", dtInicioApuraBh != null ? sdf.format(dtInicioApuraBh) : null);
				Timestamp dtNascResp = rs.getTimestamp("DTNASCRESP");
				if (dtNascResp != null)
				{
					// Timestamp.toString uses the JDBC escape form, year-month-day
					// hour:minute:second.fraction, not the dd/MM/yyyy pattern of sdf. For example,
					// midnight comes out with a trailing " 00:00:00.0".
					resultJson.addProperty("DTNASCRESP", rs.getTimestamp("DTNASCRESP").toString());
				}
				else
				{
					// Empty string rather than null, which keeps the property present with a
					// string value.
					resultJson.addProperty("DTNASCRESP", "");
				}
				resultJson.addProperty("ENVIADOMFERMOV", rs.getString("ENVIADOMFERMOV"));
				resultJson.addProperty("ENVIADSRMOV", rs.getString("ENVIADSRMOV"));
				resultJson.addProperty("ENVIAHEFALTAFOL", rs.getString("ENVIAHEFALTAFOL"));
				resultJson.addProperty("ENVIASABMOV", rs.getString("ENVIASABMOV"));
				resultJson.addProperty("ESTENDEADN", rs.getString("ESTENDEADN"));
				resultJson.addProperty("EVECREDLIMSEM", rs.getInt("EVECREDLIMSEM"));
				resultJson.addProperty("EVEJUSTACDOMFER", rs.getInt("EVEJUSTACDOMFER"));
				resultJson.addProperty("EVEJUSTACFAIXA1", rs.getInt("EVEJUSTACFAIXA1"));
				resultJson.addProperty("EVEJUSTACFAIXA2", rs.getInt("EVEJUSTACFAIXA2"));
				resultJson.addProperty("EVESEMJUSTACDOMFER", rs.getInt("EVESEMJUSTACDOMFER"));
				resultJson.addProperty("EVESEMJUSTACFAIXA1", rs.getInt("EVESEMJUSTACFAIXA1"));
				resultJson.addProperty("EVESEMJUSTACFAIXA2", rs.getInt("EVESEMJUSTACFAIXA2"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("FALTADESCDSR", rs.getString("FALTADESCDSR"));
				resultJson.addProperty("FEVEREIRO30", rs.getString("FEVEREIRO30"));
				resultJson.addProperty("HORASSEMCCT", rs.getDouble("HORASSEMCCT"));
				resultJson.addProperty("HRDIARIABCOHR", rs.getInt("HRDIARIABCOHR"));
				resultJson.addProperty("HREXTRAATE", rs.getInt("HREXTRAATE"));
				resultJson.addProperty("HRFAIXA1", rs.getInt("HRFAIXA1"));
				resultJson.addProperty("HRFAIXA2", rs.getInt("HRFAIXA2"));
				// The hour bounds are read as long values. As with the other primitives, NULL
				// arrives as 0.
				resultJson.addProperty("HRLAVOURAFIM", rs.getLong("HRLAVOURAFIM"));
				resultJson.addProperty("HRLAVOURAINICIO", rs.getLong("HRLAVOURAINICIO"));
				resultJson.addProperty("HRLIMITEDIABH", rs.getInt("HRLIMITEDIABH"));
				resultJson.addProperty("HRPECUARIAFIM", rs.getLong("HRPECUARIAFIM"));
				resultJson.addProperty("HRPECUARIAINICIO", rs.getLong("HRPECUARIAINICIO"));
				resultJson.addProperty("HRSEMANAL", rs.getInt("HRSEMANAL"));
				resultJson.addProperty("HRURBANAFIM", rs.getLong("HRURBANAFIM"));
				resultJson.addProperty("HRURBANAINICIO", rs.getLong("HRURBANAINICIO"));
				resultJson.addProperty("INCLUIREFEICAOADNOT", rs.getString("INCLUIREFEICAOADNOT"));
				resultJson.addProperty("INDENIZADESCANSO", rs.getInt("INDENIZADESCANSO"));
				resultJson.addProperty("INDENIZAINTERVALO", rs.getInt("INDENIZAINTERVALO"));
				resultJson.addProperty("INICIOSEMANA", rs.getInt("INICIOSEMANA"));
				resultJson.addProperty("IRFMIN", rs.getDouble("IRFMIN"));
				resultJson.addProperty("FERPROPERAQUI", rs.getString("FERPROPERAQUI"));
				resultJson.addProperty("LANCFERADIANT", rs.getString("LANCFERADIANT"));
				resultJson.addProperty("LIMATRASODSR", rs.getInt("LIMATRASODSR"));
				resultJson.addProperty("LIMMINHEXTRA", rs.getLong("LIMMINHEXTRA"));
				resultJson.addProperty("LIMMINTOLATR", rs.getLong("LIMMINTOLATR"));
				resultJson.addProperty("LIMMAXHEXTBAT", rs.getLong("LIMMAXHEXTBAT"));
				resultJson.addProperty("LIMMAXATRBAT", rs.getLong("LIMMAXATRBAT"));
				resultJson.addProperty("MAIORVALQTD13S", rs.getInt("MAIORVALQTD13S"));
				resultJson.addProperty("MAIORVALQTD13SRESC", rs.getInt("MAIORVALQTD13SRESC"));
				resultJson.addProperty("MAIORVALQTDFER", rs.getInt("MAIORVALQTDFER"));
				resultJson.addProperty("MAIORVALQTDFERRESC", rs.getInt("MAIORVALQTDFERRESC"));
				resultJson.addProperty("MAIORVALQTDRESC", rs.getInt("MAIORVALQTDRESC"));
				resultJson.addProperty("MANTEMPERAQUIS", rs.getString("MANTEMPERAQUIS"));
				resultJson.addProperty("MESCARENCIA", rs.getInt("MESCARENCIA"));
				resultJson.addProperty("MESCARENCIAATRASO", rs.getInt("MESCARENCIAATRASO"));
				resultJson.addProperty("MESDATABASE", rs.getInt("MESDATABASE"));
				resultJson.addProperty("MESESMEDIAFER", rs.getInt("MESESMEDIAFER"));
				resultJson.addProperty("MESPROPAVISO", rs.getString("MESPROPAVISO"));
				resultJson.addProperty("METODOAPURABH", rs.getInt("METODOAPURABH"));
				resultJson.addProperty("MINDIASFER", rs.getInt("MINDIASFER"));
				resultJson.addProperty("MOVMEDIAS", rs.getString("MOVMEDIAS"));
				resultJson.addProperty("NUFAIXAPGTOBH", rs.getInt("NUFAIXAPGTOBH"));
				resultJson.addProperty("NUFAIXARECESSO", rs.getInt("NUFAIXARECESSO"));
				resultJson.addProperty("NULIMITEHR", rs.getInt("NULIMITEHR"));
				resultJson.addProperty("PAGATRASO", rs.getInt("PAGATRASO"));
				resultJson.addProperty("PAGHSEXTRA", rs.getInt("PAGHSEXTRA"));
				resultJson.addProperty("PER13S", rs.getString("PER13S"));
				resultJson.addProperty("PERCDOMFER", rs.getDouble("PERCDOMFER"));
				resultJson.addProperty("PERCHRFAIXA1", rs.getDouble("PERCHRFAIXA1"));
				resultJson.addProperty("PERCHRFAIXA2", rs.getDouble("PERCHRFAIXA2"));
				resultJson.addProperty("PERFER", rs.getString("PERFER"));
				resultJson.addProperty("PERRESC", rs.getString("PERRESC"));
				resultJson.addProperty("PRAZOMAXDIASEXP", rs.getInt("PRAZOMAXDIASEXP"));
				resultJson.addProperty("CONVSDOSALDIAHOR", rs.getString("CONVSDOSALDIAHOR"));
				resultJson.addProperty("PROVFERMEDIAS", rs.getString("PROVFERMEDIAS"));
				resultJson.addProperty("QTDULTMESPER13S", rs.getInt("QTDULTMESPER13S"));
				resultJson.addProperty("QTDULTMESPERFER", rs.getInt("QTDULTMESPERFER"));
				resultJson.addProperty("QTDULTMESPERRESC", rs.getInt("QTDULTMESPERRESC"));
				resultJson.addProperty("QUITABCOHORAS", rs.getString("QUITABCOHORAS"));
				resultJson.addProperty("QUITAFERMENORQ10", rs.getString("QUITAFERMENORQ10"));
				resultJson.addProperty("REAJUSTEPROP", rs.getString("REAJUSTEPROP"));
				resultJson.addProperty("CONSIDERAMESADM", rs.getString("CONSIDERAMESADM"));
				resultJson.addProperty("CALCCOMPPERC", rs.getString("CALCCOMPPERC"));
				resultJson.addProperty("CALCCOMPPERCMEN", rs.getString("CALCCOMPPERCMEN"));
				resultJson.addProperty("TIPOARRD", rs.getString("TIPOARRD"));
				// Rounding factors stay as BigDecimal, so scale and exact digits are kept in the
				// JSON number.
				resultJson.addProperty("FATORARRD", rs.getBigDecimal("FATORARRD"));
				resultJson.addProperty("TIPOARRDMEN", rs.getString("TIPOARRDMEN"));
				resultJson.addProperty("FATORARRDMEN", rs.getBigDecimal("FATORARRDMEN"));
				resultJson.addProperty("PERCHEIOCOMP", rs.getString("PERCHEIOCOMP"));
				resultJson.addProperty("REGRACLTCCT", rs.getInt("REGRACLTCCT"));
				resultJson.addProperty("REMUMINIMA", rs.getDouble("REMUMINIMA"));
				resultJson.addProperty("RESPFOLHA", rs.getString("RESPFOLHA"));
				resultJson.addProperty("SEMANASPORMES", rs.getDouble("SEMANASPORMES"));
				resultJson.addProperty("TIPARRED", rs.getString("TIPARRED"));
				resultJson.addProperty("TIPMES", rs.getString("TIPMES"));
				resultJson.addProperty("TIPMOVMEDIAS", rs.getString("TIPMOVMEDIAS"));
				resultJson.addProperty("TIPODIVD13S", rs.getString("TIPODIVD13S"));
				resultJson.addProperty("TIPODIVDFER", rs.getString("TIPODIVDFER"));
				resultJson.addProperty("TIPODIVDRESC", rs.getString("TIPODIVDRESC"));
				resultJson.addProperty("TIPODIVS13S", rs.getString("TIPODIVS13S"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("TIPODIVSFER", rs.getString("TIPODIVSFER"));
				resultJson.addProperty("TIPODIVSRESC", rs.getString("TIPODIVSRESC"));
				resultJson.addProperty("USAATRASOBH", rs.getString("USAATRASOBH"));
				resultJson.addProperty("USAAVISOANOTRAB", rs.getString("USAAVISOANOTRAB"));
				resultJson.addProperty("USACOMPENSABH", rs.getString("USACOMPENSABH"));
				resultJson.addProperty("USACOMPSEMANAL", rs.getString("USACOMPSEMANAL"));
				resultJson.addProperty("USAFAIXAHREXTRA", rs.getString("USAFAIXAHREXTRA"));
				resultJson.addProperty("USAFALTABH", rs.getString("USAFALTABH"));
				resultJson.addProperty("USAREFANTPAGTOBH", rs.getString("USAREFANTPAGTOBH"));
				resultJson.addProperty("VERTOLERANOTOTAL", rs.getString("VERTOLERANOTOTAL"));
				resultJson.addProperty("CONSIDERAMEDIAPROV", rs.getString("CONSIDERAMEDIAPROV"));
				resultJson.addProperty("USAPRIMEIROMES", rs.getString("USAPRIMEIROMES"));
				resultJson.addProperty("TIPODIVD13SREC", rs.getString("TIPODIVD13SREC"));
				resultJson.addProperty("TIPODIVS13SREC", rs.getString("TIPODIVS13SREC"));
				resultJson.addProperty("QTDULTMESPERFER2", rs.getInt("QTDULTMESPERFER2"));
				resultJson.addProperty("QTDULTMESPER13S2", rs.getInt("QTDULTMESPER13S2"));
				resultJson.addProperty("QTDULTMESPERRESC2", rs.getInt("QTDULTMESPERRESC2"));
				resultJson.addProperty("QTDULTMESPERFER3", rs.getInt("QTDULTMESPERFER3"));
				resultJson.addProperty("QTDULTMESPER13S3", rs.getInt("QTDULTMESPER13S3"));
				resultJson.addProperty("QTDULTMESPERRESC3", rs.getInt("QTDULTMESPERRESC3"));
				resultJson.addProperty("QTDULTMESRESF", rs.getInt("QTDULTMESRESF"));
				resultJson.addProperty("QTDULTMESRESF2", rs.getInt("QTDULTMESRESF2"));
				resultJson.addProperty("QTDULTMESRESF3", rs.getInt("QTDULTMESRESF3"));
				resultJson.addProperty("QTDULTMESRESD", rs.getInt("QTDULTMESRESD"));
				resultJson.addProperty("QTDULTMESRESD2", rs.getInt("QTDULTMESRESD2"));
				resultJson.addProperty("QTDULTMESRESD3", rs.getInt("QTDULTMESRESD3"));

				resultJson.addProperty("TIPODIVDFERRESC", rs.getString("TIPODIVDFERRESC"));
				resultJson.addProperty("TIPODIVSFERRESC", rs.getString("TIPODIVSFERRESC"));
				resultJson.addProperty("TIPODIVD13SRESC", rs.getString("TIPODIVD13SRESC"));
				resultJson.addProperty("TIPODIVS13SRESC", rs.getString("TIPODIVS13SRESC"));
				resultJson.addProperty("PERFERRESC", rs.getString("PERFERRESC"));
				resultJson.addProperty("PER13SRESC", rs.getString("PER13SRESC"));
				resultJson.addProperty("TRESPERFER", rs.getString("TRESPERFER"));
				resultJson.addProperty("TRESPER13S", rs.getString("TRESPER13S"));
				resultJson.addProperty("TRESPERRESC", rs.getString("TRESPERRESC"));
				resultJson.addProperty("CODUSU", rs.getInt("CODUSU"));
				resultJson.addProperty("CODEVEINT", rs.getInt("CODEVEINT"));
				resultJson.addProperty("INTERVALOSEMEXTRA", rs.getString("INTERVALOSEMEXTRA"));
				resultJson.addProperty("USAINTERVALOCARGAHR", rs.getString("USAINTERVALOCARGAHR"));
				resultJson.addProperty("CODEVEINTRA", rs.getInt("CODEVEINTRA"));
				// Read as a BigDecimal, so a NULL table code becomes JSON null, not 0.
				resultJson.addProperty("CODTAB", rs.getBigDecimal("CODTAB"));
				resultJson.addProperty("SUSPCONTFER", rs.getString("SUSPCONTFER"));
				resultJson.addProperty("SUSPCONTDEC", rs.getString("SUSPCONTDEC"));
				// Adds a nested JSON element computed by RegraCalculoUtils from the request key,
				// not from the row.
				resultJson.add("FERIADOSNAOCOMPUTADOS", RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC));

				// The result is an array holding zero or one rule.
				result.add(resultJson);
			}
			// Success payload under the key "regra".
			resultObj = FolhaReturnObject.createSuccessReturnObject("regra", result);
		}
		catch (Exception e)
		{
			// Any failure during the read or the mapping replaces the answer with an error object
			// carrying this message and the exception. A partly filled result is therefore never
			// returned.
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			// Marks the surrounding transaction for rollback when a session context is present.
			if (context != null)
			{
				context.setRollbackOnly();
			}
		}
		finally
		{
			// Cleanup runs whether or not the read succeeded.
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// The response is set last, after cleanup, so the error or success object built above
			// is what the caller always receives.
			ctx.setJsonResponse(resultObj);
		}
	}

}
