/*
 * Builds the main window of an XML workbench: a menu bar, a query panel that receives all log and
 * progress output, a browser panel, dialogs and a document manager. A static block works out the
 * installation directory from where the icon resource is loaded, and that directory is where the
 * welcome page, the manual and the example files are found. The constructor builds the menus,
 * checks which look-and-feels can be set, creates the dialogs and panels, shows a welcome page and
 * then restores the saved workspace in the background. saveSettings and loadSettings write and
 * read one binary file in the user's home directory in the same field order, so the two must
 * change together.
 */
package com.britelin.gui;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.jaxp.HTMLDocumentBuilderFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.SharedNodePageCache;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionException;
import com.britelin.util.io.ProgressFileStream;
import com.britelin.util.io.TextFiles;
import com.britelin.gui.editor.SourceEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.xml.sax.InputSource;

public class WorkbenchFrame extends JFrame {

  private JMenu helpMenu;
  private JMenuItem checkXmlItem;
  private JMenuItem contentsItem;
  private ButtonGroup viewModeGroup;
  private JMenuItem openItem;
  private JMenuItem clearCachesItem;
  private JMenuItem aboutItem;
  private JMenuItem cutItem;
  private JMenuItem settingsItem;
  private ButtonGroup spareGroup;
  private JMenuBar menuBar;
  private JMenu toolsMenu;
  private JMenuItem saveItem;
  private JMenuItem pasteItem;
  private JMenuItem saveSettingsItem;
  private JFileChooser fileChooser;
  private JMenuItem exitItem;
  private JRadioButtonMenuItem autoModeItem;
  private JMenuItem selectAllItem;
  private JMenuItem browseItem;
  private JRadioButtonMenuItem macLafItem;
  private JRadioButtonMenuItem windowsLafItem;
  private JRadioButtonMenuItem motifLafItem;
  private JRadioButtonMenuItem metalLafItem;
  private JRadioButtonMenuItem xmlModeItem;
  private JMenu editMenu;
  private JSeparator fileSeparator2;
  private JMenu lookAndFeelMenu;
  private JSeparator viewSeparator;
  private JSeparator toolsSeparator2;
  private JSeparator editSeparator;
  private JRadioButtonMenuItem htmlModeItem;
  private JSeparator toolsSeparator1;
  private JSeparator fileSeparator1;
  private JMenu fileMenu;
  private JMenuItem showLogItem;
  private JMenu viewMenu;
  private JMenuItem saveAsItem;
  private JRadioButtonMenuItem plainModeItem;
  private JMenuItem copyItem;
  private ButtonGroup lookAndFeelGroup;


  /**
   * Holds the workspace options. Its own block comes first in the settings file, before the
   * stylesheet, collection and document sections, and it also supplies the parsers, PDOM factory
   * and working directory used here.
   */
  WorkbenchSettings workspace = new WorkbenchSettings();

  SaveDialog saveDialog;
  BrowserPanel editor;
  OpenSourceDialog openDialog;
  SettingsDialog preferencesDialog;
  /**
   * Keeps the stylesheet, collection and document lists whose contents saveSettings writes out and
   * loadSettings rebuilds.
   */
  ChangeTracker documentManager;
  /**
   * Receives every status, error, exception and progress message from the log methods below, so it
   * must exist before anything that logs.
   */
  QueryPanel queryPanel;
  PdomCreatePanel pdomCreatePanel;
  StylesheetPanel stylesheetPanel;

  /**
   * Separate line log for logDebug, which is only written to when this is non-null.
   */
  LogPanel debugLog;


