/*
 * Checks what the game shows when the network fails, and that each MessageConnection keeps its own
 * session. Each test starts and stops its own server on port 5129.
 */
package com.game.chess;

import static com.game.chess.Phone.*;
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import standin.GameServer;
import unnamed.MapMessage;
import unnamed.MenuCanvas;
import unnamed.MessageConnection;
import unnamed.ProtocolFields;

/** Network failure and the polling connection under it. */
public class ConnectionTest {

    @Test
    public void unreachableServerShowsTheConnectError() throws Exception {
        final MainChess m = startToMenu();
        login(m, "10001", "x");
        // Waits for a MenuCanvas other than the game's main canvas; its text must hold the fixed
        // error string.
        waitFor("error screen", () -> current(m) instanceof MenuCanvas && current(m) != canvas(m));
        assertTrue(((String) field(MenuCanvas.class, current(m), "text")).contains("\u65e0\u6cd5\u8fde\u63a5\u6e38\u620f\u670d\u52a1\u5668"));
        try {
            // No server runs in this test, so the first exchange inside open throws.
            MessageConnection.open(m, "chess.example", true, false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void eachSessionGetsOnlyItsOwnMessagesAndEmptyPollsWait() throws Exception {
        GameServer server = new GameServer();
        server.start(5129);
        try {
            MainChess m = start();
            MessageConnection a = MessageConnection.open(m, "chess.example", true, false);
            MessageConnection b = MessageConnection.open(m, "chess.example", true, false);
            MapMessage logon = new MapMessage(ProtocolFields.LOBBY_LOGON_FIELDS);
            logon.setEncodedValue("username", "register");
            logon.setValue("password", "p");
            a.send(logon);
            long before = System.currentTimeMillis();
            assertNull(b.receive());
            // b has nothing queued, so receive polls, gets nothing back and sleeps pollWait, 500
            // ms without slow mode; the bound of 400 leaves room for timer slack.
            assertTrue(System.currentTimeMillis() - before >= 400);
            assertEquals("PROFILE", ((MapMessage) a.receive()).command);
            assertEquals("ROOMINFO", ((MapMessage) a.receive()).command);
        } finally {
            // Stopped even when an assertion fails, so the port is free for the next test.
            server.stop();
        }
    }

    @Test
    public void serverGoneShowsTheBusyAlertAndExits() throws Exception {
        GameServer server = new GameServer();
        server.start(5129);
        final MainChess m = registered("pw");
        // With the server gone, the game's next request fails, and that failure must lead to the
        // alert, the exit and the end of the receive loop.
        server.stop();
        waitFor("busy alert", () -> current(m) instanceof Alert
                && ((Alert) current(m)).getString().contains("\u7f51\u7edc\u7e41\u5fd9"));
        waitFor("exit", () -> destroyed(m));
        waitFor("receive loop ended", () -> !(Boolean) field(MainChess.class, m, "threadRunning"));
    }
}
