package com.britelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and path helpers.
 */
public class TextFiles {

	/** Decodes %xx escapes of a URL path, read as UTF-8 bytes ("/my%20dir" gives "/my dir"). */
	public static String decodeUrl(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '%' && i + 2 < url.length()) {
				out.write(Integer.parseInt(url.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Gives the absolute, canonical form of a path. */
	public static String resolvePath(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	/** Reads the whole stream as text in the given encoding and closes it. */
	public static String readString(InputStream in, String encoding) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pipe(in, out);
			return out.toString(encoding);
		} finally {
			in.close();
		}
	}

	/** Copies a file byte by byte, replacing the target. */
	public static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			pipe(in, out);
		}
	}

	static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
	}
}
