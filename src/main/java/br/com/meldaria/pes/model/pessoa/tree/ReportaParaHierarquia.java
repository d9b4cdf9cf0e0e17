/*
 * Builds an in-memory map of reporting links from the TCSRUS rows flagged VINCULO = 'S', keyed by
 * user code, and answers which users report directly to a given leader. The private constructor
 * opens a JapeSession and JDBC session, fills the map through carregaInfoEConstroiArvore and
 * closes both in finally. A failed load sets the map to null, which makes the next Singleton call
 * build again. The map is static, so every instance reads the same data.
 */
package br.com.meldaria.pes.model.pessoa.tree;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportaParaHierarquia {

	/**
	 * Null means the last load failed; Singleton and getLideradosImediatosPorLider both check for
	 * it.
	 */
	static Map<Integer, UsuarioNode> usuarios;

	static UsuarioNode root;

	public static ReportaParaHierarquia instance;

	/**
	 * Lazily creates the single instance, so a loaded tree is not refreshed by later calls; a
	 * failed load is retried. The null check is not synchronized.
	 */
	public static ReportaParaHierarquia Singleton() {
		if (instance == null || usuarios == null)
			instance = new ReportaParaHierarquia();
		return instance;
	}

	private ReportaParaHierarquia() {
		init();
	}

	private void init() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			carregaInfoEConstroiArvore(jdbc);

		} catch (Exception e) {
			usuarios = null;
			e.printStackTrace();
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	public void carregaInfoEConstroiArvore(JdbcWrapper jdbc) throws Exception {
		UsuarioNode usuario = null;
		UsuarioNode lider = null;

		// Replaced before the query runs, so a reload never keeps nodes from an earlier load.
		usuarios = new HashMap<>();

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CODUSU AS CODLIDER, CODUSUREL as CODLIDERADO FROM TCSRUS " +
				"WHERE VINCULO = 'S' " +
				"ORDER BY CODLIDERADO ");
		ResultSet res = sql.executeQuery();

		while (res.next()) {
			Integer codLider = res.getInt("CODLIDER");
			Integer codLiderado = res.getInt("CODLIDERADO");

			// A user first seen as a leader already has a node built with a null reporting code,
			// and that node is reused here. Example: rows (10 leads 20) and (20 leads 30) give
			// node 20 reporting to 10, then node 20 reused as leader of 30.
			if (usuarios.get(codLiderado) == null) {
				usuario = new UsuarioNode(codLiderado, codLider);
				usuarios.put(usuario.getCodUsu(), usuario);
			} else {
				usuario = usuarios.get(codLiderado);
			}

			if (usuarios.get(codLider) == null) {
				lider = new UsuarioNode(codLider,null);
				usuarios.put(lider.getCodUsu(), lider);
			} else {
				lider = usuarios.get(codLider);
			}

			// A user linked to several leaders is added to each leader's list, so the result can
			// be a graph rather than a strict tree.
			lider.addLiderado(usuario);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}
	}

	public Map<Integer, UsuarioNode> getUsuariosArvore() {
		return usuarios;
	}

	/**
	 * Returns the node's own list, not a copy, or a new empty list when the load failed or the
	 * code has no node.
	 */
	public ArrayList<UsuarioNode> getLideradosImediatosPorLider(int codLider) {
	  if(usuarios == null) {
		  return new ArrayList<>();
	  }
	  UsuarioNode usuarioNode = usuarios.get(codLider);
	  if(usuarioNode == null) {
		  return new ArrayList<>();
	  }
	  return usuarios.get(codLider).getLiderados();
	}

}
