/*
 * Handles every soft-key command for a MIDlet chess client and decides what to do from the static
 * screenState value first and the pressed command second. Each branch updates gameCanvas or the
 * current Displayable, may change localPlayer.state, and may send a request object over
 * connection. Slower work is handed to scheduleTask with a task id and a 100 ms delay. State is
 * shared through fields: showPlayerInfo saves screenState in pendingStatus before it switches to
 * state 5, and pressing back in state 5 restores that value. applySettings copies game timing from
 * a settings message into static fields and sets the online flags of both players.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One object is both the application and the listener for its own commands. Most flow depends on
 * the static screenState together with per-screen sub-state fields such as roomSubState, editStep,
 * menuCursor, listState, connState and gameState.
 */
public class MainChess extends MIDlet implements Runnable, CommandListener {
    /**
     * When this is true and a connection exists, OK on the login form (state 4) opens the menu and
     * does not log in again.
     */
    private boolean isLoggedIn = false;
    private boolean finished = false;
    /**
     * In MIDP, command type 2 is Command.BACK. This command has priority 1.
     */
    public static final Command registerCommand = new Command("注册", 2, 1);
    private int pendingAction;
    public static final int[][] badgeOffsets = { { 6, 15 }, { 37, 15 } };
    public static final int[] loginButtonBounds = { 156, 109, 13, 33 };
    public static final int[] buttonBoundsRight = { 156, 56, 13, 32 };
    public static final int[] clockBarBounds = { 92, 180, 24, 6 };
    public static final int[] dialogBounds = { 29, 64, 117, 69 };
    public static String lastMessage = "";
    private static Image blackIcon;
    public static int roomColumns;
    private static Image bgImage;
    private static Image pieceImage;
    public static Image backgroundImage;
    public static MainChess instance;
    /**
     * Indexed by selectedSlot in state 17 to title the reading screen.
     */
    public static final String[] actionLabels;
    public static final String[] sideNames;
    public static final String[] resultNames;
    /**
     * Indexed in state 10 by the canvas selection, shifted down by one whenever a custom chat
     * message is stored.
     */
    public static final String[] chatPhrases;
    /**
     * The room list has one more entry than this array. Index roomNames.length is the trailing
     * entry that returns to the lobby, and room numbers sent to the server are the index plus one.
     */
    public static String[] roomNames;
    public static final Command backCommand;
    public static final Command okCommand;
    public static final Command exitCommand;
    public static Command standUpCommand;
    public static Command menuCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command continueCommand;
    private String lastUserId;
    private String loginPassword;
    public Player localPlayer;
    public Player opponentPlayer;
    /**
     * Volatile because the Timer thread in commandAction reads it, not only the UI thread.
     */
    public volatile Connection connection;
    public Display display;
    /**
     * Static dispatch key for commandAction. A value that matches no branch, such as -1, makes
     * every command a no-op.
     */
    public static int screenState;
    public TextField nameField;
    public TextField passwordField;
    private TimerTask pendingTask;
    /**
     * The server message that is waiting for a yes or no answer in states 1 and 2. Its reply field
     * becomes 1 for yes and 2 for no.
     */
    private GameMessage pendingEvent;
    /**
     * A snapshot of pendingEvent that is handed to the sender Timer. The timer sets it back to
     * null after sending.
     */
    private GameMessage panel;
    /**
     * Monitor that commandAction notifies once the user answers a prompt in state 1 or 2.
     */
    private Object waitLock = new Object();
    private Player playerOne;
    private Player playerTwo;
    private String playerOneLabel;
    /**
     * Despite its name, this holds the second player's display label, which showPlayerInfo builds.
     */
    private String password;
    private Form aliasForm;
    /**
     * The screen state that was active before showPlayerInfo switched to state 5. Back in state 5
     * restores it.
     */
    private int pendingStatus;
    private String pendingCode;
    private Form chatForm;
    private TextField chatField;
    /**
     * In state 10, 0 means the phrase list is on the canvas and 1 means chatForm is showing.
     */
    private int roomSubState;
    /**
     * The last custom chat text the user sent. When it is non-null it is offered again as list
     * entry 1.
     */
    private String chatHistory;
    private Command cancelCommand;
    /**
     * Blocks a second room-select request while one is in progress. Only the exception path in
     * state 11 clears it here.
     */
    private boolean alertShown;
    private TextField aliasField;
    /**
     * In state 12, step 0 passes the selection to handleMenuSelect, and step 3 edits the profile
     * with menuCursor choosing the sub-screen.
     */
    private int editStep;
    /**
     * 0 is the profile item list, 1 the alias form, 2 the gender list and 3 the icon list.
     */
    private int menuCursor;
    private int iconId;
    private int genderChoice;
    private String aliasText;
    private RecordLoader pendingReader;
    /**
     * In state 17, 1 means the record list is shown and 2 means a record is being read.
     */
    private int listState;
    private byte selectedSlot;
    /**
     * In state 18, 1 means OK may send a query and 3 means a query is in progress.
     */
    private int connState;
    private String[] itemTitles;
    private long[] itemIds;
    private Command resumeCommand;
    private String statusText;
    /**
     * Makes resumeCommand in state 14 send its code request at most once. It is never reset here.
     */
    private boolean isCancelling;
    private Command deskCommand;
    /**
     * Indexed by cursorRow + colIndex. Standing up in state 15 is refused when that entry is above
     * 2.
     */
    private int[] boardCounts;
    private int cursorRow;
    private int colIndex;
    private GameCanvas gameCanvas;
    public static int chessTime;
    public static int baseTime;
    private int captureCount;
    /**
     * cursor[0] is the column and cursor[1] the row, because boardState is read as
     * boardState[cursor[1]][cursor[0]].
     */
    private final int[] cursor;
    /**
     * The square picked in game state 10, stored in the same column-then-row order as cursor.
     */
    private final int[] lastPosB;
    /**
     * Board interaction state. 10 waits for a pick, 11 has a piece picked, 100 and 101 show a
     * confirm dialog, and 200 waits to send the game end. The menu opens only at 22 or below.
     */
    private int gameState;
    private int captureCount2;
    /**
     * Board contents by row then column. In state 10 only a square whose value is below 8 can be
     * picked.
     */
    private final int[][] boardState;
    private final Command cancelMoveCommand;
    private boolean gameOver;
    /**
     * Answer chosen in the 100/101 dialog. true sends the game end, and false goes back to the
     * saved state.
     */
    private boolean dialogChoice;
    /**
     * The gameState to return to when the 100/101 dialog is declined.
     */
    private int moveTimeout;
    private int clockUnit;
    
