/*
 * Drives the menus and match screens of an online board game on one shared canvas. Each screen
 * method resets the canvas, sets the static screenState code, adds item labels or text and
 * attaches commands. handleMenuSelect and handleCommand then branch on the selected index, the
 * popup label or screenState, and send request messages over the shared connection. Player records
 * filled from seat messages supply the waiting-room, result and info texts. Most methods use
 * gameCanvas, localPlayer and connection without null checks, so these must be set before any
 * screen is built.
 */
import java.util.Hashtable;
import java.util.TimerTask;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Being a CommandListener lets the chat form built in showChatInput report its back and ok
 * commands to this object.
 */
public class MainChess extends MIDlet implements Runnable, CommandListener {
    private boolean isLoggedIn = false;
    public static final Command registerCommand = new Command("注册", Command.BACK,
	    1);
    public static final int[] loginButtonBounds = { 156, 109, 13, 33 };
    public static final int[] buttonBoundsRight = { 156, 56, 13, 32 };
    public static final int[] bottomAvatarBox = { 148, 164, 26, 26 };
    public static final int[] avatarPositions = { 26, 124 };
    /**
     * Sent unchanged as the token of the LoginRequest that sendQuery builds when connState is 0.
     */
    public static String lastMessage = "";
    private static Image bgImage;
    private static Image boardImage2;
    private static Image hintImage;

    // ==================================================
    // 数据、常量
    public static final String settingsItems[];
    public static final String actionLabels[];
    public static final String sideNames[];
    public static final String resultNames[];
    public static final String chatPhrases[];
    public static final String levelDescription;
    public static String roomNames[];
    public static final Command backCommand;
    public static final Command okCommand;
    public static final Command exitCommand;
    public static Command blankCommand;
    public static Command standUpCommand;
    public static Command menuCommand;
    public static boolean soundEnabled;
    public PlayerInfo localPlayer;
    public PlayerInfo opponentPlayer;
    public volatile GameConnection connection;
    /**
     * Code of the current screen. The values set here are 6 (waiting room), 10 (chat input), 11
     * (room list), 12 (main menu), 14 (result), 15 (board), 17 (ranking) and 18 (notice board);
     * handleCommand dispatches popup labels on 14, 15 and 16.
     */
    public static int screenState;
    private TimerTask pendingTask;
    private String password;
    private Form aliasForm;
    /**
     * Two-character code. refreshSeatStatus reads only its second character to pick the opponent
     * line, so it must hold at least two characters before that call.
     */
    private String pendingCode;
    private Form chatForm;
    private TextField chatField;
    private String chatHistory;
    private Command cancelCommand;
    private boolean alertShown;
    private TextField aliasField;
    private String menuItems[];
    /**
     * Marks which sub-screen the main menu opened: 1 for help, 2 for about, 3 for the profile
     * editor.
     */
    private int editStep;
    private int menuCursor;
    private int iconId;
    private int genderChoice;
    private String aliasText;
    private int listState;
    public String moveSymbol;
    private int connState;
    /**
     * Indexed by the canvas selection in sendQuery to pick the notice id to request, so it needs
     * an entry for every selectable row.
     */
    private long itemIds[];
    private Command resumeCommand;
    public String winnerId;
    private String lastPlayer;
    private String statusText;
    private String lastRoom;
    private boolean isCancelling;
    private static boolean drawOffered;
    public boolean matchEnding;
    private Command deskCommand;
    public String boardCode;
    private int cellCount;
    private int[] boardCounts;
    private boolean moveEnabled;
    private int cellWidth;
    private int cellHeight;
    private int boardWidth;
    private int boardHeight;
    private int cursorRow;
    private int colIndex;
    /**
     * Row i holds the x and y offsets of board cell i; showBoard fills the first six rows.
     */
    private final int[][] cellPositions;
    private MenuCanvas gameCanvas;
    private int boardX;
    private int animStep;
    private int blinkTimer;
    private int pieceWidth;
    private int captureCount;
    private int resultCode;
    private boolean gameOver;
    private int moveTimeout;
    private int drawCount2;
    /**
     * In screen 16 a popup label equal to this string toggles sound, and the string is then
     * rebuilt so it shows the new state.
     */
    private String chatMessage;
    private boolean chatPending;
    private boolean boardLocked;

