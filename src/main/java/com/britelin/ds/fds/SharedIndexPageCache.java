package com.britelin.ds.fds;

import com.britelin.ds.PageCache;

import java.util.Map;

/**
 * Process-wide two-level cache of the node-set pages of collection indexes, sizes in pages. A page
 * read from its file enters the first level; a page pushed out of the first level moves to the
 * second, and a hit there moves it back to the first. Pages pushed out of the second are dropped.
 */
public class SharedIndexPageCache {

	private static final PageCache<Object, Object> second = new PageCache<>(256);

	private static final PageCache<Object, Object> first = new PageCache<Object, Object>(64) {
		protected void dropped(Map.Entry<Object, Object> page) {
			second.put(page.getKey(), page.getValue());
		}
	};

	public static synchronized int getFirstLevelCacheSize() {
		return first.getMax();
	}

	public static synchronized void setFirstLevelCacheSize(int size) {
		first.setMax(size);
	}

	public static synchronized int getSecondLevelCacheSize() {
		return second.getMax();
	}

	public static synchronized void setSecondLevelCacheSize(int size) {
		second.setMax(size);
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
}
