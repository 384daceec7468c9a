package com.britelin.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Output stream to a file that counts the bytes written, so a progress display can follow a
 * serializer or transformer writing it.
 */
public class ProgressFileOutput extends FilterOutputStream {

	private volatile long count;

	public ProgressFileOutput(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/** Bytes written so far. */
	public long getCount() {
		return count;
	}

	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}
}
