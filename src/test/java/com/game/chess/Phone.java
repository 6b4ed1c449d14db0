/*
 * Starts MainChess inside MicroEmulator's headless device and gives the tests small helpers to
 * press keys, read private state and wait for asynchronous screen changes. One emulator is kept
 * for the whole test run, so every start is a new MIDlet over the same in-memory record stores.
 * The screen checks each combine several conditions because MainChess sets its state number before
 * it fills the canvas. Tests drive everything through the menu canvas, and poll with waitFor until
 * the phone reaches the expected screen.
 */
package com.game.chess;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.MenuCanvas;

/**
 * Test helper: runs MainChess in MicroEmulator's headless device, as org.microemu.app.Headless
 * does, and keeps the emulator so that the MIDlet can start again over the same record stores.
 */
final class Phone {

    /**
     * Created on the first start and reused afterwards; record stores live in memory, so stored
     * values last for the JVM's lifetime.
     */
    private static Common emulator;

    static MainChess start() throws Exception {
        if (emulator == null) {
            // The Headless instance is only used to get its configured emulator. initParams then
            // selects in-memory record stores, the system class loader, MainChess as the MIDlet
            // and the default device.
            emulator = (Common) field(Headless.class, new Headless(), "emulator");
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader",
                    "system", MainChess.class.getName())), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // Every call starts a new MainChess; the one just started is fetched from MIDletBridge.
        emulator.initMIDlet(true);
        return (MainChess) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts MainChess and waits for the main menu. */
    static MainChess startToMenu() throws Exception {
        final MainChess m = start();
        waitFor("main menu", () -> mainMenu(m));
        return m;
    }

    /** Registers a new account through the menu and opens the room list. */
    static MainChess registered(String password) throws Exception {
        final MainChess m = startToMenu();
        pickMenu(m, 1);
        Form form = form(m);
        m.passwordField.setString(password);
        m.commandAction(MainChess.registerCommand, form);
        waitFor("registration", () -> registeredShown(m));
        // The right soft key on the registration screen leads on to the room list.
        soft(m, -7);
        waitFor("room list", () -> roomList(m));
        return m;
    }

    /** A new account's desk view of room 1. */
    static MainChess inRoom() throws Exception {
        final MainChess m = registered("pw");
        press(m, javax.microedition.lcdui.Canvas.FIRE);
        waitFor("desk view", () -> deskView(m));
        return m;
    }

    /** The screen's state is set before its items, so each waits for what follows it too. */
    static boolean mainMenu(MainChess m) {
        // The main menu is screen 12 on the canvas with six items.
        return m.screenState == 12 && current(m) == canvas(m) && items(m).size() == 6;
    }

    static boolean registeredShown(MainChess m) {
        // Screen 103 with okCommand already on the right soft key, so a following soft(m, -7) acts
        // on this screen.
        return m.screenState == 103 && text(m).contains("\u7ee7\u7eed") && canvas(m).rightCommand == MainChess.okCommand;
    }

    static boolean roomList(MainChess m) {
        // The room list is screen 11 on the canvas with five items.
        return m.screenState == 11 && current(m) == canvas(m) && items(m).size() == 5;
    }

    static boolean deskView(MainChess m) {
        // Screen 15 with the player standing (status 5) and the desks no longer hidden.
        return m.screenState == 15 && m.me.status == 5 && !(Boolean) field(MainChess.class, m, "deskHidden");
    }

    static int[] deskCounts(MainChess m) {
        return (int[]) field(MainChess.class, m, "deskCounts");
    }

    /** Logs in through the menu's form with these values; returns the form. */
    static Form login(final MainChess m, String id, String password) throws Exception {
        pickMenu(m, 0);
        Form form = form(m);
        m.userField.setString(id);
        m.passwordField.setString(password);
        m.commandAction(MainChess.okCommand, form);
        return form;
    }

    static Form form(final MainChess m) throws InterruptedException {
        waitFor("a form", () -> current(m) instanceof Form);
        return (Form) current(m);
    }

    static String formText(Form f) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            // Only StringItem texts are joined, so other items such as text fields add nothing.
            if (f.get(i) instanceof StringItem) {
                text.append(((StringItem) f.get(i)).getText());
            }
        }
        return text.toString();
    }

    /** Opens the in-canvas options menu by its soft key and picks the item with this label. */
    static void option(MainChess m, int softKey, String label) {
        soft(m, softKey);
        // Each round checks the highlighted item before pressing DOWN. A label not found after
        // nine presses fails the test, since fail throws.
        for (int i = 0; !m.currentMenuItem().equals(label); i++) {
            if (i > 8) {
                fail("no menu item " + label);
            }
            press(m, javax.microedition.lcdui.Canvas.DOWN);
        }
        press(m, javax.microedition.lcdui.Canvas.FIRE);
    }

    static boolean destroyed(MainChess m) {
        // Also true once any newer MIDlet has started, not only after m has ended.
        return MIDletBridge.getCurrentMIDlet() != m;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds; fail throws an AssertionError, which ends the
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static MenuCanvas canvas(MainChess m) {
        return (MenuCanvas) field(MainChess.class, m, "menuCanvas");
    }

    /** A game action (Canvas.UP ...) pressed on the menu canvas. */
    static void press(MainChess m, int gameAction) {
        MenuCanvas c = canvas(m);
        // getKeyCode gives this device's key code for the game action, so the canvas sees a real
        // key press.
        c.keyPressed(c.getKeyCode(gameAction));
    }

    /** The left (-6) or right (-7) soft key. */
    static void soft(MainChess m, int keyCode) {
        canvas(m).keyPressed(keyCode);
    }

    /** Moves the main menu's selection down to index and picks it. */
    static void pickMenu(MainChess m, int index) {
        for (int i = 0; i < index; i++) {
            press(m, javax.microedition.lcdui.Canvas.DOWN);
        }
        press(m, javax.microedition.lcdui.Canvas.FIRE);
    }

    static String text(MainChess m) {
        return (String) field(MenuCanvas.class, canvas(m), "text");
    }

    static Vector items(MainChess m) {
        return (Vector) field(MenuCanvas.class, canvas(m), "items");
    }

    static Displayable current(MainChess m) {
        return m.display.getCurrent();
    }

    static Object field(Class type, Object owner, String name) {
        try {
            // getDeclaredField only finds fields declared on that exact class, not inherited ones.
            // Reflection errors turn into an unchecked IllegalStateException, so callers need no
            // throws clause.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
