package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Panel screen for buying and selling items.
 * - Money display at the bottom of the panel
 * - Buy/Sell mode
 * - Price display
 * - 60% sell-back price ratio
 *
 * Menu columns:
 *   0 = item list
 *   1 = buy/cancel options
 *   2 = sell/cancel options
 */
public final class ShopPanel extends GameState {

    /** Inner panel width */
    private int panelWidth = 176;

    /** Full panel height */
    private int panelHeight = 220;

    /** True = buying mode, False = selling mode */
    public boolean buying = true;

    /** Price multiplier for buying */
    public int quantity = 1;

    /** Item IDs available for purchase */
    public int[] itemIds;

    //====== Item display lists ======
    /** Items currently shown in the item list */
    public Vector displayItems = new Vector();
    /** "Buy" and "Cancel" options */
    private Vector buyItems = new Vector();
    /** "Sell" and "Cancel" options */
    private Vector sellItems = new Vector();

    /** Menu for the shop panel */
    private MenuList menu = new MenuList(
            new Vector[] { displayItems, buyItems, sellItems },
            new short[][] {
                    { (short) (panelWidth - 14), 5, 2, 1, 0, 7, 12 }, // items list
                    { 51, 2, 0, 0, 1, -1, -1 },  // mode 1: buy/cancel
                    { 51, 2, 0, 0, 1, -1, -1 }   // mode 2: sell/cancel
            });