    /** 字符串转为数字 */
    public final void parsePlayerInfo(SeatInfoMessage msg, int index,
            PlayerInfo player) {
        // Each value is looked up under a field name with the seat index appended, so index 1
        // reads "seatid1", "userid1" and so on.
        Hashtable fields = msg.fields;
        // parseInt and parseLong throw NumberFormatException when a field is missing or not
        // numeric, and the player keeps whatever fields were set before the failure.
        player.sortKey = Integer.parseInt((String) fields.get("seatid" + index));
        player.wawaId = (String) fields.get("userid" + index);
        player.nickname = (String) fields.get("nickname" + index);
        player.setIcon(Integer.parseInt((String) fields.get("icon" + index)));
        // Gender is true only when the sex field parses to exactly 1; any other number gives
        // false.
        player.gender = Integer.parseInt((String) fields.get("sex" + index)) == 1;
        player.score = Long.parseLong((String) fields.get("score" + index));
        player.setLevel(Integer.parseInt((String) fields.get("level" + index)));
        player.win = Long.parseLong((String) fields.get("numberplay" + index));
        player.loss = Long.parseLong((String) fields.get("numberwin" + index));
        player.standoff = Long.parseLong((String) fields.get("numberrunaway" + index));
        player.runaway = Long.parseLong((String) fields.get("numbertie" + index));
        player.standbyTime = Long.parseLong((String) fields.get("money" + index));
    }

    /**
     * Shows the waiting-room text for both seats and adds the blank and stand-up commands.
     */
    public final void showWaitingRoom() {
	screenState = 6;
	gameCanvas.reset();
	gameCanvas.setScreen(1);

	// An opponent with a non-empty id gives "21", which refreshSeatStatus shows as the opponent
	// being ready; an empty id gives "20", the line for a seat that was left.
	if (opponentPlayer.wawaId.length() > 0)
	    pendingCode = "21";
	else
	    pendingCode = "20";
	gameCanvas.title = "\u7EE7\u7EED";
	setCanvasScreen(5);
	// Must run after pendingCode is assigned above, because refreshSeatStatus derives the opponent
	// line from it.
	refreshSeatStatus();
	gameCanvas.addCommand(blankCommand);
	gameCanvas.addCommand(standUpCommand);
    }

    /** 刷新座位状态 */
    private void refreshSeatStatus() {
	String opponentStatus = null;
	// substring(1, 2) takes the second character, so "21" yields "2"; a code shorter than two
	// characters throws StringIndexOutOfBoundsException.
	String mySeatStatus = pendingCode.substring(1, 2);
	int seatIndex = 0;
	// Clearing first makes each call rebuild both lines instead of appending to earlier text.
	gameCanvas.clearText();
	gameCanvas.appendText("\n" + localPlayer.nickname
		+ "  " + "\u5C31\u7EEA" + "\n"); // ready
	if (mySeatStatus.equals("0")) {
	    opponentStatus = "\u5DF2\u79BB\u5F00"; //left
	    seatIndex = 0;
	} else if (mySeatStatus.equals("2")) {
	    // The bracketed marker is appended only when the opponent's vip flag is set, followed by
	    // the ready label.
	    opponentStatus = (new StringBuffer()).append(opponentPlayer.nickname)
                    .append(opponentPlayer.vip ? "(\u65B0\u73A9\u5BB6)" : "").append("  ").append("\u5C31\u7EEA").toString();
	    seatIndex = 0;
	} else {
	    // Any second character other than "0" or "2" falls through to this waiting line with the
	    // opponent's nickname.
	    opponentStatus = "\u7B49\u5F85..."
		    + opponentPlayer.nickname;
	    seatIndex = 0;
	}
	gameCanvas.appendText("\n" + opponentStatus + "\n");
    }

