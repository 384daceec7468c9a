/*
 * Lets the user pick a file or directory and a source type, then loads it into the host's document
 * manager. Open validates the selection, stores the chooser's directory as the working directory,
 * hides the dialog, and loads on a worker thread. The load branches on the selected radio button:
 * a PDOM collection directory, an XML file parsed into a DOM or a PDOM, a stylesheet file, an HTML
 * file, or an existing PDOM file. Cancel only hides the dialog, so show and setSourceType can
 * reopen it with fresh radio states and the stored working directory.
 */
package com.britelin.gui;

import com.britelin.jaxp.HTMLDocumentBuilderFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionException;
import com.britelin.util.io.ProgressFileStream;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OpenSourceDialog extends JDialog {
    /**
     * Set only by the WorkbenchFrame constructor, after initComponents has run; show,
     * setSourceType and the Open and Settings actions all read it, so they need a dialog built
     * that way.
     */
    WorkbenchFrame host;
    private JRadioButton xsltRadio;
    private JRadioButton pdomRadio;
    private javax.swing.JFileChooser fileChooser;
    private javax.swing.JRadioButton xmlRadio;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton openButton;
    private javax.swing.JButton settingsButton;
    private javax.swing.JRadioButton htmlRadio;
    private javax.swing.JRadioButton collectionRadio;
    private javax.swing.ButtonGroup sourceGroup;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel sourcePanel;

    /**
     * Chains to the modal constructor with the host as parent frame, then records it.
     */
    public OpenSourceDialog(WorkbenchFrame host) {
        this(host, true);
        this.host = host;
    }

    public OpenSourceDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Re-enables every source type, undoing any restriction from setSourceType, and opens in the
     * stored working directory.
     */
    public void show(){
        xmlRadio.setEnabled(true);        
        htmlRadio.setEnabled(true);        
        pdomRadio.setEnabled(true);
        collectionRadio.setEnabled(true);
        xsltRadio.setEnabled(true);
        fileChooser.setCurrentDirectory(
                new File(host.getSettings().getWorkingDirectory()));
        super.show();
    }
    
    /**
     * Restricts the choice to the given kind and shows the dialog. For Document, an XSLT or
     * collection choice falls back to XML and only the three document types stay enabled;
     * Collection and Stylesheet select and enable just their own button. Any other value leaves
     * the buttons as they are and only shows the dialog.
     */
    public void setSourceType(String sourceType){
        if(sourceType == "Document") {
            if(collectionRadio.isSelected() || xsltRadio.isSelected()){
                xmlRadio.setSelected(true);
            }
            xmlRadio.setEnabled(true);        
            htmlRadio.setEnabled(true);        
            pdomRadio.setEnabled(true);
            collectionRadio.setEnabled(false);
            xsltRadio.setEnabled(false);
        }
        if(sourceType == "Collection") {
            collectionRadio.setSelected(true);
            xmlRadio.setEnabled(false);        
            htmlRadio.setEnabled(false);        
            pdomRadio.setEnabled(false);
            collectionRadio.setEnabled(true);
            xsltRadio.setEnabled(false);
        }
        if(sourceType == "Stylesheet") {
            xsltRadio.setSelected(true);
            xmlRadio.setEnabled(false);        
            htmlRadio.setEnabled(false);        
            pdomRadio.setEnabled(false);
            collectionRadio.setEnabled(false);
            xsltRadio.setEnabled(true);
        }
        fileChooser.setCurrentDirectory(
                new File(host.getSettings().getWorkingDirectory()));
        super.show();
    }
    
    private void initComponents() {
        sourceGroup = new javax.swing.ButtonGroup();
        fileChooser = new javax.swing.JFileChooser();
        sourcePanel = new javax.swing.JPanel();
        xmlRadio = new javax.swing.JRadioButton();
        xsltRadio = new javax.swing.JRadioButton();
        htmlRadio = new javax.swing.JRadioButton();
        pdomRadio = new javax.swing.JRadioButton();
        collectionRadio = new javax.swing.JRadioButton();
        centerPanel = new javax.swing.JPanel();
        buttonPanel = new javax.swing.JPanel();
        settingsButton = new javax.swing.JButton();
        openButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setTitle("Open Source");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeWindow(evt);
            }
        });

        // Directories must be selectable because a PDOM collection is opened from a directory, and
        // its lock file is looked up inside it.
        fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
        // The side panel's Open and Cancel buttons take the place of the chooser's own buttons.
        fileChooser.setControlButtonsAreShown(false);
        fileChooser.setBorder(new TitledBorder("Select"));
        getContentPane().add(fileChooser, BorderLayout.CENTER);

        sourcePanel.setLayout(new BoxLayout(sourcePanel, BoxLayout.Y_AXIS));

        sourcePanel.setBorder(new TitledBorder("Source Type"));
        // XML is the default choice, and the group keeps at most one type selected.
        xmlRadio.setSelected(true);
        xmlRadio.setText("XML File");
        sourceGroup.add(xmlRadio);
        sourcePanel.add(xmlRadio);
        
        xsltRadio.setText("XSLT File");
        sourceGroup.add(xsltRadio);
        sourcePanel.add(xsltRadio);
        
        htmlRadio.setText("HTML File");
        sourceGroup.add(htmlRadio);
        sourcePanel.add(htmlRadio);

        pdomRadio.setText("PDOM File");
        sourceGroup.add(pdomRadio);
        sourcePanel.add(pdomRadio);

        collectionRadio.setText("PDOM Collection");
        sourceGroup.add(collectionRadio);
        sourcePanel.add(collectionRadio);

        centerPanel.setLayout(new BorderLayout());
        sourcePanel.add(centerPanel);
        
        // Three rows, one for each button.
        buttonPanel.setLayout(new java.awt.GridLayout(3,0));
        buttonPanel.setAlignmentX(0);

        settingsButton.setText("Settings...");
        settingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openSettings(evt);
            }
        });
        buttonPanel.add(settingsButton);

        openButton.setText("Open");
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openSelected(evt);
            }
        });
        buttonPanel.add(openButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancel(evt);
            }
        });
        buttonPanel.add(cancelButton);

        sourcePanel.add(buttonPanel);

        getContentPane().add(sourcePanel, BorderLayout.EAST);

        pack();
    }

    private void openSelected(java.awt.event.ActionEvent evt) {
        // The chooser has no approve button of its own, so Open runs the approve button's action, which
        // takes a typed file name too, before reading the selection.
        ((javax.swing.plaf.basic.BasicFileChooserUI) fileChooser.getUI()).getApproveSelectionAction().actionPerformed(evt);
        // Null when nothing is selected or typed.
        final File file = fileChooser.getSelectedFile();
        if (file == null){
            host.showWarningDialog("Please Enter a File");
            return;
        }
        if (!file.exists()){
            host.showWarningDialog("File Does Not Exist, Please enter an existing file");
            return;
        }
        // Remembered so the next show starts in the same directory.
        host.getSettings().setWorkingDirectory(
                fileChooser.getCurrentDirectory().getAbsolutePath());
        // Hidden before loading starts, so the dialog is out of the way while the worker parses.
        hide();
        // Loading runs off the event thread; each branch reports through the host, and any
        // Exception escaping a branch goes to showError.
        WorkerThread.execute(new Runnable() {
            public void run() {
                try{
                    WorkbenchSettings settings = host.getSettings();
                    DocumentEntry newEntry = null;
                    String fileName = file.getAbsolutePath();
                    InputSource input = new InputSource(fileName);
                    if (collectionRadio.isSelected()){
                        // The loop runs again only after a lock was found, the user agreed to
                        // override it, and the lock file was actually deleted.
                        boolean retry = true;
                        while(retry) {
                            try {
                                retry = false;
                                PDOMCollection collection = 
                                    settings.openPdomCollection(file);
                                if (collection == null) {
                                    host.showWarningDialog("Could not open PDOM Collection");
                                } else {
                                    host.getDocumentManager()
                                        .addCollection(collection);
                                }                            
                            } catch (PDOMCollectionException e) {
                                String msg = e.getMessage();
                                // Only a message naming the collection lock offers the override;
                                // other failures are logged directly.
                                if(msg != null && msg.indexOf("collection lock") >= 0){
                                    if(host.showConfirmDialog("PDOM Collection Lock Problem", 
                                            "Override Existing Collection Lock for:\n" 
                                            + file + "?")){
                                        File lockFile = new File(file, "__pdom_collection__.lock");
                                        // If the deletion fails, retry stays false and the failure
                                        // is logged below.
                                        retry = lockFile.delete();
                                    }
                                    // continue skips the log and tries to open the collection
                                    // again.
                                    if (retry) continue;
                                }
                                host.logException("Could not open PDOM Collection: "
                                        +file, e);
                            }
                        }     
                    } else if (xmlRadio.isSelected()){
                        // The system id lets relative references in the document resolve against
                        // the file path.
                        input.setSystemId(fileName);

                        String text = "Parsed: "+fileName+" in {t} ({mmv/t})";
                        // The stream reports bytes read, so the updater can show progress against
                        // the file length.
                        ProgressFileStream in = new ProgressFileStream(file);
                        ProgressUpdater updater = ProgressUpdater
                        .createReaderUpdater(host,
                        "Parsing: "+fileName, 
                        file.length(), in);
                        try {
                            // With source text kept, the file goes to a DOM builder and is held as
                            // a transient entry; otherwise it is parsed into a new PDOM with
                            // temporary storage.
                            if(settings.isKeepSourceText()){
                                input.setByteStream(in);
                                
                                Document doc = settings.createDocumentBuilder()
                                    .parse(input);
                                newEntry = new DocumentEntry(fileName, 
                                        doc, DocumentEntry.TYPE_XML, DocumentEntry.STORAGE_TRANSIENT);
                            } else {
                                PDOM pdom = settings.createPdom();
                                settings.createPdomParser().parse(in, pdom);
                                newEntry = new DocumentEntry.PdomEntry(pdom, fileName, 
                                        pdom.getDocument(), 
                                        DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_TEMPORARY);
                            }
                        } catch(Throwable t) {
                            // Any Throwable, errors included, replaces the success text with a
                            // failure description; newEntry stays null, so nothing is added.
                            text = "Parsing of "+fileName+" failed ("
                            +ErrorMessages.describe(t)+")";
                        } finally {
                            // Runs on success and failure alike, so the progress display always
                            // closes with the right outcome.
                            updater.finish(newEntry != null, text);
                        }
                        if(newEntry != null) {
                            host.getDocumentManager().addEntry(newEntry);
                        }
                    }else if (xsltRadio.isSelected()){
                        // A stylesheet goes to the document manager as a file rather than as an
                        // entry parsed here.
                        host.getDocumentManager().addFile(file, false);
                    }else if (htmlRadio.isSelected()){
                        // HTML is read from a plain file stream without progress reporting and
                        // parsed by the HTML builder.
                        input.setByteStream(new FileInputStream(file));
                        
                        Document doc = HTMLDocumentBuilderFactory.newInstance()
                            .newDocumentBuilder().parse(input);
                        newEntry = new DocumentEntry(fileName, 
                                doc, DocumentEntry.TYPE_HTML, DocumentEntry.STORAGE_TRANSIENT);
                        host.getDocumentManager().addEntry(newEntry);
                        host.logMessage("Added HTML Document: "+fileName);
                    }else if (pdomRadio.isSelected()){
                        // An existing PDOM file is opened in place and kept as persistent storage.
                        PDOM pdom = settings.getPdomFactory().open(file);
                        newEntry = new DocumentEntry.PdomEntry(pdom, fileName, 
                                pdom.getDocument(), 
                                DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_PERSISTENT);
                        host.getDocumentManager().addEntry(newEntry);
                        host.logMessage("Added PDOM Document: "+fileName);
                    }                   
                } catch (Exception e){
                    host.showError(e);
                }
            }
        });
    }

    private void cancel(java.awt.event.ActionEvent evt) {
       // Hidden, not disposed, so the same dialog can be shown again.
       hide();
    }

    private void openSettings(java.awt.event.ActionEvent evt) {
        host.openPreferences();
    }

    private void closeWindow(java.awt.event.WindowEvent evt) {
        // Closing the window disposes the dialog, unlike Cancel.
        setVisible(false);
        dispose();
    }

    /**
     * Launches the dialog on its own with a fresh workbench frame as host.
     */
    public static void main(String args[]) {
        (new OpenSourceDialog(new WorkbenchFrame())).show();
    }

}
