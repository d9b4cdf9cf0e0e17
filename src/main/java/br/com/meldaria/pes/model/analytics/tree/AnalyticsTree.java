package br.com.meldaria.pes.model.analytics.tree;

import br.com.meldaria.pes.model.analytics.tree.exceptions.InvalidTreeDataException;
import br.com.meldaria.pes.model.analytics.tree.interfaces.MiddleNode;
import br.com.meldaria.pes.model.analytics.tree.interfaces.Node;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeData;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-level index. Level i groups data by the value of classifiers[i], and leaves sit below the
 * last level.
 */
public class AnalyticsTree implements Serializable{
	
	private RootTreeNode root;
	private final String[] classifiers;
	private long total_leaves = 0;

	/**@param classifiers O array de strings é composto por chaves dos TreeDatas
	 * a serem distribuídas na estrutura da árvore. Deve seguir a ordem da mais genérica
	 * para a mais específica.*/
	public AnalyticsTree(String[] classifiers) {
		// Only the first classifier is checked here, because it names the root level.
		if (classifiers == null || classifiers.length < 1 || classifiers[0] == null || classifiers[0].isEmpty()){
			throw SKError.registry(TSLevel.ERROR,"PES_E00172",new IllegalArgumentException());
		}
		this.root = new RootTreeNode(classifiers[0]);
		this.classifiers = classifiers;
	}

	/**Insere um novo objeto de dados na árvore com base na estrutura que foi definida em construção*/
	public void insert(TreeData leaf) throws InvalidTreeDataException {
		// Walks one level per classifier except the last, creating missing middle nodes, so every
		// leaf ends up at depth classifiers.length.
		MiddleNode aux = root;
		for (int i=0; i<classifiers.length-1; i++){
			
			// A missing value for a level's classifier aborts the insert, but middle nodes created
			// at earlier levels stay in the tree.
			Object idFilho = leaf.getParam(aux.getKey());
			if (idFilho == null){
				throw SKError.registry(TSLevel.ERROR,"PES_E00173",new InvalidTreeDataException(aux.getKey()));
			}
			MiddleNode filho = (MiddleNode) aux.getNode(idFilho);
			if (filho == null){
				MiddleNode novo = new MiddleTreeNode(classifiers[i+1]);
				aux.addNode(idFilho, novo);
				aux = novo;
			}
			else{
				aux = filho;
			}
		}
		
		//Quando chega ao nó inferior da árvore, insere o LeafTreeNode com o conteúdo contendo o objeto passado por parâmetro
		aux.addNode(leaf.getKey(), new LeafTreeNode(leaf));
		total_leaves++;
	}
	
	/**Retorna todos TreeDatas que atendam aos critérios especificado em query*/
	public TreeData[] get(AnalyticsQuery query) {
		ArrayList<TreeData> treedatas = new ArrayList<TreeData>(300);
		
		// The root returns null when nothing matched, which becomes an empty array here.
		TreeData[] eval = root.evaluate(query);
		if (eval!=null){
			List<TreeData> parcial = Arrays.asList(eval);
			if (parcial != null){
				treedatas.addAll(parcial);
			}
		}
		return treedatas.toArray(new TreeData [0]); 
	}
	
	/**Remove e retorna o leaf da árvore */
	public TreeData remove(TreeData leaf) throws InvalidTreeDataException {
		MiddleNode aux = root;
		for (int i=0; i<classifiers.length-1; i++){
			
			Object idFilho = leaf.getParam(aux.getKey());
			if (idFilho == null){
				throw SKError.registry(TSLevel.ERROR,"PES_E00174",new InvalidTreeDataException(aux.getKey()));
			}
			// A missing branch means the item was never inserted along this path, so null is
			// returned without changing the tree.
			MiddleNode filho = (MiddleNode) aux.getNode(idFilho);
			if (filho == null){
				return null;
			}
			else{
				aux = filho;
			}
		}
		
		LeafTreeNode auxleaf, removendo=null;
		// Children at the bottom level are always LeafTreeNode, because insert puts leaves only
		// there.
		for (Node e:aux.getNodes()){
			auxleaf = (LeafTreeNode) e;
			if (auxleaf.getContent().equals(leaf)){
				removendo = auxleaf;
				aux.removeNode(auxleaf.getContent().getKey());
			}
		}
		
		if (removendo!=null)
			total_leaves--;
		
		return removendo == null ? null : removendo.getContent();
	}

	
	public long getTotalLeaves() {
		return total_leaves;
	}
	
	
	/**Grava o objeto de árvore em disco*/
	public void writeFile(String path){
		File fout = new File(path);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
		    // Serializes the whole tree, so every TreeData stored in it must be Serializable or
		    // writeObject fails.
		    fos = new FileOutputStream(fout);
		    out = new ObjectOutputStream(fos);
		    out.writeObject(this);
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
		    throw new RuntimeException(ex);
		}
		finally{
			try{
				// Closing the ObjectOutputStream also closes fos, so fos is closed directly only
				// when the wrapper was never built.
				if (out!=null){
					out.close();
				}
				else if (fos!=null){
					fos.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**Carrega um obejto de árvore básica na memória a partir de um local em disco*/
	public static AnalyticsTree readFile(String path){
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		File f = null;
		AnalyticsTree tree = null;
		try {
			f = new File(path);
		    fis = new FileInputStream(f);
		    ois = new ObjectInputStream(fis);           
		    tree = (AnalyticsTree) ois.readObject(); 
		}
		catch (FileNotFoundException fnf){
			System.out.print("O arquivo especificado não foi encontrado para o carregamento da árvore");
			fnf.printStackTrace();
		} 
		catch (IOException ioe) {
			System.out.println("Falha ao criar stream de entrada");
			ioe.printStackTrace();
		} 
		catch (ClassNotFoundException cnf){
			cnf.printStackTrace();
		}
		finally{
			try {
				if (ois != null){
					ois.close();
				}	
				else if (fis != null){
					fis.close();
				}
			} catch (IOException ioe) {
				System.out.print("Falha ao fechar streams de entrada");
				ioe.printStackTrace();
			}
		}
		// Returns null on any read or deserialization failure instead of throwing.
		return tree;
	}

}