    /**
     * pushState(true) keeps the current screen so it can be restored afterwards.
     */
    public final void showChatInput() {
	gameCanvas.pushState(true);
	gameCanvas.setScreen(5);
	screenState = 10;
	for (int i = 0; i < chatPhrases.length; i++) {
	    // When a chat history string exists it is inserted as the second row. With three phrases
	    // the rows read phrase 0, history, phrase 1, phrase 2, so row indexes past 0 no longer
	    // match chatPhrases indexes.
	    if (i == 1 && chatHistory != null)
		gameCanvas.addItemLabel(chatHistory, null);
	    gameCanvas.addItemLabel(chatPhrases[i], null);
	}
	gameCanvas.addCommand(backCommand);
	gameCanvas.addCommand(okCommand);

	// The free-text field accepts up to 19 characters; constraint 0 is TextField.ANY.
	chatField = new TextField("\u81EA\u7F16\u4FE1\u606F:", "", 19, 0);
	// The form is only built and wired here, with the same back and ok commands as the canvas; it
	// is not shown by this method.
	chatForm = new Form("");
	chatForm.append(chatField);
	chatForm.addCommand(backCommand);
	chatForm.addCommand(okCommand);
	chatForm.setCommandListener(this);

	gameCanvas.repaint();
    }

    private void sendChat(String message) {
	ChatMessage chatMessage = new ChatMessage();
	chatMessage.setField("chatuser", localPlayer.wawaId);
	chatMessage.setField("message", message);
	connection.send(chatMessage);
	// Echoes the message through the same receiveMessage path used for incoming chat, so the
	// sender's own line appears at once.
	receiveMessage(localPlayer.wawaId, message);
    }
    
    public final void showRoomInfo() {
	setCanvasScreen(1);
	gameCanvas.reset();
	gameCanvas.setScreen(0);
	gameCanvas.leftAligned = true;
	screenState = 11;
	alertShown = false;
	// A new OK-type command is created on every call, so the instance added below differs from
	// earlier ones.
	cancelCommand = new Command("\u623F\u95F4\u4FE1\u606F",
		Command.OK, 1);

	// Room names fill rows 0 to roomNames.length - 1, which leaves the back entry at index
	// roomNames.length.
	for (int i = 0; i < roomNames.length; i++)
	    gameCanvas.addItemLabel(roomNames[i], null);

	gameCanvas.addItemLabel("\u8FD4\u56DE", null);
	gameCanvas.addCommand(okCommand);
	gameCanvas.addCommand(cancelCommand);
    }

    public final void showMainMenu() {
	stopSound();
	// lastSeat 101 marks a logged-in player and 0 one not logged in. handleCommand also sets 101
	// after leaving from the board.
	if (isLoggedIn)
	    localPlayer.lastSeat = 101;
	else
	    localPlayer.lastSeat = 0;
	gameCanvas.reset();
	gameCanvas.setScreen(0);
	screenState = 12;
	
	// The alias field holds at most 10 characters.
	aliasField = new TextField("Wa-Wa \u522B\u540D:", "", 10, 0);
	aliasForm = new Form(" ");
	menuItems = new String[8];
	menuItems[0] = "\u5F00\u59CB\u6E38\u620F";
	menuItems[1] = "\u6CE8\u518C\u65B0\u7528\u6237";
	// The profile entry is made of settings labels 1 and 0 joined together.
	menuItems[2] = settingsItems[1] + settingsItems[0];
	// The sound entry shows the current flag. handleMenuSelect case 3 and handleCommand rebuild
	// the same format after toggling, so the three places must stay in step.
	menuItems[3] = settingsItems[6] + "/"
		+ (soundEnabled ? " \u5F00" : " \u5173");
	menuItems[4] = "\u516C \u544A \u680F";
	menuItems[5] = "\u9F99 \u864E \u699C";
	menuItems[6] = "\u5E2E    \u52A9";
	menuItems[7] = "\u5173    \u4E8E";
	// Switches the canvas screen only when a connection already exists.
	if (connection != null)
	    setCanvasScreen(8);
	for (int i = 0; i < menuItems.length; i++)
	    gameCanvas.addItemLabel(menuItems[i], null);

	gameCanvas.addCommand(okCommand);
	gameCanvas.addCommand(exitCommand);
	
	// Copies the player's current gender, icon and nickname into the editing fields so the profile
	// editor starts from the stored values.
	genderChoice = localPlayer.getSexCode();
	iconId = localPlayer.head;
	aliasField.setString(localPlayer.nickname);
	aliasText = localPlayer.nickname;
    }

