/*
 * Renders entries of the workbench document tree as labels whose icon, font and colour depend on
 * the runtime type of each value. The constructor stores the look-and-feel closed, open and leaf
 * icons and then clears them from the renderer, so getTreeCellRendererComponent chooses every icon
 * itself after the superclass has set text, colours and selection. Icons are loaded as class
 * resources. Bold, plain and italic fonts are derived once from the label font on the first render
 * and shared by all later calls.
 */
package com.britelin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.Node;

/////////////////////////////////////////////////////////////////////
//  TreeCellRenderer used to display document tree
//
//
public class DocumentTreeCellRenderer 
    extends DefaultTreeCellRenderer
{
    // save closed/open/leaf icons from default renderer
    Icon closedIcon;
    Icon openIcon;
    /**
     * Of the three saved icons, leafIcon is the one put back later, for DocumentEntry and
     * IndexEntry cells.
     */
    Icon leafIcon;
    
    public DocumentTreeCellRenderer()
    {
        super();
        
        // save closed/open/leaf icons from default renderer
        closedIcon = this.getClosedIcon();
        openIcon = this.getOpenIcon();
        leafIcon = this.getLeafIcon();
        
        // set them to null
        this.setClosedIcon(null);
        // With these cleared, the superclass supplies no default icon, so a cell draws only the
        // icon chosen below.
        this.setOpenIcon(null);
        this.setLeafIcon(null);
    }
    
    
    // emphasize different nodes
    Font boldFont = null;
    /**
     * All three stay null until the first render reads the label font. The code below checks
     * boldFont and italicFont for null before using them.
     */
    Font plainFont = null;
    Font italicFont = null;
    
    // helper to load icons
    static DocumentTreeCellRenderer renderer = new DocumentTreeCellRenderer();
    /**
     * Resolves name relative to this class's package through getResource; the static renderer
     * instance is only used to reach the class. It is declared before the icon fields, so it
     * already exists when their initializers call loadIcon.
     */
    static Icon loadIcon(String name) {
        return (new ImageIcon(renderer.getClass().getResource(name)));
    }
    
    // empty icon, default for other node types
    static final Icon emptyIcon = loadIcon("empty.gif");
    
    // icons used to represent DOM nodes
    static final Icon elementIcon = loadIcon("elementNode.gif");
    static final Icon attributeIcon = loadIcon("attributeNode.gif");
    static final Icon textIcon = loadIcon("textNode.gif");
    static final Icon cdataIcon = loadIcon("cdataSectionNode.gif");
    static final Icon piIcon = loadIcon("processingInstructionNode.gif");
    static final Icon commentIcon = loadIcon("commentNode.gif");
    static final Icon pdomIcon = loadIcon("pdom.gif");              // pdom docs
    static final Icon documentIcon = loadIcon("document.gif");      // other docs
    static final Icon runXsltIcon = loadIcon("runxslt.gif");
    static final Icon resultIcon = loadIcon("result.gif");          // result sets
    static final Icon htmlViewIcon = loadIcon("htmlView.gif");
    static final Icon xmlSynIcon = loadIcon("Xml-syn.gif");
    
    
    // customize tree cell rendering
    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value,
        boolean sel,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus
    ) {
        // let super handle common parts
        Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // DefaultTreeCellRenderer is itself a JLabel and returns itself, so l and c are the same
        // component. Each setting made below carries over to the next cell unless that cell
        // overwrites it.
        JLabel l = (JLabel)c;
        
        // save original font and create bold and italic fonts
        if(plainFont == null) {
            // Taken once, at the first render. The bold and italic variants keep its name and
            // size, so a 12-point Dialog font yields 12-point Dialog bold and italic.
            plainFont = l.getFont();
            if(plainFont != null) {
                boldFont = new Font(plainFont.getName(), Font.BOLD, plainFont.getSize());
                italicFont = new Font(plainFont.getName(), Font.ITALIC, plainFont.getSize());
            }
        }
            
        // Because the label is shared between cells, without this reset a cell would keep the
        // previous cell's icon.
        l.setIcon(null);        // reset icon, set again if icon applies
        
        // configure label dependent on type of value
        if(value instanceof ResultNode) {
            // bold set font
            if(boldFont != null) l.setFont(boldFont);
            String name = "";
            ResultNode node = (ResultNode)value;
            name = node.getName();  // simply use name to display node
            
            // Subtypes are tested in this order. PdomCollections keeps the bold font. The three
            // collection subtypes switch back to plain. Any other ResultNode stays bold and gets
            // the documents icon.
            if(value instanceof ResultNode.PdomCollections) {   // show repository icon here
                // loadIcon builds a new ImageIcon from the resource on every render of this cell.
                l.setIcon(loadIcon("repo_rep.gif"));
            } else if(value instanceof ResultNode.CollectionInfo) {     // database icon (plain font)
                l.setFont(plainFont);
                l.setIcon(loadIcon("database.gif"));
            } else if(value instanceof ResultNode.CollectionDocuments) {
                l.setFont(plainFont);
                l.setIcon(loadIcon("documents.gif"));
            } else if(value instanceof ResultNode.CollectionIndices) {
                l.setFont(plainFont);
                l.setIcon(loadIcon("documents.gif"));
            } else l.setIcon(loadIcon("documents.gif"));
            
            l.setText(name);
            return c;
        }
        
        // check for DocumentEntry
        if(value instanceof DocumentEntry) {
            DocumentEntry entry = (DocumentEntry)value;
            l.setIcon(leafIcon);
            
            // Pdom entries take precedence over the type code. A type other than HTML, XML or XSLT
            // gets documentIcon.
            if((entry instanceof DocumentEntry.PdomEntry) || (entry instanceof DocumentEntry.PdomCollectionEntry)) l.setIcon(pdomIcon);
            else if(entry.getType() == DocumentEntry.TYPE_HTML) l.setIcon(htmlViewIcon);
            else if(entry.getType() == DocumentEntry.TYPE_XML) l.setIcon(xmlSynIcon);
            else if(entry.getType() == DocumentEntry.TYPE_XSLT) l.setIcon(runXsltIcon);
            else l.setIcon(documentIcon);
            
            // set font dependent on readonly status
            if(italicFont != null && plainFont != null) {
                // Read-only entries render in italic and all others in plain.
                l.setFont(entry.isReadonly() ? italicFont : plainFont);
            }
            
            // show name in red if entry is modified
            if(entry.isModified()) {
                // The superclass resets the foreground on each call, so the red colour applies
                // only to this modified entry. Both branches set the same text.
                l.setForeground(Color.red);
                l.setText(entry.getName());
            } else {
                l.setText(entry.getName());
            }
            return c;
        }
        
        // Reached only for values that are neither a ResultNode nor a DocumentEntry, since those
        // branches return first.
        if(value instanceof ResultNode.IndexEntry) {
            ResultNode.IndexEntry entry = (ResultNode.IndexEntry)value;
            l.setIcon(leafIcon);
            if(plainFont != null) l.setFont(plainFont);
            l.setText(entry.toString());
            return c;
        }
        
        // Result views get the result icon, italic font and their own label in place of toString
        // text.
        if(value instanceof NodeListView) {
            l.setIcon(resultIcon);
            if(italicFont != null) l.setFont(italicFont);
            l.setText(((NodeListView)value).getLabel());
            return c;
        }
        
        // show DOM types
        
        // override font
        l.setFont(plainFont);
        
        // A ChildPager is replaced by the node it returns, so it gets that node's icon and name.
        if(value instanceof ChildPager) value = ((ChildPager)value).getNode();

        if(value instanceof Node) {
            Node node = (Node)value;
            
            String text = node.getNodeName();
            Icon icon = emptyIcon;
            // Element, attribute and processing-instruction nodes show their node name. Text,
            // CDATA and comment nodes show only their icon, with empty text. Any other node type,
            // such as a document node, keeps emptyIcon and the node name set above.
            switch(node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    icon = elementIcon;
                    text = node.getNodeName();
                    break;
                case Node.ATTRIBUTE_NODE:
                    icon = attributeIcon;
                    text = node.getNodeName();
                    break;
                case Node.TEXT_NODE:
                    icon = textIcon;
                    text = "";
                    break;
                case Node.CDATA_SECTION_NODE:
                    icon = cdataIcon;
                    text = "";
                    break;
                case Node.COMMENT_NODE:
                    icon = commentIcon;
                    text = "";
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    icon = piIcon;
                    text = node.getNodeName();
                    break;
            }

            l.setIcon(icon);
            l.setText(text);
            return c;
        }
        
        if(value instanceof DomTreeModel) {
            // Gets fixed text and no icon, because the icon was cleared earlier.
            l.setText("** sources **");
            return c;
        }
        
        // start/end index values
        if(value instanceof int[]) {
            // Expects at least two elements, the start and the end index. For example, {0, 99}
            // renders as "0 ... 99".
            int[] data = (int[])value;
            l.setText(""+data[0]+" ... "+data[1]);
            return c;
        }
        
        // Any other value keeps the superclass text, no icon, and the plain font set for the DOM
        // branch.
        return c;
    }
}
