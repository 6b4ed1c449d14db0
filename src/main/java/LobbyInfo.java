/**
 * Holds one lobby room's summary read from a packet: parse hands the bytes to the base class, then
 * reads fields by position, keeping field 1 as the room id, 9 as the host name, 10 as the player
 * count and 11 as the maximum. The other numeric fields are still run through Integer.parseInt and
 * discarded, so a non-numeric value in any of them makes parse throw. Before parse, the numbers
 * are 0 and hostName is null.
 */
public final class LobbyInfo
        extends Packet {
    public int roomId;
    public String hostName;
    public int playerCount;
    public int maxPlayers;

    public LobbyInfo() {
        super("LOBBY", "RDTLI");
        roomId = 0;
        hostName = null;
        playerCount = 0;
        maxPlayers = 0;
    }

    public final void parse(byte[] packet)
            throws Exception {
        super.parse(packet);
        roomId = Integer.parseInt(super.getValue(super.getField(1)));
        decodeText(super.getValue(super.getField(2)));
        Integer.parseInt(super.getValue(super.getField(3)));
        decodeText(super.getValue(super.getField(4)));
        Integer.parseInt(super.getValue(super.getField(5)));
        Integer.parseInt(super.getValue(super.getField(6)));
        Integer.parseInt(super.getValue(super.getField(7)));
        decodeText(super.getValue(super.getField(8)));
        this.hostName = decodeText(super.getValue(super.getField(9)));
        playerCount = Integer.parseInt(super.getValue(super.getField(10)));
        maxPlayers = Integer.parseInt(super.getValue(super.getField(11)));
        Integer.parseInt(super.getValue(super.getField(12)));
        super.getField(13);
    }
}
