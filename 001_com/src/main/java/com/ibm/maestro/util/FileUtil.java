/*
 * File system helpers built on java.io, java.nio channels and java.util.zip: recursive delete,
 * writing strings, JSON and streams to files, copying, creating unique temporary directories, and
 * zipping a directory tree or extracting an archive. Most writers first create missing parent
 * directories through checkTargetFile or createParentFolders. mkdirs turns a failed directory
 * creation into an IOException with a localized message. Streams and channels are closed in
 * finally blocks, and close errors are ignored. downloadTempFile fetches a URL through
 * ServiceConnection, with optional basic authentication, and stores the body in a temp file via
 * createFileFromStream.
 */
package com.ibm.maestro.util;

import com.ibm.maestro.http.client.AuthenticationScheme;
import com.ibm.maestro.http.client.BasicAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import zero.core.connection.Connection;
import zero.json.Json;

public class FileUtil  {
	/**
	 * Size in bytes of the copy buffers used by the stream, zip and unzip loops.
	 */
	public final static int BUFFER = 8192;
	public final static String TEMP_PATTERN = "maestro";
	public final static String TEMP_PROPERTY = "java.io.tmpdir"; // Part of System
																	// properties
	public final static String DEFAULT_TEMP_DIR_NAME = System.getProperty(TEMP_PROPERTY);

	// the resource file for FileUtil class
	public static final String FileMessages = "com.ibm.maestro.util.i18n.messages.utilmessages";
	private static final MessageFormatter msgFormatter = new MessageFormatter(
			FileMessages);
	
	private final static String CLASS_NAME = FileUtil.class
			.getCanonicalName();
	private final static Logger logger = Logger
			.getLogger(CLASS_NAME);

	public static void deleteFile(File file) throws IOException{

		// A path that does not exist is ignored without error. Directory contents are deleted
		// first, depth first, because File.delete fails on a non-empty directory. The first
		// failure stops the walk with an IOException and leaves later entries in place.
		if(file.exists()){
			if (file.isFile()){
				if (!file.delete()){
					throw new IOException(
							msgFormatter.getLogMessage("FILE_CANNOT_DEL", new Object[]{getPath(file)}));
				}
			}else if (file.isDirectory()){
				for(File f:file.listFiles()){
					deleteFile(f);
				}
				if (!file.delete()){
					throw new IOException(
							msgFormatter.getLogMessage("FILE_CANNOT_DEL", new Object[]{getPath(file)}));
				}
			}
		}
	}

	
	/**
	 * create the file output stream
	 * @param targetFile
	 * @return
	 * @throws IOException
	 */
	public static FileOutputStream createOutputStream(File targetFile) throws IOException{
			// Parents are created before opening, since FileOutputStream fails when the parent
			// directory is missing.
			checkTargetFile(targetFile);
			return new FileOutputStream(targetFile);
	}
	
