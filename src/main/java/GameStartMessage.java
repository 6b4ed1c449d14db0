/**
 * Decodes a CHES game-start packet by copying fields 1 to 8 into the map as strings. The fixed
 * order is roomid, deskid, gameid, gametype, chesstype, chesstime, redplayerid and steptime.
 */
public final class GameStartMessage extends Packet {

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		put("roomid", fieldString(fieldBytes(1)));
		put("deskid", fieldString(fieldBytes(2)));
		put("gameid", fieldString(fieldBytes(3)));
		put("gametype", fieldString(fieldBytes(4)));
		put("chesstype", fieldString(fieldBytes(5)));
		put("chesstime", fieldString(fieldBytes(6)));
		put("redplayerid", fieldString(fieldBytes(7)));
		put("steptime", fieldString(fieldBytes(8)));
	}

	public GameStartMessage() {
		super("CHES", "GAMESTART");
	}
}
