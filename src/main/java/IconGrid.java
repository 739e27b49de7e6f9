/*
 * Lays out a menu of text labels or icons in rows and columns, keeps a flat selected index and the
 * first visible row, and draws the visible rows each frame. setLayout fixes the grid geometry for
 * both constructors; the label constructor also wraps heading text to the grid width and calls
 * show, which makes the grid the shared current one that paint and isActive check. onKey moves the
 * selection and the first visible row, and passes selections and edge hits to the game's menu
 * handler through onPress. tick slides the rows upward pixel by pixel when scrolling is on, and
 * paint reads firstRow and scrollOffset to place each cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid-style menu of text labels or images, with optional scrolling,
 * per-item colour markers and a blinking selection frame.
 */
public class IconGrid
{
    /**
     * Icons per cell; when set, paint draws one for every index below its length.
     */
    public Image[] images;
    public String[] labels;
    /**
     * Tip text drawn above the selected cell, indexed like the cells, so it needs an entry for any
     * index that can be selected.
     */
    public String[] tips;
    /**
     * Top-left corner of the panel; centerX and centerY recompute it from the screen size.
     */
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Flat index row * columns + column; -1 means no selection.
     */
    int selected = -1;
    /**
     * First row drawn; onKey and tick move it.
     */
    int firstRow;
    /**
     * Rows needed for itemCount items, rounded up in setLayout.
     */
    int rowCount;
    public boolean enabled = true;
    public boolean drawFrame = true;
    /**
     * Wrapped heading lines drawn above the cells; their height pushes the cells down in paint.
     */
    public String[] lines = null;
    /**
     * Turns on the clip in paint and the automatic row advance in tick.
     */
    public boolean scrolling;
    /**
     * Pixels the cells are shifted upward, kept from 0 to cellHeight - 1 by tick.
     */
    int scrollOffset;
    int scrollPos;
    int maxScroll;
    public int itemCount;
    /**
     * Advanced by 70 on each paint and reset past 10000; drives the blinking frame colour.
     */
    int animTick;
    /**
     * The grid last shown; only this one draws a selection frame around icons, and isActive tests
     * against it.
     */
    static IconGrid current;
    /**
     * With ALIGN_CENTER labels are centred across the whole grid width; any other value draws them
     * at the cell's left edge.
     */
    public byte align;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    /**
     * Colour of the heading lines, drawn over their black shadow.
     */
    int textColor = GameCanvas2.COLOR_GRAY;
    /**
     * paint returns at once while this is false.
     */
    boolean visible;
    /**
     * Moves stop at the edges; a move left or right past them is reported through onPress as -1
     * or -2. Otherwise they wrap round.
     */
    boolean stopAtEdges;
    /**
     * Pixels taken off the width and height of each icon's background fill.
     */
    int inflate = 2;
    /**
     * When set through setCellBounds, icons are drawn at these explicit boxes instead of the
     * computed grid; paint looks up entry r, the row index.
     */
    int[] cellXs;
    int[] cellYs;
    int[] cellWidths;
    int[] cellHeights;
    boolean blinking;
    /**
     * Lets show centre the panel horizontally when autoShow is set.
     */
    boolean autoHCenter = true;
    /**
     * Grade code per item; gradeColor turns it into a 3 by 3 marker colour.
     */
    public byte[] grades;
    /**
     * show makes the grid visible and centres it only when this is set.
     */
    boolean autoShow;
    boolean selectFirst;

    /**
     * Builds a label menu: the item count comes from labels, or 0 when labels is null, and columns
     * must be non-zero because setLayout divides by it.
     */
    public IconGrid(String text, String[] labels, int x, int y, int rows, int cols, int cellWidth, boolean autoShow, boolean selectFirst) {
        this.labels = labels;
        int count = 0;
        if (this.labels != null) {
            count = this.labels.length;
            // the scene selection menu always reserves 14 slots
            if (text != null && text.equals("\u9009\u62e9\u573a\u666f")) {
                count = 14;
            }
        }
        // setLayout resets cellWidth to 35, so the caller's width has to be assigned after it.
        // Otherwise getWidth below wraps the text to the wrong width.
        this.setLayout(count, x, y, rows, cols);
        this.cellWidth = cellWidth;
        if (text != null) {
            // Example: 3 columns of width 40 give getWidth 5 + 120 + 3 = 128 pixels for wrapping.
            this.lines = GameCanvas2.wrapText2(text, this.getWidth());
        }
        // reset puts the selection on item 0, which the selectFirst check below can override.
        this.reset();
        this.autoShow = autoShow;
        this.selectFirst = selectFirst;
        // With selectFirst false, the selection is -1 instead of 0, and getSelectedIndex reports -1
        // until a key moves it.
        if (!selectFirst) {
            this.selected = -1;
        }
        // Always makes this the current grid, but only an autoShow grid becomes visible here.
        this.show();
    }

