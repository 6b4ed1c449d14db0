/*
 * Runs a networked Chinese chess client as a MIDlet. Static setup loads the shared images, and the
 * constructor picks a connection mode from the platform string and reads the stored user. Screens
 * are then swapped on one shared MenuCanvas or a reused Form, and the static screenState field
 * records where the flow is. Every screen method sets that field, and the value 101 set by
 * showMessage makes showScreen refuse, so an error message stays up. startLoading shows a progress
 * bar that sendQuery advances until it hands off to the main menu. joinRoom tells the server the
 * user is leaving, closes the connection and destroys the MIDlet.
 */
import com.nokia.mid.sound.Sound;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainChess extends MIDlet implements Runnable, CommandListener {

	private boolean isLoggedIn = false;

	// 记录载入状态
	private boolean loading = true;

	// 记录用户是否已注册
	private boolean finished = false;

	public static final Command registerCommand = new Command("注册", 2, 1);

	// 载入条
	private int loadProgress = 0;
	/**
	 * Left edge of the progress bar fill. startLoading sets it to 53, so the 76-pixel outer frame
	 * starts at 50 and ends at 126, centred on the 176-pixel-wide splash area.
	 */
	private int barX;
	private boolean started = false;
	public static final int[][] badgeOffsets = { { 6, 15 }, { 37, 15 } };
	public static final int[] cursorOffset = { 22, 2 };

	public static final int[] loginButtonBounds = { 156, 109, 13, 33 };
	public static final int[] buttonBoundsRight = { 156, 56, 13, 32 };
	public static final int[] clockBarBounds = { 92, 180, 24, 6 };
	public static final int[] dialogBounds = { 29, 64, 117, 69 };
	public static final int[] roomDivisors = { 15, 5 };
	public static final int[] topAvatarBox = { 148, 2, 26, 26 };
	public static final int[] bottomAvatarBox = { 148, 164, 26, 26 };
	public static final int[] avatarPositions = { 26, 124 };
	public static String chatLabel = "";
	private static Image blackIcon;

	private static Image registerImage;

	private static Image scrollImage;
	public static int roomColumns = 0;
	public static int refreshInterval = 0;
	private static Image seatImage;
	private static Image badgeImage;
	private static Image selectorImage;
	private static Image overlayImage;
	private static Image bgImage;
	private static Image pieceImage;
	private static Image boardImage2;
	private static Image hintImage;
	public static Image boardImage = null; // 菜单图片
	public static Image backgroundImage = null;

	public static MainChess instance = null;

	public static final String[] settingsItems = { "设置", "个人", "系统", "别名", "性别",
			"头像", "声音 ", "振动" };

	public static final String[] actionLabels = { "积分龙虎榜", "财富龙虎榜",
			"赛段龙虎榜", "比赛总排行" };

	public static final String[] sideNames = { "红方", "黑方" };

	public static final String[] resultNames = { "胜", "负" };


	public static final String[] rankNames = { "草 寇", "士 兵", "衙 役", "县 丞",
			"都 尉", "校 尉", "参 将", "副 将", "常 侍", "中郎将", "巡 抚", "太 守",
			"刺 史", "总 督", "将 军", "丞 相", "大将军", "帝 王" };


	public static final String[] chatPhrases = { "自编信息",
			"我等的花儿都谢了,拜托快点了.", "初来乍到,小生有礼了.", "看来真是难分伯仲,相识恨晚.",
			"一步走错满盘皆输啊.", "GG还是MM啊?我们交个朋友吧.", "胜败乃兵家常事,何足挂齿.",
			"青山不改,绿水长流,后会有期了.", };


	/**
	 * Built once at class load from rankNames 0 to 16, one line per rank with its score range;
	 * rankNames[17] gets no line.
	 */
	public static final String levelDescription = rankNames[0] + " <= 0\n"
			+ rankNames[1] + " 1 ~ 49\n" + rankNames[2] + " 50 ~ 149\n"
			+ rankNames[3] + " 150 ~ 399\n" + rankNames[4] + " 400 ~ 699\n"
			+ rankNames[5] + " 700 ~999\n" + rankNames[6] + " 1000~1499\n"
			+ rankNames[7] + " 1500~1999\n" + rankNames[8] + " 2000~2499\n"
			+ rankNames[9] + " 2500~2999\n" + rankNames[10] + " 3000~3499\n"
			+ rankNames[11] + " 3500~3999\n" + rankNames[12] + " 4000~4999\n"
			+ rankNames[13] + " 5000~5999\n" + rankNames[14] + " 6000~6999\n"
			+ rankNames[15] + " 7000~7999\n" + rankNames[16] + " 8000~9999\n";


	public static String[] roomNames;


	public static final Command backCommand = new Command("返回", 4, 1);

	public static final Command okCommand = new Command("确定", 2, 2);

	public static final Command exitCommand = new Command("退出", 4, 1);

	public static Command blankCommand = new Command("   ", 2, 1);

	public static Command standUpCommand = new Command("起身", 2, 1);

	public static Command menuCommand = new Command("菜单", 4, 1);

	public static Command yesCommand = new Command("是", 2, 1);

	public static Command noCommand = new Command("否", 4, 1);

	public static Command continueCommand = new Command("继续", 4, 1);

	public static boolean soundEnabled = false;


	// 界面流程控制
	public static int screenState = -1;

	// 取得平台信息
	public static String platform;

	private static boolean drawOffered = false;
	private String recordStoreName = "selfinfo_test";
	public static boolean boardFlipped = true;
	public static int chessTime = 30;
	public static int baseTime = 180;

	public Form mainForm;

	public TextField nameField;

	public TextField passwordField;

	private String lastUserId; // 暂时存储登录用户名字

	private String lastNickname; // 暂时存储登录用户密码

	private String loginPassword;

	public static String playerName;

	public Player localPlayer; // 自己

	public Player opponentPlayer; // 对方

	/**
	 * Volatile so that writes such as the null set by joinRoom or clearConnection become visible
	 * to other threads.
	 */
	public volatile GameConnection connection; // 网络联接

	public Display display;

	private String errorMessage = "";

	private TimerTask pendingTask = null;

	/**
	 * sendQuery waits on this monitor for up to three seconds once the bar is full; a notify on it
	 * ends that wait early.
	 */
	private Object lock = new Object();

	private int screenState2;

	private boolean stopped = false;

	private boolean running = false;

	private ServerMessage pendingEvent; // 收到的游戏消息

	private ServerMessage pendingControl;

	private Object lock2 = new Object();

	public Sound soundPlayer = null;

	private Player player1;

	private Player player2;

	private String playerOneLabel = "";

	private String password = "";

	private Form aliasForm = new Form(" ");

	private int previousScreen = -1;

	private String pendingCode = "11";

	private Form chatForm;

	private TextField chatField;

	private int roomSubState = 0;

	private String chatHistory;

	private Command dialogCommand;

	private boolean alertShown = false;

	private TextField aliasField;

	private String[] menuItems;

	private int editStep = 0;

	private int menuCursor = 0;


	private int genderChoice;
	private int iconId;
	private String aliasText;
	private DataReader pendingReader;
	private int listState = 0;
	private byte selectedSlot = 0;
	public String moveSymbol;
	private MailDetail mailDetail;
	private int connState;
	private String[] itemTitles;
	private long[] itemIds;
	private Command resumeCommand;
	public String winnerId = new String();
	private String lastPlayer = "";
	private String statusText = new String();
	private String lastRoom = new String();
	private boolean isCancelling = false;
	public boolean matchEnding = false;
	private Command deskCommand;
	public String boardCode = null;
	private int cellCount;
	private int[] boardCounts;
	private Player[] deskPlayers;
	private boolean moveEnabled = false;
	private int cellWidth = 85;
	private int cellHeight = 63;
	/**
	 * Both sizes are read from badgeImage while the object is being built, so desk.png must have
	 * loaded in the static block before any instance exists.
	 */
	private int boardWidth = badgeImage.getWidth();
	private int boardHeight = badgeImage.getHeight();
	private int cursorRow = 0;
	private int colIndex = 0;
	private final int[][] cellPositions = new int[6][4];
	private MenuCanvas gameCanvas;
	private int boardX;
	private final int[] selectedPos = { 0, 0 };
	private final int[] hoverPos = { 0, 0 };
	private TimerTask repeatTask;
	private final int[] dragPos = { 0, 0 };
	private int animStep = 0;
	private int blinkTimer;
	private int pieceWidth;
	private int captureCount;
	private int cursorHeight;
	private final int[] cursor = { -1, -1 };
	private final int[] lastPosA = { -1, -1 };
	private final int[] lastPosB = { -1, -1 };
	private final int[] animFrom = { -1, -1 };
	private final int[] ownGeneralPosition = { 4, 0 };
	private final int[] enemyGeneralPosition = { 4, 8 };
	private int selectedIndex = -1;
	private int captureCount2 = 0;
	private final String[] pieceNames = { "RC", "RM", "RX", "RS", "RJ", "RP",
			"RZ", "BC", "BM", "BX", "BS", "BJ", "BP", "BZ" };
	/**
	 * Ten rows of nine columns, matching the xiangqi board, with mirrored values in the top and
	 * bottom rows.
	 */
	private final int[][] boardState = { { 0, 1, 2, 3, 4, 3, 2, 1, 0 },
			{ 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 8, 5, 8, 8, 8, 8, 8, 5, 8 },
			{ 6, 8, 6, 8, 6, 8, 6, 8, 6 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			{ 8, 8, 8, 8, 8, 8, 8, 8, 8 }, { 16, 8, 16, 8, 16, 8, 16, 8, 16 },
			{ 8, 15, 8, 8, 8, 8, 8, 15, 8 }, { 8, 8, 8, 8, 8, 8, 8, 8, 8 },
			{ 10, 11, 12, 13, 14, 13, 12, 11, 10 } };
	private final Command cancelMoveCommand = new Command("取消", 4, 1);
	private boolean gameOver = false;
	private boolean dialogChoice = false;
	private int drawCount;
	private int moveTimeout = 10;
	private int endReason = 0;
	private int drawCount2;
	private String chatMessage;
	private int stepCount;
	private boolean chatPending = false;
	private boolean boardLocked = true;
	// 为 true 时不绘制载入画面
	private boolean loginPending = true;
	private boolean playClosed = true;
	public Timer scheduler = new Timer();

	static {
		// All images load inside one try. The first exception stops the remaining loads and is
		// swallowed, leaving those image fields null.
		try {
			seatImage = Image.createImage("/head.png");
			// roomColumns is the head.png width divided by 8: a 200-pixel-wide image gives 25.
			// refreshInterval takes the image height.
			roomColumns = seatImage.getWidth() / 8;
			refreshInterval = seatImage.getHeight();
			badgeImage = Image.createImage("/desk.png");
			selectorImage = Image.createImage("/player.png");
			overlayImage = Image.createImage("/select.png");
			backgroundImage = Image.createImage("/bar.png");
			bgImage = Image.createImage("/wait.png");
			pieceImage = Image.createImage("/chess.png");
			boardImage2 = Image.createImage("/table.png");
			hintImage = Image.createImage("/flag.png");
			scrollImage = Image.createImage("/jj.png");
			boardImage = Image.createImage("/menuitem.png");
		} catch (Exception ex) {
			// 图像加载错误
		}
		new Command("同意", 2, 2);
		new Command("拒绝", 4, 1);
		new Command("重试", 2, 2);
		new Command("离开", 4, 1);
	}

	public MainChess() {
		new ActiveMessage();
		new StringItem("", "");
		new StringItem("", "");
		try {
			// These two images load in their own try, so a failure leaves blackIcon or
			// registerImage null, and paintSplash checks each before drawing it.
			blackIcon = Image.createImage("/load.png");
			registerImage = Image.createImage("/logo.png");
		} catch (Exception ex) {
		}
		try {
			// Only an exception selects the fallback. A missing attribute makes getAppProperty
			// return null, and chatLabel is then null.
			chatLabel = getAppProperty("Vender");
		} catch (Exception ex2) {
			chatLabel = "CM_MAS";
		}
		platform = System.getProperty("microedition.platform");

		// Set before the canvas is built so that static helpers such as showScreen can reach the
		// display through it.
		instance = this;
		this.started = false;
		gameCanvas = new MenuCanvas(this);

		display = Display.getDisplay(this);
		this.localPlayer = new Player();
		this.opponentPlayer = new Player();
		this.connection =null;

		// 加载存储的数据
		this.loadRecordStore();

		// 按机型设置连接模式
		if (platform != null) {
			// Matching is by substring of the platform string. A string containing 6600, 7610 or
			// 3230 selects mode 0; 3650, any other listed model or any unlisted model selects mode
			// 1; a null platform leaves connectionMode unchanged.
			int result = platform.indexOf("7650");
			if ((result != -1)
					|| ((result = platform.indexOf("3650")) != -1)
					|| ((result = platform.indexOf("3620")) != -1)
					|| ((result = platform.indexOf("3660")) != -1)
					|| ((result = platform.indexOf("3600")) != -1)
					|| ((result = platform.indexOf("NokiaN-GageQD")) != -1)) {
				GameConnection.connectionMode = 1;
			} else if (((result = platform.indexOf("6600")) != -1)
					|| ((result = platform.indexOf("7610")) != -1)
					|| ((result = platform.indexOf("3230")) != -1)) {
				GameConnection.connectionMode = 0;
			} else {
				GameConnection.connectionMode = 1;
			}
		}

		// These fields are read only after loadRecordStore has run. finished becomes true only for
		// a non-empty stored id, and checkRegistered depends on it.
		this.lastUserId = this.localPlayer.userId;
		this.finished = this.lastUserId != null
				&& this.lastUserId.length() != 0;
		this.genderChoice = this.localPlayer.getGender();

		this.iconId = this.localPlayer.iconId;

		this.aliasText = this.localPlayer.alias;


	}

	/**
	 * Returns false and changes nothing while screenState is 101, which showMessage sets, so
	 * callers cannot replace a message that is being shown.
	 */
	public static final boolean showScreen(Displayable d) {
		if (screenState != 101) {
			instance.display.setCurrent(d);
			return true;
		} else {
			return false;
		}
	}

	// 注册成功后显示蛙号和密码
	private void showRegisterSuccess() {
		// The id comes from localPlayer and the password from lastNickname, so both must be set
		// before this is called.
		screenState = 103;
		gameCanvas.reset();
		gameCanvas.setScreen(1);
		gameCanvas.title = "注册成功!";
		gameCanvas.appendText("您的蛙号是" + this.localPlayer.userId + "\n密码是"
				+ this.lastNickname + "\n请牢记您的蛙号和密码!\n");
		gameCanvas.appendText("请按确认键继续游戏!");
		gameCanvas.addCommand(okCommand);
		gameCanvas.addCommand(backCommand);
		gameCanvas.repaint();
	}

	public final void showMessage(String text) {
		// Nothing in this method resets 101; the state holds until some other code assigns
		// screenState.
		screenState = 101;
		gameCanvas.reset();
		gameCanvas.setScreen(1); // 文本显示状态
		gameCanvas.clearText();
		gameCanvas.appendText(text);
		gameCanvas.addCommand(exitCommand);
		display.setCurrent(gameCanvas);
	}

	/**
	 * 每次玩之前,检查用户是否被注册了
	 */
	private boolean checkRegistered() {
		// Registered users pass at once. Otherwise the alert shows for three seconds, the display
		// then returns to gameCanvas, and screenState moves to 12.
		if (this.finished)
			return true;
		String message = "请先在主菜单选择'注册新用户'注册蛙号";

		Alert alert = new Alert("");
		alert.setString(message);
		alert.setTimeout(3000);
		this.display.setCurrent(alert, this.gameCanvas);
		screenState = 12;
		return false;
	}

	/**
	 * 显示相关讯息
	 */
	public final void showInfo(String title, String info) {
		this.gameCanvas.reset();
		this.gameCanvas.setScreen(1);
		this.gameCanvas.title = title;
		this.gameCanvas.appendText(info);
		this.gameCanvas.clearCommands();
		this.gameCanvas.addCommand(exitCommand);
		this.display.setCurrent(this.gameCanvas);
	}

	public final synchronized void clearForm(Form form) {
		// Deletes index 0 count times, because each delete shifts the remaining items down. The
		// three form commands are removed so the next layout can add its own set.
		int count = form.size();
		for (int i = 0; i < count; i++) {
			form.delete(0);
		}
		form.removeCommand(okCommand);
		form.removeCommand(backCommand);
		form.removeCommand(registerCommand);
	}

	/**
	 * 检查登录框的输入内容
	 */
	public final boolean isNotBlank(String password) {
		// Whitespace-only input counts as blank. A null argument throws NullPointerException at
		// trim.
		password = password.trim();
		if (password.length() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Type 0 builds the login form and type 1 builds the registration form. Any other type leaves
	 * the form as it was but still sets screenState 4 and shows it.
	 */
	public final void showLoginForm(int type) {
		String label;
		if (this.mainForm == null) {
			this.mainForm = new Form("");
			this.mainForm.setCommandListener(this);
		}

		screenState = 4;
		switch (type) {
		case 0:
			label = "新用户请返回主菜单选择注册'新用户'";
			clearForm(this.mainForm);
			this.nameField = null;
			this.passwordField = null;
			this.nameField = new TextField("蛙号:",
					this.lastUserId == null ? "" : this.lastUserId, 10, TextField.ANY);
			this.passwordField = new TextField("密码:",
					this.lastNickname == null ? "" : this.lastNickname, 10,
					TextField.ANY);
			this.mainForm.append(this.nameField);


			this.mainForm.append(this.passwordField);
			this.mainForm.append(label);
			this.mainForm.addCommand(okCommand);
			this.mainForm.addCommand(backCommand);
			break;
		case 1:
			label = "密码请使用数字或字母,建议不少于六位!";
			clearForm(this.mainForm);
			this.nameField = null;
			this.passwordField = null;
			// Registration asks only for a password, because the account id is assigned by the
			// system.
			this.passwordField = new TextField("请设置密码:", "", 10, TextField.ANY);
			this.mainForm.append("系统将自动为您分配一个蛙号");
			this.mainForm.append(this.passwordField);
			this.mainForm.append(label);
			this.mainForm.addCommand(registerCommand);
			this.mainForm.addCommand(backCommand);
			break;
		}
		this.display.setCurrent(this.mainForm);
	}

	public final void startLoading() {
		screenState = 13;
		loading = true;
		gameCanvas.setScreen(2);
		gameCanvas.addCommand(this.exitCommand);
		errorMessage = "游戏加载中...";
		this.barX = 53;
		errorMessage = "游戏加载中...";
		// Clearing loginPending lets paintSplash draw. Until this point it returns without
		// painting anything.
		loginPending = false;
		this.display.setCurrent(this.gameCanvas);
		this.scheduleTask(-1, 100L);
	}

	public final void sendQuery() {
		// Each pass adds 3 to loadProgress and sleeps 40 ms. The loop ends early if screenState
		// leaves 13 or loading turns false.
		while (screenState == 13 && loading) {
			loadProgress += 3;
			try {
				Thread.sleep(40);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Starting from 0, the 24th pass reaches 72, about one second in. 72 is the first
			// value over 70, and it nearly fills the 74-pixel inner frame.
			if (loadProgress > 70) {
				// With loading false, the repaint below makes paintSplash draw the logo instead of
				// the bar.
				loading = !loading;
				try {
					gameCanvas.removeCommand(this.exitCommand);
					gameCanvas.repaint();
					synchronized (this.lock) {
						// Keeps the logo up for up to three seconds, or less if the lock is
						// notified, before resources are freed and the main menu is shown.
						this.lock.wait(3000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.localPlayer.status = 0;
				this.freeResources();

				this.showMainMenu();

				return;

			}

			this.gameCanvas.repaint();

		}

	}

	// 绘制载入画面或标志图
	public final void paintSplash(Graphics g) {
		// Skips all drawing until startLoading has run, because loginPending starts true.
		if (this.loginPending)
			return;
		if (loading) {
			g.setColor(255, 255, 255);
			// Drawing assumes a fixed 176 by 193 area, and every horizontal centring below is
			// computed against width 176.
			g.fillRect(0, 0, 176, 193);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(000000);
			int descent = 0;
			int fontHeight = g.getFont().getHeight();
			// The message is centred at y 96. The load icon sits 2 pixels above it, and the bar
			// frames start one font height below it.
			g.drawString(errorMessage, (176 - g.getFont().stringWidth(
					errorMessage)) / 2, 96, Graphics.TOP | Graphics.LEFT);
			if (blackIcon != null) {
				g.drawImage(blackIcon, (176 - blackIcon.getWidth()) / 2,
						96 - blackIcon.getHeight() - 2,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0x55ee99);
			// Two nested frames surround a fill whose width is loadProgress, so the bar grows by 3
			// pixels per loop pass in sendQuery.
			g.drawRect(this.barX - 3, 96 + fontHeight, 76, 12);
			g.setColor(0x000044);
			g.drawRect(this.barX - 2, 96 + fontHeight + 1, 74, 10);
			g.setColor(0x33de44);
			g.fillRect(this.barX, 96 + fontHeight + 3, this.loadProgress, 7);
		} else  if (registerImage != null) {
			g.drawImage(registerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	}

	public final void joinRoom() {
		this.setStopped();
		this.localPlayer.status = 0;
		// The leave message is sent only when there is both a user id and a connection, and any
		// send failure is ignored so the close below still runs.
		if (this.localPlayer.userId != null && this.connection != null) {
			try {
				Packet tb = new Packet();
				tb.userId = this.localPlayer.userId;
				// Command code 1012 goes out with the user id.
				tb.command = Integer
						.parseInt("1012");
				this.connection.send(tb);
			} catch (Exception ex) {
			}
		}

		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The reference is cleared even if close threw, so no later code reuses the dead
		// connection.
		this.connection = null;

		this.destroyApp(true);
	}

	public final void goToMenu() {
		showMainMenu();
	}

	private void restoreScreen() {

		// Stores the current state so it can be returned to after the dialog. The canvas's
		// input-lock flag is copied into active and then released, so the dialog can take input.
		previousScreen = screenState;
		gameCanvas.active= gameCanvas.inputLocked;
		gameCanvas.inputLocked = false;
		gameCanvas.pushState(true);
		gameCanvas.setScreen(1);
		// pendingEvent must be non-null here. Its text is optional, and dialogType 2 gives a
		// yes/no prompt, 1 a continue prompt, and any other value no command.
		if (pendingEvent.text != null) {
			gameCanvas.appendText(pendingEvent.text);
		}
		if (pendingEvent.dialogType == 2) {
			screenState = 2;
			gameCanvas.addCommand(yesCommand);
			gameCanvas.addCommand(noCommand);
		} else if (pendingEvent.dialogType == 1) {
			screenState = 1;
			gameCanvas.addCommand(continueCommand);
		}

	}

	public final  void startReader(int screenState2) {
		System.out.println("create readMessage class=" + screenState2);
		this.screenState2 = screenState2;
		// A new thread runs this object only when running is false. stopped is cleared first so
		// the new thread does not start in the stopped state.
		if (!this.running) {
			this.stopped = false;
			new Thread(this).start();
		}
	}

	public final void setStopped() {
		// Only sets the flag. startReader clears it again before starting a new thread.
		this.stopped = true;
	}

	public final void logConnectionOpen() {
		System.out.println("************** Connection Open! *****************");
	}

	public final void clearConnection() {
		// Drops the reference without closing it, so the caller is responsible for any close.
		this.connection = null;

	}

}
