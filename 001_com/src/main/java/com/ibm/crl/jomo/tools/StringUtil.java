package com.ibm.crl.jomo.tools;

import java.text.Collator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanException;

public abstract class StringUtil {

    /**
     * Replace the null string to "".
     *
     * @param source String
     * @return String
     */
    public static String replaceNull(String source) {
        return replaceNull(source, "");
    }

    /**
     * Replace the null string to defaultVal.
     *
     * @param source String
     * @param defaultVal String
     * @return String
     */
    public static String replaceNull(String source, String defaultVal) {
        // Blank strings count as empty, so "  " is replaced as well as null.
        return emptyString(source) ? defaultVal : source;
    }

    /**
     * the characters 0-9, A-Z (36 characters). like 'ABCD0123', 'ABXY6543' etc.
     */
    private final static char digits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z' };

    /**
     * Return true while the string is null or blank.
     *
     * @param source String
     * @return boolean
     */
    public static boolean emptyString(String source) {
        // trim only strips characters up to U+0020, so a string of other Unicode spaces is not
        // empty.
        return (source == null || source.trim().length() == 0) ? true : false;
    }

    /**
     * Sort the strings using the English collation rules.
     *
     * @param source String[]
     */
    public static void sort(String[] source) {
        // Collator order differs from String.compareTo, e.g. "apple" sorts before "Banana" here
        // but after it by code point. The array is sorted in place.
        final Collator cmp = Collator.getInstance(Locale.ENGLISH);
        Arrays.sort(source, cmp);
    }

    /**
     * Create a String with length, randomly comprised with the given length of
     * [A-Z] and [0-9] characters .
     *
     * @param length The length of String, must between 1-64.
     * @return String.
     */
    public static String random(final int length) {
        final int len = length;
        // Accepted lengths are 1 to 64 inclusive.
        if ((len < 1) || (len > 64)) {
            throw new IllegalArgumentException(
                    "Length excieed maxmum value[1~64] , given length: " + len);
        }
        final StringBuffer result = new StringBuffer(length);
        final int digitlen = digits.length;
        int j = 0;
        for (int i = 0; i < len; i++) {
            // The product is 0 to 996, reduced modulo 36 to an index, e.g. 500 % 36 = 32 gives
            // 'W'.
            j = Double.valueOf(Math.random() * 997).intValue() % digitlen;
            result.append(String.valueOf(digits[j]));
        }
        return result.toString();
    }

    /**
     * filter the tag element, <....>.
     *
     * @param source String
     * @return String
     */
    public static String filterTags(final String source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        // Blank input is returned unchanged, not trimmed.
        if ("".equals(source.trim())) {
            return source;
        }
        // A tag ends at the first '>' with no '<' before it, so "a<b<c>" becomes "a<b". A '<' that
        // is never closed is kept.
        final Pattern pattern = Pattern.compile("<[^<]*>|<\\/[^>]*>");
        final Matcher matcher = pattern.matcher(source);
        return matcher.replaceAll("");
    }

    /**
     * Contack the String[] to single String by separator.
     *
     * @param source String[]
     * @param separator separator, default is "".
     * @return String
     */
    public static String contact(String[] source, String separator) {
        // Needs at least one element. The last element is appended without a trailing separator.
        final int length = source.length - 1;
        if (separator == null) {
            separator = "";
        }
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++) {
            result.append(source[i]).append(separator);
        }
        result.append(source[length]);

        return result.toString();
    }

    /**
     * Contack the String List to single String by separator.
     *
     * @param source List<String>
     * @param separator separator, default is "".
     * @return String
     */
    public static String contack(List<String> source, String separator) {
        // Unlike the array version, a null or empty list yields null rather than a string.
        if (source == null || source.size() < 1) {
            return null;
        }

        if (separator == null) {
            separator = "";
        }

        final StringBuffer result = new StringBuffer();
        final Iterator it = source.iterator();
        while (it.hasNext()) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Check if a String contains another String.
     * 
     * @param source
     *            String
     * @param containedStr
     *            String
     * @return boolean
     */
    public static boolean contains(String source, String containedStr) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        // A blank search string never matches, although indexOf("") would report index 0.
        if (emptyString(containedStr)) {
            return false;
        }
        final int i = source.indexOf(containedStr);
        if (i == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if a String contains another String, ignoring case.
     * 
     * @param source
     *            String
     * @param containedStr
     *            String
     * @return boolean
     */
    public static boolean containsIgnoreCase(String source, String containedStr) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        if (emptyString(containedStr)) {
            return false;
        }
        // Both sides are lowercased with the default locale before searching.
        final int i = source.toLowerCase().indexOf(containedStr.toLowerCase());
        if (i == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if a String array contains a String.
     * 
     * @param source
     *            String[]
     * @param containedStr
     *            String
     * @return index of the containedStr, if not exists then return -1.
     */
    public static int contains(String[] source, String containedStr) {
        // A null search value is never found, even if the array holds null.
        if (containedStr == null) {
            return -1;
        }
        for (int i = 0; i < source.length; i++) {
            // Calling equals on the search value means null elements are skipped rather than
            // throwing.
            if (containedStr.equals(source[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check if a String array contains a String, ignoring case.
     * 
     * @param source
     *            String[]
     * @param containedStr
     *            String
     * @return index of the containedStr, if not exists then return -1.
     */
    public static int containsIgnoreCase(String[] source, String containedStr) {
        if (containedStr == null) {
            return -1;
        }
        for (int i = 0; i < source.length; i++) {
            if (containedStr.equalsIgnoreCase(source[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check if the given string is a number. if the given string only contains
     * [0-9], true is returned.
     * 
     * @param source
     *            String
     * @return true when the string is a number. otherwise false.
     */
    public static boolean isNumber(String source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        // Only ASCII digits pass, so "-1", "1.5" and "12 " all give false.
        if ("".equals(source.trim())) {
            return false;
        }
        final char[] temp = source.toCharArray();
        for (char c : temp) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Print the exception and its stack.
     * 
     * @param e
     *            Exception
     */
    public static void printException(Exception e) {
        e.printStackTrace();
        if (e instanceof MBeanException) {
            boolean hasEmbeddedExceptions = true;
            Exception embeddedExc = e;
            while (hasEmbeddedExceptions) {
                // Follows the chain of MBeanException targets and stops at the first target that
                // is not an MBeanException.
                embeddedExc = ((MBeanException) embeddedExc)
                        .getTargetException();
                embeddedExc.printStackTrace();
                if (!(embeddedExc instanceof MBeanException))
                    hasEmbeddedExceptions = false;
            }
        }
    }

    public static String escapeXmlCharacter(String source) {

        // Blank input returns "", so "  " does not come back as spaces.
        if (emptyString(source)) {
            return "";
        }

        char[] csource = source.toCharArray();
        StringBuilder builder = new StringBuilder();

        // Each character is escaped on its own, so an existing "&amp;" becomes "&amp;amp;".
        for (int i = 0; i < csource.length; i++) {
            switch (csource[i]) {
            case '"':
                builder.append("&quot;");
                break;

            case '&':
                builder.append("&amp;");
                break;

            case '\'':
                builder.append("&apos;");
                break;

            case '<':
                builder.append("&lt;");
                break;

            case '>':
                builder.append("&gt;");
                break;

            default:
                builder.append(csource[i]);
            }
        }

        return builder.toString();
    }
}
