/*
 * Runs an XSLT transformation under an interactive Swing debugger. main compiles the stylesheet,
 * passes the frame to the object from getTraceManager, sets it as error listener, and transforms
 * the input into a result whose output is discarded. Each call to a(c) decides from the running,
 * run-to-cursor, step and breakpoint state whether to pause. When it pauses, it shows the element
 * in the stylesheet editor, fills the context, variable and call-stack views, and then blocks on
 * lock until a menu item or F-key action calls lock.notify. Calls to a(e) render output as markup
 * into outputBuffer, which a daemon thread and a size threshold move into the Result tab. A
 * restart makes the next a(c) throw a marker exception that main catches, after which main
 * transforms again.
 */
package com.britelin.gui;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMURIResolver;
import com.britelin.refactored.org.apache.xalan.templates.ElemTemplate;
import com.britelin.refactored.org.apache.xalan.templates.ElemTemplateElement;
import com.britelin.refactored.org.apache.xalan.templates.Stylesheet;
import com.britelin.refactored.org.apache.xalan.templates.StylesheetRoot;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.refactored.org.apache.xml.utils.NodeVector;
import com.britelin.refactored.org.apache.xpath.XPathContext;
import com.britelin.util.dom.NodeListImpl;
import com.britelin.util.io.TempFileManager;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Var;
import com.britelin.xpath.XValue;
import com.britelin.xslt.transformer.XsltTransformer;

import com.britelin.gui.editor.EditorInputHandler;
import com.britelin.gui.editor.EditorSettings;
import com.britelin.gui.editor.SourceEditor;
import com.britelin.gui.editor.SyntaxStyle;
import com.britelin.gui.editor.TextPainter;
import com.britelin.gui.editor.XmlTokenMarker;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.syntax.jedit.tokenmarker.Token;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Three callback roles share this object: the a(...) methods are called during the transformation,
 * ActionListener handles the debug menu items, and ErrorListener reports XSLT problems. The fields
 * below are written by the Swing event thread and read by the thread blocked in a(c), and lock is
 * the handoff between the two.
 */
public class DebuggerFrame extends JFrame implements com.britelin.refactored.org.apache.xalan.a.b, ActionListener, ErrorListener {
    SourceEditor stylesheetEditor;
    SourceEditor resultEditor;
    ContextPanel contextPanel;
    TemplatesPanel templatesPanel;
    BreakpointPanel breakpointsPanel;
    VariablesPane variablesPanel;

    /**
     * Column 0 holds the variable name and column 1 a VariableEntry, whose toString supplies the
     * type; the selection listener reads column 1 to show the value.
     */
    JTable variablesTable;
    /**
     * Rows are index-aligned with stackElements, which the selection listener reads by the same
     * index.
     */
    JList callStackList;


    JTabbedPane tabPane;
    JLabel statusLabel = new JLabel("Welcome!");

    /**
     * The menu items are fields so that actionPerformed can tell them apart by event source;
     * createDebugMenu adds their accelerators and listeners.
     */
    JMenuItem stepIntoItem = new JMenuItem("step into");
    JMenuItem stepOverItem = new JMenuItem("step over");
    JMenuItem stepOutItem = new JMenuItem("step out");
    JMenuItem runToCursorItem = new JMenuItem("run to cursor");
    JMenuItem runItem = new JMenuItem("run");
    JMenuItem pauseItem = new JMenuItem("pause");
    JMenuItem exitItem = new JMenuItem("exit");
    JMenuItem addBreakpointItem = new JMenuItem("add breakpoint");
    JMenuItem showCurrentItem = new JMenuItem("show current");
    JMenuItem clearOutputItem = new JMenuItem("clear output");
    JMenuItem viewInBrowserItem = new JMenuItem("view in browser");
    JMenuItem restartItem = new JMenuItem("restart");
    JMenuItem reloadItem = new JMenuItem("reload");

    /**
     * Display editors content for left pane (available stylesheet sources).
     */
    Hashtable stylesheetSources = new Hashtable();
    /**
     * Display editors content for left pane (current stylesheet source).
     */
    String currentSystemId;
    /**
     * Stylesheet whose source is loaded in the editor. findElementAtCursor searches only its
     * templates, and breakpoint markers are drawn only for its elements.
     */
    Stylesheet currentStylesheet;
    String stylesheetPath;
    /**
     * All templates from the root and its imports and includes, in collection order; row i of the
     * templates table stands for templates.elementAt(i).
     */
    Vector templates;
    /**
     * Elements behind the call-stack rows; null stack entries are skipped here and in the list
     * alike, so the indices match.
     */
    Vector stackElements = new Vector(3);
    /**
     * Result text saved by case 1 of a(e) and restored by case 2; the stack becoming empty is
     * shown in the title.
     */
    Stack resultStack = new Stack();

    /**
     * Maps each breakpoint element to itself. Only the keys are used: a(c) checks them to force a
     * pause, and the painter checks them to draw markers.
     */
    Hashtable breakpoints = new Hashtable();

    /**
     * Pauses or runs transformation.
     */
    final Object lock = new Object();
    /**
     * Size of the element stack at the pause where a step over or step out was chosen; a(c)
     * compares later stack sizes against it.
     */
    int stackDepth;
    /**
     * Step over to right element.
     */
    boolean stepOverRequested;
    /**
     * Step out to the parent element.
     */
    boolean stepOutRequested;
    /**
     * Autorun after breakpoint reached and continues.
     */
    boolean running;
    /**
     * Restarts transformation if true.
     */
    boolean restartRequested;
    /**
     * Last processed node, if no context node available.
     */
    Node contextNode;
    /**
     * If not null then a run-to-cursor was requested. The transformation
     * continues to this element and will stop if this element is reached.
     */
    ElemTemplateElement runToElement;
    /**
     * Element of the latest event seen by a(c), whether it paused or not; "show current" returns
     * to it.
     */
    ElemTemplateElement currentElement;
    /**
     * Maximum lines visible in output view.
     */
    int maxOutputLines = 1000;
    /**
     * Passed to LimitedStringWriter in nodeToString and changed from the Options tab.
     */
    int maxNodeChars = 8000;
    /**
     * Program run by "view in browser" with the temporary HTML file path as its only argument.
     */
    String htmlBrowserCommand = "explorer.exe";
    /**
     * Counts events skipped while running or running to cursor; the status label is updated on
     * every 47th.
     */
    int updateCounter;
    /**
     * Rendered output not yet in the result editor. It is also the monitor held by resetOutput,
     * takeOutput and flushOutput, which the refresh thread shares.
     */
    StringBuffer outputBuffer = new StringBuffer();
    /**
     * Created on the first "view in browser" and overwritten on each later use.
     */
    File htmlFile;
    /**
     * Static so that main and a(c) share it. A null value makes main build a new transformer and
     * makes a(c) load the stylesheet from traceEvent.if_.
     */
    static TransformerImpl transformer;

    /**
     * Builds a read-only XML-highlighting editor with caret blinking and line and bracket
     * highlighting turned off; the stylesheet, result, context and variable views all use it.
     */
    static SourceEditor createEditor(int rows, int columns) {
        EditorSettings settings = EditorSettings.getDefaults();
        settings.editable = false;
        settings.columns = columns;
        settings.rows = rows;
        settings.caretBlinks = false;
        settings.lineHighlight = false;
        settings.bracketHighlight = false;

        // The styles array is indexed by the Token type constants, and only these six entries are
        // replaced.
        SyntaxStyle[] styles = settings.styles;
        styles[Token.COMMENT1] = new SyntaxStyle(new Color(0x404040), true, false);
        styles[Token.COMMENT2] = new SyntaxStyle(new Color(0x404040), false, false);
        styles[Token.KEYWORD1] = new SyntaxStyle(new Color(160), false, false);
        styles[Token.LITERAL1] = new SyntaxStyle(new Color(0x008000), false, false);
        styles[Token.LABEL] = new SyntaxStyle(Color.orange, false, false);
        styles[Token.INVALID] = new SyntaxStyle(Color.red, false, true);

        SourceEditor editor = new SourceEditor(settings);
        editor.setInputHandler(new EditorInputHandler());
        editor.setTokenMarker(new XmlTokenMarker());
        editor.getDocument().getDocumentProperties().put("tabSize", new Integer(4));
        return editor;
    }

