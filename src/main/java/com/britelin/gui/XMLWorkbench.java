package com.britelin.gui;

import com.jgoodies.plaf.plastic.PlasticLookAndFeel;
import com.jgoodies.plaf.plastic.PlasticXPLookAndFeel;
import com.jgoodies.plaf.plastic.theme.ExperienceBlue;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Entry point that sets up the JGoodies Plastic look and feel and opens a WorkbenchFrame.
 */
public class XMLWorkbench {

	private XMLWorkbench(){	}


	public static void main(String[] args) {

		// JGoodies look and feel options
		UIManager.put("jgoodies.useNarrowButtons", Boolean.TRUE);
		UIManager.put("jgoodies.noContentBorder", Boolean.TRUE);

		// create and uninstall the UI of a radio button and a check box once before the look and feel is set
		{
			AbstractButton dummy = new JRadioButton();
			dummy.getUI().uninstallUI(dummy);

			dummy = new JCheckBox();
			dummy.getUI().uninstallUI(dummy);
		}

		PlasticLookAndFeel.setMyCurrentTheme(new ExperienceBlue()) ;
		try {
			UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
		} catch(Exception ex) {
			// no problem, the default look&feel will be used
		}

		// Any Throwable from building or showing the frame is only printed, and main then returns.
		try {
			WorkbenchFrame frame = new WorkbenchFrame();
			frame.show();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
}
