/*
 * Base for protocol messages that holds only service and command, plus the hex text encoding that
 * MapMessage.setEncodedValue and getValueUnicode apply to field values.
 */
package unnamed;

/**
 * A message named by its service and command. Text that users type goes on the wire and into the
 * record store through encodeUnicode, so both carry only ASCII.
 */
public class Message {

	public String service;
	public String command;

	protected Message(String service, String command) {
		this.service = service;
		this.command = command;
	}

	/**
	 * Four hex digits per character: "\u5e73a" gives "5e730061". null stays null.
	 */
	public static String encodeUnicode(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			// toHexString drops leading zeros and writes lowercase, so 'a' gives "61", which the
			// loop below pads to "0061".
			String hex = Integer.toHexString(text.charAt(i));
			for (int pad = hex.length(); pad < 4; pad++) {
				buffer.append('0');
			}
			buffer.append(hex);
		}
		return buffer.toString();
	}

	/**
	 * Reverses encodeUnicode. null stays null; text that is not four hex digits per character
	 * throws NumberFormatException.
	 */
	public static String decodeUnicode(String text) {
		if (text == null) {
			return null;
		}
		// A length not divisible by four can't be whole characters, so it is rejected before any
		// parsing.
		if (text.length() % 4 != 0) {
			throw new NumberFormatException(text);
		}
		StringBuffer buffer = new StringBuffer(text.length() / 4);
		for (int i = 0; i < text.length(); i += 4) {
			buffer.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
		}
		return buffer.toString();
	}
}
