/*
 * Reads and writes payroll event rows in TFPEVE and their base links in TFPEBA through NativeSql
 * statements, and each public method opens its own JdbcWrapper session and closes it in a finally
 * block. getEventosArray lists the events flagged MELDARIA = 'S' as JSON and marks an event as
 * pending when its DTATUALIZACAO is empty or its DTALTER is later; setDtAtualizacao stamps
 * DTATUALIZACAO on a set of codes, and getMaiorDtAtualizacao returns the latest stamp.
 * getEventosByPk and getEventosBasesByCodEvento load event DTOs and base links by code.
 * atualizarEvento, criarNovoEvento and criarNovaBaseCalculo write them, and the retornarValor
 * overloads replace null values with fixed defaults. Both event write paths set DTALTER to the
 * current time, so a written event shows as pending again until the next stamp.
 */
package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.EventoBasesDto;
import br.com.meldaria.pes.model.folha.EventoDto;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds no fields, so every call works only on its own local session, statement and result set.
 * Methods can be called in any order; the pending flag links getEventosArray, setDtAtualizacao and
 * the two event write methods only through the DTALTER and DTATUALIZACAO columns.
 */
public class EventoRepository {

	/**
	 * Builds one JSON object per qualifying TFPEVE row with the code, description, formatted
	 * change date and a PENDENTEENVIO flag. An empty table or no MELDARIA = 'S' rows gives an
	 * empty array, not null.
	 */
	public JsonArray getEventosArray(FolhaSqlProvider sqlProvider) throws Exception {

		JsonArray eventos = new JsonArray();
		StringBuilder query = new StringBuilder();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {

			// The session is opened before any SQL is prepared; the finally block closes the
			// result set, statement and wrapper that were created before any failure.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Only events with MELDARIA = 'S' are listed, the same filter used by
			// getMaiorDtAtualizacao.
			query.append(" SELECT ");
			query.append(" 	CODEVENTO, DESCREVENTO, DTALTER, DTATUALIZACAO ");
			query.append(" FROM TFPEVE ");
			query.append("  WHERE MELDARIA = 'S' ");

			// The query text is handed to sqlProvider before the NativeSql is requested from it.
			// This method builds no NativeSql of its own, so that order must be kept.
			sqlProvider.setSqlStatement(query.toString());

			// The provider returns the statement bound to this method's session, which is then
			// closed with the others in the finally block.
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {

				JsonObject evento = new JsonObject();

				// Both dates are read into locals because DTALTER is used twice, once for display
				// and once for the pending comparison.
				Timestamp dtAlter = res.getTimestamp("DTALTER");
				Timestamp dtAtualizacao = res.getTimestamp("DTATUALIZACAO");

				evento.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				evento.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				// The change date is stored as a formatted string from TimeUtils, not as a
				// timestamp, so JSON consumers receive text.
				evento.addProperty("DTALTER", TimeUtils.formataDDMMYYYYHHMM(dtAlter));
				// Pending is true when the event was never stamped or was changed after the stamp.
				// For example, DTALTER at 10:30 and DTATUALIZACAO at 10:00 gives true, and
				// DTATUALIZACAO at 11:00 gives false. Equal timestamps count as not pending
				// because after() is strict.
				evento.addProperty("PENDENTEENVIO", dtAtualizacao == null || dtAlter.after(dtAtualizacao));

				eventos.add(evento);

			}

		} finally {

			DBUtils.closeConnections(res, sql, jdbc);

		}

		// Rows are added in the order the database returns them; the query has no ORDER BY.
		return eventos;

	}

	/**
	 * Writes the same timestamp into DTATUALIZACAO for every event code in pks. A stamp at least
	 * as late as an event's DTALTER clears that event's pending flag in getEventosArray, until
	 * atualizarEvento sets DTALTER to a later time.
	 */
	public void setDtAtualizacao(List<BigDecimal> pks, Timestamp dtAtualizacao) throws Exception {
		
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql(" UPDATE TFPEVE SET DTATUALIZACAO = :DTATUALIZACAO ");
			sql.appendSql(" WHERE ");
			// The WHERE condition comes from SQLUtils.buildINClauseByValues on CODEVENTO, so the
			// rows touched are exactly those whose codes appear in pks.
			sql.appendSql(SQLUtils.buildINClauseByValues("CODEVENTO", pks));

			// The timestamp is bound as a named parameter instead of being concatenated into the
			// SQL text, and it is bound after the full text has been appended.
			sql.setNamedParameter("DTATUALIZACAO", dtAtualizacao);
			
			sql.executeUpdate();

		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}

