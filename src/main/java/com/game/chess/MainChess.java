/*
 * Runs a networked Chinese chess client as one MIDlet. It reads the saved profile from record
 * stores and shows a splash, then moves through the main menu, login or registration, room list,
 * desk view, waiting screen, game board and score board. Input arrives through commandAction and
 * the onKey handlers, which branch on screenState. Server messages arrive on one receive thread in
 * run(), which branches on phase; each screen sets the phase through startConnection before the
 * replies it expects. The two threads share me.status, screenState and the menuCanvas commands: a
 * request sets me.status, and the reply handler reads it to pick the next screen, while an inner
 * Animator thread ticks clocks and animations during a game.
 */
package com.game.chess;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.MapMessage;
import unnamed.Message;
import unnamed.MenuCanvas;
import unnamed.MessageConnection;
import unnamed.PlayerInfo;
import unnamed.ProtocolFields;

/**
 * Single MIDlet that drives every screen. screenState picks which screen commandAction and the key
 * handlers serve: 1 and 2 server dialog, 4 login form, 5 player info, 6 waiting at a desk, 10 chat
 * list, 11 room list, 12 main menu, 13 splash, 14 score board, 15 desk view, 16 game, 103
 * registration result. phase picks which server messages the receive thread in run() reacts to.
 * me.status records which request is pending, so that replies reach the right screen.
 */
