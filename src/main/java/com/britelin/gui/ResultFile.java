package com.britelin.gui;

import com.britelin.util.TextUtils;

import java.io.File;

/** Represents one result file and describes the format and means to 
 * open this according to the settings, also takes care to delete the file when 
 * necessary/possible.
 */

public class ResultFile {
	
	String format, path;
	boolean pathChanged;
	
	public ResultFile (String format, String path) {
		this.format = format;
		this.path = path;
		// Deletion at JVM exit is registered for this initial path only. setPath does not cancel
		// it, and it does not register the new path.
		new File (path).deleteOnExit ();
	}

	public String getPath () {
		return path;
	}
	
	public Object getItem (int idx) {
		return null;
	}

	public int getItemCount () {
		return 0;
	}
	
	public int indexOfItem (Object no) {
		return -1;
	}

	public int indexOfEntry (Object e) {
		return -1;
	}
	
	public void openResult (WorkbenchFrame mainWindow) {
		if (!"PDF".equals (format)) {
			mainWindow.getEditor ().displayDocumentLater (null, path, new File (path), format);
		} else {
			if (mainWindow.showConfirmDialog ("PXSLT Result", "Browse Generated PDF?")) {
				String viewerCommand = mainWindow.getSettings ().getPdfViewerCommand ();
				// "%f" is replaced by the path, otherwise the path is appended as the last argument.
				// For example "viewer %f" runs viewer with the argument "/tmp/a b/r.pdf".
				try {
					Runtime.getRuntime ().exec (TextUtils.commandArguments (viewerCommand, path));
				} catch (Exception e) {
					mainWindow.logException ("Running PDF Viewer failed: ", e);
				}
			}
		}
	}

	public String toString () {
		return path;
	}
	
	// marks the path as handled from outside, so cleanup keeps the file
	void setPath (String newpath) {
		path = newpath;
		pathChanged = true;
	}
	
	void cleanup () {
		// Only an untouched path is deleted now.
		if (pathChanged == false) new File (path).delete ();
	}

}
