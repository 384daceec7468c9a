package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;

/** A PDOM collection cannot be opened, e.g. because another program holds its collection lock. */
public class PDOMCollectionException extends DataServerException {

	public PDOMCollectionException(String message) {
		super(message);
	}
}