	/**
	 * encode the json data to a file
	 * @param json
	 * @param targetFile
	 * @throws IOException
	 */
	public static void jsonToFile(Object json, File targetFile) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = createOutputStream(targetFile);
			// Json.encode's reflection and argument errors are wrapped as IOException so that
			// callers handle a single checked exception type.
			Json.encode(json, fos);			
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		} catch (IntrospectionException e) {
			throw new IOException(e);
		} catch (InvocationTargetException e) {
			throw new IOException(e);
		} finally {
			if (fos != null){
				try {
					fos.close();
				} catch(IOException ignore){}
			}
		}
	}
	
	private static void checkTargetFile(File targetFile) throws IOException{
		// A target with no parent, such as a bare relative name, is written into the working
		// directory and needs nothing created.
		if(targetFile.getParentFile() != null && !targetFile.getParentFile().exists()){
			mkdirs(targetFile.getParentFile());
		}
	}
	
	public static void stringToFile(String sourceString, File targetFile) throws IOException {
		FileOutputStream fos = null;
		try{
			fos = createOutputStream(targetFile);
			// The bytes are always UTF-8, whatever the platform's default charset.
			fos.write(sourceString.getBytes("UTF-8"));
		}
		finally{
			if (fos != null){
				try{
					fos.close();
				}catch (IOException ignore){}
			}
		}
	}

	public static boolean createFileFromStream(File file, InputStream is) {
    	// create the parent folders if not exist
    	if (!createParentFolders(file)) {
    		try {
    			if (is!=null) {
    				is.close();
    			}
    		}
    		catch (Exception ex) {}
    		return false;
    	}
    	return streamToFile(file,is);
	}

    private static boolean streamToFile(File file, InputStream is) {
        OutputStream os= null;
        try {
            os= new FileOutputStream(file);
            inputStreamToOutputStream(is, os);
        }
        catch (IOException e) {
            // Any read or write failure gives false instead of an exception; a partly written file
            // stays on disk.
            return false;
        }
        finally {
            try {
                if (is!=null) {
                    is.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (os!=null) {
                    os.close();
                }
            }
            catch (Exception ex) {}
        }
        return true;
    }
    
    public static void inputStreamToOutputStream(InputStream is, OutputStream os) throws IOException {
        try {
             byte[] buffer= new byte[BUFFER];
             int len= 0;
             
             // read returns -1 at end of stream; a zero-length read writes nothing and loops
             // again. Both streams are closed afterwards, so callers must not reuse them.
             do {
                 len= is.read(buffer);
                 if (len>0) {
                     os.write(buffer, 0, len);
                 }
             } while(len>=0);
             os.flush();
        }
        finally {
            try {
                if (is!=null) {
                    is.close();
                }
            }
            catch (IOException ex) {}
            try {
                if (os!=null) {
                    os.close();
                }
            }
            catch (Exception ex) {}
        }
    }


	/**
	 * Returns true when the parent already exists or mkdirs creates it; calls are serialized on
	 * the FileUtil class lock.
	 */
	public static synchronized boolean createParentFolders(File file) {
		File folder = file.getParentFile();

		if (!folder.exists()) {
			boolean result = folder.mkdirs();
			if (!result) {
				return false;
			}
		}
		return true;
	}


	public static File createTempDirectory() throws IOException
    {
		File tempDir = new File(DEFAULT_TEMP_DIR_NAME);
		return createTempDirectory(tempDir);
    }

	public static File createTempDirectory(File baseDir)
			throws IOException {
		return createTempDirectory(baseDir, FileUtil.TEMP_PATTERN);
	}

	public static File createTempDirectory(File baseDir, String pattern)
			throws IOException {
		if (!baseDir.exists()) {
			mkdirs(baseDir);
		}
		// createTempFile reserves a unique name inside baseDir, with the pattern as prefix and the
		// current nanoTime as suffix. That file is then deleted and a directory is made at the
		// same path.
		File temp = File
				.createTempFile(pattern, Long.toString(System.nanoTime()), baseDir);

		if (!(temp.delete())) {
			throw new IOException(
					msgFormatter.getLogMessage("FILE_CANNOT_DEL", new Object[]{getPath(temp)}));
		}
		
		mkdirs(temp);
		return temp;
	}

	/*
	 * the parent directory will be created first if it doesn't exist.
	 */
	public static void copyFile(File sourceFile, File targetFile)
			throws IOException {
		FileChannel sourceChannel = null;
		FileChannel targetChannel = null;

		checkTargetFile(targetFile);

		try {
			// transferFrom copies the whole source in one call, from position 0 up to the source's
			// current size.
			sourceChannel = new FileInputStream(sourceFile).getChannel();
			targetChannel = new FileOutputStream(targetFile).getChannel();
			targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
		} finally {
			// The target channel is closed before the source here, while copy closes the source
			// first; either order releases both handles.
			if (targetChannel != null) {
				try {
					targetChannel.close();
				} catch (IOException ignore) {
				}
			}
			if (sourceChannel != null) {
				try {
					sourceChannel.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public static void zipFile(File sourceDir, File targetZipFile)
			throws IOException {
		zipFile(sourceDir, targetZipFile, true);
	}
	
	public static void zipFile(File sourceDir, File targetZipFile,
			boolean includeDirectories) throws IOException {
		
		ZipOutputStream zos = null;
		ZipEntry ze = null;
		InputStream is = null;
		byte[] buf = new byte[BUFFER];
		int readLen = 0;
		List<File> fileList = null;
		
		checkTargetFile(targetZipFile);
		// The file list is collected before the archive is opened. With includeDirectories true,
		// each directory also gets its own entry ending in "/", which keeps empty directories in
		// the archive.
		fileList = getSubFiles(sourceDir, includeDirectories);
		
		try {
			zos = new ZipOutputStream(new FileOutputStream(targetZipFile));

			for (File f : fileList) {
				String zeName = getRelativeFileName(sourceDir, f);
				if (f.isDirectory()) {
					zeName += '/';
				}
				ze = new java.util.zip.ZipEntry(zeName);
				ze.setSize(f.length());
				ze.setTime(f.lastModified());
				zos.putNextEntry(ze);
				
				// Directory entries carry only a header; the next putNextEntry or the final close
				// ends the current entry.
				if(f.isDirectory()){
					continue;
				}

				try {
					is = new FileInputStream(f);
					while ((readLen = is.read(buf)) != -1) {
						zos.write(buf, 0, readLen);
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignore) {
						}
					}
				}
			}
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
	public static void unzipFile(File sourceZipFile, File targetDir)
			throws ZipException, IOException {
		ZipFile zfile = null;
		OutputStream os = null;
		InputStream is = null;
		Enumeration<? extends ZipEntry> zList = null;

		if (!targetDir.exists()) {
			mkdirs(targetDir);
		}

		try {
			zfile = new ZipFile(sourceZipFile);
			zList = zfile.entries();
			byte[] buf = new byte[BUFFER];
			ZipEntry ze = null;
			int readLen = 0;
			// The trailing separator on both sides keeps a sibling such as /tmp/out2 from passing
			// as inside /tmp/out. An entry such as ../x fails the check and stops extraction with
			// a ZipException that names the entry.
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			while (zList.hasMoreElements()) {
				ze = zList.nextElement();
				File file = new File(targetDir, ze.getName());
				// reject entries that would be extracted outside the target directory
				if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath)) {
					throw new ZipException(ze.getName());
				}
				if (ze.isDirectory()) {
					mkdirs(file);
					continue;
				}
				// Parent directories are created for every file, since an archive may list files
				// without separate directory entries.
				mkdirs(file.getParentFile());
				try {
					os = new FileOutputStream(file);
					is = zfile.getInputStream(ze);
					while ((readLen = is.read(buf, 0, BUFFER)) != -1) {
						os.write(buf, 0, readLen);
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignore) {
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException ignore) {
						}
					}
				}
			}

		} finally {
			if (zfile != null) {
				try {
					zfile.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public static void mkdirs(File dir) throws IOException {
		// Does nothing for null or an existing path; a plain file already at that path also passes
		// without error.
		if ((dir != null) && !dir.exists() && !dir.mkdirs()) {
			throw new IOException(msgFormatter.getLogMessage("FILE_CANNOT_CREATE_DIR", new Object[]{getPath(dir)}));
		}
	}
	
	public static String getPath(File f) {
		String path = "";
		if (f != null) {
			// The absolute path is the fallback if canonicalization throws, and a null file yields
			// an empty string.
			path = f.getAbsolutePath(); // in case of IOException.
			try {
				path = f.getCanonicalPath();
			} catch (IOException ignore) {
			}
		}
		return path;
	}

	private static String getRelativeFileName(File dir, File realFile)
			throws IOException {
		String dirName = dir.getCanonicalPath();
		String realFileName = realFile.getCanonicalPath();
		// Assumes realFile lies under dir and skips the directory path plus its separator: dir
		// /a/b and file /a/b/c/d.txt give "c/d.txt". On Windows, backslashes become forward
		// slashes, since zip entry names use '/'.
		String entryPath = realFileName.substring(dirName.length()+1 );
		if ( File.separatorChar == '\\' ) {
			entryPath = entryPath.replace('\\', '/');
		}	
		return entryPath;
	}

	private static List<File> getSubFiles(File baseDir,
			boolean includeDirectories) {
		List<File> results = new ArrayList<File>();
		// A missing or non-directory base yields an empty list, so zipFile then writes an archive
		// with no entries.
		if (!baseDir.isDirectory()) {
			return results;
		}
		// Entries are listed in pre-order, with each directory before its contents.
		for (File f : baseDir.listFiles()) {
			if (includeDirectories || f.isFile()) {
				results.add(f);
			}
			if (f.isDirectory()) {
				results.addAll(getSubFiles(f, includeDirectories));
			}
		}
		return results;
	}
	
	/**
	 * Unlike copyFile, no parent directories are created, so a missing target parent makes
	 * FileOutputStream throw.
	 */
	public static void copy(File source, File target) throws IOException{
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		try {
			srcChannel = new FileInputStream(source).getChannel();
			dstChannel = new FileOutputStream(target).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		} finally {
			if (srcChannel != null) {
				try {
					srcChannel.close();
				} catch (IOException ignore) {
				}
			}
			if (dstChannel != null) {
				try {
					dstChannel.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	
	public static File downloadTempFile(String url, String user, String password) {
        final String METHOD= "downloadTempFile";
        ServiceConnection connection= null;
        File file= null;
        try {
        	AuthenticationScheme authentication= null;
            // Basic authentication is used only for a non-blank user, and a null password becomes
            // an empty one.
            if (user!=null && !user.trim().isEmpty()) {
            	if (password==null) {
            		password= "";
            	}
				authentication= BasicAuthenticationScheme.newIntance(user, password);
			}
            connection= new ServiceConnection(authentication);
            // the url may have space characters in the beginning and end
            if (url != null) {
            	url= url.trim();
            }
            // A file is saved only for HTTP status 200; any other status returns null without a
            // log message.
            if (200 == connection.requestService(url, Connection.Operation.GET)) {
            		// The temp file is created in java.io.tmpdir with prefix FileUpload and suffix
            		// tmp; the caller owns it and must delete it.
            		file= File.createTempFile("FileUpload", "tmp");
            		InputStream is= connection.getResultInputStream();
            		if (!createFileFromStream(file, is)) {
            			file.delete();
            			file= null;
            		}
            }
        }
        catch (Exception e) {
			try {
				if (file!=null) {
					file.delete();
				}
			}
			catch (Exception ex) {}
			file= null;
			logger.logp(Level.WARNING, CLASS_NAME, METHOD, "Failed to download the file from " + url, e);
        }
        finally {
            connection.close();
        }
        return file;
	}
}
