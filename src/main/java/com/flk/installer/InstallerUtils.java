/*
 * Tells whether shared external storage is mounted with read-write access.
 */
package com.flk.installer;

import android.os.Environment;

public class InstallerUtils {
	// La memoria esterna e' montata?
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
