/*
 * Runs the screen side of a networked xiangqi game in a MIDP MIDlet. It paints the board, pieces,
 * cursors, clock bars and dialogs onto a 176x208 canvas, turns key presses into cursor moves and
 * piece selections, checks moves against the piece rules, and sends move and end-of-game requests
 * over the connection. The integer gameState steers everything: key handling, menu contents,
 * cursor drawing and the animation branch all switch on it, and sending a request changes it. The
 * board is a [row][col] grid of piece codes in which 8 marks an empty cell, codes below 8 are the
 * local side and codes above 8 the other side, with row 0 drawn at the bottom. Painting has side
 * effects: in state 21, drawMoveAnimation finishes the incoming move and sets gameState back to
 * 10.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainChess extends MIDlet implements Runnable, CommandListener {
   private boolean isLoggedIn = false;
   private boolean finished = false;
   private static Image bgImage;
   private static Image pieceImage;
   private static Image boardImage2;

   private boolean gameOver;
   /**
    * Yes/no choice of the end-of-game dialog; LEFT or RIGHT toggles it, and sendGameEnd resets it
    * to false.
    */
   private boolean dialogChoice;
   /**
    * Values used here are 10 (choosing a piece), 11 (choosing a target), 12 (after sending a move
    * or giving up), 20 to 22, 51, 100, 101, 102 and 200.
    */
   private int gameState;
   private int pendingAction;
   /**
    * State that handleBack restores when the player answers no in dialog state 100 or 101.
    */
   private int moveTimeout;
   /**
    * Set to 2 by sendGameEnd when the state-101 dialog is confirmed.
    */
   private int endReason;
   private String chatMessage;

   /**
    * Step counter of the state-21 animation; the target blinks on even values, the hint shows
    * after step 2, and the move is applied once it reaches 8.
    */
   private int animStep;
   /**
    * Size of one cell in the bgImage sprite sheet, used both to centre a piece on its point and to
    * clip the sheet.
    */
   private int pieceWidth;
   private int pieceHeight;
   /**
    * When 1, drawMoveAnimation shows hintImage over the own general after step 2; cleared when the
    * animation finishes.
    */
   private int captureCount2;

   // 棋盘状态矩阵（二维坐标，0-8列，0-9行）
   private final int[][] boardState;
   private final int[] cursor;       // 主光标位置
   /**
    * In state 11 this is the target cursor; sendMove moves the selected piece to it.
    */
   private final int[] lastPosB;     // 辅助光标位置 / 选中位置
   private final int[] animFrom;     // 动画起点
   private final int[] animTo;       // 动画终点
   /**
    * sendMove updates this whenever piece 4 moves; isLegalMove reads both general positions for
    * its facing-generals checks.
    */
   private final int[] ownGeneralPosition;  // 己方将位置
   private final int[] enemyGeneralPosition; // 对方将位置

   public PlayerInfo localPlayer;
   public PlayerInfo opponentPlayer;
   public volatile GameConnection connection;
   private MenuCanvas gameCanvas;

   /**
    * Shown only while a target is being chosen: selectPiece adds it and sendMove removes it.
    */
   private final Command cancelMoveCommand;

   // 主绘制入口
   public final void paintBoard(Graphics g) {
      // The whole screen is cleared first, so nothing from the last frame remains even when
      // playClosed stops all later drawing.
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 208);
      if (playClosed) return;

      // 1. 棋盘背景
      g.drawImage(pieceImage, 0, 0, 0);
      // 2. 玩家头像
      drawPlayerNames(g);
      // 3. 棋子
      drawPieces(g);
      // 4. 时钟条
      drawTimers(g);
      drawClockBars(g);
      // 5. 光标
      drawCursor(g);
      // 6. 移动动画
      drawMoveAnimation(g);
      // 7. 对话框
      if (gameOver) drawDialog(g);

      // Drawn last, on top of every other layer, including the dialog.
      drawAvatars(g);
   }

   /**
    * Rectangles are {x, y, width, height}; drawTimers fills loginButtonBounds for the red clock
    * and buttonBoundsRight for the black clock.
    */
   public static final int[] loginButtonBounds = {156, 109, 13, 33};
   public static final int[] buttonBoundsRight = {156, 56, 13, 32};
   /**
    * Boxes at the right edge: the top box shows opponentPlayer and the bottom box localPlayer.
    */
   public static final int[] topAvatarBox = {148, 2, 26, 26};
   public static final int[] bottomAvatarBox = {148, 164, 26, 26};
   public static final int[] avatarPositions = {26, 124};
   /**
    * roomColumns and refreshInterval serve as the avatar image width and height when it is centred
    * in its box.
    */
   public static int roomColumns;
   public static int refreshInterval;

   // 绘制两位头像
   private void drawPlayerNames(Graphics g) {
      // Centres the image with a 2-pixel shift to the right; with roomColumns 20, topX = 148 + (26
      // - 20) / 2 + 2 = 153.
      int topX = topAvatarBox[0] + (topAvatarBox[2] - roomColumns) / 2 + 2;
      int topY = topAvatarBox[1] + (topAvatarBox[3] - refreshInterval) / 2;
      drawScrollImage(g, topX, topY, opponentPlayer.head);
      int botX = bottomAvatarBox[0] + (bottomAvatarBox[2] - roomColumns) / 2 + 2;
      int botY = bottomAvatarBox[1] + (bottomAvatarBox[3] - refreshInterval) / 2;
      drawScrollImage(g, botX, botY, localPlayer.head);
   }

   private static Image hintImage;
   public static final Command okCommand;
   public static Command menuCommand;

   /**
    * When false, sendMove mirrors coordinates before sending, and drawPieces swaps the sprite rows
    * used by the two sides.
    */
   public static boolean boardFlipped;
   // 动画和时钟
   public static int chessTime;
   /**
    * Upper cap applied when redClock[1] is refreshed after an incoming move.
    */
   public static int baseTime;
   /**
    * Stopped before moves and end requests; restarted with configure(1000, 1000) after an incoming
    * move is applied.
    */
   private MainChess$2 animator;
   /**
    * One entry per player: receiveMessage resets index 0 for localPlayer and index 1 for
    * opponentPlayer.
    */
   private final int[] moveClock;
   /**
    * sendMove (as sparetime) and drawTimers read index 0; index 1 is set from index 0 when an
    * incoming move finishes.
    */
   private final int[] redClock;
   private final int[] blackClock;

   private int blinkTimer;

   /**
    * When true, painting stops after clearing the screen and every key is ignored.
    */
   private boolean playClosed;

   /**
    * 处理 Canvas 按键输入
    */
   public final void handleKey(int keyCode) {
      if (playClosed) return;
      // Game actions follow the MIDP Canvas constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
      int gameAction = gameCanvas.getGameAction(keyCode);
      // An open popup takes every key, so nothing reaches the board or the dialog behind it.
      if (gameCanvas.popupOpen) {
         switch (gameAction) {
            case 1: // UP
               gameCanvas.popup.clearCommands();
               gameCanvas.repaint();
               break;
            case 6: // DOWN
               gameCanvas.popup.clearText();
               gameCanvas.repaint();
               break;
            case 8: // FIRE
               handleCommand(gameCanvas.popup.getSelectedItem());
         }
      } else if (gameOver) {
         // Only these dialog states react to keys; any other state with gameOver set ignores
         // input.
         if (gameState == 100 || gameState == 101 || gameState == 200) {
            if (gameAction == 2 || gameAction == 5) {
               dialogChoice = !dialogChoice;
               gameCanvas.repaint();
            } else if (gameAction == 8) {
               handleBack();
            }
         }
      } else if (gameState == 10) {
         // Any key clears both players' remarks, so a shown remark lasts until the next key press
         // in state 10 or 11.
         localPlayer.remark = null;
         opponentPlayer.remark = null;
         // 移动主光标
         switch (gameAction) {
            case 1: // UP
               // UP raises the row because row 0 is drawn lowest; all four directions wrap, so UP
               // from row 9 goes to row 0.
               cursor[1] = cursor[1] < 9 ? cursor[1] + 1 : 0;
               break;
            case 2: // LEFT
               cursor[0] = cursor[0] > 0 ? cursor[0] - 1 : 8;
               break;
            case 5: // RIGHT
               cursor[0] = cursor[0] < 8 ? cursor[0] + 1 : 0;
               break;
            case 6: // DOWN
               cursor[1] = cursor[1] > 0 ? cursor[1] - 1 : 9;
               break;
            case 8: // FIRE
               selectPiece();
               break;
            default:
               break;
         }
         gameCanvas.repaint();
      } else if (gameState == 11) {
         localPlayer.remark = null;
         opponentPlayer.remark = null;
         switch (gameAction) {
            case 1: // UP
               lastPosB[1] = lastPosB[1] < 9 ? lastPosB[1] + 1 : 0;
               break;
            case 2: // LEFT
               lastPosB[0] = lastPosB[0] > 0 ? lastPosB[0] - 1 : 8;
               break;
            case 5: // RIGHT
               lastPosB[0] = lastPosB[0] < 8 ? lastPosB[0] + 1 : 0;
               break;
            case 6: // DOWN
               lastPosB[1] = lastPosB[1] > 0 ? lastPosB[1] - 1 : 9;
               break;
            case 8: // FIRE
               moveTargetCursor();
               break;
            default:
               break;
         }
         gameCanvas.repaint();
      }
   }

   private void moveTargetCursor() {
      // At this point cursor holds the selected piece and lastPosB holds the target.
      int selectedPiece = boardState[cursor[1]][cursor[0]];
      boolean legal = isLegalMove(selectedPiece, cursor[0], cursor[1], lastPosB[0], lastPosB[1]);
      if (legal) {
         sendMove();
      } else if (boardState[lastPosB[1]][lastPosB[0]] < 8) {
         cursor[0] = lastPosB[0];
         cursor[1] = lastPosB[1];
      }
   }

   private void selectPiece() {
      // Only own pieces (codes below 8) can be selected; FIRE on an empty or enemy cell is
      // ignored.
      if (boardState[cursor[1]][cursor[0]] < 8) {
         lastPosB[0] = cursor[0];
         lastPosB[1] = cursor[1];
         gameState = 11;
         // Both commands are removed and okCommand is added before cancelMoveCommand; sendMove
         // does the reverse to bring menuCommand back.
         gameCanvas.removeCommand(menuCommand);
         gameCanvas.removeCommand(okCommand);
         gameCanvas.addCommand(okCommand);
         gameCanvas.addCommand(cancelMoveCommand);
      }
   }

   private void handleBack() {
      if (gameState == 100 || gameState == 101) {
         // Yes sends the end request; no restores the state saved in moveTimeout and closes the
         // dialog.
         if (dialogChoice) {
            sendGameEnd();
         } else {
            gameState = moveTimeout;
            gameOver = false;
         }
      } else if (gameState == 200) {
         // In state 200 both answers are sent; the answer travels in the request's state field.
         sendGameEnd();
      }
      gameCanvas.repaint();
   }

   private void sendMove() {
      if (animator != null) animator.stop();
      int pieceType = boardState[cursor[1]][cursor[0]];
      MoveRequest moveReq = new MoveRequest();
      moveReq.put("userid", localPlayer.id);
      // pieceNames is indexed by the code itself when flipped and by code + 7 otherwise, so the
      // array must cover code + 7.
      moveReq.put("chessman", boardFlipped ? pieceNames[pieceType] : pieceNames[pieceType + 7]);
      // An unflipped board sends mirrored coordinates: column 2, row 0 goes out as fromx 6, fromy
      // 9.
      moveReq.put("fromx", String.valueOf(boardFlipped ? cursor[0] : 8 - cursor[0]));
      moveReq.put("fromy", String.valueOf(boardFlipped ? cursor[1] : 9 - cursor[1]));
      moveReq.put("tox", String.valueOf(boardFlipped ? lastPosB[0] : 8 - lastPosB[0]));
      moveReq.put("toy", String.valueOf(boardFlipped ? lastPosB[1] : 9 - lastPosB[1]));
      // Seconds in redClock[0] rounded to the nearest minute: 150 gives 2 + 1 = 3, and 149 gives
      // 2.
      moveReq.put("sparetime", String.valueOf(redClock[0] / 60 + (redClock[0] % 60 >= 30 ? 1 : 0)));
      connection.send(moveReq);

      // The local board is updated right after sending, without waiting for a reply.
      gameState = 12;
      playStepSound();
      // The source is cleared before the target is written; any piece on the target is
      // overwritten, which is the capture.
      boardState[cursor[1]][cursor[0]] = 8;
      boardState[lastPosB[1]][lastPosB[0]] = pieceType;
      // The own general's position must follow piece 4, or isLegalMove would run its
      // facing-generals checks on a stale column.
      if (pieceType == 4) {
         ownGeneralPosition[0] = lastPosB[0];
         ownGeneralPosition[1] = lastPosB[1];
      }
      cursor[0] = lastPosB[0];
      cursor[1] = lastPosB[1];

      gameCanvas.removeCommand(okCommand);
      gameCanvas.removeCommand(cancelMoveCommand);
      gameCanvas.addCommand(okCommand);
      gameCanvas.addCommand(menuCommand);
   }

   private void sendGameEnd() {
      // The animator keeps running only when state 200 is answered no.
      if (animator != null && (gameState != 200 || dialogChoice)) animator.stop();
      EndGameRequest endReq = new EndGameRequest();
      // In state 200 the request names opponentPlayer; otherwise it names localPlayer.
      endReq.put("requestplayer", gameState == 200 ? opponentPlayer.id : localPlayer.id);
      endReq.put("endtype", gameState == 101 ? "1" : "0");
      // In state 200 the field is "1" for yes and "2" for no; in other states it is "0".
      endReq.put("state", gameState == 200 ? dialogChoice ? "1" : "2" : "0");
      connection.send(endReq);

      if (gameState == 101 && dialogChoice) {
         endReason = 2;
      }

      // State 200 with yes moves to 51, and with no moves to 20 and closes the dialog; states 100
      // and 101 move to 102 with the dialog still shown.
      if (gameState == 200) {
         gameState = dialogChoice ? 51 : 20;
      } else {
         gameState = 102;
      }

      if (gameState == 20) {
         gameOver = false;
      }
      // Reset so the next dialog opens on no.
      dialogChoice = false;
   }

   private void sendGiveUp() {
      if (animator != null) animator.stop();
      EndGameRequest endReq = new EndGameRequest();
      endReq.put("requestplayer", localPlayer.id);
      endReq.put("endtype", "2");
      endReq.put("state", "3");
      connection.send(endReq);
      gameState = 12;
      gameCanvas.popupOpen = false;
   }

   // 接收聊天/备注消息
   public final void receiveMessage(String userId, String remark) {
      // userId must not be null, because equals is called on it; an id that matches neither player
      // is ignored.
      if (userId.equals(localPlayer.id)) {
         localPlayer.remark = remark;
         moveClock[0] = 0;
      } else if (userId.equals(opponentPlayer.id)) {
         opponentPlayer.remark = remark;
         moveClock[1] = 0;
      }
   }

   // 菜单构建
   private void buildMenu() {
      // Item positions shift with state: states 10 and 11 give five items, or six with the draw
      // item when drawCount2 > 0; other states give four.
      gameCanvas.popup.clearItems();
      gameCanvas.popup.appendText("返     回");
      if (gameState == 10 || gameState == 11) {
         if (drawCount2 > 0) {
            gameCanvas.popup.appendText("求     和");
         }
         gameCanvas.popup.appendText("认     输");
      }
      gameCanvas.popup.appendText("聊     天");
      // chatMessage is appended as an item of its own, right after the chat entry.
      gameCanvas.popup.appendText(chatMessage);
      gameCanvas.popup.appendText("玩家信息");
   }

   // 移动校验
   // 根据棋子类型校验移动是否合法（象棋规则）
   private boolean isLegalMove(int pieceType, int fromX, int fromY, int toX, int toY) {
      // Neither side may land on a piece of its own side; the empty code 8 passes both tests.
      if (pieceType > 8 && boardState[toY][toX] > 8) return false;
      if (pieceType < 8 && boardState[toY][toX] < 8) return false;
      // For any piece but the general, when both generals share a column and the piece starts
      // below the enemy general's row, the occupied cells between them are counted, stopping once
      // the count passes 1.
      if (pieceType != 4 && ownGeneralPosition[0] == enemyGeneralPosition[0] && fromY < enemyGeneralPosition[1]) {
         int count = 0;
         for (int y = ownGeneralPosition[1] + 1; y < enemyGeneralPosition[1]; ++y) {
            if (boardState[y][ownGeneralPosition[0]] != 8) ++count;
            if (count > 1) break;
         }
         // Moving the only piece between the generals out of their column is illegal; with
         // generals in column 4 and one blocker at (4,3), a move to (3,3) returns false.
         if (count == 1 && fromX == ownGeneralPosition[0] && toX != ownGeneralPosition[0]) return false;
      } else if (pieceType == 4) {
         // For the general, the scan runs upward from the destination; the move is illegal if the
         // first occupied cell above it holds 14.
         for (int y1 = toY + 1; y1 < 10; ++y1) {
            if (boardState[y1][toX] != 8 && boardState[y1][toX] != 14) break;
            if (boardState[y1][toX] == 14) return false;
         }
      }

      switch (pieceType) {
         case 0: // 车
            // Rook: a straight line only, with every cell strictly between the two points empty.
            if (toX == fromX && toY != fromY) {
               if (toY > fromY) {
                  for (int y2 = 1; y2 < toY - fromY; ++y2) {
                     if (boardState[fromY + y2][fromX] != 8) return false;
                  }
               } else {
                  for (int y3 = 1; y3 < fromY - toY; ++y3) {
                     if (boardState[toY + y3][fromX] != 8) return false;
                  }
               }
               return true;
            }
            if (toX != fromX && toY == fromY) {
               if (toX > fromX) {
                  for (int x = 1; x < toX - fromX; ++x) {
                     if (boardState[fromY][fromX + x] != 8) return false;
                  }
               } else {
                  for (int x2 = 1; x2 < fromX - toX; ++x2) {
                     if (boardState[fromY][toX + x2] != 8) return false;
                  }
               }
               return true;
            }
            return false;
         case 1: // 马
            // Horse: each of the eight L-shaped targets needs an empty leg cell next to the source
            // along the two-step axis; (4,0) to (5,2) needs [1][4] empty.
            if (toX - fromX == 1 && -toY + fromY == 2 && boardState[fromY - 1][fromX] == 8) return true;
            if (toX - fromX == 2 && -toY + fromY == 1 && boardState[fromY][fromX + 1] == 8) return true;
            if (toX - fromX == 2 && toY - fromY == 1 && boardState[fromY][fromX + 1] == 8) return true;
            if (toX - fromX == 1 && toY - fromY == 2 && boardState[fromY + 1][fromX] == 8) return true;
            if (-toX + fromX == 1 && toY - fromY == 2 && boardState[fromY + 1][fromX] == 8) return true;
            if (-toX + fromX == 2 && toY - fromY == 1 && boardState[fromY][fromX - 1] == 8) return true;
            if (-toX + fromX == 2 && -toY + fromY == 1 && boardState[fromY][fromX - 1] == 8) return true;
            if (-toX + fromX == 1 && -toY + fromY == 2 && boardState[fromY - 1][fromX] == 8) return true;
            return false;
         case 2: // 象
            // Elephant: exactly two diagonal steps, staying within rows 0 to 4, with the midpoint
            // empty.
            if (Math.abs(toX - fromX) == 2 && Math.abs(toY - fromY) == 2 && toY <= 4) {
               if (toY > fromY && toX > fromX && boardState[fromY + 1][fromX + 1] != 8) return false;
               if (toY > fromY && toX < fromX && boardState[fromY + 1][fromX - 1] != 8) return false;
               if (toY < fromY && toX > fromX && boardState[fromY - 1][fromX + 1] != 8) return false;
               if (toY < fromY && toX < fromX && boardState[fromY - 1][fromX - 1] != 8) return false;
               return true;
            }
            return false;
         case 3: // 士
            // Advisor: one diagonal step, ending within columns 3 to 5 and rows 0 to 2.
            if (Math.abs(toX - fromX) == 1 && Math.abs(toY - fromY) == 1 && toX >= 3 && toX < 6 && toY <= 2) return true;
            return false;
         case 4: // 帅
            // General: one orthogonal step, ending within the same columns 3 to 5 and rows 0 to 2.
            if ((Math.abs(toX - fromX) == 1 && toY == fromY || Math.abs(toY - fromY) == 1 && toX == fromX) && toX >= 3 && toX < 6 && toY <= 2) {
               return true;
            }
            return false;
         case 5: // 炮
            // Cannon: the occupied cells between source and target are counted; with none the
            // target must be empty, with exactly one it must be occupied, and two or more make the
            // move illegal.
            if (toX == fromX && toY != fromY) {
               if (toY > fromY) {
                  int count2 = 0;
                  for (int y4 = 1; y4 < toY - fromY; ++y4) {
                     if (boardState[fromY + y4][fromX] != 8) ++count2;
                  }
                  if (count2 == 1 || count2 <= 0) {
                     if (count2 == 0 && boardState[toY][toX] != 8) return false;
                     if (count2 == 1 && boardState[toY][toX] == 8) return false;
                     return true;
                  }
                  return false;
               }
               int count2 = 0;
               for (int y4 = 1; y4 < fromY - toY; ++y4) {
                  if (boardState[toY + y4][fromX] != 8) ++count2;
               }
               if (count2 == 1 || count2 <= 0) {
                  if (count2 == 0 && boardState[toY][toX] != 8) return false;
                  if (count2 == 1 && boardState[toY][toX] == 8) return false;
                  return true;
               }
               return false;
            }
            if (toX != fromX && toY == fromY) {
               if (toX > fromX) {
                  int count2 = 0;
                  for (int x3 = 1; x3 < toX - fromX; ++x3) {
                     if (boardState[fromY][fromX + x3] != 8) ++count2;
                  }
                  if (count2 > 1) return false;
                  if (count2 == 0 && boardState[toY][toX] != 8) return false;
                  if (count2 == 1 && boardState[toY][toX] == 8) return false;
                  return true;
               }
               int count2 = 0;
               for (int x3 = 1; x3 < fromX - toX; ++x3) {
                  if (boardState[fromY][toX + x3] != 8) ++count2;
               }
               if (count2 > 1) return false;
               if (count2 == 0 && boardState[toY][toX] != 8) return false;
               if (count2 == 1 && boardState[toY][toX] == 8) return false;
               return true;
            }
            return false;
         case 6: // 兵
            // Pawn: one step forward (row + 1) anywhere; a sideways step of one column only on
            // rows above 4.
            if (toY - fromY == 1 && toX == fromX && toY <= 4) return true;
            if (toX - fromX == 1 && toY == fromY && toY > 4) return true;
            if (-toX + fromX == 1 && toY == fromY && toY > 4) return true;
            if (toX == fromX && toY - fromY == 1 && toY > 4) return true;
            return false;
      }
      // Codes outside 0 to 6 reach this line and count as legal once the landing checks pass.
      return true;
   }

   // 棋子绘制
   private void drawPieces(Graphics g) {
      for (int row = 0; row < 10; ++row) {
         for (int col = 0; col < 9; ++col) {
            int piece;
            if ((piece = boardState[row][col]) != 8) {
               // Points are 17 pixels apart, with column 0 at x 8 and row 0 at y 168, so row 9
               // sits at y 15.
               int drawX = 8 + col * 17 - pieceWidth / 2;
               int drawY = 168 - row * 17 - pieceHeight / 2;
               // Clipping to one cell and shifting the sheet left by code * pieceWidth shows only
               // that piece's sprite.
               g.setClip(drawX, drawY, pieceWidth, pieceHeight);
               if (piece < 8) {
                  g.drawImage(bgImage, drawX - piece * pieceWidth, drawY - (boardFlipped ? 0 : pieceHeight), 0);
               } else {
                  // Codes of the other side use sheet column code - 10 and the opposite sprite
                  // row.
                  g.drawImage(bgImage, drawX - (piece - 10) * pieceWidth, drawY - (boardFlipped ? pieceHeight : 0), 0);
               }
            }
         }
      }
      // Restores the full-screen clip for the layers drawn next.
      g.setClip(0, 0, 176, 208);
   }

   private int captureCount;
   private int cursorHeight;
   private int drawCount2;

   private void resetCursor() {
      // The cursor moves only when it is unset (-1) or sits on an enemy piece; the -1 test comes
      // first, so the array is never indexed with -1.
      if (cursor[0] == -1 || boardState[cursor[1]][cursor[0]] > 8) {
         // The scan runs from row 9 downward, left to right, and takes the first own piece; if
         // there is none, the cursor stays where it was.
         for (int row = 9; row >= 0; --row) {
            for (int col = 0; col < 9; ++col) {
               if (boardState[row][col] < 8) {
                  cursor[0] = col;
                  cursor[1] = row;
                  return;
               }
            }
         }
      }
   }

   // 光标绘制（选中光标与目标光标）
   private void drawCursor(Graphics g) {
      int drawX;
      int drawY;
      if (gameState == 10 || gameState == 11) {
         // boardImage2 is a strip of cursor frames, each captureCount wide: frame 0 over an own
         // piece, frame 1 elsewhere, frame 2 on a legal target and frame 3 on an illegal one.
         drawX = 8 + cursor[0] * 17 - captureCount / 2;
         drawY = 168 - cursor[1] * 17 - cursorHeight / 2 - 1;
         if (boardState[cursor[1]][cursor[0]] < 8) {
            g.setClip(drawX, drawY, captureCount, cursorHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(boardImage2, drawX, drawY, 20);
         } else {
            g.setClip(drawX, drawY, captureCount, cursorHeight);
            g.drawImage(boardImage2, drawX - captureCount, drawY, 20);
         }
         if (gameState != 10) {
            drawX = 8 + lastPosB[0] * 17 - captureCount / 2;
            drawY = 168 - lastPosB[1] * 17 - cursorHeight / 2 - 1;
            // Legality is checked again on every paint, so the target frame follows the target
            // cursor.
            if (isLegalMove(boardState[cursor[1]][cursor[0]], cursor[0], cursor[1], lastPosB[0], lastPosB[1])) {
               g.setClip(drawX, drawY, captureCount, cursorHeight);
               g.drawImage(boardImage2, drawX - 2 * captureCount, drawY, 20);
            } else {
               g.setClip(drawX, drawY, captureCount, cursorHeight);
               g.drawImage(boardImage2, drawX - 3 * captureCount, drawY, 20);
            }
         }
      } else if ((gameState == 20 || gameState == 21 || gameState == 22) && cursor[0] != -1) {
         drawX = 8 + cursor[0] * 17 - captureCount / 2;
         drawY = 168 - cursor[1] * 17 - cursorHeight / 2 - 1;
         g.setClip(drawX, drawY, captureCount, cursorHeight);
         g.drawImage(boardImage2, drawX - captureCount, drawY, 20);
      }
      g.setClip(0, 0, 176, 208);
   }

   // 移动动画绘制（目标位置闪烁）
   private void drawMoveAnimation(Graphics g) {
      int drawX;
      int drawY;
      // Nothing is drawn unless both columns lie within 0 to 8, so -1 means there is no move to
      // show.
      if (animFrom[0] >= 0 && animFrom[0] <= 8 && animTo[0] >= 0 && animTo[0] <= 8) {
         if (gameState == 10 || gameState == 11 || gameState == 12 || gameState == 22 || gameState == 20) {
            if (animFrom[0] != -1) {
               drawX = 8 + animFrom[0] * 17 - captureCount / 2;
               drawY = 168 - animFrom[1] * 17 - cursorHeight / 2 - 1;
               g.setClip(drawX, drawY, captureCount, cursorHeight);
               // Outside state 21, the origin of the last move is marked with frame 1.
               g.drawImage(boardImage2, drawX - captureCount, drawY, 20);
            }
         } else if (gameState == 21) {
            drawX = 8 + animFrom[0] * 17 - captureCount / 2;
            drawY = 168 - animFrom[1] * 17 - cursorHeight / 2 - 1;
            g.setClip(drawX, drawY, captureCount, cursorHeight);
            g.drawImage(boardImage2, drawX, drawY, 20);
            // After eight steps the incoming move is applied here, during painting: the piece
            // moves from animFrom to animTo, and the state returns to 10.
            if (animStep >= 8) {
               if (animator != null) animator.stop();
               animStep = 0;
               captureCount2 = 0;
               int movingPiece = boardState[animFrom[1]][animFrom[0]];
               boardState[animFrom[1]][animFrom[0]] = 8;
               boardState[animTo[1]][animTo[0]] = movingPiece;
               // animFrom keeps the landing cell, so later paints mark it.
               animFrom[0] = animTo[0];
               animFrom[1] = animTo[1];
               playStepSound();
               gameState = 10;
               // If the incoming piece landed under the cursor, resetCursor moves the cursor to an
               // own piece.
               resetCursor();
               // redClock[1] takes redClock[0], or baseTime + 1 when redClock[0] is larger than
               // baseTime.
               redClock[1] = redClock[0] > baseTime ? baseTime + 1 : redClock[0];
               if (animator != null) {
                  animator.configure(1000, 1000);
                  animator.start();
               }
               g.setClip(0, 0, 176, 208);
               // Returns without drawing the blink, after asking for a fresh paint of the new
               // position.
               gameCanvas.repaint();
               return;
            }
            // The target blinks because frame 2 is drawn only on even steps.
            if (animStep % 2 == 0) {
               drawX = 8 + animTo[0] * 17 - captureCount / 2;
               drawY = 168 - animTo[1] * 17 - cursorHeight / 2 - 1;
               g.setClip(drawX, drawY, captureCount, cursorHeight);
               g.drawImage(boardImage2, drawX - 2 * captureCount, drawY, 20);
            }
            if (captureCount2 == 1 && animStep > 2) {
               // Centred on the own general's column, with the image's bottom edge at the
               // general's point.
               drawX = 8 + ownGeneralPosition[0] * 17 - hintImage.getWidth() / 2;
               drawY = 168 - ownGeneralPosition[1] * 17 - hintImage.getHeight();
               g.setClip(drawX, drawY, hintImage.getWidth(), hintImage.getHeight());
               g.drawImage(hintImage, drawX, drawY, 20);
            }
         }
         g.setClip(0, 0, 176, 208);
      }
   }

   public static final Command registerCommand = new Command("注册", 2, 1);
   /**
    * Indexed by sendMove with pieceType, or pieceType + 7 when the board is not flipped.
    */
   private final String[] pieceNames;

   private void drawTimers(Graphics g) {
      g.setColor(255, 255, 255);
      // Bar height = (chessTime - minutes of blackClock[0] rounded up) * 32 / chessTime; chessTime
      // 10 with a clock of 125 gives (10 - 3) * 32 / 10 = 22.
      int blackTimerH = (chessTime - blackClock[0] / 60 - (blackClock[0] % 60 > 0 ? 1 : 0)) * buttonBoundsRight[3] / chessTime;
      g.fillRect(buttonBoundsRight[0], buttonBoundsRight[1], buttonBoundsRight[2], blackTimerH);
      // Same formula for the red clock, using the 33-pixel bar.
      int redTimerH = (chessTime - redClock[0] / 60 - (redClock[0] % 60 > 0 ? 1 : 0)) * loginButtonBounds[3] / chessTime;
      g.fillRect(loginButtonBounds[0], loginButtonBounds[1], loginButtonBounds[2], redTimerH);
   }

}
