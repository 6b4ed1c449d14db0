/*
 * A MIDlet client for an online board game that draws a paged list of desks, moves a selection
 * cursor over it, asks the server for a seat, and then sets up a board and two clocks for play.
 * Key events are routed by screenState: 15 goes to the desk list and 16 to play.
 * localPlayer.lastSeat decides whether the desk cursor may move. freeResources drops the fields of
 * the screen being left, after waiting for any paint in progress. startPlaying needs its images
 * loaded and both players set, and it starts an inner Animator thread that ticks the clocks and
 * clears remarks about once a second.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The static tables set in the static initializer give fixed coordinates inside a 176 by 193
 * drawing area. These tables and the images are static and shared through the class, while session
 * state such as players, cursor and clocks is per instance.
 */
public class MainChess extends MIDlet implements Runnable, CommandListener {
    private boolean optionFlag = false;
    private boolean modeFlag = false;
    /**
     * Built in the static initializer with command type 2, which is Command.BACK in MIDP, and
     * priority 1.
     */
    public static final Command registerCommand;
    private int modeValue;
    private boolean started;
    /**
     * Two offsets from a desk cell's origin: the first badge is drawn when the desk count is above
     * 0, the second when it is above 2.
     */
    public static final int[][] badgeOffsets;
    /**
     * Offset of the selector image from the highlighted cell's origin in cellPositions.
     */
    public static final int[] cursorOffset;
    public static final int[] loginButtonBounds;
    public static final int[] buttonBoundsRight;
    public static final int[] dialogBounds;
    /**
     * Index 0 (15) divides the total clock seconds to give clockUnit, and index 1 (5) divides
     * baseTime to give boardX; with chessTime 10, clockUnit is 600 / 15 = 40.
     */
    public static final int[] roomDivisors;
    public static final int[] bottomAvatarBox;
    public static final int[] avatarPositions;
    public static String sharedText = "";
    private static Image blackIcon;
    private static Image registerImage;
    public static int globalCounter;
    public static int globalIndex;
    private static Image seatImage;
    private static Image badgeImage;
    private static Image selectorImage;
    private static Image overlayImage;
    private static Image bgImage;
    private static Image pieceImage;
    private static Image boardImage2;
    public static Image boardImage;
    public static Image backgroundImage;
    public static MainChess instance;
    public static final String[] settingsItems;
    public static final String[] secondaryLabels;
    public static final String[] dialogLabels;
    public static final Command okCommand;
    public static Command menuCommand;
    /**
     * Picks which label suffix startPlaying appends to chatMessage.
     */
    public static boolean soundEnabled;
    public Player localPlayer;
    public Player opponentPlayer;
    public volatile Connection connection;
    /**
     * Selects key routing and which resources freeResources drops; freeResources logs 15 as the
     * desk screen and 16 as the playing screen.
     */
    public static int screenState;
    private String errorMessage;
    /**
     * Used only as the monitor for the 10 ms timed waits in waitUntilIdle.
     */
    private Object lock;
    private Player playerOne;
    private Player playerTwo;
    private String playerOneLabel;
    private String password;
    private Form aliasForm;
    private Form chatForm;
    private TextField chatField;
    private String chatHistory;
    private TextField aliasField;
    private String[] menuItems;
    /**
     * On screen 17 the action key fires okCommand only while this is 1.
     */
    private int listState;
    private Command resumeCommand;
    public String winnerId;
    private String lastPlayer;
    private String statusText;
    private String lastRoom;
    private Command deskCommand;
    /**
     * Number of desks; boardCounts holds one occupant count per desk, indexed from 0, and a count
     * above 2 marks a desk that cannot be joined.
     */
    private int cellCount;
    private int[] boardCounts;
    private Player[] deskPlayers;
    /**
     * Set once sendLeaveRequest sends its request; while true it blocks further sends and keeps
     * the overlay drawn on the desk list.
     */
    private boolean moveEnabled;
    private int cellWidth;
    private int cellHeight;
    /**
     * Index of the first desk on the visible page, changed only in steps of 6; the highlighted
     * desk is cursorRow + colIndex, with colIndex a slot from 0 to 5.
     */
    private int cursorRow;
    private int colIndex;
    /**
     * Top-left corner of each of the six visible desk slots, indexed by slot.
     */
    private final int[][] cellPositions;
    private GameCanvas gameCanvas;
    /**
     * Set from localPlayer.online in startPlaying; when true play starts in gameState 10 with the
     * cursor reset, otherwise in 20.
     */
    public static boolean boardFlipped;
    public static int chessTime;
    public static int baseTime;
    private int boardX;
    /**
     * Index 0 is the total seconds (chessTime * 60) and index 1 a second counter that starts at
     * baseTime; blackClock is the same except that its counter starts 5 higher.
     */
    private final int[] redClock;
    private final int[] blackClock;
    private Animator animator;
    private int animStep;
    private int blinkTimer;
    private int pieceWidth;
    private int captureCount;
    private int cursorHeight;
    /**
     * cursor, lastPosB, animFrom and animTo are board coordinate pairs, and startPlaying sets each
     * to -1, -1 for none.
     */
    private final int[] cursor;
    private final int[] lastPosB;
    private final int[] animFrom;
    private final int[] animTo;
    /**
     * -1 until startPlaying sets 10 or 20; the Animator branches on 10/11, 20, 200 and 21/13.
     */
    private int gameState;
    private int captureCount2;
    /**
     * Filled by startPlaying with the row arrays of a fresh 10 by 9 layout, so it must have at
     * least 10 rows or arraycopy throws.
     */
    private final int[][] boardState;
    private boolean gameOver;
    private boolean dialogChoice;
    private int drawCount;
    private int moveTimeout;
    private int endReason;
    private int drawCount2;
    private String chatMessage;
    private int clockUnit;
    private boolean chatPending;
    /**
     * Set on leaving the desk screen so that paintRoomList returns at once while that screen's
     * fields are being nulled.
     */
    private boolean boardLocked;
    private boolean loginPending;
    private boolean playClosed;

