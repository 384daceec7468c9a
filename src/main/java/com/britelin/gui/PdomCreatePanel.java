/*
 * Dialog panel that takes an XML source (file path or URL) and a target file, parses the source
 * into a new persistent PDOM on a worker thread, and registers the result with the document
 * manager. Both text fields share one document listener that re-checks the create button on every
 * edit, and the browse buttons fill the fields from a file chooser. createPdom checks the input
 * and any existing target on the calling thread. It then hands parsing to the worker and closes
 * the dialog without waiting for the result.
 */
package com.britelin.gui;

import com.britelin.pdom.PDOM;
import com.britelin.util.io.ProgressFileStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.transform.stream.StreamSource;

/**
 * Panel for PDOM Creation
 */

public class PdomCreatePanel extends javax.swing.JPanel {

	/**
	 * Supplies the file chooser, dialogs, settings and document manager used throughout.
	 */
	WorkbenchFrame mainWindow;
	TextFieldDropTarget sourceDropTarget, targetDropTarget;
	/**
	 * Set only by the two-argument constructor; cancel and create dispose it when present.
	 */
	JDialog dialog;

	static boolean isEmpty(String str) {
		// Only the empty string counts as empty; a string of spaces passes.
		return "".equals(str);
	}

	/**
	 * The button state depends on the target alone: an existing writable regular file, or a path
	 * that does not exist yet and whose parent is a directory. A bare name like 'out.pdom' has no
	 * parent file and is rejected.
	 */
	void updateCreateButton () {
		boolean sourcefileok = false, targetfileok = false;
		String sourcefile = sourceField.getText ();
		String targetfile = targetField.getText ();
		File source = "".equals (sourcefile) ? null : new File (sourcefile);
		if (source != null) sourcefileok = source.exists () && source.canRead () && source.isFile ();
		File target = "".equals (targetfile) ? null : new File (targetfile);
		if (target != null) {
			File par = target.getParentFile ();
			targetfileok = (target.exists () && target.canWrite () && target.isFile ())
				||  (target.exists () == false && par != null && par.isDirectory ());
		}
		createButton.setEnabled (targetfileok);
	}

	public PdomCreatePanel(WorkbenchFrame mainWindow) {
		this.mainWindow = mainWindow;
		initComponents();
		sourceDropTarget = new TextFieldDropTarget (sourceField);
		targetDropTarget = new TextFieldDropTarget (targetField);
		// One listener serves both fields, so any edit re-evaluates the button.
		DocumentListener listen = new DocumentListener () {
			public void changedUpdate (DocumentEvent e) {
				updateCreateButton ();
			}
			public void insertUpdate (DocumentEvent e) {
				updateCreateButton ();
			}
			public void removeUpdate (DocumentEvent e) {
				updateCreateButton ();
			}
		};
		sourceField.getDocument ().addDocumentListener (listen);
		targetField.getDocument ().addDocumentListener (listen);
		// Sets the initial state; with empty fields the button starts disabled.
		updateCreateButton ();
	}

	public PdomCreatePanel (WorkbenchFrame mainWindow, JDialog dialog) {
		this (mainWindow);
		// Assigned after this(mainWindow), so the fields and listeners already exist; only the
		// button actions use the dialog.
		this.dialog = dialog;
	}
	
