/*
 * Holds one player's profile, seat and match counts, mostly as public mutable fields that callers
 * set directly. Only level and head go through setters, which clamp their input. The level indexes
 * MainChess.rankNames to give a rank name. The runaway rate is rebuilt from the counts on each
 * call rather than stored.
 */
package unnamed;

import com.game.chess.MainChess;

public final class PlayerInfo {

	public String playerId;
	public String nick;
	public boolean male;
	public int head;
	public long score;
	public long gameScore;
	private int level;
	public long money;
	public int roomId;
	public int desk;
	public int seatId;
	public long numPlayed;
	public long numWon;
	public long numTied;
	public long numRunaways;
	private String runawayRate;
	public int status;
	public boolean red;
	public String remark;
	public boolean ready;

	/**
	 * Clamps to 1..18 so that getLevelName's index, level - 1, stays within 0..17.
	 */
	public final void setLevel(int level) {
		if (level > 18)
			this.level = 18;
		else if (level < 1)
			this.level = 1;
		else
			this.level = level;
	}

	/**
	 * Only 1 to 7 are kept. Anything else becomes 0.
	 */
	public final void setHead(int head) {
		if ((head >= 8) || (head <= 0))
			this.head = 0;
		else
			this.head = head;
	}

	public final String getLevelName() {
		// The constructor sets level to 1 and only setLevel changes it, so the index stays within
		// 0..17. This relies on rankNames holding at least 18 entries.
		return MainChess.rankNames[(this.level - 1)];
	}

	public final String toString() {
		return new StringBuffer().append("id=").append(this.playerId).append("nick=")
				.append(this.nick).append(" head=").append(this.head)
				.append(" level=").append(this.level).append(" sex=")
				.append(this.male).append(" score=").append(this.score)
				.append(" numP:").append(this.numPlayed).append(" numW")
				.append(this.numWon).append(" numR:").append(this.numRunaways)
				.toString();
	}

	public final String getSexName() {
		// Gives the Chinese character for male or female, picked by the male flag.
		return this.male ? "男" : "女";
	}

	public final int getSexCode() {
		// Gives 1 for male and 0 for female, the same flag as getSexName.
		return this.male ? 1 : 0;
	}

	/**
	 * Percentage of numRunaways over numPlayed, truncated: 3 of 8 gives "37%". Either count at 0 gives
	 * "0%", which also avoids dividing by zero.
	 */
	public final String getRunawayRate() {
		long l;
		if ((0L != this.numRunaways) && (0L != this.numPlayed))
			l = this.numRunaways * 100L / this.numPlayed;
		else
			l = 0L;
		// The field is overwritten on every call, so it holds only the latest result and stays
		// null until the first call.
		this.runawayRate = new StringBuffer().append(l).append("%").toString();
		return this.runawayRate;
	}

	public PlayerInfo() {
		this.playerId = "";
		this.nick = null;
		this.male = true;
		this.head = 0;
		this.score = 0L;
		this.gameScore = 0L;
		this.level = 1;
		this.money = 0L;
		this.roomId = 0;
		this.desk = 0;
		this.seatId = 1;
		this.numPlayed = 0L;
		this.numWon = 0L;
		this.numTied = 0L;
		this.numRunaways = 0L;
		this.runawayRate = null;
		this.status = -1;
		this.red = false;

		this.remark = null;
		this.ready = false;
	}
}
