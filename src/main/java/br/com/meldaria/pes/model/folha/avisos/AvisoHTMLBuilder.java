/*
 * Builds the HTML fragment shown as a warning's details, keeping a stack of closing tags so that
 * text and list items nest correctly. The constructor opens an outer span whose closing tag sits
 * at the bottom of the stack. createList pushes a list closer, and addText or addListItem write
 * only when the matching closer is on top. toString closes everything still open, so after it the
 * stack is empty, and any later add or list call would peek at an empty Stack and throw
 * EmptyStackException. checkHighlight turns inline markers into styled spans.
 */
package br.com.meldaria.pes.model.folha.avisos;

import java.util.Stack;

public class AvisoHTMLBuilder {
	private StringBuilder htmlContent;
	private Stack<String> stringStack;

	public AvisoHTMLBuilder() {
		htmlContent = new StringBuilder();
		htmlContent.append("<span class=\"aviso-span\">");
		stringStack = new Stack<String>();
		stringStack.push("</span>");
	}

	@Override
	public String toString() {
		closeAll();
		return htmlContent.toString();
	}

	public void createList() {
		htmlContent.append("<ul class=\"aviso-list\">");
		stringStack.push("</ul>");

	}

	public void closeList() {
		// Does nothing unless a list is the innermost open element.
		if (!"</ul>".equals(stringStack.peek()))
			return;

		htmlContent.append(stringStack.pop());
	}

	public void addListItem(String str) {
		// Items are dropped unless a list is open.
		if (!"</ul>".equals(stringStack.peek()))
			return;

		htmlContent.append("<li class=\"aviso-list-item\">" + checkHighlight(str) + "</li>");
	}

	public void addText(String str) {
		add(str, false);
	}

	public void addTextCenter(String str) {
		add(str, true);
	}

	private void add(String str, boolean center) {
		// Plain text is written only at the outer span level, so text added while a list is open
		// is lost.
		if (!"</span>".equals(stringStack.peek()))
			return;

		htmlContent.append(
				(center ? "<span class=\"aviso-text-center\">" : "<span class=\"aviso-text\">") + checkHighlight(str) + "</span>");
	}

	private void closeAll() {
		while (!stringStack.isEmpty())
			htmlContent.append(stringStack.pop());
	}

	/**
	 * Each of * @ # ~ ^ toggles its own span: the first occurrence opens it, the next closes it,
	 * so "a *b* c" wraps b in a highlight span. ¢ toggles italics for spans opened afterwards. A
	 * marker without a partner leaves its span unclosed.
	 */
	public static String checkHighlight(final String str) {
		StringBuilder buffer = new StringBuilder();
		boolean openHighlight = false;
		boolean openGreen = false;
		boolean openRed = false;
		boolean openBlue = false;
		boolean openSurface = false;
		boolean openItalic = false;
		
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '*') {
				if (openHighlight) {
					buffer.append("</span>");
					openHighlight = false;
				} else {
					buffer.append("<span class = \"highlight "+(openItalic ? "font-italic" : "")+" \">");
					openHighlight = true;
				}
			} else if (str.charAt(i) == '@') {
				if (openGreen) {
					buffer.append("</span>");
					openGreen = false;
				} else {
					buffer.append("<span class = \"font-green font-bold "+(openItalic ? "font-italic" : "")+"\">");
					openGreen = true;
				}
			} else if (str.charAt(i) == '#') {
				if (openRed) {
					buffer.append("</span>");
					openRed = false;
				} else {
					buffer.append("<span class = \"font-red font-bold "+(openItalic ? "font-italic" : "")+" \">");
					openRed = true;
				}
			} else if (str.charAt(i) == '~') {
				if (openBlue) {
					buffer.append("</span>");
					openBlue = false;
				} else {
					buffer.append("<span class = \"font-blue font-bold "+(openItalic ? "font-italic" : "")+" \">");
					openBlue = true;
				}
			} else if (str.charAt(i) == '^') {
				if (openSurface) {
					buffer.append("</span>");
					openSurface = false;
				} else {
					buffer.append("<span class = \"font-surface "+(openItalic ? "font-italic" : "")+" \">");
					openSurface = true;
				}
			} else if (str.charAt(i) == '¢') {
				openItalic = !openItalic;
			} else {
				buffer.append(str.charAt(i));
			}
		}

		return buffer.toString();
	}

}
