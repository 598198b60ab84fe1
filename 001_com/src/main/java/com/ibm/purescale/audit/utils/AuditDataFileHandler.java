/*
 * Stores each audit event as a CSV text file in a configured temporary directory, with the file
 * name built from a fixed prefix, the event ID and a fixed extension. createRecord writes a file,
 * getEventRecord reads it back into an AuditEventRecord, removeRecord deletes it, and listRecord
 * gets the event IDs back from the file names. The directory comes from the properties given to
 * the constructor. modifyRecord does nothing.
 */
package com.ibm.purescale.audit.utils;

import com.ibm.purescale.audit.event.AbstractEventRecord;
import com.ibm.purescale.audit.event.AuditEventRecord;
import com.ibm.purescale.audit.exception.AuditEventException;
import com.ibm.purescale.audit.i18n.AuditMessageConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditDataFileHandler extends AbstractDataHandler {
	
	private final static String CLASS_NAME = AuditDataFileHandler.class.getCanonicalName();
	private final static Logger _logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.audit.i18n.auditmessages");

	public static final String KEY_TMPDIR = "collector.filehandler.tmpdir";
	private static final String FILENAME_PREFIX_LEGACY = "EventData_";
	private static final String EXTENSION = ".tmp";
	
	/**
	 * createRecord, removeRecord and getEventRecord do nothing until setTmpDir names a directory,
	 * but listRecord scans tmpDir either way.
	 */
	private boolean useTempFile = false;
	private String tmpDir = "";
	
	/**
	 * A missing or blank KEY_TMPDIR value is ignored by setTmpDir, so file handling stays off.
	 */
	public AuditDataFileHandler(Map<?, ?> properties) {
		super(properties);
		setTmpDir((String) properties.get(KEY_TMPDIR));
	}

	@Override
	public void createRecord(String eventID, AbstractEventRecord event) throws AuditEventException  {
		if (useTempFile) {
			// For example, eventID "42" with tmpDir "/t" on Unix gives "/t/EventData_42.tmp";
			// removeRecord and getEventRecord build the same path.
			File file = new File(tmpDir + File.separator + FILENAME_PREFIX_LEGACY + eventID + EXTENSION);
			// Refusing an existing file keeps a record already stored under this ID from being
			// overwritten.
			if (file.exists())
				throw new AuditEventException(AuditMessageConstants.getNLSMessage(
								"TEMPORARY_FILE_ALREADY_EXISTS",
								new Object[] { eventID }));
			try {
				file.createNewFile();
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(file));
				try {
					// getBytes uses the platform default charset, which new String in
					// getEventRecord also uses to decode.
					bos.write(event.serialize("csv", false)
							.getBytes());
					bos.flush();
				} finally {
					bos.close();
				}
			} catch (IOException e) {
				throw new AuditEventException(AuditMessageConstants.getNLSMessage(
								"FAILED_TO_CREATE_TEMPORARY_FILE",
								new Object[] { eventID }),e);
			}
		}
	}

	@Override
	public void removeRecord(String eventID)  {
		if (useTempFile) {
			final String METHOD = "removeRecord";
			File file = new File(tmpDir + File.separator + FILENAME_PREFIX_LEGACY + eventID + EXTENSION);
			// A missing file is only logged at SEVERE; the caller gets no exception.
			if (file.exists())
				file.delete();
			else
				if (_logger.isLoggable(Level.SEVERE))
					_logger.logp(Level.SEVERE, CLASS_NAME, METHOD, AuditMessageConstants.getNLSMessage(
									"CANNOT_REMOVE_TEMPORARY_FILE",file.getAbsolutePath()));
		}
	}

	@Override
	public void modifyRecord(String eventID, Map audit) { }

	@Override
	public String[] listRecord() {
		ArrayList<String> al = new ArrayList<String>();
		File dir = new File(tmpDir);
		
		if (dir.isDirectory()) {
			String[] files = dir.list();
			for (int i = 0; i < files.length ; i++) {
				// Keeps only plain files with both the prefix and the extension. For
				// "EventData_42.tmp" (length 16), substring(10, 12) gives "42".
				if (!(new File (dir+File.separator + files[i]).isDirectory() )&& 
						files[i].startsWith(FILENAME_PREFIX_LEGACY)
						&& files[i].endsWith(EXTENSION)) { 
					al.add(files[i].substring(FILENAME_PREFIX_LEGACY.length(),files[i].length()-EXTENSION.length()));
				}
			}
		}
		
		return al.toArray(new String[0]);
	}
	
	// reads the temporary file of the event back into an event record
	@Override
	public AbstractEventRecord getEventRecord(String eventID) throws AuditEventException  {
		if (useTempFile) {
			File file = new File(tmpDir + File.separator + FILENAME_PREFIX_LEGACY + eventID + EXTENSION);
		
			if (file.exists()) {
				try {
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					try {
						byte[] temp = new byte[1024];
						int count;
						// read returns -1 at end of file, so each 1024-byte chunk is copied until
						// then.
						while ((count = bis.read(temp)) >= 0)
							content.write(temp, 0, count);
					} finally {
						bis.close();
					}
					return new AuditEventRecord(new String(content.toByteArray()));
				} catch (Exception e) {
					throw new AuditEventException(AuditMessageConstants.getNLSMessage(
									"FAILED_TO_READ_TEMPORARY_FILE",
									new Object[] { file.getAbsoluteFile() }), e);
				}
			} else 
				throw new AuditEventException(AuditMessageConstants.getNLSMessage(
								"TEMPORARY_FILE_NOT_FOUND",
								new Object[] { file.getAbsoluteFile() }));
		}
		// Reached only when no directory has been set.
		return null;
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public void setTmpDir(String tmpDir) {
		// A later call with null or blank text keeps the previous directory and leaves handling
		// on.
		if (tmpDir != null && !tmpDir.trim().equals("")) {
			this.tmpDir = tmpDir;
			new File(tmpDir).mkdirs();
			useTempFile = true;
		}
	}
}