	private void initComponents() {
		buttonGroup = new ButtonGroup();
		fieldsPanel = new JPanel();
		sourcePanel = new JPanel();
		sourceField = new JTextField();
		sourceBrowseButton = new JButton();
		targetPanel = new JPanel();
		targetField = new JTextField();
		targetBrowseButton = new JButton();
		buttonPanel = new JPanel();
		createButton = new JButton();
		cancelButton = new JButton();	

		setLayout (new BorderLayout());
		fieldsPanel.setLayout (new GridLayout(2,0));
		fieldsPanel.setBorder (new TitledBorder(""));
		
		sourcePanel.setLayout (new BorderLayout());
		sourcePanel.setBorder (new TitledBorder("XML Source File/URL"));
		sourceField.setToolTipText("The file name/URL for the XML source");
		sourceField.setPreferredSize(new Dimension(200,19));
		sourceField.setBorder (new EtchedBorder());
		sourceField.setMinimumSize(new Dimension(200,19));
		
		sourcePanel.add(sourceField, BorderLayout.CENTER);
		sourceBrowseButton.setToolTipText("Opens file selection dialog");
		sourceBrowseButton.setText("select...");
		sourceBrowseButton.addActionListener (
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					browseSource(e);
				}
			}
		);
		
		sourcePanel.add(sourceBrowseButton, BorderLayout.EAST);
		fieldsPanel.add(sourcePanel);
		
		targetPanel.setLayout (new BorderLayout());
		targetPanel.setBorder (new TitledBorder("PDOM Target File Name"));
		targetField.setToolTipText("The file name for the PDOM file in the PDOM directory");
		targetField.setPreferredSize(new Dimension(200,19));
		targetField.setBorder (new EtchedBorder());
		targetField.setMinimumSize(new Dimension(200,19)); 
		
		targetPanel.add (targetField, BorderLayout.CENTER);
		targetBrowseButton.setToolTipText("Opens file selection dialog");
		targetBrowseButton.setText("select...");
		targetBrowseButton.addActionListener (
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					browseTarget (e);
				}
			}
		);
		
		targetPanel.add (targetBrowseButton, BorderLayout.EAST);
		fieldsPanel.add (targetPanel);
		
		add(fieldsPanel, BorderLayout.NORTH);
		createButton.setToolTipText("starts creation of PDOM");
		createButton.setText("create");
		createButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				createPdom (e);
			}
		});
		
		buttonPanel.add(createButton);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onCancel (e);
			}
		});
		
		buttonPanel.add(cancelButton);
		add(buttonPanel, BorderLayout.CENTER);
	}

	private void onCancel (ActionEvent e) {
		if (dialog != null) dialog.dispose ();
	}

	private void browseTarget (ActionEvent e) {
		File file = mainWindow.chooseFile ("Select XML file");
		if(file!=null){
			String filename = file.getAbsolutePath ();
			targetField.setText(filename);
		}
	}

	private void browseSource (ActionEvent e) {
		File file = mainWindow.chooseFile ("Select XML file");
		if(file!=null){
			String filename = file.getAbsolutePath ();
			sourceField.setText(filename);
			if (targetField.getText ().equals ("")) {
				// Strips a trailing '.xml' to suggest a target, so /d/books.xml gives
				// /d/books.pdom; other names just get '.pdom' appended. A target that is already
				// filled in is left untouched.
				if (filename.endsWith (".xml")) filename = filename.substring (0, filename.lastIndexOf (".xml"));
				targetField.setText (filename + ".pdom");
			}
		}
	}

	private void createPdom (ActionEvent e) {
		final String xml_source = sourceField.getText ();
		final String pname = targetField.getText ();
		// Validation and the overwrite prompt run on the calling thread, before any background
		// work starts.
		if (isEmpty(xml_source)) {
			mainWindow.showWarningDialog("XML context must be given");
			return;
		}
		final File xmlf = new File(xml_source);
		if (isEmpty(pname)) {
			mainWindow.showWarningDialog("PDOM file name must be given");
			return;
		}
		final File pfile = new File(pname);
		if (pfile.exists ()) {
			if (mainWindow.showConfirmDialog ("Confirm File Deletion", "Target File '"+pname+"' exists, delete it ?")) {
				// An existing target must be deleted first; a declined prompt or a failed delete
				// ends without creating anything.
				if (pfile.delete () == false) {
					mainWindow.showWarningDialog("Could not overwrite/delete: "+pname);
					return;
				}
			} else {
				return; // not deleting 
			}
		}
		// Parsing runs on a worker thread, and the dialog closes right after scheduling, so errors
		// are reported through the updater or an error dialog rather than the panel.
		WorkerThread.execute (new Runnable () {
			public void run () {
				ProgressUpdater updater = null;
				String updatertext = "Created PDOM '"+pfile+"' in {t}, parsed ({mmv/t})";
				DocumentEntry.PdomEntry pent = null;
				try {
					ProgressFileStream fs;
					long fslen = 0;
					StreamSource ss;
					try {
						// The source is first tried as a URL; when that fails, for example for a
						// plain path without a scheme, it is read as a file.
						URL url = new URL (xml_source);
						fs = new ProgressFileStream (url.openStream ());
						ss = new StreamSource (fs);
						ss.setSystemId (xml_source);
					} catch (Exception e) {
						// fall back to only plain file
						fs = new ProgressFileStream (xmlf);
						// Only a file source has a known length; a URL source keeps fslen at 0 and
						// shows ' ? ' as the total size.
						fslen = xmlf.length ();
						ss = new StreamSource (fs);
						ss.setSystemId (xmlf);
					}
					WorkbenchSettings sett = mainWindow.getSettings ();
					updater = ProgressUpdater.createReaderUpdater (mainWindow, "Parsed {cmv}/"
									+ (fslen == 0 ? " ? " : FormatUtil.formatBytes (xmlf.length ()))
									+ " of "+xml_source
									, fslen, fs);
					PDOM pd = sett.createPdomFile (pfile);
					sett.createPdomParser ().parse (ss, pd);
					// Committed before an entry for it is created and added to the document
					// manager.
					pd.commit ();
					pent = new DocumentEntry.PdomEntry (pd, pfile.getAbsolutePath (), pd.getDocument(), DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_PERSISTENT);
					mainWindow.getDocumentManager ().addEntry (pent);
				} catch (Throwable e) {
					// Failures before the updater exists are shown in an error dialog; later
					// failures are reported through the updater's finish text.
					if (updater == null) {
						mainWindow.showError(e);
						return;
					}
					updatertext = "PDOM Creation for '"+xml_source+"' failed ("+ErrorMessages.describe (e)+")";
				} finally {
					if (updater != null) {
						// pent is set only once parsing and commit have succeeded, so it decides
						// the success flag.
						updater.finish (pent != null, updatertext);
					}
				}
			}
		});
		if (dialog != null) dialog.dispose ();
	}

	private javax.swing.JTextField	targetField;
	private javax.swing.JTextField	sourceField;
	private javax.swing.JButton	cancelButton;
	private javax.swing.JPanel	fieldsPanel;
	private javax.swing.ButtonGroup	buttonGroup;
	private javax.swing.JButton	createButton;
	private javax.swing.JPanel	targetPanel;
	private javax.swing.JButton	targetBrowseButton;
	private javax.swing.JPanel	buttonPanel;
	private javax.swing.JPanel	sourcePanel;
	private javax.swing.JButton	sourceBrowseButton;
	
}
