/*
 * Exercises workbench menus, dialogs and tree context menus against the one workbench that
 * WorkbenchTest.start launches, using its wb, dm, home, xml and xslt and helpers such as find,
 * onEdt, waitFor and clickMenu. The helpers open files through File > Open with a chosen source
 * type, build small PDOM files, fill Tools > Settings fields by their labels, and drive Save As
 * through the file chooser, returning the text written. All tests share the workbench, so
 * removeAddedSources resets the source type and drops each document or stylesheet a test added.
 * Modal dialogs are opened with invokeLater so the test thread stays free to answer them.
 */
package com.britelin.gui;

import static com.britelin.gui.WorkbenchTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.SharedNodePageCache;

/** Menus, dialogs and context menus of the workbench that WorkbenchTest starts. */
@Timeout(120)
class WorkbenchMenusTest {

	@BeforeAll
	static void startWorkbench() throws Exception {
		WorkbenchTest.start();
	}

	/** Leaves doc.xml, one stylesheet and the XML File type, as WorkbenchTest expects. */
	@AfterEach
	void removeAddedSources() throws Exception {
		// Tree children change on the event thread, and refresh follows so the tree shows the
		// reduced lists.
		onEdt(() -> {
			find(wb.openDialog, JRadioButton.class, b -> "XML File".equals(b.getText())).setSelected(true);
			dm.documents.children.removeIf(e -> !e.toString().equals(xml.getAbsolutePath()));
			// The walk goes over a copy from toArray, so removing entries does not disturb it.
			for (Object s : dm.stylesheets.children.toArray())
				if (!s.toString().equals(xslt.getAbsolutePath())) dm.stylesheets.removeStylesheet((DocumentEntry) s);
			dm.refresh();
		});
	}

