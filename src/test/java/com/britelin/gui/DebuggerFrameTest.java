/*
 * Runs DebuggerFrame.main as a whole program on a daemon thread. start writes the stylesheet and
 * input to the temp directory, launches main, finds the frame among the windows and waits for the
 * first pause. Each step clicks a debug menu item on the event thread, then waits until the run
 * thread is WAITING on debugger.lock at another currentElement; a dialog fails the step. A
 * security manager records the System.exit status and throws, so the program's exit does not end
 * the test JVM. runToTheEnd and end answer the closing "Restart" dialog with Cancel and expect
 * status 0.
 */
package com.britelin.gui;

import static com.britelin.gui.WorkbenchTest.answerDialog;
import static com.britelin.gui.WorkbenchTest.find;
import static com.britelin.gui.WorkbenchTest.onEdt;
import static com.britelin.gui.WorkbenchTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The XSLT debugger as its own program: main on a stylesheet and an input, driven by its debug menu. */
@Timeout(120)
class DebuggerFrameTest {

	static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n";

	@TempDir
	Path dir;
	Thread run;
	DebuggerFrame debugger;
	volatile Integer exitStatus;

	/** The program exits when its frame closes; the exit is kept from ending the test JVM. */
	@BeforeEach
	void keepJvm() {
		DebuggerFrame.transformer = null; // as at the start of the program: main compiles the stylesheet
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission grants every permission, so only the overridden checkExit
			// refuses anything.
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				// The status is stored before throwing so that end and close can poll exitStatus;
				// the exception stops the JVM from exiting.
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** Closes the frame of a run that a failed test left open. */
	@AfterEach
	void close() throws Exception {
		try {
			// A set exitStatus means the program already ended; otherwise disposing the frame
			// makes it exit, and the wait keeps the security manager in place until it has.
			if (exitStatus == null && debugger != null) {
				onEdt(debugger::dispose);
				waitFor(() -> exitStatus != null);
			}
		} finally {
			// Removing the manager in finally keeps a timed-out wait from leaving it installed.
			System.setSecurityManager(null);
		}
	}

	/** Starts the program on its own thread and waits for the first pause. */
	void start(String xsl, String xml) throws Exception {
		File style = Files.writeString(dir.resolve("style.xsl"), xsl).toFile();
		File input = Files.writeString(dir.resolve("in.xml"), xml).toFile();
		run = new Thread(() -> {
			try {
				DebuggerFrame.main(new String[] { style.getPath(), input.getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon thread, a run still blocked in the debugger cannot keep the JVM alive after
		// the tests.
		run.setDaemon(true);
		run.start();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof DebuggerFrame && w.isDisplayable()) debugger = (DebuggerFrame) w;
			return debugger != null;
		});
		// With null as the element left, the first pause must have a non-null currentElement to
		// count.
		paused(null);
	}

	/**
	 * Gives the option pane of a showing dialog owned by the frame, or null when none is showing.
	 */
	JOptionPane dialog() {
		for (Window w : debugger.getOwnedWindows())
			if (w instanceof JDialog && w.isShowing()) return find(((JDialog) w).getContentPane(), JOptionPane.class, p -> true);
		return null;
	}

	/** Waits until the run waits in the debugger at another element than the one it left; a dialog fails. */
	void paused(Object left) throws Exception {
		waitFor(() -> {
			// The thread info gives the thread's state and the monitor it waits on. Matching that
			// monitor's identity hash with debugger.lock tells a debugger pause apart from other
			// waits.
			ThreadInfo t = ManagementFactory.getThreadMXBean().getThreadInfo(run.getId());
			// A showing dialog also ends the wait, so the assertion below reports its message
			// instead of timing out.
			return dialog() != null || t != null && debugger.currentElement != left && t.getThreadState() == Thread.State.WAITING
				&& t.getLockInfo() != null && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(debugger.lock);
		});
		assertNull(dialog(), () -> dialog().getMessage().toString());
	}

	void step(JMenuItem item) throws Exception {
		// The element before the click is kept so that paused waits for the run to move past it.
		Object at = debugger.currentElement;
		onEdt(item::doClick);
		paused(at);
	}

	/** Runs to the end: the views are checked before the dialog is answered. */
	void runToTheEnd() throws Exception {
		onEdt(debugger.runItem::doClick);
		waitFor(() -> dialog() != null);
		assertEquals("Transformation Finished, Restart", dialog().getMessage());
	}

	/** Cancel ends the program. */
	void end() throws Exception {
		answerDialog(JOptionPane.CANCEL_OPTION);
		waitFor(() -> exitStatus != null);
		assertEquals(0, exitStatus);
	}

	/** The rows of a node list as its renderer draws them. */
	static String names(JList<Object> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			names.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)).getText());
		return names.toString();
	}