    private void updateMenuItems(boolean showPlayerInfo) {
        // Both items are removed before the leave item is added again, so no item is duplicated
        // and the leave item always stays last; the player-info item is added only for an occupied
        // desk.
        gameCanvas.popup.removeItem("\u73a9\u5bb6\u4fe1\u606f");
        gameCanvas.popup.removeItem("\u79bb     \u5f00");
        if (showPlayerInfo) {
            gameCanvas.popup.addItem("\u73a9\u5bb6\u4fe1\u606f");
        }

        gameCanvas.popup.addItem("\u79bb     \u5f00");
    }

    public final void paintRoomList(Graphics graphics) {
        // While the desk screen is being freed, no drawing is done, not even the background.
        if (boardLocked) {
            return;
        }
        graphics.setClip(0, 0, 176, 193);
        graphics.setColor(106, 149, 254);
        graphics.fillRect(0, 0, 176, 193);
        // The background is filled first, so before the images are loaded the screen is a plain
        // colour.
        if (seatImage == null) {
            return;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(0, 0, 0));

        int cellIndex;
        // Draws at most six slots and stops at the last desk, so a short final page leaves its
        // later slots empty.
        for (int slot = 0; slot < 6 && (cellIndex = slot + cursorRow) < cellCount; ++slot) {
            graphics.drawImage(seatImage, cellPositions[slot][0], cellPositions[slot][1], 20);
            if (boardCounts[cellIndex] > 0) {
                graphics.drawImage(badgeImage, cellPositions[slot][0] + badgeOffsets[0][0], cellPositions[slot][1] + badgeOffsets[0][1], 20);
            }

            if (boardCounts[cellIndex] > 2) {
                graphics.drawImage(badgeImage, cellPositions[slot][0] + badgeOffsets[1][0], cellPositions[slot][1] + badgeOffsets[1][1], 20);
            }

            // The desk number is 1-based and anchored at 36 (BOTTOM | LEFT) in a two-column grid;
            // slot 3, for example, gives x = cellWidth + 6 and y = 2 * cellHeight.
            graphics.drawString((new Integer(cellIndex + 1)).toString(), slot % 2 * cellWidth + 6, (slot / 2 + 1) * cellHeight, 36);
        }

        graphics.drawImage(selectorImage, cellPositions[colIndex][0] + cursorOffset[0], cellPositions[colIndex][1] + cursorOffset[1], 20);
        // scroll bar position follows the first visible row
        int scrollY = cursorRow * (193 - backgroundImage.getHeight()) / cellCount;
        // On the last page the bar is pinned to the bottom, whatever the division gives.
        if (cursorRow + 6 >= cellCount) {
            scrollY = 193 - backgroundImage.getHeight();
        }

        graphics.drawImage(backgroundImage, 176 - backgroundImage.getWidth(), scrollY, 20);
        // The overlay marks a pending state: lastSeat 7 is set by joinRoom while a seat request is
        // out, and chatPending and moveEnabled cover the other waits.
        if (localPlayer.lastSeat == 7 || localPlayer.lastSeat == 9 || localPlayer.lastSeat == 3 || localPlayer.lastSeat == 101 || chatPending || moveEnabled) {
            graphics.drawImage(overlayImage, (176 - overlayImage.getWidth()) / 2, (193 - overlayImage.getHeight()) / 2, 20);
        }

    }

