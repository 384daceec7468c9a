/*
 * Lets the user save a DOM node, a DocumentEntry, a NodeListView or a ResultFile to a chosen file.
 * saveAs enables the format radio buttons that fit the source and shows the file chooser with
 * optionsPanel as its accessory. It then either copies the result file or writes XML, HTML or a
 * PDOM, reporting progress through ProgressUpdater. The workbench supplies the output directory,
 * serializers and PDOM files through its settings, and only the WorkbenchFrame constructor sets
 * mainWindow. Exceptions during the save are logged on the workbench and not thrown.
 */
package com.britelin.gui;

import com.britelin.jaxp.Serializer;
import com.britelin.pdom.PDOM;
import com.britelin.util.io.ProgressFileOutput;
import com.britelin.util.io.TextFiles;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SaveDialog extends javax.swing.JDialog {
   WorkbenchFrame mainWindow;
   Object source;

    /** Creates new form SaveDialog */
    public SaveDialog(final WorkbenchFrame mainWindow)
    {
      // Builds a modal dialog, then keeps the workbench that saveAs needs for settings, dialogs
      // and logging.
      this(mainWindow, true);
      this.mainWindow = mainWindow;
    }
    public SaveDialog(java.awt.Frame parent, boolean modal) {
      super(parent, modal);
      initComponents();
    }
    
    /**
     * Blocks in the modal file chooser, then saves the source in the format of the selected radio
     * button.
     */
    public void saveAs(Object source)
    {
      // A result file can only be copied as it stands, so every format choice and the settings
      // button are disabled for it.
      boolean isResult = source instanceof ResultFile;

      xmlButton.setEnabled(!isResult);
      pdomButton.setEnabled(!isResult);
      htmlButton.setEnabled(!isResult);
      settingsButton.setEnabled(!isResult);

      if(!isResult)
      {
        if(source instanceof Node)
        {
          final Node node = (Node)source;
          // A PDOM is built from a document or a single element only.
          pdomButton.setEnabled(node.getNodeType() == Node.DOCUMENT_NODE|| node.getNodeType() == Node.ELEMENT_NODE);
        }
        else if(source instanceof NodeListView)
        {
          // A node list has no single root to store as a PDOM.
          pdomButton.setEnabled(false);
        }
        else
        {
          // Other sources, such as a DocumentEntry, may be saved as PDOM.
          pdomButton.setEnabled(true);
        }
      }
      // A PDOM choice left from an earlier save falls back to XML where PDOM is disabled.
      if(!pdomButton.isEnabled() && pdomButton.isSelected()) xmlButton.setSelected(true);
      // Opens in the last output directory recorded in the settings.
      fileChooser.setCurrentDirectory(new File(mainWindow.getSettings().getOutputDirectory()));
      fileChooser.setAccessory(optionsPanel);
      
      final int result = fileChooser.showDialog(mainWindow, "Save As");
        
      if(result == JFileChooser.APPROVE_OPTION)
      {
        // The directory is remembered even if the overwrite prompt below is then cancelled.
        mainWindow.getSettings().setOutputDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());
        final File targetFile = fileChooser.getSelectedFile();
        
        try
        {
          if(targetFile == null)
          {
            mainWindow.showWarningDialog("Please Enter a File");
            return;
          }
          
          // Declining the overwrite prompt ends the save and writes nothing.
          if(targetFile.exists() && !mainWindow.showConfirmDialog("Save As...", "File '"+targetFile+"' exists,\nOverwrite It?"))
            {
            return;// cancelled
            }
          

          if(source instanceof ResultFile)
          {
            final ResultFile resultFile = (ResultFile)source;
            // Saving onto the result file's own path copies nothing. Otherwise the file is copied
            // and the ResultFile is repointed to the new location.
            if(!targetFile.getAbsolutePath().equals(resultFile.path))
            {
              TextFiles.copy(new File(resultFile.path), targetFile);
              resultFile.setPath(targetFile.getAbsolutePath());
            }
            return;
          }
          else if(xmlButton.isSelected())
          {
            // The sink counts bytes as they are written, which the progress label shows in place
            // of {cmv}.
            final ProgressFileOutput sink = new ProgressFileOutput(targetFile);
            final ProgressUpdater progress = ProgressUpdater.createWriterUpdater(mainWindow, "Saving to "+targetFile+", {cmv} written", sink);
            try
            {
              final Serializer serializer = mainWindow.getSettings().createXmlSerializer(sink);
              if(source instanceof Node)
              {
                serializer.write((Node)source);
              }
              else if(source instanceof DocumentEntry)
              {
                serializer.write(((DocumentEntry)source).getNode());
              }
              else if(source instanceof NodeListView)
              {
                final NodeList list = ((NodeListView)source).nodes;
                // A query result can hold many nodes, so it is wrapped in one query-result element
                // to give the XML a single root.
                serializer.writeStartTag("query-result");
                for(int i=0; i<list.getLength(); i++)
                {
                  serializer.write(list.item(i));
                }
                serializer.writeEndTag();
              }
              // If writing or closing throws, finish is skipped and only the finally block runs.
              serializer.close();
              progress.finish(true, "Saved {cmv} to "+targetFile+" in {t}, ({mmv/t})");
            }
            finally
            {
              // Runs on failure too, so the progress display is always stopped and the file closed.
              progress.stop();
              sink.close();
            }
          }
          else if(htmlButton.isSelected())
          {
            final ProgressFileOutput sink = new ProgressFileOutput(targetFile);
            final ProgressUpdater progress = ProgressUpdater.createWriterUpdater(mainWindow, "Saving to "+targetFile+", {cmv} written", sink);
            try
            {
              final Serializer serializer = mainWindow.getSettings().createHtmlSerializer(sink);
              if(source instanceof Node)
              {
                serializer.write((Node)source);
              }
              else if(source instanceof DocumentEntry)
              {
                serializer.write(((DocumentEntry)source).getNode());
              }
              else if(source instanceof NodeListView)
              {
                final NodeList list = ((NodeListView)source).nodes;
                // HTML output writes the nodes one after another, with no wrapper element.
                for(int i=0; i<list.getLength(); i++)
                {
                  serializer.write(list.item(i));
                }
              }
              serializer.close();
              progress.finish(true, "Saved {cmv} to "+targetFile+" in {t}, ({mmv/t})");
            }
            finally
            {
              progress.stop();
              sink.close();
            }
          }
          else if(pdomButton.isSelected())
          {
            // An existing target is deleted before the PDOM file is created. If the deletion
            // fails, a warning is shown and nothing is written.
            boolean deletedOld = true;
            if(targetFile.exists())
            {
              deletedOld = targetFile.delete();
            }
            if(deletedOld)
            {
              Node node;
              if(source instanceof Node)
              {
                node = (Node)source;
              }
              else
              {
                // Any source that is not a Node is cast to DocumentEntry. A different type would
                // throw ClassCastException, which the outer catch logs.
                node = ((DocumentEntry)source).getNode();
              }
              final PDOM pdom = mainWindow.getSettings().createPdomFile(targetFile);
              
              final ProgressUpdater progress = ProgressUpdater.createUpdater(mainWindow, "Copying DOM, {et} elapsed");
              try
              {
                final Document pdomDoc = pdom.getDocument();
                // The document itself cannot be imported, so its children are copied one by one
                // into the PDOM's own document.
                if(node.getNodeType() == Node.DOCUMENT_NODE)
                {
                  for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                  {
                    // A DocumentType cannot be imported; the PDOM gets one of the same name and ids.
                    pdomDoc.appendChild(child.getNodeType() != Node.DOCUMENT_TYPE_NODE ? pdomDoc.importNode(child, true)
                      : pdomDoc.getImplementation().createDocumentType(child.getNodeName(),
                          ((DocumentType) child).getPublicId(), ((DocumentType) child).getSystemId()));
                  }
                }
                else
                {
                  // An element is deep-copied and becomes the root of the new PDOM document.
                  pdomDoc.appendChild(pdomDoc.importNode(node, true));
                }
                progress.setLabel("Committing PDOM: "+targetFile+". {et} elapsed");
                // The copy is only stored in the file once commit runs; the label switches to show
                // this phase.
                pdom.commit();
                progress.finish(true, "Saved as PDOM: "+targetFile+" in {t}");
              }
              finally
              {
                progress.stop();
              }
            }
            else
            {
              mainWindow.showWarningDialog("Could not delete file: "+targetFile);
            }
          }
        }
        catch(final Exception ex)
        {
          // Any failure, including a failed copy, serializer or PDOM error, is reported here with
          // the target file named.
          mainWindow.logException("Saving as "+targetFile+" failed: ", ex);
        }
      }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // Builds the options accessory (XML, HTML and PDOM as one radio group, plus a settings
        // button) and the save-mode file chooser. XML is selected at the start.
        buttonGroup = new ButtonGroup();
        optionsPanel = new JPanel();
        xmlButton = new JRadioButton();
        htmlButton = new JRadioButton();
        pdomButton = new JRadioButton();
        paddingPanel = new JPanel();
        settingsPanel = new JPanel();
        settingsButton = new JButton();
        fileChooser = new JFileChooser();

        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

        optionsPanel.setBorder(new TitledBorder("Save Options"));
        xmlButton.setSelected(true);
        xmlButton.setText("XML");
        buttonGroup.add(xmlButton);
        optionsPanel.add(xmlButton);

        htmlButton.setText("HTML");
        buttonGroup.add(htmlButton);
        optionsPanel.add(htmlButton);

        pdomButton.setText("PDOM");
        buttonGroup.add(pdomButton);
        optionsPanel.add(pdomButton);

        paddingPanel.setLayout(new BorderLayout());

        paddingPanel.setAlignmentX(0.0F);
        optionsPanel.add(paddingPanel);

        settingsPanel.setLayout(new GridLayout());

        settingsPanel.setAlignmentX(0.0F);
        settingsButton.setText("Settings...");
        settingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openSettings(evt);
            }
        });

        settingsPanel.add(settingsButton);

        optionsPanel.add(settingsPanel);

        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setApproveButtonText("Save As");
        fileChooser.setBorder(new TitledBorder("Target File"));
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onFileChosen(evt);
            }
        });

        setTitle("Save Source As");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        pack();
    }

  private void onFileChosen(ActionEvent evt)
  {
  }

  /**
   * Opens the workbench preferences, where the serializer and PDOM settings that saveAs reads are
   * kept.
   */
  private void openSettings(ActionEvent evt)
  {
    mainWindow.openPreferences();
  }
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt)
    {
        // Closing the window hides the dialog and releases its resources.
        setVisible (false);
        dispose ();
    }
        
    /**
    * @param args the command line arguments
    */
    public static void main (String args[]){
        // Shows the dialog with a bare JFrame parent and no workbench attached, so mainWindow
        // stays null.
        new SaveDialog (new javax.swing.JFrame(), true).show();
    }
    
    private JRadioButton pdomButton;
    private JFileChooser fileChooser;
    private JRadioButton xmlButton;
    private JButton settingsButton;
    private JRadioButton htmlButton;
    private ButtonGroup buttonGroup;
    private JPanel paddingPanel;
    private JPanel settingsPanel;
    /**
     * Is placed in the file chooser as its accessory by saveAs.
     */
    private JPanel optionsPanel;
    
}