  /**
   * Counts frames built in this JVM. closeWindow decrements it and only shuts down the process
   * when the last frame closes.
   */
  static int instanceCount = 0;
  /**
   * Stays null when the static block cannot find the installation directory. The welcome page, the
   * manual and the first-run examples then fall back or are skipped.
   */
  static String installDir = null;
  
  
  static {
    // Any failure here is only printed, and installDir stays null. If the resource is not inside
    // ".../lib/com.britelin.gui.jar", indexOf returns -1 and substring throws. The library path is
    // then left as it was.
    try {
 
      // Try to figure out 'installDir'
      String resourcePath = XMLWorkbench.class.getResource("icon.png").toString();
      // With a resource URL such as
      // "jar:file:/opt/wb/lib/com.britelin.gui.jar!/com/britelin/gui/icon.png", the cut starts at
      // the first '/' and ends before "/lib/...", which gives "/opt/wb". On systems whose
      // separator is not '/', the leading slash is skipped, so "jar:file:/C:/wb/lib/..." gives
      // "C:/wb".
      String resourceName = resourcePath.substring(resourcePath.indexOf('/') + (File.separatorChar == '/' ? 0 : 1),
                                                   resourcePath.indexOf("/lib/com.britelin.gui.jar"));
      // Turns URL escapes in the cut path back into plain characters, for example a "%20" in the
      // resource URL, so the result can be used as a file path.
      installDir = TextFiles.decodeUrl(resourceName);     
      
      // Append the installation's bin directory to the library path
      System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparatorChar + installDir + File.separatorChar + "bin");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  final void saveSettings() {
    DataOutputStream dos = null;
    try {
      // Create config file:
      final String homeDir = System.getProperty("user.home");
      // The same path is built again in loadSettings, so both methods always use one file under
      // the user's home directory.
      final File conf = new File(homeDir + "/.idb_wb");
      dos =
        new DataOutputStream(new FileOutputStream(conf.getAbsolutePath()));

      // Write workspace settings:
      workspace.writeSettings(dos);

      // Write Stylesheets:
      final Vector stylesheets = getDocumentManager().stylesheets.children;
      // Each list is written as a count followed by that many records. loadSettings reads the
      // sections back in exactly this order: settings, stylesheets, collections, documents.
      dos.writeInt(stylesheets.size());
      for (int i = 0; i < stylesheets.size(); i++)
        dos.writeUTF(((DocumentEntry) stylesheets.elementAt(i)).getName());

      // Write PDOM Collections
      final Vector collections = getDocumentManager().collections.children;
      // A collection is saved by the absolute path of its directory, which loadSettings passes to
      // workspace.openPdomCollection.
      dos.writeInt(collections.size());
      for (int i = 0; i < collections.size(); i++)
        dos.writeUTF(
          ((ResultNode.CollectionInfo) collections.elementAt(i))
            .collection
            .getCollectionDir()
            .getAbsolutePath());

      // Write Documents:
      final Vector documents = getDocumentManager().documents.children;
      // Each document record is name (UTF), type (int), storage (int), a has-parent flag (boolean)
      // and, only when the flag is true, the parent's name (UTF).
      dos.writeInt(documents.size());
      for (int i = 0; i < documents.size(); i++) {
        final DocumentEntry entry = (DocumentEntry) documents.elementAt(i);
        dos.writeUTF(entry.getName());
        // An XML file parsed into a temporary PDOM is saved as XML, so the next start parses it again.
        dos.writeInt(entry.getStorage() == DocumentEntry.STORAGE_TEMPORARY ? DocumentEntry.TYPE_XML : entry.getType());
        dos.writeInt(entry.getStorage());
        // The flag lets the reader know whether a parent name follows, so a document without a
        // stylesheet parent takes one field less.
        dos.writeBoolean(entry.parent != null);
        if (entry.parent != null)
            dos.writeUTF(entry.parent.name);
      }
      // Closed here on success. The catch block closes it again only on the failure path.
      dos.close();
      logMessage("Saved Settings to: " + conf);
    } catch (Exception ex) {
      // Any failure is only logged. The settings file may be left partly written, and is closed.
      logErrorMessage("Saving Settings Failed: " + ErrorMessages.describe(ex));
      try { if (dos != null) dos.close(); } catch (IOException x) {}
    }
  }

  
  /**
   * Restores the workspace from the settings file on a worker, keeping the editor disabled for the
   * whole load. When the file is missing, it adds the example stylesheets and PDOM store files
   * from the installation instead. Stylesheets are read before documents so that a document's
   * parent can be found by name.
   */
  final void loadSettings() {


    WorkerThread.execute(
      new Runnable() {
        public void run() {
          // Disabled before any reading starts. The finally block enables it again on every path,
          // including the early return and a failure.
          editor.setEnabled(false);
          DataInputStream dis = null;
          try {
            // Read config file:
            final String homeDir = System.getProperty("user.home");
            final File conf = new File(homeDir + "/.idb_wb");
            // First run, or the file was removed. The examples are only added when the
            // installation directory is known, and nothing is written back until settings are
            // saved.
            if (!conf.exists()) {
              if (installDir != null) {
                final File stylesheetDir = new File(installDir + "/examples/workbench/stylesheets");
                if (stylesheetDir.exists() && stylesheetDir.isDirectory()) {
                  final String[] files = stylesheetDir.list();
                  for (int i = 0; i < files.length; i++)
                    getDocumentManager().addFile(new File(stylesheetDir, files[i]), false);
                }

         
                File pdomStore = new File(installDir + "/examples/webapps/idbs/pdomstore");
                if (pdomStore.exists() && pdomStore.isDirectory()) {
                  final String[] files = pdomStore.list();
                  for (int i = 0; i < files.length; i++)
                    getDocumentManager().addPdomStoreFile(new File(pdomStore , files[i]));
                }
              }
              // Returning inside the try still runs the finally block, so the editor is enabled
              // again.
              return;
            }
            String fileName;
            dis = new DataInputStream(new FileInputStream(conf.getAbsolutePath()));

            // Read workspace settings:
            workspace.readSettings(dis);

            // Read Stylesheets
            for (int i = dis.readInt(); i-- > 0;) {
              fileName = dis.readUTF();
              getDocumentManager().addFile(new File(fileName), false);
            }

            // Read PDOM Collections
            for (int i = dis.readInt(); i-- > 0;) {
              fileName = dis.readUTF();
              final File file = new File(fileName);
              Object o = null;
              // The loop runs once normally. It runs again only after a lock error when the user
              // confirms and the lock file is deleted, so a failed delete or a "no" ends it with
              // the error logged.
              for (boolean loop = true; loop;) {
                loop = false;
                try {
                  final PDOMCollection coll = workspace.openPdomCollection(file);
                  // A null result is logged and the collection is skipped, while the next one is
                  // still read.
                  if (coll == null)
                    logErrorMessage("Could not open PDOM Collection: " + fileName);
                  else
                    getDocumentManager().addCollection(coll);
                } catch (PDOMCollectionException ex) {
                  String msg = ex.getMessage();
                  // Only an exception whose message mentions "collection lock" offers the
                  // override. Any other collection error is only logged.
                  if (msg != null && msg.indexOf("collection lock") >= 0) {
                    if (showConfirmDialog(
                          "PDOM Collection Lock Problem",
                          "Override Existing Collection Lock for:\n" + fileName + "?")) {
                      // Deleting the lock file in the collection directory is what allows the
                      // retry. delete returns false if the file could not be removed, which stops
                      // the retry.
                      loop = new File(file, "__pdom_collection__.lock").delete();
                    }
                    // continue goes back to the loop test, which is now true, so
                    // openPdomCollection is tried again for the same directory.
                    if (loop) continue;
                  }
                  logException("Could not open PDOM Collection: " + fileName, ex);
                } catch (DataServerException ex) {
                  logException("Could not open PDOM Collection: " + fileName, ex);
                }
              }
            }

            // Read Documents:
            for (int i = dis.readInt(); i-- > 0;) {
              fileName = dis.readUTF();
              final File documentFile = new File(fileName);

              // A missing file still has its remaining fields in the stream, so they are read and
              // dropped below to keep the next record aligned.
              if(!documentFile.exists()) {
              logDebug("Skipping File:" + documentFile + " (It does not exist)");
              // Consume the remaining fields of the skipped entry
              dis.readInt();
              dis.readInt();
              // The parent name is present only when the flag is true, the same rule saveSettings
              // used when writing.
              if (dis.readBoolean())
                dis.readUTF();
              continue;
              }


              final int type = dis.readInt();
              final int storage = dis.readInt();
              String parentName = null;
              if (dis.readBoolean())
                parentName = dis.readUTF();

              
              // The file name serves as the system id. The XML case replaces the byte stream with a
              // progress-reporting stream, while the HTML case parses from the system id.
              final InputSource in = new InputSource(fileName);
              DocumentEntry entry = null;

              // Type codes handled here are XML, HTML and PDOM. Any other code leaves entry null, so
              // that document is silently dropped.
              switch (type) {
                case DocumentEntry.TYPE_XML:
                  in.setSystemId(fileName);
                  String doneMsg = "Parsed: " + fileName + " in {t} ({mmv/t})";
                  boolean done = false;
                  // Reading goes through this stream so the progress updater, given the file
                  // length, can report how far the parse has got.
                  final ProgressFileStream fin = new ProgressFileStream(documentFile);

              	  ProgressUpdater prog = ProgressUpdater.createReaderUpdater(WorkbenchFrame.this, "Parsing: " + fileName, documentFile.length(), fin);
                  // Any failure, including an Error, is caught here and only reported through the
                  // progress updater, so a bad XML file is skipped and the next document is still
                  // read.
                  try {
                    // Temporary storage parses the XML into a new PDOM and records the entry as a
                    // temporary PDOM. Every other storage value parses into an in-memory DOM as
                    // XML.
                    switch(storage) {
                      case DocumentEntry.STORAGE_TRANSIENT:
                      // Transient storage and any unlisted storage code share this path and are
                      // recorded as transient.
                      default:
                        in.setByteStream(fin);
                        entry =
                          new DocumentEntry(
                            fileName,
                            workspace.createDocumentBuilder().parse(in),
                            type,
                            DocumentEntry.STORAGE_TRANSIENT);
                        break;
                      case DocumentEntry.STORAGE_TEMPORARY:
                        // The XML is loaded into a new PDOM through the PDOM parser rather than a
                        // DOM builder, and the entry is recorded as type PDOM with temporary
                        // storage, which saveSettings turns back into XML.
                        final PDOM pdom = workspace.createPdom();
                        workspace.createPdomParser().parse(fin, pdom);
                        entry = new DocumentEntry.PdomEntry(pdom, fileName, pdom.getDocument(), DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_TEMPORARY);
                      	break;
                    }
                    done = true;
                  }
                  catch(Throwable ex) {
                      done = false;
                      doneMsg = "Parsing of " + fileName + " failed (" + ErrorMessages.describe(ex) + ")";
                  }
                  finally {
                      // Runs whether parsing succeeded or not, so the progress display always ends
                      // with either the timing text or the failure text.
                      prog.finish(done, doneMsg);
                  }

                  break;
                case DocumentEntry.TYPE_PDOM:
                  	 // Unlike the XML case, failures here and in the HTML case reach the outer catch.
                  	 // They end the load, and the remaining documents are not read.
                  	 PDOM pdom = workspace.getPdomFactory().open(documentFile);
                  	 // A PDOM file opened from disk is recorded as persistent storage, unlike the
                  	 // temporary PDOM built from XML above.
                  	 entry = new DocumentEntry.PdomEntry(pdom, fileName, pdom.getDocument(), DocumentEntry.TYPE_PDOM, DocumentEntry.STORAGE_PERSISTENT);
                    break;
                case DocumentEntry.TYPE_HTML:
                  entry = new DocumentEntry(
                      fileName,
                      HTMLDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in),
                      type,
                      DocumentEntry.STORAGE_TRANSIENT);
                  break;
              }
              if (entry != null) {
                if (parentName != null)
                  entry.setParent(getDocumentManager().stylesheets.findStylesheet(parentName));
                getDocumentManager().addEntry(entry);
                logMessage("Added Document: " + fileName);
              }
            }
            dis.close();
            logMessage("Loaded Settings");
          } catch (Exception ex) {
              // A failure here stops the whole load, so documents after the failing one are not
              // added, while those already added stay.
              logErrorMessage("Loading Settings Failed: " + ErrorMessages.describe(ex));
              try { if (dis != null) dis.close(); } catch (IOException x) {}
          }
          finally {
            editor.setEnabled(true);
          }
        }
      });
  }

