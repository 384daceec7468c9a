package com.britelin.ds;

/**
 * Failure of a data server: a PDOM file or a collection could not be read or written.
 */
public class DataServerException extends Exception {

	public DataServerException(String message) {
		super(message);
	}

	public DataServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