    /**
     * Draws text word-free by pixel width inside a framed box whose height comes from an estimated
     * line count, and returns the y just below the last drawn line so callers can stack further
     * text.
     */
    public final int drawWrappedText(Graphics graphics, String text, int left, int top, int width) {
        // Font.getFont(0, 0, 8) is the system face, plain style and small size.
        graphics.setFont(Font.getFont(0, 0, 8));
        int lineHeight = graphics.getFont().getHeight();
        int lineStart = 0;
        int cursorX = left;
        String line = null;
        int textWidth = graphics.getFont().stringWidth(text);
        // One wide glyph's width is kept as a margin; with textWidth 250, width 100 and a 12 px
        // glyph, 250 / 88 = 2, and since 250 % 100 is not 0 the count becomes 3.
        int lineCount = textWidth / (width - graphics.getFont().stringWidth("\u56fd"));
        if (textWidth % width != 0) {
            ++lineCount;
        }

        // short text is centred and the box shrinks to fit it
        if (textWidth < width - graphics.getFont().stringWidth("\u56fd")) {
            // Centring example: width 100 and textWidth 60 move left by 20 and shrink the box to
            // 60.
            left = cursorX += (width - textWidth) / 2;
            width = textWidth;
        }

        graphics.setColor(140, 71, 9);
        graphics.drawRoundRect(cursorX - 1, top - 1, width + 1, lineCount * lineHeight + 1, 2, 2);
        graphics.setColor(222, 199, 8);
        graphics.fillRoundRect(cursorX, top, width, lineCount * lineHeight, 1, 1);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(cursorX - 1, top - 1, width + 2, lineCount * lineHeight + 2);

        int index;
        for (index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            int charWidth = graphics.getFont().charWidth(ch);
            // A newline ends the pending line; an empty line only advances top, and the next line
            // starts after the newline.
            if (ch == '\n') {
                if (index - lineStart > 0) {
                    line = text.substring(lineStart, index);
                } else {
                    top += lineHeight;
                }

                lineStart = index + 1;
                cursorX = left;
            } else {
                // A character that would pass the right edge starts the next line itself, since
                // lineStart stays on it and its width is added after cursorX is reset.
                if (cursorX + charWidth > left + width) {
                    line = text.substring(lineStart, index);
                    lineStart = index;
                    cursorX = left;
                }

                cursorX += charWidth;
            }

            if (line != null) {
                graphics.drawString(line, left, top, 20);
                top += lineHeight;
                line = null;
            }
        }

        // Draws whatever follows the last break, since the loop emits lines only at a break.
        if (lineStart < text.length()) {
            graphics.drawString(text.substring(lineStart, text.length()), left, top, 20);
            top += lineHeight;
        }

        return top;
    }

    public final void handleGameKey(int keyCode) {
        // Game actions are the Canvas codes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE.
        int gameAction = gameCanvas.getGameAction(keyCode);
        if (gameCanvas.popupOpen) {
            switch (gameAction) {
                case 1:
                    gameCanvas.popup.scrollUp();
                    gameCanvas.repaint();
                    return;
                case 6:
                    gameCanvas.popup.scrollDown();
                    gameCanvas.repaint();
                    return;
                case 8:
                    handleCommand(gameCanvas.popup.getSelectedItem());
                    return;
                // Any other key closes the popup rather than passing through to the desk cursor.
                default:
                    gameCanvas.popupOpen = false;
                    gameCanvas.repaint();
                    return;
            }
        } else {
            // The cursor moves only in lastSeat 4, so keys are ignored while a seat or info
            // request is pending.
            switch (localPlayer.lastSeat) {
                case 4:
                    moveCursor(gameAction);
            }

        }
    }

