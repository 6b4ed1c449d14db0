/*
 * Runs lobby flows of MainChess in the headless phone against a GameServer on port 5129, with Bot
 * clients on the same port playing the other users. Each test gets its starting screen from Phone
 * helpers such as startToMenu, registered and inRoom. Those helpers press keys on the menu canvas
 * and poll screen state, so every assertion on a server reply comes after a waitFor. System.out is
 * copied into log before the server is created, which lets the dialog test read what the server
 * prints. Bots are logged out after every test, and the server stops after the last one.
 */
package com.game.chess;

import static com.game.chess.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;
import unnamed.ProtocolFields;

/** Registration, login, rooms, desks, profile, server dialogs and exit through MainChess and the
 * stand-in server, with bots as other players. */
public class LobbyJobsTest {

    private static GameServer server;
    /**
     * Collects every byte printed through System.out for the whole class and is never cleared, so
     * a check on it can also match output from earlier tests.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        // Replacing System.out before the server exists means all later server output reaches both
        // the console and log; autoflush is on, so lines appear without waiting for a buffer.
        System.setOut(new PrintStream(new TeeStream(System.out, log), true));
        server = new GameServer();
        // Every Bot in this class connects to this same port.
        server.start(5129);
    }

    @After
    public void botsLeave() throws Exception {
        // JUnit runs this after each test, even one that failed, so bots from one test do not stay
        // logged in into the next.
        Bot.logoutAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls until an Alert is the current displayable, then returns its text. It fails through
     * waitFor's time limit if no alert appears.
     */
    private static String alertText(final MainChess m) throws InterruptedException {
        waitFor("alert", () -> current(m) instanceof Alert);
        return ((Alert) current(m)).getString();
    }

    @Test
    public void registerShowsIdAndPasswordThenRooms() throws Exception {
        final MainChess m = startToMenu();
        pickMenu(m, 1);
        Form form = form(m);
        // A password of only spaces is refused on the phone itself: screenState is still 4, the
        // form, straight after the command, and no reply is awaited.
        m.passwordField.setString("  ");
        m.commandAction(MainChess.registerCommand, form);
        assertEquals(4, m.screenState);
        m.passwordField.setString("abc");
        m.commandAction(MainChess.registerCommand, form);
        // Screen 103 must show both the new player id and the chosen password.
        waitFor("registration", () -> registeredShown(m));
        assertTrue(text(m).contains(m.me.playerId));
        assertTrue(text(m).contains("abc"));
        // The right soft key (okCommand on this screen) moves on to the room list, whose fifth and
        // last entry is checked against a fixed label.
        soft(m, -7);
        waitFor("room list", () -> roomList(m));
        assertEquals(5, items(m).size());
        assertEquals("\u8fd4\u56de", items(m).elementAt(4));
    }

    @Test
    public void storedIdAndPasswordPrefillTheLoginAfterRestart() throws Exception {
        // Registration stores the id under the record "userid_test". A restart reuses the
        // emulator's record stores, so the login form comes back with both values filled in.
        MainChess first = registered("keep");
        String id = first.me.playerId;
        assertEquals(id, MainChess.readRecord("userid_test"));
        final MainChess m = startToMenu();
        pickMenu(m, 0);
        Form form = form(m);
        assertEquals(id, m.userField.getString());
        assertEquals("keep", m.passwordField.getString());
        m.commandAction(MainChess.okCommand, form);
        waitFor("room list", () -> roomList(m));
    }

    @Test
    public void loginRefusalsShowTheirTexts() throws Exception {
        // Each case is {id, password, expected text}: a wrong password, the unknown id "99999",
        // and the Bot's own id with its correct password.
        Bot bot = new Bot(5129).register("bp");
        String[][] cases = {{bot.id, "bad", "\u5bc6\u7801\u9519\u8bef"},
                {"99999", "bp", "\u7528\u6237\u540d\u4e0d\u5b58\u5728"}, {bot.id, "bp", "\u91cd\u590d\u767b\u5165"}};
        for (String[] c : cases) {
            // The MIDlet is started again for each case, so every login begins from a fresh main
            // menu.
            final MainChess m = startToMenu();
            final Form form = login(m, c[0], c[1]);
            // The refusal appears as a new Form, so the wait is for a Form other than the login
            // form that was submitted.
            waitFor(c[2], () -> current(m) != form && current(m) instanceof Form);
            assertTrue(formText((Form) current(m)).contains(c[2]));
        }
    }

