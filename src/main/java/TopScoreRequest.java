/**
 * Encodes a TOPSCORE query and rejects a scoreType of zero or less before writing anything. The
 * fields go out as scoreType, sortOrder, pageSize, pageIndex, matchId and three extra strings,
 * with numbers as decimal text and null strings as null fields. The defaults are scoreType 1,
 * sortOrder 1, pageSize 1 and pageIndex 0, so a bare instance asks for one entry. The extras are
 * private and never set here, so they always go out null.
 */
public final class TopScoreRequest extends ScoreMessage {
	public int scoreType;
	public String matchId;
	public int pageIndex;
	public int sortOrder;
	public int pageSize;
	private String extra1;
	private String extra2;
	private String extra3;

	public final byte[] encode() throws Exception {
		if (this.scoreType <= 0) {
			throw new IllegalStateException("scoretype");
		}
		super.beginEncode();

		appendField(Integer.toString(this.scoreType).getBytes());

		appendField(Integer.toString(this.sortOrder).getBytes());

		appendField(Integer.toString(this.pageSize).getBytes());

		appendField(Integer.toString(this.pageIndex).getBytes());

		appendField(null == this.matchId ? null : this.matchId.getBytes());

		appendField(null == this.extra1 ? null : this.extra1.getBytes());

		appendField(null == this.extra2 ? null : this.extra2.getBytes());

		appendField(null == this.extra3 ? null : this.extra3.getBytes());

		return super.encode();
	}

	public TopScoreRequest() {
		super("TOPSCORE");
		this.scoreType = 1;
		this.matchId = null;
		this.pageIndex = 0;
		this.sortOrder = 1;
		this.pageSize = 1;
		this.extra1 = null;
		this.extra2 = null;
		this.extra3 = null;
	}
}
