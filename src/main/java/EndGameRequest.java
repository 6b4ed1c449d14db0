/**
 * A CHES end-game packet that carries requestplayer, endtype and state as fields 1 to 3. encode
 * also appends an empty fourth field, which decode does not read. encode builds every field before
 * it checks requestplayer with isValid, so an invalid player throws only after all the appendField
 * calls have run.
 */
public final class EndGameRequest extends Packet {

	public final byte[] encode() throws Exception {
		super.beginEncode();

		super.appendField(null == this.fields.get("requestplayer") ? null
				: ((String) this.fields.get("requestplayer")).getBytes());

		super.appendField(null == this.fields.get("endtype") ? null
				: ((String) this.fields.get("endtype")).getBytes());

		super.appendField(null == this.fields.get("state") ? null
				: ((String) this.fields.get("state")).getBytes());

		super.appendField((byte[]) null);

		if (!super.isValid((String) this.fields.get("requestplayer"))) {
			throw new IllegalStateException("INVALID VALUE(reqUser)");
		}

		return super.encode();
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);

		put("requestplayer", super.fieldString(super.fieldBytes(1)));

		put("endtype", super.fieldString(super.fieldBytes(2)));

		put("state", super.fieldString(super.fieldBytes(3)));
	}

	public EndGameRequest() {
		super("CHES", "ENDGAM");
	}
}
