/*
 * List renderer that shows File entries as their absolute path and passes every other value
 * unchanged to the default rendering, which still paints selection and focus.
 */
package com.britelin.gui;

import java.io.File;

import javax.swing.DefaultListCellRenderer;

class StylesheetCellRenderer extends DefaultListCellRenderer {
    StylesheetCellRenderer(StylesheetPanel parent){
        this.parent = parent;
    }
    
    private final StylesheetPanel parent;
    
    public java.awt.Component getListCellRendererComponent(javax.swing.JList list, java.lang.Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof File){
            value = ((File)value).getAbsolutePath();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
