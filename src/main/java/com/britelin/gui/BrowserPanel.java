/*
 * Shows text, XML and HTML in one shared output area, switching a CardLayout between a
 * syntax-highlighting editor, a Swing HTML pane and an IE canvas, or starting an external viewer.
 * beginEdit loads a DOM node's source into the editor, and the document listener marks any change
 * as dirty. Every new display first calls commitTextChanges, which can write the edited text back
 * into the DOM through buildEditedNode and refresh the tree via the ChangeTracker, and which
 * vetoes the new display when it returns true. Visited URLs are kept in a history vector with a
 * current index that drives Back and Forward, and the enabled flag turns the display entry points
 * into no-ops.
 */
package com.britelin.gui;

import com.britelin.gui.editor.SourceEditor;
import com.britelin.gui.editor.TokenMarker;
import com.britelin.gui.editor.XmlTokenMarker;
import com.britelin.util.io.TempFileManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Segment;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.tree.TreePath;

import nothome.mswindows.IECanvas;

import org.w3c.dom.Node;

/** A shared panel to display text, HTML and web sites.
 * HTML is shown in an IE canvas, in the Swing browser (JEditorPane) or in an external browser.
 */
public class BrowserPanel implements DocumentListener, ActionListener, PopupMenuListener 
{
	
	/**
	 * Owning frame; it supplies the shared editor, panes, settings, document manager and dialogs.
	 */
	WorkbenchFrame mainFrame;
	SourceEditor editor;
	JEditorPane htmlPane;
	/**
	 * Visited URL strings. A new page truncates the forward entries with setSize(++historyIndex)
	 * and then appends. Example: with [a,b,c] and index 0, following link d gives setSize(1) =
	 * [a], then [a,d] with index 1.
	 */
	java.util.Vector history = new java.util.Vector();
	/**
	 * Index of the current history entry; -1 while the history is empty.
	 */
	int historyIndex = -1;
	/**
	 * True while the pointer is over a link, so the back/forward popup is suppressed there.
	 */
	boolean hoveringLink;
			
	IECanvas ieCanvas;	
	JPanel cardPanel;			
	/**
	 * One temporary HTML file, created lazily and reused for every HTML string that must be shown
	 * from a file; it is deleted on exit.
	 */
	File tempFile;	
  /**
   * The document being edited, the edited node, its tree path and its original text; editSource is
   * also what Undo restores and what reformat redisplays.
   */
  DocumentEntry document;  
	Node editNode;	
	TreePath editPath;  
	Object    editSource;	
	String title;  
	String ieUrl;
	/**
	 * Collects every item made by createMenuItem so that updateUi can refresh their look.
	 */
	Vector components = new Vector();	
	/**
	 * Set by insertUpdate/removeUpdate on any editor change, including changes made by setText, so
	 * the display methods clear it again after loading text.
	 */
	boolean dirty;
	/**
	 * Whether the editor text was made editable; cut and paste are only offered when it is.
	 */
	boolean formatted;
	boolean busy;	
	boolean ieActive;
	boolean resetPending;
	boolean enabled = true;
	
	/**
	 * Field initializers run in textual order, so components (declared above) already exists when
	 * createMenuItem adds these items to it.
	 */
	final JMenuItem cutItem    	    = createMenuItem("Cut", "Cuts selected text ");
	final JMenuItem copyItem  			= createMenuItem("Copy", "Copies selected text");
	final JMenuItem pasteItem				= createMenuItem("Paste", "Paste Clipboard text");
	final JMenuItem selectAllItem 	= createMenuItem("Select All", "Selects whole text");
	final JMenuItem undoItem			  = createMenuItem("Undo", "Undo Changes");
	final JMenuItem updateItem   	  = createMenuItem("Update", "Save Changes Back");
	final JMenuItem backItem     	  = createMenuItem("Back", "Goto Previous URL");
	final JMenuItem forwardItem  	  = createMenuItem("Forward", "Goto Next URL");
			
	/**
	 * True when the java.vendor property contains "ibm"; link activation then resets the Swing
	 * pane before loading. Any exception, such as a missing property, leaves it false.
	 */
	static boolean isIbmJvm = false;
  static {
  	try {
  		isIbmJvm = System.getProperty("java.vendor").toLowerCase().indexOf("ibm") >= 0; 
  	} 
  	catch (Exception ex) {      			
  	}  	
  } 
  
