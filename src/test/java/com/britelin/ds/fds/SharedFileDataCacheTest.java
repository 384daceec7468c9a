/*
 * Checks that FileDataServerFactory, with file data caching on, reads through SharedFileDataCache
 * in PAGE-sized pages. A cold read counts one miss per page, and a read inside cached pages counts
 * none. A read past the end throws EOFException, and a write shows in the next read. The cache
 * size is static and shared, so it is saved first and restored in finally.
 */
package com.britelin.ds.fds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedFileDataCacheTest {

	@Test
	void readsThroughPagesTrimsClearsAndForgetsWrittenFiles(@TempDir Path dir) throws Exception {
		File f = dir.resolve("data").toFile();
		FileDataServerFactory fds = new FileDataServerFactory();
		fds.setCacheFileData(true);
		byte[] data = new byte[3 * SharedFileDataCache.PAGE + 10];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		fds.write(f, 0, data);
		int size = SharedFileDataCache.getSize();
		try {
			SharedFileDataCache.setSize(10);
			SharedFileDataCache.clear();
			int misses = SharedFileDataCache.misses;
			// Spans pages 0 to 3, the last one short.
			assertArrayEquals(data, fds.read(f, 0, data.length));
			assertEquals(misses + 4, SharedFileDataCache.misses);
			// Bytes PAGE-2 to PAGE+1 straddle pages 0 and 1, both already cached by the full read,
			// so the miss count stays the same.
			byte[] mid = fds.read(f, SharedFileDataCache.PAGE - 2, 4);
			assertEquals((byte) (SharedFileDataCache.PAGE - 2), mid[0]);
			assertEquals(misses + 4, SharedFileDataCache.misses);
			assertThrows(EOFException.class, () -> fds.read(f, data.length - 2, 4));

			fds.write(f, 1, new byte[] {99});
			assertEquals(99, fds.read(f, 1, 1)[0]);

			SharedFileDataCache.setSize(1);
			assertEquals(1, SharedFileDataCache.size());
			SharedFileDataCache.clear();
			misses = SharedFileDataCache.misses;
			// With room for one page after clear, this first read must miss exactly once.
			fds.read(f, 0, 1);
			assertEquals(misses + 1, SharedFileDataCache.misses);
		} finally {
			SharedFileDataCache.setSize(size);
		}
	}
}
