package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import java.io.File;
import java.io.IOException;

/**
 * Creates and opens PDOM files with the settings of its FileDataServerFactory.
 */
public class PDOMFactory {

	private final FileDataServerFactory dataServerFactory;
	private boolean maintainStructureIndex;

	public PDOMFactory(FileDataServerFactory f) {
		dataServerFactory = f;
	}

	/** A temporary PDOM in a temp file, removed on close() or delete(). */
	public PDOM create() throws DataServerException {
		try {
			File f = File.createTempFile("pdom", ".pdom");
			f.deleteOnExit();
			return create(f, true);
		} catch (IOException e) {
			throw new DataServerException("Could not create a temporary PDOM: " + e, e);
		}
	}

	/** A new PDOM file holding an empty document; an existing file is replaced. */
	public PDOM create(File f) throws DataServerException {
		return create(f, false);
	}

	private PDOM create(File f, boolean temporary) throws DataServerException {
		PDOM p = new PDOM(this, f.getAbsoluteFile(), temporary, dataServerFactory.getCompressSegments());
		try {
			p.rewrite(false);
			p.stale = true; // the structure index is built at the first commit
		} catch (IOException e) {
			throw new DataServerException("Could not create PDOM " + f + ": " + e, e);
		}
		return p;
	}

	public PDOM open(File f) throws DataServerException {
		return PDOM.open(this, f.getAbsoluteFile());
	}

	/** Opens "pdom:" + path, as PDOM.getURI() gives. */
	public PDOM openFromURI(String uri) throws DataServerException {
		String s = uri.trim();
		if (!s.startsWith("pdom:")) throw new DataServerException("Not a PDOM URI: " + uri);
		return open(new File(s.substring(5)));
	}

	/** Whether PDOM files keep the distinct element paths of their document. */
	public boolean getMaintainStructureIndex() {
		return maintainStructureIndex;
	}

	public void setMaintainStructureIndex(boolean maintain) {
		maintainStructureIndex = maintain;
	}

	public FileDataServerFactory getDataServerFactory() {
		return dataServerFactory;
	}
}
