package com.britelin.pdom;

import com.britelin.ds.PageCache;

/**
 * Process-wide LRU cache of decoded (inflated) node pages of PDOM files, keyed by file and page
 * position.
 */
public class SharedNodePageCache {

	/** Lookups that found nothing, so the page was read from the file; for tests. */
	static int misses;

	private static final PageCache<String, byte[]> pages = new PageCache<>(256);

	/** Size in pages. */
	public static synchronized int getSize() {
		return pages.getMax();
	}

	/** Sets the size in pages, dropping the least recently used pages beyond it. */
	public static synchronized void setSize(int size) {
		pages.setMax(size);
	}

	public static synchronized void clearCache() {
		pages.clear();
	}

	static synchronized int size() {
		return pages.size();
	}

	static synchronized byte[] get(String key) {
		byte[] b = pages.get(key);
		if (b == null) misses++;
		return b;
	}

	static synchronized void put(String key, byte[] page) {
		pages.put(key, page);
	}

	/** Drops every page whose key starts with prefix (the pages of one file). */
	static synchronized void forget(String prefix) {
		pages.forget(prefix);
	}
}