    private void handleMenuSelect(int i) {
	// The index follows the order of menuItems built in showMainMenu.
	switch (i) {
	case 0: // '\0'
	    showOption(0);
	    return;

	case 1: // '\001'
	    showOption(1);
	    return;

	case 2: // '\002'
	    // Profile, notices and ranking each require ensureLoggedIn() and return early when it
	    // fails.
	    if (!ensureLoggedIn())
		return;
	    gameCanvas.reset();
	    gameCanvas.setScreen(0);
	    gameCanvas.addItemLabel("\u6635      \u79F0", null);
	    gameCanvas.addItemLabel("\u6027      \u522B", null);
	    gameCanvas.addItemLabel("\u5934      \u50CF", null);
	    gameCanvas.addCommand(backCommand);
	    gameCanvas.addCommand(okCommand);
	    menuCursor = 0;
	    // Builds the three-row profile list with the cursor on the first row.
	    editStep = 3;
	    return;

	case 3: // '\003'
	    // Toggles the flag, saves it to the record store, then relabels only the selected row in
	    // place without rebuilding the menu.
	    soundEnabled = !soundEnabled;
	    saveRecordStore();
	    gameCanvas.setItem(gameCanvas.selectedIndex, settingsItems[6] + "/"
		    + (soundEnabled ? " \u5F00" : " \u5173"));
	    return;
	    
	case 4: // '\004'
	    if (!ensureLoggedIn())
		return;
	    showAnnouncement();
	    return;

	case 5: // '\005'
	    if (!ensureLoggedIn())
		return;
	    showRanking();
	    return;

	case 6: // '\006'
	    // The help and about screens push the current state, so the back command can return to the
	    // main menu.
	    editStep = 1;
	    gameCanvas.pushState(true);
	    gameCanvas.setScreen(1);
	    gameCanvas.appendText("[\u6E38\u620F\u73A9\u6CD5]\n"); // Howtoplay
	    gameCanvas.appendText("\u9009\u68CB:\n"
	    		+ "\u6309\u65B9\u5411\u952E\u79FB\u52A8\u6E38\u6807\uFF0C\u6309'\u786E\u5B9A'\u952E\u9009\u68CB\uFF0C\u6309'\u53D6\u6D88'\u952E\u91CD\u9009\n"
	    		+ "\u8D70\u68CB:\n"
	    		+ "\u6309\u65B9\u5411\u952E\u79FB\u52A8\u6E38\u6807\uFF0C\u6309'\u786E\u5B9A'\u952E\u8D70\u68CB\n"
	    		+ "\u6C42\u548C:\n"
	    		+ "\u81EA\u5DF1\u8D70\u68CB\u65F6\uFF0C\u6309'\u83DC\u5355'\u952E\uFF0C\u9009\u62E9'\u6C42\u548C'\uFF0C\u6BCF\u5C40\u96483\u6B21\n"
	    		+ "\u8BA4\u8F93:\n"
	    		+ "\u81EA\u5DF1\u8D70\u68CB\u65F6\uFF0C\u6309'\u83DC\u5355'\u952E\uFF0C\u9009\u62E9'\u8BA4\u8F93'\n"
	    		+ "\u804A\u5929:\n"
	    		+ "\u6309'\u83DC\u5355'\u952E\uFF0C\u9009\u62E9'\u804A\u5929'\n"
	    		+ "\u7981\u6B62\u957F\u5C06:\n"
	    		+ "\u540C\u4E00\u68CB\u5B50\u5C06\u519B\u8D85\u8FC73\u6B21\uFF0C\u4F1A\u88AB\u5224\u8F93\n"
	    		+ "\u67E5\u770B\u73A9\u5BB6\u4fe1\u606f:\n"
	    		+ "\u6309'\u83DC\u5355'\u952E\uFF0C\u9009\u62E9'\u73A9\u5BB6\u4FE1\u606F'\n"
	    		+ "\u7EE7\u7EED\u6E38\u620F:\n"
	    		+ "\u6BCF\u5C40\u7ED3\u675F\u540E\uFF0C\u9009\u62E9'\u7EE7\u7EED\u73A9'\n"
	    		+ "\u7ED3\u675F\u6E38\u620F:\n"
	    		+ "\u6BCF\u5C40\u7ED3\u675F\u540E\uFF0C\u6309'\u83DC\u5355'\u952E\uFF0C\u9009\u62E9'\u79BB\u5F00'\n");
	    gameCanvas.appendText("[\u7B49\u7EA7\u4ECB\u7ECD]\n"); // Matchgrade
	    gameCanvas.appendText(levelDescription);
	    gameCanvas.title = "\u5E2E    \u52A9";
	    gameCanvas.addCommand(backCommand);
	    gameCanvas.repaint();
	    return;

	case 7: // '\007'
	    editStep = 2;
	    gameCanvas.pushState(true);
	    gameCanvas.setScreen(1);
	    gameCanvas.appendText("\u8F6F\u4EF6\u5546\uFF1A\n" // Softwaresupplier
		    + "Example Software\n"
		    + "\u7248\u672C:\n1.0.3\n" // version
		    + "\u5BA2\u670D\u7535\u8BDD\uFF1A\n" // customer service tel.
		    + "5550100  5550101\n"
		    + "\u5BA2\u670DE-Mail\uFF1A\n" // customer service e-mail
		    + "support@vendor.example\n" + "\u8BA1\u7B97\u673A\u7F51\u7AD9\uFF1A\n"
		    + "http://www.vendor.example");
	    gameCanvas.title = "\u5173    \u4E8E"; // ABOUT
	    gameCanvas.addCommand(backCommand);
	    gameCanvas.repaint();
	    break;
	}
    }

