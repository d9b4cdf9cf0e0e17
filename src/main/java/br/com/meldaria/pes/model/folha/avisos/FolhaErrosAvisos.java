/*
 * Loads four message catalogs, for individual and generic errors and warnings, from classpath XML
 * resources into static maps keyed by integer id. recarrega reads each file on its own worker
 * thread and waits for all four before marking the catalogs loaded. Instances offer lookups by id,
 * and the maps are also public and read directly. Each message passes through
 * AvisoHTMLBuilder.checkHighlight before it is stored.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.module.thread.SnkThread;

import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;

public class FolhaErrosAvisos {
	private static final String err_ind_path = "ErrosIndividuais.xml";
	private static final String err_gen_path = "ErrosGenericos.xml";
	private static final String avi_ind_path = "AvisosIndividuais.xml";
	private static final String avi_gen_path = "AvisosGenericos.xml";
	public static ConcurrentHashMap<Integer, String> err_ind;
	public static ConcurrentHashMap<Integer, String> err_gen;
	public static ConcurrentHashMap<Integer, String> aviso_ind;
	public static ConcurrentHashMap<Integer, String> aviso_gen;
	/**
	 * Set after the first call to recarrega; later calls leave the maps as they are.
	 */
	private static boolean isInit = false;
	public FolhaErrosAvisos() throws Exception {
		recarrega();
	}
	public static void recarrega() throws Exception {
		if(!isInit) {
			err_gen = new ConcurrentHashMap<Integer, String>(50);
			err_ind = new ConcurrentHashMap<Integer, String>(50);
			aviso_gen = new ConcurrentHashMap<Integer, String>(50);
			aviso_ind = new ConcurrentHashMap<Integer, String>(50);
			
			// Each worker fills the one map chosen by its index, and the four files load in
			// parallel. The joins make recarrega return only after all four have finished.
			Thread t1 = new SnkThread(new FolhasErrosAvisosWorker(err_ind_path, 0), "FolhaErroAvisos1");
			t1.start();
			Thread t2 = new SnkThread(new FolhasErrosAvisosWorker(err_gen_path, 1), "FolhaErroAvisos2");
			t2.start();
			Thread t3 = new SnkThread(new FolhasErrosAvisosWorker(avi_ind_path, 2), "FolhaErroAvisos3");
			t3.start();
			Thread t4 = new SnkThread(new FolhasErrosAvisosWorker(avi_gen_path, 3), "FolhaErroAvisos4");
			t4.start();
			t1.join();
			t2.join();
			t3.join();
			t4.join();
		}
		isInit = true;
	}
	public String getErroIndividual(int id) {
		return err_ind.get(id);
	}
	public String getErroGenerico(int id) {
		return err_gen.get(id);
	}
	public String getAvisoIndividual(int id) {
		return aviso_ind.get(id);
	}
	public String getAvisoGenerico(int id) {
		return aviso_gen.get(id);
	}
	private static class FolhasErrosAvisosWorker implements Runnable {
		private final String file;
		private final int index;

		public FolhasErrosAvisosWorker(String file, int index) {
			this.file = file;
			this.index = index;
		}

		@Override
		public void run() {
			InputStream fis = null;
			Document doc = null;
			// Resolved relative to this class's package on the classpath and read as UTF-8.
			fis = FolhaErrosAvisos.class.getResourceAsStream(file);
			BufferedReader reader = null;
			StringBuilder sb = new StringBuilder();
			try {
				InputStreamReader isr = new InputStreamReader(fis, "UTF8");
				reader = new BufferedReader(isr);
				String entrada = null;
				// Lines are joined without separators before the text is parsed.
				while ((entrada = reader.readLine()) != null) {
					sb.append(entrada);
				}
 				doc = XMLUtils.buildDocumentFromString(sb.toString());
				List base = doc.getContent();
				// The document's first content node is taken as the root element, and each of its
				// children must have id and msg children.
				ArrayList<Element> elements = new ArrayList<Element>(((Element)base.get(0)).getChildren().size());
				elements.addAll(((Element)base.get(0)).getChildren());
				for(Element e : elements) {
					String id = e.getChild("id").getText();
					String msg = AvisoHTMLBuilder.checkHighlight(e.getChild("msg").getText());
					if (index == 0) {
						// putIfAbsent keeps the first message when an id repeats. A non-numeric id
						// throws and stops the rest of this file, while entries already stored
						// stay in the map.
						err_ind.putIfAbsent(Integer.valueOf(id), msg);
					} else if (index == 1) {
						err_gen.putIfAbsent(Integer.valueOf(id), msg);
					} else if (index == 2) {
						aviso_ind.putIfAbsent(Integer.valueOf(id), msg);
					} else if (index == 3) {
						aviso_gen.putIfAbsent(Integer.valueOf(id), msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