    /**
     * Slots are laid out two per row in three rows: LEFT and RIGHT step by 1 and UP and DOWN by 2,
     * and leaving the page moves cursorRow by 6 to the matching slot of the next or previous page.
     */
    private void moveCursor(int action) {
        switch (action) {
            case 1:
                if (colIndex >= 2) {
                    colIndex -= 2;
                } else {
                    if (cursorRow < 6) {
                        return;
                    }

                    cursorRow -= 6;
                    // From slot 0 or 1 the cursor goes to slot 4 or 5 of the previous page; with
                    // cursorRow 6 and colIndex 1 this gives cursorRow 0 and colIndex 5.
                    colIndex = colIndex + 6 - 2;
                }

                // Refreshes the popup items for the new desk, then repaints only the top 176 by
                // 208 area.
                updateMenuItems(boardCounts[colIndex + cursorRow] != 0);
                gameCanvas.repaint(0, 0, 176, 208);
                return;
            case 2:
                if (colIndex >= 1) {
                    --colIndex;
                } else {
                    if (cursorRow < 6) {
                        return;
                    }

                    cursorRow -= 6;
                    // LEFT from slot 0 wraps to slot 5 of the previous page.
                    colIndex = colIndex + 6 - 1;
                }

                updateMenuItems(boardCounts[colIndex + cursorRow] != 0);
                gameCanvas.repaint(0, 0, 176, 208);
                return;
            case 5:
                // RIGHT advances only while a next desk exists; otherwise, if a later page exists,
                // it goes to that page with slot colIndex - 5, which is 0 from slot 5.
                if (colIndex < 5 && cursorRow + colIndex < cellCount - 1) {
                    ++colIndex;
                } else {
                    if (cursorRow >= cellCount - 6) {
                        return;
                    }

                    cursorRow += 6;
                    colIndex -= 5;
                }

                updateMenuItems(boardCounts[colIndex + cursorRow] != 0);
                gameCanvas.repaint(0, 0, 176, 208);
                return;
            case 6:
                // Down from slot 4 or 5 goes to slot 0 or 1 of the next page, or to its last desk
                // when slot 1 would pass it.
                if (colIndex < 4 && cursorRow + colIndex < cellCount - 2) {
                    colIndex += 2;
                } else {
                    if (cursorRow >= cellCount - 6) {
                        return;
                    }

                    cursorRow += 6;
                    colIndex = Math.min(colIndex - 4, cellCount - 1 - cursorRow);
                }

                updateMenuItems(boardCounts[colIndex + cursorRow] != 0);
                gameCanvas.repaint(0, 0, 176, 208);
                return;
            case 8:
                // A full desk ignores FIRE; joinRoom checks again on its own.
                if (boardCounts[colIndex + cursorRow] > 2) {
                    return;
                }

                joinRoom();
            default:
        }
    }

    private void joinRoom() {
        // Repeats the full-desk check, so a direct call also refuses a desk with more than 2
        // occupants.
        if (boardCounts[colIndex + cursorRow] > 2) {
            return;
        }

        try {
            // lastSeat 7 is set before sending so the overlay shows and the cursor freezes, since
            // handleGameKey moves it only while lastSeat is 4. If send throws, lastSeat goes back
            // to 4.
            localPlayer.lastSeat = 7;
            SitRequest request = new SitRequest();
            request.userId = localPlayer.id;
            // Ids are sent as decimal strings, and the desk id is 1-based: cursorRow 6 and
            // colIndex 2 give "9".
            request.roomId = "" + localPlayer.numTie;
            request.deskId = "" + (cursorRow + colIndex + 1);
            request.extraData = "0";
            connection.send(request);
            // The desk and menu commands are removed only after a send that did not throw, so a
            // failed send leaves them in place.
            gameCanvas.removeCommand(deskCommand);
            gameCanvas.removeCommand(menuCommand);
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
            localPlayer.lastSeat = 4;
        }

    }

