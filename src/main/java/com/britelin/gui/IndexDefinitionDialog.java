/*
 * Modal form that collects a fulltext index definition (name, domain element name and URI,
 * language, country, word break strategy and two page sizes) and, on OK, creates the index on a
 * PDOMCollection in the background. The three-argument constructor stores the owner frame and the
 * collection. It enables OK only while the name is non-empty, the domain name is non-empty and no
 * index of that name exists. showDialog records the tree model and selected path that createIndex
 * later refreshes. createIndex checks both page sizes, copies the field values into final locals,
 * hands the work to WorkerThread and disposes the dialog. The queued work attaches the document
 * manager's collection listener, applies the workspace, adds the index, reloads the selected
 * indices node and fires a structure change so the tree shows the new index.
 */
package com.britelin.gui;

import com.britelin.ds.DataServerException;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

public class IndexDefinitionDialog extends javax.swing.JDialog {
    
    /**
     * Owner frame that supplies the document manager, the workspace and the warning dialogs used
     * by createIndex; only the three-argument constructor sets it.
     */
    WorkbenchFrame parent;
    /**
     * volatile because the Runnable queued in createIndex writes it while the caller of showDialog
     * reads it.
     */
    volatile boolean confirmed;
    DomTreeModel treeModel;
    /**
     * Expected to end in a ResultNode.CollectionIndices, which createIndex casts to and reloads.
     */
    TreePath selectedPath;
    PDOMCollection collection;
    
    /** Creates new form IndexDefinitionDialog */
    public IndexDefinitionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    
    void updateOkButton(){
        String name = nameField.getText();
        // The checks run as a chain: name non-empty, then domain name non-empty, then no existing
        // index by that name, and each runs only if the previous one passed; collection must
        // already be set.
        boolean ok = ! "".equals(name);
        if (ok){
            ok = ! "".equals(domainNameField.getText());
        }
        if (ok){
            // A null from getIndex means the name is free; a name already in use keeps OK
            // disabled.
            ok = collection.getIndex(name) == null;
        }
        okButton.setEnabled(ok);
    }
    
    boolean showDialog(DomTreeModel model, TreePath selected){
        this.treeModel = model;
        this.selectedPath = selected;
        // Reset before showing so the result of an earlier run is not returned.
        confirmed = false;
        // For a modal dialog show blocks until the dialog is hidden or disposed, so confirmed is
        // read afterwards.
        super.show();
        return confirmed;
    }
    
    /** Creates new form IndexDefinitionDialog */
    public IndexDefinitionDialog(WorkbenchFrame parent, boolean modal, PDOMCollection collection) {
        this(parent, modal);
        this.parent = parent;
        this.collection = collection; 
        // Every kind of edit to the name field re-runs the OK check, so the button state follows
        // each keystroke.
        DocumentListener documentListener = new DocumentListener(){
		public void changedUpdate(DocumentEvent e) {
                    updateOkButton();
                }
		public void insertUpdate(DocumentEvent e) {
                    updateOkButton();
                }
                public void removeUpdate(DocumentEvent e) {
                    updateOkButton();
                }
		};
        nameField.getDocument().addDocumentListener(documentListener);                                    
        // Initial check, so OK starts disabled while the name is empty.
        updateOkButton();
    }    
    
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        indexNamePanel = new javax.swing.JPanel();
        nameField = new javax.swing.JTextField();
        domainPanel = new javax.swing.JPanel();
        domainNameField = new javax.swing.JTextField();
        domainUriField = new javax.swing.JTextField();
        localePanel = new javax.swing.JPanel();
        languageBox = new javax.swing.JComboBox<String>();
        countryBox = new javax.swing.JComboBox<String>();
        wordBreakBox = new javax.swing.JComboBox<String>();
        parametersPanel = new javax.swing.JPanel();
        keysPanel = new javax.swing.JPanel();
        keysPerPageField = new javax.swing.JTextField();
        nodesPanel = new javax.swing.JPanel();
        nodesPerPageField = new javax.swing.JTextField();
        buttonPanel = new javax.swing.JPanel();
        separator = new javax.swing.JSeparator();
        southPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setTitle("Fulltext Index Definition Form");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window goes through onWindowClosing, which clears confirmed.
        addWindowListener(new WindowCloseAdapter(this));

        mainPanel.setLayout(new java.awt.GridLayout(4, 1, 0, 5));

        indexNamePanel.setLayout(new java.awt.BorderLayout());

        indexNamePanel.setBorder(new javax.swing.border.TitledBorder("Index Name"));
        nameField.setToolTipText("The name of the fulltext index");
        nameField.setBorder(new javax.swing.border.EtchedBorder());
        indexNamePanel.add(nameField, java.awt.BorderLayout.CENTER);

