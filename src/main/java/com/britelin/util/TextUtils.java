package com.britelin.util;

/**
 * String replacement helpers for labels and command templates.
 */
public class TextUtils {

	/** Replaces the first occurrence of what; the text is returned unchanged when there is none. */
	public static String replace(String s, String what, String with) {
		return replaceAt(s, what, with, s.indexOf(what));
	}

	/** Replaces every occurrence of what, scanning on after each inserted replacement. */
	public static String replaceAll(String s, String what, String with) {
		StringBuffer buf = new StringBuffer();
		int from = 0;
		for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, from)) {
			buf.append(s, from, i).append(with);
			from = i + what.length();
		}
		return buf.append(s.substring(from)).toString();
	}

	/** Replaces the occurrence of what that starts at index; a negative index changes nothing. */
	public static String replaceAt(String s, String what, String with, int index) {
		if (index < 0) return s;
		return s.substring(0, index) + with + s.substring(index + what.length());
	}
}
