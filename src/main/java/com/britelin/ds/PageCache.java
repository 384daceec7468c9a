package com.britelin.ds;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store of the shared page caches: keeps at most max pages and drops the least recently used
 * first, telling dropped about each page it drops.
 */
public class PageCache<K, V> extends LinkedHashMap<K, V> {

	private int max;

	public PageCache(int max) {
		super(16, 0.75f, true);
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	/** Sets the size in pages, dropping the least recently used pages beyond it. */
	public void setMax(int max) {
		this.max = max;
		for (Iterator<Map.Entry<K, V>> i = entrySet().iterator(); size() > max;) {
			dropped(i.next());
			i.remove();
		}
	}

	/** Drops every page whose key starts with prefix (the pages of one file). */
	public void forget(String prefix) {
		for (Iterator<K> i = keySet().iterator(); i.hasNext();)
			if (i.next().toString().startsWith(prefix)) i.remove();
	}

	/** Called for each page pushed out; does nothing unless overridden. */
	protected void dropped(Map.Entry<K, V> page) {
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		if (size() <= max) return false;
		dropped(eldest);
		return true;
	}
}