    private void showRanking() {
	// listState 1 means the category list is shown; sendMoveRequest changes it to 2 once a request
	// for one category has been sent.
	listState = 1;
	screenState = 17;
	gameCanvas.setScreen(3);
	gameCanvas.reset();
	gameCanvas.title = "\u9F99 \u864E \u699C"; // ranking
	for (int i = 0; i < actionLabels.length; i++)
	    gameCanvas.addItemLabel(actionLabels[i], null);

	gameCanvas.addCommand(okCommand);
	gameCanvas.addCommand(backCommand);
    }

    private void sendMoveRequest() {
	// Maps the selected category to a score type and unit label: row 0 gives type 1, row 1 type 2,
	// row 2 type 6 and row 3 type 5. Any other row leaves type 0 and keeps the previous
	// moveSymbol.
	int i = 0;
	System.out.println("slected = " + gameCanvas.selectedIndex);
	switch (gameCanvas.selectedIndex) {
	case 0:
	    moveSymbol = "\u5206";
	    i = 1;
	    break;
	case 1:
	    moveSymbol = "\u86D9\u5E01";
	    i = 2;
	    break;
	case 2:
	    moveSymbol = "\u5206";
	    i = 6;
	    break;
	case 3:
	    moveSymbol = "\u5206";
	    i = 5;
	    break;
	}

	listState = 2;

	TopScoreRequest topScoreReq = new TopScoreRequest();
	topScoreReq.matchId = localPlayer.wawaId;
	// The constant string is parsed to the integer 1012, the same value sendQuery uses as its game
	// id.
	topScoreReq.pageIndex = Integer.parseInt("1012");
	topScoreReq.scoreType = i;
	// Asks for a page of 9 entries with sort order 0.
	topScoreReq.pageSize = 9;
	topScoreReq.sortOrder = 0;
	connection.send(topScoreReq);
    }
    
    private void showAnnouncement() {
	// Resetting connState to 0 makes the next sendQuery send the login request before any notice
	// detail is requested.
	connState = 0;
	gameCanvas.pushState(true);
	gameCanvas.setScreen(1);
	gameCanvas.appendText("\u8BFB\u53D6\u4E2D\uFF0C\u8BF7\u7B49\u5019...");
	gameCanvas.title = "\u516C \u544A \u680F";
	gameCanvas.addCommand(backCommand);
	screenState = 18;
	// Shows a loading text, then schedules task 2 with a delay of 100.
	scheduleTask(2, 100L);
    }

    private void sendQuery() {
	// With connState 0 a LoginRequest is sent that carries the player id, game id 1012, the fixed
	// device and version strings and lastMessage as token. Any other state requests one notice by
	// its id.
	if (connState == 0) {
	    LoginRequest loginRequest = new LoginRequest();
	    loginRequest.userId = localPlayer.wawaId;
	    loginRequest.gameId = Integer.parseInt("1012");
	    loginRequest.requestType = 0;
	    loginRequest.clientType = 1;
	    loginRequest.flag = 0;
	    loginRequest.token = lastMessage;
	    loginRequest.deviceModel = "NOKIA_S60_176X208";
	    loginRequest.clientVersion = "1.0.3";
	    connection.send(loginRequest);
	} else {
	    NtInfoRequest infoRequest = new NtInfoRequest();
	    infoRequest.msgType = 0;
	    // A selection past the end of itemIds throws ArrayIndexOutOfBoundsException.
	    infoRequest.msgId = itemIds[gameCanvas.selectedIndex];
	    connection.send(infoRequest);
	}
    }
       
