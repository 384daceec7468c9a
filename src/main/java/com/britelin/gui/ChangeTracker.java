/*
 * Keeps the Swing source tree whose five root lists hold open documents, stylesheets, PDOM
 * collections, query results and stylesheet results, and reacts to it: a selection shows a node, a
 * source, a result or a new page of a long list, and a right click builds a context menu for the
 * row. Work that may be slow, such as queries, saves, stylesheet runs and defragmenting, goes to
 * WorkerThread, while each change to the tree model is routed through onEventThread. The updating
 * flag is shared by structureChanged, movePage and onSelectionChanged, so selection events caused
 * by the program's own tree changes are ignored. The static trackers list lets notifyChanged
 * repaint the tree of every frame.
 */
package com.britelin.gui;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionListener;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The document manager: keeps the source tree (documents, stylesheets, PDOM collections and the
 * results of queries and stylesheet runs), shows what is selected in it, runs queries and builds
 * the tree's context menu. Tree changes run on the event thread; the callers may be workers.
 */
public class ChangeTracker {

	/** Every tracker, so notifyChanged can repaint each frame's tree. */
	static final Vector trackers = new Vector();

	final WorkbenchFrame wb;
	final JTree tree;
	final DomTreeModel treeModel = new DomTreeModel();
	final ResultNode.DocumentList documents = new ResultNode.DocumentList();
	final ResultNode.Stylesheets stylesheets = new ResultNode.Stylesheets();
	final ResultNode.PdomCollections collections = new ResultNode.PdomCollections();
	final ResultNode.QueryResults queryResults = new ResultNode.QueryResults();
	final ResultNode.StylesheetResults stylesheetResults = new ResultNode.StylesheetResults();
	/** Set while the tree selection is changed by the program; onSelectionChanged then does nothing. */
	boolean updating;

	/**
	 * Turns index-building progress into a workbench progress line, with documentsDone as the
	 * value in the range 0 to documentsTotal.
	 */
	final PDOMCollectionListener collectionListener = new PDOMCollectionListener() {
		public void indexProgress(String indexName, int documentsDone, int documentsTotal) {
			wb.logProgress("Creating index '" + indexName + "': " + documentsDone + " of " + documentsTotal + " documents",
				documentsDone, 0, documentsTotal);
		}
	};

	/** A step of a context menu action; failures are logged. */
	interface Action {
		/**
		 * May throw; item catches any exception and logs it under the menu item's text.
		 */
		void run() throws Exception;
	}

	/**
	 * Adds the five root lists to the model, then installs the model in the query panel's source
	 * tree and registers this tracker in trackers.
	 */
	public ChangeTracker(WorkbenchFrame wb) {
		this.wb = wb;
		treeModel.addRoot(documents);
		treeModel.addRoot(stylesheets);
		treeModel.addRoot(collections);
		treeModel.addRoot(queryResults);
		treeModel.addRoot(stylesheetResults);
		tree = wb.queryPanel.getSourceTree();
		tree.setModel(treeModel);
		trackers.addElement(this);
	}

	/**
	 * On the event thread r runs at once, so the change is done when the call returns; from any
	 * other thread it is queued for later.
	 */
	static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/** Reports that the children below path changed and keeps the rows that were expanded open. */
	void structureChanged(final TreePath path) {
		onEventThread(new Runnable() {
			public void run() {
				// Read before the event is fired, because a structure change drops the tree's
				// expanded state below path.
				Enumeration expanded = tree.getExpandedDescendants(path);
				// The previous value is saved and later restored, not reset to false, so a caller
				// that had already set updating keeps it set.
				boolean wasUpdating = updating;
				updating = true;
				treeModel.fireStructureChanged(path);
				while (expanded != null && expanded.hasMoreElements()) {
					TreePath row = (TreePath) expanded.nextElement();
					// Rows whose object has been removed from its list are not expanded again.
					if (isListed(row)) tree.expandPath(row);
				}
				tree.expandPath(path);
				updating = wasUpdating;
			}
		});
	}

	/** Whether no node of the path was removed from the result node above it. */
	static boolean isListed(TreePath path) {
		// Walks from the last component up to the root; only parents that are ResultNodes are
		// checked, so a query result removed from queryResults gives indexOfChild -1 and the path
		// is not listed.
		for (; path.getParentPath() != null; path = path.getParentPath()) {
			Object parent = path.getParentPath().getLastPathComponent();
			if (parent instanceof ResultNode && ((ResultNode) parent).indexOfChild(path.getLastPathComponent()) < 0) return false;
		}
		return true;
	}

