/*
 * Parses a version string into a list of numeric components and orders versions component by
 * component. The string is split at every dot, underscore or hyphen, and each piece becomes a
 * Long. Parsing stops at the first piece that is not a number and keeps the components before it.
 * compareTo treats missing trailing components as zero.
 */
package com.ibm.maestro.common.utils;

import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>
{
    /**
     * Any of the three characters separates components, so "1.2_3-4" gives [1, 2, 3, 4].
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[\\._\\-]");

    private ArrayList<Long> version = new ArrayList<Long>();
    
    public Version(String ver)
    {
        String[] strings = VERSION_PATTERN.split(ver);

        for(int i = 0; i < strings.length; i++)
        {
            try {
				version.add(Long.valueOf(strings[i]));
			} catch (NumberFormatException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.utils.Version", "29", this, new Object[] {ver});
				// Only the components before the failing piece are kept: "2.1.beta.4" gives [2,
				// 1], and "1..2" gives [1] because the empty piece fails.
				break;
			}
        }
    }

    public int compareTo(Version other)
    {
        // The shared prefix is compared numerically, not as text. For 1.10 against 1.9, 10 > 9, so
        // the result is positive.
        int minLength = Math.min(version.size(),other.version.size());

        for(int i = 0; i < minLength; i++)
        {
            int c = version.get(i).compareTo(other.version.get(i));
            
            if(c != 0)
            {
                return c;
            }
        }
        
        Long ZERO = Long.valueOf(0);

        // Extra components on this side are compared against zero. For 1.0.2 against 1.0, the
        // third component 2 makes the result positive.
        if(version.size() > minLength)
        {
            for(int i = minLength; i < version.size(); i++)
            {
                int c = version.get(i).compareTo(ZERO);

                if(c != 0)
                {
                    return c;
                }
            }

            // the extra components are all zero, 1.0.0 vs 1.0
            return 0;
        }
        else if(other.version.size() > minLength)
        {
            for(int i = minLength; i < other.version.size(); i++)
            {
                // The operands are reversed so that a nonzero extra component on the other side
                // makes this version the smaller one; 1.0 against 1.0.3 is negative.
                int c = ZERO.compareTo(other.version.get(i));

                if(c != 0)
                {
                    return c;
                }
            }

            // the other version's extra components are all zero, 1.0 vs 1.0.0
            return 0;
        }

        // exactly the same version.
        return 0;
    }
    
    public String toString()
    {
        // Prints the parsed list, for example "[1, 2, 3]", not the original string.
        return version.toString();
    }
}