    /**
     * Sends a UserInfoRequest for the local user and current room at most once, and only in
     * lastSeat 4; moveEnabled is not cleared here, so later calls do nothing.
     */
    private void sendLeaveRequest() {
        if (moveEnabled) {
            return;
        }
        switch (localPlayer.lastSeat) {
            case 4:
                moveEnabled = true;
                UserInfoRequest request = new UserInfoRequest();
                request.userId = localPlayer.id;
                request.roomId = "" + localPlayer.numTie;
                connection.send(request);
        }
    }

    /**
     * Releases the fields that belong to the current screenState before the screen changes; most
     * cases wait for an active paint to finish first, so the painter never sees a field turned
     * null halfway through.
     */
    private void freeResources() {
        switch (screenState) {
            case 5:
                System.out.println("free userinfo source ");
                playerOne = null;
                playerTwo = null;
                playerOneLabel = "";
                password = "";
                aliasForm = null;
                break;
            case 6:
                waitUntilIdle();
                System.out.println("free goon source ");
                break;
            case 10:
                System.out.println("free chat source ");
                chatForm = null;
                chatField = null;
                aliasForm = null;
                break;
            case 11:
                waitUntilIdle();
                System.out.println("free room source ");
                break;
            case 12:
                waitUntilIdle();
                System.out.println("free menu source ");
                aliasField = null;
                menuItems = null;
                aliasForm = null;
                break;
            case 13:
                // Set before waiting, as boardLocked and playClosed are in the cases below.
                loginPending = true;
                waitUntilIdle();
                System.out.println("free longon source ");
                blackIcon = null;
                registerImage = null;
                errorMessage = "";
                aliasForm = null;
                break;
            case 14:
                waitUntilIdle();
                System.out.println("free score source ");
                resumeCommand = null;
                winnerId = new String();
                lastPlayer = "";
                statusText = new String();
                lastRoom = new String();
                break;
            case 15:
                System.out.println("free desk source ");
                // Set before waiting so that any new desk-list paint returns at once and only a
                // paint already running is waited for.
                boardLocked = true;
                waitUntilIdle();
                deskCommand = null;
                deskPlayers = null;
                gameCanvas.popup = null;
                break;
            case 16:
                playClosed = true;
                // The clock thread is stopped before the wait, so its repaints do not keep the
                // canvas busy.
                animator.stop();
                animator = null;
                waitUntilIdle();
                System.out.println("free playing source ");
                break;
            default:
                break;
        }
        // Asks the VM to reclaim the dropped images and forms before the next screen allocates its
        // own.
        System.gc();

    }

    /**
     * Polls gameCanvas.painting every 10 ms with no time limit, so it returns only once painting
     * is false; an interrupted wait is printed and polling goes on.
     */
    private void waitUntilIdle() {
        while (gameCanvas.painting) {
            synchronized (lock) {
                try {
                    lock.wait(10L);
                } catch (Exception ex) {
                    Exception caught = ex;
                    ex.printStackTrace();
                }
            }
        }

    }

    public final void destroyApp(boolean unconditional) {
        if (connection != null) {
            try {
                LogoutRequest request = new LogoutRequest();
                request.userId = localPlayer.id;
                // The code is parsed from a fixed string, and parseInt cannot fail on it.
                request.code = Integer.parseInt("1012");
                connection.send(request);
                Thread.currentThread();
                // Waits four seconds between send and close, so the logout is not closed
                // immediately after it is queued.
                Thread.sleep(4000L);
                connection.close();
            } catch (Exception ex) {
            }
        }

        connection = null;
        notifyDestroyed();
    }

    public final void startApp() {
        if (started) {
            return;
        }
        // Sets started to true, so resumeGame runs only on the first start and later startApp
        // calls after a pause do nothing.
        started = !started;
        resumeGame();
    }

    public final void pauseApp() {
    }

    public final void handleKeyDown(int keyCode) {
        // The four key handlers route the same way: the desk screen goes to handleGameKey, the
        // playing screen to handleKey, and other screens ignore the key.
        switch (screenState) {
            case 15:
                handleGameKey(keyCode);
                return;
            case 16:
                handleKey(keyCode);
                break;
            default:
        }
    }

    public final void handleKeyUp(int keyCode) {
        switch (screenState) {
            case 15:
                handleGameKey(keyCode);
                return;
            case 16:
                handleKey(keyCode);
                break;
            default:
        }
    }