    @Test
    public void roomDetailShowsDescriptionAndFreshCount() throws Exception {
        final MainChess m = registered("pw");
        Bot bot = new Bot(5129).register("b");
        // The bot enters room 2 first, so the detail for that room (DOWN selects index 1, the left
        // soft key opens it) must report one player, which means the count is fetched after the
        // bot's entry.
        bot.send(Bot.msg(ProtocolFields.LOBBY_ENTER_FIELDS, "userid", bot.id, "roomid", "2"));
        press(m, Canvas.DOWN);
        soft(m, -6);
        waitFor("detail", () -> current(m) instanceof Form && formText((Form) current(m)).contains("\u5feb\u68cb"));
        assertTrue(((String) items(m).elementAt(1)).endsWith("(1/50)"));
        // backCommand on the detail form leads back to the canvas that shows the room list.
        m.commandAction(MainChess.backCommand, current(m));
        waitFor("room list", () -> current(m) == canvas(m));
    }

    @Test
    public void enteringARoomOrBeingRefused() throws Exception {
        Bot bot = new Bot(5129).register("b");
        // The bot enters room 4 before the phone registers. pickMenu(m, 3) then selects that room,
        // and the test expects the first refusal text while the phone stays on the room list (11).
        bot.send(Bot.msg(ProtocolFields.LOBBY_ENTER_FIELDS, "userid", bot.id, "roomid", "4"));
        final MainChess m = registered("pw");
        pickMenu(m, 3);
        assertTrue(alertText(m).contains("\u5df2\u6ee1"));
        assertEquals(11, m.screenState);
        // Each further attempt waits for the private joiningRoom flag to read false before the
        // next key press.
        waitFor("another join allowed", () -> !(Boolean) field(MainChess.class, m, "joiningRoom"));
        // UP moves from index 3 to index 2, and that room gives a different refusal text.
        press(m, Canvas.UP);
        press(m, Canvas.FIRE);
        waitFor("second alert", () -> current(m) instanceof Alert && ((Alert) current(m)).getString().contains("\u79ef\u5206\u592a\u4f4e"));
        assertEquals(11, m.screenState);
        waitFor("another join allowed", () -> !(Boolean) field(MainChess.class, m, "joiningRoom"));
        // Two more UPs reach index 0, room 1. That room opens a desk view with eight desks.
        press(m, Canvas.UP);
        press(m, Canvas.UP);
        press(m, Canvas.FIRE);
        waitFor("desk view", () -> deskView(m));
        assertEquals(8, deskCounts(m).length);
    }

    @Test
    public void backEntryLeavesTheRoomList() throws Exception {
        final MainChess m = registered("pw");
        // Index 4 is the room list's fifth entry, the one that leads back to the main menu.
        pickMenu(m, 4);
        waitFor("main menu", () -> mainMenu(m));
    }

    @Test
    public void deskSelectionPagesAtTheEdges() throws Exception {
        final MainChess m = inRoom();
        Bot bot = new Bot(5129).register("b");
        // The bot sits at a desk so that the key steps run on a desk view already filled from the
        // server; the wait confirms the phone shows it at desk index 1.
        bot.enterAndSit(1, 2);
        waitFor("icon on desk 2", () -> deskCounts(m)[1] == 2);
        // Each step is {game action, expected pageOffset, expected selectedSlot}. A page holds
        // four slots in two rows of two: top 0 and 1, bottom 2 and 3. RIGHT from slot 3 turns to
        // offset 4, slot 0. Room 1's eight desks end at offset 4, so DOWN on the bottom row and
        // RIGHT on slot 3 stay put there. UP from the top row of offset 4 goes back to offset 0,
        // slot 3.
        int[][] steps = {{Canvas.UP, 0, 0}, {Canvas.RIGHT, 0, 1}, {Canvas.DOWN, 0, 3},
                {Canvas.RIGHT, 4, 0}, {Canvas.DOWN, 4, 2}, {Canvas.DOWN, 4, 2}, {Canvas.RIGHT, 4, 3},
                {Canvas.RIGHT, 4, 3}, {Canvas.UP, 4, 1}, {Canvas.UP, 0, 3}, {Canvas.LEFT, 0, 2}};
        for (int[] step : steps) {
            press(m, step[0]);
            assertEquals(step[1], field(MainChess.class, m, "pageOffset"));
            assertEquals(step[2], field(MainChess.class, m, "selectedSlot"));
        }
    }

