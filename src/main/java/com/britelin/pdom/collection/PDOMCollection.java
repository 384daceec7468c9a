package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParserFactory;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A directory of PDOM documents (the files NAME.pdom in it) and their indexes (NAME.index). The
 * file __pdom_collection__ makes a directory a collection; __pdom_collection__.lock is there while
 * the collection is open.
 */
public class PDOMCollection {

	static final String MARKER = "__pdom_collection__", LOCK = MARKER + ".lock";
	private static final String DOCUMENT = ".pdom", INDEX = ".index";

	private final File dir;
	private final FileDataServerFactory dataServerFactory = new FileDataServerFactory();
	private final PDOMFactory pdomFactory = new PDOMFactory(dataServerFactory);
	private final PDOMParserFactory parserFactory = new PDOMParserFactory();
	private final Map<String, Index> indices = new ConcurrentSkipListMap<>();
	private final Vector<PDOMCollectionListener> listeners = new Vector<>();

	PDOMCollection(File dir) {
		this.dir = dir;
		for (String f : dir.list())
			if (f.endsWith(INDEX)) {
				String name = f.substring(0, f.length() - INDEX.length());
				indices.put(name, new Index(name, new File(dir, f)));
			}
	}

	/** Releases the collection lock. */
	public void close() {
		new File(dir, LOCK).delete();
	}

	public File getCollectionDir() {
		return dir;
	}

	/** The names of the PDOM files in the directory, sorted. */
	public Vector<String> getDocumentNames() {
		String[] names = dir.list(new FilenameFilter() {
			public boolean accept(File d, String n) {
				return n.endsWith(DOCUMENT);
			}
		});
		Arrays.sort(names);
		return new Vector<>(Arrays.asList(names));
	}

	public int getDocumentCount() {
		return getDocumentNames().size();
	}

	/** Opens the document name of this collection. */
	public PDOM getPDOM(String name) {
		try {
			return pdomFactory.open(new File(dir, name));
		} catch (DataServerException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public Index[] getIndices() {
		return indices.values().toArray(new Index[0]);
	}

	/** The index called name, or null if there is none. */
	public Index getIndex(String name) {
		return indices.get(name);
	}

	/** Removes the index called name and its file. */
	public void removeIndex(String name) {
		Index index = indices.remove(name);
		if (index != null) index.file.delete();
	}

	/**
	 * Adds a single-valued index: each domain element (local name or "*", namespace URI, "" for
	 * none, or "*") is indexed under the value of its key (child element name, "@attribute", or ""
	 * or "." for the element's own text) read as keyType ("int", "long", "double", "String", or
	 * "string" = lower-cased). Fails, leaving no index, when two nodes have the same key.
	 */
	public void addSVDataIndex(String name, String keyType, short keysPerPage, String domain, String domainUri,
			String key, String keyUri) throws DataServerException {
		build(name, false, keyType, keysPerPage, (short) -1, dataKeys(keyType, domain, domainUri, key, keyUri));
	}

	/** Adds a multi-valued index, keeping every node of a key; otherwise like addSVDataIndex. */
	public void addMVDataIndex(String name, String keyType, short keysPerPage, short valuesPerPage, String domain,
			String domainUri, String key, String keyUri) throws DataServerException {
		build(name, true, keyType, keysPerPage, valuesPerPage, dataKeys(keyType, domain, domainUri, key, keyUri));
	}

	/**
	 * Adds a fulltext index: the lower-cased words of each text node inside a domain element (or of
	 * every text node for domain "#text") map to that text node. Words are found by the word
	 * BreakIterator of the locale (language, country; the default locale without a language) for
	 * wordBreak "default" or "implied"; any other wordBreak gives the characters that separate words.
	 */
	public void addFulltextIndex(String name, short keysPerPage, short nodesPerPage, String language, String country,
			String wordBreak, String domain, String domainUri) throws DataServerException {
		Locale locale = language.isEmpty() ? Locale.getDefault() : new Locale(language, country);
		BreakIterator words = BreakIterator.getWordInstance(locale);
		boolean implied = wordBreak.equals("default") || wordBreak.equals("implied");
		build(name, true, "string", keysPerPage, nodesPerPage, new Function<Node, Collection<Object>>() {
			public Collection<Object> apply(Node n) {
				Collection<Object> keys = new LinkedHashSet<>();
				if (n.getNodeType() != Node.TEXT_NODE && n.getNodeType() != Node.CDATA_SECTION_NODE) return keys;
				Node e = domain.equals("#text") ? n : n.getParentNode();
				while (e != n && e != null && !(e.getNodeType() == Node.ELEMENT_NODE && matches(e, domain, domainUri)))
					e = e.getParentNode();
				if (e == null) return keys;
				String text = n.getNodeValue();
				if (implied) {
					words.setText(text);
					for (int s = words.first(), t = words.next(); t != BreakIterator.DONE; s = t, t = words.next())
						addWord(keys, text.substring(s, t), locale);
				} else {
					for (StringTokenizer st = new StringTokenizer(text, wordBreak); st.hasMoreTokens();)
						addWord(keys, st.nextToken(), locale);
				}
				return keys;
			}
		});
	}

	/** Adds word unless it is only spaces or punctuation. */
	private static void addWord(Collection<Object> keys, String word, Locale locale) {
		for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1))
			if (Character.isLetterOrDigit(word.codePointAt(i))) {
				keys.add(word.toLowerCase(locale));
				return;
			}
	}

