/*
 * Presents the children of one DOM node as a sliding window of 20, for a view that asks for
 * children by position. Positions 0 and 21 return the shared arrays pageStart and pageEnd as edge
 * markers, and positions 1 to 20 map to child offset+index-1. movePrevious, moveNext, setOffset
 * and indexOf each keep pageStart[1] equal to offset and pageEnd[0] equal to offset+20, so the
 * markers always describe the visible range.
 */
package com.britelin.gui;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChildPager 
{
  Node node;
  int offset;
  int childCount;
  /**
   * Index 1 tracks offset; index 0 stays 0.
   */
  public int[] pageStart = new int[]{ 0, 0 };
  /**
   * Holds the window end and the total child count.
   */
  public int[] pageEnd;
  
  public ChildPager(Node node)
  {
    this.node = node;
    offset = 0;
    childCount = node.getChildNodes().getLength();
    pageEnd = new int[]{ 20, childCount };
  }
  public Node getNode()
  {
    return node;
  }
  
  public Object childAt(int index)
  {
    if(index == 0) return pageStart;
    if(index == 21) return pageEnd;
    return node.getChildNodes().item(offset+index-1);
  }
  /**
   * Moves the window just far enough to show the child. A child one step before the window shifts
   * it back and returns 1. A child one step after shifts it forward and returns 20. For example,
   * with 50 children and offset 10, child 30 gives offset 11 and returns 20, and childAt(20) is
   * item 30.
   */
  public int indexOf(Object child)
  {
    System.out.println("searching child: "+child);
    Node childNode = null;
    if(child instanceof Node)
    {
      childNode = (Node)child;
    }
    else if(child instanceof ChildPager)
    {
      childNode = ((ChildPager)child).getNode();
    }
    
    if(childNode == null) return -1;
        
    NodeList children = node.getChildNodes();
    if(offset > 0)
    {
      if(childNode.equals(children.item(offset-1)))
      {
        offset--;
        pageEnd[0]--;
        pageStart[1] = offset;

        return 1;
      }
    }
    if(pageEnd[0] < childCount)
    {
      if(childNode.equals(children.item(pageEnd[0])))
      {
        offset++;
        pageStart[1] = offset;
        pageEnd[0]++;
        return 20;
      }
    }
    for(int i=0; i<children.getLength(); i++)
    {
      if(childNode.equals(children.item(i)))
      {
        offset = i;
        // Keeps the window ending at the last child: child 45 of 50 gives offset 30 and returns
        // 16, and childAt(16) is item 45.
        if(offset+20 > childCount)
        {
          offset = childCount-20;
        }
        pageEnd[0] = offset+20;
        pageStart[1] = offset;
        
        return i-offset+1;
      }
    }
    return -1;
  }
  public boolean movePrevious()
  {
    if(pageStart[1] == 0) return false;
    pageStart[1]--;
    pageEnd[0]--;
    offset--;
    return true;
  }
  public boolean moveNext()
  {
    if(pageEnd[0] == childCount) return false;
    pageStart[1]++;
    pageEnd[0]++;
    offset++;
    return true;
  }
  public void setOffset(int offset)
  {
    this.offset = offset;
    pageStart[1] = offset;
    pageEnd[0] = offset+20;
  }
  /**
   * Matches another pager over the same node, or the bare node itself.
   */
  public boolean equals(Object o2)
  {
    if(this == o2) return true;
    if(o2 instanceof ChildPager)
    {
      return node.equals(((ChildPager)o2).getNode());
    }
    return node.equals(o2);
  }
}