    /**
     * Builds an icon grid without heading text and without calling show, so visibility and the
     * current grid are left as they were; images must be non-null.
     */
    public IconGrid(Image[] images, int x, int y, int rows, int cols) {
        this.images = images;
        this.setLayout(this.images.length, x, y, rows, cols);
        this.autoShow = true;
    }

    public void centerX() {
        // Example: a 240-pixel screen and 3 columns of 35 give width 113 and originX (240 - 113) /
        // 2 = 63.
        this.originX = (GameCanvas.screenWidth - this.getWidth()) / 2;
    }
    
    public void centerY() {
        this.originY = (GameCanvas.screenHeight - this.getHeight()) / 2;
    }
    
    /**
     * The arrays are kept as given, not copied, and paint reads them by row index.
     */
    public void setCellBounds(int[] xs, int[] ys, int[] widths, int[] heights) {
        this.cellXs = xs;
        this.cellYs = ys;
        this.cellWidths = widths;
        this.cellHeights = heights;
    }
    
    public int getWidth() {
        // 5 pixels of left margin and 3 of right margin around the cells.
        return 5 + this.columns * this.cellWidth + 3;
    }
    
    /**
     * Example: 2 visible rows of height 20 and one text line outside screen state 101 give 12 + 40
     * + 16 + 4 = 72.
     */
    public int getHeight() {
        int textHeight = 0;
        if (this.lines != null) {
            if (GameCanvas2.screenState == 101) {
                textHeight = 26 * this.lines.length;
            } else {
                textHeight = 16 * this.lines.length;
            }
        }
        return 12 + this.cellHeight * this.visibleRows + textHeight + 4;
    }

    /**
     * Example: 7 items in 3 columns give 7 / 3 = 2 rows, and since 6 < 7 the count rises to 3;
     * with 2 visible rows maxScroll is 1.
     */
    private void setLayout(int total, int x, int y, int rows, int cols) {
        this.originX = x;
        this.originY = y;
        this.visibleRows = rows;
        this.columns = cols;
        // Cell width is fixed here; cell height is 26 in screen state 101 and 20 otherwise.
        this.cellWidth = 35;
        if (GameCanvas2.screenState == 101) {
            this.cellHeight = 26;
        } else {
            this.cellHeight = 20;
        }
        this.itemCount = total;
        this.rowCount = total / this.columns;
        if (this.rowCount * this.columns < total) {
            ++this.rowCount;
        }
        // The first row that still fills the view when the list is scrolled to its end.
        this.maxScroll = this.rowCount - this.visibleRows;
    }
    
    /**
     * Back to the first row and first item.
     */
    public void reset() {
        this.firstRow = 0;
        this.selected = 0;
    }
    
    /**
     * Command 0 is a selection with its index; -1 and -2 are left and right edge hits, sent with
     * index 0.
     */
    protected final void onPress(int command, int index) {
        App.game.handleMenuEvent(this, command, index);
    }
    
