package com.britelin.pdom;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide LRU cache of decoded (inflated) node pages of PDOM files, keyed by file and page
 * position.
 */
public class SharedNodePageCache {

	private static int max = 256;
	/** Lookups that found nothing, so the page was read from the file; for tests. */
	static int misses;

	private static final LinkedHashMap<String, byte[]> pages = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			return size() > max;
		}
	};

	/** Size in pages. */
	public static synchronized int getSize() {
		return max;
	}

	/** Sets the size in pages, dropping the least recently used pages beyond it. */
	public static synchronized void setSize(int size) {
		max = size;
		for (Iterator<String> i = pages.keySet().iterator(); pages.size() > max && i.hasNext(); ) {
			i.next();
			i.remove();
		}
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
		pages.keySet().removeIf(k -> k.startsWith(prefix));
	}
}
