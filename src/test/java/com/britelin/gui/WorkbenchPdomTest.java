/*
 * Drives the shared workbench through PDF output, PDOM creation, PDOM collections with their
 * locks, and data and fulltext indexes, using the helpers and state of WorkbenchTest. showing
 * polls every window for a showing dialog of a given class and title. field finds a text field by
 * the start of its tool tip. page strips white space from the output pane so HTML tables can be
 * matched as plain strings. Each test removes or closes the sources it added, so later tests see
 * the workbench as it started.
 */
package com.britelin.gui;

import static com.britelin.gui.WorkbenchTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.collection.PDOMCollection;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** PDF results, PDOMs, PDOM collections and their indexes, through the menus of the shared workbench. */
@Timeout(120)
class WorkbenchPdomTest {

	@BeforeAll
	static void startWorkbench() throws Exception {
		WorkbenchTest.start();
	}

	/** The showing dialog of the type with the title. */
	static <T extends Dialog> T showing(Class<T> type, String title) throws Exception {
		// A one-element array lets the lambda record the window; the last match in the window list
		// wins.
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && title.equals(((Dialog) w).getTitle())) found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static JTextField field(java.awt.Container in, String toolTip) {
		// String.valueOf turns a missing tool tip into "null", so startsWith never runs on null.
		return find(in, JTextField.class, f -> String.valueOf(f.getToolTipText()).startsWith(toolTip));
	}

	/** The HTML page of the output pane without white space. */
	static String page() {
		return wb.queryPanel.getOutputPane().getText().replaceAll("\\s+", "");
	}

