package com.britelin.gui;

/**
 * Closes the index definition dialog when its window is closing.
 */
 
 class WindowCloseAdapter extends java.awt.event.WindowAdapter {
        /**
         * Routes window closing to the dialog, which treats it like Cancel.
         */
        WindowCloseAdapter (IndexDefinitionDialog dialog){
            this.dialog = dialog;
        }
        
        private final IndexDefinitionDialog dialog;
        public void windowClosing(java.awt.event.WindowEvent evt) {
            dialog.onWindowClosing(evt);
        }
    }
