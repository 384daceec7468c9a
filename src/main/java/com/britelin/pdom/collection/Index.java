package com.britelin.pdom.collection;

import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.ds.index.btree.BTree;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An index of a PDOM collection, kept in the file NAME.index of the collection directory. It maps
 * keys to node references "DOCUMENT#POSITION" (POSITION: the node's index in document order, the
 * document node being 0, attributes not counted). The file holds the B-tree of the keys, for a
 * multi-valued index the node-set pages (valuesPerPage references a page, read through the
 * {@link SharedIndexPageCache}), then a meta page, then the offset of the meta page.
 */
public class Index {

	private final String name;
	final File file;
	/** Names the file's current contents in the page caches. */
	private Object owner = new Object();
	// From the meta page, set by read()
	private boolean multi;
	private String keyType;
	private int keysPerPage, valuesPerPage;
	private List<String> documents;

	Index(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	/** Rewrites the index file compactly from its entries read in key order. */
	public synchronized void defragment() {
		try {
			Map<Object, List<String>> entries = read();
			write(file, multi, keyType, keysPerPage, valuesPerPage, entries);
			owner = new Object();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** All entries in key order: each key with its node references. */
	synchronized Map<Object, List<String>> read() throws IOException {
		Map<Object, List<String>> entries = new LinkedHashMap<>();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(raf.length() - 8);
			DataInputStream meta = BTree.readPage(raf, raf.readLong());
			multi = meta.readBoolean();
			keyType = meta.readUTF();
			keysPerPage = meta.readShort();
			valuesPerPage = meta.readShort();
			long root = meta.readLong();
			documents = new ArrayList<>();
			for (int i = meta.readInt(); i > 0; i--) documents.add(meta.readUTF());
			BTree.read(raf, owner, keyType, root, new BTree.Visitor() {
				public void visit(Object key, long value) throws IOException {
					List<String> refs = new ArrayList<>();
					if (!multi) refs.add(unpack(value));
					for (long p = multi ? value : -1; p >= 0;) {
						long[] page = nodeSetPage(raf, p);
						for (int i = 1; i < page.length; i++) refs.add(unpack(page[i]));
						p = page[0];
					}
					entries.put(key, refs);
				}
			});
		}
		return entries;
	}

	/** A node-set page: its next page's offset (or -1), then its references. */
	private long[] nodeSetPage(RandomAccessFile raf, long offset) throws IOException {
		Object key = List.of(owner, offset);
		long[] page = (long[]) SharedIndexPageCache.get(key);
		if (page == null) {
			DataInputStream in = BTree.readPage(raf, offset);
			page = new long[in.readInt()];
			for (int i = 0; i < page.length; i++) page[i] = in.readLong();
			SharedIndexPageCache.put(key, page);
		}
		return page;
	}

	private String unpack(long ref) {
		return documents.get((int) (ref >>> 32)) + '#' + (int) ref;
	}

	/**
	 * Writes the entries, in key order, as the index file. The file is written aside and moved in
	 * place only when complete.
	 */
	static void write(File file, boolean multi, String keyType, int keysPerPage, int valuesPerPage,
			Map<Object, List<String>> entries) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		List<String> docs = new ArrayList<>();
		Map<String, Integer> docNumbers = new HashMap<>();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			List<Object> keys = new ArrayList<>(entries.keySet());
			long[] values = new long[keys.size()];
			int k = 0;
			for (List<String> refs : entries.values()) {
				long[] packed = new long[refs.size()];
				for (int i = 0; i < packed.length; i++) {
					String ref = refs.get(i);
					int hash = ref.lastIndexOf('#');
					String docName = ref.substring(0, hash);
					Integer doc = docNumbers.get(docName);
					if (doc == null) {
						docNumbers.put(docName, doc = docs.size());
						docs.add(docName);
					}
					packed[i] = (long) doc << 32 | Integer.parseInt(ref.substring(hash + 1));
				}
				values[k++] = multi ? writeNodeSet(out, packed, valuesPerPage) : packed[0];
			}
			long root = BTree.write(out, keyType, keysPerPage, keys, values);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream meta = new DataOutputStream(bytes);
			meta.writeBoolean(multi);
			meta.writeUTF(keyType);
			meta.writeShort(keysPerPage);
			meta.writeShort(valuesPerPage);
			meta.writeLong(root);
			meta.writeInt(docs.size());
			for (String d : docs) meta.writeUTF(d);
			out.writeLong(BTree.writePage(out, bytes));
		} catch (IOException | RuntimeException e) {
			tmp.delete();
			throw e;
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes refs as a chain of pages of up to perPage references, the last page first so that each
	 * page knows the offset of the next. Returns the offset of the first page.
	 */
	private static long writeNodeSet(DataOutputStream out, long[] refs, int perPage) throws IOException {
		long next = -1;
		for (int from = (refs.length - 1) / perPage * perPage; from >= 0; from -= perPage) {
			int to = Math.min(refs.length, from + perPage);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream page = new DataOutputStream(bytes);
			page.writeInt(to - from + 1);
			page.writeLong(next);
			for (int i = from; i < to; i++) page.writeLong(refs[i]);
			next = BTree.writePage(out, bytes);
		}
		return next;
	}
}
