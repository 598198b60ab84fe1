package com.ibm.maestro.monitor.leader.historical;

import java.util.ArrayList;
import java.util.List;

/**
 * LogRecord represents a partial JSON formattable record which is written to
 * disk periodically as part of our performance history capabilities
 */
public class LogRecord {

    public final static String FIELD_TYPE_STRING = "S";
    public final static String FIELD_TYPE_INTEGER = "I";
    public final static String FIELD_TYPE_DECIMAL = "D";

    /**
     * The first row is always the start tag. The writer puts each row on its own line in insertion
     * order.
     */
    private List<String> rows = new ArrayList<String>();

    /**
     * Creates a new LogRecord object with the given startTag.
     * The intention is to include as an argument the startTag provided from the LogWriter
     *
     * @param startTag
     *            - first part of this record's json "object" should be the same start tag
     *            used across all records inside the log writer.
     *            That allows readers to know when the file was written
     */
    public LogRecord(String startTag) {
        rows.add(startTag);
    }

    /**
     * Adds the row/line to the LogRecord.
     * Each row is written to its own line on the generated file
     *
     * @param row
     *            - a String representing some json formatable data
     */
    public void addRow(String row) {
        rows.add(row);
    }

    /**
     *
     * @return this record in the form of a list of Strings (where each String is expected to be in Json format)
     */
    public List<String> getRows() {
        // This returns the backing list itself, so changes made through it change the record.
        return rows;
    }

    /**
     * Arguments are inserted as given. ("cpu", "I", "5") gives name="cpu",type="I",value="5".
     */
    public static String formatRow(String name, String type, String value) {
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("name=\"").append(name).append("\",");
        returnValue.append("type=\"").append(type).append("\",");
        returnValue.append("value=\"").append(value).append("\"");
        return returnValue.toString();
    }

    @Override
    public String toString() {
        // Rows end with '\n' here, while the file writer uses CRLF.
        final StringBuilder rv = new StringBuilder();
        for (final String row : rows) {
            rv.append(row);
            rv.append('\n');
        }
        return rv.toString();
    }
}
