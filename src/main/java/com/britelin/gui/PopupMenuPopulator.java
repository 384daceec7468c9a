/*
 * Declares a callback that fills a given Swing popup menu.
 */
package com.britelin.gui;

import javax.swing.JPopupMenu;

public interface PopupMenuPopulator {
    public void populatePopupMenu(JPopupMenu menu);
}