    /** Item types collected for the sell list */
    private short[] visibleIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };

    /** Animation tick counter for background scrolling */
    private int tick;

    /**
     * Create the shop panel, populate option lists.
     */
    public ShopPanel(ScriptEngine host) {
        // Lists are filled once here; onActiveChanged rebuilds only the item list.
        super(host);

        // {"购买", "取消"}
        GameUtil.fillList(buyItems, new String[] { "\u8d2d\u4e70", "\u53d6\u6d88" }, null, null);
        // {"卖出", "取消"}
        GameUtil.fillList(sellItems, new String[] { "\u5356\u51fa", "\u53d6\u6d88" }, null, null);
        // Set after construction so it applies to all three columns.
        menu.padding = 5;
    }

    /**
     * Called when the shop panel is activated or deactivated.
     * On opening: load buy or sell item list and load gold icon.
     * On closing: unload the gold icon.
     */
    public final void onActiveChanged(boolean activated) {
        if (activated) {
            menu.reset();
            if (buying)
                loadBuyItems();
            else
                filterSellItems();
            menu.setCursor(0, 0);
            // Loaded on every activation and removed on deactivation; paintOverlay draws it and
            // needs it present.
            GameData.loadResource("/other/47.png", "gold");
        } else {
            GameData.removeResource("gold");
        }
    }

    /**
     * Populate the buy list from the itemIds array.
     * Each item gets column = 1.
     */
    private void loadBuyItems() {
        displayItems.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            Item item = GameData.findItem(itemIds[i]);
            // Column 1 makes selecting an entry open the buy/cancel options.
            item.column = 1;
            displayItems.addElement(new ItemRef(item.id));
        }
    }

    /**
     * Populate the sell list from the player's items.
     * Only items with count > used (unused copies) are sellable.
     */
    private void filterSellItems() {
        GameData.collectOwnedItems(visibleIds, displayItems, 2);
        for (int i = 0; i < displayItems.size(); i++) {
            Item item = GameData.findItem(((ItemRef) displayItems.elementAt(i)).index);
            // Items fully equipped can't be sold. The i-- keeps the index on the element that
            // shifted down.
            if (item.count == item.used)
                displayItems.removeElementAt(i--);
        }
    }

    /**
     * Handle all input for the shop panel.
     */
    public final void update() {
        tick++;

        if (host.dialog.isClosed()) {
            int action = menu.handleInput();
            int column = menu.getColumn(menu.depth);
            int cursor = menu.getCursor(menu.depth);
            Item item = (Item) menu.getSelectedItem(0);

            switch (column) {
                case 0: // Item list
                    if (action == 2 && buying) {
                        // Check if player has enough gold
                        if (host.money < item.price * quantity) {
                            // Moves back out of the buy/cancel options so the player stays on the
                            // list.
                            menu.pendingMoves = 1;
                            host.showText(-1, 0, "\u4f59\u989d\u4e0d\u8db3", null, true); // 余额不足
                        } else if (item.count > 8) {
                            // Already own the maximum
                            menu.pendingMoves = 1;
                            // Only blocks above 8, so buying at 8 still brings the count to 9.
                            host.showText(-1, 0, "\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650", null, true); // 已达该物品上限
                        }
                    }
                    if (action == 3) {
                        host.switchLayer(4, 0);
                        return;
                    }
                    break;
                case 1: // Buy/Cancel submenu
                case 2: // Sell/Cancel submenu
                    if (action == 2) {
                        if (cursor == 0) {
                            // "Buy"/"Sell" selected
                            if (buying) {
                                // Gold is not rechecked here; this relies on the list-level check
                                // above. The price uses quantity but the count grows by 1.
                                host.money -= item.price * quantity;
                                GameData.addItemCount(item.id, 1);
                            } else {
                                // 60% truncated: price 25 gives 15, price 1 gives 0.
                                host.money += (item.price * 60) / 100;
                                GameData.addItemCount(item.id, -1);
                                // Rebuilt so an item whose last unused copy was sold drops out of
                                // the list.
                                filterSellItems();
                            }
                        }
                        // Return to the item list
                        menu.pendingMoves = 1;
                    }
                    break;
            }
        }
    }

    /**
     * Paint the shop panel frame and item lists.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        // Cycles -52..-1, so the background scroll repeats every 52 ticks.
        GameUtil.drawBackground(g, tick % 52 - 52);
        g.translate(32, 50);
        g.setColor(0xB17A19);
        g.fillRect(0, 0, panelWidth, panelHeight);
        menu.paintItems(this, g);
        // Undoes the translate above, because later painting shares this Graphics.
        g.translate(-32, -50);
    }

    /**
     * Paint the overlay for the price display panel.
     * Shows item price and current gold below separator lines.
     *
     * Layout:
     *   Separator lines at y = 112 and y = panelHeight - 59
     *   Price section with gold icon and price value
     *   Balance section with gold icon and money value
     */
    public final boolean paintOverlay(Graphics g, int cursorLayer) {
        int col = menu.getColumn(cursorLayer);

        // Compact mode only for the item list column
        if (col == 0)
            menu.compact = true;
        else
            menu.compact = false;

        if (col > 0)
            return false;

        Item item = null;
        // If the lookup throws, the overlay is skipped rather than failing the paint.
        try {
            item = (Item) menu.getSelectedItem(cursorLayer);
        } catch (Exception e) {
            return false;
        }

        int px = menu.xOffset;
        // 220 - 59 = 161 for the price line; the balance line below is at 188.
        int py = panelHeight - 59;
        String priceLabel = "\u4e70\u5165\u4ef7\u683c"; // 买入价格
        String sellLabel = "\u5356\u51fa\u4ef7\u683c";  // 卖出价格
        String goldLabel = "\u5f53\u524d\u4f59\u989d";  // 当前余额

        // Draw the background panel
        MenuList.drawPanel(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
        g.setClip(0, 0, panelWidth, panelHeight);

        // Price section (only if item is selected)
        if (item != null) {
            g.setColor(0x452115);
            g.drawLine(3, 112, panelWidth - 4, 112);
            g.drawLine(3, py, panelWidth - 4, py);
            GameData.findResource("gold").drawAt(g, px + 2, py + 6);

            String label;
            int value;
            if (buying) {
                label = priceLabel;
                value = item.price * quantity;  // multiply by quantity
            } else {
                label = sellLabel;
                value = (item.price * 60) / 100;  // 60% sell ratio
            }
            GameUtil.drawText(label, 100, 0, 1, g, px + 28, py + 5);
            GameUtil.drawNumber(value, false, 2, g, panelWidth - 8, py + 5);
        }

        // Balance section (always shown)
        py += 27;
        g.setColor(0x452115);
        g.drawLine(3, py, panelWidth - 4, py);
        GameData.findResource("gold").drawAt(g, px + 2, py + 6);
        GameUtil.drawText(goldLabel, 100, 0, 1, g, px + 28, py + 5);
        GameUtil.drawNumber(host.money, false, 2, g, panelWidth - 8, py + 5);

        MenuList.drawBorder(g, 4, 2, panelWidth - 8, panelHeight - 5, 0, 2);

        // Always false, in every path.
        return false;
    }

    /**
     * Paint per-item extras for the item list.
     * In sell mode, shows the unused count (count - used) as a number.
     */
    public final void paintEntry(Graphics g, int cursorLayer, Object item, int x, int y) {
        int col = menu.getColumn(cursorLayer);
        if (col == 0) {
            Item itemObj = (Item) item;
            // Sell mode shows count - used, the same unequipped copies the sell filter keeps.
            if (!buying)
                GameUtil.drawNumber(itemObj.count - itemObj.used, false, 2, g,
                        x + (menu.x - menu.scrollWidth - 6), y);
        }
    }
}
