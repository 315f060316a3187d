/*
 * These tests share one new game, ordered by name; each one opens the bag through options, acts on
 * an item and closes it with closeBag. State carries between tests. Test c sells 2 wolf skins,
 * leaving 1 and 520 silver. Test d forges the gem into the sword, which test e then wears for +25
 * attack. Test h adds 149 to the remaining skin to make a stack of 150.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The bag, opened from the scene's menu, with what a new game carries.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest extends GameDriver {
    static GameScreen game;

    @BeforeClass
    public static void aNewGame() {
        game = newGame();
    }

    // the bag on a tab, the first item chosen; its options open
    static String[] options(int tab, int item) {
        press(LEFT_SOFT, FIRE);
        assertEquals(GameScreen.SHOP, GameScreen.state);
        assertEquals(5, ShopTest.mode());
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < item; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(6, ShopTest.mode());
        return (String[]) field(canvas.game.shop, "menuItems");
    }

    static void closeBag() {
        // Up to six RIGHT_SOFT presses back out of nested modes; the bound turns a stuck menu into
        // a failed assert instead of a hang.
        for (int i = 0; i < 6 && GameScreen.state == GameScreen.SHOP; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals(GameScreen.SCENE, GameScreen.state);
    }

    @Test
    public void a_aConsumableGivenToAHeroRestoresHisLife() {
        Fighter qin = (Fighter) game.party.elementAt(0);
        qin.hp = 100;
        assertEquals(Arrays.asList("给予使用", "卖出", "丢弃", "取消"), Arrays.asList(options(0, 0)));
        press(FIRE);
        assertEquals(GameScreen.USE_MENU, GameScreen.state);
        press(FIRE);
        assertEquals(GameScreen.SHOP, GameScreen.state);
        // With hp set to 100, the message reports maxHp - 100; for example, a maxHp of 300 would
        // give "恢复了200".
        assertEquals(qin.maxHp, qin.hp);
        assertEquals("秦峰气血恢复了" + (qin.maxHp - 100), ShopTest.box());
        press(FIRE);
        assertEquals(2, ShopTest.count(0));
        closeBag();
    }

    @Test
    public void b_aBattleOnlyPillIsRefusedOutsideBattle() {
        options(0, 2);
        press(FIRE);
        assertEquals("只能在战斗中使用", ShopTest.box());
        press(FIRE);
        assertEquals(1, ShopTest.count(14));
        closeBag();
    }

    @Test
    public void c_partOfAStackIsSoldWithTheQuantityPicker() {
        assertEquals(Arrays.asList("卖出", "丢弃", "取消"), Arrays.asList(options(4, 0)));
        press(FIRE);
        assertEquals(11, ShopTest.mode());
        // Two UP presses pick 2 of the stack at 10 silver each, so 20 is added to reach 520, and 1
        // skin is left.
        press(UP, UP);
        press(FIRE);
        assertEquals("是否确定出售 狼皮2个，可获得20银两?", ShopTest.box());
        press(LEFT_SOFT);
        assertEquals(520, GameScreen.silverHeld);
        assertEquals(1, ShopTest.count(400));
        press(FIRE);
        closeBag();
    }

    @Test
    public void d_aGemIsForgedIntoTheWeaponOnceAsItsLimitAllows() {
        WeaponTable sword = (WeaponTable) GameScreen.bagItems(1).elementAt(0);
        // a gem cannot be sold from the bag
        assertEquals(Arrays.asList("锻造装备", "取消"), Arrays.asList(options(3, 0)));
        press(FIRE);
        assertEquals(8, ShopTest.mode());
        press(FIRE);
        assertEquals(9, ShopTest.mode());
        press(FIRE);
        assertTrue(ShopTest.box().startsWith("是否确定用 红宝石 对 铁剑"));
        press(LEFT_SOFT);
        assertEquals("已经锻造完成！", ShopTest.box());
        press(FIRE);
        assertEquals(1, sword.enhancements.size());
        assertEquals(1, GameScreen.bagItems(3).size());
        // Forging lifts stat index 2 of the sword to 25, the same gain that test e expects on the
        // hero's attack when he wears it.
        assertEquals(25, WeaponTable.getStats(sword, sword.itemId, game)[2]);
        closeBag();
        options(3, 0);
        // The second forge is refused, so neither the sword's enhancement count nor the single
        // remaining gem changes.
        press(FIRE, FIRE, FIRE, LEFT_SOFT);
        assertEquals("此装备不可以锻造", ShopTest.box());
        press(FIRE);
        assertEquals(1, sword.enhancements.size());
        assertEquals(1, GameScreen.bagItems(3).size());
        closeBag();
        // After closing the bag, the string "3@0" must not be left on modeStack.
        assertFalse(GameScreen.modeStack.contains("3@0"));
    }

    @Test
    public void e_aWeaponIsWornByTheChosenHeroAndAHerbIsDiscarded() {
        Fighter qin = (Fighter) game.party.elementAt(0);
        WeaponTable sword = (WeaponTable) GameScreen.bagItems(1).elementAt(0);
        int attack = qin.attack;
        assertEquals(Arrays.asList("给予装备", "卖出", "丢弃", "取消"), Arrays.asList(options(1, 0)));
        press(FIRE, FIRE);
        assertEquals(sword, qin.weapons[0]);
        assertEquals(attack + 25, qin.attack);
        assertEquals(0, GameScreen.bagItems(1).size());
        closeBag();
        options(0, 1);
        // Two DOWN presses move to the third option, 丢弃, in the four-entry list that test a showed
        // for tab 0.
        press(DOWN, DOWN, FIRE);
        assertEquals("是否确定丢弃 回气散 ?", ShopTest.box());
        press(LEFT_SOFT);
        assertEquals("已经丢弃", ShopTest.box());
        press(FIRE);
        assertEquals(1, ShopTest.count(4));
        closeBag();
    }

    @Test
    public void f_theWornWeaponGoesBackIntoAFullBag() {
        Fighter qin = (Fighter) game.party.elementAt(0);
        WeaponTable worn = qin.weapons[0];
        // Item 101 is added until tab 1 holds 24 entries; the worn sword must still go back into
        // the bag when the first entry is put on.
        while (GameScreen.bagItems(1).size() < 24) {
            game.addItem(game.newItem(101, 1));
        }
        options(1, 0);
        press(FIRE, FIRE);
        assertEquals(101, qin.weapons[0].itemId);
        assertTrue(GameScreen.bagItems(1).contains(worn));
        closeBag();
    }

    @Test
    public void g_aReviveGivenToALivingHeroFillsNoMoreThanHisMaximum() {
        Fighter qin = (Fighter) game.party.elementAt(0);
        // The hero is 10 below maximum, and the revive must leave both hp and energy at exactly
        // their maximums.
        qin.hp = qin.maxHp - 10;
        game.addItem(game.newItem(10, 1));
        options(0, 3);
        press(FIRE, FIRE);
        assertEquals("秦峰复活了", ShopTest.box());
        assertEquals(qin.maxHp, qin.hp);
        assertEquals(qin.maxEnergy, qin.energy);
        press(FIRE);
        closeBag();
    }

    @Test
    public void h_aStackOfHundredsIsSoldNoFurtherThanItHolds() {
        // Adding 149 to the single skin left by test c makes 150. The first key sequence asks for
        // more than that and gets the cap message. The second sells 90 for 900 at 10 each, leaving
        // 150 - 90 = 60.
        game.addItem(game.newItem(400, 149));
        options(4, 0);
        press(FIRE, LEFT, DOWN, LEFT, UP, FIRE);
        assertEquals("最多可出售150个", ShopTest.box());
        press(FIRE, DOWN, FIRE);
        assertEquals("是否确定出售 狼皮90个，可获得900银两?", ShopTest.box());
        press(LEFT_SOFT);
        assertEquals(60, ShopTest.count(400));
        press(FIRE);
        closeBag();
    }
}
