/*
 * Stand-in for the zero web runtime's file name helpers.
 */
package zero.core.utils;

import java.io.File;

public class FileUtils {

	/** The text after the last dot of the last path segment, or "" when there is none. */
	public static String getFileExtension(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean isAbsolute(File file) {
		return file.isAbsolute();
	}
}
