/**
 * Holds one leaderboard row filled in by TopScoreReply. It defaults to null ids, score 0 and level
 * 1, and toString renders each value as a space-led name=value pair.
 */
public final class ScoreEntry {

	public String userId = null;
	public String userNickName = null;
	public long score = 0L;
	public int level = 1;

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" userid=");
		buffer.append(this.userId);
		buffer.append(" userNickName=");
		buffer.append(this.userNickName);
		buffer.append(" score=");
		buffer.append(this.score);
		buffer.append(" level=");
		buffer.append(this.level);
		return buffer.toString();
	}
}
