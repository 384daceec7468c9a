/*
 * Shows log text in a scrolling text area with a clear button to its right. The constructor calls
 * buildUi once to assemble the layout. appendLine adds text to the end of the area, and the clear
 * button empties it.
 */
package com.britelin.gui;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

///////////////////////////////////////////////////////
//  Panel used to display log text
//
//
public class LogPanel extends JPanel {
    
    /**
     * Adds a newline after the text, so each call yields exactly one line. An empty string adds a
     * blank line.
     */
    void appendLine(String line) {
        textArea.append(line+"\n");
    }
   
    /** Creates new form LogPanel */
    public LogPanel() {
        buildUi();
    }
    
    private void buildUi() {
        buttonPanel = new javax.swing.JPanel();
        clearButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();

        setLayout(new java.awt.BorderLayout());

        clearButton.setText("clear");
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClear(evt);
            }
        });

        buttonPanel.add(clearButton);

        add(buttonPanel, java.awt.BorderLayout.EAST);

        textArea.setTabSize(4);
        scrollPane.setViewportView(textArea);

        add(scrollPane, java.awt.BorderLayout.CENTER);

    }
    
    /**
     * Replacing the text with an empty string removes everything appended so far.
     */
    private void onClear(ActionEvent evt) {
        textArea.setText("");
    }
    
    private javax.swing.JButton clearButton;
    private javax.swing.JTextArea textArea;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel buttonPanel;
    
}
