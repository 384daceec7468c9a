package com.britelin.ds.fds;

import com.britelin.ds.PageCache;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Process-wide LRU cache of 8 KB file pages, keyed by file and page number. Used by
 * FileDataServerFactory.read when its cacheFileData is set.
 */
public class SharedFileDataCache {

	static final int PAGE = 8192;
	/** Pages read from disk, for tests. */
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

	public static synchronized void clear() {
		pages.clear();
	}

	static synchronized int size() {
		return pages.size();
	}

	/** Drops the pages of f, after f was written. */
	static synchronized void forget(File f) {
		String prefix = f.getAbsolutePath() + ':';
		pages.forget(prefix);
	}

	static synchronized byte[] read(File f, long pos, int len) throws IOException {
		byte[] b = new byte[len];
		String key = f.getAbsolutePath() + ':';
		for (int done = 0; done < len; ) {
			long at = pos + done, no = at / PAGE;
			byte[] page = pages.get(key + no);
			if (page == null) {
				misses++;
				try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
					page = new byte[(int) Math.max(0, Math.min(PAGE, r.length() - no * PAGE))];
					r.seek(no * PAGE);
					r.readFully(page);
				}
				pages.put(key + no, page);
			}
			int off = (int) (at - no * PAGE), n = Math.min(len - done, page.length - off);
			if (n <= 0) throw new EOFException(f + ": read past the end");
			System.arraycopy(page, off, b, done, n);
			done += n;
		}
		return b;
	}
}
