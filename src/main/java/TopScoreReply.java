/*
 * Decodes a top-score reply into a list of ScoreEntry rows and formats that list for display.
 * decode clears the list, reads the row count from field 1 and the caller's position from field 2,
 * then builds one entry per row from four fields each. getTopScore and toString read that list
 * back, and addScore appends to it.
 */
import java.util.Vector;

public final class TopScoreReply extends ScoreMessage {

	public int result;
	public int userPosition;
	private Vector scores;

	public final ScoreEntry getTopScore(int index) {
		return (ScoreEntry) this.scores.elementAt(index);
	}

	public final void addScore(ScoreEntry entry) {
		this.scores.addElement(entry);
	}

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		// Clearing the list first keeps a reused reply from mixing in rows left over from an
		// earlier decode.
		this.scores.removeAllElements();
		this.result = Integer.parseInt(super.fieldString(super.fieldBytes(1)));
		this.userPosition = Integer.parseInt(super
				.fieldString(super.fieldBytes(2)));
		// Row i, counting from 0, uses fields 4i+3 to 4i+6 for id, nickname (through decodeNick),
		// score and level, so row 1 uses fields 7 to 10.
		if (this.result > 0) {
			for (int i = 0; i < this.result; i++) {
				ScoreEntry entry = new ScoreEntry();
				entry.userId = super.fieldString(super
						.fieldBytes(2 + i * 4 + 1));
				entry.userNickName = ScoreMessage
						.decodeNick(super.fieldString(super
								.fieldBytes(2 + i * 4 + 2)));
				entry.score = Long.parseLong(super
						.fieldString(super.fieldBytes(2 + i * 4 + 3)));
				entry.level = Integer.parseInt(super
						.fieldString(super.fieldBytes(2 + i * 4 + 4)));
				addScore(entry);
			}
		}
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" result=");
		buffer.append(this.result);
		buffer.append(" userPosition=");
		buffer.append(this.userPosition);
		buffer.append(" topscores=");
		for (int i = 0;; i++) {
			if (i >= this.scores.size()) {
				return buffer.toString();
			}
			buffer.append(this.scores.elementAt(i).toString());
		}
	}

	public TopScoreReply() {
		super("TOPSCORERE");
		this.result = 0;
		this.userPosition = 0;
		this.scores = null;
		this.scores = new Vector();
	}
}
