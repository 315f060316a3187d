/*
 * Uses a bag item from the command wheel in the chief fight: ITEMS opens the shop screen, the
 * item's first menu entry is chosen, the target state 88 picks Qin, and his hp rises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleItemTest extends BattleDriver {
    @Test
    public void inBattleTheBagsItemIsUsedOnTheChosenHero() {
        GameScreen game = toTheChief();
        Fighter qin = hero(0);
        // Lowered first so that any healing shows as a rise above 100.
        qin.hp = 100;
        wheel(ITEMS);
        press(FIRE);
        assertEquals(GameScreen.SHOP, GameScreen.state);
        press(FIRE, FIRE);
        assertEquals("给予使用", ((String[]) field(game.shop, "menuItems"))[0]);
        press(FIRE);
        assertEquals(88, GameScreen.state);
        assertEquals(qin, game.activeEnemy);
        press(FIRE);
        untilCommand();
        assertTrue(qin.hp > 100);
        assertEquals(2, ShopTest.count(0));
    }
}