        mainPanel.add(indexNamePanel);

        domainPanel.setLayout(new java.awt.BorderLayout());

        domainPanel.setBorder(new javax.swing.border.TitledBorder("Index Domain (Name, URI)"));
        // The domain panel and both domain fields are disabled, so the default #text name and an
        // empty URI are what normally reach createIndex.
        domainPanel.setEnabled(false);
        domainNameField.setToolTipText("The (local) name of the elements to index");
        domainNameField.setText("#text");
        domainNameField.setPreferredSize(new java.awt.Dimension(200, 20));
        domainNameField.setMinimumSize(new java.awt.Dimension(200, 20));
        domainNameField.setEnabled(false);
        domainPanel.add(domainNameField, java.awt.BorderLayout.WEST);

        domainUriField.setToolTipText("The namespace URI for the domain element (default namespace=leave empty)");
        domainUriField.setPreferredSize(new java.awt.Dimension(200, 20));
        domainUriField.setMinimumSize(new java.awt.Dimension(200, 20));
        domainUriField.setEnabled(false);
        domainPanel.add(domainUriField, java.awt.BorderLayout.CENTER);

        mainPanel.add(domainPanel);

        localePanel.setLayout(new java.awt.GridBagLayout());

        languageBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "<none>", "de", "en" }));
        languageBox.setToolTipText("The language-locale to be used");
        languageBox.setEditable(true);
        languageBox.setPreferredSize(new java.awt.Dimension(100, 50));
        languageBox.setBorder(new javax.swing.border.TitledBorder("Language Code"));
        languageBox.setMinimumSize(new java.awt.Dimension(100, 50));
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        localePanel.add(languageBox, gridBagConstraints1);

        countryBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "<none>", "de", "uk", "us" }));
        countryBox.setToolTipText("The language/country locale to be used");
        countryBox.setEditable(true);
        countryBox.setPreferredSize(new java.awt.Dimension(100, 50));
        countryBox.setBorder(new javax.swing.border.TitledBorder("Country Code"));
        countryBox.setMinimumSize(new java.awt.Dimension(100, 50));
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        localePanel.add(countryBox, gridBagConstraints2);

        // createIndex maps <default> to default and <locale implied> to implied, and passes any
        // typed value unchanged.
        wordBreakBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "<default>", "<locale implied>" }));
        wordBreakBox.setToolTipText("The word break strategy for finding words in text");
        wordBreakBox.setEditable(true);
        wordBreakBox.setPreferredSize(new java.awt.Dimension(150, 50));
        wordBreakBox.setBorder(new javax.swing.border.TitledBorder("Word Break Strategy"));
        wordBreakBox.setMinimumSize(new java.awt.Dimension(150, 50));
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridwidth = 11;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        localePanel.add(wordBreakBox, gridBagConstraints3);

        mainPanel.add(localePanel);

        parametersPanel.setLayout(new java.awt.GridLayout(1, 0));

        keysPanel.setLayout(new javax.swing.BoxLayout(keysPanel, javax.swing.BoxLayout.X_AXIS));

        keysPanel.setBorder(new javax.swing.border.TitledBorder("Words/Key page"));
        keysPerPageField.setToolTipText("The max. number of words per key page");
        // Both page sizes start at 128, inside the 4 to 16384 range that createIndex accepts.
        keysPerPageField.setText("128");
        keysPanel.add(keysPerPageField);

        parametersPanel.add(keysPanel);

        nodesPanel.setLayout(new javax.swing.BoxLayout(nodesPanel, javax.swing.BoxLayout.X_AXIS));

        nodesPanel.setBorder(new javax.swing.border.TitledBorder("Nodes/Node-Set Page"));
        nodesPerPageField.setToolTipText("The max. number of nodes per node-page");
        nodesPerPageField.setText("128");
        nodesPanel.add(nodesPerPageField);

        parametersPanel.add(nodesPanel);

        mainPanel.add(parametersPanel);

        getContentPane().add(mainPanel, java.awt.BorderLayout.NORTH);

        buttonPanel.setLayout(new java.awt.BorderLayout());

        buttonPanel.add(separator, java.awt.BorderLayout.CENTER);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createIndex(evt);
            }
        });
        southPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });
        southPanel.add(cancelButton);

        buttonPanel.add(southPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void onCancel(java.awt.event.ActionEvent evt) {
        confirmed = false;
        dispose();
    }

    private void createIndex(java.awt.event.ActionEvent evt) {
        // -1 also marks a failed parse; it lies outside the accepted range, so bad input ends in
        // the warning branch.
        short pageSize = -1;
        short nodesPageSize = -1;
        try {
            // Short.valueOf throws NumberFormatException both for non-numbers and for values
            // beyond the short range: abc or 40000 leave -1, while 200 passes.
            pageSize = Short.valueOf(keysPerPageField.getText()).shortValue();
        } catch (Exception ex) {
            
        }
        // Keys per page is checked first, and nodes per page is parsed only once it passes, so
        // each click shows at most one warning.
        if (pageSize >= 4 && pageSize <= 16384){
            try{
                nodesPageSize = Short.valueOf(nodesPerPageField.getText()).shortValue();
            }catch (Exception ex){}
            if(nodesPageSize >= 4 && nodesPageSize <= 16384){
                final String name = nameField.getText();
                final String domain = domainNameField.getText();
                final String domain_uri = domainUriField.getText();
                // intern makes the == comparisons with the string literals below valid, because
                // literals are interned too; the same holds for country and word break.
                final String selectedLanguage = languageBox.getSelectedItem().toString().intern();
                final String language = selectedLanguage == "<none>" ? "" : selectedLanguage;
                final String selectedCountry = countryBox.getSelectedItem().toString().intern();
                final String country = selectedCountry == "<none>" ? "" : selectedCountry;
                final String selectedWordBreak = wordBreakBox.getSelectedItem().toString().intern();
                // Example: <locale implied> becomes implied, <default> becomes default, and a
                // typed value such as xyz is kept.
                final String word_break = selectedWordBreak == "<default>" ? "default" : selectedWordBreak == "<locale implied>" ? "implied" : selectedWordBreak;
                // The values are read into final locals here, on the event thread, and the
                // Runnable captures them instead of reading the fields when it runs later.
                final short wpp = pageSize;
                final short npp = nodesPageSize;
                final DomTreeModel tm = treeModel;
                final TreePath tp = selectedPath;
                WorkerThread.execute(new Runnable(){
                        public void run(){
                            try{
                                // The listener is attached only while the index is being built,
                                // and the finally blocks detach it even when addFulltextIndex
                                // throws.
                                PDOMCollectionListener listener = parent.getDocumentManager().getCollectionListener();
                                collection.addPDOMCollectionListener(listener);
                                try{
                                    try{
                                    	// The workspace is applied to the collection before the
                                    	// index is added.
                                    	parent.workspace.applyTo(collection);
                                        collection.addFulltextIndex(name, wpp, npp, language, country, word_break, domain, domain_uri);
                                    }finally{
                                        collection.removePDOMCollectionListener(listener);
                                    }
                                    // The selected path must end in a CollectionIndices node; it
                                    // is reloaded and its subtree refreshed so the new index
                                    // appears, then the same path is shown again.
                                    ResultNode.CollectionIndices indices = (ResultNode.CollectionIndices)tp.getLastPathComponent();
                                    indices.loadIndices();
                                    tm.fireStructureChanged(tp);
                                    parent.getDocumentManager().showPath(tp);
                                }finally{
                                    collection.removePDOMCollectionListener(listener);
                                }
                                // Reached only when no DataServerException was thrown.
                                confirmed = true;
                            }catch (DataServerException ex){
                                // A DataServerException skips the tree refresh and leaves
                                // confirmed false; the failure is reported through the owner
                                // frame.
                                parent.showWarningDialog("Index Creation Failed "+ex);
                            }
                        }
                    });
                // The dialog is disposed right after the work is queued, without waiting for it to
                // finish.
                dispose();
            }else{
                parent.showWarningDialog("Values/page must be a number >= 4 and <= 16384");
            }
        }else{
            parent.showWarningDialog("Keys/page must be a number >= 4 and <= 16384");
        }
    }
    
    /** Closes the dialog */
    void onWindowClosing(java.awt.event.WindowEvent evt) {
        setVisible(false);
        confirmed = false;
        dispose();
    }
    
    /**
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Runs the dialog on its own through the two-argument constructor, so no owner frame,
        // collection or name-field listener is set up.
        new IndexDefinitionDialog(new javax.swing.JFrame(), true).show();
    }
    
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JTextField nameField;
    private javax.swing.JTextField keysPerPageField;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel domainPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JComboBox<String> languageBox;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField nodesPerPageField;
    private javax.swing.JTextField domainNameField;
    private javax.swing.JComboBox<String> wordBreakBox;
    private javax.swing.JComboBox<String> countryBox;
    private javax.swing.JPanel nodesPanel;
    private javax.swing.JPanel keysPanel;
    private javax.swing.JPanel parametersPanel;
    private javax.swing.JPanel indexNamePanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JSeparator separator;
    private javax.swing.JPanel localePanel;
    private javax.swing.JTextField domainUriField;
    
}
