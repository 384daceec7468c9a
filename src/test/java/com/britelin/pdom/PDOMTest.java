/*
 * Tests persistent DOM files made by a PDOMFactory over file-backed data servers. parse() creates
 * the file, streams XML into it through a parser from a configured PDOMParserFactory and commits.
 * The tests then reopen the file, with the same or a new factory, to check what was stored: node
 * kinds and namespaces, whitespace policies, compression, memory figures across deletes, commit
 * and defragment, and the structure index of element paths. Temporary PDOM files and the shared
 * node page cache, whose size and miss count are static state, are tested as well. Each test gets
 * its own temporary directory.
 */
package com.britelin.pdom;

import static org.junit.jupiter.api.Assertions.*;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PDOMTest {

	@TempDir
	Path dir;

	/**
	 * One document with a doctype and internal entity, two namespaces, prefixed and plain
	 * attributes, a comment, a PI, an entity reference and a CDATA section, so that each kind can
	 * be checked after reopening.
	 */
	static final String XML = "<?xml version='1.0'?>\n<!DOCTYPE p:r SYSTEM 'r.dtd' [<!ENTITY e 'ent text'>]>\n"
			+ "<p:r xmlns:p='urn:p' xmlns='urn:d' p:a='1' b='2'><!--c--><?pi data?>"
			+ "<x>t &e; <![CDATA[<cd>]]></x></p:r>";

	static PDOM parse(PDOMFactory f, File file, String xml, PDOMParserFactory pf) throws Exception {
		PDOM p = f.create(file);
		pf.newParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), p);
		// The parsed content is committed before the PDOM is returned, so tests can open the file
		// again.
		p.commit();
		return p;
	}

	static PDOMParserFactory parsers(boolean namespaces, String policy) throws Exception {
		PDOMParserFactory pf = new PDOMParserFactory();
		pf.getSAXParserFactory().setNamespaceAware(namespaces);
		// DTD and entity-reference nodes are kept, so the doctype and &e; appear as nodes in the
		// stored tree.
		pf.setCreateDTDNodes(true);
		pf.setCreateEntityReferenceNodes(true);
		pf.setWhitespacePolicy(policy);
		// r.dtd does not exist, so the parser must not try to load it.
		pf.getSAXParserFactory().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return pf;
	}

	@Test
	void parsedDocumentSurvivesReopening() throws Exception {
		PDOMFactory f = new PDOMFactory(new FileDataServerFactory());
		f.setMaintainStructureIndex(true);
		PDOM p = parse(f, dir.resolve("a.pdom").toFile(), XML, parsers(true, "preserve-all-ws"));
		Document d = p.getDocument();
		assertEquals("p:r", d.getDoctype().getName());
		assertEquals("r.dtd", d.getDoctype().getSystemId());
		Element r = d.getDocumentElement();
		assertEquals("urn:p", r.getNamespaceURI());
		assertEquals("1", r.getAttributeNS("urn:p", "a"));
		assertEquals("urn:d", r.getAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns"));
		assertEquals(Node.COMMENT_NODE, r.getFirstChild().getNodeType());
		assertEquals("data", r.getChildNodes().item(1).getNodeValue());
		Node x = r.getLastChild();
		assertEquals("urn:d", x.getNamespaceURI());
		Node ref = x.getChildNodes().item(1);
		assertEquals(Node.ENTITY_REFERENCE_NODE, ref.getNodeType());
		assertEquals("ent text", ref.getTextContent());
		assertEquals(Node.CDATA_SECTION_NODE, x.getLastChild().getNodeType());
		assertEquals(15, p.getNodeCount());

		// This factory never enabled the structure index, yet paths are present, so they were read
		// from the file.
		PDOM q = new PDOMFactory(new FileDataServerFactory()).openFromURI(p.getURI());
		assertTrue(d.isEqualNode(q.getDocument()));
		assertEquals(15, q.getNodeCount());
		// The index holds the distinct element paths by qualified name, and the two-level tree
		// gives two paths.
		assertEquals(Set.of("/p:r", "/p:r/x"), q.paths);

		// Without namespaces: names with prefixes and xmlns attributes are kept as plain names.
		PDOM n = parse(f, dir.resolve("n.pdom").toFile(), XML, parsers(false, "preserve-all-ws"));
		// Reading the file back gives the same tree as the one just parsed without namespaces.
		Document nd = f.open(dir.resolve("n.pdom").toFile()).getDocument();
		assertTrue(n.getDocument().isEqualNode(nd));
		assertNull(nd.getDocumentElement().getLocalName());
		assertEquals("urn:p", nd.getDocumentElement().getAttribute("xmlns:p"));

		Files.writeString(dir.resolve("bad.pdom"), "not a pdom file at all");
		// A file of the wrong format and a missing file both fail at open with
		// DataServerException.
		assertThrows(DataServerException.class, () -> f.open(dir.resolve("bad.pdom").toFile()));
		assertThrows(DataServerException.class, () -> f.open(dir.resolve("none.pdom").toFile()));
	}

	@Test
	void whitespacePolicies() throws Exception {
		// The DTD makes r element-only, so the newlines and spaces between the a elements are
		// ignorable whitespace, while the single space inside the first a is not.
		String xml = "<!DOCTYPE r [<!ELEMENT r (a)*><!ELEMENT a (#PCDATA)>]><r>\n <a> </a>\n <a>x</a></r>";
		PDOMFactory f = new PDOMFactory(new FileDataServerFactory());
		// Expected counts are r's children and the first a's children: all kept gives "4 1",
		// dropping ignorable whitespace leaves the space in a ("2 1"), and dropping all whitespace
		// gives "2 0".
		for (String[] c : List.of(new String[] {"preserve-all-ws", "4 1"}, new String[] {"skip-ignoreable-ws", "2 1"},
				new String[] {"skip-all-ws", "2 0"})) {
			PDOM p = parse(f, dir.resolve(c[0]).toFile(), xml, parsers(true, c[0]));
			// Reopened from disk, so the counts reflect the nodes that were stored.
			p = f.open(dir.resolve(c[0]).toFile());
			Element r = p.getDocument().getDocumentElement();
			Node a = r.getElementsByTagName("a").item(0);
			assertEquals(c[1], r.getChildNodes().getLength() + " " + a.getChildNodes().getLength(), c[0]);
		}
	}

	@Test
	void compressedFileIsSmallerAndReadable() throws Exception {
		// 2000 identical elements give data that compresses well.
		String xml = "<r>" + "<item kind='repeated'>the same text again</item>".repeat(2000) + "</r>";
		FileDataServerFactory plain = new FileDataServerFactory(), packed = new FileDataServerFactory();
		packed.setCompressSegments(true);
		File a = dir.resolve("plain.pdom").toFile(), b = dir.resolve("packed.pdom").toFile();
		PDOM pa = parse(new PDOMFactory(plain), a, xml, parsers(true, "preserve-all-ws"));
		parse(new PDOMFactory(packed), b, xml, parsers(true, "preserve-all-ws"));
		// Compressed segments have to make the file at least five times smaller.
		assertTrue(b.length() * 5 < a.length(), b.length() + " vs " + a.length());
		// The flag is taken from the file, not from the factory that opens it.
		assertTrue(pa.getDocument().isEqualNode(new PDOMFactory(plain).open(b).getDocument()));
	}

	@Test
	void commitDeleteNodeAndDefragmentFigures() throws Exception {
		File file = dir.resolve("d.pdom").toFile();
		PDOMFactory f = new PDOMFactory(new FileDataServerFactory());
		PDOM p = parse(f, file, "<r><a x='1'>text</a><b/></r>", parsers(true, "preserve-all-ws"));
		// After the first commit, space is allocated beyond what is used, and the allocated figure
		// equals the file length.
		assertTrue(p.getAllocatedMemory() > p.getUsedMemory());
		assertEquals(file.length(), p.getAllocatedMemory());
		long used = p.getUsedMemory();

		Element r = p.getDocument().getDocumentElement();
		Element added = p.getDocument().createElement("c");
		r.appendChild(added);
		p.deleteNode(r.removeChild(added)); // never written: frees nothing
		assertEquals(used, p.getUsedMemory());
		// Removing a written element with its attribute and text lowers the used memory.
		p.deleteNode(r.removeChild(r.getFirstChild()));
		long lowered = p.getUsedMemory();
		assertTrue(lowered < used);
		// b is deleted while it is still attached to r.
		p.deleteNode(r.getFirstChild());
		long less = p.getUsedMemory();
		assertTrue(less < lowered);
		p.deleteNode(r.getFirstChild()); // freed once only
		assertEquals(less, p.getUsedMemory());

		p.commit();
		// After the commit, the used memory is back at the figure after a's removal: b, still a
		// child of r, counts again, and the file keeps document, r and b, three nodes.
		assertEquals(lowered, p.getUsedMemory());
		p.defragment(true);
		// defragment(true) trims the file, so the used memory, the allocated memory and the file
		// length agree.
		assertEquals(p.getUsedMemory(), p.getAllocatedMemory());
		assertEquals(p.getUsedMemory(), file.length());
		PDOM q = f.open(file);
		assertEquals(p.getUsedMemory(), q.getUsedMemory());
		assertEquals(3, q.getNodeCount());
		assertEquals("b", q.getDocument().getDocumentElement().getFirstChild().getNodeName());
	}

	@Test
	void structureIndexIsRebuiltAfterDeferring() throws Exception {
		File file = dir.resolve("s.pdom").toFile();
		PDOMFactory f = new PDOMFactory(new FileDataServerFactory());
		f.setMaintainStructureIndex(true);
		// create() writes the structure index on the first commit, because the factory flag is
		// set.
		PDOM p = f.create(file);
		Document d = p.getDocument();
		d.appendChild(d.createElement("r")).appendChild(d.createElement("a"));
		p.commit();
		assertEquals(Set.of("/r", "/r/a"), f.open(file).paths);
		d.getDocumentElement().appendChild(d.createElement("b"));
		// A plain commit does not add /r/b to an index that has already been written.
		p.commit();
		assertEquals(Set.of("/r", "/r/a"), f.open(file).paths);
		// Deferring the update makes the next commit rebuild the index, and that rebuild includes
		// /r/b.
		p.deferStructureIndexUpdate();
		p.commit();
		assertEquals(Set.of("/r", "/r/a", "/r/b"), f.open(file).paths);
		// With the factory flag off, a commit leaves the file without an index, and paths reads as
		// null.
		f.setMaintainStructureIndex(false);
		p.commit();
		assertNull(f.open(file).paths);
	}

	@Test
	void temporaryPdomIsRemovedOnClose() throws Exception {
		// create() without a file makes a temporary one; cutting the first five characters off its
		// URI gives the path.
		PDOM p = new PDOMFactory(new FileDataServerFactory()).create();
		File file = new File(p.getURI().substring(5));
		assertTrue(file.isFile());
		p.close();
		assertFalse(file.exists());
	}

	@Test
	void nodePageCacheTrimsClearsAndRereads() throws Exception {
		File file = dir.resolve("c.pdom").toFile();
		PDOMFactory f = new PDOMFactory(new FileDataServerFactory());
		// The cache is shared static state, so its size is saved here and restored in finally.
		int size = SharedNodePageCache.getSize();
		try {
			SharedNodePageCache.setSize(100);
			parse(f, file, "<r>" + "<a>some text</a>".repeat(3000) + "</r>", parsers(true, "preserve-all-ws"));
			// Clearing the cache makes the open below read its pages from the file and count
			// misses.
			SharedNodePageCache.clearCache();
			f.open(file);
			int misses = SharedNodePageCache.misses;
			int pages = SharedNodePageCache.size();
			assertTrue(pages > 2);
			// A second open is served from the cache and adds no misses.
			f.open(file);
			assertEquals(misses, SharedNodePageCache.misses);
			// Shrinking the limit trims the cache to two pages at once.
			SharedNodePageCache.setSize(2);
			assertEquals(2, SharedNodePageCache.size());
			SharedNodePageCache.clearCache();
			assertEquals(0, SharedNodePageCache.size());
			f.open(file);
			// After clearing, the open misses once for each page the cache held before.
			assertEquals(misses + pages, SharedNodePageCache.misses);
		} finally {
			SharedNodePageCache.setSize(size);
		}
	}
}