	/** The keys of a data index for a node: none, or the key of a domain element. */
	private static Function<Node, Collection<Object>> dataKeys(String keyType, String domain, String domainUri,
			String key, String keyUri) {
		return new Function<Node, Collection<Object>>() {
			public Collection<Object> apply(Node n) {
				if (n.getNodeType() != Node.ELEMENT_NODE || !matches(n, domain, domainUri)) return List.of();
				Node k = null;
				if (key.isEmpty() || key.equals(".")) {
					k = n;
				} else if (key.startsWith("@")) {
					NamedNodeMap attributes = n.getAttributes();
					for (int i = 0; k == null && i < attributes.getLength(); i++)
						if (matches(attributes.item(i), key.substring(1), keyUri)) k = attributes.item(i);
				} else {
					for (Node c = n.getFirstChild(); k == null && c != null; c = c.getNextSibling())
						if (c.getNodeType() == Node.ELEMENT_NODE && matches(c, key, keyUri)) k = c;
				}
				if (k == null) return List.of();
				String text = text(k).trim();
				try {
					switch (keyType) {
						case "int": return List.of(Integer.valueOf(text));
						case "long": return List.of(Long.valueOf(text));
						case "double": return List.of(Double.valueOf(text));
						case "string": return List.of(text.toLowerCase());
						default: return List.of(text);
					}
				} catch (NumberFormatException e) {
					return List.of(); // a value that is no number of the key type is not indexed
				}
			}
		};
	}

	/** Whether n has the local name name (or name is "*") and namespace uri ("" none, "*" any). */
	private static boolean matches(Node n, String name, String uri) {
		String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		String ns = n.getNamespaceURI() != null ? n.getNamespaceURI() : "";
		return (name.equals("*") || name.equals(local)) && (uri.equals("*") || uri.equals(ns));
	}

	/** The text of an attribute or text node, or the text inside an element. */
	private static String text(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE && n.getNodeType() != Node.ENTITY_REFERENCE_NODE) return n.getNodeValue();
		StringBuilder b = new StringBuilder();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() != Node.COMMENT_NODE && c.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE) b.append(text(c));
		return b.toString();
	}

	/**
	 * Reads every document in document order, collects the keys of each node with its reference
	 * "DOCUMENT#POSITION", and writes the index file once all are read.
	 */
	private void build(String name, boolean multi, String keyType, short keysPerPage, short valuesPerPage,
			Function<Node, Collection<Object>> keysOf) throws DataServerException {
		Map<Object, List<String>> entries = new TreeMap<>();
		Vector<String> docs = getDocumentNames();
		for (int d = 0; d < docs.size(); d++) {
			PDOM pdom = pdomFactory.open(new File(dir, docs.get(d)));
			try {
				int position = 0;
				for (Node n = pdom.getDocument(); n != null; n = following(n), position++)
					for (Object key : keysOf.apply(n)) {
						List<String> refs = entries.get(key);
						if (refs == null) entries.put(key, refs = new ArrayList<>());
						if (!multi && !refs.isEmpty())
							throw new DataServerException("Index " + name + ": key " + key + " is not unique: " + refs.get(0)
									+ ", " + docs.get(d) + '#' + position);
						refs.add(docs.get(d) + '#' + position);
					}
			} finally {
				pdom.close();
			}
			for (PDOMCollectionListener l : listeners.toArray(new PDOMCollectionListener[0]))
				l.indexProgress(name, d + 1, docs.size());
		}
		File file = new File(dir, name + INDEX);
		try {
			Index.write(file, multi, keyType, keysPerPage, valuesPerPage, entries);
		} catch (IOException e) {
			throw new DataServerException("Cannot write index " + file, e);
		}
		indices.put(name, new Index(name, file));
	}

	/** The node after n in document order (attributes not included), or null. */
	private static Node following(Node n) {
		if (n.getFirstChild() != null) return n.getFirstChild();
		for (; n != null; n = n.getParentNode())
			if (n.getNextSibling() != null) return n.getNextSibling();
		return null;
	}

	public void addPDOMCollectionListener(PDOMCollectionListener l) {
		listeners.add(l);
	}

	public void removePDOMCollectionListener(PDOMCollectionListener l) {
		listeners.remove(l);
	}

	public PDOMParserFactory getPDOMParserFactory() {
		return parserFactory;
	}

	public PDOMFactory getPDOMFactory() {
		return pdomFactory;
	}

	public FileDataServerFactory getFileDataServerFactory() {
		return dataServerFactory;
	}
}
