package com.britelin.gui.editor;

import javax.swing.JPopupMenu;

import org.syntax.jedit.JEditTextArea;

/**
 * Syntax highlighting text area used for node source and stylesheets.
 */
public class SourceEditor extends JEditTextArea {

	public SourceEditor(EditorSettings settings) {
		super(settings.toDefaults());
	}

	/** Sets the menu shown on a right click. */
	public void setPopupMenu(JPopupMenu menu) {
		setRightClickPopup(menu);
	}
}
