package com.britelin.util;

/**
 * String replacement helpers for labels and command templates.
 */
public class TextUtils {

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

	/**
	 * The arguments of a command: its words, with the file in place of %f, or after them when the
	 * command has no %f. A file name with spaces stays one argument.
	 */
	public static String[] commandArguments(String command, String file) {
		java.util.List<String> args = new java.util.ArrayList<String>();
		for (String word : command.trim().split("\\s+")) args.add(replaceAll(word, "%f", file));
		if (command.indexOf("%f") < 0) args.add(file);
		return args.toArray(new String[0]);
	}
}
