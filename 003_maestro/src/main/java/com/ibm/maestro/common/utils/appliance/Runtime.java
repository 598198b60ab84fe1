package com.ibm.maestro.common.utils.appliance;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class that can be used to check the current runtime (Appliance or IPAS).
 *
 * We are checking for a specific file to determine the current runtime.
 */
public class Runtime {
    
    
    private static final String CLASS_NAME = Runtime.class.getName();
    private static Logger log = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
    
    // Strings for checking file existance.
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String WCA_FIRMWARE_FILE = FILE_SEPARATOR + "firmware.xml";
    /**
     * With "/" as the separator this becomes "/drouter/local/ipas.xml", a path rooted at the
     * filesystem root rather than at the working directory.
     */
    private static final String IPAS_FILE = FILE_SEPARATOR + "drouter" + FILE_SEPARATOR + "local" + FILE_SEPARATOR
                                            + "ipas.xml";

    // File objects used for checking file existance
    private File firmwareFile;
    private File ipasFile;
    static final long serialVersionUID = 5604051207006628901L;

    /**
     * Initialize the class by locating the File objects for the two necessary files.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Runtime() {
        
        this.setFirmwareFile(new File(WCA_FIRMWARE_FILE));
        this.setIpasFile(new File(IPAS_FILE));

    }

    /**
     * Sets the firmware file.
     *
     * @param firmwareFile
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void setFirmwareFile(File firmwareFile) {
        // A null argument falls back to the default path, so firmwareFile is never null and
        // onAppliance cannot fail with NullPointerException.
        this.firmwareFile = firmwareFile != null ? firmwareFile : new File(WCA_FIRMWARE_FILE);
    }

    /**
     * Sets the ipas file.
     * @param ipasFile
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void setIpasFile(File ipasFile) {
        // Same fallback as setFirmwareFile, so ipasFile is never null and onIpas cannot fail with
        // NullPointerException.
        this.ipasFile = ipasFile != null ? ipasFile : new File(IPAS_FILE);
    }

    /**
     * Check if this is being run on the appliance and return the result.
     *
     * @return True if this is running on the appliance. 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean onAppliance() {

        if (log.isLoggable(Level.FINER)) {
            log.entering(CLASS_NAME, "onAppliance");
        }

        // This reads the filesystem on every call and nothing is cached, so a file created or
        // removed later changes the answer. A missing file gives false.
        boolean result = this.firmwareFile.exists();

        // The guard avoids boxing the result and building the log record when FINER is off.
        if (log.isLoggable(Level.FINER)) {
            log.exiting(CLASS_NAME, "onAppliance", Boolean.valueOf(result));
        }

        return result;
    }

    /**
     * Check if this is being run in IPAS and return the result.
     *
     * @return True if this is running in IPAS 
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean onIpas() {

        if (log.isLoggable(Level.FINER)) {
            log.entering(CLASS_NAME, "onIpas");
        }

        boolean result = this.ipasFile.exists();

        if (log.isLoggable(Level.FINER)) {
            log.exiting(CLASS_NAME, "onIpas", Boolean.valueOf(result));
        }

        return result;
    }
}
