/*
 * Checks the XML syntax highlighter by marking lines and printing each token as its id and text.
 * mark() passes the lines in order with their line index, so the marker's per-line state can carry
 * an open comment, tag or CDATA section into the next line, as the second test requires.
 */
package com.britelin.gui.editor;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.text.Segment;

import org.junit.jupiter.api.Test;
import org.syntax.jedit.tokenmarker.Token;

class XmlTokenMarkerTest {

	/** Marks the lines and gives each token as id:text, one line of tokens per line. */
	static String mark(String... lines) {
		XmlTokenMarker marker = new XmlTokenMarker();
		// Makes room for the state of every line before any line is marked.
		marker.insertLines(0, lines.length);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			Segment seg = new Segment(lines[i].toCharArray(), 0, lines[i].length());
			int pos = 0;
			// The tokens form a linked list that ends at an END token; their lengths, added up in
			// pos, cut each token's text out of the line.
			for (Token t = marker.markTokens(seg, i); t.id != Token.END; t = t.next) {
				out.append(t.id).append(':').append(lines[i], pos, pos + t.length).append(' ');
				pos += t.length;
			}
			out.append('|');
		}
		return out.toString();
	}

	@Test
	void marksTagsValuesAndEntities() {
		assertEquals(Token.KEYWORD1 + ":<a x= " + Token.LITERAL1 + ":\"1\" " + Token.KEYWORD1 + ":> "
			+ Token.NULL + ":t " + Token.LABEL + ":&amp; " + Token.KEYWORD1 + ":</a> |", mark("<a x=\"1\">t&amp;</a>"));
	}

	@Test
	void commentsCdataAndTagsCarryOverToTheNextLine() {
		assertEquals(Token.COMMENT1 + ":<!-- a |" + Token.COMMENT1 + ":b --> " + Token.KEYWORD1 + ":<x |"
			+ Token.KEYWORD1 + ":y> " + Token.LITERAL2 + ":<![CDATA[<> |" + Token.LITERAL2 + ":]]> " + Token.COMMENT2 + ":<?p?> |",
			mark("<!-- a", "b --><x", "y><![CDATA[<>", "]]><?p?>"));
	}
}
