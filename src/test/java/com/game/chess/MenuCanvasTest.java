/*
 * Tests MenuCanvas on its own: key handling in several list states, soft-key routing and the save
 * and restore of screen state. Each canvas is built directly on one MainChess started once for the
 * class in the headless phone. list gives a canvas in state 0 with numbered items, and press turns
 * a game action into this canvas's key code, so the tests do not depend on device key numbers.
 */
package com.game.chess;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MenuCanvas;

public class MenuCanvasTest {

    private static MainChess game;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
    }

    private static MenuCanvas list(int size) {
        MenuCanvas c = new MenuCanvas(game);
        // State 0 is the wrapping vertical list; tests that need another layout switch with
        // setState afterwards.
        c.setState(0);
        for (int i = 0; i < size; i++) {
            c.addItem("item" + i, null);
        }
        return c;
    }

    private static void press(MenuCanvas c, int action) {
        c.keyPressed(c.getKeyCode(action));
    }

    @Test
    public void verticalListWrapsAndKeepsTheSelectionInView() {
        MenuCanvas c = list(10);
        press(c, Canvas.UP);
        // UP from index 0 wraps to the last item, 9. firstRow becomes 3, so rows 3 to 9, seven
        // rows, are in view with the selection at the bottom.
        assertEquals(9, c.selectedIndex);
        assertEquals(3, Phone.field(MenuCanvas.class, c, "firstRow"));
        press(c, Canvas.DOWN);
        // DOWN from 9 wraps back to 0, and firstRow returns to 0 so the first row is visible
        // again.
        assertEquals(0, c.selectedIndex);
        assertEquals(0, Phone.field(MenuCanvas.class, c, "firstRow"));
    }

    @Test
    public void scrollListStopsAtBothEnds() {
        MenuCanvas c = list(2);
        // State 5 does not wrap: UP at index 0 stays at 0, and a second DOWN at the last item
        // stays at 1.
        c.setState(5);
        press(c, Canvas.UP);
        assertEquals(0, c.selectedIndex);
        press(c, Canvas.DOWN);
        press(c, Canvas.DOWN);
        assertEquals(1, c.selectedIndex);
    }

    @Test
    public void imageGridDownStaysOnTheList() {
        MenuCanvas c = list(5);
        c.setState(7);
        // State 7 lays items out four to a row. From index 1, DOWN would reach 5, which does not
        // exist, so the selection stays; from index 0, DOWN reaches 4.
        press(c, Canvas.RIGHT);
        press(c, Canvas.DOWN);
        assertEquals(1, c.selectedIndex);
        press(c, Canvas.LEFT);
        press(c, Canvas.DOWN);
        assertEquals(4, c.selectedIndex);
    }

    @Test
    public void fullSaveIsRestoredOnceByPopState() {
        MenuCanvas c = list(3);
        c.title = "menu";
        c.addCommand(MainChess.okCommand);
        // A full save empties items and clears rightCommand, so the help text can use the canvas.
        // One popState brings back title, command, items and screenId 0, and a second popState
        // with nothing saved leaves the list empty.
        c.pushState(true);
        assertEquals(0, ((Vector) Phone.field(MenuCanvas.class, c, "items")).size());
        assertNull(c.rightCommand);
        c.setState(1);
        c.appendText("help");
        c.popState();
        assertEquals("menu", c.title);
        assertSame(MainChess.okCommand, c.rightCommand);
        assertEquals(3, ((Vector) Phone.field(MenuCanvas.class, c, "items")).size());
        assertEquals(0, Phone.field(MenuCanvas.class, c, "screenId"));
        c.popState();
        assertEquals(0, ((Vector) Phone.field(MenuCanvas.class, c, "items")).size());
    }

    @Test
    public void partialSaveOnlyClosesThePopup() {
        MenuCanvas c = list(3);
        c.selectedIndex = 2;
        c.actionMode = true;
        // A partial save only closes the action popup and resets the selection to 0; the three
        // items stay.
        c.pushState(false);
        assertFalse(c.actionMode);
        assertEquals(0, c.selectedIndex);
        assertEquals(3, ((Vector) Phone.field(MenuCanvas.class, c, "items")).size());
    }

    @Test
    public void softKeysGoToTheListenerUnlessInputIsLocked() {
        final Command[] got = new Command[1];
        MenuCanvas c = list(1);
        c.commandListener = new CommandListener() {
            public void commandAction(Command cmd, Displayable d) {
                got[0] = cmd;
            }
        };
        // Commands are added back first, then ok, so back sits on the left soft key (-6) and ok on
        // the right (-7).
        c.addCommand(MainChess.backCommand);
        c.addCommand(MainChess.okCommand);
        // While active is true, the right soft key reaches no listener; with it false, both soft
        // keys pass their command on.
        c.active = true;
        c.keyPressed(-7);
        assertNull(got[0]);
        c.active = false;
        c.keyPressed(-6);
        assertSame(MainChess.backCommand, got[0]);
        c.keyPressed(-7);
        assertSame(MainChess.okCommand, got[0]);
    }

    @Test
    public void textScreenMovesTheOpenMenu() {
        MenuCanvas c = list(0);
        c.setState(1);
        // With a text screen (state 1) and actionMode on, UP and DOWN move the selection in
        // MainChess's own menu rather than the canvas. UP from "a" wraps to "b", and DOWN wraps
        // back.
        game.initMenu(100, 100);
        game.addMenuItem("a");
        game.addMenuItem("b");
        c.actionMode = true;
        press(c, Canvas.UP);
        assertEquals("b", game.currentMenuItem());
        press(c, Canvas.DOWN);
        assertEquals("a", game.currentMenuItem());
    }
}
