/*
 * Holds one document open in the workbench with its kind, storage class and
 * readonly/modified/editable flags, and carries out the operations the workbench runs on it:
 * saving, reloading stylesheets, building an HTML info table, showing source text and turning
 * edited text back into DOM changes. The base class keeps a plain DOM node. Two nested subclasses
 * send saving, node deletion, defragmenting and index deferral to a PDOM, and one of them opens
 * its PDOM from a collection only when first asked. applyEdit calls deferIndexUpdate and
 * deleteNode as hooks, so the same editing code serves plain and PDOM-backed documents. Saving
 * clears the modified flag that applyEdit sets.
 */
package com.britelin.gui;

import com.britelin.jaxp.Serializer;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.util.io.ProgressFileOutput;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** DocumentEntry describes a document loaded into the editor with
 * various infos (type, storage, editable, readonly)
 */

public class DocumentEntry {

	/**
	 * Document kinds; describe maps each to a label and shows Unknown for any other value.
	 * TYPE_XSLT makes save and reload recompile the stylesheet and makes applyEdit parse
	 * namespace-aware; TYPE_HTML selects the HTML serializer in save.
	 */
	public static final int TYPE_XML = 1, TYPE_XSLT = 2, TYPE_HTML = 3, TYPE_PDOM = 4, TYPE_PDOM_COLLECTION = 5;
	/**
	 * Storage classes; PdomEntry commits its PDOM only for STORAGE_PERSISTENT and otherwise
	 * serializes to the file named by name.
	 */
	public static final int STORAGE_TRANSIENT = 0, STORAGE_TEMPORARY = 1, STORAGE_PERSISTENT = 2;

	/**
	 * Used as the file path in save and as the display text through toString.
	 */
	String name;
	int type;
	int storage;
	/**
	 * valid starts true; getParent drops a parent whose valid flag has been cleared.
	 */
	boolean readonly, modified, editable, valid = true;
	/**
	 * The document or node shown for this entry; PdomCollectionEntry starts with null and fills it
	 * lazily in getNodeAt.
	 */
	Node node;
	DocumentEntry parent; // entry this one was generated from or null
	
	public DocumentEntry (String name, Node node, int type, int storage) { 
		this.name = name;
		this.node = node;
		this.type = type;
		this.storage = storage;
		// Collection entries are readonly from construction; every other type starts writable.
		readonly = type == TYPE_PDOM_COLLECTION;
		modified = false;
	}

	void setParent (DocumentEntry parent) {
		this.parent = parent;
	}

	DocumentEntry getParent () {
		// Forgets a parent that is no longer valid, so later calls return null without checking
		// again.
		if (parent != null && parent.valid == false) parent = null;
		return parent;
	}

	public Node getNode () {
		return node;
	}
	
	public String getName () {
		return name;
	}
	
	public int getType () {
		return type;
	}
	
	public int getStorage () {
		return storage;
	}
	
	public boolean isEditable () {
		return editable;
	}
	
	public boolean isReadonly () {
		return readonly;
	}
	
	public boolean isModified () {
		return modified;
	}

	public void setEditable (boolean ed) {
		editable = ed;
	}
	
	public void clearModified () {
		modified = false;
	}
	
	public void setModified () {
		modified = true;
	}
	
	/**
	 * The entry exposes exactly one child, its node, whatever idx is passed; getNodeCount and
	 * indexOfNode match that single-child view.
	 */
	public Object getNodeAt (int idx) {
		return node;
	}

	public int getNodeCount () {
		return 1;
	}
	
	public int indexOfNode (Object o) {
		// Index 0 for the entry's own node and -1 for anything else, matching the single child
		// from getNodeAt.
		if (node.equals (o)) return 0;
		return -1;
	}
	