    public final void handleKeyRepeat(int keyCode) {
        switch (screenState) {
            case 15:
                handleGameKey(keyCode);
                return;
            case 16:
                handleKey(keyCode);
                break;
            default:
        }
    }

    public final void handleKeyHold(int keyCode) {
        switch (screenState) {
            case 15:
                handleGameKey(keyCode);
                return;
            case 16:
                handleKey(keyCode);
                break;
            default:
        }
    }

    /**
     * Treats the action key as OK on screens 3, 18 and 10 to 12, as popup selection on 14 only
     * while the popup is open, and as OK on 17 only when listState is 1.
     */
    public final void handleKeyAction(int keyCode) {
        switch (screenState) {
            case 3:
            case 18:
                commandAction(okCommand, null);
                break;
            case 10:
            case 11:
            case 12:
                commandAction(okCommand, null);
                return;
            case 14:
                if (gameCanvas.popupOpen) {
                    handleCommand(gameCanvas.popup.getSelectedItem());
                    return;
                }
                break;
            case 15:
                handleGameKey(keyCode);
                return;
            case 16:
                handleKey(keyCode);
                return;
            case 17:
                if (listState == 1) {
                    commandAction(okCommand, null);
                    return;
                }
                break;
            default:
        }
    }

    public final void startPlaying() {
        try {
            // Chat history is read from stored "chat" text; if reading or decoding fails, the
            // error is printed and the previous history is kept.
            chatHistory = Packet.decode(readFileText("chat"));
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }

        chatMessage = settingsItems[6] + "/" + (soundEnabled ? " \u5f00" : " \u5173");
        cursor[0] = -1;
        cursor[1] = -1;
        lastPosB[0] = -1;
        lastPosB[1] = -1;
        animFrom[0] = -1;
        animFrom[1] = -1;
        animTo[0] = -1;
        animTo[1] = -1;
        gameCanvas.reset();
        gameCanvas.setScreen(2);
        screenState = 16;
        boardFlipped = true;
        boardX = 0;
        animStep = 0;
        blinkTimer = 0;
        pieceWidth = 0;
        captureCount = 0;
        cursorHeight = 0;
        gameState = -1;
        captureCount2 = 0;
        gameOver = false;
        dialogChoice = false;
        drawCount = 0;
        moveTimeout = 10;
        endReason = 0;
        drawCount2 = 0;
        animator = new Animator();
        // These split bgImage into 7 columns and 2 rows and boardImage2 into 4 columns, so both
        // images must be loaded before this runs.
        pieceWidth = bgImage.getWidth() / 7;
        blinkTimer = bgImage.getHeight() / 2;
        captureCount = boardImage2.getWidth() / 4;
        cursorHeight = boardImage2.getHeight();
        // Ten rows of nine cells: 8 marks an empty cell, codes 0 to 6 fill rows 0 to 3 and codes
        // 10 to 16 fill rows 6 to 9 in mirror order.
        int[][] initialBoard = new int[][]{{0, 1, 2, 3, 4, 3, 2, 1, 0}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 5, 8, 8, 8, 8, 8, 5, 8}, {6, 8, 6, 8, 6, 8, 6, 8, 6}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {16, 8, 16, 8, 16, 8, 16, 8, 16}, {8, 15, 8, 8, 8, 8, 8, 15, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8}, {10, 11, 12, 13, 14, 13, 12, 11, 10}};
        // Copies the row references, so boardState now shares these newly built rows and no layout
        // is reused between games.
        System.arraycopy(initialBoard, 0, boardState, 0, initialBoard.length);
        boardFlipped = localPlayer.online;
        // With baseTime 30 this gives 30 / 5 = 6.
        boardX = baseTime / roomDivisors[1];
        // Both sides get chessTime minutes in seconds; black's second counter starts baseTime + 5,
        // 5 above red's.
        redClock[0] = chessTime * 60;
        redClock[1] = baseTime;
        blackClock[0] = chessTime * 60;
        blackClock[1] = baseTime + 5;
        // With chessTime 10 this gives 600 / 15 = 40.
        clockUnit = chessTime * 60 / roomDivisors[0];
        drawCount = 0;
        drawCount2 = 3;
        setPhase(3);
        opponentPlayer.lastSeat = 10;
        // The side that does not move first starts in waiting state 20; the other starts in 10
        // with its cursor reset.
        if (!boardFlipped) {
            gameState = 20;
        } else {
            gameState = 10;
            resetCursor();
        }

