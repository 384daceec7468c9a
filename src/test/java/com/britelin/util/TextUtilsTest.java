/*
 * Checks TextUtils replacement and TextFiles URL decoding on fixed strings.
 */
package com.britelin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.britelin.util.io.TextFiles;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

	@Test
	void replacesEveryAndIndexedOccurrence() {
		assertEquals("view a.pdf a.pdf", TextUtils.replaceAll("view %f %f", "%f", "a.pdf"));
		// The inserted text is not scanned again, so a replacement containing the pattern does not
		// multiply.
		assertEquals("%f%f", TextUtils.replaceAll("%f", "%f", "%f%f"));
		// 4 is where the second {t} starts, so only that one changes.
		assertEquals("{t} 2s", TextUtils.replaceAt("{t} {t}", "{t}", "2s", 4));
	}

	@Test
	void decodesEscapedUrlPaths() {
		assertEquals("/opt/my wb/\u00e4", TextFiles.decodeUrl("/opt/my%20wb/%C3%A4"));
	}
}
