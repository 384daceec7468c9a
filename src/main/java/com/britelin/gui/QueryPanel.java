/*
 * Builds the workbench's main query view: a source tree on the left, a card panel of output views
 * above an XPath query editor on the right, and a status label with a progress bar along the
 * bottom. Tree selection, the execute button and the tree's popup menu are all forwarded to the
 * owner frame's document manager. Status methods may be called from any thread; each queues its
 * label and bar update on the event dispatch thread, and a daemon StatusClearer started by the
 * constructor blanks text left unchanged. Query history is a capped list walked by the < and >
 * buttons through a shared index.
 */
package com.britelin.gui;

import com.britelin.jaxp.SerializerFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import nothome.mswindows.IECanvas;

import org.syntax.jedit.tokenmarker.Token;
import org.w3c.dom.Node;

/**
 * Handles output display for query Results.
 */
public class QueryPanel extends JPanel {

  Color successColor = new Color(0xa000);

  Color defaultColor = Color.black;

  Color errorColor = new Color(0xa00000);

  Color statusColor = new Color(0x606000);

  /**
   * Past queries, oldest first, capped at 50 entries by addQuery.
   */
  Vector queryHistory = new Vector(4);

  /**
   * Position in queryHistory used by the nav buttons; addQuery sets it to the size, one past the
   * newest entry, and the buttons keep it within 0 to size-1.
   */
  int historyIndex;

  IECanvas ieCanvas;

  com.britelin.gui.editor.SourceEditor syntaxPane = null;

  static SerializerFactory serializerFactory;

  WorkbenchFrame mainWindow;

  DropTarget dropTarget;

  static final String HR_TAG = "<hr>";

  static {
    // Creates the shared serializer for XML with tab indentation and no prolog; any exception is
    // ignored, so serializerFactory may be left null or partly configured.
    try {
      serializerFactory = SerializerFactory.newInstance("XML");
      serializerFactory.setIndentationString("\t");
      serializerFactory.setWriteProlog(false);
    } catch (Exception none) {
    }
  }

  /**
   * Set the output display area title string.
   */
  void setOutputTitle(String title) {
    ((TitledBorder) outputCards.getBorder()).setTitle(title);
    outputCards.repaint();
  }

  void setTreeRenderer() {
    sourceTree.setCellRenderer(new DocumentTreeCellRenderer());
  }

  /**
   * Show a status message in the bottom-right location.
   */
  final void showStatus(String message) {
    // Min and max of zero leave the bar empty with no percentage text.
    setStatus(statusColor, message, 0, 0, 0);
    mainWindow.logDebug(message);
  }

  /**
   * Show a Done status message in green.
   */
  final void showDone(String message) {
    // Value 100 in the range 0 to 100 shows a full bar.
    setStatus(successColor, message, 100, 0, 100);
    mainWindow.logDebug(message);
  }

  /**
   * Show an Exception error in red output area.
   */
  final void showException(String message, Throwable e) {
    showError(message + ": " + ErrorMessages.describe(e));
  }

  /**
   * Show an error message in red in the status area.
   */
  final void showError(String message) {
    setStatus(errorColor, message, 0, 0, 0);
    mainWindow.logDebug("ERROR:\n  " + message);
  }

  /**
   * Show an progress message in the status area.
   */
  final void showProgress(String message, long current, long min, long max) {
    setStatus(defaultColor, message, current, min, max);
  }

  /**
   * Updates the status label and the progress bar on the event thread.
   */
  private void setStatus(Color c, String message, final long _cur,
    final long _min, final long _max) {
    // The label and bar are only touched inside this task, on the event dispatch thread; the range
    // values are copied into fields because the loop below shifts them.
    SwingUtilities.invokeLater(new Runnable() {
        long current = _cur;
        long min = _min;
        long max = _max;
        public void run() {
          // Colors are compared by reference, so an equal but distinct Color object still resets
          // the foreground.
          if (infoLabel.getForeground() != c) infoLabel.setForeground(c);
          String text = message;
          // Long messages keep their first and last 60 characters: a 200-character message becomes
          // 60 + " ... " + 60 = 125 characters.
          if (text.length() > 130)
            text = text.substring(0, 60) + " ... "
              + text.substring((text.length() - 60), text.length());
          if (!text.equals(infoLabel.getText()))
            infoLabel.setText(text);

          // JProgressBar takes ints, so all three values are halved together until max fits,
          // keeping their ratio; for example max 2^32 shifts twice to 2^30 while current 2^31
          // becomes 2^29.
          while (max > Integer.MAX_VALUE) {
            max >>>= 1;
            current >>>= 1;
            min >>>= 1;
          }
          int i = (int) current;
          int mnm = (int) min;
          int mxm = (int) max;
          if (progressBar.getMinimum() != mnm) progressBar.setMinimum(mnm);
          if (progressBar.getMaximum() != mxm) progressBar.setMaximum(mxm);
          if (progressBar.getValue() != i) progressBar.setValue(i);
          // Percentage text appears only for a non-empty range, so plain status messages with
          // range 0 to 0 show none.
          progressBar.setStringPainted(mnm != mxm);
        }
      });
  }

