/*
 * A modal or modeless Swing dialog that shows a WorkbenchSettings object in three tabs of controls
 * and writes any edits back into that same object when OK is pressed. The flow is open, which
 * stores the object and calls loadSettings to copy its values into the controls, then shows the
 * dialog; onOk calls applySettings and hides it, while onCancel and window closing hide it without
 * applying. The cache size fields on the System tab are not part of the settings object: they are
 * read from the shared cache classes when the dialog is built and written straight back to them on
 * OK, and the clear buttons act on those caches at once. While the dialog is visible, a background
 * thread refreshes a free and total memory label on the event thread.
 */
package com.britelin.gui;

import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.pdom.SharedNodePageCache;

import javax.swing.DefaultComboBoxModel;

/**
 * This class allows to edit the settings
 * embodied by a configuration object.
 **/

public class SettingsDialog extends javax.swing.JDialog {
    
    /**
     * The object being edited, set by open; loadSettings and applySettings both dereference it, so
     * they depend on open having run first.
     */
    WorkbenchSettings settings;

    /**
     * Returns the settings loaded into the
     * dialog.
     *
     **/         

    public WorkbenchSettings getSettings() {

        // Returns the same object that was passed to open, changed in place if OK was pressed, or
        // null if open was never called.
        return settings;
    }

    /**
     * Creates new form SettingsDialog.
     *
     * @param parent The parent frame of this dialog
     * @param modal true for a modal dialog.
     *
     **/ 

    public SettingsDialog(java.awt.Frame parent, boolean modal) {
        // The modal flag decides whether the show call at the end of open blocks the caller until
        // the dialog is hidden.
        super(parent,modal);
        // Builds the whole component tree and reads the current shared cache sizes and memory
        // figures into their fields, so these reflect the state at construction time.
        initComponents();
    }

    /**
     * Opens the dialog. The dialog is
     * initialized with the specified
     * settings.
     *
     * @param settings The settings to edit.
     *
     **/ 

