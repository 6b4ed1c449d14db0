/*
 * Plays whole games between a MainChess and a Bot through one GameServer, shared by the class on
 * port 5129. Each test gets a phone in room 1 from inRoom and seats it and a bot with game. It
 * then drives the phone by key presses and soft keys while the bot sends protocol messages, and
 * reads state from MainChess fields by reflection through field. Waiting is by condition, since
 * the phone reacts asynchronously, and logoutAll after every test frees desk 1 for the next one.
 */
package com.game.chess;

import static com.game.chess.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;
import unnamed.MapMessage;
import unnamed.Message;
import unnamed.ProtocolFields;

/** Games: MainChess plays a bot through the stand-in server. */
public class GameJobsTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer();
        server.start(5129);
    }

    @After
    public void botsLeave() throws Exception {
        Bot.logoutAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static int gameState(MainChess m) {
        // Reads the private field by reflection and unboxes it; the tests name its values by their
        // waitFor labels, such as 10 for the own turn and 20 for the opponent's.
        return (Integer) field(MainChess.class, m, "gameState");
    }

    static int[] ints(MainChess m, String name) {
        return (int[]) field(MainChess.class, m, name);
    }

    static int[][] board(MainChess m) {
        return (int[][]) field(MainChess.class, m, "board");
    }

    /** The phone in its desk view and a bot sit at desk 1 of room 1; the first to sit plays red. */
    static Bot game(final MainChess m, boolean phoneRed) throws Exception {
        // The bot registers before anyone sits, so only the seating order below decides the
        // colours.
        Bot bot = new Bot(5129).register("b");
        if (phoneRed) {
            press(m, Canvas.FIRE);
            // The bot sits only once the phone is seated, so the phone is first.
            waitFor("seated", () -> m.me.status == 7);
            bot.enterAndSit(1, 1);
        } else {
            bot.enterAndSit(1, 1);
            // Here the phone waits until its desk view shows the bot at desk 1 before it sits
            // second.
            waitFor("desk 1 half taken", () -> deskCounts(m)[0] == 2);
            press(m, Canvas.FIRE);
        }
        awaitGame(m, phoneRed);
        // Draining GAMESTART moves the bot's inbox past the game start before the test's own
        // awaits.
        bot.await("GAMESTART");
        return bot;
    }

    static void awaitGame(final MainChess m, boolean phoneRed) throws InterruptedException {
        // startGame lets keys through (gameHidden false) only after it sets gameState
        waitFor("game", () -> m.screenState == 16 && gameState(m) == (phoneRed ? 10 : 20)
                && !(Boolean) field(MainChess.class, m, "gameHidden"));
    }

    /** selectDefaultSquare puts the cursor on an own piece just after the turn begins. */
    static boolean ownTurn(MainChess m) {
        int[] c = ints(m, "cursorPos");
        // board is indexed row first, so cursor (0,3) reads board[3][0]; a negative x fails the
        // check.
        return gameState(m) == 10 && c[0] >= 0 && board(m)[c[1]][c[0]] < 8;
    }

    /** Moves the cursor, then the target, by keys; squares are in the phone's own view. */
    static void move(final MainChess m, int fx, int fy, int tx, int ty) throws Exception {
        waitFor("own turn", () -> ownTurn(m));
        steer(m, "cursorPos", fx, fy);
        press(m, Canvas.FIRE);
        // After the first FIRE, gameState must be 11, the state in which the target is steered.
        assertEquals(11, gameState(m));
        steer(m, "targetPos", tx, ty);
        press(m, Canvas.FIRE);
    }

    static void steer(MainChess m, String which, int x, int y) {
        int[] pos = ints(m, which);
        while (pos[0] != x) {
            // Each press must move the position one step toward the goal, or the loop never ends;
            // UP raises y.
            press(m, pos[0] < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (pos[1] != y) {
            press(m, pos[1] < y ? Canvas.UP : Canvas.DOWN);
        }
    }

    /** A bot move in red's coordinates. */
    static void botMove(Bot bot, String piece, int fx, int fy, int tx, int ty) throws Exception {
        // Every bot move claims a spare time of 30 and isjiangjun 0.
        bot.send(Bot.msg(ProtocolFields.CHES_MOVE_FIELDS, "userid", bot.id, "chessman", piece,
                "fromx", "" + fx, "fromy", "" + fy, "tox", "" + tx, "toy", "" + ty, "isjiangjun", "0",
                "sparetime", "30"));
    }

    static void botEnd(Bot bot, String requester, int type, int state) throws Exception {
        bot.send(Bot.msg(ProtocolFields.CHES_ENDGAM_FIELDS, "requestplayer", requester, "endtype",
                "" + type, "state", "" + state));
    }

    /** Waits until the score board shows both players' points and counts. */
    static void scoreBoard(final MainChess m) throws InterruptedException {
        // indexOf differing from lastIndexOf means the marker string appears at least twice, once
        // for each player.
        waitFor("score board", () -> m.screenState == 14
                && text(m).indexOf("\u65ad\u7ebf\u7387") != text(m).lastIndexOf("\u65ad\u7ebf\u7387"));
    }

    /** Both continue after a game; the phone waits on its waiting screen, then the game starts. */
    static void rematch(final MainChess m, Bot bot, boolean phoneRed) throws Exception {
        soft(m, -7);
        waitFor("waiting screen", () -> m.screenState == 6 && text(m).contains(m.me.nick + "  \u5c31\u7eea"));
        // The bot's RESTART, sent once the phone is on its waiting screen, starts the next game.
        bot.send(Bot.msg(ProtocolFields.LOBBY_RESTART_FIELDS, "userid", bot.id, "gameid", "1012"));
        awaitGame(m, phoneRed);
    }

    @Test
    public void firstSeatedPlaysRedAndMovesFirst() throws Exception {
        MainChess m = inRoom();
        game(m, true);
        assertTrue(MainChess.redSide);
        assertTrue(m.me.red);
        assertEquals(30, MainChess.chessTime);
        assertEquals(180, MainChess.stepTime);
        // myClock[0] starts at chessTime times 60, so 30 gives 1800.
        assertEquals(30 * 60, ints(m, "myClock")[0]);
    }

    @Test
    public void blackMovesAreConvertedBothWaysAndIllegalOnesStayLocal() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, false);
        assertFalse(MainChess.redSide);
        // Red's (0,3) to (0,4) shows in the phone's black view with both axes flipped, x to 8 − x
        // and y to 9 − y, so the piece lands at column 8, row 5.
        botMove(bot, "RZ", 0, 3, 0, 4);
        waitFor("replayed", () -> gameState(m) == 10);
        assertEquals(16, board(m)[5][8]);
        assertEquals(8, board(m)[6][8]);

        waitFor("own turn", () -> ownTurn(m));
        steer(m, "cursorPos", 0, 3);
        press(m, Canvas.FIRE);
        steer(m, "targetPos", 1, 3);
        press(m, Canvas.FIRE);
        assertEquals(11, gameState(m));
        // The first target is refused on the phone: the state stays 11, board[3][0] still holds 6,
        // and the MOVE the bot gets below is the later one.
        assertEquals(6, board(m)[3][0]);
        steer(m, "targetPos", 0, 4);
        press(m, Canvas.FIRE);
        MapMessage sent = bot.await("MOVE");
        // The phone's (0,3) to (0,4) goes out flipped the same way: 8 − 0 = 8, 9 − 3 = 6 and 9 − 4
        // = 5.
        assertEquals("BZ", sent.getValue("chessman"));
        assertEquals("8", sent.getValue("fromx"));
        assertEquals("6", sent.getValue("fromy"));
        assertEquals("8", sent.getValue("tox"));
        assertEquals("5", sent.getValue("toy"));
        waitFor("verdict", () -> gameState(m) == 20);
    }

    @Test
    public void checkIsMarkedAndAThirdCheckIsWarned() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        move(m, 1, 2, 4, 2);
        assertEquals("0", bot.await("MOVE").getValue("isjiangjun"));
        // the bot clears the file, so the cannon checks over the own pawn
        botMove(bot, "BZ", 4, 6, 3, 6);
        move(m, 0, 3, 0, 4);
        assertEquals("1", bot.await("MOVE").getValue("isjiangjun"));
        waitFor("check mark", () -> (Integer) field(MainChess.class, m, "checkFlag") == 2);
        botMove(bot, "BZ", 8, 6, 8, 5);
        move(m, 0, 4, 0, 5);
        bot.await("MOVE");
        botMove(bot, "BZ", 8, 5, 8, 4);
        move(m, 0, 5, 0, 6);
        // After two more moves the phone passes through gameState 13, waited for as the warning,
        // before the opponent's turn.
        waitFor("warning", () -> gameState(m) == 13);
        waitFor("opponent's turn", () -> gameState(m) == 20);
    }

    @Test
    public void chatByPhraseAndByOwnText() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        option(m, -7, "\u804a     \u5929");
        waitFor("phrases", () -> current(m) instanceof List);
        List list = (List) current(m);
        // Item 1 goes out hex-encoded, so the bot reads it back with getValueUnicode, and it also
        // becomes the phone's own remark.
        list.setSelectedIndex(1, true);
        m.commandAction(MainChess.okCommand, list);
        assertEquals(MainChess.chatPhrases[1], bot.await("CHAT").getValueUnicode("message"));
        assertEquals(MainChess.chatPhrases[1], m.me.remark);

        MapMessage chat = Bot.msg(ProtocolFields.CHES_CHAT_FIELDS, "userid", bot.id);
        chat.setEncodedValue("message", "\u4f60\u597d");
        bot.send(chat);
        // The bot's encoded text arrives decoded as the opponent's remark.
        waitFor("bubble", () -> "\u4f60\u597d".equals(m.opponent.remark));

        option(m, -7, "\u804a     \u5929");
        waitFor("phrases", () -> current(m) instanceof List);
        // Confirming the list without changing the selection opens a form whose first item is a
        // TextField for the player's own text.
        m.commandAction(MainChess.okCommand, current(m));
        Form own = form(m);
        ((TextField) own.get(0)).setString("my words");
        m.commandAction(MainChess.okCommand, own);
        assertEquals("my words", bot.await("CHAT").getValueUnicode("message"));
        // The record store keeps the text in its encodeUnicode form.
        assertEquals(Message.encodeUnicode("my words"), MainChess.readRecord("chat"));
        option(m, -7, "\u804a     \u5929");
        waitFor("phrases", () -> current(m) instanceof List);
        // The saved text shows as item 1 of the list the next time.
        assertEquals("my words", ((List) current(m)).getString(1));
    }

    @Test
    public void drawOffersBothWaysThenANewGame() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        String me = m.me.playerId;
        option(m, -7, "\u6c42     \u548c");
        // The offer waits in gameState 100; LEFT then FIRE sends it with state 0.
        assertEquals(100, gameState(m));
        press(m, Canvas.LEFT);
        press(m, Canvas.FIRE);
        assertEquals("0", bot.await("ENDGAM").getValue("state"));
        // The bot answers with state 2, which the phone shows as gameState 201 before play
        // resumes.
        botEnd(bot, me, 0, 2);
        waitFor("refused", () -> gameState(m) == 201);
        waitFor("play on", () -> gameState(m) == 10);

        option(m, -7, "\u6c42     \u548c");
        press(m, Canvas.LEFT);
        press(m, Canvas.FIRE);
        bot.await("ENDGAM");
        // Answer state 1 leads to gameState 51, waited for as the draw, and to a GAMEOVER with
        // winnerid 0.
        botEnd(bot, me, 0, 1);
        waitFor("draw", () -> gameState(m) == 51);
        assertEquals("0", bot.await("GAMEOVER").getValue("winnerid"));
        scoreBoard(m);
        assertTrue(text(m).contains("\u672c\u5c40\u5f97\u5206:0\n"));

        rematch(m, bot, true);
        move(m, 0, 3, 0, 4);
        bot.await("MOVE");
        botEnd(bot, bot.id, 0, 0);
        // A bot offer puts the phone in gameState 200; with no key pressed, its reply carries
        // state 2 and the turn passes to the bot.
        waitFor("offer", () -> gameState(m) == 200);
        MapMessage answer = bot.await("ENDGAM");
        assertEquals("2", answer.getValue("state"));
        waitFor("opponent's turn", () -> gameState(m) == 20);

        botEnd(bot, bot.id, 0, 0);
        waitFor("offer", () -> gameState(m) == 200);
        press(m, Canvas.RIGHT);
        // RIGHT then FIRE answers the offer with state 1, and the game ends with winnerid 0.
        press(m, Canvas.FIRE);
        assertEquals("1", bot.await("ENDGAM").getValue("state"));
        assertEquals("0", bot.await("GAMEOVER").getValue("winnerid"));
        scoreBoard(m);
    }

    @Test
    public void resignShowsTheLossOnBothScoreBoards() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        option(m, -7, "\u8ba4     \u8f93");
        assertEquals(101, gameState(m));
        press(m, Canvas.LEFT);
        press(m, Canvas.FIRE);
        assertEquals("1", bot.await("ENDGAM").getValue("endtype"));
        MapMessage over = bot.await("GAMEOVER");
        assertEquals(bot.id, over.getValue("winnerid"));
        waitFor("lost", () -> gameState(m) == 41);
        scoreBoard(m);
        assertTrue(text(m).contains("\u7ea2\u65b9\u8d1f"));
        // The text must hold both the -10 and the +10 entry, one for each side.
        assertTrue(text(m).contains("\u672c\u5c40\u5f97\u5206:-10"));
        assertTrue(text(m).contains("\u672c\u5c40\u5f97\u5206:+10"));
    }

    @Test
    public void takingTheKingEndsTheGame() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        move(m, 0, 3, 0, 4);
        bot.await("MOVE");
        // The bot's BJ moves along file 4 from row 9 to row 0 in red's coordinates, taking what
        // stands there, and a GAMEOVER naming the bot follows.
        botMove(bot, "BJ", 4, 9, 4, 0);
        assertEquals(bot.id, bot.await("GAMEOVER").getValue("winnerid"));
        waitFor("lost", () -> gameState(m) == 41);
        scoreBoard(m);
    }

    @Test
    public void ownAndOpponentTimeOut() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        int[] clock = ints(m, "myClock");
        // Writing into the phone's own array shortens its clock, so the phone reports a time out
        // by itself with ENDGAM endtype 2, state 3.
        clock[0] = 3;
        clock[1] = 3;
        MapMessage end = bot.await("ENDGAM");
        assertEquals("2", end.getValue("endtype"));
        assertEquals("3", end.getValue("state"));
        waitFor("own time out", () -> gameState(m) == 43);
        scoreBoard(m);

        rematch(m, bot, true);
        move(m, 0, 3, 0, 4);
        bot.await("MOVE");
        // The bot reports its own time out the same way, so the phone wins and shows gameState 33.
        botEnd(bot, bot.id, 2, 3);
        waitFor("opponent's time out", () -> gameState(m) == 33);
        assertEquals(m.me.playerId, bot.await("GAMEOVER").getValue("winnerid"));
        scoreBoard(m);
    }

    @Test
    public void playerInfoInGame() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        option(m, -7, "\u73a9\u5bb6\u4fe1\u606f");
        // screenState 5 lists both players with the own nick marked, and soft key -6 returns to
        // 16.
        waitFor("both players' info", () -> m.screenState == 5
                && text(m).contains(m.me.nick + " (\u81ea\u5df1)") && text(m).contains(bot.id));
        soft(m, -6);
        assertEquals(16, m.screenState);
    }

    @Test
    public void leavingMidGameEndsItForTheOther() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        option(m, -7, "\u56de\u4e3b\u83dc\u5355");
        waitFor("main menu", () -> mainMenu(m));
        // Leaving mid-game sends the bot an EXPSTATE carrying its own id and a GAMEOVER naming it
        // winner.
        assertEquals(bot.id, bot.await("EXPSTATE").getValue("userid"));
        assertEquals(bot.id, bot.await("GAMEOVER").getValue("winnerid"));

        // Logs the bot out now, so desk 1 is free for a second phone.
        Bot.logoutAll();
        final MainChess other = inRoom();
        Bot leaver = game(other, true);
        // Here the bot leaves the room, and the phone reaches gameState 34 and its score board.
        leaver.send(Bot.msg(ProtocolFields.LOBBY_LEAVEROOM_FIELDS, "userid", leaver.id, "roomid", "1"));
        waitFor("opponent left", () -> gameState(other) == 34);
        scoreBoard(other);
    }

    @Test
    public void aNewcomerWhileOnTheScoreBoardIsRecorded() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        // The bot ends with endtype 1, as the phone does when it resigns.
        botEnd(bot, bot.id, 1, 0);
        scoreBoard(m);
        bot.send(Bot.msg(ProtocolFields.LOBBY_LEAVEROOM_FIELDS, "userid", bot.id, "roomid", "1"));
        // The opponent's id is emptied when the bot leaves, so the newcomer can only be recorded
        // afresh.
        waitFor("opponent left", () -> m.opponent.playerId.length() == 0);
        Bot newcomer = new Bot(5129).register("n");
        newcomer.enterAndSit(1, 1);
        waitFor("newcomer recorded", () -> newcomer.id.equals(m.opponent.playerId) && m.opponent.ready);
    }

    @Test
    public void afterAGameWaitBackToRoomChangeRoomOrLeave() throws Exception {
        final MainChess m = inRoom();
        Bot bot = game(m, true);
        String[] options = {null, "\u56de \u623f \u95f4", "\u6362 \u623f \u95f4", "\u79bb     \u5f00"};
        // screens pairs with options: 15 is checked as the desk view, 11 as the room list and 12
        // as the main menu; null continues by soft keys instead of a menu option.
        int[] screens = {15, 15, 11, 12};
        for (int i = 0; i < options.length; i++) {
            if (i == 2) {
                // the bot sits first at desk 2, so the phone, which sat first before, sits second
                bot.send(Bot.msg(ProtocolFields.LOBBY_UP_FIELDS, "userid", bot.id, "roomid", "1", "deskid", "1"));
                bot.send(Bot.msg(ProtocolFields.LOBBY_SEAT_FIELDS, "userid", bot.id, "roomid", "1",
                        "deskid", "2", "seatid", "0"));
            }
            if (i > 0) {
                // Pass 1 uses desk 1 (index 0); passes 2 and 3 use desk 2 (index 1), which RIGHT
                // selects.
                final int desk = i < 2 ? 0 : 1;
                waitFor("the bot alone at desk " + (desk + 1), () -> deskCounts(m)[desk] == 2);
                if (desk == 1) {
                    press(m, Canvas.RIGHT);
                }
                press(m, Canvas.FIRE);
                // The bot restarts only after the phone has sat.
                bot.send(Bot.msg(ProtocolFields.LOBBY_RESTART_FIELDS, "userid", bot.id, "gameid", "1012"));
                // the bot has sat longer now, so it plays red
                awaitGame(m, false);
            }
            if (i == 2) {
                // the bot continues, then the phone
                botEnd(bot, bot.id, 1, 0);
                // Pass 2 plays one extra game here, ended by the same bot message as every pass's
                // last game below.
                scoreBoard(m);
                bot.send(Bot.msg(ProtocolFields.LOBBY_RESTART_FIELDS, "userid", bot.id, "gameid", "1012"));
                soft(m, -7);
                awaitGame(m, false);
            }
            // Every pass ends with the bot's endtype 1, so the phone wins with gameState 32 and a
            // score of +10.
            botEnd(bot, bot.id, 1, 0);
            waitFor("won", () -> gameState(m) == 32);
            scoreBoard(m);
            assertTrue(text(m).contains("\u672c\u5c40\u5f97\u5206:+10"));
            if (options[i] == null) {
                soft(m, -7);
                // The first -7 leads to the waiting screen; once its right command is
                // standUpCommand, the second -7 leads back to the desk view.
                waitFor("waiting screen", () -> canvas(m).rightCommand == MainChess.standUpCommand);
                soft(m, -7);
            } else {
                option(m, -6, options[i]);
            }
            final int screen = screens[i];
            waitFor("screen " + screen, () -> screen == 15 ? deskView(m) : screen == 11 ? roomList(m) : mainMenu(m));
            if (screen == 11) {
                // From the room list, FIRE re-enters the room, so the next pass again begins in
                // the desk view.
                press(m, Canvas.FIRE);
                waitFor("desk view", () -> deskView(m));
            }
        }
    }
}
