package com.britelin.ds.index.btree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A B-tree of keys mapped to long values, kept as pages in a file and built bottom-up from keys in
 * ascending order. Leaf pages hold up to keysPerPage keys with their values; each inner page holds
 * the first key of each of up to keysPerPage child pages with the child's offset. Key types:
 * "int", "long", "double", any other is a String. A page in the file is its byte length followed
 * by its bytes; page offsets are file positions.
 */
public class BTree {

	/** Receives the entries of a tree in key order. */
	public interface Visitor {
		void visit(Object key, long value) throws IOException;
	}

	/** A decoded page as kept in the {@link BTreeCache}. */
	private static final class Page {
		final boolean leaf;
		final Object[] keys;
		final long[] pointers;

		Page(boolean leaf, int n) {
			this.leaf = leaf;
			keys = new Object[n];
			pointers = new long[n];
		}
	}

	/**
	 * Writes the tree of keys (ascending) and their values to out, which counts the bytes of the
	 * file from its start. Returns the offset of the root page.
	 */
	public static long write(DataOutputStream out, String keyType, int keysPerPage, List<Object> keys, long[] values) throws IOException {
		boolean leaf = true;
		do {
			int n = keys.size(), pages = Math.max(1, (n + keysPerPage - 1) / keysPerPage);
			List<Object> upKeys = new ArrayList<>();
			long[] up = new long[pages];
			for (int p = 0; p < pages; p++) {
				int from = p * keysPerPage, to = Math.min(n, from + keysPerPage);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream page = new DataOutputStream(bytes);
				page.writeBoolean(leaf);
				page.writeInt(to - from);
				for (int i = from; i < to; i++) {
					writeKey(page, keyType, keys.get(i));
					page.writeLong(values[i]);
				}
				if (to > from) upKeys.add(keys.get(from));
				up[p] = writePage(out, bytes);
			}
			keys = upKeys;
			values = up;
			leaf = false;
		} while (values.length > 1);
		return values[0];
	}

	/**
	 * Reads the tree whose root is at offset root in key order, each page through the
	 * {@link BTreeCache}. owner names the file's current contents in the cache.
	 */
	public static void read(RandomAccessFile file, Object owner, String keyType, long root, Visitor visitor) throws IOException {
		Object key = List.of(owner, root);
		Page page = (Page) BTreeCache.get(key);
		if (page == null) {
			DataInputStream in = readPage(file, root);
			page = new Page(in.readBoolean(), in.readInt());
			for (int i = 0; i < page.keys.length; i++) {
				page.keys[i] = readKey(in, keyType);
				page.pointers[i] = in.readLong();
			}
			BTreeCache.put(key, page);
		}
		for (int i = 0; i < page.keys.length; i++) {
			if (page.leaf) visitor.visit(page.keys[i], page.pointers[i]);
			else read(file, owner, keyType, page.pointers[i], visitor);
		}
	}

	/** Appends a page (length, bytes) to out and returns its offset. */
	public static long writePage(DataOutputStream out, ByteArrayOutputStream page) throws IOException {
		long offset = out.size();
		out.writeInt(page.size());
		page.writeTo(out);
		return offset;
	}

	/** Reads the page at offset. */
	public static DataInputStream readPage(RandomAccessFile file, long offset) throws IOException {
		file.seek(offset);
		byte[] bytes = new byte[file.readInt()];
		file.readFully(bytes);
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	private static void writeKey(DataOutputStream out, String keyType, Object key) throws IOException {
		switch (keyType) {
			case "int": out.writeInt((Integer) key); break;
			case "long": out.writeLong((Long) key); break;
			case "double": out.writeDouble((Double) key); break;
			default: out.writeUTF((String) key);
		}
	}

	private static Object readKey(DataInputStream in, String keyType) throws IOException {
		switch (keyType) {
			case "int": return in.readInt();
			case "long": return in.readLong();
			case "double": return in.readDouble();
			default: return in.readUTF();
		}
	}
}
