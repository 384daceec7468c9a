/*
 * Drives one workbench frame through its menus, source tree, editor and query panel, the way a
 * user would. start() points user.home at a temporary directory and writes a 60-item document, a
 * stylesheet and a settings file there. It then builds the frame on the event thread and waits
 * until the saved sources have loaded. The tests share the frame and its document manager as
 * static state, so several of them undo what they add to keep the one-document, one-stylesheet
 * starting point. The helpers run UI work with invokeAndWait and poll with waitFor for results
 * that background work produces later.
 */
package com.britelin.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The workbench as a user runs it: one frame, started from a saved settings file. */
@Timeout(120)
class WorkbenchTest {

	/**
	 * home is the temporary directory set as user.home, where the settings file and every test
	 * file are written; xml and xslt are the document and stylesheet that the settings file lists.
	 */
	static File home, xml, xslt;
	/**
	 * Both are set once by start() and shared by every test; dm is the frame's document manager,
	 * whose tree all row and path lookups go through.
	 */
	static WorkbenchFrame wb;
	static ChangeTracker dm;

	/**
	 * Writes the text as UTF-8 into home, replacing any file of that name, and returns the file.
	 */
	static File write(String name, String text) throws IOException {
		File f = new File(home, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Polls every 100 ms for at most 300 tries (about 30 seconds), then flushes the event queue
	 * and checks once more; a condition that is still false fails the test instead of returning
	 * quietly.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Blocks the test thread until r has run on the event thread, so the assertions that follow
	 * see its effects.
	 */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Answers the next message or confirm dialog with the given option. */
	static void answerDialog(Object option) throws Exception {
		// A one-element array lets the lambda store the pane it finds, since captured locals must
		// be effectively final.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			// Scans every window for a showing dialog whose first content component is an option
			// pane; if several match, the last one found is used.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			return pane[0] != null;
		});
		// Setting the value is what pressing a button does: the option pane's dialog closes and
		// the waiting show call returns this option.
		onEdt(() -> pane[0].setValue(option));
	}