	/**
	 * Each item reports to this panel, and actionPerformed tells them apart by identity.
	 */
	JMenuItem createMenuItem(String name, String toolTip) {
		JMenuItem item = new JMenuItem(name);
		if (toolTip != null) item.setToolTipText(toolTip);
		item.addActionListener(this);
		components.addElement(item);
		return item;
	}

	/**
	 * Runs from the constructor and again whenever htmlPane is replaced by the log pane, so that
	 * the current pane always has the popup and link handling.
	 */
	final void installListeners() {
		htmlPane.addMouseListener(new java.awt.event.MouseAdapter() {
		  	public void mousePressed(java.awt.event.MouseEvent event) {
		  		showPopup(event);  
		  	}
		  	public void mouseReleased(java.awt.event.MouseEvent event) {
		  		showPopup(event);  
		  	}
		  	// The popup holds only the history moves that are possible and is not shown when
		  	// neither is; for example, with one entry at index 0, neither is possible.
		  	private void showPopup(java.awt.event.MouseEvent event) {
		  		if (!hoveringLink && event.isPopupTrigger()) {
		  			JPopupMenu menu = new JPopupMenu();	
		  			backItem.setSelected(false);
		  			forwardItem.setSelected(false);
		  			boolean showMenu = false;
					  if (historyIndex > 0)  {			
					  	showMenu = true; 
						  menu.add(backItem);		  	
					  }
					  	if (historyIndex < history.size() - 1) {
					  	showMenu = true; 
						  menu.add(forwardItem);
					  }	
					  if (showMenu) menu.show(event.getComponent(), event.getX(), event.getY());		
		       }
		  	}				  		
		});

		htmlPane.addHyperlinkListener ( new javax.swing.event.HyperlinkListener () {
			public void hyperlinkUpdate (javax.swing.event.HyperlinkEvent event) { 
				// Recomputed on every event: ENTERED sets it, while EXITED and ACTIVATED clear it.
				hoveringLink = event.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ENTERED;
				if (event.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
					JEditorPane source = (JEditorPane)event.getSource();
					// Frame links are handled by the HTML document so that only the target frame
					// changes; they are not recorded in the history.
					if (event instanceof HTMLFrameHyperlinkEvent) {
						HTMLFrameHyperlinkEvent frameEvent = (HTMLFrameHyperlinkEvent)event;
						((javax.swing.text.html.HTMLDocument)source.getDocument()).processHTMLFrameHyperlinkEvent(frameEvent);
					}
					else {
						try { 
							if (isIbmJvm) resetBrowser();
							source.setPage(event.getURL());
							// The history is changed only after setPage succeeds; a failed load
							// leaves it as it was.
							history.setSize(++historyIndex);
							history.addElement(event.getURL().toString());
						}
						catch (Throwable ex) {
							mainFrame.logException("Loading URL failed: " + event.getURL(), ex);
						}				
					}
				}	
			}
		});				
	}
  
