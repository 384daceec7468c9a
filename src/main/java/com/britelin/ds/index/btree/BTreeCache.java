package com.britelin.ds.index.btree;

import com.britelin.ds.PageCache;

/**
 * Process-wide cache of decoded B-tree pages, least recently used first out. Its size is counted
 * in pages; {@link BTree} reads every page through it.
 */
public class BTreeCache {

	private static final PageCache<Object, Object> pages = new PageCache<>(1024);

	public static synchronized int getSize() {
		return pages.getMax();
	}

	/** Sets the number of pages kept, dropping the least recently used ones beyond it. */
	public static synchronized void setSize(int size) {
		pages.setMax(size);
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
