/*
 * Splits one line of an XML document into highlighted runs for the source editor. markTokens walks
 * the line once, switching on the token type that is open at each character, and returns the type
 * still open at the line's end so the next line starts inside the same comment, tag or section.
 * The helpers at and indexOf only look within the line's segment.
 */
package com.britelin.gui.editor;

import javax.swing.text.Segment;

import org.syntax.jedit.tokenmarker.Token;

/**
 * Token marker for XML: tags are KEYWORD1 with attribute values as LITERAL1, comments COMMENT1,
 * processing instructions and declarations COMMENT2, CDATA sections LITERAL2, entity references
 * LABEL. Comments, CDATA sections, declarations and tags may span lines.
 */
public class XmlTokenMarker extends TokenMarker {

	/**
	 * Each addToken covers the characters from last to just before the next boundary, so the
	 * lengths handed over add up to the line's count. Example `<a href="x">`: KEYWORD1 of 8,
	 * LITERAL1 of 3, KEYWORD1 of 1, then an empty NULL run.
	 */
	public byte markTokens(byte token, Segment line, int lineIndex) {
		char[] a = line.array;
		int end = line.offset + line.count;
		int last = line.offset;
		for (int i = last; i < end; i++) {
			char c = a[i];
			switch (token) {
				case Token.NULL:
					if (c == '<') {
						addToken(i - last, token);
						last = i;
						// The index skips past the opening marker, so the dashes of "<!--" or the
						// bracket of "<![CDATA[" are never taken as the start of the closing
						// marker.
						if (at(line, i, "<!--")) { token = Token.COMMENT1; i += 3; }
						else if (at(line, i, "<![CDATA[")) { token = Token.LITERAL2; i += 8; }
						else if (at(line, i, "<?") || at(line, i, "<!")) token = Token.COMMENT2;
						else token = Token.KEYWORD1;
					} else if (c == '&') {
						// An '&' with no ';' later on the same line stays plain text.
						int semi = indexOf(a, ';', i, end);
						if (semi > 0) {
							addToken(i - last, token);
							addToken(semi + 1 - i, Token.LABEL);
							last = semi + 1;
							i = semi;
						}
					}
					break;
				case Token.KEYWORD1:
					if (c == '"' || c == '\'') {
						int close = indexOf(a, c, i + 1, end);
						// An unclosed quote makes the rest of the line a literal, but the open
						// tag, not the literal, carries over to the next line.
						if (close < 0) close = end - 1;
						addToken(i - last, token);
						addToken(close + 1 - i, Token.LITERAL1);
						last = close + 1;
						i = close;
					} else if (c == '>') {
						addToken(i + 1 - last, token);
						last = i + 1;
						token = Token.NULL;
					}
					break;
				case Token.COMMENT1:
				case Token.LITERAL2:
					String close = token == Token.COMMENT1 ? "-->" : "]]>";
					if (at(line, i, close)) {
						addToken(i + 3 - last, token);
						last = i + 3;
						i += 2;
						token = Token.NULL;
					}
					break;
				// Processing instructions and declarations end at the first '>'.
				default:
					if (c == '>') {
						addToken(i + 1 - last, token);
						last = i + 1;
						token = Token.NULL;
					}
			}
		}
		// The rest of the line, possibly empty, goes under the token that is still open.
		addToken(end - last, token);
		return token;
	}

	/**
	 * Bounds the test by the segment's end, so a marker cut off by the end of the line never
	 * matches.
	 */
	static boolean at(Segment line, int i, String s) {
		int end = line.offset + line.count;
		if (i + s.length() > end) return false;
		for (int k = 0; k < s.length(); k++)
			if (line.array[i + k] != s.charAt(k)) return false;
		return true;
	}

	static int indexOf(char[] a, char c, int from, int end) {
		for (int i = from; i < end; i++)
			if (a[i] == c) return i;
		return -1;
	}
}