	/**
	 * Every path starts with the model object itself as the tree's root.
	 */
	TreePath rootPath(ResultNode root) {
		return new TreePath(new Object[] { treeModel, root });
	}

	// ------------------------------------------------------------ adding

	void addEntry(final DocumentEntry entry) {
		entry.setEditable(!entry.isReadonly());
		onEventThread(new Runnable() {
			public void run() {
				documents.addDocument(entry);
				structureChanged(rootPath(documents));
			}
		});
	}

	/** Parses and compiles an XSLT stylesheet and lists it under Stylesheets. */
	void addFile(File file, boolean update) {
		try {
			String name = file.getAbsolutePath();
			// Parsed with the settings' namespace-aware builder and kept as a transient XSLT
			// entry.
			DocumentEntry entry = new DocumentEntry(name, wb.getSettings().createNamespaceDocumentBuilder().parse(file),
				DocumentEntry.TYPE_XSLT, DocumentEntry.STORAGE_TRANSIENT);
			entry.setEditable(true);
			stylesheets.compileStylesheet(entry, update);
			structureChanged(rootPath(stylesheets));
			wb.logMessage("Added Stylesheet: " + name);
		} catch (Exception ex) {
			wb.logException("Adding Stylesheet " + file + " failed", ex);
		}
	}

	/** Opens a directory of a PDOM store as a collection and a file as a persistent PDOM. */
	void addPdomStoreFile(File file) {
		try {
			if (file.isDirectory()) {
				PDOMCollection collection = wb.getSettings().openPdomCollection(file);
				// A null collection adds nothing and logs nothing.
				if (collection != null) addCollection(collection);
			} else {
				// The entry is named by the file's absolute path and marked as persistent storage.
				PDOM pdom = wb.getSettings().getPdomFactory().open(file);
				addEntry(new DocumentEntry.PdomEntry(pdom, file.getAbsolutePath(), pdom.getDocument(),
					DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_PERSISTENT));
			}
		} catch (Exception ex) {
			wb.logException("Opening " + file + " failed", ex);
		}
	}

	void addCollection(final PDOMCollection collection) {
		onEventThread(new Runnable() {
			public void run() {
				collections.addCollection(collection);
				structureChanged(rootPath(collections));
			}
		});
		// Logged at once, so from a worker the message can appear before the row does.
		wb.logMessage("Opened PDOM Collection: " + collection.getCollectionDir());
	}

	void addResult(final ResultFile result) {
		onEventThread(new Runnable() {
			public void run() {
				stylesheetResults.addResult(result);
				structureChanged(rootPath(stylesheetResults));
			}
		});
	}

	/** Rebuilds the rows, for example after a look and feel change, keeping expanded rows open. */
	void refresh() {
		structureChanged(new TreePath(treeModel));
	}

	// ------------------------------------------------------------ state

	DocumentEntry getCurrentEntry() {
		// The deepest DocumentEntry on the selection path, so a selected node inside a document
		// yields its entry; null when nothing is selected.
		return (DocumentEntry) nearest(tree.getSelectionPath(), DocumentEntry.class);
	}

	boolean hasCurrentEntry() {
		return getCurrentEntry() != null;
	}

	boolean hasChanges() {
		DocumentEntry entry = getCurrentEntry();
		return entry != null && entry.isModified();
	}

	/** Closes the PDOMs of the documents and collections and releases the collection locks. */
	void closeAll() {
		// Documents are closed first, then each collection together with its document entries.
		for (Iterator i = documents.children.iterator(); i.hasNext();)
			close(i.next());
		for (Iterator i = collections.children.iterator(); i.hasNext();)
			closeCollection((ResultNode.CollectionInfo) i.next());
	}

	static void close(Object entry) {
		// Only the two PDOM-backed entry kinds hold a PDOM; any other object gives null and
		// nothing is closed.
		PDOM pdom = entry instanceof DocumentEntry.PdomEntry ? ((DocumentEntry.PdomEntry) entry).pdom
			: entry instanceof DocumentEntry.PdomCollectionEntry ? ((DocumentEntry.PdomCollectionEntry) entry).pdom : null;
		if (pdom != null) pdom.close();
	}

