package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import java.io.File;
import java.io.IOException;

/** Creates and opens PDOM collections. */
public class PDOMCollectionFactory {

	/** Makes dir (if needed) a collection and opens it. */
	public PDOMCollection create(File dir) throws DataServerException {
		try {
			dir.mkdirs();
			new File(dir, PDOMCollection.MARKER).createNewFile();
		} catch (IOException e) {
			throw new DataServerException("Cannot create PDOM collection " + dir, e);
		}
		return open(dir);
	}

	/**
	 * Opens the collection in dir and takes its lock, or returns null if dir is no collection.
	 * Throws a PDOMCollectionException while the lock file exists.
	 */
	public PDOMCollection open(File dir) throws DataServerException {
		if (!new File(dir, PDOMCollection.MARKER).isFile()) return null;
		File lock = new File(dir, PDOMCollection.LOCK);
		try {
			if (!lock.createNewFile()) throw new PDOMCollectionException("PDOM collection lock exists: " + lock);
		} catch (IOException e) {
			throw new DataServerException("Cannot lock PDOM collection " + dir, e);
		}
		return new PDOMCollection(dir);
	}
}
