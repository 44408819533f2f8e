package com.pribelio.supercleanmaster.widget.circleprogress;

import java.util.Locale;

/**
 * Formats byte counts for display.
 */
public class StorageUtil {

	/** Bytes as "x.x KB", "x.x MB" or "x.x GB" (plain "x B" below 1 KB). */
	public static String convertStorage(long size) {
		long kb = 1024, mb = kb * 1024, gb = mb * 1024;
		if (size >= gb) return String.format(Locale.US, "%.1f GB", (float) size / gb);
		if (size >= mb) return String.format(Locale.US, "%.1f MB", (float) size / mb);
		if (size >= kb) return String.format(Locale.US, "%.1f KB", (float) size / kb);
		return size + " B";
	}
}