        // Both delays are 1000 ms, but since the first is nonzero only it paces the ticks, so the
        // clocks tick about once a second; resume starts the thread if none is running.
        animator.setDelays(1000, 1000);
        animator.resume();
        playClosed = false;
        gameCanvas.popup = null;
        // A new popup the size of the drawing area replaces the one set to null when the desk
        // screen was freed.
        gameCanvas.popup = new MenuList(176, 193);
        gameCanvas.addCommand(okCommand);
        gameCanvas.addCommand(menuCommand);
    }

    static {
        registerCommand = new Command("\u6ce8\u518c", 2, 1);
        badgeOffsets = new int[][]{{6, 15}, {37, 15}};
        cursorOffset = new int[]{22, 2};
        loginButtonBounds = new int[]{156, 109, 13, 33};
        buttonBoundsRight = new int[]{156, 56, 13, 32};
        dialogBounds = new int[]{29, 64, 117, 69};
        roomDivisors = new int[]{15, 5};
        bottomAvatarBox = new int[]{148, 164, 26, 26};
        avatarPositions = new int[]{26, 124};
    }

    // Ticks the game clocks and clears speech bubbles while a game is shown.
    private final class Animator implements Runnable {
        /**
         * Makes run return at its next check; it is never cleared, so each game needs a new
         * Animator.
         */
        private boolean stopRequested = false;
        /**
         * Starts true, so a new thread waits until resume clears it.
         */
        private boolean paused = true;
        /**
         * Set by the thread itself when run begins and cleared when it exits; resume starts a
         * thread only while this is false.
         */
        private boolean running = false;
        private Object monitor = new Object();
        /**
         * Milliseconds waited before each tick; secondDelay is waited after a tick only when this
         * is 0, and a secondDelay of 0 pauses the thread after a single tick.
         */
        private long firstDelay = 0L;
        private long secondDelay = 0L;

        public final void resume() {
            if (!running) {
                (new Thread(this)).start();
            }

            paused = false;
            synchronized (monitor) {
                // Wakes a thread waiting on the monitor while paused so that it rechecks the flag.
                monitor.notifyAll();
            }
        }

        public final void pause() {
            // Takes effect at the thread's next check of the flag, so a tick already running
            // completes.
            paused = true;
        }

        public final void setDelays(int first, int second) {
            firstDelay = first;
            secondDelay = second;
        }

        public final void stop() {
            stopRequested = true;
            synchronized (monitor) {
                try {
                    // Wakes any wait on the monitor so the thread rechecks stopRequested.
                    monitor.notifyAll();
                } catch (Exception ex) {
                    Exception caught = ex;
                    ex.printStackTrace();
                }

            }
        }

        public final void run() {
            running = true;

            while (true) {
                while (!stopRequested) {
                    while (paused) {
                        synchronized (monitor) {
                            try {
                                monitor.wait();
                            } catch (Exception ex) {
                                Exception caught = ex;
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Checked again after waking, since stop also notifies the monitor.
                    if (stopRequested) {
                        running = false;
                        return;
                    }

                    if (firstDelay != 0L) {
                        synchronized (monitor) {
                            try {
                                monitor.wait(firstDelay);
                            } catch (Exception ex) {
                                Exception caught = ex;
                                ex.printStackTrace();
                            }
                        }
                    }

                    // pause may have been called during the wait, in which case this tick is
                    // skipped.
                    if (!paused) {
                        boolean repainted = false;
                        // States 10 and 11 count down the array from getRedClock; 20 counts the
                        // one from getBlackClock, 200 counts toward startGame, and 21 or 13 call
                        // nextRetryCount.
                        if (getGameState(MainChess.this) != 10 && getGameState(MainChess.this) != 11) {
                            if (getGameState(MainChess.this) == 20) {
                                // The second counter stops at 0 and does not go negative.
                                if (getBlackClock(MainChess.this)[1] > 0) {
                                    --getBlackClock(MainChess.this)[1];
                                }

                                // A remark is cleared on the fourth tick after its counter starts,
                                // about four seconds at 1000 ms; index 1 counts for the opponent
                                // and index 0 for the local player.
                                if (opponentPlayer.remark != null) {
                                    ++getMoveClock(MainChess.this)[1];
                                    if (getMoveClock(MainChess.this)[1] > 3) {
                                        opponentPlayer.remark = null;
                                        getMoveClock(MainChess.this)[1] = 0;
                                        getForm(MainChess.this).repaint();
                                        repainted = true;
                                    }
                                }

                                if (localPlayer.remark != null) {
                                    ++getMoveClock(MainChess.this)[0];
                                    if (getMoveClock(MainChess.this)[0] > 3) {
                                        localPlayer.remark = null;
                                        getMoveClock(MainChess.this)[0] = 0;
                                        getForm(MainChess.this).repaint();
                                        repainted = true;
                                    }
                                }

                                // When the hint count is above 1 and the counter has dropped below
                                // baseTime + 3, the count is zeroed, with one repaint at most per
                                // tick.
                                if (getHintCount(MainChess.this) > 1 && getBlackClock(MainChess.this)[1] < baseTime + 3) {
                                    setHintCount(MainChess.this, 0);
                                    if (!repainted) {
                                        getForm(MainChess.this).repaint();
                                    }

                                    repainted = true;
                                }

                                // Otherwise a repaint is done only on ticks where counter + 1 is a
                                // multiple of getTickCounter; with a divisor of 5, counter 29
                                // repaints.
                                if ((getBlackClock(MainChess.this)[1] + 1) % getTickCounter(MainChess.this) == 0 && !repainted) {
                                    getForm(MainChess.this).repaint();
                                }
                            } else if (getGameState(MainChess.this) == 200) {
                                // The count is decremented each tick, and startGame runs on the
                                // first tick that finds it at 0.
                                if (getDrawCount(MainChess.this) > 0) {
                                    decrementDrawCount(MainChess.this);
                                } else {
                                    startGame(MainChess.this);
                                }

                                getForm(MainChess.this).repaint();
                            } else if (getGameState(MainChess.this) == 21 || getGameState(MainChess.this) == 13) {
                                nextRetryCount(MainChess.this);
                                getForm(MainChess.this).repaint();
                            }
                        } else {
                            // Both values drop only while the second counter is positive, so the
                            // total stops once the counter reaches 0.
                            if (getRedClock(MainChess.this)[1] > 0) {
                                --getRedClock(MainChess.this)[0];
                                --getRedClock(MainChess.this)[1];
                            }

                            if (localPlayer.remark != null) {
                                ++getMoveClock(MainChess.this)[0];
                                if (getMoveClock(MainChess.this)[0] > 3) {
                                    localPlayer.remark = null;
                                    getMoveClock(MainChess.this)[0] = 0;
                                    getForm(MainChess.this).repaint();
                                    repainted = true;
                                }
                            }

                            if (opponentPlayer.remark != null) {
                                ++getMoveClock(MainChess.this)[1];
                                if (getMoveClock(MainChess.this)[1] > 3) {
                                    opponentPlayer.remark = null;
                                    getMoveClock(MainChess.this)[1] = 0;
                                    getForm(MainChess.this).repaint();
                                    repainted = true;
                                }
                            }

                            // A counter of 0 passes this test, so once it reaches 0 the branch
                            // runs on every tick and resetGame is called when the total is no
                            // longer positive.
                            if (getRedClock(MainChess.this)[1] % getTickCounter(MainChess.this) == 0) {
                                if (getRedClock(MainChess.this)[0] <= 0) {
                                    resetGame(MainChess.this);
                                }

                                if (!repainted) {
                                    getForm(MainChess.this).repaint();
                                }
                            } else if ((getRedClock(MainChess.this)[0] + 1) % getSecondsLeft(MainChess.this) == 0 && !repainted && getRedClock(MainChess.this)[0] > 0) {
                                getForm(MainChess.this).repaint();
                            }
                        }

                        // secondDelay paces the loop only when firstDelay is 0; a secondDelay of 0
                        // pauses after this tick, giving one tick per resume.
                        if (secondDelay != 0L) {
                            if (firstDelay == 0L && !paused) {
                                synchronized (monitor) {
                                    try {
                                        monitor.wait(secondDelay);
                                    } catch (Exception ex) {
                                        Exception caught = ex;
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            pause();
                        }
                    }
                }

                // Reached only after stop, and running is cleared so that a later resume starts a
                // new thread.
                running = false;
                break;
            }

        }
    }
}
