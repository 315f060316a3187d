/*
 * Walks to the merchant and runs through his shop in name order. Each test starts in the shop
 * place the one before it left: a and b share the buy list, c and d open other rows, e uses the
 * front page d returned to, and f leaves. Mode is read from the shop's private field, and bag
 * counts come from GameScreen's bag vectors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The merchant of 太平镇: his shop's rows, each opened from his talk and left back to the scene.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameDriver {
    static GameScreen game;

    @BeforeClass
    public static void toTheMerchant() {
        // From (5, 7), the walk goes two steps up and seven right to (12, 5). The last UP does not
        // move the hero, so he faces the merchant for the talk in openRow.
        game = newGame();
        step(UP);
        step(UP);
        for (int i = 0; i < 7; i++) {
            step(RIGHT);
        }
        step(UP);
        assertEquals(12, heroX());
        assertEquals(5, heroY());
    }

    static int mode() {
        // Reads the shop's private mode field through the field helper. It is 0 on the front page
        // and 1, 10 or 4 in the lists the tests open.
        return ((Integer) field(canvas.game.shop, "mode")).intValue();
    }

    // talks to the merchant and goes to a row of his shop's front page
    static void openRow(int row) {
        // Three FIREs go through the merchant's talk into the shop front page, mode 0. Then DOWN
        // is pressed once per row, and FIRE opens that row.
        press(FIRE, FIRE, FIRE);
        assertEquals(GameScreen.SHOP, GameScreen.state);
        assertEquals(0, mode());
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static int count(int itemId) {
        // The bag is picked by itemId / 100, so item 8 is in bag 0 and item 101 in bag 1. The
        // quantity of the first matching cell is returned, or 0 if there is none.
        Vector bag = GameScreen.bagItems(itemId / 100);
        for (int i = 0; i < bag.size(); i++) {
            WeaponTable item = (WeaponTable) bag.elementAt(i);
            if (item.itemId == itemId) {
                return item.quantity;
            }
        }
        return 0;
    }

    static String box() {
        return (String) GameScreen.popup.elementAt(0);
    }

    static void leaveList() {
        // The first RIGHT_SOFT leaves the list and the second leaves the shop. currentCommand is
        // null once two frames have run.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(GameScreen.SCENE, GameScreen.state);
        frames(2);
        assertNull(game.currentCommand);
    }

    @Test
    public void a_buyingTakesSilverAndPutsTheItemInTheBag() {
        openRow(0);
        assertEquals(1, mode());
        press(FIRE, FIRE);
        assertEquals("是否确定购买 小还丹 ? 价格 50 银两", box());
        press(LEFT_SOFT);
        assertEquals("购买成功！已经放入行囊", box());
        press(FIRE);
        // Silver goes from 500 to 450 (500 - 50), and the three pills a new game has become four.
        assertEquals(450, GameScreen.silverHeld);
        assertEquals(4, count(0));
    }

    @Test
    public void b_shortOfSilverTheSaleIsRefused() {
        // Still in the buy list, seven RIGHTs select item 8. The first buy takes 400 of the 450,
        // and the second finds only 50.
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals("是否确定购买 活血丹 ? 价格 400 银两", box());
        press(LEFT_SOFT, FIRE);
        assertEquals(50, GameScreen.silverHeld);
        assertEquals(1, ShopTest.count(8));
        press(FIRE, LEFT_SOFT);
        assertEquals("金钱不足", box());
        press(FIRE);
        assertEquals(50, GameScreen.silverHeld);
        assertEquals(1, count(8));
        leaveList();
    }

    @Test
    public void c_theExchangeListIsPaidInTrainingPoints() {
        openRow(1);
        assertEquals(10, mode());
        press(FIRE, FIRE);
        assertEquals("是否确定兑换 九转丹 ? 需要 200 点修炼点数", box());
        press(LEFT_SOFT);
        assertEquals("修炼点数不足", box());
        press(FIRE);
        // After the refusal, points are set to 300. Exchanging for 200 leaves 100, and silver is
        // not touched.
        game.trainingPoints = 300;
        press(FIRE, LEFT_SOFT, FIRE);
        assertEquals(100, game.trainingPoints);
        assertEquals(1, count(2));
        assertEquals(50, GameScreen.silverHeld);
        leaveList();
    }

    @Test
    public void d_sellingFromTheBagAddsSilver() {
        openRow(3);
        assertEquals(4, mode());
        press(FIRE, FIRE);
        // Item 0 sells for 10, as ShopRulesTest finds, so silver goes from 50 to 60 and the pills
        // from 4 to 3. Three RIGHT_SOFTs return to the front page for test e.
        assertEquals("是否确定出售 小还丹 10?", box());
        press(LEFT_SOFT);
        assertEquals("银两增加 10", box());
        assertEquals(60, GameScreen.silverHeld);
        assertEquals(3, count(0));
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(0, mode());
    }

    @Test
    public void e_theInnHealsThePartyFor200Silver() {
        // Silver is set back to 500 and the first hero's hp lowered to 10. Healing costs 200,
        // which leaves 300, and brings his hp back to maxHp.
        GameScreen.silverHeld = 500;
        Fighter qin = (Fighter) game.party.elementAt(0);
        qin.hp = 10;
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("队伍生命全部恢复，收费200银两，是否确定", box());
        press(LEFT_SOFT);
        assertEquals("队伍已经恢复到最佳状态", box());
        press(FIRE);
        assertEquals(300, GameScreen.silverHeld);
        assertEquals(qin.maxHp, qin.hp);
    }

    @Test
    public void f_leavingTheShopGoesBackToTheScene() {
        // One RIGHT_SOFT from the front page leaves the shop and clears it and the mode stack. A
        // step left, from 12 to 11, shows the hero can walk again.
        press(RIGHT_SOFT);
        assertEquals(GameScreen.SCENE, GameScreen.state);
        frames(2);
        assertNull(game.currentCommand);
        assertNull(game.shop);
        assertTrue(GameScreen.modeStack.isEmpty());
        step(LEFT);
        assertEquals(11, heroX());
    }
}
