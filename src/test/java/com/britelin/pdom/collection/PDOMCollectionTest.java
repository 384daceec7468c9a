/*
 * Builds PDOM collections in a temporary directory, parses documents into them with doc, and
 * checks value and fulltext indexes through read. read maps each key to "document#position"
 * entries. mv gives every multi-valued index a fresh name, so one test can build several over the
 * same documents. Every test stores its collection in the shared field c, and close runs after
 * each test, so the collection lock is freed even when an assertion fails. Other tests cover the
 * lock file, duplicate keys refused by a single-valued index, reopening under tiny page caches,
 * defragmenting and removal.
 */
package com.britelin.pdom.collection;

import static org.junit.jupiter.api.Assertions.*;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.SharedIndexPageCache;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMParserFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDOMCollectionTest {

	@TempDir
	File dir;
	PDOMCollection c;

	@AfterEach
	void close() {
		// c is still null when a test fails before creating a collection, and
		// lockIsTakenAndReleased reassigns it after reopening, so here it holds the instance still
		// open.
		if (c != null) c.close();
	}

	/** Stores xml as the collection document name (positions: document 0, then document order). */
	void doc(String name, String xml) throws Exception {
		PDOM pdom = c.getPDOMFactory().create(new File(dir, name));
		PDOMParserFactory pf = c.getPDOMParserFactory();
		// Namespace awareness is set before newParser, so n:i and n:id reach the PDOM with their
		// URI, which the urn:n keys rely on.
		pf.getSAXParserFactory().setNamespaceAware(true);
		pf.newParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), pdom);
		// Committed and closed before any index is built, so the build sees the finished document.
		pdom.commit();
		pdom.close();
	}

	int count;

	Map<Object, List<String>> mv(String type, String domain, String domainUri, String key, String keyUri) throws Exception {
		// Each call adds a new index to the same collection, so names run i0, i1 and so on.
		String name = "i" + count++;
		c.addMVDataIndex(name, type, (short) 4, (short) 4, domain, domainUri, key, keyUri);
		return c.getIndex(name).read();
	}

	@Test
	void lockIsTakenAndReleased() throws Exception {
		// dir is still empty, so open finds no collection and answers null instead of throwing.
		assertNull(new PDOMCollectionFactory().open(dir));
		c = new PDOMCollectionFactory().create(new File(dir, "new"));
		File lock = new File(c.getCollectionDir(), "__pdom_collection__.lock");
		assertTrue(lock.exists());
		// A second open while c holds the lock fails, and its message names the collection lock.
		PDOMCollectionException e = assertThrows(PDOMCollectionException.class,
				() -> new PDOMCollectionFactory().open(c.getCollectionDir()));
		assertTrue(e.getMessage().contains("collection lock"));
		c.close();
		// close deletes the lock file, which lets the next open succeed and take it again.
		assertFalse(lock.exists());
		c = new PDOMCollectionFactory().open(c.getCollectionDir());
		assertNotNull(c);
		assertTrue(lock.exists());
	}

	@Test
	void keyTypesAndKinds() throws Exception {
		c = new PDOMCollectionFactory().create(dir);
		// The document node is 0, then elements and text nodes count in document order, while
		// attributes get no position. Here r is 1 and the first i is 2; its v, "7", s and "Ab" are
		// 3 to 6; the second i is 7 and n:i is 12.
		doc("d.pdom", "<r xmlns:n='urn:n'><i id='3' n:id='9'><v>7</v><s>Ab</s></i>"
				+ "<i id='x'><v>5000000000</v><s>ab</s></i><n:i>2.5</n:i></r>");
		// A file that is not a PDOM is not listed as a document.
		new File(dir, "notes.txt").createNewFile();
		assertEquals(List.of("d.pdom"), c.getDocumentNames());
		// attribute key, unparsable "x" skipped, n:i outside the no-namespace domain
		assertEquals(Map.of(3, List.of("d.pdom#2")), mv("int", "i", "", "@id", ""));
		assertEquals(Map.of(9, List.of("d.pdom#2")), mv("int", "i", "", "@id", "urn:n"));
		// child element key; too big for int
		assertEquals(Map.of(7, List.of("d.pdom#2")), mv("int", "i", "", "v", ""));
		// 5000000000 is over the int range, so the int index above drops it, but long keeps it at
		// 7.
		assertEquals(Map.of(7L, List.of("d.pdom#2"), 5000000000L, List.of("d.pdom#7")), mv("long", "i", "", "v", ""));
		// the element itself, any namespace / one namespace with any name
		assertEquals(Map.of(2.5, List.of("d.pdom#12")), mv("double", "i", "*", ".", ""));
		assertEquals(Map.of(2.5, List.of("d.pdom#12")), mv("double", "*", "urn:n", "", ""));
		assertEquals(Map.of("Ab", List.of("d.pdom#2"), "ab", List.of("d.pdom#7")), mv("String", "i", "", "s", ""));
		// "string" folds case, so both s values merge under ab, with their i positions in document
		// order.
		assertEquals(Map.of("ab", List.of("d.pdom#2", "d.pdom#7")), mv("string", "i", "", "s", ""));
	}

	@Test
	void singleValuedRefusesDuplicateKey() throws Exception {
		c = new PDOMCollectionFactory().create(dir);
		doc("a.pdom", "<r><i id='1'/><i id='2'/></r>");
		c.addSVDataIndex("sv", "int", (short) 4, "i", "", "@id", "");
		assertEquals(Map.of(1, List.of("a.pdom#2"), 2, List.of("a.pdom#3")), c.getIndex("sv").read());
		// b.pdom repeats key 2, which a single-valued index over both documents refuses.
		doc("b.pdom", "<r><i id='2'/></r>");
		assertThrows(DataServerException.class, () -> c.addSVDataIndex("dup", "int", (short) 4, "i", "", "@id", ""));
		assertNull(c.getIndex("dup"));
		// File.list has no set order, so the listing is sorted; sv.index is the only index file
		// left.
		assertEquals(List.of("__pdom_collection__", "__pdom_collection__.lock", "a.pdom", "b.pdom", "sv.index"),
				sorted(dir.list()));
	}

	@Test
	void fulltextIndexesWords() throws Exception {
		c = new PDOMCollectionFactory().create(dir);
		// p is 2 with its text at 3, q is 4 with its text at 5, and the second p is 6, holding b
		// (7), "bold" (8) and " tail" (9).
		doc("f.pdom", "<r><p>Hello, World! hello again</p><q>Hello there</q><p><b>bold</b> tail</p></r>");
		c.addFulltextIndex("all", (short) 4, (short) 4, "en", "us", "default", "#text", "");
		Map<Object, List<String>> all = c.getIndex("all").read();
		// Keys are lower-cased words without punctuation, and read returns them sorted, which this
		// list comparison relies on.
		assertEquals(List.of("again", "bold", "hello", "tail", "there", "world"), new ArrayList<>(all.keySet()));
		// hello occurs twice in text 3 yet is listed once there, then again for the q text at 5.
		assertEquals(List.of("f.pdom#3", "f.pdom#5"), all.get("hello"));
		c.addFulltextIndex("p", (short) 4, (short) 4, "", "", "implied", "p", "");
		assertEquals(List.of("again", "bold", "hello", "tail", "world"), new ArrayList<>(c.getIndex("p").read().keySet()));
		// With " ," in place of "default", q's words split on space and comma; the entries name
		// text node 5, not q at 4.
		c.addFulltextIndex("own", (short) 4, (short) 4, "", "", " ,", "q", "");
		assertEquals(Map.of("hello", List.of("f.pdom#5"), "there", List.of("f.pdom#5")), c.getIndex("own").read());
	}

	@Test
	void indexSurvivesReopenAcrossPagesAndCaches() throws Exception {
		c = new PDOMCollectionFactory().create(dir);
		StringBuilder xml = new StringBuilder("<r>");
		// k cycles 0 to 19, so each key occurs three times; the e numbered i from 0 sits at
		// position i + 2, so k 5 lands at 7, 27 and 47.
		for (int i = 0; i < 60; i++) xml.append("<e k='").append(i % 20).append("'/>");
		doc("a.pdom", xml + "</r>");
		doc("b.pdom", "<r><e k='5'/></r>");
		List<String> progress = new ArrayList<>();
		c.addPDOMCollectionListener((name, done, total) -> progress.add(name + done + "/" + total));
		c.addMVDataIndex("k", "int", (short) 4, (short) 2, "e", "", "@k", "");
		// One listener call per document: index name, documents done, then total.
		assertEquals(List.of("k1/2", "k2/2"), progress);
		Map<Object, List<String>> built = c.getIndex("k").read();
		List<Object> keys = new ArrayList<>();
		for (int i = 0; i < 20; i++) keys.add(i);
		assertEquals(keys, new ArrayList<>(built.keySet()));
		assertEquals(List.of("a.pdom#7", "a.pdom#27", "a.pdom#47", "b.pdom#2"), built.get(5));
		c.close();

		// The cache sizes are static and shared, so they are saved and restored in finally for
		// later tests.
		int first = SharedIndexPageCache.getFirstLevelCacheSize(), second = SharedIndexPageCache.getSecondLevelCacheSize();
		int btree = BTreeCache.getSize();
		try {
			SharedIndexPageCache.setFirstLevelCacheSize(1);
			SharedIndexPageCache.setSecondLevelCacheSize(2);
			BTreeCache.setSize(2);
			c = new PDOMCollectionFactory().open(dir);
			// The index definition is stored with the collection, so reopening lists k without
			// adding it again.
			assertEquals("k", c.getIndices()[0].getName());
			assertEquals(built, c.getIndex("k").read());
			assertEquals(built, c.getIndex("k").read());
		} finally {
			SharedIndexPageCache.setFirstLevelCacheSize(first);
			SharedIndexPageCache.setSecondLevelCacheSize(second);
			BTreeCache.setSize(btree);
		}
	}

	@Test
	void defragmentAndRemove() throws Exception {
		c = new PDOMCollectionFactory().create(dir);
		// The e elements sit at 2, 4 and 6, each followed by its text node.
		doc("a.pdom", "<r><e>b</e><e>a</e><e>b</e></r>");
		c.addMVDataIndex("e", "String", (short) 4, (short) 4, "e", "", "", "");
		Map<Object, List<String>> before = c.getIndex("e").read();
		assertEquals(Map.of("a", List.of("a.pdom#4"), "b", List.of("a.pdom#2", "a.pdom#6")), before);
		c.close();
		c = new PDOMCollectionFactory().open(dir);
		c.getIndex("e").defragment();
		assertEquals(before, c.getIndex("e").read());
		c.removeIndex("e");
		assertNull(c.getIndex("e"));
		// Removal deletes the index file at once, and after the reopen below no index is listed.
		assertFalse(new File(dir, "e.index").exists());
		c.close();
		c = new PDOMCollectionFactory().open(dir);
		assertEquals(0, c.getIndices().length);
	}

	static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
