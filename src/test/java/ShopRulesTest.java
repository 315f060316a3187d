/*
 * Checks the rules behind the shop and bag, with the game's item tables called directly rather
 * than through the menus. These rules are sell prices, stacking and the full bag, and gem forging.
 * The three tests share one game, and the bag filled by the second stays full afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of prices, stacks and forging, on the tables the game loaded.
public class ShopRulesTest extends GameDriver {
    static GameScreen game;

    @BeforeClass
    public static void aNewGame() {
        game = newGame();
    }

    /**
     * Calls the private getSellPrice by reflection, on a new item screen and a single unit of the
     * item.
     */
    static int sellPrice(int itemId) throws Exception {
        Method price = ItemActionScreen.class.getDeclaredMethod("getSellPrice", WeaponTable.class);
        price.setAccessible(true);
        return ((Integer) price.invoke(new ItemActionScreen(game, canvas, 0), game.newItem(itemId, 1))).intValue();
    }

    @Test
    public void anItemSellsForATenthOfItsPriceAndTenAtLeast() throws Exception {
        // Item 0 costs 50 in the merchant's shop, and a tenth of that is 5, which is raised to the
        // floor of 10. Item 8 costs 400, so it sells for 40.
        assertEquals(10, sellPrice(0));
        assertEquals(60, sellPrice(101));
        assertEquals(40, sellPrice(8));
    }

    @Test
    public void usableAndMiscItemsStackOthersTakeACellEachUntilTheBagIsFull() {
        Vector herbs = GameScreen.bagItems(0);
        int cells = herbs.size();
        int pills = ((WeaponTable) herbs.elementAt(0)).quantity;
        // Two more of item 0 add to its quantity, and no new cell is made. Item 400 goes into bag
        // 4 as one cell.
        game.addItem(game.newItem(0, 2));
        assertEquals(cells, herbs.size());
        assertEquals(pills + 2, ((WeaponTable) herbs.elementAt(0)).quantity);
        game.addItem(game.newItem(400, 2));
        assertEquals(1, GameScreen.bagItems(4).size());
        Vector weapons = GameScreen.bagItems(1);
        // Item 101 takes a new cell for each unit until there are 24. The next one sets full and
        // leaves the count at 24.
        while (weapons.size() < 24) {
            game.addItem(game.newItem(101, 1));
            assertFalse(game.full);
        }
        game.addItem(game.newItem(101, 1));
        assertTrue(game.full);
        assertEquals(24, weapons.size());
    }

    @Test
    public void aForgedGemAddsItsStatsUpToTheWeaponsLimit() {
        WeaponTable sword = game.newItem(101, 1);
        assertEquals(2, WeaponTable.getMaxEnhance(101, game));
        int[] plain = WeaponTable.getStats(sword, 101, game);
        // One gem of item 300 raises stats[2] by 10 and leaves stats[0] as it was. The sword
        // allows two enhancements.
        sword.enhancements.addElement(game.newItem(300, 1));
        int[] forged = WeaponTable.getStats(sword, 101, game);
        assertEquals(plain[2] + 10, forged[2]);
        assertEquals(plain[0], forged[0]);
        assertEquals(1, WeaponTable.getLimit(300, game));
        assertEquals(5, WeaponTable.getLimit(101, game));
    }
}
