/*
 * JUnit runs these tests in name order against one static GameScreen, which is set up once in
 * toTheTaoist, so each test starts where the one before left the game. The first two tests reach
 * the same purchase prompt through askTheTaoist. Refusing it leaves openPoints[2] false and no
 * "jqid0" record. Paying with the SMS service available sets both and counts one purchase. Later
 * tests build on that paid state: a battle shop purchase, a fight on the opened map point, and the
 * last fight that leads to state 82 and then 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.payment.PaymentCanvas;

// The Taoist of 雁荡山 asks for the game's activation; behind it lie 龙牙岭 and the paid one-hit kill.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest extends PaymentDriver {
    static GameScreen game;

    @BeforeClass
    public static void toTheTaoist() {
        game = toTheMountain();
        step(DOWN);
        step(LEFT);
        // askTheTaoist presses FIRE straight away, so every later test relies on the hero standing
        // at x 10 with direction -1.
        assertEquals(10, heroX());
        assertEquals(-1, game.player.direction);
    }

    static void askTheTaoist() {
        press(FIRE, FIRE);
        assertTrue(TalkTest.said().startsWith("贫道"));
        buy(FIRE);
        assertEquals("发送信息激活游戏！", PaymentCanvas.productName);
    }

    @Test
    public void a_aRefusedActivationKeepsWhatLiesBehindItLocked() {
        askTheTaoist();
        pay(RIGHT_SOFT);
        untilBack();
        assertEquals("尚未激活，龙牙岭暂时去不得。", TalkTest.said());
        TalkTest.next();
        assertFalse(GameScreen.openPoints[2]);
        assertEquals(null, GameUtil.readUtf(GameCanvas.storePrefix + "jqid0"));
    }

    @Test
    public void b_aPaidActivationOpensThePlaceOnTheMap() {
        // The static flag is set only here and stays set for the later tests, including the paid
        // purchase in test c.
        org.microemu.cldc.sms.Connection.serviceAvailable = true;
        askTheTaoist();
        payAndConfirm();
        assertEquals("游戏已经激活，龙牙岭已在地图上开放。", TalkTest.said());
        TalkTest.next();
        frames(2);
        assertTrue(GameScreen.openPoints[2]);
        assertEquals("true", GameUtil.readUtf(GameCanvas.storePrefix + "jqid0"));
        assertEquals(1, PurchaseMenu.purchaseCount);
    }

    @Test
    public void c_inBattleThePaidShopOpensAndThePaidKillEndsTheFight() {
        step(DOWN);
        press(FIRE, FIRE);
        untilCommand();
        assertTrue(game.fixedBattle);
        wheel(SHOP);
        press(FIRE);
        assertEquals(84, GameScreen.state);
        press(RIGHT_SOFT);
        frames(8);
        // The shop goes from state 84 to 16 only after several frames, so the game must be ready
        // before UP picks the paid item.
        assertEquals(16, GameScreen.state);
        assertTrue(game.ready);
        long silver = GameScreen.silverHeld;
        press(UP);
        buy(FIRE);
        assertTrue(PaymentCanvas.productName.startsWith("敌人太难了？试试看灭吧，一键秒杀！"));
        payAndConfirm();
        waitState(GameScreen.KILL);
        waitState(GameScreen.SCENE);
        assertEquals(200, game.trainingPoints);
        assertTrue(((String) GameScreen.popup.elementAt(0)).startsWith("战斗胜利"));
        // The silver after victory must be exactly the amount read before paying plus 2020, summed
        // as 2000 + 20.
        assertEquals(silver + 2000 + 20, GameScreen.silverHeld);
    }

    @Test
    public void d_onTheOpenedRidgeAWolfPackFightsWithAWolfWaitingToComeIn() {
        // This clears any popup or command that test c left open before walking, so this test
        // depends on running after c.
        while (GameScreen.popup != null || game.currentCommand != null) {
            press(FIRE);
        }
        step(UP);
        step(UP);
        step(UP);
        assertEquals(72, GameScreen.state);
        WorldMapTest.moveTo(2);
        press(FIRE, LEFT_SOFT);
        waitState(GameScreen.SCENE);
        assertEquals("龙牙岭", game.banner);
        step(DOWN);
        press(FIRE, FIRE);
        untilCommand();
        assertEquals(3, enemiesOnTheField());
        assertEquals(1, game.waitingEnemies.size());
        Fighter waiting = (Fighter) game.waitingEnemies.elementAt(0);
        // There are at most ten rounds of attacks, so the test fails on the asserts rather than
        // looping forever if the waiting wolf never enters.
        for (int i = 0; i < 10 && game.waitingEnemies.size() > 0; i++) {
            allAttack();
        }
        assertEquals(0, game.waitingEnemies.size());
        // The wolf that was waiting must now hold one of the three enemy slots and still be alive.
        assertTrue(game.enemySlots[0] == waiting || game.enemySlots[1] == waiting || game.enemySlots[2] == waiting);
        assertTrue(waiting.alive);
    }

    @Test
    public void e_theLastFightOfTheJourneyRollsTheClosingCreditsThenTheMainMenu() {
        // The ten-round bound also ends this loop once game.battle becomes null.
        for (int i = 0; i < 10 && game.battle != null; i++) {
            allAttack();
        }
        while (GameScreen.popup != null) {
            press(FIRE);
        }
        waitState(82);
        assertTrue(MenuScreen.wrappedLines[0].startsWith("雁荡山的山贼已除"));
        waitState(21);
    }
}
