package com.britelin.gui.editor;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPopupMenu;

import org.syntax.jedit.JEditTextArea;

/**
 * Syntax highlighting text area used for node source and stylesheets.
 */
public class SourceEditor extends JEditTextArea {

	public SourceEditor(EditorSettings settings) {
		super(settings.toDefaults());
		// jEdit's painter takes its tab size when it paints; one paint off screen sets it, so text
		// with tabs can be set before the editor is first shown.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		g.setClip(0, 0, 1, 1);
		getPainter().paint(g);
		g.dispose();
	}

	/** Sets the menu shown on a right click. */
	public void setPopupMenu(JPopupMenu menu) {
		setRightClickPopup(menu);
	}
}
