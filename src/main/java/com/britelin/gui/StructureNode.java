/*
 * Builds a tree of the distinct names under a DOM node: one child per element name and one per
 * attribute, written with a leading "@". Elements with the same name under the same parent share
 * one StructureNode, and build recurses into each of them, so their structures merge. Whenever a
 * new name is added, refreshGuide climbs to the root and redisplays the whole tree as tab-indented
 * text in the workbench editor.
 */
package com.britelin.gui;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StructureNode
{
  String name;
  StructureNode parent;
  StructureNode firstChild;
  StructureNode lastChild;
  StructureNode nextSibling;
  
  /**
   * Only the root renders, so a change anywhere in the tree displays the full text.
   */
  final void refreshGuide(WorkbenchFrame mainWindow)
  {
    if(parent == null)
    {
      mainWindow.getEditor().displayDocumentLater(null, "Structure Guide", toText(), "PLAIN");
    }
    else
    {
      parent.refreshGuide(mainWindow);
    }
  }
  
  /**
   * Creates the root and builds it at once; the other constructors leave building to the parent.
   */
  public StructureNode(WorkbenchFrame mainWindow, Node node)
  {
    this.name = node.getNodeName();
    build(mainWindow, node);
  }
  
  public StructureNode(StructureNode parent, Node node)
  {
    this.parent = parent;
    this.name = node.getNodeName();
  }
  public StructureNode(StructureNode parent, String name) 
  {
    this.parent = parent;
    this.name = name;
  }
  
  /**
   * Each name goes on its own line, indented one tab per level. A root "a" with child "b" gives
   * "\na\n\tb".
   */
  public String toText()
  {
    StringBuffer text = new StringBuffer();
    appendTo(text, "\n");
    return text.toString();
  }
  
  void appendTo(StringBuffer buf, String indent)
  {
    buf.append(indent+name);
    String subIndent = indent+"\t";
    for(StructureNode node = firstChild; node != null; node = node.nextSibling)
    {
      node.appendTo(buf, subIndent);
    }
  }
  
  public void build(WorkbenchFrame mainWindow, Node node)
  {
    final NamedNodeMap atts = node.getAttributes();
    if(atts != null)
    {
      final int count = atts.getLength();
      for(int i=0; i<count; i++)
      {
        final Node attr = atts.item(i);
        String name = "@"+attr.getNodeName();
        // Attributes already recorded under this name are skipped, so each attribute name appears
        // once.
        StructureNode existingNode = findChild(name);
        if(existingNode == null)
        {
          final StructureNode attrNode = new StructureNode(this, name);
          // New names go at the tail, keeping first-seen order.
          if(firstChild == null) lastChild = firstChild = attrNode;
          else lastChild = lastChild.nextSibling = attrNode;
          refreshGuide(mainWindow);
        }
      }
    }
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if(child.getNodeType() == Node.ELEMENT_NODE)
      {
        StructureNode childNode = findChild(child.getNodeName());
        if(childNode == null)
        {
          childNode = new StructureNode(this, child);
          if(firstChild == null) lastChild = firstChild = childNode;
          else lastChild = lastChild.nextSibling = childNode;
          refreshGuide(mainWindow);
        }
        // Runs even for a name already recorded, so attributes and children of later same-named
        // elements are added to the shared node.
        childNode.build(mainWindow, child);
      }
    }
  }
  
  /**
   * Linear scan of the children, returning the first one with an equal name, or null if none
   * matches.
   */
  StructureNode findChild(String name)
  {
    for(StructureNode child = firstChild; child != null; child = child.nextSibling)
    {
      if(name.equals(child.name)) return child;
    }
    return null;
  }
}