    public final void showResult() {
	screenState = 14;
	gameCanvas.reset();
	gameCanvas.setScreen(1);
	gameCanvas.title = "\u6210  \u7EE9  \u699C"; // result of match
	isCancelling = false;
	resumeCommand = new Command("\u7EE7\u7EED",
		Command.BACK, 1);
	// The popup list is created once and then reused, so later calls only clear and refill its
	// four entries.
	if (gameCanvas.popup == null)
	    gameCanvas.popup = new MenuList(176, 193);
	else
	    gameCanvas.popup.clearItems();
	gameCanvas.popup.addItem("\u8FD4     \u56DE"); // Reutrn
	gameCanvas.popup.addItem("\u56DE \u623F \u95F4"); // returnroom
	gameCanvas.popup.addItem("\u6362 \u623F \u95F4"); // changeroom
	gameCanvas.popup.addItem("\u79BB     \u5F00"); // Leave
	gameCanvas.addCommand(resumeCommand);
	gameCanvas.addCommand(menuCommand);
	setCanvasScreen(4);
	// Clears the draw-offer and match-ending flags, then schedules task 5 with a delay of 30000;
	// handleCommand cancels that pending task once a post-match choice is made.
	drawOffered = false;
	matchEnding = false;
	scheduleTask(5, 30000L);
	// A winnerId of "0" marks a draw.
	if (winnerId.equals("0"))
	    lastPlayer = ("\u53CC\u65B9\u548C\u68CB") // both draw
		    .substring(0, "\u53CC\u65B9\u548C\u68CB".length() - 1);
	else if (winnerId.equals(localPlayer.wawaId) == localPlayer.firstHand)
	    lastPlayer = sideNames[0] + resultNames[0] + "  "
		    + sideNames[1] + resultNames[1] + "\n";
	else
	    lastPlayer = sideNames[0] + resultNames[1] + "  "
		    + sideNames[1] + resultNames[0] + "\n";
	// A draw shows both scores without a sign.
	if (winnerId.equals(localPlayer.wawaId)) {
	    // The winner is shown with "+" and the loser with "-" and Math.abs, so a stored -15
	    // appears as "-15" rather than "--15".
	    statusText = new StringBuffer().append("+").append(localPlayer.numPlay).toString();
	    lastRoom = (new StringBuffer()).append("-").append(Math.abs(opponentPlayer.numPlay)).toString();
	} else if (winnerId.equals(opponentPlayer.wawaId)) {
	    statusText = new StringBuffer().append("-").append(Math.abs(localPlayer.numPlay)).toString();
	    lastRoom = new StringBuffer().append("+").append(opponentPlayer.numPlay).toString();
	} else {
	    statusText = new StringBuffer().append(localPlayer.numPlay).toString();
	    lastRoom = new StringBuffer().append(opponentPlayer.numPlay).toString();
	}
	// Builds the result text: the outcome line, then each player's score for this match and their
	// profile text from buildPlayerInfoText.
	gameCanvas.appendText(lastPlayer);
	gameCanvas.appendText("\n" + localPlayer.nickname
		+ "(" + "\u81EA\u5DF1" // local
		+ ")\n");
	gameCanvas.appendText(" \u672C\u5C40\u5F97\u5206:" + statusText + "\n"); //score of this match
	gameCanvas.appendText(buildPlayerInfoText(localPlayer));
	gameCanvas.appendText("\n\n" + opponentPlayer.nickname + "\n");
	gameCanvas.appendText(" \u672C\u5C40\u5F97\u5206:" + lastRoom + "\n"); // score of this match
	gameCanvas.appendText(buildPlayerInfoText(opponentPlayer));
	gameCanvas.repaint();
    }
       
