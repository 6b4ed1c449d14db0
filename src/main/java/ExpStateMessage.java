/**
 * Decodes a lobby EXPSTATE packet, taking expUser from field 1. Field 2 is parsed only so that a
 * non-integer value throws, and a user that fails isValid is rejected after decoding.
 */
public final class ExpStateMessage extends Packet {
	public String expUser;

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		this.expUser = fieldString(fieldBytes(1));

		Integer.parseInt(fieldString(fieldBytes(2)));

		if (!super.isValid(this.expUser)) {
			throw new IllegalStateException("INVALID VALUE(expUser)");
		}
	}

	public ExpStateMessage() {
		super("LOBBY", "EXPSTATE");
		this.expUser = null;
	}
}
