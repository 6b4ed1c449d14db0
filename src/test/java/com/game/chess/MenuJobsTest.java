/*
 * Drives MainChess through screens that need no server: splash, main menu, sound switch, help,
 * about, exit, and the offline checks of the login and profile entries. Each test starts the
 * MIDlet through Phone, presses keys on its menu canvas and reads state back. Restarts reuse the
 * emulator's in-memory record stores, which is how stored settings are seen again.
 */
package com.game.chess;

import static com.game.chess.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Start, sound, help, about, exit and the offline parts of login and profile, through MainChess
 * in the headless phone. */
public class MenuJobsTest {

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        MainChess m = start();
        // Screen 13 is the splash; the main menu follows on its own without a key press.
        assertEquals(13, m.screenState);
        waitFor("main menu", () -> mainMenu(m));
        assertEquals("\u5f00\u59cb\u6e38\u620f", items(m).elementAt(0));
        soft(m, -6);
        waitFor("exit", () -> destroyed(m));
    }

    @Test
    public void exitOnSplashQuits() throws Exception {
        MainChess m = start();
        assertEquals(13, m.screenState);
        // The left soft key already exits while the splash is showing.
        soft(m, -6);
        waitFor("exit", () -> destroyed(m));
    }

    @Test
    public void soundChoiceFlipsAndSurvivesRestart() throws Exception {
        MainChess m = startToMenu();
        assertEquals("\u58f0\u97f3 / \u5173", items(m).elementAt(3));
        // Picking the fourth entry flips its label and stores "1" under "sound". After the restart
        // the label comes back the same, and picking it again stores "0".
        pickMenu(m, 3);
        assertEquals("\u58f0\u97f3 / \u5f00", items(m).elementAt(3));
        assertEquals("1", MainChess.readRecord("sound"));
        soft(m, -6);
        waitFor("exit", () -> destroyed(m));

        MainChess again = startToMenu();
        assertEquals("\u58f0\u97f3 / \u5f00", items(again).elementAt(3));
        pickMenu(again, 3);
        assertEquals("0", MainChess.readRecord("sound"));
    }

    @Test
    public void helpAndAboutScreensReturnToMenu() throws Exception {
        MainChess m = startToMenu();
        pickMenu(m, 4);
        assertEquals("\u5e2e      \u52a9", canvas(m).title);
        // The help text ends with MainChess.rankTable, and the left soft key returns to the main
        // menu (12) with all six items.
        assertTrue(text(m).endsWith(MainChess.rankTable));
        soft(m, -6);
        assertEquals(6, items(m).size());
        assertEquals(12, m.screenState);

        pickMenu(m, 5);
        assertEquals("\u5173      \u4e8e", canvas(m).title);
        // The about screen's text carries the version "1.0.3"; after going back, the sixth entry
        // has the same label as the about screen's title.
        assertTrue(text(m).contains("1.0.3"));
        soft(m, -6);
        assertEquals("\u5173      \u4e8e", items(m).elementAt(5));
    }

    @Test
    public void profileWithoutIdShowsHint() throws Exception {
        MainChess m = startToMenu();
        // With no stored id, the profile entry only shows a hint Alert and the main menu stays as
        // it was.
        pickMenu(m, 2);
        waitFor("hint", () -> current(m) instanceof Alert);
        assertEquals(12, m.screenState);
        assertEquals(6, items(m).size());
    }

    @Test
    public void loginIgnoresBlankField() throws Exception {
        MainChess m = startToMenu();
        pickMenu(m, 0);
        assertEquals(4, m.screenState);
        waitFor("login form", () -> current(m) instanceof Form);
        Form form = (Form) current(m);
        // Only the password is filled. OK then leaves the same form showing and opens no
        // connection, and back returns to the main menu (12).
        m.passwordField.setString("secret");
        m.commandAction(MainChess.okCommand, form);
        assertSame(form, current(m));
        assertNull(m.connection);
        m.commandAction(MainChess.backCommand, form);
        assertEquals(12, m.screenState);
    }
}