	/**
	 * Finds the top-level menu by its text, then the item by its text; getItem gives null for
	 * separators, which are skipped, and no match returns null.
	 */
	static JMenuItem menuItem(String menu, String item) {
		for (int i = 0; i < wb.getJMenuBar().getMenuCount(); i++) {
			JMenu m = wb.getJMenuBar().getMenu(i);
			if (m.getText().equals(menu))
				for (int j = 0; j < m.getItemCount(); j++)
					if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) return m.getItem(j);
		}
		return null;
	}

	/**
	 * Blocks until the item's listeners have run, so it suits only items that open no modal
	 * dialog.
	 */
	static void clickMenu(String menu, String item) throws Exception {
		onEdt(() -> menuItem(menu, item).doClick());
	}

	/**
	 * Depth-first search that checks each component before its children and returns the first one
	 * of the type that passes the test, or null.
	 */
	static <T extends java.awt.Component> T find(java.awt.Container in, Class<T> type, java.util.function.Predicate<T> test) {
		for (java.awt.Component c : in.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			T found = c instanceof java.awt.Container ? find((java.awt.Container) c, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** File > Open... with a typed file name and the XML File type. */
	static void openTyped(File file) throws Exception {
		SwingUtilities.invokeLater(() -> menuItem("File", "Open...").doClick()); // the dialog is modal
		// The dialog appears only once the queued click has run, so this polls for it instead of
		// checking straight away.
		waitFor(() -> wb.openDialog.isShowing());
		onEdt(() -> {
			// The first text field in the dialog takes the path, and the button labelled Open
			// confirms it.
			find(wb.openDialog, javax.swing.JTextField.class, f -> true).setText(file.getAbsolutePath());
			find(wb.openDialog, javax.swing.JButton.class, b -> "Open".equals(b.getText())).doClick();
		});
	}

	/** Selects the row and waits for what the selection started on the event thread. */
	static void select(TreePath path) throws Exception {
		onEdt(() -> dm.tree.setSelectionPath(path));
		// The second empty task runs after anything the selection listeners queued with
		// invokeLater; work moved to worker threads still needs waitFor.
		onEdt(() -> { });
	}

	/** Right-clicks the row and clicks the context menu item, through submenus; a modal dialog it opens stays open. */
	static void contextMenu(TreePath row, String... items) throws Exception {
		// Holds the item found for the last text, so that it can be clicked outside the
		// event-thread task that searched for it.
		JMenuItem[] item = new JMenuItem[1];
		onEdt(() -> {
			dm.tree.makeVisible(row);
			java.awt.Rectangle r = dm.tree.getPathBounds(row);
			// The popup is built for a point just inside the row's bounds, so it is the menu for
			// that row, and it is searched without being shown.
			java.awt.Container menu = dm.createPopupMenu(false, r.x + 1, r.y + 1);
			for (String text : items) {
				item[0] = find(menu, JMenuItem.class, i -> text.equals(i.getText()));
				// A submenu match replaces the container being searched with its popup, so the
				// next text is looked up inside that submenu.
				if (item[0] instanceof JMenu) menu = ((JMenu) item[0]).getPopupMenu();
			}
		});
		// The click is queued rather than waited for, so a modal dialog it opens does not block
		// the test thread; the empty task after it still runs because a modal dialog keeps
		// dispatching events.
		SwingUtilities.invokeLater(item[0]::doClick);
		onEdt(() -> { });
	}

	static DocumentEntry document() {
		// After start this is doc.xml, because gone.xml never loads.
		return (DocumentEntry) dm.documents.getChild(0);
	}

	static TreePath documentPath() {
		// Path from the tree root through the Documents node to the document entry, as tree
		// selection and bounds lookups need it.
		return dm.rootPath(dm.documents).pathByAddingChild(document());
	}

	/** Starts the one workbench that every GUI test class shares. */
	@BeforeAll
	static void start() throws Exception {
		// Returns early once the frame exists, so the directory, the files and the frame are
		// created only once.
		if (wb != null) return;
		home = Files.createTempDirectory("wb-home").toFile();
		// Set before the frame is built, because the frame reads .idb_wb from this directory when
		// it starts.
		System.setProperty("user.home", home.getAbsolutePath());
		StringBuilder items = new StringBuilder("<list>");
		// Sixty items are more than the 50 children at which an element is shown as a pager, and
		// they give queries 60 nodes to page.
		for (int i = 0; i < 60; i++) items.append("<item n=\"" + i + "\">text " + i + "</item>");
		xml = write("doc.xml", items.append("</list>").toString());
		// The stylesheet writes one p element per item holding its n attribute, so the result
		// contains <p>59</p>.
		xslt = write("names.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"html\"/><xsl:template match=\"/\"><html><body><xsl:for-each select=\"//item\">"
			+ "<p><xsl:value-of select=\"@n\"/></p></xsl:for-each></body></html></xsl:template></xsl:stylesheet>");
		// the settings file as File > Save Settings writes it: one stylesheet, no collection, a file that is gone and the document
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(home, ".idb_wb")))) {
			// Layout after the settings block: the stylesheet count and each path, the collection
			// count, then the document count with a path, type, storage and a parent flag for each
			// document.
			new WorkbenchSettings().writeSettings(out);
			out.writeInt(1);
			out.writeUTF(xslt.getAbsolutePath());
			out.writeInt(0);
			out.writeInt(2);
			// gone.xml is never written, so loading it fails and only doc.xml remains, which is
			// why start waits for exactly one document.
			for (File f : new File[] { new File(home, "gone.xml"), xml }) {
				out.writeUTF(f.getAbsolutePath());
				out.writeInt(DocumentEntry.TYPE_XML);
				out.writeInt(DocumentEntry.STORAGE_TRANSIENT);
				// false means no parent path follows; the save test writes true followed by the
				// parent's path.
				out.writeBoolean(false);
			}
		}
		onEdt(() -> {
			// Swing components are built and shown on the event thread.
			wb = new WorkbenchFrame();
			wb.show();
		});
		dm = wb.getDocumentManager();
		// The sources load in the background, so the frame being shown does not yet mean they are
		// in the tree.
		waitFor(() -> dm.documents.getChildCount() == 1 && dm.stylesheets.getChildCount() == 1);
		wb.getSettings().setAutoUpdateDom(true); // "Auto Update DOM": no question when the selection moves
	}

	@Test
	void startsWithTheSourceTreeAndTheSavedSources() {
		assertEquals("Examplesoft XML Workbench", wb.getTitle());
		StringBuilder roots = new StringBuilder();
		// The model is its own root object, so these children are the five category nodes,
		// compared through their toString.
		for (int i = 0; i < dm.treeModel.getChildCount(dm.treeModel); i++)
			roots.append(dm.treeModel.getChild(dm.treeModel, i)).append(';');
		assertEquals("Documents;Stylesheets;PDOM Collections;Query Results;Stylesheet Results;", roots.toString());
		assertEquals(xml.getAbsolutePath(), document().getName());
		assertEquals(xslt.getAbsolutePath(), dm.stylesheets.getChild(0).toString());
	}

	@Test
	void openAddsWellFormedFilesOnly() throws Exception {
		// The end tag </a> closes an element while b is still open, so the parse fails.
		File broken = write("broken.xml", "<a><b></a>");
		openTyped(broken);
		// The failure is reported only in the info label, with no dialog to answer, and the
		// document count stays at 1.
		waitFor(() -> wb.queryPanel.infoLabel.getText().startsWith("Parsing of " + broken.getAbsolutePath()));
		assertEquals(1, dm.documents.getChildCount());
		File other = write("other.xml", "<other/>");
		openTyped(other);
		waitFor(() -> dm.documents.getChildCount() == 2);
		DocumentEntry entry = (DocumentEntry) dm.documents.getChild(1);
		assertEquals(other.getAbsolutePath(), entry.getName());
		// Removed so that the other tests again find a single document.
		onEdt(() -> dm.documents.removeDocument(entry));
	}

	@Test
	void editedSourceUpdatesTheDomAndIsSaved() throws Exception {
		// Kept to check that saving changes this same DOM rather than a new copy of it.
		Node list = ((org.w3c.dom.Document) document().getNode()).getDocumentElement();
		// more than 50 children: the element shows as a pager of 20
		Object pager = dm.treeModel.getChild(document().getNode(), 0);
		// 22 children: the 20 items on the first page plus the two page markers.
		assertEquals(22, dm.treeModel.getChildCount(pager));
		TreePath itemPath = documentPath().pathByAddingChild(document().getNode()).pathByAddingChild(pager)
			.pathByAddingChild(dm.treeModel.getChild(pager, 1));
		select(itemPath);
		assertEquals("<item n=\"0\">text 0</item>", wb.getEditor().editor.getText());

		onEdt(() -> wb.getEditor().editor.setText("<item n=\"0\" new=\"y\">changed</item>"));
		// Runs entirely on the event thread, so once it returns both the DOM and the file on disk
		// hold the edit.
		onEdt(() -> wb.getEditor().save(true));
		Element item = (Element) list.getFirstChild();
		assertEquals("y", item.getAttribute("new"));
		assertEquals("changed", item.getTextContent());
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<item n=\"0\" new=\"y\">changed</item>"));

		// text that is not well-formed is reported at its position and kept, the DOM stays
		onEdt(() -> wb.getEditor().editor.setText("<item>&x;</item>"));
		// Queued rather than waited for, because saving text that is not well-formed opens a modal
		// message that answerDialog dismisses.
		SwingUtilities.invokeLater(() -> wb.getEditor().save(false));
		answerDialog(JOptionPane.OK_OPTION);
		// Caret 9 lies just past the undeclared entity: "<item>" is 6 characters and "&x;" is 3
		// more.
		waitFor(() -> wb.getEditor().isDirty() && wb.getEditor().editor.getCaretPosition() == 9);
		assertEquals("<item>&x;</item>", wb.getEditor().editor.getText());
		assertEquals("changed", list.getFirstChild().getTextContent());
		// The valid text is saved again, in one task with no dialog, so the editor is clean as
		// soon as the task returns.
		onEdt(() -> {
			wb.getEditor().editor.setText("<item n=\"0\" new=\"y\">changed</item>");
			wb.getEditor().save(false);
		});
		assertFalse(wb.getEditor().isDirty());
	}

	@Test
	void queryListsItsNodesInPages() throws Exception {
		// The document is selected before the query runs.
		select(documentPath());
		int before = dm.queryResults.getChildCount();
		onEdt(() -> dm.executeQuery("//item"));
		// Each query adds one result view as a new child of Query Results.
		waitFor(() -> dm.queryResults.getChildCount() == before + 1);
		NodeListView view = (NodeListView) dm.queryResults.getChild(before);
		assertEquals("//item (60 nodes)", view.getLabel());
		// The label counts all 60 matches, while the view has 22 children: a page of 20 plus two
		// markers.
		assertEquals(22, view.size());
		TreePath viewPath = dm.rootPath(dm.queryResults).pathByAddingChild(view);
		// The new view is selected, and the editor lists every match down to the last item even
		// though the tree shows only one page.
		waitFor(() -> viewPath.equals(dm.tree.getSelectionPath()) && wb.getEditor().editor.getText().contains("text 59"));

		// Selecting the marker moves the view to the next page and puts the selection back on the
		// view itself.
		select(viewPath.pathByAddingChild(view.bounds));
		assertEquals(20, view.offset);
		assertEquals(viewPath, dm.tree.getSelectionPath());
		Object twoPast = view.nodes.item(41); // the page shows 20 to 39
		// A node outside the shown page still gets an index that getItem maps back to that same
		// node.
		assertSame(twoPast, view.getItem(dm.treeModel.getIndexOfChild(view, twoPast)));

		select(documentPath());
		// "//[" is not valid XPath, so the query fails and adds no result.
		onEdt(() -> dm.executeQuery("//["));
		waitFor(() -> wb.queryPanel.infoLabel.getText().startsWith("Query failed"));
		// The history keeps both queries, the failed one included, so it has two more entries than
		// there were results before.
		assertEquals(2 + before, wb.queryPanel.historySize());
	}

	@Test
	void pageMarkersMoveThePageAfterAChildWasSelected() throws Exception {
		ChildPager pager = (ChildPager) dm.treeModel.getChild(document().getNode(), 0);
		TreePath pagerPath = documentPath().pathByAddingChild(document().getNode()).pathByAddingChild(pager);
		// A child on the page is selected first, and the markers have to work after that.
		select(pagerPath.pathByAddingChild(dm.treeModel.getChild(pager, 5)));
		select(pagerPath.pathByAddingChild(pager.pageEnd));
		// The row below the pager is its start marker, so row + 2 is the first item on the page:
		// item 20 once the page has moved.
		int row = dm.tree.getRowForPath(pagerPath);
		assertEquals("20", ((Element) dm.tree.getPathForRow(row + 2).getLastPathComponent()).getAttribute("n"));
		// With the page at 20 to 39, the start marker covers 0 to 20 and the end marker covers 40
		// to 60.
		assertArrayEquals(new int[] { 0, 20 }, pager.pageStart);
		assertArrayEquals(new int[] { 40, 60 }, pager.pageEnd);
		select(pagerPath.pathByAddingChild(pager.pageStart));
		assertEquals("0", ((Element) dm.tree.getPathForRow(row + 2).getLastPathComponent()).getAttribute("n"));

		onEdt(() -> pager.setOffset(0)); // the page shows 0 to 19
		// Item 21 lies two past item 19, the last one on the page.
		Node twoPast = pager.getNode().getChildNodes().item(21);
		assertSame(twoPast, dm.treeModel.getChild(pager, dm.treeModel.getIndexOfChild(pager, twoPast)));
		// The offset is set back to 0 so that tests taking child 1 as item 0 find the first page.
		onEdt(() -> pager.setOffset(0));
	}

	@Test
	void operationsBeyondThePoolEndTheirThreads() throws Exception {
		// The latch keeps all six tasks running until every one has been submitted, so two of them
		// run beyond the pool.
		java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		for (int i = 0; i < 6; i++) // the pool holds 4
			WorkerThread.execute(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			});
		// Once the tasks are released, the two threads beyond the pool have to end.
		release.countDown();
		// the pooled workers and the timer are left
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof WorkerThread).count() == 5);
	}

	@Test
	void stylesheetErrorsAreLoggedAndAddNothing() throws Exception {
		// "count(//item" lacks its closing parenthesis, so the stylesheet does not compile.
		File broken = write("broken.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><xsl:value-of select=\"count(//item\"/></xsl:template></xsl:stylesheet>");
		dm.addFile(broken, false);
		// The error goes only to the info label, and the stylesheet count stays at 1.
		waitFor(() -> wb.queryPanel.infoLabel.getText().startsWith("Adding Stylesheet "));
		assertEquals(1, dm.stylesheets.getChildCount());

		File stop = write("stop.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><p/><xsl:message terminate=\"yes\">stop</xsl:message></xsl:template></xsl:stylesheet>");
		dm.addFile(stop, false);
		int before = dm.stylesheetResults.getChildCount();
		// terminate="yes" stops the transform after <p/>, so no result is listed.
		dm.applyStylesheet(document().getNode(), stop, true, false);
		waitFor(() -> wb.queryPanel.infoLabel.getText().startsWith("Applying Stylesheet "));
		assertEquals(before, dm.stylesheetResults.getChildCount());
		// stop.xsl did compile and was added, so it is removed here to bring the count back to 1.
		onEdt(() -> dm.stylesheets.removeStylesheet(dm.stylesheets.findStylesheet(stop.getAbsolutePath())));
	}

	@Test
	void stylesheetResultIsListedAndShown() throws Exception {
		int before = dm.stylesheetResults.getChildCount();
		dm.applyStylesheet(document().getNode(), xslt, true, false);
		waitFor(() -> dm.stylesheetResults.getChildCount() == before + 1);
		// The result is a file on disk; its path is read from the new entry.
		ResultFile result = (ResultFile) dm.stylesheetResults.getChild(before);
		assertTrue(new String(Files.readAllBytes(new File(result.getPath()).toPath()), "UTF-8").contains("<p>59</p>"));
		// After the transform, the editor switches to show the result.
		waitFor(() -> wb.getEditor().title.startsWith("PXSLT Result"));
	}

	@Test
	void aboutShowsTheProductTableAndViewModesRenderIt() throws Exception {
		clickMenu("Help", "About...");
		String runtime = System.getProperty("os.name") + " " + System.getProperty("os.version");
		// The About page fills the output pane with runtime details, among them the OS name and
		// version.
		waitFor(() -> "About:".equals(wb.getEditor().title) && wb.queryPanel.getOutputPane().getText().contains(runtime));
		clickMenu("View", "Plain Text");
		// The Plain Text view shows the page's raw HTML, including the table row with the user
		// name.
		waitFor(() -> wb.getEditor().editor.getText().contains("<td>Running as user</td> <td>" + System.getProperty("user.name")));
		// The view mode is put back to Automatic for the tests that follow.
		clickMenu("View", "Automatic");

		clickMenu("Look&Feel", "CDE / Motif Look & Feel");
		assertTrue(UIManager.getLookAndFeel().getClass().getName().endsWith("MotifLookAndFeel"));
		// Metal is set last, so the frame stays in that look and feel.
		clickMenu("Look&Feel", "Metal Look & Feel");
		assertTrue(UIManager.getLookAndFeel().getClass().getName().endsWith("MetalLookAndFeel"));
	}

	@Test
	void exitClosesCollectionsAndReleasesTheirLocks() throws Exception {
		File dir = new File(home, "collection");
		// Opening the collection creates a lock file in its directory, which lasts as long as the
		// collection stays open.
		dm.addCollection(wb.getSettings().createPdomCollection(dir));
		waitFor(() -> dm.collections.getChildCount() == 1);
		assertTrue(new File(dir, "__pdom_collection__.lock").exists());
		// closeAll closes the collection, and closing it deletes the lock file.
		dm.closeAll();
		assertFalse(new File(dir, "__pdom_collection__.lock").exists());
		// The closed collection is taken out of the tree directly, so the collection count starts
		// at zero again.
		onEdt(() -> dm.collections.children.clear());
	}

	@Test
	void savedSettingsHoldWhatTheNextStartReads() throws Exception {
		WorkbenchSettings s = wb.getSettings();
		s.setEncoding("ISO-8859-1");
		s.setIndent(true);
		s.setBufferSizeKb(100);
		// Giving the document the stylesheet entry as its parent makes the save write the parent
		// flag as true, followed by the parent's path.
		document().setParent((DocumentEntry) dm.stylesheets.getChild(0));
		wb.saveSettings();
		// The parent is cleared right after saving, so only the written file carries it.
		document().setParent(null);
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(home, ".idb_wb")))) {
			WorkbenchSettings read = new WorkbenchSettings();
			read.readSettings(in);
			assertEquals("ISO-8859-1", read.getEncoding());
			assertTrue(read.isIndent());
			assertEquals(100, read.getBufferSizeKb());
			// One stylesheet and no collection, as before, but one document now, because gone.xml
			// was dropped when it failed to load.
			assertEquals(1, in.readInt());
			assertEquals(xslt.getAbsolutePath(), in.readUTF());
			assertEquals(0, in.readInt());
			assertEquals(1, in.readInt());
			assertEquals(xml.getAbsolutePath(), in.readUTF());
			assertEquals(DocumentEntry.TYPE_XML, in.readInt());
			assertEquals(DocumentEntry.STORAGE_TRANSIENT, in.readInt());
			assertTrue(in.readBoolean());
			assertEquals(xslt.getAbsolutePath(), in.readUTF());
		} finally {
			// Encoding and indent are restored whether or not the reads succeed, because the
			// frame's settings are shared.
			s.setEncoding("UTF-8");
			s.setIndent(false);
		}
		// Five bytes (a two-byte length of 3 and "xyz") that are not a block the settings writer
		// produces, so reading them has to fail with an IOException.
		DataInputStream wrong = new DataInputStream(new java.io.ByteArrayInputStream(new byte[] { 0, 3, 'x', 'y', 'z' }));
		assertThrows(IOException.class, () -> new WorkbenchSettings().readSettings(wrong));
	}
}
