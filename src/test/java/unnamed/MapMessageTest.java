/*
 * Checks that a MapMessage survives encode and then decode, that its typed getters parse only when
 * read, that decode refuses lines it cannot map, and that Message turns text into hex and back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapMessageTest {

    @Test
    public void repeatedGroupsAndAbsentFieldsSurviveTheWire() {
        // Repeated groups take an index suffix, and with count 2 only userid0, nickname0 and
        // userid1 are set here.
        MapMessage seats = new MapMessage(ProtocolFields.LOBBY_SEATINFO_FIELDS);
        seats.setIntValue("roomid", 2);
        seats.setIntValue("count", 2);
        seats.setValue("userid0", "1001");
        // Tab, backslash and newline would break the tab-separated line, so this text goes through
        // the encoded setter.
        seats.setEncodedValue("nickname0", "\u5c0f\tA\\b\n");
        seats.setValue("userid1", "-1");
        MapMessage back = MapMessage.decode(seats.encode());
        assertEquals("SEATINFO", back.command);
        assertEquals(2, back.getValueInt("roomid"));
        assertEquals("1001", back.getValue("userid0"));
        assertEquals("\u5c0f\tA\\b\n", back.getValueUnicode("nickname0"));
        assertEquals("-1", back.getValue("userid1"));
        // Fields never set, including the second seat's nickname and an index past count, come
        // back null rather than empty.
        assertNull(back.getValue("deskid"));
        assertNull(back.getValue("nickname1"));
        assertNull(back.getValue("userid2"));
    }

    @Test
    public void plainValuesKeepTabsAndBackslashes() {
        MapMessage ctrl = new MapMessage(ProtocolFields.LOBBY_CTRL_FIELDS);
        // The plain setter gets separator characters too, and they must still come back unchanged.
        ctrl.setValue("content", "a\tb\\N\r");
        ctrl.setEncodedValue("message", null);
        MapMessage back = MapMessage.decode(ctrl.encode());
        assertEquals("a\tb\\N\r", back.getValue("content"));
        assertNull(back.getValueUnicode("message"));
    }

    @Test
    public void numbersAndFlagsAreParsedOnRead() {
        MapMessage profile = new MapMessage(ProtocolFields.LOBBY_PROFILE_FIELDS);
        profile.setValue("sex", "1");
        // Storing a non-number is accepted, and the NumberFormatException appears only when it is
        // read.
        profile.setValue("icon", "x");
        assertTrue(profile.getValueBoolean("sex"));
        assertFalse(profile.getValueBoolean("userid"));
        try {
            profile.getValueInt("icon");
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            // The unset field that read as false above makes getValueLong throw instead.
            profile.getValueLong("userid");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void unknownOrShortLinesAreRefused() {
        // The first line names an unknown command, while MOVERE and DESKINFO are known but cut
        // short, so decode throws for all three.
        for (String line : new String[] {"LOBBY\tNOPE", "CHES\tMOVERE", "LOBBY\tDESKINFO\t1\t3\t00"}) {
            try {
                MapMessage.decode(line);
                fail(line);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void unicodeTextRoundTrips() {
        // Each char becomes four lowercase hex digits, so 'a' is 0061, and null passes through as
        // null in both directions.
        assertEquals("5e730061", Message.encodeUnicode("\u5e73a"));
        assertEquals("\u5e73a", Message.decodeUnicode("5e730061"));
        assertNull(Message.encodeUnicode(null));
        assertNull(Message.decodeUnicode(null));
    }
}
