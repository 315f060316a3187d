/*
 * Runs one inventory and shop screen with several modes. The int field mode picks how handleKey
 * treats a key and what paint draws, and cursorIndex, tabIndex, subState and itemIndex hold the
 * selection inside the current view. The build methods fill groupIds from the static
 * WeaponTable.groups, reset the selection and switch mode, so that the six-row main menu can open
 * buying, point exchange, selling or a paid party heal. In the bag view, picking an item opens an
 * option menu that can sell, drop, use, equip or start crafting; crafting stores the bag view in
 * the saved fields and puts it back on exit. Purchases, sales and drops first call
 * GameScreen.askYesNo, and they act only on a later press of the same key path once
 * GameScreen.confirmed is true, which they then clear. Most modes are drawn with one grid panel,
 * which keeps wrapped description text in descriptionCache until a key handler clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Mode values used below: 0 main menu, 1 and 2 lists of items to buy, 4 sell grid, 5 bag grid, 6
 * item option menu, 8 crafting target grid, 9 crafting option menu, 10 point-exchange grid and 11
 * quantity entry. Mode 3, and any other value, ignores keys and draws nothing.
 */
public final class ItemActionScreen {
    
    private GameScreen game;
    private GameCanvas canvas;
    /**
     * Highlighted row of the main menu in mode 0 (0 to 5), and the position in menuItems while an
     * option menu is open.
     */
    private int cursorIndex = 0;
    /**
     * Group id behind each tab, filled by the build methods. It is used to fetch a tab's bag or
     * index list and also to pick the tab's label.
     */
    private int[] groupIds = null;
    /**
     * Index into groupIds of the tab being shown.
     */
    private int tabIndex;
    /**
     * Focus level: 0 while the tab row has focus and 1 while a grid cell has it. Several back
     * handlers also step a value of 2 back to 1.
     */
    int subState;
    /**
     * Position in the current grid, read as row itemIndex / gridColumns and column itemIndex %
     * gridColumns.
     */
    int itemIndex;
    /**
     * Selects both the key handling and the drawing; the values are listed on the class.
     */
    private int mode;
    /**
     * Labels of the open option menu. They also act as commands, because handleKey matches the
     * label under the cursor by string.
     */
    private String[] menuItems = null;
    /**
     * Item the option menu acts on. During crafting it holds the gem at first and then the chosen
     * target equipment.
     */
    WeaponTable selectedItem = null;
    /**
     * Wrapped lines of the selected item's description. drawItemPanel rebuilds them whenever this
     * field is null.
     */
    String[] descriptionCache = null;
    /**
     * The saved fields take a snapshot of the bag view when startCrafting begins, and are copied
     * back when crafting is left with the back key.
     */
    private int savedMode;
    private int savedItemIndex;
    private int savedTabIndex;
    /**
     * Also read as the gem while crafting: its getLimit is compared with the target's, and the
     * object itself is added to the target's enhancements.
     */
    private WeaponTable savedItem;
    private int savedSubState;
    private String[] savedMenuItems;
    /**
     * Slots per grid row. Up and down move itemIndex by this amount, and drawItemPanel lays out
     * this many columns.
     */
    private byte gridColumns = 6;
    /**
     * Static flag that each crafting path sets true or false, together with showAllTabs, according
     * to the gem's kind.
     */
    static boolean showEquipTab = false;
    /**
     * When false, drawItemPanel gives every tab the label groupNames[2]. The crafting paths set
     * it, and leaving crafting sets it back to true.
     */
    private static boolean showAllTabs = true;
    /**
     * Hundreds, tens and units digits of the quantity being entered in mode 11.
     */
    private byte[] quantityDigits = new byte[]{0, 0, 0};
    /**
     * Index into quantityDigits of the digit under the cursor. Right and left wrap it over 0 to 2.
     */
    private byte digitCursor;
    
    /**
     * Keeps the game and canvas it reads from, and starts on the main menu (mode 0) with the first
     * row selected.
     */
    public ItemActionScreen(GameScreen game, GameCanvas canvas, int type) {
        this.game = game;
        this.canvas = canvas;
        this.mode = 0;
        this.cursorIndex = 0;
    }
    
    /**
     * Closes an option menu by dropping its labels. From the crafting option menu (mode 9) it goes
     * back to the crafting grid and keeps selectedItem; from any other mode it goes to the bag
     * grid (mode 5) and clears selectedItem.
     */
    final void exitDetail() {
        this.menuItems = null;
        if (this.mode == (9)) {
            this.mode = (8);
        } else {
            this.mode = (5);
            this.selectedItem = null;
        }
    }
    
    /**
     * Opens the bag grid (mode 5) on the first tab with focus on the tab row, and lists every item
     * group as a tab.
     */
    final void buildTabList() {
        if (this.game.battle != null) {
            // In battle the cursor resumes from the byte that the bag view writes to slot 2 of
            // cellStates, for the active hero's kind, when an item is picked. Outside battle it
            // starts at 0.
            this.cursorIndex = this.game.cellStates[this.game.activeHero.kind][2];
        } else {
            this.cursorIndex = 0;
        }
        
        this.tabIndex = 0;
        this.subState = 0;
        this.itemIndex = 0;
        // No filter is applied here, so tab i shows the group whose id is groupIds[i], in table
        // order.
        this.groupIds = new int[WeaponTable.groups.length];
        
        for (int i = 0; i < this.groupIds.length; ++i) {
            this.groupIds[i] = WeaponTable.groups[i].id;
        }
        
        // Clearing the cache makes the next paint rebuild the description for the new selection.
        this.descriptionCache = null;
        
        this.mode = (5);
    }
    
    /**
     * Prepares the sell grid (mode 4), with the selection reset to the first tab and focus on the
     * tab row. Only groups whose visible flag is set become tabs.
     */
    private void buildSellList() {
        this.cursorIndex = 0;
        this.tabIndex = 0;
        this.subState = 0;
        this.itemIndex = 0;
        
        Vector ids = new Vector();
        
        for (int i = 0; i < WeaponTable.groups.length; ++i) {
            if (WeaponTable.groups[i].visible) {
                // Ids pass through the Vector as decimal strings and are parsed back below into an
                // array sized to the match count. For example, with groups of ids 0, 1, 2 and 3
                // where only group 2 is hidden, groupIds becomes {0, 1, 3}.
                ids.addElement("" + WeaponTable.groups[i].id);
            }
        }
        
        int size = ids.size();
        this.groupIds = new int[size];
        
        for (int i = 0; i < size; ++i) {
            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
        
        this.descriptionCache = null;
        this.mode = (4);
    }
    
    /**
     * Moves from the bag view into the crafting target grid (mode 8) for the gem in selectedItem,
     * after checking that there is something to craft onto. If either emptiness check fails, it
     * only opens a dialog and returns.
     */
    private void startCrafting() {
        byte kind;
        // Kinds 6, 7 and 8 are checked against bags[1] and other kinds against bags[2]. Both
        // branches then need itemsOfType(kind - 6) to be non-empty, so for kind 7 the candidates
        // come from itemsOfType(1).
        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) == 6 || kind == 7 || kind == 8) {
            // showEquipTab is assigned before the emptiness checks, so it changes even when the
            // method returns early.
            showEquipTab = true;
            if (GameScreen.bags[1].size() == 0) {
                GameScreen.openDialog("没有可以锻造的物品", null);
                return;
            }
            
            if (GameScreen.itemsOfType(kind - 6).size() == 0) {
                GameScreen.openDialog("没有可以锻造的物品", null);
                return;
            }
        } else {
            showEquipTab = false;
            if (GameScreen.bags[2].size() == 0) {
                GameScreen.openDialog("没有可以锻造的物品", null);
                return;
            }
            
            if (GameScreen.itemsOfType(kind - 6).size() == 0) {
                GameScreen.openDialog("没有可以锻造的物品", null);
                return;
            }
        }
        
        Vector ids = new Vector();
        
        for (int i = 0; i < WeaponTable.groups.length; ++i) {
            // The tabs shown while crafting are the groups whose equipable flag is set.
            if (WeaponTable.groups[i].equipable) {
                ids.addElement("" + WeaponTable.groups[i].id);
            }
        }
        
        int size = ids.size();
        this.groupIds = new int[size];
        
        for (int i = 0; i < size; ++i) {
            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
        
        // Remember the bag view so it can be restored when crafting is left
        this.savedMode = this.mode;
        this.savedItem = this.selectedItem;
        this.savedItemIndex = this.itemIndex;
        this.savedSubState = this.subState;
        this.savedTabIndex = this.tabIndex;
        this.savedMenuItems = this.menuItems;
        this.cursorIndex = 0;
        this.tabIndex = 0;
        // subState 1 puts focus straight on the first candidate and skips the tab row. The back
        // key of mode 8 only leaves crafting from subState 1.
        this.subState = 1;
        this.itemIndex = 0;
        this.descriptionCache = null;
        this.mode = (8);
    }
    