	/**
	 * Loads full EventoDto objects for the given codes with SELECT *, copying each column into the
	 * matching setter. Codes with no row are simply absent from the result, so the list can be
	 * shorter than pks. DTATUALIZACAO, PROVIFERIAS and PROVIDECTERSAL are not copied.
	 */
	public List<EventoDto> getEventosByPk(Collection<BigDecimal> pks) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		// The list starts empty and is returned even when no row matches, so callers never receive
		// null from this method.
		List<EventoDto> eventoContentList = new ArrayList<EventoDto>();

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			// SELECT * is used, so every column name read in the loop below must exist in TFPEVE.
			// A renamed or dropped column makes the matching getter call fail at run time.
			sql.appendSql(" SELECT * FROM TFPEVE ");
			sql.appendSql(" WHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("CODEVENTO", pks));

			rs = sql.executeQuery();

			// Numeric columns are read as BigDecimal and dates as Timestamp, so SQL NULLs reach
			// the DTO as null rather than zero.
			while (rs.next()) {

				EventoDto evento = new EventoDto();

				evento.setCodevento(rs.getBigDecimal("CODEVENTO"));
				evento.setDescrevento(rs.getString("DESCREVENTO"));
				evento.setUnidade(rs.getString("UNIDADE"));
				evento.setCodform(rs.getBigDecimal("CODFORM"));
				evento.setIndice(rs.getBigDecimal("INDICE"));
				evento.setVlrevento(rs.getBigDecimal("VLREVENTO"));
				evento.setImphollerit(rs.getString("IMPHOLLERIT"));
				evento.setIncsobremedias(rs.getString("INCSOBREMEDIAS"));
				evento.setBaseinfrend(rs.getString("BASEINFREND"));
				evento.setBasemargconsig(rs.getString("BASEMARGCONSIG"));
				evento.setProtegido(rs.getString("PROTEGIDO"));
				evento.setBaserais(rs.getString("BASERAIS"));
				evento.setSeqcalculo(rs.getBigDecimal("SEQCALCULO"));
				evento.setAcumulador(rs.getString("ACUMULADOR"));
				evento.setBaseliquido(rs.getString("BASELIQUIDO"));
				evento.setFolha(rs.getString("FOLHA"));
				evento.setFerias(rs.getString("FERIAS"));
				evento.setRescisao(rs.getString("RESCISAO"));
				evento.setDecterc(rs.getString("DECTERC"));
				evento.setSemanal(rs.getString("SEMANAL"));
				evento.setAdiantamento(rs.getString("ADIANTAMENTO"));
				evento.setDtalter(rs.getTimestamp("DTALTER"));
				evento.setCodusu(rs.getBigDecimal("CODUSU"));
				evento.setPensao(rs.getString("PENSAO"));
				evento.setCodcencus(rs.getBigDecimal("CODCENCUS"));
				evento.setCodnat(rs.getBigDecimal("CODNAT"));
				evento.setProvisaofin(rs.getBigDecimal("PROVISAOFIN"));
				evento.setIncorpora(rs.getString("INCORPORA"));
				evento.setCodeveresilicao(rs.getBigDecimal("CODEVERESILICAO"));
				evento.setResilicao(rs.getString("RESILICAO"));
				evento.setComplementoresc(rs.getString("COMPLEMENTORESC"));
				evento.setRegcalculo(rs.getString("REGCALCULO"));
				evento.setTipevento(rs.getBigDecimal("TIPEVENTO"));
				evento.setAtivo(rs.getString("ATIVO"));
				evento.setMeldaria(rs.getString("MELDARIA"));
				evento.setIdentificacao(rs.getBigDecimal("IDENTIFICACAO"));
				evento.setTipoinss(rs.getBigDecimal("TIPOINSS"));
				evento.setTipoirrf(rs.getBigDecimal("TIPOIRRF"));
				evento.setFgts(rs.getString("FGTS"));
				evento.setFgtsdecterceiro(rs.getString("FGTSDECTERCEIRO"));
				evento.setBaseauxiliar(rs.getString("BASEAUXILIAR"));
				evento.setPis(rs.getString("PIS"));
				evento.setIss(rs.getString("ISS"));
				evento.setInfcomplrais1(rs.getBigDecimal("INFCOMPLRAIS1"));
				evento.setInfcomplrais2(rs.getBigDecimal("INFCOMPLRAIS2"));
				evento.setGrrfmes(rs.getString("GRRFMES"));
				evento.setGrrfmesanterior(rs.getString("GRRFMESANTERIOR"));
				evento.setGrrfindenizacao(rs.getString("GRRFINDENIZACAO"));
				evento.setBasesefip(rs.getBigDecimal("BASESEFIP"));
				evento.setFgtssefip(rs.getString("FGTSSEFIP"));
				evento.setInsssefip(rs.getString("INSSSEFIP"));
				evento.setCodevecorrelato(rs.getBigDecimal("CODEVECORRELATO"));
				evento.setRubricamte(rs.getBigDecimal("RUBRICAMTE"));
				evento.setCodoutrasmte(rs.getBigDecimal("CODOUTRASMTE"));
				evento.setIndiceadmedias(rs.getBigDecimal("INDICEADMEDIAS"));
				evento.setUsadoesocial(rs.getString("USADOESOCIAL"));
				evento.setCodnatrubrica(rs.getString("CODNATRUBRICA"));
				evento.setContribsind(rs.getString("CONTRIBSIND"));
				evento.setRubricadsr(rs.getString("RUBRICADSR"));
				evento.setRubrica13(rs.getString("RUBRICA13"));
				evento.setRubricaferias(rs.getString("RUBRICAFERIAS"));
				evento.setRubricarescisao(rs.getString("RUBRICARESCISAO"));
				evento.setTemcomplemento(rs.getString("TEMCOMPLEMENTO"));
				evento.setCodevecomplemento(rs.getBigDecimal("CODEVECOMPLEMENTO"));
				evento.setComplementar(rs.getString("COMPLEMENTAR"));
				evento.setPlr(rs.getString("PLR"));
				evento.setIntegractb(rs.getString("INTEGRACTB"));
				evento.setDscsalvar(rs.getString("DSCSALVAR"));
				evento.setFgtsrescisao(rs.getString("FGTSRESCISAO"));
				evento.setCodcrirateio(rs.getBigDecimal("CODCRIRATEIO"));
				evento.setGrupomedias(rs.getString("GRUPOMEDIAS"));
				evento.setPensaosalliquido(rs.getString("PENSAOSALLIQUIDO"));
				evento.setPensaosalbruto(rs.getString("PENSAOSALBRUTO"));
				evento.setPensaosalminimo(rs.getString("PENSAOSALMINIMO"));
				evento.setDocumentacao(rs.getString("DOCUMENTACAO"));
				evento.setCodinccp(rs.getString("CODINCCP"));
				evento.setCodincirrf(rs.getString("CODINCIRRF"));
				evento.setCodincfgts(rs.getString("CODINCFGTS"));
				evento.setCodincsind(rs.getString("CODINCSIND"));
				evento.setAtivow(rs.getString("ATIVOW"));
				evento.setGrupoevento(rs.getBigDecimal("GRUPOEVENTO"));
				evento.setPseudocodevento(rs.getBigDecimal("PSEUDOCODEVENTO"));
				evento.setCodmoeda(rs.getBigDecimal("CODMOEDA"));
				evento.setUsacodmoeda(rs.getString("USACODMOEDA"));
				evento.setIndenizacaoapi(rs.getString("INDENIZACAOAPI"));
				evento.setChecksum(rs.getString("CHECKSUM"));
				evento.setIntermitente(rs.getString("INTERMITENTE"));
				evento.setEventofalta(rs.getString("EVENTOFALTA"));
				evento.setEventodsr(rs.getString("EVENTODSR"));
				evento.setCodeverracpl(rs.getBigDecimal("CODEVERRACPL"));
				evento.setUtsalbaseared(rs.getString("UTSALBASEARED"));
				evento.setCodeveflfer(rs.getString("CODEVEFLFER"));
				evento.setReflexivos(rs.getString("REFLEXIVOS"));
				evento.setCodeveflres(rs.getString("CODEVEFLRES"));
				evento.setConsprogfer(rs.getString("CONSPROGFER"));
				evento.setDiascprogfer(rs.getBigDecimal("DIASCPROGFER"));
				evento.setDtinataparde(rs.getTimestamp("DTINATAPARDE"));
				evento.setUsalei10820(rs.getString("USALEI10820"));
				evento.setIgpmcomissao(rs.getBigDecimal("IGPMCOMISSAO"));
				evento.setInpccomissao(rs.getBigDecimal("INPCCOMISSAO"));
				
				// One DTO is added per row in database order; there is no ORDER BY, so callers
				// should not rely on the order of pks.
				eventoContentList.add(evento);
			}

		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}

