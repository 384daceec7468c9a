/*
 * Collects the settings for a new index on a PDOM collection and creates the index in the
 * background. The constructor attaches document listeners on the name and domain fields to
 * updateOkEnabled, which keeps OK disabled until the form is valid. showDialog records the tree
 * model and the selected path, then blocks in show while the dialog is modal. onOk checks the page
 * sizes, copies every field into final locals and hands creation to WorkerThread. The worker adds
 * the index, reloads the indices under the path, refreshes the tree and sets onOK on success,
 * while the dialog disposes itself at once without waiting.
 */
package com.britelin.gui;

import com.britelin.ds.DataServerException;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionListener;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

public class IndexCreationDialog extends javax.swing.JDialog {
    
    /**
     * When false, the name field is disabled and updateOkEnabled leaves OK enabled without running
     * any checks.
     */
    boolean nameEditable;
    WorkbenchFrame mainFrame;
    /**
     * Must be non-null before updateOkEnabled runs with nameEditable set, and before the worker
     * started by onOk runs.
     */
    PDOMCollection collection;
    
    /**
     * Written by the worker thread after a successful creation and read by showDialog on the event
     * thread. volatile makes that write visible across the two threads.
     */
    volatile boolean onOK;
    /**
     * This field and selectedPath are set by showDialog. onOk copies both into finals, so each
     * worker keeps the pair that was current when it was started.
     */
    DomTreeModel treeModel;
    TreePath selectedPath;
    
    /**
     * Recomputes whether OK is enabled from the current field text, and runs on every edit through
     * the document listeners. With nameEditable set, three conditions must all hold: the name is
     * non-empty, the domain name is non-empty, and the collection has no index under that name.
     * For example, name "byId" with domain "item" enables OK unless collection.getIndex("byId")
     * returns non-null.
     */
    void updateOkEnabled() {
        boolean enable = true;
        if(nameEditable) {
            String name = indexNameField.getText();

            // name must be non null
            enable = !"".equals(name);

            // domain name
            if(enable) enable = !"".equals(domainNameField.getText());

            // index name must be unique
            if(enable) {
                enable = collection.getIndex(name) == null;
            }
        }
        
        okButton.setEnabled(enable);
    }
    
