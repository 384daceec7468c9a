package com.britelin.gui.editor;

import javax.swing.text.Segment;

/**
 * Splits each line of the editor into tokens. Subclasses implement markTokens, which calls addToken
 * for each run of the line and returns the token type that carries over to the next line.
 */
public abstract class TokenMarker extends org.syntax.jedit.tokenmarker.TokenMarker {

	public abstract byte markTokens(byte token, Segment line, int lineIndex);

	protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
		return markTokens(token, line, lineIndex);
	}
}
