/*
 * Holds one user in the reporting graph: its code, the code it reports to and its direct reports.
 * getAllLiderados walks the reports depth-first into a list the caller supplies and first runs
 * checkIntegrity at each node. checkIntegrity throws a registered LiderLideradoException when a
 * report also leads the node, or when the starting code shows up again within a limited depth.
 */
package br.com.meldaria.pes.model.pessoa.tree;

import br.com.meldaria.pes.model.folha.exceptions.LiderLideradoException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.List;

public class UsuarioNode {

	int codUsu;
	int reportaParaCodUsu;
	private List<UsuarioNode> liderados = new ArrayList<>();
	/**
	 * Depth handed to checkIntegrity; with 3 the starting code is compared against reports down to
	 * four levels below the node.
	 */
	private int checkLvl = 3;
	
	/**
	 * Passing null for reportaParaCodUsu throws on unboxing, and the empty catch swallows it, so
	 * the field stays 0.
	 */
	public UsuarioNode(Integer codUsu, Integer reportaParaCodUsu) {
		try {
			this.codUsu = codUsu;
			this.reportaParaCodUsu = reportaParaCodUsu;
		} catch (Exception e) {

		}
	}

	public void addLiderado(UsuarioNode liderado) {
		if (liderados == null)
			liderados = new ArrayList<UsuarioNode>();
		liderados.add(liderado);
	}

	public int getCodUsu() {
		return codUsu;
	}

	public int getReportaParaCodUsu() {
		return reportaParaCodUsu;
	}

	public List<UsuarioNode> getAllLiderados(ArrayList<UsuarioNode> listAllLiderados) throws Exception {

		if (this.liderados != null) {

			checkIntegrity(codUsu, checkLvl);

			for (int i = 0; i < liderados.size(); i++) {

				int codUsuLiderado = liderados.get(i).codUsu;

				// Skips a report whose code is the node itself or the node's own leader, so a
				// direct two-way link is not walked again.
				if (codUsuLiderado != codUsu && codUsuLiderado != reportaParaCodUsu) {
					listAllLiderados.add(liderados.get(i));
					liderados.get(i).getAllLiderados(listAllLiderados);
				}
			}
		}

		return listAllLiderados;
	}

	public void checkIntegrity(int codUsu, int depth) throws Exception {
		for (int i = 0; i < liderados.size(); i++) {
			int codUsuLiderado = liderados.get(i).codUsu;
			List<UsuarioNode> lideradosDoLiderado = liderados.get(i).liderados;
			
			// The codUsu argument stays the starting node's code through the recursion, while this
			// is the node currently checked. So both a cycle back to the root and a direct mutual
			// link are caught.
			if (lideradosDoLiderado.contains(this) || codUsuLiderado == codUsu) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01100", new LiderLideradoException(
						" Há funcionários cadastrados como líder e liderado de um usuário ao mesmo tempo. Para que os funcionários sejam carregados na tela Painel de Lideranças, é necessário que esse vínculo seja desfeito na tela *Relacionamento entre Usuários*. "
								+ "<br> Usuário com código *" + codUsuLiderado
								+ "* é ao mesmo tempo líder e liderado do usuário com código *" + codUsu + "*.",codUsuLiderado,codUsu));
			}
			
			if(depth > 0) {
				liderados.get(i).checkIntegrity(codUsu, depth - 1);
		    }
		}
	}

	public ArrayList<UsuarioNode> getLiderados() {
		// The cast holds while the list is an ArrayList; a different List type passed to
		// setLiderados would make it throw ClassCastException.
		return (ArrayList<UsuarioNode>) liderados;
	}

	public boolean hasLiderado() {
		return liderados != null && liderados.size() > 0;
	}

	public void setCodUsu(int codUsu) {
		this.codUsu = codUsu;
	}

	public void setReportaParaCodUsu(int reportaParaCodUsu) {
		this.reportaParaCodUsu = reportaParaCodUsu;
	}

	public void setLiderados(List<UsuarioNode> liderados) {
		this.liderados = liderados;
	}
}
