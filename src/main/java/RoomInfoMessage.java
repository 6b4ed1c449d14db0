/**
 * Decodes a lobby room list. Field 1 holds the room count n, which is stored as roomcount even
 * when it is zero or less, and each room then takes five consecutive fields starting at field 2.
 * Room K, counting from 1, is read from fields 5K-3 to 5K+1 as enname, gbname, bigname,
 * playercount and maxcount, and the three names are unescaped; for K=2 that is fields 7 to 11.
 */
public final class RoomInfoMessage extends Packet {

	public final void decode(byte data[])
			throws Exception {
		super.decode(data);

		String str = fieldString(fieldBytes(1));
		int i = Integer.parseInt(str);

		put("roomcount", String.valueOf(i));
		if (i <= 0) {
			return;
		}

		for (int k = 0; k < i; k++) {
		    put("roomid" + String.valueOf(k + 1), String.valueOf(k + 1));

		    put("enname" + String.valueOf(k + 1), Packet.unescape(fieldString(fieldBytes(1 + k * 5 + 1))));
		    put("gbname" + String.valueOf(k + 1), Packet.unescape(fieldString(fieldBytes(1 + k * 5 + 2))));
		    put("bigname" + String.valueOf(k + 1), Packet.unescape(fieldString(fieldBytes(1 + k * 5 + 3))));
		    put("playercount" + String.valueOf(k + 1), fieldString(fieldBytes(1 + k * 5 + 4)));
		    put("maxcount" + String.valueOf(k + 1), fieldString(fieldBytes(1 + k * 5 + 5)));
		}
	}

	public RoomInfoMessage() {
		super("LOBBY", "ROOMINFO");
	}
}