	static <T extends Component> T shown(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Only showing JDialogs are searched; the first match found is returned, or null.
			T found = w instanceof JDialog && w.isShowing() ? find((JDialog) w, type, c -> true) : null;
			if (found != null) return found;
		}
		return null;
	}

	static DocumentEntry entry(ResultNode root, File file) {
		for (Object o : root.children.toArray())
			if (o.toString().equals(file.getAbsolutePath())) return (DocumentEntry) o;
		return null;
	}

	/** File > Open... with a typed file name and source type; gives the entry added under root. */
	static DocumentEntry open(File file, String type, ResultNode root) throws Exception {
		onEdt(() -> find(wb.openDialog, JRadioButton.class, b -> type.equals(b.getText())).setSelected(true));
		openTyped(file);
		// The entry can appear after the open returns, so the tree is polled before it is read.
		waitFor(() -> entry(root, file) != null);
		return entry(root, file);
	}

	/** A PDOM file holding <a>text</a>. */
	static File pdom(String name, String text) throws Exception {
		File f = new File(home, name);
		PDOM pdom = wb.getSettings().createPdomFile(f);
		Document d = pdom.getDocument();
		d.appendChild(d.createElement("a")).appendChild(d.createTextNode(text));
		// commit writes the element and its text to the file before the file is handed back.
		pdom.commit();
		return f;
	}

	/** The text of the PDOM file as File > Open... reads it; the entry is removed again. */
	static String openPdom(File file) throws Exception {
		DocumentEntry e = open(file, "PDOM File", dm.documents);
		onEdt(() -> dm.documents.removeDocument(e));
		return ((Document) e.getNode()).getDocumentElement().getTextContent();
	}

	/**
	 * The order matches the labels in settings: PDOM, BTree, file data, then the two index page
	 * cache levels.
	 */
	static int[] cacheSizes() {
		return new int[] { SharedNodePageCache.getSize(), BTreeCache.getSize(), SharedFileDataCache.getSize(),
			SharedIndexPageCache.getFirstLevelCacheSize(), SharedIndexPageCache.getSecondLevelCacheSize() };
	}

	/** Tools > Settings...: file data cache box, whitespace choice and cache sizes, then OK. */
	static void settings(boolean fileDataCache, String whitespace, int... sizes) throws Exception {
		String[] labels = { "PDOM Cache", "BTree Index Cache", "File Data Cache", "1st Level", "2nd Level" };
		SwingUtilities.invokeLater(() -> menuItem("Tools", "Settings...").doClick()); // the dialog is modal
		waitFor(() -> wb.preferencesDialog.isShowing());
		onEdt(() -> {
			JDialog d = wb.preferencesDialog;
			find(d, JCheckBox.class, b -> "Use File Data Cache".equals(b.getText())).setSelected(fileDataCache);
			find(d, JRadioButton.class, b -> whitespace.equals(b.getText())).setSelected(true);
			for (int i = 0; i < labels.length; i++) {
				String label = labels[i];
				// Labels are matched by prefix, so a label may carry more text after the name.
				JLabel l = find(d, JLabel.class, x -> x.getText().startsWith(label));
				Component[] row = l.getParent().getComponents();
				((JTextField) row[Arrays.asList(row).indexOf(l) + 1]).setText("" + sizes[i]); // the field beside its label
			}
			// OK applies the values; the tests then read them back from the settings and the
			// static caches.
			find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
	}

	/** Save As... in the row's context menu, with format (null: as chosen before) and typed file name; gives the text written. */
	static String saveAs(TreePath row, String format, String name) throws Exception {
		File target = new File(home, name);
		contextMenu(row, "Save As...");
		waitFor(() -> shown(JFileChooser.class) != null);
		onEdt(() -> {
			JFileChooser chooser = shown(JFileChooser.class);
			if (format != null) find(chooser, JRadioButton.class, b -> format.equals(b.getText())).setSelected(true);
			find(chooser, JTextField.class, f -> true).setText(target.getAbsolutePath());
			find(chooser, JButton.class, b -> "Save As".equals(b.getText())).doClick();
		});
		onEdt(() -> { }); // the save goes on after the chooser closed
		// The bytes are decoded as UTF-8, the encoding the expected XML prolog declares.
		return new String(Files.readAllBytes(target.toPath()), "UTF-8");
	}

	@Test
	void contentsShowsTheManualOfTheInstallDirectory() throws Exception {
		// the test JVM loads the classes from target/classes, not lib/com.britelin.gui.jar
		SwingUtilities.invokeLater(() -> menuItem("Help", "Contents").doClick()); // the warning is modal
		waitFor(() -> shown(JOptionPane.class) != null);
		assertEquals("Could not detect installation directory (Required to find documentation)", shown(JOptionPane.class).getMessage());
		answerDialog(JOptionPane.OK_OPTION);

		// the checkout holds doc/workbench/manual.html as an install does
		WorkbenchFrame.installDir = new File("").getAbsolutePath();
		try {
			clickMenu("Help", "Contents");
			// The page may load after the click, so its text is polled before the URL is compared.
			waitFor(() -> wb.getEditor().htmlPane.getText().contains("Context menus of the Sources tree"));
			assertEquals(new File("doc/workbench/manual.html").getAbsoluteFile().toURI().toURL(), wb.getEditor().htmlPane.getPage());
		} finally {
			WorkbenchFrame.installDir = null;
		}
	}

	@Test
	void showLogListsTheMessagesLoggedSoFar() throws Exception {
		select(dm.rootPath(dm.documents)); // shows a blank page, not an edited source
		onEdt(() -> wb.queryPanel.getExecuteButton().doClick()); // a query with no node selected
		clickMenu("View", "Show Log");
		assertTrue(wb.debugLog.isVisible());
		assertEquals("Log:", ((TitledBorder) wb.queryPanel.getOutputCards().getBorder()).getTitle());
		String log = find(wb.debugLog, JTextArea.class, t -> true).getText();
		// The log holds messages from start-up, the skipped file and the loaded document, as well
		// as the message of the query just run.
		assertTrue(log.contains("Skipping File:" + new File(home, "gone.xml")));
		assertTrue(log.contains("Added Document: " + xml.getAbsolutePath() + "\nLoaded Settings\n"));
		assertTrue(log.contains("Select a document or node to query\n"));
	}

	@Test
	void settingsDialogValuesReachSettingsAndCachesAndAreSaved() throws Exception {
		WorkbenchSettings s = wb.getSettings();
		// The cache sizes are static and shared with other tests, so they are saved here and
		// restored in finally.
		int[] sizes = cacheSizes();
		try {
			s.setPreviewEngine("EXTERN"); // External browser: kept, though there is no IE canvas
			// Keep Whitespace must reach the parser factory as the preserve-all-ws policy.
			settings(false, "Keep Whitespace", 100, 200, 300, 40, 50);
			assertEquals("EXTERN", s.getPreviewEngine());
			s.setPreviewEngine("SWING");
			assertFalse(s.getPdomFactory().getDataServerFactory().getCacheFileData());
			assertEquals("preserve-all-ws", s.pdomParserFactory.getWhitespacePolicy());
			assertArrayEquals(new int[] { 100, 200, 300, 40, 50 }, cacheSizes());

			clickMenu("File", "Save Settings");
			// .idb_wb in the home directory is read back into a fresh WorkbenchSettings to show
			// the choices survive Save Settings.
			try (DataInputStream in = new DataInputStream(Files.newInputStream(new File(home, ".idb_wb").toPath()))) {
				WorkbenchSettings next = new WorkbenchSettings();
				next.readSettings(in);
				assertFalse(next.getPdomFactory().getDataServerFactory().getCacheFileData());
				assertEquals("preserve-all-ws", next.pdomParserFactory.getWhitespacePolicy());
			}
		} finally {
			s.setPreviewEngine("SWING");
			// The settings go back to the file data cache on, ignorable whitespace skipped and the
			// saved sizes.
			settings(true, "Skip Ignorable Whitespace", sizes);
		}
		assertTrue(s.getPdomFactory().getDataServerFactory().getCacheFileData());
	}

	@Test
	void clearSystemCachesSendsTheNextReadToDisk() throws Exception {
		File file = pdom("cached.pdom", "one"), other = pdom("other.pdom", "two");
		assertEquals("one", openPdom(file));
		Files.copy(other.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); // another program rewrites it
		assertEquals("one", openPdom(file)); // its pages come from the caches
		clickMenu("Tools", "Clear System Caches");
		// Only after the caches are cleared does the rewritten content show.
		assertEquals("two", openPdom(file));
	}

	@Test
	void openAddsHtmlTagSoupStylesheetsAndPdomFiles() throws Exception {
		// The unclosed p and the stray </i> are repaired, so the second paragraph's text is "two
		// bold".
		DocumentEntry html = open(write("soup.html", "<title>Soup</title><p>one<p>two <b>bold</i>"), "HTML File", dm.documents);
		assertEquals(DocumentEntry.TYPE_HTML, html.getType());
		assertEquals("two bold", ((Document) html.getNode()).getElementsByTagName("p").item(1).getTextContent());

		File xsl = write("empty.xsl", "<xsl:transform version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>");
		open(xsl, "XSLT File", dm.stylesheets);
		// A stylesheet opened this way is compiled into templates kept under its absolute path.
		assertTrue(dm.stylesheets.templates.containsKey(xsl.getAbsolutePath()));

		DocumentEntry pdom = open(pdom("stored.pdom", "kept"), "PDOM File", dm.documents);
		assertEquals(DocumentEntry.STORAGE_PERSISTENT, pdom.getStorage());
		assertEquals("kept", ((Document) pdom.getNode()).getDocumentElement().getTextContent());

		write("library.dtd", "<!ENTITY owner \"me\">"); // Settings > Open XML as Temporary PDOM resolves it beside the file
		// With source text not kept, the XML opens as a temporary PDOM and &owner; is expanded
		// from library.dtd.
		wb.getSettings().setKeepSourceText(false);
		try {
			DocumentEntry temporary = open(write("dt.xml", "<!DOCTYPE library SYSTEM \"library.dtd\"><library>&owner;</library>"), "XML File", dm.documents);
			assertEquals(DocumentEntry.STORAGE_TEMPORARY, temporary.getStorage());
			assertEquals("me", ((Document) temporary.getNode()).getDocumentElement().getTextContent());
		} finally {
			// The setting is shared, so finally turns it back on for later tests.
			wb.getSettings().setKeepSourceText(true);
		}
	}

	@Test
	void selectedRowsShowTheSourceOfTheirNodes() throws Exception {
		String text = "<r><!--note--><x>text</x><?pi data?></r>";
		DocumentEntry entry = open(write("mixed.xml", text), "XML File", dm.documents);
		Node r = ((Document) entry.getNode()).getDocumentElement(), x = r.getChildNodes().item(1);
		// A row is a tree path: the documents root, the entry, its Document, then the nodes down
		// to the one shown.
		TreePath rPath = dm.rootPath(dm.documents).pathByAddingChild(entry).pathByAddingChild(entry.getNode()).pathByAddingChild(r);
		TreePath[] rows = { rPath, rPath.pathByAddingChild(x).pathByAddingChild(x.getFirstChild()),
			rPath.pathByAddingChild(r.getFirstChild()), rPath.pathByAddingChild(r.getLastChild()) };
		// An element shows its whole source, while text, comment and processing instruction show
		// only their content, e.g. "note" for <!--note-->.
		String[] sources = { text, "text", "note", "data" };
		for (int i = 0; i < rows.length; i++) {
			select(rows[i]);
			assertEquals(sources[i], wb.getEditor().editor.getText());
		}
	}

	@Test
	void saveAsWritesTheDocumentAsXmlHtmlAndPdomAndSingleNodes() throws Exception {
		DocumentEntry entry = open(write("tosave.xml", "<!DOCTYPE r><r a=\"1\"><!--c--><x>t</x><?p d?></r>"), "XML File", dm.documents);
		Node r = ((Document) entry.getNode()).getDocumentElement();
		TreePath path = dm.rootPath(dm.documents).pathByAddingChild(entry);
		String xmlProlog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		// XML keeps the doctype, comment and processing instruction, and adds a UTF-8 prolog.
		assertEquals(xmlProlog + "<!DOCTYPE r><r a=\"1\"><!--c--><x>t</x><?p d?></r>", saveAs(path, "XML", "saved.xml"));
		// HTML has no prolog and ends the processing instruction with a bare >, as in <?p d>.
		assertEquals("<!DOCTYPE r><r a=\"1\"><!--c--><x>t</x><?p d></r>",
			saveAs(path, "HTML", "saved.html"));
		saveAs(path, "PDOM", "saved.pdom");
		Document saved = wb.getSettings().getPdomFactory().open(new File(home, "saved.pdom")).getDocument();
		assertEquals("r", saved.getDoctype().getName()); // a DocumentType is made anew, it cannot be imported
		assertTrue(r.isEqualNode(saved.getDocumentElement()));
		// a query result cannot be a PDOM: with PDOM still chosen it is saved as XML
		select(path);
		int results = dm.queryResults.getChildCount();
		// The query runs on the selected document and adds one new child to queryResults, hence
		// the count wait.
		onEdt(() -> dm.executeQuery("//x"));
		waitFor(() -> dm.queryResults.getChildCount() == results + 1);
		TreePath list = dm.rootPath(dm.queryResults).pathByAddingChild(dm.queryResults.getChild(results));
		// With format null PDOM is still chosen, yet the result is written as XML wrapped in
		// query-result.
		assertEquals(xmlProlog + "<query-result><x>t</x></query-result>", saveAs(list, null, "list.xml"));
		path = path.pathByAddingChild(entry.getNode()).pathByAddingChild(r).pathByAddingChild(r.getChildNodes().item(1));
		// A single element node is saved as just that element after the prolog.
		assertEquals(xmlProlog + "<x>t</x>", saveAs(path, "XML", "node.xml"));
	}
}
