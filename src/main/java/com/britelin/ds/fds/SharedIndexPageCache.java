package com.britelin.ds.fds;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide two-level cache of the node-set pages of collection indexes, sizes in pages. A page
 * read from its file enters the first level; a page pushed out of the first level moves to the
 * second, and a hit there moves it back to the first. Pages pushed out of the second are dropped.
 */
public class SharedIndexPageCache {

	private static int firstMax = 64, secondMax = 256;

	private static final Map<Object, Object> second = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
			return size() > secondMax;
		}
	};

	private static final Map<Object, Object> first = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
			if (size() <= firstMax) return false;
			second.put(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public static synchronized int getFirstLevelCacheSize() {
		return firstMax;
	}

	public static synchronized void setFirstLevelCacheSize(int size) {
		firstMax = size;
		trim(first, size, second);
	}

	public static synchronized int getSecondLevelCacheSize() {
		return secondMax;
	}

	public static synchronized void setSecondLevelCacheSize(int size) {
		secondMax = size;
		trim(second, size, null);
	}

	/** Empties both levels; the next read of each page goes to its file again. */
	public static synchronized void clearCaches() {
		first.clear();
		second.clear();
	}

	/** The cached page for key, or null when it must be read from its file. */
	public static synchronized Object get(Object key) {
		Object page = first.get(key);
		if (page == null && (page = second.remove(key)) != null) first.put(key, page);
		return page;
	}

	/** Caches a page just read from its file. */
	public static synchronized void put(Object key, Object page) {
		first.put(key, page);
	}

	/** Removes the least recently used entries of m beyond max, handing them to next if any. */
	private static void trim(Map<Object, Object> m, int max, Map<Object, Object> next) {
		for (Iterator<Map.Entry<Object, Object>> i = m.entrySet().iterator(); m.size() > max;) {
			Map.Entry<Object, Object> e = i.next();
			if (next != null) next.put(e.getKey(), e.getValue());
			i.remove();
		}
	}
}
