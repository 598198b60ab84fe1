/*
 * Converts between user or group names and the ids a UserService assigns, in both directions.
 * getIDs maps names to ids, treating "SuperAdmin" and names prefixed "_group_:" as groups, with
 * the prefix removed before lookup. getNames maps ids back, treating ids that start with "g-" as
 * groups and adding the "_group_:" prefix again. Entries whose lookup throws UserServiceException
 * are logged and dropped, so an output list can be shorter than its input and positions need not
 * line up.
 */
package com.ibm.purescale.security.internal;

import com.ibm.purescale.security.UserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("restriction")
public class UserServiceHelper {
    private static final String CLASS_NAME = UserServiceHelper.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.purescale.security.i18n.securitymessages");

    /**
     * Supplied once by the constructor; every conversion calls it.
     */
    private UserService userService;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceHelper(UserService userSvc) {
        this.userService = userSvc;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @FFDCIgnore(UserServiceException.class)
    public List<String> getIDs(List<String> names)
    {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "getIDs", "original names: " + names);
        List<String> ids = new ArrayList<String>();
        // Output order follows input order, minus any names skipped after a failed lookup.
        for (String name : names) {
            // Group-prefixed names and SuperAdmin resolve to group ids; all others to user ids
            if (name.startsWith("_group_:") || name.equals("SuperAdmin")) {
                if (name.startsWith("_group_:")) {
                    // Example: "_group_:admins" is looked up as "admins", while "SuperAdmin" is
                    // passed as it is.
                    name = name.substring("_group_:".length());
                }
                ids.add(userService.getGroupID(name));
            } else {
                try {
                    // A failed user lookup drops that name instead of failing the whole list.
                    ids.add(userService.getUniqueID(name));
                } catch (UserServiceException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "getIDs", "Exception caught during userid conversion. name="+name, e);
                }
            }
        }
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "getIDs", "converted ids" + ids);
        return ids;
    }



    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getNames(List<String> ids)
    {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "getNames", "original ids: " + ids);
        List<String> names = new ArrayList<String>();
        for (String id : ids) {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASS_NAME, "getNames", "id "+id);
            // Ids starting with "g-" are taken as groups; every other id is looked up as a user.
            if (id.startsWith("g-")) {
                try {
                    String groupName = userService.getGroupName(id);
                    // A null group name is skipped, so that id yields no entry.
                    if (groupName != null) {
                        // The prefix is added only when missing and never to SuperAdmin, so
                        // "admins" becomes "_group_:admins", the form getIDs accepts.
                        String actualGroupName = (
                                groupName.startsWith("_group_:") || 
                                groupName.equals("SuperAdmin") 
                                ? groupName : "_group_:".concat(groupName) );
                        names.add(actualGroupName);
                        if (logger.isLoggable(Level.FINEST))
                            logger.logp(Level.FINEST, CLASS_NAME, "getNames", "Group name added: " + actualGroupName);
                    }
                } catch (UserServiceException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "getNames", "Exception caught during group conversion. id="+id, e);
                }
            } else  {
                try {
                    String userid = userService.getUserID(id);
                    // The user id is added as returned, with no null check.
                    names.add(userid);
                    if (logger.isLoggable(Level.FINEST))
                        logger.logp(Level.FINEST, CLASS_NAME, "getNames", "User ID added: " + userid);
                } catch (UserServiceException e) {
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "getNames", "Exception caught during userid conversion. id="+id, e);
                }
            }
        }
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "getNames", "converted names: " + names);
        return names;
    }

}