    @Test
    public void downFromTheFourthOfFiveDesksFlipsToTheFifth() throws Exception {
        final MainChess m = registered("pw");
        // DOWN then FIRE opens room 2, which has five desks. RIGHT and DOWN reach slot 3, the
        // fourth desk. The next DOWN turns to offset 4, slot 0, the fifth desk, even though that
        // page has only one desk.
        press(m, Canvas.DOWN);
        press(m, Canvas.FIRE);
        waitFor("desk view", () -> deskView(m) && deskCounts(m).length == 5);
        press(m, Canvas.RIGHT);
        press(m, Canvas.DOWN);
        press(m, Canvas.DOWN);
        assertEquals(4, field(MainChess.class, m, "pageOffset"));
        assertEquals(0, field(MainChess.class, m, "selectedSlot"));
    }

    @Test
    public void playerInfoOfAnOccupiedDesk() throws Exception {
        final MainChess m = inRoom();
        Bot bot = new Bot(5129).register("b");
        bot.enterAndSit(1, 1);
        // The label only appears among menuItems once the phone knows desk 1 is occupied, so
        // waiting for it also waits for the bot's seat update.
        waitFor("icon on desk 1", () -> ((java.util.Vector) field(MainChess.class, m, "menuItems")).contains("\u73a9\u5bb6\u4fe1\u606f"));
        option(m, -6, "\u73a9\u5bb6\u4fe1\u606f");
        // Screen 5 shows the bot's id, and the left soft key returns to the desk view (15).
        waitFor("player info", () -> m.screenState == 5 && text(m).contains(bot.id));
        soft(m, -6);
        assertEquals(15, m.screenState);
    }

    @Test
    public void sitStandUpAndATakenSeat() throws Exception {
        final MainChess m = inRoom();
        // FIRE on slot 0 sits the phone down: its status becomes 7 and the right soft key becomes
        // standUpCommand, which the next press uses to stand up again (status 5, desk 0 count 0).
        press(m, Canvas.FIRE);
        waitFor("seated", () -> canvas(m).rightCommand == MainChess.standUpCommand);
        assertEquals(7, m.me.status);
        soft(m, -7);
        waitFor("standing", () -> m.me.status == 5 && deskCounts(m)[0] == 0);

        Bot first = new Bot(5129).register("b1");
        first.enterAndSit(1, 2);
        Bot second = new Bot(5129).register("b2");
        second.send(Bot.msg(ProtocolFields.LOBBY_ENTER_FIELDS, "userid", second.id, "roomid", "1"));
        press(m, Canvas.RIGHT);
        // The phone must not have seen the second player yet, so it asks and the server refuses.
        for (int attempt = 0; !(current(m) instanceof Alert); attempt++) {
            // At most five rounds, so a phone that never shows the refusal fails instead of
            // looping.
            assertTrue(attempt < 5);
            waitFor("desk 2 half taken", () -> deskCounts(m)[1] == 2);
            // The second bot takes seat 0 of desk 2 just before the phone's FIRE, so the phone
            // asks for a seat the server already gave away.
            second.send(Bot.msg(ProtocolFields.LOBBY_SEAT_FIELDS, "userid", second.id, "roomid", "1",
                    "deskid", "2", "seatid", "0"));
            press(m, Canvas.FIRE);
            // The pause lets the server's answer reach the phone. The second bot then stands so
            // that, if no alert came, the next round starts from the same half-taken desk.
            Thread.sleep(1500);
            second.send(Bot.msg(ProtocolFields.LOBBY_UP_FIELDS, "userid", second.id, "roomid", "1"));
        }
        assertTrue(((Alert) current(m)).getString().contains("\u5ea7\u4f4d\u88ab\u5360\u7528"));
        // After the refusal the phone is still standing (status 5).
        assertEquals(5, m.me.status);
    }

    @Test
    public void changeRoomThenLeave() throws Exception {
        final MainChess m = inRoom();
        // The left soft key's options menu offers a room change, which leads to the room list;
        // FIRE then enters the first room again, and another option leads out to the main menu.
        option(m, -6, "\u6362 \u623f \u95f4");
        waitFor("room list", () -> roomList(m));
        press(m, Canvas.FIRE);
        waitFor("desk view", () -> deskView(m));
        option(m, -6, "\u79bb     \u5f00");
        waitFor("main menu", () -> mainMenu(m));
    }

