package com.britelin.util.io;

import java.io.File;
import java.io.IOException;

/**
 * Creates the workbench's temporary files in the system temporary directory.
 */
public class TempFileManager {

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}
}
