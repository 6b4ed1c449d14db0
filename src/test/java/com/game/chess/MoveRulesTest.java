/*
 * Checks MainChess's private isLegalMove, called by reflection, for each kind of piece on small
 * hand-built positions. board rewrites the game's own board array and king positions before each
 * case, so every case starts from an empty board with only the two kings plus the pieces it names.
 * Squares are board[y][x] seen from the phone's side: its pieces start at row 0, and the other
 * side's king stands at row 9.
 */
package com.game.chess;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** MainChess.isLegalMove for each piece, on boards set up in the phone's own view. */
public class MoveRulesTest {

    private static MainChess game;
    private static Method isLegalMove;

    @BeforeClass
    public static void startPhone() throws Exception {
        game = Phone.start();
        // Looked up once with its five int parameters (piece, from x, from y, to x, to y) and made
        // accessible, so every test can call it.
        isLegalMove = MainChess.class.getDeclaredMethod("isLegalMove", int.class, int.class, int.class, int.class, int.class);
        isLegalMove.setAccessible(true);
    }

    /** Kings on their home squares, then each {piece, x, y} placed. */
    private static void board(int[]... pieces) {
        int[][] board = (int[][]) Phone.field(MainChess.class, game, "board");
        for (int[] row : board) {
            // 8 fills every square without a piece. Own pieces are numbered below 8 and the other
            // side's from 10 up, 14 being its king.
            java.util.Arrays.fill(row, 8);
        }
        board[0][4] = 4;
        board[9][4] = 14;
        int[] mine = (int[]) Phone.field(MainChess.class, game, "myKingPos");
        int[] enemy = (int[]) Phone.field(MainChess.class, game, "enemyKingPos");
        // The king positions are kept apart from the board as {x, y} and must match the squares
        // set just above.
        mine[0] = 4;
        mine[1] = 0;
        enemy[0] = 4;
        enemy[1] = 9;
        for (int[] p : pieces) {
            board[p[2]][p[1]] = p[0];
        }
    }

    private static boolean legal(int piece, int fx, int fy, int tx, int ty) throws Exception {
        return (Boolean) isLegalMove.invoke(game, piece, fx, fy, tx, ty);
    }

    @Test
    public void chariotNeedsAClearLineAndNoOwnPieceAtTheEnd() throws Exception {
        // Chariot at (0,0): (0,2) is open, but (0,5) lies past the own pawn at (0,3). (1,0) holds
        // its own horse, and (1,1) is not on a straight line.
        board(new int[] {0, 0, 0}, new int[] {6, 0, 3}, new int[] {1, 1, 0});
        assertTrue(legal(0, 0, 0, 0, 2));
        assertFalse(legal(0, 0, 0, 0, 5));
        assertFalse(legal(0, 0, 0, 1, 0));
        assertFalse(legal(0, 0, 0, 1, 1));
    }

    @Test
    public void horseIsStoppedByItsLeg() throws Exception {
        // With the own pawn at (2,0) beside it, the horse at (1,0) cannot reach (3,1). A piece at
        // (1,1) blocks (2,2), even an enemy one.
        board(new int[] {1, 1, 0}, new int[] {6, 2, 0});
        assertTrue(legal(1, 1, 0, 2, 2));
        assertTrue(legal(1, 1, 0, 0, 2));
        assertFalse(legal(1, 1, 0, 3, 1));
        board(new int[] {1, 1, 0}, new int[] {16, 1, 1});
        assertFalse(legal(1, 1, 0, 2, 2));
    }

    @Test
    public void elephantIsStoppedByItsEyeAndTheRiver() throws Exception {
        // The elephant's jump from (2,0) to (4,2) is blocked by anything on (3,1). From (2,4),
        // reaching (4,6) would cross into rows 5 and up.
        board(new int[] {2, 2, 0});
        assertTrue(legal(2, 2, 0, 4, 2));
        board(new int[] {2, 2, 0}, new int[] {6, 3, 1});
        assertFalse(legal(2, 2, 0, 4, 2));
        board(new int[] {2, 2, 4});
        assertFalse(legal(2, 2, 4, 4, 6));
    }

    @Test
    public void advisorAndKingStayInThePalace() throws Exception {
        // The enemy pawn at (4,5) keeps the kings from facing on file 4, so only palace limits
        // decide these king moves: (3,2) to (3,3) leaves the palace, and (4,0) to (3,1) is
        // diagonal.
        board(new int[] {3, 3, 0}, new int[] {16, 4, 5});
        assertTrue(legal(3, 3, 0, 4, 1));
        assertFalse(legal(3, 3, 0, 2, 1));
        assertFalse(legal(3, 5, 2, 6, 3));
        assertTrue(legal(4, 4, 0, 4, 1));
        assertFalse(legal(4, 4, 0, 3, 1));
        assertFalse(legal(4, 3, 2, 3, 3));
    }

    @Test
    public void kingsMayNotFaceEachOther() throws Exception {
        board(new int[] {0, 3, 5});
        // Nothing stands between (4,1) and the enemy king at (4,9), so that king move is refused.
        // The chariot at (4,5) is the only blocker on file 4: sliding it to (3,5) opens the file,
        // while (4,7) keeps it closed.
        assertFalse(legal(4, 4, 0, 4, 1));
        board(new int[] {0, 3, 5}, new int[] {16, 3, 9});
        assertTrue(legal(4, 4, 0, 3, 0));
        board(new int[] {0, 4, 5});
        assertFalse(legal(0, 4, 5, 3, 5));
        assertTrue(legal(0, 4, 5, 4, 7));
    }

    @Test
    public void aimingTheKingLeavesItsSquare() throws Exception {
        board(new int[] {6, 4, 3});
        // The check moves the king to test the new square, but myKingPos must read {4, 0} again
        // afterwards.
        assertTrue(legal(4, 4, 0, 4, 1));
        assertArrayEquals(new int[] {4, 0}, (int[]) Phone.field(MainChess.class, game, "myKingPos"));
    }

    @Test
    public void cannonCapturesOnlyOverOneScreen() throws Exception {
        board(new int[] {5, 1, 2}, new int[] {16, 1, 6}, new int[] {11, 1, 9});
        // Cannon at (1,2): plain moves need a clear path, as to (1,5), and a capture needs exactly
        // one piece between. (1,9) is taken over the screen at (1,6). Taking (1,6) has no screen,
        // and (1,7) is an empty square past the screen. With a second piece at (1,3), (1,9) is
        // refused.
        assertTrue(legal(5, 1, 2, 1, 5));
        assertTrue(legal(5, 1, 2, 1, 9));
        assertFalse(legal(5, 1, 2, 1, 6));
        assertFalse(legal(5, 1, 2, 1, 7));
        board(new int[] {5, 1, 2}, new int[] {6, 1, 3}, new int[] {16, 1, 6}, new int[] {11, 1, 9});
        assertFalse(legal(5, 1, 2, 1, 9));
    }

    @Test
    public void pawnGoesSidewaysOnlyAcrossTheRiver() throws Exception {
        board(new int[] {6, 0, 3}, new int[] {6, 2, 5});
        // Before the river, at row 3, the pawn only goes forward. At row 5 it may also go
        // sideways, but never back toward row 0.
        assertTrue(legal(6, 0, 3, 0, 4));
        assertFalse(legal(6, 0, 3, 1, 3));
        assertTrue(legal(6, 2, 5, 3, 5));
        assertTrue(legal(6, 2, 5, 2, 6));
        assertFalse(legal(6, 2, 5, 2, 4));
    }
}
