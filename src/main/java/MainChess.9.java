/*
 * Runs a networked chess match from the MIDlet: it holds the game state and clocks, paints clock
 * bars, modal dialogs and player remarks onto a 176x208 Graphics, and drives the server
 * connection. The numeric gameState decides what drawClockBars and drawDialog paint, and
 * drawDialog itself moves state 13 back to state 20. Network work goes through connectAndLogin,
 * which reuses or reopens the shared volatile connection and sends a login, query, move or profile
 * request according to its mode. scheduleTask runs that work later on the shared Timer and keeps
 * only the latest task in pendingTask, for cancelPendingTask. Static accessors give other classes
 * access to the private fields.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainChess extends MIDlet implements Runnable, CommandListener
{
	private boolean isLoggedIn = false;
	private boolean finished = false;

	public final static Command registerCommand = new Command("\u6ce8\u518c", 2, 1);

	private int pendingAction;

	public final static int[][] badgeOffsets = {
		{ 6, 15 },
		{ 37, 15 }
	};

	/**
	 * Rectangle stored as x, y, width, height, like the other four-element bounds arrays below.
	 */
	public final static int[] loginButtonBounds = {
		156, 109, 13, 33
	};

	public final static int[] buttonBoundsRight = {
		156, 56, 13, 32
	};

	/**
	 * Holds the x, y, full width and height of the clock bar; drawClockBars scales the width by
	 * the remaining time.
	 */
	public final static int[] clockBarBounds = {
		92, 180, 24, 6
	};

	/**
	 * drawDialog overwrites the height element on every call from the current font height, so 69
	 * is only the starting value.
	 */
	public final static int[] dialogBounds = {
		29, 64, 117, 69
	};

	/**
	 * Y positions for the remark text: index 0 for the opponent, index 1 for the local player.
	 */
	public final static int[] avatarPositions = {
		26, 124
	};

	public static String lastMessage = "";

	private static Image blackIcon;

	public static int refreshInterval;

	private static Image bgImage;

	private static Image pieceImage;

	private static Image boardImage2;

	private static Image hintImage;

	public static Image boardImage;

	public static Image backgroundImage;

	public static MainChess instance;

	public static final String settingsItems[];

	public static final Command exitCommand;

	public static boolean soundEnabled;

	private String lastUserId;

	private String loginPassword;

	public Player localPlayer;

	public Player opponentPlayer;

	public volatile Connection connection;

	public Display display;

	private String errorMessage;

	private java.util.TimerTask pendingTask;

	private Panel panel;

	private int iconId;

	private int genderChoice;

	private String aliasText;

	private String statusText;

	private static boolean drawOffered;

	public boolean matchEnding;

	private int colIndex;

	private GameScreen gameCanvas;

	/**
	 * Divisor for the clock bar width, so it must not be zero or drawClockBars throws
	 * ArithmeticException.
	 */
	public static int baseTime;

	private int boardX;

	/**
	 * Element 1 is the remaining time, drawn against baseTime.
	 */
	private final int redClock[];

	private final int blackClock[];

	private Animator animator;

	private final int moveClock[];

	private int animStep;

	private int blinkTimer;

	private int captureCount;

	/**
	 * Board column and row, used to place the hint image 17 pixels per square.
	 */
	private final int enemyGeneralPosition[];

	private int gameState;

	private int captureCount2;

	private boolean gameOver;

	private boolean dialogChoice;

	private int drawCount;

	private int clockUnit;

	public java.util.Timer scheduler;

	/**
	 * Draws the clock bar only for the states that have a running clock, using the red clock or
	 * the black clock depending on the state.
	 */
	private void drawClockBars(Graphics graphics)
	{
		// States below 10, states 12, 13, 21 and 22, and states 31 to 99 draw nothing.
		if(gameState >= 10 && gameState != 12 && gameState != 13 && gameState != 21 && gameState != 22 && !(gameState > 30 && gameState < 100))
		{
			if(gameState == 10 || gameState == 11 || gameState == 102 || gameState == 100 || gameState == 101 || gameState == 201)
			{
				// Negative time is clamped to 0 so the bar width cannot go negative.
				if(redClock[1] < 1)
					redClock[1] = 0;
				graphics.setColor(0xf33313);
				// For example, with baseTime 60 and 30 left the bar is 30*24/60 = 12 pixels wide.
				graphics.fillRect(clockBarBounds[0], clockBarBounds[1], (redClock[1] * clockBarBounds[2]) / baseTime, clockBarBounds[3]);
			} else
			if(gameState == 20 || gameState == 200)
			{
				// Unlike the red branch, an expired black clock stops the animator instead of
				// clamping the value.
				if(blackClock[1] < 1)
					animator.stop();
				graphics.setColor(0xf33313);
				graphics.fillRect(clockBarBounds[0], clockBarBounds[1], (blackClock[1] * clockBarBounds[2]) / baseTime, clockBarBounds[3]);
				if(captureCount2 > 1)
				{
					// The image is centred on the column and sits above the row; column 4 gives x
					// = 76 minus half the image width.
					int x = 8 + (enemyGeneralPosition[0] * 17) - hintImage.getWidth() / 2;
					int y = 168 - (enemyGeneralPosition[1] * 17) - hintImage.getHeight();
					// The clip is limited to the image here and restored to the full 176x208
					// screen below, so later drawing is not clipped.
					graphics.setClip(x, y, hintImage.getWidth(), hintImage.getHeight());
					graphics.drawImage(hintImage, x, y, 20);
				}
			}
			graphics.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * Draws the modal box chosen by gameState; for state 13 it also changes the game state.
	 */
	private void drawDialog(Graphics graphics)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
		Font font = graphics.getFont();
		int h = font.getHeight() + 1;
		// Fits two text rows plus padding; a font height of 12 gives 24 + 20 + 6 = 50.
		dialogBounds[3] = (2 * font.getHeight() + 20) + (font.getHeight() >> 1);
		graphics.setColor(172, 145, 119);
		graphics.fillRect(dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3]);
		int firstRowY = dialogBounds[1] + 10;
		// vertically centred row for single-line messages
		int middleRowY = dialogBounds[1] + (dialogBounds[3] - font.getHeight()) / 2;
		// Centres the left label in the left half of the box, less a 10-pixel margin.
		int col1_X = dialogBounds[0] + 10 + ((((dialogBounds[2] / 2) - 10) - font.stringWidth("\u786e\u5b9a")) / 2);
		// The right column starts from the fixed screen midpoint 88.
		int col2_X = 88 + (((dialogBounds[2] / 2) - 10) - font.stringWidth("\u8fd4\u56de")) / 2;
		// The second row sits one and a half font heights below the first.
		int secondRowY = ((dialogBounds[1] + 10) + font.getHeight()) + (font.getHeight() >> 1);
		// Both highlight boxes use this one label width.
		int buttonW = font.stringWidth("\u786e\u5b9a");
		if(gameState == 100 || gameState == 101)
		{
			graphics.setColor(0xbfa78e);
			graphics.fillRect(col1_X, secondRowY - 1, buttonW, h);
			graphics.fillRect(col2_X, secondRowY - 1, buttonW, h);
			graphics.setColor(0x3e2001);
			// Both prompt strings are centred using the width of the first string.
			graphics.drawString(gameState == 100 ? "向对方求和?" : "向对方认输?", (176 - font.stringWidth("向对方求和?")) / 2,
							firstRowY, 20);
			graphics.drawString("\u786e\u5b9a", col1_X, secondRowY, 20);
			graphics.drawString("\u53d6\u6d88", col2_X, secondRowY, 20);
			graphics.setColor(0xff0000);
			// The red outline marks the left button when dialogChoice is true and the right button
			// otherwise.
			graphics.drawRect(dialogChoice ? col1_X : col2_X, secondRowY - 1, buttonW, h);
		} else
		if(gameState == 102)
		{
			graphics.setColor(0x3e2001);
			graphics.drawString("\u53d1\u9001\u6210\u529f", (176 - font.stringWidth("\u53d1\u9001\u6210\u529f")) / 2, firstRowY, 20);
			graphics.drawString("\u8bf7\u7a0d\u5019...", (176 - font.stringWidth("\u8bf7\u7a0d\u5019...")) / 2, secondRowY, 20);
		} else
		if(gameState == 200)
		{
			graphics.setColor(0xbfa78e);
			graphics.fillRect(col1_X, secondRowY - 1, buttonW, h);
			graphics.fillRect(col2_X, secondRowY - 1, buttonW, h);
			graphics.setColor(0x3e2001);
			graphics.drawString("\u5bf9\u65b9\u5411\u4f60\u6c42\u548c", (176 - font.stringWidth("\u5bf9\u65b9\u5411\u4f60\u6c42\u548c")) / 2, firstRowY, 20);
			graphics.drawString("\u540c\u610f", col1_X, secondRowY, 20);
			graphics.drawString("\u62d2\u7edd", col2_X, secondRowY, 20);
			graphics.setColor(0xff0000);
			graphics.drawRect(dialogChoice ? col1_X : col2_X, secondRowY - 1, buttonW, h);
			// Shows drawCount centred in the gap between the two buttons.
			String s = drawCount + "";
			int x = col1_X + buttonW;
			graphics.drawString(s, x + ((col2_X - x) - graphics.getFont().stringWidth(s)) / 2, secondRowY, 20);
		} else
		if(gameState == 201)
		{
			graphics.setColor(0xce2001);
			graphics.drawString("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb", (176 - font.stringWidth("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb")) / 2, middleRowY, 20);
		} else
		if(gameState == 32 || gameState == 33 || gameState == 43 || gameState == 51 || gameState == 31 || gameState == 41)
		{
			String txt = "";
			if(gameState == 32)
				txt = "\u5bf9\u65b9\u8ba4\u8f93";
			else
			if(gameState == 33)
				txt = "\u5bf9\u65b9\u8d85\u65f6";
			else
			if(gameState == 43)
				txt = "\u4f60\u5df2\u8d85\u65f6";
			else
			if(gameState == 51)
				txt = "\u53cc\u65b9\u548c\u68cb";
			else
			if(gameState == 31)
				txt = "\u4f60\u5df2\u83b7\u80dc";
			else
			if(gameState == 41)
				txt = "\u5bf9\u65b9\u80dc";
			graphics.setColor(0x3e2001);
			graphics.drawString(txt, (176 - font.stringWidth(txt)) / 2, firstRowY, 20);
			graphics.drawString("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!", (176 - font.stringWidth("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!")) / 2, secondRowY, 20);
		} else
		if(gameState == 34)
		{
			graphics.setColor(0xce2001);
			graphics.drawString("\u5bf9\u65b9\u5f02\u5e38\u9000\u51fa", (176 - font.stringWidth("\u5bf9\u65b9\u5f02\u5e38\u9000\u51fa")) / 2, firstRowY, 20);
			graphics.drawString("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!", (176 - font.stringWidth("\u672c\u5c40\u6e38\u620f\u7ed3\u675f!")) / 2, secondRowY, 20);
		} else
		if(gameState == 13)
		{
			graphics.setColor(0xce2001);
			// Splits one fixed message after its fifth character into two centred rows.
			String s = "\u7981\u6b62\u957f\u5c06,\u5426\u5219\u5224\u8f93!".substring(0, 5);
			String s2 = "\u7981\u6b62\u957f\u5c06,\u5426\u5219\u5224\u8f93!".substring(5, "\u7981\u6b62\u957f\u5c06,\u5426\u5219\u5224\u8f93!".length());
			graphics.drawString(s, (176 - font.stringWidth(s)) / 2, firstRowY, 20);
			graphics.drawString(s2, (176 - font.stringWidth(s2)) / 2, secondRowY, 20);
			// After nextRetryCount has raised animStep, painting this dialog clears the hint count
			// and gameOver, returns to state 20, gives the black clock baseTime + 5 and restarts
			// the animator at 1000 ms before repainting.
			if(animStep > 0)
			{
				if(animator != null)
					animator.stop();
				animStep = 0;
				captureCount2 = 0;
				gameOver = false;
				gameState = 20;
				blackClock[1] = baseTime + 5;
				if(animator != null)
				{
					animator.setTiming(1000, 1000);
					animator.start();
				}
				gameCanvas.repaint();
			}
		}
	}

	/**
	 * Wraps each player's remark from x 18 to a width of 140; it returns early when neither remark
	 * is set.
	 */
	private void drawAvatars(Graphics graphics)
	{
		if(localPlayer.remark == null && opponentPlayer.remark == null)
			return;
		// Any exception from wrapping is ignored, so a failed remark just leaves the area as it
		// is.
		try
		{
			if(localPlayer.remark != null)
				drawWrappedText(graphics, localPlayer.remark, 18, avatarPositions[1], 140);
			if(opponentPlayer.remark != null)
				drawWrappedText(graphics, opponentPlayer.remark, 18, avatarPositions[0], 140);
		}
		catch(Exception ex) { }
	}

	/**
	 * Reads one player's statistics from keys suffixed with i + 1, so i = 0 reads "tscore1",
	 * "score1" and so on.
	 */
	public final void readPlayerRecord(Message record, int i, Player player)
	{
		// A missing or non-numeric value throws inside parsing and is only printed; fields set
		// before it keep their new values and later fields keep their old ones.
		try
		{
			Hashtable attrs = record.attributes;
			player.score = Long.parseLong((String)attrs.get((new StringBuffer("tscore"))
								.append(i + 1).toString()));

			player.numPlay = Long.parseLong((String)attrs.get((new StringBuffer("score"))
								.append(i + 1).toString()));

			player.setLevel(Integer.parseInt((String)attrs.get((new StringBuffer("level"))
								.append(i + 1).toString())));

			player.numPlayed = Long.parseLong((String)attrs.get((new StringBuffer("numberplay"))
								.append(i + 1).toString()));

			player.numWon = Long.parseLong((String)attrs.get((new StringBuffer("numberwin"))
								.append(i + 1).toString()));

			player.numLost = Long.parseLong((String)attrs.get((new StringBuffer("numberrunaway"))
								.append(i + 1).toString()));

			player.numDrawn = Long.parseLong((String)attrs.get((new StringBuffer("numbertie"))
								.append(i + 1).toString()));

			player.numWin = Long.parseLong((String)attrs.get((new StringBuffer("money"))
								.append(i + 1).toString()));

			Long.parseLong((String)attrs.get((new StringBuffer("currmoney"))
							.append(i + 1).toString()));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// mode 0 logs in, mode 1 reconnects and registers, modes 2-4 send further requests
	private void connectAndLogin(int mode)
	{
		try
		{
			if(mode == 1)
			{
				resetSession();
				// Tells the server the old user is quitting before the socket is closed.
				if(localPlayer.id != null && connection != null)
				{
					QuitRequest quit = new QuitRequest();
					quit.userId = localPlayer.id;
					connection.send(quit);
				}
				if(connection != null)
					connection.close();
				connection = null;
				// Waits one second before reopening.
				Thread.sleep(1000L);
			}
			// Modes 0, 2, 3 and 4 reuse an open connection; only a null connection is reopened.
			if(connection == null)
				connection = Connection.open(this, "chess.example", 5129, gameCanvas);

			if(mode == 0 || mode == 1)
			{
				LoginRequest login = new LoginRequest();
				login.put("authtype", "8");
				// Mode 1 logs in under the fixed name "register" instead of lastUserId.
				login.put("username", mode == 1 ? "register" : lastUserId);
				login.put("password", loginPassword);
				login.put("vender", lastMessage);
				login.put("model", "NOKIA_S60_176X208");
				login.put("version", "1.0.3");
				login.put("gameid", "1012");
				connection.send(login);
				showProgress(0);
			} else
			if(mode == 2)
			{
				showProgress(7);
				sendQuery();
			} else
			if(mode == 3)
			{
				showProgress(6);
				sendMoveRequest();
			} else
			if(mode == 4)
			{
				showProgress(8);
				ProfileRequest profile = new ProfileRequest();
				profile.put("userid", localPlayer.id);
				profile.put("authtype", "8");
				profile.put("nickname", aliasText);
				profile.put("icon", String.valueOf(iconId));
				profile.put("sex", String.valueOf(genderChoice));
				connection.send(profile);
			}
		}
		catch(Exception ex)
		{
			resetSession();
			ex.printStackTrace();
			errorMessage = "\u65e0\u6cd5\u8fde\u63a5\u6e38\u620f\u670d\u52a1\u5668, \u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e!";
			GameScreen screen;
			(screen = new GameScreen(this)).setScreen(1);
			screen.appendText(errorMessage);
			screen.addCommand(exitCommand);
			screen.setCommandListener(this);
			display.setCurrent(screen);
		}
	}

	/**
	 * Cancels and clears the reference, so a second call does nothing.
	 */
	public final void cancelPendingTask()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel();
			System.out.println("cancel task");
			pendingTask = null;
		}
	}

	// step -1 times out, 0-4 connect with that mode, 5 reports the match result
	public final void scheduleTask(final int startStep, long delayMs)
	{
		// Any earlier task stays scheduled on the Timer; only the reference is replaced.
		pendingTask = null;
		pendingTask = new java.util.TimerTask()
		{
			private int step;
			private final MainChess owner;

			{
				// Copies the final parameter into the task, so later calls cannot change this
				// task's step.
				owner = MainChess.this;
				step = 0;
				step = startStep;
			}

			public final void run()
			{
				if(step == -1)
				{
					owner.handleTimeout();
					return;
				}
				// Connecting runs on the Timer thread, not the caller's thread.
				if(step > -1 && step < 5)
				{
					connectWith(owner, step);
					return;
				}
				if(step == 5)
				{
					// matchEnding makes step 5 send the result only once until something else
					// clears it.
					if(owner.matchEnding)
						return;
					owner.matchEnding = true;
					// Sets the static drawOffered flag to true.
					MainChess.setSoundFlag(true);
					owner.localPlayer.lastSeat = 9;
					ResultRequest result;
					(result = new ResultRequest()).userId = owner.localPlayer.id;
					// The tie and run-away counts are sent as decimal strings.
					result.tieCount = (new StringBuffer()).append("").append(owner.localPlayer.numTie).toString();
					result.runAwayCount = (new StringBuffer()).append("").append(owner.localPlayer.numRunAway).toString();
					owner.connection.send(result);
				}
			}
		};
		// Runs once after delayMs on the shared Timer thread.
		scheduler.schedule(pendingTask, delayMs);
	}

	public static final Panel getPanel(MainChess chess)
	{
		return chess.panel;
	}

	public static final Panel setPanel(MainChess chess, Panel newPanel)
	{
		return chess.panel = newPanel;
	}

	public static final int getGameState(MainChess chess)
	{
		return chess.gameState;
	}

	public static final int[] getRedClock(MainChess chess)
	{
		return chess.redClock;
	}

	public static final int[] getMoveClock(MainChess chess)
	{
		return chess.moveClock;
	}

	public static final GameScreen getForm(MainChess chess)
	{
		return chess.gameCanvas;
	}

	/**
	 * Returns boardX.
	 */
	public static final int getTickCounter(MainChess chess)
	{
		return chess.boardX;
	}

	/**
	 * Calls sendGiveUp.
	 */
	public static final void resetGame(MainChess chess)
	{
		chess.sendGiveUp();
	}

	/**
	 * Returns clockUnit.
	 */
	public static final int getSecondsLeft(MainChess chess)
	{
		return chess.clockUnit;
	}

	public static final int[] getBlackClock(MainChess chess)
	{
		return chess.blackClock;
	}

	public static final int getHintCount(MainChess chess)
	{
		return chess.captureCount2;
	}

	public static final int setHintCount(MainChess chess, int value)
	{
		return chess.captureCount2 = value;
	}

	public static final int getDrawCount(MainChess chess)
	{
		return chess.drawCount;
	}

	/**
	 * Post-decrement returns the old value: from 3 it returns 3 and leaves 2.
	 */
	public static final int decrementDrawCount(MainChess chess)
	{
		return chess.drawCount--;
	}

	/**
	 * Calls sendGameEnd.
	 */
	public static final void startGame(MainChess chess)
	{
		chess.sendGameEnd();
	}

	/**
	 * Returns animStep and then increments it; the first call returns 0 and leaves 1, which
	 * triggers drawDialog's state 13 reset.
	 */
	public static final int nextRetryCount(MainChess chess)
	{
		return chess.animStep++;
	}

	public static final void connectWith(MainChess chess, int mode)
	{
		chess.connectAndLogin(mode);
	}

	/**
	 * Sets the static drawOffered flag and returns the value just stored.
	 */
	public static final boolean setSoundFlag(boolean offered)
	{
		return drawOffered = offered;
	}
}
