package com.britelin.gui.editor;

import org.syntax.jedit.DefaultInputHandler;

/**
 * Key handling of the source editor: the usual editing keys, to which callers add their own
 * bindings with addKeyBinding.
 */
public class EditorInputHandler extends DefaultInputHandler {

	public EditorInputHandler() {
		addDefaultKeyBindings();
	}
}
