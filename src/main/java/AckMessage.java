/**
 * Decodes a generic ACK packet, reading only its first field after the base decode.
 */
public final class AckMessage extends Packet {

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		super.fieldBytes(1);
	}

	public AckMessage() {
		super("GENERIC", "ACK");
	}
}
