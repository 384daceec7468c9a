/*
 * Adapts a mix of result objects and W3C DOM nodes to Swing's TreeModel, and the model object
 * itself is the invisible root whose children are the ResultNodes added through addRoot. getChild
 * and getChildCount dispatch on the runtime type of the parent. Every DOM node that getChild
 * returns passes through wrapNode, so a node with more than 50 children is shown as a ChildPager.
 * Only one pager is cached at a time, in wrapper, and fireStructureChangedWithWrapper can replace
 * it before telling the tree to reload. The fire methods send TreeModelEvents to the listeners
 * registered through addTreeModelListener.
 */
package com.britelin.gui;

import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomTreeModel implements javax.swing.tree.TreeModel {

	/**
	 * Top-level ResultNodes in insertion order; their positions are the indices the tree sees
	 * under the root.
	 */
	Vector roots = new Vector();
	/**
	 * Stays null until the first addTreeModelListener call creates it.
	 */
	Vector listeners;
	/**
	 * Single cached pager; asking wrapNode to wrap a different large node replaces it, so only the
	 * most recent pager is reused.
	 */
	ChildPager wrapper;

	final void addRoot(ResultNode rootNode) {
		roots.addElement(rootNode);
	}

	/**
	 * The event path is only the model root, so idx must be a position in roots and node the
	 * ResultNode inserted or removed there.
	 */
	final void fireNodesInsertedOrRemoved(boolean insert, int idx, Object node) {
		TreeModelEvent evt = new TreeModelEvent(this, new TreePath(this), new int[] { idx },
				new Object[] { node });
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			if (insert) {
				l.treeNodesInserted(evt);
			} else {
				l.treeNodesRemoved(evt);
			}
		}
	}

	/**
	 * wraps a node with more than 50 children in a ChildPager,
	 * reusing the current ChildPager if it already wraps that node
	 */
	public Object wrapNode(org.w3c.dom.Node n){
		if (n == null) {
			return null;
		}
		// Example: a node with 120 child nodes exceeds 50 and is returned as a pager, while a node
		// with exactly 50 is returned as itself.
		if (n.getChildNodes().getLength() > 50) {
			if ((wrapper != null) && n.equals(wrapper.getNode())){
				return wrapper;
			}
			return wrapper = new ChildPager(n);
		}
		return n;
	}

	public Object getChild(Object parent, int index) {
		if (parent == this) {
			return roots.elementAt(index);
		}
		if (parent instanceof ResultNode) {
			return ((ResultNode) parent).getChild(index);
		}
		if (parent instanceof DocumentEntry) {
			// A DocumentEntry item that is not a Node is not returned here; it falls through to
			// the checks below.
			Object doc = ((DocumentEntry) parent).getNodeAt(index);
			if (doc instanceof Node) {
				return wrapNode((Node) doc);
			}
		}
		if (parent instanceof NodeListView) {
			Object o = ((NodeListView) parent).getItem(index);
			if (o instanceof org.w3c.dom.Node) {
				return wrapNode((org.w3c.dom.Node) o);
			}
			return o;
		}
		if (parent instanceof ChildPager) {
			Object o = ((ChildPager) parent).childAt(index);
			if (o instanceof org.w3c.dom.Node) {
				return wrapNode((org.w3c.dom.Node) o);
			}
			return o;
		}
		if (parent instanceof org.w3c.dom.Node) {
			org.w3c.dom.Node child = ((org.w3c.dom.Node) parent).getChildNodes()
					.item(index);
			// item returns null for an index outside the child list, and that null is returned
			// without wrapping.
			if (child == null) {
				return null;
			}
			return wrapNode(child);
		}
		return null;
	}

	public int getChildCount(Object parent) {
		if (parent == this) {
			return roots.size();
		}
		if (parent instanceof ResultNode) {
			return ((ResultNode) parent).getChildCount();
		}
		if (parent instanceof DocumentEntry) {
			return ((DocumentEntry) parent).getNodeCount();
		}
		if (parent instanceof NodeListView) {
			return ((NodeListView) parent).size();
		}
		if (parent instanceof ChildPager) {
			// Every pager reports a fixed 22 children, whatever the size of the node it wraps.
			return 22;
		}
		// int[] values are always leaves.
		if (parent instanceof int[]) {
			return 0;
		}
		if (parent instanceof org.w3c.dom.Node) {
			int n = ((org.w3c.dom.Node) parent).getChildNodes().getLength();
			// This matches the pager's count, so a large node queried directly gives the same
			// count as its wrapper: 120 children yields 22.
			if (n > 50) {
				return 22;
			}
			return n;
		}
		return 0;
	}

	public int getIndexOfChild(Object parent, Object searchNode) {
		if (parent == this) {
			return this.roots.indexOf(searchNode);
		}
		if (parent instanceof ResultNode) {
			return ((ResultNode) parent).indexOfChild(searchNode);
		}
		if (parent instanceof NodeListView) {
			// If the object is not among the view's items, navigateTo supplies the index instead.
			int i = ((NodeListView) parent).indexOf(searchNode);
			if (i >= 0) {
				return i;
			}
			return ((NodeListView) parent).navigateTo(searchNode);
		}
		if (parent instanceof DocumentEntry) {
			return 0;
		}
		if (parent instanceof ChildPager) {
			ChildPager pager = (ChildPager) parent;
			// The 22 slots are checked by equals first, then the pager's own indexOf is used.
			for (int i = 0; i < 22; ++i) {
				if (searchNode.equals(pager.childAt(i))) {
					return i;
				}
			}
			return pager.indexOf(searchNode);
		}
		if (parent instanceof org.w3c.dom.Node) {
			NodeList nodes = ((org.w3c.dom.Node) parent).getChildNodes();
			int n = 0;
			// Walks the children until item returns null; a search node that is never matched
			// falls through to -1.
			for (org.w3c.dom.Node child = nodes.item(n); child != null; child = nodes
					.item(++n)) {
				if (searchNode.equals(child)) {
					return n;
				}
			}
		}
		return -1;
	}

	public boolean isLeaf(Object node) {
		// A leaf is any object for which getChildCount reports 0, including unknown types and DOM
		// nodes without children.
		return (getChildCount(node) == 0);
	}

	public Object getRoot() {
		return this;
	}

	public void addTreeModelListener(TreeModelListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {

	}

	public void fireNodesChanged(TreePath parent) {
		if (parent == null) {
			return;
		}
		TreeModelEvent tme = new TreeModelEvent(this, parent);
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			l.treeNodesChanged(tme);
		}
	}

	public void fireStructureChangedWithWrapper(ChildPager newList, TreePath nowSelected) {
		// The wrapper is swapped before the event is sent, so when listeners query the subtree
		// again, wrapNode returns newList for its node instead of creating a new pager.
		this.wrapper = newList;
		TreeModelEvent tme = new TreeModelEvent(this, nowSelected);
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			l.treeStructureChanged(tme);
		}
	}

	public void fireStructureChanged(TreePath parent) {
		if (parent == null) {
			return;
		}
		TreeModelEvent tme = new TreeModelEvent(this, parent);
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			l.treeStructureChanged(tme);
		}
	}

	public void fireStructureChangedAt(NodeListView node, TreePath nowSelected) {
		TreeModelEvent tme = new TreeModelEvent(this, nowSelected);
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			l.treeStructureChanged(tme);
		}
	}

	public TreePath fireRootStructureChanged(ResultNode root) {
		// The path runs from the model root to the given ResultNode, and it is returned so the
		// caller holds the same path the listeners were given.
		TreePath rootPath = new TreePath(new Object[] { this, root });
		TreeModelEvent tme = new TreeModelEvent(this, rootPath);
		for (int i = 0; i < listeners.size(); ++i) {
			TreeModelListener l = (TreeModelListener) listeners.elementAt(i);
			l.treeStructureChanged(tme);
		}
		return rootPath;
	}

}
