package com.britelin.util.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a file or another stream that counts the bytes read, so a progress display can
 * follow a parser reading it.
 */
public class ProgressFileStream extends FilterInputStream {

	private volatile long count;
	private String systemId;

	public ProgressFileStream(File file) throws IOException {
		this(new FileInputStream(file));
		systemId = file.toURI().toString();
	}

	public ProgressFileStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/** URI of the file read, or null over another stream; relative references resolve against it. */
	public String getSystemId() {
		return systemId;
	}

	/** Bytes read so far. */
	public long getCount() {
		return count;
	}

	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) count++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) count += n;
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		count += skipped;
		return skipped;
	}
}