    private void handleCommand(String cmd) {
        // cmd is the text of the chosen popup item, so each comparison must match the label
        // strings added in showResult and showBoard exactly, spacing included.
        switch (screenState)
        {
            case 14: // '\016'
                gameCanvas.popupOpen = false;
                gameCanvas.addCommand(resumeCommand);
                // The back label only closes the popup; the remaining labels leave the result
                // screen.
                if (cmd.equals("\u8FD4     \u56DE"))
                {
                    gameCanvas.repaint();
                    return;
                }
                // Every other label first sends a room-join request, using numTie as room id and
                // numRunAway as desk id.
                RoomJoinRequest roomJoinReq = new RoomJoinRequest();
                roomJoinReq.userId = localPlayer.wawaId;
                roomJoinReq.roomId = new StringBuffer().append("").append(localPlayer.numTie).toString();
                roomJoinReq.deskId = new StringBuffer().append("").append(localPlayer.numRunAway).toString();
                connection.send(roomJoinReq);

                matchEnding = true;
                // Cancels the task scheduled in showResult so it cannot fire after the player has
                // already chosen.
                if (pendingTask != null)
                {
                    pendingTask.cancel();
                    pendingTask = null;
                }
                // Returning to the room sets lastSeat 9 and sends no leave request. Changing room
                // sets 2 and leaving keeps lastSeat; both send a LeaveRequest for the current
                // room.
                if (cmd.equals("\u56DE \u623F \u95F4")) // returnroom
                    localPlayer.lastSeat = 9;
                else
                {
                    if (cmd.equals("\u6362 \u623F \u95F4")) // changeroom
                        localPlayer.lastSeat = 2;
                    LeaveRequest leaveReq = new LeaveRequest();
                    leaveReq.userId = localPlayer.wawaId;
                    leaveReq.roomId = new StringBuffer().append("").append(localPlayer.numTie).toString();
                    connection.send(leaveReq);
                }
                gameCanvas.clearCommands();
                return;

            case 15: // '\017'
                gameCanvas.popupOpen = false;
                gameCanvas.addCommand(deskCommand);
                // Leaving from the board sends a LeaveRequest and sets lastSeat to 101, the value
                // showMainMenu uses for a logged-in player.
                if (cmd.equals("\u79BB     \u5F00")) // Leave
                {
                    LeaveRequest leaveReq = new LeaveRequest();
                    leaveReq.userId = localPlayer.wawaId;
                    leaveReq.roomId = new StringBuffer().append("").append(localPlayer.numTie).toString();
                    connection.send(leaveReq);
                    localPlayer.lastSeat = 101;
                    gameCanvas.repaint();
                    return;
                }
                if (cmd.equals("\u8FD4     \u56DE")) // Reutrn
                {
                    gameCanvas.repaint();
                    return;
                }
                // The refresh, player-info and change-room labels are acted on only while lastSeat
                // is 4; for any other value they fall through and do nothing.
                switch (localPlayer.lastSeat)
                {
                	case 4: // '\004'
                		if (cmd.equals("\u5237    \u65B0"))
		                {
		                    gameCanvas.removeCommand(deskCommand);
		                    gameCanvas.removeCommand(menuCommand);
		                    sendLeaveRequest();
		                    return;
		                }
		                if (cmd.equals("\u73a9\u5bb6\u4fe1\u606f")) // Playerinfo
		                {
		                    PlayerInfoRequest playerInfoReq = new PlayerInfoRequest();
		                    playerInfoReq.userId = localPlayer.wawaId;
		                    playerInfoReq.roomId = new StringBuffer().append("").append(localPlayer.numTie).toString();
		                    // The seat id is cursorRow + colIndex + 1, so row 2 and column 1
		                    // request seat "4".
		                    playerInfoReq.seatId = new Integer(cursorRow + colIndex + 1).toString();
		                    connection.send(playerInfoReq);
		                    // chatPending records that a player-info request is outstanding; the
		                    // desk and menu commands are removed until the reply arrives.
		                    chatPending = true;
		                    gameCanvas.repaint();
		                    gameCanvas.removeCommand(deskCommand);
		                    gameCanvas.removeCommand(menuCommand);
		                    return;
		                }
		                if (cmd.equals("\u6362 \u623f \u95f4")) // changeroom
		                {
		                    LeaveRequest leaveReq = new LeaveRequest();
		                    leaveReq.userId = localPlayer.wawaId;
		                    leaveReq.roomId = new StringBuffer().append("").append(localPlayer.numTie).toString();
		                    connection.send(leaveReq);
		                    // Changing room from the board sets lastSeat 3, unlike the 2 set from
		                    // the result screen.
		                    localPlayer.lastSeat = 3;
		                    gameCanvas.repaint();
		                    return;
		                }
                }
                break;

            case 16: // '\020'
                gameCanvas.popupOpen = false;
                if (cmd.equals("\u8FD4     \u56DE"))
                {
                    gameCanvas.repaint();
                    return;
                }
                if (cmd.equals("\u73a9\u5bb6\u4fe1\u606f")) // Play_Info
                {
                	showPlayerInfo(gameCanvas, localPlayer, opponentPlayer);
                    return;
                }
                if (cmd.equals("\u6C42     \u548C")) // Peaceful
                {
                    // A draw offer saves the current resultCode in moveTimeout, sets code 100 and
                    // uses up one of drawCount2's remaining offers.
                    moveTimeout = resultCode;
                    resultCode = 100;
                    drawCount2--;
                    gameOver = true;
                    gameCanvas.repaint();
                    return;
                }
                if (cmd.equals("\u8BA4     \u8F93")) // lose
                {
                    // Resigning also saves resultCode, sets code 101 and flags the game as over;
                    // no message is sent here.
                    moveTimeout = resultCode;
                    resultCode = 101;
                    gameOver = true;
                    gameCanvas.repaint();
                    return;
                }
                if (cmd.equals("\u804A     \u5929")) // chat
                {
                    showChatInput();
                    return;
                }
                if (cmd.equals(chatMessage))
                {
                	soundEnabled = !soundEnabled;
                	chatMessage = settingsItems[6] + "/" + (soundEnabled ? " \u5F00" : " \u5173");
                	saveRecordStore();
                    gameCanvas.repaint();
                }
                break;
        }
    }
    
