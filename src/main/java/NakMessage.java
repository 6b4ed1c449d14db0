/**
 * Decodes a generic NAK. Field 1 is parsed as the integer result, and fields 2 and 3 are read but
 * not kept.
 */
public final class NakMessage extends Packet {
	public int result;

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		this.result = Integer.parseInt(fieldString(fieldBytes(1)));
		fieldBytes(2);
		fieldBytes(3);
	}

	public NakMessage() {
		super("GENERIC", "NAK");
		this.result = 0;
	}
}