  /**
   * Switches the whole UI to the named look-and-feel and returns true, or shows the error and
   * returns false. The dialogs are separate windows, so each is updated and repacked on its own.
   * The frame's size is saved first and restored after pack so the window does not shrink or grow.
   */
  final boolean changeLookAndFeel(final String lnf) {
    try {

Thread.dumpStack();
      UIManager.setLookAndFeel(lnf);
      final Dimension dim = getSize();
      SwingUtilities.updateComponentTreeUI(this);
      // The query panel's tree renderer is set again after the UI update.
      queryPanel.setTreeRenderer();
      SwingUtilities.updateComponentTreeUI(openDialog);
      SwingUtilities.updateComponentTreeUI(saveDialog);
      SwingUtilities.updateComponentTreeUI(preferencesDialog);
      openDialog.pack();
      saveDialog.pack();
      preferencesDialog.pack();
      // The document manager and editor views are refreshed so their own parts pick up the new
      // look-and-feel as well.
      getDocumentManager().refresh();
      getEditor().updateUi();

      pack();
      setSize(dim);
      repaint();
      show();
      return true;
    } catch (Exception e) {
      showError(e);
    }
    return false;
  }

  /**
   * Checks whether a look-and-feel can be set, without leaving it active. The previous one is put
   * back in the finally block whether the attempt worked or not. Returns true only when
   * setLookAndFeel did not throw.
   */
  final boolean tryLookAndFeel(final String lnf) {
    boolean result = false;
    final LookAndFeel oldLaf = UIManager.getLookAndFeel();
    try {
      UIManager.setLookAndFeel(lnf);
      result = true;
    } catch (Exception ex) {
    } finally {
      try {
        // If restoring fails the exception is ignored, so the UI may keep the look-and-feel that
        // was just tried.
        UIManager.setLookAndFeel(oldLaf);
      }
      catch (UnsupportedLookAndFeelException ignored) {
      }
    }
    return result;
  }