	static void closeCollection(ResultNode.CollectionInfo info) {
		// The first child of info is cast to ResultNode and treated as the list of its documents;
		// each of them is closed before the collection itself.
		for (Iterator i = ((ResultNode) info.children.elementAt(0)).children.iterator(); i.hasNext();)
			close(i.next());
		info.collection.close();
	}

	/** Repaints the trees, so entries that turned modified show in red. */
	static void notifyChanged() {
		for (int i = 0; i < trackers.size(); i++)
			((ChangeTracker) trackers.elementAt(i)).tree.repaint();
	}

	/** Runs the stylesheet on the node on a worker; the last argument is not used. */
	void applyStylesheet(final Node node, final File stylesheetFile, final boolean newTempFiles, boolean unused) {
		// Runs off the event thread; a failure is logged with the stylesheet file's name.
		WorkerThread.execute(new Runnable() {
			public void run() {
				try {
					stylesheets.applyStylesheet(wb, node, stylesheetFile, newTempFiles);
				} catch (Exception ex) {
					wb.logException("Applying Stylesheet " + stylesheetFile + " failed", ex);
				}
			}
		});
	}

	void selectPath(final TreePath path) {
		onEventThread(new Runnable() {
			public void run() {
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
			}
		});
	}

	void showPath(final TreePath path) {
		onEventThread(new Runnable() {
			public void run() {
				tree.expandPath(path);
				tree.scrollPathToVisible(path);
			}
		});
	}

	PDOMCollectionListener getCollectionListener() {
		return collectionListener;
	}

	// ------------------------------------------------------------ selection

	static Object nearest(TreePath path, Class type) {
		// Walks from the last component toward the root and returns the first instance of type; a
		// null path gives null.
		for (; path != null; path = path.getParentPath())
			if (type.isInstance(path.getLastPathComponent())) return path.getLastPathComponent();
		return null;
	}

	/** The DOM node a tree row stands for: a node, the node of a pager or the document of an entry. */
	static Node nodeOf(Object o) {
		// A pager stands for its node, and an entry stands for the node returned by getNodeAt(0);
		// any other object that is not a Node gives null.
		if (o instanceof ChildPager) return ((ChildPager) o).getNode();
		if (o instanceof DocumentEntry) return (Node) ((DocumentEntry) o).getNodeAt(0);
		return o instanceof Node ? (Node) o : null;
	}

