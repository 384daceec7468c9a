package com.britelin.gui.editor;

import java.awt.Color;

/**
 * Color and font style of one token type in the source editor.
 */
public class SyntaxStyle extends org.syntax.jedit.SyntaxStyle {

	public SyntaxStyle(Color color, boolean italic, boolean bold) {
		super(color, italic, bold);
	}
}
