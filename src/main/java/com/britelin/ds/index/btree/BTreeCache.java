package com.britelin.ds.index.btree;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide cache of decoded B-tree pages, least recently used first out. Its size is counted
 * in pages; {@link BTree} reads every page through it.
 */
public class BTreeCache {

	private static int maxPages = 1024;

	private static final Map<Object, Object> pages = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
			return size() > maxPages;
		}
	};

	public static synchronized int getSize() {
		return maxPages;
	}

	/** Sets the number of pages kept, dropping the least recently used ones beyond it. */
	public static synchronized void setSize(int size) {
		maxPages = size;
		for (Iterator<Object> i = pages.keySet().iterator(); pages.size() > maxPages;) {
			i.next();
			i.remove();
		}
	}

	/** Empties the cache; the next read of each page goes to its file again. */
	public static synchronized void clear() {
		pages.clear();
	}

	static synchronized Object get(Object key) {
		return pages.get(key);
	}

	static synchronized void put(Object key, Object page) {
		pages.put(key, page);
	}
}
