/*
 * STAND-IN for the Windows-only Internet Explorer canvas (a native library that embeds IE in an AWT
 * component). It cannot exist on this platform. The workbench creates it only when the IECanvas
 * native library loads (WorkbenchSettings.isIecanvasLoaded), which never happens here, so this
 * plain canvas only lets the code that refers to it compile and run.
 */
package nothome.mswindows;

import java.awt.Canvas;

public class IECanvas extends Canvas {

	private String url;

	/** The native canvas navigates to the URL; the stand-in only remembers it. */
	public void setURL(String url) {
		this.url = url;
		repaint();
	}

	/** The native canvas loads the current URL again; the stand-in repaints. */
	public void reload() {
		repaint();
	}
}