    /**
     * Called once, from the constructor. The items are shared fields, so each call adds this frame
     * as a listener again, and a second call would deliver each click twice. The F2 to F7
     * accelerators match the key bindings the constructor adds to the editor. Restart and reload
     * are added only when restart is true, which is the case for the stylesheet-path constructor
     * that main uses.
     */
    JPopupMenu createDebugMenu(boolean restart) {
        JPopupMenu menu = new JPopupMenu();
        stepIntoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        stepOverItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        stepOutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        runToCursorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        runItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        pauseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));

        stepIntoItem.addActionListener(this);
        stepOverItem.addActionListener(this);
        stepOutItem.addActionListener(this);
        runToCursorItem.addActionListener(this);
        runItem.addActionListener(this);
        pauseItem.addActionListener(this);
        exitItem.addActionListener(this);
        addBreakpointItem.addActionListener(this);
        showCurrentItem.addActionListener(this);
        restartItem.addActionListener(this);
        reloadItem.addActionListener(this);
        stepIntoItem.setToolTipText("Performs single step processing for children / templates applied");
        stepOverItem.setToolTipText("Skips the node, proceeding with the next node at the same/parent level");
        stepOutItem.setToolTipText("Returns to the parent / caller");
        runToCursorItem.setToolTipText("Continues stylesheet processing. Stops if node under cursor is reached");
        runItem.setToolTipText("Continues Processing the stylesheet");
        pauseItem.setToolTipText("Pauses stylesheet processing");
        restartItem.setToolTipText("Restarts stylesheet processing from beginning");
        reloadItem.setToolTipText("Reloads stylesheet and restarts processing from beginning");
        menu.add(stepIntoItem);
        menu.add(stepOverItem);
        menu.add(stepOutItem);
        menu.add(runToCursorItem);
        menu.addSeparator();
        menu.add(addBreakpointItem);
        menu.add(showCurrentItem);
        menu.addSeparator();
        menu.add(runItem);
        menu.add(pauseItem);
        if ( restart ) {
          menu.add(restartItem);
          menu.add(reloadItem);
        }
        menu.addSeparator();
        menu.add(exitItem);
        return menu;
    }


    /** Creates a new instance of DebuggerFrame */
    public DebuggerFrame(String stylesheetPath) {
        // this(true) builds and shows the whole window before stylesheetPath is assigned.
        this(true);
        this.stylesheetPath = stylesheetPath;
    }


    /** Creates a new instance of DebuggerFrame */
    public DebuggerFrame() {
        this(false);
    }


    /**
     * Builds every view, wires the F-key bindings and menus, starts the output refresh thread and
     * shows the frame; restart decides whether the restart and reload items are offered.
     */
    public DebuggerFrame(boolean restart) {
        setTitle("PXSLT Debugger");

        // Closing wakes any thread waiting in a(c) and then exits the JVM; windowClosing forwards
        // to windowClosed so both paths do the same.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                windowClosed(event);
            }

            public void windowClosed(WindowEvent event) {
                synchronized (lock) {
                    lock.notify();
                    System.exit(0);
                }
            }
        });

        Dimension minSize = new Dimension(100, 50);
        stylesheetEditor = createEditor(20, 80);
        stylesheetEditor.setPopupMenu(createDebugMenu(restart));
        stylesheetEditor.setText("");
        stylesheetEditor.setMinimumSize(minSize);
        stylesheetEditor.setBorder(new TitledBorder("XSLT Stylesheet"));

        // F2 resumes without setting any flag, so the next event seen by a(c) pauses again, which
        // gives a single step.
        stylesheetEditor.getInputHandler().addKeyBinding("F2", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        // F3 sets the step-over flag before waking. a(c) then records the current stack size in
        // stackDepth and skips deeper events.
        stylesheetEditor.getInputHandler().addKeyBinding("F3", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepOverRequested = true;
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        // F4 sets the step-out flag; a(c) records stackDepth in the same way and then waits for a
        // strictly smaller stack.
        stylesheetEditor.getInputHandler().addKeyBinding("F4", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepOutRequested = true;
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        // When no element is under the caret, F5 does nothing, whereas the "run to cursor" menu
        // item shows a message.
        stylesheetEditor.getInputHandler().addKeyBinding("F5", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runToElement = findElementAtCursor();
                if ( runToElement != null ) {
                  stepOverRequested = false;
                  stepOutRequested = false;
                  synchronized (lock) {
                      lock.notify();
                  }
                }
            }
        });

        // F6 clears every stepping condition so that only breakpoints stop the run.
        stylesheetEditor.getInputHandler().addKeyBinding("F6", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                running = true;
                stepOverRequested = false;
                stepOutRequested = false;
                runToElement = null;
                synchronized (lock) {
                    lock.notify();
                }
            }
        });

        // F7 clears only running; the "pause" menu item also clears the step flags and
        // runToElement.
        stylesheetEditor.getInputHandler().addKeyBinding("F7", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                running = false;
            }
        });

        contextPanel = new ContextPanel(this);

        resultEditor = createEditor(10, 40);
        resultEditor.setText("");
        resultEditor.setMinimumSize(minSize);

        // periodically moves buffered output into the result view
        Thread refreshThread = new Thread() {
            public void run() {
                while ( true ) {
                    try {
                        sleep(333);
                    }
                    catch(InterruptedException e) {
                        break;
                    }
                    flushOutput();
                }
            }
        };

        // The thread is a daemon so that this endless loop does not keep the JVM alive after the
        // frame is gone.
        refreshThread.setDaemon(true);
        refreshThread.start();

        variablesTable = new JTable() {
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };

        variablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows the value of the clicked variable. The first and last changed indices of the event
        // are kept in fields, and whichever of them is still selected is taken as the clicked row,
        // the last one when both are.
        ListSelectionListener lsl = new ListSelectionListener() {
            int firstIndex;
            int lastIndex;

            public void valueChanged(ListSelectionEvent event) {
              if (event.getSource() == variablesTable.getSelectionModel()) {
                firstIndex = event.getFirstIndex();
                lastIndex = event.getLastIndex();
              }

              int rowIndex = -1;
              if (variablesTable.isRowSelected(firstIndex)) {
                rowIndex = firstIndex;
              }
              if (variablesTable.isRowSelected(lastIndex)) {
                rowIndex = lastIndex;
              }

              // Adjusting events return only after the indices are recorded, so a value is shown
              // only for the final selection.
              if (event.getValueIsAdjusting()) {
                return;
              }
              if ( rowIndex >= 0 ) {
                // Column 1 holds the VariableEntry, and its value type picks which card of the
                // Variables pane is shown.
                VariableEntry entry = (VariableEntry) variablesTable.getValueAt(rowIndex,1);
                // 5: node-set
                if ( entry.value.getValueType() == 5 ) {
                  NodeSet nodeSet = entry.value.asNodeSet();
                  variablesPanel.showNodeSet(nodeSet);
                }
                else {
                  variablesPanel.showSimpleText(entry.value.asString());
                }
                // Clearing the selection lets the same row be clicked again. The event this
                // triggers finds no selected row and does nothing.
                variablesTable.getSelectionModel().removeSelectionInterval(rowIndex, rowIndex);
              }
            }
        };

        variablesTable.getSelectionModel().addListSelectionListener(lsl);

        // The model starts with one blank row, which stays until a(c) first fills it.
        variablesTable.setModel(new DefaultTableModel(new Object[] {"Name","Type"},1));
        variablesTable.setShowGrid(true);

        callStackList = new JList();
        callStackList.setModel(new DefaultListModel());
        // invokeLater defers the lookup until the selection change has been processed. The chosen
        // row shows its element's stylesheet and selects the element's start tag through
        // getOffsets.
        callStackList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
              if (e.getValueIsAdjusting()) {
                return;
              }

              SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      int idx = callStackList.getSelectedIndex();
                      if ( idx >= 0 ) {
                          // The index is valid here only because stackElements and the list model
                          // are filled in step in a(c).
                          ElemTemplateElement element = (ElemTemplateElement) stackElements.elementAt(idx);
                          if ( element == null ) return;
                          showStylesheetOf(element);
                          int[] offsets = getOffsets(element);
                          if ( offsets == null ) {
                              return;
                          }
                          stylesheetEditor.select(offsets[0],offsets[1]);
                      }
                  }
              });
            }
        });

        tabPane = new JTabbedPane();
        JPopupMenu resultMenu = new JPopupMenu();
        resultMenu.add(clearOutputItem);
        resultMenu.add(viewInBrowserItem);
        clearOutputItem.addActionListener(this);
        viewInBrowserItem.addActionListener(this);
        resultEditor.setPopupMenu(resultMenu);
        // Tab order matters, because actionPerformed selects index 1 to show Breakpoints after one
        // is added. The order is Templates, Breakpoints, Context, Variables, Result, Options.
        tabPane.add("Templates", templatesPanel = new TemplatesPanel(this));
        tabPane.add("Breakpoints", breakpointsPanel = new BreakpointPanel(this));

        Container contextCallStackPanel = new JPanel();
        contextCallStackPanel.setLayout(new BorderLayout());
        contextCallStackPanel.add(contextPanel,BorderLayout.CENTER);
        JComponent callStackPane = new JScrollPane(callStackList);
        contextCallStackPanel.add(callStackPane,BorderLayout.SOUTH);
        callStackPane.setBorder(new TitledBorder("call stack"));
        tabPane.add("Context",contextCallStackPanel);
        // VariablesPane wraps variablesTable, so it must be built after the table is created
        // above.
        tabPane.add("Variables", variablesPanel = new VariablesPane(this));
        tabPane.add("Result", resultEditor);

        JButton applyOptionsButton = new JButton("apply");

        Container optionsGridPanel = new JPanel();
        // Four rows of two cells: three labelled fields, with the apply button in the seventh
        // cell.
        optionsGridPanel.setLayout(new GridLayout(4,2));
        optionsGridPanel.add(new JLabel("max. output lines"));
        final JTextField maxOutputLinesField = new JTextField(8);
        maxOutputLinesField.setText(""+ maxOutputLines);
        optionsGridPanel.add(maxOutputLinesField);
        optionsGridPanel.add(new JLabel("max. node chars"));
        final JTextField maxNodeCharsField = new JTextField(8);
        maxNodeCharsField.setText(""+ maxNodeChars);
        optionsGridPanel.add(maxNodeCharsField);
        optionsGridPanel.add(new JLabel("HTML browser command"));
        final JTextField htmlBrowserCommandField = new JTextField(20);
        htmlBrowserCommandField.setText(htmlBrowserCommand);
        optionsGridPanel.add(htmlBrowserCommandField);
        optionsGridPanel.add(applyOptionsButton);

        Container optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout());
        optionsPanel.add(optionsGridPanel,BorderLayout.NORTH);
        tabPane.add("Options", optionsPanel);

        // Each number is parsed on its own. A bad entry keeps its old value and shows an error,
        // while the other fields still apply. The browser command is always taken as typed.
        applyOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              try {
                  maxOutputLines = Integer.parseInt(maxOutputLinesField.getText());
              } catch (NumberFormatException e) {
                  JOptionPane.showMessageDialog(DebuggerFrame.this,"max. output lines must be an integer","Error",JOptionPane.ERROR_MESSAGE);
              }
              try {
                  maxNodeChars = Integer.parseInt(maxNodeCharsField.getText());
              } catch (NumberFormatException e) {
                  JOptionPane.showMessageDialog(DebuggerFrame.this,"max. node chars must be an integer","Error",JOptionPane.ERROR_MESSAGE);
              }
              htmlBrowserCommand = htmlBrowserCommandField.getText();
              System.out.println(maxNodeChars);
            }
        }
        );


        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,stylesheetEditor,tabPane);
        sp.setOneTouchExpandable(true);

        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(sp,BorderLayout.CENTER);
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        cp.add(statusLabel,BorderLayout.SOUTH);

        // marks breakpoint lines in the stylesheet editor
        stylesheetEditor.getPainter().addCustomHighlight(new TextPainter.Highlight() {
          TextPainter.Highlight delegate;
          public void init(SourceEditor editor, TextPainter.Highlight delegate) {
            this.delegate = delegate;
          }

          public void paintHighlight(Graphics gfx, int line, int x) {
              paintLineMarkers(gfx,line,x);
          }

          // For the line being painted, checks every breakpoint and draws a dark square at the
          // left edge for each one in the shown stylesheet. getLineNumber is 1-based and line is
          // 0-based. The work per painted line grows with the number of breakpoints.
          protected void paintLineMarkers(Graphics gfx, int line, int x) {
            FontMetrics fm = stylesheetEditor.getPainter().getFontMetrics();
            int height = fm.getHeight();
            int y = x + fm.getLeading() + fm.getMaxDescent();

            for ( Enumeration en =  breakpoints.keys(); en.hasMoreElements(); ) {
              ElemTemplateElement element = (ElemTemplateElement) en.nextElement();
              if ( element.getLineNumber()-1 == line && element.getStylesheet() == currentStylesheet ) {
                gfx.setColor(Color.darkGray);
                gfx.fillRoundRect(0, y, height-2 , height-2, 3,3);
              }
            }
          }

          public String getToolTipText(MouseEvent e) {
            return null;
          }
        });

        // pack and show come last, so the frame appears with every view already in place.
        pack();
        show();
        stylesheetEditor.requestFocus();
    }

    /**
     * Returns the start and end offsets of the element in the stylesheet editor.
     * The end is the element's location; the start is the preceding '<', or
     * for #Text elements the position after the preceding '>'.
     */
    int[] getOffsets(ElemTemplateElement element) {
        // Elements without a line number (0 or less) give null, so every caller must check the
        // result.
        int line = element.getLineNumber() - 1;
        int start;
        int end;
        int col = element.getColumnNumber() - 1;

        if ( line < 0 ) {
          return null;
        }

        // end is the element's own position. start defaults to the line start and keeps that value
        // when the line text is null.
        end = stylesheetEditor.getLineStartOffset(line) + col;
        start = stylesheetEditor.getLineStartOffset(line);
        int currentLine = line;

        String lineStr = stylesheetEditor.getLineText(currentLine);
        if ( lineStr != null ) {
          int searchOffset = col;
          int chr = '<';
          // For #Text elements the range begins after the preceding '>'; for all other elements it
          // begins at the preceding '<'.
          if ( "#Text".equals(element.getTagName()) ) {
            chr = '>';
          }

          // When the column sits on the searched character itself, the search starts one position
          // before it. Example: for the line "  <xsl:if test='a'>" with column number 20, col is
          // 19, which equals the line length, so there is no step back. lastIndexOf('<', 19) gives
          // 2, so start is the line start plus 2 and end is the line start plus 19, covering the
          // whole start tag.
          if ( searchOffset < lineStr.length() && lineStr.charAt(searchOffset) == chr ) {
            searchOffset--;
          }

          if ( searchOffset < 0 ) {
            searchOffset = 0;
          }

          while ( true ) {
            int startCol = lineStr.lastIndexOf(chr, searchOffset);
            if ( startCol >= 0 ) {
              start = stylesheetEditor.getLineStartOffset(currentLine) + startCol;
              // For '>' the start moves past the bracket itself, but only while it is still before
              // end.
              if ( chr == '>' && start < end ) {
                start++;
              }
              break;
            }
            if ( currentLine == 0 ) {
              start = 0;
              break;
            }
            else {
              currentLine--;
              lineStr = stylesheetEditor.getLineText(currentLine);
              searchOffset = lineStr.length();
            }
          }
        }
        return new int[] {start,end};
    }

    /**
     * @return encapsulating element or null if no such element found.
     */
    ElemTemplateElement findElementAt(ElemTemplateElement node, int offset) {
      // The node is tested before its children, so the first match in depth-first, parent-first
      // order is returned; both ends of the range count as inside.
      int[] pos = getOffsets(node);
      if ( pos != null && offset >= pos[0] && offset <= pos[1] ) {
        return node;
      }
      ElemTemplateElement child = node.getFirstChildElem();
      while ( child != null ) {
        node = findElementAt(child, offset);
        if ( node != null ) {
          return node;
        }
        child = child.getNextSiblingElem();
      }
      return null;
    }

    /**
     * Looks only through the templates of currentStylesheet, in template order, for an element
     * whose start-tag range holds the caret. It returns null when no stylesheet is shown, when
     * nothing matches, or when getTemplate throws.
     */
    private ElemTemplateElement findElementAtCursor() {
        int offset = stylesheetEditor.getCaretPosition();
        ElemTemplateElement node =null;
        if ( currentStylesheet == null ) {
          return null;
        }

        int count = currentStylesheet.getTemplateCount();

        try {
            for ( int i=0; i<count; i++) {
                node = findElementAt(currentStylesheet.getTemplate(i),offset);
                if ( node != null ) {
                    break;
                }
            }
        }
        catch(TransformerException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    /**
     * Repeats the range search of getOffsets, so both must change together to keep selecting the
     * same text. It then scrolls to the element and selects the range, and does nothing for an
     * element without a line number.
     */
    private void highlightElement(ElemTemplateElement element) {
        int line = element.getLineNumber() - 1;
        int end;
        int start;
        int col = element.getColumnNumber() - 1;

        if ( line < 0 ) {
          return;
        }
        end = stylesheetEditor.getLineStartOffset(line) + col;
        start = stylesheetEditor.getLineStartOffset(line);

        int currentLine = line;
        String lineStr = stylesheetEditor.getLineText(currentLine);

        if ( lineStr != null ) {
          int searchOffset = col;
          int chr = '<';
          if ( "#Text".equals(element.getTagName()) ) {
            chr = '>';
          }

          if ( searchOffset < lineStr.length() && lineStr.charAt(searchOffset) == chr ) {
            searchOffset--;
          }

          if ( searchOffset < 0 ) {
            searchOffset = 0;
          }
          while ( true ) {
            int startCol = lineStr.lastIndexOf(chr, searchOffset);
            if ( startCol >= 0 ) {
              start = stylesheetEditor.getLineStartOffset(currentLine) + startCol;
              if ( chr == '>' && start < end ) {
                start++;
              }
              break;
            }
            if ( currentLine == 0 ) {
              start = 0;
              break;
            }
            else {
              currentLine--;
              lineStr = stylesheetEditor.getLineText(currentLine);
              searchOffset = lineStr.length();
            }
          }
        }

        stylesheetEditor.selectNone();
        stylesheetEditor.scrollTo(line,col);
        stylesheetEditor.select(start,end);
    }

    /**
     * Resets all per-stylesheet state, including breakpoints and the breakpoint list, before
     * collecting. templates must be filled before showTemplates, because the templates table is
     * indexed by row into it.
     */
    void loadStylesheet(StylesheetRoot stylesheetRoot) {
        stylesheetSources = new Hashtable();
        currentStylesheet = null;
        currentSystemId = null;
        templates = new Vector();
        breakpoints = new Hashtable();
        collectStylesheet(stylesheetRoot);
        breakpointsPanel.breakpointModel.setSize(0);
        templatesPanel.showTemplates(templates);
        stylesheetEditor.setText("");
        resetOutput("");
    }

    /**
     * Walks depth-first: this stylesheet's templates are appended, then those of each import and
     * then of each include, recursively. The systemId check means each source is read and its
     * templates listed once, and it stops cycles among imports and includes.
     */
    void collectStylesheet(Stylesheet stylesheet) {
        // assume that systemId is unique
        String systemId = stylesheet.getSystemId();

        if ( stylesheetSources.get(systemId) != null ) {
          return;
        }
        stylesheetSources.put(systemId, readSource(systemId));
        for ( int i=0, count = stylesheet.getTemplateCount(); i<count; i++) {
            try {
                templates.addElement(stylesheet.getTemplate(i));
            } catch(TransformerException ex) {
                ex.printStackTrace();
            }
        }

        for ( int i=0, count = stylesheet.getImportCount(); i<count; i++) {
            collectStylesheet(stylesheet.getImport(i));
        }

        for ( int i=0, count = stylesheet.getIncludeCount(); i<count; i++) {
            collectStylesheet(stylesheet.getInclude(i));
        }
    }

    void showStylesheetOf(ElemTemplateElement element) {
      setCurrentStylesheet(element.getStylesheet());
    }

    /**
     * The editor is reloaded only when the stylesheet object changes, so selecting the same
     * stylesheet again keeps its text and caret.
     */
    void setCurrentStylesheet(Stylesheet stylesheet) {
      if (stylesheet != currentStylesheet) {
          showSource(stylesheet.getSystemId());
          currentStylesheet = stylesheet;
      }
    }

    /**
     * Skips a null systemId and the one already shown. Otherwise it titles the editor border with
     * the systemId and loads the source collected for it.
     */
    void showSource(String systemId) {
        if ( systemId != null && !systemId.equals(currentSystemId) ) {
          String content = (String) stylesheetSources.get(systemId);
          currentSystemId = systemId;
          ( (TitledBorder) stylesheetEditor.getBorder()).setTitle(systemId);
          stylesheetEditor.repaint();
          // A source that was not collected, such as one that failed to compile, is read from
          // systemId, so an error can be shown at its position.
          if ( content == null ) {
              content = readSource(systemId);
          }
          stylesheetEditor.setText(content);
      }
    }

    /**
     * Opens the systemId as a URL and decodes it as UTF-8, one character at a time.
     */
    static String readSource(String systemId) {
        StringWriter content = new StringWriter();
        try {
            int ch;
            InputStreamReader reader = new InputStreamReader(new URL(systemId).openStream(),"UTF8");
            while ( (ch = reader.read()) >= 0 ) {
                content.write(ch);
            }
            reader.close();
        }
        catch(Exception e) {
            // An unreadable source gives whatever was read, possibly nothing. collectStylesheet
            // still marks it as visited and lists its templates.
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Decides whether to pause at traceEvent.do_. A breakpoint always pauses. Otherwise the event
     * is skipped while running, while a run-to-cursor target has not been reached, or while a step
     * over or step out has not yet returned to a shallow enough stack. On a pause it fills every
     * view from the event and then blocks the calling thread on lock until a UI action calls
     * notify.
     */
    public void a(com.britelin.refactored.org.apache.xalan.a.c traceEvent) {
      // A pending restart is answered by throwing. main looks for this message in the wrapped
      // exception of the TransformerException it catches, and then transforms again.
      if ( restartRequested ) {
        restartRequested = false;
        throw new RuntimeException("xxx");
      }
      // transformer is null after a reload. The assignment expression has type TransformerImpl, so
      // the TransformerImpl overload of loadStylesheet runs with traceEvent.if_.
      if ( transformer == null ) {
        loadStylesheet(transformer = traceEvent.if_);
        showStylesheetOf(traceEvent.do_);
      }
      currentElement = traceEvent.do_;
      if(currentElement instanceof ElemTemplate){
          System.out.println();
      }
      // check breakpoint
      if ( !breakpoints.containsKey(traceEvent.do_) ) {
        if ( running ) {
          if ( ++updateCounter % 47 == 0 ) {   // update UI, but not too often
            statusLabel.setText(currentElement.getTagName());
          }
          return;
        }
        else {
          // Events are skipped until traceEvent.do_ is the same object as the target; reaching it
          // clears the target and falls through to a pause.
          if ( runToElement != null ) {
            if ( runToElement != traceEvent.do_ ) {
              if ( ++updateCounter % 47 == 0 ) {   // update UI, but not too often
                statusLabel.setText(currentElement.getTagName());
              }
              return;
            }
            else {
              runToElement = null;
            }
          }
          // Example: at a pause with stack size 4, step over sets stackDepth to 4. Events at size
          // 5 or more are then skipped, and the first event at size 4 or less pauses.
          if ( stepOverRequested ) {
            if ( traceEvent.if_.getElemTemplateElementStack().size() > stackDepth ) {
              return;
            }
            stepOverRequested = false;
          }
          // Step out needs a strictly smaller stack: with stackDepth 4, the first event at size 3
          // or less pauses.
          if ( stepOutRequested ) {
            if ( traceEvent.if_.getElemTemplateElementStack().size() >= stackDepth ) {
              return;
            }
            stepOutRequested = false;
          }
        }
      }
      // Every pause, including a breakpoint hit while running, turns running off, so the user must
      // choose run again.
      statusLabel.setText(" ");
      running = false;

      showStylesheetOf(traceEvent.do_);
      // A failure in highlighting is ignored, so the views below are still filled and the pause
      // still happens.
      try {
          highlightElement(traceEvent.do_);
      } catch (Exception e) {
          // nop
      }

      // The XPath context is cast to DynamicContext, whose contextNodes and contextPosition drive
      // the Context tab.
      NodeSet nodes = ((DynamicContext) traceEvent.if_.getXPathContext()).contextNodes;
      if ( nodes == null ) {    // show last processed node
        // The panel is rebuilt only when traceEvent.a differs from the node shown last time, and
        // that node is then marked as the context node.
        if ( traceEvent.a != contextNode ) {
          contextNode = traceEvent.a;
          NodeListImpl nl = new NodeListImpl();
          nl.add(traceEvent.a);
          contextPanel.setNodes(nl,true);
        }
      }
      else {
          // contextNode is cleared so that a later event without context nodes rebuilds the
          // single-node view.
          contextPanel.setContextNodes(nodes,((DynamicContext) traceEvent.if_.getXPathContext()).contextPosition);
          contextNode = null;
      }

      XPathContext context = traceEvent.if_.getXPathContext();

      DefaultTableModel model = (DefaultTableModel) variablesTable.getModel();
      // The rows are rebuilt at each pause: local variables first, then globals prefixed with "G:
      // ".
      model.setRowCount(0);
      try {
      ArrayList var = context.getLocalVariablesInScope();

      for ( int i = 0; i <var.size();i++ ) {
         model.addRow(new Object[] {((Var) var.get(i)).getName().toString(), makeVariableEntry((Var) var.get(i))});
      }
      var = context.getGlobalVariablesInScope();

      for ( int i = 0; i <var.size();i++ ) {
        model.addRow(
        new Object[] {
            "G: " + ((Var) var.get(i)).getName().toString(),
            makeVariableEntry((Var) var.get(i))
            }
        ); }
      }
      catch(TransformerException ex) {
        // If reading the variables fails, the rows added before the failure remain.
        ex.printStackTrace();
      }

      DefaultListModel dlm = (DefaultListModel) callStackList.getModel();
      ElemTemplateElement element;
      dlm.setSize(0);
      NodeVector nv;
      nv = traceEvent.if_.getElemTemplateElementStack();
      stackElements.clear();
      // The last stack entry is left out, and null entries are skipped in both stackElements and
      // the list so that their indices stay equal.
      for ( int i = 0; i < nv.size()-1; i++ ) {
        element = (ElemTemplateElement) nv.elementAt(i);
        if ( element == null ) continue;
        else {
          stackElements.addElement(element);
          dlm.addElement(element.getTagName() + ' ' + element.getLineNumber() +
              ':' + element.getColumnNumber());
        }
      }

      // Blocks until a UI action or the window listener calls notify. stackDepth is taken after
      // waking, from the stack at this paused event, because the step flag is set just before
      // notify.
      synchronized (lock) {
        try {
          lock.wait();
          if ( stepOverRequested || stepOutRequested ) {
            stackDepth = traceEvent.if_.getElemTemplateElementStack().size();
          }
        }
        catch(InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * An attribute becomes name='value', with the value not escaped. Any other node is serialized
     * as XML, with tab indentation and no prolog, into a LimitedStringWriter given maxNodeChars. A
     * serialization failure is swallowed, and whatever was written before it is returned.
     */
    String nodeToString(Node node) {
      if ( node.getNodeType() == Node.ATTRIBUTE_NODE ) {
        return node.getNodeName() + "='" + node.getNodeValue() + "'";
      }
      StringWriter content = new LimitedStringWriter(maxNodeChars);

      try {
        SerializerFactory factory = SerializerFactory.newInstance("XML");
        factory.setIndentationString("\t");
        factory.setWriteProlog(false);
        Serializer serializer = factory.newSerializer(content);
        serializer.write(node);
        serializer.close();
      }
      catch(Exception e) {
        ;
      }
      return content.toString();
    }

    static String valueTypeOfVar(Var var) throws TransformerException {

        return valueTypeName(var.getValue());
    }

    /**
     * Maps getValueType codes to the names shown in the Type column; any code outside 1 to 5 gives
     * "unknown", as 0 does.
     */
    static String valueTypeName(XValue value) throws TransformerException {
      switch ( value.getValueType() ) {
        case 0:
          return "unknown";
        case 1:
          return "boolean";
        case 2:
          return "number";
        case 3:
          return "string";
        case 4:
          return "object";
        case 5:
          return "node-set";
        default:
          return "unknown";
      }
    }

    /**
     * Keeps the XValue itself for the selection listener and the type name for display through
     * toString.
     */
    static VariableEntry makeVariableEntry(Var var) throws TransformerException{
        VariableEntry entry = new VariableEntry();
        XValue value = var.getValue();
        entry.typeName = valueTypeName(value);
        entry.value = value;
        return entry;
    }

    public void a(com.britelin.refactored.org.apache.xalan.a.d endEvent) throws TransformerException {
    }

    /**
     * Escapes only '<' and '&', plus the single quote when inAttributeValue is set, because
     * attribute values are written in single quotes. For example, "a<b" becomes "a&lt;b". The
     * first pass counts replacements so the buffer is sized once: each replacement adds at most 5
     * characters, as with "&apos;". Text with nothing to escape is returned as is.
     */
    static String escapeXml(String xmlText, boolean inAttributeValue) {
        int n = 0;

        for ( int i = 0; i < xmlText.length(); i++ ) {
          char chr = xmlText.charAt(i);
          if ( chr == '<' || chr == '&' ) n++;
          else if ( inAttributeValue && chr == '\'' ) n++;
        }

        if ( n == 0 ) return xmlText;

        StringBuffer text = new StringBuffer(xmlText.length()+n*5);
        for ( int i = 0; i < xmlText.length(); i++ ) {
          char chr = xmlText.charAt(i);
          if ( chr == '<' ) {
            text.append("&lt;");
          }
          else if ( chr == '&' ) {
            text.append("&amp;");
          }
          else if ( inAttributeValue && chr == '\'' ) {
            text.append("&apos;");
          }
          else {
            text.append(chr);
          }
        }

        return text.toString();
    }

    /**
     * Counts back from the end of outputBuffer to the last newline and returns the distance
     * including that newline, which is the column plus one. Example: "ab\ncd" gives 5 - 2 = 3,
     * "abc" with no newline gives 4, and an empty buffer gives 1. Only unflushed text is seen, so
     * after a flush the count starts again from the buffer start.
     */
    int cursorColumn() {
      synchronized ( outputBuffer ) {
        int cbp = outputBuffer.length();
        int bp;
        do {
          bp = cbp--;
        }
        while ( bp > 0 && outputBuffer.charAt(cbp) != '\n' );
        return outputBuffer.length()-cbp;
      }
    }

    /**
     * Renders each output event as markup text in outputBuffer, with the case chosen by
     * outputEvent.int_. Cases 1 and 2 save and restore the result view through resultStack. The
     * other cases append tags, text, processing instructions, comments and entity references. The
     * buffer moves to the result editor once it passes 2048 characters, and an exception is
     * printed and does not propagate.
     */
    public void a(com.britelin.refactored.org.apache.xalan.a.e outputEvent) {
        try {
          String delimiter = "";
          switch (outputEvent.int_) {
            case 1:
              // takeOutput flushes first, so the saved text includes everything appended so far.
              resultStack.push(takeOutput());
              resetOutput("");
              break;
            case 2:
              // The text saved by the most recent case 1 replaces the current view. When the stack
              // becomes empty, the view is left as it is and the title changes instead.
              String old = resultStack.pop().toString();
              if ( resultStack.isEmpty() ) {
                setTitle("PXSLT Debugger (Finished)");
              }
              else {
                resetOutput(old);
              }
              break;
            case 3:
              String content = "<" + outputEvent.c;
              Attributes attrs = outputEvent.case_;
              if ( attrs != null ) {
                // With more than two attributes, each goes on its own tab-indented line; one or
                // two attributes stay on the tag's line.
                if ( attrs.getLength() > 2 ) {
                  delimiter = "\n\t";
                }
                else {
                  delimiter = " ";
                }
                for ( int i = 0; i < attrs.getLength();i++ ) {
                    // Values are escaped for single-quoted attributes, while names are written as
                    // given.
                    content += delimiter + attrs.getQName(i) + "='" + escapeXml(attrs.getValue(i),true) + "'";
                }
              }
              // Past column 80 the closing '>' goes on a new line. The newline falls inside the
              // tag, so no whitespace is added to element content.
              delimiter = cursorColumn() > 80 ? "\n>" : ">";
              outputBuffer.append(content + delimiter);
              break;
            case 4:
              delimiter = cursorColumn() > 80 ? "\n>" : ">";
              outputBuffer.append("</" + outputEvent.b+delimiter);
              break;
            case 5:
              // The text slice taken from outputEvent.byte_, starting at outputEvent.if_ for
              // outputEvent.d units, is escaped here; cases 6 and 10 append the same kind of slice
              // unescaped.
              content = new String(outputEvent.byte_,outputEvent.if_,outputEvent.d);
              content = escapeXml(content,false);
              outputBuffer.append(content);
              break;
            case 6:
              content = new String(outputEvent.byte_,outputEvent.if_,outputEvent.d);
              outputBuffer.append(content);
              break;
            case 7:
              outputBuffer.append("<?"+outputEvent.c+" " + outputEvent.b + "?>");
              break;
            case 8:
              outputBuffer.append("<!--"+outputEvent.b+"-->");
              break;
            case 9:
              outputBuffer.append("&"+outputEvent.c+";");
              break;
            case 10:
              content = new String(outputEvent.byte_,outputEvent.if_,outputEvent.d);
              outputBuffer.append(content);
              break;
          }
          // Flushing once the buffer passes 2048 characters stops it from growing large between
          // the refresh thread's 333 ms wakeups.
          if ( outputBuffer.length() > 2048 ) {
            flushOutput();
          }
        }
        catch(Exception e) {
          System.err.println(e.toString());
        }
    }

    /**
     * Drops unflushed text as well as replacing the editor content, under the buffer lock, so the
     * refresh thread cannot flush old text afterwards.
     */
    final void resetOutput(String content) {
        synchronized ( outputBuffer ) {
          outputBuffer.setLength(0);
          resultEditor.setText(content);
        }
    }

    /**
     * Flushing and reading under the same buffer lock keeps the refresh thread from flushing
     * between the two steps.
     */
    final String takeOutput() {
        synchronized ( outputBuffer ) {
          flushOutput();
          return resultEditor.getText();
        }
    }

    final void flushOutput() {
        synchronized ( outputBuffer ) {
          if ( outputBuffer.length() > 0 ) {
            try {
                resultEditor.getDocument().insertString(resultEditor.getDocument().getLength(),
                    outputBuffer.toString(), null);
                int countToRemove = resultEditor.getLineCount() - maxOutputLines;
                if ( countToRemove > 0 ) {
                  int start = resultEditor.getLineStartOffset(0);
                  int end = resultEditor.getLineEndOffset(countToRemove-1);
                  resultEditor.getDocument().remove(start,(end-start));
                }
            } catch(BadLocationException ex) {
              System.err.println(ex.getMessage());
            }
            // The buffer is emptied even when the insert or the trim failed, so that text is
            // dropped.
            outputBuffer.setLength(0);
          }
        }
    }

    /**
     * Dispatches on the menu item that fired. The step items set their flag before notify, because
     * a(c) reads the flags as soon as it wakes. Pause only clears state and wakes nothing, so it
     * takes effect at the next event a(c) receives.
     */
    public void actionPerformed(ActionEvent event) {
      if ( event.getSource() == stepIntoItem ) {
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() == stepOverItem ) {
        stepOverRequested = true;
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() == stepOutItem ) {
        stepOutRequested = true;
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() == runToCursorItem ) {
        // The run-to-cursor target is the element whose start tag holds the caret, and any pending
        // step is cancelled so the run stops only there or at a breakpoint.
        runToElement = findElementAtCursor();
        if ( runToElement != null ) {
          stepOverRequested = false;
          stepOutRequested = false;
          synchronized (lock) {
            lock.notify();
          }
        }
        else {
          JOptionPane.showMessageDialog(this,
              "No valid cursor context, please place the cursor within a start-tag or text",
              "Information",JOptionPane.INFORMATION_MESSAGE);
        }
      }
      else if ( event.getSource() == runItem ) {
        running = true;
        stepOverRequested = false;
        stepOutRequested = false;
        runToElement = null;
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() == pauseItem ) {
        running = false;
        stepOverRequested = false;
        stepOutRequested = false;
        runToElement = null;
      }
      else if ( event.getSource() == clearOutputItem ) {
        resultEditor.setText("");
        resultEditor.repaint();
      }
      else if ( event.getSource() == viewInBrowserItem ) {
        // The temporary file is made once, then overwritten on each use with the whole result text
        // in UTF-8 and passed as the single argument to htmlBrowserCommand. An I/O failure is
        // shown in a dialog.
        try {
          if ( htmlFile == null ) {
            htmlFile = TempFileManager.createTempFile("pxslt-output",".html");
            htmlFile.deleteOnExit();
          }
          OutputStreamWriter writer = new OutputStreamWriter(
              new FileOutputStream(htmlFile),"UTF8");
          try {
            writer.write(resultEditor.getText());
          }
          finally {
            writer.close();
          }
          Runtime.getRuntime().exec(new String[] {
              htmlBrowserCommand,htmlFile.getAbsolutePath()});
        }
        catch(java.io.IOException exception) {
          JOptionPane.showMessageDialog(this,exception.getMessage(),"Exception",
              JOptionPane.ERROR_MESSAGE);
        }
      }
      else if ( event.getSource() == addBreakpointItem ) {
        ElemTemplateElement element = findElementAtCursor();
        if ( element == null ) {
          JOptionPane.showMessageDialog(this,
              "No Breakpoint possible, please place the cursor within a start-tag or text",
              "Information",JOptionPane.INFORMATION_MESSAGE);
        }
        // An element that is already a breakpoint is not added twice. Tab index 1 is the
        // Breakpoints tab.
        if ( element != null && !breakpoints.containsKey(element) ) {
          Breakpoint breakpoint = new Breakpoint();
          breakpoint.element = element;
          breakpointsPanel.breakpointModel.addElement(breakpoint);
          breakpoints.put(breakpoint.element,breakpoint.element);
          stylesheetEditor.repaint();
          tabPane.setSelectedIndex(1);
        }

      }
      else if ( event.getSource() == showCurrentItem ) {
        if ( currentElement != null ) {
          showStylesheetOf(currentElement);
          highlightElement(currentElement);
        }
      }
      else if ( event.getSource() == restartItem ) {
        // Once woken, a(c) throws at the next event; main catches that exception and transforms
        // again.
        restartRequested = true;
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() == reloadItem ) {
        restartRequested = true;
        // Clearing the static transformer makes main build a new one from stylesheetPath, which
        // also reloads the stylesheet views.
        transformer = null;
        synchronized (lock) {
          lock.notify();
        }
      }
      else if ( event.getSource() ==  exitItem ) {
          // Waking the blocked thread before System.exit frees the transformation thread from
          // lock.wait.
          synchronized (lock) {
            lock.notify();
          }
          System.exit(0);
      }
    }

    /**
     * Only shows the warning; it does not throw.
     */
    public void warning(TransformerException e) throws TransformerException {
      JOptionPane.showMessageDialog(this,e.getMessageAndLocation(),"XSLT Warning",JOptionPane.WARNING_MESSAGE);
    }


    /**
     * When a locator is given, shows that source and converts the 1-based line and column into an
     * editor offset for the caret. The exception is always rethrown after the dialog, and main
     * relies on this to end.
     */
    public void error(TransformerException e) throws TransformerException {
      if ( e.getLocator() != null ) {
        showSource(e.getLocator().getSystemId());
        int line = e.getLocator().getLineNumber()-1;
        int column = e.getLocator().getColumnNumber()-1;
        int offset = stylesheetEditor.getLineStartOffset(line) + column;
        stylesheetEditor.setCaretPosition(offset);
      }
      JOptionPane.showMessageDialog(this,e.getMessageAndLocation(),"XSLT Error",JOptionPane.ERROR_MESSAGE);
      throw e;
    }

    /**
     * Same steps as error, with a different dialog title.
     */
    public void fatalError(TransformerException e) throws TransformerException {
      if ( e.getLocator() != null ) {
        showSource(e.getLocator().getSystemId());
        int line = e.getLocator().getLineNumber()-1;
        int column = e.getLocator().getColumnNumber()-1;
        int offset = stylesheetEditor.getLineStartOffset(line) + column;
        stylesheetEditor.setCaretPosition(offset);
      }
      JOptionPane.showMessageDialog(this,e.getMessageAndLocation(),"XSLT Fatal Error",JOptionPane.ERROR_MESSAGE);
      throw e;
    }

    /**
     * Entry in the Breakpoints list. toString gives the systemId, the tag name and line:column,
     * which is how the entry appears in the list.
     */
    static class Breakpoint {
        ElemTemplateElement element;
        public String toString() {
          return  element.getStylesheet().getSystemId() + ' ' +element.getTagName() +
                  ' ' + element.getLineNumber() + ':' + element.getColumnNumber();
        }
    }

    /**
     * Table of all collected templates, showing match, name and mode. Row i stands for
     * owner.templates.elementAt(i), and both the tooltip and the selection rely on that.
     */
    static class TemplatesPanel extends JPanel implements ListSelectionListener {
        JTable templateTable;
        int firstSelected;
        int lastSelected;
        final DebuggerFrame owner;

        TemplatesPanel(final DebuggerFrame owner) {
          this.owner = owner;
          templateTable = new JTable() {
            public boolean isCellEditable(int row, int col) {
              return false;
            }

            public String getToolTipText(MouseEvent event) {
              int row = rowAtPoint(event.getPoint());
              if ( row >= 0 ) {
                return  ((ElemTemplate) owner.templates.elementAt(row)).getSystemId();
              }
              else {
                return super.getToolTipText(event);
              }
            }
          };
          // Setting an empty tooltip text registers the table with the tooltip manager, so
          // getToolTipText is asked for each row.
          templateTable.setToolTipText("");

          templateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          templateTable.getSelectionModel().addListSelectionListener(this);
          // The model starts with one blank row, which stays until showTemplates replaces the
          // rows.
          templateTable.setModel(new DefaultTableModel(new Object[] {"match","name","mode"},1));
          templateTable.setShowGrid(true);
          this.setLayout(new BorderLayout());
          add(new JScrollPane(templateTable),BorderLayout.CENTER);
        }

        void showTemplates(Vector templates) {
          DefaultTableModel model = (DefaultTableModel) templateTable.getModel();
          model.setNumRows(0);
          for ( int i = 0, count = templates.size(); i < count; i++ ) {
            ElemTemplate template = (ElemTemplate) templates.elementAt(i);
            // A missing match, name or mode is shown as "-".
            String match = "-";
            if ( template.getMatch() != null ) {
              match = template.getMatch().getPatternString();
            }
            String name = "-";
            if ( template.getName() != null ) {
              name = template.getName().toString();
            }
            String mode = "-";
            if ( template.getMode() != null ) {
              mode = template.getMode().toString();
            }
            model.addRow(new Object[] {match,name,mode});
          }
        }

        /**
         * Uses the same first-and-last-index approach as the variables table to find the clicked
         * row.
         */
        public void valueChanged(ListSelectionEvent event) {
          if (event.getSource() == templateTable.getSelectionModel()) {
            firstSelected = event.getFirstIndex();
            lastSelected = event.getLastIndex();
          }

          int rowIndex = -1;
          if (templateTable.isRowSelected(firstSelected)) {
            rowIndex = firstSelected;
          }
          if (templateTable.isRowSelected(lastSelected)) {
            rowIndex = lastSelected;
          }

          if (event.getValueIsAdjusting()) {
            return;
          }
          // The template's stylesheet is shown before highlighting, since the offsets refer to the
          // editor text; a failure to highlight is ignored.
          if ( rowIndex >= 0 ) {
            ElemTemplate template = (ElemTemplate) owner.templates.elementAt(rowIndex);
            owner.setCurrentStylesheet(template.getStylesheet());
            try {
              owner.highlightElement(template);
            } catch (Exception e) {;}
          }
        }
    }


    /**
     * Lists Breakpoint entries. breakpointModel and owner.breakpoints must stay in step, and both
     * adding and removing update the two together.
     */
    static class BreakpointPanel extends JPanel implements ActionListener, ListSelectionListener {
        DefaultListModel breakpointModel;
        JList breakpointList;
        JMenuItem removeItem;
        JPopupMenu popupMenu;
        private final DebuggerFrame owner;

        BreakpointPanel(DebuggerFrame owner) {
          this.owner = owner;
          breakpointModel = new DefaultListModel();
          breakpointList = new JList(breakpointModel);
          removeItem = new JMenuItem("remove breakpoint");
          popupMenu = new JPopupMenu();
          popupMenu.add(removeItem);
          setLayout(new BorderLayout());
          removeItem.addActionListener(this);
          breakpointList.addListSelectionListener(this);
          add(new JScrollPane(breakpointList),BorderLayout.CENTER);
          // The popup trigger is checked on both press and release, since platforms report it on
          // different ones; the menu appears only while a row is selected.
          breakpointList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if ( e.isPopupTrigger() ) {
                    if ( breakpointList.getSelectedIndex() >= 0 ) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
            public void mouseReleased(MouseEvent e) {
                if ( e.isPopupTrigger() ) {
                    if ( breakpointList.getSelectedIndex() >= 0 ) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
          });
        }

        /**
         * Removes the entry from both the map and the list, then repaints so that its marker
         * disappears.
         */
        public void actionPerformed(ActionEvent event) {
          if ( event.getSource() == removeItem ) {
            int idx = breakpointList.getSelectedIndex();
            if ( idx >= 0 ) {
              Breakpoint bp = (Breakpoint) breakpointModel.get(idx);
              owner.breakpoints.remove(bp.element);
              breakpointModel.remove(idx);
              owner.stylesheetEditor.repaint();
            }
          }
        }

        /**
         * Selecting an entry shows its stylesheet and selects the element's start tag.
         */
        public void valueChanged(ListSelectionEvent e) {
          int idx = breakpointList.getSelectedIndex();
          if ( idx >= 0 ) {
            Breakpoint bp = (Breakpoint) breakpointModel.get(idx);
            owner.showStylesheetOf(bp.element);
            int[] offsets = owner.getOffsets(bp.element);
            if ( offsets == null ) {
              return;
            }
            owner.stylesheetEditor.select(offsets[0], offsets[1]);
          }
        }
    }

    /**
     * Shows a node list with the context node in green and, below it, the XML text of the chosen
     * node. The Context tab uses it, and so does the Variables tab, as its node-set card with no
     * context node marked.
     */
    static class ContextPanel extends JPanel implements ListSelectionListener {
        JList nodeList;
        AbstractListModel listModel;
        SourceEditor sourceEditor;
        JLabel summaryLabel;
        final int visibleRows;
        /**
         * 1-based position of the node marked as the context node; 0 marks none.
         */
        int contextPosition;
        NodeList nodes;
        /**
         * The last list passed to setContextNodes, compared by identity.
         */
        NodeList contextNodes;
        private final DebuggerFrame owner;

        ContextPanel(DebuggerFrame owner) {
          this.owner = owner;
          nodeList = new JList();
          listModel = new AbstractListModel() {
            public int getSize() {
              if ( nodes == null ) return 0;
              else return nodes.getLength();
            }

            // Integer.MAX_VALUE signals that the node list has changed
            public Object getElementAt(int index) {
              if ( index == Integer.MAX_VALUE ) {
                fireContentsChanged(this,0,ContextPanel.this.nodes.getLength());
                return null;
              }
              else return ContextPanel.this.nodes.item(index);
            }
          };
          this.sourceEditor = DebuggerFrame.createEditor(10,40);
          this.summaryLabel = new JLabel("");
          this.visibleRows = 10;
          setLayout(new BorderLayout());
          JPanel navigationPanel = new JPanel();
          navigationPanel.setLayout(new BorderLayout());
          navigationPanel.add(summaryLabel,BorderLayout.NORTH);
          JScrollPane scrollPane = new JScrollPane(nodeList);
          scrollPane.setMinimumSize(new Dimension(100,100));
          navigationPanel.add(scrollPane,BorderLayout.CENTER);
          nodeList.setVisibleRowCount(10);
          add(navigationPanel,BorderLayout.NORTH);
          sourceEditor.setBorder(new TitledBorder("Source"));
          sourceEditor.setMinimumSize(new Dimension(100,100));
          add(sourceEditor,BorderLayout.CENTER);
          nodeList.addListSelectionListener(this);
          nodeList.setModel(listModel);

          // The default renderer is kept and called with a short description instead of the node,
          // so the list keeps its usual look.
          final ListCellRenderer cellRenderer = nodeList.getCellRenderer();

          nodeList.setCellRenderer(new ListCellRenderer() {
            Color defaultForeground;

            /**
             * {@inheritDoc}
             */
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
              Node node = (Node) value;
              Component label = cellRenderer.getListCellRendererComponent(
                  list,describeNode(node),index,isSelected,cellHasFocus);
              // The first foreground seen is kept as the normal color, to be restored on rows that
              // are not green.
              if ( defaultForeground == null ) {
                defaultForeground = label.getForeground();
              }
              // contextPosition is 1-based, so the marked row is at index contextPosition - 1.
              if ( index == contextPosition - 1 ) {
                label.setForeground(new Color(0,150,0));
              }
              else {
                label.setForeground(defaultForeground);
              }
              return label;
            }

            // Gives a short label for each DOM node type. Element, attribute, entity-reference and
            // processing-instruction names are shown, but text and comment contents are not. An
            // unlisted type gives "??".
            final String describeNode(Node node) {
              switch ( node.getNodeType() ) {
                case Node.ATTRIBUTE_NODE:
                  return '@' + node.getNodeName();
                case Node.DOCUMENT_FRAGMENT_NODE:
                  return "document-fragment";
                case Node.CDATA_SECTION_NODE:
                  return "<![CDATA[]]>";
                case Node.COMMENT_NODE:
                  return "<!-- -->";
                case Node.DOCUMENT_NODE:
                  return "document-root";
                case Node.DOCUMENT_TYPE_NODE:
                  return "document-type";
                case Node.ELEMENT_NODE:
                  return "<" + node.getNodeName() + ">";
                case  Node.ENTITY_NODE:
                  return  "entity";
                case Node.ENTITY_REFERENCE_NODE:
                  return '&' + node.getNodeName() + ';';
                case Node.NOTATION_NODE:
                  return "notation";
                case Node.PROCESSING_INSTRUCTION_NODE:
                  return "<?" + node.getNodeName() + "?>";
                case Node.TEXT_NODE:
                  return "text";
              }
              return "??";
            }
          });
        }

        /**
         * includeCurrent marks the first node as the context node, and false marks none.
         */
        void setNodes(NodeList newNodes, boolean includeCurrent) {
          nodes = newNodes;
          contextPosition = includeCurrent ? 1 : 0;
          refreshView();
        }

        /**
         * A null list shows an empty list. A new list object replaces nodes, while the same object
         * as last time keeps the current nodes and only updates the position.
         */
        void setContextNodes(NodeList newNodes, int position) {
          if ( newNodes != contextNodes ) {
            contextNodes = newNodes;
            if ( newNodes == null ) {
              contextPosition = 0;
              nodes = new NodeListImpl();
            }
            else {
              nodes = newNodes;
              contextPosition = position;
            }
          }
          else {
            if ( newNodes == null ) {
              contextPosition = 0;
              nodes = new NodeListImpl();
            }
            else {
              contextPosition = position;
            }
          }
          refreshView();
        }

        /**
         * Tells the list its contents changed through the MAX_VALUE request, updates the summary
         * and shows the context node's XML text. The scroll is deferred with invokeLater so the
         * list has the new contents first, and contextPosition is tested again at that point since
         * it may have changed.
         */
        void refreshView() {
          listModel.getElementAt(Integer.MAX_VALUE);
          if ( contextPosition > 0 )
            summaryLabel.setText(nodes.getLength() + " nodes, context node @ " + contextPosition);
          else
            summaryLabel.setText(nodes.getLength() + " nodes");

          if ( contextPosition > 0 ) {
            sourceEditor.setText(owner.nodeToString(nodes.item(contextPosition-1)));
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if ( contextPosition > 0 ) {
                      nodeList.ensureIndexIsVisible(contextPosition-1);
                      nodeList.repaint();
                    }
                }
            });
          }
          else {
            sourceEditor.setText("");
          }
        }
        public void handleAction(ActionEvent evt) {

        }

        /**
         * Selecting a node shows its XML text, and clearing the selection empties the source view.
         */
        public void valueChanged(ListSelectionEvent e) {
          int idx = nodeList.getSelectedIndex();
          if ( idx < 0 ) {
            sourceEditor.setText("");
          }
          else {
            sourceEditor.setText(owner.nodeToString(nodes.item(idx)));
          }
        }
    }

    /**
     * The frame's table listener picks the "node-set" card for node-set values and the "simple"
     * card for all others.
     */
    static class VariablesPane extends JSplitPane {
        CardLayout cardLayout;
        JTextArea simpleText;
        SourceEditor resultEditor;
        ContextPanel nodeSetPanel;
        JPanel cardPanel;
        private final DebuggerFrame owner;

        VariablesPane(DebuggerFrame owner) {
          // The table sits above the value cards. Card names given to show must match those used
          // in add.
          super(JSplitPane.VERTICAL_SPLIT);
          this.owner = owner;
          cardLayout = new CardLayout();
          simpleText = new JTextArea(5,30);
          // This is a separate ContextPanel from the one in the Context tab, so showing a variable
          // does not disturb the context view.
          nodeSetPanel = new ContextPanel(owner);
          JScrollPane pane = new JScrollPane(owner.variablesTable);
          pane.setPreferredSize(new Dimension(100,100));
          add(pane);
          cardPanel = new JPanel();
          cardPanel.setLayout(cardLayout);
          cardPanel.setBorder(new TitledBorder("Value"));
          cardPanel.add(simpleText,"simple");
          resultEditor = DebuggerFrame.createEditor(10,30);
          cardPanel.add(resultEditor,"result-tree");
          cardPanel.add(nodeSetPanel,"node-set");
          add(cardPanel);
        }

        final void showResultTree(String str) {
          resultEditor.setText(str);
          cardLayout.show(cardPanel,"result-tree");
        }

        /**
         * Passes false, so no node in the variable's node-set is marked as the context node.
         */
        final void showNodeSet(NodeList nodes) {
          nodeSetPanel.setNodes(nodes,false);
          cardLayout.show(cardPanel,"node-set");
        }

        final void showSimpleText(String str) {
          simpleText.setText(str);
          cardLayout.show(cardPanel,"simple");
        }
    }

    /**
     * Cell value of the Type column: toString shows the type name, and value holds the XValue that
     * is read when the row is selected.
     */
    static class VariableEntry {
      String typeName;
      XValue value;

      public String toString() {
        return typeName;
      }
    }

    protected static DOMSource emptySource(String systemId) {
        return null;
    }

    /**
     * A name that begins with "pdom:" after trimming is opened through PDOMFactory with a
     * FileDataServerFactory, and a failure to open prints a message and ends the JVM with status
     * 1. Any other name, or a PDOM that gives a null source, becomes a StreamSource of the name as
     * given.
     */
    static Source openSource(String fileName) {
      Source source = null;

        if ( fileName.trim().startsWith("pdom:")  ) {
          try {
              FileDataServerFactory fdsf = new FileDataServerFactory();
              PDOM pdom;
              try {
                pdom = new PDOMFactory(fdsf).openFromURI(fileName);
              }
              catch(DataServerException dsEx) {
                dsEx.printStackTrace();
                // The DataServerException is turned into a DOMException, so the single catch below
                // handles both kinds of failure.
                throw new DOMException(DOMException.NOT_FOUND_ERR, dsEx+"");
              }
              source = PDOMURIResolver.getDOMSource(pdom);
          } catch(DOMException domEx) {
            System.err.println("PDOM URI found, but can not open PDOM: "+fileName);
            System.exit(1);
          }
        }
        if ( source == null ) {
          source = new StreamSource(fileName);
        }
        return source;
    }

    /**
     * Compiles the stylesheet path into templates and a transformer, with the frame as error
     * listener of both the factory and the transformer. It also passes the frame to manager.a on
     * the object from getTraceManager. A TooManyListenersException from that call is ignored.
     */
    static XsltTransformer createTransformer(DebuggerFrame debugger, String stylesheetPath)
        throws TransformerConfigurationException {
      TransformerFactory factory = com.britelin.jaxp.TransformerFactory.newInstance();
      factory.setErrorListener(debugger);
      SAXTransformerFactory saxFactory = (SAXTransformerFactory) factory;
      XsltTransformer transformer = (XsltTransformer) factory.newTemplates(new StreamSource(stylesheetPath)).newTransformer();
      com.britelin.refactored.org.apache.xalan.a.f manager = transformer.getTraceManager();
      try {
          manager.a(debugger);
      } catch(TooManyListenersException ex) {
          ;
      }
      transformer.setErrorListener(debugger);
      return transformer;
    }

    /**
     * Result whose writer discards everything, so the Result tab shows only what a(e) appends.
     */
    static Result createNullResult() {
      return new StreamResult(new Writer() {
        public void write(int c) throws IOException {}
        public void write(char[] chars) throws IOException {}
        public void write(String str) throws IOException {}
        public void write(String str, int off, int len) throws IOException {}
        public void write(char[] chars, int off, int len) throws IOException {}
        public void flush() throws IOException {}
        public void close() throws IOException {}
      });
    }

    /**
     * Used by main and by a(c) after a reload.
     */
    void loadStylesheet(TransformerImpl transformer) {
        loadStylesheet(transformer.getStylesheet());
    }

    /**
     *
     * @param args [stylesheet] [input]
     */
    public static void main(String[] args) throws Exception {
        // Both arguments are required; with fewer than two, an ArrayIndexOutOfBoundsException is
        // thrown before any window opens.
        String stylesheetPath = args[0];
        String fileName = args[1];
        final DebuggerFrame debugger = new DebuggerFrame(stylesheetPath);

        // Repeats while loop is false. After a finished run, OK restarts and Cancel ends the loop,
        // and a restart request also loops.
        for ( boolean loop = false; loop == false; ) {
          try {
          if ( transformer == null ) {
            transformer = createTransformer(debugger,stylesheetPath);
            debugger.loadStylesheet(transformer);
          }
          transformer.transform(openSource(fileName), createNullResult());
          int option = JOptionPane.showConfirmDialog(debugger,
              "Transformation Finished, Restart","",
              JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
          loop = option != JOptionPane.OK_OPTION;
          if ( loop == false ) {
            // Restarting turns off running, so the next run pauses at its first event.
            debugger.running = false;
          }
          }
          catch(TransformerException e) {
            TransformerException ex = e;
            // The restart marker is recognized by reference comparison; the literal "xxx" here and
            // the one in a(c) are the same interned string.
            if ( ex.getException() != null &&
                ex.getException().getMessage() == "xxx" ) {
              debugger.setTitle("PXSLT Debugger");
              debugger.running = false;
            }
            else {
              // Any other failure is unwrapped to the innermost TransformerException and passed to
              // error, which shows it and rethrows, so main ends by throwing it.
              while ( ex.getException() instanceof TransformerException ) {
                ex = (TransformerException) ex.getException();
              }
              ex.printStackTrace();
              debugger.error(ex);
              return;
            }
          }
        }
        // Reached after Cancel. Disposing fires windowClosed, whose listener wakes lock and exits
        // the JVM.
        debugger.dispose();
    }
}