  final void logProgress(
    String statusText,
    long statusValue,
    long statusMin,
    long statusMax) {
    // Forwards to the query panel, which shows statusValue against the range from statusMin to
    // statusMax.
    queryPanel.showProgress(statusText, statusValue, statusMin, statusMax);
  }

  final void clearLog() {
    queryPanel.clearStatus();
  }

  final void showError(Throwable e) {
    // Logs only the described message, without the stack trace that logException passes on.
    logErrorMessage(ErrorMessages.describe(e));
  }

  final void logException(String message, Throwable e) {
    queryPanel.showException(message, e);
  }

  final void logErrorMessage(String message) {
    queryPanel.showError(message);
  }

  final void logWarning(String message) {
    // Warnings are shown as ordinary status text, not as errors.
    queryPanel.showStatus(message);
  }

  final void logMessage(String message) {
    // The query panel shows the message as a completed status.
    queryPanel.showDone(message);
  }

  public static void main(String[] args) {
    // The constructor already starts loading the saved settings, so the frame is shown while that
    // load runs on the worker.
    new WorkbenchFrame().show();
  }

  final void openPreferences() {
    preferencesDialog.open(workspace);
  }

  final WorkbenchSettings getSettings() {
    return workspace;
  }
  
  final JEditorPane getLogPane() {
	  // Each call asks the query panel to recreate its output pane and returns the new pane.
	  return queryPanel.recreateOutputPane();
  }
  

  ChangeTracker getDocumentManager() {
    return documentManager;
  }

  BrowserPanel getEditor() {
    return editor;
  }

  /**
   * Maps the selected View radio item to the mode string used by reformat. If none is selected, it
   * returns "AUTO", the same as the Automatic item.
   */
  String getOutputMode() {
    if (autoModeItem.isSelected())
      return "AUTO";
    else if (xmlModeItem.isSelected())
      return "XML";
    else if (htmlModeItem.isSelected())
      return "HTML";
    else if (plainModeItem.isSelected())
      return "PLAIN";
    else
      return "AUTO";
  }

  void showWarningDialog(String string) {
    JOptionPane.showMessageDialog(this, string, "", JOptionPane.WARNING_MESSAGE);
  }

