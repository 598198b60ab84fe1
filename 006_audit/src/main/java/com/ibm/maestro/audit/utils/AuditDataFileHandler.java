/*
 * Stores audit event records as files in a directory. createRecord writes a record's CSV text to a
 * file, getEventRecord reads the whole file back into an AuditEventRecord, listRecord recovers
 * event IDs from file names, and removeRecord deletes the file. The constructor passes the
 * KEY_TMPDIR setting to setTmpDir, which sets the flag the other methods check. Without a
 * directory, writes and deletes do nothing and getEventRecord returns null.
 */
package com.ibm.maestro.audit.utils;

import com.ibm.maestro.audit.event.AbstractEventRecord;
import com.ibm.maestro.audit.event.AuditEventRecord;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.ws.ffdc.FFDCFilter;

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

/**
 * Keeps each event record as a CSV file named EventData_<eventID>.tmp in tmpDir; reading, writing
 * and deleting happen only once setTmpDir has named the directory.
 */
public class AuditDataFileHandler extends AbstractDataHandler {

    private static final String CLASS_NAME = AuditDataFileHandler.class.getCanonicalName();

    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages");

    public static final String KEY_TMPDIR = "collector.filehandler.tmpdir";

    private static final String FILENAME_PREFIX = "EventData_";

    private static final String EXTENSION = ".tmp";

    /**
     * Set only when setTmpDir receives a non-blank directory and never reset, so a later blank
     * value keeps the earlier directory in use.
     */
    private boolean useTempFile = false;

    private String tmpDir = "";

    public AuditDataFileHandler(Map<?, ?> config) {
	super(config);
	// A null or blank value leaves file storage off.
	String tmpdir = (String) config.get(KEY_TMPDIR);
	setTmpDir(tmpdir);
    }

    @Override
    public void createRecord(String eventID, AbstractEventRecord aevt) throws AuditEventException {
	if (useTempFile) {
	    File file = new File(this.tmpDir + File.separator + FILENAME_PREFIX + eventID + EXTENSION);
	    // An existing file for the same ID is never overwritten, so a duplicate eventID fails
	    // instead of replacing the earlier record.
	    if (file.exists())
		throw new AuditEventException(AuditMessageConstants.getNLSMessage("TEMPORARY_FILE_ALREADY_EXISTS", new Object[] { eventID }));
	    try {
		file.createNewFile();
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		try {
		    // Encoded with the platform default charset, which getEventRecord also uses when
		    // decoding.
		    bos.write(aevt.serialize("csv", false).getBytes());
		    bos.flush();
		} finally {
		    bos.close();
		}
	    } catch (IOException e) {
		FFDCFilter.processException(e, "com.ibm.maestro.audit.utils.AuditDataFileHandler", "62", this, new Object[] { eventID, aevt });
		throw new AuditEventException(AuditMessageConstants.getNLSMessage("FAILED_TO_CREATE_TEMPORARY_FILE", new Object[] { eventID }), e);
	    }
	}
    }

    @Override
    public void removeRecord(String eventID) {
	if (useTempFile) {
	    File file = new File(this.tmpDir + File.separator + FILENAME_PREFIX + eventID + EXTENSION);
	    // A missing file is only logged at SEVERE, so callers see no error for an unknown ID.
	    if (file.exists())
		file.delete();
	    else if (_logger.isLoggable(Level.SEVERE)) {
		_logger.logp(Level.SEVERE, CLASS_NAME, "removeRecord", AuditMessageConstants.getNLSMessage("CANNOT_REMOVE_TEMPORARY_FILE", file.getAbsolutePath()));
	    }
	}
    }

    @SuppressWarnings("unused")
    @Override
    public void modifyRecord(String eventID, Map additionalData) {
	// here we don't modify record file but could be used to update the file progress
    }

    @Override
    public String[] listRecord() {
	ArrayList<String> al = new ArrayList<String>();
	File dir = new File(this.tmpDir);
	if (dir.isDirectory()) {
	    String[] files = dir.list();
	    for (int i = 0; i < files.length; i++) {
		// Subdirectories are skipped even when their names match the prefix and extension.
		if (new File(dir + File.separator + files[i]).isDirectory())
		    continue;
		if (files[i].startsWith(FILENAME_PREFIX) && files[i].endsWith(EXTENSION)) {
		    // For example, EventData_abc.tmp yields abc: the 10-character prefix is cut from the
		    // front and the 4-character extension from the end.
		    al.add(files[i].substring(FILENAME_PREFIX.length(), files[i].length() - EXTENSION.length()));
		}
	    }
	}
	return al.toArray(new String[0]);
    }

    @Override
    public AbstractEventRecord getEventRecord(String eventID) throws AuditEventException {
	if (useTempFile) {
	    File file = new File(this.tmpDir + File.separator + FILENAME_PREFIX + eventID + EXTENSION);
	    if (file.exists()) {
		try {
		    ByteArrayOutputStream stb = new ByteArrayOutputStream();
		    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		    try {
			byte[] temp = new byte[1024];
			int count;
			// read returns -1 at end of file, which ends the loop; the 1024-byte buffer only sets
			// the chunk size.
			while ((count = bis.read(temp)) >= 0) {
			    stb.write(temp, 0, count);
			}
		    } finally {
			bis.close();
		    }
		    return new AuditEventRecord(new String(stb.toByteArray()));
		} catch (Exception e) {
		    FFDCFilter.processException(e, "com.ibm.maestro.audit.utils.AuditDataFileHandler", "120", this, new Object[] { eventID });
		    throw new AuditEventException(AuditMessageConstants.getNLSMessage("FAILED_TO_READ_TEMPORARY_FILE", new Object[] { file.getAbsoluteFile() }), e);
		}
	    } else {
		// Unlike removeRecord, a missing file is an error here.
		throw new AuditEventException(AuditMessageConstants.getNLSMessage("TEMPORARY_FILE_NOT_FOUND", new Object[] { file.getAbsoluteFile() }));
	    }
	} else
	    return null;
    }

    public String getTmpDir() {
	return tmpDir;
    }

    public void setTmpDir(String tmpDir) {
	// Null or blank input is ignored, keeping the current directory and flag.
	if (tmpDir != null && !tmpDir.trim().equals("")) {
	    this.tmpDir = tmpDir;
	    // mkdirs also creates missing parent directories, and its result is not checked. If
	    // creation fails, the failure appears later as an IOException in createRecord.
	    new File(tmpDir).mkdirs();
	    useTempFile = true;
	}
    }

}