public class MainChess extends MIDlet
  implements Runnable, CommandListener
{
  /**
   * Set when a room list arrives after login or registration. showMainMenu then uses status 2
   * instead of 0, and the login form's OK goes straight to the room list while a connection
   * exists.
   */
  private boolean registered = false;
  /**
   * True while the progress bar is shown. waitSplash flips it to false to switch paintSplash to
   * the logo image.
   */
  private boolean splashing = true;
  /**
   * True when a user id came from storage or a login succeeded. hasLoggedIn gates the personal
   * settings menu on it.
   */
  private boolean loggedIn = false;
  /**
   * The priority only orders commands of the same type.
   */
  public static final Command registerCommand = new Command("\u6ce8\u518c", Command.OK, 1);
  /**
   * Set when leaving the personal settings sends a profile update (task 4), and cleared by the
   * phase 8 reply handler whatever the reply was.
   */
  public static boolean needsRelogin = false;
  /**
   * Labels for the settings menus. showMainMenu builds the personal settings entry from indexes 1
   * and 0 and the sound entry from index 6.
   */
  public static final String[] settingsItems = { "\u8bbe\u7f6e", "\u4e2a\u4eba", "\u7cfb\u7edf", "\u522b\u540d", "\u6027\u522b", "\u5934\u50cf", "\u58f0\u97f3 ", "\u632f\u52a8" };

  /**
   * The two side names of the score board's result line, index 0 first. showScoreBoard pairs each
   * with a resultNames entry.
   */
  public static final String[] sideNames = { "\u7ea2\u65b9", "\u9ed1\u65b9" };

  /**
   * showScoreBoard gives index 0 to the winning side and index 1 to the losing side.
   */
  public static final String[] resultNames = { "\u80dc", "\u8d1f" };

  /**
   * Eighteen level names, paired in this order with the score ranges of rankTable.
   */
  public static final String[] rankNames = { "\u8349 \u5bc7", "\u58eb \u5175", "\u8859 \u5f79", "\u53bf \u4e1e", "\u90fd \u5c09", "\u6821 \u5c09", "\u53c2 \u5c06", "\u526f \u5c06", "\u5e38 \u4f8d", "\u4e2d\u90ce\u5c06", "\u5de1 \u629a", "\u592a \u5b88", "\u523a \u53f2", "\u603b \u7763", "\u5c06 \u519b", "\u4e1e \u76f8", "\u5927\u5c06\u519b", "\u5e1d \u738b" };

  /**
   * Index 0 is the list entry that opens the free-text chat form rather than a phrase. The other
   * entries are sent exactly as written when picked from the phrase list.
   */
  public static final String[] chatPhrases = { "\u81ea\u7f16\u4fe1\u606f", "\u6211\u7b49\u5f97\u82b1\u513f\u90fd\u8c22\u4e86,\u62dc\u6258\u5feb\u70b9\u4e86.", "\u521d\u6765\u4e4d\u5230,\u5c0f\u751f\u6709\u793c\u4e86.", "\u770b\u6765\u771f\u662f\u96be\u5206\u4f2f\u4ef2,\u76f8\u8bc6\u6068\u665a.", "\u4e00\u6b65\u8d70\u9519\u6ee1\u76d8\u7686\u8f93\u554a.", "GG\u8fd8\u662fMM\u554a?\u6211\u4eec\u4ea4\u4e2a\u670b\u53cb\u5427.", "\u80dc\u8d1f\u4e43\u5175\u5bb6\u5e38\u4e8b,\u4f55\u8db3\u6302\u9f7f.", "\u9752\u5c71\u4e0d\u6539,\u7eff\u6c34\u957f\u6d41,\u540e\u4f1a\u6709\u671f\u4e86." };

  /**
   * Help text built once at class load, pairing each rank name with its score range on its own
   * line. The help screen appends it after the rules.
   */
  public static final String rankTable = new StringBuffer().append(rankNames[0]).append(" <= 0\n").append(rankNames[1]).append(" 1 ~ 49\n").append(rankNames[2]).append(" 50 ~ 149\n").append(rankNames[3]).append(" 150 ~ 399\n").append(rankNames[4]).append(" 400 ~ 699\n").append(rankNames[5]).append(" 700 ~999\n").append(rankNames[6]).append(" 1000~1499\n").append(rankNames[7]).append(" 1500~1999\n").append(rankNames[8]).append(" 2000~2499\n").append(rankNames[9]).append(" 2500~2999\n").append(rankNames[10]).append(" 3000~3499\n").append(rankNames[11]).append(" 3500~3999\n").append(rankNames[12]).append(" 4000~4999\n").append(rankNames[13]).append(" 5000~5999\n").append(rankNames[14]).append(" 6000~6999\n").append(rankNames[15]).append(" 7000~7999\n").append(rankNames[16]).append(" 8000~9999\n").append(rankNames[17]).append(" >=10000").toString();

  /**
   * Offsets from a desk image's top-left corner where paintDesk draws the first and the second
   * seated player image.
   */
  public static final int[][] flagOffsets = { { 6, 15 }, { 37, 15 } };

  /**
   * Offset from the selected desk's corner at which paintDesk draws the selection marker.
   */
  public static final int[] highlightOffset = { 22, 2 };

  /**
   * x, y, width and full height of the own total-time bar. drawTimers fills it from the top in
   * proportion to the minutes used.
   */
  public static final int[] myTimerBar = { 116, 63, 7, 34 };

  /**
   * Opponent's total-time bar, same layout as myTimerBar but drawn higher on the screen.
   */
  public static final int[] opponentTimerBar = { 116, 20, 7, 34 };

  /**
   * x, y, full width and height of the per-move bar. drawTimerBar fills its width in proportion to
   * whichever step clock is running.
   */
  public final int[] stepTimerBar = { 114, 56, 11, 3 };

  /**
   * x, y, width and height of the in-game popup rectangle. drawPopup also derives its text and
   * button positions from the width and height.
   */
  public final int[] dialogBounds = { 20, 40, 88, 48 };

  /**
   * Divisors that startGame applies to turn the total time (index 0) and the step time (index 1)
   * into repaint intervals in seconds.
   */
  public static final int[] timeDivisors = { 15, 5 };

  /**
   * Top y of the opponent's bubble (index 0) and of the own bubble (index 1) in drawBubbles.
   */
  public static final int[] chatBubbleY = { 10, 70 };
  /**
   * Filled by the phase 0 room info reply, one entry per room as the name followed by "
   * (players/max)". The index is the server's room id minus 1.
   */
  public static String[] roomNames;
  public static final Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
  public static final Command okCommand = new Command("\u786e\u5b9a", Command.OK, 2);
  public static final Command exitCommand = new Command("\u9000\u51fa", Command.BACK, 1);
  /**
   * Label-less command added on the waiting screen next to stand-up. It is removed once the
   * opponent is ready.
   */
  public static Command blankCommand = new Command("   ", Command.OK, 1);
  public static Command standUpCommand = new Command("\u8d77\u8eab", Command.OK, 1);
  public static Command optionsCommand = new Command("\u9009\u9879", Command.BACK, 1);
  public static Command yesCommand = new Command("\u662f", Command.OK, 1);
  public static Command noCommand = new Command("\u5426", Command.BACK, 1);
  /**
   * Shown for server dialogs of type 1. Choosing it closes the dialog without sending a reply.
   */
  public static Command continueCommand = new Command("\u7ee7\u7eed", Command.BACK, 1);
  /**
   * Read from the application property in the constructor and sent in every logon message.
   */
  public static String vendor = "";
  /**
   * Loaded from the "sound" record and toggled from the main menu. playSound does nothing while it
   * is false.
   */
  public static boolean soundOn = false;
  /**
   * User id that the login form and the profile reply fill in. It is sent as the username at
   * logon.
   */
  private String userId;
  /**
   * Stored password. It is replaced by pendingPassword only when the server's profile reply
   * arrives.
   */
  private String password;
  /**
   * Password taken from the login or registration form and sent at logon. The phase 0 profile
   * handler copies it to password and the record store, so a refused login leaves the stored
   * password unchanged.
   */
  private String pendingPassword;
  /**
   * Own player. Its status field records the pending request, which the reply handlers read: for
   * example 1 is a login, 102 a registration, 5 browsing desks, 6 a sit request, 7 seated and 8
   * standing up.
   */
  public PlayerInfo me;
  public PlayerInfo opponent;

  /**
   * Read by the receive thread, the timer tasks and the UI thread. Null means no connection is
   * open, and connectAndLogin opens one lazily.
   */
  public volatile MessageConnection connection;
  public Display display;
  /**
   * -1 between screens. With -1, clearScreen releases nothing, which several reply handlers rely
   * on before they build the next screen.
   */
  public int screenState = -1;

  /**
   * Most recent task handed to the shared timer.
   */
  private TimerTask pendingTask = null;

  public boolean logEnabled = true;
  private Image loadingImage;
  private Image logoImage;
  private String statusText = "";
  private int splashProgress = 0;
  /**
   * Left edge of the progress fill. The 76-pixel frame starts 3 pixels further left, at 26, which
   * leaves 26 pixels on each side of the 128-pixel screen.
   */
  private int progressX;
  /**
   * Used by waitSplash to hold the logo for up to 3 s, and by waitForRepaint as the monitor for
   * its 10 ms polling waits.
   */
  private Object splashLock = new Object();
  /**
   * The receive thread waits on this lock while a server dialog is shown. commandAction notifies
   * it once the user answers.
   */
  private Object replyLock = new Object();
  /**
   * Chooses which group of handlers in run() reacts to incoming messages. Changing it takes effect
   * on the next received message.
   */
  private int phase;

  /**
   * Set by markOffline. The receive loop checks it both before and after its blocking receive.
   */
  private boolean stopRequested = false;
  /**
   * Stops startConnection from starting a second receive thread. While a loop runs, a new phase
   * only retargets that loop.
   */
  private boolean threadRunning = false;
  /**
   * Tone data passed to Sound with type 1 by playSound.
   */
  public static byte[] soundData = { 2, 74, 58, 64, 4, 0, 7, 36, -126, 40, 0 };
  /**
   * Created on the first playSound call and reused after that.
   */
  private Sound sound;
  /**
   * Players shown by showPlayerInfo. Their names get a suffix when the player is this user, and
   * clearScreen clears all four fields for screen 5.
   */
  private PlayerInfo firstPlayer;
  private PlayerInfo secondPlayer;
  private String firstPlayerName = "";
  private String secondPlayerName = "";
  private Form currentForm = new Form(" ");
  /**
   * screenState saved by showPlayerInfo and showDialogMessage so that the back command or
   * handleDialogAction can restore it.
   */
  private int returnState = -1;
  // two digits: own seat state, opponent seat state
  private String seatStates = "11";
  /**
   * Free-text chat form. showChatList rebuilds it each time, and clearScreen drops it for screen
   * 10.
   */
  private Form chatForm;
  private TextField chatField;
  public List phraseList;
  /**
   * 0 while the phrase list is current, 1 while the free-text form is current. commandAction's
   * screen 10 branch chooses its action by it.
   */
  private int chatMode = 0;
  /**
   * Last free-text message, read from the "chat" record. showChatList inserts it at list index 1.
   */
  private String savedChat;
  /**
   * Recreated by each showRoomList. commandAction compares against it to tell the room-info
   * request apart from a room choice.
   */
  private Command roomInfoCommand;
  /**
   * Blocks a second room enter request until a refusal or a new room list clears it.
   */
  private boolean joiningRoom = false;
  private TextField nickField;
  private String[] menuLabels;
  /**
   * 0 main menu, 1 help, 2 about, 3 personal settings. Phase 8 replies are ignored unless it is 3.
   */
  private int menuState = 0;
  /**
   * Step inside the personal settings: 0 settings list, 1 nickname form, 2 sex list, 3 personal
   * info text.
   */
  private int editStep = 0;
  /**
   * Edited nickname and sex code, sent by connectAndLogin(4). They are written to the record
   * stores and to me only when the server acknowledges them.
   */
  private String pendingNick;
  private int pendingSex;
  /**
   * Recreated by showScoreBoard. Choosing it asks the server for a new game.
   */
  private Command resultContinueCommand;
  /**
   * Winner id from the game-over message. showScoreBoard treats "0" as a draw, and clearScreen for
   * screen 14 empties it again.
   */
  public String winnerId = new String();

  /**
   * Makes scheduleTask's action 5 send its stand-up request at most once.
   */
  public boolean deskRequestSent = false;
  private String resultText = "";
  private String myScore = new String();

  private String opponentScore = new String();
  /**
   * Stops the score board's continue command from sending the restart request twice.
   */
  private boolean resultRequested = false;
  private Image deskImage;
  private Image playerImage;
  /**
   * Recreated by showDeskView and nulled by clearScreen for screen 15. Phase 2 handlers re-add it
   * after a refused sit request.
   */
  private Command sitCommand;
  /**
   * Two digits per desk, one per seat, built by joining the server's statusN fields in desk order.
   */
  public String deskStatus = null;
  /**
   * Half the length of deskStatus, because each desk takes two digits.
   */
  private int deskCount;
  /**
   * Per-desk sum of its two seat digits. The state handler adds 2 for each player who sits down,
   * paintDesk draws one player above 0 and two above 2, and sitting is refused above 2.
   */
  private int[] deskCounts;
  private PlayerInfo[] seatPlayers;
  /**
   * While true, paintDesk overlays the wait image. The phase 2 desk refresh clears it.
   */
  private boolean deskLoading = false;
  private int deskWidth;
  private int deskHeight;
  /**
   * Size of one grid cell on the desk page, 61 by 55 pixels. It sets the desk spacing and where
   * desk numbers are drawn.
   */
  private int cellWidth;
  private int cellHeight;
  /**
   * Index of the first desk on the visible page, always a multiple of 4.
   */
  private int pageOffset = 0;
  /**
   * Selected cell of the 2x2 page: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
   */
  private int selectedSlot = 0;

  /**
   * Top-left x and y of the desk image for each of the four cells, computed in showDeskView.
   */
  private final int[][] slotPositions = new int[4][4];
  private Image selectImage;
  public Image barImage;
  public Image waitImage;
  /**
   * Single canvas that draws the menus, text screens, splash, desks and board. This class fills it
   * and swaps its commands for each screen.
   */
  private MenuCanvas menuCanvas;
  private Image chessImage;
  private Image tableImage;
  private Image flagImage;
  private Image jjImage;
  /**
   * True when this player is red. The board is kept with the own pieces on rows 0..4 in either
   * case, so coordinates are mirrored for the server when this is false.
   */
  public static boolean redSide = true;
  /**
   * Total thinking time per player in minutes, read from the game start message.
   */
  public static int chessTime = 30;
  /**
   * Time per move in seconds. readGameSettings converts the server's minutes.
   */
  public static int stepTime = 180;
  /**
   * The own step clock triggers a repaint and the out-of-time check whenever it is a multiple of
   * this value.
   */
  private int stepRepaintInterval;
  /**
   * Index 0 holds the total seconds left and index 1 the seconds left for the current move.
   */
  private final int[] myClock = { 0, 0 };

  /**
   * Same layout as myClock. Index 0 comes from the sparetime field of each opponent move.
   */
  private final int[] opponentClock = { 0, 0 };
  private Animator animator;
  /**
   * Ticks the own (index 0) and the opponent's (index 1) chat bubble has been shown. The bubble is
   * removed after more than 3 ticks.
   */
  private final int[] bubbleTimers = { 0, 0 };
  /**
   * Frame counter advanced by the Animator in states 21 and 13. drawMoveAnim and drawPopup act on
   * it.
   */
  private int animFrame = 0;
  /**
   * Cell size in the piece sprite sheet, which has 7 columns by 2 rows.
   */
  private int pieceHeight;
  private int pieceWidth;
  /**
   * Frame size in the flag sprite sheet, which holds 4 frames side by side.
   */
  private int flagWidth;
  private int flagHeight;
  /**
   * Board square (x, y) of the picked own piece. It is -1 before any square is chosen.
   */
  private final int[] cursorPos = { -1, -1 };

  /**
   * Destination square moved around in state 11. Fire checks it against the picked piece.
   */
  private final int[] targetPos = { -1, -1 };

  /**
   * Start square of the opponent's last move, already mirrored to the local orientation.
   */
  private final int[] fromPos = { -1, -1 };

  private final int[] toPos = { -1, -1 };

  /**
   * Own king square, updated when sendMove moves the own king.
   */
  private final int[] myKingPos = { 4, 0 };

  /**
   * Opponent king square in local coordinates. It is updated whenever an opponent move starts from
   * it.
   */
  private final int[] enemyKingPos = { 4, 9 };
  /**
   * Game phase shared by the receive thread, the Animator and painting: 10 pick a piece, 11 pick a
   * target, 12 own move sent, 13 warning popup, 20 opponent's turn, 21 opponent move animating,
   * 100 and 101 confirm popups, 102 request sent, 200 opponent offer, 201 offer refused, 31 to 51
   * results, 34 opponent quit.
   */
  private int gameState = -1;
  /**
   * 1 when the opponent's move was flagged isjiangjun, 2 when the own move got result 1, 3 for
   * result 2. The first two draw the jj image.
   */
  private int checkFlag = 0;
  /**
   * Codes sent as the chessman field. Indexes 0..6 are used when playing red; sendMove adds 7 when
   * playing black.
   */
  private final String[] pieceCodes = { "RC", "RM", "RX", "RS", "RJ", "RP", "RZ", "BC", "BM", "BX", "BS", "BJ", "BP", "BZ" };

  // 0..6 own pieces, 8 empty square, 10..16 opponent pieces
  private final int[][] board = { { 0, 1, 2, 3, 4, 3, 2, 1, 0 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 8, 5, 8, 8, 8, 8, 8, 5, 8 }, { 6, 8, 6, 8, 6, 8, 6, 8, 6 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 16, 8, 16, 8, 16, 8, 16, 8, 16 }, { 8, 15, 8, 8, 8, 8, 8, 15, 8 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 10, 11, 12, 13, 14, 13, 12, 11, 10 } };

  /**
   * Cancels a picked piece in state 11 or closes the in-game menu.
   */
  private final Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
  public static Command optionsMenuCommand = new Command("\u9009\u9879", Command.OK, 1);
  public static final Command selectCommand = new Command("\u9009\u62e9", Command.BACK, 2);
  /**
   * True while drawPopup draws the in-game dialog. Game keys then only reach the popup.
   */
  private boolean popupShowing = false;
  /**
   * Which popup button is highlighted: true the left one, false the right one. sendGameEnd resets
   * it to false.
   */
  private boolean popupYes = false;
  /**
   * Seconds left to answer the opponent's offer. At 0 the Animator answers with whichever button
   * is highlighted.
   */
  private int countdown;
  /**
   * State restored when a confirm popup is cancelled or a refusal notice ends.
   */
  private int resumeState = 10;
  /**
   * 0 while the game runs, 1 own win, 2 opponent win, 3 draw. A non-zero value makes the next
   * Animator tick outside the play states open the score board.
   */
  private int resultSide = 0;
  /**
   * Offers left in this game, set to 3 by startGame. showGameMenu hides the offer item once it
   * reaches 0.
   */
  private int drawChances;
  /**
   * The own total clock triggers a repaint each time it crosses a multiple of this many seconds.
   */
  private int totalRepaintInterval;
  /**
   * Makes paintDesk show the wait image until the seat info reply arrives.
   */
  private boolean showingPlayerInfo = false;
  /**
   * Paint guards set before images are released and cleared once a screen is ready.
   */
  private boolean deskHidden = true;
  private boolean splashHidden = true;
  private boolean gameHidden = true;
  /**
   * Item labels of the small popup menu drawn over the desk, game and score board screens.
   */
  private Vector menuItems;
  /**
   * Bottom-right anchor of that popup menu. drawMenu grows it up and to the left from here.
   */
  private int menuX;
  private int menuY;
  private int menuIndex = 0;
  private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Form loginForm;
  public TextField userField;
  public TextField passwordField;
  /**
   * java.util.Timer runs its tasks one after another on a single thread, so waitSplash and
   * connectAndLogin never overlap.
   */
  public Timer timer = new Timer();
  /**
   * Passed to MessageConnection.open together with slowMode.
   */
  public boolean gatewayEnabled = true;
  public boolean slowMode = false;
  /**
   * Message being handled by the receive loop, set to null after handling.
   */
  private MapMessage received;
  /**
   * Server dialog being shown. commandAction fills in its reply fields.
   */
  private MapMessage dialogMessage;
  /**
   * Reply built by commandAction. A separate Timer thread sends it and then sets it to null.
   */
  private MapMessage replyPacket;
  /**
   * List marker and scroll thumb that MenuCanvas draws on every menu screen.
   */
  public static Image menuItemImage = null;
  /**
   * Image.createImage throws on a missing stream, and the empty catch below leaves the field null.
   */
  public static Image scrollBarImage = null;

  static
  {
    // A failure here only leaves the images null, so class loading goes on.
    try {
      // Read through this class's own loader: no MIDlet is current yet while the class loads.
      scrollBarImage = Image.createImage(MainChess.class.getResourceAsStream("/bar.png"));
      menuItemImage = Image.createImage(MainChess.class.getResourceAsStream("/menuitem.png"));
    } catch (Exception ex) {
    }
    new Command("\u79bb\u5f00", Command.BACK, 1);
  }

  /**
   * Loads the saved profile from record stores, falls back to application properties on a first
   * run, and then starts the splash. Any read failure, including a head record that does not
   * parse, shows a form with only exit and skips the splash.
   */
  public MainChess()
  {
    try {
      // getAppProperty returns null for a missing key, so the fallback value is used only when the
      // call throws.
      vendor = getAppProperty("Vender");
    } catch (Exception e) {
      vendor = "CM_MAS";
    }
    this.menuCanvas = new MenuCanvas(this);
    // Routes the canvas commands to commandAction.
    this.menuCanvas.commandListener = this;
    this.display = Display.getDisplay(this);
    this.me = new PlayerInfo();
    this.opponent = new PlayerInfo();
    this.connection = null;
    try {
      this.me.playerId = readRecord("userid_test");
      this.password = readRecord("pwd_test");
      this.me.nick = readRecord("nick");
      String s = readRecord("sound");
      // Sound is on unless the record is missing or holds "0".
      soundOn = (s != null) && (!s.equals("0"));
      s = readRecord("shake");

      s = readRecord("sex");
      // A missing sex record counts as male.
      this.me.male = ((s == null) || (s.equals("1")));
      s = readRecord("head");
      this.me.setHead(s == null ? 0 : Integer.parseInt(s));
      // With no stored id, the User-UID and User-PWD application properties are tried; empty
      // strings stand for absent values.
      if ((this.me.playerId == null) || (this.me.playerId.length() == 0)) {
        try {
          s = getAppProperty("User-UID");
          String s2 = getAppProperty("User-PWD");
          if ((s != null) && (s.length() != 0)) this.me.playerId = s; else
            this.me.playerId = "";
          if ((s2 != null) && (s2.length() != 0)) this.password = s2; else
            this.password = "";
        } catch (Exception e) {
          this.me.playerId = "";
          this.password = "";
        } 
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.currentForm = new Form(" ");
      this.currentForm.append("\u8bfb\u53d6\u6e38\u620f\u6570\u636e\u5931\u8d25");
      this.currentForm.addCommand(exitCommand);
      this.currentForm.setCommandListener(this);
      this.display.setCurrent(this.currentForm);
      // With screenState 13, the exit command is handled by the splash branch of commandAction.
      this.screenState = 13;
      return;
    }

    this.userId = this.me.playerId;
    this.loggedIn = ((this.userId.length() != 0) && (this.userId != null));
    // The canvas, the display and me must already exist, because showSplash uses them.
    showSplash();
  }

  /**
   * Shows the loading image and the progress bar, then hands the bar animation to waitSplash on
   * the timer thread after 100 ms.
   */
  public void showSplash() {
    this.loadingImage = loadImage("/load.png");
    this.logoImage = loadImage("/logo.png");
    this.screenState = 13;
    this.splashing = true;
    this.menuCanvas.setState(2);
    this.menuCanvas.addCommand(exitCommand);
    this.statusText = "\u6e38\u620f\u8f7d\u5165\u4e2d...";
    this.progressX = 29;
    this.splashHidden = false;
    this.display.setCurrent(this.menuCanvas);
    // Action -1 makes the timer task call waitSplash.
    scheduleTask(-1, 100L);
  }

  /**
   * Runs on the timer thread. It adds 3 to the bar every 40 ms until the width passes 70, which
   * takes 24 steps, about 1 s. Then it shows the logo for up to 3 s and opens the main menu. The
   * loop also ends early if screenState leaves 13.
   */
  public void waitSplash() {
    while ((this.screenState == 13) && (this.splashing)) {
      this.splashProgress += 3;
      try {
        Thread.sleep(40L); } catch (Exception e) {
        e.printStackTrace();
      }
      if (this.splashProgress > 70) {
        // paintSplash draws the logo once this is false.
        this.splashing = (!this.splashing);

        // The logo shows with no commands, so exit is not offered during the wait.
        try { this.menuCanvas.removeCommand(exitCommand);
          this.menuCanvas.repaint();

          synchronized (this.splashLock) { this.splashLock.wait(3000L); } 
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        // Status 0 marks "not registered". showMainMenu sets 2 instead when registration has
        // happened.
        this.me.status = 0;
        // With screenState still 13, clearScreen hides the splash and releases its images before
        // the main menu is built.
        clearScreen();
        showMainMenu();
        return;
      }
      // Repaints every 40 ms step so the fill grows by 3 pixels at a time.
      this.menuCanvas.repaint();
    }
  }

  /**
   * Draws the splash on a white 128x115 area: a status line centred at y 57, the loading image 2
   * pixels above it and the progress frame one font height below it. After the switch it draws
   * only the logo at the origin.
   */
  public void paintSplash(Graphics g) {
    // Set by clearScreen before the images are released, so a late paint draws nothing.
    if (this.splashHidden) return;
    if (this.splashing) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 115);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(0);
      // One font height below the status line at y 57 places the bar just under it.
      int y = g.getFont().getHeight();
      // Centred horizontally: (128 - text width) / 2.
      g.drawString(this.statusText, (128 - g.getFont().stringWidth(this.statusText)) / 2, 57, Graphics.TOP | Graphics.LEFT);

      if (this.loadingImage != null) {
        g.drawImage(this.loadingImage, (128 - this.loadingImage.getWidth()) / 2, 57 - this.loadingImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(5631641);
      // Outer frame 76x12 and inner frame 74x10. The fill starts 3 pixels below the frame top, is
      // 7 pixels high and is splashProgress pixels wide.
      g.drawRect(this.progressX - 3, 57 + y, 76, 12);
      g.setColor(68);
      g.drawRect(this.progressX - 2, 57 + y + 1, 74, 10);
      g.setColor(3399236);
      g.fillRect(this.progressX, 57 + y + 3, this.splashProgress, 7);
    } else {
      if (this.logoImage != null) {
        g.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Sends the logout if connected, closes the connection and destroys the MIDlet. The logout is
   * sent once here, because the connection is already null when destroyApp runs.
   */
  public void exitGame() {
    if ((this.me.playerId != null) && (this.connection != null)) {
      try {
        // Stops the receive loop before logging out, so the loop does not handle the replies.
        markOffline();
        this.me.status = 0;
        MapMessage mgExit = new MapMessage(ProtocolFields.LOBBY_LOGOUT_FIELDS);
        mgExit.setValue("userid", this.me.playerId);
        mgExit.setValue("gameid", "1012");
        this.connection.send(mgExit);
      }
      catch (Exception e) {
      }
    }
    try { if (this.connection != null) this.connection.close(); } catch (Exception e) {
      e.printStackTrace();
    }
    // With the field null, destroyApp skips its own logout and 4 s wait.
    this.connection = null;
    destroyApp(true);
  }

  /**
   * Status 2 marks "registered, back at the main menu".
   */
  public void backToLobby() {
    this.me.status = 2;
    showMainMenu();
  }

  /**
   * The phase is set first, so a running receive thread uses the new handlers for its next
   * message. A thread is started only when none is running.
   */
  public void startConnection(int phase) {
    this.phase = phase;
    if (this.threadRunning)
      return;
    // Cleared so the new thread's loop does not exit at once.
    this.stopRequested = false;
    new Thread(this).start();
  }

  public void markOffline() {
    // Only sets the flag. The connection stays open, and a receive already in progress returns
    // before the loop ends.
    this.stopRequested = true;
  }

  public void onConnectionOpen() {
    if (this.logEnabled)
      System.out.println("************** Connection Open! *****************");
  }

  /**
   * Stops the receive loop, which needs the connection. With the field null, connectAndLogin opens
   * a new connection on its next call.
   */
  public void onConnectionClose() {
    if (this.logEnabled)
      System.out.println("************* Connection Close! ****************");
    markOffline();
    this.connection = null;
  }

  /**
   * Shows an alert for 3 s, closes the connection and exits the MIDlet. The 3 s sleep blocks the
   * calling thread.
   */
  public void showNetworkError(Exception e) {
    Alert alert = new Alert("\u9519\u8bef", "\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5!", null, null);
    alert.setTimeout(3000);
    this.display.setCurrent(alert);
    try {
      if (this.connection != null) this.connection.close();
      Thread.sleep(3000L);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Null here makes exitGame skip the logout it would otherwise send.
    this.connection = null;
    exitGame();
  }

  /**
   * Copies the profile fields that carry no suffix. A sex value of 1 means male. readSeatPlayer
   * reads the same fields with a seat index suffix.
   */
  public void readPlayerFromMessage(MapMessage msg, PlayerInfo p) {
    p.playerId = msg.getValue("userid");
    p.nick = msg.getValueUnicode("nickname");
    p.setHead(msg.getValueInt("icon"));
    p.male = (msg.getValueInt("sex") == 1);
    p.score = msg.getValueLong("score");
    p.setLevel(msg.getValueInt("level"));
    p.numPlayed = msg.getValueLong("play");
    p.numWon = msg.getValueLong("win");
    p.numRunaways = msg.getValueLong("runaway");
    p.numTied = msg.getValueLong("tie");
    p.money = msg.getValueLong("money");
  }

  /**
   * Eight labelled lines from the PlayerInfo getters, with no trailing newline, so callers add
   * their own separators.
   */
  public String buildPlayerInfoText(PlayerInfo p) {
    StringBuffer buf = new StringBuffer();
    buf.append(" \u6027  \u522b: " + p.getSexName() + "\n");
    buf.append(" \u7b49  \u7ea7: " + p.getLevelName() + "\n");
    buf.append(" \u603b  \u5206: " + p.score + "\n");
    buf.append(" \u603b\u8d22\u5bcc\u6570:" + p.money + "\u86d9\u5e01" + "\n");
    buf.append(" \u603b\u5c40\u6570: " + p.numPlayed + "\n");
    buf.append(" \u80dc\u5c40\u6570: " + p.numWon + "\n");
    buf.append(" \u5e73\u5c40\u6570: " + p.numTied + "\n");
    buf.append(" \u65ad\u7ebf\u7387: " + p.getRunawayRate());
    return buf.toString();
  }

  /**
   * Receive loop. It blocks in receive, handles control dialogs in every phase, and otherwise
   * routes by phase. Handlers that use continue skip the shared cleanup at the loop's end, where
   * received is cleared and gc is requested.
   */
  public void run()
  {
    this.threadRunning = true;
    while (true) {
      // Checked before and after the blocking receive, so a markOffline during the wait ends the
      // loop without handling the message that was read.
      if (this.stopRequested) break;
      Message incoming = this.connection.receive();
      if (this.stopRequested) break;
      if (incoming == null) {
        continue;
      }
      // The handlers below cast every message to MapMessage.
      this.received = ((MapMessage)incoming);

      // Each ProtocolFields table holds its command name at index 2, and that is what incoming
      // commands are compared against.
      if (this.received.command.equals(ProtocolFields.LOBBY_CTRL_FIELDS[2])) {
        this.dialogMessage = this.received;
        // Only types 1 and 2 are shown. Other types are dropped without a reply.
        if ((this.dialogMessage.getValueInt("type") == 1) || (this.dialogMessage.getValueInt("type") == 2))
        {
          System.out.println("before showCtrlCanvas()");
          showDialogMessage();
          System.out.println("after showCtrlCanvas()");
          if (this.dialogMessage.getValueInt("type") == 1) {
            // notice: continue after the user confirms or 10 seconds pass
            synchronized (this.replyLock) {
              try {
                this.replyLock.wait(10000L);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // After the wait, handleDialogAction decides whether to restore the previous screen or
            // to exit.
            handleDialogAction(this.dialogMessage);continue;
          }synchronized (this.replyLock) {
            try {
              this.replyLock.wait();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          handleDialogAction(this.dialogMessage); continue;
        }

        continue;
      }
      // Phase 0: replies to logon and registration.
      if (this.phase == 0) {
        if (this.received.command.equals(ProtocolFields.LOBBY_PROFILE_FIELDS[2])) {
          try {
            // Persisting first means the next start reads the same profile even if updating me
            // fails.
            writeRecord(this.received.getValue("userid"), "userid_test");

            writeRecord(this.received.getValueUnicode("nickname"), "nick");

            writeRecord(this.received.getValueBoolean("sex") ? "1" : "0", "sex");

            writeRecord(Integer.toString(this.received.getValueInt("icon")), "head");
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          this.me.playerId = this.received.getValue("userid");
          String nick = this.received.getValueUnicode("nickname");
          // Only the in-memory nick is cut to 10 characters. The record keeps the full nickname.
          if (nick.length() > 10)
            this.me.nick = nick.substring(0, 10);
          else
            this.me.nick = nick;
          this.me.setHead(this.received.getValueInt("icon"));
          this.me.male = this.received.getValueBoolean("sex");
          this.userId = this.me.playerId;
          // The typed password becomes the stored one only now that the server has accepted the
          // logon.
          this.password = this.pendingPassword;
          try {
            writeRecord(this.password, "pwd_test");
          } catch (Exception e) {
            e.printStackTrace();
          }
          System.out.println("profile exec....");
          this.received = null;
          continue;
        }
        else if (this.received.command.equals(ProtocolFields.LOBBY_ROOMINFO_FIELDS[2])) {
          System.out.println("000 1");
          // Room list reply. It builds roomNames and then opens the screen that the pending
          // request asked for.
          int count = this.received.getValueInt("count");
          roomNames = new String[count];
          for (int i = 0; i < count; i++) {
            // For example, a room with 12 of 50 players gives its name followed by "   (12/50)".
            roomNames[i] = this.received.getValueUnicode(new StringBuffer().append("namecn").append(i).toString()).concat("   (").concat(this.received.getValue(new StringBuffer().append("playercount").append(i).toString()).concat("/")).concat(this.received.getValue(new StringBuffer().append("maxcount").append(i).toString()).concat(")"));
          }

          this.registered = true;
          this.loggedIn = true;
          // Status 102 (registration) opens the success screen and status 1 (login) opens the room
          // list. Any other status only refreshes roomNames.
          if (this.me.status == 102)
            showRegisterSuccess();
          else if (this.me.status == 1) {
            showRoomList();
          }
          this.me.status = 2;
          this.received = null;
        }
        else if (this.received.command.equals(ProtocolFields.GENERIC_NAK_FIELDS[2])) {
          // Logon refused. Codes 1, 6, 7, 8 and 24 have their own text and any other code gets a
          // generic one. The form offers only exit, and the receive loop is stopped.
          int code = this.received.getValueInt("code");
          switch (code) {
          case 1:
            this.statusText = "\u91cd\u590d\u767b\u5165\n";
            break;
          case 6:
            this.statusText = "\u767b\u5165\u5931\u8d25\n\u7528\u6237\u540d\u4e0d\u5b58\u5728!";
            break;
          case 7:
            this.statusText = "\u767b\u5165\u5931\u8d25\n\u5bc6\u7801\u9519\u8bef!";
            break;
          case 8:
            this.statusText = "\u767b\u5165\u5931\u8d25\n\u5c1a\u672a\u6210\u529f\u8ba2\u9605\u6b64\u6e38\u620f.";
            break;
          case 24:
            this.statusText = "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u73b0\u5728\u6682\u65f6\u4e0d\u80fd\u4f7f\u7528\u672c\u670d\u52a1";
            break;
          default:
            this.statusText = "\u767b\u5165\u5931\u8d25";
          }

          this.currentForm = new Form(" ");
          this.currentForm.append(this.statusText);
          this.currentForm.addCommand(exitCommand);
          this.currentForm.setCommandListener(this);
          this.display.setCurrent(this.currentForm);
          markOffline();
          this.received = null;
        }
      }
      else if (this.phase == 1) {
        // Desk list reply to entering a room. It switches to the desk view and sets status 5,
        // browsing.
        if (this.received.command.equals(ProtocolFields.LOBBY_DESKINFO_FIELDS[2]))
        {
          // Joins the per-desk statusN strings in order. showDeskView splits the result into two
          // digits per desk.
          StringBuffer deskStat = new StringBuffer();
          for (int i = 0; i < this.received.getValueInt("deskcount"); i++) {
            deskStat.append(this.received.getValue(new StringBuffer().append("status").append(i).toString()));
          }

          this.deskStatus = deskStat.toString();
          // At -1, the clearScreen call below releases nothing before showDeskView sets screen 15.
          this.screenState = -1;

          clearScreen();
          showDeskView();
          this.me.status = 5;
          this.menuCanvas.repaint();
        }
        else if (this.received.command.equals(ProtocolFields.GENERIC_NAK_FIELDS[2])) {
          // Room entry refused. Codes 10, 15, 17, 4 and 24 have their own text.
          String title = "\u8b66\u544a";
          String msg;
          if (this.received.getValueInt("code") == 10)
            msg = "\u4f60\u7684\u79ef\u5206\u592a\u4f4e,\u4e0d\u80fd\u8fdb\u5165\u9ad8\u5206\u623f\u95f4.";
          else if (this.received.getValueInt("code") == 15)
            msg = "\u4f60\u7684\u8d22\u5bcc\u592a\u5c11,\u4e0d\u80fd\u8fdb\u5165\u8d22\u5bcc\u623f\u95f4.";
          else if (this.received.getValueInt("code") == 17)
            msg = "\u966a\u7ec3\u4e0d\u80fd\u8fdb\u5165\u8be5\u623f\u95f4.";
          else if (this.received.getValueInt("code") == 4)
            msg = "\u6b64\u623f\u95f4\u5df2\u6ee1, \u8bf7\u9009\u62e9\u5176\u5b83\u623f\u95f4!";
          else if (this.received.getValueInt("code") == 24)
            msg = "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u73b0\u5728\u6682\u65f6\u4e0d\u80fd\u4f7f\u7528\u672c\u670d\u52a1";
          else {
            msg = "\u5931\u8d25"; } Alert alert = new Alert(title, msg, null, null);
          alert.setTimeout(3000);
          this.display.setCurrent(alert, this.menuCanvas);
          // Status 3 with joiningRoom false lets the user pick another room.
          this.me.status = 3;
          this.menuCanvas.addCommand(okCommand);
          this.joiningRoom = false;
        }
        else if (this.received.command.equals(ProtocolFields.LOBBY_RDTLI_FIELDS[2])) {
          // Room detail reply. It refreshes that room's counts in the list and shows its
          // description in a form.
          int id = this.received.getValueInt("roomid");
          this.currentForm = new Form(" ");
          // Keeps the text up to the last '(' and appends the new counts, so a name ending "
          // (12/50)" becomes "   (13/50)" when 13 players are reported. roomid is 1-based.
          roomNames[(id - 1)] = roomNames[(id - 1)].substring(0, roomNames[(id - 1)].lastIndexOf('(')).concat(new StringBuffer().append("(").append(this.received.getValueInt("playercount")).append("/").append(this.received.getValueInt("maxcount")).append(")").toString());
          this.menuCanvas.setItem(id - 1, roomNames[(id - 1)]);

          if (this.received.getValueUnicode("description") != null)
            this.currentForm.append(this.received.getValueUnicode("description"));
          this.currentForm.addCommand(backCommand);
          this.currentForm.setCommandListener(this);
          this.display.setCurrent(this.currentForm);
          // The form stays displayed. The back command then returns to the canvas through the
          // screen 11 branch.
          this.currentForm = null;
        }
        this.received = null;
        System.gc();
      }
      else if (this.phase == 2) {
        // Sit request refused (status 6). The desk commands and the status 5 browsing state are
        // restored.
        if (this.received.command.equals(ProtocolFields.GENERIC_NAK_FIELDS[2])) {
          // Sit request refused: the browsing commands come back.
          this.menuCanvas.removeCommand(standUpCommand);
          this.menuCanvas.addCommand(this.sitCommand);
          this.menuCanvas.addCommand(optionsCommand);
          // Only a pending sit (status 6) shows an alert. Other statuses only get their commands
          // restored.
          switch (this.me.status) {
          case 6:
            String msg = null;
            if (this.received.getValueInt("code") == 24) {
              msg = "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u73b0\u5728\u6682\u65f6\u4e0d\u80fd\u4f7f\u7528\u672c\u670d\u52a1";
            } else {
              if (this.received.getValueInt("code") == 5) {
                msg = "\u5ea7\u4f4d\u88ab\u5360\u7528!";
              }
              else {
                msg = "\u5750\u4e0b\u5931\u8d25!";
              }

            }

            Alert alert = new Alert("\u8b66\u544a", msg, null, null);
            alert.setTimeout(3000);
            this.display.setCurrent(alert, this.menuCanvas);
            this.me.status = 5;
          }

          this.menuCanvas.repaint();
        }
        else if (this.received.command.equals(ProtocolFields.GENERIC_ACK_FIELDS[2])) {
          // Status 4 came from leaving the room to change rooms, status 2 from leaving it for the
          // lobby.
          if (this.me.status == 4) {
            // clearScreen still sees the desk screen here, so the desk images are released.
            clearScreen();
            this.me.status = 3;
            showRoomList();
          } else if (this.me.status == 2) {
            this.screenState = -1;
            clearScreen();
            backToLobby();
          }

        }
        else if (this.received.command.equals(ProtocolFields.LOBBY_SEATINFO_FIELDS[2])) {
          // Status 5 asked for seat info from the desk menu. Status 7 means this player is seated and
          // learns who sits at the desk.
          switch (this.me.status) {
          // Reply to the seat info item of the desk menu.
          case 5:
            this.showingPlayerInfo = false;
            // Both seats report "-1": the desk is empty, so an alert replaces the info screen.
            if ((this.received.getValue("userid0").equals("-1")) && (this.received.getValue("userid1").equals("-1"))) {
              Alert alert = new Alert("\u8b66\u544a", "\u65e0\u6cd5\u83b7\u5f97\u4fe1\u606f!", null, null);
              alert.setTimeout(3000);
              this.display.setCurrent(alert, this.menuCanvas);
              this.menuCanvas.addCommand(this.sitCommand);
              this.menuCanvas.addCommand(optionsCommand);
            } else {
              // Fresh records each time. A seat reporting "-1" keeps an empty record.
              this.seatPlayers = new PlayerInfo[2];
              this.seatPlayers[0] = new PlayerInfo();
              this.seatPlayers[1] = new PlayerInfo();
              for (int i = 0; i < 2; i++) {
                if (!this.received.getValue(new StringBuffer().append("userid").append(i).toString()).equals("-1"))
                  readSeatPlayer(this.received, i, this.seatPlayers[i]);
              }
              this.menuCanvas.addCommand(this.sitCommand);
              this.menuCanvas.addCommand(optionsCommand);
              showPlayerInfo(this.menuCanvas, this.seatPlayers[0], this.seatPlayers[1]);
              // Only the references are cleared here; the info screen reads the players through
              // firstPlayer and secondPlayer.
              this.seatPlayers[0] = null;
              this.seatPlayers[1] = null;
              this.received = null;
              // Skips the repaint and the shared cleanup because showPlayerInfo has already
              // switched screens.
              continue;
            }
            break;
          case 7:
            // Each seat is matched by id: this player's own seat updates me and the other seat
            // updates the opponent.
            for (int i = 0; i < 2; i++)
            {
              if (!this.received.getValue(new StringBuffer().append("userid").append(i).toString()).equals(this.me.playerId))
                readSeatPlayer(this.received, i, this.opponent);
              else
                readSeatPlayer(this.received, i, this.me);
            }
            break;
          }

          this.menuCanvas.repaint();
        } else {
          // Game start while seated. The opponent shares this player's desk and room.
          if (this.received.command.equals(ProtocolFields.CHES_GAMESTART_FIELDS[2])) {
            clearScreen();
            this.opponent.desk = this.me.desk;
            this.opponent.roomId = this.me.roomId;
            // startGame reads me.red, which this sets.
            readGameSettings(this.received);
            this.me.status = 9;
            this.screenState = -1;
            startGame();
            this.received = null;
            continue;
          }
          // Desk refresh while browsing. Status 8 (just stood up) returns to browsing.
          if (this.received.command.equals(ProtocolFields.LOBBY_DESKINFO_FIELDS[2])) {
            // Desk refresh while browsing. The seat counts are recomputed and the commands
            // restored.
            StringBuffer deskStat = new StringBuffer();
            switch (this.me.status) {
            case 8:
              this.me.status = 5;
              break;
            }

            for (int i = 0; i < this.received.getValueInt("deskcount"); i++) {
              deskStat.append(this.received.getValue(new StringBuffer().append("status").append(i).toString()));
            }
            // each desk has two digits, one per seat
            for (int i = 0; i < this.received.getValueInt("deskcount"); i++) {
              // For example, status "22" gives 4 (desk full) and "20" gives 2.
              this.deskCounts[i] = Integer.parseInt(deskStat.toString().substring(i * 2, i * 2 + 1)) + Integer.parseInt(deskStat.toString().substring(i * 2 + 1, i * 2 + 2));

            }

            // The seat info item appears only when the selected desk has someone seated.
            updateSeatButtons(this.deskCounts[(this.selectedSlot + this.pageOffset)] != 0);
            this.deskLoading = false;
            this.menuCanvas.addCommand(this.sitCommand);
            this.menuCanvas.addCommand(optionsCommand);
            this.menuCanvas.repaint();
          } else if (this.received.command.equals(ProtocolFields.LOBBY_STATE_FIELDS[2])) {
            // Someone sat down. Status 6 waits for its own confirmation; statuses 7 and 8 treat the
            // newcomer as the opponent.
            int id = this.received.getValueInt("seatid");
            // status 6 means own sit request pending; 7 and 8 mean someone else joined.
            switch (this.me.status) {
            case 6:
              if (this.received.getValue("userid").equals(this.me.playerId)) {
                this.me.seatId = id;
                // The other of the desk's two seats (1 and 2), also when this player sits second.
                this.opponent.seatId = (3 - id);
                // 0-based desk index from the page and the cell.
                this.me.desk = (this.pageOffset + this.selectedSlot);
                this.me.status = 7;
                readPlayerFromMessage(this.received, this.me);
                // An empty desk goes from 0 to 2 and gets the stand-up command. A desk with a
                // player already seated goes from 2 to 4 and does not.
                this.deskCounts[(this.pageOffset + this.selectedSlot)] += 2;
                if (this.deskCounts[(this.pageOffset + this.selectedSlot)] <= 2) {
                  this.menuCanvas.addCommand(standUpCommand);
                }
              }
              break;
            case 7:
            case 8:
              // The newcomer takes the seat and the desk in view.
              this.opponent.seatId = id;
              this.opponent.desk = (this.pageOffset + this.selectedSlot);
              readPlayerFromMessage(this.received, this.opponent);
              this.deskCounts[(this.pageOffset + this.selectedSlot)] += 2;
              // With both seats taken, stand-up and options are removed.
              this.menuCanvas.removeCommand(standUpCommand);
              this.menuCanvas.removeCommand(optionsCommand);
              break;
            }

            this.menuCanvas.repaint();
          }

        }

      }
      else if (this.phase == 3) {
        // Phase 3 is the game. Only the opponent's moves are handled; echoes of own moves are
        // ignored.
        if (this.received.command.equals(ProtocolFields.CHES_MOVE_FIELDS[2])) {
          if (this.received.getValue("userid").equals(this.opponent.playerId)) {
            // Paused while the move fields change. It is resumed below with the animation timing.
            if (this.animator != null) this.animator.pause();
            // sparetime arrives in minutes, so 12 becomes 720 seconds.
            this.opponentClock[0] = (this.received.getValueInt("sparetime") * 60);
            int fx = this.received.getValueInt("fromx");
            int fy = this.received.getValueInt("fromy");
            int tx = this.received.getValueInt("tox");
            int ty = this.received.getValueInt("toy");
            // coordinates are sent from red's point of view
            this.fromPos[0] = (redSide ? fx : 8 - fx);
            this.fromPos[1] = (redSide ? fy : 9 - fy);
            this.toPos[0] = (redSide ? tx : 8 - tx);
            this.toPos[1] = (redSide ? ty : 9 - ty);
            int check = this.received.getValueInt("isjiangjun");
            // drawMoveAnim shows the jj image over the own king once the animation passes frame 2.
            if (check != 0)
              this.checkFlag = 1;
            // Tracks the enemy king so that isLegalMove can check the open file between the kings.
            if ((this.fromPos[0] == this.enemyKingPos[0]) && (this.fromPos[1] == this.enemyKingPos[1])) {
              this.enemyKingPos[0] = this.toPos[0];
              this.enemyKingPos[1] = this.toPos[1];
            }
            // State 21 animates. drawMoveAnim applies the move to the board at frame 8.
            this.gameState = 21;
            // A tick every 400 ms, so frame 8 is reached after about 3.2 s.
            this.animator.setDelays(400, 400);
            this.animator.resume();
            this.me.remark = null;
            this.opponent.remark = null;
          }
        }
        else if (this.received.command.equals(ProtocolFields.CHES_MOVERE_FIELDS[2])) {
          // Server verdict on the own move. Results 0 and 1 pass the turn, and 2 opens the warning
          // popup.
          int result = this.received.getValueInt("result");
          if ((result != 0) && (result != 1)) {
            if (result == 2) {
              // Warning popup for 3 s. The Animator's single tick then makes drawPopup close it
              // and hand the turn to the opponent.
              this.popupShowing = true;
              this.checkFlag = 3;
              this.menuCanvas.actionMode = false;
              this.gameState = 13;
              this.animFrame = 0;

              this.animator.setDelays(3000, 0);
              this.animator.resume();
              this.me.remark = null;
              this.opponent.remark = null;
              this.menuCanvas.repaint();
              continue;
            }
          } else {
            // The opponent's step clock starts at stepTime + 5, capped at its total: with a 180 s
            // step and 100 s left, it starts at 100.
            this.gameState = 20;
            this.opponentClock[1] = (stepTime + 5);
            this.opponentClock[1] = (this.opponentClock[1] > this.opponentClock[0] ? this.opponentClock[0] : this.opponentClock[1]);

            if (result == 1) {
              // drawTimerBar then draws the jj image at the enemy king while the opponent thinks.
              this.checkFlag = 2;
            }
            this.animator.setDelays(1000, 1000);
            this.animator.resume();
          }
        }
        else if (this.received.command.equals(ProtocolFields.CHES_ENDGAM_FIELDS[2])) {
          // End-game message. requestplayer tells whose request it is, and state with endtype
          // tells what it is.
          String id = this.received.getValue("requestplayer");
          int state = this.received.getValueInt("state");
          int type = this.received.getValueInt("endtype");
          if (id.equals(this.opponent.playerId)) {
            // state 0 with type 0 is an offer from the opponent: a 10 s countdown popup that the
            // Animator counts down.
            if ((state == 0) && (type == 0)) {
              this.gameState = 200;
              this.countdown = 10;
              this.popupShowing = true;
              this.menuCanvas.actionMode = false;
              // The chat list or form may be current. The popup is drawn on the canvas, so the
              // canvas is brought back.
              if (!this.display.getCurrent().equals(this.menuCanvas))
                this.display.setCurrent(this.menuCanvas);
            }
            else if (type == 1)
            {
              this.gameState = 32;
              this.popupShowing = true;
              this.menuCanvas.actionMode = false;
              if (this.animator != null) this.animator.pause();
              if (!this.display.getCurrent().equals(this.menuCanvas))
                this.display.setCurrent(this.menuCanvas);
              // The opponent ended the game with endtype 1, so this player wins.
              this.resultSide = 1;
            } else if ((state > 2) && (type == 2)) {
              this.gameState = 33;
              this.popupShowing = true;
              this.menuCanvas.actionMode = false;
              if (this.animator != null) this.animator.pause();
              if (!this.display.getCurrent().equals(this.menuCanvas))
                this.display.setCurrent(this.menuCanvas);
              this.resultSide = 1;
            }
          } else if (id.equals(this.me.playerId)) {
            // Replies about own requests: state 1 accepted, state 2 refused, state above 2 with
            // type 2 an own timeout.
            if ((state == 1) && (type == 0))
            {
              this.gameState = 51;
              if (this.animator != null) this.animator.pause(); 
            }
            else if ((state == 2) && (type == 0)) {
              this.gameState = 201;
              this.menuCanvas.repaint();
              // The receive thread sleeps while the refusal shows, so no message is handled for 3
              // s.
              try {
                Thread.sleep(3000L);
              }
              catch (Exception e)
              {
              }
              this.popupShowing = false;
              // Returns to the state saved when the own offer popup opened.
              this.gameState = this.resumeState;
              this.animator.setDelays(1000, 1000);
              this.animator.resume();
            } else if ((state > 2) && (type == 2)) {
              // Own timeout: the opponent wins.
              this.gameState = 43;
              this.popupShowing = true;
              this.menuCanvas.actionMode = false;
              if (this.animator != null) this.animator.pause(); 
              if (!this.display.getCurrent().equals(this.menuCanvas))
                this.display.setCurrent(this.menuCanvas);
              this.resultSide = 2;
            }
          }

          this.me.remark = null;
          this.opponent.remark = null;
        } else if (this.received.command.equals(ProtocolFields.LOBBY_EXPSTATE_FIELDS[2])) {
          // Only a notice about this user's own id shows the quit popup, but resultSide is set to
          // 1 either way.
          if (this.received.getValue("userid").equals(this.me.playerId)) {
            this.gameState = 34;
            this.popupShowing = true;
            this.menuCanvas.actionMode = false;
            if (this.animator != null) this.animator.pause(); 
            if (!this.display.getCurrent().equals(this.menuCanvas))
              this.display.setCurrent(this.menuCanvas);
          }
          this.me.remark = null;
          this.opponent.remark = null;
          this.resultSide = 1;
        } else if (this.received.command.equals(ProtocolFields.CHES_CHAT_FIELDS[2])) {
          // Bubbles from ids other than the two players are ignored by showChatBubble.
          showChatBubble(this.received.getValue("userid"), this.received.getValueUnicode("message"));
        } else if (this.received.command.equals(ProtocolFields.CHES_GAMEOVER_FIELDS[2])) {
          // Game over. It stores the scores by seat order, shows a result popup, then opens the
          // score board after 4 s.
          String id = this.received.getValue("winnerid");
          if (this.animator != null) this.animator.pause(); 
          // userid0 decides which score suffix belongs to this user.
          if (this.received.getValue("userid0").equals(this.me.playerId)) {
            readScoreFields(this.received, 0, this.me);
            readScoreFields(this.received, 1, this.opponent);
          } else {
            readScoreFields(this.received, 1, this.me);
            readScoreFields(this.received, 0, this.opponent);
          }
          this.me.status = 14;
          this.opponent.status = 14;
          this.winnerId = id;

          // resultSide 0 means no earlier end message set a result, so the winner id decides. An
          // id that matches neither player counts as a draw.
          if (this.resultSide == 0) {
            if (id.equals(this.me.playerId)) {
              this.gameState = 31;
              this.resultSide = 1;
            }
            else if (id.equals(this.opponent.playerId)) {
              this.gameState = 41;
              this.resultSide = 2;
            }
            else {
              this.resultSide = 3;
              this.gameState = 51;
            }

            this.popupShowing = true;
            this.menuCanvas.actionMode = false;
          }
          // After an own request (state 102), the server's result picks the popup text.
          if ((this.gameState == 102) && (this.resultSide == 2))
            this.gameState = 41;
          if ((this.gameState == 102) && (this.resultSide == 3))
          {
            this.gameState = 51;
          }
          this.animFrame = 0;
          this.received = null;
          if (this.animator != null) this.animator.pause(); 
          // One tick after 4 s. In a result state that tick sees resultSide and opens the score
          // board.
          this.animator.setDelays(4000, 0);
          this.animator.resume();
          continue;
        }
        this.menuCanvas.repaint();
      }
      else if (this.phase == 4) {
        // Phase 4 is the score board. The desk list that follows the stand-up request goes to the
        // desk view only for status 8. Status 3 goes to the room list and anything else to the
        // main menu.
        if (this.received.command.equals(ProtocolFields.LOBBY_DESKINFO_FIELDS[2])) {
          this.screenState = -1;
          clearScreen();
          if (this.me.status != 8) {
            if (this.me.status == 3) {
              this.me.status = 3; showRoomList(); continue;
            }
            backToLobby(); continue;
          }

          StringBuffer deskStat = new StringBuffer();
          for (int i = 0; i < this.received.getValueInt("deskcount"); i++) {
            deskStat.append(this.received.getValue(new StringBuffer().append("status").append(i).toString()));
          }
          this.deskStatus = deskStat.toString();
          showDeskView();
          this.me.status = 5;
          this.menuCanvas.repaint();
          continue;
        }
        else if (this.received.command.equals(ProtocolFields.LOBBY_STATE_FIELDS[2])) {
          // A seat update for the opponent's seat: state 0 means the opponent left, otherwise a
          // new opponent with an id sits down.
          String id = this.received.getValue("userid");
          if (this.received.getValueInt("seatid") == this.opponent.seatId) {
            if (this.received.getValueInt("state") == 0) {
              this.opponent.playerId = "";
            } else if (id != null) {
              readPlayerFromMessage(this.received, this.opponent);
              this.opponent.ready = true;
            }
          } else if ((id == null) && (this.received.getValueInt("seatid") == this.me.seatId)) {
            // An id-less update for the own seat moves to the waiting screen.
            clearScreen();
            showWaitingScreen();
          }
        }
      } else if (this.phase == 5) {
        // Phase 5 is the waiting screen. Seat updates change the opponent digit of seatStates and
        // add new status lines.
        if (this.received.command.equals(ProtocolFields.LOBBY_STATE_FIELDS[2])) {
          String id = this.received.getValue("userid");
          int seat = this.received.getValueInt("seatid");
          // An id-less update for the opponent's seat: state 2 means ready, state 0 means left.
          if ((id == null) && (seat == this.opponent.seatId)) {
            if (this.received.getValueInt("state") == 2) {
              this.opponent.status = 7;
              this.seatStates = "22";
              this.menuCanvas.removeCommand(standUpCommand);
              this.menuCanvas.removeCommand(blankCommand);
            } else if (this.received.getValueInt("state") == 0) {
              this.opponent.playerId = "";
              this.seatStates = "20";
            }
          }
          else if (id != null) {
            // An update with an id means a new opponent sat down. It is marked ready, and stand-up
            // is no longer offered.
            readPlayerFromMessage(this.received, this.opponent);
            this.opponent.ready = true;
            this.seatStates = "22";
            this.menuCanvas.removeCommand(standUpCommand);
            this.menuCanvas.removeCommand(blankCommand);
          }

          // drawPlayerStatus appends, so every update adds two more lines to the canvas text.
          drawPlayerStatus();
          this.menuCanvas.repaint();
          continue;
        } else {
          // The game starts from the waiting screen. The settings must be read before startGame.
          if (this.received.command.equals(ProtocolFields.CHES_GAMESTART_FIELDS[2])) {
            readGameSettings(this.received);
            clearScreen();
            startGame();
            this.me.status = 9;
            this.opponent.ready = false;
          }
          else if ((this.received.command.equals(ProtocolFields.LOBBY_DESKINFO_FIELDS[2])) && 
            (this.me.status == 8))
          {
            // Desk list after standing up (status 8): back to browsing in the desk view.
            this.me.status = 5;
            StringBuffer deskStat = new StringBuffer();
            for (int i = 0; i < this.received.getValueInt("deskcount"); i++) {
              deskStat.append(this.received.getValue(new StringBuffer().append("status").append(i).toString()));
            }
            this.deskStatus = deskStat.toString();
            clearScreen();
            showDeskView();
          }
        }
      } else if (this.phase == 8) {
        // Phase 8 is the main menu. Replies are handled only while the personal settings are open.
        if (this.menuState != 3)
          continue;
        // ACK for the profile update: the pending nickname and sex become saved and current.
        if (this.received.command.equals(ProtocolFields.GENERIC_ACK_FIELDS[2])) {
          System.out.println("ack ... ack ...");
          try {
            writeRecord(this.pendingNick, "nick");
            this.me.nick = this.pendingNick;
            // Sex is stored as its code in text, which the constructor reads back with "1" meaning
            // male.
            writeRecord(new StringBuffer().append(this.pendingSex).append("").toString(), "sex");
            this.me.male = (this.pendingSex == 1);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          this.menuState = 0;
          // Returns from the settings list to the menu that was pushed before it.
          this.menuCanvas.popState();
          this.menuCanvas.repaint();
        } else {
          // Any reply other than ACK counts as a failed update.
          Alert alert = new Alert("\u9519\u8bef", "\u66f4\u65b0\u5931\u8d25", null, null);
          this.menuCanvas.popState();
          alert.setTimeout(3000);
          this.display.setCurrent(alert, this.menuCanvas);
        }
        needsRelogin = false;
      }
      this.received = null;
      System.gc();
    }

    this.threadRunning = false;
  }

  /**
   * Runs on the receive thread after a dialog ends. Action 0 restores the screen saved by
   * showDialogMessage, and action 1 exits the MIDlet. Both then clear the dialog.
   */
  private void handleDialogAction(MapMessage msg) {
    MapMessage gn = new MapMessage(ProtocolFields.LOBBY_LEAVEROOM_FIELDS);
    gn.setValue("userid", this.me.playerId);
    gn.setIntValue("roomid", this.me.roomId);

    System.out.println(new StringBuffer().append("action ... == ").append(msg.getValueInt("action")).toString());
    switch (msg.getValueInt("action")) {
    case 0:
      // Undoes showDialogMessage's pushState and brings back the saved screen and canvas activity.
      this.menuCanvas.popState();
      this.screenState = this.returnState;
      this.menuCanvas.active = this.menuCanvas.savedActive;
      this.menuCanvas.repaint();
      break;
    case 1:
      synchronized (this.replyLock) {
        try {
          // This 1 s wait comes before exitGame closes the connection, after commandAction has
          // handed the reply to its own Timer.
          this.replyLock.wait(1000L);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      exitGame();
    }

    this.dialogMessage = null;
    this.received = null;
    System.gc();
  }

  /**
   * The first call creates, sets up and plays the tone at full gain. Later calls replay it only
   * while getState returns 1.
   */
  public void playSound() {
    if (!soundOn) return;
    if (this.sound == null) {
      this.sound = new Sound(soundData, 1);
      this.sound.init(soundData, 1);
      this.sound.setGain(255);
      this.sound.play(1);
    }
    else if (this.sound.getState() == 1) {
      this.sound.play(1);
    }
  }

  /**
   * Each store holds a single record. Returns its bytes as a string, or null when the store is
   * empty or the record has no bytes. The store is created if missing. Errors are rethrown with
   * the store name appended.
   */
  public static final String readRecord(String store) throws Exception {
    RecordStore rs = null;
    String result = null;
    try {
      rs = RecordStore.openRecordStore(store, true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      if (re.hasNextElement()) {
        // Uses the platform's default encoding, the same one writeRecord uses.
        result = new String(re.nextRecord());
        if (result.length() == 0) {
          return null;
        }
        return result;
      }
      return result;
    } catch (Exception e) {
      throw new Exception(new StringBuffer().append(e.toString()).append("open store ").append(store).toString());
    }
    finally {
      // Runs on every path, so the store is closed even when returning early.
      if (rs != null)
        rs.closeRecordStore();
    }
  }

  /**
   * Writes which into the one-record store named store. A null value deletes the whole store. An
   * existing first record is overwritten, otherwise one is added. Errors are only printed.
   */
  public static final void writeRecord(String which, String store) {
    RecordStore rs = null;
    if (which == null) {
      try {
        RecordStore.deleteRecordStore(store);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
    try
    {
      byte[] bytes = which.getBytes();
      rs = RecordStore.openRecordStore(store, true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      if (re.hasNextElement())
        rs.setRecord(re.nextRecordId(), bytes, 0, bytes.length);
      else
        rs.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (rs != null)
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
  }

  /**
   * Handles every command for every screen, branching on screenState. Many branches also check
   * me.status, chatMode, menuState or gameState, so the same command acts differently by context.
   */
  public void commandAction(Command c, Displayable d)
  {
    if ((this.screenState == 1) || (this.screenState == 2)) {
      // Continue only closes a notice; yes and no build and send a reply.
      if (!c.equals(continueCommand)) {
      	
        this.dialogMessage.setValue("userid", this.me.playerId);
        
        if (c.equals(yesCommand)) {
          // Reply 1 for yes and 2 for no. The packet copies its fields from the request.
          this.dialogMessage.setIntValue("reply", 1);
        }
        else if (c.equals(noCommand)) {
          this.dialogMessage.setIntValue("reply", 2);
        }
        
        this.replyPacket = new MapMessage(ProtocolFields.LOBBY_CTRL_FIELDS);
        this.replyPacket.setValue("userid", this.dialogMessage.getValue("userid"));

        this.replyPacket.setValue("seqid", this.dialogMessage.getValue("seqid"));

        this.replyPacket.setValue("type", this.dialogMessage.getValue("type"));

        this.replyPacket.setValue("pos", this.dialogMessage.getValue("pos"));

        this.replyPacket.setValue("content", this.dialogMessage.getValue("content"));

        // The reply carries no message text.
        this.replyPacket.setEncodedValue("message", null);
        
        this.replyPacket.setValue("action", this.dialogMessage.getValue("action"));

        this.replyPacket.setValue("reply", this.dialogMessage.getValue("reply"));

        this.replyPacket.setValue("param", this.dialogMessage.getValue("param"));

        this.replyPacket.setValue("data1", this.dialogMessage.getValue("data1"));

        this.replyPacket.setValue("data2", this.dialogMessage.getValue("data2"));

        // The send runs on a fresh Timer so the UI thread does not block on the network.
        Timer send = new Timer();
        TimerTask timertask = new TimerTask()
        {
          public final void run()
          {
            MainChess.this.connection.send(MainChess.this.replyPacket);
            MainChess.this.replyPacket = null;
          }
        };
        send.schedule(timertask, 0L);
      }
      
      this.menuCanvas.removeCommand(yesCommand);
      this.menuCanvas.removeCommand(noCommand);
      this.menuCanvas.removeCommand(continueCommand);
      // Wakes the receive thread waiting in run(), which then calls handleDialogAction.
      synchronized (this.replyLock) {
        try {
          this.replyLock.notifyAll();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    else if (this.screenState == 4) {
      // Login form (screen 4). Registration needs only a non-blank password, and status 102 makes
      // the room list reply open the success screen.
      if (c.equals(registerCommand)) {
        if (isNonBlank(this.passwordField.getString())) {
          this.pendingPassword = this.passwordField.getString();
          showMessage("\u8bf7\u7a0d\u5019", "\u6b63\u5728\u6ce8\u518c,\u8bf7\u7a0d\u5019...");
          this.me.status = 102;
          // Action 1 drops any old connection and logs on as a registration.
          scheduleTask(1, 100L);
        }
        
      } 
      else if (c.equals(okCommand)) {
        // Already registered with an open connection: the room list opens without a new logon.
        if ((this.registered) && (this.connection != null)) {
        	System.out.println("register success !!! ");
        	showRoomList();
        }
      	else if (isNonBlank(this.userField.getString()) && isNonBlank(this.passwordField.getString())) {
          // Both fields must be non-blank. Action 0 then logs on with them.
          this.userId = this.userField.getString();
          this.pendingPassword = this.passwordField.getString();
          showMessage("\u8bf7\u7a0d\u5019", "\u6b63\u5728\u767b\u9646,\u8bf7\u7a0d\u5019...");
          // Status 1 makes the room list open when the login reply arrives.
          this.me.status = 1;

          scheduleTask(0, 100L);
        }
      }
      else if (c.equals(backCommand)) {
        // Back goes to the canvas as screen 12 without rebuilding the menu.
        this.display.setCurrent(this.menuCanvas);
        this.screenState = 12;
      }
      else if (c.equals(exitCommand)) {
        exitGame();
      }
    }
    else if (this.screenState == 103) {
      // Registration result (screen 103): OK opens the room list, back the main menu.
      if (c.equals(okCommand)) {
        showRoomList();
      }
      else if (c.equals(backCommand)) showMainMenu();

    }
    else if (this.screenState == 5) {
      // Player info (screen 5): popState restores what showPlayerInfo pushed.
      if (c.equals(backCommand)) {
        clearScreen();
        this.menuCanvas.popState();
        this.screenState = this.returnState;
        this.menuCanvas.repaint();
      }
    }
    else if (this.screenState == 6) {
      // Waiting screen (screen 6): the stand-up request makes the phase 5 desk list handler return
      // to the desk view.
      if (c.equals(standUpCommand)) {
        this.me.status = 8;
        MapMessage en = new MapMessage(ProtocolFields.LOBBY_UP_FIELDS);
        en.setValue("userid", this.me.playerId);
        en.setIntValue("roomid", this.me.roomId);
        en.setIntValue("deskid", this.me.desk);
        this.connection.send(en);
        this.seatStates = "10";
        this.screenState = -1;
      }

    }
    else if (this.screenState == 10) {
      // Chat (screen 10): back from the list returns to the game, and back from the free-text form
      // returns to the list.
      if (c.equals(backCommand)) {
        if (this.chatMode == 0) {
          clearScreen();
          this.display.setCurrent(this.menuCanvas);
          this.screenState = 16;
        } else if (this.chatMode == 1) {
          this.display.setCurrent(this.phraseList);
          this.chatMode = 0;
        }
      } else if (this.chatMode == 0) {
        // Index 0 opens the free-text form.
        int choice = this.phraseList.getSelectedIndex();
        if (choice == 0) {
          this.display.setCurrent(this.chatForm);
          this.chatMode = 1;
        } else if (choice == 1) {
          // Index 1 is the saved message when one exists; otherwise it is chatPhrases[1].
          if (this.savedChat != null) {
            sendChat(this.savedChat);
            clearScreen();
            this.display.setCurrent(this.menuCanvas);
            this.screenState = 16;
          } else {
            sendChat(chatPhrases[choice]);
            clearScreen();
            this.display.setCurrent(this.menuCanvas);
            this.screenState = 16;
          }

        }
        else
        {
          // the saved phrase is listed at index 1
          if (this.savedChat != null) choice--;
          // With a saved message at index 1, list index 3 sends chatPhrases[2].
          sendChat(chatPhrases[choice]);
          clearScreen();
          this.display.setCurrent(this.menuCanvas);
          this.screenState = 16;
        }

      } else if (this.chatMode == 1) {
        // trim never returns null, so only an empty message keeps the form open.
        String msg = this.chatField.getString().trim();
        if ((msg == null) || (msg.length() <= 0)) {
          return;
        }
        try {
          // Saved encoded; showChatList decodes it for the next list.
          writeRecord(Message.encodeUnicode(msg), "chat");
        } catch (Exception e) {
          e.printStackTrace();
        }
        sendChat(msg);
        this.chatMode = 0;
        clearScreen();
        this.display.setCurrent(this.menuCanvas);
        this.screenState = 16;
      }
    }
    else if (this.screenState == 11) {
      // Room list (screen 11): room info asks for the selected room's details, using its 1-based
      // id.
      if (c.equals(this.roomInfoCommand)) {
        // The last item is the back entry, which has no room.
        if (this.menuCanvas.selectedIndex >= roomNames.length)
          return;
        MapMessage mg = new MapMessage(ProtocolFields.LOBBY_ROOM_DETAIL_FIELDS);
        mg.setIntValue("roomid", this.menuCanvas.selectedIndex + 1);
        mg.setIntValue("values", 7);
        this.connection.send(mg);
        Form hintForm = new Form(" ");
        hintForm.append("\u8bf7\u7a0d\u5019...");
        this.display.setCurrent(hintForm);
      }
      else if (c.equals(backCommand)) {
        // Returns from the room detail form to the list.
        this.display.setCurrent(this.menuCanvas);
        this.currentForm = null;
      } else {
        // The back entry's index equals the number of rooms.
        int selected = this.menuCanvas.selectedIndex;
        if (selected == roomNames.length) {
          clearScreen();
          backToLobby();
          return;
        }
        try {
          // Ignores further picks until a reply clears joiningRoom.
          if (this.joiningRoom) return;
          this.joiningRoom = true;
          MapMessage mg = new MapMessage(ProtocolFields.LOBBY_ENTER_FIELDS);
          // me.roomId holds the 1-based room id sent with later room requests.
          this.me.roomId = (selected + 1);
          // me.roomId is set just before this line to the 1-based id that later room requests
          // reuse.
          mg.setIntValue("roomid", this.me.roomId);
          mg.setValue("userid", this.me.playerId);
          this.connection.send(mg);
          // Status 4 while the enter request is pending. A refusal resets it to 3.
          this.me.status = 4;
          Form waitForm = new Form("");
          waitForm.append("\u8bf7\u7a0d\u5019...");
          this.display.setCurrent(waitForm);
        } catch (Exception e) {
          e.printStackTrace();
          this.display.setCurrent(this.menuCanvas);
          this.joiningRoom = false;
        }
      }

    }
    else if (this.screenState == 12) {
      // Main menu (screen 12). Inside the settings, back depends on editStep: 0 leaves and sends
      // the update, 1 leaves the nickname form, and the other steps rebuild the settings list.
      if (c.equals(backCommand)) {
        switch (this.menuState) {
        case 3:
          switch (this.editStep) {
          case 0:
            // Task 4 sends the update with phase 8. The ACK then pops back to the main menu.
            needsRelogin = true;
            // The commands stay removed until the phase 8 reply pops the state.
            this.menuCanvas.removeCommand(backCommand);
            this.menuCanvas.removeCommand(okCommand);
            this.menuCanvas.repaint();
            scheduleTask(4, 100L);
            return;
          case 1:
            this.editStep = 0;
            this.display.setCurrent(this.menuCanvas);
            return;
          default:
            // Steps 2 and 3 replaced the canvas content instead of pushing it, so the list is
            // rebuilt in place.
            this.menuCanvas.reset();
            this.menuCanvas.setState(0);
            this.menuCanvas.addItem("\u6635      \u79f0", null);
            this.menuCanvas.addItem("\u6027      \u522b", null);
            this.menuCanvas.addItem("\u4e2a\u4eba\u4fe1\u606f", null);
            this.menuCanvas.addCommand(okCommand);
            this.menuCanvas.addCommand(backCommand);
            this.menuCanvas.repaint();
            this.editStep = 0;
            return;
          }
        default:
          // Help and about pushed their state, so back pops it.
          this.menuCanvas.popState();
          this.menuCanvas.repaint();
          this.menuState = 0;
          break;
        } return;
      }

      if (c.equals(exitCommand)) {
        exitGame();
      } else switch (this.menuState) {
        // menuState 0 is the main menu itself.
        case 0:
          handleMainMenu(this.menuCanvas.selectedIndex);
          break;
        case 3:
          switch (this.editStep) {
          case 0:
            switch (this.menuCanvas.selectedIndex) {
            // Nickname entry, filled with the pending value.
            case 0:
              // Items are removed from the old form before it is replaced.
              if (this.currentForm != null) {
                while (this.currentForm.size() > 0)
                  this.currentForm.delete(0);
              }
              this.nickField.setString(this.pendingNick);
              this.currentForm = new Form(" ");
              this.currentForm.setCommandListener(this);
              this.currentForm.append(this.nickField);
              this.currentForm.append("\u522b\u540d\u5e94\u5c11\u4e8e10\u4e2a\u5b57\u6bcd\u62165\u4e2a\u6c49\u5b57");
              this.currentForm.addCommand(okCommand);
              this.currentForm.addCommand(backCommand);
              this.editStep = 1;
              this.display.setCurrent(this.currentForm);
              return;
            case 1:
              this.menuCanvas.reset();
              this.menuCanvas.setState(3);
              this.menuCanvas.title = "\u6027      \u522b";
              this.menuCanvas.addItem("\u5973", null);
              this.menuCanvas.addItem("\u7537", null);
              // The item index is the sex code; the phase 8 handler treats 1 as male.
              this.menuCanvas.setSelectedIndex(this.pendingSex);
              this.menuCanvas.addCommand(backCommand);
              this.menuCanvas.addCommand(okCommand);
              this.editStep = 2;
              this.menuCanvas.repaint();
              return;
            case 2:
              this.menuCanvas.reset();
              this.menuCanvas.setState(1);
              this.menuCanvas.title = "\u4e2a\u4eba\u4fe1\u606f";
              // Shows the id and the stored password.
              this.menuCanvas.appendText(new StringBuffer().append("\u60a8\u7684ID:").append(this.userId).append("\n").toString());
              this.menuCanvas.appendText(new StringBuffer().append("\u60a8\u7684\u5bc6\u7801:").append(this.password).append("\n").toString());
              this.menuCanvas.appendText("\u8bf7\u4fdd\u7ba1\u597d\u60a8\u7684\u5bc6\u7801\uff0c\n\u4ee5\u4fbf\u5728\u5176\u4ed6\u4e2a\u6027\u5316\n\u670d\u52a1\u4e2d\u4f7f\u7528");
              this.menuCanvas.addCommand(backCommand);
              this.editStep = 3;
              this.menuCanvas.repaint();
              return;
            }
            return;
          case 1:
            // Nickname validation. Digits and ASCII letters weigh 1 and every other character
            // weighs 2.
            String nick = this.nickField.getString().trim();
            // letters and digits count 1, anything else 2
            int v = 0;
            // For example, "ab12" weighs 4, and six non-ASCII characters weigh 12, which is
            // refused.
            for (int i = 0; i < nick.length(); i++) {
              char c1 = nick.charAt(i);
              if (((c1 >= '0') && (c1 <= '9')) || ((c1 >= 'a') && (c1 <= 'z')) || ((c1 >= 'A') && (c1 <= 'Z'))) {
                v++;
              }
              else v += 2;

            }

            if (v > 10) {
              Alert alert = new Alert("\u9519\u8bef", "\u522b\u540d\u5e94\u5c11\u4e8e10\u4e2a\u5b57\u6bcd\u62165\u4e2a\u6c49\u5b57", null, null);
              alert.setTimeout(3000);
              this.display.setCurrent(alert, this.currentForm);
              return;
            }
            this.pendingNick = nick;
            // Re-entering with back and editStep 1 resets the step to 0 and shows the settings
            // list.
            commandAction(backCommand, null);
            return;
          case 2:
            // Back with editStep 2 rebuilds the settings list.
            this.pendingSex = this.menuCanvas.selectedIndex;
            commandAction(backCommand, null); }
          return;
        }

    }
    else
    {
      // Splash (screen 13): only the exit command is handled, compared by identity.
      if (this.screenState == 13) {
        if (c == exitCommand) {
          this.screenState = -1;
          exitGame();
        }

      }
      else if (this.screenState == 14) {
        // Score board (screen 14): OK acts on the popup menu item; options opens or closes the
        // menu.
        if (c.equals(okCommand)) {
          handleMenuOption(currentMenuItem());
        }
        else if (c.equals(optionsCommand)) {
          // The menu is anchored at the bottom-right of the 128x115 area and lists four options.
          initMenu(128, 115);
          addMenuItem("\u8fd4     \u56de");
          addMenuItem("\u56de \u623f \u95f4");
          addMenuItem("\u6362 \u623f \u95f4");
          addMenuItem("\u79bb     \u5f00");
          // While the menu is open OK is offered, and continue is offered again once it closes.
          this.menuCanvas.actionMode = (!this.menuCanvas.actionMode);
          if (this.menuCanvas.actionMode)
            this.menuCanvas.addCommand(okCommand);
          else
            this.menuCanvas.addCommand(this.resultContinueCommand);
          this.menuCanvas.repaint();
        }
        else if (c.equals(this.resultContinueCommand)) {
          // Asks once for a restart; the wait form stays until a reply changes the screen.
          if (this.resultRequested) return;
          this.resultRequested = true;
          MapMessage en = new MapMessage(ProtocolFields.LOBBY_RESTART_FIELDS);
          en.setValue("userid", this.me.playerId);
          en.setValue("gameid", "1012");
          this.connection.send(en);
          Form waitForm = new Form("");
          waitForm.append("\u8bf7\u7a0d\u5019...");
          this.display.setCurrent(waitForm);
        }
      }
      else if (this.screenState == 15) {
        // Desk view (screen 15): OK only acts while the popup menu is open.
        if (c.equals(okCommand)) {
          if (this.menuCanvas.actionMode)
            handleMenuOption(currentMenuItem());
        }
        else if (c.equals(optionsCommand)) {
          // Toggles the popup menu, restoring sit once it closes.
          this.menuCanvas.actionMode = (!this.menuCanvas.actionMode);
          if (this.menuCanvas.actionMode)
            this.menuCanvas.addCommand(okCommand);
          else
            this.menuCanvas.addCommand(this.sitCommand);
          this.menuCanvas.repaint();
        }
        else {
          // Other commands depend on the seat status: status 7 may stand up, status 5 may sit.
          switch (this.me.status) {
          case 7:
            if (c.equals(standUpCommand)) {
              // Standing up is not sent when both seats are taken.
              if (this.deskCounts[(this.selectedSlot + this.pageOffset)] > 2)
                return;
              this.me.status = 8;
              MapMessage en = new MapMessage(ProtocolFields.LOBBY_UP_FIELDS);
              en.setValue("userid", this.me.playerId);
              en.setIntValue("roomid", this.me.roomId);
              en.setIntValue("deskid", this.me.desk);
              this.connection.send(en);
              this.menuCanvas.removeCommand(standUpCommand);
              this.menuCanvas.removeCommand(optionsCommand);
            }

            break;
          case 5:
            // Sit acts like pressing fire on the selected desk.
            if (c.equals(this.sitCommand))
              handleDeskNav(8);
          }
        }
      } else if (this.screenState == 16) {
        // Game (screen 16): OK or select first serves the open menu, then the piece and target
        // selection, then the popups.
        if ((c.equals(okCommand)) || (c.equals(selectCommand))) {
          if (this.menuCanvas.actionMode) {
            handleMenuOption(currentMenuItem());
            return;
          }
          // Only squares holding an own piece (codes below 8) can be picked.
          if ((this.gameState == 10) && (this.board[this.cursorPos[1]][this.cursorPos[0]] < 8)) {
            this.targetPos[0] = this.cursorPos[0];
            this.targetPos[1] = this.cursorPos[1];
            this.gameState = 11;
            this.menuCanvas.removeCommand(optionsMenuCommand);
            this.menuCanvas.removeCommand(selectCommand);
            this.menuCanvas.addCommand(okCommand);
            this.menuCanvas.addCommand(this.cancelCommand);
          } else if (this.gameState == 11) {
            // A legal target sends the move. Otherwise a target holding an own piece becomes the
            // new picked piece.
            if (isLegalMove(this.board[this.cursorPos[1]][this.cursorPos[0]], this.cursorPos[0], this.cursorPos[1], this.targetPos[0], this.targetPos[1])) {
              sendMove();
            }
            else if (this.board[this.targetPos[1]][this.targetPos[0]] < 8) {
              this.cursorPos[0] = this.targetPos[0];
              this.cursorPos[1] = this.targetPos[1];
            }
          }
          else if ((this.gameState != 100) && (this.gameState != 101)) { if (this.gameState != 200) {
              return;
            }
            // State 200 answers the opponent's offer with the highlighted button.
            sendGameEnd();
          }
          else if (this.popupYes)
            sendGameEnd();
          else {
            // Declining a confirm popup restores the state saved when it opened.
            this.gameState = this.resumeState;
            this.popupShowing = false;
          }
          this.menuCanvas.repaint();
        }
        else if (c.equals(this.cancelCommand)) {
          // Cancel closes the menu if open, otherwise drops the picked piece back to state 10.
          if (this.menuCanvas.actionMode) {
            this.menuCanvas.actionMode = false;
            this.menuCanvas.removeCommand(this.cancelCommand);
            this.menuCanvas.removeCommand(okCommand);
            this.menuCanvas.addCommand(selectCommand);
            this.menuCanvas.addCommand(optionsMenuCommand);
          }
          else
          {
            this.gameState = 10;
            this.targetPos[0] = this.cursorPos[0];
            this.targetPos[1] = this.cursorPos[1];
            this.menuCanvas.removeCommand(this.cancelCommand);
            this.menuCanvas.removeCommand(okCommand);
            this.menuCanvas.addCommand(selectCommand);
            this.menuCanvas.addCommand(optionsMenuCommand);
            return;
          }

          this.menuCanvas.repaint();
        }
        else if ((c.equals(optionsMenuCommand)) && 
          (this.gameState <= 22) && (!this.popupShowing)) {
          // Options opens the game menu only in play states up to 22 and with no popup.
          this.menuCanvas.actionMode = true;
          this.menuCanvas.removeCommand(selectCommand);
          this.menuCanvas.removeCommand(optionsMenuCommand);
          this.menuCanvas.addCommand(this.cancelCommand);
          this.menuCanvas.addCommand(okCommand);
          this.me.remark = null;
          if (this.menuCanvas.actionMode) {
            showGameMenu();
          }
          this.menuCanvas.repaint();
        }
      }
    }
  }

  /**
   * Pushes the canvas state and lists every player whose id is non-empty, marking this user's own
   * entry. Back pops the state and restores returnState. A player given with an empty id leaves
   * the earlier first or second player in place until clearScreen runs for screen 5.
   */
  public void showPlayerInfo(Displayable d, PlayerInfo player1, PlayerInfo player2)
  {
    // Back on screen 5 returns to this screen.
    this.returnState = this.screenState;
    this.screenState = 5;
    this.menuCanvas.pushState(true);
    this.menuCanvas.setState(1);
    this.menuCanvas.addCommand(backCommand);
    this.menuCanvas.title = "\u73a9\u5bb6\u4fe1\u606f";

    if (player1.playerId.length() > 0) {
      this.firstPlayer = player1;
      if (this.firstPlayer.playerId.equals(this.me.playerId))
        this.firstPlayerName = new StringBuffer().append(player1.nick).append(" (").append("\u81ea\u5df1").append(")").toString();
      else
        this.firstPlayerName = player1.nick;
    }
    if (player2.playerId.length() > 0) {
      this.secondPlayer = player2;
      if (this.secondPlayer.playerId.equals(this.me.playerId))
        this.secondPlayerName = new StringBuffer().append(player2.nick).append(" (").append("\u81ea\u5df1").append(")").toString();
      else {
        this.secondPlayerName = player2.nick;
      }
    }

    if (this.firstPlayer != null) {
      this.menuCanvas.appendText(new StringBuffer().append(this.firstPlayerName).append("\n").toString());
      this.menuCanvas.appendText(buildPlayerInfoText(this.firstPlayer));
    }
    if (this.secondPlayer != null) {
      this.menuCanvas.appendText(new StringBuffer().append("\n\n").append(this.secondPlayerName).append("\n").toString());
      this.menuCanvas.appendText(buildPlayerInfoText(this.secondPlayer));
    }
    this.display.setCurrent(this.menuCanvas);
  }

  /**
   * Applies the game settings. steptime arrives in minutes. me.red becomes true when this
   * player is red, and startGame uses it as redSide.
   */
  public void readGameSettings(MapMessage data) throws NumberFormatException {
    chessTime = data.getValueInt("chesstime");
    // steptime arrives in minutes and is kept in seconds.
    stepTime = data.getValueInt("steptime") * 60;

    data.getValueInt("chesstype");

    data.getValueInt("gametype");

    this.me.red = data.getValue("redplayerid").equals(this.me.playerId);

    this.opponent.red = data.getValue("redplayerid").equals(this.opponent.playerId);
  }

  /**
   * Same fields as readPlayerFromMessage, each named with the seat index i appended, such as
   * userid0 or score1.
   */
  public void readSeatPlayer(MapMessage mg, int i, PlayerInfo p)
  {
    p.playerId = mg.getValue(new StringBuffer().append("userid").append(i).toString());
    p.nick = mg.getValueUnicode(new StringBuffer().append("nickname").append(i).toString());
    p.setHead(mg.getValueInt(new StringBuffer().append("icon").append(i).toString()));
    p.male = (mg.getValueInt(new StringBuffer().append("sex").append(i).toString()) == 1);
    p.score = mg.getValueLong(new StringBuffer().append("score").append(i).toString());
    p.setLevel(mg.getValueInt(new StringBuffer().append("level").append(i).toString()));
    p.numPlayed = mg.getValueLong(new StringBuffer().append("play").append(i).toString());
    p.numWon = mg.getValueLong(new StringBuffer().append("win").append(i).toString());
    p.numRunaways = mg.getValueLong(new StringBuffer().append("runaway").append(i).toString());
    p.numTied = mg.getValueLong(new StringBuffer().append("tie").append(i).toString());
    p.money = mg.getValueLong(new StringBuffer().append("money").append(i).toString());
  }

  /**
   * Opens the waiting screen after sitting. The opponent digit starts as 1 when an opponent is
   * known and 0 otherwise, and phase 5 handles the seat updates that follow.
   */
  public void showWaitingScreen() {
    this.screenState = 6;
    this.menuCanvas.reset();
    this.menuCanvas.setState(1);
    if (this.opponent.playerId.length() > 0)
      this.seatStates = "21";
    else {
      this.seatStates = "20";
    }
    this.menuCanvas.addCommand(blankCommand);
    this.menuCanvas.addCommand(standUpCommand);
    this.menuCanvas.title = "\u7ee7\u7eed";
    // The phase is set before the status lines are drawn, so updates arriving later reach the
    // phase 5 handlers.
    startConnection(5);
    drawPlayerStatus();
    this.display.setCurrent(this.menuCanvas);
  }

  /**
   * Appends the two status lines rather than replacing them. Only the opponent digit of
   * seatStates matters: 0 left, 2 ready, anything else still waiting.
   */
  private void drawPlayerStatus()
  {
    String right = null;
    String opponentState = this.seatStates.substring(1, 2);

    this.menuCanvas.appendText(new StringBuffer().append("\n").append(this.me.nick).append("  ").append("\u5c31\u7eea").append("\n").toString());
    if (opponentState.equals("0"))
      right = "\u5df2\u79bb\u5f00";
    else if (opponentState.equals("2"))
      right = new StringBuffer().append(this.opponent.nick).append(this.opponent.ready ? "(\u65b0\u73a9\u5bb6)" : "").append("  ").append("\u5c31\u7eea").toString();
    else {
      right = new StringBuffer().append("\u7b49\u5f85...").append(this.opponent.nick).toString();
    }
    this.menuCanvas.appendText(new StringBuffer().append("\n").append(right).append("\n").toString());
  }
  
  /**
   * Builds the phrase list with the saved free-text message inserted at index 1, plus the
   * free-text form. It then shows the list as screen 10.
   */
  public void showChatList() {
    try {
      String msg = readRecord("chat");
      this.savedChat = Message.decodeUnicode(msg);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // List type 3 is List.IMPLICIT, so selecting an entry fires the command at once.
    this.phraseList = new List(" ", 3);
    this.screenState = 10;
    this.phraseList.addCommand(backCommand);
    this.phraseList.addCommand(okCommand);
    this.phraseList.setCommandListener(this);
    for (int i = 0; i < chatPhrases.length; i++) {
      if ((i == 1) && (this.savedChat != null))
        this.phraseList.append(this.savedChat, null);
      this.phraseList.append(chatPhrases[i], null);
    }
    // Free text is limited to 19 characters.
    this.chatField = new TextField("\u81ea\u7f16\u4fe1\u606f:", "", 19, TextField.ANY);
    this.chatForm = new Form("");
    this.chatForm.append(this.chatField);
    this.chatForm.addCommand(backCommand);
    this.chatForm.addCommand(okCommand);
    this.chatForm.setCommandListener(this);
    this.display.setCurrent(this.phraseList);
  }

  /**
   * Sends the text and shows it in the own bubble at once, without waiting for the server.
   */
  private void sendChat(String msg)
  {
    MapMessage en = new MapMessage(ProtocolFields.CHES_CHAT_FIELDS);
    en.setValue("userid", this.me.playerId);
    en.setEncodedValue("message", msg);
    this.connection.send(en);
    showChatBubble(this.me.playerId, msg);
  }

  /**
   * Lists the rooms plus a trailing back entry and switches the receive loop to phase 1.
   */
  public void showRoomList() {
    startConnection(1);
    this.menuCanvas.reset();
    this.menuCanvas.setState(0);
    this.screenState = 11;
    this.joiningRoom = false;
    // Recreated for each visit; clearScreen drops it for screen 11.
    this.roomInfoCommand = new Command("\u623f\u95f4\u4fe1\u606f", Command.BACK, 1);
    this.menuCanvas.addCommand(this.roomInfoCommand);
    this.menuCanvas.addCommand(okCommand);
    for (int i = 0; i < roomNames.length; i++) {
      this.menuCanvas.addItem(roomNames[i], null);
    }
    this.menuCanvas.addItem("\u8fd4\u56de", null);
    this.display.setCurrent(this.menuCanvas);
    this.menuCanvas.repaint();
  }

  /**
   * Rebuilds the main menu and resets the pending profile values from me. Phase 8 is started only
   * when a connection exists.
   */
  public void showMainMenu()
  {
    if (this.registered) this.me.status = 2; else {
      this.me.status = 0;
    }
    this.menuCanvas.reset();
    this.menuCanvas.setState(0);
    this.screenState = 12;
    this.nickField = new TextField("Wa-Wa \u522b\u540d:", "", 10, TextField.ANY);

    this.currentForm = new Form(" ");
    this.menuLabels = new String[6];
    this.menuLabels[0] = "\u5f00\u59cb\u6e38\u620f";
    this.menuLabels[1] = "\u6ce8\u518c\u65b0\u7528\u6237";
    this.menuLabels[2] = new StringBuffer().append(settingsItems[1]).append(settingsItems[0]).toString();
    // The sound entry shows the current on or off state and is updated in place when toggled.
    this.menuLabels[3] = new StringBuffer().append(settingsItems[6]).append("/").append(soundOn ? " \u5f00" : " \u5173").toString();
    this.menuLabels[4] = "\u5e2e      \u52a9";
    this.menuLabels[5] = "\u5173      \u4e8e";
    if (this.connection != null) startConnection(8);

    this.menuCanvas.addCommand(okCommand);
    this.menuCanvas.addCommand(exitCommand);
    for (int i = 0; i < this.menuLabels.length; i++) {
      this.menuCanvas.addItem(this.menuLabels[i], null);
    }
    this.display.setCurrent(this.menuCanvas);
    // Edits start from the saved profile each time the menu opens.
    this.pendingNick = this.me.nick;
    this.pendingSex = this.me.getSexCode();
  }
  
  /**
   * Acts on a main menu index: 0 login, 1 registration, 2 personal settings, 3 sound toggle, 4
   * help, 5 about.
   */
  private void handleMainMenu(int selected) {
    switch (selected) {
    case 0:
      showLoginScreen(0);
      break;
    case 1:
      showLoginScreen(1);
      break;
    case 2:
      // The personal settings need a known user id; otherwise an alert points the user to
      // registration.
      if (!hasLoggedIn()) return;
      
      this.menuCanvas.pushState(true);
      this.menuCanvas.setState(0);
      this.menuCanvas.addItem("\u6635      \u79f0", null);
      this.menuCanvas.addItem("\u6027      \u522b", null);
      this.menuCanvas.addItem("\u4e2a\u4eba\u4fe1\u606f", null);
      this.menuCanvas.addCommand(okCommand);
      this.menuCanvas.addCommand(backCommand);
      this.menuCanvas.repaint();
      this.editStep = 0;
      this.menuState = 3;
      break;
    case 3:
      // Toggles the sound, saves it and refreshes the label.
      soundOn = (!soundOn);
      writeRecord(soundOn ? "1" : "0", "sound");
      this.menuCanvas.setItem(this.menuCanvas.selectedIndex, new StringBuffer().append(settingsItems[6]).append("/").append(soundOn ? " \u5f00" : " \u5173").toString());
      break;
    case 4:
      // Help and about push the canvas, so back pops them.
      this.menuState = 1;
      this.menuCanvas.pushState(true);
      this.menuCanvas.setState(1);
      this.menuCanvas.appendText("1.\u6e38\u620f\u73a9\u6cd5:\n");
      this.menuCanvas.appendText("\u9009\u5b50\u843d\u5b50:\n \u6309\"\u5de6\u8f6f\u952e\"\u6216\"5\"\u952e\n\u53d6\u6d88:\n \u9009\u5b50\u540e\u53d6\u6d88,\u6309 \"\u53f3\u8f6f\n \u952e\"\u6216\"3\"\u952e\n\u5149\u6807:\n \u6309\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u952e\n \u63a7\u5236\u5149\u6807\uff1b\n\u83dc\u5355:\n \u6309\"\u53f3\u8f6f\u952e\"\n\u6c42\u548c:\n \u6309\"\u9009\u9879\"\u952e,\u9009\u62e9\n \"\u6c42\u548c\"\n\u8ba4\u8f93:\n \u6309\"\u9009\u9879\"\u952e,\u9009\u62e9\n \"\u8ba4\u8f93\"\n\u804a\u5929:\n \u6309\"\u9009\u9879\"\u952e,\u9009\u62e9\n \"\u804a\u5929\"\u5c31\u53ef\u4ee5\u8fdb\u5165\n \u804a\u5929\u754c\u9762\n\u957f\u5c06:\n \u7981\u6b62\u957f\u5c06,\u7b2c\u4e09\u6b65\u4f1a\u7ed9\n \u51fa\u8b66\u544a,\u7ee7\u7eed\u957f\u5c06\u5224\u8d1f\n\u67e5\u770b\u73a9\u5bb6\u4fe1\u606f:\n \u6309\"\u9009\u9879\"\u952e,\u9009\u62e9\n \"\u4fe1\u606f\"\u5c31\u53ef\u4ee5\u67e5\u770b\n \u672c\u684c\u73a9\u5bb6\u7684\u4fe1\u606f\n\u65b0\u4e00\u5c40:\n \u6bcf\u5c40\u6e38\u620f\u7ed3\u675f\u540e,\u9009\n \u62e9\"\u7ee7\u7eed\"\n\n2.\u8d22\u5bcc\u533a\u4ecb\u7ecd:\n \u8d22\u5bcc\u533a\u8f93\u8d62\u53ea\u8ba1\u8d22\n \u5bcc\uff01\n\u8d22\u5bcc\u89c4\u5219:\n \u6bcf\u5c40\u8d62\u5bb6\u83b7\u5f97200\n Wa\u5e01,\n \u8f93\u5bb6\u51cf\u53bb\u76f8\u5e94\u8d22\u5bcc,\n \u5e73\u5c40\u90fd\u4e0d\u5f97\u5206");
      this.menuCanvas.appendText("\n\n3.\u8ba1\u5206\u53ca\u7ea7\u522b\u5bf9\u7167\u8868:\n");
      this.menuCanvas.appendText(rankTable);
      this.menuCanvas.title = "\u5e2e      \u52a9";
      this.menuCanvas.addCommand(backCommand);
      this.display.setCurrent(this.menuCanvas);
      break;
    case 5:
      this.menuState = 2;
      this.menuCanvas.pushState(true);
      this.menuCanvas.setState(1);
      this.menuCanvas.appendText("\u7248\u6743\u6240\u6709:\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u7248  \u672c: 1.0.3\n\u5ba2\u670d\u7535\u8bdd:\n000\uff0d00000000\n\u90ae\u7bb1:\nservice@mail.example");
      this.menuCanvas.title = "\u5173      \u4e8e";
      this.menuCanvas.addCommand(backCommand);
      this.display.setCurrent(this.menuCanvas); }
  }

  /**
   * Shows the result line and both players' points and statistics, and switches to phase 4 for the
   * stand-up and restart replies.
   */
  public void showScoreBoard()
  {
    this.screenState = 14;
    this.menuCanvas.reset();
    this.menuCanvas.setState(1);
    this.menuCanvas.title = "\u6210  \u7ee9  \u699c";
    this.resultRequested = false;
    this.resultContinueCommand = new Command("\u7ee7\u7eed", Command.OK, 1);
    this.menuCanvas.addCommand(this.resultContinueCommand);
    this.menuCanvas.addCommand(optionsCommand);
    startConnection(4);

    this.display.setCurrent(this.menuCanvas);
    // A winner id of "0" picks the draw text.
    if (this.winnerId.equals("0")) this.resultText = "\u53cc\u65b9\u548c\u68cb".substring(0, "\u53cc\u65b9\u548c\u68cb".length() - 1);
    else if (this.winnerId.equals(this.me.playerId) == this.me.red) {
      // The comparison is true when red won. For example, a black player whose opponent wins gets
      // false == false, so the line puts red first as winner.
      this.resultText = new StringBuffer().append(sideNames[0]).append(resultNames[0]).append("  ").append(sideNames[1]).append(resultNames[1]).append("\n").toString();
    }
    else
    {
      this.resultText = new StringBuffer().append(sideNames[0]).append(resultNames[1]).append("  ").append(sideNames[1]).append(resultNames[0]).append("\n").toString();
    }

    // gameScore holds this game's points from readScoreFields. A draw shows them without a sign.
    if (this.winnerId.equals(this.me.playerId)) {
      // The winner's points get "+" and the loser's get "-" before their absolute value.
      this.myScore = new StringBuffer().append("+").append(this.me.gameScore).toString();
      this.opponentScore = new StringBuffer().append("-").append(Math.abs(this.opponent.gameScore)).toString();
    } else if (this.winnerId.equals(this.opponent.playerId)) {
      this.myScore = new StringBuffer().append("-").append(Math.abs(this.me.gameScore)).toString();
      this.opponentScore = new StringBuffer().append("+").append(this.opponent.gameScore).toString();
    } else {
      this.myScore = new StringBuffer().append(this.me.gameScore).toString();
      this.opponentScore = new StringBuffer().append(this.opponent.gameScore).toString();
    }

    this.menuCanvas.appendText(this.resultText);
    this.menuCanvas.appendText(new StringBuffer().append("\n").append(this.me.nick).append("(").append("\u81ea\u5df1").append(")\n").toString());
    this.menuCanvas.appendText(new StringBuffer().append(" \u672c\u5c40\u5f97\u5206:").append(this.myScore).append("\n").toString());
    this.menuCanvas.appendText(buildPlayerInfoText(this.me));
    this.menuCanvas.appendText(new StringBuffer().append("\n\n").append(this.opponent.nick).append("\n").toString());
    this.menuCanvas.appendText(new StringBuffer().append(" \u672c\u5c40\u5f97\u5206:").append(this.opponentScore).append("\n").toString());
    this.menuCanvas.appendText(buildPlayerInfoText(this.opponent));
    this.menuCanvas.repaint();
  }

  /**
   * Acts on a popup menu label for the current screen. The score board leaves the desk, the desk
   * view leaves or asks for seat info, and the game offers draw, concession, chat, info or
   * leaving.
   */
  private void handleMenuOption(String opt) {
    switch (this.screenState) {
    case 14:
      this.menuCanvas.actionMode = false;
      this.menuCanvas.addCommand(this.resultContinueCommand);
      // The first item only closes the menu.
      if (opt.equals("\u8fd4     \u56de")) { this.menuCanvas.repaint(); return; }

      // Every other score board option first stands up from the desk.
      MapMessage en = new MapMessage(ProtocolFields.LOBBY_UP_FIELDS);
      en.setValue("userid", this.me.playerId);
      en.setIntValue("roomid", this.me.roomId);
      en.setIntValue("deskid", this.me.desk);
      this.connection.send(en);

      // Status 8 sends the following desk list (phase 4) to the desk view, status 3 to the room list,
      // any other status to the main menu.
      if (opt.equals("\u56de \u623f \u95f4")) {
        // Status 8 sends the following desk list to the desk view. The other options also leave
        // the room.
        this.me.status = 8;
      } else {
        // Status 3 makes phase 4 open the room list; otherwise status is unchanged and phase 4
        // goes to the main menu.
        if (opt.equals("\u6362 \u623f \u95f4")) this.me.status = 3;

        MapMessage mg = new MapMessage(ProtocolFields.LOBBY_LEAVEROOM_FIELDS);
        mg.setValue("userid", this.me.playerId);
        mg.setIntValue("roomid", this.me.roomId);
        this.connection.send(mg);
      }
      Form waitForm = new Form(" ");
      waitForm.append("\u8bf7\u7a0d\u5019...");
      this.display.setCurrent(waitForm);
      return;
    case 15:
      this.menuCanvas.actionMode = false;
      this.menuCanvas.addCommand(this.sitCommand);
      if (opt.equals("\u79bb     \u5f00")) {
        MapMessage mg = new MapMessage(ProtocolFields.LOBBY_LEAVEROOM_FIELDS);
        mg.setValue("userid", this.me.playerId);
        mg.setIntValue("roomid", this.me.roomId);
        this.connection.send(mg);
        // Status 2 makes the following ACK return to the lobby.
        this.me.status = 2;
        this.menuCanvas.repaint();
        return;
      }
      else if (opt.equals("\u8fd4     \u56de")) { this.menuCanvas.repaint(); return;
      }

      // Seat info and room change apply only while browsing (status 5).
      switch (this.me.status) {
      case 5:
        if (opt.equals("\u73a9\u5bb6\u4fe1\u606f")) {
          MapMessage sm = new MapMessage(ProtocolFields.LOBBY_GETSEATINFO_FIELDS);
          sm.setValue("userid", this.me.playerId);
          sm.setIntValue("roomid", this.me.roomId);
          // The desk id here is 1-based and sent as text.
          sm.setValue("deskid", Integer.toString(this.pageOffset + this.selectedSlot + 1));

          this.connection.send(sm);
          // The wait image stays on until the seat info reply arrives.
          this.showingPlayerInfo = true;
          this.menuCanvas.repaint();
          this.menuCanvas.removeCommand(this.sitCommand);
          this.menuCanvas.removeCommand(optionsCommand);
        } else if (opt.equals("\u6362 \u623f \u95f4")) {
          MapMessage lr = new MapMessage(ProtocolFields.LOBBY_LEAVEROOM_FIELDS);
          lr.setValue("userid", this.me.playerId);
          lr.setIntValue("roomid", this.me.roomId);
          this.connection.send(lr);
          // Status 4 makes the following ACK open the room list.
          this.me.status = 4;
          this.menuCanvas.repaint();
        }
        return;
      }
      return;
    case 16:
      this.menuCanvas.actionMode = false;
      this.menuCanvas.removeCommand(this.cancelCommand);
      this.menuCanvas.removeCommand(okCommand);
      this.menuCanvas.addCommand(optionsMenuCommand);
      this.menuCanvas.addCommand(selectCommand);
      if (opt.equals("\u8fd4     \u56de")) { this.menuCanvas.repaint();
      }
      else if (opt.equals("\u56de\u4e3b\u83dc\u5355")) {
        // Leaves the room and returns to the main menu without waiting for an answer.
        MapMessage mg = new MapMessage(ProtocolFields.LOBBY_LEAVEROOM_FIELDS);
        mg.setValue("userid", this.me.playerId);
        mg.setIntValue("roomid", this.me.roomId);
        this.connection.send(mg);
        clearScreen();
        backToLobby();
      }
      else if (opt.equals("\u73a9\u5bb6\u4fe1\u606f")) {
        showPlayerInfo(this.menuCanvas, this.me, this.opponent);
      }
      else if (opt.equals("\u6c42     \u548c")) {
        // Uses one offer and opens the confirm popup. Declining restores the saved state.
        this.resumeState = this.gameState;
        this.gameState = 100;
        this.drawChances -= 1;
        this.popupShowing = true;
        this.menuCanvas.repaint();
      }
      else if (opt.equals("\u8ba4     \u8f93")) {
        // Confirm popup for ending the game. Confirming sends endtype 1, and the opponent is then
        // recorded as winner.
        this.resumeState = this.gameState;
        this.gameState = 101;
        this.popupShowing = true;
        this.menuCanvas.repaint();
      }
      else if (opt.equals("\u804a     \u5929"))
        showChatList();
    }
  }

  /**
   * Builds the desk page: it loads the images, places four desks in a 2x2 grid, splits deskStatus
   * into per-desk counts and starts phase 2. deskStatus must already hold an even number of
   * digits.
   */
  public void showDeskView()
  {
    this.deskLoading = false;
    this.screenState = 15;
    this.menuCanvas.reset();
    this.menuCanvas.setState(2);
    this.menuCanvas.actionMode = false;
    this.sitCommand = new Command("\u5750\u4e0b", Command.OK, 1);

    System.gc();
    // Phase 2 handles seat, sit, refresh and game start replies.
    startConnection(2);
    initMenu(123, 115);
    addMenuItem("\u8fd4     \u56de");
    addMenuItem("\u6362 \u623f \u95f4");
    this.menuCanvas.addCommand(this.sitCommand);
    this.menuCanvas.addCommand(optionsCommand);
    this.menuCanvas.removeCommand(standUpCommand);
    try {
      this.deskImage = Image.createImage("/desk.png");
      this.playerImage = Image.createImage("/player.png");
      this.selectImage = Image.createImage("/select.png");
      this.barImage = Image.createImage("/bar.png");
      this.waitImage = Image.createImage("/wait.png");
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.cellWidth = 61;
    this.cellHeight = 55;
    this.deskWidth = this.deskImage.getWidth();
    this.deskHeight = this.deskImage.getHeight();

    // four desks per page in a 2x2 grid
    for (int i = 0; i < 4; i++) {
      // Cell centre minus half the desk width. With a 40-pixel desk, slot 0 sits at x 10 and slot
      // 1 at x 71.
      this.slotPositions[i][0] = (this.cellWidth / 2 - this.deskWidth / 2 + i % 2 * this.cellWidth);

      this.slotPositions[i][1] = (4 + (this.cellHeight / 2 - this.deskHeight / 2 + i / 2 * this.cellHeight));
    }

    this.selectedSlot = 0;
    this.pageOffset = 0;
    // For example, "22200000" gives 4 desks.
    this.deskCount = (this.deskStatus.length() / 2);
    this.deskCounts = new int[this.deskCount];

    for (int i = 0; i < this.deskCount; i++) {
      // Adds the two seat digits of desk i.
      this.deskCounts[i] = (Integer.parseInt(this.deskStatus.substring(i * 2, i * 2 + 1)) + Integer.parseInt(this.deskStatus.substring(i * 2 + 1, i * 2 + 2)));
    }

    // The seat info item is offered only if the first desk has a player.
    updateSeatButtons(this.deskCounts[0] != 0);
    this.deskHidden = false;

    this.display.setCurrent(this.menuCanvas);
  }

  /**
   * Removes both variable items and re-adds them, so the leave item always stays last and seat
   * info comes before it.
   */
  private void updateSeatButtons(boolean enabled)
  {
    removeMenuItem("\u73a9\u5bb6\u4fe1\u606f");
    removeMenuItem("\u79bb     \u5f00");
    if (enabled) {
      addMenuItem("\u73a9\u5bb6\u4fe1\u606f");
    }

    addMenuItem("\u79bb     \u5f00");
  }

  /**
   * Returns at once while deskHidden, which clearScreen sets before releasing the images.
   */
  public void paintDesk(Graphics g)
  {
    if (this.deskHidden == true) return;

    g.setClip(0, 0, 128, 115);
    g.setColor(106, 149, 254);
    g.fillRect(0, 0, 128, 115);
    if (this.deskImage == null) return;

    g.setColor(255, 255, 255);
    g.setFont(Font.getFont(0, 0, 0));
    // Draws up to four desks of the current page, each with one player image when its count is
    // above 0 and a second when it is above 2.
    for (int i = 0; i < 4; i++) {
      int e = i + this.pageOffset;
      if (e >= this.deskCount) break;
      g.drawImage(this.deskImage, this.slotPositions[i][0], this.slotPositions[i][1], Graphics.TOP | Graphics.LEFT);

      if (this.deskCounts[e] > 0) {
        g.drawImage(this.playerImage, this.slotPositions[i][0] + flagOffsets[0][0], this.slotPositions[i][1] + flagOffsets[0][1], Graphics.TOP | Graphics.LEFT);

      }

      if (this.deskCounts[e] > 2) {
        g.drawImage(this.playerImage, this.slotPositions[i][0] + flagOffsets[1][0], this.slotPositions[i][1] + flagOffsets[1][1], Graphics.TOP | Graphics.LEFT);

      }

      // Desk numbers are 1-based, drawn at the bottom-left of each cell.
      g.drawString(Integer.toString(e + 1), i % 2 * this.cellWidth + 6, (i / 2 + 1) * this.cellHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    g.drawImage(this.selectImage, this.slotPositions[this.selectedSlot][0] + highlightOffset[0], this.slotPositions[this.selectedSlot][1] + highlightOffset[1], Graphics.TOP | Graphics.LEFT);

    // The scroll thumb's y is pageOffset * (115 - thumb height) / deskCount. For example, 8 desks
    // on page 4 with a 15-pixel thumb gives 50.
    g.drawImage(this.barImage, 128 - this.barImage.getWidth(), this.pageOffset * (115 - this.barImage.getHeight()) / this.deskCount, Graphics.TOP | Graphics.LEFT);

    // The wait image covers the pending states: sit, stand, room change, leaving, seat info and
    // loading.
    if ((this.me.status == 6) || (this.me.status == 8) || (this.me.status == 4) || (this.me.status == 2) || (this.showingPlayerInfo) || (this.deskLoading))
    {
      g.drawImage(this.waitImage, (128 - this.waitImage.getWidth()) / 2, (115 - this.waitImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws text in a rounded yellow box and wraps it at width pixels. Short text gets a box just
   * its own width, centred. Returns the y below the last line drawn.
   */
  public int drawTextBox(Graphics g, String text, int left, int top, int width)
  {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int lineHeight = g.getFont().getHeight();
    int start = 0;
    int y = top;
    int x = left;
    String line = null;
    int stringWidth = g.getFont().stringWidth(text);
    // The line count is estimated from the total text width over the usable width, which is one
    // wide glyph narrower than the box.
    int lineCount = stringWidth / (width - g.getFont().stringWidth("\u56fd"));
    if (stringWidth % width != 0) lineCount++;
    if (stringWidth < width - g.getFont().stringWidth("\u56fd")) {
      // short text: center a box that fits the text
      x += (width - stringWidth) / 2;
      // Wrapping and drawing start from the centred left edge.
      left = x;
      width = stringWidth;
    }
    g.setColor(140, 71, 9);
    g.drawRoundRect(x - 1, y - 1, width + 1, lineCount * lineHeight + 1, 2, 2);

    g.setColor(222, 199, 8);
    g.fillRoundRect(x, y, width, lineCount * lineHeight, 1, 1);

    g.setColor(0, 0, 0);
    // Walks the characters, cutting a line at a newline or where the next character would pass the
    // right edge.
    int i = 0; for (int len = text.length(); i < len; i++) {
      char c = text.charAt(i);
      int charWidth = g.getFont().charWidth(c);
      // A newline ends the current line; an empty line only advances y.
      if (c == '\n') {
        if (i - start > 0) line = text.substring(start, i); else
          y += lineHeight;
        start = i + 1;
        x = left;
      }
      else {
        // Wraps before the character that would overflow; that character starts the next line.
        if (x + charWidth > left + width) {
          line = text.substring(start, i);
          start = i;
          x = left;

        }

        x += charWidth;
      }
      // Draws the line that was just completed.
      if (line != null) {
        g.drawString(line, left, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        line = null;
      }
    }
    // Draws whatever follows the last cut.
    if (start < text.length()) {
      g.drawString(text.substring(start, text.length()), left, y, Graphics.TOP | Graphics.LEFT);

      y += lineHeight;
    }

    return y;
  }

  /**
   * Key handling for the desk screen, called by the press handlers. While the in-canvas menu is
   * open, up and down move it, fire picks an item and any other key closes it. Otherwise, while
   * browsing (status 5), keys move the desk selection.
   */
  public void handleDeskKey(int keyCode)
  {
    int action = this.menuCanvas.getGameAction(keyCode);
    if (this.menuCanvas.actionMode) {
      switch (action) {
      case Canvas.UP:
        moveMenuCursorUp();
        this.menuCanvas.repaint(); break;
      case Canvas.DOWN:
        moveMenuCursorDown();
        this.menuCanvas.repaint(); break;
      case Canvas.FIRE:
        handleMenuOption(currentMenuItem());
        break;
      default:
        this.menuCanvas.actionMode = false;
        this.menuCanvas.repaint();
      }

      return;
    }
    switch (this.me.status) {
    case Canvas.RIGHT:
      handleDeskNav(action);
      break;
    }
  }

  /**
   * Moves the selection within the 2x2 page and flips to the previous or next page of 4 desks at
   * the edges. Fire asks to sit at the selected desk.
   */
  private void handleDeskNav(int action)
  {
    switch (action) {
    case Canvas.UP:
      if (this.selectedSlot >= 2) {
        this.selectedSlot -= 2;
      }
      else {
        // On the first page, up from the top row does nothing.
        if (this.pageOffset < 4) {
          return;
        }
        this.pageOffset -= 4;
        // Slot 0 or 1 moves to slot 2 or 3 of the previous page.
        this.selectedSlot = (this.selectedSlot + 4 - 2);
      }
      updateSeatButtons(this.deskCounts[(this.selectedSlot + this.pageOffset)] != 0);
      this.menuCanvas.repaint(0, 0, 128, 128);
      break;
    case Canvas.DOWN:
      // e.g. with 6 desks on page 0, slot 1 moves to slot 3 (desk 4) because 1 < 4, while slot 2
      // flips to page 4, slot 0. With 5 desks slot 3 flips to the last desk, page 4, slot 0.
      if ((this.selectedSlot < 2) && (this.pageOffset + this.selectedSlot < this.deskCount - 2)) {
        // Moving down stays on the page when the desk below exists.
        this.selectedSlot += 2;
      }
      else {
        // On the last page, down from the bottom row does nothing.
        if (this.pageOffset >= this.deskCount - 4) {
          return;
        }
        this.pageOffset += 4;
        // Clamped so the slot never points past the last desk.
        this.selectedSlot = Math.min(this.selectedSlot - 2, this.deskCount - 1 - this.pageOffset);
      }
      updateSeatButtons(this.deskCounts[(this.selectedSlot + this.pageOffset)] != 0);
      this.menuCanvas.repaint(0, 0, 128, 128);
      break;
    case Canvas.LEFT:
      if (this.selectedSlot >= 1) {
        this.selectedSlot -= 1;
      }
      else {
        if (this.pageOffset < 4) {
          return;
        }
        this.pageOffset -= 4;
        // Slot 0 moves to slot 3 of the previous page.
        this.selectedSlot = (this.selectedSlot + 4 - 1);
      }
      updateSeatButtons(this.deskCounts[(this.selectedSlot + this.pageOffset)] != 0);
      this.menuCanvas.repaint(0, 0, 128, 128);
      break;
    case Canvas.RIGHT:
      // Moves right within the page while the next desk exists.
      if ((this.selectedSlot < 3) && (this.pageOffset + this.selectedSlot < this.deskCount - 1)) {
        this.selectedSlot += 1;
      }
      else {
        if (this.pageOffset >= this.deskCount - 4) {
          return;
        }
        this.pageOffset += 4;
        // Slot 3 moves to slot 0 of the next page.
        this.selectedSlot -= 3;
      }
      updateSeatButtons(this.deskCounts[(this.selectedSlot + this.pageOffset)] != 0);
      this.menuCanvas.repaint(0, 0, 128, 128);
      break;
    case Canvas.FIRE:
      // A full desk cannot be joined.
      if (this.deskCounts[(this.selectedSlot + this.pageOffset)] > 2) {
        return;
      }
      try {
        // Status 6 until the state or NAK reply arrives.
        this.me.status = 6;
        // The desk id sent here is 1-based.
        MapMessage msg = new MapMessage(ProtocolFields.LOBBY_SEAT_FIELDS);
        msg.setValue("userid", this.me.playerId);
        msg.setIntValue("deskid", this.pageOffset + this.selectedSlot + 1);
        msg.setIntValue("roomid", this.me.roomId);
        // Always asks for seat 0. The seat in the server's reply is stored in me.seatId.
        msg.setIntValue("seatid", 0);
        // Sit and options stay removed until the state or refusal reply.
        this.connection.send(msg);
        this.menuCanvas.removeCommand(this.sitCommand);
        this.menuCanvas.removeCommand(optionsCommand);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Releases the resources of the screen being left, chosen by the current screenState. Screens
   * drawn by paint methods are hidden first, and an active paint is allowed to finish before their
   * images are dropped.
   */
  private void clearScreen()
  {
    switch (this.screenState) {
    case 15:
      this.deskHidden = true;
      waitForRepaint();
      this.deskImage = null;
      this.playerImage = null;
      this.selectImage = null;
      this.barImage = null;
      this.waitImage = null;
      this.sitCommand = null;
      this.seatPlayers = null;
      break;
    case 16:
      this.gameHidden = true;
      waitForRepaint();
      // Ends the Animator thread for the game.
      this.animator.stop();
      this.animator = null;
      this.chessImage = null;
      this.tableImage = null;
      this.flagImage = null;
      this.jjImage = null;
      break;
    case 11:
      waitForRepaint();
      this.roomInfoCommand = null;
      break;
    case 6:
      waitForRepaint();
      break;
    case 10:
      this.chatForm = null;
      this.chatField = null;
      this.phraseList = null;
      this.currentForm = null;
      this.savedChat = null;
      break;
    case 5:
      this.firstPlayer = null;
      this.secondPlayer = null;
      this.firstPlayerName = "";
      this.secondPlayerName = "";
      this.currentForm = null;
      break;
    case 12:
      waitForRepaint();
      this.nickField = null;
      this.menuLabels = null;
      this.phraseList = null;
      this.currentForm = null;
      break;
    case 14:
      waitForRepaint();
      this.resultContinueCommand = null;
      this.winnerId = new String();
      this.resultText = "";
      this.myScore = new String();
      this.opponentScore = new String();
      break;
    case 13:
      this.splashHidden = true;
      waitForRepaint();
      this.loadingImage = null;
      this.logoImage = null;
      this.statusText = "";
      this.currentForm = null;
    }

    System.gc();
  }

  /**
   * Polls the canvas painting flag every 10 ms until the current paint ends.
   */
  private void waitForRepaint() {
    while (this.menuCanvas.painting)
      synchronized (this.splashLock) {
        try {
          this.splashLock.wait(10L);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
  }

  /**
   * Sends the logout, gives it 4 s, closes the connection and tells the platform the MIDlet is
   * done. Through exitGame the connection is already null, so only notifyDestroyed runs.
   */
  public void destroyApp(boolean unconditional)
  {
    if (this.connection != null) {
      try {
        MapMessage en = new MapMessage(ProtocolFields.LOBBY_LOGOUT_FIELDS);
        en.setValue("userid", this.me.playerId);
        en.setValue("gameid", "1012");
        this.connection.send(en);
        Thread.sleep(4000L);
        this.connection.close();
      }
      catch (Exception e)
      {
      }
    }
    this.connection = null;
    notifyDestroyed();
  }

  /**
   * Setup happens in the constructor, so starting needs no work here.
   */
  public void startApp()
  {
  }

  public void pauseApp()
  {
  }

  /**
   * Arrow and fire keys reach the desk or game handlers only on screens 15 and 16.
   */
  public void onKeyUp(int keyCode)
  {
    switch (this.screenState) {
    case 15:
      handleDeskKey(keyCode);
      break;
    case 16:
      handleGameKey(keyCode);
    }
  }

  public void onKeyDown(int keyCode)
  {
    switch (this.screenState) {
    case 15:
      handleDeskKey(keyCode);
      break;
    case 16:
      handleGameKey(keyCode);
    }
  }

  public void onKeyLeft(int keyCode)
  {
    switch (this.screenState) {
    case 15:
      handleDeskKey(keyCode);
      break;
    case 16:
      handleGameKey(keyCode);
    }
  }

  public void onKeyRight(int keyCode)
  {
    switch (this.screenState) {
    case 15:
      handleDeskKey(keyCode);
      break;
    case 16:
      handleGameKey(keyCode);
    }
  }

  public void onKeyFire(int keyCode)
  {
    switch (this.screenState) {
    case 11:
    case 12:
      // On the room list and the main menu, fire acts as OK.
      commandAction(okCommand, null);
      break;
    case 14:
      // On the score board, fire picks the popup menu item only while the menu is open.
      if (this.menuCanvas.actionMode)
        handleMenuOption(currentMenuItem());
      break;
    case 15:
      handleDeskKey(keyCode);
      break;
    case 16:
      handleGameKey(keyCode);
    }
  }

  /**
   * Resets all game state for a new game. redSide is taken from me.red, so readGameSettings
   * must have run first. Red starts by choosing a piece; black waits for the opponent (gameState
   * 20).
   */
  public void startGame()
  {
    this.cursorPos[0] = -1;
    this.cursorPos[1] = -1;
    this.targetPos[0] = -1;
    this.targetPos[1] = -1;
    this.fromPos[0] = -1;
    this.fromPos[1] = -1;
    this.toPos[0] = -1;
    this.toPos[1] = -1;
    this.myKingPos[0] = 4;
    this.myKingPos[1] = 0;
    this.enemyKingPos[0] = 4;
    this.enemyKingPos[1] = 9;

    this.menuCanvas.reset();
    this.menuCanvas.setState(2);

    this.screenState = 16;
    redSide = true;
    this.stepRepaintInterval = 0;
    this.animFrame = 0;
    this.pieceHeight = 0;
    this.pieceWidth = 0;
    this.flagWidth = 0;
    this.flagHeight = 0;
    this.gameState = -1;
    this.checkFlag = 0;
    this.popupShowing = false;
    this.popupYes = false;
    this.countdown = 0;
    this.resumeState = 10;
    this.resultSide = 0;
    this.drawChances = 0;
    this.animator = new Animator();
    this.menuCanvas.addCommand(selectCommand);
    this.menuCanvas.addCommand(optionsMenuCommand);
    try {
      this.chessImage = Image.createImage("/chess.png");
      this.tableImage = Image.createImage("/table.png");
      this.flagImage = Image.createImage("/flag.png");
      this.jjImage = Image.createImage("/jj.png");
    } catch (IOException ex) {
    }
    // The piece sheet has 7 columns (piece codes) by 2 rows (sides), and the flag sheet has 4
    // frames.
    this.pieceWidth = (this.chessImage.getWidth() / 7);
    this.pieceHeight = (this.chessImage.getHeight() / 2);
    this.flagWidth = (this.flagImage.getWidth() / 4);
    this.flagHeight = this.flagImage.getHeight();

    int[][] initial = new int[][] { { 0, 1, 2, 3, 4, 3, 2, 1, 0 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 8, 5, 8, 8, 8, 8, 8, 5, 8 }, { 6, 8, 6, 8, 6, 8, 6, 8, 6 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 16, 8, 16, 8, 16, 8, 16, 8, 16 }, { 8, 15, 8, 8, 8, 8, 8, 15, 8 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 10, 11, 12, 13, 14, 13, 12, 11, 10 } };
    // board is final, so fresh row arrays are copied into it instead of replacing the field.
    System.arraycopy(initial, 0, this.board, 0, initial.length);

    redSide = this.me.red;
    // With stepTime 180 and chessTime 30, stepRepaintInterval is 36 and totalRepaintInterval 120, the two
    // repaint intervals in seconds. stepRepaintInterval must not be 0, so stepTime must be at least 5 s.
    this.stepRepaintInterval = (stepTime / timeDivisors[1]);
    // Total time in seconds. With 30 minutes both total clocks start at 1800.
    this.myClock[0] = (chessTime * 60);
    this.myClock[1] = stepTime;
    this.opponentClock[0] = (chessTime * 60);
    // The opponent's step clock starts 5 s higher, as on every later hand-over.
    this.opponentClock[1] = (stepTime + 5);
    this.totalRepaintInterval = (chessTime * 60 / timeDivisors[0]);
    this.countdown = 0;
    this.drawChances = 3;
    // Phase 3 handles moves, verdicts, end requests and game over.
    startConnection(3);
    this.opponent.status = 9;

    // Black waits for red's first move; red picks a piece at once.
    if (!redSide) {
      this.gameState = 20;
    } else {
      this.gameState = 10;
      // Puts the cursor on an own piece before the first paint.
      selectDefaultSquare();
    }

    this.animator.setDelays(1000, 1000);
    this.animator.resume();
    this.gameHidden = false;
    this.display.setCurrent(this.menuCanvas);
    this.menuCanvas.repaint();
  }

  // drives clocks, chat bubble timeouts and move animations during a game
  private final class Animator implements Runnable {
    /**
     * Starts paused; the first resume starts the thread.
     */
    private boolean stopped = false;
    private boolean paused = true;

    private boolean started = false;
    /**
     * Set by resume. It makes run() throw away a tick whose wait was interrupted by a resume.
     */
    private boolean resumed = false;

    private Object lock = new Object();
    private long activeWait = 0L;
    private long idleWait = 0L;

    /**
     * Starts the thread on the first call, then wakes it. A wake during the active wait restarts
     * that wait.
     */
    public final void resume()
    {
      if (!this.started) {
        new Thread(this).start();
      }
      this.paused = false;
      this.resumed = true;
      synchronized (this.lock) {
        this.lock.notifyAll();
      }
    }

    public final void pause() {
      // Takes effect at the next check in run(); a tick already under way finishes.
      this.paused = true;
    }

    /**
     * activeMs is waited before every tick. idleMs matters only as non-zero: with 0 the Animator pauses
     * after the next tick, so (3000, 0) is a one-shot delay and (1000, 1000) a tick every second.
     */
    public final void setDelays(int activeMs, int idleMs) {
      this.activeWait = activeMs;
      this.idleWait = idleMs;
    }

    public final void stop() {
      // The thread sees the flag after the wake and leaves its loop.
      this.stopped = true;
      synchronized (this.lock) {
        try {
          this.lock.notifyAll();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Each pass waits while paused, waits activeWait, then performs one tick for the current
     * gameState. It pauses afterwards when idleWait is 0.
     */
    public final void run() {
      this.started = true;
      while (!this.stopped) {
        while (this.paused) {
          synchronized (this.lock) {
            try {
              this.lock.wait();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        if (this.stopped) break;
        this.resumed = false;
        if (this.activeWait != 0L) {
          synchronized (this.lock) {
            try {
              this.lock.wait(this.activeWait);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        // A pause during the wait skips this tick, and a resume during it starts the wait again.
        if ((this.paused) || (this.resumed)) {
          // The skipped tick is retried after a fresh wait.
          continue;
        }
        boolean repainted = false;

        // Own turn: both own clocks count down while the step clock is above 0.
        if ((MainChess.this.gameState == 10) || (MainChess.this.gameState == 11)) {
          if (MainChess.this.myClock[1] > 0) {
            MainChess.this.myClock[0] -= 1;
            MainChess.this.myClock[1] -= 1;
          }
          // The own bubble disappears on the fourth tick after it was shown.
          if (MainChess.this.me.remark != null) {
            MainChess.this.bubbleTimers[0] += 1;
            if (MainChess.this.bubbleTimers[0] > 3) {
              MainChess.this.me.remark = null;
              MainChess.this.bubbleTimers[0] = 0;
              MainChess.this.menuCanvas.repaint();
              repainted = true;
            }
          }
          // Repaint and the out-of-time check happen when the step clock hits a multiple of
          // stepRepaintInterval, e.g. every 36 s with a 180 s step. sendTimeout reports it once the total clock
          // is used up.
          if (MainChess.this.myClock[1] % MainChess.this.stepRepaintInterval == 0) {
            // Checked on each step interval: a total clock at 0 reports the timeout.
            if (MainChess.this.myClock[0] <= 0) {
              MainChess.this.sendTimeout();
            }
            if (!repainted)
              MainChess.this.menuCanvas.repaint();
          }
          else if ((MainChess.this.myClock[0] + 1) % MainChess.this.totalRepaintInterval == 0) {
            // A repaint when the total clock reaches a multiple of totalRepaintInterval, for
            // example every 120 s with 30 minutes.
            if ((!repainted) && (MainChess.this.myClock[0] > 0)) {
              MainChess.this.menuCanvas.repaint();
            }
          }

        }
        else if (MainChess.this.gameState == 20) {
          // Opponent's turn: only the step clock counts here; the total comes from each move's
          // sparetime.
          if (MainChess.this.opponentClock[1] > 0) {
            MainChess.this.opponentClock[1] -= 1;
          }
          if (MainChess.this.opponent.remark != null) {
            MainChess.this.bubbleTimers[1] += 1;
            if (MainChess.this.bubbleTimers[1] > 3) {
              MainChess.this.opponent.remark = null;
              MainChess.this.bubbleTimers[1] = 0;
              MainChess.this.menuCanvas.repaint();
              repainted = true;
            }
          }
          // The check marker is cleared after 3 ticks, when the clock drops from stepTime + 5
          // below stepTime + 3.
          if ((MainChess.this.checkFlag > 1) && 
            (MainChess.this.opponentClock[1] < MainChess.stepTime + 3)) {
            MainChess.this.checkFlag = 0;
            if (!repainted)
              MainChess.this.menuCanvas.repaint();
            repainted = true;
          }
          // Repaints so the opponent's step bar shrinks.
          if ((MainChess.this.opponentClock[1] + 1) % MainChess.this.stepRepaintInterval == 0)
          {
            if (!repainted) MainChess.this.menuCanvas.repaint(); 
          }
        }
        else if (MainChess.this.gameState == 200) {
          // Counts the offer popup down and answers with the highlighted button at 0.
          if (MainChess.this.countdown > 0)
            MainChess.this.countdown -= 1;
          else
            MainChess.this.sendGameEnd();
          MainChess.this.menuCanvas.repaint();
        } else if ((MainChess.this.gameState == 21) || (MainChess.this.gameState == 13)) {
          MainChess.this.animFrame += 1;
          MainChess.this.menuCanvas.repaint();
        }
        else if (MainChess.this.resultSide != 0) {
          // Game over: the board is released and the score board shown, all on this thread.
          MainChess.this.clearScreen();
          MainChess.this.showScoreBoard();
          MainChess.this.resultSide = 0;
        }

        // With idleWait non-zero the Animator keeps ticking; the extra idle wait applies only when
        // activeWait is 0.
        if (this.idleWait != 0L) {
          if ((this.activeWait == 0L) && (!this.paused)) {
            synchronized (this.lock) {
              try {
                this.lock.wait(this.idleWait);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
        else pause();
      }
      this.started = false;
    }
  }

  /**
   * Draws the board layers in order: table, pieces, total clocks, step bar, selection, last move,
   * popup, bubbles.
   */
  public void paintGame(Graphics g)
  {
    if (this.gameHidden) return;

    g.drawImage(this.tableImage, 0, 0, 0);
    drawBoard(g);
    drawTimers(g);
    drawTimerBar(g);
    drawSelection(g);
    drawMoveAnim(g);
    if (this.popupShowing) drawPopup(g);
    drawBubbles(g);
  }

  /**
   * Moves the cursor and picks pieces and targets, drives the popup buttons, and serves the game
   * menu. A hidden game ignores keys.
   */
  public void handleGameKey(int keyCode) {
    if (this.gameHidden) return;

    int action = this.menuCanvas.getGameAction(keyCode);
    if (this.menuCanvas.actionMode) {
      switch (action) {
      case Canvas.UP:
        moveMenuCursorUp();
        this.menuCanvas.repaint(); break;
      case Canvas.DOWN:
        moveMenuCursorDown();
        this.menuCanvas.repaint(); break;
      case Canvas.FIRE:
        handleMenuOption(currentMenuItem());
      }

      return;
    }if (this.popupShowing)
    {
      // Only the confirm and offer popups take keys; the other popups just wait.
      if ((this.gameState != 100) && (this.gameState != 101) && (this.gameState != 200))
      {
        return;
      }if ((action == Canvas.LEFT) || (action == Canvas.RIGHT)) {
        // Left and right switch the highlighted button.
        this.popupYes = (!this.popupYes);
        this.menuCanvas.repaint();
      } else {
        if (action == Canvas.FIRE) {
          if ((this.gameState == 100) || (this.gameState == 101))
          {
            if (this.popupYes) {
              sendGameEnd();
            } else {
              this.gameState = this.resumeState;
              this.popupShowing = false;
            }
          }
          else if (this.gameState == 200)
            sendGameEnd();
          this.menuCanvas.repaint();
        }
        return;
      }
    } else if (this.gameState == 10)
    {
      // Any key in state 10 clears both chat bubbles.
      this.me.remark = null;

      this.opponent.remark = null;
      switch (action) {
      case Canvas.UP:
        // Row 0 is drawn at the bottom, so up raises the row. Rows wrap from 9 to 0 and columns
        // from 8 to 0.
        this.cursorPos[1] = (this.cursorPos[1] < 9 ? this.cursorPos[1] + 1 : 0);

        break;
      case Canvas.DOWN:
        this.cursorPos[1] = (this.cursorPos[1] > 0 ? this.cursorPos[1] - 1 : 9);

        break;
      case Canvas.LEFT:
        this.cursorPos[0] = (this.cursorPos[0] > 0 ? this.cursorPos[0] - 1 : 8);

        break;
      case Canvas.RIGHT:
        this.cursorPos[0] = (this.cursorPos[0] < 8 ? this.cursorPos[0] + 1 : 0);

        break;
      case Canvas.FIRE:
        if (this.board[this.cursorPos[1]][this.cursorPos[0]] < 8) {
          this.targetPos[0] = this.cursorPos[0];
          this.targetPos[1] = this.cursorPos[1];
          this.gameState = 11;
          this.menuCanvas.removeCommand(optionsMenuCommand);
          this.menuCanvas.removeCommand(selectCommand);
          this.menuCanvas.addCommand(okCommand);
          this.menuCanvas.addCommand(this.cancelCommand);
        }
        break;
      }
      this.menuCanvas.repaint();
    }
    else if (this.gameState == 11)
    {
      // In state 11 the keys move the target instead of the cursor.
      this.me.remark = null;

      this.opponent.remark = null;
      switch (action) {
      case Canvas.UP:
        this.targetPos[1] = (this.targetPos[1] < 9 ? this.targetPos[1] + 1 : 0);

        break;
      case Canvas.DOWN:
        this.targetPos[1] = (this.targetPos[1] > 0 ? this.targetPos[1] - 1 : 9);

        break;
      case Canvas.LEFT:
        this.targetPos[0] = (this.targetPos[0] > 0 ? this.targetPos[0] - 1 : 8);

        break;
      case Canvas.RIGHT:
        this.targetPos[0] = (this.targetPos[0] < 8 ? this.targetPos[0] + 1 : 0);

        break;
      // Fire sends a legal move; otherwise a target holding an own piece becomes the new picked
      // piece.
      case Canvas.FIRE:
        if (isLegalMove(this.board[this.cursorPos[1]][this.cursorPos[0]], this.cursorPos[0], this.cursorPos[1], this.targetPos[0], this.targetPos[1]))
        {
          sendMove();
        }
        else if (this.board[(this.targetPos[1])][this.targetPos[0]] < 8) {
          this.cursorPos[0] = this.targetPos[0];
          this.cursorPos[1] = this.targetPos[1];
        }
        break;
      }
      this.menuCanvas.repaint();
    }
  }

  /**
   * Sends the picked move in red's coordinates, applies it to the local board right away and waits
   * in state 12 for the server verdict.
   */
  private void sendMove()
  {
    if (this.animator != null) this.animator.pause();
    int piece = this.board[(this.cursorPos[1])][this.cursorPos[0]];
    MapMessage msg = new MapMessage(ProtocolFields.CHES_MOVE_FIELDS);
    msg.setValue("userid", this.me.playerId);
    // When playing black, the own king code 4 is sent as pieceCodes[11].
    msg.setValue("chessman", redSide ? this.pieceCodes[piece] : this.pieceCodes[(piece + 7)]);
    msg.setIntValue("fromx", redSide ? this.cursorPos[0] : 8 - this.cursorPos[0]);
    msg.setIntValue("fromy", redSide ? this.cursorPos[1] : 9 - this.cursorPos[1]);
    msg.setIntValue("tox", redSide ? this.targetPos[0] : 8 - this.targetPos[0]);
    msg.setIntValue("toy", redSide ? this.targetPos[1] : 9 - this.targetPos[1]);
    msg.setIntValue("isjiangjun", 0);
    // Total time left in whole minutes, rounded: 125 s gives 2 and 150 s gives 3.
    msg.setIntValue("sparetime", this.myClock[0] / 60 + (this.myClock[0] % 60 < 30 ? 0 : 1));

    this.connection.send(msg);

    this.gameState = 12;
    playSound();
    this.board[(this.cursorPos[1])][this.cursorPos[0]] = 8;
    this.board[(this.targetPos[1])][this.targetPos[0]] = piece;
    // Keeps the own king square current for isLegalMove.
    if (piece == 4) {
      this.myKingPos[0] = this.targetPos[0];
      this.myKingPos[1] = this.targetPos[1];
    }
    this.cursorPos[0] = this.targetPos[0];
    this.cursorPos[1] = this.targetPos[1];
    this.menuCanvas.removeCommand(okCommand);
    this.menuCanvas.removeCommand(this.cancelCommand);
    this.menuCanvas.addCommand(selectCommand);
    this.menuCanvas.addCommand(optionsMenuCommand);
  }

  /**
   * Sends an end-game request or answer. State 200 answers the opponent's offer (state 1 accept, 2
   * refuse). States 100 and 101 send this user's own request, with endtype 1 for 101.
   */
  private void sendGameEnd() {
    // The Animator pauses unless an offer is refused, so the opponent's clock keeps running after
    // a refusal.
    if ((this.animator != null) && (
      (this.gameState != 200) || (this.popupYes)))
    {
      this.animator.pause();
    }
    MapMessage msg = new MapMessage(ProtocolFields.CHES_ENDGAM_FIELDS);
    if (this.gameState == 200)
      msg.setValue("requestplayer", this.opponent.playerId);
    else {
      msg.setValue("requestplayer", this.me.playerId);
    }

    msg.setIntValue("endtype", this.gameState == 101 ? 1 : 0);

    msg.setIntValue("state", this.gameState == 200 ? this.popupYes ? 1 : 2 : 0);

    this.connection.send(msg);

    // A confirmed 101 ends the game with the opponent recorded as winner.
    if ((this.gameState == 101) && (this.popupYes)) {
      this.resultSide = 2;
    }
    // Accepting an offer shows the draw result; refusing returns to the opponent's turn with the
    // popup closed.
    if (this.gameState == 200)
      this.gameState = (this.popupYes ? 51 : 20);
    else {
      this.gameState = 102;
    }
    if (this.gameState == 20) this.popupShowing = false;
    this.popupYes = false;
  }

  /**
   * Reports this user's own timeout with endtype 2, state 3, and waits in state 12 for the reply.
   */
  private void sendTimeout()
  {
    if (this.animator != null) this.animator.pause();
    MapMessage msg = new MapMessage(ProtocolFields.CHES_ENDGAM_FIELDS);

    msg.setValue("requestplayer", this.me.playerId);
    msg.setIntValue("endtype", 2);
    msg.setIntValue("state", 3);
    this.connection.send(msg);
    this.gameState = 12;
    this.menuCanvas.actionMode = false;
  }

  /**
   * Shows msg in the sender's bubble and restarts that bubble's timer. Other senders are ignored.
   */
  public void showChatBubble(String senderId, String msg)
  {
    if (senderId.equals(this.me.playerId)) {
      this.me.remark = msg;
      this.bubbleTimers[0] = 0;
    }
    else if (senderId.equals(this.opponent.playerId)) {
      this.opponent.remark = msg;
      this.bubbleTimers[1] = 0;
    }
  }

  private void showGameMenu()
  {
    // The anchor works out to the widest label's width + 4, so drawMenu's left edge lands at x 0
    // when that label is the widest.
    initMenu(128 - (128 - this.menuFont.stringWidth("\u56de\u4e3b\u83dc\u5355")) + 4, 115);
    addMenuItem("\u8fd4     \u56de");
    // The draw offer and concession items appear only on the own turn, and the offer only while
    // chances remain.
    if ((this.gameState == 10) || (this.gameState == 11)) {
      if (this.drawChances > 0) {
        addMenuItem("\u6c42     \u548c");
      }
      addMenuItem("\u8ba4     \u8f93");
    }
    addMenuItem("\u804a     \u5929");
    addMenuItem("\u73a9\u5bb6\u4fe1\u606f");
    addMenuItem("\u56de\u4e3b\u83dc\u5355");
  }

  /**
   * Checks a move of an own piece (codes 0..6) against the local board, indexed board[y][x], where
   * rows 0..4 are the own half.
   */
  private boolean isLegalMove(int piece, int fromX, int fromY, int toX, int toY)
  {
    // Also rejects any capture of an own piece before the piece rules are checked.
    if ((piece > 8) && (this.board[toY][toX] > 8)) {
      return false;
    }
    if ((piece < 8) && (this.board[toY][toX] < 8)) {
      return false;
    }
    // Not moving the king, with the kings on one file and the piece below the enemy king: the
    // pieces between the kings are counted.
    if ((piece != 4) && (this.myKingPos[0] == this.enemyKingPos[0]) && (fromY < this.enemyKingPos[1])) {
      // kings on one file: the only piece between them may not leave it
      int between = 0;
      // The count stops once a second blocker is found.
      for (int y = this.myKingPos[1] + 1; y < this.enemyKingPos[1]; y++) {
        if (this.board[y][this.myKingPos[0]] != 8) {
          between++;
        }
        if (between > 1) {
          break;
        }
      }
      // The lone blocker may move along the file but not off it.
      if ((between == 1) && (fromX == this.myKingPos[0]) && (toX != this.myKingPos[0])) {
        return false;
      }
    } else if (piece == 4) {
      // own king may not face the enemy king
      for (int y = toY + 1; (y < 10) && ((this.board[y][toX] == 8) || (this.board[y][toX] == 14)); y++) {
        // 14 is the enemy king, so an empty run up the target file that ends at it rejects the
        // king move.
        if (this.board[y][toX] == 14) {
          return false;
        }
      }
    }
    // A piece type that passes its checks breaks out of the switch and returns true at the end.
    switch (piece) {
    // Code 0 moves straight along a row or column over empty squares.
    case 0:
      if ((toX == fromX) && (toY != fromY)) {
        if (toY > fromY) {
          for (int k = 1; k < toY - fromY; k++) {
            if (this.board[fromY + k][fromX] != 8) return false;
          }
        } else {
          for (int k = 1; k < fromY - toY; k++) {
            if (this.board[toY + k][fromX] != 8) return false;
          }
        }
        return true;
      }
      if ((toX != fromX) && (toY == fromY)) {
        if (toX > fromX) {
          for (int k = 1; k < toX - fromX; k++) {
            if (this.board[fromY][fromX + k] != 8) return false;
          }
        } else {
          for (int k = 1; k < fromX - toX; k++) {
            if (this.board[fromY][toX + k] != 8) return false;
          }
        }
        return true;
      }
      return false;
    // Code 1 jumps one by two and needs the square next to it in the long direction empty: (1,0)
    // to (2,2) needs (1,1) empty.
    case 1:
      if ((toX - fromX == 1) && (fromY - toY == 2) && (this.board[fromY - 1][fromX] == 8)) return true;
      if ((toX - fromX == 2) && (fromY - toY == 1) && (this.board[fromY][fromX + 1] == 8)) return true;
      if ((toX - fromX == 2) && (toY - fromY == 1) && (this.board[fromY][fromX + 1] == 8)) return true;
      if ((toX - fromX == 1) && (toY - fromY == 2) && (this.board[fromY + 1][fromX] == 8)) return true;
      if ((fromX - toX == 1) && (toY - fromY == 2) && (this.board[fromY + 1][fromX] == 8)) return true;
      if ((fromX - toX == 2) && (toY - fromY == 1) && (this.board[fromY][fromX - 1] == 8)) return true;
      if ((fromX - toX == 2) && (fromY - toY == 1) && (this.board[fromY][fromX - 1] == 8)) return true;
      if ((fromX - toX == 1) && (fromY - toY == 2) && (this.board[fromY - 1][fromX] == 8)) return true;
      return false;
    // Code 2 moves two diagonally, stays on rows 0..4 and needs the middle square empty.
    case 2:
      if ((Math.abs(toX - fromX) == 2) && (Math.abs(toY - fromY) == 2) && (toY <= 4)) {
        if ((toY > fromY) && (toX > fromX) && (this.board[fromY + 1][fromX + 1] != 8)) return false;
        if ((toY > fromY) && (toX < fromX) && (this.board[fromY + 1][fromX - 1] != 8)) return false;
        if ((toY < fromY) && (toX > fromX) && (this.board[fromY - 1][fromX + 1] != 8)) return false;
        if ((toY < fromY) && (toX < fromX) && (this.board[fromY - 1][fromX - 1] != 8)) return false;
        break;
      }
      return false;
    // Code 3 moves one diagonally inside columns 3..5 and rows 0..2.
    case 3:
      if ((Math.abs(toX - fromX) == 1) && (Math.abs(toY - fromY) == 1) && (toX >= 3) && (toX < 6) && (toY <= 2)) {
        break;
      }
      return false;
    // Code 4 moves one orthogonally inside the same 3x3 area.
    case 4:
      if ((((Math.abs(toX - fromX) == 1) && (toY == fromY)) || ((Math.abs(toY - fromY) == 1) && (toX == fromX))) && (toX >= 3) && (toX < 6) && (toY <= 2)) {
        break;
      }
      return false;
    // Code 5 moves like code 0 onto an empty square, or captures by jumping over exactly one
    // piece.
    case 5:
      if ((toX == fromX) && (toY != fromY)) {
        int between = 0;
        if (toY > fromY) {
          for (int k = 1; k < toY - fromY; k++) {
            if (this.board[fromY + k][fromX] != 8) between++;
          }
        } else {
          for (int k = 1; k < fromY - toY; k++) {
            if (this.board[toY + k][fromX] != 8) between++;
          }
        }
        if ((between != 1) && (between > 0)) return false;
        if ((between == 0) && (this.board[toY][toX] != 8)) return false;
        if ((between == 1) && (this.board[toY][toX] == 8)) return false;
        return true;
      }
      if ((toX != fromX) && (toY == fromY)) {
        int between = 0;
        if (toX > fromX) {
          for (int k = 1; k < toX - fromX; k++) {
            if (this.board[fromY][fromX + k] != 8) between++;
          }
        } else {
          for (int k = 1; k < fromX - toX; k++) {
            if (this.board[fromY][toX + k] != 8) between++;
          }
        }
        if (between > 1) return false;
        if ((between == 0) && (this.board[toY][toX] != 8)) return false;
        if ((between == 1) && (this.board[toY][toX] == 8)) return false;
        return true;
      }
      return false;
    // Code 6 moves forward only on rows up to 4. Beyond row 4 it may also step sideways.
    case 6:
      if ((toY - fromY == 1) && (toX == fromX) && (toY <= 4)) return true;
      if ((toX - fromX == 1) && (toY == fromY) && (toY > 4)) return true;
      if ((fromX - toX == 1) && (toY == fromY) && (toY > 4)) return true;
      if ((toX == fromX) && (toY - fromY == 1) && (toY > 4)) return true;
      return false;
    }
    return true;
  }

  private void drawBoard(Graphics g) {
    for (int y = 0; y < 10; y++) {
      for (int x = 0; x < 9; x++) {
        int piece = this.board[y][x];
        if (piece != 8) {
          // Square (x, y) is centred at (13 + 12x, 112 - 12y); for example (2, 0) is at (37, 112).
          int pix = 13 + x * 12 - this.pieceWidth / 2;
          int piy = 112 - y * 12 - this.pieceHeight / 2;
          g.setClip(pix, piy, this.pieceWidth, this.pieceHeight);
          // The clip shows one sprite cell. The column is the piece code, and the row depends on
          // the side, so own pieces use row 0 when playing red.
          if (piece < 8)
            g.drawImage(this.chessImage, pix - piece * this.pieceWidth, piy - (redSide ? 0 : this.pieceHeight), 0);
          else {
            // Opponent codes start at 10, so subtracting 10 gives the sprite column.
            g.drawImage(this.chessImage, pix - (piece - 10) * this.pieceWidth, piy - (redSide ? this.pieceHeight : 0), 0);
          }
        }
      }
    }
    g.setClip(0, 0, 128, 128);
  }

  private void selectDefaultSquare() {
    // Without a cursor, or with it on an opponent piece, it picks the own piece on the highest
    // row, leftmost first.
    if ((this.cursorPos[0] == -1) || (this.board[(this.cursorPos[1])][this.cursorPos[0]] > 8)) {
      for (int i = 9; i >= 0; i--) {
        for (int j = 0; j < 9; j++) {
          if (this.board[i][j] < 8) {
            this.cursorPos[0] = j;
            this.cursorPos[1] = i;
            return;
          }
        }
      }
    }
  }

  private void drawSelection(Graphics g)
  {
    // Outside own selection it marks the last cursor square with flag frame 1 during the
    // opponent's turn.
    if ((this.gameState != 10) && (this.gameState != 11)) {
      if (((this.gameState == 20) || (this.gameState == 21) || (this.gameState == 22)) && (this.cursorPos[0] != -1)) {
        int fx = 13 + this.cursorPos[0] * 12 - this.flagWidth / 2;
        int fy = 112 - this.cursorPos[1] * 12 - this.flagHeight / 2;
        g.setClip(fx, fy, this.flagWidth, this.flagHeight);
        g.drawImage(this.flagImage, fx - this.flagWidth, fy, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      // Frame 0 marks the cursor on an own piece and frame 1 on any other square.
      int fx = 13 + this.cursorPos[0] * 12 - this.flagWidth / 2;
      int fy = 112 - this.cursorPos[1] * 12 - this.flagHeight / 2;
      if (this.board[(this.cursorPos[1])][this.cursorPos[0]] < 8) {
        g.setClip(fx, fy, this.flagWidth, this.flagHeight);
        g.drawImage(this.flagImage, fx, fy, Graphics.TOP | Graphics.LEFT);
      }
      else {
        g.setClip(fx, fy, this.flagWidth, this.flagHeight);
        g.drawImage(this.flagImage, fx - this.flagWidth, fy, Graphics.TOP | Graphics.LEFT);
      }
      if (this.gameState != 10) {
        int fx2 = 13 + this.targetPos[0] * 12 - this.flagWidth / 2;
        int fy2 = 112 - this.targetPos[1] * 12 - this.flagHeight / 2;
        // In state 11, frame 2 marks a legal target and frame 3 an illegal one.
        if (isLegalMove(this.board[this.cursorPos[1]][this.cursorPos[0]], this.cursorPos[0], this.cursorPos[1], this.targetPos[0], this.targetPos[1]))
        {
          g.setClip(fx2, fy2, this.flagWidth, this.flagHeight);
          g.drawImage(this.flagImage, fx2 - 2 * this.flagWidth, fy2, Graphics.TOP | Graphics.LEFT);
        } else {
          g.setClip(fx2, fy2, this.flagWidth, this.flagHeight);
          g.drawImage(this.flagImage, fx2 - 3 * this.flagWidth, fy2, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    g.setClip(0, 0, 128, 128);
  }

  private void drawMoveAnim(Graphics g)
  {
    // Nothing is drawn until an opponent move has set valid squares.
    if ((this.fromPos[0] < 0) || (this.fromPos[0] > 8) || (this.toPos[0] < 0) || (this.toPos[0] > 8))
    {
      return;
    }
    // Outside the animation only the last move's start square is marked.
    if ((this.gameState == 10) || (this.gameState == 11) || (this.gameState == 12) || (this.gameState == 22) || (this.gameState == 20))
    {
      if (this.fromPos[0] != -1) {
        int fx = 13 + this.fromPos[0] * 12 - this.flagWidth / 2;
        int fy = 112 - this.fromPos[1] * 12 - this.flagHeight / 2;
        g.setClip(fx, fy, this.flagWidth, this.flagHeight);
        g.drawImage(this.flagImage, fx - this.flagWidth, fy, Graphics.TOP | Graphics.LEFT);
      }

    }
    else if (this.gameState == 21) {
      // In state 21 the start square gets frame 0 and the target blinks every other frame.
      int fx = 13 + this.fromPos[0] * 12 - this.flagWidth / 2;
      int fy = 112 - this.fromPos[1] * 12 - this.flagHeight / 2;
      g.setClip(fx, fy, this.flagWidth, this.flagHeight);
      g.drawImage(this.flagImage, fx, fy, Graphics.TOP | Graphics.LEFT);
      // At frame 8 the move is applied to the board during paint and the turn passes to this user.
      if (this.animFrame >= 8) {
        // animation finished: apply the opponent's move and hand the turn over
        if (this.animator != null) this.animator.pause();
        this.animFrame = 0;
        this.checkFlag = 0;
        int piece = this.board[(this.fromPos[1])][this.fromPos[0]];
        this.board[(this.fromPos[1])][this.fromPos[0]] = 8;
        this.board[(this.toPos[1])][this.toPos[0]] = piece;
        this.fromPos[0] = this.toPos[0];
        this.fromPos[1] = this.toPos[1];
        playSound();
        this.gameState = 10;
        selectDefaultSquare();
        // Starting one above stepTime puts the first tick on stepTime, a multiple of
        // stepRepaintInterval, so the bar repaints at once. Less total time left caps it.
        this.myClock[1] = (this.myClock[0] > stepTime ? stepTime + 1 : this.myClock[0]);

        this.animator.setDelays(1000, 1000);
        this.animator.resume();
        g.setClip(0, 0, 128, 128);
        this.menuCanvas.repaint();
        return;
      }
      if (this.animFrame % 2 == 0) {
        int fx2 = 13 + this.toPos[0] * 12 - this.flagWidth / 2;
        int fy2 = 112 - this.toPos[1] * 12 - this.flagHeight / 2;
        g.setClip(fx2, fy2, this.flagWidth, this.flagHeight);
        g.drawImage(this.flagImage, fx2 - 2 * this.flagWidth, fy2, Graphics.TOP | Graphics.LEFT);
      }
      // The check marker over the own king appears from frame 3 on.
      if ((this.checkFlag == 1) && (this.animFrame > 2)) {
        int jx = 13 + this.myKingPos[0] * 12 - this.jjImage.getWidth() / 2;
        int jy = 112 - this.myKingPos[1] * 12 - this.jjImage.getHeight();
        g.setClip(jx, jy, this.jjImage.getWidth(), this.jjImage.getHeight());
        g.drawImage(this.jjImage, jx, jy, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 128, 128);
  }

  private void drawTimers(Graphics g)
  {
    g.setColor(255, 255, 255);
    // Fills the part used, in whole minutes rounded up. With 30 minutes and 1700 s left, 2 minutes
    // are used, giving 2 * 34 / 30 = 2 pixels.
    g.fillRect(opponentTimerBar[0], opponentTimerBar[1], opponentTimerBar[2], (chessTime - this.opponentClock[0] / 60 - (this.opponentClock[0] % 60 > 0 ? 1 : 0)) * opponentTimerBar[3] / chessTime);

    g.fillRect(myTimerBar[0], myTimerBar[1], myTimerBar[2], (chessTime - this.myClock[0] / 60 - (this.myClock[0] % 60 > 0 ? 1 : 0)) * myTimerBar[3] / chessTime);
  }

  private void drawTimerBar(Graphics g)
  {
    // No step bar before the game, while a move is sent or animating, or during the result popups.
    if ((this.gameState < 10) || (this.gameState == 12) || (this.gameState == 13) || (this.gameState == 21) || (this.gameState == 22) || ((this.gameState > 30) && (this.gameState < 100)))
    {
      return;
    }if ((this.gameState == 10) || (this.gameState == 11) || (this.gameState == 102) || (this.gameState == 100) || (this.gameState == 101) || (this.gameState == 201))
    {
      // On the own turn and its popups the bar shows the own step clock: 90 s of 180 fills 5 of 11
      // pixels.
      if (this.myClock[1] < 1) this.myClock[1] = 0;
      g.setColor(0, 0, 0);
      g.fillRect(this.stepTimerBar[0], this.stepTimerBar[1], this.myClock[1] * this.stepTimerBar[2] / stepTime, this.stepTimerBar[3]);
    }
    else
    {
      if ((this.gameState == 20) || (this.gameState == 200)) {
        // An empty opponent step bar pauses the Animator.
        if (this.opponentClock[1] < 1) this.animator.pause();
        g.setColor(0, 0, 0);
        g.fillRect(this.stepTimerBar[0], this.stepTimerBar[1], this.opponentClock[1] * this.stepTimerBar[2] / stepTime, this.stepTimerBar[3]);

        // Own move result 1 shows the jj image at the top above the enemy king's column.
        if (this.checkFlag > 1) {
          int jx = 13 + this.enemyKingPos[0] * 12 - this.jjImage.getWidth() / 2;
          g.setClip(jx, 0, this.jjImage.getWidth(), this.jjImage.getHeight());
          g.drawImage(this.jjImage, jx, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    g.setClip(0, 0, 128, 128);
  }

  private void drawPopup(Graphics g)
  {
    g.setColor(172, 145, 119);
    g.fillRect(this.dialogBounds[0], this.dialogBounds[1], this.dialogBounds[2], this.dialogBounds[3]);

    String msg = null;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    Font f = g.getFont();
    int h = f.getHeight() + 1;
    // With the 88x48 popup, text starts at y 50 and x 30, and the two buttons sit in the left and
    // right halves of the screen.
    int y0 = (128 - this.dialogBounds[3]) / 2 + 10;
    int x0 = (128 - this.dialogBounds[2]) / 2 + 10;
    int y = y0 + (this.dialogBounds[3] - 20) / 4;
    int y2 = 64 + (this.dialogBounds[3] / 2 - h - 10) / 2;
    int x = x0 + (this.dialogBounds[2] / 2 - 10 - f.stringWidth("\u786e\u5b9a")) / 2;

    int x2 = 64 + (this.dialogBounds[2] / 2 - 10 - f.stringWidth("\u8fd4\u56de")) / 2;

    int okW = f.stringWidth("\u786e\u5b9a");
    if ((this.gameState == 100) || (this.gameState == 101)) {
      g.setColor(12560270);
      g.fillRect(x, y2 - 1, okW, h);
      g.fillRect(x2, y2 - 1, okW, h);
      g.setColor(4071425);
      msg = this.gameState == 100 ? "\u5411\u5bf9\u65b9\u6c42\u548c?" : "\u5411\u5bf9\u65b9\u8ba4\u8f93?";
      g.drawString(msg, (128 - f.stringWidth("\u5411\u5bf9\u65b9\u6c42\u548c?")) / 2, y0, Graphics.TOP | Graphics.LEFT);

      g.drawString("\u786e\u5b9a", x, y2, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u53d6\u6d88", x2, y2, Graphics.TOP | Graphics.LEFT);
      g.setColor(16711680);
      // A red frame marks the highlighted button.
      g.drawRect(this.popupYes ? x : x2, y2 - 1, okW, h);
    }
    else if (this.gameState == 102) {
      // Shown after an own request was sent, until the reply.
      g.setColor(4071425);
      g.drawString("\u53d1\u9001\u6210\u529f", (128 - f.stringWidth("\u53d1\u9001\u6210\u529f")) / 2, y0, Graphics.TOP | Graphics.LEFT);

      g.drawString("\u8bf7\u7a0d\u5019...", (128 - f.stringWidth("\u8bf7\u7a0d\u5019...")) / 2, y0 + h + 4, Graphics.TOP | Graphics.LEFT);
    }
    else if (this.gameState == 200) {
      g.setColor(12560270);
      g.fillRect(x, y2 - 1, okW, h);
      g.fillRect(x2, y2 - 1, okW, h);
      g.setColor(4071425);
      g.drawString("\u5bf9\u65b9\u5411\u4f60\u6c42\u548c", (128 - f.stringWidth("\u5bf9\u65b9\u5411\u4f60\u6c42\u548c")) / 2, y0, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u540c\u610f", x, y2, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u62d2\u7edd", x2, y2, Graphics.TOP | Graphics.LEFT);
      g.setColor(16711680);
      g.drawRect(this.popupYes ? x : x2, y2 - 1, okW, h);
      // The countdown is centred in the gap between the two buttons.
      int cw = (x2 - (x + okW) - g.getFont().stringWidth(new StringBuffer().append(this.countdown).append("").toString()));
      g.drawString(new StringBuffer().append(this.countdown).append("").toString(), x + okW + cw / 2, y2, Graphics.TOP | Graphics.LEFT);

    }
    else if (this.gameState == 201) {
      g.setColor(13508609);
      g.drawString("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb", (128 - f.stringWidth("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb")) / 2, y, Graphics.TOP | Graphics.LEFT);

    }
    else if ((this.gameState == 32) || (this.gameState == 33) || (this.gameState == 43) || (this.gameState == 51) || (this.gameState == 31) || (this.gameState == 41))
    {
      String r = "";
      if (this.gameState == 32)
        r = "\u5bf9\u65b9\u8ba4\u8f93";
      else if (this.gameState == 33)
        r = "\u5bf9\u65b9\u8d85\u65f6";
      else if (this.gameState == 43)
        r = "\u4f60\u5df2\u8d85\u65f6";
      else if (this.gameState == 51)
        r = "\u53cc\u65b9\u548c\u68cb";
      else if (this.gameState == 31)
        r = "\u4f60\u5df2\u83b7\u80dc";
      else if (this.gameState == 41)
        r = "\u5bf9\u65b9\u80dc";
      g.setColor(4071425);
      g.drawString(r, (128 - f.stringWidth(r)) / 2, y0, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!", (128 - f.stringWidth("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!")) / 2, y0 + h + 2, Graphics.TOP | Graphics.LEFT);

    }
    else if (this.gameState == 13) {
      g.setColor(13508609);
      msg = "\u7981\u6b62\u957f\u5c06,\u5426\u5219\u5224\u8f93!";
      // The warning is split after its fifth character onto two lines.
      String msg1 = msg.substring(0, 5);
      String msg2 = msg.substring(5, msg.length());
      g.drawString(msg1, x0 + 30, y0, Graphics.TOP | Graphics.LEFT);
      g.drawString(msg2, x0 + 30, y0 + h, Graphics.TOP | Graphics.LEFT);
      // The first paint after the Animator's single tick closes the warning and hands the turn to
      // the opponent with a fresh step clock.
      if (this.animFrame > 0) {
        if (this.animator != null) this.animator.pause();
        this.animFrame = 0;
        this.checkFlag = 0;
        this.popupShowing = false;
        this.gameState = 20;
        this.opponentClock[1] = (stepTime + 5);
        this.animator.setDelays(1000, 1000);
        this.animator.resume();
        this.menuCanvas.repaint();
      }

    }
    else if (this.gameState == 34) {
      g.setColor(13508609);
      g.drawString("\u5bf9\u65b9\u5f02\u5e38\u9000\u51fa", (128 - f.stringWidth("\u5bf9\u65b9\u5f02\u5e38\u9000\u51fa")) / 2, y0, Graphics.TOP | Graphics.LEFT);

      g.drawString("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!", (128 - f.stringWidth("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!")) / 2, y0 + h, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawBubbles(Graphics g)
  {
    // The opponent's bubble is drawn near the top and the own one lower down, both 80 wide at x
    // 24.
    if ((this.me.remark != null) || (this.opponent.remark != null)) {
      if (this.me.remark != null)
        drawTextBox(g, this.me.remark, 24, chatBubbleY[1], 80);

      if (this.opponent.remark != null)
        drawTextBox(g, this.opponent.remark, 24, chatBubbleY[0], 80);
    }
  }

  /**
   * Reads the game-over fields for seat index i. "tscore" becomes the total score and "score" this
   * game's points, stored in gameScore. Errors are only printed, which leaves the earlier values.
   */
  public void readScoreFields(MapMessage msg, int i, PlayerInfo p)
  {
    try {
      p.score = msg.getValueLong(new StringBuffer().append("tscore").append(i).toString());
      p.gameScore = msg.getValueLong(new StringBuffer().append("score").append(i).toString());
      p.setLevel(msg.getValueInt(new StringBuffer().append("level").append(i).toString()));
      p.numPlayed = msg.getValueLong(new StringBuffer().append("play").append(i).toString());
      p.numWon = msg.getValueLong(new StringBuffer().append("win").append(i).toString());
      p.numRunaways = msg.getValueLong(new StringBuffer().append("runaway").append(i).toString());
      p.numTied = msg.getValueLong(new StringBuffer().append("tie").append(i).toString());
      p.money = msg.getValueLong(new StringBuffer().append("money").append(i).toString());
      msg.getValueLong(new StringBuffer().append("currmoney").append(i).toString());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void initMenu(int x, int y)
  {
    // Starts an empty menu anchored at its bottom-right corner.
    this.menuX = x;
    this.menuY = y;
    this.menuItems = new Vector();
    this.menuIndex = 0;
  }

  public void moveMenuCursorUp()
  {
    // Wraps from the first item to the last.
    if (this.menuIndex <= 0)
      this.menuIndex = (this.menuItems.size() - 1);
    else
      this.menuIndex -= 1;
  }

  public String currentMenuItem()
  {
    return (String)this.menuItems.elementAt(this.menuIndex);
  }

  public void moveMenuCursorDown() {
    // Wraps from the last item to the first.
    if (this.menuIndex >= this.menuItems.size() - 1)
      this.menuIndex = 0;
    else
      this.menuIndex += 1;
  }

  public void addMenuItem(String s)
  {
    this.menuItems.addElement(s);
    // Adding or removing an item moves the highlight back to the first item.
    this.menuIndex = 0;
  }

  public void removeMenuItem(String s)
  {
    this.menuItems.removeElement(s);
    this.menuIndex = 0;
  }

  public void drawMenu(Graphics g)
  {
    Font f = g.getFont();
    g.setFont(this.menuFont);
    int x = 0; int w = 0; int h = 0; int maxw = 0;
    for (int i = 0; i < this.menuItems.size(); i++) {
      if (maxw < this.menuFont.stringWidth((String)this.menuItems.elementAt(i)))
        maxw = this.menuFont.stringWidth((String)this.menuItems.elementAt(i));
    }
    // Every row is as wide as the widest label + 4 and is font height + 6 high.
    w = maxw + 4;
    h = this.menuFont.getHeight() + 6;
    // menu grows upwards and leftwards from (menuX, menuY)
    x = this.menuX - w;
    // Rows are stacked so the last one ends at menuY: 4 rows of 18 pixels from 115 start at 43.
    int y = this.menuY - h * this.menuItems.size();

    g.setColor(0, 0, 0);
    for (int i = 0; i < this.menuItems.size(); i++) {
      g.setColor(25, 67, 178);
      g.drawRect(x, y + 1, w, h - 1);
      g.drawRect(x + 1, y + 2, w - 1, h - 2);
      if (i == this.menuIndex)
        g.setColor(254, 216, 38);
      else {
        g.setColor(41, 169, 251);
      }
      g.fillRect(x + 1, y + 2, w - 1, h - 2);
      g.setColor(0, 0, 0);
      String s = (String)this.menuItems.elementAt(i);
      g.drawString(s, x + (w - this.menuFont.stringWidth(s)) / 2, y + (h - this.menuFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      y += h;
    }

    g.setFont(f);
  }

  public void showLoginScreen(int state)
  {
    // A new form is built every call, because the field is cleared after showing.
    if (this.loginForm == null) {
      this.loginForm = new Form("");
      this.loginForm.setCommandListener(this);
    }

    this.screenState = 4;
    switch (state)
    {
    case 0:
      // Login: both fields are filled with the stored id and password.
      this.userField = new TextField("\u86d9\u53f7:", this.userId == null ? "" : this.userId, 10, TextField.ANY);

      this.passwordField = new TextField("\u5bc6\u7801:", this.password == null ? "" : this.password, 10, TextField.ANY);

      this.loginForm.append(this.userField);
      this.loginForm.append(this.passwordField);
      this.loginForm.append("\u65b0\u7528\u6237\u8bf7\u8fd4\u56de\u4e3b\u83dc\u5355\u9009\u62e9\u6ce8\u518c'\u65b0\u7528\u6237'");
      this.loginForm.addCommand(okCommand);
      this.loginForm.addCommand(backCommand);
      break;
    case 1:
      // Registration: only a password is asked for; the server assigns the id.
      this.userField = null;
      this.passwordField = new TextField("\u8bf7\u8bbe\u7f6e\u5bc6\u7801:", "", 10, TextField.ANY);
      this.loginForm.append("\u7cfb\u7edf\u5c06\u81ea\u52a8\u4e3a\u60a8\u5206\u914d\u4e00\u4e2a\u86d9\u53f7");
      this.loginForm.append(this.passwordField);
      this.loginForm.append("\u5bc6\u7801\u8bf7\u4f7f\u7528\u6570\u5b57\u6216\u5b57\u6bcd,\u5efa\u8bae\u4e0d\u5c11\u4e8e\u516d\u4f4d!");
      this.loginForm.addCommand(registerCommand);
      this.loginForm.addCommand(backCommand);
    }

    this.display.setCurrent(this.loginForm);
    // Cleared so the next call does not append items to the same form.
    this.loginForm = null;
  }

  /**
   * Shows the new id and password. OK opens the room list through screen 103.
   */
  private void showRegisterSuccess() {
    this.screenState = 103;
    this.menuCanvas.reset();
    this.menuCanvas.setState(1);
    this.menuCanvas.title = "\u6ce8\u518c\u6210\u529f!";
    this.menuCanvas.appendText(new StringBuffer().append("\u60a8\u7684\u86d9\u53f7\u662f").append(this.me.playerId).append("\n\u5bc6\u7801\u662f").append(this.password).append("\n\u8bf7\u7262\u8bb0\u60a8\u7684\u86d9\u53f7\u548c\u5bc6\u7801!\n").toString());

    this.menuCanvas.appendText("\u8bf7\u6309\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f!");
    this.menuCanvas.addCommand(okCommand);
    this.menuCanvas.addCommand(backCommand);
    this.menuCanvas.repaint();
  }

  private boolean hasLoggedIn()
  {
    // Shows an alert and stays on the main menu when no id is known.
    if (this.loggedIn) return true;
    Alert alert = new Alert("");
    alert.setString("\u8bf7\u5148\u5728\u4e3b\u83dc\u5355\u9009\u62e9'\u6ce8\u518c\u65b0\u7528\u6237'\u6ce8\u518c\u86d9\u53f7");
    alert.setTimeout(3000);
    this.display.setCurrent(alert, this.menuCanvas);
    this.screenState = 12;
    return false;
  }

  public boolean isNonBlank(String str)
  {
    // String.trim is called directly, so the argument must not be null.
    str = str.trim();
    return str.length() != 0;
  }

  /**
   * Runs on the timer thread. Action 0 logs on, action 1 reconnects and registers, action 2
   * switches to phase 7 and action 4 sends the profile update. Any action first opens a connection
   * if none exists. A failure shows an error canvas with back.
   */
  private void connectAndLogin(int action)
  {
    try {
      if (action == 1) {
        // Stops the old receive loop before its connection closes.
        markOffline();
        if ((this.me.playerId != null) && (this.connection != null)) {
          MapMessage lo = new MapMessage(ProtocolFields.LOBBY_LOGOUT_FIELDS);
          lo.setValue("userid", this.me.playerId);
          this.connection.send(lo);
        }
        if (this.connection != null)
          this.connection.close();
        this.connection = null;
        // Waits 1 s before a new connection is opened.
        Thread.sleep(1000L);
      }
      System.out.println(new StringBuffer().append("connection == null is").append(this.connection == null).toString());
      if (this.connection == null)
        this.connection = MessageConnection.open(this, "chess.example", this.gatewayEnabled, this.slowMode);
      if ((action == 0) || (action == 1)) {
        MapMessage lo = new MapMessage(ProtocolFields.LOBBY_LOGON_FIELDS);
        lo.setIntValue("authtype", 8);
        // A registration logs on with the user name "register" and the chosen password.
        lo.setEncodedValue("username", action == 1 ? "register" : this.userId);
        lo.setValue("password", this.pendingPassword);
        lo.setValue("vender", vendor);
        lo.setValue("model", "NOKIA_S40_128X128");
        lo.setValue("version", "1.0.3");
        lo.setValue("gameid", "1012");
        this.connection.send(lo);
        // Phase 0 handles the profile, room list and refusal replies.
        startConnection(0);
      } else if (action == 2) {
        startConnection(7);
      } else if (action == 4) {
        // The phase is set before the update is sent, so its ACK reaches the phase 8 handler.
        startConnection(8);
        MapMessage up = new MapMessage(ProtocolFields.LOBBY_UPDATE_FIELDS);
        up.setValue("userid", this.me.playerId);
        up.setIntValue("authtype", 8);
        up.setEncodedValue("nickname", this.pendingNick);
        up.setIntValue("sex", this.pendingSex);
        up.setIntValue("icon", -1);
        this.connection.send(up);
      }
    }
    catch (Exception e) {
      // Stops any receive loop and shows a separate canvas whose back command goes to
      // commandAction.
      markOffline();
      e.printStackTrace();
      this.statusText = "\u65e0\u6cd5\u8fde\u63a5\u6e38\u620f\u670d\u52a1\u5668, \u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e!";
      MenuCanvas errorCanvas = new MenuCanvas(this);
      errorCanvas.setState(1);
      errorCanvas.appendText(this.statusText);
      errorCanvas.addCommand(backCommand);
      errorCanvas.commandListener = this;
      this.display.setCurrent(errorCanvas);
    }
  }

  // action -1: splash, 0..4: connect/login steps, 5: stand up from the desk
  public void scheduleTask(final int i, long wait) {
    // Each task keeps its own action code, so several scheduled tasks do not share one value.
    this.pendingTask = new TimerTask()
    {
      private int action = i;

      public final void run() {
        // Actions 0 to 4 connect or send through connectAndLogin.
        if ((this.action > -1) && (this.action < 5)) {
          MainChess.this.connectAndLogin(this.action);
        } else if (this.action == -1) {
          MainChess.this.waitSplash();
        } else if (this.action == 5) {
          // Action 5 stands up from the desk once, with status 8 for the desk list that follows.
          if (MainChess.this.deskRequestSent) return;
          MainChess.this.deskRequestSent = true;
          MainChess.this.me.status = 8;
          MapMessage lad = new MapMessage(ProtocolFields.LOBBY_UP_FIELDS);
          lad.setValue("userid", MainChess.this.me.playerId);
          lad.setIntValue("roomid", MainChess.this.me.roomId);
          lad.setIntValue("deskid", MainChess.this.me.desk);
          MainChess.this.connection.send(lad);
        }
      }
    };
    this.timer.schedule(this.pendingTask, wait);
  }

  /**
   * Reuses the canvas as a text screen with only exit, for example while a logon or registration
   * is pending.
   */
  public void showMessage(String title, String msg) {
    this.menuCanvas.reset();
    this.menuCanvas.setState(1);
    this.menuCanvas.title = title;
    this.menuCanvas.appendText(msg);
    this.menuCanvas.addCommand(exitCommand);
    this.display.setCurrent(this.menuCanvas);
  }

  /**
   * Returns null when the image cannot be loaded; callers must tolerate it.
   */
  public Image loadImage(String name) {
    Image image = null;
    try {
      image = Image.createImage(name);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Pushes the canvas state, shows the server text and sets screen 2 with yes and no, or screen 1
   * with continue. Canvas input stays off until handleDialogAction restores it.
   */
  private void showDialogMessage() { this.returnState = this.screenState;
    this.menuCanvas.savedActive = this.menuCanvas.active;
    this.menuCanvas.active = false;
    this.menuCanvas.pushState(true);
    this.menuCanvas.setState(1);
    if (this.dialogMessage.getValueUnicode("message") != null)
      this.menuCanvas.appendText(this.dialogMessage.getValueUnicode("message"));
    if (this.dialogMessage.getValueInt("type") == 2) {
      this.screenState = 2;
      this.menuCanvas.addCommand(yesCommand);
      this.menuCanvas.addCommand(noCommand);
    }
    else if (this.dialogMessage.getValueInt("type") == 1) {
      this.screenState = 1;
      this.menuCanvas.addCommand(continueCommand);
    }
  }
}
