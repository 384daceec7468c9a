package com.britelin.gui.editor;

import java.awt.Color;

import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.TextAreaDefaults;
import org.syntax.jedit.tokenmarker.Token;

/**
 * Settings a SourceEditor is built from. styles is indexed by the token types of the token markers:
 * 1 and 2 comments, 3 and 4 literals, 5 label, 6 to 8 keywords, 9 operator, 10 invalid.
 */
public class EditorSettings {

	public boolean editable = true;
	public int columns = 80;
	public int rows = 25;
	public boolean caretBlinks = true;
	public boolean lineHighlight = true;
	public boolean bracketHighlight = true;
	public boolean eolMarkers = true;
	public SyntaxStyle[] styles = new SyntaxStyle[Token.ID_COUNT];

	/** A new settings object on each call, so callers may change it freely. */
	public static EditorSettings getDefaults() {
		EditorSettings s = new EditorSettings();
		s.styles[Token.COMMENT1] = new SyntaxStyle(Color.gray, true, false);
		s.styles[Token.COMMENT2] = new SyntaxStyle(new Color(0x990033), true, false);
		s.styles[Token.LITERAL1] = new SyntaxStyle(new Color(0x650099), false, false);
		s.styles[Token.LITERAL2] = new SyntaxStyle(new Color(0x650099), false, true);
		s.styles[Token.LABEL] = new SyntaxStyle(new Color(0x990033), false, true);
		s.styles[Token.KEYWORD1] = new SyntaxStyle(Color.black, false, true);
		s.styles[Token.KEYWORD2] = new SyntaxStyle(Color.magenta, false, false);
		s.styles[Token.KEYWORD3] = new SyntaxStyle(new Color(0x009600), false, false);
		s.styles[Token.OPERATOR] = new SyntaxStyle(Color.black, false, true);
		s.styles[Token.INVALID] = new SyntaxStyle(Color.red, false, true);
		return s;
	}

	/** The text area defaults for one editor, with a document and input handler of its own. */
	TextAreaDefaults toDefaults() {
		TextAreaDefaults d = new TextAreaDefaults();
		d.inputHandler = new EditorInputHandler();
		d.document = new SyntaxDocument();
		d.editable = editable;
		d.caretVisible = true;
		d.caretBlinks = caretBlinks;
		d.electricScroll = 3;
		d.cols = columns;
		d.rows = rows;
		d.styles = styles;
		d.caretColor = Color.red;
		d.selectionColor = new Color(0xccccff);
		d.lineHighlightColor = new Color(0xe0e0e0);
		d.lineHighlight = lineHighlight;
		d.bracketHighlightColor = Color.black;
		d.bracketHighlight = bracketHighlight;
		d.eolMarkerColor = new Color(0x009999);
		d.eolMarkers = eolMarkers;
		d.paintInvalid = true;
		return d;
	}
}
