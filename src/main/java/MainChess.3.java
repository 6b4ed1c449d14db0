/*
 * Runs a network receive loop for a chess MIDlet on its own thread and updates game and screen
 * state from each incoming packet. Each packet from connection.nextPacket() is dispatched first by
 * its type and then by screenState, which selects a set of handlers (login, room, desk, play,
 * after-game seat changes, top scores, item and mail lists, profile update). Within a screen,
 * localPlayer.lastSeat acts as a second selector that says which reply is expected and is
 * reassigned as replies arrive. Control messages of type 1 or 2 park the thread on waitLock until
 * another thread notifies it (or 10 seconds pass for type 1) before handleEvent runs. The fields
 * below are shared with the canvas and the move animator, which read gameStage, the board arrays
 * and the player records.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that run() can serve as the packet loop, and CommandListener for the
 * commands declared as static fields and added to or removed from gameCanvas by the loop.
 */
public class MainChess extends MIDlet implements Runnable, CommandListener {

	/**
	 * Set together with finished once a room list packet has been parsed during login.
	 */
	private boolean isLoggedIn = false;
	private boolean finished = false;
	/**
	 * Command type 2 is Command.BACK in MIDP, with priority 1.
	 */
	public static final Command registerCommand = new Command("注册", 2, 1);
	// {x, y, width, height}
	public static final int[] lowerButtonRect = {156, 109, 13, 33};
	/**
	 * Sits above lowerButtonRect: it covers y 56 to 88, and the lower rectangle starts at y 109.
	 */
	public static final int[] upperButtonRect = {156, 56, 13, 32};
	private static Image bgImage;
	private static Image pieceImage;
	private static Image boardImage2;
	public static String[] roomNames;
	public static final Command backCommand;
	public static final Command okCommand;
	public static Command blankCommand;
	public static Command standUpCommand;
	public static Command menuCommand;
	private String lastUserId;
	private String lastNickname;
	private String loginPassword;
	public PlayerInfo localPlayer;
	public PlayerInfo opponentPlayer;
	/**
	 * Volatile so that the loop thread sees a connection assigned from another thread without
	 * extra synchronization.
	 */
	public volatile GameConnection connection;
	public Display display;
	/**
	 * Set to -1 before most screen changes and to 11 after a room entry is refused.
	 */
	public static int screenState2;
	private String errorMessage;
	/**
	 * Selects which packet types run() handles. A packet that does not fit the current value is
	 * dropped, or ends the loop in states 6 and 7.
	 */
	private int screenState;
	/**
	 * Checked at the top of each iteration and again after a packet arrives, so a stop request
	 * ends the loop before that packet is handled.
	 */
	private boolean stopped;
	private boolean running;
	/**
	 * Holds the last control message while the loop thread waits on waitLock, so it is still
	 * available to handleEvent after the wait.
	 */
	private ControlMessage pendingEvent;
	/**
	 * The monitor that run() waits on for control messages. For type 2 there is no timeout, so
	 * some other thread must call notify on it.
	 */
	private Object waitLock = new Object();
	private String password;
	private String pendingCode;
	/**
	 * When non-empty at game over, it is encoded and written to the record named "chat".
	 */
	private String chatHistory;
	private Command cancelCommand;
	private boolean alertShown;
	private TextField aliasField;
	private int editStep;
	private int iconId;
	private int genderChoice;
	private String aliasText;
	/**
	 * The top score reply currently shown. Entry 0 is the player's own score whenever userPosition
	 * is non-zero.
	 */
	private TopScoreReply pendingReader;
	/**
	 * Used as 2 while a top score reply is awaited, 3 once one is shown, and 4 after an empty,
	 * refused or failed reply.
	 */
	private int listState;
	public String moveSymbol;
	private MailMessage mailDetail;
	/**
	 * Only values 0 and 3 accept list and mail replies. A refusal adds 2 (0 becomes 2, 3 becomes
	 * 5), 1 means a list is shown, and 4 means a mail is shown.
	 */
	private int connState;
	/**
	 * Parallel to itemIds: both are reallocated to the same item count, and index i of one matches
	 * index i of the other.
	 */
	private String[] itemTitles;
	private long[] itemIds;
	public String winnerId;
	private String statusText;
	private String lastRoom;
	private String noticeText;
	/**
	 * When set, a desk list arriving after a game shows a leave notice for 3 seconds before the
	 * board is redrawn.
	 */
	private static boolean idleWarning;
	private Command deskCommand;
	/**
	 * The status strings of all desks in a room, concatenated in desk order.
	 */
	public String boardCode;
	/**
	 * Per-desk occupancy: the sum of a desk's two status digits, raised by 2 each time a seat
	 * message places a player there.
	 */
	private int[] boardCounts;
	private PlayerInfo[] deskPlayers;
	private boolean moveEnabled;
	private int boardHeight;
	/**
	 * cursorRow + colIndex is the index of the selected desk, used both in boardCounts and as
	 * deskIndex.
	 */
	private int cursorRow;
	private int colIndex;
	private MenuCanvas gameCanvas;
	/**
	 * When false, incoming coordinates are mirrored as 8 - x and 9 - y onto the 9-by-10 board.
	 */
	public static boolean boardFlipped;
	public static int baseTime;
	private int boardX;
	/**
	 * [0] takes the mover's sparetime converted to seconds. After an accepted move, [1] becomes
	 * baseTime + 5, capped at [0].
	 */
	private final int[] clockLimits;
	private MoveTimer animator;
	private int animStep;
	/**
	 * animFrom and animTo hold the opponent's last move in local board coordinates, for the
	 * animator to draw.
	 */
	private final int[] animFrom;
	private final int[] animTo;
	/**
	 * Follows the opponent's general by matching each move's origin square against it.
	 */
	private final int[] enemyGeneralPosition;
	/**
	 * The numeric play phase read by the canvas and the animator. The loop sets it for moves,
	 * replies, end requests and results.
	 */
	private int gameStage;
	private int captureCount2;
	private boolean gameOver;
	private int drawCount;
	/**
	 * Copied back into gameStage after the 3-second display of a state-2 end reply from the local
	 * player.
	 */
	private int moveTimeout;
	/**
	 * Non-zero once the outcome is known: 1 when the local player wins, 2 when the opponent wins,
	 * 3 otherwise. It is reset to 0 after the result screen.
	 */
	private int endReason;
	private boolean chatPending;

