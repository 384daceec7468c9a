/*
 * Presents a DOM NodeList as a list model and windows it when it holds more than 40 nodes. In
 * paged mode the view always has 22 items: position 0 is the cursor array, positions 1 to 20 are a
 * 20-node window starting at offset, and position 21 is the bounds array. Navigation and scrolling
 * move the window and update those two arrays in place, so anything holding them sees the new
 * offset. The show methods serialize nodes through the host's settings and pass the text to the
 * host editor, titled with the owner's name and the label.
 */
package com.britelin.gui;

import com.britelin.jaxp.Serializer;

import java.io.StringWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListView {
    String label;
    NodeList nodes;
    boolean paged;
    /**
     * Index in nodes of the first node in the window, which is item 1 when paged; it stays 0
     * otherwise.
     */
    int offset;
    int count;
    /**
     * When paged, holds {0, offset}; every method that moves the window keeps the second slot
     * equal to offset. It is null when not paged, so the scroll methods and setOffset need a paged
     * view.
     */
    public int[] cursor;
    /**
     * When paged, holds {offset + 20, count}: the index just past the window, then the total. It
     * is null when not paged.
     */
    public int[] bounds;
    DocumentEntry owner;
    
    public NodeListView(DocumentEntry owner, String label, NodeList nodes){
        this.owner = owner;
        this.label = label;
        this.nodes = nodes;
        this.count = nodes.getLength();
        // Lists of 40 or fewer nodes are shown whole; a list of 41 becomes 22 items.
        this.paged = count > 40;
        if(paged){
            // markers shown before and after a page of 20 nodes
            cursor = new int[] {0, 0};
            bounds = new int[] {20, count}; 
        }        
    }
        
    public String getLabel() { return label; }
    
    public Object getItem(int i){
        if(paged){
            // Item 1 maps to nodes.item(offset) and item 20 to nodes.item(offset + 19).
            if(i == 0) return cursor;
            else if(i == 21) return bounds;
            else return nodes.item(offset + i - 1);
        } else {
            return nodes.item(i);
        }
    }
    
    public int size(){
        return paged ? 22 : count;
    }
    
    public int indexOf(Object o){
        if(paged){
            // Markers match by identity and nodes by equals, searched only within the current
            // window, so a node outside it gives -1.
            if(cursor == o) return 0;
            else if(bounds == o) return 21;
            else {
                for(int i = 0; i < 20; i++){
                    if(o.equals(nodes.item(i + offset))) return i+1;
                }
                return -1;
            }
        } else {
            for(int i = 0; i < count; i++){
                if(o.equals(nodes.item(i))) return i;
            }
            return -1;
        }
    }    
    
    /**
     * Moves the window so the given Node, or the node of a ChildPager, is visible, and returns its
     * item position. Returns -1 when not paged, when the object has no node, or when the node is
     * not in the list.
     */
    public int navigateTo(Object o){
        if(!paged) return -1;
        else {
            System.out.println("searching child: "+o);
            Node node = null;
            if(o instanceof Node) node = (Node) o;
            else if(o instanceof ChildPager) 
                node = ((ChildPager) o).getNode();
            
            if(node == null) return -1;
            else {
                // A node just before the window shifts it back by one and lands at item 1.
                if(offset > 0 && 
                        node.equals(nodes.item(offset - 1))) {
                    offset--;
                    bounds[0]--;
                    cursor[1] = offset;
                    return 1;
                }
                else if((bounds[0] < count) && 
                        node.equals(nodes.item(bounds[0]))) {
                    // A node just after the window shifts it forward by one and lands at item 20.
                    offset++;
                    cursor[1] = offset;
                    bounds[0]++;                    
                    return 20;                    
                }
                else {
                    for(int i = 0; i < nodes.getLength(); i++){
                        
                        if(node.equals(nodes.item(i))){
                           offset = i;
                           // Otherwise the window jumps to start at the node, clamped so it ends
                           // at count; e.g. count 50 and node 45 give offset 30, bounds[0] 50, and
                           // a result of 45 - 30 + 1 = 16.
                           if(offset + 20 > count) {
                               offset = count - 20;
                           }                                              
                           bounds[0] = offset + 20;
                           cursor[1] = offset;
                           return i - offset + 1;
                        }
                    }
                }
                return -1;
            }
        }
    }    
        
    public boolean scrollBack(){
        // Stops at the first node; cursor, bounds and offset move together so they stay
        // consistent.
        if(cursor[1] == 0) return false;
        cursor[1]--;
        bounds[0]--;
        offset--;
        return true;
    }
    
    public boolean scrollForward(){
        // Stops when the window already ends at the last node.
        if(bounds[0] == count) return false;
        cursor[1]++;
        bounds[0]++;
        offset++;
        return true;
    }
    
    /**
     * There is no range check, so the caller must pass 0 to count - 20 to keep the window inside
     * the list.
     */
    public void setOffset(int offset){
        this.offset = offset;
        cursor[1] = offset;
        bounds[0] = offset + 20;
    }
    
    public void showAll(WorkbenchFrame host){
        String status = "";
        String content = "";
        StringWriter out = host.getSettings().createStringWriter();
        try{
            Serializer s = host.getSettings().createXmlSerializerForWriter(out, true);                    
            for(int i = 0; i < count; i++){
                Node node = nodes.item(i);
                // Each node is preceded by a newline, so the nodes are separated in the output.
                s.write("\n");
                s.write(node);
            }
            s.close();
            content = out.toString();
        } catch (RuntimeException re){
            // A runtime failure partway keeps what was written so far and marks the title
            // truncated; other exceptions keep the partial text without the mark.
            content = out.toString();
            status = " [truncated]";
        } catch (Exception e){
            content = out.toString();
        }
        String prefix = "";
        if(owner != null){
            prefix = "(" +owner.getName() + ") ";
        }
        host.getEditor().displayDocumentLater(owner, prefix+label + status, content, null);                

    }
    
    public void showNode(WorkbenchFrame host, Node node){
        String status = "";
        String prefix = "";
        String content = "";
        // Character-like nodes show their raw value, documents and elements are serialized, and
        // any other node type shows empty content.
        switch(node.getNodeType()){
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                content = node.getNodeValue();
                break;
            case Node.DOCUMENT_NODE:
            case Node.ELEMENT_NODE:
                StringWriter out = host.getSettings().createStringWriter();
                try{
                    Serializer serializer = host.getSettings()
                        .createXmlSerializerForWriter(out, true);              
                    serializer.write(node);
                    serializer.close();
                    content = out.toString();
                } catch (RuntimeException re){
                    content = out.toString();
                    // The appended marker shows where serialization stopped.
                    content = content 
                    + "\n--------------- skipped output ----------------";
                    status = " [truncated]";
                } catch (Exception e){
                    content = out.toString();
                }
                break;
            default:
                break;
        }
        if(owner != null){
            prefix = "(" +owner.getName() + ") ";
        }
        host.getEditor().displayDocumentLater(owner, prefix+label + status, content, null);                        
    }
    
    public String toString(){
        return label;
    }
}