    @Test
    public void profileUpdateIsAcknowledgedAndStored() throws Exception {
        final MainChess m = registered("pw");
        // Leaves the room list for the main menu, then opens the profile submenu at index 2, and
        // FIRE opens the nickname form.
        pickMenu(m, 4);
        waitFor("main menu", () -> mainMenu(m));
        pickMenu(m, 2);
        press(m, Canvas.FIRE);
        Form nick = form(m);
        ((TextField) nick.get(0)).setString("abc\u5c0f\u5c0f\u5c0f\u5c0f");
        m.commandAction(MainChess.okCommand, nick);
        waitFor("refused nickname", () -> current(m) instanceof Alert);
        ((TextField) nick.get(0)).setString("\u5c0f\u660e");
        m.commandAction(MainChess.okCommand, nick);
        waitFor("submenu", () -> current(m) == canvas(m));
        pickMenu(m, 1);
        // The list opened by the second submenu entry starts with index 1 selected. UP and FIRE
        // pick index 0, which is later stored as sex "0".
        assertEquals(1, canvas(m).selectedIndex);
        press(m, Canvas.UP);
        press(m, Canvas.FIRE);
        pickMenu(m, 2);
        assertTrue(text(m).contains(m.me.playerId));
        soft(m, -6);
        soft(m, -6);
        // After the two left soft keys the update is sent. The reply sets me.nick and returns to
        // the six-item main menu, and both values are then checked in the record store.
        waitFor("update acknowledged", () -> "\u5c0f\u660e".equals(m.me.nick) && items(m).size() == 6);
        assertEquals("0", MainChess.readRecord("sex"));
        assertEquals("\u5c0f\u660e", MainChess.readRecord("nick"));
    }

    @Test
    public void profileUpdateOfAnUnknownIdFails() throws Exception {
        // The first start creates the emulator that holds the record stores, so writeRecord has
        // somewhere to write. The restart then reads "99999" as the stored id.
        startToMenu();
        MainChess.writeRecord("99999", "userid_test");
        final MainChess m = startToMenu();
        pickMenu(m, 2);
        soft(m, -6);
        // Submitting the profile of an id the server does not know ends in an Alert with the
        // failure text.
        assertTrue(alertText(m).contains("\u66f4\u65b0\u5931\u8d25"));
    }

    @Test
    public void serverNoticeQuestionAndExitDialog() throws Exception {
        final MainChess m = registered("pw");
        // Operator command "notice 0" shows text with continueCommand on the left; continuing
        // returns to the room list (11, five items).
        server.operator("notice 0 hello");
        waitFor("notice", () -> text(m).contains("hello") && canvas(m).leftCommand == MainChess.continueCommand);
        soft(m, -6);
        waitFor("back to rooms", () -> m.screenState == 11 && items(m).size() == 5);

        // An "ask" shows a question (screen 2) with yesCommand on the right. Pressing it must make
        // the server print the phone's answer, which is read back through the teed log.
        server.operator("ask 0 sure?");
        waitFor("question", () -> m.screenState == 2 && canvas(m).rightCommand == MainChess.yesCommand);
        soft(m, -7);
        waitFor("reply", () -> log.toString().contains(m.me.playerId + " answered dialog") && log.toString().contains(": yes"));
        waitFor("back to rooms", () -> roomList(m));

        // "notice 1" differs from "notice 0": after continue the MIDlet ends, so current MIDlet is
        // no longer m.
        server.operator("notice 1 bye");
        waitFor("exit notice", () -> canvas(m).leftCommand == MainChess.continueCommand);
        soft(m, -6);
        waitFor("exit", () -> destroyed(m));
    }

    @Test
    public void exitLogsOut() throws Exception {
        final MainChess m = registered("pw");
        pickMenu(m, 4);
        waitFor("main menu", () -> mainMenu(m));
        // On the main menu the left soft key exits.
        soft(m, -6);
        waitFor("exit", () -> destroyed(m));
        // The account is free again: logging in with it is answered with its profile.
        Bot same = new Bot(5129);
        // A fresh Bot logs on with the phone's id and password "pw". Getting a PROFILE with that
        // userid shows the server accepts the account again, whereas the refusal test shows a
        // login is refused while the account is in use.
        unnamed.MapMessage logon = Bot.msg(ProtocolFields.LOBBY_LOGON_FIELDS, "authtype", "8", "password", "pw");
        logon.setEncodedValue("username", m.me.playerId);
        same.send(logon);
        assertEquals(m.me.playerId, same.await("PROFILE").getValue("userid"));
    }

    /** Copies the server's log lines to the console and keeps them for the dialog test. */
    private static final class TeeStream extends OutputStream {
        /**
         * Both targets get every byte, first a then b.
         */
        private final OutputStream a;
        private final OutputStream b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        /**
         * Synchronized so that the console and the log receive bytes in the same order when
         * several threads print.
         */
        public synchronized void write(int c) throws IOException {
            a.write(c);
            b.write(c);
        }
    }
}