	void onSelectionChanged() {
		// Ignores selections made by the program, for example in movePage or structureChanged.
		if (updating) return;
		TreePath path = tree.getSelectionPath();
		if (path == null) return;
		Object o = path.getLastPathComponent();
		DocumentEntry entry = (DocumentEntry) nearest(path, DocumentEntry.class);
		NodeListView view = (NodeListView) nearest(path, NodeListView.class);
		// The current document is set for every entry except a stylesheet, before any of the
		// branches below run.
		if (entry != null && entry.getType() != DocumentEntry.TYPE_XSLT)
			wb.getSettings().setCurrentDocument(nodeOf(entry));
		// An int[] row is a paging marker of a NodeListView or a ChildPager.
		if (o instanceof int[]) {
			// after the selection event, in which the tree looks up the row selected before and so
			// moves the page back to it
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					movePage(path, (int[]) o);
				}
			});
		}
		else if (o instanceof NodeListView) view.showAll(wb);
		else if (view != null && nodeOf(o) != null) view.showNode(wb, nodeOf(o));
		else if (o instanceof ResultFile) ((ResultFile) o).openResult(wb);
		else if (o instanceof ResultNode.CollectionDocuments) {
			// PDOM files saved into the collection directory since it was listed are its documents too
			((ResultNode.CollectionDocuments) o).loadDocuments();
			structureChanged(path);
		}
		else if (o instanceof ResultNode) ((ResultNode) o).display(wb);
		else if (o instanceof ResultNode.IndexEntry) ((ResultNode.IndexEntry) o).display(wb);
		else if (entry != null && nodeOf(o) != null) {
			// The editable source is offered only when no stylesheet is attached (getParent is
			// null); otherwise the read-only node source is shown.
			if (entry.isEditable() && entry.getParent() == null) entry.showEditableSource(wb, path, nodeOf(o));
			else entry.showNodeSource(wb, nodeOf(o));
		}
	}

	/**
	 * A paging marker moves its list a page of 20 back (the marker before the page) or forward (the
	 * marker after it). The selection then goes to the list, so the marker can be chosen again.
	 */
	void movePage(TreePath path, int[] marker) {
		// The marker's parent is the list that is paged.
		TreePath parentPath = path.getParentPath();
		Object parent = parentPath.getLastPathComponent();
		// Keeps the selection change below from running onSelectionChanged again.
		updating = true;
		if (parent instanceof NodeListView) {
			NodeListView view = (NodeListView) parent;
			// The view's cursor array is the marker before the page, so selecting it moves back 20
			// and any other marker moves forward 20; the result is clamped to 0 through count-20,
			// with max applied last. Example: count 45 at offset 20 gives 25 going forward and 0
			// going back; count 10 gives min -10, then 0.
			view.setOffset(Math.max(0, Math.min(view.count - 20, view.offset + (marker == view.cursor ? -20 : 20))));
			treeModel.fireStructureChangedAt(view, parentPath);
		} else if (parent instanceof ChildPager) {
			ChildPager pager = (ChildPager) parent;
			// Same clamp for a pager, using pageStart as the back marker and childCount as the
			// total.
			pager.setOffset(Math.max(0, Math.min(pager.childCount - 20, pager.offset + (marker == pager.pageStart ? -20 : 20))));
			treeModel.fireStructureChangedWithWrapper(pager, parentPath);
		}
		tree.expandPath(parentPath);
		// Moving the selection to the list means a later click on the same marker is a new
		// selection change.
		tree.setSelectionPath(parentPath);
		updating = false;
	}

	// ------------------------------------------------------------ query

	/** Runs an XPath query on the selected node, or the document of the selected entry. */
	void executeQuery(final String text) {
		TreePath path = tree.getSelectionPath();
		// A selected entry, pager or node gives the context node; any other row gives none.
		final Node context = path == null ? null : nodeOf(path.getLastPathComponent());
		if (context == null) {
			wb.logWarning("Select a document or node to query");
			return;
		}
		// The nearest entry on the path, or null when the context is not inside a document entry;
		// the result view keeps it as its owner.
		final DocumentEntry owner = (DocumentEntry) nearest(path, DocumentEntry.class);
		wb.queryPanel.addQuery(text);
		WorkerThread.execute(new Runnable() {
			public void run() {
				try {
					// A new XPath is created for each run, so the worker shares no evaluator with
					// other queries.
					XPath xpath = XPathFactory.newInstance().newXPath();
					xpath.setNamespaceContext(new NamespaceContext() {
						public String getNamespaceURI(String prefix) {
							// A Document context has no owner document, so it is used as its own
							// scope.
							Node scope = context.getOwnerDocument() == null ? context : context.getOwnerDocument().getDocumentElement();
							String uri = context.lookupNamespaceURI(prefix);
							// The prefix is looked up from the context node first and then from
							// the document element; when neither has it, null is returned.
							return uri != null || scope == null ? uri : scope.lookupNamespaceURI(prefix);
						}
						// Only prefix-to-URI lookup is supported; the reverse lookups return null.
						public String getPrefix(String uri) {
							return null;
						}
						public Iterator getPrefixes(String uri) {
							return null;
						}
					});
					// The expression must yield a node set; any other result type throws and is
					// logged as a failed query.
					NodeList nodes = (NodeList) xpath.evaluate(text, context, XPathConstants.NODESET);
					final NodeListView view = new NodeListView(owner, text + " (" + nodes.getLength() + " nodes)", nodes);
					// Already on the event thread inside this runnable, structureChanged runs at
					// once, so the new row exists when it is selected.
					onEventThread(new Runnable() {
						public void run() {
							queryResults.addResult(view);
							TreePath root = rootPath(queryResults);
							structureChanged(root);
							selectPath(root.pathByAddingChild(view));
						}
					});
					wb.logMessage("Query found " + nodes.getLength() + " nodes");
				} catch (Exception ex) {
					wb.logException("Query failed", ex);
				}
			}
		});
	}

	// ------------------------------------------------------------ context menu

	JMenuItem item(JPopupMenu menu, String text, final boolean onWorker, final Action action) {
		// onWorker decides whether the action runs on a worker or directly on the event thread; in
		// either case a failure is logged with the item's text.
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				Runnable run = new Runnable() {
					public void run() {
						try {
							action.run();
						} catch (Exception ex) {
							wb.logException(item.getText() + " failed", ex);
						}
					}
				};
				if (onWorker) WorkerThread.execute(run);
				else run.run();
			}
		});
		menu.add(item);
		return item;
	}

	/** Selects the row under the mouse and offers what the selected object supports. */
	JPopupMenu createPopupMenu(boolean editorHasText, int x, int y) {
		final JPopupMenu menu = new JPopupMenu();
		final TreePath path = tree.getPathForLocation(x, y);
		// With no row under the point, the menu is returned empty.
		if (path == null) return menu;
		// The row under the mouse becomes the selection before the items are chosen.
		tree.setSelectionPath(path);
		final Object o = path.getLastPathComponent();
		final DocumentEntry entry = (DocumentEntry) nearest(path, DocumentEntry.class);
		final Node node = nodeOf(o);
		// Root rows are recognised by identity with the tracker's own list objects.
		if (o == documents) {
			item(menu, "Open Document...", false, new Action() {
				public void run() {
					wb.openDialog.setSourceType("Document");
				}
			});
			item(menu, "Create PDOM...", false, new Action() {
				public void run() {
					JDialog dialog = new JDialog(wb, "Create PDOM", true);
					dialog.getContentPane().add(new PdomCreatePanel(wb, dialog));
					dialog.pack();
					dialog.setLocationRelativeTo(wb);
					dialog.show();
				}
			});
		} else if (o == stylesheets) {
			item(menu, "Add Stylesheet...", false, new Action() {
				public void run() {
					wb.openDialog.setSourceType("Stylesheet");
				}
			});
		} else if (o == collections) {
			item(menu, "Open Collection...", false, new Action() {
				public void run() {
					wb.openDialog.setSourceType("Collection");
				}
			});
			item(menu, "Create Collection...", false, new Action() {
				public void run() {
					// The directory is chosen on the event thread and the collection is created on
					// a worker; addCollection then moves the tree change back to the event thread.
					final File dir = wb.chooseFile("Select Collection Directory");
					if (dir != null) WorkerThread.execute(new Runnable() {
						public void run() {
							try {
								addCollection(wb.getSettings().createPdomCollection(dir));
							} catch (Exception ex) {
								wb.logException("Creating PDOM Collection " + dir + " failed", ex);
							}
						}
					});
				}
			});
		} else if (o instanceof ResultNode.CollectionInfo) {
			final ResultNode.CollectionInfo info = (ResultNode.CollectionInfo) o;
			item(menu, "Info", false, new Action() {
				public void run() {
					info.display(wb);
				}
			});
			item(menu, "Close", false, new Action() {
				public void run() {
					// The PDOMs are closed before the row is removed and the list is refreshed.
					closeCollection(info);
					collections.removeCollection(info.collection);
					structureChanged(rootPath(collections));
				}
			});
		} else if (o instanceof ResultNode.CollectionIndices) {
			final PDOMCollection collection = ((ResultNode.CollectionIndices) o).collection;
			item(menu, "Create Data Index...", false, new Action() {
				public void run() {
					new IndexCreationDialog(wb, true, true, collection).showDialog(treeModel, path);
				}
			});
			item(menu, "Create Fulltext Index...", false, new Action() {
				public void run() {
					new IndexDefinitionDialog(wb, true, collection).showDialog(treeModel, path);
				}
			});
		} else if (o instanceof ResultNode.IndexEntry) {
			final ResultNode.IndexEntry index = (ResultNode.IndexEntry) o;
			item(menu, "Show", false, new Action() {
				public void run() {
					index.display(wb);
				}
			});
			// Runs on a worker and logs only on success.
			item(menu, "Defragment", true, new Action() {
				public void run() {
					index.defragment();
					wb.logMessage("Defragmented Index: " + index);
				}
			});
			item(menu, "Remove", false, new Action() {
				public void run() {
					// The parent row is cast to CollectionIndices and reloads its indices before
					// its rows are rebuilt.
					index.removeIndex();
					((ResultNode.CollectionIndices) path.getParentPath().getLastPathComponent()).loadIndices();
					structureChanged(path.getParentPath());
				}
			});
		} else if (o instanceof ResultFile || o instanceof NodeListView) {
			if (o instanceof ResultFile) item(menu, "Open", false, new Action() {
				public void run() {
					((ResultFile) o).openResult(wb);
				}
			});
			item(menu, "Save As...", false, new Action() {
				public void run() {
					wb.saveDialog.saveAs(o);
				}
			});
			item(menu, "Remove", false, new Action() {
				public void run() {
					// A result file is cleaned up before it is removed; the root list is chosen by
					// the object's type.
					if (o instanceof ResultFile) ((ResultFile) o).cleanup();
					ResultNode root = o instanceof ResultFile ? (ResultNode) stylesheetResults : queryResults;
					root.children.remove(o);
					structureChanged(rootPath(root));
				}
			});
		} else if (node != null) {
			// Any other row that maps to a DOM node gets the entry and node items.
			addNodeItems(menu, path, entry, node);
		}
		return menu;
	}

	/** The items of an entry, or of a node in an entry or a query result. */
	void addNodeItems(JPopupMenu menu, final TreePath path, final DocumentEntry entry, final Node node) {
		// True only on the entry's own row, not on a node inside it.
		final boolean isEntry = path.getLastPathComponent() == entry;
		if (entry != null) {
			if (isEntry) item(menu, "Show Info", false, new Action() {
				public void run() {
					entry.showInfo(wb);
				}
			});
			item(menu, "Show Source", false, new Action() {
				public void run() {
					entry.showNodeSource(wb, node);
				}
			});
			if (entry.isEditable()) item(menu, "Edit Source", false, new Action() {
				public void run() {
					entry.showEditableSource(wb, path, node);
				}
			});
			// Saving runs on a worker and is offered only on the row of an entry that is not
			// read-only.
			if (isEntry && !entry.isReadonly()) item(menu, "Save", true, new Action() {
				public void run() throws Exception {
					entry.save(wb);
				}
			});
		}
		item(menu, "Save As...", false, new Action() {
			public void run() {
				// An entry row saves the whole entry; any other row saves just its node.
				wb.saveDialog.saveAs(isEntry ? entry : (Object) node);
			}
		});
		if (isEntry && entry.getType() == DocumentEntry.TYPE_XSLT) {
			item(menu, "Reload", true, new Action() {
				public void run() throws Exception {
					entry.reload(wb);
				}
			});
			item(menu, "Apply to Current Document", false, new Action() {
				public void run() {
					// Passes a null node together with this stylesheet's file.
					applyStylesheet(null, new File(entry.getName()), true, false);
				}
			});
		}
		if (isEntry && (entry instanceof DocumentEntry.PdomEntry || entry instanceof DocumentEntry.PdomCollectionEntry))
			item(menu, "Defragment", true, new Action() {
				public void run() throws Exception {
					entry.defragment();
					wb.logMessage("Defragmented: " + entry);
				}
			});
		item(menu, "Structure Guide", true, new Action() {
			public void run() {
				new StructureNode(wb, node);
			}
		});
		// One apply item and one attach item are built per stylesheet, but the attach submenu is
		// added only on rows of non-stylesheet entries.
		if (stylesheets.getChildCount() > 0) {
			JMenu apply = new JMenu("Apply Stylesheet");
			JMenu attach = new JMenu("Attach Stylesheet");
			for (int i = 0; i < stylesheets.getChildCount(); i++) {
				final DocumentEntry stylesheet = (DocumentEntry) stylesheets.getChild(i);
				item(apply.getPopupMenu(), stylesheet.getName(), false, new Action() {
					public void run() {
						applyStylesheet(node, new File(stylesheet.getName()), true, false);
					}
				});
				item(attach.getPopupMenu(), stylesheet.getName(), false, new Action() {
					public void run() {
						// The attached stylesheet becomes the entry's parent, which makes
						// onSelectionChanged show the read-only source.
						entry.setParent(stylesheet);
					}
				});
			}
			menu.add(apply);
			if (isEntry && entry.getType() != DocumentEntry.TYPE_XSLT) menu.add(attach);
		}
		if (isEntry && entry.getParent() != null) item(menu, "Detach Stylesheet", false, new Action() {
			public void run() {
				entry.setParent(null);
			}
		});
		// Entries that belong to a collection cannot be removed here.
		if (isEntry && !(entry instanceof DocumentEntry.PdomCollectionEntry))
			item(menu, "Remove", false, new Action() {
				public void run() {
					// The entry leaves its list first, then its PDOM is closed, then the matching
					// root list is rebuilt.
					if (entry.getType() == DocumentEntry.TYPE_XSLT) stylesheets.removeStylesheet(entry);
					else documents.removeDocument(entry);
					close(entry);
					structureChanged(rootPath(entry.getType() == DocumentEntry.TYPE_XSLT ? (ResultNode) stylesheets : documents));
				}
			});
	}
}
