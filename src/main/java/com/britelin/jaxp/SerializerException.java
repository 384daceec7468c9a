package com.britelin.jaxp;

/**
 * Reports that a serializer could not be created or could not write its output.
 */
public class SerializerException extends Exception {

	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}
}
