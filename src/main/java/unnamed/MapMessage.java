/*
 * Holds one protocol message as strings keyed by field name, and turns it into, or reads it from,
 * a single tab-separated line. encode walks the field list from index 3 and writes each value
 * through appendValue. On reaching the count field it writes that many copies of the group fields
 * and then stops. decode uses split, looks up the field list with ProtocolFields.find and fills
 * values by the same walk, so the two walks must stay in step. The typed setters and getters only
 * convert to and from the stored strings.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A message whose values are kept by field name, with the field list from ProtocolFields. On the
 * wire a message is one line: service, command and then each value in field order, separated by
 * tabs. A value escapes backslash, tab, CR and newline, and an absent value goes as \N.
 */
public class MapMessage extends Message {

	private final String[] fields;
	private final Hashtable values = new Hashtable();

	public MapMessage(String[] fields) {
		// Index 0 gives the service and index 2 the command; the value walks start at 3, so index
		// 1 is never read as a value.
		super(fields[0], fields[2]);
		this.fields = fields;
	}

	/**
	 * A null value removes the field, so it goes on the wire as absent.
	 */
	public void setValue(String name, String value) {
		if (value == null) {
			this.values.remove(name);
		} else {
			this.values.put(name, value);
		}
	}

	public void setIntValue(String name, int value) {
		setValue(name, Integer.toString(value));
	}

	public void setEncodedValue(String name, String text) {
		setValue(name, Message.encodeUnicode(text));
	}

	/**
	 * null when the field is absent.
	 */
	public String getValue(String name) {
		return (String) this.values.get(name);
	}

	/**
	 * An absent field or one that is not a number throws NumberFormatException.
	 */
	public int getValueInt(String name) {
		return Integer.parseInt(getValue(name));
	}

	public long getValueLong(String name) {
		return Long.parseLong(getValue(name));
	}

	public boolean getValueBoolean(String name) {
		// Only the exact string "1" is true; an absent field, "0" or "true" all give false.
		return "1".equals(getValue(name));
	}

	public String getValueUnicode(String name) {
		return Message.decodeUnicode(getValue(name));
	}

	/**
	 * The fields after the count field named at index 1 repeat once per entry, each read with the
	 * entry index appended. An absent or non-numeric count sends no entries.
	 */
	public String encode() {
		StringBuffer line = new StringBuffer(this.service).append('\t').append(this.command);
		for (int i = 3; i < this.fields.length; i++) {
			appendValue(line, getValue(this.fields[i]));
			// Example: for ROOMINFO with count 2 the line carries count, then nameen0 through
			// maxcount0, then nameen1 through maxcount1.
			if (this.fields[i].equals(this.fields[1])) {
				int count;
				try {
					count = getValueInt(this.fields[i]);
				} catch (NumberFormatException e) {
					count = 0;
				}
				for (int k = 0; k < count; k++) {
					for (int j = i + 1; j < this.fields.length; j++) {
						appendValue(line, getValue(this.fields[j] + k));
					}
				}
				// Stops the outer walk so the group fields are not written again under their bare
				// names.
				break;
			}
		}
		return line.toString();
	}

	/**
	 * Reads one line written by encode. An unknown message, or a line with too few values, throws
	 * IllegalArgumentException.
	 */
	public static MapMessage decode(String line) {
		String[] parts = split(line);
		String[] fields = parts.length < 2 ? null : ProtocolFields.find(parts[0], parts[1]);
		if (fields == null) {
			throw new IllegalArgumentException(line);
		}
		MapMessage msg = new MapMessage(fields);
		int at = 2;
		try {
			for (int i = 3; i < fields.length; i++) {
				msg.setValue(fields[i], parts[at++]);
				if (fields[i].equals(fields[1])) {
					// Unlike encode, a count that is absent or not a number is not taken as zero;
					// the exception reaches the catch below.
					int count = msg.getValueInt(fields[i]);
					for (int k = 0; k < count; k++) {
						for (int j = i + 1; j < fields.length; j++) {
							msg.setValue(fields[j] + k, parts[at++]);
						}
					}
					break;
				}
			}
		} catch (RuntimeException e) {
			// A line with too few parts throws ArrayIndexOutOfBoundsException in the walk and
			// surfaces here; parts left over after the walk are never read.
			throw new IllegalArgumentException(line);
		}
		return msg;
	}

	private static void appendValue(StringBuffer line, String value) {
		line.append('\t');
		if (value == null) {
			line.append("\\N");
			return;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				line.append("\\\\");
			} else if (c == '\t') {
				line.append("\\t");
			} else if (c == '\n') {
				line.append("\\n");
			} else if (c == '\r') {
				line.append("\\r");
			} else {
				line.append(c);
			}
		}
	}

	private static String[] split(String line) {
		Vector parts = new Vector();
		StringBuffer value = new StringBuffer();
		boolean absent = false;
		// Runs one step past the end and treats that step as a tab, so the last value is flushed
		// too: "A\tB" gives two parts, and an empty line gives one empty part.
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : '\t';
			if (c == '\t') {
				parts.addElement(absent ? null : value.toString());
				value.setLength(0);
				absent = false;
			} else if (c == '\\' && i + 1 < line.length()) {
				char e = line.charAt(++i);
				if (e == 'N') {
					absent = true;
				} else {
					value.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
				}
			} else {
				value.append(c);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
