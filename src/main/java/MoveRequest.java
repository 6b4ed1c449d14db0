/**
 * Carries a CHES move as eight map-backed fields in this wire order: userid, chessman, fromx,
 * fromy, tox, toy, isjiangjun and sparetime. encode checks userid with isValid before writing,
 * sends "0" when isjiangjun is absent, sends other absent keys as null fields, and appends an
 * empty ninth field. decode reads fields 1 to 8 back under the same keys as strings and ignores
 * the ninth.
 */
public final class MoveRequest extends Packet {

	public final byte[] encode() throws Exception {
		if (!super.isValid((String) fields.get("userid"))) {
			throw new IllegalStateException("INVALID VALUE(reqUser)");
		}

		beginEncode();

		appendField(null == fields.get("userid") ? null
				: ((String) fields.get("userid")).getBytes());

		appendField(null == fields.get("chessman") ? null
				: ((String) fields.get("chessman")).getBytes());

		appendField(null == fields.get("fromx") ? null
				: ((String) fields.get("fromx")).getBytes());

		appendField(null == fields.get("fromy") ? null
				: ((String) fields.get("fromy")).getBytes());

		appendField(null == fields.get("tox") ? null
				: ((String) fields.get("tox")).getBytes());

		appendField(null == fields.get("toy") ? null
				: ((String) fields.get("toy")).getBytes());

		appendField(null == fields.get("isjiangjun") ? "0".getBytes()
				: ((String) fields.get("isjiangjun")).getBytes());

		appendField(null == fields.get("sparetime") ? null
				: ((String) fields.get("sparetime")).getBytes());

		appendField((byte[]) null);

		return super.encode();
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		put("userid", fieldString(fieldBytes(1)));

		put("chessman", fieldString(fieldBytes(2)));

		put("fromx", fieldString(fieldBytes(3)));

		put("fromy", fieldString(fieldBytes(4)));

		put("tox", fieldString(fieldBytes(5)));

		put("toy", fieldString(fieldBytes(6)));

		put("isjiangjun", fieldString(fieldBytes(7)));

		put("sparetime", fieldString(fieldBytes(8)));
	}

	public MoveRequest() {
		super("CHES", "MOVE");
	}
}