		return eventoContentList;
	}
	
	/**
	 * Returns the TFPEBA pairs whose CODEVENTOCOMP is one of the given codes. Each pair links an
	 * accumulating event to a component event, and criarNovaBaseCalculo writes the same pairs.
	 */
	public List<EventoBasesDto> getEventosBasesByCodEvento(Collection<BigDecimal> pks) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		List<EventoBasesDto> eventoContentList = new ArrayList<EventoBasesDto>();

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			// Only the two key columns are selected; the DTALTER written by criarNovaBaseCalculo
			// is not read back.
			sql.appendSql(" SELECT CODEVENTOACUM, CODEVENTOCOMP FROM TFPEBA ");
			sql.appendSql(" WHERE ");
			// The filter is on the component side, CODEVENTOCOMP, not on CODEVENTOACUM, so passing
			// an accumulator's own code finds only links where it acts as a component.
			sql.appendSql(SQLUtils.buildINClauseByValues("CODEVENTOCOMP", pks));

			rs = sql.executeQuery();

			while (rs.next()) {

				EventoBasesDto eventoBase = new EventoBasesDto();
				
				eventoBase.setCodEventoAcum(rs.getBigDecimal("CODEVENTOACUM"));
				eventoBase.setCodEventoComp(rs.getBigDecimal("CODEVENTOCOMP"));
				
				eventoContentList.add(eventoBase);
			}

		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}

		return eventoContentList;
	}

	/**
	 * Returns the latest DTATUALIZACAO among events flagged MELDARIA = 'S', using the same filter
	 * as getEventosArray, so callers can compare it with other dates to decide what to send.
	 */
	public Timestamp getMaiorDtAtualizacao() throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			// MAX is an aggregate without GROUP BY, so the query yields a single row even when no
			// event matches; the column is then null.
			sql.appendSql(" SELECT MAX(DTATUALIZACAO) AS DTATUALIZACAO FROM TFPEVE ");
			sql.appendSql(" WHERE MELDARIA = 'S' ");

			rs = sql.executeQuery();

			// Guards the call to getTimestamp in case the driver returns no row; the method then
			// returns null as well.
			if (rs.next() == false) {
				return null;
			}

			// This can be null when no event with MELDARIA = 'S' has ever been stamped with an
			// update date.
			return rs.getTimestamp("DTATUALIZACAO");

		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}

	}

	/**
	 * Overwrites the TFPEVE row whose CODEVENTO equals the DTO's code with most of the DTO's
	 * fields. Columns missing from the SET list, such as INDICE, VLREVENTO, ATIVO, CODCENCUS,
	 * CODNAT and DTATUALIZACAO, keep their stored values. If no row has that code, nothing is
	 * written.
	 */
	public void atualizarEvento(EventoDto eve) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			// Every :NAME placeholder in this statement needs a matching setNamedParameter call
			// below; the SET list and the binding list must be changed together.
			sql.appendSql("UPDATE TFPEVE SET DESCREVENTO = :DESCREVENTO, UNIDADE = :UNIDADE, CODFORM = :CODFORM, BASEINFREND = :BASEINFREND,");
			sql.appendSql(" BASELIQUIDO = :BASELIQUIDO, TIPOINSS = :TIPOINSS, TIPOIRRF = :TIPOIRRF, BASESEFIP = :BASESEFIP, CODEVEFLRES = :CODEVEFLRES,");
			sql.appendSql("	BASEMARGCONSIG = :BASEMARGCONSIG, PROTEGIDO = :PROTEGIDO, BASERAIS = :BASERAIS, REGCALCULO = :REGCALCULO, CODEVEFLFER = :CODEVEFLFER,");
			sql.appendSql("	ACUMULADOR = :ACUMULADOR, FERIAS = :FERIAS, FOLHA = :FOLHA, SEMANAL = :SEMANAL, DECTERC = :DECTERC, RESCISAO = :RESCISAO, ");
			sql.appendSql("	ADIANTAMENTO = :ADIANTAMENTO, DTALTER = :DTALTER, CODUSU = :CODUSU, PROVISAOFIN = :PROVISAOFIN, PENSAO = :PENSAO, ");
			sql.appendSql("	INCORPORA = :INCORPORA, RESILICAO = :RESILICAO, COMPLEMENTORESC = :COMPLEMENTORESC, TIPEVENTO = :TIPEVENTO, REFLEXIVOS = :REFLEXIVOS, ");
			sql.appendSql("	MELDARIA = :MELDARIA, FGTS = :FGTS, FGTSDECTERCEIRO = :FGTSDECTERCEIRO, ");
			sql.appendSql("	BASEAUXILIAR = :BASEAUXILIAR, PIS = :PIS, ISS = :ISS, INFCOMPLRAIS1 = :INFCOMPLRAIS1, INFCOMPLRAIS2 = :INFCOMPLRAIS2, GRRFMES = :GRRFMES, ");
			sql.appendSql(" GRRFMESANTERIOR = :GRRFMESANTERIOR, GRRFINDENIZACAO = :GRRFINDENIZACAO, FGTSSEFIP = :FGTSSEFIP, INSSSEFIP = :INSSSEFIP, ");
			sql.appendSql(" CODOUTRASMTE = :CODOUTRASMTE, CONTRIBSIND = :CONTRIBSIND, COMPLEMENTAR = :COMPLEMENTAR, PLR = :PLR, ");
			sql.appendSql(" FGTSRESCISAO = :FGTSRESCISAO, CODCRIRATEIO = :CODCRIRATEIO, DOCUMENTACAO = :DOCUMENTACAO,");
			sql.appendSql(" PENSAOSALLIQUIDO = :PENSAOSALLIQUIDO, PENSAOSALBRUTO = :PENSAOSALBRUTO, PENSAOSALMINIMO = :PENSAOSALMINIMO, "); 
			sql.appendSql(" PSEUDOCODEVENTO = :PSEUDOCODEVENTO, CODMOEDA = :CODMOEDA, USACODMOEDA = :USACODMOEDA, INDENIZACAOAPI = :INDENIZACAOAPI, "); 
			sql.appendSql(" CHECKSUM = :CHECKSUM, INTERMITENTE = :INTERMITENTE, SEQCALCULO=:SEQCALCULO, EVENTOFALTA=:EVENTOFALTA,  ");
			sql.appendSql(" CODINCCP = :CODINCCP, CODINCIRRF = :CODINCIRRF, CODINCSIND=:CODINCSIND, CONSPROGFER=:CONSPROGFER,CODINCFGTS =:CODINCFGTS,  ");
			sql.appendSql(" EVENTODSR = :EVENTODSR, CODEVERRACPL = :CODEVERRACPL, UTSALBASEARED=:UTSALBASEARED, INPCCOMISSAO=:INPCCOMISSAO,");
			sql.appendSql(" DIASCPROGFER = :DIASCPROGFER, DTINATAPARDE = :DTINATAPARDE, USALEI10820=:USALEI10820, IGPMCOMISSAO=:IGPMCOMISSAO ");
			// The row is chosen only by CODEVENTO, so the DTO must carry the code of an existing
			// event.
			sql.appendSql(" WHERE CODEVENTO = :CODEVENTO");
			sql.setNamedParameter("CODEVENTO", eve.getCodevento());
			sql.setNamedParameter("DESCREVENTO", eve.getDescrevento());
			// Null flags are replaced with fixed defaults before binding. Most default to "N",
			// while BASELIQUIDO and FOLHA default to "S" and UNIDADE to "D". Columns bound
			// straight from the getter, such as BASERAIS, REGCALCULO and MELDARIA, are written as
			// null when the DTO holds null.
			sql.setNamedParameter("UNIDADE", retornarValor(eve.getUnidade(), "D"));
			sql.setNamedParameter("CODFORM", eve.getCodform());
			sql.setNamedParameter("BASEINFREND", retornarValor(eve.getBaseinfrend(), "N"));
			sql.setNamedParameter("BASEMARGCONSIG", retornarValor(eve.getBasemargconsig(), "N"));
			sql.setNamedParameter("PROTEGIDO", retornarValor(eve.getProtegido(), "N"));
			sql.setNamedParameter("BASERAIS", eve.getBaserais());
			sql.setNamedParameter("REGCALCULO", eve.getRegcalculo());
			sql.setNamedParameter("ACUMULADOR", retornarValor(eve.getAcumulador(), "N"));
			sql.setNamedParameter("BASELIQUIDO", retornarValor(eve.getBaseliquido(), "S"));
			sql.setNamedParameter("FERIAS", retornarValor(eve.getFerias(), "N"));
			sql.setNamedParameter("FOLHA", retornarValor(eve.getFolha(), "S"));
			sql.setNamedParameter("SEMANAL", retornarValor(eve.getSemanal(), "N"));
			sql.setNamedParameter("DECTERC", retornarValor(eve.getDecterc(), "N"));
			sql.setNamedParameter("RESCISAO", retornarValor(eve.getRescisao(), "N"));
			sql.setNamedParameter("ADIANTAMENTO", retornarValor(eve.getAdiantamento(), "N"));
			// Numeric columns go through the BigDecimal overload of retornarValor, so a null
			// PROVISAOFIN is written as zero.
			sql.setNamedParameter("PROVISAOFIN", retornarValor(eve.getProvisaofin(), BigDecimal.ZERO));
			sql.setNamedParameter("PENSAO", retornarValor(eve.getPensao(), "N"));
			sql.setNamedParameter("INCORPORA", retornarValor(eve.getIncorpora(), "N"));
			sql.setNamedParameter("RESILICAO", retornarValor(eve.getResilicao(), "N"));
			sql.setNamedParameter("COMPLEMENTORESC", retornarValor(eve.getComplementoresc(), "N"));
			// A null TIPEVENTO is stored as -1 rather than zero.
			sql.setNamedParameter("TIPEVENTO", retornarValor(eve.getTipevento(), BigDecimal.valueOf(-1)));
			sql.setNamedParameter("REFLEXIVOS", eve.getReflexivos());
			sql.setNamedParameter("MELDARIA", eve.getMeldaria());
			sql.setNamedParameter("TIPOINSS", retornarValor(eve.getTipoinss() , BigDecimal.ZERO));
			sql.setNamedParameter("TIPOIRRF", retornarValor(eve.getTipoirrf(), BigDecimal.ZERO));
			sql.setNamedParameter("FGTS", retornarValor(eve.getFgts(), "N"));
			sql.setNamedParameter("FGTSDECTERCEIRO", retornarValor(eve.getFgtsdecterceiro(), "N"));
			sql.setNamedParameter("BASEAUXILIAR", retornarValor(eve.getBaseauxiliar(), "N"));
			sql.setNamedParameter("PIS", retornarValor(eve.getPis(), "N"));
			sql.setNamedParameter("ISS", retornarValor(eve.getIss(), "N"));
			sql.setNamedParameter("INFCOMPLRAIS1", retornarValor(eve.getInfcomplrais1(), BigDecimal.ZERO));
			sql.setNamedParameter("INFCOMPLRAIS2", retornarValor(eve.getInfcomplrais2(), BigDecimal.ZERO));
			sql.setNamedParameter("GRRFMES", retornarValor(eve.getGrrfmes(), "N"));
			sql.setNamedParameter("GRRFMESANTERIOR", retornarValor(eve.getGrrfmesanterior(), "N"));
			sql.setNamedParameter("GRRFINDENIZACAO", retornarValor(eve.getGrrfindenizacao(), "N"));
			sql.setNamedParameter("BASESEFIP", retornarValor(eve.getBasesefip(), BigDecimal.ZERO));
			sql.setNamedParameter("FGTSSEFIP", retornarValor(eve.getFgtssefip(), "N"));
			sql.setNamedParameter("INSSSEFIP", retornarValor(eve.getInsssefip(), "N"));
			// Codes such as CODOUTRASMTE, CODCRIRATEIO, PSEUDOCODEVENTO and CODMOEDA have no
			// default and are written as null when the DTO holds null.
			sql.setNamedParameter("CODOUTRASMTE", eve.getCodoutrasmte());
			sql.setNamedParameter("CONTRIBSIND", retornarValor(eve.getContribsind(), "N"));
			sql.setNamedParameter("COMPLEMENTAR", retornarValor(eve.getComplementar(), "N"));
			sql.setNamedParameter("PLR", retornarValor(eve.getPlr(), "N"));
			sql.setNamedParameter("FGTSRESCISAO", retornarValor(eve.getFgtsrescisao(), "N"));
			sql.setNamedParameter("CODCRIRATEIO", eve.getCodcrirateio());
			sql.setNamedParameter("PENSAOSALLIQUIDO", retornarValor(eve.getPensaosalliquido(), "N"));
			sql.setNamedParameter("PENSAOSALBRUTO", retornarValor(eve.getPensaosalbruto(), "N"));
			sql.setNamedParameter("PENSAOSALMINIMO", retornarValor(eve.getPensaosalminimo(), "N"));
			sql.setNamedParameter("PSEUDOCODEVENTO", eve.getPseudocodevento());
			sql.setNamedParameter("CODMOEDA", eve.getCodmoeda());
			sql.setNamedParameter("USACODMOEDA", retornarValor(eve.getUsacodmoeda(), "N"));
			sql.setNamedParameter("INDENIZACAOAPI", retornarValor(eve.getIndenizacaoapi(), "N"));
			// A missing SEQCALCULO becomes zero.
			sql.setNamedParameter("SEQCALCULO", retornarValor(eve.getSeqcalculo(), BigDecimal.ZERO));
			sql.setNamedParameter("INTERMITENTE", retornarValor(eve.getIntermitente(), "N"));
			// CHECKSUM is written straight from the DTO, so a null here clears any stored value.
			sql.setNamedParameter("CHECKSUM", eve.getChecksum());
			sql.setNamedParameter("CODEVEFLRES", retornarValor(eve.getCodeveflres(), "N"));
			sql.setNamedParameter("CODEVEFLFER", retornarValor(eve.getCodeveflfer(), "N"));
			sql.setNamedParameter("CODINCCP", eve.getCodinccp());
			sql.setNamedParameter("CODINCIRRF", eve.getCodincirrf());
			sql.setNamedParameter("CODINCSIND", eve.getCodincsind());
			sql.setNamedParameter("CODINCFGTS", eve.getCodincfgts());
			sql.setNamedParameter("EVENTOFALTA", eve.getEventofalta());
			sql.setNamedParameter("EVENTODSR", eve.getEventodsr());
			sql.setNamedParameter("CODEVERRACPL", eve.getCodeverracpl());
			sql.setNamedParameter("UTSALBASEARED", retornarValor(eve.getUtsalbaseared(), "N"));
			sql.setNamedParameter("CONSPROGFER", retornarValor(eve.getConsprogfer(), "N"));
			sql.setNamedParameter("DIASCPROGFER", retornarValor(eve.getDiascprogfer(), BigDecimal.ZERO));
			// A null DTINATAPARDE is replaced with the fixed date TimeUtils builds from the
			// arguments 1900, 1, 1.
			sql.setNamedParameter("DTINATAPARDE", retornarValor(eve.getDtinataparde(), TimeUtils.encodeDate(1900, 1, 1)));
			sql.setNamedParameter("USALEI10820", retornarValor(eve.getUsalei10820(), "N"));
			sql.setNamedParameter("IGPMCOMISSAO", eve.getIgpmcomissao());
			sql.setNamedParameter("INPCCOMISSAO", eve.getInpccomissao());
			// CODUSU is always written as zero, whatever value the DTO carries.
			sql.setNamedParameter("CODUSU", BigDecimal.ZERO);
			sql.setNamedParameter("DOCUMENTACAO", eve.getDocumentacao());
			// DTALTER is set to the current time on every update, whatever the DTO holds. This
			// later DTALTER makes getEventosArray report the event as pending again.
			Timestamp dataAtual = TimeUtils.getNow();
			sql.setNamedParameter("DTALTER", dataAtual);
			sql.executeUpdate();
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown, so callers still see
			// the failure; the finally block closes resources in both cases.
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}
	
	
	/**
	 * Inserts a new TFPEVE row from the DTO. CODEVENTO is taken from the DTO and is not generated
	 * here, so the caller must supply a code. DTATUALIZACAO is not in the column list, so it stays
	 * empty and getEventosArray lists an event flagged MELDARIA = 'S' as pending.
	 */
	public void criarNovoEvento(EventoDto eve) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);															
			// The column list, the VALUES placeholders and the bindings below must match one to
			// one by name; adding a column means changing all three.
			sql.appendSql("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, UNIDADE, CODFORM,");
			sql.appendSql("             INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS, BASEINFREND,");
			sql.appendSql("             BASEMARGCONSIG, PROTEGIDO, BASERAIS, REGCALCULO, CODEVEFLRES,");
			sql.appendSql("             ACUMULADOR, BASELIQUIDO, FERIAS, FOLHA, SEMANAL, CODEVEFLFER,");
			sql.appendSql("             DECTERC, RESCISAO, ADIANTAMENTO,");
			sql.appendSql("             PROVISAOFIN, PENSAO, INCORPORA, FGTSDECTERCEIRO,");
			sql.appendSql("             BASEAUXILIAR, PIS, ISS, INFCOMPLRAIS1, INFCOMPLRAIS2,");
			sql.appendSql("             GRRFMES, GRRFMESANTERIOR, GRRFINDENIZACAO, BASESEFIP, FGTSSEFIP,");
			sql.appendSql("             INSSSEFIP, CODOUTRASMTE, CONTRIBSIND, COMPLEMENTAR,");
			sql.appendSql("             PLR, INTEGRACTB, TIPOINSS, FGTSRESCISAO, SEQCALCULO,");
			sql.appendSql("             CODCRIRATEIO, GRUPOMEDIAS, RESILICAO, COMPLEMENTORESC, TIPEVENTO,");
			sql.appendSql("             REFLEXIVOS, MELDARIA, TIPOIRRF, FGTS, PENSAOSALLIQUIDO,");
			sql.appendSql("             PENSAOSALBRUTO, PENSAOSALMINIMO, PSEUDOCODEVENTO, ATIVOW,");
			sql.appendSql("             CODMOEDA, USACODMOEDA, INDENIZACAOAPI, CHECKSUM, PROVIFERIAS, PROVIDECTERSAL,");
			sql.appendSql("             GRUPOEVENTO, ATIVO, CODCENCUS, CODNAT, INDICEADMEDIAS, CODEVECORRELATO,");
			sql.appendSql("             CODEVERESILICAO, DSCSALVAR, TEMCOMPLEMENTO, CODEVECOMPLEMENTO, INTERMITENTE,");
			sql.appendSql("             CODINCCP, CODINCIRRF, CODINCSIND, CODINCFGTS, EVENTOFALTA, EVENTODSR,");
			sql.appendSql("             UTSALBASEARED, CONSPROGFER, DIASCPROGFER, USALEI10820, IGPMCOMISSAO,");
			sql.appendSql("				INPCCOMISSAO, DTALTER, CODUSU, DOCUMENTACAO, DTINATAPARDE, CODEVERRACPL)");
			sql.appendSql("     VALUES (:CODEVENTO, :DESCREVENTO, :UNIDADE, :CODFORM,");
			sql.appendSql("             :INDICE, :VLREVENTO, :IMPHOLLERIT, :INCSOBREMEDIAS, :BASEINFREND,");
			sql.appendSql("             :BASEMARGCONSIG, :PROTEGIDO, :BASERAIS, :REGCALCULO, :CODEVEFLRES,");
			sql.appendSql("             :ACUMULADOR, :BASELIQUIDO, :FERIAS, :FOLHA, :SEMANAL, :CODEVEFLFER,");
			sql.appendSql("             :DECTERC, :RESCISAO, :ADIANTAMENTO,");
			sql.appendSql("             :PROVISAOFIN, :PENSAO, :INCORPORA, :FGTSDECTERCEIRO,");
			sql.appendSql("             :BASEAUXILIAR, :PIS, :ISS, :INFCOMPLRAIS1, :INFCOMPLRAIS2,");
			sql.appendSql("             :GRRFMES, :GRRFMESANTERIOR, :GRRFINDENIZACAO, :BASESEFIP, :FGTSSEFIP,");
			sql.appendSql("             :INSSSEFIP, :CODOUTRASMTE, :CONTRIBSIND, :COMPLEMENTAR,");
			sql.appendSql("             :PLR, :INTEGRACTB, :TIPOINSS, :FGTSRESCISAO, :SEQCALCULO,");
			sql.appendSql("             :CODCRIRATEIO, :GRUPOMEDIAS, :RESILICAO, :COMPLEMENTORESC, :TIPEVENTO,");
			sql.appendSql("             :REFLEXIVOS, :MELDARIA, :TIPOIRRF, :FGTS, :PENSAOSALLIQUIDO,");
			sql.appendSql("             :PENSAOSALBRUTO, :PENSAOSALMINIMO, :PSEUDOCODEVENTO, :ATIVOW,");
			sql.appendSql("             :CODMOEDA, :USACODMOEDA, :INDENIZACAOAPI, :CHECKSUM, :PROVIFERIAS, :PROVIDECTERSAL,");
			sql.appendSql("             :GRUPOEVENTO, :ATIVO, :CODCENCUS, :CODNAT, :INDICEADMEDIAS, :CODEVECORRELATO,");
			sql.appendSql("             :CODEVERESILICAO, :DSCSALVAR, :TEMCOMPLEMENTO, :CODEVECOMPLEMENTO, :INTERMITENTE,");
			sql.appendSql("             :CODINCCP, :CODINCIRRF, :CODINCSIND, :CODINCFGTS, :EVENTOFALTA, :EVENTODSR,");
			sql.appendSql("             :UTSALBASEARED, :CONSPROGFER, :DIASCPROGFER, :USALEI10820,");
			sql.appendSql("             :IGPMCOMISSAO, :INPCCOMISSAO, :DTALTER, :CODUSU, :DOCUMENTACAO, :DTINATAPARDE, :CODEVERRACPL)");

			// Unlike the update, the insert also binds INDICE, VLREVENTO, IMPHOLLERIT,
			// INCSOBREMEDIAS, INTEGRACTB, GRUPOMEDIAS, ATIVO, ATIVOW and the other columns the
			// update leaves untouched.
			sql.setNamedParameter("CODEVENTO", eve.getCodevento());
			sql.setNamedParameter("DESCREVENTO", eve.getDescrevento());
			sql.setNamedParameter("UNIDADE", retornarValor(eve.getUnidade(), "D"));
			sql.setNamedParameter("CODFORM", eve.getCodform());
			sql.setNamedParameter("INDICE", eve.getIndice());
			sql.setNamedParameter("VLREVENTO", eve.getVlrevento());
			sql.setNamedParameter("IMPHOLLERIT", eve.getImphollerit());
			sql.setNamedParameter("INCSOBREMEDIAS", eve.getIncsobremedias());
			sql.setNamedParameter("BASEINFREND", retornarValor(eve.getBaseinfrend(), "N"));
			sql.setNamedParameter("BASEMARGCONSIG", retornarValor(eve.getBasemargconsig(), "N"));
			sql.setNamedParameter("PROTEGIDO", retornarValor(eve.getProtegido(), "N"));
			sql.setNamedParameter("BASERAIS", eve.getBaserais());
			sql.setNamedParameter("REGCALCULO", eve.getRegcalculo());
			sql.setNamedParameter("ACUMULADOR", retornarValor(eve.getAcumulador(), "N"));
			sql.setNamedParameter("BASELIQUIDO", retornarValor(eve.getBaseliquido(), "S"));
			sql.setNamedParameter("FERIAS", retornarValor(eve.getFerias(), "N"));
			sql.setNamedParameter("FOLHA", retornarValor(eve.getFolha(), "S"));
			sql.setNamedParameter("SEMANAL", retornarValor(eve.getSemanal(), "N"));
			sql.setNamedParameter("DECTERC", retornarValor(eve.getDecterc(), "N"));
			sql.setNamedParameter("RESCISAO", retornarValor(eve.getRescisao(), "N"));
			sql.setNamedParameter("ADIANTAMENTO", retornarValor(eve.getAdiantamento(), "N"));
			sql.setNamedParameter("PROVISAOFIN", retornarValor(eve.getProvisaofin(), BigDecimal.ZERO));
			sql.setNamedParameter("PENSAO", retornarValor(eve.getPensao(), "N"));
			sql.setNamedParameter("INCORPORA", retornarValor(eve.getIncorpora(), "N"));
			sql.setNamedParameter("RESILICAO", retornarValor(eve.getResilicao(), "N"));
			sql.setNamedParameter("COMPLEMENTORESC", retornarValor(eve.getComplementoresc(), "N"));
			sql.setNamedParameter("TIPEVENTO", retornarValor(eve.getTipevento(), BigDecimal.valueOf(-1)));
			sql.setNamedParameter("REFLEXIVOS", eve.getReflexivos());
			sql.setNamedParameter("MELDARIA", eve.getMeldaria());
			sql.setNamedParameter("TIPOINSS", retornarValor(eve.getTipoinss(), BigDecimal.ZERO));
			sql.setNamedParameter("TIPOIRRF", retornarValor(eve.getTipoirrf(), BigDecimal.ZERO));
			sql.setNamedParameter("FGTS", retornarValor(eve.getFgts(), "N"));
			sql.setNamedParameter("FGTSDECTERCEIRO", retornarValor(eve.getFgtsdecterceiro(), "N"));
			sql.setNamedParameter("BASEAUXILIAR", retornarValor(eve.getBaseauxiliar(), "N"));
			sql.setNamedParameter("PIS", retornarValor(eve.getPis(), "N"));
			sql.setNamedParameter("ISS", retornarValor(eve.getIss(), "N"));
			sql.setNamedParameter("INFCOMPLRAIS1", retornarValor(eve.getInfcomplrais1(), BigDecimal.ZERO));
			sql.setNamedParameter("INFCOMPLRAIS2", retornarValor(eve.getInfcomplrais2(), BigDecimal.ZERO));
			sql.setNamedParameter("GRRFMES", retornarValor(eve.getGrrfmes(), "N"));
			sql.setNamedParameter("GRRFMESANTERIOR", retornarValor(eve.getGrrfmesanterior(), "N"));
			sql.setNamedParameter("GRRFINDENIZACAO", retornarValor(eve.getGrrfindenizacao(), "N"));
			sql.setNamedParameter("BASESEFIP", retornarValor(eve.getBasesefip(), BigDecimal.ZERO));
			sql.setNamedParameter("FGTSSEFIP", retornarValor(eve.getFgtssefip(), "N"));
			sql.setNamedParameter("INSSSEFIP", retornarValor(eve.getInsssefip(), "N"));
			sql.setNamedParameter("CODOUTRASMTE", eve.getCodoutrasmte());
			sql.setNamedParameter("CONTRIBSIND", retornarValor(eve.getContribsind(), "N"));
			sql.setNamedParameter("COMPLEMENTAR", retornarValor(eve.getComplementar(), "N"));
			sql.setNamedParameter("PLR", retornarValor(eve.getPlr(), "N"));
			// INTEGRACTB defaults to "S" when the DTO holds null, one of the few flags whose
			// default is not "N".
			sql.setNamedParameter("INTEGRACTB", retornarValor(eve.getIntegractb(), "S"));
			sql.setNamedParameter("FGTSRESCISAO", retornarValor(eve.getFgtsrescisao(), "N"));
			sql.setNamedParameter("CODCRIRATEIO", eve.getCodcrirateio());
			sql.setNamedParameter("GRUPOMEDIAS", eve.getGrupomedias());
			sql.setNamedParameter("PENSAOSALLIQUIDO", retornarValor(eve.getPensaosalliquido(), "N"));
			sql.setNamedParameter("PENSAOSALBRUTO", retornarValor(eve.getPensaosalbruto(), "N"));
			sql.setNamedParameter("PENSAOSALMINIMO", retornarValor(eve.getPensaosalminimo(), "N"));
			sql.setNamedParameter("PSEUDOCODEVENTO", eve.getPseudocodevento());
			// ATIVOW defaults to "N" while ATIVO below defaults to "S", so a new event without
			// either value is stored with different values in the two columns.
			sql.setNamedParameter("ATIVOW", retornarValor(eve.getAtivow(), "N"));
			sql.setNamedParameter("CODMOEDA", eve.getCodmoeda());
			sql.setNamedParameter("USACODMOEDA", retornarValor(eve.getUsacodmoeda(), "N"));
			sql.setNamedParameter("INDENIZACAOAPI", retornarValor(eve.getIndenizacaoapi(), "N"));
			sql.setNamedParameter("SEQCALCULO", retornarValor(eve.getSeqcalculo(), BigDecimal.ZERO));
			sql.setNamedParameter("CHECKSUM", eve.getChecksum());
			sql.setNamedParameter("PROVIFERIAS", retornarValor(eve.getProviferias(), "N"));
			sql.setNamedParameter("PROVIDECTERSAL", retornarValor(eve.getDecterc(), "N"));
			// GRUPOEVENTO, CODCENCUS, CODNAT and INDICEADMEDIAS use zero as the default when
			// absent.
			sql.setNamedParameter("GRUPOEVENTO", retornarValor(eve.getGrupoevento(), BigDecimal.ZERO));
			sql.setNamedParameter("ATIVO", retornarValor(eve.getAtivo(), "S"));
			// INDICE already received the raw getter value above; this second binding uses the
			// same name and passes zero when the DTO holds null.
			sql.setNamedParameter("INDICE", retornarValor(eve.getIndice(), BigDecimal.ZERO));
			sql.setNamedParameter("CODCENCUS", retornarValor(eve.getCodcencus(), BigDecimal.ZERO));
			sql.setNamedParameter("CODNAT", retornarValor(eve.getCodnat(), BigDecimal.ZERO));
			sql.setNamedParameter("INDICEADMEDIAS", retornarValor(eve.getIndiceadmedias(), BigDecimal.ZERO));
			sql.setNamedParameter("CODEVERESILICAO", eve.getCodeveresilicao());
			sql.setNamedParameter("DSCSALVAR", eve.getDscsalvar());
			sql.setNamedParameter("TEMCOMPLEMENTO", retornarValor(eve.getTemcomplemento(), "N"));
			sql.setNamedParameter("CODEVECOMPLEMENTO", eve.getCodevecomplemento());
			sql.setNamedParameter("INTERMITENTE", retornarValor(eve.getIntermitente(), "N"));
			sql.setNamedParameter("CODEVEFLRES", retornarValor(eve.getCodeveflres(), "N"));
			sql.setNamedParameter("CODEVEFLFER", retornarValor(eve.getCodeveflfer(), "N"));
			sql.setNamedParameter("CODEVECORRELATO", eve.getCodevecorrelato());
			sql.setNamedParameter("CODINCCP", eve.getCodinccp());
			sql.setNamedParameter("CODINCIRRF", eve.getCodincirrf());
			sql.setNamedParameter("CODINCSIND", eve.getCodincsind());
			sql.setNamedParameter("CODINCFGTS", eve.getCodincfgts());
			sql.setNamedParameter("EVENTOFALTA", eve.getEventofalta());
			sql.setNamedParameter("EVENTODSR", eve.getEventodsr());
			sql.setNamedParameter("CODEVERRACPL", eve.getCodeverracpl());
			sql.setNamedParameter("UTSALBASEARED", retornarValor(eve.getUtsalbaseared(), "N"));
			sql.setNamedParameter("CONSPROGFER", retornarValor(eve.getConsprogfer(), "N"));
			sql.setNamedParameter("DIASCPROGFER", retornarValor(eve.getDiascprogfer(), BigDecimal.ZERO));
			// Uses the same fixed 1900, 1, 1 date as atualizarEvento when the DTO has no
			// DTINATAPARDE.
			sql.setNamedParameter("DTINATAPARDE", retornarValor(eve.getDtinataparde(), TimeUtils.encodeDate(1900, 1, 1)));
			sql.setNamedParameter("USALEI10820", retornarValor(eve.getUsalei10820(), "N"));
			sql.setNamedParameter("IGPMCOMISSAO", eve.getIgpmcomissao());
			sql.setNamedParameter("INPCCOMISSAO", eve.getInpccomissao());
			// As in atualizarEvento, CODUSU is written as zero for every new event.
			sql.setNamedParameter("CODUSU", BigDecimal.ZERO);
			sql.setNamedParameter("DOCUMENTACAO", eve.getDocumentacao());
			// DTALTER is set by the server clock at insert time, not taken from the DTO.
			Timestamp dataAtual = TimeUtils.getNow();
			sql.setNamedParameter("DTALTER", dataAtual);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}
	
	
	/**
	 * Inserts one TFPEBA link between an accumulating event and a component event, stamped with
	 * the current time. The pair can later be read back through getEventosBasesByCodEvento by its
	 * component code. Both codes are bound as given, with no null defaults.
	 */
	public void criarNovaBaseCalculo(EventoBasesDto eve) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);						
			// Only three columns are written, so any other TFPEBA column is left to its database
			// default.
			sql.appendSql("INSERT INTO TFPEBA (CODEVENTOACUM, CODEVENTOCOMP, DTALTER)");
			sql.appendSql("     VALUES (:CODEVENTOACUM, :CODEVENTOCOMP, :DTALTER)");

			sql.setNamedParameter("CODEVENTOACUM", eve.getCodEventoAcum());
			sql.setNamedParameter("CODEVENTOCOMP", eve.getCodEventoComp());
			// The stored DTALTER is the moment of insertion; the DTO carries no date of its own.
			Timestamp dataAtual = TimeUtils.getNow();
			sql.setNamedParameter("DTALTER", dataAtual);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}
	
	/**
	 * Reports whether a TFPNEWFORM row has a PSEUDOCODFORM equal to the event's CODFORM. It
	 * returns true as soon as one row exists, with no count, and false when none does.
	 */
	public boolean existeFormulaAssociada(EventoDto eve) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			// SELECT 1 fetches no columns; only whether a first row exists is used.
			sql.appendSql("SELECT 1 FROM TFPNEWFORM WHERE PSEUDOCODFORM = :CODFORM");
			sql.setNamedParameter("CODFORM", eve.getCodform());
			rs = sql.executeQuery();
			// Only the first call to next() is made; further matches are ignored.
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}
	
	/**
	 * Converts a BigDecimal to its string form and keeps null as null. Its only use is in the
	 * BigDecimal overload of retornarValor.
	 */
	private String toString (BigDecimal val ) {
		if (val != null) return val.toString();
		return null;
	}
	
	/**
	 * Returns the given flag, or the default when it is null. An empty string is not null, so it
	 * is kept and written as is.
	 */
	private String  retornarValor (String campoValidado, String valorDeRetorno) {
		return (campoValidado != null) ? campoValidado : valorDeRetorno;
	}
	
	/**
	 * A non-null BigDecimal always has a non-null toString, so this returns the default only when
	 * the value is null. For example, zero is kept as zero and null becomes the default.
	 */
	private BigDecimal retornarValor (BigDecimal campoValidado, BigDecimal valorDeRetorno) {
		return (toString(campoValidado) != null) ? campoValidado : valorDeRetorno;
	}
	
	/**
	 * Returns the timestamp or the default when null; used for DTINATAPARDE so the 1900 date fills
	 * missing values.
	 */
	private Timestamp retornarValor (Timestamp campoValidado, Timestamp valorDeRetorno) {
		return (campoValidado != null) ? campoValidado : valorDeRetorno;
	}

}
