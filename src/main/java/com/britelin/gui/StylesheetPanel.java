/*
 * Panel with a split pane that holds a single-selection list of stylesheet files on the left and a
 * two-column parameter table on the right, plus a popup menu with add, remove, clear cache, run
 * and save settings items. The no-argument constructor builds the components and enables the save
 * item whenever a table cell is updated. The host constructor runs it first, then registers the
 * list's popup menu with the host frame along with a populator that enables remove and run only
 * while a list entry is selected. The menu items and list selection changes are routed to the
 * handler methods below.
 */
package com.britelin.gui;

import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;

public class StylesheetPanel extends javax.swing.JPanel {
    
    /** Creates new form StylesheetPanel */
    public StylesheetPanel() {
        initComponents();
        // Sets the preferred viewport of the table's scroll pane to 300 by 150.
        parameterTable.setPreferredScrollableViewportSize(new java.awt.Dimension(300, 150));
        parameterTable.getModel().addTableModelListener(new javax.swing.event.TableModelListener(){
			public void tableChanged(TableModelEvent e) {
				// Only UPDATE events, which cell edits produce, enable saving; rows being inserted
				// or deleted leave saveItem unchanged.
				if (e.getType() == TableModelEvent.UPDATE){
					saveItem.setEnabled(true);
				}
			}
        });
    }
    
    /**
     * creates a StylesheetPanel with its context menu registered at the host.
     */
    public StylesheetPanel(WorkbenchFrame host) {
        this();
        // host is set only here; the no-argument constructor leaves it null.
        this.host = host;
        host.addPopupMenu(stylesheetList, popupMenu, new PopupMenuPopulator(){
            public void populatePopupMenu(JPopupMenu menu){
                // The selection is read each time the populator runs, so the two items follow the
                // current selection; add, clear cache and save are not changed here.
                boolean itemIsSelected = stylesheetList.getSelectedValue() != null;
                removeItem.setEnabled(itemIsSelected);
                runItem.setEnabled(itemIsSelected);
            }
        });
    }    
    
    private void initComponents() {
        popupMenu = new javax.swing.JPopupMenu();
        addItem = new javax.swing.JMenuItem();
        removeItem = new javax.swing.JMenuItem();
        menuSeparator = new javax.swing.JSeparator();
        clearCacheItem = new javax.swing.JMenuItem();
        runItem = new javax.swing.JMenuItem();
        saveItem = new javax.swing.JMenuItem();
        splitPane = new javax.swing.JSplitPane();
        listPanel = new javax.swing.JPanel();
        listScroll = new javax.swing.JScrollPane();
        stylesheetList = new javax.swing.JList<File>();
        parametersPanel = new javax.swing.JPanel();
        tableScroll = new javax.swing.JScrollPane();
        parameterTable = new javax.swing.JTable();

        addItem.setToolTipText("add new/changed stylesheet");
        addItem.setText("add...");
        addItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAdd(evt);
            }
        });

        popupMenu.add(addItem);

        removeItem.setToolTipText("removes currently selected stylesheet & associated parameter settings");
        removeItem.setText("remove");
        removeItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRemove(evt);
            }
        });

        popupMenu.add(removeItem);

        popupMenu.add(menuSeparator);

        clearCacheItem.setToolTipText("clears the stylesheet cache");
        clearCacheItem.setText("clear cache");
        clearCacheItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearCache(evt);
            }
        });

        popupMenu.add(clearCacheItem);

        runItem.setToolTipText("runs selected stylesheet");
        runItem.setText("run");
        runItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRun(evt);
            }
        });

        popupMenu.add(runItem);

        saveItem.setToolTipText("saves this list and parameter settings");
        saveItem.setText("save settings");
        saveItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSaveSettings(evt);
            }
        });

        popupMenu.add(saveItem);

        setLayout(new java.awt.BorderLayout());

        listPanel.setLayout(new java.awt.BorderLayout());

        listPanel.setBorder(new javax.swing.border.TitledBorder("Stylesheets"));
        listScroll.setPreferredSize(new java.awt.Dimension(400, 150));
        stylesheetList.setToolTipText("Registered PXSLT Stylesheets");
        // Single selection, so getSelectedValue yields at most one entry, and the popup checks it.
        stylesheetList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // The renderer shows File entries as absolute paths.
        stylesheetList.setCellRenderer(new StylesheetCellRenderer(this));
        stylesheetList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                onSelectionChanged(evt);
            }
        });

        listScroll.setViewportView(stylesheetList);

        listPanel.add(listScroll, java.awt.BorderLayout.CENTER);

        splitPane.setLeftComponent(listPanel);

        parametersPanel.setLayout(new java.awt.BorderLayout());

        parametersPanel.setBorder(new javax.swing.border.TitledBorder("Stylesheet Parameters"));
        parameterTable.setToolTipText("Top Level Parameters of selected stylesheet");
        // Starts with no rows; ParameterTableModel makes only the Value column editable.
        parameterTable.setModel(new ParameterTableModel(this, new java.lang.Object [][] {

            }
            ,new String [] {
                "Parameter", "Value"
            }
        ));
        tableScroll.setViewportView(parameterTable);

        parametersPanel.add(tableScroll, java.awt.BorderLayout.CENTER);

        splitPane.setRightComponent(parametersPanel);

        add(splitPane, java.awt.BorderLayout.CENTER);

    }
    
    private void onClearCache(java.awt.event.ActionEvent evt) {
    }
    
    private void onSaveSettings(java.awt.event.ActionEvent evt) {
    }
    
    private void onRun(java.awt.event.ActionEvent evt) {
    }
    
    private void onRemove(java.awt.event.ActionEvent evt) {
    }
    
    private void onAdd(java.awt.event.ActionEvent evt) {
    }
    
    private void onSelectionChanged(javax.swing.event.ListSelectionEvent evt) {
    }
    
    
    private javax.swing.JMenuItem addItem;
    private javax.swing.JMenuItem clearCacheItem;
    private javax.swing.JPanel listPanel;
    private javax.swing.JScrollPane listScroll;
    private javax.swing.JScrollPane tableScroll;
    private javax.swing.JMenuItem runItem;
    private javax.swing.JSeparator menuSeparator;
    private javax.swing.JTable parameterTable;
    private javax.swing.JPanel parametersPanel;
    private javax.swing.JPopupMenu popupMenu;
    private javax.swing.JMenuItem removeItem;
    private javax.swing.JMenuItem saveItem;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JList<File> stylesheetList;
    
    /**
     * Host frame; null when the panel is built through the no-argument constructor.
     */
    WorkbenchFrame host;
    
}