    /**
     * Dispatch is two-level: screenState selects a branch, then the command selects an action.
     * Most branches compare commands with equals, while state 13 compares by reference.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // States 1 and 2 show a yes/no/continue prompt on gameCanvas. pendingEvent must be set
        // before either of these states is entered.
        if (MainChess.screenState == 1 || MainChess.screenState == 2) {
            // continueCommand sends no reply, but it still removes the three option commands and
            // wakes the waiting thread below.
            if (!command.equals(MainChess.continueCommand)) {
                // The reply is stamped with the local user's id. A command that is neither yes, no
                // nor continue leaves reply at whatever value it already had.
                this.pendingEvent.userId = this.localPlayer.userId;
                if (command.equals(MainChess.yesCommand)) {
                    this.pendingEvent.reply = 1;
                }
                else if (command.equals(MainChess.noCommand)) {
                    this.pendingEvent.reply = 2;
                }
                // A fresh copy is made so the timer thread sends fixed values even if pendingEvent
                // changes afterwards. Its extra field is deliberately left null.
                this.panel = new GameMessage();
                this.panel.userId = this.pendingEvent.userId;
                this.panel.roomNo = this.pendingEvent.roomNo;
                this.panel.deskNo = this.pendingEvent.deskNo;
                this.panel.fromPos = this.pendingEvent.fromPos;
                this.panel.toPos = this.pendingEvent.toPos;
                this.panel.extra = null;
                this.panel.piece = this.pendingEvent.piece;
                this.panel.reply = this.pendingEvent.reply;
                this.panel.step = this.pendingEvent.step;
                this.panel.timeUsed = this.pendingEvent.timeUsed;
                this.panel.flag = this.pendingEvent.flag;
                // send the copied message off the UI thread
                final Timer sender = new Timer();
                // Delay 0 runs the task as soon as the timer thread starts. The task cancels its
                // own Timer after one run, so the thread does not linger.
                sender.schedule(new TimerTask() {
                    public final void run() {
                        MainChess.this.connection.send(MainChess.this.panel);
                        MainChess.this.panel = null;
                        sender.cancel();
                    }
                }, 0L);
            }
            // These removals run at once on the UI thread, before the timer has necessarily
            // finished sending.
            this.gameCanvas.removeCommand(MainChess.noCommand);
            this.gameCanvas.removeCommand(MainChess.continueCommand);
            this.gameCanvas.removeCommand(MainChess.yesCommand);
            // notifyAll must be called while holding waitLock's monitor, otherwise it throws
            // IllegalMonitorStateException. The return also keeps the later screenState branches
            // from running.
            synchronized (this.waitLock) {
                try {
                    this.waitLock.notifyAll();
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                return;
            }
        }
        if (MainChess.screenState == 4) {
            if (command.equals(MainChess.registerCommand)) {
                // Registration checks only the password field with isValidName. It then marks the
                // player state as 102 and schedules task 1 after 100 ms.
                if (this.isValidName(this.passwordField.getString())) {
                    this.loginPassword = this.passwordField.getString();
                    this.showDialog("请稍候", "正在注册,请稍候...");
                    this.localPlayer.state = 102;
                    this.scheduleTask(1, 100L);
                }
            }
            else if (command.equals(MainChess.okCommand)) {
                if (this.isLoggedIn && this.connection != null) {
                    this.buildMenu();
                    this.showForm(this.gameCanvas);
                }
                else if (this.isValidName(this.nameField.getString()) && this.isValidName(this.passwordField.getString())) {
                    this.lastUserId = this.nameField.getString();
                    this.loginPassword = this.passwordField.getString();
                    this.showDialog("请稍候", "正在登陆,请稍候...");
                    this.localPlayer.state = 1;
                    this.scheduleTask(0, 100L);
                }
            }
            else if (command.equals(MainChess.backCommand)) {
                // Back leaves the login form for the canvas and hands later commands to the state
                // 12 menu branch.
                this.display.setCurrent((Displayable)this.gameCanvas);
                MainChess.screenState = 12;
            }
            else if (command.equals(MainChess.exitCommand)) {
                this.exitGame();
            }
        }
        else if (MainChess.screenState == 102) {
            if (command.equals(MainChess.backCommand)) {
                // The scheduled task is cancelled before the lobby returns, so a late registration
                // or login task cannot run afterwards.
                this.cancelPendingTask();
                this.returnToLobby();
            }
        }
        else if (MainChess.screenState == 103) {
            if (command.equals(MainChess.okCommand)) {
                this.buildMenu();
            }
            else if (command.equals(MainChess.backCommand)) {
                this.showMainMenu();
            }
        }
        else if (MainChess.screenState == 5) {
            if (command.equals(MainChess.backCommand)) {
                // Back from the player info screen pops the canvas state that showPlayerInfo
                // pushed and restores the saved screen state.
                this.freeResources();
                this.gameCanvas.popState();
                MainChess.screenState = this.pendingStatus;
                this.gameCanvas.repaint();
            }
        }
        else if (MainChess.screenState == 6) {
            if (command.equals(MainChess.standUpCommand)) {
                // Standing up sends a RoomJoinRequest with the tie and run-away counts as decimal
                // strings. For example, numTie 3 is sent as "3". screenState -1 then ignores
                // further commands.
                this.localPlayer.state = 9;
                final RoomJoinRequest c = new RoomJoinRequest();
                c.userId = this.localPlayer.userId;
                c.numTie = new StringBuffer().append("").append(this.localPlayer.numTie).toString();
                c.numRunAway = new StringBuffer().append("").append(this.localPlayer.numRunAway).toString();
                this.connection.send(c);
                this.pendingCode = "10";
                MainChess.screenState = -1;
            }
        }
        else if (MainChess.screenState == 10) {
            if (command.equals(MainChess.backCommand)) {
                if (this.roomSubState == 0) {
                    this.freeResources();
                    this.gameCanvas.popState();
                    this.gameCanvas.repaint();
                    MainChess.screenState = 16;
                }
                else if (this.roomSubState == 1) {
                    this.display.setCurrent((Displayable)this.gameCanvas);
                    this.roomSubState = 0;
                }
            }
            else if (this.roomSubState == 0) {
                final int selectedIndex;
                // Entry 0 opens the free-text chat form instead of sending anything.
                if ((selectedIndex = this.gameCanvas.selectedIndex) == 0) {
                    this.display.setCurrent((Displayable)this.chatForm);
                    this.roomSubState = 1;
                }
                else if (selectedIndex == 1 && this.chatHistory != null) {
                    this.sendChat(this.chatHistory);
                    this.freeResources();
                    this.gameCanvas.popState();
                    this.gameCanvas.repaint();
                    MainChess.screenState = 16;
                }
                else {
                    // with a custom message stored, the preset list starts one entry later
                    final int n = (this.chatHistory == null) ? selectedIndex : (selectedIndex - 1);
                    // Example: with a stored message, selection 3 sends chatPhrases[2]. Without
                    // one, selection 3 sends chatPhrases[3].
                    this.sendChat(MainChess.chatPhrases[n]);
                    this.freeResources();
                    this.gameCanvas.popState();
                    this.gameCanvas.repaint();
                    MainChess.screenState = 16;
                }
            }
            else if (this.roomSubState == 1) {
                String chatHistory;
                // Only non-blank text is sent. Blank input leaves the form showing and
                // roomSubState at 1.
                if ((chatHistory = this.chatField.getString().trim()) != null && chatHistory.length() > 0) {
                    // Stored so the next visit to the list offers it as entry 1.
                    this.chatHistory = chatHistory;
                    this.sendChat(chatHistory);
                    this.roomSubState = 0;
                    this.freeResources();
                    this.gameCanvas.popState();
                    this.display.setCurrent((Displayable)this.gameCanvas);
                    MainChess.screenState = 16;
                }
            }
        }
        else if (MainChess.screenState == 11) {
            if (command.equals(this.cancelCommand)) {
                // Selections at or past roomNames.length are not rooms, so no info request is sent
                // for them.
                if (this.gameCanvas.selectedIndex >= MainChess.roomNames.length) {
                    return;
                }
                final RoomInfoRequest sendRequest = new RoomInfoRequest();
                // Rooms are numbered from 1, so index 0 requests room 1. requestType 7 marks this
                // as an info request.
                sendRequest.roomNo = this.gameCanvas.selectedIndex + 1;
                sendRequest.requestType = 7;
                this.connection.send(sendRequest);
                this.gameCanvas.pushState(true);
                this.gameCanvas.setScreen(1);
                this.gameCanvas.title = "房间信息";
                this.gameCanvas.appendText("请稍候...");
                this.gameCanvas.repaint();
            }
            else if (command.equals(MainChess.okCommand)) {
                final int n2;
                // The entry just after the last room leads back to the lobby.
                if ((n2 = this.gameCanvas.selectedIndex) == MainChess.roomNames.length) {
                    this.freeResources();
                    this.returnToLobby();
                    return;
                }
                try {
                    // A second OK is ignored until the request fails. Input is also locked and the
                    // canvas commands are cleared, so the list can't be used while waiting.
                    if (this.alertShown) {
                        return;
                    }
                    this.alertShown = true;
                    this.gameCanvas.inputLocked = true;
                    this.gameCanvas.clearCommands();
                    final RoomSelectRequest f;
                    (f = new RoomSelectRequest()).roomNo = new StringBuffer().append("").append(this.localPlayer.numTie = n2 + 1).toString();
                    f.userId = this.localPlayer.userId;
                    this.connection.send(f);
                    this.localPlayer.state = 3;
                    this.gameCanvas.setScreen(1);
                    this.gameCanvas.title = "";
                    this.gameCanvas.appendText("请稍候...");
                    this.gameCanvas.repaint();
                    return;
                }
                catch (Exception ex) {
                    // On failure the canvas is shown again, and input and alertShown are released
                    // so the user can pick again.
                    ex.printStackTrace();
                    this.display.setCurrent((Displayable)this.gameCanvas);
                    this.gameCanvas.inputLocked = false;
                    this.alertShown = false;
                    return;
                }
            }
            // The OK branch above always returns, so only other commands reach these checks.
            if (command.equals(MainChess.backCommand)) {
                this.gameCanvas.popState();
                this.gameCanvas.leftAligned = true;
                this.gameCanvas.repaint();
            }
            else if (command.equals(MainChess.exitCommand)) {
                this.exitGame();
            }
        }
        else {
            if (MainChess.screenState == 12) {
                if (command.equals(MainChess.backCommand)) {
                    // What back undoes depends on editStep, and within step 3 on menuCursor.
                    switch (this.editStep) {
                        case 3: {
                            switch (this.menuCursor) {
                                case 0: {
                                    // Backing out of the profile list schedules task 4 and shows a
                                    // wait screen with no commands.
                                    this.scheduleTask(4, 100L);
                                    this.gameCanvas.setScreen(1);
                                    this.gameCanvas.clearText();
                                    this.gameCanvas.appendText("请稍候...");
                                    this.gameCanvas.clearCommands();
                                    break;
                                }
                                case 1: {
                                    // Leaving the alias form discards the typed text, because
                                    // aliasText is written only on OK.
                                    this.display.setCurrent((Displayable)this.gameCanvas);
                                    this.menuCursor = 0;
                                    break;
                                }
                                case 2:
                                case 3: {
                                    // Leaving the gender or icon list pops it without saving the
                                    // highlighted choice.
                                    this.gameCanvas.popState();
                                    this.gameCanvas.repaint();
                                    this.menuCursor = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            this.editStep = 0;
                            this.gameCanvas.popState();
                            this.gameCanvas.repaint();
                            break;
                        }
                    }
                    return;
                }
                if (command.equals(MainChess.exitCommand)) {
                    this.exitGame();
                    return;
                }
                switch (this.editStep) {
                    case 0: {
                        this.handleMenuSelect(this.gameCanvas.selectedIndex);
                        break;
                    }
                    case 3: {
                        switch (this.menuCursor) {
                            case 0: {
                                switch (this.gameCanvas.selectedIndex) {
                                    case 0: {
                                        // aliasField is reused, and in MIDP an Item may belong to
                                        // only one Form. The old form is emptied first so the
                                        // field can be appended to the new one.
                                        if (this.aliasForm != null) {
                                            while (this.aliasForm.size() > 0) {
                                                this.aliasForm.delete(0);
                                            }
                                        }
                                        (this.aliasForm = new Form(" ")).addCommand(MainChess.backCommand);
                                        this.aliasForm.addCommand(MainChess.okCommand);
                                        this.aliasForm.setCommandListener(this);
                                        // The field is prefilled with the last accepted alias.
                                        this.aliasField.setString(this.aliasText);
                                        final StringItem stringItem = new StringItem("别名应少于10个字母或5个汉字", "");
                                        this.aliasForm.append(this.aliasField);
                                        this.aliasForm.append(stringItem);
                                        this.display.setCurrent((Displayable)this.aliasForm);
                                        this.menuCursor = 1;
                                        break;
                                    }
                                    case 1: {
                                        this.gameCanvas.pushState(true);
                                        this.gameCanvas.setScreen(6);
                                        this.gameCanvas.title = "性      别";
                                        this.gameCanvas.addItemLabel("女", null);
                                        this.gameCanvas.addItemLabel("男", null);
                                        // The current choice is preselected, with index 0 and 1 in
                                        // the order the labels were added.
                                        this.gameCanvas.setSelectedIndex(this.genderChoice);
                                        this.menuCursor = 2;
                                        this.gameCanvas.addCommand(MainChess.backCommand);
                                        this.gameCanvas.addCommand(MainChess.okCommand);
                                        break;
                                    }
                                    case 2: {
                                        this.gameCanvas.pushState(true);
                                        this.gameCanvas.setScreen(7);
                                        this.gameCanvas.title = "头      像";
                                        try {
                                            // Icons 0 through 7 are added. If adding fails, the
                                            // error is printed and the list still opens.
                                            for (int i = 0; i < 8; ++i) {
                                                this.gameCanvas.addItem(i);
                                            }
                                        }
                                        catch (Exception ex2) {
                                            ex2.printStackTrace();
                                        }
                                        this.gameCanvas.setSelectedIndex(this.iconId);
                                        this.menuCursor = 3;
                                        this.gameCanvas.addCommand(MainChess.backCommand);
                                        this.gameCanvas.addCommand(MainChess.okCommand);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // ASCII letters and digits count one, any other character two
                                String trim;
                                int n3 = 0;
                                for (int j = 0; j < (trim = this.aliasField.getString().trim()).length(); ++j) {
                                    final char char1;
                                    if ((char1 = trim.charAt(j)) >= '0' && char1 <= '9') {
                                        ++n3;
                                    }
                                    else if (char1 >= 'a' && char1 <= 'z') {
                                        ++n3;
                                    }
                                    else if (char1 >= 'A' && char1 <= 'Z') {
                                        ++n3;
                                    }
                                    else {
                                        n3 += 2;
                                    }
                                }
                                // Up to 10 weighted units are accepted. Example: "ab12" weighs 4
                                // and five CJK characters weigh 10, so both pass, while six CJK
                                // characters weigh 12 and are rejected.
                                if (n3 > 10) {
                                    final Alert alert;
                                    (alert = new Alert("")).setString("别名应少于10个字母或5个汉字");
                                    alert.setTimeout(3000);
                                    // The alert shows for 3 seconds, then the display returns to
                                    // the alias form so the text can be edited.
                                    this.display.setCurrent(alert, (Displayable)this.aliasForm);
                                }
                                else {
                                    // The trimmed text is saved, and the profile list becomes
                                    // active again.
                                    this.aliasText = this.aliasField.getString().trim();
                                    this.display.setCurrent((Displayable)this.gameCanvas);
                                    this.menuCursor = 0;
                                }
                                break;
                            }
                            case 2: {
                                // The highlighted row is saved as the new value before the list is
                                // popped.
                                this.genderChoice = this.gameCanvas.selectedIndex;
                                this.gameCanvas.popState();
                                this.gameCanvas.repaint();
                                this.menuCursor = 0;
                                break;
                            }
                            case 3: {
                                this.iconId = this.gameCanvas.selectedIndex;
                                this.gameCanvas.popState();
                                this.gameCanvas.repaint();
                                this.menuCursor = 0;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else if (MainChess.screenState == 13) {
                if (command == MainChess.exitCommand) {
                    // Setting -1 first means no branch handles commands that arrive while the game
                    // exits.
                    MainChess.screenState = -1;
                    this.exitGame();
                }
            }
            else if (MainChess.screenState == 14) {
                if (command.equals(MainChess.okCommand)) {
                    this.returnToLobbyWith(this.gameCanvas.popup.selectedText());
                }
                else if (command.equals(MainChess.menuCommand)) {
                    // Opening the popup adds OK. Closing it adds resumeCommand.
                    this.gameCanvas.popupOpen = !this.gameCanvas.popupOpen;
                    if (this.gameCanvas.popupOpen) {
                        this.gameCanvas.addCommand(MainChess.okCommand);
                    }
                    else {
                        this.gameCanvas.addCommand(this.resumeCommand);
                    }
                }
                else if (command.equals(this.resumeCommand)) {
                    if (this.isCancelling) {
                        return;
                    }
                    // Any pending scheduled task is cancelled, then a CodeRequest carrying the
                    // integer 1012 is sent.
                    this.isCancelling = true;
                    if (this.pendingTask != null) {
                        this.pendingTask.cancel();
                        this.pendingTask = null;
                    }
                    final CodeRequest codeRequest;
                    (codeRequest = new CodeRequest()).userId = this.localPlayer.userId;
                    codeRequest.code = Integer.parseInt("1012");
                    this.connection.send(codeRequest);
                }
            }
            else if (MainChess.screenState == 15) {
                if (command.equals(MainChess.okCommand)) {
                    // OK acts only while the popup is open.
                    if (this.gameCanvas.popupOpen) {
                        this.returnToLobbyWith(this.gameCanvas.popup.selectedText());
                    }
                }
                else if (command.equals(MainChess.menuCommand)) {
                    this.gameCanvas.popupOpen = !this.gameCanvas.popupOpen;
                    if (this.gameCanvas.popupOpen) {
                        this.gameCanvas.addCommand(MainChess.okCommand);
                    }
                    else {
                        this.gameCanvas.addCommand(this.deskCommand);
                    }
                    this.gameCanvas.repaint();
                }
                else {
                    // Outside the popup, the action depends on the local player's state: 4 moves
                    // the cursor through moveCursor(8), and 8 allows standing up.
                    switch (this.localPlayer.state) {
                        case 4: {
                            if (command.equals(this.deskCommand)) {
                                this.moveCursor(8);
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (command.equals(MainChess.standUpCommand)) {
                                // Example: an entry of 3 at cursorRow + colIndex refuses the
                                // stand-up and leaves everything unchanged.
                                if (this.boardCounts[this.cursorRow + this.colIndex] > 2) {
                                    return;
                                }
                                this.localPlayer.state = 9;
                                final RoomJoinRequest c2 = new RoomJoinRequest();
                                c2.userId = this.localPlayer.userId;
                                c2.numTie = new StringBuffer().append("").append(this.localPlayer.numTie).toString();
                                c2.numRunAway = new StringBuffer().append("").append(this.localPlayer.numRunAway).toString();
                                this.connection.send(c2);
                                // Both commands are removed so the request cannot be sent twice.
                                this.gameCanvas.removeCommand(MainChess.standUpCommand);
                                this.gameCanvas.removeCommand(MainChess.menuCommand);
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            else if (MainChess.screenState == 16) {
                if (command.equals(MainChess.okCommand)) {
                    // An open popup takes priority over the board, so OK applies the popup choice
                    // instead of acting on the board.
                    if (this.gameCanvas.popupOpen) {
                        this.returnToLobbyWith(this.gameCanvas.popup.selectedText());
                        this.gameCanvas.repaint();
                        return;
                    }
                    // A pick needs a square whose value is below 8. The picked square goes into
                    // lastPosB.
                    if (this.gameState == 10 && this.boardState[this.cursor[1]][this.cursor[0]] < 8) {
                        this.lastPosB[0] = this.cursor[0];
                        this.lastPosB[1] = this.cursor[1];
                        this.gameState = 11;
                        this.gameCanvas.removeCommand(MainChess.menuCommand);
                        this.gameCanvas.removeCommand(MainChess.okCommand);
                        // OK is removed and added again so it sits beside cancelMoveCommand, which
                        // takes the place of menuCommand.
                        this.gameCanvas.addCommand(MainChess.okCommand);
                        this.gameCanvas.addCommand(this.cancelMoveCommand);
                    }
                    else if (this.gameState == 11) {
                        // isLegalMove receives the cursor square's value and coordinates, followed
                        // by the picked square. A legal move is sent with sendMove.
                        if (this.isLegalMove(this.boardState[this.cursor[1]][this.cursor[0]], this.cursor[0], this.cursor[1], this.lastPosB[0], this.lastPosB[1])) {
                            this.sendMove();
                        }
                        else if (this.boardState[this.lastPosB[1]][this.lastPosB[0]] < 8) {
                            this.cursor[0] = this.lastPosB[0];
                            this.cursor[1] = this.lastPosB[1];
                        }
                    }
                    else if (this.gameState == 100 || this.gameState == 101) {
                        // Declining restores the state saved in moveTimeout and clears gameOver,
                        // so the menu works again.
                        if (this.dialogChoice) {
                            this.sendGameEnd();
                        }
                        else {
                            this.gameState = this.moveTimeout;
                            this.gameOver = false;
                        }
                    }
                    else if (this.gameState == 200) {
                        this.sendGameEnd();
                    }
                    else {
                        // In any other game state OK does nothing and no repaint happens.
                        return;
                    }
                    this.gameCanvas.repaint();
                }
                else if (command.equals(this.cancelMoveCommand)) {
                    // Cancelling a pick goes back to state 10. lastPosB follows the cursor, and
                    // menuCommand takes the place of cancelMoveCommand.
                    this.gameState = 10;
                    this.lastPosB[0] = this.cursor[0];
                    this.lastPosB[1] = this.cursor[1];
                    this.gameCanvas.removeCommand(this.cancelMoveCommand);
                    this.gameCanvas.removeCommand(MainChess.okCommand);
                    this.gameCanvas.addCommand(MainChess.okCommand);
                    this.gameCanvas.addCommand(MainChess.menuCommand);
                }
                else if (command.equals(MainChess.menuCommand) && this.gameState <= 22 && !this.gameOver) {
                    this.gameCanvas.popupOpen = !this.gameCanvas.popupOpen;
                    this.localPlayer.remark = null;
                    if (this.gameCanvas.popupOpen) {
                        this.openGameMenu();
                    }
                    this.gameCanvas.repaint();
                }
            }
            else if (MainChess.screenState == 17) {
                if (command.equals(MainChess.backCommand)) {
                    // Back from a reading screen (listState 2) pops to the list. Back from the
                    // list itself goes to the main menu and drops the reader.
                    if (this.listState > 1) {
                        this.listState = 1;
                        this.gameCanvas.popState();
                    }
                    else {
                        this.showMainMenu();
                        this.pendingReader = null;
                    }
                }
                else if (command.equals(MainChess.okCommand) && this.listState == 1) {
                    this.scheduleTask(3, 100L);
                    // The selected row is kept as a byte and also used below to index actionLabels
                    // for the title.
                    this.selectedSlot = (byte)this.gameCanvas.selectedIndex;
                    this.gameCanvas.pushState(true);
                    this.gameCanvas.setScreen(1);
                    this.gameCanvas.title = MainChess.actionLabels[this.selectedSlot];
                    this.gameCanvas.clearText();
                    this.gameCanvas.appendText("读取中，请等候...");
                    this.gameCanvas.addCommand(MainChess.backCommand);
                    this.listState = 2;
                }
            }
            else if (MainChess.screenState == 18) {
                if (command.equals(MainChess.backCommand)) {
                    // While a query is running or has finished (connState above 2), back returns
                    // to the query screen with OK available again.
                    if (this.connState > 2) {
                        this.connState = 1;
                        this.gameCanvas.clearText();
                        this.gameCanvas.setScreen(5);
                        this.gameCanvas.addCommand(MainChess.okCommand);
                        this.gameCanvas.repaint();
                    }
                    else {
                        // Otherwise back leaves to the state 12 menu, calls showStatus(8) and
                        // drops the fetched titles and ids.
                        this.gameCanvas.popState();
                        this.showStatus(8);
                        MainChess.screenState = 12;
                        this.gameCanvas.repaint();
                        this.itemIds = null;
                        this.itemTitles = null;
                    }
                }
                else if (command.equals(MainChess.okCommand) && this.connState == 1) {
                    // OK works only in connState 1 and removes itself, so a second query can't
                    // start until back resets connState.
                    this.sendQuery();
                    this.connState = 3;
                    this.gameCanvas.clearText();
                    this.gameCanvas.removeCommand(MainChess.okCommand);
                    this.gameCanvas.setScreen(1);
                    this.gameCanvas.appendText("读取中，请等候...");
                    this.gameCanvas.repaint();
                }
            }
            else if (MainChess.screenState == 101 && command.equals(MainChess.exitCommand)) {
                this.exitGame();
            }
        }
    }
    
    /**
     * Shows both players' records on a pushed canvas state. It saves the current screenState into
     * pendingStatus and switches to state 5, whose back command restores the saved state. A player
     * with an empty userId is not stored, so the field keeps whatever player it held from before.
     */
    public final void showPlayerInfo(final Displayable player, final Player firstPlayer, final Player secondPlayer) {
        this.pendingStatus = MainChess.screenState;
        MainChess.screenState = 5;
        this.gameCanvas.pushState(true);
        this.gameCanvas.setScreen(1);
        this.gameCanvas.title = "玩家信息";
        if (firstPlayer.userId.length() > 0) {
            this.playerOne = firstPlayer;
            if (this.playerOne.userId.equals(this.localPlayer.userId)) {
                // The local user's own entry gets a suffix marking it as the local player.
                // Everyone else is shown by nickname alone.
                this.playerOneLabel = new StringBuffer().append(firstPlayer.nickname).append(" (").append("自己").append(")").toString();
            }
            else {
                this.playerOneLabel = firstPlayer.nickname;
            }
        }
        if (secondPlayer.userId.length() > 0) {
            this.playerTwo = secondPlayer;
            if (this.playerTwo.userId.equals(this.localPlayer.userId)) {
                this.password = new StringBuffer().append(secondPlayer.nickname).append(" (").append("自己").append(")").toString();
            }
            else {
                this.password = secondPlayer.nickname;
            }
        }
        if (this.playerOne != null) {
            this.gameCanvas.appendText(new StringBuffer().append(this.playerOneLabel).append("\n").toString());
            this.gameCanvas.appendText(this.buildPlayerInfoText(this.playerOne));
        }
        if (this.playerTwo != null) {
            // The two blank lines separate the second player's block from the first.
            this.gameCanvas.appendText(new StringBuffer().append("\n\n").append(this.password).append("\n").toString());
            this.gameCanvas.appendText(this.buildPlayerInfoText(this.playerTwo));
        }
        this.gameCanvas.addCommand(MainChess.backCommand);
    }
    
    /**
     * Reads string values from the message's Hashtable. A missing or non-numeric number makes
     * Integer.parseInt throw NumberFormatException. Fields assigned before a failing parse keep
     * their new values.
     */
    public final void applySettings(final SettingsMessage settings) throws NumberFormatException {
        final Hashtable params = settings.params;
        MainChess.chessTime = Integer.parseInt((String) params.get("chesstime"));
        // The parsed value is multiplied by 60. For example, "2" gives 120.
        MainChess.baseTime = Integer.parseInt((String) params.get("steptime")) * 60;
        // chesstype and gametype are only checked to be numeric
        Integer.parseInt((String) params.get("chesstype"));
        Integer.parseInt((String) params.get("gametype"));
        // Each online flag is true only when that player's userId equals the redplayerid value, so
        // both can be false. A missing redplayerid makes the equals call throw
        // NullPointerException.
        this.localPlayer.online = ((String) params.get("redplayerid")).equals(this.localPlayer.userId);
        this.opponentPlayer.online = ((String) params.get("redplayerid")).equals(this.opponentPlayer.userId);
    }
}
