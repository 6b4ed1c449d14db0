/*
 * Part of a MIDlet that fills player records from server seat messages, formats a player's stats
 * as display text, and applies control events to the menu canvas. Connection errors log out and
 * disconnect; the event path first waits up to a second on synClass.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public class MainChess extends MIDlet implements Runnable, CommandListener {
    
    /* 按钮 */
	public static final Command 注册按钮 = new Command("注册", Command.BACK, 1);
	
	/* 按钮区域 x, y, width, height */
	public static final int[] mianFeiButtonRightArea = { 156, 56, 13, 32 };
	
	/* 状态 */
	public static int screenState;
	
	/**
	 * Cleared by handleEvent after any action, so a non-null value is an event not yet handled.
	 */
	private ControlMessage pendingEvent;
	
	private Object synClass = new Object();
    
	private int nextState;
	
    private String errorInfo;
    
    /* 游戏画布 */
    private MenuCanvas menuCanvas;


	/* 处理连接错误事件 */
	public final void onConnectionError(Exception e) {
		logout("连接中止,请再试!");
		handleDisconnect();
	}
	
	
	
	/* 从消息中取得新玩家信息 */
	public final void parsePlayerInfo(SeatMessage message, PlayerInfo playerInfo) {
		// Each numeric field goes through parseInt or parseLong, so a missing or non-numeric field
		// throws NumberFormatException partway, leaving earlier fields already set.
		Hashtable args = message.fields;
		playerInfo.id = (String) args.get("userid");
		playerInfo.nick = (String) args.get("nickname");
		playerInfo.setHead(Integer.parseInt((String) args.get("icon")));
		playerInfo.male = Integer.parseInt((String) args.get("sex")) == 1;
		playerInfo.score = Long.parseLong((String) args.get("score"));
		playerInfo.setLevel(Integer.parseInt((String) args.get("level")));
		playerInfo.numPlayed = Long.parseLong((String) args.get("numberplay"));
		playerInfo.numWon = Long.parseLong((String) args.get("numberwin"));
		playerInfo.numLost = Long.parseLong((String) args.get("numberrunaway"));
		playerInfo.numDrawn = Long.parseLong((String) args.get("numbertie"));
		// The "money" field lands in numWin, which buildPlayerInfoText shows as total wealth.
		playerInfo.numWin = Long.parseLong((String) args.get("money"));
		System.out.println(playerInfo);
	}
	
	
	public final String buildPlayerInfoText(PlayerInfo playerInfo) {
		StringBuffer textBuf = new StringBuffer();
		textBuf.append(" 性  别: " + playerInfo.getSexName() + "\n");
		textBuf.append(" 等  级: " + playerInfo.getLevelName() + "\n");
		textBuf.append(" 总  分: " + playerInfo.score + "\n");
		textBuf.append(" 总财富数:" + playerInfo.numWin + "蛙币" + "\n");
		textBuf.append(" 总局数: " + playerInfo.numPlayed + "\n");
		textBuf.append(" 胜局数: " + playerInfo.numWon + "\n");
		textBuf.append(" 平局数: " + playerInfo.numDrawn + "\n");
		textBuf.append(" 断线率: " + playerInfo.getWinRate());
		return textBuf.toString();
	}

	/* 处理场景事件 */
	private void handleEvent(ControlMessage event) {
		int exitType = 0;
		switch (event.action) {
			case 0 :
				/* 退出当前状态 */
				menuCanvas.popState();
				// The screen moves to whatever nextState holds, so it must be set before this
				// event is handled.
				screenState = nextState;
				menuCanvas.inputLocked = menuCanvas.active;
				menuCanvas.repaint();
				break;
			case 1 :
				/* 连接错误: 稍等后断开 */
				synchronized (synClass) {
					try {
						// Returns after one second unless notified on synClass; an interruption is
						// caught, so the disconnect still runs.
						synClass.wait(1000L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handleDisconnect();
				break;
			default :
				break;
		}
		// Runs for every action, unknown ones included.
		pendingEvent = null;
	}


	
}
