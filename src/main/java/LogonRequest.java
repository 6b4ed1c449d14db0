/**
 * Encodes a lobby logon from the field map, and it throws before writing anything unless the map
 * exists, authtype is present and username passes isValid. Seven fields go out in this order:
 * authtype, username, password, vender, model, gameid and version. Only username passes through
 * encodeName; the others are sent as raw bytes, and absent keys become null fields. No decode is
 * defined here.
 */
public final class LogonRequest extends Packet {

	public final byte[] encode() throws Exception {
		if ((null == this.fields) || (null == fields.get("authtype"))
				|| (!super.isValid((String) fields.get("username")))) {
			throw new IllegalStateException("authtype,username");
		}
		beginEncode();
		appendField(null == fields.get("authtype") ? null
				: ((String) fields.get("authtype")).getBytes());
		appendField(null == fields.get("username") ? null
				: Packet.encodeName((String) fields.get("username")).getBytes());
		appendField(null == fields.get("password") ? null
				: ((String) fields.get("password")).getBytes());
		appendField(null == fields.get("vender") ? null
				: ((String) fields.get("vender")).getBytes());
		appendField(null == fields.get("model") ? null : ((String) fields
				.get("model")).getBytes());
		appendField(null == fields.get("gameid") ? null : ((String) fields
				.get("gameid")).getBytes());
		appendField(null == fields.get("version") ? null
				: ((String) fields.get("version")).getBytes());
		return super.encode();
	}

	public LogonRequest() {
		super("LOBBY", "LOGON");
	}
}