    public final void showBoard() {
	// Move input is off and the canvas input unlocked until the board state allows play.
	moveEnabled = false;
	gameCanvas.inputLocked = false;
	screenState = 15;
	gameCanvas.reset();
	gameCanvas.setScreen(2);
	gameCanvas.popupOpen = false;
	// A new sit-down command is created on each call, so removeCommand calls elsewhere must use
	// this current instance.
	deskCommand = new Command("\u5750\u4E0B", Command.BACK, 1);
	System.gc();
	setCanvasScreen(2);
	if (gameCanvas.popup != null)
	    gameCanvas.popup.clearItems();
	else
	    gameCanvas.popup = new MenuList(171, 193);
	gameCanvas.popup.addItem("\u8FD4     \u56DE"); //return
	gameCanvas.popup.addItem("\u5237    \u65B0"); //reload
	gameCanvas.popup.addItem("\u6362 \u623F \u95F4"); // changeroom
	
	// Fills six cells in two columns and three rows, relative to the board centre. With cellWidth
	// 60, boardWidth 120, cellHeight 40 and boardHeight 120, cell 3 gets x = 30 - 60 + 60 = 30 and
	// y = 20 - 60 + 40 + 4 = 4.
	for (int i = 0; i < 6; i++)
	{
	    cellPositions[i][0] = cellWidth / 2 - boardWidth / 2 + (i % 2) * cellWidth;
	    cellPositions[i][1] = cellHeight / 2 - boardHeight / 2
				+ (i / 2) * cellHeight + 4;
       	}
	colIndex = 0;
	cursorRow = 0;
	// boardCode holds one pair of digits per cell, and each cell's count is the sum of its pair,
	// so "1203" gives [3, 3]. A trailing odd character is ignored, and a non-digit throws
	// NumberFormatException.
	cellCount = boardCode.length() / 2;
	boardCounts = new int[cellCount];
	for (int i = 0; i < cellCount; i++)
	    boardCounts[i] = Integer.parseInt(boardCode.substring(i * 2, i * 2 + 1))
		    + Integer.parseInt(boardCode.substring(i * 2 + 1, i * 2 + 2));
	// Reads cell 0, so boardCode needs at least two characters or this throws
	// ArrayIndexOutOfBoundsException. The menu items are switched on whether the first cell is
	// occupied.
	updateMenuItems(boardCounts[0] != 0);
	boardLocked = false;
	gameCanvas.addCommand(deskCommand);
	gameCanvas.addCommand(menuCommand);
	// The stand-up command from the waiting room is removed, so it is not offered on the board.
	gameCanvas.removeCommand(standUpCommand);
    }
    

}
