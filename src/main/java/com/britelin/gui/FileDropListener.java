package com.britelin.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

import javax.swing.JList;

///////////////////////////////////////////////////
//  Listener used to import files droped into
//  a drop panel
//
//
class FileDropListener implements DropTargetListener {
    // create DataFlavors
    static DataFlavor unicodeFlavor;
    static DataFlavor asciiFlavor;
    static {
        // If creating a flavor throws, the exception is ignored and that field stays null.
        try {
            unicodeFlavor = new DataFlavor("text/plain; class=java.io.InputStream; charset=unicode");
            asciiFlavor = new DataFlavor("text/plain; class=java.io.InputStream; charset=ascii");
        } catch (Exception e) {
        }
    }
    
    // accept link action
    static final int ACTION_LINK = DnDConstants.ACTION_LINK;
    
    JList list;
    DropTarget dropTarget;
    Sink fileHandler;
    
    FileDropListener(JList list, Sink fh) {
        this.list = list;
        fileHandler = fh;
        // The drop target is active on the list, accepts only the link action and reports to this
        // listener.
        dropTarget = new DropTarget(list, ACTION_LINK, this, true);
    }
    
    ///////////////////////////////////////////////////
    //  DropTargetListener

    boolean isLinkAllowed(DropTargetDragEvent e) {
        // accept only drags that offer the link action
        if((e.getSourceActions() & DnDConstants.ACTION_LINK) == 0) return false;
        return true;
    }
    
    public void dragEnter(DropTargetDragEvent e) {
        if(isLinkAllowed(e)) e.acceptDrag(ACTION_LINK);
        else e.rejectDrag();
    }

    public void dragOver(DropTargetDragEvent e) {
        if(isLinkAllowed(e)) e.acceptDrag(ACTION_LINK);
        else e.rejectDrag();
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        if(isLinkAllowed(e)) e.acceptDrag(ACTION_LINK);
        else e.rejectDrag();
    }

    public void dragExit(DropTargetEvent e) {
    }
    
    public void drop(DropTargetDropEvent e) {
        
        // try to use file list flavor
        if(e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrop(ACTION_LINK);
            boolean completed = false;
            
            try {
                Transferable tr = e.getTransferable();
                List fileList = (List)tr.getTransferData(DataFlavor.javaFileListFlavor);
                // The drag source is told the drop finished before the sink processes the file
                // list, so a failing sink does not complete the drop again.
                e.dropComplete(true);
                completed = true;
                fileHandler.consume(fileList);
            } catch (Exception ex) {
                ex.printStackTrace();
                if(!completed) e.dropComplete(false);
            }
            
            // done !
            return;
        }
        e.rejectDrop();
    }
}
