/*
 * NodeList backed by an ArrayList; items keep the order of the add calls, with duplicates and
 * nulls kept as given.
 */
package com.britelin.util.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that is filled by add.
 */
public class NodeListImpl implements NodeList {

	private final ArrayList<Node> nodes = new ArrayList<>();

	public void add(Node node) {
		nodes.add(node);
	}

	public Node item(int index) {
		// An out-of-range index gives null instead of throwing, as the DOM NodeList contract asks.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public int getLength() {
		return nodes.size();
	}
}
