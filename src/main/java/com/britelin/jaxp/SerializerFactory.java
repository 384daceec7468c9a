package com.britelin.jaxp;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Makes serializers for one output method, "XML" or "HTML". The settings apply to the serializers
 * made after they are set.
 */
public class SerializerFactory {

	final boolean html;
	String encoding = "UTF-8";
	String indentation;
	boolean writeProlog = true;

	SerializerFactory(boolean html) {
		this.html = html;
	}

	public static SerializerFactory newInstance(String method) throws SerializerException {
		if ("XML".equalsIgnoreCase(method)) return new SerializerFactory(false);
		if ("HTML".equalsIgnoreCase(method)) return new SerializerFactory(true);
		throw new SerializerException("Unknown output method: " + method, null);
	}

	/** The encoding written to streams and named in the XML declaration. */
	public void setMimeEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** The text written once per nesting level before each child line; null writes no line breaks. */
	public void setIndentationString(String indentation) {
		this.indentation = indentation;
	}

	/** Whether the output starts with the XML declaration, or for HTML a document type. */
	public void setWriteProlog(boolean writeProlog) {
		this.writeProlog = writeProlog;
	}

	public Serializer newSerializer(OutputStream out) throws SerializerException {
		try {
			return new Serializer(this, new OutputStreamWriter(out, encoding), true);
		} catch (UnsupportedEncodingException e) {
			throw new SerializerException("Unsupported encoding: " + encoding, e);
		}
	}

	public Serializer newSerializer(Writer out) {
		return new Serializer(this, out, false);
	}
}