    /** Creates new form */
    public IndexCreationDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Builds every component, so all the component fields are non-null before anything else
        // touches them.
        initComponents();
    }
    
    /** Create a form used to define a new index creation */
    public IndexCreationDialog(WorkbenchFrame main_frame, boolean modal, boolean nameEnabled, PDOMCollection col) {
        // Delegates to the two-argument constructor first, so the fields exist before the
        // listeners are attached below.
        this(main_frame, modal);
        
        mainFrame = main_frame;
        nameEditable = nameEnabled;
        collection = col;
        
        // With a fixed name, the field is greyed out and updateOkEnabled skips the name checks.
        if(!nameEditable) {
            indexNameField.setEnabled(false);
        }
        
        // add document listener to notify change of index name
        DocumentListener l = new DocumentListener() {
            // All three event kinds re-run the validation, so inserting, removing and attribute
            // changes each refresh the button.
            public void changedUpdate(DocumentEvent e) {
                updateOkEnabled();
            }
            
            public void insertUpdate(DocumentEvent e) {
                updateOkEnabled();
            }
            
            public void removeUpdate(DocumentEvent e) {
                updateOkEnabled();
            }
        };
        
        // One listener serves both fields. The key name and URI fields have no listener, so they
        // never affect OK.
        indexNameField.getDocument().addDocumentListener(l);
        domainNameField.getDocument().addDocumentListener(l);
        
        // Sets the initial state. With an editable, empty name, OK starts disabled.
        updateOkEnabled();
    }
    
    // show self modal returning true for ok, false for cancel
    boolean showDialog(DomTreeModel treeModel, TreePath tp) {
        // Stored for onOk, which passes both to the worker. The last component of the path must be
        // a ResultNode.CollectionIndices, because the worker casts it to that type.
        this.treeModel = treeModel;
        selectedPath = tp;
        // Reset so that a previous successful run does not carry over into this display.
        onOK = false;
        
        // For a modal dialog, show blocks until the dialog is hidden or disposed. The method then
        // returns whatever onOK holds at that point.
        super.show();
        return onOK;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        keyTypeGroup = new javax.swing.ButtonGroup();
        namePanel = new javax.swing.JPanel();
        indexNameField = new javax.swing.JTextField();
        mainPanel = new javax.swing.JPanel();
        keyTypePanel = new javax.swing.JPanel();
        intRadio = new javax.swing.JRadioButton();
        longRadio = new javax.swing.JRadioButton();
        doubleRadio = new javax.swing.JRadioButton();
        stringRadio = new javax.swing.JRadioButton();
        lowerStringRadio = new javax.swing.JRadioButton();
        multiValuedBox = new javax.swing.JCheckBox();
        multiKeyedBox = new javax.swing.JCheckBox();
        settingsPanel = new javax.swing.JPanel();
        gridPanel = new javax.swing.JPanel();
        domainPanel = new javax.swing.JPanel();
        domainNameField = new javax.swing.JTextField();
        domainUriField = new javax.swing.JTextField();
        keyValuePanel = new javax.swing.JPanel();
        keyNameField = new javax.swing.JTextField();
        keyUriField = new javax.swing.JTextField();
        pageSizePanel = new javax.swing.JPanel();
        keysPerPagePanel = new javax.swing.JPanel();
        keysPerPageField = new javax.swing.JTextField();
        nodesPanel = new javax.swing.JPanel();
        valuesPerPageField = new javax.swing.JTextField();
        southPanel = new javax.swing.JPanel();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        separator = new javax.swing.JSeparator();

        setTitle("PDOM Index Creation Form");
        // The window is disposed on close. onWindowClosing also hides and disposes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        namePanel.setLayout(new java.awt.BorderLayout());

        namePanel.setBorder(new javax.swing.border.TitledBorder("Index Name"));
        indexNameField.setToolTipText("Enter here the name for the index");
        indexNameField.setBorder(new javax.swing.border.EtchedBorder());
        namePanel.add(indexNameField, java.awt.BorderLayout.CENTER);

        getContentPane().add(namePanel, java.awt.BorderLayout.NORTH);

        mainPanel.setLayout(new java.awt.BorderLayout());

        keyTypePanel.setLayout(new javax.swing.BoxLayout(keyTypePanel, javax.swing.BoxLayout.Y_AXIS));

        keyTypePanel.setBorder(new javax.swing.border.TitledBorder("Key Type"));
        intRadio.setToolTipText("integer value");
        // int is preselected, and the ButtonGroup keeps exactly one key type selected from then
        // on, so onOk always finds a selection.
        intRadio.setSelected(true);
        intRadio.setText("int (32bit)");
        keyTypeGroup.add(intRadio);
        // Each radio button's component name equals the key-type string that onOk sends for it.
        intRadio.setName("int");
        keyTypePanel.add(intRadio);

        longRadio.setToolTipText("long integer value");
        longRadio.setText("long (64bit)");
        keyTypeGroup.add(longRadio);
        longRadio.setName("long");
        keyTypePanel.add(longRadio);

        doubleRadio.setToolTipText("double floating point");
        doubleRadio.setText("double (64bit)");
        keyTypeGroup.add(doubleRadio);
        doubleRadio.setName("double");
        keyTypePanel.add(doubleRadio);

        stringRadio.setToolTipText("case sensitive string, order = default");
        stringRadio.setText("String");
        keyTypeGroup.add(stringRadio);
        stringRadio.setName("String");
        keyTypePanel.add(stringRadio);

        lowerStringRadio.setToolTipText("keys mapped to lower case string, order = default");
        lowerStringRadio.setText("string");
        keyTypeGroup.add(lowerStringRadio);
        // String and string differ only in case. This lower-case variant is the type whose tooltip
        // says keys are mapped to lower case.
        lowerStringRadio.setName("string");
        keyTypePanel.add(lowerStringRadio);

        multiValuedBox.setToolTipText("Check this if multiple nodes can have the same key value.");
        // Starts checked, matching valuesPerPageField, which starts enabled. onMultiValuedToggled
        // keeps the two in step after that.
        multiValuedBox.setSelected(true);
        multiValuedBox.setText("multi-valued");
        multiValuedBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onMultiValuedToggled(evt);
            }
        });

        keyTypePanel.add(multiValuedBox);

        multiKeyedBox.setToolTipText("Check this if there exist multiple keys for a node");
        multiKeyedBox.setText("multi-keyed");
        // Starts disabled and is never enabled by this dialog.
        multiKeyedBox.setEnabled(false);
        keyTypePanel.add(multiKeyedBox);

        mainPanel.add(keyTypePanel, java.awt.BorderLayout.WEST);

        settingsPanel.setLayout(new java.awt.BorderLayout());

        gridPanel.setLayout(new java.awt.GridLayout(5, 1, 0, 2));

        domainPanel.setLayout(new java.awt.BorderLayout());

        domainPanel.setBorder(new javax.swing.border.TitledBorder("Index Domain (Name, URI)"));
        domainNameField.setToolTipText("Enter the (local) name of the elements to index, or \"*\" to match any element");
        domainNameField.setPreferredSize(new java.awt.Dimension(200, 20));
        domainNameField.setMinimumSize(new java.awt.Dimension(200, 20));
        domainNameField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onDomainEntered(evt);
            }
        });

        domainPanel.add(domainNameField, java.awt.BorderLayout.WEST);

        domainUriField.setToolTipText("The namespace URI for the domain element, \"\" (empty) matches the default namespace, \"*\" any namespace");
        domainUriField.setPreferredSize(new java.awt.Dimension(200, 20));
        domainUriField.setMinimumSize(new java.awt.Dimension(200, 20));
        domainPanel.add(domainUriField, java.awt.BorderLayout.CENTER);

        gridPanel.add(domainPanel);

        keyValuePanel.setLayout(new java.awt.BorderLayout());

        keyValuePanel.setBorder(new javax.swing.border.TitledBorder("Key Value (Name, URI)"));
        keyNameField.setToolTipText("Enter the (local) name of the element/attribute used as key (\"\" or \".\" for the domain element itself), use \"@\" as prefix for attributes");
        keyNameField.setPreferredSize(new java.awt.Dimension(200, 20));
        keyNameField.setMinimumSize(new java.awt.Dimension(200, 20));
        keyValuePanel.add(keyNameField, java.awt.BorderLayout.WEST);

        keyUriField.setToolTipText("The namespace URI for the domain element, \"\" (empty) matches the default namespace, \"*\" any namespace");
        keyUriField.setPreferredSize(new java.awt.Dimension(200, 20));
        keyUriField.setMinimumSize(new java.awt.Dimension(200, 20));
        keyValuePanel.add(keyUriField, java.awt.BorderLayout.CENTER);

        gridPanel.add(keyValuePanel);

        pageSizePanel.setLayout(new javax.swing.BoxLayout(pageSizePanel, javax.swing.BoxLayout.X_AXIS));

        keysPerPagePanel.setLayout(new javax.swing.BoxLayout(keysPerPagePanel, javax.swing.BoxLayout.X_AXIS));

        keysPerPagePanel.setBorder(new javax.swing.border.TitledBorder("Keys / Key-Page"));
        keysPerPagePanel.setToolTipText("");
        keysPerPageField.setToolTipText("Enter the number of keys per index-page (int ~ 256-1024, long/double ~64-512, String/string ~ 32-256)");
        // The default of 128 lies inside the 4 to 16384 range that onOk accepts.
        keysPerPageField.setText("128");
        keysPerPageField.setPreferredSize(new java.awt.Dimension(50, 20));
        keysPerPageField.setMinimumSize(new java.awt.Dimension(50, 20));
        keysPerPagePanel.add(keysPerPageField);

        pageSizePanel.add(keysPerPagePanel);

        nodesPanel.setLayout(new javax.swing.BoxLayout(nodesPanel, javax.swing.BoxLayout.X_AXIS));

        nodesPanel.setBorder(new javax.swing.border.TitledBorder("Nodes / Node-Set Page"));
        nodesPanel.setToolTipText("");
        valuesPerPageField.setToolTipText("Enter the number of nodes per mulit-valued node page");
        // Same default and the same accepted range as keys per page.
        valuesPerPageField.setText("128");
        valuesPerPageField.setPreferredSize(new java.awt.Dimension(50, 20));
        valuesPerPageField.setMinimumSize(new java.awt.Dimension(50, 20));
        nodesPanel.add(valuesPerPageField);

        pageSizePanel.add(nodesPanel);

        gridPanel.add(pageSizePanel);

        settingsPanel.add(gridPanel, java.awt.BorderLayout.NORTH);

        mainPanel.add(settingsPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        southPanel.setLayout(new java.awt.BorderLayout());

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOk(evt);
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        buttonPanel.add(cancelButton);

        southPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        southPanel.add(separator, java.awt.BorderLayout.CENTER);

        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

        // Sizes the dialog to the preferred sizes set above, including the 200x20 and 50x20
        // fields.
        pack();
    }

    private void onCancel(ActionEvent evt) {
        // Disposes without touching onOK, so showDialog returns false after a cancel.
        dispose();
    }
    
    private void onMultiValuedToggled(ActionEvent evt) {
        // The node-set page size applies only to multi-valued indexes, so the field's enabled
        // state follows the checkbox.
        valuesPerPageField.setEnabled(multiValuedBox.isSelected());
    }
    
    /**
     * Validates the page sizes, then starts index creation on a worker thread and closes the
     * dialog. A validation failure shows a warning and returns with the dialog still open.
     */
    private void onOk(ActionEvent evt) {
        // figure out key-type from the selected button
        String ktype = "int";
        // The int default stands if no radio reports selected, although the ButtonGroup keeps one
        // selected.
        if(intRadio.isSelected()) ktype = "int";
        else if(longRadio.isSelected()) ktype = "long";
        else if(doubleRadio.isSelected()) ktype = "double";
        else if(stringRadio.isSelected()) ktype = "String";
        else if(lowerStringRadio.isSelected()) ktype = "string";
        
        // check keysize
        short keysPerPage = -1;
        // -1 marks unparsed input and fails the range check below. nodesPerPage stays -1 for
        // single-valued indexes, where it is never passed on.
        short nodesPerPage = -1;
        
        try {
            // Short.valueOf throws for non-numeric text or for values outside -32768 to 32767. The
            // exception is swallowed and -1 remains, so "abc" and "40000" both reach the warning,
            // and "20000" reaches it through the upper bound.
            keysPerPage = Short.valueOf(keysPerPageField.getText());
        } catch (Exception n) {}
        // Accepts 4 through 16384 inclusive. For example, 128 passes and 3 fails.
        if(keysPerPage < 4 || keysPerPage > 16384) {
            mainFrame.showWarningDialog("Keys/page must be a number >= 4 and <= 16384");
            return;
        }
        
        if(multiValuedBox.isSelected()) {
            try {
                // Parsed and checked the same way as keys per page, but only when the index is
                // multi-valued.
                nodesPerPage = Short.valueOf(valuesPerPageField.getText());
            } catch (Exception n) {}
            if(nodesPerPage < 4 || nodesPerPage > 16384) {
                mainFrame.showWarningDialog("Values/page must be a number >= 4 and <= 16384");
                return;
            }
        }
         
        
        // add index using pdom collection
        String name = indexNameField.getText();
        String domain = domainNameField.getText();
        String domain_uri = domainUriField.getText();
        String key = keyNameField.getText();
        String key_uri = keyUriField.getText();
        
        // The anonymous Runnable can only capture final locals. These copies also fix the values
        // as of the OK click, even if the fields change later.
        final String indexName = name;
        final String keyType = ktype;
        final String indexDomain = domain;
        final String indexDomain_uri = domain_uri;
        final String indexKey = key;
        final String indexKey_uri = key_uri;
        final short keysPerIndexPage = keysPerPage;
        final short valuesPerPage = nodesPerPage;
        
        // Snapshots the model and path, so a later showDialog call on this instance cannot change
        // what this worker updates.
        final DomTreeModel model = treeModel;
        final TreePath path = selectedPath; 
        
        // call in worker thread
        WorkerThread.execute(new Runnable() {
        // Runs off the event thread through WorkerThread.execute. The steps below run in order
        // within that thread.
        public void run() {
            try {
                // listen to collection notifications
                PDOMCollectionListener listener = mainFrame.getDocumentManager().getCollectionListener();
                // The document manager's listener receives the collection's notifications only
                // while the index is created. The finally block detaches it on every exit,
                // including a failing add.
                collection.addPDOMCollectionListener(listener);
                
                try {
                    // Called inside the inner try, so a failure here still passes through the
                    // finally that removes the listener.
                    mainFrame.workspace.applyTo(collection);
                    
                    // Reads the checkbox directly rather than a captured copy. The multi-valued
                    // call takes both page sizes, while the single-valued call takes only keys per
                    // page.
                    if(multiValuedBox.isSelected()) {
                        // multi valued - using values/page
                        collection.addMVDataIndex(indexName, keyType, keysPerIndexPage, valuesPerPage, indexDomain, indexDomain_uri, indexKey, indexKey_uri);
                    } else {
                        // single valued
                        collection.addSVDataIndex(indexName, keyType, keysPerIndexPage, indexDomain, indexDomain_uri, indexKey, indexKey_uri);
                    }
                    
                    ((ResultNode.CollectionIndices)path.getLastPathComponent()).loadIndices();
                    // The indices node is reloaded before the structure-changed event, so the tree
                    // rebuilds from the new index list. If the path does not end in a
                    // ResultNode.CollectionIndices, the cast throws ClassCastException, which the
                    // catch below does not handle.
                    model.fireStructureChanged(path);
                    
                    // notify
                    mainFrame.getDocumentManager().showPath(path);
                } finally {
                    collection.removePDOMCollectionListener(listener);
                }

                // Reached only when every step above completed without an exception.
                onOK = true;
            } catch (DataServerException e) {
                // Only DataServerException is reported here, and onOK stays false in that case.
                mainFrame.showWarningDialog("Index Creation Failed "+e);
            }
        }
        });
        
        dispose();  // close dialog immediately leaving creation to worker thread
    }
    
    private void onDomainEntered(ActionEvent evt) {
    }
    
    /** Closes the dialog */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        // Hides and disposes the dialog without changing onOK.
        setVisible(false);
        dispose();
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Uses the two-argument constructor, so no listeners, collection or main frame are set,
        // and the form layout is shown on its own.
        new IndexCreationDialog(new javax.swing.JFrame(), true).show();
    }
    
    /**
     * Component fields created in initComponents. Each one is non-null once the constructor
     * returns.
     */
    private javax.swing.ButtonGroup keyTypeGroup;
    private javax.swing.JRadioButton doubleRadio;
    private javax.swing.JTextField indexNameField;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel keyValuePanel;
    private javax.swing.JCheckBox multiValuedBox;
    private javax.swing.JRadioButton stringRadio;
    private javax.swing.JTextField valuesPerPageField;
    private javax.swing.JTextField keyUriField;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField domainNameField;
    private javax.swing.JTextField keysPerPageField;
    private javax.swing.JCheckBox multiKeyedBox;
    private javax.swing.JPanel nodesPanel;
    private javax.swing.JPanel pageSizePanel;
    private javax.swing.JPanel domainPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel settingsPanel;
    private javax.swing.JPanel gridPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JPanel keyTypePanel;
    private javax.swing.JPanel keysPerPagePanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel namePanel;
    private javax.swing.JSeparator separator;
    private javax.swing.JTextField keyNameField;
    private javax.swing.JRadioButton lowerStringRadio;
    private javax.swing.JRadioButton longRadio;
    private javax.swing.JRadioButton intRadio;
    private javax.swing.JTextField domainUriField;
    
}