	public void save (WorkbenchFrame mainWindow) throws Exception {
		// Writes to the file path held in name through a stream that counts bytes, so the progress
		// updater can report how much was written.
		ProgressFileOutput wr = new ProgressFileOutput (new File (name));
		Serializer ser;
		ProgressUpdater updater = ProgressUpdater.createWriterUpdater (mainWindow, "Saving: "+getName ()+" ({cmv} written)", wr);
		try {
			// HTML entries use the HTML serializer; all other types, XSLT included, are written as
			// XML. If the settings return no serializer, the write is skipped but the updater
			// still finishes as saved.
			if (type == TYPE_HTML) ser = mainWindow.getSettings ().createHtmlSerializer (wr);
			else ser = mainWindow.getSettings ().createXmlSerializer (wr);
			if (ser != null) {
				ser.write (getNode ());
				ser.close ();
			}
			updater.finish (true, "Saved: "+getName ()+" in {t}, {cmv} written");
		} finally {
			// stop runs even when serializing throws, so the progress display is ended; the
			// exception then propagates and modified stays set.
			updater.stop ();
		}
		// The stylesheet is recompiled only after the file is written, so the compiled version
		// reflects what was just saved.
		if (type == TYPE_XSLT) {
			mainWindow.getDocumentManager ().stylesheets.recompileStylesheet (this);
			mainWindow.logMessage ("Saved and Reloaded Stylesheet: "+getName ());
		} else {
			mainWindow.logMessage ("Saved: "+getName ());
		}
		modified = false;
	}

	// reloads any Stylesheet source
	public void reload (WorkbenchFrame mainWindow) throws Exception {
		// For non-stylesheet types nothing is reloaded, but modified is still cleared.
		if (type == TYPE_XSLT) {
			mainWindow.getDocumentManager ().stylesheets.recompileStylesheet (this);
			mainWindow.logMessage ("Reloaded Stylesheet: "+getName ());
		}
		modified = false;
	}

	// NOOP for XML Documents
	public void defragment () {
	}

	// NOOP for XML Documents
	public void deferIndexUpdate () {
	}

	/**
	 * Appends HTML table rows without closing tags to buf; showInfo wraps them in a table, and
	 * subclasses append PDOM statistics after calling this.
	 */
	public void describe (StringWriter buf) {
		buf.write ("<tr><td>Source<td>"+getName ());
		String typ = "Unknown";
		switch (type) {
			case TYPE_XML:	   typ = "XML Document"; break;
			case TYPE_XSLT:	   typ = "XSLT Stylesheet"; break;
			case TYPE_HTML:	   typ = "HTML Document"; break;
			case TYPE_PDOM:	   typ = "PDOM"; break;
			case TYPE_PDOM_COLLECTION:	typ = "PDOM Collection XML Document"; break;
			
		}
		buf.write ("<tr><td>DocumentType<td>"); buf.write (typ);
		String sto = "Unknown";
		switch (storage) {
			case STORAGE_TRANSIENT:	   sto = "Transient"; break;
			case STORAGE_TEMPORARY:	   sto = "Temporary Persistent"; break;
			case STORAGE_PERSISTENT:   sto = "Persistent"; break;
		}
		buf.write ("<tr><td>DOM<td>"); buf.write (sto);
		buf.write ("<tr><td>Readonly<td>"+isReadonly ());
		buf.write ("<tr><td>Modified<td>"+isModified ());
		buf.write ("<tr><td>Editable<td>"+isEditable ());
	}


	/**
	 * Final so every subclass shares the same wrapper and varies only describe; the result is
	 * displayed as an HTML document.
	 */
	public final void showInfo (WorkbenchFrame mainWindow) {
		StringWriter buf = new StringWriter ();
		buf.write ("<body><table border=1>");
		describe (buf);
		buf.write ("</table></body>");
		mainWindow.getEditor ().displayDocumentLater (this, "Information for "+this, buf.toString (), "HTML");
	}

	public void showSource (WorkbenchFrame mainWindow) {
		showNodeSource (mainWindow, getNode ());
	}

	public void showNodeSource (WorkbenchFrame mainWindow, Node no) {
		// A null node shows nothing.
		if (no == null) return;
		// An entry with an attached stylesheet that is still listed shows its source by applying
		// that stylesheet to the node. It does not serialize the node.
		if (getParent () != null) {
			mainWindow.getDocumentManager ().applyStylesheet (no, new File (parent.name), false, false);
			return;
		}
		StringWriter wr;
		String text = "", desc = "";
		// Documents and elements are serialized with the XML serializer from the settings;
		// attribute, text, CDATA, PI and comment nodes show their raw value; any other node type
		// shows empty text.
		switch (no.getNodeType ()) {
			case Node.DOCUMENT_NODE:
			case Node.ELEMENT_NODE:
				WorkbenchSettings s = mainWindow.getSettings ();
				wr = s.createStringWriter ();
				try {
					Serializer ser = s.createXmlSerializerForWriter (wr, true);
					ser.write (no);
					ser.close ();
					text = wr.toString ();
				} catch (RuntimeException e) {
					text = wr.toString ();
					desc = " [truncated]";
				} catch (Exception e) {
					text = wr.toString ();
					desc = " [truncated]";
				}
				break;
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
				text = no.getNodeValue ();
				break;
		}
		mainWindow.getEditor ().displayDocumentLater (this, "Source for "+this+"("+no.getNodeName ()+")"+desc, text, null);
	}

