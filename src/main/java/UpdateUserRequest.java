/**
 * Encodes a lobby UPDATE from the field map and throws unless both userid and authtype are
 * present. Ten fields follow in order: userid, authtype, mdn, username, nickname, name, password,
 * newpassword, sex and icon. Only nickname is escaped, and the other strings go out raw or as null
 * fields when absent, except that a missing sex or icon is sent as "-1". No decode is defined
 * here, so the field map must be filled before encode.
 */
public final class UpdateUserRequest extends Packet {

	public final byte[] encode() throws Exception {
		if ((null == fields.get("userid")) || (null == fields.get("authtype"))) {
			throw new IllegalStateException("authtype");
		}
		beginEncode();

		appendField(null == fields.get("userid") ? String.valueOf(-1).getBytes()
				: ((String) fields.get("userid")).getBytes());

		appendField(null == fields.get("authtype") ? null
				: ((String) fields.get("authtype")).getBytes());

		appendField(null == fields.get("mdn") ? null : ((String) fields.get("mdn"))
				.getBytes());

		appendField(null == fields.get("username") ? null
				: ((String) fields.get("username")).getBytes());

		appendField(null == fields.get("nickname") ? null
				: Packet.escape((String) fields.get("nickname")).getBytes());

		appendField(null == fields.get("name") ? null : ((String) fields
				.get("name")).getBytes());

		appendField(null == fields.get("password") ? null
				: ((String) fields.get("password")).getBytes());

		appendField(null == fields.get("newpassword") ? null
				: ((String) fields.get("newpassword")).getBytes());

		appendField(null == fields.get("sex") ? String.valueOf(-1).getBytes()
				: ((String) fields.get("sex")).getBytes());

		appendField(null == fields.get("icon") ? String.valueOf(-1).getBytes()
				: ((String) fields.get("icon")).getBytes());

		toString();
		return super.encode();
	}

	public UpdateUserRequest() {
		super("LOBBY", "UPDATE");
	}
}
