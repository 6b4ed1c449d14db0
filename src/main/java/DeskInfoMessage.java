/**
 * Decodes a lobby desk list. Field 1 is the room id, field 2 is the desk count n, and fields 3 to
 * n+2 hold one status per desk, stored as statusK with deskidK set to K. A count of zero or less
 * stores neither deskcount nor any desks.
 */
public final class DeskInfoMessage extends Packet {

	public final void decode(byte[] data) throws Exception {
		super.decode(data);
		put("roomid", fieldString(fieldBytes(1)));
		String str = fieldString(fieldBytes(2));
		int i = Integer.parseInt(str);
		if (i <= 0) {
			return;
		}
		put("deskcount", String.valueOf(i));
		for (int j = 0;; j++) {
			if (j >= i) {
				return;
			}
			put("deskid" + String.valueOf(j + 1), String.valueOf(j + 1));
			put("status" + String.valueOf(j + 1),
					fieldString(fieldBytes(j + 2 + 1)));
		}
	}

	public DeskInfoMessage() {
		super("LOBBY", "DESKINFO");
	}
}
