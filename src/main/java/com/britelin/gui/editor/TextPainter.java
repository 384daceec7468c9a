package com.britelin.gui.editor;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.TextAreaPainter;

/**
 * Painting extensions of the source editor.
 */
public class TextPainter {

	/**
	 * Extra painting for each line, added with getPainter().addCustomHighlight. delegate is the
	 * highlight added before this one, or null.
	 */
	public interface Highlight extends TextAreaPainter.Highlight {

		void init(SourceEditor editor, Highlight delegate);

		default void init(JEditTextArea textArea, TextAreaPainter.Highlight next) {
			init((SourceEditor) textArea, next instanceof Highlight ? (Highlight) next : null);
		}
	}
}
