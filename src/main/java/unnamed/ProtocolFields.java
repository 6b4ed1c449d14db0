/*
 * Lists the field names of every message the client and server exchange. MapMessage reads these
 * arrays both to encode and to decode, and find picks the array for a received line by service and
 * command.
 */
package unnamed;

/**
 * Field lists of every message. Index 0 is the service and index 2 the command. Index 1 names
 * the field that counts the repeated group, or is empty when the message has none; the fields
 * after that count field form the group, which goes on the wire once per entry and is read with
 * the entry index appended (namecn0, namecn1 ...). The rest are the fields in wire order.
 */
public final class ProtocolFields {

	/**
	 * The order here is the wire order, so reordering names changes which value lands in which
	 * field on the other side.
	 */
	public static final String[] LOBBY_LOGON_FIELDS = { "LOBBY", "", "LOGON", "authtype",
			"username", "password", "vender", "model", "gameid", "version" };
	public static final String[] LOBBY_LOGOUT_FIELDS = { "LOBBY", "", "LOGOUT", "userid", "gameid" };
	public static final String[] LOBBY_RESTART_FIELDS = { "LOBBY", "", "RESTART", "userid", "gameid" };
	public static final String[] LOBBY_ROOM_DETAIL_FIELDS = { "LOBBY", "", "ROOM_DETAIL", "roomid",
			"values" };
	public static final String[] LOBBY_ENTER_FIELDS = { "LOBBY", "", "ENTER", "userid", "roomid" };
	public static final String[] LOBBY_LEAVEROOM_FIELDS = { "LOBBY", "", "LEAVEROOM", "userid",
			"roomid" };
	public static final String[] LOBBY_GETSEATINFO_FIELDS = { "LOBBY", "", "GETSEATINFO", "userid",
			"roomid", "deskid" };
	/**
	 * The constant is named SEAT but the command on the wire is SIT; find matches the strings, not
	 * the constant names.
	 */
	public static final String[] LOBBY_SEAT_FIELDS = { "LOBBY", "", "SIT", "userid", "roomid",
			"deskid", "seatid" };
	public static final String[] LOBBY_UP_FIELDS = { "LOBBY", "", "UP", "userid", "roomid", "deskid" };
	public static final String[] LOBBY_UPDATE_FIELDS = { "LOBBY", "", "UPDATE", "userid",
			"authtype", "mdn", "username", "nickname", "name", "password", "newpassword", "sex",
			"icon" };
	public static final String[] LOBBY_CTRL_FIELDS = { "LOBBY", "", "CTRL", "userid", "seqid",
			"type", "pos", "content", "message", "action", "reply", "param", "data1", "data2" };
	public static final String[] LOBBY_PROFILE_FIELDS = { "LOBBY", "", "PROFILE", "userid",
			"nickname", "sex", "icon" };
	/**
	 * The count is the first value, and each room then sends nameen, namecn, namebig, playercount
	 * and maxcount with its index appended.
	 */
	public static final String[] LOBBY_ROOMINFO_FIELDS = { "LOBBY", "count", "ROOMINFO", "count",
			"nameen", "namecn", "namebig", "playercount", "maxcount" };
	public static final String[] LOBBY_RDTLI_FIELDS = { "LOBBY", "", "RDTLI", "roomid", "nameen",
			"minscore", "namecn", "deskcount", "seatcount", "minmoney", "namebig", "description",
			"playercount", "maxcount", "roomtype", "reserved" };
	/**
	 * roomid comes before the count, and the group is the single field status, read back as
	 * status0, status1 and so on.
	 */
	public static final String[] LOBBY_DESKINFO_FIELDS = { "LOBBY", "deskcount", "DESKINFO",
			"roomid", "deskcount", "status" };
	/**
	 * roomid, deskid and count come first; each seat then sends the twelve fields from state to
	 * money.
	 */
	public static final String[] LOBBY_SEATINFO_FIELDS = { "LOBBY", "count", "SEATINFO", "roomid",
			"deskid", "count", "state", "userid", "nickname", "icon", "sex", "score", "level",
			"play", "win", "runaway", "tie", "money" };
	public static final String[] LOBBY_STATE_FIELDS = { "LOBBY", "", "STATE", "seatid", "userid",
			"state", "nickname", "icon", "sex", "score", "level", "play", "win", "runaway", "tie",
			"money" };
	public static final String[] LOBBY_EXPSTATE_FIELDS = { "LOBBY", "", "EXPSTATE", "userid",
			"state" };
	public static final String[] GENERIC_ACK_FIELDS = { "GENERIC", "", "ACK", "result" };
	/**
	 * The value field named command is kept among the values, so getValue("command") is separate
	 * from the message's own command field.
	 */
	public static final String[] GENERIC_NAK_FIELDS = { "GENERIC", "", "NAK", "code", "command",
			"info" };
	/**
	 * With no value fields, its line is just the service and the command separated by one tab.
	 */
	public static final String[] GENERIC_ACTIVE_FIELDS = { "GENERIC", "", "ACTIVE" };
	public static final String[] CHES_GAMESTART_FIELDS = { "CHES", "", "GAMESTART", "roomid",
			"deskid", "gameid", "gametype", "chesstype", "chesstime", "redplayerid", "steptime" };
	public static final String[] CHES_MOVE_FIELDS = { "CHES", "", "MOVE", "userid", "chessman",
			"fromx", "fromy", "tox", "toy", "isjiangjun", "sparetime" };
	public static final String[] CHES_MOVERE_FIELDS = { "CHES", "", "MOVERE", "result" };
	public static final String[] CHES_ENDGAM_FIELDS = { "CHES", "", "ENDGAM", "requestplayer",
			"endtype", "state" };
	public static final String[] CHES_CHAT_FIELDS = { "CHES", "", "CHAT", "userid", "message" };
	/**
	 * winnerid comes before the count; each player then sends ten fields, userid through
	 * currmoney.
	 */
	public static final String[] CHES_GAMEOVER_FIELDS = { "CHES", "count", "GAMEOVER", "winnerid",
			"count", "userid", "tscore", "score", "level", "play", "win", "runaway", "tie", "money",
			"currmoney" };