	/**
	 * Loops until stopped is set or a handler returns. Any exception, such as a
	 * NumberFormatException from a missing numeric field, is printed and ends the loop.
	 */
	public final void run() {
		running = true;
		try {
			while (stopped == false && !stopped) {
				Packet packet = connection.nextPacket();
				// Repaints before the null check, so the canvas keeps refreshing even when no
				// packet is ready.
				gameCanvas.repaint();
				if (packet == null)
					continue;
				if (stopped == true)
					break;

				gameCanvas.repaint();
				// Control messages are handled the same way whatever screenState is.
				if (packet instanceof ControlMessage) {
					pendingEvent = (ControlMessage) packet;
					// Control types other than 1 and 2 are read and then dropped.
					if (pendingEvent.ctrlType != 1
							&& pendingEvent.ctrlType != 2)
						continue;
					// Called before waiting, so the pending state is reset before another thread
					// notifies the waiting loop.
					resetPending();
					if (pendingEvent.ctrlType == 1) {
						// wait at most 10 seconds before handling the event
						synchronized (waitLock) {
							try {
								waitLock.wait(10000L);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						handleEvent(pendingEvent);
						continue;
					}
					// Type 2 waits with no timeout, so the loop does nothing until waitLock is
					// notified.
					synchronized (waitLock) {
						try {
							waitLock.wait();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					handleEvent(pendingEvent);
					continue;
				}
				// Login phase: user details, then the room list, or a refusal code.
				if (screenState == 0) {
					if (packet instanceof UserInfoMessage) {
						UserInfoMessage userInfo = (UserInfoMessage) packet;
						Hashtable fields = userInfo.fields;
						localPlayer.userId = ((String)fields.get("userid"));
						lastUserId = localPlayer.userId;
						lastNickname = loginPassword;
						localPlayer.nickname = ((String)fields.get("nickname"));
						// Any "sex" value other than 1 means not male. A missing or non-numeric
						// value throws and ends the loop.
						localPlayer.male = Integer.parseInt((String) fields.get("sex")) == 1;
						localPlayer.setHead(Integer.parseInt((String) fields.get("icon")));
						// Saves the freshly received identity so the record store matches the
						// server.
						saveRecordStore();
						continue;
					}
					if (packet instanceof RoomInfoMessage) {
						RoomInfoMessage roomInfo = (RoomInfoMessage) packet;
						Hashtable fields = roomInfo.fields;
						int count;
						// The array size comes from roomcount, while the fields use keys numbered
						// from 1. Key i therefore fills slot i - 1.
						roomNames = new String[count = Integer.parseInt((String)fields.get("roomcount")) ];
						for (int i = 1; i <= count; i++) {
							// Builds each label as name(players/max). For example, gbname1 "A",
							// playercount1 "3" and maxcount1 "50" give "A(3/50)".
							roomNames[i - 1] = ((String) fields.get(new StringBuffer().append("gbname").append(i).toString())).concat(
														"(").concat(
														((String) fields.get(new StringBuffer().append("playercount").append(i).toString()))
																.concat("/")).concat(
														((String) fields.get(new StringBuffer().append("maxcount").append(i).toString()))
																.concat(")"));
						}
						isLoggedIn = true;
						finished = true;
						System.out.println(new StringBuffer().append("myself.getState()==").append(localPlayer.lastSeat).toString());
						// lastSeat 102 goes straight into a room and 1 reopens the room info. In
						// every case it is then set to 101.
						if (localPlayer.lastSeat == 102) 
							enterRoom();
						else if (localPlayer.lastSeat == 1)
							showRoomInfo();
						localPlayer.lastSeat = 101;
						continue;
					}
					// Maps the refusal code to a message. After the message is shown, the method
					// returns, so no further packets are read.
					if (packet instanceof NakMessage) {
						NakMessage nakMsg = (NakMessage) packet;
						switch (nakMsg.result) {
						case 1:
							errorMessage = "重复登入\n";
							break;
						case 2:
							errorMessage = "登入失败\n用户验证失败!";
							break;
						case 4:
							errorMessage = "登入失败\n当前游戏人数太多!";
							break;
						case 6:
							errorMessage = "登入失败\n用户名不存在!";
							break;
						case 7:
							errorMessage = "登入失败\n密码错误!";
							break;
						case 8:
							errorMessage = "登入失败\n尚未成功订阅此游戏.";
							break;
						case 24:
							errorMessage = "对不起，您现在暂时不能使用本服务";
							break;
						default:
							errorMessage = "登入失败";
							break;
						}
						showMessage(errorMessage);
						return;
					}
				} else {
					// Room phase: a desk list opens the board, a refusal shows why, and a lobby
					// update refreshes one room label.
					if (screenState == 1) {
						if (packet instanceof DeskInfoMessage) {
							DeskInfoMessage deskInfo = (DeskInfoMessage) packet;
							StringBuffer sb = new StringBuffer();
							Hashtable fields = deskInfo.fields;
							// deskcount is parsed again on every pass of the loop, and each status
							// string is appended as is.
							for (int i = 1; i <= Integer.parseInt((String)fields.get("deskcount")); i++)
								sb.append((String)fields.get(new StringBuffer().append("status").append(i).toString()));
							boardCode = sb.toString();
							screenState2 = -1;
							freeResources();
							localPlayer.lastSeat = 4;
							showBoard();
							continue;
						}
						// Each refusal code gets its own message. The 1.5-second sleep delays the
						// alert.
						if (packet instanceof NakMessage) {
							String msg = null;
							if (((NakMessage) packet).result == 16)
								msg = "你的积分太低,不能进入高分房间.";
							else if (((NakMessage) packet).result == 15)
								msg = "你的财富太少,不能进入财富房间.";
							else if (((NakMessage) packet).result == 17)
								msg = "陪练不能进入该房间.";
							else if (((NakMessage) packet).result == 4)
								msg = "此房间已满, 请选择其它房间!";
							else if (((NakMessage) packet).result == 24)
								msg = "对不起，您现在暂时不能使用本服务";
							else
								msg = "失败";
							try {
								Thread.sleep(1500L);
							} catch (Exception ex) {
							}
							Alert alertGo = new Alert("");
							alertGo.setString(msg);
							// -2 is Alert.FOREVER, so the alert stays until the user dismisses it
							// and gameCanvas then returns.
							alertGo.setTimeout(-2);
							display.setCurrent(alertGo, gameCanvas);
							// Puts back the room choice state and its OK and cancel commands, and
							// unlocks input so the user can pick again.
							localPlayer.lastSeat = 2;
							gameCanvas.addCommand(okCommand);
							gameCanvas.addCommand(cancelCommand);
							screenState2 = 11;
							alertShown = false;
							gameCanvas.inputLocked = false;
							continue;
						}
						if (packet instanceof LobbyInfo) {
							LobbyInfo roomCount = (LobbyInfo) packet;
							gameCanvas.clearText();
							// Keeps the text before the last '(' and replaces the counts. For
							// example, "A(3/50)" with 4 of 50 becomes "A(4/50)". A name that
							// itself contains '(' keeps that earlier part.
							roomNames[roomCount.roomId - 1] = roomNames[roomCount.roomId - 1].substring(0,
									roomNames[roomCount.roomId - 1].lastIndexOf('('))
									.concat(new StringBuffer().append("(").append(roomCount.playerCount).append("/").append(roomCount.maxPlayers).append(
													")").toString());
							if (roomCount.hostName != null)
								gameCanvas.addText(roomCount.hostName);
							else
								gameCanvas.addText("无内容");
							gameCanvas.addCommand(backCommand);
						}
						// Any other packet type is ignored in this phase.
						continue;
					}
					// Desk phase: sitting down, leaving, desk details, seat changes and game
					// start.
					if (screenState == 2) {
						if (packet instanceof NakMessage) {
							// A refusal always restores the desk and menu commands. Only a pending
							// sit (lastSeat 7) also shows an alert and returns lastSeat to 4.
							gameCanvas.removeCommand(standUpCommand);
							gameCanvas.addCommand(deskCommand);
							gameCanvas.addCommand(menuCommand);
							switch (localPlayer.lastSeat) {
							case 7:
								String msg;
								if (((NakMessage) packet).result == 24)
									msg = "对不起，您现在暂时不能使用本服务";
								else if (((NakMessage) packet).result == 5)
									msg = "座位被占用!";
								else
									msg = "坐下失败!";
								Alert sitAlert = new Alert("");
								sitAlert.setString(msg);
								sitAlert.setTimeout(3000);
								display.setCurrent(sitAlert, gameCanvas);
								localPlayer.lastSeat = 4;
								break;
							}
							gameCanvas.repaint();
							continue;
						}
						if (packet instanceof AckMessage) {
							// lastSeat 3 returns to the room info. lastSeat 101 goes back to the
							// lobby. Any other value ignores the acknowledgement.
							if (localPlayer.lastSeat == 3) {
								freeResources();
								localPlayer.lastSeat = 2;
								showRoomInfo();
								continue;
							}
							if (localPlayer.lastSeat == 101) {
								screenState2 = -1;
								freeResources();
								returnToLobby();
							}
							continue;
						}
						if (packet instanceof SeatInfoMessage) {
							SeatInfoMessage seatInfo = (SeatInfoMessage) packet;
							Hashtable fields = seatInfo.fields;
							// lastSeat 4 shows the details of the selected desk. lastSeat 8 stores
							// both seats into the local and opponent records.
							switch (localPlayer.lastSeat) {
							case 4:
								chatPending = false;
								// A userid of "-1" marks an empty seat. When both seats are empty
								// there is nothing to show.
								if (((String)fields.get("userid1")).equals("-1") && ((String)fields.get("userid2")).equals("-1")) {
									Alert infoAlert = new Alert("");
									infoAlert.setString("无法获得信息!");
									infoAlert.setTimeout(3000);
									display.setCurrent(infoAlert, gameCanvas);
									gameCanvas.addCommand(deskCommand);
									gameCanvas.addCommand(menuCommand);
								} else {
									// These are temporary records, filled only for occupied seats
									// and dropped right after they are displayed.
									deskPlayers = new PlayerInfo[2];
									deskPlayers[0] = new PlayerInfo();
									deskPlayers[1] = new PlayerInfo();
									for (int i = 0; i < 2; i++)
										if (!((String)fields.get(new StringBuffer().append("userid").append(i + 1).toString())).equals("-1"))
											fillPlayerInfo(seatInfo, i + 1, deskPlayers[i]);

									gameCanvas.addCommand(deskCommand);
									gameCanvas.addCommand(menuCommand);
									showPlayerInfo(gameCanvas, deskPlayers[0], deskPlayers[1]);
									deskPlayers[0] = null;
									deskPlayers[1] = null;
									continue;
								}
								break;

							case 8:
								// Each seat whose userid differs from the local one is taken to be
								// the opponent.
								for (int i = 0; i < 2; i++)
									if (!((String)fields.get(new StringBuffer().append("userid").append(i + 1).toString())).equals(localPlayer.userId))
										fillPlayerInfo(seatInfo, i + 1, opponentPlayer);
									else
										fillPlayerInfo(seatInfo, i + 1, localPlayer);
								break;

							}
							gameCanvas.repaint();
							continue;
						}
						if (packet instanceof GameStartMessage) {
							freeResources();
							GameStartMessage gameInfo = (GameStartMessage) packet;
							// The opponent inherits the local desk and room, because the game
							// packet does not repeat them.
							opponentPlayer.deskIndex = localPlayer.deskIndex;
							opponentPlayer.roomIndex = localPlayer.roomIndex;
							applySettings(gameInfo);
							localPlayer.lastSeat = 10;
							screenState2 = -1;
							startPlaying();
							continue;
						}
						if (packet instanceof DeskInfoMessage) {
							DeskInfoMessage deskInfo = (DeskInfoMessage) packet;
							Hashtable fields = deskInfo.fields;
							StringBuffer sb = new StringBuffer();
							switch (localPlayer.lastSeat) {
							// A desk list that arrives while lastSeat is 9 also returns lastSeat
							// to 4.
							case 9:
								localPlayer.lastSeat = 4;
								break;

							}
							for (int i = 1; i <= Integer.parseInt((String)fields.get("deskcount")); i++)
								sb.append((String)fields.get(new StringBuffer().append("status").append(i).toString()));

							// each desk has two status digits, one per seat
							for (int i = 0; i < Integer.parseInt((String)fields.get("deskcount")); i++)
								boardCounts[i] = Integer.parseInt(sb.toString().substring(i * 2, i * 2 + 1))
														+ Integer.parseInt(sb.toString().substring(i * 2 + 1, i * 2 + 2));

							// Enables menu items according to whether the selected desk has anyone
							// at it.
							updateMenuItems(boardCounts[colIndex + cursorRow] != 0);
							// Turns moveEnabled off after a desk list; the desk and menu commands
							// are added back.
							moveEnabled = false;
							gameCanvas.addCommand(deskCommand);
							gameCanvas.addCommand(menuCommand);
							gameCanvas.repaint();
							continue;

						}
						if (packet instanceof SeatMessage) {
							SeatMessage seatMsg = (SeatMessage) packet;
							Hashtable fields = seatMsg.fields;
							int seatid = Integer.parseInt((String)fields.get("seatid"));
							switch (localPlayer.lastSeat) {

							case 7:
								// Only the local player's own seat message confirms a sit. It
								// records the seat, moves lastSeat to 8 and counts the two seat
								// slots.
								if ((String)fields.get("userid") != null && ((String)fields.get("userid")).equals(localPlayer.userId)) {
									localPlayer.sortKey = seatid;
									localPlayer.deskIndex = cursorRow + colIndex;
									localPlayer.lastSeat = 8;
									parsePlayerInfo(seatMsg, localPlayer);
									boardCounts[cursorRow + colIndex] += 2;
									// The stand-up command appears only if the desk count was 0
									// before this sit. For example, 0 + 2 = 2 shows it, but 1 + 2
									// = 3 does not.
									if (boardCounts[cursorRow + colIndex] <= 2) {
										gameCanvas.addCommand(standUpCommand);
									}
								}
								break;

							// At lastSeat 8 or 9, any seat message is treated as the opponent
							// arriving, so stand-up and menu are withdrawn.
							case 8:
							case 9:
								opponentPlayer.sortKey = seatid;
								opponentPlayer.deskIndex = cursorRow + colIndex;
								parsePlayerInfo(seatMsg, opponentPlayer);
								boardCounts[cursorRow + colIndex] += 2;
								gameCanvas.removeCommand(standUpCommand);
								gameCanvas.removeCommand(menuCommand);
								break;

							}
							gameCanvas.repaint();

							continue;
						}
						continue;
					}
					// Play phase: opponent moves, move replies, end requests, chat and the final
					// result.
					if (screenState == 3) {
						if (packet instanceof MoveRequest) {
							MoveRequest moveInfo = (MoveRequest) packet;
							Hashtable fields = moveInfo.fields;
							// Move echoes for the local player are ignored. Only the opponent's
							// moves are animated.
							if (((String)fields.get("userid")).equals(opponentPlayer.userId)) {
								if (animator != null)
									animator.stop();

								// sparetime arrives in minutes. For example, 5 becomes 300
								// seconds.
								clockLimits[0] = Integer.parseInt((String)fields.get("sparetime")) * 60;
								int fromX, fromY, toX, toY;
								fromX = Integer.parseInt((String)fields.get("fromx"));
								fromY = Integer.parseInt((String)fields.get("fromy"));
								toX = Integer.parseInt((String)fields.get("tox"));
								toY = Integer.parseInt((String)fields.get("toy"));
								// Unless flipped, the board is mirrored. For example, from (2, 0)
								// becomes (6, 9).
								animFrom[0] = boardFlipped ? fromX: (8 - fromX);
								animFrom[1] = boardFlipped ? fromY: (9 - fromY);
								animTo[0] = boardFlipped ? toX: (8 - toX);
								animTo[1] = boardFlipped ? toY: (9 - toY);
								if (Integer.parseInt((String)fields.get("isjiangjun")) != 0)
									captureCount2 = 1;
								// follow the opponent's general when it moves
								if (animFrom[0] == enemyGeneralPosition[0] && animFrom[1] == enemyGeneralPosition[1]) {
									enemyGeneralPosition[0] = animTo[0];
									enemyGeneralPosition[1] = animTo[1];
								}
								// Stage 21 with a 400, 400 animator configuration plays the
								// opponent's move. Both players' remarks are then cleared.
								gameStage = 21;
								animator.configure(400, 400);
								animator.start();
								localPlayer.remark = null;
								opponentPlayer.remark = null;
							}
						} else if (packet instanceof ResultMessage) {
							ResultMessage resultMessage = (ResultMessage) packet;
							Hashtable fields = resultMessage.fields;
							int result;
							// Results 0 and 1 start the local clock and animation, and result 2
							// ends the game. Any other value changes nothing and only repaints.
							if ((result = Integer.parseInt((String)fields.get("result"))) != 0 && result != 1) {
								if (result == 2) {
									gameOver = true;
									// The 4-second sleep holds the loop so the 3000 animation can
									// run before the next packet.
									captureCount2 = 3;
									gameCanvas.popupOpen = false;
									gameStage = 13;
									animStep = 0;
									animator.configure(3000, 0);
									animator.start();
									localPlayer.remark = null;
									opponentPlayer.remark = null;
									gameCanvas.repaint();
									try {
										Thread.sleep(4000L);
									} catch (Exception ex) {
									}
									continue;
								}
							} else {
								gameStage = 20;
								// For example, baseTime 60 with clockLimits[0] at 300 gives 65,
								// while clockLimits[0] at 30 gives 30.
								clockLimits[1] = baseTime + 5;
								clockLimits[1] = clockLimits[1] > clockLimits[0] ? clockLimits[0] : clockLimits[1];
								if (result == 1)
									captureCount2 = 2;
								animator.configure(1000, 1000);
								animator.start();
							}
						} else if (packet instanceof EndGameRequest) {
							EndGameRequest egroup = (EndGameRequest) packet;
							Hashtable egfields = egroup.fields;
							String requestUser = (String)egfields.get("requestplayer");
							int state = Integer.parseInt((String)egfields.get("state"));
							int endtype = Integer.parseInt((String)egfields.get("endtype"));
							// Requests from the opponent and from the local player are handled in
							// separate branches.
							if (requestUser.equals(opponentPlayer.userId)) {

								// State 0 with endtype 0 sets stage 200 and drawCount 10. Endtype
								// 1 sets stage 32, and a state above 2 with endtype 2 sets stage
								// 33. Both of the latter record endReason 1.
								if (state == 0 && endtype == 0) {
									gameStage = 200;
									drawCount = 10;
									gameOver = true;
									gameCanvas.popupOpen = false;
									// Brings the canvas back if another screen, such as an alert,
									// is showing, so the outcome is seen.
									if (!((Object) (display.getCurrent())).equals(gameCanvas))
										display.setCurrent(gameCanvas);
								} else if (endtype == 1) {
									gameStage = 32;
									gameOver = true;
									gameCanvas.popupOpen = false;
									if (animator != null)
										animator.stop();
									if (!((Object) (display.getCurrent())).equals(gameCanvas))
										display.setCurrent(gameCanvas);
									endReason = 1;
								} else if (state > 2 && endtype == 2) {
									gameStage = 33;
									gameOver = true;
									gameCanvas.popupOpen = false;
									if (animator != null)
										animator.stop();
									if (!((Object) (display.getCurrent())).equals(gameCanvas))
										display.setCurrent(gameCanvas);
									endReason = 1;
								}
							} else if (requestUser.equals(localPlayer.userId)) {
								// State 1 sets stage 51. State 2 shows stage 201 for 3 seconds,
								// then restores moveTimeout as the stage and restarts the clock
								// animation. A state above 2 with endtype 2 ends the game with
								// endReason 2.
								if (state == 1 && endtype == 0) {
									gameStage = 51;
									if (animator != null)
										animator.stop();
								} else if (state == 2 && endtype == 0) {
									gameStage = 201;
									gameCanvas.repaint();
									try {
										Thread.sleep(3000L);
									} catch (Exception ex) {
									}
									gameOver = false;
									gameStage = moveTimeout;
									animator.configure(1000, 1000);
									animator.start();
								} else if (state > 2 && endtype == 2) {
									gameStage = 43;
									gameOver = true;
									gameCanvas.popupOpen = false;
									if (animator != null)
										animator.stop();
									if (!((Object) (display.getCurrent())).equals(gameCanvas))
										display.setCurrent(gameCanvas);
									endReason = 2;
								}
							}
							localPlayer.remark = null;
							opponentPlayer.remark = null;
						} else if (packet instanceof ExpStateMessage) {
							ExpStateMessage expinfo = (ExpStateMessage) packet;
							if (expinfo.expUser.equals(localPlayer.userId)) {
								gameStage = 34;
								gameOver = true;
								gameCanvas.popupOpen = false;
								if (animator != null)
									animator.stop();
								if (!((Object) (display.getCurrent())).equals(gameCanvas))
									display.setCurrent(gameCanvas);
							}
							localPlayer.remark = null;
							opponentPlayer.remark = null;
							endReason = 1;
						} else if (packet instanceof ChatMessage) {
							ChatMessage chatMsg = (ChatMessage) packet;
							Hashtable fields = chatMsg.fields;
							receiveMessage((String)fields.get("chatuser"), (String)fields.get("message"));
						} else if (packet instanceof GameOverMessage) {
							GameOverMessage gameOverInfo = (GameOverMessage) packet;
							Hashtable fields = gameOverInfo.fields;
							String winnerTag = (String)fields.get("winnerid");
							if (animator != null)
								animator.stop();
							// The record order follows userid1, so each player reads the slot that
							// matches their position in the packet.
							if (((String)fields.get("userid1")).equals(localPlayer.userId)) {
								readPlayerRecord(gameOverInfo, 0, localPlayer);
								readPlayerRecord(gameOverInfo, 1, opponentPlayer);
							} else {
								readPlayerRecord(gameOverInfo, 1, localPlayer);
								readPlayerRecord(gameOverInfo, 0, opponentPlayer);
							}
							localPlayer.lastSeat = 15;
							opponentPlayer.lastSeat = 15;
							winnerId = winnerTag;
							// Only when no earlier end message set endReason does the winner id
							// choose the stage. This keeps the stage set by a resignation or exp
							// message.
							if (endReason == 0) {
								if (winnerTag.equals(localPlayer.userId)) {
									gameStage = 31;
									endReason = 1;
								} else if (winnerTag.equals(opponentPlayer.userId)) {
									gameStage = 41;
									endReason = 2;
								} else {
									endReason = 3;
									gameStage = 51;
								}
								gameOver = true;
								gameCanvas.popupOpen = false;
							}
							if (endReason == 1)
								playWinSound();
							else if (endReason == 2)
								playFailSound();
							// Stage 102 is remapped to the loss or other-outcome stage.
							if (gameStage == 102 && endReason == 2)
								gameStage = 41;
							if (gameStage == 102 && endReason == 3)
								gameStage = 51;
							animStep = 0;
							if (animator != null)
								animator.stop();
							// The chat from this game is saved before the result screen replaces
							// the canvas.
							if (chatHistory != null && chatHistory.length() > 0)
								try {
									writeRecord(Packet.encodeText(chatHistory), "chat");
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							// Keeps the final board visible for 4 seconds, then shows the results
							// and clears endReason for the next game.
							try {
								Thread.sleep(4000L);
							} catch (Exception ex) {
							}

							if (endReason != 0) {
								freeResources();
								showResult();
								endReason = 0;
							}
							try {
								Thread.sleep(2000L);
							} catch (Exception ex) {
							}
							continue;
						}

						// Every play-phase packet that has no continue repaints here.
						gameCanvas.repaint();
					} else if (screenState == 4) {
						if (packet instanceof DeskInfoMessage) {
							screenState2 = -1;
							freeResources();
							if (localPlayer.lastSeat == 9) {
								DeskInfoMessage deskInfo = (DeskInfoMessage) packet;
								StringBuffer sb = new StringBuffer();
								Hashtable fields = deskInfo.fields;
								for (int i = 1; i <= Integer.parseInt((String)fields.get("deskcount")); i++)
									sb.append((String)fields.get(new StringBuffer().append("status").append(i).toString()));
								boardCode = sb.toString();
								if (idleWarning) {
									gameCanvas.resetView();
									gameCanvas.setView(1);
									gameCanvas.addText("由于长时间未开新局，系统请你离开本桌游戏！");
									gameCanvas.repaint();
									try {
										Thread.currentThread();
										Thread.sleep(3000L);
									} catch (Exception ex) {
									}
								}
								showBoard();
								localPlayer.lastSeat = 4;
								continue;
							} else if (localPlayer.lastSeat == 2) {
								localPlayer.lastSeat = 2;
								showRoomInfo();
							} else
								returnToLobby();
							continue;
						}
						// Changes to the opponent's seat are tracked. If the local seat is
						// emptied, the player is sent to the waiting room.
						if (packet instanceof SeatMessage) {
							SeatMessage seatMsg = (SeatMessage) packet;
							Hashtable fields = seatMsg.fields;
							String userId = (String)fields.get("userid");
							if (Integer.parseInt((String)fields.get("seatid")) == opponentPlayer.sortKey) {
								// State 0 clears the opponent's userid. Any other state with a
								// userid refills the opponent record and sets vip.
								if (Integer.parseInt((String)fields.get("state")) == 0)
									opponentPlayer.userId = "";
								else if (userId != null) {
									parsePlayerInfo(seatMsg, opponentPlayer);
									opponentPlayer.vip = true;
								}
							} else if (userId == null && Integer.parseInt((String)fields.get("seatid")) == localPlayer.sortKey) {
								freeResources();
								showWaitingRoom();
							}
							continue;
						}
					} else if (screenState == 5) {
						// pendingCode becomes "22" when the opponent is present or in seat state
						// 2, and "20" when the seat is cleared. refreshSeatStatus then applies it.
						if (packet instanceof SeatMessage) {
							SeatMessage seatMsg = (SeatMessage) packet;
							Hashtable fields = seatMsg.fields;
							String userId = (String)fields.get("userid");
							int seatId = Integer.parseInt((String)fields.get("seatid"));
							if (userId == null && seatId == opponentPlayer.sortKey) {
								if (Integer.parseInt((String)fields.get("state")) == 2) {
									opponentPlayer.lastSeat = 8;
									pendingCode = "22";
									gameCanvas.removeCommand(standUpCommand);
									gameCanvas.removeCommand(blankCommand);
								} else if (Integer.parseInt((String)fields.get("state")) == 0) {
									opponentPlayer.userId = "";
									pendingCode = "20";
								}
							} else if (userId != null) {
								parsePlayerInfo(seatMsg, opponentPlayer);
								opponentPlayer.vip = true;
								pendingCode = "22";
								gameCanvas.removeCommand(standUpCommand);
								gameCanvas.removeCommand(blankCommand);
							}
							refreshSeatStatus();
							gameCanvas.repaint();
							continue;
						}
						if (packet instanceof GameStartMessage) {
							GameStartMessage gameInfo = (GameStartMessage) packet;
							// Here the settings are applied before freeResources, the reverse of
							// the desk-phase handler.
							applySettings(gameInfo);
							freeResources();
							startPlaying();
							localPlayer.lastSeat = 10;
							opponentPlayer.vip = false;
							continue;
						}
						if (packet instanceof DeskInfoMessage) {
							DeskInfoMessage deskInfo = (DeskInfoMessage) packet;
							// Only a desk list awaited at lastSeat 9 leaves this screen for the
							// board.
							if (localPlayer.lastSeat == 9) {
								localPlayer.lastSeat = 4;
								StringBuffer sb = new StringBuffer();
								Hashtable fields = deskInfo.fields;
								for (int i = 1; i <= Integer.parseInt((String)fields.get("deskcount")); i++)
									sb.append((String)fields.get(new StringBuffer().append("status").append(i).toString()));
								boardCode = sb.toString();
								freeResources();
								showBoard();
							}
							continue;
						}
					} else if (screenState == 8) {
						// At editStep 3, an acknowledgement commits the edited name, gender and
						// icon locally and saves them. The menu is shown even if reading the field
						// throws.
						if (packet instanceof AckMessage) {
							if (editStep == 3) {
								try {
									String nick = aliasField.getString().trim();
									localPlayer.nickname = nick;
									localPlayer.male = genderChoice == 1;
									localPlayer.setHead(iconId);
									saveRecordStore();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								showMainMenu();
								editStep = 0;
							}
							continue;
						}
						// Any other packet while an edit is pending counts as a failed update.
						if (editStep == 3) {
							editStep = 0;
							Alert msgAlert = new Alert("");
							msgAlert.setString("更新失败");
							msgAlert.setTimeout(3000);
							display.setCurrent(msgAlert, gameCanvas);
							continue;
						}
					} else if (screenState == 7) {
						// Replies are accepted only at connState 0 or 3. In any other state, a
						// packet ends the loop.
						if (connState == 0 || connState == 3) {
							if (packet instanceof NakMessage) {
								connState += 2;
								gameCanvas.clearText();
								gameCanvas.addText("连接中止,请再试!");
								gameCanvas.repaint();
								continue;
							}
							if (packet instanceof ItemListMessage) {
								ItemListMessage ips = (ItemListMessage) packet;
								int c;
								// A negative count is treated as a failure and a zero count as
								// empty. Both set connState 2.
								if ((c = ips.count) < 0) {
									connState = 2;
									gameCanvas.clearText();
									gameCanvas.addText("连接中止,请再试!");
									gameCanvas.repaint();
									continue;
								}
								if (c == 0) {
									connState = 2;
									gameCanvas.clearText();
									gameCanvas.addText("无内容");
									gameCanvas.repaint();
									continue;
								}
								// Fresh arrays sized to the count keep titles and ids aligned with
								// the canvas list order.
								itemIds = null;
								itemTitles = null;
								itemIds = new long[c];
								itemTitles = new String[c];
								gameCanvas.addCommand(okCommand);
								connState = 1;
								gameCanvas.setView(5);
								gameCanvas.clearItems();
								for (int i = 0; i < c; i++) {
									itemTitles[i] = ips.getItem(i).title;
									itemIds[i] = ips.getItem(i).id;
									gameCanvas.addItem(itemTitles[i], null);
								}
								gameCanvas.repaint();
								continue;
							}
							if (packet instanceof MailMessage) {
								mailDetail = (MailMessage) packet;
								// Folds the result into 1 for positive, 2 for zero and 0 for
								// negative. Only a positive result displays the mail.
								switch (mailDetail.result > 0 ? 1 : mailDetail.result == 0 ? 2 : 0) {
								case 1:
									connState = 4;
									gameCanvas.clearText();
									gameCanvas.addText(new StringBuffer().append("标题:").append("\n").append(mailDetail.mail.title).append(
											"\n").toString());
									gameCanvas.addText(new StringBuffer().append("时间:").append("\n").append(mailDetail.mail.time).append(
											"\n").toString());
									gameCanvas.addText(new StringBuffer().append("来源:").append("\n").append(mailDetail.mail.source).append(
											"\n").toString());
									gameCanvas.addText(new StringBuffer().append("内容:").append("\n").append(mailDetail.mail.content).append(
											"\n").toString());
									gameCanvas.repaint();
									break;

								case 2:
									connState = 5;
									gameCanvas.clearText();
									gameCanvas.addText("出错!请再试.");
									gameCanvas.repaint();
									break;

								case 0:
									connState = 5;
									gameCanvas.clearText();
									gameCanvas.addText("出错!请再试.");
									gameCanvas.repaint();
									break;
								}
								continue;
							}
						} else {
							return;
						}
					} else if (screenState == 6) {
						// Only listState 2 accepts a reply. Any packet in another list state ends
						// the loop.
						if (listState == 2) {
							if (packet instanceof NakMessage) {
								listState = 4;
								gameCanvas.clearText();
								gameCanvas.addText("连接中止,请再试!");
								gameCanvas.repaint();
								continue;
							}
							// Acknowledgements, and any other packet type, are ignored while the
							// list is awaited.
							if (!(packet instanceof AckMessage)) {
								if (packet instanceof TopScoreReply) {
									TopScoreReply topScore = (TopScoreReply) packet;
									// A negative result shows an error, 0 shows that there is no
									// content, and a positive result lists the entries.
									if (topScore.result >= 0) {
										if (topScore.result == 0) {
											listState = 4;
											gameCanvas.clearText();
											gameCanvas.addText("无内容");
											gameCanvas.repaint();
										} else {
											listState = 3;
											gameCanvas.clearText();
											pendingReader = (TopScoreReply) packet;
											if (pendingReader == null)
												return;
											// With userPosition 0, entries 0 to result - 1 are
											// shown as ranks 1 to result.
											if (pendingReader.userPosition == 0) {
												for (int i = 0; i < pendingReader.result; i++) {
													gameCanvas.addText(new StringBuffer().append("第").append(Integer.toString(i + 1)).append(
															"名\n").toString());
													gameCanvas.addText(new StringBuffer().append("   ").append(
																	pendingReader.getTopScore(i).score).append(moveSymbol).append(
																	"\n").toString());
													gameCanvas.addText(new StringBuffer().append("   ID号:").append(
																	pendingReader.getTopScore(i).userId).append("\n").toString());
													gameCanvas.addText(new StringBuffer().append("   别名:").append(
																	pendingReader.getTopScore(i).nickname).append("\n\n").toString());
												}

											} else {
												// entry 0 holds the local player's own score
												boolean front = false;
												// Ranks start at entry 1, so a result of 11 shows
												// ranks 1 to 10. If the player is among them, that
												// entry is tagged.
												for (int i = 1; i < pendingReader.result; i++) {
													gameCanvas.addText(new StringBuffer().append("第").append(Integer.toString(i)).append(
															"名\n").toString());
													String strFront = "";
													if (pendingReader.getTopScore(i).userId.equals(localPlayer.userId)) {
														strFront = "(自己)";
														front = true;
													}
													gameCanvas.addText(new StringBuffer().append("   ").append(
																	pendingReader.getTopScore(i).score).append(moveSymbol).append(
																	"\n").toString());
													gameCanvas.addText(new StringBuffer().append("   ID号:").append(
																	pendingReader.getTopScore(i).userId).append(strFront).append("\n").toString());
													gameCanvas.addText(new StringBuffer().append("   别名:").append(
																	pendingReader.getTopScore(i).nickname).append("\n\n").toString());
												}

												// When the player was not in the list, the own rank
												// and the score from entry 0 are appended at the
												// end.
												if (!front) {
													gameCanvas.addText(new StringBuffer().append("第").append(pendingReader.userPosition).append("名\n").toString());
													gameCanvas.addText(new StringBuffer().append("   ID号:").append(
																	localPlayer.userId).append("(").append("自己").append(")\n").toString());
													gameCanvas.addText(new StringBuffer().append("   别名:").append(
																	localPlayer.nickname).append("\n").toString());
													gameCanvas.addText(new StringBuffer().append("   ").append(
																	pendingReader.getTopScore(0).score).append(moveSymbol).append("\n").toString());
												}
											}
											gameCanvas.repaint();
										}
										continue;
									}
									listState = 4;
									gameCanvas.clearText();
									gameCanvas.addText("出错!请再试.");
									gameCanvas.repaint();
									continue;
								}
							}
						} else {
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cleared only when the loop exits through stopped or an exception. The return statements
		// above leave running set.
		running = false;
	}

}
