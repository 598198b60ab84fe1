package com.ibm.maestro.agent.resources;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to represent the filtering that can be applied to
 * a file pattern specified to the {@link SimpleLog SimpleLog} GET 
 * method in order to narrow down the scope of the logs being searched.
 * Filtering is driven by a 'filter' string. The syntax of
 * that string is a comma-separated list of tokens, each taking one
 * of the four forms:
 *   vm:vmName, role:roleName, dir:dirName, or file:pattern.
 * A token without a colon, or ending in a colon, is taken as the file pattern.
 * Only one instance of each of the four tags 'vm', 'role', 'dir' and
 * 'file' is allowed. If there are multiple instances of tags of one
 * of those four types, the first one is used.
 * <p>
 * It is perfectly valid to specify a <i>dir</i> tag and/or a <i>role</i> tag
 * without specifying a <i>file</i> tag. Any element that is not specified
 * is left as an empty string.
 *
 */
public class FilterSet
{
    /*
     * General tracing declarations
     */
    private static final String CLASSNAME = FilterSet.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASSNAME, "com.ibm.maestro.agent.i18n.agentmessages");
        
    private final String vmFilter;
    private final String roleFilter;
    private final String dirFilter;
    private final String fileFilter;
    
    static final long serialVersionUID = -8309012562179199456L;
    
    /**
     * The constructor takes the textual filter string and parses it out into
     * its constituent components.
     */
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    FilterSet(String filter)
    {
        if (log.isLoggable(Level.FINER)) {
            log.entering(
                    CLASSNAME,
                    "FilterSet", 
                    filter);
        }

        // Null means "not seen yet". It is what lets the first occurrence of each tag win and
        // later ones be ignored.
        String vf = null, rf = null, df = null, ff = null;
        // A null or blank filter skips parsing, so all four filters end up as empty strings.
        if (filter != null && !"".equals(filter.trim())) {
            if (log.isLoggable(Level.FINER))
                log.logp(Level.FINER, CLASSNAME, "FilterSet", "Filter string is \"" + filter + '"');
                
            // StringTokenizer drops empty pieces, so ",,", a leading comma or a trailing comma
            // adds no token.
            StringTokenizer st = new StringTokenizer(filter, ","); // split into comma-separated components
            while (st.hasMoreTokens())
            {
                String nextToken = st.nextToken().trim();
                if (log.isLoggable(Level.FINEST))
                {
                    log.logp(
                            Level.FINEST,
                            CLASSNAME,
                            "FilterSet", 
                            "comma-separated token is \"" + nextToken + '"');
                }
                
                // A token with no colon, or whose only colon is last (e.g. "vm:"), is used whole
                // as the file pattern. The first such pattern, or the first file: tag, fills the
                // file slot. Later ones are logged and ignored.
                if (nextToken.indexOf(":") == -1 || nextToken.indexOf(":") + 1 == nextToken.length()) {
                    if (ff == null) {
                        ff = nextToken;
                        continue;
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        log.logp(
                                Level.FINE,
                                CLASSNAME,
                                "FilterSet", 
                                "'file' pattern has already been seen, additional occurrence ignored.");
                    }
                    continue;
                }
                
                // Runs of colons collapse, so "vm::a" yields vm "a". In "vm:a:b", "a" is taken as
                // the vm value and "b" is then read as an unrecognized qualifier.
                StringTokenizer ft = new StringTokenizer(nextToken, ":"); // split into colon-separated items
                
                while (ft.hasMoreTokens()) {
                    String nT2 = ft.nextToken().trim();
                    
                    if (log.isLoggable(Level.FINEST))
                    {
                        log.logp(
                                Level.FINEST,
                                CLASSNAME,
                                "FilterSet", 
                                "colon-separated token is \"" + nT2 + '"');
                    }
    
                    if ("vm".equals(nT2)) {
                        if (vf == null) {
                            // The value is the colon-separated item that follows the tag, trimmed,
                            // so "vm: web1 " gives "web1".
                            vf = ft.hasMoreTokens() ? ft.nextToken().trim() : "";
                            continue;
                        }
                        if (log.isLoggable(Level.FINE))
                        {
                            log.logp(
                                    Level.FINE,
                                    CLASSNAME,
                                    "FilterSet", 
                                    "'vm' tag has already been seen, additional occurrence ignored.");
                        }
                        continue;
                    }
    
                    if ("role".equals(nT2)) {
                        if (rf == null) {
                            rf = ft.hasMoreTokens() ? ft.nextToken().trim() : "";
                            continue;
                        }
                        if (log.isLoggable(Level.FINE))
                        {
                            log.logp(
                                    Level.FINE,
                                    CLASSNAME,
                                    "FilterSet", 
                                    "'role' tag has already been seen, additional occurrence ignored.");
                        }
                        continue;
                    }
    
                    if ("file".equals(nT2)) {
                        if (ff == null) {
                            ff = ft.hasMoreTokens() ? ft.nextToken().trim() : "";
                            continue;
                        }
                        if (log.isLoggable(Level.FINE))
                        {
                            log.logp(
                                    Level.FINE,
                                    CLASSNAME,
                                    "FilterSet", 
                                    "'file' tag has already been seen, additional occurrence ignored.");
                        }
                        continue;
                    }
    
                    if ("dir".equals(nT2)) {
                        if (df == null) {
                            df = ft.hasMoreTokens() ? ft.nextToken().trim() : "";
                            continue;
                        }
                        if (log.isLoggable(Level.FINE))
                        {
                            log.logp(
                                    Level.FINE,
                                    CLASSNAME,
                                    "FilterSet", 
                                    "'dir' tag has already been seen, additional occurrence ignored.");
                        }
                        continue;
                    }
    
                    // Any item not named vm, role, file or dir is skipped, and parsing goes on
                    // with the next item.
                    if (log.isLoggable(Level.FINE))
                    {
                        log.logp(
                                Level.FINE,
                                CLASSNAME,
                                "FilterSet", 
                                "Unrecognized qualifier \"" + nT2 + "\" ignored.");
                    }
                }
            }
        }
        // Callers never see null. An unspecified element is the empty string, which is the rule
        // the accessors and toString rely on.
        vmFilter 	= vf == null ? "" : vf;
        roleFilter 	= rf == null ? "" : rf;
        dirFilter 	= df == null ? "" : df;
        fileFilter 	= ff == null ? "" : ff;
        
        if (log.isLoggable(Level.FINER))
            log.logp(Level.FINER, CLASSNAME, "FilterSet", "vmFilter = "+vmFilter+", roleFilter = "+roleFilter+", fileFilter = "+fileFilter);
        log.exiting(CLASSNAME, "FilterSet");
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    String vmFilter() {
        return vmFilter;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    String roleFilter() {
        return roleFilter;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    String dirFilter() {
        return dirFilter;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    String fileFilter() {
        return fileFilter;
    }
    
    /**
     * Only non-empty filters are listed, and the separator goes between them only. For example,
     * vm:a,file:*.log gives "FilterSet[vm:a, file:*.log]", and an empty filter gives
     * "FilterSet[]".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("FilterSet[");
        String sep = "";
        if (vmFilter.length() > 0) {
            buf.append("vm:").append(vmFilter);
            sep = ", ";
        }
        if (roleFilter.length() > 0) {
            buf.append(sep).append("role:").append(roleFilter);
            sep = ", ";
        }
        if (dirFilter.length() > 0) {
            buf.append(sep).append("dir:").append(dirFilter);
            sep = ", ";
        }
        if (fileFilter.length() > 0) {
            buf.append(sep).append("file:").append(fileFilter);
            sep = ", ";
        }
        return buf.append(']').toString();
    }
}
