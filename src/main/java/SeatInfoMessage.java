/**
 * Decodes a lobby seat list. Fields 1 and 2 are the room and desk ids, field 3 is the seat count
 * n, and each seat then takes twelve consecutive fields starting at field 4. Seat K reads fields
 * 12K-8 to 12K+3 as state, userid, nickname, icon, sex, score, level, numberplay, numberwin,
 * numberrunaway, numbertie and money, so seat 2 spans fields 16 to 27. Each seat also gets seatidK
 * set to K, and its nickname is unescaped and stored only when that field's bytes are non-null. A
 * count of zero or less stops after the two ids.
 */
public final class SeatInfoMessage extends Packet {

	public final void decode(byte data[])
			throws Exception {
		super.decode(data);
		System.out.println(new String(data));
		put("roomid", fieldString(fieldBytes(1)));
		put("deskid", fieldString(fieldBytes(2)));

		int j = Integer.parseInt(fieldString(fieldBytes(3)));
		if (j <= 0) {
			return;
		} 

		String str = null;
		for (int i = 0; i < j; i++) {
		    str = String.valueOf(String.valueOf(i + 1));
		    put("seatid" + str, Integer.toString(i + 1));
            put("state" + str, fieldString(fieldBytes(3 + i * 12 + 1)));
            put("userid" + str, fieldString(fieldBytes(3 + i * 12 + 2)));

            if (null != (fieldBytes(3 + i * 12 + 3))) {
                put("nickname" + str, Packet.unescape(fieldString(fieldBytes(3 + i * 12 + 3))));
            }

            put("icon" + str, fieldString(fieldBytes(3 + i * 12 + 4)));
            put("sex" + str, fieldString(fieldBytes(3 + i * 12 + 5)));
            put("score" + str, fieldString(fieldBytes(3 + i * 12 + 6)));
            put("level" + str, fieldString(fieldBytes(3 + i * 12 + 7)));
            put("numberplay" + str, fieldString(fieldBytes(3 + i * 12 + 8)));
            put("numberwin" + str, fieldString(fieldBytes(3 + i * 12 + 9)));
            put("numberrunaway" + str, fieldString(fieldBytes(3 + i * 12 + 10)));
            put("numbertie" + str, fieldString(fieldBytes(3 + i * 12 + 11)));
            put("money" + str, fieldString(fieldBytes(3 + i * 12 + 12)));
		}
	}

	public SeatInfoMessage() {
		super("LOBBY", "SEATINFO");
	}
}
