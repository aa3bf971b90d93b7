/*
 * Drives a stack of nested scrolling menus: each level shows one column of items, and choosing an
 * entry can open the column that entry names as a new level on top. items holds one list per
 * column, and columns holds one short array of layout values per column, read as width, visible
 * rows, description rows, restore flag, centre flag and x/y offsets. handleInput, called each
 * frame, first applies pending pushes and pops, then reads TouchInput and reports moves, choices
 * and back presses. paintItems draws every level the GameState allows and hands per-item drawing
 * to its hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList {

    /**
     * Panel width and height of the level last drawn by paintItems; xOffset and yOffset are its
     * top-left corner.
     */
    public int x;
    public int y;
    public int xOffset;
    public int yOffset;
    /**
     * Description rows of the level last drawn; a nonzero value adds a description area below the
     * list.
     */
    public int rowCount;
    /**
     * 5 when the last drawn list needs a scrollbar, else 0; row highlights are narrowed by it.
     */
    public int scrollWidth;
    public int padding = 5;
    /**
     * Height returned by the last description draw; key 10 pages textScroll until it reaches this.
     */
    private int textHeight = 0;
    /**
     * Offset into the description text, reset whenever the cursor moves or the level changes.
     */
    public int textScroll = 0;
    private Vector[] items;
    private short[][] columns;
    /**
     * Last cursor per column, restored on entry when that column's index 3 value is nonzero.
     */
    private int[] savedCursors;
    /**
     * Four ints per level (column, cursor, scrollStart, scrollEnd), so 20 entries cover depths 0
     * to 4; the top level's scroll values live in the fields and are copied in only on a push.
     */
    private int[] cursorStack = new int[20];
    /**
     * Per-level flag that highlights every row of that level; cleared when the level is popped.
     */
    private boolean[] marked = new boolean[20];
    public int depth;
    private int column;
    private int cursor;
    /**
     * Count of levels that handleInput pops before it reads keys.
     */
    public int pendingMoves;
    /**
     * Positive to push targetColumn, negative to pop one level; applied at the start of the next
     * handleInput, not immediately.
     */
    private int pendingAction;
    private int targetColumn;
    private int scrollStart;
    private int scrollEnd;
    /**
     * Auto-repeat phase (0 to 2) and held-frame count for the up key; down uses the matching pair.
     */
    private int upRepeat;
    private int upRepeatCount;
    private int downRepeat;
    private int downRepeatCount;
    public boolean fastScroll;
    public boolean compact;
    public boolean large;
    /**
     * Selects the corner tile set used by drawFrame.
     */
    public static int style;

    public MenuList(Vector[] items, short[][] columns) {
        this.items = items;
        this.columns = columns;
        savedCursors = new int[items.length];
        reset();
    }

    /**
     * Starting cursor for a column: 0 when its index 3 value is 0, otherwise the cursor last saved
     * for it.
     */
    private int columnCursor(int col) {
        if (columns[col][3] == 0) return 0;
        return savedCursors[col];
    }

    public final void reset() {
        column = 0;
        depth = 0;
        cursorStack[1] = cursorStack[0] = 0;
        pendingAction = 0;
        pendingMoves = 0;
        cursor = columnCursor(column);
        clampScroll();
    }

    /**
     * Level accessors read stack entries; the top level's cursor entry is refreshed only by
     * handleInput and setCursor, so it can lag one call behind a move.
     */
    public final int getColumn(int level) {
        return cursorStack[level * 4];
    }

    public final Vector getColumnItems(int level) {
        return items[cursorStack[level * 4]];
    }

    public final int getCursor(int level) {
        return cursorStack[level * 4 + 1];
    }

    /**
     * Returns null for an empty column; an ItemRef entry is resolved through GameData.findItem.
     */
    public final Object getSelectedItem(int level) {
        Vector vector;
        if ((vector = items[cursorStack[level * 4]]).size() > 0) {
            Object selected;
            if ((selected = vector.elementAt(cursorStack[level * 4 + 1])) instanceof ItemRef) {
                return GameData.findItem(((ItemRef) selected).index);
            }
            return selected;
        }
        return null;
    }

    /**
     * Updates every stack level showing that column and its saved cursor; if it is the live
     * column, also the cursor, with the scroll window reset to the top before clamping.
     */
    public final void setCursor(int col, int value) {
        for (int level = 0; level <= depth; level++) {
            if (col == cursorStack[level * 4]) {
                cursorStack[level * 4 + 1] = value;
            }
        }
        savedCursors[col] = value;
        if (column == col) {
            cursor = value;
            scrollStart = 0;
            clampScroll();
        }
    }

    public final void setMarked(int index, boolean value) {
        marked[index] = value;
    }

    public final boolean isMarked(int index) {
        return marked[index];
    }

    /**
     * Applies one pending action. A push saves the live scroll window into the current level and
     * opens targetColumn at its starting cursor with the window at the top; a push with a negative
     * targetColumn does nothing. A pop clears the level's mark and restores the level below.
     */
    private void updateStack() {
        if (pendingAction > 0 && targetColumn >= 0) {
            cursorStack[depth * 4 + 2] = scrollStart;
            cursorStack[depth * 4 + 3] = scrollEnd;
            depth++;
            column = targetColumn;
            cursor = columnCursor(column);
            cursorStack[depth * 4] = column;
            cursorStack[depth * 4 + 1] = cursor;
            scrollStart = 0;
            clampScroll();
        }
        if (pendingAction < 0) {
            setMarked(depth, false);
            --depth;
            column = cursorStack[depth * 4];
            cursor = cursorStack[depth * 4 + 1];
            scrollStart = cursorStack[depth * 4 + 2];
            scrollEnd = cursorStack[depth * 4 + 3];
        }
        pendingAction = 0;
        textScroll = 0;
    }

    private void moveCursor(int delta) {
        // Wraps around both ends: with 5 items, cursor 0 and delta -1 give 4. Callers only call it
        // for a non-empty list.
        cursor = (cursor + delta + items[column].size()) % items[column].size();
        clampScroll();
        textScroll = 0;
    }

    /**
     * Keeps the window [scrollStart, scrollEnd), one visible-row count long, valid and holding the
     * cursor; an out-of-range cursor resets to 0. With 4 visible rows and the window at 0..4,
     * moving the cursor to 6 gives scrollEnd 7 and scrollStart 3.
     */
    private void clampScroll() {
        int size = items[column].size();
        if (cursor < 0) cursor = 0;
        if (cursor >= size) cursor = 0;
        if (scrollStart <= 0) {
            scrollStart = 0;
            scrollEnd = columns[column][1];
        }
        // Slides the window back toward 0 when the list has shrunk below its end.
        while (scrollStart > 0 && size < scrollEnd) {
            --scrollStart;
            scrollEnd = scrollStart + columns[column][1];
        }
        if (cursor < scrollStart) {
            scrollStart = cursor;
            scrollEnd = scrollStart + columns[column][1];
        }
        if (cursor >= scrollEnd) {
            scrollEnd = cursor + 1;
            scrollStart = scrollEnd - columns[column][1];
        }
    }

    /**
     * Returns 0 when nothing happened, 1 for a cursor move or description page, 2 when an entry
     * was chosen and 3 for back.
     */
    public final int handleInput() {
        // Each pass applies one action, and pendingMoves turns into pops, so at depth 3 with
        // pendingMoves 2 the loop ends at depth 1; a push reported by the previous call is applied
        // first.
        while (pendingAction != 0 || pendingMoves > 0) {
            updateStack();
            if (pendingMoves > 0) {
                pendingAction = -1;
                pendingMoves--;
            }
        }
        clampScroll();
        // Copies the live cursor into the stack so getCursor sees it.
        cursorStack[depth * 4 + 1] = cursor;
        if (items[column].size() > 0) {
            // Up is key 2, or key 4 when fastScroll is set. Holding it moves on the first frame,
            // then after five idle frames every third frame: the phase goes 1, 2, stays 2 until
            // the held count passes 3, then cycles 0, 1, 2.
            if (!TouchInput.isKeyDown(2) && (!fastScroll || !TouchInput.isKeyDown(4))) {
                upRepeat = 0;
                upRepeatCount = 0;
            } else {
                if (upRepeat < 2 || ++upRepeatCount > 3) {
                    upRepeat = ++upRepeat % 3;
                }
                if (upRepeat == 1) {
                    moveCursor(-1);
                    return 1;
                }
            }
            // Down mirrors up with keys 3 and 5 and is checked only when up did not move.
            if (!TouchInput.isKeyDown(3) && (!fastScroll || !TouchInput.isKeyDown(5))) {
                downRepeat = 0;
                downRepeatCount = 0;
            } else {
                if (downRepeat < 2 || ++downRepeatCount > 3) {
                    downRepeat = ++downRepeat % 3;
                }
                if (downRepeat == 1) {
                    moveCursor(1);
                    return 1;
                }
            }
            // Key 6 chooses the entry, and its column becomes the level opened on the next call;
            // entries must be Fighter, Item or ItemRef.
            if (TouchInput.isKeyDown(6)) {
                TouchInput.releaseAllKeys();
                pendingAction = 1;
                Object item;
                if ((item = items[column].elementAt(cursor)) instanceof Fighter) {
                    targetColumn = ((Fighter) item).column;
                } else if (item instanceof Item) {
                    targetColumn = ((Item) item).column;
                } else {
                    targetColumn = GameData.findItem(((ItemRef) item).index).column;
                }
                // Remembers the cursor so a column with a nonzero restore value reopens here.
                savedCursors[column] = cursor;
                return 2;
            }
        }
        // Key 7 is checked even on an empty list; it schedules a pop only above the root level but
        // always returns 3.
        if (TouchInput.isKeyDown(7)) {
            TouchInput.releaseAllKeys();
            if (depth > 0) {
                pendingAction = -1;
            }
            savedCursors[column] = cursor;
            return 3;
        }
        if (TouchInput.isKeyDown(10)) {
            TouchInput.releaseAllKeys();
            // Pages the description by the column's description-row count and wraps to the start:
            // with a step of 3 and textHeight 7 the offset goes 0, 3, 6, 0.
            if (textScroll + columns[column][2] < textHeight) {
                textScroll += columns[column][2];
            } else {
                textScroll = 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Draws each stack level from the root up that state.showsLevel accepts; lower levels use
     * their saved cursor and scroll window, the top level the live fields. Any exception ends the
     * frame's drawing after it is printed.
     */
    public final void paintItems(GameState state, Graphics graphics) {
        int width;
        int height;
        // Large mode centres against a fixed 176 by 220 area instead of the view size.
        if (large) {
            width = 176;
            height = 220;
        } else {
            width = GameConfig.viewWidth;
            height = GameConfig.viewHeight;
        }
        try {
            for (int level = 0; level <= depth; level++) {
                if (state.showsLevel(level)) {
                    int col = cursorStack[level * 4];
                    int cur = level == depth ? cursor : cursorStack[level * 4 + 1];
                    int sStart = level == depth ? scrollStart : cursorStack[level * 4 + 2];
                    int sEnd = level == depth ? scrollEnd : cursorStack[level * 4 + 3];
                    Vector list = items[col];
                    x = columns[col][0];
                    // Panel height is visible rows times line height, plus the description rows
                    // and twice the padding when there are any: 5 rows, 2 description rows, line
                    // height 16 and padding 5 give 80 + 32 + 10 = 122.
                    y = columns[col][1] * GameConfig.lineHeight;
                    rowCount = columns[col][2];
                    if (rowCount != 0) {
                        y += rowCount * GameConfig.lineHeight + padding * 2;
                    }
                    xOffset = columns[col][5];
                    yOffset = columns[col][6];
                    // An offset of -1 centres the panel; a 120-wide panel in 176 starts at 28.
                    if (xOffset == -1) {
                        xOffset = (width - x) / 2;
                    }
                    if (yOffset == -1) {
                        yOffset = (height - y) / 2;
                    }
                    Object selected = null;
                    // A true return from paintOverlay means the state has drawn this level itself.
                    if (!state.paintOverlay(graphics, level)) {
                        if (!compact) {
                            drawPanel(graphics, xOffset, yOffset, x, y, padding);
                        }
                        scrollWidth = list.size() > columns[col][1] ? 5 : 0;
                        if (scrollWidth > 0) {
                            int scrollX = xOffset + x;
                            if (compact) scrollX -= 3;
                            int trackH = columns[col][1] * GameConfig.lineHeight;
                            graphics.setColor(0x666666);
                            graphics.fillRect(scrollX, yOffset, 3, trackH);
                            graphics.setColor(0xAAAAAA);
                            // Thumb position and size scale with the list length, and a thumb
                            // ending within 2 px of the track end is stretched to meet it: track
                            // 80, 12 items, 5 rows and start 7 give a thumb at 46, height 33,
                            // stretched to 34.
                            int thumbY = sStart * trackH / list.size();
                            int thumbH = columns[col][1] * trackH / list.size();
                            if (Math.abs(thumbY + thumbH - trackH) < 2) {
                                thumbH = trackH - thumbY;
                            }
                            graphics.fillRect(scrollX, yOffset + thumbY, 3, thumbH);
                        }
                        int idx = sStart;
                        int rowIdx = 0;
                        while (idx < list.size() && idx < sEnd) {
                            int rowOffset = rowIdx * GameConfig.lineHeight + 1;
                            int itemX = xOffset + 3;
                            int itemY = yOffset + rowOffset;
                            Object entry;
                            if ((entry = list.elementAt(idx)) instanceof ItemRef) {
                                entry = GameData.findItem(((ItemRef) entry).index);
                            }
                            // Every row is highlighted when the level is marked; the last
                            // highlighted entry is the one whose description is shown.
                            if (cur == idx || marked[level]) {
                                TileSheet menuLeft = GameData.findResource("menub1");
                                TileSheet menuRight = GameData.findResource("menub2");
                                // The highlight is built from two menub1 copies and the two menub2
                                // end tiles, clipped to the row inside the panel minus the
                                // scrollbar; the clip is then reset to the view.
                                graphics.setClip(xOffset + 1, yOffset + rowOffset - 1, columns[col][0] - scrollWidth - 2, 20);
                                graphics.drawImage(menuLeft.image, xOffset, yOffset + rowOffset - 1, 0);
                                graphics.drawImage(menuLeft.image, xOffset + menuLeft.getWidth(), yOffset + rowOffset - 1, 0);
                                menuRight.drawTile(graphics, 0, xOffset, yOffset + rowOffset - 1);
                                menuRight.drawTile(graphics, 1, xOffset + columns[col][0] - scrollWidth - 3, yOffset + rowOffset - 1);
                                graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                                selected = entry;
                            }
                            graphics.setColor(0xFFFFFF);
                            // A true return from paintItem replaces the default name and icon;
                            // paintEntry is still called for every row.
                            if (!state.paintItem(graphics, level, entry, idx, itemX, itemY)) {
                                // Any entry that is not an Item is treated as a Fighter here.
                                String name = entry instanceof Item ? ((Item) entry).name : ((Fighter) entry).name;
                                short[] iconIds = entry instanceof Item ? ((Item) entry).effects : null;
                                int iconOffset = 0;
                                // An Item draws the first tile of its effects from itemicon and
                                // shifts its name right by lineGap.
                                if (iconIds != null) {
                                    GameData.findResource("itemicon").drawTile(graphics, iconIds[0], itemX - 1, itemY + 1);
                                    graphics.setClip(0, 0, width, height);
                                    iconOffset = GameConfig.lineGap;
                                }
                                // A zero centre value left-aligns the name; otherwise the name is
                                // centred in the panel width left of the scrollbar.
                                if (columns[col][4] == 0) {
                                    GameUtil.drawText(name, 999, 0, 99, graphics, itemX + iconOffset, itemY);
                                } else {
                                    int textOffset = (x - scrollWidth - GameUtil.stringWidth(name)) / 2;
                                    GameUtil.drawText(name, 999, 0, 99, graphics, xOffset + textOffset + 1, itemY);
                                }
                            }
                            state.paintEntry(graphics, level, entry, itemX, itemY);
                            idx++;
                            ++rowIdx;
                        }
                        // The description area needs a highlighted entry and description rows;
                        // only Item entries supply text, and the draw's result updates textHeight
                        // for paging.
                        if (selected != null && rowCount > 0) {
                            int descY = yOffset + columns[col][1] * GameConfig.lineHeight + 3;
                            if (!compact) {
                                graphics.setColor(0xF7D598);
                                graphics.drawLine(xOffset - 3 - 1, descY + 1, xOffset + x + 3, descY + 1);
                            }
                            String description;
                            if ((description = selected instanceof Item ? ((Item) selected).description : null) != null) {
                                graphics.setColor(0xFFFFFF);
                                textHeight = GameUtil.drawText(description, x - 4, textScroll, rowCount, graphics, xOffset + 3, descY + 6 - 1);
                            }
                        }
                        if (!compact) {
                            drawFrame(graphics, xOffset, yOffset, x, y, padding);
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Places four corner tiles of the border sheet so their outer edges meet drawPanel's outermost
     * rectangle. style picks the tiles: 0 uses 4 to 7, 1 uses 0 to 3, and any other value takes
     * the top pair of 1 with the bottom pair of 0.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int pad) {
        TileSheet border;
        int borderWidth = (border = GameData.findResource("border")).getWidth();
        int borderHeight = border.getHeight();
        int topLeft, topRight, bottomLeft, bottomRight;
        switch (style) {
            case 0:
                topLeft = 4;
                topRight = 5;
                bottomLeft = 6;
                bottomRight = 7;
                break;
            case 1:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                break;
            default:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 6;
                bottomRight = 7;
                break;
        }
        border.drawTile(graphics, topLeft, x - pad - 4, y - pad - 2);
        border.drawTile(graphics, topRight, x + width + pad + 4 - borderWidth, y - pad - 2);
        border.drawTile(graphics, bottomLeft, x - pad - 4, y + height + 3 + pad - borderHeight);
        border.drawTile(graphics, bottomRight, x + width + pad + 4 - borderWidth, y + height + 3 + pad - borderHeight);
        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    }

    /**
     * Same layout as drawFrame, with the tile set chosen by variant instead of style.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int pad, int variant) {
        TileSheet border;
        int borderWidth = (border = GameData.findResource("border")).getWidth();
        int borderHeight = border.getHeight();
        int topLeft, topRight, bottomLeft, bottomRight;
        switch (variant) {
            case 0:
                topLeft = 4;
                topRight = 5;
                bottomLeft = 6;
                bottomRight = 7;
                break;
            case 1:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 2;
                bottomRight = 3;
                break;
            default:
                topLeft = 0;
                topRight = 1;
                bottomLeft = 6;
                bottomRight = 7;
                break;
        }
        border.drawTile(graphics, topLeft, x - pad - 4, y - pad - 2);
        border.drawTile(graphics, topRight, x + width + pad + 4 - borderWidth, y - pad - 2);
        border.drawTile(graphics, bottomLeft, x - pad - 4, y + height + 3 + pad - borderHeight);
        border.drawTile(graphics, bottomRight, x + width + pad + 4 - borderWidth, y + height + 3 + pad - borderHeight);
        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    }

    /**
     * Fills the panel area grown by pad, then draws three rectangles, each one pixel further out:
     * dark, light, then outline; drawFrame's corners sit on the last one.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int pad) {
        int fillColor = 0xB17A19;
        int lightColor = 0xF7D598;
        int darkColor = 0x492200;
        int outlineColor = 0x492200;
        int pad2 = pad * 2;
        graphics.setColor(fillColor);
        graphics.fillRect(x - pad - 1, y - pad + 1, width + pad2 + 2, height + pad2);
        graphics.setColor(darkColor);
        graphics.drawRect(x - pad - 2, y - pad, width + pad2 + 3, height + pad2 + 0);
        graphics.setColor(lightColor);
        graphics.drawRect(x - pad - 3, y - pad - 1, width + pad2 + 5, height + pad2 + 2);
        graphics.setColor(outlineColor);
        graphics.drawRect(x - pad - 4, y - pad - 2, width + pad2 + 7, height + pad2 + 4);
    }
}
