/*
 * Builds the tree of result nodes shown in the workbench: each ResultNode has a name and a Vector
 * of children, and subclasses group PDOM collections with their documents and indices, stylesheet
 * and query results, compiled stylesheets and open documents. insertSorted uses binary search to
 * keep children ordered by their toString text. Stylesheets caches compiled Templates by file
 * path, and applyStylesheet transforms into a temporary file, then either renders it to PDF with
 * FOP or hands it to the editor. The static initializer creates the shared temporary files once,
 * and tempFilesReady records whether that worked.
 */
package com.britelin.gui;

import com.britelin.jaxp.TransformerFactory;
import com.britelin.pdom.collection.Index;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.util.TextUtils;
import com.britelin.util.io.ProgressFileOutput;
import com.britelin.util.io.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Templates;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.NullLogger;
import org.apache.fop.apps.Driver;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ResultNode {
  private ResultNode(String name){
    this.name = name;
  }
  public void display(WorkbenchFrame wb){
    wb.getEditor().showBlank();
  }
  public String getName(){
    return name;
  }
  public String toString(){
    return getName();
  }
  public Object getChild(int arg){
    return children.elementAt(arg);
  }
  public int getChildCount(){
    return children.size();
  }
  public int indexOfChild(Object node){
    return children.indexOf(node);
  }
  /**
   * Binary search over children by toString text, so it is only correct while children stay
   * sorted. It returns the index of an equal name or -(insertion point + 1): with names [a, c, e]
   * and child "d", left ends at 2 and the result is -3.
   */
  final int findSortedIndex(Object child) {
    String childName = child.toString();
    int left = 0;
    int right = children.size()-1;
    while (left <= right) {
      int pos = (left + right) >> 1;
      int cmp = children.elementAt(pos).toString().compareTo(childName);
      if (cmp < 0)
        left = pos+1;
      else if (cmp > 0)
        right = pos-1;
      else
        return pos; // exact match
    }
    return -(left+1);  // not found
  }
  final void insertSorted(Object child) {
    int index = findSortedIndex(child);
    // A negative result becomes the insertion point again, -(-3)-1 = 2; an equal name is inserted
    // at the match, so duplicates sit next to each other.
    if (index < 0) index = -index-1;
    children.insertElementAt(child,index);
  }
  /**
   * A leaf for one index of a collection; it is not a ResultNode, so it has no children and shows
   * its index name.
   */
  public static class IndexEntry {
    PDOMCollection collection;
    Index index;
    IndexEntry(PDOMCollection collection,Index index){
      this.collection = collection;
      this.index = index;
    }
    public String toString(){
      return index.getName();
    }
    public void removeIndex(){
      collection.removeIndex(index.getName());
    }
    public void display(WorkbenchFrame wb){
      StringWriter contents = new StringWriter();
      contents.write("Example Index Lookup:\n");
      // Builds a sample lookup expression from the collection directory and the index name, with
      // the literal VALUE as the value to match.
      contents.write("cindex-select-nodes('"+collection.getCollectionDir()+'#'+index.getName()+"','=','VALUE')");
      wb.getEditor().displayDocumentLater(null,"Index Info",contents.toString(),"PLAIN");
    }
    public void defragment(){
      index.defragment();
    }
  }
  public static class CollectionIndices extends ResultNode {
    PDOMCollection collection;
    void loadIndices(){
      // Each load replaces the children list, so calling it again rebuilds the entries instead of
      // adding duplicates.
      children = new Vector<>();
      Index[] indices = collection.getIndices();
      // A null index array leaves the node with no children.
      if(indices!=null)
        for(int i=0;i<indices.length;i++){
          children.addElement(new IndexEntry(collection,indices[i]));
        }
    }
    CollectionIndices(PDOMCollection collection){
      super("Indices");
      this.collection = collection;
      loadIndices();
    }
  }
  public static class CollectionDocuments extends ResultNode {
    PDOMCollection collection;
    void loadDocuments(){
      children = new Vector<>();
      Vector names = collection.getDocumentNames();
      for(int i=0;i<names.size();i++){
        children.addElement(new DocumentEntry.PdomCollectionEntry(collection,names.elementAt(i).toString()));
      }
    }
    CollectionDocuments(PDOMCollection collection){
      super("Documents");
      this.collection = collection;
      loadDocuments();
    }
  }
  public static class CollectionInfo extends ResultNode {
    PDOMCollection collection;
    CollectionInfo(PDOMCollection collection){
      // The node is named by the absolute collection directory, which is the text insertSorted
      // orders collections by in PdomCollections.
      super(collection.getCollectionDir().getAbsolutePath());
      this.collection = collection;
      children.add(new CollectionDocuments(collection));
      children.add(new CollectionIndices(collection));
    }
    public void display(WorkbenchFrame wb){
      StringWriter w = new StringWriter();
      w.write("<table border=1>");
      w.write("<tr><td>Directory<td>"+collection.getCollectionDir());
      w.write("<tr><td>Documents<td>"+collection.getDocumentCount());
      w.write("</table>");
      wb.getEditor().displayDocumentLater(null,"PDOM Collection Info",w.toString(),"HTML");
    }
  }
  public static class PdomCollections extends ResultNode {
    PdomCollections(){
      super("PDOM Collections");
    }
    Object addCollection(PDOMCollection collection){
      CollectionInfo info = new CollectionInfo(collection);
      insertSorted(info);
      return info;
    }
    boolean removeCollection(PDOMCollection col){
      for(int i=0;i<children.size();i++){
        // Children here are expected to be CollectionInfo nodes; only the first whose collection
        // equals col is removed.
        CollectionInfo ci = (CollectionInfo)children.elementAt(i);
        if(ci.collection.equals(col)){
          children.remove(i);
          return true;
        }
      }
      return false;
    }
  }
  public static class StylesheetResults extends ResultNode {
    StylesheetResults(){
      super("Stylesheet Results");
    }
    void addResult(ResultFile f){
      children.addElement(f);
    }
  }
  public static class QueryResults extends ResultNode {
    QueryResults(){
      super("Query Results");
    }
    void addResult(NodeListView list){
      children.addElement(list);
    }
  }
  public static class Stylesheets extends ResultNode {
    Stylesheets(){
      super("Stylesheets");
    }
    /**
     * Compiled Templates keyed by the stylesheet's name, which compileStylesheet also uses as the
     * file path.
     */
    Hashtable templates = new Hashtable<>();
    /**
     * Being static, transformLock serializes transforms across all Stylesheets nodes; stateLock
     * guards the most recently requested context and stylesheet.
     */
    static final Object transformLock = new Object();
    static final Object stateLock = new Object();
    Node contextNode;
    File stylesheetFile;
    void addStylesheet(DocumentEntry stylesheet)throws Exception {
      compileStylesheet(stylesheet, false);
    }
    void compileStylesheet(DocumentEntry stylesheet, boolean update)throws Exception {
      String source = stylesheet.getName();
      Templates templ = (Templates)templates.get(source);
      // An existing entry is reused unless update is set, and the node joins children only on
      // first compile, so recompiling never duplicates it. If compiling throws, neither the cache
      // nor the children change.
      if(templ==null || update){
        TransformerFactory factory = TransformerFactory.newInstance();
        templ = factory.newTemplates(new StreamSource(new File(source)));
        templates.put(source, templ);
        if(!update){
          insertSorted(stylesheet);
        }
      }
    }
    /**
     * Linear search by displayed name, returning null when nothing matches.
     */
    DocumentEntry findStylesheet(String filename){
      for(int i=0;i<children.size();i++){
        if(filename.equals(children.elementAt(i).toString()))
          return (DocumentEntry)children.elementAt(i);
      }
      return null;
    }
    void recompileStylesheet(DocumentEntry stylesheet)throws Exception {
      compileStylesheet(stylesheet, true);
    }
    void applyStylesheet(WorkbenchFrame wb, Node context, File stylesheetFile, boolean newTempFiles)throws Exception{
      // Without the shared temporary files the request ends with a warning before any state
      // changes.
      if(!tempFilesReady){
        wb.showWarningDialog("Could not create temporary file");
        return;
      }
      // Each call records its request first; a caller still waiting on transformLock returns at
      // the context check once a later call has stored a different context node.
      synchronized(stateLock){
        this.stylesheetFile = stylesheetFile;
        this.contextNode = context;
      }
      synchronized(transformLock){
        String source = stylesheetFile.getAbsolutePath();
        if(context!=contextNode) return;
        // lastStylesheetFile is read after the check and only names the stylesheet in messages;
        // the Templates come from this call's own path.
        File lastStylesheetFile = this.stylesheetFile;
        Templates templ = (Templates)templates.get(source);
        // The output method of the stylesheet picks the kind of result; a pdf method is neither
        // html nor xml, so its transform output goes to a .txt file that is rendered to PDF below.
        String outputMethod = templ.getOutputProperties().getProperty("method");
        boolean isPdf = "pdf".equals(outputMethod);
        boolean isHtml = "html".equals(outputMethod);
        boolean isXml = "xml".equals(outputMethod);
        // newTempFiles gives each run its own file; otherwise the shared file for that kind is
        // reused.
        File outTarget = newTempFiles?(
            isHtml?
              (TempFileManager.createTempFile("inyte", ".html"))
              :isXml?
                (TempFileManager.createTempFile("inyte", ".xml"))
                :(TempFileManager.createTempFile("inyte", ".txt"))
          )
          :(isHtml?htmlTempFile:isXml?xmlTempFile:textTempFile)
        ;
        ProgressFileOutput file = new ProgressFileOutput(
          outTarget
        );
        // A null context means the transform runs on the workbench's current document; the context
        // check above already ran with the null value.
        if(context==null)
          context = wb.getSettings().getCurrentDocument();
        ProgressUpdater progress = ProgressUpdater.createWriterUpdater(wb,"Running stylesheet '"+lastStylesheetFile+"', output={cmv}",file);
        try{
          templ.newTransformer().transform(new DOMSource(context), new StreamResult(file));
          file.close();
          progress.finish(true, "Stylesheet '"+lastStylesheetFile+"' applied in {t}, {cmv} generated");
        }finally{
          // Stops the progress thread and closes the output even when the transform throws. In that
          // case finish is never called, so no done message appears.
          progress.halt();
          file.close();
        }
        if(isPdf){
          // Rendering reads the transform output back from disk, so it runs only after that file
          // has been closed.
          File pdfTarget = newTempFiles?(TempFileManager.createTempFile("inyte", ".pdf")):pdfTempFile;
          FileOutputStream fos = new FileOutputStream(pdfTarget.getAbsolutePath());
          FileInputStream fo = new FileInputStream(outTarget.getAbsolutePath());
          try{
            Driver driver = new Driver(new InputSource(fo),
              fos
            );
            NullLogger logger = new NullLogger();
            driver.setLogger( logger );
            driver.setRenderer(Driver.RENDER_PDF);
            driver.getRenderer().setLogger(logger);
            driver.run();
          }finally{
            fos.close();
            fo.close();
          }
          wb.getDocumentManager().addResult(
            new ResultFile
              (
                "PDF",
                pdfTarget.getAbsolutePath()
              )
            );
          wb.logMessage("Saved PDF to "+pdfTarget.getAbsolutePath());
          if(wb.showConfirmDialog("PXSLT Result", "Browse Generated PDF?")){
            String viewerCommand = wb.getSettings().getPdfViewerCommand();
            // A %f in the viewer command is replaced by the PDF path; otherwise the path is
            // appended as the last argument.
            try{
              Runtime.getRuntime().exec(TextUtils.commandArguments(viewerCommand, pdfTarget.getAbsolutePath()));
            }catch(Exception e){
              wb.logException("Running PDF Viewer failed: ", e);
            }
          }
        } else {
          String docType = isHtml?"HTML":isXml?"XML":"PLAIN";
          wb.getDocumentManager().addResult(
            new ResultFile(
              docType,
              outTarget.getAbsolutePath()
            )
          );
          // Results under 1,000,000 bytes open straight away; larger ones need confirmation first.
          if(
               outTarget.length()<1000000
            || wb.showConfirmDialog("Warning: PXSLT Result is large.",
              "Warning: PXSLT Result is large. Do you really want to view the generated file of "
              +FormatUtil.formatBytes(outTarget.length())+" ?"
            )
          ){
            // For a large result, any pending timer task is cleared before the editor loads the
            // file.
            if(outTarget.length()>=1000000)
              WorkerThread.cancel();
            wb.getEditor().displayDocumentLater(null,
              "PXSLT Result ("+lastStylesheetFile+"):",
              outTarget,
              docType
            );
          }
        }
      }
    }
    /**
     * Drops the cached Templates and the tree node, and marks the entry invalid.
     */
    void removeStylesheet(DocumentEntry stylesheet){
      templates.remove(stylesheet.getName());
      children.remove(stylesheet);
      stylesheet.valid = false;
    }
  }
  public static class DocumentList extends ResultNode {
    DocumentList(){
      super("Documents");
    }
    void addDocument(DocumentEntry doc){
      insertSorted(doc);
    }
    void removeDocument(DocumentEntry doc){
      children.remove(doc);
    }
  }
  static {
    // The four shared files are created once per class load and deleted on JVM exit; an
    // IOException leaves tempFilesReady false, and applyStylesheet then refuses to run.
    try{
      htmlTempFile = TempFileManager.createTempFile("inyte",".html");
      ResultNode.htmlTempFile.deleteOnExit();
      xmlTempFile = TempFileManager.createTempFile("inyte",".xml");
      ResultNode.xmlTempFile.deleteOnExit();
      textTempFile = TempFileManager.createTempFile("inyte",".txt");
      ResultNode.textTempFile.deleteOnExit();
      pdfTempFile = TempFileManager.createTempFile("inyte",".pdf");
      ResultNode.pdfTempFile.deleteOnExit();
      tempFilesReady = true;
    }catch(IOException e){}
  }
  static File htmlTempFile;
  static File xmlTempFile;
  static File textTempFile;
  static File pdfTempFile;
  static boolean tempFilesReady;
  String name;
  /**
   * Children in display order; they are sorted only for nodes that add through insertSorted.
   */
  Vector children = new Vector<>();
}