  /**
   * Clear status area text.
   */
  final void clearStatus() {
    // An empty message with a zero range; StatusClearer calls this when the label text is
    // unchanged between two checks.
    showProgress("", 0, 0, 0);
  }

  final void repaintStatus() {
    // Paints the status area now rather than through the repaint queue.
    infoPanel.paintImmediately(infoPanel.getVisibleRect());
    infoLabel.paintImmediately(infoLabel.getVisibleRect());
  }

  /**
   * A method to manage the query history.
   */
  public void addQuery(String query) {
    queryHistory.addElement(query);
    // Beyond 50 entries the oldest is dropped, so the list never holds more than 50.
    if (queryHistory.size() > 50)
      queryHistory.removeElementAt(0);
    // One past the newest entry, so the first < press loads the newest query and > stays disabled.
    historyIndex = queryHistory.size();
    previousButton.setEnabled(true);
    nextButton.setEnabled(false);
  }

  public int historySize() {
    return queryHistory.size();
  }

  public int getHistoryIndex() {
    return historyIndex;
  }

  public String currentQuery() {
    // Needs historyIndex below the history size; directly after addQuery the index equals the
    // size.
    return (String) queryHistory.elementAt(historyIndex);
  }

  public String getQuery(int index) {
    return (String) queryHistory.elementAt(index);
  }

  public int advanceHistory() {
    // No bounds check here; onNextQuery and onPreviousQuery test the bounds before calling these.
    return ++historyIndex;
  }

  public int retreatHistory() {
    return --historyIndex;
  }

  final JTree getSourceTree() {
    return sourceTree;
  }

  final JPanel getOutputCards() {
    return outputCards;
  }

  final JButton getExecuteButton() {
    return executeButton;
  }

