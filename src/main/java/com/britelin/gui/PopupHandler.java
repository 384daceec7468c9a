/*
 * Opens the document manager's context menu on the owner's source tree when a mouse press or
 * release is the platform's popup trigger, then shifts the menu so it stays on screen. Both
 * handlers go through one method because platforms differ in which event is the trigger.
 */
package com.britelin.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the source tree's context menu, kept within the screen bounds.
 */
class PopupHandler extends MouseAdapter {

	private final QueryPanel owner;

	PopupHandler(QueryPanel owner) {
		this.owner = owner;
	}

	public void mousePressed(MouseEvent event) {
		showPopup(event);
	}

	public void mouseReleased(MouseEvent event) {
		showPopup(event);
	}

	private void showPopup(MouseEvent event) {
		if (event.isPopupTrigger()) {
			int x = event.getX(), y = event.getY();
			JPopupMenu menu =
				owner.mainWindow.getDocumentManager().createPopupMenu(
					owner.mainWindow.getEditor().isBusy(),
					x,
					y);
			menu.pack();
			Dimension dim = menu.getPreferredSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			int popupX = event.getComponent().getLocationOnScreen().x + x;
			int popupY = event.getComponent().getLocationOnScreen().y + y;
			if (popupX + dim.getWidth() > screen.getWidth()) {
				x = (int) (x - (popupX + dim.getWidth() - screen.getWidth()));
			}
			// A 55-pixel bottom margin is kept: a 100-high menu at screen y 1000 on a 1080 screen
			// would end at 1100, past 1025, so y moves up by 75.
			if (popupY + dim.getHeight() > screen.getHeight() - 55) {
				y =
					(int) (y
						- (popupY + dim.getHeight() - screen.getHeight() + 55));
			}
			menu.show(event.getComponent(), x, y);
		}
	}

}