    /**
     * Claims the shared current slot even when autoShow is false, so the previous current grid
     * stops drawing its selection frame.
     */
    public void show() {
        current = this;
        if (this.autoShow) {
            if (this.autoHCenter) {
                this.centerX();
            }
            this.setVisible(true);
        }
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public boolean isActive() {
        return current == this;
    }
    
    /**
     * Item grades 1 to 4 map to fixed colours. Any other code maps to 16777215, which paint treats
     * as no marker.
     */
    public int gradeColor(int code) {
        switch (code) {
            case 1: {
                return 3440418;
            }
            case 2: {
                return GameCanvas2.COLOR_BLUE;
            }
            case 3: {
                return GameCanvas2.COLOR_YELLOW;
            }
            case 4: {
                return 12453639;
            }
            default: {
                return GameCanvas2.COLOR_WHITE;
            }
        }
    }
    
    /**
     * Draws the panel, the heading lines, then each cell of the visible rows; here the text height
     * is always 16 per line plus 2, whatever the screen state.
     */
    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick = 0;
        }
        int textHeight = 0;
        if (this.lines == null) {
            textHeight = 0;
        } else {
            textHeight = this.lines.length * 16 + 2;
        }
        if (this.drawFrame) {
            // Bottom padding is 8, or 6 when the grid has no rows, no columns or no labels.
            int pad = 8;
            if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
                pad = 6;
            }
            App.game.drawPanel(g, this.originX - 1, this.originY - 1, this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + 6 + pad + textHeight + 2, false);
        }
        
        if (this.lines != null) {
            int textPadX = 8;
            int i = 0;
            for (int cnt = this.lines.length; i < cnt; ++i) {
                // A black copy is drawn one pixel lower first, and the text colour goes over it.
                // Swapping the two calls would cover the text with its shadow.
                g.setColor(GameCanvas2.COLOR_BLACK);
                g.drawString(this.lines[i], this.originX + textPadX, this.originY + i * 16 + 5, GameCanvas.anchorTopLeft);
                g.setColor(this.textColor);
                g.drawString(this.lines[i], this.originX + textPadX, this.originY + i * 16 + 4, GameCanvas.anchorTopLeft);
            }
        }
        if (this.scrolling) {
            // Clips to the panel inset by 3 pixels, so rows shifted up by scrollOffset are cut at
            // the panel edge.
            g.setClip(this.originX + 3, this.originY + 3, this.getWidth() - 6, this.getHeight() - 6);
        }
        int padX = 0;
        int padY = 0;//第一个icon距离上端的距离.
        int index = 0;
        int r = this.firstRow;
        // Walks only the visible rows; index can pass the item count in a short last row, so each
        // draw checks it against the array length.
        while (r < this.firstRow + this.visibleRows) {
            int j = 0;
            while (j < this.columns) {
                int cx = this.originX + this.cellWidth * j + padX;
                int cy = this.originY + this.cellHeight * (r - this.firstRow) + padY;
                index = r * this.columns + j;
                int color = -1;
                if (this.images == null) {}
                if (this.images != null && index < this.images.length) {
                    if (this.grades != null) {
                        color = this.gradeColor(this.grades[index]);
                    }
                    if (this.cellXs == null) {
                        g.setColor(3473408);
                        // The background and icon sit 7 pixels right and 8 down from the cell
                        // corner, shifted by the heading height and up by scrollOffset.
                        g.fillRect(cx + padX + 7, cy + textHeight - this.scrollOffset + 8, this.cellWidth - this.inflate, this.cellHeight - this.inflate);
                        if (this.images[index] != null) {
                            // Centres the icon in the cell: with cell width 35 and a 16-pixel
                            // icon, (35 - 16 - 1) / 2 = 9, plus 7 gives 16 pixels from cx.
                            App.game.drawIcon(g, this.images[index], cx + padX + (this.cellWidth - this.images[index].getWidth() - 1) / 2 + 7, cy + textHeight - this.scrollOffset + (this.cellHeight - this.images[index].getHeight() - 1) / 2 + 8);
                            g.setColor(color);
                            // A marker is drawn only for a positive colour other than the
                            // gradeColor default. It stays -1 when grades is null, so no marker is
                            // drawn then.
                            if (color > 0 && color != GameCanvas2.COLOR_WHITE) {
                                g.fillRect(cx + padX + 8 + (this.cellWidth - this.images[index].getWidth() - 1) / 2, cy + textHeight - this.scrollOffset + 10 + (this.cellHeight - this.images[index].getHeight() - 1) / 2, 3, 3);
                            }
                        }
                        if (this.selected == index && IconGrid.current == this) {
                            if (this.blinking) {
                                // Red and green both take animTick % 255, so the frame brightens
                                // and darkens as animTick grows by 70 each frame; at 280 both are
                                // 25.
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                            } else {
                                g.setColor(GameCanvas2.COLOR_YELLOW);
                            }
                            g.drawRoundRect(cx + padX + 6, cy + textHeight - this.scrollOffset + 7, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    } else {
                        // Explicit boxes: the icon is centred in the box for row r, and the marker
                        // sits 3 and 5 pixels further in than the icon's centring offset.
                        if (this.images[index] != null) {
                            App.game.drawIcon(g, this.images[index], this.cellXs[r] + (this.cellWidths[r] - this.images[index].getWidth() - 1) / 2 + 1, this.cellYs[r] + (this.cellHeights[r] - this.images[index].getHeight()) / 2 + 1);
                            g.setColor(color);
                            if (color > 0 && color != GameCanvas2.COLOR_WHITE) {
                                g.fillRect(this.cellXs[r] + (this.cellWidths[r] - this.images[index].getWidth() - 1) / 2 + 4, this.cellYs[r] + (this.cellHeights[r] - this.images[index].getHeight()) / 2 + 6, 3, 3);
                            }
                        }
                        if (this.selected == index && IconGrid.current == this) {
                            if (this.blinking) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                                g.drawRoundRect(this.cellXs[r] - 1, this.cellYs[r], this.cellWidths[r] + 2, this.cellHeights[r] + 2, 3, 3);
                            } else {
                                g.setColor(GameCanvas2.COLOR_YELLOW);
                            }
                            g.drawRoundRect(this.cellXs[r], this.cellYs[r] + 1, this.cellWidths[r], this.cellHeights[r], 3, 3);
                        }
                    }
                }
                // Every label is drawn plain in white first; the selected one is then drawn again
                // as outlined text.
                if (this.labels != null) {
                    int lx = 0;
                    g.setColor(GameCanvas2.COLOR_WHITE);
                    if (this.align == ALIGN_CENTER && index < this.labels.length) {
                        // Centres across the full grid, not the cell: 3 columns of 35 and a
                        // 45-pixel label give (105 - 45) / 2 - 5 = 25.
                        lx = (this.cellWidth * this.columns - GameCanvas.smallFont.stringWidth(this.labels[index])) / 2 - 5;
                    }
                    if (index < this.labels.length) {
                        // Screen state 104 draws the labels 4 pixels higher than other states.
                        if (GameCanvas2.screenState == 104) {
                            g.drawString(this.labels[index], cx + padX + lx + 8, cy + textHeight - this.scrollOffset + 6, GameCanvas.anchorTopLeft);
                        } else {
                            g.drawString(this.labels[index], cx + padX + lx + 8, cy + textHeight - this.scrollOffset + 10, GameCanvas.anchorTopLeft);
                        }
                    }
                    if (this.selected == index) {
                        if (this.align == ALIGN_CENTER && index < this.labels.length) {
                            lx = (this.cellWidth * this.columns - GameCanvas.smallFont.stringWidth(this.labels[index])) / 2 - 5;
                        }
                        if (index < this.labels.length) {
                            if (GameCanvas2.screenState == 104) {
                                App.game.drawOutlinedText(g, this.labels[index], cx + padX + lx + 8, cy + textHeight - this.scrollOffset + 5, 0, 16776960);
                            } else {
                                App.game.drawOutlinedText(g, this.labels[index], cx + padX + lx + 8, cy + textHeight - this.scrollOffset + 9, 0, 16776960);
                            }
                        }
                    }
                }
                if (this.selected == r * this.columns + j) {
                    if (this.tips != null) {
                        // The tip goes 16 pixels above the cell top plus heading height, without
                        // the scroll offset.
                        App.game.drawOutlinedText(g, this.tips[r * this.columns + j], cx, cy + textHeight - 16, 0, 16777215);
                    }
                }
                ++j;
            }
            ++r;
        }
        // Restores the full-screen clip so later drawing is not cut to this panel.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    public int getSelectedIndex() {
        // Returns -1 when there are no items or the selection is past the last item; a negative
        // selection comes back unchanged.
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    public void onKey(int key) {
        // A disabled grid ignores every key, including select.
        if (this.enabled) {
            // A select key reports the current selection through onPress with command 0 before any
            // movement below.
            if (App.game.isSelectKey(key) && (this.getSelectedIndex() >= 0 || this.getSelectedIndex() < this.itemCount)) {
                this.onPress(0, this.getSelectedIndex());
            }
            switch (key) {
                case GameCanvas.keyDown:
                case GameCanvas.key8: {
                    if (this.rowCount <= 1) {
                        break;
                    }
                    // Scrolls down when rows remain below the view and the selection is at or past
                    // the middle: with 4 visible rows of 6, firstRow 0 and the selection in row 2,
                    // firstRow becomes 1.
                    if (this.rowCount - this.firstRow > this.visibleRows && this.selected / this.columns - this.firstRow >= this.visibleRows / 2) {
                        ++this.firstRow;
                    }
                    // Moves down a row unless already in the last row, onto the last item where the
                    // last row is shorter. With stopAtEdges false, moving down from the last row
                    // jumps back to the first item and the top of the list.
                    if (this.selected < (this.rowCount - 1) * this.columns) {
                        // Example with 7 items in 3 columns: from item 4, 4 < 6, so the selection
                        // becomes min(7, 6) = 6.
                        this.selected = Math.min(this.selected + this.columns, this.itemCount - 1);
                        break;
                    }
                    if (!this.stopAtEdges) {
                        this.selected = 0;
                        this.firstRow = 0;
                        break;
                    }
                    break;
                }
                case GameCanvas.keyUp:
                case GameCanvas.key2: {
                    if (this.rowCount <= 1) {
                        break;
                    }
                    // Mirrors the down case: scrolls up once the selection is at or above the
                    // middle of the view.
                    if (this.firstRow > 0 && this.selected / this.columns - this.firstRow <= this.visibleRows / 2) {
                        --this.firstRow;
                    }
                    if (this.selected >= this.columns) {
                        this.selected -= this.columns;
                        break;
                    }
                    if (!this.stopAtEdges) {
                        // Wraps to the last item; the view goes to the top when every row fits,
                        // else to the last full page.
                        this.selected = this.itemCount - 1;
                        if (this.visibleRows > this.rowCount) {
                            this.firstRow = 0;
                            break;
                        }
                        this.firstRow = this.rowCount - this.visibleRows;
                        break;
                    }
                    break;
                }
                case GameCanvas.keyLeft:
                case GameCanvas.key4: {
                    if (this.columns <= 1) {
                        break;
                    }
                    // With stopAtEdges set, a move left from the first column is undone and
                    // reported as onPress(-1, 0) instead.
                    if (this.selected == 0 && this.stopAtEdges) {
                        this.onPress(-1, 0);
                    }
                    if (this.selected >= 1) {
                        --this.selected;
                        // Moving left from column 0 lands in the previous row's last column, which
                        // the modulo test catches.
                        if (this.stopAtEdges && this.selected % this.columns == this.columns - 1) {
                            ++this.selected;
                            this.onPress(-1, 0);
                            break;
                        }
                        break;
                    } else {
                        // With stopAtEdges false, moving left from item 0 jumps to the last item
                        // and scrolls so the last rows are visible.
                        if (!this.stopAtEdges) {
                            this.selected = this.itemCount - 1;
                            this.firstRow = Math.max(0, this.rowCount - this.visibleRows);
                            break;
                        }
                        break;
                    }
                }
                case GameCanvas.keyRight:
                case GameCanvas.key6: {
                    if (this.columns <= 1) {
                        break;
                    }
                    // With stopAtEdges set, a move right into the next row is undone and reported
                    // as onPress(-2, 0).
                    if (this.selected < this.itemCount - 1) {
                        ++this.selected;
                        if (this.stopAtEdges && this.selected % this.columns == 0) {
                            --this.selected;
                            this.onPress(-2, 0);
                            break;
                        }
                        break;
                    } else {
                        // From the last item the selection wraps to item 0 and the view to the top
                        // unless stopAtEdges is set.
                        if (!this.stopAtEdges) {
                            this.selected = 0;
                            this.firstRow = 0;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Each call slides the rows up 3 pixels; with cell height 20 the seventh call reaches 21,
     * resets the offset and moves firstRow down one, until firstRow reaches rowCount - visibleRows
     * + 5.
     */
    public void tick() {
        if (this.scrolling && this.firstRow < this.rowCount - this.visibleRows + 5) {
            this.scrollOffset += 3;
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.firstRow;
                this.scrollPos = 0;
            }
        }
    }
}