  /**
   * Appends the text content of a node to the buffer, stopping after
   * about 2000 characters.
   */
  static void appendText(Node node, StringBuffer buf) {
    // The limit is checked before each node, so output can pass 2000 by one text node plus the
    // marker: a 1990-character buffer and a 50-character text node give 2040 characters, then
    // "\n...".
    if (buf.length() > 2000)return;
    short type = node.getNodeType();
    if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
      buf.append(node.getNodeValue());
      if (buf.length() >= 2000)
        buf.append("\n...");
    } else {
      for (Node child = node.getFirstChild(); child != null;
          child = child.getNextSibling()) {
        if (buf.length() > 2000)return;
        appendText(child, buf);
      }
    }
  }

  JEditorPane getOutputPane() {
    return outputPane;
  }

  /**
   * Replaces the viewer with a fresh, empty read-only HTML pane, dropping the old pane's content;
   * callers must use the returned pane or getOutputPane afterwards, since the field changes.
   */
  JEditorPane recreateOutputPane() {
    outputScrollPane.remove(outputPane);
    outputPane = new JEditorPane();
    outputPane.setEditable(false);
    outputPane.setContentType("text/html");
    outputScrollPane.setViewportView(outputPane);
    return outputPane;
  }

  final String getQueryText() {
    return queryText.getText();
  }

  final void showLog() {
    // The card name must match the one used when the constructor adds the debug log.
    setOutputTitle("Log:");
    ((CardLayout) (outputCards.getLayout())).show(outputCards, "log");
  }

  // ---------------------- ui -----------------------

  public QueryPanel(WorkbenchFrame mainWindow) {
    this.mainWindow = mainWindow;

    initComponents();

    com.britelin.gui.editor.EditorSettings settings = com.britelin.gui.editor.EditorSettings.getDefaults();
    settings.lineHighlight = false;
    settings.bracketHighlight = false;
    settings.eolMarkers = false;
    com.britelin.gui.editor.SyntaxStyle[] styles = settings.styles;
    // Only these six token types get their own style.
    styles[Token.COMMENT1] = new com.britelin.gui.editor.SyntaxStyle(new Color(0x404040), true, false);
    styles[Token.COMMENT2] = new com.britelin.gui.editor.SyntaxStyle(new Color(0x404040), false, false);
    styles[Token.KEYWORD1] = new com.britelin.gui.editor.SyntaxStyle(new Color(0x0a0), false, false);
    styles[Token.LITERAL1] = new com.britelin.gui.editor.SyntaxStyle(new Color(0x008000), false, false);
    styles[Token.LABEL] = new com.britelin.gui.editor.SyntaxStyle(Color.orange, false, false);
    styles[Token.INVALID] = new com.britelin.gui.editor.SyntaxStyle(Color.red, false, true);
    syntaxPane = new com.britelin.gui.editor.SourceEditor(settings);
    syntaxPane.getDocument().getDocumentProperties().put("tabSize", new Integer(4));
    outputCards.add("syntax_formatted", syntaxPane);

    // The IE canvas card exists only when the settings report the canvas loaded; otherwise
    // ieCanvas stays null and no "ie_formatted" card is added.
    if (this.mainWindow.getSettings().isIecanvasLoaded()) {
      ieCanvas = new IECanvas();
      ieCanvas.setVisible(false);
      JPanel wrap = new JPanel();
      wrap.setLayout(new BorderLayout());
      wrap.setMinimumSize(new Dimension(100, 100));
      wrap.add("Center", ieCanvas);
      outputCards.add("ie_formatted", wrap);
    }
    // The frame's debug log component is reused as the "log" card that showLog switches to.
    outputCards.add("log", this.mainWindow.debugLog);

    sourceTree.putClientProperty("JTree.lineStyle", "Angled");
    sourceTree.setShowsRootHandles(false);

    sourceTree.addMouseListener(new PopupHandler(this));

    // Daemon, so this polling thread does not keep the JVM running once only daemon threads
    // remain.
    Thread t = new StatusClearer(this);
    t.setDaemon(true);
    t.start();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    mainSplit = new JSplitPane();
    sourcesPanel = new JPanel();
    sourceScrollPane = new JScrollPane();
    sourceTree = new JTree();
    outputSplit = new JSplitPane();
    outputCards = new JPanel();
    outputScrollPane = new JScrollPane();
    outputPane = new JEditorPane();
    queryPanel = new JPanel();
    queryScrollPane = new JScrollPane();
    queryText = new JTextArea();
    queryControlPanel = new JPanel();
    navPanel = new JPanel();
    previousButton = new JButton();
    nextButton = new JButton();
    executePanel = new JPanel();
    executeButton = new JButton();
    infoPanel = new JPanel();
    infoLabel = new JLabel();
    progressBar = new JProgressBar();

    setLayout(new BorderLayout(0, 2));

    // A negative location makes the split pane lay out from the components' preferred sizes, such
    // as the 220-pixel source scroll pane.
    mainSplit.setDividerLocation(-1);
    mainSplit.setDividerSize(6);
    // The sources side takes 35% of any extra width when the window grows.
    mainSplit.setResizeWeight(0.35);
    sourcesPanel.setLayout(new BorderLayout());

    sourcesPanel.setBorder(new TitledBorder("Sources"));
    sourceScrollPane.setPreferredSize(new Dimension(220, 220));
    sourceScrollPane.setMinimumSize(new Dimension(120, 120));
    sourceTree.setDoubleBuffered(true);
    sourceTree.setRootVisible(false);
    sourceTree.setCellRenderer(new DocumentTreeCellRenderer());
    sourceTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        onSourceSelected(e);
      }
    });

    sourceScrollPane.setViewportView(sourceTree);

    sourcesPanel.add(sourceScrollPane, "Center");

    mainSplit.setLeftComponent(sourcesPanel);

    outputSplit.setDividerSize(6);
    // The output area takes 70% of any extra height.
    outputSplit.setResizeWeight(0.70);
    // Output on top, query below.
    outputSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    outputCards.setLayout(new CardLayout());

    outputCards.setBorder(new TitledBorder("Output"));
    outputPane.setEditable(false);
    outputPane.setContentType("text/html");
    outputScrollPane.setViewportView(outputPane);

    // Card names are the keys for CardLayout.show; "html_formatted" is added first, so it is the
    // card shown initially.
    outputCards.add(outputScrollPane, "html_formatted");

    outputSplit.setTopComponent(outputCards);

    queryPanel.setLayout(new BorderLayout());

    queryPanel.setBorder(new TitledBorder("XPath Query"));
    queryText.setToolTipText("Query Text Input Area");
    queryText.setTabSize(4);
    queryText.setRows(3);
    queryScrollPane.setViewportView(queryText);

    queryPanel.add(queryScrollPane, "Center");

    queryControlPanel.setLayout(new BorderLayout());

    // The buttons sit side by side.
    navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.X_AXIS));

    previousButton.setToolTipText("goto previous query");
    previousButton.setText("<");
    previousButton.setEnabled(false);
    previousButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onPreviousQuery(e);
      }
    });

    navPanel.add(previousButton);

    nextButton.setToolTipText("goto next query");
    nextButton.setText(">");
    nextButton.setEnabled(false);
    nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onNextQuery(e);
      }
    });

    navPanel.add(nextButton);

    queryControlPanel.add(navPanel, "North");

    executePanel.setLayout(new GridLayout(1, 0));

    executeButton.setToolTipText("execute XPath query");
    executeButton.setText("execute");
    executeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onExecute(e);
      }
    });

    executePanel.add(executeButton);

    queryControlPanel.add(executePanel, "South");

    queryPanel.add(queryControlPanel, "East");

    outputSplit.setBottomComponent(queryPanel);

    mainSplit.setRightComponent(outputSplit);

    add(mainSplit, "Center");

    infoPanel.setLayout(new BorderLayout(2, 2));

    infoPanel.setBorder(new EtchedBorder());
    infoLabel.setText("Information....");
    infoPanel.add(infoLabel, "Center");

    progressBar.setBorderPainted(false);
    progressBar.setPreferredSize(new Dimension(200, 18));
    progressBar.setMinimumSize(new Dimension(100, 18));
    progressBar.setStringPainted(true);
    progressBar.setMaximumSize(new Dimension(32767, 18));
    infoPanel.add(progressBar, "East");

    add(infoPanel, "South");

  }

  private void onNextQuery(ActionEvent e) {
    int idx = getHistoryIndex();
    int sz = historySize();

    // Example: with 5 entries and index 2, the index moves to 3 and > stays enabled since 3 < 4;
    // from index 3 it moves to 4 and > is disabled.
    if (idx < (sz - 1)) {
      queryText.setText(getQuery(advanceHistory()));
      previousButton.setEnabled(true);
      nextButton.setEnabled(((idx + 1) < (sz - 1)));
    }
  }

  private void onPreviousQuery(ActionEvent e) {
    int idx = getHistoryIndex();
    int sz = historySize();

    // Example: from index 2 the index moves to 1 and < stays enabled since 2 > 1; from index 1 it
    // moves to 0 and < is disabled.
    if (idx > 0) {
      queryText.setText(getQuery(retreatHistory()));
      previousButton.setEnabled(idx > 1);
      nextButton.setEnabled(true);
    }
  }

  private void onSourceSelected(TreeSelectionEvent e) {
    mainWindow.getDocumentManager().onSelectionChanged();
  }

  // wraps a string in the start and end tags of the given element
  static String wrapElement(String elementName, String str) {
    // For example wrapElement("b", "x") returns "<b>x</b>"; str is inserted exactly as given.
    return new StringBuffer().append("<").append(elementName).append('>').append(str).append("</").append(elementName).append('>').toString();
  }

  private void onExecute(ActionEvent e) {
    mainWindow.getDocumentManager().executeQuery(queryText.getText());
  }

  /**
   * Package-visible so StatusClearer can read the current status text.
   */
  JLabel infoLabel;

  private JPanel infoPanel;

  private JButton nextButton;

  private JEditorPane outputPane;

  private JScrollPane outputScrollPane;

  private JPanel outputCards;

  private JTextArea queryText;

  private JPanel executePanel;

  private JSplitPane mainSplit;

  private JPanel sourcesPanel;

  private JScrollPane sourceScrollPane;

  private JTree sourceTree;

  private JPanel queryPanel;

  private JButton executeButton;

  private JPanel navPanel;

  private JSplitPane outputSplit;

  private JPanel queryControlPanel;

  private JButton previousButton;

  private JScrollPane queryScrollPane;

  private JProgressBar progressBar;

}