	@Test
	void pdfStylesheetIsRenderedByFop() throws Exception {
		// The for-each makes one fo:page-sequence, holding the item's text, for each item with n
		// below 3.
		File fo = write("pages.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
			+ " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:output method=\"pdf\"/><xsl:template match=\"/\"><fo:root>"
			+ "<fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master>"
			+ "</fo:layout-master-set><xsl:for-each select=\"//item[@n &lt; 3]\"><fo:page-sequence master-reference=\"p\">"
			+ "<fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\".\"/></fo:block></fo:flow></fo:page-sequence>"
			+ "</xsl:for-each></fo:root></xsl:template></xsl:stylesheet>");
		dm.addFile(fo, false);
		int before = dm.stylesheetResults.getChildCount();
		// A stylesheet with output method pdf yields a PDF result and a question whether to browse
		// it; No keeps the result listed without a viewer.
		contextMenu(documentPath(), "Apply Stylesheet", fo.getAbsolutePath());
		assertEquals("Browse Generated PDF?", ((JOptionPane) showing(JDialog.class, "PXSLT Result").getContentPane().getComponent(0)).getMessage());
		answerDialog(JOptionPane.NO_OPTION);
		assertEquals(before + 1, dm.stylesheetResults.getChildCount());
		ResultFile pdf = (ResultFile) dm.stylesheetResults.getChild(before);
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
		String text = new String(Files.readAllBytes(new File(pdf.getPath()).toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("%PDF"));
		assertTrue(text.contains("/Count 3")); // a page for each of the items 0, 1 and 2

		// browsing it runs the viewer with the path as one argument, spaces and all
		File spaced = new File(home, "with space/result.pdf");
		assertTrue(spaced.getParentFile().mkdir());
		Files.copy(new File(pdf.getPath()).toPath(), spaced.toPath());
		pdf.setPath(spaced.getAbsolutePath());
		String viewer = wb.getSettings().getPdfViewerCommand();
		// The viewer command becomes touch, so a marker file beside the spaced path appears only
		// if %f arrived as one argument.
		wb.getSettings().setPdfViewerCommand("touch %f.seen");
		TreePath pdfRow = dm.rootPath(dm.stylesheetResults).pathByAddingChild(pdf);
		SwingUtilities.invokeLater(() -> dm.tree.setSelectionPath(pdfRow)); // the question is modal
		answerDialog(JOptionPane.YES_OPTION);
		waitFor(() -> new File(spaced + ".seen").exists());
		wb.getSettings().setPdfViewerCommand(viewer);

		onEdt(() -> { // not through its row: selecting a PDF result asks to browse it
			pdf.cleanup();
			dm.stylesheetResults.children.remove(pdf);
			dm.refresh();
		});
		// Removing the PDF stylesheet leaves the one stylesheet the workbench started with.
		contextMenu(dm.rootPath(dm.stylesheets).pathByAddingChild(dm.stylesheets.findStylesheet(fo.getAbsolutePath())), "Remove");
		assertEquals(1, dm.stylesheets.getChildCount());
		assertTrue(fo.delete());
	}

	@Test
	void createPdomListsItAndShowInfoCountsItsNodes() throws Exception {
		File source = write("small.xml", "<r n=\"1\"><a>x</a><b/></r>"), target = new File(home, "small.pdom");
		contextMenu(dm.rootPath(dm.documents), "Create PDOM...");
		JDialog dialog = showing(JDialog.class, "Create PDOM");
		onEdt(() -> {
			field(dialog, "The file name/URL").setText(source.getAbsolutePath());
			field(dialog, "The file name for the PDOM").setText(target.getAbsolutePath());
			find(dialog, JButton.class, b -> "create".equals(b.getText())).doClick();
		});
		// The new PDOM entry is read at index 1, after the shared document.
		waitFor(() -> dm.documents.getChildCount() == 2);
		DocumentEntry pdom = (DocumentEntry) dm.documents.getChild(1);
		assertEquals(target.getAbsolutePath(), pdom.getName());
		TreePath row = dm.rootPath(dm.documents).pathByAddingChild(pdom);
		contextMenu(row, "Show Info");
		// document, r, @n, a, its text and b
		waitFor(() -> page().contains("<td>Source</td><td>" + target + "</td>"));
		assertTrue(page().contains("<td>DocumentType</td><td>PDOM</td></tr><tr><td>DOM</td><td>Persistent</td>"));
		assertTrue(page().contains("<td>Nodes</td><td>6</td>"));

		contextMenu(row, "Remove");
		assertTrue(target.delete() && source.delete());
	}

	@Test
	void collectionIsCreatedOpenedAndItsLockReported() throws Exception {
		// The lock file inside the directory marks the collection as open.
		File dir = new File(home, "books"), lock = new File(dir, "__pdom_collection__.lock");
		TreePath root = dm.rootPath(dm.collections);
		contextMenu(root, "Create Collection...");
		JFileChooser chooser = find(showing(JDialog.class, "Select Collection Directory"), JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
		waitFor(() -> dm.collections.getChildCount() == 1);
		assertEquals(dir.getAbsolutePath(), dm.collections.getChild(0).toString());
		assertTrue(lock.exists());

		// a second open finds the lock; not overriding it leaves the one listed
		JRadioButton xmlType = find(wb.openDialog, JRadioButton.class, b -> "XML File".equals(b.getText()));
		onEdt(() -> find(wb.openDialog, JRadioButton.class, b -> "PDOM Collection".equals(b.getText())).setSelected(true));
		openTyped(dir);
		JDialog ask = showing(JDialog.class, "PDOM Collection Lock Problem");
		assertEquals("Override Existing Collection Lock for:\n" + dir + "?", ((JOptionPane) ask.getContentPane().getComponent(0)).getMessage());
		answerDialog(JOptionPane.NO_OPTION);
		// Declining the override makes the open fail with a message in the info label and adds no
		// second entry.
		waitFor(() -> wb.queryPanel.infoLabel.getText().startsWith("Could not open PDOM Collection: "));
		assertEquals(1, dm.collections.getChildCount());

		TreePath row = root.pathByAddingChild(dm.collections.getChild(0));
		onEdt(() -> dm.tree.expandPath(row));
		contextMenu(row, "Close");
		assertEquals(0, dm.collections.getChildCount());
		// Close deletes the lock file, so the next open goes through without the question.
		assertFalse(lock.exists());
		contextMenu(root, "Open Collection...");
		waitFor(() -> wb.openDialog.isShowing());
		onEdt(() -> {
			find(wb.openDialog, JTextField.class, f -> true).setText(dir.getAbsolutePath());
			find(wb.openDialog, JButton.class, b -> "Open".equals(b.getText())).doClick();
		});
		waitFor(() -> dm.collections.getChildCount() == 1);
		assertTrue(lock.exists());
		assertTrue(dm.tree.getRowForPath(root.pathByAddingChild(dm.collections.getChild(0))) >= 0); // shown at once
		contextMenu(root.pathByAddingChild(dm.collections.getChild(0)), "Close");
		onEdt(() -> xmlType.setSelected(true));
	}

	@Test
	void indicesRowCreatesDataAndFulltextIndexes() throws Exception {
		File dir = new File(home, "indexed");
		wb.getSettings().setCompressSegments(true); // Settings > PDOM Creation > Compressed
		PDOMCollection c = wb.getSettings().createPdomCollection(dir);
		// Compression is switched off again at once; the collection keeps it in its own factory,
		// as the next line checks.
		wb.getSettings().setCompressSegments(false);
		assertTrue(c.getFileDataServerFactory().getCompressSegments());
		// The key 1 sits in e/@k of both documents: a.pdom holds keys 1 and 2, b.pdom holds key 1.
		for (String[] d : new String[][] { { "a.pdom", "<r><e k='1'>red fox</e><e k='2'>blue</e></r>" }, { "b.pdom", "<r><e k='1'>red</e></r>" } }) {
			PDOM p = c.getPDOMFactory().create(new File(dir, d[0]));
			c.getPDOMParserFactory().newParser().parse(new ByteArrayInputStream(d[1].getBytes("UTF-8")), p);
			p.commit();
			p.close();
		}
		dm.addCollection(c);
		waitFor(() -> dm.collections.getChildCount() == 1);
		ResultNode info = (ResultNode) dm.collections.getChild(0);
		// The collection row's second child is its indices node.
		ResultNode indices = (ResultNode) info.getChild(1);
		TreePath row = dm.rootPath(dm.collections).pathByAddingChild(info).pathByAddingChild(indices);

		// single-valued the key 1, found in both documents, is refused; multi-valued it is indexed
		for (boolean multi : new boolean[] { false, true }) {
			contextMenu(row, "Create Data Index...");
			IndexCreationDialog data = showing(IndexCreationDialog.class, "PDOM Index Creation Form");
			onEdt(() -> {
				field(data, "Enter here the name").setText("k");
				field(data, "Enter the (local) name of the elements").setText("e");
				field(data, "Enter the (local) name of the element/").setText("@k");
				// The multi-valued box starts checked, so one click makes the index single-valued.
				if (!multi) find(data, JCheckBox.class, b -> "multi-valued".equals(b.getText())).doClick();
				find(data, JButton.class, b -> "OK".equals(b.getText())).doClick();
			});
			if (multi) waitFor(() -> data.onOK); // the dialog's worker has listed the index
			else {
				// The failure dialog has an empty title.
				Object message = ((JOptionPane) showing(JDialog.class, "").getContentPane().getComponent(0)).getMessage();
				assertTrue(message.toString().startsWith("Index Creation Failed"), message.toString());
				answerDialog(JOptionPane.OK_OPTION);
				assertEquals(0, indices.getChildCount());
			}
		}
		assertEquals("k", indices.getChild(0).toString());
		assertTrue(new File(dir, "k.index").isFile());
		// The info label keeps the progress of the last document indexed, 2 of 2.
		assertEquals("Creating index 'k': 2 of 2 documents", wb.queryPanel.infoLabel.getText());

		contextMenu(row, "Create Fulltext Index...");
		IndexDefinitionDialog words = showing(IndexDefinitionDialog.class, "Fulltext Index Definition Form");
		assertFalse(find(words, JButton.class, b -> "OK".equals(b.getText())).isEnabled()); // no name yet
		onEdt(() -> {
			field(words, "The name of the fulltext index").setText("words");
			find(words, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		waitFor(() -> words.confirmed);
		// The indices node lists the index names in creation order.
		assertEquals("[k, words]", indices.children.toString());
		assertTrue(new File(dir, "words.index").isFile());

		// a read-only document shows its nodes as source again once its attached stylesheet is removed
		File attached = write("attached.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>");
		dm.addFile(attached, false);
		// a is the first child of the first document in the collection.
		Object a = dm.treeModel.getChild(info.getChild(0), 0);
		TreePath aRow = row.getParentPath().pathByAddingChild(info.getChild(0)).pathByAddingChild(a);
		contextMenu(aRow, "Attach Stylesheet", attached.getAbsolutePath());
		contextMenu(dm.rootPath(dm.stylesheets).pathByAddingChild(dm.stylesheets.findStylesheet(attached.getAbsolutePath())), "Remove");
		select(aRow.pathByAddingChild(dm.treeModel.getChild(a, 0)));
		waitFor(() -> wb.getEditor().editor.getText().contains("red fox"));
		// Closing the collection row leaves no collection behind for later tests.
		contextMenu(row.getParentPath(), "Close");
	}

	@Test
	void documentMenuShowsStructureAndInfoAndRemoves() throws Exception {
		File books = write("books.xml", "<lib><book id='1'><title>A</title></book><book id='2' lang='en'><title>B</title><year/></book></lib>");
		openTyped(books);
		// books.xml is listed first, before the shared document.
		waitFor(() -> dm.documents.getChildCount() == 2);
		DocumentEntry entry = (DocumentEntry) dm.documents.getChild(0);
		assertEquals(books.getAbsolutePath(), entry.getName());
		TreePath row = dm.rootPath(dm.documents).pathByAddingChild(entry);
		contextMenu(row, "Structure Guide");
		// The guide lists each element and attribute name once, indented by depth, in first-seen
		// order, so lang and year from the second book come after title.
		waitFor(() -> "\n#document\n\tlib\n\t\tbook\n\t\t\t@id\n\t\t\ttitle\n\t\t\t@lang\n\t\t\tyear".equals(wb.getEditor().editor.getText()));
		contextMenu(row, "Show Info");
		waitFor(() -> page().contains("<td>Source</td><td>" + books + "</td>"));
		assertTrue(page().contains("<td>DocumentType</td><td>XMLDocument</td></tr><tr><td>DOM</td><td>Transient</td></tr><tr><td>Readonly</td>"
			+ "<td>false</td></tr><tr><td>Modified</td><td>false</td></tr><tr><td>Editable</td><td>true</td>"));

		contextMenu(row, "Remove");
		assertEquals(1, dm.documents.getChildCount());
		// The shared document is again the only one left.
		assertEquals(xml.getAbsolutePath(), document().getName());
		assertTrue(books.delete());
	}
}