	/** Creates the panel and its popup menu. */ 
	public BrowserPanel(WorkbenchFrame mainFrame) {
		// The editor, output pane, IE canvas and card panel all come from the query panel and are
		// shared with it.
		this.mainFrame = mainFrame;
		editor = mainFrame.queryPanel.syntaxPane;				
		JPopupMenu menu = new JPopupMenu();	 
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.addSeparator();
		menu.add(selectAllItem);					
		menu.addSeparator();
		menu.add(updateItem);		
		// Ctrl+U writes the edited text back into the DOM only; Ctrl+S also saves the document,
		// even when only the document itself is modified.
		editor.getInputHandler().addKeyBinding("C+u", new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (dirty) save(false);
			}
		});
		editor.getInputHandler().addKeyBinding("C+s", new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (dirty || (document != null && document.isModified())) save(true);
			}
		});	
		updateItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
		menu.add(undoItem);		
		menu.addPopupMenuListener(this);
		editor.setPopupMenu(menu);
		// Any edit to the editor text marks this panel dirty.
		editor.getDocument().addDocumentListener(this);
		htmlPane = mainFrame.queryPanel.getOutputPane();		
		installListeners();
		ieCanvas = mainFrame.queryPanel.ieCanvas;
		cardPanel = mainFrame.queryPanel.getOutputCards();												
	}
			
	void updateUi() {
		for (int i = 0; i < components.size(); i++) 
		  javax.swing.SwingUtilities.updateComponentTreeUI((Component)components.elementAt(i));				
	}

	/**
	 * Returns true when the caller must drop its new display: either the DOM was updated and the
	 * replacement node selected, or the update failed and the user chose to keep the text. It
	 * returns false when nothing is dirty, the user declines, path is null, the path lies outside
	 * the edited node, or the failed edit is discarded.
	 */
	final boolean commitTextChanges(TreePath path) {
		if (!dirty) return false;
		// Cleared before asking, so declining the update discards the edit.
		dirty = false;				
		if (mainFrame.getSettings().isAutoUpdateDom() ||
			  mainFrame.showConfirmDialog("Update DOM", "Update DOM from modified text?")) {							  				
			ChangeTracker tracker = mainFrame.getDocumentManager();
			try { 				   			   			   					 	 					   			 	 					
				final Node node = buildEditedNode();						 						
				tracker.updating = true;				
				TreePath selParentPath = null;
				// For the document root the edited path itself is refreshed; otherwise its parent,
				// because the node is replaced among its siblings.
				if (editPath.getLastPathComponent() == document || editNode.getNodeType() == Node.DOCUMENT_NODE)
					selParentPath = editPath;
				else 								
		   		selParentPath = editPath.getParentPath();					 
		    tracker.treeModel.fireStructureChanged(selParentPath);
				if (path == null) {
					tracker.updating = false;
					return false;
				}				
				Object editedChild = editPath.getLastPathComponent();
				// Walks up from the requested path to see whether it passes through the edited
				// node.
				TreePath parentPath = path;				
				while (parentPath != null && !editedChild.equals(parentPath.getLastPathComponent()))
					parentPath = parentPath.getParentPath();				
				// The requested selection lies outside the edited subtree, so it is selected as
				// asked.
				if (parentPath == null) {
					tracker.selectPath(path);
				  tracker.updating = false;
				  return false;
				}				
				tracker.updating = false;
				// When applyEdit gives no node, the selection stays on the parent path.
				if (node != null) {
					Object newChild = tracker.treeModel.wrapNode(node);
					selParentPath = selParentPath.pathByAddingChild(newChild);				  
			  } 
			  tracker.selectPath(selParentPath);		
			  return true;
			}
			catch (Exception ex) { 					
				if (!mainFrame.showConfirmDialog("DOM Update Failed", "Updating DOM Failed: " + ErrorMessages.describe(ex)+",\n Discard Changes?")) {
					tracker.updating = true;
					tracker.selectPath(editPath);									
			  	tracker.updating = false;
			  	dirty = true;
			  	return true;
				}
				return false;
			}
		}
		return false;
	}
	
	final synchronized void beginEdit(DocumentEntry document, TreePath editPath, Node editNode, String editSource) {
		if (!enabled) return;
		
		// A pending edit that is kept or committed cancels this new edit, leaving the previous one
		// in place.
		if (commitTextChanges(editPath)) return;
		editor.setEditable(true);	
		this.document = document;
		this.editPath = editPath;
		this.editNode = editNode;
		this.editSource = editSource;
		mainFrame.queryPanel.setOutputTitle("Editing " + document.getName() + " (" + editNode.getNodeName() + ")");
		// Any output mode other than PLAIN gets XML highlighting.
		showSyntaxText(editSource, mainFrame.getOutputMode() != "PLAIN", true);
		// Clears the dirty flag that setText just set through the document listener.
		dirty = false; 		 
	}
	
	/**
	 * A File is read as UTF-8, and a read error gives an empty string; any other object is shown
	 * through toString.
	 */
	final String readText(Object text) {
		if (text instanceof File) {
			try {				
				text = com.britelin.util.io.TextFiles.readString(new java.io.FileInputStream(((File)text).getAbsolutePath()), "UTF8");					
			} 
			catch(java.io.IOException ex) { 
				mainFrame.logException("Getting text failed", ex);		
				text = ""; // clear for error-case
			}					
		}		
		return text.toString(); 
	}
	
	/**
	 * The editor is locked while the text is replaced and then made editable only when formatted
	 * is true; that value is also stored for cut and paste.
	 */
	final void showSyntaxText(String text, boolean xml, boolean formatted) {
		if (!enabled) return;
		
	  resetBrowser();
		editor.setText(""); // reset early to avoid display bugs
		SourceEditor view = null;      				
		TokenMarker marker;		
		if (xml)
			marker = new XmlTokenMarker();
		else {
			// The plain marker makes each whole line a single token of type 0, so no highlighting
			// appears.
			marker = new TokenMarker() {
					public byte markTokens(byte type, Segment line, int lineIndex) {					
						addToken(line.count, (byte)0);
						return (byte)0;
					}
			};
		}				
  	editor.setTokenMarker(marker); 
  	ieActive = false;
  	busy = true;
  	editor.setEditable(false);
		editor.setText(text);			
		editor.setCaretPosition(0);
		editor.setEditable(this.formatted = formatted);					
		((CardLayout)cardPanel.getLayout()).show(cardPanel, "syntax_formatted"); 		
	}
	
	final void showBlank() {
		if (!enabled) return;
		// Deferred like any display, and still subject to the commit check.
		displayDocumentLater(null, " ", "", null);
	}
	
	final void reformat(String format) {		
		// Redisplays the last document, title and source with another format.
		displayDocumentLater(document, title, editSource, format);
	}
	
	String currentUrl;
	final synchronized void browseSelectedUrl() {
		if (!enabled) return;
		// Nothing happens when no URL is selected in the settings.
		if ((currentUrl = mainFrame.getSettings().getSelectedUrl()) == null) return; 
		browse(currentUrl);
	}
	
	/** Loads URL and formats the output or calls an external viewer */
	final synchronized void browse(final String url) {
		if (!enabled) return;
						
		// A pending edit is committed first; if the user keeps the text, browsing is dropped.
		if (commitTextChanges(mainFrame.getDocumentManager().tree.getSelectionPath())) return;		
		formatted = false;
		mainFrame.queryPanel.setOutputTitle("Browsing...");
		this.title = "Browsing...";			
		this.editSource = "";
		this.document = null;
		ieActive = false;		
		editor.setText("");
		dirty = false;
		busy = false;
				
		// EXTERN runs the configured viewer, SWING uses the HTML pane, and any other value uses
		// the IE canvas when one exists.
		String type = mainFrame.getSettings().getPreviewEngine();
		if ("EXTERN".equals(type)) {
			String engine = mainFrame.getSettings().getHtmlViewerCommand();
			// A "%f" in the command is replaced by the URL; without one, the URL is appended as the
			// last argument.
			String[] command = com.britelin.util.TextUtils.commandArguments(engine, url);
			try { 
				Runtime.getRuntime().exec(command);
				Thread.sleep(300); // wait for the external window to appear
				mainFrame.toFront();
			}
			catch (Exception ex) {
				mainFrame.logException("Running External Browser Failed: ", ex);
			}	
			return; // do nothing more
		}	
		// The Swing pane is also the fallback when there is no IE canvas.
		if ("SWING".equals(type) || ieCanvas == null) {			
			((CardLayout)cardPanel.getLayout()).show(cardPanel, "html_formatted");
		  if (ieCanvas != null) ieCanvas.setVisible(false);
		  SwingUtilities.invokeLater(new Runnable() {
		 	  public void run() {         	 
		 	   	try {		 	    		 	          
		 	     	htmlPane.setPage(url);
		 	     	// Appends only when the URL differs from the current entry. Back and Forward
		 	     	// move historyIndex before calling browse, so history.elementAt(historyIndex)
		 	     	// already equals the URL and nothing is added. The range checks guard
		 	     	// elementAt.
		 	     	if (historyIndex < 0 || historyIndex >= history.size() || !url.equals(history.elementAt(historyIndex))) {
		 	     		history.setSize(++historyIndex);
		 	     		history.addElement(url);
		 	     	}
		 	   	}	
		 	   	catch (IOException ex) {			
		 	     	mainFrame.logException("Error loading URL: " + url, ex);
		 	     	// After a failed load, neither the history nor the caret is changed.
		 	     	return;
		  	}
		  	htmlPane.setCaretPosition(0);    	
		  }
		});
		}
		else {
			// The Swing pane is reset before the canvas takes over; the URL is set later on the
			// event thread, and ieUrl records it.
			resetBrowser();
			ieActive = true;		
		 	ieCanvas.setVisible(true);
			((CardLayout)cardPanel.getLayout()).show(cardPanel, "ie_formatted");
		 	SwingUtilities.invokeLater(new Runnable() {
         	public void run() {         	
         		currentUrl = url;
         		ieCanvas.setURL(url);
         		ieUrl = url;
         	}
         });			
		}
	}	
	
  /**
   * Puts the welcome.txt resource into the HTML pane as plain text. A NullPointerException here
   * replaces htmlPane with the log pane and reinstalls the listeners.
   */
  final void resetBrowser() {
	  try {    
	  	// A plain text pane loads the empty page at once; an HTML pane would load it in the
	  	// background, after the next page, and that page would not be shown.
	  	htmlPane.setContentType("text/plain");
	  	htmlPane.setPage(this.getClass().getResource("welcome.txt"));			    
	  }
	  catch (NullPointerException ex) {
	  	htmlPane = mainFrame.getLogPane();				
			installListeners();
	  }			
	  catch (Exception ex) {
	    System.err.println("ERROR resetting Swing Browser:");
	    ex.printStackTrace();
	  }	  	
	}
			
	/**
	 * enabled is checked when this is called, not when the deferred displayDocument runs.
	 */
	final void displayDocumentLater(final DocumentEntry src, final String title, final Object text, final String formatWanted) { 
		if (!enabled) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				displayDocument(src, title, text, formatWanted);
       }
		});
	}

	/** Formats a Document using the configured output mode; if that is "AUTO" or not set, the given format is used.
	 *  If neither gives a format, XML is used unless Document is an HTML.
	 *  Known Formats are "XML", "HTML", "PLAIN" or "AUTO".
	 */
	final void displayDocument(DocumentEntry document, String title, Object editSource, String format) {			
		// An edit that is kept or committed cancels this display.
		if (commitTextChanges(mainFrame.getDocumentManager().tree.getSelectionPath())) return;
		formatted = false;
	  mainFrame.queryPanel.setOutputTitle(title);		  
	  this.title = title;
	  this.editSource = editSource; // for syntax and external views
	  this.document = document; // for swing or IE
	  ieActive = false;
	  String mode = mainFrame.getOutputMode();
	  // Output mode "AUTO" with format null and an HTML document gives "HTML"; the same with
	  // no document gives "XML". A mode other than XML, PLAIN or HTML only changes the title and
	  // fields.
	  if (mode == "AUTO" || mode == null) {
	  	mode = format;
	  	if (mode == "AUTO" || mode == null) {
		  	mode = "XML";
		  	if (document != null && document.getType() == DocumentEntry.TYPE_HTML) mode = "HTML";
	  	}
	  }
		// XML and PLAIN go to the syntax editor read-only, because formatted is false.
		if (mode == "XML" || mode == "PLAIN") { 
			showSyntaxText(readText(editSource), mode == "XML", false);
			dirty = false;			
	  }
	  else if (mode == "HTML") {
	  	
	  	editor.setText("");
			dirty = false;
			busy = false;
					
			String engine = mainFrame.getSettings().getPreviewEngine();
			// An external viewer gets the file path directly, or the temp file after the string
			// source has been written into it; editSource must then be a String.
			if ("EXTERN".equals(engine)) {
				 String externalFile;
	  		 if (editSource instanceof File) externalFile = ((File)editSource).getAbsolutePath();
	  		 else {
		  		 try {	    		 	     		
		       	 if (tempFile == null) {	       			
		    			tempFile = TempFileManager.createTempFile("inyte", ".html");	    			
		          tempFile.deleteOnExit();
		       	 }			       			       
		       	 FileWriter writer = new FileWriter(tempFile.getAbsolutePath());	    			 	    			  
		       	 writer.write((String)editSource);			        
		       	 writer.close();	    		
			     }
			     catch (IOException ex) {
			    	 mainFrame.logException("Writing temporary HTML file failed", ex);
			     }			     			 					 
		       externalFile = tempFile.getAbsolutePath();
	       }
				 String engineCmd = mainFrame.getSettings().getHtmlViewerCommand();
				 String[] command = com.britelin.util.TextUtils.commandArguments(engineCmd, externalFile);
	  	   try { 
		    	 Runtime.getRuntime().exec(command);
	    		 Thread.sleep(300); // wait for the external window to appear
	    		 mainFrame.toFront();
		     }
		     catch (Exception ex) {
		    	 mainFrame.logException("Running External Browser Failed: ", ex);	    	 
		     }
	  	   return; // do nothing more
			} 
	    // The Swing pane loads from a file; string sources are written to the temp file, which
	    // then becomes editSource, so a later reformat reads it back as a File.
	    if ("SWING".equals(engine) || ieCanvas == null) { 
		    resetBrowser();			
		    File file = null;
		    if (editSource instanceof File) file = (File)editSource;
		    else {
		    	try {	    		 	     		
		        if (tempFile == null) {	       			
		    			   tempFile = TempFileManager.createTempFile("inyte", ".html");	    			
		           tempFile.deleteOnExit();
		        }			       			       
		        FileWriter writer = new FileWriter(tempFile.getAbsolutePath());	    			 	    			  
		        writer.write((String)editSource);			        
		        writer.close();	    		
			    }
			    catch (IOException ex) {
			    	 mainFrame.logException("Writing temporary HTML file failed", ex);		    		
			    }		
			    this.editSource = file = tempFile;  	
        }
		    if (ieCanvas != null) ieCanvas.setVisible(false);	
		    try {
		    	htmlPane.setPage(file.toURL());	  
		    }
			  catch (NullPointerException ex) {
			  	htmlPane = mainFrame.getLogPane();				
					installListeners();
					try {
						htmlPane.setPage(file.toURL());
					}
					catch (Exception exx) {
						exx.printStackTrace();
					}
			  }		
        catch (Exception ex) {
	    	  ex.printStackTrace();	    	    
        }
				
		    ((CardLayout)cardPanel.getLayout()).show(cardPanel, "html_formatted");
		   	htmlPane.setCaretPosition(0);
	   }
	   else { 			    					
		   	// The IE path writes string sources to the temp file the same way before pointing the
		   	// canvas at the file path.
		   	resetBrowser();
		   	File file = null;
	  		if (editSource instanceof File) file = (File)editSource;
	  		else {
		  		try {	    		 	     		
		       	if (tempFile == null) {	       			
		    			tempFile = TempFileManager.createTempFile("inyte", ".html");	    			
		          tempFile.deleteOnExit();
		       	}			       			       
		       	FileWriter writer = new FileWriter(tempFile.getAbsolutePath());	    			 	    			  
		       	writer.write((String)editSource);			        
		       	writer.close();	    		
			    }
			    catch (IOException ex) {
			    	mainFrame.logException("Writing temporary HTML file failed", ex);		    		
			    }		
			    this.editSource = file = tempFile;  						    		
        }      	        
		    ieActive = true;
		    ieCanvas.setVisible(true);
			  ((CardLayout)cardPanel.getLayout()).show(cardPanel, "ie_formatted");
			  final String fn = file.getAbsolutePath();
			  // Runs on the event thread after the card switch.
			  SwingUtilities.invokeLater(new Runnable() {
          public void run() {         	
          	if (!fn.equals(ieUrl)) { // a file already shown is reloaded instead
          	 	ieCanvas.setURL(fn);
          		ieUrl = fn;
          	}
          	else ieCanvas.reload();
          }
		    });
		   
	  }
	  }
	}

	boolean isFormatted() {
		return formatted;
	}
  
	boolean isDirty() {
		return dirty;
	}
	
	boolean isIeActive() {
		return ieActive;
	}
	
	boolean isBusy() {
		return busy;
	}	
		
	public void changedUpdate(DocumentEvent event) {	  
	}
	
	/**
	 * Every insertion marks the text dirty; attribute-only changes in changedUpdate are ignored.
	 */
	public void insertUpdate(DocumentEvent event) { 		
		dirty = true;		
	}
	
	public void removeUpdate(DocumentEvent event) { 		
		dirty = true;
	}
	
	public void popupMenuCanceled(PopupMenuEvent event) {	  		
	}
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) { 		
	}
	
	/**
	 * Item states are recomputed each time the popup opens, from the selection, the clipboard and
	 * the dirty flag.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {	
		cutItem.setEnabled(canCut());
		copyItem.setEnabled(canCopy());
		pasteItem.setEnabled(canPaste());		 
		undoItem.setEnabled(dirty);
		updateItem.setEnabled(dirty);
	}
	
	/**
	 * Undo restores the whole original editSource text and clears dirty, rather than undoing one
	 * step at a time. Back and Forward move the index before browsing, and they are only offered
	 * when that stays in range.
	 */
	public void actionPerformed(ActionEvent event) {			
		Object source = event.getSource();					
		if (source == cutItem) 							editor.cut();
		else if (source == copyItem) 				editor.copy();
		else if (source == pasteItem) 			editor.paste();		 
		else if (source == selectAllItem) 	editor.selectAll();
		else if (source == undoItem) {			editor.setText(editSource.toString());		 					
			editor.setCaretPosition(0);
		  dirty = false;
		}						
		else if (source == updateItem) 			save(false);
		else if (source == backItem)        browse((String)history.elementAt(--historyIndex)); 
		else if (source == forwardItem) 		browse((String)history.elementAt(++historyIndex));					
	}  
	
  /** Writes the edited text back into the DOM and optionally saves the document */
  final void save(boolean pushToDisk) {		      
  	// The wait cursor is shown for the whole save, and the finally block restores the previous
  	// cursor.
  	Cursor cursor = mainFrame.getCursor();
  	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));    	  	
		try {
			// The caret position is restored after the tree refresh; if the position is no longer
			// valid, the failure is ignored.
			int caretOffset = editor.getCaretPosition();
			// The DOM is rebuilt only for dirty text, while pushToDisk still saves a clean
			// document.
			if (dirty) {
				Node node = buildEditedNode();
				dirty = false;
	      ChangeTracker tracker = mainFrame.getDocumentManager();
	      // For a non-root node the parent is refreshed and the replacement node selected; for the
	      // root or a document node, the edited path is refreshed and reselected.
	      if (editPath.getLastPathComponent() != document && editNode.getNodeType() != Node.DOCUMENT_NODE) {			      	
	      	TreePath parentPath = editPath.getParentPath();
	      	tracker.treeModel.fireStructureChanged(parentPath); 
	        if (node != null) {	        
			      Object newChild = tracker.treeModel.wrapNode(node);
			      parentPath = parentPath.pathByAddingChild(newChild);  
			      tracker.selectPath(parentPath);
	        }	        
	      }	
	      else {
	      	tracker.treeModel.fireStructureChanged(editPath);
	      	tracker.selectPath(editPath);
	      }  	   	      
			}
			if (pushToDisk) {
			try {
      	 document.save(mainFrame); // save the document itself
       } 
			 catch (Exception ex) {
				 dirty = true;
				 mainFrame.showInfoDialog("Saving " + document + " failed", "Error: " + ErrorMessages.describe(ex));
				}
      }			
			try { editor.setCaretPosition(caretOffset); } catch (Exception ex) {}
			dirty = false;		
		}
		catch (org.xml.sax.SAXParseException ex) {
			dirty = true;
			mainFrame.showInfoDialog("DOM Update Failed", ErrorMessages.describe(ex));			
			int lineNr = ex.getLineNumber();
			int lineIndent = ex.getColumnNumber();			
			if (lineNr == 1) lineIndent -= "<edited-text>".length(); 
			if (lineNr > 0) {
				editor.setCaretPosition(editor.getLineStartOffset(lineNr-1) + lineIndent - 1);
				editor.scrollToCaret();
			}
			return;
		}
		catch (Exception ex) { 
			dirty = true;
			mainFrame.showInfoDialog("DOM Update Failed", "Error: " + ErrorMessages.describe(ex));			
			return; 
		}
		finally {
			mainFrame.setCursor(cursor);
		}
  }
		
  /**
   * Applies the editor text to editNode through the document, showing elapsed-time progress; the
   * updater stops even when applyEdit throws.
   */
  final Node buildEditedNode() throws Exception {
	  ProgressUpdater updater = ProgressUpdater.createUpdater(mainFrame, "Updating DOM, elapsed time: {et}");				
	  try {
		  return document.applyEdit(mainFrame, editNode, editor.getText());
		}
		finally {
			updater.stop();	  	
		}
  }

	/**
	 * Cutting needs an editable text and a non-empty selection; copying needs only the selection.
	 */
	boolean canCut() {
		return isFormatted() && editor.getSelectionStart() != editor.getSelectionEnd();
	}
	 
	boolean canCopy() {
		return editor.getSelectionStart() != editor.getSelectionEnd();
	}
	 
	/**
	 * Pasting needs string content on the system clipboard and an editable text.
	 */
	boolean canPaste() {
		Transferable contents = editor.getToolkit().getSystemClipboard().getContents(this);
		if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
	    	return isFormatted();	 
		return false;
	}
	
	boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * While disabled, the display and browse entry points return at once.
	 */
	void setEnabled(boolean enable) {
		enabled = enable;
	}

}
