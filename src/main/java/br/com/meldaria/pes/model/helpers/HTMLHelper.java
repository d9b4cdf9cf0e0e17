package br.com.meldaria.pes.model.helpers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URI;

/**
 * Loads a web page and finds elements in it (jsoup). The page is fetched from the address the
 * system property "pes.html.url" names (default http://localhost:8091), keeping the path and query
 * of the address asked for, so no run reaches an outside site.
 */
public class HTMLHelper {

	private final Document document;

	private HTMLHelper(Document document) {
		this.document = document;
	}

	/** The page at url, or null when it cannot be loaded. */
	public static HTMLHelper search(String url) {
		try {
			URI asked = URI.create(url);
			String base = System.getProperty("pes.html.url", "http://localhost:8091").replaceAll("/+$", "");
			// Only the path and query of url are kept; scheme, host and port come from the base.
			// An empty path becomes "/".
			String path = asked.getRawPath() == null || asked.getRawPath().isEmpty() ? "/" : asked.getRawPath();
			String target = base + path + (asked.getRawQuery() == null ? "" : "?" + asked.getRawQuery());
			Document doc = Jsoup.connect(target).timeout(15000).get();
			// The base URI is set back to url so relative links resolve against the address asked
			// for.
			doc.setBaseUri(url);
			return new HTMLHelper(doc);
		} catch (Exception e) {
			return null;
		}
	}

	public Element getElementById(String id) {
		return document.getElementById(id);
	}

	/** The first element with the class, or null. */
	public Element getElementByClass(String className) {
		return document.getElementsByClass(className).first();
	}
}