	public void showEditableSource (WorkbenchFrame mainWindow, TreePath path, Node no) {
		// Attribute nodes have no case in the switch below, so they start an edit with empty text.
		if (path == null || no == null) return;
		String text = "";
		switch (no.getNodeType ()) {
			case Node.DOCUMENT_NODE:
			case Node.ELEMENT_NODE:
				WorkbenchSettings s = mainWindow.getSettings ();
				StringWriter wr = s.createStringWriter ();
				try {
					Serializer ser = s.createXmlSerializerForWriter (wr, false);
					ser.write (no);
					ser.close ();
					text = wr.toString ();
				} catch (RuntimeException e) {
					mainWindow.getEditor ().displayDocumentLater (this, "Source for "+this+"("+no.getNodeName ()+") [TOO BIG TO BE EDITABLE]", wr.toString (), null);
					return;
				} catch (Exception e) {
					mainWindow.getEditor ().displayDocumentLater (this, "Source for "+this+"("+no.getNodeName ()+") [TRUNCATED BY EXCEPTION]", wr.toString (), null);
					return;
				}
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
				text = no.getNodeValue ();
				break;
		}
		mainWindow.getEditor ().beginEdit (this, path, no, text);
	}

	// deletes a pdom node or NOOP for transient doms
	public void deleteNode (Node no) {
	}
	
