/*
 * Table model for name/value rows in which both columns report String and only the second column
 * is editable, so the first column is fixed and only the second can be typed in.
 */
package com.britelin.gui;

class ParameterTableModel extends javax.swing.table.DefaultTableModel {
    ParameterTableModel(StylesheetPanel parent, java.lang.Object[][] data, java.lang.Object[] columnNames){
        super(data, columnNames);
        this.parent = parent;
        columnClasses = new Class[]{String.class, String.class};
        editableColumns = new boolean[]{false, true};
    }
    
    private final StylesheetPanel parent;
    
    public Class getColumnClass(int columnIndex){
        return columnClasses[columnIndex];
    }
    
    public boolean isCellEditable(int row, int column){
        return editableColumns[column];
    }
    
    boolean editableColumns[];
    Class[]columnClasses;
}
