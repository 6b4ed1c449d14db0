/**
 * Encodes an NTINFO score request and refuses a negative msgType or a msgId of zero or less.
 * Because msgId starts at 0, callers must set it before encode. The fields go out as msgType,
 * msgId, subType, flag, sourceId and token. flag defaults to 1, and sourceId and token stay null
 * because nothing here sets them.
 */
public final class NtInfoRequest extends ScoreMessage {
	public int msgType;
	public long msgId;
	private String sourceId;
	private int flag;
	private int subType;
	private String token;

	public final byte[] encode() throws Exception {
		if ((this.msgType < 0) || (this.msgId <= 0L)) {
			throw new IllegalStateException("msgtype,msgID");
		}
		super.beginEncode();

		appendField(Integer.toString(this.msgType).getBytes());

		appendField(Long.toString(this.msgId).getBytes());

		appendField(Integer.toString(this.subType).getBytes());

		appendField(Integer.toString(this.flag).getBytes());

		appendField(null == this.sourceId ? null : this.sourceId.getBytes());

		appendField(null == this.token ? null : this.token.getBytes());
		return super.encode();
	}

	public NtInfoRequest() {
		super("NTINFO");
		this.msgType = 0;
		this.msgId = 0L;
		this.sourceId = null;
		this.flag = 1;
		this.subType = 0;
		this.token = null;
	}
}