    /**
     * Prepares the point-exchange grid (mode 10) over groups that are both visible and usable. In
     * this mode handleListKey and drawItemPanel list each tab through getPointPricedIndices
     * instead of getOnSaleIndices.
     */
    private void buildExchangeList() {
        this.cursorIndex = 0;
        this.tabIndex = 0;
        this.subState = 0;
        this.itemIndex = 0;
        
        Vector ids = new Vector();
        
        for (int i = 0; i < WeaponTable.groups.length; ++i) {
            if ((WeaponTable.groups[i].visible) && (WeaponTable.groups[i].usable)) {
                ids.addElement("" + WeaponTable.groups[i].id);
            }
        }
        
        int size = ids.size();
        this.groupIds = new int[size];
        
        for (int i = 0; i < size; ++i) {
            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
        
        this.descriptionCache = null;
        this.mode = (10);
    }
    
    /**
     * Prepares the shop grid (mode 2) over groups flagged both shopShown and usable.
     */
    final void buildShopList() {
        if (this.game.battle != null) {
            // In battle the cursor resumes from cellStates slot 3, which handleListKey writes with
            // itemIndex each time an item is chosen for purchase.
            this.cursorIndex = this.game.cellStates[this.game.activeHero.kind][3];
        } else {
            this.cursorIndex = 0;
        }
        
        this.tabIndex = 0;
        this.subState = 0;
        this.itemIndex = 0;
        
        Vector ids = new Vector();
        
        for (int i = 0; i < WeaponTable.groups.length; ++i) {
            if ((WeaponTable.groups[i].shopShown) && (WeaponTable.groups[i].usable)) {
                ids.addElement("" + WeaponTable.groups[i].id);
            }
        }
        
        int size = ids.size();
        this.groupIds = new int[size];
        
        for (int i = 0; i < size; ++i) {
            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
        
        this.descriptionCache = null;
        
        this.mode = (2);
    }
    
    /**
     * Builds the same shop grid (mode 2) as buildShopList, but over every usable group whatever
     * its shopShown flag. The cursor always starts at 0, even in battle.
     */
    final void buildAllList() {
        this.cursorIndex = 0;
        this.tabIndex = 0;
        this.subState = 0;
        this.itemIndex = 0;
        
        Vector ids = new Vector();
        
        for (int i = 0; i < WeaponTable.groups.length; ++i) {
            if (WeaponTable.groups[i].usable) {
                ids.addElement("" + WeaponTable.groups[i].id);
            }
        }
        
        int size = ids.size();
        this.groupIds = new int[size];
        
        for (int i = 0; i < size; ++i) {
            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
        }
        
        this.descriptionCache = null;
        this.mode = (2);
    }
    
    /**
     * Handles keys for the six-row main menu (mode 0). Key -7 closes the screen, keys -5, -6 and
     * 53 act on the highlighted row, and -1/50 and -2/56 move the cursor. Row 0 opens a buy list
     * (mode 1), row 1 the exchange grid, row 2 the shop, row 3 the sell grid, row 4 the paid heal
     * and row 5 closes the screen.
     */
    private void handleMainKey(int key) {
        l1:
        
        switch (key) {
            case -7:
                closeMenu();
                break;
            case -5:
            case -6:
            case 53:
                switch (this.cursorIndex) {
                    case 4:
                        // First press asks for confirmation, the second one heals the party
                        if (!GameScreen.confirmed) {
                            GameScreen.askYesNo("队伍生命全部恢复，收费200银两，是否确定");
                            break l1;
                        }
                        
                        // confirmed is cleared before the fee is charged, so one yes answers only
                        // this one request.
                        GameScreen.confirmed = false;
                        long remaining;
                        
                        // remaining is the silver left after the 200 fee. With 150 held it is -50,
                        // and nothing is charged or healed; with 350 held, silver drops to 150 and
                        // resetCreatureStats runs.
                        if ((remaining = GameScreen.silverHeld - 200L) < 0L) {
                            // When silver is short, the full version always calls
                            // PurchaseMenu.grantSilver. Otherwise that call needs a positive
                            // purchaseCount or a stored value equal to "true" under storePrefix +
                            // "jqid" + that count; with neither, only the 金钱不足 dialog opens.
                            if (this.canvas.fullVersion) {
                                PurchaseMenu.grantSilver(this.game);
                                GameScreen.busy4 = true;
                            } else {
                                int count;
                                String unlocked = GameUtil.readUtf(GameCanvas.storePrefix + "jqid" + (count = PurchaseMenu.purchaseCount));
                                
                                if (count <= 0 && (unlocked == null || !unlocked.equals("true"))) {
                                    GameScreen.openDialog("金钱不足", null);
                                    GameScreen.busy4 = true;
                                } else {
                                    PurchaseMenu.grantSilver(this.game);
                                    GameScreen.busy4 = true;
                                }
                            }
                        } else {
                            GameScreen.silverHeld = remaining;
                            // The party is restored only after the fee is taken, and busy4 is
                            // raised on every branch that follows a confirmed press.
                            this.game.resetCreatureStats();
                            GameScreen.openDialog("队伍已经恢复到最佳状态", null);
                            GameScreen.busy4 = true;
                        }
                        break;
                    case 0:
                        // Row 0 uses the same tab filter as buildExchangeList (visible and usable
                        // groups) but lands in mode 1. That grid lists each tab through
                        // getOnSaleIndices instead of the point-priced indices.
                        this.cursorIndex = 0;
                        this.tabIndex = 0;
                        this.subState = 0;
                        this.itemIndex = 0;
                        Vector ids = new Vector();
                        
                        for (int i = 0; i < WeaponTable.groups.length; ++i) {
                            if ((WeaponTable.groups[i].visible) && (WeaponTable.groups[i].usable)) {
                                ids.addElement("" + WeaponTable.groups[i].id);
                            }
                        }
                        
                        int size = ids.size();
                        this.groupIds = new int[size];
                        
                        for (int i = 0; i < size; ++i) {
                            this.groupIds[i] = Integer.parseInt((String) ids.elementAt(i));
                        }
                        
                        this.descriptionCache = null;
                        this.mode = (1);
                        break;
                    case 5:
                        closeMenu();
                        break;
                    case 3:
                        buildSellList();
                        break;
                    case 1:
                        buildExchangeList();
                        break;
                    case 2:
                        buildShopList();
                        break;
                }
                break;
                
            case -1:
            case 50:
                // Up wraps from row 0 to row 5 and down wraps from row 5 to row 0, matching the
                // six rows that paint draws in mode 0.
                this.cursorIndex -= 1;
                
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 5;
                }
                break;
                
            case -2:
            case 56:
                this.cursorIndex += 1;
                
                if (this.cursorIndex >= 6) {
                    this.cursorIndex = 0;
                }
                
                break;
        }
    }
    
    /**
     * Handles keys for the buy grids (modes 1, 2 and 10). In subState 0 keys move between tabs; in
     * subState 1 they move within the grid or buy the selected entry. Each branch fetches the
     * tab's index list again, from getPointPricedIndices in mode 10 and from getOnSaleIndices
     * otherwise, so the bounds always follow the current tab.
     */
    private void handleListKey(int key) {
        GameScreen.resetCounters();
        
        l2:
        
        switch (key) {
            case -5:
            case -6:
            case 53:
                // Entering the grid needs at least one index for the current tab; on an empty tab
                // the focus stays on the tab row.
                if (this.subState == 0) {
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices.length == 0) {
                        break l2;
                    }
                    
                    this.subState = 1;
                    this.itemIndex = 0;
                    break;
                }
                
                if (this.subState == 1) {
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices == null) {
                        break l2;
                    }
                    
                    // In battle the chosen itemIndex is stored in cellStates slot 3 for the active
                    // hero's kind, which is the slot buildShopList reads back into the cursor.
                    if (this.game.battle != null) {
                        this.game.cellStates[this.game.activeHero.kind][3] = (byte) this.itemIndex;
                    }
                    
                    int itemId = indices[this.itemIndex];
                    
                    // The first press only asks. The question names the training point cost when
                    // getPointPrice is positive and the silver price otherwise, and the purchase
                    // runs on a later press once GameScreen.confirmed is true.
                    if (!GameScreen.confirmed) {
                        if (WeaponTable.getPointPrice(itemId, this.game) > 0) {
                            GameScreen.askYesNo("是否确定兑换 " + WeaponTable.getName(null, itemId, this.game) + " ? 需要 " + WeaponTable.getPointPrice(itemId, this.game) + " 点修炼点数");
                        } else {
                            GameScreen.askYesNo("是否确定购买 " + WeaponTable.getName(null, itemId, this.game) + " ? 价格 " + WeaponTable.getPrice(itemId, this.game) + " 银两");
                        }
                        
                        break l2;
                    }
                    
                    GameScreen.confirmed = false;
                    
                    int points;
                    
                    // A positive point price is paid only in training points. With 30 points and a
                    // cost of 50 the difference is -20, so the shortage dialog opens and nothing
                    // is bought; with 80 points, 30 remain after the purchase.
                    if (WeaponTable.getPointPrice(itemId, this.game) > 0) {
                        if (this.game.trainingPoints - (points = WeaponTable.getPointPrice(itemId, this.game)) < 0) {
                            GameScreen.openDialog("修炼点数不足", null);
                            break l2;
                        }
                        
                        this.game.trainingPoints -= points;
                    } else {
                        int price = WeaponTable.getPrice(itemId, this.game);
                        
                        // When silver would go negative, no item is bought on this press in either
                        // branch. grantSilver runs in the full version, or when the same
                        // purchase-count and stored-value test used by the heal passes.
                        if (GameScreen.silverHeld - price < 0L) {
                            if (this.canvas.fullVersion) {
                                PurchaseMenu.grantSilver(this.game);
                            } else {
                                int count;
                                String unlocked = GameUtil.readUtf(GameCanvas.storePrefix + "jqid" + (count = PurchaseMenu.purchaseCount));
                                
                                if (count <= 0 && (unlocked == null || !unlocked.equals("true"))) {
                                    GameScreen.openDialog("金钱不足", null);
                                    break l2;
                                }
                                
                                PurchaseMenu.grantSilver(this.game);
                            }
                            
                            break l2;
                        }
                        
                        // Silver is taken only while game.full is false. addItem is called in both
                        // cases, and game.full, read again afterwards, chooses between the success
                        // dialog and the bag-full dialog.
                        if (!this.game.full) {
                            GameScreen.silverHeld -= price;
                        }
                    }
                    
                    WeaponTable bought;
                    this.game.addItem(bought = this.game.newItem(itemId, WeaponTable.getUseCount(itemId, this.game)));
                    
                    if (!this.game.full) {
                        GameScreen.openDialog("购买成功！已经放入行囊", null);
                    } else {
                        GameScreen.openDialog("背包已满！请及时清理背包", null);
                    }
                }
                
                break;
            case -7:
                // Back from the grid returns focus to the tab row and drops the cached
                // description. Back from the tab row either restores the bag state saved by
                // startCrafting (mode 8) or pops the screen mode.
                if (this.subState != 0) {
                    if (this.subState == 1) {
                        this.subState = 0;
                        this.itemIndex = 0;
                        this.descriptionCache = null;
                    }
                    
                    break;
                }
                
                // buildTabList runs first to refill groupIds with every group. The saved mode,
                // indices and selection then overwrite the values it reset.
                if (this.mode == (8)) {
                    buildTabList();
                    this.mode = this.savedMode;
                    this.itemIndex = this.savedItemIndex;
                    this.tabIndex = this.savedTabIndex;
                    this.subState = this.savedSubState;
                    this.selectedItem = this.savedItem;
                    break;
                }
                
                GameScreen.popMode();
                this.cursorIndex = 0;
                break;
            case -3:
            case 52:
                // Left stops at the ends: the tab index clamps at 0, and in the grid the item
                // index also clamps at 0 instead of wrapping.
                if (this.subState == 0) {
                    --this.tabIndex;
                    
                    if (this.tabIndex < 0) {
                        this.tabIndex = 0;
                    }
                } else if (this.subState == 1) {
                    this.descriptionCache = null;
                    
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices == null) {
                        break;
                    }
                    
                    --this.itemIndex;
                    
                    if (this.itemIndex < 0) {
                        this.itemIndex = 0;
                    }
                }
                