	// applies the edited text to the given node. Element and document edits are parsed as the content
	// of a wrapper element. The following occurs:
	// TEXT, CDATA, PI and comment changes are applied to the existing node, the node is kept
	// a Document gets all its children replaced by the parsed nodes
	// an Element edited into a single element with the same tag name and namespace is kept, its attributes
	// are added/assigned/removed and its children are replaced
	// ALL Other element changes remove the node and insert the parsed nodes in its place.
	//
	// This method returns the element that was changed in place or the last node inserted
	// (null for text changes) - caller should patch this into the tree.
	public Node applyEdit (WorkbenchFrame mainWindow, Node no, String text) throws Exception {
		// Lets PDOM entries postpone structure index updates while the removals and inserts below
		// run; plain DOM entries do nothing here.
		deferIndexUpdate ();
		Document d;
		try {
			Node newnode = null;
			switch (no.getNodeType ()) {
				case Node.DOCUMENT_NODE:
				case Node.ELEMENT_NODE:
					// Wrapping the text in one element lets it hold several top-level nodes, mixed
					// text, or nothing; for example 'a<b/>c' parses into three children of
					// edited-text.
					StringReader rd = new StringReader ("<edited-text>"+text+"</edited-text>");
					Document doc = null;
					// Stylesheets are parsed namespace-aware so that xsl-prefixed elements keep
					// their namespace URI for the comparison below.
					if (type == TYPE_XSLT) doc = mainWindow.getSettings ().createNamespaceDocumentBuilder().parse (new InputSource (rd));
					else doc = mainWindow.getSettings ().createDocumentBuilder().parse (new InputSource (rd));
					if (no.getNodeType () == Node.DOCUMENT_NODE) {
						Document to = (Document) no;
						// Children are removed from the end, and each one goes to deleteNode so a
						// PDOM can free it.
						while (no.getLastChild () != null) {
							deleteNode (no.removeChild (no.getLastChild ()));
						}
						// newnode ends as the last imported child, or null when the edited text
						// was empty.
						for (Node n = doc.getDocumentElement ().getFirstChild (); n != null; n = n.getNextSibling ()) {
							to.appendChild (newnode = to.importNode (n, true));
						}
					} else {
						d = no.getOwnerDocument ();
						Node par = no.getParentNode ();
						// The next sibling is saved before removal so the parsed nodes can be
						// inserted at the old position.
						Node ns = no.getNextSibling ();
						Node newno = doc.getDocumentElement ().getFirstChild ();
						boolean removeAndInsert = true;
						if (newno != null && no.getNodeType () == Node.ELEMENT_NODE && newno.getNodeType () == Node.ELEMENT_NODE) {
							// try if the tag name matches first - if it does add/assign attributes and replace the children in place
							if (newno.getNextSibling () == null) {
								Element el = (Element) no;
								Element neel = (Element) newno;
								if (el.getTagName ().equals (neel.getTagName ())) {
									String nspace = el.getNamespaceURI ();
									String newspace = neel.getNamespaceURI ();
									// Namespace URIs count as equal when both are null or both are
									// equal strings.
									if (nspace == null ? newspace == null : nspace.equals (newspace)) {
										NamedNodeMap map = el.getAttributes ();
										for (int i = 0; i < map.getLength (); i++) {
											Attr at = (Attr) map.item (i);
											String attname = at.getName ();
											String attlocname = at.getLocalName ();
											String val = at.getValue ();
											String attnspace = at.getNamespaceURI ();
											Attr setit = null;
											if (attnspace != null) {
												setit = neel.getAttributeNodeNS (attnspace, attlocname);
											} else {
												setit = neel.getAttributeNode (attname);
											}
											// An attribute missing from the edited element is
											// removed. The map is fetched again and i is reset to
											// -1 so the loop restarts at 0 over the smaller map;
											// otherwise the attribute that moved into slot i would
											// be skipped.
											if (setit == null) {
												el.removeAttributeNode (at);
												deleteNode (at);
												map = el.getAttributes (); 
												i = -1; // start above
											} else {
												// A value is written only when it differs, so
												// unchanged attributes are not touched.
												if (val.equals (setit.getValue ()) == false) {
													at.setValue (setit.getValue ());
												}
											}
										}
										// The second pass adds attributes that are new in the
										// edited element and updates existing ones; values kept by
										// the first pass compare equal and are left alone.
										map = neel.getAttributes ();
										for (int i = 0; i < map.getLength (); i++) {
											Attr at = (Attr) map.item (i);
											String attname = at.getName ();
											String attlocname = at.getLocalName ();
											String val = at.getValue ();
											String attnspace = at.getNamespaceURI ();
											Attr att = null;
											if (attnspace != null) {
												att = el.getAttributeNodeNS (attnspace, attlocname);
												if (att == null) {
													// The qualified name is passed so the prefix from
													// the edited text is kept.
													el.setAttributeNS (attnspace, attname, val);
												} else {
													if (val.equals (att.getValue ()) == false) att.setValue (val);
												}
											} else {
												att = el.getAttributeNode (attname);
												if (att == null) {
													el.setAttribute (attname, val);
												} else {
													if (val.equals (att.getValue ()) == false) att.setValue (val);
												}
											}
										}
										// Children are replaced wholesale, even when unchanged,
										// removing from the end as in the document case.
										while (el.getLastChild () != null) {
											deleteNode (el.removeChild (el.getLastChild ()));
										}
										for (Node n = neel.getFirstChild (); n != null; n = n.getNextSibling ()) {
											// Nodes are imported into the target document because
											// nodes from the parse document cannot be appended to
											// it directly.
											el.appendChild (d.importNode (n, true));
										}
										newno = null;
										newnode = el;
										removeAndInsert = false; // done with the node
									}
								}
							}
						}
						// Removes the old node and inserts each parsed sibling before the saved
						// next sibling, or appends when the node was last, keeping source order.
						// newnode ends as the last inserted node, or null if the text was empty
						// and the node was only deleted.
						if (removeAndInsert) { 
							deleteNode (par.removeChild (no));
							while (newno != null) {
								newnode = d.importNode (newno, true);
								if (ns != null) par.insertBefore (newnode, ns);
								else par.appendChild (newnode);
								// Walks the siblings in the parse document; importNode makes
								// copies, so that list does not change during the walk.
								newno = newno.getNextSibling ();
							}
						}
					}
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
				case Node.PROCESSING_INSTRUCTION_NODE:
				case Node.COMMENT_NODE:
					// Text-like nodes take the whole edited text as their value, and newnode stays
					// null.
					no.setNodeValue (text);
					break;
			}
			// Reached only if no DOMException occurred; such an exception is printed and rethrown,
			// leaving modified unchanged.
			setModified ();
			ChangeTracker.notifyChanged ();
			return newnode;
		} catch (DOMException e) {
			e.printStackTrace ();
			throw e;
		}
	}