	/**
	 * Every service and command pair appears only once here, so find never has to choose between
	 * matches; an array left out of this list can still be encoded, but decoding its line throws.
	 */
	private static final String[][] ALL = { LOBBY_LOGON_FIELDS, LOBBY_LOGOUT_FIELDS,
			LOBBY_RESTART_FIELDS, LOBBY_ROOM_DETAIL_FIELDS, LOBBY_ENTER_FIELDS,
			LOBBY_LEAVEROOM_FIELDS, LOBBY_GETSEATINFO_FIELDS, LOBBY_SEAT_FIELDS, LOBBY_UP_FIELDS,
			LOBBY_UPDATE_FIELDS, LOBBY_CTRL_FIELDS, LOBBY_PROFILE_FIELDS, LOBBY_ROOMINFO_FIELDS,
			LOBBY_RDTLI_FIELDS, LOBBY_DESKINFO_FIELDS, LOBBY_SEATINFO_FIELDS, LOBBY_STATE_FIELDS,
			LOBBY_EXPSTATE_FIELDS, GENERIC_ACK_FIELDS, GENERIC_NAK_FIELDS, GENERIC_ACTIVE_FIELDS,
			CHES_GAMESTART_FIELDS, CHES_MOVE_FIELDS, CHES_MOVERE_FIELDS, CHES_ENDGAM_FIELDS,
			CHES_CHAT_FIELDS, CHES_GAMEOVER_FIELDS };

	/**
	 * The field list for a service and command, or null when no message has that name.
	 */
	public static String[] find(String service, String command) {
		// A linear scan; a null service or command never matches, since equals returns false, and
		// so gives null.
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i][0].equals(service) && ALL[i][2].equals(command)) {
				return ALL[i];
			}
		}
		return null;
	}
}
