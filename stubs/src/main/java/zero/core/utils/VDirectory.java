/*
 * Stand-in for the zero web runtime's virtual application directory: a relative path is looked
 * up in the application directory (setting zero.app.dir, by default the working directory) and
 * then among the class path's file resources.
 */
package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VDirectory {

	public static File getAppDir() {
		return new File(System.getProperty("zero.app.dir", "."));
	}

	/** The file at the relative path, or null when neither place has it. */
	public static File getVFile(String path) {
		File f = new File(getAppDir(), path);
		if (f.exists()) return f;
		URL url = VDirectory.class.getClassLoader().getResource(path);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return null;
	}

	public static List<File> listFiles(String path, FileFilter filter) {
		List<File> result = new ArrayList<File>();
		File dir = getVFile(path);
		File[] files = dir == null ? null : dir.listFiles(filter);
		if (files != null) result.addAll(Arrays.asList(files));
		return result;
	}
}
