/**
 * Carries a chat line in the CHES category as two fields, with the sender in field 1 and the
 * message text in field 2. The message is escaped on encode and unescaped on decode, while the
 * sender goes over the wire unchanged. Both directions reject a sender that fails isValid: encode
 * checks before writing anything, and decode checks after storing the fields.
 */
public final class ChatMessage extends Packet {

	public final byte[] encode() throws Exception {
		if (!super.isValid((String) fields.get("chatuser"))) {
			throw new IllegalStateException("INVALID VALUE(chatUser)");
		}
		beginEncode();

		appendField(null == fields.get("chatuser") ? null
				: ((String) fields.get("chatuser")).getBytes());

		appendField(null == fields.get("message") ? null
				: Packet.escape((String) fields.get("message")).getBytes());

		return super.encode();
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);

		put("chatuser", fieldString(fieldBytes(1)));

		put("message", Packet.unescape(fieldString(fieldBytes(2))));

		if (!super.isValid((String) fields.get("chatuser")))
			throw new IllegalStateException("INVALID VALUE(expUser)");
	}

	public ChatMessage() {
		super("CHES", "CHAT");
	}
}