	public String toString () {
		return name;
	}

	/**
	 * Entry backed by a PDOM: node deletion, defragmenting and index deferral go to the PDOM, and
	 * saving commits it when storage is persistent.
	 */
	static class PdomEntry extends DocumentEntry {
		
		PDOM pdom;

		PdomEntry (PDOM pdom, String name, Node node, int type, int storage) {
			super (name, node, type, storage);
			this.pdom = pdom;
		}

		public void defragment () {
			pdom.defragment (true);
		}
		
		public void save (WorkbenchFrame mainWindow) throws Exception {
			if (pdom != null) {
				// Persistent PDOMs are committed in place; other storage serializes the DOM to the
				// file named by name, as a plain entry does.
				if (storage == STORAGE_PERSISTENT) {
					ProgressUpdater updater = ProgressUpdater.createUpdater (mainWindow, "Saving: "+getName ()+"  {et}");
					try {
						pdom.commit ();
						updater.finish (true, "Saved: "+getName ()+" in {t}");
					} finally {
						updater.stop ();
					}
				} else {
					super.save (mainWindow);
				}
			}
			// modified is cleared even when pdom is null and nothing was written.
			modified = false;
		}
		
		public void describe (StringWriter buf) {
			super.describe (buf);
			// Statistics that fail to read are skipped silently, leaving the rows already written.
			try {
				buf.write ("<tr><td>Nodes<td>"+FormatUtil.formatNumber (pdom.getNodeCount ()));
				buf.write ("<tr><td>Allocated Memory<td>"+FormatUtil.formatNumber (pdom.getAllocatedMemory ()));
				buf.write ("<tr><td>Used Memory<td>"+FormatUtil.formatNumber (pdom.getUsedMemory ()));
				buf.write ("<tr><td>PDOM URI<td>"+pdom.getURI ());
			} catch (Exception ignore) {
			}
		}

		// deletes a pdom node or NOOP for transient doms
		public void deleteNode (Node no) {
			if (no == null) return;
			// Null and document nodes are not passed to the PDOM; only other nodes are deleted
			// there.
			if (no.getNodeType () == Node.DOCUMENT_NODE) return;
			pdom.deleteNode (no);
		}

		public void deferIndexUpdate () {
			pdom.deferStructureIndexUpdate ();
		}

	}

	/**
	 * Readonly view of one PDOM in a collection, loaded on first use: node and pdom stay null
	 * until getNodeAt runs.
	 */
	static class PdomCollectionEntry extends DocumentEntry {
		
		PDOM pdom;
		PDOMCollection collection;

		PdomCollectionEntry (PDOMCollection col, String name) {
			super (name, null, DocumentEntry.TYPE_PDOM_COLLECTION, DocumentEntry.STORAGE_PERSISTENT);
			readonly = true;
			collection = col;
		}

		public void defragment () {
			// Loads the PDOM first so that pdom is set before defragmenting.
			getNodeAt (0);
			pdom.defragment (true);
		}
		
		public void save (WorkbenchFrame mainWindow) throws Exception {
			// nothing to do
			modified = false;
		}
		
		/**
		 * idx is ignored. The first call opens the PDOM named by name in the collection and caches
		 * it with its document node.
		 */
		public Object getNodeAt (int idx) {
			if (node == null) {
				pdom = collection.getPDOM (name);
				node = pdom.getDocument ();
			}
			return node;
		}
		
		public void describe (StringWriter buf) {
			super.describe (buf);
			// Loading here makes sure the statistics below read from an opened PDOM.
			if (pdom == null) {
				getNodeAt (0); 
			}
			try {
				buf.write ("<tr><td>Nodes<td>"+FormatUtil.formatNumber (pdom.getNodeCount ()));
				buf.write ("<tr><td>Allocated Memory<td>"+FormatUtil.formatNumber (pdom.getAllocatedMemory ()));
				buf.write ("<tr><td>Used Memory<td>"+FormatUtil.formatNumber (pdom.getUsedMemory ()));
				buf.write ("<tr><td>PDOM URI<td>"+pdom.getURI ());
			} catch (Exception ignore) {
			}
		}
	}

}
