/*
 * The tests run in name order on one game, with the paid shop opened once before them. Each test
 * begins on the page or menu the test before it left: a ends on page 0, b and c leave the payment
 * screen back in the shop, d turns on the emulator's SMS service, and e relies on that purchase.
 * Pages are followed by PaymentCanvas.state, and keys go straight to the payment screen's own key
 * handler.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.payment.PaymentCanvas;

// The paid shop of the scene and the SMS payment screen its entries open; the phone sends no SMS, so nothing is paid.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest extends PaymentDriver {
    static GameScreen game;

    @BeforeClass
    public static void aNewGame() {
        game = newGame();
        openPaidShop();
    }

    /**
     * Joins the payment screen's text lines into one string, so a page's whole text can be
     * compared at once.
     */
    static String lines() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < PaymentCanvas.adLines.length; i++) {
            text.append(PaymentCanvas.adLines[i]);
        }
        return text.toString();
    }

    @Test
    public void a_theFirstPaymentShowsTheProductItsPriceAndTheAdPageWhoseDateHasPassed() {
        // DOWN from the first entry selects entry 1, which paidShopEntry confirms through the
        // menu's selectedIndex.
        press(DOWN);
        assertEquals(1, paidShopEntry());
        buy(FIRE);
        assertEquals(0, PaymentCanvas.state);
        assertEquals("增加10000银两！", PaymentCanvas.productName);
        assertEquals("增加10000银两！资费：2元", lines());
        pay(LEFT_SOFT);
        // Only on the first payment does LEFT_SOFT from page 0 lead to page 9. Tests b and d get
        // page 1 from the same key.
        untilPage(9);
        assertTrue(lines(), lines().startsWith("新春特惠"));
        assertTrue(PaymentCanvas.maxScroll > 0);
        // Pressing DOWN maxScroll + 1 times shows that scrollPos stops at maxScroll rather than
        // passing it. UP then moves back by exactly one.
        for (int i = 0; i <= PaymentCanvas.maxScroll; i++) {
            pay(DOWN);
        }
        assertEquals(PaymentCanvas.maxScroll, PaymentCanvas.scrollPos);
        pay(UP);
        assertEquals(PaymentCanvas.maxScroll - 1, PaymentCanvas.scrollPos);
        // its full text is fetched from the ad's address: no server answers here
        pay(LEFT_SOFT);
        untilPage(6);
        pay(LEFT_SOFT);
        // Page 6 leads on to page 1, and RIGHT_SOFT there returns to page 0, which is where test b
        // starts.
        untilPage(1);
        pay(RIGHT_SOFT);
        untilPage(0);
    }

    @Test
    public void b_unpaidTheSendErrorOffersARetryAndTheGameRefusesThePurchase() {
        // With no SMS service, each send from page 1 ends on page 4, and both LEFT_SOFT and FIRE
        // there go back to page 1 for a retry.
        pay(LEFT_SOFT);
        untilPage(1);
        pay(LEFT_SOFT);
        untilPage(4);
        pay(LEFT_SOFT);
        untilPage(1);
        pay(LEFT_SOFT);
        untilPage(4);
        pay(FIRE);
        untilPage(1);
        pay(RIGHT_SOFT);
        untilPage(0);
        cancel();
        // Silver stays at the 500 a new game has, and the shop state openPaidShop reached is kept.
        assertEquals(500, GameScreen.silverHeld);
        assertEquals(84, GameScreen.state);
    }

    @Test
    public void c_everyEntryOfThePaidShopReachesThePaymentScreen() {
        String[] products = {"开启不遇敌功能，按3键可以使用！", "增加10000银两！", "战斗胜利后获得的经验三倍，银两双倍！", "修炼点数1000点！",
                "开始妙手空空！开启宝箱无需钥匙，助您一臂之力！", "所有角色等级提升10级！"};
        for (int entry = 0; entry < 6; entry++) {
            // The loop presses DOWN until the menu's selectedIndex reaches the entry, so it
            // depends on DOWN being able to reach every entry.
            while (paidShopEntry() != entry) {
                press(DOWN);
            }
            buy(FIRE);
            assertTrue(PaymentCanvas.productName.startsWith(products[entry]));
            cancel();
        }
        // After six cancelled purchases, none of the bought effects is in place.
        assertFalse(GameScreen.paused2);
        assertEquals(1, GameScreen.expMultiplier);
        assertEquals(0, game.trainingPoints);
        assertFalse(GameScreen.treasureOpened);
        assertEquals(1, ((Fighter) game.party.elementAt(0)).level);
    }

    @Test
    public void d_withTheSmsServiceOnThePurchaseIsGrantedAndAutosaved() throws Exception {
        // With the service on, a send from page 1 reaches page 3 instead of 4, and LEFT_SOFT on
        // page 3 returns to the game.
        org.microemu.cldc.sms.Connection.serviceAvailable = true;
        while (paidShopEntry() != 0) {
            press(DOWN);
        }
        buy(FIRE);
        pay(LEFT_SOFT);
        untilPage(1);
        pay(LEFT_SOFT);
        untilPage(3);
        pay(LEFT_SOFT);
        untilBack();
        assertEquals("已经成功开启不遇敌功能，按3键可以使用！自动保存完毕", GameScreen.popup.elementAt(0));
        press(FIRE);
        assertTrue(GameScreen.paused2);
        // The purchase autosaves into the third slot, whose store holds a record larger than 100
        // bytes, and it writes the "jqnt" store.
        assertTrue(GameScreen.saveNames[2].startsWith("自动存档:&#太平镇/&"));
        RecordStore slot = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game2", false);
        assertTrue(slot.getRecordSize(1) > 100);
        slot.closeRecordStore();
        assertEquals("开启", GameUtil.readUtf(GameCanvas.storePrefix + "jqnt"));
    }

    @Test
    public void e_aPurchaseAlreadyOwnedSaysSoWithoutPaying() {
        // Entry 0 is still selected from test d. FIRE now shows a popup, and busy stays false, so
        // no payment screen opened.
        press(FIRE);
        assertFalse(PaymentCanvas.busy);
        assertEquals("已经学会不遇敌功能！无需重复学习,按3键使用！", GameScreen.popup.elementAt(0));
        press(FIRE);
        press(RIGHT_SOFT);
        frames(8);
        assertEquals(GameScreen.SCENE, GameScreen.state);
    }
}
