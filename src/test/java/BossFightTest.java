/*
 * Plays the fixed bandit-chief fight as one shared battle: a @BeforeClass walks there once, and
 * NAME_ASCENDING runs the tests a to j in letter order. Each test starts where the one before left
 * the fight, so later tests rely on earlier ones for whose turn it is, the chief's hp and the
 * heroes' energy. The last test ends the battle and checks the reward, the level gained and the
 * chief's closing line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The fixed fight with the bandit chief, played command by command in the order given here.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossFightTest extends BattleDriver {
    static GameScreen game;
    static Fighter chief;

    @BeforeClass
    public static void meetTheChief() {
        game = toTheChief();
        chief = game.enemySlots[0];
    }

    @Test
    public void a_theChiefsEventStartsAFixedFight() {
        // 16 is the command phase that untilCommand waits for.
        assertEquals(16, GameScreen.state);
        assertTrue(game.fixedBattle);
        assertEquals(6, chief.kind);
        assertEquals(2, chief.level);
        assertEquals(2, GameScreen.slotCount);
        assertEquals(0, game.heroes[0].kind);
        assertEquals(1, game.heroes[1].kind);
        assertEquals(0, game.subTurn);
    }

    @Test
    public void b_theKillIsRefusedWhileUnpaid() {
        // FIRE opens the wheel and UP moves back from entry 0 to entry 6, which none of the named
        // command constants covers.
        press(FIRE, UP);
        assertEquals(6, game.commandIndex);
        press(FIRE);
        assertEquals("暂时无法使用", GameScreen.popup.elementAt(0));
        // FIRE closes the refusal and RIGHT_SOFT backs out of the wheel without using the turn.
        press(FIRE, RIGHT_SOFT);
        assertEquals(false, game.ready);
        assertTrue(chief.alive);
    }

    @Test
    public void c_fleeingAFixedFightIsRefused() {
        wheel(FLEE);
        press(FIRE);
        assertEquals("是否确定逃跑？", GameScreen.popup.elementAt(0));
        // After the refusal the round passes, and the next round again begins with the command for
        // row 0.
        press(LEFT_SOFT);
        assertEquals("固定战斗中不能逃脱！", GameScreen.popup.elementAt(0));
        press(FIRE);
        untilCommand();
        assertNotNull(game.battle);
        assertEquals(0, game.subTurn);
    }

    @Test
    public void d_aSkillOnOneEnemy() {
        Fighter qin = hero(0);
        int hp = chief.hp;
        wheel(SKILL);
        press(FIRE);
        // 19 is the skill list; FIRE on its first skill moves on to target selection, state 88.
        assertEquals(19, GameScreen.state);
        press(FIRE);
        assertEquals(88, GameScreen.state);
        press(FIRE);
        // The energy is spent as soon as the target is confirmed, before the round plays out.
        assertEquals(50, qin.energy);
        untilCommand();
        assertTrue(chief.hp < hp);
        // Qin has acted, so after the round the next command falls to row 1.
        assertEquals(1, game.subTurn);
    }

    @Test
    public void e_aSkillOnAnAlly() {
        Fighter qin = hero(0);
        qin.hp = 100;
        // Given on row 1, so the energy checked is hero 1's. The skill picked targets an ally, and
        // slot 0 is Qin, lowered to 100 hp. A 40 percent heal of a 400 maxHp would bring him to at
        // least 260.
        wheel(SKILL);
        press(FIRE, FIRE);
        assertEquals(88, GameScreen.state);
        assertEquals(0, game.targetSlot);
        press(FIRE);
        assertEquals(100, hero(1).energy);
        untilCommand();
        assertTrue(qin.hp >= 100 + qin.maxHp * 40 / 100);
    }

    @Test
    public void f_aSkillWithoutEnoughForceIsRefused() {
        // With 10 energy the third FIRE, on the target, brings the refusal and nothing is spent.
        // Backing out twice then returns to the command phase with the turn unused.
        hero(0).energy = 10;
        wheel(SKILL);
        press(FIRE, FIRE, FIRE);
        assertEquals("内力不足", GameScreen.popup.elementAt(0));
        press(FIRE);
        assertEquals(19, GameScreen.state);
        press(RIGHT_SOFT);
        assertEquals(16, GameScreen.state);
        assertEquals(10, hero(0).energy);
        press(RIGHT_SOFT);
        assertEquals(false, game.ready);
    }

    @Test
    public void g_anAttackHurtsTheChosenEnemy() {
        int hp = chief.hp;
        wheel(ATTACK);
        press(FIRE);
        assertEquals(88, GameScreen.state);
        assertEquals(chief, game.activeEnemy);
        press(FIRE);
        // acted is set when the target is confirmed, before the round runs.
        assertTrue(game.heroes[0].acted);
        untilCommand();
        assertTrue(chief.hp < hp);
        assertEquals(1, game.subTurn);
    }

    @Test
    public void h_aCombinedAttackWithItsCutIn() {
        // the chief is whole again, so that he outlasts the cut-in's damage and the swap that follows
        chief.hp = chief.maxHp;
        int hp = chief.hp;
        Fighter qing = hero(1);
        wheel(COMBO);
        press(FIRE);
        assertEquals(19, GameScreen.state);
        press(FIRE);
        // 139 is the cut-in that untilCommand waits out before the next command.
        assertEquals(139, GameScreen.state);
        assertEquals(200, qing.rage);
        untilCommand();
        assertTrue(chief.hp < hp);
    }

    @Test
    public void i_aMemberOfTheReserveIsSentIn() {
        Fighter out = game.heroes[game.subTurn];
        // The raw key 57 opens the reserve screen. The third entry, index 2, is picked and its
        // first option, 更换出战, is confirmed. The swap shows only after the round has played out, so
        // allAttack runs before the checks.
        press(57);
        assertEquals(GameScreen.RESERVE, GameScreen.state);
        press(DOWN, DOWN);
        assertEquals(2, game.selectedIndex);
        press(FIRE);
        assertEquals(18, GameScreen.state);
        assertEquals("更换出战", game.reserveOptions[0]);
        press(FIRE);
        assertEquals(16, GameScreen.state);
        allAttack();
        Fighter ding = hero(2);
        assertTrue(game.heroes[0] == ding || game.heroes[1] == ding);
        assertTrue(game.heroes[0] != out && game.heroes[1] != out);
    }

    @Test
    public void j_victoryGivesExperienceSilverAndALevel() {
        // Up to 20 rounds of every hero attacking, stopping as soon as the battle object is
        // cleared.
        for (int i = 0; i < 20 && game.battle != null; i++) {
            allAttack();
        }
        waitState(GameScreen.SCENE);
        // The 55 experience brings Qin to level 2, so his maxHp becomes his base hp plus one row
        // of hp growth.
        assertTrue(((String) GameScreen.popup.elementAt(0)).startsWith("战斗胜利！获得经验55，银两20"));
        // the 500 silver of a new game and the chief's 20
        assertEquals(520, GameScreen.silverHeld);
        assertTrue(GameScreen.popup.contains("秦峰升到2级"));
        assertEquals(2, hero(0).level);
        assertEquals(Fighter.infos[0].baseAtt[0] + GameScreen.levelGrowth[0][0], hero(0).maxHp);
        // Each FIRE closes one popup; after the last one the chief's talk begins.
        while (GameScreen.popup != null) {
            press(FIRE);
        }
        assertTrue(TalkTest.said().startsWith("山贼头目：好汉饶命"));
    }
}