  void showInfoDialog(String title, Object panel) {
    JOptionPane.showMessageDialog(
      this,
      panel,
      title,
      JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * A null array shows nothing. Otherwise each row becomes a property and value pair in a
   * two-column table inside a 500 by 200 scroll area.
   */
  void showPropertiesDialog(String title, Object[][] properties) {
    if (properties != null) {
      final JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      final JTable table =
        new JTable(properties, new String[] { "Property", "Value" });
      table.setPreferredScrollableViewportSize(new Dimension(500, 200));
      panel.add(BorderLayout.CENTER, new JScrollPane(table));
      showInfoDialog(title, panel);
    }
  }

  /**
   * Returns true only for Yes. No, or closing the dialog, gives false.
   */
  boolean showConfirmDialog(String title, Object message) {
    return(
      JOptionPane.showConfirmDialog(
        this,
        message,
        title,
        JOptionPane.YES_NO_OPTION) ==
      JOptionPane.YES_OPTION);
  }

  File chooseFile(String title) {
    //  In getting file, directory, or both, remember most recent directory
    //  we set it to default directory to show it again
    fileChooser.setCurrentDirectory(new File(workspace.getWorkingDirectory()));
    // The chosen directory is stored back in the workspace only on approval, so cancelling keeps
    // the previous starting directory and returns null.
    if (fileChooser.showDialog(this, title) == JFileChooser.APPROVE_OPTION) {
      workspace.setWorkingDirectory(
        fileChooser.getCurrentDirectory().getAbsolutePath());
      return(fileChooser.getSelectedFile());
    } else {
      return(null);
    }
  }



  void logDebug(String line) {
    if (debugLog != null)
      debugLog.appendLine(line);
  }


  /**
   * Attaches a context menu to the component. The populator, when given, refills the menu before
   * each showing, so its items reflect the state at that moment.
   */
  void addPopupMenu(
    Component component,
    final JPopupMenu menu,
    final PopupMenuPopulator populator) {
    //Add listener to the component so the popup menu can come up.
    final MouseListener popupListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            // Both press and release are checked because the popup trigger comes on the press on
            // some platforms and on the release on others.
            handleEvent(e);
        }
        public void mouseReleased(MouseEvent e) {
            handleEvent(e);
        }
        
        private void handleEvent(MouseEvent e) {
          if (e.isPopupTrigger()) {
              if (populator != null)
                populator.populatePopupMenu(menu);
              // A heavyweight popup is used while getEditor().isIeActive() is true. Lightweight
              // popups are drawn inside the Swing window and can end up hidden under a native
              // component.
              menu.setLightWeightPopupEnabled(!getEditor().isIeActive());
              menu.show(e.getComponent(), e.getX(), e.getY());
          }      
        }       
      };
    component.addMouseListener(popupListener);
  }

  
  /** Default constructor*/
  public WorkbenchFrame() {
    // Counted at the start, so closeWindow knows how many frames are open.
    instanceCount++;

    debugLog = new LogPanel();
    
    // Build the menu structure:
    initMenus();

    // initMenus must have run first, because these items are created there. A look-and-feel that
    // cannot be set leaves its menu item disabled.
    motifLafItem.setEnabled(
      tryLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel"));
    windowsLafItem.setEnabled(
      tryLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"));
    macLafItem.setEnabled(tryLookAndFeel("javax.swing.plaf.mac.MacFeel"));
    metalLafItem.setEnabled(
      tryLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel"));

    // The dialogs are built before any look-and-feel change, since changeLookAndFeel updates and
    // repacks all three.
    preferencesDialog = new SettingsDialog(this, true);
    openDialog = new OpenSourceDialog(this);
    saveDialog = new SaveDialog(this);


    // The log methods all go through queryPanel. It is created before the editor and document
    // manager so their construction can already log.
    getContentPane().add(BorderLayout.CENTER, queryPanel = new QueryPanel(this));
    pdomCreatePanel = new PdomCreatePanel(this);
    stylesheetPanel = new StylesheetPanel(this);
      
    // Packs with the query panel in place, before the editor and document manager are created.
    pack();


    // The editor comes before the document manager, and both come before loadSettings, which
    // disables the editor and fills the manager.
    editor = new BrowserPanel(this);
    documentManager = new ChangeTracker(this);   
    
    try { 
      // Without an installation directory, inline HTML is shown. Otherwise the welcome page from
      // the installation's documentation is opened, and any failure leaves the view empty.
      if(installDir == null)
        editor.displayDocumentLater(null, "Welcome:", "<h1>Welcome to Examplesoft-DB XML Workbench</h1>","HTML");
      else {
          final File installDirFile = new File(installDir);
          final File welcomeFile = new File(installDirFile, "doc/workbench/welcome.html");
          getEditor().browse(welcomeFile.toURL().toString());
      }
    }
    catch (Exception x) {
      // Fail silently 
    } 

    // Disable lightweight popups for all menus:
    fileMenu.getPopupMenu();
    // The default set here applies to popup menus created from this point on.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    editMenu.getPopupMenu();
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    viewMenu.getPopupMenu();
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    toolsMenu.getPopupMenu();
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    lookAndFeelMenu.getPopupMenu();
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    helpMenu.getPopupMenu();
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    
    // Started last, so every panel, dialog and the document manager exist when the worker uses
    // them.
    loadSettings();
  }



  /**
   * Creates every menu, item and group, sets text, icons and listeners, and installs the menu bar.
   * Each action item calls one private handler below. The File, Edit and Tools menus recompute
   * which items are enabled each time they are opened.
   */
  private void initMenus() {
    spareGroup = new ButtonGroup();
    fileChooser = new JFileChooser();
    viewModeGroup = new ButtonGroup();
    lookAndFeelGroup = new ButtonGroup();
    browseItem = new JMenuItem();
    menuBar = new JMenuBar();
    fileMenu = new JMenu();
    openItem = new JMenuItem();
    saveItem = new JMenuItem();
    saveAsItem = new JMenuItem();
    fileSeparator1 = new JSeparator();
    saveSettingsItem = new JMenuItem();
    fileSeparator2 = new JSeparator();
    exitItem = new JMenuItem();
    editMenu = new JMenu();
    cutItem = new JMenuItem();
    copyItem = new JMenuItem();
    pasteItem = new JMenuItem();
    editSeparator = new JSeparator();
    selectAllItem = new JMenuItem();
    viewMenu = new JMenu();
    autoModeItem = new JRadioButtonMenuItem();
    xmlModeItem = new JRadioButtonMenuItem();
    htmlModeItem = new JRadioButtonMenuItem();
    plainModeItem = new JRadioButtonMenuItem();
    viewSeparator = new JSeparator();
    showLogItem = new JMenuItem();
    toolsMenu = new JMenu();
    settingsItem = new JMenuItem();
    toolsSeparator1 = new JSeparator();
    clearCachesItem = new JMenuItem();
    toolsSeparator2 = new JSeparator();
    checkXmlItem = new JMenuItem();
    lookAndFeelMenu = new JMenu();
    metalLafItem = new JRadioButtonMenuItem();
    motifLafItem = new JRadioButtonMenuItem();
    windowsLafItem = new JRadioButtonMenuItem();
    macLafItem = new JRadioButtonMenuItem();
    helpMenu = new JMenu();
    aboutItem = new JMenuItem();
    contentsItem = new JMenuItem();

    // Directories are allowed because Browse accepts either a file or a directory.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    browseItem.setText("Browse File System");
    browseItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onBrowse(evt);
      }
    });

    setTitle("Examplesoft XML Workbench");
    // Closing disposes only this frame. The window listener below also calls closeWindow, which
    // exits the process only for the last frame.
    setDefaultCloseOperation(WorkbenchFrame.DISPOSE_ON_CLOSE);
    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png")));
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeWindow(evt);
      }
    });

    fileMenu.setText("File");
    fileMenu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent evt) {
        updateFileMenu(evt);
      }

      public void menuDeselected(MenuEvent evt) {
      }

      public void menuCanceled(MenuEvent evt) {
      }
    });

    openItem.setText("Open...");
    openItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Open16.gif")));
    openItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onOpen(evt);
      }
    });
    fileMenu.add(openItem);

    saveItem.setText("Save");
    saveItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Save16.gif")));
    saveItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onSave(evt);
      }
    });
    fileMenu.add(saveItem);

    saveAsItem.setText("Save as...");
    saveAsItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/SaveAs16.gif")));
    saveAsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onSaveAs(evt);
      }
    });
    fileMenu.add(saveAsItem);

    fileMenu.add(fileSeparator1);

    saveSettingsItem.setText("Save Settings");
    saveSettingsItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/SaveAll16.gif")));
    saveSettingsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onSaveSettings(evt);
      }
    });
    fileMenu.add(saveSettingsItem);

    fileMenu.add(fileSeparator2);

    exitItem.setText("Exit");
    exitItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/empty.gif")));
    exitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onExit(evt);
      }
    });
    fileMenu.add(exitItem);
    menuBar.add(fileMenu);

    editMenu.setText("Edit");
    editMenu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent evt) {
        updateEditMenu(evt);
      }

      public void menuDeselected(MenuEvent evt) {
      }

      public void menuCanceled(MenuEvent evt) {
      }
    });

    cutItem.setText("Cut");
    cutItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Cut16.gif")));
    cutItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onCut(evt);
      }
    });
    editMenu.add(cutItem);

    copyItem.setText("Copy");
    copyItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Copy16.gif")));
    copyItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onCopy(evt);
      }
    });
    editMenu.add(copyItem);

    pasteItem.setText("Paste");
    pasteItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Paste16.gif")));
    pasteItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onPaste(evt);
      }
    });
    editMenu.add(pasteItem);

    editMenu.add(editSeparator);

    selectAllItem.setText("Select All");
    selectAllItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/empty.gif")));
    selectAllItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onSelectAll(evt);
      }
    });
    editMenu.add(selectAllItem);
    menuBar.add(editMenu);

    viewMenu.setText("View");

    // Automatic is the starting view mode. The group keeps exactly one of the four mode items
    // selected.
    autoModeItem.setSelected(true);
    autoModeItem.setText("Automatic");
    viewModeGroup.add(autoModeItem);
    autoModeItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/empty-doc.gif")));
    autoModeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onAutoMode(evt);
      }
    });
    viewMenu.add(autoModeItem);

    xmlModeItem.setText("Syntax Highlighted");
    viewModeGroup.add(xmlModeItem);
    xmlModeItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Xml-syn.gif")));
    xmlModeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onXmlMode(evt);
      }
    });
    viewMenu.add(xmlModeItem);

    htmlModeItem.setText("HTML Formatted");
    viewModeGroup.add(htmlModeItem);
    htmlModeItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/htmlView.gif")));
    htmlModeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onHtmlMode(evt);
      }
    });
    viewMenu.add(htmlModeItem);

    plainModeItem.setText("Plain Text");
    viewModeGroup.add(plainModeItem);
    plainModeItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/empty-doc.gif")));
    plainModeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onPlainMode(evt);
      }
    });
    viewMenu.add(plainModeItem);

    viewMenu.add(viewSeparator);

    showLogItem.setText("Show Log");
    showLogItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/show-log.gif")));
    showLogItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onShowLog(evt);
      }
    });
    viewMenu.add(showLogItem);
    menuBar.add(viewMenu);

    toolsMenu.setText("Tools");
    toolsMenu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent evt) {
        updateToolsMenu(evt);
      }

      public void menuDeselected(MenuEvent evt) {
      }

      public void menuCanceled(MenuEvent evt) {
      }
    });

    settingsItem.setText("Settings...");
    settingsItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Preferences16.gif")));
    settingsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onSettings(evt);
      }
    });
    toolsMenu.add(settingsItem);

    toolsMenu.add(toolsSeparator1);

    clearCachesItem.setText("Clear System Caches");
    clearCachesItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/execution.gif")));
    clearCachesItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onClearCaches(evt);
      }
    });
    toolsMenu.add(clearCachesItem);

    toolsMenu.add(toolsSeparator2);

    checkXmlItem.setText("Check XML");
    checkXmlItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/checkAction.gif")));
    checkXmlItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onCheckXml(evt);
      }
    });
    toolsMenu.add(checkXmlItem);
    toolsMenu.add(browseItem);
    menuBar.add(toolsMenu);

    lookAndFeelMenu.setText("Look&Feel");

    // Metal starts selected in the Look&Feel group.
    metalLafItem.setSelected(true);
    metalLafItem.setText("Metal Look & Feel");
    lookAndFeelGroup.add(metalLafItem);
    metalLafItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onMetalLaf(evt);
      }
    });
    lookAndFeelMenu.add(metalLafItem);

    motifLafItem.setText("CDE / Motif Look & Feel");
    lookAndFeelGroup.add(motifLafItem);
    motifLafItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onMotifLaf(evt);
      }
    });
    lookAndFeelMenu.add(motifLafItem);

    windowsLafItem.setText("Windows Look & Feel");
    lookAndFeelGroup.add(windowsLafItem);
    windowsLafItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onWindowsLaf(evt);
      }
    });
    lookAndFeelMenu.add(windowsLafItem);

    macLafItem.setText("Mac Look & Feel");
    lookAndFeelGroup.add(macLafItem);
    macLafItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onMacLaf(evt);
      }
    });
    lookAndFeelMenu.add(macLafItem);
    menuBar.add(lookAndFeelMenu);

    helpMenu.setText("Help");

    aboutItem.setText("About...");
    aboutItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/About16.gif")));
    aboutItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onAbout(evt);
      }
    });
    helpMenu.add(aboutItem);

    contentsItem.setText("Contents");
    contentsItem.setIcon(new ImageIcon(getClass().getResource("/com/britelin/gui/Help16.gif")));
    contentsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onContents(evt);
      }
    });
    helpMenu.add(contentsItem);
    menuBar.add(helpMenu);

    setJMenuBar(menuBar);

    pack();
  }

  private void onBrowse(ActionEvent evt) {
    File file = chooseFile("Select Directory or File");
    if (file != null)
      getEditor().browse(file.getAbsolutePath());
  }

  private void onSaveSettings(ActionEvent evt) {
    saveSettings();      
  }

  private void onSelectAll(ActionEvent evt) {
    getEditor().editor.selectAll();
  }

  /**
   * Checks the editor text for well-formedness and, on a parse error, moves the caret to the
   * reported place. The text is wrapped in one element so that text with several top-level
   * elements still counts as one document.
   */
  private void onCheckXml(ActionEvent evt) {
    try {
      InputSource in =
        new InputSource(
          new StringReader("<edited-text>\n" + getEditor().editor.getText() +
          "</edited-text>"));
      workspace.createSAXParser().parse(in, (org.xml.sax.helpers.DefaultHandler)null);
      showInfoDialog("XML Check", "XML is well-formed");
    } catch (org.xml.sax.SAXParseException ex) {
      showWarningDialog(
        "XML parsing failed:\n" + ErrorMessages.describe(ex));
      final SourceEditor sourceEditor = getEditor().editor;
      final int line = ex.getLineNumber();
      final int col = ex.getColumnNumber();
      if (line > 0) {
        sourceEditor.setCaretPosition(
          sourceEditor.getLineStartOffset(line - 2) + col - 1);
        sourceEditor.scrollToCaret();
      }
    } catch (Exception ex) {
      showWarningDialog(
        "XML parsing failed:\n" + ErrorMessages.describe(ex));
    }
  }

  /**
   * Empties the four shared caches: node pages, file data, index pages and B-tree. Nothing else is
   * reloaded.
   */
  private void onClearCaches(ActionEvent evt) {
	SharedNodePageCache.clearCache();
    SharedFileDataCache.clear();
    SharedIndexPageCache.clearCaches();
    BTreeCache.clear();
  }

  private void onPaste(ActionEvent evt) {
    getEditor().editor.paste();
  }

  private void onCopy(ActionEvent evt) {
    getEditor().editor.copy();
  }

  private void onCut(ActionEvent evt) {
    getEditor().editor.cut();
  }

  private void onMacLaf(ActionEvent evt) {
    changeLookAndFeel("javax.swing.plaf.mac.MacFeel");
  }

  private void onWindowsLaf(ActionEvent evt) {
    changeLookAndFeel(
      "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
  }

  private void onMotifLaf(ActionEvent evt) {
    changeLookAndFeel(
      "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
  }

  private void onMetalLaf(ActionEvent evt) {
    changeLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
  }

  private void onSaveAs(ActionEvent evt) {
    // Does nothing when no document is current. Otherwise the save dialog handles the file choice.
    DocumentEntry entry = documentManager.getCurrentEntry();
    if (entry != null) {
      saveDialog.saveAs(entry);
    }
  }

  private void onSave(ActionEvent evt) {
    DocumentEntry entry = documentManager.getCurrentEntry();
    if (entry != null) {
      try {
        // The entry saves itself, with this frame passed in. A failure is logged with its
        // exception.
        entry.save(this);
      } catch (Exception ex) {
        logException("Saving " + entry + " failed", ex);
      }
    }
  }

  private void onShowLog(ActionEvent evt) {
    // The log is only shown when the editor is not in formatted mode.
    if (!getEditor().isFormatted())
      queryPanel.showLog();
  }

  private void onSettings(ActionEvent evt) {
    openPreferences();
  }

  private void onPlainMode(ActionEvent evt) {
    // The explicit modes only reformat when the editor is not in formatted mode. Automatic, below,
    // always reformats and passes null in place of a mode.
    if (!getEditor().isFormatted())
      getEditor().reformat("PLAIN");
  }

  private void onHtmlMode(ActionEvent evt) {
    if (!getEditor().isFormatted())
      getEditor().reformat("HTML");
  }

  private void onXmlMode(ActionEvent evt) {
    if (!getEditor().isFormatted())
      getEditor().reformat("XML");
  }

  private void onAutoMode(ActionEvent evt) {
    getEditor().reformat(null);
  }

  private void onOpen(ActionEvent evt) {
    openDialog.show();
  }

  private void onContents(ActionEvent evt) {
    try {
      // While the editor is formatted and dirty, the manual is not opened, so the unsaved edits
      // are not replaced. Without an installation directory there is no manual to find.
      if (getEditor().isFormatted() && getEditor().isDirty())
        showWarningDialog("Modified buffers exist. Please update your document or undo your changes first");
      else
        if(installDir == null)
            showWarningDialog("Could not detect installation directory (Required to find documentation)");
        else {
        	  File installDirFile = new File(installDir);
        	  File manualFile =  new File(installDirFile, "doc/workbench/manual.html" );
        	  getEditor().browse(manualFile.toURL().toString());
        }
    }
    catch(Exception x) {
      logException("Showing the manual failed", x);
    }
  }

  private void onAbout(ActionEvent evt) {
    // Builds an HTML table of product, license, runtime and memory details and shows it in the
    // editor. It is refused while formatted edits are unsaved.
    if (getEditor().isFormatted() && getEditor().isDirty())
      showWarningDialog("Modified buffers exist. Please update your document or undo your changes first");
    else {
        java.text.NumberFormat format = new java.text.DecimalFormat("#,##0.000");
        // Collecting garbage first makes the used-heap figure reflect memory still in use after
        // collection.
        System.gc();
        System.runFinalization();
        // Memory values are bytes divided by 1024 twice and formatted to three decimals, for
        // example a total of 268435456 bytes shows as "256.000 MBytes". Used heap is total minus
        // free.
        String htmlPage =
        "<html><body><table width='100%' border='1'><tr>" +
        "  <td colspan='2'><h2>Product Information</h2></td>" +
        "</tr>" +

        "<tr>" +
        " <td>Name</td>" +
        " <td>" + com.britelin.info.License.getProductName() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Version</td>" +
        " <td>" + com.britelin.info.License.getProductVersion() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Vendor</td>" +
        " <td>" + com.britelin.info.License.getProductVendor() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Copyright</td>" +
        " <td>" + com.britelin.info.License.getProductCopyright() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td colspan='2'><h2>License</h2></td>" +
        "</tr>" +

        "<tr>" +
        " <td>Type</td>" +
        " <td>" + com.britelin.info.License.getLicenseType() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Key</td>" +
        " <td>" + com.britelin.info.License.getLicenseKey() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Creation Date" +
        " <td>" + com.britelin.info.License.getLicenseCreationDate()  + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Expiration Date</td>" +
        ((com.britelin.info.License.getLicenseExpirationDate() == null)?("<td>not limited"):("<td>" + com.britelin.info.License.getLicenseExpirationDate())) +
        "</td>" +
        "</tr>" +

        "<tr>" +
        " <td colspan='2'><h2>Licensee</h2></td>" +
        "</tr>" +

        "<tr>" +
        " <td>Organization</td>" +
        " <td>" + com.britelin.info.License.getLicenseeOrganization() + "</td>" +
        "</tr>" +
        "<tr>" +
        " <td>Postal Address</td>" +
        " <td>" + com.britelin.info.License.getLicenseeAddress() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Contact Person</td>" +
        " <td>" + com.britelin.info.License.getLicenseeContactPerson() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Contact Email</td>" +
        " <td>" + com.britelin.info.License.getLicenseeContactEmail() + "</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Contact Phone</td>" +
        " <td>" + com.britelin.info.License.getLicenseeContactPhone() + "</td>" +
        "</tr>" +
        "<tr>" +
        " <td colspan='2'><h2>Java Runtime</h2>" +
        "</tr>" +

        "<tr>" +
        " <td>Java Runtime</td>" +
        " <td>" + System.getProperties().getProperty("java.vendor") + ", " +
        System.getProperties().getProperty("java.runtime.name") + ", " +
        System.getProperties().getProperty("java.version") + " </td>" +
        "</tr>" +

        "<tr>" +
        "<td>Java VM</td>" +
        " <td>" + System.getProperties().getProperty("java.vm.vendor") + ", " +
        System.getProperties().getProperty("java.vm.name") + ", " +
        System.getProperties().getProperty("java.vm.version") + ", " +
        System.getProperties().getProperty("java.vm.info") +
        " </td>" +
        "</tr>" +

        "<tr>" +
        " <td>Host Operating System</td>" +
        " <td>" + System.getProperties().getProperty("os.name") + " " +
        System.getProperties().getProperty("os.version") + " " +
        System.getProperties().getProperty("os.arch") + " </td>" +
        "</tr>" +

        "<tr>" +
        " <td>Total Memory available to JVM</td>" +
        " <td>" + format.format(Runtime.getRuntime().totalMemory()/1024./1024.)  + " MBytes</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Heap Memory used by JVM</td>" +
        " <td>" + format.format((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024./1024.)   + " MBytes</td>" +
        "</tr>" +

        "<tr>" +
        " <td>Unallocated memory available to JVM</td>" +
        " <td>" + format.format(Runtime.getRuntime().freeMemory()/1024./1024.)   + "MBytes</td>" +
        "</tr>" +

         "<tr>" +
        " <td>Running as user</td>" +
        " <td>" + System.getProperties().getProperty("user.name") + "</td>" +
        "</tr>" +

        "</table></body></html>";

       getEditor().displayDocumentLater(null, "About:", htmlPage, "HTML");
    }
  }

  private void updateToolsMenu(MenuEvent evt) {
	  // Check XML is only offered while the editor is in formatted mode. Browse depends on the
	  // workspace's isIecanvasLoaded result.
	  checkXmlItem.setEnabled(getEditor().isFormatted());
	  browseItem.setEnabled(workspace.isIecanvasLoaded());
  }

  private void updateEditMenu(MenuEvent evt) {
	  // Cut, copy and paste each follow the editor's own answer when the Edit menu opens.
	  cutItem.setEnabled(getEditor().canCut());
	  copyItem.setEnabled(getEditor().canCopy());
	  pasteItem.setEnabled(getEditor().canPaste());
	  selectAllItem.setEnabled(getEditor().isBusy());   
  }

  private void updateFileMenu(MenuEvent evt) {
	  // Save needs a current document. Save as is offered according to the document manager's
	  // hasChanges result.
	  saveItem.setEnabled(documentManager.hasCurrentEntry());
	  saveAsItem.setEnabled(documentManager.hasChanges());
  }

  private void onExit(ActionEvent evt) {
    closeWindow(null);
  }

  private void closeWindow(WindowEvent evt) {
    // Compares the count before decrementing. Only the frame that finds it at 1 closes all
    // documents and exits. A closing frame that is not the last is disposed by its close
    // operation.
    if (instanceCount-- == 1) {
        getDocumentManager().closeAll();
        System.exit(0);
    }
  }

}