	@Test
	void pausesAtTheFirstElementStepsAndRuns() throws Exception {
		// Variable n is count(//b), which is 3 for this input, and the value-of writes n * 2, so
		// the result must be <out>6</out>.
		start(XSL + "<xsl:template match=\"/\">\n<out><xsl:variable name=\"n\" select=\"count(//b)\"/>"
			+ "<xsl:value-of select=\"$n * 2\"/></out>\n</xsl:template>\n</xsl:stylesheet>", "<a><b/><b/><b/></a>");
		assertEquals(" ", debugger.statusLabel.getText());
		assertEquals("<xsl:template match=\"/\">", debugger.stylesheetEditor.getSelectedText());
		assertEquals(0, debugger.callStackList.getModel().getSize());

		step(debugger.stepIntoItem);
		assertEquals("<out>", debugger.stylesheetEditor.getSelectedText());
		assertEquals("template 2:25", debugger.callStackList.getModel().getElementAt(0));

		// Two more steps pass <out> and the variable, so the run stops at value-of with n in
		// scope.
		step(debugger.stepIntoItem);
		step(debugger.stepIntoItem);
		assertEquals("<xsl:value-of select=\"$n * 2\"/>", debugger.stylesheetEditor.getSelectedText());
		assertEquals("n", debugger.variablesTable.getValueAt(0, 0));
		assertEquals("number", debugger.variablesTable.getValueAt(0, 1).toString());
		onEdt(() -> debugger.variablesTable.setRowSelectionInterval(0, 0));
		assertEquals("3", debugger.variablesPanel.simpleText.getText());

		runToTheEnd();
		waitFor(() -> "<out>6</out>".equals(debugger.resultEditor.getText()));
		assertEquals("PXSLT Debugger (Finished)", debugger.getTitle());
		end();
	}

	@Test
	void pausesOnInputsLongerThanMaxNodeChars() throws Exception {
		StringBuilder xml = new StringBuilder("<doc>\n");
		// 700 lines of about 22 characters make roughly 15,000 characters, far more than the
		// context view shows.
		for (int i = 0; i < 700; i++) xml.append("\t<line>text ").append(i).append("</line>\n");
		start(XSL + "<xsl:template match=\"/\">\n<out><xsl:value-of select=\"count(//line)\"/></out>\n</xsl:template>\n</xsl:stylesheet>",
			xml.append("</doc>").toString());
		DebuggerFrame.ContextPanel context = debugger.contextPanel;
		// The context panel is filled even while it is not showing.
		assertFalse(context.isShowing());
		assertEquals("1 nodes, context node @ 1", context.summaryLabel.getText());
		String shown = context.sourceEditor.getText();
		assertTrue(xml.toString().startsWith(shown)); // the document, cut at max. node chars
		// The cut may land up to 100 characters either side of maxNodeChars.
		assertEquals(debugger.maxNodeChars, shown.length(), 100);

		step(debugger.stepIntoItem);
		assertEquals("<out>", debugger.stylesheetEditor.getSelectedText());
		runToTheEnd();
		end();
	}

	@Test
	void viewsKeepTheLastNodesAfterTheRun() throws Exception {
		String xsl = XSL + "<xsl:variable name=\"ends\" select=\"//c | /a\"/>\n<xsl:template match=\"/\">\n<out>"
			+ "<xsl:for-each select=\"a/*\"><i><xsl:value-of select=\"@n\"/></i></xsl:for-each></out>\n</xsl:template>\n</xsl:stylesheet>";
		start(xsl, "<a><b n=\"1\"/><c n=\"2\"/><b n=\"3\"/></a>");
		// The caret one character into <i> picks that element for Run to Cursor, which pauses
		// inside the for-each over the three children of a.
		onEdt(() -> debugger.stylesheetEditor.setCaretPosition(xsl.indexOf("<i>") + 1));
		step(debugger.runToCursorItem);
		assertEquals("3 nodes, context node @ 1", debugger.contextPanel.summaryLabel.getText());

		runToTheEnd();
		// After the run the context list still holds the for-each nodes from the last pause.
		assertEquals("[<b>, <c>, <b>]", names(debugger.contextPanel.nodeList));
		assertEquals("G: ends", debugger.variablesTable.getValueAt(0, 0));
		assertEquals("node-set", debugger.variablesTable.getValueAt(0, 1).toString());
		onEdt(() -> debugger.variablesTable.setRowSelectionInterval(0, 0));
		// The union //c | /a comes back in document order, a before c.
		assertEquals("[<a>, <c>]", names(debugger.variablesPanel.nodeSetPanel.nodeList));
		end();
	}

	@Test
	void aBreakpointShowsItsOwnStylesheet() throws Exception {
		Files.writeString(dir.resolve("inc.xsl"), XSL + "<xsl:template match=\"b\">\n<i/>\n</xsl:template>\n</xsl:stylesheet>");
		String xsl = XSL + "<xsl:include href=\"inc.xsl\"/>\n<xsl:template match=\"/\">\n<out><xsl:apply-templates select=\"a/b\"/></out>\n</xsl:template>\n</xsl:stylesheet>";
		start(xsl, "<a><b/></a>");
		onEdt(() -> {
			// The breakpoint goes on the main stylesheet's template, where the caret was put.
			debugger.stylesheetEditor.setCaretPosition(xsl.indexOf("<xsl:template") + 1);
			debugger.addBreakpointItem.doClick();
		});
		while (!"<i/>".equals(debugger.stylesheetEditor.getSelectedText())) step(debugger.stepIntoItem); // in inc.xsl
		// Selecting the breakpoint brings back the main stylesheet with its template line
		// selected, though the run is paused in inc.xsl.
		onEdt(() -> debugger.breakpointsPanel.breakpointList.setSelectedIndex(0));
		assertEquals("<xsl:template match=\"/\">", debugger.stylesheetEditor.getSelectedText());
		runToTheEnd();
		end();
	}
}