    public void open(WorkbenchSettings settings) {

        // Must be stored before loadSettings, which reads the controls' values from this field.
        this.settings = settings;
	// Fills the controls before the dialog is shown, so the first paint already shows the stored
	// values.
	loadSettings();
        // The refresh thread is started before show because show blocks for a modal dialog; it
        // therefore cannot assume the dialog is visible yet.
        Thread t = new Thread() {
            public void run() {
	        // A collection is requested once up front so the first readings reflect reclaimed
	        // memory; both calls are only requests to the runtime.
	        System.gc();
	        System.runFinalization();
		// Polls every 100 ms until show has made the dialog visible; interruptions are swallowed
		// and the loop simply tries again.
		while(!isVisible()) try {
		    Thread.sleep(100);
		}
		catch(Exception e) {
		}
                // Ends once the dialog is hidden by OK, Cancel or closing, so the thread finishes
                // then; each later call to open starts a fresh thread.
                while(isVisible()) {
	            try {
		        Thread.sleep(700);
		    }
		    catch(Exception e) {
		    }
	            // The formatting below is the same as in memoryInfo and should be kept in step
	            // with it.
	            long freeMem = Runtime.getRuntime().freeMemory();
	            long totalMem = Runtime.getRuntime().totalMemory();
		    String info = "";
		    // Megabytes are shown only above 10 MB: for 5,000,000 bytes the shift by 20 gives 4,
		    // so the shift by 10 is used and the text reads 4882 KByte.
		    if(freeMem >>> 20 > 10) 
			info = "free memory: "+(freeMem >>> 20)+" MByte, ";
		    else	
			info = "free memory: "+(freeMem >>>10)+" KByte, ";
		    if(totalMem >>> 20 > 10) 
			info += "total memory: "+(totalMem >>> 20)+" MByte";
		    else	
			info += "total memory: "+(totalMem >>> 10)+" KByte";
                    // The label is set on the event thread, which paints it.
                    final String text = info;
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            systemInfoLabel.setText(text);
                        }
                    });
	        }
            }
        };
        // As a daemon the thread does not keep the JVM running if the application exits while the
        // dialog is open.
        t.setDaemon(true);
        t.start();
        // For a modal dialog this call returns only after onOk, onCancel or onWindowClosing has
        // hidden the dialog, so callers can read getSettings right afterwards.
        this.show();
    }

    /**
     * Copies every control back into the settings object and pushes the cache sizes to the shared
     * caches; only onOk calls it, and it assumes loadSettings has already set the controls from
     * the same object.
     */
    void applySettings() {

        WorkbenchSettings s = this.settings;

        //Apply XML settings

        s.setValidating(validateBox.isSelected());
        s.setNamespaceAware(namespaceAwareBox.isSelected());

        // Check boxes are written unconditionally, so every boolean setting is overwritten with
        // the current box state.
        s.setExpandEntityReferences(expandEntityRefsBox.isSelected());

        // The three whitespace buttons share one ButtonGroup, so at most one of these branches
        // runs. If none is selected, the stored policy is left as it was.
        if(this.keepWhitespaceButton.isSelected())
            s.setWhitespacePolicy(WorkbenchSettings.WS_PRESERVE_ALL);


        if(this.skipIgnorableWhitespaceButton.isSelected())
            s.setWhitespacePolicy(WorkbenchSettings.WS_SKIP_IGNORABLE);

        if(this.skipAllWhitespaceButton.isSelected())
            s.setWhitespacePolicy(WorkbenchSettings.WS_SKIP_ALL);

        // Keep Comments and Keep CDATA sit in the Transient XML panel, while Create DTD Node sits
        // in the PDOM panel, yet all three are stored on the same settings object.
        s.setKeepComments(keepCommentsBox.isSelected());

        s.setKeepCdata(keepCdataBox.isSelected());
        s.setCreateDtdNodes(createDtdNodeBox.isSelected());

        //Apply save settings
        
        s.setEncoding((String)encodingCombo.getSelectedItem());
        s.setIndent(indentBox.isSelected());
                

        //Apply other settings
        s.setKeepSourceText(transientDomButton.isSelected());
        // The preceding setKeepSourceText call stores whether Transient DOM is chosen; Temporary
        // PDOM is its partner in openXmlGroup, so selecting it stores false.
        s.setCompressSegments(compressedBox.isSelected());
	s.setMaintainStructureIndex(structureIndexBox.isSelected());

        // These engine names must be the same values that loadSettings compares getPreviewEngine()
        // with. If none of the three buttons is selected, the engine is not changed.
        if(this.swingButton.isSelected()) s.setPreviewEngine("SWING");
        if(this.internetExplorerButton.isSelected()) s.setPreviewEngine("IE");
        if(this.externalButton.isSelected()) s.setPreviewEngine("EXTERN");

        // Commands are stored exactly as typed, including surrounding spaces; an empty field
        // stores an empty string.
        s.setPdfViewerCommand(pdfViewerCommand.getText());

        s.setHtmlViewerCommand(htmlBrowserCommand.getText());

        // These flags come from the Source Editor/Browser panel on the second tab.
        s.setAutoUpdateDom(autoUpdateBox.isSelected());

        s.setIndentFragment(indentEditableBox.isSelected());
        s.setIndentDocument(indentReadonlyBox.isSelected());

        // The editable combo returns typed text as well as list entries: "500" stores 500, while
        // "abc", "1,000" or an empty entry makes parseInt throw, so setBufferSizeKb is skipped and
        // the old size stays.
        try {
            int bufferSize = Integer.parseInt((String)bufferSizeCombo.getSelectedItem());
            s.setBufferSizeKb(bufferSize);
        }
        catch(Exception e) {
        }

        // Each cache size is parsed in its own try block, so one bad field does not stop the later
        // ones from being applied; the sizes go to static methods on the shared caches and are not
        // kept in the settings object.
        try {
	    SharedNodePageCache.setSize(Integer.parseInt(nodePageCacheSize.getText()));
        }
        catch(Exception e) {
        }

        try {
	    // The BTree size field has no action listener, so it is read only here, when OK is
	    // pressed.
	    BTreeCache.setSize(Integer.parseInt(btreeCacheSize.getText()));

        }
        catch(Exception e) {
        }

        // Only the on or off flag for the file data cache is kept in the settings object; its size
        // is applied to the shared cache just below.
        s.setCacheFileData(useFileDataCacheBox.isSelected());

        try {
	    SharedFileDataCache.setSize(Integer.parseInt(fileDataCacheSize.getText()));
        }
        catch(Exception e) {
        }

        try {
	    // The first and second level sizes are set separately; if one field fails to parse, the
	    // other is still applied.
	    SharedIndexPageCache.setFirstLevelCacheSize(Integer.parseInt(firstLevelCacheSize.getText()));
        }
        catch(Exception e) {
        }

        try {
	    SharedIndexPageCache.setSecondLevelCacheSize(Integer.parseInt(secondLevelCacheSize.getText()));
        }
        catch(Exception e) {
        }
    }

    /**
     * Copies the settings object into the controls; open calls it before showing the dialog. The
     * cache size fields are not touched here, so they keep whatever text they held when the dialog
     * was last hidden.
     */
    void loadSettings() {

        WorkbenchSettings s = this.settings;

        //Load XML settings

        validateBox.setSelected(s.isValidating());
        namespaceAwareBox.setSelected(s.isNamespaceAware());

        expandEntityRefsBox.setSelected(s.isExpandEntityReferences());

	// Each whitespace button is selected only when the stored policy equals its constant, so a
	// policy matching none of the three leaves no button selected by these calls.
	this.keepWhitespaceButton.setSelected(s.getWhitespacePolicy() == WorkbenchSettings.WS_PRESERVE_ALL);

        skipIgnorableWhitespaceButton.setSelected(s.getWhitespacePolicy() == WorkbenchSettings.WS_SKIP_IGNORABLE);

        skipAllWhitespaceButton.setSelected(s.getWhitespacePolicy() == WorkbenchSettings.WS_SKIP_ALL);

        this.keepCommentsBox.setSelected(s.isKeepComments());

        this.keepCdataBox.setSelected(s.isKeepCdata());

        // Because the combo is editable, a stored encoding that is not one of the two listed
        // entries is still shown as the current value.
        encodingCombo.setSelectedItem(s.getEncoding());

        indentBox.setSelected(s.isIndent());

        // Transient DOM and Temporary PDOM are set from the same flag, one true and one false, so
        // exactly one of the pair is selected.
        transientDomButton.setSelected(s.isKeepSourceText());

        createDtdNodeBox.setSelected(s.isCreateDtdNodes());
        temporaryPdomButton.setSelected(!s.isKeepSourceText());

        compressedBox.setSelected(s.isCompressSegments());

        structureIndexBox.setSelected(s.isMaintainStructureIndex());

	// Comparing from the literal side means a null engine selects neither button instead of
	// throwing.
	swingButton.setSelected("SWING".equals(s.getPreviewEngine()));

	externalButton.setSelected("EXTERN".equals(s.getPreviewEngine()));

	// These lines run after the Swing and External buttons have been set, so the default in the
	// else branch overrides a stored IE or other engine, but not External. The IE choice is then
	// disabled and cannot be picked or applied.
	if(s.isIecanvasLoaded())
	    internetExplorerButton.setSelected("IE".equals(s.getPreviewEngine()));
	else {
	    if(!externalButton.isSelected()) swingButton.setSelected(true); //set default
	    internetExplorerButton.setEnabled(false);
	}

        autoUpdateBox.setSelected(s.isAutoUpdateDom());

        indentEditableBox.setSelected(s.isIndentFragment());
        indentReadonlyBox.setSelected(s.isIndentDocument());

        // The size is turned into a string to match the list entries: 100 selects the "100" entry,
        // while a value such as 64 is shown as typed text, since the combo is editable.
        bufferSizeCombo.setSelectedItem(""+s.getBufferSizeKb()); 

        useFileDataCacheBox.setSelected(s.isCacheFileData());

	// Both command fields are refilled on every open, so text edited and then cancelled is
	// replaced by the stored command.
	htmlBrowserCommand.setText(s.getHtmlViewerCommand());
	pdfViewerCommand.setText(s.getPdfViewerCommand());
    }

    /**
     * Builds the same memory text as the refresh thread in open and is used for the label's first
     * value while the dialog is built; it requests a collection first, so the free figure is
     * measured after any memory that could be reclaimed.
     */
    public String memoryInfo() {

        System.gc();
        System.runFinalization();

        long freeMem = Runtime.getRuntime().freeMemory();
	long totalMem = Runtime.getRuntime().totalMemory();

	String info = "";

	// For a total of 268,435,456 bytes the shift by 20 gives 256, which is above 10, so the text
	// reads total memory: 256 MByte.
	if(freeMem >>> 20 > 10) 
            info = "free memory: "+(freeMem >>> 20)+" MByte, ";
	else	
            info = "free memory: "+(freeMem >>>10)+" KByte, ";

	if(totalMem >>> 20 > 10) 
            info += "total memory: "+(totalMem >>> 20)+" MByte";
	else	
            info += "total memory: "+(totalMem >>> 10)+" KByte";

	return info;
    }
    
    /**
     * Creates every control, lays them out in three tabs plus an OK and Cancel strip, and wires
     * their listeners to the on methods below; it also reads the memory figures and the current
     * shared cache sizes into their fields.
     */
    private void initComponents() {
        whitespaceGroup = new javax.swing.ButtonGroup();
        openXmlGroup = new javax.swing.ButtonGroup();
        htmlBrowserGroup = new javax.swing.ButtonGroup();
        tabbedPane = new javax.swing.JTabbedPane();
        xmlTab = new javax.swing.JPanel();
        xmlParsingPanel = new javax.swing.JPanel();
        generalPanel = new javax.swing.JPanel();
        validateBox = new javax.swing.JCheckBox();
        namespaceAwareBox = new javax.swing.JCheckBox();
        expandEntityRefsBox = new javax.swing.JCheckBox();
        keepWhitespaceButton = new javax.swing.JRadioButton();
        skipIgnorableWhitespaceButton = new javax.swing.JRadioButton();
        transientXmlPanel = new javax.swing.JPanel();
        keepCommentsBox = new javax.swing.JCheckBox();
        keepCdataBox = new javax.swing.JCheckBox();
        pdomPanel = new javax.swing.JPanel();
        createDtdNodeBox = new javax.swing.JCheckBox();
        skipAllWhitespaceButton = new javax.swing.JRadioButton();
        bottomPanel = new javax.swing.JPanel();
        savePanel = new javax.swing.JPanel();
        encodingLabel = new javax.swing.JLabel();
        encodingCombo = new javax.swing.JComboBox<>();
        indentBox = new javax.swing.JCheckBox();
        saveFiller = new javax.swing.JLabel();
        openXmlPanel = new javax.swing.JPanel();
        transientDomButton = new javax.swing.JRadioButton();
        temporaryPdomButton = new javax.swing.JRadioButton();
        pdomCreationPanel = new javax.swing.JPanel();
        compressedBox = new javax.swing.JCheckBox();
        structureIndexBox = new javax.swing.JCheckBox();
        browserTab = new javax.swing.JPanel();
        browserPanel = new javax.swing.JPanel();
        swingButton = new javax.swing.JRadioButton();
        internetExplorerButton = new javax.swing.JRadioButton();
        externalButton = new javax.swing.JRadioButton();
        browserSeparator = new javax.swing.JSeparator();
        htmlBrowserLabel = new javax.swing.JLabel();
        htmlBrowserCommand = new javax.swing.JTextField();
        pdfViewerLabel = new javax.swing.JLabel();
        pdfViewerCommand = new javax.swing.JTextField();
        emptyPanel = new javax.swing.JPanel();
        sourceEditorPanel = new javax.swing.JPanel();
        autoUpdateBox = new javax.swing.JCheckBox();
        indentEditableBox = new javax.swing.JCheckBox();
        indentReadonlyBox = new javax.swing.JCheckBox();
        bufferPanel = new javax.swing.JPanel();
        bufferSizeLabel = new javax.swing.JLabel();
        bufferSizeCombo = new javax.swing.JComboBox<>();
        kbyteLabel = new javax.swing.JLabel();
        systemPanel = new javax.swing.JPanel();
        systemSectionsPanel = new javax.swing.JPanel();
        systemInfoPanel = new javax.swing.JPanel();
        systemInfoLabel = new javax.swing.JLabel();
        pdomCachePanel = new javax.swing.JPanel();
        pdomCacheLabel = new javax.swing.JLabel();
        nodePageCacheSize = new javax.swing.JTextField();
        nodePagesLabel = new javax.swing.JLabel();
        clearNodeCacheButton = new javax.swing.JButton();
        btreePanel = new javax.swing.JPanel();
        btreeCacheLabel = new javax.swing.JLabel();
        btreeCacheSize = new javax.swing.JTextField();
        pagesLabel = new javax.swing.JLabel();
        clearBtreeButton = new javax.swing.JButton();
        dataServerPanel = new javax.swing.JPanel();
        useFileDataCacheBox = new javax.swing.JCheckBox();
        dataServerFiller2 = new javax.swing.JLabel();
        dataServerFiller3 = new javax.swing.JLabel();
        dataServerFiller1 = new javax.swing.JLabel();
        fileDataCacheLabel = new javax.swing.JLabel();
        fileDataCacheSize = new javax.swing.JTextField();
        filePagesLabel = new javax.swing.JLabel();
        clearFileCacheButton = new javax.swing.JButton();
        firstLevelLabel = new javax.swing.JLabel();
        firstLevelCacheSize = new javax.swing.JTextField();
        firstLevelPagesLabel = new javax.swing.JLabel();
        clearSecondLevelButton = new javax.swing.JButton();
        secondLevelLabel = new javax.swing.JLabel();
        secondLevelCacheSize = new javax.swing.JTextField();
        secondLevelPagesLabel = new javax.swing.JLabel();
        clearIndexCacheButton = new javax.swing.JButton();
        southPanel = new javax.swing.JPanel();
        southSeparator = new javax.swing.JSeparator();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setTitle("Settings");
        // Closing from the title bar goes through onWindowClosing, which hides and disposes the
        // dialog without applying anything.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        xmlTab.setLayout(new java.awt.BorderLayout());

        // A grid of one row and any number of columns places the General, Transient XML and PDOM
        // panels side by side in equal widths.
        xmlParsingPanel.setLayout(new java.awt.GridLayout(1, 0));

        xmlParsingPanel.setBorder(new javax.swing.border.TitledBorder("XML Parsing"));
        generalPanel.setLayout(new javax.swing.BoxLayout(generalPanel, javax.swing.BoxLayout.Y_AXIS));

        generalPanel.setBorder(new javax.swing.border.TitledBorder("General"));
        validateBox.setText("Validate");
        generalPanel.add(validateBox);

        namespaceAwareBox.setText("Namespace Aware");
        generalPanel.add(namespaceAwareBox);

        expandEntityRefsBox.setText("Expand Entity References");
        generalPanel.add(expandEntityRefsBox);

        keepWhitespaceButton.setText("Keep Whitespace");
        // whitespaceGroup spans two panels: Keep and Skip Ignorable are in General, while Skip All
        // is added to the PDOM panel further down, and the three still exclude each other.
        whitespaceGroup.add(keepWhitespaceButton);
        generalPanel.add(keepWhitespaceButton);

        skipIgnorableWhitespaceButton.setText("Skip Ignorable Whitespace");
        whitespaceGroup.add(skipIgnorableWhitespaceButton);
        generalPanel.add(skipIgnorableWhitespaceButton);

        xmlParsingPanel.add(generalPanel);

        transientXmlPanel.setLayout(new javax.swing.BoxLayout(transientXmlPanel, javax.swing.BoxLayout.Y_AXIS));

        transientXmlPanel.setBorder(new javax.swing.border.TitledBorder("Transient XML"));
        keepCommentsBox.setText("Keep Comments");
        transientXmlPanel.add(keepCommentsBox);

        keepCdataBox.setText("Keep CDATA");
        transientXmlPanel.add(keepCdataBox);

        xmlParsingPanel.add(transientXmlPanel);

        pdomPanel.setLayout(new javax.swing.BoxLayout(pdomPanel, javax.swing.BoxLayout.Y_AXIS));

        pdomPanel.setBorder(new javax.swing.border.TitledBorder("PDOM"));
        createDtdNodeBox.setText(" Create DTD Node");
        createDtdNodeBox.setActionCommand(" Creation");
        pdomPanel.add(createDtdNodeBox);

        skipAllWhitespaceButton.setText("Skip All Whitespace");
        // Joining this button to whitespaceGroup is what keeps it exclusive with the two buttons
        // in the General panel.
        whitespaceGroup.add(skipAllWhitespaceButton);
        pdomPanel.add(skipAllWhitespaceButton);

        xmlParsingPanel.add(pdomPanel);

        xmlTab.add(xmlParsingPanel, java.awt.BorderLayout.NORTH);

        bottomPanel.setLayout(new java.awt.GridLayout(1, 0));

        // The two by two grid holds the label and combo in the first row, then the Indent box and
        // an empty filler label that takes the fourth cell.
        savePanel.setLayout(new java.awt.GridLayout(2, 2));

        savePanel.setBorder(new javax.swing.border.TitledBorder("Save"));
        encodingLabel.setText("Encoding");
        savePanel.add(encodingLabel);

        // Two fixed encodings are offered, but the combo is editable, so applySettings may receive
        // any typed name.
        encodingCombo.setModel(new DefaultComboBoxModel<java.lang.String>(new String[] {"UTF-8", "ISO-8859-1"}));
        encodingCombo.setEditable(true);
        savePanel.add(encodingCombo);

        indentBox.setText("Indent");
        savePanel.add(indentBox);

        savePanel.add(saveFiller);

        bottomPanel.add(savePanel);

        openXmlPanel.setLayout(new javax.swing.BoxLayout(openXmlPanel, javax.swing.BoxLayout.Y_AXIS));

        openXmlPanel.setBorder(new javax.swing.border.TitledBorder("Open XML"));
        transientDomButton.setText("Transient DOM");
        // openXmlGroup makes Transient DOM and Temporary PDOM exclusive; only the first is read by
        // applySettings.
        openXmlGroup.add(transientDomButton);
        openXmlPanel.add(transientDomButton);

        temporaryPdomButton.setText("Temporary PDOM");
        openXmlGroup.add(temporaryPdomButton);
        openXmlPanel.add(temporaryPdomButton);

        bottomPanel.add(openXmlPanel);

        pdomCreationPanel.setLayout(new javax.swing.BoxLayout(pdomCreationPanel, javax.swing.BoxLayout.Y_AXIS));

        pdomCreationPanel.setBorder(new javax.swing.border.TitledBorder("PDOM Creation"));
        compressedBox.setText("Compressed");
        pdomCreationPanel.add(compressedBox);

        structureIndexBox.setText("Structure Index Support");
        pdomCreationPanel.add(structureIndexBox);

        bottomPanel.add(pdomCreationPanel);

        xmlTab.add(bottomPanel, java.awt.BorderLayout.SOUTH);

        tabbedPane.addTab("XML/PDOM", xmlTab);

        browserTab.setLayout(new java.awt.GridLayout(1, 0));

        browserTab.setAlignmentY(0.0F);
        browserTab.setAlignmentX(0.0F);
        browserPanel.setLayout(new javax.swing.BoxLayout(browserPanel, javax.swing.BoxLayout.Y_AXIS));

        browserPanel.setBorder(new javax.swing.border.TitledBorder("HTML Browser/ PDF Viewer"));
        browserPanel.setAlignmentY(0.0F);
        swingButton.setText("Swing");
        htmlBrowserGroup.add(swingButton);
        browserPanel.add(swingButton);

        internetExplorerButton.setText("Internet Explorer");
        // htmlBrowserGroup makes the three preview engine buttons exclusive; loadSettings may
        // disable this one when the stored flag says it is not loaded.
        htmlBrowserGroup.add(internetExplorerButton);
        browserPanel.add(internetExplorerButton);

        externalButton.setText("External");
        htmlBrowserGroup.add(externalButton);
        externalButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onExternalSelected(evt);
            }
        });

        browserPanel.add(externalButton);

        browserPanel.add(browserSeparator);

        htmlBrowserLabel.setText("External HTML Browser Command: ");
        browserPanel.add(htmlBrowserLabel);

        htmlBrowserCommand.setPreferredSize(new java.awt.Dimension(200, 19));
        // A maximum height of 20 keeps the vertical box layout from stretching the field to fill
        // spare height.
        htmlBrowserCommand.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 20));
        browserPanel.add(htmlBrowserCommand);

        pdfViewerLabel.setText("External PDF Viewer Command:");
        browserPanel.add(pdfViewerLabel);

        pdfViewerCommand.setPreferredSize(new java.awt.Dimension(200, 19));
        browserPanel.add(pdfViewerCommand);

        emptyPanel.setLayout(new java.awt.BorderLayout());

        // The empty panel asks for 100 pixels of height and pads the bottom of the browser panel.
        emptyPanel.setPreferredSize(new java.awt.Dimension(0, 100));
        browserPanel.add(emptyPanel);

        browserTab.add(browserPanel);

        sourceEditorPanel.setLayout(new javax.swing.BoxLayout(sourceEditorPanel, javax.swing.BoxLayout.Y_AXIS));

        sourceEditorPanel.setBorder(new javax.swing.border.TitledBorder("Source Editor/Browser"));
        autoUpdateBox.setText("Auto Update DOM");
        sourceEditorPanel.add(autoUpdateBox);

        indentEditableBox.setText("Indent Editable Node Source");
        sourceEditorPanel.add(indentEditableBox);

        indentReadonlyBox.setText("Indent Readonly Node Source");
        sourceEditorPanel.add(indentReadonlyBox);

        bufferPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        bufferPanel.setAlignmentY(0.0F);
        bufferPanel.setAlignmentX(0.0F);
        // The maximum size stops the vertical box layout from widening or heightening the buffer
        // row beyond 300 by 34 pixels.
        bufferPanel.setMaximumSize(new java.awt.Dimension(300, 34));
        bufferSizeLabel.setText("Buffer Size");
        bufferPanel.add(bufferSizeLabel);

        // The sizes are strings, the units given by the KByte label beside the combo, and
        // applySettings parses the chosen entry with Integer.parseInt.
        bufferSizeCombo.setModel(new DefaultComboBoxModel<java.lang.String>(new String[] {"20", "50", "100", "500", "1000", "5000", "10000"}));
        bufferSizeCombo.setEditable(true);
        bufferSizeCombo.setPreferredSize(new java.awt.Dimension(90, 24));
        bufferSizeCombo.setMinimumSize(new java.awt.Dimension(80, 24));
        bufferSizeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBufferSizeChanged(evt);
            }
        });

        bufferPanel.add(bufferSizeCombo);

        kbyteLabel.setText("KByte");
        bufferPanel.add(kbyteLabel);

        sourceEditorPanel.add(bufferPanel);

        browserTab.add(sourceEditorPanel);

        tabbedPane.addTab("Browser/Editor", browserTab);

        systemPanel.setLayout(new java.awt.BorderLayout());

        systemSectionsPanel.setLayout(new javax.swing.BoxLayout(systemSectionsPanel, javax.swing.BoxLayout.Y_AXIS));

        systemInfoPanel.setLayout(new java.awt.BorderLayout());

        systemInfoPanel.setBorder(new javax.swing.border.TitledBorder("System Information"));
        // Sets the first memory text while the dialog is built; the refresh thread replaces it
        // about 700 ms after the dialog becomes visible.
        systemInfoLabel.setText(memoryInfo());
        systemInfoPanel.add(systemInfoLabel, java.awt.BorderLayout.CENTER);

        systemSectionsPanel.add(systemInfoPanel);

        pdomCachePanel.setLayout(new java.awt.GridLayout(1, 0));

        pdomCachePanel.setBorder(new javax.swing.border.TitledBorder("PDOM"));
        pdomCacheLabel.setText("PDOM Cache");
        pdomCachePanel.add(pdomCacheLabel);

        // Each cache size field shows the shared cache size at the moment the dialog is
        // constructed, not when it is opened.
        nodePageCacheSize.setText(""+SharedNodePageCache.getSize());
        nodePageCacheSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onNodeCacheSizeChanged(evt);
            }
        });

        pdomCachePanel.add(nodePageCacheSize);

        nodePagesLabel.setText(" Node Pages");
        pdomCachePanel.add(nodePagesLabel);

        clearNodeCacheButton.setText("Clear Cache");
        clearNodeCacheButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearNodeCache(evt);
            }
        });

        pdomCachePanel.add(clearNodeCacheButton);

        systemSectionsPanel.add(pdomCachePanel);

        btreePanel.setLayout(new java.awt.GridLayout(1, 0));

        btreePanel.setBorder(new javax.swing.border.TitledBorder("BTree"));
        btreeCacheLabel.setText("BTree Index Cache");
        btreePanel.add(btreeCacheLabel);

        btreeCacheSize.setText(""+BTreeCache.getSize());
        btreePanel.add(btreeCacheSize);

        pagesLabel.setText("Pages");
        btreePanel.add(pagesLabel);

        clearBtreeButton.setText("Clear Cache");
        clearBtreeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearBtree(evt);
            }
        });

        btreePanel.add(clearBtreeButton);

        systemSectionsPanel.add(btreePanel);

        // Zero rows and four columns means rows are added as cells fill, four at a time.
        dataServerPanel.setLayout(new java.awt.GridLayout(0, 4));

        dataServerPanel.setBorder(new javax.swing.border.TitledBorder("Data Server"));
        useFileDataCacheBox.setText("Use File Data Cache");
        dataServerPanel.add(useFileDataCacheBox);

        // The three filler labels fill the rest of the first row after the check box, so each
        // later row lines up as label, size field, unit label and clear button.
        dataServerPanel.add(dataServerFiller2);

        dataServerPanel.add(dataServerFiller3);

        dataServerPanel.add(dataServerFiller1);

        fileDataCacheLabel.setText("File Data Cache");
        dataServerPanel.add(fileDataCacheLabel);

        fileDataCacheSize.setText(""+SharedFileDataCache.getSize());
        fileDataCacheSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFileDataSizeChanged(evt);
            }
        });

        dataServerPanel.add(fileDataCacheSize);

        filePagesLabel.setText("Pages (8KB)");
        dataServerPanel.add(filePagesLabel);

        clearFileCacheButton.setText("Clear Cache");
        clearFileCacheButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearFileData(evt);
            }
        });

        dataServerPanel.add(clearFileCacheButton);

        firstLevelLabel.setText("1st Level Segment Cache");
        dataServerPanel.add(firstLevelLabel);

        firstLevelCacheSize.setText(""+SharedIndexPageCache.getFirstLevelCacheSize());
        dataServerPanel.add(firstLevelCacheSize);

        firstLevelPagesLabel.setText("Pages (9KB)");
        dataServerPanel.add(firstLevelPagesLabel);

        // This button sits at the end of the first level row; it and the button in the second
        // level row both call SharedIndexPageCache.clearCaches.
        clearSecondLevelButton.setText("Clear Cache");
        clearSecondLevelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearSecondLevel(evt);
            }
        });

        dataServerPanel.add(clearSecondLevelButton);

        secondLevelLabel.setText("2nd Level Segment Cache");
        dataServerPanel.add(secondLevelLabel);

        secondLevelCacheSize.setText(""+SharedIndexPageCache.getSecondLevelCacheSize());
        dataServerPanel.add(secondLevelCacheSize);

        secondLevelPagesLabel.setText("Pages (9KB)");
        dataServerPanel.add(secondLevelPagesLabel);

        clearIndexCacheButton.setText("Clear Cache");
        clearIndexCacheButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearIndexCache(evt);
            }
        });

        dataServerPanel.add(clearIndexCacheButton);

        systemSectionsPanel.add(dataServerPanel);

        systemPanel.add(systemSectionsPanel, java.awt.BorderLayout.NORTH);

        tabbedPane.addTab("System", systemPanel);

        // The content pane uses its default BorderLayout: tabs at the top and the button strip at
        // the bottom.
        getContentPane().add(tabbedPane, java.awt.BorderLayout.NORTH);

        southPanel.setLayout(new java.awt.BorderLayout());

        southPanel.add(southSeparator, java.awt.BorderLayout.NORTH);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOk(evt);
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        buttonPanel.add(cancelButton);

        southPanel.add(buttonPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

        // Sizes the dialog to the preferred sizes of the tabs and buttons, including the fixed
        // preferred sizes set above.
        pack();
    }

    private void onExternalSelected(java.awt.event.ActionEvent evt) {
    }

    private void onFileDataSizeChanged(java.awt.event.ActionEvent evt) {
    }

    private void onNodeCacheSizeChanged(java.awt.event.ActionEvent evt) {
    }

    /**
     * Hides without calling applySettings, so the settings object and the shared cache sizes stay
     * as they were; for a modal dialog this lets open return.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        this.hide();

    }

    /**
     * Settings are applied before hiding, so by the time a modal open returns the caller sees the
     * updated object.
     */
    private void onOk(java.awt.event.ActionEvent evt) {
        this.applySettings();
        this.hide();

    }

    private void onClearIndexCache(java.awt.event.ActionEvent evt) {
        // Acts at once on the shared cache, independent of OK or Cancel.
        SharedIndexPageCache.clearCaches();
    }

    private void onClearSecondLevel(java.awt.event.ActionEvent evt) {
        // Same call as the other index cache button, so either button has the same effect.
        SharedIndexPageCache.clearCaches();
    }

    private void onClearFileData(java.awt.event.ActionEvent evt) {
        // Clearing takes effect immediately; the size entered in the field is only applied on OK.
        SharedFileDataCache.clear();

    }

    private void onClearBtree(java.awt.event.ActionEvent evt) {
        // Clears the shared BTree cache at once; pressing Cancel later does not undo it.
        BTreeCache.clear();
    }

    private void onClearNodeCache(java.awt.event.ActionEvent evt) {
        // Clears the shared node page cache at once, whether or not OK is pressed afterwards.
        SharedNodePageCache.clearCache();

    }

    private void onBufferSizeChanged(java.awt.event.ActionEvent evt) {
    }

    /**
     * Like Cancel, nothing is applied; hiding ends a modal open and also stops the memory refresh
     * loop, and dispose releases the window's native resources.
     */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Shows a modal dialog with a new parent frame.
     **/
    public static void main(String args[]) {
        // The dialog edits a new settings object with the default values. The cache fields show the
        // current shared cache sizes.
        SettingsDialog dlg= new SettingsDialog(new javax.swing.JFrame(), true);
        // Because the dialog is modal, open blocks here until the dialog is closed.
        dlg.open(new WorkbenchSettings());
    }
    
    /**
     * The controls below are created in initComponents; only the settings field and
     * systemInfoLabel are not private.
     */
    private javax.swing.JCheckBox autoUpdateBox;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JLabel btreeCacheLabel;
    private javax.swing.JTextField btreeCacheSize;
    private javax.swing.JPanel btreePanel;
    private javax.swing.JPanel browserPanel;
    private javax.swing.JSeparator browserSeparator;
    private javax.swing.JPanel browserTab;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel bufferPanel;
    private javax.swing.JComboBox<java.lang.String> bufferSizeCombo;
    private javax.swing.JLabel bufferSizeLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton clearBtreeButton;
    private javax.swing.JButton clearFileCacheButton;
    private javax.swing.JButton clearIndexCacheButton;
    private javax.swing.JButton clearNodeCacheButton;
    private javax.swing.JButton clearSecondLevelButton;
    private javax.swing.JCheckBox compressedBox;
    private javax.swing.JCheckBox createDtdNodeBox;
    private javax.swing.JLabel dataServerFiller1;
    private javax.swing.JLabel dataServerFiller2;
    private javax.swing.JLabel dataServerFiller3;
    private javax.swing.JPanel dataServerPanel;
    private javax.swing.JPanel emptyPanel;
    private javax.swing.JComboBox<java.lang.String> encodingCombo;
    private javax.swing.JLabel encodingLabel;
    private javax.swing.JCheckBox expandEntityRefsBox;
    private javax.swing.JRadioButton externalButton;
    private javax.swing.JLabel fileDataCacheLabel;
    private javax.swing.JTextField fileDataCacheSize;
    private javax.swing.JLabel filePagesLabel;
    private javax.swing.JTextField firstLevelCacheSize;
    private javax.swing.JLabel firstLevelLabel;
    private javax.swing.JLabel firstLevelPagesLabel;
    private javax.swing.JPanel generalPanel;
    private javax.swing.JTextField htmlBrowserCommand;
    /**
     * Groups its three engine buttons; whitespaceGroup and openXmlGroup do the same for their
     * radio buttons, so at most one per group is selected.
     */
    private javax.swing.ButtonGroup htmlBrowserGroup;
    private javax.swing.JLabel htmlBrowserLabel;
    private javax.swing.JCheckBox indentBox;
    private javax.swing.JCheckBox indentEditableBox;
    private javax.swing.JCheckBox indentReadonlyBox;
    private javax.swing.JRadioButton internetExplorerButton;
    private javax.swing.JLabel kbyteLabel;
    private javax.swing.JCheckBox keepCdataBox;
    private javax.swing.JCheckBox keepCommentsBox;
    private javax.swing.JRadioButton keepWhitespaceButton;
    private javax.swing.JCheckBox namespaceAwareBox;
    private javax.swing.JTextField nodePageCacheSize;
    private javax.swing.JLabel nodePagesLabel;
    private javax.swing.JButton okButton;
    private javax.swing.ButtonGroup openXmlGroup;
    private javax.swing.JPanel openXmlPanel;
    private javax.swing.JLabel pagesLabel;
    private javax.swing.JTextField pdfViewerCommand;
    private javax.swing.JLabel pdfViewerLabel;
    private javax.swing.JLabel pdomCacheLabel;
    private javax.swing.JPanel pdomCachePanel;
    private javax.swing.JPanel pdomCreationPanel;
    private javax.swing.JPanel pdomPanel;
    private javax.swing.JLabel saveFiller;
    private javax.swing.JPanel savePanel;
    private javax.swing.JTextField secondLevelCacheSize;
    private javax.swing.JLabel secondLevelLabel;
    private javax.swing.JLabel secondLevelPagesLabel;
    private javax.swing.JRadioButton skipAllWhitespaceButton;
    private javax.swing.JRadioButton skipIgnorableWhitespaceButton;
    private javax.swing.JPanel sourceEditorPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JSeparator southSeparator;
    private javax.swing.JCheckBox structureIndexBox;
    private javax.swing.JRadioButton swingButton;
    /**
     * Updated both from initComponents and, through invokeLater, from the refresh thread started
     * by open.
     */
    javax.swing.JLabel systemInfoLabel;
    private javax.swing.JPanel systemInfoPanel;
    private javax.swing.JPanel systemPanel;
    private javax.swing.JPanel systemSectionsPanel;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JRadioButton temporaryPdomButton;
    private javax.swing.JRadioButton transientDomButton;
    private javax.swing.JPanel transientXmlPanel;
    private javax.swing.JCheckBox useFileDataCacheBox;
    private javax.swing.JCheckBox validateBox;
    /**
     * Its three buttons decide which whitespace policy applySettings stores; with none selected,
     * the stored policy is kept.
     */
    private javax.swing.ButtonGroup whitespaceGroup;
    private javax.swing.JPanel xmlParsingPanel;
    private javax.swing.JPanel xmlTab;
    
}
