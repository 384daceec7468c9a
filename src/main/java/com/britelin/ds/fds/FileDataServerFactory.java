package com.britelin.ds.fds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Settings and plain file access for the data files PDOMs are kept in.
 */
public class FileDataServerFactory {

	private boolean compressSegments;
	private boolean cacheFileData;

	public FileDataServerFactory() {
	}

	/** Whether new files get their segments (node pages) deflated. */
	public boolean getCompressSegments() {
		return compressSegments;
	}

	public void setCompressSegments(boolean compress) {
		compressSegments = compress;
	}

	/** Whether reads go through the SharedFileDataCache. */
	public boolean getCacheFileData() {
		return cacheFileData;
	}

	public void setCacheFileData(boolean cache) {
		cacheFileData = cache;
	}

	/** Reads len bytes at pos of f; an EOFException if the file is shorter. */
	public byte[] read(File f, long pos, int len) throws IOException {
		if (cacheFileData) return SharedFileDataCache.read(f, pos, len);
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[len];
			r.seek(pos);
			r.readFully(b);
			return b;
		}
	}

	/** Writes data at pos of f, growing the file as needed. */
	public void write(File f, long pos, byte[] data) throws IOException {
		SharedFileDataCache.forget(f);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.seek(pos);
			r.write(data);
		}
	}

	/** Replaces the whole content of f through a temporary file, forced to disk when sync is set. */
	public void replace(File f, byte[] data, boolean sync) throws IOException {
		SharedFileDataCache.forget(f);
		Path tmp = new File(f.getPath() + ".tmp").toPath();
		OpenOption[] opts = sync ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE, StandardOpenOption.SYNC} : new OpenOption[0];
		Files.write(tmp, data, opts);
		Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Removes f. */
	public void delete(File f) {
		SharedFileDataCache.forget(f);
		f.delete();
	}

	public static byte[] deflate(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
			z.write(b);
		}
		return out.toByteArray();
	}

	public static byte[] inflate(byte[] b) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes();
	}
}
