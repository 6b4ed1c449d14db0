/**
 * A lobby CTRL packet whose eleven public fields map one-to-one, in declaration order, to wire
 * fields 1 through 11. encode writes numbers as decimal strings and null strings as null fields,
 * and it escapes only the message. decode reverses this: it unescapes the message and parses seqID
 * as a long and ctrlType, ctrlPos, action, reply and param as ints, so a non-numeric value in any
 * of those throws NumberFormatException. Every field starts at zero or null, so callers must set
 * the fields before encode. toString extends the base text with each field as a name=value pair.
 */
public final class ControlMessage extends Packet {
	public String userID;
	public long seqID;
	public int ctrlType;
	public int ctrlPos;
	public String ctrlContent;
	public String message;
	public int action;
	public int reply;
	public int param;
	public String data1;
	public String data2;

	public final byte[] encode() throws Exception {
		super.beginEncode();
		appendField(null == this.userID ? null : this.userID.getBytes());
		appendField(Long.toString(this.seqID).getBytes());
		appendField(Integer.toString(this.ctrlType).getBytes());
		appendField(Integer.toString(this.ctrlPos).getBytes());
		appendField(null == this.ctrlContent ? null : this.ctrlContent
				.getBytes());
		appendField(null == this.message ? null : Packet.escape(this.message)
				.getBytes());
		appendField(Integer.toString(this.action).getBytes());
		appendField(Integer.toString(this.reply).getBytes());
		appendField(Integer.toString(this.param).getBytes());
		appendField(null == this.data1 ? null : this.data1.getBytes());
		appendField(null == this.data2 ? null : this.data2.getBytes());
		return super.encode();
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		this.userID = fieldString(fieldBytes(1));
		this.seqID = Long.parseLong(fieldString(fieldBytes(2)));
		this.ctrlType = Integer.parseInt(fieldString(fieldBytes(3)));
		this.ctrlPos = Integer.parseInt(fieldString(fieldBytes(4)));
		this.ctrlContent = fieldString(fieldBytes(5));
		this.message = Packet.unescape(fieldString(fieldBytes(6)));
		this.action = Integer.parseInt(new String(fieldBytes(7)));
		this.reply = Integer.parseInt(fieldString(fieldBytes(8)));
		this.param = Integer.parseInt(fieldString(fieldBytes(9)));
		this.data1 = fieldString(fieldBytes(10));
		this.data2 = fieldString(fieldBytes(11));
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" userID=");
		buffer.append(this.userID);
		buffer.append(" seqID=");
		buffer.append(this.seqID);
		buffer.append(" ctrlType=");
		buffer.append(this.ctrlType);
		buffer.append(" ctrlPos=");
		buffer.append(this.ctrlPos);
		buffer.append(" ctrlContent=");
		buffer.append(this.ctrlContent);
		buffer.append(" message=");
		buffer.append(this.message);
		buffer.append(" action=");
		buffer.append(this.action);
		buffer.append(" reply=");
		buffer.append(this.reply);
		buffer.append(" param=");
		buffer.append(this.param);
		buffer.append(" data1=");
		buffer.append(this.data1);
		buffer.append(" data2=");
		buffer.append(this.data2);
		return buffer.toString();
	}

	public ControlMessage() {
		super("LOBBY", "CTRL");
		this.userID = null;
		this.seqID = 0L;
		this.ctrlType = 0;
		this.ctrlPos = 0;
		this.ctrlContent = null;
		this.message = null;
		this.action = 0;
		this.reply = 0;
		this.param = 0;
		this.data1 = null;
		this.data2 = null;
	}
}
