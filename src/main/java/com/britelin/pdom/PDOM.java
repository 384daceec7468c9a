package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOM document kept in a file. The live document is an ordinary in-memory DOM; commit() appends
 * its node records, in pages, to the file and points the header at them, so the space of the
 * records written before is free until defragment() rewrites the file.
 * <p>
 * File layout: header (magic, flags: 1 = pages deflated, directory position and length), pages of
 * node records, and the directory (page count, each page's position and stored length, then the
 * structure index: count of element paths, -1 if none is kept, and the paths). Node records are
 * written in document order, each followed by its attributes and children; records never span
 * pages.
 */
public class PDOM {

	static final int MAGIC = 0x50444F4D, HEADER = 17, PAGE = 8192;
	/** Added to the type of an element or attribute made without namespace (DOM level 1). */
	static final int LEVEL1 = 0x40;
	static final DOMImplementation DOM;

	static {
		try {
			DOM = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
		} catch (ParserConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	final PDOMFactory factory;
	final File file;
	final boolean temporary, compressed;
	final Document doc = DOM.createDocument(null, null, null);
	/** Nodes that have records in the file's current pages. */
	Set<Node> stored = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Structure index: the distinct element paths, null when the file keeps none. */
	Set<String> paths;
	boolean stale;
	/** Bytes of the current header, pages and directory; bytes freed by deleteNode since. */
	long used, freed;
	/** Decoded and stored bytes of the current pages. */
	long rawBytes, pageBytes;

	PDOM(PDOMFactory factory, File file, boolean temporary, boolean compressed) {
		this.factory = factory;
		this.file = file;
		this.temporary = temporary;
		this.compressed = compressed;
	}

	/** The live document. */
	public Document getDocument() {
		return doc;
	}

	/** Appends the live document's records to the file; the records written before become free. */
	public void commit() throws DataServerException {
		try {
			long base = Math.max(HEADER, file.length());
			Pages p = new Pages(base);
			FileDataServerFactory fds = factory.getDataServerFactory();
			fds.write(file, base, p.out.toByteArray());
			fds.write(file, 0, header(base + p.out.size() - p.dirLen, p.dirLen));
			adopt(p);
		} catch (IOException | RuntimeException e) {
			throw new DataServerException("Could not commit " + file + ": " + e, e);
		}
	}

	/** Removes the file if this PDOM is temporary. */
	public void close() {
		if (temporary) delete();
	}

	/** Removes the file. */
	public void delete() {
		factory.getDataServerFactory().delete(file);
		SharedNodePageCache.forget(file.getPath() + ':');
	}

	/**
	 * Rewrites the file with the live document only, so allocated == used.
	 * @param sync whether the rewritten file is forced to disk
	 */
	public void defragment(boolean sync) {
		try {
			rewrite(sync);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Frees the records of n (already removed from the document) until the next commit. */
	public void deleteNode(Node n) {
		freed += released(n) * pageBytes / rawBytes;
		stale = true;
	}

	/** Marks the structure index stale; the next commit rebuilds it. */
	public void deferStructureIndexUpdate() {
		stale = true;
	}

	/** Nodes of the live document, attributes included. */
	public long getNodeCount() {
		return count(doc);
	}

	/** Bytes of the file. */
	public long getAllocatedMemory() {
		return file.length();
	}

	/** Bytes of the file that hold the current records. */
	public long getUsedMemory() {
		return used - freed;
	}

	public String getURI() {
		return "pdom:" + file.getPath();
	}

	/** Writes a new file holding header, pages and directory. */
	void rewrite(boolean sync) throws IOException {
		Pages p = new Pages(HEADER);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(header(HEADER + p.out.size() - p.dirLen, p.dirLen));
		p.out.writeTo(all);
		factory.getDataServerFactory().replace(file, all.toByteArray(), sync);
		SharedNodePageCache.forget(file.getPath() + ':');
		adopt(p);
	}

	private byte[] header(long dirPos, int dirLen) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(MAGIC);
		o.writeByte(compressed ? 1 : 0);
		o.writeLong(dirPos);
		o.writeInt(dirLen);
		return b.toByteArray();
	}

	private void adopt(Pages p) {
		stored = p.written;
		rawBytes = p.raw;
		pageBytes = p.out.size() - p.dirLen;
		used = HEADER + p.out.size();
		freed = 0;
	}

	/** The pages and directory of the live document, for a file where they start at base. */
	private final class Pages {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(), page = new ByteArrayOutputStream();
		final DataOutputStream rec = new DataOutputStream(page);
		final List<long[]> dir = new ArrayList<>();
		final Set<Node> written = Collections.newSetFromMap(new IdentityHashMap<>());
		final long base;
		long raw;
		int dirLen;

		Pages(long base) throws IOException {
			this.base = base;
			tree(doc);
			flush();
			if (!factory.getMaintainStructureIndex()) paths = null;
			else if (paths == null || stale) {
				paths = new TreeSet<>();
				collect(doc, "");
			}
			stale = false;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeInt(dir.size());
			for (long[] e : dir) {
				d.writeLong(e[0]);
				d.writeInt((int) e[1]);
			}
			d.writeInt(paths == null ? -1 : paths.size());
			if (paths != null) for (String s : paths) str(d, s);
			dirLen = b.size();
			b.writeTo(out);
		}

		void tree(Node n) throws IOException {
			record(rec, n);
			written.add(n);
			if (page.size() >= PAGE) flush();
			NamedNodeMap atts = n.getAttributes();
			for (int i = 0; atts != null && i < atts.getLength(); i++) tree(atts.item(i));
			if (n.getNodeType() != Node.ATTRIBUTE_NODE)
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) tree(c);
		}

		void flush() throws IOException {
			if (page.size() == 0) return;
			byte[] b = page.toByteArray();
			page.reset();
			raw += b.length;
			if (compressed) b = FileDataServerFactory.deflate(b);
			dir.add(new long[] {base + out.size(), b.length});
			out.write(b);
		}
	}

	private void collect(Node n, String path) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				String p = path + "/" + c.getNodeName();
				paths.add(p);
				collect(c, p);
			} else if (c.getNodeType() == Node.ENTITY_REFERENCE_NODE) collect(c, path);
		}
	}

	/** Record bytes of the stored nodes of the tree at n, which stop being stored. */
	private long released(Node n) {
		long size = 0;
		if (stored.remove(n)) {
			DataOutputStream c = new DataOutputStream(OutputStream.nullOutputStream());
			try {
				record(c, n);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			size = c.size();
		}
		NamedNodeMap atts = n.getAttributes();
		for (int i = 0; atts != null && i < atts.getLength(); i++) size += released(atts.item(i));
		if (n.getNodeType() != Node.ATTRIBUTE_NODE)
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) size += released(c);
		return size;
	}

	private static long count(Node n) {
		NamedNodeMap atts = n.getAttributes();
		long c = 1 + (atts == null ? 0 : atts.getLength());
		for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) c += count(k);
		return c;
	}

	/** Writes the record of n alone (not its attributes or children). */
	static void record(DataOutputStream o, Node n) throws IOException {
		int t = n.getNodeType();
		boolean level1 = (t == Node.ELEMENT_NODE || t == Node.ATTRIBUTE_NODE) && n.getLocalName() == null;
		o.writeByte(level1 ? t | LEVEL1 : t);
		switch (t) {
		case Node.ELEMENT_NODE:
			str(o, n.getNamespaceURI());
			str(o, n.getNodeName());
			o.writeInt(n.getAttributes().getLength());
			o.writeInt(n.getChildNodes().getLength());
			break;
		case Node.ATTRIBUTE_NODE:
			str(o, n.getNamespaceURI());
			str(o, n.getNodeName());
			str(o, n.getNodeValue());
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			str(o, n.getNodeName());
			str(o, n.getNodeValue());
			break;
		case Node.DOCUMENT_TYPE_NODE:
			DocumentType dt = (DocumentType) n;
			str(o, dt.getName());
			str(o, dt.getPublicId());
			str(o, dt.getSystemId());
			break;
		case Node.ENTITY_REFERENCE_NODE:
			str(o, n.getNodeName());
			o.writeInt(n.getChildNodes().getLength());
			break;
		case Node.DOCUMENT_NODE:
			o.writeInt(n.getChildNodes().getLength());
			break;
		default: // text, CDATA section, comment
			str(o, n.getNodeValue());
		}
	}

	/** Reads one record with its attributes and children into the document. */
	private Node read(DataInputStream in) throws IOException {
		int t = in.readByte(), atts = 0, kids = 0;
		boolean level1 = (t & LEVEL1) != 0;
		Node n;
		switch (t & ~LEVEL1) {
		case Node.ELEMENT_NODE:
			String ns = str(in), name = str(in);
			n = level1 ? doc.createElement(name) : doc.createElementNS(ns, name);
			atts = in.readInt();
			kids = in.readInt();
			break;
		case Node.ATTRIBUTE_NODE:
			ns = str(in);
			name = str(in);
			Attr a = level1 ? doc.createAttribute(name) : doc.createAttributeNS(ns, name);
			a.setValue(str(in));
			n = a;
			break;
		case Node.TEXT_NODE: n = doc.createTextNode(str(in)); break;
		case Node.CDATA_SECTION_NODE: n = doc.createCDATASection(str(in)); break;
		case Node.COMMENT_NODE: n = doc.createComment(str(in)); break;
		case Node.PROCESSING_INSTRUCTION_NODE: n = doc.createProcessingInstruction(str(in), str(in)); break;
		case Node.DOCUMENT_TYPE_NODE: n = DOM.createDocumentType(str(in), str(in), str(in)); break;
		case Node.ENTITY_REFERENCE_NODE:
			n = doc.createEntityReference(str(in));
			kids = in.readInt();
			break;
		case Node.DOCUMENT_NODE:
			n = doc;
			kids = in.readInt();
			break;
		default:
			throw new IOException("Bad node record type " + t + " in " + file);
		}
		stored.add(n);
		for (int i = 0; i < atts; i++) {
			Attr a = (Attr) read(in);
			if (a.getLocalName() == null) ((Element) n).setAttributeNode(a);
			else ((Element) n).setAttributeNodeNS(a);
		}
		for (int i = 0; i < kids; i++) n.appendChild(read(in));
		return n;
	}

	/** Opens an existing PDOM file. */
	static PDOM open(PDOMFactory factory, File file) throws DataServerException {
		try {
			FileDataServerFactory fds = factory.getDataServerFactory();
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(fds.read(file, 0, HEADER)));
			if (h.readInt() != MAGIC) throw new DataServerException("Not a PDOM file: " + file);
			PDOM p = new PDOM(factory, file, false, (h.readByte() & 1) != 0);
			long dirPos = h.readLong();
			int dirLen = h.readInt();
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(fds.read(file, dirPos, dirLen)));
			List<InputStream> pages = new ArrayList<>();
			for (int i = d.readInt(); i > 0; i--) {
				long pos = d.readLong();
				int len = d.readInt();
				String key = file.getPath() + ':' + pos;
				byte[] b = SharedNodePageCache.get(key);
				if (b == null) {
					b = fds.read(file, pos, len);
					if (p.compressed) b = FileDataServerFactory.inflate(b);
					SharedNodePageCache.put(key, b);
				}
				p.rawBytes += b.length;
				p.pageBytes += len;
				pages.add(new ByteArrayInputStream(b));
			}
			int n = d.readInt();
			if (n >= 0) p.paths = new TreeSet<>();
			for (int i = 0; i < n; i++) p.paths.add(str(d));
			p.used = HEADER + p.pageBytes + dirLen;
			p.doc.setStrictErrorChecking(false); // entity reference nodes are read-only otherwise
			p.read(new DataInputStream(new SequenceInputStream(Collections.enumeration(pages))));
			p.doc.setStrictErrorChecking(true);
			return p;
		} catch (IOException | RuntimeException e) {
			throw new DataServerException("Could not open PDOM " + file + ": " + e, e);
		}
	}

	static void str(DataOutputStream o, String s) throws IOException {
		if (s == null) {
			o.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		o.writeInt(b.length);
		o.write(b);
	}

	static String str(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
