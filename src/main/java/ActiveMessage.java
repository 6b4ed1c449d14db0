/**
 * A generic ACTIVE packet whose encode and decode hand everything to the base class and add no
 * fields of their own.
 */
public final class ActiveMessage extends Packet {

	public final byte[] encode() throws Exception {
		return super.encode();
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
	}

	public ActiveMessage() {
		super("GENERIC", "ACTIVE");
	}
}
