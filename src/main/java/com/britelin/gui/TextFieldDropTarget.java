/*
 * Lets a text field receive dropped files or dropped plain text: a DropTarget created in the
 * constructor routes drag events to this listener, which accepts drags offering copy or link. On
 * drop, a file list is preferred and puts the first file's absolute path into the field; otherwise
 * a Unicode or ASCII text stream is read into it. In both cases, the same string is passed to the
 * optional Sink.
 */
package com.britelin.gui;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.JTextField;

/** DropTarget-Target Listener to use Drag and Drop of File Names */
class TextFieldDropTarget implements java.awt.dnd.DropTargetListener
{

	/**
	 * Text-stream flavors built in the static block; a construction failure is swallowed and
	 * leaves them null.
	 */
	static java.awt.datatransfer.DataFlavor unicodeFlavor;
	static java.awt.datatransfer.DataFlavor asciiFlavor;

  static {
    try {
      unicodeFlavor = new java.awt.datatransfer.DataFlavor("text/plain; class=java.io.InputStream; charset=unicode");
      asciiFlavor =  new java.awt.datatransfer.DataFlavor("text/plain; class=java.io.InputStream; charset=ascii");
    }
    catch (Exception exc) {}
  }	 
	
	/**
	 * Bit mask of the two drop actions this target supports.
	 */
	static final int COPY_OR_LINK	=	java.awt.dnd.DnDConstants.ACTION_COPY | java.awt.dnd.DnDConstants.ACTION_LINK;
	
	JTextField textField;
	java.awt.dnd.DropTarget dropTarget;
	/**
	 * Optional receiver of the dropped string; it stays null with the one-argument constructor.
	 */
	Sink pathListener;
	
	TextFieldDropTarget(JTextField textField) {
		this.textField = textField;
		// The final true makes the target active at once on the field.
		dropTarget = new java.awt.dnd.DropTarget(textField, COPY_OR_LINK, this, true);
	}
	
	TextFieldDropTarget(JTextField textField, Sink pathListener) {
		this.textField = textField;
		dropTarget = new java.awt.dnd.DropTarget(textField, COPY_OR_LINK, this, true);
		this.pathListener = pathListener;
	}
		
	/**
	 * A drag is acceptable when its source offers either copy or link.
	 */
	boolean isAcceptable(java.awt.dnd.DropTargetDragEvent event) {		
		return (event.getSourceActions() & COPY_OR_LINK) != 0;
	}
	
	public void dragEnter(java.awt.dnd.DropTargetDragEvent event) {
		if (isAcceptable(event)) event.acceptDrag(COPY_OR_LINK);
		else event.rejectDrag();			
	}  
	
	public void dragOver(java.awt.dnd.DropTargetDragEvent event) {
		if (isAcceptable(event)) event.acceptDrag(COPY_OR_LINK);
		else event.rejectDrag();			
	}  

	public void dropActionChanged(java.awt.dnd.DropTargetDragEvent event) {		
		if (isAcceptable(event)) event.acceptDrag(COPY_OR_LINK);
		else event.rejectDrag();			
	}		
 	
 	public void dragExit(java.awt.dnd.DropTargetEvent event) { 
 	}  
 	
	/**
	 * Lists the offered flavors on standard output before choosing how to read the data.
	 */
	public void drop(java.awt.dnd.DropTargetDropEvent event) {
		DataFlavor[] flavors = event.getCurrentDataFlavors();
		System.out.println("-------------");
		for (int i = 0; i < flavors.length; i++) {
			System.out.println(flavors[i].getHumanPresentableName());
			System.out.println(flavors[i].getMimeType());
		}									
    // Check whether the current flavor is supported.
    if (event.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
 			// File lists are taken as a link; only the first file counts, and an empty list
 			// completes successfully without changing the field.
 			event.acceptDrop(java.awt.dnd.DnDConstants.ACTION_LINK);
 			try {			   				 			   					    				
 				java.util.List fileList = (java.util.List)event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);				 			
 		   	if (fileList.size() > 0) {
 					File file = (File)fileList.get(0);
 					textField.setText(file.getAbsolutePath());
 					if (pathListener != null) pathListener.consume(file.getAbsolutePath());
 		   	}								 		   							 		   
 		  	event.dropComplete(true);			 
 		 	}
 		 	catch (Exception ex) { 
 		 		ex.printStackTrace();			 
 		   	event.dropComplete(false); 
 		 	}	      		      
    } 
    else {
    	try {		    		    	
    		Reader stream = null;
    	  // Unicode text is preferred over ASCII, which is decoded as ISO8859_1; any other data is
    	  // rejected.
    	  if (event.isDataFlavorSupported(unicodeFlavor)) {
    	   	event.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
      	  stream = new InputStreamReader((InputStream)event.getTransferable().getTransferData(unicodeFlavor), "Unicode");                			 			
        }
        else if (event.isDataFlavorSupported(asciiFlavor)) {
          event.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
          stream = new InputStreamReader((InputStream)event.getTransferable().getTransferData(asciiFlavor), "ISO8859_1");
        }        		        
        else {
          event.rejectDrop();
          return;
        }
        int ch = stream.read();	    		   	
	     	StringBuffer buffer = new StringBuffer();	    		      	  	   	      	    		      	    		     
	     	// Reads while read returns a positive value, so reading stops at the end of the stream
	     	// (-1) or at a zero character.
	     	for (; ch > 0; ch = stream.read()) buffer.append((char)ch);	   	  	  
	     	stream.close();
     		textField.setText(buffer.toString());
     		if (pathListener != null) pathListener.consume(buffer.toString());     		     	   		   		   	
        event.dropComplete(true);	      	
    	} 
    	catch (Exception ex) {
        ex.printStackTrace();
    		event.dropComplete(false);
    	}       		    
    }	
	}

}
