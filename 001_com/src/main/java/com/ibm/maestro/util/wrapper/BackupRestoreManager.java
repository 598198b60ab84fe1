package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.InletClientException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides operations to interact with the persistent store to perform the backup and restore actions.
 * 
 */
public class BackupRestoreManager {
    /* Constants used in the wrapper for defining the payload for the REST POST operation. */
    private static final String JSON_MEDIA_TYPE = "application/json";

    /* Fields to support common logging functionality for this class. */
    private static final String CLASS_NAME = BackupRestoreManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

    /* Retrieves information about an in-progress backup operation. */
    public static String getBackupStatus() {
        // Status is read with a GET on the same URL that initiateBackup posts to.
        return StorehouseManager.get(ConfigUtils.C2F_URL);
    }

    /* Retrieves information about an in-progress restore operation. */
    public static String getRestoreStatus() {
        return StorehouseManager.get(ConfigUtils.F2C_URL);
    }

    /**
     * For initiating a backup.
     * 
     * @param backupDirectory The directory into which to write the backup.
     * @param additionalPaths Any additional paths to control the files that will be backed up.
     * @param runMode The run mode passed on to the backup operation.
     * @param startTimeStamp The start time stamp passed on to the backup operation.
     * @throws IOException If the canonical path of the backup directory cannot be resolved.
     */
    public static void initiateBackup(File backupDirectory, String additionalPaths, String runMode,
            Long startTimeStamp) throws IOException {
        // A backup sends a start timestamp but never incremental roots.
        Map<String, Object> jsonInput = createJSONMap(backupDirectory, additionalPaths, runMode, startTimeStamp, null);

        // A rejected POST becomes an unchecked InletClientException.
        if (!StorehouseManager.post(ConfigUtils.C2F_URL, jsonInput, JSON_MEDIA_TYPE)) {
            throw new InletClientException(msgFormatter.getMessage("Backup.initiation.failed"));
        }
    }

    /**
     * For initiating a restore from a file system backup.
     * 
     * The source acts as a parent directory; restore chooses the highest numbered backup directory as the base set of
     * files to restore. All other backup directories are passed on as incremental roots.
     * 
     * @param sourceDirectory The directory from which to source the backup files to restore from.
     * @param additionalPaths Any additional paths to control the files that will be restored.
     * @param runMode The run mode passed on to the restore operation.
     * @throws IOException If the canonical path of a backup directory cannot be resolved.
     */
    public static void initiateRestore(File sourceDirectory, String additionalPaths, String runMode)
            throws IOException {
        // Sort the backup directories in ascending numeric order
        String[] backups = sourceDirectory.list();
        // sourceDirectory must be an existing directory with at least one entry. list() returns
        // null for a non-directory, which makes the sort throw NullPointerException, and an empty
        // array fails when the last entry is read. The sort is numeric, so "10", "2", "9" order as
        // 2, 9, 10. A lexical sort would put "10" first.
        Arrays.sort(backups, new Comparator<String>() {
            public int compare(String o1, String o2) {
                try {
                    Integer a = new Integer(o1);
                    Integer b = new Integer(o2);
                    if (a < b) {
                        return -1;
                    }

                    if (a > b) {
                        return 1;
                    }
                } catch (NumberFormatException e) {
                    // Names that do not parse as an int, including numbers beyond int range,
                    // sort before all numeric names and lexically among themselves.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "initiateRestore",
                                "Encountered a directory in a non-numeric format.", e);
                    }
                    boolean n1 = isNumeric(o1);
                    boolean n2 = isNumeric(o2);
                    if (n1 != n2) {
                        return n1 ? 1 : -1;
                    }
                    return o1.compareTo(o2);
                }

                return 0;
            }
        });

        // The last entry in the list is the last fullBackup in restore usecase.
        File fullBackup = new File(sourceDirectory, backups[backups.length - 1]);

        // Consolidate incremental backup directories from sequence before the full backup
        List<String> backupList = null;
        // With only one backup directory, fsIncRoots is left out of the payload. For example, with
        // 2, 9, 10, the full backup is 10 and the canonical paths of 2 and 9 are sent as
        // incremental roots.
        if (backups.length > 1) {
            backupList = new ArrayList<String>();
            for (int i = 0; i < backups.length - 1; i++) {
                backupList.add(new File(sourceDirectory, backups[i]).getCanonicalPath());
            }
        }

        Map<String, Object> jsonInput = createJSONMap(fullBackup, additionalPaths, runMode, null, backupList);

        if (!StorehouseManager.post(ConfigUtils.F2C_URL, jsonInput, JSON_MEDIA_TYPE)) {
            throw new InletClientException(msgFormatter.getMessage("Backup.initiation.failed"));
        }
    }

    /* Returns true if the name parses as an int. */
    private static boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /*
     * Creates a JSON object which will be used as the payload when communicating with the backup/restore APIs.
     */
    private static Map<String, Object> createJSONMap(File dir, String additionalPaths, String runMode,
            Long startTimeStamp, List<String> incremental) throws IOException {
        String METHOD = "createJSONMap";

        Map<String, Object> data = new HashMap<String, Object>();
        String path = dir.getCanonicalPath().replaceAll("\\/", "\\/");
        // The backend receives the canonical path, so symbolic links and "." or ".." segments are
        // already resolved.
        data.put("fsImplRoot", path);
        // Optional values are omitted from the payload when null, rather than sent as null.
        if (additionalPaths != null) {
            data.put("additionalPaths", additionalPaths);
        }
        if (runMode != null) {
            data.put("runMode", runMode);
        }
        if (startTimeStamp != null) {
            // The timestamp goes into the JSON as a string, not a number.
            data.put("startTimeStamp", startTimeStamp.toString());
        }
        if (incremental != null) {
            data.put("fsIncRoots", incremental);
        }

        // The check skips building data.toString() when FINER logging is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, METHOD, data.toString());
        }

        return data;
    }
}
