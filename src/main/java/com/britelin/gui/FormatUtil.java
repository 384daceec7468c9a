package com.britelin.gui;

import java.text.DecimalFormat;

/**
* Some summary-formatting methods.
*/
class FormatUtil {

	/**
	 * Shared by every call to formatNumber; the grouping separator follows the default locale.
	 */
	static DecimalFormat numberFormat = new DecimalFormat("#,###");

	/**
	* Format a long as a number of bytes
	* @param bytes the number of bytes
	* @return a string summarizing a number of bytes
	*/
	static String formatBytes(long bytes) {
		String str;
		long l2;
		// Up to 5000 stays in bytes. Above that, shifting by 10 divides by 1024 and truncates, so
		// 5001 bytes gives "4 KB".
		if (bytes <= 5000) {
			str = "" + bytes + " bytes";
		} else {
			long l1 = bytes >>> 10;
			if (l1 < 1024) {
				str = "" + l1 + " KB";
			} else {
				// Tenths of a MB, written with a comma: 1536 KB gives 15360 >>> 10 = 15, shown as
				// "1,5 MB".
				l2 = ((l1 * 10) >>> 10) / 10;
				str = "" + l2 + ",";
				l2 = ((l1 * 10) >>> 10) % 10;
				str += l2 + " MB";
			}
		}
		return str;
	}

	/**
	* Format a long as a transfer rate 
	* @param bytes the number of bytes
	* @param msTime the elapsed time in milliseconds
	* @return a string summarizing a number of bytes per second
	*/
	static String formatBytesPerSec(long bytes, long msTime) {
		// A non-positive elapsed time counts as 1 ms, so the division below never divides by zero.
		if (msTime <= 0) msTime = 1;
		long bytesPerSec = (bytes * 1000) / msTime;
		String str;
		long l2;
		if (bytesPerSec <= 4096) {
			str = "" + bytesPerSec + " bytes/sec";
		} else {
			long l1 = (bytesPerSec) >>> 10;
			if (l1 < 1024) {
				str = "" + l1 + " KB/sec";
			} else {
				l2 = ((l1 * 10) >>> 10) / 10;
				str = "" + l2 + ",";
				l2 = ((l1 * 10) >>> 10) % 10;
				str += l2 + " MB/sec";
			}
		}
		return str;
	}

	/**
	* Format a long as a rate of the given unit per second
	* @param value the number of units
	* @param msTime the elapsed time in milliseconds
	* @param unitName the name of the unit
	* @return a string summarizing a number of units per second
	*/
	static String formatRateWithUnit(long value, long msTime, String unitName) {
		if (msTime <= 0) msTime = 1;
		long avg = (value * 1000) / msTime;
		String str;
		long l2;
		// One apostrophe marks thousands and two mark millions. 45,000 shows as "45' unit/sec",
		// and 2,500,000 as "2,5'' unit/sec".
		if (avg < 3000) {
			str = "" + avg + " " + unitName + "/sec";
		} else {
			long l1 = avg / 1000;
			if (l1 < 1000) {
				str = "" + l1 + "' " + unitName + "/sec";
			} else {
				l2 = (l1 / 100) / 10;
				str = "" + l2 + ",";
				l2 = (l1 / 100) % 10;
				str += l2 + "'' " + unitName + "/sec";
			}
		}
		return str;
	}

	/**
	* Format a long value as a duration.
	* @param msTime the duration in milliseconds
	* @return a string summarizing the duration
	*/
	static String formatDuration(long msTime) {
		String str;
		if (msTime < 1000) {
			str = "" + msTime + " ms";
		} else {
			long l1, l2;
			// t counts tenths of a second. 12,345 ms gives t = 123, shown as "12,3 sec". From one
			// minute on the format is m:ss with no hours, so 125,000 ms gives "2:05".
			int t = (int) (msTime / 100);
			if (t < 60 * 10) { // less than a minute
				l2 = t / 10;
				str = "" + l2 + ",";
				l2 = t % 10;
				str += "" + l2 + " sec";
			} else {
				t = t / 10;
				l1 = t / 60;
				l2 = t % 60;
				if (l2 < 10)
					str = "" + l1 + ":0" + l2;
				else
					str = "" + l1 + ":" + l2;
			}
		}
		return str;
	}

	/**
	* Format a long as a count of things 
	* @param count the number of things
	* @param unitName the name of the things
	* @return a string summarizing a number of things
	*/
	static String formatCount(long count, String unitName) {
		String str;
		long l2;
		if (count < 10000) {
			// Below 10000 the unit name follows after a space, as in the other ranges.
			str = "" + count + " " + unitName;
		} else {
			long l1 = count / 1000;
			if (l1 < 1000) {
				str = "" + l1 + "' " + unitName;
			} else {
				l2 = (l1 / 100) / 10;
				str = "" + l2 + ",";
				l2 = (l1 / 100) % 10;
				str += "" + l2 + "'' " + unitName;
			}
		}
		return str;
	}

	/**
	* Format a number with grouping 
	* @param n the  number
	* @return the number with grouping separators
	*/
	static String formatNumber(long n) {
		return numberFormat.format(n);
	}

	static final long MILLIS_PER_SECOND = 1000;

	static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;

	static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;

}
