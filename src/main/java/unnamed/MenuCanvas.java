/*
 * A full-screen menu canvas for a 176x208 display that draws one of several layouts chosen by
 * screenId and turns key presses into selection, scrolling and calls back into MainChess. Callers
 * fill items, text and title, pick a layout with setState, and attach up to two soft-key commands
 * that paint draws in a 15-pixel bar below the 193-pixel content area. paint and keyPressed share
 * selectedIndex, firstRow, scrollOffset and the contentHeight and lineSpacing values that the
 * scrolling painters compute, so the scrolling keys depend on an earlier paint. pushState and
 * popState save and restore one level of screen, text, items and commands.
 */
package unnamed;

import com.game.chess.MainChess;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas
        extends FullCanvas {

    public byte[] payload;
    /**
     * Body of the scrolling text screen (1), built up with appendText and split into lines only at
     * paint time.
     */
    private String text = new String();
    public String title = new String();
    private String savedText;
    private String savedTitle;
    /**
     * Chooses both the painter and the key handling; the initial -1 matches no painter and falls
     * to the fallback key branch.
     */
    private int screenId = -1;
    private int savedScreenId;
    /**
     * Row count of the vertical list (screen 0) and one more than the side menu's row count; it
     * sets both the firstRow window size and the row heights.
     */
    private int visibleRows = 7;
    /**
     * Content tops below the title, one per screen, set in the constructor; setState starts
     * scrollOffset at the matching value so the first line lands right at that top.
     */
    private int textTop;
    private int listTop;
    private int menuTop;
    private int infoTop;
    private int gridTop;
    /**
     * Scroll position in the same units as contentHeight; a line is drawn at contentHeight -
     * scrollOffset + top, so when scrollOffset equals the top the first line sits at the top.
     */
    private int scrollOffset = 16;
    /**
     * Written by the two scrolling painters as the position just past the last wrapped line,
     * counted from the content top; the DOWN key limit reads it.
     */
    private int contentHeight = 0;
    /**
     * Line step set by the painters from the small font; it is 0 until a painter runs, so the
     * scroll keys move nothing before the first paint.
     */
    private int lineSpacing = 0;
    /**
     * Static, so every instance shares the medium font height measured by the latest constructor.
     */
    private static int fontHeight;
    /**
     * Text wraps once a line reaches 176 - 15 = 161 pixels wide.
     */
    private int textMargin = 15;
    /**
     * Top and bottom of the selected item in the scroll list, in contentHeight units, recorded
     * during paint and used to scroll the selection into view.
     */
    private int markerY = 0;
    private int selectedY = 0;
    /**
     * Rectangles {x, y, width, height} of the two boxes on the options screen (6), filled in by
     * the constructor.
     */
    private int[] firstOptionBounds = {0, 0, 0, 0};
    private int[] secondOptionBounds = {0, 0, 0, 0};
    private MainChess game;
    /**
     * Index of the item shown in the top row of the vertical list.
     */
    private int firstRow = 0;
    public boolean active = false;
    public boolean savedActive = false;
    /**
     * Vertical list only: draw items from a small left indent instead of centred; setState(0)
     * clears it.
     */
    public boolean leftAligned = false;
    /**
     * Display strings of the current screen; selectedIndex indexes this vector.
     */
    private Vector items = new Vector();
    private Vector savedItems = new Vector();
    public int selectedIndex = 0;

    /**
     * Pairs of {fill, border} colours; the row painters use the row index as the first subscript,
     * and entry 6's fill also colours the title band and the soft-key bar.
     */
    public static final int[][] palette = {
            {0xFCCF32, 0xBD7415}, {0xFB915D, 0xB22019},
            {0x29A9FB, 0x1943B2}, {0xA3EE51, 0x1D8707},
            {0xD08AFC, 0xA62FAD}, {0xFB915D, 0xB22019},
            {0xFCCF32, 0xBD7415}, {0x29A9FB, 0x1943B2}
    };

    /**
     * Height of the last vertical-list row drawn; paintVerticalList overwrites the constructor's
     * 193 / 7.
     */
    private int rowHeight;

    public Command leftCommand;
    public Command rightCommand;
    public Command savedLeftCommand;
    public Command savedRightCommand;
    /**
     * Receives both soft-key commands; keyPressed calls it directly, so it must be set whenever a
     * command is present.
     */
    public CommandListener commandListener;
    /**
     * While set, arrow keys on the text screen drive the game's menu cursor instead of scrolling,
     * and paint overlays game.drawMenu.
     */
    public boolean actionMode = false;
    /**
     * True only while paint runs; it is reset on both the normal and the exception exit.
     */
    public boolean painting = false;

    /**
     * Soft keys are handled first on every screen; other keys are mapped to game actions and
     * handled per screenId, and screens with no case here (2, 3, 6 and any other) use the wrapping
     * list logic at the end.
     */
    public final void keyPressed(int keyCode) {
        // While active is set, every key is ignored, soft keys included.
        if (active) {
            return;
        }
        // left soft key
        if (keyCode == -6) {
            if (leftCommand != null) {
                commandListener.commandAction(leftCommand, this);
            }
            return;
        }
        // right soft key
        if (keyCode == -7) {
            if (rightCommand != null) {
                commandListener.commandAction(rightCommand, this);
            }
            return;
        }
        switch (screenId) {
            case 1:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (!actionMode) {
                            // Scrolling up stops once scrollOffset is back at textTop; each step
                            // is one lineSpacing, so the last step can pass the limit by less than
                            // a line.
                            if (scrollOffset > textTop) {
                                scrollOffset -= lineSpacing;
                            }
                        } else {
                            game.moveMenuCursorUp();
                        }
                        repaint();
                        break;
                    case Canvas.DOWN:
                        if (!actionMode) {
                            // Stops at contentHeight - 193 + textTop, where the last line's top
                            // sits one lineSpacing above y 193; e.g. contentHeight 400 and textTop
                            // 20 stop it at 227.
                            if (scrollOffset < contentHeight - 193 + textTop) {
                                scrollOffset += lineSpacing;
                            }
                        } else {
                            game.moveMenuCursorDown();
                        }
                        repaint();
                        break;
                    case Canvas.FIRE:
                        if (actionMode) {
                            game.onKeyFire(keyCode);
                        }
                        break;
                }
                return;
            case 7:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        // The grid is two rows of four, indices 0-3 on top and 4-7 below, so UP
                        // and DOWN move by four, DOWN only onto a cell that holds an item. LEFT and
                        // RIGHT wrap around the whole list.
                        if (selectedIndex > 3) {
                            selectedIndex -= 4;
                        }
                        repaint();
                        break;
                    case Canvas.DOWN:
                        if (selectedIndex < 4 && selectedIndex + 4 < items.size()) {
                            selectedIndex += 4;
                        }
                        repaint();
                        break;
                    case Canvas.LEFT:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            // On an empty list this sets selectedIndex to -1.
                            selectedIndex = items.size() - 1;
                        }
                        repaint();
                        break;
                    case Canvas.RIGHT:
                        if (selectedIndex < items.size() - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                        repaint();
                        break;
                    case Canvas.FIRE:
                        game.onKeyFire(keyCode);
                        break;
                }
                return;
            case 5:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        // Screen 5 clamps at both ends without wrapping; paintScrollList then
                        // scrolls the selection into view.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                        repaint();
                        break;
                    case Canvas.DOWN:
                        if (selectedIndex < items.size() - 1) {
                            selectedIndex++;
                        }
                        repaint();
                        break;
                    case Canvas.FIRE:
                        game.onKeyFire(keyCode);
                        break;
                }
                return;
            case 0:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        // Wraps at both ends, then shifts firstRow so selectedIndex stays within
                        // the window of visibleRows rows.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = items.size() - 1;
                        }
                        if (selectedIndex < firstRow) {
                            firstRow = selectedIndex;
                        }
                        // Example: with 10 items and 7 rows, wrapping from 0 to 9 gives firstRow 9
                        // - 7 + 1 = 3, so items 3 to 9 are shown.
                        if (selectedIndex >= firstRow + visibleRows) {
                            firstRow = selectedIndex - visibleRows + 1;
                        }
                        // The game is told after selectedIndex has moved, so it sees the new
                        // index.
                        game.onKeyUp(keyCode);
                        repaint();
                        break;
                    case Canvas.DOWN:
                        if (selectedIndex < items.size() - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                        if (selectedIndex < firstRow) {
                            firstRow = selectedIndex;
                        }
                        if (selectedIndex >= firstRow + visibleRows) {
                            firstRow = selectedIndex - visibleRows + 1;
                        }
                        game.onKeyDown(keyCode);
                        repaint();
                        break;
                    case Canvas.LEFT:
                        game.onKeyLeft(keyCode);
                        repaint();
                        break;
                    case Canvas.RIGHT:
                        game.onKeyRight(keyCode);
                        repaint();
                        break;
                    case Canvas.FIRE:
                        game.onKeyFire(keyCode);
                        break;
                }
                return;
        }

        // Fallback for screens without their own case: UP and DOWN wrap over the items with no row
        // window; with no items UP sets selectedIndex to -1 and DOWN sets it to 0.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                System.out.println("press up select=" + selectedIndex + "item size=" + items.size());
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = items.size() - 1;
                }


                game.onKeyUp(keyCode);

                repaint();
                break;
            case Canvas.DOWN:
                System.out.println("press down select=" + selectedIndex + "item size=" + items.size());
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }


                game.onKeyDown(keyCode);

                repaint();
                break;
            case Canvas.LEFT:
                game.onKeyLeft(keyCode);
                repaint();
                break;
            case Canvas.RIGHT:
                game.onKeyRight(keyCode);
                repaint();
                break;
            case Canvas.FIRE:
                game.onKeyFire(keyCode);
                break;
        }
    }

    /**
     * Draws the screen's body, then the soft-key bar, then the game menu overlay when actionMode
     * is set, so the overlay covers everything else.
     */
    public final void paint(Graphics graphics) {
        painting = true;
        try {
            if (screenId == 1) {
                paintText(graphics);
            } else if (screenId == 3) {
                paintSideMenu(graphics);
            } else if (screenId == 0) {
                paintVerticalList(graphics);
            } else if (screenId == 5) {
                paintScrollList(graphics);
            } else if (screenId == 2) {
                // The painters below cover only 128x115, so the rest of the screen is cleared first.
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 176, 193);
                // game.screenState picks what the game draws; any other state leaves the cleared
                // white area.
                switch (game.screenState) {
                    case 13:
                        game.paintSplash(graphics);
                        break;
                    case 15:
                        game.paintDesk(graphics);
                        break;
                    case 16:
                        game.paintGame(graphics);
                        break;
                }
            } else if (screenId == 6) {
                paintOptions(graphics);
            }
            // The bar fills y 193 to 208: a white strip under two 87-pixel halves in
            // palette[6][0], with the left label anchored bottom-left at x 4 and the right label
            // bottom-right at x 172. The clip is reset first because paintOptions leaves it
            // limited to the content area.
            if (leftCommand != null || rightCommand != null) {
                int pad = 0;
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setClip(0, 0, 176, 208);
                int gapLeft = 0;
                int gapRight = 0;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 193, 176, 15);
                graphics.setColor(palette[6][0]);
                graphics.fillRect(0, 194, 87, 14);
                graphics.fillRect(88, 194, 87, 14);
                if (leftCommand != null) {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(leftCommand.getLabel(), 4, 208, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (rightCommand != null) {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(rightCommand.getLabel(), 172, 208, Graphics.BOTTOM | Graphics.RIGHT);
                }
            } else if (screenId == 1) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(palette[6][0]);
                graphics.fillRect(0, 193, 176, 15);
            }
            if (actionMode) {
                game.drawMenu(graphics);
            }
        } catch (Exception e) {
            painting = false;
            return;
        }
        painting = false;
    }

    /**
     * Draws the title band, the options background and the two boxes; selectedIndex 0 highlights
     * the first box and any other value highlights the second.
     */
    private void paintOptions(Graphics g) {
        g.setColor(MenuCanvas.palette[6][0]);
        g.fillRect(0, 0, 176, infoTop);

        g.setColor(104, 149, 253);

        g.fillRect(0, infoTop, 176, 193 - infoTop);

        g.setColor(0, 0, 0);

        lineSpacing = g.getFont().getHeight() + 4;

        int polyIndex = 0;
        int evenIndex = 0;
        int oddIndex = 0;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));


        if (title != null && title.length() != 0) {
            g.drawString(title, (176 - g.getFont().stringWidth(title)) / 2,
                    0, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.setClip(0, infoTop, 176, 193 - infoTop);

        // highlight behind the selected option
        g.setColor(255, 255, 255);
        // The highlight reaches 3 pixels past the box on every side, e.g. a box at (29, 53) sized
        // 117x24 gets a white rectangle at (26, 50) sized 123x30.
        if (selectedIndex == 0) {
            g.fillRect(firstOptionBounds[0] - 3, firstOptionBounds[1] - 3,
                    firstOptionBounds[2] + 6, firstOptionBounds[3] + 6);
        } else {
            g.fillRect(secondOptionBounds[0] - 3, secondOptionBounds[1] - 3,
                    secondOptionBounds[2] + 6, secondOptionBounds[3] + 6);
        }
        g.setColor(255, 255, 255);

        // Nested frames from the inside out: white, then red, then black on the box edge, after
        // which the orange fill covers the interior inside the white frame.
        g.drawRect(firstOptionBounds[0] + 2, firstOptionBounds[1] + 1,
                firstOptionBounds[2] - 3, firstOptionBounds[3] - 2);

        g.drawRect(secondOptionBounds[0] + 2, secondOptionBounds[1] + 1,
                secondOptionBounds[2] - 3, secondOptionBounds[3] - 2);

        g.setColor(168, 37, 27);

        g.drawRect(firstOptionBounds[0] + 1, firstOptionBounds[1],
                firstOptionBounds[2] - 2, firstOptionBounds[3] - 1);

        g.drawRect(secondOptionBounds[0] + 1, secondOptionBounds[1],
                secondOptionBounds[2] - 2, secondOptionBounds[3] - 1);

        g.setColor(0, 0, 0);

        g.drawRect(firstOptionBounds[0], firstOptionBounds[1],
                firstOptionBounds[2], firstOptionBounds[3]);

        g.drawRect(secondOptionBounds[0], secondOptionBounds[1],
                secondOptionBounds[2], secondOptionBounds[3]);


        g.setColor(251, 145, 93);

        g.fillRect(firstOptionBounds[0] + 3, firstOptionBounds[1] + 2,
                firstOptionBounds[2] - 4, firstOptionBounds[3] - 3);

        g.fillRect(secondOptionBounds[0] + 3, secondOptionBounds[1] + 2,
                secondOptionBounds[2] - 4, secondOptionBounds[3] - 3);

        // Labels need both items; with fewer, the boxes are drawn empty.
        if (items.size() < 2) {
            return;
        }
        g.setColor(0, 0, 0);
        // Each label starts 5 pixels into its box and is centred vertically by half the leftover
        // height.
        g.drawString((String) items.elementAt(0), firstOptionBounds[0] + 5,
                firstOptionBounds[1] +
                        (firstOptionBounds[3] - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
        g.drawString((String) items.elementAt(1), secondOptionBounds[0] + 5,
                secondOptionBounds[1] +
                        (secondOptionBounds[3] - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Lays every item out as wrapped lines in one column shifted by scrollOffset, draws the
     * selected item in white, adds a scroll bar when the content is taller than the screen, and
     * moves scrollOffset one line per paint until the selection is visible.
     */
    private void paintScrollList(Graphics g) {
        g.setColor(MenuCanvas.palette[6][0]);
        g.fillRect(0, 0, 176, menuTop);
        g.setColor(104, 149, 253);

        g.fillRect(0, menuTop, 176, 193 - menuTop);

        g.setColor(0, 0, 0);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));


        if (title != null && title.length() != 0) {
            g.drawString(title, (176 - g.getFont().stringWidth(title)) / 2,
                    0, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        lineSpacing = g.getFont().getHeight() * 4 / 3;

        contentHeight = menuTop;

        int listimit = 0;
        g.setClip(0, menuTop, 176, 193 - menuTop);


        for (int i = 0; i < items.size(); i++) {
            if (i == selectedIndex) {
                // markerY and selectedY bracket the selected item's lines and drive the
                // scroll-into-view step below.
                markerY = contentHeight;

                g.setColor(255, 255, 255);
            } else {
                g.setColor(0, 0, 0);
            }
            String remaining = (String) items.elementAt(i);
            int start = 0;
            int scan = 0;
            // wrap at newlines or when the line gets too wide
            while (remaining != null && remaining.length() != 0) {

                scan = remaining.indexOf("\n", start);

                // Same wrapping as paintText: a newline ends the line unless the text before it is
                // too wide, in which case scan walks right until the width reaches 161 or the
                // string ends.
                if (scan == -1 || g.getFont().stringWidth(remaining.substring(start, scan)) >= 176 - textMargin) {
                    for (scan = start + 1; scan < remaining.length() &&
                            g.getFont().stringWidth(remaining.substring(start, scan)) < 176 - textMargin;
                         scan++) {
                    }
                }
                // Only lines whose offset from scrollOffset fits in the visible height are drawn,
                // but contentHeight grows for every line, so later items and the scroll bar see
                // the full length.
                if (contentHeight - scrollOffset >= 0 && contentHeight - scrollOffset <= 193 - menuTop) {
                    g.drawString(remaining.substring(start, scan), 0,
                            contentHeight - scrollOffset + menuTop,
                            Graphics.TOP | Graphics.LEFT);
                    // listimit ends as the position of the last drawn line and places the scroll
                    // bar.
                    listimit = contentHeight;
                }
                contentHeight += lineSpacing;
                if (scan >= remaining.length()) {
                    break;
                }
                // A newline is consumed; after a width break the next line starts at the character
                // that did not fit.
                if (remaining.charAt(scan) == '\n') {
                    start = scan + 1;
                } else {
                    start = scan;
                }

                if (start >= remaining.length()) {
                    break;
                }
            }

            if (i == selectedIndex) {
                selectedY = contentHeight;
            }
        }
        if (contentHeight > 193) {

            // The bar's y is menuTop plus the last drawn line's share of the bar's travel; it
            // snaps to the top when not scrolled and to the bottom at the largest offset.
            int scroller = menuTop + ((listimit - menuTop) *
                    (193 - menuTop - MainChess.scrollBarImage.getHeight()))
                    / ((contentHeight - menuTop));
            if (scrollOffset == menuTop) {
                scroller = scrollOffset;
            } else if (scrollOffset >= contentHeight - 193 + menuTop) {
                scroller = 193 - MainChess.scrollBarImage.getHeight();
            }
            g.drawImage(MainChess.scrollBarImage, 176 -
                    MainChess.scrollBarImage.getWidth(), scroller,
                    Graphics.TOP | Graphics.LEFT);
        }

        // keep the selected item in view
        if (scrollOffset > menuTop && markerY <= scrollOffset) {
            // Each paint moves at most one line and calls repaint, so the following paints keep
            // stepping until markerY is below scrollOffset and selectedY lies within the visible
            // height.
            scrollOffset -= lineSpacing;
            repaint();
        }
        if (scrollOffset < contentHeight - 193 + menuTop &&
                selectedY > scrollOffset + 193 - menuTop) {
            scrollOffset +=
                    lineSpacing;
            repaint();
        }

        g.setClip(0, 0, 176, 208);

    }

    /**
     * Draws the title band and below it visibleRows - 1 coloured rows (six with the default 7)
     * splitting the height from listTop to 193; items past that count are not shown, and this list
     * does not scroll.
     */
    private void paintSideMenu(Graphics g) {
        int textY = 0;
        g.setColor(MenuCanvas.palette[6][0]);
        g.fillRect(0, 0, 176, listTop);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0, 0, 0);

        if (title != null && title.length() != 0) {
            g.drawString(title, (176 - g.getFont().stringWidth(title)) / 2,
                    0, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int nextY = listTop;
        int magicNum = 0;

        g.setColor(MenuCanvas.palette[0][1]);
        g.drawLine(0, nextY, 176, nextY + magicNum);
        g.drawLine(0, nextY + 1, 176, nextY + 1);

        for (int i = 1; i < visibleRows; i++) {
            // Row bottoms are listTop + (193 - listTop) * i / 6; with listTop 27 they fall at 54,
            // 82, 110, 137, 165 and 193, so the rounding is spread over the rows.
            int nextRow = listTop + ((193 - listTop) * i) / ((visibleRows - 1));
            int lineHeight = nextRow - nextY;

            // Row i uses palette[i], so the first row takes entry 1.
            g.setColor(MenuCanvas.palette[i][1]);

            g.drawRect(0, nextY + 1, 175, lineHeight - 1);
            g.drawRect(1, nextY + 2, 173, lineHeight - 3);
            g.setColor(MenuCanvas.palette[i][0]);
            g.fillRect(2, nextY + 1, 172, lineHeight - 2);
            if (i - 1 < items.size()) {
                g.setColor(0, 0, 0);
                String nextItem = (String) items.elementAt(i - 1);
                // Text is centred vertically inside the row's 3-pixel top frame and horizontally
                // within the 168 pixels that start at x 4.
                textY = 3 + ((lineHeight - 4) - g.getFont().getHeight()) / 2;
                g.drawString(nextItem,
                        4 + (168 - g.getFont().stringWidth(nextItem)) / 2,
                        nextY + textY, Graphics.TOP | Graphics.LEFT);

                if (i - 1 == selectedIndex) {
                    int selHeight = MainChess.menuItemImage.getHeight();
                    int selWidth = MainChess.menuItemImage.getWidth();
                    // x = 176 - width * 4 / 3 leaves a gap of a third of the marker's width to the
                    // right edge; the marker is centred vertically in the row.
                    int selX = 176 - selWidth * 4 / 3;
                    int selY = nextY + (lineHeight - selHeight) / 2;
                    g.drawImage(MainChess.menuItemImage, selX, selY, Graphics.LEFT | Graphics.TOP);
                }
            }
            nextY += lineHeight;
        }
    }

    /**
     * Fills the whole 193-pixel content area with visibleRows coloured rows showing items from
     * firstRow on, with no title; rows past the end of the list are drawn empty.
     */
    private void paintVerticalList(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int nextY = 0;
        int magicNum = 0;

        g.setColor(MenuCanvas.palette[0][1]);
        g.drawLine(0, nextY, 176, nextY + magicNum);
        g.drawLine(0, nextY + 1, 176, nextY + 1);

        for (int i = 0; i < visibleRows; i++) {
            // Row bottoms 193 * (i + 1) / 7 fall at 27, 55, 82, 110, 137, 165 and 193, giving
            // heights 27, 28, 27, 28, 27, 28 and 28.
            int nextRow = ((193 * (i + 1)) / visibleRows) + magicNum;
            rowHeight = nextRow - nextY;

            g.setColor(MenuCanvas.palette[i][1]);

            g.drawRect(0, nextY + 1, 175, rowHeight - 1);
            g.drawRect(1, nextY + 2, 173, rowHeight - 3);
            g.setColor(MenuCanvas.palette[i][0]);
            g.fillRect(2, nextY + 1, 172, rowHeight - 2);
            // i < items.size() - firstRow holds exactly when i + firstRow is a valid index.
            if (i < items.size() - firstRow) {
                g.setColor(0, 0, 0);
                String nextItem = (String) items.elementAt(i + firstRow);
                if (leftAligned) {
                    // The left indent is half the width of that one glyph in the small font.
                    g.drawString(nextItem, g.getFont().stringWidth("男") / 2,
                            nextY + (rowHeight - g.getFont().getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);

                } else {
                    g.drawString(nextItem, (176 - g.getFont().stringWidth(nextItem)) / 2,
                            nextY + (rowHeight - g.getFont().getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }

                if (i + firstRow == selectedIndex) {
                    int selHeight = MainChess.menuItemImage.getHeight();
                    int selWidth = MainChess.menuItemImage.getWidth();
                    int selX = 176 - selWidth * 4 / 3;
                    int selY = nextY + (rowHeight - selHeight) / 2;

                    g.drawImage(MainChess.menuItemImage, selX, selY, Graphics.LEFT | Graphics.TOP);
                }
            }
            nextY += rowHeight;
        }
    }

    /**
     * Wraps text into lines, draws those inside the scrolled window below the title, then a scroll
     * bar if the text is taller than the screen; the contentHeight and lineSpacing left here bound
     * the UP and DOWN scroll keys.
     */
    private void paintText(Graphics graphics) {
        graphics.setColor(MenuCanvas.palette[6][0]);
        // The title band is 7/6 of the medium font height, while the text starts at textTop, 4/3
        // of it; e.g. with height 16 the band is 18 and the text starts at 21.
        graphics.fillRect(0, 0, 176, fontHeight * 7 / 6);

        graphics.setColor(104, 149, 253);

        graphics.fillRect(0, fontHeight * 7 / 6, 176, 193 - textTop + 5);

        graphics.setColor(0, 0, 0);


        int std = 0;
        int remaining = 0;
        int scan = 0;


        contentHeight = textTop;

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));


        if (title != null && title.length() != 0) {
            graphics.drawString(title, (176 - graphics.getFont().stringWidth(title)) / 2,
                    0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        lineSpacing = graphics.getFont().getHeight() * 4 / 3;


        int listmit = 0;


        graphics.setClip(0, textTop, 176, 193 - textTop);

        // wrap at newlines or when the line gets too wide
        while (text != null && text.length() != 0) {

            // Line breaking: take the next newline; if none remains, or the text up to it is at
            // least 161 pixels wide, walk scan right from std + 1 until substring(std, scan)
            // reaches 161 pixels or the end. A blank line gives scan == std and draws an empty
            // line.
            scan = text.indexOf("\n", std);

            if (scan == -1 || graphics.getFont().stringWidth(text.substring(std, scan)) >= 176 - textMargin) {
                for (scan = std + 1; scan < text.length() &&
                        graphics.getFont().stringWidth(text.substring(std, scan)) < 176 - textMargin;
                     scan++) {
                }
            }
            // A line is visible when its offset from scrollOffset lies between 0 and the area
            // height 193 - textTop; e.g. scrollOffset = textTop puts the first line at y textTop.
            if (contentHeight - scrollOffset >= 0 && contentHeight - scrollOffset <= 193 - textTop) {

                graphics.drawString(text.substring(std, scan), 0, contentHeight - scrollOffset + textTop,
                        Graphics.TOP | Graphics.LEFT);
                listmit = contentHeight;
            }
            contentHeight += lineSpacing;
            // Stops at the end of the text, including when a trailing newline has just been
            // consumed.
            if (scan >= text.length()) {
                break;
            }

            if (text.charAt(scan) == '\n') {
                std = scan + 1;
            } else {
                std = scan;
            }

            if (std >= text.length()) {
                break;
            }
        }
        if (contentHeight > 193) {

            int scrollbarY = textTop + ((listmit - textTop) *
                    (193 - textTop - MainChess.scrollBarImage.getHeight()))
                    / (contentHeight - textTop);
            if (scrollOffset == textTop) {
                scrollbarY = scrollOffset;
            } else if (scrollOffset >= contentHeight - 193 + textTop) {
                scrollbarY = 193 - MainChess.scrollBarImage.getHeight();
            }
            graphics.drawImage(MainChess.scrollBarImage, 176 - MainChess.scrollBarImage.getWidth(),
                    scrollbarY, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip for whatever paint draws next.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Measures the medium font and derives each screen's top and the two option boxes from it;
     * listTop and the initial rowHeight are 193 / 7 = 27 whatever the font.
     */
    public MenuCanvas(MainChess game) {
        this.game = game;
        rowHeight = 193 / visibleRows;
        fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();

        textTop = fontHeight * 4 / 3;
        listTop = 193 / visibleRows;
        menuTop = fontHeight * 4 / 3;
        infoTop = fontHeight * 4 / 3;
        gridTop = fontHeight * 4 / 3;


        // Both boxes are 117 wide at x 29, centred on the 176-pixel width; the first starts two
        // font heights below infoTop and is 1.5 font heights tall, and the second follows after a
        // one-font-height gap, e.g. y 53 and 93 for height 16.
        firstOptionBounds[0] = 29;
        firstOptionBounds[1] = infoTop + fontHeight * 2;
        firstOptionBounds[2] = 117;
        firstOptionBounds[3] = fontHeight * 3 / 2;
        secondOptionBounds[0] = 29;
        secondOptionBounds[1] = firstOptionBounds[1] + firstOptionBounds[3] + fontHeight;
        secondOptionBounds[2] = 117;
        secondOptionBounds[3] = fontHeight * 3 / 2;
    }


    /**
     * BACK commands take the left soft key and every other type the right; each replaces whatever
     * held that slot.
     */
    public final void addCommand(Command command) {
        if (command.getCommandType() == Command.BACK) {
            leftCommand = command;
        } else {
            rightCommand = command;
        }
        repaint();
    }

    /**
     * Matched with equals against the left slot first; a command in neither slot changes nothing,
     * though a repaint is still requested.
     */
    public final void removeCommand(Command command) {
        if (command.equals(leftCommand)) {
            leftCommand = null;
        } else if (command.equals(rightCommand)) {
            rightCommand = null;
        }
        repaint();
    }

    public final void clearCommands() {
        leftCommand = null;
        rightCommand = null;
        repaint();
    }

    /**
     * Replaces the entry in place; Vector throws for an index outside 0 to size - 1.
     */
    public final void setItem(int index, String text) {
        items.setElementAt(text, index);
        repaint();
    }

    /**
     * Appends the id boxed as an Integer and, unlike setItem, requests no repaint.
     */
    public final void addItem(int imageId) {
        items.addElement(new Integer(imageId));
    }

    /**
     * Only displayText is appended, at the next index, and no repaint is requested.
     */
    public final void addItem(String displayText, Object payload) {
        items.addElement(displayText);
    }

    public final void clearText() {
        text = new String();
    }

    public final void clearItems() {
        items.removeAllElements();
    }

    /**
     * Text accumulates across calls until clearText; wrapping happens later, in paintText.
     */
    public final void appendText(String fragment) {
        text = text.concat(fragment);
    }

    /**
     * Out-of-range values, including any value on an empty list, fall back to 0.
     */
    public final void setSelectedIndex(int newIndex) {
        selectedIndex = newIndex;
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
    }

    /**
     * This clears the visible state without saving it. title and text become a single space, and
     * screenId, active and the saved state stay as they are.
     */
    public final void reset() {
        selectedIndex = 0;
        firstRow = 0;
        actionMode = false;
        scrollOffset = 16;
        contentHeight = 0;
        lineSpacing = 0;
        leftCommand = null;
        rightCommand = null;
        title = " ";
        items.removeAllElements();
        selectedIndex = 0;
        text = " ";
    }

    /**
     * Picks the layout and restarts the selection; scrollOffset starts at the screen's content top
     * so its first line is drawn right there, while screen 2 keeps the previous offset.
     */
    public final void setState(int screenToShow) {
        screenId = screenToShow;
        selectedIndex = 0;
        firstRow = 0;
        switch (screenToShow) {
            case 0:
                // Clearing leftAligned here means callers must set it after setState.
                leftAligned = false;
                break;
            case 3:
                scrollOffset = listTop;
                break;
            case 2:
                break;
            case 1:
                scrollOffset = textTop;
                break;
            case 5:
                // No break: case 5 continues into case 6 and ends with infoTop, which the
                // constructor makes equal to menuTop.
                scrollOffset = menuTop;
            case 6:
                scrollOffset = infoTop;
                break;
            case 7:
                scrollOffset = gridTop;
                break;
        }
    }

    /**
     * Only one level is saved, so a second full push overwrites the first. With save false
     * this just closes the popup and resets the selection, saving nothing.
     */
    public final void pushState(boolean save) {
        actionMode = false;
        selectedIndex = 0;
        firstRow = 0;
        if (!save) {
            return;
        }
        scrollOffset = 16;
        contentHeight = 0;
        lineSpacing = 0;
        savedScreenId = screenId;
        savedTitle = title;
        title = " ";
        savedText = text;
        text = "";
        // The commands move aside so the pushed screen starts with no soft keys; popState puts
        // these back.
        savedLeftCommand = leftCommand;
        savedRightCommand = rightCommand;
        leftCommand = null;
        rightCommand = null;
        savedItems.removeAllElements();
        // Items are copied element by element into the separate saved vector, since items itself
        // is emptied and refilled for the new screen.
        for (int i = 0; i < items.size(); i++) {
            savedItems.addElement(items.elementAt(i));
        }
        items.removeAllElements();
    }

    /**
     * This restores what the last full pushState saved and goes through setState, so selection
     * and scroll start over. savedItems is emptied afterwards, so a second pop with no push in
     * between leaves the list empty.
     */
    public final void popState() {
        selectedIndex = 0;
        firstRow = 0;
        if (screenId == 0) {
            if (selectedIndex < firstRow) {
                firstRow = selectedIndex;
            }
            if (selectedIndex >= firstRow + visibleRows) {
                firstRow = selectedIndex - visibleRows + 1;
            }
        }
        actionMode = false;
        scrollOffset = 16;
        contentHeight = 0;
        lineSpacing = 0;
        // setState runs before the saved text and items return, zeroing the selection and
        // replacing the 16 set above with the saved screen's starting offset.
        setState(savedScreenId);
        title = savedTitle;
        text = savedText;
        // Both slots are emptied and then refilled from the saved pair, either of which may be
        // null.
        clearCommands();
        leftCommand = savedLeftCommand;
        rightCommand = savedRightCommand;
        items.removeAllElements();
        for (int i = 0; i < savedItems.size(); i++) {
            items.addElement(savedItems.elementAt(i));
        }
        savedItems.removeAllElements();
    }
}