                break;
            case -4:
            case 54:
                if (this.subState == 0) {
                    // Right clamps the tab index at the last tab.
                    ++this.tabIndex;
                    
                    if (this.tabIndex >= this.groupIds.length) {
                        this.tabIndex = (this.groupIds.length) - 1;
                    }
                } else if (this.subState == 1) {
                    this.descriptionCache = null;
                    
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices == null) {
                        break;
                    }
                    
                    // In the grid, right wraps past the last entry back to 0; with 5 entries,
                    // moving right from index 4 gives 0.
                    ++this.itemIndex;
                    
                    if (this.itemIndex >= indices.length) {
                        this.itemIndex = 0;
                    }
                }
                
                break;
            case -1:
            case 50:
                // Up on the tab row wraps from the first tab to the last. In the grid it moves one
                // row up by gridColumns and clamps at 0, so index 10 goes to 4 and index 4 goes to
                // 0.
                if (this.subState == 0) {
                    --this.tabIndex;
                    
                    if (this.tabIndex < 0) {
                        this.tabIndex = (this.groupIds.length) - 1;
                    }
                } else if (this.subState == 1) {
                    this.descriptionCache = null;
                    
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices == null) {
                        break;
                    }
                    
                    this.itemIndex -= this.gridColumns;
                    
                    if (this.itemIndex < 0) {
                        this.itemIndex = 0;
                    }
                }
                
                break;
            case -2:
            case 56:
                // Down on the tab row enters the grid the same way the select keys do, and also
                // needs a non-empty tab.
                if (this.subState == 0) {
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices.length == 0) {
                        break l2;
                    }
                    
                    this.subState = 1;
                    this.itemIndex = 0;
                    break;
                }
                
                if (this.subState == 1) {
                    this.descriptionCache = null;
                    
                    int[] indices;
                    
                    if (this.mode == (10)) {
                        indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
                    } else {
                        indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
                    }
                    
                    if (indices == null) {
                        break l2;
                    }
                    
                    // Down in the grid moves one row by gridColumns and clamps at the last entry.
                    // With 14 entries, index 10 becomes 16 and is clamped to 13.
                    this.itemIndex += this.gridColumns;
                    
                    if (this.itemIndex >= indices.length) {
                        this.itemIndex = (indices.length) - 1;
                    }
                }
                
                break;
        }
        
    }
    
    /**
     * The sale value is a tenth of getPrice, by integer division, with a floor of 10. A price of
     * 250 sells for 25; a price of 80 gives 8, which is raised to 10.
     */
    private int getSellPrice(WeaponTable item) {
        int price = WeaponTable.getPrice(item.itemId, this.game) / 10;
        
        if (price < 10) {
            price = 10;
        }
        
        return price;
    }
    
    /**
     * Takes one unit of item out of the bag list for its group. It returns how many entries that
     * list holds afterwards, so callers can tell when the list has emptied.
     */
    private int removeFromBag(WeaponTable item) {
        int groupIdx = WeaponTable.getGroupIndex(item.itemId, this.game);
        Vector list = GameScreen.bagItems(groupIdx);
        
        // Stackable items only lose one from the stack
        if (WeaponTable.isUsable(item.itemId, this.game) || WeaponTable.getGroupName(groupIdx).indexOf("杂项") != -1) {
            --item.quantity;
            // A stack that still has units stays listed. When its quantity reaches 0 it falls
            // through to removal, and every other item is removed at once.
            if (item.quantity > 0) {
                return list.size();
            }
        }
        
        list.removeElement(item);
        return list.size();
    }
    
    /**
     * Entry point for key presses, dispatching on mode. It calls handleMainKey for mode 0 and
     * handleListKey for modes 1, 2 and 10, and handles the sell grid, bag grid, option menus,
     * crafting grid and quantity entry inline. Each labelled break of l1 leaves the whole dispatch
     * at once.
     */
    final void handleKey(int key) {
        l1:
        
        switch (this.mode) {
            case 0:
                handleMainKey(key);
                break;
                
            case 1:
            case 10:
                handleListKey(key);
                break;
                
            case 2:
                handleListKey(key);
                break;
                
            case 3:
            default:
                break;
                
            case 4:
                // Sell grid (mode 4).
                GameScreen.resetCounters();
                
                switch (key) {
                    case -5:
                    case -6:
                    case 53: {
                        if (this.subState == 0) {
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.subState = 1;
                                this.itemIndex = 0;
                            }
                            
                            break l1;
                        }
                        
                        if (this.subState == 1) {
                            int groupId = this.groupIds[this.tabIndex];
                            
                            // Groups with ids 8, 9 and 10 are refused with a dialog before any
                            // price is computed or any question is asked.
                            if (groupId == 10 || groupId == 9 || groupId == 8) {
                                GameScreen.openDialog("此道具不能出售", null);
                                break l1;
                            }
                            
                            Vector items = GameScreen.bagItems(groupId);
                            // The entry is fetched on the asking press and fetched again on the
                            // confirmed press, so itemIndex must point at the same entry between
                            // the two presses.
                            WeaponTable item = (WeaponTable) items.elementAt(this.itemIndex);
                            int price = this.getSellPrice(item);
                            
                            if (!GameScreen.confirmed) {
                                GameScreen.askYesNo("是否确定出售 " + WeaponTable.getName(item, item.itemId, this.game) + " " + price + "?");
                                break l1;
                            }
                            
                            GameScreen.confirmed = false;
                            // The sale credits both silverHeld and the silverEarned running total
                            // before the unit is removed.
                            GameScreen.silverHeld += price;
                            GameScreen.silverEarned += price;
                            this.removeFromBag(item);
                            
                            // itemIndex steps back only when the whole entry has left the list. If
                            // that was the first entry, focus falls back to the tab row.
                            if (!items.contains(item)) {
                                --this.itemIndex;
                            }
                            
                            if (this.itemIndex < 0) {
                                this.subState = 0;
                                this.itemIndex = 0;
                            }
                            
                            GameScreen.openDialog("银两增加 " + price, null);
                            break;
                        }
                        
                        break l1;
                    }
                        
                    // Back goes out one level: from the tab row to the main menu (mode 0), from
                    // the grid to the tab row, and from subState 2 to the grid.
                    case -7:
                        if (this.subState == 0) {
                            this.mode = 0;
                            this.cursorIndex = 0;
                            break l1;
                        }
                        
                        if (this.subState == 1) {
                            this.subState = 0;
                            this.itemIndex = 0;
                            break;
                        }
                        
                        if (this.subState == 2) {
                            this.subState = 1;
                        }
                        
                        break l1;
                        
                    case -1:
                    case -3:
                    case 50:
                    case 52: {
                        // In this grid the keys -1/50 and -3/52 act alike. On the tab row they
                        // move one tab left, clamped at 0; in the grid they move one row up,
                        // clamped at 0.
                        if (this.subState == 0) {
                            --this.tabIndex;
                            
                            if (this.tabIndex < 0) {
                                this.tabIndex = 0;
                            }
                        } else if (this.subState == 1) {
                            this.descriptionCache = null;
                            
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.itemIndex -= this.gridColumns;
                                
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -4:
                    case 54: {
                        if (this.subState == 0) {
                            ++this.tabIndex;
                            
                            if (this.tabIndex >= this.groupIds.length) {
                                this.tabIndex = (this.groupIds.length) - 1;
                            }
                        } else if (this.subState == 1) {
                            this.descriptionCache = null;
                            
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            int size;
                            
                            if (items != null && (size = items.size()) > 0) {
                                this.itemIndex += this.gridColumns;
                                
                                if (this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -2:
                    case 56: {
                        if (this.subState == 0) {
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.subState = 1;
                                this.itemIndex = 0;
                            }
                        } else if (this.subState == 1) {
                            this.descriptionCache = null;
                            
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            int size;
                            
                            if (items != null && (size = items.size()) > 0) {
                                this.itemIndex += this.gridColumns;
                                
                                if (this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }
                            }
                        }
                        
                        break l1;
                    }
                        
                    default:
                        break l1;
                }
                
                // Reached only through the plain breaks above, that is after a confirmed sale or
                // after backing out of the grid. Every labelled break skips this cache reset.
                this.descriptionCache = null;
                break;
                
            case 5:
                // Bag grid (mode 5). From the tab row the select keys enter the grid when the tab
                // is non-empty; in the grid they open the option menu for the picked item.
                switch (key) {
                    case -5:
                    case -6:
                    case 53: {
                        if (this.subState == 0) {
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.subState = 1;
                                this.itemIndex = 0;
                            }
                            
                            break l1;
                        }
                        
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                        WeaponTable item = (WeaponTable) items.elementAt(this.itemIndex);
                        
                        // In battle the picked index is remembered in cellStates slot 2, which is
                        // the slot buildTabList reads.
                        if (this.game.battle != null) {
                            this.game.cellStates[this.game.activeHero.kind][2] = (byte) this.itemIndex;
                        }
                        
                        this.menuItems = null;
                        this.selectedItem = item;
                        Vector options = new Vector();
                        
                        // Options are listed in a fixed order, and modes 6 and 9 later match them
                        // by label. A gem offers 锻造装备 instead of 给予使用, equipable items add 给予装备,
                        // sellable items add both 卖出 and 丢弃, and 取消 is always last.
                        if (WeaponTable.isGem(item.itemId, this.game)) {
                            options.addElement("锻造装备");
                        } else if (WeaponTable.isUsable(item.itemId, this.game)) {
                            options.addElement("给予使用");
                        }
                        
                        if (WeaponTable.isEquipable(item.itemId, this.game)) {
                            options.addElement("给予装备");
                        }
                        
                        if (WeaponTable.isSellable(item.itemId, this.game)) {
                            options.addElement("卖出");
                            options.addElement("丢弃");
                        }
                        
                        options.addElement("取消");
                        this.menuItems = new String[options.size()];
                        options.copyInto(this.menuItems);
                        options.removeAllElements();
                        this.cursorIndex = 0;
                        
                        // The first party member, if any, becomes leftPanel before the menu opens.
                        if (this.game.party.size() > 0) {
                            this.game.leftPanel = (Fighter) this.game.party.elementAt(0);
                        }
                        
                        this.mode = (6);
                        
                        this.descriptionCache = null;
                        break l1;
                    }
                        
                    case -7:
                        // Back does nothing here while game.popup is non-null.
                        if (this.game.popup != null) {
                            break l1;
                        }
                        
                        if (this.subState == 0) {
                            this.closeMenu();
                            this.cursorIndex = 0;
                        } else if (this.subState == 1) {
                            this.subState = 0;
                            this.itemIndex = 0;
                            this.descriptionCache = null;
                        } else if (this.subState == 2) {
                            this.subState = 1;
                        }
                        
                        break l1;
                        
                    case -3:
                    case 52: {
                        if (this.subState != 0) {
                            if (this.subState == 1) {
                                this.descriptionCache = null;
                                
                                Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                                int size;
                                
                                if (items != null && (size = items.size()) > 0) {
                                    // Left in the grid wraps from index 0 to the last entry.
                                    --this.itemIndex;
                                    
                                    if (this.itemIndex < 0) {
                                        this.itemIndex = size - 1;
                                    }
                                }
                            }
                            
                            break l1;
                        }
                        
                        // Changing tabs is blocked during battle. Every tab change outside battle
                        // calls WeaponTable.releaseImages.
                        if (this.game.battle != null) {
                            break l1;
                        }
                        
                        --this.tabIndex;
                        
                        if (this.tabIndex < 0) {
                            this.tabIndex = 0;
                        }
                        
                        WeaponTable.releaseImages();
                        break l1;
                    }
                        
                    case -1:
                    case 50: {
                        // Up moves only within the grid; on the tab row it does nothing.
                        if (this.subState == 1) {
                            this.descriptionCache = null;
                            
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.itemIndex -= this.gridColumns;
                                
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                }
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -2:
                    case 56: {
                        if (this.subState == 0) {
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            
                            if (items != null && items.size() > 0) {
                                this.subState = 1;
                                this.itemIndex = 0;
                            }
                        } else if (this.subState == 1) {
                            this.descriptionCache = null;
                            
                            Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                            int size;
                            
                            if (items != null && (size = items.size()) > 0) {
                                this.itemIndex += this.gridColumns;
                                
                                if (this.itemIndex >= size) {
                                    this.itemIndex = size - 1;
                                }
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -4:
                    case 54: {
                        if (this.subState != 0) {
                            if (this.subState == 1) {
                                this.descriptionCache = null;
                                
                                Vector items = GameScreen.bagItems(this.groupIds[this.tabIndex]);
                                int size;
                                
                                if (items != null && (size = items.size()) > 0) {
                                    // Right in the grid wraps from the last entry back to 0.
                                    ++this.itemIndex;
                                    
                                    if (this.itemIndex >= size) {
                                        this.itemIndex = 0;
                                        this.itemIndex = 0;
                                    }
                                }
                            }
                            
                            break l1;
                        }
                        
                        if (this.game.battle != null) {
                            break l1;
                        }
                        
                        ++this.tabIndex;
                        
                        if (this.tabIndex >= this.groupIds.length) {
                            this.tabIndex = (this.groupIds.length) - 1;
                        }
                        
                        WeaponTable.releaseImages();
                        break l1;
                    }
                }
                
                break;
                
            case 6:
            case 9:
                switch (key) {
                    case -5:
                    case -6:
                    case 53: {
                        // The option menus (modes 6 and 9) act on the label under the cursor, so
                        // any label changed where the menus are built must be matched here as
                        // well.
                        String option = this.menuItems[this.cursorIndex];
                        
                        if (option.equals("开始锻造")) {
                            // In crafting, selectedItem is the target equipment and savedItem is
                            // the gem picked from the bag. A gem whose getLimit exceeds the
                            // target's is refused, for example a gem limit of 3 against a target
                            // limit of 2.
                            if (WeaponTable.getLimit(this.selectedItem.itemId, this.game) < WeaponTable.getLimit(this.savedItem.itemId, this.game)) {
                                GameScreen.openDialog("宝石等级高于物品等级，无法锻造", null);
                                break l1;
                            }
                            
                            if (!GameScreen.confirmed) {
                                GameScreen.askYesNo("是否确定用 " + WeaponTable.getName(this.savedItem, this.savedItem.itemId, this.game) + " 对 " + WeaponTable.getName(this.selectedItem, this.selectedItem.itemId, this.game) + " 进行锻造?");
                                break l1;
                            }
                            
                            GameScreen.confirmed = false;
                            
                            int enhancementCount = this.selectedItem.getEnhancementCount();
                            
                            // The remaining slots are getMaxEnhance minus the current enhancement
                            // count. With a maximum of 3 and 3 already applied, the difference is
                            // 0 and crafting stops here.
                            if (WeaponTable.getMaxEnhance(this.selectedItem.itemId, this.game) - enhancementCount <= 0) {
                                GameScreen.openDialog("此装备不可以锻造", null);
                                break l1;
                            }
                            
                            // The gem object itself is appended to the target's enhancements, and
                            // then one unit is taken from the bag. buildTabList then returns to
                            // the bag view (mode 5) on the saved tab, with focus on the tab row.
                            this.selectedItem.enhancements.addElement(this.savedItem);
                            this.removeFromBag(this.savedItem);
                            this.buildTabList();
                            this.tabIndex = this.savedTabIndex;
                            this.subState = 0;
                            this.savedItem = null;
                            
                            showAllTabs = true;
                            GameScreen.openDialog("已经锻造完成！", null);
                            break l1;
                        }
                        
                        if (option.equals("卖出")) {
                            // Selling is refused while a battle exists and inFight is set.
                            if (this.game.battle != null && this.game.inFight) {
                                GameScreen.openDialog("战斗教学不可卖出", null);
                                break l1;
                            }
                            
                            // A stack of misc items asks how many to sell
                            if (WeaponTable.getGroupName(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)).indexOf("杂项") != -1 && this.selectedItem.quantity > 1) {
                                // A stack of more than one in a misc group switches to quantity
                                // entry (mode 11). All digits are reset to zero, the digit cursor
                                // is put on the units place (index 2), and the maximum count is
                                // posted through addLine.
                                this.mode = 11;
                                // Slot 14 is the image paint uses to draw the digits.
                                // setIconLoaded is called on it with true here and with false when
                                // quantity entry ends.
                                GameScreen.setIconLoaded(14, true, true);
                                this.quantityDigits[0] = 0;
                                this.quantityDigits[1] = 0;
                                this.quantityDigits[2] = 0;
                                this.digitCursor = 2;
                                this.game.addLine("最多可出售" + this.selectedItem.quantity + "个");
                                break l1;
                            }
                            
                            int price = this.getSellPrice(this.selectedItem);
                            
                            if (!GameScreen.confirmed) {
                                GameScreen.askYesNo("是否确定出售 " + WeaponTable.getName(this.selectedItem, this.selectedItem.itemId, this.game) + "，可获得" + price + "银两?");
                                break l1;
                            }
                            
                            GameScreen.confirmed = false;
                            GameScreen.silverHeld += price;
                            GameScreen.silverEarned += price;
                            this.removeFromBag(this.selectedItem);
                            
                            // The index steps back when the entry has left the list: either a
                            // stackable item whose quantity reached 0, or any other item, which is
                            // always removed whole. At index 0, focus returns to the tab row.
                            if ((WeaponTable.isUsable(this.selectedItem.itemId, this.game) || WeaponTable.getGroupName(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)).indexOf("杂项") != -1) && this.selectedItem.quantity <= 0 || !WeaponTable.isUsable(this.selectedItem.itemId, this.game) && (WeaponTable.getGroupName(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game))).indexOf("杂项") == -1) {
                                --this.itemIndex;
                                
                                if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                    this.subState = 0;
                                }
                            }
                            
                            // exitDetail clears selectedItem and returns to the bag grid (mode 5),
                            // since 卖出 is offered only in the mode 6 menu.
                            this.exitDetail();
                            GameScreen.openDialog("银两增加 " + price, null);
                            this.descriptionCache = null;
                            break l1;
                        }
                        
                        if (option.equals("丢弃")) {
                            if (this.game.battle != null && this.game.inFight) {
                                GameScreen.openDialog("战斗教学不可丢弃", null);
                                break l1;
                            }
                            
                            // Dropping checks confirmed first. The asking press reaches askYesNo
                            // at the end of this branch, and the confirmed press removes one unit.
                            if (GameScreen.confirmed) {
                                GameScreen.confirmed = false;
                                
                                // A remaining count of 0 means the tab is now empty, so focus goes
                                // back to the tab row. Otherwise the index steps back only if the
                                // entry itself has gone from the list.
                                if (this.removeFromBag(this.selectedItem) <= 0) {
                                    this.exitDetail();
                                    this.subState = 0;
                                    this.itemIndex = 0;
                                    this.descriptionCache = null;
                                } else {
                                    if (!GameScreen.bagItems(this.groupIds[this.tabIndex]).contains(this.selectedItem)) {
                                        --this.itemIndex;
                                    }
                                    
                                    if (this.itemIndex < 0) {
                                        this.itemIndex = 0;
                                    }
                                    
                                    this.exitDetail();
                                }
                                
                                GameScreen.openDialog("已经丢弃", null);
                                break l1;
                            }
                            
                            GameScreen.askYesNo("是否确定丢弃 " + WeaponTable.getName(this.selectedItem, this.selectedItem.itemId, this.game) + " ?");
                            break l1;
                        }
                        
                        // 取消 only closes the menu. 给予装备 and 召唤伙伴 hand off to the game, and 锻造装备
                        // enters crafting through startCrafting.
                        if (option.equals("取消")) {
                            this.exitDetail();
                            break l1;
                        }
                        
                        if (option.equals("给予装备")) {
                            this.game.openEquipMenu();
                            break l1;
                        }
                        
                        if (option.equals("召唤伙伴")) {
                            this.game.summonPartner();
                            break l1;
                        }
                        
                        if (option.equals("锻造装备")) {
                            this.startCrafting();
                            break l1;
                        }
                        
                        if (option.equals("给予使用")) {
                            if (this.game.battle == null) {
                                // Outside battle, ids 14 and 15 are refused with a dialog, and ids
                                // below 20 open the use menu.
                                if (this.selectedItem.itemId == 14 || this.selectedItem.itemId == 15) {
                                    GameScreen.openDialog("只能在战斗中使用", null);
                                    break l1;
                                }
                                
                                if (this.selectedItem.itemId < 20) {
                                    this.game.openUseMenu();
                                    break l1;
                                }
                                
                                if (this.selectedItem.itemId < 17) {
                                    Fighter[] fighters = new Fighter[this.game.party.size()];
                                    this.game.party.copyInto(fighters);
                                    WeaponTable.applyFighterBonus(this.selectedItem, this.game, fighters);
                                    
                                    if (this.game.useOne(this.selectedItem)) {
                                        Vector items = GameScreen.bagItems(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game));
                                        
                                        if (items.size() <= 0) {
                                            this.exitDetail();
                                            this.subState = 0;
                                            this.itemIndex = 0;
                                            this.descriptionCache = null;
                                            break l1;
                                        }
                                        
                                        --this.itemIndex;
                                        
                                        if (this.itemIndex < 0) {
                                            this.itemIndex = 0;
                                        }
                                        
                                        this.exitDetail();
                                    }
                                    
                                    break l1;
                                }
                            } else {
                                // In battle the screen mode is popped, and ids below 18 start
                                // battle action 3.
                                GameScreen.popMode();
                                
                                if (this.selectedItem.itemId < 18) {
                                    this.game.battle.beginAction(3, false);
                                }
                                
                                break l1;
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -7:
                        this.exitDetail();
                        break l1;
                        
                    case -1:
                    case 50:
                        // Cursor moves wrap over the option list in both directions.
                        this.cursorIndex -= 1;
                        
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = (this.menuItems.length) - 1;
                        }
                        
                        break l1;
                        
                    case -2:
                    case 56:
                        this.cursorIndex += 1;
                        
                        if (this.cursorIndex >= this.menuItems.length) {
                            this.cursorIndex = 0;
                        }
                        
                        break l1;
                        
                    default:
                        break l1;
                }
                
            case 8:
                switch (key) {
                    case -5:
                    case -6:
                    case 53: {
                        // Crafting target grid (mode 8). Keys not handled below are ignored, and
                        // each handled key does nothing outside subState 1.
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        byte kind;
                        
                        Vector candidates;
                        
                        // The candidate list depends on the gem's kind: kinds below 6 use
                        // itemsOfType(kind), and kinds of 6 and above use itemsOfType(kind - 6).
                        // Kinds below 3 and kinds 6 to 8 set both static tab flags; other kinds
                        // clear them. The same choice is repeated in each movement case and in
                        // drawItemPanel, so all of them see the same list.
                        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) != 6 && kind != 7 && kind != 8) {
                            if (kind < 3) {
                                showEquipTab = true;
                                showAllTabs = true;
                                candidates = GameScreen.itemsOfType(kind);
                            } else if (kind < 6) {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind);
                            } else {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind - 6);
                            }
                        } else {
                            showEquipTab = true;
                            showAllTabs = true;
                            candidates = GameScreen.itemsOfType(kind - 6);
                        }
                        
                        if (candidates != null && candidates.size() > 0) {
                            // The candidate at itemIndex becomes selectedItem, while the gem stays
                            // in savedItem.
                            WeaponTable equipment = (WeaponTable) candidates.elementAt(this.itemIndex);
                            
                            this.menuItems = null;
                            this.selectedItem = equipment;
                            Vector options = new Vector();
                            
                            // 开始锻造 is offered only when isVisible holds for the target, and 取消
                            // always follows it. In mode 9, exitDetail returns to this grid.
                            if (WeaponTable.isVisible(equipment.itemId, this.game)) {
                                options.addElement("开始锻造");
                            }
                            
                            options.addElement("取消");
                            this.menuItems = new String[options.size()];
                            options.copyInto(this.menuItems);
                            options.removeAllElements();
                            this.cursorIndex = 0;
                            this.mode = (9);
                            
                            this.descriptionCache = null;
                        }
                        
                        break l1;
                    }
                        
                    case -7:
                        // Back leaves crafting. buildTabList refills the tabs, then the snapshot
                        // from startCrafting replaces the mode, indices, selection and option
                        // labels, and showAllTabs is set back to true.
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        this.subState = 0;
                        this.itemIndex = 0;
                        this.descriptionCache = null;
                        this.buildTabList();
                        this.mode = this.savedMode;
                        this.itemIndex = this.savedItemIndex;
                        this.tabIndex = this.savedTabIndex;
                        this.subState = this.savedSubState;
                        this.selectedItem = this.savedItem;
                        this.menuItems = this.savedMenuItems;
                        
                        showAllTabs = true;
                        
                        break l1;
                        
                    case -3:
                    case 52: {
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        this.descriptionCache = null;
                        byte kind;
                        
                        Vector candidates;
                        
                        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) != 6 && kind != 7 && kind != 8) {
                            if (kind < 3) {
                                showEquipTab = true;
                                showAllTabs = true;
                                candidates = GameScreen.itemsOfType(kind);
                            } else if (kind < 6) {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind);
                            } else {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind - 6);
                            }
                        } else {
                            showEquipTab = true;
                            showAllTabs = true;
                            candidates = GameScreen.itemsOfType(kind - 6);
                        }
                        
                        if (candidates != null && candidates.size() > 0) {
                            // Left clamps at index 0, and right wraps to 0. Up and down move by
                            // gridColumns and clamp, as in the other grids.
                            --this.itemIndex;
                            
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -1:
                    case 50: {
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        this.descriptionCache = null;
                        byte kind;
                        
                        Vector candidates;
                        
                        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) != 6 && kind != 7 && kind != 8) {
                            if (kind < 3) {
                                showEquipTab = true;
                                showAllTabs = true;
                                candidates = GameScreen.itemsOfType(kind);
                            } else if (kind < 6) {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind);
                            } else {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind - 6);
                            }
                        } else {
                            showEquipTab = true;
                            showAllTabs = true;
                            candidates = GameScreen.itemsOfType(kind - 6);
                        }
                        
                        // An empty candidate list leaves the index unchanged.
                        if (candidates != null) {
                            if (candidates.size() <= 0) {
                                break l1;
                            }
                            
                            this.itemIndex -= this.gridColumns;
                            
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -4:
                    case 54: {
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        this.descriptionCache = null;
                        byte kind;
                        
                        Vector candidates;
                        
                        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) != 6 && kind != 7 && kind != 8) {
                            if (kind < 3) {
                                showEquipTab = true;
                                showAllTabs = true;
                                candidates = GameScreen.itemsOfType(kind);
                            } else if (kind < 6) {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind);
                            } else {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind - 6);
                            }
                        } else {
                            showEquipTab = true;
                            showAllTabs = true;
                            candidates = GameScreen.itemsOfType(kind - 6);
                        }
                        
                        int size;
                        
                        if (candidates != null && (size = candidates.size()) > 0) {
                            ++this.itemIndex;
                            
                            if (this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }
                        }
                        
                        break l1;
                    }
                        
                    case -2:
                    case 56: {
                        if (this.subState != 1) {
                            break l1;
                        }
                        
                        this.descriptionCache = null;
                        byte kind;
                        
                        Vector candidates;
                        
                        if ((kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind) != 6 && kind != 7 && kind != 8) {
                            if (kind < 3) {
                                showEquipTab = true;
                                showAllTabs = true;
                                candidates = GameScreen.itemsOfType(kind);
                            } else if (kind < 6) {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind);
                            } else {
                                showEquipTab = false;
                                showAllTabs = false;
                                candidates = GameScreen.itemsOfType(kind - 6);
                            }
                        } else {
                            showEquipTab = true;
                            showAllTabs = true;
                            candidates = GameScreen.itemsOfType(kind - 6);
                        }
                        
                        if (candidates != null) {
                            int size;
                            if ((size = candidates.size()) <= 0) {
                                break l1;
                            }
                            
                            this.itemIndex += this.gridColumns;
                            
                            if (this.itemIndex >= size) {
                                this.itemIndex = size - 1;
                            }
                        }
                        
                        break l1;
                    }
                        
                    default:
                        break l1;
                }
                
            case 11: {
                // Bounds for the quantity digits, derived from the stack size; more than the stack is refused on OK
                int leadDigit = 0;
                byte leadMax = 0;
                byte restMax = 0;
                short stackSize = (short) this.selectedItem.quantity;
                
                // For a stack under 10 both bounds equal the stack size. A stack of 7 allows only
                // the units digit, from 0 to 7.
                if (this.selectedItem.quantity < 10) {
                    leadDigit = 0;
                    restMax = leadMax = (byte) stackSize;
                } else if (this.selectedItem.quantity < 100) {
                    // Two-digit stacks bound the tens digit by their first digit and the units
                    // digit by their second. A stack of 47 gives leadMax 4 and restMax 7, so 47 is
                    // the largest value the digits can show.
                    leadDigit = 1;
                    leadMax = (byte) (stackSize / 10);
                    restMax = (byte) (stackSize % 10);
                } else if (this.selectedItem.quantity < 1000) {
                    // Three-digit stacks bound only the hundreds digit. A stack of 250 gives
                    // leadMax 2 and 9 for the other digits, so 299 can be entered, and the check
                    // on OK refuses it.
                    leadDigit = 2;
                    leadMax = (byte) (stackSize / 100);
                    restMax = 9;
                }
                
                switch (key) {
                    case -5:
                    case -6:
                    case 53: {
                        short amount;
                        
                        // The three digits form the amount as hundreds, tens and units, so {0, 4,
                        // 2} reads as 42.
                        if ((amount = (short) (this.quantityDigits[0] * 100 + this.quantityDigits[1] * 10 + this.quantityDigits[2])) == 0) {
                            GameScreen.openDialog("您选择了0个物品", null);
                            break l1;
                        }
                        
                        if (amount > this.selectedItem.quantity) {
                            GameScreen.openDialog("最多可出售" + this.selectedItem.quantity + "个", null);
                            break l1;
                        }
                        
                        // The total is the unit sale price times the amount; 12 units at 25 each
                        // give 300.
                        int total = this.getSellPrice(this.selectedItem) * amount;
                        
                        if (!GameScreen.confirmed) {
                            GameScreen.askYesNo("是否确定出售 " + WeaponTable.getName(this.selectedItem, this.selectedItem.itemId, this.game) + amount + "个，可获得" + total + "银两?");
                            break l1;
                        }
                        
                        GameScreen.confirmed = false;
                        GameScreen.silverHeld += total;
                        GameScreen.silverEarned += total;
                        
                        WeaponTable soldItem = this.selectedItem;
                        int groupIndex = WeaponTable.getGroupIndex(soldItem.itemId, this.game);
                        Vector bag = GameScreen.bagItems(groupIndex);
                        
                        // The stack is reduced by the whole amount at once and is removed when it
                        // reaches 0. Other items are removed whole.
                        if (WeaponTable.isUsable(soldItem.itemId, this.game) || WeaponTable.getGroupName(groupIndex).indexOf("杂项") != -1) {
                            soldItem.quantity -= amount;
                            
                            if (soldItem.quantity <= 0) {
                                bag.removeElement(soldItem);
                            }
                        } else {
                            bag.removeElement(soldItem);
                        }
                        
                        // Uses the same step-back rule as the single sale in the option menu.
                        if ((WeaponTable.isUsable(this.selectedItem.itemId, this.game) || WeaponTable.getGroupName(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)).indexOf("杂项") != -1) && this.selectedItem.quantity <= 0 || !WeaponTable.isUsable(this.selectedItem.itemId, this.game) && WeaponTable.getGroupName(WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)).indexOf("杂项") == -1) {
                            this.itemIndex -= 1;
                            
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                                this.subState = 0;
                            }
                        }
                        
                        // Leaving quantity entry resets the digits and cursor, clears the option
                        // labels and the selection, and returns straight to the bag grid (mode 5).
                        this.digitCursor = 0;
                        this.quantityDigits[0] = 0;
                        this.quantityDigits[1] = 0;
                        this.quantityDigits[2] = 0;
                        GameScreen.setIconLoaded(14, true, false);
                        this.menuItems = null;
                        this.mode = (5);
                        this.selectedItem = null;
                        GameScreen.openDialog("银两增加 " + total, null);
                        this.descriptionCache = null;
                        break l1;
                    }
                        
                    case -7:
                        // Back returns to the option menu (mode 6) with selectedItem and menuItems
                        // kept, so 卖出 can be chosen again.
                        this.mode = (6);
                        this.digitCursor = 0;
                        this.quantityDigits[0] = 0;
                        this.quantityDigits[1] = 0;
                        this.quantityDigits[2] = 0;
                        GameScreen.setIconLoaded(14, true, false);
                        break l1;
                        
                    case -1:
                    case 50:
                        // 2 - digitCursor is the place value of the digit under the cursor (2 for
                        // hundreds, 1 for tens, 0 for units), and places above leadDigit stay
                        // locked at 0. Up raises the digit and wraps past its bound to 0; with
                        // leadMax 4, up from 4 gives 0.
                        if (2 - this.digitCursor > leadDigit) {
                            break l1;
                        }
                        
                        if (2 - this.digitCursor == leadDigit) {
                            this.quantityDigits[this.digitCursor]++;
                            
                            if (this.quantityDigits[this.digitCursor] > leadMax) {
                                this.quantityDigits[this.digitCursor] = 0;
                            }
                        } else {
                            this.quantityDigits[this.digitCursor]++;
                            
                            if (this.quantityDigits[this.digitCursor] > restMax) {
                                this.quantityDigits[this.digitCursor] = 0;
                            }
                        }
                        break l1;
                        
                    case -2:
                    case 56:
                        if (2 - this.digitCursor > leadDigit) {
                            break l1;
                        }
                        
                        if (2 - this.digitCursor == leadDigit) {
                            // Down lowers the digit and wraps below 0 to its bound; with leadMax
                            // 4, down from 0 gives 4.
                            this.quantityDigits[this.digitCursor]--;
                            
                            if (this.quantityDigits[this.digitCursor] < 0) {
                                this.quantityDigits[this.digitCursor] = leadMax;
                            }
                        } else {
                            this.quantityDigits[this.digitCursor]--;
                            
                            if (this.quantityDigits[this.digitCursor] < 0) {
                                this.quantityDigits[this.digitCursor] = restMax;
                            }
                        }
                        break l1;
                        
                    case -4:
                    case 54:
                        // Right and left cycle the cursor over all three places, including locked
                        // ones.
                        ++this.digitCursor;
                        
                        if (this.digitCursor > 2) {
                            this.digitCursor = 0;
                        }
                        
                        break l1;
                        
                    case -3:
                    case 52:
                        this.digitCursor--;
                        
                        if (this.digitCursor < 0) {
                            this.digitCursor = 2;
                        }
                        
                        break l1;
                        
                    default:
                        break l1;
                }
            }
        }
    }
    
    /**
     * Leaves the screen. When no nextScreen is pending it pops the screen mode; otherwise it
     * resumes the talk with nextScreen and refreshes the rows. In both cases the weapon images are
     * released and game.shop is cleared.
     */
    private void closeMenu() {
        if (GameScreen.nextScreen == null) {
            GameScreen.popMode();
        } else {
            GameScreen.resumeTalk(GameScreen.nextScreen);
            this.game.refreshRows();
        }
        
        WeaponTable.releaseImages();
        
        this.game.shop = null;
    }
    
    /**
     * Draws the 176 by 208 framed panel used by every grid mode. It shows a tab bar, a 6 by 4 slot
     * grid scrolled to keep the selection visible, an animated cursor, a text box with either the
     * tab name or the selected item's description, and a scroll bar.
     */
    private void drawItemPanel(Graphics graphics) {
        int color = graphics.getColor();
        int fontHeight = GameCanvas.font.getHeight();
        int screenWidth = GameCanvas.screenWidth;
        int screenHeight = GameScreen.canvas.getHeight();
        // Shift binds after subtraction, so left is (screenWidth - 176) / 2; a width of 240 pixels
        // gives 32.
        int left = screenWidth - 176 >> 1;
        int top = screenHeight - 208 >> 1;
        GameScreen.drawFrame(graphics, left, top, true);
        
        // Only mode 2 draws icon 5 above the frame and takes the title strip at x 92; the other
        // modes take the strip at x 69.
        if (this.mode == (2)) {
            graphics.drawImage(GameScreen.icons[5], (screenWidth - 100) / 2, top - 13, 0);
            GameUtil.drawImageRegion(graphics, GameScreen.bagImages[10], 92, 0, 23, 12, 0, (screenWidth - 26) / 2, top - 8, 0);
        } else {
            GameUtil.drawImageRegion(graphics, GameScreen.bagImages[10], 69, 0, 23, 12, 0, (screenWidth - 26) / 2, top - 8, 0);
        }
        
        String[] groupNames = {"草药", "武器", "防具", "宝石", "任务"};
        String[] tabLabels = new String[this.groupIds.length];
        
        for (byte tab = 0; tab < this.groupIds.length; ++tab) {
            if (showAllTabs) {
                // Labels are looked up by group id, not by tab position, so every id in groupIds
                // must index one of the five groupNames.
                tabLabels[tab] = groupNames[this.groupIds[tab]];
            } else {
                // With showAllTabs false, every tab reads groupNames[2].
                tabLabels[tab] = groupNames[2];
            }
        }
        
        GameScreen.drawMenuBar(graphics, left + 18, top + 20, this.tabIndex, tabLabels);
        
        int gridLeft = left + 18;
        int gridTop = top + 31;
        int[] indices = null;
        Vector items = null;
        
        // Mode 10 lists point-priced ids, and modes 1 and 2 list on-sale ids. Modes 4 and 5 leave
        // both lists null and read the bag directly.
        if (this.mode == (10)) {
            indices = WeaponTable.getPointPricedIndices(this.groupIds[this.tabIndex]);
        } else if (this.mode != (8) && this.mode != (9)) {
            if (this.mode == (1) || this.mode == (2)) {
                indices = WeaponTable.getOnSaleIndices(this.groupIds[this.tabIndex]);
            }
        } else {
            // The crafting modes rebuild the candidate list with the same kind rules as the key
            // handler, and set both static tab flags on every frame.
            byte kind = WeaponTable.groups[WeaponTable.getGroupIndex(this.selectedItem.itemId, this.game)].getItem(this.selectedItem.itemId).kind;
            
            if (kind != 6 && kind != 7 && kind != 8) {
                if (kind < 3) {
                    showEquipTab = true;
                    showAllTabs = true;
                    items = GameScreen.itemsOfType(kind);
                } else if (kind < 6) {
                    showEquipTab = false;
                    showAllTabs = false;
                    items = GameScreen.itemsOfType(kind);
                } else {
                    showEquipTab = false;
                    showAllTabs = false;
                    items = GameScreen.itemsOfType(kind - 6);
                }
            } else {
                showEquipTab = true;
                showAllTabs = true;
                items = GameScreen.itemsOfType(kind - 6);
            }
        }
        
        int count;
        
        if (indices != null) {
            count = indices.length;
        } else if (items != null) {
            count = items.size();
        } else {
            // Without an index list or a candidate list, the count is the size of bags for the
            // tab's group id.
            count = GameScreen.bags[this.groupIds[this.tabIndex]].size();
        }
        
        // Keep the selected row within the four visible rows
        int scrolledRow = this.itemIndex / this.gridColumns - 3;
        // With itemIndex 27 the selected row is 4, so firstRow is 1 and the selection sits on
        // visible row 3. Any index below 24 keeps firstRow at 0.
        int firstRow = scrolledRow < 0 ? 0 : scrolledRow;
        
        for (byte col = 0; col < this.gridColumns; ++col) {
            for (byte row = 0; row < 4; ++row) {
                // The highlighted slot frame is drawn only in subState 1, at column itemIndex %
                // gridColumns and at the row relative to firstRow.
                if (col == this.itemIndex % this.gridColumns && row == this.itemIndex / this.gridColumns - firstRow && this.subState == 1) {
                    GameScreen.drawSlotFrame(graphics, gridLeft + col * 22, gridTop + row * 22, true, false);
                } else {
                    GameScreen.drawSlotFrame(graphics, gridLeft + col * 22, gridTop + row * 22, false, false);
                }
                
                // (firstRow + row) * gridColumns + col is the list index for the slot; slots at or
                // past count stay as empty frames.
                if ((firstRow + row) * this.gridColumns + col < count) {
                    if (indices == null) {
                        if (items != null) {
                            WeaponTable item = (WeaponTable) items.elementAt((firstRow + row) * this.gridColumns + col);
                            
                            GameUtil.drawImageFrame(graphics, WeaponTable.loadWeaponIcon(item.itemId, this.game), gridLeft + col * 22 + 4, gridTop + row * 22 + 4, 14, 14, WeaponTable.getIconFrame(item.itemId, this.game));
                            
                            // Quantities are drawn only for group ids 0, 3, 4 and 5.
                            if (this.groupIds[this.tabIndex] == 0 || this.groupIds[this.tabIndex] == 3 || this.groupIds[this.tabIndex] == 4 || this.groupIds[this.tabIndex] == 5) {
                                // A single-digit quantity starts 5 pixels further right than a
                                // longer number.
                                if (item.quantity < 10) {
                                    GameScreen.drawNumber(graphics, item.quantity, gridLeft + col * 22 + 12, gridTop + row * 22 + 10, (byte) 1);
                                } else {
                                    GameScreen.drawNumber(graphics, item.quantity, gridLeft + col * 22 + 7, gridTop + row * 22 + 10, (byte) 1);
                                }
                            }
                        } else {
                            WeaponTable item = (WeaponTable) GameScreen.bags[this.groupIds[this.tabIndex]].elementAt((firstRow + row) * this.gridColumns + col);
                            
                            GameUtil.drawImageFrame(graphics, WeaponTable.loadWeaponIcon(item.itemId, this.game), gridLeft + col * 22 + 4, gridTop + row * 22 + 4, 14, 14, WeaponTable.getIconFrame(item.itemId, this.game));
                            
                            if (this.groupIds[this.tabIndex] == 0 || this.groupIds[this.tabIndex] == 3 || this.groupIds[this.tabIndex] == 4 || this.groupIds[this.tabIndex] == 5) {
                                if (item.quantity < 10) {
                                    GameScreen.drawNumber(graphics, item.quantity, gridLeft + col * 22 + 12, gridTop + row * 22 + 10, (byte) 1);
                                } else {
                                    GameScreen.drawNumber(graphics, item.quantity, gridLeft + col * 22 + 7, gridTop + row * 22 + 10, (byte) 1);
                                }
                            }
                        }
                    } else {
                        GameUtil.drawImageFrame(graphics, WeaponTable.loadWeaponIcon(indices[(firstRow + row) * this.gridColumns + col], this.game), gridLeft + col * 22 + 4, gridTop + row * 22 + 4, 14, 14, WeaponTable.getIconFrame(indices[(firstRow + row) * this.gridColumns + col], this.game));
                    }
                }
            }
        }
        
        // The cursor animation advances one frame on every fourth animTick and wraps at the length
        // of sequence 0.
        if (GameScreen.animTick % 4 == 0 && ++GameScreen.cursorFrame >= Animation.getSequenceLength(GameScreen.animation, 0)) {
            GameScreen.cursorFrame = 0;
        }
        
        // Pixel offset of the cursor for each itemIndex. The first 24 entries follow the 22-pixel
        // grid, and every later entry repeats the bottom visible row at y 66, which is where the
        // scroll rule above puts the selected row once itemIndex reaches 24.
        byte[][] cellOffsets = new byte[][]{{0, 0}, {22, 0}, {44, 0}, {66, 0}, {88, 0}, {110, 0}, {0, 22}, {22, 22}, {44, 22}, {66, 22}, {88, 22}, {110, 22}, {0, 44}, {22, 44}, {44, 44}, {66, 44}, {88, 44}, {110, 44}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}, {0, 66}, {22, 66}, {44, 66}, {66, 66}, {88, 66}, {110, 66}};
        
        if (this.subState == 1) {
            Animation.paint(GameScreen.animation, graphics, gridLeft + cellOffsets[this.itemIndex][0] + 11, gridTop + cellOffsets[this.itemIndex][1] + 11, 0, GameScreen.cursorFrame, false);
        }
        
        graphics.setColor(38, 141, 183);
        graphics.fillRect(gridLeft - 10, gridTop + 88 + 10, 160, 3);
        graphics.setColor(151, 242, 214);
        graphics.fillRoundRect(gridLeft, gridTop + 88 + 30, 140, 50, 2, 2);
        
        // With focus on the tab row, the text box shows the tab's group name with the current
        // mode's verb in front. The bag view (mode 5) uses no prefix, and modes without a prefix
        // listed here take 买.
        if (this.subState == 0) {
            String prefix;
            
            if (this.mode == (8)) {
                prefix = "锻造 ";
            } else if (this.mode == (10)) {
                prefix = "兑换";
            } else if (this.mode == (4)) {
                prefix = "卖 ";
            } else if (this.mode == (5)) {
                prefix = "";
            } else {
                prefix = "买 ";
            }
            
            String label = prefix + WeaponTable.getGroupName(this.groupIds[this.tabIndex]);
            graphics.setColor(5259025);
            graphics.drawString(label, left + (176 - GameCanvas.font.stringWidth(label) >> 1), top + 156 + (39 - fontHeight >> 1), 0);
        } else {
            // The description is built and wrapped only when descriptionCache is null, and the key
            // handlers set it to null on every selection change, so other frames reuse the wrapped
            // lines.
            if (this.descriptionCache == null) {
                String text;
                
                if (indices == null) {
                    WeaponTable item;
                    
                    if (items != null) {
                        item = (WeaponTable) items.elementAt(this.itemIndex);
                    } else {
                        item = (WeaponTable) GameScreen.bagItems(this.groupIds[this.tabIndex]).elementAt(this.itemIndex);
                    }
                    
                    int itemId = item.itemId;
                    
                    // The text joins the name, then a price line in mode 2 only (training points
                    // when the point price is positive, silver otherwise), then getDetailText.
                    // These parts are separated by the # and /& markers that wrapText receives.
                    text = "#" + WeaponTable.getName(item, itemId, this.game) + "/&" + (this.mode == (2) ? (WeaponTable.getPointPrice(itemId, this.game) > 0 ? "修炼点数:#" : "价格:#") + (WeaponTable.getPointPrice(itemId, this.game) > 0 ? WeaponTable.getPointPrice(itemId, this.game) : WeaponTable.getPrice(itemId, this.game)) + "/&" : "") + WeaponTable.getDetailText(item, itemId, this.game);
                } else {
                    int itemId = indices[this.itemIndex];
                    text = "#" + WeaponTable.getName(null, itemId, this.game) + "/&" + (this.mode == (2) ? (WeaponTable.getPointPrice(itemId, this.game) > 0 ? "修炼点数:#" : "价格:#") + (WeaponTable.getPointPrice(itemId, this.game) > 0 ? WeaponTable.getPointPrice(itemId, this.game) : WeaponTable.getPrice(itemId, this.game)) + "/&" : "") + WeaponTable.getDetailText(null, itemId, this.game);
                }
                
                // Wrapping uses a width of 131 pixels, with the width of one full-width character
                // as the unit.
                this.descriptionCache = GameUtil.wrapText(text, 131, GameCanvas.font.stringWidth("一"));
            }
            
            this.game.drawScrollingLines(graphics, this.descriptionCache, gridLeft, top + 156, 150, 39);
        }
        
        int pages;
        
        // Rows of six, rounded up: 13 entries give 3 pages and 12 entries give 2.
        if (count % this.gridColumns == 0) {
            pages = count / this.gridColumns;
        } else {
            pages = count / this.gridColumns + 1;
        }
        
        // The scroll bar position is the selected row, itemIndex / gridColumns, out of that page
        // count.
        this.game.drawScrollBar(graphics, left + 152, top + 55, this.itemIndex / this.gridColumns, pages, 95);
        
        GameScreen.drawOverlay(graphics, true);
        
        // Restores the colour the caller had set.
        graphics.setColor(color);
    }
    
    /**
     * Draws the option menu for modes 6, 9 and 11. The grid panel goes underneath and menuItems is
     * drawn on top as a centred list with cursorIndex highlighted, so menuItems must be non-null
     * here.
     */
    private void drawMenuOverlay(Graphics graphics) {
        this.drawItemPanel(graphics);
        
        String sample = "一二三四";
        
        int lineHeight = GameCanvas.font.getHeight();
        // The width fits four full-width characters plus 40 pixels. The height is one font line
        // per option plus 10; for example, 5 options at 16-pixel lines give 90.
        int width = GameCanvas.font.stringWidth(sample) + 40;
        int height = this.menuItems.length * lineHeight + 10;
        int x = this.canvas.getWidth() - width >> 1;
        int y = this.canvas.getHeight() - height >> 1;
        
        this.game.drawScrollList(graphics, this.menuItems, x, y, width, height, this.cursorIndex);
    }
    
    /**
     * Draws the current mode. Mode 3 and any unknown value draw nothing, which matches handleKey
     * ignoring keys in those modes.
     */
    final void paint(Graphics graphics) {
        switch (this.mode) {
            case 0: {
                GameScreen.paintBackground(graphics);
                
                int width = this.canvas.getWidth();
                int height = this.canvas.getHeight();
                int left = width - 176 >> 1;
                int top = height - 208 >> 1;
                GameScreen.drawFrame(graphics, left, top, true);
                
                graphics.drawImage(GameScreen.icons[3], (width - 96) / 2, top + 9, 0);
                GameUtil.drawImageRegion(graphics, GameScreen.icons[3], 0, 0, 48, 19, 2, width / 2, top + 9, 0);
                
                // Six buttons 25 pixels apart. The one at cursorIndex takes the strip row at y 0
                // and the others the row at y 23; each is drawn as two 61-pixel halves, with the
                // right half passed transform 2.
                for (byte row = 0; row < 6; ++row) {
                    int y = top + 38 + row * 25;
                    
                    if (row == this.cursorIndex) {
                        GameUtil.drawImageRegion(graphics, GameScreen.icons[4], 0, 0, 61, 23, 0, left + 27, y, 0);
                        GameUtil.drawImageRegion(graphics, GameScreen.icons[4], 0, 0, 61, 23, 2, left + 88, y, 0);
                    } else {
                        GameUtil.drawImageRegion(graphics, GameScreen.icons[4], 0, 23, 61, 23, 0, left + 27, y, 0);
                        GameUtil.drawImageRegion(graphics, GameScreen.icons[4], 0, 23, 61, 23, 2, left + 88, y, 0);
                    }
                }
                
                GameScreen.drawOverlay(graphics, true);
                break;
            }
                
            case 1:
            case 8:
            case 10:
                this.drawItemPanel(graphics);
                break;
                
            case 2:
                this.drawItemPanel(graphics);
                break;
                
            case 3:
            default:
                break;
                
            case 4:
            case 5:
                this.drawItemPanel(graphics);
                break;
                
            case 6:
            case 9:
                this.drawMenuOverlay(graphics);
                break;
                
            // Quantity entry is drawn over the option menu: a 50 by 40 panel centred on the
            // screen, the three digits 10 pixels apart, and markers above and below the digit at
            // digitCursor.
            case 11: {
                this.drawMenuOverlay(graphics);
                
                int x = GameCanvas.screenWidth - 50 >> 1;
                int y = GameCanvas.screenHeight - 40 >> 1;
                
                GameScreen.drawPanel(graphics, x, y, 50, 40);
                
                // Each digit is between 0 and 9, so the string always has three characters and
                // each one parses back to a single frame index of icons[14].
                String digits = "" + this.quantityDigits[0] + this.quantityDigits[1] + this.quantityDigits[2];
                int length = digits.length();
                
                for (int i = 0; i < length; ++i) {
                    String digit = digits.substring(i, i + 1);
                    GameUtil.drawImageFrame(graphics, GameScreen.icons[14], x + 12 + i * 10, y + 16, 6, 7, Integer.parseInt(digit));
                }
                
                GameUtil.drawImageRegion(graphics, GameScreen.icons[11], 0, 0, 6, 10, 5, x + 10 + this.digitCursor * 10, y + 5, 0);
                GameUtil.drawImageRegion(graphics, GameScreen.icons[11], 0, 0, 6, 10, 6, x + 10 + this.digitCursor * 10, y + 29, 0);
                break;
            }
        }
        
    }
}
