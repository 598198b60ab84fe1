/*
 * Holds an interval of Version values whose two ends are separately inclusive or exclusive, and
 * parses it from interval notation such as "[1.0, 2.0)". inRange compares the candidate with both
 * bounds through Version.compareTo, choosing >= or > and <= or < from the two flags. parse also
 * accepts "*" for the whole range and "*" for either bound, using zero for the floor and
 * Long.MAX_VALUE for the ceiling.
 */
package com.ibm.maestro.common.utils;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionRange
{
    private final static String CLASS_NAME = VersionRange.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.common.i18n.commonmessages");

    private final Version floor;
    private final boolean inclusiveFloor;
    private final Version ceiling;
    private final boolean inclusiveCeiling;
    
    /**
     * Group 1 is the opening bracket, groups 2 and 3 are the floor and ceiling text on either side
     * of the comma, and group 4 is the closing bracket.
     */
    private static final Pattern RANGE_PATTERN =
        Pattern.compile("([\\(\\[])\\s*(.*)\\s*,\\s*(.*)\\s*([\\)\\]])");
    
    public VersionRange(Version floor, boolean inclusiveFloor, Version ceiling, boolean inclusiveCeiling)
    {
        this.floor = floor;
        this.inclusiveFloor = inclusiveFloor;
        this.ceiling = ceiling;
        this.inclusiveCeiling = inclusiveCeiling;
    }

    public boolean inRange(Version version)
    {
        // Example with "[1.0, 2.0)" and version 2.0: the ceiling is exclusive, and
        // compareTo(ceiling) is 0, which is not < 0, so the result is false.
        if(inclusiveFloor && inclusiveCeiling)
        {
            return ((version.compareTo(floor) >= 0) && (version.compareTo(ceiling) <= 0));
        }
        else if(inclusiveCeiling)
        {
            return ((version.compareTo(floor) > 0) && (version.compareTo(ceiling) <= 0));
        }
        else if(inclusiveFloor)
        {
            return ((version.compareTo(floor) >= 0) && (version.compareTo(ceiling) < 0));
        }

        // non-inclusive floor and ceiling.
        return ((version.compareTo(floor) > 0) && (version.compareTo(ceiling) < 0));
    }

    public String toString()
    {
        return (inclusiveFloor ? "[" : "(") + floor + " , " + ceiling + (inclusiveCeiling ? "]" : ")");
    }
    
    public static VersionRange parse(String range)
    {
        // handle the * case first - which means everything is in the range.
        if("*".equals(range.trim()))
        {
            // The range is [0, Long.MAX_VALUE), so a version equal to Long.MAX_VALUE itself falls
            // outside it.
            return new VersionRange(new Version("0"), true, new Version(String.valueOf(Long.MAX_VALUE)), false); 
        }

        Matcher matches = RANGE_PATTERN.matcher(range);

        if(matches.matches())
        {
            // The bounds are trimmed because the greedy groups can keep spaces before the comma or
            // bracket. A bare * becomes 0 or Long.MAX_VALUE, so "(*, 3]" covers versions above 0
            // up to and including 3.
            String floor = "*".equals(matches.group(2).trim())?"0":matches.group(2).trim();
            String ceiling = "*".equals(matches.group(3).trim())?String.valueOf(Long.MAX_VALUE):matches.group(3).trim();
            
            // A "[" or "]" makes that end inclusive; any other matched bracket makes it exclusive.
            return new VersionRange(new Version(floor), matches.group(1).equals("["), new Version(ceiling), matches.group(4).equals("]"));
        }
        else
        {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "parse", "Generating exception: " +
                        "Invalid range string provided: " + range);
            }
            throw new IllegalArgumentException("Invalid version range: " + range);
        }
    }
}
