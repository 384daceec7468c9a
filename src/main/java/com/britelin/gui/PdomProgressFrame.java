/*
 * Shows a progress window while an XML file is parsed into a PDOM on background threads.
 * startCreation stores the target PDOM and the input stream, and sizes the progress bar from the
 * XML file length. It then starts a monitoring thread that calls updateProgress about once a
 * second, and a creation thread that parses, commits, optionally defragments and closes the PDOM.
 * The volatile flags parseDone and cancelled, together with errorMessage, carry signals between
 * those threads and the Swing handlers. Cancel sets its flag and closes the stream, which makes
 * the parse fail, and the creation thread then deletes the partial PDOM.
 */
package com.britelin.gui;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMParser;
import com.britelin.util.io.ProgressFileStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.xml.sax.InputSource;

public class PdomProgressFrame extends JFrame {
	
	File pdomFile;
	PDOM pdom;
	ProgressFileStream xmlStream;
	/**
	 * startTime is the start minus one millisecond; elapsedTime is captured after commit and
	 * before any defragmentation, so it covers parsing and commit only.
	 */
	long startTime, elapsedTime;
	long fileLength;
	/**
	 * Volatile because the creation thread and the event thread write them while the monitoring
	 * thread polls them.
	 */
	volatile boolean parseDone, cancelled;

	/**
	 * Holds the text of a failed parse or a failed delete; a non-null value also ends the
	 * monitoring loop.
	 */
	String errorMessage;

	/** Creates new form PdomProgressFrame */
	public PdomProgressFrame() {
		buildUi();
	}
	
	/**
	 * Because startTime was moved back by one, a read right after startCreation returns at least
	 * 1.
	 */
	long elapsedMillis() {
		return System.currentTimeMillis() - startTime;
	}
	
	void updateProgress() {
	}

	public void startCreation(File pdomFile, final File xmlFile, PDOM pdom, final PDOMParser parser, ProgressFileStream xmlStream, final boolean defrag) {
		this.pdomFile = pdomFile;
		this.pdom = pdom;
		this.xmlStream = xmlStream;
				
		titleLabel.setText("Creating "+pdomFile);
		startTime = System.currentTimeMillis()-1;
		fileLength = xmlFile.length();
		
		// JProgressBar takes int bounds, so files longer than Integer.MAX_VALUE are counted in
		// thousands of bytes: a 5,000,000,000-byte file gives a maximum of 5,000,000, and progress
		// values then need the same division by 1000.
		if(fileLength>Integer.MAX_VALUE)
			progressBar.setMaximum((int)(fileLength/1000));
		else
			progressBar.setMaximum((int)(fileLength));

		Thread monitoringThread = new Thread() {
			public void run() {
				// The interrupt from sleep is swallowed, so only completion, cancellation or an
				// error message ends this loop.
				while(!cancelled && !parseDone && errorMessage==null) {
					updateProgress();
					try {
						sleep(1000);
					} catch(Exception ex) {
					}
				}
			}
		};
		monitoringThread.start();

		Thread creationThread = new Thread() {
			public void run() {
				try {
					InputSource documentSource = new InputSource(new BufferedInputStream(PdomProgressFrame.this.xmlStream));
					documentSource.setSystemId(xmlFile.getAbsolutePath());		
					parser.parse(documentSource, PdomProgressFrame.this.pdom);
					PdomProgressFrame.this.pdom.commit();
					elapsedTime = elapsedMillis();
					if(defrag)
						PdomProgressFrame.this.pdom.defragment(false);
					PdomProgressFrame.this.pdom.close();
					parseDone = true;
				} catch(Exception ex) {
					// A cancel closes the stream, so the parse ends in an exception; the flag
					// tells that case apart from a real failure. On cancel the partial PDOM is
					// deleted instead, and only a failing delete leaves an error message.
					if(!cancelled) {
						errorMessage = ex.toString();	
					} else {
						try {
							PdomProgressFrame.this.pdom.delete();
						} catch(Exception ex1) {
							errorMessage = ex1.toString();
						}
					}
				}
				// Runs after success, failure and cancel alike, so a last update reflects the end
				// state even after the monitoring loop has stopped.
				updateProgress();
			}
		};
		creationThread.start();
		
		show();
	}

	private void buildUi() {//GEN-BEGIN:initComponents
		mainPanel = new JPanel();
		statusPanel = new JPanel();
		titleLabel = new JLabel();
		parsedLabel = new JLabel();
		timeLeftLabel = new JLabel();
		progressBar = new JProgressBar();
		buttonPanel = new JPanel();
		closeButton = new JButton();
		cancelButton = new JButton();

		setTitle("PDOM Creation Progress");
		// Closing the window goes through onWindowClosing, which disposes only when the Close
		// button is enabled; the button starts disabled, so the window stays open until it is
		// enabled.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				onWindowClosing(evt);
			}
		});

		mainPanel.setLayout(new BorderLayout(5, 5));

		mainPanel.setBorder(new EtchedBorder());
		statusPanel.setLayout(new GridLayout(4, 1, 0, 3));

		statusPanel.setBorder(new EtchedBorder());
		titleLabel.setText("Creating <PDOM-FILE>");
		titleLabel.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
		statusPanel.add(titleLabel);

		parsedLabel.setText("Parsed x.x of y.y MByte (z KByte/sec)");
		statusPanel.add(parsedLabel);

		timeLeftLabel.setText("Estimated Time Left: x h, y min, z sec");
		statusPanel.add(timeLeftLabel);

		progressBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		progressBar.setStringPainted(true);
		statusPanel.add(progressBar);

		mainPanel.add(statusPanel, BorderLayout.NORTH);

		buttonPanel.setLayout(new BorderLayout(0, 5));

		closeButton.setText("Close");
		closeButton.setEnabled(false);
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onClose(evt);
			}
		});

		buttonPanel.add(closeButton, BorderLayout.WEST);

		cancelButton.setText("Cancel Creation");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCancel(evt);
			}
		});

		buttonPanel.add(cancelButton, BorderLayout.EAST);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		pack();
	}//GEN-END:initComponents

	private void onWindowClosing(WindowEvent event) {//GEN-FIRST:event_onWindowClosing
		if(closeButton.isEnabled()) {
			dispose();
		}
	}//GEN-LAST:event_onWindowClosing

	private void onCancel(ActionEvent event) {//GEN-FIRST:event_onCancel
		// Set before the stream is closed so that the exception the close causes in the creation
		// thread already sees cancelled as true and leads to a delete rather than an error.
		cancelled = true;
		try {
			xmlStream.close();
		} catch(Exception ex) {
		}
	}//GEN-LAST:event_onCancel

	private void onClose(ActionEvent event) {//GEN-FIRST:event_onClose
		dispose();
	}//GEN-LAST:event_onClose
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		PdomProgressFrame frame = new PdomProgressFrame();
		frame.show();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JLabel parsedLabel;
	private JProgressBar progressBar;
	private JLabel timeLeftLabel;
	private JPanel statusPanel;
	private JPanel buttonPanel;
	private JPanel mainPanel;
	private JButton closeButton;
	private JLabel titleLabel;
	// End of variables declaration//GEN-END:variables

}
