/*
 * Saves a journey into the first slot, quits, and starts again with a fresh temp folder standing
 * in for the phone's storage. Then it loads the slot and compares it with values recorded before
 * the save. The tests run in name order, and the static fields carry those values from test a to
 * test d, so they cannot run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A journey saved into a slot, the game closed, started again, and the journey continued from the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameDriver {
    /**
     * The game being checked: the one newGame made in test a, and after the restart the one the
     * canvas runs.
     */
    static GameScreen game;
    static long silver;
    /**
     * The first item's quantity, the silver and each hero's level, hp and attack, taken just
     * before saving and compared after loading.
     */
    static int herbs;
    static int[] levels = new int[3];
    static int[] hp = new int[3];
    static int[] attack = new int[3];

    // the phone keeps its record stores in files, here in a folder of this test
    @BeforeClass
    public static void startGame() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        // user.home must be set before start, so that the record stores are written under the temp
        // folder rather than a real home folder.
        start("file");
    }

    @Test
    public void a_theJourneyIsSavedIntoAChosenSlot() {
        game = newGame();
        // the elder's gift, a step aside, a hurt hero and a level
        step(UP);
        step(UP);
        // After the elder's talk, LEFT_SOFT answers yes to his question, as in QuestionTest, so
        // the gift and progress 1 go into the save.
        press(FIRE, FIRE, FIRE, FIRE, FIRE, LEFT_SOFT, FIRE, FIRE, FIRE);
        step(RIGHT);
        Fighter qing = (Fighter) game.party.elementAt(1);
        // Hp is set to 77 and experience to expStep, so that tryEvolve raises the level and the
        // saved hp differs from a fresh hero's.
        qing.hp = 77;
        qing.experience = qing.expStep;
        game.tryEvolve();
        // the sword worn by 秦峰
        BagTest.options(1, 0);
        press(FIRE, FIRE);
        BagTest.closeBag();
        // These are recorded after the sword is worn, so the attack to be restored includes it.
        for (int i = 0; i < 3; i++) {
            Fighter hero = (Fighter) game.party.elementAt(i);
            levels[i] = hero.level;
            hp[i] = hero.hp;
            attack[i] = hero.attack;
        }
        silver = GameScreen.silverHeld;
        herbs = ShopTest.count(0);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(GameScreen.SAVE_MENU, GameScreen.state);
        press(FIRE);
        assertEquals("存档成功", GameScreen.popup.elementAt(0));
        press(FIRE);
        assertEquals(GameScreen.SCENE, GameScreen.state);
        // From (5, 7), two steps up and one step right leave the hero on (6, 5), the place the
        // loaded game must bring back.
        assertEquals(6, heroX());
        assertEquals(5, heroY());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("score" + GameCanvas.storePrefix));
    }

    @Test
    public void b_closedAndStartedAgainTheSlotListShowsItsName() {
        // Static fields outlive quit in the same JVM. Clearing silver, progress and the slot names
        // means test d passes only if loading restores them.
        canvas.quit();
        // a fresh game knows nothing of the journey
        GameScreen.silverHeld = 0;
        GameScreen.progress = 0;
        GameScreen.saveNames = new String[]{"", "", ""};
        start("file");
        press(FIRE);
        waitState(21);
        press(FIRE);
        assertEquals(122, GameScreen.state);
        // The slot list reads the saved names back from the stores: slot 0 names the town and a
        // hero, and slot 1 is empty.
        assertTrue(GameScreen.saveNames[0].indexOf("太平镇") >= 0);
        assertTrue(GameScreen.saveNames[0].indexOf("秦峰") >= 0);
        assertEquals("", GameScreen.saveNames[1]);
    }

    @Test
    public void c_anEmptySlotHasNoRecord() {
        // DOWN moves to the empty second slot. UP afterwards returns to the first slot, so test
        // d's FIRE loads it.
        press(DOWN, FIRE);
        assertEquals("没有记录", GameScreen.popup.elementAt(0));
        press(FIRE, UP);
        assertEquals(122, GameScreen.state);
    }

    @Test
    public void d_continueBringsTheJourneyBackAsItWasSaved() {
        press(FIRE);
        waitState(GameScreen.SCENE);
        // Game is taken from the canvas again, so the checks look at the game running after the
        // restart.
        game = canvas.game;
        assertEquals("太平镇", game.banner);
        assertEquals(6, heroX());
        assertEquals(5, heroY());
        assertEquals(silver, GameScreen.silverHeld);
        assertEquals(1, GameScreen.progress);
        assertEquals(herbs, ShopTest.count(0));
        assertEquals(2, GameScreen.bagItems(3).size());
        assertTrue(GameScreen.openPoints[1]);
        assertFalse(GameScreen.openPoints[2]);
        assertEquals(3, game.party.size());
        for (int i = 0; i < 3; i++) {
            Fighter hero = (Fighter) game.party.elementAt(i);
            assertEquals(i, hero.kind);
            assertEquals(levels[i], hero.level);
            assertEquals(hp[i], hero.hp);
            assertEquals(attack[i], hero.attack);
            // Only the first hero wears item 100 in his first weapon slot, and the others have
            // none, shown as -1.
            assertEquals(i == 0 ? 100 : -1, hero.weapons[0] == null ? -1 : hero.weapons[0].itemId);
            assertEquals(GameScreen.HERO_SKILLS[i][0], hero.skills[0][0]);
        }
        // the journey goes on: the elder remembers the talk
        step(LEFT);
        step(UP);
        press(FIRE);
        assertTrue(TalkTest.said().startsWith("山贼凶悍"));
    }
}
